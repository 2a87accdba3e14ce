/*
 * Picks the drawable of the second image in a point marker from the touched entry's data map.
 * Checks run in a fixed order, and each later match overwrites the image: time-slot code, then
 * missing-data state, then contract value, then type. The first image is left as the layout
 * defines it. A missing key or unparsable value is caught and logged, keeping whatever image was
 * last set.
 */
package com.renratix.mobilecounter.android.app.chart.marker;

import android.content.Context;
import android.widget.ImageView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.renratix.mobilecounter.android.app.R;

import java.util.Map;

/**
 * Custom implementation of the MarkerView.
 *
 */
public class RoundMarker extends MarkerView {
    private static final String TAG = RoundMarker.class.getSimpleName();

    private ImageView maker1_imageView;
    private ImageView maker2_imageView;

    public RoundMarker(Context context) {
        super(context, R.layout.ami_line_chart_maker1);
        maker1_imageView = (ImageView)findViewById(R.id.maker1_imageView);
        maker2_imageView = (ImageView)findViewById(R.id.maker2_imageView);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        e.toString();
        super.refreshContent(e, highlight);

        try {
            Map map = (Map)e.getData();
            map.toString();
            // Codes 1 to 4 each map to one image; any other code leaves the previous image.
            if (map.containsKey("timeSlotCode")){
                int timeSlotCode = Integer.parseInt(map.get("timeSlotCode").toString());
                if (timeSlotCode == 1){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_offpeak);

                }else if (timeSlotCode == 2){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_halfpeak);

                }else if (timeSlotCode == 3){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_satpeak);

                }else if (timeSlotCode == 4){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_peak);

                }


                // These keys are required once timeSlotCode is present; a missing one throws after
                // the slot image has been set.
                int isMissingData = Integer.parseInt(map.get("isMssingData").toString());
                float kwh = Float.valueOf(String.valueOf(map.get("kwh")));
                // Flag 1 with zero kwh picks the gray image and flag 1 with nonzero kwh picks the
                // blue one; the two are exclusive, and any other flag keeps the slot image.
                boolean displayGray = isMissingData ==1 && kwh == 0;
                boolean displayBlue = isMissingData == 1 && kwh != 0;

                if (displayGray){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_gray);
                }

                if (displayBlue){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_midblue);

                }

                float contractVal = Float.valueOf(String.valueOf(map.get("contract")));
                // Exact float equality with the contract value, in kW units, overrides every
                // earlier choice in this block.
                if (e.getY() == contractVal && "(kW)".equals(map.get("units").toString())){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_contract);

                }

            }

            // Checked independently of timeSlotCode, so a map holding both keys ends with the cp1
            // or cp2 image when the type matches.
            if (map.containsKey("type")){
                String type = map.get("type").toString();
                if (type.equals("cp1")){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_peak);

                }else if (type.equals("cp2")){
                    maker2_imageView.setImageResource(R.drawable.ami_line_maker_offpeak);

                }
            }


        }catch (Exception exception){
            exception.printStackTrace();
        }
        // A second call after the image changes, so the superclass measures the final content.
        super.refreshContent(e, highlight);
    }
}
