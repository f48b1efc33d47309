/*
 * Keeps mapToggle's font in step with its state: on every change event it sets 13-point Tahoma,
 * bold while the toggle is selected and plain otherwise.
 */
package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BoldFontListener implements ChangeListener {

final HAM_convert owner;

BoldFontListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void stateChanged(ChangeEvent changeEvent)
{
    if(this.owner.mapToggle.isSelected()) this.owner.mapToggle.setFont(new Font("Tahoma", Font.BOLD, 13));
    else this.owner.mapToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
}
}
