package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The mouse listener that is registered at the input files' clear button.
 *
 */
class ClearFilesListener extends MouseAdapter {

    final HAM_convert converter;

    ClearFilesListener(HAM_convert converter) {
        this.converter = converter;
    }

    /**
     * Clear selected files.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        // A click on a disabled button still fires this event, so the enabled check is what blocks
        // clearing.
        if(converter.clearButton.isEnabled()) {
            converter.batchListModel.clear();
        }
    }
}
