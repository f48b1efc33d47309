/*
 * Scores palettes built from a grid of 4-bit colors against weighted target colors. For each index
 * in its range, run writes a 16-color column derived from that index into the palette. It then
 * converts the first sampleCount entries to Lab in labL, labA and labB, and stores the truncated
 * totalError in results[index]. totalError sums squared distances from each target to either its
 * nearest palette entry or, with buildFromGrid set, the color from buildPalette's error-diffusion
 * walk. The distances buffer allocated by the full constructor is reused by every nearestIndex
 * call on one instance.
 */
package app;

public class PaletteOptimizer implements Runnable {
   private int[] palette = new int[48];
   /**
    * Per-sample weights; totalError loops over samples.length and reads one target triple per
    * sample.
    */
   private int[] samples = new int[160];
   /**
    * RGB triples, three ints per sample, so it needs at least 3*samples.length entries.
    */
   private int[] targets = new int[480];
   private int startIndex = 0;
   private int endIndex;
   /**
    * Passed to fillColorGrid, where bandOffset/16 picks the grid column; for example, 32 writes
    * column 2.
    */
   private int bandOffset;
   private int variant;
   long result;
   double score;
   int sampleCount;
   long[] results;
   boolean useWeights;
   boolean unweighted;
   /**
    * First palette index that nearestIndex considers; lower entries are skipped.
    */
   int searchDepth;
   double[] distances;
   /**
    * The Lab arrays hold 256 entries each, so run overruns them when sampleCount is above 256.
    */
   private double[] labL;
   private double[] labA;
   private double[] labB;
   double[] labBuffer;

   public PaletteOptimizer() {
      this.score = 0.0D;
      this.sampleCount = 64;
      this.labL = new double[256];
      this.labA = new double[256];
      this.labB = new double[256];
      this.endIndex = this.palette.length;
      this.variant = 0;
      this.searchDepth = 0;
   }

   public PaletteOptimizer(int[] palette, int[] sourceColors, int bandOffset, int[] samples, int[] targets, int startIndex, int endIndex, int variant, int sampleCount, long[] results, boolean useWeights, boolean unweighted, int searchDepth) {
      this.score = 0.0D;
      this.sampleCount = 64;
      this.labL = new double[256];
      this.labA = new double[256];
      this.labB = new double[256];
      this.palette = palette;
      this.bandOffset = bandOffset;
      this.samples = samples;
      this.targets = targets;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
      this.variant = variant;
      this.sampleCount = sampleCount;
      this.results = results;
      this.useWeights = useWeights;
      this.unweighted = unweighted;
      this.searchDepth = searchDepth;
      // Sized only after sampleCount is assigned, since nearestIndex writes distances up to index
      // sampleCount-1.
      this.distances = new double[this.sampleCount];
   }

   @Override
   public void run() {
      for(int index = this.startIndex; index < this.endIndex; ++index) {
         // Each index rewrites the same 16 grid slots, so the column from the previous index is
         // replaced before scoring.
         this.fillColorGrid(index, this.bandOffset, this.palette);

         for(int i = 0; i < this.sampleCount; ++i) {
            this.labBuffer = new double[3];
            this.toLab(this.palette[3 * i], this.palette[3 * i + 1], this.palette[3 * i + 2], this.labBuffer);
            this.labL[i] = this.labBuffer[0];
            this.labA[i] = this.labBuffer[1];
            this.labB[i] = this.labBuffer[2];
         }

         // Uses nearest-entry mode with searchDepth as the first palette index; the long cast
         // truncates the double total.
         this.result = (long)this.totalError(this.samples, this.targets, this.palette, this.variant, false, false, this.searchDepth);
         this.results[index] = this.result;
      }

   }

   public double totalError(int[] samples, int[] targets, int[] palette, int variant, Boolean unused, Boolean buildFromGrid, int searchDepth) {
      double total = 0.0D;
      int[] gridColor = new int[3];

      for(int i = 0; i < samples.length; ++i) {
         int red = targets[3 * i];
         int green = targets[3 * i + 1];
         int blue = targets[3 * i + 2];
         int paletteRed;
         int paletteGreen;
         int paletteBlue;
         // buildFromGrid is a Boolean and is unboxed here, so passing null throws
         // NullPointerException.
         if (!buildFromGrid) {
            int nearest = this.nearestIndex(red, green, blue, palette, true, this.distances, searchDepth);
            paletteRed = palette[3 * nearest];
            paletteGreen = palette[3 * nearest + 1];
            paletteBlue = palette[3 * nearest + 2];
         } else {
            // A weight of 1.0 sets buildPalette's step scale to 0.2.
            this.buildPalette(red, green, blue, palette, this.sampleCount, 0, 0, 0, 1.0D, gridColor);
            paletteRed = gridColor[0];
            paletteGreen = gridColor[1];
            paletteBlue = gridColor[2];
         }

         double dist = this.colorDistance(red, green, blue, paletteRed, paletteGreen, paletteBlue, true);
         // Example: a distance of 10 with weight 3 adds 300, or 100 when unweighted is set.
         if (!this.unweighted) {
            total += dist * dist * (double)samples[i];
         } else {
            total += dist * dist;
         }
      }

      return total;
   }

   /**
    * Compares entries start through sampleCount-1, with ties going to the lower index; if start is
    * not below sampleCount, nothing is compared and start is returned.
    */
   int nearestIndex(int red, int green, int blue, int[] palette, boolean weighted, double[] distances, int start) {
      for(int i = start; i < this.sampleCount; ++i) {
         distances[i] = this.colorDistance(red, green, blue, palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], weighted);
      }

      int best = start;

      for(int i = start; i < this.sampleCount; ++i) {
         if (distances[i] < distances[best]) {
            best = i;
         }
      }

      return best;
   }

   // Weighted Euclidean RGB distance using the mean red level
   double colorDistance(int red, int green, int blue, int otherRed, int otherGreen, int otherBlue, boolean weighted) {
      // The >> 8 shift divides by 256 rounding down, so the red weight rises from 2.0 to about 3.0
      // with meanRed while the blue weight falls the same way; green stays at 4.
      int meanRed = (red + otherRed) / 2;
      int dr = red - otherRed;
      int dg = green - otherGreen;
      int db = blue - otherBlue;
      return Math.sqrt(((512 + meanRed) * dr * dr >> 8) + 4 * dg * dg + ((767 - meanRed) * db * db >> 8));
   }

   // Error-diffusion walk over 64 steps; the result is the RMS of the chosen palette colors
   void buildPalette(int targetRed, int targetGreen, int targetBlue, int[] palette, int sampleCount, int offsetRed, int offsetGreen, int offsetBlue, double weight, int[] out) {
      Integer[] indices = new Integer[64];
      int sumR = 0;
      int sumG = 0;
      int sumB = 0;
      int[] lumas = new int[sampleCount];

      for(int i = 0; i < sampleCount; ++i) {
         lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
      }

      // Weights outside 0..1 keep 0.095; weights inside use weight/5, so 1.0 gives 0.2.
      double scale = 0.095D;
      if (weight >= 0.0D && weight <= 1.0D) {
         scale = weight / 5.0D;
      }

      int[] offset = new int[3];

      // Example: gray target 100, gray entries 85 and 119, scale 0.2. Step 0 picks 85 (error 15);
      // step 1 tries 103 and picks 119 (error -4); step 2 tries 99 and picks 85, so both entries
      // get mixed.
      for(int k = 0; k < 64; ++k) {
         int[] candidate = new int[]{(int)((double)targetRed + (double)offset[0] * scale), (int)((double)targetGreen + (double)offset[1] * scale), (int)((double)targetBlue + (double)offset[2] * scale)};
         if (candidate[0] < 0) {
            candidate[0] = 0;
         } else if (candidate[0] > 255) {
            candidate[0] = 255;
         }

         if (candidate[1] < 0) {
            candidate[1] = 0;
         } else if (candidate[1] > 255) {
            candidate[1] = 255;
         }

         if (candidate[2] < 0) {
            candidate[2] = 0;
         } else if (candidate[2] > 255) {
            candidate[2] = 255;
         }

         double bestDist = 1.0E99D;
         // Any finite distance beats 1.0E99, so this start value is replaced by entry 0 or a
         // closer one; a sampleCount of 0 makes k % sampleCount throw ArithmeticException.
         int bestIndex = k % sampleCount;

         for(int j = 0; j < sampleCount; ++j) {
            double dist = this.weightedDistance(palette[3 * j], palette[3 * j + 1], palette[3 * j + 2], candidate[0], candidate[1], candidate[2]);
            if (dist < bestDist) {
               bestDist = dist;
               bestIndex = j;
            }
         }

         indices[k] = bestIndex;
         int nearR = palette[3 * bestIndex];
         int nearG = palette[3 * bestIndex + 1];
         int nearB = palette[3 * bestIndex + 2];
         // Accumulated error is target minus chosen entry and feeds the next candidate.
         offset[0] += targetRed - nearR;
         offset[1] += targetGreen - nearG;
         offset[2] += targetBlue - nearB;
         // The largest possible sum, 64*255*255 = 4161600, fits in an int.
         sumR += nearR * nearR;
         sumG += nearG * nearG;
         sumB += nearB * nearB;
      }

      out[0] = (int)Math.sqrt((double)sumR / 64.0D);
      out[1] = (int)Math.sqrt((double)sumG / 64.0D);
      out[2] = (int)Math.sqrt((double)sumB / 64.0D);
   }

   double weightedDistance(int red, int green, int blue, int otherRed, int otherGreen, int otherBlue) {
      // The luma weights sum to 1000, so dividing by 255000 puts luma in 0..1. Example: black
      // against white gives a luma term of 1 and a channel term of 0.75, for 1.75.
      double lumaDiff = (double)(red * 299 + green * 587 + blue * 114) / 255000.0D - (double)(otherRed * 299 + otherGreen * 587 + otherBlue * 114) / 255000.0D;
      double dr = (double)(red - otherRed) / 255.0D;
      double dg = (double)(green - otherGreen) / 255.0D;
      double db = (double)(blue - otherBlue) / 255.0D;
      return (dr * dr * 0.299D + dg * dg * 0.587D + db * db * 0.114D) * 0.75D + lumaDiff * lumaDiff;
   }

   // sRGB to CIE Lab (D50 white point)
   public void toLab(int red, int green, int blue, double[] lab) {
      float epsilon = 0.008856452F;
      float kappa = 903.2963F;
      float whiteX = 0.964221F;
      float whiteY = 1.0F;
      float whiteZ = 0.825211F;
      float r = (float)red / 255.0F;
      float g = (float)green / 255.0F;
      float b = (float)blue / 255.0F;
      // sRGB linearization: the low range is divided linearly, the rest follows a 2.4 power curve.
      if ((double)r <= 0.04045D) {
         r = (float)((double)r / 12.92D);
      } else {
         r = (float)Math.pow(((double)r + 0.055D) / 1.055D, 2.4D);
      }

      if ((double)g <= 0.04045D) {
         g = (float)((double)g / 12.92D);
      } else {
         g = (float)Math.pow(((double)g + 0.055D) / 1.055D, 2.4D);
      }

      if ((double)b <= 0.04045D) {
         b = (float)((double)b / 12.92D);
      } else {
         b = (float)Math.pow(((double)b + 0.055D) / 1.055D, 2.4D);
      }

      // Each matrix row sums to the matching white-point value, so white maps to about (whiteX, 1,
      // whiteZ).
      float x = 0.43605202F * r + 0.3850816F * g + 0.14308742F * b;
      float y = 0.22249159F * r + 0.71688604F * g + 0.060621485F * b;
      float z = 0.013929122F * r + 0.097097F * g + 0.7141855F * b;
      float xr = x / whiteX;
      float yr = y / whiteY;
      float zr = z / whiteZ;
      float fx;
      float fy;
      float fz;
      // At or below epsilon, a linear segment with slope kappa/116 replaces the cube root.
      if (xr > epsilon) {
         fx = (float)Math.pow((double)xr, 0.3333333333333333D);
      } else {
         fx = (float)(((double)(kappa * xr) + 16.0D) / 116.0D);
      }

      if (yr > epsilon) {
         fy = (float)Math.pow((double)yr, 0.3333333333333333D);
      } else {
         fy = (float)(((double)(kappa * yr) + 16.0D) / 116.0D);
      }

      if (zr > epsilon) {
         fz = (float)Math.pow((double)zr, 0.3333333333333333D);
      } else {
         fz = (float)(((double)(kappa * zr) + 16.0D) / 116.0D);
      }

      float l = 116.0F * fy - 16.0F;
      float a = 500.0F * (fx - fy);
      float bStar = 200.0F * (fy - fz);
      // L is scaled by 2.55 so 0..100 maps to 0..255, and 0.5 is added to all three components;
      // white gives about 255.5, 0.5, 0.5.
      lab[0] = 2.55D * (double)l + 0.5D;
      lab[1] = (double)a + 0.5D;
      lab[2] = (double)bStar + 0.5D;
   }

   // Writes one column of a 16-row grid of 4-bit-per-channel colors derived from the index
   private void fillColorGrid(int index, int bandOffset, int[] palette) {
      // The red nibble takes index bits 0-2 plus row bit 0, green takes index bits 3-4 plus row
      // bits 1-2, and blue takes index bits 5-7 plus row bit 3; multiplying by 17 maps 0..15 onto
      // 0..255.
      for(int row = 0; row < 16; ++row) {
         // Example: index 5, row 1 and bandOffset 0 write slot 16 with red (5|8)*17 = 221, green 0
         // and blue 0; index bits above 7 are ignored.
         palette[3 * (16 * row + bandOffset / 16)] = (index & 7 | (row & 1) << 3) * 17;
         palette[3 * (16 * row + bandOffset / 16) + 1] = ((index & 24) >> 3 | (row & 6) << 1) * 17;
         palette[3 * (16 * row + bandOffset / 16) + 2] = ((index & 224) >> 5 | row & 8) * 17;
      }

   }
}
