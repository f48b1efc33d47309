package app;
import com.icafe4j.image.quant.WuQuant;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.ColorQuantizerType;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class HAM_convert implements Runnable {

	JFrame frame;
	private JTextField pathField;
	JTextField outputField;
	private String inputPath;
	private String palettePath;
	boolean ciedeEnabled;
	boolean errorDiffusion;
	boolean useThreads;
	boolean forceMedianCut;	

	private BufferedImage sourceImage;

	boolean batchMode2 = false;

	int[] palette;

	private double[] labL;
	private double[] labA;
	private double[] labB;
	int paletteSize;

	JComboBox algorithmBox;
	JSpinner colorLimitSpinner;
	JComboBox paletteCombo;
	JSpinner propagationSpinner;
	
	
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

}
