package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The mouse listener that is registered at the convert button.
 *
 */
class ConvertButtonListener extends MouseAdapter {

    final HAM_convert converter;

    ConvertButtonListener(HAM_convert converter) {
        this.converter = converter;
    }

    /**
     * Start the conversion if the button is enabled and a file has been selected.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        // Both the enabled state and at least one file are required; batchMode2 is set before the
        // conversion is prepared and the worker thread is started.
        if(converter.convertButton.isEnabled() && !converter.batchListModel.isEmpty()) {
            converter.batchMode2 = true;
            converter.startWorker();
            converter.workerThread.start();
        }

        // Only an enabled button reports an empty file list; a disabled button ignores the click
        // silently.
        if(converter.convertButton.isEnabled() && converter.batchListModel.isEmpty()) {
            converter.log("No input files selected.");
        }
    }
}
