package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Each entry of the Mode combo sets the flags that run() dispatches on. */
class ModeListTest extends WindowTest {

	/** The converter run() picks, in its own priority order. */
	static String converter(HAM_convert w) {
		// The first flag that is set decides, so these checks must stay in run()'s order. An entry
		// with several flags counts as the earliest.
		if (w.useDirect) return "convertToScreen";
		if (w.useBitplane) return "splitInterlaced";
		if (w.batchMode) return "quantizeAndDither";
		if (w.reversed) return "convertImage(false)";
		if (w.running) return "convertAndSave";
		if (w.optimizeMode) return "convertAverage";
		if (w.bruteForce) return "convertImage()";
		return "runConversion";
	}

	@Test
	void everyEntryReachesItsConverter() throws Exception {
		String[] expected = new String[40];
		// Ranges get their defaults first, then single entries override them.
		for (int i = 0; i <= 13; i++) expected[i] = "runConversion";
		expected[11] = expected[12] = "convertImage(false)";
		for (int i = 14; i <= 27; i++) expected[i] = "convertImage()";
		expected[28] = expected[29] = "convertToScreen";
		expected[30] = "convertImage()";
		expected[31] = "convertAverage";
		expected[32] = "convertAndSave";
		expected[33] = "quantizeAndDither";
		expected[34] = "splitInterlaced";
		expected[35] = expected[36] = "convertImage(false)";
		expected[37] = "convertImage()";
		expected[38] = "runConversion";
		expected[39] = "convertImage()";
		// Palette sizes are checked only for entries 0 to 10.
		int[] paletteSizes = { 16, 64, 2, 4, 8, 16, 32, 32, 64, 128, 256 };
		// There are exactly 40 entries, and any new one needs its expected converter above.
		assertEquals(40, window.displayModeCombo.getItemCount());
		for (int i = 0; i < 40; i++) {
			TestWindow.selectMode(window, i);
			assertEquals(expected[i], converter(window), "entry " + i + " " + window.displayModeCombo.getItemAt(i));
			if (i < paletteSizes.length) {
				assertEquals(paletteSizes[i], window.paletteSize, "palette size of entry " + i);
			}
		}
		// The numbers the converters test: Dynamic HiRes, Atari and the Archimedes.
		TestWindow.selectMode(window, 11);
		assertEquals(22, window.modeCode);
		TestWindow.selectMode(window, 12);
		assertEquals(37, window.modeCode);
		TestWindow.selectMode(window, 35);
		assertEquals(34, window.modeCode);
		TestWindow.selectMode(window, 38);
		assertEquals(38, window.modeCode);
		// The Amiga entries offer every dither method the converters test.
		TestWindow.selectMode(window, 0);
		assertEquals(11, window.algorithmBox.getItemCount());
		// Leaving an entry restores what the next one had: Dynamic HiRes starts at 16 total even
		// after Atari 4 colors, and the Amiga entries keep the diversity chosen before.
		TestWindow.selectMode(window, 36);
		TestWindow.selectMode(window, 11);
		assertEquals("16 total", window.baseDisplayModeCombo.getSelectedItem());
		TestWindow.selectMode(window, 0);
		// Index 7 is set on entry 0 and must survive entries 14 and 12 before entry 5 reads it.
		TestWindow.onEdt(() -> window.colorsPerLineBox.setSelectedIndex(7));
		TestWindow.selectMode(window, 14);
		TestWindow.selectMode(window, 12);
		TestWindow.selectMode(window, 5);
		assertEquals(7, window.colorsPerLineBox.getSelectedIndex());
	}
}
