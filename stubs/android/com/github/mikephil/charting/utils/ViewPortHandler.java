// Stand-in for MPAndroidChart (not served by any registry): the chart's size, its content rect
// (chart minus offsets) and the horizontal zoom/scroll state (scaleX, transX) used by Transformer.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {
    protected RectF mContentRect = new RectF();
    protected float mChartWidth = 0f;
    protected float mChartHeight = 0f;

    private float mMinScaleX = 1f;
    private float mScaleX = 1f;
    private float mTransX = 0f;

    public void setChartDimens(float width, float height) {
        float offsetLeft = offsetLeft();
        float offsetTop = offsetTop();
        float offsetRight = offsetRight();
        float offsetBottom = offsetBottom();
        mChartHeight = height;
        mChartWidth = width;
        restrainViewPort(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }

    public boolean hasChartDimens() {
        return mChartHeight > 0 && mChartWidth > 0;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
        limitTransAndScale();
    }

    public float offsetLeft() {
        return mContentRect.left;
    }

    public float offsetRight() {
        return mChartWidth - mContentRect.right;
    }

    public float offsetTop() {
        return mContentRect.top;
    }

    public float offsetBottom() {
        return mChartHeight - mContentRect.bottom;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float getChartHeight() {
        return mChartHeight;
    }

    public float getChartWidth() {
        return mChartWidth;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getTransX() {
        return mTransX;
    }

    /** The smallest zoom allowed; a chart showing at most n of m x units needs m / n. */
    public void setMinimumScaleX(float xScale) {
        mMinScaleX = xScale < 1f ? 1f : xScale;
        limitTransAndScale();
    }

    public boolean isFullyZoomedOutX() {
        return mScaleX <= mMinScaleX && mMinScaleX <= 1f;
    }

    /** Back to no zoom and no scroll. */
    public void fitScreen() {
        mMinScaleX = 1f;
        mScaleX = 1f;
        mTransX = 0f;
    }

    /** Scrolls so that the given pixel position (already transformed) becomes the left edge. */
    public void centerViewPort(float[] transformedPts, View view) {
        // Only x is scrolled in this stub, while the library also moves the viewport so that
        // transformedPts[1] lands at the top offset.
        float x = transformedPts[0] - offsetLeft();
        mTransX = mTransX - x;
        limitTransAndScale();
        if (view != null) {
            view.invalidate();
        }
    }

    private void limitTransAndScale() {
        mScaleX = Math.max(mMinScaleX, mScaleX);
        float maxTransX = -mContentRect.width() * (mScaleX - 1f);
        mTransX = Math.min(Math.max(mTransX, maxTransX), 0f);
    }

    public boolean isInBoundsX(float x) {
        return isInBoundsLeft(x) && isInBoundsRight(x);
    }

    public boolean isInBoundsY(float y) {
        return isInBoundsTop(y) && isInBoundsBottom(y);
    }

    public boolean isInBounds(float x, float y) {
        return isInBoundsX(x) && isInBoundsY(y);
    }

    public boolean isInBoundsLeft(float x) {
        return mContentRect.left <= x + 1;
    }

    public boolean isInBoundsRight(float x) {
        x = (float) ((int) (x * 100.f)) / 100.f;
        return mContentRect.right >= x - 1;
    }

    public boolean isInBoundsTop(float y) {
        return mContentRect.top <= y;
    }

    public boolean isInBoundsBottom(float y) {
        y = (float) ((int) (y * 100.f)) / 100.f;
        return mContentRect.bottom >= y;
    }
}
