/*
 * Keeps iffToggle's font in step with its state: each change event sets 13-point Tahoma, bold
 * while the toggle is selected and plain when it is cleared.
 */
package app;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ItalicFontListener implements ChangeListener {

final HAM_convert owner;

ItalicFontListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void stateChanged(ChangeEvent changeEvent)
{
    if(this.owner.iffToggle.isSelected()) this.owner.iffToggle.setFont(new Font("Tahoma", Font.BOLD, 13));
    else this.owner.iffToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
}
}
