package com.renratix.mobilecounter.android.app.chart.render;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Renderer set on the bill chart (kWh bars with the bill amount line on top). It draws the bars
 * and the line in the chart's draw order as the library's combined renderer does.
 */
public class MyCombinedChartRenderer extends CombinedChartRenderer {

    public MyCombinedChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        // The parent makes one sub-renderer per type in the chart's draw order. Bars drawn before
        // the line keep the line on top.
        super(chart, animator, viewPortHandler);
    }
}
