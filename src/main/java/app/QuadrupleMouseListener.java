package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class QuadrupleMouseListener extends MouseAdapter {

final HAM_convert owner;

QuadrupleMouseListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    // Only in modeCode 0 does selecting quadrupleCheck clear the other two toggles.
    if(this.owner.quadrupleCheck.isSelected() && this.owner.modeCode == 0) {
        // Unlike TripleActionListener this leaves ciedeEnabled as it was, and it acts for modeCode
        // 0 only.
        this.owner.ciedeCheck.setSelected(false);
        this.owner.tripleCheck.setSelected(false);
    }
}
}
