package app;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Converts an image to a low-color picture whose palette changes per row. The result is saved as
 * PNG and optionally as an IFF file with BMHD, CAMG, CMAP, PCHG and BODY chunks. Conversion state
 * lives in fields shared with the Swing controls.
 */
public class HAM_convert implements Runnable {
    JFrame frame;
    JTextField pathField;
    private String srcImgPath;
    private String palPath;
    private boolean usePalFile;
    boolean ciedeDistance;
    boolean batchPreparing;
    boolean ditheringEnabled;
    boolean ham6Mode;
    boolean ham7Mode;
    boolean ham4Mode;
    boolean ham5Mode;
    boolean ham8Mode;
    /**
     * Set from the platform at the start of each conversion, and forced on for the first row when
     * OCS colors are off.
     */
    boolean agaMode;
    /**
     * Recomputed from the mode box and platform unless quietMode is set, in which case callers set
     * it themselves.
     */
    boolean atariMode;
    private int noSqrtLab;
    private boolean saveIff;
    private boolean openImage;
    private boolean openFolder;
    boolean iffSaveChosen;
    boolean compressIff;
    /**
     * 1 while a conversion runs with the palette lock on, reset to 0 afterwards.
     */
    private int paletteLockState;
    /**
     * The PCHG chunk built by the last conversion that produced IFF data.
     */
    private byte[] pchgChunk;
    private BufferedImage sourceImage;
    /**
     * Skips the save dialog and the opening of output files.
     */
    boolean batchMode = false;
    /**
     * Keeps atariMode as set, skips the preview, and in atari mode forces 4 new colors with 1
     * locked.
     */
    boolean quietMode = false;
    /**
     * Skips writing the output PNG; the palettes PNG is still written.
     */
    boolean dryRun = false;
    /** the output palette */
    int[] palette;
    /** all 4096 colors of the 12-bit color space */
    private int[] ocsPalette;
    /**
     * Supplies the initial entries for palette source 0, and when a palette file is not set or
     * unreadable. It must hold at least as many values as the initial palette.
     */
    private final int[] defaultPalette;
    /**
     * RGB triples; palette searches use 256 entries, so it needs at least 768 values.
     */
    private final int[] atariPal;
    /**
     * Number of base entries for the current mode. ham8 works with twice as many and leaves 64
     * here after a conversion.
     */
    int paletteSize;
    JLabel progressLabel;
    /** 8x8 ordered dithering matrix */
    int[] ditherMatrix;
    /** per channel value: three error weights followed by their divisor */
    private int[] variableErrorWeights;
    JComboBox paletteSourceBox;
    JComboBox colorsPerLineBox;
    JComboBox ditherBox;
    JToggleButton paletteLockToggle;
    JToggleButton iffOutputToggle;
    IffWriter iffWriter;
    /**
     * At least 256 buttons; their backgrounds show the palette and, in custom mode, supply it.
     */
    JButton[] paletteButtons;
    JToggleButton hiresToggle;
    JToggleButton laceToggle;
    JSpinner propagationSpinner;
    JCheckBox directErrorCheck;
    JCheckBox ocsColorsCheck;
    JComboBox lockedColorsBox;
    JComboBox hamModeBox;
    int platform;
    private JLabel previewLabel;
    JCheckBox sourceColorsCheck;
    JCheckBox reserveColor0Check;

    /**
     * Converts sourceImage row by row into a picture whose palette can change on every row, or on
     * every second row when interlaced. It returns an image with one row per source row and one
     * column per palette entry, holding that row's palette. With palettesOnly it only computes
     * palettes, using 7 new colors per row, 1 locked entry and directError, with no dithering,
     * pixel output or save dialog. It changes agaMode, atariMode, the ham flags, paletteSize,
     * palette and the palette buttons, and writes _output.png, _output.iff and _palettes.png
     * beside the source.
     */
    private BufferedImage convertImage(Boolean palettesOnly) {
        System.out.println(new StringBuilder("nosqrt_lab: ").append(noSqrtLab).toString());
        // Color 0 is reserved only on platform 22 or 37 and never in palette-only runs. firstIndex
        // is then 1; it goes to every palette search and keeps entry 0 out of the usage sort.
        Boolean reserveColor0 = !palettesOnly && reserveColor0Check.isSelected() && (platform == 22 || platform == 37);
        int firstIndex = reserveColor0.booleanValue() && !palettesOnly.booleanValue() ? 1 : 0;
        agaMode = platform == 37;
        if (this.frame.isVisible()) {
            System.out.println(new StringBuilder("DynamicHires AGA: ").append(agaMode).toString());
        }
        Boolean useSourceColors = sourceColorsCheck.isSelected() && ocsColorsCheck.isSelected();
        Boolean interlaced = laceToggle.isSelected();
        int lastPercent = 0;
        if (paletteLockToggle.isSelected() && !palettesOnly) {
            paletteLockState = 1;
        } else {
            paletteLockState = 0;
        }
        Boolean directError = directErrorCheck.isSelected() || palettesOnly;
        // The spinner value is a percentage: 75 gives 0.75.
        double propagation = Integer.parseInt(propagationSpinner.getValue().toString()) / 100.0;
        Boolean narrowBlocks = false;
        Boolean ham8 = false;
        // narrowBlocks is false here, so one block spans the whole row, firstBlock is always true
        // and colorsPerLine comes from the box.
        int blockWidth = narrowBlocks.booleanValue() ? 32 : sourceImage.getWidth(null);
        int width = sourceImage.getWidth(null);
        int height = sourceImage.getHeight(null);
        double[] errorOut = new double[1];
        // Rounded up to a multiple of 8, so 321 becomes 328. pixelIndices, which goes to
        // encodeBody, has this width, and columns past the image width keep index 0.
        int paddedWidth = width;
        if (paddedWidth % 8 != 0) {
            paddedWidth += 8 - paddedWidth % 8;
        }
        int[][] pixelIndices = new int[paddedWidth][height];
        if (narrowBlocks) {
            this.paletteSize = 8;
        } else {
            this.paletteSize = 16;
        }
        // A spinner value of 0 means default strength for error dithering: 0.75 for indices 1 to
        // 5, 9 and 11, 1.0 for 6 and 7, and 0.25 for 8. Indices 0 and 10 keep 0.
        if (ditheringEnabled && !palettesOnly && Integer.parseInt(propagationSpinner.getValue().toString()) == 0) {
            if (ditherBox.getSelectedIndex() == 1) {
                propagation = 0.75;
            } else if (ditherBox.getSelectedIndex() == 2) {
                propagation = 0.75;
            } else if (ditherBox.getSelectedIndex() == 3) {
                propagation = 0.75;
            } else if (ditherBox.getSelectedIndex() == 11) {
                propagation = 0.75;
            } else if (ditherBox.getSelectedIndex() == 4) {
                propagation = 0.75;
            } else if (ditherBox.getSelectedIndex() == 5) {
                propagation = 0.75;
            } else if (ditherBox.getSelectedIndex() == 6) {
                propagation = 1.0;
            } else if (ditherBox.getSelectedIndex() == 7) {
                propagation = 1.0;
            } else if (ditherBox.getSelectedIndex() == 8) {
                propagation = 0.25;
            } else if (ditherBox.getSelectedIndex() == 9) {
                propagation = 0.75;
            }
            if (this.frame.isVisible()) {
                System.out.println(new StringBuilder("PropagationFactor: ").append(propagation).toString());
            }
        }
        if (!quietMode) {
            // In quiet mode atariMode keeps the value set by the caller.
            atariMode = hamModeBox.getSelectedIndex() == 5 || platform == 34 || platform == 35;
        }
        // Entry count per mode: atari with mode index 5 or platform 34 gives 5; platform 35 gives
        // 4; mode index 0 gives 4, 1 gives 8 and 3 gives 32. Index 4 and above give 32 plus 32
        // halved copies; that is ham8, which also sets ham7Mode. Index 2 or a palette-only run
        // gives 16.
        if (atariMode && (hamModeBox.getSelectedIndex() == 5 || platform == 34)) {
            if (this.frame.isVisible()) {
                System.out.println("atari5");
            }
            this.paletteSize = 5;
            ham4Mode = false;
            ham5Mode = true;
            ham6Mode = false;
            ham7Mode = false;
            ham8Mode = false;
        } else if (atariMode && platform == 35) {
            if (this.frame.isVisible()) {
                System.out.println("atari4");
            }
            this.paletteSize = 4;
            ham4Mode = true;
            ham5Mode = false;
            ham6Mode = false;
            ham7Mode = false;
            ham8Mode = false;
        } else if (hamModeBox.getSelectedIndex() != 2 && !palettesOnly) {
            if (hamModeBox.getSelectedIndex() == 0) {
                this.paletteSize = 4;
                ham4Mode = true;
                ham5Mode = false;
                ham6Mode = false;
                ham7Mode = false;
                ham8Mode = false;
            } else if (hamModeBox.getSelectedIndex() == 1) {
                this.paletteSize = 8;
                ham4Mode = false;
                ham5Mode = true;
                ham6Mode = false;
                ham7Mode = false;
                ham8Mode = false;
            } else if (hamModeBox.getSelectedIndex() == 3) {
                this.paletteSize = 32;
                ham4Mode = false;
                ham5Mode = false;
                ham6Mode = false;
                ham7Mode = true;
                ham8Mode = false;
            } else {
                this.paletteSize = 32;
                ham8 = true;
                ham4Mode = false;
                ham5Mode = false;
                ham6Mode = false;
                ham7Mode = true;
                ham8Mode = true;
            }
        } else {
            this.paletteSize = 16;
            ham4Mode = false;
            ham5Mode = false;
            ham6Mode = true;
            ham7Mode = false;
            ham8Mode = false;
        }
        int[] basePalette = new int[3 * this.paletteSize];
        for (int i = 0; i < paletteButtons.length; i++) {
            paletteButtons[i].setVisible(true);
            // For ham8, both the base entries and their halved copies are shown as active buttons.
            if (i < (ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize)) {
                paletteButtons[i].setOpaque(true);
            } else {
                paletteButtons[i].setOpaque(false);
            }
            paletteButtons[i].repaint();
        }
        int colorsPerLine = palettesOnly.booleanValue() ? 7
                : blockWidth == width ? colorsPerLineBox.getSelectedIndex() + 1 : 1;
        if (!palettesOnly) {
            showStatus(new StringBuilder(String.valueOf(colorsPerLine)).append(" new color(s) every line (")
                    .append(ham8.booleanValue() ? 64 : this.paletteSize).append("-color palette)").toString());
        } else {
            showStatus("Computing palettes...");
        }
        // Locked entries are capped so that locked plus new colors fit: 16 entries, 7 new per row
        // and 12 requested give 9.
        int lockedColors = palettesOnly.booleanValue() ? 1
                : lockedColorsBox.getSelectedIndex() <= this.paletteSize - colorsPerLine
                        ? lockedColorsBox.getSelectedIndex()
                        : this.paletteSize - colorsPerLine;
        // Quiet atari runs set both values after the cap, so the cap does not limit them.
        if (quietMode && atariMode) {
            colorsPerLine = 4;
            lockedColors = 1;
        }
        if (this.frame.isVisible()) {
            System.out.println(new StringBuilder("locked colors: ").append(lockedColors).toString());
        }
        // For ham8 the working palette holds 64 RGB triples. Entries 32 to 63 are halved copies of
        // 0 to 31 and are recomputed after every change to the first half.
        int[] workPalette = new int[ham8.booleanValue() ? 6 * this.paletteSize : 3 * this.paletteSize];
        BufferedImage workImage = new BufferedImage(width, height, 2);
        Graphics2D workGraphics = workImage.createGraphics();
        BufferedImage reducedImage = new BufferedImage(width, height, 2);
        Graphics2D reducedGraphics = reducedImage.createGraphics();
        BufferedImage outputImage = new BufferedImage(width, height, 2);
        Graphics2D outputGraphics = outputImage.createGraphics();
        // Prefilled with opaque black, so rows not yet converted show black in the preview.
        outputGraphics.setColor(new Color(0, 0, 0, 255));
        outputGraphics.fillRect(0, 0, width, height);
        // One column per palette entry and one row per image row. The PCHG change scan and the
        // palettes PNG both read it.
        BufferedImage paletteImage = new BufferedImage(ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                height, 2);
        // Error for the row below accumulates in the next arrays. At the start of each row it
        // moves to the cur arrays and the next arrays are cleared.
        int[] nextErrR = new int[width];
        int[] nextErrG = new int[width];
        int[] nextErrB = new int[width];
        int[] curErrR = new int[width];
        int[] curErrG = new int[width];
        int[] curErrB = new int[width];
        // Ordered dithering is used only for dither index 0. Its offset is then added both when
        // collecting row colors and when choosing final pixels.
        int orderedDither = ditheringEnabled && !palettesOnly.booleanValue() && ditherBox.getSelectedIndex() == 0 ? 1
                : 0;
        if (this.frame.isVisible()) {
            System.out.println(new StringBuilder("dith").append(orderedDither).toString());
        }
        workGraphics.drawImage(sourceImage, 0, 0, null);
        // With OCS colors off, the first row is gathered and matched at full 8-bit depth.
        if (!ocsColorsCheck.isSelected()) {
            agaMode = true;
        }
        // reducedImage first serves to count the distinct source colors after reduceColorDepth. It
        // is redrawn below and then serves as the reference image for the change-based error.
        reducedGraphics.drawImage(workImage, 0, 0, null);
        if (!atariMode && !agaMode) {
            reduceColorDepth(reducedImage, false, 4, 4, 4);
        }
        // Skipped in atari mode, which leaves sourceColorCount at 0.
        Set sourceColors = new HashSet<>();
        if (!atariMode) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    sourceColors.add(reducedImage.getRGB(x, y));
                }
            }
        }
        int sourceColorCount = sourceColors.size();
        Iterator iterator = sourceColors.iterator();
        int idx = 0;
        int[] sourceRgb = new int[sourceColorCount];
        while (iterator.hasNext()) {
            sourceRgb[idx] = (Integer) iterator.next();
            idx++;
        }
        int[] sourceComponents = new int[3 * sourceColorCount];
        for (int i = 0; i < sourceColorCount; i++) {
            sourceComponents[3 * i] = new Color(sourceRgb[i]).getRed();
            sourceComponents[3 * i + 1] = new Color(sourceRgb[i]).getGreen();
            sourceComponents[3 * i + 2] = new Color(sourceRgb[i]).getBlue();
        }
        if (this.frame.isVisible() && !atariMode) {
            System.out.println(new StringBuilder("Source image in rgb444 contains ").append(sourceColorCount)
                    .append(" colors.").toString());
        }
        // Dither index 5 also reduces workImage itself before conversion. Otherwise reducedImage
        // is reset to the unreduced source.
        if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 5 && !atariMode && !agaMode) {
            reduceColorDepth(workImage, true, 4, 4, 4);
            reducedGraphics.drawImage(workImage, 0, 0, null);
        } else {
            reducedGraphics.drawImage(sourceImage, 0, 0, null);
        }
        long startTime = System.currentTimeMillis();
        NumberFormat format = new DecimalFormat("00");
        for (int y = 0; y < workImage.getHeight(); y++) {
            for (int blockStart = 0; blockStart < workImage.getWidth(); blockStart += blockWidth) {
                int xStart = blockStart;
                int xEnd = blockStart + blockWidth < workImage.getWidth() ? blockStart + blockWidth
                        : workImage.getWidth();
                Boolean firstBlock = blockWidth != width && xStart == 0 || blockWidth == width;
                // Each row swaps its error buffers once, before any pixel of the row reads the cur
                // arrays.
                if (xStart == 0) {
                    for (int x = xStart; x < xEnd; x++) {
                        curErrR[x] = nextErrR[x];
                        curErrG[x] = nextErrG[x];
                        curErrB[x] = nextErrB[x];
                        nextErrR[x] = 0;
                        nextErrG[x] = 0;
                        nextErrB[x] = 0;
                    }
                }
                // colors of this line that are not already among the locked palette entries
                Set lineColors = new HashSet<>();
                for (int x = xStart; x < xEnd; x++) {
                    Color color = new Color(workImage.getRGB(x, y));
                    // The offset is zero unless ordered dithering is on. The matrix repeats every
                    // 8 pixels in both directions.
                    int ditherOffset = orderedDither * (int) (0.26153846153846155 * ditherMatrix[(x & 7) * 8 + (y & 7)]);
                    int red;
                    int green;
                    int blue;
                    if (!atariMode && !agaMode) {
                        red = to4Bit(color.getRed() + ditherOffset);
                        green = to4Bit(color.getGreen() + ditherOffset);
                        blue = to4Bit(color.getBlue() + ditherOffset);
                    } else {
                        red = Math.min(color.getRed() + ditherOffset, 255);
                        green = Math.min(color.getGreen() + ditherOffset, 255);
                        blue = Math.min(color.getBlue() + ditherOffset, 255);
                    }
                    Boolean isLocked = false;
                    // Nothing counts as locked on the first row, where workPalette is not yet
                    // filled. The size and last-pixel test keeps the set from ending empty: the
                    // last pixel is collected, even if locked, when nothing else was.
                    if (y > 0 && lockedColors > 0) {
                        for (int k = 0; k < lockedColors; k++) {
                            if (workPalette[3 * k] == red && workPalette[3 * k + 1] == green
                                    && workPalette[3 * k + 2] == blue
                                    && (lineColors.size() != 0 || x != xEnd - 1)) {
                                isLocked = true;
                            }
                        }
                    }
                    if (!isLocked) {
                        lineColors.add(new Color(red, green, blue).getRGB());
                    }
                    // On even rows of an interlaced image the odd row below is collected too,
                    // because it will use the palette chosen here.
                    if (interlaced && y % 2 == 0 && y + 1 < workImage.getHeight()) {
                        Boolean nextLocked = false;
                        Color nextColor = new Color(workImage.getRGB(x, y + 1));
                        int nextOffset = orderedDither
                                * (int) (0.26153846153846155 * ditherMatrix[(x & 7) * 8 + (y + 1 & 7)]);
                        int nextRed;
                        int nextGreen;
                        int nextBlue;
                        if (!atariMode && !agaMode) {
                            nextRed = to4Bit(nextColor.getRed() + nextOffset);
                            nextGreen = to4Bit(nextColor.getGreen() + nextOffset);
                            nextBlue = to4Bit(nextColor.getBlue() + nextOffset);
                        } else {
                            nextRed = Math.min(nextColor.getRed() + nextOffset, 255);
                            nextGreen = Math.min(nextColor.getGreen() + nextOffset, 255);
                            nextBlue = Math.min(nextColor.getBlue() + nextOffset, 255);
                        }
                        if (y > 0 && lockedColors > 0) {
                            for (int k = 0; k < lockedColors; k++) {
                                if (workPalette[3 * k] == nextRed && workPalette[3 * k + 1] == nextGreen
                                        && workPalette[3 * k + 2] == nextBlue) {
                                    nextLocked = true;
                                }
                            }
                        }
                        if (!nextLocked) {
                            lineColors.add(new Color(nextRed, nextGreen, nextBlue).getRGB());
                        }
                    }
                }
                int[] lineRgb = new int[lineColors.size()];
                // Only the first row uses this value, to ask computeInitialPalette for paletteSize
                // colors.
                int requestedColors = y == 0 ? this.paletteSize : 256;
                if (y == 0) {
                    int[] initialPalette = computeInitialPalette(workImage, requestedColors, 2);
                    // Atari mode snaps each initial color to its nearest atariPal entry.
                    if (atariMode) {
                        for (int k = 0; k < requestedColors; k++) {
                            int index = findNearest(initialPalette[3 * k], initialPalette[3 * k + 1],
                                    initialPalette[3 * k + 2], atariPal, atariPal.length / 3, true, firstIndex);
                            initialPalette[3 * k] = atariPal[3 * index];
                            initialPalette[3 * k + 1] = atariPal[3 * index + 1];
                            initialPalette[3 * k + 2] = atariPal[3 * index + 2];
                        }
                    }
                    // Usage is counted over the whole image, not just this row, by nearest entry.
                    int[] usage = new int[this.paletteSize];
                    for (int x = 0; x < workImage.getWidth(); x++) {
                        for (int row = 0; row < workImage.getHeight(); row++) {
                            int rgb = workImage.getRGB(x, row);
                            usage[findNearestAll(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, initialPalette, true,
                                    firstIndex)]++;
                        }
                    }
                    // sort the palette by usage, most used first
                    for (int pass = firstIndex; pass < this.paletteSize; pass++) {
                        // The inner loop starts at firstIndex, so a reserved entry 0 stays in
                        // place.
                        for (int j = firstIndex; j < this.paletteSize - 1; j++) {
                            if (usage[j] < usage[j + 1]) {
                                int tmpCount = usage[j];
                                usage[j] = usage[j + 1];
                                usage[j + 1] = tmpCount;
                                int tmpR = initialPalette[3 * j];
                                int tmpG = initialPalette[3 * j + 1];
                                int tmpB = initialPalette[3 * j + 2];
                                initialPalette[3 * j] = initialPalette[3 * (j + 1)];
                                initialPalette[3 * j + 1] = initialPalette[3 * (j + 1) + 1];
                                initialPalette[3 * j + 2] = initialPalette[3 * (j + 1) + 2];
                                initialPalette[3 * (j + 1)] = tmpR;
                                initialPalette[3 * (j + 1) + 1] = tmpG;
                                initialPalette[3 * (j + 1) + 2] = tmpB;
                            }
                        }
                    }
                    int darkest = firstIndex;
                    for (int k = firstIndex; k < this.paletteSize; k++) {
                        if (3 * initialPalette[3 * k] + 4 * initialPalette[3 * k + 1] + 2 * initialPalette[3 * k + 2]
                                < 3 * initialPalette[3 * darkest] + 4 * initialPalette[3 * darkest + 1]
                                        + 2 * initialPalette[3 * darkest + 2]) {
                            darkest = k;
                        }
                    }
                    // Palette source: 0 is the default palette, 1 is computed from the image, 2 is
                    // a palette file (the default when none is set or reading fails), and anything
                    // else takes the colors currently on the buttons.
                    if (paletteSourceBox.getSelectedIndex() == 0) {
                        for (int k = 0; k < initialPalette.length; k++) {
                            initialPalette[k] = defaultPalette[k];
                            basePalette[k] = initialPalette[k];
                        }
                        for (int k = 0; k < this.paletteSize; k++) {
                            paletteButtons[k].setBackground(new Color(initialPalette[3 * k], initialPalette[3 * k + 1],
                                    initialPalette[3 * k + 2]));
                            paletteButtons[k].setContentAreaFilled(false);
                            paletteButtons[k].repaint();
                        }
                        // Entries paletteSize to 255 are cleared along with their buttons, so
                        // palette needs 768 values and there must be 256 buttons.
                        for (int k = this.paletteSize; k < 256; k++) {
                            palette[3 * k] = 0;
                            palette[3 * k + 1] = 0;
                            palette[3 * k + 2] = 0;
                            paletteButtons[k].setBackground(new Color(palette[3 * k], palette[3 * k + 1],
                                    palette[3 * k + 2]));
                            paletteButtons[k].setContentAreaFilled(false);
                            paletteButtons[k].repaint();
                        }
                    } else if (paletteSourceBox.getSelectedIndex() == 1) {
                        for (int k = 0; k < initialPalette.length; k++) {
                            initialPalette[k] = !atariMode && !agaMode ? to4Bit(initialPalette[k]) : initialPalette[k];
                            basePalette[k] = initialPalette[k];
                        }
                        for (int k = 0; k < this.paletteSize; k++) {
                            paletteButtons[k].setBackground(new Color(initialPalette[3 * k], initialPalette[3 * k + 1],
                                    initialPalette[3 * k + 2]));
                            paletteButtons[k].setContentAreaFilled(false);
                            paletteButtons[k].repaint();
                        }
                        for (int k = this.paletteSize; k < 256; k++) {
                            palette[3 * k] = 0;
                            palette[3 * k + 1] = 0;
                            palette[3 * k + 2] = 0;
                            paletteButtons[k].setBackground(new Color(palette[3 * k], palette[3 * k + 1],
                                    palette[3 * k + 2]));
                            paletteButtons[k].setContentAreaFilled(false);
                            paletteButtons[k].repaint();
                        }
                    } else if (paletteSourceBox.getSelectedIndex() == 2) {
                        // An IOException from loadPalette falls back to the default palette, and
                        // conversion continues.
                        if (palPath.length() > 0 && usePalFile) {
                            try {
                                loadPalette(palPath);
                                for (int k = 0; k < initialPalette.length; k++) {
                                    initialPalette[k] = !atariMode && !agaMode ? to4Bit(palette[k]) : palette[k];
                                    basePalette[k] = initialPalette[k];
                                }
                            } catch (IOException e1) {
                                if (this.frame.isVisible()) {
                                    System.out.println("Palette file is invalid");
                                }
                                e1.printStackTrace();
                                for (int k = 0; k < initialPalette.length; k++) {
                                    initialPalette[k] = defaultPalette[k];
                                    basePalette[k] = initialPalette[k];
                                }
                            }
                        } else {
                            for (int k = 0; k < initialPalette.length; k++) {
                                initialPalette[k] = defaultPalette[k];
                                basePalette[k] = initialPalette[k];
                            }
                        }
                        // Loaded or default colors are snapped to the 256-entry atari table.
                        if (atariMode) {
                            for (int k = 0; k < this.paletteSize; k++) {
                                int index = findNearestUnreserved(initialPalette[3 * k], initialPalette[3 * k + 1],
                                        initialPalette[3 * k + 2], atariPal, 256, true);
                                int red = atariPal[3 * index];
                                initialPalette[3 * k] = red;
                                basePalette[3 * k] = red;
                                int green = atariPal[3 * index + 1];
                                initialPalette[3 * k + 1] = green;
                                basePalette[3 * k + 1] = green;
                                int blue = atariPal[3 * index + 2];
                                initialPalette[3 * k + 2] = blue;
                                basePalette[3 * k + 2] = blue;
                            }
                        }
                        for (int k = 0; k < this.paletteSize; k++) {
                            paletteButtons[k].setBackground(new Color(initialPalette[3 * k], initialPalette[3 * k + 1],
                                    initialPalette[3 * k + 2]));
                            paletteButtons[k].setContentAreaFilled(false);
                            paletteButtons[k].repaint();
                        }
                        for (int k = this.paletteSize; k < 256; k++) {
                            palette[3 * k] = 0;
                            palette[3 * k + 1] = 0;
                            palette[3 * k + 2] = 0;
                            paletteButtons[k].setBackground(new Color(palette[3 * k], palette[3 * k + 1],
                                    palette[3 * k + 2]));
                            paletteButtons[k].setContentAreaFilled(false);
                            paletteButtons[k].repaint();
                        }
                    } else {
                        // Custom colors go through to4Bit unless in atari or AGA mode, and are
                        // written back so the buttons show the values actually used.
                        for (int k = 0; k < this.paletteSize; k++) {
                            Color background = paletteButtons[k].getBackground();
                            int red = background.getRed();
                            int green = background.getGreen();
                            int blue = background.getBlue();
                            if (!atariMode && !agaMode) {
                                red = to4Bit(red);
                                green = to4Bit(green);
                                blue = to4Bit(blue);
                            }
                            paletteButtons[k].setBackground(new Color(red, green, blue));
                            paletteButtons[k].repaint();
                            initialPalette[3 * k] = red;
                            initialPalette[3 * k + 1] = green;
                            initialPalette[3 * k + 2] = blue;
                        }
                        for (int k = 0; k < initialPalette.length; k++) {
                            basePalette[k] = initialPalette[k];
                        }
                    }
                }
                int lineColorCount = lineColors.size();
                if (y == 0 && this.frame.isVisible()) {
                    System.out.println(new StringBuilder("sourcepalsize: ").append(lineColorCount).toString());
                }
                Iterator lineIterator = lineColors.iterator();
                int lineIdx = 0;
                while (lineIterator.hasNext()) {
                    lineRgb[lineIdx] = (Integer) lineIterator.next();
                    lineIdx++;
                }
                int[] lineComponents = new int[3 * lineColorCount];
                for (int k = 0; k < lineColorCount; k++) {
                    lineComponents[3 * k] = new Color(lineRgb[k]).getRed();
                    lineComponents[3 * k + 1] = new Color(lineRgb[k]).getGreen();
                    lineComponents[3 * k + 2] = new Color(lineRgb[k]).getBlue();
                }
                if (lineColorCount == 0) {
                    lineComponents = new int[3];
                }
                if (this.frame.isVisible()) {
                    System.out.println(new StringBuilder("Line ").append(y).append(": ").append(lineColors.size())
                            .append(" source colors").toString());
                }
                if (y == 0) {
                    for (int k = 0; k < basePalette.length; k++) {
                        workPalette[k] = basePalette[k];
                    }
                    // Halved copies: (200,100,51) gives (100,50,25), then goes through to4Bit
                    // unless AGA. The loop bound 32 is the entry count in ham8 mode.
                    if (ham8) {
                        for (int k = 0; k < 32; k++) {
                            int red = workPalette[3 * k];
                            int green = workPalette[3 * k + 1];
                            int blue = workPalette[3 * k + 2];
                            int halfRed = !agaMode ? to4Bit(red / 2) : red / 2;
                            int halfGreen = !agaMode ? to4Bit(green / 2) : green / 2;
                            int halfBlue = !agaMode ? to4Bit(blue / 2) : blue / 2;
                            workPalette[3 * (k + 32)] = halfRed;
                            workPalette[3 * (k + 32) + 1] = halfGreen;
                            workPalette[3 * (k + 32) + 2] = halfBlue;
                            paletteButtons[k + 32].setBackground(new Color(halfRed, halfGreen, halfBlue));
                            paletteButtons[k + 32].setContentAreaFilled(false);
                            paletteButtons[k + 32].repaint();
                        }
                    }
                }
                int[] candidates;
                // Candidates for a new slot are chosen in this order. With OCS colors off, this
                // row's own colors. In atari mode, all 256 atari entries. Otherwise all 4096
                // 12-bit colors, or every distinct reduced source color when source colors are on.
                // lineColorCount becomes the chosen list's size and bounds the search.
                if (!ocsColorsCheck.isSelected() && !atariMode) {
                    candidates = new int[3 * lineColorCount];
                    for (int k = 0; k < candidates.length; k++) {
                        candidates[k] = lineComponents[k];
                    }
                } else if (atariMode) {
                    lineColorCount = 256;
                    candidates = new int[3 * lineColorCount];
                    for (int k = 0; k < 768; k++) {
                        candidates[k] = atariPal[k];
                    }
                } else if (!useSourceColors) {
                    lineColorCount = 4096;
                    candidates = new int[3 * lineColorCount];
                    for (int k = 0; k < 12288; k++) {
                        candidates[k] = ocsPalette[k];
                    }
                } else {
                    lineColorCount = sourceColorCount;
                    candidates = new int[3 * lineColorCount];
                    for (int k = 0; k < 3 * lineColorCount; k++) {
                        candidates[k] = sourceComponents[k];
                    }
                }
                // On every row that passes the parity test, exactly one of this branch and the
                // copy branch below runs, because the copy branch's condition is the negation of
                // the second half of this one. Either way candidates ends up holding the whole
                // working palette, which the store further down depends on. Odd rows of an
                // interlaced image run neither branch.
                if ((y % 2 == 0 || !interlaced) && (lineColors.size() > this.paletteSize - lockedColors
                        || ocsColorsCheck.isSelected() || atariMode || colorsPerLine != this.paletteSize - lockedColors)) {
                    // -2 never equals a candidate index, so the first iteration cannot stop early.
                    int previousChoice = -2;
                    // Up to colorsPerLine slots are replaced per row. Each iteration re-scores
                    // against the palette as updated by the previous one.
                    for (int iteration = 0; iteration < (firstBlock.booleanValue() ? colorsPerLine : 1); iteration++) {
                        int[] trialPalette = new int[ham8.booleanValue() ? 6 * this.paletteSize : 3 * this.paletteSize];
                        // bestSlot starts at the first unlocked entry, so locked entries are never
                        // replaced.
                        int bestSlot = lockedColors;
                        // error of the line when each slot is removed (replaced by its neighbour)
                        double[] slotErrors = new double[this.paletteSize];
                        for (int slot = lockedColors; slot < this.paletteSize; slot++) {
                            for (int k = 0; k < workPalette.length; k++) {
                                trialPalette[k] = workPalette[k];
                            }
                            // Removing a slot is simulated by copying a neighbour into it, and the
                            // resulting error shows how little that entry contributes to this row.
                            // Slot 0 has no left neighbour, so it copies slot 1.
                            int neighbor = slot > 0 ? slot - 1 : slot + 1;
                            trialPalette[3 * slot] = trialPalette[3 * neighbor];
                            trialPalette[3 * slot + 1] = trialPalette[3 * neighbor + 1];
                            trialPalette[3 * slot + 2] = trialPalette[3 * neighbor + 2];
                            if (ham8) {
                                for (int k = 0; k < 32; k++) {
                                    int red = trialPalette[3 * k];
                                    int green = trialPalette[3 * k + 1];
                                    int blue = trialPalette[3 * k + 2];
                                    int halfRed = !agaMode ? to4Bit(red / 2) : red / 2;
                                    int halfGreen = !agaMode ? to4Bit(green / 2) : green / 2;
                                    int halfBlue = !agaMode ? to4Bit(blue / 2) : blue / 2;
                                    trialPalette[3 * (k + 32)] = halfRed;
                                    trialPalette[3 * (k + 32) + 1] = halfGreen;
                                    trialPalette[3 * (k + 32) + 2] = halfBlue;
                                }
                            }
                            // Pair weights exist only for index 6: lower triangle only, 5% of each
                            // pair's color difference. Index 10 passes an all-zero table.
                            int colorCount = ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize;
                            double[][] pairWeights = new double[colorCount][colorCount];
                            if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 6) {
                                for (int first = 0; first < colorCount; first++) {
                                    for (int second = 0; second < colorCount; second++) {
                                        if (first > second) {
                                            pairWeights[first][second] = colorDifference(trialPalette[3 * first],
                                                    trialPalette[3 * first + 1], trialPalette[3 * first + 2],
                                                    trialPalette[3 * second], trialPalette[3 * second + 1],
                                                    trialPalette[3 * second + 2]) * 0.05;
                                        }
                                    }
                                }
                            }
                            if (!palettesOnly) {
                                for (int x = xStart; x < xEnd; x++) {
                                    int rgb = workImage.getRGB(x, y);
                                    int srcR = rgb >> 16 & 0xff;
                                    int srcG = rgb >> 8 & 0xff;
                                    int srcB = rgb & 0xff;
                                    int outR;
                                    int outG;
                                    int outB;
                                    if (ditheringEnabled && !palettesOnly
                                            && (ditherBox.getSelectedIndex() == 6 || ditherBox.getSelectedIndex() == 10)) {
                                        int pair = findBestPair(srcR, srcG, srcB, trialPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y,
                                                pairWeights, firstIndex);
                                        // A pair result packs the first index in the low byte and
                                        // the second in the next byte. The shown color is the root
                                        // mean square of the two: 0 and 255 give 180.
                                        int first = pair & 0xff;
                                        int second = pair >> 8 & 0xff;
                                        outR = (int) Math.sqrt((trialPalette[3 * first] * trialPalette[3 * first]
                                                + trialPalette[3 * second] * trialPalette[3 * second]) / 2);
                                        outG = (int) Math.sqrt((trialPalette[3 * first + 1] * trialPalette[3 * first + 1]
                                                + trialPalette[3 * second + 1] * trialPalette[3 * second + 1]) / 2);
                                        outB = (int) Math.sqrt((trialPalette[3 * first + 2] * trialPalette[3 * first + 2]
                                                + trialPalette[3 * second + 2] * trialPalette[3 * second + 2]) / 2);
                                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 7) {
                                        int mix = findBestMix(srcR, srcG, srcB, trialPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y,
                                                firstIndex);
                                        int first = mix & 0xff;
                                        int second = mix >> 8 & 0xff;
                                        // The third byte is the mix ratio: 25 weights the first
                                        // entry 3:1, 75 weights the second 3:1, and anything else
                                        // is 1:1. 200 and 0 at ratio 25 give sqrt(30000) = 173.
                                        int ratio = mix >> 16 & 0xff;
                                        if (ratio == 25) {
                                            outR = (int) Math.sqrt((3 * trialPalette[3 * first] * trialPalette[3 * first]
                                                    + trialPalette[3 * second] * trialPalette[3 * second]) / 4);
                                            outG = (int) Math.sqrt((3 * trialPalette[3 * first + 1]
                                                    * trialPalette[3 * first + 1]
                                                    + trialPalette[3 * second + 1] * trialPalette[3 * second + 1]) / 4);
                                            outB = (int) Math.sqrt((3 * trialPalette[3 * first + 2]
                                                    * trialPalette[3 * first + 2]
                                                    + trialPalette[3 * second + 2] * trialPalette[3 * second + 2]) / 4);
                                        } else if (ratio == 75) {
                                            outR = (int) Math.sqrt((trialPalette[3 * first] * trialPalette[3 * first]
                                                    + 3 * trialPalette[3 * second] * trialPalette[3 * second]) / 4);
                                            outG = (int) Math.sqrt((trialPalette[3 * first + 1] * trialPalette[3 * first + 1]
                                                    + 3 * trialPalette[3 * second + 1] * trialPalette[3 * second + 1]) / 4);
                                            outB = (int) Math.sqrt((trialPalette[3 * first + 2] * trialPalette[3 * first + 2]
                                                    + 3 * trialPalette[3 * second + 2] * trialPalette[3 * second + 2]) / 4);
                                        } else {
                                            outR = (int) Math.sqrt((trialPalette[3 * first] * trialPalette[3 * first]
                                                    + trialPalette[3 * second] * trialPalette[3 * second]) / 2);
                                            outG = (int) Math.sqrt((trialPalette[3 * first + 1] * trialPalette[3 * first + 1]
                                                    + trialPalette[3 * second + 1] * trialPalette[3 * second + 1]) / 2);
                                            outB = (int) Math.sqrt((trialPalette[3 * first + 2] * trialPalette[3 * first + 2]
                                                    + trialPalette[3 * second + 2] * trialPalette[3 * second + 2]) / 2);
                                        }
                                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 8) {
                                        int dithered = ditherPatternColor(srcR, srcG, srcB, trialPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        // The result holds red in the low byte and blue in bits 16
                                        // to 23, the reverse of getRGB order.
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 9) {
                                        int dithered = ditherBlendColor(srcR, srcG, srcB, trialPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else {
                                        int index = findNearest(srcR, srcG, srcB, trialPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, true,
                                                firstIndex);
                                        outR = trialPalette[3 * index];
                                        outG = trialPalette[3 * index + 1];
                                        outB = trialPalette[3 * index + 2];
                                    }
                                    // The first row has no row above, so it compares with itself.
                                    int prevRgb = workImage.getRGB(x, y > 0 ? y - 1 : y);
                                    int prevReducedRgb = reducedImage.getRGB(x, y > 0 ? y - 1 : y);
                                    int prevR = prevRgb >> 16 & 0xff;
                                    int prevG = prevRgb >> 8 & 0xff;
                                    int prevB = prevRgb & 0xff;
                                    int prevReducedR = prevReducedRgb >> 16 & 0xff;
                                    int prevReducedG = prevReducedRgb >> 8 & 0xff;
                                    int prevReducedB = prevReducedRgb & 0xff;
                                    // With directError off, each pixel is scored on how the change
                                    // from the row above differs between source and result. The
                                    // score is the distance from the source pixel to the
                                    // reducedImage pixel above, minus the distance from the trial
                                    // output to the workImage pixel above, taken as an absolute
                                    // value. workImage already holds the final colors of the
                                    // previous row, so this favours keeping vertical contrast over
                                    // matching each color exactly. The first image row, and runs
                                    // with directError, use the plain source-to-output distance
                                    // instead.
                                    if (!directError && y != 0) {
                                        slotErrors[slot] += Math.abs(colorDistance(srcR, srcG, srcB, prevReducedR,
                                                prevReducedG, prevReducedB, true)
                                                - colorDistance(outR, outG, outB, prevR, prevG, prevB, true));
                                    } else {
                                        slotErrors[slot] += colorDistance(srcR, srcG, srcB, outR, outG, outB, true);
                                    }
                                }
                                // A second pass scores the same trial palette on other pixels.
                                // When interlaced, it scores the odd row below, which will reuse
                                // this palette, so its fit counts now. When progressive and
                                // without directError, it scores each pixel's left neighbour
                                // against the current row, which weights horizontal change; the
                                // first column compares with itself.
                                if (interlaced && y + 1 < workImage.getHeight() || !interlaced && !directError) {
                                    for (int x = xStart; x < xEnd; x++) {
                                        int rgb;
                                        if (interlaced) {
                                            rgb = workImage.getRGB(x, y + 1);
                                        } else if (x > 0) {
                                            rgb = workImage.getRGB(x - 1, y);
                                        } else {
                                            rgb = workImage.getRGB(x, y);
                                        }
                                        int srcR = rgb >> 16 & 0xff;
                                        int srcG = rgb >> 8 & 0xff;
                                        int srcB = rgb & 0xff;
                                        int outR;
                                        int outG;
                                        int outB;
                                        if (ditheringEnabled && !palettesOnly && (ditherBox.getSelectedIndex() == 6
                                                || ditherBox.getSelectedIndex() == 10)) {
                                            int pair;
                                            if (interlaced) {
                                                pair = findBestPair(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, pairWeights, firstIndex);
                                            } else if (x > 0) {
                                                pair = findBestPair(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, pairWeights, firstIndex);
                                            } else {
                                                pair = findBestPair(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, pairWeights, firstIndex);
                                            }
                                            int first = pair & 0xff;
                                            int second = pair >> 8 & 0xff;
                                            outR = (int) Math.sqrt(0.5 * trialPalette[3 * first] * trialPalette[3 * first]
                                                    + 0.5 * trialPalette[3 * second] * trialPalette[3 * second]);
                                            outG = (int) Math.sqrt(0.5 * trialPalette[3 * first + 1]
                                                    * trialPalette[3 * first + 1]
                                                    + 0.5 * trialPalette[3 * second + 1] * trialPalette[3 * second + 1]);
                                            outB = (int) Math.sqrt(0.5 * trialPalette[3 * first + 2]
                                                    * trialPalette[3 * first + 2]
                                                    + 0.5 * trialPalette[3 * second + 2] * trialPalette[3 * second + 2]);
                                        } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 7) {
                                            int mix;
                                            if (interlaced) {
                                                mix = findBestMix(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, firstIndex);
                                            } else if (x > 0) {
                                                mix = findBestMix(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, firstIndex);
                                            } else {
                                                mix = findBestMix(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, firstIndex);
                                            }
                                            int first = mix & 0xff;
                                            int second = mix >> 8 & 0xff;
                                            int ratio = mix >> 16 & 0xff;
                                            if (ratio == 25) {
                                                outR = (int) Math.sqrt((3 * trialPalette[3 * first]
                                                        * trialPalette[3 * first]
                                                        + trialPalette[3 * second] * trialPalette[3 * second]) / 4);
                                                outG = (int) Math.sqrt((3 * trialPalette[3 * first + 1]
                                                        * trialPalette[3 * first + 1]
                                                        + trialPalette[3 * second + 1] * trialPalette[3 * second + 1]) / 4);
                                                outB = (int) Math.sqrt((3 * trialPalette[3 * first + 2]
                                                        * trialPalette[3 * first + 2]
                                                        + trialPalette[3 * second + 2] * trialPalette[3 * second + 2]) / 4);
                                            } else if (ratio == 75) {
                                                outR = (int) Math.sqrt((trialPalette[3 * first] * trialPalette[3 * first]
                                                        + 3 * trialPalette[3 * second] * trialPalette[3 * second]) / 4);
                                                outG = (int) Math.sqrt((trialPalette[3 * first + 1]
                                                        * trialPalette[3 * first + 1]
                                                        + 3 * trialPalette[3 * second + 1] * trialPalette[3 * second + 1])
                                                        / 4);
                                                outB = (int) Math.sqrt((trialPalette[3 * first + 2]
                                                        * trialPalette[3 * first + 2]
                                                        + 3 * trialPalette[3 * second + 2] * trialPalette[3 * second + 2])
                                                        / 4);
                                            } else {
                                                outR = (int) Math.sqrt((trialPalette[3 * first] * trialPalette[3 * first]
                                                        + trialPalette[3 * second] * trialPalette[3 * second]) / 2);
                                                outG = (int) Math.sqrt((trialPalette[3 * first + 1]
                                                        * trialPalette[3 * first + 1]
                                                        + trialPalette[3 * second + 1] * trialPalette[3 * second + 1]) / 2);
                                                outB = (int) Math.sqrt((trialPalette[3 * first + 2]
                                                        * trialPalette[3 * first + 2]
                                                        + trialPalette[3 * second + 2] * trialPalette[3 * second + 2]) / 2);
                                            }
                                        } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 8) {
                                            int dithered;
                                            if (interlaced) {
                                                dithered = ditherPatternColor(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, 0, propagation, firstIndex);
                                            } else if (x > 0) {
                                                dithered = ditherPatternColor(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, 0, propagation, firstIndex);
                                            } else {
                                                dithered = ditherPatternColor(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, 0, propagation, firstIndex);
                                            }
                                            outR = dithered & 0xff;
                                            outG = dithered >> 8 & 0xff;
                                            outB = dithered >> 16 & 0xff;
                                        } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 9) {
                                            int dithered;
                                            if (interlaced) {
                                                dithered = ditherBlendColor(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, 0, propagation, firstIndex);
                                            } else if (x > 0) {
                                                dithered = ditherBlendColor(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, 0, propagation, firstIndex);
                                            } else {
                                                dithered = ditherBlendColor(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, 0, propagation, firstIndex);
                                            }
                                            outR = dithered & 0xff;
                                            outG = dithered >> 8 & 0xff;
                                            outB = dithered >> 16 & 0xff;
                                        } else {
                                            int index = findNearest(srcR, srcG, srcB, trialPalette,
                                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, true,
                                                    firstIndex);
                                            outR = trialPalette[3 * index];
                                            outG = trialPalette[3 * index + 1];
                                            outB = trialPalette[3 * index + 2];
                                        }
                                        int curRgb = workImage.getRGB(x, y);
                                        int curReducedRgb = reducedImage.getRGB(x, y);
                                        int curR = curRgb >> 16 & 0xff;
                                        int curG = curRgb >> 8 & 0xff;
                                        int curB = curRgb & 0xff;
                                        int curReducedR = curReducedRgb >> 16 & 0xff;
                                        int curReducedG = curReducedRgb >> 8 & 0xff;
                                        int curReducedB = curReducedRgb & 0xff;
                                        if (!directError && y != 0) {
                                            slotErrors[slot] += Math.abs(colorDistance(srcR, srcG, srcB, curReducedR,
                                                    curReducedG, curReducedB, true)
                                                    - colorDistance(outR, outG, outB, curR, curG, curB, true));
                                        } else {
                                            slotErrors[slot] += colorDistance(srcR, srcG, srcB, outR, outG, outB, true);
                                        }
                                    }
                                }
                            } else {
                                // Palette-only runs score whole rows with lineError. The last
                                // argument is the next row, chosen by the same rule as the second
                                // pass.
                                slotErrors[slot] = lineError(workImage, trialPalette, 2, errorOut, Boolean.valueOf(false),
                                        Boolean.valueOf(false), 0.0, y,
                                        interlaced.booleanValue() && y + 1 < workImage.getHeight()
                                                || !interlaced.booleanValue() && !directError.booleanValue() ? y + 1
                                                        : y);
                            }
                        }
                        // When the free slots exactly equal colorsPerLine, the slot is not chosen
                        // by error; the iterations walk through the free slots in order. With 16
                        // entries, 1 locked and 15 new per row, iterations 0 to 14 fill slots 1 to
                        // 15. Otherwise the slot whose removal cost least is replaced, and ties
                        // keep the lower slot.
                        for (int slot = lockedColors; slot < this.paletteSize; slot++) {
                            if (colorsPerLine + lockedColors == this.paletteSize) {
                                bestSlot = iteration + lockedColors;
                            } else if (slotErrors[slot] < slotErrors[bestSlot]) {
                                bestSlot = slot;
                            }
                        }
                        // try every candidate color in the chosen slot
                        double[] candidateErrors = new double[lineColorCount];
                        int bestCandidate = 0;
                        for (int cand = 0; cand < lineColorCount; cand++) {
                            // Each candidate is written straight into workPalette, so after this
                            // loop the slot holds the last candidate tried, not the best. The
                            // winner is written back only after the minimum is found below.
                            workPalette[3 * bestSlot] = candidates[3 * cand];
                            workPalette[3 * bestSlot + 1] = candidates[3 * cand + 1];
                            workPalette[3 * bestSlot + 2] = candidates[3 * cand + 2];
                            if (ham8) {
                                for (int k = 0; k < 32; k++) {
                                    int red = workPalette[3 * k];
                                    int green = workPalette[3 * k + 1];
                                    int blue = workPalette[3 * k + 2];
                                    int halfRed = !agaMode ? to4Bit(red / 2) : red / 2;
                                    int halfGreen = !agaMode ? to4Bit(green / 2) : green / 2;
                                    int halfBlue = !agaMode ? to4Bit(blue / 2) : blue / 2;
                                    workPalette[3 * (k + 32)] = halfRed;
                                    workPalette[3 * (k + 32) + 1] = halfGreen;
                                    workPalette[3 * (k + 32) + 2] = halfBlue;
                                }
                            }
                            int lastR = -1;
                            int lastG = -1;
                            int lastB = -1;
                            int lastResult = -1;
                            int colorCount = ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize;
                            double[][] candidateWeights = new double[colorCount][colorCount];
                            if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 6) {
                                for (int first = 0; first < colorCount; first++) {
                                    for (int second = 0; second < colorCount; second++) {
                                        if (first > second) {
                                            candidateWeights[first][second] = colorDifference(workPalette[3 * first],
                                                    workPalette[3 * first + 1], workPalette[3 * first + 2],
                                                    workPalette[3 * second], workPalette[3 * second + 1],
                                                    workPalette[3 * second + 2]) * 0.05;
                                        }
                                    }
                                }
                            }
                            if (!palettesOnly) {
                                for (int x = xStart; x < xEnd; x++) {
                                    int rgb = workImage.getRGB(x, y);
                                    int srcR = rgb >> 16 & 0xff;
                                    int srcG = rgb >> 8 & 0xff;
                                    int srcB = rgb & 0xff;
                                    int outR;
                                    int outG;
                                    int outB;
                                    if (ditheringEnabled && !palettesOnly
                                            && (ditherBox.getSelectedIndex() == 6 || ditherBox.getSelectedIndex() == 10)) {
                                        int pair;
                                        // Within one candidate the palette is fixed, so a run of
                                        // equal source pixels can reuse the previous result. The
                                        // -1 start values cannot match a channel in 0 to 255.
                                        if (lastR == srcR && lastG == srcG && lastB == srcB) {
                                            pair = lastResult;
                                        } else {
                                            pair = findBestPair(srcR, srcG, srcB, workPalette,
                                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y,
                                                    candidateWeights, firstIndex);
                                            lastR = srcR;
                                            lastG = srcG;
                                            lastB = srcB;
                                            lastResult = pair;
                                        }
                                        int first = pair & 0xff;
                                        int second = pair >> 8 & 0xff;
                                        outR = (int) Math.sqrt((workPalette[3 * first] * workPalette[3 * first]
                                                + workPalette[3 * second] * workPalette[3 * second]) / 2);
                                        outG = (int) Math.sqrt((workPalette[3 * first + 1] * workPalette[3 * first + 1]
                                                + workPalette[3 * second + 1] * workPalette[3 * second + 1]) / 2);
                                        outB = (int) Math.sqrt((workPalette[3 * first + 2] * workPalette[3 * first + 2]
                                                + workPalette[3 * second + 2] * workPalette[3 * second + 2]) / 2);
                                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 7) {
                                        int mix;
                                        if (lastR == srcR && lastG == srcG && lastB == srcB) {
                                            mix = lastResult;
                                        } else {
                                            mix = findBestMix(srcR, srcG, srcB, workPalette,
                                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y,
                                                    firstIndex);
                                            lastR = srcR;
                                            lastG = srcG;
                                            lastB = srcB;
                                            lastResult = mix;
                                        }
                                        int first = mix & 0xff;
                                        int second = mix >> 8 & 0xff;
                                        int ratio = mix >> 16 & 0xff;
                                        if (ratio == 25) {
                                            outR = (int) Math.sqrt((3 * workPalette[3 * first] * workPalette[3 * first]
                                                    + workPalette[3 * second] * workPalette[3 * second]) / 4);
                                            outG = (int) Math.sqrt((3 * workPalette[3 * first + 1]
                                                    * workPalette[3 * first + 1]
                                                    + workPalette[3 * second + 1] * workPalette[3 * second + 1]) / 4);
                                            outB = (int) Math.sqrt((3 * workPalette[3 * first + 2]
                                                    * workPalette[3 * first + 2]
                                                    + workPalette[3 * second + 2] * workPalette[3 * second + 2]) / 4);
                                        } else if (ratio == 75) {
                                            outR = (int) Math.sqrt((workPalette[3 * first] * workPalette[3 * first]
                                                    + 3 * workPalette[3 * second] * workPalette[3 * second]) / 4);
                                            outG = (int) Math.sqrt((workPalette[3 * first + 1] * workPalette[3 * first + 1]
                                                    + 3 * workPalette[3 * second + 1] * workPalette[3 * second + 1]) / 4);
                                            outB = (int) Math.sqrt((workPalette[3 * first + 2] * workPalette[3 * first + 2]
                                                    + 3 * workPalette[3 * second + 2] * workPalette[3 * second + 2]) / 4);
                                        } else {
                                            outR = (int) Math.sqrt((workPalette[3 * first] * workPalette[3 * first]
                                                    + workPalette[3 * second] * workPalette[3 * second]) / 2);
                                            outG = (int) Math.sqrt((workPalette[3 * first + 1] * workPalette[3 * first + 1]
                                                    + workPalette[3 * second + 1] * workPalette[3 * second + 1]) / 2);
                                            outB = (int) Math.sqrt((workPalette[3 * first + 2] * workPalette[3 * first + 2]
                                                    + workPalette[3 * second + 2] * workPalette[3 * second + 2]) / 2);
                                        }
                                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 8) {
                                        int dithered = ditherPatternColor(srcR, srcG, srcB, workPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 9) {
                                        int dithered = ditherBlendColor(srcR, srcG, srcB, workPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else {
                                        int index = findNearest(srcR, srcG, srcB, workPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, true,
                                                firstIndex);
                                        outR = workPalette[3 * index];
                                        outG = workPalette[3 * index + 1];
                                        outB = workPalette[3 * index + 2];
                                    }
                                    int prevRgb = workImage.getRGB(x, y > 0 ? y - 1 : y);
                                    int prevReducedRgb = reducedImage.getRGB(x, y > 0 ? y - 1 : y);
                                    int prevR = prevRgb >> 16 & 0xff;
                                    int prevG = prevRgb >> 8 & 0xff;
                                    int prevB = prevRgb & 0xff;
                                    int prevReducedR = prevReducedRgb >> 16 & 0xff;
                                    int prevReducedG = prevReducedRgb >> 8 & 0xff;
                                    int prevReducedB = prevReducedRgb & 0xff;
                                    if (!directError && y != 0) {
                                        candidateErrors[cand] += Math.abs(colorDistance(srcR, srcG, srcB, prevReducedR,
                                                prevReducedG, prevReducedB, true)
                                                - colorDistance(outR, outG, outB, prevR, prevG, prevB, true));
                                    } else {
                                        candidateErrors[cand] += colorDistance(srcR, srcG, srcB, outR, outG, outB, true);
                                    }
                                }
                                // The second pass gets its own cache because it reads different
                                // pixels than the first pass.
                                int cachedR = -1;
                                int cachedG = -1;
                                int cachedB = -1;
                                int cachedResult = -1;
                                if (interlaced && y + 1 < workImage.getHeight() || !interlaced && !directError) {
                                    for (int x = xStart; x < xEnd; x++) {
                                        int rgb;
                                        if (interlaced) {
                                            rgb = workImage.getRGB(x, y + 1);
                                        } else if (x > 0) {
                                            rgb = workImage.getRGB(x - 1, y);
                                        } else {
                                            rgb = workImage.getRGB(x, y);
                                        }
                                        int srcR = rgb >> 16 & 0xff;
                                        int srcG = rgb >> 8 & 0xff;
                                        int srcB = rgb & 0xff;
                                        int outR;
                                        int outG;
                                        int outB;
                                        if (ditheringEnabled && !palettesOnly && (ditherBox.getSelectedIndex() == 6
                                                || ditherBox.getSelectedIndex() == 10)) {
                                            int pair;
                                            if (cachedR == srcR && cachedG == srcG && cachedB == srcB) {
                                                pair = cachedResult;
                                            } else {
                                                if (interlaced) {
                                                    pair = findBestPair(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x, y + 1, candidateWeights, firstIndex);
                                                } else if (x > 0) {
                                                    pair = findBestPair(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x - 1, y, candidateWeights, firstIndex);
                                                } else {
                                                    pair = findBestPair(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x, y, candidateWeights, firstIndex);
                                                }
                                                cachedR = srcR;
                                                cachedG = srcG;
                                                cachedB = srcB;
                                                cachedResult = pair;
                                            }
                                            int first = pair & 0xff;
                                            int second = pair >> 8 & 0xff;
                                            outR = (int) Math.sqrt((workPalette[3 * first] * workPalette[3 * first]
                                                    + workPalette[3 * second] * workPalette[3 * second]) / 2);
                                            outG = (int) Math.sqrt((workPalette[3 * first + 1] * workPalette[3 * first + 1]
                                                    + workPalette[3 * second + 1] * workPalette[3 * second + 1]) / 2);
                                            outB = (int) Math.sqrt((workPalette[3 * first + 2] * workPalette[3 * first + 2]
                                                    + workPalette[3 * second + 2] * workPalette[3 * second + 2]) / 2);
                                        } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 7) {
                                            int mix;
                                            if (cachedR == srcR && cachedG == srcG && cachedB == srcB) {
                                                mix = cachedResult;
                                            } else {
                                                if (interlaced) {
                                                    mix = findBestMix(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x, y + 1, firstIndex);
                                                } else if (x > 0) {
                                                    mix = findBestMix(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x - 1, y, firstIndex);
                                                } else {
                                                    mix = findBestMix(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x, y, firstIndex);
                                                }
                                                cachedR = srcR;
                                                cachedG = srcG;
                                                cachedB = srcB;
                                                cachedResult = mix;
                                            }
                                            int first = mix & 0xff;
                                            int second = mix >> 8 & 0xff;
                                            int ratio = mix >> 16 & 0xff;
                                            if (ratio == 25) {
                                                outR = (int) Math.sqrt((3 * workPalette[3 * first] * workPalette[3 * first]
                                                        + workPalette[3 * second] * workPalette[3 * second]) / 4);
                                                outG = (int) Math.sqrt((3 * workPalette[3 * first + 1]
                                                        * workPalette[3 * first + 1]
                                                        + workPalette[3 * second + 1] * workPalette[3 * second + 1]) / 4);
                                                outB = (int) Math.sqrt((3 * workPalette[3 * first + 2]
                                                        * workPalette[3 * first + 2]
                                                        + workPalette[3 * second + 2] * workPalette[3 * second + 2]) / 4);
                                            } else if (ratio == 75) {
                                                outR = (int) Math.sqrt((workPalette[3 * first] * workPalette[3 * first]
                                                        + 3 * workPalette[3 * second] * workPalette[3 * second]) / 4);
                                                outG = (int) Math.sqrt((workPalette[3 * first + 1]
                                                        * workPalette[3 * first + 1]
                                                        + 3 * workPalette[3 * second + 1] * workPalette[3 * second + 1])
                                                        / 4);
                                                outB = (int) Math.sqrt((workPalette[3 * first + 2]
                                                        * workPalette[3 * first + 2]
                                                        + 3 * workPalette[3 * second + 2] * workPalette[3 * second + 2])
                                                        / 4);
                                            } else {
                                                outR = (int) Math.sqrt((workPalette[3 * first] * workPalette[3 * first]
                                                        + workPalette[3 * second] * workPalette[3 * second]) / 2);
                                                outG = (int) Math.sqrt((workPalette[3 * first + 1]
                                                        * workPalette[3 * first + 1]
                                                        + workPalette[3 * second + 1] * workPalette[3 * second + 1]) / 2);
                                                outB = (int) Math.sqrt((workPalette[3 * first + 2]
                                                        * workPalette[3 * first + 2]
                                                        + workPalette[3 * second + 2] * workPalette[3 * second + 2]) / 2);
                                            }
                                        } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 8) {
                                            int dithered;
                                            if (interlaced) {
                                                dithered = ditherPatternColor(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, 0, propagation, firstIndex);
                                            } else if (x > 0) {
                                                dithered = ditherPatternColor(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, 0, propagation, firstIndex);
                                            } else {
                                                dithered = ditherPatternColor(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, 0, propagation, firstIndex);
                                            }
                                            outR = dithered & 0xff;
                                            outG = dithered >> 8 & 0xff;
                                            outB = dithered >> 16 & 0xff;
                                        } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 9) {
                                            int dithered;
                                            if (interlaced) {
                                                dithered = ditherBlendColor(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, 0, propagation, firstIndex);
                                            } else if (x > 0) {
                                                dithered = ditherBlendColor(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, 0, propagation, firstIndex);
                                            } else {
                                                dithered = ditherBlendColor(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, 0, propagation, firstIndex);
                                            }
                                            outR = dithered & 0xff;
                                            outG = dithered >> 8 & 0xff;
                                            outB = dithered >> 16 & 0xff;
                                        } else {
                                            int index = findNearest(srcR, srcG, srcB, workPalette,
                                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, true,
                                                    firstIndex);
                                            outR = workPalette[3 * index];
                                            outG = workPalette[3 * index + 1];
                                            outB = workPalette[3 * index + 2];
                                        }
                                        int curRgb = workImage.getRGB(x, y);
                                        int curReducedRgb = reducedImage.getRGB(x, y);
                                        int curR = curRgb >> 16 & 0xff;
                                        int curG = curRgb >> 8 & 0xff;
                                        int curB = curRgb & 0xff;
                                        int curReducedR = curReducedRgb >> 16 & 0xff;
                                        int curReducedG = curReducedRgb >> 8 & 0xff;
                                        int curReducedB = curReducedRgb & 0xff;
                                        if (!directError && y != 0) {
                                            candidateErrors[cand] += Math.abs(colorDistance(srcR, srcG, srcB,
                                                    curReducedR, curReducedG, curReducedB, true)
                                                    - colorDistance(outR, outG, outB, curR, curG, curB, true));
                                        } else {
                                            candidateErrors[cand] += colorDistance(srcR, srcG, srcB, outR, outG, outB,
                                                    true);
                                        }
                                    }
                                }
                            } else {
                                candidateErrors[cand] = lineError(workImage, workPalette, 2, errorOut,
                                        Boolean.valueOf(false), Boolean.valueOf(false), 0.0, y,
                                        interlaced.booleanValue() && y + 1 < workImage.getHeight()
                                                || !interlaced.booleanValue() && !directError.booleanValue() ? y + 1
                                                        : y);
                            }
                        }
                        // The strict comparison keeps the lowest index among equal errors, and
                        // that index is what the early stop compares.
                        for (int cand = 0; cand < lineColorCount; cand++) {
                            if (candidateErrors[cand] < candidateErrors[bestCandidate]) {
                                bestCandidate = cand;
                            }
                        }
                        // stop early when the same candidate wins twice in a row
                        if (bestCandidate == previousChoice) {
                            // Setting the counter to colorsPerLine ends the loop after this
                            // iteration, once the winner has been stored below.
                            iteration = colorsPerLine;
                        } else {
                            previousChoice = bestCandidate;
                        }
                        // This overwrites whatever the last trial left in the slot, so it must
                        // stay after the search loop.
                        workPalette[3 * bestSlot] = candidates[3 * bestCandidate];
                        workPalette[3 * bestSlot + 1] = candidates[3 * bestCandidate + 1];
                        workPalette[3 * bestSlot + 2] = candidates[3 * bestCandidate + 2];
                        if (ham8) {
                            for (int k = 0; k < 32; k++) {
                                int red = workPalette[3 * k];
                                int green = workPalette[3 * k + 1];
                                int blue = workPalette[3 * k + 2];
                                int halfRed = !agaMode ? to4Bit(red / 2) : red / 2;
                                int halfGreen = !agaMode ? to4Bit(green / 2) : green / 2;
                                int halfBlue = !agaMode ? to4Bit(blue / 2) : blue / 2;
                                workPalette[3 * (k + 32)] = halfRed;
                                workPalette[3 * (k + 32) + 1] = halfGreen;
                                workPalette[3 * (k + 32) + 2] = halfBlue;
                            }
                        }
                    }
                    // From here on candidates is the full working palette, which the store below
                    // copies into palette.
                    candidates = new int[ham8.booleanValue() ? 6 * this.paletteSize : 3 * this.paletteSize];
                    for (int k = 0; k < candidates.length; k++) {
                        candidates[k] = workPalette[k];
                    }
                } else if (!ocsColorsCheck.isSelected() && !atariMode && (y % 2 == 0 || !interlaced)
                        && lineColors.size() <= this.paletteSize - lockedColors
                        && colorsPerLine == this.paletteSize - lockedColors) {
                    // The row's colors fit the free slots, so they are copied in after the locked
                    // entries; for ham8 the halves go 96 values (32 entries) further on. Unused
                    // slots keep the previous row's values.
                    for (int k = 0; k < candidates.length; k++) {
                        workPalette[k + lockedColors * 3] = candidates[k];
                        if (ham8) {
                            workPalette[k + lockedColors * 3 + 96] = !agaMode ? to4Bit(candidates[k] / 2)
                                    : candidates[k] / 2;
                        }
                    }
                    candidates = new int[ham8.booleanValue() ? 6 * this.paletteSize : 3 * this.paletteSize];
                    for (int k = 0; k < candidates.length; k++) {
                        candidates[k] = workPalette[k];
                    }
                    if (this.frame.isVisible()) {
                        System.out.println("palette copied");
                    }
                }
                // agaMode may have been forced on before the loop when OCS colors are off, so the
                // first row was gathered and matched at full depth. From here on it follows the
                // platform again. The stored palette, and every later row, therefore go through
                // to4Bit unless the platform is 37 or atari mode is on.
                agaMode = platform == 37;
                // Odd interlaced rows skip this store and keep the palette of the row above. Their
                // palette-image rows repeat it and record no change.
                if (y % 2 == 0 || !interlaced) {
                    if (y == 0) {
                        for (int k = 0; k < basePalette.length; k++) {
                            // The first row's palette becomes basePalette, which is written as
                            // CMAP.
                            basePalette[k] = !atariMode && !agaMode ? to4Bit(candidates[k]) : candidates[k];
                        }
                    }
                    for (int k = 0; k < candidates.length; k++) {
                        palette[k] = !atariMode && !agaMode ? to4Bit(candidates[k]) : candidates[k];
                        workPalette[k] = !atariMode && !agaMode ? to4Bit(candidates[k]) : candidates[k];
                    }
                    // Entries past the current palette are zeroed, so the palette image holds no
                    // stale values.
                    for (int k = candidates.length; k < palette.length; k++) {
                        palette[k] = 0;
                    }
                }
                long now = System.currentTimeMillis();
                double percent = 100.0 * y / height;
                if (percent >= 1.0 && y % 2 == 0) {
                    // Remaining time is elapsed × (100 − p) / p: 25% after 20 s gives 60 s, shown
                    // as "25% | 1:00". It is updated on even rows from 1% on.
                    int secondsLeft = (int) ((100.0 - percent) / percent * ((now - startTime) / 1000.0F));
                    String progress = new StringBuilder(String.valueOf(100 * y / height)).append("% | ")
                            .append(secondsLeft / 60).append(":").append(format.format(secondsLeft % 60)).toString();
                    this.frame.setTitle(progress);
                    if (!Thread.currentThread().isInterrupted()) {
                        progressLabel.setText(progress);
                    }
                    if ((int) percent != lastPercent) {
                        lastPercent = (int) percent;
                        if (this.frame.isVisible()) {
                            System.out.println(new StringBuilder(String.valueOf(100 * y / height)).append("%")
                                    .toString());
                        }
                    }
                }
                if (percent >= 1.0 && !palettesOnly && y % 2 == 0 && !quietMode) {
                    previewLabel.setText("");
                    previewLabel.setIcon(new ImageIcon(outputImage));
                }
                // This row of the palette image records the palette in force for it; the PCHG scan
                // compares consecutive rows.
                for (int k = 0; k < (ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize); k++) {
                    paletteImage.setRGB(k, y, new Color(palette[3 * k], palette[3 * k + 1], palette[3 * k + 2]).getRGB());
                }
                for (int x = xStart; x < xEnd; x++) {
                    Color color = new Color(workImage.getRGB(x, y));
                    int ditherOffset = orderedDither * (int) (0.26153846153846155 * ditherMatrix[(x & 7) * 8 + (y & 7)]);
                    // The target is the source pixel plus the ordered-dither offset plus error
                    // carried down from the previous row, clamped to 0..255. The variable-weight
                    // table below is indexed with these values, so they must stay within that
                    // range.
                    int targetR = color.getRed() + ditherOffset + curErrR[x];
                    if (targetR > 255) {
                        targetR = 255;
                    }
                    if (targetR < 0) {
                        targetR = 0;
                    }
                    int targetG = color.getGreen() + ditherOffset + curErrG[x];
                    if (targetG > 255) {
                        targetG = 255;
                    }
                    if (targetG < 0) {
                        targetG = 0;
                    }
                    int targetB = color.getBlue() + ditherOffset + curErrB[x];
                    if (targetB > 255) {
                        targetB = 255;
                    }
                    if (targetB < 0) {
                        targetB = 0;
                    }
                    int chosen;
                    // workImage receives the color the eye should see, the mix of two entries,
                    // which later rows and error scores compare against. outputImage receives the
                    // single palette entry actually stored. In the nearest-color mode both receive
                    // the same color.
                    if (ditheringEnabled && !palettesOnly
                            && (ditherBox.getSelectedIndex() == 6 || ditherBox.getSelectedIndex() == 10)) {
                        int pair = findFinalPair(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        int first = pair & 0xff;
                        int second = pair >> 8 & 0xff;
                        int mixR = (int) Math.sqrt((palette[3 * first] * palette[3 * first]
                                + palette[3 * second] * palette[3 * second]) / 2);
                        int mixG = (int) Math.sqrt((palette[3 * first + 1] * palette[3 * first + 1]
                                + palette[3 * second + 1] * palette[3 * second + 1]) / 2);
                        int mixB = (int) Math.sqrt((palette[3 * first + 2] * palette[3 * first + 2]
                                + palette[3 * second + 2] * palette[3 * second + 2]) / 2);
                        workImage.setRGB(x, y, new Color(mixR, mixG, mixB).getRGB());
                        // Index 10 shares the pair search with index 6, but picks the stored entry
                        // with pickAlternatingIndex instead of pickPairIndex.
                        if (ditherBox.getSelectedIndex() == 10) {
                            chosen = pickAlternatingIndex(targetR, targetG, targetB, palette,
                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        } else {
                            chosen = pickPairIndex(targetR, targetG, targetB, palette,
                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        }
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 7) {
                        int mix = findBestMix(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        int first = mix & 0xff;
                        int second = mix >> 8 & 0xff;
                        int ratio = mix >> 16 & 0xff;
                        int mixR;
                        int mixG;
                        int mixB;
                        if (ratio == 25) {
                            mixR = (int) Math.sqrt((3 * palette[3 * first] * palette[3 * first]
                                    + palette[3 * second] * palette[3 * second]) / 4);
                            mixG = (int) Math.sqrt((3 * palette[3 * first + 1] * palette[3 * first + 1]
                                    + palette[3 * second + 1] * palette[3 * second + 1]) / 4);
                            mixB = (int) Math.sqrt((3 * palette[3 * first + 2] * palette[3 * first + 2]
                                    + palette[3 * second + 2] * palette[3 * second + 2]) / 4);
                        } else if (ratio == 75) {
                            mixR = (int) Math.sqrt((palette[3 * first] * palette[3 * first]
                                    + 3 * palette[3 * second] * palette[3 * second]) / 4);
                            mixG = (int) Math.sqrt((palette[3 * first + 1] * palette[3 * first + 1]
                                    + 3 * palette[3 * second + 1] * palette[3 * second + 1]) / 4);
                            mixB = (int) Math.sqrt((palette[3 * first + 2] * palette[3 * first + 2]
                                    + 3 * palette[3 * second + 2] * palette[3 * second + 2]) / 4);
                        } else {
                            mixR = (int) Math.sqrt((palette[3 * first] * palette[3 * first]
                                    + palette[3 * second] * palette[3 * second]) / 2);
                            mixG = (int) Math.sqrt((palette[3 * first + 1] * palette[3 * first + 1]
                                    + palette[3 * second + 1] * palette[3 * second + 1]) / 2);
                            mixB = (int) Math.sqrt((palette[3 * first + 2] * palette[3 * first + 2]
                                    + palette[3 * second + 2] * palette[3 * second + 2]) / 2);
                        }
                        workImage.setRGB(x, y, new Color(mixR, mixG, mixB).getRGB());
                        chosen = pickMixIndex(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 8) {
                        int dithered = ditherPatternColor(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        workImage.setRGB(x, y,
                                new Color(dithered & 0xff, dithered >> 8 & 0xff, dithered >> 16 & 0xff).getRGB());
                        chosen = ditherPatternIndex(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 9) {
                        int dithered = ditherBlendColor(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        workImage.setRGB(x, y,
                                new Color(dithered & 0xff, dithered >> 8 & 0xff, dithered >> 16 & 0xff).getRGB());
                        chosen = ditherBlendIndex(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else {
                        chosen = findNearest(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, true, firstIndex);
                        workImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    }
                    // pixelIndices is what the BODY chunk encodes, so it must hold the palette
                    // index, not the color.
                    pixelIndices[x][y] = chosen;
                    if (reserveColor0 && chosen == 0 && this.frame.isVisible()) {
                        System.out.println("ERROR");
                    }
                    // Error is measured against the stored entry, not the displayed mix, and
                    // scaled by propagation. Target 200, entry 180 and propagation 0.75 give 15.
                    double errR = propagation * (targetR - palette[3 * chosen]);
                    double errG = propagation * (targetG - palette[3 * chosen + 1]);
                    double errB = propagation * (targetB - palette[3 * chosen + 2]);
                    // Floyd-Steinberg style diffusion
                    if (ditheringEnabled && !palettesOnly
                            && (ditherBox.getSelectedIndex() == 1 || ditherBox.getSelectedIndex() == 5)) {
                        // The right neighbour is changed in workImage directly, so its own target
                        // already includes the error; the outputImage write is replaced when that
                        // pixel is processed. An error of 16 adds 7 to the right pixel.
                        if (x < width - 1) {
                            int rgb = workImage.getRGB(x + 1, y);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 7.0 * (errR / 16.0));
                            int newG = (int) (green + 7.0 * (errG / 16.0));
                            int newB = (int) (blue + 7.0 * (errB / 16.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 1, y, newRgb);
                            outputImage.setRGB(x + 1, y, newRgb);
                        }
                        if (x > 0 && y < height - 1) {
                            int rgb = workImage.getRGB(x - 1, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            // Shares for the row below go to nextErr and reach those pixels only
                            // when the rows swap. Each addition is truncated to int, so small
                            // errors vanish: an error of 5 gives 3 × 5 / 16 = 0.94, which becomes
                            // 0.
                            nextErrR[x - 1] = (int) (nextErrR[x - 1] + 3.0 * (errR / 16.0));
                            nextErrG[x - 1] = (int) (nextErrG[x - 1] + 3.0 * (errG / 16.0));
                            nextErrB[x - 1] = (int) (nextErrB[x - 1] + 3.0 * (errB / 16.0));
                        }
                        if (y < height - 1) {
                            int rgb = workImage.getRGB(x, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x] = (int) (nextErrR[x] + 5.0 * (errR / 16.0));
                            nextErrG[x] = (int) (nextErrG[x] + 5.0 * (errG / 16.0));
                            nextErrB[x] = (int) (nextErrB[x] + 5.0 * (errB / 16.0));
                        }
                        if (x < width - 1 && y < height - 1) {
                            int rgb = workImage.getRGB(x + 1, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x + 1] = (int) (nextErrR[x + 1] + errR / 16.0);
                            nextErrG[x + 1] = (int) (nextErrG[x + 1] + errG / 16.0);
                            nextErrB[x + 1] = (int) (nextErrB[x + 1] + errB / 16.0);
                        }
                    }
                    // Jarvis-Judice-Ninke style diffusion
                    if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 2) {
                        // Unlike the row-buffer modes, all twelve shares are written straight into
                        // workImage, including the two rows below. Those rows' collected colors
                        // and palette search therefore already see the diffused values. The
                        // weights, out of 48, are 7 and 5 on this row, 3 5 7 5 3 on the next row
                        // and 1 3 5 3 1 on the row after.
                        if (x < width - 1) {
                            int rgb = workImage.getRGB(x + 1, y);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 7.0 * (errR / 48.0));
                            int newG = (int) (green + 7.0 * (errG / 48.0));
                            int newB = (int) (blue + 7.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 1, y, newRgb);
                            outputImage.setRGB(x + 1, y, newRgb);
                        }
                        if (x > 0 && y < height - 1) {
                            int rgb = workImage.getRGB(x - 1, y + 1);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 5.0 * (errR / 48.0));
                            int newG = (int) (green + 5.0 * (errG / 48.0));
                            int newB = (int) (blue + 5.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x - 1, y + 1, newRgb);
                            outputImage.setRGB(x - 1, y + 1, newRgb);
                        }
                        if (y < height - 1) {
                            int rgb = workImage.getRGB(x, y + 1);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 7.0 * (errR / 48.0));
                            int newG = (int) (green + 7.0 * (errG / 48.0));
                            int newB = (int) (blue + 7.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x, y + 1, newRgb);
                            outputImage.setRGB(x, y + 1, newRgb);
                        }
                        if (x < width - 1 && y < height - 1) {
                            int rgb = workImage.getRGB(x + 1, y + 1);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 5.0 * (errR / 48.0));
                            int newG = (int) (green + 5.0 * (errG / 48.0));
                            int newB = (int) (blue + 5.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 1, y + 1, newRgb);
                            outputImage.setRGB(x + 1, y + 1, newRgb);
                        }
                        if (x < width - 2) {
                            int rgb = workImage.getRGB(x + 2, y);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 5.0 * (errR / 48.0));
                            int newG = (int) (green + 5.0 * (errG / 48.0));
                            int newB = (int) (blue + 5.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 2, y, newRgb);
                            outputImage.setRGB(x + 2, y, newRgb);
                        }
                        if (x < width - 2 && y < height - 1) {
                            int rgb = workImage.getRGB(x + 2, y + 1);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 3.0 * (errR / 48.0));
                            int newG = (int) (green + 3.0 * (errG / 48.0));
                            int newB = (int) (blue + 3.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 2, y + 1, newRgb);
                            outputImage.setRGB(x + 2, y + 1, newRgb);
                        }
                        if (x < width - 1 && y < height - 2) {
                            int rgb = workImage.getRGB(x + 1, y + 2);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 3.0 * (errR / 48.0));
                            int newG = (int) (green + 3.0 * (errG / 48.0));
                            int newB = (int) (blue + 3.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 1, y + 2, newRgb);
                            outputImage.setRGB(x + 1, y + 2, newRgb);
                        }
                        if (y < height - 2) {
                            int rgb = workImage.getRGB(x, y + 2);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 5.0 * (errR / 48.0));
                            int newG = (int) (green + 5.0 * (errG / 48.0));
                            int newB = (int) (blue + 5.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x, y + 2, newRgb);
                            outputImage.setRGB(x, y + 2, newRgb);
                        }
                        if (x > 0 && y < height - 2) {
                            int rgb = workImage.getRGB(x - 1, y + 2);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 3.0 * (errR / 48.0));
                            int newG = (int) (green + 3.0 * (errG / 48.0));
                            int newB = (int) (blue + 3.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x - 1, y + 2, newRgb);
                            outputImage.setRGB(x - 1, y + 2, newRgb);
                        }
                        if (x > 1 && y < height - 1) {
                            int rgb = workImage.getRGB(x - 2, y + 1);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 3.0 * (errR / 48.0));
                            int newG = (int) (green + 3.0 * (errG / 48.0));
                            int newB = (int) (blue + 3.0 * (errB / 48.0));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x - 2, y + 1, newRgb);
                            outputImage.setRGB(x - 2, y + 1, newRgb);
                        }
                        if (x > 1 && y < height - 2) {
                            int rgb = workImage.getRGB(x - 2, y + 2);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + errR / 48.0);
                            int newG = (int) (green + errG / 48.0);
                            int newB = (int) (blue + errB / 48.0);
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x - 2, y + 2, newRgb);
                            outputImage.setRGB(x - 2, y + 2, newRgb);
                        }
                        if (x < width - 2 && y < height - 2) {
                            int rgb = workImage.getRGB(x + 2, y + 2);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + errR / 48.0);
                            int newG = (int) (green + errG / 48.0);
                            int newB = (int) (blue + errB / 48.0);
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 2, y + 2, newRgb);
                            outputImage.setRGB(x + 2, y + 2, newRgb);
                        }
                    }
                    if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 3) {
                        // Index 3 sends half the error to the right and a quarter each below-left
                        // and below, so the shares sum to the whole error. At the left edge the
                        // below-left quarter is dropped.
                        if (x < width - 1) {
                            int rgb = workImage.getRGB(x + 1, y);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 0.5 * errR);
                            int newG = (int) (green + 0.5 * errG);
                            int newB = (int) (blue + 0.5 * errB);
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 1, y, newRgb);
                            outputImage.setRGB(x + 1, y, newRgb);
                        }
                        if (x > 0 && y < height - 1) {
                            int rgb = workImage.getRGB(x - 1, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x - 1] = (int) (nextErrR[x - 1] + errR / 4.0);
                            nextErrG[x - 1] = (int) (nextErrG[x - 1] + errG / 4.0);
                            nextErrB[x - 1] = (int) (nextErrB[x - 1] + errB / 4.0);
                        }
                        if (y < height - 1) {
                            int rgb = workImage.getRGB(x, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x] = (int) (nextErrR[x] + errR / 4.0);
                            nextErrG[x] = (int) (nextErrG[x] + errG / 4.0);
                            nextErrB[x] = (int) (nextErrB[x] + errB / 4.0);
                        }
                    }
                    // diffusion with weights that depend on the channel value
                    if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 11) {
                        if (x < width - 1) {
                            int rgb = workImage.getRGB(x + 1, y);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            // Weights are chosen by each channel's own target, so the red, green
                            // and blue of one pixel can spread differently. Targets run 0..255, so
                            // the table must hold 1024 values.
                            int newR = (int) (red + variableErrorWeights[targetR * 4]
                                    * (errR / (float) variableErrorWeights[targetR * 4 + 3]));
                            int newG = (int) (green + variableErrorWeights[targetG * 4]
                                    * (errG / (float) variableErrorWeights[targetG * 4 + 3]));
                            int newB = (int) (blue + variableErrorWeights[targetB * 4]
                                    * (errB / (float) variableErrorWeights[targetB * 4 + 3]));
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 1, y, newRgb);
                            outputImage.setRGB(x + 1, y, newRgb);
                        }
                        if (x > 0 && y < height - 1) {
                            int rgb = workImage.getRGB(x - 1, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x - 1] = (int) (nextErrR[x - 1] + variableErrorWeights[targetR * 4 + 1]
                                    * (errR / (float) variableErrorWeights[targetR * 4 + 3]));
                            nextErrG[x - 1] = (int) (nextErrG[x - 1] + variableErrorWeights[targetG * 4 + 1]
                                    * (errG / (float) variableErrorWeights[targetG * 4 + 3]));
                            nextErrB[x - 1] = (int) (nextErrB[x - 1] + variableErrorWeights[targetB * 4 + 1]
                                    * (errB / (float) variableErrorWeights[targetB * 4 + 3]));
                        }
                        if (y < height - 1) {
                            int rgb = workImage.getRGB(x, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x] = (int) (nextErrR[x] + variableErrorWeights[targetR * 4 + 2]
                                    * (errR / (float) variableErrorWeights[targetR * 4 + 3]));
                            nextErrG[x] = (int) (nextErrG[x] + variableErrorWeights[targetG * 4 + 2]
                                    * (errG / (float) variableErrorWeights[targetG * 4 + 3]));
                            nextErrB[x] = (int) (nextErrB[x] + variableErrorWeights[targetB * 4 + 2]
                                    * (errB / (float) variableErrorWeights[targetB * 4 + 3]));
                        }
                    }
                    if (ditheringEnabled && !palettesOnly && ditherBox.getSelectedIndex() == 4) {
                        if (x < width - 1) {
                            int rgb = workImage.getRGB(x + 1, y);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            int newR = (int) (red + 0.5 * errR);
                            int newG = (int) (green + 0.5 * errG);
                            int newB = (int) (blue + 0.5 * errB);
                            if (newR < 0) {
                                newR = 0;
                            }
                            if (newR > 255) {
                                newR = 255;
                            }
                            if (newG < 0) {
                                newG = 0;
                            }
                            if (newG > 255) {
                                newG = 255;
                            }
                            if (newB < 0) {
                                newB = 0;
                            }
                            if (newB > 255) {
                                newB = 255;
                            }
                            int newRgb = new Color(newR, newG, newB).getRGB();
                            workImage.setRGB(x + 1, y, newRgb);
                            outputImage.setRGB(x + 1, y, newRgb);
                        }
                        // Index 4 matches index 3, except that only even rows pass error downward,
                        // so an odd row never feeds the even row after it.
                        if (x > 0 && y < height - 1 && y % 2 == 0) {
                            int rgb = workImage.getRGB(x - 1, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x - 1] = (int) (nextErrR[x - 1] + errR / 4.0);
                            nextErrG[x - 1] = (int) (nextErrG[x - 1] + errG / 4.0);
                            nextErrB[x - 1] = (int) (nextErrB[x - 1] + errB / 4.0);
                        }
                        if (y < height - 1 && y % 2 == 0) {
                            int rgb = workImage.getRGB(x, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x] = (int) (nextErrR[x] + errR / 4.0);
                            nextErrG[x] = (int) (nextErrG[x] + errG / 4.0);
                            nextErrB[x] = (int) (nextErrB[x] + errB / 4.0);
                        }
                    }
                }
            }
            // Interruption is checked once per row. The current row is completed, and the loop
            // ends by pushing y past the height. The steps after the loop still run, and the
            // palette PNG is still written.
            if (Thread.currentThread().isInterrupted()) {
                System.out.println("Self-destruct sequence requested...");
                y = workImage.getHeight();
            }
        }
        if (!palettesOnly && !quietMode) {
            previewLabel.setIcon(new ImageIcon(outputImage));
        }
        for (int i = 0; i < paletteButtons.length; i++) {
            Color background = paletteButtons[i].getBackground();
            int red = background.getRed();
            int green = background.getGreen();
            int blue = background.getBlue();
            if (!atariMode && !agaMode) {
                red = to4Bit(red);
                green = to4Bit(green);
                blue = to4Bit(blue);
            }
            paletteButtons[i].setBackground(new Color(red, green, blue));
            paletteButtons[i].repaint();
            palette[3 * i] = red;
            palette[3 * i + 1] = green;
            palette[3 * i + 2] = blue;
        }
        if (paletteLockToggle.isSelected()) {
            paletteLockState = 0;
        }
        if (atariMode) {
            if (this.frame.isVisible()) {
                System.out.println("testing if resulting colors are conformant to the atari palette");
            }
            for (int column = 0; column < paletteImage.getWidth(); column++) {
                for (int row = 0; row < paletteImage.getHeight(); row++) {
                    int rgb = paletteImage.getRGB(column, row);
                    Color color = new Color(rgb);
                    int found = 0;
                    for (int k = 0; k < atariPal.length / 3; k++) {
                        if (atariPal[3 * k] == color.getRed() && atariPal[3 * k + 1] == color.getGreen()
                                && atariPal[3 * k + 2] == color.getBlue()) {
                            found = 1;
                        }
                    }
                    if (found == 0 && this.frame.isVisible()) {
                        System.out.println(new StringBuilder(String.valueOf(color.getRed())).append(",")
                                .append(color.getGreen()).append(",").append(color.getBlue())
                                .append(" shouldn't be here").toString());
                    }
                }
                for (int row = 0; row < outputImage.getHeight(); row++) {
                    int rgb = paletteImage.getRGB(column, row);
                    Color color = new Color(rgb);
                    int found = 0;
                    for (int k = 0; k < atariPal.length / 3; k++) {
                        if (atariPal[3 * k] == color.getRed() && atariPal[3 * k + 1] == color.getGreen()
                                && atariPal[3 * k + 2] == color.getBlue()) {
                            found = 1;
                        }
                    }
                    if (found == 0 && this.frame.isVisible()) {
                        System.out.println(new StringBuilder(String.valueOf(color.getRed())).append(",")
                                .append(color.getGreen()).append(",").append(color.getBlue())
                                .append(" shouldn't be here").toString());
                    }
                }
            }
        }
        // The save dialog appears only in interactive, full runs. choices 1, 3 and 4 select IFF
        // saving, opening the image and opening the folder.
        if (!batchMode && !palettesOnly && !Thread.currentThread().isInterrupted()) {
            boolean[] choices = new boolean[5];
            SaveDialog saveDialog = new SaveDialog(true, iffOutputToggle.isSelected(), true, false, true, false, choices);
            this.frame.requestFocus();
            saveDialog.setAlwaysOnTop(true);
            saveDialog.setAutoRequestFocus(true);
            saveDialog.setVisible(true);
            saveIff = choices[1];
            openImage = choices[3];
            openFolder = choices[4];
            iffSaveChosen = saveIff;
        } else {
            saveIff = false;
            openImage = false;
            openFolder = false;
        }
        // Palette-only runs also build the PCHG data, kept in pchgChunk; the full IFF file is
        // written only in other runs.
        if (!Thread.currentThread().isInterrupted() && (palettesOnly || saveIff || iffOutputToggle.isSelected())) {
            if (!palettesOnly) {
                showStatus("Saving iff...");
            }
            int[] changeCounts = new int[height];
            // A row has at most paletteSize changes, so these widths bound every record.
            int[][] changeValues = new int[height][this.paletteSize];
            int[][] changeRegisters = new int[height][this.paletteSize];
            byte[] highChangeCounts = new byte[height];
            int[][] highChangeValues = new int[height][this.paletteSize];
            int totalChanges = 0;
            int minRegister = this.paletteSize;
            int maxRegister = 0;
            int maxChanges = 0;
            // Interlaced palettes change only on even rows, so only those are scanned, each
            // against the row above.
            int lineStep = interlaced.booleanValue() ? 2 : 1;
            // collect the palette changes from one line to the next
            if (!atariMode && !agaMode) {
                for (int line = lineStep; line < height; line += lineStep) {
                    byte lowCount = 0;
                    byte highCount = 0;
                    for (int register = 0; register < this.paletteSize; register++) {
                        int rgb = paletteImage.getRGB(register, line);
                        if (rgb != paletteImage.getRGB(register, line - 1)) {
                            if (register < 16) {
                                Color color = new Color(rgb);
                                // A 12-bit change word holds the register in the top four bits,
                                // then the upper four bits of red, green and blue. Register 3 with
                                // color (255,128,0) gives 0x3000 | 0xF00 | 0x80 | 0x0 = 0x3F80.
                                changeValues[line][lowCount] = register << 12 | color.getRed() >> 4 << 8
                                        | color.getGreen() >> 4 << 4 | color.getBlue() >> 4;
                                lowCount++;
                            } else {
                                Color color = new Color(rgb);
                                // Registers 16 to 31 go into the second list with 16 subtracted,
                                // so the same four bits can address them.
                                highChangeValues[line][highCount] = (register - 16 & 0xf) << 12
                                        | color.getRed() >> 4 << 8 | color.getGreen() >> 4 << 4 | color.getBlue() >> 4;
                                highCount++;
                            }
                            if (register > maxRegister) {
                                maxRegister = register;
                            }
                            if (register < minRegister) {
                                minRegister = register;
                            }
                        }
                    }
                    // A row with no register change still gets one entry, register 0 with its
                    // current color, so every row flagged in the line mask has a record.
                    if (lowCount == 0 && highCount == 0) {
                        int rgb = paletteImage.getRGB(0, line);
                        Color color = new Color(rgb);
                        changeValues[line][lowCount] = color.getRed() >> 4 << 8 | color.getGreen() >> 4 << 4
                                | color.getBlue() >> 4;
                        lowCount++;
                    }
                    changeCounts[line] = lowCount;
                    highChangeCounts[line] = highCount;
                    totalChanges += lowCount + highCount;
                    if (lowCount + highCount > maxChanges) {
                        maxChanges = lowCount + highCount;
                    }
                }
            } else {
                for (int line = lineStep; line < height; line += lineStep) {
                    byte count = 0;
                    int highCount = 0;
                    for (int register = 0; register < this.paletteSize; register++) {
                        int rgb = paletteImage.getRGB(register, line);
                        if (rgb != paletteImage.getRGB(register, line - 1)) {
                            Color color = new Color(rgb);
                            // True-color values carry 0xff in the top byte. The register is kept
                            // in the parallel changeRegisters array and written separately.
                            changeValues[line][count] = 0xff000000 | color.getRed() << 16 | color.getBlue() << 8
                                    | color.getGreen();
                            changeRegisters[line][count] = register;
                            count++;
                            if (register > maxRegister) {
                                maxRegister = register;
                            }
                            if (register < minRegister) {
                                minRegister = register;
                            }
                        }
                    }
                    // Same rule as the 12-bit branch: a row without changes records register 0, so
                    // it still has a record.
                    if (count == 0 && highCount == 0) {
                        int rgb = paletteImage.getRGB(0, line);
                        Color color = new Color(rgb);
                        changeValues[line][count] = 0xff000000 | color.getRed() << 16 | color.getBlue() << 8
                                | color.getGreen();
                        changeRegisters[line][count] = 0;
                        count++;
                    }
                    changeCounts[line] = count;
                    highChangeCounts[line] = (byte) highCount;
                    totalChanges += count + highCount;
                    if (count + highCount > maxChanges) {
                        maxChanges = count + highCount;
                    }
                }
            }
            for (int line = 0; line < height; line++) {
                if (this.frame.isVisible()) {
                    System.out.println(new StringBuilder(String.valueOf(line)).append(": ").append(changeCounts[line])
                            .append(",").append(highChangeCounts[line]).toString());
                }
            }
            if (this.frame.isVisible()) {
                System.out.println(new StringBuilder(String.valueOf(minRegister)).append("-").append(maxRegister)
                        .append(", maxchanges: ").append(maxChanges).toString());
            }
            int iffWidth = width;
            int iffHeight = height;
            int planes;
            // The plane count follows the entry count: 4 gives 2, 8 gives 3, 32 gives 5, ham8
            // gives 6. Anything else, including 16 and the 5 of atari mode, gives 4.
            if (this.paletteSize != 64 && !ham8) {
                if (this.paletteSize == 4) {
                    planes = 2;
                } else if (this.paletteSize == 8) {
                    planes = 3;
                } else if (this.paletteSize == 32) {
                    planes = 5;
                } else {
                    planes = 4;
                }
            } else {
                planes = 6;
            }
            byte widthLo = (byte) (iffWidth & 0xff);
            byte widthHi = (byte) ((iffWidth & 0xff00) >> 8);
            byte heightLo = (byte) (iffHeight & 0xff);
            byte heightHi = (byte) ((iffHeight & 0xff00) >> 8);
            // BMHD fields in order: width, height, x and y offsets (zero), plane count, masking,
            // compression (1 when compressIff), pad, transparent color, x and y aspect, page width
            // and page height. Each 16-bit field is written high byte first.
            Byte[] bmhd = {widthHi, widthLo, heightHi, heightLo, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) planes,
                    (byte) 0, (byte) (compressIff ? 1 : 0), (byte) 0, (byte) 0, (byte) 0, (byte) 10, (byte) 11, widthHi,
                    widthLo, heightHi, heightLo};
            try {
                byte[] bmhdChunk = iffWriter.createChunk("BMHD", bmhd.length, bmhd);
                Byte[] camg;
                // The third byte is 128 for hires. The last byte is 4 for lace, and ham8 adds 128
                // to it.
                if (ham8) {
                    camg = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                            (byte) (laceToggle.isSelected() ? 132 : 128)};
                } else {
                    camg = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                            (byte) (laceToggle.isSelected() ? 4 : 0)};
                }
                if (!palettesOnly) {
                    showStatus(new StringBuilder("HIRES: ").append(hiresToggle.isSelected() ? "Enabled" : "Disabled")
                            .append("\nLACE: ").append(laceToggle.isSelected() ? "Enabled" : "Disabled").toString());
                }
                byte[] camgChunk = iffWriter.createChunk("CAMG", camg.length, camg);
                // CMAP comes from basePalette, the palette of the first row, and covers
                // paletteSize entries. For ham8 that is 32 entries, because paletteSize becomes 64
                // only at the end of this method, so the halved copies are not stored.
                Byte[] cmap = toCmapBytes(3 * this.paletteSize, basePalette);
                byte[] cmapChunk = iffWriter.createChunk("CMAP", cmap.length, cmap);
                // The rows counted by the header exclude the first row, or the first two when
                // interlaced, because changes start after them. changedLines counts only the rows
                // that can change: a 200-row interlaced image gives 198 and 99.
                int lineCount = interlaced.booleanValue() ? iffHeight - 2 : iffHeight - 1;
                byte lineCountLo = (byte) (lineCount & 0xff);
                byte lineCountHi = (byte) ((lineCount & 0xff00) >> 8);
                int changedLines = interlaced.booleanValue() ? (iffHeight - 2) / 2 : iffHeight - 1;
                byte changedLinesLo = (byte) (changedLines & 0xff);
                byte changedLinesHi = (byte) ((changedLines & 0xff00) >> 8);
                byte total0 = (byte) (totalChanges & 0xff);
                byte total1 = (byte) ((totalChanges & 0xff00) >> 8);
                byte total2 = (byte) ((totalChanges & 0xff0000) >> 16);
                byte total3 = (byte) ((totalChanges & ~0xffffff) >> 24);
                byte minRegisterLo = (byte) (minRegister & 0xff);
                byte minRegisterHi = (byte) ((minRegister & 0xff00) >> 8);
                byte maxRegisterLo = (byte) (maxRegister & 0xff);
                byte maxRegisterHi = (byte) ((maxRegister & 0xff00) >> 8);
                byte maxChangesLo = (byte) (maxChanges & 0xff);
                byte maxChangesHi = (byte) ((maxChanges & 0xff00) >> 8);
                byte[] pchgHeader = new byte[20];
                // PCHG header fields are big-endian. Byte 3 is the low byte of the flags word: 1
                // for the 12-bit records built below, 2 for the 32-bit ones. Byte 5 is the start
                // row: 2 when interlaced, otherwise 1, the first row the change scan examines.
                pchgHeader[3] = (byte) (!atariMode && !agaMode ? 1 : 2);
                pchgHeader[5] = (byte) (interlaced.booleanValue() ? 2 : 1);
                pchgHeader[6] = lineCountHi;
                pchgHeader[7] = lineCountLo;
                pchgHeader[8] = changedLinesHi;
                pchgHeader[9] = changedLinesLo;
                pchgHeader[10] = minRegisterHi;
                pchgHeader[11] = minRegisterLo;
                pchgHeader[12] = maxRegisterHi;
                pchgHeader[13] = maxRegisterLo;
                pchgHeader[14] = maxChangesHi;
                pchgHeader[15] = maxChangesLo;
                pchgHeader[16] = total3;
                pchgHeader[17] = total2;
                pchgHeader[18] = total1;
                pchgHeader[19] = total0;
                // one bit per line telling whether that line has palette changes
                byte[] lineMask = new byte[4 * ((lineCount + 31) / 32)];
                for (int k = 0; k < lineMask.length; k++) {
                    if (interlaced) {
                        // -86 is the byte 10101010, which flags every other row, matching the rows
                        // scanned when interlaced; -1 flags every row.
                        lineMask[k] = -86;
                    } else {
                        lineMask[k] = -1;
                    }
                }
                byte[] changeData = new byte[1];
                int lowBlocks = 0;
                int trueColorBlocks = 0;
                if (!atariMode && !agaMode) {
                    for (int line = 0; line < changeCounts.length; line++) {
                        int lowCount = changeCounts[line];
                        byte highCount = highChangeCounts[line];
                        // Rows that were never scanned, the first row and the odd rows when
                        // interlaced, keep zero counts and add no record.
                        if (lowCount + highCount > 0) {
                            // A small record holds the count of low changes, the count of high
                            // changes, then one big-endian word per change, low ones first.
                            byte[] lineData = new byte[2 + 2 * lowCount + 2 * highCount];
                            lineData[0] = (byte) lowCount;
                            lineData[1] = highCount;
                            for (int k = 0; k < lowCount; k++) {
                                int value = changeValues[line][k];
                                byte valueLo = (byte) (value & 0xff);
                                lineData[2 + 2 * k] = (byte) ((value & 0xff00) >> 8);
                                lineData[2 + 2 * k + 1] = valueLo;
                            }
                            for (int k = 0; k < highCount; k++) {
                                int value = highChangeValues[line][k];
                                byte valueLo = (byte) (value & 0xff);
                                lineData[2 + 2 * lowCount + 2 * k] = (byte) ((value & 0xff00) >> 8);
                                lineData[2 + 2 * lowCount + 2 * k + 1] = valueLo;
                            }
                            // The first record replaces the one-byte placeholder. If no row has a
                            // record, the placeholder byte is what goes into the chunk.
                            if (lowBlocks == 0) {
                                changeData = new byte[lineData.length];
                                for (int k = 0; k < lineData.length; k++) {
                                    changeData[k] = lineData[k];
                                }
                                lowBlocks++;
                            } else {
                                changeData = iffWriter.appendBytes(changeData, lineData);
                                lowBlocks++;
                            }
                        }
                    }
                } else {
                    for (int line = 0; line < changeCounts.length; line++) {
                        int count = changeCounts[line];
                        if (count > 0) {
                            // A true-color record holds a big-endian change count, then per change
                            // a two-byte register and the four-byte value.
                            byte[] lineData = new byte[2 + 6 * count];
                            lineData[0] = (byte) ((count & 0xff00) >> 8);
                            lineData[1] = (byte) (count & 0xff);
                            for (int k = 0; k < count; k++) {
                                int value = changeValues[line][k];
                                int register = changeRegisters[line][k];
                                byte value0 = (byte) (value & 0xff);
                                byte value1 = (byte) ((value & 0xff00) >> 8);
                                byte value2 = (byte) ((value & 0xff0000) >> 16);
                                byte value3 = (byte) ((value & ~0xffffff) >> 24);
                                byte registerLo = (byte) (register & 0xff);
                                lineData[2 + 6 * k] = (byte) ((register & 0xff00) >> 8);
                                lineData[2 + 6 * k + 1] = registerLo;
                                lineData[2 + 6 * k + 2] = value3;
                                lineData[2 + 6 * k + 3] = value2;
                                lineData[2 + 6 * k + 4] = value1;
                                lineData[2 + 6 * k + 5] = value0;
                            }
                            if (trueColorBlocks == 0) {
                                changeData = new byte[lineData.length];
                                for (int k = 0; k < lineData.length; k++) {
                                    changeData[k] = lineData[k];
                                }
                                trueColorBlocks++;
                            } else {
                                changeData = iffWriter.appendBytes(changeData, lineData);
                                trueColorBlocks++;
                            }
                        }
                    }
                }
                Byte[] pchgData = iffWriter.concatPchgParts(pchgHeader, lineMask, changeData);
                byte[] pchgBytes = iffWriter.createChunk("PCHG", pchgData.length, pchgData);
                // This is kept in the field even for palette-only runs, where it is the only IFF
                // part built.
                pchgChunk = pchgBytes;
                if (!palettesOnly) {
                    Byte[] body = iffWriter.encodeBody(pixelIndices, planes, Boolean.valueOf(compressIff));
                    byte[] bodyChunk = iffWriter.createChunk("BODY", body.length, body);
                    Byte[] formData = iffWriter.concatFormChunks(bmhdChunk, camgChunk, pchgBytes, cmapChunk, bodyChunk);
                    byte[] formChunk = iffWriter.createChunk("FORM", formData.length, formData);
                    // The base name is everything before the last '.', so srcImgPath must contain
                    // one; "a.b.png" gives "a.b_output.iff".
                    int lastIndexOf = srcImgPath.lastIndexOf(".");
                    String basePath = srcImgPath.substring(0, lastIndexOf);
                    String iffPath = new StringBuilder(String.valueOf(basePath)).append("_output.iff").toString();
                    iffWriter.writeFile(formChunk, iffPath);
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        int lastIndexOf = srcImgPath.lastIndexOf(".");
        String basePath = srcImgPath.substring(0, lastIndexOf);
        // The PNG is skipped in dry and interrupted runs. The image or its folder is opened only
        // in interactive mode, and only when the user asked for it.
        if (!palettesOnly && !dryRun && !Thread.currentThread().isInterrupted()) {
            String pngPath = new StringBuilder(String.valueOf(basePath)).append("_output.png").toString();
            File file = new File(pngPath);
            try {
                ImageIO.write(outputImage, "png", file);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (!quietMode && !batchMode) {
                if (file.exists() && openImage && Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        desktop.open(file);
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(this.frame,
                                "An error occurred while opening the file. Most likely, no application is associated with that file type.",
                                "Error opening the file.", 0);
                    }
                }
                File folder = new File(file.getParent());
                if (folder.exists() && openFolder && Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        desktop.open(folder);
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(this.frame, "An error occurred while opening the folder.",
                                "Error opening folder", 0);
                    }
                }
            }
        }
        // The palette image is written in every run, including palette-only, dry and interrupted
        // runs.
        String palettesPath = new StringBuilder(String.valueOf(srcImgPath.substring(0, lastIndexOf)))
                .append("_palettes.png").toString();
        File palettesFile = new File(palettesPath);
        try {
            ImageIO.write(paletteImage, "png", palettesFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (atariMode && !Thread.currentThread().isInterrupted()) {
            // Atari mode also writes the palette image as indices into atariPal.
            int[][] indices = new int[paletteImage.getWidth()][paletteImage.getHeight()];
            for (int row = 0; row < paletteImage.getHeight(); row++) {
                for (int column = 0; column < paletteImage.getWidth(); column++) {
                    int rgb = paletteImage.getRGB(column, row);
                    Color color = new Color(rgb);
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    // The scan runs downward, so the lowest matching index is written last and
                    // wins when atariPal holds duplicates. Colors not in atariPal keep index 0.
                    for (int k = atariPal.length / 3 - 1; k >= 0; k--) {
                        if (atariPal[3 * k] == red && atariPal[3 * k + 1] == green && atariPal[3 * k + 2] == blue) {
                            indices[column][row] = k;
                        }
                    }
                }
            }
            try {
                ImageIO.write(createIndexedImage(paletteImage, atariPal, atariPal.length / 3, indices), "png",
                        new FileOutputStream(new StringBuilder(String.valueOf(srcImgPath.substring(0, lastIndexOf)))
                                .append("_palettes_indexed.png").toString()));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        if (!palettesOnly && !Thread.currentThread().isInterrupted() && this.frame.isVisible()) {
            System.out.println(new StringBuilder("File '").append(palettesPath).append("' written.").toString());
        }
        // paletteSize is left at 64 for ham8 so callers see both halves; the next conversion sets
        // it again from the mode box.
        if (ham8) {
            Boolean.valueOf(false);
            this.paletteSize = 64;
        }
        return paletteImage;
    }
}
