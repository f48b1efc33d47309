/*
 * On mouse release, copies iffToggle's selection into iffSaved, but only while the toggle is
 * enabled, so a disabled toggle leaves the last saved choice intact.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ItalicReleaseListener extends MouseAdapter {

final HAM_convert owner;

ItalicReleaseListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    if(this.owner.iffToggle.isEnabled()) this.owner.iffSaved = this.owner.iffToggle.isSelected();
}
}
