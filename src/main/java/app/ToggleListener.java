/*
 * Flips the owner's errorDiffusion flag on every action, then enables or disables the algorithm
 * box, propagation spinner and percent label to match the new value.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleListener implements ActionListener {

    final HAM_convert owner;

    ToggleListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.errorDiffusion = !owner.errorDiffusion;
        owner.algorithmBox.setEnabled(owner.errorDiffusion);
        owner.propagationSpinner.setEnabled(owner.errorDiffusion);
        owner.percentLabel.setEnabled(owner.errorDiffusion);
    }
}
