/*
 * On each mouse release, copies mapToggle's selection into the owner's saveHamMaps flag; changes
 * made without a mouse click don't update it.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BoldReleaseListener extends MouseAdapter {

final HAM_convert owner;

BoldReleaseListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    this.owner.saveHamMaps = this.owner.mapToggle.isSelected();
}
}
