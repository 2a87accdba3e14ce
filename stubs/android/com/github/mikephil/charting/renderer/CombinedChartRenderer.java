// Stand-in for MPAndroidChart (not served by any registry): draws a CombinedChart with one
// sub-renderer per kind of data, in the chart's draw order.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CombinedChartRenderer extends DataRenderer {
    protected List<DataRenderer> mRenderers = new ArrayList<>();
    protected WeakReference<CombinedChart> mChart;

    public CombinedChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = new WeakReference<>(chart);
        createRenderers();
    }

    public void createRenderers() {
        mRenderers.clear();
        CombinedChart chart = mChart.get();
        if (chart == null) {
            return;
        }
        // Only bar and line renderers are made here, and each is added whether or not the chart
        // has that kind of data. MPAndroidChart also makes bubble, candle and scatter renderers,
        // and adds each renderer only when its data exists.
        for (CombinedChart.DrawOrder order : chart.getDrawOrder()) {
            if (order == CombinedChart.DrawOrder.BAR) {
                mRenderers.add(new BarChartRenderer(chart, mAnimator, mViewPortHandler));
            } else if (order == CombinedChart.DrawOrder.LINE) {
                mRenderers.add(new LineChartRenderer(chart, mAnimator, mViewPortHandler));
            }
        }
    }

    @Override
    public void initBuffers() {
        for (DataRenderer renderer : mRenderers) {
            renderer.initBuffers();
        }
    }

    @Override
    public void drawData(Canvas c) {
        for (DataRenderer renderer : mRenderers) {
            renderer.drawData(c);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        for (DataRenderer renderer : mRenderers) {
            renderer.drawValues(c);
        }
    }

    @Override
    public void drawExtras(Canvas c) {
        for (DataRenderer renderer : mRenderers) {
            renderer.drawExtras(c);
        }
    }

    /** Hands each sub-renderer the highlights that belong to its data. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        CombinedChart chart = mChart.get();
        if (chart == null || chart.getData() == null) {
            return;
        }
        CombinedData data = chart.getData();
        for (DataRenderer renderer : mRenderers) {
            ChartData rendererData = null;
            if (renderer instanceof BarChartRenderer) {
                rendererData = data.getBarData();
            } else if (renderer instanceof LineChartRenderer) {
                rendererData = data.getLineData();
            }
            int dataIndex = rendererData == null ? -1 : data.getAllData().indexOf(rendererData);
            List<Highlight> highs = new ArrayList<>();
            for (Highlight h : indices) {
                if (h != null && (h.getDataIndex() == dataIndex || h.getDataIndex() == -1)) {
                    highs.add(h);
                }
            }
            renderer.drawHighlighted(c, highs.toArray(new Highlight[highs.size()]));
        }
    }
}
