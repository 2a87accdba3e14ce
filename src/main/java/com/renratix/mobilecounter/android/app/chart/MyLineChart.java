/*
 * A line chart that draws two custom markers for each highlighted entry: a round marker centred on
 * the point and a details marker anchored above it. The markers are held through weak references
 * set by setRoundMarker and setDetailsMarkerView, so nothing is drawn once either has been garbage
 * collected. Both setters must be called before hasNoMarkers or drawMarkers, since the reference
 * fields start out null.
 */
package com.renratix.mobilecounter.android.app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;

import java.lang.ref.WeakReference;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;

public class MyLineChart extends LineChart {

    public WeakReference<DetailsMarkerView> detailsMarkerView;
    public WeakReference<RoundMarker> roundMarkerView;

    public MyLineChart(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * True only when both referenced markers have been collected.
     */
    public boolean hasNoMarkers(){
        return detailsMarkerView.get() == null && roundMarkerView.get() == null;
    }

    public void setRoundMarker(RoundMarker roundMarkerView) {
        this.roundMarkerView = new WeakReference(roundMarkerView);
    }

    public void setDetailsMarkerView(DetailsMarkerView detailsMarkerView) {
        this.detailsMarkerView = new WeakReference(detailsMarkerView);
    }

    /**
     * draws all MarkerViews on the highlighted positions
     */
    @Override
    public void drawMarkers(Canvas canvas) {

        DetailsMarkerView detailsMarkerView = this.detailsMarkerView.get();
        RoundMarker roundMarkerView = this.roundMarkerView.get();

        // Both markers are required; if either one is gone, no marker is drawn at all.
        if (detailsMarkerView == null || roundMarkerView == null || !isDrawMarkersEnabled() || !valuesToHighlight())
            return;

        for (int i = 0; i < mIndicesToHighlight.length; i++) {
            Highlight highlight = mIndicesToHighlight[i];

            ILineDataSet set = ((LineData) mData).getDataSetByIndex(highlight.getDataSetIndex());

            Entry entry = ((LineData) mData).getEntryForHighlight(mIndicesToHighlight[i]);
            int entryIndex = set.getEntryIndex(entry);
            // Entries beyond the current animation progress are skipped; for example, with 10
            // entries and phaseX 0.5, indices above 5 are not drawn yet.
            if (entry == null || entryIndex > set.getEntryCount() * mAnimator.getPhaseX())
                continue;

            float[] pos = getMarkerPosition(highlight);

            LineDataSet lineDataSet = (LineDataSet) getLineData().getDataSetByIndex(highlight.getDataSetIndex());

            // Markers for points outside the visible content area are skipped.
            if (!mViewPortHandler.isInBounds(pos[0], pos[1]))
                continue;

            lineDataSet.getColor();

            roundMarkerView.refreshContent(entry, highlight);
            // Each highlighted entry must carry data, since toString is called on it.
            Log.d("MyLineChart", entry.getData().toString());
            // Offsetting by half the width and half the height centres the round marker on the
            // point.
            roundMarkerView.draw(canvas, pos[0] - roundMarkerView.getWidth() / 2,
                    pos[1] - roundMarkerView.getHeight() / 2);

            detailsMarkerView.setAlpha(200);
            detailsMarkerView.refreshContent(entry, highlight);
            // The details marker starts at the point's x and is raised by the round marker's full
            // height, so it sits above the round marker.
            detailsMarkerView.draw(canvas, pos[0], pos[1] - roundMarkerView.getHeight());
        }
    }
}
