/*
 * Modal dialog for editing one entry of a palette kept as a flat int array of RGB triples, with
 * one colored button per entry. selectEntry loads an entry into three spinners, snapping each
 * channel to a multiple of 17 and stepping by 17 when half-bright or snap mode is on. Each spinner
 * change refreshes the preview label through its listener. The Update button's listener reads the
 * spinners back, writes them with setPaletteEntry, sets the dirty flag and, with mirroring on,
 * also writes a halved copy 32 entries further on. The palette, button and dirty arrays belong to
 * the caller, so every write is visible to it.
 */
package app;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PaletteEditor extends JDialog {

	private JPanel contentPanel; //The dialog's content pane.
	private JLabel colorPreview;
	JSpinner redSpinner;
	JSpinner greenSpinner;
	JSpinner blueSpinner;
	/**
	 * Entry that the Update button writes to; only selectEntry changes it.
	 */
	int currentIndex = 0;
	/**
	 * Entry i occupies palette[3*i], [3*i+1] and [3*i+2], so the array must hold three values per
	 * button.
	 */
	private int[] palette;
	/**
	 * One button per entry; setPaletteEntry repaints the matching button with the new color.
	 */
	private JButton[] paletteButtons;
	/**
	 * When true, Update also writes entry currentIndex+32 with each channel's low nibble halved
	 * into both nibbles, e.g. 238 (0xEE) becomes 0x77 = 119.
	 */
	boolean mirrorPalette;
	/**
	 * Either this or halfBright makes selectEntry snap channels to multiples of 17 and set the
	 * spinners' step to 17.
	 */
	boolean snapToSteps;
	boolean halfBright;
	/**
	 * Only element 0 is used, as a change flag shared with the caller.
	 */
	boolean[] dirtyFlags;
	
	public PaletteEditor(int[] p, JButton[] pButtons, boolean mir, boolean steps, boolean ham, boolean[] dirty) {
		palette = p;
		paletteButtons = pButtons;
		mirrorPalette = mir;
		snapToSteps = steps;
		halfBright = ham;
		dirtyFlags = dirty;
		setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		setModal(true);
		setResizable(false);
		setTitle("Palette editor");
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE); //Make sure the frame gets disposed when the frames are closed individually.
		setBounds(100, 100, 266, 171);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);

		colorPreview = new JLabel("");
		colorPreview.setBorder(new LineBorder(new Color(0, 0, 0)));
	
		redSpinner = new JSpinner();
		redSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		redSpinner.addChangeListener(new RedSpinnerListener(PaletteEditor.this));
		// Starts at 0 within 0..255 stepping by 17, so the arrows walk the 16 values 0, 17, ...,
		// 255.
		redSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
		// A plain DefaultEditor shows the value in a field that is not editable, so the value
		// changes only through the arrows.
		redSpinner.setEditor(new JSpinner.DefaultEditor(redSpinner));
	
		JLabel lblR = new JLabel("R");
		lblR.setFont(new Font("Tahoma", Font.BOLD, 12));
	
		greenSpinner = new JSpinner();
		greenSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		greenSpinner.addChangeListener(new GreenSpinnerListener(PaletteEditor.this));
		greenSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
		greenSpinner.setEditor(new JSpinner.DefaultEditor(greenSpinner));
	
		JLabel lblG = new JLabel("G");
		lblG.setFont(new Font("Tahoma", Font.BOLD, 12));
	
		blueSpinner = new JSpinner();
		blueSpinner.setFont(new Font("Tahoma", Font.PLAIN, 13));
		blueSpinner.addChangeListener(new BlueSpinnerListener(PaletteEditor.this));
		blueSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
		blueSpinner.setEditor(new JSpinner.DefaultEditor(blueSpinner));
	
		JLabel lblB = new JLabel("B");
		lblB.setFont(new Font("Tahoma", Font.BOLD, 12));
	
		JButton button = new JButton("Update");
		button.setFont(new Font("Tahoma", Font.PLAIN, 13));
		button.setMargin(new Insets(0, 4, 0, 4));
		// Writing back is done on mouse release by UpdateButtonListener, which uses currentIndex
		// and the three spinners.
		button.addMouseListener(new UpdateButtonListener(PaletteEditor.this));

		GroupLayout gl_contentPane = new GroupLayout(contentPanel);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
					.addComponent(colorPreview, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 62, Short.MAX_VALUE)
					.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING, false)
						.addComponent(button, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
							.addComponent(lblR, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(redSpinner, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE))
						.addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
							.addComponent(lblG, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(greenSpinner, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE))
						.addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
							.addComponent(lblB, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(blueSpinner, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE))))
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
						.addComponent(colorPreview, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
						.addGroup(gl_contentPane.createSequentialGroup()
							.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
								.addComponent(redSpinner, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblR, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
								.addComponent(greenSpinner, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblG, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
								.addComponent(blueSpinner, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblB, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))))
					.addPreferredGap(ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
					.addComponent(button))
		);
		contentPanel.setLayout(gl_contentPane);
		
		// Size here is the 266x171 set by setBounds.
		Dimension frameSize = getSize(); // size of app in pixels.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize(); //Center the palette editor on screen.
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.height = screenSize.width;
		}

		// Places the dialog's top-left corner so the dialog is centered, e.g. on a 1920x1080
		// screen ((1920-266)/2, (1080-171)/2) = (827, 454).
		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	/**
	 * Spinner values are Objects, so each is read through toString and parsed to an int. Color
	 * throws IllegalArgumentException if any value is outside 0..255. Called from every spinner
	 * listener and from setColor.
	 */
	final void updatePreview(){
		colorPreview.setBackground(new Color(Integer.parseInt(redSpinner.getValue().toString()),Integer.parseInt(greenSpinner.getValue().toString()),Integer.parseInt(blueSpinner.getValue().toString())));
		colorPreview.setOpaque(true); //an opaque label paints its background color.
	}
	/**
	 * Sets the values on the current models, then swaps in fresh models that start at the same
	 * values, with step 17 when allowIncrements is true and step 1 otherwise. For example, red 204
	 * with step 17 lets the arrows move to 221 or 187. The closing updatePreview shows the color
	 * after the swap. A null allowIncrements throws NullPointerException on unboxing.
	 */
	public void setColor(int r, int g, int b, Boolean allowIncrements){
		redSpinner.setValue(r);
		greenSpinner.setValue(g);
		blueSpinner.setValue(b);
		if(allowIncrements){
			redSpinner.setModel(new SpinnerNumberModel(r, 0, 255, 17));
			greenSpinner.setModel(new SpinnerNumberModel(g, 0, 255, 17));
			blueSpinner.setModel(new SpinnerNumberModel(b, 0, 255, 17));
		} else {
			redSpinner.setModel(new SpinnerNumberModel(r, 0, 255, 1));
			greenSpinner.setModel(new SpinnerNumberModel(g, 0, 255, 1));
			blueSpinner.setModel(new SpinnerNumberModel(b, 0, 255, 1));
		}
		updatePreview();
	}
	
	/**
	 * Example with snapToSteps on and entry color (200,100,5): the channels snap to (204,102,0)
	 * and the spinners step by 17. With both modes off, the raw values load with step 1.
	 */
	public void selectEntry(int index){
		currentIndex = index;
		Color c = getPaletteColor(currentIndex);
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		if(halfBright || snapToSteps){
			r = snapChannel(r);
			g = snapChannel(g);
			b = snapChannel(b);
		}
		setColor(r,g,b,halfBright || snapToSteps);
	}

	/**
	 * Takes a 0-255 channel value and snaps it to the nearest 'value basket'.
	 * The amiga has 4bit per color channel, resulting in 16 buckets with all multiples of 17
	 * @param colorValue One of the original r, g or b values
	 * @return A snapped color value
	 */
	int snapChannel(int colorValue){
		// Maps v to the nearest multiple of 17, the same as (v+8)/17*17 for 0..255. For example,
		// 100 falls in 94..110 and becomes 102, 8 becomes 0 and 9 becomes 17. Values below 0 give
		// 0 and values above 255 give 255.
		if(colorValue<=8) colorValue=0;
		else if(colorValue>=9 && colorValue<=25) colorValue=17;
		else if(colorValue>=26 && colorValue<=42) colorValue=34;
		else if(colorValue>=43 && colorValue<=59) colorValue=51;
		else if(colorValue>=60 && colorValue<=76) colorValue=68;
		else if(colorValue>=77 && colorValue<=93) colorValue=85;
		else if(colorValue>=94 && colorValue<=110) colorValue=102;
		else if(colorValue>=111 && colorValue<=127) colorValue=119;
		else if(colorValue>=128 && colorValue<=144) colorValue=136;
		else if(colorValue>=145 && colorValue<=161) colorValue=153;
		else if(colorValue>=162 && colorValue<=178) colorValue=170;
		else if(colorValue>=179 && colorValue<=195) colorValue=187;
		else if(colorValue>=196 && colorValue<=212) colorValue=204;
		else if(colorValue>=213 && colorValue<=229) colorValue=221;
		else if(colorValue>=230 && colorValue<=246) colorValue=238;
		else if(colorValue>=247) colorValue=255;
		return colorValue;
	}
	
	/**
	 * Writes three consecutive ints and recolors the matching button. pEntry must index both
	 * arrays, which for the mirrored write means currentIndex+32 as well. new Color rejects
	 * channels outside 0..255 with IllegalArgumentException, but only after the palette ints are
	 * already stored.
	 */
	public void setPaletteEntry(int r, int g, int b, int pEntry){
		palette[3*pEntry]=r;
		palette[3*pEntry+1]=g;
		palette[3*pEntry+2]=b;
		paletteButtons[pEntry].setBackground(new Color(r, g, b)); //set palentry button color to new color
	}
	
	/**
	 * Reads the triple at 3*whichEntry; Color throws IllegalArgumentException if a stored value is
	 * outside 0..255.
	 */
	public Color getPaletteColor(int whichEntry){
		int red = palette[3*whichEntry];
		int green = palette[3*whichEntry+1];
		int blue = palette[3*whichEntry+2];
		Color whichColor= new Color(red,green,blue);
		return whichColor;
	}
	
	/**
	 * Only records that something changed; UpdateButtonListener calls it after each write.
	 */
	public void markDirty(){
		dirtyFlags[0]=true;
	}
	
}
