// Stand-in for the Baidu location SDK's native indoor particle filter, which no package serves.
// It keeps one estimate in filter coordinates: GPS and Wi-Fi fixes pull it towards them, weighted
// by their accuracy, and dead reckoning moves it. Each result has twelve slots: slot 0 is the
// status (0 for a fix, -1 for none yet), slots 1 and 2 the position, slot 3 its accuracy.
package com.baidu.location.indoor.mapversion;

import java.util.Arrays;

public class IndoorJni {
    // true once the filter can be used (the native library loaded)
    public static boolean a_4 = true;
    private static boolean started;
    private static double x;
    private static double y;
    private static double weight;

    public static void initPf() {
        started = true;
        resetPf();
    }

    public static void resetPf() {
        weight = 0;
    }

    public static void setPfRdnt(String mapId, short[][] rdnt, double originX, double originY, int width, int height,
                                 double fusionOriginX, double fusionOriginY) {
    }

    public static void setPfGeoMap(double[][] geoMap, String mapId, int width, int height) {
    }

    public static double[] setPfGps(double gx, double gy, double speed, double bearing, double accuracy, long time) {
        return fix(gx, gy, accuracy);
    }

    public static double[] setPfWf(double gx, double gy, double accuracy, long time) {
        return fix(gx, gy, accuracy);
    }

    public static double[] setPfDr(double dx, double dy, long time) {
        x += dx;
        y += dy;
        return result();
    }

    private static double[] fix(double gx, double gy, double accuracy) {
        if (started) {
            double w = 1 / Math.max(accuracy * accuracy, 1e-6);
            x = (x * weight + gx * w) / (weight + w);
            y = (y * weight + gy * w) / (weight + w);
            weight += w;
        }
        return result();
    }

    private static double[] result() {
        double[] res = new double[12];
        Arrays.fill(res, -1);
        if (weight > 0) {
            res[0] = 0;
            res[1] = x;
            res[2] = y;
            res[3] = Math.sqrt(1 / weight);
        }
        return res;
    }
}
