/*
 * Applies the mode combo's selection to the owner's dithering, batch-readiness and alpha state,
 * then updates two dependent controls. Each call first resets alphaMode to 0 and hiresMode to
 * false, so every branch only sets what differs from that base. Indices 0 to 3 leave alphaMode at
 * 0, and every branch calls setControlsEnabled before changing alphaMode or hiresMode. The final
 * block reads modeCode, ehb and modeCombo from the owner to decide whether the diversity label and
 * colors-per-line box are enabled.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class ModeComboListener implements ActionListener {

    final HAM_convert owner;

    ModeComboListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        JComboBox cb = (JComboBox) evt.getSource();
        // Because of this reset, moving away from an alpha or hires choice clears it even when the
        // new index sets neither.
        owner.alphaMode = 0;
        owner.hiresMode = false;
        if (cb.getSelectedIndex() == 0) {
            // Index 0 turns both dithering flags and batch readiness off; indices 1 and 3 set
            // batchReady, and only index 3 sets ditheringEnabled.
            owner.dithered = false;
            owner.batchReady = false;
            owner.ditheringEnabled = false;
            owner.setControlsEnabled(false);
        } else if (cb.getSelectedIndex() == 1) {
            owner.dithered = true;
            owner.batchReady = true;
            owner.ditheringEnabled = false;
            owner.setControlsEnabled(false);
        } else if (cb.getSelectedIndex() == 2) {
            owner.dithered = true;
            owner.batchReady = false;
            owner.ditheringEnabled = false;
            // Only index 2 passes true to setControlsEnabled.
            owner.setControlsEnabled(true);
        } else if (cb.getSelectedIndex() == 3) {
            owner.dithered = true;
            owner.batchReady = true;
            owner.ditheringEnabled = true;
            owner.setControlsEnabled(false);
        } else if ((cb.getSelectedIndex() == 4) && (owner.ham8)) {//dac
            // Index 4 has two meanings: with ham8 it turns on hiresMode, otherwise it
            // sets alphaMode 1. Index 6 and above fall through to alphaMode 3.
            owner.dithered = false;
            owner.batchReady = false;
            owner.ditheringEnabled = false;
            owner.setControlsEnabled(false);
            // hiresMode is set after setControlsEnabled, so that call still sees it as false.
            owner.hiresMode = true;
            // The message is printed only while the main frame is visible.
            if (owner.frame.isVisible()) {
                System.out.println("dac18 enabled");
            }
        } else if (cb.getSelectedIndex() == 4) {
            owner.dithered = false;
            owner.batchReady = false;
            owner.ditheringEnabled = false;
            owner.setControlsEnabled(false);
            owner.alphaMode = 1;

        } else if (cb.getSelectedIndex() == 5) {
            owner.dithered = false;
            owner.batchReady = false;
            owner.ditheringEnabled = false;
            owner.setControlsEnabled(false);
            // With ham8 off, index 4 gives alphaMode 1 and index 5 gives 2.
            owner.alphaMode = 2;

        } else {
            owner.dithered = false;
            owner.batchReady = false;
            owner.ditheringEnabled = false;
            owner.setControlsEnabled(false);
            owner.alphaMode = 3;
        }

        // Modes 22 and 37 leave these controls alone. Otherwise both are enabled only for combo
        // index 1, when the mode is not 1, 2, 8, 9, 10 or 38, and ehb is off.
        if ((owner.modeCode != 22) && (owner.modeCode != 37)) {
            // Both checks read modeCombo from the owner rather than the event source cb, so the
            // result follows whatever modeCombo currently shows.
            owner.diversityLabel.setEnabled(
                    ((owner.modeCode != 1) && (owner.modeCode != 2) &&
                    (owner.modeCode != 8) && (owner.modeCode != 9) &&
                    (owner.modeCode != 10) && (owner.modeCode != 38) && (!owner.ehb) && (owner.modeCombo.getSelectedIndex() == 1))
            );
            owner.colorsPerLineBox.setEnabled(    
                    ((owner.modeCode != 1) && (owner.modeCode != 2) &&
                    (owner.modeCode != 8) && (owner.modeCode != 9) &&
                    (owner.modeCode != 10) && (owner.modeCode != 38) && (!owner.ehb) && (owner.modeCombo.getSelectedIndex() == 1))
            );
        }
    }
}
