/*
 * Chart marker showing, for a touched bar, the kWh used in four tariff periods. The constructor
 * inflates the marker layout and binds four text views. refreshContent fills them from the map
 * stored as the entry's data and then hands over to the base class. getOffset moves the marker up
 * by its own height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.renratix.mobilecounter.R;

import java.util.Map;

public class AmiBarMarkerView extends BaseMarkerView {
    // 宣告
    public int markerType = 0;

    //設定用電時段顏色
    public int colorPeak = Color.rgb(97, 211, 217);        //顏色-尖峰
    public int colorHalfPeak = Color.rgb(40, 87, 194);     //顏色-半尖峰
    public int colorSatPeak = Color.rgb(27, 57, 130);      //顏色-週六半尖峰
    public int colorOffPeak = Color.rgb(75, 148, 203);     //顏色-離峰

    //控制項
    public TextView peakTimeText, halfPeakText, satPeakText, offPeakText;

    /* --------------------------------------------------------
     * 建構子
     * --------------------------------------------------------*/
    public AmiBarMarkerView(Context context, int markerType) {
        // 設置內容
        super(context, R.layout.layout_ami_bar_marker_view);

        // 宣告
        this.markerType = markerType;

        // 關聯空間
        peakTimeText = findViewById(R.id.val1_textView);
        halfPeakText = findViewById(R.id.val2_textView);
        satPeakText = findViewById(R.id.val3_textView);
        offPeakText = findViewById(R.id.val4_textView);
    }

    /* --------------------------------------------------------
     * 繼承函式
     * --------------------------------------------------------*/
    @Override
    public void refreshContent(ChartEntry ce, ChartHighlight highlight) {
        try {
            // 取得資料
            Map data = (Map) ce.getData();

            // Every value is read before the -1 check. A missing key makes toString throw, or
            // makes String.valueOf give "null", which Float.valueOf rejects. Either way the catch
            // prints the trace and the rows keep the texts of the previous entry.
            String startTime = data.get("startTime").toString();
            String endTime = data.get("endTime").toString();
            float peakTimeKwh = Float.valueOf(String.valueOf(data.get("peakTimeKwh")));
            float halfPeakKwh = Float.valueOf(String.valueOf(data.get("halfPeakKwh")));
            float satPeakKwh = Float.valueOf(String.valueOf(data.get("satPeakKwh")));
            float offPeakKwh = Float.valueOf(String.valueOf(data.get("offPeakKwh")));

            // A y of -1 marks a bar with no reading, so all four rows get the no-data text instead
            // of numbers.
            if (ce.getY() == -1) {
                peakTimeText.setText("無此數據");
                halfPeakText.setText("無此數據");
                satPeakText.setText("無此數據");
                offPeakText.setText("無此數據");
            } else {
                // 設定文字
                peakTimeText.setText(peakTimeKwh + "度(kWh)");
                halfPeakText.setText(halfPeakKwh + "度(kWh)");
                satPeakText.setText(satPeakKwh + "度(kWh)");
                offPeakText.setText(offPeakKwh + "度(kWh)");

                // 顯示隱藏
                peakTimeText.setVisibility( (peakTimeKwh == 0) ? GONE : VISIBLE);
                halfPeakText.setVisibility( (halfPeakKwh == 0) ? GONE : VISIBLE);
                satPeakText.setVisibility( (satPeakKwh == 0) ? GONE : VISIBLE);
                offPeakText.setVisibility( (offPeakKwh == 0) ? GONE : VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also runs after a caught exception, so the base class gets the entry and highlight in
        // that case too.
        super.refreshContent(ce, highlight);
    }

    @Override
    public MarkerOffset getOffset() {
        // Moves the marker up by its own height and not sideways.
        return new MarkerOffset(0f, -getHeight());
    }

}
