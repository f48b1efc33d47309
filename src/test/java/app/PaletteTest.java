/*
 * Covers the palette paths of the window in OCS 16-colour mode: loading a JASC text palette or the
 * CMAP of an IFF file through the browse button, editing one swatch in the palette editor, and
 * reading back the palette a conversion saves. Test files are built here byte by byte, and results
 * are checked in the window's palette array, the swatch colours, the output PNG colours and the
 * output ILBM CMAP. Dialogs are answered by TestWindow's polling thread from queued files or the
 * editorAnswer callback.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Palettes: "..." loads a JASC .pal or an IFF CMAP, the swatch editor changes an entry, a conversion saves its palette. */
class PaletteTest extends WindowTest {

	/** Sixteen OCS colours: greys, primaries and mixes. */
	static final int[] COLOURS = { 0, 0, 0, 255, 255, 255, 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0, 0, 255, 255, 255,
			0, 255, 136, 136, 136, 68, 68, 68, 204, 102, 0, 102, 0, 204, 0, 136, 68, 170, 34, 34, 34, 170, 170, 238,
			187, 119 };

	@BeforeEach
	void ocs16() throws Exception {
		// Every test starts on entry 5 with palette source index 1; loadThroughBrowse switches to
		// index 2 when a file is needed.
		TestWindow.selectMode(window, 5);
		TestWindow.onEdt(() -> window.modeCombo.setSelectedIndex(1));
	}

	static File jasc(File dir, String name, int[] rgb) throws Exception {
		// Removing the carriage returns leaves LF line ends; the header always says 16 entries
		// whatever the length of rgb.
		StringBuilder text = new StringBuilder("JASC-PAL\r\n0100\r\n16\r\n".replace("\r", ""));
		for (int i = 0; i < rgb.length; i += 3) {
			text.append(rgb[i]).append(' ').append(rgb[i + 1]).append(' ').append(rgb[i + 2]).append('\n');
		}
		File pal = new File(dir, name);
		Files.write(pal.toPath(), text.toString().getBytes("US-ASCII"));
		return pal;
	}

	/** Chooses a palette file through "..." with the External source selected. */
	static void loadThroughBrowse(File pal) throws Exception {
		TestWindow.onEdt(() -> window.modeCombo.setSelectedIndex(2));
		assertTrue(window.browseButton.isEnabled());
		// The chooser opened by the browse button takes this queued file.
		TestWindow.chooserAnswers.add(new File[] { pal });
		TestWindow.release(window.browseButton);
	}

	static boolean paletteLoaded() throws Exception {
		// The flag is private, so it is read by reflection.
		java.lang.reflect.Field f = HAM_convert.class.getDeclaredField("paletteLoaded");
		f.setAccessible(true);
		return f.getBoolean(window);
	}

	static Set<Integer> rgbSet(int[] rgb, int entries) {
		Set<Integer> set = new HashSet<>();
		for (int i = 0; i < entries; i++) {
			// Packs each r, g, b triple into one 0xRRGGBB int, matching the form
			// TestWindow.colours returns.
			set.add(rgb[3 * i] << 16 | rgb[3 * i + 1] << 8 | rgb[3 * i + 2]);
		}
		return set;
	}

	static int[] cmap(File iff) throws Exception {
		byte[] cmap = TestWindow.iffChunks(iff).get("CMAP");
		int[] rgb = new int[cmap.length];
		for (int i = 0; i < cmap.length; i++) {
			// Bytes are signed in Java, so the mask turns 0xFF into 255 rather than -1.
			rgb[i] = cmap[i] & 0xFF;
		}
		return rgb;
	}

	@Test
	void jascPaletteIsWhatTheNextConversionUses() throws Exception {
		File pal = jasc(dir, "mine.pal", COLOURS);
		loadThroughBrowse(pal);
		assertTrue(paletteLoaded());
		assertEquals(pal.getPath(), window.outputField.getText());
		assertArrayEquals(COLOURS, Arrays.copyOf(window.palette, 48));
		// Swatch 10 is the eleventh triple of COLOURS, 204, 102, 0.
		assertEquals(new Color(204, 102, 0), window.paletteButtons[10].getBackground());

		File src = TestWindow.image(dir, "pic.png");
		TestWindow.chooseImage(window, src);
		TestWindow.convert(window);
		Set<Integer> allowed = rgbSet(COLOURS, 16);
		Set<Integer> used = TestWindow.colours(TestWindow.output(src, "_output.png"));
		assertTrue(allowed.containsAll(used), "output colours all from the file");
		// The written CMAP must equal the loaded file, entry for entry and in order.
		assertArrayEquals(COLOURS, cmap(TestWindow.output(src, "_output.iff")));
	}

	static byte[] chunk(String id, byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes(id);
		out.writeInt(data.length);
		out.write(data);
		// The stored length excludes the pad byte added after odd-sized data.
		if ((data.length & 1) == 1) {
			out.write(0);
		}
		return bytes.toByteArray();
	}

	static File iff(File dir, String name, byte[]... chunks) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The FORM body starts with the ILBM type; the chunk helper then writes FORM, the body
		// length and any pad.
		body.writeBytes("ILBM".getBytes("US-ASCII"));
		for (byte[] c : chunks) {
			body.writeBytes(c);
		}
		File file = new File(dir, name);
		Files.write(file.toPath(), chunk("FORM", body.toByteArray()));
		return file;
	}

	@Test
	void iffCmapLoadsIntoPaletteAndSwatches() throws Exception {
		byte[] cmap = new byte[24];
		for (int i = 0; i < 24; i++) {
			// Values 255, 245 ... 25 make every byte distinct, so an offset error would show.
			cmap[i] = (byte) (255 - i * 10);
		}
		// An odd-sized chunk before CMAP: the reader skips its pad byte.
		File lbm = iff(dir, "pic.lbm", chunk("BMHD", new byte[20]), chunk("ANNO", new byte[] { 'h', 'i', '!' }),
				chunk("CMAP", cmap));
		loadThroughBrowse(lbm);
		assertTrue(paletteLoaded());
		assertEquals(lbm.getPath(), window.outputField.getText());
		for (int i = 0; i < 24; i++) {
			assertEquals(255 - i * 10, window.palette[i]);
		}
		// Swatch 0 is bytes 0..2 and swatch 7 bytes 21..23 of the 8-entry CMAP.
		assertEquals(new Color(255, 245, 235), window.paletteButtons[0].getBackground());
		assertEquals(new Color(45, 35, 25), window.paletteButtons[7].getBackground());
	}

	@Test
	void fileThatIsNoPaletteLeavesNoneLoaded() throws Exception {
		File text = new File(dir, "notes.pal");
		Files.write(text.toPath(), "GIMP Palette\nName: x\n16\n0 0 0\n".getBytes("US-ASCII"));
		loadThroughBrowse(text);
		// A GIMP palette is not accepted, so nothing is loaded and the output field is cleared.
		assertFalse(paletteLoaded());
		assertEquals("", window.outputField.getText());

		loadThroughBrowse(jasc(dir, "good.pal", COLOURS));
		assertTrue(paletteLoaded());
		File noCmap = iff(dir, "nocmap.iff", chunk("BMHD", new byte[20]), chunk("BODY", new byte[8]));
		// A valid IFF without CMAP also clears a palette loaded before it.
		loadThroughBrowse(noCmap);
		assertFalse(paletteLoaded());
		assertEquals("", window.outputField.getText());

		// With the External source and no palette, a conversion writes nothing.
		File src = TestWindow.image(dir, "pic.png");
		TestWindow.chooseImage(window, src);
		TestWindow.convert(window);
		// The conversion stops before writing, so no PNG appears.
		assertFalse(TestWindow.output(src, "_output.png").exists());
	}

	/** Clicks a swatch; returns whether the editor opened, after doing what the answer does in it. */
	static boolean clickSwatch(int entry, java.util.function.Consumer<PaletteEditor> answer) throws Exception {
		// A one-element array lets the lambda record whether the editor was answered.
		boolean[] opened = new boolean[1];
		TestWindow.editorAnswer = editor -> {
			opened[0] = true;
			answer.accept(editor);
		};
		try {
			// opened becomes true only if an editor showed and TestWindow answered it before this
			// release returned.
			TestWindow.release(window.paletteButtons[entry]);
		} finally {
			// Cleared so later editors are only closed, not answered with this callback.
			TestWindow.editorAnswer = null;
		}
		return opened[0];
	}

	static JButton updateButton(PaletteEditor editor) {
		// Looks only at direct children of the content pane; a nested Update button would not be
		// found.
		for (java.awt.Component c : editor.getContentPane().getComponents()) {
			if (c instanceof JButton && "Update".equals(((JButton) c).getText())) {
				return (JButton) c;
			}
		}
		throw new AssertionError("no Update button");
	}

	@Test
	void editedSwatchIsUsedByTheNextConversion() throws Exception {
		loadThroughBrowse(jasc(dir, "mine.pal", COLOURS));
		int[] shown = new int[3];
		assertTrue(clickSwatch(5, editor -> {
			// Records what the editor shows for swatch 5 before any change, which must be yellow
			// 255, 255, 0.
			shown[0] = (Integer) editor.redSpinner.getValue();
			shown[1] = (Integer) editor.greenSpinner.getValue();
			shown[2] = (Integer) editor.blueSpinner.getValue();
			editor.greenSpinner.setValue(238);
			try {
				// The lambda cannot throw checked exceptions, so the release is wrapped.
				TestWindow.release(updateButton(editor));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		assertArrayEquals(new int[] { 255, 255, 0 }, shown);
		// Entry 5 occupies palette indices 15..17, and only its green changed.
		assertArrayEquals(new int[] { 255, 238, 0 }, Arrays.copyOfRange(window.palette, 15, 18));
		assertEquals(new Color(255, 238, 0), window.paletteButtons[5].getBackground());
		// Pressing Update switches the source to index 3.
		assertEquals(3, window.modeCombo.getSelectedIndex(), "source switched to the internal editor");

		File src = TestWindow.image(dir, "pic.png");
		TestWindow.chooseImage(window, src);
		TestWindow.convert(window);
		Set<Integer> used = TestWindow.colours(TestWindow.output(src, "_output.png"));
		assertTrue(used.contains(0xFFEE00), "edited yellow used");
		assertFalse(used.contains(0xFFFF00));
		int[] expected = COLOURS.clone();
		// Index 16 of the flat array is the green of entry 5.
		expected[16] = 238;
		assertArrayEquals(expected, cmap(TestWindow.output(src, "_output.iff")));
	}

	@Test
	void editorOpensOnlyForEntriesOfTheMode() throws Exception {
		java.util.function.Consumer<PaletteEditor> look = editor -> {
		};
		assertTrue(clickSwatch(15, look));
		// Entries beyond the mode's palette size open no editor.
		assertFalse(clickSwatch(16, look), "OCS 16 colours has no entry 16");
		TestWindow.selectMode(window, 2);
		assertTrue(clickSwatch(1, look));
		assertFalse(clickSwatch(2, look), "2 colours have no entry 2");
		TestWindow.selectMode(window, 38);
		assertFalse(clickSwatch(0, look), "mode 38 has no editor");
		// Only Update changes the source, so the editors closed here leave it at 1.
		assertEquals(1, window.modeCombo.getSelectedIndex(), "closing without Update keeps the source");
	}

	@Test
	void savedPaletteReadsBackEqual() throws Exception {
		// flagCheck makes the conversion also write _palette.pal beside the outputs.
		TestWindow.onEdt(() -> window.flagCheck.setSelected(true));
		try {
			File src = TestWindow.image(dir, "pic.png");
			TestWindow.chooseImage(window, src);
			TestWindow.convert(window);
			int[] used = cmap(TestWindow.output(src, "_output.iff"));
			File pal = TestWindow.output(src, "_palette.pal");
			assertTrue(pal.exists());
			// Overwriting the palette with 7s shows that the reload, not leftover state, restores
			// the values.
			Arrays.fill(window.palette, 7);
			loadThroughBrowse(pal);
			assertTrue(paletteLoaded());
			// Compares the first 48 values, the 16 entries of this mode, with the saved CMAP.
			assertArrayEquals(used, Arrays.copyOf(window.palette, 48));
		} finally {
			TestWindow.onEdt(() -> window.flagCheck.setSelected(false));
		}
	}
}
