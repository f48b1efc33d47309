package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

public class HAM_convert
  implements Runnable
{
  JFrame jFrame;
  
  private String inputPath;
  
  boolean batchReady;
  boolean needsModification;
  boolean errorDiffusion;
  boolean dither;
  boolean checksDither;
  boolean bayerDither;
  boolean palette;
  boolean builtinColors;
  boolean presetColors;
  boolean hamb;
  boolean pairmode;
  boolean triplemode;
  boolean dither4;
  boolean altPalette;
  
  /**
   * Holds every unordered pair of the 121 preset colours, smaller index first: 121*120/2 = 7260
   * pairs, so exactly 14520 entries.
   */
  private int[] pairs = new int[14520];
  /**
   * Holds every ascending triple of distinct preset colours that avoids slot 7: 120*119*118/6 =
   * 280840 triples, so exactly 842520 entries. Slot 7 is left out because it is appended to every
   * triple as the background.
   */
  private int[] pairs2 = new int[842520];
  /**
   * Read three entries at a time in hamb mode, giving 455 triples. This method only reads it.
   */
  private int[] pairs3 = new int[1365];
  
  private BufferedImage sourceImage;
  
  boolean batchMode2 = false;
  
  /**
   * Lab channels of each palette colour, one array per channel. They need room for the largest
   * labArraySize used below, 121.
   */
  private double[] labArray0;
  private double[] labArray1;
  private double[] labArray2;
  int labArraySize;
  
  JLabel progressLabel;
  
  /**
   * Indexed as matrix[x % 4][y % 4], so it needs at least 4 by 4 entries.
   */
  int[][] matrix;
  
  JComboBox colorsPerLineBox;
  JComboBox ditherModeBox;
  JSpinner propagationSpinner;
  
  int modeCode;
  
  // Converts the source image block by block to the selected palette mode and writes <name>_output.png
  private void convert() {
    // Index 1 is tested before mode 36, so with index 1 mode 36 still ends up with palette on and
    // builtinColors off. Any index above 2 outside mode 36 leaves both flags as the previous
    // conversion left them.
    if ((this.colorsPerLineBox.getSelectedIndex() == 0) && (this.modeCode != 36))
    {
      this.palette = true;
      this.builtinColors = true;
    }
    else if (this.colorsPerLineBox.getSelectedIndex() == 1)
    {
      this.palette = true;
      this.builtinColors = false;
    }
    else if ((this.colorsPerLineBox.getSelectedIndex() == 2) || (this.modeCode == 36))
    {
      this.palette = false;
      this.builtinColors = true;
    }
    boolean mode33 = this.modeCode == 33;
    boolean mode33decodeorder = this.modeCode == 36;
    boolean mode39decodeorder = this.modeCode == 39;
    // The spinner value is a percentage: 75 gives a factor of 0.75 on every diffused error. It
    // must print as a whole number or parseInt throws.
    double lowErrorRateFactor = Integer.parseInt(this.propagationSpinner.getValue().toString()) / 100.0D;
    // Console output here and below is printed only while the window is visible.
    if (this.jFrame.isVisible()) {
      System.out.println("Propagation Factor" + lowErrorRateFactor);
    }
    // Hamb and triple modes work on a half-width image and double every pixel on output.
    int fudge = 1;
    if ((!this.hamb) && (!this.triplemode)) {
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
    // orderedDither2 and orderedDither3 path, and any other index selects Floyd-Steinberg. With
    // diffusion off both flags are false and colours are matched directly.
    Boolean ciede = this.errorDiffusion && this.ditherModeBox.getSelectedIndex() == 1;
    this.bayerDither = this.errorDiffusion && this.ditherModeBox.getSelectedIndex() == 0;
    
    float[][] errorR = new float[(this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge][this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8)];
    float[][] errorG = new float[(this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge][this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8)];
    float[][] errorB = new float[(this.sourceImage.getWidth(null) - this.sourceImage.getWidth(null) % (mode33decodeorder ? 6 : 8)) / fudge][this.sourceImage.getHeight(null) - this.sourceImage.getHeight(null) % (mode33decodeorder ? 6 : 8)];
    
    // Palette selection runs in this order and later assignments win: the colorsPerLineBox flags,
    // then preset colours, then hamb, mode 33, pair mode and triple mode. With palette and
    // builtinColors both true the default lookuptable stays.
    if ((this.palette) && (!this.builtinColors))
    {
      lookuptable = lookuptable39half;
      System.out.println("b0");
    }
    if ((!this.palette) && (this.builtinColors))
    {
      lookuptable = lookuptable39;
      System.out.println(this.palette + "/" + this.builtinColors + " b1");
    }
    if (this.presetColors)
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
    if (this.hamb)
    {
      lookuptab = this.pairs3;
      lookuptable = presetLookupTable;
    }
    if (mode33)
    {
      lookuptab = lookuptablepairs33;
      lookuptable = lookuptable39b;
    }
    // Produces (0,1), (0,2) ... (119,120) in that order. The order must match the index stored per
    // block in finalList.
    if (this.pairmode)
    {
      int pos = 0;
      for (int first = 0; first < 121; first++) {
        for (int second = 0; second < 121; second++) {
          if (second > first)
          {
            this.pairs[pos] = first;
            pos++;
            this.pairs[pos] = second;
            pos++;
          }
        }
      }
      lookuptab = this.pairs;
      lookuptable = presetLookupTablecustom;
    }
    if (this.triplemode)
    {
      // Produces (0,1,2), (0,1,3) ... and skips any triple containing 7.
      int pos = 0;
      for (int first = 0; first < 121; first++) {
        for (int second = 0; second < 121; second++) {
          for (int third = 0; third < 121; third++) {
            if ((second > first) && (third > second) && (first != 7) && (second != 7) && (third != 7))
            {
              this.pairs2[pos] = first;
              pos++;
              this.pairs2[pos] = second;
              pos++;
              this.pairs2[pos] = third;
              pos++;
            }
          }
        }
      }
      lookuptab = this.pairs2;
      lookuptable = presetLookupTablecustom;
    }
    double[] labArray = new double[3];
    // Lab values are filled for every colour of the chosen table: 16, 24 in mode 33, or 121 in
    // pair and triple mode.
    this.labArraySize = (!this.pairmode) && (!this.triplemode) ? (mode33 ? 24 : 16) : 121;
    for (int count = 0; count < this.labArraySize; count++)
    {
      toLab(lookuptable[(count * 3)], lookuptable[(count * 3 + 1)], lookuptable[(count * 3 + 2)], labArray);
      this.labArray0[count] = labArray[0];
      this.labArray1[count] = labArray[1];
      this.labArray2[count] = labArray[2];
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
    if ((this.hamb) || (this.triplemode))
    {
      // the most frequent colour becomes the background colour at palette slot 7
      this.labArraySize = (this.triplemode ? 121 : mode33 ? 24 : 16);
      // Counts how many pixels match each palette colour. The search below keeps the lowest index
      // on ties.
      int[] colorCount = new int[this.labArraySize];
      for (int x = 0; x < newimage.getWidth(); x++) {
        for (int y = 0; y < newimage.getHeight(); y++)
        {
          int rgb = newimage.getRGB(x, y);
          int R1 = rgb >> 16 & 0xFF;
          int G1 = rgb >> 8 & 0xFF;
          int B1 = rgb & 0xFF;
          int smallestDifferenceIndex;
          if (!ciede) {
            smallestDifferenceIndex = getBestPaletteColor2(R1, G1, B1, lookuptable, true);
          } else {
            smallestDifferenceIndex = orderedDither2(R1, G1, B1, lookuptable, this.labArraySize, x, y);
          }
          colorCount[smallestDifferenceIndex]++;
        }
      }
      int bgIndex = 0;
      for (int x = 0; x < this.labArraySize; x++) {
        if (colorCount[x] > colorCount[bgIndex]) {
          bgIndex = x;
        }
      }
      if (this.jFrame.isVisible()) {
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
    if ((!this.hamb) && (!this.triplemode)) {
      count = lookuptab.length / 2;
    } else {
      count = lookuptab.length / 3;
    }
    
    int actualblockheight = 8;
    int lineSkip;
    // Block height is 8 with no dithering flag, 1 with dither, and 2 with checksDither or dither4.
    if ((!this.dither) && (!this.checksDither) && (!this.dither4)) {
      lineSkip = 8;
    } else if (this.dither) {
      lineSkip = 1;
    } else {
      lineSkip = 2;
    }
    // Block width is 8, 4 in hamb and triple mode, and 6 in mode 36 regardless of the others. A
    // 320-wide halved image gives 80 blocks of 4.
    int blockwidth = 8;
    if ((this.hamb) || (this.triplemode)) {
      blockwidth = 4;
    }
    if (mode33decodeorder) {
      blockwidth = 6;
    }
    // index of the chosen colour combination for every block
    int[][] finalList = new int[newimage.getWidth() / blockwidth][newimage.getHeight() / lineSkip];
    // Number of inks per block as passed to orderedDither2 in the second pass: two, or three plus
    // the background.
    this.labArraySize = 2;
    if ((this.hamb) || (this.triplemode)) {
      this.labArraySize = 4;
    }
    for (int row = 0; row < newimage.getHeight(); row += lineSkip)
    {
      if (this.jFrame.isVisible()) {
        System.out.println(row + "/" + newimage.getHeight());
      }
      // Progress is updated whether or not the window is visible. Row 240 of 480 shows 50%.
      this.progressLabel.setText(100 * row / newimage.getHeight() + "%");
      this.jFrame.setTitle(100 * row / newimage.getHeight() + "%");
      
      for (int column = 0; column < newimage.getWidth(); column += blockwidth)
      {
        int decodeindex = 0;
        if ((this.presetColors) || (this.hamb) || (this.pairmode) || (this.triplemode))
        {
          // find the palette colour occurring most often in this block
          int savedLabArraySize = this.labArraySize;
          // The count needs the full palette size. The per-block size saved above is put back
          // before it is used again.
          this.labArraySize = (!this.pairmode) && (!this.triplemode) ? (mode33 ? 24 : 16) : 121;
          int[] blockcolors0 = new int[this.labArraySize];
          for (int y = 0; y < lineSkip; y++) {
            for (int x = 0; x < blockwidth; x++)
            {
              int rgb = newimage.getRGB(column + x, row + y);
              int R1 = rgb >> 16 & 0xFF;
              int G1 = rgb >> 8 & 0xFF;
              int B1 = rgb & 0xFF;
              int smallestDifferenceIndex2;
              if (!ciede) {
                smallestDifferenceIndex2 = getBestPaletteColor2(R1, G1, B1, lookuptable, true);
              } else {
                smallestDifferenceIndex2 = orderedDither2(R1, G1, B1, lookuptable, this.labArraySize, column + x, row + y);
              }
              blockcolors0[smallestDifferenceIndex2]++;
            }
          }
          if ((this.hamb) || (this.triplemode)) {
            // The background is part of every triple, so it is kept from becoming the block's
            // dominant colour.
            blockcolors0[7] = 0;
          }
          // If every count is zero, colour 0 stays dominant. Ties keep the lowest index.
          for (int current = 0; current < this.labArraySize; current++) {
            if (blockcolors0[current] > blockcolors0[decodeindex]) {
              decodeindex = current;
            }
          }
          this.labArraySize = savedLabArraySize;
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
          if ((this.hamb) || (this.triplemode)) {
            divideby2 = 3;
          }
          // only combinations containing the block's dominant colour are tried
          if ((((!this.hamb) && (!this.pairmode) && (!this.triplemode)) || (this.hamb) || (this.triplemode) || (lookuptab[(i * divideby2)] == decodeindex) || (lookuptab[(i * divideby2 + 1)] == decodeindex)) && ((
            (!this.hamb) && (!this.triplemode)) || (lookuptab[(i * divideby2)] == decodeindex) || (lookuptab[(i * divideby2 + 1)] == decodeindex) || (lookuptab[(i * divideby2 + 2)] == decodeindex)))
          {
            int[] inks2;
            if ((!this.hamb) && (!this.triplemode))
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
                if ((this.errorDiffusion) && (this.bayerDither) && (!ciede))
                {
                  // The ordered offset is only ever added. A matrix entry of 4 adds
                  // (int)(4*3.7647) = 15 to each channel.
                  int offset = (int)(3.764705882352941 * this.matrix[(column + x) % 4][(y + row) % 4]);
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
                  if ((this.errorDiffusion) && (!this.bayerDither))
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
                  int smallestDifferenceIndex2 = getBestPaletteColor2(red, green, blue, inks2, true);
                  rf = inks2[(3 * smallestDifferenceIndex2)];
                  gf = inks2[(3 * smallestDifferenceIndex2 + 1)];
                  bf = inks2[(3 * smallestDifferenceIndex2 + 2)];
                }
                else
                {
                  // The packed result has red in the lowest byte and blue in bits 16 to 23, the
                  // reverse of the getRGB order used everywhere else in this method.
                  int dred = orderedDither3(red, green, blue, inks2, inks2.length / 3, column + x, row + y);
                  rf = dred & 0xFF;
                  gf = dred >> 8 & 0xFF;
                  bf = dred >> 16 & 0xFF;
                }
                // Scores the weighted absolute error 3R + 4G + 2B against the value after offset
                // or diffused error. Example: a pixel off by 10 in every channel adds 90.
                trylist[i] += 3 * Math.abs(red - rf) + 4 * Math.abs(green - gf) + 2 * Math.abs(blue - bf);
                if ((this.errorDiffusion) && (!this.bayerDither) && (!ciede))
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
      if (this.jFrame.isVisible()) {
        System.out.println(row + "/" + newimage.getHeight());
      }
      for (int column = 0; column < newimage.getWidth(); column += blockwidth)
      {
        // Always a valid index, since every block got one in the first pass.
        int cindex = finalList[(column / blockwidth)][(row / lineSkip)];
        int[] inks2;
        if ((!this.hamb) && (!this.triplemode)) {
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
            if ((this.errorDiffusion) && (!this.bayerDither) && (!ciede))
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
            if ((this.errorDiffusion) && (this.bayerDither) && (!ciede))
            {
              int offset = (int)(3.764705882352941 * this.matrix[(column + x) % 4][(y + row) % 4]);
              red += offset;
              green += offset;
              blue += offset;
            }
            int smallestDifferenceIndex;
            if (!ciede) {
              smallestDifferenceIndex = getBestPaletteColor2(red, green, blue, inks2, true);
            } else {
              // Uses the ink count of 2 or 4 set before the first pass.
              smallestDifferenceIndex = orderedDither2(red, green, blue, inks2, this.labArraySize, column + x, row + y);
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
            if ((this.errorDiffusion) && (!this.bayerDither) && (!ciede))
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
    if (this.jFrame.isVisible()) {
      System.out.println("File '" + outputFilename + "' written.");
    }
    // The dialog is modal, so batch runs skip it to avoid waiting for a click.
    if (!this.batchMode2) {
      JOptionPane.showMessageDialog(this.jFrame, "Conversion completed");
    }
  }
}
