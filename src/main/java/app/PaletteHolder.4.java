package app;

import java.awt.image.BufferedImage;

/**
 * Holds a palette of up to 256 RGB entries and picks palette indices for pixels, including ordered
 * two-color dithering patterns chosen by pixel position.
 */
public class PaletteHolder implements Runnable{

    private Boolean enabled;
    private boolean bw;
    private BufferedImage img;
    private BufferedImage img2;
    private int colors;
    /**
     * Flat RGB triples: entry k sits at 3k, 3k+1 and 3k+2, so 256 entries need 768 ints.
     */
    private int[] palette = new int[256*3];
    private boolean extendedMF;
    private boolean alt;
    private boolean edgeEnhance;
    private boolean sepScale;
    // selects the color difference formula
    private int distanceMode;

    private double colorDistance(double[] x, int ix, int iy, int iz, boolean distance, double[] y){
        // Mode 1 always takes the plain Lab branch. Modes 2 and 3 take the weighted formulas only
        // when distance is true, and the plain branch otherwise. Mode 0 and modes above 3 always
        // take the CIE94-style branch.
        if(distanceMode != 1 && (distanceMode < 2 || distance)){
            if(distanceMode != 3) {
                // x must already hold L, a, b. The y array is passed to toLab with ix, iy, iz and
                // then read as L, a, b, so its old contents are not used.
                toLab(ix, iy, iz, y);
                double kl = 1; // lightness weight
                double kc = 0.045; // CIE94 chroma factor
                double kh = 0.015; // CIE94 hue factor
                double dl, da, db, c_1, c_2, dc, dh;
                dl = x[0] - y[0];
                da = x[1] - y[1];
                db = x[2] - y[2];
                c_1 = Math.sqrt(Math.pow(x[1], 2) + Math.pow(x[2], 2));
                c_2 = Math.sqrt(Math.pow(y[1], 2) + Math.pow(y[2], 2));
                dc = c_1 - c_2;
                double dh_squared = Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dc, 2);
                // Rounding can make this slightly negative, and Math.sqrt of a negative gives NaN,
                // so it is clamped to 0.
                dh = dh_squared < 0 ? 0 : Math.sqrt(dh_squared);
                double sl = 1;
                // sc and sh use only the first color's chroma, so swapping x and y can change the
                // result.
                double sc = 1 + kc * c_1;
                double sh = 1 + kh * c_1;
                double a, b, c;
                a = Math.pow(dl / (kl * sl), 2);
                b = Math.pow(dc / (1.0 * sc), 2);
                c = Math.pow(dh / (1.0 * sh), 2);
                // The result is the squared difference with no final square root. It is only
                // compared, so ordering is unaffected.
                double d = a + b + c;
                return d < 0 ? 0 : d;
            }else{
                double kl = 1, kc = 1, kh = 1;
                toLab(ix, iy, iz, y);
                double xc = (Math.sqrt(x[1] * x[1] + x[2] * x[2]) + Math.sqrt(y[1] * y[1] + y[2] * y[2])) / 2.0;
                double xc3 = xc * xc * xc;
                double xc7 = xc3 * (xc3 * xc);
                // g falls from 0.5 at zero mean chroma toward 0 at high chroma. For example, xc =
                // 25 gives xc7 = 25^7 and g = 0.5 * (1 - sqrt(0.5)), about 0.146.
                double g = 0.5 * (1.0 - Math.sqrt(xc7 / (xc7 + 6.103515625E09))); // 25^7
                double a_1 = (1 + g) * x[1], a_2 = (1 + g) * y[1];
                double c_1 = Math.sqrt(a_1 * a_1 + x[2] * x[2]), c_2 = Math.sqrt(a_2 * a_2 + y[2] * y[2]);
                double h_1 = (Math.atan2(x[2], a_1) * 180 / Math.PI + 360) % 360;
                double h_2 = (Math.atan2(y[2], a_2) * 180 / Math.PI + 360) % 360;
                double l = y[0] - x[0];
                double c = c_2 - c_1;
                double h;
                // The hue difference is wrapped into [-180, 180]. For example, h_1 = 350 and h_2 =
                // 10 give 10 - 350 + 360 = 20.
                if (Math.abs(h_1 - h_2) <= 180) {
                    h = h_2 - h_1;
                } else if (Math.abs(h_1 - h_2) > 180 && h_2 <= h_1) {
                    h = h_2 - h_1 + 360;
                } else {
                    h = h_2 - h_1 - 360;
                }
                // Hue is undefined when either chroma is zero, so the hue difference is forced to
                // 0.
                if (c_1 * c_2 == 0) {
                    h = 0;
                }
                // h * PI / 360 is half the hue difference in radians.
                double H = 2 * Math.sqrt(c_1 * c_2) * Math.sin(h * Math.PI / 360.0);
                double l_avg = (x[0] + y[0]) / 2.0;
                double c_avg = (c_1 + c_2) / 2.0;
                double h_avg;
                if (c_1 * c_2 == 0) {
                    h_avg = 0;
                } else if (Math.abs(h_1 - h_2) <= 180) {
                    h_avg = (h_1 + h_2) / 2.0;
                } else if (Math.abs(h_1 - h_2) > 180 && h_1 + h_2 < 360) {
                    h_avg = (h_1 + h_2 + 360) / 2.0;
                } else {
                    h_avg = (h_1 + h_2 - 360) / 2.0;
                }
                double p = 1 - 0.17 * Math.cos(toRadians(h_avg - 30)) + 0.24 * Math.cos(toRadians(2 * h_avg))
                        + 0.32 * Math.cos(toRadians(3 * h_avg + 6)) - 0.20 * Math.cos(toRadians(4 * h_avg - 63));
                double c_avg3 = c_avg * c_avg * c_avg;
                double c_avg7 = c_avg3 * (c_avg3 * c_avg);
                double r_t = -2
                        * Math.sqrt(c_avg7 / (c_avg7 + 6.103515625E09))
                        * Math.sin(toRadians(60 * Math.exp(-Math.pow((h_avg - 275) / 25, 2))));
                double s_l, s_c, s_h;
                s_l = 1 + 0.015 * Math.pow(l_avg - 50, 2) / Math.sqrt(20 + Math.pow(l_avg - 50, 2));
                s_c = 1 + 0.045 * c_avg;
                s_h = 1 + 0.015 * p * c_avg;
                // Any of these flags turns off lightness weighting.
                if (extendedMF || alt || bw){s_l = 1;}
                double g_l, g_c, g_h;
                g_l = l / (kl * s_l);
                g_c = c / (kc * s_c);
                g_h = H / (kh * s_h);
                // This is squared as well, and the r_t cross term can make it differ from a plain
                // sum of squares.
                return Math.pow(g_l, 2) + Math.pow(g_c, 2) + Math.pow(g_h, 2) + r_t * g_c * g_h;
            }
        }else{
            // Here the result is the squared Lab Euclidean distance, or the chroma-plane distance
            // plus |dL| when sepScale is set. For example, dL = 3, da = 3, db = 4 gives 34 without
            // sepScale and (5 + 3)^2 = 64 with it.
            toLab(ix, iy, iz, y);
            double a;
            if(sepScale == false){
                if(distanceMode == 0){
                a = Math.sqrt((x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]));
                }else{
                a = (x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]);
                }
            }else{
                if(distanceMode == 0) {
                    a = Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                            + Math.abs(x[0] - y[0]);
                }else{
                    a = Math.pow(Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                     + Math.abs(x[0] - y[0]),2);
                }
            }

            return a;
        }
    }

    /**
     * Same formulas as colorDistance, but both x and y are already Lab and neither is written.
     * Keep the two in step, or results will differ by entry point.
     */
    private double labDistance(boolean distance, double[] x, double[] y){
        if(distanceMode != 1 && (distanceMode < 2 || distance)){
            if(distanceMode != 3) {
                double kl = 1; // lightness weight
                double kc = 0.045; // CIE94 chroma factor
                double kh = 0.015; // CIE94 hue factor
                double dl, da, db, c_1, c_2, dc, dh;
                dl = x[0] - y[0];
                da = x[1] - y[1];
                db = x[2] - y[2];
                c_1 = Math.sqrt(Math.pow(x[1], 2) + Math.pow(x[2], 2));
                c_2 = Math.sqrt(Math.pow(y[1], 2) + Math.pow(y[2], 2));
                dc = c_1 - c_2;
                double dh_squared = Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dc, 2);
                dh = dh_squared < 0 ? 0 : Math.sqrt(dh_squared);
                double sl = 1;
                double sc = 1 + kc * c_1;
                double sh = 1 + kh * c_1;
                double a, b, c;
                a = Math.pow(dl / (kl * sl), 2);
                b = Math.pow(dc / (1.0 * sc), 2);
                c = Math.pow(dh / (1.0 * sh), 2);
                double d = a + b + c;
                return d < 0 ? 0 : d;
            }else{
                double kl = 1, kc = 1, kh = 1;
                double xc = (Math.sqrt(x[1] * x[1] + x[2] * x[2]) + Math.sqrt(y[1] * y[1] + y[2] * y[2])) / 2.0;
                double xc3 = xc * xc * xc;
                double xc7 = xc3 * (xc3 * xc);
                double g = 0.5 * (1.0 - Math.sqrt(xc7 / (xc7 + 6.103515625E09))); // 25^7
                double a_1 = (1 + g) * x[1], a_2 = (1 + g) * y[1];
                double c_1 = Math.sqrt(a_1 * a_1 + x[2] * x[2]), c_2 = Math.sqrt(a_2 * a_2 + y[2] * y[2]);
                double h_1 = (Math.atan2(x[2], a_1) * 180 / Math.PI + 360) % 360;
                double h_2 = (Math.atan2(y[2], a_2) * 180 / Math.PI + 360) % 360;
                double l = y[0] - x[0];
                double c = c_2 - c_1;
                double h;
                if (Math.abs(h_1 - h_2) <= 180) {
                    h = h_2 - h_1;
                } else if (Math.abs(h_1 - h_2) > 180 && h_2 <= h_1) {
                    h = h_2 - h_1 + 360;
                } else {
                    h = h_2 - h_1 - 360;
                }
                if (c_1 * c_2 == 0) {
                    h = 0;
                }
                double H = 2 * Math.sqrt(c_1 * c_2) * Math.sin(h * Math.PI / 360.0);
                double l_avg = (x[0] + y[0]) / 2.0;
                double c_avg = (c_1 + c_2) / 2.0;
                double h_avg;
                if (c_1 * c_2 == 0) {
                    h_avg = 0;
                } else if (Math.abs(h_1 - h_2) <= 180) {
                    h_avg = (h_1 + h_2) / 2.0;
                } else if (Math.abs(h_1 - h_2) > 180 && h_1 + h_2 < 360) {
                    h_avg = (h_1 + h_2 + 360) / 2.0;
                } else {
                    h_avg = (h_1 + h_2 - 360) / 2.0;
                }
                double p = 1 - 0.17 * Math.cos(toRadians(h_avg - 30)) + 0.24 * Math.cos(toRadians(2 * h_avg))
                        + 0.32 * Math.cos(toRadians(3 * h_avg + 6)) - 0.20 * Math.cos(toRadians(4 * h_avg - 63));
                double c_avg3 = c_avg * c_avg * c_avg;
                double c_avg7 = c_avg3 * (c_avg3 * c_avg);
                double r_t = -2
                        * Math.sqrt(c_avg7 / (c_avg7 + 6.103515625E09))
                        * Math.sin(toRadians(60 * Math.exp(-Math.pow((h_avg - 275) / 25, 2))));
                double s_l, s_c, s_h;
                s_l = 1 + 0.015 * Math.pow(l_avg - 50, 2) / Math.sqrt(20 + Math.pow(l_avg - 50, 2));
                s_c = 1 + 0.045 * c_avg;
                s_h = 1 + 0.015 * p * c_avg;
                if (extendedMF || alt || bw){s_l = 1;}
                double g_l, g_c, g_h;
                g_l = l / (kl * s_l);
                g_c = c / (kc * s_c);
                g_h = H / (kh * s_h);
                return Math.pow(g_l, 2) + Math.pow(g_c, 2) + Math.pow(g_h, 2) + r_t * g_c * g_h;
            }
        }else{
            double a;
            if(sepScale == false){
                if(distanceMode == 0){
                    a = Math.sqrt((x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]));
                }else{
                    a = (x[0] - y[0]) * (x[0] - y[0]) + (x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]);
                }
            }else{
                if(distanceMode == 0) {
                    a = Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                            + Math.abs(x[0] - y[0]);
                }else{
                    a = Math.pow(Math.sqrt((x[1] - y[1]) * (x[1] - y[1]) + (x[2] - y[2]) * (x[2] - y[2]))
                            + Math.abs(x[0] - y[0]),2);
                }
            }

            return a;
        }
    }

    /**
     * Tries every unordered pair (i >= j, including i == j, which is a single color). Each pair is
     * scored by its per-channel root-mean-square mix. For example, channels 0 and 255 give
     * sqrt(0.5 * 65025), about 180.3, truncated to 180.
     */
    private int pickPairIndex(int r, int g, int b, int[] pallete, int end, int x, int y) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int index = 0, co1 = 0;
        int p1, p2, p3, c1, c2, c3;

        end = Math.min(end, pallete.length);

        for (int i = 0; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = 0; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    dist3 = pallete_distance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                            (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                            (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                    // The strict < keeps the first best pair on ties, so lower i, then lower j,
                    // wins. When end is 0 or less, both indices stay 0.
                    if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }
                }
            }
        }
        // keep the brighter color of the pair in co1
        if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
            int tmp = index;
            index = co1;
            co1 = tmp;
        }

        // Checkerboard: cells where x and y differ in parity get the darker index, and the others
        // get the brighter co1.
        if (((x & 1) ^ (y & 1)) == 1) {
            return index;
        } else {
            return co1;
        }
    }
    private int pickPairIndexOdd(int r, int g, int b, int[] pallete, int end, int x, int y) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int index = 0, co1 = 0;
        int p1, p2, p3, c1, c2, c3;


        end = Math.min(end, pallete.length);

        for (int i = 0; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = 0; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    dist3 = pallete_distance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                            (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                            (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                    if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }
                }
            }
        }
            if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
                int tmp = index;
                index = co1;
                co1 = tmp;
            }

        // Alternates by row, so odd rows get the darker index. A negative odd y gives -1 here and
        // is treated as an even row.
        if ((y % 2)  == 1) {
            return index;
        } else {
            return co1;
        }
    }

    /**
     * Like pickPairIndex, but only indices from st upward are considered. Both results start at
     * st, so st is returned when no pair qualifies.
     */
    private int pickNearestPair(int r, int g, int b, int[] pallete, int end, int x, int y, int st) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int co1 = st, index = st;
        int p1, p2, p3, c1, c2, c3;

        end = Math.min(end, pallete.length);

        for (int i = st; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = st; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    // With edgeEnhance, each index must be in [st, 32) or at least st + 32. For
                    // example, st = 16 allows 16..31 and 48 upward, and skips 32..47.
                    if((!edgeEnhance) || (((i<32 & i>=st) || (i>=st+32))&((j<32 & j>=st) || (j>=st+32)))){
                    dist3 = pallete_distance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                            (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                            (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                    if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }}
                }
            }
        }

        if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
            int tmp = index;
            index = co1;
            co1 = tmp;
        }

        if (((x & 1) ^ (y & 1)) == 1) {
            return index;
        } else {
            return co1;
        }
    }

    private int pickNearestPairOdd(int r, int g, int b, int[] pallete, int end, int x, int y, int st) {
        double dist2 = 0;
        double distance = Double.MAX_VALUE;
        double dist3;
        int co1 = st, index = st;
        int p1, p2, p3, c1, c2, c3;

        end = Math.min(end, pallete.length);

        for (int i = st; i < end; i++) {
            p1 = pallete[i * 3];
            p2 = pallete[i * 3 + 1];
            p3 = pallete[i * 3 + 2];
            for (int j = st; j < end; j++) {
                c1 = pallete[j * 3];
                c2 = pallete[j * 3 + 1];
                c3 = pallete[j * 3 + 2];
                if (i >= j) {
                    if((!edgeEnhance) || (((i<32 & i>=st) || (i>=st+32))&((j<32 & j>=st) || (j>=st+32)))){
                        dist3 = pallete_distance(r, g, b, (int) Math.sqrt(0.5 * p1 * p1 + 0.5 * c1 * c1),
                                (int) Math.sqrt(0.5 * p2 * p2 + 0.5 * c2 * c2),
                                (int) Math.sqrt(0.5 * p3 * p3 + 0.5 * c3 * c3), p1, p2, p3, c1, c2, c3, 0.5);
                        if (dist3 < distance) {
                        distance = dist3;
                        index = i;
                        co1 = j;
                    }}
                }
            }
        }
            if (0.299 * palette[co1 * 3] + 0.587 * palette[co1 * 3 + 1] + 0.114 * palette[co1 * 3 + 2] < (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2])) {
                int tmp = index;
                index = co1;
                co1 = tmp;
            }

        if ((y % 2)  == 1) {
            return index;
        } else {
            return co1;
        }
    }

    /**
     * For each pair, tries three mixes: 1:1 (curr 50), 3 parts i to 1 part j (curr 25), and 1 part
     * i to 3 parts j (curr 75). The end argument is not clamped here.
     */
    private int pickBestSplit(int r, int g, int b, int[] pallete, int end, int x, int y) {
        double dist1 = 0, dist2 = 0, dist3 = 0;
        double distance = Double.MAX_VALUE;
        int index1 = 0, index = 0;
        int curr = 50;

        for (int i = 0; i < end; i++) {
            int r1 = pallete[i * 3];
            int g1 = pallete[i * 3 + 1];
            int b1 = pallete[i * 3 + 2];

            for (int j = 0; j < end; j++) {
                int r2 = pallete[j * 3];
                int g2 = pallete[j * 3 + 1];
                int b2 = pallete[j * 3 + 2];
                if (i >= j) {
                    // The squares are summed and divided in int before the square root, so the mix
                    // truncates. For example, 255 and 0 give 65025 / 2 = 32512, and sqrt gives
                    // 180.
                    dist1 = pallete_distance_altCube(r, g, b, (int) Math.sqrt((r1*r1 + r2*r2)/2), (int) Math.sqrt((g1*g1 + g2*g2)/2), (int) Math.sqrt((b1*b1 + b2*b2)/2), r1, g1, b1, r2, g2, b2, 0.5);
                    dist2 = pallete_distance_altCube(r, g, b, (int) Math.sqrt((3*r1*r1 + r2*r2)/4), (int) Math.sqrt((3*g1*g1 + g2*g2)/4), (int) Math.sqrt((3*b1*b1 + b2*b2)/4), r1, g1, b1, r2, g2, b2, 0.25);
                    dist3 = pallete_distance_altCube(r, g, b, (int) Math.sqrt((r1*r1 + 3*r2*r2)/4), (int) Math.sqrt((g1*g1 + 3*g2*g2)/4), (int) Math.sqrt((b1*b1 + 3*b2*b2)/4), r1, g1, b1, r2, g2, b2, 0.75);
                    if (dist1 < distance) {
                        distance = dist1;
                        index1 = i;
                        index = j;
                        curr = 50;
                    }
                    // Each later check needs a strictly smaller distance, so ties prefer the 1:1
                    // mix, then 3:1.
                    if (dist2 < distance) {
                        distance = dist2;
                        index1 = i;
                        index = j;
                        curr = 25;
                    }
                    if (dist3 < distance) {
                        distance = dist3;
                        index1 = i;
                        index = j;
                        curr = 75;

                    }
                }
            }
        }
        // After this, index is the brighter color and index1 the darker. curr names the ratio
        // relative to index1, so 25 and 75 swap together with the indices.
        if (0.299 * palette[index * 3] + 0.587 * palette[index * 3 + 1] + 0.114 * palette[index * 3 + 2] < (0.299 * palette[index1 * 3] + 0.587 * palette[index1 * 3 + 1] + 0.114 * palette[index1 * 3 + 2])) {
            int tmp = index1;
            index1 = index;
            index = tmp;
            if (curr == 25) {
                curr = 75;
            } else if (curr == 75) {
                curr = 25;
            }
        }
        // In each 2x2 block, only the cell at even x and even y gets index, so three quarters of
        // cells get index1. A negative odd x or y gives -1 under %, so it never matches the odd
        // test.
        if (curr == 25) {
            if (x % 2 == 0 && y % 2 == 0) {
                return index;
            } else {
                return index1;
            }
        } else if (curr == 75) {
            // Only the cell at odd x and even y gets index1, so three quarters of cells get index.
            if (x % 2 == 1 && y % 2 == 0) {
                return index1;
            } else {
                return index;
            }
        } else {
            // For a 1:1 mix, a checkerboard splits cells evenly between the two colors.
            if (((x ^ y) & 1) == 1) {
                return index1;
            } else {
                return index;
            }
        }
    }

}
