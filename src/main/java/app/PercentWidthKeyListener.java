/*
 * After each key release, with an image loaded, shows the pixel width for the typed percentage.
 * When preserve aspect is checked it copies the percentage into the height field, then recomputes
 * the height label from that field.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PercentWidthKeyListener extends KeyAdapter {

    final HAM_convert owner;

    PercentWidthKeyListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void keyReleased(KeyEvent e) {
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
            // Example: 50 percent of a 640-pixel-wide image shows 320.
            owner.newWidthLabel.setText("" + Math.round((w * owner.loadedImage.getWidth(null))/100.0));
            if (owner.preserveAspectCheck.isSelected()) owner.percentHeightField.setText("" + w);//simplified in percent mode

            // w is reused here for the height percentage; with aspect unchecked it is what the
            // user typed there, clamped to at least 1.
            try {
                w = Integer.parseInt(owner.percentHeightField.getText().trim());
            } catch (Exception i) {
                w = 1;
            }
            if (w <= 0) {
                w = 1;
            }
            owner.heightLabel.setText("" + Math.round((w * owner.loadedImage.getHeight(null))/100.0));
        }
    }
}
