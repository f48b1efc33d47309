package app;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public class PaletteHolder implements Runnable {

    private Boolean enabled;

    private BufferedImage outputImage;
    private BufferedImage overlayImage;

    //this is an RGB image
    private BufferedImage sourceImage;

    //256 RGB colors= 768 elements
    private int palette[] = new int[768];

    private int paletteSize;
    private boolean extendedMode;
    private boolean alternateMode;

    private boolean linearMode;

    private boolean edgeEnhance; 

    /**
     * frames[0] must exist before either Lab picker runs, because its width is read there.
     */
    private BufferedImage frames[];
    /**
     * Holds 64 thresholds, used as positions in the luminance-sorted candidate list.
     */
    private int[] ditherMatrix;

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
                // color can win. With edgeEnhance, both indices must lie in [minIndex, 32) or at
                // or above minIndex + 32.
                if (i >= j && (!edgeEnhance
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
        Arrays.sort(candidates, new LumaComparator(this, paletteLuma));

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
                if ((!edgeEnhance) || (j < 32 && j >= minIndex) || (j >= minIndex + 32)) {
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

        Arrays.sort(candidates, new RangeLumaComparator(this, paletteLuma));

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

        Arrays.sort(candidates, new LabLumaComparator(this, paletteLuma));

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
                if ((!edgeEnhance) || (j < 32 && j >= minIndex) || (j >= minIndex + 32)) {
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

        Arrays.sort(candidates, new LabRangeLumaComparator(this, paletteLuma));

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
        if (extendedMode || alternateMode || linearMode) {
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
