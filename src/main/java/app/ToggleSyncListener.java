/*
 * On mouse release, copies extensiveSearchCheck's selection into the owner's cachedColors flag, so
 * only mouse clicks keep them in step.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ToggleSyncListener extends MouseAdapter {

final HAM_convert owner;

ToggleSyncListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    this.owner.cachedColors = this.owner.extensiveSearchCheck.isSelected();
}
}
