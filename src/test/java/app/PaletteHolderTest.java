package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The per-band worker runConversion starts, set up as runConversion sets it up for Amiga OCS 16 colours. */
class PaletteHolderTest {

	/** The redmean distance the worker uses outside the HAM and Lab settings. */
	static double redmean(int c1, int c2) {
		int r1 = c1 >> 16 & 0xff, g1 = c1 >> 8 & 0xff, b1 = c1 & 0xff, r2 = c2 >> 16 & 0xff, g2 = c2 >> 8 & 0xff, b2 = c2 & 0xff;
		int rbar = (r1 + r2) / 2, dr = r1 - r2, dg = g1 - g2, db = b1 - b2;
		// The worker computes this with integer shifts. Black against white gives 162308 + 260100
		// + 162562 = 584970, about 764.8.
		return Math.sqrt(((512 + rbar) * dr * dr >> 8) + 4 * dg * dg + ((767 - rbar) * db * db >> 8));
	}

	@Test
	void indexedBandTakesNearestPaletteColour() {
		int width = 16, height = 6, size = 16;
		// There is room for 256 entries, but only the first 16 are filled.
		int[] palette = new int[768];
		for (int i = 0; i < size; i++) {
			palette[3 * i] = (i & 1) * 0xff;
			palette[3 * i + 1] = (i >> 1 & 1) * 0xaa;
			palette[3 * i + 2] = (i >> 2 & 1) * 0xcc;
			// Entries 8 to 15 take green 0x55, so bit 1 no longer counts and they repeat in pairs:
			// 8 and 10 are both 0x005500. The nearest check allows ties.
			if (i >= 8) palette[3 * i + 1] = 0x55;
		}
		BufferedImage input = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				input.setRGB(x, y, 0xff000000 | x * 16 << 16 | y * 50 << 8 | (x * y * 7 & 0xff));
		BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		BufferedImage[] frames = { output };
		BufferedImage[] hamMaps = { new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB) };
		int[][] indexMap = new int[width][height];
		// The worker counts finished rows here, and all six are expected.
		int[] rowsDone = new int[1];
		// One thread (t = 0) over rows 0..height; the flags of entry 5 (ocs16), the window's
		// defaults otherwise: optimized palette (dithered and batchReady), no dithering, no Lab,
		// algorithm index 1, spinners 1, 0.5 and 1.
		PaletteHolder worker = new PaletteHolder(false, null, new int[3 * size], 0, 0, height, width, height, input,
				new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR), 96, 23, 1, 0L, indexMap,
				new int[width][height], rowsDone, new boolean[height], new double[1], palette, size,
				false, false, false, false, false, false, false, false, false, false, true, false, false, false, false,
				false, false, false, false, false, false, false, frames, hamMaps, true, true, false, false, false,
				false, 0, 0, 0, 1.0, 0, false, false, false, false, 1.0, 0.5, 1.0);
		// run() executes on the test thread, so results are read with no join.
		worker.run();
		assertEquals(height, rowsDone[0]);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int out = output.getRGB(x, y) & 0xffffff, index = indexMap[x][y];
				assertTrue(index >= 0 && index < size, "index at " + x + "," + y);
				// The output pixel is exactly the palette entry its index names.
				assertEquals(palette[3 * index] << 16 | palette[3 * index + 1] << 8 | palette[3 * index + 2], out);
				for (int i = 0; i < size; i++) {
					int entry = palette[3 * i] << 16 | palette[3 * i + 1] << 8 | palette[3 * i + 2];
					// No entry is closer by redmean than the chosen one, and equal distances are
					// accepted.
					assertTrue(redmean(input.getRGB(x, y), out) <= redmean(input.getRGB(x, y), entry), "nearest at " + x + "," + y);
				}
			}
		}
	}
}
