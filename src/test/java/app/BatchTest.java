/*
 * Drives the inherited main window and temp dir through TestWindow helpers that write images,
 * press buttons, answer file choosers and read IFF chunks. Tests read the batch list model
 * directly, and where a conversion runs they join workerThread before checking the files written
 * beside each input.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Batch conversion: a list file as the command line reads it, and the Batch tab's buttons. */
class BatchTest extends WindowTest {

	/**
	 * Copies the model's entries into a List so it compares by equals against List.of(...) of
	 * paths.
	 */
	static List<Object> listed(HAM_convert w) {
		return Arrays.asList(w.batchListModel.toArray());
	}

	@Test
	void listFileKeepsExistingImagesAndConvertsEach() throws Exception {
		File a = TestWindow.image(dir, "a.png");
		File b = TestWindow.image(dir, "b b.png");
		File broken = new File(dir, "broken.png");
		// The first 100 bytes of a real PNG: the name passes the extension test but the image
		// cannot be decoded.
		Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(a.toPath()), 100));
		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), "not an image".getBytes("US-ASCII"));
		File list = new File(dir, "list.txt");
		// One entry per line: a plain path, a quoted path containing a space, a file that does not
		// exist, a text file and the truncated PNG.
		Files.write(list.toPath(), (a.getPath() + "\n\"" + b.getPath() + "\"\n" + new File(dir, "missing.png").getPath()
				+ "\n" + notes.getPath() + "\n" + broken.getPath() + "\n").getBytes("US-ASCII"));
		// The list model belongs to Swing, so it is changed on the event thread.
		TestWindow.onEdt(() -> window.batchListModel.clear());
		TestWindow.selectMode(window, 0);
		// Set back in the finally block so the window is left as found even when an assertion
		// fails.
		window.quietMode = true;
		window.startWorker(); // an unstarted worker, as the launcher's new window has
		try {
			window.loadInputList(list.getPath());
			// The missing file and notes.txt are dropped and the quotes are stripped, while
			// broken.png stays listed and fails only at conversion.
			assertEquals(List.of(a.getPath(), b.getPath(), broken.getPath()), listed(window));
			assertTrue(window.batchMode2);
			// A bounded join; the next line tells a finished worker from a two-minute timeout.
			window.workerThread.join(120000);
			assertFalse(window.workerThread.isAlive());
		} finally {
			window.quietMode = false;
		}
		// Combo index 0 sets ham6, so the IFF holds 6 bitplanes.
		assertEquals(6, TestWindow.planes(TestWindow.iffChunks(TestWindow.output(a, "_output.iff"))));
		assertTrue(TestWindow.output(b, "_output.png").exists());
		assertTrue(TestWindow.output(b, "_output.iff").exists());
		// Only the readable images are written; the broken one gets no copy of the previous image.
		String[] written = dir.list((d, name) -> name.contains("_output"));
		// Sorting gives a fixed order whatever order the directory listing returns.
		Arrays.sort(written);
		assertEquals("[a_output.iff, a_output.png, b b_output.iff, b b_output.png]", Arrays.toString(written));
	}

	@Test
	void batchTabAddsRemovesAndClears() throws Exception {
		File a = TestWindow.image(dir, "a.png");
		File b = TestWindow.image(dir, "b.png");
		File c = TestWindow.image(dir, "c.png");
		TestWindow.onEdt(() -> window.batchListModel.clear());
		TestWindow.chooserAnswers.add(new File[] { a, b, c });
		// The queued answer stands in for the user's pick, so the three files are added in order.
		TestWindow.release(window.addButton);
		assertEquals(List.of(a.getPath(), b.getPath(), c.getPath()), listed(window));
		TestWindow.onEdt(() -> window.batchList.setSelectedIndex(1));
		// With index 1 selected, this button takes b out of the list and keeps a and c.
		TestWindow.release(window.browseButton2);
		assertEquals(List.of(a.getPath(), c.getPath()), listed(window));
		TestWindow.release(window.clearButton);
		assertEquals(Collections.emptyList(), listed(window));
	}

	@Test
	void startBatchConvertsEveryListedFileInTheChosenMode() throws Exception {
		File a = TestWindow.image(dir, "a.png");
		File b = TestWindow.image(dir, "b.png");
		TestWindow.onEdt(() -> window.batchListModel.clear());
		// Index 5 sets ocs16 with a 16-colour palette, so each output should have 4 planes.
		TestWindow.selectMode(window, 5);
		TestWindow.chooserAnswers.add(new File[] { a, b });
		TestWindow.release(window.addButton);
		TestWindow.release(window.startBatchButton);
		window.workerThread.join(120000);
		assertFalse(window.workerThread.isAlive());
		assertEquals(4, TestWindow.planes(TestWindow.iffChunks(TestWindow.output(a, "_output.iff"))));
		assertEquals(4, TestWindow.planes(TestWindow.iffChunks(TestWindow.output(b, "_output.iff"))));
		assertTrue(TestWindow.output(b, "_output.png").exists());
		// The selection moves through the list as each file is converted, ending on the last one,
		// index 1.
		assertEquals(1, window.batchList.getSelectedIndex(), "each file selected in turn");
		assertTrue(window.startBatchButton.isEnabled());
		assertEquals("Start batch", window.startBatchButton.getText());
		assertTrue(window.addButton.isEnabled() && window.convertButton.isEnabled());
	}

	@Test
	void startBatchWithEmptyListTellsTheUser() throws Exception {
		// A window of its own, whose worker has been created but never started.
		HAM_convert fresh = TestWindow.open();
		try {
			Thread idle = fresh.workerThread;
			TestWindow.release(fresh.startBatchButton);
			// The same unstarted thread object shows that an empty list made no new worker.
			assertSame(idle, fresh.workerThread);
			assertFalse(idle.isAlive());
			// logArea is private, so the message is read through reflection.
			java.lang.reflect.Field log = HAM_convert.class.getDeclaredField("logArea");
			log.setAccessible(true);
			assertTrue(((javax.swing.JTextArea) log.get(fresh)).getText().contains("No input files selected."));
		} finally {
			TestWindow.close(fresh);
		}
	}
}
