package app;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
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
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultCaret;

/**
 * Owns the converter's main window and the option state read while converting. Most fields are
 * package-private so the listener objects, each built with a reference to this instance, can read
 * and update them directly.
 */
public class HAM_convert implements Runnable {

	JFrame frame;

	private JTextField pathField;
	JTextField outputField;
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
	boolean bruteForce;
	boolean checksDither;
	boolean ehbAnimation;
	boolean cropEnabled;
	boolean homepageOpened;
	boolean mirrorOpened;
	boolean sizeChanging;
	boolean widthChanged;
	boolean heightChanged;
	boolean percentChanged;
	boolean percentWidthChanged;
	boolean percentHeightChanged;
	boolean preserveSize;
	boolean modeChanging;
	boolean homepageLinkOpen;
	boolean sourceBrowsing;
	private boolean ciedeToggled;
	private boolean paletteSourceChanged;
	private boolean paletteBrowsing;
	private boolean ditheringToggled;
	boolean similarColorChanged;
	/**
	 * Must be assigned before initComponents runs. The batch list is bound to it, and JList
	 * rejects a null model with IllegalArgumentException.
	 */
	DefaultListModel batchListModel;
	/**
	 * Holds the three Resize radio buttons, so selecting one clears the other two.
	 */
	private ButtonGroup formatGroup = new ButtonGroup();
	JScrollPane listScroll;
	/**
	 * Packed as R, G, B per color, three ints per entry. initComponents reads 768 values for the
	 * 256 editor swatches, and each must lie in 0..255.
	 */
	int[] palette;
	JLabel paletteFileLabel;
	JButton browseButton;
	JLabel progressLabel;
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
	/**
	 * Typed as JToggleButton but assigned a JCheckBox, which is a JToggleButton subclass. The same
	 * holds for reverseToggle.
	 */
	JToggleButton alternatePaletteToggle;
	JToggleButton mapToggle;
	JToggleButton iffToggle;
	JToggleButton reverseToggle;
	JCheckBox ditherCheck;
	JCheckBox ditheringCheck;
	JComboBox paletteCombo;
	JButton convertButton;
	private JButton exitButton;
	JTabbedPane tabPane;
	private JTextArea logArea;
	JComboBox displayModeCombo;
	/**
	 * Needs at least 256 slots before initComponents runs. Indices 0..255 are filled there, and
	 * each swatch's listener is given its own index.
	 */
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
	JComboBox colorDistanceCombo;
	JCheckBox checkBox;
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
		exitButton.addMouseListener(new ExitButtonMouseListener(this));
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
		progressLabel.addMouseListener(new HomepageLinkMouseListener(this));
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
		alternatePaletteToggle = new JCheckBox("CIEDE");
		alternatePaletteToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		alternatePaletteToggle.setToolTipText(
				"<html><b>HAM6/HAM8/HAM10:</b> calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction." +
						"<br>Almost always results in a better picture quality." +
						"<br>For HAM6 use a more advanced \"triple mode\" option that works even better but is much slower." +
						"<br><b>DynamicHires:</b> alternative experimental CIEDE-based color distance function (very slow)." +
						"<br><b>Other modes:</b> use more complex CIEDE 2000 color distance function which calculates subjectively closest color.</html>");
		alternatePaletteToggle.setBounds(9, 7, 84, 23);
		// Not focusable, so clicking it leaves keyboard focus where it was and Tab traversal skips
		// it. The other small toggles on this tab use the same settings.
		alternatePaletteToggle.setFocusable(false);
		alternatePaletteToggle.setFocusTraversalKeysEnabled(false);
		alternatePaletteToggle.setFocusPainted(false);
		alternatePaletteToggle.setMargin(new Insets(2, 0, 2, 0));
		optionsPanel.add(alternatePaletteToggle);
		alternatePaletteToggle.addActionListener(new CiedeToggleActionListener(this));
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
		modeCombo.addActionListener(new PaletteSourceActionListener(this));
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
		browseButton.addMouseListener(new PaletteBrowseMouseListener(this));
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
		ditheringCheck.addActionListener(new DitheringActionListener(this));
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
		colorsPerLineBox.addActionListener(new SimilarColorActionListener(this));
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
		mapToggle.addChangeListener(new MapToggleChangeListener(this));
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
		mapToggle.addMouseListener(new MapButtonMouseListener(this));
		// Spans x 273..326, which overlaps the blue spinner at 268..306.
		mapToggle.setBounds(273, 7, 53, 23);
		mapToggle.setFocusable(false);
		mapToggle.setFocusTraversalKeysEnabled(false);
		mapToggle.setFocusPainted(false);
		mapToggle.setMargin(new Insets(0, 0, 0, 0));
		optionsPanel.add(mapToggle);
		iffToggle = new JToggleButton("IFF");
		iffToggle.addChangeListener(new IffToggleChangeListener(this));
		iffToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// Called after the change listener is attached, so the IFF handler runs here during
		// construction, before most later components exist.
		iffToggle.setSelected(true);
		iffToggle.setToolTipText("ILBM IFF saving switch");
		iffToggle.addMouseListener(new IffButtonMouseListener(this));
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
		hiresToggle.addChangeListener(new HrToggleChangeListener(this));
		hiresToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		hiresToggle.setFocusable(false);
		hiresToggle.setFocusTraversalKeysEnabled(false);
		hiresToggle.setFocusPainted(false);
		hiresToggle.setToolTipText("HIRES flag");
		hiresToggle.setMargin(new Insets(0, 0, 0, 0));
		hiresToggle.setBounds(376, 7, 44, 23);
		optionsPanel.add(hiresToggle);
		heightToggle = new JToggleButton("IL");
		heightToggle.addChangeListener(new IlToggleChangeListener(this));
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
		rleCheck.addMouseListener(new RleMouseListener(this));
		rleCheck.setBounds(2, 53, 463, 23);
		extraOptionsPanel.add(rleCheck);
		extraHam6Check = new JCheckBox("Extra HAM6 palette optimization (slow)");
		extraHam6Check.setMargin(new Insets(0, 0, 0, 0));
		extraHam6Check.setToolTipText(
				"<html>Attempts to minimize average error by inserting colors from the source image (converted to RGB444).<br>"
						+ "Unlike previous methods this one performs HAM6 conversion each time to measure how palette modification affects average error."
						+ "<br>Can be combined with <b>Triple mode</b> if you're willing to wait quite long.</html>");
		extraHam6Check.setFont(new Font("Tahoma", Font.PLAIN, 12));
		extraHam6Check.addMouseListener(new HamOptimizationMouseListener(this));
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
		extensiveSearchCheck.addMouseListener(new ExtensiveSearchMouseListener(this));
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
		ditherCheck.addMouseListener(new SlicedHamMouseListener(this));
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
		checkBox = new JCheckBox("HAM6 quadruple mode (very slow, experimental)");
		checkBox.setToolTipText(
				"Quadruple-pixel error calculation. This option is much slower than triple-pixel calculation but also more efficient.");
		checkBox.setMargin(new Insets(0, 0, 0, 0));
		// Hidden. It has the same bounds (2,459) as the Checks dither checkbox.
		checkBox.setVisible(false);
		checkBox.addMouseListener(new QuadrupleMouseListener(this));
		checkBox.setFont(new Font("Tahoma", Font.PLAIN, 12));
		checkBox.setBounds(2, 459, 463, 23);
		extraOptionsPanel.add(checkBox);
		quantizerLabel = new JLabel("Color quantizer");
		quantizerLabel.setToolTipText("Color reduction algorithm selection");
		quantizerLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		quantizerLabel.setBounds(4, 214, 300, 23);
		extraOptionsPanel.add(quantizerLabel);
		quantizerChoice = new JComboBox();
		quantizerChoice.addActionListener(new QuantizerActionListener(this));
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
		reverseToggle = new JCheckBox("Triple");
		reverseToggle.setToolTipText(
				"<html>Triple-pixel error calculation. This option is much slower than dual-pixel calculation but also more efficient.<br>"
						+ "HAM8 variant is very slow and experimental.</html>");
		reverseToggle.addActionListener(new TripleActionListener(this));
		reverseToggle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		reverseToggle.setBounds(110, 7, 88, 23);
		reverseToggle.setFocusable(false);
		reverseToggle.setFocusTraversalKeysEnabled(false);
		reverseToggle.setFocusPainted(false);
		reverseToggle.setMargin(new Insets(0, 0, 0, 0));
		optionsPanel.add(reverseToggle);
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
		baseDisplayModeCombo.addActionListener(new ThreadsActionListener(this));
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
		addButton.addMouseListener(new AddFilesMouseListener(this));
		addButton.setBounds(10, 456, 50, 23);
		batchPanel.add(addButton);
		browseButton2 = new JButton("\u2013");
		browseButton2.setMargin(new Insets(0, 8, 0, 8));
		browseButton2.setFont(new Font("Tahoma", Font.BOLD, 13));
		browseButton2.setToolTipText("Remove from list");
		browseButton2.addMouseListener(new RemoveFilesMouseListener(this));
		browseButton2.setBounds(60, 456, 50, 23);
		batchPanel.add(browseButton2);
		clearButton = new JButton("X");
		clearButton.setMargin(new Insets(0, 8, 0, 8));
		clearButton.setFont(new Font("Tahoma", Font.BOLD, 13));
		clearButton.setToolTipText("Clear list");
		clearButton.addMouseListener(new ClearListMouseListener(this));
		clearButton.setBounds(110, 456, 50, 23);
		batchPanel.add(clearButton);
		startBatchButton = new JButton("Start batch");
		startBatchButton.setMargin(new Insets(0, 8, 0, 8));
		startBatchButton.addMouseListener(new StartBatchMouseListener(this));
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
			paletteButtons[i].addMouseListener(new PaletteSwatchMouseListener(this, i));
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
		emailLabel.addMouseListener(new EmailLinkMouseListener(this));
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
		binaryRadio.addChangeListener(new SetSizeChangeListener(this));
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
		asciiRadio.addChangeListener(new PercentChangeListener(this));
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
		fullSizeRadio.addChangeListener(new PreserveSizeChangeListener(this));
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
		browseSourceButton.addMouseListener(new SourceBrowseMouseListener(this));
	}
}
