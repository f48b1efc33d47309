package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExclusiveCheckListener extends MouseAdapter {

final HAM_convert owner;

ExclusiveCheckListener(HAM_convert theHamConvert)
{
    this.owner = theHamConvert;
}

public void mouseReleased(MouseEvent mouseEvent)
{
    // Only in modeCode 0 does selecting checkBox clear the other two toggles.
    if(this.owner.checkBox.isSelected() && this.owner.modeCode == 0) {
        this.owner.alternatePaletteToggle.setSelected(false);
        this.owner.reverseToggle.setSelected(false);
    }
}
}
