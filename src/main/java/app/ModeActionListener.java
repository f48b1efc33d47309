package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

/**
 * Maps the Mode combo index onto modeCode, the mode flags that run() and the converters read, the
 * palette size, the dither method list and the enabled state of the controls the mode uses.
 */
class ModeActionListener implements ActionListener {

    final HAM_convert owner;
    final JLabel weightsLabel;
    final JLabel iLabel;
    // The diversity level selected when another list last replaced the diversity list.
    int diversityLevel;

    // Platform number per combo entry. The converters test these numbers (22 and 37 Dynamic HiRes,
    // 33 KC85/4, 34 and 35 Atari, 36 Oric, 38 Archimedes, 39 custom, 40 MSX2+ screen 10), so they
    // differ from the combo order where an entry has one of them.
    static final int[] MODE_CODES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 22, 37, 13, 14, 15, 16, 17, 18, 19, 11, 21,
            20, 23, 24, 25, 26, 27, 40, 29, 33, 31, 32, 30, 12, 34, 35, 36, 38, 39 };

    // Dither methods of the Amiga and Atari converters, by the index they test.
    static final String[] AMIGA_DITHERS = { "Atkinson", "Floyd\u2013Steinberg", "Jarvis, Judice, and Ninke",
            "Sierra Lite", "2-row Sierra", "3-row Sierra", "Checkerboard", "Checks (lines)", "Checks (lines-mixed)",
            "Bayer", "Variable error weights" };
    // The averaging variants run() picks for the fakemode entry.
    static final String[] FAKEMODE_VARIANTS = { "1x1", "1x3", "1x3, triple height", "3x1", "3x1, triple width" };
    // The list initComponents starts with.
    static final String[] DIFFUSION_DITHERS = { "Atkinson", "Floyd\u2013Steinberg", "Jarvis, Judice, and Ninke",
            "Sierra Lite", "2-row Sierra", "3-row Sierra" };

    // The similar-color removal levels initComponents starts with.
    static final String[] DIVERSITY_LEVELS = { "0 (fastest)", "1 (safest)", "2", "3", "4", "5", "6", "7", "8",
            "9 (most aggressive)" };
    // LockComboListener reads index 0 as both palette halves, 1 as the 192-level one and 2 as the
    // full-intensity one.
    static final String[] ZX_BRIGHTNESS = { "Normal and bright", "Normal only", "Bright only" };

    ModeActionListener(HAM_convert aThis, JLabel weightsLabel, JLabel iLabel) {
        this.owner = aThis;
        this.weightsLabel = weightsLabel;
        this.iLabel = iLabel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // getSelectedIndex is -1 when nothing is selected, and the return keeps -1 out of
        // MODE_CODES.
        int index = ((JComboBox) evt.getSource()).getSelectedIndex();
        if (index < 0) {
            return;
        }
        // Atari 4 colors leaves base entry 0 ("4 total") behind, as Atari 5 colors leaves entry 5.
        boolean leavingAtari4 = owner.modeCode == 35;
        // MODE_CODES has 40 entries, so an index of 40 or more throws here.
        owner.modeCode = MODE_CODES[index];
        // Index 13 sets ham6 as well as ham5.
        owner.ham6 = index == 0 || index == 13;
        owner.ham8 = index == 1;
        owner.ham5 = index == 13;
        owner.ocs2 = index == 2;
        owner.ocs4 = index == 3;
        owner.ocs8 = index == 4;
        owner.ocs16 = index == 5;
        // The EHB entry (index 7) also sets ocs32.
        owner.ocs32 = index == 6 || index == 7;
        owner.ehb = index == 7;
        owner.aga64 = index == 8;
        owner.aga128 = index == 9;
        // Index 38 shares the 256-color flags with index 10.
        owner.aga256 = index == 10 || index == 38;
        owner.busy2 = index == 10 || index == 38;
        // ham10 and firstPixelModify are cleared for every mode.
        owner.ham10 = false;
        // Dynamic HiRes and Atari run through convertImage(false).
        owner.reversed = index == 11 || index == 12 || index == 35 || index == 36;
        owner.atariMode = index == 35 || index == 36;
        // The block modes run through convertImage() or convert().
        owner.bruteForce = (index >= 14 && index <= 27) || index == 30 || index == 37 || index == 39;
        owner.useDirect = index == 28 || index == 29;
        owner.optimizeMode = index == 31;
        owner.running = index == 32;
        owner.batchMode = index == 33;
        owner.useBitplane = index == 34;
        // Block height 1 for the 8x1 entries, 2 for the 8x2 and 4x2 entries.
        owner.checksDither = index == 15 || index == 18 || index == 21 || index == 27 || index == 30 || index == 37;
        owner.ehbAnimation = index == 16 || index == 19 || index == 22 || index == 24 || index == 26;
        owner.firstPixelModify = false;
        owner.presetPalette = (index >= 17 && index <= 22) || index == 27 || index == 39;
        owner.altPalette = index == 27;
        owner.backgroundMode = index >= 20 && index <= 22;
        owner.pairMode = index == 23 || index == 24;
        owner.tripleMode = index == 25 || index == 26;
        int[] sizes = { 16, 64, 2, 4, 8, 16, 32, 32, 64, 128, 256 };
        // For example, index 4 gives 8 and index 38 gives 256, and index 20, past the table, gives
        // 16.
        owner.paletteSize = index < sizes.length ? sizes[index] : index == 38 ? 256 : 16;
        // The palette index spinner is the base color count of HAM6 and HAM8 (hamPaletteSize in
        // runConversion) and the first usable entry of EHB (reservedColors, 0 reserving none).
        SpinnerNumberModel spinner = (SpinnerNumberModel) owner.colorSpinner.getModel();
        // HAM8 gives a range of 2..64 with value 64, EHB gives 0..31 with value 0, and all others
        // give 2..16 with value 16. The bounds are reset only when the maximum changes, so moving
        // between two modes with the same maximum keeps the user's value.
        int spinnerMax = owner.ham8 ? 64 : owner.ehb ? 31 : 16;
        if (!spinner.getMaximum().equals(spinnerMax)) {
            spinner.setMinimum(owner.ehb ? 0 : 2);
            spinner.setMaximum(spinnerMax);
            spinner.setValue(owner.ehb ? 0 : spinnerMax);
        }
        // The two Atari entries and index 38 count as Amiga here.
        boolean amiga = index <= 13 || index == 35 || index == 36 || index == 38;
        boolean ham = owner.ham6 || owner.ham8;
        String[] dithers = amiga ? AMIGA_DITHERS : owner.optimizeMode ? FAKEMODE_VARIANTS : DIFFUSION_DITHERS;
        // The list is replaced only when its length or first entry differs. The selection survives
        // if it is still in range, and otherwise becomes 1. For example, entry 8 of AMIGA_DITHERS
        // becomes 1 in the six-entry diffusion list.
        if (owner.algorithmBox.getItemCount() != dithers.length
                || !dithers[0].equals(owner.algorithmBox.getItemAt(0))) {
            int selected = owner.algorithmBox.getSelectedIndex();
            owner.algorithmBox.setModel(new DefaultComboBoxModel(dithers));
            owner.algorithmBox.setSelectedIndex(selected >= 0 && selected < dithers.length ? selected : 1);
        }
        owner.colorSpinner.setEnabled(ham || owner.ehb);
        // Dithering is read by every converter but the fakemode, direct and bitplane ones; the
        // fakemode reads the dither box as its variant.
        owner.ditheringCheck.setEnabled(!owner.optimizeMode && !owner.useDirect && !owner.useBitplane);
        // errorDiffusion is not set here, so this follows whatever value it holds at this moment.
        owner.algorithmBox.setEnabled(owner.errorDiffusion || owner.optimizeMode);
        // Checkboxes that share a place: the one this mode's converter reads is shown.
        owner.accurateModeCheck.setVisible(owner.reversed);
        owner.tripleCheck.setVisible(!owner.reversed && !owner.running && !owner.batchMode);
        owner.rgb444Check.setVisible(owner.reversed);
        owner.extendedTripleCheck.setVisible(!owner.reversed);
        owner.dynamicHiresErrorCheck.setVisible(owner.reversed);
        owner.hamTurboTripleCheck.setVisible(!owner.reversed);
        owner.compressCheck.setVisible(owner.ham5);
        owner.ocsOptimizationCheck.setVisible(!owner.ham5);
        owner.modifyCyclingCheck.setVisible(owner.ham6);
        owner.ehbAnimationCheck.setVisible(!owner.ham6);
        // Only codes 0 and 1 (HAM6, HAM8) show this check. HAM5 has code 13 and so hides it.
        owner.firstPixelModifyCheck.setVisible(owner.modeCode <= 1);
        owner.serpentineCheck.setVisible(owner.modeCode > 1);
        // The row at (112,124) holds controls that overlap, so only those of this mode are shown.
        boolean zx = index >= 14 && index <= 16;
        boolean diversity = amiga && !owner.reversed;
        // The level is saved before any model swap, so returning to an Amiga mode restores it.
        if (owner.colorsPerLineBox.getItemCount() == DIVERSITY_LEVELS.length) {
            diversityLevel = owner.colorsPerLineBox.getSelectedIndex();
        }
        if (diversity && owner.colorsPerLineBox.getItemCount() != DIVERSITY_LEVELS.length) {
            owner.colorsPerLineBox.setModel(new DefaultComboBoxModel(DIVERSITY_LEVELS));
            owner.colorsPerLineBox.setSelectedIndex(diversityLevel);
        } else if (zx && owner.colorsPerLineBox.getItemCount() != ZX_BRIGHTNESS.length) {
            owner.colorsPerLineBox.setModel(new DefaultComboBoxModel(ZX_BRIGHTNESS));
            owner.colorsPerLineBox.setSelectedIndex(0);
        }
        // In reversed modes the box is narrowed to 101 and moved to x 245, so it fits beside the
        // controls that share the row.
        owner.colorsPerLineBox.setBounds(owner.reversed ? 245 : 112, 124, owner.reversed ? 101 : 347, 22);
        owner.colorsPerLineBox.setVisible(diversity || zx || owner.reversed);
        owner.baseDisplayModeCombo.setVisible(owner.reversed);
        owner.lockedColorsBox.setVisible(owner.reversed);
        owner.colorLimitSpinner.setVisible(owner.batchMode);
        owner.paletteCombo.setVisible(owner.batchMode);
        owner.diversityLabel.setVisible(diversity || zx || owner.reversed || owner.batchMode);
        owner.redLabel.setVisible(owner.running || owner.batchMode);
        owner.greenLabel.setVisible(owner.running || owner.batchMode);
        owner.blueLabel.setVisible(owner.running || owner.batchMode);
        owner.redLevelSpinner.setVisible(owner.running || owner.batchMode);
        owner.greenLevelSpinner.setVisible(owner.running || owner.batchMode);
        owner.blueLevelSpinner.setVisible(owner.running || owner.batchMode);
        owner.mapToggle.setVisible(!owner.running && !owner.batchMode);
        owner.hiresToggle.setEnabled(amiga);
        owner.heightToggle.setEnabled(amiga);
        boolean weights = amiga && !owner.reversed;
        weightsLabel.setEnabled(weights);
        iLabel.setEnabled(weights);
        owner.iSpinner.setEnabled(weights);
        owner.ctLabel.setEnabled(weights);
        owner.ctSpinner.setEnabled(weights);
        owner.cpLabel.setEnabled(weights);
        owner.cpSpinner.setEnabled(weights);
        // convertImage(Boolean) reads base entry 5 as the Atari, so an entry other than Atari 5
        // colors left on it, or on the 4 total that Atari 4 colors sets, goes back to 16 total.
        boolean atariBase = owner.baseDisplayModeCombo.getSelectedIndex() == 5 || leavingAtari4;
        // For example, going from Atari 5 colors (entry 5) to HAM6 selects entry 2. Leaving Atari
        // 4 colors does the same, although its entry is 0.
        if (owner.reversed || atariBase) {
            // Rebuilds the per-line count list: 5 total for Atari 5 colors, 4 total for Atari 4
            // colors, the chosen base mode for Dynamic HiRes.
            owner.baseDisplayModeCombo.setSelectedIndex(index == 35 ? 5 : index == 36 ? 0
                    : atariBase ? 2 : owner.baseDisplayModeCombo.getSelectedIndex());
        }
        // Buttons past paletteSize turn transparent. With paletteSize 8, only buttons 0 to 7 stay
        // opaque.
        for (int k = 0; k < owner.paletteButtons.length; k++) {
            owner.paletteButtons[k].setOpaque(k < owner.paletteSize);
            owner.paletteButtons[k].repaint();
        }
    }
}
