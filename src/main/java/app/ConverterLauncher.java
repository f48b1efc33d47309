/*
 * Builds the converter window and either shows it for interactive use or, when the first argument
 * ends in one of eight file suffixes, drives it from the command line without showing it. The
 * command line reads args[0] as the input: a .txt list for batch work, or else a single image.
 * args[1] picks an output mode, and any further words adjust options in order, so a later word can
 * override an earlier one. Steps must run in this sequence: control defaults, then the mode, then
 * options (which test the ham6, ham8, ehb and reversed flags the mode set), and only then the
 * start of conversion. A missing mode, an unknown word, a value out of range or a missing file
 * prints a message and calls System.exit(0).
 */
package app;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Keeps the argument array given at construction, and does all its work in one run call that
 * creates a window, configures it and then either starts conversion or displays it.
 */
class ConverterLauncher implements Runnable {

	/**
	 * Read only by run; an empty array is allowed because every index is guarded by a length test,
	 * and it then leads to the interactive path.
	 */
	private final String[] args;

	ConverterLauncher(String[] args) {
		super();
		this.args = args;
	}

	@Override
	public void run() {
		// A failure to install the system look and feel is only printed; startup goes on with
		// whatever look and feel is already active.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}
		// Placed in the UI defaults before the window is constructed, so it is in place when the
		// window's components are created.
		UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
		try {
			// The window's controls and flags are written directly as fields below; setting a
			// combo or check box index here selects an entry just as a user would.
			final HAM_convert window = new HAM_convert();
			if (HAM_convert.isMac)
				window.tabPane.setSelectedIndex(0); else
				window.tabPane.setSelectedIndex(1);
			// These three selections are the starting point for both paths; command-line modes and
			// options overwrite them where they need something else.
			window.colorsPerLineBox.setSelectedIndex(5);
			window.algorithmBox.setSelectedIndex(8);
			window.tripleCheck.setSelected(true);
			// The suffix test is case-insensitive, so "photo.JPG ocs16" matches. When args[0] is
			// absent or has any other suffix, every remaining argument is ignored and only the
			// window is shown.
			if (args.length>=1 && (args[0].toLowerCase().endsWith(".txt") || args[0].toLowerCase().endsWith(".jpg") || args[0].toLowerCase().endsWith(".png") || args[0].toLowerCase().endsWith(".gif") || args[0].toLowerCase().endsWith(".bmp") || args[0].toLowerCase().endsWith(".tiff") || args[0].toLowerCase().endsWith(".tif") || args[0].toLowerCase().endsWith(".jp2"))) {
				// This baseline is HAM6 with 16 colours. Each mode branch below switches off what
				// it doesn't use. The HAM6 variants leave ham6 true by not touching it.
				window.quietMode=true;
				window.ham6=true;
				window.ham8=false;
				window.paletteSize=16;
				window.paletteOptimize=true;
				// Index 0 of this combo is the one the color_ictcp option below also selects, so
				// the baseline distance matches that option.
				window.colorDistanceCombo.setSelectedIndex(0);
				window.contrastCheck.setSelected(false); //disable color normalize
				window.checksDitherCheck.setSelected(false); //disable noise reduction
				// The mode word is compared in lower case and the first matching branch wins;
				// branches that don't assign a field leave the baseline value in place.
				if (args.length>=2) {
					if (args[1].toLowerCase().equals("ocs2")) { //Amiga OCS/ECS 2-color indexed
						System.out.println("Mode: Amiga OCS/ECS 2-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.ocs2=true;
						window.paletteSize=2;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("ocs4")) { //Amiga OCS/ECS 4-color indexed
						System.out.println("Mode: Amiga OCS/ECS 4-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.ocs4=true;
						window.paletteSize=4;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("ocs8")) { //Amiga OCS/ECS 8-color indexed
						System.out.println("Mode: Amiga OCS/ECS 8-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.ocs8=true;
						window.paletteSize=8;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("ocs16")) { //Amiga OCS/ECS 16-color indexed
						System.out.println("Mode: Amiga OCS/ECS 16-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.ocs16=true;
						window.paletteSize=16;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("ocs32")) { //Amiga OCS/ECS 32-color indexed
						System.out.println("Mode: Amiga OCS/ECS 32-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.ocs32=true;
						window.paletteSize=32;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("ehb")) { //Amiga ECS EHB
						System.out.println("Mode: Amiga OCS/ECS 64-color EHB");
						window.ham6=false;
						window.ham8=false;
						window.ocs32=true;
						window.ehb=true;
						window.paletteSize=32;
						window.paletteOptimize=true;
						window.colorsPerLineBox.setSelectedIndex(3); //palette diversity
						window.ehbAnimationCheck.setSelected(true); //one palette, to be used for every frame (if needed)
					} else if (args[1].toLowerCase().equals("ehb_animation")) { //Amiga ECS EHB (animation profile)
						System.out.println("Mode: Amiga OCS/ECS 64-color EHB (animation profile)");
						window.ham6=false;
						window.ham8=false;
						window.ocs32=true;
						window.ehb=true;
						window.paletteSize=32;
						window.paletteOptimize=true;
						window.colorsPerLineBox.setSelectedIndex(3); //palette diversity
						window.keepPalette=true; //global palette for all images, optimized for Amiga
						window.ocsOptimizationCheck.setSelected(true); //scale palette values for bias correction
						window.ehbAnimationCheck.setSelected(true); //one palette, to be used for every frame (if needed)
					} else if (args[1].toLowerCase().equals("aga64")) { //Amiga AGA 64-color indexed
						System.out.println("Mode: Amiga AGA 64-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.aga64=true;
						window.paletteSize=64;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("aga128")) { //Amiga AGA 128-color indexed
						System.out.println("Mode: Amiga AGA 128-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.aga128=true;
						window.paletteSize=128;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("aga256")) { //Amiga AGA 256-color indexed
						System.out.println("Mode: Amiga AGA 256-color indexed");
						window.ham6=false;
						window.ham8=false;
						window.aga256=true;
						window.busy2=true;
						window.paletteSize=256;
						window.paletteOptimize=true;
					} else if (args[1].toLowerCase().equals("dhires")) { //Amiga OCS/ECS DynamicHires software mode
						System.out.println("Mode: Amiga OCS/ECS DynamicHires software mode (warning-slow)");
						window.ham6=false;
						window.ham8=false;
						window.reversed=true;
						window.atariMode=false; //Amiga
					} else if (args[1].toLowerCase().equals("atari8")) { //Atari 8-bit 5-color/line mode
						System.out.println("Mode: Atari 8-bit 5-color/line mode (experimental, warning-slow)");
						window.ham6=false;
						window.ham8=false;
						window.reversed=true;
						window.atariMode=true; //Atari 8-bit
						window.modeCode=34; //5 colors per line (convertImage tests it, the mode combo is not run here)
					} else if (args[1].toLowerCase().equals("ham6_slow") || args[1].toLowerCase().equals("ham6_q6")) { //Amiga OCS/ECS HAM6
						System.out.println("Mode: Amiga OCS/ECS HAM6\nNormal palette optimizer enabled");
						window.optimizeFlag=true;
					} else if (args[1].toLowerCase().equals("ham6_slowest") || args[1].toLowerCase().equals("ham6_q7")) { //Amiga OCS/ECS HAM6
						System.out.println("Mode: Amiga OCS/ECS HAM6\nExtensive palette optimizer enabled");
						window.optimizeFlag=true;
						window.optimizationCombo.setSelectedIndex(5); //extensive
					} else if (args[1].toLowerCase().equals("ham6_fast") || args[1].toLowerCase().equals("ham6_q3")) { //Amiga OCS/ECS HAM6
						System.out.println("Mode: Amiga OCS/ECS HAM6");
						window.optimizeFlag=false;
						window.ciedeCheck.setSelected(true); //best color match
						window.ciedeEnabled=true;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
					} else if (args[1].toLowerCase().equals("ham6_faster") || args[1].toLowerCase().equals("ham6_q2")) { //Amiga OCS/ECS HAM6
						System.out.println("Mode: Amiga OCS/ECS HAM6");
						window.optimizeFlag=false;
						window.ciedeCheck.setSelected(true); //best color match
						window.ciedeEnabled=true;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
						window.colorDistanceCombo.setSelectedIndex(1); //CIE76
						window.quantizerChoice.setSelectedIndex(1); //Wu
						window.useThreads=true; //optimize palette
						window.colorsPerLineBox.setSelectedIndex(0); //no palette diversity
					} else if (args[1].toLowerCase().equals("ham6_fastest") || args[1].toLowerCase().equals("ham6_q1")) { //Amiga OCS/ECS HAM6
						System.out.println("Mode: Amiga OCS/ECS HAM6");
						window.optimizeFlag=false;
						window.ciedeCheck.setSelected(true); //best color match
						window.ciedeEnabled=true;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
						window.colorDistanceCombo.setSelectedIndex(1); //CIE76
						window.ditherCheck2.setSelected(false); //RGB
						window.quantizerChoice.setSelectedIndex(1); //Wu
						window.useThreads=true; //optimize palette
						window.colorsPerLineBox.setSelectedIndex(0); //no palette diversity
					} else if (args[1].toLowerCase().equals("ham6_ludicrous") || args[1].toLowerCase().equals("ham6_q0")) { //Amiga OCS/ECS HAM6
						System.out.println("Ludicrous speed?! Sir, we've never gone that fast before! I don't know if the ship can take it!");
						window.optimizeFlag=false;
						window.ciedeCheck.setSelected(false); //best color match
						window.ciedeEnabled=false;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
						window.colorDistanceCombo.setSelectedIndex(1); //CIE76
						window.ditherCheck2.setSelected(false); //RGB
						window.quantizerChoice.setSelectedIndex(1); //Wu
						window.useThreads=true; //optimize palette
						window.colorsPerLineBox.setSelectedIndex(0); //no palette diversity
					} else if (args[1].toLowerCase().equals("ham8") || args[1].toLowerCase().equals("ham8_normal") || args[1].toLowerCase().equals("ham8_q2")) { //Amiga AGA HAM8
						System.out.println("Mode: Amiga AGA HAM8");
						window.ham6=false;
						window.ham8=true;
						window.paletteSize=64;
						window.paletteOptimize=true;
						window.ciedeCheck.setSelected(true); //best color match
						window.ciedeEnabled=true;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
					} else if (args[1].toLowerCase().equals("ham8_fast") || args[1].toLowerCase().equals("ham8_q1")) { //Amiga AGA HAM8
						System.out.println("Mode: Amiga AGA HAM8");
						window.ham6=false;
						window.ham8=true;
						window.paletteSize=64;
						window.paletteOptimize=true;
						window.ciedeCheck.setSelected(false); //best color match
						window.ciedeEnabled=false;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
						window.colorDistanceCombo.setSelectedIndex(1); //CIE76
					} else if (args[1].toLowerCase().equals("ham8_fastest") || args[1].toLowerCase().equals("ham8_q0")) { //Amiga AGA HAM8
						System.out.println("Mode: Amiga AGA HAM8");
						window.ham6=false;
						window.ham8=true;
						window.paletteSize=64;
						window.paletteOptimize=true;
						window.ciedeCheck.setSelected(false); //best color match
						window.ciedeEnabled=false;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
						window.colorDistanceCombo.setSelectedIndex(1); //CIE76
						window.ditherCheck2.setSelected(false); //RGB
					} else if (args[1].toLowerCase().equals("ham8_slow") || args[1].toLowerCase().equals("ham8_tt") || args[1].toLowerCase().equals("ham8_q3")) { //Amiga AGA HAM8
						System.out.println("Mode: Amiga AGA HAM8");
						window.ham6=false;
						window.ham8=true;
						window.paletteSize=64;
						window.paletteOptimize=true;
						window.ciedeCheck.setSelected(false); //best color match
						window.tripleCheck.setSelected(true);
						window.ciedeEnabled=false;
						window.hamTurboTripleCheck.setSelected(true); //trajectory optimize
					} else if (args[1].toLowerCase().equals("ham8_slowest") || args[1].toLowerCase().equals("ham8_q4")) { //Amiga AGA HAM8
						System.out.println("Mode: Amiga AGA HAM8");
						window.ham6=false;
						window.ham8=true;
						window.paletteSize=64;
						window.paletteOptimize=true;
						window.ciedeCheck.setSelected(false); //best color match
						window.tripleCheck.setSelected(true);
						window.ciedeEnabled=false;
					} else if (args[1].toLowerCase().equals("ham6_sliced")) { //Amiga OCS/ECS sliced HAM6
						System.out.println("Mode: Amiga OCS/ECS sliced HAM6");
						window.ciedeCheck.setSelected(false);
						window.tripleCheck.setSelected(true);
						window.ciedeEnabled=false;
						window.ditherCheck.setSelected(true); //vertical slices
						window.lab=true;
					} else if (args[1].toLowerCase().equals("ham6") || args[1].toLowerCase().equals("ham6_normal") || args[1].toLowerCase().equals("ham6_q5")) { //Amiga OCS/ECS HAM6
						System.out.println("Mode: Amiga OCS/ECS HAM6");
						window.ciedeCheck.setSelected(false);
						window.tripleCheck.setSelected(true);
						window.ciedeEnabled=false;
					} else if (args[1].toLowerCase().equals("ham6_tt") || args[1].toLowerCase().equals("ham6_normal_turbo") || args[1].toLowerCase().equals("ham6_q4")) { //Amiga OCS/ECS HAM6
						System.out.println("Mode: Amiga OCS/ECS HAM6");
						window.ciedeCheck.setSelected(false);
						window.tripleCheck.setSelected(true);
						window.ciedeEnabled=false;
						window.hamTurboTripleCheck.setSelected(true); //trajectory optimize
					} else if (args[1].toLowerCase().equals("ham10")) { //Amiga AAA HAM10
						System.out.println("Mode: Amiga AAA HAM10");
						window.ham6=false;
						window.ham8=false;
						window.ham10=true;
						window.paletteSize=256;
						window.paletteOptimize=false; //no Amiga palette optimization
						window.ciedeCheck.setSelected(false); //best color match
						window.ciedeEnabled=false;
						window.tripleCheck.setSelected(false); //disable unique HAM pattern
					} else {
						System.out.println("Unrecognized mode: "+args[1]);
						System.exit(0);
					}
				} else {
					System.out.println("Mode parameter missing");
					System.exit(0);
				}
				// Every word from args[2] on is handled in order. For example "ham6 color_rgb
				// color_lab_cie94" ends with LAB and CIE94, because the last word sets the same
				// controls again.
				if (args.length>=3) {
					for(int i=2;i<args.length;i++) {
						// Always sets errorDiffusion. For HAM6 it picks algorithm entry 8 (the
						// startup default), HAM8 prints nothing and keeps its algorithm, other
						// modes print the Bayer message, and reversed modes also lock entry 12 and
						// pick entry 6.
						if (args[i].toLowerCase().equals("dither")) {
							if (window.ham8 || window.ham6) { //HAM
								if (window.ham6) { //HAM6
									System.out.println("Checks lines-mixed dithering enabled");
									window.algorithmBox.setSelectedIndex(8); //checks lines-mixed
								}
							} else
								System.out.println("Bayer dithering enabled");
							window.errorDiffusion=true;
							window.busy=false; //dithering method: receiver
							if (window.reversed) { //DynamicHires/Atari 8-bit mode
								window.lockedColorsBox.setSelectedIndex(12); //no dithering for palette matching
								window.algorithmBox.setSelectedIndex(6); //Checkerboard
							}
						} else if (args[i].toLowerCase().equals("dither_temporal")) {
							// ham6 is true only for the HAM6 mode words, so any other mode, or a
							// single image input, exits here.
							if (window.ham6 && args[0].toLowerCase().endsWith(".txt")) { //HAM6 batch mode
								System.out.println("Checks lines-mixed temporal dithering enabled");
								window.algorithmBox.setSelectedIndex(8); //checks lines-mixed
							} else {
								System.out.println("Temporal dithering only available in HAM6 batch mode.");
								System.exit(0);
							}
							window.errorDiffusion=true;
							window.busy=false; //dithering method: receiver
							window.dualPass=true;
						} else if (args[i].toLowerCase().equals("dither_masked")) {
							// Uses the same gate as dither_temporal but sets dualMode instead of
							// dualPass.
							if (window.ham6 && args[0].toLowerCase().endsWith(".txt")) { //HAM6 batch mode
								System.out.println("Checks lines-mixed (reduced visibility) dithering enabled");
								window.algorithmBox.setSelectedIndex(8); //checks lines-mixed
							} else {
								System.out.println("Reduced visibility dithering only available in HAM6 batch mode.");
								System.exit(0);
							}
							window.errorDiffusion=true;
							window.busy=false; //dithering method: receiver
							window.dualMode=true;
						} else if (args[i].toLowerCase().equals("dither_fs")) {
							System.out.println("Floyd-Steinberg dithering enabled");
							window.errorDiffusion=true;
							window.busy=false; //dithering method: receiver
							if (window.reversed) { //DynamicHires/Atari 8-bit mode
								window.lockedColorsBox.setSelectedIndex(12); //no dithering for palette matching
								window.algorithmBox.setSelectedIndex(4);
							} else
								window.algorithmBox.setSelectedIndex(1);
						} else if (args[i].toLowerCase().equals("dither_none")) {
							// Only turns diffusion off; the algorithm selection is left as it was.
							window.errorDiffusion=false;
							window.busy=false; //dithering method: receiver
						} else if (args[i].toLowerCase().equals("dither_bayer8x8") && window.ham6) { //Bayer 8x8 dithering for HAM6
							System.out.println("Bayer 8x8 dithering enabled");
							window.errorDiffusion=true;
							window.busy=false; //dithering method: receiver
							window.algorithmBox.setSelectedIndex(9); //Bayer
							window.fastDither=true; //Bayer 8x8 only for HAM6, not for HAM8
						} else if (args[i].toLowerCase().equals("dither_bayer8x8") && !window.ham6) { //Bayer dithering for non-HAM6
							if (!window.ham8 && !window.ham6)
								System.out.println("Bayer dithering enabled");
							window.errorDiffusion=true;
							window.busy=false; //dithering method: receiver
							if (window.reversed) { //DynamicHires/Atari 8-bit mode
								window.lockedColorsBox.setSelectedIndex(12); //no dithering for palette matching
								window.algorithmBox.setSelectedIndex(9); //Bayer
							}
						} else if (args[i].toLowerCase().equals("norle")) {
							System.out.println("IFF RLE compression disabled");
							window.compressBody=false;
						} else if (args[i].toLowerCase().equals("nopng")) {
							System.out.println("PNG saving disabled");
							window.skipPngOutput=true;
						} else if (args[i].toLowerCase().equals("normalize")) {
							System.out.println("Stretching contrast enabled");
							window.contrastCheck.setSelected(true); //enable color normalize
						} else if (args[i].toLowerCase().equals("black_bkd")) {
							System.out.println("Force black background color");
							window.blackBorderCheck.setSelected(true); //enable black background
							window.resizeReady=true;
						} else if (args[i].toLowerCase().equals("write_pal")) {
							System.out.println("Save the calculated palette to a JASC pal file");
							window.flagCheck.setSelected(true); //enable palette save
						} else if (args[i].toLowerCase().equals("quant_wu")) {
							System.out.println("Wu's color quantizer enabled");
							window.quantizerChoice.setSelectedIndex(1); //Wu
							window.useThreads=true; //optimize palette
						} else if (args[i].toLowerCase().equals("diversity_0") && !window.ham8 && !window.reversed) { //Palette diversity 0
							System.out.println("Palette diversity: 0");
							window.colorsPerLineBox.setSelectedIndex(0); //no palette diversity
						} else if (args[i].toLowerCase().equals("diversity_1") && !window.ham8 && !window.reversed) { //Palette diversity 1
							System.out.println("Palette diversity: 1");
							window.colorsPerLineBox.setSelectedIndex(1);
						} else if (args[i].toLowerCase().equals("diversity_2") && !window.ham8 && !window.reversed) { //Palette diversity 2
							System.out.println("Palette diversity: 2");
							window.colorsPerLineBox.setSelectedIndex(2);
						} else if (args[i].toLowerCase().equals("diversity_3") && !window.ham8 && !window.reversed) { //Palette diversity 3
							System.out.println("Palette diversity: 3");
							window.colorsPerLineBox.setSelectedIndex(3);
						} else if (args[i].toLowerCase().equals("diversity_4") && !window.ham8 && !window.reversed) { //Palette diversity 4
							System.out.println("Palette diversity: 4");
							window.colorsPerLineBox.setSelectedIndex(4);
						} else if (args[i].toLowerCase().equals("diversity_5") && !window.ham8 && !window.reversed) { //Palette diversity 5
							System.out.println("Palette diversity: 5");
							window.colorsPerLineBox.setSelectedIndex(5);
						} else if (args[i].toLowerCase().equals("diversity_6") && !window.ehb && !window.ham8 && !window.reversed) { //Palette diversity 6
							System.out.println("Palette diversity: 6");
							window.colorsPerLineBox.setSelectedIndex(6);
						} else if (args[i].toLowerCase().equals("diversity_7") && !window.ehb && !window.ham8 && !window.reversed) { //Palette diversity 7
							System.out.println("Palette diversity: 7");
							window.colorsPerLineBox.setSelectedIndex(7);
						} else if (args[i].toLowerCase().equals("diversity_8") && !window.ehb && !window.ham8 && !window.reversed) { //Palette diversity 8
							System.out.println("Palette diversity: 8");
							window.colorsPerLineBox.setSelectedIndex(8);
						} else if (args[i].toLowerCase().equals("diversity_9") && !window.ehb && !window.ham8 && !window.reversed) { //Palette diversity 9
							System.out.println("Palette diversity: 9 (max)");
							window.colorsPerLineBox.setSelectedIndex(9);
						} else if ((args[i].toLowerCase().equals("diversity_6")
								|| args[i].toLowerCase().equals("diversity_7")
								|| args[i].toLowerCase().equals("diversity_8")
								|| args[i].toLowerCase().equals("diversity_9")) && window.ehb) { //EHB: diversity limited to 6
							System.out.println("Palette diversity: 6 (max)");
							window.colorsPerLineBox.setSelectedIndex(6);
						} else if (args[i].toLowerCase().startsWith("propagation_")) {
							String[] intString = args[i].split("_");
							int lastPart = -1;
						    try {
						    	lastPart=Integer.parseInt(intString[intString.length-1]);
						    	if (lastPart>=0 && lastPart<=100) {
									System.out.println("Error propagation: "+lastPart+"%");
									window.propagationSpinner.setValue(lastPart);
						    	} else {
									System.out.println("Supported propagation values: 0-100");
									System.exit(0);
						    	}
						    } catch (NumberFormatException e) {
								System.out.println("Unrecognized parameter: "+args[i]);
								System.exit(0);
						    }
						} else if (args[i].toLowerCase().startsWith("threads_")) {
							int cpuThreads=Runtime.getRuntime().availableProcessors();
							String[] intString = args[i].split("_");
							int lastPart = -1;
						    try {
						    	lastPart=Integer.parseInt(intString[intString.length-1]);
						    	if (lastPart>=1 && lastPart<=cpuThreads) {
									System.out.println("CPU threads: "+lastPart);
									window.colorCountCombo.setSelectedIndex(lastPart-1);
						    	} else {
									System.out.println("Supported CPU threads: 1-"+cpuThreads);
									System.exit(0);
						    	}
						    } catch (NumberFormatException e) {
								System.out.println("Unrecognized parameter: "+args[i]);
								System.exit(0);
						    }
						} else if (args[i].toLowerCase().equals("fixed_pal")) {
							System.out.println("Fixed palette mode");
							window.modeCombo.setSelectedIndex(0);
							window.dithered=false;
							window.batchReady=false;
							window.ditheringEnabled=false;
						} else if (args[i].toLowerCase().equals("rgbg_pal") && window.ham6) { //fixed RGBG HAM base colors (instead of 16 palette colors)
							System.out.println("Fixed RGBG ham pattern");
							window.modeCombo.setSelectedIndex(4);
							window.dithered=false;
							window.batchReady=false;
							window.ditheringEnabled=false;
						} else if (args[i].toLowerCase().equals("color_rgb")) {
							System.out.println("RGB colorspace");
							window.ditherCheck2.setSelected(false); //RGB
						} else if (args[i].toLowerCase().equals("color_lab_cie76")) {
							System.out.println("LAB colorspace - CIE76 color distance");
							window.ditherCheck2.setSelected(true); //LAB
							window.colorDistanceCombo.setSelectedIndex(1); //CIE76
						} else if (args[i].toLowerCase().equals("color_lab_cie94")) {
							System.out.println("LAB colorspace - CIE94 color distance");
							window.ditherCheck2.setSelected(true); //LAB
							window.colorDistanceCombo.setSelectedIndex(2); //CIE94
						} else if (args[i].toLowerCase().equals("color_ictcp")) {
							System.out.println("ICtCp colorspace - ITP color distance");
							window.ditherCheck2.setSelected(true); //non-RGB
							window.colorDistanceCombo.setSelectedIndex(0); //ITP
						} else {
							System.out.println("Unrecognized parameter: "+args[i]);
							System.exit(0);
						}
					}
				}
				// Input is started only after all options are applied, because the conversion
				// reads the window's state at that point. A .txt input goes to loadInputList; any
				// other input must exist as a file.
				if (args[0].toLowerCase().endsWith(".txt")) { //batch mode
					window.loadInputList(args[0]);
				} else { //one-file mode
					if (new File(args[0]).exists()) {
						// A single image is queued in the same list model as batch input, flagged
						// with batchMode2, and worked on by the window's thread.
						window.batchListModel.addElement(args[0]);
						window.batchMode2=true;
						window.workerThread.start();
					} else {
						System.out.println("File "+args[0]+" not found.");
						System.exit(0);
					}
				}
			}
			// quietMode is set true only by the command-line branch above, so the frame is shown
			// only when that branch did not run.
			if (!window.quietMode) {
				//set to minimum size if needed
				Dimension screenDim;
				// Width and height are capped at the screen size only for the centring math; the
				// frame's own size is not changed here. With a 1366x768 screen and a 500x800 frame
				// the cap gives 500x768 and the location is (433, 0).
				Dimension appDim = window.frame.getSize();
				screenDim = Toolkit.getDefaultToolkit().getScreenSize();
				if (appDim.height>screenDim.height) appDim.height=screenDim.height;
				if (appDim.width>screenDim.width) appDim.width=screenDim.width;
				window.frame.setLocation((screenDim.width-appDim.width)/2,(screenDim.height-appDim.height)/2);
				window.frame.setVisible(true);
				// The content area is measured after the frame is shown, when it has been laid
				// out.
				Dimension contentSize = window.frame.getContentPane().getSize();
				int calcHeight=(int)contentSize.getHeight();
				int calcWidth=(int)contentSize.getWidth();
				// The shortfall is measured against 494x639; a content area of 480x620 gives 14
				// and 19.
				calcWidth=494-calcWidth; //missing content width
				calcHeight=639-calcHeight; //missing content height
				
				// A negative shortfall means the content area is already large enough on that
				// side, and that side keeps its base size.
				if (calcWidth>0 || calcHeight>0) { //needs change after all
					// The frame is hidden, resized, centred again and then shown, so the larger
					// size appears in one step.
					window.frame.setVisible(false);
			
					int newWidth, newHeight; //use a larger size
					// Each positive shortfall is added to a 500x674 frame, so 14 and 19 give
					// 514x693; setBounds places it at (100, 100) and it is centred again just
					// below.
					if (calcWidth>0) newWidth=500+calcWidth; else newWidth=500;
					if (calcHeight>0) newHeight=674+calcHeight; else newHeight=674;
					window.frame.setBounds(100, 100, newWidth, newHeight);
	
					appDim = window.frame.getSize();
					screenDim = Toolkit.getDefaultToolkit().getScreenSize();
					if (appDim.height>screenDim.height) appDim.height=screenDim.height;
					if (appDim.width>screenDim.width) appDim.width=screenDim.width;
					window.frame.setLocation((screenDim.width-appDim.width)/2,(screenDim.height-appDim.height)/2);
					window.frame.setVisible(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
