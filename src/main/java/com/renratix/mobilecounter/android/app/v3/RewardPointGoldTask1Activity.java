/*
 * Shows one power-saving challenge task for a bound electricity account and lets the user submit a
 * predicted usage for it. onCreate reads the intent extras, binds the task map to the views, and
 * draws a two-year usage chart only when the account is found in the cached electric list with
 * verifiedLevel "1". The chart path is loadChartData, which fills firstGroup and secondGroup, then
 * setupChartView, then configureChart, which calls buildChartDataSets and installs
 * TwoLineXAxisRenderer. The join path is the add button, then showConfirmDialog (range check and
 * confirmation), then submitJoin. Both network calls share loadingDialog.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.components.Legend;
import com.renratix.mobilecounter.android.app.chart.marker.EbillLineChartMarkerView;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.components.AxisBase;
import unnamed.DisplayUtil;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.components.YAxis;

public class RewardPointGoldTask1Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared progress dialog created in initViews. The chart request and the join request both
     * show it, and each of their callbacks dismisses it.
     */
    public Dialog loadingDialog;
    /**
     * Application object, assigned in initViews. Every later call through it, including those in
     * onCreate, depends on initViews having run first.
     */
    public GlobalVariable globalVariable56;
    public static final String TAG = "RewardPointGoldTask1Activity";
    /**
     * Taken from the intent extras in initViews. All three are sent with the join request;
     * electricNumber is also the chart request's customNo and the key matched against the cached
     * electric list.
     */
    public String token = "", electricNumber = "", period = "";
    /**
     * The chart callback dismisses the loading dialog only when both flags are false.
     */
    public boolean joinPending = false, chartLoading = false;
    /**
     * Rows of the chart response, each a map read by "issueYM" and by the value key passed to
     * buildChartDataSets. configureChart indexes secondGroup with firstGroup's indexes, so
     * secondGroup needs at least as many rows as firstGroup.
     */
    public ArrayList<Map> firstGroup, secondGroup;
    /**
     * Default for the go button; onCreate replaces it before any click can read it.
     */
    public String infoUrl = "https://www.utility.example/tc/news_noclassify.aspx?mid=333";

    // Activity Zone
    public ImageView backButton, infoButton, pointButton, downImageView;
    public LinearLayout rewardDescZone, predictInputZone, predictZone, addButton, resultZone, rewardButton,resultZone1,resultZone2;
    public EditText numEditText;
    public TextView taskTitleText, custNoText, dueDayText, lastNumText, resultAnnTimeText, resultDueTimeText, resultNameText, resultPointText, predictPowerText, actualPowerText, timeoutText,chartTitleText;
    public Button goButton;
    public TextInputLayout numInputLayout;
    // View data
    public Bundle bundle;
    /**
     * Task map from the "mapS" extra. bindViewData and showConfirmDialog read keys such as join,
     * deal, canJoin, lastYearKwh, goldPoint and message from it.
     */
    public Map mapData;

    // Chart zone
    public View chartLayout;

    public static String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_gold_task1);
        // The extras must be present, because initViews reads from this bundle without a null
        // check.
        bundle = getIntent().getExtras();
        // Must come before the next line, because initViews is what assigns globalVariable56.
        initViews();
        // String concatenation turns any returned value, including null, into a String, so infoUrl
        // is never null after this line.
        infoUrl = ""+globalVariable56.getWebLink(RewardPointGoldTask1Activity.this,"103");
        globalVariable56.logFunctionEvent(RewardPointGoldTask1Activity.this, "Y", "節電挑戰活動", "節電挑戰活動-住家節電預測");
    }

    private void initViews() {
        // Casting the application context works only if the app's Application class is
        // GlobalVariable.
        globalVariable56 = (GlobalVariable) getApplicationContext();
		loadingDialog = globalVariable56.createProgressDialog(RewardPointGoldTask1Activity.this, loadingDialog);
        token = bundle.getString("tppipToken");
        electricNumber = bundle.getString("bindElectricNumber");
        period = bundle.getString("bindPeriod");

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        pointButton = (ImageView) findViewById(R.id.point_btn);
        pointButton.setOnClickListener(this);
        rewardButton = (LinearLayout) findViewById(R.id.reward_btn);
        rewardButton.setOnClickListener(this);
        addButton = (LinearLayout) findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        goButton = (Button) findViewById(R.id.go_btn);
        goButton.setOnClickListener(this);
        taskTitleText = (TextView)findViewById(R.id.task_title_textView);
        custNoText = (TextView) findViewById(R.id.custNo_textView);
        dueDayText = (TextView) findViewById(R.id.dueDay_textView);
        lastNumText = (TextView) findViewById(R.id.lastNum_textView);
        resultAnnTimeText = (TextView) findViewById(R.id.resultAnnTime_textView);
        resultDueTimeText = (TextView) findViewById(R.id.resultDueTime_textView);
        resultNameText = (TextView) findViewById(R.id.resultName_textView);
        resultPointText = (TextView) findViewById(R.id.resultPoint_textView);
        predictPowerText = (TextView) findViewById(R.id.predictPower_textView);
        actualPowerText = (TextView) findViewById(R.id.actullyPower_textView);
        timeoutText = (TextView) findViewById(R.id.timeout_textView);
        downImageView = (ImageView)findViewById(R.id.down_imageView);
        numInputLayout = (TextInputLayout) findViewById(R.id.til_num);
        numEditText = (EditText) findViewById(R.id.num_editText);
        rewardDescZone = (LinearLayout) findViewById(R.id.rewardDesc_Zone);
        predictInputZone = (LinearLayout) findViewById(R.id.perdict_input_zone);
        predictZone = (LinearLayout) findViewById(R.id.perdict_zone);
        resultZone = (LinearLayout) findViewById(R.id.result_zone);
        resultZone1 = (LinearLayout) findViewById(R.id.result_zone1);
        resultZone2 = (LinearLayout) findViewById(R.id.result_zone2);
        chartTitleText = (TextView)findViewById(R.id.chart_layout_title);
        chartLayout = (View) findViewById(R.id.chart_layout);

        // getMap is called on the "mapS" extra with no check, so that extra must hold a
        // SerializableMap. bindViewData then runs before any chart work.
        mapData = ((SerializableMap)bundle.getSerializable("mapS")).getMap();
        bindViewData(mapData);

        // Chart: only shown for a verified bound electric number
        ArrayList<Map> electricList = new ArrayList();
        // The list starts empty, so with no cached "electricList" the loop does nothing and the
        // chart views are hidden below.
        ExtendedDataHolder prefs56 = ExtendedDataHolder.getInstance(RewardPointGoldTask1Activity.this);
        if (prefs56.hasExtra("electricList")) {
            electricList = (ArrayList<Map>) prefs56.getExtra("electricList", RewardPointGoldTask1Activity.this);
        }
        // Each entry must carry both electricNumber and verifiedLevel, or toString throws. The
        // first entry that matches this account and has level "1" starts the chart load and
        // returns early, skipping the two hide calls. A match with any other level keeps looking
        // and, if nothing else qualifies, falls through to hide the chart.
        for (int i = 0; i < electricList.size(); i++) {
            Map map = (Map) electricList.get(i);
            String ElectricNumber = map.get("electricNumber").toString();
            String verifiedLevel = map.get("verifiedLevel").toString();
            if (ElectricNumber.equals(electricNumber)) {
                if("1".equals(verifiedLevel)) {
                    loadChartData();
                    return;
                }
            }
        }

        // Reached only when no cached entry qualified, so the chart area and its title stay hidden
        // for this account.
        chartLayout.setVisibility(View.GONE);
        chartTitleText.setVisibility(View.GONE);
    }

    /**
     * Sets texts and zone visibility from the task map. The join, deal and canJoin values must be
     * Booleans, since the casts below unbox them and throw on anything else or on null.
     */
    private void bindViewData(Map mapData) {
        custNoText.setText(mapData.get("electricNumber").toString());
        taskTitleText.setText(mapData.get("title").toString());
        predictPowerText.setText(mapData.get("predictPower").toString());
        dueDayText.setText(mapData.get("billDate").toString());
        dueDayText.setTextSize(DisplayUtil.scaleTextSize(RewardPointGoldTask1Activity.this,16f));

        /* Step 1.判斷是否有參加活動 */
        boolean isJoin = (boolean)mapData.get("join");
        /* Step 2.判斷是否已結算，若尚未結算，會顯示狀態資訊 */
        boolean isDeal = (boolean)mapData.get("deal");
        boolean canJoin = (boolean)mapData.get("canJoin");

        /* Step 3.要參加活動  */
        predictInputZone.setVisibility(!isJoin?View.VISIBLE:View.GONE);
        /* Step 4.已參加活動，未公布結果  */
        predictZone.setVisibility(isJoin?View.VISIBLE:View.GONE);
        /* Step 5.已公布結果  */
        resultZone.setVisibility(isDeal?View.VISIBLE:View.GONE);

        /* Step 6.活動結束---如果沒參加又不能參加 */
        if(!isJoin && !canJoin) {
            predictInputZone.setVisibility(View.GONE);
            timeoutText.setVisibility(View.VISIBLE);
            timeoutText.setText(mapData.get("message").toString());

            // 訊息中的日期以醒目顏色標示
            String message = mapData.get("message").toString();
            // Only the first year/month/day date in the message is colored. The span range is
            // computed from the matched text: a 10-character match found at index 6 gets a span
            // from 6 to 16.
            String pattern = "(\\d{1,4})年(\\d{1,2})月(\\d{1,2})日";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(message);
            if (m.find()) {
                    int startIndex = message.indexOf(m.group());
                    int endIndex = startIndex + m.group().length();
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append(message);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));
                    ssb.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Spannable messageSpan = new SpannableString(ssb);
                    timeoutText.setText(messageSpan);
                    // The base text turns black while the date span keeps its own color. If
                    // nothing matches, the plain message set above stays in its default color.
                    timeoutText.setTextColor(android.graphics.Color.BLACK);
            }
        }

        /* Step 7.還沒參加活動：沒有去年度用電 */
        if(!isJoin && "".equals(mapData.get("lastYearKwh"))){
            predictInputZone.setVisibility(View.GONE);
            timeoutText.setVisibility(View.VISIBLE);
            timeoutText.setText("您尚無去年同期用電量，下期再來看看吧!");
            timeoutText.setTextColor(getResources().getColor(R.color.text_watermelon_v3));
        }

        /* Step 8.查結算結果 */
        if(isDeal){
            // The result fields need actullyPower, prizeText and goldPoint whenever deal is true.
            actualPowerText.setText(mapData.get("actullyPower").toString());
            resultNameText.setText(mapData.get("prizeText").toString());
            resultPointText.setText(mapData.get("goldPoint").toString()+" 金點");
            // Zero or empty gold points selects the failure panel; any other value selects the
            // reward panel. Exactly one of the two is visible.
            if("0".equals(mapData.get("goldPoint").toString()) || "".equals(mapData.get("goldPoint").toString())){
                resultZone1.setVisibility(View.VISIBLE);
                resultZone2.setVisibility(View.GONE);

                TextView resultdeal_textView_view = findViewById(R.id.result_zone1_textView);
                // Falls back to the built-in failure text when awardEligibilityMsg is absent or
                // empty.
                String awardEligibilityMsg = mapData.containsKey("awardEligibilityMsg")?mapData.get("awardEligibilityMsg").toString():"";
                resultdeal_textView_view.setText("".equals(awardEligibilityMsg)?"挑戰失敗，下次再努力!\n實際用電量高於預測用電量":awardEligibilityMsg);
            }else{
                resultZone2.setVisibility(View.VISIBLE);
                resultZone1.setVisibility(View.GONE);
            }
        }

        // Both texts are always filled, so timeLeft and dealDateText must exist even when their
        // views end up hidden.
        resultDueTimeText.setText("剩餘時間： "+mapData.get("timeLeft").toString());
        resultAnnTimeText.setText("結果將於"+mapData.get("dealDateText").toString()+"公布");

        // Remaining time shows only before joining and before settlement. The announcement time
        // shows only after joining and before settlement. For example, join=true and deal=false
        // shows only the announcement line.
        resultDueTimeText.setVisibility(isDeal || isJoin?View.GONE:View.VISIBLE);
        resultAnnTimeText.setVisibility(isDeal || !isJoin?View.GONE:View.VISIBLE);

        /* Step 9.未參加且已不能參加時，不顯示結果公布時間 */
        if(!isJoin && !canJoin){
            resultAnnTimeText.setVisibility(View.GONE);
        }

        // Shows the raw value even when it is empty, which then displays as just the unit.
        lastNumText.setText(mapData.get("lastYearKwh")+" 度");
        try{
            // The hint's upper bound is 95% of last year's usage, rounded up: 333 kWh gives
            // 316.35, which becomes 317. A non-numeric value is swallowed and leaves the layout's
            // default hint.
            if(!"".equals(mapData.get("lastYearKwh"))){
                double lastYearKwh = Double.valueOf(mapData.get("lastYearKwh").toString());
                double num = lastYearKwh*95.0/100.0;
                int num2 = (int) Math.ceil(num);
                String message = "請輸入介於20-"+num2+"之間的值";
                numInputLayout.setHint(message);
            }
        }catch(Exception e){}
    }

    /**
     * The dialog is not cancelable, so only its close button dismisses it. Its width is the
     * display width minus 40dp, and it is centered vertically.
     */
    public void showInfoDialog() {
        final Dialog infoDialog = new Dialog(RewardPointGoldTask1Activity.this, R.style.selectorDialog_v3);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setCancelable(false);
        infoDialog.setContentView(R.layout.layout_point_goldtask1_info_dialog);
        Window window = infoDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointGoldTask1Activity.this)- globalVariable56.dpToPx(RewardPointGoldTask1Activity.this,40f),
                WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout closeBtn = (LinearLayout) infoDialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
            });
        infoDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                showInfoDialog();
                break;
            case R.id.point_btn:
                // Starts the point list screen with an empty bundle, so no task data is passed to
                // it.
                Bundle bundle = new Bundle();
                Intent intent = new Intent(RewardPointGoldTask1Activity.this, RewardPointGoldTask1PointListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.add_btn:
                showConfirmDialog();
                break;
            case R.id.reward_btn:
                //切換文字資訊
                rewardDescZone.setVisibility(rewardDescZone.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
                downImageView.setImageResource(rewardDescZone.getVisibility()==View.GONE?R.drawable.icon_tiny_arrow_down_black_v3:R.drawable.icon_tiny_arrow_up_black_v3);
                break;
            case R.id.go_btn:
                // Opens infoUrl, as set in onCreate, with whatever app handles ACTION_VIEW for
                // that URI.
                Uri uri = Uri.parse(infoUrl).buildUpon().build();
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requests the comparison data for this account. chartLoading is set before the request and
     * cleared first thing in the callback, so the callback's dismiss check sees the chart load as
     * finished.
     */
    public final void loadChartData() {
        HashMap params = new HashMap();
        params.put("customNo", electricNumber);
        loadingDialog.show(); chartLoading = true;
        new RequestTask().execute(
                "POST",
                "api/mybill/graph/data",
                globalVariable56.getStringPreference("access_token", RewardPointGoldTask1Activity.this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        chartLoading = false;
                        getTag();
                        try {
                            // Code 1 means success, and data must hold both groups. Any other code
                            // shows the server message and leaves the chart empty.
                            int code = (int) response.get("code");
                            if(code == 1){
                                firstGroup = (ArrayList<Map>) ((Map) response.get("data")).get("firstGroup");
                                secondGroup = (ArrayList<Map>) ((Map) response.get("data")).get("secondGroup");
                                setupChartView();
                            }else{
                                globalVariable56.showSimpleErrorDialog(RewardPointGoldTask1Activity.this,response.get("message").toString());
                            }
                        } catch (Exception e) {
                            getTag(); Log.getStackTraceString(e);
                            // Skips the generic error dialog while the activity is finishing, so
                            // no dialog is shown for a closing window.
                            if (!isFinishing()) {
                                globalVariable56.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        if(!joinPending && !chartLoading){
                            getTag();
                            loadingDialog.dismiss();
                        }
                    }
                    @Override
                    public void loginTimeOut(Map response) {
                        // A login timeout only dismisses the dialog; no chart is drawn.
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Builds the two lines for the given key, using each row's index as x. Commas are stripped
     * before parsing, so "1,234" becomes 1234f. Rows whose text is exactly "0" are left out, which
     * leaves a gap in that line; "0.0" is still plotted. Each entry's data map carries its units
     * and color.
     */
    public final LineData buildChartDataSets(String key) {

        List<Entry> illegalEntries = new ArrayList<>();
        List<Entry> illegalEntries2 = new ArrayList<>();
        List<Entry> illegalEntries3 = new ArrayList<>();
        String unit56 = "度";
        for (int i = 0; i < firstGroup.size(); i++){
            Map dataMap = new HashMap();
            String dataString = ((Map) firstGroup.get(i)).get(key).toString();
            dataString = dataString.replaceAll(",","");
            // The first group uses a different unit only for totalCharge; for any other key, such
            // as totalKwh, it keeps the default unit.
            if(key.equals("totalCharge")){ unit56 = "元"; }
            dataMap.put("units", unit56);
            dataMap.put("dataColor", android.graphics.Color.rgb(10, 182, 139));
            if(!dataString.equals("0")){
                Entry illegalEntry = new Entry(i, Float.valueOf(dataString).floatValue());
                illegalEntry.setData(dataMap);
                illegalEntries.add(illegalEntry);
            }
        }

        for (int i = 0; i < secondGroup.size(); i++){
            Map dataMap = new HashMap();
            String dataString = ((Map) secondGroup.get(i)).get(key).toString();
            dataString = dataString.replaceAll(",","");
            dataMap.put("dataColor", android.graphics.Color.rgb(243, 208, 77));
            if (key.equals("totalCharge")) {
                dataMap.put("units", "元");
            } else {
                dataMap.put("units", "度");
            }
            if(!dataString.equals("0")){
                Entry illegalEntry = new Entry(i, Float.valueOf(dataString).floatValue());
                illegalEntry.setData(dataMap);
                illegalEntries2.add(illegalEntry);
            }
        }

        for (int i = 0; i < secondGroup.size(); i++) {
            float goalLineOffset=0;
            illegalEntries3.add(new Entry(i, goalLineOffset));
        }

        String firstYear = ((Map) firstGroup.get(firstGroup.size() - 1)).get("issueYM").toString().substring(0, 3);
        String secondYear = ((Map) secondGroup.get(secondGroup.size() - 1)).get("issueYM").toString().substring(0, 3);

        int unitColor = Color.rgb(10, 182, 139);
        // First line: the first group in green, with circles. Its highlight color is fully
        // transparent, so a tap shows the marker without drawing a highlight line.
        LineDataSet illegalDataSet3 = new LineDataSet(illegalEntries, "近一年");
        illegalDataSet3.setDrawValues(false);
        illegalDataSet3.setColor(unitColor);
        illegalDataSet3.setCircleColor(unitColor);
        illegalDataSet3.setValueTextColor(unitColor);
        illegalDataSet3.setCircleColorHole(unitColor);
        illegalDataSet3.setLineWidth(1.0f);
        illegalDataSet3.setCircleRadius(3.0f);
        illegalDataSet3.setDrawValues(false);
        illegalDataSet3.setDrawCircleHole(true);
        illegalDataSet3.setDrawCircles(true);
        illegalDataSet3.setValueTextSize(10);
        illegalDataSet3.setMode(LineDataSet.Mode.LINEAR);
        illegalDataSet3.setAxisDependency(YAxis.AxisDependency.LEFT);
        illegalDataSet3.setHighlightEnabled(true);
        illegalDataSet3.setHighLightColor(Color.argb(0,0,0,0));

        int unitColor2 = Color.rgb(243, 208, 77);
        String secondName = "近二年";
        // Second line: the second group in yellow, using the same transparent highlight so taps
        // only show the marker.
        LineDataSet illegalDataSet = new LineDataSet(illegalEntries2, secondName);
        illegalDataSet.setDrawValues(false);
        illegalDataSet.setColor(unitColor2);
        illegalDataSet.setCircleColor(unitColor2);
        illegalDataSet.setValueTextColor(unitColor2);
        illegalDataSet.setCircleColorHole(unitColor2);
        illegalDataSet.setDrawCircleHole(true);
        illegalDataSet.setCircleRadius(3.0f);
        illegalDataSet.setValueTextSize(10);
        illegalDataSet.setMode(LineDataSet.Mode.LINEAR);
        illegalDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        illegalDataSet.setHighlightEnabled(true);
        illegalDataSet.setHighLightColor(Color.argb(0,0,0,0));

        float goalLineWidth = 1f;
        int unitColor5 = Color.argb(0,243, 208, 77);
        LineDataSet illegalDataSet2 = new LineDataSet(illegalEntries3, "");
        illegalDataSet2.setDrawValues(false);
        illegalDataSet2.setColor(unitColor5);
        illegalDataSet2.setHighLightColor(unitColor5);
        illegalDataSet2.setCircleColor(unitColor5);
        illegalDataSet2.setValueTextColor(unitColor5);
        illegalDataSet2.setLineWidth(goalLineWidth);
        illegalDataSet2.setCircleRadius(0.0f);
        illegalDataSet2.setDrawValues(false);
        illegalDataSet2.setValueTextSize(10);
        illegalDataSet2.setMode(LineDataSet.Mode.LINEAR);
        illegalDataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
        illegalDataSet2.setHighlightEnabled(false); //顯示線上的資料

        // The first group is returned first, which fixes its draw and legend order ahead of the
        // second group.
        return new LineData(illegalDataSet3, illegalDataSet);
    }

    /**
     * Expects labels of the form "top\nbottom", as built in configureChart, where a 5-character
     * part holds a 3-character year followed by a 2-character month. It draws up to three rows,
     * each one text size below the last: the top year in green, the top month in black, and the
     * bottom year in yellow. For example, "11201\n11101" draws 112, 01 and 111, while "03\n03"
     * draws only 03. The bottom part's month is not drawn.
     */
    public class TwoLineXAxisRenderer extends XAxisRenderer {
        public TwoLineXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        public void drawLabel(Canvas c, String text, float x, float y, MPPointF anchor, float angleDegrees) {
            // A label without a newline would make index 1 below throw; configureChart's labels
            // always contain one.
            String[] y_dates = text.split("\n");
            String y_year_first = "";
            String y_year_second = "";
            String y_month_first = "";

            if (y_dates[0].length() == 5) {
                y_year_first = y_dates[0].substring(0,3);
                y_month_first = y_dates[0].substring(3,5);
            } else {
                y_year_first = "";
                y_month_first = y_dates[0];
            }

            if (y_dates[1].length() == 5) {
                y_year_second = y_dates[1].substring(0,3);
            }

            int yearColor = Color.rgb(10, 182, 139);
            mAxisLabelPaint.setColor(yearColor);
            Utils.drawXAxisValue(c, y_year_first, x, y, mAxisLabelPaint, anchor, angleDegrees);
            int monthColor = Color.rgb(0, 0, 0);
            mAxisLabelPaint.setColor(monthColor);
            Utils.drawXAxisValue(c, y_month_first, x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
            int year2Color = Color.rgb(243, 208, 77);
            mAxisLabelPaint.setColor(year2Color);
            Utils.drawXAxisValue(c, y_year_second, x, y+ (2 * mAxisLabelPaint.getTextSize()), mAxisLabelPaint, anchor, angleDegrees);
        }
    }

    /**
     * Resets the chart, styles the axes and legend, then installs the data, marker, labels and
     * renderer. It reads firstGroup and secondGroup, so it must run only after loadChartData has
     * filled them.
     */
    public final LineChart configureChart(LineChart illegalChart, String key) {
        illegalChart.setBackgroundColor(Color.WHITE);
        // Clears the previous data and zoom before the new data is set, so a repeated call starts
        // from a blank chart.
        illegalChart.clear();
        illegalChart.notifyDataSetChanged();
        illegalChart.fitScreen();
        illegalChart.invalidate();
        illegalChart.setDrawGridBackground(false);
        illegalChart.setScaleEnabled(false);
        // enable touch gestures
        illegalChart.setTouchEnabled(true);
        illegalChart.setDragEnabled(false);
        illegalChart.getAxisLeft().setDrawAxisLine(false);
        illegalChart.getAxisLeft().setDrawGridLines(true);
        illegalChart.getAxisLeft().setTextColor(Color.BLACK);
        // The left axis starts at 0 and keeps 20% headroom above the highest value.
        illegalChart.getAxisLeft().setSpaceTop(20f);
        illegalChart.getAxisLeft().setAxisMinimum(0f);

        illegalChart.getAxisRight().setDrawAxisLine(false);
        illegalChart.getAxisRight().setDrawGridLines(false);
        illegalChart.getAxisRight().setTextColor(android.graphics.Color.WHITE);
        illegalChart.getAxisRight().setEnabled(false);

        illegalChart.getXAxis().setDrawAxisLine(true);
        illegalChart.getXAxis().setTextColor(android.graphics.Color.BLACK);
        illegalChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        illegalChart.getXAxis().setDrawGridLines(false);
        illegalChart.getXAxis().setAxisLineColor(Color.rgb(222,222,222));

        Description description = new Description();
        description.setText("");
        description.setTextSize(10);
        description.setTextColor(Color.WHITE);
        illegalChart.setDescription(description);

        Legend l = illegalChart.getLegend();
        l.setTextColor(Color.BLACK);
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);

        // The extra bottom space leaves room for the three label rows drawn by
        // TwoLineXAxisRenderer.
        illegalChart.setExtraBottomOffset(30f);

        illegalChart.setData(buildChartDataSets(key));

        MarkerView mv = new EbillLineChartMarkerView(this);
        mv.setChartView(illegalChart); // For bounds control
        illegalChart.setMarker(mv); // Set the marker to the chart
        illegalChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) { }

            @Override
            public void onNothingSelected() {
                getTag();
            }
        });

        // A label shows full year-month values only when the first group's year changes; otherwise
        // it shows months only. For example, "11211","11212","11301" over "11111","11112","11201"
        // gives "11211\n11111", "12\n12" and "11301\n11201". A year change in the second group
        // alone does not show its year.
        final List<String> labels = new ArrayList<>();
        String lastYear = "";
        String lastYear2 = "";
        for (int i = 0; i < firstGroup.size(); i++) {
            String issuemont1 = ((Map) firstGroup.get(i)).get("issueYM").toString();
            String issuemont2 = ((Map) secondGroup.get(i)).get("issueYM").toString();
            if (!lastYear.equals(issuemont1.substring(0, 3))) {
                if (!lastYear2.equals(issuemont2.substring(0, 3))) {
                    labels.add(issuemont1 + "\n" + issuemont2);
                } else {
                    labels.add(issuemont1 + "\n" + issuemont2.substring(3, 5));
                }
                lastYear = issuemont1.substring(0, 3);
                lastYear2 = issuemont2.substring(0, 3);
            } else {
                labels.add(issuemont1.substring(3, 5) + "\n" + issuemont2.substring(3, 5));
            }
        }

        XAxis xAxis = illegalChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        // One label per point: granularity 1 and a label count equal to the group size.
        xAxis.setLabelCount(firstGroup.size(),false);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x is truncated to an int, and the modulo keeps any value inside the
                // label list.
                return labels.get((int) value % labels.size());
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        // The axis runs from 0 to size-1, matching the entry x values, so the first and last
        // points sit on the edges.
        illegalChart.getXAxis().setAxisMaximum(firstGroup.size()-1);
        illegalChart.getXAxis().setAxisMinimum(0f);
        // The renderer uses the left axis transformer, the same axis both datasets depend on.
        illegalChart.setXAxisRenderer(new TwoLineXAxisRenderer(illegalChart.getViewPortHandler(), illegalChart.getXAxis(), illegalChart.getTransformer(YAxis.AxisDependency.LEFT)));
        return illegalChart;
    }

    /**join submit*/
    public final void submitJoin() {
        // Shown here and dismissed at the end of onPostExecute or on login timeout.
        loadingDialog.show();

        HashMap params = new HashMap();
        params.put("token", token);
        params.put("period", period);
        params.put("electricNumber", electricNumber);
        // The prediction is sent exactly as typed; showConfirmDialog is the only check before this
        // call.
        params.put("predictPower", numEditText.getText().toString());

        String URL56 = "member/tppip/savepower/join";
        // The endpoint path is chosen by a resource boolean, so build configurations can switch
        // API versions without code changes.
        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            URL56 = "tppip/savepower/join";
        }

        new RequestTask().execute(
                "POST",
                URL56,
                globalVariable56.getStringPreference("access_token", RewardPointGoldTask1Activity.this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        try {
                            int code = (int) response.get("code");
                            // Codes 1 and 10000 both show the server message in a non-cancelable
                            // dialog whose OK button closes this screen. Any other code shows a
                            // simple error and keeps the screen open.
                            switch (code) {
                                case 1:
                                    final AlertDialog dialog56 =
                                            new AlertDialog.Builder(RewardPointGoldTask1Activity.this, R.style.errorDialog_v2).create();
                                    dialog56.setCancelable(false);
                                    dialog56.show();
                                    View view56 = RewardPointGoldTask1Activity.this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    dialog56.getWindow().setContentView(view56);
                                    TextView titleView = (TextView) view56.findViewById(R.id.msg_textView);
                                    titleView.setText(response.get("message").toString());
                                    LinearLayout okBtn = (LinearLayout) view56.findViewById(R.id.ok_btn);
                                    okBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog56.dismiss();
                                            finish();
                                        }
                                    });
                                    break;
                                case 10000:
                                    final AlertDialog dialog5656 =
                                            new AlertDialog.Builder(RewardPointGoldTask1Activity.this, R.style.errorDialog_v2).create();
                                    dialog5656.setCancelable(false);
                                    dialog5656.show();
                                    View view5656 = RewardPointGoldTask1Activity.this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                    dialog5656.getWindow().setContentView(view5656);
                                    TextView titleView5656 = (TextView) view5656.findViewById(R.id.msg_textView);
                                    titleView5656.setText(response.get("message").toString());
                                    LinearLayout okBtn5656 = (LinearLayout) view5656.findViewById(R.id.ok_btn);
                                    okBtn5656.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog5656.dismiss();
                                            finish();
                                        }
                                    });
                                    break;
                                default:
                                    globalVariable56.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, response.get("message").toString());
                                    break;
                            }
                        } catch (Exception e) {
                            globalVariable56.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                            getTag(); Log.getStackTraceString(e);
                        }
                        // Runs after both the success and the exception paths, so the loading
                        // dialog never outlives the response.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**show confirm Dialog*/
    public final void showConfirmDialog(){

        try{
            if(!"".equals(mapData.get("lastYearKwh"))) {
                int exchangeNum = 0;
                double lastYearKwh = Double.valueOf(mapData.get("lastYearKwh").toString());
                double num = lastYearKwh*95.0/100.0;
                double num2 = Math.ceil(num);
                exchangeNum = (int) num2;
                numInputLayout.setHint("20 ～ "+exchangeNum);
                // Empty or non-numeric input throws here, and the catch returns without any
                // message, so nothing happens on the tap.
                double amount = Double.valueOf(numEditText.getText().toString());
                BigDecimal bigDecimal = new BigDecimal(amount);
                BigDecimal bigDecimal2 = new BigDecimal(20);
                int compareResult = bigDecimal.compareTo(bigDecimal2);
                // With last year's usage at 200, the bound is ceil(190) = 190: 19.5 is rejected,
                // 20 and 190 are accepted, and 190.1 is rejected. The message prints the bound as
                // a double, for example 190.0.
                if (compareResult == -1) {
                    globalVariable56.showInputErrorWithFocus(numInputLayout, "本期用電量不正確，請輸入介於20-"+num2+"之間的值");
                    return;
                } else {
                    BigDecimal bigDecimal3 = new BigDecimal(num2);
                    int compareResult2 = bigDecimal.compareTo(bigDecimal3);
                    if (compareResult2 == 1) {
                        globalVariable56.showInputErrorWithFocus(numInputLayout, "本期用電量不正確，請輸入介於20-"+num2+"之間的值");
                        return;
                    }
                }
            }
        }catch(Exception e){
            return;
        }

        // Confirm again
        final AlertDialog dialog56 = new AlertDialog.Builder(RewardPointGoldTask1Activity.this, R.style.errorDialog_v2).create();
        dialog56.setCancelable(false);
        dialog56.show();

        View view56 = RewardPointGoldTask1Activity.this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        dialog56.getWindow().setContentView(view56);

        TextView titleView = (TextView) view56.findViewById(R.id.msg_textView);
        titleView.setText("下好離手，確定後就不能修改了唷!");

        LinearLayout okBtn = (LinearLayout) view56.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog56.dismiss();
                submitJoin();
            }
        });
        LinearLayout close_btn = (LinearLayout) view56.findViewById(R.id.close_btn);
        close_btn.setVisibility(View.VISIBLE);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog56.dismiss();
            }
        });
    }

    /**
     * Finds the chart and its labels inside the included chart layout and draws the usage
     * comparison with the totalKwh key, so both lines carry the kWh unit.
     */
    public void setupChartView() {
        View view = findViewById(R.id.chart_layout);
        LineChart lineChart = (LineChart) view.findViewById(R.id.line_Chart1);
        TextView chartViewTile = (TextView) view.findViewById(R.id.chartTitle_textView);
        TextView chartViewY = (TextView) view.findViewById(R.id.lineYasix_textView);

        // twin lines
        chartViewTile.setText("同期用電度數比較");
        chartViewY.setText("度");
        configureChart(lineChart, "totalKwh");
    }
}
