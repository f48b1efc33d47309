/*
 * Refreshes the palette editor's color preview each time the green spinner's value changes,
 * ignoring the event itself.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GreenSpinnerListener implements ChangeListener {
	final PaletteEditor pe;

	GreenSpinnerListener(PaletteEditor pe) {
		this.pe = pe;
	}

	public void stateChanged(ChangeEvent arg0) {
		pe.updatePreview();
	}
}
