/*
 * Treats releases on the owner's convert button as a start-or-cancel toggle, chosen by the
 * button's label text. While the label reads Convert, a release clears the second batch flag,
 * prepares the worker and starts its thread; with any other label and that flag off, a release
 * interrupts the thread and puts the controls back in their idle state.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ConvertButtonMouseListener extends MouseAdapter {

    final HAM_convert owner;

    ConvertButtonMouseListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if ((owner.convertButton.isEnabled()) && (owner.convertButton.getText() == "Convert")) {
            owner.batchMode2 = false;
            owner.startWorker();
            owner.workerThread.start();
        } else if ((owner.convertButton.isEnabled()) && (!owner.batchMode2) && (owner.convertButton.getText() != "Convert")) { //cancel
            // The controls below are reset right away, without waiting for the interrupted thread
            // to finish.
            owner.workerThread.interrupt();
            owner.startBatchButton.setEnabled(true);
            owner.startBatchButton.setText("Start batch");
            owner.convertButton.setEnabled(true);
            owner.addButton.setEnabled(true);
            owner.browseButton2.setEnabled(true);
            owner.clearButton.setEnabled(true);
            owner.convertButton.setText("Convert");
            owner.progressLabel.setText("<html><a href=\"http://hamtool.example\">(c) 2025 J. Doe</a></html>");
            owner.frame.setTitle("HAM_convert 1.11.0");
        }
    }
}
