/*
 * Fills a bar-chart popup with four kWh readings from the map attached to the touched entry, and
 * places it above the touched point. Each redraw reads the map and writes one row per reading,
 * hiding any row whose reading is zero. An entry y of -1 puts the same fixed text in all four rows
 * instead. A missing key or unparsable value is caught and logged, so the rows keep their previous
 * content.
 */
package com.renratix.mobilecounter.android.app.chart.marker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.renratix.mobilecounter.android.app.R;

import java.util.Map;

public class AmiBarMarkerView extends MarkerView {
    private static final String TAG = AmiBarMarkerView.class.getSimpleName();

    public int offPeakKwhColor = Color.rgb(97, 211, 217);
    public int halfPeakKwhColor = Color.rgb(40, 87, 194);
    public int satPeakKwhColor = Color.rgb(27, 57, 130);
    public int peakTimeKwhColor = Color.rgb(75, 148, 203);

    private int textColor = 0;
    private TextView val1_textView;
    private TextView val2_textView;
    private TextView val3_textView;
    private TextView val4_textView;

    public AmiBarMarkerView(Context context) {
        super(context, R.layout.layout_ami_bar_marker_view);
        // The superclass constructor has already inflated the layout into this view, so the rows
        // can be looked up directly.
        val1_textView = (TextView)findViewById(R.id.val1_textView);
        val2_textView = (TextView)findViewById(R.id.val2_textView);
        val3_textView = (TextView)findViewById(R.id.val3_textView);
        val4_textView = (TextView)findViewById(R.id.val4_textView);
    }

    public AmiBarMarkerView(Context context,int textColor ) {
        super(context, R.layout.layout_ami_bar_marker_view);
        val1_textView = (TextView)findViewById(R.id.val1_textView);
        val2_textView = (TextView)findViewById(R.id.val2_textView);
        val3_textView = (TextView)findViewById(R.id.val3_textView);
        val4_textView = (TextView)findViewById(R.id.val4_textView);

        this.textColor = textColor;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        try {
            Map map = (Map)e.getData();
            // An absent key gives null from map.get, and toString then throws, ending the update
            // before any row changes.
            String startTime = map.get("startTime").toString();
            String endTime = map.get("endTime").toString();
            // String.valueOf lets a value stored as either a number or text be parsed; a null
            // value becomes the text null and fails to parse.
            float peakTimeKwh = Float.valueOf(String.valueOf(map.get("peakTimeKwh")));
            float halfPeakKwh = Float.valueOf(String.valueOf(map.get("halfPeakKwh")));
            float satPeakKwh = Float.valueOf(String.valueOf(map.get("satPeakKwh")));
            float offPeakKwh = Float.valueOf(String.valueOf(map.get("offPeakKwh")));
            // This branch does not touch visibility, so rows hidden for an earlier entry stay
            // hidden.
            if (e.getY() == -1){
                val1_textView.setText("無此數據");
                val2_textView.setText("無此數據");
                val3_textView.setText("無此數據");
                val4_textView.setText("無此數據");
            }else {
                // Float concatenation keeps the decimal: 1.5f gives 1.5 before the unit, and 2f
                // gives 2.0.
                val1_textView.setText(peakTimeKwh+"度(kWh)");
                val2_textView.setText(halfPeakKwh+"度(kWh)");
                val3_textView.setText(satPeakKwh+"度(kWh)");
                val4_textView.setText(offPeakKwh+"度(kWh)");

                val1_textView.setVisibility(peakTimeKwh == 0 ? View.GONE:View.VISIBLE);
                val2_textView.setVisibility(halfPeakKwh == 0 ? View.GONE:View.VISIBLE);
                val3_textView.setVisibility(satPeakKwh == 0 ? View.GONE:View.VISIBLE);
                val4_textView.setVisibility(offPeakKwh == 0 ? View.GONE:View.VISIBLE);
            }

        }catch (Exception exception){
            exception.printStackTrace();
        }
        // Runs after the text changes so the superclass measures the marker with its new content.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the marker up by its full height, so its bottom edge sits on the touched point
        // and its left edge at the point's x.
        return new MPPointF(0, -getHeight());
    }
}
