package app;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Image converter for palette and HAM modes. runConversion handles one image end to end. It makes
 * a working copy of sourceImage, builds or loads a palette, maps every pixel, and writes PNG, IFF,
 * map and palette files next to inputPath. Most settings are fields read from the Swing controls.
 */
public class HAM_convert implements Runnable {

    JFrame frame;
    private JTextField pathField;
    JTextField outputField;

    private String inputPath;
    private String palettePath;

    boolean imageLoaded;
    private boolean paletteLoaded;

    boolean ciedeEnabled;
    boolean dithered;
    boolean batchReady;
    boolean ditheringEnabled;
    boolean busy2;
    boolean errorDiffusion;
    private boolean hiresEnabled;
    boolean ignoreBlue;
    boolean ham6;
    private boolean outputEnabled;

    boolean extraOptimization;
    boolean extensiveSearch;

    boolean fourPlaneMode;
    boolean blackBorder;
    boolean hamVariantOne;
    boolean ham4Mode;
    boolean ham8Mode;
    boolean accurateMode;
    boolean excludeFirstColor;
    boolean eightPlaneMode;
    boolean amigaOcs32;
    boolean lab;
    boolean dualPass;
    boolean dualMode;
    boolean optimizeMode;

    private boolean busy;
    private boolean paletteFromSource;
    private boolean autoStart;
    private boolean extraWeights;
    private boolean accurateTriple;
    private boolean paletteOptC;
    private boolean cyclingMode;
    boolean resizeReady;

    boolean useThreads;
    private boolean paletteOptimize;
    private boolean ehbPalette;
    boolean fastDither;
    boolean hiresMode;
    private int blockSize;
    private boolean colorSpaceSet;
    short alphaMode;
    short ditherType;
    private boolean saveIffRequested;
    private boolean saveHamMap;
    private boolean saveErrorMap;
    private boolean openImage;
    private boolean openFolder;

    boolean saveHamMaps;
    boolean iffSaved;
    private boolean writeRaw;
    boolean compressBody;
    boolean optimizeFlag;
    boolean cachedColors;
    private boolean roundPalette;
    private boolean checkVEnabled;

    private int alternatePaletteFlag;

    private byte[] byteBuffer;
    private BufferedImage sourceImage;
    /**
     * Per-candidate error totals shared with the search threads and reallocated for every step.
     */
    private long[] errorSums;

    boolean batchMode2 = false;
    boolean quietMode = false;
    boolean skipPngOutput = false;
    boolean keepPalette = false;

    /**
     * One-element holders shared with the conversion threads; the images are read back from them
     * after the threads end.
     */
    private BufferedImage[] frameImages = new BufferedImage[1];
    private BufferedImage currentImage;
    private BufferedImage[] hamMapHolder = new BufferedImage[1];
    /**
     * Per-pixel diffusion accumulators indexed [x][y], reallocated before each diffusion pass.
     */
    private float[][] errorR;
    private float[][] errorG;
    private float[][] blueAccum;
    /**
     * Packed r,g,b triplets. Loops below reach entry 255, so this needs at least 768 ints.
     */
    int[] palette;

    /**
     * One value per palette entry from labDifference, filled before the pixel loop.
     */
    private double[] labL;
    private double[] labA;
    private double[] labB;

    private int[] cachedPalette;
    private final int[] defaultOcsPalette;
    private final int[] defaultPalette;
    private final int[] ham8Palette;
    private final int[] ham8CmapPalette;
    private final int[] paletteSeeds;

    int paletteSize;
    JLabel progressLabel;
    private int[] diffusionWeights;

    JComboBox modeCombo;
    JComboBox colorsPerLineBox;
    JComboBox algorithmBox;
    JToggleButton reverseToggle;
    IffWriter iffWriter;

    /**
     * Needs 256 buttons, since the palette display loops run up to entry 255.
     */
    JButton[] paletteButtons;
    JCheckBox contrastCheck;
    JList batchList;

    JComboBox optimizationCombo;
    JToggleButton hiresToggle;
    JToggleButton heightToggle;
    JSpinner propagationSpinner;
    JCheckBox flagCheck;
    int modeCode;

    JCheckBox checkBox;
    private JLabel previewLabel;
    JComboBox colorCountCombo;
    JCheckBox compressCheck;
    JCheckBox ocsOptimizationCheck;
    JCheckBox blackBorderCheck;
    JCheckBox ehbAnimationCheck;
    JCheckBox serpentineCheck;
    JSpinner colorSpinner;

    JCheckBox hamTurboTripleCheck;
    JCheckBox checkT;
    JCheckBox checkU;
    JCheckBox checkV;
    JSpinner ctSpinner;

    JSpinner cpSpinner;

    JSpinner iSpinner;

    /**
     * Converts sourceImage with the current settings. fastMode must not be null. With it set and
     * imageSection given, each line's palette is a row of imageSection, and the first one becomes
     * the IFF color map; imageSection may be null. palette, paletteSize and the save flags are
     * changed along the way.
     */
    private void runConversion(Boolean fastMode, BufferedImage imageSection) {
        // paletteSize follows the last matching mode flag, and eightPlaneMode wins over all.
        // Example: ham6 with excludeFirstColor ends at 128.
        if (ham4Mode) {
            paletteSize = 4;
        }
        if (ham8Mode) {
            paletteSize = 8;
        }
        if (ham6 || fourPlaneMode) {
            paletteSize = 16;
        }
        // blackBorder gives 32 colors except with amigaOcs32, which keeps whatever the earlier
        // flags set.
        if (blackBorder && !amigaOcs32) {
            paletteSize = 32;
        }
        if (extraOptimization || accurateMode) {
            paletteSize = 64;
        }
        if (excludeFirstColor) {
            paletteSize = 128;
        }
        if (eightPlaneMode) {
            paletteSize = 256;
        }
        if (batchMode2 && !quietMode) {
            frame.setTitle((batchList.getSelectedIndex() + 1) + "/" + batchList.getModel().getSize());
        }
        hiresEnabled = serpentineCheck.isSelected();
        // The planar palette search applies only below 64 colors or in amigaOcs32 mode.
        paletteOptimize = (paletteSize < 64 || amigaOcs32) && ocsOptimizationCheck.isSelected();
        ehbPalette = modeCode == 38 && (paletteSize == 256 || eightPlaneMode || busy2);
        int[] firstLinePalette = new int[3 * paletteSize];
        if (frame.isVisible()) {
            System.out.println("nosqrt_lab: " + blockSize);
        }
        // getSelectedIndex is -1 with no selection, which gives 0 threads; that case takes the
        // single-thread conversion path.
        int threadCount = colorCountCombo.getSelectedIndex() + 1;
        long startTime = System.currentTimeMillis();
        long cycleThreshold = 0L;
        int width = sourceImage.getWidth(null);
        int height = sourceImage.getHeight(null);
        int selectedAlgorithm = algorithmBox.getSelectedIndex();
        boolean autoDithered = false;
        // Percent to fraction: a spinner value of 75 gives 0.75. The spinner value must print as
        // an integer.
        double diffusionStrength = Integer.parseInt(propagationSpinner.getValue().toString()) / 100.0;
        outputEnabled = false;
        int passIndex = 0;
        resizeReady = blackBorderCheck.isSelected();
        // Colors are reserved only in amigaOcs32 mode and outside quiet mode.
        int reservedColors = amigaOcs32 && !quietMode ? Integer.parseInt(colorSpinner.getValue().toString()) : 0;
        // By operator order, (!ham6 && !extraOptimization) || quietMode picks the fixed size: 64
        // for amigaOcs32, otherwise paletteSize. Otherwise the HAM modes take the spinner value.
        int hamPaletteSize = !ham6 && !extraOptimization || quietMode ? amigaOcs32 ? 64 : paletteSize
                : Integer.parseInt(colorSpinner.getValue().toString());
        int savedPaletteSize = paletteSize;
        // HAM modes may run with fewer base colors than the mode allows; savedPaletteSize restores
        // the full size near the end.
        if ((ham6 || extraOptimization) && hamPaletteSize < paletteSize) {
            paletteSize = hamPaletteSize;
        }
        // When reserving would leave fewer than two free entries, no entries are reserved.
        // Example: 32 entries with 31 reserved leave 1, so reservedColors becomes 0.
        if (amigaOcs32 && paletteSize - reservedColors < 2) {
            reservedColors = 0;
        }
        writeRaw = flagCheck.isSelected();
        ditherType = (short) colorsPerLineBox.getSelectedIndex();
        cyclingMode = contrastCheck.isSelected();
        busy = false;
        // autoStart and paletteOptC need ignoreBlue off and alphaMode 0. extraWeights and
        // accurateTriple also require autoStart.
        autoStart = !ignoreBlue && (ham6 || extraOptimization) && alphaMode == 0 ? reverseToggle.isSelected() : false;
        paletteOptC = !ignoreBlue && ham6 && alphaMode == 0 ? checkBox.isSelected() : false;
        extraWeights = (ham6 || extraOptimization) && autoStart && hamTurboTripleCheck.isSelected();
        accurateTriple = ham6 && autoStart && checkU.isSelected();
        // In HAM6, accurateTriple and extraWeights exclude each other, and accurateTriple wins.
        if (accurateTriple && ham6) {
            extraWeights = false;
        }
        roundPalette = modeCode <= 1 && checkT.isSelected();
        checkVEnabled = ham6 && checkV.isSelected();
        if (lab) {
            modeCombo.setSelectedIndex(1);
        }
        if (!quietMode) {
            keepPalette = ehbAnimationCheck.isSelected();
        }
        // The palette file is reloaded on every run while dithered and paletteLoaded are set. A
        // bad file is reported, and the run continues with the current palette.
        if (palettePath.length() > 0 && dithered && paletteLoaded && !batchReady) {
            try {
                loadPalette(palettePath);
            } catch (IOException ex) {
                if (frame.isVisible()) {
                    System.out.println("Palette file is invalid");
                }
                ex.printStackTrace();
            }
        }
        // All edits below go to inputImage, an ARGB copy of sourceImage, so the source is never
        // changed.
        BufferedImage inputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D inputGraphics = inputImage.createGraphics();
        BufferedImage outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        BufferedImage hamMap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // TYPE_3BYTE_BGR has no alpha, so anything drawn into it loses transparency.
        BufferedImage quantizedImage = new BufferedImage(inputImage.getWidth(null), inputImage.getHeight(null),
                BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D outputGraphics = outputImage.createGraphics();
        // Pre-filled opaque black, so rows not yet converted show black in the preview.
        outputGraphics.setColor(new Color(0, 0, 0, 255));
        outputGraphics.fillRect(0, 0, width, height);
        // Later settings override earlier ones. Both values are only handed to the conversion
        // processors.
        int hamStep = 23;
        int hamCombinations = 96;
        if (extraOptimization) {
            hamCombinations = 240;
        }
        if (extensiveSearch) {
            hamCombinations = 816;
        }
        if (ham6 && autoStart) {
            hamCombinations = 2116;
            hamStep = 23;
        }
        if (ham6 && extraWeights) {
            hamCombinations = 368;
            hamStep = 23;
        }
        if (ham6 && accurateTriple) {
            hamCombinations = 5888;
            hamStep = 64;
        }
        if (extraOptimization && autoStart) {
            hamCombinations = 17956;
            hamStep = 67;
        }
        if (ham6 && paletteOptC) {
            hamCombinations = 231173;
            hamStep = 23;
        }
        double[] labColor = new double[3];
        double[] labTarget = new double[3];
        int[][] errorMap = new int[width][height];
        double maxError = 0.0;
        // bitplane rows are padded to a multiple of 8 pixels
        int paddedWidth = width;
        // Example: width 321 leaves remainder 1, so 7 is added for 328. indexMap columns past
        // width stay 0.
        if (paddedWidth % 8 != 0) {
            paddedWidth += 8 - paddedWidth % 8;
        }
        int[][] indexMap = new int[paddedWidth][height];
        inputGraphics.drawImage(sourceImage, 0, 0, null);
        // These spinners must hold Double values; the casts fail on anything else.
        double cyclingStrength = (Double) iSpinner.getValue();
        double errorTotal = (Double) ctSpinner.getValue();
        double handleZeroDithering = (Double) cpSpinner.getValue();
        // Stretches contrast per channel to the range 0..255. Example: red spanning 20..220 maps
        // 120 to 255 * 100 / 200 = 127.
        if (cyclingMode) {
            log("Stretching contrast");
            Color startColor = new Color(inputImage.getRGB(0, 0));
            int maxR;
            int minR = maxR = startColor.getRed();
            int maxG;
            int minG = maxG = startColor.getGreen();
            int maxB;
            int minB = maxB = startColor.getBlue();
            for (int x = 0; x < inputImage.getWidth(); x++) {
                for (int y = 0; y < inputImage.getHeight(); y++) {
                    Color color = new Color(inputImage.getRGB(x, y));
                    int r = color.getRed();
                    int g = color.getGreen();
                    int b = color.getBlue();
                    if (r < minR) {
                        minR = r;
                    }
                    if (r > maxR) {
                        maxR = r;
                    }
                    if (g < minG) {
                        minG = g;
                    }
                    if (g > maxG) {
                        maxG = g;
                    }
                    if (b < minB) {
                        minB = b;
                    }
                    if (b > maxB) {
                        maxB = b;
                    }
                }
            }
            for (int x = 0; x < inputImage.getWidth(); x++) {
                for (int y = 0; y < inputImage.getHeight(); y++) {
                    Color color = new Color(inputImage.getRGB(x, y));
                    int r = color.getRed();
                    int g = color.getGreen();
                    int b = color.getBlue();
                    // If any channel is flat (min equals max), no channel is stretched, which
                    // avoids a division by zero.
                    if (maxR != minR && maxG != minG && maxB != minB) {
                        r = 255 * (r - minR) / (maxR - minR);
                        g = 255 * (g - minG) / (maxG - minG);
                        b = 255 * (b - minB) / (maxB - minB);
                    }
                    inputImage.setRGB(x, y, new Color(r, g, b).getRGB());
                }
            }
        }
        // Grayscale with the Rec. 601 luma weights, for error-diffused low-color palette modes
        // that are not dithered.
        if (errorDiffusion && !dithered && !ham6 && (paletteSize < 64 && !extraOptimization || amigaOcs32)) {
            for (int x = 0; x < inputImage.getWidth(); x++) {
                for (int y = 0; y < inputImage.getHeight(); y++) {
                    Color color = new Color(inputImage.getRGB(x, y));
                    int gray = (int) (color.getRed() * 0.299 + color.getGreen() * 0.587 + color.getBlue() * 0.114);
                    inputImage.setRGB(x, y, new Color(gray, gray, gray).getRGB());
                }
            }
        }
        // HAM6 pre-pass that reduces the working image before the palette is built. fastDither or
        // algorithm 9 use applyErrorMinimization instead of the per-pixel loop.
        if (errorDiffusion && ham6 && !busy && (fastDither || selectedAlgorithm == 9)) {
            applyErrorMinimization(inputImage, true, 4, 4, 4);
        } else if (errorDiffusion && ham6 && !busy) {
            // Only the kernel algorithms (below 6, or 10) use these accumulators.
            if (errorDiffusion && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                errorR = new float[width][height];
                errorG = new float[width][height];
                blueAccum = new float[width][height];
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // odd rows are scanned right to left for the error diffusion kernels
                    int index = y % 2 != 0 && (selectedAlgorithm < 6 || selectedAlgorithm == 10) ? width - 1 - x : x;
                    // In dual-pass batch runs, the ordered algorithms (6 and up, except 10) first
                    // pass each channel through ditherByModeIndex.
                    if (dualPass && batchMode2 && selectedAlgorithm >= 6 && selectedAlgorithm != 10) {
                        Color color = new Color(inputImage.getRGB(index, y));
                        int red = color.getRed();
                        int green = color.getGreen();
                        int blue = color.getBlue();
                        int ditheredR = ditherByModeIndex(red, 31, index, y);
                        int ditheredG = ditherByModeIndex(green, 31, index, y);
                        int ditheredB = ditherByModeIndex(blue, 31, index, y);
                        inputImage.setRGB(index, y, new Color(ditheredR, ditheredG, ditheredB).getRGB());
                    }
                    if (selectedAlgorithm == 99) {
                        Color color = new Color(inputImage.getRGB(index, y));
                        int red = color.getRed();
                        int green = color.getGreen();
                        int blue = color.getBlue();
                        int ditheredR = ditherByParityI3(red, 31, index, y);
                        int ditheredG = ditherByParityI3(green, 31, index, y);
                        int ditheredB = ditherByParityI3(blue, 31, index, y);
                        inputImage.setRGB(index, y, new Color(ditheredR, ditheredG, ditheredB).getRGB());
                    }
                    Color color = new Color(inputImage.getRGB(index, y));
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    int diffR;
                    int diffG;
                    int diffB;
                    if (errorDiffusion && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                        diffR = (int) errorR[index][y];
                        diffG = (int) errorG[index][y];
                        diffB = (int) blueAccum[index][y];
                    } else {
                        diffR = 0;
                        diffG = 0;
                        diffB = 0;
                    }
                    if (errorDiffusion && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                        red += diffR;
                        green += diffG;
                        blue += diffB;
                        if (red < 0) {
                            red = 0;
                        }
                        if (red > 255) {
                            red = 255;
                        }
                        if (green < 0) {
                            green = 0;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue < 0) {
                            blue = 0;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                    }
                    int rReduced;
                    int gReduced;
                    int bReduced;
                    // Algorithms 6 and 7 use one parity rule for all channels. Algorithm 8 swaps
                    // the red/blue and green patterns on odd batch items in dual mode. Everything
                    // else uses quantize2.
                    if (selectedAlgorithm == 6) {
                        rReduced = ditherByParityXor(red, 16, index, y);
                        gReduced = ditherByParityXor(green, 16, index, y);
                        bReduced = ditherByParityXor(blue, 16, index, y);
                    } else if (selectedAlgorithm == 7) {
                        rReduced = ditherByParityEven(red, 16, index, y);
                        gReduced = ditherByParityEven(green, 16, index, y);
                        bReduced = ditherByParityEven(blue, 16, index, y);
                    } else if (selectedAlgorithm == 8 && (dualMode || dualPass) && batchMode2
                            && batchList.getSelectedIndex() % 2 == 1) {
                        rReduced = ditherByParityOdd(red, 16, index, y);
                        gReduced = ditherByParityEven(green, 16, index, y);
                        bReduced = ditherByParityOdd(blue, 16, index, y);
                    } else if (selectedAlgorithm != 8 && selectedAlgorithm != 99) {
                        rReduced = quantize2(red);
                        gReduced = quantize2(green);
                        bReduced = quantize2(blue);
                    } else {
                        rReduced = ditherByParityEven(red, 16, index, y);
                        gReduced = ditherByParityOdd(green, 16, index, y);
                        bReduced = ditherByParityEven(blue, 16, index, y);
                    }
                    inputImage.setRGB(index, y, new Color(rReduced, gReduced, bReduced).getRGB());
                    // The error is measured after clamping and before reduction, scaled by
                    // diffusionStrength.
                    float errR = (float) (diffusionStrength * (red - rReduced));
                    float errG = (float) (diffusionStrength * (green - gReduced));
                    float errB = (float) (diffusionStrength * (blue - bReduced));
                    // Bounds use x, the scan counter, and the neighbor offsets flip with row
                    // parity, so on odd rows "ahead" means index - 1.
                    if (errorDiffusion && selectedAlgorithm == 1) {
                        if (x < width - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, 7.0F * (errR / 16.0F),
                                    7.0F * (errG / 16.0F), 7.0F * (errB / 16.0F));
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, 3.0F * (errR / 16.0F),
                                    3.0F * (errG / 16.0F), 3.0F * (errB / 16.0F));
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1, 5.0F * (errR / 16.0F), 5.0F * (errG / 16.0F),
                                    5.0F * (errB / 16.0F));
                        }
                        if (x < width - 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 1, errR / 16.0F, errG / 16.0F,
                                    errB / 16.0F);
                        }
                    }
                    // Algorithm 100 sends 1/2 ahead, then 1/16, 1/16, 1/8 and 1/4 to the row below
                    // at 3, 2, 1 and 0 behind. The shares sum to 1.
                    if (errorDiffusion && selectedAlgorithm == 100) {
                        if (x < width - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, 1.0F * (errR / 2.0F),
                                    1.0F * (errG / 2.0F), 1.0F * (errB / 2.0F));
                        }
                        if (x > 2 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 3 : index + 3, y + 1, 1.0F * (errR / 16.0F),
                                    1.0F * (errG / 16.0F), 1.0F * (errB / 16.0F));
                        }
                        if (x > 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 2 : index + 2, y + 1, 1.0F * (errR / 16.0F),
                                    1.0F * (errG / 16.0F), 1.0F * (errB / 16.0F));
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, 1.0F * (errR / 8.0F),
                                    1.0F * (errG / 8.0F), 1.0F * (errB / 8.0F));
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1, 1.0F * (errR / 4.0F), 1.0F * (errG / 4.0F),
                                    1.0F * (errB / 4.0F));
                        }
                        float partR = errR / 16.0F;
                        float partG = errG / 16.0F;
                        float partB = errB / 16.0F;
                    }
                    // Algorithm 101 uses Stevenson–Arce weights over 200 across three rows below;
                    // they sum to 200.
                    if (errorDiffusion && selectedAlgorithm == 101) {
                        errR = (float) (errR / 200.0);
                        errG = (float) (errG / 200.0);
                        errB = (float) (errB / 200.0);
                        if (x < width - 2) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y, 32.0F * errR, 32.0F * errG,
                                    32.0F * errB);
                        }
                        if (x > 2 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 3 : index + 3, y + 1, 12.0F * errR, 12.0F * errG,
                                    12.0F * errB);
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, 26.0F * errR, 26.0F * errG,
                                    26.0F * errB);
                        }
                        if (x < width - 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 1, 30.0F * errR, 30.0F * errG,
                                    30.0F * errB);
                        }
                        if (x < width - 3 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 3 : index - 3, y + 1, 16.0F * errR, 16.0F * errG,
                                    16.0F * errB);
                        }
                        if (x > 1 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index - 2 : index + 2, y + 2, 12.0F * errR, 12.0F * errG,
                                    12.0F * errB);
                        }
                        if (y < height - 2) {
                            accumulateColor(index, y + 2, 26.0F * errR, 26.0F * errG, 26.0F * errB);
                        }
                        if (x < width - 2 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y + 2, 12.0F * errR, 12.0F * errG,
                                    12.0F * errB);
                        }
                        if (x > 2 && y < height - 3) {
                            accumulateColor(y % 2 == 0 ? index - 3 : index + 3, y + 3, 5.0F * errR, 5.0F * errG,
                                    5.0F * errB);
                        }
                        if (x > 0 && y < height - 3) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 3, 12.0F * errR, 12.0F * errG,
                                    12.0F * errB);
                        }
                        if (x < width - 1 && y < height - 3) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 3, 12.0F * errR, 12.0F * errG,
                                    12.0F * errB);
                        }
                        if (x < width - 3 && y < height - 3) {
                            accumulateColor(y % 2 == 0 ? index + 3 : index - 3, y + 3, 5.0F * errR, 5.0F * errG,
                                    5.0F * errB);
                        }
                    }
                    // Atkinson: six neighbors at 1/8 each, so 2/8 of the error is dropped.
                    if (errorDiffusion && selectedAlgorithm == 0) {
                        errR /= 8.0F;
                        errG /= 8.0F;
                        errB /= 8.0F;
                        float partR = errR;
                        float partG = errG;
                        float partB = errB;
                        if (x < width - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, partR, partG, partB);
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, partR, partG, partB);
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1, partR, partG, partB);
                        }
                        if (x < width - 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 1, partR, partG, partB);
                        }
                        if (x < width - 2) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y, partR, partG, partB);
                        }
                        if (y < height - 2) {
                            accumulateColor(index, y + 2, partR, partG, partB);
                        }
                    }
                    if (errorDiffusion && selectedAlgorithm == 2) {
                        if (x < width - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, 7.0F * (errR / 48.0F),
                                    7.0F * (errG / 48.0F), 7.0F * (errB / 48.0F));
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, 5.0F * (errR / 48.0F),
                                    5.0F * (errG / 48.0F), 5.0F * (errB / 48.0F));
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1, 7.0F * (errR / 48.0F), 7.0F * (errG / 48.0F),
                                    7.0F * (errB / 48.0F));
                        }
                        if (x < width - 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 1, 5.0F * (errR / 48.0F),
                                    5.0F * (errG / 48.0F), 5.0F * (errB / 48.0F));
                        }
                        if (x < width - 2) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y, 5.0F * (errR / 48.0F),
                                    5.0F * (errG / 48.0F), 5.0F * (errB / 48.0F));
                        }
                        if (x < width - 2 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y + 1, 3.0F * (errR / 48.0F),
                                    3.0F * (errG / 48.0F), 3.0F * (errB / 48.0F));
                        }
                        if (x < width - 1 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 2, 3.0F * (errR / 48.0F),
                                    3.0F * (errG / 48.0F), 3.0F * (errB / 48.0F));
                        }
                        if (y < height - 2) {
                            accumulateColor(index, y + 2, 5.0F * (errR / 48.0F), 5.0F * (errG / 48.0F),
                                    5.0F * (errB / 48.0F));
                        }
                        if (x > 0 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 2, 3.0F * (errR / 48.0F),
                                    3.0F * (errG / 48.0F), 3.0F * (errB / 48.0F));
                        }
                        if (x > 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 2 : index + 2, y + 1, 3.0F * (errR / 48.0F),
                                    3.0F * (errG / 48.0F), 3.0F * (errB / 48.0F));
                        }
                        if (x > 1 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index - 2 : index + 2, y + 2, errR / 48.0F, errG / 48.0F,
                                    errB / 48.0F);
                        }
                        if (x < width - 2 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y + 2, errR / 48.0F, errG / 48.0F,
                                    errB / 48.0F);
                        }
                    }
                    if (errorDiffusion && selectedAlgorithm == 5) {
                        errR = (float) (errR / 32.0);
                        errG = (float) (errG / 32.0);
                        errB = (float) (errB / 32.0);
                        if (x < width - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, 5.0F * errR, 5.0F * errG,
                                    5.0F * errB);
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, 4.0F * errR, 4.0F * errG,
                                    4.0F * errB);
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1, 5.0F * errR, 5.0F * errG, 5.0F * errB);
                        }
                        if (x < width - 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 1, 4.0F * errR, 4.0F * errG,
                                    4.0F * errB);
                        }
                        if (x < width - 2) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y, 3.0F * errR, 3.0F * errG,
                                    3.0F * errB);
                        }
                        if (x < width - 2 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y + 1, 2.0F * errR, 2.0F * errG,
                                    2.0F * errB);
                        }
                        if (x < width - 1 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 2, 2.0F * errR, 2.0F * errG,
                                    2.0F * errB);
                        }
                        if (y < height - 2) {
                            accumulateColor(index, y + 2, 3.0F * errR, 3.0F * errG, 3.0F * errB);
                        }
                        if (x > 0 && y < height - 2) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 2, 2.0F * errR, 2.0F * errG,
                                    2.0F * errB);
                        }
                        if (x > 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 2 : index + 2, y + 1, 2.0F * errR, 2.0F * errG,
                                    2.0F * errB);
                        }
                    }
                    if (errorDiffusion && selectedAlgorithm == 4) {
                        errR = (float) (errR / 16.0);
                        errG = (float) (errG / 16.0);
                        errB = (float) (errB / 16.0);
                        if (x < width - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, 4.0F * errR, 4.0F * errG,
                                    4.0F * errB);
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, 2.0F * errR, 2.0F * errG,
                                    2.0F * errB);
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1, 3.0F * errR, 3.0F * errG, 3.0F * errB);
                        }
                        if (x < width - 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y + 1, 2.0F * errR, 2.0F * errG,
                                    2.0F * errB);
                        }
                        if (x < width - 2) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y, 3.0F * errR, 3.0F * errG,
                                    3.0F * errB);
                        }
                        if (x < width - 2 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index + 2 : index - 2, y + 1, errR, errG, errB);
                        }
                        if (x > 1 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 2 : index + 2, y + 1, errR, errG, errB);
                        }
                    }
                    if (errorDiffusion && selectedAlgorithm == 3) {
                        errR = (float) (errR / 4.0);
                        errG = (float) (errG / 4.0);
                        errB = (float) (errB / 4.0);
                        if (x < width - 1) {
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, 2.0F * errR, 2.0F * errG,
                                    2.0F * errB);
                        }
                        if (x > 0 && y < height - 1) {
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, errR, errG, errB);
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1, errR, errG, errB);
                        }
                    }
                    // Weights depend on the channel level, as in the main pixel loop below.
                    if (errorDiffusion && selectedAlgorithm == 10) {
                        if (x < width - 1) {
                            float partR = diffusionWeights[red * 4] * (errR / diffusionWeights[red * 4 + 3]);
                            float partG = diffusionWeights[green * 4] * (errG / diffusionWeights[green * 4 + 3]);
                            float partB = diffusionWeights[blue * 4] * (errB / diffusionWeights[blue * 4 + 3]);
                            accumulateColor(y % 2 == 0 ? index + 1 : index - 1, y, partR, partG, partB);
                        }
                        if (x > 0 && y < height - 1) {
                            float partR = diffusionWeights[red * 4 + 1] * (errR / diffusionWeights[red * 4 + 3]);
                            float partG = diffusionWeights[green * 4 + 1] * (errG / diffusionWeights[green * 4 + 3]);
                            float partB = diffusionWeights[blue * 4 + 1] * (errB / diffusionWeights[blue * 4 + 3]);
                            accumulateColor(y % 2 == 0 ? index - 1 : index + 1, y + 1, partR, partG, partB);
                        }
                        if (y < height - 1) {
                            accumulateColor(index, y + 1,
                                    diffusionWeights[red * 4 + 2] * (errR / diffusionWeights[red * 4 + 3]),
                                    diffusionWeights[green * 4 + 2] * (errG / diffusionWeights[green * 4 + 3]),
                                    diffusionWeights[blue * 4 + 2] * (errB / diffusionWeights[blue * 4 + 3]));
                        }
                    }
                }
            }
        } else if (ham6 && !busy) {
            // Without error diffusion, the HAM6 pre-pass only applies quantize2 to every pixel.
            for (int y = 0; y < inputImage.getHeight(); y++) {
                for (int x = 0; x < inputImage.getWidth(); x++) {
                    Color color = new Color(inputImage.getRGB(x, y));
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    int rReduced = quantize2(red);
                    int gReduced = quantize2(green);
                    int bReduced = quantize2(blue);
                    inputImage.setRGB(x, y, new Color(rReduced, gReduced, bReduced).getRGB());
                }
            }
        }
        // Without a loaded or computed palette, the planar and HAM modes start from
        // defaultOcsPalette; HAM6 with a nonzero alphaMode starts all black. Entries past the
        // table are zeroed.
        if ((hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode || blackBorder || amigaOcs32 || ham6) && !batchReady
                && !dithered) {
            for (int i = 0; i < defaultOcsPalette.length; i++) {
                if (ham6 && alphaMode != 0) {
                    palette[i] = 0;
                } else {
                    palette[i] = defaultOcsPalette[i];
                }
            }
            for (int i = defaultOcsPalette.length; i < palette.length; i++) {
                palette[i] = 0;
            }
        }
        // Other modes start from ham8Palette (extraOptimization with hiresMode), from 16 ramps of
        // 16 seeded by paletteSeeds (modeCode 38), or from defaultPalette.
        if (!batchReady && !dithered && !hamVariantOne && !ham4Mode && !ham8Mode && !fourPlaneMode && !blackBorder
                && !amigaOcs32 && !ham6) {
            if (extraOptimization && hiresMode) {
                for (int i = 0; i < ham8Palette.length; i++) {
                    palette[i] = ham8Palette[i];
                }
                for (int i = ham8Palette.length; i < palette.length; i++) {
                    palette[i] = 0;
                }
            } else if (modeCode == 38) {
                for (int i = 0; i < 16; i++) {
                    writeColorRamp(paletteSeeds[i], i * 16, palette);
                }
            } else {
                for (int i = 0; i < defaultPalette.length; i++) {
                    palette[i] = defaultPalette[i];
                }
                for (int i = defaultPalette.length; i < palette.length; i++) {
                    palette[i] = 0;
                }
            }
        }
        // quantizedImage is what the palette is computed from. Below 64 colors or for the ramp
        // palette its channels go through quantize2; otherwise it is a plain copy.
        if (paletteSize < 64 && !extraOptimization || ehbPalette) {
            for (int x = 0; x < inputImage.getWidth(); x++) {
                for (int y = 0; y < inputImage.getHeight(); y++) {
                    Color color = new Color(inputImage.getRGB(x, y));
                    int r = quantize2(color.getRed());
                    int g = quantize2(color.getGreen());
                    int b = quantize2(color.getBlue());
                    quantizedImage.setRGB(x, y, new Color(r, g, b).getRGB());
                }
            }
        } else {
            quantizedImage.createGraphics().drawImage(inputImage, 0, 0, null);
        }
        if (batchReady && !ditheringEnabled) {
            // If the image has no more colors than the palette, those colors become the palette
            // directly. autoDithered then skips the palette computation below, except for modeCode
            // 38.
            Set<Integer> uniqueColors = new HashSet<>();
            int imageWidth = quantizedImage.getWidth();
            int imageHeight = quantizedImage.getHeight();
            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    uniqueColors.add(quantizedImage.getRGB(x, y));
                }
            }
            if (isHamActive()) {
                if (frame.isVisible()) {
                    System.out.println("There are " + uniqueColors.size() + " colors in RGB444.");
                } else if (frame.isVisible()) {
                    System.out.println("There are " + uniqueColors.size() + " colors in RGB888.");
                }
            }
            Iterator<Integer> iterator = uniqueColors.iterator();
            // amigaOcs32 compares against 32, its count of chosen colors.
            if (uniqueColors.size() <= (amigaOcs32 ? 32 : paletteSize)) {
                if (ham6) {
                    log("Amiga OCS 16-color mode is more suitable for this image.");
                }
                if (lab && !extensiveSearch && !excludeFirstColor && !eightPlaneMode) {
                    log("Sliced option will not have any effect on this image (not enough colors in the source image).");
                }
                if (amigaOcs32 && uniqueColors.size() > 16 && uniqueColors.size() <= 32) {
                    log("Amiga OCS 32-color mode is more suitable for this image.");
                }
                if (amigaOcs32 && uniqueColors.size() > 8 && uniqueColors.size() <= 16) {
                    log("Amiga OCS 16-color mode is more suitable for this image.");
                }
                if (amigaOcs32 && uniqueColors.size() > 4 && uniqueColors.size() <= 8) {
                    log("Amiga OCS 8-color mode is more suitable for this image.");
                }
                if (amigaOcs32 && uniqueColors.size() <= 4) {
                    log("Amiga OCS 4-color mode is more suitable for this image.");
                }
                if (modeCode != 38) {
                    autoDithered = true;
                }
                int count = 0;
                while (iterator.hasNext()) {
                    int rgb = iterator.next();
                    int r = rgb >> 16 & 0xff;
                    int g = rgb >> 8 & 0xff;
                    int b = rgb & 0xff;
                    // Entry order follows HashSet iteration order, which is unspecified.
                    palette[3 * count] = r;
                    palette[3 * count + 1] = g;
                    palette[3 * count + 2] = b;
                    count++;
                }
                for (int i = 3 * count; i < palette.length; i++) {
                    palette[i] = 0;
                }
                // Entries 32 to 63 take quantize2(v / 2) of entries 0 to 31, and paletteSize
                // becomes 64.
                if (amigaOcs32) {
                    for (int i = 0; i < 32; i++) {
                        int r = quantize2(palette[3 * i]);
                        int g = quantize2(palette[3 * i + 1]);
                        int b = quantize2(palette[3 * i + 2]);
                        int halfR = quantize2(r / 2);
                        int halfG = quantize2(g / 2);
                        int halfB = quantize2(b / 2);
                        palette[3 * (i + 32)] = halfR;
                        palette[3 * (i + 32) + 1] = halfG;
                        palette[3 * (i + 32) + 2] = halfB;
                    }
                    paletteSize = 64;
                }
            }
        }
        // The palette is computed per image, except in batch runs with keepPalette, where only the
        // first item computes it and later items reuse it.
        if (reservedColors == 0 && batchReady && !autoDithered
                && (!keepPalette || !batchMode2 || batchList.getSelectedIndex() == 0)) {
            log("Palette calculation");
            if (!resizeReady) {
                // amigaOcs32 asks for 96 colors, leaving the half-bright reduction below entries
                // to trim; other modes ask for paletteSize.
                int[] computed = paletteFromImage(paletteFromSource ? inputImage : quantizedImage,
                        amigaOcs32 && batchReady ? 96 : paletteSize, 2);
                for (int i = 0; i < computed.length; i++) {
                    if (paletteSize < 64 && !extraOptimization) {
                        palette[i] = quantize2(computed[i]);
                    } else {
                        palette[i] = computed[i];
                    }
                }
                // For the half-bright reduction, unused slots copy entry 0 (palette[i % 3])
                // instead of being zeroed.
                if (amigaOcs32 && batchReady) {
                    for (int i = computed.length; i < palette.length; i++) {
                        palette[i] = palette[i % 3];
                    }
                } else {
                    for (int i = computed.length; i < palette.length; i++) {
                        palette[i] = 0;
                    }
                }
            } else {
                // resizeReady pins entry 0 to black and computes one color fewer, into entries 1
                // onward.
                int[] computed = paletteFromImage(paletteFromSource ? inputImage : quantizedImage,
                        amigaOcs32 && batchReady ? 95 : paletteSize - 1, 2);
                palette[0] = 0;
                palette[1] = 0;
                palette[2] = 0;
                for (int i = 0; i < computed.length; i++) {
                    if (paletteSize < 64 && !extraOptimization) {
                        palette[i + 3] = quantize2(computed[i]);
                    } else {
                        palette[i + 3] = computed[i];
                    }
                }
                if (amigaOcs32 && batchReady) {
                    for (int i = computed.length + 3; i < palette.length; i++) {
                        palette[i] = palette[i % 3];
                    }
                } else {
                    for (int i = computed.length + 3; i < palette.length; i++) {
                        palette[i] = 0;
                    }
                }
            }
            // Only for ditherType 0 outside amigaOcs32; the other types go through the merge loop
            // below.
            if ((ham6 || hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode || blackBorder) && !amigaOcs32
                    && ditherType == 0) {
                if (!batchMode2) {
                    progressLabel.setText("Source palette size: " + paletteSize);
                    log("Source palette size: " + paletteSize);
                }
                // duplicated entries are replaced with a darker variant
                for (int i = 0; i < paletteSize; i++) {
                    int r = palette[3 * i];
                    int g = palette[3 * i + 1];
                    int b = palette[3 * i + 2];
                    for (int j = 0; j < paletteSize; j++) {
                        if (j != i && r == palette[3 * j] && g == palette[3 * j + 1] && b == palette[3 * j + 2]) {
                            // Example: 0x88 becomes 0x44.
                            int halfR = (r & 0xf) >> 1;
                            halfR |= halfR << 4;
                            int halfG = (g & 0xf) >> 1;
                            halfG |= halfG << 4;
                            int halfB = (b & 0xf) >> 1;
                            halfB |= halfB << 4;
                            palette[3 * j] = halfR;
                            palette[3 * j + 1] = halfG;
                            palette[3 * j + 2] = halfB;
                        }
                    }
                }
            }
        } else if (reservedColors != 0 && amigaOcs32 && batchReady && !autoDithered
                && (!keepPalette || !batchMode2 || batchList.getSelectedIndex() == 0)) {
            // With reserved colors the palette starts all zero, and the search below begins after
            // the reserved entries.
            for (int i = 0; i < palette.length; i++) {
                palette[i] = 0;
            }
        }
        // Merge reduction for the planar and HAM6 modes when ditherType is not 0. A larger palette
        // is built, then duplicates and near matches are removed until targetColors remain.
        if (!autoDithered && !ditheringEnabled && ditherType != 0 && ditherType != 88 && !amigaOcs32
                && (hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode || blackBorder || ham6) && !lab) {
            // Later flags override earlier ones. HAM6 takes paletteSize as it stands now, which
            // may already be narrowed to hamPaletteSize.
            int targetColors = blackBorder ? 32 : 16;
            if (hamVariantOne) {
                targetColors = 2;
            }
            if (ham4Mode) {
                targetColors = 4;
            }
            if (ham8Mode) {
                targetColors = 8;
            }
            if (ham6) {
                targetColors = paletteSize;
            }
            ditherType = (short) colorsPerLineBox.getSelectedIndex();
            // The source palette is twice the target, or four times it for ditherType 5, 7, 8 and
            // 9, leaving the merge loop entries to remove. Example: 16 targets with type 5 start
            // from 64 colors.
            int sourceColors = ditherType != 5 && ditherType != 7 && ditherType != 8 && ditherType != 9
                    ? 2 * targetColors
                    : 4 * targetColors;
            paletteSize = sourceColors;
            int extraColors = sourceColors - targetColors;
            if (batchReady) {
                if (!resizeReady) {
                    int[] computed = paletteFromImage(paletteFromSource && !ham6 ? inputImage : quantizedImage,
                            sourceColors, 2);
                    for (int i = 0; i < computed.length; i++) {
                        palette[i] = quantize2(computed[i]);
                    }
                    // Trailing slots take palette[i % 3]: entry 0's red, green and blue. Unused
                    // slots therefore repeat entry 0 rather than being zero.
                    for (int i = computed.length; i < palette.length; i++) {
                        palette[i] = palette[i % 3];
                    }
                } else {
                    int[] computed = paletteFromImage(paletteFromSource && !ham6 ? inputImage : quantizedImage,
                            sourceColors - 1, 2);
                    palette[0] = 0;
                    palette[1] = 0;
                    palette[2] = 0;
                    for (int i = 0; i < computed.length; i++) {
                        palette[i + 3] = quantize2(computed[i]);
                    }
                    for (int i = computed.length + 3; i < palette.length; i++) {
                        palette[i] = palette[i % 3];
                    }
                }
                int currentColors = sourceColors;
                if (!batchMode2) {
                    progressLabel.setText("Source palette size: " + currentColors);
                    log("Source palette size: " + currentColors);
                }
                // a red value of 300 marks a removed palette entry
                while (true) {
                    // Each pass must remove needed = currentColors - targetColors entries, first
                    // exact duplicates and then near matches. If a pass falls short, the palette
                    // is rebuilt from the image with one color fewer and the pass repeats. Once
                    // currentColors reaches targetColors, needed is 0 and the loop ends. Example:
                    // 32 source colors for a 16-color target need 16 removals on the first pass.
                    int needed = currentColors - targetColors;
                    int duplicates = 0;
                    int merged = 0;
                    // matched is rebuilt on every pass. An entry that has absorbed a near neighbor
                    // is flagged here, and the !matched[j] tests below keep it from being absorbed
                    // itself later in the same pass.
                    Boolean[] matched = new Boolean[currentColors];
                    for (int i = 0; i < currentColors; i++) {
                        matched[i] = false;
                    }
                    for (int i = 0; i < currentColors; i++) {
                        int r = palette[3 * i];
                        if (r != 300) {
                            int g = palette[3 * i + 1];
                            int b = palette[3 * i + 2];
                            for (int j = 0; j < currentColors; j++) {
                                // Exact duplicates are marked with 300 in all three channels. With
                                // ignoreBlue set, two entries with equal red and green count as
                                // duplicates whatever their blue.
                                if (palette[3 * j] != 300 && j != i && r == palette[3 * j] && g == palette[3 * j + 1]
                                        && (ignoreBlue || b == palette[3 * j + 2])) {
                                    palette[3 * j] = 300;
                                    palette[3 * j + 1] = 300;
                                    palette[3 * j + 2] = 300;
                                    duplicates++;
                                }
                            }
                        }
                    }
                    // For HAM6, on every pass the first pure black entry is swapped into the last
                    // slot. If no entry is black, blackIndex stays 0 and entry 0 is moved to the
                    // end anyway.
                    if (ham6) {
                        int blackIndex = 0;
                        for (int i = 0; i < currentColors; i++) {
                            if (palette[3 * i] == 0 && palette[3 * i + 1] == 0 && palette[3 * i + 2] == 0) {
                                blackIndex = i;
                                // Setting i to currentColors stops the search at the first black
                                // entry.
                                i = currentColors;
                            }
                        }
                        if (blackIndex != currentColors - 1) {
                            int r = palette[3 * (currentColors - 1)];
                            int g = palette[3 * (currentColors - 1) + 1];
                            int b = palette[3 * (currentColors - 1) + 2];
                            palette[3 * (currentColors - 1)] = palette[3 * blackIndex];
                            palette[3 * (currentColors - 1) + 1] = palette[3 * blackIndex + 1];
                            palette[3 * (currentColors - 1) + 2] = palette[3 * blackIndex + 2];
                            palette[3 * blackIndex] = r;
                            palette[3 * blackIndex + 1] = g;
                            palette[3 * blackIndex + 2] = b;
                        }
                    }
                    // ditherType 1 allows exact duplicates only. Every other type has one branch
                    // that sets how far an absorbed entry may be from the one that stays. Each
                    // branch ends with continue, so only one rule applies to each entry.
                    if (ditherType != 1 && duplicates + merged < needed) {
                        for (int i = 0; i < currentColors; i++) {
                            int r = palette[3 * i];
                            if (r != 300) {
                                int g = palette[3 * i + 1];
                                int b = palette[3 * i + 2];
                                if (ditherType == 2) {
                                    // Type 2 splits on the red level. Bright reds (128 and up) may
                                    // differ only in blue, darker ones only in red, each by at
                                    // most 17.
                                    if (r >= 128) {
                                        for (int j = 0; j < currentColors; j++) {
                                            if (!matched[j] && palette[3 * j] != 300 && j != i && r == palette[3 * j]
                                                    && g == palette[3 * j + 1] && Math.abs(b - palette[3 * j + 2]) <= 17) {
                                                // Merged entries get 300,400,400 instead of 300 in
                                                // every channel. Only the red 300 is tested
                                                // afterwards, so both forms count as removed.
                                                palette[3 * j] = 300;
                                                palette[3 * j + 1] = 400;
                                                palette[3 * j + 2] = 400;
                                                matched[i] = true;
                                                merged++;
                                                // Setting j and i to currentColors leaves both loops
                                                // once enough entries are gone, so no more than
                                                // needed are taken out.
                                                if (duplicates + merged >= needed) {
                                                    j = currentColors;
                                                    i = currentColors;
                                                }
                                            }
                                        }
                                        continue;
                                    }
                                    for (int j = 0; j < currentColors; j++) {
                                        if (!matched[j] && palette[3 * j] != 300 && j != i
                                                && Math.abs(r - palette[3 * j]) <= 17 && g == palette[3 * j + 1]
                                                && b == palette[3 * j + 2]) {
                                            palette[3 * j] = 300;
                                            palette[3 * j + 1] = 400;
                                            palette[3 * j + 2] = 400;
                                            matched[i] = true;
                                            merged++;
                                            if (duplicates + merged >= needed) {
                                                j = currentColors;
                                                i = currentColors;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                // Tolerances by type: 3 lets red and blue differ by 17 with green
                                // equal. 4 and 5 allow 17 on every channel. 6 and 7 widen blue
                                // (bright red) or red (dark red) to 34. 8 allows 34 on red and
                                // blue, and 9 allows 34 on all three. Green never gets more slack
                                // than red or blue.
                                if (ditherType == 3) {
                                    for (int j = 0; j < currentColors; j++) {
                                        if (!matched[j] && palette[3 * j] != 300 && j != i
                                                && Math.abs(r - palette[3 * j]) <= 17 && g == palette[3 * j + 1]
                                                && Math.abs(b - palette[3 * j + 2]) <= 17) {
                                            palette[3 * j] = 300;
                                            palette[3 * j + 1] = 400;
                                            palette[3 * j + 2] = 400;
                                            matched[i] = true;
                                            merged++;
                                            if (duplicates + merged >= needed) {
                                                j = currentColors;
                                                i = currentColors;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                // For channel values that repeat their nibble, such as 0x88 and
                                // 0x99, a tolerance of 17 reaches one 4-bit level away and 34
                                // reaches two.
                                if (ditherType == 4 || ditherType == 5) {
                                    for (int j = 0; j < currentColors; j++) {
                                        if (!matched[j] && palette[3 * j] != 300 && j != i
                                                && Math.abs(r - palette[3 * j]) <= 17
                                                && Math.abs(g - palette[3 * j + 1]) <= 17
                                                && Math.abs(b - palette[3 * j + 2]) <= 17) {
                                            palette[3 * j] = 300;
                                            palette[3 * j + 1] = 400;
                                            palette[3 * j + 2] = 400;
                                            matched[i] = true;
                                            merged++;
                                            if (duplicates + merged >= needed) {
                                                j = currentColors;
                                                i = currentColors;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                if (ditherType == 6 || ditherType == 7) {
                                    if (r >= 128) {
                                        for (int j = 0; j < currentColors; j++) {
                                            if (!matched[j] && palette[3 * j] != 300 && j != i
                                                    && Math.abs(r - palette[3 * j]) <= 17
                                                    && Math.abs(g - palette[3 * j + 1]) <= 17
                                                    && Math.abs(b - palette[3 * j + 2]) <= 34) {
                                                palette[3 * j] = 300;
                                                palette[3 * j + 1] = 400;
                                                palette[3 * j + 2] = 400;
                                                matched[i] = true;
                                                merged++;
                                                if (duplicates + merged >= needed) {
                                                    j = currentColors;
                                                    i = currentColors;
                                                }
                                            }
                                        }
                                        continue;
                                    }
                                    for (int j = 0; j < currentColors; j++) {
                                        if (!matched[j] && palette[3 * j] != 300 && j != i
                                                && Math.abs(r - palette[3 * j]) <= 34
                                                && Math.abs(g - palette[3 * j + 1]) <= 17
                                                && Math.abs(b - palette[3 * j + 2]) <= 17) {
                                            palette[3 * j] = 300;
                                            palette[3 * j + 1] = 400;
                                            palette[3 * j + 2] = 400;
                                            matched[i] = true;
                                            merged++;
                                            if (duplicates + merged >= needed) {
                                                j = currentColors;
                                                i = currentColors;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                if (ditherType == 8) {
                                    for (int j = 0; j < currentColors; j++) {
                                        if (!matched[j] && palette[3 * j] != 300 && j != i
                                                && Math.abs(r - palette[3 * j]) <= 34
                                                && Math.abs(g - palette[3 * j + 1]) <= 17
                                                && Math.abs(b - palette[3 * j + 2]) <= 34) {
                                            palette[3 * j] = 300;
                                            palette[3 * j + 1] = 400;
                                            palette[3 * j + 2] = 400;
                                            matched[i] = true;
                                            merged++;
                                            if (duplicates + merged >= needed) {
                                                j = currentColors;
                                                i = currentColors;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                if (ditherType == 9) {
                                    for (int j = 0; j < currentColors; j++) {
                                        if (!matched[j] && palette[3 * j] != 300 && j != i
                                                && Math.abs(r - palette[3 * j]) <= 34
                                                && Math.abs(g - palette[3 * j + 1]) <= 34
                                                && Math.abs(b - palette[3 * j + 2]) <= 34) {
                                            palette[3 * j] = 300;
                                            palette[3 * j + 1] = 400;
                                            palette[3 * j + 2] = 400;
                                            matched[i] = true;
                                            merged++;
                                            if (duplicates + merged >= needed) {
                                                j = currentColors;
                                                i = currentColors;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When the pass removed too few, the target drops by one. The candidate
                    // palette is then rebuilt from the image, not from the current entries, so
                    // this pass's sentinels are overwritten.
                    if (duplicates + merged < needed) {
                        currentColors--;
                        if (!batchMode2) {
                            if (frame.isVisible()) {
                                System.out.println("TARGET NUMBER OF COLORS:" + currentColors);
                            }
                            progressLabel.setText("Source palette size: " + currentColors);
                            log("Source palette size: " + currentColors);
                        }
                        // With resizeReady, entry 0 is pinned to black and only currentColors - 1
                        // colors are computed, into entries 1 onward.
                        if (!resizeReady) {
                            int[] computed = paletteFromImage(paletteFromSource && !ham6 ? inputImage : quantizedImage,
                                    currentColors, 2);
                            for (int i = 0; i < computed.length; i++) {
                                palette[i] = quantize2(computed[i]);
                            }
                            for (int i = computed.length; i < palette.length; i++) {
                                palette[i] = palette[i % 3];
                            }
                        } else {
                            int[] computed = paletteFromImage(paletteFromSource && !ham6 ? inputImage : quantizedImage,
                                    currentColors - 1, 2);
                            palette[0] = 0;
                            palette[1] = 0;
                            palette[2] = 0;
                            for (int i = 0; i < computed.length; i++) {
                                palette[i + 3] = quantize2(computed[i]);
                            }
                            for (int i = computed.length + 3; i < palette.length; i++) {
                                palette[i] = palette[i % 3];
                            }
                        }
                    }
                    // The first targetColors survivors, in palette order, are packed to the front.
                    // Survivors past targetColors are dropped.
                    if (duplicates + merged >= needed) {
                        int[] reduced = new int[targetColors * 3];
                        int count = 0;
                        for (int i = 0; i < currentColors; i++) {
                            if (palette[3 * i] != 300) {
                                reduced[3 * count] = palette[3 * i];
                                reduced[3 * count + 1] = palette[3 * i + 1];
                                reduced[3 * count + 2] = palette[3 * i + 2];
                                if (++count == targetColors) {
                                    i = currentColors;
                                }
                            }
                        }
                        for (int i = 0; i < targetColors * 3; i++) {
                            palette[i] = reduced[i];
                        }
                        break;
                    }
                }
            }
            // From here paletteSize is the target, and every entry above it is zeroed. Without
            // batchReady, nothing but this size change and clearing happens in this block.
            paletteSize = targetColors;
            for (int i = 3 * paletteSize; i < palette.length; i++) {
                palette[i] = 0;
            }
        }
        // Half-bright path: paletteSize becomes 64, meaning 32 chosen colors plus 32 derived
        // halves. The reduction below starts from 96 computed colors and must mark 64 as removed.
        if (!autoDithered && !ditheringEnabled && amigaOcs32 && !lab) {
            paletteSize = 64;
            if (reservedColors == 0 && batchReady && (!keepPalette || !batchMode2 || batchList.getSelectedIndex() == 0)) {
                // 96 entries span 288 ints, so palette must hold at least that many. Each entry is
                // passed through quantize2 first.
                for (int i = 0; i < 96; i++) {
                    int r = palette[3 * i];
                    int g = palette[3 * i + 1];
                    int b = palette[3 * i + 2];
                    int qr = quantize2(r);
                    int qg = quantize2(g);
                    int qb = quantize2(b);
                    palette[3 * i] = qr;
                    palette[3 * i + 1] = qg;
                    palette[3 * i + 2] = qb;
                }
                int currentColors = 96;
                if (!batchMode2) {
                    progressLabel.setText("Source palette size: " + currentColors);
                    log("Source palette size: " + currentColors);
                }
                int duplicates;
                int merged;
                // Repeats until 64 entries are marked or the recomputed source palette drops below
                // 32 colors. Each shortfall rebuilds the palette from the image with one color
                // fewer, as in the loop for the other modes.
                do {
                    duplicates = 0;
                    merged = 0;
                    Boolean[] matched = new Boolean[96];
                    for (int i = 0; i < 96; i++) {
                        matched[i] = false;
                    }
                    for (int i = 0; i < 96; i++) {
                        int r = palette[3 * i];
                        if (r != 300) {
                            int g = palette[3 * i + 1];
                            int b = palette[3 * i + 2];
                            for (int j = 0; j < 96; j++) {
                                if (palette[3 * j] != 300 && j != i && r == palette[3 * j] && g == palette[3 * j + 1]
                                        && b == palette[3 * j + 2]) {
                                    palette[3 * j] = 300;
                                    palette[3 * j + 1] = 300;
                                    palette[3 * j + 2] = 300;
                                    duplicates++;
                                }
                            }
                        }
                    }
                    // Near matches here compare entry j with the half-bright value of entry i. j
                    // can go because the derived upper half can show that color. Higher
                    // colorsPerLineBox indices enable looser tests, and each level also runs the
                    // ones below it.
                    if (colorsPerLineBox.getSelectedIndex() >= 1 && duplicates + merged < 64) {
                        for (int i = 0; i < 96; i++) {
                            int r = palette[3 * i];
                            if (r != 300) {
                                int g = palette[3 * i + 1];
                                int b = palette[3 * i + 2];
                                // Only the low nibble is read and halved, then repeated into both
                                // nibbles. Example: 0xCC gives 0xC >> 1 = 6, stored as 0x66, so
                                // 204 becomes 102. For a value with differing nibbles such as
                                // 0xC5, the result follows the low nibble only (0x22).
                                int halfR = (r & 0xf) >> 1;
                                halfR |= halfR << 4;
                                int halfG = (g & 0xf) >> 1;
                                halfG |= halfG << 4;
                                int halfB = (b & 0xf) >> 1;
                                halfB |= halfB << 4;
                                for (int j = 0; j < 96; j++) {
                                    if (!matched[j] && palette[3 * j] != 300 && j != i && halfR == palette[3 * j]
                                            && halfG == palette[3 * j + 1] && Math.abs(halfB - palette[3 * j + 2]) <= 17) {
                                        palette[3 * j] = 300;
                                        palette[3 * j + 1] = 400;
                                        palette[3 * j + 2] = 400;
                                        matched[i] = true;
                                        merged++;
                                        if (duplicates + merged >= 64) {
                                            j = 96;
                                            i = 96;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (colorsPerLineBox.getSelectedIndex() >= 2 && duplicates + merged < 64) {
                        for (int i = 0; i < 96; i++) {
                            int r = palette[3 * i];
                            if (r != 300) {
                                int g = palette[3 * i + 1];
                                int b = palette[3 * i + 2];
                                int halfR = (r & 0xf) >> 1;
                                halfR |= halfR << 4;
                                int halfG = (g & 0xf) >> 1;
                                halfG |= halfG << 4;
                                int halfB = (b & 0xf) >> 1;
                                halfB |= halfB << 4;
                                for (int j = 0; j < 96; j++) {
                                    if (!matched[j] && palette[3 * j] != 300 && j != i
                                            && Math.abs(halfR - palette[3 * j]) <= 17 && halfG == palette[3 * j + 1]
                                            && Math.abs(halfB - palette[3 * j + 2]) <= 17) {
                                        palette[3 * j] = 300;
                                        palette[3 * j + 1] = 400;
                                        palette[3 * j + 2] = 400;
                                        matched[i] = true;
                                        merged++;
                                        if (duplicates + merged >= 64) {
                                            j = 96;
                                            i = 96;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (colorsPerLineBox.getSelectedIndex() >= 3) {
                        if (duplicates + merged < 64) {
                            for (int i = 0; i < 96; i++) {
                                int r = palette[3 * i];
                                if (r != 300) {
                                    int g = palette[3 * i + 1];
                                    int b = palette[3 * i + 2];
                                    int halfR = (r & 0xf) >> 1;
                                    halfR |= halfR << 4;
                                    int halfG = (g & 0xf) >> 1;
                                    halfG |= halfG << 4;
                                    int halfB = (b & 0xf) >> 1;
                                    halfB |= halfB << 4;
                                    for (int j = 0; j < 96; j++) {
                                        if (!matched[j] && palette[3 * j] != 300 && j != i
                                                && Math.abs(halfR - palette[3 * j]) <= 17
                                                && Math.abs(halfG - palette[3 * j + 1]) <= 17
                                                && Math.abs(halfB - palette[3 * j + 2]) <= 17) {
                                            palette[3 * j] = 300;
                                            palette[3 * j + 1] = 400;
                                            palette[3 * j + 2] = 400;
                                            matched[i] = true;
                                            merged++;
                                            if (duplicates + merged >= 64) {
                                                j = 96;
                                                i = 96;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // From index 4 on, survivors are packed to the front. Each gets its
                        // half-bright copy at kept + i, and usage of all kept * 2 entries is
                        // counted on the source image.
                        if (colorsPerLineBox.getSelectedIndex() >= 4) {
                            int kept = 0;
                            if (duplicates + merged < 64) {
                                int[] compact = new int[288];
                                for (int i = 0; i < 96; i++) {
                                    if (palette[3 * i] != 300) {
                                        compact[3 * kept] = palette[3 * i];
                                        compact[3 * kept + 1] = palette[3 * i + 1];
                                        compact[3 * kept + 2] = palette[3 * i + 2];
                                        kept++;
                                    }
                                }
                                for (int i = 0; i < kept * 3; i++) {
                                    palette[i] = compact[i];
                                }
                                for (int i = 0; i < kept; i++) {
                                    int r = quantize2(palette[3 * i]);
                                    int g = quantize2(palette[3 * i + 1]);
                                    int b = quantize2(palette[3 * i + 2]);
                                    int halfR = (r & 0xf) >> 1;
                                    halfR |= halfR << 4;
                                    int halfG = (g & 0xf) >> 1;
                                    halfG |= halfG << 4;
                                    int halfB = (b & 0xf) >> 1;
                                    halfB |= halfB << 4;
                                    palette[3 * (i + kept)] = halfR;
                                    palette[3 * (i + kept) + 1] = halfG;
                                    palette[3 * (i + kept) + 2] = halfB;
                                }
                                // The loops below treat usage[0..kept) as the base entries and
                                // usage[kept..) as their half-bright copies, in the same order.
                                int[] usage = countPaletteUsage(inputImage, palette, kept * 2);
                                // From index 5, a base color whose half-bright copy was never used
                                // has its count halved.
                                if (colorsPerLineBox.getSelectedIndex() >= 5) {
                                    for (int i = kept; i < usage.length; i++) {
                                        if (usage[i] == 0) {
                                            usage[i - kept] = usage[i - kept] / 2;
                                        }
                                    }
                                }
                                // The copies are marked removed again; they were placed only for
                                // the count.
                                for (int i = kept; i < usage.length; i++) {
                                    palette[3 * i] = 300;
                                }
                                // most used colors first
                                for (int pass = 0; pass < kept; pass++) {
                                    for (int i = 0; i < kept - 1; i++) {
                                        if (usage[i] < usage[i + 1]) {
                                            int swapUsage = usage[i];
                                            usage[i] = usage[i + 1];
                                            usage[i + 1] = swapUsage;
                                            int r = palette[3 * i];
                                            int g = palette[3 * i + 1];
                                            int b = palette[3 * i + 2];
                                            palette[3 * i] = palette[3 * (i + 1)];
                                            palette[3 * i + 1] = palette[3 * (i + 1) + 1];
                                            palette[3 * i + 2] = palette[3 * (i + 1) + 2];
                                            palette[3 * (i + 1)] = r;
                                            palette[3 * (i + 1) + 1] = g;
                                            palette[3 * (i + 1) + 2] = b;
                                        }
                                    }
                                }
                            }
                            // j runs downward and i > j holds, so of a similar pair the entry with
                            // the lower index is marked. After the usage sort, that is the more
                            // used of the two.
                            if (colorsPerLineBox.getSelectedIndex() >= 4 && duplicates + merged < 64) {
                                for (int i = 0; i < kept; i++) {
                                    int r = palette[3 * i];
                                    if (r != 300) {
                                        int g = palette[3 * i + 1];
                                        int b = palette[3 * i + 2];
                                        for (int j = kept - 1; j >= 0; j--) {
                                            if (palette[3 * j] != 300 && i > j && Math.abs(r - palette[3 * j]) <= 17
                                                    && g == palette[3 * j + 1] && Math.abs(b - palette[3 * j + 2]) <= 17) {
                                                palette[3 * j] = 300;
                                                palette[3 * j + 1] = 400;
                                                palette[3 * j + 2] = 400;
                                                merged++;
                                                if (duplicates + merged >= 64) {
                                                    i = kept;
                                                    j = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Index 6 and up also let green differ by 17.
                            if (colorsPerLineBox.getSelectedIndex() >= 6 && duplicates + merged < 64) {
                                for (int i = 0; i < kept; i++) {
                                    int r = palette[3 * i];
                                    if (r != 300) {
                                        int g = palette[3 * i + 1];
                                        int b = palette[3 * i + 2];
                                        for (int j = kept - 1; j >= 0; j--) {
                                            if (palette[3 * j] != 300 && i > j && Math.abs(r - palette[3 * j]) <= 17
                                                    && Math.abs(g - palette[3 * j + 1]) <= 17
                                                    && Math.abs(b - palette[3 * j + 2]) <= 17) {
                                                palette[3 * j] = 300;
                                                palette[3 * j + 1] = 400;
                                                palette[3 * j + 2] = 400;
                                                merged++;
                                                if (duplicates + merged >= 64) {
                                                    i = kept;
                                                    j = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (duplicates + merged < 64) {
                        currentColors--;
                        if (!batchMode2) {
                            if (frame.isVisible()) {
                                System.out.println("TARGET NUMBER OF COLORS:" + currentColors);
                            }
                            progressLabel.setText("Source palette size: " + currentColors);
                            log("Source palette size: " + currentColors);
                        }
                        if (!resizeReady) {
                            int[] computed = paletteFromImage(paletteFromSource ? inputImage : quantizedImage,
                                    currentColors, 2);
                            for (int i = 0; i < computed.length; i++) {
                                palette[i] = quantize2(computed[i]);
                            }
                            for (int i = computed.length; i < palette.length; i++) {
                                palette[i] = palette[i % 3];
                            }
                            continue;
                        }
                        int[] computed = paletteFromImage(paletteFromSource ? inputImage : quantizedImage,
                                currentColors - 1, 2);
                        palette[0] = 0;
                        palette[1] = 0;
                        palette[2] = 0;
                        for (int i = 0; i < computed.length; i++) {
                            palette[i + 3] = quantize2(computed[i]);
                        }
                        for (int i = computed.length + 3; i < palette.length; i++) {
                            palette[i] = palette[i % 3];
                        }
                    }
                } while (duplicates + merged < 64 && currentColors >= 32);
                // Only the first 32 survivors are kept, since compact holds 96 ints, that is 32
                // entries. If fewer survive, the remaining entries stay 0, which is black.
                int[] compact = new int[96];
                int count = 0;
                for (int i = 0; i < 96; i++) {
                    if (palette[3 * i] != 300) {
                        compact[3 * count] = palette[3 * i];
                        compact[3 * count + 1] = palette[3 * i + 1];
                        compact[3 * count + 2] = palette[3 * i + 2];
                        if (++count == 32) {
                            i = 96;
                        }
                    }
                }
                // This copies back 96 ints, the 32 kept entries. Entries from 32 on keep their old
                // values until the loop below overwrites 32 to 63.
                for (int i = 0; i < 96; i++) {
                    palette[i] = compact[i];
                }
                if (merged > 0) {
                    progressLabel.setText("Matches: " + merged);
                }
            }
            // the upper 32 entries are the half-bright copies of the lower 32
            for (int i = 0; i < 32; i++) {
                // This runs even when the reduction above was skipped, so the half-bright copies
                // always follow the current first 32 entries.
                int r = quantize2(palette[3 * i]);
                int g = quantize2(palette[3 * i + 1]);
                int b = quantize2(palette[3 * i + 2]);
                int halfR = (r & 0xf) >> 1;
                halfR |= halfR << 4;
                int halfG = (g & 0xf) >> 1;
                halfG |= halfG << 4;
                int halfB = (b & 0xf) >> 1;
                halfB |= halfB << 4;
                palette[3 * (i + 32)] = halfR;
                palette[3 * (i + 32) + 1] = halfG;
                palette[3 * (i + 32) + 2] = halfB;
            }
            // Int 192 is the start of entry 64. Everything above the 64 used entries is cleared.
            for (int i = 192; i < palette.length; i++) {
                palette[i] = 0;
            }
        }
        // HAM6 palette search. Each step takes one entry out and puts in the image color whose
        // dither error over the whole image is lowest. A slot settles when the same color wins
        // twice in a row, and the search stops once passes slots have settled or the steps run
        // out.
        if (!autoDithered && optimizeFlag && ham6 && !lab && !ditheringEnabled) {
            log("Initializing HAM6 palette optimization...");
            if (frame.isVisible()) {
                System.out.println("CPU cores detected by the JVM: " + threadCount);
            }
            // One combo encodes two settings: searchLevel = index / 3 and passes = index % 3 + 1.
            // Example: index 7 gives level 2 with 2 passes.
            int searchLevel = optimizationCombo.getSelectedIndex() / 3;
            int savedAlternateFlag = alternatePaletteFlag;
            // alternatePaletteFlag is cleared for levels 0 to 2 while searching. It is restored
            // from savedAlternateFlag at the end of this block.
            if (searchLevel <= 2) {
                alternatePaletteFlag = 0;
            }
            int passes;
            if (optimizationCombo.getSelectedIndex() % 3 == 0) {
                passes = 1;
            } else if (optimizationCombo.getSelectedIndex() % 3 == 1) {
                passes = 2;
            } else {
                passes = 3;
            }
            int[] workPalette = new int[3 * paletteSize];
            for (int i = 0; i < 3 * paletteSize; i++) {
                workPalette[i] = palette[i];
            }
            double baseLimit = 0.0;
            double[] maxErrorOut = new double[1];
            double totalError = ditherRows(quantizedImage, workPalette, searchLevel, maxErrorOut, Boolean.valueOf(true),
                    Boolean.valueOf(true), baseLimit, 0, quantizedImage.getHeight() - 1);
            if (frame.isVisible()) {
                System.out.println("TOTAL ERROR: " + totalError + "\nMAX ERROR: " + maxErrorOut[0]);
            }
            double currentMaxError = maxErrorOut[0];
            int insertedCount = 0;
            int[] candidates;
            int candidateCount;
            if (!cachedColors) {
                // colorList has room for 4096 colors, so the unique set taken from quantizedImage
                // must not exceed that.
                int[] colorList = new int[4096];
                int listedCount = 0;
                Set<Integer> uniqueColors = new HashSet<>();
                int imageWidth = quantizedImage.getWidth();
                int imageHeight = quantizedImage.getHeight();
                for (int y = 0; y < imageHeight; y++) {
                    for (int x = 0; x < imageWidth; x++) {
                        uniqueColors.add(quantizedImage.getRGB(x, y));
                    }
                }
                int size = uniqueColors.size();
                Iterator<Integer> iterator = uniqueColors.iterator();
                int n = 0;
                while (iterator.hasNext()) {
                    colorList[n] = iterator.next();
                    n++;
                }
                // round up so that every thread gets the same number of candidates
                if (size % threadCount != 0) {
                    // Example: 1000 colors and 3 threads give 1002. The padding slots read
                    // colorList entries that were never filled; they hold 0 and become black
                    // candidates.
                    size = size - size % threadCount + threadCount;
                }
                candidates = new int[3 * size];
                for (int i = 0; i < size; i++) {
                    candidates[3 * i] = new Color(colorList[i]).getRed();
                    candidates[3 * i + 1] = new Color(colorList[i]).getGreen();
                    candidates[3 * i + 2] = new Color(colorList[i]).getBlue();
                }
                candidateCount = size;
                log("Source image in rgb444 contains " + size + " colors.");
            } else {
                // cachedPalette is copied as it is, and its length must be a multiple of 3.
                candidates = new int[cachedPalette.length];
                candidateCount = cachedPalette.length / 3;
                for (int i = 0; i < candidates.length; i++) {
                    candidates[i] = cachedPalette[i];
                }
                for (int i = 0; i < candidateCount; i++) {
                    int r = candidates[3 * i];
                    int g = candidates[3 * i + 1];
                    int b = candidates[3 * i + 2];
                    for (int j = 0; j < candidateCount; j++) {
                        // A candidate equal to another one is replaced by its half-bright value.
                        if (j != i && r == candidates[3 * j] && g == candidates[3 * j + 1] && b == candidates[3 * j + 2]) {
                            int halfR = (r & 0xf) >> 1;
                            halfR |= halfR << 4;
                            int halfG = (g & 0xf) >> 1;
                            halfG |= halfG << 4;
                            int halfB = (b & 0xf) >> 1;
                            halfB |= halfB << 4;
                            candidates[3 * j] = halfR;
                            candidates[3 * j + 1] = halfG;
                            candidates[3 * j + 2] = halfB;
                        }
                    }
                }
            }
            // Levels 1 and up walk the palette once per pass (paletteSize steps). Level 0 allows
            // twice that many steps.
            int iterations = searchLevel >= 1 ? paletteSize : 2 * paletteSize;
            long bestScore = -2L;
            int lastInserted = -2;
            // With resizeReady, entry 0 stays black and the search starts at entry 1. firstFree
            // also counts settled slots: each settled pass locks one more entry at the front.
            int firstFree = resizeReady ? 1 : 0;
            if (searchLevel >= 1) {
                for (int step = 0; step < iterations; step++) {
                    int[] trial = new int[3 * paletteSize];
                    int leastUseful = firstFree;
                    // Only at step 0: each entry is scored by the error with it replaced by its
                    // neighbor, entry 0 by entry 1. A low score means the entry is missed least.
                    // The palette is then sorted by score, so later steps replace entries in that
                    // order.
                    if (step == 0) {
                        long[] scores = new long[paletteSize];
                        for (int i = firstFree; i < paletteSize; i++) {
                            for (int j = 0; j < 3 * paletteSize; j++) {
                                trial[j] = workPalette[j];
                            }
                            int neighbor = i > 0 ? i - 1 : i + 1;
                            trial[3 * i] = trial[3 * neighbor];
                            trial[3 * i + 1] = trial[3 * neighbor + 1];
                            trial[3 * i + 2] = trial[3 * neighbor + 2];
                            scores[i] = (long) (scores[i] + ditherRows(quantizedImage, trial, searchLevel, maxErrorOut,
                                    Boolean.valueOf(true), Boolean.valueOf(false), currentMaxError, 0,
                                    quantizedImage.getHeight() - 1));
                        }
                        for (int i = firstFree; i < paletteSize; i++) {
                            if (scores[i] < scores[leastUseful]) {
                                leastUseful = i;
                            }
                        }
                        // order the palette by the cost of removing each entry
                        for (int pass = 0; pass < paletteSize; pass++) {
                            for (int i = 0; i < paletteSize - 1; i++) {
                                if (scores[i] > scores[i + 1]) {
                                    long swapScore = scores[i];
                                    scores[i] = scores[i + 1];
                                    scores[i + 1] = swapScore;
                                    int r = workPalette[3 * (i + 1)];
                                    int g = workPalette[3 * (i + 1) + 1];
                                    int b = workPalette[3 * (i + 1) + 2];
                                    workPalette[3 * (i + 1)] = workPalette[3 * i];
                                    workPalette[3 * (i + 1) + 1] = workPalette[3 * i + 1];
                                    workPalette[3 * (i + 1) + 2] = workPalette[3 * i + 2];
                                    workPalette[3 * i] = r;
                                    workPalette[3 * i + 1] = g;
                                    workPalette[3 * i + 2] = b;
                                }
                            }
                        }
                    }
                    // At level 1 and up, the entry replaced is simply the one at position step, in
                    // the order the sort left.
                    int removed = step;
                    if (frame.isVisible()) {
                        System.out.println(step + ": " + removed + " removed");
                    }
                    log(step + ": " + removed + " removed: " + workPalette[3 * removed] + ","
                            + workPalette[3 * removed + 1] + "," + workPalette[3 * removed + 2]);
                    long[] errors = new long[candidateCount];
                    int best = 0;
                    errorSums = new long[candidateCount];
                    double[] maxErrors = new double[candidateCount];
                    // Each worker gets its own copy of the working palette. Candidates are split
                    // into contiguous ranges, and the last worker also takes any remainder.
                    // Example: 1002 candidates on 3 threads give [0,334), [334,668), [668,1002).
                    int[][] threadPalettes = new int[threadCount][workPalette.length];
                    for (int t = 0; t < threadCount; t++) {
                        for (int i = 0; i < workPalette.length; i++) {
                            threadPalettes[t][i] = workPalette[i];
                        }
                    }
                    DitherWorker[] workers = new DitherWorker[threadCount];
                    Thread[] threads = new Thread[threadCount];
                    for (int t = 0; t < threadCount; t++) {
                        workers[t] = new DitherWorker(threadPalettes[t], candidates, removed, quantizedImage,
                                candidateCount / threadCount * t,
                                t == threadCount - 1 ? candidateCount : candidateCount / threadCount * (t + 1),
                                searchLevel, maxErrors, currentMaxError, errorSums, palette, paletteSize, ham6,
                                ignoreBlue);
                        threads[t] = new Thread(workers[t]);
                        threads[t].start();
                    }
                    // The workers are polled every 10 ms instead of joined. An interrupt only
                    // prints a message, and the wait goes on.
                    while (anyAlive(threads)) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            if (frame.isVisible()) {
                                System.out.println("Thread error");
                            }
                        }
                    }
                    // errorSums is indexed by candidate. The lowest total wins, and ties go to the
                    // lower index.
                    for (int i = 0; i < candidateCount; i++) {
                        errors[i] = errorSums[i];
                    }
                    for (int i = 0; i < candidateCount; i++) {
                        if (errors[i] < errors[best]) {
                            best = i;
                        }
                    }
                    if (frame.isVisible()) {
                        System.out.println("MAX ERROR: " + maxErrors[best]);
                    }
                    currentMaxError = maxErrors[best];
                    if (bestScore != -2L) {
                        bestScore = errors[best];
                    } else {
                        bestScore = errors[best];
                    }
                    if (frame.isVisible()) {
                        System.out.println(step + ": " + best + " inserted");
                    }
                    log(step + ": " + best + " inserted: " + candidates[3 * best] + "," + candidates[3 * best + 1]
                            + "," + candidates[3 * best + 2]);
                    // The same winner twice in a row settles this slot; at level 1 and up this
                    // needs optimizeMode. The winner is written, swapped into slot firstFree, and
                    // firstFree grows by one. step = -1 restarts at 0 after the loop increment,
                    // which also rescores and resorts. Reaching passes settled slots ends the
                    // search.
                    if (best == lastInserted && optimizeMode) {
                        workPalette[3 * removed] = candidates[3 * best];
                        workPalette[3 * removed + 1] = candidates[3 * best + 1];
                        workPalette[3 * removed + 2] = candidates[3 * best + 2];
                        if (removed != firstFree) {
                            int r = workPalette[3 * firstFree];
                            int g = workPalette[3 * firstFree + 1];
                            int b = workPalette[3 * firstFree + 2];
                            workPalette[3 * firstFree] = workPalette[3 * removed];
                            workPalette[3 * firstFree + 1] = workPalette[3 * removed + 1];
                            workPalette[3 * firstFree + 2] = workPalette[3 * removed + 2];
                            workPalette[3 * removed] = r;
                            workPalette[3 * removed + 1] = g;
                            workPalette[3 * removed + 2] = b;
                        }
                        firstFree++;
                        lastInserted = -1;
                        step = -1;
                        if (frame.isVisible()) {
                            System.out.println("Pass " + firstFree + " completed");
                        }
                        log("Pass " + firstFree + " completed");
                        if (firstFree == passes) {
                            step = iterations;
                        }
                    } else {
                        // Otherwise the winner replaces the removed entry and is remembered, so a
                        // repeat on the next step settles the slot.
                        lastInserted = best;
                        workPalette[3 * removed] = candidates[3 * best];
                        workPalette[3 * removed + 1] = candidates[3 * best + 1];
                        workPalette[3 * removed + 2] = candidates[3 * best + 2];
                    }
                    // The buttons show the working palette after every step, so paletteButtons
                    // must cover paletteSize entries.
                    for (int i = 0; i < paletteSize; i++) {
                        paletteButtons[i].setBackground(
                                new Color(workPalette[3 * i], workPalette[3 * i + 1], workPalette[3 * i + 2]));
                        paletteButtons[i].setContentAreaFilled(false);
                    }
                    // At the end of a walk, a pass is counted even without a repeat. Setting step
                    // to 0 makes the next step 1 after the increment, so the scoring and sort of
                    // step 0 are not redone.
                    if (step == paletteSize - 1) {
                        if (++firstFree == passes) {
                            step = iterations;
                        } else {
                            step = 0;
                        }
                    }
                }
            } else {
                for (int step = 0; step < iterations; step++) {
                    int[] trial = new int[3 * paletteSize];
                    int removed = firstFree;
                    // Level 0 rescores every entry from firstFree on at each step and replaces the
                    // one with the lowest score. Scores below firstFree stay 0 and are never
                    // compared.
                    long[] scores = new long[paletteSize];
                    for (int i = firstFree; i < paletteSize; i++) {
                        for (int j = 0; j < 3 * paletteSize; j++) {
                            trial[j] = workPalette[j];
                        }
                        int neighbor = i > 0 ? i - 1 : i + 1;
                        trial[3 * i] = trial[3 * neighbor];
                        trial[3 * i + 1] = trial[3 * neighbor + 1];
                        trial[3 * i + 2] = trial[3 * neighbor + 2];
                        scores[i] = (long) (scores[i] + ditherRows(quantizedImage, trial, searchLevel, maxErrorOut,
                                Boolean.valueOf(true), Boolean.valueOf(false), currentMaxError, 0,
                                quantizedImage.getHeight() - 1));
                    }
                    for (int i = firstFree; i < paletteSize; i++) {
                        if (scores[i] < scores[removed]) {
                            removed = i;
                        }
                    }
                    if (frame.isVisible()) {
                        System.out.println(step + ": " + removed + " removed");
                    }
                    log(step + ": " + removed + " removed: " + workPalette[3 * removed] + ","
                            + workPalette[3 * removed + 1] + "," + workPalette[3 * removed + 2]);
                    long[] errors = new long[candidateCount];
                    int best = 0;
                    errorSums = new long[candidateCount];
                    double[] maxErrors = new double[candidateCount];
                    int[][] threadPalettes = new int[threadCount][workPalette.length];
                    for (int t = 0; t < threadCount; t++) {
                        for (int i = 0; i < workPalette.length; i++) {
                            threadPalettes[t][i] = workPalette[i];
                        }
                    }
                    DitherWorker[] workers = new DitherWorker[threadCount];
                    Thread[] threads = new Thread[threadCount];
                    for (int t = 0; t < threadCount; t++) {
                        workers[t] = new DitherWorker(threadPalettes[t], candidates, removed, quantizedImage,
                                candidateCount / threadCount * t,
                                t == threadCount - 1 ? candidateCount : candidateCount / threadCount * (t + 1),
                                searchLevel, maxErrors, currentMaxError, errorSums, palette, paletteSize, ham6,
                                ignoreBlue);
                        threads[t] = new Thread(workers[t]);
                        threads[t].start();
                    }
                    while (anyAlive(threads)) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            if (frame.isVisible()) {
                                System.out.println("Thread error");
                            }
                        }
                    }
                    for (int i = 0; i < candidateCount; i++) {
                        errors[i] = errorSums[i];
                    }
                    for (int i = 0; i < candidateCount; i++) {
                        if (errors[i] < errors[best]) {
                            best = i;
                        }
                    }
                    if (frame.isVisible()) {
                        System.out.println("MAX ERROR: " + maxErrors[best]);
                    }
                    currentMaxError = maxErrors[best];
                    if (bestScore != -2L) {
                        bestScore = errors[best];
                    } else {
                        bestScore = errors[best];
                    }
                    if (frame.isVisible()) {
                        System.out.println(step + ": " + best + " inserted");
                    }
                    log(step + ": " + best + " inserted: " + candidates[3 * best] + "," + candidates[3 * best + 1]
                            + "," + candidates[3 * best + 2]);
                    // Unlike the branch above, a repeated winner settles a slot here whether or
                    // not optimizeMode is set.
                    if (best == lastInserted) {
                        workPalette[3 * removed] = candidates[3 * best];
                        workPalette[3 * removed + 1] = candidates[3 * best + 1];
                        workPalette[3 * removed + 2] = candidates[3 * best + 2];
                        if (removed != firstFree) {
                            int r = workPalette[3 * firstFree];
                            int g = workPalette[3 * firstFree + 1];
                            int b = workPalette[3 * firstFree + 2];
                            workPalette[3 * firstFree] = workPalette[3 * removed];
                            workPalette[3 * firstFree + 1] = workPalette[3 * removed + 1];
                            workPalette[3 * firstFree + 2] = workPalette[3 * removed + 2];
                            workPalette[3 * removed] = r;
                            workPalette[3 * removed + 1] = g;
                            workPalette[3 * removed + 2] = b;
                        }
                        firstFree++;
                        lastInserted = -1;
                        step = -1;
                        if (frame.isVisible()) {
                            System.out.println("Pass " + firstFree + " completed");
                        }
                        log("Pass " + firstFree + " completed");
                        if (firstFree == passes) {
                            step = iterations;
                        }
                    } else {
                        lastInserted = best;
                        workPalette[3 * removed] = candidates[3 * best];
                        workPalette[3 * removed + 1] = candidates[3 * best + 1];
                        workPalette[3 * removed + 2] = candidates[3 * best + 2];
                    }
                    for (int i = 0; i < paletteSize; i++) {
                        paletteButtons[i].setBackground(
                                new Color(workPalette[3 * i], workPalette[3 * i + 1], workPalette[3 * i + 2]));
                        paletteButtons[i].setContentAreaFilled(false);
                    }
                }
            }
            // Only the first paletteSize entries are written back; the rest of palette keeps its
            // values.
            for (int i = 0; i < 3 * paletteSize; i++) {
                palette[i] = workPalette[i];
            }
            alternatePaletteFlag = savedAlternateFlag;
        }
        // Palette search for the non-HAM planar modes, run only when the palette is computed
        // (batchReady). Scores come from paletteError on a histogram of candidate colors, not from
        // ditherRows.
        if (paletteOptimize && !autoDithered
                && (hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode || blackBorder || amigaOcs32) && !lab
                && !ditheringEnabled && batchReady) {
            log("Initializing palette optimization...");
            if (frame.isVisible()) {
                System.out.println("CPU cores detected by the JVM: " + threadCount);
            }
            int savedAlternateFlag = alternatePaletteFlag;
            alternatePaletteFlag = 0;
            int passes = 1;
            // For amigaOcs32, the working palette holds 64 entries: the 32 chosen ones and, in
            // half-bright mode, the 32 derived from them (ints 96 to 191).
            int[] workPalette = new int[3 * (amigaOcs32 ? 64 : paletteSize)];
            for (int i = 0; i < workPalette.length; i++) {
                workPalette[i] = palette[i];
            }
            // The derived half must be rebuilt after every change to the first 32 entries, and
            // each place below that edits workPalette or a trial does so.
            if (isHalfBriteMode()) {
                for (int i = 96; i < 192; i++) {
                    workPalette[i] = halfBrite(workPalette[i - 96]);
                }
            }
            int insertedCount = 0;
            int[] candidates;
            int candidateCount;
            if (cachedColors && ham6) {
                candidateCount = 256;
                candidates = paletteFromImage(quantizedImage, candidateCount, 2);
                for (int i = 0; i < candidates.length; i++) {
                    candidates[i] = quantize2(candidates[i]);
                }
                for (int i = 0; i < candidateCount; i++) {
                    int r = candidates[3 * i];
                    int g = candidates[3 * i + 1];
                    int b = candidates[3 * i + 2];
                    for (int j = 0; j < candidateCount; j++) {
                        if (j != i && r == candidates[3 * j] && g == candidates[3 * j + 1] && b == candidates[3 * j + 2]) {
                            int halfR = (r & 0xf) >> 1;
                            halfR |= halfR << 4;
                            int halfG = (g & 0xf) >> 1;
                            halfG |= halfG << 4;
                            int halfB = (b & 0xf) >> 1;
                            halfB |= halfB << 4;
                            candidates[3 * j] = halfR;
                            candidates[3 * j + 1] = halfG;
                            candidates[3 * j + 2] = halfB;
                        }
                    }
                }
            } else {
                int[] colorList = new int[4096];
                int listedCount = 0;
                Set<Integer> uniqueColors = new HashSet<>();
                int imageWidth = quantizedImage.getWidth();
                int imageHeight = quantizedImage.getHeight();
                for (int y = 0; y < imageHeight; y++) {
                    for (int x = 0; x < imageWidth; x++) {
                        uniqueColors.add(quantizedImage.getRGB(x, y));
                    }
                }
                int size = uniqueColors.size();
                Iterator<Integer> iterator = uniqueColors.iterator();
                int n = 0;
                while (iterator.hasNext()) {
                    colorList[n] = iterator.next();
                    n++;
                }
                if (size % threadCount != 0) {
                    size = size - size % threadCount + threadCount;
                }
                candidates = new int[3 * size];
                for (int i = 0; i < size; i++) {
                    candidates[3 * i] = new Color(colorList[i]).getRed();
                    candidates[3 * i + 1] = new Color(colorList[i]).getGreen();
                    candidates[3 * i + 2] = new Color(colorList[i]).getBlue();
                }
                candidateCount = size;
                log("Source image in rgb444 contains " + size + " colors.");
            }
            int[] histogram;
            // With keepPalette, the histogram is all zeros, sized by candidateCount.
            if (!keepPalette) {
                histogram = buildHistogram(inputImage, candidates);
            } else {
                histogram = new int[candidateCount];
            }
            // amigaOcs32 allows 128 steps over its 32 chosen entries; other modes allow one step
            // per entry.
            int iterations = amigaOcs32 ? 128 : paletteSize;
            long bestScore = -2L;
            int lastInserted = -2;
            int firstFree = resizeReady ? 1 : 0;
            // The search starts after the reserved entries, so they are never replaced. This
            // overrides the start of 1 set for resizeReady.
            if (reservedColors > 0) {
                firstFree = reservedColors;
            }
            for (int step = 0; step < iterations; step++) {
                int[] trial = new int[workPalette.length];
                int removed = firstFree;
                // For amigaOcs32, only the first 32 entries are scored, because the upper half is
                // derived from them.
                long[] scores = new long[amigaOcs32 ? 32 : workPalette.length / 3];
                for (int i = firstFree; i < (amigaOcs32 ? 32 : workPalette.length / 3); i++) {
                    for (int j = 0; j < workPalette.length; j++) {
                        trial[j] = workPalette[j];
                    }
                    int neighbor = i > 0 ? i - 1 : i + 1;
                    trial[3 * i] = trial[3 * neighbor];
                    trial[3 * i + 1] = trial[3 * neighbor + 1];
                    trial[3 * i + 2] = trial[3 * neighbor + 2];
                    if (isHalfBriteMode()) {
                        for (int j = 96; j < 192; j++) {
                            trial[j] = halfBrite(trial[j - 96]);
                        }
                    }
                    scores[i] = (long) (scores[i] + paletteError(histogram, candidates, trial, 0, Boolean.valueOf(false),
                            Boolean.valueOf(false), reservedColors));
                }
                for (int i = firstFree; i < scores.length; i++) {
                    if (scores[i] < scores[removed]) {
                        removed = i;
                    }
                }
                // Outside amigaOcs32 the scores are not used, and entry step is replaced at each
                // step, in order.
                if (!amigaOcs32) {
                    removed = step;
                }
                if (frame.isVisible()) {
                    System.out.println(step + ": " + removed + " removed");
                }
                log(step + ": " + removed + " removed: " + workPalette[3 * removed] + "," + workPalette[3 * removed + 1]
                        + "," + workPalette[3 * removed + 2]);
                long[] errors = new long[candidateCount];
                int best = 0;
                errorSums = new long[candidateCount];
                int[][] threadPalettes = new int[threadCount][workPalette.length];
                for (int t = 0; t < threadCount; t++) {
                    for (int i = 0; i < workPalette.length; i++) {
                        threadPalettes[t][i] = workPalette[i];
                    }
                }
                PixelMapper[] workers = new PixelMapper[threadCount];
                Thread[] threads = new Thread[threadCount];
                for (int t = 0; t < threadCount; t++) {
                    workers[t] = new PixelMapper(threadPalettes[t], candidates, removed, histogram, candidates,
                            candidateCount / threadCount * t,
                            t == threadCount - 1 ? candidateCount : candidateCount / threadCount * (t + 1), 0,
                            paletteSize, errorSums, amigaOcs32, keepPalette, reservedColors);
                    threads[t] = new Thread(workers[t]);
                    threads[t].start();
                }
                // Polled every 100 ms.
                while (anyAlive(threads)) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        if (frame.isVisible()) {
                            System.out.println("Thread error");
                        }
                    }
                }
                for (int i = 0; i < candidateCount; i++) {
                    errors[i] = errorSums[i];
                }
                for (int i = 0; i < candidateCount; i++) {
                    if (errors[i] < errors[best]) {
                        best = i;
                    }
                }
                if (bestScore != -2L) {
                    bestScore = errors[best];
                } else {
                    bestScore = errors[best];
                }
                if (frame.isVisible()) {
                    System.out.println(step + ": " + best + " inserted");
                }
                log(step + ": " + best + " inserted: " + candidates[3 * best] + "," + candidates[3 * best + 1] + ","
                        + candidates[3 * best + 2]);
                // passes is 1 and firstFree is at least 1 after the increment, so the first
                // repeated winner ends the search.
                if (best == lastInserted) {
                    workPalette[3 * removed] = candidates[3 * best];
                    workPalette[3 * removed + 1] = candidates[3 * best + 1];
                    workPalette[3 * removed + 2] = candidates[3 * best + 2];
                    if (removed != firstFree) {
                        int r = workPalette[3 * firstFree];
                        int g = workPalette[3 * firstFree + 1];
                        int b = workPalette[3 * firstFree + 2];
                        workPalette[3 * firstFree] = workPalette[3 * removed];
                        workPalette[3 * firstFree + 1] = workPalette[3 * removed + 1];
                        workPalette[3 * firstFree + 2] = workPalette[3 * removed + 2];
                        workPalette[3 * removed] = r;
                        workPalette[3 * removed + 1] = g;
                        workPalette[3 * removed + 2] = b;
                    }
                    if (isHalfBriteMode()) {
                        for (int i = 96; i < 192; i++) {
                            workPalette[i] = halfBrite(workPalette[i - 96]);
                        }
                    }
                    firstFree++;
                    lastInserted = -1;
                    step = -1;
                    if (frame.isVisible()) {
                        System.out.println("Pass " + firstFree + " completed");
                    }
                    log("Pass " + firstFree + " completed");
                    if (firstFree >= passes) {
                        step = iterations;
                    }
                } else {
                    lastInserted = best;
                    workPalette[3 * removed] = candidates[3 * best];
                    workPalette[3 * removed + 1] = candidates[3 * best + 1];
                    workPalette[3 * removed + 2] = candidates[3 * best + 2];
                    if (isHalfBriteMode()) {
                        for (int i = 96; i < 192; i++) {
                            workPalette[i] = halfBrite(workPalette[i - 96]);
                        }
                    }
                }
                for (int i = 0; i < workPalette.length / 3; i++) {
                    paletteButtons[i].setBackground(
                            new Color(workPalette[3 * i], workPalette[3 * i + 1], workPalette[3 * i + 2]));
                    paletteButtons[i].setContentAreaFilled(false);
                }
            }
            for (int i = 0; i < workPalette.length; i++) {
                palette[i] = workPalette[i];
            }
            alternatePaletteFlag = savedAlternateFlag;
        }
        // Ramp palette for the 256-color half-bright case. The palette is cleared and filled with
        // 16 ramps of 16 entries from fixed seeds. Each ramp in turn is then rebuilt by
        // writeColorRamp from the winning candidate index.
        if (ehbPalette && !autoDithered && busy2 && eightPlaneMode && !lab && !ditheringEnabled && batchReady) {
            log("Initializing palette optimization...");
            for (int i = 0; i < palette.length; i++) {
                palette[i] = 0;
            }
            int[] seeds = new int[16];
            seeds[1] = 41;
            seeds[2] = 82;
            seeds[3] = 123;
            seeds[4] = 4;
            seeds[5] = 45;
            seeds[6] = 86;
            seeds[7] = 127;
            seeds[8] = 128;
            seeds[9] = 169;
            seeds[10] = 210;
            seeds[11] = 251;
            seeds[12] = 132;
            seeds[13] = 173;
            seeds[14] = 214;
            seeds[15] = 255;
            int[] rampSeeds = seeds;
            for (int i = 0; i < 16; i++) {
                writeColorRamp(rampSeeds[i], i * 16, palette);
            }
            if (frame.isVisible()) {
                System.out.println("CPU cores detected by the JVM: " + threadCount);
            }
            int savedAlternateFlag = alternatePaletteFlag;
            alternatePaletteFlag = 0;
            int passes = 1;
            int[] workPalette = new int[3 * (amigaOcs32 ? 64 : paletteSize)];
            for (int i = 0; i < workPalette.length; i++) {
                workPalette[i] = palette[i];
            }
            if (isHalfBriteMode()) {
                for (int i = 96; i < 192; i++) {
                    workPalette[i] = halfBrite(workPalette[i - 96]);
                }
            }
            int insertedCount = 0;
            int[] colorList = new int[4096];
            int listedCount = 0;
            Set<Integer> uniqueColors = new HashSet<>();
            int imageWidth = quantizedImage.getWidth();
            int imageHeight = quantizedImage.getHeight();
            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    uniqueColors.add(quantizedImage.getRGB(x, y));
                }
            }
            int size = uniqueColors.size();
            Iterator<Integer> iterator = uniqueColors.iterator();
            int n = 0;
            while (iterator.hasNext()) {
                colorList[n] = iterator.next();
                n++;
            }
            if (size % threadCount != 0) {
                size = size - size % threadCount + threadCount;
            }
            int[] candidates = new int[3 * size];
            for (int i = 0; i < size; i++) {
                candidates[3 * i] = new Color(colorList[i]).getRed();
                candidates[3 * i + 1] = new Color(colorList[i]).getGreen();
                candidates[3 * i + 2] = new Color(colorList[i]).getBlue();
            }
            // candidateCount is fixed at 256 whatever the unique-color count, so the workers split
            // the index range 0 to 255, the same range the seed values above fall in.
            int candidateCount = 256;
            log("Source image in rgb444 contains " + size + " colors.");
            int[] histogram;
            if (!keepPalette) {
                histogram = buildHistogram(inputImage, candidates);
            } else {
                histogram = new int[candidateCount];
            }
            int iterations = 16;
            long bestScore = -2L;
            int lastInserted = -2;
            int firstFree = 0;
            if (reservedColors > 0) {
                firstFree = reservedColors;
            }
            // each step replaces a whole 16-entry ramp
            for (int step = 0; step < 256; step += 16) {
                int passStart = firstFree;
                // removed is the first entry of the ramp being replaced: 0, 16, ..., 240.
                int removed = step;
                if (frame.isVisible()) {
                    System.out.println(step / 16 + ": " + removed / 16 + " removed");
                }
                log(step / 16 + ": " + removed / 16 + " removed");
                long[] errors = new long[candidateCount];
                int best = 0;
                errorSums = new long[candidateCount];
                int[][] threadPalettes = new int[threadCount][workPalette.length];
                for (int t = 0; t < threadCount; t++) {
                    for (int i = 0; i < workPalette.length; i++) {
                        threadPalettes[t][i] = workPalette[i];
                    }
                }
                RampPaletteWorker[] workers = new RampPaletteWorker[threadCount];
                Thread[] threads = new Thread[threadCount];
                for (int t = 0; t < threadCount; t++) {
                    workers[t] = new RampPaletteWorker(threadPalettes[t], candidates, removed, histogram, candidates,
                            candidateCount / threadCount * t,
                            t == threadCount - 1 ? candidateCount : candidateCount / threadCount * (t + 1), 0,
                            paletteSize, errorSums, amigaOcs32, keepPalette, reservedColors);
                    threads[t] = new Thread(workers[t]);
                    threads[t].start();
                }
                while (anyAlive(threads)) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        if (frame.isVisible()) {
                            System.out.println("Thread error");
                        }
                    }
                }
                for (int i = 0; i < candidateCount; i++) {
                    errors[i] = errorSums[i];
                }
                for (int i = 0; i < candidateCount; i++) {
                    if (errors[i] < errors[best]) {
                        best = i;
                    }
                }
                if (bestScore != -2L) {
                    bestScore = errors[best];
                } else {
                    bestScore = errors[best];
                }
                if (frame.isVisible()) {
                    System.out.println(step / 16 + ": " + best + " inserted");
                }
                log(step / 16 + ": " + best + " inserted");
                if (best == lastInserted) {
                    System.out.println("Not supposed to go here");
                    workPalette[3 * removed] = candidates[3 * best];
                    workPalette[3 * removed + 1] = candidates[3 * best + 1];
                    workPalette[3 * removed + 2] = candidates[3 * best + 2];
                    if (removed != firstFree) {
                        int r = workPalette[3 * firstFree];
                        int g = workPalette[3 * firstFree + 1];
                        int b = workPalette[3 * firstFree + 2];
                        workPalette[3 * firstFree] = workPalette[3 * removed];
                        workPalette[3 * firstFree + 1] = workPalette[3 * removed + 1];
                        workPalette[3 * firstFree + 2] = workPalette[3 * removed + 2];
                        workPalette[3 * removed] = r;
                        workPalette[3 * removed + 1] = g;
                        workPalette[3 * removed + 2] = b;
                    }
                    firstFree++;
                    lastInserted = -1;
                    step = -1;
                    if (frame.isVisible()) {
                        System.out.println("Pass " + firstFree + " completed");
                    }
                    log("Pass " + firstFree + " completed");
                    if (firstFree >= passes) {
                        step = iterations;
                    }
                } else {
                    // The winning index is written as a whole 16-entry ramp starting at entry
                    // removed.
                    lastInserted = best;
                    writeColorRamp(best, removed, workPalette);
                }
                for (int i = 0; i < workPalette.length / 3; i++) {
                    paletteButtons[i].setBackground(
                            new Color(workPalette[3 * i], workPalette[3 * i + 1], workPalette[3 * i + 2]));
                    paletteButtons[i].setContentAreaFilled(false);
                }
            }
            for (int i = 0; i < workPalette.length; i++) {
                palette[i] = workPalette[i];
            }
            alternatePaletteFlag = savedAlternateFlag;
        }
        // Skipped when entries are reserved, since sorting would move them. Also skipped for the
        // ramp palette, whose ramps sit at fixed 16-entry offsets.
        if (!ditheringEnabled && batchReady && reservedColors == 0 && !ehbPalette) {
            // sort the palette by luminance
            int count = amigaOcs32 ? 32 : paletteSize;
            for (int pass = 0; pass < count; pass++) {
                for (int i = 0; i < count - 1; i++) {
                    // Integer luma weights 299, 587 and 114 per mille; the bubble sort puts the
                    // darkest entry first. Example: pure red scores 299 * 255 = 76245, pure green
                    // 587 * 255 = 149685.
                    if (299 * palette[3 * i] + 587 * palette[3 * i + 1] + 114 * palette[3 * i + 2]
                            > 299 * palette[3 * (i + 1)] + 587 * palette[3 * (i + 1) + 1] + 114 * palette[3 * (i + 1) + 2]) {
                        int r = palette[3 * (i + 1)];
                        int g = palette[3 * (i + 1) + 1];
                        int b = palette[3 * (i + 1) + 2];
                        palette[3 * (i + 1)] = palette[3 * i];
                        palette[3 * (i + 1) + 1] = palette[3 * i + 1];
                        palette[3 * (i + 1) + 2] = palette[3 * i + 2];
                        palette[3 * i] = r;
                        palette[3 * i + 1] = g;
                        palette[3 * i + 2] = b;
                    }
                }
            }
            // Sorting reorders the 32 base colors, so their half-bright copies are rebuilt to
            // match.
            if (amigaOcs32) {
                for (int i = 0; i < 32; i++) {
                    int r = palette[3 * i];
                    int g = palette[3 * i + 1];
                    int b = palette[3 * i + 2];
                    int halfR = (r & 0xf) >> 1;
                    halfR |= halfR << 4;
                    int halfG = (g & 0xf) >> 1;
                    halfG |= halfG << 4;
                    int halfB = (b & 0xf) >> 1;
                    halfB |= halfB << 4;
                    palette[3 * (i + 32)] = halfR;
                    palette[3 * (i + 32) + 1] = halfG;
                    palette[3 * (i + 32) + 2] = halfB;
                }
            }
        }
        // With ditheringEnabled the palette comes from the button colors, not from the image.
        // Modes for which isHamActive holds pass each color through quantize2.
        if (ditheringEnabled) {
            for (int i = 0; i < paletteSize; i++) {
                Color background = paletteButtons[i].getBackground();
                int red = background.getRed();
                int green = background.getGreen();
                int blue = background.getBlue();
                if (isHamActive()) {
                    red = quantize2(red);
                    green = quantize2(green);
                    blue = quantize2(blue);
                }
                palette[3 * i] = red;
                palette[3 * i + 1] = green;
                palette[3 * i + 2] = blue;
            }
            if (amigaOcs32) {
                for (int i = 0; i < 32; i++) {
                    int r = quantize2(palette[3 * i]);
                    int g = quantize2(palette[3 * i + 1]);
                    int b = quantize2(palette[3 * i + 2]);
                    int halfR = (r & 0xf) >> 1;
                    halfR |= halfR << 4;
                    int halfG = (g & 0xf) >> 1;
                    halfG |= halfG << 4;
                    int halfB = (b & 0xf) >> 1;
                    halfB |= halfB << 4;
                    palette[3 * (i + 32)] = halfR;
                    palette[3 * (i + 32) + 1] = halfG;
                    palette[3 * (i + 32) + 2] = halfB;
                }
                paletteSize = 64;
            }
            for (int i = 0; i < (amigaOcs32 ? 64 : paletteSize); i++) {
                paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                paletteButtons[i].setContentAreaFilled(false);
            }
            // Entries above the used ones are zero outside HAM, and in HAM modes repeat the last
            // used entry. paletteButtons must have 256 buttons.
            for (int i = amigaOcs32 ? 64 : paletteSize; i < 256; i++) {
                if (!ham6 && !extraOptimization) {
                    palette[3 * i] = 0;
                    palette[3 * i + 1] = 0;
                    palette[3 * i + 2] = 0;
                } else {
                    palette[3 * i] = palette[3 * (paletteSize - 1)];
                    palette[3 * i + 1] = palette[3 * (paletteSize - 1) + 1];
                    palette[3 * i + 2] = palette[3 * (paletteSize - 1) + 2];
                }
                paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                paletteButtons[i].setContentAreaFilled(false);
            }
        } else {
            // resizeReady pins entry 0 to black, and for amigaOcs32 also entry 32 (ints 96 to 98),
            // its half-bright copy.
            if (resizeReady) {
                palette[0] = 0;
                palette[1] = 0;
                palette[2] = 0;
                if (amigaOcs32) {
                    palette[96] = 0;
                    palette[97] = 0;
                    palette[98] = 0;
                }
            }
            if (!lab) {
                for (int i = 0; i < paletteSize; i++) {
                    paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                    paletteButtons[i].setContentAreaFilled(false);
                }
                for (int i = paletteSize; i < 256; i++) {
                    if (!ham6 && !extraOptimization) {
                        palette[3 * i] = 0;
                        palette[3 * i + 1] = 0;
                        palette[3 * i + 2] = 0;
                    } else {
                        palette[3 * i] = palette[3 * (paletteSize - 1)];
                        palette[3 * i + 1] = palette[3 * (paletteSize - 1) + 1];
                        palette[3 * i + 2] = palette[3 * (paletteSize - 1) + 2];
                    }
                    paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                    paletteButtons[i].setContentAreaFilled(false);
                }
            }
        }
        // This undoes the narrowing to hamPaletteSize made at the start.
        if (ham6 || extraOptimization) {
            paletteSize = savedPaletteSize;
        }
        if (isHamActive()) {
            for (int i = 0; i < (amigaOcs32 ? 64 : paletteSize); i++) {
                palette[3 * i] = quantize2(palette[3 * i]);
                palette[3 * i + 1] = quantize2(palette[3 * i + 1]);
                palette[3 * i + 2] = quantize2(palette[3 * i + 2]);
            }
        }
        log("\nPalette:");
        for (int i = 0; i < (amigaOcs32 ? 32 : paletteSize); i++) {
            log(palette[3 * i] + " " + palette[3 * i + 1] + " " + palette[3 * i + 2]);
        }
        // Each entry's three labDifference values are cached in labL, labA and labB before the
        // pixel loop. These arrays need 64 entries in amigaOcs32 mode.
        if (ciedeEnabled && !ham6 && !extraOptimization && !extensiveSearch) {
            for (int i = 0; i < (amigaOcs32 ? 64 : paletteSize); i++) {
                double[] labValues = new double[3];
                labDifference(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], labValues);
                labL[i] = labValues[0];
                labA[i] = labValues[1];
                labB[i] = labValues[2];
            }
        }
        // Taken together, this picks the single-thread path in two cases. The first is when none
        // of ham6, extraOptimization and extensiveSearch is set and either a kernel algorithm
        // (below 6, or 10) diffuses errors or none of busy2 and the listed modes is set. The
        // second is when threadCount is 0, which happens when colorCountCombo has no selection.
        if ((errorDiffusion && (!errorDiffusion || selectedAlgorithm < 6 || selectedAlgorithm == 10) || ham6
                || !busy2 && !hamVariantOne && !ham4Mode && !ham8Mode && !fourPlaneMode && !blackBorder && !amigaOcs32
                        && !accurateMode && !excludeFirstColor)
                && !ham6 && !extraOptimization && !extensiveSearch || threadCount <= 0) {
            log("\nImage conversion");
            // Fresh accumulators are needed here; the HAM pre-pass above may have left error in
            // them.
            if (errorDiffusion && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                errorR = new float[width][height];
                errorG = new float[width][height];
                blueAccum = new float[width][height];
            }
            int[] usageCount = new int[paletteSize];
            long conversionStart = System.currentTimeMillis();
            long lastUpdate = 0L;
            NumberFormat format = new DecimalFormat("00");
            for (int y = 0; y < height; y++) {
                long now = System.currentTimeMillis();
                double percentage = 100.0 * y / height;
                // Progress starts at 1 %, so the remaining-time division never uses 0. Example:
                // row 50 of 200 after 10 s is 25 %, leaving (75 / 25) * 10 = 30 s, shown as 25% |
                // 0:30.
                if (percentage >= 1.0) {
                    int remainingTime = (int) ((100.0 - percentage) / percentage
                            * ((now - conversionStart) / 1000.0F));
                    frame.setTitle(100 * y / height + "% | " + remainingTime / 60 + ":"
                            + format.format(remainingTime % 60));
                    progressLabel.setText(100 * y / height + "% | " + remainingTime / 60 + ":"
                            + format.format(remainingTime % 60));
                    // The preview is refreshed on every second row only, and never in quiet or
                    // batch runs.
                    if (y % 2 == 0 && !quietMode && !batchMode2) {
                        previewLabel.setText("");
                        previewLabel.setIcon(new ImageIcon(outputImage));
                    }
                }
                // sliced mode: a new palette for every line (or every second line when interlaced)
                if ((!heightToggle.isSelected() || heightToggle.isSelected() && y % 2 == 0) && lab && !autoDithered) {
                    // The fast path copies row y of imageSection as this line's palette, so
                    // imageSection must be at least paletteSize wide and height tall. The first
                    // row is kept in firstLinePalette for the IFF color map.
                    if (fastMode && imageSection != null && ham6) {
                        for (int i = 0; i < paletteSize; i++) {
                            Color color = new Color(imageSection.getRGB(i, y));
                            palette[3 * i] = color.getRed();
                            palette[3 * i + 1] = color.getGreen();
                            palette[3 * i + 2] = color.getBlue();
                            if (y == 0) {
                                firstLinePalette[3 * i] = color.getRed();
                                firstLinePalette[3 * i + 1] = color.getGreen();
                                firstLinePalette[3 * i + 2] = color.getBlue();
                            }
                        }
                        for (int i = 3 * paletteSize; i < palette.length; i++) {
                            palette[i] = 0;
                        }
                    } else {
                        // amigaOcs32 picks 32 colors per line and extends them to 64 with halves
                        // below. paletteSize is set back to 32 on every line because the previous
                        // line left it at 64.
                        if (amigaOcs32) {
                            paletteSize = 32;
                        }
                        // A 256-row image made only of this line's colors, each repeated 256
                        // times, is what paletteFromImage sees. With interlace, the even rows hold
                        // the next line, so one palette covers both lines.
                        BufferedImage lineImage = new BufferedImage(inputImage.getWidth(null), 256,
                                BufferedImage.TYPE_3BYTE_BGR);
                        if (paletteSize < 64 && !extraOptimization) {
                            for (int x = 0; x < inputImage.getWidth(); x++) {
                                Color color = new Color(inputImage.getRGB(x, y));
                                int r = quantize2(color.getRed());
                                int g = quantize2(color.getGreen());
                                int b = quantize2(color.getBlue());
                                for (int row = 0; row < 256; row++) {
                                    lineImage.setRGB(x, row, new Color(r, g, b).getRGB());
                                }
                                if (heightToggle.isSelected() && y + 1 < height) {
                                    Color next = new Color(inputImage.getRGB(x, y + 1));
                                    int nextR = quantize2(next.getRed());
                                    int nextG = quantize2(next.getGreen());
                                    int nextB = quantize2(next.getBlue());
                                    for (int row = 0; row < 256; row += 2) {
                                        lineImage.setRGB(x, row, new Color(nextR, nextG, nextB).getRGB());
                                    }
                                }
                            }
                        } else {
                            for (int x = 0; x < inputImage.getWidth(); x++) {
                                Color color = new Color(inputImage.getRGB(x, y));
                                int r = color.getRed();
                                int g = color.getGreen();
                                int b = color.getBlue();
                                for (int row = 0; row < 256; row++) {
                                    lineImage.setRGB(x, row, new Color(r, g, b).getRGB());
                                }
                                if (heightToggle.isSelected() && y + 1 < height) {
                                    Color next = new Color(inputImage.getRGB(x, y + 1));
                                    int nextR = next.getRed();
                                    int nextG = next.getGreen();
                                    int nextB = next.getBlue();
                                    for (int row = 0; row < 256; row += 2) {
                                        lineImage.setRGB(x, row, new Color(nextR, nextG, nextB).getRGB());
                                    }
                                }
                            }
                        }
                        int[] linePalette = paletteFromImage(lineImage, paletteSize, 2);
                        for (int i = 0; i < linePalette.length; i++) {
                            if (paletteSize < 64 && !extraOptimization) {
                                palette[i] = quantize2(linePalette[i]);
                            } else {
                                palette[i] = linePalette[i];
                            }
                        }
                        for (int i = linePalette.length; i < palette.length; i++) {
                            palette[i] = 0;
                        }
                        if (amigaOcs32) {
                            for (int i = 0; i < 32; i++) {
                                int r = quantize2(palette[3 * i]);
                                int g = quantize2(palette[3 * i + 1]);
                                int b = quantize2(palette[3 * i + 2]);
                                // Here the halves come from quantize2(v / 2), not from the nibble
                                // halving used elsewhere.
                                int halfR = quantize2(r / 2);
                                int halfG = quantize2(g / 2);
                                int halfB = quantize2(b / 2);
                                palette[3 * (i + 32)] = halfR;
                                palette[3 * (i + 32) + 1] = halfG;
                                palette[3 * (i + 32) + 2] = halfB;
                            }
                            paletteSize = 64;
                        } else if (paletteSize < 64 && !extraOptimization) {
                            // Duplicate line colors are replaced in place with their half-bright
                            // value.
                            for (int i = 0; i < paletteSize; i++) {
                                int r = palette[3 * i];
                                int g = palette[3 * i + 1];
                                int b = palette[3 * i + 2];
                                for (int j = 0; j < paletteSize; j++) {
                                    if (j != i && r == palette[3 * j] && g == palette[3 * j + 1]
                                            && b == palette[3 * j + 2]) {
                                        int halfR = (r & 0xf) >> 1;
                                        halfR |= halfR << 4;
                                        int halfG = (g & 0xf) >> 1;
                                        halfG |= halfG << 4;
                                        int halfB = (b & 0xf) >> 1;
                                        halfB |= halfB << 4;
                                        palette[3 * j] = halfR;
                                        palette[3 * j + 1] = halfG;
                                        palette[3 * j + 2] = halfB;
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < paletteSize; i++) {
                        double[] labValues = new double[3];
                        labDifference(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], labValues);
                        labL[i] = labValues[0];
                        labA[i] = labValues[1];
                        labB[i] = labValues[2];
                    }
                    // After the last line, the buttons show that line's palette only.
                    if (y == height - 1) {
                        for (int i = 0; i < paletteSize; i++) {
                            paletteButtons[i].setBackground(
                                    new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                            paletteButtons[i].setContentAreaFilled(false);
                        }
                        for (int i = paletteSize; i < 256; i++) {
                            palette[3 * i] = 0;
                            palette[3 * i + 1] = 0;
                            palette[3 * i + 2] = 0;
                            paletteButtons[i].setBackground(
                                    new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                            paletteButtons[i].setContentAreaFilled(false);
                        }
                    }
                }
                for (int x = 0; x < width; x++) {
                    int rgb;
                    int diffR;
                    int diffG;
                    int diffB;
                    // With hiresEnabled (the serpentine checkbox), odd rows are read, diffused and
                    // written right to left. x still counts along the scan, so the boundary tests
                    // stay correct on reversed rows.
                    if (hiresEnabled && !ham6 && !extraOptimization && !extensiveSearch && y % 2 != 0
                            && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                        rgb = inputImage.getRGB(width - 1 - x, y);
                        if (errorDiffusion && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                            diffR = (int) errorR[width - 1 - x][y];
                            diffG = (int) errorG[width - 1 - x][y];
                            diffB = (int) blueAccum[width - 1 - x][y];
                        } else {
                            diffR = 0;
                            diffG = 0;
                            diffB = 0;
                        }
                    } else {
                        rgb = inputImage.getRGB(x, y);
                        if (errorDiffusion && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                            diffR = (int) errorR[x][y];
                            diffG = (int) errorG[x][y];
                            diffB = (int) blueAccum[x][y];
                        } else {
                            diffR = 0;
                            diffG = 0;
                            diffB = 0;
                        }
                    }
                    Color color = new Color(rgb);
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    // Clamping is required: algorithm 10 indexes diffusionWeights by channel
                    // value, so only 0 to 255 are valid. The error below is also measured from the
                    // clamped value.
                    if (errorDiffusion && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                        red += diffR;
                        green += diffG;
                        blue += diffB;
                        if (red < 0) {
                            red = 0;
                        }
                        if (red > 255) {
                            red = 255;
                        }
                        if (green < 0) {
                            green = 0;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue < 0) {
                            blue = 0;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                    }
                    int paletteIndex;
                    int outR;
                    int outG;
                    int outB;
                    // When neither dithered nor batchReady is set, the palette is the fixed table
                    // chosen above.
                    if (!dithered && !batchReady) {
                        if (ciedeEnabled && !ham6 && !extraOptimization && !extensiveSearch && (!errorDiffusion
                                || hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode || blackBorder || amigaOcs32)) {
                            paletteIndex = nearestLabIndex(red, green, blue, labColor, labTarget);
                        } else {
                            paletteIndex = nearestColorIndex(red, green, blue, palette, passIndex == 0, labColor,
                                    labTarget);
                        }
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    } else {
                        if (!autoDithered && ciedeEnabled && !ham6 && !extraOptimization && !extensiveSearch
                                && (!errorDiffusion || hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode
                                        || blackBorder || amigaOcs32)) {
                            if (amigaOcs32) {
                                paletteIndex = nearestLabIndexFrom(red, green, blue, labColor, labTarget,
                                        reservedColors);
                            } else {
                                paletteIndex = nearestLabIndex(red, green, blue, labColor, labTarget);
                            }
                        } else if (amigaOcs32) {
                            paletteIndex = nearestColorIndexFrom(red, green, blue, palette, passIndex == 0, labColor,
                                    labTarget, reservedColors);
                        } else {
                            paletteIndex = nearestColorIndex(red, green, blue, palette, passIndex == 0, labColor,
                                    labTarget);
                        }
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                        // In the listed planar and HAM6 modes the chosen entry is passed through
                        // quantize2.
                        if (ham6 || hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode || blackBorder) {
                            outR = quantize2(outR);
                            outG = quantize2(outG);
                            outB = quantize2(outB);
                        }
                    }
                    // usageCount is not updated when autoStart is set.
                    if (!autoStart) {
                        usageCount[paletteIndex]++;
                    }
                    // Re-read from the spinner for every pixel. A value of 80 passes 80 % of the
                    // error on.
                    double strength = Integer.parseInt(propagationSpinner.getValue().toString()) / 100.0;
                    float errR = (float) (strength * (red - outR));
                    float errG = (float) (strength * (green - outG));
                    float errB = (float) (strength * (blue - outB));
                    // reversed = 1 maps each neighbor x through width - 1 - x, so error lands
                    // ahead in the scan direction on odd rows.
                    int reversed = hiresEnabled && !ham6 && !extraOptimization && !extensiveSearch && y % 2 != 0
                            && (selectedAlgorithm < 6 || selectedAlgorithm == 10) ? 1 : 0;
                    // Floyd–Steinberg: 7/16 ahead, 3/16 behind-below, 5/16 below and 1/16
                    // ahead-below, summing to 16/16. The kernels here run only for busy2, the
                    // listed planar modes, or ham6 together with busy.
                    if (errorDiffusion && selectedAlgorithm == 1 && (ham6 && busy || busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        float restR = 0.0F;
                        float restG = 0.0F;
                        float restB = 0.0F;
                        if (x < width - 1) {
                            float shareR = 7.0F * (errR / 16.0F);
                            float shareG = 7.0F * (errG / 16.0F);
                            float shareB = 7.0F * (errB / 16.0F);
                            if (reversed == 0) {
                                accumulateColor(x + 1, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 1) {
                            float shareR = 3.0F * (errR / 16.0F);
                            float shareG = 3.0F * (errG / 16.0F);
                            float shareB = 3.0F * (errB / 16.0F);
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 1) {
                            float shareR = 5.0F * (errR / 16.0F);
                            float shareG = 5.0F * (errG / 16.0F);
                            float shareB = 5.0F * (errB / 16.0F);
                            if (reversed == 0) {
                                accumulateColor(x, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 1 && y < height - 1) {
                            float shareR = errR / 16.0F;
                            float shareG = errG / 16.0F;
                            float shareB = errB / 16.0F;
                            if (reversed == 0) {
                                accumulateColor(x + 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                    }
                    // Atkinson: six neighbors get 1/8 each, so only 6/8 of the error is passed on.
                    if (errorDiffusion && selectedAlgorithm == 0 && (ham6 && busy || busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        errR = (float) (errR / 8.0);
                        errG = (float) (errG / 8.0);
                        errB = (float) (errB / 8.0);
                        if (x < width - 1) {
                            if (reversed == 0) {
                                accumulateColor(x + 1, y, errR, errG, errB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y, errR, errG, errB);
                            }
                        }
                        if (x > 0 && y < height - 1) {
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 1, errR, errG, errB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 1, errR, errG, errB);
                            }
                        }
                        if (y < height - 1) {
                            if (reversed == 0) {
                                accumulateColor(x, y + 1, errR, errG, errB);
                            } else {
                                accumulateColor(width - 1 - x, y + 1, errR, errG, errB);
                            }
                        }
                        if (x < width - 1 && y < height - 1) {
                            if (reversed == 0) {
                                accumulateColor(x + 1, y + 1, errR, errG, errB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y + 1, errR, errG, errB);
                            }
                        }
                        if (x < width - 2) {
                            if (reversed == 0) {
                                accumulateColor(x + 2, y, errR, errG, errB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y, errR, errG, errB);
                            }
                        }
                        if (y < height - 2) {
                            if (reversed == 0) {
                                accumulateColor(x, y + 2, errR, errG, errB);
                            } else {
                                accumulateColor(width - 1 - x, y + 2, errR, errG, errB);
                            }
                        }
                    }
                    // Jarvis–Judice–Ninke: weights 7,5 / 3,5,7,5,3 / 1,3,5,3,1 over 48 across two
                    // rows below.
                    if (errorDiffusion && selectedAlgorithm == 2 && (ham6 && busy || busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        if (x < width - 1) {
                            float shareR = 7.0F * (errR / 48.0F);
                            float shareG = 7.0F * (errG / 48.0F);
                            float shareB = 7.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x + 1, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 1) {
                            float shareR = 5.0F * (errR / 48.0F);
                            float shareG = 5.0F * (errG / 48.0F);
                            float shareB = 5.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 1) {
                            float shareR = 7.0F * (errR / 48.0F);
                            float shareG = 7.0F * (errG / 48.0F);
                            float shareB = 7.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 1 && y < height - 1) {
                            float shareR = 5.0F * (errR / 48.0F);
                            float shareG = 5.0F * (errG / 48.0F);
                            float shareB = 5.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x + 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 2) {
                            float shareR = 5.0F * (errR / 48.0F);
                            float shareG = 5.0F * (errG / 48.0F);
                            float shareB = 5.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x + 2, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 2 && y < height - 1) {
                            float shareR = 3.0F * (errR / 48.0F);
                            float shareG = 3.0F * (errG / 48.0F);
                            float shareB = 3.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x + 2, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 1 && y < height - 2) {
                            float shareR = 3.0F * (errR / 48.0F);
                            float shareG = 3.0F * (errG / 48.0F);
                            float shareB = 3.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x + 1, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y + 2, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 2) {
                            float shareR = 5.0F * (errR / 48.0F);
                            float shareG = 5.0F * (errG / 48.0F);
                            float shareB = 5.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 2, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 2) {
                            float shareR = 3.0F * (errR / 48.0F);
                            float shareG = 3.0F * (errG / 48.0F);
                            float shareB = 3.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 2, shareR, shareG, shareB);
                            }
                        }
                        if (x > 1 && y < height - 1) {
                            float shareR = 3.0F * (errR / 48.0F);
                            float shareG = 3.0F * (errG / 48.0F);
                            float shareB = 3.0F * (errB / 48.0F);
                            if (reversed == 0) {
                                accumulateColor(x - 2, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 2), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x > 1 && y < height - 2) {
                            float shareR = errR / 48.0F;
                            float shareG = errG / 48.0F;
                            float shareB = errB / 48.0F;
                            if (reversed == 0) {
                                accumulateColor(x - 2, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 2), y + 2, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 2 && y < height - 2) {
                            float shareR = errR / 48.0F;
                            float shareG = errG / 48.0F;
                            float shareB = errB / 48.0F;
                            if (reversed == 0) {
                                accumulateColor(x + 2, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y + 2, shareR, shareG, shareB);
                            }
                        }
                    }
                    // Sierra: weights 5,3 / 2,4,5,4,2 / 2,3,2 over 32.
                    if (errorDiffusion && selectedAlgorithm == 5 && (ham6 && busy || busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        errR = (float) (errR / 32.0);
                        errG = (float) (errG / 32.0);
                        errB = (float) (errB / 32.0);
                        if (x < width - 1) {
                            float shareR = 5.0F * errR;
                            float shareG = 5.0F * errG;
                            float shareB = 5.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 1, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 1) {
                            float shareR = 4.0F * errR;
                            float shareG = 4.0F * errG;
                            float shareB = 4.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 1) {
                            float shareR = 5.0F * errR;
                            float shareG = 5.0F * errG;
                            float shareB = 5.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 1 && y < height - 1) {
                            float shareR = 4.0F * errR;
                            float shareG = 4.0F * errG;
                            float shareB = 4.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 2) {
                            float shareR = 3.0F * errR;
                            float shareG = 3.0F * errG;
                            float shareB = 3.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 2, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 2 && y < height - 1) {
                            float shareR = 2.0F * errR;
                            float shareG = 2.0F * errG;
                            float shareB = 2.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 2, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 1 && y < height - 2) {
                            float shareR = 2.0F * errR;
                            float shareG = 2.0F * errG;
                            float shareB = 2.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 1, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y + 2, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 2) {
                            float shareR = 3.0F * errR;
                            float shareG = 3.0F * errG;
                            float shareB = 3.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 2, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 2) {
                            float shareR = 2.0F * errR;
                            float shareG = 2.0F * errG;
                            float shareB = 2.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 2, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 2, shareR, shareG, shareB);
                            }
                        }
                        if (x > 1 && y < height - 1) {
                            float shareR = 2.0F * errR;
                            float shareG = 2.0F * errG;
                            float shareB = 2.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x - 2, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 2), y + 1, shareR, shareG, shareB);
                            }
                        }
                    }
                    // Two-row Sierra: weights 4,3 / 1,2,3,2,1 over 16.
                    if (errorDiffusion && selectedAlgorithm == 4 && (ham6 && busy || busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        errR = (float) (errR / 16.0);
                        errG = (float) (errG / 16.0);
                        errB = (float) (errB / 16.0);
                        if (x < width - 1) {
                            float shareR = 4.0F * errR;
                            float shareG = 4.0F * errG;
                            float shareB = 4.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 1, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 1) {
                            float shareR = 2.0F * errR;
                            float shareG = 2.0F * errG;
                            float shareB = 2.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 1) {
                            float shareR = 3.0F * errR;
                            float shareG = 3.0F * errG;
                            float shareB = 3.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 1 && y < height - 1) {
                            float shareR = 2.0F * errR;
                            float shareG = 2.0F * errG;
                            float shareB = 2.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 2) {
                            float shareR = 3.0F * errR;
                            float shareG = 3.0F * errG;
                            float shareB = 3.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 2, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y, shareR, shareG, shareB);
                            }
                        }
                        if (x < width - 2 && y < height - 1) {
                            float shareR = errR;
                            float shareG = errG;
                            float shareB = errB;
                            if (reversed == 0) {
                                accumulateColor(x + 2, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 2), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (x > 1 && y < height - 1) {
                            float shareR = errR;
                            float shareG = errG;
                            float shareB = errB;
                            if (reversed == 0) {
                                accumulateColor(x - 2, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 2), y + 1, shareR, shareG, shareB);
                            }
                        }
                    }
                    // Sierra Lite: 2 ahead, 1 behind-below and 1 below, over 4.
                    if (errorDiffusion && selectedAlgorithm == 3 && (ham6 && busy || busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        errR = (float) (errR / 4.0);
                        errG = (float) (errG / 4.0);
                        errB = (float) (errB / 4.0);
                        if (x < width - 1) {
                            float shareR = 2.0F * errR;
                            float shareG = 2.0F * errG;
                            float shareB = 2.0F * errB;
                            if (reversed == 0) {
                                accumulateColor(x + 1, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 1) {
                            float shareR = errR;
                            float shareG = errG;
                            float shareB = errB;
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 1) {
                            float shareR = errR;
                            float shareG = errG;
                            float shareB = errB;
                            if (reversed == 0) {
                                accumulateColor(x, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 1, shareR, shareG, shareB);
                            }
                        }
                    }
                    // Weights depend on each channel's level. diffusionWeights holds four ints per
                    // level 0..255, three weights followed by their divisor at +3, so it needs
                    // 1024 entries.
                    if (errorDiffusion && selectedAlgorithm == 10 && (ham6 && busy || busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        if (x < width - 1) {
                            float shareR = diffusionWeights[red * 4] * (errR / diffusionWeights[red * 4 + 3]);
                            float shareG = diffusionWeights[green * 4] * (errG / diffusionWeights[green * 4 + 3]);
                            float shareB = diffusionWeights[blue * 4] * (errB / diffusionWeights[blue * 4 + 3]);
                            if (reversed == 0) {
                                accumulateColor(x + 1, y, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x + 1), y, shareR, shareG, shareB);
                            }
                        }
                        if (x > 0 && y < height - 1) {
                            float shareR = diffusionWeights[red * 4 + 1] * (errR / diffusionWeights[red * 4 + 3]);
                            float shareG = diffusionWeights[green * 4 + 1] * (errG / diffusionWeights[green * 4 + 3]);
                            float shareB = diffusionWeights[blue * 4 + 1] * (errB / diffusionWeights[blue * 4 + 3]);
                            if (reversed == 0) {
                                accumulateColor(x - 1, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - (x - 1), y + 1, shareR, shareG, shareB);
                            }
                        }
                        if (y < height - 1) {
                            float shareR = diffusionWeights[red * 4 + 2] * (errR / diffusionWeights[red * 4 + 3]);
                            float shareG = diffusionWeights[green * 4 + 2] * (errG / diffusionWeights[green * 4 + 3]);
                            float shareB = diffusionWeights[blue * 4 + 2] * (errB / diffusionWeights[blue * 4 + 3]);
                            if (reversed == 0) {
                                accumulateColor(x, y + 1, shareR, shareG, shareB);
                            } else {
                                accumulateColor(width - 1 - x, y + 1, shareR, shareG, shareB);
                            }
                        }
                    }
                    // Algorithms 6, 7 and 8 replace the choice made above with an ordered or
                    // patterned pick. The error was computed from the first choice, but no kernel
                    // runs for these numbers.
                    if (errorDiffusion && selectedAlgorithm == 6 && !ham6 && (busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        paletteIndex = nearestOrderedIndex(red, green, blue, palette, paletteSize, x, y);
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    }
                    if (errorDiffusion && selectedAlgorithm == 7 && !ham6 && (busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        paletteIndex = nearestPatternIndex(red, green, blue, palette, paletteSize, x, y);
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    }
                    if (errorDiffusion && selectedAlgorithm == 8 && !ham6 && (busy2 || hamVariantOne || ham4Mode
                            || ham8Mode || fourPlaneMode || blackBorder || accurateMode || excludeFirstColor)) {
                        // The last two arguments pass ciedeEnabled as 1 or 0 and the per-pixel
                        // diffusion strength.
                        paletteIndex = nearestDitheredIndex(red, green, blue, palette, paletteSize, x, y,
                                ciedeEnabled ? 1 : 0, strength);
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    }
                    if (!ham6 && !extraOptimization && !extensiveSearch) {
                        rgb = new Color(outR, outG, outB).getRGB();
                        if (hiresEnabled && y % 2 != 0 && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                            indexMap[width - 1 - x][y] = paletteIndex;
                        } else {
                            indexMap[x][y] = paletteIndex;
                        }
                        // Prints a message when a pixel lands on a reserved entry, or in
                        // amigaOcs32 mode on its half-bright copy 32 entries higher.
                        if (paletteIndex < reservedColors
                                || amigaOcs32 && paletteIndex >= 32 && paletteIndex < reservedColors + 32) {
                            System.out.println("zonk " + paletteIndex);
                        }
                    } else {
                        log("Error - wrong mode");
                    }
                    if (hiresEnabled && !ham6 && !extraOptimization && !extensiveSearch && y % 2 != 0
                            && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                        outputImage.setRGB(width - 1 - x, y, rgb);
                    } else {
                        outputImage.setRGB(x, y, rgb);
                    }
                }
            }
        } else {
            log("\nMultithreaded image conversion");
            int finishedCount = 0;
            // Kernel diffusion carries error from one row into the next, so with those algorithms
            // one thread does all rows in order.
            if (errorDiffusion && !ham6 && !extraOptimization && !extensiveSearch
                    && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                threadCount = 1;
            }
            int[] rowsDone = new int[threadCount];
            boolean[] rowFlags = new boolean[height];
            double[] threadMaxErrors = new double[threadCount];
            NumberFormat format = new DecimalFormat("00");
            long conversionStart = System.currentTimeMillis();
            long lastUpdate = 0L;
            // One-element holders shared with the processors. The images are read back from them
            // after the threads end, since a processor may put a new image in a holder.
            frameImages[0] = outputImage;
            currentImage = inputImage;
            hamMapHolder[0] = hamMap;
            ConversionProcessor[] processors = new ConversionProcessor[threadCount];
            Thread[] threads = new Thread[threadCount];
            for (int t = 0; t < threadCount; t++) {
                // Rows are split into contiguous bands, and the last thread takes the remainder.
                // Example: 200 rows on 3 threads give rows 0-65, 66-131 and 132-199.
                processors[t] = new ConversionProcessor(fastMode, imageSection, firstLinePalette, t,
                        height / threadCount * t, t == threadCount - 1 ? height : height / threadCount * (t + 1), width,
                        height, inputImage, quantizedImage, hamCombinations, hamStep, selectedAlgorithm, cycleThreshold,
                        indexMap, errorMap, rowsDone, rowFlags, threadMaxErrors, palette, paletteSize, ignoreBlue, ham6,
                        extraOptimization, extensiveSearch, accurateMode, excludeFirstColor, eightPlaneMode,
                        hamVariantOne, ham4Mode, ham8Mode, fourPlaneMode, blackBorder, amigaOcs32, quietMode,
                        batchMode2, lab, heightToggle.isSelected(), useThreads, autoStart, extraWeights,
                        accurateTriple, paletteOptC, frameImages, hamMapHolder, dithered, batchReady, autoDithered,
                        ciedeEnabled, errorDiffusion, busy2, alternatePaletteFlag, alphaMode, blockSize,
                        diffusionStrength, reservedColors, roundPalette, colorSpaceSet, hiresMode, checkVEnabled,
                        cyclingStrength, errorTotal, handleZeroDithering);
                threads[t] = new Thread(processors[t]);
                threads[t].start();
            }
            // Polling interval: 2 s for extraOptimization with autoStart, 500 ms while a preview
            // is shown, 25 ms for quiet or batch runs.
            while (anyAlive(threads)) {
                try {
                    if (extraOptimization && autoStart) {
                        Thread.sleep(2000L);
                    } else if (!quietMode && !batchMode2) {
                        Thread.sleep(500L);
                    } else {
                        Thread.sleep(25L);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (!quietMode && !batchMode2) {
                    int rowsTotal = 0;
                    for (int t = 0; t < threadCount; t++) {
                        rowsTotal += rowsDone[t];
                    }
                    double percentage = 100.0 * rowsTotal / height;
                    int currentPercent = 100 * rowsTotal / height;
                    // At 0 % the division by zero gives a non-finite double, so the remaining time
                    // is only shown from 1 % on.
                    int remainingTime = (int) ((100.0 - percentage) / percentage
                            * ((System.currentTimeMillis() - conversionStart) / 1000.0F));
                    if (currentPercent >= 1) {
                        frame.setTitle(Math.min(100 * rowsTotal / height, 100) + "% | " + remainingTime / 60 + ":"
                                + format.format(remainingTime % 60));
                        progressLabel.setText(Math.min(100 * rowsTotal / height, 100) + "% | " + remainingTime / 60
                                + ":" + format.format(remainingTime % 60));
                    } else {
                        frame.setTitle(Math.min(100 * rowsTotal / height, 100) + "%");
                        progressLabel.setText(Math.min(100 * rowsTotal / height, 100) + "%");
                    }
                    previewLabel.setText("");
                    previewLabel.setIcon(new ImageIcon(frameImages[0]));
                }
            }
            outputImage = frameImages[0];
            inputImage = currentImage;
            hamMap = hamMapHolder[0];
            // maxError is the largest of the per-thread maxima. It scales the error map written
            // below.
            maxError = 0.0;
            for (int t = 0; t < threadCount; t++) {
                if (threadMaxErrors[t] > maxError) {
                    maxError = threadMaxErrors[t];
                }
            }
        }
        for (int i = 0; i < paletteSize; i++) {
            paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
            paletteButtons[i].setContentAreaFilled(false);
        }
        // Entries from paletteSize to 255 are cleared and their buttons shown black.
        for (int i = paletteSize; i < 256; i++) {
            palette[3 * i] = 0;
            palette[3 * i + 1] = 0;
            palette[3 * i + 2] = 0;
            paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
            paletteButtons[i].setContentAreaFilled(false);
        }
        long endTime = System.currentTimeMillis();
        if (!quietMode) {
            previewLabel.setText("");
            previewLabel.setIcon(new ImageIcon(outputImage));
        }
        // inputPath must contain a dot; outputs are named from the text before the last one.
        // Example: photo.png gives photo_output.png and photo_indexed_output.png.
        int dotIndex = inputPath.lastIndexOf(".");
        String baseName = inputPath.substring(0, dotIndex);
        String outputFileName = baseName + "_output.png";
        File outputFile = new File(outputFileName);
        if (!skipPngOutput) {
            try {
                if (frame.isVisible()) {
                    System.out.println("Writing png: " + outputFileName);
                }
                ImageIO.write(outputImage, "png", outputFile);
                // The indexed copy is written only for palette modes, which fill indexMap here.
                if (!ham6 && !extraOptimization && !extensiveSearch) {
                    ImageIO.write(createIndexedImage(outputImage, palette, paletteSize, indexMap), "png",
                            new FileOutputStream(inputPath.substring(0, dotIndex) + "_indexed_output.png"));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // pixels that can be shown with a plain palette entry lose their HAM modify code
        if ((ham6 || extraOptimization) && !quietMode && !lab) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = indexMap[x][y];
                    // In HAM6 the top two of six index bits (0x30) mark a modify pixel; with
                    // extraOptimization it is the top two of eight (0xc0). indexOfColor looks for
                    // the shown color among the first hamPaletteSize entries. A negative result
                    // leaves the pixel as it is. A match rewrites the index and paints the pixel
                    // black in hamMap.
                    if (ham6 && (index & 0x30) != 0 || extraOptimization && (index & 0xc0) != 0) {
                        Color color = new Color(outputImage.getRGB(x, y));
                        int exactIndex = indexOfColor(color.getRed(), color.getGreen(), color.getBlue(), palette,
                                hamPaletteSize, extraOptimization);
                        if (exactIndex >= 0) {
                            indexMap[x][y] = exactIndex;
                            hamMap.setRGB(x, y, Color.BLACK.getRGB());
                        }
                    }
                }
            }
        }
        // Snapshots of the three save flags. The dialog below overwrites them for this run only,
        // and they are restored at the end unless in batch mode.
        boolean saveHammapTemp = saveHamMaps;
        boolean saveIffTemp = iffSaved;
        boolean writeRawTemp = writeRaw;
        System.out.println("Processing time: " + (endTime - startTime) / 1000.0F + " s");
        if (!batchMode2) {
            // The dialog fills five answers in this order: ham maps, IFF, error map (stored into
            // writeRaw), open image, open folder.
            boolean[] optionsDialogResponse = new boolean[5];
            PostConversionDialog dialog = new PostConversionDialog(saveHamMaps, iffSaved, writeRaw,
                    !busy2 && !blackBorder && !fourPlaneMode && !hamVariantOne && !ham4Mode && !ham8Mode && !amigaOcs32
                            && !accurateMode && !excludeFirstColor,
                    !extensiveSearch, (!dithered || batchReady) && !lab, optionsDialogResponse);
            frame.requestFocus();
            dialog.setAlwaysOnTop(true);
            dialog.setAutoRequestFocus(true);
            dialog.setVisible(true);
            saveHamMap = optionsDialogResponse[0];
            saveIffRequested = optionsDialogResponse[1];
            saveErrorMap = optionsDialogResponse[2];
            openImage = optionsDialogResponse[3];
            openFolder = optionsDialogResponse[4];
            saveHamMaps = saveHamMap;
            iffSaved = saveIffRequested;
            writeRaw = saveErrorMap;
        }
        if (!extensiveSearch && iffSaved) {
            log("Saving iff...");
            int iffWidth = width;
            int iffHeight = height;
            // Plane count by mode, where later settings override earlier ones. Example: amigaOcs32
            // gives 6, excludeFirstColor 7, and extraOptimization with hiresMode 4 planes at twice
            // the width.
            byte planes = (byte) (ham6 ? 6 : 8);
            if (ignoreBlue && ham6 && !compressCheck.isSelected()) {
                planes = 5;
            }
            if (hamVariantOne) {
                planes = 1;
            }
            if (ham4Mode) {
                planes = 2;
            }
            if (ham8Mode) {
                planes = 3;
            }
            if (fourPlaneMode) {
                planes = 4;
            }
            if (blackBorder) {
                planes = 5;
            }
            if (amigaOcs32) {
                planes = 6;
            }
            if (accurateMode) {
                planes = 6;
            }
            if (excludeFirstColor) {
                planes = 7;
            }
            if (modeCode == 1 && outputEnabled) {
                planes = 7;
            }
            if (frame.isVisible()) {
                System.out.println("planes:" + planes + " " + fourPlaneMode + "|" + blackBorder + "|" + amigaOcs32);
            }
            if (extraOptimization && hiresMode) {
                iffWidth = width * 2;
                planes = 4;
            }
            // Only the low 16 bits of width and height are stored, high byte first because IFF is
            // big-endian. Example: 320 gives 0x01, 0x40.
            byte widthLow = (byte) (iffWidth & 0xff);
            byte widthHigh = (byte) ((iffWidth & 0xff00) >> 8);
            byte heightLow = (byte) (iffHeight & 0xff);
            byte heightHigh = (byte) ((iffHeight & 0xff00) >> 8);
            // BMHD layout (20 bytes): width, height, x and y origin (0), plane count, masking (0),
            // compression (1 = ByteRun1 when compressBody), pad, transparent color (0), aspect
            // 10:11, then page width and height.
            Byte[] bmhd = {widthHigh, widthLow, heightHigh, heightLow, (byte) 0, (byte) 0, (byte) 0, (byte) 0, planes,
                    (byte) 0, (byte) (compressBody ? 1 : 0), (byte) 0, (byte) 0, (byte) 0, (byte) 10, (byte) 11,
                    widthHigh, widthLow, heightHigh, heightLow};
            try {
                byte[] bmhdTotal = iffWriter.buildChunk("BMHD", bmhd.length, bmhd);
                Byte[] camgBytes;
                // CAMG is the 32-bit display mode, high byte first. 0x80 in the third byte is
                // HIRES, 0x08 there is HAM, 0x04 in the last byte is LACE, and 0x80 in the last
                // byte is extra half-brite, set for amigaOcs32.
                if (extraOptimization && hiresMode) {
                    camgBytes = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                            (byte) (heightToggle.isSelected() ? 4 : 0)};
                } else if (!ham6 && !extraOptimization) {
                    if (amigaOcs32) {
                        camgBytes = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                                (byte) (heightToggle.isSelected() ? 132 : 128)};
                    } else {
                        camgBytes = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                                (byte) (heightToggle.isSelected() ? 4 : 0)};
                    }
                } else {
                    camgBytes = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 136 : 8),
                            (byte) (heightToggle.isSelected() ? 4 : 0)};
                }
                log("HIRES: " + (hiresToggle.isSelected() ? "Enabled" : "Disabled") + "\nLACE: "
                        + (heightToggle.isSelected() ? "Enabled" : "Disabled"));
                byte[] camgTotal = iffWriter.buildChunk("CAMG", camgBytes.length, camgBytes);
                // CMAP size in bytes, three per color: 48 is 16 colors, 6 is 2, 12 is 4, 24 is 8,
                // 96 is 32, 192 is 64, 384 is 128 and 768 is 256. amigaOcs32 stores only its 32
                // base colors.
                int paletteSizeTemp;
                if (ham6) {
                    paletteSizeTemp = 48;
                } else if (!extraOptimization && !accurateMode) {
                    if (fourPlaneMode) {
                        paletteSizeTemp = 48;
                    } else if (hamVariantOne) {
                        paletteSizeTemp = 6;
                    } else if (ham4Mode) {
                        paletteSizeTemp = 12;
                    } else if (ham8Mode) {
                        paletteSizeTemp = 24;
                    } else if (excludeFirstColor) {
                        paletteSizeTemp = 384;
                    } else if (!blackBorder && !amigaOcs32) {
                        paletteSizeTemp = 768;
                    } else {
                        paletteSizeTemp = 96;
                    }
                } else {
                    paletteSizeTemp = 192;
                }
                Byte[] cmapSection;
                // fastMode writes the first line's palette as the color map.
                if (!fastMode) {
                    if (extraOptimization && hiresMode) {
                        cmapSection = toMappedByteArray(48, ham8CmapPalette);
                    } else if (extraOptimization) {
                        cmapSection = toMappedPaletteBytes(paletteSizeTemp);
                    } else {
                        cmapSection = toPaletteBytes(paletteSizeTemp);
                    }
                } else {
                    cmapSection = toByteArray(paletteSizeTemp, firstLinePalette);
                }
                byte[] cmapTotal = iffWriter.buildChunk("CMAP", cmapSection.length, cmapSection);
                byte[] bodyTotal;
                if (extraOptimization && hiresMode) {
                    // every pixel is split into two 4-bit pixels
                    int[][] nibbleColumns = new int[indexMap.length * 2][indexMap[0].length];
                    for (int y = 0; y < indexMap[0].length; y++) {
                        for (int x = 0; x < indexMap.length; x++) {
                            // Example: index 0x5A becomes 0xA in the even column and 0x5 in the
                            // odd one.
                            nibbleColumns[2 * x][y] = indexMap[x][y] & 0xf;
                            nibbleColumns[2 * x + 1][y] = (indexMap[x][y] & 0xf0) >> 4;
                        }
                    }
                    Byte[] body = iffWriter.encodePlanes(nibbleColumns, planes, Boolean.valueOf(compressBody));
                    bodyTotal = iffWriter.buildChunk("BODY", body.length, body);
                } else {
                    Byte[] body = iffWriter.encodePlanes(indexMap, planes, Boolean.valueOf(compressBody));
                    bodyTotal = iffWriter.buildChunk("BODY", body.length, body);
                }
                Byte[] ilbm;
                if (!fastMode) {
                    ilbm = iffWriter.buildIlbmForm(bmhdTotal, camgTotal, cmapTotal, bodyTotal);
                } else if (byteBuffer != null) {
                    ilbm = iffWriter.buildIlbmFormWithExtraChunk(bmhdTotal, camgTotal, byteBuffer, cmapTotal, bodyTotal);
                } else {
                    System.out.println("Palettes calculation error.");
                    ilbm = iffWriter.buildIlbmForm(bmhdTotal, camgTotal, cmapTotal, bodyTotal);
                }
                // FORM wraps the whole ILBM, written to <base>_output.iff.
                byte[] form = iffWriter.buildChunk("FORM", ilbm.length, ilbm);
                int fileDot = inputPath.lastIndexOf(".");
                String fileBase = inputPath.substring(0, fileDot);
                String outputIffFile = fileBase + "_output.iff";
                iffWriter.writeFile(form, outputIffFile);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        // The four blocks under this same condition must keep their order: hamMap is saved as the
        // ham map first, then overwritten with the error map and saved again.
        if (saveHamMaps && !busy2 && !blackBorder && !fourPlaneMode && !hamVariantOne && !ham4Mode && !ham8Mode
                && !amigaOcs32 && !accurateMode && !excludeFirstColor) {
            log("Saving ham map...");
            int fileDot = inputPath.lastIndexOf(".");
            String fileBase = inputPath.substring(0, fileDot);
            String resultantFile = fileBase + "_hammap.png";
            File resultant = new File(resultantFile);
            try {
                ImageIO.write(hamMap, "png", resultant);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (saveHamMaps && !busy2 && !blackBorder && !fourPlaneMode && !hamVariantOne && !ham4Mode && !ham8Mode
                && !amigaOcs32 && !accurateMode && !excludeFirstColor) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // The error is scaled so that maxError maps to 255. Example: error 30 with
                    // maxError 120 gives 63.
                    int value = (int) (255.0 * errorMap[x][y] / (float) maxError);
                    hamMap.setRGB(x, y, new Color(value, value, value).getRGB());
                }
            }
        }
        if (saveHamMaps && !busy2 && !blackBorder && !fourPlaneMode && !hamVariantOne && !ham4Mode && !ham8Mode
                && !amigaOcs32 && !accurateMode && !excludeFirstColor) {
            log("Saving error map...");
            int fileDot = inputPath.lastIndexOf(".");
            String fileBase = inputPath.substring(0, fileDot);
            String resultantFile = fileBase + "_errormap.png";
            File resultant = new File(resultantFile);
            try {
                ImageIO.write(hamMap, "png", resultant);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (saveHamMaps && !busy2 && !blackBorder && !fourPlaneMode && !hamVariantOne && !ham4Mode && !ham8Mode
                && !amigaOcs32 && !accurateMode && !excludeFirstColor) {
            // Per-channel absolute difference between the output and inputImage as modified above
            // (contrast stretch, grayscale, HAM pre-pass), not the untouched source.
            BufferedImage diffImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    Color source = new Color(inputImage.getRGB(x, y));
                    Color converted = new Color(outputImage.getRGB(x, y));
                    diffImage.setRGB(x, y,
                            new Color(Math.abs(source.getRed() - converted.getRed()),
                                    Math.abs(source.getGreen() - converted.getGreen()),
                                    Math.abs(source.getBlue() - converted.getBlue())).getRGB());
                }
            }
            log("Saving diff image...");
            int fileDot = inputPath.lastIndexOf(".");
            String fileBase = inputPath.substring(0, fileDot);
            String resultantFile = fileBase + "_diff.png";
            File resultant = new File(resultantFile);
            try {
                ImageIO.write(diffImage, "png", resultant);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (saveHamMaps && !busy2 && !blackBorder && !fourPlaneMode && !hamVariantOne && !ham4Mode && !ham8Mode
                && !amigaOcs32 && !accurateMode && !excludeFirstColor) {
            BufferedImage rawImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Each pixel's raw index is written as a gray level, so indexes must stay
                    // within 0 to 255.
                    int idx = indexMap[x][y];
                    rawImage.setRGB(x, y, new Color(idx, idx, idx).getRGB());
                }
            }
            log("Saving ham data map...");
            int fileDot = inputPath.lastIndexOf(".");
            String fileBase = inputPath.substring(0, fileDot);
            String resultantFile = fileBase + "_ham_raw.png";
            File resultant = new File(resultantFile);
            try {
                ImageIO.write(rawImage, "png", resultant);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // JASC-PAL text: header, version 0100, entry count, then one "r g b" line per entry, the
        // last one without a line break. It writes 16 entries up to paletteSize 16 and 256
        // otherwise, so palette then needs 768 ints.
        if (writeRaw && (!dithered || batchReady) && !lab) {
            int entries = paletteSize <= 16 ? 16 : 256;
            int fileDot = inputPath.lastIndexOf(".");
            String fileBase = inputPath.substring(0, fileDot);
            String paletteFile = fileBase + "_palette.pal";
            try {
                log("Saving palette file...");
                FileOutputStream outputPalette = new FileOutputStream(paletteFile);
                OutputStreamWriter writer = new OutputStreamWriter(outputPalette, "UTF8");
                PrintWriter out = new PrintWriter(writer);
                out.println("JASC-PAL");
                out.println("0100");
                out.println(entries);
                for (int i = 0; i < entries; i++) {
                    if (i != entries - 1) {
                        out.println(palette[3 * i] + " " + palette[3 * i + 1] + " " + palette[3 * i + 2]);
                    } else {
                        out.print(palette[3 * i] + " " + palette[3 * i + 1] + " " + palette[3 * i + 2]);
                    }
                }
                out.close();
                Object released = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                log("Palette write error.");
            }
        }
        // amigaOcs32 ends the run with paletteSize 32, its count of chosen colors.
        if (amigaOcs32) {
            paletteSize = 32;
        }
        if (!quietMode && !batchMode2) {
            // Opening the image or folder is only tried when the dialog asked for it and the
            // platform supports Desktop.
            if (outputFile.exists() && openImage && Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(outputFile);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(frame,
                            "An error occurred while opening the file. Most likely, no application is associated with that file type.",
                            "Error opening the file.", JOptionPane.ERROR_MESSAGE);
                }
            }
            File folder = new File(outputFile.getParent());
            if (folder.exists() && openFolder && Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(folder);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(frame, "An error occurred while opening the folder.",
                            "Error opening folder", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        // The dialog's one-shot answers are cleared so they do not carry into the next run.
        saveIffRequested = false;
        saveHamMap = false;
        saveErrorMap = false;
        openImage = false;
        openFolder = false;
        if (!batchMode2) {
            saveHamMaps = saveHammapTemp;
            iffSaved = saveIffTemp;
            writeRaw = writeRawTemp;
        }
    }
}
