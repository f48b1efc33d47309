/*
 * Acts on state changes only while fullSizeRadio is selected. It sets the size fields' enabled
 * state from binaryRadio and asciiRadio, and, with an image loaded, shows the image's own
 * dimensions in the output labels.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OriginalSizeListener implements ChangeListener {

    final HAM_convert owner;

    OriginalSizeListener(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (owner.fullSizeRadio.isSelected()) {
            owner.widthField.setEnabled(owner.binaryRadio.isSelected());
            owner.heightField.setEnabled(owner.binaryRadio.isSelected());
            owner.percentWidthField.setEnabled(owner.asciiRadio.isSelected());
            owner.percentHeightField.setEnabled(owner.asciiRadio.isSelected());

            if (owner.imageLoaded) {
                // No parsing is involved: the labels take the loaded image's width and height as
                // they are.
                owner.newWidthLabel.setText("" + owner.loadedImage.getWidth(null));
                owner.heightLabel.setText("" + owner.loadedImage.getHeight(null));
            }
        }
    }
}
