package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeToggleListener implements ActionListener {

    final HAM_convert owner;

    ModeToggleListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.ciedeEnabled = owner.ciedeCheck.isSelected();
        // Turning CIEDE on clears tripleCheck and quadrupleCheck. Turning it off
        // leaves both as they are.
        if (owner.ciedeCheck.isSelected()) {
            owner.tripleCheck.setSelected(false);
            owner.quadrupleCheck.setSelected(false);
        }
    }
}
