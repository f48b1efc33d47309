package app;

import com.github.ajalt.colormath.model.ICtCp;
import com.github.ajalt.colormath.model.SRGB;
import com.icafe4j.image.quant.WuQuant;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.ColorQuantizerType;

/**
 * Palette matching driven by the option fields: they pick the color space toLab produces and the
 * distance formula the nearest-index searches use, so every pixel and palette entry compared in
 * one search must be converted under the same settings.
 */
public class PaletteHolder implements Runnable {
	private Boolean enabled;
	private int maxColors;
	private int mode;
	private int paletteSize;
	private boolean extendedMode;
	private boolean alternateMode;
	private boolean linearMode;
	private boolean ditherEdges;
	private boolean altEdges;
	private boolean flipY;
	private boolean clamp;
	private boolean invertLightness;
	private boolean invertChroma;
	private boolean clampValues;
	private boolean brighten;
	private boolean edgeEnhance;
	private boolean reverse;
	private boolean autoLevels;
	private boolean aggressiveRuns;
	private boolean separateLightness;
	private boolean alreadyConverted = false;
	private int gridColumns;
	private int distanceMode;
	private double gamma;
	private double ctWeight;
	private double cpWeight;
	
	/**
	 * Snaps a channel to the nearest multiple of 0x11 (17), giving 16 levels; e.g. 100 falls in
	 * 94..110 and becomes 0x66 (102). Values below 0 become 0 and values above 255 become 0xFF.
	 */
	private int quantizeChannel(int value) {
		if (value <= 8) {
			value = 0;
		} else if (value >= 9 && value <= 25) {
			value = 0x11;
		} else if (value >= 26 && value <= 42) {
			value = 0x22;
		} else if (value >= 43 && value <= 59) {
			value = 0x33;
		} else if (value >= 60 && value <= 76) {
			value = 0x44;
		} else if (value >= 77 && value <= 93) {
			value = 0x55;
		} else if (value >= 94 && value <= 110) {
			value = 0x66;
		} else if (value >= 111 && value <= 127) {
			value = 0x77;
		} else if (value >= 128 && value <= 144) {
			value = 0x88;
		} else if (value >= 145 && value <= 161) {
			value = 0x99;
		} else if (value >= 162 && value <= 178) {
			value = 0xAA;
		} else if (value >= 179 && value <= 195) {
			value = 0xBB;
		} else if (value >= 196 && value <= 212) {
			value = 0xCC;
		} else if (value >= 213 && value <= 229) {
			value = 0xDD;
		} else if (value >= 230 && value <= 246) {
			value = 0xEE;
		} else if (value >= 247) {
			value = 0xFF;
		}
		return value;
	}

	private int[] quantizeImagePalette(BufferedImage image, int numComponents, int type) {
		// Octtree is type 0, Median cut is type 1, and Neuquant is type 2
		if (reverse) {
			// Drawing into a TYPE_INT_ARGB image ensures the raster is backed by a DataBufferInt,
			// so the cast below cannot fail whatever the source type.
			BufferedImage imageWrapper = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			imageWrapper.createGraphics().drawImage(image, 0, 0, null);
			final int[] pixels = ((DataBufferInt) imageWrapper.getRaster().getDataBuffer()).getData();
			final int[] result = new int[2];
			final int[] rgb = new int[numComponents];
			final int[] paletteOut = new int[numComponents * 3];
			WuQuant quantizer = new WuQuant(pixels, numComponents);
			quantizer.quantize(rgb, result);
			for (int i = 0; i < numComponents; i++) {
				paletteOut[i * 3] = (rgb[i] >> 16) & 0xFF;
				paletteOut[i * 3 + 1] = (rgb[i] >> 8) & 0xFF;
				paletteOut[i * 3 + 2] = (rgb[i] & 0xFF);
			}
			return paletteOut;
		} else {
			final int samples = 300;
			int[] paletteOut = new int[numComponents * 3];
			// Drawing into 3-byte BGR drops alpha, so the JAI quantizers only see opaque color.
			BufferedImage converted = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
			converted.createGraphics().drawImage(image, 0, 0, null);
			RenderedOp mediancut;
			ColorQuantizerType quantizerType;
			if (type == 0) {
				quantizerType = ColorQuantizerDescriptor.OCTTREE;
			} else if (type == 1) {
				quantizerType = ColorQuantizerDescriptor.MEDIANCUT;
			} else {
				quantizerType = ColorQuantizerDescriptor.NEUQUANT;
			}
			// Only NeuQuant takes the sample count; the other quantizers get null there.
			if (type == 2) {
				mediancut = ColorQuantizerDescriptor.create(converted, quantizerType, new Integer(numComponents), samples, null, null, null, null);
			} else {
				mediancut = ColorQuantizerDescriptor.create(converted, quantizerType, new Integer(numComponents), null, null, null, null, null);
			}
			final ColorModel colorModel = mediancut.getAsBufferedImage(null, mediancut.getColorModel()).getColorModel();
			for (int i = 0; i < numComponents; i++) {
				paletteOut[i * 3] = colorModel.getRed(i);
				paletteOut[i * 3 + 1] = colorModel.getGreen(i);
				paletteOut[i * 3 + 2] = colorModel.getBlue(i);
			}
			return paletteOut;
		}
	}
	
	private void toLab(int r, int g, int b, double[] out) {
		// The ICtCp path needs one of the extended, alternate or linear modes, a single grid
		// column, distance mode 1, and no separate lightness. All other cases use CIE Lab.
		if ((extendedMode || alternateMode || linearMode) && (gridColumns == 1 && distanceMode == 1) && !separateLightness) {
			ICtCp ictcp = SRGB.INSTANCE.from255(r, g, b, 255).toICtCp();
			// Amplify lightness
			out[0] = (2.55 * gamma) * ictcp.getI();
			out[1] = ctWeight * ictcp.getCt();
			out[2] = cpWeight * ictcp.getCp();
		} else {
			// These are the CIE epsilon and kappa for the Lab cube-root knee. The sRGB-to-XYZ
			// matrix and the x/z reference values are for a D50 white.
			float epsilon = 0.008856452f;
			float k = 903.2963f;
			float xref = 0.964221f; 
			float yref = 1.0f;
			float zref = 0.825211f;
	
			float rE = r / 255.0f;
			float gE = g / 255.0f;
			float bE = b / 255.0f;
	
			float rL = rE <= 0.04045 ? (float) (rE / 12.92) : (float) Math.pow((rE + 0.055) / 1.055, 2.4);
			float gL = gE <= 0.04045 ? (float) (gE / 12.92) : (float) Math.pow((gE + 0.055) / 1.055, 2.4);
			float bL = bE <= 0.04045 ? (float) (bE / 12.92) : (float) Math.pow((bE + 0.055) / 1.055, 2.4);
	
			float rO = 0.43605202f * rL + 0.3850816f  * gL + 0.14308742f * bL;
			float gO = 0.22249159f * rL + 0.71688604f * gL + 0.060621485f * bL;
			float bO = 0.013929122f * rL + 0.097097f   * gL + 0.7141855f  * bL;
	
			float xR = rO / xref;
			float yR = gO / yref;
			float zR = bO / zref;
	
			float fX, fY, fZ;
			if (xR > epsilon) {
				fX = (float) Math.pow(xR, 1.0 / 3.0);
			} else {
				fX = (float) ((k * xR + 16.0) / 116.0);
			}
			
			if (yR > epsilon) {
				fY = (float) Math.pow(yR, 1.0 / 3.0);
			} else {
				fY = (float) ((k * yR + 16.0) / 116.0);
			}
	
			if (zR > epsilon) {
				fZ = (float) Math.pow(zR, 1.0 / 3.0);
			} else {
				fZ = (float) ((k * zR + 16.0) / 116.0);
			}

			float L = 116.0f * fY - 16;
			float A = 500.0f * (fX - fY);
			float B = 200.0f * (fY - fZ);
			
			// Amplify lightness
			if (!autoLevels && !clamp && !invertLightness && !invertChroma && !clampValues && !brighten && !edgeEnhance && !ditherEdges && !altEdges && !flipY) {
				out[0] = (2.55 * L) + 0.5;
				out[1] = A + 0.5;
				out[2] = B + 0.5;
			} else {
				out[0] = L;
				out[1] = A;
				out[2] = B;
			}
			// The arguments are read before the call, so out may serve as both input and output.
			if (aggressiveRuns && !alreadyConverted) {
				toChromaVector(out[0], out[1], out[2], out);
			}
			
		}
	}
	
	/**
	 * Leaves the pixel's converted color in output. Ties keep the lowest index because the
	 * comparison is strict. Palette arrays need at least paletteSize entries.
	 */
	private int nearestLabIndex(int r, int g, int b, double[] output, double[] tempLab, double[] palLabL, double[] palLabA, double[] palLabB) {
		double[] distances = new double[paletteSize];
		toLab(r, g, b, output);
		for (int j = 0; j < paletteSize; j++) {
				tempLab[0] = palLabL[j];
				tempLab[1] = palLabA[j];
				tempLab[2] = palLabB[j];
				distances[j] = ciede2000(output, tempLab);
		}
		int minInd = 0;
		for (int j = 0; j < paletteSize; j++) {
			if (distances[j] < distances[minInd]) {
				minInd = j;
			}
		}
		return minInd;
	}
	
	private int nearestLabIndexFrom(int r, int g, int b, double[] output, double[] tempLab, double[] palLabL, double[] palLabA, double[] palLabB, int start) {
		double[] distances = new double[paletteSize];
		toLab(r, g, b, output);
		for (int j = start; j < paletteSize; j++) {
				tempLab[0] = palLabL[j];
				tempLab[1] = palLabA[j];
				tempLab[2] = palLabB[j];
				distances[j] = ciede2000(output, tempLab);
		}
		// start is the fallback even when edgeEnhance would exclude it. With edgeEnhance, indices
		// from max(start, 32) up to start + 31 are skipped. For example, start = 8 allows 8..31
		// and 40 onward.
		int minInd = start;
		for (int j = start; j < paletteSize; j++) {
			if ((!this.edgeEnhance || (j < 8*4 && j >= start) || j >= start + 8*4) && distances[j] < distances[minInd]) {
				minInd = j;
			}
		}
		return minInd;
	}
	
	/**
	 * Returns 100 times the squared CIEDE2000 difference, with no square root. That is enough for
	 * ranking, but it is not a true delta E.
	 */
	private double ciede2000(double[] one, double[] two) {
		double k1 = 1.0;
		double k2 = 1.0;
		double k3 = 1.0;
		double CBar1 = Math.sqrt(one[1] * one[1] + one[2] * one[2]);
		double CBar2 = Math.sqrt(two[1] * two[1] + two[2] * two[2]);
		double CBarSum = (CBar1 + CBar2) / 2.0;
		double CBarCube = CBarSum * CBarSum * CBarSum;
		double power25 = CBarCube * (CBarCube * CBarSum);
		// 6.103515625E9 is 25^7
		double G = 0.5 * (1 - Math.sqrt(power25 / (power25 + 6.103515625E9)));
		double AA1 = (1 + G) * one[1];
		double AA2 = (1 + G) * two[1];
		double CC1 = Math.sqrt(AA1 * AA1 + one[2] * one[2]);
		double CC2 = Math.sqrt(AA2 * AA2 + two[2] * two[2]);
		double HH1 = (Math.atan2(one[2], AA1) * 180.0 / Math.PI + 360) % 360;
		double HH2 = (Math.atan2(two[2], AA2) * 180.0 / Math.PI + 360) % 360;
		double deltaL = two[0] - one[0];
		double CBarDelta = CC2 - CC1;
		double absHueDif = Math.abs(HH1 - HH2);
		double deltaH;
		// When either chroma is zero, hue is undefined, so the hue difference and mean hue are
		// taken as 0.
		if (CC1 * CC2 == 0.0) {
			deltaH = 0.0;
		} else if (absHueDif <= 180.0) {
			deltaH = HH2 - HH1;
		} else if (absHueDif > 180.0 && HH2 <= HH1) {
			deltaH = HH2 - HH1 + 360.0;
		} else {
			deltaH = HH2 - HH1 - 360.0;
		}
		// deltaH is in degrees. Dividing by 360 instead of 180 gives half the angle in radians.
		double deltaHBig = 2.0 * Math.sqrt(CC1 * CC2) * Math.sin(deltaH * Math.PI / 360.0);
		double LBar = (one[0] + two[0]) / 2.0;
		double CCBar = (CC1 + CC2) / 2.0;
		double HBar;
		if (CC1 * CC2 == 0.0) {
			HBar = 0.0;
		} else if (absHueDif <= 180.0) {
			HBar = (HH1 + HH2) / 2.0;
		} else if (absHueDif > 180.0 && HH1 + HH2 < 360.0) {
			HBar = (HH1 + HH2 + 360.0) / 2.0;
		} else {
			HBar = (HH1 + HH2 - 360.0) / 2.0;
		}
		double temp50 = LBar - 50.0;
		double LScale2 = temp50 * temp50;
		double SL = 1 + ((0.015 * LScale2) / Math.sqrt(20 + LScale2));
		double SC = 1 + 0.045 * CCBar;
		double temp1 = HBar - 30;
		double temp2 = HBar * 2;
		double temp3 = HBar * 3 + 6;
		double temp4 = HBar * 4 - 63;
		double T = 1 - 0.17 * Math.cos((temp1 * Math.PI / 180.0)) + 0.24 * Math.cos((temp2 * Math.PI / 180.0)) + 0.32 * Math.cos((temp3 * Math.PI / 180.0)) - 0.2 * Math.cos((temp4 * Math.PI / 180.0));
		double SH = 1 + 0.015 * T * CCBar;
		temp1 = (HBar - 275.0) / 25.0;
		double RTeta = 30 * Math.exp(-(temp1 * temp1));
		double temp2Cubed = CCBar * CCBar * CCBar;
		double temp2Squared = temp2Cubed * (temp2Cubed * CCBar);
		double RC = 2 * Math.sqrt(temp2Squared / (temp2Squared + 6.103515625E9));
		double RT = -Math.sin((2 * RTeta) * Math.PI / 180.0) * RC;
		
		// In these modes the lightness weighting is dropped, so lightness differences count
		// equally at every L.
		if (extendedMode || alternateMode || linearMode) {
			SL = 1.0;
		}
		
		double nx = deltaL / (SL * k1);
		double ny = CBarDelta / (SC * k2);
		double nz = deltaHBig / (SH * k3);
		
		return 100.0 * (nx * nx + ny * ny + nz * nz + RT * ny * nz);
	}
	
	private double toRadians(double num) {
		return num * Math.PI / 180.0;
	}

	/**
	 * colors holds flat R,G,B triples and must have at least paletteSize * 3 entries. Ties keep
	 * the lowest index.
	 */
	private int nearestRgbIndex(int r, int g, int b, int[] colors, boolean isDarkColor, double[] aux1, double[] aux2) {
		final double[] distances = new double[paletteSize];
		for (int j = 0; j < paletteSize; j++) {
			distances[j] = colorDistance(r, g, b, colors[j * 3], colors[j * 3 + 1], colors[j * 3 + 2], isDarkColor, aux1, aux2);
		}
		int minInd = 0;
		for (int j = 0; j < paletteSize; j++) {
			if (distances[j] < distances[minInd]) {
				minInd = j;
			}
		}
		return minInd;
	}

	private int nearestRgbIndexFrom(int r, int g, int b, int[] colors, boolean isDarkColor, double[] aux1, double[] aux2, int start) {
		final double[] distances = new double[paletteSize];
		for (int j = start; j < paletteSize; j++) {
			distances[j] = colorDistance(r, g, b, colors[j * 3], colors[j * 3 + 1], colors[j * 3 + 2], isDarkColor, aux1, aux2);
		}
		int minInd = start;
		for (int j = start; j < paletteSize; j++) {
			if ((!edgeEnhance || (j < 8*4 && j >= start) || j >= start + 8*4) && distances[j] < distances[minInd]) {
				minInd = j;
			}
		}
		return minInd;
	}

	private int nearestIndexWithFlag(int r, int g, int b, double[] colorsL, double[] colorsA, double[] colorsB, boolean isDarkColor, double[] aux1, double[] aux2) {
		double[] distances = new double[paletteSize];
		// aux1 keeps the pixel's converted color for every comparison. aux2 is overwritten for
		// each palette entry.
		toLab(r, g, b, aux1);
		for (int j = 0; j < paletteSize; j++) {
				aux2[0] = colorsL[j];
				aux2[1] = colorsA[j];
				aux2[2] = colorsB[j];
				distances[j] = labDistance(isDarkColor, aux1, aux2);
		}
		int minInd = 0;
		for (int j = 0; j < paletteSize; j++) {
			if ((!edgeEnhance || (j < 8*4 && j >= 0) || (j >= 8*4)) && distances[j] < distances[minInd]) {
				minInd = j;
			}
		}
		return minInd;
	}
	
	/**
	 * Branches differ in scale (square root, squared, and squared times 1 versus times 100).
	 * Within one search the flags and isDarkColor stay fixed, so every candidate takes the same
	 * branch.
	 */
	private double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean isDarkColor, double[] aux1, double[] aux2) {
		double result = 0.0;
		// With distanceMode 2 or above, only non-dark colors take this branch. Dark colors fall
		// through to the CIE94 or CIEDE2000 branches below.
		if (((extendedMode || alternateMode) && (gridColumns == 1 && (distanceMode == 1 || (distanceMode >= 2 && !isDarkColor))) || linearMode)) {
			toLab(r1, g1, b1, aux1);
			toLab(r2, g2, b2, aux2);
			if (distanceMode == 0 && !linearMode) {
				// Separate lightness adds the absolute L difference to the chroma-plane distance,
				// instead of combining all three channels in one Euclidean distance.
				if (separateLightness) {
					return Math.sqrt((aux1[1] - aux2[1]) * (aux1[1] - aux2[1]) + (aux1[2] - aux2[2]) * (aux1[2] - aux2[2])) + Math.abs(aux1[0] - aux2[0]);
				} else {
					return(Math.sqrt((aux1[0] - aux2[0]) * (aux1[0] - aux2[0]) + (aux1[1] - aux2[1]) * (aux1[1] - aux2[1]) + (aux1[2] - aux2[2]) * (aux1[2] - aux2[2])));
				}
			} else {
				if (separateLightness) {
					return Math.pow(Math.sqrt((aux1[1] - aux2[1]) * (aux1[1] - aux2[1]) + (aux1[2] - aux2[2]) * (aux1[2] - aux2[2])) + Math.abs(aux1[0] - aux2[0]), 2.0);
				} else {
					return ((aux1[0] - aux2[0]) * (aux1[0] - aux2[0]) + (aux1[1] - aux2[1]) * (aux1[1] - aux2[1]) + (aux1[2] - aux2[2]) * (aux1[2] - aux2[2]));
				}
			}
		} else {
			// This is the negation of (extended or alternate) with one grid column and distance
			// mode 2. Here that mode is reached only for dark colors and goes to the CIE94 branch.
			if (!extendedMode && !alternateMode || gridColumns != 1 || distanceMode != 2) {
				// Reached only for dark colors in distance mode 3. It returns the squared
				// CIEDE2000 difference without the factor of 100 that ciede2000() applies, so the
				// two results cannot be compared.
				if (extendedMode && gridColumns == 1 && distanceMode == 3) {
					toLab(r1, g1, b1, aux1);
					toLab(r2, g2, b2, aux2);
					double k1 		= 1.0;
					double k2 		= 1.0;
					double k3 		= 1.0;
					double CBar1 	= Math.sqrt(aux1[1] * aux1[1] + aux1[2] * aux1[2]);
					double CBar2 	= Math.sqrt(aux2[1] * aux2[1] + aux2[2] * aux2[2]);
					double CBarSum 	= (CBar1 + CBar2) / 2.0;
					double CBarCube = CBarSum * CBarSum * CBarSum;
					double power25  = CBarCube * (CBarCube * CBarSum);
					// 6.103515625E9 is 25^7
					double G 		= 0.5 * (1 - Math.sqrt(power25 / (power25 + 6.103515625E9)));
					double AA1 		= (1 + G) * aux1[1];
					double AA2 		= (1 + G) * aux2[1];
					double CC1 		= Math.sqrt(AA1 * AA1 + aux1[2] * aux1[2]);
					double CC2 		= Math.sqrt(AA2 * AA2 + aux2[2] * aux2[2]);
					double HH1 		= (Math.atan2(aux1[2], AA1) * 180.0 / Math.PI + 360) % 360;
					double HH2 		= (Math.atan2(aux2[2], AA2) * 180.0 / Math.PI + 360) % 360;
					double deltaL 	= aux2[0] - aux1[0];
					double CBarDelta = CC2 - CC1;
					double absHueDif = Math.abs(HH1 - HH2);
					double deltaH;
					if (CC1 * CC2 == 0.0) {
						deltaH = 0.0;
					} else if (absHueDif <= 180.0) {
						deltaH = HH2 - HH1;
					} else if (absHueDif > 180.0 && HH2 <= HH1) {
						deltaH = HH2 - HH1 + 360.0;
					} else {
						deltaH = HH2 - HH1 - 360.0;
					}
					double deltaHBig 	= 2.0 * Math.sqrt(CC1 * CC2) * Math.sin(deltaH * Math.PI / 360.0);
					double LBar 		= (aux1[0] + aux2[0]) / 2.0;
					double CCBar 		= (CC1 + CC2) / 2.0;
					double HBar;
					if (CC1 * CC2 == 0.0) {
						HBar = 0.0;
					} else if (absHueDif <= 180.0) {
						HBar = (HH1 + HH2) / 2.0;
					} else if (absHueDif > 180.0 && HH1 + HH2 < 360.0) {
						HBar = (HH1 + HH2 + 360.0) / 2.0;
					} else {
						HBar = (HH1 + HH2 - 360.0) / 2.0;
					}
					double temp50 		= LBar - 50.0;
					double LScale2 		= temp50 * temp50;
					double SL 			= 1 + ((0.015 * LScale2) / Math.sqrt(20 + LScale2));
					double SC 			= 1 + 0.045 * CCBar;
					double temp1 		= HBar - 30;
					double temp2 		= HBar * 2;
					double temp3 		= HBar * 3 + 6;
					double temp4 		= HBar * 4 - 63;
					double T = 1 - 0.17 * Math.cos((temp1 * Math.PI / 180.0)) + 0.24 
								 * Math.cos((temp2 * Math.PI / 180.0)) + 0.32 
								 * Math.cos((temp3 * Math.PI / 180.0)) - 0.2 
								 * Math.cos((temp4 * Math.PI / 180.0));
					double SH 			= 1 + 0.015 * T * CCBar;
					temp1 				= (HBar - 275.0) / 25.0;
					double RTeta 		= 30 * Math.exp(-(temp1 * temp1));
					double temp2Cubed   = CCBar * CCBar * CCBar;
					double temp2Squared = temp2Cubed * (temp2Cubed * CCBar);
					double RC 			= 2 * Math.sqrt(temp2Squared / (temp2Squared + 6.103515625E9));
					double RT 			= -Math.sin((2 * RTeta) * Math.PI / 180.0) * RC;
					
					if (extendedMode || alternateMode || linearMode) {
						SL = 1.0;
					}
					
					double nx = deltaL / (SL * k1);
					double ny = CBarDelta / (SC * k2);
					double nz = deltaHBig / (SH * k3);
					
					return nx * nx + ny * ny + nz * nz + RT * ny * nz;
				}
		
				// Redmean distance: red is weighted (512 + rbar) / 256, green 4, blue (767 - rbar)
				// / 256, with the shifts truncating. For example, black against white gives 162308
				// + 260100 + 162562, and the square root is about 764.8.
				int rbar = (r1 + r2) / 2;
				int rdiff = r1 - r2;
				int gdiff = g1 - g2;
				int bdiff = b1 - b2;
				if (extendedMode) {
					result = Math.sqrt(((512 + rbar) * rdiff * rdiff >> 8) + 4 * gdiff * gdiff + ((767 - rbar) * bdiff * bdiff >> 8));
				} else {
					result = Math.sqrt(((512 + rbar) * rdiff * rdiff >> 8) + 4 * gdiff * gdiff + ((767 - rbar) * bdiff * bdiff >> 8));
				}
			} else {
				toLab(r1, g1, b1, aux1);
				toLab(r2, g2, b2, aux2);
				// deltaL here is the unit kL/SL factor, not a difference. K1 and K2 are the CIE94
				// graphic-arts constants.
				double deltaL = 1.0;
				double K2 = 0.045;
				double K1 = 0.015;
				double deltaLA = aux1[0] - aux2[0];
				double deltaA = aux1[1] - aux2[1];
				double deltaB = aux1[2] - aux2[2];
				double c1 = Math.sqrt(Math.pow(aux1[1], 2) + Math.pow(aux1[2], 2));
				double c2 = Math.sqrt(Math.pow(aux2[1], 2) + Math.pow(aux2[2], 2));
				double deltaC = c1 - c2;
				double deltaHS = Math.pow(deltaA, 2) + Math.pow(deltaB, 2) - Math.pow(deltaC, 2);
				// Rounding can make the squared hue difference slightly negative, so it is clamped
				// before the square root.
				double deltaH = deltaHS < 0 ? 0 : Math.sqrt(deltaHS);
				double sl = deltaL;
				// sc and sh use only the first color's chroma, as CIE94 does, so argument order
				// changes the result. The pixel is passed first.
				double sc = 1.0 + K2 * c1;
				double sh = 1.0 + K1 * c1;
				double kl = deltaL;
				double kc = 1.0;
				double kh = 1.0;
				double deltaLKlsl = deltaLA / (kl * sl);
				double deltaCKcsc = deltaC / (kc * sc);
				double deltaHKhsh = deltaH / (kh * sh);
				double sum = Math.pow(deltaLKlsl, 2) + Math.pow(deltaCKcsc, 2) + Math.pow(deltaHKhsh, 2);
				result = sum < 0 ? 0 : sum;
			}
		}
		return result;
	}

}
