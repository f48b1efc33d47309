/*
 * Drives one Amiga, ZX Spectrum, MSX2 and other conversions end to end through the window and
 * checks what each writes next to the source image: ILBM chunk contents, PNG colours, block colour
 * counts, field splits and binary file lengths. Each test selects a Mode entry and sets controls
 * on the event thread, then calls convert, which chooses a fresh 64x48 test image and runs the
 * worker on the test thread. Options changed for one test are toggled back in finally blocks,
 * because the window comes from WindowTest and later tests would otherwise see them.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Each converter run() picks, started from the window on a small image and judged by what it writes. */
class ModeConvertTest extends WindowTest {

	/** Chooses a fresh image, selects the entry and converts; returns the image. */
	File convert(int entry, String name) throws Exception {
		// Outputs are named from this path minus its extension, so each call passes its own name
		// and later runs in the same test leave earlier outputs alone.
		File src = TestWindow.image(dir, name + ".png");
		TestWindow.chooseImage(window, src);
		TestWindow.selectMode(window, entry);
		TestWindow.convert(window);
		return src;
	}

	/**
	 * Reads the first four CAMG bytes as one big-endian int; a file without a CAMG chunk makes
	 * this throw a NullPointerException.
	 */
	static int camg(Map<String, byte[]> iff) {
		return ByteBuffer.wrap(iff.get("CAMG")).getInt();
	}

	/**
	 * Builds the set of RGB values a CMAP allows, optionally with the half-brite copy of each
	 * entry that EHB output may also use.
	 */
	static Set<Integer> cmap(Map<String, byte[]> iff, boolean halfBrite) {
		Set<Integer> set = new HashSet<>();
		byte[] c = iff.get("CMAP");
		// Steps in whole RGB triples; bytes left over after the last full triple are ignored.
		for (int i = 0; i + 2 < c.length; i += 3) {
			int rgb = (c[i] & 0xff) << 16 | (c[i + 1] & 0xff) << 8 | c[i + 2] & 0xff;
			set.add(rgb);
			// Shifting by 5 and masking 0x070707 keeps each byte's top nibble halved; times 0x11
			// repeats it in both nibbles, so 0xff8040 gives 0x070402, then 0x774422.
			if (halfBrite) set.add((rgb >> 5 & 0x070707) * 0x11); // each 4-bit component halved
		}
		return set;
	}

	/** The most colours found in one bw x bh block. */
	static int blockColours(File png, int bw, int bh) throws Exception {
		// Scans the image in bw x bh tiles; the Math.min bounds clip the tiles on the right and
		// bottom edges when the size is not a multiple.
		BufferedImage img = ImageIO.read(png);
		int most = 0;
		for (int by = 0; by < img.getHeight(); by += bh)
			for (int bx = 0; bx < img.getWidth(); bx += bw) {
				Set<Integer> set = new HashSet<>();
				for (int y = by; y < Math.min(by + bh, img.getHeight()); y++)
					for (int x = bx; x < Math.min(bx + bw, img.getWidth()); x++)
						set.add(img.getRGB(x, y));
				most = Math.max(most, set.size());
			}
		return most;
	}

	@Test
	void amigaPaletteModesWriteIlbm() throws Exception {
		// Triple off: its HAM8 variant is very slow.
		TestWindow.onEdt(() -> window.tripleCheck.doClick());
		File ham8;
		// open() starts with Triple selected, so the click above turns it off and the click in
		// finally turns it back on even if the conversion throws.
		try {
			ham8 = convert(1, "ham8");
		} finally {
			TestWindow.onEdt(() -> window.tripleCheck.doClick());
		}
		Map<String, byte[]> iff = TestWindow.iffChunks(TestWindow.output(ham8, "_output.iff"));
		assertEquals(8, TestWindow.planes(iff));
		// The mask keeps the CAMG HAM bit 0x800 and EHB bit 0x80; HAM8 must set only the first.
		assertEquals(0x800, camg(iff) & 0x880);
		// Three bytes per entry, so 64 base colours make 192 CMAP bytes.
		assertEquals(64 * 3, iff.get("CMAP").length);
		// The image's colours fit the 64 base colours.
		assertTrue(cmap(iff, false).containsAll(TestWindow.colours(TestWindow.output(ham8, "_output.png"))));

		File ocs = convert(5, "ocs16");
		iff = TestWindow.iffChunks(TestWindow.output(ocs, "_output.iff"));
		assertEquals(4, TestWindow.planes(iff));
		// OCS 16 colours is plain indexed output, so both HAM and EHB bits must be clear.
		assertEquals(0, camg(iff) & 0x880);
		assertEquals(16 * 3, iff.get("CMAP").length);
		assertTrue(cmap(iff, false).containsAll(TestWindow.colours(TestWindow.output(ocs, "_output.png"))));

		File ehb = convert(7, "ehb");
		iff = TestWindow.iffChunks(TestWindow.output(ehb, "_output.iff"));
		assertEquals(6, TestWindow.planes(iff));
		// EHB sets only the 0x80 bit, with 6 planes and 32 stored entries.
		assertEquals(0x80, camg(iff) & 0x880);
		assertEquals(32 * 3, iff.get("CMAP").length);
		// EHB pixels may use a stored entry or its half-brite copy, so the set passed true holds
		// both.
		assertTrue(cmap(iff, true).containsAll(TestWindow.colours(TestWindow.output(ehb, "_output.png"))));
		// No entry is reserved by default: the white box stays white.
		assertEquals(0xffffff, ImageIO.read(TestWindow.output(ehb, "_output.png")).getRGB(10, 40) & 0xffffff);
	}

	@Test
	void slicedHam6AddsPaletteChanges() throws Exception {
		// Entry 0 is selected before the click so the dither listener acts for that mode.
		TestWindow.selectMode(window, 0);
		TestWindow.onEdt(() -> {
			window.ditherCheck.setSelected(true);
			// setSelected alone runs no mouse listener; the dispatched release is what makes the
			// window react to the new state.
			window.ditherCheck.dispatchEvent(new MouseEvent(window.ditherCheck, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
		});
		try {
			// The release above is expected to have switched Lab on, which this conversion relies
			// on.
			assertTrue(window.lab);
			File src = convert(0, "sliced");
			Map<String, byte[]> iff = TestWindow.iffChunks(TestWindow.output(src, "_output.iff"));
			// The LinkedHashMap keeps file order, so this checks both which chunks exist and their
			// sequence.
			assertEquals("[BMHD, CAMG, PCHG, CMAP, BODY]", iff.keySet().toString());
			assertEquals(6, TestWindow.planes(iff));
			assertEquals(0x800, camg(iff) & 0x800);
		} finally {
			// Unticks and sends the release again so the window's dither state returns to its
			// default.
			TestWindow.onEdt(() -> {
				window.ditherCheck.setSelected(false);
				window.ditherCheck.dispatchEvent(new MouseEvent(window.ditherCheck, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
			});
		}
	}

	@Test
	void dynamicHiresWritesPchgInHires() throws Exception {
		// After Atari 5 colors, whose base mode is "5 total", the Amiga entry converts for 16 colours.
		TestWindow.selectMode(window, 35);
		File src = convert(11, "dhr");
		Map<String, byte[]> iff = TestWindow.iffChunks(TestWindow.output(src, "_output.iff"));
		assertTrue(iff.containsKey("PCHG"));
		// Within mask 0x8800 only the hires bit 0x8000 may be set, so HAM is off while PCHG is
		// present.
		assertEquals(0x8000, camg(iff) & 0x8800);
		assertEquals(4, TestWindow.planes(iff));
		assertEquals(16 * 3, iff.get("CMAP").length);
	}

	@Test
	void zxSpectrumBlocksHoldTwoColoursWithAndWithoutDithering() throws Exception {
		// Every 8x8 block is counted and the largest count must be exactly 2, so at least one
		// block uses two colours and none uses more.
		assertEquals(2, blockColours(TestWindow.output(convert(14, "zx"), "_output.png"), 8, 8));
		// Ticking Dithering makes run() take convert() instead of convertImage().
		TestWindow.onEdt(() -> {
			// A disabled button ignores doClick, so it is enabled first in case this entry
			// disables it.
			window.ditheringCheck.setEnabled(true);
			window.ditheringCheck.doClick();
		});
		try {
			assertTrue(window.errorDiffusion);
			assertEquals(2, blockColours(TestWindow.output(convert(14, "zxd"), "_output.png"), 8, 8));
		} finally {
			TestWindow.onEdt(() -> window.ditheringCheck.doClick());
		}
	}

	@Test
	void fakemodeVariantsKeepOneChannelPerPixel() throws Exception {
		// Expected output width and height per algorithm index; some variants triple the 64x48
		// source horizontally or vertically.
		int[][] sizes = { { 64, 48 }, { 64, 48 }, { 64, 144 }, { 64, 48 }, { 192, 48 } };
		for (int variant = 0; variant < 5; variant++) {
			File src = TestWindow.image(dir, "vga" + variant + ".png");
			TestWindow.chooseImage(window, src);
			TestWindow.selectMode(window, 31);
			// The loop variable is copied to an effectively final local so the lambda can use it.
			int v = variant;
			TestWindow.onEdt(() -> window.algorithmBox.setSelectedIndex(v));
			TestWindow.convert(window);
			BufferedImage out = ImageIO.read(TestWindow.output(src, "_output.png"));
			assertEquals(sizes[variant][0], out.getWidth(), "variant " + variant);
			assertEquals(sizes[variant][1], out.getHeight(), "variant " + variant);
			for (int rgb : TestWindow.colours(TestWindow.output(src, "_output.png"))) {
				// Each colour may have bits in one channel only; black passes every test.
				assertTrue((rgb & 0xff0000) == rgb || (rgb & 0xff00) == rgb || (rgb & 0xff) == rgb, "variant " + variant);
			}
		}
	}

	@Test
	void bitDepthReducerFitsChannelLevels() throws Exception {
		TestWindow.selectMode(window, 32);
		TestWindow.onEdt(() -> {
			window.redLevelSpinner.setValue(3);
			window.greenLevelSpinner.setValue(2);
			window.blueLevelSpinner.setValue(1);
		});
		File src = convert(32, "depth");
		// 2^bits levels spread over 0..255, as nearestSpacedLevel spaces them.
		Set<Integer> red = new HashSet<>();
		// With 3 red bits, levels are 255/7*i truncated: 0, 36, 72, 109, 145, 182, 218, 255.
		for (int i = 0; i < 8; i++) red.add((int) (255.0 / 7 * i));
		for (int rgb : TestWindow.colours(TestWindow.output(src, "_output.png"))) {
			assertTrue(red.contains(rgb >> 16), "red of " + Integer.toHexString(rgb));
			// Two green bits give 0, 85, 170, 255, all multiples of 85; one blue bit gives only 0
			// or 255.
			assertEquals(0, (rgb >> 8 & 0xff) % 85, "green of " + Integer.toHexString(rgb));
			assertTrue((rgb & 0xff) == 0 || (rgb & 0xff) == 255, "blue of " + Integer.toHexString(rgb));
		}
	}

	@Test
	void customModeKeepsColourLimit() throws Exception {
		TestWindow.selectMode(window, 33);
		TestWindow.onEdt(() -> window.colorLimitSpinner.setValue(8));
		File src = convert(33, "custom");
		// Only an upper bound is checked; the converter may use fewer than 8 colours.
		assertTrue(TestWindow.colours(TestWindow.output(src, "_output.png")).size() <= 8);
	}

	@Test
	void interlacedSplitWritesBothFields() throws Exception {
		File src = convert(34, "split");
		BufferedImage in = ImageIO.read(src), even = ImageIO.read(TestWindow.output(src, "_output1.png")),
				odd = ImageIO.read(TestWindow.output(src, "_output2.png"));
		// The 48-row source splits into two fields of 24 rows each.
		assertEquals(24, even.getHeight());
		assertEquals(24, odd.getHeight());
		for (int y = 0; y < 24; y++) {
			// Row y of the first file must be source row 2y and of the second row 2y+1, checked
			// along column 12.
			assertEquals(in.getRGB(12, 2 * y), even.getRGB(12, y));
			assertEquals(in.getRGB(12, 2 * y + 1), odd.getRGB(12, y));
		}
	}

	@Test
	void msx2ScreensWriteBinaryFiles() throws Exception {
		// BSAVE header (7 bytes), 256x212 pixel bytes, and for screen 10 the 9888-byte tail.
		File sca = TestWindow.output(convert(28, "screen10"), "_output.sca");
		// The 64x48 source still gives a full 256x212 screen: 7 + 54272 + 9888 = 64167 bytes here
		// and 54279 for screen 12.
		assertEquals(7 + 256 * 212 + 9888, sca.length());
		File scc = TestWindow.output(convert(29, "screen12"), "_output.scc");
		assertEquals(7 + 256 * 212, scc.length());
	}
}
