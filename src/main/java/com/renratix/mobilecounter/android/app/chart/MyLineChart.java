package com.renratix.mobilecounter.android.app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;

import java.lang.ref.WeakReference;

import unnamed.ChartEntry;
import unnamed.ChartHighlight;
import unnamed.DetailsMarkerView;
import unnamed.EntryDataSet;
import unnamed.LineDataCollection;
import unnamed.LineDataSet;
import unnamed.RoundMarkerView;

/**
 * A line chart that draws two markers for each highlight: a round one centred on the point and a
 * details view placed above it.
 */
public class MyLineChart extends LineChart {

    /**
     * Weak references let the markers be collected along with their owners. Once either one is
     * gone, no markers are drawn.
     */
    public WeakReference<DetailsMarkerView> detailsMarkerView;
    public WeakReference<RoundMarkerView> roundMarkerView;

    public MyLineChart(Context context, AttributeSet set) {
        super(context, set);
    }

    public boolean hasNoMarkers(){
        // Throws if either setter has not been called yet, because both references start out null.
        return detailsMarkerView.get() == null && roundMarkerView.get() == null;
    }

    public void setRoundMarker(RoundMarkerView roundMarkerView) {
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
        RoundMarkerView roundMarkerView = this.roundMarkerView.get();

        if (detailsMarkerView == null || roundMarkerView == null || !isDrawMarkersEnabled() || !hasValuesToHighlight())
            return;

        for (int i = 0; i < highlighted.length; i++) {
            ChartHighlight highlight = highlighted[i];

            EntryDataSet set = ((LineDataCollection) chartData).getDataSetByIndex(highlight.getDataSetIndex());

            ChartEntry entry = ((LineDataCollection) chartData).getEntryForHighlight(highlighted[i]);
            int entryIndex = set.getEntryIndex(entry);
            // Skips entries past the current animation progress. For example, 10 entries at phase
            // 0.5 hide index 6 onwards.
            if (entry == null || entryIndex > set.getEntryCount() * animator.getPhaseX())
                continue;

            float[] pos = getMarkerPosition(highlight);

            LineDataSet lineDataSet = (LineDataSet) getLineData().getDataSetByIndex(highlight.getDataSetIndex());

            if (!viewPortHandler.isInBounds(pos[0], pos[1]))
                continue;

            lineDataSet.getPointColor();

            roundMarkerView.refreshContent(entry, highlight);
            Log.d("MyLineChart", entry.getData().toString());
            roundMarkerView.draw(canvas, pos[0] - roundMarkerView.getWidth() / 2,
                    pos[1] - roundMarkerView.getHeight() / 2);

            detailsMarkerView.setAlpha(200);
            detailsMarkerView.refreshContent(entry, highlight);
            // The details view is lifted one round-marker height above the point so the two do not
            // overlap.
            detailsMarkerView.draw(canvas, pos[0], pos[1] - roundMarkerView.getHeight());
        }
    }
}
