package app;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Holds the settings for one dithering job so it can run on its own thread. Only the palette is
 * copied. The images and the other arrays are shared by reference with the caller.
 */
public class PaletteHolder implements Runnable{
	private Boolean enabled;
	private BufferedImage outputImage;
	private BufferedImage overlayImage;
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
	private boolean [] rowProcessed;
	private double [] weights;
	/**
	 * This 768-entry array is always replaced by the constructor's copy. Its length then follows
	 * the passed palette.
	 */
	private int []palette = new int[768];
	private boolean alreadyConverted = false;
	private int [] firstRow;
	private int paletteSize;
	private boolean dithered;
	private boolean extendedMode;
	private boolean alternateMode;
	private boolean alphaEnabled;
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
	private boolean denoise;
	private boolean interlaced;
	private boolean reverse;
	private boolean rotate;
	private boolean compactTiles;
	private boolean traced;
	private boolean blur;
	private boolean emboss;
	private boolean fastPathA;
	private boolean fade;
	private boolean orderedDither;
	private boolean padded;
	private boolean autoLevels;
	private boolean keepRatio;	
	private boolean separateLightness;	
	private boolean fastPath;	
	private boolean preserveColors;	
	private double scale;
	private int gridColumns;
	private int gridRows;
	private int distanceMode;
	private int maxSearch;
	private double gamma;
	private double ctWeight;
	private double cpWeight;
	private boolean aggressiveRuns;
	private BufferedImage []frames;
	private BufferedImage []outputImages;
	// 8x8 Bayer threshold matrix for ordered dithering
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
			 				   boolean dithered,boolean extendedMode,boolean alternateMode,boolean linearMode, 
			 				   boolean ditherEdges, boolean altEdges, boolean flipY, boolean clamp, boolean invertLightness, boolean invertChroma, boolean clampValues,boolean brighten, 
			 				   boolean edgeEnhance, boolean unusedFlag1, boolean unusedFlag2, boolean denoise,  boolean interlaced, boolean reverse, 
			 				   boolean rotate, boolean compactTiles, boolean blur, boolean emboss,
							      BufferedImage[]frames,BufferedImage []outputImages,boolean fastPathA,
			 				   boolean fade,boolean unusedFlag3,boolean orderedDither,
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
		this.dithered=dithered;
		this.extendedMode=extendedMode;
		this.alternateMode=alternateMode;
		// alphaEnabled has no parameter of its own and always equals alternateMode.
		this.alphaEnabled=this.alternateMode;
		this.linearMode=linearMode;
		this.ditherEdges=ditherEdges;
		this.altEdges=altEdges;
		this.flipY=flipY;
		this.clamp=clamp;
		this.invertLightness=invertLightness;
		this.invertChroma=invertChroma;
		this.clampValues=clampValues;
		this.brighten=brighten;
		this.edgeEnhance=edgeEnhance;
		this.denoise=denoise;
		this.interlaced=interlaced;
		this.reverse=reverse;
		this.rotate=rotate;
		this.compactTiles=compactTiles;
		// traced has no parameter and always starts false.
		this.traced=false;
		this.blur=blur;
		this.emboss=emboss;
		this.frames=frames;
		this.outputImages=outputImages;
		this.fastPathA=fastPathA;
		this.fade=fade;
		this.orderedDither=orderedDither;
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
		// Both lines read the fields this.alternateMode and this.fastPath, so they must stay after
		// those are assigned. Placed earlier, they would read the default false.
		this.aggressiveRuns=this.alternateMode&&this.fastPath&&distanceMode>=2;		
		// When aggressiveRuns is set, any distanceMode of 2 or more collapses to 1. For example, 3
		// is stored as 1 with aggressiveRuns true. Otherwise the passed value is kept unchanged.
		this.distanceMode=this.alternateMode&&this.fastPath&&distanceMode>=2?1:distanceMode;		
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
}
