/*
 * Chart marker that fills two labels from the map attached to the highlighted entry. It picks a
 * layout by which keys the map holds: a title pair, a bill chart value, a monthly reading, or a
 * timed reading with units, contract and missing-data flags. Any exception while reading the map
 * is caught and printed. A missing key or a short string therefore leaves the labels partly
 * updated instead of crashing the chart.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.Map;

/**
 * Custom implementation of the MarkerView.
 */
public class DetailsMarkerView extends BaseMarkerView {
    public TextView valueLabel;
    public TextView monthLabel;
    public GlobalVariable globalVariable;
    public Context context ;

    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context the context
     */
    public DetailsMarkerView(Context context) {
        super(context, R.layout.item_chart_des_marker_item_3);
        globalVariable = (GlobalVariable) context.getApplicationContext();
        monthLabel = (TextView) findViewById(R.id.tv_chart_month);
        valueLabel = (TextView) findViewById(R.id.tv_chart_1);

        this.context = context;
    }

    @Override
    public void refreshContent(ChartEntry e, ChartHighlight highlight) {
        e.toString();
        super.refreshContent(e, highlight);
        try{
            Map mapData = ((Map) e.getData());
            mapData.toString();

            if(mapData.containsKey("title1")  ) {
                monthLabel.setText(mapData.get("title1").toString());
                valueLabel.setText(mapData.get("title2").toString());
            }else if(mapData.containsKey("billChart") ){
                String content = e.getValue()+"";


                valueLabel.setVisibility(View.GONE);
                monthLabel.setText(content);
                monthLabel.setTextColor(Color.WHITE);
            }else if (mapData.containsKey("cpzone")){

                String issueYM = mapData.get("issueYM").toString();
                // issueYM is split into a three-character year and a two-character month, so
                // "11205" gives "112/05".
                String twYear =  issueYM.substring(0, 3);
                String month = issueYM.substring(3, 5) ;
                String mDate =  "月份:" + twYear + "/" + month ;

                monthLabel.setText(mDate);
                valueLabel.setText("用電度數:"+e.getValue()+"度(kWh)");
            }else{
                String bDateTime = mapData.get("startTime").toString();
                String eDateTime = mapData.get("endTime").toString();


                // Characters 8 to 9 and 10 to 11 of each time string give hours and minutes, so a
                // string whose characters 8 to 11 are "1530" shows "15:30".
                String mDate =  "時間：" + bDateTime.substring(8, 10) + ":" +bDateTime.substring(10, 12) +
                        "-" + eDateTime.substring(8, 10) + ":"  +eDateTime.substring(10, 12) ;
                // A value of -1 marks a point with no data and shows a no-data message instead of
                // a reading.
                if(e.getValue() == -1){

                    valueLabel.setText("無此數據");
                }else{

                    valueLabel.setText("用電度數:"+e.getValue()+mapData.get("units"));
                    // Overwrites the previous line: "(kW)" units get the demand wording, and any
                    // other units get the consumption wording.
                    valueLabel.setText("(kW)".equals(mapData.get("units").toString())? "用電需量:"+e.getValue()+mapData.get("units"): "用電度數:"+e.getValue() +mapData.get("units"));
                    if("(kW)".equals(mapData.get("units").toString()) && mapData.containsKey("isOOP") && ((boolean)mapData.get("isOOP"))){
                        valueLabel.setText("用電需量:"+e.getValue() +mapData.get("units")+ "\n用電超出約定契約");

                    }
                    // isMssingData must be present and parse as an integer; otherwise the catch
                    // below ends the update.
                    int isMssingData = Integer.parseInt(mapData.get("isMssingData").toString());

                    // A zero reading with missing flag 1 and zero kwh shows a pending-confirmation
                    // message. A nonzero reading with the flag shows the estimated wording
                    // instead.
                    if(e.getValue() == 0){
                        float kwh = Float.valueOf(String.valueOf(mapData.get("kwh")));
                        if(isMssingData ==1&&kwh ==0){
                            valueLabel.setText("用電度數(用電量):資料待確認");
                        }
                    }else{
                        if(isMssingData ==1){
                            valueLabel.setText("(kW)".equals(mapData.get("units").toString())? "推估需量:"+e.getValue()+mapData.get("units"): "推估度數:"+e.getValue() +mapData.get("units"));
                        }
                    }

                }

                float contract = Float.valueOf(String.valueOf(mapData.get("contract")));

                // Uses exact float equality: only a point whose value equals the contract in kW
                // becomes a contract label, with the value label hidden. All other points make
                // both labels visible again.
                if(e.getValue() == contract && ("(kW)".equals(mapData.get("units").toString())) ){
                    String mContact =  "約定契約:(" + e.getValue() +"kW)" ;
                    monthLabel.setText(mContact);
                    valueLabel.setVisibility(View.GONE);
                }else{
                    monthLabel.setText(mDate);
                    valueLabel.setVisibility(View.VISIBLE);
                    monthLabel.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MarkerOffset getOffset() {
        // Shifts the marker 30 dp up from its anchor, converted to pixels through the application
        // object.
        return new MarkerOffset(0, -globalVariable.dpToPx(getContext(), 30));
    }
}
