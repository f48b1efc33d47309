/*
 * Refreshes the palette editor's color preview each time the blue spinner's value changes,
 * ignoring the event itself.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BlueSpinnerListener implements ChangeListener {
	final PaletteEditor pe;

	BlueSpinnerListener(PaletteEditor pe) {
		this.pe = pe;
	}

	public void stateChanged(ChangeEvent arg0) {
		pe.updatePreview();
	}
}
