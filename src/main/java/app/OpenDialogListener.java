package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Open the palette editor dialog when clicking on a palette entry.
 *
 */
class OpenDialogListener extends MouseAdapter {

    final HAM_convert converter;
    private final int level;

    OpenDialogListener(HAM_convert converter, int level) {
        this.converter = converter;
        this.level = level;
    }

    /**
     * Open the palette editor dialog.
     *
     * @param e the MouseEvent containing the information on the clicked position of the panel
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        // An entry opens the editor only if its level lies below the palette size of the active
        // depth, e.g. levels 0 to 3 at depth 4; mode 38 blocks it entirely.
        if(converter.modeCode != 38 &&
            converter.convertButton.isEnabled() &&
            (!converter.isDepth2() || level < 2) &&
            (!converter.isDepth4() || level < 4) &&
            (!converter.isDepth8() || level < 8) &&
            (!converter.isDepth16() || level < 16) &&
            (!converter.isDepth32() || level < 32) &&
            (!converter.isDepth64() || level < 64) &&
            (!converter.isDepth128() || level < 128)) {

            // A one-element array lets the editor report back whether the palette was modified.
            boolean[] changed = new boolean[1];

            PaletteEditor editor = new PaletteEditor(converter.palette, converter.paletteButtons, converter.ehb,
                converter.ham6, converter.isHamActive(), changed);

            editor.selectEntry(level);
            // The refresh below runs only after this call returns and the editor has set the flag.
            editor.setVisible(true);

            if(changed[0]) {
                converter.selectThirdMode();
            }
        }
    }
}
