/*
 * On mouse release, starts input file selection through the owner's chooseInputFiles, but only
 * while addButton is enabled.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RunActionListener extends MouseAdapter {

final HAM_convert owner;

RunActionListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    if(this.owner.addButton.isEnabled()) this.owner.chooseInputFiles();
}
}
