/*
 * On mouse release, removes the selected batchList entry from its model, but only while
 * browseButton2 is enabled and a row is selected; with several rows selected, only the lowest
 * index goes.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RemoveSelectedListener extends MouseAdapter {

final HAM_convert owner;

RemoveSelectedListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    if((this.owner.browseButton2.isEnabled()) && (this.owner.batchList.getSelectedIndex() != -1)) this.owner.batchListModel.removeElementAt(this.owner.batchList.getSelectedIndex());
}
}
