// Stand-in for MPAndroidChart (not served by any registry): the legend's entries (from the data
// sets, or custom ones) and its placement; LegendRenderer measures and draws it.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Holds the legend's entries and placement, and calculateDimensions lays the entries in rows, or
 * one per row when vertical. Unlike MPAndroidChart, it keeps only the needed width, the needed
 * height and the line height, with no per-label sizes, line sizes or wrap points for a renderer,
 * and it skips null entries.
 */
public class Legend extends ComponentBase {
    public enum LegendForm {
        NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    private LegendEntry[] mEntries = new LegendEntry[]{};
    private boolean mIsLegendCustom = false;
    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside = false;
    private LegendForm mShape = LegendForm.SQUARE;
    private float mFormSize = 8f;
    private float mXEntrySpace = 6f;
    private float mYEntrySpace = 0f;
    private float mFormToTextSpace = 5f;
    private boolean mWordWrapEnabled = false;
    private float mMaxSizePercent = 0.95f;

    public float mNeededWidth = 0f;
    public float mNeededHeight = 0f;
    public float mTextHeightMax = 0f;

    public Legend() {
        this.mTextSize = Utils.convertDpToPixel(10f);
        this.mXOffset = Utils.convertDpToPixel(5f);
        this.mYOffset = Utils.convertDpToPixel(3f);
    }

    public void setEntries(List<LegendEntry> entries) {
        mEntries = entries.toArray(new LegendEntry[entries.size()]);
    }

    public LegendEntry[] getEntries() {
        return mEntries;
    }

    /** Uses these entries instead of the ones built from the data sets. */
    public void setCustom(LegendEntry[] entries) {
        mEntries = entries;
        mIsLegendCustom = true;
    }

    public boolean isLegendCustom() {
        return mIsLegendCustom;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        mHorizontalAlignment = value;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        mVerticalAlignment = value;
    }

    public LegendOrientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(LegendOrientation value) {
        mOrientation = value;
    }

    public boolean isDrawInsideEnabled() {
        return mDrawInside;
    }

    public void setDrawInside(boolean value) {
        mDrawInside = value;
    }

    public LegendForm getForm() {
        return mShape;
    }

    public void setForm(LegendForm shape) {
        mShape = shape;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    public float getFormToTextSpace() {
        return mFormToTextSpace;
    }

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrapEnabled;
    }

    public float getMaxSizePercent() {
        return mMaxSizePercent;
    }

    /** Width of one entry (form, gap, label) in pixels. */
    public float getEntryWidth(Paint labelPaint, LegendEntry e) {
        float formSize = Utils.convertDpToPixel(Float.isNaN(e.formSize) ? mFormSize : e.formSize);
        boolean drawForm = e.form != LegendForm.NONE;
        float width = drawForm ? formSize : 0f;
        if (e.label != null && e.label.length() > 0) {
            width += (drawForm ? Utils.convertDpToPixel(mFormToTextSpace) : 0f)
                    + Utils.calcTextWidth(labelPaint, e.label);
        }
        return width;
    }

    /** Computes mNeededWidth / mNeededHeight: entries in rows, wrapped at the chart width if asked. */
    public void calculateDimensions(Paint labelPaint, ViewPortHandler viewPortHandler) {
        mTextHeightMax = Utils.getLineHeight(labelPaint);
        float xSpace = Utils.convertDpToPixel(mXEntrySpace);
        float ySpace = Utils.convertDpToPixel(mYEntrySpace);
        float maxWidth = viewPortHandler.getChartWidth() * mMaxSizePercent;
        int rows = 1;
        float rowWidth = 0f;
        float widest = 0f;
        for (LegendEntry e : mEntries) {
            if (e == null) {
                continue;
            }
            float w = getEntryWidth(labelPaint, e);
            if (mOrientation == LegendOrientation.VERTICAL) {
                widest = Math.max(widest, w);
                rows++;
                continue;
            }
            float next = rowWidth == 0f ? w : rowWidth + xSpace + w;
            if (mWordWrapEnabled && rowWidth > 0f && next > maxWidth) {
                rows++;
                widest = Math.max(widest, rowWidth);
                rowWidth = w;
            } else {
                rowWidth = next;
            }
        }
        if (mOrientation == LegendOrientation.VERTICAL) {
            rows = Math.max(1, rows - 1);
        }
        widest = Math.max(widest, rowWidth);
        mNeededWidth = widest;
        mNeededHeight = rows * mTextHeightMax + (rows - 1) * ySpace;
    }
}
