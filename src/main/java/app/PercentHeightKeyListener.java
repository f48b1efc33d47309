/*
 * After each key release, with an image loaded, turns the percent height into a pixel height for
 * its label. When preserve aspect is checked it copies the same percentage into the percent width
 * field. It then reads that field back to update the width label.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PercentHeightKeyListener extends KeyAdapter {

    final HAM_convert owner;

    PercentHeightKeyListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (owner.imageLoaded) {
            int h = 1;
            try {
                h = Integer.parseInt(owner.percentHeightField.getText().trim());
            } catch (Exception i) {
                h = 1;
            }
            if (h <= 0) {
                h = 1;
            }
            // Rounds h percent of the image height: 50 on a 480-pixel image gives 240.
            owner.heightLabel.setText("" + Math.round((h * owner.loadedImage.getHeight(null))/100.0));

            int w = h;//simplified in percent mode
            if (owner.preserveAspectCheck.isSelected()) owner.percentWidthField.setText("" + w);

            // With aspect unchecked, the width keeps whatever percentage the user typed, clamped
            // to at least 1.
            try {
                w = Integer.parseInt(owner.percentWidthField.getText().trim());
            } catch (Exception i) {
                w = 1;
            }
            if (w <= 0) {
                w = 1;
            }
            owner.newWidthLabel.setText("" + Math.round((w * owner.loadedImage.getWidth(null))/100.0));
        }
    }
}
