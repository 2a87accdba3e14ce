package com.renratix.mobilecounter.android.app.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Map;

import unnamed.BarDataSet;
import unnamed.ChartDataSet;
import unnamed.ChartEntry;
import unnamed.ChartHighlight;
import unnamed.ChartPoint;
import unnamed.ChartTransformer;
import unnamed.CombinedChartData;
import unnamed.CombinedChartView;
import unnamed.LineDataSet;

public class MyCombinedChart extends CombinedChartView {
    public MyCombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redirects taps that miss the line point onto the top of the bar, so a bar can be picked
     * anywhere in its column.
     */
    @Override
    public ChartHighlight getHighlightByTouchPoint(float x, float y) {
        if (chartData == null) {
            return null;
        }

        ChartHighlight highlight = getHighlighter().getHighlight(x, y);

        float xIndex = highlight.getX();
        // Assumes bar data set 0 and line data set 0 exist, and that each bar entry's data is a
        // map holding "totalKwh" and "totalCharge".
        BarDataSet barData = (BarDataSet) ((CombinedChartData) chartData).getBarData().getDataSetByIndex(0);
        ChartEntry barEntry = barData.getEntryForIndex((int) xIndex);
        Log.d("MyCombinedChart", "" +barEntry);
        final Map datas = (Map) barEntry.getData();
        // Thousands separators are stripped before parsing. For example, "1,234" becomes 1234.
        String totalKwh = datas.get("totalKwh").toString().replaceAll(",", "");
        String totalCharge = datas.get("totalCharge").toString().replaceAll(",", "");
        ChartDataSet lineData = (LineDataSet) ((CombinedChartData) chartData).getLineData().getDataSetByIndex(0);

        ChartTransformer trans1 = getTransformer(barData.getAxisDependency());
        ChartTransformer trans2 = getTransformer(lineData.getAxisDependency());

        ChartPoint bar = trans1.getPixelForValues(barEntry.getX(), barEntry.getY());
        // The bar top is computed from totalKwh rather than from the entry's y value.
        ChartPoint truePosBar = trans1.getPixelForValues(barEntry.getX(), Float.valueOf(totalKwh));
        ChartPoint point = trans2.getPixelForValues(barEntry.getX(), Float.valueOf(totalCharge));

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

        // With full-bar highlighting on, the stack index is reset to -1 so the whole bar is
        // highlighted rather than one segment.
        if (highlight != null && isHighlightFullBarEnabled()) {
            ChartHighlight newHighlight = new ChartHighlight(highlight.getX(),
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
