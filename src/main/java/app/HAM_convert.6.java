package app;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * These are colour matching and dithering helpers. Which metric and Lab scaling they use depends
 * on the mode flags set on this instance.
 */
public class HAM_convert implements Runnable {

	int paletteSize, modeCode;
	JTextField outputField;
	JFrame frame;
	boolean ciedeEnabled, hamMode, busy2, ham6, extraOptimization, extensiveSearch, fourPlaneMode, blackBorder, hamVariantOne;
	boolean ham4Mode, ham8Mode, accurateMode, excludeFirstColor, eightPlaneMode, amigaOcs32;
	boolean quietMode = false, reversed;
	/**
	 * blockSize selects the colour metric, which applies only when alternatePaletteFlag is 1.
	 */
	private int blockSize, alternatePaletteFlag;
	// Lab components of the current palette entries
	private double[] labL, labA, labB;

	/**
	 * Mean-colour dithering over 64 steps of error diffusion, searching the
	 * palette from the given offset. Returns the packed mean colour (0xBBGGRR).
	 */
	int ditherMeanFrom(int r, int g, int b, int pal[], int colors, int diffuse, int ham8, int dverid, double ratio, int offs) {
		int q = 64;
		Integer matrix[] = new Integer[q];
		int i, j, rxy, rr, rg, rb, idx, sL[] = new int[colors], err[] = new int[3];
		double thres = 0.095d, pmin, n;

		int vector[] = new int[3];
		for (i = 0; i < colors; ++i) {
			sL[i] = 299 * pal[3 * i]
					+ 587 * pal[3 * i + 1]
					+ 114 * pal[3 * i + 2];
		}

		if (ratio >= 0d && ratio <= 1d) {
			// ratio 1 gives thres 0.2. Values outside 0..1 keep 0.095.
			thres = ratio / 5d;
		}
		rxy = rr = rg = rb = idx = 0;
		for (i = 0; i < q; ++i) {
			vector[0] = (int) (r + thres * (double) err[0]);
			vector[1] = (int) (g + thres * (double) err[1]);
			vector[2] = (int) (b + thres * (double) err[2]);
			// The clamp keeps the probe colour in 0..255, even when the accumulated error grows
			// large.
			if (vector[0] < 0) {
				vector[0] = 0;
			} else if (vector[0] > 255) {
				vector[0] = 255;
			}
			if (vector[1] < 0) {
				vector[1] = 0;
			} else if (vector[1] > 255) {
				vector[1] = 255;
			}
			if (vector[2] < 0) {
				vector[2] = 0;
			} else if (vector[2] > 255) {
				vector[2] = 255;
			}
			pmin = (double) 1.0e99;
			idx = i % colors;
			for (j = offs; j < colors; ++j) {
				// With amigaOcs32 set, entries from 32 up to offs+31 are skipped. For example,
				// offs 4 skips 32..35. idx keeps i % colors when no entry passes.
				if (!amigaOcs32 || (j < 32 && j >= offs) || j >= offs + 32) {

					if (dverid == 0)
						n = colorDifference(pal[3 * j], pal[3 * j + 1], pal[3 * j + 2], vector[0], vector[1],
								vector[2]);
					else
						n = colorDistance(pal[3 * j], pal[3 * j + 1], pal[3 * j + 2], vector[0], vector[1],
								vector[2]);

					if (n < pmin) {
						pmin = n;
						idx = j;
					}
				}
			}
			matrix[i] = idx;
			rxy = pal[3 * idx];
			rr += rxy * rxy;
			rxy = pal[(3 * idx) + 1];
			rg += rxy * rxy;
			rxy = pal[(3 * idx) + 2];
			rb += rxy * rxy;
			// Each step adds the target's shortfall from the pick, so later steps lean toward the
			// side that is still under-represented.
			err[0] += (int) ((r - (int) pal[3 * idx]));
			err[1] += (int) ((g - (int) pal[3 * idx + 1]));
			err[2] += (int) ((b - (int) pal[3 * idx + 2]));
		}

		// This is the root mean square of the chosen components, not their plain mean. If red
		// picks 0 for 32 steps and 255 for 32, rr = 32*65025, and sqrt(2080800/64) gives 180
		// rather than 127. The int sums stay below 64*65025 = 4161600.
		rr = (int) Math.sqrt(rr / (double) q);
		rg = (int) Math.sqrt(rg / (double) q);
		rb = (int) Math.sqrt(rb / (double) q);
		return (rb << 16) | (rg << 8) | rr;
	}

	int dither(int r, int g, int b, int pal[], int colors, int diffuse, int ham8) {
		return ditherMean(r, g, b, pal, colors, diffuse, ham8, 0, 1.0d);
	}

	int nearestIndex(int r, int g, int b, int pal[], int colors, boolean eightPlaneMode) {
		int i, idx = 0;
		double[] dists = new double[colors];
		for (i = 0; i < colors; i++) {
			dists[i] = colorDistance(r, g, b, pal[3 * i], pal[3 * i + 1],
					pal[3 * i + 2], eightPlaneMode);
		}
		for (i = 0; i < colors; i++) {
			// The strict comparison keeps the lowest index on ties. With colors 0 this returns 0.
			if (dists[i] < dists[idx]) {
				idx = i;
			}
		}
		return idx;
	}

	int nearestIndexFrom(int r, int g, int b, int pal[], int colors, boolean eightPlaneMode, int offs) {
		int i, idx = offs;
		double[] dists = new double[colors];
		for (i = offs; i < colors; i++) {
			dists[i] = colorDistance(r, g, b, pal[3 * i], pal[3 * i + 1],
					pal[3 * i + 2], eightPlaneMode);
		}
		// Ties keep the lower index. idx starts at offs, so offs is returned when no allowed entry
		// is strictly closer, even if offs is itself excluded.
		for (i = offs; i < paletteSize; i++) {
			if (!amigaOcs32 || (i < 32 && i >= offs) || i >= offs + 32) {
				if (dists[i] < dists[idx]) {
					idx = i;
				}
			}
		}
		return idx;
	}

	/**
	 * labL, labA and labB must hold at least paletteSize entries from toLab. On return labc holds
	 * the Lab of the input, and color2 holds the last entry compared.
	 */
	int nearestLabIndex(int r, int g, int b, double labc[], double color2[]) {
		int i, idx = 0;
		double dists[] = new double[paletteSize];
		toLab(r, g, b, labc);
		for (i = 0; i < paletteSize; i++) {
			color2[0] = labL[i];
			color2[1] = labA[i];
			color2[2] = labB[i];
			dists[i] = labDifference(labc, color2);
		}
		for (i = 0; i < paletteSize; i++) {
			if (dists[i] < dists[idx]) {
				idx = i;
			}
		}
		return idx;
	}

	int nearestLabIndexFrom(int r, int g, int b, double labc[], double color2[], int offs) {
		int i, idx = offs;
		double dists[] = new double[paletteSize];
		toLab(r, g, b, labc);
		for (i = offs; i < paletteSize; i++) {
			color2[0] = labL[i];
			color2[1] = labA[i];
			color2[2] = labB[i];
			dists[i] = labDifference(labc, color2);
		}
		for (i = offs; i < paletteSize; i++) {
			if (!amigaOcs32 || (i < 32 && i >= offs) || i >= offs + 32) {
				if (dists[i] < dists[idx]) {
					idx = i;
				}
			}
		}
		return idx;
	}

	/**
	 * lab1 and lab2 are scratch buffers that get overwritten. Each must hold at least 3 doubles.
	 */
	double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean approx, double lab1[], double lab2[]) {

		// Branch order matters: blockSize 2 with approx false is caught here, so the CIE94 branch
		// below only sees blockSize 2 with approx true. Branches return on different scales
		// (squared Lab, CIE94 or CIEDE2000 terms, or a root RGB distance), so compare results only
		// under one flag setting.
		if (((ham6 || extraOptimization || reversed) && alternatePaletteFlag == 1
				&& (blockSize == 1 || (blockSize == 2 && !approx))) || extensiveSearch) {
			// plain distance in Lab space
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del;
			// Entry needs blockSize 1 or 2 or extensiveSearch, so this branch returns the squared
			// Lab distance.
			if (blockSize == 0 && !extensiveSearch) {
				del = Math.sqrt((lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]));
			} else {
				del = (lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]);
			}
			return del;
		}
		if ((ham6 || extraOptimization || reversed)
				&& alternatePaletteFlag == 1 && blockSize == 2) {
			// CIE94-style difference
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del = 1d, l1, l2, A1, A2, C1, C2, delL, delC, delH, mC, kL = 1d, kC = 0.045d,
					kH = 0.015d;
			l1 = lab1[0];
			A1 = lab1[1];
			C1 = Math.sqrt(Math.pow(lab1[1], 2d) + Math.pow(lab1[2], 2d));
			l2 = lab2[0];
			A2 = lab2[1];
			C2 = Math.sqrt(Math.pow(lab2[1], 2d) + Math.pow(lab2[2], 2d));
			delL = l2 - l1;
			delC = C2 - C1;
			delH = Math.pow(A1 - A2, 2d) + Math.pow(lab1[2] - lab2[2], 2d) - Math.pow(delC, 2d);
			delH = delH < 0d ? 0d : Math.sqrt(delH);
			// kC and kH are weighted by the first colour's chroma, so swapping the two colours can
			// change the result. No square root is taken.
			mC = Math.pow(delL / (kL * del), 2d) + Math.pow(delC / (1d + kC * C1), 2d)
					+ Math.pow(delH / (1d + kH * C1), 2d);
			mC = mC < 0d ? 0d : mC;

			return mC;
		}
		if ((ham6 || reversed)
				&& (alternatePaletteFlag == 1 && blockSize == 3)) {
			// CIEDE2000 difference (squared)
			double kL = 1d, kC = 1d, kH = 1d, a1, a2, C, C7, G, C1, C2, h1, h2, delL, delC, del, delh, delH, Lbar,
					Cbar, Cbar7, hbar, dL2, SL, SC, SH, T, hT, delT, RC, RT, tL, tC, tH;
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			C = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]))
					/ 2d;
			// C7 = C^3 * (C^3 * C) = C^7.
			C7 = C * C * C;
			C7 = C7 * (C7 * C);
			// 6.103515625E9 is 25^7
			G = 0.5d * (1d - Math.sqrt(C7 / (C7 + 6.103515625E9)));
			a1 = (1d + G) * lab1[1];
			a2 = (1d + G) * lab2[1];
			C1 = Math.sqrt(a1 * a1 + lab1[2] * lab1[2]);
			C2 = Math.sqrt(a2 * a2 + lab2[2] * lab2[2]);
			// Hues are in degrees, normalised to 0..360.
			h1 = (Math.atan2(lab1[2], a1) * 180d / Math.PI + 360d) % 360d;
			h2 = (Math.atan2(lab2[2], a2) * 180d / Math.PI + 360d) % 360d;
			delL = lab2[0] - lab1[0];
			delC = C2 - C1;
			del = Math.abs(h1 - h2);
			// A zero chroma makes hue undefined, so the hue difference and mean hue are forced to
			// 0.
			if (C1 * C2 == 0) {
				delh = 0;
			} else if (del <= 180d) {
				delh = h2 - h1;
			} else if (del > 180d && h2 <= h1) {
				delh = h2 - h1 + 360d;
			} else {
				delh = h2 - h1 - 360d;
			}
			// Dividing by 360 gives half of delh, in radians.
			delH = 2d * Math.sqrt(C1 * C2) * Math.sin(delh * Math.PI / 360d);
			Lbar = (lab1[0] + lab2[0]) / 2d;
			Cbar = (C1 + C2) / 2d;
			if (C1 * C2 == 0) {
				hbar = 0d;
			} else if (del <= 180d) {
				hbar = (h1 + h2) / 2d;
			} else if (del > 180d && (h1 + h2) < 360d) {
				hbar = (h1 + h2 + 360d) / 2d;
			} else {
				hbar = (h1 + h2 - 360d) / 2d;
			}
			dL2 = (Lbar - 50d) * (Lbar - 50d);
			SL = 1d + 0.015 * dL2 / Math.sqrt(20d + dL2);
			SC = 1d + 0.045 * Cbar;
			T = 1d - 0.17 * Math.cos(toRadians(hbar - 30d)) + 0.24 * Math.cos(toRadians(hbar * 2d))
					+ 0.32 * Math.cos(toRadians(hbar * 3d + 6d)) - 0.2 * Math.cos(toRadians(hbar * 4d - 63d));
			SH = 1d + 0.015 * T * Cbar;
			hT = (hbar - 275d) / 25d;
			delT = 30d * Math.exp(-(hT * hT));
			Cbar7 = Cbar * Cbar * Cbar;
			Cbar7 = Cbar7 * (Cbar7 * Cbar);
			RC = 2d * Math.sqrt(Cbar7 / (Cbar7 + 6.103515625E9));
			RT = -Math.sin(toRadians(2d * delT)) * RC;
			tL = delL / (SL * kL);
			tC = delC / (SC * kC);
			tH = delH / (SH * kH);
			// This returns the squared difference, which keeps comparisons cheap and ordering
			// unchanged.
			return tL * tL + tC * tC + tH * tH + RT * tC * tH;
		} else {
			// weighted RGB distance
			int rmean = (r1 + r2) / 2, dr = (r1 - r2), dg = (g1 - g2), db = (b1 - b2);
			double del;
			if ((ham6)) {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			} else {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			}
			return del;
		}
	}

	/**
	 * This uses the same branches as the overload above, with eightPlaneMode in place of approx.
	 * It allocates its own Lab buffers on every call.
	 */
	double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean eightPlaneMode) {
		double lab1[] = new double[3], lab2[] = new double[3];
		if (((ham6 || extraOptimization || reversed) && alternatePaletteFlag == 1
				&& (blockSize == 1 || (blockSize == 2 && !eightPlaneMode))) || extensiveSearch) {
			// plain distance in Lab space
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del;
			if (blockSize == 0 && !extensiveSearch) {
				del = Math.sqrt((lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]));
			} else {
				del = (lab1[0] - lab2[0]) * (lab1[0] - lab2[0]) + (lab1[1] - lab2[1]) * (lab1[1] - lab2[1])
						+ (lab1[2] - lab2[2]) * (lab1[2] - lab2[2]);
			}
			return del;
		}
		if ((ham6 || extraOptimization || reversed)
				&& alternatePaletteFlag == 1 && blockSize == 2) {
			// CIE94-style difference
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			double del = 1d, l1, l2, A1, A2, C1, C2, delL, delC, delH, mC, kL = 1d, kC = 0.045d,
					kH = 0.015d;
			l1 = lab1[0];
			A1 = lab1[1];
			C1 = Math.sqrt(Math.pow(lab1[1], 2d) + Math.pow(lab1[2], 2d));
			l2 = lab2[0];
			A2 = lab2[1];
			C2 = Math.sqrt(Math.pow(lab2[1], 2d) + Math.pow(lab2[2], 2d));
			delL = l2 - l1;
			delC = C2 - C1;
			delH = Math.pow(A1 - A2, 2d) + Math.pow(lab1[2] - lab2[2], 2d) - Math.pow(delC, 2d);
			delH = delH < 0d ? 0d : Math.sqrt(delH);
			mC = Math.pow(delL / (kL * del), 2d) + Math.pow(delC / (1d + kC * C1), 2d)
					+ Math.pow(delH / (1d + kH * C1), 2d);
			mC = mC < 0d ? 0d : mC;
			return mC;
		} else if ((ham6 || reversed)
				&& (alternatePaletteFlag == 1 && blockSize == 3)) {
			// CIEDE2000 difference (squared)
			double kL = 1d, kC = 1d, kH = 1d, a1, a2, C, C7, G, C1, C2, h1, h2, delL, delC, del, delh, delH, Lbar,
					Cbar, Cbar7, hbar, dL2, SL, SC, SH, T, hT, delT, RC, RT, tL, tC, tH;
			toLab(r1, g1, b1, lab1);
			toLab(r2, g2, b2, lab2);
			C = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]))
					/ 2d;
			C7 = C * C * C;
			C7 = C7 * (C7 * C);
			// 6.103515625E9 is 25^7
			G = 0.5d * (1d - Math.sqrt(C7 / (C7 + 6.103515625E9)));
			a1 = (1d + G) * lab1[1];
			a2 = (1d + G) * lab2[1];
			C1 = Math.sqrt(a1 * a1 + lab1[2] * lab1[2]);
			C2 = Math.sqrt(a2 * a2 + lab2[2] * lab2[2]);
			h1 = (Math.atan2(lab1[2], a1) * 180d / Math.PI + 360d) % 360d;
			h2 = (Math.atan2(lab2[2], a2) * 180d / Math.PI + 360d) % 360d;
			delL = lab2[0] - lab1[0];
			delC = C2 - C1;
			del = Math.abs(h1 - h2);
			if (C1 * C2 == 0) {
				delh = 0;
			} else if (del <= 180d) {
				delh = h2 - h1;
			} else if (del > 180d && h2 <= h1) {
				delh = h2 - h1 + 360d;
			} else {
				delh = h2 - h1 - 360d;
			}
			delH = 2d * Math.sqrt(C1 * C2) * Math.sin(delh * Math.PI / 360d);
			Lbar = (lab1[0] + lab2[0]) / 2d;
			Cbar = (C1 + C2) / 2d;
			if (C1 * C2 == 0) {
				hbar = 0d;
			} else if (del <= 180d) {
				hbar = (h1 + h2) / 2d;
			} else if (del > 180d && (h1 + h2) < 360d) {
				hbar = (h1 + h2 + 360d) / 2d;
			} else {
				hbar = (h1 + h2 - 360d) / 2d;
			}
			dL2 = (Lbar - 50d) * (Lbar - 50d);
			SL = 1d + 0.015 * dL2 / Math.sqrt(20d + dL2);
			SC = 1d + 0.045 * Cbar;
			T = 1d - 0.17 * Math.cos(toRadians(hbar - 30d)) + 0.24 * Math.cos(toRadians(hbar * 2d))
					+ 0.32 * Math.cos(toRadians(hbar * 3d + 6d)) - 0.2 * Math.cos(toRadians(hbar * 4d - 63d));
			SH = 1d + 0.015 * T * Cbar;
			hT = (hbar - 275d) / 25d;
			delT = 30d * Math.exp(-(hT * hT));
			Cbar7 = Cbar * Cbar * Cbar;
			Cbar7 = Cbar7 * (Cbar7 * Cbar);
			RC = 2d * Math.sqrt(Cbar7 / (Cbar7 + 6.103515625E9));
			RT = -Math.sin(toRadians(2d * delT)) * RC;
			tL = delL / (SL * kL);
			tC = delC / (SC * kC);
			tH = delH / (SH * kH);
			return tL * tL + tC * tC + tH * tH + RT * tC * tH;
		} else {
			// weighted RGB distance
			int rmean = (r1 + r2) / 2, dr = (r1 - r2), dg = (g1 - g2), db = (b1 - b2);
			double del;
			if ((ham6)) {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			} else {
				del = Math.sqrt((((512 + rmean) * dr * dr) >> 8) + 4 * dg * dg + (((767 - rmean) * db * db) >> 8));
			}
			return del;
		}
	}

	/**
	 * Returns the index of the last palette entry equal to the given colour,
	 * or -1 if there is none.
	 */
	int indexOfColor(int r, int g, int b, int pal[], int colors, boolean eightPlaneMode) {
		int i, idx = -1;
		if (eightPlaneMode) {
			for (i = 0; i < colors; i++) {
				// In eight-plane mode, palette entries are compared after rounding by
				// nearestMultipleOf4, so the input must already be on that grid to match.
				if (r == (nearestMultipleOf4(pal[3 * i]))
						&& g == (nearestMultipleOf4(pal[(3 * i) + 1]))
						&& b == (nearestMultipleOf4(pal[(3 * i) + 2]))) {
					idx = i;
				}
			}
		} else {
			for (i = 0; i < colors; i++) {
				if (r == (pal[3 * i]) && g == (pal[(3 * i) + 1])
						&& b == (pal[(3 * i) + 2])) {
					idx = i;
				}
			}
		}
		return idx;
	}

	/**
	 * Converts an RGB color to CIE L*a*b* (D50 white point) and stores it in
	 * lab. Depending on the mode the values are left unscaled or scaled and
	 * offset.
	 * 
	 * @param r
	 *            int
	 * @param g
	 *            int
	 * @param b
	 *            int
	 * @param lab
	 *            double[3] receiving L, a and b
	 */
	public void toLab(int r, int g, int b, double lab[]) {

		// epsilon is 216/24389 and kappa is 24389/27. These are the CIE constants that join the
		// cube root to its linear segment.
		final float epsilon = 0.008856452f;
		final float kappa = 903.2963f;
		final float RefX = 0.964221f, RefY = 1f, RefZ = 0.825211f;

		float var_R = (r / 255.0f), var_G = (g / 255.0f), var_B = (b / 255.0f);
		float var_X, var_Y, var_Z, vx, vy, vz;
		double l, a, ba;
		// These are the sRGB transfer curve thresholds. Values at or below 0.04045 are linear.
		if (var_R <= 0.04045) {
			var_R = (float) (var_R / 12.92);
		} else {
			var_R = (float) Math.pow((var_R + 0.055) / 1.055, 2.4);

		}
		if (var_G <= 0.04045) {
			var_G = (float) (var_G / 12.92);
		} else {
			var_G = (float) Math.pow((var_G + 0.055) / 1.055, 2.4);
		}
		if (var_B <= 0.04045) {
			var_B = (float) (var_B / 12.92);
		} else {
			var_B = (float) Math.pow((var_B + 0.055) / 1.055, 2.4);
		}

		// Convert to XYZ
		var_X = 0.436052025f * var_R + 0.385081600f * var_G + 0.143087414f * var_B;
		var_Y = 0.222491598f * var_R + 0.716886060f * var_G + 0.060621486f * var_B;
		var_Z = 0.013929122f * var_R + 0.097097002f * var_G + 0.714185470f * var_B;

		vx = var_X / RefX;
		vy = var_Y / RefY;
		vz = var_Z / RefZ;
		if (vx > (float) epsilon) {
			vx = (float) Math.pow(vx, 1.0 / 3.0);
		} else {
			vx = (float) ((kappa * vx + 16.0) / 116.0);
		}
		if (vy > (float) epsilon) {
			vy = (float) Math.pow(vy, 1.0 / 3.0);
		} else {
			vy = (float) ((kappa * vy + 16.0) / 116.0);
		}
		if (vz > (float) epsilon) {
			vz = (float) Math.pow(vz, 1.0 / 3.0);
		} else {
			vz = (float) ((kappa * vz + 16.0) / 116.0);
		}

		l = (double) (116.0f * vy - 16.0f);
		a = (double) (500.0f * (vx - vy));
		ba = (double) (200.0f * (vy - vz));
		// Listed modes get raw L 0..100. Others get L scaled to about 0..255, with 0.5 added to
		// every component. For example, white gives L 255.5, so lightness weighs 2.55 times more
		// in distances.
		if ((!quietMode && ((modeCode >= 3 && modeCode <= 10) || modeCode == 38
				|| modeCode == 32 || modeCode == 23)) || (quietMode && (busy2 || hamVariantOne
						|| ham4Mode || ham8Mode || fourPlaneMode || blackBorder || amigaOcs32
						|| accurateMode || excludeFirstColor || eightPlaneMode))) {
			lab[0] = l;
			lab[1] = a;
			lab[2] = ba;

		} else {
			lab[0] = 2.55 * l + 0.5;
			lab[1] = a + 0.5;
			lab[2] = ba + 0.5;

		}

	}

	/**
	 * CIE94-style difference between a Lab colour and an RGB colour, as the
	 * square root of the difference scaled by 100.
	 */
	double scaledLabDistance(double lab1[], int r2, int g2, int b2) {

		// lab1 must come from toLab under the same mode flags, or the two colours are on different
		// scales.
		double delL, C1, delC, delh, del, kL, kC, kH, labClr2[];

		labClr2 = new double[3];
		toLab(r2, g2, b2, labClr2);
		kL = 1d;
		kC = 0.045d;
		kH = 0.015d;

		C1 = Math.sqrt(Math.pow(lab1[1], 2d) + Math.pow(lab1[2], 2d));
		delC = C1 - Math.sqrt(Math.pow(labClr2[1], 2d) + Math.pow(labClr2[2], 2d));
		delL = lab1[0] - labClr2[0];
		delh = Math.pow(lab1[1] - labClr2[1], 2d) + Math.pow(lab1[2] - labClr2[2], 2d) - Math.pow(delC, 2d);
		delh = delh < 0d ? 0d : Math.sqrt(delh);
		del = Math.pow(delL / kL, 2d) + Math.pow(delC / (1d + kC * C1), 2d)
				+ Math.pow(delh / (1d + kH * C1), 2d);
		// For example, a raw difference of 0.25 returns 50.
		return 100d * (del < 0d ? 0d : Math.sqrt(del));
	}


	}//end class
