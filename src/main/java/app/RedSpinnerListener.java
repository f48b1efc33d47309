/*
 * Refreshes the palette editor's color preview each time the red spinner's value changes, ignoring
 * the event itself.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RedSpinnerListener implements ChangeListener {
	final PaletteEditor pe;

	RedSpinnerListener(PaletteEditor pe) {
		this.pe = pe;
	}

	public void stateChanged(ChangeEvent arg0) {
		pe.updatePreview();
	}
}
