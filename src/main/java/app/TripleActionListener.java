package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This runs on every action event of tripleCheck. Deselecting the check changes nothing.
 */
class TripleActionListener implements ActionListener {

final HAM_convert owner;

TripleActionListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void actionPerformed(ActionEvent actionEvent)
{
    // For modeCode 0 or 1 tripleCheck clears the other two. ciedeEnabled then always
    // becomes false, because its toggle was just cleared.
    if(this.owner.tripleCheck.isSelected() && this.owner.modeCode <= 1) {
        this.owner.ciedeCheck.setSelected(false);
        this.owner.quadrupleCheck.setSelected(false);
        this.owner.ciedeEnabled = this.owner.ciedeCheck.isSelected();
    }
}
}
