package com.renratix.mobilecounter.android.app.chart.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Map;

/**
 * Bar renderer for the AMI usage bars. Each bar (a stack of time-slot values) gets rounded top
 * corners. The bar whose startTime equals the selected time keeps the real slot colours while the
 * data set's own colours (set to grey by the caller) are used for the others. The bar of the
 * current day ("daily") or month ("monthly") gets the icon bitmap drawn above it.
 */
public class RoundedBarChartRenderer4Ami extends BarChartRenderer {

    private Bitmap icon;
    /**
     * At 0 the tops are square until setmRadius gives a size.
     */
    private float mRadius = 0f;
    /**
     * These are empty strings rather than null, so isCurrent and isSelected can call equals and
     * substring without null checks.
     */
    private String currentDate = "";
    private String type = "";
    private int[] mColors;
    private String selectTime = "";

    /**
     * These are reused for every rounded segment so that drawing allocates no new Path or RectF.
     */
    private final Path roundPath = new Path();
    private final RectF segmentRect = new RectF();

    public RoundedBarChartRenderer4Ami(BarDataProvider chart, ChartAnimator animator,
                                       ViewPortHandler viewPortHandler, Bitmap icon) {
        super(chart, animator, viewPortHandler);
        this.icon = icon;
    }

    /**
     * Corner radius of the bar tops in pixels, kept within half the bar width.
     */
    public void setmRadius(float radius) {
        this.mRadius = radius;
    }

    /**
     * The queried date (yyyyMMdd followed by zeros) and the chart type; "daily" marks the bar of
     * that day and "monthly" the bar of that month with the icon.
     */
    public void setCurrentDate(String currentDate, String type) {
        this.currentDate = currentDate == null ? "" : currentDate;
        this.type = type == null ? "" : type;
    }

    /**
     * Colours of the selected bar, one per stack segment.
     */
    public void setmColors(int[] colors) {
        // This is stored as given. While it is null or empty, no bar counts as selected.
        this.mColors = colors;
    }

    /**
     * startTime of the selected bar; "" selects none.
     */
    public void setSelectTime(String selectTime) {
        this.selectTime = selectTime == null ? "" : selectTime;
    }

    private static String startTimeOf(BarEntry e) {
        // An entry without a Map payload or without startTime gets "", so it never matches a
        // selection or the current date.
        if (e.getData() instanceof Map) {
            Object startTime = ((Map) e.getData()).get("startTime");
            return startTime == null ? "" : startTime.toString();
        }
        return "";
    }

    private boolean isSelected(BarEntry e) {
        // A non-empty selectTime is needed here, because otherwise entries with no startTime ("")
        // would count as selected.
        return mColors != null && mColors.length > 0 && selectTime.length() > 0
                && selectTime.equals(startTimeOf(e));
    }

    private boolean isCurrent(BarEntry e) {
        int length;
        if ("daily".equals(type)) {
            // Daily compares the first 8 characters (yyyyMMdd), and monthly compares the first 6
            // (yyyyMM).
            length = 8;
        } else if ("monthly".equals(type)) {
            length = 6;
        } else {
            return false;
        }
        String startTime = startTimeOf(e);
        // If either string is shorter than the prefix, this gives false instead of a substring
        // exception.
        return startTime.length() >= length && currentDate.length() >= length
                && startTime.substring(0, length).equals(currentDate.substring(0, length));
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float barWidthHalf = mChart.getBarData().getBarWidth() / 2f;
        float phaseY = mAnimator.getPhaseY();
        // During the X animation only the first ceil(count × phaseX) entries are drawn, e.g. 30
        // entries at phase 0.5 draw 15.
        int count = (int) Math.ceil(dataSet.getEntryCount() * mAnimator.getPhaseX());
        // colorIndex runs through every segment of every bar, so the data set's colours are
        // indexed per segment, and getColor wraps around the list.
        int colorIndex = 0;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            BarEntry e = dataSet.getEntryForIndex(i);
            // A non-stacked entry is treated as one segment from 0 to its y.
            float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
            float[][] ranges = e.getRanges() != null ? e.getRanges() : new float[][]{{0f, e.getY()}};
            boolean selected = isSelected(e);

            // the top segment is the last one that has a height
            int top = -1;
            // Zero segments are skipped, so the rounding lands on the highest segment with a
            // height. If all are zero, top stays -1 and nothing is rounded.
            for (int k = 0; k < vals.length; k++) {
                if (vals[k] != 0f) {
                    top = k;
                }
            }
            for (int k = 0; k < ranges.length; k++) {
                // With k % length, a short colour list repeats over the segments, e.g. 2 colours
                // over 3 segments give c0, c1, c0.
                int color = selected ? mColors[k % mColors.length] : dataSet.getColor(colorIndex);
                // The index moves before the bounds check, so a skipped segment still uses up its
                // colour.
                colorIndex++;
                // Both ends scale by phaseY, so the bars grow from the baseline during the Y
                // animation.
                prepareBarRect(e.getX(), ranges[k][0] * phaseY, ranges[k][1] * phaseY, barWidthHalf, trans);
                // Segments fully left or right of the visible area, and segments with no height,
                // are not drawn.
                if (!mViewPortHandler.isInBoundsLeft(mBarRect.right) || !mViewPortHandler.isInBoundsRight(mBarRect.left)
                        || mBarRect.height() <= 0f) {
                    continue;
                }
                mRenderPaint.setColor(color);
                if (k == top) {
                    drawRoundedTop(c, mBarRect);
                } else {
                    c.drawRect(mBarRect, mRenderPaint);
                }
            }
        }
    }

    private void drawRoundedTop(Canvas c, RectF rect) {
        // The radius is limited to half the width and the full height, e.g. radius 20 on a segment
        // 16px wide and 5px tall gives 5.
        float r = Math.min(mRadius, Math.min(rect.width() / 2f, rect.height()));
        if (r <= 0f) {
            c.drawRect(rect, mRenderPaint);
            return;
        }
        segmentRect.set(rect);
        roundPath.reset();
        // The radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded.
        roundPath.addRoundRect(segmentRect, new float[]{r, r, r, r, 0f, 0f, 0f, 0f}, Path.Direction.CW);
        c.drawPath(roundPath, mRenderPaint);
    }

    /**
     * The icon goes above the current bar, outside the content clip so that it is not cut off.
     */
    @Override
    public void drawExtras(Canvas c) {
        // With no icon or no data, nothing is drawn.
        if (icon == null || mChart.getBarData() == null) {
            return;
        }
        // This 2dp gap keeps the icon from touching the bar top.
        float gap = Utils.convertDpToPixel(2f);
        float barWidthHalf = mChart.getBarData().getBarWidth() / 2f;
        for (IBarDataSet dataSet : mChart.getBarData().getDataSets()) {
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
            // Every entry is checked, not just the animated count, so the icon does not wait for
            // the X animation.
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                BarEntry e = dataSet.getEntryForIndex(i);
                if (!isCurrent(e)) {
                    continue;
                }
                // For a stacked entry y is the stack total, so the icon sits above the whole stack
                // and follows the Y animation.
                prepareBarRect(e.getX(), 0f, e.getY() * mAnimator.getPhaseY(), barWidthHalf, trans);
                // Only the bar's centre has to be visible, so the icon may reach past the content
                // area.
                if (!mViewPortHandler.isInBoundsX(mBarRect.centerX())) {
                    continue;
                }
                // The icon is centred on the bar, and its bottom sits 2dp above the bar top.
                c.drawBitmap(icon, mBarRect.centerX() - icon.getWidth() / 2f,
                        mBarRect.top - icon.getHeight() - gap, null);
            }
        }
    }
}
