/*
 * Shows the touched line-chart value in a popup above the point, with an optional unit and
 * background colour taken from the entry's data map. A y of -1 shows fixed text, a y of 0 hides
 * the whole popup, and any other value is written and shown. Errors from the map are caught and
 * logged, leaving the previous content.
 */
package com.renratix.mobilecounter.android.app.chart.marker;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.renratix.mobilecounter.android.app.R;

import java.util.Map;

public class EbillLineChartMarkerView extends MarkerView {
    private static final String TAG = EbillLineChartMarkerView.class.getSimpleName();

    private TextView val1_textView;
    private LinearLayout root_layout;

    public EbillLineChartMarkerView(Context context) {
        super(context, R.layout.layout_ebill_line_marker_view);
        val1_textView = (TextView)findViewById(R.id.val1_textView);
        root_layout = (LinearLayout)findViewById(R.id.root_layout);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        try {
            Map map = (Map)e.getData();
            map.toString();

            // This branch changes neither colour nor visibility, so both stay as the previous
            // entry left them.
            if (e.getY() == -1){
                val1_textView.setText("無此數據");
            }else {
                if (map.containsKey("units")){
                    String unit = map.get("units").toString();
                    // For example, y 12.5 with a units value of (kW) gives 12.5(kW).
                    String txt = e.getY() + unit;
                    val1_textView.setText(txt);

                    if ("元".equals(unit)){
                    }

                }else {
                    val1_textView.setText(""+e.getY());
                }

                if (map.containsKey("dataColor")){
                    String color = map.get("dataColor").toString();
                    // dataColor must be a decimal integer string, such as String.valueOf of an
                    // ARGB int; any other form throws NumberFormatException and is caught.
                    root_layout.setBackgroundColor(Integer.parseInt(color));
                }
                // Checked after the colour is set, so a zero entry still hides the popup even when
                // it carries a colour.
                if (e.getY() == 0){
                    root_layout.setVisibility(View.GONE);
                }else {
                    root_layout.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        super.refreshContent(e, highlight);

    }

    @Override
    public MPPointF getOffset() {
        // Places the bottom edge on the point and the left edge at its x.
        return new MPPointF(0, -getHeight());
    }
}
