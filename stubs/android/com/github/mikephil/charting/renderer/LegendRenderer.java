// Stand-in for MPAndroidChart (not served by any registry): builds the legend entries from the
// data sets (unless custom ones are set) and draws them as form + label in rows.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public class LegendRenderer extends Renderer {
    protected Paint mLegendLabelPaint;
    protected Paint mLegendFormPaint;
    protected Legend mLegend;

    public LegendRenderer(ViewPortHandler viewPortHandler, Legend legend) {
        super(viewPortHandler);
        this.mLegend = legend;
        mLegendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLegendLabelPaint.setTextSize(Utils.convertDpToPixel(9f));
        mLegendLabelPaint.setTextAlign(Paint.Align.LEFT);
        mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLegendFormPaint.setStyle(Paint.Style.FILL);
    }

    public void computeLegend(ChartData<?> data) {
        if (!mLegend.isLegendCustom() && data != null) {
            List<LegendEntry> entries = new ArrayList<>();
            for (int i = 0; i < data.getDataSetCount(); i++) {
                IDataSet set = data.getDataSetByIndex(i);
                // This makes one entry per data set, in the set's first colour and with no form
                // size or line width. MPAndroidChart adds an entry per colour of a multi-colour
                // set (labelled only on the last), stack labels for stacked bar sets, and the
                // legend's extra entries.
                entries.add(new LegendEntry(set.getLabel(), set.getForm(), Float.NaN, Float.NaN, null,
                        set.getColors().isEmpty() ? ColorTemplate.COLOR_NONE : set.getColor()));
            }
            mLegend.setEntries(entries);
        }
        mLegendLabelPaint.setTypeface(mLegend.getTypeface());
        mLegendLabelPaint.setTextSize(mLegend.getTextSize());
        mLegendLabelPaint.setColor(mLegend.getTextColor());
        mLegend.calculateDimensions(mLegendLabelPaint, mViewPortHandler);
    }

    public void renderLegend(Canvas c) {
        if (!mLegend.isEnabled()) {
            return;
        }
        mLegendLabelPaint.setTypeface(mLegend.getTypeface());
        mLegendLabelPaint.setTextSize(mLegend.getTextSize());
        mLegendLabelPaint.setColor(mLegend.getTextColor());
        mLegend.calculateDimensions(mLegendLabelPaint, mViewPortHandler);

        float lineHeight = mLegend.mTextHeightMax;
        float xSpace = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        float formToText = Utils.convertDpToPixel(mLegend.getFormToTextSpace());
        float maxWidth = mViewPortHandler.getChartWidth() * mLegend.getMaxSizePercent();
        boolean vertical = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL;

        // split into rows
        List<List<LegendEntry>> rows = new ArrayList<>();
        List<Float> rowWidths = new ArrayList<>();
        List<LegendEntry> row = new ArrayList<>();
        float rowWidth = 0f;
        for (LegendEntry e : mLegend.getEntries()) {
            if (e == null) {
                continue;
            }
            float w = mLegend.getEntryWidth(mLegendLabelPaint, e);
            float next = row.isEmpty() ? w : rowWidth + xSpace + w;
            if (!row.isEmpty() && (vertical || (mLegend.isWordWrapEnabled() && next > maxWidth))) {
                rows.add(row);
                rowWidths.add(rowWidth);
                row = new ArrayList<>();
                next = w;
            }
            row.add(e);
            rowWidth = next;
        }
        if (!row.isEmpty()) {
            rows.add(row);
            rowWidths.add(rowWidth);
        }

        float yOffset = mLegend.getYOffset();
        float xOffset = mLegend.getXOffset();
        float top;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                top = (mLegend.isDrawInsideEnabled() ? mViewPortHandler.contentTop() : 0f) + yOffset;
                break;
            case CENTER:
                top = mViewPortHandler.getChartHeight() / 2f - mLegend.mNeededHeight / 2f;
                break;
            default:
                top = (mLegend.isDrawInsideEnabled() ? mViewPortHandler.contentBottom()
                        : mViewPortHandler.getChartHeight()) - yOffset - mLegend.mNeededHeight;
                break;
        }
        float left = mLegend.isDrawInsideEnabled() ? mViewPortHandler.contentLeft() : 0f;
        float right = mLegend.isDrawInsideEnabled() ? mViewPortHandler.contentRight() : mViewPortHandler.getChartWidth();

        Paint.FontMetrics fm = mLegendLabelPaint.getFontMetrics();
        // Entries always run left to right, because the legend's direction is not read here,
        // unlike MPAndroidChart.
        for (int r = 0; r < rows.size(); r++) {
            float width = rowWidths.get(r);
            float x;
            switch (mLegend.getHorizontalAlignment()) {
                case RIGHT:
                    x = right - xOffset - width;
                    break;
                case CENTER:
                    x = left + (right - left) / 2f - width / 2f;
                    break;
                default:
                    x = left + xOffset;
                    break;
            }
            // Rows sit one text height apart with no y entry space between them, unlike
            // MPAndroidChart.
            float baseline = top + r * lineHeight - fm.ascent;
            float centerY = top + r * lineHeight + lineHeight / 2f;
            for (LegendEntry e : rows.get(r)) {
                Legend.LegendForm form = e.form == Legend.LegendForm.DEFAULT ? mLegend.getForm() : e.form;
                float formSize = Utils.convertDpToPixel(Float.isNaN(e.formSize) ? mLegend.getFormSize() : e.formSize);
                if (e.form != Legend.LegendForm.NONE) {
                    drawForm(c, x, centerY, formSize, form, e.formColor);
                    x += formSize;
                    if (e.label != null && e.label.length() > 0) {
                        x += formToText;
                    }
                }
                if (e.label != null && e.label.length() > 0) {
                    c.drawText(e.label, x, baseline, mLegendLabelPaint);
                    x += Utils.calcTextWidth(mLegendLabelPaint, e.label);
                }
                x += xSpace;
            }
        }
    }

    protected void drawForm(Canvas c, float x, float centerY, float size, Legend.LegendForm form, int color) {
        if (color == ColorTemplate.COLOR_SKIP || color == ColorTemplate.COLOR_NONE || color == 0
                || form == Legend.LegendForm.NONE || form == Legend.LegendForm.EMPTY) {
            return;
        }
        mLegendFormPaint.setColor(color);
        if (form == Legend.LegendForm.CIRCLE) {
            mLegendFormPaint.setStyle(Paint.Style.FILL);
            c.drawCircle(x + size / 2f, centerY, size / 2f, mLegendFormPaint);
        } else if (form == Legend.LegendForm.LINE) {
            mLegendFormPaint.setStyle(Paint.Style.STROKE);
            // The stroke is fixed at 3 dp here. MPAndroidChart takes the entry's form line width,
            // or the legend's when that is NaN, and applies its dash effect.
            mLegendFormPaint.setStrokeWidth(Utils.convertDpToPixel(3f));
            c.drawLine(x, centerY, x + size, centerY, mLegendFormPaint);
        } else {
            mLegendFormPaint.setStyle(Paint.Style.FILL);
            c.drawRect(x, centerY - size / 2f, x + size, centerY + size / 2f, mLegendFormPaint);
        }
    }
}
