package app;
import java.util.Arrays;
import javax.swing.JFrame;
import javax.swing.JTextField;

// HAM conversion: palette pair search and dithering against a palette
public class HAM_convert implements Runnable{

	JFrame frame;
	JTextField outputField;
	boolean ciedeEnabled;
	boolean dithered;
	boolean batchReady;
	boolean amigaOcs32;		// restricts palette lookups to the OCS 32 colour ranges
	boolean  reversed;
	boolean agaMode;
	private boolean busy;
	boolean running;
	/**
	 * findBestPairIndex reads this field, not its palette parameter, when it orders the chosen
	 * pair by luma.
	 */
	int [] palette;
	// 8x8 Bayer threshold matrix for ordered dithering
	private int [] bayer8;
	// 4x4 Bayer threshold matrix
	private int [] bayer4;


	// returns one palette index for this pixel, alternating between the best pair by the best blend ratio
	int findBestPairIndex(int r, int g, int b, int[] palette, int colors, int x, int y, int paletteBase){
		double bbHalf =0;
		double bbThird =0;
		double bbThreeFourth =0;
		double best = Double.MAX_VALUE;
		// If no pair passes the filter, both indexes stay at paletteBase.
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);
		int mode = 50;
		for (int ia=paletteBase; ia<colors; ia++){
			int xr = palette[(ia)*3];
			int xg = palette[(ia)*3+1];
			int xb = palette[(ia)*3+2];

			for (int ib=paletteBase; ib<colors; ib++){
				int yr = palette[(ib)*3]   ;
				int yg = palette[(ib)*3+1] ;
				int yb = palette[(ib)*3+2] ;
				// ia >= ib visits each unordered pair once. It includes an entry paired with
				// itself, which stands for that entry alone.
				if (ia>=ib)  {
					// in amigaOcs32 mode only indexes below 32 (from paletteBase) or from paletteBase+32 up are used
					if (!amigaOcs32 || (((ia<32)&&(ia>=paletteBase))|| (ia>= paletteBase+32))   && ( ((ib<32)&&(ib>=paletteBase))|| (ib>= paletteBase+32))) {
						// blends of the pair at 1/2, 1/4 and 3/4, each channel a root mean square of the two entries
						double bb = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +yr*yr)/2), (int)Math.sqrt((xg*xg +yg*yg)/2),(int)Math.sqrt((xb*xb +yb*yb)/2),  xr,xg,xb,yr,yg,yb,.5);
						// The sum is divided as an int before the root. For 255 and 0 this gives
						// 3*65025 = 195075, /4 = 48768, root 220.8, cast to 220.
						double bb1 = blendDistance(r,g,b, (int)Math.sqrt((3*xr*xr +yr*yr)/4), (int)Math.sqrt((3*xg*xg +yg*yg)/4),(int)Math.sqrt((3*xb*xb +yb*yb)/4), xr,xg,xb,yr,yg,yb,.25);
						double bb2 = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +3*yr*yr)/4), (int)Math.sqrt((xg*xg +3*yg*yg)/4),(int)Math.sqrt((xb*xb +3*yb*yb)/4), xr,xg,xb,yr,yg,yb,.75);

						// Ties keep the earlier pair, and within one pair mode 50 wins a tie over
						// 25 and 75, because every test is strict.
						if (bb < best) {best = bb;  bestIa = ia;bestIb = ib; mode = 50;}
						if (bb1 < best) {best = bb1;  bestIa = ia;bestIb = ib;  mode = 25;}
						if (bb2 < best) {best = bb2;  bestIa = ia;bestIb = ib;  mode = 75;}

					}}
			}

		}


		//gets the luma of both entries
		double blume = 0.299*this.palette[(bestIb)*3]   +0.587*this.palette[(bestIb)*3+1] +0.114*this.palette[(bestIb)*3+2];
		double alume = .299*this.palette[(bestIa)*3] + .587*this.palette[(bestIa)*3+1] +0.114*this.palette[(bestIa)*3+2];

		// keep the lighter entry second
		int temp;
		// Swapping the pair also swaps modes 25 and 75, so the weight stays with the same entry.
		// Mode 25 weights the first entry 3/4, mode 75 weights the second 3/4, and mode 50 is a
		// checkerboard.
		if (blume <alume ){ temp = bestIb;bestIb =bestIa;bestIa =temp;
		// After this, mode 25 shows the second entry on one pixel in four, at even x and even y,
		// e.g. (0,0) and (2,0) but not (1,0). Mode 75 shows the first entry only at odd x and even
		// y.
		if (mode ==25) mode = 75; else if (mode ==75) mode = 25;}
		//flip mode

		if (mode == 25)
			return (x%2==0) &&(y%2==0)? bestIb : bestIa;
		else if (mode == 75)	return (x%2==1) &&(y%2==0)? bestIa : bestIb;
		else return (((x^y)&1) == 1? bestIa : bestIb);
	}


	// gets the best pair of palette entries from paletteBase up, packed as first index << 8 | second index
	int findBestPairPacked(int r, int g, int b, final int[] palette, int colors, int x, int y, int paletteBase){
		double best = Double.MAX_VALUE;
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);

		for (int ia=paletteBase; ia< Math.min(colors, palette.length); ia++){
			int xr = palette[(ia)*3]   ;
			int xg = palette[(ia)*3+1] ;
			int xb = palette[(ia)*3+2];

			for (int ib=paletteBase; ib<Math.min( colors, palette.length); ib++){
				int yr = palette[(ib)*3]   ;
				int yg = palette[(ib)*3+1] ;
				int yb = palette[(ib)*3+2];
				if (ia>=ib)  {

					// && binds tighter than ||, so with amigaOcs32 set both indexes must lie in
					// paletteBase..31 or at paletteBase+32 and above. With paletteBase 1, indexes
					// 1 to 31 and 33 up pass, but 32 does not.
					if (!amigaOcs32 || (((ia<32)&&(ia>=paletteBase))|| (ia>= paletteBase+32))   && ( ((ib<32)&&(ib>=paletteBase))|| (ib>= paletteBase+32))) { 
					// Here the halves are taken as doubles, so no integer division truncates
					// before the root.
					double bb = paletteDistance(r,g,b, (int)Math.sqrt(( .5*xr*xr + .5*yr*yr )), (int)Math.sqrt((.5*xg*xg + .5*yg*yg)),(int)Math.sqrt((.5*xb*xb + .5*yb*yb)),  xr,xg,xb,yr,yg,yb, .5);
							
						if (bb < best) {best = bb;  bestIa = ia;bestIb = ib;
						}

					}}
			}

		}

		// Both indexes must stay below 256 to fit their bytes. bestIa >= bestIb always, since only
		// pairs with ia >= ib are kept.
		return  (bestIa<< 8 )| (bestIb) ;
	}
	// returns the mode (25, 50 or 75) in the third byte, the second index in the second byte and the first index in the low byte
	int findBestPairMode(int r, int g, int b, final int[] lpalette, int colors, int x, int y, int paletteBase){
		double bbHalf =0;
		double bbThird =0;
		double bbThreeFourth =0;
		double best = Double.MAX_VALUE;
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);
		int mode = 50;
		for (int ia=paletteBase; ia<colors; ia++){
			int xr = lpalette[(ia)*3]   ;
			int xg = lpalette[(ia)*3+1] ;
			int xb = lpalette[(ia)*3+2];

			for (int ib=paletteBase; ib<colors; ib++){
				int yr = lpalette[(ib)*3]   ;
				int yg = lpalette[(ib)*3+1] ;
				int yb = lpalette[(ib)*3+2];
				if (ia>=ib)  {

					if (!amigaOcs32 || (((ia<32)&&(ia>=paletteBase))|| (ia>= paletteBase+32))   && ( ((ib<32)&&(ib>=paletteBase))|| (ib>= paletteBase+32))) {
						// blends of the pair at 1/2, 1/4 and 3/4, each channel a root mean square of the two entries
						double bb = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +yr*yr)/2), (int)Math.sqrt((xg*xg +yg*yg)/2),(int)Math.sqrt((xb*xb +yb*yb)/2),  xr,xg,xb,yr,yg,yb,.5);
						double bb1 = blendDistance(r,g,b, (int)Math.sqrt((3*xr*xr +yr*yr)/4), (int)Math.sqrt((3*xg*xg +yg*yg)/4),(int)Math.sqrt((3*xb*xb +yb*yb)/4), xr,xg,xb,yr,yg,yb,.25);
						double bb2 = blendDistance(r,g,b, (int)Math.sqrt((xr*xr +3*yr*yr)/4), (int)Math.sqrt((xg*xg +3*yg*yg)/4),(int)Math.sqrt((xb*xb +3*yb*yb)/4), xr,xg,xb,yr,yg,yb,.75);

						if (bb < best) {best = bb;  bestIa = ia;bestIb = ib; mode = 50;}
						if (bb1<best) {best = bb1;  bestIa = ia;bestIb = ib;  mode = 25;}
						if (bb2<best) {best = bb2;  bestIa = ia;bestIb = ib;  mode = 75;}

					}}
			}

		}

		// The byte order here is the reverse of findBestPairPacked, with the first index in the
		// low byte. For example, mode 75, second 3 and first 7 give 0x4B0307.
		return  ( mode << 16) | (bestIb<< 8 )| (bestIa) ;
	}

	// returns the best pair by blend distance plus pairCost, packed as first index << 8 | second index
	int findBestPairCost(int r, int g, int b, int[] palette, int colors, int x, int y, double[][] pairCost, int paletteBase){
		double best = Double.MAX_VALUE;
		int bestIa = (paletteBase);
		int bestIb = (paletteBase);

		for (int ia=paletteBase; ia< colors; ia++){
			int xr = palette[(ia)*3]   ;
			int xg = palette[(ia)*3+1] ;
			int xb = palette[(ia)*3+2];

			for(int ib=paletteBase; ib<colors; ib++){

				int yr = palette[(ib)*3]   ;
				int yg = palette[(ib)*3+1] ;
				int yb = palette[(ib)*3+2];
				if (ia>=ib)  {

					// in amigaOcs32 mode only indexes below 32 (from paletteBase) or from paletteBase+32 up are used
					if ((!amigaOcs32) || ((( ia<32 ) && (ia>= paletteBase)) || ia>=paletteBase+ 32 ) && ((( ib<32 ) && (ib>= paletteBase)) || (ib>=paletteBase+ 32 ))){

							// Here the blend is the plain integer mean of the two entries, not a
							// root mean square as in the other searches.
							double dist = plainDistance(r,g,b,(xr+yr)/2, (xg+yg)/2, (xb+yb)/2, xr,xg,xb,yr,yg,yb,.5);// distance to the pair's blend
							// Only pairCost[ia][ib] with ia >= ib is read, so only the lower
							// triangle and the diagonal matter. The array must be at least colors
							// by colors.
							dist = dist +  pairCost[ia][ib];
							if (dist < best) {best = dist;  bestIa = ia;bestIb = ib;	}
					}

				}
			}
		}

		return  (bestIa<< 8 ) | (bestIb) ;
	}

	// normal dithering
	int ditherPalette(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		// The range 0..1 maps to a diffuse of 0..0.2, so a dither of 1.0 gives 0.2.
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			// Each target is the input plus a scaled share of the error left by all earlier picks,
			// so later picks are pushed toward what earlier ones missed.
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			// The fed-back error can push the target past either end, so each channel is clamped
			// to 0..255.
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			// colorSize must be above 0, or the % throws ArithmeticException. The start value is
			// kept only if no entry scores below 1e99.
			int bestIndex = i%colorSize;
			for (int ii=0; ii<colorSize; ii++){
				double da=(cascading==0)?
						colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
							cascadingColorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
				if (da<best){best = da; bestIndex = ii;}
			}
			order[i] = bestIndex;

			// The error is summed unscaled. diffuse is applied only when forming the next target.
			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		// The comparator is built over the luma table. Sorting changes only the order of the 64
		// picks, not which picks were made.
		Arrays.sort(order, new ArrayIndexComparator( this,luma));

		// pick the entry at this pixel's Bayer threshold
		int index = bayer8[(x&7) + ((y&7)<<3)] ;
		// bayer8 values must lie in 0..63 to index order. The cell is row-major: x=10, y=3 reads
		// cell 2+24 = 26.
		return order[index];
	}

	// normal dithering, modified for OCS only

	int ditherPaletteFrom(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither, int paletteBase){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		for (int i=0; i<64; i++){
			int[] bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			// If amigaOcs32 excludes every entry from paletteBase up, bestIndex stays i%colorSize.
			// That index can lie below paletteBase or in the excluded range.
			int bestIndex = i%colorSize;
			for (int ii=paletteBase; ii<colorSize; ii++){
				// index less than 32, or from the +32 index up
				if (!amigaOcs32 || (((ii<32)&& (ii>=paletteBase))|| (ii>= paletteBase+32)))   {
					double da=(cascading==0)?
							colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
								cascadingColorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
						if (da<best){best = da; bestIndex = ii;}
				}
			}
			order[i] = bestIndex;

			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		Arrays.sort(order, new ArrayIndexComparator2( this,luma));
		// pick the entry at this pixel's Bayer threshold
		int index = bayer8[(x&7) + ((y&7)<<3)] ;
		return order[index];
	}

	// dithers like ditherPaletteFrom, but returns the root mean square colour of the 64 picks, packed r | g << 8 | b << 16

	int ditherMeanFrom(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither, int paletteBase){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		// The sums of squares are at most 64 * 255 * 255 = 4,161,600, well within int.
		int rt =0;int gt = 0;int bt = 0;
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int bestColor[];

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=paletteBase; ii<colorSize; ii++){
				if (!amigaOcs32 || (((ii<32)&& (ii>=paletteBase))|| (ii>= paletteBase+32)))   {
					double da=(cascading==0)?
							colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
								cascadingColorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
						if (da<best){best = da; bestIndex = ii;}
				}
			}
			order[i] = bestIndex;

			int r1 = mypalette[bestIndex*3];
			int g1 = mypalette[bestIndex*3 + 1];
			int b1 = mypalette[bestIndex*3+2];
			sum[0] += (r - r1); // accumulate the remaining difference
			sum[1] += (g - g1);
			sum[2] += (b - b1);
			// sums square values of the colours picked for the 64 cells
			rt +=		r1 * r1;						
			gt +=		g1 * g1;						
			bt += b1 * b1;						

		}

		// root mean square of each channel
		rt =	( + (int) Math.sqrt(rt/64. ));
		// The root mean square leans toward brighter picks. 32 picks of 255 and 32 of 0 give
		// root(32512.5) = 180, not 127.
		gt =		  (int) Math.sqrt(gt/64. );						
		bt =		  (int) Math.sqrt(bt/64. );						


		// Each channel root is at most 255, so each fits its byte. Red sits in the low byte and
		// blue in the third, unlike the usual 0xRRGGBB layout.
		return ( rt | (gt << 8) | (bt << 16)) ;

	}
	// ordered dithering with the 4x4 Bayer matrix

	int ditherOrdered(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither){


		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=0; ii<colorSize; ii++){
				double da=(cascading==0)?
						colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
							cascadingColorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
				if (da<best){best = da; bestIndex = ii;}
			}
			order[i] = bestIndex;

			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		Arrays.sort(order, new ArrayIndexComparator3( this,luma));

		// pick the entry at this pixel's Bayer threshold, spread over the 64 sorted picks
		int index = bayer4[(x&3) + ((y&3)<<2)] ;
		// bayer4 values must lie in 0..15. Times 4 they land on every fourth sorted pick, 0 to 60,
		// so picks 61 to 63 are never returned.
		return order[index*4];
	}

	// ordered dithering with the 4x4 Bayer matrix, from paletteBase up

	int ditherOrderedFrom(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither, int paletteBase){

		Integer[] order = new Integer[64]; // one pick per cell of the 8x8 matrix
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma

		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=paletteBase; ii<colorSize; ii++){
				if (!amigaOcs32 || (((ii<32)&& (ii>=paletteBase))|| (ii>= paletteBase+32)))   {
					double da=(cascading==0)?
							colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
								cascadingColorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
						if (da<best){best = da; bestIndex = ii;}
				}
			}
			order[i] = bestIndex;

			sum[0] += (r - mypalette[bestIndex*3]); // accumulate the remaining difference
			sum[1] += (g - mypalette[bestIndex*3 + 1]);
			sum[2] += (b - mypalette[bestIndex*3 + 2]);

		}

		Arrays.sort(order, new ArrayIndexComparator4( this,luma));

		// pick the entry at this pixel's Bayer threshold, spread over the 64 sorted picks
		int index = bayer4[(x&3) + ((y&3)<<2)] ;
		// As in ditherOrdered, only every fourth sorted pick can be returned.
		return order[index*4];
	}
	// ordered dithering with the plain distance and full diffusion
	int ditherOrderedDefault(int r, int g, int b, int[] mypalette, int colorSize, int x, int y){
		// cascading 0 selects colorDistance, and a dither of 1.0 gives a diffuse of 0.2.
		return ditherOrdered(  r,   g,   b,  mypalette,  colorSize,  x,  y,  0,  1.0) ;
	}

	// dithers like ditherPalette, but returns the root mean square colour of the 64 picks, packed r | g << 8 | b << 16
	int ditherMean(int r, int g, int b, int[] mypalette, int colorSize, int x, int y, int cascading, double dither){

		Integer[] order = new Integer[64]; 
		int rt =0;int gt = 0;int bt = 0;
		int luma [] = new int[colorSize];
		for (int i=0; i< colorSize; i++)
			luma[i] = mypalette[i*3]  * 299 + mypalette[i*3 + 1] * 587 + mypalette[i*3 +2] * 114; // uses an integer luma
		// out-of-range dither values keep the default diffusion
		double diffuse =.095;
		if (dither >=0 && dither <=1) diffuse = dither / 5.0; //

		// accumulated error, fed back scaled by diffuse
		int sum[]={0,0,0};
		int [] bestColor;

		for (int i=0; i<64; i++){
			bestColor = new int[]{(int)(r + (diffuse) * sum[0]) , (int)(g + (diffuse) * sum[1]) , (int)(b + (diffuse) * sum[2])};
			if (bestColor[0]<0)bestColor[0]=0;else if (bestColor[0]> 255) bestColor[0]= 255;
			if (bestColor[1]<0)bestColor[1]=0;else if (bestColor[1]> 255) bestColor[1]= 255;
			if (bestColor[2]<0)bestColor[2]=0;else if (bestColor[2]> 255) bestColor[2]= 255;
			double best=1e99;

			int bestIndex = i%colorSize;
			for (int ii=0; ii<colorSize; ii++){
				double da=(cascading==0)?
						colorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] ):
							cascadingColorDistance( mypalette[ii*3],mypalette[ii*3 + 1],mypalette[ii*3+2],bestColor[0],bestColor[1],bestColor[2] );
					if (da<best){best = da; bestIndex = ii;}
			}
			order[i] = bestIndex;

			int r1 = mypalette[bestIndex*3];
			int g1 = mypalette[bestIndex*3 + 1];
			int b1 = mypalette[bestIndex*3+2];
			sum[0] += (r - r1); // accumulate the remaining difference
			sum[1] += (g - g1);
			sum[2] += (b - b1);
			// sums square values of the colours picked for the 64 cells
			rt +=		r1 * r1;						
			gt +=		g1 * g1;						
			bt += b1 * b1;						


		}
		// root mean square of each channel
		rt =	( + (int) Math.sqrt(rt/64. ));
		gt =		  (int) Math.sqrt(gt/64. );						
		bt =		  (int) Math.sqrt(bt/64. );						

		// This uses the same packing as ditherMeanFrom, with red in the low byte.
		return ( rt | (gt << 8) | (bt << 16)) ;

	}


}
