// Stand-in for the ICAFE library's com.icafe4j.image.processing.Scalr, which no registry serves:
// it only forwards resize calls to org.imgscalr.Scalr from imgscalr-lib, which Maven Central serves.
package com.icafe4j.image.processing;

import java.awt.image.BufferedImage;

public class Scalr {
	/** Resampling quality. Each constant maps by name onto org.imgscalr.Scalr.Method. */
	public enum Method {
		ULTRA_QUALITY
	}

	/** How the target size is applied. Each constant maps by name onto org.imgscalr.Scalr.Mode. */
	public enum Mode {
		FIT_EXACT
	}

	public BufferedImage resize(BufferedImage src, Method method, Mode mode, int width, int height) {
		return org.imgscalr.Scalr.resize(src,
				org.imgscalr.Scalr.Method.valueOf(method.name()),
				org.imgscalr.Scalr.Mode.valueOf(mode.name()),
				width, height);
	}
}
