/*
 * Scores candidate colors for one palette slot against an image. run copies each RGB triple in its
 * index range into slot paletteIndex. computeError then walks every image pixel, quantizes it, and
 * at each step picks the cheapest of two moves: jumping to the nearest palette color, or changing
 * one channel of the previous output color. The summed cost goes to results[index] and the largest
 * single-pixel cost to errors[index]. nearestColor and colorDistance supply the palette search and
 * the distance measure, with paletteSize bounding how many palette entries are searched.
 */
package app;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class DitherWorker implements Runnable {
   private int[] palette = new int[48];
   private int[] pixels;
   private BufferedImage image;
   private int startRow;
   private int endRow;
   /**
    * Palette slot overwritten with each candidate; its channels sit at 3*paletteIndex through
    * 3*paletteIndex+2.
    */
   private int paletteIndex;
   /**
    * Below 2, costs are summed and may be multiplied by 100; at 2 or more, squared costs are
    * averaged over changed pixels.
    */
   private int mode;
   long result;
   double[] errors;
   double maxError;
   double threshold;
   long[] results;
   int[] colorMap;
   int paletteSize;
   boolean skipDiagonal;
   /**
    * When both allowDiagonal and skipDiagonal are true, computeError weighs only the nearest
    * palette color against changing the blue channel.
    */
   boolean allowDiagonal;

   public DitherWorker() {
      this.maxError = 0.0D;
      this.threshold = 0.0D;
      this.image = new BufferedImage(1, 1, 1);
      this.startRow = 0;
      this.endRow = this.palette.length;
      this.mode = 0;
   }

   public DitherWorker(int[] palette, int[] pixels, int paletteIndex, BufferedImage image, int startRow, int endRow, int mode, double[] errors, double threshold, long[] results, int[] colorMap, int paletteSize, boolean skipDiagonal, boolean allowDiagonal) {
      this.maxError = 0.0D;
      this.threshold = 0.0D;
      this.palette = palette;
      this.pixels = pixels;
      this.paletteIndex = paletteIndex;
      this.image = image;
      this.startRow = startRow;
      this.endRow = endRow;
      this.mode = mode;
      this.errors = errors;
      this.threshold = threshold;
      this.results = results;
      this.colorMap = colorMap;
      this.skipDiagonal = skipDiagonal;
      this.allowDiagonal = allowDiagonal;
      this.paletteSize = paletteSize;
   }

   @Override
   public void run() {
      double[] worstError = new double[1];

      // Indices run from startRow up to but not including endRow, so pixels needs 3*endRow values
      // and results and errors need endRow entries.
      for(int index = this.startRow; index < this.endRow; ++index) {
         this.palette[3 * this.paletteIndex] = this.pixels[3 * index];
         this.palette[3 * this.paletteIndex + 1] = this.pixels[3 * index + 1];
         this.palette[3 * this.paletteIndex + 2] = this.pixels[3 * index + 2];
         // Scores rows 0 to height-1 inclusive with scaling enabled; the long cast truncates the
         // double total toward zero.
         this.result = (long)this.computeError(this.image, this.palette, this.mode, worstError, false, false, this.threshold, 0, this.image.getHeight() - 1);
         this.results[index] = this.result;
         this.errors[index] = worstError[0];
      }

   }

   public double computeError(BufferedImage image, int[] palette, int mode, double[] worstError, Boolean skipScale, Boolean unusedOption, double threshold, int firstRow, int lastRow) {
      int changedCount = 0;
      double total = 0.0D;
      double worst = 0.0D;
      int width = image.getWidth(null);
      WritableRaster raster = image.getRaster();
      int[] pixel = new int[]{255, 255, 255, 255};
      int prevRed = 0;
      int prevGreen = 0;
      int prevBlue = 0;
      int nearRed = 0;
      int nearGreen = 0;
      int nearBlue = 0;
      double[] costs = new double[4];

      for(int y = firstRow; y <= lastRow; ++y) {
         for(int x = 0; x < width; ++x) {
            raster.getPixel(x, y, pixel);
            int red = pixel[0];
            int green = pixel[1];
            int blue = pixel[2];
            // Channels are snapped to multiples of 17 before any comparison, so slightly different
            // source values count as the same color.
            int qRed = this.quantizeChannel(red);
            int qGreen = this.quantizeChannel(green);
            int qBlue = this.quantizeChannel(blue);
            // Each row starts from palette entry 0 as the previous color, so no output state
            // carries from one row to the next.
            if (x == 0) {
               prevRed = palette[0];
               prevGreen = palette[1];
               prevBlue = palette[2];
            }

            // The nearest palette color is recomputed only when the quantized pixel differs from
            // the previous output; otherwise cost 0 becomes MAX_VALUE and the old near color is
            // never used.
            if (x <= 0 || prevRed != qRed || prevGreen != qGreen || prevBlue != qBlue) {
               int nearest = this.nearestColor(qRed, qGreen, qBlue, palette, true);
               nearRed = palette[3 * nearest];
               nearGreen = palette[3 * nearest + 1];
               nearBlue = palette[3 * nearest + 2];
            }

            // Costs 1 and 2 are not computed in this mode, so all entries are reset to MAX_VALUE
            // instead of keeping values from an earlier pixel.
            if (this.allowDiagonal && this.skipDiagonal) {
               for(int k = 0; k < costs.length; ++k) {
                  costs[k] = Double.MAX_VALUE;
               }
            }

            // Cost 0: switch to the nearest palette color; 1-3: change only one channel of the previous color
            if (x > 0 && prevRed == qRed && prevGreen == qGreen && prevBlue == qBlue) {
               costs[0] = Double.MAX_VALUE;
            } else {
               costs[0] = this.colorDistance(qRed, qGreen, qBlue, nearRed, nearGreen, nearBlue, true);
            }

            if (!this.allowDiagonal || !this.skipDiagonal) {
               if (qGreen == prevGreen && qBlue == prevBlue) {
                  costs[1] = 0.0D;
               } else {
                  costs[1] = this.colorDistance(qRed, qGreen, qBlue, qRed, prevGreen, prevBlue, true);
               }

               if (qRed == prevRed && qBlue == prevBlue) {
                  costs[2] = 0.0D;
               } else {
                  costs[2] = this.colorDistance(qRed, qGreen, qBlue, prevRed, qGreen, prevBlue, true);
               }
            }

            if (qRed == prevRed && qGreen == prevGreen) {
               costs[3] = 0.0D;
            } else {
               costs[3] = this.colorDistance(qRed, qGreen, qBlue, prevRed, prevGreen, qBlue, true);
            }

            // The strict comparison lets ties keep the lower index, so the nearest palette color
            // wins over an equally costly single-channel change.
            int choice = 0;
            if (!this.allowDiagonal || !this.skipDiagonal) {
               for(int k = 0; k < 4; ++k) {
                  if (costs[k] < costs[choice]) {
                     choice = k;
                  }
               }
            } else if (costs[3] < costs[0]) {
               choice = 3;
            } else {
               choice = 0;
            }

            double cost = costs[choice];
            // Only pixels whose chosen cost is above zero count as changed; exact matches don't
            // raise the divisor used when mode is 2 or more.
            if (cost > 0.0D) {
               ++changedCount;
            }

            int nextRed = 0;
            int nextGreen = 0;
            int nextBlue = 0;
            if (choice == 0) {
               nextRed = nearRed;
               nextGreen = nearGreen;
               nextBlue = nearBlue;
            } else if (choice == 1) {
               nextRed = qRed;
               nextGreen = prevGreen;
               nextBlue = prevBlue;
            } else if (choice == 2) {
               nextRed = prevRed;
               nextGreen = qGreen;
               nextBlue = prevBlue;
            } else if (choice == 3) {
               nextRed = prevRed;
               nextGreen = prevGreen;
               nextBlue = qBlue;
            }

            // The chosen output color becomes the previous color for the next pixel in the row.
            prevRed = nextRed;
            prevGreen = nextGreen;
            prevBlue = nextBlue;
            if (cost > worst) {
               worst = cost;
            }

            if (mode >= 2) {
               total += cost * cost;
            } else {
               total += cost;
            }
         }
      }

      worstError[0] = worst;
      // Example: mode 0, threshold 30, and costs 10 and 40 give total 50 and worst 40 > 30, so
      // 5000 is returned. Mode 2 with costs 3 and 0 gives 9 over one changed pixel, so 9 is
      // returned.
      if (mode <= 1 && !skipScale && worst > threshold) {
         total *= 100.0D;
      }

      if (changedCount > 0 && mode >= 2) {
         total /= (double)changedCount;
      }

      return total;
   }

   /**
    * Rounds a channel to the nearest multiple of 17 in 0..255: 100 gives 102, 8 gives 0 and 250
    * gives 255. Anything at or below 8 becomes 0, and anything at or above 247 becomes 255.
    */
   int quantizeChannel(int value) {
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

   /**
    * Returns the index of the closest of the first paletteSize entries, with ties going to the
    * lower index; a paletteSize of 0 returns 0.
    */
   int nearestColor(int red, int green, int blue, int[] palette, boolean weighted) {
      double[] distances = new double[this.paletteSize];

      for(int i = 0; i < this.paletteSize; ++i) {
         distances[i] = this.colorDistance(red, green, blue, palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], weighted);
      }

      int best = 0;

      for(int i = 0; i < this.paletteSize; ++i) {
         if (distances[i] < distances[best]) {
            best = i;
         }
      }

      return best;
   }

   /**
    * Mean-red weighted RGB distance. Example: black against (17,0,0) has meanRed 8 and
    * (520*289)>>8 = 587, so the result is about 24.2.
    */
   double colorDistance(int red, int green, int blue, int otherRed, int otherGreen, int otherBlue, boolean weighted) {
      int meanRed = (red + otherRed) / 2;
      int dr = red - otherRed;
      int dg = green - otherGreen;
      int db = blue - otherBlue;
      if (this.skipDiagonal) {
         return Math.sqrt(((512 + meanRed) * dr * dr >> 8) + 4 * dg * dg + ((767 - meanRed) * db * db >> 8));
      } else {
         return Math.sqrt(((512 + meanRed) * dr * dr >> 8) + 4 * dg * dg + ((767 - meanRed) * db * db >> 8));
      }
   }
}
