/*
 * Any mouse release on the attached component reopens the owner's image chooser, with no enabled
 * check first.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RefreshListener extends MouseAdapter {

    final HAM_convert owner;

    RefreshListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        owner.chooseImage();
    }
}
