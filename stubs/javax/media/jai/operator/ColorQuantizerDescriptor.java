// Stand-in for Java Advanced Imaging's javax.media.jai.operator.ColorQuantizerDescriptor, which no
// registry serves: all three quantizer types run the same small median cut written here.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.media.jai.RenderedOp;

public class ColorQuantizerDescriptor {
	public static final ColorQuantizerType MEDIANCUT = new ColorQuantizerType("MEDIANCUT");
	public static final ColorQuantizerType NEUQUANT = new ColorQuantizerType("NEUQUANT");
	public static final ColorQuantizerType OCTTREE = new ColorQuantizerType("OCTTREE");

	private ColorQuantizerDescriptor() {
	}

	/**
	 * Quantizes the source's RGB (alpha is dropped) to at most maxColorNum colours by median cut,
	 * whatever the algorithm. The result is an indexed image whose IndexColorModel has exactly
	 * maxColorNum entries (default 256): the found colours first, then black padding if the image
	 * has fewer distinct colours. upperBound, roi, xPeriod, yPeriod and hints are accepted but
	 * ignored.
	 */
	public static RenderedOp create(RenderedImage source, ColorQuantizerType algorithm, Integer maxColorNum,
			Integer upperBound, Object roi, Integer xPeriod, Integer yPeriod, RenderingHints hints) {
		int max = maxColorNum == null ? 256 : maxColorNum;
		if (max < 1 || max > 65536)
			throw new IllegalArgumentException("maxColorNum must be 1 to 65536");
		BufferedImage src = toBufferedImage(source);
		int w = src.getWidth(), h = src.getHeight();
		int[] rgb = src.getRGB(0, 0, w, h, null, 0, w);

		// Distinct colours with their pixel counts, packed as (count << 24) | rgb.
		HashMap<Integer, Integer> counts = new HashMap<>();
		for (int p : rgb)
			counts.merge(p & 0xFFFFFF, 1, Integer::sum);
		long[] cols = new long[counts.size()];
		int n = 0;
		for (var e : counts.entrySet())
			cols[n++] = ((long) e.getValue() << 24) | e.getKey();

		List<int[]> boxes = medianCut(cols, max);
		int[] cmap = new int[max];
		HashMap<Integer, Integer> slot = new HashMap<>();
		for (int k = 0; k < boxes.size(); k++) {
			int[] box = boxes.get(k);
			long sr = 0, sg = 0, sb = 0, sw = 0;
			for (int i = box[0]; i < box[1]; i++) {
				long c = cols[i] >>> 24;
				int v = (int) cols[i] & 0xFFFFFF;
				sr += c * (v >> 16);
				sg += c * ((v >> 8) & 0xFF);
				sb += c * (v & 0xFF);
				sw += c;
				slot.put(v, k);
			}
			cmap[k] = (int) ((sr + sw / 2) / sw) << 16 | (int) ((sg + sw / 2) / sw) << 8 | (int) ((sb + sw / 2) / sw);
		}

		IndexColorModel icm = max <= 256
				? new IndexColorModel(8, max, cmap, 0, false, -1, DataBuffer.TYPE_BYTE)
				: new IndexColorModel(16, max, cmap, 0, false, -1, DataBuffer.TYPE_USHORT);
		WritableRaster raster = icm.createCompatibleWritableRaster(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				raster.setSample(x, y, 0, slot.get(rgb[y * w + x] & 0xFFFFFF));
		return new RenderedOp(new BufferedImage(icm, raster, false, null));
	}

	private static BufferedImage toBufferedImage(RenderedImage image) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		ColorModel cm = image.getColorModel();
		WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		image.copyData(raster.createWritableTranslatedChild(image.getMinX(), image.getMinY()));
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * Splits the packed colours into at most max boxes, each a range {from, to} of cols. The box
	 * with the widest channel is split at the pixel-weighted median of that channel until there
	 * are max boxes or no box holds two colours.
	 */
	private static List<int[]> medianCut(long[] cols, int max) {
		List<int[]> boxes = new ArrayList<>();
		boxes.add(new int[] { 0, cols.length });
		while (boxes.size() < max) {
			int best = -1, bestShift = 0, bestRange = -1;
			for (int k = 0; k < boxes.size(); k++) {
				int[] box = boxes.get(k);
				if (box[1] - box[0] < 2)
					continue;
				for (int shift = 0; shift <= 16; shift += 8) {
					int lo = 255, hi = 0;
					for (int i = box[0]; i < box[1]; i++) {
						int v = ((int) cols[i] >> shift) & 0xFF;
						lo = Math.min(lo, v);
						hi = Math.max(hi, v);
					}
					if (hi - lo > bestRange) {
						bestRange = hi - lo;
						best = k;
						bestShift = shift;
					}
				}
			}
			if (best < 0)
				break;
			int[] box = boxes.get(best);
			sortByChannel(cols, box[0], box[1], bestShift);
			long total = 0;
			for (int i = box[0]; i < box[1]; i++)
				total += cols[i] >>> 24;
			long acc = cols[box[0]] >>> 24;
			int split = box[0] + 1;
			while (split < box[1] - 1 && acc * 2 < total)
				acc += cols[split++] >>> 24;
			boxes.add(new int[] { split, box[1] });
			box[1] = split;
		}
		return boxes;
	}

	/** Stable counting sort of cols[from, to) by the 8-bit channel at the given shift. */
	private static void sortByChannel(long[] cols, int from, int to, int shift) {
		int[] start = new int[257];
		for (int i = from; i < to; i++)
			start[(((int) cols[i] >> shift) & 0xFF) + 1]++;
		for (int v = 0; v < 256; v++)
			start[v + 1] += start[v];
		long[] sorted = new long[to - from];
		for (int i = from; i < to; i++)
			sorted[start[((int) cols[i] >> shift) & 0xFF]++] = cols[i];
		System.arraycopy(sorted, 0, cols, from, sorted.length);
	}
}
