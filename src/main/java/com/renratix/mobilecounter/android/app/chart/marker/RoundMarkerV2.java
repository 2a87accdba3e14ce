package com.renratix.mobilecounter.android.app.chart.marker;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.renratix.mobilecounter.android.app.R;

import java.util.Map;

/**
 * Custom implementation of the MarkerView.
 *
 */
public class RoundMarkerV2 extends MarkerView {
    /**
     * Marker that only inflates the round layout and sets no content from the entry.
     */
    private static final String TAG = RoundMarkerV2.class.getSimpleName();

    public RoundMarkerV2(Context context) {
        super(context, R.layout.ami_line_chart_maker1);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        e.toString();
        super.refreshContent(e, highlight);

        try {
            // A null entry data only reaches the catch and is logged; nothing is drawn
            // differently.
            Map map = (Map)e.getData();
            map.toString();
        }catch (Exception exception){
            exception.printStackTrace();
        }
        super.refreshContent(e, highlight);
    }
}
