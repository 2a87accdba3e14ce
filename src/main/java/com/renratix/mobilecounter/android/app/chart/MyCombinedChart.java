/*
 * Adjusts which point a touch highlights on a combined bar-and-line chart. The touch is first
 * resolved normally. The bar entry at that x index then supplies two values from its data map, one
 * placed as the bar top and one as the line point. A touch far from the line point is resolved
 * again at the bar top, and when full-bar highlighting is enabled the result is copied with stack
 * index -1.
 */
package com.renratix.mobilecounter.android.app.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Map;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;

public class MyCombinedChart extends CombinedChart {
    public MyCombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }

        Highlight highlight = getHighlighter().getHighlight(x, y);
        if (highlight == null) {
            return null;
        }

        float xIndex = highlight.getX();
        // Assumes the first bar data set holds the bars and that each entry carries a Map with
        // "totalKwh" and "totalCharge". A missing key or non-numeric text throws here or at
        // Float.valueOf.
        BarDataSet barData = (BarDataSet) ((CombinedData) mData).getBarData().getDataSetByIndex(0);
        Entry barEntry = barData.getEntryForIndex((int) xIndex);
        Log.d("MyCombinedChart", "" +barEntry);
        final Map datas = (Map) barEntry.getData();
        // Thousands separators are stripped before parsing; for example, "1,234.5" becomes
        // "1234.5" and then 1234.5f.
        String totalKwh = datas.get("totalKwh").toString().replaceAll(",", "");
        String totalCharge = datas.get("totalCharge").toString().replaceAll(",", "");
        ILineDataSet lineData = (LineDataSet) ((CombinedData) mData).getLineData().getDataSetByIndex(0);

        Transformer trans1 = getTransformer(barData.getAxisDependency());
        Transformer trans2 = getTransformer(lineData.getAxisDependency());

        MPPointD bar = trans1.getPixelForValues(barEntry.getX(), barEntry.getY());
        // The bar top is placed from totalKwh rather than from the entry's own y value, so the two
        // positions can differ.
        MPPointD truePosBar = trans1.getPixelForValues(barEntry.getX(), Float.valueOf(totalKwh));
        MPPointD point = trans2.getPixelForValues(barEntry.getX(), Float.valueOf(totalCharge));

        // A touch within 50px of the line point keeps its highlight; any other touch snaps to the top of the bar.
        if (y > point.y - 50 && y < point.y + 50)  {
            // Touch is on the line point.
        } else {
            // Change to barTop if the hit not on point.
            BigDecimal bar1 = new BigDecimal(truePosBar.y);
            highlight = getHighlighter().getHighlight(x, bar1.floatValue());
        }
        Log.d("MyCombinedChart", bar + "|"+ point + "|" + truePosBar);
        // For the Highlight maybe null
        Log.d("MyCombinedChart", "" + highlight);

        if (highlight != null && isHighlightFullBarEnabled()) {
            // Stack index -1 makes the highlight cover the whole bar instead of one stacked
            // segment.
            Highlight newHighlight = new Highlight(highlight.getX(),
                    highlight.getY(),
                    highlight.getXPx(),
                    highlight.getYPx(),
                    highlight.getDataSetIndex(),
                    -1,
                    highlight.getAxis());

            return newHighlight;
        } else {
            return highlight;
        }
    }
}
