/*
 * On mouse release, stores ditherCheck's state in the owner's lab flag; when that flag becomes
 * true, modeCombo is also switched to index 1.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ModeSelectListener extends MouseAdapter {

final HAM_convert owner;

ModeSelectListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    this.owner.lab = this.owner.ditherCheck.isSelected();
    if(this.owner.lab) this.owner.modeCombo.setSelectedIndex(1);
}
}
