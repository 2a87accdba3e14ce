package com.renratix.mobilecounter.android.app.chart.render;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Line renderer set on the AMI usage and comparison line charts (home, 15-minute and compare
 * tabs). It draws them as the library's line renderer does: the per-time-slot lines with their
 * gradient fills, the per-point circle colours and the highlight.
 */
public class LineChartRenderer4HomeAmi extends LineChartRenderer {

    public LineChartRenderer4HomeAmi(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        // This adds nothing to the library renderer, so the colours, fills and circle colours all
        // come from the data set settings.
        super(chart, animator, viewPortHandler);
    }
}
