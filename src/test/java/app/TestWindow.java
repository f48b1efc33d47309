package app;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Test helper: the main window as the launcher builds it, a user's answers to its dialogs, a small image and an IFF reader. */
final class TestWindow {

	/** Files the next file choosers are answered with, in order. */
	static final Deque<File[]> chooserAnswers = new ArrayDeque<>();
	private static Thread answering;

	private TestWindow() {
	}

	/** Builds the window with the launcher's defaults and shows it. */
	static HAM_convert open() throws Exception {
		// A headless JVM skips these tests rather than failing them, since Swing windows cannot be
		// created there.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// The answering thread starts before the window exists, so that dialogs shown while
		// building it are answered too.
		startAnswering();
		HAM_convert[] holder = new HAM_convert[1];
		// Swing components are built and changed on the event thread. The one-slot array carries
		// the window out of the lambda, which cannot assign a local.
		EventQueue.invokeAndWait(() -> {
			HAM_convert window = new HAM_convert();
			window.colorsPerLineBox.setSelectedIndex(5);
			window.algorithmBox.setSelectedIndex(8);
			window.tripleCheck.setSelected(true);
			window.frame.setVisible(true);
			holder[0] = window;
		});
		return holder[0];
	}

	static void close(HAM_convert window) throws Exception {
		EventQueue.invokeAndWait(() -> window.frame.dispose());
	}

	/** Chooses the source image through the window's own "..." path. */
	static void chooseImage(HAM_convert window, File image) throws Exception {
		// The answer is queued before the call. The chooser is modal, so invokeAndWait returns
		// only after the answering thread has taken this entry.
		chooserAnswers.add(new File[] { image });
		EventQueue.invokeAndWait(window::chooseImage);
	}

	static void selectMode(HAM_convert window, int entry) throws Exception {
		EventQueue.invokeAndWait(() -> window.displayModeCombo.setSelectedIndex(entry));
	}

	/** Runs one conversion on this thread, as the worker does, confirming the dialogs it shows. */
	static void convert(HAM_convert window) {
		// The conversion runs on the calling thread, so it has finished when this returns. Its
		// dialogs are answered by the polling thread.
		window.startWorker();
		window.workerThread.run();
	}

	/** Answers file choosers with the queued files, presses OK in the save dialog and closes message boxes. */
	private static synchronized void startAnswering() {
		// Only one answering thread runs per JVM, and later opens reuse it. The method is
		// synchronized so that two concurrent opens cannot start two threads.
		if (answering != null) {
			return;
		}
		answering = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
					// This runs on the event thread, also while a modal dialog's own event loop
					// holds a caller blocked. That is what lets it answer such a dialog.
					EventQueue.invokeAndWait(TestWindow::answerDialogs);
				} catch (Exception e) {
					// Any exception, an interrupt included, ends the polling for good, and later
					// dialogs then stay open.
					return;
				}
			}
		});
		// As a daemon thread it does not keep the JVM alive after the tests end.
		answering.setDaemon(true);
		answering.start();
	}

	/** Dialogs seen showing on the last poll: each is answered on the next, once its modal wait has begun. */
	private static final java.util.Set<Window> seen = new java.util.HashSet<>();

	private static void answerDialogs() {
		java.util.Set<Window> showing = new java.util.HashSet<>();
		for (Window w : Window.getWindows()) {
			if (!w.isShowing() || !(w instanceof JDialog)) {
				continue;
			}
			showing.add(w);
			// A dialog is first only recorded, so at least one 100 ms poll passes before it is
			// answered.
			if (!seen.contains(w)) {
				continue;
			}
			if (w instanceof PostConversionDialog) {
				((PostConversionDialog) w).okButton.doClick();
				continue;
			}
			// With editorAnswer null, a palette editor falls through to the handling below.
			if (w instanceof PaletteEditor && editorAnswer != null) {
				editorAnswer.accept((PaletteEditor) w);
				w.dispose();
				continue;
			}
			JFileChooser chooser = findChooser(((JDialog) w).getContentPane());
			if (chooser != null) {
				File[] answer = chooserAnswers.poll();
				// An empty queue cancels the chooser, as a user pressing Cancel would.
				if (answer == null) {
					chooser.cancelSelection();
				} else if (chooser.isMultiSelectionEnabled()) {
					chooser.setSelectedFiles(answer);
					chooser.approveSelection();
				} else {
					// A single-selection chooser takes only the first file of the entry.
					chooser.setSelectedFile(answer[0]);
					chooser.approveSelection();
				}
			} else {
				// Only direct children of the content pane are searched here, unlike findChooser,
				// which walks the whole tree.
				javax.swing.JOptionPane pane = findPane(((JDialog) w).getContentPane());
				if (pane != null) {
					// Setting the value makes the pane's dialog close. The call that showed it
					// then returns CLOSED_OPTION, as if the window had been closed.
					pane.setValue(javax.swing.JOptionPane.CLOSED_OPTION);
				} else {
					w.dispose();
				}
			}
		}
		// After this, seen holds exactly the dialogs showing now. A dialog shown again later waits
		// one poll again.
		seen.retainAll(showing);
		seen.addAll(showing);
	}

	private static javax.swing.JOptionPane findPane(Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.JOptionPane) {
				return (javax.swing.JOptionPane) child;
			}
		}
		return null;
	}

	private static JFileChooser findChooser(Container c) {
		if (c instanceof JFileChooser) {
			return (JFileChooser) c;
		}
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof Container) {
				JFileChooser found = findChooser((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A 64x48 gradient with a yellow disc, a green and a white box. */
	static File image(File dir, String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int y = 0; y < 48; y++) {
			// Row y is (255 - 5y, 0, 5y), which stays within 0 to 255. For example, row 47 is (20,
			// 0, 235).
			g.setColor(new Color(255 - y * 5, 0, y * 5));
			g.drawLine(0, y, 63, y);
		}
		g.setColor(Color.YELLOW);
		g.fillOval(10, 10, 20, 20);
		g.setColor(new Color(0, 128, 0));
		g.fillRect(40, 8, 18, 22);
		g.setColor(Color.WHITE);
		g.fillRect(5, 35, 20, 10);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(img, "png", file);
		return file;
	}

	static File output(File image, String suffix) {
		String path = image.getPath();
		// "dir/pic.png" with suffix "_output.png" gives "dir/pic_output.png". A path without a dot
		// makes substring throw.
		return new File(path.substring(0, path.lastIndexOf('.')) + suffix);
	}

	/** The chunks of an IFF FORM in file order, by id, after checking the FORM header. */
	static Map<String, byte[]> iffChunks(File iff) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(iff.toPath()));
		// The IFF header is big-endian, as ByteBuffer reads by default. The size word must equal
		// the file length minus the 8 header bytes.
		if (b.getInt() != 0x464F524D || b.getInt() != b.capacity() - 8 || b.getInt() != 0x494C424D) {
			throw new IOException("not a FORM ILBM: " + iff);
		}
		Map<String, byte[]> chunks = new LinkedHashMap<>();
		// Fewer than 8 bytes left ends the loop. A chunk length that runs past the data throws
		// BufferUnderflowException.
		while (b.remaining() >= 8) {
			byte[] id = new byte[4];
			b.get(id);
			byte[] data = new byte[b.getInt()];
			b.get(data);
			// Odd-length chunks carry one pad byte, which is not part of the data.
			if ((data.length & 1) == 1) {
				b.get();
			}
			// A repeated id replaces the earlier data but keeps the first position in the map.
			chunks.put(new String(id, "US-ASCII"), data);
		}
		return chunks;
	}

	/** The BMHD's planes byte. */
	static int planes(Map<String, byte[]> chunks) {
		// The byte is signed, so values above 127 come out negative. A file without a BMHD chunk
		// throws NullPointerException.
		return chunks.get("BMHD")[8];
	}

	/** Every colour of an image, as RGB without alpha. */
	static java.util.Set<Integer> colours(File png) throws IOException {
		BufferedImage img = ImageIO.read(png);
		java.util.Set<Integer> set = new java.util.HashSet<>();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// Alpha is masked off so that colours compare equal to 24-bit RGB values.
				set.add(img.getRGB(x, y) & 0xFFFFFF);
			}
		}
		return set;
	}

	static void onEdt(Runnable r) throws Exception {
		// Calling invokeAndWait from the event thread throws, so the runnable is run directly
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			EventQueue.invokeAndWait(r);
		}
	}

	/** What a user does in the next palette editors before closing them (null: just close them). */
	static java.util.function.Consumer<PaletteEditor> editorAnswer;

	/** A mouse release on a control, as a click delivers it to the control's mouse listeners. */
	static void release(java.awt.Component c) throws Exception {
		// Only the release is dispatched, at (1, 1) with button 1, so only mouseReleased listeners
		// react.
		onEdt(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1)));
	}
}
