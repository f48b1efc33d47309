/*
 * Checks the Resize tab, the Options and the Extra options the way a user sets them, then converts
 * and inspects the written files. Buttons are pressed through synthetic mouse press and release
 * events and text fields through setText plus a direct keyReleased call, so both the buttons' own
 * actions and the window's mouse and key listeners run. Most tests share one 64x48 test image and
 * read the resulting PNG or ILBM back.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The Resize tab, the Options and Extra options controls, as a user sets them before Convert. */
class OptionsTest extends WindowTest {

	/** A mouse click: the button's own press and release, then the listeners that wait for the release. */
	static void click(AbstractButton b) throws Exception {
		TestWindow.onEdt(() -> {
			long now = System.currentTimeMillis();
			// The press carries BUTTON1_DOWN_MASK so the button arms; the release at the same spot
			// then fires its action and any listener waiting on release.
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, now, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	static void type(JTextField field, String text) throws Exception {
		TestWindow.onEdt(() -> {
			// setText changes the text without any key event, so the listeners below are called by
			// hand to make the window recompute the other fields.
			field.setText(text);
			// Posted key events go to the focus owner, so the field's listeners get the release directly.
			KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0');
			for (KeyListener l : field.getKeyListeners()) {
				l.keyReleased(release);
			}
		});
	}

	static String size(File png) throws Exception {
		BufferedImage img = ImageIO.read(png);
		return img.getWidth() + "x" + img.getHeight();
	}

	@Test
	void eachResizeChoiceConvertsAtItsSize() throws Exception {
		File src = TestWindow.image(dir, "pic.png");
		File out = TestWindow.output(src, "_output.png");
		TestWindow.selectMode(window, 2);
		TestWindow.chooseImage(window, src);
		click(window.binaryRadio);
		type(window.widthField, "32");
		// With aspect kept, height follows width: 32 * 48 / 64 = 24.
		assertEquals("24", window.heightField.getText());
		TestWindow.convert(window);
		assertEquals("32x24", size(out));

		TestWindow.onEdt(() -> window.preserveAspectCheck.setSelected(false));
		type(window.widthField, "40");
		// With aspect off, the height field keeps its earlier 24 while width becomes 40.
		assertEquals("24", window.heightField.getText());
		TestWindow.convert(window);
		assertEquals("40x24", size(out));
		// An entry that is not a positive number counts as 1.
		type(window.heightField, "0");
		// The labels show the size in use, so the invalid entries typed here show as 1.
		assertEquals("1", window.heightLabel.getText());
		type(window.widthField, "x");
		assertEquals("1", window.newWidthLabel.getText());

		TestWindow.onEdt(() -> window.preserveAspectCheck.setSelected(true));
		click(window.asciiRadio);
		assertFalse(window.widthField.isEnabled());
		// In percent mode the height percentage mirrors the width one, and 25% of 64x48 is 16x12.
		type(window.percentWidthField, "25");
		assertEquals("25", window.percentHeightField.getText());
		TestWindow.convert(window);
		assertEquals("16x12", size(out));

		click(window.fullSizeRadio);
		// Full size ignores the typed entries and uses the source's 64 pixel width.
		assertEquals("64", window.newWidthLabel.getText());
		TestWindow.convert(window);
		assertEquals("64x48", size(out));
	}

	@Test
	void atMostOneOfCiedeTripleQuadruple() throws Exception {
		TestWindow.selectMode(window, 0);
		// open() leaves Triple selected, so ticking CIEDE in this mode must untick it.
		click(window.ciedeCheck);
		assertTrue(window.ciedeEnabled);
		assertFalse(window.tripleCheck.isSelected());
		click(window.tripleCheck);
		assertFalse(window.ciedeCheck.isSelected());
		assertFalse(window.ciedeEnabled);
		// setSelected does not press the button, so Quadruple is turned on without the exclusion
		// logic running; the CIEDE click must then clear it.
		TestWindow.onEdt(() -> window.quadrupleCheck.setSelected(true));
		click(window.ciedeCheck);
		assertFalse(window.tripleCheck.isSelected() || window.quadrupleCheck.isSelected());
		// Outside HAM6/HAM8 Triple leaves CIEDE alone.
		TestWindow.selectMode(window, 5);
		click(window.tripleCheck);
		assertTrue(window.ciedeCheck.isSelected() && window.tripleCheck.isSelected());
		// HAM8 then scores the one-pixel look-ahead, and its slots keep their meaning: green stays green.
		File src = TestWindow.image(dir, "pic.png");
		TestWindow.chooseImage(window, src);
		TestWindow.selectMode(window, 1);
		TestWindow.convert(window);
		BufferedImage out = ImageIO.read(TestWindow.output(src, "_output.png"));
		// Pixel 49,19 lies inside the green box (x 40..57, y 8..29), whose 0x008000 must come out
		// unchanged.
		assertEquals(0x008000, out.getRGB(49, 19) & 0xffffff);
		// Unticks CIEDE again after the conversion.
		click(window.ciedeCheck);
	}

	@Test
	void sharedPlacesShowTheModesControl() throws Exception {
		TestWindow.selectMode(window, 0);
		assertTrue(window.tripleCheck.isVisible() && window.firstPixelModifyCheck.isVisible());
		assertFalse(window.accurateModeCheck.isVisible() || window.serpentineCheck.isVisible());
		assertTrue(window.ditheringCheck.isEnabled());
		TestWindow.selectMode(window, 11);
		assertTrue(window.accurateModeCheck.isVisible() && window.dynamicHiresErrorCheck.isVisible());
		assertFalse(window.tripleCheck.isVisible() || window.hamTurboTripleCheck.isVisible());
		TestWindow.selectMode(window, 31);
		assertFalse(window.ditheringCheck.isEnabled());
		assertTrue(window.algorithmBox.isEnabled());
	}

	@Test
	void ditheringChangesTheOutput() throws Exception {
		File src = TestWindow.image(dir, "pic.png");
		File out = TestWindow.output(src, "_output.png");
		TestWindow.selectMode(window, 2);
		TestWindow.chooseImage(window, src);
		TestWindow.convert(window);
		BufferedImage plain = ImageIO.read(out);
		click(window.ditheringCheck);
		assertTrue(window.errorDiffusion && window.algorithmBox.isEnabled());
		TestWindow.convert(window);
		// Dithering is switched back off right after the second conversion, before the output is
		// read.
		click(window.ditheringCheck);
		BufferedImage dithered = ImageIO.read(out);
		int changed = 0;
		// Counts differing pixels over the whole 64x48 output; any nonzero count shows dithering
		// reached the converter.
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				changed += plain.getRGB(x, y) != dithered.getRGB(x, y) ? 1 : 0;
			}
		}
		assertNotEquals(0, changed);
	}

	@Test
	void saveTogglesReachTheWrittenFiles() throws Exception {
		File src = TestWindow.image(dir, "pic.png");
		TestWindow.selectMode(window, 0);
		TestWindow.chooseImage(window, src);
		// Turns on the maps and hires and height toggles and switches RLE off for the first
		// conversion.
		click(window.mapToggle);
		click(window.rleCheck);
		click(window.hiresToggle);
		click(window.heightToggle);
		assertTrue(window.mapToggle.getFont().isBold());
		TestWindow.convert(window);
		assertTrue(TestWindow.output(src, "_hammap.png").exists());
		assertTrue(TestWindow.output(src, "_errormap.png").exists());
		Map<String, byte[]> iff = TestWindow.iffChunks(TestWindow.output(src, "_output.iff"));
		// BMHD byte 10 is the compression field: 0 for none, 1 for ByteRun1.
		assertEquals(0, iff.get("BMHD")[10]);
		// 0x8804 is hires 0x8000, HAM 0x800 and interlace 0x4 together.
		assertEquals(0x8804, ByteBuffer.wrap(iff.get("CAMG")).getInt());

		click(window.mapToggle);
		click(window.rleCheck);
		click(window.iffToggle);
		click(window.hiresToggle);
		click(window.heightToggle);
		// Earlier files are deleted so the checks below show this run wrote nothing, not that old
		// files remain.
		TestWindow.output(src, "_output.iff").delete();
		TestWindow.output(src, "_hammap.png").delete();
		TestWindow.convert(window);
		assertFalse(TestWindow.output(src, "_output.iff").exists());
		assertFalse(TestWindow.output(src, "_hammap.png").exists());
		click(window.iffToggle);
		TestWindow.convert(window);
		// The second RLE click turned compression back on, so BMHD now records ByteRun1.
		assertEquals(1, TestWindow.iffChunks(TestWindow.output(src, "_output.iff")).get("BMHD")[10]);
	}
}
