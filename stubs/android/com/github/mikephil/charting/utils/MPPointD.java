// Stand-in for MPAndroidChart (not served by any registry): a double point, returned by the
// value <-> pixel conversions of Transformer.
package com.github.mikephil.charting.utils;

public class MPPointD {
    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * This allocates a new point on every call. MPAndroidChart takes it from a pool.
     */
    public static MPPointD getInstance(double x, double y) {
        return new MPPointD(x, y);
    }

    @Override
    public String toString() {
        return "MPPointD, x: " + x + ", y: " + y;
    }
}
