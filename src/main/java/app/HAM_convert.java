package app;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.image.BufferedImage;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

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
	boolean paletteOptimize;
	boolean extraOptimization;
	boolean extensiveSearch;
	boolean accurateTriple;
	private boolean paletteOptC;
	boolean blackBorder;
	boolean ditheringEnabled;
	private boolean ehbPalette;
	boolean quietMode;
	boolean saveIffRequested;
	boolean saveHamMap;
	boolean saveErrorMap;
	boolean openImage;
	boolean openFolder;
	boolean useBitplane;
	boolean saveHamMaps;
	boolean compressBody;
	boolean optimizeFlag;
	boolean cachedColors;
	boolean useDirect;
	boolean writeRaw;
	boolean skipPngOutput;
	boolean batchMode2;
	boolean checksDither;
	boolean contrastEnabled;
	boolean fourPlaneMode;
	boolean hamVariantOne;
	boolean hamVariantTwo;
	boolean eightPlaneMode;
	boolean bruteForce;
	boolean ehbAnimation;
	boolean lab;
	boolean orderedDither;
	boolean dualPass;
	boolean dualMode;
	boolean lightPalette;
	boolean darkPalette;
	private boolean presetPalette;
	boolean tripleMode;
	private boolean firstPixelModify;
	boolean altPalette;
	private boolean optimizeMode;
	private boolean reversed;
	private boolean agaMode;
	private boolean busy;
	private boolean running;
	boolean pending;
	boolean batchMode;
	boolean fastDither;
	private boolean blueNoiseEnabled;
	private boolean scanDirection;
	boolean alternatePalette;
	boolean toggleReplace;
	boolean cyclingMode;
	private int passCount;
	private boolean isEhbMode;
	short ditherType;
	short alphaMode;
	private boolean serpentine;
	private boolean forceMedianCut;
	private boolean useThreads;
	private boolean alphaEnabled;
	private boolean ctadEnabled;
	boolean optimizePalette;
	boolean hiresEnabled;
	private boolean ghostComp;
	boolean pairMode;
	boolean ignoreBlue;
	boolean ham6;
	boolean outputEnabled;
	boolean ditherEnabled;
	private boolean autoStart;
	private boolean alphaMask;
	private int ditherBlockSize;

	/* ============ Image + dithering buffers ============ */
	private int[] pairIndices = new int[14520];
	/**
	 * This buffer and pairIndices are allocated at fixed sizes for every instance, before any
	 * image is loaded. Their memory is held even if a run never uses them. For example, 842520
	 * ints is 842520 × 4 = 3,370,080 bytes, about 3.4 MB.
	 */
	private int[] pairCache = new int[842520];
	private int[] backgroundIndices = new int[1365];
	private byte[] stateBytes;

	/* ============ File browsing + batch ============ */
	private String lastDirectory = null;
	Image loadedImage;
	private BufferedImage sourceImage;
	private long[] errorSums;
	DefaultListModel batchListModel;
	boolean simpleMode = false;
	boolean jittering = false;
	boolean hiresMode = false;
	boolean atariMode = false;
	/**
	 * Because this flag is static, all instances in the JVM share it, and creating a new instance
	 * does not reset it.
	 */
	static boolean paletteChanged = false;
	/**
	 * This starts as a one-element array whose only slot is null. Check for null before reading
	 * frame 0.
	 */
	private BufferedImage[] sourceFrames = new BufferedImage[1];
	private BufferedImage sampledImage;
	/**
	 * Like sourceFrames, this starts with a single null slot.
	 */
	private BufferedImage[] outputFrames = new BufferedImage[1];
	/**
	 * The group keeps at most one of its added buttons selected at a time.
	 */
	private ButtonGroup modeGroup = new ButtonGroup();
	JScrollPane scrollPane;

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
	private final int[] bayerMatrix;
	private final int[] redSteps;
	private final int[] greenSteps;
	private final int[] blueSteps;
	private final int[] pixelValues;
	private final int[] classifierWeights;
	int paletteSize;
	JLabel paletteFileLabel;
	JButton startButton;
	JLabel progressLabel;
	Thread workerThread;
	int[] colorCounts;
	int[][] scaleMatrix;
	int[][] pairMatrix;
	int[][] tripleMatrix;
	private int[] pairDither;
	private int[] tripleDither;
	private int[] valueCode;

	/* ============ Controls ============ */
	JLabel formatLabel;
	JComboBox baseDisplayModeCombo;
	JLabel quantizerLabel;
	JComboBox quantizerCombo;
	JComboBox diversityBox;
	JSpinner imaSpinner;
	JSpinner imbSpinner;
	JSpinner imcSpinner;
	JLabel errorLabel;
	JLabel histOrderLabel;
	JLabel errorCheckLabel;
	JSpinner ditherScaleSpinner;
	JToggleButton mapToggle;
	JToggleButton iffToggle;
	JToggleButton reverseToggle;
	JToggleButton alternatePaletteToggle;
	JCheckBox alphaPngCheck;
	JCheckBox ciedeCheck;
	WorkBuffer iffWriter;
	JComboBox greyscaleBox;
	JButton saveButton;
	private JButton paletteButton;
	JTabbedPane tabPane;
	private JTextArea logArea;
	JComboBox modeBox;
	JButton[] paletteButtons;
	private JPanel controlPanel;
	JCheckBox ditherCheck;
	JCheckBox serpentineCheck;
	JButton addButton;
	JList batchList;
	JButton removeButton;
	JButton clearButton;
	JButton runBatchButton;
	JCheckBox cacheCheck;
	JComboBox algorithmBox;
	JCheckBox agaCheck;
	JToggleButton hiresToggle;
	JToggleButton heightToggle;
	JPanel cachePanel;
	JSpinner maxEntriesSpinner;
	JLabel cacheMaxLabel;
	JCheckBox jascCheck;
	private JSpinner thresholdSpinner;
	JCheckBox redCheck;
	JCheckBox greenCheck;
	JCheckBox blueCheck;
	JComboBox thresholdBox;
	JComboBox newWidthCombo;
	int selectedIndex;
	JComboBox ditherCombo;
	JCheckBox binaryCheck;
	JScrollPane listScroll;
	private JLabel previewLabel;
	JPanel imagePanel;
	private JLabel heightLabel;
	private JLabel pfLabel;
	private JLabel previewCaption;
	private JLabel compLabel;
	private JLabel amigaExampleLabel;
	private JLabel previewImgLabel;
	JLabel ctLabel;
	JComboBox ctCombo;
	JLabel cpLabel;
	JComboBox cpCombo;
	JCheckBox parityCheck;
	JCheckBox extraWeightsCheck;
	JCheckBox optimizeCheck;
	private JSeparator separator;
	JRadioButton sizeRadio;
	private JLabel btMaxLabel;
	JTextField widthField;
	JTextField heightField;
	JTextField rowField;
	JTextField columnField;
	private JLabel btMinLabel;
	JRadioButton rowsRadio;
	JRadioButton columnsRadio;
	JCheckBox extensiveCheck;
	private JLabel lockedColorsLabel;
	JLabel statusLabel;
	private JLabel newWidthLabel;
	JLabel timeLabel;
	JCheckBox lightCheck;
	JCheckBox darkCheck;
	JSpinner contrastSpinner;
	JLabel contrastLabel;
	JCheckBox int2Check;
	JCheckBox int3Check;
	JCheckBox int4Check;
	JCheckBox int5Check;
	JCheckBox labCheck;
	JLabel errorMultLabel;
	JSpinner errorMultSpinner;
	JLabel bandLabel;
	JSpinner bandSpinner;
	JSpinner detailSpinner;
	JCheckBox threadsCheck;
	JCheckBox blueNoiseCheck;
	JCheckBox hiresCheck;

	/* ============ Main ============ */
	public static void main(String[] args) {
		// invokeLater returns at once and the launcher runs later on the AWT event dispatch
		// thread, which is where Swing components should be created and changed. main therefore
		// returns before any window exists. The command-line arguments are passed to the launcher
		// unchanged.
		EventQueue.invokeLater(new ConverterLauncher(args));
	}
}
