/*
 * Acts on state changes only while binaryRadio is selected. It then enables the pixel width and
 * height fields, sets the percent fields from asciiRadio, and, if an image is loaded, copies the
 * typed pixel sizes into the output labels.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FixedSizeListener implements ChangeListener {

    final HAM_convert owner;

    FixedSizeListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (owner.binaryRadio.isSelected()) {
            owner.widthField.setEnabled(owner.binaryRadio.isSelected());
            owner.heightField.setEnabled(owner.binaryRadio.isSelected());
            owner.percentWidthField.setEnabled(owner.asciiRadio.isSelected());
            owner.percentHeightField.setEnabled(owner.asciiRadio.isSelected());

            if (owner.imageLoaded) {
                int w = 1;
                // Blank or non-numeric text falls back to 1, and so do zero and negative values
                // below, so the label never shows less than 1; for example "abc" or "-5" both show
                // 1.
                try {
                    w = Integer.parseInt(owner.widthField.getText().trim());
                } catch (Exception i) {
                    w = 1;
                }
                if (w <= 0) {
                    w = 1;
                }
                owner.newWidthLabel.setText("" + w);
                int h = 1;
                try {
                    // Height is parsed and clamped the same way, without reference to the width.
                    h = Integer.parseInt(owner.heightField.getText().trim());
                } catch (Exception i) {
                    h = 1;
                }
                if (h <= 0) {
                    h = 1;
                }
                owner.heightLabel.setText("" + h);
            }
        }
    }
}
