/*
 * Keeps heightToggle's font in step with its state: each change event sets 13-point Tahoma, bold
 * while the toggle is selected and plain when it is cleared.
 */
package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class UnderlineFontListener implements ChangeListener {

final HAM_convert owner;

UnderlineFontListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void stateChanged(ChangeEvent changeEvent)
{
    if(this.owner.heightToggle.isSelected()) this.owner.heightToggle.setFont(new Font("Tahoma", Font.BOLD, 13));
    else this.owner.heightToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
}
}
