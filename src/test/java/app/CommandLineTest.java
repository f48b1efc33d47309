package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `<image> <mode> [options]`: the program run as a process of its own, as a user runs it. Each
 * run must end by itself; the runs of one test go side by side.
 */
class CommandLineTest {

	@TempDir
	File dir;

	@BeforeEach
	void needsDisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
	}

	/** Starts the program on args; what it prints goes to name.log. */
	private Process start(String name, String... args) throws Exception {
		// The child uses the test's own JVM and classpath, so it runs the classes under test.
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "app.HAM_convert"));
		cmd.addAll(Arrays.asList(args));
		// Output goes to a file with stderr merged, so an unread pipe can never fill and block the
		// child.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
	}

	/** What the run printed, once it has ended by itself with exit code 0. */
	private String printed(String name, Process p) throws Exception {
		try {
			// destroyForcibly runs in finally so a hung run cannot outlive the test; after a
			// normal exit it has no effect.
			assertTrue(p.waitFor(120, TimeUnit.SECONDS), name + ": still running");
		} finally {
			p.destroyForcibly();
		}
		String log = Files.readString(new File(dir, name + ".log").toPath());
		assertEquals(0, p.exitValue(), name + ": " + log);
		// A printed exception fails the run even when the exit code is 0.
		assertFalse(log.contains("Exception"), name + ": " + log);
		return log;
	}

	private String image(String name) throws Exception {
		return TestWindow.image(dir, name + ".png").getPath();
	}

	private File out(String name, String suffix) {
		return new File(dir, name + suffix);
	}

	@Test
	void eachModeFamilyWritesItsFiles() throws Exception {
		// mode, its Mode line, planes, CMAP entries, CAMG bits (0x800 HAM, 0x80 EHB); 0 planes: no IFF
		Object[][] modes = { { "ham6", "Amiga OCS/ECS HAM6", 6, 16, 0x800 }, { "ham8", "Amiga AGA HAM8", 8, 64, 0x800 },
				{ "ocs2", "Amiga OCS/ECS 2-color indexed", 1, 2, 0 }, { "ehb", "Amiga OCS/ECS 64-color EHB", 6, 32, 0x80 },
				{ "aga256", "Amiga AGA 256-color indexed", 8, 256, 0 },
				{ "dhires", "Amiga OCS/ECS DynamicHires", 4, 16, 0 }, { "atari8", "Atari 8-bit 5-color/line", 4, 5, 0 },
				{ "ham10", "Amiga AAA HAM10", 0, 0, 0 } };
		Process[] runs = new Process[modes.length];
		// Every run starts before any is awaited, so they overlap and the test takes about as long
		// as the slowest one.
		for (int i = 0; i < modes.length; i++) {
			String mode = (String) modes[i][0];
			runs[i] = start(mode, image(mode), mode);
		}
		for (int i = 0; i < modes.length; i++) {
			String mode = (String) modes[i][0];
			assertTrue(printed(mode, runs[i]).contains("Mode: " + modes[i][1]), mode);
			assertTrue(out(mode, "_output.png").exists(), mode);
			int planes = (Integer) modes[i][2];
			// ham10 writes only the PNG.
			if (planes == 0) {
				assertFalse(out(mode, "_output.iff").exists(), mode);
				continue;
			}
			Map<String, byte[]> iff = TestWindow.iffChunks(out(mode, "_output.iff"));
			assertEquals(planes, TestWindow.planes(iff), mode);
			// CMAP holds 3 bytes per entry: ham6 gives 48 bytes and aga256 gives 768.
			assertEquals(3 * (Integer) modes[i][3], iff.get("CMAP").length, mode);
			// The mask keeps only the HAM and EHB bits; other CAMG bits are ignored.
			assertEquals(modes[i][4], ByteBuffer.wrap(iff.get("CAMG")).getInt() & 0x880, mode);
			// the per-line modes change colours with a PCHG chunk
			assertEquals(mode.equals("dhires") || mode.equals("atari8"), iff.containsKey("PCHG"), mode);
		}
	}

	@Test
	void optionsChangeWhatIsWritten() throws Exception {
		Process dithered = start("fs", image("fs"), "ocs4", "dither_fs");
		Process raw = start("raw", image("raw"), "ocs8", "norle", "nopng", "write_pal");

		assertTrue(printed("fs", dithered).contains("Floyd-Steinberg dithering enabled"));
		// Columns 31-39 and 59-63 are a plain vertical gradient: without dithering each row there is
		// one colour.
		BufferedImage png = ImageIO.read(out("fs", "_output.png"));
		int changes = 0;
		for (int y = 0; y < png.getHeight(); y++) {
			// x starts at 32 so that x - 1 stays inside the gradient. Only columns 32-39 and 60-63
			// are compared with their left neighbour.
			for (int x = 32; x < 64; x++) {
				if ((x <= 39 || x >= 60) && png.getRGB(x, y) != png.getRGB(x - 1, y)) {
					changes++;
				}
			}
		}
		assertTrue(changes > 20, "dithered changes: " + changes);

		String log = printed("raw", raw);
		assertTrue(log.contains("IFF RLE compression disabled") && log.contains("PNG saving disabled"), log);
		assertFalse(out("raw", "_output.png").exists());
		assertFalse(out("raw", "_indexed_output.png").exists());
		Map<String, byte[]> iff = TestWindow.iffChunks(out("raw", "_output.iff"));
		// BMHD byte 10 is the compression byte, and 0 means uncompressed.
		assertEquals(0, iff.get("BMHD")[10]);
		// 64 pixels make 8 bytes per plane row, and 8 colours need 3 planes: 3 * 8 * 48 = 1152
		// bytes.
		assertEquals(3 * 8 * 48, iff.get("BODY").length); // 3 planes of 8-byte rows, 48 rows
		List<String> pal = Files.readAllLines(out("raw", "_palette.pal").toPath());
		// Three header lines come first (tag, version, count), then one line per colour: 19 in
		// all.
		assertEquals(List.of("JASC-PAL", "0100", "16"), pal.subList(0, 3));
		assertEquals(3 + 16, pal.size());
	}

	@Test
	void iffMatchesThePngInHam8AndWithBlackBackground() throws Exception {
		// A gradient in all three channels, which HAM8 mostly modifies, and a large red square on a
		// light gradient with more colours than 16.
		BufferedImage gradient = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		BufferedImage square = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				// + binds tighter than &, so red is (x*4+y)&255. For example, x 63 and y 47 give
				// (252+47)&255 = 43.
				gradient.setRGB(x, y, (x * 4 + y & 255) << 16 | (y * 5 + x & 255) << 8 | (x * 3 + y * 2 & 255));
				boolean red = x >= 16 && x < 48 && y >= 8 && y < 40;
				// The background stays within a byte: red up to 223, green up to 254, blue up to
				// 236.
				square.setRGB(x, y, red ? 0xdc1414 : (160 + x) << 16 | (160 + 2 * y) << 8 | (200 + (x + y) / 3));
			}
		}
		ImageIO.write(gradient, "png", new File(dir, "ham8.png"));
		ImageIO.write(square, "png", new File(dir, "black.png"));
		Process ham8 = start("ham8", new File(dir, "ham8.png").getPath(), "ham8", "norle");
		Process black = start("black", new File(dir, "black.png").getPath(), "ocs16", "black_bkd");

		// Decoded as HAM8 (each line starts from colour 0; a modify sets a channel's top six bits),
		// the IFF shows the PNG.
		printed("ham8", ham8);
		Map<String, byte[]> iff = TestWindow.iffChunks(out("ham8", "_output.iff"));
		byte[] cmap = iff.get("CMAP"), body = iff.get("BODY");
		BufferedImage png = ImageIO.read(out("ham8", "_output.png"));
		for (int y = 0; y < 48; y++) {
			// Each line restarts from CMAP entry 0.
			int rgb = (cmap[0] & 255) << 16 | (cmap[1] & 255) << 8 | cmap[2] & 255;
			for (int x = 0; x < 64; x++) {
				int v = 0;
				for (int plane = 0; plane < 8; plane++) {
					// The uncompressed BODY interleaves plane rows of 8 bytes, and bit 7 is the
					// leftmost pixel. For example, pixel (10,2) plane p sits in byte (2*8+p)*8+1,
					// bit 5.
					v |= (body[(y * 8 + plane) * 8 + x / 8] >> 7 - x % 8 & 1) << plane;
				}
				// The top two bits pick the palette, blue, red or green. A modify puts its six
				// bits above the old channel's low two bits; for example, v 0x7f sets blue to 252
				// plus those two bits.
				int level = (v & 63) << 2;
				switch (v >> 6) {
				case 0 -> rgb = (cmap[3 * v] & 255) << 16 | (cmap[3 * v + 1] & 255) << 8 | cmap[3 * v + 2] & 255;
				case 1 -> rgb = rgb & 0xffff03 | level;
				case 2 -> rgb = rgb & 0x03ffff | level << 16;
				default -> rgb = rgb & 0xff03ff | level << 8;
				}
				assertEquals(png.getRGB(x, y) & 0xffffff, rgb, "pixel " + x + "," + y);
			}
		}

		// black_bkd: colour 0 is black, and the red square stays red.
		printed("black", black);
		iff = TestWindow.iffChunks(out("black", "_output.iff"));
		assertEquals(0, iff.get("CMAP")[0] | iff.get("CMAP")[1] | iff.get("CMAP")[2]);
		// 0xdc1414 in 4 bits per channel is d, 1, 1, and written back to 8 bits that is 0xdd1111.
		assertTrue(ModeConvertTest.cmap(iff, false).contains(0xdd1111));
		assertEquals(0xdd1111, ImageIO.read(out("black", "_output.png")).getRGB(32, 24) & 0xffffff);
	}

	@Test
	void errorsPrintTheirMessageAndExit() throws Exception {
		String img = image("e");
		String missing = new File(dir, "missing.png").getPath();
		String[][] cases = { { "Mode parameter missing", img }, { "Unrecognized mode: ham7", img, "ham7" },
				{ "Unrecognized parameter: sharpen", img, "ham6", "sharpen" },
				{ "Supported propagation values: 0-100", img, "ocs16", "propagation_101" },
				{ "Temporal dithering only available in HAM6 batch mode.", img, "ham6", "dither_temporal" },
				{ "File " + missing + " not found.", missing, "ham6" } };
		Process[] runs = new Process[cases.length];
		for (int i = 0; i < cases.length; i++) {
			// The arguments are the case without its expected message.
			runs[i] = start("err" + i, Arrays.copyOfRange(cases[i], 1, cases[i].length));
		}
		for (int i = 0; i < cases.length; i++) {
			assertTrue(printed("err" + i, runs[i]).contains(cases[i][0]), cases[i][0]);
		}
		// Every failing case names e.png or a missing file, so no output may appear.
		assertFalse(out("e", "_output.png").exists());
		assertFalse(out("e", "_output.iff").exists());
	}
}
