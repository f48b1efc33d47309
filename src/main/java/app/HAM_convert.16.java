package app;

import com.icafe4j.image.processing.Scalr;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class HAM_convert implements Runnable{
	
	JFrame frame;
	private JTextField pathField;
	JTextField outputField;
	private String inputPath;
	boolean imageLoaded;
	private boolean paletteLoaded;
	boolean ciedeEnabled, dithered, batchReady, ditheringEnabled, busy2, errorDiffusion, ignoreBlue, ham6, extraOptimization, fourPlaneMode, blackBorder, hamVariantOne,
			ham4Mode, ham8Mode, accurateMode, excludeFirstColor, amigaOcs32, bruteForce, lab, optimizeMode, reversed, running, batchMode, atariMode;
	private int blockSize;
	private boolean colorSpaceSet;
	short alphaMode;
	boolean useBitplane, useDirect;
	private int alternatePaletteFlag;
	private int[] tripleIndices=new int[842520], backgroundIndices=new int[1365];
	Image loadedImage;
	private BufferedImage buffImg;
	DefaultListModel batchListModel;
	boolean batchMode2=false, quietMode=false;
	private float[][] errorR, errorG, blueAccum;
	int[] palette;
	private int[] cachedPalette;
	private final int[] defaultPalette, defaultPalette2, blueSteps, flatPalette;
	JLabel progressLabel;
	Thread workerThread;
	JComboBox modeCombo, algorithmBox;
	JSpinner redLevelSpinner, greenLevelSpinner, blueLevelSpinner;
	JButton convertButton;
	private JTextArea logArea;
	JComboBox displayModeCombo;
	JButton startBatchButton;
	JList batchList;
	JButton clearButton, browseButton2, addButton;
	JToggleButton hiresToggle, heightToggle;
	JCheckBox ditherCheck2;
	int modeCode;
	JComboBox colorDistanceCombo;
	JRadioButton binaryRadio;
	JTextField widthField, heightField, percentWidthField, percentHeightField;
	private JLabel dimensionsLabel;
	JRadioButton asciiRadio, fullSizeRadio;
	JLabel newWidthLabel, heightLabel;
	
	@Override		
	public void run() {	
		// Set to 1 only when ditherCheck2 is ticked, one of ham6, extraOptimization or reversed is
		// on, and alphaMode is 0. Otherwise it is 0.
		alternatePaletteFlag=ditherCheck2.isSelected() && (ham6||extraOptimization||reversed) && alphaMode==0 ? 1 : 0;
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
					buffImg = new BufferedImage(loadedImage.getWidth(null), loadedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
					buffImg.createGraphics().drawImage(loadedImage, 0, 0, null);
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
						buffImg=scaleTool.resize(buffImg, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT, pixelW, pixelH);
						buffImg=premultiplyAlpha(buffImg);
					}
				}
				log("=======================");
				if (imageLoaded) {
					log("Image path: "+inputPath);
					log("Image dimensions: "+buffImg.getWidth(null)+"x"+buffImg.getHeight(null)+" pixels");
					// Quiet batch runs pick the toggles from the scaled size: taller than 288 sets
					// heightToggle and wider than 360 sets hiresToggle. Atari mode always forces
					// tall, non-hires.
					if (batchMode2 && quietMode) {
						if (atariMode) {
							heightToggle.setSelected(true);
							hiresToggle.setSelected(false);
						} else {
							heightToggle.setSelected(buffImg.getHeight(null)>288);
							hiresToggle.setSelected(buffImg.getWidth(null)>360);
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
						// fourPlaneMode off.
						fourPlaneMode=false;
						convertWithPalette(true,buffOrig);							
					} else {
						convertWithPalette(false,null);
					}
				}
				// This is the exact complement of the palette condition above: dithering was
				// requested but no palette is available.
				if(!useDirect&&!useBitplane&&!batchMode&&!reversed&&!running&&!optimizeMode&&!bruteForce&&imageLoaded&&dithered&&!batchReady&&!paletteLoaded) {
					log("No palette file selected or unsupported");
				}
				if (!useDirect&&!useBitplane&&!batchMode&&!reversed&&!running&&!optimizeMode&&bruteForce&&imageLoaded) {			
					if (!errorDiffusion) {						
						convertPlain();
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

	private void log(String message) {
		// Log output is dropped entirely during batch runs.
		if(!batchMode2) logArea.setText(logArea.getText()+"\n"+message);
	}
		
	public boolean isHamActive() {
		return (ham6 || hamVariantOne || ham4Mode || ham8Mode || fourPlaneMode || blackBorder || amigaOcs32);
	}

	public boolean isHamVariantSix() {
		return amigaOcs32;
	}

	public boolean isHamVariantOne() {
		return hamVariantOne;
	}

	public boolean isHamVariantTwo() {
		return ham4Mode;
	}

	public boolean isHamVariantThree() {
		return ham8Mode;
	}

	public boolean isHamSixBased() {
		return fourPlaneMode || ham6;
	}

	public boolean isHamOnePass() {
		return blackBorder || amigaOcs32;
	}

	public boolean isOnlyHamOne() {
		return blackBorder && !amigaOcs32;
	}

	public boolean isHamEightBased() {
		return extraOptimization || accurateMode;
	}

	public boolean isHamVariantFive() {
		return excludeFirstColor;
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
