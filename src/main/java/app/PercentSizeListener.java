/*
 * When asciiRadio is selected, enables only the percent fields and, with an image loaded, turns
 * both percentages into pixel sizes for the output labels. Each percentage is parsed from its
 * field; blank, non-numeric, zero or negative text counts as 1 percent.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PercentSizeListener implements ChangeListener {//percent scale mode

    final HAM_convert owner;

    PercentSizeListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (owner.asciiRadio.isSelected()) {
            owner.widthField.setEnabled(owner.binaryRadio.isSelected());
            owner.heightField.setEnabled(owner.binaryRadio.isSelected());
            owner.percentWidthField.setEnabled(owner.asciiRadio.isSelected());
            owner.percentHeightField.setEnabled(owner.asciiRadio.isSelected());

            if (owner.imageLoaded) {
                int w = 1;
                try {
                    w = Integer.parseInt(owner.percentWidthField.getText().trim());
                } catch (Exception i) {
                    w = 1;
                }
                if (w <= 0) {
                    w = 1;
                }
                // Rounds the percentage of the image width: 25 percent of 641 pixels is 160.25,
                // shown as 160.
                owner.newWidthLabel.setText("" + Math.round((w * owner.loadedImage.getWidth(null))/100.0));
                int h = 1;
                try {
                    h = Integer.parseInt(owner.percentHeightField.getText().trim());
                } catch (Exception i) {
                    h = 1;
                }
                if (h <= 0) {
                    h = 1;
                }
                // Height is computed independently of width, so different percentages give a
                // non-proportional size.
                owner.heightLabel.setText("" + Math.round((h * owner.loadedImage.getHeight(null))/100.0));
            }
        }
    }
}
