// Stand-in for MPAndroidChart (not served by any registry): maps chart values to pixels and back,
// from the axis ranges, the content rect and the horizontal zoom/scroll of the ViewPortHandler.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    protected ViewPortHandler mViewPortHandler;

    private float mXChartMin = 0f;
    private float mDeltaX = 1f;
    private float mYChartMin = 0f;
    private float mDeltaY = 1f;
    private boolean mInverted = false;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges shown in the (unzoomed) content rect. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXChartMin = xChartMin;
        mDeltaX = deltaX == 0f || Float.isInfinite(deltaX) || Float.isNaN(deltaX) ? 1f : deltaX;
        mYChartMin = yChartMin;
        mDeltaY = deltaY == 0f || Float.isInfinite(deltaY) || Float.isNaN(deltaY) ? 1f : deltaY;
    }

    public void prepareMatrixOffset(boolean inverted) {
        mInverted = inverted;
    }

    private float xToPixel(float x) {
        float scale = mViewPortHandler.contentWidth() / mDeltaX;
        return mViewPortHandler.contentLeft() + mViewPortHandler.getTransX()
                + (x - mXChartMin) * scale * mViewPortHandler.getScaleX();
    }

    /**
     * This stub applies no vertical zoom or scroll, unlike the library, which maps values through
     * the full touch matrix.
     */
    private float yToPixel(float y) {
        float scale = mViewPortHandler.contentHeight() / mDeltaY;
        if (mInverted) {
            return mViewPortHandler.contentTop() + (y - mYChartMin) * scale;
        }
        return mViewPortHandler.contentBottom() - (y - mYChartMin) * scale;
    }

    private float pixelToX(float px) {
        float scale = mViewPortHandler.contentWidth() / mDeltaX * mViewPortHandler.getScaleX();
        return mXChartMin + (px - mViewPortHandler.contentLeft() - mViewPortHandler.getTransX()) / scale;
    }

    private float pixelToY(float py) {
        float scale = mViewPortHandler.contentHeight() / mDeltaY;
        if (mInverted) {
            return mYChartMin + (py - mViewPortHandler.contentTop()) / scale;
        }
        return mYChartMin + (mViewPortHandler.contentBottom() - py) / scale;
    }

    /** Transforms x, y value pairs (in place) into pixels. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = xToPixel(pts[i]);
            pts[i + 1] = yToPixel(pts[i + 1]);
        }
    }

    /** Transforms x, y pixel pairs (in place) into values. */
    public void pixelsToValue(float[] pixels) {
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            pixels[i] = pixelToX(pixels[i]);
            pixels[i + 1] = pixelToY(pixels[i + 1]);
        }
    }

    public void rectValueToPixel(RectF r) {
        float left = xToPixel(r.left);
        float right = xToPixel(r.right);
        float top = yToPixel(r.top);
        float bottom = yToPixel(r.bottom);
        r.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    public MPPointD getPixelForValues(float x, float y) {
        return MPPointD.getInstance(xToPixel(x), yToPixel(y));
    }

    public MPPointD getValuesByTouchPoint(float x, float y) {
        return MPPointD.getInstance(pixelToX(x), pixelToY(y));
    }
}
