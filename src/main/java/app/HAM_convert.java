package app;
import com.icafe4j.image.processing.Scalr;
import com.icafe4j.image.quant.WuQuant;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.ColorQuantizerType;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout.Alignment;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

/**
 * Most fields are package-private, so other classes in package app can read and set them directly.
 * Renaming, retyping or narrowing any of them can break code outside this file.
 */
public class HAM_convert implements Runnable {
	/* ============ Core UI ============ */
	JFrame frame;
	private JTextField pathField;
	JTextField outputField;

	/* ============ Workflow state ============ */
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
	boolean ham5;
	boolean ham6;
	private boolean outputEnabled;
	boolean ham8;
	boolean ham10;
	boolean ocs16;
	boolean ocs32;
	boolean ocs2;
	boolean ocs4;
	boolean ocs8;
	boolean aga64;
	boolean aga128;
	boolean aga256;
	boolean ehb;
	boolean bruteForce;
	boolean checksDither;
	boolean ehbAnimation;
	boolean orderedDither;
	boolean lightPalette;
	boolean darkPalette;
	boolean presetPalette;
	boolean backgroundMode;
	boolean pairMode;
	boolean tripleMode;
	boolean firstPixelModify;
	boolean altPalette;
	boolean lab;
	boolean dualPass;
	boolean dualMode;
	boolean optimizeMode;
	boolean reversed;
	boolean agaMode;
	boolean busy;
	boolean running;
	private boolean paletteFromSource;
	boolean batchMode;
	private boolean triple;
	private boolean turboTriple;
	private boolean extendedTriple;
	private boolean quadruple;
	private boolean cyclingMode;
	boolean resizeReady;
	boolean useThreads;
	boolean forceMedianCut;
	boolean paletteOptimize;
	private boolean ehbPalette;
	boolean fastDither;
	boolean hiresMode;
	boolean atariMode;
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
	boolean useBitplane;
	boolean useDirect;
	private boolean roundPalette;
	private boolean checkVEnabled;
	private int alternatePaletteFlag;

	/* ============ Image + dithering buffers ============ */
	private int[] pairIndices = new int[14520];
	/**
	 * This buffer and pairIndices are allocated at fixed sizes for every instance, before any
	 * image is loaded. Their memory is held even if a run never uses them. For example, 842520
	 * ints is 842520 × 4 = 3,370,080 bytes, about 3.4 MB.
	 */
	private int[] tripleIndices = new int[842520];
	private int[] backgroundIndices = new int[1365];
	private byte[] byteBuffer;

	/* ============ File browsing + batch ============ */
	private String lastDirectory = null;
	Image loadedImage;
	private BufferedImage sourceImage;
	private long[] errorSums;
	DefaultListModel batchListModel;
	boolean batchMode2 = false;
	boolean quietMode = false;
	boolean skipPngOutput = false;
	boolean keepPalette = false;
	/**
	 * Because this flag is static, all instances in the JVM share it, and creating a new instance
	 * does not reset it.
	 */
	static boolean isMac = false;
	/**
	 * This starts as a one-element array whose only slot is null. Check for null before reading
	 * frame 0.
	 */
	private BufferedImage[] frameImages = new BufferedImage[1];
	private BufferedImage currentImage;
	/**
	 * Like sourceFrames, this starts with a single null slot.
	 */
	private BufferedImage[] hamMapHolder = new BufferedImage[1];
	/**
	 * The group keeps at most one of its added buttons selected at a time.
	 */
	private ButtonGroup formatGroup = new ButtonGroup();
	JScrollPane listScroll;

	/* ============ Working buffers ============ */
	private float[][] errorR;
	private float[][] errorG;
	private float[][] blueAccum;
	int[] palette;
	private double[] labL;
	private double[] labA;
	private double[] labB;
	private int[] cachedPalette;
	/**
	 * These final arrays have no initializer, so every constructor must assign each of them
	 * exactly once or the class will not compile.
	 */
	private final int[] defaultOcsPalette;
	private final int[] defaultPalette;
	private final int[] ham8Palette;
	private final int[] blueSteps;
	private final int[] ham8CmapPalette;
	private final int[] paletteSeeds;
	int paletteSize;
	JLabel paletteFileLabel;
	JButton browseButton;
	JLabel progressLabel;
	Thread workerThread;
	int[] bayerMatrix;
	int[][] ditherMatrix;
	int[][] matrixB;
	int[][] matrixC;
	private int[] bayer8;
	private int[] bayer4;
	private int[] diffusionWeights;

	/* ============ Controls ============ */
	JLabel formatLabel;
	JComboBox modeCombo;
	JLabel diversityLabel;
	JComboBox colorsPerLineBox;
	JComboBox algorithmBox;
	JSpinner redLevelSpinner;
	JSpinner greenLevelSpinner;
	JSpinner blueLevelSpinner;
	JLabel redLabel;
	JLabel greenLabel;
	JLabel blueLabel;
	JSpinner colorLimitSpinner;
	JToggleButton ciedeCheck;
	JToggleButton mapToggle;
	JToggleButton iffToggle;
	JToggleButton tripleCheck;
	JCheckBox ditherCheck;
	JCheckBox ditheringCheck;
	IffWriter iffWriter;
	JComboBox paletteCombo;
	JButton convertButton;
	private JButton exitButton;
	JTabbedPane tabPane;
	private JTextArea logArea;
	JComboBox displayModeCombo;
	JButton[] paletteButtons;
	private JPanel extraOptionsPanel;
	JCheckBox contrastCheck;
	JCheckBox rleCheck;
	JButton startBatchButton;
	JList batchList;
	JButton clearButton;
	JButton browseButton2;
	JButton addButton;
	JCheckBox extraHam6Check;
	JComboBox optimizationCombo;
	JCheckBox extensiveSearchCheck;
	JToggleButton hiresToggle;
	JToggleButton heightToggle;
	JPanel paletteEditorPanel;
	JSpinner propagationSpinner;
	JLabel percentLabel;
	JCheckBox flagCheck;
	private JSpinner countSpinner;
	JCheckBox dynamicHiresErrorCheck;
	JCheckBox ditherCheck2;
	JCheckBox accurateModeCheck;
	JComboBox lockedColorsBox;
	JComboBox baseDisplayModeCombo;
	int modeCode;
	JComboBox colorDistanceCombo;
	JCheckBox quadrupleCheck;
	JScrollPane previewScroll;
	private JLabel previewLabel;
	JPanel controlPanel;
	private JLabel titleLabel;
	private JLabel copyrightLabel;
	private JLabel licenseLabel;
	private JLabel warrantyLabel;
	private JLabel emailLabel;
	private JLabel homepageLinkLabel;
	JLabel quantizerLabel;
	JComboBox quantizerChoice;
	JLabel threadsLabel;
	JComboBox colorCountCombo;
	JCheckBox compressCheck;
	JCheckBox ocsOptimizationCheck;
	JCheckBox blackBorderCheck;
	private JSeparator separator;
	JRadioButton binaryRadio;
	private JLabel widthLabel;
	JTextField widthField;
	JTextField heightField;
	JTextField percentWidthField;
	JTextField percentHeightField;
	private JLabel dimensionsLabel;
	JRadioButton asciiRadio;
	JRadioButton fullSizeRadio;
	JCheckBox preserveAspectCheck;
	private JLabel newSizeLabel;
	JLabel newWidthLabel;
	private JLabel xLabel;
	JLabel heightLabel;
	JCheckBox ehbAnimationCheck;
	JCheckBox serpentineCheck;
	JSpinner colorSpinner;
	JLabel minPaletteIndexLabel;
	JCheckBox hamTurboTripleCheck;
	JCheckBox rgb444Check;
	JCheckBox firstPixelModifyCheck;
	JCheckBox extendedTripleCheck;
	JCheckBox modifyCyclingCheck;
	JLabel ctLabel;
	JSpinner ctSpinner;
	JLabel cpLabel;
	JSpinner cpSpinner;
	JSpinner iSpinner;
	JCheckBox errorLogCheck;
	JCheckBox bruteForceCheck;
	JCheckBox checksDitherCheck;

	/* ============ Main ============ */
	public static void main(String[] args) {
		// invokeLater returns at once and the launcher runs later on the AWT event dispatch
		// thread, which is where Swing components should be created and changed. main therefore
		// returns before any window exists. The command-line arguments are passed to the launcher
		// unchanged.
		EventQueue.invokeLater(new ConverterLauncher(args));
	}


    /**
     * Holds the converter's option flags and its lookup tables. The constructor fills every table and
     * sets every flag before it creates the worker thread, but it does not start that thread. When
     * construction ends, run() has not been called by this code.
     */
    public HAM_convert() {
        // 16 grey levels, the rest of the 256 entries black
        int[] greyLevels = new int[768];
        // Entry k sits at indices 3k..3k+2, with red, green and blue all set to 17 * k. For
        // example, entry 5 is at indices 15..17 with value 85, and entry 15 is at 45..47 with
        // value 255. Entry 0 and entries 16..255 are never assigned, so they keep Java's zero
        // fill.
        greyLevels[3] = 17;
        greyLevels[4] = 17;
        greyLevels[5] = 17;
        greyLevels[6] = 34;
        greyLevels[7] = 34;
        greyLevels[8] = 34;
        greyLevels[9] = 51;
        greyLevels[10] = 51;
        greyLevels[11] = 51;
        greyLevels[12] = 68;
        greyLevels[13] = 68;
        greyLevels[14] = 68;
        greyLevels[15] = 85;
        greyLevels[16] = 85;
        greyLevels[17] = 85;
        greyLevels[18] = 102;
        greyLevels[19] = 102;
        greyLevels[20] = 102;
        greyLevels[21] = 119;
        greyLevels[22] = 119;
        greyLevels[23] = 119;
        greyLevels[24] = 136;
        greyLevels[25] = 136;
        greyLevels[26] = 136;
        greyLevels[27] = 153;
        greyLevels[28] = 153;
        greyLevels[29] = 153;
        greyLevels[30] = 170;
        greyLevels[31] = 170;
        greyLevels[32] = 170;
        greyLevels[33] = 187;
        greyLevels[34] = 187;
        greyLevels[35] = 187;
        greyLevels[36] = 204;
        greyLevels[37] = 204;
        greyLevels[38] = 204;
        greyLevels[39] = 221;
        greyLevels[40] = 221;
        greyLevels[41] = 221;
        greyLevels[42] = 238;
        greyLevels[43] = 238;
        greyLevels[44] = 238;
        greyLevels[45] = 255;
        greyLevels[46] = 255;
        greyLevels[47] = 255;
        // This field is package-visible and not final, so other code can replace or edit it.
        // defaultGreyPalette below is built as a separate array with the same values, so changes
        // made through this field leave it untouched.
        palette = greyLevels;
        // Three arrays of 256 doubles each. Nothing is written to them here, so every element
        // starts at 0.0.
        labL = new double[256];
        labA = new double[256];
        labB = new double[256];
        // Holds 4096 colours * 3 components = 12288 ints. It stays all zero until the loop near
        // the end of the constructor fills it.
        cachedPalette = new int[12288];
        // Holds the same values as greyLevels but is a separate array. A write to one never shows
        // in the other.
        int[] initialGreyLevels = new int[768];
        initialGreyLevels[3] = 17;
        initialGreyLevels[4] = 17;
        initialGreyLevels[5] = 17;
        initialGreyLevels[6] = 34;
        initialGreyLevels[7] = 34;
        initialGreyLevels[8] = 34;
        initialGreyLevels[9] = 51;
        initialGreyLevels[10] = 51;
        initialGreyLevels[11] = 51;
        initialGreyLevels[12] = 68;
        initialGreyLevels[13] = 68;
        initialGreyLevels[14] = 68;
        initialGreyLevels[15] = 85;
        initialGreyLevels[16] = 85;
        initialGreyLevels[17] = 85;
        initialGreyLevels[18] = 102;
        initialGreyLevels[19] = 102;
        initialGreyLevels[20] = 102;
        initialGreyLevels[21] = 119;
        initialGreyLevels[22] = 119;
        initialGreyLevels[23] = 119;
        initialGreyLevels[24] = 136;
        initialGreyLevels[25] = 136;
        initialGreyLevels[26] = 136;
        initialGreyLevels[27] = 153;
        initialGreyLevels[28] = 153;
        initialGreyLevels[29] = 153;
        initialGreyLevels[30] = 170;
        initialGreyLevels[31] = 170;
        initialGreyLevels[32] = 170;
        initialGreyLevels[33] = 187;
        initialGreyLevels[34] = 187;
        initialGreyLevels[35] = 187;
        initialGreyLevels[36] = 204;
        initialGreyLevels[37] = 204;
        initialGreyLevels[38] = 204;
        initialGreyLevels[39] = 221;
        initialGreyLevels[40] = 221;
        initialGreyLevels[41] = 221;
        initialGreyLevels[42] = 238;
        initialGreyLevels[43] = 238;
        initialGreyLevels[44] = 238;
        initialGreyLevels[45] = 255;
        initialGreyLevels[46] = 255;
        initialGreyLevels[47] = 255;
        defaultOcsPalette = initialGreyLevels;
        // Holds 64 RGB entries in 192 ints, at indices 3k..3k+2 for entry k. Indices not listed
        // keep Java's zero fill, so entry 0 is black. The last four entries, at indices 180..191,
        // are greys with equal components of 51, 102, 153 and 204.
        int[] colors64 = new int[192];
        colors64[5] = 127;
        colors64[8] = 255;
        colors64[10] = 63;
        colors64[13] = 63;
        colors64[14] = 127;
        colors64[16] = 63;
        colors64[17] = 255;
        colors64[19] = 127;
        colors64[22] = 127;
        colors64[23] = 127;
        colors64[25] = 127;
        colors64[26] = 255;
        colors64[28] = 191;
        colors64[31] = 191;
        colors64[32] = 127;
        colors64[34] = 191;
        colors64[35] = 255;
        colors64[37] = 255;
        colors64[40] = 255;
        colors64[41] = 127;
        colors64[43] = 255;
        colors64[44] = 255;
        colors64[45] = 85;
        colors64[48] = 85;
        colors64[50] = 127;
        colors64[51] = 85;
        colors64[53] = 255;
        colors64[54] = 85;
        colors64[55] = 63;
        colors64[57] = 85;
        colors64[58] = 63;
        colors64[59] = 127;
        colors64[60] = 85;
        colors64[61] = 63;
        colors64[62] = 255;
        colors64[63] = 85;
        colors64[64] = 127;
        colors64[66] = 85;
        colors64[67] = 127;
        colors64[68] = 127;
        colors64[69] = 85;
        colors64[70] = 127;
        colors64[71] = 255;
        colors64[72] = 85;
        colors64[73] = 191;
        colors64[75] = 85;
        colors64[76] = 191;
        colors64[77] = 127;
        colors64[78] = 85;
        colors64[79] = 191;
        colors64[80] = 255;
        colors64[81] = 85;
        colors64[82] = 255;
        colors64[84] = 85;
        colors64[85] = 255;
        colors64[86] = 127;
        colors64[87] = 85;
        colors64[88] = 255;
        colors64[89] = 255;
        colors64[90] = 170;
        colors64[93] = 170;
        colors64[95] = 127;
        colors64[96] = 170;
        colors64[98] = 255;
        colors64[99] = 170;
        colors64[100] = 63;
        colors64[102] = 170;
        colors64[103] = 63;
        colors64[104] = 127;
        colors64[105] = 170;
        colors64[106] = 63;
        colors64[107] = 255;
        colors64[108] = 170;
        colors64[109] = 127;
        colors64[111] = 170;
        colors64[112] = 127;
        colors64[113] = 127;
        colors64[114] = 170;
        colors64[115] = 127;
        colors64[116] = 255;
        colors64[117] = 170;
        colors64[118] = 191;
        colors64[120] = 170;
        colors64[121] = 191;
        colors64[122] = 127;
        colors64[123] = 170;
        colors64[124] = 191;
        colors64[125] = 255;
        colors64[126] = 170;
        colors64[127] = 255;
        colors64[129] = 170;
        colors64[130] = 255;
        colors64[131] = 127;
        colors64[132] = 170;
        colors64[133] = 255;
        colors64[134] = 255;
        colors64[135] = 255;
        colors64[138] = 255;
        colors64[140] = 127;
        colors64[141] = 255;
        colors64[143] = 255;
        colors64[144] = 255;
        colors64[145] = 63;
        colors64[147] = 255;
        colors64[148] = 63;
        colors64[149] = 127;
        colors64[150] = 255;
        colors64[151] = 63;
        colors64[152] = 255;
        colors64[153] = 255;
        colors64[154] = 127;
        colors64[156] = 255;
        colors64[157] = 127;
        colors64[158] = 127;
        colors64[159] = 255;
        colors64[160] = 127;
        colors64[161] = 255;
        colors64[162] = 255;
        colors64[163] = 191;
        colors64[165] = 255;
        colors64[166] = 191;
        colors64[167] = 127;
        colors64[168] = 255;
        colors64[169] = 191;
        colors64[170] = 255;
        colors64[171] = 255;
        colors64[172] = 255;
        colors64[174] = 255;
        colors64[175] = 255;
        colors64[176] = 127;
        colors64[177] = 255;
        colors64[178] = 255;
        colors64[179] = 255;
        colors64[180] = 51;
        colors64[181] = 51;
        colors64[182] = 51;
        colors64[183] = 102;
        colors64[184] = 102;
        colors64[185] = 102;
        colors64[186] = 153;
        colors64[187] = 153;
        colors64[188] = 153;
        colors64[189] = 204;
        colors64[190] = 204;
        colors64[191] = 204;
        defaultPalette = colors64;
        // 64 grey levels in steps of 4
        int[] greyRamp = new int[768];
        // Entry k holds 4 * k in all three components, so the top entry, 63, reaches 252 rather
        // than 255. Entries 64..255 are never assigned and stay black through the array's zero
        // fill.
        greyRamp[3] = 4;
        greyRamp[4] = 4;
        greyRamp[5] = 4;
        greyRamp[6] = 8;
        greyRamp[7] = 8;
        greyRamp[8] = 8;
        greyRamp[9] = 12;
        greyRamp[10] = 12;
        greyRamp[11] = 12;
        greyRamp[12] = 16;
        greyRamp[13] = 16;
        greyRamp[14] = 16;
        greyRamp[15] = 20;
        greyRamp[16] = 20;
        greyRamp[17] = 20;
        greyRamp[18] = 24;
        greyRamp[19] = 24;
        greyRamp[20] = 24;
        greyRamp[21] = 28;
        greyRamp[22] = 28;
        greyRamp[23] = 28;
        greyRamp[24] = 32;
        greyRamp[25] = 32;
        greyRamp[26] = 32;
        greyRamp[27] = 36;
        greyRamp[28] = 36;
        greyRamp[29] = 36;
        greyRamp[30] = 40;
        greyRamp[31] = 40;
        greyRamp[32] = 40;
        greyRamp[33] = 44;
        greyRamp[34] = 44;
        greyRamp[35] = 44;
        greyRamp[36] = 48;
        greyRamp[37] = 48;
        greyRamp[38] = 48;
        greyRamp[39] = 52;
        greyRamp[40] = 52;
        greyRamp[41] = 52;
        greyRamp[42] = 56;
        greyRamp[43] = 56;
        greyRamp[44] = 56;
        greyRamp[45] = 60;
        greyRamp[46] = 60;
        greyRamp[47] = 60;
        greyRamp[48] = 64;
        greyRamp[49] = 64;
        greyRamp[50] = 64;
        greyRamp[51] = 68;
        greyRamp[52] = 68;
        greyRamp[53] = 68;
        greyRamp[54] = 72;
        greyRamp[55] = 72;
        greyRamp[56] = 72;
        greyRamp[57] = 76;
        greyRamp[58] = 76;
        greyRamp[59] = 76;
        greyRamp[60] = 80;
        greyRamp[61] = 80;
        greyRamp[62] = 80;
        greyRamp[63] = 84;
        greyRamp[64] = 84;
        greyRamp[65] = 84;
        greyRamp[66] = 88;
        greyRamp[67] = 88;
        greyRamp[68] = 88;
        greyRamp[69] = 92;
        greyRamp[70] = 92;
        greyRamp[71] = 92;
        greyRamp[72] = 96;
        greyRamp[73] = 96;
        greyRamp[74] = 96;
        greyRamp[75] = 100;
        greyRamp[76] = 100;
        greyRamp[77] = 100;
        greyRamp[78] = 104;
        greyRamp[79] = 104;
        greyRamp[80] = 104;
        greyRamp[81] = 108;
        greyRamp[82] = 108;
        greyRamp[83] = 108;
        greyRamp[84] = 112;
        greyRamp[85] = 112;
        greyRamp[86] = 112;
        greyRamp[87] = 116;
        greyRamp[88] = 116;
        greyRamp[89] = 116;
        greyRamp[90] = 120;
        greyRamp[91] = 120;
        greyRamp[92] = 120;
        greyRamp[93] = 124;
        greyRamp[94] = 124;
        greyRamp[95] = 124;
        greyRamp[96] = 128;
        greyRamp[97] = 128;
        greyRamp[98] = 128;
        greyRamp[99] = 132;
        greyRamp[100] = 132;
        greyRamp[101] = 132;
        greyRamp[102] = 136;
        greyRamp[103] = 136;
        greyRamp[104] = 136;
        greyRamp[105] = 140;
        greyRamp[106] = 140;
        greyRamp[107] = 140;
        greyRamp[108] = 144;
        greyRamp[109] = 144;
        greyRamp[110] = 144;
        greyRamp[111] = 148;
        greyRamp[112] = 148;
        greyRamp[113] = 148;
        greyRamp[114] = 152;
        greyRamp[115] = 152;
        greyRamp[116] = 152;
        greyRamp[117] = 156;
        greyRamp[118] = 156;
        greyRamp[119] = 156;
        greyRamp[120] = 160;
        greyRamp[121] = 160;
        greyRamp[122] = 160;
        greyRamp[123] = 164;
        greyRamp[124] = 164;
        greyRamp[125] = 164;
        greyRamp[126] = 168;
        greyRamp[127] = 168;
        greyRamp[128] = 168;
        greyRamp[129] = 172;
        greyRamp[130] = 172;
        greyRamp[131] = 172;
        greyRamp[132] = 176;
        greyRamp[133] = 176;
        greyRamp[134] = 176;
        greyRamp[135] = 180;
        greyRamp[136] = 180;
        greyRamp[137] = 180;
        greyRamp[138] = 184;
        greyRamp[139] = 184;
        greyRamp[140] = 184;
        greyRamp[141] = 188;
        greyRamp[142] = 188;
        greyRamp[143] = 188;
        greyRamp[144] = 192;
        greyRamp[145] = 192;
        greyRamp[146] = 192;
        greyRamp[147] = 196;
        greyRamp[148] = 196;
        greyRamp[149] = 196;
        greyRamp[150] = 200;
        greyRamp[151] = 200;
        greyRamp[152] = 200;
        greyRamp[153] = 204;
        greyRamp[154] = 204;
        greyRamp[155] = 204;
        greyRamp[156] = 208;
        greyRamp[157] = 208;
        greyRamp[158] = 208;
        greyRamp[159] = 212;
        greyRamp[160] = 212;
        greyRamp[161] = 212;
        greyRamp[162] = 216;
        greyRamp[163] = 216;
        greyRamp[164] = 216;
        greyRamp[165] = 220;
        greyRamp[166] = 220;
        greyRamp[167] = 220;
        greyRamp[168] = 224;
        greyRamp[169] = 224;
        greyRamp[170] = 224;
        greyRamp[171] = 228;
        greyRamp[172] = 228;
        greyRamp[173] = 228;
        greyRamp[174] = 232;
        greyRamp[175] = 232;
        greyRamp[176] = 232;
        greyRamp[177] = 236;
        greyRamp[178] = 236;
        greyRamp[179] = 236;
        greyRamp[180] = 240;
        greyRamp[181] = 240;
        greyRamp[182] = 240;
        greyRamp[183] = 244;
        greyRamp[184] = 244;
        greyRamp[185] = 244;
        greyRamp[186] = 248;
        greyRamp[187] = 248;
        greyRamp[188] = 248;
        greyRamp[189] = 252;
        greyRamp[190] = 252;
        greyRamp[191] = 252;
        ham8Palette = greyRamp;
        // Holds 256 RGB entries in 768 ints, laid out three per entry like the other palettes.
        // Every index not listed below is zero by Java's array default, so removing a line sets
        // that component to 0 rather than leaving it unset.
        int[] presetColors = new int[768];
        presetColors[6] = 34;
        presetColors[7] = 34;
        presetColors[8] = 34;
        presetColors[12] = 68;
        presetColors[13] = 68;
        presetColors[14] = 68;
        presetColors[18] = 102;
        presetColors[19] = 102;
        presetColors[20] = 102;
        presetColors[24] = 136;
        presetColors[25] = 136;
        presetColors[26] = 136;
        presetColors[30] = 170;
        presetColors[31] = 170;
        presetColors[32] = 170;
        presetColors[36] = 204;
        presetColors[37] = 204;
        presetColors[38] = 204;
        presetColors[42] = 238;
        presetColors[43] = 238;
        presetColors[44] = 238;
        presetColors[48] = 63;
        presetColors[54] = 97;
        presetColors[55] = 22;
        presetColors[60] = 131;
        presetColors[61] = 56;
        presetColors[66] = 165;
        presetColors[67] = 90;
        presetColors[68] = 1;
        presetColors[72] = 199;
        presetColors[73] = 124;
        presetColors[74] = 35;
        presetColors[78] = 233;
        presetColors[79] = 158;
        presetColors[80] = 69;
        presetColors[84] = 255;
        presetColors[85] = 192;
        presetColors[86] = 103;
        presetColors[90] = 255;
        presetColors[91] = 226;
        presetColors[92] = 137;
        presetColors[96] = 80;
        presetColors[102] = 114;
        presetColors[103] = 3;
        presetColors[108] = 148;
        presetColors[109] = 37;
        presetColors[110] = 20;
        presetColors[114] = 182;
        presetColors[115] = 71;
        presetColors[116] = 54;
        presetColors[120] = 216;
        presetColors[121] = 105;
        presetColors[122] = 88;
        presetColors[126] = 250;
        presetColors[127] = 139;
        presetColors[128] = 122;
        presetColors[132] = 255;
        presetColors[133] = 173;
        presetColors[134] = 156;
        presetColors[138] = 255;
        presetColors[139] = 207;
        presetColors[140] = 190;
        presetColors[144] = 84;
        presetColors[146] = 3;
        presetColors[150] = 118;
        presetColors[152] = 37;
        presetColors[156] = 152;
        presetColors[157] = 25;
        presetColors[158] = 71;
        presetColors[162] = 186;
        presetColors[163] = 59;
        presetColors[164] = 105;
        presetColors[168] = 220;
        presetColors[169] = 93;
        presetColors[170] = 139;
        presetColors[174] = 254;
        presetColors[175] = 127;
        presetColors[176] = 173;
        presetColors[180] = 255;
        presetColors[181] = 161;
        presetColors[182] = 207;
        presetColors[186] = 255;
        presetColors[187] = 195;
        presetColors[188] = 241;
        presetColors[192] = 79;
        presetColors[194] = 53;
        presetColors[198] = 113;
        presetColors[200] = 87;
        presetColors[204] = 147;
        presetColors[205] = 18;
        presetColors[206] = 121;
        presetColors[210] = 181;
        presetColors[211] = 52;
        presetColors[212] = 155;
        presetColors[216] = 215;
        presetColors[217] = 86;
        presetColors[218] = 189;
        presetColors[222] = 249;
        presetColors[223] = 120;
        presetColors[224] = 223;
        presetColors[228] = 255;
        presetColors[229] = 154;
        presetColors[230] = 255;
        presetColors[234] = 255;
        presetColors[235] = 188;
        presetColors[236] = 255;
        presetColors[240] = 61;
        presetColors[242] = 104;
        presetColors[246] = 95;
        presetColors[248] = 138;
        presetColors[252] = 129;
        presetColors[253] = 17;
        presetColors[254] = 172;
        presetColors[258] = 163;
        presetColors[259] = 51;
        presetColors[260] = 206;
        presetColors[264] = 197;
        presetColors[265] = 85;
        presetColors[266] = 240;
        presetColors[270] = 231;
        presetColors[271] = 119;
        presetColors[272] = 255;
        presetColors[276] = 255;
        presetColors[277] = 153;
        presetColors[278] = 255;
        presetColors[282] = 255;
        presetColors[283] = 187;
        presetColors[284] = 255;
        presetColors[288] = 32;
        presetColors[290] = 139;
        presetColors[294] = 66;
        presetColors[296] = 173;
        presetColors[300] = 100;
        presetColors[301] = 25;
        presetColors[302] = 207;
        presetColors[306] = 134;
        presetColors[307] = 59;
        presetColors[308] = 241;
        presetColors[312] = 168;
        presetColors[313] = 93;
        presetColors[314] = 255;
        presetColors[318] = 202;
        presetColors[319] = 127;
        presetColors[320] = 255;
        presetColors[324] = 236;
        presetColors[325] = 161;
        presetColors[326] = 255;
        presetColors[330] = 255;
        presetColors[331] = 195;
        presetColors[332] = 255;
        presetColors[338] = 137;
        presetColors[343] = 25;
        presetColors[344] = 171;
        presetColors[348] = 33;
        presetColors[349] = 59;
        presetColors[350] = 205;
        presetColors[354] = 67;
        presetColors[355] = 93;
        presetColors[356] = 239;
        presetColors[360] = 101;
        presetColors[361] = 127;
        presetColors[362] = 255;
        presetColors[366] = 135;
        presetColors[367] = 161;
        presetColors[368] = 255;
        presetColors[372] = 169;
        presetColors[373] = 195;
        presetColors[374] = 255;
        presetColors[378] = 203;
        presetColors[379] = 229;
        presetColors[380] = 255;
        presetColors[385] = 12;
        presetColors[386] = 101;
        presetColors[391] = 46;
        presetColors[392] = 135;
        presetColors[396] = 5;
        presetColors[397] = 80;
        presetColors[398] = 169;
        presetColors[402] = 39;
        presetColors[403] = 114;
        presetColors[404] = 203;
        presetColors[408] = 73;
        presetColors[409] = 148;
        presetColors[410] = 237;
        presetColors[414] = 107;
        presetColors[415] = 182;
        presetColors[416] = 255;
        presetColors[420] = 141;
        presetColors[421] = 216;
        presetColors[422] = 255;
        presetColors[426] = 175;
        presetColors[427] = 250;
        presetColors[428] = 255;
        presetColors[433] = 31;
        presetColors[434] = 48;
        presetColors[439] = 65;
        presetColors[440] = 82;
        presetColors[445] = 99;
        presetColors[446] = 116;
        presetColors[450] = 22;
        presetColors[451] = 133;
        presetColors[452] = 150;
        presetColors[456] = 56;
        presetColors[457] = 167;
        presetColors[458] = 184;
        presetColors[462] = 90;
        presetColors[463] = 201;
        presetColors[464] = 218;
        presetColors[468] = 124;
        presetColors[469] = 235;
        presetColors[470] = 252;
        presetColors[474] = 158;
        presetColors[475] = 255;
        presetColors[476] = 255;
        presetColors[481] = 43;
        presetColors[487] = 77;
        presetColors[488] = 31;
        presetColors[493] = 111;
        presetColors[494] = 65;
        presetColors[498] = 18;
        presetColors[499] = 145;
        presetColors[500] = 99;
        presetColors[504] = 52;
        presetColors[505] = 179;
        presetColors[506] = 133;
        presetColors[510] = 86;
        presetColors[511] = 213;
        presetColors[512] = 167;
        presetColors[516] = 120;
        presetColors[517] = 247;
        presetColors[518] = 201;
        presetColors[522] = 154;
        presetColors[523] = 255;
        presetColors[524] = 235;
        presetColors[529] = 51;
        presetColors[535] = 85;
        presetColors[540] = 7;
        presetColors[541] = 119;
        presetColors[546] = 41;
        presetColors[547] = 153;
        presetColors[552] = 75;
        presetColors[553] = 187;
        presetColors[554] = 32;
        presetColors[558] = 109;
        presetColors[559] = 221;
        presetColors[560] = 66;
        presetColors[564] = 143;
        presetColors[565] = 255;
        presetColors[566] = 100;
        presetColors[570] = 177;
        presetColors[571] = 255;
        presetColors[572] = 134;
        presetColors[577] = 43;
        presetColors[582] = 2;
        presetColors[583] = 77;
        presetColors[588] = 36;
        presetColors[589] = 111;
        presetColors[594] = 70;
        presetColors[595] = 145;
        presetColors[600] = 104;
        presetColors[601] = 179;
        presetColors[606] = 138;
        presetColors[607] = 213;
        presetColors[608] = 31;
        presetColors[612] = 172;
        presetColors[613] = 247;
        presetColors[614] = 65;
        presetColors[618] = 206;
        presetColors[619] = 255;
        presetColors[620] = 99;
        presetColors[624] = 1;
        presetColors[625] = 28;
        presetColors[630] = 35;
        presetColors[631] = 62;
        presetColors[636] = 69;
        presetColors[637] = 96;
        presetColors[642] = 103;
        presetColors[643] = 130;
        presetColors[648] = 137;
        presetColors[649] = 164;
        presetColors[654] = 171;
        presetColors[655] = 198;
        presetColors[656] = 20;
        presetColors[660] = 205;
        presetColors[661] = 232;
        presetColors[662] = 54;
        presetColors[666] = 239;
        presetColors[667] = 255;
        presetColors[668] = 88;
        presetColors[672] = 35;
        presetColors[673] = 9;
        presetColors[678] = 69;
        presetColors[679] = 43;
        presetColors[684] = 103;
        presetColors[685] = 77;
        presetColors[690] = 137;
        presetColors[691] = 111;
        presetColors[696] = 171;
        presetColors[697] = 145;
        presetColors[702] = 205;
        presetColors[703] = 179;
        presetColors[704] = 33;
        presetColors[708] = 239;
        presetColors[709] = 213;
        presetColors[710] = 67;
        presetColors[714] = 255;
        presetColors[715] = 247;
        presetColors[716] = 101;
        presetColors[720] = 63;
        presetColors[726] = 97;
        presetColors[727] = 22;
        presetColors[732] = 131;
        presetColors[733] = 56;
        presetColors[738] = 165;
        presetColors[739] = 90;
        presetColors[740] = 1;
        presetColors[744] = 199;
        presetColors[745] = 124;
        presetColors[746] = 35;
        presetColors[750] = 233;
        presetColors[751] = 158;
        presetColors[752] = 69;
        presetColors[756] = 255;
        presetColors[757] = 192;
        presetColors[758] = 103;
        presetColors[762] = 255;
        presetColors[763] = 226;
        presetColors[764] = 137;
        blueSteps = presetColors;
        // Holds 16 RGB entries in 48 ints. Indices not assigned below stay 0.
        int[] colors16 = new int[48];
        colors16[5] = 16;
        colors16[8] = 128;
        colors16[11] = 144;
        colors16[13] = 128;
        colors16[16] = 128;
        colors16[17] = 16;
        colors16[19] = 128;
        colors16[20] = 128;
        colors16[22] = 128;
        colors16[23] = 144;
        colors16[24] = 128;
        colors16[27] = 128;
        colors16[29] = 16;
        colors16[30] = 128;
        colors16[32] = 128;
        colors16[33] = 128;
        colors16[35] = 144;
        colors16[36] = 128;
        colors16[37] = 128;
        colors16[39] = 128;
        colors16[40] = 128;
        colors16[41] = 16;
        colors16[42] = 128;
        colors16[43] = 128;
        colors16[44] = 128;
        colors16[45] = 128;
        colors16[46] = 128;
        colors16[47] = 144;
        ham8CmapPalette = colors16;
        int[] levels = new int[16];
        levels[1] = 41;
        levels[2] = 82;
        levels[3] = 123;
        levels[4] = 4;
        levels[5] = 45;
        levels[6] = 86;
        levels[7] = 127;
        levels[8] = 128;
        levels[9] = 169;
        levels[10] = 210;
        levels[11] = 251;
        levels[12] = 132;
        levels[13] = 173;
        levels[14] = 214;
        levels[15] = 255;
        paletteSeeds = levels;
        // Starts at 64. This is a field, not a constant, so other code can change it after
        // construction.
        paletteSize = 64;
        bayerMatrix = new int[]{1, 49, 13, 61, 4, 52, 16, 64, 33,
            17, 45, 29, 36, 20, 48, 32, 9, 57, 5, 53, 12, 60, 8, 56,
            41, 25, 37, 21, 44, 28, 40, 24, 3, 51, 15, 63, 2, 50, 14, 62,
            35, 19, 47, 31, 34, 18, 46, 30, 11, 59, 7, 55, 10, 58, 6, 54,
            43, 27, 39, 23, 42, 26, 38, 22};
        // Each row of this 4x4 table lines up with four consecutive entries of bayer4, plus 1. For
        // example, row 0 is {1, 9, 3, 11} and bayer4[0..3] is 0, 8, 2, 10.
        ditherMatrix = new int[][]{{1, 9, 3, 11}, {13, 5, 15, 7}, {4, 12, 2, 10}, {16, 8, 14, 6}};
        // A 3x3 table holding each of 1 to 9 once.
        matrixB = new int[][]{{1, 8, 4}, {7, 6, 3}, {5, 2, 9}};
        // A 2x2 table holding each of 1 to 4 once.
        matrixC = new int[][]{{1, 3}, {4, 2}};
        int[] bayerValues = new int[64];
        // Index 0 is not assigned and stays 0 through Java's zero fill. That 0 is the smallest
        // value in the table.
        bayerValues[1] = 48;
        bayerValues[2] = 12;
        bayerValues[3] = 60;
        bayerValues[4] = 3;
        bayerValues[5] = 51;
        bayerValues[6] = 15;
        bayerValues[7] = 63;
        bayerValues[8] = 32;
        bayerValues[9] = 16;
        bayerValues[10] = 44;
        bayerValues[11] = 28;
        bayerValues[12] = 35;
        bayerValues[13] = 19;
        bayerValues[14] = 47;
        bayerValues[15] = 31;
        bayerValues[16] = 8;
        bayerValues[17] = 56;
        bayerValues[18] = 4;
        bayerValues[19] = 52;
        bayerValues[20] = 11;
        bayerValues[21] = 59;
        bayerValues[22] = 7;
        bayerValues[23] = 55;
        bayerValues[24] = 40;
        bayerValues[25] = 24;
        bayerValues[26] = 36;
        bayerValues[27] = 20;
        bayerValues[28] = 43;
        bayerValues[29] = 27;
        bayerValues[30] = 39;
        bayerValues[31] = 23;
        bayerValues[32] = 2;
        bayerValues[33] = 50;
        bayerValues[34] = 14;
        bayerValues[35] = 62;
        bayerValues[36] = 1;
        bayerValues[37] = 49;
        bayerValues[38] = 13;
        bayerValues[39] = 61;
        bayerValues[40] = 34;
        bayerValues[41] = 18;
        bayerValues[42] = 46;
        bayerValues[43] = 30;
        bayerValues[44] = 33;
        bayerValues[45] = 17;
        bayerValues[46] = 45;
        bayerValues[47] = 29;
        bayerValues[48] = 10;
        bayerValues[49] = 58;
        bayerValues[50] = 6;
        bayerValues[51] = 54;
        bayerValues[52] = 9;
        bayerValues[53] = 57;
        bayerValues[54] = 5;
        bayerValues[55] = 53;
        bayerValues[56] = 42;
        bayerValues[57] = 26;
        bayerValues[58] = 38;
        bayerValues[59] = 22;
        bayerValues[60] = 41;
        bayerValues[61] = 25;
        bayerValues[62] = 37;
        bayerValues[63] = 21;
        bayer8 = bayerValues;
        int[] bayer4Values = new int[16];
        // Index 0 is left at Java's zero fill, the smallest of the 16 values 0 to 15.
        bayer4Values[1] = 8;
        bayer4Values[2] = 2;
        bayer4Values[3] = 10;
        bayer4Values[4] = 12;
        bayer4Values[5] = 4;
        bayer4Values[6] = 14;
        bayer4Values[7] = 6;
        bayer4Values[8] = 3;
        bayer4Values[9] = 11;
        bayer4Values[10] = 1;
        bayer4Values[11] = 9;
        bayer4Values[12] = 15;
        bayer4Values[13] = 7;
        bayer4Values[14] = 13;
        bayer4Values[15] = 5;
        bayer4 = bayer4Values;
        // Holds 256 groups of four ints. In every group, the fourth value equals the sum of the
        // first three: for example, 13 + 0 + 5 = 18 at indices 0..3, and 501 + 224 + 211 = 936 at
        // indices 44..47. The table is mirrored by group, so group g equals group 255 - g. For
        // example, indices 4..7 and 1016..1019 both hold 13, 0, 5, 18. Edits have to keep both the
        // sum rule and the mirror. Unlisted indices, such as 1 and 5, are zero through the array
        // default.
        int[] diffusionValues = new int[1024];
        diffusionValues[0] = 13;
        diffusionValues[2] = 5;
        diffusionValues[3] = 18;
        diffusionValues[4] = 13;
        diffusionValues[6] = 5;
        diffusionValues[7] = 18;
        diffusionValues[8] = 21;
        diffusionValues[10] = 10;
        diffusionValues[11] = 31;
        diffusionValues[12] = 7;
        diffusionValues[14] = 4;
        diffusionValues[15] = 11;
        diffusionValues[16] = 8;
        diffusionValues[18] = 5;
        diffusionValues[19] = 13;
        diffusionValues[20] = 47;
        diffusionValues[21] = 3;
        diffusionValues[22] = 28;
        diffusionValues[23] = 78;
        diffusionValues[24] = 23;
        diffusionValues[25] = 3;
        diffusionValues[26] = 13;
        diffusionValues[27] = 39;
        diffusionValues[28] = 15;
        diffusionValues[29] = 3;
        diffusionValues[30] = 8;
        diffusionValues[31] = 26;
        diffusionValues[32] = 22;
        diffusionValues[33] = 6;
        diffusionValues[34] = 11;
        diffusionValues[35] = 39;
        diffusionValues[36] = 43;
        diffusionValues[37] = 15;
        diffusionValues[38] = 20;
        diffusionValues[39] = 78;
        diffusionValues[40] = 7;
        diffusionValues[41] = 3;
        diffusionValues[42] = 3;
        diffusionValues[43] = 13;
        diffusionValues[44] = 501;
        diffusionValues[45] = 224;
        diffusionValues[46] = 211;
        diffusionValues[47] = 936;
        diffusionValues[48] = 249;
        diffusionValues[49] = 116;
        diffusionValues[50] = 103;
        diffusionValues[51] = 468;
        diffusionValues[52] = 165;
        diffusionValues[53] = 80;
        diffusionValues[54] = 67;
        diffusionValues[55] = 312;
        diffusionValues[56] = 123;
        diffusionValues[57] = 62;
        diffusionValues[58] = 49;
        diffusionValues[59] = 234;
        diffusionValues[60] = 489;
        diffusionValues[61] = 256;
        diffusionValues[62] = 191;
        diffusionValues[63] = 936;
        diffusionValues[64] = 81;
        diffusionValues[65] = 44;
        diffusionValues[66] = 31;
        diffusionValues[67] = 156;
        diffusionValues[68] = 483;
        diffusionValues[69] = 272;
        diffusionValues[70] = 181;
        diffusionValues[71] = 936;
        diffusionValues[72] = 60;
        diffusionValues[73] = 35;
        diffusionValues[74] = 22;
        diffusionValues[75] = 117;
        diffusionValues[76] = 53;
        diffusionValues[77] = 32;
        diffusionValues[78] = 19;
        diffusionValues[79] = 104;
        diffusionValues[80] = 237;
        diffusionValues[81] = 148;
        diffusionValues[82] = 83;
        diffusionValues[83] = 468;
        diffusionValues[84] = 471;
        diffusionValues[85] = 304;
        diffusionValues[86] = 161;
        diffusionValues[87] = 936;
        diffusionValues[88] = 3;
        diffusionValues[89] = 2;
        diffusionValues[90] = 1;
        diffusionValues[91] = 6;
        diffusionValues[92] = 459;
        diffusionValues[93] = 304;
        diffusionValues[94] = 161;
        diffusionValues[95] = 924;
        diffusionValues[96] = 38;
        diffusionValues[97] = 25;
        diffusionValues[98] = 14;
        diffusionValues[99] = 77;
        diffusionValues[100] = 453;
        diffusionValues[101] = 296;
        diffusionValues[102] = 175;
        diffusionValues[103] = 924;
        diffusionValues[104] = 225;
        diffusionValues[105] = 146;
        diffusionValues[106] = 91;
        diffusionValues[107] = 462;
        diffusionValues[108] = 149;
        diffusionValues[109] = 96;
        diffusionValues[110] = 63;
        diffusionValues[111] = 308;
        diffusionValues[112] = 111;
        diffusionValues[113] = 71;
        diffusionValues[114] = 49;
        diffusionValues[115] = 231;
        diffusionValues[116] = 63;
        diffusionValues[117] = 40;
        diffusionValues[118] = 29;
        diffusionValues[119] = 132;
        diffusionValues[120] = 73;
        diffusionValues[121] = 46;
        diffusionValues[122] = 35;
        diffusionValues[123] = 154;
        diffusionValues[124] = 435;
        diffusionValues[125] = 272;
        diffusionValues[126] = 217;
        diffusionValues[127] = 924;
        diffusionValues[128] = 108;
        diffusionValues[129] = 67;
        diffusionValues[130] = 56;
        diffusionValues[131] = 231;
        diffusionValues[132] = 13;
        diffusionValues[133] = 8;
        diffusionValues[134] = 7;
        diffusionValues[135] = 28;
        diffusionValues[136] = 213;
        diffusionValues[137] = 130;
        diffusionValues[138] = 119;
        diffusionValues[139] = 462;
        diffusionValues[140] = 423;
        diffusionValues[141] = 256;
        diffusionValues[142] = 245;
        diffusionValues[143] = 924;
        diffusionValues[144] = 5;
        diffusionValues[145] = 3;
        diffusionValues[146] = 3;
        diffusionValues[147] = 11;
        diffusionValues[148] = 281;
        diffusionValues[149] = 173;
        diffusionValues[150] = 162;
        diffusionValues[151] = 616;
        diffusionValues[152] = 141;
        diffusionValues[153] = 89;
        diffusionValues[154] = 78;
        diffusionValues[155] = 308;
        diffusionValues[156] = 283;
        diffusionValues[157] = 183;
        diffusionValues[158] = 150;
        diffusionValues[159] = 616;
        diffusionValues[160] = 71;
        diffusionValues[161] = 47;
        diffusionValues[162] = 36;
        diffusionValues[163] = 154;
        diffusionValues[164] = 285;
        diffusionValues[165] = 193;
        diffusionValues[166] = 138;
        diffusionValues[167] = 616;
        diffusionValues[168] = 13;
        diffusionValues[169] = 9;
        diffusionValues[170] = 6;
        diffusionValues[171] = 28;
        diffusionValues[172] = 41;
        diffusionValues[173] = 29;
        diffusionValues[174] = 18;
        diffusionValues[175] = 88;
        diffusionValues[176] = 36;
        diffusionValues[177] = 26;
        diffusionValues[178] = 15;
        diffusionValues[179] = 77;
        diffusionValues[180] = 289;
        diffusionValues[181] = 213;
        diffusionValues[182] = 114;
        diffusionValues[183] = 616;
        diffusionValues[184] = 145;
        diffusionValues[185] = 109;
        diffusionValues[186] = 54;
        diffusionValues[187] = 308;
        diffusionValues[188] = 291;
        diffusionValues[189] = 223;
        diffusionValues[190] = 102;
        diffusionValues[191] = 616;
        diffusionValues[192] = 73;
        diffusionValues[193] = 57;
        diffusionValues[194] = 24;
        diffusionValues[195] = 154;
        diffusionValues[196] = 293;
        diffusionValues[197] = 233;
        diffusionValues[198] = 90;
        diffusionValues[199] = 616;
        diffusionValues[200] = 21;
        diffusionValues[201] = 17;
        diffusionValues[202] = 6;
        diffusionValues[203] = 44;
        diffusionValues[204] = 295;
        diffusionValues[205] = 243;
        diffusionValues[206] = 78;
        diffusionValues[207] = 616;
        diffusionValues[208] = 37;
        diffusionValues[209] = 31;
        diffusionValues[210] = 9;
        diffusionValues[211] = 77;
        diffusionValues[212] = 27;
        diffusionValues[213] = 23;
        diffusionValues[214] = 6;
        diffusionValues[215] = 56;
        diffusionValues[216] = 149;
        diffusionValues[217] = 129;
        diffusionValues[218] = 30;
        diffusionValues[219] = 308;
        diffusionValues[220] = 299;
        diffusionValues[221] = 263;
        diffusionValues[222] = 54;
        diffusionValues[223] = 616;
        diffusionValues[224] = 75;
        diffusionValues[225] = 67;
        diffusionValues[226] = 12;
        diffusionValues[227] = 154;
        diffusionValues[228] = 43;
        diffusionValues[229] = 39;
        diffusionValues[230] = 6;
        diffusionValues[231] = 88;
        diffusionValues[232] = 151;
        diffusionValues[233] = 139;
        diffusionValues[234] = 18;
        diffusionValues[235] = 308;
        diffusionValues[236] = 303;
        diffusionValues[237] = 283;
        diffusionValues[238] = 30;
        diffusionValues[239] = 616;
        diffusionValues[240] = 38;
        diffusionValues[241] = 36;
        diffusionValues[242] = 3;
        diffusionValues[243] = 77;
        diffusionValues[244] = 305;
        diffusionValues[245] = 293;
        diffusionValues[246] = 18;
        diffusionValues[247] = 616;
        diffusionValues[248] = 153;
        diffusionValues[249] = 149;
        diffusionValues[250] = 6;
        diffusionValues[251] = 308;
        diffusionValues[252] = 307;
        diffusionValues[253] = 303;
        diffusionValues[254] = 6;
        diffusionValues[255] = 616;
        diffusionValues[256] = 1;
        diffusionValues[257] = 1;
        diffusionValues[259] = 2;
        diffusionValues[260] = 101;
        diffusionValues[261] = 105;
        diffusionValues[262] = 2;
        diffusionValues[263] = 208;
        diffusionValues[264] = 49;
        diffusionValues[265] = 53;
        diffusionValues[266] = 2;
        diffusionValues[267] = 104;
        diffusionValues[268] = 95;
        diffusionValues[269] = 107;
        diffusionValues[270] = 6;
        diffusionValues[271] = 208;
        diffusionValues[272] = 23;
        diffusionValues[273] = 27;
        diffusionValues[274] = 2;
        diffusionValues[275] = 52;
        diffusionValues[276] = 89;
        diffusionValues[277] = 109;
        diffusionValues[278] = 10;
        diffusionValues[279] = 208;
        diffusionValues[280] = 43;
        diffusionValues[281] = 55;
        diffusionValues[282] = 6;
        diffusionValues[283] = 104;
        diffusionValues[284] = 83;
        diffusionValues[285] = 111;
        diffusionValues[286] = 14;
        diffusionValues[287] = 208;
        diffusionValues[288] = 5;
        diffusionValues[289] = 7;
        diffusionValues[290] = 1;
        diffusionValues[291] = 13;
        diffusionValues[292] = 172;
        diffusionValues[293] = 181;
        diffusionValues[294] = 37;
        diffusionValues[295] = 390;
        diffusionValues[296] = 97;
        diffusionValues[297] = 76;
        diffusionValues[298] = 22;
        diffusionValues[299] = 195;
        diffusionValues[300] = 72;
        diffusionValues[301] = 41;
        diffusionValues[302] = 17;
        diffusionValues[303] = 130;
        diffusionValues[304] = 119;
        diffusionValues[305] = 47;
        diffusionValues[306] = 29;
        diffusionValues[307] = 195;
        diffusionValues[308] = 4;
        diffusionValues[309] = 1;
        diffusionValues[310] = 1;
        diffusionValues[311] = 6;
        diffusionValues[312] = 4;
        diffusionValues[313] = 1;
        diffusionValues[314] = 1;
        diffusionValues[315] = 6;
        diffusionValues[316] = 4;
        diffusionValues[317] = 1;
        diffusionValues[318] = 1;
        diffusionValues[319] = 6;
        diffusionValues[320] = 4;
        diffusionValues[321] = 1;
        diffusionValues[322] = 1;
        diffusionValues[323] = 6;
        diffusionValues[324] = 4;
        diffusionValues[325] = 1;
        diffusionValues[326] = 1;
        diffusionValues[327] = 6;
        diffusionValues[328] = 4;
        diffusionValues[329] = 1;
        diffusionValues[330] = 1;
        diffusionValues[331] = 6;
        diffusionValues[332] = 4;
        diffusionValues[333] = 1;
        diffusionValues[334] = 1;
        diffusionValues[335] = 6;
        diffusionValues[336] = 4;
        diffusionValues[337] = 1;
        diffusionValues[338] = 1;
        diffusionValues[339] = 6;
        diffusionValues[340] = 4;
        diffusionValues[341] = 1;
        diffusionValues[342] = 1;
        diffusionValues[343] = 6;
        diffusionValues[344] = 65;
        diffusionValues[345] = 18;
        diffusionValues[346] = 17;
        diffusionValues[347] = 100;
        diffusionValues[348] = 95;
        diffusionValues[349] = 29;
        diffusionValues[350] = 26;
        diffusionValues[351] = 150;
        diffusionValues[352] = 185;
        diffusionValues[353] = 62;
        diffusionValues[354] = 53;
        diffusionValues[355] = 300;
        diffusionValues[356] = 30;
        diffusionValues[357] = 11;
        diffusionValues[358] = 9;
        diffusionValues[359] = 50;
        diffusionValues[360] = 35;
        diffusionValues[361] = 14;
        diffusionValues[362] = 11;
        diffusionValues[363] = 60;
        diffusionValues[364] = 85;
        diffusionValues[365] = 37;
        diffusionValues[366] = 28;
        diffusionValues[367] = 150;
        diffusionValues[368] = 55;
        diffusionValues[369] = 26;
        diffusionValues[370] = 19;
        diffusionValues[371] = 100;
        diffusionValues[372] = 80;
        diffusionValues[373] = 41;
        diffusionValues[374] = 29;
        diffusionValues[375] = 150;
        diffusionValues[376] = 155;
        diffusionValues[377] = 86;
        diffusionValues[378] = 59;
        diffusionValues[379] = 300;
        diffusionValues[380] = 5;
        diffusionValues[381] = 3;
        diffusionValues[382] = 2;
        diffusionValues[383] = 10;
        diffusionValues[384] = 5;
        diffusionValues[385] = 3;
        diffusionValues[386] = 2;
        diffusionValues[387] = 10;
        diffusionValues[388] = 5;
        diffusionValues[389] = 3;
        diffusionValues[390] = 2;
        diffusionValues[391] = 10;
        diffusionValues[392] = 5;
        diffusionValues[393] = 3;
        diffusionValues[394] = 2;
        diffusionValues[395] = 10;
        diffusionValues[396] = 5;
        diffusionValues[397] = 3;
        diffusionValues[398] = 2;
        diffusionValues[399] = 10;
        diffusionValues[400] = 5;
        diffusionValues[401] = 3;
        diffusionValues[402] = 2;
        diffusionValues[403] = 10;
        diffusionValues[404] = 5;
        diffusionValues[405] = 3;
        diffusionValues[406] = 2;
        diffusionValues[407] = 10;
        diffusionValues[408] = 5;
        diffusionValues[409] = 3;
        diffusionValues[410] = 2;
        diffusionValues[411] = 10;
        diffusionValues[412] = 5;
        diffusionValues[413] = 3;
        diffusionValues[414] = 2;
        diffusionValues[415] = 10;
        diffusionValues[416] = 5;
        diffusionValues[417] = 3;
        diffusionValues[418] = 2;
        diffusionValues[419] = 10;
        diffusionValues[420] = 5;
        diffusionValues[421] = 3;
        diffusionValues[422] = 2;
        diffusionValues[423] = 10;
        diffusionValues[424] = 5;
        diffusionValues[425] = 3;
        diffusionValues[426] = 2;
        diffusionValues[427] = 10;
        diffusionValues[428] = 5;
        diffusionValues[429] = 3;
        diffusionValues[430] = 2;
        diffusionValues[431] = 10;
        diffusionValues[432] = 305;
        diffusionValues[433] = 176;
        diffusionValues[434] = 119;
        diffusionValues[435] = 600;
        diffusionValues[436] = 155;
        diffusionValues[437] = 86;
        diffusionValues[438] = 59;
        diffusionValues[439] = 300;
        diffusionValues[440] = 105;
        diffusionValues[441] = 56;
        diffusionValues[442] = 39;
        diffusionValues[443] = 200;
        diffusionValues[444] = 80;
        diffusionValues[445] = 41;
        diffusionValues[446] = 29;
        diffusionValues[447] = 150;
        diffusionValues[448] = 65;
        diffusionValues[449] = 32;
        diffusionValues[450] = 23;
        diffusionValues[451] = 120;
        diffusionValues[452] = 55;
        diffusionValues[453] = 26;
        diffusionValues[454] = 19;
        diffusionValues[455] = 100;
        diffusionValues[456] = 335;
        diffusionValues[457] = 152;
        diffusionValues[458] = 113;
        diffusionValues[459] = 600;
        diffusionValues[460] = 85;
        diffusionValues[461] = 37;
        diffusionValues[462] = 28;
        diffusionValues[463] = 150;
        diffusionValues[464] = 115;
        diffusionValues[465] = 48;
        diffusionValues[466] = 37;
        diffusionValues[467] = 200;
        diffusionValues[468] = 35;
        diffusionValues[469] = 14;
        diffusionValues[470] = 11;
        diffusionValues[471] = 60;
        diffusionValues[472] = 355;
        diffusionValues[473] = 136;
        diffusionValues[474] = 109;
        diffusionValues[475] = 600;
        diffusionValues[476] = 30;
        diffusionValues[477] = 11;
        diffusionValues[478] = 9;
        diffusionValues[479] = 50;
        diffusionValues[480] = 365;
        diffusionValues[481] = 128;
        diffusionValues[482] = 107;
        diffusionValues[483] = 600;
        diffusionValues[484] = 185;
        diffusionValues[485] = 62;
        diffusionValues[486] = 53;
        diffusionValues[487] = 300;
        diffusionValues[488] = 25;
        diffusionValues[489] = 8;
        diffusionValues[490] = 7;
        diffusionValues[491] = 40;
        diffusionValues[492] = 95;
        diffusionValues[493] = 29;
        diffusionValues[494] = 26;
        diffusionValues[495] = 150;
        diffusionValues[496] = 385;
        diffusionValues[497] = 112;
        diffusionValues[498] = 103;
        diffusionValues[499] = 600;
        diffusionValues[500] = 65;
        diffusionValues[501] = 18;
        diffusionValues[502] = 17;
        diffusionValues[503] = 100;
        diffusionValues[504] = 395;
        diffusionValues[505] = 104;
        diffusionValues[506] = 101;
        diffusionValues[507] = 600;
        diffusionValues[508] = 4;
        diffusionValues[509] = 1;
        diffusionValues[510] = 1;
        diffusionValues[511] = 6;
        diffusionValues[512] = 4;
        diffusionValues[513] = 1;
        diffusionValues[514] = 1;
        diffusionValues[515] = 6;
        diffusionValues[516] = 395;
        diffusionValues[517] = 104;
        diffusionValues[518] = 101;
        diffusionValues[519] = 600;
        diffusionValues[520] = 65;
        diffusionValues[521] = 18;
        diffusionValues[522] = 17;
        diffusionValues[523] = 100;
        diffusionValues[524] = 385;
        diffusionValues[525] = 112;
        diffusionValues[526] = 103;
        diffusionValues[527] = 600;
        diffusionValues[528] = 95;
        diffusionValues[529] = 29;
        diffusionValues[530] = 26;
        diffusionValues[531] = 150;
        diffusionValues[532] = 25;
        diffusionValues[533] = 8;
        diffusionValues[534] = 7;
        diffusionValues[535] = 40;
        diffusionValues[536] = 185;
        diffusionValues[537] = 62;
        diffusionValues[538] = 53;
        diffusionValues[539] = 300;
        diffusionValues[540] = 365;
        diffusionValues[541] = 128;
        diffusionValues[542] = 107;
        diffusionValues[543] = 600;
        diffusionValues[544] = 30;
        diffusionValues[545] = 11;
        diffusionValues[546] = 9;
        diffusionValues[547] = 50;
        diffusionValues[548] = 355;
        diffusionValues[549] = 136;
        diffusionValues[550] = 109;
        diffusionValues[551] = 600;
        diffusionValues[552] = 35;
        diffusionValues[553] = 14;
        diffusionValues[554] = 11;
        diffusionValues[555] = 60;
        diffusionValues[556] = 115;
        diffusionValues[557] = 48;
        diffusionValues[558] = 37;
        diffusionValues[559] = 200;
        diffusionValues[560] = 85;
        diffusionValues[561] = 37;
        diffusionValues[562] = 28;
        diffusionValues[563] = 150;
        diffusionValues[564] = 335;
        diffusionValues[565] = 152;
        diffusionValues[566] = 113;
        diffusionValues[567] = 600;
        diffusionValues[568] = 55;
        diffusionValues[569] = 26;
        diffusionValues[570] = 19;
        diffusionValues[571] = 100;
        diffusionValues[572] = 65;
        diffusionValues[573] = 32;
        diffusionValues[574] = 23;
        diffusionValues[575] = 120;
        diffusionValues[576] = 80;
        diffusionValues[577] = 41;
        diffusionValues[578] = 29;
        diffusionValues[579] = 150;
        diffusionValues[580] = 105;
        diffusionValues[581] = 56;
        diffusionValues[582] = 39;
        diffusionValues[583] = 200;
        diffusionValues[584] = 155;
        diffusionValues[585] = 86;
        diffusionValues[586] = 59;
        diffusionValues[587] = 300;
        diffusionValues[588] = 305;
        diffusionValues[589] = 176;
        diffusionValues[590] = 119;
        diffusionValues[591] = 600;
        diffusionValues[592] = 5;
        diffusionValues[593] = 3;
        diffusionValues[594] = 2;
        diffusionValues[595] = 10;
        diffusionValues[596] = 5;
        diffusionValues[597] = 3;
        diffusionValues[598] = 2;
        diffusionValues[599] = 10;
        diffusionValues[600] = 5;
        diffusionValues[601] = 3;
        diffusionValues[602] = 2;
        diffusionValues[603] = 10;
        diffusionValues[604] = 5;
        diffusionValues[605] = 3;
        diffusionValues[606] = 2;
        diffusionValues[607] = 10;
        diffusionValues[608] = 5;
        diffusionValues[609] = 3;
        diffusionValues[610] = 2;
        diffusionValues[611] = 10;
        diffusionValues[612] = 5;
        diffusionValues[613] = 3;
        diffusionValues[614] = 2;
        diffusionValues[615] = 10;
        diffusionValues[616] = 5;
        diffusionValues[617] = 3;
        diffusionValues[618] = 2;
        diffusionValues[619] = 10;
        diffusionValues[620] = 5;
        diffusionValues[621] = 3;
        diffusionValues[622] = 2;
        diffusionValues[623] = 10;
        diffusionValues[624] = 5;
        diffusionValues[625] = 3;
        diffusionValues[626] = 2;
        diffusionValues[627] = 10;
        diffusionValues[628] = 5;
        diffusionValues[629] = 3;
        diffusionValues[630] = 2;
        diffusionValues[631] = 10;
        diffusionValues[632] = 5;
        diffusionValues[633] = 3;
        diffusionValues[634] = 2;
        diffusionValues[635] = 10;
        diffusionValues[636] = 5;
        diffusionValues[637] = 3;
        diffusionValues[638] = 2;
        diffusionValues[639] = 10;
        diffusionValues[640] = 5;
        diffusionValues[641] = 3;
        diffusionValues[642] = 2;
        diffusionValues[643] = 10;
        diffusionValues[644] = 155;
        diffusionValues[645] = 86;
        diffusionValues[646] = 59;
        diffusionValues[647] = 300;
        diffusionValues[648] = 80;
        diffusionValues[649] = 41;
        diffusionValues[650] = 29;
        diffusionValues[651] = 150;
        diffusionValues[652] = 55;
        diffusionValues[653] = 26;
        diffusionValues[654] = 19;
        diffusionValues[655] = 100;
        diffusionValues[656] = 85;
        diffusionValues[657] = 37;
        diffusionValues[658] = 28;
        diffusionValues[659] = 150;
        diffusionValues[660] = 35;
        diffusionValues[661] = 14;
        diffusionValues[662] = 11;
        diffusionValues[663] = 60;
        diffusionValues[664] = 30;
        diffusionValues[665] = 11;
        diffusionValues[666] = 9;
        diffusionValues[667] = 50;
        diffusionValues[668] = 185;
        diffusionValues[669] = 62;
        diffusionValues[670] = 53;
        diffusionValues[671] = 300;
        diffusionValues[672] = 95;
        diffusionValues[673] = 29;
        diffusionValues[674] = 26;
        diffusionValues[675] = 150;
        diffusionValues[676] = 65;
        diffusionValues[677] = 18;
        diffusionValues[678] = 17;
        diffusionValues[679] = 100;
        diffusionValues[680] = 4;
        diffusionValues[681] = 1;
        diffusionValues[682] = 1;
        diffusionValues[683] = 6;
        diffusionValues[684] = 4;
        diffusionValues[685] = 1;
        diffusionValues[686] = 1;
        diffusionValues[687] = 6;
        diffusionValues[688] = 4;
        diffusionValues[689] = 1;
        diffusionValues[690] = 1;
        diffusionValues[691] = 6;
        diffusionValues[692] = 4;
        diffusionValues[693] = 1;
        diffusionValues[694] = 1;
        diffusionValues[695] = 6;
        diffusionValues[696] = 4;
        diffusionValues[697] = 1;
        diffusionValues[698] = 1;
        diffusionValues[699] = 6;
        diffusionValues[700] = 4;
        diffusionValues[701] = 1;
        diffusionValues[702] = 1;
        diffusionValues[703] = 6;
        diffusionValues[704] = 4;
        diffusionValues[705] = 1;
        diffusionValues[706] = 1;
        diffusionValues[707] = 6;
        diffusionValues[708] = 4;
        diffusionValues[709] = 1;
        diffusionValues[710] = 1;
        diffusionValues[711] = 6;
        diffusionValues[712] = 4;
        diffusionValues[713] = 1;
        diffusionValues[714] = 1;
        diffusionValues[715] = 6;
        diffusionValues[716] = 119;
        diffusionValues[717] = 47;
        diffusionValues[718] = 29;
        diffusionValues[719] = 195;
        diffusionValues[720] = 72;
        diffusionValues[721] = 41;
        diffusionValues[722] = 17;
        diffusionValues[723] = 130;
        diffusionValues[724] = 97;
        diffusionValues[725] = 76;
        diffusionValues[726] = 22;
        diffusionValues[727] = 195;
        diffusionValues[728] = 172;
        diffusionValues[729] = 181;
        diffusionValues[730] = 37;
        diffusionValues[731] = 390;
        diffusionValues[732] = 5;
        diffusionValues[733] = 7;
        diffusionValues[734] = 1;
        diffusionValues[735] = 13;
        diffusionValues[736] = 83;
        diffusionValues[737] = 111;
        diffusionValues[738] = 14;
        diffusionValues[739] = 208;
        diffusionValues[740] = 43;
        diffusionValues[741] = 55;
        diffusionValues[742] = 6;
        diffusionValues[743] = 104;
        diffusionValues[744] = 89;
        diffusionValues[745] = 109;
        diffusionValues[746] = 10;
        diffusionValues[747] = 208;
        diffusionValues[748] = 23;
        diffusionValues[749] = 27;
        diffusionValues[750] = 2;
        diffusionValues[751] = 52;
        diffusionValues[752] = 95;
        diffusionValues[753] = 107;
        diffusionValues[754] = 6;
        diffusionValues[755] = 208;
        diffusionValues[756] = 49;
        diffusionValues[757] = 53;
        diffusionValues[758] = 2;
        diffusionValues[759] = 104;
        diffusionValues[760] = 101;
        diffusionValues[761] = 105;
        diffusionValues[762] = 2;
        diffusionValues[763] = 208;
        diffusionValues[764] = 1;
        diffusionValues[765] = 1;
        diffusionValues[767] = 2;
        diffusionValues[768] = 307;
        diffusionValues[769] = 303;
        diffusionValues[770] = 6;
        diffusionValues[771] = 616;
        diffusionValues[772] = 153;
        diffusionValues[773] = 149;
        diffusionValues[774] = 6;
        diffusionValues[775] = 308;
        diffusionValues[776] = 305;
        diffusionValues[777] = 293;
        diffusionValues[778] = 18;
        diffusionValues[779] = 616;
        diffusionValues[780] = 38;
        diffusionValues[781] = 36;
        diffusionValues[782] = 3;
        diffusionValues[783] = 77;
        diffusionValues[784] = 303;
        diffusionValues[785] = 283;
        diffusionValues[786] = 30;
        diffusionValues[787] = 616;
        diffusionValues[788] = 151;
        diffusionValues[789] = 139;
        diffusionValues[790] = 18;
        diffusionValues[791] = 308;
        diffusionValues[792] = 43;
        diffusionValues[793] = 39;
        diffusionValues[794] = 6;
        diffusionValues[795] = 88;
        diffusionValues[796] = 75;
        diffusionValues[797] = 67;
        diffusionValues[798] = 12;
        diffusionValues[799] = 154;
        diffusionValues[800] = 299;
        diffusionValues[801] = 263;
        diffusionValues[802] = 54;
        diffusionValues[803] = 616;
        diffusionValues[804] = 149;
        diffusionValues[805] = 129;
        diffusionValues[806] = 30;
        diffusionValues[807] = 308;
        diffusionValues[808] = 27;
        diffusionValues[809] = 23;
        diffusionValues[810] = 6;
        diffusionValues[811] = 56;
        diffusionValues[812] = 37;
        diffusionValues[813] = 31;
        diffusionValues[814] = 9;
        diffusionValues[815] = 77;
        diffusionValues[816] = 295;
        diffusionValues[817] = 243;
        diffusionValues[818] = 78;
        diffusionValues[819] = 616;
        diffusionValues[820] = 21;
        diffusionValues[821] = 17;
        diffusionValues[822] = 6;
        diffusionValues[823] = 44;
        diffusionValues[824] = 293;
        diffusionValues[825] = 233;
        diffusionValues[826] = 90;
        diffusionValues[827] = 616;
        diffusionValues[828] = 73;
        diffusionValues[829] = 57;
        diffusionValues[830] = 24;
        diffusionValues[831] = 154;
        diffusionValues[832] = 291;
        diffusionValues[833] = 223;
        diffusionValues[834] = 102;
        diffusionValues[835] = 616;
        diffusionValues[836] = 145;
        diffusionValues[837] = 109;
        diffusionValues[838] = 54;
        diffusionValues[839] = 308;
        diffusionValues[840] = 289;
        diffusionValues[841] = 213;
        diffusionValues[842] = 114;
        diffusionValues[843] = 616;
        diffusionValues[844] = 36;
        diffusionValues[845] = 26;
        diffusionValues[846] = 15;
        diffusionValues[847] = 77;
        diffusionValues[848] = 41;
        diffusionValues[849] = 29;
        diffusionValues[850] = 18;
        diffusionValues[851] = 88;
        diffusionValues[852] = 13;
        diffusionValues[853] = 9;
        diffusionValues[854] = 6;
        diffusionValues[855] = 28;
        diffusionValues[856] = 285;
        diffusionValues[857] = 193;
        diffusionValues[858] = 138;
        diffusionValues[859] = 616;
        diffusionValues[860] = 71;
        diffusionValues[861] = 47;
        diffusionValues[862] = 36;
        diffusionValues[863] = 154;
        diffusionValues[864] = 283;
        diffusionValues[865] = 183;
        diffusionValues[866] = 150;
        diffusionValues[867] = 616;
        diffusionValues[868] = 141;
        diffusionValues[869] = 89;
        diffusionValues[870] = 78;
        diffusionValues[871] = 308;
        diffusionValues[872] = 281;
        diffusionValues[873] = 173;
        diffusionValues[874] = 162;
        diffusionValues[875] = 616;
        diffusionValues[876] = 5;
        diffusionValues[877] = 3;
        diffusionValues[878] = 3;
        diffusionValues[879] = 11;
        diffusionValues[880] = 423;
        diffusionValues[881] = 256;
        diffusionValues[882] = 245;
        diffusionValues[883] = 924;
        diffusionValues[884] = 213;
        diffusionValues[885] = 130;
        diffusionValues[886] = 119;
        diffusionValues[887] = 462;
        diffusionValues[888] = 13;
        diffusionValues[889] = 8;
        diffusionValues[890] = 7;
        diffusionValues[891] = 28;
        diffusionValues[892] = 108;
        diffusionValues[893] = 67;
        diffusionValues[894] = 56;
        diffusionValues[895] = 231;
        diffusionValues[896] = 435;
        diffusionValues[897] = 272;
        diffusionValues[898] = 217;
        diffusionValues[899] = 924;
        diffusionValues[900] = 73;
        diffusionValues[901] = 46;
        diffusionValues[902] = 35;
        diffusionValues[903] = 154;
        diffusionValues[904] = 63;
        diffusionValues[905] = 40;
        diffusionValues[906] = 29;
        diffusionValues[907] = 132;
        diffusionValues[908] = 111;
        diffusionValues[909] = 71;
        diffusionValues[910] = 49;
        diffusionValues[911] = 231;
        diffusionValues[912] = 149;
        diffusionValues[913] = 96;
        diffusionValues[914] = 63;
        diffusionValues[915] = 308;
        diffusionValues[916] = 225;
        diffusionValues[917] = 146;
        diffusionValues[918] = 91;
        diffusionValues[919] = 462;
        diffusionValues[920] = 453;
        diffusionValues[921] = 296;
        diffusionValues[922] = 175;
        diffusionValues[923] = 924;
        diffusionValues[924] = 38;
        diffusionValues[925] = 25;
        diffusionValues[926] = 14;
        diffusionValues[927] = 77;
        diffusionValues[928] = 459;
        diffusionValues[929] = 304;
        diffusionValues[930] = 161;
        diffusionValues[931] = 924;
        diffusionValues[932] = 3;
        diffusionValues[933] = 2;
        diffusionValues[934] = 1;
        diffusionValues[935] = 6;
        diffusionValues[936] = 471;
        diffusionValues[937] = 304;
        diffusionValues[938] = 161;
        diffusionValues[939] = 936;
        diffusionValues[940] = 237;
        diffusionValues[941] = 148;
        diffusionValues[942] = 83;
        diffusionValues[943] = 468;
        diffusionValues[944] = 53;
        diffusionValues[945] = 32;
        diffusionValues[946] = 19;
        diffusionValues[947] = 104;
        diffusionValues[948] = 60;
        diffusionValues[949] = 35;
        diffusionValues[950] = 22;
        diffusionValues[951] = 117;
        diffusionValues[952] = 483;
        diffusionValues[953] = 272;
        diffusionValues[954] = 181;
        diffusionValues[955] = 936;
        diffusionValues[956] = 81;
        diffusionValues[957] = 44;
        diffusionValues[958] = 31;
        diffusionValues[959] = 156;
        diffusionValues[960] = 489;
        diffusionValues[961] = 256;
        diffusionValues[962] = 191;
        diffusionValues[963] = 936;
        diffusionValues[964] = 123;
        diffusionValues[965] = 62;
        diffusionValues[966] = 49;
        diffusionValues[967] = 234;
        diffusionValues[968] = 165;
        diffusionValues[969] = 80;
        diffusionValues[970] = 67;
        diffusionValues[971] = 312;
        diffusionValues[972] = 249;
        diffusionValues[973] = 116;
        diffusionValues[974] = 103;
        diffusionValues[975] = 468;
        diffusionValues[976] = 501;
        diffusionValues[977] = 224;
        diffusionValues[978] = 211;
        diffusionValues[979] = 936;
        diffusionValues[980] = 7;
        diffusionValues[981] = 3;
        diffusionValues[982] = 3;
        diffusionValues[983] = 13;
        diffusionValues[984] = 43;
        diffusionValues[985] = 15;
        diffusionValues[986] = 20;
        diffusionValues[987] = 78;
        diffusionValues[988] = 22;
        diffusionValues[989] = 6;
        diffusionValues[990] = 11;
        diffusionValues[991] = 39;
        diffusionValues[992] = 15;
        diffusionValues[993] = 3;
        diffusionValues[994] = 8;
        diffusionValues[995] = 26;
        diffusionValues[996] = 23;
        diffusionValues[997] = 3;
        diffusionValues[998] = 13;
        diffusionValues[999] = 39;
        diffusionValues[1000] = 47;
        diffusionValues[1001] = 3;
        diffusionValues[1002] = 28;
        diffusionValues[1003] = 78;
        diffusionValues[1004] = 8;
        diffusionValues[1006] = 5;
        diffusionValues[1007] = 13;
        diffusionValues[1008] = 7;
        diffusionValues[1010] = 4;
        diffusionValues[1011] = 11;
        diffusionValues[1012] = 21;
        diffusionValues[1014] = 10;
        diffusionValues[1015] = 31;
        diffusionValues[1016] = 13;
        diffusionValues[1018] = 5;
        diffusionValues[1019] = 18;
        diffusionValues[1020] = 13;
        diffusionValues[1022] = 5;
        diffusionValues[1023] = 18;
        diffusionWeights = diffusionValues;
        // Created before initComponents(), so the state object already exists whenever that call
        // runs.
        iffWriter = new IffWriter();
        paletteButtons = new JButton[256];
        modeCode = 0;
        // Starts empty.
        batchListModel = new DefaultListModel<>();
        inputPath = "";
        palettePath = "";
        imageLoaded = false;
        paletteLoaded = false;
        ciedeEnabled = false;
        dithered = false;
        batchReady = false;
        ditheringEnabled = false;
        busy2 = false;
        errorDiffusion = false;
        hiresEnabled = false;
        ham5 = false;
        ham6 = false;
        outputEnabled = false;
        // previewEnabled, autoScale, showGrid, windowVisible, showProgress, autoUpdate and
        // firstColorFixed are the only flags set to true. Every other flag assigned here gets
        // false, which matches what Java gives an unassigned boolean field.
        ham8 = true;
        ham10 = false;
        ocs16 = false;
        ocs32 = false;
        ehb = false;
        bruteForce = false;
        checksDither = false;
        ehbAnimation = false;
        orderedDither = false;
        lightPalette = false;
        backgroundMode = true;
        pairMode = true;
        tripleMode = false;
        firstPixelModify = false;
        altPalette = false;
        lab = false;
        dualPass = false;
        dualMode = false;
        optimizeMode = false;
        reversed = false;
        agaMode = false;
        running = false;
        paletteFromSource = false;
        batchMode = false;
        saveHamMaps = false;
        iffSaved = true;
        saveHamMap = false;
        saveIffRequested = false;
        saveErrorMap = false;
        openImage = false;
        openFolder = false;
        writeRaw = false;
        compressBody = true;
        // frameStep and zoomLevel start at 1 rather than Java's default of 0.
        ditherType = 1;
        cyclingMode = true;
        blockSize = 1;
        colorSpaceSet = true;
        ocs2 = false;
        ocs4 = false;
        ocs8 = false;
        aga64 = false;
        aga128 = false;
        aga256 = false;
        busy = false;
        optimizeFlag = false;
        cachedColors = false;
        useBitplane = false;
        useDirect = false;
        triple = false;
        turboTriple = false;
        extendedTriple = false;
        quadruple = false;
        alternatePaletteFlag = 0;
        alphaMode = 0;
        useThreads = false;
        forceMedianCut = false;
        paletteOptimize = false;
        ehbPalette = false;
        resizeReady = false;
        darkPalette = false;
        presetPalette = false;
        fastDither = false;
        hiresMode = false;
        atariMode = false;
        roundPalette = false;
        checkVEnabled = false;
        // Every field above already holds its starting value when this runs. Anything it reads
        // therefore sees, for example, previewEnabled as true rather than the default false.
        // Moving the call higher would expose the defaults instead.
        initComponents();
        // The thread is only created here, never started. Its target is this object, so when it is
        // started it runs this class's run().
        workerThread = new Thread(this);
        // all ascending triples of indices 0..15, leaving out index 7
        int tripleIndex = 0;
        // All 16^3 = 4096 combinations are visited, and only 455 of them pass the test below.
        for (int first = 0; first < 16; first++) {
            for (int second = 0; second < 16; second++) {
                for (int third = 0; third < 16; third++) {
                    // Requiring first < second < third means no index repeats within a triple, and
                    // each set of three appears once, in ascending order. The triples come out in
                    // lexicographic order, starting with 0,1,2 and ending with 13,14,15. Because
                    // index 7 is excluded, 6 is followed directly by 8: for example, the triple
                    // after 0,6,15 is 0,8,9.
                    if (second > first && third > second && first != 7 && second != 7 && third != 7) {
                        backgroundIndices[tripleIndex] = first;
                        tripleIndex++;
                        backgroundIndices[tripleIndex] = second;
                        tripleIndex++;
                        backgroundIndices[tripleIndex] = third;
                        tripleIndex++;
                    }
                }
            }
        }
        // all 4096 colours of the 12-bit palette as RGB triples
        int colorIndex = 0;
        // Steps of 17 give exactly 16 levels, 0, 17, ... 255, because 15 * 17 = 255 and the next
        // step, 272, ends the loop.
        for (int blue = 0; blue < 256; blue += 17) {
            for (int green = 0; green < 256; green += 17) {
                // Red is the innermost loop, so it changes fastest. With levels r, g and b from 0
                // to 15, colorIndex = r + 16g + 256b. For example, red 17, green 34 and blue 51
                // are levels 1, 2 and 3, giving colorIndex 1 + 32 + 768 = 801, stored at indices
                // 2403..2405.
                for (int red = 0; red < 256; red += 17) {
                    cachedPalette[3 * colorIndex] = red;
                    cachedPalette[3 * colorIndex + 1] = green;
                    cachedPalette[3 * colorIndex + 2] = blue;
                    // Ends at 4096, which together with the factor of 3 fills all 12288 slots of
                    // palette4096.
                    colorIndex++;
                }
            }
        }
        // The check is a case-insensitive substring test on os.name. A match sets the shared
        // static flag, and it stays true for all instances afterwards.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            isMac = true;
        }
    }


	/**
	 * Owns the converter's main window and the option state read while converting. Most fields are
	 * package-private so the listener objects, each built with a reference to this instance, can read
	 * and update them directly.
	 */
	/**
	 * Create the application window
	 */
	private void initComponents() {
		//main window
		frame = new JFrame();
		frame.setTitle("HAM_convert 1.11.0");
		// Components are placed by fixed pixel bounds, so a resizable frame would leave them where
		// they are while the window grows or shrinks.
		frame.setResizable(false);
		frame.setBounds(100, 100, 500, 674);
		// Closing the window ends the whole JVM, including any conversion still running.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// Null layout: the content pane and every tab except Resize place their components purely
		// by setBounds. Components given the same bounds below stack on top of each other.
		frame.getContentPane().setLayout(null);
		exitButton = new JButton("Exit");
		exitButton.setMargin(new Insets(0, 0, 0, 0));
		exitButton.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Wired as a mouse listener rather than an action listener, so activating the focused
		// button from the keyboard does not reach this handler.
		exitButton.addMouseListener(new ExitOnReleaseListener(this));
		exitButton.setBounds(274, 603, 100, 23);
		frame.getContentPane().add(exitButton);
		convertButton = new JButton("Convert");
		convertButton.setMargin(new Insets(0, 0, 0, 0));
		convertButton.setToolTipText("The output file is automatically saved is the source file location.");
		convertButton.setFont(new Font("Tahoma", Font.BOLD, 13));
		// Same mouse-listener wiring as Exit: a keyboard press on the focused button does not
		// start a conversion through this handler.
		convertButton.addMouseListener(new ConvertButtonMouseListener(this));
		convertButton.setBounds(386, 603, 100, 23);
		frame.getContentPane().add(convertButton);
		dithered = true;
		batchReady = true;
		// A JLabel only renders this markup and does not follow the link. Clicks are handled by
		// the mouse listener attached below.
		progressLabel = new JLabel("<html><a href=\\\"http://devuser.example\\\">(c) 2025 devuser</a></html>");
		progressLabel.setToolTipText(
				"<html>Licence: freeware (also free for commercial use)<br>" +
						"Homepage: <b>devuser.example</b><br>" +
						"E-mail: <b>devuser@mail.example</b><br>" +
						"(Click to send an e-mail)</html>");
		progressLabel.addMouseListener(new MailLinkListener(this));
		progressLabel.setFont(new Font("Tahoma", Font.BOLD, 13));
		progressLabel.setBounds(10, 603, 215, 23);
		frame.getContentPane().add(progressLabel);
		tabPane = new JTabbedPane(JTabbedPane.TOP);
		tabPane.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Keeps all seven tabs on one row with scroll arrows instead of wrapping into extra rows,
		// so the tab area's height stays fixed inside the 520-pixel pane.
		tabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabPane.setDoubleBuffered(true);
		tabPane.setBounds(10, 70, 476, 520);
		frame.getContentPane().add(tabPane);
		listScroll = new JScrollPane();
		listScroll.setBounds(10, 10, 449, 465);
		// Tab indices follow the order of addTab calls in this method: Log 0, Options 1, Extra
		// options 2, Batch 3, Preview 4, Credits 5, Resize 6. Code that selects a tab by index
		// depends on this order.
		tabPane.addTab("Log", null, listScroll, null);
		logArea = new JTextArea();
		logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		listScroll.setViewportView(logArea);
		logArea.setDoubleBuffered(true);
		logArea.setEditable(false);
		logArea.setLineWrap(true);
		// Right after this, the caret update policy is set to ALWAYS_UPDATE. The caret then
		// follows every document change, including appends made off the event dispatch thread, so
		// the log keeps showing its newest line.
		logArea.setText("     __  __   ______\r\n"
				+ "    / / / /  / __  /\r\n"
				+ "   / /_/ /  / / /_/\r\n"
				+ "  / __  /  / / __\r\n"
				+ " / / / /  / /_/ /\r\n"
				+ "/_/ /_/  /_____/ v1.11.0\r\n");
		((DefaultCaret) logArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		JPanel optionsPanel = new JPanel();
		tabPane.addTab("Options", null, optionsPanel, null);
		optionsPanel.setLayout(null);
		ciedeCheck = new JCheckBox("CIEDE");
		ciedeCheck.setFont(new Font("Tahoma", Font.PLAIN, 13));
		ciedeCheck.setToolTipText(
				"<html><b>HAM6/HAM8/HAM10:</b> calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction." +
						"<br>Almost always results in a better picture quality." +
						"<br>For HAM6 use a more advanced \"triple mode\" option that works even better but is much slower." +
						"<br><b>DynamicHires:</b> alternative experimental CIEDE-based color distance function (very slow)." +
						"<br><b>Other modes:</b> use more complex CIEDE 2000 color distance function which calculates subjectively closest color.</html>");
		ciedeCheck.setBounds(9, 7, 84, 23);
		// Not focusable, so clicking it leaves keyboard focus where it was and Tab traversal skips
		// it. The other small toggles on this tab use the same settings.
		ciedeCheck.setFocusable(false);
		ciedeCheck.setFocusTraversalKeysEnabled(false);
		ciedeCheck.setFocusPainted(false);
		ciedeCheck.setMargin(new Insets(2, 0, 2, 0));
		optionsPanel.add(ciedeCheck);
		ciedeCheck.addActionListener(new ModeToggleListener(this));
		formatLabel = new JLabel("Palette source");
		formatLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		formatLabel.setBounds(10, 71, 100, 14);
		optionsPanel.add(formatLabel);
		modeCombo = new JComboBox();
		modeCombo.setToolTipText(null);
		modeCombo.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Item order is significant. Handlers that read the selected index see these positions, so
		// inserting an entry shifts every later index.
		modeCombo.setModel(new DefaultComboBoxModel(new String[] { "Fixed: 4-bit grayscale (OCS)/RGB 453-level (AGA)",
				"Optimized: build-in palette generator", "External: JASC pal file/IFF image",
				"Internal palette editor", "Blank+fixed RGBG HAM pattern", "Blank+fixed RGBG/BGRG HAM pattern",
				"Blank+fixed fakemode pattern" }));
		modeCombo.setBounds(112, 67, 347, 22);
		// The default is set before the listener is attached on the next line, so it does not run
		// the palette-source handler. JComboBox fires an action event from setSelectedIndex even
		// when the index is unchanged.
		modeCombo.setSelectedIndex(1);
		modeCombo.addActionListener(new ModeComboListener(this));
		optionsPanel.add(modeCombo);
		paletteFileLabel = new JLabel("Palette file:");
		paletteFileLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// The file label, field and browse button start disabled. The default source is the
		// built-in generator at index 1, and only the External entry names a file.
		paletteFileLabel.setEnabled(false);
		paletteFileLabel.setBounds(10, 95, 90, 22);
		optionsPanel.add(paletteFileLabel);
		outputField = new JTextField();
		outputField.setMargin(new Insets(0, 2, 0, 2));
		outputField.setFont(new Font("Tahoma", Font.PLAIN, 13));
		outputField.setEnabled(false);
		// Not editable, so the user cannot type a path. Text can still be set from code.
		outputField.setEditable(false);
		outputField.setColumns(10);
		outputField.setBounds(112, 95, 308, 22);
		optionsPanel.add(outputField);
		browseButton = new JButton("...");
		browseButton.setMargin(new Insets(2, 4, 2, 4));
		browseButton.setFont(new Font("Tahoma", Font.PLAIN, 13));
		browseButton.setEnabled(false);
		browseButton.addMouseListener(new ClickListener(this));
		browseButton.setBounds(420, 95, 40, 22);
		optionsPanel.add(browseButton);
		algorithmBox = new JComboBox();
		algorithmBox.setToolTipText(
				"Checks (lines-mixed) is very mild form of dithering designed specially for HAM6 that does not add additional noise like other methods resulting in less artefacting than, for example Floyd-Steinberg.");
		algorithmBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Starts disabled together with the Dithering checkbox. Its default, index 1, is
		// Floyd–Steinberg.
		algorithmBox.setEnabled(false);
		algorithmBox.setModel(new DefaultComboBoxModel(new String[] { "Atkinson", "Floyd\u2013Steinberg",
				"Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra" }));
		algorithmBox.setSelectedIndex(1);
		algorithmBox.setBounds(112, 36, 263, 23);
		optionsPanel.add(algorithmBox);
		ditheringCheck = new JCheckBox("Dithering");
		ditheringCheck.setMargin(new Insets(2, 0, 2, 0));
		ditheringCheck.setFont(new Font("Tahoma", Font.PLAIN, 13));
		ditheringCheck.setEnabled(false);
		ditheringCheck.setToolTipText("Applies dithering (not recommended in HAM6 due to HAM color restrictions)");
		// Action listeners run on user clicks or doClick, not when setSelected is called from
		// code.
		ditheringCheck.addActionListener(new ToggleListener(this));
		ditheringCheck.setBounds(9, 36, 100, 23);
		optionsPanel.add(ditheringCheck);
		diversityLabel = new JLabel("Pal. diversity");
		diversityLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		diversityLabel.setBounds(10, 124, 100, 22);
		optionsPanel.add(diversityLabel);
		redLabel = new JLabel("R:");
		redLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		redLabel.setBounds(112, 11, 20, 14);
		optionsPanel.add(redLabel);
		redLevelSpinner = new JSpinner();
		redLevelSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		redLevelSpinner.setModel(new SpinnerNumberModel(4, 1, 8, 1));
		redLevelSpinner.setBounds(132, 7, 38, 22);
		// DefaultEditor shows a read-only text field. Each channel therefore changes only through
		// the arrows and stays within 1..8, starting at 4.
		redLevelSpinner.setEditor(new JSpinner.DefaultEditor(redLevelSpinner));
		optionsPanel.add(redLevelSpinner);
		greenLabel = new JLabel("G:");
		greenLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		greenLabel.setBounds(180, 11, 20, 14);
		optionsPanel.add(greenLabel);
		greenLevelSpinner = new JSpinner();
		greenLevelSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		greenLevelSpinner.setModel(new SpinnerNumberModel(4, 1, 8, 1));
		greenLevelSpinner.setBounds(200, 7, 38, 22);
		greenLevelSpinner.setEditor(new JSpinner.DefaultEditor(greenLevelSpinner));
		optionsPanel.add(greenLevelSpinner);
		blueLabel = new JLabel("B:");
		blueLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		blueLabel.setBounds(248, 11, 20, 14);
		optionsPanel.add(blueLabel);
		blueLevelSpinner = new JSpinner();
		blueLevelSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		blueLevelSpinner.setModel(new SpinnerNumberModel(4, 1, 8, 1));
		blueLevelSpinner.setBounds(268, 7, 38, 22);
		blueLevelSpinner.setEditor(new JSpinner.DefaultEditor(blueLevelSpinner));
		optionsPanel.add(blueLevelSpinner);
		colorsPerLineBox = new JComboBox();
		colorsPerLineBox.setToolTipText(
				"<html>Similar color removal strength.<br>\r\n"
						+ "0: 1 iteration, duplicates produced during the colorspace conversion are eliminated by decreasing their brightness by half.<br>\r\n"
						+ "1: Multiple iterations, remove duplicates, repeat with decreasing source palette size until there are no more colors than allowed.<br>\r\n"
						+ "2 and higher: Multiple iterations, remove duplicates and similar colors. Higher mode number-less similar color removing.</html>");
		colorsPerLineBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
		colorsPerLineBox.setModel(new DefaultComboBoxModel(
				new String[] { "0 (fastest)", "1 (safest)", "2", "3", "4", "5", "6", "7", "8", "9 (most aggressive)" }));
		// The item index 0..9 is the similar-color removal strength. No default is selected, so
		// the listener is not run during construction.
		colorsPerLineBox.addActionListener(new LockComboListener(this));
		colorsPerLineBox.setBounds(112, 124, 347, 22);
		optionsPanel.add(colorsPerLineBox);
		colorLimitSpinner = new JSpinner();
		colorLimitSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Color limit runs from 4 to 256 in steps of 1, starting at 16.
		colorLimitSpinner.setModel(new SpinnerNumberModel(16, 4, 256, 1));
		colorLimitSpinner.setToolTipText("Limit the number of colors");
		// Shares its origin (112,124) with the similar-color box above and with the base display
		// mode box further down. These controls overlap, so the row only reads correctly when one
		// of them is visible.
		colorLimitSpinner.setBounds(112, 124, 69, 22);
		colorLimitSpinner.setEditor(new JSpinner.DefaultEditor(colorLimitSpinner));
		optionsPanel.add(colorLimitSpinner);
		mapToggle = new JToggleButton("Map");
		// A button ChangeListener runs on every ButtonModel change, including rollover, arm and
		// press, not only on selection. One click produces several calls, so the handler must read
		// isSelected rather than count events. The same applies to the other toggles and radio
		// buttons with change listeners.
		mapToggle.addChangeListener(new BoldFontListener(this));
		mapToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		mapToggle.setToolTipText("<html>HAM error map:<br>"
				+ "Brighter pixels=higher errors<br><br>"
				+ "HAM map legend:<br>"
				+ "<font color=\"rgb(0,0,0)\">-SET</font><br>"
				+ "<font color=\"rgb(255,0,0)\">-Modify red</font><br>"
				+ "<font color=\"rgb(0,255,0)\">-Modify green</font><br>"
				+ "<font color=\"rgb(0,0,255)\">-Modify blue</font><br>"
				+ "<font color=\"rgb(68,68,68)\">-SET (adjusted value – dual/triple mode only)</font><br>"
				+ "<font color=\"rgb(255,170,170)\">-Modify red (adjusted value – triple mode only)</font><br>"
				+ "<font color=\"rgb(170,170,255)\">-Modify blue (adjusted value – triple mode only)</font></html>");
		mapToggle.addMouseListener(new BoldReleaseListener(this));
		// Spans x 273..326, which overlaps the blue spinner at 268..306.
		mapToggle.setBounds(273, 7, 53, 23);
		mapToggle.setFocusable(false);
		mapToggle.setFocusTraversalKeysEnabled(false);
		mapToggle.setFocusPainted(false);
		mapToggle.setMargin(new Insets(0, 0, 0, 0));
		optionsPanel.add(mapToggle);
		iffToggle = new JToggleButton("IFF");
		iffToggle.addChangeListener(new ItalicFontListener(this));
		iffToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Called after the change listener is attached, so the IFF handler runs here during
		// construction, before most later components exist.
		iffToggle.setSelected(true);
		iffToggle.setToolTipText("ILBM IFF saving switch");
		iffToggle.addMouseListener(new ItalicReleaseListener(this));
		iffToggle.setBounds(326, 7, 50, 23);
		iffToggle.setFocusable(false);
		iffToggle.setFocusTraversalKeysEnabled(false);
		iffToggle.setFocusPainted(false);
		iffToggle.setMargin(new Insets(0, 0, 0, 0));
		optionsPanel.add(iffToggle);
		paletteCombo = new JComboBox();
		paletteCombo.setFont(new Font("Tahoma", Font.PLAIN, 13));
		paletteCombo.setToolTipText("Select which color reduction function will be used");
		paletteCombo.setModel(
				new DefaultComboBoxModel(new String[] { "Octree", "Median cut", "NeuQuant", "Xiaolin Wu" }));
		// Default index 3 is Xiaolin Wu.
		paletteCombo.setSelectedIndex(3);
		// Spans x 192..459 on the same row as the similar-color box and the locked-colors box, so
		// these overlap as well.
		paletteCombo.setBounds(192, 124, 267, 22);
		optionsPanel.add(paletteCombo);
		hiresToggle = new JToggleButton("HR");
		hiresToggle.addChangeListener(new ToggleFontListener(this));
		hiresToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		hiresToggle.setFocusable(false);
		hiresToggle.setFocusTraversalKeysEnabled(false);
		hiresToggle.setFocusPainted(false);
		hiresToggle.setToolTipText("HIRES flag");
		hiresToggle.setMargin(new Insets(0, 0, 0, 0));
		hiresToggle.setBounds(376, 7, 44, 23);
		optionsPanel.add(hiresToggle);
		heightToggle = new JToggleButton("IL");
		heightToggle.addChangeListener(new UnderlineFontListener(this));
		heightToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		heightToggle.setFocusable(false);
		heightToggle.setFocusPainted(false);
		heightToggle.setFocusTraversalKeysEnabled(false);
		heightToggle.setToolTipText("LACE flag");
		heightToggle.setMargin(new Insets(0, 0, 0, 0));
		heightToggle.setBounds(420, 7, 40, 23);
		optionsPanel.add(heightToggle);
		paletteEditorPanel = new JPanel();
		paletteEditorPanel.setToolTipText(
				"<html>Shows the last calculated palette and enables the user to edit the palette manually if the Palette editor option is selected in the palette section above.\r\n"
						+ "<br>In the Amiga ECS EHB mode only the first 32 colors are editable."
						+ "\r\n<br><b>Click on the color to modify its value.</b></html>");
		paletteEditorPanel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		paletteEditorPanel.setBorder(new TitledBorder(null, "Palette editor", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		// Sized for 8 rows of 32 swatches. The last swatch ends at x 428 and y 295, inside the 453
		// x 315 panel.
		paletteEditorPanel.setBounds(7, 160, 453, 315);
		optionsPanel.add(paletteEditorPanel);
		paletteEditorPanel.setLayout(null);
		propagationSpinner = new JSpinner();
		propagationSpinner.setToolTipText(
				"<html>Propagation factor (no effect on Bayer dithering due to lack of error propagation)<br>\r\n"
						+ "Typical values: 100%, 85%, 75%</html>");
		// Percent value from 5 to 100 in steps of 5, starting at 100.
		propagationSpinner.setModel(new SpinnerNumberModel(100, 5, 100, 5));
		propagationSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		propagationSpinner.setBounds(376, 36, 84, 23);
		propagationSpinner.setEditor(new JSpinner.DefaultEditor(propagationSpinner));
		optionsPanel.add(propagationSpinner);
		percentLabel = new JLabel("%");
		percentLabel.setHorizontalAlignment(SwingConstants.CENTER);
		percentLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		percentLabel.setBounds(419, 40, 40, 14);
		extraOptionsPanel = new JPanel();
		tabPane.addTab("Extra options", null, extraOptionsPanel, null);
		extraOptionsPanel.setLayout(null);
		contrastCheck = new JCheckBox("Stretch contrast (normalize range to 0-255)");
		contrastCheck.setMargin(new Insets(0, 0, 0, 0));
		contrastCheck
				.setToolTipText("<html>Normalize color range to 0-255.<br><b>Leave this option disabled unless you really "
						+ "want the colors of the source image to be altered, including the background color.<br>"
						+ "Don't enable if the source image contains very few colors or you want to use custom palette, "
						+ "custom background color, etc.<br>"
						+ "If you can, perform color correction in external program.</b></html>");
		contrastCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		contrastCheck.setBounds(2, 7, 463, 23);
		extraOptionsPanel.add(contrastCheck);
		rleCheck = new JCheckBox("IFF RLE compression");
		rleCheck.setMargin(new Insets(0, 0, 0, 0));
		rleCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// RLE compression is on by default.
		rleCheck.setSelected(true);
		rleCheck.setToolTipText(
				"Use lossless RLE compression to make resulting IFF file smaller (check if your decoder supports compressed IFF)");
		rleCheck.addMouseListener(new ReleaseStateListener(this));
		rleCheck.setBounds(2, 53, 463, 23);
		extraOptionsPanel.add(rleCheck);
		extraHam6Check = new JCheckBox("Extra HAM6 palette optimization (slow)");
		extraHam6Check.setMargin(new Insets(0, 0, 0, 0));
		extraHam6Check.setToolTipText(
				"<html>Attempts to minimize average error by inserting colors from the source image (converted to RGB444).<br>"
						+ "Unlike previous methods this one performs HAM6 conversion each time to measure how palette modification affects average error."
						+ "<br>Can be combined with <b>Triple mode</b> if you're willing to wait quite long.</html>");
		extraHam6Check.setFont(new Font("Tahoma", Font.PLAIN, 12));
		extraHam6Check.addMouseListener(new StateSyncListener(this));
		extraHam6Check.setBounds(2, 76, 300, 23);
		extraOptionsPanel.add(extraHam6Check);
		optimizationCombo = new JComboBox();
		optimizationCombo.setFont(new Font("Tahoma", Font.PLAIN, 12));
		optimizationCombo.setToolTipText(
				"<html>Optimization mode and number of optimization cycles.<br>"
						+ "Minimizing the average color distance can't make all the artefacts disappear because there can be only 16 base colors.<br>"
						+ "Distributed mode tries to keep them all at relatively low level.<br>"
						+ "All modes typically don't need more than 1 cycle.<br>"
						+ "Distibuted modes typically produce the best results.</html>");
		// Entries come in groups of three per mode, with 1, 2 and 3 cycles in that order.
		optimizationCombo.setModel(new DefaultComboBoxModel(new String[] { "Normal - 1 cycle", "Normal - 2 cycles",
				"Normal - 3 cycles", "Slower - 1 cycle", "Slower - 2 cycles", "Slower - 3 cycles",
				"Distributed - 1 cycle", "Distributed - 2 cycles", "Distributed - 3 cycles", "Distributed2- 1 cycle",
				"Distributed2 - 2 cycles", "Distributed2 - 3 cycles" }));
		// Index 6 is "Distributed - 1 cycle".
		optimizationCombo.setSelectedIndex(6);
		optimizationCombo.setBounds(314, 77, 152, 20);
		extraOptionsPanel.add(optimizationCombo);
		extensiveSearchCheck = new JCheckBox("Extensive search");
		extensiveSearchCheck.setMargin(new Insets(0, 0, 0, 0));
		extensiveSearchCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		extensiveSearchCheck.addMouseListener(new ToggleSyncListener(this));
		extensiveSearchCheck.setToolTipText(
				"Check all possible 4096 colors instead of only colors existing in the source image after converting to RGB444");
		extensiveSearchCheck.setBounds(21, 99, 443, 23);
		extraOptionsPanel.add(extensiveSearchCheck);
		blackBorderCheck = new JCheckBox("Black border (palette index 0)");
		blackBorderCheck.setToolTipText(
				"First palette color will be always black. Requires selecting the build-in palette generator");
		blackBorderCheck.setMargin(new Insets(0, 0, 0, 0));
		blackBorderCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		blackBorderCheck.setBounds(2, 122, 463, 23);
		extraOptionsPanel.add(blackBorderCheck);
		flagCheck = new JCheckBox("Save the calculated palette to a JASC pal file");
		flagCheck.setMargin(new Insets(0, 0, 0, 0));
		flagCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		flagCheck.setBounds(2, 352, 463, 23);
		extraOptionsPanel.add(flagCheck);
		countSpinner = new JSpinner();
		countSpinner.setVisible(false);
		countSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		countSpinner.setToolTipText(
				"How many colors from the initial common palette will be locked and never changed to reduce blockiness. Number of locked colors that will remain unchanged across all lines (from index 0) – you may want to set this to 1 to avoid border stripes on real hardware due to border color being modified.");
		// Locked-color count 0..16, starting at 2. The spinner is hidden.
		countSpinner.setModel(new SpinnerNumberModel(2, 0, 16, 1));
		countSpinner.setBounds(300, 124, 84, 22);
		countSpinner.setEditor(new JSpinner.DefaultEditor(countSpinner));
		// Although built among the extra options, it is added to the Options tab. Its bounds (x
		// 300..384, y 124) overlap the locked-colors box at x 350..459.
		optionsPanel.add(countSpinner);
		ditherCheck = new JCheckBox("Sliced HAM6 mode (experimental)");
		ditherCheck.setMargin(new Insets(0, 0, 0, 0));
		ditherCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		ditherCheck
				.setToolTipText("<html>Different palette every 2 lines (only internal palette generator is supported, experimental).<br>"
						+ "Based on DynamicHires palette generator.<html>");
		ditherCheck.addMouseListener(new ModeSelectListener(this));
		ditherCheck.setBounds(2, 145, 463, 23);
		extraOptionsPanel.add(ditherCheck);
		dynamicHiresErrorCheck = new JCheckBox("Use old DynamicHires error formula");
		dynamicHiresErrorCheck.setMargin(new Insets(0, 0, 0, 0));
		dynamicHiresErrorCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		dynamicHiresErrorCheck.setVisible(true);
		dynamicHiresErrorCheck.setToolTipText("Use older error formula that produces more colorful image, but with more artefacts.");
		dynamicHiresErrorCheck.setBounds(2, 191, 463, 23);
		extraOptionsPanel.add(dynamicHiresErrorCheck);
		ditherCheck2 = new JCheckBox("LAB/ICtCp error calculation (better quality)");
		ditherCheck2.setMargin(new Insets(0, 0, 0, 0));
		ditherCheck2.setFont(new Font("Tahoma", Font.PLAIN, 12));
		ditherCheck2.setSelected(true);
		ditherCheck2.setVisible(true);
		ditherCheck2.setToolTipText("Alternative error calculation mode - calculate using LAB colorspace instead of RGB.");
		ditherCheck2.setBounds(2, 30, 300, 23);
		extraOptionsPanel.add(ditherCheck2);
		colorDistanceCombo = new JComboBox();
		colorDistanceCombo.setToolTipText(
				"<html>CIE94 is more accurate than CIE76, but sometimes causes glithes in red/orange/brown areas.<br>"
						+ "ICtCp is a newer successor to CIE76/CIE94 without most CIE94 glitches.</html>");
		colorDistanceCombo.setModel(new DefaultComboBoxModel(new String[] { "ICtCp", "CIE76 taxicab", "CIE94" }));
		// Index 0 selects ICtCp.
		colorDistanceCombo.setSelectedIndex(0);
		colorDistanceCombo.setFont(new Font("Tahoma", Font.PLAIN, 12));
		colorDistanceCombo.setBounds(314, 31, 152, 20);
		extraOptionsPanel.add(colorDistanceCombo);
		quadrupleCheck = new JCheckBox("HAM6 quadruple mode (very slow, experimental)");
		quadrupleCheck.setToolTipText(
				"Quadruple-pixel error calculation. This option is much slower than triple-pixel calculation but also more efficient.");
		quadrupleCheck.setMargin(new Insets(0, 0, 0, 0));
		// Hidden. It has the same bounds (2,459) as the Checks dither checkbox.
		quadrupleCheck.setVisible(false);
		quadrupleCheck.addMouseListener(new QuadrupleMouseListener(this));
		quadrupleCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		quadrupleCheck.setBounds(2, 459, 463, 23);
		extraOptionsPanel.add(quadrupleCheck);
		quantizerLabel = new JLabel("Color quantizer");
		quantizerLabel.setToolTipText("Color reduction algorithm selection");
		quantizerLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		quantizerLabel.setBounds(4, 214, 300, 23);
		extraOptionsPanel.add(quantizerLabel);
		quantizerChoice = new JComboBox();
		quantizerChoice.addActionListener(new ComboIndexListener(this));
		quantizerChoice.setToolTipText(
				"Wu's color quantizer is often more accurate than NeuQuant when palette size is not exceeding 16");
		quantizerChoice.setModel(new DefaultComboBoxModel(new String[] { "NeuQuant", "Wu", "Median Cut" }));
		// The listener was attached above, so this call runs the quantizer handler during
		// construction even though the index is already 0. Components created after this point are
		// still null when it runs.
		quantizerChoice.setSelectedIndex(0);
		quantizerChoice.setFont(new Font("Tahoma", Font.PLAIN, 12));
		quantizerChoice.setBounds(314, 215, 152, 20);
		extraOptionsPanel.add(quantizerChoice);
		threadsLabel = new JLabel("Number of CPU threads");
		threadsLabel.setToolTipText("Number of parallel CPU threads");
		threadsLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		threadsLabel.setBounds(4, 237, 300, 23);
		extraOptionsPanel.add(threadsLabel);
		// availableProcessors never returns less than 1, so the thread list always has at least
		// one entry and the selected index below is valid.
		int processors = Runtime.getRuntime().availableProcessors();
		String[] ThreadChoices = new String[processors];
		for (int i = 0; i < processors; i++)
			ThreadChoices[i] = new StringBuilder().append(i + 1).toString();

		colorCountCombo = new JComboBox();
		colorCountCombo.setFont(new Font("Tahoma", Font.PLAIN, 12));
		colorCountCombo.setBounds(314, 238, 152, 20);
		// Entry i reads as i + 1 threads. For example, with 8 processors the items are "1".."8".
		colorCountCombo.setModel(new DefaultComboBoxModel(ThreadChoices));
		// Selects the last entry, i.e. all processors. With 8 processors this is index 7, shown as
		// "8".
		colorCountCombo.setSelectedIndex(processors - 1);
		extraOptionsPanel.add(colorCountCombo);
		compressCheck = new JCheckBox("Save as 6-plane iff (better compatibility)");
		compressCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		compressCheck.setMargin(new Insets(0, 0, 0, 0));
		compressCheck.setBounds(2, 260, 463, 23);
		extraOptionsPanel.add(compressCheck);
		ocsOptimizationCheck = new JCheckBox("Extra OCS palette optimization");
		ocsOptimizationCheck.setSelected(true);
		ocsOptimizationCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		ocsOptimizationCheck.setMargin(new Insets(0, 0, 0, 0));
		// Same y (260) as the 6-plane checkbox, so the two overlap.
		ocsOptimizationCheck.setBounds(2, 260, 388, 23);
		extraOptionsPanel.add(ocsOptimizationCheck);
		ehbAnimationCheck = new JCheckBox("EHB animation mode");
		ehbAnimationCheck
				.setToolTipText("Useful for batch conversion of animation/video frames – more consistent palette across frames");
		ehbAnimationCheck.setMargin(new Insets(0, 0, 0, 0));
		ehbAnimationCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		ehbAnimationCheck.setBounds(2, 283, 463, 23);
		// Same bounds (2,283) as the modify cycling checkbox, so the two overlap.
		extraOptionsPanel.add(ehbAnimationCheck);
		serpentineCheck = new JCheckBox("Serpentine dithering");
		serpentineCheck.setSelected(true);
		serpentineCheck.setToolTipText(
				"Process image pixels in a serpentine order, left-to-right and right-to-left alternatively.");
		serpentineCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		serpentineCheck.setMargin(new Insets(0, 0, 0, 0));
		serpentineCheck.setBounds(2, 329, 463, 23);
		// Same bounds (2,329) as the first pixel modify checkbox, so the two overlap.
		extraOptionsPanel.add(serpentineCheck);
		minPaletteIndexLabel = new JLabel("Minimum enabled palette index");
		minPaletteIndexLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		minPaletteIndexLabel.setBounds(2, 306, 300, 23);
		extraOptionsPanel.add(minPaletteIndexLabel);
		colorSpinner = new JSpinner();
		colorSpinner.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// Minimum palette index runs from 2 to 16, starting at 16.
		colorSpinner.setModel(new SpinnerNumberModel(16, 2, 16, 1));
		colorSpinner.setBounds(314, 306, 152, 23);
		colorSpinner.setEditor(new JSpinner.DefaultEditor(colorSpinner));
		extraOptionsPanel.add(colorSpinner);
		hamTurboTripleCheck = new JCheckBox("HAM turbo triple mode");
		hamTurboTripleCheck.setToolTipText("Makes triple mode faster (remember to also enable triple mode)");
		hamTurboTripleCheck.setMargin(new Insets(0, 0, 0, 0));
		hamTurboTripleCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// Same bounds (2,191) as the old DynamicHires formula checkbox, so the two overlap.
		hamTurboTripleCheck.setBounds(2, 191, 463, 23);
		extraOptionsPanel.add(hamTurboTripleCheck);
		rgb444Check = new JCheckBox("Turbo accurate mode");
		rgb444Check.setSelected(true);
		rgb444Check.setToolTipText("<html>Speeds-up accurate mode (remember to enable accurate mode first)<html>");
		rgb444Check.setMargin(new Insets(0, 0, 0, 0));
		rgb444Check.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// Same bounds (2,168) as the extended triple checkbox, so the two overlap.
		rgb444Check.setBounds(2, 168, 463, 23);
		extraOptionsPanel.add(rgb444Check);
		firstPixelModifyCheck = new JCheckBox("Allow first pixel modify in HAM6/HAM8");
		firstPixelModifyCheck.setToolTipText(
				"Normally first pixel of earch line starts with palette color. This option permits starting line with modify (of border color) operation if it produces lower error.");
		firstPixelModifyCheck.setMargin(new Insets(0, 0, 0, 0));
		firstPixelModifyCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		firstPixelModifyCheck.setSelected(true);
		firstPixelModifyCheck.setBounds(2, 329, 463, 23);
		extraOptionsPanel.add(firstPixelModifyCheck);
		extendedTripleCheck = new JCheckBox("HAM extended triple mode (experimental)");
		extendedTripleCheck.setToolTipText(
				"Makes triple mode more thorough, but slower (remember to also enable triple mode). Helpful on worse palettes.");
		extendedTripleCheck.setMargin(new Insets(0, 0, 0, 0));
		extendedTripleCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		extendedTripleCheck.setBounds(2, 168, 463, 23);
		extraOptionsPanel.add(extendedTripleCheck);
		modifyCyclingCheck = new JCheckBox("HAM modify cycling");
		modifyCyclingCheck.setToolTipText(
				"When repeating previous color cycle through modify R/G/B instead of only repeating modify red to minimize fringing when scrolling image (won't affect quality, but it will make iff larger).");
		modifyCyclingCheck.setMargin(new Insets(0, 0, 0, 0));
		modifyCyclingCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		modifyCyclingCheck.setBounds(2, 283, 463, 23);
		extraOptionsPanel.add(modifyCyclingCheck);
		JLabel weightsLabel = new JLabel("ICtCp weights:");
		weightsLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		weightsLabel.setBounds(2, 409, 100, 16);
		extraOptionsPanel.add(weightsLabel);
		JLabel iLabel = new JLabel("I:");
		iLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		iLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		iLabel.setBounds(146, 409, 20, 16);
		extraOptionsPanel.add(iLabel);
		iSpinner = new JSpinner();
		iSpinner.setFont(new Font("Tahoma", Font.PLAIN, 12));
		iSpinner.setModel(new SpinnerNumberModel(new Double(1), new Double(0), null, new Double(0.05)));
		iSpinner.setBounds(178, 406, 60, 22);
		((JSpinner.DefaultEditor) iSpinner.getEditor()).getTextField().setEditable(false);
		extraOptionsPanel.add(iSpinner);
		ctLabel = new JLabel("Ct:");
		ctLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		ctLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		ctLabel.setBounds(250, 409, 30, 16);
		extraOptionsPanel.add(ctLabel);
		ctSpinner = new JSpinner();
		ctSpinner.setFont(new Font("Tahoma", Font.PLAIN, 12));
		ctSpinner.setModel(new SpinnerNumberModel(new Double(0.5), new Double(0), null, new Double(0.05)));
		ctSpinner.setBounds(292, 406, 60, 22);
		((JSpinner.DefaultEditor) ctSpinner.getEditor()).getTextField().setEditable(false);
		extraOptionsPanel.add(ctSpinner);
		cpLabel = new JLabel("Cp:");
		cpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		cpLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		cpLabel.setBounds(364, 409, 30, 16);
		extraOptionsPanel.add(cpLabel);
		cpSpinner = new JSpinner();
		cpSpinner.setModel(new SpinnerNumberModel(new Double(1), new Double(0), null, new Double(0.05)));
		cpSpinner.setFont(new Font("Tahoma", Font.PLAIN, 12));
		cpSpinner.setBounds(406, 406, 60, 22);
		((JSpinner.DefaultEditor) cpSpinner.getEditor()).getTextField().setEditable(false);
		extraOptionsPanel.add(cpSpinner);
		errorLogCheck = new JCheckBox("Exclude first palette color");
		errorLogCheck.setToolTipText("Resulting image will never use the first palette color");
		errorLogCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		errorLogCheck.setMargin(new Insets(0, 0, 0, 0));
		errorLogCheck.setBounds(2, 375, 463, 23);
		extraOptionsPanel.add(errorLogCheck);
		bruteForceCheck = new JCheckBox("Brute force mode (slow)");
		bruteForceCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		bruteForceCheck.setMargin(new Insets(0, 0, 0, 0));
		bruteForceCheck.setBounds(2, 436, 465, 23);
		extraOptionsPanel.add(bruteForceCheck);
		checksDitherCheck = new JCheckBox("Checks dither (Y channel only, recommended)");
		checksDitherCheck.setFont(new Font("Tahoma", Font.PLAIN, 12));
		checksDitherCheck.setSelected(true);
		checksDitherCheck.setMargin(new Insets(0, 0, 0, 0));
		// Same bounds as the hidden quadruple mode checkbox.
		checksDitherCheck.setBounds(2, 459, 465, 23);
		extraOptionsPanel.add(checksDitherCheck);
		accurateModeCheck = new JCheckBox("Accurate mode");
		accurateModeCheck.setMargin(new Insets(0, 0, 0, 0));
		accurateModeCheck.setToolTipText(
				"Check all possible colors-more accurate but very slow. Not recommended with more than 16 colors per line.");
		accurateModeCheck.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Starts at x 110 on the top row, over the R and G controls. The Triple checkbox below
		// uses the same origin.
		accurateModeCheck.setBounds(110, 7, 120, 23);
		optionsPanel.add(accurateModeCheck);
		tripleCheck = new JCheckBox("Triple");
		tripleCheck.setToolTipText(
				"<html>Triple-pixel error calculation. This option is much slower than dual-pixel calculation but also more efficient.<br>"
						+ "HAM8 variant is very slow and experimental.</html>");
		tripleCheck.addActionListener(new TripleActionListener(this));
		tripleCheck.setFont(new Font("Tahoma", Font.PLAIN, 13));
		tripleCheck.setBounds(110, 7, 88, 23);
		tripleCheck.setFocusable(false);
		tripleCheck.setFocusTraversalKeysEnabled(false);
		tripleCheck.setFocusPainted(false);
		tripleCheck.setMargin(new Insets(0, 0, 0, 0));
		optionsPanel.add(tripleCheck);
		lockedColorsBox = new JComboBox();
		// The item index equals the number of locked colors, 0..15.
		lockedColorsBox.setModel(new DefaultComboBoxModel(new String[] { "0 locked", "1 locked", "2 locked",
				"3 locked", "4 locked", "5 locked", "6 locked", "7 locked", "8 locked", "9 locked", "10 locked",
				"11 locked", "12 locked", "13 locked", "14 locked", "15 locked" }));
		lockedColorsBox.setToolTipText(
				"<html>How many colors from the initial common palette will be locked and never changed to reduce blockiness - they will remain unchanged across all lines.<br>"
						+ "You may want to set this to 1 to avoid border stripes on real hardware due to border color (first palette color at index 0) being modified.</html>");
		lockedColorsBox.setBounds(350, 124, 109, 22);
		lockedColorsBox.setFont(new Font("Tahoma", Font.PLAIN, 13));
		optionsPanel.add(lockedColorsBox);
		baseDisplayModeCombo = new JComboBox();
		// Attached before setModel and setSelectedIndex, so the handler runs during construction.
		// When it does, the batch list, swatches, source field, Resize controls and the mode box
		// are still null.
		baseDisplayModeCombo.addActionListener(new ModifierCountListener(this));
		baseDisplayModeCombo.setFont(new Font("Tahoma", Font.PLAIN, 13));
		baseDisplayModeCombo.setModel(new DefaultComboBoxModel(
				new String[] { "4 total", "8 total", "16 total", "32 total", "64 total (EHB)", "5 total)" }));
		// Index 2 is "16 total".
		baseDisplayModeCombo.setSelectedIndex(2);
		baseDisplayModeCombo.setToolTipText(
				"Base display mode selection. Total number of colors per line. More than 16 colors per line in hires is not supported by non-AGA machines.");
		// Overlaps the color limit spinner and the similar-color box at (112,124).
		baseDisplayModeCombo.setBounds(112, 124, 129, 22);
		optionsPanel.add(baseDisplayModeCombo);
		JPanel batchPanel = new JPanel();
		tabPane.addTab("Batch", null, batchPanel, null);
		batchPanel.setLayout(null);
		addButton = new JButton("+");
		addButton.setMargin(new Insets(0, 8, 0, 8));
		addButton.setFont(new Font("Tahoma", Font.BOLD, 13));
		addButton.setToolTipText("Add files");
		addButton.addMouseListener(new RunActionListener(this));
		addButton.setBounds(10, 456, 50, 23);
		batchPanel.add(addButton);
		browseButton2 = new JButton("\u2013");
		browseButton2.setMargin(new Insets(0, 8, 0, 8));
		browseButton2.setFont(new Font("Tahoma", Font.BOLD, 13));
		browseButton2.setToolTipText("Remove from list");
		browseButton2.addMouseListener(new RemoveSelectedListener(this));
		browseButton2.setBounds(60, 456, 50, 23);
		batchPanel.add(browseButton2);
		clearButton = new JButton("X");
		clearButton.setMargin(new Insets(0, 8, 0, 8));
		clearButton.setFont(new Font("Tahoma", Font.BOLD, 13));
		clearButton.setToolTipText("Clear list");
		clearButton.addMouseListener(new ClearFilesListener(this));
		clearButton.setBounds(110, 456, 50, 23);
		batchPanel.add(clearButton);
		startBatchButton = new JButton("Start batch");
		startBatchButton.setMargin(new Insets(0, 8, 0, 8));
		startBatchButton.addMouseListener(new ConvertButtonListener(this));
		startBatchButton.setFont(new Font("Tahoma", Font.BOLD, 13));
		startBatchButton.setBounds(329, 456, 130, 23);
		batchPanel.add(startBatchButton);
		JScrollPane batchScroll = new JScrollPane();
		batchScroll.setBounds(10, 11, 450, 429);
		batchPanel.add(batchScroll);
		batchList = new JList();
		batchList.setFont(new Font("Tahoma", Font.PLAIN, 11));
		batchScroll.setViewportView(batchList);
		batchList.setDoubleBuffered(true);
		// Only one file in the batch list can be selected at a time.
		batchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// batchListModel must already exist. JList.setModel throws IllegalArgumentException on
		// null.
		batchList.setModel(batchListModel);
		// 256 palette swatches laid out in rows of 32
		for (int i = 0; i < 256; i++) {
			paletteButtons[i] = new JButton("");
			// Swatch i sits at column i % 32 and row i / 32, 13 px wide and 35 px tall. For
			// example, i = 33 lands at x 25, y 50, and i = 255 lands at x 415, y 260.
			paletteButtons[i].setBounds(12 + 13 * (i % 32), 15 + 35 * (i / 32), 13, 35);
			paletteButtons[i].setFont(new Font("Monospaced", Font.BOLD, 8));
			paletteButtons[i].setVerticalAlignment(SwingConstants.TOP);
			paletteButtons[i].setMargin(new Insets(0, 0, 0, 0));
			paletteButtons[i].setBorderPainted(false);
			// Each listener receives its swatch index, so a click knows which palette entry it
			// refers to.
			paletteButtons[i].addMouseListener(new OpenDialogListener(this, i));
			paletteButtons[i].setContentAreaFilled(false);
			paletteEditorPanel.add(paletteButtons[i]);
		}

		for (int i = 0; i < 256; i++) {
			// Swatch i reads palette[3i], palette[3i+1] and palette[3i+2]; swatch 2, for example,
			// uses entries 6, 7 and 8. Color throws IllegalArgumentException for any component
			// outside 0..255.
			paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
			paletteButtons[i].setContentAreaFilled(false);
		}

		JLabel sourceLabel = new JLabel("Source file");
		sourceLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		sourceLabel.setBounds(10, 11, 90, 22);
		frame.getContentPane().add(sourceLabel);
		pathField = new JTextField();
		pathField.setMargin(new Insets(0, 2, 0, 2));
		pathField.setFont(new Font("Tahoma", Font.PLAIN, 13));
		pathField.setBounds(112, 11, 333, 22);
		frame.getContentPane().add(pathField);
		// Not editable, so the source path cannot be typed. The browse button's listener is
		// attached at the very end of this method.
		pathField.setEditable(false);
		pathField.setColumns(10);
		JButton browseSourceButton = new JButton("...");
		browseSourceButton.setMargin(new Insets(0, 0, 0, 0));
		browseSourceButton.setFont(new Font("Tahoma", Font.PLAIN, 13));
		browseSourceButton.setBounds(445, 11, 40, 22);
		frame.getContentPane().add(browseSourceButton);
		previewScroll = new JScrollPane();
		previewScroll.setBorder(null);
		tabPane.addTab("Preview", null, previewScroll, null);
		previewLabel = new JLabel("[no preview]");
		previewLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
		previewLabel.setVerticalAlignment(SwingConstants.TOP);
		previewScroll.setViewportView(previewLabel);
		controlPanel = new JPanel();
		tabPane.addTab("Credits", null, controlPanel, null);
		controlPanel.setLayout(null);
		titleLabel = new JLabel();
		titleLabel.setText("ham_convert 1.11.0");
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
		titleLabel.setBounds(10, 11, 450, 24);
		controlPanel.add(titleLabel);
		copyrightLabel = new JLabel();
		copyrightLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		copyrightLabel.setText("Copyright (c) 2013-2025 Alex Example");
		copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		copyrightLabel.setBounds(10, 44, 450, 18);
		controlPanel.add(copyrightLabel);
		licenseLabel = new JLabel();
		licenseLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		licenseLabel.setText("Freeware (also free for commercial use)");
		licenseLabel.setHorizontalAlignment(SwingConstants.CENTER);
		licenseLabel.setBounds(10, 64, 450, 18);
		controlPanel.add(licenseLabel);
		warrantyLabel = new JLabel();
		warrantyLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		warrantyLabel.setVisible(false);
		warrantyLabel.setText("This software comes with no warranty.");
		warrantyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		warrantyLabel.setBounds(10, 84, 450, 18);
		controlPanel.add(warrantyLabel);
		emailLabel = new JLabel();
		emailLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		emailLabel.addMouseListener(new MailLinkListener(this));
		emailLabel.setToolTipText("Click to send an e-mai");
		emailLabel.setText("<html>E-mail: <a href=\"mailto:devuser@mail.example\">devuser@mail.example</a></html>");
		emailLabel.setBounds(10, 124, 450, 18);
		controlPanel.add(emailLabel);
		homepageLinkLabel = new JLabel();
		homepageLinkLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		homepageLinkLabel.setToolTipText("Click to open");
		homepageLinkLabel.addMouseListener(new HomepageMouseListener(this));
		homepageLinkLabel.setText(
				"<html>Homepage: <a href=\"http://devuser.example\">http://devuser.example</a></html>");
		homepageLinkLabel.setBounds(10, 155, 450, 18);
		controlPanel.add(homepageLinkLabel);
		JLabel mirrorLabel = new JLabel();
		mirrorLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		mirrorLabel.setVerticalAlignment(SwingConstants.TOP);
		mirrorLabel.addMouseListener(new MirrorMouseListener(this));
		mirrorLabel.setToolTipText("Click to open");
		mirrorLabel.setText(
				"<html>Main mirror: <a href=\"http://mirror.devuser.example/ham_convert\">http://mirror.devuser.example/ham_convert</a></html>");
		mirrorLabel.setBounds(10, 186, 450, 40);
		controlPanel.add(mirrorLabel);
		JPanel resizePanel = new JPanel();
		tabPane.addTab("Resize", null, resizePanel, null);
		JLabel originalSizeLabel = new JLabel("Original size:");
		originalSizeLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		separator = new JSeparator();
		binaryRadio = new JRadioButton("Set new size");
		binaryRadio.setFont(new Font("Tahoma", Font.PLAIN, 13));
		binaryRadio.addChangeListener(new FixedSizeListener(this));
		widthLabel = new JLabel("Width");
		widthLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		widthField = new JTextField();
		widthField.setFont(new Font("Tahoma", Font.PLAIN, 13));
		widthField.addKeyListener(new WidthKeyListener(this));
		// Width and height start at "1", matching the "1  x  1" size labels below.
		widthField.setText("1");
		widthField.setColumns(7);
		JLabel heightLabelLocal = new JLabel("Height");
		heightLabelLocal.setFont(new Font("Tahoma", Font.PLAIN, 13));
		heightField = new JTextField();
		heightField.setFont(new Font("Tahoma", Font.PLAIN, 13));
		heightField.addKeyListener(new HeightKeyListener(this));
		heightField.setText("1");
		heightField.setColumns(7);
		asciiRadio = new JRadioButton("Set new size as percentage of the original");
		asciiRadio.setFont(new Font("Tahoma", Font.PLAIN, 13));
		asciiRadio.addChangeListener(new PercentSizeListener(this));
		JLabel percentWidthLabel = new JLabel("Width");
		percentWidthLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		percentWidthField = new JTextField();
		percentWidthField.setFont(new Font("Tahoma", Font.PLAIN, 13));
		percentWidthField.addKeyListener(new PercentWidthKeyListener(this));
		// The percentage fields start at 100, i.e. the original size.
		percentWidthField.setText("100");
		percentWidthField.setColumns(7);
		JLabel percentHeightLabel = new JLabel("Height");
		percentHeightLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		percentHeightField = new JTextField();
		percentHeightField.setFont(new Font("Tahoma", Font.PLAIN, 13));
		percentHeightField.addKeyListener(new PercentHeightKeyListener(this));
		percentHeightField.setText("100");
		percentHeightField.setColumns(7);
		fullSizeRadio = new JRadioButton("Preserve original size");
		fullSizeRadio.setFont(new Font("Tahoma", Font.PLAIN, 13));
		fullSizeRadio.addChangeListener(new OriginalSizeListener(this));
		// Selected after its change listener is attached, so the preserve-size handler runs here.
		// At that point the radios are not yet grouped and the aspect checkbox and size labels do
		// not exist.
		fullSizeRadio.setSelected(true);
		// ButtonGroup keeps at most one button selected. Only fullSizeRadio is selected when the
		// three are added, so it stays the selection. A selected button added to a group that
		// already has a selection is deselected instead.
		formatGroup.add(binaryRadio);
		formatGroup.add(asciiRadio);
		formatGroup.add(fullSizeRadio);
		JSeparator bottomSeparator = new JSeparator();
		preserveAspectCheck = new JCheckBox("Preserve aspect ratio");
		preserveAspectCheck.setFont(new Font("Tahoma", Font.PLAIN, 13));
		preserveAspectCheck.setSelected(true);
		dimensionsLabel = new JLabel("1  x  1");
		dimensionsLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		newSizeLabel = new JLabel("New size:");
		newSizeLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		newWidthLabel = new JLabel("1");
		newWidthLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		xLabel = new JLabel("x");
		xLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		heightLabel = new JLabel("1");
		heightLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Every component handed to GroupLayout must appear in both the horizontal and the
		// vertical group. Otherwise layout fails with IllegalStateException.
		GroupLayout layout = new GroupLayout(resizePanel);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(preserveAspectCheck)
						.addComponent(fullSizeRadio)
						.addGroup(layout.createSequentialGroup().addGap(24).addComponent(percentWidthLabel)
								.addGap(18).addComponent(percentWidthField, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(18).addComponent(percentHeightLabel).addGap(18)
								.addComponent(percentHeightField, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(asciiRadio)
						.addGroup(layout.createSequentialGroup().addGap(24).addComponent(widthLabel).addGap(18)
								.addComponent(widthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(18).addComponent(heightLabelLocal).addGap(18)
								.addComponent(heightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addComponent(binaryRadio).addComponent(separator, GroupLayout.DEFAULT_SIZE, 372,
								Short.MAX_VALUE)
						.addGroup(
								layout.createSequentialGroup().addComponent(originalSizeLabel).addGap(18)
										.addComponent(dimensionsLabel).addGap(18).addComponent(newSizeLabel)
										.addGap(18).addComponent(newWidthLabel).addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(xLabel).addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(heightLabel))
						.addComponent(bottomSeparator, GroupLayout.DEFAULT_SIZE, 372, Short.MAX_VALUE))
				.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(originalSizeLabel)
								.addComponent(dimensionsLabel).addComponent(newSizeLabel).addComponent(newWidthLabel)
								.addComponent(xLabel).addComponent(heightLabel))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(binaryRadio)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(widthLabel)
								.addComponent(widthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(heightLabelLocal)
								.addComponent(heightField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(asciiRadio)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(percentWidthLabel)
								.addComponent(percentWidthField, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(percentHeightLabel)
								.addComponent(percentHeightField, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(fullSizeRadio)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(bottomSeparator,
								GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(preserveAspectCheck)
						.addContainerGap(122, Short.MAX_VALUE)));
		resizePanel.setLayout(layout);
		displayModeCombo = new JComboBox();
		displayModeCombo.setFont(new Font("Tahoma", Font.PLAIN, 13));
		displayModeCombo.setBounds(112, 42, 372, 22);
		frame.getContentPane().add(displayModeCombo);
		// weightsLabel and iLabel are locals rather than fields, so they are passed to the mode
		// listener directly; the listener has no other way to reach them.
		displayModeCombo.addActionListener(new ModeActionListener(this, weightsLabel, iLabel));
		// Item order is significant. Mode handlers see the selected index, so inserting an entry
		// shifts every mode after it.
		displayModeCombo.setModel(new DefaultComboBoxModel(new String[] { "Amiga OCS HAM6", "Amiga AGA HAM8",
				"Amiga OCS 2-color indexed", "Amiga OCS 4-color indexed", "Amiga OCS 8-color indexed",
				"Amiga OCS 16-color indexed", "Amiga OCS 32-color indexed", "Amiga OCS 64-color EHB",
				"Amiga AGA 64-color indexed", "Amiga AGA 128-color indexed", "Amiga AGA 256-color indexed",
				"Amiga OCS Dynamic HiRes/PCHG software mode", "Amiga AGA Dynamic HiRes/PCHG software mode",
				"Amiga OCS HAM5 (experimental)", "ZX Spectrum 8x8", "ZX Spectrum 8x1", "ZX Spectrum 8x2",
				"C64 - 2 colors per 8x8 block", "C64 - 2 colors per 8x1 block", "C64 - 2 colors per 8x2 block",
				"C64 - 4 colors per 4x8 block", "C64 - 4 colors per 4x1 block", "C64 - 4 colors per 4x2 block",
				"Commodore Plus/4 - 2 colors per 8x8 block", "Commodore Plus/4 - 2 colors per 8x2 block",
				"Commodore Plus/4 - 4 colors per 4x8 block", "Commodore Plus/4 - 4 colors per 4x2 block",
				"MSX screen 2 - 2 colors per 8x1 block", "MSX2+ screen 10 - 12499-color YJK+YAE (experimental)",
				"MSX2+ screen 12 - 19268-color YJK (experimental)", "Robotron KC85/4  - 2 colors per 8x1 block",
				"VGA fakemode (fake 18-bit mode)", "Color bit depth reducer", "Custom mode",
				"Interlaced - split to odd and even lines", "Atari 8-bit 5 colors per line",
				"Atari 8-bit 4 colors per line", "Oric - 2 colors per 6x1 block",
				"Acorn Archimedes VIDC1 256-color indexed", "Custom - 2 colors per 8x8 block" }));
		// Runs the mode listener for index 0, Amiga OCS HAM6, as the last step of construction,
		// when every component built above already exists.
		displayModeCombo.setSelectedIndex(0);
		JLabel modeLabel = new JLabel("Mode");
		modeLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		modeLabel.setBounds(10, 45, 90, 16);
		frame.getContentPane().add(modeLabel);
		browseSourceButton.addMouseListener(new RefreshListener(this));
	}


    /**
     * Colour-reduction helpers: channel quantisation, two-level ordered dithering and nearest-palette
     * searches. Palettes are flat int arrays of r,g,b triples, with entry i at 3*i.
     */
    // Snaps a channel value to the nearest of the 16 levels spaced 17 apart.
    int quantize2(int value) {
        // Values below 0 also give 0. Anything from 247 up, including values above 255, gives 255.
        // Each bucket spans 17 values, e.g. 25 gives 17 and 26 gives 34.
        if (value <= 8) {
            value = 0;
        } else if (value >= 9 && value <= 25) {
            value = 17;
        } else if (value >= 26 && value <= 42) {
            value = 34;
        } else if (value >= 43 && value <= 59) {
            value = 51;
        } else if (value >= 60 && value <= 76) {
            value = 68;
        } else if (value >= 77 && value <= 93) {
            value = 85;
        } else if (value >= 94 && value <= 110) {
            value = 102;
        } else if (value >= 111 && value <= 127) {
            value = 119;
        } else if (value >= 128 && value <= 144) {
            value = 136;
        } else if (value >= 145 && value <= 161) {
            value = 153;
        } else if (value >= 162 && value <= 178) {
            value = 170;
        } else if (value >= 179 && value <= 195) {
            value = 187;
        } else if (value >= 196 && value <= 212) {
            value = 204;
        } else if (value >= 213 && value <= 229) {
            value = 221;
        } else if (value >= 230 && value <= 246) {
            value = 238;
        } else if (value >= 247) {
            value = 255;
        }
        return value;
    }

    // Returns the index (0..31) of the closest entry in a fixed 32-level table.
    int nearestLevel32(int value) {
        // Entry 0 stays 0 from array initialisation. The others rise unevenly, by 7 to 11 per
        // step.
        int[] table = new int[32];
        table[1] = 11;
        table[2] = 21;
        table[3] = 31;
        table[4] = 40;
        table[5] = 49;
        table[6] = 57;
        table[7] = 66;
        table[8] = 74;
        table[9] = 83;
        table[10] = 91;
        table[11] = 99;
        table[12] = 108;
        table[13] = 116;
        table[14] = 124;
        table[15] = 132;
        table[16] = 140;
        table[17] = 148;
        table[18] = 156;
        table[19] = 163;
        table[20] = 171;
        table[21] = 179;
        table[22] = 187;
        table[23] = 194;
        table[24] = 202;
        table[25] = 210;
        table[26] = 217;
        table[27] = 225;
        table[28] = 232;
        table[29] = 240;
        table[30] = 248;
        table[31] = 255;
        int[] levels = table;
        int[] diffs = new int[levels.length];

        int i;
        for (i = 0; i < levels.length; ++i) {
            diffs[i] = Math.abs(value - levels[i]);
        }

        int best = 0;

        // Strict < keeps the lower index on ties, e.g. 16 is 5 away from both 11 and 21 and gives
        // 1.
        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        // Returns the table index, not the level value.
        return best;
    }

    /**
     * Rounds a channel value in 0..255 to a multiple of 4 in 0..252. Ties go down, e.g. 130 gives
     * 128 and 254 gives 252. The mask keeps only bits 2..7, so inputs outside 0..255 do not round
     * to a near value.
     */
    int nearestMultipleOf4(int value) {
        int lower = value & 252;
        int upper = (value & 252) + 4;
        // Caps the upper candidate so 252..255 can never produce 256.
        if (upper >= 256) {
            upper = 252;
        }

        int[] candidates = new int[]{lower, upper};
        int[] diffs = new int[candidates.length];

        int i;
        for (i = 0; i < candidates.length; ++i) {
            diffs[i] = Math.abs(value - candidates[i]);
        }

        int best = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        return candidates[best];
    }

    /**
     * Returns the level value nearest to value among count levels spread evenly over 0..255 and
     * truncated. For count 4 the levels are 0,85,170,255, and 128 gives 170 (42 away against 43).
     */
    int nearestSpacedLevel(int value, int count) {
        int[] levels = new int[count];
        // count 1 makes the step infinite; the single level becomes 0 and is always returned.
        double step = (double)255 / (double)(count - 1);

        int i;
        for (i = 0; i < count; ++i) {
            levels[i] = (int)(step * (double)i);
        }

        int[] diffs = new int[count];

        for (i = 0; i < levels.length; ++i) {
            diffs[i] = Math.abs(value - levels[i]);
        }

        int best = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int result = levels[best];
        return result;
    }

    // Matches against 2*count-1 levels; an odd match lies between two real levels and is
    // dithered by picking the lower or upper one.
    int ditherByParityXor(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        // Example with count 4: the fine levels are 0,42,85,127,170,212,255. Value 128 matches 127
        // (index 3, odd), so low is 85 and high is 170. Value 90 matches 85 (index 2) and returns
        // 85 on every pixel.
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // (x ^ y) & 1 is the parity of x+y. Pixels with an odd sum take low and the rest take
        // high, which gives a checkerboard.
        parity = (x ^ y) & 1;
        return parity == 1 ? low : high;
    }

    /**
     * Same level matching as ditherByParityXor. The dither variants differ only in how they choose
     * between low and high, so a change to the matching has to be repeated in each of them.
     */
    int ditherByParityEven(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Horizontal stripes: even rows take low and odd rows take high. A negative y gives -1
        // here and takes high.
        parity = y % 2;
        return parity == 0 ? low : high;
    }

    int ditherByParityOdd(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Reverse of ditherByParityEven: odd rows take low and every other row takes high.
        parity = y % 2;
        return parity == 1 ? low : high;
    }

    int ditherByModeIndex(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Depends on the selected list item, not on x or y, so the whole image gets one level.
        // getSelectedIndex returns -1 when nothing is selected, and -1 % 2 is -1, which takes
        // high.
        parity = this.batchList.getSelectedIndex() % 2;
        return parity == 0 ? low : high;
    }

    int ditherByParityI3(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Vertical stripes: even columns take low and odd columns take high.
        parity = x % 2;
        return parity == 0 ? low : high;
    }

    /**
     * Counts how many pixels map to each of the first min(colors.length/3, maxColors) entries.
     * Each pixel adds exactly one, so the counts total width*height.
     */
    int[] histogramByPalette(BufferedImage image, int[] colors, int maxColors) {
        int binCount = Math.min(colors.length / 3, maxColors);
        int[] counts = new int[binCount];
        byte channels = 4;
        WritableRaster raster = image.getRaster();
        int[] pixel = new int[channels];
        // Preset to 255 so entries the raster leaves unfilled still hold a value. getPixel writes
        // one entry per band, so images with up to 4 bands fit this array.
        pixel[0] = 255;
        pixel[1] = 255;
        pixel[2] = 255;
        pixel[3] = 255;

        for(int y = 0; y < image.getHeight(); ++y) {
            for(int x = 0; x < image.getWidth(); ++x) {
                raster.getPixel(x, y, pixel);
                // The returned index must be below counts.length, or the increment throws.
                int index = this.nearestIndex(pixel[0], pixel[1], pixel[2], colors, counts.length, false);
                ++counts[index];
            }
        }

        return counts;
    }

    /**
     * Scans all paletteSize entries and keeps the lowest index on ties. With paletteSize 0 it
     * computes nothing and returns 0.
     */
    int nearestPaletteIndex(int r, int g, int b, int[] colors, boolean mode, double[] weights, double[] bias) {
        double[] distances = new double[this.paletteSize];

        for(int i = 0; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode, weights, bias);
        }

        int best = 0;

        for(int i = 0; i < this.paletteSize; ++i) {
            if (distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    /**
     * Entries below start are never computed or read.
     */
    int nearestPaletteIndexFrom(int r, int g, int b, int[] colors, boolean mode, double[] weights, double[] bias, int start) {
        double[] distances = new double[this.paletteSize];

        for(int i = start; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode, weights, bias);
        }

        // best starts at start even when ehb excludes that index, so it is returned unless
        // an accepted entry is strictly closer.
        int best = start;

        for(int i = start; i < this.paletteSize; ++i) {
            // && binds tighter than ||. With ehb and start 16, the accepted indexes are
            // 16..31 and 48 upward.
            if ((!this.ehb || i < 32 && i >= start || i >= start + 32) && distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    int nearestPaletteIndexPlain(int r, int g, int b, int[] colors, boolean mode) {
        double[] distances = new double[this.paletteSize];

        int i;
        for(i = 0; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode);
        }

        int best = 0;

        for(i = 0; i < this.paletteSize; ++i) {
            if (distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    int nearestPaletteIndexPlainFrom(int r, int g, int b, int[] colors, boolean mode, int start) {
        double[] distances = new double[this.paletteSize];

        for(int i = start; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode);
        }

        int best = start;

        for(int i = start; i < this.paletteSize; ++i) {
            if ((!this.ehb || i < 32 && i >= start || i >= start + 32) && distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    /**
     * The caller supplies the distances buffer. It must have at least paletteSize entries, and
     * entries from start onward are overwritten on every call.
     */
    int nearestPaletteIndexCached(int r, int g, int b, int[] colors, boolean mode, double[] distances, int start) {
        for(int i = start; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode);
        }

        int best = start;

        for(int i = start; i < this.paletteSize; ++i) {
            if ((!this.ehb || i < 32 && i >= start || i >= start + 32) && distances[i] < distances[best]) {
                best = i;
            }
        }

        return best;
    }

    // Finds the palette pair whose 50/50 mix is closest to the colour; the darker one
    // is returned on one checkerboard parity, the brighter one on the other.
    int bestPairIndex(int r, int g, int b, int[] colors, int maxColors, int x, int y) {
        double sum = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = 0;
        int second = 0;
        // limit counts ints, not entries, so maxColors must not exceed colors.length/3.
        int limit = Math.min(maxColors, colors.length);

        for(int i = 0; i < limit; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = 0; j < limit; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                // i >= j tests each unordered pair once, including a colour paired with itself,
                // whose mix is that colour. 16 colours give 136 pairs per call.
                if (i >= j) {
                    // The mix averages squared channels, so it is brighter than the plain mean: 0
                    // and 255 give 180, not 127.
                    int mixR = (int)Math.sqrt(0.5 * (double)r1 * (double)r1 + 0.5 * (double)r2 * (double)r2);
                    int mixG = (int)Math.sqrt(0.5 * (double)g1 * (double)g1 + 0.5 * (double)g2 * (double)g2);
                    int mixB = (int)Math.sqrt(0.5 * (double)b1 * (double)b1 + 0.5 * (double)b2 * (double)b2);
                    double distance = this.paletteDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        first = i;
                        second = j;
                    }
                }
            }
        }

        int swap = 0;
        // Compares Rec. 601 luma so that first ends up the darker entry. On equal luma the order
        // is unchanged.
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
        }

        // & binds tighter than ^, so this is (x&1)^(y&1).
        return (x & 1 ^ y & 1) == 1 ? first : second;
    }

    /**
     * Same as bestPairIndex, limited to indexes from start, with the ehb filter applied to
     * both members of a pair.
     */
    int bestPairIndexFrom(int r, int g, int b, int[] colors, int maxColors, int x, int y, int start) {
        double sum = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = start;
        int second = start;
        int limit = Math.min(maxColors, colors.length);

        for(int i = start; i < limit; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = start; j < limit; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                if (i >= j && (!this.ehb || (i < 32 && i >= start || i >= start + 32) && (j < 32 && j >= start || j >= start + 32))) {
                    int mixR = (int)Math.sqrt(0.5 * (double)r1 * (double)r1 + 0.5 * (double)r2 * (double)r2);
                    int mixG = (int)Math.sqrt(0.5 * (double)g1 * (double)g1 + 0.5 * (double)g2 * (double)g2);
                    int mixB = (int)Math.sqrt(0.5 * (double)b1 * (double)b1 + 0.5 * (double)b2 * (double)b2);
                    double distance = this.paletteDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        first = i;
                        second = j;
                    }
                }
            }
        }

        int swap = 0;
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
        }

        return (x & 1 ^ y & 1) == 1 ? first : second;
    }

    /**
     * Alternates by row instead of checkerboard: odd y gives the darker entry, and even or
     * negative y gives the brighter one.
     */
    int bestPairIndexByParity(int r, int g, int b, int[] colors, int maxColors, int x, int y, int start) {
        double sum = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = start;
        int second = start;
        int limit = Math.min(maxColors, colors.length);

        for(int i = start; i < limit; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = start; j < limit; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                if (i >= j && (!this.ehb || (i < 32 && i >= start || i >= start + 32) && (j < 32 && j >= start || j >= start + 32))) {
                    int mixR = (int)Math.sqrt(0.5 * (double)r1 * (double)r1 + 0.5 * (double)r2 * (double)r2);
                    int mixG = (int)Math.sqrt(0.5 * (double)g1 * (double)g1 + 0.5 * (double)g2 * (double)g2);
                    int mixB = (int)Math.sqrt(0.5 * (double)b1 * (double)b1 + 0.5 * (double)b2 * (double)b2);
                    double distance = this.paletteDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        first = i;
                        second = j;
                    }
                }
            }
        }

        int swap = 0;
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
        }

        return y % 2 == 1 ? first : second;
    }

    // Like bestPairIndex, but also tries 25/75 and 75/25 mixes of each pair.
    int bestBlendPairIndex(int r, int g, int b, int[] colors, int colorCount, int x, int y) {
        double sum = 0.0;
        double sum2 = 0.0;
        double sum3 = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = 0;
        int second = 0;
        int weight = 50;

        // colorCount is not capped here, so colors must hold 3*colorCount ints.
        for(int i = 0; i < colorCount; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = 0; j < colorCount; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                if (i >= j) {
                    // Integer division happens before sqrt. 0 and 255 give 32512, whose square
                    // root truncates to 180.
                    int mixR = (int)Math.sqrt((r1 * r1 + r2 * r2) / 2);
                    int mixG = (int)Math.sqrt((g1 * g1 + g2 * g2) / 2);
                    int mixB = (int)Math.sqrt((b1 * b1 + b2 * b2) / 2);
                    double half = this.blendDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    // The quarter mix is three parts of colour i and one part of colour j. For 255
                    // and 0 it gives 220.
                    double quarter = this.blendDistance(r, g, b, (int)Math.sqrt((3 * r1 * r1 + r2 * r2) / 4), (int)Math.sqrt((3 * g1 * g1 + g2 * g2) / 4), (int)Math.sqrt((3 * b1 * b1 + b2 * b2) / 4), r1, g1, b1, r2, g2, b2, 0.25);
                    double threeQuarter = this.blendDistance(r, g, b, (int)Math.sqrt((r1 * r1 + 3 * r2 * r2) / 4), (int)Math.sqrt((g1 * g1 + 3 * g2 * g2) / 4), (int)Math.sqrt((b1 * b1 + 3 * b2 * b2) / 4), r1, g1, b1, r2, g2, b2, 0.75);
                    // Strict < with half tested first means exact ties prefer 50, then 25, then
                    // 75. A colour paired with itself always gets 50.
                    if (half < bestDistance) {
                        bestDistance = half;
                        first = i;
                        second = j;
                        weight = 50;
                    }

                    if (quarter < bestDistance) {
                        bestDistance = quarter;
                        first = i;
                        second = j;
                        weight = 25;
                    }

                    if (threeQuarter < bestDistance) {
                        bestDistance = threeQuarter;
                        first = i;
                        second = j;
                        weight = 75;
                    }
                }
            }
        }

        int swap = 0;
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
            // After the swap the weight is relabelled so it still describes the same mix. 25 means
            // mostly first and 75 means mostly second.
            if (weight == 25) {
                weight = 75;
            } else if (weight == 75) {
                weight = 25;
            }
        }

        // second appears only where x and y are both even, one pixel in four, so first covers
        // three quarters of the area.
        if (weight == 25) {
            int xParity = x % 2;
            int yParity = y % 2;
            return xParity == 0 && yParity == 0 ? second : first;
        } else if (weight == 75) {
            int xParity = x % 2;
            int yParity = y % 2;
            return xParity == 1 && yParity == 0 ? first : second;
        } else {
            return ((x ^ y) & 1) == 1 ? first : second;
        }
    }


	// HAM conversion: palette pair search and dithering against a palette
	// returns one palette index for this pixel, alternating between the best pair by the best blend ratio
	int findBestPairIndex(int r, int g, int b, int[] palette, int colors, int x, int y, int paletteBase){
		double bbHalf =0;
		double bbThird =0;
		double bbThreeFourth =0;
		double best = Double.MAX_VALUE;
		// If no pair passes the filter, both indexes stay at paletteBase.
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);
		int mode = 50;
		for (int ia=paletteBase; ia<colors; ia++){
			int xr = palette[(ia)*3];
			int xg = palette[(ia)*3+1];
			int xb = palette[(ia)*3+2];

			for (int ib=paletteBase; ib<colors; ib++){
				int yr = palette[(ib)*3]   ;
				int yg = palette[(ib)*3+1] ;
				int yb = palette[(ib)*3+2] ;
				// ia >= ib visits each unordered pair once. It includes an entry paired with
				// itself, which stands for that entry alone.
				if (ia>=ib)  {
					// in ehb mode only indexes below 32 (from paletteBase) or from paletteBase+32 up are used
					if (!ehb || (((ia<32)&&(ia>=paletteBase))|| (ia>= paletteBase+32))   && ( ((ib<32)&&(ib>=paletteBase))|| (ib>= paletteBase+32))) {
						// blends of the pair at 1/2, 1/4 and 3/4, each channel a root mean square of the two entries
						double bb = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +yr*yr)/2), (int)Math.sqrt((xg*xg +yg*yg)/2),(int)Math.sqrt((xb*xb +yb*yb)/2),  xr,xg,xb,yr,yg,yb,.5);
						// The sum is divided as an int before the root. For 255 and 0 this gives
						// 3*65025 = 195075, /4 = 48768, root 220.8, cast to 220.
						double bb1 = blendDistance(r,g,b, (int)Math.sqrt((3*xr*xr +yr*yr)/4), (int)Math.sqrt((3*xg*xg +yg*yg)/4),(int)Math.sqrt((3*xb*xb +yb*yb)/4), xr,xg,xb,yr,yg,yb,.25);
						double bb2 = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +3*yr*yr)/4), (int)Math.sqrt((xg*xg +3*yg*yg)/4),(int)Math.sqrt((xb*xb +3*yb*yb)/4), xr,xg,xb,yr,yg,yb,.75);

						// Ties keep the earlier pair, and within one pair mode 50 wins a tie over
						// 25 and 75, because every test is strict.
						if (bb < best) {best = bb;  bestIa = ia;bestIb = ib; mode = 50;}
						if (bb1 < best) {best = bb1;  bestIa = ia;bestIb = ib;  mode = 25;}
						if (bb2 < best) {best = bb2;  bestIa = ia;bestIb = ib;  mode = 75;}

					}}
			}

		}


		//gets the luma of both entries
		double blume = 0.299*this.palette[(bestIb)*3]   +0.587*this.palette[(bestIb)*3+1] +0.114*this.palette[(bestIb)*3+2];
		double alume = .299*this.palette[(bestIa)*3] + .587*this.palette[(bestIa)*3+1] +0.114*this.palette[(bestIa)*3+2];

		// keep the lighter entry second
		int temp;
		// Swapping the pair also swaps modes 25 and 75, so the weight stays with the same entry.
		// Mode 25 weights the first entry 3/4, mode 75 weights the second 3/4, and mode 50 is a
		// checkerboard.
		if (blume <alume ){ temp = bestIb;bestIb =bestIa;bestIa =temp;
		// After this, mode 25 shows the second entry on one pixel in four, at even x and even y,
		// e.g. (0,0) and (2,0) but not (1,0). Mode 75 shows the first entry only at odd x and even
		// y.
		if (mode ==25) mode = 75; else if (mode ==75) mode = 25;}
		//flip mode

		if (mode == 25)
			return (x%2==0) &&(y%2==0)? bestIb : bestIa;
		else if (mode == 75)	return (x%2==1) &&(y%2==0)? bestIa : bestIb;
		else return (((x^y)&1) == 1? bestIa : bestIb);
	}


	// gets the best pair of palette entries from paletteBase up, packed as first index << 8 | second index
	int findBestPairPacked(int r, int g, int b, final int[] palette, int colors, int x, int y, int paletteBase){
		double best = Double.MAX_VALUE;
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);

		for (int ia=paletteBase; ia< Math.min(colors, palette.length); ia++){
			int xr = palette[(ia)*3]   ;
			int xg = palette[(ia)*3+1] ;
			int xb = palette[(ia)*3+2];

			for (int ib=paletteBase; ib<Math.min( colors, palette.length); ib++){
				int yr = palette[(ib)*3]   ;
				int yg = palette[(ib)*3+1] ;
				int yb = palette[(ib)*3+2];
				if (ia>=ib)  {

					// && binds tighter than ||, so with ehb set both indexes must lie in
					// paletteBase..31 or at paletteBase+32 and above. With paletteBase 1, indexes
					// 1 to 31 and 33 up pass, but 32 does not.
					if (!ehb || (((ia<32)&&(ia>=paletteBase))|| (ia>= paletteBase+32))   && ( ((ib<32)&&(ib>=paletteBase))|| (ib>= paletteBase+32))) { 
					// Here the halves are taken as doubles, so no integer division truncates
					// before the root.
					double bb = paletteDistance(r,g,b, (int)Math.sqrt(( .5*xr*xr + .5*yr*yr )), (int)Math.sqrt((.5*xg*xg + .5*yg*yg)),(int)Math.sqrt((.5*xb*xb + .5*yb*yb)),  xr,xg,xb,yr,yg,yb, .5);
							
						if (bb < best) {best = bb;  bestIa = ia;bestIb = ib;
						}

					}}
			}

		}

		// Both indexes must stay below 256 to fit their bytes. bestIa >= bestIb always, since only
		// pairs with ia >= ib are kept.
		return  (bestIa<< 8 )| (bestIb) ;
	}
	// returns the mode (25, 50 or 75) in the third byte, the second index in the second byte and the first index in the low byte
	int findBestPairMode(int r, int g, int b, final int[] lpalette, int colors, int x, int y, int paletteBase){
		double bbHalf =0;
		double bbThird =0;
		double bbThreeFourth =0;
		double best = Double.MAX_VALUE;
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);
		int mode = 50;
		for (int ia=paletteBase; ia<colors; ia++){
			int xr = lpalette[(ia)*3]   ;
			int xg = lpalette[(ia)*3+1] ;
			int xb = lpalette[(ia)*3+2];

			for (int ib=paletteBase; ib<colors; ib++){
				int yr = lpalette[(ib)*3]   ;
				int yg = lpalette[(ib)*3+1] ;
				int yb = lpalette[(ib)*3+2];
				if (ia>=ib)  {

					if (!ehb || (((ia<32)&&(ia>=paletteBase))|| (ia>= paletteBase+32))   && ( ((ib<32)&&(ib>=paletteBase))|| (ib>= paletteBase+32))) {
						// blends of the pair at 1/2, 1/4 and 3/4, each channel a root mean square of the two entries
						double bb = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +yr*yr)/2), (int)Math.sqrt((xg*xg +yg*yg)/2),(int)Math.sqrt((xb*xb +yb*yb)/2),  xr,xg,xb,yr,yg,yb,.5);
						double bb1 = blendDistance(r,g,b, (int)Math.sqrt((3*xr*xr +yr*yr)/4), (int)Math.sqrt((3*xg*xg +yg*yg)/4),(int)Math.sqrt((3*xb*xb +yb*yb)/4), xr,xg,xb,yr,yg,yb,.25);
						double bb2 = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +3*yr*yr)/4), (int)Math.sqrt((xg*xg +3*yg*yg)/4),(int)Math.sqrt((xb*xb +3*yb*yb)/4), xr,xg,xb,yr,yg,yb,.75);

						if (bb < best) {best = bb;  bestIa = ia;bestIb = ib; mode = 50;}
						if (bb1<best) {best = bb1;  bestIa = ia;bestIb = ib;  mode = 25;}
						if (bb2<best) {best = bb2;  bestIa = ia;bestIb = ib;  mode = 75;}

					}}
			}

		}

		// The byte order here is the reverse of findBestPairPacked, with the first index in the
		// low byte. For example, mode 75, second 3 and first 7 give 0x4B0307.
		return  ( mode << 16) | (bestIb<< 8 )| (bestIa) ;
	}

	// returns the best pair by blend distance plus pairCost, packed as first index << 8 | second index
	int findBestPairCost(int r, int g, int b, int[] palette, int colors, int x, int y, double[][] pairCost, int paletteBase){
		double best = Double.MAX_VALUE;
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);

		for (int ia=paletteBase; ia< colors; ia++){
			int xr = palette[(ia)*3]   ;
			int xg = palette[(ia)*3+1] ;
			int xb = palette[(ia)*3+2];

			for(int ib=paletteBase; ib<colors; ib++){

				int yr = palette[(ib)*3]   ;
				int yg = palette[(ib)*3+1] ;
				int yb = palette[(ib)*3+2];
				if (ia>=ib)  {

					// in ehb mode only indexes below 32 (from paletteBase) or from paletteBase+32 up are used
					if ((!ehb) || ((( ia<32 ) && (ia>= paletteBase)) || ia>=paletteBase+ 32 ) && ((( ib<32 ) && (ib>= paletteBase)) || (ib>=paletteBase+ 32 ))){

							// Here the blend is the plain integer mean of the two entries, not a
							// root mean square as in the other searches.
							double dist = plainDistance(r,g,b,(xr+yr)/2, (xg+yg)/2, (xb+yb)/2, xr,xg,xb,yr,yg,yb,.5);// distance to the pair's blend
							// Only pairCost[ia][ib] with ia >= ib is read, so only the lower
							// triangle and the diagonal matter. The array must be at least colors
							// by colors.
							dist = dist +  pairCost[ia][ib];
							if (dist < best) {best = dist;  bestIa = ia;bestIb = ib;	}
					}

				}
			}
		}

		return  (bestIa<< 8 ) | (bestIb) ;
	}

	// normal dithering
	int ditherPalette(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		// The range 0..1 maps to a diffuse of 0..0.2, so a dither of 1.0 gives 0.2.
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			// Each target is the input plus a scaled share of the error left by all earlier picks,
			// so later picks are pushed toward what earlier ones missed.
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			// The fed-back error can push the target past either end, so each channel is clamped
			// to 0..255.
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			// colorSize must be above 0, or the % throws ArithmeticException. The start value is
			// kept only if no entry scores below 1e99.
			int bestIndex = i%colorSize;
			for (int ii=0; ii<colorSize; ii++){
				double da=(cascading==0)?
						colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
							colorDifference( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
				if (da<best){best = da; bestIndex = ii;}
			}
			order[i] = bestIndex;

			// The error is summed unscaled. diffuse is applied only when forming the next target.
			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		// The comparator is built over the luma table. Sorting changes only the order of the 64
		// picks, not which picks were made.
		Arrays.sort(order, new ArrayIndexComparator( this,luma));

		// pick the entry at this pixel's Bayer threshold
		int index = bayer8[(x&7) + ((y&7)<<3)] ;
		// bayer8 values must lie in 0..63 to index order. The cell is row-major: x=10, y=3 reads
		// cell 2+24 = 26.
		return order[index];
	}

	// normal dithering, modified for OCS only

	int ditherPaletteFrom(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither, int paletteBase){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		for (int i=0; i<64; i++){
			int[] bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			// If ehb excludes every entry from paletteBase up, bestIndex stays i%colorSize.
			// That index can lie below paletteBase or in the excluded range.
			int bestIndex = i%colorSize;
			for (int ii=paletteBase; ii<colorSize; ii++){
				// index less than 32, or from the +32 index up
				if (!ehb || (((ii<32)&& (ii>=paletteBase))|| (ii>= paletteBase+32)))   {
					double da=(cascading==0)?
							colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
								colorDifference( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
						if (da<best){best = da; bestIndex = ii;}
				}
			}
			order[i] = bestIndex;

			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		Arrays.sort(order, new ArrayIndexComparator2( this,luma));
		// pick the entry at this pixel's Bayer threshold
		int index = bayer8[(x&7) + ((y&7)<<3)] ;
		return order[index];
	}

	// dithers like ditherPaletteFrom, but returns the root mean square colour of the 64 picks, packed r | g << 8 | b << 16

	int ditherMeanFrom(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither, int paletteBase){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		// The sums of squares are at most 64 * 255 * 255 = 4,161,600, well within int.
		int rt =0;int gt = 0;int bt = 0;
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int bestColor[];

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=paletteBase; ii<colorSize; ii++){
				if (!ehb || (((ii<32)&& (ii>=paletteBase))|| (ii>= paletteBase+32)))   {
					double da=(cascading==0)?
							colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
								colorDifference( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
						if (da<best){best = da; bestIndex = ii;}
				}
			}
			order[i] = bestIndex;

			int r1 = mypalette[bestIndex*3];
			int g1 = mypalette[bestIndex*3 + 1];
			int b1 = mypalette[bestIndex*3+2];
			sum[0] += (r - r1); // accumulate the remaining difference
			sum[1] += (g - g1);
			sum[2] += (b - b1);
			// sums square values of the colours picked for the 64 cells
			rt +=		r1 * r1;						
			gt +=		g1 * g1;						
			bt += b1 * b1;						

		}

		// root mean square of each channel
		rt =	( + (int) Math.sqrt(rt/64. ));
		// The root mean square leans toward brighter picks. 32 picks of 255 and 32 of 0 give
		// root(32512.5) = 180, not 127.
		gt =		  (int) Math.sqrt(gt/64. );						
		bt =		  (int) Math.sqrt(bt/64. );						


		// Each channel root is at most 255, so each fits its byte. Red sits in the low byte and
		// blue in the third, unlike the usual 0xRRGGBB layout.
		return ( rt | (gt << 8) | (bt << 16)) ;

	}
	// ordered dithering with the 4x4 Bayer matrix

	int ditherOrdered(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither){


		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=0; ii<colorSize; ii++){
				double da=(cascading==0)?
						colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
							colorDifference( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
				if (da<best){best = da; bestIndex = ii;}
			}
			order[i] = bestIndex;

			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		Arrays.sort(order, new ArrayIndexComparator3( this,luma));

		// pick the entry at this pixel's Bayer threshold, spread over the 64 sorted picks
		int index = bayer4[(x&3) + ((y&3)<<2)] ;
		// bayer4 values must lie in 0..15. Times 4 they land on every fourth sorted pick, 0 to 60,
		// so picks 61 to 63 are never returned.
		return order[index*4];
	}

	// ordered dithering with the 4x4 Bayer matrix, from paletteBase up

	int ditherOrderedFrom(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither, int paletteBase){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=paletteBase; ii<colorSize; ii++){
				if (!ehb || (((ii<32)&& (ii>=paletteBase))|| (ii>= paletteBase+32)))   {
					double da=(cascading==0)?
							colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
								colorDifference( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
						if (da<best){best = da; bestIndex = ii;}
				}
			}
			order[i] = bestIndex;

			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		Arrays.sort(order, new ArrayIndexComparator4( this,luma));

		// pick the entry at this pixel's Bayer threshold, spread over the 64 sorted picks
		int index = bayer4[(x&3) + ((y&3)<<2)] ;
		// As in ditherOrdered, only every fourth sorted pick can be returned.
		return order[index*4];
	}
	// ordered dithering with the plain distance and full diffusion
	int ditherOrderedDefault(int r, int g, int b, int[] mypalette, int colorSize, int x, int y){
		// cascading 0 selects colorDistance, and a dither of 1.0 gives a diffuse of 0.2.
		return ditherOrdered(  r,   g,   b,  mypalette,  colorSize,  x,  y,  0,  1.0) ;
	}

	// dithers like ditherPalette, but returns the root mean square colour of the 64 picks, packed r | g << 8 | b << 16
	int ditherMean(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither){

		Integer[] order = new Integer[64]; 
		int rt =0;int gt = 0;int bt = 0;
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma
		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=0; ii<colorSize; ii++){
				double da=(cascading==0)?
						colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
							colorDifference( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
					if (da<best){best = da; bestIndex = ii;}
			}
			order[i] = bestIndex;

			int r1 = mypalette[bestIndex*3];
			int g1 = mypalette[bestIndex*3 + 1];
			int b1 = mypalette[bestIndex*3+2];
			sum[0] += (r - r1); // accumulate the remaining difference
			sum[1] += (g - g1);
			sum[2] += (b - b1);
			// sums square values of the colours picked for the 64 cells
			rt +=		r1 * r1;						
			gt +=		g1 * g1;						
			bt += b1 * b1;						


		}
		// root mean square of each channel
		rt =	( + (int) Math.sqrt(rt/64. ));
		gt =		  (int) Math.sqrt(gt/64. );						
		bt =		  (int) Math.sqrt(bt/64. );						

		// This uses the same packing as ditherMeanFrom, with red in the low byte.
		return ( rt | (gt << 8) | (bt << 16)) ;

	}


	/**
	 * These are colour matching and dithering helpers. Which metric and Lab scaling they use depends
	 * on the mode flags set on this instance.
	 */
	/**
	 * Mean-colour dithering over 64 steps of error diffusion, searching the
	 * palette from the given offset. Returns the packed mean colour (0xBBGGRR).
	 */
	int ditherBlendColor(int r, int g, int b, int pal[], int colors, int diffuse, int ham8, int dverid, double ratio, int offs) {
		int q = 64;
		Integer matrix[] = new Integer[q];
		int i, j, rxy, rr, rg, rb, idx, sL[] = new int[colors], err[] = new int[3];
		double thres = 0.095d, pmin, n;

		int vector[] = new int[3];
		for (i = 0; i < colors; ++i) {
			sL[i] = 299 * pal[3 * i]
					+ 587 * pal[3 * i + 1]
					+ 114 * pal[3 * i + 2];
		}

		if (ratio >= 0d && ratio <= 1d) {
			// ratio 1 gives thres 0.2. Values outside 0..1 keep 0.095.
			thres = ratio / 5d;
		}
		rxy = rr = rg = rb = idx = 0;
		for (i = 0; i < q; ++i) {
			vector[0] = (int) (r + thres * (double) err[0]);
			vector[1] = (int) (g + thres * (double) err[1]);
			vector[2] = (int) (b + thres * (double) err[2]);
			// The clamp keeps the probe colour in 0..255, even when the accumulated error grows
			// large.
			if (vector[0] < 0) {
				vector[0] = 0;
			} else if (vector[0] > 255) {
				vector[0] = 255;
			}
			if (vector[1] < 0) {
				vector[1] = 0;
			} else if (vector[1] > 255) {
				vector[1] = 255;
			}
			if (vector[2] < 0) {
				vector[2] = 0;
			} else if (vector[2] > 255) {
				vector[2] = 255;
			}
			pmin = (double) 1.0e99;
			idx = i % colors;
			for (j = offs; j < colors; ++j) {
				// With ehb set, entries from 32 up to offs+31 are skipped. For example,
				// offs 4 skips 32..35. idx keeps i % colors when no entry passes.
				if (!ehb || (j < 32 && j >= offs) || j >= offs + 32) {

					if (dverid == 0)
						n = colorDifference(pal[3 * j], pal[3 * j + 1], pal[3 * j + 2], vector[0], vector[1],
								vector[2]);
					else
						n = colorDistance(pal[3 * j], pal[3 * j + 1], pal[3 * j + 2], vector[0], vector[1],
								vector[2]);

					if (n < pmin) {
						pmin = n;
						idx = j;
					}
				}
			}
			matrix[i] = idx;
			rxy = pal[3 * idx];
			rr += rxy * rxy;
			rxy = pal[(3 * idx) + 1];
			rg += rxy * rxy;
			rxy = pal[(3 * idx) + 2];
			rb += rxy * rxy;
			// Each step adds the target's shortfall from the pick, so later steps lean toward the
			// side that is still under-represented.
			err[0] += (int) ((r - (int) pal[3 * idx]));
			err[1] += (int) ((g - (int) pal[3 * idx + 1]));
			err[2] += (int) ((b - (int) pal[3 * idx + 2]));
		}

		// This is the root mean square of the chosen components, not their plain mean. If red
		// picks 0 for 32 steps and 255 for 32, rr = 32*65025, and sqrt(2080800/64) gives 180
		// rather than 127. The int sums stay below 64*65025 = 4161600.
		rr = (int) Math.sqrt(rr / (double) q);
		rg = (int) Math.sqrt(rg / (double) q);
		rb = (int) Math.sqrt(rb / (double) q);
		return (rb << 16) | (rg << 8) | rr;
	}

	int dither(int r, int g, int b, int pal[], int colors, int diffuse, int ham8) {
		return ditherMean(r, g, b, pal, colors, diffuse, ham8, 0, 1.0d);
	}

	int nearestIndex(int r, int g, int b, int pal[], int colors, boolean aga256) {
		int i, idx = 0;
		double[] dists = new double[colors];
		for (i = 0; i < colors; i++) {
			dists[i] = colorDistance(r, g, b, pal[3 * i], pal[3 * i + 1],
					pal[3 * i + 2], aga256);
		}
		for (i = 0; i < colors; i++) {
			// The strict comparison keeps the lowest index on ties. With colors 0 this returns 0.
			if (dists[i] < dists[idx]) {
				idx = i;
			}
		}
		return idx;
	}

	int nearestIndexFrom(int r, int g, int b, int pal[], int colors, boolean aga256, int offs) {
		int i, idx = offs;
		double[] dists = new double[colors];
		for (i = offs; i < colors; i++) {
			dists[i] = colorDistance(r, g, b, pal[3 * i], pal[3 * i + 1],
					pal[3 * i + 2], aga256);
		}
		// Ties keep the lower index. idx starts at offs, so offs is returned when no allowed entry
		// is strictly closer, even if offs is itself excluded.
		for (i = offs; i < paletteSize; i++) {
			if (!ehb || (i < 32 && i >= offs) || i >= offs + 32) {
				if (dists[i] < dists[idx]) {
					idx = i;
				}
			}
		}
		return idx;
	}

	/**
	 * labL, labA and labB must hold at least paletteSize entries from toLab. On return labc holds
	 * the Lab of the input, and color2 holds the last entry compared.
	 */
	int nearestLabIndex(int r, int g, int b, double labc[], double color2[]) {
		int i, idx = 0;
		double dists[] = new double[paletteSize];
		toLab(r, g, b, labc);
		for (i = 0; i < paletteSize; i++) {
			color2[0] = labL[i];
			color2[1] = labA[i];
			color2[2] = labB[i];
			dists[i] = labDifference(labc, color2);
		}
		for (i = 0; i < paletteSize; i++) {
			if (dists[i] < dists[idx]) {
				idx = i;
			}
		}
		return idx;
	}

	int nearestLabIndexFrom(int r, int g, int b, double labc[], double color2[], int offs) {
		int i, idx = offs;
		double dists[] = new double[paletteSize];
		toLab(r, g, b, labc);
		for (i = offs; i < paletteSize; i++) {
			color2[0] = labL[i];
			color2[1] = labA[i];
			color2[2] = labB[i];
			dists[i] = labDifference(labc, color2);
		}
		for (i = offs; i < paletteSize; i++) {
			if (!ehb || (i < 32 && i >= offs) || i >= offs + 32) {
				if (dists[i] < dists[idx]) {
					idx = i;
				}
			}
		}
		return idx;
	}

	/**
	 * lab1 and lab2 are scratch buffers that get overwritten. Each must hold at least 3 doubles.
	 */
	double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean approx, double lab1[], double lab2[]) {

		// Branch order matters: blockSize 2 with approx false is caught here, so the CIE94 branch
		// below only sees blockSize 2 with approx true. Branches return on different scales
		// (squared Lab, CIE94 or CIEDE2000 terms, or a root RGB distance), so compare results only
		// under one flag setting.
		if (((ham6 || ham8 || reversed) && alternatePaletteFlag == 1
				&& (blockSize == 1 || (blockSize == 2 && !approx))) || ham10) {
			// plain distance in Lab space
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del;
			// Entry needs blockSize 1 or 2 or ham10, so this branch returns the squared
			// Lab distance.
			if (blockSize == 0 && !ham10) {
				del = Math.sqrt((lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]));
			} else {
				del = (lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]);
			}
			return del;
		}
		if ((ham6 || ham8 || reversed)
				&& alternatePaletteFlag == 1 && blockSize == 2) {
			// CIE94-style difference
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del = 1d, l1, l2, A1, A2, C1, C2, delL, delC, delH, mC, kL = 1d, kC = 0.045d,
					kH = 0.015d;
			l1 = lab1[0];
			A1 = lab1[1];
			C1 = Math.sqrt(Math.pow(lab1[1], 2d) + Math.pow(lab1[2], 2d));
			l2 = lab2[0];
			A2 = lab2[1];
			C2 = Math.sqrt(Math.pow(lab2[1], 2d) + Math.pow(lab2[2], 2d));
			delL = l2 - l1;
			delC = C2 - C1;
			delH = Math.pow(A1 - A2, 2d) + Math.pow(lab1[2] - lab2[2], 2d) - Math.pow(delC, 2d);
			delH = delH < 0d ? 0d : Math.sqrt(delH);
			// kC and kH are weighted by the first colour's chroma, so swapping the two colours can
			// change the result. No square root is taken.
			mC = Math.pow(delL / (kL * del), 2d) + Math.pow(delC / (1d + kC * C1), 2d)
					+ Math.pow(delH / (1d + kH * C1), 2d);
			mC = mC < 0d ? 0d : mC;

			return mC;
		}
		if ((ham6 || reversed)
				&& (alternatePaletteFlag == 1 && blockSize == 3)) {
			// CIEDE2000 difference (squared)
			double kL = 1d, kC = 1d, kH = 1d, a1, a2, C, C7, G, C1, C2, h1, h2, delL, delC, del, delh, delH, Lbar,
					Cbar, Cbar7, hbar, dL2, SL, SC, SH, T, hT, delT, RC, RT, tL, tC, tH;
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			C = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]))
					/ 2d;
			// C7 = C^3 * (C^3 * C) = C^7.
			C7 = C * C * C;
			C7 = C7 * (C7 * C);
			// 6.103515625E9 is 25^7
			G = 0.5d * (1d - Math.sqrt(C7 / (C7 + 6.103515625E9)));
			a1 = (1d + G) * lab1[1];
			a2 = (1d + G) * lab2[1];
			C1 = Math.sqrt(a1 * a1 + lab1[2] * lab1[2]);
			C2 = Math.sqrt(a2 * a2 + lab2[2] * lab2[2]);
			// Hues are in degrees, normalised to 0..360.
			h1 = (Math.atan2(lab1[2], a1) * 180d / Math.PI + 360d) % 360d;
			h2 = (Math.atan2(lab2[2], a2) * 180d / Math.PI + 360d) % 360d;
			delL = lab2[0] - lab1[0];
			delC = C2 - C1;
			del = Math.abs(h1 - h2);
			// A zero chroma makes hue undefined, so the hue difference and mean hue are forced to
			// 0.
			if (C1 * C2 == 0) {
				delh = 0;
			} else if (del <= 180d) {
				delh = h2 - h1;
			} else if (del > 180d && h2 <= h1) {
				delh = h2 - h1 + 360d;
			} else {
				delh = h2 - h1 - 360d;
			}
			// Dividing by 360 gives half of delh, in radians.
			delH = 2d * Math.sqrt(C1 * C2) * Math.sin(delh * Math.PI / 360d);
			Lbar = (lab1[0] + lab2[0]) / 2d;
			Cbar = (C1 + C2) / 2d;
			if (C1 * C2 == 0) {
				hbar = 0d;
			} else if (del <= 180d) {
				hbar = (h1 + h2) / 2d;
			} else if (del > 180d && (h1 + h2) < 360d) {
				hbar = (h1 + h2 + 360d) / 2d;
			} else {
				hbar = (h1 + h2 - 360d) / 2d;
			}
			dL2 = (Lbar - 50d) * (Lbar - 50d);
			SL = 1d + 0.015 * dL2 / Math.sqrt(20d + dL2);
			SC = 1d + 0.045 * Cbar;
			T = 1d - 0.17 * Math.cos(toRadians(hbar - 30d)) + 0.24 * Math.cos(toRadians(hbar * 2d))
					+ 0.32 * Math.cos(toRadians(hbar * 3d + 6d)) - 0.2 * Math.cos(toRadians(hbar * 4d - 63d));
			SH = 1d + 0.015 * T * Cbar;
			hT = (hbar - 275d) / 25d;
			delT = 30d * Math.exp(-(hT * hT));
			Cbar7 = Cbar * Cbar * Cbar;
			Cbar7 = Cbar7 * (Cbar7 * Cbar);
			RC = 2d * Math.sqrt(Cbar7 / (Cbar7 + 6.103515625E9));
			RT = -Math.sin(toRadians(2d * delT)) * RC;
			tL = delL / (SL * kL);
			tC = delC / (SC * kC);
			tH = delH / (SH * kH);
			// This returns the squared difference, which keeps comparisons cheap and ordering
			// unchanged.
			return tL * tL + tC * tC + tH * tH + RT * tC * tH;
		} else {
			// weighted RGB distance
			int rmean = (r1 + r2) / 2, dr = (r1 - r2), dg = (g1 - g2), db = (b1 - b2);
			double del;
			if ((ham6)) {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			} else {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			}
			return del;
		}
	}

	/**
	 * This uses the same branches as the overload above, with aga256 in place of approx.
	 * It allocates its own Lab buffers on every call.
	 */
	double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean aga256) {
		double lab1[] = new double[3], lab2[] = new double[3];
		if (((ham6 || ham8 || reversed) && alternatePaletteFlag == 1
				&& (blockSize == 1 || (blockSize == 2 && !aga256))) || ham10) {
			// plain distance in Lab space
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del;
			if (blockSize == 0 && !ham10) {
				del = Math.sqrt((lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]));
			} else {
				del = (lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]);
			}
			return del;
		}
		if ((ham6 || ham8 || reversed)
				&& alternatePaletteFlag == 1 && blockSize == 2) {
			// CIE94-style difference
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del = 1d, l1, l2, A1, A2, C1, C2, delL, delC, delH, mC, kL = 1d, kC = 0.045d,
					kH = 0.015d;
			l1 = lab1[0];
			A1 = lab1[1];
			C1 = Math.sqrt(Math.pow(lab1[1], 2d) + Math.pow(lab1[2], 2d));
			l2 = lab2[0];
			A2 = lab2[1];
			C2 = Math.sqrt(Math.pow(lab2[1], 2d) + Math.pow(lab2[2], 2d));
			delL = l2 - l1;
			delC = C2 - C1;
			delH = Math.pow(A1 - A2, 2d) + Math.pow(lab1[2] - lab2[2], 2d) - Math.pow(delC, 2d);
			delH = delH < 0d ? 0d : Math.sqrt(delH);
			mC = Math.pow(delL / (kL * del), 2d) + Math.pow(delC / (1d + kC * C1), 2d)
					+ Math.pow(delH / (1d + kH * C1), 2d);
			mC = mC < 0d ? 0d : mC;
			return mC;
		} else if ((ham6 || reversed)
				&& (alternatePaletteFlag == 1 && blockSize == 3)) {
			// CIEDE2000 difference (squared)
			double kL = 1d, kC = 1d, kH = 1d, a1, a2, C, C7, G, C1, C2, h1, h2, delL, delC, del, delh, delH, Lbar,
					Cbar, Cbar7, hbar, dL2, SL, SC, SH, T, hT, delT, RC, RT, tL, tC, tH;
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			C = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]))
					/ 2d;
			C7 = C * C * C;
			C7 = C7 * (C7 * C);
			// 6.103515625E9 is 25^7
			G = 0.5d * (1d - Math.sqrt(C7 / (C7 + 6.103515625E9)));
			a1 = (1d + G) * lab1[1];
			a2 = (1d + G) * lab2[1];
			C1 = Math.sqrt(a1 * a1 + lab1[2] * lab1[2]);
			C2 = Math.sqrt(a2 * a2 + lab2[2] * lab2[2]);
			h1 = (Math.atan2(lab1[2], a1) * 180d / Math.PI + 360d) % 360d;
			h2 = (Math.atan2(lab2[2], a2) * 180d / Math.PI + 360d) % 360d;
			delL = lab2[0] - lab1[0];
			delC = C2 - C1;
			del = Math.abs(h1 - h2);
			if (C1 * C2 == 0) {
				delh = 0;
			} else if (del <= 180d) {
				delh = h2 - h1;
			} else if (del > 180d && h2 <= h1) {
				delh = h2 - h1 + 360d;
			} else {
				delh = h2 - h1 - 360d;
			}
			delH = 2d * Math.sqrt(C1 * C2) * Math.sin(delh * Math.PI / 360d);
			Lbar = (lab1[0] + lab2[0]) / 2d;
			Cbar = (C1 + C2) / 2d;
			if (C1 * C2 == 0) {
				hbar = 0d;
			} else if (del <= 180d) {
				hbar = (h1 + h2) / 2d;
			} else if (del > 180d && (h1 + h2) < 360d) {
				hbar = (h1 + h2 + 360d) / 2d;
			} else {
				hbar = (h1 + h2 - 360d) / 2d;
			}
			dL2 = (Lbar - 50d) * (Lbar - 50d);
			SL = 1d + 0.015 * dL2 / Math.sqrt(20d + dL2);
			SC = 1d + 0.045 * Cbar;
			T = 1d - 0.17 * Math.cos(toRadians(hbar - 30d)) + 0.24 * Math.cos(toRadians(hbar * 2d))
					+ 0.32 * Math.cos(toRadians(hbar * 3d + 6d)) - 0.2 * Math.cos(toRadians(hbar * 4d - 63d));
			SH = 1d + 0.015 * T * Cbar;
			hT = (hbar - 275d) / 25d;
			delT = 30d * Math.exp(-(hT * hT));
			Cbar7 = Cbar * Cbar * Cbar;
			Cbar7 = Cbar7 * (Cbar7 * Cbar);
			RC = 2d * Math.sqrt(Cbar7 / (Cbar7 + 6.103515625E9));
			RT = -Math.sin(toRadians(2d * delT)) * RC;
			tL = delL / (SL * kL);
			tC = delC / (SC * kC);
			tH = delH / (SH * kH);
			return tL * tL + tC * tC + tH * tH + RT * tC * tH;
		} else {
			// weighted RGB distance
			int rmean = (r1 + r2) / 2, dr = (r1 - r2), dg = (g1 - g2), db = (b1 - b2);
			double del;
			if ((ham6)) {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			} else {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			}
			return del;
		}
	}

	/**
	 * Returns the index of the last palette entry equal to the given colour,
	 * or -1 if there is none.
	 */
	int indexOfColor(int r, int g, int b, int pal[], int colors, boolean aga256) {
		int i, idx = -1;
		if (aga256) {
			for (i = 0; i < colors; i++) {
				// In eight-plane mode, palette entries are compared after rounding by
				// nearestMultipleOf4, so the input must already be on that grid to match.
				if (r == (nearestMultipleOf4(pal[3 * i]))
						&& g == (nearestMultipleOf4(pal[(3 * i) + 1]))
						&& b == (nearestMultipleOf4(pal[(3 * i) + 2]))) {
					idx = i;
				}
			}
		} else {
			for (i = 0; i < colors; i++) {
				if (r == (pal[3 * i]) && g == (pal[(3 * i) + 1])
						&& b == (pal[(3 * i) + 2])) {
					idx = i;
				}
			}
		}
		return idx;
	}

	/**
	 * Converts an RGB color to CIE L*a*b* (D50 white point) and stores it in
	 * lab. Depending on the mode the values are left unscaled or scaled and
	 * offset.
	 * 
	 * @param r
	 *            int
	 * @param g
	 *            int
	 * @param b
	 *            int
	 * @param lab
	 *            double[3] receiving L, a and b
	 */
	public void toLab(int r, int g, int b, double lab[]) {

		// epsilon is 216/24389 and kappa is 24389/27. These are the CIE constants that join the
		// cube root to its linear segment.
		final float epsilon = 0.008856452f;
		final float kappa = 903.2963f;
		final float RefX = 0.964221f, RefY = 1f, RefZ = 0.825211f;

		float var_R = (r / 255.0f), var_G = (g / 255.0f), var_B = (b / 255.0f);
		float var_X, var_Y, var_Z, vx, vy, vz;
		double l, a, ba;
		// These are the sRGB transfer curve thresholds. Values at or below 0.04045 are linear.
		if (var_R <= 0.04045) {
			var_R = (float) (var_R / 12.92);
		} else {
			var_R = (float) Math.pow((var_R + 0.055) / 1.055, 2.4);

		}
		if (var_G <= 0.04045) {
			var_G = (float) (var_G / 12.92);
		} else {
			var_G = (float) Math.pow((var_G + 0.055) / 1.055, 2.4);
		}
		if (var_B <= 0.04045) {
			var_B = (float) (var_B / 12.92);
		} else {
			var_B = (float) Math.pow((var_B + 0.055) / 1.055, 2.4);
		}

		// Convert to XYZ
		var_X = 0.436052025f * var_R + 0.385081600f * var_G + 0.143087414f * var_B;
		var_Y = 0.222491598f * var_R + 0.716886060f * var_G + 0.060621486f * var_B;
		var_Z = 0.013929122f * var_R + 0.097097002f * var_G + 0.714185470f * var_B;

		vx = var_X / RefX;
		vy = var_Y / RefY;
		vz = var_Z / RefZ;
		if (vx > (float) epsilon) {
			vx = (float) Math.pow(vx, 1.0 / 3.0);
		} else {
			vx = (float) ((kappa * vx + 16.0) / 116.0);
		}
		if (vy > (float) epsilon) {
			vy = (float) Math.pow(vy, 1.0 / 3.0);
		} else {
			vy = (float) ((kappa * vy + 16.0) / 116.0);
		}
		if (vz > (float) epsilon) {
			vz = (float) Math.pow(vz, 1.0 / 3.0);
		} else {
			vz = (float) ((kappa * vz + 16.0) / 116.0);
		}

		l = (double) (116.0f * vy - 16.0f);
		a = (double) (500.0f * (vx - vy));
		ba = (double) (200.0f * (vy - vz));
		// Listed modes get raw L 0..100. Others get L scaled to about 0..255, with 0.5 added to
		// every component. For example, white gives L 255.5, so lightness weighs 2.55 times more
		// in distances.
		if ((!quietMode && ((modeCode >= 3 && modeCode <= 10) || modeCode == 38
				|| modeCode == 32 || modeCode == 23)) || (quietMode && (busy2 || ocs2
						|| ocs4 || ocs8 || ocs16 || ocs32 || ehb
						|| aga64 || aga128 || aga256))) {
			lab[0] = l;
			lab[1] = a;
			lab[2] = ba;

		} else {
			lab[0] = 2.55 * l + 0.5;
			lab[1] = a + 0.5;
			lab[2] = ba + 0.5;

		}

	}

	/**
	 * CIE94-style difference between a Lab colour and an RGB colour, as the
	 * square root of the difference scaled by 100.
	 */
	double scaledLabDistance(double lab1[], int r2, int g2, int b2) {

		// lab1 must come from toLab under the same mode flags, or the two colours are on different
		// scales.
		double delL, C1, delC, delh, del, kL, kC, kH, labClr2[];

		labClr2 = new double[3];
		toLab(r2, g2, b2, labClr2);
		kL = 1d;
		kC = 0.045d;
		kH = 0.015d;

		C1 = Math.sqrt(Math.pow(lab1[1], 2d) + Math.pow(lab1[2], 2d));
		delC = C1 - Math.sqrt(Math.pow(labClr2[1], 2d) + Math.pow(labClr2[2], 2d));
		delL = lab1[0] - labClr2[0];
		delh = Math.pow(lab1[1] - labClr2[1], 2d) + Math.pow(lab1[2] - labClr2[2], 2d) - Math.pow(delC, 2d);
		delh = delh < 0d ? 0d : Math.sqrt(delh);
		del = Math.pow(delL / kL, 2d) + Math.pow(delC / (1d + kC * C1), 2d)
				+ Math.pow(delh / (1d + kH * C1), 2d);
		// For example, a raw difference of 0.25 returns 50.
		return 100d * (del < 0d ? 0d : Math.sqrt(del));
	}


	

    // CIEDE2000 colour difference between two RGB colours
    double colorDifference(int R1, int G1, int B1, int R2, int G2, int B2) {
        double dL;
        double C1, C2, dC, dH, C_mean, C_mean3, C_mean7, H1, H2, dH0, L_mean, L_diff, L_diff2, dG, a1p, a2p, SL, SC, SH, RC, RT, dT, hueOffset, T;
        double WL = 1.0, WC = 1.0, WH = 1.0;	// weighting coefficients for lum, chroma and hue respectively 
        double[] lab1 = new double[3];
        double[] lab2 = new double[3];

        toLab(R1, G1, B1, lab1);
        toLab(R2, G2, B2, lab2);

        C_mean = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2])) / 2.0;

        // C_mean^7 relative to 25^7
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        // 6.103515625E09 is 25^7, so dG falls from 0.5 for grey colours toward 0 for highly
        // chromatic ones, stretching only the a axis.
        dG = 0.5 * (1.0 - Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09)));

        a1p = (1.0 + dG) * lab1[1];
        a2p = (1.0 + dG) * lab2[1];

        C1 = Math.sqrt(a1p * a1p + lab1[2] * lab1[2]);
        C2 = Math.sqrt(a2p * a2p + lab2[2] * lab2[2]);

        // atan2 gives -180..180 degrees; adding 360 and taking the remainder keeps hue in [0,
        // 360).
        H1 = (Math.atan2(lab1[2], a1p) * 180.0 / Math.PI + 360.0) % 360.0;
        H2 = (Math.atan2(lab2[2], a2p) * 180.0 / Math.PI + 360.0) % 360.0;

        dL = lab2[0] - lab1[0];
        dC = C2 - C1;

        double H_diff = Math.abs(H1 - H2);

        // A zero chroma means the hue is undefined, so it adds no hue difference.
        if (C1 * C2 == 0.0) {
            dH0 = 0.0;
        } else if (H_diff <= 180.0) {
            dH0 = H2 - H1;
        } else if (H_diff > 180.0 && H2 <= H1) {
            dH0 = H2 - H1 + 360.0;
        } else {
            dH0 = H2 - H1 - 360.0;
        }

        // The angle is halved here (dividing by 360, not 180) because the formula uses sin(dH0/2).
        dH = 2.0 * Math.sqrt(C1 * C2) * Math.sin(dH0 * Math.PI / 360.0);

        L_mean = (lab1[0] + lab2[0]) / 2.0;
        C_mean = (C1 + C2) / 2.0;

        double H_mean;
        if (C1 * C2 == 0.0) {
            H_mean = 0.0;
        } else if (H_diff <= 180.0) {
            H_mean = (H1 + H2) / 2.0;
        } else if (H_diff > 180.0 && H1 + H2 < 360.0) {
            H_mean = (H1 + H2 + 360.0) / 2.0;
        } else {
            H_mean = (H1 + H2 - 360.0) / 2.0;
        }

        // Calculate SL, SC, SH weights
        L_diff = L_mean - 50.0;
        L_diff2 = L_diff * L_diff;
        // SL is 1 at L_mean 50 and grows away from it: L_mean 75 gives about 1.37.
        SL = 1.0 + 0.015 * L_diff2 / Math.sqrt(20.0 + L_diff2);
        SC = 1.0 + 0.045 * C_mean;
        T = 1.0 - 0.17 * Math.cos(toRadians(H_mean - 30.0)) + 0.24 * Math.cos(toRadians(H_mean * 2.0))
                + 0.32 * Math.cos(toRadians(H_mean * 3.0 + 6.0)) - 0.2 * Math.cos(toRadians(H_mean * 4.0 - 63.0));
        SH = 1.0 + 0.015 * T * C_mean;

        hueOffset = (H_mean - 275.0) / 25.0;
        // dT peaks at 30 when H_mean is 275 and fades within a few tens of degrees, so RT only
        // matters in that hue band.
        dT = 30.0 * Math.exp(-(hueOffset * hueOffset));
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        RC = 2.0 * Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09));
        RT = -Math.sin(toRadians(2.0 * dT)) * RC;

        double termL = dL / (SL * WL);
        double termC = dC / (SC * WC);
        double termH = dH / (SH * WH);

        return 100.0 * Math.sqrt(termL * termL + termC * termC + termH * termH + RT * termC * termH);
    }

    // CIEDE2000 colour difference between two Lab colours
    double labDifference(double[] lab1, double[] lab2) {
        double dL;
        double C1, C2, dC, dH, C_mean, C_mean3, C_mean7, H1, H2, dH0, L_mean, L_diff, L_diff2, dG, a1p, a2p, SL, SC, SH, RC, RT, dT, hueOffset, T;
        double WL = 1.0, WC = 1.0, WH = 1.0;	// weighting coefficients for lum, chroma and hue respectively 

        C_mean = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2])) / 2.0;

        // C_mean^7 relative to 25^7
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        dG = 0.5 * (1.0 - Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09)));

        a1p = (1.0 + dG) * lab1[1];
        a2p = (1.0 + dG) * lab2[1];

        C1 = Math.sqrt(a1p * a1p + lab1[2] * lab1[2]);
        C2 = Math.sqrt(a2p * a2p + lab2[2] * lab2[2]);

        H1 = (Math.atan2(lab1[2], a1p) * 180.0 / Math.PI + 360.0) % 360.0;
        H2 = (Math.atan2(lab2[2], a2p) * 180.0 / Math.PI + 360.0) % 360.0;

        dL = lab2[0] - lab1[0];
        dC = C2 - C1;

        double H_diff = Math.abs(H1 - H2);

        if (C1 * C2 == 0.0) {
            dH0 = 0.0;
        } else if (H_diff <= 180.0) {
            dH0 = H2 - H1;
        } else if (H_diff > 180.0 && H2 <= H1) {
            dH0 = H2 - H1 + 360.0;
        } else {
            dH0 = H2 - H1 - 360.0;
        }

        dH = 2.0 * Math.sqrt(C1 * C2) * Math.sin(dH0 * Math.PI / 360.0);

        L_mean = (lab1[0] + lab2[0]) / 2.0;
        C_mean = (C1 + C2) / 2.0;

        double H_mean;
        if (C1 * C2 == 0.0) {
            H_mean = 0.0;
        } else if (H_diff <= 180.0) {
            H_mean = (H1 + H2) / 2.0;
        } else if (H_diff > 180.0 && H1 + H2 < 360.0) {
            H_mean = (H1 + H2 + 360.0) / 2.0;
        } else {
            H_mean = (H1 + H2 - 360.0) / 2.0;
        }

        // Calculate SL, SC, SH weights
        L_diff = L_mean - 50.0;
        L_diff2 = L_diff * L_diff;
        SL = 1.0 + 0.015 * L_diff2 / Math.sqrt(20.0 + L_diff2);
        SC = 1.0 + 0.045 * C_mean;
        T = 1.0 - 0.17 * Math.cos(toRadians(H_mean - 30.0)) + 0.24 * Math.cos(toRadians(H_mean * 2.0))
                + 0.32 * Math.cos(toRadians(H_mean * 3.0 + 6.0)) - 0.2 * Math.cos(toRadians(H_mean * 4.0 - 63.0));
        SH = 1.0 + 0.015 * T * C_mean;

        hueOffset = (H_mean - 275.0) / 25.0;
        dT = 30.0 * Math.exp(-(hueOffset * hueOffset));
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        RC = 2.0 * Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09));
        RT = -Math.sin(toRadians(2.0 * dT)) * RC;

        double termL = dL / (SL * WL);
        double termC = dC / (SC * WC);
        double termH = dH / (SH * WH);

        return 100.0 * Math.sqrt(termL * termL + termC * termC + termH * termH + RT * termC * termH);
    }

    private double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }


    /**
     * Image converter for palette and HAM modes. runConversion handles one image end to end. It makes
     * a working copy of sourceImage, builds or loads a palette, maps every pixel, and writes PNG, IFF,
     * map and palette files next to inputPath. Most settings are fields read from the Swing controls.
     */
    /**
     * Converts sourceImage with the current settings. fastMode must not be null. With it set and
     * imageSection given, each line's palette is a row of imageSection, and the first one becomes
     * the IFF color map; imageSection may be null. palette, paletteSize and the save flags are
     * changed along the way.
     */
    private void runConversion(Boolean fastMode, BufferedImage imageSection) {
        // paletteSize follows the last matching mode flag, and aga256 wins over all.
        // Example: ham6 with aga128 ends at 128.
        if (ocs4) {
            paletteSize = 4;
        }
        if (ocs8) {
            paletteSize = 8;
        }
        if (ham6 || ocs16) {
            paletteSize = 16;
        }
        // ocs32 gives 32 colors except with ehb, which keeps whatever the earlier
        // flags set.
        if (ocs32 && !ehb) {
            paletteSize = 32;
        }
        if (ham8 || aga64) {
            paletteSize = 64;
        }
        if (aga128) {
            paletteSize = 128;
        }
        if (aga256) {
            paletteSize = 256;
        }
        if (batchMode2 && !quietMode) {
            frame.setTitle((batchList.getSelectedIndex() + 1) + "/" + batchList.getModel().getSize());
        }
        hiresEnabled = serpentineCheck.isSelected();
        // The planar palette search applies only below 64 colors or in ehb mode.
        paletteOptimize = (paletteSize < 64 || ehb) && ocsOptimizationCheck.isSelected();
        ehbPalette = modeCode == 38 && (paletteSize == 256 || aga256 || busy2);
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
        // Colors are reserved only in ehb mode and outside quiet mode.
        int reservedColors = ehb && !quietMode ? Integer.parseInt(colorSpinner.getValue().toString()) : 0;
        // By operator order, (!ham6 && !ham8) || quietMode picks the fixed size: 64
        // for ehb, otherwise paletteSize. Otherwise the HAM modes take the spinner value.
        int hamPaletteSize = !ham6 && !ham8 || quietMode ? ehb ? 64 : paletteSize
                : Integer.parseInt(colorSpinner.getValue().toString());
        int savedPaletteSize = paletteSize;
        // HAM modes may run with fewer base colors than the mode allows; savedPaletteSize restores
        // the full size near the end.
        if ((ham6 || ham8) && hamPaletteSize < paletteSize) {
            paletteSize = hamPaletteSize;
        }
        // When reserving would leave fewer than two free entries, no entries are reserved.
        // Example: 32 entries with 31 reserved leave 1, so reservedColors becomes 0.
        if (ehb && paletteSize - reservedColors < 2) {
            reservedColors = 0;
        }
        writeRaw = flagCheck.isSelected();
        ditherType = (short) colorsPerLineBox.getSelectedIndex();
        cyclingMode = contrastCheck.isSelected();
        busy = false;
        // triple and quadruple need ham5 off and alphaMode 0. turboTriple and
        // extendedTriple also require triple.
        triple = !ham5 && (ham6 || ham8) && alphaMode == 0 ? tripleCheck.isSelected() : false;
        quadruple = !ham5 && ham6 && alphaMode == 0 ? quadrupleCheck.isSelected() : false;
        turboTriple = (ham6 || ham8) && triple && hamTurboTripleCheck.isSelected();
        extendedTriple = ham6 && triple && extendedTripleCheck.isSelected();
        // In HAM6, extendedTriple and turboTriple exclude each other, and extendedTriple wins.
        if (extendedTriple && ham6) {
            turboTriple = false;
        }
        roundPalette = modeCode <= 1 && firstPixelModifyCheck.isSelected();
        checkVEnabled = ham6 && modifyCyclingCheck.isSelected();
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
        if (ham8) {
            hamCombinations = 240;
        }
        if (ham10) {
            hamCombinations = 816;
        }
        if (ham6 && triple) {
            hamCombinations = 2116;
            hamStep = 23;
        }
        if (ham6 && turboTriple) {
            hamCombinations = 368;
            hamStep = 23;
        }
        if (ham6 && extendedTriple) {
            hamCombinations = 5888;
            hamStep = 64;
        }
        if (ham8 && triple) {
            hamCombinations = 17956;
            hamStep = 67;
        }
        if (ham6 && quadruple) {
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
        if (errorDiffusion && !dithered && !ham6 && (paletteSize < 64 && !ham8 || ehb)) {
            for (int x = 0; x < inputImage.getWidth(); x++) {
                for (int y = 0; y < inputImage.getHeight(); y++) {
                    Color color = new Color(inputImage.getRGB(x, y));
                    int gray = (int) (color.getRed() * 0.299 + color.getGreen() * 0.587 + color.getBlue() * 0.114);
                    inputImage.setRGB(x, y, new Color(gray, gray, gray).getRGB());
                }
            }
        }
        // HAM6 pre-pass that reduces the working image before the palette is built. fastDither or
        // algorithm 9 use quantizeInPlace instead of the per-pixel loop.
        if (errorDiffusion && ham6 && !busy && (fastDither || selectedAlgorithm == 9)) {
            quantizeInPlace(inputImage, true, 4, 4, 4);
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
        if ((ocs2 || ocs4 || ocs8 || ocs16 || ocs32 || ehb || ham6) && !batchReady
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
        // Other modes start from ham8Palette (ham8 with hiresMode), from 16 ramps of
        // 16 seeded by paletteSeeds (modeCode 38), or from defaultPalette.
        if (!batchReady && !dithered && !ocs2 && !ocs4 && !ocs8 && !ocs16 && !ocs32
                && !ehb && !ham6) {
            if (ham8 && hiresMode) {
                for (int i = 0; i < ham8Palette.length; i++) {
                    palette[i] = ham8Palette[i];
                }
                for (int i = ham8Palette.length; i < palette.length; i++) {
                    palette[i] = 0;
                }
            } else if (modeCode == 38) {
                for (int i = 0; i < 16; i++) {
                    fillHamPalette(paletteSeeds[i], i * 16, palette);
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
        if (paletteSize < 64 && !ham8 || ehbPalette) {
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
            // ehb compares against 32, its count of chosen colors.
            if (uniqueColors.size() <= (ehb ? 32 : paletteSize)) {
                if (ham6) {
                    log("Amiga OCS 16-color mode is more suitable for this image.");
                }
                if (lab && !ham10 && !aga128 && !aga256) {
                    log("Sliced option will not have any effect on this image (not enough colors in the source image).");
                }
                if (ehb && uniqueColors.size() > 16 && uniqueColors.size() <= 32) {
                    log("Amiga OCS 32-color mode is more suitable for this image.");
                }
                if (ehb && uniqueColors.size() > 8 && uniqueColors.size() <= 16) {
                    log("Amiga OCS 16-color mode is more suitable for this image.");
                }
                if (ehb && uniqueColors.size() > 4 && uniqueColors.size() <= 8) {
                    log("Amiga OCS 8-color mode is more suitable for this image.");
                }
                if (ehb && uniqueColors.size() <= 4) {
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
                if (ehb) {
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
                // ehb asks for 96 colors, leaving the half-bright reduction below entries
                // to trim; other modes ask for paletteSize.
                int[] computed = paletteFromImage(paletteFromSource ? inputImage : quantizedImage,
                        ehb && batchReady ? 96 : paletteSize, 2);
                for (int i = 0; i < computed.length; i++) {
                    if (paletteSize < 64 && !ham8) {
                        palette[i] = quantize2(computed[i]);
                    } else {
                        palette[i] = computed[i];
                    }
                }
                // For the half-bright reduction, unused slots copy entry 0 (palette[i % 3])
                // instead of being zeroed.
                if (ehb && batchReady) {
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
                        ehb && batchReady ? 95 : paletteSize - 1, 2);
                palette[0] = 0;
                palette[1] = 0;
                palette[2] = 0;
                for (int i = 0; i < computed.length; i++) {
                    if (paletteSize < 64 && !ham8) {
                        palette[i + 3] = quantize2(computed[i]);
                    } else {
                        palette[i + 3] = computed[i];
                    }
                }
                if (ehb && batchReady) {
                    for (int i = computed.length + 3; i < palette.length; i++) {
                        palette[i] = palette[i % 3];
                    }
                } else {
                    for (int i = computed.length + 3; i < palette.length; i++) {
                        palette[i] = 0;
                    }
                }
            }
            // Only for ditherType 0 outside ehb; the other types go through the merge loop
            // below.
            if ((ham6 || ocs2 || ocs4 || ocs8 || ocs16 || ocs32) && !ehb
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
        } else if (reservedColors != 0 && ehb && batchReady && !autoDithered
                && (!keepPalette || !batchMode2 || batchList.getSelectedIndex() == 0)) {
            // With reserved colors the palette starts all zero, and the search below begins after
            // the reserved entries.
            for (int i = 0; i < palette.length; i++) {
                palette[i] = 0;
            }
        }
        // Merge reduction for the planar and HAM6 modes when ditherType is not 0. A larger palette
        // is built, then duplicates and near matches are removed until targetColors remain.
        if (!autoDithered && !ditheringEnabled && ditherType != 0 && ditherType != 88 && !ehb
                && (ocs2 || ocs4 || ocs8 || ocs16 || ocs32 || ham6) && !lab) {
            // Later flags override earlier ones. HAM6 takes paletteSize as it stands now, which
            // may already be narrowed to hamPaletteSize.
            int targetColors = ocs32 ? 32 : 16;
            if (ocs2) {
                targetColors = 2;
            }
            if (ocs4) {
                targetColors = 4;
            }
            if (ocs8) {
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
                                // ham5 set, two entries with equal red and green count as
                                // duplicates whatever their blue.
                                if (palette[3 * j] != 300 && j != i && r == palette[3 * j] && g == palette[3 * j + 1]
                                        && (ham5 || b == palette[3 * j + 2])) {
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
        if (!autoDithered && !ditheringEnabled && ehb && !lab) {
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
                                int[] usage = histogramByPalette(inputImage, palette, kept * 2);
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
                                ham5);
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
                                ham5);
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
        // (batchReady). Scores come from computeError on a histogram of candidate colors, not from
        // ditherRows.
        if (paletteOptimize && !autoDithered
                && (ocs2 || ocs4 || ocs8 || ocs16 || ocs32 || ehb) && !lab
                && !ditheringEnabled && batchReady) {
            log("Initializing palette optimization...");
            if (frame.isVisible()) {
                System.out.println("CPU cores detected by the JVM: " + threadCount);
            }
            int savedAlternateFlag = alternatePaletteFlag;
            alternatePaletteFlag = 0;
            int passes = 1;
            // For ehb, the working palette holds 64 entries: the 32 chosen ones and, in
            // half-bright mode, the 32 derived from them (ints 96 to 191).
            int[] workPalette = new int[3 * (ehb ? 64 : paletteSize)];
            for (int i = 0; i < workPalette.length; i++) {
                workPalette[i] = palette[i];
            }
            // The derived half must be rebuilt after every change to the first 32 entries, and
            // each place below that edits workPalette or a trial does so.
            if (isHalfBriteMode()) {
                for (int i = 96; i < 192; i++) {
                    workPalette[i] = expandNibble(workPalette[i - 96]);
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
            // ehb allows 128 steps over its 32 chosen entries; other modes allow one step
            // per entry.
            int iterations = ehb ? 128 : paletteSize;
            long bestScore = -2L;
            int lastInserted = -2;
            int firstFree = resizeReady ? 1 : 0;
            // The search starts after the reserved entries, so they are never replaced. This
            // overrides the start of 1 set for resizeReady.
            if (reservedColors > 0) {
                firstFree = reservedColors;
            }
            for (int step = ehb ? 0 : firstFree; step < iterations; step++) {
                int[] trial = new int[workPalette.length];
                int removed = firstFree;
                // For ehb, only the first 32 entries are scored, because the upper half is
                // derived from them.
                long[] scores = new long[ehb ? 32 : workPalette.length / 3];
                for (int i = firstFree; i < (ehb ? 32 : workPalette.length / 3); i++) {
                    for (int j = 0; j < workPalette.length; j++) {
                        trial[j] = workPalette[j];
                    }
                    int neighbor = i > 0 ? i - 1 : i + 1;
                    trial[3 * i] = trial[3 * neighbor];
                    trial[3 * i + 1] = trial[3 * neighbor + 1];
                    trial[3 * i + 2] = trial[3 * neighbor + 2];
                    if (isHalfBriteMode()) {
                        for (int j = 96; j < 192; j++) {
                            trial[j] = expandNibble(trial[j - 96]);
                        }
                    }
                    scores[i] = (long) (scores[i] + computeError(histogram, candidates, trial, 0, Boolean.valueOf(false),
                            Boolean.valueOf(false), reservedColors));
                }
                for (int i = firstFree; i < scores.length; i++) {
                    if (scores[i] < scores[removed]) {
                        removed = i;
                    }
                }
                // Outside ehb the scores are not used, and entry step is replaced at each
                // step, in order from firstFree, so the entries below it are never replaced.
                if (!ehb) {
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
                            paletteSize, errorSums, ehb, keepPalette, reservedColors);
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
                            workPalette[i] = expandNibble(workPalette[i - 96]);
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
                            workPalette[i] = expandNibble(workPalette[i - 96]);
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
        // fillHamPalette from the winning candidate index.
        if (ehbPalette && !autoDithered && busy2 && aga256 && !lab && !ditheringEnabled && batchReady) {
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
                fillHamPalette(rampSeeds[i], i * 16, palette);
            }
            if (frame.isVisible()) {
                System.out.println("CPU cores detected by the JVM: " + threadCount);
            }
            int savedAlternateFlag = alternatePaletteFlag;
            alternatePaletteFlag = 0;
            int passes = 1;
            int[] workPalette = new int[3 * (ehb ? 64 : paletteSize)];
            for (int i = 0; i < workPalette.length; i++) {
                workPalette[i] = palette[i];
            }
            if (isHalfBriteMode()) {
                for (int i = 96; i < 192; i++) {
                    workPalette[i] = expandNibble(workPalette[i - 96]);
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
                PaletteOptimizer[] workers = new PaletteOptimizer[threadCount];
                Thread[] threads = new Thread[threadCount];
                for (int t = 0; t < threadCount; t++) {
                    workers[t] = new PaletteOptimizer(threadPalettes[t], candidates, removed, histogram, candidates,
                            candidateCount / threadCount * t,
                            t == threadCount - 1 ? candidateCount : candidateCount / threadCount * (t + 1), 0,
                            paletteSize, errorSums, ehb, keepPalette, reservedColors);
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
                    fillHamPalette(best, removed, workPalette);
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
            int count = ehb ? 32 : paletteSize;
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
            if (ehb) {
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
            if (ehb) {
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
            for (int i = 0; i < (ehb ? 64 : paletteSize); i++) {
                paletteButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                paletteButtons[i].setContentAreaFilled(false);
            }
            // Entries above the used ones are zero outside HAM, and in HAM modes repeat the last
            // used entry. paletteButtons must have 256 buttons.
            for (int i = ehb ? 64 : paletteSize; i < 256; i++) {
                if (!ham6 && !ham8) {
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
            // resizeReady pins entry 0 to black, and for ehb also entry 32 (ints 96 to 98),
            // its half-bright copy.
            if (resizeReady) {
                palette[0] = 0;
                palette[1] = 0;
                palette[2] = 0;
                if (ehb) {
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
                    if (!ham6 && !ham8) {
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
        if (ham6 || ham8) {
            paletteSize = savedPaletteSize;
        }
        if (isHamActive()) {
            for (int i = 0; i < (ehb ? 64 : paletteSize); i++) {
                palette[3 * i] = quantize2(palette[3 * i]);
                palette[3 * i + 1] = quantize2(palette[3 * i + 1]);
                palette[3 * i + 2] = quantize2(palette[3 * i + 2]);
            }
        }
        log("\nPalette:");
        for (int i = 0; i < (ehb ? 32 : paletteSize); i++) {
            log(palette[3 * i] + " " + palette[3 * i + 1] + " " + palette[3 * i + 2]);
        }
        // Each entry's three labDifference values are cached in labL, labA and labB before the
        // pixel loop. These arrays need 64 entries in ehb mode.
        if (ciedeEnabled && !ham6 && !ham8 && !ham10) {
            for (int i = 0; i < (ehb ? 64 : paletteSize); i++) {
                double[] labValues = new double[3];
                toLab(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], labValues);
                labL[i] = labValues[0];
                labA[i] = labValues[1];
                labB[i] = labValues[2];
            }
        }
        // Taken together, this picks the single-thread path in two cases. The first is when none
        // of ham6, ham8 and ham10 is set and either a kernel algorithm
        // (below 6, or 10) diffuses errors or none of busy2 and the listed modes is set. The
        // second is when threadCount is 0, which happens when colorCountCombo has no selection.
        if ((errorDiffusion && (!errorDiffusion || selectedAlgorithm < 6 || selectedAlgorithm == 10) || ham6
                || !busy2 && !ocs2 && !ocs4 && !ocs8 && !ocs16 && !ocs32 && !ehb
                        && !aga64 && !aga128)
                && !ham6 && !ham8 && !ham10 || threadCount <= 0) {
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
                        // ehb picks 32 colors per line and extends them to 64 with halves
                        // below. paletteSize is set back to 32 on every line because the previous
                        // line left it at 64.
                        if (ehb) {
                            paletteSize = 32;
                        }
                        // A 256-row image made only of this line's colors, each repeated 256
                        // times, is what paletteFromImage sees. With interlace, the even rows hold
                        // the next line, so one palette covers both lines.
                        BufferedImage lineImage = new BufferedImage(inputImage.getWidth(null), 256,
                                BufferedImage.TYPE_3BYTE_BGR);
                        if (paletteSize < 64 && !ham8) {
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
                            if (paletteSize < 64 && !ham8) {
                                palette[i] = quantize2(linePalette[i]);
                            } else {
                                palette[i] = linePalette[i];
                            }
                        }
                        for (int i = linePalette.length; i < palette.length; i++) {
                            palette[i] = 0;
                        }
                        if (ehb) {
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
                        } else if (paletteSize < 64 && !ham8) {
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
                        toLab(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], labValues);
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
                    if (hiresEnabled && !ham6 && !ham8 && !ham10 && y % 2 != 0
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
                        if (ciedeEnabled && !ham6 && !ham8 && !ham10 && (!errorDiffusion
                                || ocs2 || ocs4 || ocs8 || ocs16 || ocs32 || ehb)) {
                            paletteIndex = nearestLabIndex(red, green, blue, labColor, labTarget);
                        } else {
                            paletteIndex = nearestPaletteIndex(red, green, blue, palette, passIndex == 0, labColor,
                                    labTarget);
                        }
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    } else {
                        if (!autoDithered && ciedeEnabled && !ham6 && !ham8 && !ham10
                                && (!errorDiffusion || ocs2 || ocs4 || ocs8 || ocs16
                                        || ocs32 || ehb)) {
                            if (ehb) {
                                paletteIndex = nearestLabIndexFrom(red, green, blue, labColor, labTarget,
                                        reservedColors);
                            } else {
                                paletteIndex = nearestLabIndex(red, green, blue, labColor, labTarget);
                            }
                        } else if (ehb) {
                            paletteIndex = nearestPaletteIndexFrom(red, green, blue, palette, passIndex == 0, labColor,
                                    labTarget, reservedColors);
                        } else {
                            paletteIndex = nearestPaletteIndex(red, green, blue, palette, passIndex == 0, labColor,
                                    labTarget);
                        }
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                        // In the listed planar and HAM6 modes the chosen entry is passed through
                        // quantize2.
                        if (ham6 || ocs2 || ocs4 || ocs8 || ocs16 || ocs32) {
                            outR = quantize2(outR);
                            outG = quantize2(outG);
                            outB = quantize2(outB);
                        }
                    }
                    // usageCount is not updated when triple is set.
                    if (!triple) {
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
                    int reversed = hiresEnabled && !ham6 && !ham8 && !ham10 && y % 2 != 0
                            && (selectedAlgorithm < 6 || selectedAlgorithm == 10) ? 1 : 0;
                    // Floyd–Steinberg: 7/16 ahead, 3/16 behind-below, 5/16 below and 1/16
                    // ahead-below, summing to 16/16. The kernels here run only for busy2, the
                    // listed planar modes, or ham6 together with busy.
                    if (errorDiffusion && selectedAlgorithm == 1 && (ham6 && busy || busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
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
                    if (errorDiffusion && selectedAlgorithm == 0 && (ham6 && busy || busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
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
                    if (errorDiffusion && selectedAlgorithm == 2 && (ham6 && busy || busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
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
                    if (errorDiffusion && selectedAlgorithm == 5 && (ham6 && busy || busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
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
                    if (errorDiffusion && selectedAlgorithm == 4 && (ham6 && busy || busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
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
                    if (errorDiffusion && selectedAlgorithm == 3 && (ham6 && busy || busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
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
                    if (errorDiffusion && selectedAlgorithm == 10 && (ham6 && busy || busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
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
                    if (errorDiffusion && selectedAlgorithm == 6 && !ham6 && (busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
                        paletteIndex = bestPairIndex(red, green, blue, palette, paletteSize, x, y);
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    }
                    if (errorDiffusion && selectedAlgorithm == 7 && !ham6 && (busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
                        paletteIndex = bestBlendPairIndex(red, green, blue, palette, paletteSize, x, y);
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    }
                    if (errorDiffusion && selectedAlgorithm == 8 && !ham6 && (busy2 || ocs2 || ocs4
                            || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
                        // The last two arguments pass ciedeEnabled as 1 or 0 and the per-pixel
                        // diffusion strength.
                        paletteIndex = ditherPalette(red, green, blue, palette, paletteSize, x, y,
                                ciedeEnabled ? 1 : 0, strength);
                        outR = palette[3 * paletteIndex];
                        outG = palette[3 * paletteIndex + 1];
                        outB = palette[3 * paletteIndex + 2];
                    }
                    if (!ham6 && !ham8 && !ham10) {
                        rgb = new Color(outR, outG, outB).getRGB();
                        if (hiresEnabled && y % 2 != 0 && (selectedAlgorithm < 6 || selectedAlgorithm == 10)) {
                            indexMap[width - 1 - x][y] = paletteIndex;
                        } else {
                            indexMap[x][y] = paletteIndex;
                        }
                        // Prints a message when a pixel lands on a reserved entry, or in
                        // ehb mode on its half-bright copy 32 entries higher.
                        if (paletteIndex < reservedColors
                                || ehb && paletteIndex >= 32 && paletteIndex < reservedColors + 32) {
                            System.out.println("zonk " + paletteIndex);
                        }
                    } else {
                        log("Error - wrong mode");
                    }
                    if (hiresEnabled && !ham6 && !ham8 && !ham10 && y % 2 != 0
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
            if (errorDiffusion && !ham6 && !ham8 && !ham10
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
            PaletteHolder[] processors = new PaletteHolder[threadCount];
            Thread[] threads = new Thread[threadCount];
            for (int t = 0; t < threadCount; t++) {
                // Rows are split into contiguous bands, and the last thread takes the remainder.
                // Example: 200 rows on 3 threads give rows 0-65, 66-131 and 132-199.
                processors[t] = new PaletteHolder(fastMode, imageSection, firstLinePalette, t,
                        height / threadCount * t, t == threadCount - 1 ? height : height / threadCount * (t + 1), width,
                        height, inputImage, quantizedImage, hamCombinations, hamStep, selectedAlgorithm, cycleThreshold,
                        indexMap, errorMap, rowsDone, rowFlags, threadMaxErrors, palette, paletteSize, ham5, ham6,
                        ham8, ham10, aga64, aga128, aga256,
                        ocs2, ocs4, ocs8, ocs16, ocs32, ehb, quietMode,
                        batchMode2, lab, heightToggle.isSelected(), useThreads, triple, turboTriple,
                        extendedTriple, quadruple, frameImages, hamMapHolder, dithered, batchReady, autoDithered,
                        ciedeEnabled, errorDiffusion, busy2, alternatePaletteFlag, alphaMode, blockSize,
                        diffusionStrength, reservedColors, roundPalette, colorSpaceSet, hiresMode, checkVEnabled,
                        cyclingStrength, errorTotal, handleZeroDithering);
                threads[t] = new Thread(processors[t]);
                threads[t].start();
            }
            // Polling interval: 2 s for ham8 with triple, 500 ms while a preview
            // is shown, 25 ms for quiet or batch runs.
            while (anyAlive(threads)) {
                try {
                    if (ham8 && triple) {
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
                if (!ham6 && !ham8 && !ham10) {
                    ImageIO.write(quantizeImage(outputImage, palette, paletteSize, indexMap), "png",
                            new FileOutputStream(inputPath.substring(0, dotIndex) + "_indexed_output.png"));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // pixels that can be shown with a plain palette entry lose their HAM modify code
        if ((ham6 || ham8) && !quietMode && !lab) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = indexMap[x][y];
                    // In HAM6 the top two of six index bits (0x30) mark a modify pixel; with
                    // ham8 it is the top two of eight (0xc0). indexOfColor looks for
                    // the shown color among the first hamPaletteSize entries. A negative result
                    // leaves the pixel as it is. A match rewrites the index and paints the pixel
                    // black in hamMap.
                    if (ham6 && (index & 0x30) != 0 || ham8 && (index & 0xc0) != 0) {
                        Color color = new Color(outputImage.getRGB(x, y));
                        int exactIndex = indexOfColor(color.getRed(), color.getGreen(), color.getBlue(), palette,
                                hamPaletteSize, ham8);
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
                    !busy2 && !ocs32 && !ocs16 && !ocs2 && !ocs4 && !ocs8 && !ehb
                            && !aga64 && !aga128,
                    !ham10, (!dithered || batchReady) && !lab, optionsDialogResponse);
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
        if (!ham10 && iffSaved) {
            log("Saving iff...");
            int iffWidth = width;
            int iffHeight = height;
            // Plane count by mode, where later settings override earlier ones. Example: ehb
            // gives 6, aga128 7, and ham8 with hiresMode 4 planes at twice
            // the width.
            byte planes = (byte) (ham6 ? 6 : 8);
            if (ham5 && ham6 && !compressCheck.isSelected()) {
                planes = 5;
            }
            if (ocs2) {
                planes = 1;
            }
            if (ocs4) {
                planes = 2;
            }
            if (ocs8) {
                planes = 3;
            }
            if (ocs16) {
                planes = 4;
            }
            if (ocs32) {
                planes = 5;
            }
            if (ehb) {
                planes = 6;
            }
            if (aga64) {
                planes = 6;
            }
            if (aga128) {
                planes = 7;
            }
            if (modeCode == 1 && outputEnabled) {
                planes = 7;
            }
            if (frame.isVisible()) {
                System.out.println("planes:" + planes + " " + ocs16 + "|" + ocs32 + "|" + ehb);
            }
            if (ham8 && hiresMode) {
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
                // byte is extra half-brite, set for ehb.
                if (ham8 && hiresMode) {
                    camgBytes = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                            (byte) (heightToggle.isSelected() ? 4 : 0)};
                } else if (!ham6 && !ham8) {
                    if (ehb) {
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
                // 96 is 32, 192 is 64, 384 is 128 and 768 is 256. ehb stores only its 32
                // base colors.
                int paletteSizeTemp;
                if (ham6) {
                    paletteSizeTemp = 48;
                } else if (!ham8 && !aga64) {
                    if (ocs16) {
                        paletteSizeTemp = 48;
                    } else if (ocs2) {
                        paletteSizeTemp = 6;
                    } else if (ocs4) {
                        paletteSizeTemp = 12;
                    } else if (ocs8) {
                        paletteSizeTemp = 24;
                    } else if (aga128) {
                        paletteSizeTemp = 384;
                    } else if (!ocs32 && !ehb) {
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
                    if (ham8 && hiresMode) {
                        cmapSection = toMappedByteArray(48, ham8CmapPalette);
                    } else if (ham8) {
                        cmapSection = toMappedPaletteBytes(paletteSizeTemp);
                    } else {
                        cmapSection = toPaletteBytes(paletteSizeTemp);
                    }
                } else {
                    cmapSection = toByteArray(paletteSizeTemp, firstLinePalette);
                }
                byte[] cmapTotal = iffWriter.buildChunk("CMAP", cmapSection.length, cmapSection);
                byte[] bodyTotal;
                if (ham8 && hiresMode) {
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
                    ilbm = iffWriter.buildIlbmForm(bmhdTotal, camgTotal, byteBuffer, cmapTotal, bodyTotal);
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
        if (saveHamMaps && !busy2 && !ocs32 && !ocs16 && !ocs2 && !ocs4 && !ocs8
                && !ehb && !aga64 && !aga128) {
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
        if (saveHamMaps && !busy2 && !ocs32 && !ocs16 && !ocs2 && !ocs4 && !ocs8
                && !ehb && !aga64 && !aga128) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // The error is scaled so that maxError maps to 255. Example: error 30 with
                    // maxError 120 gives 63.
                    int value = (int) (255.0 * errorMap[x][y] / (float) maxError);
                    hamMap.setRGB(x, y, new Color(value, value, value).getRGB());
                }
            }
        }
        if (saveHamMaps && !busy2 && !ocs32 && !ocs16 && !ocs2 && !ocs4 && !ocs8
                && !ehb && !aga64 && !aga128) {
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
        if (saveHamMaps && !busy2 && !ocs32 && !ocs16 && !ocs2 && !ocs4 && !ocs8
                && !ehb && !aga64 && !aga128) {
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
        if (saveHamMaps && !busy2 && !ocs32 && !ocs16 && !ocs2 && !ocs4 && !ocs8
                && !ehb && !aga64 && !aga128) {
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
        // ehb ends the run with paletteSize 32, its count of chosen colors.
        if (ehb) {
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


	/**
	 * Converts sourceImage into a palette-limited PNG. Each tile of pixels is restricted to one
	 * combination of palette colors: a pair, or a triple plus a shared background color. convertImage
	 * runs the whole pipeline: crop, contrast stretch, optional background pick and pre-blur, per-tile
	 * combination search, then per-pixel mapping with optional dithering.
	 */
	/////////////////////////////////////////////////////////
	//
	//	HAM CONVERSION
	//
	/////////////////////////////////////////////////////////
	private void convertImage()
	{
		// algorithm variables
		int bestpair;

		////user preference variables
		if (colorsPerLineBox.getSelectedIndex() == 0 && modeCode != 36)
		{
			// Box index 0 allows both palette halves, 1 only the 192-level one and 2 only the
			// full-intensity one. HAM6 (modeCode 36) always falls through to the
			// full-intensity-only branch. Any other index leaves both flags as the previous run
			// set them.
			lightPalette = true;
			darkPalette = true;
		}
		else if (colorsPerLineBox.getSelectedIndex() == 1)
		{
			lightPalette = true;
			darkPalette = false;
		}
		else if (colorsPerLineBox.getSelectedIndex() == 2 || modeCode == 36)
		{
			lightPalette = false;
			darkPalette = true;
		}

		//here is the local version of the prefferences
		boolean ehbBox	    = modeCode == 33 ? true:false; // EHB underlay
		boolean ham6Box	    = modeCode == 36 ? true:false; // HAM6
		boolean arbBox 	    = modeCode == 39 ? true:false; 
		
		// Width and height are cropped down to a multiple of this value, e.g. 645 becomes 640 with
		// 8. Whole tiles then cover the width, and the tile loops never read past the right edge.
		// A source smaller than this value in either direction crops to 0, and the BufferedImage
		// constructor throws.
		int offScreenScale = 8;
		
		if (ham6Box == true) { offScreenScale = 6; } 
		
		////memory buffers
		BufferedImage srcImage = new BufferedImage(
				sourceImage.getWidth(null)-sourceImage.getWidth(null)%offScreenScale, sourceImage.getHeight(null)-sourceImage.getHeight(null)%offScreenScale,
				BufferedImage.TYPE_INT_ARGB);

		// Drawing into the cropped buffer clips the excess. All later edits (stretch, blur,
		// diffused error) go to srcImage, so sourceImage is never modified.
		Graphics g = srcImage.createGraphics();
		g.drawImage(sourceImage, 0, 0, null);
		// inRaster is srcImage's own raster, so setRGB on srcImage and setPixel on inRaster write
		// to the same pixels.
		WritableRaster inRaster = srcImage.getRaster();
		
		// An ARGB raster yields four samples per pixel (R, G, B, A), so these buffers need length
		// 4.
		int[] inputData = {255,255,255,255};
		int[] inputData_p = {255,255,255,255};
		
		BufferedImage dstImage = new BufferedImage(srcImage.getWidth(null), srcImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		WritableRaster raster = dstImage.getRaster();
		// Element 3 is the alpha written with every output pixel, so the result is always opaque.
		int[] indexedData = { 255, 255, 255, 255};

		///////////PALETTES
		//A: full-intensity colors
		int[] palA_p = new int[48];
		// Entries 8..15 repeat 0..7. Pairs from tabA therefore give the same colors from either
		// half.
		palA_p[0*3] = 0;
		palA_p[0*3+1] = 0;
		palA_p[0*3+2] = 0;
		palA_p[1*3] = 0;
		palA_p[1*3+1] = 0;
		palA_p[1*3+2] = 255;
		palA_p[2*3] = 255;
		palA_p[2*3+1] = 0;
		palA_p[2*3+2] = 0;
		palA_p[3*3] = 255;
		palA_p[3*3+1] = 0;
		palA_p[3*3+2] = 255;
		palA_p[4*3] = 0;
		palA_p[4*3+1] = 255;
		palA_p[4*3+2] = 0;
		palA_p[5*3] = 0;
		palA_p[5*3+1] = 255;
		palA_p[5*3+2] = 255;
		palA_p[6*3] = 255;
		palA_p[6*3+1] = 255;
		palA_p[6*3+2] = 0;
		palA_p[7*3] = 255;
		palA_p[7*3+1] = 255;
		palA_p[7*3+2] = 255;
		palA_p[8*3] = 0;
		palA_p[8*3+1] = 0;
		palA_p[8*3+2] = 0;
		palA_p[9*3] = 0;
		palA_p[9*3+1] = 0;
		palA_p[9*3+2] = 255;
		palA_p[10*3] = 255;
		palA_p[10*3+1] = 0;
		palA_p[10*3+2] = 0;
		palA_p[11*3] = 255;
		palA_p[11*3+1] = 0;
		palA_p[11*3+2] = 255;
		palA_p[12*3] = 0;
		palA_p[12*3+1] = 255;
		palA_p[12*3+2] = 0;
		palA_p[13*3] = 0;
		palA_p[13*3+1] = 255;
		palA_p[13*3+2] = 255;
		palA_p[14*3] = 255;
		palA_p[14*3+1] = 255;
		palA_p[14*3+2] = 0;
		palA_p[15*3] = 255;
		palA_p[15*3+1] = 255;
		palA_p[15*3+2] = 255;
		int[] palA = palA_p;

		//B: 192-level colors
		int[] palB_p = new int[48];
		// Same layout as palA, with 192 in place of 255.
		palB_p[0*3] = 0;
		palB_p[0*3+1] = 0;
		palB_p[0*3+2] = 0;
		palB_p[1*3] = 0;
		palB_p[1*3+1] = 0;
		palB_p[1*3+2] = 192;
		palB_p[2*3] = 192;
		palB_p[2*3+1] = 0;
		palB_p[2*3+2] = 0;
		palB_p[3*3] = 192;
		palB_p[3*3+1] = 0;
		palB_p[3*3+2] = 192;
		palB_p[4*3] = 0;
		palB_p[4*3+1] = 192;
		palB_p[4*3+2] = 0;
		palB_p[5*3] = 0;
		palB_p[5*3+1] = 192;
		palB_p[5*3+2] = 192;
		palB_p[6*3] = 192;
		palB_p[6*3+1] = 192;
		palB_p[6*3+2] = 0;
		palB_p[7*3] = 192;
		palB_p[7*3+1] = 192;
		palB_p[7*3+2] = 192;
		palB_p[8*3] = 0;
		palB_p[8*3+1] = 0;
		palB_p[8*3+2] = 0;
		palB_p[9*3] = 0;
		palB_p[9*3+1] = 0;
		palB_p[9*3+2] = 192;
		palB_p[10*3] = 192;
		palB_p[10*3+1] = 0;
		palB_p[10*3+2] = 0;
		palB_p[11*3] = 192;
		palB_p[11*3+1] = 0;
		palB_p[11*3+2] = 192;
		palB_p[12*3] = 0;
		palB_p[12*3+1] = 192;
		palB_p[12*3+2] = 0;
		palB_p[13*3] = 0;
		palB_p[13*3+1] = 192;
		palB_p[13*3+2] = 192;
		palB_p[14*3] = 192;
		palB_p[14*3+1] = 192;
		palB_p[14*3+2] = 0;
		palB_p[15*3] = 192;
		palB_p[15*3+1] = 192;
		palB_p[15*3+2] = 192;
		int[] palB = palB_p;

		//C: full-intensity and 192-level colors
		int[] palC_p = new int[48];
		// Entries 0..7 are full intensity and 8..15 are the 192 level. tabA never pairs a color
		// from one half with a color from the other.
		palC_p[0*3] = 0;
		palC_p[0*3+1] = 0;
		palC_p[0*3+2] = 0;
		palC_p[1*3] = 0;
		palC_p[1*3+1] = 0;
		palC_p[1*3+2] = 255;
		palC_p[2*3] = 255;
		palC_p[2*3+1] = 0;
		palC_p[2*3+2] = 0;
		palC_p[3*3] = 255;
		palC_p[3*3+1] = 0;
		palC_p[3*3+2] = 255;
		palC_p[4*3] = 0;
		palC_p[4*3+1] = 255;
		palC_p[4*3+2] = 0;
		palC_p[5*3] = 0;
		palC_p[5*3+1] = 255;
		palC_p[5*3+2] = 255;
		palC_p[6*3] = 255;
		palC_p[6*3+1] = 255;
		palC_p[6*3+2] = 0;
		palC_p[7*3] = 255;
		palC_p[7*3+1] = 255;
		palC_p[7*3+2] = 255;
		palC_p[8*3] = 0;
		palC_p[8*3+1] = 0;
		palC_p[8*3+2] = 0;
		palC_p[9*3] = 0;
		palC_p[9*3+1] = 0;
		palC_p[9*3+2] = 192;
		palC_p[10*3] = 192;
		palC_p[10*3+1] = 0;
		palC_p[10*3+2] = 0;
		palC_p[11*3] = 192;
		palC_p[11*3+1] = 0;
		palC_p[11*3+2] = 192;
		palC_p[12*3] = 0;
		palC_p[12*3+1] = 192;
		palC_p[12*3+2] = 0;
		palC_p[13*3] = 0;
		palC_p[13*3+1] = 192;
		palC_p[13*3+2] = 192;
		palC_p[14*3] = 192;
		palC_p[14*3+1] = 192;
		palC_p[14*3+2] = 0;
		palC_p[15*3] = 192;
		palC_p[15*3+1] = 192;
		palC_p[15*3+2] = 192;
		int[] palC = palC_p;

		//D: extended EHB palette
		int[] palD_p = new int[72];
		// 24 colors: 0..15 are used as base colors, 16..23 are the 160-level colors that tabC
		// pairs with them.
		palD_p[0*3] = 0;
		palD_p[0*3+1] = 0;
		palD_p[0*3+2] = 0;
		palD_p[1*3] = 0;
		palD_p[1*3+1] = 0;
		palD_p[1*3+2] = 255;
		palD_p[2*3] = 255;
		palD_p[2*3+1] = 0;
		palD_p[2*3+2] = 0;
		palD_p[3*3] = 255;
		palD_p[3*3+1] = 0;
		palD_p[3*3+2] = 255;
		palD_p[4*3] = 0;
		palD_p[4*3+1] = 255;
		palD_p[4*3+2] = 0;
		palD_p[5*3] = 0;
		palD_p[5*3+1] = 255;
		palD_p[5*3+2] = 255;
		palD_p[6*3] = 255;
		palD_p[6*3+1] = 255;
		palD_p[6*3+2] = 0;
		palD_p[7*3] = 255;
		palD_p[7*3+1] = 255;
		palD_p[7*3+2] = 255;
		palD_p[8*3] = 0;
		palD_p[8*3+1] = 0;
		palD_p[8*3+2] = 0;
		palD_p[9*3] = 128;
		palD_p[9*3+1] = 0;
		palD_p[9*3+2] = 255;
		palD_p[10*3] = 255;
		palD_p[10*3+1] = 128;
		palD_p[10*3+2] = 0;
		palD_p[11*3] = 255;
		palD_p[11*3+1] = 0;
		palD_p[11*3+2] = 128;
		palD_p[12*3] = 0;
		palD_p[12*3+1] = 255;
		palD_p[12*3+2] = 128;
		palD_p[13*3] = 0;
		palD_p[13*3+1] = 128;
		palD_p[13*3+2] = 255;
		palD_p[14*3] = 128;
		palD_p[14*3+1] = 255;
		palD_p[14*3+2] = 0;
		palD_p[15*3] = 255;
		palD_p[15*3+1] = 255;
		palD_p[15*3+2] = 255;
		palD_p[16*3] = 0;
		palD_p[16*3+1] = 0;
		palD_p[16*3+2] = 0;
		palD_p[17*3] = 0;
		palD_p[17*3+1] = 0;
		palD_p[17*3+2] = 160;
		palD_p[18*3] = 160;
		palD_p[18*3+1] = 0;
		palD_p[18*3+2] = 0;
		palD_p[19*3] = 160;
		palD_p[19*3+1] = 0;
		palD_p[19*3+2] = 160;
		palD_p[20*3] = 0;
		palD_p[20*3+1] = 160;
		palD_p[20*3+2] = 0;
		palD_p[21*3] = 0;
		palD_p[21*3+1] = 160;
		palD_p[21*3+2] = 160;
		palD_p[22*3] = 160;
		palD_p[22*3+1] = 160;
		palD_p[22*3+2] = 0;
		palD_p[23*3] = 160;
		palD_p[23*3+1] = 160;
		palD_p[23*3+2] = 160;
		int[] palD = palD_p;

		//tables
		int[] tabA_p = new int[112];

		// Unassigned entries stay 0, so the first pairs are (0,1)…(0,7). The table then holds all
		// 28 pairs within 0..7 followed by all 28 within 8..15: 56 pairs, 112 entries.
		tabA_p[1] = 1;
		tabA_p[3] = 2;
		tabA_p[5] = 3;
		tabA_p[7] = 4;
		tabA_p[9] = 5;
		tabA_p[11] = 6;
		tabA_p[13] = 7;

		tabA_p[14] = 1; tabA_p[15] = 2;
		tabA_p[16] = 1; tabA_p[17] = 3;
		tabA_p[18] = 1; tabA_p[19] = 4;
		tabA_p[20] = 1; tabA_p[21] = 5;
		tabA_p[22] = 1; tabA_p[23] = 6;
		tabA_p[24] = 1; tabA_p[25] = 7;

		tabA_p[26] = 2; tabA_p[27] = 3;
		tabA_p[28] = 2; tabA_p[29] = 4;
		tabA_p[30] = 2; tabA_p[31] = 5;
		tabA_p[32] = 2; tabA_p[33] = 6;
		tabA_p[34] = 2; tabA_p[35] = 7;

		tabA_p[36] = 3; tabA_p[37] = 4;
		tabA_p[38] = 3; tabA_p[39] = 5;
		tabA_p[40] = 3; tabA_p[41] = 6;
		tabA_p[42] = 3; tabA_p[43] = 7;

		tabA_p[44] = 4; tabA_p[45] = 5;
		tabA_p[46] = 4; tabA_p[47] = 6;
		tabA_p[48] = 4; tabA_p[49] = 7;

		tabA_p[50] = 5; tabA_p[51] = 6;
		tabA_p[52] = 5; tabA_p[53] = 7;

		tabA_p[54] = 6; tabA_p[55] = 7;

		tabA_p[56] = 8; tabA_p[57] = 9;
		tabA_p[58] = 8; tabA_p[59] = 10;
		tabA_p[60] = 8; tabA_p[61] = 11;
		tabA_p[62] = 8; tabA_p[63] = 12;
		tabA_p[64] = 8; tabA_p[65] = 13;
		tabA_p[66] = 8; tabA_p[67] = 14;
		tabA_p[68] = 8; tabA_p[69] = 15;

		tabA_p[70] = 9; tabA_p[71] = 10;
		tabA_p[72] = 9; tabA_p[73] = 11;
		tabA_p[74] = 9; tabA_p[75] = 12;
		tabA_p[76] = 9; tabA_p[77] = 13;
		tabA_p[78] = 9; tabA_p[79] = 14;
		tabA_p[80] = 9; tabA_p[81] = 15;

		tabA_p[82] = 10; tabA_p[83] = 11;
		tabA_p[84] = 10; tabA_p[85] = 12;
		tabA_p[86] = 10; tabA_p[87] = 13;
		tabA_p[88] = 10; tabA_p[89] = 14;
		tabA_p[90] = 10; tabA_p[91] = 15;

		tabA_p[92] = 11; tabA_p[93] = 12;
		tabA_p[94] = 11; tabA_p[95] = 13;
		tabA_p[96] = 11; tabA_p[97] = 14;
		tabA_p[98] = 11; tabA_p[99] = 15;

		tabA_p[100] = 12; tabA_p[101] = 13;
		tabA_p[102] = 12; tabA_p[103] = 14;
		tabA_p[104] = 12; tabA_p[105] = 15;

		tabA_p[106] = 13; tabA_p[107] = 14;
		tabA_p[108] = 13; tabA_p[109] = 15;

		tabA_p[110] = 14; tabA_p[111] = 15;

		int[] tabA = tabA_p;

		//pairs of a base color with one of the colors 16..23
		int[] tabC_p = new int[256];

		// 128 pairs: each base color 0..15 combined with each of 16..23 (16*8). Index values must
		// stay below 24 because they index palD and the cache.
		tabC_p[1] = 16;
		tabC_p[3] = 17;
		tabC_p[5] = 18;
		tabC_p[7] = 19;
		tabC_p[9] = 20;
		tabC_p[11] = 21;
		tabC_p[13] = 22;
		tabC_p[15] = 23;

		tabC_p[16] = 1; tabC_p[17] = 16;
		tabC_p[18] = 1; tabC_p[19] = 17;
		tabC_p[20] = 1; tabC_p[21] = 18;
		tabC_p[22] = 1; tabC_p[23] = 19;
		tabC_p[24] = 1; tabC_p[25] = 20;
		tabC_p[26] = 1; tabC_p[27] = 21;
		tabC_p[28] = 1; tabC_p[29] = 22;
		tabC_p[30] = 1; tabC_p[31] = 23;

		tabC_p[32] = 2; tabC_p[33] = 16;
		tabC_p[34] = 2; tabC_p[35] = 17;
		tabC_p[36] = 2; tabC_p[37] = 18;
		tabC_p[38] = 2; tabC_p[39] = 19;
		tabC_p[40] = 2; tabC_p[41] = 20;
		tabC_p[42] = 2; tabC_p[43] = 21;
		tabC_p[44] = 2; tabC_p[45] = 22;
		tabC_p[46] = 2; tabC_p[47] = 23;

		tabC_p[48] = 3; tabC_p[49] = 16;
		tabC_p[50] = 3; tabC_p[51] = 17;
		tabC_p[52] = 3; tabC_p[53] = 18;
		tabC_p[54] = 3; tabC_p[55] = 19;
		tabC_p[56] = 3; tabC_p[57] = 20;
		tabC_p[58] = 3; tabC_p[59] = 21;
		tabC_p[60] = 3; tabC_p[61] = 22;
		tabC_p[62] = 3; tabC_p[63] = 23;

		tabC_p[64] = 4; tabC_p[65] = 16;
		tabC_p[66] = 4; tabC_p[67] = 17;
		tabC_p[68] = 4; tabC_p[69] = 18;
		tabC_p[70] = 4; tabC_p[71] = 19;
		tabC_p[72] = 4; tabC_p[73] = 20;
		tabC_p[74] = 4; tabC_p[75] = 21;
		tabC_p[76] = 4; tabC_p[77] = 22;
		tabC_p[78] = 4; tabC_p[79] = 23;

		tabC_p[80] = 5; tabC_p[81] = 16;
		tabC_p[82] = 5; tabC_p[83] = 17;
		tabC_p[84] = 5; tabC_p[85] = 18;
		tabC_p[86] = 5; tabC_p[87] = 19;
		tabC_p[88] = 5; tabC_p[89] = 20;
		tabC_p[90] = 5; tabC_p[91] = 21;
		tabC_p[92] = 5; tabC_p[93] = 22;
		tabC_p[94] = 5; tabC_p[95] = 23;

		tabC_p[96] = 6; tabC_p[97] = 16;
		tabC_p[98] = 6; tabC_p[99] = 17;
		tabC_p[100] = 6; tabC_p[101] = 18;
		tabC_p[102] = 6; tabC_p[103] = 19;
		tabC_p[104] = 6; tabC_p[105] = 20;
		tabC_p[106] = 6; tabC_p[107] = 21;
		tabC_p[108] = 6; tabC_p[109] = 22;
		tabC_p[110] = 6; tabC_p[111] = 23;

		tabC_p[112] = 7; tabC_p[113] = 16;
		tabC_p[114] = 7; tabC_p[115] = 17;
		tabC_p[116] = 7; tabC_p[117] = 18;
		tabC_p[118] = 7; tabC_p[119] = 19;
		tabC_p[120] = 7; tabC_p[121] = 20;
		tabC_p[122] = 7; tabC_p[123] = 21;
		tabC_p[124] = 7; tabC_p[125] = 22;
		tabC_p[126] = 7; tabC_p[127] = 23;

		tabC_p[128] = 8; tabC_p[129] = 16;
		tabC_p[130] = 8; tabC_p[131] = 17;
		tabC_p[132] = 8; tabC_p[133] = 18;
		tabC_p[134] = 8; tabC_p[135] = 19;
		tabC_p[136] = 8; tabC_p[137] = 20;
		tabC_p[138] = 8; tabC_p[139] = 21;
		tabC_p[140] = 8; tabC_p[141] = 22;
		tabC_p[142] = 8; tabC_p[143] = 23;

		tabC_p[144] = 9; tabC_p[145] = 16;
		tabC_p[146] = 9; tabC_p[147] = 17;
		tabC_p[148] = 9; tabC_p[149] = 18;
		tabC_p[150] = 9; tabC_p[151] = 19;
		tabC_p[152] = 9; tabC_p[153] = 20;
		tabC_p[154] = 9; tabC_p[155] = 21;
		tabC_p[156] = 9; tabC_p[157] = 22;
		tabC_p[158] = 9; tabC_p[159] = 23;

		tabC_p[160] = 10; tabC_p[161] = 16;
		tabC_p[162] = 10; tabC_p[163] = 17;
		tabC_p[164] = 10; tabC_p[165] = 18;
		tabC_p[166] = 10; tabC_p[167] = 19;
		tabC_p[168] = 10; tabC_p[169] = 20;
		tabC_p[170] = 10; tabC_p[171] = 21;
		tabC_p[172] = 10; tabC_p[173] = 22;
		tabC_p[174] = 10; tabC_p[175] = 23;

		tabC_p[176] = 11; tabC_p[177] = 16;
		tabC_p[178] = 11; tabC_p[179] = 17;
		tabC_p[180] = 11; tabC_p[181] = 18;
		tabC_p[182] = 11; tabC_p[183] = 19;
		tabC_p[184] = 11; tabC_p[185] = 20;
		tabC_p[186] = 11; tabC_p[187] = 21;
		tabC_p[188] = 11; tabC_p[189] = 22;
		tabC_p[190] = 11; tabC_p[191] = 23;

		tabC_p[192] = 12; tabC_p[193] = 16;
		tabC_p[194] = 12; tabC_p[195] = 17;
		tabC_p[196] = 12; tabC_p[197] = 18;
		tabC_p[198] = 12; tabC_p[199] = 19;
		tabC_p[200] = 12; tabC_p[201] = 20;
		tabC_p[202] = 12; tabC_p[203] = 21;
		tabC_p[204] = 12; tabC_p[205] = 22;
		tabC_p[206] = 12; tabC_p[207] = 23;

		tabC_p[208] = 13; tabC_p[209] = 16;
		tabC_p[210] = 13; tabC_p[211] = 17;
		tabC_p[212] = 13; tabC_p[213] = 18;
		tabC_p[214] = 13; tabC_p[215] = 19;
		tabC_p[216] = 13; tabC_p[217] = 20;
		tabC_p[218] = 13; tabC_p[219] = 21;
		tabC_p[220] = 13; tabC_p[221] = 22;
		tabC_p[222] = 13; tabC_p[223] = 23;

		tabC_p[224] = 14; tabC_p[225] = 16;
		tabC_p[226] = 14; tabC_p[227] = 17;
		tabC_p[228] = 14; tabC_p[229] = 18;
		tabC_p[230] = 14; tabC_p[231] = 19;
		tabC_p[232] = 14; tabC_p[233] = 20;
		tabC_p[234] = 14; tabC_p[235] = 21;
		tabC_p[236] = 14; tabC_p[237] = 22;
		tabC_p[238] = 14; tabC_p[239] = 23;

		tabC_p[240] = 15; tabC_p[241] = 16;
		tabC_p[242] = 15; tabC_p[243] = 17;
		tabC_p[244] = 15; tabC_p[245] = 18;
		tabC_p[246] = 15; tabC_p[247] = 19;
		tabC_p[248] = 15; tabC_p[249] = 20;
		tabC_p[250] = 15; tabC_p[251] = 21;
		tabC_p[252] = 15; tabC_p[253] = 22;
		tabC_p[254] = 15; tabC_p[255] = 23;
		int[] tabC = tabC_p;				

		//tables
		int[] tabB_p = new int[240];

		// All C(16,2) = 120 pairs of colors 0..15, starting with (0,1) through the default 0 at
		// even slots.
		tabB_p[1] = 1;
		tabB_p[3] = 2;
		tabB_p[5] = 3;
		tabB_p[7] = 4;
		tabB_p[9] = 5;
		tabB_p[11] = 6;
		tabB_p[13] = 7;
		tabB_p[15] = 8;
		tabB_p[17] = 9;
		tabB_p[19] = 10;
		tabB_p[21] = 11;
		tabB_p[23] = 12;
		tabB_p[25] = 13;
		tabB_p[27] = 14;
		tabB_p[29] = 15;

		tabB_p[30] = 1; tabB_p[31] = 2;
		tabB_p[32] = 1; tabB_p[33] = 3;
		tabB_p[34] = 1; tabB_p[35] = 4;
		tabB_p[36] = 1; tabB_p[37] = 5;
		tabB_p[38] = 1; tabB_p[39] = 6;
		tabB_p[40] = 1; tabB_p[41] = 7;
		tabB_p[42] = 1; tabB_p[43] = 8;
		tabB_p[44] = 1; tabB_p[45] = 9;
		tabB_p[46] = 1; tabB_p[47] = 10;
		tabB_p[48] = 1; tabB_p[49] = 11;
		tabB_p[50] = 1; tabB_p[51] = 12;
		tabB_p[52] = 1; tabB_p[53] = 13;
		tabB_p[54] = 1; tabB_p[55] = 14;
		tabB_p[56] = 1; tabB_p[57] = 15;

		tabB_p[58] = 2; tabB_p[59] = 3;
		tabB_p[60] = 2; tabB_p[61] = 4;
		tabB_p[62] = 2; tabB_p[63] = 5;
		tabB_p[64] = 2; tabB_p[65] = 6;
		tabB_p[66] = 2; tabB_p[67] = 7;
		tabB_p[68] = 2; tabB_p[69] = 8;
		tabB_p[70] = 2; tabB_p[71] = 9;
		tabB_p[72] = 2; tabB_p[73] = 10;
		tabB_p[74] = 2; tabB_p[75] = 11;
		tabB_p[76] = 2; tabB_p[77] = 12;
		tabB_p[78] = 2; tabB_p[79] = 13;
		tabB_p[80] = 2; tabB_p[81] = 14;
		tabB_p[82] = 2; tabB_p[83] = 15;

		tabB_p[84] = 3; tabB_p[85] = 4;
		tabB_p[86] = 3; tabB_p[87] = 5;
		tabB_p[88] = 3; tabB_p[89] = 6;
		tabB_p[90] = 3; tabB_p[91] = 7;
		tabB_p[92] = 3; tabB_p[93] = 8;
		tabB_p[94] = 3; tabB_p[95] = 9;
		tabB_p[96] = 3; tabB_p[97] = 10;
		tabB_p[98] = 3; tabB_p[99] = 11;
		tabB_p[100] = 3; tabB_p[101] = 12;
		tabB_p[102] = 3; tabB_p[103] = 13;
		tabB_p[104] = 3; tabB_p[105] = 14;
		tabB_p[106] = 3; tabB_p[107] = 15;

		tabB_p[108] = 4; tabB_p[109] = 5;
		tabB_p[110] = 4; tabB_p[111] = 6;
		tabB_p[112] = 4; tabB_p[113] = 7;
		tabB_p[114] = 4; tabB_p[115] = 8;
		tabB_p[116] = 4; tabB_p[117] = 9;
		tabB_p[118] = 4; tabB_p[119] = 10;
		tabB_p[120] = 4; tabB_p[121] = 11;
		tabB_p[122] = 4; tabB_p[123] = 12;
		tabB_p[124] = 4; tabB_p[125] = 13;
		tabB_p[126] = 4; tabB_p[127] = 14;
		tabB_p[128] = 4; tabB_p[129] = 15;

		tabB_p[130] = 5; tabB_p[131] = 6;
		tabB_p[132] = 5; tabB_p[133] = 7;
		tabB_p[134] = 5; tabB_p[135] = 8;
		tabB_p[136] = 5; tabB_p[137] = 9;
		tabB_p[138] = 5; tabB_p[139] = 10;
		tabB_p[140] = 5; tabB_p[141] = 11;
		tabB_p[142] = 5; tabB_p[143] = 12;
		tabB_p[144] = 5; tabB_p[145] = 13;
		tabB_p[146] = 5; tabB_p[147] = 14;
		tabB_p[148] = 5; tabB_p[149] = 15;

		tabB_p[150] = 6; tabB_p[151] = 7;
		tabB_p[152] = 6; tabB_p[153] = 8;
		tabB_p[154] = 6; tabB_p[155] = 9;
		tabB_p[156] = 6; tabB_p[157] = 10;
		tabB_p[158] = 6; tabB_p[159] = 11;
		tabB_p[160] = 6; tabB_p[161] = 12;
		tabB_p[162] = 6; tabB_p[163] = 13;
		tabB_p[164] = 6; tabB_p[165] = 14;
		tabB_p[166] = 6; tabB_p[167] = 15;

		tabB_p[168] = 7; tabB_p[169] = 8;
		tabB_p[170] = 7; tabB_p[171] = 9;
		tabB_p[172] = 7; tabB_p[173] = 10;
		tabB_p[174] = 7; tabB_p[175] = 11;
		tabB_p[176] = 7; tabB_p[177] = 12;
		tabB_p[178] = 7; tabB_p[179] = 13;
		tabB_p[180] = 7; tabB_p[181] = 14;
		tabB_p[182] = 7; tabB_p[183] = 15;

		tabB_p[184] = 8; tabB_p[185] = 9;
		tabB_p[186] = 8; tabB_p[187] = 10;
		tabB_p[188] = 8; tabB_p[189] = 11;
		tabB_p[190] = 8; tabB_p[191] = 12;
		tabB_p[192] = 8; tabB_p[193] = 13;
		tabB_p[194] = 8; tabB_p[195] = 14;
		tabB_p[196] = 8; tabB_p[197] = 15;

		tabB_p[198] = 9; tabB_p[199] = 10;
		tabB_p[200] = 9; tabB_p[201] = 11;
		tabB_p[202] = 9; tabB_p[203] = 12;
		tabB_p[204] = 9; tabB_p[205] = 13;
		tabB_p[206] = 9; tabB_p[207] = 14;
		tabB_p[208] = 9; tabB_p[209] = 15;

		tabB_p[210] = 10; tabB_p[211] = 11;
		tabB_p[212] = 10; tabB_p[213] = 12;
		tabB_p[214] = 10; tabB_p[215] = 13;
		tabB_p[216] = 10; tabB_p[217] = 14;
		tabB_p[218] = 10; tabB_p[219] = 15;

		tabB_p[220] = 11; tabB_p[221] = 12;
		tabB_p[222] = 11; tabB_p[223] = 13;
		tabB_p[224] = 11; tabB_p[225] = 14;
		tabB_p[226] = 11; tabB_p[227] = 15;

		tabB_p[228] = 12; tabB_p[229] = 13;
		tabB_p[230] = 12; tabB_p[231] = 14;
		tabB_p[232] = 12; tabB_p[233] = 15;

		tabB_p[234] = 13; tabB_p[235] = 14;
		tabB_p[236] = 13; tabB_p[237] = 15;

		tabB_p[238] = 14; tabB_p[239] = 15;

		int[] tabB = tabB_p;

		//E
		int[] palE_p = new int[48];
		palE_p[0*3] = 144;
		palE_p[0*3+1] = 95;
		palE_p[0*3+2] = 37;
		palE_p[1*3] = 172;
		palE_p[1*3+1] = 234;
		palE_p[1*3+2] = 136;
		palE_p[2*3] = 187;
		palE_p[2*3+1] = 119;
		palE_p[2*3+2] = 109;
		palE_p[3*3] = 122;
		palE_p[3*3+1] = 191;
		palE_p[3*3+2] = 199;
		palE_p[4*3] = 140;
		palE_p[4*3+1] = 62;
		palE_p[4*3+2] = 52;
		palE_p[5*3] = 62;
		palE_p[5*3+1] = 49;
		palE_p[5*3+2] = 162;
		palE_p[6*3] = 124;
		palE_p[6*3+1] = 112;
		palE_p[6*3+2] = 218;
		palE_p[7*3] = 128;
		palE_p[7*3+1] = 128;
		palE_p[7*3+2] = 128;
		palE_p[8*3] = 141;
		palE_p[8*3+1] = 71;
		palE_p[8*3+2] = 179;
		palE_p[9*3] = 104;
		palE_p[9*3+1] = 169;
		palE_p[9*3+2] = 65;
		palE_p[10*3] = 171;
		palE_p[10*3+1] = 171;
		palE_p[10*3+2] = 171;
		palE_p[11*3] = 87;
		palE_p[11*3+1] = 66;
		palE_p[11*3+2] = 0;
		palE_p[12*3] = 84;
		palE_p[12*3+1] = 84;
		palE_p[12*3+2] = 84;
		palE_p[13*3] = 208;
		palE_p[13*3+1] = 220;
		palE_p[13*3+2] = 113;
		palE_p[14*3] = 255;
		palE_p[14*3+1] = 255;
		palE_p[14*3+2] = 255;
		palE_p[15*3] = 0;
		palE_p[15*3+1] = 0;
		palE_p[15*3+2] = 0;
		int[] palE = palE_p;

		//F: 121 colors for pair and triple modes
		int[] palF_p = new int[363];
		// 121 colors, 363 = 121*3 entries. Entries that are never assigned stay 0, e.g. color 0 is
		// black.
		palF_p[3] = 32;
		palF_p[4] = 32;
		palF_p[5] = 32;
		palF_p[6] = 93;
		palF_p[7] = 8;
		palF_p[10] = 55;
		palF_p[11] = 70;
		palF_p[12] = 93;
		palF_p[14] = 109;
		palF_p[16] = 78;
		palF_p[18] = 32;
		palF_p[19] = 17;
		palF_p[20] = 109;
		palF_p[21] = 32;
		palF_p[22] = 47;
		palF_p[24] = 93;
		palF_p[25] = 16;
		palF_p[27] = 62;
		palF_p[28] = 31;
		palF_p[30] = 1;
		palF_p[31] = 62;
		palF_p[33] = 93;
		palF_p[34] = 1;
		palF_p[35] = 32;
		palF_p[37] = 63;
		palF_p[38] = 32;
		palF_p[40] = 48;
		palF_p[41] = 109;
		palF_p[42] = 62;
		palF_p[43] = 1;
		palF_p[44] = 109;
		palF_p[46] = 70;
		palF_p[48] = 64;
		palF_p[49] = 64;
		palF_p[50] = 64;
		palF_p[51] = 125;
		palF_p[52] = 40;
		palF_p[53] = 25;
		palF_p[54] = 3;
		palF_p[55] = 87;
		palF_p[56] = 102;
		palF_p[57] = 125;
		palF_p[58] = 18;
		palF_p[59] = 141;
		palF_p[60] = 3;
		palF_p[61] = 110;
		palF_p[63] = 64;
		palF_p[64] = 49;
		palF_p[65] = 141;
		palF_p[66] = 64;
		palF_p[67] = 79;
		palF_p[69] = 125;
		palF_p[70] = 48;
		palF_p[72] = 94;
		palF_p[73] = 63;
		palF_p[75] = 33;
		palF_p[76] = 94;
		palF_p[78] = 125;
		palF_p[79] = 33;
		palF_p[80] = 64;
		palF_p[81] = 3;
		palF_p[82] = 95;
		palF_p[83] = 64;
		palF_p[84] = 3;
		palF_p[85] = 80;
		palF_p[86] = 141;
		palF_p[87] = 94;
		palF_p[88] = 33;
		palF_p[89] = 141;
		palF_p[90] = 3;
		palF_p[91] = 102;
		palF_p[92] = 25;
		palF_p[93] = 96;
		palF_p[94] = 96;
		palF_p[95] = 96;
		palF_p[96] = 156;
		palF_p[97] = 72;
		palF_p[98] = 57;
		palF_p[99] = 35;
		palF_p[100] = 119;
		palF_p[101] = 134;
		palF_p[102] = 156;
		palF_p[103] = 50;
		palF_p[104] = 172;
		palF_p[105] = 35;
		palF_p[106] = 142;
		palF_p[107] = 19;
		palF_p[108] = 96;
		palF_p[109] = 81;
		palF_p[110] = 172;
		palF_p[111] = 96;
		palF_p[112] = 111;
		palF_p[113] = 19;
		palF_p[114] = 156;
		palF_p[115] = 80;
		palF_p[116] = 19;
		palF_p[117] = 126;
		palF_p[118] = 95;
		palF_p[119] = 19;
		palF_p[120] = 65;
		palF_p[121] = 126;
		palF_p[122] = 19;
		palF_p[123] = 156;
		palF_p[124] = 65;
		palF_p[125] = 96;
		palF_p[126] = 35;
		palF_p[127] = 127;
		palF_p[128] = 96;
		palF_p[129] = 35;
		palF_p[130] = 112;
		palF_p[131] = 172;
		palF_p[132] = 126;
		palF_p[133] = 65;
		palF_p[134] = 172;
		palF_p[135] = 35;
		palF_p[136] = 134;
		palF_p[137] = 57;
		palF_p[138] = 128;
		palF_p[139] = 128;
		palF_p[140] = 128;
		palF_p[141] = 188;
		palF_p[142] = 104;
		palF_p[143] = 89;
		palF_p[144] = 67;
		palF_p[145] = 151;
		palF_p[146] = 166;
		palF_p[147] = 188;
		palF_p[148] = 82;
		palF_p[149] = 204;
		palF_p[150] = 67;
		palF_p[151] = 173;
		palF_p[152] = 51;
		palF_p[153] = 128;
		palF_p[154] = 113;
		palF_p[155] = 204;
		palF_p[156] = 128;
		palF_p[157] = 142;
		palF_p[158] = 51;
		palF_p[159] = 188;
		palF_p[160] = 111;
		palF_p[161] = 51;
		palF_p[162] = 158;
		palF_p[163] = 127;
		palF_p[164] = 51;
		palF_p[165] = 97;
		palF_p[166] = 158;
		palF_p[167] = 51;
		palF_p[168] = 188;
		palF_p[169] = 97;
		palF_p[170] = 128;
		palF_p[171] = 67;
		palF_p[172] = 158;
		palF_p[173] = 128;
		palF_p[174] = 67;
		palF_p[175] = 144;
		palF_p[176] = 204;
		palF_p[177] = 158;
		palF_p[178] = 97;
		palF_p[179] = 204;
		palF_p[180] = 67;
		palF_p[181] = 166;
		palF_p[182] = 89;
		palF_p[183] = 159;
		palF_p[184] = 159;
		palF_p[185] = 159;
		palF_p[186] = 220;
		palF_p[187] = 136;
		palF_p[188] = 121;
		palF_p[189] = 99;
		palF_p[190] = 183;
		palF_p[191] = 198;
		palF_p[192] = 220;
		palF_p[193] = 113;
		palF_p[194] = 236;
		palF_p[195] = 99;
		palF_p[196] = 205;
		palF_p[197] = 83;
		palF_p[198] = 159;
		palF_p[199] = 144;
		palF_p[200] = 236;
		palF_p[201] = 159;
		palF_p[202] = 174;
		palF_p[203] = 83;
		palF_p[204] = 220;
		palF_p[205] = 143;
		palF_p[206] = 83;
		palF_p[207] = 190;
		palF_p[208] = 159;
		palF_p[209] = 83;
		palF_p[210] = 129;
		palF_p[211] = 190;
		palF_p[212] = 83;
		palF_p[213] = 220;
		palF_p[214] = 128;
		palF_p[215] = 159;
		palF_p[216] = 99;
		palF_p[217] = 190;
		palF_p[218] = 159;
		palF_p[219] = 99;
		palF_p[220] = 175;
		palF_p[221] = 236;
		palF_p[222] = 190;
		palF_p[223] = 129;
		palF_p[224] = 236;
		palF_p[225] = 99;
		palF_p[226] = 198;
		palF_p[227] = 121;
		palF_p[228] = 191;
		palF_p[229] = 191;
		palF_p[230] = 191;
		palF_p[231] = 252;
		palF_p[232] = 168;
		palF_p[233] = 153;
		palF_p[234] = 130;
		palF_p[235] = 215;
		palF_p[236] = 230;
		palF_p[237] = 252;
		palF_p[238] = 145;
		palF_p[239] = 255;
		palF_p[240] = 130;
		palF_p[241] = 237;
		palF_p[242] = 114;
		palF_p[243] = 191;
		palF_p[244] = 176;
		palF_p[245] = 255;
		palF_p[246] = 191;
		palF_p[247] = 206;
		palF_p[248] = 114;
		palF_p[249] = 252;
		palF_p[250] = 175;
		palF_p[251] = 114;
		palF_p[252] = 222;
		palF_p[253] = 191;
		palF_p[254] = 114;
		palF_p[255] = 161;
		palF_p[256] = 222;
		palF_p[257] = 114;
		palF_p[258] = 252;
		palF_p[259] = 160;
		palF_p[260] = 191;
		palF_p[261] = 130;
		palF_p[262] = 222;
		palF_p[263] = 191;
		palF_p[264] = 130;
		palF_p[265] = 207;
		palF_p[266] = 255;
		palF_p[267] = 222;
		palF_p[268] = 161;
		palF_p[269] = 255;
		palF_p[270] = 130;
		palF_p[271] = 230;
		palF_p[272] = 153;
		palF_p[273] = 223;
		palF_p[274] = 223;
		palF_p[275] = 223;
		palF_p[276] = 255;
		palF_p[277] = 200;
		palF_p[278] = 185;
		palF_p[279] = 162;
		palF_p[280] = 247;
		palF_p[281] = 255;
		palF_p[282] = 255;
		palF_p[283] = 177;
		palF_p[284] = 255;
		palF_p[285] = 162;
		palF_p[286] = 255;
		palF_p[287] = 146;
		palF_p[288] = 223;
		palF_p[289] = 208;
		palF_p[290] = 255;
		palF_p[291] = 223;
		palF_p[292] = 238;
		palF_p[293] = 146;
		palF_p[294] = 255;
		palF_p[295] = 207;
		palF_p[296] = 146;
		palF_p[297] = 254;
		palF_p[298] = 223;
		palF_p[299] = 146;
		palF_p[300] = 193;
		palF_p[301] = 254;
		palF_p[302] = 146;
		palF_p[303] = 255;
		palF_p[304] = 192;
		palF_p[305] = 223;
		palF_p[306] = 162;
		palF_p[307] = 254;
		palF_p[308] = 223;
		palF_p[309] = 162;
		palF_p[310] = 239;
		palF_p[311] = 255;
		palF_p[312] = 254;
		palF_p[313] = 193;
		palF_p[314] = 255;
		palF_p[315] = 162;
		palF_p[316] = 255;
		palF_p[317] = 185;
		palF_p[318] = 255;
		palF_p[319] = 255;
		palF_p[320] = 255;
		palF_p[321] = 255;
		palF_p[322] = 232;
		palF_p[323] = 217;
		palF_p[324] = 194;
		palF_p[325] = 255;
		palF_p[326] = 255;
		palF_p[327] = 255;
		palF_p[328] = 209;
		palF_p[329] = 255;
		palF_p[330] = 194;
		palF_p[331] = 255;
		palF_p[332] = 178;
		palF_p[333] = 255;
		palF_p[334] = 240;
		palF_p[335] = 255;
		palF_p[336] = 255;
		palF_p[337] = 255;
		palF_p[338] = 178;
		palF_p[339] = 255;
		palF_p[340] = 239;
		palF_p[341] = 178;
		palF_p[342] = 255;
		palF_p[343] = 254;
		palF_p[344] = 178;
		palF_p[345] = 225;
		palF_p[346] = 255;
		palF_p[347] = 178;
		palF_p[348] = 255;
		palF_p[349] = 224;
		palF_p[350] = 255;
		palF_p[351] = 194;
		palF_p[352] = 255;
		palF_p[353] = 255;
		palF_p[354] = 194;
		palF_p[355] = 255;
		palF_p[356] = 255;
		palF_p[357] = 255;
		palF_p[358] = 225;
		palF_p[359] = 255;
		palF_p[360] = 194;
		palF_p[361] = 255;
		palF_p[362] = 217;

		int[] palF = palF_p;

		//G
		int[] palG_p = new int[48];
		palG_p[0*3] = 0;
		palG_p[0*3+1] = 0;
		palG_p[0*3+2] = 0;
		palG_p[1*3] = 62;
		palG_p[1*3+1] = 184;
		palG_p[1*3+2] = 73;
		palG_p[2*3] = 116;
		palG_p[2*3+1] = 208;
		palG_p[2*3+2] = 125;
		palG_p[3*3] = 89;
		palG_p[3*3+1] = 85;
		palG_p[3*3+2] = 224;
		palG_p[4*3] = 128;
		palG_p[4*3+1] = 118;
		palG_p[4*3+2] = 241;
		palG_p[5*3] = 185;
		palG_p[5*3+1] = 94;
		palG_p[5*3+2] = 81;
		palG_p[6*3] = 101;
		palG_p[6*3+1] = 219;
		palG_p[6*3+2] = 239;
		palG_p[7*3] = 219;
		palG_p[7*3+1] = 101;
		palG_p[7*3+2] = 89;
		palG_p[8*3] = 255;
		palG_p[8*3+1] = 137;
		palG_p[8*3+2] = 125;
		palG_p[9*3] = 204;
		palG_p[9*3+1] = 195;
		palG_p[9*3+2] = 94;
		palG_p[10*3] = 222;
		palG_p[10*3+1] = 208;
		palG_p[10*3+2] = 135;
		palG_p[11*3] = 58;
		palG_p[11*3+1] = 162;
		palG_p[11*3+2] = 65;
		palG_p[12*3] = 183;
		palG_p[12*3+1] = 102;
		palG_p[12*3+2] = 181;
		palG_p[13*3] = 204;
		palG_p[13*3+1] = 204;
		palG_p[13*3+2] = 204;
		palG_p[14*3] = 255;
		palG_p[14*3+1] = 255;
		palG_p[14*3+2] = 255;
		palG_p[15*3] = 0;
		palG_p[15*3+1] = 0;
		palG_p[15*3+2] = 0;
		int[] palG = palG_p;

		//H: custom palette
		int[] palH_p = new int[48];
		palH_p[0*3] = 0;
		palH_p[0*3+1] = 0;
		palH_p[0*3+2] = 0;
		palH_p[1*3] = 170;
		palH_p[1*3+1] = 0;
		palH_p[1*3+2] = 0;
		palH_p[2*3] = 0;
		palH_p[2*3+1] = 170;
		palH_p[2*3+2] = 0;
		palH_p[3*3] = 170;
		palH_p[3*3+1] = 170;
		palH_p[3*3+2] = 0;
		palH_p[4*3] = 0;
		palH_p[4*3+1] = 0;
		palH_p[4*3+2] = 170;
		palH_p[5*3] = 170;
		palH_p[5*3+1] = 0;
		palH_p[5*3+2] = 170;
		palH_p[6*3] = 0;
		palH_p[6*3+1] = 170;
		palH_p[6*3+2] = 170;
		palH_p[7*3] = 170;
		palH_p[7*3+1] = 170;
		palH_p[7*3+2] = 170;
		palH_p[8*3] = 85;
		palH_p[8*3+1] = 85;
		palH_p[8*3+2] = 85;
		palH_p[9*3] = 255;
		palH_p[9*3+1] = 85;
		palH_p[9*3+2] = 85;
		palH_p[10*3] = 85;
		palH_p[10*3+1] = 255;
		palH_p[10*3+2] = 85;
		palH_p[11*3] = 255;
		palH_p[11*3+1] = 255;
		palH_p[11*3+2] = 85;
		palH_p[12*3] = 85;
		palH_p[12*3+1] = 85;
		palH_p[12*3+2] = 255;
		palH_p[13*3] = 255;
		palH_p[13*3+1] = 85;
		palH_p[13*3+2] = 255;
		palH_p[14*3] = 85;
		palH_p[14*3+1] = 255;
		palH_p[14*3+2] = 255;
		palH_p[15*3] = 255;
		palH_p[15*3+1] = 255;
		palH_p[15*3+2] = 255;
		int[] palH = palH_p;
		
		double[] labPixel = new double[3];
		double[] labPalette = new double[3];
		
		// Index 0 selects ordered dithering. Either kind of dithering only runs when
		// errorDiffusion is set.
		orderedDither = algorithmBox.getSelectedIndex() == 0 ? true:false;

		// Defaults to palC with tabA. The checks below run in sequence and each one overrides the
		// earlier ones, so triple mode wins over pair mode, pair over EHB, EHB over background,
		// and background over preset.
		int[] palette = palC;
		int[] indexTable = tabA;

		//pre-process palette
		if (lightPalette == true && darkPalette == false)
			palette = palB;

		if (lightPalette == false && darkPalette == true)
			palette = palA;

		// With a preset palette, all 120 pairs of its 16 colors are allowed. palH is chosen only
		// when altPalette is off and modeCode is 39. altPalette picks palG.
		if (presetPalette == true) //c
		{
			indexTable = tabB;

			if (altPalette == false && arbBox == false) //c.1
				palette = palE;
			else if (altPalette == false) { //c.2
				palette = palH;
				System.out.println("custom palette");
			} else //c.3
				palette = palG;
		}

		// Palette and index table are replaced together. The table's entries must index colors
		// 0..15 of palE.
		if (backgroundMode == true) { //d
			indexTable = backgroundIndices;
			palette = palE;
		}

		if (ehbBox == true) //e
		{
			indexTable = tabC;
			palette = palD;
		}

		if (pairMode == true) //f
		{
			// Rebuilt on every run. The writes fill exactly 14520 entries, so the array size must
			// match the 121-color palette.
			int o = 0;

			for (int i = 0; i < 121; i++)
			{
				for (int j = 0; j < 121; j++)
				{
					if (j > i)
					{
						pairIndices[o] = i;
						o++;
						pairIndices[o] = j;
						o++;
					}
				}
			}

			indexTable = pairIndices;
			palette = palF;
		}

		if (tripleMode) {
			// Index 7 is skipped so the background color in slot 7 is never chosen twice for one
			// tile.
			int o = 0;
			for (int i = 0; i < 121; i++) for (int j = 0; j < 121; j++) for (int k = 0; k < 121; k++) if (j > i && k > j && i != 0x07 && j != 0x07 && k != 0x07) {
				tripleIndices[o] = i;
				o++;
				tripleIndices[o] = j;
				o++;
				tripleIndices[o] = k;
				o++;
			}

			indexTable = tripleIndices;
			palette = palF;
		}

		double[] labData = new double[3];

		//convert palette to lab space
		paletteSize = !pairMode && !tripleMode ? (ehbBox ? 24 : 16) : 121;
		// Fills the Lab arrays with the full palette. The per-tile mapping pass later overwrites
		// the first 2 or 4 entries, so every full-palette lookup must finish before that pass.
		for (int i = 0; i < paletteSize; i++)
		{
			toLab(palette[i*3], palette[i*3+1], palette[i*3+2], labData);
			labL[i] = labData[0];
			labA[i] = labData[1];
			labB[i] = labData[2];
		}

		log("Stretching contrast");

		//stretch contrast
		int minr, ming, minb, maxr, maxg, maxb;

		Color c;
		// Seeded from pixel (0,0). A single-color image keeps min equal to max, so the stretch
		// below is skipped.
		c = new Color( srcImage.getRGB(0, 0) );

		int tempR = c.getRed();
		int tempG = c.getGreen();
		int tempB = c.getBlue();

		minr = tempR;
		maxr = tempR;
		ming = tempG;
		maxg = tempG;
		minb = tempB;
		maxb = tempB;

		for (int x = 0; x < srcImage.getWidth(); x++)
			for (int y = 0; y < srcImage.getHeight(); y++)
			{
				c = new Color( srcImage.getRGB(x, y) );

				tempR = c.getRed();
				tempG = c.getGreen();
				tempB = c.getBlue();

				if (tempR < minr)
					minr = tempR;
				if (tempR > maxr)
					maxr = tempR;

				if (tempG < ming)
					ming = tempG;
				if (tempG > maxg)
					maxg = tempG;

				if (tempB < minb)
					minb = tempB;
				if (tempB > maxb)
					maxb = tempB;
			}

		for (int x = 0; x < srcImage.getWidth(); x++)
			for (int y = 0; y < srcImage.getHeight(); y++)
			{
				c = new Color( srcImage.getRGB(x, y) );

				tempR = c.getRed();
				tempG = c.getGreen();
				tempB = c.getBlue();

				//contrast stretching
				if (maxr != minr && maxg != ming && maxb != minb)
				{
					// Runs only if all three channels have a nonzero range, which avoids division
					// by zero. Integer math, e.g. min 20, max 220 and value 120 give 255*100/200 =
					// 127.
					tempR = 255 * (tempR - minr) / (maxr - minr);
					tempG = 255 * (tempG - ming) / (maxg - ming);
					tempB = 255 * (tempB - minb) / (maxb - minb);
				}

				// The three-argument Color is opaque, so every pixel's alpha becomes 255 here.
				c = new Color(tempR, tempG, tempB);

				//write back the stretched pixel
				srcImage.setRGB(x, y, c.getRGB());
			}

		//calculate background color
		if (backgroundMode || tripleMode)
		{
			// Counting uses the full palette size. Each pixel is credited to its nearest palette
			// color.
			paletteSize = tripleMode ? 121 : (ehbBox ? 24 : 16);

			//count color area size of each color
			int colorArea[] = new int[paletteSize];

			for (int x = 0; x < srcImage.getWidth(); x++)
				for (int y = 0; y < srcImage.getHeight(); y++)
				{
					inRaster.getPixel(x, y, inputData);

					colorArea[nearestLabIndex(inputData[0], inputData[1], inputData[2], labPixel, labPalette)]++;
				}

			// find maximum (area of background color)
			int maxColor = 0;

			// Strict comparison, so on a tie the lowest index becomes the background.
			for (int i = 0; i < paletteSize; i++) {
				if (colorArea[i] > colorArea[maxColor])
					maxColor = i;
			}

			// Printed before the swap, so this is the chosen color's RGB.
			if (this.frame.isVisible())
				System.out.println("background color: "+palette[maxColor*3]+","+palette[maxColor*3+1]+","+palette[maxColor*3+2]);
			log("Background color: "+palette[maxColor*3]+","+palette[maxColor*3+1]+","+palette[maxColor*3+2]);

			//move the background color to slot 7
			int tmp;
			// Swaps the most common color into slot 7 (RGB at 21..23, i.e. 7*3). All colors stay
			// in the palette, and the swap is a no-op when maxColor is 7. This changes the local
			// palette array.
			tmp = palette[21];
			palette[21] = palette[maxColor*3];
			palette[maxColor*3] = tmp;
			tmp = palette[22];
			palette[22] = palette[maxColor*3+1];
			palette[maxColor*3+1] = tmp;
			tmp = palette[23];
			palette[23] = palette[maxColor*3+2];
			palette[maxColor*3+2] = tmp;

			// The Lab arrays need the same swap, or slot 7's Lab values would stop matching its
			// RGB.
			double labDataA[] = new double[] {
					labL[7],
					labA[7],
					labB[7]
			};
			labL[7] = labL[maxColor];
			labA[7] = labA[maxColor];
			labB[7] = labB[maxColor];
			labL[maxColor] = labDataA[0];
			labA[maxColor] = labDataA[1];
			labB[maxColor] = labDataA[2];
		}

		// Pair tables hold 2 entries per combination and triple tables 3, e.g. 240/2 = 120 for
		// tabB and 842520/3 = 280840 for triples.
		int combos;

		//////////calculate how many pair combinations exist
		if (!backgroundMode && !tripleMode)
			combos = indexTable.length/2;
		else
			combos = indexTable.length/3;

		// Tile height: 8 by default, 2 for the checks, animation and first-pixel options, 1 when
		// checksDither is set, which overrides the others.
		int tiledimvalue = 8;

		if (checksDither || ehbAnimation || firstPixelModify)
			tiledimvalue = 2;

		if (checksDither)
			tiledimvalue = 1;

		// Width 8 for pairs and 4 when a background color is shared. This array is only read in
		// background or triple mode.
		int tiledim[] = new int[2];
		tiledim[0] = 8;
		tiledim[1] = tiledimvalue;

		if (backgroundMode || tripleMode)
		{
			tiledim[0] = 4;
			tiledim[1] = tiledimvalue;
		}

		//preblur
		if (backgroundMode || tripleMode)
			if (!errorDiffusion)
				for (int y = 0; y < srcImage.getHeight(); y++)
					for (int x = 0; x < srcImage.getWidth(); x = x + 2)
					{
						// Without error diffusion, each horizontal pair of pixels is replaced by
						// its root-mean-square average, e.g. 0 and 255 give sqrt(0.5*65025) = 180.
						// x+1 stays in range because the width is a multiple of 8 or 6. The right
						// pixel also takes the left pixel's alpha.
						inRaster.getPixel(x, y, inputData);
						inRaster.getPixel(x+1, y, inputData_p);

						//horizontal move
						inputData[0] = (int) (Math.sqrt(0.5*inputData[0]*inputData[0] + 0.5*inputData_p[0]*inputData_p[0]));
						inputData[1] = (int) (Math.sqrt(0.5*inputData[1]*inputData[1] + 0.5*inputData_p[1]*inputData_p[1]));
						inputData[2] = (int) (Math.sqrt(0.5*inputData[2]*inputData[2] + 0.5*inputData_p[2]*inputData_p[2]));

						inRaster.setPixel(x, y, inputData);
						inRaster.setPixel(x+1, y, inputData);
					}

		//default tile size
		int tileWidth = (!backgroundMode && !tripleMode ? 8 : tiledim[0]);
		// HAM6 forces 6-pixel tiles, matching the 6-pixel crop.
		if (ham6Box == true) { tileWidth = 6; } 
		int tileHeight = tiledim[1];

		//index for tileofpairs to ImagePair relation
		int tileOfPairsDim[] = new int[] {inRaster.getWidth()/tileWidth, inRaster.getHeight()/tileHeight};
		// One stored combination index per tile, e.g. 80x60 entries for a 640x480 image with 8x8
		// tiles.
		int tileOfPairs[][] = new int[tileOfPairsDim[0]][tileOfPairsDim[1]];

		///////////find best palette and index combination
		// regular
		paletteSize = 2;
		// three colors plus background
		if (backgroundMode || tripleMode)
			paletteSize = 4;

		// cache
		double labDataB[] = new double[3];
		double labDataC[] = new double[3];

		double[][][] colorTileCache;
		// Indexed [tx][ty][palette index]. The first dimension 8 covers the widest tile, and the
		// last dimension must exceed every index in the active index table.
		colorTileCache = new double[8][tiledimvalue][!pairMode && !tripleMode ? (ehbBox ? 24 : 16) : 121];

		//approximate dominant color of tile
		for (int y = 0; y < inRaster.getHeight(); y = y + tileHeight)
		{
			// Progress is integer percent, e.g. row 240 of 480 shows 50%.
			if (this.frame.isVisible()) System.out.println(y+"/"+inRaster.getHeight());
			progressLabel.setText(100*y/inRaster.getHeight()+"%");
			this.frame.setTitle(100*y/inRaster.getHeight()+"%"); 

			for (int x = 0; x < inRaster.getWidth(); x = x + tileWidth)
			{
				// paletteSize is temporarily widened to the full palette and restored afterwards,
				// so the mapping pass still sees 2 or 4.
				int savedSize = paletteSize;

				//use the full palette for the cache
				paletteSize = !pairMode && !tripleMode ? (ehbBox ? 24 : 16) : 121;//full

				// cache the distance of each tile pixel to each palette color
				{
					for (int ty = 0; ty < tileHeight; ty++)
						for (int tx = 0; tx < tileWidth; tx++) {
							// Distance from every tile pixel to every palette color is computed
							// once per tile. Scoring all combinations then needs only lookups.
							inRaster.getPixel(x+tx,y+ty,inputData);
							toLab(inputData[0], inputData[1], inputData[2], labDataB);

							//generate cache for quick access
							for (int i = 0; i < paletteSize; i++) {
								labDataC[0] = labL[i];
								labDataC[1] = labA[i];
								labDataC[2] = labB[i];
								colorTileCache[tx][ty][i] = labDifference(labDataB,labDataC);
							}
						}

					paletteSize = savedSize;
				}

				int tileWith = -1;

				// calculate dominant color
				if (presetPalette || backgroundMode || pairMode || tripleMode)
				{
					// Finds the palette color nearest to most pixels of the tile. Only
					// combinations containing it are scored below.
					int tmpSize = paletteSize;
					paletteSize = !pairMode && !tripleMode ? (ehbBox?24:16) : 121;//full

					int[] colorArea;
					colorArea = new int[paletteSize];

					for (int i = 0; i < tileHeight; i++)
						for (int j = 0; j < tileWidth; j++)
						{
							inRaster.getPixel(x+j, y+i, inputData);
							colorArea[nearestLabIndex(inputData[0], inputData[1], inputData[2], labPixel, labPalette)]++;
						}

					// Slot 7 is always available as the background, so it may not be the dominant
					// color. With it zeroed, another color is picked even if the background covers
					// the whole tile.
					if (backgroundMode || tripleMode) colorArea[7] = 0;

					tileWith = 0;

					// On a tie the lowest index wins, and an all-zero count leaves 0.
					for (int i = 0; i < paletteSize; i++) {
						if (colorArea[i] > colorArea[tileWith])
							tileWith = i;
					}

					paletteSize = tmpSize;
				}

				double[] pairArray = new double[combos];

				for (int i = 0; i < pairArray.length; i++)
					pairArray[i] = 0.0;

				for (int pair = 0; pair < combos; pair++)
				{
					// Stride of the flat index table, 2 for pairs and 3 for triples. It must match
					// how combos was computed.
					int per = 2;

					if (backgroundMode || tripleMode)
						per = 3;

					//in pair mode, skip combinations without the dominant color
					if ((backgroundMode || pairMode || tripleMode) && !backgroundMode && !tripleMode)
					{
						// The condition reduces to pair mode without background or triple mode.
						// With any other pair table, tileWith is -1 and nothing is skipped. A
						// penalty of about 1e9 keeps skipped pairs from winning unless every pair
						// was skipped.
						if (indexTable[per*pair] != tileWith && indexTable[per*pair+1] != tileWith) {
							pairArray[pair] = 9.99999999E08;
							continue;
						}
					}

					//in 3-color mode, skip combinations without the dominant color
					if (backgroundMode || tripleMode)
					{
						// The same penalty applies to triples that lack the dominant color. Slot 7
						// is added separately as the fourth candidate.
						if (indexTable[per*pair] != tileWith && indexTable[per*pair+1] != tileWith && indexTable[per*pair+2] != tileWith) {
							pairArray[pair] = 9.99999999E08;
							continue;
						}
					}

					double[] globalBG;
					
					//count real error
					globalBG = new double[2];

					if (backgroundMode || tripleMode)
						globalBG = new double[4];

					for (int i = 0; i < tileHeight; i++)
						for (int j = 0; j < tileWidth; j++)
						{
							if (!backgroundMode && !tripleMode) {
								// The cache was filled as [tx][ty], so j (column) comes first.
								globalBG[0] = colorTileCache[j][i][indexTable[2*pair]];
								globalBG[1] = colorTileCache[j][i][indexTable[2*pair+1]];
							} else {
								globalBG[0] = colorTileCache[j][i][indexTable[3*pair]];
								globalBG[1] = colorTileCache[j][i][indexTable[3*pair+1]];
								globalBG[2] = colorTileCache[j][i][indexTable[3*pair+2]];
								// slot 7 holds the global background color
								globalBG[3] = colorTileCache[j][i][7];
							}

							int ret = 0;

							// Each pixel counts only its distance to the nearest candidate color,
							// and a combination's score is the sum over the tile. Lower is better.
							for (int qk = 0; qk < globalBG.length; qk++)
								if (globalBG[qk] < globalBG[ret])
									ret = qk;

							pairArray[pair] += globalBG[ret];
						}
				}

				// The combination with the least total error wins, with ties going to the lower
				// index. If all were penalized, combination 0 is used.
				bestpair = 0;

				for (int i = 0; i < combos; i++) {
					if (pairArray[i] < pairArray[bestpair])
						bestpair = i;
				}

				tileOfPairs[x/tileWidth][y/tileHeight] = bestpair;
			}
		}

		// map each pixel to the colors of its tile and diffuse the error
		for (int y = 0; y < inRaster.getHeight(); y = y + tileHeight)
		{
			if (this.frame.isVisible()) System.out.println(y+"/"+inRaster.getHeight());
			for (int x = 0; x < inRaster.getWidth(); x = x + tileWidth)
			{
				// This pass needs tileOfPairs for all tiles to be complete. Error diffusion reads
				// the choices of the neighbouring tiles to the right and below.
				bestpair = tileOfPairs[x/tileWidth][y/tileHeight];

				int[] pa;

				if (!backgroundMode && !tripleMode)
				{
					// Two RGB triples laid out as {r0,g0,b0,r1,g1,b1}, so color n starts at
					// pa[3*n].
					pa = new int[] {
							palette[3 * indexTable[2 * bestpair]],
							palette[3 * indexTable[2 * bestpair] + 1],
							palette[3 * indexTable[2 * bestpair] + 2],
							palette[3 * indexTable[2 * bestpair + 1]],
							palette[3 * indexTable[2 * bestpair + 1] + 1],
							palette[3 * indexTable[2 * bestpair + 1] + 2] }; //default colors
				}
				else
				{
					// Three chosen colors followed by the background from slot 7, 12 values in
					// all.
					pa = new int[] {
							palette[3 * indexTable[3 * bestpair]],
							palette[3 * indexTable[3 * bestpair] + 1],
							palette[3 * indexTable[3 * bestpair] + 2],
							palette[3 * indexTable[3 * bestpair + 1]],
							palette[3 * indexTable[3 * bestpair + 1] + 1],
							palette[3 * indexTable[3 * bestpair + 1] + 2],
							palette[3 * indexTable[3 * bestpair + 2]],
							palette[3 * indexTable[3 * bestpair + 2] + 1],
							palette[3 * indexTable[3 * bestpair + 2] + 2],
							palette[21], palette[22], palette[23]
					};
				}

				//convert tile colors to lab space
				for (int i = 0; i < paletteSize; i++) {
					// Overwrites the Lab arrays with only this tile's colors. nearestLabIndex
					// below then yields an index into pa.
					toLab(pa[3*i], pa[3*i+1], pa[3*i+2], labData);
					labL[i] = labData[0];
					labA[i] = labData[1];
					labB[i] = labData[2];
				}

				for (int ty = 0; ty < tileHeight; ty++)	{
					for (int tx = 0; tx < tileWidth; tx++)
					{
						inRaster.getPixel(x+tx, y+ty, inputData);

						int inR = inputData[0];
						int inG = inputData[1];
						int inB = inputData[2];

						//apply ordered dithering
						if (errorDiffusion && orderedDither) {
							// The factor equals 64/17, so a matrix entry of 15 shifts each channel
							// by 56. Only the values used for color choice are shifted; inputData
							// keeps the pixel as read.
							int offset = (int) (3.764705882352941 * ditherMatrix[(x+tx)%4][(ty+y)%4]);
							inR += offset;
							inG += offset;
							inB += offset;
						}

						//using intelligence to select best color
						int fc = nearestLabIndex(inR, inG, inB, labPixel, labPalette);

						// fc is an index into the tile's colors, 0..paletteSize-1, not into the
						// full palette.
						indexedData[0] = pa[3*fc+0];
						indexedData[1] = pa[3*fc+1];
						indexedData[2] = pa[3*fc+2];

						//set the final pixel
						raster.setPixel(x+tx, y+ty, indexedData);

						//FLOYD-STEINBERG error diffusion
						int tx1 = x+tx;
						int ty1 = y+ty;

						double realRpix, realGpix, realBpix;
						double modRpix, modGpix, modBpix;

						// The spinner percentage is read for every pixel and must parse as an
						// integer, e.g. 75 gives 0.75.
						double errorDiffusionAmt = Integer.parseInt(propagationSpinner.getValue().toString())/100d;

						if (errorDiffusion && orderedDither == false)
						{
							// The error must be taken here, because inputData is reused below to
							// read and write the neighbours. For example, 200 mapped to 255 with
							// amount 0.75 gives -41.25.
							realRpix = inputData[0] - indexedData[0];
							realGpix = inputData[1] - indexedData[1];
							realBpix = inputData[2] - indexedData[2];

							//scale the error by the propagation amount
							realRpix = errorDiffusionAmt*realRpix;
							realGpix = errorDiffusionAmt*realGpix;
							realBpix = errorDiffusionAmt*realBpix;

							//best pairs of the neighbouring tiles
							int PixelX_Y_plus1 = -1;
							int PixelXplus1_Yplus1 = -1;
							int PixelX_Yplus1 = -1;
							int PixelXplus1_Y_plus_1 = -1;

							// These read the combinations of the tiles to the right, below-left,
							// below and below-right of the current pixel's tile. -1 marks a tile
							// outside the grid and never equals a combination index.
							if (tx1/tileWidth+1 < inRaster.getWidth()/tileWidth)
								PixelX_Y_plus1 = tileOfPairs[(tx1/tileWidth+1)][(ty1/tileHeight)];
							if (tx1/tileWidth-1 >= 0 && ty1/tileHeight+1 < inRaster.getHeight()/tileHeight)
								PixelXplus1_Yplus1 = tileOfPairs[(tx1/tileWidth-1)][(ty1/tileHeight+1)];
							if (ty1/tileHeight+1 < inRaster.getHeight()/tileHeight)
								PixelX_Yplus1 = tileOfPairs[(tx1/tileWidth)][(ty1/tileHeight+1)];
							if (tx1/tileWidth+1 < inRaster.getWidth()/tileWidth && ty1/tileHeight+1 < inRaster.getHeight()/tileHeight)
								PixelXplus1_Y_plus_1 = tileOfPairs[(tx1/tileWidth+1)][(ty1/tileHeight+1)];					// cross tile check
							if ((tx < -1) || (PixelX_Y_plus1 == bestpair)) {
								inRaster.getPixel(tx1+1, ty1, inputData);
								modRpix = inputData[0];
								modGpix = inputData[1];
								modBpix = inputData[2];
								// 7/16 of the error goes to the right neighbour, e.g. 7/16 of
								// -41.25 is about -18.05.
								modRpix = modRpix + (7 * (realRpix / 16));
								modGpix = modGpix + (7 * (realGpix / 16));
								modBpix = modBpix + (7 * (realBpix / 16));
								// Each channel is clamped to 0..255, then truncated to int when
								// stored.
								if (modRpix < 0)
									modRpix = 0;
								if (modRpix > 255)
									modRpix = 255;
								if (modGpix < 0)
									modGpix = 0;
								if (modGpix > 255)
									modGpix = 255;
								if (modBpix < 0)
									modBpix = 0;
								if (modBpix > 255)
									modBpix = 255;
								inputData[0]=(int) modRpix;
								inputData[1]=(int) modGpix;
								inputData[2]=(int) modBpix;
								inRaster.setPixel(tx1+1,ty1,inputData);
							}
							// Down-left gets 3/16, inside the tile when this is not the first
							// column or last row, or across tiles when the lower-left tile chose
							// the same combination.
							if ((tx > 0 && ty < tileHeight-1) || (PixelXplus1_Yplus1 == bestpair)) {
								inRaster.getPixel(tx1-1, ty1+1, inputData);
								modRpix = inputData[0];
								modGpix = inputData[1];
								modBpix = inputData[2];
								modRpix = modRpix + (3 * (realRpix / 16));
								modGpix = modGpix + (3 * (realGpix / 16));
								modBpix = modBpix + (3 * (realBpix / 16));
								if (modRpix < 0)
									modRpix = 0;
								if (modRpix > 255)
									modRpix = 255;
								if (modGpix < 0)
									modGpix = 0;
								if (modGpix > 255)
									modGpix = 255;
								if (modBpix < 0)
									modBpix = 0;
								if (modBpix > 255)
									modBpix = 255;
								inputData[0] = (int) (modRpix);
								inputData[1] = (int) (modGpix);
								inputData[2] = (int) (modBpix);
								inRaster.setPixel(tx1-1, ty1+1, inputData);
							}
							// Straight down gets 5/16 when this is not the tile's last row, or
							// when the tile below chose the same combination.
							if ((ty < tileHeight-1) || (PixelX_Yplus1 == bestpair)) {
								inRaster.getPixel(tx1, ty1+1, inputData);
								modRpix = inputData[0];
								modGpix = inputData[1];
								modBpix = inputData[2];
								modRpix = modRpix + (5 * (realRpix / 16));
								modGpix = modGpix + (5 * (realGpix / 16));
								modBpix = modBpix + (5 * (realBpix / 16));
								if (modRpix < 0)
									modRpix = 0;
								if (modRpix > 255)
									modRpix = 255;
								if (modGpix < 0)
									modGpix = 0;
								if (modGpix > 255)
									modGpix = 255;
								if (modBpix < 0)
									modBpix = 0;
								if (modBpix > 255)
									modBpix = 255;
								inputData[0] = (int) (modRpix);
								inputData[1] = (int) (modGpix);
								inputData[2] = (int) (modBpix);
								inRaster.setPixel(tx1, ty1+1, inputData);
							}
							// Down-right gets the remaining 1/16, under the same kind of in-tile
							// or same-combination rule.
							if ((tx < tileWidth-1 && ty < tileHeight-1) || (PixelXplus1_Y_plus_1 == bestpair)) {
								inRaster.getPixel(tx1+1, ty1+1, inputData);
								modRpix = inputData[0];
								modGpix = inputData[1];
								modBpix = inputData[2];
								modRpix = modRpix + (realRpix / 16);
								modGpix = modGpix + (realGpix / 16);
								modBpix = modBpix + (realBpix / 16);
								if (modRpix < 0)
									modRpix = 0;
								if (modRpix > 255)
									modRpix = 255;
								if (modGpix < 0)
									modGpix = 0;
								if (modGpix > 255)
									modGpix = 255;
								if (modBpix < 0)
									modBpix = 0;
								if (modBpix > 255)
									modBpix = 255;
								inputData[0] = (int) (modRpix);
								inputData[1] = (int) (modGpix);
								inputData[2] = (int) (modBpix);
								inRaster.setPixel(tx1+1, ty1+1, inputData);
							}
						} // error diffusion if			
					} // tx forloop
				} // ty forloop
			} // x forloop
		} // y forloop

		//write to output

		String outPath = inputPath.substring(0, inputPath.lastIndexOf("."))+"_output.png";

		// save the image:
		File outFile = new File(outPath);
		// outPath replaces everything from the last dot of inputPath onward, e.g. "pics/cat.jpg"
		// becomes "pics/cat_output.png". A path without a dot makes substring throw before
		// anything is written. The written image wraps the output raster with dstImage's color
		// model.
		BufferedImage im2 = new BufferedImage(dstImage.getColorModel(),raster,true,null);
		try {
			// A write failure is only printed. The completion message below still appears.
			ImageIO.write(im2, "png", outFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (this.frame.isVisible()) System.out.println("File '"+outPath+"' written.");

		// The dialog is suppressed in batch mode so unattended runs do not block.
		if(!batchMode2) JOptionPane.showMessageDialog(this.frame, "Conversion completed");
	}

  
  // Converts the source image block by block to the selected palette mode and writes <name>_output.png
  private void convert() {
    // Index 1 is tested before mode 36, so with index 1 mode 36 still ends up with palette on and
    // builtinColors off. Any index above 2 outside mode 36 leaves both flags as the previous
    // conversion left them.
    if ((this.colorsPerLineBox.getSelectedIndex() == 0) && (this.modeCode != 36))
    {
      this.lightPalette = true;
      this.darkPalette = true;
    }
    else if (this.colorsPerLineBox.getSelectedIndex() == 1)
    {
      this.lightPalette = true;
      this.darkPalette = false;
    }
    else if ((this.colorsPerLineBox.getSelectedIndex() == 2) || (this.modeCode == 36))
    {
      this.lightPalette = false;
      this.darkPalette = true;
    }
    boolean mode33 = this.modeCode == 33;
    boolean mode33decodeorder = this.modeCode == 36;
    boolean mode39decodeorder = this.modeCode == 39;
    // The spinner value is a percentage: 75 gives a factor of 0.75 on every diffused error. It
    // must print as a whole number or parseInt throws.
    double lowErrorRateFactor = Integer.parseInt(this.propagationSpinner.getValue().toString()) / 100.0D;
    // Console output here and below is printed only while the window is visible.
    if (this.frame.isVisible()) {
      System.out.println("Propagation Factor" + lowErrorRateFactor);
    }
    // Hamb and triple modes work on a half-width image and double every pixel on output.
    int fudge = 1;
    if ((!this.backgroundMode) && (!this.tripleMode)) {
      fudge = 1;
    } else {
      fudge = 2;
    }
    // Width and height are cut to a multiple of 8, or of 6 in mode 36, before the width is halved.
    // A 643x481 source becomes 640x480, 320x480 in hamb or triple mode, and 642x480 in mode 36. A
    // source smaller than one block gives a zero dimension, which BufferedImage rejects.
    BufferedImage newimage = new BufferedImage((this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge, this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8), 2);
    
    Graphics2D g = newimage.createGraphics();
    // A second scaled copy that the contrast stretch below does not touch.
    BufferedImage newimageOriginal = new BufferedImage((this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge, this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8), 2);
    
    Graphics2D g1 = newimageOriginal.createGraphics();
    // The output keeps the full trimmed width, so in halved modes it is twice as wide as the
    // working image.
    BufferedImage outputImage = new BufferedImage(newimage.getWidth(null) * fudge, newimage.getHeight(null), 2);
    
    g.drawImage(this.sourceImage, 0, 0, (this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge, this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8), 0, 0, this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8), this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8), null);
    
    g1.drawImage(this.sourceImage, 0, 0, (this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge, this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8), 0, 0, this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8), this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8), null);
    
    // palettes are stored as consecutive r,g,b triples
    int[] lookuptable39 = new int[48];
    // Sixteen colours. Slot k occupies entries 3k to 3k+2, which is why slot 7 is entries 21 to 23
    // further down.
    lookuptable39[5] = 255;
    lookuptable39[6] = 255;
    lookuptable39[9] = 255;
    lookuptable39[11] = 255;
    lookuptable39[13] = 255;
    lookuptable39[16] = 255;
    lookuptable39[17] = 255;
    lookuptable39[18] = 255;
    lookuptable39[19] = 255;
    lookuptable39[21] = 255;
    lookuptable39[22] = 255;
    lookuptable39[23] = 255;
    lookuptable39[29] = 255;
    lookuptable39[30] = 255;
    lookuptable39[33] = 255;
    lookuptable39[35] = 255;
    lookuptable39[37] = 255;
    lookuptable39[40] = 255;
    lookuptable39[41] = 255;
    lookuptable39[42] = 255;
    lookuptable39[43] = 255;
    lookuptable39[45] = 255;
    lookuptable39[46] = 255;
    lookuptable39[47] = 255;
    
    int[] lookuptable39half = new int[48];
    lookuptable39half[5] = 192;
    lookuptable39half[6] = 192;
    lookuptable39half[9] = 192;
    lookuptable39half[11] = 192;
    lookuptable39half[13] = 192;
    lookuptable39half[16] = 192;
    lookuptable39half[17] = 192;
    lookuptable39half[18] = 192;
    lookuptable39half[19] = 192;
    lookuptable39half[21] = 192;
    lookuptable39half[22] = 192;
    lookuptable39half[23] = 192;
    lookuptable39half[29] = 192;
    lookuptable39half[30] = 192;
    lookuptable39half[33] = 192;
    lookuptable39half[35] = 192;
    lookuptable39half[37] = 192;
    lookuptable39half[40] = 192;
    lookuptable39half[41] = 192;
    lookuptable39half[42] = 192;
    lookuptable39half[43] = 192;
    lookuptable39half[45] = 192;
    lookuptable39half[46] = 192;
    lookuptable39half[47] = 192;
    
    // 72 entries, 24 colours, used in mode 33.
    int[] lookuptable39b = new int[72];
    lookuptable39b[5] = 255;
    lookuptable39b[6] = 255;
    lookuptable39b[9] = 255;
    lookuptable39b[11] = 255;
    lookuptable39b[13] = 255;
    lookuptable39b[16] = 255;
    lookuptable39b[17] = 255;
    lookuptable39b[18] = 255;
    lookuptable39b[19] = 255;
    lookuptable39b[21] = 255;
    lookuptable39b[22] = 255;
    lookuptable39b[23] = 255;
    lookuptable39b[27] = 128;
    lookuptable39b[29] = 255;
    lookuptable39b[30] = 255;
    lookuptable39b[31] = 128;
    lookuptable39b[33] = 255;
    lookuptable39b[35] = 128;
    lookuptable39b[37] = 255;
    lookuptable39b[38] = 128;
    lookuptable39b[40] = 128;
    lookuptable39b[41] = 255;
    lookuptable39b[42] = 128;
    lookuptable39b[43] = 255;
    lookuptable39b[45] = 255;
    lookuptable39b[46] = 255;
    lookuptable39b[47] = 255;
    lookuptable39b[53] = 160;
    lookuptable39b[54] = 160;
    lookuptable39b[57] = 160;
    lookuptable39b[59] = 160;
    lookuptable39b[61] = 160;
    lookuptable39b[64] = 160;
    lookuptable39b[65] = 160;
    lookuptable39b[66] = 160;
    lookuptable39b[67] = 160;
    lookuptable39b[69] = 160;
    lookuptable39b[70] = 160;
    lookuptable39b[71] = 160;
    
    int[] lookuptable = new int[48];
    lookuptable[5] = 255;
    lookuptable[6] = 255;
    lookuptable[9] = 255;
    lookuptable[11] = 255;
    lookuptable[13] = 255;
    lookuptable[16] = 255;
    lookuptable[17] = 255;
    lookuptable[18] = 255;
    lookuptable[19] = 255;
    lookuptable[21] = 255;
    lookuptable[22] = 255;
    lookuptable[23] = 255;
    lookuptable[29] = 192;
    lookuptable[30] = 192;
    lookuptable[33] = 192;
    lookuptable[35] = 192;
    lookuptable[37] = 192;
    lookuptable[40] = 192;
    lookuptable[41] = 192;
    lookuptable[42] = 192;
    lookuptable[43] = 192;
    lookuptable[45] = 192;
    lookuptable[46] = 192;
    lookuptable[47] = 192;
    
    // pairs of palette indices, two entries per pair
    int[] lookuptablepairs = new int[112];
    // 112 entries, 56 pairs. The first 28 are all pairs among colours 0 to 7 and the last 28 all
    // pairs among colours 8 to 15, so colours from the two halves are never paired.
    lookuptablepairs[1] = 1;
    lookuptablepairs[3] = 2;
    lookuptablepairs[5] = 3;
    lookuptablepairs[7] = 4;
    lookuptablepairs[9] = 5;
    lookuptablepairs[11] = 6;
    lookuptablepairs[13] = 7;
    lookuptablepairs[14] = 1;
    lookuptablepairs[15] = 2;
    lookuptablepairs[16] = 1;
    lookuptablepairs[17] = 3;
    lookuptablepairs[18] = 1;
    lookuptablepairs[19] = 4;
    lookuptablepairs[20] = 1;
    lookuptablepairs[21] = 5;
    lookuptablepairs[22] = 1;
    lookuptablepairs[23] = 6;
    lookuptablepairs[24] = 1;
    lookuptablepairs[25] = 7;
    lookuptablepairs[26] = 2;
    lookuptablepairs[27] = 3;
    lookuptablepairs[28] = 2;
    lookuptablepairs[29] = 4;
    lookuptablepairs[30] = 2;
    lookuptablepairs[31] = 5;
    lookuptablepairs[32] = 2;
    lookuptablepairs[33] = 6;
    lookuptablepairs[34] = 2;
    lookuptablepairs[35] = 7;
    lookuptablepairs[36] = 3;
    lookuptablepairs[37] = 4;
    lookuptablepairs[38] = 3;
    lookuptablepairs[39] = 5;
    lookuptablepairs[40] = 3;
    lookuptablepairs[41] = 6;
    lookuptablepairs[42] = 3;
    lookuptablepairs[43] = 7;
    lookuptablepairs[44] = 4;
    lookuptablepairs[45] = 5;
    lookuptablepairs[46] = 4;
    lookuptablepairs[47] = 6;
    lookuptablepairs[48] = 4;
    lookuptablepairs[49] = 7;
    lookuptablepairs[50] = 5;
    lookuptablepairs[51] = 6;
    lookuptablepairs[52] = 5;
    lookuptablepairs[53] = 7;
    lookuptablepairs[54] = 6;
    lookuptablepairs[55] = 7;
    lookuptablepairs[56] = 8;
    lookuptablepairs[57] = 9;
    lookuptablepairs[58] = 8;
    lookuptablepairs[59] = 10;
    lookuptablepairs[60] = 8;
    lookuptablepairs[61] = 11;
    lookuptablepairs[62] = 8;
    lookuptablepairs[63] = 12;
    lookuptablepairs[64] = 8;
    lookuptablepairs[65] = 13;
    lookuptablepairs[66] = 8;
    lookuptablepairs[67] = 14;
    lookuptablepairs[68] = 8;
    lookuptablepairs[69] = 15;
    lookuptablepairs[70] = 9;
    lookuptablepairs[71] = 10;
    lookuptablepairs[72] = 9;
    lookuptablepairs[73] = 11;
    lookuptablepairs[74] = 9;
    lookuptablepairs[75] = 12;
    lookuptablepairs[76] = 9;
    lookuptablepairs[77] = 13;
    lookuptablepairs[78] = 9;
    lookuptablepairs[79] = 14;
    lookuptablepairs[80] = 9;
    lookuptablepairs[81] = 15;
    lookuptablepairs[82] = 10;
    lookuptablepairs[83] = 11;
    lookuptablepairs[84] = 10;
    lookuptablepairs[85] = 12;
    lookuptablepairs[86] = 10;
    lookuptablepairs[87] = 13;
    lookuptablepairs[88] = 10;
    lookuptablepairs[89] = 14;
    lookuptablepairs[90] = 10;
    lookuptablepairs[91] = 15;
    lookuptablepairs[92] = 11;
    lookuptablepairs[93] = 12;
    lookuptablepairs[94] = 11;
    lookuptablepairs[95] = 13;
    lookuptablepairs[96] = 11;
    lookuptablepairs[97] = 14;
    lookuptablepairs[98] = 11;
    lookuptablepairs[99] = 15;
    lookuptablepairs[100] = 12;
    lookuptablepairs[101] = 13;
    lookuptablepairs[102] = 12;
    lookuptablepairs[103] = 14;
    lookuptablepairs[104] = 12;
    lookuptablepairs[105] = 15;
    lookuptablepairs[106] = 13;
    lookuptablepairs[107] = 14;
    lookuptablepairs[108] = 13;
    lookuptablepairs[109] = 15;
    lookuptablepairs[110] = 14;
    lookuptablepairs[111] = 15;
    int[] lookuptab = lookuptablepairs;
    
    // 128 pairs, each of colours 0 to 15 matched with each of colours 16 to 23.
    int[] lookuptablepairs33 = new int[256];
    lookuptablepairs33[1] = 16;
    lookuptablepairs33[3] = 17;
    lookuptablepairs33[5] = 18;
    lookuptablepairs33[7] = 19;
    lookuptablepairs33[9] = 20;
    lookuptablepairs33[11] = 21;
    lookuptablepairs33[13] = 22;
    lookuptablepairs33[15] = 23;
    lookuptablepairs33[16] = 1;
    lookuptablepairs33[17] = 16;
    lookuptablepairs33[18] = 1;
    lookuptablepairs33[19] = 17;
    lookuptablepairs33[20] = 1;
    lookuptablepairs33[21] = 18;
    lookuptablepairs33[22] = 1;
    lookuptablepairs33[23] = 19;
    lookuptablepairs33[24] = 1;
    lookuptablepairs33[25] = 20;
    lookuptablepairs33[26] = 1;
    lookuptablepairs33[27] = 21;
    lookuptablepairs33[28] = 1;
    lookuptablepairs33[29] = 22;
    lookuptablepairs33[30] = 1;
    lookuptablepairs33[31] = 23;
    lookuptablepairs33[32] = 2;
    lookuptablepairs33[33] = 16;
    lookuptablepairs33[34] = 2;
    lookuptablepairs33[35] = 17;
    lookuptablepairs33[36] = 2;
    lookuptablepairs33[37] = 18;
    lookuptablepairs33[38] = 2;
    lookuptablepairs33[39] = 19;
    lookuptablepairs33[40] = 2;
    lookuptablepairs33[41] = 20;
    lookuptablepairs33[42] = 2;
    lookuptablepairs33[43] = 21;
    lookuptablepairs33[44] = 2;
    lookuptablepairs33[45] = 22;
    lookuptablepairs33[46] = 2;
    lookuptablepairs33[47] = 23;
    lookuptablepairs33[48] = 3;
    lookuptablepairs33[49] = 16;
    lookuptablepairs33[50] = 3;
    lookuptablepairs33[51] = 17;
    lookuptablepairs33[52] = 3;
    lookuptablepairs33[53] = 18;
    lookuptablepairs33[54] = 3;
    lookuptablepairs33[55] = 19;
    lookuptablepairs33[56] = 3;
    lookuptablepairs33[57] = 20;
    lookuptablepairs33[58] = 3;
    lookuptablepairs33[59] = 21;
    lookuptablepairs33[60] = 3;
    lookuptablepairs33[61] = 22;
    lookuptablepairs33[62] = 3;
    lookuptablepairs33[63] = 23;
    lookuptablepairs33[64] = 4;
    lookuptablepairs33[65] = 16;
    lookuptablepairs33[66] = 4;
    lookuptablepairs33[67] = 17;
    lookuptablepairs33[68] = 4;
    lookuptablepairs33[69] = 18;
    lookuptablepairs33[70] = 4;
    lookuptablepairs33[71] = 19;
    lookuptablepairs33[72] = 4;
    lookuptablepairs33[73] = 20;
    lookuptablepairs33[74] = 4;
    lookuptablepairs33[75] = 21;
    lookuptablepairs33[76] = 4;
    lookuptablepairs33[77] = 22;
    lookuptablepairs33[78] = 4;
    lookuptablepairs33[79] = 23;
    lookuptablepairs33[80] = 5;
    lookuptablepairs33[81] = 16;
    lookuptablepairs33[82] = 5;
    lookuptablepairs33[83] = 17;
    lookuptablepairs33[84] = 5;
    lookuptablepairs33[85] = 18;
    lookuptablepairs33[86] = 5;
    lookuptablepairs33[87] = 19;
    lookuptablepairs33[88] = 5;
    lookuptablepairs33[89] = 20;
    lookuptablepairs33[90] = 5;
    lookuptablepairs33[91] = 21;
    lookuptablepairs33[92] = 5;
    lookuptablepairs33[93] = 22;
    lookuptablepairs33[94] = 5;
    lookuptablepairs33[95] = 23;
    lookuptablepairs33[96] = 6;
    lookuptablepairs33[97] = 16;
    lookuptablepairs33[98] = 6;
    lookuptablepairs33[99] = 17;
    lookuptablepairs33[100] = 6;
    lookuptablepairs33[101] = 18;
    lookuptablepairs33[102] = 6;
    lookuptablepairs33[103] = 19;
    lookuptablepairs33[104] = 6;
    lookuptablepairs33[105] = 20;
    lookuptablepairs33[106] = 6;
    lookuptablepairs33[107] = 21;
    lookuptablepairs33[108] = 6;
    lookuptablepairs33[109] = 22;
    lookuptablepairs33[110] = 6;
    lookuptablepairs33[111] = 23;
    lookuptablepairs33[112] = 7;
    lookuptablepairs33[113] = 16;
    lookuptablepairs33[114] = 7;
    lookuptablepairs33[115] = 17;
    lookuptablepairs33[116] = 7;
    lookuptablepairs33[117] = 18;
    lookuptablepairs33[118] = 7;
    lookuptablepairs33[119] = 19;
    lookuptablepairs33[120] = 7;
    lookuptablepairs33[121] = 20;
    lookuptablepairs33[122] = 7;
    lookuptablepairs33[123] = 21;
    lookuptablepairs33[124] = 7;
    lookuptablepairs33[125] = 22;
    lookuptablepairs33[126] = 7;
    lookuptablepairs33[127] = 23;
    lookuptablepairs33[128] = 8;
    lookuptablepairs33[129] = 16;
    lookuptablepairs33[130] = 8;
    lookuptablepairs33[131] = 17;
    lookuptablepairs33[132] = 8;
    lookuptablepairs33[133] = 18;
    lookuptablepairs33[134] = 8;
    lookuptablepairs33[135] = 19;
    lookuptablepairs33[136] = 8;
    lookuptablepairs33[137] = 20;
    lookuptablepairs33[138] = 8;
    lookuptablepairs33[139] = 21;
    lookuptablepairs33[140] = 8;
    lookuptablepairs33[141] = 22;
    lookuptablepairs33[142] = 8;
    lookuptablepairs33[143] = 23;
    lookuptablepairs33[144] = 9;
    lookuptablepairs33[145] = 16;
    lookuptablepairs33[146] = 9;
    lookuptablepairs33[147] = 17;
    lookuptablepairs33[148] = 9;
    lookuptablepairs33[149] = 18;
    lookuptablepairs33[150] = 9;
    lookuptablepairs33[151] = 19;
    lookuptablepairs33[152] = 9;
    lookuptablepairs33[153] = 20;
    lookuptablepairs33[154] = 9;
    lookuptablepairs33[155] = 21;
    lookuptablepairs33[156] = 9;
    lookuptablepairs33[157] = 22;
    lookuptablepairs33[158] = 9;
    lookuptablepairs33[159] = 23;
    lookuptablepairs33[160] = 10;
    lookuptablepairs33[161] = 16;
    lookuptablepairs33[162] = 10;
    lookuptablepairs33[163] = 17;
    lookuptablepairs33[164] = 10;
    lookuptablepairs33[165] = 18;
    lookuptablepairs33[166] = 10;
    lookuptablepairs33[167] = 19;
    lookuptablepairs33[168] = 10;
    lookuptablepairs33[169] = 20;
    lookuptablepairs33[170] = 10;
    lookuptablepairs33[171] = 21;
    lookuptablepairs33[172] = 10;
    lookuptablepairs33[173] = 22;
    lookuptablepairs33[174] = 10;
    lookuptablepairs33[175] = 23;
    lookuptablepairs33[176] = 11;
    lookuptablepairs33[177] = 16;
    lookuptablepairs33[178] = 11;
    lookuptablepairs33[179] = 17;
    lookuptablepairs33[180] = 11;
    lookuptablepairs33[181] = 18;
    lookuptablepairs33[182] = 11;
    lookuptablepairs33[183] = 19;
    lookuptablepairs33[184] = 11;
    lookuptablepairs33[185] = 20;
    lookuptablepairs33[186] = 11;
    lookuptablepairs33[187] = 21;
    lookuptablepairs33[188] = 11;
    lookuptablepairs33[189] = 22;
    lookuptablepairs33[190] = 11;
    lookuptablepairs33[191] = 23;
    lookuptablepairs33[192] = 12;
    lookuptablepairs33[193] = 16;
    lookuptablepairs33[194] = 12;
    lookuptablepairs33[195] = 17;
    lookuptablepairs33[196] = 12;
    lookuptablepairs33[197] = 18;
    lookuptablepairs33[198] = 12;
    lookuptablepairs33[199] = 19;
    lookuptablepairs33[200] = 12;
    lookuptablepairs33[201] = 20;
    lookuptablepairs33[202] = 12;
    lookuptablepairs33[203] = 21;
    lookuptablepairs33[204] = 12;
    lookuptablepairs33[205] = 22;
    lookuptablepairs33[206] = 12;
    lookuptablepairs33[207] = 23;
    lookuptablepairs33[208] = 13;
    lookuptablepairs33[209] = 16;
    lookuptablepairs33[210] = 13;
    lookuptablepairs33[211] = 17;
    lookuptablepairs33[212] = 13;
    lookuptablepairs33[213] = 18;
    lookuptablepairs33[214] = 13;
    lookuptablepairs33[215] = 19;
    lookuptablepairs33[216] = 13;
    lookuptablepairs33[217] = 20;
    lookuptablepairs33[218] = 13;
    lookuptablepairs33[219] = 21;
    lookuptablepairs33[220] = 13;
    lookuptablepairs33[221] = 22;
    lookuptablepairs33[222] = 13;
    lookuptablepairs33[223] = 23;
    lookuptablepairs33[224] = 14;
    lookuptablepairs33[225] = 16;
    lookuptablepairs33[226] = 14;
    lookuptablepairs33[227] = 17;
    lookuptablepairs33[228] = 14;
    lookuptablepairs33[229] = 18;
    lookuptablepairs33[230] = 14;
    lookuptablepairs33[231] = 19;
    lookuptablepairs33[232] = 14;
    lookuptablepairs33[233] = 20;
    lookuptablepairs33[234] = 14;
    lookuptablepairs33[235] = 21;
    lookuptablepairs33[236] = 14;
    lookuptablepairs33[237] = 22;
    lookuptablepairs33[238] = 14;
    lookuptablepairs33[239] = 23;
    lookuptablepairs33[240] = 15;
    lookuptablepairs33[241] = 16;
    lookuptablepairs33[242] = 15;
    lookuptablepairs33[243] = 17;
    lookuptablepairs33[244] = 15;
    lookuptablepairs33[245] = 18;
    lookuptablepairs33[246] = 15;
    lookuptablepairs33[247] = 19;
    lookuptablepairs33[248] = 15;
    lookuptablepairs33[249] = 20;
    lookuptablepairs33[250] = 15;
    lookuptablepairs33[251] = 21;
    lookuptablepairs33[252] = 15;
    lookuptablepairs33[253] = 22;
    lookuptablepairs33[254] = 15;
    lookuptablepairs33[255] = 23;
    
    // 120 pairs, every unordered pair of the 16 colours, smaller index first. Used with preset
    // colours.
    int[] lookuptablepairs12 = new int[240];
    lookuptablepairs12[1] = 1;
    lookuptablepairs12[3] = 2;
    lookuptablepairs12[5] = 3;
    lookuptablepairs12[7] = 4;
    lookuptablepairs12[9] = 5;
    lookuptablepairs12[11] = 6;
    lookuptablepairs12[13] = 7;
    lookuptablepairs12[15] = 8;
    lookuptablepairs12[17] = 9;
    lookuptablepairs12[19] = 10;
    lookuptablepairs12[21] = 11;
    lookuptablepairs12[23] = 12;
    lookuptablepairs12[25] = 13;
    lookuptablepairs12[27] = 14;
    lookuptablepairs12[29] = 15;
    lookuptablepairs12[30] = 1;
    lookuptablepairs12[31] = 2;
    lookuptablepairs12[32] = 1;
    lookuptablepairs12[33] = 3;
    lookuptablepairs12[34] = 1;
    lookuptablepairs12[35] = 4;
    lookuptablepairs12[36] = 1;
    lookuptablepairs12[37] = 5;
    lookuptablepairs12[38] = 1;
    lookuptablepairs12[39] = 6;
    lookuptablepairs12[40] = 1;
    lookuptablepairs12[41] = 7;
    lookuptablepairs12[42] = 1;
    lookuptablepairs12[43] = 8;
    lookuptablepairs12[44] = 1;
    lookuptablepairs12[45] = 9;
    lookuptablepairs12[46] = 1;
    lookuptablepairs12[47] = 10;
    lookuptablepairs12[48] = 1;
    lookuptablepairs12[49] = 11;
    lookuptablepairs12[50] = 1;
    lookuptablepairs12[51] = 12;
    lookuptablepairs12[52] = 1;
    lookuptablepairs12[53] = 13;
    lookuptablepairs12[54] = 1;
    lookuptablepairs12[55] = 14;
    lookuptablepairs12[56] = 1;
    lookuptablepairs12[57] = 15;
    lookuptablepairs12[58] = 2;
    lookuptablepairs12[59] = 3;
    lookuptablepairs12[60] = 2;
    lookuptablepairs12[61] = 4;
    lookuptablepairs12[62] = 2;
    lookuptablepairs12[63] = 5;
    lookuptablepairs12[64] = 2;
    lookuptablepairs12[65] = 6;
    lookuptablepairs12[66] = 2;
    lookuptablepairs12[67] = 7;
    lookuptablepairs12[68] = 2;
    lookuptablepairs12[69] = 8;
    lookuptablepairs12[70] = 2;
    lookuptablepairs12[71] = 9;
    lookuptablepairs12[72] = 2;
    lookuptablepairs12[73] = 10;
    lookuptablepairs12[74] = 2;
    lookuptablepairs12[75] = 11;
    lookuptablepairs12[76] = 2;
    lookuptablepairs12[77] = 12;
    lookuptablepairs12[78] = 2;
    lookuptablepairs12[79] = 13;
    lookuptablepairs12[80] = 2;
    lookuptablepairs12[81] = 14;
    lookuptablepairs12[82] = 2;
    lookuptablepairs12[83] = 15;
    lookuptablepairs12[84] = 3;
    lookuptablepairs12[85] = 4;
    lookuptablepairs12[86] = 3;
    lookuptablepairs12[87] = 5;
    lookuptablepairs12[88] = 3;
    lookuptablepairs12[89] = 6;
    lookuptablepairs12[90] = 3;
    lookuptablepairs12[91] = 7;
    lookuptablepairs12[92] = 3;
    lookuptablepairs12[93] = 8;
    lookuptablepairs12[94] = 3;
    lookuptablepairs12[95] = 9;
    lookuptablepairs12[96] = 3;
    lookuptablepairs12[97] = 10;
    lookuptablepairs12[98] = 3;
    lookuptablepairs12[99] = 11;
    lookuptablepairs12[100] = 3;
    lookuptablepairs12[101] = 12;
    lookuptablepairs12[102] = 3;
    lookuptablepairs12[103] = 13;
    lookuptablepairs12[104] = 3;
    lookuptablepairs12[105] = 14;
    lookuptablepairs12[106] = 3;
    lookuptablepairs12[107] = 15;
    lookuptablepairs12[108] = 4;
    lookuptablepairs12[109] = 5;
    lookuptablepairs12[110] = 4;
    lookuptablepairs12[111] = 6;
    lookuptablepairs12[112] = 4;
    lookuptablepairs12[113] = 7;
    lookuptablepairs12[114] = 4;
    lookuptablepairs12[115] = 8;
    lookuptablepairs12[116] = 4;
    lookuptablepairs12[117] = 9;
    lookuptablepairs12[118] = 4;
    lookuptablepairs12[119] = 10;
    lookuptablepairs12[120] = 4;
    lookuptablepairs12[121] = 11;
    lookuptablepairs12[122] = 4;
    lookuptablepairs12[123] = 12;
    lookuptablepairs12[124] = 4;
    lookuptablepairs12[125] = 13;
    lookuptablepairs12[126] = 4;
    lookuptablepairs12[127] = 14;
    lookuptablepairs12[128] = 4;
    lookuptablepairs12[129] = 15;
    lookuptablepairs12[130] = 5;
    lookuptablepairs12[131] = 6;
    lookuptablepairs12[132] = 5;
    lookuptablepairs12[133] = 7;
    lookuptablepairs12[134] = 5;
    lookuptablepairs12[135] = 8;
    lookuptablepairs12[136] = 5;
    lookuptablepairs12[137] = 9;
    lookuptablepairs12[138] = 5;
    lookuptablepairs12[139] = 10;
    lookuptablepairs12[140] = 5;
    lookuptablepairs12[141] = 11;
    lookuptablepairs12[142] = 5;
    lookuptablepairs12[143] = 12;
    lookuptablepairs12[144] = 5;
    lookuptablepairs12[145] = 13;
    lookuptablepairs12[146] = 5;
    lookuptablepairs12[147] = 14;
    lookuptablepairs12[148] = 5;
    lookuptablepairs12[149] = 15;
    lookuptablepairs12[150] = 6;
    lookuptablepairs12[151] = 7;
    lookuptablepairs12[152] = 6;
    lookuptablepairs12[153] = 8;
    lookuptablepairs12[154] = 6;
    lookuptablepairs12[155] = 9;
    lookuptablepairs12[156] = 6;
    lookuptablepairs12[157] = 10;
    lookuptablepairs12[158] = 6;
    lookuptablepairs12[159] = 11;
    lookuptablepairs12[160] = 6;
    lookuptablepairs12[161] = 12;
    lookuptablepairs12[162] = 6;
    lookuptablepairs12[163] = 13;
    lookuptablepairs12[164] = 6;
    lookuptablepairs12[165] = 14;
    lookuptablepairs12[166] = 6;
    lookuptablepairs12[167] = 15;
    lookuptablepairs12[168] = 7;
    lookuptablepairs12[169] = 8;
    lookuptablepairs12[170] = 7;
    lookuptablepairs12[171] = 9;
    lookuptablepairs12[172] = 7;
    lookuptablepairs12[173] = 10;
    lookuptablepairs12[174] = 7;
    lookuptablepairs12[175] = 11;
    lookuptablepairs12[176] = 7;
    lookuptablepairs12[177] = 12;
    lookuptablepairs12[178] = 7;
    lookuptablepairs12[179] = 13;
    lookuptablepairs12[180] = 7;
    lookuptablepairs12[181] = 14;
    lookuptablepairs12[182] = 7;
    lookuptablepairs12[183] = 15;
    lookuptablepairs12[184] = 8;
    lookuptablepairs12[185] = 9;
    lookuptablepairs12[186] = 8;
    lookuptablepairs12[187] = 10;
    lookuptablepairs12[188] = 8;
    lookuptablepairs12[189] = 11;
    lookuptablepairs12[190] = 8;
    lookuptablepairs12[191] = 12;
    lookuptablepairs12[192] = 8;
    lookuptablepairs12[193] = 13;
    lookuptablepairs12[194] = 8;
    lookuptablepairs12[195] = 14;
    lookuptablepairs12[196] = 8;
    lookuptablepairs12[197] = 15;
    lookuptablepairs12[198] = 9;
    lookuptablepairs12[199] = 10;
    lookuptablepairs12[200] = 9;
    lookuptablepairs12[201] = 11;
    lookuptablepairs12[202] = 9;
    lookuptablepairs12[203] = 12;
    lookuptablepairs12[204] = 9;
    lookuptablepairs12[205] = 13;
    lookuptablepairs12[206] = 9;
    lookuptablepairs12[207] = 14;
    lookuptablepairs12[208] = 9;
    lookuptablepairs12[209] = 15;
    lookuptablepairs12[210] = 10;
    lookuptablepairs12[211] = 11;
    lookuptablepairs12[212] = 10;
    lookuptablepairs12[213] = 12;
    lookuptablepairs12[214] = 10;
    lookuptablepairs12[215] = 13;
    lookuptablepairs12[216] = 10;
    lookuptablepairs12[217] = 14;
    lookuptablepairs12[218] = 10;
    lookuptablepairs12[219] = 15;
    lookuptablepairs12[220] = 11;
    lookuptablepairs12[221] = 12;
    lookuptablepairs12[222] = 11;
    lookuptablepairs12[223] = 13;
    lookuptablepairs12[224] = 11;
    lookuptablepairs12[225] = 14;
    lookuptablepairs12[226] = 11;
    lookuptablepairs12[227] = 15;
    lookuptablepairs12[228] = 12;
    lookuptablepairs12[229] = 13;
    lookuptablepairs12[230] = 12;
    lookuptablepairs12[231] = 14;
    lookuptablepairs12[232] = 12;
    lookuptablepairs12[233] = 15;
    lookuptablepairs12[234] = 13;
    lookuptablepairs12[235] = 14;
    lookuptablepairs12[236] = 13;
    lookuptablepairs12[237] = 15;
    lookuptablepairs12[238] = 14;
    lookuptablepairs12[239] = 15;
    
    int[] presetLookupTable = new int[48];
    presetLookupTable[0] = 144;
    presetLookupTable[1] = 95;
    presetLookupTable[2] = 37;
    presetLookupTable[3] = 172;
    presetLookupTable[4] = 234;
    presetLookupTable[5] = 136;
    presetLookupTable[6] = 187;
    presetLookupTable[7] = 119;
    presetLookupTable[8] = 109;
    presetLookupTable[9] = 122;
    presetLookupTable[10] = 191;
    presetLookupTable[11] = 199;
    presetLookupTable[12] = 140;
    presetLookupTable[13] = 62;
    presetLookupTable[14] = 52;
    presetLookupTable[15] = 62;
    presetLookupTable[16] = 49;
    presetLookupTable[17] = 162;
    presetLookupTable[18] = 124;
    presetLookupTable[19] = 112;
    presetLookupTable[20] = 218;
    presetLookupTable[21] = 128;
    presetLookupTable[22] = 128;
    presetLookupTable[23] = 128;
    presetLookupTable[24] = 141;
    presetLookupTable[25] = 71;
    presetLookupTable[26] = 179;
    presetLookupTable[27] = 104;
    presetLookupTable[28] = 169;
    presetLookupTable[29] = 65;
    presetLookupTable[30] = 171;
    presetLookupTable[31] = 171;
    presetLookupTable[32] = 171;
    presetLookupTable[33] = 87;
    presetLookupTable[34] = 66;
    presetLookupTable[36] = 84;
    presetLookupTable[37] = 84;
    presetLookupTable[38] = 84;
    presetLookupTable[39] = 208;
    presetLookupTable[40] = 220;
    presetLookupTable[41] = 113;
    presetLookupTable[42] = 255;
    presetLookupTable[43] = 255;
    presetLookupTable[44] = 255;
    
    // 121-colour palette used by pair and triple modes
    int[] presetLookupTablecustom = new int[363];
    presetLookupTablecustom[3] = 32;
    presetLookupTablecustom[4] = 32;
    presetLookupTablecustom[5] = 32;
    presetLookupTablecustom[6] = 93;
    presetLookupTablecustom[7] = 8;
    presetLookupTablecustom[10] = 55;
    presetLookupTablecustom[11] = 70;
    presetLookupTablecustom[12] = 93;
    presetLookupTablecustom[14] = 109;
    presetLookupTablecustom[16] = 78;
    presetLookupTablecustom[18] = 32;
    presetLookupTablecustom[19] = 17;
    presetLookupTablecustom[20] = 109;
    presetLookupTablecustom[21] = 32;
    presetLookupTablecustom[22] = 47;
    presetLookupTablecustom[24] = 93;
    presetLookupTablecustom[25] = 16;
    presetLookupTablecustom[27] = 62;
    presetLookupTablecustom[28] = 31;
    presetLookupTablecustom[30] = 1;
    presetLookupTablecustom[31] = 62;
    presetLookupTablecustom[33] = 93;
    presetLookupTablecustom[34] = 1;
    presetLookupTablecustom[35] = 32;
    presetLookupTablecustom[37] = 63;
    presetLookupTablecustom[38] = 32;
    presetLookupTablecustom[40] = 48;
    presetLookupTablecustom[41] = 109;
    presetLookupTablecustom[42] = 62;
    presetLookupTablecustom[43] = 1;
    presetLookupTablecustom[44] = 109;
    presetLookupTablecustom[46] = 70;
    presetLookupTablecustom[48] = 64;
    presetLookupTablecustom[49] = 64;
    presetLookupTablecustom[50] = 64;
    presetLookupTablecustom[51] = 125;
    presetLookupTablecustom[52] = 40;
    presetLookupTablecustom[53] = 25;
    presetLookupTablecustom[54] = 3;
    presetLookupTablecustom[55] = 87;
    presetLookupTablecustom[56] = 102;
    presetLookupTablecustom[57] = 125;
    presetLookupTablecustom[58] = 18;
    presetLookupTablecustom[59] = 141;
    presetLookupTablecustom[60] = 3;
    presetLookupTablecustom[61] = 110;
    presetLookupTablecustom[63] = 64;
    presetLookupTablecustom[64] = 49;
    presetLookupTablecustom[65] = 141;
    presetLookupTablecustom[66] = 64;
    presetLookupTablecustom[67] = 79;
    presetLookupTablecustom[69] = 125;
    presetLookupTablecustom[70] = 48;
    presetLookupTablecustom[72] = 94;
    presetLookupTablecustom[73] = 63;
    presetLookupTablecustom[75] = 33;
    presetLookupTablecustom[76] = 94;
    presetLookupTablecustom[78] = 125;
    presetLookupTablecustom[79] = 33;
    presetLookupTablecustom[80] = 64;
    presetLookupTablecustom[81] = 3;
    presetLookupTablecustom[82] = 95;
    presetLookupTablecustom[83] = 64;
    presetLookupTablecustom[84] = 3;
    presetLookupTablecustom[85] = 80;
    presetLookupTablecustom[86] = 141;
    presetLookupTablecustom[87] = 94;
    presetLookupTablecustom[88] = 33;
    presetLookupTablecustom[89] = 141;
    presetLookupTablecustom[90] = 3;
    presetLookupTablecustom[91] = 102;
    presetLookupTablecustom[92] = 25;
    presetLookupTablecustom[93] = 96;
    presetLookupTablecustom[94] = 96;
    presetLookupTablecustom[95] = 96;
    presetLookupTablecustom[96] = 156;
    presetLookupTablecustom[97] = 72;
    presetLookupTablecustom[98] = 57;
    presetLookupTablecustom[99] = 35;
    presetLookupTablecustom[100] = 119;
    presetLookupTablecustom[101] = 134;
    presetLookupTablecustom[102] = 156;
    presetLookupTablecustom[103] = 50;
    presetLookupTablecustom[104] = 172;
    presetLookupTablecustom[105] = 35;
    presetLookupTablecustom[106] = 142;
    presetLookupTablecustom[107] = 19;
    presetLookupTablecustom[108] = 96;
    presetLookupTablecustom[109] = 81;
    presetLookupTablecustom[110] = 172;
    presetLookupTablecustom[111] = 96;
    presetLookupTablecustom[112] = 111;
    presetLookupTablecustom[113] = 19;
    presetLookupTablecustom[114] = 156;
    presetLookupTablecustom[115] = 80;
    presetLookupTablecustom[116] = 19;
    presetLookupTablecustom[117] = 126;
    presetLookupTablecustom[118] = 95;
    presetLookupTablecustom[119] = 19;
    presetLookupTablecustom[120] = 65;
    presetLookupTablecustom[121] = 126;
    presetLookupTablecustom[122] = 19;
    presetLookupTablecustom[123] = 156;
    presetLookupTablecustom[124] = 65;
    presetLookupTablecustom[125] = 96;
    presetLookupTablecustom[126] = 35;
    presetLookupTablecustom[127] = 127;
    presetLookupTablecustom[128] = 96;
    presetLookupTablecustom[129] = 35;
    presetLookupTablecustom[130] = 112;
    presetLookupTablecustom[131] = 172;
    presetLookupTablecustom[132] = 126;
    presetLookupTablecustom[133] = 65;
    presetLookupTablecustom[134] = 172;
    presetLookupTablecustom[135] = 35;
    presetLookupTablecustom[136] = 134;
    presetLookupTablecustom[137] = 57;
    presetLookupTablecustom[138] = 128;
    presetLookupTablecustom[139] = 128;
    presetLookupTablecustom[140] = 128;
    presetLookupTablecustom[141] = 188;
    presetLookupTablecustom[142] = 104;
    presetLookupTablecustom[143] = 89;
    presetLookupTablecustom[144] = 67;
    presetLookupTablecustom[145] = 151;
    presetLookupTablecustom[146] = 166;
    presetLookupTablecustom[147] = 188;
    presetLookupTablecustom[148] = 82;
    presetLookupTablecustom[149] = 204;
    presetLookupTablecustom[150] = 67;
    presetLookupTablecustom[151] = 173;
    presetLookupTablecustom[152] = 51;
    presetLookupTablecustom[153] = 128;
    presetLookupTablecustom[154] = 113;
    presetLookupTablecustom[155] = 204;
    presetLookupTablecustom[156] = 128;
    presetLookupTablecustom[157] = 142;
    presetLookupTablecustom[158] = 51;
    presetLookupTablecustom[159] = 188;
    presetLookupTablecustom[160] = 111;
    presetLookupTablecustom[161] = 51;
    presetLookupTablecustom[162] = 158;
    presetLookupTablecustom[163] = 127;
    presetLookupTablecustom[164] = 51;
    presetLookupTablecustom[165] = 97;
    presetLookupTablecustom[166] = 158;
    presetLookupTablecustom[167] = 51;
    presetLookupTablecustom[168] = 188;
    presetLookupTablecustom[169] = 97;
    presetLookupTablecustom[170] = 128;
    presetLookupTablecustom[171] = 67;
    presetLookupTablecustom[172] = 158;
    presetLookupTablecustom[173] = 128;
    presetLookupTablecustom[174] = 67;
    presetLookupTablecustom[175] = 144;
    presetLookupTablecustom[176] = 204;
    presetLookupTablecustom[177] = 158;
    presetLookupTablecustom[178] = 97;
    presetLookupTablecustom[179] = 204;
    presetLookupTablecustom[180] = 67;
    presetLookupTablecustom[181] = 166;
    presetLookupTablecustom[182] = 89;
    presetLookupTablecustom[183] = 159;
    presetLookupTablecustom[184] = 159;
    presetLookupTablecustom[185] = 159;
    presetLookupTablecustom[186] = 220;
    presetLookupTablecustom[187] = 136;
    presetLookupTablecustom[188] = 121;
    presetLookupTablecustom[189] = 99;
    presetLookupTablecustom[190] = 183;
    presetLookupTablecustom[191] = 198;
    presetLookupTablecustom[192] = 220;
    presetLookupTablecustom[193] = 113;
    presetLookupTablecustom[194] = 236;
    presetLookupTablecustom[195] = 99;
    presetLookupTablecustom[196] = 205;
    presetLookupTablecustom[197] = 83;
    presetLookupTablecustom[198] = 159;
    presetLookupTablecustom[199] = 144;
    presetLookupTablecustom[200] = 236;
    presetLookupTablecustom[201] = 159;
    presetLookupTablecustom[202] = 174;
    presetLookupTablecustom[203] = 83;
    presetLookupTablecustom[204] = 220;
    presetLookupTablecustom[205] = 143;
    presetLookupTablecustom[206] = 83;
    presetLookupTablecustom[207] = 190;
    presetLookupTablecustom[208] = 159;
    presetLookupTablecustom[209] = 83;
    presetLookupTablecustom[210] = 129;
    presetLookupTablecustom[211] = 190;
    presetLookupTablecustom[212] = 83;
    presetLookupTablecustom[213] = 220;
    presetLookupTablecustom[214] = 128;
    presetLookupTablecustom[215] = 159;
    presetLookupTablecustom[216] = 99;
    presetLookupTablecustom[217] = 190;
    presetLookupTablecustom[218] = 159;
    presetLookupTablecustom[219] = 99;
    presetLookupTablecustom[220] = 175;
    presetLookupTablecustom[221] = 236;
    presetLookupTablecustom[222] = 190;
    presetLookupTablecustom[223] = 129;
    presetLookupTablecustom[224] = 236;
    presetLookupTablecustom[225] = 99;
    presetLookupTablecustom[226] = 198;
    presetLookupTablecustom[227] = 121;
    presetLookupTablecustom[228] = 191;
    presetLookupTablecustom[229] = 191;
    presetLookupTablecustom[230] = 191;
    presetLookupTablecustom[231] = 252;
    presetLookupTablecustom[232] = 168;
    presetLookupTablecustom[233] = 153;
    presetLookupTablecustom[234] = 130;
    presetLookupTablecustom[235] = 215;
    presetLookupTablecustom[236] = 230;
    presetLookupTablecustom[237] = 252;
    presetLookupTablecustom[238] = 145;
    presetLookupTablecustom[239] = 255;
    presetLookupTablecustom[240] = 130;
    presetLookupTablecustom[241] = 237;
    presetLookupTablecustom[242] = 114;
    presetLookupTablecustom[243] = 191;
    presetLookupTablecustom[244] = 176;
    presetLookupTablecustom[245] = 255;
    presetLookupTablecustom[246] = 191;
    presetLookupTablecustom[247] = 206;
    presetLookupTablecustom[248] = 114;
    presetLookupTablecustom[249] = 252;
    presetLookupTablecustom[250] = 175;
    presetLookupTablecustom[251] = 114;
    presetLookupTablecustom[252] = 222;
    presetLookupTablecustom[253] = 191;
    presetLookupTablecustom[254] = 114;
    presetLookupTablecustom[255] = 161;
    presetLookupTablecustom[256] = 222;
    presetLookupTablecustom[257] = 114;
    presetLookupTablecustom[258] = 252;
    presetLookupTablecustom[259] = 160;
    presetLookupTablecustom[260] = 191;
    presetLookupTablecustom[261] = 130;
    presetLookupTablecustom[262] = 222;
    presetLookupTablecustom[263] = 191;
    presetLookupTablecustom[264] = 130;
    presetLookupTablecustom[265] = 207;
    presetLookupTablecustom[266] = 255;
    presetLookupTablecustom[267] = 222;
    presetLookupTablecustom[268] = 161;
    presetLookupTablecustom[269] = 255;
    presetLookupTablecustom[270] = 130;
    presetLookupTablecustom[271] = 230;
    presetLookupTablecustom[272] = 153;
    presetLookupTablecustom[273] = 223;
    presetLookupTablecustom[274] = 223;
    presetLookupTablecustom[275] = 223;
    presetLookupTablecustom[276] = 255;
    presetLookupTablecustom[277] = 200;
    presetLookupTablecustom[278] = 185;
    presetLookupTablecustom[279] = 162;
    presetLookupTablecustom[280] = 247;
    presetLookupTablecustom[281] = 255;
    presetLookupTablecustom[282] = 255;
    presetLookupTablecustom[283] = 177;
    presetLookupTablecustom[284] = 255;
    presetLookupTablecustom[285] = 162;
    presetLookupTablecustom[286] = 255;
    presetLookupTablecustom[287] = 146;
    presetLookupTablecustom[288] = 223;
    presetLookupTablecustom[289] = 208;
    presetLookupTablecustom[290] = 255;
    presetLookupTablecustom[291] = 223;
    presetLookupTablecustom[292] = 238;
    presetLookupTablecustom[293] = 146;
    presetLookupTablecustom[294] = 255;
    presetLookupTablecustom[295] = 207;
    presetLookupTablecustom[296] = 146;
    presetLookupTablecustom[297] = 254;
    presetLookupTablecustom[298] = 223;
    presetLookupTablecustom[299] = 146;
    presetLookupTablecustom[300] = 193;
    presetLookupTablecustom[301] = 254;
    presetLookupTablecustom[302] = 146;
    presetLookupTablecustom[303] = 255;
    presetLookupTablecustom[304] = 192;
    presetLookupTablecustom[305] = 223;
    presetLookupTablecustom[306] = 162;
    presetLookupTablecustom[307] = 254;
    presetLookupTablecustom[308] = 223;
    presetLookupTablecustom[309] = 162;
    presetLookupTablecustom[310] = 239;
    presetLookupTablecustom[311] = 255;
    presetLookupTablecustom[312] = 254;
    presetLookupTablecustom[313] = 193;
    presetLookupTablecustom[314] = 255;
    presetLookupTablecustom[315] = 162;
    presetLookupTablecustom[316] = 255;
    presetLookupTablecustom[317] = 185;
    presetLookupTablecustom[318] = 255;
    presetLookupTablecustom[319] = 255;
    presetLookupTablecustom[320] = 255;
    presetLookupTablecustom[321] = 255;
    presetLookupTablecustom[322] = 232;
    presetLookupTablecustom[323] = 217;
    presetLookupTablecustom[324] = 194;
    presetLookupTablecustom[325] = 255;
    presetLookupTablecustom[326] = 255;
    presetLookupTablecustom[327] = 255;
    presetLookupTablecustom[328] = 209;
    presetLookupTablecustom[329] = 255;
    presetLookupTablecustom[330] = 194;
    presetLookupTablecustom[331] = 255;
    presetLookupTablecustom[332] = 178;
    presetLookupTablecustom[333] = 255;
    presetLookupTablecustom[334] = 240;
    presetLookupTablecustom[335] = 255;
    presetLookupTablecustom[336] = 255;
    presetLookupTablecustom[337] = 255;
    presetLookupTablecustom[338] = 178;
    presetLookupTablecustom[339] = 255;
    presetLookupTablecustom[340] = 239;
    presetLookupTablecustom[341] = 178;
    presetLookupTablecustom[342] = 255;
    presetLookupTablecustom[343] = 254;
    presetLookupTablecustom[344] = 178;
    presetLookupTablecustom[345] = 225;
    presetLookupTablecustom[346] = 255;
    presetLookupTablecustom[347] = 178;
    presetLookupTablecustom[348] = 255;
    presetLookupTablecustom[349] = 224;
    presetLookupTablecustom[350] = 255;
    presetLookupTablecustom[351] = 194;
    presetLookupTablecustom[352] = 255;
    presetLookupTablecustom[353] = 255;
    presetLookupTablecustom[354] = 194;
    presetLookupTablecustom[355] = 255;
    presetLookupTablecustom[356] = 255;
    presetLookupTablecustom[357] = 255;
    presetLookupTablecustom[358] = 225;
    presetLookupTablecustom[359] = 255;
    presetLookupTablecustom[360] = 194;
    presetLookupTablecustom[361] = 255;
    presetLookupTablecustom[362] = 217;
    
    int[] altLookupTable = new int[48];
    altLookupTable[3] = 62;
    altLookupTable[4] = 184;
    altLookupTable[5] = 73;
    altLookupTable[6] = 116;
    altLookupTable[7] = 208;
    altLookupTable[8] = 125;
    altLookupTable[9] = 89;
    altLookupTable[10] = 85;
    altLookupTable[11] = 224;
    altLookupTable[12] = 128;
    altLookupTable[13] = 118;
    altLookupTable[14] = 241;
    altLookupTable[15] = 185;
    altLookupTable[16] = 94;
    altLookupTable[17] = 81;
    altLookupTable[18] = 101;
    altLookupTable[19] = 219;
    altLookupTable[20] = 239;
    altLookupTable[21] = 219;
    altLookupTable[22] = 101;
    altLookupTable[23] = 89;
    altLookupTable[24] = 255;
    altLookupTable[25] = 137;
    altLookupTable[26] = 125;
    altLookupTable[27] = 204;
    altLookupTable[28] = 195;
    altLookupTable[29] = 94;
    altLookupTable[30] = 222;
    altLookupTable[31] = 208;
    altLookupTable[32] = 135;
    altLookupTable[33] = 58;
    altLookupTable[34] = 162;
    altLookupTable[35] = 65;
    altLookupTable[36] = 183;
    altLookupTable[37] = 102;
    altLookupTable[38] = 181;
    altLookupTable[39] = 204;
    altLookupTable[40] = 204;
    altLookupTable[41] = 204;
    altLookupTable[42] = 255;
    altLookupTable[43] = 255;
    altLookupTable[44] = 255;
    
    int[] customLookupTable = new int[48];
    customLookupTable[3] = 170;
    customLookupTable[7] = 170;
    customLookupTable[9] = 170;
    customLookupTable[10] = 170;
    customLookupTable[14] = 170;
    customLookupTable[15] = 170;
    customLookupTable[17] = 170;
    customLookupTable[19] = 170;
    customLookupTable[20] = 170;
    customLookupTable[21] = 170;
    customLookupTable[22] = 170;
    customLookupTable[23] = 170;
    customLookupTable[24] = 85;
    customLookupTable[25] = 85;
    customLookupTable[26] = 85;
    customLookupTable[27] = 255;
    customLookupTable[28] = 85;
    customLookupTable[29] = 85;
    customLookupTable[30] = 85;
    customLookupTable[31] = 255;
    customLookupTable[32] = 85;
    customLookupTable[33] = 255;
    customLookupTable[34] = 255;
    customLookupTable[35] = 85;
    customLookupTable[36] = 85;
    customLookupTable[37] = 85;
    customLookupTable[38] = 255;
    customLookupTable[39] = 255;
    customLookupTable[40] = 85;
    customLookupTable[41] = 255;
    customLookupTable[42] = 85;
    customLookupTable[43] = 255;
    customLookupTable[44] = 255;
    customLookupTable[45] = 255;
    customLookupTable[46] = 255;
    customLookupTable[47] = 255;
    
    // With error diffusion on, dropdown index 0 selects Bayer offsets, index 1 selects the
    // ditherOrderedDefault and dither path, and any other index selects Floyd-Steinberg. With
    // diffusion off both flags are false and colours are matched directly.
    Boolean ciede = this.errorDiffusion && this.algorithmBox.getSelectedIndex() == 1;
    this.orderedDither = this.errorDiffusion && this.algorithmBox.getSelectedIndex() == 0;
    
    float[][] errorR = new float[(this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge][this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8)];
    float[][] errorG = new float[(this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge][this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8)];
    float[][] errorB = new float[(this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge][this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8)];
    
    // Palette selection runs in this order and later assignments win: the colorsPerLineBox flags,
    // then preset colours, then hamb, mode 33, pair mode and triple mode. With palette and
    // builtinColors both true the default lookuptable stays.
    if ((this.lightPalette) && (!this.darkPalette))
    {
      lookuptable = lookuptable39half;
      System.out.println("b0");
    }
    if ((!this.lightPalette) && (this.darkPalette))
    {
      lookuptable = lookuptable39;
      System.out.println(this.lightPalette + "/" + this.darkPalette + " b1");
    }
    if (this.presetPalette)
    {
      lookuptab = lookuptablepairs12;
      // Preset colours use presetLookupTable, or customLookupTable in mode 39, or altLookupTable
      // whenever altPalette is set, whatever the mode.
      if ((!this.altPalette) && (!mode39decodeorder)) {
        lookuptable = presetLookupTable;
      } else if (!this.altPalette) {
        lookuptable = customLookupTable;
        System.out.println("custom palette");
      } else {
        lookuptable = altLookupTable;
      }
    }
    if (this.backgroundMode)
    {
      lookuptab = this.backgroundIndices;
      lookuptable = presetLookupTable;
    }
    if (mode33)
    {
      lookuptab = lookuptablepairs33;
      lookuptable = lookuptable39b;
    }
    // Produces (0,1), (0,2) ... (119,120) in that order. The order must match the index stored per
    // block in finalList.
    if (this.pairMode)
    {
      int pos = 0;
      for (int first = 0; first < 121; first++) {
        for (int second = 0; second < 121; second++) {
          if (second > first)
          {
            this.pairIndices[pos] = first;
            pos++;
            this.pairIndices[pos] = second;
            pos++;
          }
        }
      }
      lookuptab = this.pairIndices;
      lookuptable = presetLookupTablecustom;
    }
    if (this.tripleMode)
    {
      // Produces (0,1,2), (0,1,3) ... and skips any triple containing 7.
      int pos = 0;
      for (int first = 0; first < 121; first++) {
        for (int second = 0; second < 121; second++) {
          for (int third = 0; third < 121; third++) {
            if ((second > first) && (third > second) && (first != 7) && (second != 7) && (third != 7))
            {
              this.tripleIndices[pos] = first;
              pos++;
              this.tripleIndices[pos] = second;
              pos++;
              this.tripleIndices[pos] = third;
              pos++;
            }
          }
        }
      }
      lookuptab = this.tripleIndices;
      lookuptable = presetLookupTablecustom;
    }
    double[] labArray = new double[3];
    // Lab values are filled for every colour of the chosen table: 16, 24 in mode 33, or 121 in
    // pair and triple mode.
    this.paletteSize = (!this.pairMode) && (!this.tripleMode) ? (mode33 ? 24 : 16) : 121;
    for (int count = 0; count < this.paletteSize; count++)
    {
      toLab(lookuptable[(count * 3)], lookuptable[(count * 3 + 1)], lookuptable[(count * 3 + 2)], labArray);
      this.labL[count] = labArray[0];
      this.labA[count] = labArray[1];
      this.labB[count] = labArray[2];
    }
    log("Stretching contrast");
    // The ranges start from the top-left pixel, so the working image needs at least one pixel.
    Color color = new Color(newimage.getRGB(0, 0));
    int maxR = color.getRed();
    int minR = maxR;
    int maxG = color.getGreen();
    int minG = maxG;
    int maxB = color.getBlue();
    int minB = maxB;
    for (int x = 0; x < newimage.getWidth(); x++) {
      for (int y = 0; y < newimage.getHeight(); y++)
      {
        Color pixelColor = new Color(newimage.getRGB(x, y));
        int R1 = pixelColor.getRed();
        int G1 = pixelColor.getGreen();
        int B1 = pixelColor.getBlue();
        if (R1 < minR) {
          minR = R1;
        }
        if (R1 > maxR) {
          maxR = R1;
        }
        if (G1 < minG) {
          minG = G1;
        }
        if (G1 > maxG) {
          maxG = G1;
        }
        if (B1 < minB) {
          minB = B1;
        }
        if (B1 > maxB) {
          maxB = B1;
        }
      }
    }
    for (int x = 0; x < newimage.getWidth(); x++) {
      for (int y = 0; y < newimage.getHeight(); y++)
      {
        Color pixelColor = new Color(newimage.getRGB(x, y));
        int R1 = pixelColor.getRed();
        int G1 = pixelColor.getGreen();
        int B1 = pixelColor.getBlue();
        // Stretching happens only when all three channels have a range. A flat channel would
        // divide by zero, so in that case every pixel keeps its value. Example: with red running
        // 20 to 220, red 120 becomes 255*100/200 = 127 after integer division.
        if ((maxR != minR) && (maxG != minG) && (maxB != minB))
        {
          R1 = 255 * (R1 - minR) / (maxR - minR);
          G1 = 255 * (G1 - minG) / (maxG - minG);
          B1 = 255 * (B1 - minB) / (maxB - minB);
        }
        newimage.setRGB(x, y, new Color(R1, G1, B1).getRGB());
      }
    }
    if ((this.backgroundMode) || (this.tripleMode))
    {
      // the most frequent colour becomes the background colour at palette slot 7
      this.paletteSize = (this.tripleMode ? 121 : mode33 ? 24 : 16);
      // Counts how many pixels match each palette colour. The search below keeps the lowest index
      // on ties.
      int[] colorCount = new int[this.paletteSize];
      for (int x = 0; x < newimage.getWidth(); x++) {
        for (int y = 0; y < newimage.getHeight(); y++)
        {
          int rgb = newimage.getRGB(x, y);
          int R1 = rgb >> 16 & 0xFF;
          int G1 = rgb >> 8 & 0xFF;
          int B1 = rgb & 0xFF;
          int smallestDifferenceIndex;
          if (!ciede) {
            smallestDifferenceIndex = nearestPaletteIndexPlain(R1, G1, B1, lookuptable, true);
          } else {
            smallestDifferenceIndex = ditherOrderedDefault(R1, G1, B1, lookuptable, this.paletteSize, x, y);
          }
          colorCount[smallestDifferenceIndex]++;
        }
      }
      int bgIndex = 0;
      for (int x = 0; x < this.paletteSize; x++) {
        if (colorCount[x] > colorCount[bgIndex]) {
          bgIndex = x;
        }
      }
      if (this.frame.isVisible()) {
        System.out.println("background color: " + lookuptable[(bgIndex * 3)] + "," + lookuptable[(bgIndex * 3 + 1)] + "," + lookuptable[(bgIndex * 3 + 2)]);
      }
      log("Background color: " + lookuptable[(bgIndex * 3)] + "," + lookuptable[(bgIndex * 3 + 1)] + "," + lookuptable[(bgIndex * 3 + 2)]);
      // Swaps the winner into slot 7, entries 21 to 23, which every triple below uses as its
      // fourth ink. The tables are local and rebuilt on every call, so the swap does not carry
      // over to the next conversion.
      int tmpR = lookuptable[21];
      int tmpG = lookuptable[22];
      int tmpB = lookuptable[23];
      lookuptable[21] = lookuptable[(bgIndex * 3)];
      lookuptable[22] = lookuptable[(bgIndex * 3 + 1)];
      lookuptable[23] = lookuptable[(bgIndex * 3 + 2)];
      lookuptable[(bgIndex * 3)] = tmpR;
      lookuptable[(bgIndex * 3 + 1)] = tmpG;
      lookuptable[(bgIndex * 3 + 2)] = tmpB;
    }
    // Number of combinations: entries divided by 2 for pairs, by 3 for triples. Example: 14520
    // entries give 7260 pairs, and 842520 give 280840 triples.
    int count;
    if ((!this.backgroundMode) && (!this.tripleMode)) {
      count = lookuptab.length / 2;
    } else {
      count = lookuptab.length / 3;
    }
    
    int actualblockheight = 8;
    int lineSkip;
    // Block height is 8 with no dithering flag, 1 with dither, and 2 with checksDither or dither4.
    if ((!this.checksDither) && (!this.ehbAnimation) && (!this.firstPixelModify)) {
      lineSkip = 8;
    } else if (this.checksDither) {
      lineSkip = 1;
    } else {
      lineSkip = 2;
    }
    // Block width is 8, 4 in hamb and triple mode, and 6 in mode 36 regardless of the others. A
    // 320-wide halved image gives 80 blocks of 4.
    int blockwidth = 8;
    if ((this.backgroundMode) || (this.tripleMode)) {
      blockwidth = 4;
    }
    if (mode33decodeorder) {
      blockwidth = 6;
    }
    // index of the chosen colour combination for every block
    int[][] finalList = new int[newimage.getWidth() / blockwidth][newimage.getHeight() / lineSkip];
    // Number of inks per block as passed to ditherOrderedDefault in the second pass: two, or three plus
    // the background.
    this.paletteSize = 2;
    if ((this.backgroundMode) || (this.tripleMode)) {
      this.paletteSize = 4;
    }
    for (int row = 0; row < newimage.getHeight(); row += lineSkip)
    {
      if (this.frame.isVisible()) {
        System.out.println(row + "/" + newimage.getHeight());
      }
      // Progress is updated whether or not the window is visible. Row 240 of 480 shows 50%.
      this.progressLabel.setText(100 * row / newimage.getHeight() + "%");
      this.frame.setTitle(100 * row / newimage.getHeight() + "%");
      
      for (int column = 0; column < newimage.getWidth(); column += blockwidth)
      {
        int decodeindex = 0;
        if ((this.presetPalette) || (this.backgroundMode) || (this.pairMode) || (this.tripleMode))
        {
          // find the palette colour occurring most often in this block
          int savedLabArraySize = this.paletteSize;
          // The count needs the full palette size. The per-block size saved above is put back
          // before it is used again.
          this.paletteSize = (!this.pairMode) && (!this.tripleMode) ? (mode33 ? 24 : 16) : 121;
          int[] blockcolors0 = new int[this.paletteSize];
          for (int y = 0; y < lineSkip; y++) {
            for (int x = 0; x < blockwidth; x++)
            {
              int rgb = newimage.getRGB(column + x, row + y);
              int R1 = rgb >> 16 & 0xFF;
              int G1 = rgb >> 8 & 0xFF;
              int B1 = rgb & 0xFF;
              int smallestDifferenceIndex2;
              if (!ciede) {
                smallestDifferenceIndex2 = nearestPaletteIndexPlain(R1, G1, B1, lookuptable, true);
              } else {
                smallestDifferenceIndex2 = ditherOrderedDefault(R1, G1, B1, lookuptable, this.paletteSize, column + x, row + y);
              }
              blockcolors0[smallestDifferenceIndex2]++;
            }
          }
          if ((this.backgroundMode) || (this.tripleMode)) {
            // The background is part of every triple, so it is kept from becoming the block's
            // dominant colour.
            blockcolors0[7] = 0;
          }
          // If every count is zero, colour 0 stays dominant. Ties keep the lowest index.
          for (int current = 0; current < this.paletteSize; current++) {
            if (blockcolors0[current] > blockcolors0[decodeindex]) {
              decodeindex = current;
            }
          }
          this.paletteSize = savedLabArraySize;
        }
        else
        {
          // -1 matches no palette index. This branch is only reached in modes where the filter
          // below accepts every combination anyway.
          decodeindex = -1;
        }
        int[] trylist = new int[count];
        for (int c = 0; c < trylist.length; c++) {
          trylist[c] = 0;
        }
        
        for (int i = 0; i < count; i++)
        {
          // Fresh error buffers for each candidate, so each score reflects diffusion within this
          // block only and one trial cannot leak into the next.
          float[][] blockErrorR = new float[blockwidth][lineSkip];
          float[][] blockErrorG = new float[blockwidth][lineSkip];
          float[][] blockErrorB = new float[blockwidth][lineSkip];
          // Stride into lookuptab: 2 for pairs, 3 for triples. Pair mode tries only pairs
          // containing the dominant colour, and hamb and triple modes try only triples containing
          // it. All other modes try every combination. In pair mode that leaves 120 of 7260 pairs.
          // In triple mode it leaves 119*118/2 = 7021 of 280840 triples.
          int divideby2 = 2;
          if ((this.backgroundMode) || (this.tripleMode)) {
            divideby2 = 3;
          }
          // only combinations containing the block's dominant colour are tried
          if ((((!this.backgroundMode) && (!this.pairMode) && (!this.tripleMode)) || (this.backgroundMode) || (this.tripleMode) || (lookuptab[(i * divideby2)] == decodeindex) || (lookuptab[(i * divideby2 + 1)] == decodeindex)) && ((
            (!this.backgroundMode) && (!this.tripleMode)) || (lookuptab[(i * divideby2)] == decodeindex) || (lookuptab[(i * divideby2 + 1)] == decodeindex) || (lookuptab[(i * divideby2 + 2)] == decodeindex)))
          {
            int[] inks2;
            if ((!this.backgroundMode) && (!this.tripleMode))
            {
              // Two inks as six r,g,b values.
              inks2 = new int[] { lookuptable[(3 * lookuptab[(i * 2)])], lookuptable[(3 * lookuptab[(i * 2)] + 1)], lookuptable[(3 * lookuptab[(i * 2)] + 2)], lookuptable[(3 * lookuptab[(i * 2 + 1)])], lookuptable[(3 * lookuptab[(i * 2 + 1)] + 1)], lookuptable[(3 * lookuptab[(i * 2 + 1)] + 2)] };
            }
            else
            {
              // Three inks plus the background from slot 7, twelve values in all.
              inks2 = new int[] { lookuptable[(3 * lookuptab[(i * 3)])], lookuptable[(3 * lookuptab[(i * 3)] + 1)], lookuptable[(3 * lookuptab[(i * 3)] + 2)], lookuptable[(3 * lookuptab[(i * 3 + 1)])], lookuptable[(3 * lookuptab[(i * 3 + 1)] + 1)], lookuptable[(3 * lookuptab[(i * 3 + 1)] + 2)], lookuptable[(3 * lookuptab[(i * 3 + 2)])], lookuptable[(3 * lookuptab[(i * 3 + 2)] + 1)], lookuptable[(3 * lookuptab[(i * 3 + 2)] + 2)], lookuptable[21], lookuptable[22], lookuptable[23] };
            }
            for (int y = 0; y < lineSkip; y++) {
              for (int x = 0; x < blockwidth; x++)
              {
                int rgb = newimage.getRGB(column + x, row + y);
                int red = rgb >> 16 & 0xFF;
                int green = rgb >> 8 & 0xFF;
                int blue = rgb & 0xFF;
                if ((this.errorDiffusion) && (this.orderedDither) && (!ciede))
                {
                  // The ordered offset is only ever added. A matrix entry of 4 adds
                  // (int)(4*3.7647) = 15 to each channel.
                  int offset = (int)(3.764705882352941 * this.ditherMatrix[(column + x) % 4][(y + row) % 4]);
                  red += offset;
                  green += offset;
                  blue += offset;
                }
                int rf;
                int gf;
                int bf;
                if (!ciede)
                {
                  // Clamped so the nearest-colour search only sees 0 to 255.
                  if ((this.errorDiffusion) && (!this.orderedDither))
                  {
                    red = (int)(red + blockErrorR[x][y]);
                    green = (int)(green + blockErrorG[x][y]);
                    blue = (int)(blue + blockErrorB[x][y]);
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
                  // Picks the nearest of this candidate's inks only, not of the whole palette.
                  int smallestDifferenceIndex2 = nearestPaletteIndexPlain(red, green, blue, inks2, true);
                  rf = inks2[(3 * smallestDifferenceIndex2)];
                  gf = inks2[(3 * smallestDifferenceIndex2 + 1)];
                  bf = inks2[(3 * smallestDifferenceIndex2 + 2)];
                }
                else
                {
                  // The packed result has red in the lowest byte and blue in bits 16 to 23, the
                  // reverse of the getRGB order used everywhere else in this method.
                  int dred = dither(red, green, blue, inks2, inks2.length / 3, column + x, row + y);
                  rf = dred & 0xFF;
                  gf = dred >> 8 & 0xFF;
                  bf = dred >> 16 & 0xFF;
                }
                // Scores the weighted absolute error 3R + 4G + 2B against the value after offset
                // or diffused error. Example: a pixel off by 10 in every channel adds 90.
                trylist[i] += 3 * Math.abs(red - rf) + 4 * Math.abs(green - gf) + 2 * Math.abs(blue - bf);
                if ((this.errorDiffusion) && (!this.orderedDither) && (!ciede))
                {
                  // Floyd-Steinberg diffusion inside the block
                  float amount = (float)(lowErrorRateFactor * (red - rf));
                  float amount2 = (float)(lowErrorRateFactor * (green - gf));
                  float amount3 = (float)(lowErrorRateFactor * (blue - bf));
                  // Weights are 7, 3, 5 and 1 sixteenths. An error of 32 at factor 1.0 sends 14
                  // right, 6 down-left, 10 down and 2 down-right. Shares that would leave the
                  // block are dropped.
                  if (x < blockwidth - 1)
                  {
                    float nr = 7.0F * (amount / 16.0F);
                    float ng = 7.0F * (amount2 / 16.0F);
                    float nb = 7.0F * (amount3 / 16.0F);
                    blockErrorR[(x + 1)][y] += nr;
                    blockErrorG[(x + 1)][y] += ng;
                    blockErrorB[(x + 1)][y] += nb;
                  }
                  if ((x > 0) && (y < lineSkip - 1))
                  {
                    float nr = 3.0F * (amount / 16.0F);
                    float ng = 3.0F * (amount2 / 16.0F);
                    float nb = 3.0F * (amount3 / 16.0F);
                    blockErrorR[(x - 1)][(y + 1)] += nr;
                    blockErrorG[(x - 1)][(y + 1)] += ng;
                    blockErrorB[(x - 1)][(y + 1)] += nb;
                  }
                  if (y < lineSkip - 1)
                  {
                    float nr = 5.0F * (amount / 16.0F);
                    float ng = 5.0F * (amount2 / 16.0F);
                    float nb = 5.0F * (amount3 / 16.0F);
                    blockErrorR[x][(y + 1)] += nr;
                    blockErrorG[x][(y + 1)] += ng;
                    blockErrorB[x][(y + 1)] += nb;
                  }
                  if ((x < blockwidth - 1) && (y < lineSkip - 1))
                  {
                    float nr = amount / 16.0F;
                    float ng = amount2 / 16.0F;
                    float nb = amount3 / 16.0F;
                    blockErrorR[(x + 1)][(y + 1)] += nr;
                    blockErrorG[(x + 1)][(y + 1)] += ng;
                    blockErrorB[(x + 1)][(y + 1)] += nb;
                  }
                }
              }
            }
            g.drawImage(newimageOriginal, column, row, column + blockwidth, row + lineSkip, column, row, column + blockwidth, row + lineSkip, null);
          }
          else
          {
            // A rejected combination gets a score far above any real one. Even a 64-pixel block at
            // full error in every channel scores 64*9*255 = 146880.
            trylist[i] = 999999999;
          }
        }
        // The lowest score wins, and ties keep the earlier combination.
        int index = 0;
        for (int c = 0; c < count; c++) {
          if (trylist[c] < trylist[index]) {
            index = c;
          }
        }
        // Stores the combination index, not the colours. The second pass rebuilds the inks from
        // it.
        finalList[(column / blockwidth)][(row / lineSkip)] = index;
      }
    }
    // Second pass: draws each block with its chosen inks and carries diffused error across block
    // borders through errorR, errorG and errorB.
    for (int row = 0; row < newimage.getHeight(); row += lineSkip)
    {
      if (this.frame.isVisible()) {
        System.out.println(row + "/" + newimage.getHeight());
      }
      for (int column = 0; column < newimage.getWidth(); column += blockwidth)
      {
        // Always a valid index, since every block got one in the first pass.
        int cindex = finalList[(column / blockwidth)][(row / lineSkip)];
        int[] inks2;
        if ((!this.backgroundMode) && (!this.tripleMode)) {
          inks2 = new int[] { lookuptable[(3 * lookuptab[(cindex * 2)])], lookuptable[(3 * lookuptab[(cindex * 2)] + 1)], lookuptable[(3 * lookuptab[(cindex * 2)] + 2)], lookuptable[(3 * lookuptab[(cindex * 2 + 1)])], lookuptable[(3 * lookuptab[(cindex * 2 + 1)] + 1)], lookuptable[(3 * lookuptab[(cindex * 2 + 1)] + 2)] };
        } else {
          inks2 = new int[] { lookuptable[(3 * lookuptab[(cindex * 3)])], lookuptable[(3 * lookuptab[(cindex * 3)] + 1)], lookuptable[(3 * lookuptab[(cindex * 3)] + 2)], lookuptable[(3 * lookuptab[(cindex * 3 + 1)])], lookuptable[(3 * lookuptab[(cindex * 3 + 1)] + 1)], lookuptable[(3 * lookuptab[(cindex * 3 + 1)] + 2)], lookuptable[(3 * lookuptab[(cindex * 3 + 2)])], lookuptable[(3 * lookuptab[(cindex * 3 + 2)] + 1)], lookuptable[(3 * lookuptab[(cindex * 3 + 2)] + 2)], lookuptable[21], lookuptable[22], lookuptable[23] };
        }
        for (int y = 0; y < lineSkip; y++) {
          for (int x = 0; x < blockwidth; x++)
          {
            int rgb = newimage.getRGB(column + x, row + y);
            Color pixelColor = new Color(rgb);
            int red = pixelColor.getRed();
            int green = pixelColor.getGreen();
            int blue = pixelColor.getBlue();
            if ((this.errorDiffusion) && (!this.orderedDither) && (!ciede))
            {
              red = (int)(red + errorR[(column + x)][(row + y)]);
              green = (int)(green + errorG[(column + x)][(row + y)]);
              blue = (int)(blue + errorB[(column + x)][(row + y)]);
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
            if ((this.errorDiffusion) && (this.orderedDither) && (!ciede))
            {
              int offset = (int)(3.764705882352941 * this.ditherMatrix[(column + x) % 4][(y + row) % 4]);
              red += offset;
              green += offset;
              blue += offset;
            }
            int smallestDifferenceIndex;
            if (!ciede) {
              smallestDifferenceIndex = nearestPaletteIndexPlain(red, green, blue, inks2, true);
            } else {
              // Uses the ink count of 2 or 4 set before the first pass.
              smallestDifferenceIndex = ditherOrderedDefault(red, green, blue, inks2, this.paletteSize, column + x, row + y);
            }
            int R1 = inks2[(3 * smallestDifferenceIndex)];
            int G1 = inks2[(3 * smallestDifferenceIndex + 1)];
            int B1 = inks2[(3 * smallestDifferenceIndex + 2)];
            int newcolor = new Color(R1, G1, B1).getRGB();
            // With block width 4 each working pixel is written twice side by side to restore full
            // width. Working x 10 lands on output x 20 and 21.
            if ((blockwidth == 8) || (blockwidth == 6)) {
              outputImage.setRGB(column + x, row + y, newcolor);
            } else
            {
              // half-width modes: every pixel is doubled horizontally
              outputImage.setRGB((column + x) * 2, row + y, newcolor);
              outputImage.setRGB((column + x) * 2 + 1, row + y, newcolor);
            }
            int outx = column + x;
            int outy = row + y;
            if ((this.errorDiffusion) && (!this.orderedDither) && (!ciede))
            {
              // The error is measured against the ink actually written, after clamping.
              float amount = (float)(lowErrorRateFactor * (red - R1));
              float amount2 = (float)(lowErrorRateFactor * (green - G1));
              float amount3 = (float)(lowErrorRateFactor * (blue - B1));
              // error may cross into a neighbouring block only if it uses the same combination
              int checkList1 = -1;
              int checkList2 = -1;
              int checkList3 = -1;
              int checkList4 = -1;
              // Error may leave the block only toward a neighbour that chose the same combination
              // index. A neighbour that does not exist keeps -1, which matches no index, so
              // nothing is written past the left, right or bottom edge of the image.
              if (outx / blockwidth + 1 < newimage.getWidth() / blockwidth) {
                checkList1 = finalList[(outx / blockwidth + 1)][(outy / lineSkip)];
              }
              if ((outx / blockwidth - 1 >= 0) && 
                (outy / lineSkip + 1 < newimage.getHeight() / lineSkip)) {
                checkList2 = finalList[(outx / blockwidth - 1)][(outy / lineSkip + 1)];
              }
              if (outy / lineSkip + 1 < newimage.getHeight() / lineSkip) {
                checkList3 = finalList[(outx / blockwidth)][(outy / lineSkip + 1)];
              }
              if ((outx / blockwidth + 1 < newimage.getWidth() / blockwidth) && 
                (outy / lineSkip + 1 < newimage.getHeight() / lineSkip)) {
                checkList4 = finalList[(outx / blockwidth + 1)][(outy / lineSkip + 1)];
              }
              if ((x < blockwidth - 1) || (checkList1 == cindex))
              {
                float nr = 7.0F * (amount / 16.0F);
                float ng = 7.0F * (amount2 / 16.0F);
                float nb = 7.0F * (amount3 / 16.0F);
                errorR[(outx + 1)][outy] += nr;
                errorG[(outx + 1)][outy] += ng;
                errorB[(outx + 1)][outy] += nb;
              }
              if ((x > 0) && (y < lineSkip - 1) || (checkList2 == cindex))
              {
                float nr = 3.0F * (amount / 16.0F);
                float ng = 3.0F * (amount2 / 16.0F);
                float nb = 3.0F * (amount3 / 16.0F);
                errorR[(outx - 1)][(outy + 1)] += nr;
                errorG[(outx - 1)][(outy + 1)] += ng;
                errorB[(outx - 1)][(outy + 1)] += nb;
              }
              if ((y < lineSkip - 1) || (checkList3 == cindex))
              {
                float nr = 5.0F * (amount / 16.0F);
                float ng = 5.0F * (amount2 / 16.0F);
                float nb = 5.0F * (amount3 / 16.0F);
                errorR[outx][(outy + 1)] += nr;
                errorG[outx][(outy + 1)] += ng;
                errorB[outx][(outy + 1)] += nb;
              }
              if (((x < blockwidth - 1) && (y < lineSkip - 1)) || (checkList4 == cindex))
              {
                float nr = amount / 16.0F;
                float ng = amount2 / 16.0F;
                float nb = amount3 / 16.0F;
                errorR[(outx + 1)][(outy + 1)] += nr;
                errorG[(outx + 1)][(outy + 1)] += ng;
                errorB[(outx + 1)][(outy + 1)] += nb;
              }
            }
          }
        }
      }
    }
    // The name is cut at the last dot anywhere in the path, so "pics/cat.jpg" becomes
    // "pics/cat_output.png". A path with no dot makes substring(0, -1) throw.
    int i = this.inputPath.lastIndexOf(".");
    String outputFilename = this.inputPath.substring(0, i);
    outputFilename = outputFilename + "_output.png";
    
    File output = new File(outputFilename);
    try
    {
      // A failed write is only printed. The steps below still run, including the completion
      // dialog.
      ImageIO.write(outputImage, "png", output);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    if (this.frame.isVisible()) {
      System.out.println("File '" + outputFilename + "' written.");
    }
    // The dialog is modal, so batch runs skip it to avoid waiting for a click.
    if (!this.batchMode2) {
      JOptionPane.showMessageDialog(this.frame, "Conversion completed");
    }
  }

	// RMS auf 64 Farbabstufungen (naive Implementierung)
	private void convertRms(Boolean oversize)
	{
		BufferedImage source = sourceImage;
		BufferedImage working = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		working.createGraphics().drawImage(source, 0, 0, null);

		if (oversize)
		{
			// The working image is replaced by expandImage's result at triple the source height.
			working = expandImage(working, source.getWidth(null), source.getHeight(null) * 3);
		}

		for (int j = 0; j < working.getWidth(); j++)
		{
			for (int i = 0; i < working.getHeight(); i += 3)
			{
				int color1 = working.getRGB(j, i);
				int color2;
				// At the bottom edge a missing pixel repeats the one above it, and the writes
				// below skip rows past the image.
				if (i + 1 < working.getHeight())
					color2 = working.getRGB(j, i + 1);
				else
					color2 = color1;
				int color3;
				if (i + 2 < working.getHeight())
					color3 = working.getRGB(j, i + 2);
				else
					color3 = color2;
				Color c1 = new Color(color1);
				Color c2 = new Color(color2);
				Color c3 = new Color(color3);
				int r = (int)Math.sqrt(((c1.getRed() * c1.getRed()) + (c2.getRed() * c2.getRed()) + (c3.getRed() * c3.getRed())) / 3.0d);
				int g = (int)Math.sqrt(((c1.getGreen() * c1.getGreen()) + (c2.getGreen() * c2.getGreen()) + (c3.getGreen() * c3.getGreen())) / 3.0d);
				int b = (int)Math.sqrt(((c1.getBlue() * c1.getBlue()) + (c2.getBlue() * c2.getBlue()) + (c3.getBlue() * c3.getBlue())) / 3.0d);
				int r2 = nearestSpacedLevel(r, 64);
				int g2 = nearestSpacedLevel(g, 64);
				int b2 = nearestSpacedLevel(b, 64);
				// The row offset (channel + column) % 3 rotates which row gets red, green and blue
				// from column to column, so each channel forms a diagonal pattern.
				if (i + (0 + j) % 3 < working.getHeight())
					working.setRGB(j, i + (0 + j) % 3, new Color(r2, 0, 0).getRGB());

				if (i + (1 + j) % 3 < working.getHeight())
					working.setRGB(j, i + (1 + j) % 3, new Color(0, g2, 0).getRGB());

				if (i + (2 + j) % 3 < working.getHeight())
					working.setRGB(j, i + (2 + j) % 3, new Color(0, 0, b2).getRGB());

			}

		}

		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");
		// Batch runs skip the completion dialog.
		if (!batchMode2)
			JOptionPane.showMessageDialog(this.frame, "Conversion completed");
	}

	/**
	 * Each pixel keeps only one channel of its own value, quantized to 64 levels, chosen by the
	 * same column-rotated pattern over groups of three rows.
	 */
	private void convertAverage()
	{
		BufferedImage working = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D wg = working.createGraphics();
		wg.drawImage(sourceImage, 0, 0, null);

		for (int x = 0; x < working.getWidth(); x++)
		{
			for (int y = 0; y < working.getHeight(); y += 3)
			{
				int color1 = working.getRGB(x, y);
				int color2;
				if (y + 1 < working.getHeight())
					color2 = working.getRGB(x, y + 1);
				else
					color2 = color1;
				int color3;
				if (y + 2 < working.getHeight())
					color3 = working.getRGB(x, y + 2);
				else
					color3 = color2;
				Color c1 = new Color(color1);
				Color c2 = new Color(color2);
				Color c3 = new Color(color3);
				int r = (c1.getRed() + c2.getRed() + c3.getRed()) / 3;
				int g = (c1.getGreen() + c2.getGreen() + c3.getGreen()) / 3;
				int b = (c1.getBlue() + c2.getBlue() + c3.getBlue()) / 3;
				int r2 = nearestSpacedLevel(r, 64);
				int g2 = nearestSpacedLevel(g, 64);
				int b2 = nearestSpacedLevel(b, 64);

				if (y + (0 + x) % 3 < working.getHeight())
				{
					// Every row in the group is written once, so each pixel is read before it is
					// overwritten.
					int help = nearestSpacedLevel(new Color(working.getRGB(x, y + (0 + x) % 3)).getRed(), 64);
					working.setRGB(x, y + (0 + x) % 3, new Color(help, 0, 0).getRGB());
				}

				if (y + (1 + x) % 3 < working.getHeight())
				{
					int help = nearestSpacedLevel(new Color(working.getRGB(x, y + (1 + x) % 3)).getGreen(), 64);
					working.setRGB(x, y + (1 + x) % 3, new Color(0, help, 0).getRGB());
				}

				if (y + (2 + x) % 3 < working.getHeight())
				{
					int help = nearestSpacedLevel(new Color(working.getRGB(x, y + (2 + x) % 3)).getBlue(), 64);
					working.setRGB(x, y + (2 + x) % 3, new Color(0, 0, help).getRGB());
				}

			}

		}

		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");
		if (!batchMode2)
		JOptionPane.showMessageDialog(this.frame, "Conversion completed");
	}

	/**
	 * Here the groups are three pixels wide and the channel order rotates with the row.
	 */
	private void convertAverageColumns(Boolean oversize)
	{
		final BufferedImage source = sourceImage;
		BufferedImage working = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D wg = working.createGraphics();
		wg.drawImage(source, 0, 0, null);

		if (oversize)
		{
			// The working image is replaced by expandImage's result at triple the source width.
			working = expandImage(working, source.getWidth(null) * 3, source.getHeight(null));
		}

		for (int y = 0; y < working.getHeight(); y++)
		{
			for (int x = 0; x < working.getWidth(); x += 3)
			{
				int color1 = working.getRGB(x, y);
				int color2;
				if (x + 1 < working.getWidth())
					color2 = working.getRGB(x + 1, y);
				else
					color2 = color1;
				int color3;
				if (x + 2 < working.getWidth())
					color3 = working.getRGB(x + 2, y);
				else
					color3 = color2;
				Color c1 = new Color(color1);
				Color c2 = new Color(color2);
				Color c3 = new Color(color3);
				int r = (c1.getRed() + c2.getRed() + c3.getRed()) / 3;
				int g = (c1.getGreen() + c2.getGreen() + c3.getGreen()) / 3;
				int b = (c1.getBlue() + c2.getBlue() + c3.getBlue()) / 3;
				int r2 = nearestSpacedLevel(r, 64);
				int g2 = nearestSpacedLevel(g, 64);
				int b2 = nearestSpacedLevel(b, 64);
				if (x + (0 + y) % 3 < working.getWidth())
					working.setRGB(x + (0 + y) % 3, y, new Color(r2, 0, 0).getRGB());

				if (x + (1 + y) % 3 < working.getWidth())
					working.setRGB(x + (1 + y) % 3, y, new Color(0, g2, 0).getRGB());

				if (x + (2 + y) % 3 < working.getWidth())
					working.setRGB(x + (2 + y) % 3, y, new Color(0, 0, b2).getRGB());

			}

		}

		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");
		if (!batchMode2)
		JOptionPane.showMessageDialog(this.frame, "Conversion completed");
	}

	private void convertToScreen()
	{
		BufferedImage source = sourceImage;
		// Width is cut down to a multiple of 4 so every group of four is complete. The
		// outputbinary writes at j+1..j+3 depend on this, for example 258 becomes 256.
		BufferedImage working = new BufferedImage(source.getWidth(null) - source.getWidth(null) % 4, source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D wg = working.createGraphics();
		wg.drawImage(source, 0, 0, null);

		Boolean nhm = modeCode == 40;
		Boolean bruteforce = bruteForceCheck.isSelected();
		Boolean checkersdither = checksDitherCheck.isSelected();
		// Checkerboard dither only applies in the NHM mode.
		if (!nhm)
			checkersdither = false;

		byte[][] outputbinary;
		// The buffer is at least 256x212, so a smaller image is padded with zero bytes. The binary
		// file then always holds 256*212 = 54272 pixel bytes.
		if (working.getWidth() > 256 || working.getHeight() > 212)
			outputbinary = new byte[working.getWidth()][working.getHeight()];
		else
			outputbinary = new byte[Math.max(working.getWidth(), 256)][Math.max(working.getHeight(), 212)];

		final int shadetbl[] =
		{
			0, 11, 21, 31, 40, 49, 57, 66, 74, 83, 91, 99, 108, 116, 124, 132, 140, 148, 156, 163, 171, 179, 187, 194, 202, 210, 217, 225, 232, 240, 248, 255
		};
		int sshadetbl[] = shadetbl;
		int indizes[] = new int[4];

		for (int i = 0; i < working.getHeight(); i++)
		{
			progressLabel.setText(i * 100 / (working.getHeight()) + "%");
			frame.setTitle(i * 100 / (working.getHeight()) + "%");

			for (int j = 0; j < working.getWidth(); j += 4)
			{
				int color1 = working.getRGB(j, i);
				int color2;
				if (j + 1 < working.getWidth())
					color2 = working.getRGB(j + 1, i);
				else
					color2 = color1;
				int color3;
				if (j + 2 < working.getWidth())
					color3 = working.getRGB(j + 2, i);
				else
					color3 = color2;
				int color4;
				if (j + 3 < working.getWidth())
					color4 = working.getRGB(j + 3, i);
				else
					color4 = color3;
				Color c[] =
				{
					new Color(color1), new Color(color2), new Color(color3), new Color(color4)
				};

				int rn, gn;
				int err[] =
				{
					0, 0, 0, 0
				};
				int gerr[] =
				{
					0, 0, 0, 0
				};
				for (int k = 0; k < 4; k++)
				{
					// Indices are clamped to 0..31, or to 0..30 in NHM.
					indizes[k] = (int)(nearestLevel32(c[k].getBlue()) / 2.0 + nearestLevel32(c[k].getRed()) / 4.0 + nearestLevel32(c[k].getGreen()) / 8.0);
					if (indizes[k] < 0)
						indizes[k] = 0;
					if (indizes[k] > 31 && !nhm)
						indizes[k] = 31;
					if (indizes[k] > 30 && nhm)
						indizes[k] = 30;
					err[k] = nearestLevel32(c[k].getRed()) - indizes[k];
					gerr[k] = nearestLevel32(c[k].getGreen()) - indizes[k];
				}
				// The offsets are averaged over the four pixels because one rn/gn pair is shared
				// by the whole group. Integer division truncates toward zero.
				rn = (err[0] + err[1] + err[2] + err[3]) / 4;
				gn = (gerr[0] + gerr[1] + gerr[2] + gerr[3]) / 4;

				int cx0 = 0, cy0 = 0, cz0 = 0;
				int c0[] = new int[4], c1[] = new int[4], c2[] = new int[4];
				double bruteforcearray[][] = new double[64][64];
				double blockcostvector[] = new double[32];

				// brute force shade search: try all r,g offsets to find the smallest summed color distance of the 4 pixels
				if (bruteforce)
				{
					// All 64x64 offset pairs are tried, which is up to 64*64*4*32 = 524288
					// colorDistance calls per group of four.
					for (int chromoffset = -32; chromoffset <= 31; chromoffset++)
					{
						for (int chromoffset2 = -32; chromoffset2 <= 31; chromoffset2++)
						{
							double bestcolordistance = -1.0;
							int bestr = -1, bestg = -1, bestb = -1;
							for (int k = 0; k < 4; k++)
							{
								int r = c[k].getRed();
								int g = c[k].getGreen();
								int b = c[k].getBlue();

								// A pixel equal to the previous one in the group reuses the last
								// best distance. Only consecutive repeats are cached.
								if (bestr != r || bestg != g || bestb != b)
								{
									bestr = r;
									bestg = g;
									bestb = b;

									double costvector2[] = new double[32];
									// NHM without checker dither tries only even shades 0..30, NHM
									// with it tries 0..30, and the other mode tries 0..31. The
									// minimum search below must step the same way, because skipped
									// entries stay 0.0 and would win.
									for (int i2 = 0; i2 < (nhm ? 31 : 32); i2 += nhm ? (checkersdither ? 1 : 2) : 1)
									{
										int cx2;
										int cy2;
										int cz2;
										cx2 = i2 + chromoffset;
										cy2 = i2 + chromoffset2;
										// The blue level is derived from the shade and both
										// offsets. With shade 16, rn 4 and gn -4 this gives 20 - 2
										// + 1 = 19, red 20 and green 12. Each level is clamped to
										// 0..31 before indexing the 32-entry table.
										cz2 = (int)(i2 * 1.25 - chromoffset * 0.50 - chromoffset2 * 0.25);
										if (cx2 < 0)
											cx2 = 0;
										else if (cx2 > 31)
											cx2 = 31;
										if (cy2 < 0)
											cy2 = 0;
										else if (cy2 > 31)
											cy2 = 31;
										if (cz2 < 0)
											cz2 = 0;
										else if (cz2 > 31)
											cz2 = 31;
										costvector2[i2] = colorDistance(r, g, b, sshadetbl[cx2], sshadetbl[cy2], sshadetbl[cz2]);
									}
									int bestshadei = 0;
									for (int i2 = 0; i2 < (nhm ? 31 : 32); i2 += nhm ? (checkersdither ? 1 : 2) : 1)
									{
										if (costvector2[i2] < costvector2[bestshadei])
										{
											bestshadei = i2;
										}
									}
									// These indices are only scratch values; the shade search
									// below recomputes them for the chosen offsets.
									indizes[k] = bestshadei;
									bruteforcearray[chromoffset + 32][chromoffset2 + 32] += costvector2[bestshadei];
									bestcolordistance = costvector2[bestshadei];
								}
								else
								{
									bruteforcearray[chromoffset + 32][chromoffset2 + 32] += bestcolordistance;
								}

							}
						}
					}
					int sbx2 = 0, sby2 = 0;
					for (int sbx = 0; sbx < 64; sbx++)
					{
						for (int sby = 0; sby < 64; sby++)
						{
							// Strict less-than keeps the first minimum found, so ties go to the
							// lowest rn, then the lowest gn.
							if (bruteforcearray[sbx][sby] < bruteforcearray[sbx2][sby2])
							{
								sbx2 = sbx;
								sby2 = sby;
							}
						}
					}
					rn = sbx2 - 32;
					gn = sby2 - 32;
				}

				// checkerboard dither when using NHM
				if (nhm && checkersdither)
				{
					for (int k = 0; k < 4; k++)
					{
						double costvector[] = new double[31];
						double lab0[] = new double[3];
						toLab(c[k].getRed(), c[k].getGreen(), c[k].getBlue(), lab0);
						for (int i2 = 0; i2 < 31; i2++)
						{
							cx0 = i2 + rn;
							cy0 = i2 + gn;
							cz0 = (int)(i2 * 1.25 - rn * 0.50 - gn * 0.25);
							if (cx0 < 0)
								cx0 = 0;
							else if (cx0 > 31)
								cx0 = 31;
							if (cy0 < 0)
								cy0 = 0;
							else if (cy0 > 31)
								cy0 = 31;
							if (cz0 < 0)
								cz0 = 0;
							else if (cz0 > 31)
								cz0 = 31;
							costvector[i2] = scaledLabDistance(lab0, sshadetbl[cx0], sshadetbl[cy0], sshadetbl[cz0]);
						}
						int ki = 0, ki2 = 0, ki3 = 0;
						for (int i2 = 0; i2 < 31; i2++)
						{
							if (costvector[i2] < costvector[ki])
								ki = i2;
						}
						// an odd shade is split into its two even neighbours, picked by checkerboard position
						if ((ki % 2) == 0)
						{
							ki2 = ki;
							ki3 = ki;
						}
						else
						{
							ki2 = ki - 1;
							ki3 = ki + 1;
						}
						// The x position is clamped to the last column, and its parity XOR the row
						// parity picks the lower or upper even neighbour. An odd ki is at most 29
						// here, so ki + 1 stays within 0..30.
						ki = k + j < working.getWidth() ? k + j : working.getWidth() - 1;
						ki = ki ^ i;
						indizes[k] = (ki & 1) == 1 ? ki2 : ki3;

						int cx3 = indizes[k] + rn;
						int cy3 = indizes[k] + gn;
						int cz3 = (int)(indizes[k] * 1.25 - rn * 0.50 - gn * 0.25);
						if (cx3 < 0)
							cx3 = 0;
						else if (cx3 > 31)
							cx3 = 31;
						if (cy3 < 0)
							cy3 = 0;
						else if (cy3 > 31)
							cy3 = 31;
						if (cz3 < 0)
							cz3 = 0;
						else if (cz3 > 31)
							cz3 = 31;
						c0[k] = sshadetbl[cx3];
						c1[k] = sshadetbl[cy3];
						c2[k] = sshadetbl[cz3];
					}
				}
				else // checkerboard dither off
				{
					for (int k = 0; k < 4; k++)
					{
						double costvector[] = new double[32];
						double lab0[] = new double[3];
						toLab(c[k].getRed(), c[k].getGreen(), c[k].getBlue(), lab0);
						// NHM uses only even shades here; the odd entries stay 0.0 and are skipped
						// by the minimum loop, which steps the same way.
						for (int i2 = 0; i2 < 32; i2 += nhm ? 2 : 1)
						{
							cx0 = i2 + rn;
							cy0 = i2 + gn;
							cz0 = (int)(i2 * 1.25 - rn * 0.50 - gn * 0.25);
							if (cx0 < 0)
								cx0 = 0;
							else if (cx0 > 31)
								cx0 = 31;
							if (cy0 < 0)
								cy0 = 0;
							else if (cy0 > 31)
								cy0 = 31;
							if (cz0 < 0)
								cz0 = 0;
							else if (cz0 > 31)
								cz0 = 31;
							costvector[i2] = scaledLabDistance(lab0, sshadetbl[cx0], sshadetbl[cy0], sshadetbl[cz0]);
						}
						int ki = 0;
						for (int i2 = 0; i2 < 32; i2 += nhm ? 2 : 1)
							if (costvector[i2] < costvector[ki])
								ki = i2;
						indizes[k] = ki;

						int cx3 = indizes[k] + rn;
						int cy3 = indizes[k] + gn;
						int cz3 = (int)(indizes[k] * 1.25 - rn * 0.50 - gn * 0.25);
						if (cx3 < 0)
							cx3 = 0;
						else if (cx3 > 31)
							cx3 = 31;
						if (cy3 < 0)
							cy3 = 0;
						else if (cy3 > 31)
							cy3 = 31;
						if (cz3 < 0)
							cz3 = 0;
						else if (cz3 > 31)
							cz3 = 31;
						c0[k] = sshadetbl[cx3];
						c1[k] = sshadetbl[cy3];
						c2[k] = sshadetbl[cz3];
					}
				}

				for (int k = 0; k < 4; k++)
				{
					if (j + k < working.getWidth())
					{
						working.setRGB(j + k, i, new Color(c0[k], c1[k], c2[k]).getRGB());
					}
				}
				// each pixel byte: 5 bit shade index, 3 bits of the shared chroma offsets
				outputbinary[j][i] = (byte)(((indizes[0] & 0x1f) << 3) | (gn & 0x07));
				outputbinary[j + 1][i] = (byte)(((indizes[1] & 0x1f) << 3) | ((gn >> 3) & 0x07));
				outputbinary[j + 2][i] = (byte)(((indizes[2] & 0x1f) << 3) | (rn & 0x07));
				outputbinary[j + 3][i] = (byte)(((indizes[3] & 0x1f) << 3) | ((rn >> 3) & 0x07));

			}

		}

		// inputPath must contain a dot; lastIndexOf returns -1 otherwise, and substring then
		// throws.
		final int lastdot = inputPath.lastIndexOf(".");
		final String outname = inputPath.substring(0, lastdot) + "_output.png";
		File outputFile = new File(outname);
		try
		{
			ImageIO.write(working, "png", outputFile);
		}
		catch (final IOException e)
		{
			// A failed PNG write is only printed, and the binary file is still attempted.
			e.printStackTrace();
		}

		if (frame.isVisible())
			System.out.println("File '" + outname + "' written.");

		// The binary file is written only for images up to 256x212, matching the fixed buffer
		// size.
		if (working.getWidth() <= 256 && working.getHeight() <= 212)
		{
			String sclname = inputPath.substring(0, lastdot);
			if (nhm)
				sclname += "_output.sca";
			else
				sclname += "_output.scc";

			try
			{
				OutputStream out = null;
				try
				{
					out = new BufferedOutputStream(new FileOutputStream(sclname));
					// binary file header: id, start, end and execution address
					byte[] NHMheader =
					{
						(byte)0xfe, (byte)0, (byte)0, (byte)0x9f, (byte)0xfa, (byte)0, (byte)0
					};
					byte[] HAMheader =
					{
						(byte)0xfe, (byte)0, (byte)0, (byte)0, (byte)0xd4, (byte)0, (byte)0
					};
					// zero filler after the image data, with palette data in the last 32 bytes
					byte[] CMlookup = new byte[9888];
					CMlookup[9856] = 0x61;
					CMlookup[9857] = 0x06;
					CMlookup[9858] = 0x63;
					CMlookup[9859] = 0x05;
					CMlookup[9860] = 0x42;
					CMlookup[9861] = 0x03;
					CMlookup[9864] = 0x20;
					CMlookup[9865] = 0x01;
					CMlookup[9866] = 0x11;
					CMlookup[9867] = 0x01;
					CMlookup[9868] = 0x32;
					CMlookup[9869] = 0x03;
					CMlookup[9870] = 0x31;
					CMlookup[9871] = 0x02;
					CMlookup[9872] = 0x40;
					CMlookup[9873] = 0x01;
					CMlookup[9874] = 0x52;
					CMlookup[9875] = 0x04;
					CMlookup[9876] = 0x43;
					CMlookup[9877] = 0x04;
					CMlookup[9878] = 0x54;
					CMlookup[9879] = 0x05;
					CMlookup[9880] = 0x60;
					CMlookup[9881] = 0x02;
					CMlookup[9882] = 0x65;
					CMlookup[9883] = 0x06;
					CMlookup[9884] = 0x70;
					CMlookup[9885] = 0x03;
					CMlookup[9886] = 0x76;
					CMlookup[9887] = 0x07;

					out.write(nhm ? NHMheader : HAMheader);
					// Bytes are written row by row, left to right, and include the zero padding.
					for (int r = 0 ; r < outputbinary[0].length; r++)
					  for (int k = 0 ; k < outputbinary.length; k++)
							out.write(outputbinary[k][r]);

					if (nhm)
						out.write(CMlookup);
				}
				finally
				{
					// The stream is closed even when a write throws.
					if (out != null)
						out.close();

				}
			}
			catch (FileNotFoundException ex)
			{
				System.out.println("File not found.");
			}
			catch (IOException ex)
			{
				System.out.println(ex);
			}
		}

		if (!batchMode2)
			JOptionPane.showMessageDialog(this.frame, "Conversion completed");

	}


	/**
	 * This class reduces sourceImage to a chosen number of bits per RGB channel, optionally dithered,
	 * or splits it into interlaced fields. It writes PNG files next to inputPath.
	 */
	private void convertAndSave(int bitsR, int bitsG, int bitsB) {
		// The spinner holds a percentage: 100 gives 1.0, and 50 halves every error that is passed
		// on.
		double propagationFactor = Integer.parseInt(propagationSpinner.getValue().toString()) / 100.0;
		
		// Drawing onto a fresh ARGB image gives an int-pixel copy for getRGB and setRGB whatever
		// the source type, and leaves sourceImage unchanged.
		BufferedImage inputImage = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = inputImage.createGraphics();

		// Index 0 is ordered dithering, 1 and 2 are error diffusion, and 3 to 5 are parity
		// dithers. Each applies only when errorDiffusion is set; otherwise every pixel is just
		// snapped to the nearest level.
		int method = algorithmBox.getSelectedIndex();

		g2.drawImage(sourceImage, 0, 0, null);
		
	
		int x, y;
		int oldR, oldG, oldB, newR, newG, newB;
		float diffR, diffG, diffB;
		// These arrays, indexed [x][y], hold error pushed onto pixels not yet visited. Every cell
		// starts at zero.
		float[][] errorsRed = new float[sourceImage.getWidth(null)][sourceImage.getHeight(null)];
		float[][] errorsGreen = new float[sourceImage.getWidth(null)][sourceImage.getHeight(null)];
		float[][] errorsBlue = new float[sourceImage.getWidth(null)][sourceImage.getHeight(null)];
		float errorRed, errorGreen, errorBlue;
		
		log("Target colorspace: RGB" + bitsR + bitsG + bitsB);
		
		for (y = 0; y < inputImage.getHeight(); y++) {
			for (x = 0; x < inputImage.getWidth(); x++) {
				// Color(int) ignores alpha and the written colour is opaque, so the output has no
				// transparency.
				Color oColor = new Color(inputImage.getRGB(x, y));
				oldR = oColor.getRed();
				oldG = oColor.getGreen();
				oldB = oColor.getBlue();
				
				// Only the two diffusion methods add the carried error. The compound += truncates
				// the float sum back to int, and the clamps keep each channel within 0..255 before
				// quantizing.
				if (errorDiffusion && (method == 1 || method ==2)) {
					oldR += errorsRed[x][y];
					oldG += errorsGreen[x][y];
					oldB += errorsBlue[x][y];
										
					if (oldR < 0) {
						oldR = 0;
					}
					
					if (oldR > 255) {
						oldR = 255;
					}
					
					if (oldG < 0) {
						oldG = 0;
					}
					
					if (oldG > 255) {
						oldG = 255;
					}
					
					if (oldB < 0) {
						oldB = 0;
					}
					
					
					if (oldB > 255) {
						oldB = 255;
					}
				}
						
				// This is the truncated spacing between levels: 3 bits gives 255/7 = 36, 4 bits
				// gives 17 and 5 bits gives 8. Only the ordered-dither branches read it.
				int calculatedRedInterval = (int) (255 / (Math.pow(2, bitsR) - 1));
				int calculatedGreenInterval = (int) (255 / (Math.pow(2, bitsG) -1));
				int calculatedBlueInterval = (int) (255 / (Math.pow(2, bitsB) - 1));
															
				// ordered dithering: 8x8 Bayer matrix, 4x4 matrix for single-bit channels
				if (errorDiffusion && method == 0) {
					int holdR, holdB, holdG;
					double mult;
																	
					if (bitsR > 2) {
						// The matrix value is scaled by interval/65, the same ratio the 2-bit
						// branch uses with its step of 85 (85/65 = 1.3077). For 4 bits the
						// interval is 17, so mult is about 0.26. The biased value is not clamped
						// here.
						mult = calculatedRedInterval / 65.0;
						holdR = (int)(oldR + (mult) * bayerMatrix[((x&7)*8)+(y&7)]);
						oldR = holdR;
					}
					else if (bitsR == 2) {
						if (oldR < 85) {
							// Two bits give the levels 0, 85, 170 and 255. The offset inside the
							// value's band is compared with the scaled matrix entry. For 100 the
							// offset is 15, so it stays at 85 when 1.3077 times the entry exceeds
							// 15, and rises to 170 otherwise.
							oldR = oldR < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 0 : 85;
						}
						else if (oldR >= 85 && oldR < 170) {
							oldR = oldR - 85 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 85 : 170;
						}
						else {
							oldR = oldR - 170 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 170 : 255;
						}
					}
					else {
						// With one bit, the value is thresholded against 15 times the 4x4 matrix
						// entry, so the result is already 0 or 255.
						oldR = oldR < (15.0 * ditherMatrix[x % 4][y % 4]) ? 0 : 255;
					}
					
					if (bitsG > 2) {
						mult = calculatedGreenInterval / 65.0;
						holdG = (int)(oldG + (mult) * bayerMatrix[((x&7)*8)+(y&7)]);
						oldG = holdG;
					}
					else if (bitsG == 2) {
						if (oldG < 85) {
							oldG = oldG < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 0 : 85;
						}
						else if (oldG >= 85 && oldG < 170) {
							oldG = oldG - 85 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 85 : 170;
						}
						else {
							oldG = oldG - 170 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 170 : 255;
						}
					}
					else {
						oldG = oldG < (15.0 * ditherMatrix[x % 4][y % 4]) ? 0 : 255;
					}
					
					if (bitsB > 2) {
						mult = calculatedBlueInterval / 65.0;
						holdB = (int)(oldB + (mult) * bayerMatrix[((x&7)*8)+(y&7)]);
						oldB = holdB;
					}
					else if (bitsB == 2) {
						if (oldB < 85) {
							oldB = oldB < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 0 : 85;
						}
						else if (oldB >= 85 && oldB < 170) {
							oldB = oldB - 85 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 85 : 170;
						}
						else {
							oldB = oldB - 170 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 170 : 255;
						}
					}
					else {
						oldB = oldB < (15.0 * ditherMatrix[x % 4][y % 4]) ? 0 : 255;
					}
				}
		
				// The level count is 2^bits, for example 8 for 3 bits. Method 5 uses odd parity on
				// green only.
				if (errorDiffusion && method ==3) {
					newR = ditherByParityXor(oldR, (int)Math.pow(2, bitsR), x, y);
					newG = ditherByParityXor(oldG, (int)Math.pow(2, bitsG), x, y);
					newB = ditherByParityXor(oldB, (int)Math.pow(2, bitsB), x, y);
				}
				else if (errorDiffusion && method ==4) {
					newR = ditherByParityEven(oldR, (int)Math.pow(2, bitsR), x, y);
					newG = ditherByParityEven(oldG, (int)Math.pow(2, bitsG), x, y);
					newB = ditherByParityEven(oldB, (int)Math.pow(2, bitsB), x, y);					
				}
				else if (errorDiffusion && method ==5) {
					newR = ditherByParityEven(oldR, (int)Math.pow(2, bitsR), x, y);
					newG = ditherByParityOdd(oldG, (int)Math.pow(2, bitsG), x, y);
					newB = ditherByParityEven(oldB, (int)Math.pow(2, bitsB), x, y);										
				}
				else {
					newR = nearestSpacedLevel(oldR, (int)Math.pow(2, bitsR));
					newG = nearestSpacedLevel(oldG, (int)Math.pow(2, bitsG));
					newB = nearestSpacedLevel(oldB, (int)Math.pow(2, bitsB));
				}
	
				Color nColor = new Color(newR, newG, newB);
				inputImage.setRGB(x, y, nColor.getRGB());

				// The error is taken after clamping, so clipped overshoot is not carried on. It is
				// computed for every method, but only methods 1 and 2 spread it.
				errorRed = (float) ((oldR - newR) * propagationFactor);
				errorGreen = (float) ((oldG - newG) * propagationFactor);
				errorBlue = (float) ((oldB - newB) * propagationFactor);

				// Floyd-Steinberg error diffusion
				if (errorDiffusion && method == 1) {
					if (x < sourceImage.getWidth(null) - 1) {
						diffR = 7.0F * (errorRed / 16.0F);
						diffG = 7.0F * (errorGreen / 16.0F);
						diffB = 7.0F * (errorBlue / 16.0F);

						errorsRed[x + 1][y] = errorsRed[x + 1][y] + diffR;
						errorsGreen[x + 1][y] = errorsGreen[x + 1][y] + diffG;
						errorsBlue[x + 1][y] = errorsBlue[x + 1][y] + diffB;
					}

					if (x > 0 && y < sourceImage.getHeight(null) - 1) {
						diffR = 3.0F * (errorRed / 16.0F);
						diffG = 3.0F * (errorGreen / 16.0F);
						diffB = 3.0F * (errorBlue / 16.0F);

						errorsRed[x - 1][y + 1] = errorsRed[x - 1][y + 1] + diffR;
						errorsGreen[x - 1][y + 1] = errorsGreen[x - 1][y + 1] + diffG;
						errorsBlue[x - 1][y + 1] = errorsBlue[x - 1][y + 1] + diffB;
					}

					if (y < sourceImage.getHeight(null) - 1) {
						diffR = 5.0F * (errorRed / 16.0F);
						diffG = 5.0F * (errorGreen / 16.0F);
						diffB = 5.0F * (errorBlue / 16.0F);

						errorsRed[x][y + 1] = errorsRed[x][y + 1] + diffR;
						errorsGreen[x][y + 1] = errorsGreen[x][y + 1] + diffG;
						errorsBlue[x][y + 1] = errorsBlue[x][y + 1] + diffB;
					}

					if (x < sourceImage.getWidth(null) - 1 && y < sourceImage.getHeight(null) - 1) {
						diffR = errorRed / 16.0F;
						diffG = errorGreen / 16.0F;
						diffB = errorBlue / 16.0F;

						errorsRed[x + 1][y + 1] = errorsRed[x + 1][y + 1] + diffR;
						errorsGreen[x + 1][y + 1] = errorsGreen[x + 1][y + 1] + diffG;
						errorsBlue[x + 1][y + 1] = errorsBlue[x + 1][y + 1] + diffB;
					}
				}

				// Jarvis-Judice-Ninke error diffusion
				if (errorDiffusion && method == 2) {
					if (x < sourceImage.getWidth(null) - 1) {
						diffR = 7.0F * (errorRed / 48.0F);
						diffG = 7.0F * (errorGreen / 48.0F);
						diffB = 7.0F * (errorBlue / 48.0F);

						errorsRed[x + 1][y] = errorsRed[x + 1][y] + diffR;
						errorsGreen[x + 1][y] = errorsGreen[x + 1][y] + diffG;
						errorsBlue[x + 1][y] = errorsBlue[x + 1][y] + diffB;
					}

					if (x > 0 && y < sourceImage.getHeight(null) - 1) {
						diffR = 5.0F * (errorRed / 48.0F);
						diffG = 5.0F * (errorGreen / 48.0F);
						diffB = 5.0F * (errorBlue / 48.0F);

						errorsRed[x - 1][y + 1] = errorsRed[x - 1][y + 1] + diffR;
						errorsGreen[x - 1][y + 1] = errorsGreen[x - 1][y + 1] + diffG;
						errorsBlue[x - 1][y + 1] = errorsBlue[x - 1][y + 1] + diffB;
					}

					if (y < sourceImage.getHeight(null) - 1) {
						diffR = 7.0F * (errorRed / 48.0F);
						diffG = 7.0F * (errorGreen / 48.0F);
						diffB = 7.0F * (errorBlue / 48.0F);

						errorsRed[x][y + 1] = errorsRed[x][y + 1] + diffR;
						errorsGreen[x][y + 1] = errorsGreen[x][y + 1] + diffG;
						errorsBlue[x][y + 1] = errorsBlue[x][y + 1] + diffB;
					}

					if (x < sourceImage.getWidth(null) - 1 && y < sourceImage.getHeight(null) - 1) {
						diffR = 5.0F * (errorRed / 48.0F);
						diffG = 5.0F * (errorGreen / 48.0F);
						diffB = 5.0F * (errorBlue / 48.0F);

						errorsRed[x + 1][y + 1] = errorsRed[x + 1][y + 1] + diffR;
						errorsGreen[x + 1][y + 1] = errorsGreen[x + 1][y + 1] + diffG;
						errorsBlue[x + 1][y + 1] = errorsBlue[x + 1][y + 1] + diffB;
					}

					if (x < sourceImage.getWidth(null) - 2) {
						diffR = 5.0F * (errorRed / 48.0F);
						diffG = 5.0F * (errorGreen / 48.0F);
						diffB = 5.0F * (errorBlue / 48.0F);

						errorsRed[x + 2][y] = errorsRed[x + 2][y] + diffR;
						errorsGreen[x + 2][y] = errorsGreen[x + 2][y] + diffG;
						errorsBlue[x + 2][y] = errorsBlue[x + 2][y] + diffB;
					}

					if (x < sourceImage.getWidth(null) - 2 && y < sourceImage.getHeight(null) - 1) {
						diffR = 3.0F * (errorRed / 48.0F);
						diffG = 3.0F * (errorGreen / 48.0F);
						diffB = 3.0F * (errorBlue / 48.0F);

						errorsRed[x + 2][y + 1] = errorsRed[x + 2][y + 1] + diffR;
						errorsGreen[x + 2][y + 1] = errorsGreen[x + 2][y + 1] + diffG;
						errorsBlue[x + 2][y + 1] = errorsBlue[x + 2][y + 1] + diffB;
					}
										
					if (x < sourceImage.getWidth(null) - 1 && y < sourceImage.getHeight(null) - 2) {
						diffR = 3.0F * (errorRed / 48.0F);
						diffG = 3.0F * (errorGreen / 48.0F);
						diffB = 3.0F * (errorBlue / 48.0F);

						errorsRed[x + 1][y + 2] = errorsRed[x + 1][y + 2] + diffR;
						errorsGreen[x + 1][y + 2] = errorsGreen[x + 1][y + 2] + diffG;
						errorsBlue[x + 1][y + 2] = errorsBlue[x + 1][y + 2] + diffB;
					}
					
					if (y < sourceImage.getHeight(null) - 2) {
						diffR = 5.0F * (errorRed / 48.0F);
						diffG = 5.0F * (errorGreen / 48.0F);
						diffB = 5.0F * (errorBlue / 48.0F);

						errorsRed[x][y + 2] = errorsRed[x][y + 2] + diffR;
						errorsGreen[x][y + 2] = errorsGreen[x][y + 2] + diffG;
						errorsBlue[x][y + 2] = errorsBlue[x][y + 2] + diffB;
					}
										
					if (x > 0 && y < sourceImage.getHeight(null) - 2) {
						diffR = 3.0F * (errorRed / 48.0F);
						diffG = 3.0F * (errorGreen / 48.0F);
						diffB = 3.0F * (errorBlue / 48.0F);

						errorsRed[x - 1][y + 2] = errorsRed[x - 1][y + 2] + diffR;
						errorsGreen[x - 1][y + 2] = errorsGreen[x - 1][y + 2] + diffG;
						errorsBlue[x - 1][y + 2] = errorsBlue[x - 1][y + 2] + diffB;
					}										

					if (x > 1 && y < sourceImage.getHeight(null) - 1) {
						diffR = 3.0F * (errorRed / 48.0F);
						diffG = 3.0F * (errorGreen / 48.0F);
						diffB = 3.0F * (errorBlue / 48.0F);

						errorsRed[x - 2][y + 1] = errorsRed[x - 2][y + 1] + diffR;
						errorsGreen[x - 2][y + 1] = errorsGreen[x - 2][y + 1] + diffG;
						errorsBlue[x - 2][y + 1] = errorsBlue[x - 2][y + 1] + diffB;
					}
										
					if (x > 1 && y < sourceImage.getHeight(null) - 2) {
						diffR = errorRed / 48.0F;
						diffG = errorGreen / 48.0F;
						diffB = errorBlue / 48.0F;

						errorsRed[x - 2][y + 2] = errorsRed[x - 2][y + 2] + diffR;
						errorsGreen[x - 2][y + 2] = errorsGreen[x - 2][y + 2] + diffG;
						errorsBlue[x - 2][y + 2] = errorsBlue[x - 2][y + 2] + diffB;
					}
					
					if (x < sourceImage.getWidth(null) - 2 && y < sourceImage.getHeight(null) - 2) {
						diffR = errorRed / 48.0F;
						diffG = errorGreen / 48.0F;
						diffB = errorBlue / 48.0F;

						errorsRed[x + 2][y + 2] = errorsRed[x + 2][y + 2] + diffR;
						errorsGreen[x + 2][y + 2] = errorsGreen[x + 2][y + 2] + diffG;
						errorsBlue[x + 2][y + 2] = errorsBlue[x + 2][y + 2] + diffB;
					}
					
				}
				}
			}

		// The output goes beside the input with its extension replaced, so "cat.jpg" becomes
		// "cat_output.png". A path with no dot gives an index of -1, and substring then throws.
		int index = inputPath.lastIndexOf(".");
		String inputPathTrunc = inputPath.substring(0,index);
		String outputPath = inputPathTrunc + "_output" + "." + "png";
		
		File outputFile = new File(outputPath);
		// A failed write is only printed, and the completion message still follows.
		try {
			ImageIO.write(inputImage, "png", outputFile);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		// The console message is printed only while the frame is visible.
		if (frame.isVisible()) {
			System.out.println("File '" + outputPath + "' written.");
		}
		
		// Batch runs skip the modal dialog, which would otherwise block after each image.
		if (!batchMode2) {
			JOptionPane.showMessageDialog(frame, "Conversion completed");
		}
	}

	/**
	 * This quantizes the given image in place. When the flag is set it applies the same ordered
	 * dither as method 0, and it then snaps to the nearest level. The errorDiffusion parameter
	 * hides the field of the same name.
	 */
	private void quantizeInPlace(BufferedImage inputImage, boolean errorDiffusion, int bitsR, int bitsG, int bitsB) {
		int x, y;
		int oldR, oldG, oldB, newR, newG, newB;

		for (y = 0; y < inputImage.getHeight(); y++) {
			for (x = 0; x < inputImage.getWidth(); x++) {
				Color oColor = new Color(inputImage.getRGB(x, y));
				oldR = oColor.getRed();
				oldG = oColor.getGreen();
				oldB = oColor.getBlue();
				
				int calculatedRedInterval = (int) (255 / (Math.pow(2, bitsR) - 1));
				int calculatedGreenInterval = (int) (255 / (Math.pow(2, bitsG) -1));
				int calculatedBlueInterval = (int) (255 / (Math.pow(2, bitsB) - 1));
									
				if (errorDiffusion) {
					int holdR, holdB, holdG;
					double mult;
																	
					if (bitsR > 2) {
						mult = calculatedRedInterval / 65.0;
						holdR = (int)(oldR + (mult) * bayerMatrix[((x&7)*8)+(y&7)]);
						oldR = holdR;
					}
					else if (bitsR == 2) {
						if (oldR < 85) {
							oldR = oldR < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 0 : 85;
						}
						else if (oldR >= 85 && oldR < 170) {
							oldR = oldR - 85 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 85 : 170;
						}
						else {
							oldR = oldR - 170 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 170 : 255;
						}
					}
					else {
						oldR = oldR < (15.0 * ditherMatrix[x % 4][y % 4]) ? 0 : 255;
					}
					
					if (bitsG > 2) {
						mult = calculatedGreenInterval / 65.0;
						holdG = (int)(oldG + (mult) * bayerMatrix[((x&7)*8)+(y&7)]);
						oldG = holdG;
					}
					else if (bitsG == 2) {
						if (oldG < 85) {
							oldG = oldG < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 0 : 85;
						}
						else if (oldG >= 85 && oldG < 170) {
							oldG = oldG - 85 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 85 : 170;
						}
						else {
							oldG = oldG - 170 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 170 : 255;
						}
					}
					else {
						oldG = oldG < (15.0 * ditherMatrix[x % 4][y % 4]) ? 0 : 255;
					}
					
					if (bitsB > 2) {
						mult = calculatedBlueInterval / 65.0;
						holdB = (int)(oldB + (mult) * bayerMatrix[((x&7)*8)+(y&7)]);
						oldB = holdB;
					}
					else if (bitsB == 2) {
						if (oldB < 85) {
							oldB = oldB < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 0 : 85;
						}
						else if (oldB >= 85 && oldB < 170) {
							oldB = oldB - 85 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 85 : 170;
						}
						else {
							oldB = oldB - 170 < 1.3076923076923077 * bayerMatrix[((x&7)*8)+(y&7)] ? 170 : 255;
						}
					}
					else {
						oldB = oldB < (15.0 * ditherMatrix[x % 4][y % 4]) ? 0 : 255;
					}
				}
		
				newR = nearestSpacedLevel(oldR, (int)Math.pow(2, bitsR));
				newG = nearestSpacedLevel(oldG, (int)Math.pow(2, bitsG));
				newB = nearestSpacedLevel(oldB, (int)Math.pow(2, bitsB));

				Color nColor = new Color(newR, newG, newB);
				inputImage.setRGB(x, y, nColor.getRGB());

			}
		}
	}
	
	/**
	 * This splits the rows into two half-height images: even rows go to _output1 and odd rows to
	 * _output2. An odd last row is dropped, so a height of 5 gives two rows each. A height of 1
	 * makes the halves zero rows high, which the BufferedImage constructor rejects with an
	 * exception.
	 */
	private void splitInterlaced() {
		BufferedImage inputImage = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = inputImage.createGraphics();
		
		BufferedImage inputImage_even = new BufferedImage(inputImage.getWidth(null), inputImage.getHeight(null) / 2, BufferedImage.TYPE_INT_ARGB);
		BufferedImage inputImage_odd = new BufferedImage(inputImage.getWidth(null), inputImage.getHeight(null) / 2, BufferedImage.TYPE_INT_ARGB);
		
		g2.drawImage(sourceImage, 0, 0, null);
		
		int h = inputImage.getHeight();
		
		// The row count is rounded down to an even number so that y/2 stays below the half height.
		if (inputImage.getHeight() %2 > 0) {
			h = inputImage.getHeight() - (inputImage.getHeight() %2);
		}
		
		for (int x = 0; x < inputImage.getWidth(); x++) {
			for (int y = 0; y < h; y++) {
				int rgb = inputImage.getRGB(x, y);
				
				if (y % 2 == 0) {
					inputImage_even.setRGB(x, y / 2, rgb);
				}
				else {
					inputImage_odd.setRGB(x, y / 2, rgb);					
				}
			}
		}
		
		File outputFile;
		String outputPath;
		
		int index = inputPath.lastIndexOf(".");
		String inputPathTrunc = inputPath.substring(0,index);
		
		outputPath = inputPathTrunc + "_output1" + "." + "png";

		outputFile = new File(outputPath);
		try {
			ImageIO.write(inputImage_even, "png", outputFile);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		String outputPath2 = inputPath.substring(0,index) + "_output2" + "." + "png";
	
		outputFile = new File(outputPath2);
		try {
			ImageIO.write(inputImage_odd, "png", outputFile);
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		
		if (frame.isVisible()) {
			System.out.println("Files '" + outputPath + "' and '" + outputPath2 + "' written.");
		}
		
		if (!batchMode2) {
			JOptionPane.showMessageDialog(frame, "Conversion completed");
		}		
	}

	
	
	private void quantizeAndDither(int rBits, int gBits, int bBits) {
		int r;
		int g;
		int b;
		// The spinner holds a percentage, so 80 becomes 0.8.
		double propagation = Integer.parseInt(propagationSpinner.getValue().toString()) / 100.0;

		BufferedImage bi = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D biContext = bi.createGraphics();

		// This copy has no alpha, so the palette is built from opaque colours only.
		BufferedImage biSmall = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);

		biContext.drawImage(sourceImage, 0, 0, null);
		int algorithm = algorithmBox.getSelectedIndex();
		// The error arrays are indexed [x][y] and hold three floats per pixel.
		float[][] errorRed = new float[bi.getWidth(null)][bi.getHeight(null)];
		float[][] errorGreen = new float[bi.getWidth(null)][bi.getHeight(null)];
		float[][] errorBlue = new float[bi.getWidth(null)][bi.getHeight(null)];

		double[] l1 = new double[3];
		double[] l2 = new double[3];

		paletteSize = Integer.parseInt(colorLimitSpinner.getValue().toString());

		int paletteAlgorithm = paletteCombo.getSelectedIndex();

		// reduce every channel to the levels its bit depth allows
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				Color color = new Color(bi.getRGB(x, y));
				r = color.getRed();
				g = color.getGreen();
				b = color.getBlue();

				// 2^bits levels per channel, so 4 bits gives 16.
				r = nearestSpacedLevel(r, (int) Math.pow(2, rBits));
				g = nearestSpacedLevel(g, (int) Math.pow(2, gBits));
				b = nearestSpacedLevel(b, (int) Math.pow(2, bBits));

				biSmall.setRGB(x, y, new Color(r, g, b).getRGB());

			}

		}

		// This local array shadows the palette field. The byte helpers below read the field, not
		// this array.
		int[] palette;
		// Images under 300 pixels, or a palette choice of 3 or more, always use the Wu quantizer.
		if (paletteAlgorithm < 3 && biSmall.getWidth() * biSmall.getHeight() >= 300)
			palette = paletteFromImage(biSmall, paletteSize, paletteAlgorithm);
		else
			palette = wuPaletteFromImage(biSmall, paletteSize, paletteAlgorithm);

		// Palette entries are snapped to the same levels as the pixels, so every output colour
		// fits the chosen bit depth. The palette is flat R,G,B triplets, and entry k sits at
		// 3k..3k+2.
		for (int z = 0; z < paletteSize; z++) {
			palette[z * 3] = nearestSpacedLevel(palette[z * 3], (int) Math.pow(2, rBits));
			palette[z * 3 + 1] = nearestSpacedLevel(palette[z * 3 + 1], (int) Math.pow(2, gBits));
			palette[z * 3 + 2] = nearestSpacedLevel(palette[z * 3 + 2], (int) Math.pow(2, bBits));
		}

		// replace repeated palette entries with a halved colour
		int duplicates = 0;
		// A duplicate of entry i is set to half its colour, then snapped. For example,
		// (200,100,50) becomes (100,50,25) before snapping.
		for (int i = 0; i < paletteSize; i++) {
			int r1 = palette[i * 3];
			int g1 = palette[i * 3 + 1];
			int b1 = palette[i * 3 + 2];

			for (int j = 0; j < paletteSize; j++) {
				if (j != i) if (r1 == palette[j * 3] && g1 == palette[j * 3 + 1] && b1 == palette[j * 3 + 2]) {
					duplicates++;					
					palette[j * 3] = nearestSpacedLevel(r1 / 2, (int) Math.pow(2, rBits));
					palette[j * 3 + 1] = nearestSpacedLevel(g1 / 2, (int) Math.pow(2, gBits));
					palette[j * 3 + 2] = nearestSpacedLevel(b1 / 2, (int) Math.pow(2, bBits));		
				}
			}

		}

	
		// Console logging happens only while the window is shown.
		if (frame.isVisible()) {
			System.out.println("duplicates:" + duplicates);			

		}
		double[] lab = new double[3];
		for (int k = 0; k < paletteSize; k++) {
			
			toLab(palette[3 * k], palette[3 * k + 1], palette[3 * k + 2], lab);

			// labL, labA and labB must already hold at least paletteSize entries.
			labL[k] = lab[0];
			labA[k] = lab[1];
			labB[k] = lab[2];
		}
				
		// bi is both input and output: each pixel is read before it is overwritten, and every
		// kernel below only pushes error right or down to pixels not yet visited, so no finished
		// pixel is changed again.
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				Color color = new Color(bi.getRGB(x, y));
				r = color.getRed();
				g = color.getGreen();
				b = color.getBlue();

				int index;
				int newR;
				int newG;
				int newB;				
				
				// Algorithms 3 and 4 pick an index from the raw pixel and ignore the error arrays.
				// 0, 1 and 2 are the kernels below.
				if (algorithm == 3 && errorDiffusion) {
					index = bestPairIndex(r, g, b, palette, paletteSize, x, y);
				} else {
					if (algorithm == 4 && errorDiffusion) {
						index = ditherPalette(r, g, b, palette, paletteSize, x, y, 0, propagation);
					} else {
						
						// Accumulated error is added before the palette search. It stays zero
						// unless one of the kernels below runs, so without error diffusion this
						// adds nothing.
						r += errorRed[x][y];
						g += errorGreen[x][y];
						b += errorBlue[x][y];
						
						
						// The clamp keeps the search and Color in 0..255. The error below is taken
						// from the clamped value, so any error beyond the range is dropped.
						if (r < 0) r = 0;
						if (r > 255) r = 255;
						if (g < 0) g = 0;
						if (g > 255) g = 255;
						if (b < 0) b = 0;
						if (b > 255) b = 255;
						
						if (errorDiffusion) {
							index = nearestPaletteIndexPlain(r, g, b, palette, true);
						} else {
							index = nearestLabIndex(r, g, b, l1, l2);
						}														
					}					
				}								
				newR = palette[index * 3]; 				
			    newG = palette[index * 3 + 1]; 			    
			    newB = palette[index * 3 + 2]; 
				 
				bi.setRGB(x, y, new Color(newR, newG, newB).getRGB());
				
				 // The error is the adjusted colour minus the chosen entry, scaled by propagation.
				 // With propagation 0.8 and red 120 mapped to 100, errorRCell is 16. For
				 // algorithms 3 and 4 no kernel uses it.
				 float errorRCell = (float)( propagation * (r - newR)); 				 
				 float errorGCell = (float)(propagation * (g - newG)); 
				 float errorBCell = (float)(propagation * (b - newB)); 				
				 

				// Floyd-Steinberg
				if (algorithm == 1 && errorDiffusion) {
					if (x < sourceImage.getWidth(null) - 1) {
						// Floyd-Steinberg weights 7, 3, 5 and 1 sum to 16, so the whole scaled
						// error is spread.
						float errorR = 7.0f *  ( errorRCell / 16.0f); 
						float errorG = 7.0f *  ( errorGCell / 16.0f); 
						float errorB = 7.0f *  ( errorBCell / 16.0f);
						errorRed[x + 1][y] += errorR;
						errorGreen[x + 1][y] += errorG;
						errorBlue[x + 1][y] += errorB;
					}
					if (x > 0 && y < sourceImage.getHeight(null) - 1) {
						float errorR = 3.0f * (errorRCell / 16.0f); 
						float errorG = 3.0f * (errorGCell / 16.0f); 
						float errorB = 3.0f * (errorBCell / 16.0f);
						errorRed[x - 1][y + 1] += errorR;
						errorGreen[x - 1][y + 1] += errorG;
						errorBlue[x - 1][y + 1] += errorB;
					}
					if (y < sourceImage.getHeight(null) - 1) {
						float errorR = 5.0f * (errorRCell / 16.0f); 
						float errorG = 5.0f * (errorGCell / 16.0f); 
						float errorB = 5.0f * (errorBCell / 16.0f); 
						errorRed[x][y + 1] += errorR;
						errorGreen[x][y + 1] += errorG;
						errorBlue[x][y + 1] += errorB;
					}
					if (x < sourceImage.getWidth(null) - 1 && y < sourceImage.getHeight(null) - 1) {
						float errorR = errorRCell / 16.0f; 
						float errorG = errorGCell / 16.0f; 
						float errorB = errorBCell / 16.0f; 
						errorRed[x + 1][y + 1] += errorR;
						errorGreen[x + 1][y + 1] += errorG;
						errorBlue[x + 1][y + 1] += errorB;
					}

				}

				// Atkinson
				if (algorithm == 0 && errorDiffusion) {

					// Atkinson gives 1/8 to each of six neighbours, so only 6/8 of the scaled
					// error is passed on; the rest is dropped.
					errorRCell = errorRCell / 8.0f;
					errorGCell = errorGCell / 8.0f;
					errorBCell = errorBCell / 8.0f; 

					float errorR = errorRCell;
					float errorG = errorGCell;
					float errorB = errorBCell;

					if (x < sourceImage.getWidth(null) - 1) {
						errorRed[x + 1][y] += errorR;
						errorGreen[x + 1][y] += errorG;
						errorBlue[x + 1][y] += errorB;
					}
					if (x > 0 && y < sourceImage.getHeight(null) - 1) {
						errorRed[x - 1][y + 1] += errorR;
						errorGreen[x - 1][y + 1] += errorG;
						errorBlue[x - 1][y + 1] += errorB;
					}
					if (y < sourceImage.getHeight(null) - 1) {
						errorRed[x][y + 1] += errorR;
						errorGreen[x][y + 1] += errorG;
						errorBlue[x][y + 1] += errorB;
					}
					if (x < sourceImage.getWidth(null) - 1 && y < sourceImage.getHeight(null) - 1) {
						errorRed[x + 1][y + 1] += errorR;
						errorGreen[x + 1][y + 1] += errorG;
						errorBlue[x + 1][y + 1] += errorB;
					}
					if (x < sourceImage.getWidth(null) - 2) {
						errorRed[x + 2][y] += errorR;
						errorGreen[x + 2][y] += errorG;
						errorBlue[x + 2][y] += errorB;
					}
					if (y < sourceImage.getHeight(null) - 2) {
						errorRed[x][y + 2] += errorR;
						errorGreen[x][y + 2] += errorG;
						errorBlue[x][y + 2] += errorB;
					}
				}

				// Jarvis-Judice-Ninke
				if (algorithm == 2 && errorDiffusion) {
					{
						if (x < sourceImage.getWidth(null) - 1) {
							// The twelve Jarvis-Judice-Ninke weights (7, 5, 7, 5, 5, 3, 3, 5, 3,
							// 3, 1, 1) sum to 48, so the whole scaled error is spread.
							float errorR = 7.0f * (errorRCell / 48.0f); 
							float errorG = 7.0f * (errorGCell / 48.0f); 
							float errorB = 7.0f * (errorBCell / 48.0f);
							errorRed[x + 1][y] += errorR;
							errorGreen[x + 1][y] += errorG;
							errorBlue[x + 1][y] += errorB;
						}
						if (x > 0 && y < sourceImage.getHeight(null) - 1) {
							float errorR = 5.0f * (errorRCell / 48.0f); 
							float errorG = 5.0f * (errorGCell / 48.0f); 
							float errorB = 5.0f * (errorBCell / 48.0f);
							errorRed[x - 1][y + 1] += errorR;
							errorGreen[x - 1][y + 1] += errorG;
							errorBlue[x - 1][y + 1] += errorB;
						}
						if (y < sourceImage.getHeight(null) - 1) {
							float errorR = 7.0f *  (errorRCell / 48.0f); 
							float errorG = 7.0f *  (errorGCell / 48.0f); 
							float errorB = 7.0f *  (errorBCell / 48.0f);
							errorRed[x][y + 1] += errorR;
							errorGreen[x][y + 1] += errorG;
							errorBlue[x][y + 1] += errorB;
						}
						if (x < sourceImage.getWidth(null) - 1 && y < sourceImage.getHeight(null) - 1) {
							float errorR = 5.0f * (errorRCell / 48.0f); 
							float errorG = 5.0f * (errorGCell / 48.0f); 
							float errorB = 5.0f * (errorBCell / 48.0f);
							errorRed[x + 1][y + 1] += errorR;
							errorGreen[x + 1][y + 1] += errorG;
							errorBlue[x + 1][y + 1] += errorB;
						}
						if (x < sourceImage.getWidth(null) - 2) {
							float errorR = 5.0f * (errorRCell / 48.0f); 
							float errorG = 5.0f * (errorGCell / 48.0f); 
							float errorB = 5.0f * (errorBCell / 48.0f);
							errorRed[x + 2][y] += errorR;
							errorGreen[x + 2][y] += errorG;
							errorBlue[x + 2][y] += errorB;
						}
						if (x < sourceImage.getWidth(null) - 2 && y < sourceImage.getHeight(null) - 1) {
							float errorR = 3.0f *  (errorRCell / 48.0f); 
							float errorG = 3.0f *  (errorGCell / 48.0f); 
							float errorB = 3.0f *  (errorBCell / 48.0f);
							errorRed[x + 2][y + 1] += errorR;
							errorGreen[x + 2][y + 1] += errorG;
							errorBlue[x + 2][y + 1] += errorB;
						}
						if (x < sourceImage.getWidth(null) - 1 && y < sourceImage.getHeight(null) - 2) {
							float errorR = 3.0f * (errorRCell / 48.0f); 
							float errorG = 3.0f * (errorGCell / 48.0f); 
							float errorB = 3.0f * (errorBCell / 48.0f);
							errorRed[x + 1][y + 2] += errorR;
							errorGreen[x + 1][y + 2] += errorG;
							errorBlue[x + 1][y + 2] += errorB;
						}
						if (y < sourceImage.getHeight(null) - 2) {
							float errorR = 5.0f * (errorRCell / 48.0f); 
							float errorG = 5.0f * (errorGCell / 48.0f); 
							float errorB = 5.0f * (errorBCell / 48.0f);
							errorRed[x][y + 2] += errorR;
							errorGreen[x][y + 2] += errorG;
							errorBlue[x][y + 2] += errorB;
						}
						if (x > 0 && y < sourceImage.getHeight(null) - 2) {
							float errorR = 3.0f * (errorRCell / 48.0f); 
							float errorG = 3.0f * (errorGCell / 48.0f); 
							float errorB = 3.0f * (errorBCell / 48.0f);
							errorRed[x - 1][y + 2] += errorR;
							errorGreen[x - 1][y + 2] += errorG;
							errorBlue[x - 1][y + 2] += errorB;
						}
						if (x > 1 && y < sourceImage.getHeight(null) - 1) {
							float errorR = 3.0f * (errorRCell / 48.0f); 
							float errorG = 3.0f * (errorGCell / 48.0f); 
							float errorB = 3.0f * (errorBCell / 48.0f);
							errorRed[x - 2][y + 1] += errorR;
							errorGreen[x - 2][y + 1] += errorG;
							errorBlue[x - 2][y + 1] += errorB;
						}
						if (x > 1 && y < sourceImage.getHeight(null) - 2) {
							float errorR = errorRCell / 48.0f; 
							float errorG = errorGCell / 48.0f; 
							float errorB = errorBCell / 48.0f;
							errorRed[x - 2][y + 2] += errorR;
							errorGreen[x - 2][y + 2] += errorG;
							errorBlue[x - 2][y + 2] += errorB;
						}
						if (x < sourceImage.getWidth(null) - 2 && y < sourceImage.getHeight(null) - 2) {
							float errorR = errorRCell / 48.0f; 
							float errorG = errorGCell / 48.0f; 
							float errorB = errorBCell / 48.0f;
							errorRed[x + 2][y + 2] += errorR;
							errorGreen[x + 2][y + 2] += errorG;
							errorBlue[x + 2][y + 2] += errorB;
						}
					}
				}

			}
		}

		// inputPath must contain a dot. The output replaces the extension with _output.png, so
		// photo.jpg becomes photo_output.png.
		int end = inputPath.lastIndexOf(".");
		String filename = inputPath.substring(0, end);
		filename += "_output.png";

		File file = new File(filename);
		try {
			// If the write fails, the trace is printed and the completion dialog still appears.
			ImageIO.write(bi, "png", file);
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		if (frame.isVisible()) {
			System.out.println("File '" + filename + "' written.");

		}

		if (!batchMode2) {
			JOptionPane.showMessageDialog(frame, "Conversion completed");
		}
	}

	private int[] paletteFromImage(BufferedImage bi, int colors, int mapping) {
		int[] colorsEncoded;
		int[] uniqueColorsEncoded;
		int[] colors2;

		ColorModel icm;

		// The caller passes mapping below 3, so with useThreads set this Wu branch is always
		// taken.
		if ((useThreads && mapping != 23) || (bi.getWidth() * bi.getHeight() < 300)) {

			BufferedImage biArgb = new BufferedImage(bi.getWidth(null), bi.getHeight(null),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D biArgbContext = biArgb.createGraphics();
			biArgbContext.drawImage(bi, 0, 0, null);

			// getData returns the raster's own backing array of ARGB ints, so the pixels are not
			// copied.
			colorsEncoded = ((DataBufferInt) biArgb.getRaster().getDataBuffer()).getData();

			int[] clength = new int[2];
			int off = 0;

			uniqueColorsEncoded = new int[colors];

			colors2 = new int[3 * colors];

			WuQuant wuQuant = new WuQuant(colorsEncoded, colors);

			// The count is only logged; the loop below reads all colors slots.
			int resultingColors = wuQuant.quantize(uniqueColorsEncoded, clength);

			if (frame.isVisible() && !batchMode2) {
				System.out.println("colorCount:" + resultingColors);

			}
			for (int i = 0; i < colors; i++) {
				// This unpacks an ARGB int. 0xFF336699 gives R 51, G 102 and B 153.
				colors2[i * 3] = (uniqueColorsEncoded[i] >> 16) & 0xFF;
				colors2[i * 3 + 1] = (uniqueColorsEncoded[i] >> 8) & 0xFF;
				colors2[i * 3 + 2] = (uniqueColorsEncoded[i]) & 0xFF;
				if (frame.isVisible()) {

					System.out.println(
							"wu : " + i + " R:" + colors2[i * 3] + " G: " + colors2[i * 3 + 1] + " B: " + colors2[i * 3 + 2]);
				}
			}
			return colors2;
		}

		colorsEncoded = new int[3 * colors];

		BufferedImage biBgr = new BufferedImage(bi.getWidth(null), bi.getHeight(null),
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D biBgrContext = biBgr.createGraphics();
		biBgrContext.drawImage(bi, 0, 0, null);

		RenderedOp rop;
		// This is passed as the upperBound argument only for NeuQuant. The other quantizers get
		// null.
		int theScalingConstant = 300;		
		
		// forceMedianCut overrides the caller's choice.
		if(forceMedianCut) mapping = 1;

		ColorQuantizerType cQuantType;
		if (mapping == 0)
			cQuantType = ColorQuantizerDescriptor.OCTTREE;
		else if (mapping == 1)
			cQuantType = ColorQuantizerDescriptor.MEDIANCUT;
		else
			cQuantType = ColorQuantizerDescriptor.NEUQUANT;

		if (mapping == 2) {
			rop = ColorQuantizerDescriptor.create(biBgr, cQuantType, new Integer(colors), theScalingConstant, null,
					null, null, null);
		} else
			rop = ColorQuantizerDescriptor.create(biBgr, cQuantType, new Integer(colors), null, null, null, null,
					null);

		BufferedImage biOut = rop.getAsBufferedImage(null, rop.getColorModel());

		icm = biOut.getColorModel();
		// The palette is read from the first colors entries of the quantized image's colour model.
		for (int i = 0; i < colors; i++) {
			colorsEncoded[i * 3] = icm.getRed(i);
			colorsEncoded[i * 3 + 1] = icm.getGreen(i);
			colorsEncoded[i * 3 + 2] = icm.getBlue(i);
		}

		return colorsEncoded;
	}

	private int[] wuPaletteFromImage(BufferedImage bi, int colors, int mapping) {

		BufferedImage biArgb = new BufferedImage(bi.getWidth(null), bi.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D biArgbContext = biArgb.createGraphics();
		biArgbContext.drawImage(bi, 0, 0, null);

		int[] colorsEncoded = ((DataBufferInt) biArgb.getRaster().getDataBuffer()).getData();

		int[] clength = new int[2];
		int off = 0;

		int[] uniqueColorsEncoded = new int[colors];

		int[] colors2 = new int[3 * colors];

		WuQuant wuQuant = new WuQuant(colorsEncoded, colors);

		int resultingColors = wuQuant.quantize(uniqueColorsEncoded, clength);

		if (frame.isVisible()) {
			System.out.println("colorCount:" + resultingColors);
		}

		for (int i = 0; i < colors; i++) {
			colors2[i * 3] = (uniqueColorsEncoded[i] >> 16) & 0xFF;
			colors2[i * 3 + 1] = (uniqueColorsEncoded[i] >> 8) & 0xFF;
			colors2[i * 3 + 2] = (uniqueColorsEncoded[i]) & 0xFF;
		}

		return colors2;

	}

	/**
	 * paletteSize here counts ints, not colours. The byte cast keeps the low 8 bits, so 200
	 * becomes -56.
	 */
	private Byte[] toPaletteBytes(int paletteSize) {
		Byte[] byteArray = new Byte[paletteSize];

		for (int i = 0; i < paletteSize; i++)
			byteArray[i] = (byte) palette[i];

		return byteArray;
	}

	private Byte[] toMappedPaletteBytes(int paletteSize) {
		Byte[] byteArray = new Byte[paletteSize];

		for (int i = 0; i < paletteSize; i++)
			byteArray[i] = (byte) nearestMultipleOf4(palette[i]);

		return byteArray;
	}

	private Byte[] toByteArray(int paletteSize, int[] input) {
		Byte[] byteArray = new Byte[paletteSize];

		for (int i = 0; i < paletteSize; i++)
			byteArray[i] = (byte) input[i];

		return byteArray;
	}

	private Byte[] toMappedByteArray(int paletteSize, int[] input) {
		Byte[] byteArray = new Byte[paletteSize];

		for (int i = 0; i < paletteSize; i++)
			byteArray[i] = (byte) nearestMultipleOf4(input[i]);

		return byteArray;
	}


    /**
     * Converts an image to a low-color picture whose palette changes per row. The result is saved as
     * PNG and optionally as an IFF file with BMHD, CAMG, CMAP, PCHG and BODY chunks. Conversion state
     * lives in fields shared with the Swing controls.
     */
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
        System.out.println(new StringBuilder("nosqrt_lab: ").append(blockSize).toString());
        // Color 0 is reserved only on platform 22 or 37 and never in palette-only runs. firstIndex
        // is then 1; it goes to every palette search and keeps entry 0 out of the usage sort.
        Boolean reserveColor0 = !palettesOnly && errorLogCheck.isSelected() && (modeCode == 22 || modeCode == 37);
        int firstIndex = reserveColor0.booleanValue() && !palettesOnly.booleanValue() ? 1 : 0;
        agaMode = modeCode == 37;
        if (this.frame.isVisible()) {
            System.out.println(new StringBuilder("DynamicHires AGA: ").append(agaMode).toString());
        }
        Boolean useSourceColors = rgb444Check.isSelected() && accurateModeCheck.isSelected();
        Boolean interlaced = heightToggle.isSelected();
        int lastPercent = 0;
        if (ciedeCheck.isSelected() && !palettesOnly) {
            alternatePaletteFlag = 1;
        } else {
            alternatePaletteFlag = 0;
        }
        Boolean directError = dynamicHiresErrorCheck.isSelected() || palettesOnly;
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
        // encodePlanes, has this width, and columns past the image width keep index 0.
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
        if (errorDiffusion && !palettesOnly && Integer.parseInt(propagationSpinner.getValue().toString()) == 0) {
            if (algorithmBox.getSelectedIndex() == 1) {
                propagation = 0.75;
            } else if (algorithmBox.getSelectedIndex() == 2) {
                propagation = 0.75;
            } else if (algorithmBox.getSelectedIndex() == 3) {
                propagation = 0.75;
            } else if (algorithmBox.getSelectedIndex() == 11) {
                propagation = 0.75;
            } else if (algorithmBox.getSelectedIndex() == 4) {
                propagation = 0.75;
            } else if (algorithmBox.getSelectedIndex() == 5) {
                propagation = 0.75;
            } else if (algorithmBox.getSelectedIndex() == 6) {
                propagation = 1.0;
            } else if (algorithmBox.getSelectedIndex() == 7) {
                propagation = 1.0;
            } else if (algorithmBox.getSelectedIndex() == 8) {
                propagation = 0.25;
            } else if (algorithmBox.getSelectedIndex() == 9) {
                propagation = 0.75;
            }
            if (this.frame.isVisible()) {
                System.out.println(new StringBuilder("PropagationFactor: ").append(propagation).toString());
            }
        }
        if (!quietMode) {
            // In quiet mode atariMode keeps the value set by the caller.
            atariMode = baseDisplayModeCombo.getSelectedIndex() == 5 || modeCode == 34 || modeCode == 35;
        }
        // Entry count per mode: atari with mode index 5 or platform 34 gives 5; platform 35 gives
        // 4; mode index 0 gives 4, 1 gives 8 and 3 gives 32. Index 4 and above give 32 plus 32
        // halved copies; that is ham8, which also sets ham7Mode. Index 2 or a palette-only run
        // gives 16.
        if (atariMode && (baseDisplayModeCombo.getSelectedIndex() == 5 || modeCode == 34)) {
            if (this.frame.isVisible()) {
                System.out.println("atari5");
            }
            this.paletteSize = 5;
            ocs4 = false;
            ocs8 = true;
            ocs16 = false;
            ocs32 = false;
            ehb = false;
        } else if (atariMode && modeCode == 35) {
            if (this.frame.isVisible()) {
                System.out.println("atari4");
            }
            this.paletteSize = 4;
            ocs4 = true;
            ocs8 = false;
            ocs16 = false;
            ocs32 = false;
            ehb = false;
        } else if (baseDisplayModeCombo.getSelectedIndex() != 2 && !palettesOnly) {
            if (baseDisplayModeCombo.getSelectedIndex() == 0) {
                this.paletteSize = 4;
                ocs4 = true;
                ocs8 = false;
                ocs16 = false;
                ocs32 = false;
                ehb = false;
            } else if (baseDisplayModeCombo.getSelectedIndex() == 1) {
                this.paletteSize = 8;
                ocs4 = false;
                ocs8 = true;
                ocs16 = false;
                ocs32 = false;
                ehb = false;
            } else if (baseDisplayModeCombo.getSelectedIndex() == 3) {
                this.paletteSize = 32;
                ocs4 = false;
                ocs8 = false;
                ocs16 = false;
                ocs32 = true;
                ehb = false;
            } else {
                this.paletteSize = 32;
                ham8 = true;
                ocs4 = false;
                ocs8 = false;
                ocs16 = false;
                ocs32 = true;
                ehb = true;
            }
        } else {
            this.paletteSize = 16;
            ocs4 = false;
            ocs8 = false;
            ocs16 = true;
            ocs32 = false;
            ehb = false;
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
            log(new StringBuilder(String.valueOf(colorsPerLine)).append(" new color(s) every line (")
                    .append(ham8.booleanValue() ? 64 : this.paletteSize).append("-color palette)").toString());
        } else {
            log("Computing palettes...");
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
        int orderedDither = errorDiffusion && !palettesOnly.booleanValue() && algorithmBox.getSelectedIndex() == 0 ? 1
                : 0;
        if (this.frame.isVisible()) {
            System.out.println(new StringBuilder("dith").append(orderedDither).toString());
        }
        workGraphics.drawImage(sourceImage, 0, 0, null);
        // With OCS colors off, the first row is gathered and matched at full 8-bit depth.
        if (!accurateModeCheck.isSelected()) {
            agaMode = true;
        }
        // reducedImage first serves to count the distinct source colors after quantizeInPlace. It
        // is redrawn below and then serves as the reference image for the change-based error.
        reducedGraphics.drawImage(workImage, 0, 0, null);
        if (!atariMode && !agaMode) {
            quantizeInPlace(reducedImage, false, 4, 4, 4);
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
        if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 5 && !atariMode && !agaMode) {
            quantizeInPlace(workImage, true, 4, 4, 4);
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
                    int ditherOffset = orderedDither * (int) (0.26153846153846155 * bayerMatrix[(x & 7) * 8 + (y & 7)]);
                    int red;
                    int green;
                    int blue;
                    if (!atariMode && !agaMode) {
                        red = quantize2(color.getRed() + ditherOffset);
                        green = quantize2(color.getGreen() + ditherOffset);
                        blue = quantize2(color.getBlue() + ditherOffset);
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
                                * (int) (0.26153846153846155 * bayerMatrix[(x & 7) * 8 + (y + 1 & 7)]);
                        int nextRed;
                        int nextGreen;
                        int nextBlue;
                        if (!atariMode && !agaMode) {
                            nextRed = quantize2(nextColor.getRed() + nextOffset);
                            nextGreen = quantize2(nextColor.getGreen() + nextOffset);
                            nextBlue = quantize2(nextColor.getBlue() + nextOffset);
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
                // Only the first row uses this value, to ask paletteFromImage for paletteSize
                // colors.
                int requestedColors = y == 0 ? this.paletteSize : 256;
                if (y == 0) {
                    int[] initialPalette = paletteFromImage(workImage, requestedColors, 2);
                    // Atari mode snaps each initial color to its nearest atariPal entry.
                    if (atariMode) {
                        for (int k = 0; k < requestedColors; k++) {
                            int index = nearestIndexFrom(initialPalette[3 * k], initialPalette[3 * k + 1],
                                    initialPalette[3 * k + 2], blueSteps, blueSteps.length / 3, true, firstIndex);
                            initialPalette[3 * k] = blueSteps[3 * index];
                            initialPalette[3 * k + 1] = blueSteps[3 * index + 1];
                            initialPalette[3 * k + 2] = blueSteps[3 * index + 2];
                        }
                    }
                    // Usage is counted over the whole image, not just this row, by nearest entry.
                    int[] usage = new int[this.paletteSize];
                    for (int x = 0; x < workImage.getWidth(); x++) {
                        for (int row = 0; row < workImage.getHeight(); row++) {
                            int rgb = workImage.getRGB(x, row);
                            usage[nearestPaletteIndexPlainFrom(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, initialPalette, true,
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
                    if (modeCombo.getSelectedIndex() == 0) {
                        for (int k = 0; k < initialPalette.length; k++) {
                            initialPalette[k] = defaultOcsPalette[k];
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
                    } else if (modeCombo.getSelectedIndex() == 1) {
                        for (int k = 0; k < initialPalette.length; k++) {
                            initialPalette[k] = !atariMode && !agaMode ? quantize2(initialPalette[k]) : initialPalette[k];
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
                    } else if (modeCombo.getSelectedIndex() == 2) {
                        // An IOException from loadPalette falls back to the default palette, and
                        // conversion continues.
                        if (palettePath.length() > 0 && paletteLoaded) {
                            try {
                                loadPalette(palettePath);
                                for (int k = 0; k < initialPalette.length; k++) {
                                    initialPalette[k] = !atariMode && !agaMode ? quantize2(palette[k]) : palette[k];
                                    basePalette[k] = initialPalette[k];
                                }
                            } catch (IOException e1) {
                                if (this.frame.isVisible()) {
                                    System.out.println("Palette file is invalid");
                                }
                                e1.printStackTrace();
                                for (int k = 0; k < initialPalette.length; k++) {
                                    initialPalette[k] = defaultOcsPalette[k];
                                    basePalette[k] = initialPalette[k];
                                }
                            }
                        } else {
                            for (int k = 0; k < initialPalette.length; k++) {
                                initialPalette[k] = defaultOcsPalette[k];
                                basePalette[k] = initialPalette[k];
                            }
                        }
                        // Loaded or default colors are snapped to the 256-entry atari table.
                        if (atariMode) {
                            for (int k = 0; k < this.paletteSize; k++) {
                                int index = nearestIndex(initialPalette[3 * k], initialPalette[3 * k + 1],
                                        initialPalette[3 * k + 2], blueSteps, 256, true);
                                int red = blueSteps[3 * index];
                                initialPalette[3 * k] = red;
                                basePalette[3 * k] = red;
                                int green = blueSteps[3 * index + 1];
                                initialPalette[3 * k + 1] = green;
                                basePalette[3 * k + 1] = green;
                                int blue = blueSteps[3 * index + 2];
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
                        // Custom colors go through quantize2 unless in atari or AGA mode, and are
                        // written back so the buttons show the values actually used.
                        for (int k = 0; k < this.paletteSize; k++) {
                            Color background = paletteButtons[k].getBackground();
                            int red = background.getRed();
                            int green = background.getGreen();
                            int blue = background.getBlue();
                            if (!atariMode && !agaMode) {
                                red = quantize2(red);
                                green = quantize2(green);
                                blue = quantize2(blue);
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
                    // Halved copies: (200,100,51) gives (100,50,25), then goes through quantize2
                    // unless AGA. The loop bound 32 is the entry count in ham8 mode.
                    if (ham8) {
                        for (int k = 0; k < 32; k++) {
                            int red = workPalette[3 * k];
                            int green = workPalette[3 * k + 1];
                            int blue = workPalette[3 * k + 2];
                            int halfRed = !agaMode ? quantize2(red / 2) : red / 2;
                            int halfGreen = !agaMode ? quantize2(green / 2) : green / 2;
                            int halfBlue = !agaMode ? quantize2(blue / 2) : blue / 2;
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
                if (!accurateModeCheck.isSelected() && !atariMode) {
                    candidates = new int[3 * lineColorCount];
                    for (int k = 0; k < candidates.length; k++) {
                        candidates[k] = lineComponents[k];
                    }
                } else if (atariMode) {
                    lineColorCount = 256;
                    candidates = new int[3 * lineColorCount];
                    for (int k = 0; k < 768; k++) {
                        candidates[k] = blueSteps[k];
                    }
                } else if (!useSourceColors) {
                    lineColorCount = 4096;
                    candidates = new int[3 * lineColorCount];
                    for (int k = 0; k < 12288; k++) {
                        candidates[k] = cachedPalette[k];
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
                        || accurateModeCheck.isSelected() || atariMode || colorsPerLine != this.paletteSize - lockedColors)) {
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
                                    int halfRed = !agaMode ? quantize2(red / 2) : red / 2;
                                    int halfGreen = !agaMode ? quantize2(green / 2) : green / 2;
                                    int halfBlue = !agaMode ? quantize2(blue / 2) : blue / 2;
                                    trialPalette[3 * (k + 32)] = halfRed;
                                    trialPalette[3 * (k + 32) + 1] = halfGreen;
                                    trialPalette[3 * (k + 32) + 2] = halfBlue;
                                }
                            }
                            // Pair weights exist only for index 6: lower triangle only, 5% of each
                            // pair's color difference. Index 10 passes an all-zero table.
                            int colorCount = ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize;
                            double[][] pairWeights = new double[colorCount][colorCount];
                            if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 6) {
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
                                    if (errorDiffusion && !palettesOnly
                                            && (algorithmBox.getSelectedIndex() == 6 || algorithmBox.getSelectedIndex() == 10)) {
                                        int pair = findBestPairCost(srcR, srcG, srcB, trialPalette,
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
                                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 7) {
                                        int mix = findBestPairMode(srcR, srcG, srcB, trialPalette,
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
                                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 8) {
                                        int dithered = ditherMeanFrom(srcR, srcG, srcB, trialPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        // The result holds red in the low byte and blue in bits 16
                                        // to 23, the reverse of getRGB order.
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 9) {
                                        int dithered = ditherBlendColor(srcR, srcG, srcB, trialPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else {
                                        int index = nearestIndexFrom(srcR, srcG, srcB, trialPalette,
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
                                        if (errorDiffusion && !palettesOnly && (algorithmBox.getSelectedIndex() == 6
                                                || algorithmBox.getSelectedIndex() == 10)) {
                                            int pair;
                                            if (interlaced) {
                                                pair = findBestPairCost(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, pairWeights, firstIndex);
                                            } else if (x > 0) {
                                                pair = findBestPairCost(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, pairWeights, firstIndex);
                                            } else {
                                                pair = findBestPairCost(srcR, srcG, srcB, trialPalette,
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
                                        } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 7) {
                                            int mix;
                                            if (interlaced) {
                                                mix = findBestPairMode(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, firstIndex);
                                            } else if (x > 0) {
                                                mix = findBestPairMode(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, firstIndex);
                                            } else {
                                                mix = findBestPairMode(srcR, srcG, srcB, trialPalette,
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
                                        } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 8) {
                                            int dithered;
                                            if (interlaced) {
                                                dithered = ditherMeanFrom(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, 0, propagation, firstIndex);
                                            } else if (x > 0) {
                                                dithered = ditherMeanFrom(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, 0, propagation, firstIndex);
                                            } else {
                                                dithered = ditherMeanFrom(srcR, srcG, srcB, trialPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, 0, propagation, firstIndex);
                                            }
                                            outR = dithered & 0xff;
                                            outG = dithered >> 8 & 0xff;
                                            outB = dithered >> 16 & 0xff;
                                        } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 9) {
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
                                            int index = nearestIndexFrom(srcR, srcG, srcB, trialPalette,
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
                                // Palette-only runs score whole rows with ditherRows. The last
                                // argument is the next row, chosen by the same rule as the second
                                // pass.
                                slotErrors[slot] = ditherRows(workImage, trialPalette, 2, errorOut, Boolean.valueOf(false),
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
                                    int halfRed = !agaMode ? quantize2(red / 2) : red / 2;
                                    int halfGreen = !agaMode ? quantize2(green / 2) : green / 2;
                                    int halfBlue = !agaMode ? quantize2(blue / 2) : blue / 2;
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
                            if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 6) {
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
                                    if (errorDiffusion && !palettesOnly
                                            && (algorithmBox.getSelectedIndex() == 6 || algorithmBox.getSelectedIndex() == 10)) {
                                        int pair;
                                        // Within one candidate the palette is fixed, so a run of
                                        // equal source pixels can reuse the previous result. The
                                        // -1 start values cannot match a channel in 0 to 255.
                                        if (lastR == srcR && lastG == srcG && lastB == srcB) {
                                            pair = lastResult;
                                        } else {
                                            pair = findBestPairCost(srcR, srcG, srcB, workPalette,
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
                                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 7) {
                                        int mix;
                                        if (lastR == srcR && lastG == srcG && lastB == srcB) {
                                            mix = lastResult;
                                        } else {
                                            mix = findBestPairMode(srcR, srcG, srcB, workPalette,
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
                                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 8) {
                                        int dithered = ditherMeanFrom(srcR, srcG, srcB, workPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 9) {
                                        int dithered = ditherBlendColor(srcR, srcG, srcB, workPalette,
                                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0,
                                                propagation, firstIndex);
                                        outR = dithered & 0xff;
                                        outG = dithered >> 8 & 0xff;
                                        outB = dithered >> 16 & 0xff;
                                    } else {
                                        int index = nearestIndexFrom(srcR, srcG, srcB, workPalette,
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
                                        if (errorDiffusion && !palettesOnly && (algorithmBox.getSelectedIndex() == 6
                                                || algorithmBox.getSelectedIndex() == 10)) {
                                            int pair;
                                            if (cachedR == srcR && cachedG == srcG && cachedB == srcB) {
                                                pair = cachedResult;
                                            } else {
                                                if (interlaced) {
                                                    pair = findBestPairCost(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x, y + 1, candidateWeights, firstIndex);
                                                } else if (x > 0) {
                                                    pair = findBestPairCost(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x - 1, y, candidateWeights, firstIndex);
                                                } else {
                                                    pair = findBestPairCost(srcR, srcG, srcB, workPalette,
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
                                        } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 7) {
                                            int mix;
                                            if (cachedR == srcR && cachedG == srcG && cachedB == srcB) {
                                                mix = cachedResult;
                                            } else {
                                                if (interlaced) {
                                                    mix = findBestPairMode(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x, y + 1, firstIndex);
                                                } else if (x > 0) {
                                                    mix = findBestPairMode(srcR, srcG, srcB, workPalette,
                                                            ham8.booleanValue() ? 2 * this.paletteSize
                                                                    : this.paletteSize,
                                                            x - 1, y, firstIndex);
                                                } else {
                                                    mix = findBestPairMode(srcR, srcG, srcB, workPalette,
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
                                        } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 8) {
                                            int dithered;
                                            if (interlaced) {
                                                dithered = ditherMeanFrom(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y + 1, 0, propagation, firstIndex);
                                            } else if (x > 0) {
                                                dithered = ditherMeanFrom(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x - 1, y, 0, propagation, firstIndex);
                                            } else {
                                                dithered = ditherMeanFrom(srcR, srcG, srcB, workPalette,
                                                        ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize,
                                                        x, y, 0, propagation, firstIndex);
                                            }
                                            outR = dithered & 0xff;
                                            outG = dithered >> 8 & 0xff;
                                            outB = dithered >> 16 & 0xff;
                                        } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 9) {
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
                                            int index = nearestIndexFrom(srcR, srcG, srcB, workPalette,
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
                                candidateErrors[cand] = ditherRows(workImage, workPalette, 2, errorOut,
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
                                int halfRed = !agaMode ? quantize2(red / 2) : red / 2;
                                int halfGreen = !agaMode ? quantize2(green / 2) : green / 2;
                                int halfBlue = !agaMode ? quantize2(blue / 2) : blue / 2;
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
                } else if (!accurateModeCheck.isSelected() && !atariMode && (y % 2 == 0 || !interlaced)
                        && lineColors.size() <= this.paletteSize - lockedColors
                        && colorsPerLine == this.paletteSize - lockedColors) {
                    // The row's colors fit the free slots, so they are copied in after the locked
                    // entries; for ham8 the halves go 96 values (32 entries) further on. Unused
                    // slots keep the previous row's values.
                    for (int k = 0; k < candidates.length; k++) {
                        workPalette[k + lockedColors * 3] = candidates[k];
                        if (ham8) {
                            workPalette[k + lockedColors * 3 + 96] = !agaMode ? quantize2(candidates[k] / 2)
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
                // quantize2 unless the platform is 37 or atari mode is on.
                agaMode = modeCode == 37;
                // Odd interlaced rows skip this store and keep the palette of the row above. Their
                // palette-image rows repeat it and record no change.
                if (y % 2 == 0 || !interlaced) {
                    if (y == 0) {
                        for (int k = 0; k < basePalette.length; k++) {
                            // The first row's palette becomes basePalette, which is written as
                            // CMAP.
                            basePalette[k] = !atariMode && !agaMode ? quantize2(candidates[k]) : candidates[k];
                        }
                    }
                    for (int k = 0; k < candidates.length; k++) {
                        palette[k] = !atariMode && !agaMode ? quantize2(candidates[k]) : candidates[k];
                        workPalette[k] = !atariMode && !agaMode ? quantize2(candidates[k]) : candidates[k];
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
                    int ditherOffset = orderedDither * (int) (0.26153846153846155 * bayerMatrix[(x & 7) * 8 + (y & 7)]);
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
                    if (errorDiffusion && !palettesOnly
                            && (algorithmBox.getSelectedIndex() == 6 || algorithmBox.getSelectedIndex() == 10)) {
                        int pair = findBestPairPacked(targetR, targetG, targetB, palette,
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
                        // with bestPairIndexByParity instead of bestPairIndexFrom.
                        if (algorithmBox.getSelectedIndex() == 10) {
                            chosen = bestPairIndexByParity(targetR, targetG, targetB, palette,
                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        } else {
                            chosen = bestPairIndexFrom(targetR, targetG, targetB, palette,
                                    ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        }
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 7) {
                        int mix = findBestPairMode(targetR, targetG, targetB, palette,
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
                        chosen = findBestPairIndex(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, firstIndex);
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 8) {
                        int dithered = ditherMeanFrom(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        workImage.setRGB(x, y,
                                new Color(dithered & 0xff, dithered >> 8 & 0xff, dithered >> 16 & 0xff).getRGB());
                        chosen = ditherPaletteFrom(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 9) {
                        int dithered = ditherBlendColor(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        workImage.setRGB(x, y,
                                new Color(dithered & 0xff, dithered >> 8 & 0xff, dithered >> 16 & 0xff).getRGB());
                        chosen = ditherOrderedFrom(targetR, targetG, targetB, palette,
                                ham8.booleanValue() ? 2 * this.paletteSize : this.paletteSize, x, y, 0, propagation,
                                firstIndex);
                        outputImage.setRGB(x, y,
                                new Color(palette[3 * chosen], palette[3 * chosen + 1], palette[3 * chosen + 2]).getRGB());
                    } else {
                        chosen = nearestIndexFrom(targetR, targetG, targetB, palette,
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
                    if (errorDiffusion && !palettesOnly
                            && (algorithmBox.getSelectedIndex() == 1 || algorithmBox.getSelectedIndex() == 5)) {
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
                    if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 2) {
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
                    if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 3) {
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
                    if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 11) {
                        if (x < width - 1) {
                            int rgb = workImage.getRGB(x + 1, y);
                            Color neighbor = new Color(rgb);
                            int red = neighbor.getRed();
                            int green = neighbor.getGreen();
                            int blue = neighbor.getBlue();
                            // Weights are chosen by each channel's own target, so the red, green
                            // and blue of one pixel can spread differently. Targets run 0..255, so
                            // the table must hold 1024 values.
                            int newR = (int) (red + diffusionWeights[targetR * 4]
                                    * (errR / (float) diffusionWeights[targetR * 4 + 3]));
                            int newG = (int) (green + diffusionWeights[targetG * 4]
                                    * (errG / (float) diffusionWeights[targetG * 4 + 3]));
                            int newB = (int) (blue + diffusionWeights[targetB * 4]
                                    * (errB / (float) diffusionWeights[targetB * 4 + 3]));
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
                            nextErrR[x - 1] = (int) (nextErrR[x - 1] + diffusionWeights[targetR * 4 + 1]
                                    * (errR / (float) diffusionWeights[targetR * 4 + 3]));
                            nextErrG[x - 1] = (int) (nextErrG[x - 1] + diffusionWeights[targetG * 4 + 1]
                                    * (errG / (float) diffusionWeights[targetG * 4 + 3]));
                            nextErrB[x - 1] = (int) (nextErrB[x - 1] + diffusionWeights[targetB * 4 + 1]
                                    * (errB / (float) diffusionWeights[targetB * 4 + 3]));
                        }
                        if (y < height - 1) {
                            int rgb = workImage.getRGB(x, y + 1);
                            Color neighbor = new Color(rgb);
                            neighbor.getRed();
                            neighbor.getGreen();
                            neighbor.getBlue();
                            nextErrR[x] = (int) (nextErrR[x] + diffusionWeights[targetR * 4 + 2]
                                    * (errR / (float) diffusionWeights[targetR * 4 + 3]));
                            nextErrG[x] = (int) (nextErrG[x] + diffusionWeights[targetG * 4 + 2]
                                    * (errG / (float) diffusionWeights[targetG * 4 + 3]));
                            nextErrB[x] = (int) (nextErrB[x] + diffusionWeights[targetB * 4 + 2]
                                    * (errB / (float) diffusionWeights[targetB * 4 + 3]));
                        }
                    }
                    if (errorDiffusion && !palettesOnly && algorithmBox.getSelectedIndex() == 4) {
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
                red = quantize2(red);
                green = quantize2(green);
                blue = quantize2(blue);
            }
            paletteButtons[i].setBackground(new Color(red, green, blue));
            paletteButtons[i].repaint();
            palette[3 * i] = red;
            palette[3 * i + 1] = green;
            palette[3 * i + 2] = blue;
        }
        if (ciedeCheck.isSelected()) {
            alternatePaletteFlag = 0;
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
                    for (int k = 0; k < blueSteps.length / 3; k++) {
                        if (blueSteps[3 * k] == color.getRed() && blueSteps[3 * k + 1] == color.getGreen()
                                && blueSteps[3 * k + 2] == color.getBlue()) {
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
                    for (int k = 0; k < blueSteps.length / 3; k++) {
                        if (blueSteps[3 * k] == color.getRed() && blueSteps[3 * k + 1] == color.getGreen()
                                && blueSteps[3 * k + 2] == color.getBlue()) {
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
        if (!batchMode2 && !palettesOnly && !Thread.currentThread().isInterrupted()) {
            boolean[] choices = new boolean[5];
            PostConversionDialog saveDialog = new PostConversionDialog(true, iffToggle.isSelected(), true, false, true, false, choices);
            this.frame.requestFocus();
            saveDialog.setAlwaysOnTop(true);
            saveDialog.setAutoRequestFocus(true);
            saveDialog.setVisible(true);
            saveIffRequested = choices[1];
            openImage = choices[3];
            openFolder = choices[4];
            iffSaved = saveIffRequested;
        } else {
            saveIffRequested = false;
            openImage = false;
            openFolder = false;
        }
        // Palette-only runs also build the PCHG data, kept in pchgChunk; the full IFF file is
        // written only in other runs.
        if (!Thread.currentThread().isInterrupted() && (palettesOnly || saveIffRequested || iffToggle.isSelected())) {
            if (!palettesOnly) {
                log("Saving iff...");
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
                    (byte) 0, (byte) (compressBody ? 1 : 0), (byte) 0, (byte) 0, (byte) 0, (byte) 10, (byte) 11, widthHi,
                    widthLo, heightHi, heightLo};
            try {
                byte[] bmhdChunk = iffWriter.buildChunk("BMHD", bmhd.length, bmhd);
                Byte[] camg;
                // The third byte is 128 for hires. The last byte is 4 for lace, and ham8 adds 128
                // to it.
                if (ham8) {
                    camg = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                            (byte) (heightToggle.isSelected() ? 132 : 128)};
                } else {
                    camg = new Byte[]{(byte) 0, (byte) 0, (byte) (hiresToggle.isSelected() ? 128 : 0),
                            (byte) (heightToggle.isSelected() ? 4 : 0)};
                }
                if (!palettesOnly) {
                    log(new StringBuilder("HIRES: ").append(hiresToggle.isSelected() ? "Enabled" : "Disabled")
                            .append("\nLACE: ").append(heightToggle.isSelected() ? "Enabled" : "Disabled").toString());
                }
                byte[] camgChunk = iffWriter.buildChunk("CAMG", camg.length, camg);
                // CMAP comes from basePalette, the palette of the first row, and covers
                // paletteSize entries. For ham8 that is 32 entries, because paletteSize becomes 64
                // only at the end of this method, so the halved copies are not stored.
                Byte[] cmap = toByteArray(3 * this.paletteSize, basePalette);
                byte[] cmapChunk = iffWriter.buildChunk("CMAP", cmap.length, cmap);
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
                                changeData = iffWriter.concat(changeData, lineData);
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
                                changeData = iffWriter.concat(changeData, lineData);
                                trueColorBlocks++;
                            }
                        }
                    }
                }
                Byte[] pchgData = iffWriter.joinArrays(pchgHeader, lineMask, changeData);
                byte[] pchgBytes = iffWriter.buildChunk("PCHG", pchgData.length, pchgData);
                // This is kept in the field even for palette-only runs, where it is the only IFF
                // part built.
                byteBuffer = pchgBytes;
                if (!palettesOnly) {
                    Byte[] body = iffWriter.encodePlanes(pixelIndices, planes, Boolean.valueOf(compressBody));
                    byte[] bodyChunk = iffWriter.buildChunk("BODY", body.length, body);
                    Byte[] formData = iffWriter.buildIlbmForm(bmhdChunk, camgChunk, pchgBytes, cmapChunk, bodyChunk);
                    byte[] formChunk = iffWriter.buildChunk("FORM", formData.length, formData);
                    // The base name is everything before the last '.', so srcImgPath must contain
                    // one; "a.b.png" gives "a.b_output.iff".
                    int lastIndexOf = inputPath.lastIndexOf(".");
                    String basePath = inputPath.substring(0, lastIndexOf);
                    String iffPath = new StringBuilder(String.valueOf(basePath)).append("_output.iff").toString();
                    iffWriter.writeFile(formChunk, iffPath);
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        int lastIndexOf = inputPath.lastIndexOf(".");
        String basePath = inputPath.substring(0, lastIndexOf);
        // The PNG is skipped in dry and interrupted runs. The image or its folder is opened only
        // in interactive mode, and only when the user asked for it.
        if (!palettesOnly && !skipPngOutput && !Thread.currentThread().isInterrupted()) {
            String pngPath = new StringBuilder(String.valueOf(basePath)).append("_output.png").toString();
            File file = new File(pngPath);
            try {
                ImageIO.write(outputImage, "png", file);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (!quietMode && !batchMode2) {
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
        String palettesPath = new StringBuilder(String.valueOf(inputPath.substring(0, lastIndexOf)))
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
                    for (int k = blueSteps.length / 3 - 1; k >= 0; k--) {
                        if (blueSteps[3 * k] == red && blueSteps[3 * k + 1] == green && blueSteps[3 * k + 2] == blue) {
                            indices[column][row] = k;
                        }
                    }
                }
            }
            try {
                ImageIO.write(quantizeImage(paletteImage, blueSteps, blueSteps.length / 3, indices), "png",
                        new FileOutputStream(new StringBuilder(String.valueOf(inputPath.substring(0, lastIndexOf)))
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

	public double computeError(int[] counts, int[] colors, int[] palette, int paletteSize, Boolean isCIEDE, Boolean outputPalette, int threshold) {
		
		double dif = 0.0;
		double[] errors = new double[this.paletteSize];
		int j;
		int r;
		int g;
		int b;
		double dist;
		
		// colors holds three ints per entry, so it needs at least 3*counts.length values.
		for (int i=0; i < counts.length; i++) {
			
			r = colors[3*i];
			g = colors[3*i+1];
			b = colors[3*i+2];

			
			j=nearestPaletteIndexCached(r, g, b, palette, true, errors, threshold);
			
			dist = colorDistance(r, g, b, palette[3*j + 0], palette[3*j + 1], palette[3*j + 2], true);
			
			// squared error, weighted by the colour's pixel count unless disabled
			if (!keepPalette) dif += dist*dist*counts[i];
			else dif += dist*dist;

		}
		
		
		return dif;
	}

	public int[] buildHistogram(BufferedImage img, int[] paletteCopy) {
		
		int cols = paletteCopy.length/3;
		
		int[] hist = new int[cols];
		
		// Width and height come from sourceImage, so img must be at least that large.
		int width = sourceImage.getWidth(null);
		int height = sourceImage.getHeight(null);
		WritableRaster pix = img.getRaster();
		int[] ps = { 255, 255, 255, 255 };
		int p;
		int q;
		
		// -1 never matches a channel value of 0..255, so the first pixel always gets a fresh
		// lookup.
		int prevR=-1;
		int prevG=-1;
		int prevB=-1;
		int prevValue = -1;
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pix.getPixel(x, y, ps);
				
				p = ps[0];
				int g = ps[1];
				int b = ps[2];
								
				if ((p == prevR) && (g == prevG) && (b == prevB)) {

						// same colour as the previous pixel, reuse its palette index
						q = prevValue;
					
				} else {

					// Calculate new nearest color
					
					q = nearestIndex(p, g, b, paletteCopy, cols, true);
					
					prevValue = q;
					prevR=p;
					prevG=g;
					prevB=b;


				}

				// There is one bin per palette triple, and the bins always sum to width*height.
				hist[q]++;
				
			}
			
		}

		return hist;
	}

	public double ditherRows(BufferedImage img, int[] paletteCopy, int paletteSize, double[] maxdiff, Boolean isCIEDE,
			Boolean isHAM6, double diffWarn, int fromRow, int toRow) {
		
		// when non-zero, the error of the following pixel is taken into account as well
		int lookAhead = 0;
		int count = 0;
		
		double dif = 0.0;
		double maxDif=0.0;
		
		int width = sourceImage.getWidth(null);
		int height = sourceImage.getHeight(null);
		
		WritableRaster pix = img.getRaster();
		// pix2 is a fresh all-zero raster for each call and holds the chosen output pixels. Each
		// choice builds only on the pixel to its left in the same row, so rows handled by other
		// calls never matter.
		WritableRaster pix2 = (new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)).getRaster();
		int[] ps = { 255, 255, 255, 255 };
		int[] evPic = { 255, 255, 255, 255 };
		int[] ps2 = { 255, 255, 255, 255 };
		
		int selection = 0;
		int xoff = 0;
		int nextSelection = 0;
		int lastSelection = 0;
		
		double distance = 0.0;
		double conversionError= 0.0;
		double currentDif = 0.0;
		double lastError = 0.0;
		
		double[] optimalDiffs = new double[lookAhead != 0 ? 16 : 4];
		
		int p;
		int q;
		int r;
		int g;
		int b;
		int bestR;
		int bestG;
		int bestB;
		double optimalError;
		
		// toRow is inclusive.
		for (int y = fromRow; y <= toRow; y++) {
			
			for (int x = 0; x < width; x++) {
				pix.getPixel(x, y, ps);
				// At the last column the "next" pixel is the current one.
				pix.getPixel((x < width-1) ? (x+1) : x, y, ps2);
				
				p = ps[0];
				int pg = ps[1];
				int pb = ps[2];
				
				
				// previously evaluated output pixel
				pix2.getPixel((x > 0) ? (x-1) : x, y, evPic);
				
				
				int r2 = evPic[0];
				int g2 = evPic[1];
				int b2 = evPic[2];

				r = p;
				g = pg;
				b = pb;
				
				q = quantize2(r);
				int ng = quantize2(g);
				int nb = quantize2(b);
				
				int optimalChoice=nearestPaletteIndexPlain(q, ng, nb, paletteCopy, true);
				
				bestR = paletteCopy[3*optimalChoice];
				bestG = paletteCopy[3*optimalChoice+1];
				bestB = paletteCopy[3*optimalChoice+2];
				
				
				// With both flags set, only choices 0 and 3 are filled in below. Resetting every
				// entry to MAX_VALUE keeps the unfilled red and green entries from ever winning.
				if (ham5 && ham6) {
					
					for (int j=0; j < optimalDiffs.length; j++) {
						optimalDiffs[j] = Double.MAX_VALUE;
					
					}
				}
				
				if (lookAhead == 0) {
					
					optimalDiffs[0] = colorDistance(q, ng, nb, bestR, bestG, bestB, true);

					
					if (!ham5 || !ham6) {
						optimalDiffs[1] = colorDistance(q, ng, nb, q, g2, b2, true);
						optimalDiffs[2] = colorDistance(q, ng, nb, r2, ng, b2, true);
					}
					
					optimalDiffs[3] = colorDistance(q, ng, nb, r2, g2, nb, true);
					
				} else {
					
					// following pixel
					int nextR = ps2[0];
					int nextG = ps2[1];
					int nextB = ps2[2];
					
					int nextQ = quantize2(nextR);
					int nextNg = quantize2(nextG);
					int nextNb = quantize2(nextB);
					
					int nextChoice = nearestPaletteIndexPlain(nextQ, nextNg, nextNb, paletteCopy, true);
					double nextError = colorDistance(nextQ, nextNg, nextNb, paletteCopy[3*nextChoice], paletteCopy[3*nextChoice+1], paletteCopy[3*nextChoice+2], true);
					
					optimalDiffs[0] = colorDistance(q, ng, nb, bestR, bestG, bestB, true) + nextError;
					optimalDiffs[1] = colorDistance(q, ng, nb, q, g2, b2, true) + nextError;
					optimalDiffs[2] = colorDistance(q, ng, nb, r2, ng, b2, true) + nextError;
					optimalDiffs[3] = colorDistance(q, ng, nb, r2, g2, nb, true) + nextError;
					
					double dist0 = colorDistance(q, ng, nb, bestR, bestG, bestB, true);
					double dist1 = colorDistance(q, ng, nb, q, g2, b2, true);
					double dist2 = colorDistance(q, ng, nb, r2, ng, b2, true);
					double dist3 = colorDistance(q, ng, nb, r2, g2, nb, true);
					
					// two-pixel combinations: current choice followed by a modified next pixel
					if (!ham5 || !ham6) {
						optimalDiffs[4] = dist0 + colorDistance(nextQ, nextNg, nextNb, nextQ, bestG, bestB, true);
						optimalDiffs[5] = dist1 + colorDistance(nextQ, nextNg, nextNb, nextQ, g2, b2, true);
						optimalDiffs[6] = dist2 + colorDistance(nextQ, nextNg, nextNb, nextQ, ng, b2, true);
						optimalDiffs[7] = dist3 + colorDistance(nextQ, nextNg, nextNb, nextQ, g2, nb, true);
						
						optimalDiffs[8] = dist0 + colorDistance(nextQ, nextNg, nextNb, bestR, nextNg, bestB, true);
						optimalDiffs[9] = dist1 + colorDistance(nextQ, nextNg, nextNb, q, nextNg, b2, true);
						optimalDiffs[10] = dist2 + colorDistance(nextQ, nextNg, nextNb, r2, nextNg, b2, true);
						optimalDiffs[11] = dist3 + colorDistance(nextQ, nextNg, nextNb, r2, nextNg, nb, true);
					}
					
					optimalDiffs[12] = dist0 + colorDistance(nextQ, nextNg, nextNb, bestR, bestG, nextNb, true);
					optimalDiffs[13] = dist1 + colorDistance(nextQ, nextNg, nextNb, q, g2, nextNb, true);
					optimalDiffs[14] = dist2 + colorDistance(nextQ, nextNg, nextNb, r2, ng, nextNb, true);
					optimalDiffs[15] = dist3 + colorDistance(nextQ, nextNg, nextNb, r2, g2, nextNb, true);
					
				}
				
				
				int optimum = 0;
				
				if (lookAhead != 0) {
					if (ham5 && ham6) {
						for (int j=0; j < 16; j++) {
							if ((optimalDiffs[j] < optimalDiffs[optimum]) && (j % 4 != 1) && (j % 4 != 2) && ((j <= 3) || (j >= 12))) optimum = j;
						}
					} else {
						for (int j=0; j < 16; j++) {
							if (optimalDiffs[j] < optimalDiffs[optimum]) optimum = j;
						}
					}
				} else if (!ham5 || !ham6) {
					for (int j=0; j < 4; j++) {
						if (optimalDiffs[j] < optimalDiffs[optimum]) optimum = j;
					}
				} else if (optimalDiffs[3] < optimalDiffs[0]) {
					optimum = 3;
				} else optimum = 0;
				
				// At the first column there is no previous output pixel in pix2, so only the plain
				// palette colour is allowed there.
				optimum = (x > 0) ? optimum : 0;
				
				optimalError = optimalDiffs[optimum];
				
				// With the 16 combined entries, index % 4 gives the choice for the current pixel.
				// The remaining part described only the following pixel.
				if (lookAhead != 0) optimum=optimum % 4;
				
				// Choice 0 takes a whole palette colour. Choices 1, 2 and 3 keep the previous
				// output pixel and replace only red, green or blue with the quantized source
				// value.
				if (optimum == 0) {
					r = bestR;
					g = bestG;
					b = bestB;
				} else if (optimum == 1) {
					r = q;
					g = g2;
					b = b2;
				} else if (optimum == 2) {
					r = r2;
					g = ng;
					b = b2;
				} else if (optimum == 3) {
					r = r2;
					g = g2;
					b = nb;
				}
				
				ps[0] = r;
				ps[1] = g;
				ps[2] = b;
				
				// evaluated pixel
				pix2.setPixel(x, y, ps);
				
				// Subtracting the current pixel's own distance leaves only what the following
				// pixel contributes.
				if (lookAhead != 0) optimalError=optimalError-colorDistance(q, ng, nb, r, g, b, true);
				
				if (optimalError > maxDif) maxDif = optimalError;
				
				if (optimalError > 0.0) count++;
				
				// With fewer than two palette entries and lab off, errors are summed plainly and
				// no mean is taken afterwards. Otherwise they are squared.
				if (paletteSize < 2 && !lab) dif = dif+optimalError;
				else dif = dif+(optimalError*optimalError);
				
			}
			
		}
		
		// maxdiff is an out-parameter that receives the largest single-pixel error.
		maxdiff[0] = maxDif;
		
		// In that same plain mode, one pixel above diffWarn multiplies the whole total by 100.
		if (!lab && paletteSize <= 1 && !isCIEDE && maxDif > diffWarn) dif = dif*100.0D;
		
		// The mean is taken over pixels with non-zero error, not over all pixels: errors 0, 2 and
		// 4 give 0+4+16 = 20 over count 2, so 10.
		if ((count > 0) && ((paletteSize >= 2) || (lab))) dif = dif / (double) count;
		
		
		return dif;
	}

	void setControlsEnabled(Boolean b) {
		paletteFileLabel.setEnabled(b);
		outputField.setEnabled(b);
		browseButton.setEnabled(b);
	}


	final void chooseImage() {
		
		final JFileChooser fc = new JFileChooser();
		
		if ((lastDirectory != null) && new File(lastDirectory).exists() && new File(lastDirectory).canRead()) fc.setCurrentDirectory(new File(lastDirectory)); else fc.setCurrentDirectory(new File("."));
		
		fc.setFileFilter(new ImageOpenFilter(this));
		
		

		int returnVal = fc.showOpenDialog(this.frame);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			inputPath = fc.getSelectedFile().getPath();
		}
		
		// A cancelled dialog leaves inputPath unchanged, so the previously chosen file is read
		// again.
		if (inputPath.length() > 0) {
			
			try {
				this.loadedImage = ImageIO.read(new File(inputPath));
			} catch (IOException e) {
				log("Read error.");
				if (this.frame.isVisible()) System.out.println("Read error.");
				imageLoaded=false;
				// The previously chosen image must not stand in for this one.
				this.loadedImage = null;
			}
			
			// ImageIO.read returns null when no reader accepts the file. A width of -1 means the
			// size is not yet known.
			if (this.loadedImage == null || this.loadedImage.getWidth(null) == -1) {
				log("Unsupported or corrupted file.");
				if (this.frame.isVisible()) System.out.println("Unsupported or corrupted file.");
				imageLoaded = false;
				
				pathField.setText("");
			} else {
				pathField.setText(inputPath);
				imageLoaded = true;
				lastDirectory = fc.getCurrentDirectory().getAbsolutePath();
				
				heightToggle.setSelected(this.loadedImage.getHeight(null) > 288);
				
				hiresToggle.setSelected(this.loadedImage.getWidth(null) > 360);
				
				// sourceImage is an ARGB copy of the original
				sourceImage = new BufferedImage(this.loadedImage.getWidth(null), this.loadedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics g = sourceImage.createGraphics();
				g.drawImage(this.loadedImage, 0, 0, null);
				
				dimensionsLabel.setText(loadedImage.getWidth(null)+"  x  "+loadedImage.getHeight(null));
				
				widthField.setText(loadedImage.getWidth(null)+"");
				heightField.setText(loadedImage.getHeight(null)+"");
				
				percentWidthField.setText("100");
				percentHeightField.setText("100");
				
				newWidthLabel.setText(loadedImage.getWidth(null)+"");
				heightLabel.setText(loadedImage.getHeight(null)+"");
				
				fullSizeRadio.setSelected(true);
				
			}
		}
	}
	
	/**
	 * Re-reads inputPath without a dialog. On failure it clears pathField but logs nothing.
	 */
	private void reloadImage() {
		if (inputPath.length() > 0) {
			
			if (pathField.getText() != "") {
			
			try {
				this.loadedImage = ImageIO.read(new File(inputPath));
			} catch (IOException e) {
				log("Read error.");
				if (this.frame.isVisible()) System.out.println("Read error.");
				imageLoaded=false;
			}
			
			if (this.loadedImage == null || this.loadedImage.getWidth(null) == -1) {
				imageLoaded = false;
				
				pathField.setText("");
			} else {
				pathField.setText(inputPath);
				imageLoaded = true;
				
				// sourceImage is an ARGB copy of the original
				sourceImage = new BufferedImage(this.loadedImage.getWidth(null), this.loadedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				Graphics g = sourceImage.createGraphics();
				g.drawImage(this.loadedImage, 0, 0, null);
			}
			}
		}
	}
	
	final void chooseInputFiles() {
		
		final JFileChooser fc = new JFileChooser();
		
		fc.setMultiSelectionEnabled(true);
		
		if ((lastDirectory != null) && new File(lastDirectory).exists() && new File(lastDirectory).canRead()) fc.setCurrentDirectory(new File(lastDirectory)); else fc.setCurrentDirectory(new File("."));
		
		fc.setFileFilter(new InputListFilter(this));
		

		int returnVal = fc.showOpenDialog(this.frame);
		
		File[] inputPaths;
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			inputPaths = fc.getSelectedFiles();
			
			if (inputPaths.length > 0) {
				for (int i=0; i < inputPaths.length; i++) {
					// Selections are appended: existing entries stay and duplicates are kept.
					if (inputPaths[i].getPath().length() > 0) batchListModel.addElement(inputPaths[i].getPath());
				}
			}
			
			lastDirectory = fc.getCurrentDirectory().getAbsolutePath();
			
		}
		
	}

	final void choosePalette() {
		
		final JFileChooser fc = new JFileChooser();
		
		// Always starts in the working directory, not in lastDirectory.
		fc.setCurrentDirectory(new File("."));
		
		fc.setFileFilter(new ImageFileFilter(this));
		
		fc.addChoosableFileFilter(new FileNameExtensionFilter("JASC Palette (PAL)", "pal"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("ILBM IFF Image (IFF/LBM)", "ilbm", "iff", "lbm"));
		

		int returnVal = fc.showOpenDialog(this.frame);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			palettePath = fc.getSelectedFile().getPath();
		}
		
		if (palettePath.length() > 0) {
			
			try {
				loadPalette(palettePath);
				
				if (paletteLoaded) {
					outputField.setText(palettePath);
					// Both loaders fill all 256 entries, padding with entry 0. Buttons past the
					// loaded count therefore show entry 0's colour.
					for (int i=0; i < paletteButtons.length; i++) {
						paletteButtons[i].setBackground(new Color(palette[3*i], palette[3*i+1], palette[3*i+2]));
						paletteButtons[i].setContentAreaFilled(false);
					}
				} else outputField.setText("");
			} catch (IOException e1) {
				if (this.frame.isVisible()) System.out.println("Palette file is invalid");
				e1.printStackTrace();
			
		}
	}
	}
	
private void loadPalette(String palettePath) throws IOException {
		
		// A ".pal" extension in any case selects the JASC reader; any other file is parsed as IFF.
		if (this.palettePath.toLowerCase().endsWith(".pal")) loadPaletteFile(this.palettePath);
		else loadIffPalette(this.palettePath);
		
	}
	
	/* 
     *   JASC-PAL
         0100
         number of colors (always "16" or "256"!)
         Red Green Blue (from 0 to 255!)
         Red Green Blue
         Red Green Blue
         Red Green....
    */
	
	private void loadPaletteFile(String palettePath) throws IOException {

			try {
				FileInputStream fstream;
				fstream = new FileInputStream(palettePath);
				

				BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
	
	
					
					// Read File Line By Line
					
					String strLine;
					int j=0;
					
					String str1 = br.readLine();
					String str2 = br.readLine();
					String str3 = br.readLine();
					
					// Only the header is checked. The number of entries read is limited by
					// paletteSize, not by the count in the third line.
					if (str1.equals("JASC-PAL") && str2.equals("0100") && (str3.equals("256") || str3.equals("16"))) {
						
						for (int i=0; i < palette.length; i++) {
							palette[i]=0;
						}

					// Each line is "R G B", split at the first and last space: "10 20 30" gives
					// 10, 20 and 30. A non-numeric value throws NumberFormatException to the
					// caller.
					while ((j < paletteSize) && (strLine = br.readLine()) != null) {
						int i = strLine.indexOf(" ");
						int k = strLine.lastIndexOf(" ");
						String r = strLine.substring(0, i);
						String g = strLine.substring(i+1, k);
						String b = strLine.substring(k+1);
						palette[j*3] = Integer.parseInt(r);
						palette[j*3+1] = Integer.parseInt(g);
						palette[j*3+2] = Integer.parseInt(b);
						j++;
					}
					// Unused slots are copied from entry 0, so every index up to 255 holds a
					// colour from the file.
					if (j < 256) {
						for (int i=j; i < 256; i++) {
							palette[i*3] = palette[0];
							palette[i*3+1] = palette[1];
							palette[i*3+2] = palette[2];
						}
					}
					if (this.frame.isVisible()) System.out.println(j);
					paletteLoaded = true;
					
					if (this.frame.isVisible()) System.out.println("Palette loaded");
					
					} else paletteLoaded= false;
					// close the file input stream
					fstream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	}

	private void loadIffPalette(String palettePath) {
		try {
			FileInputStream is = new FileInputStream(new File(palettePath));
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
		
			byte[] chunkNameBuf = new byte[4];
			String chunkName;
			byte[] chunkValueBuf;
			int chunkSize;
		
			String largeHeader;
		
			
			
			// This is the IFF header: a four-byte id, a big-endian size and a four-byte form type.
			// DataInputStream.readInt is big-endian, as IFF requires.
			dis.readFully(chunkNameBuf);
			largeHeader = new String(chunkNameBuf);
			int fileSize = dis.readInt();
			dis.readFully(chunkNameBuf);
			chunkName = new String(chunkNameBuf);
			
			// If no CMAP chunk appears, the stream ends and readFully throws EOFException. The
			// catch below then reports the missing chunk.
			do {
				dis.readFully(chunkNameBuf);
				chunkName = new String(chunkNameBuf);
				chunkSize = dis.readInt();
			
				// IFF pads chunk data to an even length. Reading the pad byte keeps the next chunk
				// header aligned: a 5-byte chunk reads 6.
				chunkValueBuf = new byte[chunkSize+(chunkSize%2)];
				dis.readFully(chunkValueBuf);
				
				if (this.frame.isVisible()) System.out.println(chunkName+":"+chunkSize);
			} while (!chunkName.equals("CMAP"));
		
		
			
			// At most 768 bytes, which is 256 RGB triples. The & 0xFF turns the signed bytes into
			// 0..255.
			if ((chunkValueBuf.length != 0) && (chunkValueBuf.length <= 768)) {
			
				for (int i=0; i < chunkValueBuf.length; i++) {
					palette[i] = (chunkValueBuf[i] & 0xFF);
					if (this.frame.isVisible()) System.out.println(palette[i]);
				}
			
				if (chunkValueBuf.length / 3 < 256) {
					for (int i=chunkValueBuf.length / 3; i < 256; i++) {
						palette[i*3] = palette[0];
						palette[i*3+1] = palette[1];
						palette[i*3+2] = palette[2];
					}
				}
		
				if (this.frame.isVisible()) System.out.println("Palette size:"+chunkValueBuf.length/3);

				paletteLoaded = true;
			
				if (this.frame.isVisible()) System.out.println("Palette loaded");
			
			} else paletteLoaded = false;
			
			// close the file input stream
			bis.close();
			
		} catch (IOException e) {
			System.out.println("No CMAP chunk found.");
			paletteLoaded = false;
		}
		
	}
	
void loadInputList(String inputListPath) throws IOException {
		
		String containerListPath = inputListPath;
		
		try {
			FileInputStream fstream;
			fstream = new FileInputStream(containerListPath);
			

			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

				
				// Read File Line By Line
				
				String strLine;
				
				while ((strLine = br.readLine()) != null)  {
				    
				    // Only lines that both start and end with a quote are changed, and then every
				    // quote in the line is removed.
				    if (strLine.startsWith("\"") && strLine.endsWith("\"")) {

				    	// double quoted format found - strip the quotes
				    	strLine = strLine.replaceAll("\"", "");
				    	
				    	System.out.println(strLine);
				    }
				    
						// The extension test ignores case. Other extensions are skipped silently,
						// and missing files are reported.
						if (strLine.toLowerCase().endsWith(".jpg") || strLine.toLowerCase().endsWith(".png") || strLine.toLowerCase().endsWith(".gif") || strLine.toLowerCase().endsWith(".bmp") || strLine.toLowerCase().endsWith(".tiff") || strLine.toLowerCase().endsWith(".tif") || strLine.toLowerCase().endsWith(".jp2")) {
							// valid image file
							if (new File(strLine).exists()) {
								this.batchListModel.addElement(strLine);
								batchMode2 = true;
							}
							else System.out.println("File "+strLine+" not found.");
						}

				}
				
			
				// close the file input stream
				fstream.close();
				
				// workerThread starts only when at least one file was added; otherwise the program
				// exits.
				if (batchMode2) {				
					this.workerThread.start();
				} else {
					System.out.println("No usable input files.");
					System.exit(0);
				}
				
				
		} catch (FileNotFoundException e) {
			System.out.println("File "+containerListPath+" not found.");
			System.exit(0);
		}
	}
	

	
	@Override		
	public void run() {	
		// Set to 1 only when ditherCheck2 is ticked, one of ham6, ham8 or reversed is
		// on, and alphaMode is 0. Otherwise it is 0.
		alternatePaletteFlag=ditherCheck2.isSelected() && (ham6||ham8||reversed) && alphaMode==0 ? 1 : 0;
		colorSpaceSet=colorDistanceCombo.getSelectedIndex()!=0;
		// blockSize is at least 1 whenever alternatePaletteFlag is 1, because combo index 0 is
		// raised to 1. It is 0 when the flag is off.
		blockSize=alternatePaletteFlag==1 ? colorDistanceCombo.getSelectedIndex()==0 ? colorDistanceCombo.getSelectedIndex()+1 : colorDistanceCombo.getSelectedIndex() : 0; 
		startBatchButton.setEnabled(false);
		startBatchButton.setText("Wait...");
		// Outside batch mode, modes 22 and 37 keep the convert button enabled and relabel it
		// Cancel instead of disabling it.
		if (modeCode != 22 && modeCode != 37 || batchMode2) {
			convertButton.setEnabled(false);
			convertButton.setText("Working...");
		} else {
			convertButton.setText("Cancel");
		}
		addButton.setEnabled(false);
		browseButton2.setEnabled(false);
		clearButton.setEnabled(false);
		int count = batchMode2 ? batchListModel.getSize() : 1;
		for(  int i = 0; i < count; i++ ) {
				if (batchMode2) {
					batchList.setSelectedIndex(i);
					inputPath = (String) batchListModel.getElementAt( i );
					if (inputPath.length() > 0) {
						try {
							loadedImage = ImageIO.read(new File(inputPath));
						} catch (IOException ex) {
							log("Read error.");
							if (frame.isVisible()) System.out.println("Read error.");
							imageLoaded=false;
							// The previous item's image must not stand in for this one.
							loadedImage=null;
						}
						// Image.getWidth returns -1 while the width is not yet known, so such an
						// image is treated as unreadable.
						if (loadedImage == null || loadedImage.getWidth(null) == (-1)) {
							log("Unsupported or corrupted file.");
							if (frame.isVisible()) System.out.println("Unsupported or corrupted file.");
							imageLoaded=false;
						} else {
							imageLoaded=true;
						}
					}
				}
				if (imageLoaded) {
					if (!batchMode2) {
						reloadImage();
					}
					// The image is redrawn into an int ARGB buffer so later per-pixel work sees
					// one layout, whatever the source format.
					sourceImage = new BufferedImage(loadedImage.getWidth(null), loadedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
					sourceImage.createGraphics().drawImage(loadedImage, 0, 0, null);
					if (!fullSizeRadio.isSelected() && !quietMode) {
						if (batchMode2 && !quietMode) {
							dimensionsLabel.setText(loadedImage.getWidth(null)+" "+" x "+" "+loadedImage.getHeight(null));
							if (binaryRadio.isSelected()) {
								if (imageLoaded) {
									int pixelW;
									try {
										pixelW =Integer.parseInt(widthField.getText().trim());
									} catch (Exception ex) {
										pixelW=1;
									}
									if (pixelW<=0) pixelW=1;
									newWidthLabel.setText(pixelW+"");
									int pixelH;
									try {
										pixelH =Integer.parseInt(heightField.getText().trim());
									} catch (Exception ex) {
										pixelH=1;
									}
									if (pixelH<=0) pixelH=1;
									heightLabel.setText(pixelH+"");
								}
							} else if (asciiRadio.isSelected()) {
								if (imageLoaded) {
									int percentW;
									try {
										percentW =Integer.parseInt(percentWidthField.getText().trim());
									} catch (Exception ex) {
										percentW=1;
									}
									percentW=percentW>0 ? percentW : 1;
									// The percentage applies to the source size, e.g. 50% of a
									// 320-wide image gives 160. A result that rounds to 0 falls
									// back to the full width below.
									newWidthLabel.setText(Math.round(percentW * loadedImage.getWidth(null) / 100D)+"");
									int percentH;
									try {
										percentH =Integer.parseInt(percentHeightField.getText().trim());
									} catch (Exception ex) {
										percentH=1;
									}
									percentH=percentH>0 ? percentH : 1;
									heightLabel.setText(Math.round(percentH * loadedImage.getHeight(null) / 100D)+"");
								}
							}
						}	
						int pixelW;
						try {
							pixelW =Integer.parseInt(newWidthLabel.getText().trim());
						} catch (Exception ex) {
							pixelW=loadedImage.getWidth(null);
						}
						// A non-numeric or non-positive label keeps the source dimension, so
						// scaling never gets a zero size.
						pixelW=pixelW>0 ? pixelW : loadedImage.getWidth(null);
						int pixelH;
						try {
							pixelH =Integer.parseInt(heightLabel.getText().trim());
						} catch (Exception ex) {
							pixelH=loadedImage.getHeight(null);
						}
						pixelH=pixelH>0 ? pixelH : loadedImage.getHeight(null);
						Scalr scaleTool=new Scalr();
						// FIT_EXACT stretches to exactly pixelW x pixelH and does not keep the
						// aspect ratio.
						sourceImage=scaleTool.resize(sourceImage, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT, pixelW, pixelH);
						sourceImage=premultiplyAlpha(sourceImage);
					}
				}
				log("=======================");
				if (imageLoaded) {
					log("Image path: "+inputPath);
					log("Image dimensions: "+sourceImage.getWidth(null)+"x"+sourceImage.getHeight(null)+" pixels");
					// Quiet batch runs pick the toggles from the scaled size: taller than 288 sets
					// heightToggle and wider than 360 sets hiresToggle. Atari mode always forces
					// tall, non-hires.
					if (batchMode2 && quietMode) {
						if (atariMode) {
							heightToggle.setSelected(true);
							hiresToggle.setSelected(false);
						} else {
							heightToggle.setSelected(sourceImage.getHeight(null)>288);
							hiresToggle.setSelected(sourceImage.getWidth(null)>360);
						}
					}
				}
				log("Mode: "+displayModeCombo.getSelectedItem().toString());
				if (!imageLoaded && !batchMode2) {	
					log("No input file selected or unsupported");
				}				
				if (!imageLoaded && batchMode2) {
					log("Unable to convert "+inputPath);
				}				
				// The branches below act as a priority chain: useDirect, then useBitplane,
				// batchMode, reversed, running, optimizeMode and bruteForce. Each is excluded by
				// every flag before it, so at most one conversion runs per image.
				if(!useDirect&&!useBitplane&&!batchMode&&!reversed&&!running&&!optimizeMode&&!bruteForce&&imageLoaded&&(!dithered||batchReady||paletteLoaded)) {
					if (lab&&modeCode==0) {
						if (frame.isVisible()) System.out.println("Experimental multipalette HAM6");
						BufferedImage buffOrig=convertImage(true);
						// Cleared between the two passes so the palette pass always runs with
						// ocs16 off.
						ocs16=false;
						runConversion(true,buffOrig);							
					} else {
						runConversion(false,null);
					}
				}
				// This is the exact complement of the palette condition above: dithering was
				// requested but no palette is available.
				if(!useDirect&&!useBitplane&&!batchMode&&!reversed&&!running&&!optimizeMode&&!bruteForce&&imageLoaded&&dithered&&!batchReady&&!paletteLoaded) {
					log("No palette file selected or unsupported");
				}
				if (!useDirect&&!useBitplane&&!batchMode&&!reversed&&!running&&!optimizeMode&&bruteForce&&imageLoaded) {			
					if (!errorDiffusion) {						
						convertImage();
					} else {
						convert();
					}
				}				
				if (!useDirect&&!useBitplane&&!batchMode&&!reversed&&!running&&optimizeMode&&imageLoaded) {							
					if (algorithmBox.getSelectedIndex()==0) {							
						log("1x1 variant");
						convertAverage();
					} else {
						if (algorithmBox.getSelectedIndex()==1) {							
							log("1x3 variant");
							convertRms(false);	
						} else {
							if (algorithmBox.getSelectedIndex()==2) {
								log("1x3 variant, triple height");
								convertRms(true);
							} else {
								// Any index other than 0 to 3 falls through to the triple-width
								// 3x1 variant.
								if (algorithmBox.getSelectedIndex()==3) {
									log("3x1 variant");
									convertAverageColumns(false);	
								} else {
									log("3x1 variant, triple width");
									convertAverageColumns(true);									
								}
							}
						}
					}
				}
				if (!useDirect&&!useBitplane&&!batchMode&&!reversed&&running&&imageLoaded) {						
					convertAndSave((int) redLevelSpinner.getValue(),(int) greenLevelSpinner.getValue(), (int) blueLevelSpinner.getValue());
				}				
				if (!useDirect&&!useBitplane&&!batchMode&&reversed&&imageLoaded) {
					convertImage(false);
				}				
				if(!useDirect&&!useBitplane&&batchMode&&imageLoaded) {	
					quantizeAndDither((int) redLevelSpinner.getValue(),(int) greenLevelSpinner.getValue(),(int) blueLevelSpinner.getValue());					
				}				
				if (!useDirect&&useBitplane&&imageLoaded) {
					splitInterlaced();				
				}
				if (useDirect&&imageLoaded) {
					convertToScreen();
				}
		}
		// After a batch the loaded state and path are cleared, so a following single conversion
		// needs a new file.
		if (batchMode2) {
			if(!quietMode) JOptionPane.showMessageDialog(frame, "Batch conversion completed");
			imageLoaded=false;
			pathField.setText("");
		}		
		startBatchButton.setEnabled(true);
		startBatchButton.setText("Start batch");
		convertButton.setEnabled(true);			
		addButton.setEnabled(true);
		browseButton2.setEnabled(true);
		clearButton.setEnabled(true);
		convertButton.setText("Convert");
		progressLabel.setText("<html><a href=\"http://imagetool.example\">(c) 2025 toolmaker</a></html>");
		frame.setTitle("HAM_convert 1.11.0");
		}

	public void startWorker() {
		// The thread is only created here; the caller must start it. Each call replaces the
		// previous reference.
		workerThread=new Thread(this);
	}

	void log(String message) {
		// Log output is dropped entirely during batch runs.
		if(!batchMode2) logArea.setText(logArea.getText()+"\n"+message);
	}
		
	public boolean isHamActive() {
		return (ham6 || ocs2 || ocs4 || ocs8 || ocs16 || ocs32 || ehb);
	}

	public boolean isHalfBriteMode() {
		return ehb;
	}

	public boolean isDepth2() {
		return ocs2;
	}

	public boolean isDepth4() {
		return ocs4;
	}

	public boolean isDepth8() {
		return ocs8;
	}

	public boolean isDepth16() {
		return ocs16 || ham6;
	}

	public boolean isDepth32() {
		return ocs32 || ehb;
	}

	public boolean isOnlyHamOne() {
		return ocs32 && !ehb;
	}

	public boolean isDepth64() {
		return ham8 || aga64;
	}

	public boolean isDepth128() {
		return aga128;
	}

	/**
	 * Returns false for an empty array. A null element throws.
	 */
	Boolean anyAlive(Thread[] arr) {
	    Boolean answer=false;
	    for (int v=0;v<arr.length;v++){
	        if(arr[v].isAlive()) {
	            answer=true;
	        }
	    }
	    return answer;	    
	  }

	public void selectThirdMode() {
		modeCombo.setSelectedIndex(3);
	}

	// weighted RGB difference blended with the luma difference
	double colorDistance(int r0, int g0, int b0, int r1,
			int g1, int b1) {
		// Luma with 0.299/0.587/0.114 weights, scaled to 0..1. Black against white gives 0.75*1 +
		// 1*1 = 1.75, the largest possible result.
		double l0 = (299 * r0 + 587 * g0 + 114 * b0) / 255000.0;
		double l1 = (299 * r1 + 587 * g1 + 114 * b1) / 255000.0;
		double lDiff = l0 - l1;
		double rDiff = (r0 - r1) / 255.0;
		double gDiff = (g0 - g1) / 255.0;
		double bDiff = (b0 - b1) / 255.0;
		double result = 0.75 * (rDiff * rDiff * 0.299 + gDiff * gDiff * 0.587
				+ bDiff * bDiff * 0.114)
				+ lDiff * lDiff;
		return result;
	}

	double paletteDistance(int r0, int g0, int b0, int r1, int g1,
			int b1, int r2, int g2, int b2, int r3, int g3, int b3,
			double alpha) {
		// The first colour pair counts fully and the second pair only at 5%. blendDistance
		// computes the same value.
		return colorDistance(r0, g0, b0, r1, g1, b1) + 0.05
				* colorDistance(r2, g2, b2, r3, g3, b3);
	}

	double plainDistance(int r0, int g0, int b0, int r1, int g1, 
			int b1, int r2, int g2, int b2, int r3, int g3, int b3,
			double alpha) {
		return colorDistance(r0, g0, b0, r1, g1, b1);
	}

	double blendDistance(int r0, int g0, int b0, int r1, int g1,
			int b1, int r2, int g2, int b2, int r3,
			int g3, int b3, double alpha) {
		return colorDistance(r0, g0, b0, r1, g1, b1)+ 0.05
				* colorDistance(r2, g2, b2, r3, g3, b3);
	}
	
	private BufferedImage expandImage(BufferedImage in, int w, int h) {		
		BufferedImage out = new BufferedImage(w,h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		// Nearest neighbour copies source pixels exactly, so enlarging introduces no blended
		// colours.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(in,0,0,w,h,null);
		g.dispose();
		return out;
	}
	
	int expandNibble(int nibble) {
		// Keeps the low 4 bits, drops their lowest bit and repeats the result in both nibbles. For
		// example, 0xF becomes 7, which becomes 0x77. The result never exceeds 0x77.
		int green=(nibble & 0xF) >> 1;
		return green | green << 4;
	}
		
	void accumulateColor(int i, int j, float rAdd, float gAdd, float bAdd) {
		// The three buffers must already be allocated and contain [i][j].
		errorR[i][j] += rAdd;
		errorG[i][j] += gAdd;
		blueAccum[i][j] += bAdd;
	}

	
	public BufferedImage quantizeImage(BufferedImage image, final int[] palette, final int paletteSize,
			final int[][] allIndices) {
		BufferedImage retVal;
		boolean alpha = image.getColorModel().hasAlpha();
		int w = image.getWidth();
		int h = image.getHeight();
		// For indexed input the palette is rebuilt from the distinct colours actually used. Its
		// order follows HashSet iteration. More than 256 colours throws in bitsForColors.
		if (image.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
			ColorModel colorModel = image.getColorModel();
			int[] inputPixels = image.getRaster().getPixels(0, 0,
					image.getWidth(), image.getHeight(), (int[]) null);
			Set colors = new HashSet<Integer>();
			for (int i = 0; i < inputPixels.length; i++){
				colors.add(colorModel.getRGB(inputPixels[i]));
			}
			int indexedColors[] = new int[colors.size()];
			Map<Integer, Integer> colorIndexMap = new HashMap<Integer, Integer>(indexedColors.length);
			fillPalette(colors, indexedColors, colorIndexMap); 		
			retVal = createIndexedImage(w, h, indexedColors, alpha);
			int width = image.getWidth();		
			for (int i = 0; i < inputPixels.length; i++) {
				int pixel = colorModel.getRGB(inputPixels[i]);
				int transformed = colorIndexMap.get(pixel);
				// The raster returns one sample per pixel in row order, so the flat index maps
				// back to x and y.
				int x = i % width;
				int y = i / width;
				retVal.getRaster().setSample(x, y, 0, transformed);
			}
		} else {
			if (image.getType() == BufferedImage.TYPE_CUSTOM) {
				// Custom-type images are returned unchanged and not quantized.
				retVal = image;
			} else {
				int[] rgb = new int[paletteSize];
				if (alpha) {
					for (int i=0; i<paletteSize; i++){
						// palette holds flat R,G,B triplets starting at 3*i. With alpha, every
						// entry is fully opaque.
						rgb[i] = (0xFF << 24)| (palette[3*i] << 16)| (palette[3*i+1] << 8)| (palette[3*i+2]);		
					}					
				} else {
					for (int i=0; i<paletteSize; i++){
						rgb[i] = (palette[3*i] << 16)| (palette[3*i+1] << 8)| (palette[3*i+2]);
					}					
				}
				retVal = createIndexedImage(w, h, rgb, alpha);
				for (int x = 0; x < image.getWidth(); x++)
					for (int y = 0; y < image.getHeight(); y++)
						retVal.getRaster().setSample(x, y, 0, allIndices[x][y]);
			}
		}
		return retVal;
	}

	private BufferedImage createIndexedImage(int w, int h, int[] colorMap, boolean useAlpha) {
		// colorMap must hold at least one entry, because colorMap[0] is read.
		IndexColorModel newColorModel = new IndexColorModel(
				bitsForColors(colorMap.length), colorMap.length, colorMap, 0,
				useAlpha, colorMap[0], DataBuffer.TYPE_BYTE);
		BufferedImage q = new BufferedImage(w, h,
				BufferedImage.TYPE_BYTE_INDEXED, newColorModel);
		return q;
	}

	private int bitsForColors(int count) {
		// The bit depth is rounded up to 1, 4 or 8. For example, 3 colours use 4 bits and 17
		// colours use 8.
		if (count <= 2)
			return 1;
		else if (count <= 16)
			return 4;
		else if (count <= 256)
			return 8;
		else throw new IllegalStateException("Number of colors should be less than 256");
	}

	private void fillPalette(Set colors, int[] palette, Map<Integer, Integer> colorMap) {
		int i = 0;
		for (Iterator iterator = colors.iterator(); iterator.hasNext();) {
			Integer color = (Integer) iterator.next();
			palette[i] = color.intValue();
			colorMap.put(color, i);
			i++;
		}
	}
	
	// multiplies each colour channel by the pixel's alpha and makes the pixel opaque
	private BufferedImage premultiplyAlpha(BufferedImage img) {
		int resultPixel;
		int inputPixel;
		int w = img.getWidth();
		int h = img.getHeight();
		for (int y=0; y<h; y++) {
			for (int x=0; x<w; x++) {
				resultPixel=0;
				inputPixel=img.getRGB(x,y);
				double alpha=((inputPixel >> 24) & 0xFF)/255D;
				// Shifts 0, 8 and 16 cover blue, green and red. The product is truncated, so red
				// 200 at alpha 128 becomes 100.
				for (int shift=0;shift<=16;shift+=8) {						
					resultPixel |= ((int)((((inputPixel >> shift) & 0xFF)*alpha))) << shift;
				}
				// The pixel becomes fully opaque, so transparent areas turn black.
				resultPixel |= 0xff000000;
				img.setRGB(x,y,resultPixel);
			}
		}
		// The input image is modified in place and the same object is returned.
		return img;
	}
	
	// writes 16 RGB triplets built from the bits of hamMode and the shade index
	private void fillHamPalette(int hamMode, int entryIndex, int[] buff) {
		for (int shade=0;shade<16;shade++) {
			// Each 4-bit channel value is multiplied by 17, which maps 0..15 onto 0..255.
			// entryIndex/16 picks the column and shade picks the row, so buff needs 3*256 entries
			// for any entryIndex below 256. Red takes hamMode bits 0-2 plus shade bit 0.
			buff[3*(16*shade+entryIndex/16)]=((hamMode&0b111)|((shade&1)<<3))*17;
			// Green takes hamMode bits 3-4 plus shade bits 1-2. For example, hamMode 0 with shade
			// 15 gives green 12*17 = 204.
			buff[3*(16*shade+entryIndex/16)+1]=(((hamMode&0b11000)>>3)|((shade&0b110)<<1))*17;
			// Blue takes hamMode bits 5-7 plus shade bit 3 as its top bit.
			buff[3*(16*shade+entryIndex/16)+2]=(((hamMode&0b11100000)>>5)|((shade&0b1000)))*17;
		}
	}
}
