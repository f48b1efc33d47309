/*
 * On mouse release, copies extraHam6Check's selection into the owner's optimizeFlag, so only mouse
 * clicks keep the two in step.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class StateSyncListener extends MouseAdapter {

final HAM_convert owner;

StateSyncListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    this.owner.optimizeFlag = this.owner.extraHam6Check.isSelected();
}
}
