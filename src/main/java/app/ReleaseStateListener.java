/*
 * On mouse release, copies rleCheck's state into the owner's compressBody flag, so the flag
 * follows the checkbox only through mouse clicks.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ReleaseStateListener extends MouseAdapter {

final HAM_convert owner;

ReleaseStateListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    this.owner.compressBody = this.owner.rleCheck.isSelected();
}
}
