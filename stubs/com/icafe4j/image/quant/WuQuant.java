// Stand-in for the ICAFE library's com.icafe4j.image.quant.WuQuant, which no registry serves:
// a small colour quantizer after Xiaolin Wu's variance-minimising box cuts, written for the
// callers in app (HAM_convert, PaletteHolder).
package com.icafe4j.image.quant;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Reduces ARGB pixels to at most {@code colors} colours. Alpha is ignored; only RGB is quantized.
 * If the pixels hold no more distinct colours than asked for, those colours are returned exactly;
 * otherwise Wu's method runs on a 32x32x32 histogram and each palette entry is the mean colour of
 * its box.
 */
public class WuQuant {
	private static final int SIDE = 33; // 32 levels per channel plus a zero plane at index 0

	private final int[] pixels;
	private final int colors;

	private long[] wt, mr, mg, mb;
	private double[] m2;

	public WuQuant(int[] pixels, int colors) {
		if (colors < 1)
			throw new IllegalArgumentException("colors must be at least 1");
		this.pixels = pixels;
		this.colors = colors;
	}

	/**
	 * @param palette receives the palette as opaque ARGB ints (0xFFRRGGBB) in slots 0 to n-1;
	 *                slots from n on are left as they were. Must hold at least {@code colors} ints.
	 * @param indices receives, for each pixel, its palette slot, but only if it holds at least one
	 *                int per pixel; a shorter array (the callers pass an int[2]) or null is left as
	 *                it was.
	 * @return n, the number of palette entries written (at most {@code colors})
	 */
	public int quantize(int[] palette, int[] indices) {
		if (pixels.length == 0)
			return 0;
		boolean wantIndices = indices != null && indices.length >= pixels.length;

		int[] distinct = distinctColors();
		if (distinct.length <= colors) {
			HashMap<Integer, Integer> slot = new HashMap<>();
			for (int i = 0; i < distinct.length; i++) {
				palette[i] = 0xFF000000 | distinct[i];
				slot.put(distinct[i], i);
			}
			if (wantIndices)
				for (int i = 0; i < pixels.length; i++)
					indices[i] = slot.get(pixels[i] & 0xFFFFFF);
			return distinct.length;
		}

		buildHistogram();
		int[][] lo = new int[colors][3]; // exclusive lower cell bound per channel
		int[][] hi = new int[colors][3]; // inclusive upper cell bound per channel
		hi[0][0] = hi[0][1] = hi[0][2] = SIDE - 1;
		double[] spread = new double[colors];
		int count = colors;
		int next = 0;
		for (int i = 1; i < colors; i++) {
			if (cut(lo[next], hi[next], lo[i], hi[i])) {
				spread[next] = cells(lo[next], hi[next]) > 1 ? variance(lo[next], hi[next]) : 0;
				spread[i] = cells(lo[i], hi[i]) > 1 ? variance(lo[i], hi[i]) : 0;
			} else {
				spread[next] = 0;
				i--;
			}
			next = 0;
			for (int k = 1; k <= i; k++)
				if (spread[k] > spread[next])
					next = k;
			if (spread[next] <= 0) {
				count = i + 1;
				break;
			}
		}

		int[] tag = wantIndices ? new int[SIDE * SIDE * SIDE] : null;
		int n = 0;
		for (int k = 0; k < count; k++) {
			long w = vol(lo[k], hi[k], wt);
			if (w == 0)
				continue;
			int r = (int) Math.round((double) vol(lo[k], hi[k], mr) / w);
			int g = (int) Math.round((double) vol(lo[k], hi[k], mg) / w);
			int b = (int) Math.round((double) vol(lo[k], hi[k], mb) / w);
			palette[n] = 0xFF000000 | (r << 16) | (g << 8) | b;
			if (wantIndices)
				for (int x = lo[k][0] + 1; x <= hi[k][0]; x++)
					for (int y = lo[k][1] + 1; y <= hi[k][1]; y++)
						for (int z = lo[k][2] + 1; z <= hi[k][2]; z++)
							tag[at(x, y, z)] = n;
			n++;
		}
		if (wantIndices)
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				indices[i] = tag[at(((p >> 19) & 31) + 1, ((p >> 11) & 31) + 1, ((p >> 3) & 31) + 1)];
			}
		wt = mr = mg = mb = null;
		m2 = null;
		return n;
	}

	private int[] distinctColors() {
		int[] rgb = new int[pixels.length];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = pixels[i] & 0xFFFFFF;
		Arrays.sort(rgb);
		int n = 1;
		for (int i = 1; i < rgb.length; i++)
			if (rgb[i] != rgb[n - 1])
				rgb[n++] = rgb[i];
		return Arrays.copyOf(rgb, n);
	}

	private static int at(int r, int g, int b) {
		return (r * SIDE + g) * SIDE + b;
	}

	/** Fills the histogram moments and turns them into cumulative sums from the origin. */
	private void buildHistogram() {
		int size = SIDE * SIDE * SIDE;
		wt = new long[size];
		mr = new long[size];
		mg = new long[size];
		mb = new long[size];
		m2 = new double[size];
		for (int p : pixels) {
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			int i = at((r >> 3) + 1, (g >> 3) + 1, (b >> 3) + 1);
			wt[i]++;
			mr[i] += r;
			mg[i] += g;
			mb[i] += b;
			m2[i] += r * r + g * g + b * b;
		}
		for (int r = 1; r < SIDE; r++) {
			long[] aw = new long[SIDE], ar = new long[SIDE], ag = new long[SIDE], ab = new long[SIDE];
			double[] a2 = new double[SIDE];
			for (int g = 1; g < SIDE; g++) {
				long lw = 0, lr = 0, lg = 0, lb = 0;
				double l2 = 0;
				for (int b = 1; b < SIDE; b++) {
					int i = at(r, g, b), prev = at(r - 1, g, b);
					lw += wt[i];
					lr += mr[i];
					lg += mg[i];
					lb += mb[i];
					l2 += m2[i];
					aw[b] += lw;
					ar[b] += lr;
					ag[b] += lg;
					ab[b] += lb;
					a2[b] += l2;
					wt[i] = wt[prev] + aw[b];
					mr[i] = mr[prev] + ar[b];
					mg[i] = mg[prev] + ag[b];
					mb[i] = mb[prev] + ab[b];
					m2[i] = m2[prev] + a2[b];
				}
			}
		}
	}

	private static long vol(int[] lo, int[] hi, long[] m) {
		return m[at(hi[0], hi[1], hi[2])] - m[at(hi[0], hi[1], lo[2])]
				- m[at(hi[0], lo[1], hi[2])] + m[at(hi[0], lo[1], lo[2])]
				- m[at(lo[0], hi[1], hi[2])] + m[at(lo[0], hi[1], lo[2])]
				+ m[at(lo[0], lo[1], hi[2])] - m[at(lo[0], lo[1], lo[2])];
	}

	private static double vol(int[] lo, int[] hi, double[] m) {
		return m[at(hi[0], hi[1], hi[2])] - m[at(hi[0], hi[1], lo[2])]
				- m[at(hi[0], lo[1], hi[2])] + m[at(hi[0], lo[1], lo[2])]
				- m[at(lo[0], hi[1], hi[2])] + m[at(lo[0], hi[1], lo[2])]
				+ m[at(lo[0], lo[1], hi[2])] - m[at(lo[0], lo[1], lo[2])];
	}

	private static int cells(int[] lo, int[] hi) {
		return (hi[0] - lo[0]) * (hi[1] - lo[1]) * (hi[2] - lo[2]);
	}

	/** Sum of squared distances of the box's pixels from their mean. */
	private double variance(int[] lo, int[] hi) {
		double r = vol(lo, hi, mr), g = vol(lo, hi, mg), b = vol(lo, hi, mb);
		return vol(lo, hi, m2) - (r * r + g * g + b * b) / vol(lo, hi, wt);
	}

	/**
	 * Finds the plane along channel dir that best splits the box, i.e. the one maximising the
	 * summed squared-mean term of both halves. Stores the plane in cutAt[0]; returns -1 if no
	 * plane leaves pixels on both sides.
	 */
	private double maximize(int[] lo, int[] hi, int dir, long[] whole, int[] cutAt) {
		double best = -1;
		cutAt[0] = -1;
		int[] half = hi.clone();
		for (int pos = lo[dir] + 1; pos < hi[dir]; pos++) {
			half[dir] = pos;
			long hw = vol(lo, half, wt);
			long rw = whole[3] - hw;
			if (hw == 0 || rw == 0)
				continue;
			double hr = vol(lo, half, mr), hg = vol(lo, half, mg), hb = vol(lo, half, mb);
			double rr = whole[0] - hr, rg = whole[1] - hg, rb = whole[2] - hb;
			double score = (hr * hr + hg * hg + hb * hb) / hw + (rr * rr + rg * rg + rb * rb) / rw;
			if (score > best) {
				best = score;
				cutAt[0] = pos;
			}
		}
		return best;
	}

	/** Splits box 1 in place and puts the upper part into box 2. Returns false if it cannot be split. */
	private boolean cut(int[] lo1, int[] hi1, int[] lo2, int[] hi2) {
		long[] whole = { vol(lo1, hi1, mr), vol(lo1, hi1, mg), vol(lo1, hi1, mb), vol(lo1, hi1, wt) };
		int dir = -1, plane = -1;
		double best = -1;
		int[] cutAt = new int[1];
		for (int d = 0; d < 3; d++) {
			double score = maximize(lo1, hi1, d, whole, cutAt);
			if (cutAt[0] >= 0 && score > best) {
				best = score;
				dir = d;
				plane = cutAt[0];
			}
		}
		if (dir < 0)
			return false;
		System.arraycopy(lo1, 0, lo2, 0, 3);
		System.arraycopy(hi1, 0, hi2, 0, 3);
		hi1[dir] = plane;
		lo2[dir] = plane;
		return true;
	}
}
