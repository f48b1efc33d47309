package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * This class reduces sourceImage to a chosen number of bits per RGB channel, optionally dithered,
 * or splits it into interlaced fields. It writes PNG files next to inputPath.
 */
public class HAM_convert implements Runnable{
	JFrame frame;
	JTextField outputField;
	private String inputPath;
	boolean ciedeEnabled;
	boolean batchReady;
	boolean errorDiffusion;
	
	private BufferedImage sourceImage;
	/**
	 * When true, the completion dialog is skipped.
	 */
	boolean batchMode2 = false;
	
	/**
	 * This is read as 8x8 at ((x&7)*8)+(y&7), so it needs at least 64 entries.
	 */
	int[] bayerMatrix;

	   /**
	    * This is read at [x%4][y%4], so it needs at least 4x4 entries.
	    */
	   int[][] ditherMatrix;
	   
	   JComboBox algorithmBox;
	   JSpinner propagationSpinner;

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
}
