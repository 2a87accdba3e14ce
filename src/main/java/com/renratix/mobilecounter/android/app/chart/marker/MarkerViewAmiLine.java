/*
 * Shows the touched value as text in a popup centred horizontally above the point. A zero value
 * hides the text, and an optional text colour given at construction is applied otherwise.
 */
package com.renratix.mobilecounter.android.app.chart.marker;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.renratix.mobilecounter.android.app.R;

/**
 * Custom implementation of the MarkerView.
 *
 */
public class MarkerViewAmiLine extends MarkerView {
    private static final String TAG = MarkerViewAmiLine.class.getSimpleName();

    private TextView tvContent;
    /**
     * 0 means keep the layout's own colour; because 0 is also fully transparent, a transparent
     * text colour cannot be requested.
     */
    private int textColor = 0;

    public MarkerViewAmiLine(Context context) {
        super(context, R.layout.layout_custom_marker_view);
        tvContent = (TextView)findViewById(R.id.tvContent);
    }

    public MarkerViewAmiLine(Context context,int textColor) {
        super(context, R.layout.layout_custom_marker_view);
        tvContent = (TextView)findViewById(R.id.tvContent);
        this.textColor = textColor;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Only the text is hidden here; the popup itself is still drawn.
        if(e.getY() == 0){
            tvContent.setVisibility(GONE);
        }else {
            tvContent.setVisibility(VISIBLE);
            tvContent.setText(Utils.formatNumber(e.getY(),0,true));
            tvContent.setText(""+e.getY());
            if (textColor != 0){
                tvContent.setText(""+e.getY());
                tvContent.setTextColor(textColor);
            }

        }
        // Measures and lays out the marker after the text change.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Uses integer division, so a 101-pixel-wide marker shifts left by 50.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
