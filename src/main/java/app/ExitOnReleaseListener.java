/*
 * Terminates the whole JVM with exit status 0 as soon as a mouse button is released over the
 * component this listener is attached to.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExitOnReleaseListener extends MouseAdapter {

final HAM_convert owner;

ExitOnReleaseListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    System.exit(0);
}
}
