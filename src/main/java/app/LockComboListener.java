/*
 * Handles a combo whose selection sets the owner's light and dark palette flags, and, in HAM6 or
 * any of the OCS modes, also its dither type. For modeCode 22, 34, 35 or 37 it also rebuilds the
 * locked-colors list from the base display mode and colors-per-line choices, then selects a
 * default entry.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

class LockComboListener implements ActionListener {

    final HAM_convert owner;

    LockComboListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        JComboBox cb = (JComboBox) evt.getSource();
        // Index 0 sets both flags, index 1 only light, and every other index only dark.
        if (cb.getSelectedIndex() == 0) {
            owner.lightPalette = true;
            owner.darkPalette = true;
        } else if (cb.getSelectedIndex() == 1) {
            owner.lightPalette = true;
            owner.darkPalette = false;
        } else {
            owner.lightPalette = false;
            owner.darkPalette = true;
        }
        if ((owner.ham6) || (owner.ocs2) || (owner.ocs4) || (owner.ocs8) || (owner.ocs16) || (owner.ocs32)) {
            // Indices up to 9 map straight to the dither type; any higher index falls back to 5.
            owner.ditherType = (short) ((cb.getSelectedIndex() <= 9) ? (cb.getSelectedIndex()) : (5));
        }
        if ((owner.modeCode == 22) || (owner.modeCode == 37) || (owner.modeCode == 34) || (owner.modeCode == 35)) { //update locked colors
            int nc;
            if (owner.baseDisplayModeCombo.getSelectedIndex() == 0) {
                nc = 4;
            } else if (owner.baseDisplayModeCombo.getSelectedIndex() == 1) {
                nc = 8;
            } else if (owner.baseDisplayModeCombo.getSelectedIndex() == 2) {
                nc = 16;
            } else if (owner.baseDisplayModeCombo.getSelectedIndex() == 5) {
                nc = 5;
            } else {
                nc = 32;
            }
            // Subtracts the colors-per-line count (index plus one): 16 base colors with index 2
            // leaves 13, so the list runs from "0 locked" to "13 locked".
            nc = (nc - ((owner.colorsPerLineBox.getSelectedIndex()) + 1));
            String[] numList = new String[nc + 1];
            for (int i = 0; i < (nc + 1); i++) {
                numList[i] = i + " locked";
            }
            owner.lockedColorsBox.setModel(new DefaultComboBoxModel<>(numList));

            owner.lockedColorsBox.setSelectedIndex((nc >= 2) ? 2 : nc);//2 by default, fewer if not available
        }
    }
}
