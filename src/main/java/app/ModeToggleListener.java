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
        owner.ciedeEnabled = owner.alternatePaletteToggle.isSelected();
        // Turning the alternate palette on clears the reverse toggle and checkBox. Turning it off
        // leaves both as they are.
        if (owner.alternatePaletteToggle.isSelected()) {
            owner.reverseToggle.setSelected(false);
            owner.checkBox.setSelected(false);
        }
    }
}
