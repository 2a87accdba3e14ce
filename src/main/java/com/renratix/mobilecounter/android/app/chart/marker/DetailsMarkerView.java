/*
 * Chooses one of four text layouts for a two-line chart popup, based on which keys the touched
 * entry's data map holds. The layouts are: given titles, a bare white value, a year-month with
 * usage, or a time span with usage or demand. The time-span layout also marks estimated, pending
 * and over-contract readings, and switches to a contract label when the value equals the contract.
 * The vertical offset converts 30 dp through the application object, which the constructor fetches
 * by casting the application context.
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.Map;

/**
 * Custom implementation of the MarkerView.
 *
 */
public class DetailsMarkerView extends MarkerView {
    private static final String TAG = DetailsMarkerView.class.getSimpleName();
    private TextView mTvMonth;
    private TextView mTvChart1;
    public Context mContext;

    public DetailsMarkerView(Context context) {
        super(context, R.layout.item_chart_des_marker_item_3);
        // Throws ClassCastException if the application is not a GlobalVariable; getOffset depends
        // on this field.
        globalVariable = (GlobalVariable) context.getApplicationContext();
        mTvMonth = (TextView) findViewById(R.id.tv_chart_month);
        mTvChart1 = (TextView) findViewById(R.id.tv_chart_1);
        this.mContext = context;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        e.toString();
        // Called here and again after the content changes; the second call lets the superclass
        // measure the updated text.
        super.refreshContent(e, highlight);

        try {
            Map map = (Map)e.getData();
            map.toString();
            if (map.containsKey("title1")){
                String title1 = map.get("title1").toString();
                mTvMonth.setText(title1);
                String title2 = map.get("title2").toString();
                mTvChart1.setText(title2);

            }else if (map.containsKey("billChart")){
                // The white colour and the hidden second line set here are not reset by the other
                // layouts, so they carry over to later entries shown by this marker.
                mTvMonth.setText(""+e.getY());
                mTvMonth.setTextColor(Color.WHITE);
                mTvChart1.setVisibility(View.GONE);

            }else if (map.containsKey("cpzone")){
                String issueYM = map.get("issueYM").toString();
                // issueYM needs at least five characters: 11203 becomes 112/03 after the label.
                String ym = "月份:"+issueYM.substring(0,3)+"/"+issueYM.substring(3,5);
                mTvMonth.setText(ym);
                mTvChart1.setText("用電度數:"+e.getY()+"度(kWh)");

            }else{
                String startTime = map.get("startTime").toString();
                String endTime   =map.get("endTime").toString();
                // Characters 8 to 11 of each timestamp give hours and minutes, so a start ending
                // in 1530 and an end ending in 1545 yield 15:30-15:45 after the label. Shorter
                // strings throw, skipping the rest of the update.
                startTime = "時間："+startTime.substring(8,10)+":"+startTime.substring(10,12)+"-"+endTime.substring(8,10)+":"+endTime.substring(10,12);
                if (e.getY() == -1){
                    mTvChart1.setText("無此數據");
                }else {

                    mTvChart1.setText("用電度數:"+e.getY()+map.get("units"));
                    // A units value of (kW) selects the demand label and any other value selects
                    // the usage label; a missing units key throws here.
                    mTvChart1.setText("(kW)".equals(map.get("units").toString()) ? "用電需量:"+e.getY()+map.get("units") : "用電度數:"+e.getY()+map.get("units"));
                    if ("(kW)".equals(map.get("units").toString()) && map.containsKey("isOOP")){
                        boolean isOOP = (boolean)map.get("isOOP");
                        if (isOOP){
                            String res = "用電需量:"+e.getY()+map.get("units")+"\n"+"用電超出約定契約";
                            mTvChart1.setText(res);
                        }

                    }

                    //是否有遺漏資料
                    int isMssingData = Integer.parseInt(map.get("isMssingData").toString());
                    // Flag 1 with y of 0 and kwh of 0 shows the pending text, while flag 1 with a
                    // nonzero y relabels the reading as estimated. The flag is parsed before
                    // either check, so a missing key throws even when y is nonzero.
                    if (e.getY() == 0){
                        float val = Float.valueOf(String.valueOf(map.get("kwh")));
                        if (isMssingData ==1 && val == 0 ){
                            mTvChart1.setText("用電度數(用電量):資料待確認");
                        }

                    }else {
                        if (isMssingData == 1){
                            mTvChart1.setText("(kW)".equals(map.get("units").toString()) ? "推估需量:"+e.getY()+map.get("units") : "推估度數:"+e.getY()+map.get("units"));

                        }
                    }

                }



                // Uses exact float comparison: only a y equal to the contract value, in kW units,
                // replaces the time line with the contract label and hides the second line.
                float contractVal = Float.valueOf(String.valueOf(map.get("contract")));
                if (e.getY() == contractVal && "(kW)".equals(map.get("units").toString())){
                    String res = "約定契約:("+e.getY()+"kW)";
                    mTvMonth.setText(res);
                    mTvChart1.setVisibility(View.GONE);
                }else {
                    mTvMonth.setText(startTime);
                    mTvChart1.setVisibility(View.VISIBLE);
                    mTvMonth.setVisibility(View.VISIBLE);

                }
            }


        }catch (Exception exception){
            exception.printStackTrace();
        }
        super.refreshContent(e, highlight);

    }


    public GlobalVariable globalVariable;

    @Override
    public MPPointF getOffset() {
        // Converts 30 dp to pixels, so the popup rises by the same physical distance at any screen
        // density.
        int PaddiingHeight = globalVariable.dpToPx(getContext(), 30);
        return new MPPointF(0, -PaddiingHeight);

    }
}
