package app;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * Colour-reduction helpers: channel quantisation, two-level ordered dithering and nearest-palette
 * searches. Palettes are flat int arrays of r,g,b triples, with entry i at 3*i.
 */
public class HAM_convert implements Runnable {
    JFrame frame;
    JTextField outputField;
    boolean ciedeEnabled;
    boolean dithered;
    boolean batchReady;
    /**
     * When set, the *From searches and the start-based pair pickers accept only indexes start..31
     * and start+32 upward.
     */
    boolean amigaOcs32;
    /**
     * Flat r,g,b triples. The pair pickers read brightness from here, not from their colors
     * argument.
     */
    int[] palette;
    /**
     * Number of entries the nearestPaletteIndex* searches scan. colors must hold at least
     * 3*paletteSize ints.
     */
    int paletteSize;
    JList batchList;


    // Snaps a channel value to the nearest of the 16 levels spaced 17 apart.
    int quantize2(int value) {
        // Values below 0 also give 0. Anything from 247 up, including values above 255, gives 255.
        // Each bucket spans 17 values, e.g. 25 gives 17 and 26 gives 34.
        if (value <= 8) {
            value = 0;
        } else if (value >= 9 && value <= 25) {
            value = 17;
        } else if (value >= 26 && value <= 42) {
            value = 34;
        } else if (value >= 43 && value <= 59) {
            value = 51;
        } else if (value >= 60 && value <= 76) {
            value = 68;
        } else if (value >= 77 && value <= 93) {
            value = 85;
        } else if (value >= 94 && value <= 110) {
            value = 102;
        } else if (value >= 111 && value <= 127) {
            value = 119;
        } else if (value >= 128 && value <= 144) {
            value = 136;
        } else if (value >= 145 && value <= 161) {
            value = 153;
        } else if (value >= 162 && value <= 178) {
            value = 170;
        } else if (value >= 179 && value <= 195) {
            value = 187;
        } else if (value >= 196 && value <= 212) {
            value = 204;
        } else if (value >= 213 && value <= 229) {
            value = 221;
        } else if (value >= 230 && value <= 246) {
            value = 238;
        } else if (value >= 247) {
            value = 255;
        }
        return value;
    }

    // Returns the index (0..31) of the closest entry in a fixed 32-level table.
    int nearestLevel32(int value) {
        // Entry 0 stays 0 from array initialisation. The others rise unevenly, by 7 to 11 per
        // step.
        int[] table = new int[32];
        table[1] = 11;
        table[2] = 21;
        table[3] = 31;
        table[4] = 40;
        table[5] = 49;
        table[6] = 57;
        table[7] = 66;
        table[8] = 74;
        table[9] = 83;
        table[10] = 91;
        table[11] = 99;
        table[12] = 108;
        table[13] = 116;
        table[14] = 124;
        table[15] = 132;
        table[16] = 140;
        table[17] = 148;
        table[18] = 156;
        table[19] = 163;
        table[20] = 171;
        table[21] = 179;
        table[22] = 187;
        table[23] = 194;
        table[24] = 202;
        table[25] = 210;
        table[26] = 217;
        table[27] = 225;
        table[28] = 232;
        table[29] = 240;
        table[30] = 248;
        table[31] = 255;
        int[] levels = table;
        int[] diffs = new int[levels.length];

        int i;
        for (i = 0; i < levels.length; ++i) {
            diffs[i] = Math.abs(value - levels[i]);
        }

        int best = 0;

        // Strict < keeps the lower index on ties, e.g. 16 is 5 away from both 11 and 21 and gives
        // 1.
        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        // Returns the table index, not the level value.
        return best;
    }

    /**
     * Rounds a channel value in 0..255 to a multiple of 4 in 0..252. Ties go down, e.g. 130 gives
     * 128 and 254 gives 252. The mask keeps only bits 2..7, so inputs outside 0..255 do not round
     * to a near value.
     */
    int nearestMultipleOf4(int value) {
        int lower = value & 252;
        int upper = (value & 252) + 4;
        // Caps the upper candidate so 252..255 can never produce 256.
        if (upper >= 256) {
            upper = 252;
        }

        int[] candidates = new int[]{lower, upper};
        int[] diffs = new int[candidates.length];

        int i;
        for (i = 0; i < candidates.length; ++i) {
            diffs[i] = Math.abs(value - candidates[i]);
        }

        int best = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        return candidates[best];
    }

    /**
     * Returns the level value nearest to value among count levels spread evenly over 0..255 and
     * truncated. For count 4 the levels are 0,85,170,255, and 128 gives 170 (42 away against 43).
     */
    int nearestSpacedLevel(int value, int count) {
        int[] levels = new int[count];
        // count 1 makes the step infinite; the single level becomes 0 and is always returned.
        double step = (double)255 / (double)(count - 1);

        int i;
        for (i = 0; i < count; ++i) {
            levels[i] = (int)(step * (double)i);
        }

        int[] diffs = new int[count];

        for (i = 0; i < levels.length; ++i) {
            diffs[i] = Math.abs(value - levels[i]);
        }

        int best = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int result = levels[best];
        return result;
    }

    // Matches against 2*count-1 levels; an odd match lies between two real levels and is
    // dithered by picking the lower or upper one.
    int ditherByParityXor(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        // Example with count 4: the fine levels are 0,42,85,127,170,212,255. Value 128 matches 127
        // (index 3, odd), so low is 85 and high is 170. Value 90 matches 85 (index 2) and returns
        // 85 on every pixel.
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // (x ^ y) & 1 is the parity of x+y. Pixels with an odd sum take low and the rest take
        // high, which gives a checkerboard.
        parity = (x ^ y) & 1;
        return parity == 1 ? low : high;
    }

    /**
     * Same level matching as ditherByParityXor. The dither variants differ only in how they choose
     * between low and high, so a change to the matching has to be repeated in each of them.
     */
    int ditherByParityEven(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Horizontal stripes: even rows take low and odd rows take high. A negative y gives -1
        // here and takes high.
        parity = y % 2;
        return parity == 0 ? low : high;
    }

    int ditherByParityOdd(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Reverse of ditherByParityEven: odd rows take low and every other row takes high.
        parity = y % 2;
        return parity == 1 ? low : high;
    }

    int ditherByModeIndex(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Depends on the selected list item, not on x or y, so the whole image gets one level.
        // getSelectedIndex returns -1 when nothing is selected, and -1 % 2 is -1, which takes
        // high.
        parity = this.batchList.getSelectedIndex() % 2;
        return parity == 0 ? low : high;
    }

    int ditherByParityI3(int value, int count, int x, int y) {
        int coarseCount = count;
        int fineCount = 2 * count - 1;
        int[] fineLevels = new int[fineCount];
        int[] coarseLevels = new int[coarseCount];
        double fineStep = (double)255 / (double)(fineCount - 1);
        double coarseStep = (double)255 / (double)(coarseCount - 1);

        int i;
        for (i = 0; i < fineCount; ++i) {
            fineLevels[i] = (int)(fineStep * (double)i);
        }

        for (i = 0; i < coarseCount; ++i) {
            coarseLevels[i] = (int)(coarseStep * (double)i);
        }

        int[] diffs = new int[fineCount];

        for (i = 0; i < fineLevels.length; ++i) {
            diffs[i] = Math.abs(value - fineLevels[i]);
        }

        int best = 0;
        int parity = 0;

        for (i = 0; i < diffs.length; ++i) {
            if (diffs[i] < diffs[best]) {
                best = i;
            }
        }

        int low;
        int high;
        if (best % 2 != 0) {
            low = coarseLevels[best / 2];
            high = coarseLevels[best / 2 + 1];
        } else {
            high = fineLevels[best];
            low = fineLevels[best];
        }

        // Vertical stripes: even columns take low and odd columns take high.
        parity = x % 2;
        return parity == 0 ? low : high;
    }

    /**
     * Counts how many pixels map to each of the first min(colors.length/3, maxColors) entries.
     * Each pixel adds exactly one, so the counts total width*height.
     */
    int[] histogramByPalette(BufferedImage image, int[] colors, int maxColors) {
        int binCount = Math.min(colors.length / 3, maxColors);
        int[] counts = new int[binCount];
        byte channels = 4;
        WritableRaster raster = image.getRaster();
        int[] pixel = new int[channels];
        // Preset to 255 so entries the raster leaves unfilled still hold a value. getPixel writes
        // one entry per band, so images with up to 4 bands fit this array.
        pixel[0] = 255;
        pixel[1] = 255;
        pixel[2] = 255;
        pixel[3] = 255;

        for(int y = 0; y < image.getHeight(); ++y) {
            for(int x = 0; x < image.getWidth(); ++x) {
                raster.getPixel(x, y, pixel);
                // The returned index must be below counts.length, or the increment throws.
                int index = this.nearestIndex(pixel[0], pixel[1], pixel[2], colors, counts.length, false);
                ++counts[index];
            }
        }

        return counts;
    }

    /**
     * Scans all paletteSize entries and keeps the lowest index on ties. With paletteSize 0 it
     * computes nothing and returns 0.
     */
    int nearestPaletteIndex(int r, int g, int b, int[] colors, boolean mode, double[] weights, double[] bias) {
        double[] distances = new double[this.paletteSize];

        for(int i = 0; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode, weights, bias);
        }

        int best = 0;

        for(int i = 0; i < this.paletteSize; ++i) {
            if (distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    /**
     * Entries below start are never computed or read.
     */
    int nearestPaletteIndexFrom(int r, int g, int b, int[] colors, boolean mode, double[] weights, double[] bias, int start) {
        double[] distances = new double[this.paletteSize];

        for(int i = start; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode, weights, bias);
        }

        // best starts at start even when amigaOcs32 excludes that index, so it is returned unless
        // an accepted entry is strictly closer.
        int best = start;

        for(int i = start; i < this.paletteSize; ++i) {
            // && binds tighter than ||. With amigaOcs32 and start 16, the accepted indexes are
            // 16..31 and 48 upward.
            if ((!this.amigaOcs32 || i < 32 && i >= start || i >= start + 32) && distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    int nearestPaletteIndexPlain(int r, int g, int b, int[] colors, boolean mode) {
        double[] distances = new double[this.paletteSize];

        int i;
        for(i = 0; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode);
        }

        int best = 0;

        for(i = 0; i < this.paletteSize; ++i) {
            if (distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    int nearestPaletteIndexPlainFrom(int r, int g, int b, int[] colors, boolean mode, int start) {
        double[] distances = new double[this.paletteSize];

        for(int i = start; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode);
        }

        int best = start;

        for(int i = start; i < this.paletteSize; ++i) {
            if ((!this.amigaOcs32 || i < 32 && i >= start || i >= start + 32) && distances[i] < distances[best]) {
                best = i;
            }
        }

        Object unused = null;
        return best;
    }

    /**
     * The caller supplies the distances buffer. It must have at least paletteSize entries, and
     * entries from start onward are overwritten on every call.
     */
    int nearestPaletteIndexCached(int r, int g, int b, int[] colors, boolean mode, double[] distances, int start) {
        for(int i = start; i < this.paletteSize; ++i) {
            distances[i] = this.colorDistance(r, g, b, colors[3 * i], colors[3 * i + 1], colors[3 * i + 2], mode);
        }

        int best = start;

        for(int i = start; i < this.paletteSize; ++i) {
            if ((!this.amigaOcs32 || i < 32 && i >= start || i >= start + 32) && distances[i] < distances[best]) {
                best = i;
            }
        }

        return best;
    }

    // Finds the palette pair whose 50/50 mix is closest to the colour; the darker one
    // is returned on one checkerboard parity, the brighter one on the other.
    int bestPairIndex(int r, int g, int b, int[] colors, int maxColors, int x, int y) {
        double sum = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = 0;
        int second = 0;
        // limit counts ints, not entries, so maxColors must not exceed colors.length/3.
        int limit = Math.min(maxColors, colors.length);

        for(int i = 0; i < limit; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = 0; j < limit; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                // i >= j tests each unordered pair once, including a colour paired with itself,
                // whose mix is that colour. 16 colours give 136 pairs per call.
                if (i >= j) {
                    // The mix averages squared channels, so it is brighter than the plain mean: 0
                    // and 255 give 180, not 127.
                    int mixR = (int)Math.sqrt(0.5 * (double)r1 * (double)r1 + 0.5 * (double)r2 * (double)r2);
                    int mixG = (int)Math.sqrt(0.5 * (double)g1 * (double)g1 + 0.5 * (double)g2 * (double)g2);
                    int mixB = (int)Math.sqrt(0.5 * (double)b1 * (double)b1 + 0.5 * (double)b2 * (double)b2);
                    double distance = this.paletteDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        first = i;
                        second = j;
                    }
                }
            }
        }

        int swap = 0;
        // Compares Rec. 601 luma so that first ends up the darker entry. On equal luma the order
        // is unchanged.
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
        }

        // & binds tighter than ^, so this is (x&1)^(y&1).
        return (x & 1 ^ y & 1) == 1 ? first : second;
    }

    /**
     * Same as bestPairIndex, limited to indexes from start, with the amigaOcs32 filter applied to
     * both members of a pair.
     */
    int bestPairIndexFrom(int r, int g, int b, int[] colors, int maxColors, int x, int y, int start) {
        double sum = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = start;
        int second = start;
        int limit = Math.min(maxColors, colors.length);

        for(int i = start; i < limit; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = start; j < limit; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                if (i >= j && (!this.amigaOcs32 || (i < 32 && i >= start || i >= start + 32) && (j < 32 && j >= start || j >= start + 32))) {
                    int mixR = (int)Math.sqrt(0.5 * (double)r1 * (double)r1 + 0.5 * (double)r2 * (double)r2);
                    int mixG = (int)Math.sqrt(0.5 * (double)g1 * (double)g1 + 0.5 * (double)g2 * (double)g2);
                    int mixB = (int)Math.sqrt(0.5 * (double)b1 * (double)b1 + 0.5 * (double)b2 * (double)b2);
                    double distance = this.paletteDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        first = i;
                        second = j;
                    }
                }
            }
        }

        int swap = 0;
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
        }

        return (x & 1 ^ y & 1) == 1 ? first : second;
    }

    /**
     * Alternates by row instead of checkerboard: odd y gives the darker entry, and even or
     * negative y gives the brighter one.
     */
    int bestPairIndexByParity(int r, int g, int b, int[] colors, int maxColors, int x, int y, int start) {
        double sum = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = start;
        int second = start;
        int limit = Math.min(maxColors, colors.length);

        for(int i = start; i < limit; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = start; j < limit; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                if (i >= j && (!this.amigaOcs32 || (i < 32 && i >= start || i >= start + 32) && (j < 32 && j >= start || j >= start + 32))) {
                    int mixR = (int)Math.sqrt(0.5 * (double)r1 * (double)r1 + 0.5 * (double)r2 * (double)r2);
                    int mixG = (int)Math.sqrt(0.5 * (double)g1 * (double)g1 + 0.5 * (double)g2 * (double)g2);
                    int mixB = (int)Math.sqrt(0.5 * (double)b1 * (double)b1 + 0.5 * (double)b2 * (double)b2);
                    double distance = this.paletteDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        first = i;
                        second = j;
                    }
                }
            }
        }

        int swap = 0;
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
        }

        return y % 2 == 1 ? first : second;
    }

    // Like bestPairIndex, but also tries 25/75 and 75/25 mixes of each pair.
    int bestBlendPairIndex(int r, int g, int b, int[] colors, int colorCount, int x, int y) {
        double sum = 0.0;
        double sum2 = 0.0;
        double sum3 = 0.0;
        double bestDistance = Double.MAX_VALUE;
        int first = 0;
        int second = 0;
        int weight = 50;

        // colorCount is not capped here, so colors must hold 3*colorCount ints.
        for(int i = 0; i < colorCount; ++i) {
            int r1 = colors[3 * i];
            int g1 = colors[3 * i + 1];
            int b1 = colors[3 * i + 2];

            for(int j = 0; j < colorCount; ++j) {
                int r2 = colors[3 * j];
                int g2 = colors[3 * j + 1];
                int b2 = colors[3 * j + 2];
                if (i >= j) {
                    // Integer division happens before sqrt. 0 and 255 give 32512, whose square
                    // root truncates to 180.
                    int mixR = (int)Math.sqrt((r1 * r1 + r2 * r2) / 2);
                    int mixG = (int)Math.sqrt((g1 * g1 + g2 * g2) / 2);
                    int mixB = (int)Math.sqrt((b1 * b1 + b2 * b2) / 2);
                    double half = this.blendDistance(r, g, b, mixR, mixG, mixB, r1, g1, b1, r2, g2, b2, 0.5);
                    // The quarter mix is three parts of colour i and one part of colour j. For 255
                    // and 0 it gives 220.
                    double quarter = this.blendDistance(r, g, b, (int)Math.sqrt((3 * r1 * r1 + r2 * r2) / 4), (int)Math.sqrt((3 * g1 * g1 + g2 * g2) / 4), (int)Math.sqrt((3 * b1 * b1 + b2 * b2) / 4), r1, g1, b1, r2, g2, b2, 0.25);
                    double threeQuarter = this.blendDistance(r, g, b, (int)Math.sqrt((r1 * r1 + 3 * r2 * r2) / 4), (int)Math.sqrt((g1 * g1 + 3 * g2 * g2) / 4), (int)Math.sqrt((b1 * b1 + 3 * b2 * b2) / 4), r1, g1, b1, r2, g2, b2, 0.75);
                    // Strict < with half tested first means exact ties prefer 50, then 25, then
                    // 75. A colour paired with itself always gets 50.
                    if (half < bestDistance) {
                        bestDistance = half;
                        first = i;
                        second = j;
                        weight = 50;
                    }

                    if (quarter < bestDistance) {
                        bestDistance = quarter;
                        first = i;
                        second = j;
                        weight = 25;
                    }

                    if (threeQuarter < bestDistance) {
                        bestDistance = threeQuarter;
                        first = i;
                        second = j;
                        weight = 75;
                    }
                }
            }
        }

        int swap = 0;
        if (0.299 * (double)this.palette[3 * second] + 0.587 * (double)this.palette[3 * second + 1] + 0.114 * (double)this.palette[3 * second + 2] < 0.299 * (double)this.palette[3 * first] + 0.587 * (double)this.palette[3 * first + 1] + 0.114 * (double)this.palette[3 * first + 2]) {
            swap = first;
            first = second;
            second = swap;
            // After the swap the weight is relabelled so it still describes the same mix. 25 means
            // mostly first and 75 means mostly second.
            if (weight == 25) {
                weight = 75;
            } else if (weight == 75) {
                weight = 25;
            }
        }

        // second appears only where x and y are both even, one pixel in four, so first covers
        // three quarters of the area.
        if (weight == 25) {
            int xParity = x % 2;
            int yParity = y % 2;
            return xParity == 0 && yParity == 0 ? second : first;
        } else if (weight == 75) {
            int xParity = x % 2;
            int yParity = y % 2;
            return xParity == 1 && yParity == 0 ? first : second;
        } else {
            return ((x ^ y) & 1) == 1 ? first : second;
        }
    }

}
