// Stand-in for MPAndroidChart (not served by any registry): finds the value nearest to a touch:
// the entries at the x value nearest to the touch, then the one nearest in pixels (within the
// chart's max highlight distance). In CombinedData each highlight carries its data index.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.ArrayList;
import java.util.List;

public class ChartHighlighter<T extends BarLineScatterCandleBubbleDataProvider> implements IHighlighter {
    protected T mChart;

    public ChartHighlighter(T chart) {
        this.mChart = chart;
    }

    @Override
    public Highlight getHighlight(float x, float y) {
        ChartData data = mChart.getData();
        if (data == null) {
            return null;
        }
        MPPointD pos = mChart.getTransformer(YAxis.AxisDependency.LEFT).getValuesByTouchPoint(x, y);
        float xVal = (float) pos.x;
        List<Highlight> highs = new ArrayList<>();
        if (data instanceof CombinedData) {
            List<? extends ChartData> all = ((CombinedData) data).getAllData();
            for (int i = 0; i < all.size(); i++) {
                buildHighlights(all.get(i), i, xVal, y, highs);
            }
        } else {
            buildHighlights(data, -1, xVal, y, highs);
        }
        if (highs.isEmpty()) {
            return null;
        }
        float minXDist = Float.MAX_VALUE;
        for (Highlight h : highs) {
            minXDist = Math.min(minXDist, Math.abs(h.getX() - xVal));
        }
        Highlight closest = null;
        float distance = mChart.getMaxHighlightDistance();
        // Every highlight at the nearest x competes here, whatever its y axis. MPAndroidChart
        // first picks the axis, left or right, whose highlights lie nearer the touch in y pixels.
        // It then keeps only the highlights on that axis before taking the nearest one in pixels.
        for (Highlight h : highs) {
            if (Math.abs(h.getX() - xVal) > minXDist) {
                continue;
            }
            float d = getDistance(x, y, h.getXPx(), h.getYPx());
            if (d < distance) {
                closest = h;
                distance = d;
            }
        }
        return closest;
    }

    /** Adds a highlight for each entry at the x value nearest to xVal, for every data set. */
    protected void buildHighlights(ChartData data, int dataIndex, float xVal, float touchY, List<Highlight> out) {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = (IDataSet<? extends Entry>) data.getDataSetByIndex(i);
            if (set == null || !set.isHighlightEnabled() || !set.isVisible() || set.getEntryCount() == 0) {
                continue;
            }
            Entry closest = set.getEntryForXValue(xVal, Float.NaN, DataSet.Rounding.CLOSEST);
            if (closest == null) {
                continue;
            }
            for (Entry e : set.getEntriesForXValue(closest.getX())) {
                MPPointD px = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(e.getX(), e.getY());
                int stackIndex = -1;
                if (set instanceof IBarDataSet && e instanceof BarEntry && ((BarEntry) e).isStacked()
                        && !(mChart instanceof BarDataProvider && ((BarDataProvider) mChart).isHighlightFullBarEnabled())) {
                    MPPointD touch = mChart.getTransformer(set.getAxisDependency()).getValuesByTouchPoint((float) px.x, touchY);
                    stackIndex = getClosestStackIndex(((BarEntry) e).getRanges(), (float) touch.y);
                }
                Highlight h = new Highlight(e.getX(), e.getY(), (float) px.x, (float) px.y, i, stackIndex,
                        set.getAxisDependency());
                h.setDataIndex(dataIndex);
                out.add(h);
            }
        }
    }

    protected int getClosestStackIndex(float[][] ranges, float value) {
        if (ranges == null || ranges.length == 0) {
            return 0;
        }
        for (int i = 0; i < ranges.length; i++) {
            if (value >= ranges[i][0] && value <= ranges[i][1]) {
                return i;
            }
        }
        return value > ranges[ranges.length - 1][1] ? ranges.length - 1 : 0;
    }

    protected float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }
}
