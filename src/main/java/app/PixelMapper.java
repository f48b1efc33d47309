package app;

/**
 * <h1>Pixel mapping engine</h1>
 * This thread maps a block of pixels against the palette.<br>
 * <code>run()</code> method does all heavy lifting for spawned thread, using set of data passed by constructor.<br>
 * For every pixel in the given range, the resulting error value is stored in the <code>results</code> array.
 */

public class PixelMapper implements Runnable {

/**
 * Lab components for palette entries 0 to count-1, filled by run(); count must not exceed 256.
 */
private double[] labA = new double[256];
private double[] labB = new double[256];
private int[] pixels;
private int[] tiles;
private int[] tileOffsets;
long lastResult;
private double[] labL = new double[256];

// Members storing input arguments for threaded search
double threshold = 0.0;
int count = 64;
long[] results;
boolean extended;
boolean weighted;
int rangeLimit;
double[] distances;
private int index;
private int offset;

double labScratch[];
private int[] palette;

private int endIndex;
private int startIndex;


public PixelMapper()
    {
        // 48 ints hold 16 RGB triples, so endIndex defaults to 48.
        this.palette = new int[48];
        this.tiles = new int[160];
        this.tileOffsets = new int[480];
        this.startIndex = 0;
        this.endIndex = this.palette.length;
        this.offset = 0;
        this.rangeLimit = 0;

    }

public PixelMapper(int[] pal, int[] pix, int lab, int[] tiles, int[] roof, int firstIndex, int lastIndex,
                     int lim, int clusters, long[] result, boolean enhanced, boolean switchAB, int rangeMin)
{
    this.palette = pal;
    this.pixels = pix;
    this.index = lab;
    this.tiles = tiles;
    this.tileOffsets = roof;
    this.startIndex = firstIndex;
    this.endIndex = lastIndex;
    this.offset = lim;
    this.count = clusters;
    this.results = result;
    this.extended = enhanced;
    this.weighted = switchAB;
    this.rangeLimit = rangeMin;
    // nearestIndex writes one distance per palette entry, so this array must have count slots.
    this.distances = new double[count];

}

// Maps each pixel in [startIndex, endIndex) and stores the resulting error
public void run()
    {
    	// Each pixel in [startIndex, endIndex) overwrites the palette triple at the field 'index',
    	// then the whole palette is scored again.
    	for(int rtr = startIndex; rtr < endIndex; rtr++)
    	{
    		// Copy the pixel's color into the palette slot at 'index'
    		palette[3*index] = pixels[3*rtr];
    		
    		palette[3*index+1] = pixels[3*rtr+1];
    		
    		palette[3*index+2] = pixels[3*rtr+2];

    		// From here 'index' is a local counter from 96; the field is used only for the copy
    		// above.
    		int index = 96;

            // Entries 96 to 191 are derived from entries 0 to 95, so the palette must hold at
            // least 192 ints.
            if (extended) while(index < 192)
            {
            	palette[index] = quantizeChannel(palette[index-96]);
            	
    			index++;
       		}
    		    
            for(int r = 0; r < count; r++)
            {
            	labScratch = new double[3];
            	rgbToLab(palette[3*r], palette[3*r+1], palette[3*r+2], labScratch);
            	labL[r] = labScratch[0];
            	labA[r] = labScratch[1];
            	labB[r] = labScratch[2];
            }
        	
            // When not extended, the averaging path is used; the nearest-entry search starts at
            // rangeLimit. The error is truncated to long.
            lastResult = (long) (computeError(tiles,tileOffsets, palette, offset, false, !extended, rangeLimit));

    		// results must have at least endIndex slots.
    		results[rtr]=lastResult;
    	}
 	}

public double computeError(int[] tiles, int[] tileOffsets, int[] palette, int rangeMin, Boolean rawRGB, Boolean dodgy, int rangeMin2)
{
	double err = 0.0;
	int index = 0;
	int[] testPal = new int[3]; // Averaged color produced by buildPalette
	
	// One RGB triple per tile, so tileOffsets needs at least 3 * tiles.length ints.
	while (index < tiles.length)
	{
		int red = tileOffsets[3*index];
		int grn = tileOffsets[3*index+1];
		int blu = tileOffsets[3*index+2];
		int ref = 0;
		
		if(!dodgy)
		{
			ref = nearestIndex(red, grn, blu, palette, true, distances, rangeMin2);
			red = palette[3*ref];
			grn = palette[3*ref+1];
			blu = palette[3*ref+2];
		}
		else
		{
			buildPalette(red, grn, blu, palette, count, 0, 0, 0, 1.0, testPal);
			red=testPal[0];
			grn=testPal[1];
			blu=testPal[2];
		}
													
		double td = weightedDistance(tileOffsets[3*index], tileOffsets[3*index+1], tileOffsets[3*index+2], red, grn, blu, true);

		// Unweighted mode multiplies the squared distance by tiles[index]; weighted mode counts
		// each tile once.
		if(!weighted) err += td * td * tiles[index]; // weighted by tiles[index]
		else err += td * td;
				
		index++;
	}
	return err;
}

// Halves the low nibble and repeats it in the high nibble
int quantizeChannel(int val)
{
	// Example: 0x2B has low nibble 11; 11 >> 1 is 5, giving 0x55 (85).
	return ((15 & val) >> 1) | (((15 & val) >> 1) << 4);
}

// Index of the palette entry nearest to the given color, searched from rangeMin
int nearestIndex(int pir, int pig, int pib, int[] pal, boolean msk, double[] scr, int rangeMin)
{
	// Strict < keeps the lowest index on ties. If rangeMin >= count, rangeMin is returned without
	// any comparison.
	int lowest = rangeMin;
    for(int r = rangeMin; r < count; r++)
    {
        scr[r] = weightedDistance(pir, pig, pib, pal[3*r], pal[3*r+1], pal[3*r+2], msk);
        }
    for(int r = rangeMin+1; r < count; r++) if (scr[r]<scr[lowest]) lowest = r;

    return lowest;
}

// Weighted RGB distance; the mask flag is not used
double weightedDistance(int aR, int aG, int aB, int bR, int bG, int bB,  boolean mask)
{
	// The integer average and >> 8 (floor of /256) weight red and blue by brightness. For 0 to 255
	// inputs every term fits in an int.
	int ave = (aR+bR)/2; 
	int difr = aR-bR, difg = aG-bG, difb = aB-bB;
	return Math.sqrt(
			   (((512+ave)*difr*difr)>>8)			+ 4*difg*difg
			+
			   (((767-ave)*difb*difb)>>8)
			);
}

// Approximates a color by error-diffused picks from the palette and returns their RMS average in scr
void buildPalette(int pir, int pig, int pib, int[] pal, int count, int rangeMin, int lab, int cnt, double amt, int[] scr)
{
	Integer[] reg = new Integer[64];
	int totr = 0, totg = 0, totb = 0;
	int[] srcIntPal = new int[count];
	for(int mmr = 0; mmr < count; mmr++)
	{
		srcIntPal[mmr] = (int)(pal[3*mmr]*299+pal[3*mmr+1]*587+pal[3*mmr+2]*114);
	}
  
	double gain = 0;
  	// Example: amt 1.0 gives a gain of 0.2; amt outside [0, 1] uses 0.095.
  	if((amt>=0)&&(amt<=1)) gain = amt/5d;
	else gain = 0.095d;

  	int[] error = new int[3]; // Accumulated error of R, G and B separately
  	for(int p = 0; p < 64; p++)
  	{
  		int[] chip = new int[] { (int)(pir+error[0]*gain), (int)( pig+error[1]*gain), (int)(pib+error[2]*gain)};
  	  
  		// Clamping keeps the diffused target inside 0 to 255 before matching.
  		if(chip[0]<0) chip[0]=0; else if (chip[0]>255) chip[0]=255;
  		if(chip[1]<0) chip[1]=0; else if (chip[1]>255) chip[1]=255;
		if(chip[2]<0) chip[2]=0; else if (chip[2]>255) chip[2]=255;

		double cha = 1e99d;
		// count must be positive, or p % count throws.
		int id = p%count;

    	for(int u = 0; u < count; u++)
    	{
    		double t = colorDifference(pal[3*u], pal[3*u+1], pal[3*u+2], chip[0], chip[1], chip[2]);
			
    		if(t<cha)
    		{
    			cha = t;
    			id = u;
    		}
    	}
      
    	reg[p] = id;

    	int[] base = new int[] {pal[3*id], pal[3*id+1], pal[3*id+2]};
      
    	// The error accumulates target minus pick, so later picks lean the other way.
    	error[0] += pir-base[0];
    	error[1] += pig-base[1];
    	error[2] += pib-base[2];
    	totr += base[0] * base[0];
    	totg += base[1] * base[1];
    	totb += base[2] * base[2];
  	}
  		// RMS of the 64 picks: 32 reds of 0 and 32 of 200 give sqrt(40000 * 32 / 64) = 141.
  		scr[0] = (int)(Math.sqrt(totr/64d));
  		scr[1] = (int)(Math.sqrt(totg/64d));
  		scr[2] = (int)(Math.sqrt(totb/64d));
}

// Luma-weighted RGB difference
double colorDifference(int r0,int g0,int b0,int r1,int g1,int b1)
{
	// The luma weights sum to 1000, so dividing by 255000 maps luma to 0 to 1.
	double l = (r0*299+g0*587+b0*114)/255000d-(r1*299+g1*587+b1*114)/255000d;
	double r = (r0-r1)/255d, g = (g0-g1)/255d, b = (b0-b1)/255d;
	return ((r*r*0.299d+g*g * 0.587d+b*b*0.114d)*0.75d + l*l);
}

/**
 * Uses sRGB companding and a D50 white. L is scaled from 0 to 100 up to 0 to 255, and 0.5 is added
 * to each component.
 */
public void rgbToLab(int distR, int distG, int distB, double[] labF)
{
	// Assuming r, g, and b are your RGB values between 0-255
	float r, g, b, X, Y, Z, fx, fy, fz, xr, yr, zr;
	float Ls, as, bs;
	// eps is 216/24389 and k is 24389/27, the standard CIE Lab split point and slope.
	float eps = 0.008856452f;
	float k = 903.2963f;

	float Xr = 0.964221f;  // reference white D50
	float Yr = 1.0f;
	float Zr = 0.825211f;

	// Convert sRGB (0, 255) to 0-1
	r = distR/255f;
	g = distG/255f;
	b = distB/255f;

	// Convert sRGB to XYZ
	if (r <= 0.04045) {
	    r = (float) (r/12.92);
	} else {
	    r = (float) Math.pow((r+0.055)/1.055, 2.4);
	}

	if (g <= 0.04045) {
	    g = (float) (g/12.92);
	} else {
	    g = (float) Math.pow((g+0.055)/1.055, 2.4);
	}

	if (b <= 0.04045) {
	    b = (float) (b/12.92);
	} else {
	    b = (float) Math.pow((b+0.055)/1.055, 2.4);
	}

	X =  (float) (0.43605202f*r + 0.3850816f*g + 0.14308742f *b);
	Y =  (float) (0.22249159f*r + 0.71688604f*g + 0.060621485f *b);
	Z =  (float) (0.013929122f*r + 0.097097f*g + 0.7141855f *b);

	xr = X/Xr;
	yr = Y/Yr;
	zr = Z/Zr;

	if ( xr > eps ) {
	    fx =  (float) Math.pow(xr, 1/3d);
	} else {
	    fx =  (float) ((k * xr + 16.0) / 116.0);
	}

	if ( yr > eps ) {
	    fy =  (float) Math.pow(yr, 1/3d);
	} else {
	    fy =  (float) ((k * yr + 16.0) / 116.0);
	}

	if ( zr > eps ) {
	    fz =  (float) Math.pow(zr, 1/3d);
	} else {
	    fz =  (float) ((k * zr + 16.0) / 116.0);
	}

	Ls = ( 116 * fy ) - 16;
	as = 500*(fx-fy);
	bs = 200*(fy-fz);
	
	labF[0] = 2.55*Ls+ .5;
	labF[1] = as+ .5d;
	labF[2] = bs+ .5d;

	return;
}
}
