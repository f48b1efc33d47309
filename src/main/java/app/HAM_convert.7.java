package app;
import javax.swing.JFrame;

public class HAM_convert implements Runnable {
    JFrame frame;

    // CIEDE2000 colour difference between two RGB colours
    double colorDifference(int R1, int G1, int B1, int R2, int G2, int B2) {
        double dL;
        double C1, C2, dC, dH, C_mean, C_mean3, C_mean7, H1, H2, dH0, L_mean, L_diff, L_diff2, dG, a1p, a2p, SL, SC, SH, RC, RT, dT, hueOffset, T;
        double WL = 1.0, WC = 1.0, WH = 1.0;	// weighting coefficients for lum, chroma and hue respectively 
        double[] lab1 = new double[3];
        double[] lab2 = new double[3];

        toLab(R1, G1, B1, lab1);
        toLab(R2, G2, B2, lab2);

        C_mean = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2])) / 2.0;

        // C_mean^7 relative to 25^7
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        // 6.103515625E09 is 25^7, so dG falls from 0.5 for grey colours toward 0 for highly
        // chromatic ones, stretching only the a axis.
        dG = 0.5 * (1.0 - Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09)));

        a1p = (1.0 + dG) * lab1[1];
        a2p = (1.0 + dG) * lab2[1];

        C1 = Math.sqrt(a1p * a1p + lab1[2] * lab1[2]);
        C2 = Math.sqrt(a2p * a2p + lab2[2] * lab2[2]);

        // atan2 gives -180..180 degrees; adding 360 and taking the remainder keeps hue in [0,
        // 360).
        H1 = (Math.atan2(lab1[2], a1p) * 180.0 / Math.PI + 360.0) % 360.0;
        H2 = (Math.atan2(lab2[2], a2p) * 180.0 / Math.PI + 360.0) % 360.0;

        dL = lab2[0] - lab1[0];
        dC = C2 - C1;

        double H_diff = Math.abs(H1 - H2);

        // A zero chroma means the hue is undefined, so it adds no hue difference.
        if (C1 * C2 == 0.0) {
            dH0 = 0.0;
        } else if (H_diff <= 180.0) {
            dH0 = H2 - H1;
        } else if (H_diff > 180.0 && H2 <= H1) {
            dH0 = H2 - H1 + 360.0;
        } else {
            dH0 = H2 - H1 - 360.0;
        }

        // The angle is halved here (dividing by 360, not 180) because the formula uses sin(dH0/2).
        dH = 2.0 * Math.sqrt(C1 * C2) * Math.sin(dH0 * Math.PI / 360.0);

        L_mean = (lab1[0] + lab2[0]) / 2.0;
        C_mean = (C1 + C2) / 2.0;

        double H_mean;
        if (C1 * C2 == 0.0) {
            H_mean = 0.0;
        } else if (H_diff <= 180.0) {
            H_mean = (H1 + H2) / 2.0;
        } else if (H_diff > 180.0 && H1 + H2 < 360.0) {
            H_mean = (H1 + H2 + 360.0) / 2.0;
        } else {
            H_mean = (H1 + H2 - 360.0) / 2.0;
        }

        // Calculate SL, SC, SH weights
        L_diff = L_mean - 50.0;
        L_diff2 = L_diff * L_diff;
        // SL is 1 at L_mean 50 and grows away from it: L_mean 75 gives about 1.37.
        SL = 1.0 + 0.015 * L_diff2 / Math.sqrt(20.0 + L_diff2);
        SC = 1.0 + 0.045 * C_mean;
        T = 1.0 - 0.17 * Math.cos(toRadians(H_mean - 30.0)) + 0.24 * Math.cos(toRadians(H_mean * 2.0))
                + 0.32 * Math.cos(toRadians(H_mean * 3.0 + 6.0)) - 0.2 * Math.cos(toRadians(H_mean * 4.0 - 63.0));
        SH = 1.0 + 0.015 * T * C_mean;

        hueOffset = (H_mean - 275.0) / 25.0;
        // dT peaks at 30 when H_mean is 275 and fades within a few tens of degrees, so RT only
        // matters in that hue band.
        dT = 30.0 * Math.exp(-(hueOffset * hueOffset));
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        RC = 2.0 * Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09));
        RT = -Math.sin(toRadians(2.0 * dT)) * RC;

        double termL = dL / (SL * WL);
        double termC = dC / (SC * WC);
        double termH = dH / (SH * WH);

        return 100.0 * Math.sqrt(termL * termL + termC * termC + termH * termH + RT * termC * termH);
    }

    // CIEDE2000 colour difference between two Lab colours
    double labDifference(double[] lab1, double[] lab2) {
        double dL;
        double C1, C2, dC, dH, C_mean, C_mean3, C_mean7, H1, H2, dH0, L_mean, L_diff, L_diff2, dG, a1p, a2p, SL, SC, SH, RC, RT, dT, hueOffset, T;
        double WL = 1.0, WC = 1.0, WH = 1.0;	// weighting coefficients for lum, chroma and hue respectively 

        C_mean = (Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]) + Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2])) / 2.0;

        // C_mean^7 relative to 25^7
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        dG = 0.5 * (1.0 - Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09)));

        a1p = (1.0 + dG) * lab1[1];
        a2p = (1.0 + dG) * lab2[1];

        C1 = Math.sqrt(a1p * a1p + lab1[2] * lab1[2]);
        C2 = Math.sqrt(a2p * a2p + lab2[2] * lab2[2]);

        H1 = (Math.atan2(lab1[2], a1p) * 180.0 / Math.PI + 360.0) % 360.0;
        H2 = (Math.atan2(lab2[2], a2p) * 180.0 / Math.PI + 360.0) % 360.0;

        dL = lab2[0] - lab1[0];
        dC = C2 - C1;

        double H_diff = Math.abs(H1 - H2);

        if (C1 * C2 == 0.0) {
            dH0 = 0.0;
        } else if (H_diff <= 180.0) {
            dH0 = H2 - H1;
        } else if (H_diff > 180.0 && H2 <= H1) {
            dH0 = H2 - H1 + 360.0;
        } else {
            dH0 = H2 - H1 - 360.0;
        }

        dH = 2.0 * Math.sqrt(C1 * C2) * Math.sin(dH0 * Math.PI / 360.0);

        L_mean = (lab1[0] + lab2[0]) / 2.0;
        C_mean = (C1 + C2) / 2.0;

        double H_mean;
        if (C1 * C2 == 0.0) {
            H_mean = 0.0;
        } else if (H_diff <= 180.0) {
            H_mean = (H1 + H2) / 2.0;
        } else if (H_diff > 180.0 && H1 + H2 < 360.0) {
            H_mean = (H1 + H2 + 360.0) / 2.0;
        } else {
            H_mean = (H1 + H2 - 360.0) / 2.0;
        }

        // Calculate SL, SC, SH weights
        L_diff = L_mean - 50.0;
        L_diff2 = L_diff * L_diff;
        SL = 1.0 + 0.015 * L_diff2 / Math.sqrt(20.0 + L_diff2);
        SC = 1.0 + 0.045 * C_mean;
        T = 1.0 - 0.17 * Math.cos(toRadians(H_mean - 30.0)) + 0.24 * Math.cos(toRadians(H_mean * 2.0))
                + 0.32 * Math.cos(toRadians(H_mean * 3.0 + 6.0)) - 0.2 * Math.cos(toRadians(H_mean * 4.0 - 63.0));
        SH = 1.0 + 0.015 * T * C_mean;

        hueOffset = (H_mean - 275.0) / 25.0;
        dT = 30.0 * Math.exp(-(hueOffset * hueOffset));
        C_mean3 = C_mean * C_mean * C_mean;
        C_mean7 = C_mean3 * (C_mean3 * C_mean);
        RC = 2.0 * Math.sqrt(C_mean7 / (C_mean7 + 6.103515625E09));
        RT = -Math.sin(toRadians(2.0 * dT)) * RC;

        double termL = dL / (SL * WL);
        double termC = dC / (SC * WC);
        double termH = dH / (SH * WH);

        return 100.0 * Math.sqrt(termL * termL + termC * termC + termH * termH + RT * termC * termH);
    }

    private double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

}
