/*
 * On mouse release, opens the owner's palette chooser, but only while the owner's browse button is
 * enabled.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter {

    final HAM_convert owner;

    ClickListener(HAM_convert aThis) {
        owner = aThis;
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (owner.browseButton.isEnabled()) {
            owner.choosePalette();
        }
    }
}
