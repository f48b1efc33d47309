package app;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileNameExtensionFilter;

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
	
  private boolean hiresEnabled;
	
	boolean ignoreBlue;
	boolean ham6;
	
	private boolean outputEnabled;
	
	boolean lab;
	private boolean variantSix;

  boolean batchMode;
  private boolean autoStart;

	
	private String lastDirectory = null;
	
	Image loadedImage;
  
  private BufferedImage sourceImage;

  DefaultListModel batchListModel;
	
	
	/* Field for reading input list */
	boolean batchMode2 = false;
	
	boolean keepPalette = false;
	
	int[] palette;

	int paletteSize;

	
	
	
	JLabel paletteFileLabel;

	
	JButton browseButton;
	
	Thread workerThread;
	
	/**
	 * GUI Components
	 */
	JButton[] paletteButtons;
	
  JToggleButton hiresToggle;
	JToggleButton heightToggle;
	
	JTextField widthField;
	JTextField heightField;
	
	JTextField percentWidthField;
	JTextField percentHeightField;
	
	private JLabel dimensionsLabel;
	
	JRadioButton fullSizeRadio;
	
	JLabel newWidthLabel;
	JLabel heightLabel;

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
				if (ignoreBlue && ham6) {
					
					for (int j=0; j < optimalDiffs.length; j++) {
						optimalDiffs[j] = Double.MAX_VALUE;
					
					}
				}
				
				if (lookAhead == 0) {
					
					optimalDiffs[0] = colorDistance(q, ng, nb, bestR, bestG, bestB, true);

					
					if (!ignoreBlue || !ham6) {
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
					if (!ignoreBlue || !ham6) {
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
					if (ignoreBlue && ham6) {
						for (int j=0; j < 16; j++) {
							if ((optimalDiffs[j] < optimalDiffs[optimum]) && (j % 4 != 1) && (j % 4 != 2) && ((j <= 3) || (j >= 12))) optimum = j;
						}
					} else {
						for (int j=0; j < 16; j++) {
							if (optimalDiffs[j] < optimalDiffs[optimum]) optimum = j;
						}
					}
				} else if (!ignoreBlue || !ham6) {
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

	private void setControlsEnabled(Boolean b) {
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
		
		fc.setFileFilter(new PaletteFileFilter(this));
		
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
	
private void loadInputList(String inputListPath) throws IOException {
		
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
	
}
