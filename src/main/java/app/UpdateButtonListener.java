package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Writes the spinner color into the current entry and marks the palette dirty.
 */
class UpdateButtonListener extends MouseAdapter {
	final PaletteEditor pe;

	UpdateButtonListener(PaletteEditor pe) {
		this.pe = pe;
	}

	public void mouseReleased(MouseEvent arg0) {
		int r = Integer.parseInt(pe.redSpinner.getValue().toString());
		int g = Integer.parseInt(pe.greenSpinner.getValue().toString());
		int b = Integer.parseInt(pe.blueSpinner.getValue().toString());
		pe.setPaletteEntry(r, g, b, pe.currentIndex);
		pe.markDirty();
		// The palette must hold at least currentIndex+33 entries, and the buttons must cover that
		// index.
		if (pe.mirrorPalette) {
			// Take the low nibble of each channel, halve it and repeat it in both nibbles.
			// The result is stored 32 entries further in the palette.
			int r2 = ((r & 0x000F) >> 1) | (((r & 0x000F) >> 1) << 4);
			int g2 = ((g & 0x000F) >> 1) | (((g & 0x000F) >> 1) << 4);
			int b2 = ((b & 0x000F) >> 1) | (((b & 0x000F) >> 1) << 4);
			pe.setPaletteEntry(r2, g2, b2, pe.currentIndex + 32);
		}
	}
}
