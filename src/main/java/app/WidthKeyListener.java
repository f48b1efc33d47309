/*
 * After each key release, with an image loaded, shows the clamped width and derives the height
 * that matches the image's proportions. It writes that height into the height field only when
 * preserve aspect is checked, then shows whatever the height field holds.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class WidthKeyListener extends KeyAdapter {

    final HAM_convert owner;

    WidthKeyListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (owner.imageLoaded) {
            int w = 1;
            try {
                w = Integer.parseInt(owner.widthField.getText().trim());
            } catch (Exception i) {
                w = 1;
            }
            if (w <= 0) {
                w = 1;
            }

            owner.newWidthLabel.setText("" + w);
            // Rounded float math: a 640x480 image at width 320 gives 480*320/640 = 240, raised to
            // 1 if the result rounds to 0.
            int h = Math.round(((float)(owner.loadedImage.getHeight(null) * w))/((float)owner.loadedImage.getWidth(null)));
            if (h <= 0) {
                h = 1;
            }
            if (owner.preserveAspectCheck.isSelected()) owner.heightField.setText("" + h);

            try {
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
