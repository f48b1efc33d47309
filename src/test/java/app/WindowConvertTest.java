/*
 * Drives the main window shared through WindowTest the way a user would: choose a source image,
 * pick a Mode entry, then convert. Each test then checks the files written beside the source, the
 * IFF chunks, or the log text.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Converting from the window: source chosen with "...", a Mode entry, Convert. */
class WindowConvertTest extends WindowTest {

	@Test
	void ham6WritesPngAndHamIff() throws Exception {
		File src = TestWindow.image(dir, "pic.png");
		TestWindow.chooseImage(window, src);
		TestWindow.selectMode(window, 0);
		TestWindow.convert(window);
		assertTrue(TestWindow.output(src, "_output.png").exists());
		Map<String, byte[]> iff = TestWindow.iffChunks(TestWindow.output(src, "_output.iff"));
		assertEquals(6, TestWindow.planes(iff));
		// Expects a 48-byte CMAP, which is 16 colours at three bytes each.
		assertEquals(48, iff.get("CMAP").length);
		assertEquals(0x800, java.nio.ByteBuffer.wrap(iff.get("CAMG")).getInt() & 0x800);
	}

	@Test
	void unreadableChoiceDoesNotConvertThePreviousImage() throws Exception {
		File good = TestWindow.image(dir, "good.png");
		File bad = new File(dir, "bad.png");
		// Keeps only the first 60 bytes of a valid PNG, so the file exists but cannot be decoded.
		java.nio.file.Files.write(bad.toPath(), java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(good.toPath()), 60));
		TestWindow.chooseImage(window, good);
		TestWindow.chooseImage(window, bad);
		// The failed choice must clear the earlier good image rather than leave it loaded.
		assertFalse(window.imageLoaded);
		TestWindow.selectMode(window, 5);
		TestWindow.convert(window);
		assertFalse(TestWindow.output(bad, "_output.png").exists());
	}

	@Test
	void noImageLogsAndWritesNothing() throws Exception {
		// Uses its own new window, because the shared one may already hold an image from another
		// test.
		HAM_convert fresh = TestWindow.open();
		try {
			TestWindow.convert(fresh);
			// logArea is private, so the test reads it through reflection.
			java.lang.reflect.Field log = HAM_convert.class.getDeclaredField("logArea");
			log.setAccessible(true);
			assertTrue(((javax.swing.JTextArea) log.get(fresh)).getText().contains("No input file selected or unsupported"));
			assertFalse(fresh.imageLoaded);
		} finally {
			TestWindow.close(fresh);
		}
	}
}
