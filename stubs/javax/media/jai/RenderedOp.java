// Stand-in for Java Advanced Imaging's javax.media.jai.RenderedOp, which no registry serves:
// here it only holds the finished result image of an operation (see ColorQuantizerDescriptor).
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class RenderedOp {
	private final BufferedImage image;

	public RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public ColorModel getColorModel() {
		return image.getColorModel();
	}

	/**
	 * Returns a copy of the given region (null means the whole image). The colour model must be
	 * null or this op's own, as returned by getColorModel().
	 */
	public BufferedImage getAsBufferedImage(Rectangle region, ColorModel cm) {
		// Unlike JAI, which takes any colour model compatible with the image, this stub throws.
		if (cm != null && cm != image.getColorModel())
			throw new IllegalArgumentException("only this op's own colour model is supported");
		Rectangle r = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		if (region != null)
			r = r.intersection(region);
		if (r.isEmpty())
			throw new IllegalArgumentException("region lies outside the image");
		WritableRaster out = image.getRaster().createCompatibleWritableRaster(r.width, r.height);
		out.setRect(-r.x, -r.y, image.getRaster());
		return new BufferedImage(image.getColorModel(), out, image.isAlphaPremultiplied(), null);
	}
}
