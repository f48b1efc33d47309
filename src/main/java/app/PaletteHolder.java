package app;

import com.github.ajalt.colormath.model.ICtCp;
import com.github.ajalt.colormath.model.SRGB;
import com.icafe4j.image.quant.WuQuant;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.ColorQuantizerType;

/**
 * Holds the settings for one dithering job so it can run on its own thread. Only the palette is
 * copied. The images and the other arrays are shared by reference with the caller.
 * <p>
 * ditherImage maps image rows onto the palette. Most flags act only in combination, so the effect
 * of one flag depends on which others are set. The option fields also pick the color space toLab
 * produces and the distance formula the nearest-index searches use, so every pixel and palette
 * entry compared in one search must be converted under the same settings. The pick methods choose
 * palette indices for pixels, including ordered two-color dithering patterns chosen by pixel
 * position.
 */
public class PaletteHolder implements Runnable{
	private Boolean enabled;
	private BufferedImage outputImage;
	private BufferedImage overlayImage;
	//this is an RGB image
	private BufferedImage sourceImage;
	private int width;
	private int height;
	private int blockSize;
	private int maxColors;
	private int startY;
	private int mode;
	private int stepY;
	private int passCount;
	private long seed;
	private int [][]coefficientsA;
	private int [][]coefficientsB;
	private int []indexMap;
	/**
	 * There is one flag per image row. ditherImage sets a row's flag when it starts that row and
	 * then moves past rows whose flag is already set, so the array needs at least endRow entries.
	 */
	private boolean [] rowProcessed;
	private double [] weights;
	/**
	 * This 768-entry array is always replaced by the constructor's copy. Its length then follows
	 * the passed palette.
	 * This is a flat RGB palette: entry i occupies indexes 3 * i, 3 * i + 1 and 3 * i + 2, so 768
	 * ints hold 256 entries. Several scans read 64 or 256 entries whatever paletteSize says, so
	 * slots past the active palette are zeroed when the palette is rebuilt.
	 */
	private int []palette = new int[768];
	/**
	 * While this is true, every retry test in ditherImage is off and the distance helpers receive
	 * false for their flag. ditherImage sets it for the replay of a run and clears it at the run's
	 * end. A value left true on entry disables retries from the first pixel.
	 */
	private boolean alreadyConverted = false;
	private int [] firstRow;
	/**
	 * This is the number of active palette entries. ditherImage can overwrite it: with ehb
	 * it becomes 32 while the quantizer runs and 64 afterwards, and it keeps 64 after the call.
	 */
	private int paletteSize;
	private boolean ham5;
	private boolean ham6;
	private boolean ham8;
	private boolean alphaEnabled;
	private boolean ham10;
	private boolean aga64;
	private boolean aga128;
	private boolean aga256;
	private boolean ocs2;
	private boolean ocs4;
	private boolean ocs8;
	private boolean ocs16;
	private boolean ocs32;
	private boolean ehb;
	private boolean denoise;
	private boolean interlaced;
	private boolean reverse;
	private boolean triple;
	private boolean turboTriple;
	private boolean traced;
	private boolean extendedTriple;
	private boolean quadruple;
	private boolean fastPathA;
	private boolean fade;
	private boolean ciedeEnabled;
	private boolean padded;
	private boolean autoLevels;
	private boolean keepRatio;	
	private boolean separateLightness;	
	private boolean fastPath;	
	private boolean preserveColors;	
	private double scale;
	private int gridColumns;
	private int gridRows;
	// selects the color difference formula
	private int distanceMode;
	private int maxSearch;
	private double gamma;
	private double ctWeight;
	private double cpWeight;
	private boolean aggressiveRuns;
	/**
	 * frames[0] receives the dithered output. ditherImage also reads the left pixel back from it,
	 * so it must cover width by endRow. frames[0] must exist before either Lab picker runs,
	 * because its width is read there.
	 */
	private BufferedImage []frames;
	/**
	 * outputImages[0] gets one marker colour per written pixel. The marker records the kind of
	 * choice and whether that choice left the nearest match or the source channel.
	 */
	private BufferedImage []outputImages;
	// 8x8 Bayer threshold matrix for ordered dithering. Its 64 thresholds are used as positions
	// in the luminance-sorted candidate list.
	private int []ditherMatrix = {
		     0, 48, 12, 60, 3, 51, 15, 63,
		    32, 16, 44, 28, 35, 19, 47, 31,
		     8, 56, 4, 52, 11, 59, 7, 55,
		    40, 24, 36, 20, 43, 27, 39, 23,
		     2, 50, 14, 62, 1, 49, 13, 61,
		    34, 18, 46, 30, 33, 17, 45, 29,
		    10, 58, 6, 54, 9, 57, 5, 53,
		    42, 26, 38, 22, 41, 25, 37, 21
	};
	
	// Constructor
	public PaletteHolder(Boolean enabled,BufferedImage outputImage,
			 				   int[] firstRow, int width, int height,
			 				   int blockSize, int maxColors, int startY,
			 				   BufferedImage overlayImage, BufferedImage sourceImage,
			 				   int mode, int stepY, int passCount, long seed,
			 				   int[][] coefficientsA, int[][] coefficientsB,
			 				   int[] indexMap, boolean[] rowProcessed, double[] weights,
			 				   int[] palette, int paletteSize,
			 				   boolean ham5,boolean ham6,boolean ham8,boolean ham10, 
			 				   boolean aga64, boolean aga128, boolean aga256, boolean ocs2, boolean ocs4, boolean ocs8, boolean ocs16,boolean ocs32, 
			 				   boolean ehb, boolean unusedFlag1, boolean unusedFlag2, boolean denoise,  boolean interlaced, boolean reverse, 
			 				   boolean triple, boolean turboTriple, boolean extendedTriple, boolean quadruple,
							      BufferedImage[]frames,BufferedImage []outputImages,boolean fastPathA,
			 				   boolean fade,boolean unusedFlag3,boolean ciedeEnabled,
			 				   boolean padded, boolean autoLevels, int gridColumns, int gridRows, int distanceMode, double scale, int maxSearch, boolean keepRatio, boolean separateLightness, boolean fastPath, boolean preserveColors,
			 			       double gamma, double ctWeight, double cpWeight) {
		this.enabled = enabled;
		this.outputImage = outputImage;
		this.firstRow = firstRow;
		this.width=width;
		this.height=height;
		this.blockSize=blockSize;
		this.maxColors=maxColors;
		this.startY=startY;
		this.overlayImage=overlayImage;
		this.sourceImage=sourceImage;
		this.mode=mode;
		this.stepY=stepY;
		this.passCount=passCount;
		this.seed=seed;
		this.coefficientsA=coefficientsA;
		this.coefficientsB=coefficientsB;
		this.indexMap=indexMap;
		this.rowProcessed=rowProcessed;
		this.weights=weights;
		// The palette is copied, so later changes by the caller do not reach this instance. A null
		// palette throws here.
		this.palette=Arrays.copyOf(palette, palette.length);
		this.paletteSize=paletteSize;
		this.ham5=ham5;
		this.ham6=ham6;
		this.ham8=ham8;
		// alphaEnabled has no parameter of its own and always equals ham8.
		this.alphaEnabled=this.ham8;
		this.ham10=ham10;
		this.aga64=aga64;
		this.aga128=aga128;
		this.aga256=aga256;
		this.ocs2=ocs2;
		this.ocs4=ocs4;
		this.ocs8=ocs8;
		this.ocs16=ocs16;
		this.ocs32=ocs32;
		this.ehb=ehb;
		this.denoise=denoise;
		this.interlaced=interlaced;
		this.reverse=reverse;
		this.triple=triple;
		this.turboTriple=turboTriple;
		// traced has no parameter and always starts false.
		this.traced=false;
		this.extendedTriple=extendedTriple;
		this.quadruple=quadruple;
		this.frames=frames;
		this.outputImages=outputImages;
		this.fastPathA=fastPathA;
		this.fade=fade;
		this.ciedeEnabled=ciedeEnabled;
		this.padded=padded;
		this.autoLevels=autoLevels;
		this.gridColumns=gridColumns;
		this.gridRows=gridRows;
		this.scale=scale;
		this.maxSearch=maxSearch;
		this.keepRatio=keepRatio;
		this.separateLightness=separateLightness;
		this.fastPath=fastPath;
		this.preserveColors=preserveColors;
		// Both lines read the fields this.ham8 and this.fastPath, so they must stay after
		// those are assigned. Placed earlier, they would read the default false.
		this.aggressiveRuns=this.ham8&&this.fastPath&&distanceMode>=2;		
		// When aggressiveRuns is set, any distanceMode of 2 or more collapses to 1. For example, 3
		// is stored as 1 with aggressiveRuns true. Otherwise the passed value is kept unchanged.
		this.distanceMode=this.ham8&&this.fastPath&&distanceMode>=2?1:distanceMode;		
		this.gamma=gamma;
		this.ctWeight=ctWeight;
		this.cpWeight=cpWeight;
	}

	@Override
	public void run() {
		// Passes only the values stored by the constructor, so each run repeats the same
		// configured job.
		this.ditherImage(enabled, outputImage, width, height, blockSize, maxColors, startY, overlayImage, sourceImage, mode,stepY,passCount,seed,coefficientsA,coefficientsB,indexMap,weights);
	}

    // Maps the rows from startRow on to the palette, writing the result into frames[0] and the chosen
    // palette index and error of every pixel into indexMap and errorMap.
    private void ditherImage(Boolean preserveColors, BufferedImage paletteImage, int startRow, int startColumn,
            int endColumn, int width, int endRow, BufferedImage inputImage, BufferedImage tempImg, int legacySize,
            int newSize, int mode, long randSeed, int[][] indexMap, int[][] errorMap, int[] progress,
            double[] maxErrors) {
        // outR to outB hold the colour the current choice produces. They are set only in the retry
        // block and are read again by the preserveColors test on the same pixel.
        int outR = 0;
        int outG = 0;
        int outB = 0;
        // skipWrite is set only for the pixel at which a retry run closes. That pixel is neither
        // recorded nor written, because the rewind makes the loop compute it again.
        int skipWrite = 0;
        // retryStart and retryEnd bound a run of columns to redo with alreadyConverted set; -1
        // means no run is open. Both values carry over from one row to the next, as do lastChoice
        // and outR to outB.
        int retryStart = -1;
        int retryEnd = -1;
        // pass is never changed in this method, so every test of pass == 0 holds. With denoise,
        // the palette is therefore rebuilt for every row processed.
        int pass = 0;
        int reservedR = 0;
        int reservedG = 0;
        int reservedB = 0;
        // This is the kind of the last written pixel (0 for palette, 1 to 3 for a channel edit),
        // or -1 until the first write. Skipped pixels do not update it.
        int lastChoice = -1;
        double[] lab = new double[3];
        double[] labCurrent = new double[3];
        double[] labNeighbor = new double[3];
        double maxError = 0.0;
        // candidateCosts must be at least as long as the highest slot the active layout writes.
        // legacySize therefore has to cover 816 for the 256-entry scan (48 + 3 * 255 + 2 = 815)
        // and 368, 1072, 2116, 17956 or 48668 for the look-ahead layouts. Only the extendedTriple and traced
        // layouts get an exact size here.
        double[] candidateCosts = new double[ham6 && extendedTriple ? 16384 : ham6 && traced ? 5888 : legacySize];
        double[] labPixel = new double[3];
        double[] labAhead1 = new double[3];
        double[] labAhead2 = new double[3];
        double[] labAhead3 = new double[3];
        double[] lab1 = new double[3];
        double[] lab2 = new double[3];
        double[] lab3 = new double[3];
        double[] lab4 = new double[3];
        double[] firstCosts = new double[0];
        double[] pairCosts = new double[0];
        double[] paletteCosts = new double[0];
        // The per-step cost arrays are used only by the look-ahead layouts and stay empty
        // otherwise, so any path that writes them needs triple or quadruple. In HAM8 there
        // are 67 first slots (3 channel edits plus 64 palette entries). In HAM6 there are
        // 23 (7 edits plus 16 entries), or 64 with traced or extendedTriple (48 level edits plus 16
        // entries). Pair arrays hold first slots times tiles, for example 23 * 23 = 529, 64 * 23 =
        // 1472, 64 * 64 = 4096 and 23 * 4 = 92.
        if (triple || quadruple) {
            firstCosts = new double[ham8 ? 67 : !traced && !extendedTriple ? 23 : 64];
            pairCosts = new double[ham8 ? 67 * (!turboTriple ? 67 : 4)
                    : turboTriple ? 92 : extendedTriple ? 4096 : traced ? 1472 : 529];
            paletteCosts = new double[ham8 && !turboTriple ? 64 : turboTriple ? 1 : 16];
        }
        int[] firstR = new int[0];
        int[] firstG = new int[0];
        int[] firstB = new int[0];
        int[] secondR = new int[0];
        int[] secondG = new int[0];
        int[] secondB = new int[0];
        // These colour arrays hold the first and second look-ahead steps. Outside extendedTriple and traced
        // their length depends on newSize. newSize must therefore be at least 23 in ham6
        // (529 second slots) and at least 67 in HAM8 (4489 second slots). The traced
        // size 64 * newSize must reach 1472, which again means newSize >= 23.
        if ((ham6 || ham8) && (triple || quadruple)) {
            firstR = new int[ham6 && (extendedTriple || traced) ? 64 : newSize];
            firstG = new int[ham6 && (extendedTriple || traced) ? 64 : newSize];
            firstB = new int[ham6 && (extendedTriple || traced) ? 64 : newSize];
            secondR = new int[ham6 && extendedTriple ? 4096 : ham6 && traced ? 64 * newSize : newSize * newSize];
            secondG = new int[ham6 && extendedTriple ? 4096 : ham6 && traced ? 64 * newSize : newSize * newSize];
            secondB = new int[ham6 && extendedTriple ? 4096 : ham6 && traced ? 64 * newSize : newSize * newSize];
        }
        int[] thirdR = new int[0];
        int[] thirdG = new int[0];
        int[] thirdB = new int[0];
        // The third step holds 23 tiles of 529, that is 12167 = 23 * 23 * 23 slots, so newSize
        // must be at least 23.
        if (ham6 && quadruple) {
            thirdR = new int[newSize * newSize * newSize];
            thirdG = new int[newSize * newSize * newSize];
            thirdB = new int[newSize * newSize * newSize];
        }
        int retryReason = -1;
        // These are Lab copies of the palette, so the nearest-colour searches need not convert
        // palette entries per pixel. With ehb the loop fills 64 entries, so paletteSize
        // must be at least 64 on entry for these arrays to be long enough.
        double[] paletteL = new double[paletteSize];
        double[] paletteA = new double[paletteSize];
        double[] paletteB = new double[paletteSize];
        for (int index = 0; index < (ehb ? 64 : paletteSize); index++) {
            lab = new double[3];
            toLab(palette[3 * index], palette[3 * index + 1], palette[3 * index + 2], lab);
            paletteL[index] = lab[0];
            paletteA[index] = lab[1];
            paletteB[index] = lab[2];
        }
        // startRow is processed even if its flag is already set, because the skip test runs only
        // after a row is finished.
        int row = startRow;
        while (row < endRow) {
            rowProcessed[row] = true;
            // preserveColors is unboxed here, so it must not be null when denoise is set.
            if (denoise && pass == 0) {
                if (preserveColors && paletteImage != null && ham6) {
                    for (int index = 0; index < paletteSize; index++) {
                        // The palette image holds one palette per row, with entry i in column i.
                        // It needs at least paletteSize columns and a row for every row processed.
                        // firstRow keeps the palette from row 0 only.
                        int rgb = paletteImage.getRGB(index, row);
                        palette[3 * index] = rgb >> 16 & 0xff;
                        palette[3 * index + 1] = rgb >> 8 & 0xff;
                        palette[3 * index + 2] = rgb & 0xff;
                        if (row == 0) {
                            firstRow[3 * index] = rgb >> 16 & 0xff;
                            firstRow[3 * index + 1] = rgb >> 8 & 0xff;
                            firstRow[3 * index + 2] = rgb & 0xff;
                        }
                    }
                    // Later scans read 64 or 256 entries regardless of paletteSize. Entries past
                    // the palette are cleared here so they do not keep an older palette's colours.
                    for (int index = 3 * paletteSize; index < palette.length; index++) {
                        palette[index] = 0;
                    }
                } else {
                    if (ehb) {
                        // Quantizing to 32 colours leaves room for the 32 darkened copies added
                        // below. After those are added, paletteSize is set to 64.
                        paletteSize = 32;
                    }
                    // The quantizer takes an image, so the row is repeated on 256 lines of a new
                    // image of the input's width. This replaces tempImg only inside this call.
                    tempImg = new BufferedImage(inputImage.getWidth(null), 256, BufferedImage.TYPE_3BYTE_BGR);
                    if (paletteSize < 64) {
                        for (int x = 0; x < width; x++) {
                            int rgb = inputImage.getRGB(x, row);
                            int red = rgb >> 16 & 0xff;
                            int green = rgb >> 8 & 0xff;
                            int blue = rgb & 0xff;
                            for (int line = 0; line < 256; line++) {
                                tempImg.setRGB(x, line, 0xff000000 | red << 16 | green << 8 | blue << 0);
                            }
                            // With interlaced, the even lines 0, 2, ..., 254 are overwritten with
                            // the next row. Each of the two rows then fills 128 lines, and the
                            // palette is built from both. The last row before endRow has no
                            // partner and keeps all 256 lines.
                            if (interlaced && row + 1 < endRow) {
                                int nextRgb = inputImage.getRGB(x, row + 1);
                                int nextR = nextRgb >> 16 & 0xff;
                                int nextG = nextRgb >> 8 & 0xff;
                                int nextB = nextRgb & 0xff;
                                for (int line = 0; line < 256; line += 2) {
                                    tempImg.setRGB(x, line, 0xff000000 | nextR << 16 | nextG << 8 | nextB << 0);
                                }
                            }
                        }
                    } else {
                        for (int x = 0; x < width; x++) {
                            int rgb = inputImage.getRGB(x, row);
                            int red = rgb >> 16 & 0xff;
                            int green = rgb >> 8 & 0xff;
                            int blue = rgb & 0xff;
                            for (int line = 0; line < 256; line++) {
                                tempImg.setRGB(x, line, 0xff000000 | red << 16 | green << 8 | blue << 0);
                            }
                            if (interlaced && row + 1 < endRow) {
                                int nextRgb = inputImage.getRGB(x, row + 1);
                                int nextR = nextRgb >> 16 & 0xff;
                                int nextG = nextRgb >> 8 & 0xff;
                                int nextB = nextRgb & 0xff;
                                for (int line = 0; line < 256; line += 2) {
                                    tempImg.setRGB(x, line, 0xff000000 | nextR << 16 | nextG << 8 | nextB << 0);
                                }
                            }
                        }
                    }
                    // The result is flat RGB like palette and must not exceed its 768 values. For
                    // palettes under 64 entries, every channel is passed through quantizeChannel
                    // before it is stored.
                    int[] quantized = quantizeImagePalette(tempImg, paletteSize, 2);
                    for (int index = 0; index < quantized.length; index++) {
                        if (paletteSize < 64) {
                            palette[index] = quantizeChannel(quantized[index]);
                        } else {
                            palette[index] = quantized[index];
                        }
                    }
                    for (int length = quantized.length; length < palette.length; length++) {
                        palette[length] = 0;
                    }
                    if (ehb) {
                        // The upper 32 entries are half-brightness copies of the lower 32
                        for (int index = 0; index < 32; index++) {
                            // Only the copies pass through quantizeChannel; the lower 32 entries
                            // keep the quantizer's values. The halving truncates, so a channel of
                            // 255 becomes 127 before it is quantized again.
                            int red = palette[3 * index];
                            int green = palette[3 * index + 1];
                            int blue = palette[3 * index + 2];
                            int quantR = quantizeChannel(red);
                            int quantG = quantizeChannel(green);
                            int quantB = quantizeChannel(blue);
                            int darkR = quantizeChannel(quantR / 2);
                            int darkG = quantizeChannel(quantG / 2);
                            int darkB = quantizeChannel(quantB / 2);
                            palette[3 * (index + 32)] = darkR;
                            palette[3 * (index + 32) + 1] = darkG;
                            palette[3 * (index + 32) + 2] = darkB;
                        }
                        paletteSize = 64;
                    } else if (paletteSize < 64) {
                        // Duplicate entries are replaced by a value built from their low nibble
                        for (int index = 0; index < paletteSize; index++) {
                            // Only the later entry of an equal pair is replaced. Half its low
                            // nibble is written into both nibbles, so 0x37 gives 7 >> 1 = 3 and
                            // becomes 0x33. With three equal entries, the two later ones first
                            // take the same value, and the last is then rebuilt from that value,
                            // so 0x33 becomes 0x11.
                            int red = palette[3 * index];
                            int green = palette[3 * index + 1];
                            int blue = palette[3 * index + 2];
                            for (int other = 0; other < paletteSize; other++) {
                                if (other != index && red == palette[3 * other] && green == palette[3 * other + 1]
                                        && blue == palette[3 * other + 2]) {
                                    int dupR = red;
                                    int dupG = green;
                                    int dupB = blue;
                                    int halfR = (dupR & 0xf) >> 1;
                                    int spreadR = halfR | halfR << 4;
                                    int halfG = (dupG & 0xf) >> 1;
                                    int spreadG = halfG | halfG << 4;
                                    int halfB = (dupB & 0xf) >> 1;
                                    int spreadB = halfB | halfB << 4;
                                    palette[3 * other] = spreadR;
                                    palette[3 * other + 1] = spreadG;
                                    palette[3 * other + 2] = spreadB;
                                }
                            }
                        }
                    }
                }
                // The Lab values are rebuilt after the palette changes so that the searches below
                // use this row's palette.
                for (int index = 0; index < paletteSize; index++) {
                    toLab(palette[3 * index], palette[3 * index + 1], palette[3 * index + 2], lab);
                    paletteL[index] = lab[0];
                    paletteA[index] = lab[1];
                    paletteB[index] = lab[2];
                }
            }
            // The per-pixel code below rewrites only the channel-edit slots of the look-ahead
            // arrays. The palette slots are filled here, once per row, from the current palette.
            // In the 23-slot layout, first slots 7 to 22 are entries 0 to 15. Second slot s uses
            // entry s / 23 % 23 - 7, so s = 200 gives 8 - 7 = entry 1.
            if (ham6 & triple) {
                int i = 0;
                int j = 0;
                if (!traced && !extendedTriple) {
                    for (int slot = 0; slot < 23; slot++) {
                        int group = slot % 23;
                        if (group >= 7) {
                            int paletteIndex = group - 7;
                            firstR[slot] = palette[3 * paletteIndex];
                            firstG[slot] = palette[3 * paletteIndex + 1];
                            firstB[slot] = palette[3 * paletteIndex + 2];
                        }
                    }
                    // The turbo triple layouts rebuild all of their second slots for every pixel, so no
                    // palette tiles are filled in for them here.
                    if (!turboTriple) {
                        for (int slot = 0; slot < 529; slot++) {
                            int group = slot / 23 % 23;
                            if (group >= 7) {
                                int paletteIndex = group - 7;
                                secondR[slot] = palette[3 * paletteIndex];
                                secondG[slot] = palette[3 * paletteIndex + 1];
                                secondB[slot] = palette[3 * paletteIndex + 2];
                            }
                        }
                    }
                } else {
                    // In the 64-slot layouts, slots 48 to 63 are palette entries 0 to 15. The
                    // traced second array has 23 tiles of 64 (1472); the extendedTriple one has 64 tiles of
                    // 64 (4096), with palette tiles from 48.
                    for (int slot = 0; slot < 64; slot++) {
                        int group = slot % 64;
                        if (group >= 48) {
                            int paletteIndex = group - 48;
                            firstR[slot] = palette[3 * paletteIndex];
                            firstG[slot] = palette[3 * paletteIndex + 1];
                            firstB[slot] = palette[3 * paletteIndex + 2];
                        }
                    }
                    if (!extendedTriple) {
                        for (int slot = 0; slot < 1472; slot++) {
                            int group = slot / 64 % 23;
                            if (group >= 7) {
                                int paletteIndex = group - 7;
                                secondR[slot] = palette[3 * paletteIndex];
                                secondG[slot] = palette[3 * paletteIndex + 1];
                                secondB[slot] = palette[3 * paletteIndex + 2];
                            }
                        }
                    } else {
                        for (int slot = 0; slot < 4096; slot++) {
                            int group = slot / 64 % 64;
                            if (group >= 48) {
                                int paletteIndex = group - 48;
                                secondR[slot] = palette[3 * paletteIndex];
                                secondG[slot] = palette[3 * paletteIndex + 1];
                                secondB[slot] = palette[3 * paletteIndex + 2];
                            }
                        }
                    }
                }
            }
            // In the alternate layout, first slots 3 to 66 are palette entries 0 to 63. Second
            // slot s uses entry s / 67 % 67 - 3 across 67 * 67 = 4489 slots.
            if (ham8 & triple) {
                int i = 0;
                int j = 0;
                for (int slot = 0; slot < 67; slot++) {
                    int group = slot % 67;
                    if (group >= 3) {
                        int paletteIndex = group - 3;
                        firstR[slot] = palette[3 * paletteIndex];
                        firstG[slot] = palette[3 * paletteIndex + 1];
                        firstB[slot] = palette[3 * paletteIndex + 2];
                    }
                }
                if (!turboTriple) {
                    for (int slot = 0; slot < 4489; slot++) {
                        int group = slot / 67 % 67;
                        if (group >= 3) {
                            int paletteIndex = group - 3;
                            secondR[slot] = palette[3 * paletteIndex];
                            secondG[slot] = palette[3 * paletteIndex + 1];
                            secondB[slot] = palette[3 * paletteIndex + 2];
                        }
                    }
                }
            }
            // The third step uses entry s / 529 % 23 - 7, giving 23 tiles of 529 = 12167 slots.
            if (ham6 & quadruple) {
                int i = 0;
                int j = 0;
                for (int slot = 0; slot < 23; slot++) {
                    int group = slot % 23;
                    if (group >= 7) {
                        int paletteIndex = group - 7;
                        firstR[slot] = palette[3 * paletteIndex];
                        firstG[slot] = palette[3 * paletteIndex + 1];
                        firstB[slot] = palette[3 * paletteIndex + 2];
                    }
                }
                for (int slot = 0; slot < 529; slot++) {
                    int group = slot / 23 % 23;
                    if (group >= 7) {
                        int paletteIndex = group - 7;
                        secondR[slot] = palette[3 * paletteIndex];
                        secondG[slot] = palette[3 * paletteIndex + 1];
                        secondB[slot] = palette[3 * paletteIndex + 2];
                    }
                }
                for (int slot = 0; slot < 12167; slot++) {
                    int group = slot / 529 % 23;
                    if (group >= 7) {
                        int paletteIndex = group - 7;
                        thirdR[slot] = palette[3 * paletteIndex];
                        thirdG[slot] = palette[3 * paletteIndex + 1];
                        thirdB[slot] = palette[3 * paletteIndex + 2];
                    }
                }
            }
            // x is also changed inside the body. A closed retry run rewinds it, so columns can be
            // processed more than once per row.
            for (int x = 0; x < width; x++) {
                int rgb = inputImage.getRGB(x, row);
                int red = rgb >> 16 & 0xff;
                int green = rgb >> 8 & 0xff;
                int blue = rgb & 0xff;
                int offset = 0;
                int prevR;
                int prevG;
                int prevB;
                // Channel edits change one channel of the left neighbour's output, so that pixel
                // is read back from frames[0]. Column 0 has no neighbour and starts from palette
                // entry 0.
                if (x > 0) {
                    int leftRgb = frames[0].getRGB(x - 1, row);
                    prevR = leftRgb >> 16 & 0xff;
                    prevG = leftRgb >> 8 & 0xff;
                    prevB = leftRgb & 0xff;
                } else {
                    prevR = palette[0];
                    prevG = palette[1];
                    prevB = palette[2];
                }
                int match;
                int matchR;
                int matchG;
                int matchB;
                // match is the nearest palette entry under the metric the flags select. Plain
                // output writes it directly, and the flat cost layouts score it as slot 0.
                if (!fastPathA && !fade) {
                    if (ciedeEnabled && !ham6 && !ham8 && !ham10 && (!padded || ocs2
                            || ocs4 || ocs8 || ocs16 || ocs32 || ehb)) {
                        match = nearestLabIndex(red, green, blue, lab1, lab2, paletteL, paletteA, paletteB);
                    } else if (!ham6 && !ham8 || gridColumns != 1) {
                        match = nearestRgbIndex(red, green, blue, palette, !alreadyConverted, lab1, lab2);
                    } else {
                        match = nearestIndexWithFlag(red, green, blue, paletteL, paletteA, paletteB, !alreadyConverted,
                                lab1, lab2);
                    }
                    matchR = palette[3 * match];
                    matchG = palette[3 * match + 1];
                    matchB = palette[3 * match + 2];
                } else {
                    if (pass == 0 && ciedeEnabled && !ham6 && !ham8 && !ham10 && (!padded
                            || ocs2 || ocs4 || ocs8 || ocs16 || ocs32 || ehb)) {
                        if (ehb) {
                            match = nearestLabIndexFrom(red, green, blue, lab1, lab2, paletteL, paletteA, paletteB,
                                    maxSearch);
                        } else {
                            match = nearestLabIndex(red, green, blue, lab1, lab2, paletteL, paletteA, paletteB);
                        }
                    } else if (!ham6 && !ham8 || gridColumns != 1) {
                        if (ehb) {
                            match = nearestRgbIndexFrom(red, green, blue, palette, !alreadyConverted, lab1, lab2,
                                    maxSearch);
                        } else {
                            match = nearestRgbIndex(red, green, blue, palette, !alreadyConverted, lab1, lab2);
                        }
                    } else {
                        match = nearestIndexWithFlag(red, green, blue, paletteL, paletteA, paletteB, !alreadyConverted,
                                lab1, lab2);
                    }
                    matchR = palette[3 * match];
                    matchG = palette[3 * match + 1];
                    matchB = palette[3 * match + 2];
                    // On this path the matched colour is further passed through quantizeChannel,
                    // so slot 0 and the written pixel use the quantized value. match still names
                    // the palette entry.
                    if (ham6 || ocs2 || ocs4 || ocs8 || ocs16 || ocs32) {
                        matchR = quantizeChannel(matchR);
                        matchG = quantizeChannel(matchG);
                        matchB = quantizeChannel(matchB);
                    }
                }
                // Modes 6 to 9 replace the match with a pick that depends on the pixel position.
                // This happens only when padded is set, ham6 is off and one of the listed
                // flags is set. Each mode overrides any match from above, including the quantized
                // colour.
                if (padded && mode == 6 && !ham6 && (autoLevels || ocs2 || ocs4 || ocs8
                        || ocs16 || ocs32 || aga64 || aga128)) {
                    if (ehb) {
                        match = pickNearestPair(red, green, blue, palette, paletteSize, x, row, maxSearch);
                    } else {
                        match = pickPairIndex(red, green, blue, palette, paletteSize, x, row);
                    }
                    matchR = palette[3 * match];
                    matchG = palette[3 * match + 1];
                    matchB = palette[3 * match + 2];
                }
                if (padded && mode == 7 && !ham6 && (autoLevels || ocs2 || ocs4 || ocs8
                        || ocs16 || ocs32 || aga64 || aga128)) {
                    if (ehb) {
                        match = pickBlendedPairIndex(red, green, blue, palette, paletteSize, x, row, maxSearch);
                    } else {
                        match = pickBestSplit(red, green, blue, palette, paletteSize, x, row);
                    }
                    matchR = palette[3 * match];
                    matchG = palette[3 * match + 1];
                    matchB = palette[3 * match + 2];
                }
                if (padded && mode == 8 && !ham6 && (autoLevels || ocs2 || ocs4 || ocs8
                        || ocs16 || ocs32 || aga64 || aga128)) {
                    if (!ciedeEnabled) {
                        if (ehb) {
                            // ciedeEnabled is false inside this branch, so the flag passed is
                            // always 0. In the two calls below it is always 1.
                            match = pickDitheredIndexInRange(red, green, blue, palette, paletteSize, x, row,
                                    ciedeEnabled ? 1 : 0, scale, maxSearch);
                        } else {
                            match = pickDitheredIndex(red, green, blue, palette, paletteSize, x, row,
                                    ciedeEnabled ? 1 : 0, scale);
                        }
                    } else if (ehb) {
                        match = pickDitheredIndexLabInRange(red, green, blue, palette, paletteSize, x, row,
                                ciedeEnabled ? 1 : 0, scale, maxSearch);
                    } else {
                        match = pickDitheredIndexLab(red, green, blue, palette, paletteSize, x, row,
                                ciedeEnabled ? 1 : 0, scale);
                    }
                    matchR = palette[3 * match];
                    matchG = palette[3 * match + 1];
                    matchB = palette[3 * match + 2];
                }
                if (padded && mode == 9 && !ham6 && (autoLevels || ocs2 || ocs4 || ocs8
                        || ocs16 || ocs32 || aga64 || aga128)) {
                    if (ehb) {
                        match = pickNearestPairOdd(red, green, blue, palette, paletteSize, x, row, maxSearch);
                    } else {
                        match = pickPairIndexOdd(red, green, blue, palette, paletteSize, x, row);
                    }
                    matchR = palette[3 * match];
                    matchG = palette[3 * match + 1];
                    matchB = palette[3 * match + 2];
                }
                if (ham6 || ham8 || ham10) {
                    int newR = red;
                    int newG = green;
                    int newB = blue;
                    // Outside ham6 the source keeps its top six bits and takes its low two
                    // bits from the left output. For example, red 200 (0xC8) with a left red of 7
                    // gives 0xC8 + 3 = 203. In ham6 the source channels are quantized
                    // instead. ham10 and alphaEnabled keep the raw source.
                    if (!ham10 && !alphaEnabled) {
                        if (!ham6) {
                            int leftR = prevR;
                            int leftG = prevG;
                            int leftB = prevB;
                            newR = (newR & 0xfc) + (leftR & 3);
                            newG = (newG & 0xfc) + (leftG & 3);
                            newB = (newB & 0xfc) + (leftB & 3);
                        } else {
                            newR = quantizeChannel(newR);
                            newG = quantizeChannel(newG);
                            newB = quantizeChannel(newB);
                        }
                    }
                    // Every slot starts at the same large cost, so a slot the layout leaves
                    // unfilled cannot beat a filled slot with a lower cost.
                    for (int index = 0; index < candidateCosts.length; index++) {
                        candidateCosts[index] = 9.99999999E08;
                    }
                    int origR = newR;
                    int origG = newG;
                    int origB = newB;
                    // 1 when the left result and the next source pixels all share one colour
                    int flatRun;
                    // flatRun compares the left output pixel with tempImg at x, x + 1 and x + 2,
                    // clamped to the last column. Because denoise is off here, tempImg is the
                    // caller's image rather than the 256-line copy built below. It therefore needs
                    // the input's width and a line for this row.
                    if (x > 0 && ham6 && (triple || quadruple) && !denoise) {
                        flatRun = frames[0].getRGB(x - 1, row) == tempImg.getRGB(x, row)
                                && tempImg.getRGB(x, row) == tempImg.getRGB(x < width - 1 ? x + 1 : x, row)
                                && tempImg.getRGB(x < width - 1 ? x + 1 : x, row)
                                == tempImg.getRGB(x < width - 2 ? x + 2 : x < width - 1 ? x + 1 : x, row) ? 1 : 0;
                    } else {
                        flatRun = 0;
                    }
                    // Later tests override earlier ones, so the order sets precedence:
                    // turboTriple beats triple and quadruple, traced beats turboTriple, and extendedTriple
                    // beats traced. Each look-ahead count is four blocks of the pair or triple
                    // count: 4 * 92 = 368, 4 * 268 = 1072, 4 * 529 = 2116, 4 * 1472 = 5888, 4 *
                    // 4096 = 16384, 4 * 4489 = 17956 and 4 * 12167 = 48668. The flat counts are 48
                    // plus three slots per palette entry: 96, 240 and 816 for 16, 64 and 256
                    // entries.
                    int candidateCount = 96;
                    if (ham8) {
                        candidateCount = 240;
                    }
                    if (ham10) {
                        candidateCount = 816;
                    }
                    if (ham6 && triple && flatRun == 0) {
                        candidateCount = 2116;
                    }
                    if (ham8 && triple && flatRun == 0) {
                        candidateCount = 17956;
                    }
                    if (ham6 && quadruple && flatRun == 0) {
                        candidateCount = 48668;
                    }
                    if (ham6 && turboTriple) {
                        candidateCount = 368;
                    }
                    if (ham6 && traced) {
                        candidateCount = 5888;
                    }
                    if (ham6 && extendedTriple) {
                        candidateCount = 16384;
                    }
                    if (ham8 && turboTriple) {
                        candidateCount = 1072;
                    }
                    // These are 17-step neighbours for red and blue. Only an exact 0 or 255 is
                    // left in place, so 34 gives 17 and 51, and 0 gives 0 and 17.
                    int newRLow = newR > 0 ? newR - 17 : newR;
                    int newRHigh = newR < 255 ? newR + 17 : newR;
                    int newBLow = newB > 0 ? newB - 17 : newB;
                    int newBHigh = newB < 255 ? newB + 17 : newB;
                    // && binds tighter than ||. Look-ahead scoring runs without CIEDE
                    // on a non-flat run. It also runs, outside HAM8 and HAM10, in
                    // ham6 when triple or quadruple is on and the run is not flat. Every
                    // other case takes the one-pixel look-ahead in the final else.
                    if (!ciedeEnabled && flatRun == 0
                            || (!ham6 || (triple || quadruple) && flatRun == 0) && !ham8 && !ham10) {
                        // This is the HAM8 look-ahead over three pixels. A candidate slot is
                        // block * 4489 + tile * 67 + first. first 0 to 2 edits R, G or B of the
                        // current pixel, and first 3 to 66 uses a palette entry. tile does the
                        // same for the next pixel. Blocks 0 to 2 edit R, G or B of the pixel after
                        // that, and block 3 gives it its nearest palette colour.
                        if (ham8 && triple && !turboTriple) {
                            int ox1 = 0;
                            int oy1 = 0;
                            int oz1 = 0;
                            int ox2 = 0;
                            int oy2 = 0;
                            int oz2 = 0;
                            int ox3 = 0;
                            int oy3 = 0;
                            int oz3 = 0;
                            int nextR;
                            int nextG;
                            int nextB;
                            if (x < width - 1) {
                                int nextRgb = inputImage.getRGB(x + 1, row);
                                nextR = nextRgb >> 16 & 0xff;
                                nextG = nextRgb >> 8 & 0xff;
                                nextB = nextRgb & 0xff;
                            } else {
                                nextR = red;
                                nextG = green;
                                nextB = blue;
                            }
                            int next2R;
                            int next2G;
                            int next2B;
                            if (x < width - 2) {
                                int nextRgb = inputImage.getRGB(x + 2, row);
                                next2R = nextRgb >> 16 & 0xff;
                                next2G = nextRgb >> 8 & 0xff;
                                next2B = nextRgb & 0xff;
                            } else {
                                next2R = nextR;
                                next2G = nextG;
                                next2B = nextB;
                            }
                            int nextBaseR;
                            int nextBaseG;
                            int nextBaseB;
                            if (!alphaEnabled) {
                                nextBaseR = nextR & 0xfc;
                                nextBaseG = nextG & 0xfc;
                                nextBaseB = nextB & 0xfc;
                            } else {
                                nextBaseR = nextR;
                                nextBaseG = nextG;
                                nextBaseB = nextB;
                            }
                            int next2BaseR;
                            int next2BaseG;
                            int next2BaseB;
                            if (!alphaEnabled) {
                                next2BaseR = next2R & 0xfc;
                                next2BaseG = next2G & 0xfc;
                                next2BaseB = next2B & 0xfc;
                            } else {
                                next2BaseR = next2R;
                                next2BaseG = next2G;
                                next2BaseB = next2B;
                            }
                            int i = 0;
                            int j = 0;
                            // Without alpha, every edit keeps the low two bits of the colour it
                            // edits. The current step adds the low bits of prev, and each later
                            // step adds the low bits of the step before it to the next pixel's top
                            // six bits.
                            if (!alphaEnabled) {
                                for (int slot = 0; slot < 67; slot++) {
                                    int group = slot % 67;
                                    if (group == 0) {
                                        firstR[slot] = newR + (prevR & 3);
                                        firstG[slot] = prevG;
                                        firstB[slot] = prevB;
                                    } else if (group == 1) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = newG + (prevG & 3);
                                        firstB[slot] = prevB;
                                    } else if (group == 2) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = prevG;
                                        firstB[slot] = newB + (prevB & 3);
                                    }
                                }
                                for (int slot = 0; slot < 4489; slot++) {
                                    int tile = slot / 67 % 67;
                                    int first = slot % 67;
                                    if (tile == 0) {
                                        secondR[slot] = nextBaseR + (firstR[first] & 3);
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 1) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = nextBaseG + (firstG[first] & 3);
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 2) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = nextBaseB + (firstB[first] & 3);
                                    }
                                }
                                int aheadMatch;
                                if (gridColumns == 1) {
                                    aheadMatch = nearestIndexWithFlag(next2R, next2G, next2B, paletteL, paletteA,
                                            paletteB, !alreadyConverted, lab1, lab2);
                                } else {
                                    aheadMatch = nearestRgbIndex(next2R, next2G, next2B, palette, !alreadyConverted,
                                            lab1, lab2);
                                }
                                int aheadR = palette[3 * aheadMatch];
                                int aheadG = palette[3 * aheadMatch + 1];
                                int aheadB = palette[3 * aheadMatch + 2];
                                if (gridColumns == 1) {
                                    toLab(red, green, blue, labPixel);
                                    toLab(nextR, nextG, nextB, labAhead1);
                                    toLab(next2R, next2G, next2B, labAhead2);
                                }
                                for (int slot = 0; slot < 67; slot++) {
                                    if (gridColumns == 1) {
                                        firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab2);
                                    } else {
                                        firstCosts[slot] = colorDistance(red, green, blue, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 0; slot < 64; slot++) {
                                    if (gridColumns == 1) {
                                        paletteCosts[slot] = colorDistance(labAhead1, palette[3 * slot],
                                                palette[3 * slot + 1], palette[3 * slot + 2], !alreadyConverted, lab2);
                                    } else {
                                        paletteCosts[slot] = colorDistance(nextR, nextG, nextB, palette[3 * slot],
                                                palette[3 * slot + 1], palette[3 * slot + 2], !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                                // Only tiles 0 to 2 (slots 0 to 200, that is 3 * 67) depend on the
                                // colour of the first slot. The palette tiles from slot 201 on
                                // reuse paletteCosts; slot 4488 is tile 66 and uses
                                // paletteCosts[63].
                                for (int slot = 0; slot < 201; slot++) {
                                    if (gridColumns == 1) {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(labAhead1, secondR[slot],
                                                secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                    } else {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(nextR, nextG, nextB,
                                                secondR[slot], secondG[slot], secondB[slot], !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                                for (int slot = 201; slot < 4489; slot++) {
                                    pairCosts[slot] = firstCosts[slot % 67] + paletteCosts[slot / 67 - 3];
                                }
                                // Blocks 0 to 2 edit R, G or B of the second-ahead pixel, starting
                                // from the second slot's colour. Block 3 adds one shared cost for
                                // that pixel's nearest palette colour, computed once.
                                for (int slot = 0; slot < 4489; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot] + colorDistance(labAhead2,
                                                next2BaseR + (secondR[slot] & 3), secondG[slot], secondB[slot],
                                                !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot] + colorDistance(next2R, next2G, next2B,
                                                next2BaseR + (secondR[slot] & 3), secondG[slot], secondB[slot],
                                                !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 4489; slot < 8978; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(labAhead2,
                                                secondR[slot % 4489], next2BaseG + (secondG[slot % 4489] & 3),
                                                secondB[slot % 4489], !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(next2R, next2G,
                                                next2B, secondR[slot % 4489], next2BaseG + (secondG[slot % 4489] & 3),
                                                secondB[slot % 4489], !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 8978; slot < 13467; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(labAhead2,
                                                secondR[slot % 4489], secondG[slot % 4489],
                                                next2BaseB + (secondB[slot % 4489] & 3), !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(next2R, next2G,
                                                next2B, secondR[slot % 4489], secondG[slot % 4489],
                                                next2BaseB + (secondB[slot % 4489] & 3), !alreadyConverted, lab1, lab2);
                                    }
                                }
                                double aheadCost = colorDistance(next2R, next2G, next2B, aheadR, aheadG, aheadB,
                                        !alreadyConverted, lab1, lab2);
                                for (int slot = 13467; slot < 17956; slot++) {
                                    candidateCosts[slot] = pairCosts[slot % 4489] + aheadCost;
                                }
                            } else {
                                // With alpha, edits take the source channel whole, with no low
                                // bits carried over.
                                for (int slot = 0; slot < 67; slot++) {
                                    int group = slot % 67;
                                    if (group == 0) {
                                        firstR[slot] = newR;
                                        firstG[slot] = prevG;
                                        firstB[slot] = prevB;
                                    } else if (group == 1) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = newG;
                                        firstB[slot] = prevB;
                                    } else if (group == 2) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = prevG;
                                        firstB[slot] = newB;
                                    }
                                }
                                for (int slot = 0; slot < 4489; slot++) {
                                    int tile = slot / 67 % 67;
                                    int first = slot % 67;
                                    if (tile == 0) {
                                        secondR[slot] = nextBaseR;
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 1) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = nextBaseG;
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 2) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = nextBaseB;
                                    }
                                }
                                int aheadMatch;
                                if (gridColumns == 1) {
                                    aheadMatch = nearestIndexWithFlag(next2R, next2G, next2B, paletteL, paletteA,
                                            paletteB, !alreadyConverted, lab1, lab2);
                                } else {
                                    aheadMatch = nearestRgbIndex(next2R, next2G, next2B, palette, !alreadyConverted,
                                            lab1, lab2);
                                }
                                int aheadR = palette[3 * aheadMatch];
                                int aheadG = palette[3 * aheadMatch + 1];
                                int aheadB = palette[3 * aheadMatch + 2];
                                if (gridColumns == 1) {
                                    toLab(red, green, blue, labPixel);
                                    toLab(nextR, nextG, nextB, labAhead1);
                                    toLab(next2R, next2G, next2B, labAhead2);
                                }
                                for (int slot = 0; slot < 67; slot++) {
                                    if (gridColumns == 1) {
                                        firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab2);
                                    } else {
                                        firstCosts[slot] = colorDistance(red, green, blue, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 0; slot < 64; slot++) {
                                    if (gridColumns == 1) {
                                        paletteCosts[slot] = colorDistance(labAhead1, palette[3 * slot],
                                                palette[3 * slot + 1], palette[3 * slot + 2], !alreadyConverted, lab2);
                                    } else {
                                        paletteCosts[slot] = colorDistance(nextR, nextG, nextB, palette[3 * slot],
                                                palette[3 * slot + 1], palette[3 * slot + 2], !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                                for (int slot = 0; slot < 201; slot++) {
                                    if (gridColumns == 1) {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(labAhead1, secondR[slot],
                                                secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                    } else {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(nextR, nextG, nextB,
                                                secondR[slot], secondG[slot], secondB[slot], !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                                for (int slot = 201; slot < 4489; slot++) {
                                    pairCosts[slot] = firstCosts[slot % 67] + paletteCosts[slot / 67 - 3];
                                }
                                for (int slot = 0; slot < 4489; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot] + colorDistance(labAhead2, next2BaseR,
                                                secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot] + colorDistance(next2R, next2G, next2B,
                                                next2BaseR, secondG[slot], secondB[slot], !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                                for (int slot = 4489; slot < 8978; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(labAhead2,
                                                secondR[slot % 4489], next2BaseG, secondB[slot % 4489],
                                                !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(next2R, next2G,
                                                next2B, secondR[slot % 4489], next2BaseG, secondB[slot % 4489],
                                                !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 8978; slot < 13467; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(labAhead2,
                                                secondR[slot % 4489], secondG[slot % 4489], next2BaseB,
                                                !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot % 4489] + colorDistance(next2R, next2G,
                                                next2B, secondR[slot % 4489], secondG[slot % 4489], next2BaseB,
                                                !alreadyConverted, lab1, lab2);
                                    }
                                }
                                double aheadCost = colorDistance(next2R, next2G, next2B, aheadR, aheadG, aheadB,
                                        !alreadyConverted, lab1, lab2);
                                for (int slot = 13467; slot < 17956; slot++) {
                                    candidateCosts[slot] = pairCosts[slot % 4489] + aheadCost;
                                }
                            }
                        } else if (ham8 && turboTriple) {
                            int ox1 = 0;
                            int oy1 = 0;
                            int oz1 = 0;
                            int ox2 = 0;
                            int oy2 = 0;
                            int oz2 = 0;
                            int ox3 = 0;
                            int oy3 = 0;
                            int oz3 = 0;
                            int ox4 = 0;
                            int oy4 = 0;
                            int oz4 = 0;
                            int nextR;
                            int nextG;
                            int nextB;
                            if (x < width - 1) {
                                int nextRgb = inputImage.getRGB(x + 1, row);
                                nextR = nextRgb >> 16 & 0xff;
                                nextG = nextRgb >> 8 & 0xff;
                                nextB = nextRgb & 0xff;
                            } else {
                                nextR = red;
                                nextG = green;
                                nextB = blue;
                            }
                            int next2R;
                            int next2G;
                            int next2B;
                            if (x < width - 2) {
                                int nextRgb = inputImage.getRGB(x + 2, row);
                                next2R = nextRgb >> 16 & 0xff;
                                next2G = nextRgb >> 8 & 0xff;
                                next2B = nextRgb & 0xff;
                            } else {
                                next2R = nextR;
                                next2G = nextG;
                                next2B = nextB;
                            }
                            int nextBaseR;
                            int nextBaseG;
                            int nextBaseB;
                            if (!alphaEnabled) {
                                nextBaseR = nextR & 0xfc;
                                nextBaseG = nextG & 0xfc;
                                nextBaseB = nextB & 0xfc;
                            } else {
                                nextBaseR = nextR;
                                nextBaseG = nextG;
                                nextBaseB = nextB;
                            }
                            int nextMatch;
                            if (gridColumns == 1) {
                                nextMatch = nearestIndexWithFlag(nextR, nextG, nextB, paletteL, paletteA, paletteB,
                                        !alreadyConverted, lab1, lab2);
                            } else {
                                nextMatch = nearestRgbIndex(nextR, nextG, nextB, palette, !alreadyConverted, lab1,
                                        lab2);
                            }
                            int nextMatchR = palette[3 * nextMatch];
                            int nextMatchG = palette[3 * nextMatch + 1];
                            int nextMatchB = palette[3 * nextMatch + 2];
                            int next2BaseR;
                            int next2BaseG;
                            int next2BaseB;
                            if (!alphaEnabled) {
                                next2BaseR = next2R & 0xfc;
                                next2BaseG = next2G & 0xfc;
                                next2BaseB = next2B & 0xfc;
                            } else {
                                next2BaseR = next2R;
                                next2BaseG = next2G;
                                next2BaseB = next2B;
                            }
                            int i = 0;
                            int j = 0;
                            if (!alphaEnabled) {
                                for (int slot = 0; slot < 67; slot++) {
                                    int group = slot % 67;
                                    if (group == 0) {
                                        firstR[slot] = newR + (prevR & 3);
                                        firstG[slot] = prevG;
                                        firstB[slot] = prevB;
                                    } else if (group == 1) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = newG + (prevG & 3);
                                        firstB[slot] = prevB;
                                    } else if (group == 2) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = prevG;
                                        firstB[slot] = newB + (prevB & 3);
                                    }
                                }
                                for (int slot = 0; slot < 268; slot++) {
                                    int tile = slot / 67 % 4;
                                    int first = slot % 67;
                                    if (tile == 0) {
                                        secondR[slot] = nextBaseR + (firstR[first] & 3);
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 1) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = nextBaseG + (firstG[first] & 3);
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 2) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = nextBaseB + (firstB[first] & 3);
                                    } else if (tile == 3) {
                                        secondR[slot] = nextMatchR;
                                        secondG[slot] = nextMatchG;
                                        secondB[slot] = nextMatchB;
                                    }
                                }
                                int aheadMatch;
                                if (gridColumns == 1) {
                                    aheadMatch = nearestIndexWithFlag(next2R, next2G, next2B, paletteL, paletteA,
                                            paletteB, !alreadyConverted, lab1, lab2);
                                } else {
                                    aheadMatch = nearestRgbIndex(next2R, next2G, next2B, palette, !alreadyConverted,
                                            lab1, lab2);
                                }
                                int aheadR = palette[3 * aheadMatch];
                                int aheadG = palette[3 * aheadMatch + 1];
                                int aheadB = palette[3 * aheadMatch + 2];
                                if (gridColumns == 1) {
                                    toLab(red, green, blue, labPixel);
                                    toLab(nextR, nextG, nextB, labAhead1);
                                    toLab(next2R, next2G, next2B, labAhead2);
                                }
                                for (int slot = 0; slot < 67; slot++) {
                                    if (gridColumns == 1) {
                                        firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab2);
                                    } else {
                                        firstCosts[slot] = colorDistance(red, green, blue, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 0; slot < 1; slot++) {
                                    if (gridColumns == 1) {
                                        paletteCosts[slot] = colorDistance(labAhead1, nextMatchR, nextMatchG, nextMatchB,
                                                !alreadyConverted, lab2);
                                    } else {
                                        paletteCosts[slot] = colorDistance(nextR, nextG, nextB, nextMatchR, nextMatchG,
                                                nextMatchB, !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 0; slot < 201; slot++) {
                                    if (gridColumns == 1) {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(labAhead1, secondR[slot],
                                                secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                    } else {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(nextR, nextG, nextB,
                                                secondR[slot], secondG[slot], secondB[slot], !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                                for (int slot = 201; slot < 268; slot++) {
                                    pairCosts[slot] = firstCosts[slot % 67] + paletteCosts[0];
                                }
                                for (int slot = 0; slot < 268; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot] + colorDistance(labAhead2,
                                                next2BaseR + (secondR[slot] & 3), secondG[slot], secondB[slot],
                                                !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot] + colorDistance(next2R, next2G, next2B,
                                                next2BaseR + (secondR[slot] & 3), secondG[slot], secondB[slot],
                                                !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 268; slot < 536; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot % 268] + colorDistance(labAhead2,
                                                secondR[slot % 268], next2BaseG + (secondG[slot % 268] & 3),
                                                secondB[slot % 268], !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot % 268] + colorDistance(next2R, next2G,
                                                next2B, secondR[slot % 268], next2BaseG + (secondG[slot % 268] & 3),
                                                secondB[slot % 268], !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 536; slot < 804; slot++) {
                                    if (gridColumns == 1) {
                                        candidateCosts[slot] = pairCosts[slot % 268] + colorDistance(labAhead2,
                                                secondR[slot % 268], secondG[slot % 268],
                                                next2BaseB + (secondB[slot % 268] & 3), !alreadyConverted, lab2);
                                    } else {
                                        candidateCosts[slot] = pairCosts[slot % 268] + colorDistance(next2R, next2G,
                                                next2B, secondR[slot % 268], secondG[slot % 268],
                                                next2BaseB + (secondB[slot % 268] & 3), !alreadyConverted, lab1, lab2);
                                    }
                                }
                                double aheadCost = colorDistance(next2R, next2G, next2B, aheadR, aheadG, aheadB,
                                        !alreadyConverted, lab1, lab2);
                                for (int slot = 804; slot < 1072; slot++) {
                                    candidateCosts[slot] = pairCosts[slot % 268] + aheadCost;
                                }
                            } else {
                                for (int slot = 0; slot < 67; slot++) {
                                    int group = slot % 67;
                                    if (group == 0) {
                                        firstR[slot] = newR;
                                        firstG[slot] = prevG;
                                        firstB[slot] = prevB;
                                    } else if (group == 1) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = newG;
                                        firstB[slot] = prevB;
                                    } else if (group == 2) {
                                        firstR[slot] = prevR;
                                        firstG[slot] = prevG;
                                        firstB[slot] = newB;
                                    }
                                }
                                for (int slot = 0; slot < 268; slot++) {
                                    int tile = slot / 67 % 4;
                                    int first = slot % 67;
                                    if (tile == 0) {
                                        secondR[slot] = nextBaseR;
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 1) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = nextBaseG;
                                        secondB[slot] = firstB[first];
                                    } else if (tile == 2) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = nextBaseB;
                                    } else if (tile == 3) {
                                        secondR[slot] = nextMatchR;
                                        secondG[slot] = nextMatchG;
                                        secondB[slot] = nextMatchB;
                                    }
                                }
                                int aheadMatch;
                                if (gridColumns == 1) {
                                    aheadMatch = nearestIndexWithFlag(next2R, next2G, next2B, paletteL, paletteA,
                                            paletteB, !alreadyConverted, lab1, lab2);
                                } else {
                                    aheadMatch = nearestRgbIndex(next2R, next2G, next2B, palette, !alreadyConverted,
                                            lab1, lab2);
                                }
                                int aheadR = palette[3 * aheadMatch];
                                int aheadG = palette[3 * aheadMatch + 1];
                                int aheadB = palette[3 * aheadMatch + 2];
                                if (gridColumns == 1) {
                                    toLab(red, green, blue, labPixel);
                                    toLab(nextR, nextG, nextB, labAhead1);
                                    toLab(next2R, next2G, next2B, labAhead2);
                                }
                                for (int slot = 0; slot < 67; slot++) {
                                    if (gridColumns == 1) {
                                        firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab2);
                                    } else {
                                        firstCosts[slot] = colorDistance(red, green, blue, firstR[slot], firstG[slot],
                                                firstB[slot], !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 0; slot < 1; slot++) {
                                    if (gridColumns == 1) {
                                        paletteCosts[slot] = colorDistance(labAhead1, nextMatchR, nextMatchG, nextMatchB,
                                                !alreadyConverted, lab2);
                                    } else {
                                        paletteCosts[slot] = colorDistance(nextR, nextG, nextB, nextMatchR, nextMatchG,
                                                nextMatchB, !alreadyConverted, lab1, lab2);
                                    }
                                }
                                for (int slot = 0; slot < 201; slot++) {
                                    if (gridColumns == 1) {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(labAhead1, secondR[slot],
                                                secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                    } else {
                                        pairCosts[slot] = firstCosts[slot % 67] + colorDistance(nextR, nextG, nextB,
                                                secondR[slot], secondG[slot], secondB[slot], !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                                for (int slot = 201; slot < 268; slot++) {
                                    pairCosts[slot] = firstCosts[slot % 67] + paletteCosts[0];
                                }
                                // The cost to the next pixel is recomputed only when the candidate colour changes
                                int cachedR = -1;
                                int cachedG = -1;
                                int cachedB = -1;
                                double cachedCost = 0.0;
                                // Only the previous slot's key is kept, so a cost is reused only
                                // across consecutive slots with the same key. Red is fixed to
                                // next2BaseR in this block, so green and blue form the key.
                                for (int slot = 0; slot < 268; slot++) {
                                    int candR = next2BaseR;
                                    int candG = secondG[slot % 268];
                                    int candB = secondB[slot % 268];
                                    if (cachedG != candG || cachedB != candB) {
                                        int lastR = candR;
                                        cachedG = candG;
                                        cachedB = candB;
                                        if (gridColumns == 1) {
                                            cachedCost = colorDistance(labAhead2, candR, candG, candB, !alreadyConverted,
                                                    lab2);
                                        } else {
                                            cachedCost = colorDistance(next2R, next2G, next2B, candR, candG, candB,
                                                    !alreadyConverted, lab1, lab2);
                                        }
                                    }
                                    candidateCosts[slot] = pairCosts[slot % 268] + cachedCost;
                                }
                                int cached2R = -1;
                                int cached2G = -1;
                                int cached2B = -1;
                                double cached2Cost = 0.0;
                                for (int slot = 268; slot < 536; slot++) {
                                    int candR = secondR[slot % 268];
                                    int candG = next2BaseG;
                                    int candB = secondB[slot % 268];
                                    if (cached2R != candR || cached2B != candB) {
                                        cached2R = candR;
                                        int lastG = candG;
                                        cached2B = candB;
                                        if (gridColumns == 1) {
                                            cached2Cost = colorDistance(labAhead2, candR, candG, candB, !alreadyConverted,
                                                    lab2);
                                        } else {
                                            cached2Cost = colorDistance(next2R, next2G, next2B, candR, candG, candB,
                                                    !alreadyConverted, lab1, lab2);
                                        }
                                    }
                                    candidateCosts[slot] = pairCosts[slot % 268] + cached2Cost;
                                }
                                int cached3R = -1;
                                int cached3G = -1;
                                int cached3B = -1;
                                double cached3Cost = 0.0;
                                for (int slot = 536; slot < 804; slot++) {
                                    int candR = secondR[slot % 268];
                                    int candG = secondG[slot % 268];
                                    int candB = next2BaseB;
                                    if (cached3R != candR || cached3G != candG) {
                                        cached3R = candR;
                                        cached3G = candG;
                                        int lastB = candB;
                                        if (gridColumns == 1) {
                                            cached3Cost = colorDistance(labAhead2, candR, candG, candB, !alreadyConverted,
                                                    lab2);
                                        } else {
                                            cached3Cost = colorDistance(next2R, next2G, next2B, candR, candG, candB,
                                                    !alreadyConverted, lab1, lab2);
                                        }
                                    }
                                    candidateCosts[slot] = pairCosts[slot % 268] + cached3Cost;
                                }
                                double aheadCost = colorDistance(next2R, next2G, next2B, aheadR, aheadG, aheadB,
                                        !alreadyConverted, lab1, lab2);
                                for (int slot = 804; slot < 1072; slot++) {
                                    candidateCosts[slot] = pairCosts[slot % 268] + aheadCost;
                                }
                            }
                        } else if (ham6 && triple && !turboTriple && !traced && !extendedTriple) {
                            int ox1 = 0;
                            int oy1 = 0;
                            int oz1 = 0;
                            int ox2 = 0;
                            int oy2 = 0;
                            int oz2 = 0;
                            int ox3 = 0;
                            int oy3 = 0;
                            int oz3 = 0;
                            int ox4 = 0;
                            int oy4 = 0;
                            int oz4 = 0;
                            int ox5 = 0;
                            int nextR;
                            int nextG;
                            int nextB;
                            if (x < width - 1) {
                                int nextRgb = inputImage.getRGB(x + 1, row);
                                nextR = nextRgb >> 16 & 0xff;
                                nextG = nextRgb >> 8 & 0xff;
                                nextB = nextRgb & 0xff;
                            } else {
                                nextR = red;
                                nextG = green;
                                nextB = blue;
                            }
                            int next2R;
                            int next2G;
                            int next2B;
                            if (x < width - 2) {
                                int nextRgb = inputImage.getRGB(x + 2, row);
                                next2R = nextRgb >> 16 & 0xff;
                                next2G = nextRgb >> 8 & 0xff;
                                next2B = nextRgb & 0xff;
                            } else {
                                next2R = nextR;
                                next2G = nextG;
                                next2B = nextB;
                            }
                            int quantNextR = ham6 ? quantizeChannel(nextR) : nextR;
                            int quantNextG = ham6 ? quantizeChannel(nextG) : nextG;
                            int quantNextB = ham6 ? quantizeChannel(nextB) : nextB;
                            // The next pixel gets the same 17-step red and blue variants, taken
                            // from its quantized channels.
                            int quantNextRLow = quantNextR > 0 ? quantNextR - 17 : quantNextR;
                            int quantNextRHigh = quantNextR < 255 ? quantNextR + 17 : quantNextR;
                            int quantNextBLow = quantNextB > 0 ? quantNextB - 17 : quantNextB;
                            int quantNextBHigh = quantNextB < 255 ? quantNextB + 17 : quantNextB;
                            int quantNext2R = ham6 ? quantizeChannel(next2R) : next2R;
                            int quantNext2G = ham6 ? quantizeChannel(next2G) : next2G;
                            int quantNext2B = ham6 ? quantizeChannel(next2B) : next2B;
                            int i = 0;
                            int j = 0;
                            for (int slot = 0; slot < 23; slot++) {
                                int group = slot % 23;
                                if (group == 0) {
                                    firstR[slot] = newR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 1) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = newG;
                                    firstB[slot] = prevB;
                                } else if (group == 2) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newB;
                                } else if (group == 3) {
                                    firstR[slot] = newRLow;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 4) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newBLow;
                                } else if (group == 5) {
                                    firstR[slot] = newRHigh;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 6) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newBHigh;
                                }
                            }
                            for (int slot = 0; slot < 529; slot++) {
                                int tile = slot / 23 % 23;
                                int first = slot % 23;
                                if (tile == 0) {
                                    secondR[slot] = quantNextR;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 1) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = quantNextG;
                                    secondB[slot] = firstB[first];
                                } else if (tile == 2) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextB;
                                } else if (tile == 3) {
                                    secondR[slot] = quantNextRLow;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 4) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextBLow;
                                } else if (tile == 5) {
                                    secondR[slot] = quantNextRHigh;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 6) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextBHigh;
                                }
                            }
                            int aheadMatch;
                            if (gridColumns == 1) {
                                aheadMatch = nearestIndexWithFlag(quantNext2R, quantNext2G, quantNext2B, paletteL,
                                        paletteA, paletteB, !alreadyConverted, lab1, lab2);
                            } else {
                                aheadMatch = nearestRgbIndex(quantNext2R, quantNext2G, quantNext2B, palette,
                                        !alreadyConverted, lab1, lab2);
                            }
                            int aheadR = palette[3 * aheadMatch];
                            int aheadG = palette[3 * aheadMatch + 1];
                            int aheadB = palette[3 * aheadMatch + 2];
                            if (gridColumns == 1) {
                                toLab(newR, newG, newB, labPixel);
                                toLab(quantNextR, quantNextG, quantNextB, labAhead1);
                                toLab(quantNext2R, quantNext2G, quantNext2B, labAhead2);
                            }
                            for (int slot = 0; slot < 23; slot++) {
                                if (gridColumns == 1) {
                                    firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot], firstB[slot],
                                            !alreadyConverted, lab2);
                                } else {
                                    firstCosts[slot] = colorDistance(newR, newG, newB, firstR[slot], firstG[slot],
                                            firstB[slot], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 0; slot < 16; slot++) {
                                if (gridColumns == 1) {
                                    paletteCosts[slot] = colorDistance(labAhead1, palette[3 * slot], palette[3 * slot + 1],
                                            palette[3 * slot + 2], !alreadyConverted, lab2);
                                } else {
                                    paletteCosts[slot] = colorDistance(quantNextR, quantNextG, quantNextB,
                                            palette[3 * slot], palette[3 * slot + 1], palette[3 * slot + 2],
                                            !alreadyConverted, lab1, lab2);
                                }
                            }
                            // Only the seven edit tiles (7 * 23 = 161 slots) need their own
                            // distance. From slot 161 on, tile s / 23 - 7 indexes paletteCosts, so
                            // slot 161 uses paletteCosts[0].
                            for (int slot = 0; slot < 161; slot++) {
                                if (gridColumns == 1) {
                                    pairCosts[slot] = firstCosts[slot % 23] + colorDistance(labAhead1, secondR[slot],
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    pairCosts[slot] = firstCosts[slot % 23] + colorDistance(quantNextR, quantNextG,
                                            quantNextB, secondR[slot], secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 161; slot < 529; slot++) {
                                pairCosts[slot] = firstCosts[slot % 23] + paletteCosts[slot / 23 - 7];
                            }
                            for (int slot = 0; slot < 529; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot] + colorDistance(labAhead2, quantNext2R,
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot] + colorDistance(quantNext2R, quantNext2G,
                                            quantNext2B, quantNext2R, secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 529; slot < 1058; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot % 529] + colorDistance(labAhead2,
                                            secondR[slot % 529], quantNext2G, secondB[slot % 529], !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot % 529] + colorDistance(quantNext2R,
                                            quantNext2G, quantNext2B, secondR[slot % 529], quantNext2G,
                                            secondB[slot % 529], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 1058; slot < 1587; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot % 529] + colorDistance(labAhead2,
                                            secondR[slot % 529], secondG[slot % 529], quantNext2B, !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot % 529] + colorDistance(quantNext2R,
                                            quantNext2G, quantNext2B, secondR[slot % 529], secondG[slot % 529],
                                            quantNext2B, !alreadyConverted, lab1, lab2);
                                }
                            }
                            double aheadCost;
                            if (gridColumns == 1) {
                                aheadCost = colorDistance(labAhead2, aheadR, aheadG, aheadB, !alreadyConverted, lab2);
                            } else {
                                aheadCost = colorDistance(quantNext2R, quantNext2G, quantNext2B, aheadR, aheadG, aheadB,
                                        !alreadyConverted, lab1, lab2);
                            }
                            for (int slot = 1587; slot < 2116; slot++) {
                                candidateCosts[slot] = pairCosts[slot % 529] + aheadCost;
                            }
                        } else if (ham6 && triple && traced && !extendedTriple && !turboTriple) {
                            int ox1 = 0;
                            int oy1 = 0;
                            int oz1 = 0;
                            int ox2 = 0;
                            int oy2 = 0;
                            int oz2 = 0;
                            int ox3 = 0;
                            int oy3 = 0;
                            int oz3 = 0;
                            int ox4 = 0;
                            int oy4 = 0;
                            int oz4 = 0;
                            int ox5 = 0;
                            int nextR;
                            int nextG;
                            int nextB;
                            if (x < width - 1) {
                                int nextRgb = inputImage.getRGB(x + 1, row);
                                nextR = nextRgb >> 16 & 0xff;
                                nextG = nextRgb >> 8 & 0xff;
                                nextB = nextRgb & 0xff;
                            } else {
                                nextR = red;
                                nextG = green;
                                nextB = blue;
                            }
                            int next2R;
                            int next2G;
                            int next2B;
                            if (x < width - 2) {
                                int nextRgb = inputImage.getRGB(x + 2, row);
                                next2R = nextRgb >> 16 & 0xff;
                                next2G = nextRgb >> 8 & 0xff;
                                next2B = nextRgb & 0xff;
                            } else {
                                next2R = nextR;
                                next2G = nextG;
                                next2B = nextB;
                            }
                            int quantNextR = ham6 ? quantizeChannel(nextR) : nextR;
                            int quantNextG = ham6 ? quantizeChannel(nextG) : nextG;
                            int quantNextB = ham6 ? quantizeChannel(nextB) : nextB;
                            int quantNextRLow = quantNextR > 0 ? quantNextR - 17 : quantNextR;
                            int quantNextRHigh = quantNextR < 255 ? quantNextR + 17 : quantNextR;
                            int quantNextBLow = quantNextB > 0 ? quantNextB - 17 : quantNextB;
                            int quantNextBHigh = quantNextB < 255 ? quantNextB + 17 : quantNextB;
                            int quantNext2R = ham6 ? quantizeChannel(next2R) : next2R;
                            int quantNext2G = ham6 ? quantizeChannel(next2G) : next2G;
                            int quantNext2B = ham6 ? quantizeChannel(next2B) : next2B;
                            int i = 0;
                            int j = 0;
                            for (int level = 0; level < 16; level++) {
                                firstR[3 * level] = level * 17;
                                firstG[3 * level] = prevG;
                                firstB[3 * level] = prevB;
                                firstR[3 * level + 1] = prevR;
                                firstG[3 * level + 1] = level * 17;
                                firstB[3 * level + 1] = prevB;
                                firstR[3 * level + 2] = prevR;
                                firstG[3 * level + 2] = prevG;
                                firstB[3 * level + 2] = level * 17;
                            }
                            for (int slot = 0; slot < 1472; slot++) {
                                int tile = slot / 64 % 23;
                                int first = slot % 64;
                                if (tile == 0) {
                                    secondR[slot] = quantNextR;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 1) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = quantNextG;
                                    secondB[slot] = firstB[first];
                                } else if (tile == 2) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextB;
                                } else if (tile == 3) {
                                    secondR[slot] = quantNextRLow;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 4) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextBLow;
                                } else if (tile == 5) {
                                    secondR[slot] = quantNextRHigh;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 6) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextBHigh;
                                }
                            }
                            int aheadMatch;
                            if (gridColumns == 1) {
                                aheadMatch = nearestIndexWithFlag(quantNext2R, quantNext2G, quantNext2B, paletteL,
                                        paletteA, paletteB, !alreadyConverted, lab1, lab2);
                            } else {
                                aheadMatch = nearestRgbIndex(quantNext2R, quantNext2G, quantNext2B, palette,
                                        !alreadyConverted, lab1, lab2);
                            }
                            int aheadR = palette[3 * aheadMatch];
                            int aheadG = palette[3 * aheadMatch + 1];
                            int aheadB = palette[3 * aheadMatch + 2];
                            if (gridColumns == 1) {
                                toLab(newR, newG, newB, labPixel);
                                toLab(quantNextR, quantNextG, quantNextB, labAhead1);
                                toLab(quantNext2R, quantNext2G, quantNext2B, labAhead2);
                            }
                            for (int slot = 0; slot < 64; slot++) {
                                if (gridColumns == 1) {
                                    firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot], firstB[slot],
                                            !alreadyConverted, lab2);
                                } else {
                                    firstCosts[slot] = colorDistance(newR, newG, newB, firstR[slot], firstG[slot],
                                            firstB[slot], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 0; slot < 16; slot++) {
                                if (gridColumns == 1) {
                                    paletteCosts[slot] = colorDistance(labAhead1, palette[3 * slot], palette[3 * slot + 1],
                                            palette[3 * slot + 2], !alreadyConverted, lab2);
                                } else {
                                    paletteCosts[slot] = colorDistance(quantNextR, quantNextG, quantNextB,
                                            palette[3 * slot], palette[3 * slot + 1], palette[3 * slot + 2],
                                            !alreadyConverted, lab1, lab2);
                                }
                            }
                            // The seven edit tiles of 64 cover slots 0 to 447. Palette tiles start
                            // at 448 = 7 * 64.
                            for (int slot = 0; slot < 448; slot++) {
                                if (gridColumns == 1) {
                                    pairCosts[slot] = firstCosts[slot % 64] + colorDistance(labAhead1, secondR[slot],
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    pairCosts[slot] = firstCosts[slot % 64] + colorDistance(quantNextR, quantNextG,
                                            quantNextB, secondR[slot], secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 448; slot < 1472; slot++) {
                                pairCosts[slot] = firstCosts[slot % 64] + paletteCosts[slot / 64 - 7];
                            }
                            for (int slot = 0; slot < 1472; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot] + colorDistance(labAhead2, quantNext2R,
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot] + colorDistance(quantNext2R, quantNext2G,
                                            quantNext2B, quantNext2R, secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 1472; slot < 2944; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot % 1472] + colorDistance(labAhead2,
                                            secondR[slot % 1472], quantNext2G, secondB[slot % 1472], !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot % 1472] + colorDistance(quantNext2R,
                                            quantNext2G, quantNext2B, secondR[slot % 1472], quantNext2G,
                                            secondB[slot % 1472], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 2944; slot < 4416; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot % 1472] + colorDistance(labAhead2,
                                            secondR[slot % 1472], secondG[slot % 1472], quantNext2B, !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot % 1472] + colorDistance(quantNext2R,
                                            quantNext2G, quantNext2B, secondR[slot % 1472], secondG[slot % 1472],
                                            quantNext2B, !alreadyConverted, lab1, lab2);
                                }
                            }
                            double aheadCost;
                            if (gridColumns == 1) {
                                aheadCost = colorDistance(labAhead2, aheadR, aheadG, aheadB, !alreadyConverted, lab2);
                            } else {
                                aheadCost = colorDistance(quantNext2R, quantNext2G, quantNext2B, aheadR, aheadG, aheadB,
                                        !alreadyConverted, lab1, lab2);
                            }
                            for (int slot = 4416; slot < 5888; slot++) {
                                candidateCosts[slot] = pairCosts[slot % 1472] + aheadCost;
                            }
                        } else if (ham6 && triple && !traced && extendedTriple && !turboTriple) {
                            int ox1 = 0;
                            int oy1 = 0;
                            int oz1 = 0;
                            int ox2 = 0;
                            int oy2 = 0;
                            int oz2 = 0;
                            int ox3 = 0;
                            int oy3 = 0;
                            int oz3 = 0;
                            int nextR;
                            int nextG;
                            int nextB;
                            if (x < width - 1) {
                                int nextRgb = inputImage.getRGB(x + 1, row);
                                nextR = nextRgb >> 16 & 0xff;
                                nextG = nextRgb >> 8 & 0xff;
                                nextB = nextRgb & 0xff;
                            } else {
                                nextR = red;
                                nextG = green;
                                nextB = blue;
                            }
                            int next2R;
                            int next2G;
                            int next2B;
                            if (x < width - 2) {
                                int nextRgb = inputImage.getRGB(x + 2, row);
                                next2R = nextRgb >> 16 & 0xff;
                                next2G = nextRgb >> 8 & 0xff;
                                next2B = nextRgb & 0xff;
                            } else {
                                next2R = nextR;
                                next2G = nextG;
                                next2B = nextB;
                            }
                            int quantNextR = ham6 ? quantizeChannel(nextR) : nextR;
                            int quantNextG = ham6 ? quantizeChannel(nextG) : nextG;
                            int quantNextB = ham6 ? quantizeChannel(nextB) : nextB;
                            int quantNext2R = ham6 ? quantizeChannel(next2R) : next2R;
                            int quantNext2G = ham6 ? quantizeChannel(next2G) : next2G;
                            int quantNext2B = ham6 ? quantizeChannel(next2B) : next2B;
                            int i = 0;
                            int j = 0;
                            for (int level = 0; level < 16; level++) {
                                firstR[3 * level] = level * 17;
                                firstG[3 * level] = prevG;
                                firstB[3 * level] = prevB;
                                firstR[3 * level + 1] = prevR;
                                firstG[3 * level + 1] = level * 17;
                                firstB[3 * level + 1] = prevB;
                                firstR[3 * level + 2] = prevR;
                                firstG[3 * level + 2] = prevG;
                                firstB[3 * level + 2] = level * 17;
                            }
                            for (int slot = 0; slot < 4096; slot++) {
                                int tile = slot / 64 % 64;
                                int first = slot % 64;
                                if (tile < 48) {
                                    if (tile % 3 == 0) {
                                        secondR[slot] = tile / 3 * 17;
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = firstB[first];
                                    } else if (tile % 3 == 1) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = tile / 3 * 17;
                                        secondB[slot] = firstB[first];
                                    } else if (tile % 3 == 2) {
                                        secondR[slot] = firstR[first];
                                        secondG[slot] = firstG[first];
                                        secondB[slot] = tile / 3 * 17;
                                    }
                                }
                            }
                            int aheadMatch;
                            if (gridColumns == 1) {
                                aheadMatch = nearestIndexWithFlag(quantNext2R, quantNext2G, quantNext2B, paletteL,
                                        paletteA, paletteB, !alreadyConverted, lab1, lab2);
                            } else {
                                aheadMatch = nearestRgbIndex(quantNext2R, quantNext2G, quantNext2B, palette,
                                        !alreadyConverted, lab1, lab2);
                            }
                            int aheadR = palette[3 * aheadMatch];
                            int aheadG = palette[3 * aheadMatch + 1];
                            int aheadB = palette[3 * aheadMatch + 2];
                            if (gridColumns == 1) {
                                toLab(newR, newG, newB, labPixel);
                                toLab(quantNextR, quantNextG, quantNextB, labAhead1);
                                toLab(quantNext2R, quantNext2G, quantNext2B, labAhead2);
                            }
                            for (int slot = 0; slot < 64; slot++) {
                                if (gridColumns == 1) {
                                    firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot], firstB[slot],
                                            !alreadyConverted, lab2);
                                } else {
                                    firstCosts[slot] = colorDistance(newR, newG, newB, firstR[slot], firstG[slot],
                                            firstB[slot], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 0; slot < 16; slot++) {
                                if (gridColumns == 1) {
                                    paletteCosts[slot] = colorDistance(labAhead1, palette[3 * slot], palette[3 * slot + 1],
                                            palette[3 * slot + 2], !alreadyConverted, lab2);
                                } else {
                                    paletteCosts[slot] = colorDistance(quantNextR, quantNextG, quantNextB,
                                            palette[3 * slot], palette[3 * slot + 1], palette[3 * slot + 2],
                                            !alreadyConverted, lab1, lab2);
                                }
                            }
                            // The 48 level tiles cover slots 0 to 3071 (48 * 64). From 3072 on,
                            // tile s / 64 - 48 indexes paletteCosts.
                            for (int slot = 0; slot < 3072; slot++) {
                                if (gridColumns == 1) {
                                    pairCosts[slot] = firstCosts[slot % 64] + colorDistance(labAhead1, secondR[slot],
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    pairCosts[slot] = firstCosts[slot % 64] + colorDistance(quantNextR, quantNextG,
                                            quantNextB, secondR[slot], secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 3072; slot < 4096; slot++) {
                                pairCosts[slot] = firstCosts[slot % 64] + paletteCosts[slot / 64 - 48];
                            }
                            for (int slot = 0; slot < 4096; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot] + colorDistance(labAhead2, quantNext2R,
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot] + colorDistance(quantNext2R, quantNext2G,
                                            quantNext2B, quantNext2R, secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 4096; slot < 8192; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot % 4096] + colorDistance(labAhead2,
                                            secondR[slot % 4096], quantNext2G, secondB[slot % 4096], !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot % 4096] + colorDistance(quantNext2R,
                                            quantNext2G, quantNext2B, secondR[slot % 4096], quantNext2G,
                                            secondB[slot % 4096], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 8192; slot < 12288; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = pairCosts[slot % 4096] + colorDistance(labAhead2,
                                            secondR[slot % 4096], secondG[slot % 4096], quantNext2B, !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = pairCosts[slot % 4096] + colorDistance(quantNext2R,
                                            quantNext2G, quantNext2B, secondR[slot % 4096], secondG[slot % 4096],
                                            quantNext2B, !alreadyConverted, lab1, lab2);
                                }
                            }
                            double aheadCost;
                            if (gridColumns == 1) {
                                aheadCost = colorDistance(labAhead2, aheadR, aheadG, aheadB, !alreadyConverted, lab2);
                            } else {
                                aheadCost = colorDistance(quantNext2R, quantNext2G, quantNext2B, aheadR, aheadG, aheadB,
                                        !alreadyConverted, lab1, lab2);
                            }
                            for (int slot = 12288; slot < 16384; slot++) {
                                candidateCosts[slot] = pairCosts[slot % 4096] + aheadCost;
                            }
                        } else if (ham6 && turboTriple && !traced && !extendedTriple) {
                            int ox1 = 0;
                            int oy1 = 0;
                            int oz1 = 0;
                            int ox2 = 0;
                            int oy2 = 0;
                            int oz2 = 0;
                            int ox3 = 0;
                            int oy3 = 0;
                            int oz3 = 0;
                            int ox4 = 0;
                            int oy4 = 0;
                            int oz4 = 0;
                            int nextR;
                            int nextG;
                            int nextB;
                            if (x < width - 1) {
                                int nextRgb = inputImage.getRGB(x + 1, row);
                                nextR = nextRgb >> 16 & 0xff;
                                nextG = nextRgb >> 8 & 0xff;
                                nextB = nextRgb & 0xff;
                            } else {
                                nextR = red;
                                nextG = green;
                                nextB = blue;
                            }
                            int next2R;
                            int next2G;
                            int next2B;
                            if (x < width - 2) {
                                int nextRgb = inputImage.getRGB(x + 2, row);
                                next2R = nextRgb >> 16 & 0xff;
                                next2G = nextRgb >> 8 & 0xff;
                                next2B = nextRgb & 0xff;
                            } else {
                                next2R = nextR;
                                next2G = nextG;
                                next2B = nextB;
                            }
                            int quantNextR = quantizeChannel(nextR);
                            int quantNextG = quantizeChannel(nextG);
                            int quantNextB = quantizeChannel(nextB);
                            int nextMatch;
                            if (gridColumns == 1) {
                                nextMatch = nearestIndexWithFlag(quantNextR, quantNextG, quantNextB, paletteL, paletteA,
                                        paletteB, !alreadyConverted, lab1, lab2);
                            } else {
                                nextMatch = nearestRgbIndex(quantNextR, quantNextG, quantNextB, palette,
                                        !alreadyConverted, lab1, lab2);
                            }
                            int nextMatchR = palette[3 * nextMatch];
                            int nextMatchG = palette[3 * nextMatch + 1];
                            int nextMatchB = palette[3 * nextMatch + 2];
                            int quantNext2R = quantizeChannel(next2R);
                            int quantNext2G = quantizeChannel(next2G);
                            int quantNext2B = quantizeChannel(next2B);
                            int i = 0;
                            int j = 0;
                            for (int slot = 0; slot < 23; slot++) {
                                int group = slot % 23;
                                if (group == 0) {
                                    firstR[slot] = newR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 1) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = newG;
                                    firstB[slot] = prevB;
                                } else if (group == 2) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newB;
                                } else if (group == 3) {
                                    firstR[slot] = newRLow;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 4) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newBLow;
                                } else if (group == 5) {
                                    firstR[slot] = newRHigh;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 6) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newBHigh;
                                }
                            }
                            for (int slot = 0; slot < 92; slot++) {
                                int tile = slot / 23 % 4;
                                int first = slot % 23;
                                if (tile == 0) {
                                    secondR[slot] = quantNextR;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 1) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = quantNextG;
                                    secondB[slot] = firstB[first];
                                } else if (tile == 2) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextB;
                                } else if (tile == 3) {
                                    secondR[slot] = nextMatchR;
                                    secondG[slot] = nextMatchG;
                                    secondB[slot] = nextMatchB;
                                }
                            }
                            int aheadMatch;
                            if (gridColumns == 1) {
                                aheadMatch = nearestIndexWithFlag(quantNext2R, quantNext2G, quantNext2B, paletteL,
                                        paletteA, paletteB, !alreadyConverted, lab1, lab2);
                            } else {
                                aheadMatch = nearestRgbIndex(quantNext2R, quantNext2G, quantNext2B, palette,
                                        !alreadyConverted, lab1, lab2);
                            }
                            int aheadR = palette[3 * aheadMatch];
                            int aheadG = palette[3 * aheadMatch + 1];
                            int aheadB = palette[3 * aheadMatch + 2];
                            if (gridColumns == 1) {
                                toLab(newR, newG, newB, labPixel);
                                toLab(quantNextR, quantNextG, quantNextB, labAhead1);
                                toLab(quantNext2R, quantNext2G, quantNext2B, labAhead2);
                            }
                            for (int slot = 0; slot < 23; slot++) {
                                if (gridColumns == 1) {
                                    firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot], firstB[slot],
                                            !alreadyConverted, lab2);
                                } else {
                                    firstCosts[slot] = colorDistance(newR, newG, newB, firstR[slot], firstG[slot],
                                            firstB[slot], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 0; slot < 1; slot++) {
                                if (gridColumns == 1) {
                                    paletteCosts[slot] = colorDistance(labAhead1, nextMatchR, nextMatchG, nextMatchB,
                                            !alreadyConverted, lab2);
                                } else {
                                    paletteCosts[slot] = colorDistance(quantNextR, quantNextG, quantNextB, nextMatchR,
                                            nextMatchG, nextMatchB, !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 0; slot < 69; slot++) {
                                if (gridColumns == 1) {
                                    pairCosts[slot] = firstCosts[slot % 23] + colorDistance(labAhead1, secondR[slot],
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    pairCosts[slot] = firstCosts[slot % 23] + colorDistance(quantNextR, quantNextG,
                                            quantNextB, secondR[slot], secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 69; slot < 92; slot++) {
                                pairCosts[slot] = firstCosts[slot % 23] + paletteCosts[0];
                            }
                            // A candidate equal to the quantized next colour costs nothing; other costs are cached
                            int cachedR = -1;
                            int cachedG = -1;
                            int cachedB = -1;
                            double cachedCost = 0.0;
                            // Red is always quantNext2R in this block, so the zero-cost test
                            // reduces to green and blue matching. The shortcut also stores the
                            // key, so a following slot with the same key reuses the zero.
                            for (int slot = 0; slot < 92; slot++) {
                                int candR = quantNext2R;
                                int candG = secondG[slot % 92];
                                int candB = secondB[slot % 92];
                                if (candR == quantNext2R && candG == quantNext2G && candB == quantNext2B) {
                                    int lastR = candR;
                                    cachedG = candG;
                                    cachedB = candB;
                                    cachedCost = 0.0;
                                } else if (cachedG != candG || cachedB != candB) {
                                    int lastR = candR;
                                    cachedG = candG;
                                    cachedB = candB;
                                    if (gridColumns == 1) {
                                        cachedCost = colorDistance(labAhead2, candR, candG, candB, !alreadyConverted,
                                                lab2);
                                    } else {
                                        cachedCost = colorDistance(quantNext2R, quantNext2G, quantNext2B, candR, candG,
                                                candB, !alreadyConverted, lab1, lab2);
                                    }
                                }
                                candidateCosts[slot] = pairCosts[slot % 92] + cachedCost;
                            }
                            int cached2R = -1;
                            int cached2G = -1;
                            int cached2B = -1;
                            double cached2Cost = 0.0;
                            for (int slot = 92; slot < 184; slot++) {
                                int candR = secondR[slot % 92];
                                int candG = quantNext2G;
                                int candB = secondB[slot % 92];
                                if (candR == quantNext2R && candG == quantNext2G && candB == quantNext2B) {
                                    cached2R = candR;
                                    int lastG = candG;
                                    cached2B = candB;
                                    cached2Cost = 0.0;
                                } else if (cached2R != candR || cached2B != candB) {
                                    cached2R = candR;
                                    int lastG = candG;
                                    cached2B = candB;
                                    if (gridColumns == 1) {
                                        cached2Cost = colorDistance(labAhead2, candR, candG, candB, !alreadyConverted,
                                                lab2);
                                    } else {
                                        cached2Cost = colorDistance(quantNext2R, quantNext2G, quantNext2B, candR, candG,
                                                candB, !alreadyConverted, lab1, lab2);
                                    }
                                }
                                candidateCosts[slot] = pairCosts[slot % 92] + cached2Cost;
                            }
                            int cached3R = -1;
                            int cached3G = -1;
                            int cached3B = -1;
                            double cached3Cost = 0.0;
                            for (int slot = 184; slot < 276; slot++) {
                                int candR = secondR[slot % 92];
                                int candG = secondG[slot % 92];
                                int candB = quantNext2B;
                                if (candR == quantNext2R && candG == quantNext2G && candB == quantNext2B) {
                                    cached3R = candR;
                                    cached3G = candG;
                                    int lastB = candB;
                                    cached3Cost = 0.0;
                                } else if (cached3R != candR || cached3G != candG) {
                                    cached3R = candR;
                                    cached3G = candG;
                                    int lastB = candB;
                                    if (gridColumns == 1) {
                                        cached3Cost = colorDistance(labAhead2, candR, candG, candB, !alreadyConverted,
                                                lab2);
                                    } else {
                                        cached3Cost = colorDistance(quantNext2R, quantNext2G, quantNext2B, candR, candG,
                                                candB, !alreadyConverted, lab1, lab2);
                                    }
                                }
                                candidateCosts[slot] = pairCosts[slot % 92] + cached3Cost;
                            }
                            double aheadCost = colorDistance(quantNext2R, quantNext2G, quantNext2B, aheadR, aheadG,
                                    aheadB, !alreadyConverted, lab1, lab2);
                            for (int slot = 276; slot < 368; slot++) {
                                candidateCosts[slot] = pairCosts[slot % 92] + aheadCost;
                            }
                        } else if (ham6 && quadruple) {
                            int ox1 = 0;
                            int oy1 = 0;
                            int oz1 = 0;
                            int ox2 = 0;
                            int oy2 = 0;
                            int oz2 = 0;
                            int ox3 = 0;
                            int oy3 = 0;
                            int oz3 = 0;
                            int ox4 = 0;
                            int oy4 = 0;
                            int oz4 = 0;
                            int ox5 = 0;
                            int oy5 = 0;
                            int oz5 = 0;
                            int ox6 = 0;
                            int oy6 = 0;
                            int nextR;
                            int nextG;
                            int nextB;
                            if (x < width - 1) {
                                int nextRgb = inputImage.getRGB(x + 1, row);
                                nextR = nextRgb >> 16 & 0xff;
                                nextG = nextRgb >> 8 & 0xff;
                                nextB = nextRgb & 0xff;
                            } else {
                                nextR = red;
                                nextG = green;
                                nextB = blue;
                            }
                            int next2R;
                            int next2G;
                            int next2B;
                            if (x < width - 2) {
                                int nextRgb = inputImage.getRGB(x + 2, row);
                                next2R = nextRgb >> 16 & 0xff;
                                next2G = nextRgb >> 8 & 0xff;
                                next2B = nextRgb & 0xff;
                            } else {
                                next2R = nextR;
                                next2G = nextG;
                                next2B = nextB;
                            }
                            int next3R;
                            int next3G;
                            int next3B;
                            if (x < width - 3) {
                                int nextRgb = inputImage.getRGB(x + 3, row);
                                next3R = nextRgb >> 16 & 0xff;
                                next3G = nextRgb >> 8 & 0xff;
                                next3B = nextRgb & 0xff;
                            } else {
                                next3R = next2R;
                                next3G = next2G;
                                next3B = next2B;
                            }
                            int quantNextR = ham6 ? quantizeChannel(nextR) : nextR;
                            int quantNextG = ham6 ? quantizeChannel(nextG) : nextG;
                            int quantNextB = ham6 ? quantizeChannel(nextB) : nextB;
                            int quantNextRLow = quantNextR > 0 ? quantNextR - 17 : quantNextR;
                            int quantNextRHigh = quantNextR < 255 ? quantNextR + 17 : quantNextR;
                            int quantNextBLow = quantNextB > 0 ? quantNextB - 17 : quantNextB;
                            int quantNextBHigh = quantNextB < 255 ? quantNextB + 17 : quantNextB;
                            int quantNext2R = ham6 ? quantizeChannel(next2R) : next2R;
                            int quantNext2G = ham6 ? quantizeChannel(next2G) : next2G;
                            int quantNext2B = ham6 ? quantizeChannel(next2B) : next2B;
                            int quantNext2RLow = quantNext2R > 0 ? quantNext2R - 17 : quantNext2R;
                            int quantNext2RHigh = quantNext2R < 255 ? quantNext2R + 17 : quantNext2R;
                            int quantNext2BLow = quantNext2B > 0 ? quantNext2B - 17 : quantNext2B;
                            int quantNext2BHigh = quantNext2B < 255 ? quantNext2B + 17 : quantNext2B;
                            int quantNext3R = ham6 ? quantizeChannel(next3R) : next3R;
                            int quantNext3G = ham6 ? quantizeChannel(next3G) : next3G;
                            int quantNext3B = ham6 ? quantizeChannel(next3B) : next3B;
                            int aheadMatch;
                            if (gridColumns == 1) {
                                aheadMatch = nearestIndexWithFlag(quantNext3R, quantNext3G, quantNext3B, paletteL,
                                        paletteA, paletteB, !alreadyConverted, lab1, lab2);
                            } else {
                                aheadMatch = nearestRgbIndex(quantNext3R, quantNext3G, quantNext3B, palette,
                                        !alreadyConverted, lab1, lab2);
                            }
                            int aheadR = palette[3 * aheadMatch];
                            int aheadG = palette[3 * aheadMatch + 1];
                            int aheadB = palette[3 * aheadMatch + 2];
                            int i = 0;
                            int j = 0;
                            for (int slot = 0; slot < 23; slot++) {
                                int group = slot % 23;
                                if (group == 0) {
                                    firstR[slot] = newR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 1) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = newG;
                                    firstB[slot] = prevB;
                                } else if (group == 2) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newB;
                                } else if (group == 3) {
                                    firstR[slot] = newRLow;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 4) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newBLow;
                                } else if (group == 5) {
                                    firstR[slot] = newRHigh;
                                    firstG[slot] = prevG;
                                    firstB[slot] = prevB;
                                } else if (group == 6) {
                                    firstR[slot] = prevR;
                                    firstG[slot] = prevG;
                                    firstB[slot] = newBHigh;
                                }
                            }
                            for (int slot = 0; slot < 529; slot++) {
                                int tile = slot / 23 % 23;
                                int first = slot % 23;
                                if (tile == 0) {
                                    secondR[slot] = quantNextR;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 1) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = quantNextG;
                                    secondB[slot] = firstB[first];
                                } else if (tile == 2) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextB;
                                } else if (tile == 3) {
                                    secondR[slot] = quantNextRLow;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 4) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextBLow;
                                } else if (tile == 5) {
                                    secondR[slot] = quantNextRHigh;
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = firstB[first];
                                } else if (tile == 6) {
                                    secondR[slot] = firstR[first];
                                    secondG[slot] = firstG[first];
                                    secondB[slot] = quantNextBHigh;
                                }
                            }
                            for (int slot = 0; slot < 12167; slot++) {
                                int tile = slot / 529 % 23;
                                int first = slot % 529;
                                if (tile == 0) {
                                    thirdR[slot] = quantNext2R;
                                    thirdG[slot] = secondG[first];
                                    thirdB[slot] = secondB[first];
                                } else if (tile == 1) {
                                    thirdR[slot] = secondR[first];
                                    thirdG[slot] = quantNext2G;
                                    thirdB[slot] = secondB[first];
                                } else if (tile == 2) {
                                    thirdR[slot] = secondR[first];
                                    thirdG[slot] = secondG[first];
                                    thirdB[slot] = quantNext2B;
                                } else if (tile == 3) {
                                    thirdR[slot] = quantNext2RLow;
                                    thirdG[slot] = secondG[first];
                                    thirdB[slot] = secondB[first];
                                } else if (tile == 4) {
                                    thirdR[slot] = secondR[first];
                                    thirdG[slot] = secondG[first];
                                    thirdB[slot] = quantNext2BLow;
                                } else if (tile == 5) {
                                    thirdR[slot] = quantNext2RHigh;
                                    thirdG[slot] = secondG[first];
                                    thirdB[slot] = secondB[first];
                                } else if (tile == 6) {
                                    thirdR[slot] = secondR[first];
                                    thirdG[slot] = secondG[first];
                                    thirdB[slot] = quantNext2BHigh;
                                }
                            }
                            if (gridColumns == 1) {
                                toLab(newR, newG, newB, labPixel);
                                toLab(quantNextR, quantNextG, quantNextB, labAhead1);
                                toLab(quantNext2R, quantNext2G, quantNext2B, labAhead2);
                                toLab(quantNext3R, quantNext3G, quantNext3B, labAhead3);
                            }
                            double[] tripleCosts = new double[12167];
                            double[] aheadPaletteCosts = new double[16];
                            for (int slot = 0; slot < 23; slot++) {
                                if (gridColumns == 1) {
                                    firstCosts[slot] = colorDistance(labPixel, firstR[slot], firstG[slot], firstB[slot],
                                            !alreadyConverted, lab2);
                                } else {
                                    firstCosts[slot] = colorDistance(newR, newG, newB, firstR[slot], firstG[slot],
                                            firstB[slot], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 0; slot < 16; slot++) {
                                if (gridColumns == 1) {
                                    paletteCosts[slot] = colorDistance(labAhead1, palette[3 * slot], palette[3 * slot + 1],
                                            palette[3 * slot + 2], !alreadyConverted, lab2);
                                } else {
                                    paletteCosts[slot] = colorDistance(quantNextR, quantNextG, quantNextB,
                                            palette[3 * slot], palette[3 * slot + 1], palette[3 * slot + 2],
                                            !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 0; slot < 161; slot++) {
                                if (gridColumns == 1) {
                                    pairCosts[slot] = firstCosts[slot % 23] + colorDistance(labAhead1, secondR[slot],
                                            secondG[slot], secondB[slot], !alreadyConverted, lab2);
                                } else {
                                    pairCosts[slot] = firstCosts[slot % 23] + colorDistance(quantNextR, quantNextG,
                                            quantNextB, secondR[slot], secondG[slot], secondB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 161; slot < 529; slot++) {
                                pairCosts[slot] = firstCosts[slot % 23] + paletteCosts[slot / 23 - 7];
                            }
                            for (int slot = 0; slot < 16; slot++) {
                                if (gridColumns == 1) {
                                    aheadPaletteCosts[slot] = colorDistance(labAhead2, palette[3 * slot],
                                            palette[3 * slot + 1], palette[3 * slot + 2], !alreadyConverted, lab2);
                                } else {
                                    aheadPaletteCosts[slot] = colorDistance(quantNext2R, quantNext2G, quantNext2B,
                                            palette[3 * slot], palette[3 * slot + 1], palette[3 * slot + 2],
                                            !alreadyConverted, lab1, lab2);
                                }
                            }
                            // The seven edit tiles of the third step cover 0 to 3702 (7 * 529).
                            // From 3703 on, tile s / 529 - 7 indexes aheadPaletteCosts, the
                            // palette costs against the second-ahead pixel.
                            for (int slot = 0; slot < 3703; slot++) {
                                if (gridColumns == 1) {
                                    tripleCosts[slot] = pairCosts[slot % 529] + colorDistance(labAhead2, thirdR[slot],
                                            thirdG[slot], thirdB[slot], !alreadyConverted, lab2);
                                } else {
                                    tripleCosts[slot] = pairCosts[slot % 529] + colorDistance(quantNext2R, quantNext2G,
                                            quantNext2B, thirdR[slot], thirdG[slot], thirdB[slot], !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                            for (int slot = 3703; slot < 12167; slot++) {
                                tripleCosts[slot] = pairCosts[slot % 529] + aheadPaletteCosts[slot / 529 - 7];
                            }
                            for (int slot = 0; slot < 12167; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = tripleCosts[slot % 12167] + colorDistance(labAhead3,
                                            quantNext3R, thirdG[slot % 12167], thirdB[slot % 12167], !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = tripleCosts[slot % 12167] + colorDistance(quantNext3R,
                                            quantNext3G, quantNext3B, quantNext3R, thirdG[slot % 12167],
                                            thirdB[slot % 12167], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 12167; slot < 24334; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = tripleCosts[slot % 12167] + colorDistance(labAhead3,
                                            thirdR[slot % 12167], quantNext3G, thirdB[slot % 12167], !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = tripleCosts[slot % 12167] + colorDistance(quantNext3R,
                                            quantNext3G, quantNext3B, thirdR[slot % 12167], quantNext3G,
                                            thirdB[slot % 12167], !alreadyConverted, lab1, lab2);
                                }
                            }
                            for (int slot = 24334; slot < 36501; slot++) {
                                if (gridColumns == 1) {
                                    candidateCosts[slot] = tripleCosts[slot % 12167] + colorDistance(labAhead3,
                                            thirdR[slot % 12167], thirdG[slot % 12167], quantNext3B, !alreadyConverted,
                                            lab2);
                                } else {
                                    candidateCosts[slot] = tripleCosts[slot % 12167] + colorDistance(quantNext3R,
                                            quantNext3G, quantNext3B, thirdR[slot % 12167], thirdG[slot % 12167],
                                            quantNext3B, !alreadyConverted, lab1, lab2);
                                }
                            }
                            double aheadCost = colorDistance(quantNext3R, quantNext3G, quantNext3B, aheadR, aheadG,
                                    aheadB, !alreadyConverted, lab1, lab2);
                            for (int slot = 36501; slot < 48668; slot++) {
                                candidateCosts[slot] = tripleCosts[slot % 12167] + aheadCost;
                            }
                        } else if (ham6) {
                            // This is flat scoring without look-ahead. Slot 0 is the nearest
                            // match, and slots 1 to 3 change R, G or B of the left output. In
                            // ham6 the distances are measured from the prepared source;
                            // elsewhere they are measured from the raw source.
                            if (gridColumns == 1) {
                                toLab(newR, newG, newB, labCurrent);
                                candidateCosts[0] = colorDistance(labCurrent, matchR, matchG, matchB, !alreadyConverted,
                                        lab2);
                                candidateCosts[1] = colorDistance(labCurrent, newR, prevG, prevB, !alreadyConverted, lab2);
                                candidateCosts[2] = colorDistance(labCurrent, prevR, newG, prevB, !alreadyConverted, lab2);
                                candidateCosts[3] = colorDistance(labCurrent, prevR, prevG, newB, !alreadyConverted, lab2);
                            } else {
                                candidateCosts[0] = colorDistance(newR, newG, newB, matchR, matchG, matchB,
                                        !alreadyConverted, lab1, lab2);
                                candidateCosts[1] = colorDistance(newR, newG, newB, newR, prevG, prevB,
                                        !alreadyConverted, lab1, lab2);
                                candidateCosts[2] = colorDistance(newR, newG, newB, prevR, newG, prevB,
                                        !alreadyConverted, lab1, lab2);
                                candidateCosts[3] = colorDistance(newR, newG, newB, prevR, prevG, newB,
                                        !alreadyConverted, lab1, lab2);
                            }
                        } else if (gridColumns == 1) {
                            toLab(red, green, blue, labCurrent);
                            candidateCosts[0] = colorDistance(labCurrent, matchR, matchG, matchB, !alreadyConverted, lab2);
                            candidateCosts[1] = colorDistance(labCurrent, newR, prevG, prevB, !alreadyConverted, lab2);
                            candidateCosts[2] = colorDistance(labCurrent, prevR, newG, prevB, !alreadyConverted, lab2);
                            candidateCosts[3] = colorDistance(labCurrent, prevR, prevG, newB, !alreadyConverted, lab2);
                        } else {
                            candidateCosts[0] = colorDistance(red, green, blue, matchR, matchG, matchB,
                                    !alreadyConverted, lab1, lab2);
                            candidateCosts[1] = colorDistance(red, green, blue, newR, prevG, prevB, !alreadyConverted,
                                    lab1, lab2);
                            candidateCosts[2] = colorDistance(red, green, blue, prevR, newG, prevB, !alreadyConverted,
                                    lab1, lab2);
                            candidateCosts[3] = colorDistance(red, green, blue, prevR, prevG, newB, !alreadyConverted,
                                    lab1, lab2);
                        }
                    } else {
                        // This is the one-pixel look-ahead. Slot 4 * j + k pairs the current
                        // option k (0 for the match; 1 to 3 for an R, G or B edit) with the next
                        // pixel's option j (0 for its nearest palette colour; 1 to 3 for an R, G
                        // or B edit). So slot % 4 recovers the current option. Slot 48 + 3 * i + c
                        // pairs palette entry i for the current pixel with an edit of channel c on
                        // the next pixel.
                        int ox1 = 0;
                        int oy1 = 0;
                        int oz1 = 0;
                        int ox2 = 0;
                        int oy2 = 0;
                        int oz2 = 0;
                        int ox3 = 0;
                        double baseCost = 0.0;
                        int nextR;
                        int nextG;
                        int nextB;
                        if (x < width - 1) {
                            int nextRgb = inputImage.getRGB(x + 1, row);
                            nextR = nextRgb >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = red;
                            nextG = green;
                            nextB = blue;
                        }
                        if (!ham6) {
                            if (ham8 && !alphaEnabled) {
                                int nextKeepR = nextR;
                                int nextKeepG = nextG;
                                int nextKeepB = nextB;
                                int nextMatch;
                                if (gridColumns == 1) {
                                    nextMatch = nearestIndexWithFlag(nextR, nextG, nextB, paletteL, paletteA, paletteB,
                                            !alreadyConverted, lab1, lab2);
                                } else {
                                    nextMatch = nearestRgbIndex(nextR, nextG, nextB, palette, !alreadyConverted, lab1,
                                            lab2);
                                }
                                int nextMatchR = palette[3 * nextMatch];
                                int nextMatchG = palette[3 * nextMatch + 1];
                                int nextMatchB = palette[3 * nextMatch + 2];
                                if (gridColumns == 1) {
                                    toLab(red, green, blue, labCurrent);
                                    toLab(nextR, nextG, nextB, labNeighbor);
                                    double nextCost = colorDistance(labNeighbor, nextMatchR, nextMatchG, nextMatchB,
                                            !alreadyConverted, lab2);
                                    double costMatch = colorDistance(labCurrent, matchR, matchG, matchB,
                                            !alreadyConverted, lab2);
                                    double costR = colorDistance(labCurrent, newR, prevG, prevB, !alreadyConverted, lab2);
                                    double costG = colorDistance(labCurrent, prevR, newG, prevB, !alreadyConverted, lab2);
                                    double costB = colorDistance(labCurrent, prevR, prevG, newB, !alreadyConverted, lab2);
                                    candidateCosts[0] = costMatch + nextCost;
                                    candidateCosts[1] = costR + nextCost;
                                    candidateCosts[2] = costG + nextCost;
                                    candidateCosts[3] = costB + nextCost;
                                    // Next-pixel edits keep the current option's low two bits and
                                    // take their top six bits from the next source pixel, the same
                                    // carry rule newR uses.
                                    candidateCosts[4] = costMatch + colorDistance(labNeighbor,
                                            matchR & 3 | nextKeepR & 0xfc, matchG, matchB, !alreadyConverted, lab4);
                                    candidateCosts[5] = costR + colorDistance(labNeighbor, newR & 3 | nextKeepR & 0xfc,
                                            prevG, prevB, !alreadyConverted, lab4);
                                    candidateCosts[6] = costG + colorDistance(labNeighbor, prevR & 3 | nextKeepR & 0xfc,
                                            newG, prevB, !alreadyConverted, lab4);
                                    candidateCosts[7] = costB + colorDistance(labNeighbor, prevR & 3 | nextKeepR & 0xfc,
                                            prevG, newB, !alreadyConverted, lab4);
                                    candidateCosts[8] = costMatch + colorDistance(labNeighbor, matchR,
                                            matchG & 3 | nextKeepG & 0xfc, matchB, !alreadyConverted, lab4);
                                    candidateCosts[9] = costR + colorDistance(labNeighbor, newR,
                                            prevG & 3 | nextKeepG & 0xfc, prevB, !alreadyConverted, lab4);
                                    candidateCosts[10] = costG + colorDistance(labNeighbor, prevR,
                                            newG & 3 | nextKeepG & 0xfc, prevB, !alreadyConverted, lab4);
                                    candidateCosts[11] = costB + colorDistance(labNeighbor, prevR,
                                            prevG & 3 | nextKeepG & 0xfc, newB, !alreadyConverted, lab4);
                                    candidateCosts[12] = costMatch + colorDistance(labNeighbor, matchR, matchG,
                                            matchB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab4);
                                    candidateCosts[13] = costR + colorDistance(labNeighbor, newR, prevG,
                                            prevB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab4);
                                    candidateCosts[14] = costG + colorDistance(labNeighbor, prevR, newG,
                                            prevB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab4);
                                    candidateCosts[15] = costB + colorDistance(labNeighbor, prevR, prevG,
                                            newB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab4);
                                    // This scan covers 64 palette entries (slots 48 to 239)
                                    // whatever paletteSize is.
                                    for (int index = 0; index < 64; index++) {
                                        double paletteCost = colorDistance(labCurrent, palette[3 * index],
                                                palette[3 * index + 1], palette[3 * index + 2], !alreadyConverted, lab2);
                                        candidateCosts[48 + 3 * index] = paletteCost + colorDistance(labNeighbor,
                                                palette[3 * index] & 3 | nextKeepR & 0xfc, palette[3 * index + 1],
                                                palette[3 * index + 2], !alreadyConverted, lab2);
                                        candidateCosts[49 + 3 * index] = paletteCost + colorDistance(labNeighbor,
                                                palette[3 * index], palette[3 * index + 1] & 3 | nextKeepG & 0xfc,
                                                palette[3 * index + 2], !alreadyConverted, lab2);
                                        candidateCosts[50 + 3 * index] = paletteCost + colorDistance(labNeighbor,
                                                palette[3 * index], palette[3 * index + 1],
                                                palette[3 * index + 2] & 3 | nextKeepB & 0xfc, !alreadyConverted, lab2);
                                    }
                                } else {
                                    double nextCost = colorDistance(nextR, nextG, nextB, nextMatchR, nextMatchG,
                                            nextMatchB, !alreadyConverted, lab1, lab2);
                                    double costMatch = colorDistance(red, green, blue, matchR, matchG, matchB,
                                            !alreadyConverted, lab1, lab2);
                                    double costR = colorDistance(red, green, blue, newR, prevG, prevB,
                                            !alreadyConverted, lab1, lab2);
                                    double costG = colorDistance(red, green, blue, prevR, newG, prevB,
                                            !alreadyConverted, lab1, lab2);
                                    double costB = colorDistance(red, green, blue, prevR, prevG, newB,
                                            !alreadyConverted, lab1, lab2);
                                    candidateCosts[0] = costMatch + nextCost;
                                    candidateCosts[1] = costR + nextCost;
                                    candidateCosts[2] = costG + nextCost;
                                    candidateCosts[3] = costB + nextCost;
                                    candidateCosts[4] = costMatch + colorDistance(nextR, nextG, nextB,
                                            matchR & 3 | nextKeepR & 0xfc, matchG, matchB, !alreadyConverted, lab3,
                                            lab4);
                                    candidateCosts[5] = costR + colorDistance(nextR, nextG, nextB,
                                            newR & 3 | nextKeepR & 0xfc, prevG, prevB, !alreadyConverted, lab3, lab4);
                                    candidateCosts[6] = costG + colorDistance(nextR, nextG, nextB,
                                            prevR & 3 | nextKeepR & 0xfc, newG, prevB, !alreadyConverted, lab3, lab4);
                                    candidateCosts[7] = costB + colorDistance(nextR, nextG, nextB,
                                            prevR & 3 | nextKeepR & 0xfc, prevG, newB, !alreadyConverted, lab3, lab4);
                                    candidateCosts[8] = costMatch + colorDistance(nextR, nextG, nextB, matchR,
                                            matchG & 3 | nextKeepG & 0xfc, matchB, !alreadyConverted, lab3, lab4);
                                    candidateCosts[9] = costR + colorDistance(nextR, nextG, nextB, newR,
                                            prevG & 3 | nextKeepG & 0xfc, prevB, !alreadyConverted, lab3, lab4);
                                    candidateCosts[10] = costG + colorDistance(nextR, nextG, nextB, prevR,
                                            newG & 3 | nextKeepG & 0xfc, prevB, !alreadyConverted, lab3, lab4);
                                    candidateCosts[11] = costB + colorDistance(nextR, nextG, nextB, prevR,
                                            prevG & 3 | nextKeepG & 0xfc, newB, !alreadyConverted, lab3, lab4);
                                    candidateCosts[12] = costMatch + colorDistance(nextR, nextG, nextB, matchR, matchG,
                                            matchB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab3, lab4);
                                    candidateCosts[13] = costR + colorDistance(nextR, nextG, nextB, newR, prevG,
                                            prevB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab3, lab4);
                                    candidateCosts[14] = costG + colorDistance(nextR, nextG, nextB, prevR, newG,
                                            prevB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab3, lab4);
                                    candidateCosts[15] = costB + colorDistance(nextR, nextG, nextB, prevR, prevG,
                                            newB & 3 | nextKeepB & 0xfc, !alreadyConverted, lab3, lab4);
                                    for (int index = 0; index < 64; index++) {
                                        double paletteCost = colorDistance(red, green, blue, palette[3 * index],
                                                palette[3 * index + 1], palette[3 * index + 2], !alreadyConverted, lab1,
                                                lab2);
                                        candidateCosts[48 + 3 * index] = paletteCost + colorDistance(nextR, nextG, nextB,
                                                palette[3 * index] & 3 | nextKeepR & 0xfc, palette[3 * index + 1],
                                                palette[3 * index + 2], !alreadyConverted, lab1, lab2);
                                        candidateCosts[49 + 3 * index] = paletteCost + colorDistance(nextR, nextG, nextB,
                                                palette[3 * index], palette[3 * index + 1] & 3 | nextKeepG & 0xfc,
                                                palette[3 * index + 2], !alreadyConverted, lab1, lab2);
                                        candidateCosts[50 + 3 * index] = paletteCost + colorDistance(nextR, nextG, nextB,
                                                palette[3 * index], palette[3 * index + 1],
                                                palette[3 * index + 2] & 3 | nextKeepB & 0xfc, !alreadyConverted, lab1,
                                                lab2);
                                    }
                                }
                            } else {
                                // Here, with alpha or in HAM10, next-pixel edits take the
                                // next source channel whole.
                                int nextKeepR = nextR;
                                int nextKeepG = nextG;
                                int nextKeepB = nextB;
                                int nextMatch;
                                if (gridColumns == 1) {
                                    nextMatch = nearestIndexWithFlag(nextR, nextG, nextB, paletteL, paletteA, paletteB,
                                            !alreadyConverted, lab1, lab2);
                                } else {
                                    nextMatch = nearestRgbIndex(nextR, nextG, nextB, palette, !alreadyConverted, lab1,
                                            lab2);
                                }
                                double nextCost = colorDistance(nextR, nextG, nextB, palette[3 * nextMatch],
                                        palette[3 * nextMatch + 1], palette[3 * nextMatch + 2], !alreadyConverted, lab1,
                                        lab2);
                                double costMatch = colorDistance(red, green, blue, matchR, matchG, matchB,
                                        !alreadyConverted, lab1, lab2);
                                double costR = colorDistance(red, green, blue, newR, prevG, prevB, !alreadyConverted,
                                        lab1, lab2);
                                double costG = colorDistance(red, green, blue, prevR, newG, prevB, !alreadyConverted,
                                        lab1, lab2);
                                double costB = colorDistance(red, green, blue, prevR, prevG, newB, !alreadyConverted,
                                        lab1, lab2);
                                candidateCosts[0] = costMatch + nextCost;
                                candidateCosts[1] = costR + nextCost;
                                candidateCosts[2] = costG + nextCost;
                                candidateCosts[3] = costB + nextCost;
                                candidateCosts[4] = costMatch + colorDistance(nextR, nextG, nextB, nextKeepR, matchG,
                                        matchB, !alreadyConverted, lab3, lab4);
                                candidateCosts[5] = costR + colorDistance(nextR, nextG, nextB, nextKeepR, prevG, prevB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[6] = costG + colorDistance(nextR, nextG, nextB, nextKeepR, newG, prevB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[7] = costB + colorDistance(nextR, nextG, nextB, nextKeepR, prevG, newB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[8] = costMatch + colorDistance(nextR, nextG, nextB, matchR, nextKeepG,
                                        matchB, !alreadyConverted, lab3, lab4);
                                candidateCosts[9] = costR + colorDistance(nextR, nextG, nextB, newR, nextKeepG, prevB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[10] = costG + colorDistance(nextR, nextG, nextB, prevR, nextKeepG, prevB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[11] = costB + colorDistance(nextR, nextG, nextB, prevR, nextKeepG, newB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[12] = costMatch + colorDistance(nextR, nextG, nextB, matchR, matchG,
                                        nextKeepB, !alreadyConverted, lab3, lab4);
                                candidateCosts[13] = costR + colorDistance(nextR, nextG, nextB, newR, prevG, nextKeepB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[14] = costG + colorDistance(nextR, nextG, nextB, prevR, newG, nextKeepB,
                                        !alreadyConverted, lab3, lab4);
                                candidateCosts[15] = costB + colorDistance(nextR, nextG, nextB, prevR, prevG, nextKeepB,
                                        !alreadyConverted, lab3, lab4);
                                // Without alpha this covers 256 entries and reaches slot 48 + 3 *
                                // 255 + 2 = 815, so candidateCosts needs at least 816 slots here.
                                for (int index = 0; index < (alphaEnabled ? 64 : 256); index++) {
                                    double paletteCost = colorDistance(red, green, blue, palette[3 * index],
                                            palette[3 * index + 1], palette[3 * index + 2], !alreadyConverted, lab1,
                                            lab2);
                                    candidateCosts[48 + 3 * index] = paletteCost + colorDistance(nextR, nextG, nextB,
                                            nextKeepR, palette[3 * index + 1], palette[3 * index + 2],
                                            !alreadyConverted, lab1, lab2);
                                    candidateCosts[49 + 3 * index] = paletteCost + colorDistance(nextR, nextG, nextB,
                                            palette[3 * index], nextKeepG, palette[3 * index + 2], !alreadyConverted,
                                            lab1, lab2);
                                    candidateCosts[50 + 3 * index] = paletteCost + colorDistance(nextR, nextG, nextB,
                                            palette[3 * index], palette[3 * index + 1], nextKeepB, !alreadyConverted,
                                            lab1, lab2);
                                }
                            }
                        } else {
                            // Costs for the next pixel are measured from its quantized colour,
                            // while its nearest palette entry is searched from the raw colour.
                            int quantNextR = ham6 ? quantizeChannel(nextR) : nextR;
                            int quantNextG = ham6 ? quantizeChannel(nextG) : nextG;
                            int quantNextB = ham6 ? quantizeChannel(nextB) : nextB;
                            int nextMatch;
                            if (gridColumns == 1) {
                                nextMatch = nearestIndexWithFlag(nextR, nextG, nextB, paletteL, paletteA, paletteB,
                                        !alreadyConverted, lab1, lab2);
                            } else {
                                nextMatch = nearestRgbIndex(nextR, nextG, nextB, palette, !alreadyConverted, lab1, lab2);
                            }
                            int nextMatchR = palette[3 * nextMatch];
                            int nextMatchG = palette[3 * nextMatch + 1];
                            int nextMatchB = palette[3 * nextMatch + 2];
                            if (gridColumns != 1) {
                                double nextCost = colorDistance(quantNextR, quantNextG, quantNextB, nextMatchR,
                                        nextMatchG, nextMatchB, !alreadyConverted, lab1, lab2);
                                double costMatch = colorDistance(newR, newG, newB, matchR, matchG, matchB,
                                        !alreadyConverted, lab1, lab2);
                                double costR = colorDistance(newR, newG, newB, newR, prevG, prevB, !alreadyConverted,
                                        lab1, lab2);
                                double costG = colorDistance(newR, newG, newB, prevR, newG, prevB, !alreadyConverted,
                                        lab1, lab2);
                                double costB = colorDistance(newR, newG, newB, prevR, prevG, newB, !alreadyConverted,
                                        lab1, lab2);
                                candidateCosts[0] = costMatch + nextCost;
                                candidateCosts[1] = costR + nextCost;
                                candidateCosts[2] = costG + nextCost;
                                candidateCosts[3] = costB + nextCost;
                                candidateCosts[4] = costMatch + colorDistance(quantNextR, quantNextG, quantNextB,
                                        quantNextR, matchG, matchB, !alreadyConverted, lab3, lab4);
                                candidateCosts[5] = costR + colorDistance(quantNextR, quantNextG, quantNextB,
                                        quantNextR, prevG, prevB, !alreadyConverted, lab3, lab4);
                                candidateCosts[6] = costG + colorDistance(quantNextR, quantNextG, quantNextB,
                                        quantNextR, newG, prevB, !alreadyConverted, lab3, lab4);
                                candidateCosts[7] = costB + colorDistance(quantNextR, quantNextG, quantNextB,
                                        quantNextR, prevG, newB, !alreadyConverted, lab3, lab4);
                                candidateCosts[8] = costMatch + colorDistance(quantNextR, quantNextG, quantNextB,
                                        matchR, quantNextG, matchB, !alreadyConverted, lab3, lab4);
                                candidateCosts[9] = costR + colorDistance(quantNextR, quantNextG, quantNextB, newR,
                                        quantNextG, prevB, !alreadyConverted, lab3, lab4);
                                candidateCosts[10] = costG + colorDistance(quantNextR, quantNextG, quantNextB, prevR,
                                        quantNextG, prevB, !alreadyConverted, lab3, lab4);
                                candidateCosts[11] = costB + colorDistance(quantNextR, quantNextG, quantNextB, prevR,
                                        quantNextG, newB, !alreadyConverted, lab3, lab4);
                                candidateCosts[12] = costMatch + colorDistance(quantNextR, quantNextG, quantNextB,
                                        matchR, matchG, quantNextB, !alreadyConverted, lab3, lab4);
                                candidateCosts[13] = costR + colorDistance(quantNextR, quantNextG, quantNextB, newR,
                                        prevG, quantNextB, !alreadyConverted, lab3, lab4);
                                candidateCosts[14] = costG + colorDistance(quantNextR, quantNextG, quantNextB, prevR,
                                        newG, quantNextB, !alreadyConverted, lab3, lab4);
                                candidateCosts[15] = costB + colorDistance(quantNextR, quantNextG, quantNextB, prevR,
                                        prevG, quantNextB, !alreadyConverted, lab3, lab4);
                                // Only the first 16 palette entries are scored here, which matches
                                // candidateCount 96 (48 + 3 * 16).
                                for (int index = 0; index < 16; index++) {
                                    double paletteCost = colorDistance(newR, newG, newB, palette[3 * index],
                                            palette[3 * index + 1], palette[3 * index + 2], !alreadyConverted, lab1,
                                            lab2);
                                    candidateCosts[48 + 3 * index] = paletteCost + colorDistance(quantNextR, quantNextG,
                                            quantNextB, quantNextR, palette[3 * index + 1], palette[3 * index + 2],
                                            !alreadyConverted, lab1, lab2);
                                    candidateCosts[49 + 3 * index] = paletteCost + colorDistance(quantNextR, quantNextG,
                                            quantNextB, palette[3 * index], quantNextG, palette[3 * index + 2],
                                            !alreadyConverted, lab1, lab2);
                                    candidateCosts[50 + 3 * index] = paletteCost + colorDistance(quantNextR, quantNextG,
                                            quantNextB, palette[3 * index], palette[3 * index + 1], quantNextB,
                                            !alreadyConverted, lab1, lab2);
                                }
                            } else {
                                toLab(newR, newG, newB, labCurrent);
                                toLab(quantNextR, quantNextG, quantNextB, labNeighbor);
                                double nextCost = colorDistance(labNeighbor, nextMatchR, nextMatchG, nextMatchB,
                                        !alreadyConverted, lab2);
                                double costMatch = colorDistance(labCurrent, matchR, matchG, matchB, !alreadyConverted,
                                        lab2);
                                double costR = colorDistance(labCurrent, newR, prevG, prevB, !alreadyConverted, lab2);
                                double costG = colorDistance(labCurrent, prevR, newG, prevB, !alreadyConverted, lab2);
                                double costB = colorDistance(labCurrent, prevR, prevG, newB, !alreadyConverted, lab2);
                                candidateCosts[0] = costMatch + nextCost;
                                candidateCosts[1] = costR + nextCost;
                                candidateCosts[2] = costG + nextCost;
                                candidateCosts[3] = costB + nextCost;
                                candidateCosts[4] = costMatch + colorDistance(labNeighbor, quantNextR, matchG, matchB,
                                        !alreadyConverted, lab4);
                                candidateCosts[5] = costR + colorDistance(labNeighbor, quantNextR, prevG, prevB,
                                        !alreadyConverted, lab4);
                                candidateCosts[6] = costG + colorDistance(labNeighbor, quantNextR, newG, prevB,
                                        !alreadyConverted, lab4);
                                candidateCosts[7] = costB + colorDistance(labNeighbor, quantNextR, prevG, newB,
                                        !alreadyConverted, lab4);
                                candidateCosts[8] = costMatch + colorDistance(labNeighbor, matchR, quantNextG, matchB,
                                        !alreadyConverted, lab4);
                                candidateCosts[9] = costR + colorDistance(labNeighbor, newR, quantNextG, prevB,
                                        !alreadyConverted, lab4);
                                candidateCosts[10] = costG + colorDistance(labNeighbor, prevR, quantNextG, prevB,
                                        !alreadyConverted, lab4);
                                candidateCosts[11] = costB + colorDistance(labNeighbor, prevR, quantNextG, newB,
                                        !alreadyConverted, lab4);
                                candidateCosts[12] = costMatch + colorDistance(labNeighbor, matchR, matchG, quantNextB,
                                        !alreadyConverted, lab4);
                                candidateCosts[13] = costR + colorDistance(labNeighbor, newR, prevG, quantNextB,
                                        !alreadyConverted, lab4);
                                candidateCosts[14] = costG + colorDistance(labNeighbor, prevR, newG, quantNextB,
                                        !alreadyConverted, lab4);
                                candidateCosts[15] = costB + colorDistance(labNeighbor, prevR, prevG, quantNextB,
                                        !alreadyConverted, lab4);
                                // With triple on a flat run, the palette slots keep the reset
                                // cost, so only slots 0 to 15 can be chosen.
                                if (!triple || flatRun == 0) {
                                    for (int index = 0; index < 16; index++) {
                                        double paletteCost = colorDistance(labCurrent, palette[3 * index],
                                                palette[3 * index + 1], palette[3 * index + 2], !alreadyConverted, lab2);
                                        candidateCosts[48 + 3 * index] = paletteCost + colorDistance(labNeighbor,
                                                quantNextR, palette[3 * index + 1], palette[3 * index + 2],
                                                !alreadyConverted, lab2);
                                        candidateCosts[49 + 3 * index] = paletteCost + colorDistance(labNeighbor,
                                                palette[3 * index], quantNextG, palette[3 * index + 2],
                                                !alreadyConverted, lab2);
                                        candidateCosts[50 + 3 * index] = paletteCost + colorDistance(labNeighbor,
                                                palette[3 * index], palette[3 * index + 1], quantNextB,
                                                !alreadyConverted, lab2);
                                    }
                                }
                            }
                        }
                    }
                    // The first column may only take a palette colour
                    if (x == 0 && !keepRatio) {
                        // Column 0 has no left output, so slots whose current part is a channel
                        // edit are blocked. These are residues below 7 of 23, below 48 of 64 and
                        // below 3 of 67. In the flat layouts every slot except 0, 4, 8, ..., 44 is
                        // blocked, including all palette slots from 48 up.
                        if (ham6 && (triple || quadruple)) {
                            if (!traced && !extendedTriple) {
                                for (int index = 0; index < candidateCosts.length; index++) {
                                    if (index % 23 < 7) {
                                        candidateCosts[index] = 9.99999999E08;
                                    }
                                }
                            } else {
                                for (int index = 0; index < candidateCosts.length; index++) {
                                    if (index % 64 < 48) {
                                        candidateCosts[index] = 9.99999999E08;
                                    }
                                }
                            }
                        } else if (ham8 && triple && !ciedeEnabled) {
                            for (int index = 0; index < candidateCosts.length; index++) {
                                if (index % 67 < 3) {
                                    candidateCosts[index] = 9.99999999E08;
                                }
                            }
                        } else {
                            for (int index = 1; index < candidateCosts.length; index++) {
                                if (index % 4 != 0 && index < 48 || index >= 48) {
                                    candidateCosts[index] = 9.99999999E08;
                                }
                            }
                        }
                    }
                    int choice = 0;
                    int channelChanged = 0;
                    int paletteChanged = 0;
                    // searchCount is 4 unless CIEDE is on or a tiled layout is active
                    // (HAM6 turbo triple, traced or extended triple, or triple or quadruple in HAM6 or
                    // HAM8). Without look-ahead only slots 0 to 3 are filled. CIEDE
                    // sends those modes to the one-pixel look-ahead, whose
                    // candidateCount slots are then searched. The strict < keeps the lowest slot
                    // among equal costs.
                    int searchCount = !ciedeEnabled && (!ham6 || !turboTriple)
                            && (!ham6 || !traced && !extendedTriple)
                            && (!ham6 && !ham8 || !triple && !quadruple) ? 4 : candidateCount;
                    for (int candidate = 0; candidate < searchCount; candidate++) {
                        if (candidateCosts[candidate] < candidateCosts[choice]) {
                            // ham5 filters winners without reordering them. With
                            // CIEDE or a flat run, slots 1, 2 and 4 to 11 are never
                            // taken, nor is any slot below 48 with remainder 1 or 2 mod 4. On a
                            // non-flat run without CIEDE, any slot with remainder 1 or
                            // 2 is skipped, such as 49. A skipped slot leaves choice unchanged, so
                            // later slots are still compared against the current choice.
                            if (ham5 && (ciedeEnabled || flatRun != 0) && (candidate >= 48
                                    || candidate < 48 && candidate % 4 != 1 && candidate % 4 != 2
                                            && (candidate <= 3 || candidate >= 12))) {
                                choice = candidate;
                            } else if (ham5 && !ciedeEnabled && flatRun == 0 && candidate % 4 != 1
                                    && candidate % 4 != 2) {
                                choice = candidate;
                            } else if (!ham5) {
                                choice = candidate;
                            }
                        }
                    }
                    // These are taken before the mapping below can move newR by 17 or set it to a
                    // level, so the retry tests compare against the pre-choice value. In alternate
                    // mode without alpha, only the top six bits count.
                    int baseR;
                    int baseG;
                    int baseB;
                    if (ham8 && !alphaEnabled) {
                        baseR = newR & 0xfc;
                        baseG = newG & 0xfc;
                        baseB = newB & 0xfc;
                    } else {
                        baseR = newR;
                        baseG = newG;
                        baseB = newB;
                    }
                    // rawChoice keeps the slot from before the mapping, because retry reason 2
                    // reads the whole path. In the 2116-slot layout, rawChoice % 23 is the current
                    // kind, rawChoice / 23 % 23 is the next pixel's kind and rawChoice / 529 is
                    // the block. Kinds of 7 or more are palette entries, and block 3 is the
                    // nearest palette colour for the pixel after that.
                    int rawChoice = choice;
                    // Map the winning candidate slot back to a channel change (1-3) or a palette colour (0)
                    if (!ham6 && !ham8 || !triple && !quadruple && !turboTriple && !traced && !extendedTriple
                            || flatRun != 0 || ham8 && ciedeEnabled) {
                        // Slots 16 to 31 brighten all three channels by 17, and slots 32 to 47
                        // darken them by 17, each kept within 0 to 255. Slots 4 to 15 leave the
                        // channels unchanged. choice % 4 then picks the edit. For slot 48 + 3 * i
                        // + c the palette index is i: slot 53 gives (5 - 2) / 3 = 1.
                        if (choice > 3 && choice < 48) {
                            if (choice >= 16 && choice <= 31) {
                                newR = newR <= 238 ? newR + 17 : newR;
                                newG = newG <= 238 ? newG + 17 : newG;
                                newB = newB <= 238 ? newB + 17 : newB;
                            }
                            if (choice >= 32) {
                                newR = newR >= 17 ? newR - 17 : newR;
                                newG = newG >= 17 ? newG - 17 : newG;
                                newB = newB >= 17 ? newB - 17 : newB;
                            }
                            choice %= 4;
                        }
                        if (choice >= 48) {
                            choice -= 48;
                            int paletteIndex = (choice - choice % 3) / 3;
                            matchR = palette[3 * paletteIndex];
                            matchG = palette[3 * paletteIndex + 1];
                            matchB = palette[3 * paletteIndex + 2];
                            if (match != paletteIndex) {
                                paletteChanged = 1;
                            }
                            match = paletteIndex;
                            choice = 0;
                        }
                    } else if (ham6 && triple && (traced || extendedTriple)) {
                        // Every block and tile size in these layouts is a multiple of 64 (1472 =
                        // 23 * 64, 4096 = 64 * 64), so choice % 64 is always the current pixel's
                        // slot. The rest of the winning path only steered the choice and is
                        // dropped. Slot 29, for example, sets blue (29 % 3 = 2) to 29 / 3 * 17 =
                        // 153.
                        int slot = choice % 64;
                        if (slot < 48) {
                            if (slot % 3 == 0) {
                                choice = 1;
                                int level = slot / 3 * 17;
                                if (level != newR) {
                                    channelChanged = 1;
                                }
                                newR = level;
                            } else if (slot % 3 == 1) {
                                choice = 2;
                                int level = slot / 3 * 17;
                                if (level != newG) {
                                    channelChanged = 1;
                                }
                                newG = level;
                            } else if (slot % 3 == 2) {
                                choice = 3;
                                int level = slot / 3 * 17;
                                if (level != newB) {
                                    channelChanged = 1;
                                }
                                newB = level;
                            }
                        } else if (slot >= 48) {
                            int paletteIndex = slot - 48;
                            matchR = palette[3 * paletteIndex];
                            matchG = palette[3 * paletteIndex + 1];
                            matchB = palette[3 * paletteIndex + 2];
                            if (match != paletteIndex) {
                                paletteChanged = 1;
                            }
                            match = paletteIndex;
                            choice = 0;
                        }
                    } else if (ham6 && (triple || quadruple)) {
                        // In the turbo triple, triple and quadruple layouts the sizes 92, 529 and 12167
                        // are all multiples of 23, so choice % 23 is the current pixel's kind.
                        // Kinds 3 to 6 apply the 17-step red or blue variants and count as a
                        // changed channel.
                        int slot = choice % 23;
                        if (slot == 0) {
                            choice = 1;
                        } else if (slot == 1) {
                            choice = 2;
                        } else if (slot == 2) {
                            choice = 3;
                        } else if (slot == 3) {
                            choice = 1;
                            newR = newRLow;
                            channelChanged = 1;
                        } else if (slot == 4) {
                            choice = 3;
                            newB = newBLow;
                            channelChanged = 1;
                        } else if (slot == 5) {
                            choice = 1;
                            newR = newRHigh;
                            channelChanged = 1;
                        } else if (slot == 6) {
                            choice = 3;
                            newB = newBHigh;
                            channelChanged = 1;
                        } else if (slot >= 7) {
                            int paletteIndex = slot - 7;
                            matchR = palette[3 * paletteIndex];
                            matchG = palette[3 * paletteIndex + 1];
                            matchB = palette[3 * paletteIndex + 2];
                            if (match != paletteIndex) {
                                paletteChanged = 1;
                            }
                            match = paletteIndex;
                            choice = 0;
                        }
                    } else if (ham8 & (triple || quadruple)) {
                        // 268 and 4489 are multiples of 67, so choice % 67 is the current pixel's
                        // kind in both HAM8 look-ahead layouts.
                        int slot = choice % 67;
                        if (slot == 0) {
                            choice = 1;
                        } else if (slot == 1) {
                            choice = 2;
                        } else if (slot == 2) {
                            choice = 3;
                        } else if (slot >= 3) {
                            int paletteIndex = slot - 3;
                            matchR = palette[3 * paletteIndex];
                            matchG = palette[3 * paletteIndex + 1];
                            matchB = palette[3 * paletteIndex + 2];
                            if (match != paletteIndex) {
                                paletteChanged = 1;
                            }
                            match = paletteIndex;
                            choice = 0;
                        }
                    }
                    // gridRows overrides the cost search and always forces a channel edit.
                    // gridRows 3 cycles R, G, B by row. Otherwise columns cycle R, G, B, G,
                    // which becomes B, G, R, G on odd rows unless gridRows is 1. newR to newB
                    // keep the values chosen above.
                    if (ham6 && gridRows != 0) {
                        if (gridRows == 3) {
                            switch (row % 3) {
                                case 0:
                                    choice = 1;
                                    break;
                                case 1:
                                    choice = 2;
                                    break;
                                case 2:
                                    choice = 3;
                                    break;
                                default:
                                    break;
                            }
                        } else if (row % 2 != 0 && gridRows != 1) {
                            switch (x % 4) {
                                case 0:
                                    choice = 3;
                                    break;
                                case 1:
                                    choice = 2;
                                    break;
                                case 2:
                                    choice = 1;
                                    break;
                                case 3:
                                    choice = 2;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (x % 4) {
                                case 0:
                                    choice = 1;
                                    break;
                                case 1:
                                    choice = 2;
                                    break;
                                case 2:
                                    choice = 3;
                                    break;
                                case 3:
                                    choice = 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Detects runs that should be redone and rewinds x to the start of such a run
                    if ((ham6 || alphaEnabled) && x >= 1) {
                        outR = 0;
                        outG = 0;
                        outB = 0;
                        if (!ham6 && !alphaEnabled) {
                            if (ham8) {
                                if (choice == 0) {
                                    outR = matchR & 0xfc;
                                    outG = matchG & 0xfc;
                                    outB = matchB & 0xfc;
                                } else if (choice == 1) {
                                    outR = newR & 0xfc;
                                    outG = prevG & 0xfc;
                                    outB = prevB & 0xfc;
                                } else if (choice == 2) {
                                    outR = prevR & 0xfc;
                                    outG = newG & 0xfc;
                                    outB = prevB & 0xfc;
                                } else if (choice == 3) {
                                    outR = prevR & 0xfc;
                                    outG = prevG & 0xfc;
                                    outB = newB & 0xfc;
                                }
                            }
                        } else if (choice == 0) {
                            outR = matchR;
                            outG = matchG;
                            outB = matchB;
                        } else if (choice == 1) {
                            outR = newR;
                            outG = prevG;
                            outB = prevB;
                        } else if (choice == 2) {
                            outR = prevR;
                            outG = newG;
                            outB = prevB;
                        } else if (choice == 3) {
                            outR = prevR;
                            outG = prevG;
                            outB = newB;
                        }
                        // With prevR to prevB, this left source pixel tells whether the left
                        // output already differed from its source in a given channel.
                        int leftRgb = inputImage.getRGB(x > 0 ? x - 1 : x, row);
                        int leftR = leftRgb >> 16 & 0xff;
                        int leftG = leftRgb >> 8 & 0xff;
                        int leftB = leftRgb & 0xff;
                        int mismatch = 0;
                        // mismatch marks two consecutive edits of the same channel where another
                        // channel of the output is off its base while the left output's matching
                        // channel differs from the left source.
                        if (choice == lastChoice) {
                            if (choice == 1 && (outG != baseG && prevG != leftG || outB != baseB && prevB != leftB)) {
                                mismatch = 1;
                            }
                            if (choice == 3 && (outG != baseG && prevG != leftG || outR != baseR && prevR != leftR)) {
                                mismatch = 1;
                            }
                            if (choice == 2 && (outR != baseR && prevR != leftR || outB != baseB && prevB != leftB)) {
                                mismatch = 1;
                            }
                        }
                        // Every trigger needs gridColumns 1 and a column other than the last. As a
                        // result, a run still open at the last column is closed there unless a
                        // replay is already under way. Reason 1 fires when the output equals the
                        // left output yet is off the base colour; the run opens at x. Reason 2
                        // fires for the triple layout in three cases: a palette path with block 3,
                        // a red-only output while green and blue were wanted, or a palette pick
                        // whose green misses newG. That run opens at x + 1.
                        if (x != width - 1 && gridColumns == 1 && (distanceMode >= 2 || aggressiveRuns) && !alreadyConverted
                                && gridRows == 0 && outR == prevR && outG == prevG && outB == prevB
                                && (outR != baseR || outG != baseG || outB != baseB)) {
                            if (retryStart == -1) {
                                retryStart = x;
                            }
                            retryReason = 1;
                        } else if (x != width - 1 && gridColumns == 1 && (distanceMode >= 2 || aggressiveRuns)
                                && !alreadyConverted && gridRows == 0 && ham6 && triple && flatRun == 0
                                && rawChoice % 23 >= 7 && rawChoice / 23 % 23 >= 7 && rawChoice / 529 % 4 == 3) {
                            if (retryStart == -1) {
                                retryStart = x + 1;
                            }
                            retryReason = 2;
                        } else if (x != width - 1 && gridColumns == 1 && distanceMode >= 3 && !alreadyConverted
                                && gridRows == 0 && ham6 && triple && flatRun == 0 && outR != 0 && outG == 0
                                && outB == 0 && newG != 0 && newB != 0) {
                            if (retryStart == -1) {
                                retryStart = x + 1;
                            }
                            retryReason = 2;
                        } else if (x != width - 1 && gridColumns == 1 && distanceMode >= 3 && !alreadyConverted
                                && gridRows == 0 && ham6 && triple && flatRun == 0 && choice == 0
                                && outG != newG) {
                            if (retryStart == -1) {
                                retryStart = x + 1;
                            }
                            retryReason = 2;
                        } else if (alphaEnabled && mismatch != 0 && x > 1 && x != width - 1 && gridColumns == 1
                                && (distanceMode >= 2 || aggressiveRuns) && !alreadyConverted && gridRows == 0
                                && choice == lastChoice && dominantChannel(outR, outG, outB, red, green, blue) != choice
                                && dominantChannel(prevR, prevG, prevB, leftR, leftG, leftB) != choice) {
                            if (retryStart == -1) {
                                retryStart = x;
                            }
                            retryReason = 3;
                        } else if (!alreadyConverted && retryStart != -1) {
                            // A run ends at x. It ends at x + 1 instead for a reason-2 run that
                            // closes on a palette pick whose red and green both differ from the
                            // base. alreadyConverted then turns every retry test off, and x is
                            // rewound so that after the loop's increment work resumes one column
                            // before the run. For example, retryStart 10 gives x = 8, and the next
                            // pixel is 9. retryStart is always at least 1, so the next column is
                            // never below 0.
                            if (retryReason == 2 && choice == 0 && outR != baseR && outG != baseG) {
                                retryEnd = x + 1;
                            } else {
                                retryEnd = x;
                            }
                            alreadyConverted = true;
                            x = retryStart - 2;
                            skipWrite = 1;
                        }
                        // This compares the x that may just have been rewound. Clearing the state
                        // on the column before retryEnd turns the retry tests back on for the rest
                        // of the row.
                        if (x == retryEnd - 1) {
                            retryStart = -1;
                            retryEnd = -1;
                            alreadyConverted = false;
                        }
                    }
                    if (skipWrite == 0) {
                        // outR to outB were set in the retry block for this pixel; ham6
                        // and x >= 2 guarantee that block ran. When an edit reproduces both the
                        // left output and the unchanged base, the edited channel cycles with the
                        // column: x = 5 gives choice 3.
                        if (this.preserveColors && ham6 && x >= 2 && choice != 0 && outR == prevR && outG == prevG
                                && outB == prevB && outR == newR && outG == newG && outB == newB) {
                            choice = x % 3 + 1;
                        }
                        if (choice == 0) {
                            rgb = 0xff000000 | matchR << 16 | matchG << 8 | matchB << 0;
                            if (paletteChanged == 0) {
                                // The marker colour separates palette picks from edits and shows
                                // whether the pick left the nearest match or the channel left its
                                // source value. Green edits always use the same marker.
                                outputImages[0].setRGB(x, row, -16777216);
                            } else {
                                outputImages[0].setRGB(x, row, -12303292);
                            }
                            if (ham6 || ham8) {
                                // Palette picks record the entry index. Only ham6 and
                                // ham8 write indexMap, so ham10 on its own leaves
                                // those cells untouched.
                                indexMap[x][row] = match;
                            }
                            // The recorded error always passes true as the flag, independent of
                            // alreadyConverted, and is truncated to int. maxError tracks the
                            // largest recorded value.
                            errorMap[x][row] = (int) colorDistance(red, green, blue, matchR, matchG, matchB, true,
                                    lab1, lab2);
                            if (errorMap[x][row] > maxError) {
                                maxError = errorMap[x][row];
                            }
                            lastChoice = 0;
                        } else if (choice == 1) {
                            rgb = 0xff000000 | newR << 16 | prevG << 8 | prevB << 0;
                            if (channelChanged == 0) {
                                outputImages[0].setRGB(x, row, -65536);
                            } else {
                                outputImages[0].setRGB(x, row, -34953);
                            }
                            // Channel edits are stored as a tag plus a value. In ham6 the
                            // tag is 0x20, 0x30 or 0x10 with the low nibble; for a level 17 * k
                            // that nibble is k, so 170 gives 0x2A. In HAM8 the tag is
                            // 0x80, 0xC0 or 0x40 with the top six bits of the level rounded as the
                            // row is decoded, so 203 rounds to 204, and 204 >>> 2 = 51 gives 0xB3.
                            if (ham6) {
                                indexMap[x][row] = newR & 0xf | 0x20;
                            } else if (ham8) {
                                indexMap[x][row] = nearestQuantLevel(newR) >>> 2 | 0x80;
                            }
                            errorMap[x][row] = (int) colorDistance(red, green, blue, newR, prevG, prevB, true, lab1,
                                    lab2);
                            if (errorMap[x][row] > maxError) {
                                maxError = errorMap[x][row];
                            }
                            lastChoice = 1;
                        } else if (choice == 2) {
                            rgb = 0xff000000 | prevR << 16 | newG << 8 | prevB << 0;
                            outputImages[0].setRGB(x, row, -16711936);
                            if (ham6) {
                                indexMap[x][row] = newG & 0xf | 0x30;
                            } else if (ham8) {
                                indexMap[x][row] = nearestQuantLevel(newG) >>> 2 | 0xc0;
                            }
                            errorMap[x][row] = (int) colorDistance(red, green, blue, prevR, newG, prevB, true, lab1,
                                    lab2);
                            if (errorMap[x][row] > maxError) {
                                maxError = errorMap[x][row];
                            }
                            lastChoice = 2;
                        } else if (choice == 3) {
                            rgb = 0xff000000 | prevR << 16 | prevG << 8 | newB << 0;
                            if (channelChanged == 0) {
                                outputImages[0].setRGB(x, row, -16776961);
                            } else {
                                outputImages[0].setRGB(x, row, -8947713);
                            }
                            if (ham6) {
                                indexMap[x][row] = newB & 0xf | 0x10;
                            } else if (ham8) {
                                indexMap[x][row] = nearestQuantLevel(newB) >>> 2 | 0x40;
                            }
                            errorMap[x][row] = (int) colorDistance(red, green, blue, prevR, prevG, newB, true, lab1,
                                    lab2);
                            if (errorMap[x][row] > maxError) {
                                maxError = errorMap[x][row];
                            }
                            lastChoice = 3;
                        }
                    }
                } else {
                    // Outside ham6, ham8 and ham10, the pixel is simply the
                    // matched palette colour, and its index is always recorded.
                    rgb = 0xff000000 | matchR << 16 | matchG << 8 | matchB << 0;
                    indexMap[x][row] = match;
                }
                // A skipped pixel is neither written nor recorded, and the flag is cleared so that
                // it affects only this one pixel.
                if (skipWrite == 0) {
                    frames[0].setRGB(x, row, rgb);
                }
                skipWrite = 0;
            }
            // Decoding runs only after the whole row is done. The pixel loop reads the left output
            // back from frames[0] and needs the undecoded values there.
            if (alphaEnabled) {
                for (int x = 0; x < width; x++) {
                    int rgb = frames[0].getRGB(x, row);
                    int red = rgb >> 16 & 0xff;
                    int green = rgb >> 8 & 0xff;
                    int blue = rgb & 0xff;
                    int decodedR = nearestQuantLevel(red);
                    int decodedG = nearestQuantLevel(green);
                    int decodedB = nearestQuantLevel(blue);
                    frames[0].setRGB(x, row, 0xff000000 | decodedR << 16 | decodedG << 8 | decodedB << 0);
                }
            }
            // progress and maxErrors are indexed by startRow, so each call owns one slot even
            // though it covers rows up to endRow. The next row processed is the first one whose
            // flag is not yet set.
            progress[startRow]++;
            // Skip rows that are already marked as taken
            while (++row < endRow && rowProcessed[row]) {}
        }
        maxErrors[startRow] = maxError;
    }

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
		// The ICtCp path needs HAM6, HAM8 or HAM10, a single grid
		// column, distance mode 1, and no separate lightness. All other cases use CIE Lab.
		if ((ham6 || ham8 || ham10) && (gridColumns == 1 && distanceMode == 1) && !separateLightness) {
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
			if (!autoLevels && !ocs2 && !ocs4 && !ocs8 && !ocs16 && !ocs32 && !ehb && !aga64 && !aga128 && !aga256) {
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
		// start is the fallback even when ehb would exclude it. With ehb, indices
		// from max(start, 32) up to start + 31 are skipped. For example, start = 8 allows 8..31
		// and 40 onward.
		int minInd = start;
		for (int j = start; j < paletteSize; j++) {
			if ((!this.ehb || (j < 8*4 && j >= start) || j >= start + 8*4) && distances[j] < distances[minInd]) {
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
		if (ham6 || ham8 || ham10) {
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
			if ((!ehb || (j < 8*4 && j >= start) || j >= start + 8*4) && distances[j] < distances[minInd]) {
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
			if ((!ehb || (j < 8*4 && j >= 0) || (j >= 8*4)) && distances[j] < distances[minInd]) {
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
		if (((ham6 || ham8) && (gridColumns == 1 && (distanceMode == 1 || (distanceMode >= 2 && !isDarkColor))) || ham10)) {
			toLab(r1, g1, b1, aux1);
			toLab(r2, g2, b2, aux2);
			if (distanceMode == 0 && !ham10) {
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
			if (!ham6 && !ham8 || gridColumns != 1 || distanceMode != 2) {
				// Reached only for dark colors in distance mode 3. It returns the squared
				// CIEDE2000 difference without the factor of 100 that ciede2000() applies, so the
				// two results cannot be compared.
				if (ham6 && gridColumns == 1 && distanceMode == 3) {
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
					
					if (ham6 || ham8 || ham10) {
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
				if (ham6) {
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

    private double colorDistance(double[] x, int ix, int iy, int iz, boolean distance, double[] y){
        // Mode 1 always takes the plain Lab branch. Modes 2 and 3 take the weighted formulas only
        // when distance is true, and the plain branch otherwise. Mode 0 and modes above 3 always
        // take the CIE94-style branch.
        if(distanceMode != 1 && (distanceMode < 2 || distance)){
            if(distanceMode != 3) {
                // x must already hold L, a, b. The y array is passed to toLab with ix, iy, iz and
                // then read as L, a, b, so its old contents are not used.
                toLab(ix, iy, iz, y);
                double kl = 1; // lightness weight
                double kc = 0.045; // CIE94 chroma factor
                double kh = 0.015; // CIE94 hue factor
                double dl, da, db, c_1, c_2, dc, dh;
                dl = x[0] - y[0];
                da = x[1] - y[1];
                db = x[2] - y[2];
                c_1 = Math.sqrt(Math.pow(x[1], 2) + Math.pow(x[2], 2));
                c_2 = Math.sqrt(Math.pow(y[1], 2) + Math.pow(y[2], 2));
                dc = c_1 - c_2;
                double dh_squared = Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dc, 2);
                // Rounding can make this slightly negative, and Math.sqrt of a negative gives NaN,
                // so it is clamped to 0.
                dh = dh_squared < 0 ? 0 : Math.sqrt(dh_squared);
                double sl = 1;
                // sc and sh use only the first color's chroma, so swapping x and y can change the
                // result.
                double sc = 1 + kc * c_1;
                double sh = 1 + kh * c_1;
                double a, b, c;
                a = Math.pow(dl / (kl * sl), 2);
                b = Math.pow(dc / (1.0 * sc), 2);
                c = Math.pow(dh / (1.0 * sh), 2);
                // The result is the squared difference with no final square root. It is only
                // compared, so ordering is unaffected.
                double d = a + b + c;
                return d < 0 ? 0 : d;
            }else{
                double kl = 1, kc = 1, kh = 1;
                toLab(ix, iy, iz, y);
                double xc = (Math.sqrt(x[1] * x[1] + x[2] * x[2]) + Math.sqrt(y[1] * y[1] + y[2] * y[2])) / 2.0;
                double xc3 = xc * xc * xc;
                double xc7 = xc3 * (xc3 * xc);
                // g falls from 0.5 at zero mean chroma toward 0 at high chroma. For example, xc =
                // 25 gives xc7 = 25^7 and g = 0.5 * (1 - sqrt(0.5)), about 0.146.
                double g = 0.5 * (1.0 - Math.sqrt(xc7 / (xc7 + 6.103515625E09))); // 25^7
                double a_1 = (1 + g) * x[1], a_2 = (1 + g) * y[1];
                double c_1 = Math.sqrt(a_1 * a_1 + x[2] * x[2]), c_2 = Math.sqrt(a_2 * a_2 + y[2] * y[2]);
                double h_1 = (Math.atan2(x[2], a_1) * 180 / Math.PI + 360) % 360;
                double h_2 = (Math.atan2(y[2], a_2) * 180 / Math.PI + 360) % 360;
                double l = y[0] - x[0];
                double c = c_2 - c_1;
                double h;
                // The hue difference is wrapped into [-180, 180]. For example, h_1 = 350 and h_2 =
                // 10 give 10 - 350 + 360 = 20.
                if (Math.abs(h_1 - h_2) <= 180) {
                    h = h_2 - h_1;
                } else if (Math.abs(h_1 - h_2) > 180 && h_2 <= h_1) {
                    h = h_2 - h_1 + 360;
                } else {
                    h = h_2 - h_1 - 360;
                }
                // Hue is undefined when either chroma is zero, so the hue difference is forced to
                // 0.
                if (c_1 * c_2 == 0) {
                    h = 0;
                }
                // h * PI / 360 is half the hue difference in radians.
                double H = 2 * Math.sqrt(c_1 * c_2) * Math.sin(h * Math.PI / 360.0);
                double l_avg = (x[0] + y[0]) / 2.0;
                double c_avg = (c_1 + c_2) / 2.0;
                double h_avg;
                if (c_1 * c_2 == 0) {
                    h_avg = 0;
                } else if (Math.abs(h_1 - h_2) <= 180) {
                    h_avg = (h_1 + h_2) / 2.0;
                } else if (Math.abs(h_1 - h_2) > 180 && h_1 + h_2 < 360) {
                    h_avg = (h_1 + h_2 + 360) / 2.0;
                } else {
                    h_avg = (h_1 + h_2 - 360) / 2.0;
                }
                double p = 1 - 0.17 * Math.cos(toRadians(h_avg - 30)) + 0.24 * Math.cos(toRadians(2 * h_avg))
                        + 0.32 * Math.cos(toRadians(3 * h_avg + 6)) - 0.20 * Math.cos(toRadians(4 * h_avg - 63));
                double c_avg3 = c_avg * c_avg * c_avg;
                double c_avg7 = c_avg3 * (c_avg3 * c_avg);
                double r_t = -2
                        * Math.sqrt(c_avg7 / (c_avg7 + 6.103515625E09))
                        * Math.sin(toRadians(60 * Math.exp(-Math.pow((h_avg - 275) / 25, 2))));
                double s_l, s_c, s_h;
                s_l = 1 + 0.015 * Math.pow(l_avg - 50, 2) / Math.sqrt(20 + Math.pow(l_avg - 50, 2));
                s_c = 1 + 0.045 * c_avg;
                s_h = 1 + 0.015 * p * c_avg;
                // Any of these flags turns off lightness weighting.
                if (ham6 || ham8 || ham10){s_l = 1;}
                double g_l, g_c, g_h;
                g_l = l / (kl * s_l);
                g_c = c / (kc * s_c);
                g_h = H / (kh * s_h);
                // This is squared as well, and the r_t cross term can make it differ from a plain
                // sum of squares.
                return Math.pow(g_l, 2) + Math.pow(g_c, 2) + Math.pow(g_h, 2) + r_t * g_c * g_h;
            }
        }else{
            // Here the result is the squared Lab Euclidean distance, or the chroma-plane distance
            // plus |dL| when separateLightness is set. For example, dL = 3, da = 3, db = 4 gives 34 without
            // separateLightness and (5 + 3)^2 = 64 with it.
            toLab(ix, iy, iz, y);
            double a;
            if(separateLightness == false){
                if(distanceMode == 0){
                a = Math.sqrt((x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]));
                }else{
                a = (x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]);
                }
            }else{
                if(distanceMode == 0) {
                    a = Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                            + Math.abs(x[0] - y[0]);
                }else{
                    a = Math.pow(Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                     + Math.abs(x[0] - y[0]),2);
                }
            }

            return a;
        }
    }

    /**
     * Same formulas as colorDistance, but both x and y are already Lab and neither is written.
     * Keep the two in step, or results will differ by entry point.
     */
    private double labDistance(boolean distance, double[] x, double[] y){
        if(distanceMode != 1 && (distanceMode < 2 || distance)){
            if(distanceMode != 3) {
                double kl = 1; // lightness weight
                double kc = 0.045; // CIE94 chroma factor
                double kh = 0.015; // CIE94 hue factor
                double dl, da, db, c_1, c_2, dc, dh;
                dl = x[0] - y[0];
                da = x[1] - y[1];
                db = x[2] - y[2];
                c_1 = Math.sqrt(Math.pow(x[1], 2) + Math.pow(x[2], 2));
                c_2 = Math.sqrt(Math.pow(y[1], 2) + Math.pow(y[2], 2));
                dc = c_1 - c_2;
                double dh_squared = Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dc, 2);
                dh = dh_squared < 0 ? 0 : Math.sqrt(dh_squared);
                double sl = 1;
                double sc = 1 + kc * c_1;
                double sh = 1 + kh * c_1;
                double a, b, c;
                a = Math.pow(dl / (kl * sl), 2);
                b = Math.pow(dc / (1.0 * sc), 2);
                c = Math.pow(dh / (1.0 * sh), 2);
                double d = a + b + c;
                return d < 0 ? 0 : d;
            }else{
                double kl = 1, kc = 1, kh = 1;
                double xc = (Math.sqrt(x[1] * x[1] + x[2] * x[2]) + Math.sqrt(y[1] * y[1] + y[2] * y[2])) / 2.0;
                double xc3 = xc * xc * xc;
                double xc7 = xc3 * (xc3 * xc);
                double g = 0.5 * (1.0 - Math.sqrt(xc7 / (xc7 + 6.103515625E09))); // 25^7
                double a_1 = (1 + g) * x[1], a_2 = (1 + g) * y[1];
                double c_1 = Math.sqrt(a_1 * a_1 + x[2] * x[2]), c_2 = Math.sqrt(a_2 * a_2 + y[2] * y[2]);
                double h_1 = (Math.atan2(x[2], a_1) * 180 / Math.PI + 360) % 360;
                double h_2 = (Math.atan2(y[2], a_2) * 180 / Math.PI + 360) % 360;
                double l = y[0] - x[0];
                double c = c_2 - c_1;
                double h;
                if (Math.abs(h_1 - h_2) <= 180) {
                    h = h_2 - h_1;
                } else if (Math.abs(h_1 - h_2) > 180 && h_2 <= h_1) {
                    h = h_2 - h_1 + 360;
                } else {
                    h = h_2 - h_1 - 360;
                }
                if (c_1 * c_2 == 0) {
                    h = 0;
                }
                double H = 2 * Math.sqrt(c_1 * c_2) * Math.sin(h * Math.PI / 360.0);
                double l_avg = (x[0] + y[0]) / 2.0;
                double c_avg = (c_1 + c_2) / 2.0;
                double h_avg;
                if (c_1 * c_2 == 0) {
                    h_avg = 0;
                } else if (Math.abs(h_1 - h_2) <= 180) {
                    h_avg = (h_1 + h_2) / 2.0;
                } else if (Math.abs(h_1 - h_2) > 180 && h_1 + h_2 < 360) {
                    h_avg = (h_1 + h_2 + 360) / 2.0;
                } else {
                    h_avg = (h_1 + h_2 - 360) / 2.0;
                }
                double p = 1 - 0.17 * Math.cos(toRadians(h_avg - 30)) + 0.24 * Math.cos(toRadians(2 * h_avg))
                        + 0.32 * Math.cos(toRadians(3 * h_avg + 6)) - 0.20 * Math.cos(toRadians(4 * h_avg - 63));
                double c_avg3 = c_avg * c_avg * c_avg;
                double c_avg7 = c_avg3 * (c_avg3 * c_avg);
                double r_t = -2
                        * Math.sqrt(c_avg7 / (c_avg7 + 6.103515625E09))
                        * Math.sin(toRadians(60 * Math.exp(-Math.pow((h_avg - 275) / 25, 2))));
                double s_l, s_c, s_h;
                s_l = 1 + 0.015 * Math.pow(l_avg - 50, 2) / Math.sqrt(20 + Math.pow(l_avg - 50, 2));
                s_c = 1 + 0.045 * c_avg;
                s_h = 1 + 0.015 * p * c_avg;
                if (ham6 || ham8 || ham10){s_l = 1;}
                double g_l, g_c, g_h;
                g_l = l / (kl * s_l);
                g_c = c / (kc * s_c);
                g_h = H / (kh * s_h);
                return Math.pow(g_l, 2) + Math.pow(g_c, 2) + Math.pow(g_h, 2) + r_t * g_c * g_h;
            }
        }else{
            double a;
            if(separateLightness == false){
                if(distanceMode == 0){
                    a = Math.sqrt((x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]));
                }else{
                    a = (x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]);
                }
            }else{
                if(distanceMode == 0) {
                    a = Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                            + Math.abs(x[0] - y[0]);
                }else{
                    a = Math.pow(Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                            + Math.abs(x[0] - y[0]),2);
                }
            }

            return a;
        }
    }

    /**
     * Tries every unordered pair (i >= j, including i == j, which is a single color). Each pair is
     * scored by its per-channel root-mean-square mix. For example, channels 0 and 255 give
     * sqrt(0.5 * 65025), about 180.3, truncated to 180.
     */
    private int pickPairIndex(int r, int g, int b, int[] pallete, int end, int x, int y) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int index = 0, co1 = 0;
        int p1, p2, p3, c1, c2, c3;

        end = Math.min(end, pallete.length);

        for (int i = 0; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = 0; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    dist3 = pairDistance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                            (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                            (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                    // The strict < keeps the first best pair on ties, so lower i, then lower j,
                    // wins. When end is 0 or less, both indices stay 0.
                    if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }
                }
            }
        }
        // keep the brighter color of the pair in co1
        if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
            int tmp = index;
            index = co1;
            co1 = tmp;
        }

        // Checkerboard: cells where x and y differ in parity get the darker index, and the others
        // get the brighter co1.
        if (((x & 1) ^ (y & 1)) == 1) {
            return index;
        } else {
            return co1;
        }
    }
    private int pickPairIndexOdd(int r, int g, int b, int[] pallete, int end, int x, int y) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int index = 0, co1 = 0;
        int p1, p2, p3, c1, c2, c3;


        end = Math.min(end, pallete.length);

        for (int i = 0; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = 0; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    dist3 = pairDistance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                            (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                            (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                    if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }
                }
            }
        }
            if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
                int tmp = index;
                index = co1;
                co1 = tmp;
            }

        // Alternates by row, so odd rows get the darker index. A negative odd y gives -1 here and
        // is treated as an even row.
        if ((y % 2)  == 1) {
            return index;
        } else {
            return co1;
        }
    }

    /**
     * Like pickPairIndex, but only indices from st upward are considered. Both results start at
     * st, so st is returned when no pair qualifies.
     */
    private int pickNearestPair(int r, int g, int b, int[] pallete, int end, int x, int y, int st) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int co1 = st, index = st;
        int p1, p2, p3, c1, c2, c3;

        end = Math.min(end, pallete.length);

        for (int i = st; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = st; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    // With ehb, each index must be in [st, 32) or at least st + 32. For
                    // example, st = 16 allows 16..31 and 48 upward, and skips 32..47.
                    if((!ehb) || (((i<32 & i>=st) || (i>=st+32))&((j<32 & j>=st) || (j>=st+32)))){
                    dist3 = pairDistance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                            (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                            (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                    if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }}
                }
            }
        }

        if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
            int tmp = index;
            index = co1;
            co1 = tmp;
        }

        if (((x & 1) ^ (y & 1)) == 1) {
            return index;
        } else {
            return co1;
        }
    }

    private int pickNearestPairOdd(int r, int g, int b, int[] pallete, int end, int x, int y, int st) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int co1 = st, index = st;
        int p1, p2, p3, c1, c2, c3;

        end = Math.min(end, pallete.length);

        for (int i = st; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = st; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    if((!ehb) || (((i<32 & i>=st) || (i>=st+32))&((j<32 & j>=st) || (j>=st+32)))){
                        dist3 = pairDistance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                                (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                                (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                        if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }}
                }
            }
        }
            if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
                int tmp = index;
                index = co1;
                co1 = tmp;
            }

        if ((y % 2)  == 1) {
            return index;
        } else {
            return co1;
        }
    }

    /**
     * For each pair, tries three mixes: 1:1 (curr 50), 3 parts i to 1 part j (curr 25), and 1 part
     * i to 3 parts j (curr 75). The end argument is not clamped here.
     */
    private int pickBestSplit(int r, int g, int b, int[] pallete, int end, int x, int y) {
        double dist1 = 0, dist2 = 0, dist3 = 0;
        double distance = Double.MAX_VALUE;
        int index1 = 0, index = 0;
        int curr = 50;

        for (int i = 0; i < end; i++) {
            int r1 = pallete[i * 3];
            int g1 = pallete[i * 3 + 1];
            int b1 = pallete[i * 3 + 2];

            for (int j = 0; j < end; j++) {
                int r2 = pallete[j * 3];
                int g2 = pallete[j * 3 + 1];
                int b2 = pallete[j * 3 + 2];
                if (i >= j) {
                    // The squares are summed and divided in int before the square root, so the mix
                    // truncates. For example, 255 and 0 give 65025 / 2 = 32512, and sqrt gives
                    // 180.
                    dist1 = pairDistanceAlt(r, g, b, (int) Math.sqrt((r1*r1 + r2*r2)/2), (int) Math.sqrt((g1*g1 + g2*g2)/2), (int) Math.sqrt((b1*b1 + b2*b2)/2), r1, g1, b1, r2, g2, b2, 0.5);
                    dist2 = pairDistanceAlt(r, g, b, (int) Math.sqrt((3*r1*r1 + r2*r2)/4), (int) Math.sqrt((3*g1*g1 + g2*g2)/4), (int) Math.sqrt((3*b1*b1 + b2*b2)/4), r1, g1, b1, r2, g2, b2, 0.25);
                    dist3 = pairDistanceAlt(r, g, b, (int) Math.sqrt((r1*r1 + 3*r2*r2)/4), (int) Math.sqrt((g1*g1 + 3*g2*g2)/4), (int) Math.sqrt((b1*b1 + 3*b2*b2)/4), r1, g1, b1, r2, g2, b2, 0.75);
                    if (dist1 < distance) {
                        distance = dist1;
                        index1 = i;
                        index = j;
                        curr = 50;
                    }
                    // Each later check needs a strictly smaller distance, so ties prefer the 1:1
                    // mix, then 3:1.
                    if (dist2 < distance) {
                        distance = dist2;
                        index1 = i;
                        index = j;
                        curr = 25;
                    }
                    if (dist3 < distance) {
                        distance = dist3;
                        index1 = i;
                        index = j;
                        curr = 75;

                    }
                }
            }
        }
        // After this, index is the brighter color and index1 the darker. curr names the ratio
        // relative to index1, so 25 and 75 swap together with the indices.
        if (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2] < (0.299 * palette[index1 * 3] + 0.587 * palette[index1 * 3 + 1] + 0.114 * palette[index1 * 3 + 2])) {
            int tmp = index1;
            index1 = index;
            index = tmp;
            if (curr == 25) {
                curr = 75;
            } else if (curr == 75) {
                curr = 25;
            }
        }
        // In each 2x2 block, only the cell at even x and even y gets index, so three quarters of
        // cells get index1. A negative odd x or y gives -1 under %, so it never matches the odd
        // test.
        if (curr == 25) {
            if (x % 2 == 0 && y % 2 == 0) {
                return index;
            } else {
                return index1;
            }
        } else if (curr == 75) {
            // Only the cell at odd x and even y gets index1, so three quarters of cells get index.
            if (x % 2 == 1 && y % 2 == 0) {
                return index1;
            } else {
                return index;
            }
        } else {
            // For a 1:1 mix, a checkerboard splits cells evenly between the two colors.
            if (((x ^ y) & 1) == 1) {
                return index1;
            } else {
                return index;
            }
        }
    }

    // Finds the pair of palette colors whose mix (50/50, 75/25 or 25/75) is closest to the
    // target color and returns one of the two, chosen by the pixel's position in a checker pattern.
    private int pickBlendedPairIndex(int r, int g, int b, int[] colors, int numColors,
            int x, int y, int minIndex) {
        double mixR = 0.0;
        double mixG = 0.0;
        double mixB = 0.0;
        double leastDist = Double.MAX_VALUE;
        int first = minIndex;
        int second = minIndex;
        int ratio = 50;
        for (int i = minIndex; i < numColors; i++) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];
            for (int j = minIndex; j < numColors; j++) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                // i >= j visits each unordered pair once and includes i == j, so a single solid
                // color can win. With ehb, both indices must lie in [minIndex, 32) or at
                // or above minIndex + 32.
                if (i >= j && (!ehb
                        || (i < 32 && i >= minIndex || i >= minIndex + 32) && (j < 32 && j >= minIndex || j >= minIndex + 32))) {
                    // Mixes are averaged on squared channel values, not linearly. For example, r1
                    // = 0 and r2 = 255 gives sqrt(65025 / 2) = 180, not 127.
                    double distHalf = pairDistanceAlt(r, g, b, (int) Math.sqrt((r1 * r1 + r2 * r2) / 2),
                            (int) Math.sqrt((g1 * g1 + g2 * g2) / 2), (int) Math.sqrt((b1 * b1 + b2 * b2) / 2),
                            r1, g1, b1, r2, g2, b2, 0.5);
                    double distQuarter = pairDistanceAlt(r, g, b, (int) Math.sqrt((3 * r1 * r1 + r2 * r2) / 4),
                            (int) Math.sqrt((3 * g1 * g1 + g2 * g2) / 4),
                            (int) Math.sqrt((3 * b1 * b1 + b2 * b2) / 4), r1, g1, b1, r2, g2, b2, 0.25);
                    double distThreeQuarters = pairDistanceAlt(r, g, b, (int) Math.sqrt((r1 * r1 + 3 * r2 * r2) / 4),
                            (int) Math.sqrt((g1 * g1 + 3 * g2 * g2) / 4),
                            (int) Math.sqrt((b1 * b1 + 3 * b2 * b2) / 4), r1, g1, b1, r2, g2, b2, 0.75);
                    // The checks use strict comparisons in this order, so on a tie the earlier
                    // pair and the 50/50 mix are kept. If no pair passes the filter, both indices
                    // stay at minIndex.
                    if (distHalf < leastDist) {
                        leastDist = distHalf;
                        first = i;
                        second = j;
                        ratio = 50;
                    }
                    if (distQuarter < leastDist) {
                        leastDist = distQuarter;
                        first = i;
                        second = j;
                        ratio = 25;
                    }
                    if (distThreeQuarters < leastDist) {
                        leastDist = distThreeQuarters;
                        first = i;
                        second = j;
                        ratio = 75;
                    }
                }
            }
        }
        int pairIndex = 0;
        // keep the brighter color second
        if (0.299 * palette[3 * second] + 0.587 * palette[3 * second + 1] + 0.114 * palette[3 * second + 2]
                < 0.299 * palette[3 * first] + 0.587 * palette[3 * first + 1] + 0.114 * palette[3 * first + 2]) {
            int swap = first;
            first = second;
            second = swap;
            // The ratio was measured against the old first color, so it flips to match the swapped
            // order.
            if (ratio == 25) {
                ratio = 75;
            } else if (ratio == 75) {
                ratio = 25;
            }
        }
        // For 25, the second color is used on 1 pixel of each 2x2 block. For 75, the first color
        // is. For 50, the two colors form a checkerboard.
        if (ratio == 25) {
            return x % 2 == 0 && y % 2 == 0 ? second : first;
        }
        if (ratio == 75) {
            return x % 2 == 1 && y % 2 == 0 ? first : second;
        }
        return ((x ^ y) & 1) == 1 ? first : second;
    }
 
    private int pickDitheredIndex(int r, int g, int b, int[] colors, int numColors,
            int x, int y, int metric, double strength) {
        Integer[] candidates = new Integer[64];

        // Luma is scaled by 1000, so it ranges from 0 to 255000 and fits in an int.
        int[] paletteLuma = new int[numColors];
        for (int i = 0; i < numColors; i++) {
            paletteLuma[i] = (299 * colors[3 * i]) + (587 * colors[3 * i + 1]) + (114 * colors[3 * i + 2]);
        }

        double multiplier = 0.095;
        // Strength in [0, 1] maps to multiplier 0..0.2 (for example, 0.5 gives 0.1). Any other
        // value falls back to 0.095.
        if (strength >= 0 && strength <= 1) {
            multiplier = strength / 5;
        }

        int errR = 0, errG = 0, errB = 0;
        // Each of the 64 passes picks the nearest color to the target plus the scaled error
        // accumulated so far. Later picks therefore compensate for earlier ones, and the set of
        // candidates averages toward the target color.
        for (int i = 0; i < 64; i++) {
            int newR = (int) (r + errR * multiplier);
            int newG = (int) (g + errG * multiplier);
            int newB = (int) (b + errB * multiplier);

            if (newR < 0) {
                newR = 0;
            } else if (newR > 255) {
                newR = 255;
            }

            if (newG < 0) {
                newG = 0;
            } else if (newG > 255) {
                newG = 255;
            }

            if (newB < 0) {
                newB = 0;
            } else if (newB > 255) {
                newB = 255;
            }

            double leastDist = 1E99;
            // The starting value is kept only when no color qualifies. numColors must be above
            // zero or the modulo throws. In the range variants, this fallback can be an index
            // below minIndex.
            int bestMatch = i % numColors;

            for (int j = 0; j < numColors; j++) {
                double dist;
                if (metric == 0) {
                    dist = weightedRgbDistance(colors[3 * j], colors[3 * j + 1], colors[3 * j + 2], newR, newG, newB);
                } else {
                    dist = ciede2000Distance(colors[3 * j], colors[3 * j + 1], colors[3 * j + 2], newR, newG, newB);
                }

                if (dist < leastDist) {
                    leastDist = dist;
                    bestMatch = j;
                }
            }

            candidates[i] = bestMatch;
            errR += (r - colors[3 * bestMatch]);
            errG += (g - colors[3 * bestMatch + 1]);
            errB += (b - colors[3 * bestMatch + 2]);
        }

        //order candidates by palette luminance
        Arrays.sort(candidates, new RedOrderComparator(this, paletteLuma));

        // ditherMatrix needs 64 entries, each in 0..63. The index tiles an 8x8 block; x = 10, y =
        // 3 gives 2 + 24 = 26.
        return candidates[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
    }

 

    private int pickDitheredIndexInRange(int r, int g, int b, int[] colors, int numColors,
            int x, int y, int metric, double strength, int minIndex) {
        Integer[] candidates = new Integer[64];

        int[] paletteLuma = new int[numColors];
        for (int i = 0; i < numColors; i++) {
            paletteLuma[i] = (299 * colors[3 * i]) + (587 * colors[3 * i + 1]) + (114 * colors[3 * i + 2]);
        }

        double multiplier = 0.095;
        if (strength >= 0 && strength <= 1) {
            multiplier = strength / 5;
        }

        int errR = 0, errG = 0, errB = 0;
        for (int i = 0; i < 64; i++) {
            int newR = (int) (r + errR * multiplier);
            int newG = (int) (g + errG * multiplier);
            int newB = (int) (b + errB * multiplier);

            if (newR < 0) {
                newR = 0;
            } else if (newR > 255) {
                newR = 255;
            }

            if (newG < 0) {
                newG = 0;
            } else if (newG > 255) {
                newG = 255;
            }

            if (newB < 0) {
                newB = 0;
            } else if (newB > 255) {
                newB = 255;
            }

            double leastDist = 1E99;
            int bestMatch = i % numColors;

            for (int j = minIndex; j < numColors; j++) {
                // Indices from minIndex up to 32, and from minIndex + 32 on, are eligible. The
                // block in between is skipped.
                if ((!ehb) || (j < 32 && j >= minIndex) || (j >= minIndex + 32)) {
                    double dist;
                    if (metric == 0) {
                        dist = weightedRgbDistance(colors[3 * j], colors[3 * j + 1], colors[3 * j + 2], newR, newG, newB);
                    } else {
                        dist = ciede2000Distance(colors[3 * j], colors[3 * j + 1], colors[3 * j + 2], newR, newG, newB);
                    }

                    if (dist < leastDist) {
                        leastDist = dist;
                        bestMatch = j;
                    }
                }
            }

            candidates[i] = bestMatch;
            errR += (r - colors[3 * bestMatch]);
            errG += (g - colors[3 * bestMatch + 1]);
            errB += (b - colors[3 * bestMatch + 2]);
        }

        Arrays.sort(candidates, new GreenOrderComparator(this, paletteLuma));

        return candidates[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
    }
 

    private int pickDitheredIndexLab(int r, int g, int b, int[] colors, int numColors,
            int x, int y, int metric, double strength) {
        Integer[] candidates = new Integer[64];

        int[] paletteLuma = new int[numColors];
        double[][] paletteLab = new double[numColors][3];
        boolean useWeighted;

        // CIEDE2000 is used only for small palettes, and only when frames[0] is at most 360 pixels
        // wide. Otherwise the cheaper weighted RGB distance is used. frames[0] must be non-null,
        // and the test uses paletteSize rather than numColors.
        if (metric == 0 || (paletteSize > 128) || (frames[0].getWidth() > 360 && paletteSize > 32)) {
            useWeighted = true;
        } else {
            useWeighted = false;
        }

        for (int i = 0; i < numColors; i++) {
            paletteLuma[i] = (299 * colors[3 * i]) + (587 * colors[3 * i + 1]) + (114 * colors[3 * i + 2]);

            // paletteLab is filled only when the Lab metric will actually read it.
            if (!useWeighted) {
                toLab(colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], paletteLab[i]);
            }
        }

        double multiplier = 0.095;
        if (strength >= 0 && strength <= 1) {
            multiplier = strength / 5;
        }

        double[] labNew = new double[3];

        int errR = 0, errG = 0, errB = 0;
        for (int i = 0; i < 64; i++) {
            int newR = (int) (r + errR * multiplier);
            int newG = (int) (g + errG * multiplier);
            int newB = (int) (b + errB * multiplier);

            if (newR < 0) {
                newR = 0;
            } else if (newR > 255) {
                newR = 255;
            }

            if (newG < 0) {
                newG = 0;
            } else if (newG > 255) {
                newG = 255;
            }

            if (newB < 0) {
                newB = 0;
            } else if (newB > 255) {
                newB = 255;
            }

            if (!useWeighted) {
                toLab(newR, newG, newB, labNew);
            }

            double leastDist = 1E99;
            int bestMatch = i % numColors;

            for (int j = 0; j < numColors; j++) {
                double dist;
                if (useWeighted) {
                    dist = weightedRgbDistance(colors[3 * j], colors[3 * j + 1], colors[3 * j + 2], newR, newG, newB);
                } else {
                    dist = ciede2000(paletteLab[j], labNew);
                }

                if (dist < leastDist) {
                    leastDist = dist;
                    bestMatch = j;
                }
            }

            candidates[i] = bestMatch;
            errR += (r - colors[3 * bestMatch]);
            errG += (g - colors[3 * bestMatch + 1]);
            errB += (b - colors[3 * bestMatch + 2]);
        }

        Arrays.sort(candidates, new BlueOrderComparator(this, paletteLuma));

        return candidates[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
    }
 
 

    private int pickDitheredIndexLabInRange(int r, int g, int b, int[] colors, int numColors,
            int x, int y, int metric, double strength, int minIndex) {
        Integer[] candidates = new Integer[64];

        int[] paletteLuma = new int[numColors];
        double[][] paletteLab = new double[numColors][3];
        boolean useWeighted;

        if (metric == 0 || (paletteSize > 128) || (frames[0].getWidth() > 360 && paletteSize > 32)) {
            useWeighted = true;
        } else {
            useWeighted = false;
        }

        for (int i = 0; i < numColors; i++) {
            paletteLuma[i] = (299 * colors[3 * i]) + (587 * colors[3 * i + 1]) + (114 * colors[3 * i + 2]);

            if (!useWeighted) {
                toLab(colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], paletteLab[i]);
            }
        }

        double multiplier = 0.095;
        if (strength >= 0 && strength <= 1) {
            multiplier = strength / 5;
        }

        double[] labNew = new double[3];

        int errR = 0, errG = 0, errB = 0;
        for (int i = 0; i < 64; i++) {
            int newR = (int) (r + errR * multiplier);
            int newG = (int) (g + errG * multiplier);
            int newB = (int) (b + errB * multiplier);

            if (newR < 0) {
                newR = 0;
            } else if (newR > 255) {
                newR = 255;
            }

            if (newG < 0) {
                newG = 0;
            } else if (newG > 255) {
                newG = 255;
            }

            if (newB < 0) {
                newB = 0;
            } else if (newB > 255) {
                newB = 255;
            }

            if (!useWeighted) {
                toLab(newR, newG, newB, labNew);
            }

            double leastDist = 1E99;
            int bestMatch = i % numColors;

            for (int j = minIndex; j < numColors; j++) {
                if ((!ehb) || (j < 32 && j >= minIndex) || (j >= minIndex + 32)) {
                    double dist;
                    if (useWeighted) {
                        dist = weightedRgbDistance(colors[3 * j], colors[3 * j + 1], colors[3 * j + 2], newR, newG, newB);
                    } else {
                        dist = ciede2000(paletteLab[j], labNew);
                    }

                    if (dist < leastDist) {
                        leastDist = dist;
                        bestMatch = j;
                    }
                }
            }

            candidates[i] = bestMatch;
            errR += (r - colors[3 * bestMatch]);
            errG += (g - colors[3 * bestMatch + 1]);
            errB += (b - colors[3 * bestMatch + 2]);
        }

        Arrays.sort(candidates, new LumaOrderComparator(this, paletteLuma));

        return candidates[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
    }
 
    private double weightedRgbDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
        // dl is the luma difference scaled to [-1, 1]. Black against white gives 0.75 * (0.299 +
        // 0.587 + 0.114) + 1 = 1.75.
        double dl = (r1 * 299 + g1 * 587 + b1 * 114) / 255000.0d - (r2 * 299 + g2 * 587 + b2 * 114) / 255000.0d;

        double dr = (r1 - r2) / 255.0d;
        double dg = (g1 - g2) / 255.0d;
        double db = (b1 - b2) / 255.0d;

        return (dr * dr * 0.299d + dg * dg * 0.587d + db * db * 0.114d) * 0.75d + dl * dl;
    }

    private double ciede2000Distance(int r1, int g1, int b1, int r2, int g2, int b2) {

        double kL = 1, kC = 1, kH = 1;

        double[] color1 = new double[3];
        double[] color2 = new double[3];
        toLab(r1, g1, b1, color1);
        toLab(r2, g2, b2, color2);

        double Cab = 0.5d * (Math.sqrt(color1[1] * color1[1] + color1[2] * color1[2])
                + Math.sqrt(color2[1] * color2[1] + color2[2] * color2[2]));
        // TenC holds Cab to the seventh power, and 25.0 * 244140625 is 25^7, so G reaches 0.5 for
        // neutral colors and falls toward 0 as chroma grows.
        double TenC = Cab * Cab * Cab * (Cab * Cab * Cab * Cab);
        double G = 0.5d * (1 - Math.sqrt(TenC / (TenC + 25.0d * 244140625.0d)));
        double aP1 = (1 + G) * color1[1];
        double aP2 = (1 + G) * color2[1];
        double C1 = Math.sqrt(aP1 * aP1 + color1[2] * color1[2]);
        double C2 = Math.sqrt(aP2 * aP2 + color2[2] * color2[2]);
        // Hue angles are converted to degrees in [0, 360).
        double h1 = (Math.atan2(color1[2], aP1) * 180d / Math.PI + 360) % 360;
        double h2 = (Math.atan2(color2[2], aP2) * 180d / Math.PI + 360) % 360;
        double ΔL = color2[0] - color1[0];
        double ΔC = C2 - C1;
        double Δh = Math.abs(h1 - h2);

        double Δh0 = h2 - h1;
        // This wraps the hue difference into [-180, 180] and zeroes it when either chroma is zero,
        // because hue is undefined there.
        if (C1 * C2 == 0.0d) {
            Δh0 = 0.0d;
        } else if (Δh <= 180.0d) {
            Δh0 = h2 - h1;
        } else if (Δh > 180.0d && h2 <= h1) {
            Δh0 = h2 - h1 + 360;
        } else {
            Δh0 = h2 - h1 - 360;
        }

        double ΔH = 2.0d * Math.sqrt(C1 * C2) * Math.sin(Δh0 * Math.PI / 360d);
        double L2 = 0.5d * (color1[0] + color2[0]);
        double C2a = 0.5d * (C1 + C2);
        double h2a = 0;
        // The mean hue takes the short way round the circle, so 350 and 10 average to 0, not 180.
        if (C1 * C2 == 0.0d) {
            h2a = 0.0d;
        } else if (Δh <= 180.0d) {
            h2a = (h1 + h2) * 0.5d;
        } else if (Δh > 180.0d && h1 + h2 < 360) {
            h2a = 0.5d * (h1 + h2 + 360);
        } else {
            h2a = 0.5d * (h1 + h2 - 360);
        }

        double T = 1.0d - 0.17d * Math.cos(toRadians(h2a - 30.0d)) + 0.24d * Math.cos(toRadians(2.0d * h2a)) + 0.32d * Math.cos(toRadians(3.0d * h2a + 6.0d)) - 0.2d * Math.cos(toRadians(4.0d * h2a - 63.0d));
        double Δθ = 30.0d * Math.exp(-(((h2a - 275.0d) / 25.0d) * ((h2a - 275.0d) / 25.0d)));
        double TwC = C2a * C2a * C2a * (C2a * C2a * C2a * C2a);
        double RC = 2.0d * Math.sqrt(TwC / (TwC + 25.0d * 244140625.0d));
        double SL = 1.0d + 0.015d * ((L2 - 50.0d) * (L2 - 50.0d)) / Math.sqrt(20.0d + (L2 - 50.0d) * (L2 - 50.0d));
        double SC = 1.0d + 0.045d * C2a;
        double SH = 1.0d + 0.015d * T * C2a;
        double RT = -Math.sin(toRadians(2.0d * Δθ)) * RC;

        // In these modes lightness differences are not scaled by SL, so lightness weighs the same
        // at every level.
        if (ham6 || ham8 || ham10) {
            SL = 1.0d;
        }

        double Δh2 = ΔL / (SL * kL);
        double Δh3 = ΔC / (SC * kC);
        double Δh4 = ΔH / (SH * kH);

        // No square root is taken, so this is 100 times the squared difference. Only its ordering
        // is meaningful; a difference of 2 returns 400.
        return 100d * (Δh2 * Δh2 + Δh3 * Δh3 + Δh4 * Δh4 + RT * Δh3 * Δh4);
    }

 

    private double pairDistance(int ldl, int lda, int ldb, int ll, int la, int lb, int rdl, int rda, int rdb, int rl, int ra, int rb, double ratio) {
        return weightedRgbDistance(ldl, lda, ldb, ll, la, lb) + weightedRgbDistance(rdl, rda, rdb, rl, ra, rb) * 0.05d;
    }

    private double pairDistanceAlt(int ldl, int lda, int ldb, int ll, int la, int lb, int rdl, int rda, int rdb, int rl, int ra, int rb, double ratio) {
        return weightedRgbDistance(ldl, lda, ldb, ll, la, lb) + weightedRgbDistance(rdl, rda, rdb, rl, ra, rb) * 0.05d;
    }

    /**
     * Returns 1, 2 or 3 for the channel with the largest squared difference. Ties go to the lower
     * channel.
     */
    private int dominantChannel(int l1, int l2, int l3, int r1, int r2, int r3) {
        int ld1 = (l1 - r1) * (l1 - r1);
        int ld2 = (l2 - r2) * (l2 - r2);
        int ld3 = (l3 - r3) * (l3 - r3);

        int max = 0;
        for (int i = 0; i < 3; i++) {
            if (new int[]{ld1, ld2, ld3}[i] > new int[]{ld1, ld2, ld3}[max]) {
                max = i;
            }
        }

        return max+1;
    }

    /**
     * Snaps a channel to the nearer multiple of 4. x = 7 gives 8, and x = 6 ties and keeps 4. x
     * must be in 0..255, because the mask drops higher bits.
     */
    private int nearestQuantLevel(int x) {
        int l1 = (x & 0xfc);
        int l2 = (x & 0xfc) + 4;
        // Values from 252 to 255 would round up to 256, so they are held at 252.
        if (l2 >= 256) {
            l2 = 252;
        }

        int arr[] = new int[]{l1, l2};

        int difference[] = new int[arr.length];

        for (int i = 0; i < arr.length; i++) {
            difference[i] = Math.abs(x - arr[i]);
        }

        int max = 0;

        for (int i = 0; i < difference.length; i++) {
            if (difference[i] < difference[max]) {
                max = i;
            }
        }

        return arr[max];

    }

    // Lab to DIN99o coordinates
    private void toChromaVector(double lightnessrgb, double a, double b, double[] outcolor) {
        double lightness = 1.0d;
        double chroma = 1.0d;
        // num is about 303.67, so L* = 100 maps to 100 on the new lightness scale.
        double num = 100.0d / Math.log(1.39d);
        double angle = Math.toRadians(26.0d);

        double hlct = num / lightness * Math.log(1.0d + 0.0039d * lightnessrgb);

        double mcos = 0;
        double msin = 0;

        // With a and b both zero, both chroma outputs stay 0. outcolor must have at least 3
        // elements.
        if (a != 0 || b != 0) {
            double apt = a * Math.cos(angle) + b * Math.sin(angle);
            // The axes are rotated by 26 degrees, and the second axis is compressed by 0.83 before
            // chroma is log-scaled.
            double bpt = (b * Math.cos(angle) - a * Math.sin(angle)) * 0.83;
            double Cpt = Math.log(1 + 0.075 * Math.sqrt(apt * apt + bpt * bpt)) / 0.0435;
            // The 26 degree rotation is added back so that the hue is measured from the original a
            // axis.
            double hpt = Math.atan2(bpt, apt) + angle;
            mcos = Cpt * Math.cos(hpt);
            msin = Cpt * Math.sin(hpt);
        }

        outcolor[0] = hlct;
        outcolor[1] = mcos;
        outcolor[2] = msin;

    }
}
