/*
 * Rebuilds the modifier-count choices and mode flags on each action event, but only while the
 * owner's reversed flag is set; otherwise nothing changes. The selected baseDisplayModeCombo index
 * picks a count (0→4, 1→8, 2→16, 5→5, anything else→32). That count fills colorsPerLineBox with
 * entries "1 modif." up to "N modif.", presets hiresToggle and decides which palette buttons are
 * opaque. Finally exactly one ocs flag is set true, with ehb added only in the catch-all case.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;

class ModifierCountListener implements ActionListener {

final HAM_convert owner;

ModifierCountListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void actionPerformed(ActionEvent actionEvent)
{
    if(this.owner.reversed) {
        int i;
        if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 0) i = 4;
        else if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 1) i = 8;
        else if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 2) i = 16;
        else if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 5) i = 5;
        else i = 32;
        // hiresToggle ends up selected for counts 4, 5, 8 and 16, and cleared for 32.
        this.owner.hiresToggle.setSelected((i <= 16));
        String[] strArr = new String[i];
        for(int j = 0; j < i; j++) strArr[j] = (new StringBuilder()).append(j+1).append(" modif.").toString();
        this.owner.colorsPerLineBox.setModel(new DefaultComboBoxModel(strArr));
        // Counts of 16 or more preselect index 6 ("7 modif."); smaller counts preselect the last
        // entry, e.g. count 5 selects index 4, "5 modif.".
        this.owner.colorsPerLineBox.setSelectedIndex(((i >= 16) ? 6 : (i-1)));
        for(int k = 0; k < this.owner.paletteButtons.length; k++) {
            this.owner.paletteButtons[k].setVisible(true);
            // Index 4 makes the first 64 buttons opaque even though its count is 32; every other
            // index makes the first i opaque and the rest transparent, while all buttons stay
            // visible.
            if(k < ((this.owner.baseDisplayModeCombo.getSelectedIndex() == 4) ? 64 : i)) this.owner.paletteButtons[k].setOpaque(true);
            else this.owner.paletteButtons[k].setOpaque(false);
            // Repaint so the changed opacity is drawn right away.
            this.owner.paletteButtons[k].repaint();
        }
        // Index 5 sets the same flags as index 1; only the final branch sets both ocs32 and
        // ehb.
        if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 0) {
            this.owner.ocs4 = true;
            this.owner.ocs8 = false;
            this.owner.ocs16 = false;
            this.owner.ocs32 = false;
            this.owner.ehb = false;
        }
        else if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 1) {
            this.owner.ocs4 = false;
            this.owner.ocs8 = true;
            this.owner.ocs16 = false;
            this.owner.ocs32 = false;
            this.owner.ehb = false;
        }
        else if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 2) {
            this.owner.ocs4 = false;
            this.owner.ocs8 = false;
            this.owner.ocs16 = true;
            this.owner.ocs32 = false;
            this.owner.ehb = false;
        }
        else if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 3) {
            this.owner.ocs4 = false;
            this.owner.ocs8 = false;
            this.owner.ocs16 = false;
            this.owner.ocs32 = true;
            this.owner.ehb = false;
        }
        else if(this.owner.baseDisplayModeCombo.getSelectedIndex() == 5) {
            this.owner.ocs4 = false;
            this.owner.ocs8 = true;
            this.owner.ocs16 = false;
            this.owner.ocs32 = false;
            this.owner.ehb = false;
        }
        else {
            this.owner.ocs4 = false;
            this.owner.ocs8 = false;
            this.owner.ocs16 = false;
            this.owner.ocs32 = true;
            this.owner.ehb = true;
        }
    }
}
}
