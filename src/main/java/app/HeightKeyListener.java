/*
 * After each key release, with an image loaded, shows the clamped height typed in the height
 * field. It derives the width that keeps the loaded image's proportions and writes it into the
 * width field only when preserve aspect is checked; the width label always shows what the width
 * field then holds.
 */
package app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class HeightKeyListener extends KeyAdapter {

    final HAM_convert owner;

    HeightKeyListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (owner.imageLoaded) {
            int h = 1;
            try {
                h = Integer.parseInt(owner.heightField.getText().trim());
            } catch (Exception i) {
                h = 1;
            }
            if (h <= 0) {
                h = 1;
            }
            owner.heightLabel.setText("" + h);

            // Rounded float math: a 640x480 image at height 240 gives 640*240/480 = 320.
            int w = Math.round(((float)(owner.loadedImage.getWidth(null) * h))/((float)owner.loadedImage.getHeight(null)));
            if (w <= 0) {
                w = 1;
            }
            if (owner.preserveAspectCheck.isSelected()) {
                owner.widthField.setText("" + w);
            }

            // Reading the field back means that, with aspect unchecked, the label keeps the user's
            // own width instead of the derived one.
            try {
                w = Integer.parseInt(owner.widthField.getText().trim());
            } catch (Exception i) {
                w = 1;
            }
            if (w <= 0) {
                w = 1;
            }
            owner.newWidthLabel.setText("" + w);
        }
    }
}
