package com.renratix.mobilecounter.android.app.tool.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;

/**
 * Numbered-list marker for one note paragraph: draws "1." (the order and its suffix) in front of
 * the first line and indents every line of the paragraph by the marker width plus a gap, so
 * wrapped lines line up under the text, not under the number. Set it over the whole paragraph,
 * e.g. setSpan(new OrderSpan(2, gap), 0, text.length(), SPAN_INCLUSIVE_EXCLUSIVE).
 */
public class OrderSpan implements LeadingMarginSpan {

    private static final String DEFAULT_SUFFIX = ".";
    private static final float DEFAULT_GAP_DP = 10f;
    // Text size the marker width is reserved for; the notes use 13-16sp.
    private static final float MARKER_TEXT_SP = 16f;

    private final String marker;
    private final int gapWidth;
    private final int markerWidth;

    public OrderSpan(int order) {
        // The default gap is 10 dp in system metrics, e.g. 30 px at density 3.0.
        this(order, DEFAULT_SUFFIX, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_GAP_DP, Resources.getSystem().getDisplayMetrics())));
    }

    public OrderSpan(int order, int gapWidth) {
        this(order, DEFAULT_SUFFIX, gapWidth);
    }

    /**
     * suffix follows the number instead of "."; for example (4, " ", gap) shows "4 ".
     */
    public OrderSpan(int order, String suffix, int gapWidth) {
        // For example, order 12 gives "12.".
        this.marker = order + suffix;
        this.gapWidth = gapWidth;
        // The margin has to be known before any paint is seen, so the marker is measured at the
        // notes' largest size with the system font scale.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MARKER_TEXT_SP,
                Resources.getSystem().getDisplayMetrics()));
        // Rounding up with ceil keeps the margin at least as wide as the measured marker.
        this.markerWidth = (int) Math.ceil(paint.measureText(marker));
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The margin is the same for the first and later lines, which keeps wrapped lines under
        // the text.
        return markerWidth + gapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // Only the first line of the paragraph the span starts on carries the number.
        if (!first || !(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        // The paint is shared with the line's text. The style is put back so the text that follows
        // is drawn as before.
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        float width = p.measureText(marker);
        // In right-to-left layouts (dir < 0), x is the margin's right edge, so the marker ends at
        // x.
        float left = dir > 0 ? x : x - width;
        c.drawText(marker, left, baseline, p);
        p.setStyle(style);
    }
}
