// Stand-in for MPAndroidChart (not served by any registry): a float point, used for anchors and
// marker offsets.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * This allocates a new point on every call. MPAndroidChart takes it from a pool.
     */
    public static MPPointF getInstance(float x, float y) {
        return new MPPointF(x, y);
    }

    @Override
    public String toString() {
        return "MPPointF, x: " + x + ", y: " + y;
    }
}
