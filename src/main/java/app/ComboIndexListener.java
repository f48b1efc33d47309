/*
 * Turns the quantizerChoice selection into two exclusive flags: index 1 sets useThreads, index 2
 * sets forceMedianCut, and any other index clears both.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboIndexListener implements ActionListener {

final HAM_convert owner;

ComboIndexListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void actionPerformed(ActionEvent actionEvent)
{
    this.owner.useThreads = this.owner.quantizerChoice.getSelectedIndex() == 1;
    this.owner.forceMedianCut = this.owner.quantizerChoice.getSelectedIndex() == 2;
}
}
