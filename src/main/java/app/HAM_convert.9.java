package app;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

/**
 * Converts sourceImage into a palette-limited PNG. Each tile of pixels is restricted to one
 * combination of palette colors: a pair, or a triple plus a shared background color. convertImage
 * runs the whole pipeline: crop, contrast stretch, optional background pick and pre-blur, per-tile
 * combination search, then per-pixel mapping with optional dithering.
 */
public class HAM_convert implements Runnable {
	JFrame frame;

	private String inputPath; //input path

	boolean dithered;
	boolean batchReady;
	boolean errorDiffusion;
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
	/**
	 * Holds every pair (i, j) with i < j over the 121 colors of palF, stored flat as i, j, i, j…
	 * 121*120/2 = 7260 pairs, times 2 entries, gives 14520.
	 */
	private int pairIndices[] = new int[14520];
	/**
	 * Holds every triple i < j < k over 121 colors that avoids index 7, because slot 7 is reserved
	 * for the background color. 120*119*118/6 = 280840 triples, times 3 entries, gives 842520.
	 */
	private int tripleIndices[] = new int[842520];
	/**
	 * Read in triples, so combos becomes 1365/3 = 455.
	 */
	private int backgroundIndices[] = new int[1365];
	
	private BufferedImage sourceImage;
	
	boolean batchMode2 = false;
	
	//palette colors converted to lab space
	private double arrayL[], arrayA[], arrayB[];

	int paletteSize;

	JLabel progressLabel;

	int[][] orderedDithering;

	JComboBox colorsPerLineBox;
	JComboBox algorithmBox;

	JSpinner propagationSpinner;

	int modeCode;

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
			arrayL[i] = labData[0];
			arrayA[i] = labData[1];
			arrayB[i] = labData[2];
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
					arrayL[7],
					arrayA[7],
					arrayB[7]
			};
			arrayL[7] = arrayL[maxColor];
			arrayA[7] = arrayA[maxColor];
			arrayB[7] = arrayB[maxColor];
			arrayL[maxColor] = labDataA[0];
			arrayA[maxColor] = labDataA[1];
			arrayB[maxColor] = labDataA[2];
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
								labDataC[0] = arrayL[i];
								labDataC[1] = arrayA[i];
								labDataC[2] = arrayB[i];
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
					arrayL[i] = labData[0];
					arrayA[i] = labData[1];
					arrayB[i] = labData[2];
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
							int offset = (int) (3.764705882352941 * orderedDithering[(x+tx)%4][(ty+y)%4]);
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

}
