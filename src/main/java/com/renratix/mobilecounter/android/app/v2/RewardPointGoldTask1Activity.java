/*
 * Shows one power-saving task for a bound electricity number and lets the user submit a predicted
 * usage figure for it. onCreate lays out the screen. declare then reads the token, number and
 * period from the intent bundle and renders the task map passed as "mapS" through setData. It
 * requests graph data only when the bound number appears in the "electricList" held by
 * ExtendedDataHolder; the graph response fills firstGroupList and secondGroupList, which
 * setLineChart and getLineData read index by index to draw two lines over month labels painted by
 * CustomlineChartXAxisRenderer. The add button opens a confirmation dialog whose OK path runs
 * savepowerJoin, which checks the entered number against the task's lastYearKwh before posting it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BaseEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.chart.marker.EbillLineChartMarkerView;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardPointGoldTask1Activity extends BasicActivity implements
		View.OnClickListener {

	public GlobalVariable globalVariable;
	public Dialog progress_dialog;
	public Bundle bundle;
	/**
	 * Filled from the intent bundle in declare and sent as the token, period and electricNumber
	 * parameters of the task requests; the bound number also decides whether the chart is loaded.
	 */
	public String tppipToken = "";
	public String bindElectricNumber = "";
	public String bindPeriod = "";
	
	/**
	 * Task data rendered by setData; savepowerJoin reads its lastYearKwh to bound the user's
	 * input, and declare sets it during onCreate, before any button can be tapped.
	 */
	public Map<String, Object> queryDataMap;
	public ImageView back_btn;
	public ImageView info_btn;
	public ImageView point_btn;
	public ImageView resultType_imageView;
	public LinearLayout reward_btn;
	public LinearLayout add_btn;
	public Button go_btn;
	public TextView task_title_textView;
	public TextView custNo_textView;
	public TextView dueDay_textView;
	public TextView lastNum_textView;
	public TextView resultAnnTime_textView;
	public TextView resultDueTime_textView;
	public TextView resultName_textView;
	public TextView resultPoint_textView;
	public TextView predictPower_textView;
	public TextView actullyPower_textView;
	public TextView timeout_textView;
	public ImageView down_imageView;
	public TextInputLayout til_num;
	public EditText num_editText;
	public LinearLayout rewardDesc_Zone;
	public LinearLayout perdict_input_zone;
	public LinearLayout perdict_zone;
	public LinearLayout result_zone;
	
	// chart
    public boolean isLoadBill = false;
    /**
     * Set while the bill or chart request is in flight; those callbacks dismiss the shared
     * progress dialog only when both are false, so the request that finishes first leaves the
     * dialog up for the other.
     */
    public boolean isLoadChart = false;
    /**
     * Parallel series from the graph response: entry i of each list is drawn at x position i, so
     * secondGroupList must be at least as long as firstGroupList, and each item needs an issueYM
     * string of at least five characters plus the column being plotted.
     */
    public ArrayList<Map<String, Object>> firstGroupList;
    public ArrayList<Map<String, Object>> secondGroupList;
    public View chart_layout;
    public static final int ZERO = 0;
    private static final String TAG = RewardPointGoldTask1Activity.class.getSimpleName();

    /**
     * Page opened by the go button; onCreate replaces this initial value with the web link stored
     * under key "103".
     */
    public String webUrl_103 = "https://www.utility.example/tc/news_noclassify.aspx?mid=333";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android refuses
		// window features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_reward_point_gold_task1);

		// Must be set before declare, which reads the token, number, period and "mapS" extras from
		// it.
		bundle = this.getIntent().getExtras();
		declare();
		// Runs after declare because declare is what assigns globalVariable; the "" + prefix turns
		// a null link into the text "null" instead of leaving the field null.
		webUrl_103 = "" + globalVariable.getWebLink(this, "103");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.info_btn:		
			showInfoDialog();
			break;
		case R.id.point_btn:
			// This local Bundle shadows the field and is empty, so the point list screen receives
			// no extras.
			Bundle bundle = new Bundle();
			i = new Intent(this, RewardPointGoldTask1PointListActivity.class);
			i.putExtras(bundle);
			startActivity(i);
			break;
		case R.id.reward_btn:
			// Toggles the description zone; the icon line below reads the visibility just set, so
			// it must stay after this one, giving a down arrow when collapsed and an up arrow when
			// expanded.
			rewardDesc_Zone.setVisibility(rewardDesc_Zone.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
			down_imageView.setImageResource(rewardDesc_Zone.getVisibility()==View.GONE?R.drawable.icon_tiny_arrow_down_black:R.drawable.icon_tiny_arrow_up_black);				
			break;
		case R.id.go_btn:
			Uri uri = Uri.parse(webUrl_103).buildUpon().build();
			i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			break;
		case R.id.add_btn:
			// Only shows the confirmation; the join request itself is sent from that dialog's OK
			// button.
			savepowerJoinAlert();
			break;
		}
	}
	
	private void savepowerJoinAlert() {
	    // Confirmation dialog with a custom layout; setCancelable(false) makes back and outside
	    // taps do nothing, so only ok_btn or close_btn close it.
	    final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
	    alertDialog.setCancelable(false);
	    alertDialog.show();
	
	    LayoutInflater inflater2 = getLayoutInflater();
	    View dialog2 = inflater2.inflate(R.layout.layout_new_error_dialog, null);
	    // The dialog is shown before its window content is replaced, so the custom layout set here
	    // is what stays on screen.
	    alertDialog.getWindow().setContentView(dialog2);
	
	    TextView message = (TextView) dialog2.findViewById(R.id.msg_textView);
	    message.setText("下好離手，確定後就不能修改了唷!");
	    
	    LinearLayout ok_btn = (LinearLayout) dialog2.findViewById(R.id.ok_btn);
	    ok_btn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Dismissed first so that when savepowerJoin rejects the input and returns early,
	            // the user is back on the form with the error shown on til_num.
	            alertDialog.dismiss();
	            savepowerJoin();
	        }
	    });
	    LinearLayout close_btn = (LinearLayout) dialog2.findViewById(R.id.close_btn);
	    close_btn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            alertDialog.dismiss();
	        }
	    });
	}

	private void declare() {
		// The application object is cast to GlobalVariable; every later dialog, preference and
		// link helper call goes through this reference.
		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

		// Any of these is null when its extra is absent; they are passed on unchecked into request
		// parameters and the comparison below, where a null number simply matches nothing.
		tppipToken = bundle.getString("tppipToken");
		bindElectricNumber = bundle.getString("bindElectricNumber");
		bindPeriod = bundle.getString("bindPeriod");
		
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		info_btn = (ImageView) findViewById(R.id.info_btn);
		info_btn.setOnClickListener(this);
		point_btn = (ImageView) findViewById(R.id.point_btn);
		point_btn.setOnClickListener(this);
		reward_btn = (LinearLayout) findViewById(R.id.reward_btn);
		reward_btn.setOnClickListener(this);
		add_btn = (LinearLayout) findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);
		go_btn = (Button) findViewById(R.id.go_btn);
		go_btn.setOnClickListener(this);
		
		task_title_textView = (TextView) findViewById(R.id.task_title_textView);
		custNo_textView = (TextView) findViewById(R.id.custNo_textView);
		dueDay_textView = (TextView) findViewById(R.id.dueDay_textView);
		lastNum_textView = (TextView) findViewById(R.id.lastNum_textView);
		resultAnnTime_textView = (TextView) findViewById(R.id.resultAnnTime_textView);
		resultDueTime_textView = (TextView) findViewById(R.id.resultDueTime_textView);
		resultName_textView = (TextView) findViewById(R.id.resultName_textView);
		resultPoint_textView = (TextView) findViewById(R.id.resultPoint_textView);
		predictPower_textView = (TextView) findViewById(R.id.predictPower_textView);
		actullyPower_textView = (TextView) findViewById(R.id.actullyPower_textView);
		timeout_textView = (TextView) findViewById(R.id.timeout_textView);
		down_imageView = (ImageView) findViewById(R.id.down_imageView);
		
		this.til_num = (TextInputLayout) findViewById(R.id.til_num);
		this.num_editText = (EditText) findViewById(R.id.num_editText);
		
		rewardDesc_Zone = (LinearLayout) findViewById(R.id.rewardDesc_Zone);
		perdict_input_zone = (LinearLayout) findViewById(R.id.perdict_input_zone);
		perdict_zone = (LinearLayout) findViewById(R.id.perdict_zone);
		result_zone = (LinearLayout) findViewById(R.id.result_zone);

		// The "mapS" extra must be a SerializableMap; its map is rendered at once, and setData
		// throws when a key it reads is missing, which aborts onCreate.
		queryDataMap = (Map<String, Object>) ((SerializableMap)bundle.getSerializable("mapS")).getMap();
        setData(queryDataMap);
        
        // chart
        chart_layout = (View) findViewById(R.id.chart_layout);
		// Starts empty so that, when the holder has no "electricList", the loop finds nothing and
		// the chart is hidden.
		ArrayList<Map<String, String>> getExtra = new ArrayList<Map<String, String>>();
		ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
		if (extendedDataHolder.hasExtra("electricList")) {
			getExtra = (ArrayList<Map<String, String>>)extendedDataHolder.getExtra("electricList", this);
		}
		boolean isHave = false;
		for(int i=0;i<getExtra.size();i++){
			// Each cached entry must carry an "electricNumber" value; the chart is requested only
			// when one of them equals the bound number.
			if(getExtra.get(i).get("electricNumber").toString().equals(bindElectricNumber)){
				isHave = true;
				break;
			}
		}
		if(isHave){
			getGraphData();
		} else {
			chart_layout.setVisibility(View.GONE);
		}
	}

	// Chart
	private void getGraphData() {
		// Requests the two comparison series for the bound number; the response handler fills
		// firstGroupList and secondGroupList and only then draws the chart, so setChartInfo
		// depends on this callback having run.
		Map<String, String> params = new HashMap<>();
		params.put("customNo", bindElectricNumber);

		progress_dialog.show();
		// Set before the request starts so that a bill callback finishing first leaves the
		// progress dialog open.
		isLoadChart = true;
		new RequestTask().execute("POST",
				"api/mybill/graph/data",
				globalVariable.getStringPreference("access_token", this),
				params, getApplicationContext(),
				new RequestTaskHandler() {
			@Override
			public void onPostExecute(Map<String, Object> result) {
                
				isLoadChart = false;
				try {
					// A code of 1 marks success; any other code shows the server's message. A
					// missing code or data key, or chart data that fails to parse while drawing,
					// throws into the catch below.
					if ((Integer) result.get("code") == 1) {
						Map<String, Object> resultData = (Map<String, Object>) result.get("data");
						firstGroupList = (ArrayList<Map<String, Object>>) resultData.get("firstGroup");
						secondGroupList = (ArrayList<Map<String, Object>>) resultData.get("secondGroup");
						setChartInfo();
					} else {
						globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, result.get("message").toString());
					}
				}catch(Exception e){
					Log.getStackTraceString(e);
					// No error dialog is shown once the activity is finishing.
					if(!isFinishing()){
						globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this,
								getResources().getString(R.string.system_alert_dialog_error_title));
					}
				}

				if(!isLoadBill && !isLoadChart){
					progress_dialog.dismiss();
				}
			}

			@Override
			public void loginTimeOut(Map<String, Object> result) {
				progress_dialog.dismiss();
			}
					});

	}

	public void setChartInfo(){

		View chartView = findViewById(R.id.chart_layout);
        // Looks the chart up inside chart_layout and plots the "totalKwh" column, so getLineData
        // tags its values with the 度 unit rather than 元.
        final LineChart lineChart = (LineChart) chartView.findViewById(R.id.line_Chart1);
        TextView chartTitle_textView = (TextView) chartView.findViewById(R.id.chartTitle_textView);
        TextView lineYasix_textView = (TextView) chartView.findViewById(R.id.lineYasix_textView);

        chartTitle_textView.setText("同期用電度數比較");
        lineYasix_textView.setText("度");

        setLineChart(lineChart, "totalKwh");
	}

	// 以三種顏色分行繪製X軸標籤：近一年的年份、月份、近二年的年份
	public class CustomlineChartXAxisRenderer extends XAxisRenderer {

		/**
		 * Installed by setLineChart with the left-axis transformer; the base renderer still
		 * positions every label, and this subclass only changes how each label's text is split and
		 * coloured.
		 */
		public CustomlineChartXAxisRenderer(
				ViewPortHandler viewPortHandler,
				XAxis xAxis, Transformer trans) {
			super(viewPortHandler, xAxis, trans);
		}

		@Override
		public void drawLabel(
				Canvas c, String formattedLabel,
				float x, float y, MPPointF anchor,
				float angleDegrees) {

			// Expects labels built by setLineChart, which join two parts with a newline; a
			// five-character part is read as a three-digit year plus a two-digit month. For
			// "11201\n11101" the rows are "112", "01" and "111"; for "02\n02" only the middle row
			// shows "02" and the other two are empty.
			String[] tmp = formattedLabel.split("\n");
			String test = "";
			String test2 = "";
			String test3 = "";
			if(tmp[0].length() == 5){
				test = tmp[0].substring(0, 3);
				test2 = tmp[0].substring(3, 5);
			}else{
				test2 = tmp[0];
			}

			if(tmp[1].length() == 5){
				test3 = tmp[1].substring(0, 3);
			}

			// Each row is drawn one text height below the previous one, and the row colours match
			// the first and second data sets, so each year sits in its own series' colour.
			mAxisLabelPaint.setColor(Color.rgb(10, 182, 139));
			Utils.drawXAxisValue(c, test, x, y,
					mAxisLabelPaint, anchor, angleDegrees);

			mAxisLabelPaint.setColor(Color.rgb(0, 0, 0));
			Utils.drawXAxisValue(c, test2, x,
					y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint,
					anchor, angleDegrees);

			mAxisLabelPaint.setColor(Color.rgb(243, 208, 77));
			Utils.drawXAxisValue(c, test3, x,
					y + mAxisLabelPaint.getTextSize() * 2, mAxisLabelPaint,
					anchor, angleDegrees);
		}
	}

	// 設置Line Chart
	private LineChart setLineChart(LineChart tempLineChart, String showColum) {

		// 設置折線圖背景為白色
		tempLineChart.setBackgroundColor(Color.WHITE);

		// Clears previous data and zoom before reconfiguring, so a repeated call starts from an
		// empty chart instead of mixing in old entries.
		tempLineChart.clear();
        tempLineChart.notifyDataSetChanged(); // let the chart know it's data has changed
        tempLineChart.fitScreen();
		tempLineChart.invalidate(); // refresh

		// 無背景網絡
		tempLineChart.setDrawGridBackground(false);
		// 設置的手指能否對折線圖放大、縮小、範圍
		tempLineChart.setScaleEnabled(false);
		// 設置是否可以觸摸
		tempLineChart.setTouchEnabled(true);
		// With scaling and dragging off, touches still select values so the marker can appear, but
		// the view never pans away from the fixed 0 to size-1 range.
		tempLineChart.setDragEnabled(false); // false 為不可拖動

		// 得到左邊的軸線
		tempLineChart.getAxisLeft().setDrawAxisLine(false);
		tempLineChart.getAxisLeft().setDrawGridLines(true);
		tempLineChart.getAxisLeft().setTextColor(Color.BLACK);
		tempLineChart.getAxisLeft().setSpaceTop(20f);
		// Zero floor with 20 percent headroom above the highest point; values skipped for being
		// zero never pull the axis down.
		tempLineChart.getAxisLeft().setAxisMinimum(0);
		// 右邊的軸線
		tempLineChart.getAxisRight().setDrawAxisLine(false);
		tempLineChart.getAxisRight().setDrawGridLines(false);
		tempLineChart.getAxisRight().setTextColor(Color.WHITE);
		// Only the left axis is shown; both plotted data sets depend on it.
		tempLineChart.getAxisRight().setEnabled(false);

		// X軸
		tempLineChart.getXAxis().setDrawAxisLine(true);
		tempLineChart.getXAxis().setTextColor(Color.BLACK);
		tempLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        tempLineChart.getXAxis().setDrawGridLines(false);
		tempLineChart.getXAxis().setAxisLineColor(Color.rgb(222, 222, 222));

		// 設置的折線圖描述
		Description description = new Description();
		description.setText("");
		description.setTextSize(10f);
		description.setTextColor(Color.WHITE);
		tempLineChart.setDescription(description); // 設置的折線圖描述

		// 得到表的注釋
		Legend mLegend = tempLineChart.getLegend();
		mLegend.setTextColor(Color.BLACK);
		mLegend.setForm(Legend.LegendForm.CIRCLE);
		mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		// The extra bottom offset of 30 leaves room for the second and third label rows drawn by
		// the custom renderer.
		tempLineChart.setExtraBottomOffset(30);

		// Entries are built before the labels; both steps read firstGroupList, so it must already
		// be filled.
		LineData lineData = getLineData(showColum);
		tempLineChart.setData(lineData);

		// Shows the tapped entry's value; each entry carries the data map built in getLineData.
		MarkerView markerView = new EbillLineChartMarkerView(this);
		markerView.setChartView(tempLineChart);
		tempLineChart.setMarker(markerView);

		final List<String> xAxisValues = new ArrayList<String>();
		String oldStr = "";
		String oldStrSecond = "";
		// A full five-character label is written only when the first series' year changes;
		// otherwise both parts shrink to their two-digit month. With first issueYM 11211, 11212,
		// 11301 and second 11111, 11112, 11201: i=0 gives "11211\n11111", i=1 keeps year 112 and
		// gives "12\n12", and i=2 changes to 113 while 112 differs from 111, giving
		// "11301\n11201". Had the second year not changed, the lower part would be only its month.
		for (int i = 0; i < firstGroupList.size(); i++) {
			String str = firstGroupList.get(i).get("issueYM").toString();
			String secondStr = secondGroupList.get(i).get("issueYM").toString();
			if (!oldStr.equals(str.substring(0, 3))) {
				if (!oldStrSecond.equals(secondStr.substring(0, 3))) {
					xAxisValues.add(str + "\n" + secondStr);
				} else {
					xAxisValues.add(str + "\n" + secondStr.substring(3, 5));
				}

				oldStr = str.substring(0, 3);
				oldStrSecond = secondStr.substring(0, 3);
			} else {
				xAxisValues.add(str.substring(3, 5) + "\n"
						+ secondStr.substring(3, 5));
			}
		}

		XAxis xAxis = tempLineChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		// Granularity 1 with a label count equal to the entry count puts one label per index;
		// force is false, so the library may still drop labels that do not fit.
		xAxis.setGranularity(1f);
        xAxis.setLabelCount(firstGroupList.size(), false);
		xAxis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {
                // The position is truncated to a list index; the modulo folds any position past
                // the end back into the list, e.g. 12 with 12 labels maps to 0.
                int intValue = (int) value; // "value" represents the position of the label on the axis (x or y)
                return xAxisValues.get(intValue%xAxisValues.size());
            }
			@Override
			public int getDecimalDigits() {
			    return 0;
			}
		});
		// Fixing the range to 0..size-1 keeps each index aligned with its label even where a
		// series has a gap from a skipped zero.
		tempLineChart.getXAxis().setAxisMaximum(firstGroupList.size() - 1);
		tempLineChart.getXAxis().setAxisMinimum(0f);
		tempLineChart.setXAxisRenderer(
				new CustomlineChartXAxisRenderer(tempLineChart
						.getViewPortHandler(), tempLineChart
						.getXAxis(), tempLineChart
						.getTransformer(YAxis.AxisDependency.LEFT)));

		tempLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				
			}
			
			@Override
			public void onNothingSelected() {
			}
		});

		return tempLineChart;
	}

	// get line data
	private LineData getLineData(String showText) {
		// Converts each group row into an Entry at x = i after stripping thousands separators, so
		// "1,234" becomes 1234f. A value of exactly "0" adds no entry, leaving a gap in the line
		// instead of a drop to zero; other non-numeric text throws NumberFormatException, which
		// reaches the graph callback's catch.
		List<Entry> listY = new ArrayList<Entry>();
		for (int i = 0; i < firstGroupList.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();

			String count = firstGroupList.get(i).get(showText).toString().replaceAll(",", "");
			// Unit and series colour travel with the entry as its data map; "totalCharge" gets 元
			// and any other column gets 度.
			item.put("units", showText.equals("totalCharge") ? "元" : "度");
			item.put("dataColor", Color.rgb(10, 182, 139));

			if (!count.equals("0")) {
				BaseEntry baseEntry = new Entry(i, Float.valueOf(count));
				baseEntry.setData(item);
				listY.add((Entry) baseEntry);
			}
		}

        List<Entry> listY2 = new ArrayList<Entry>();

		for (int i = 0; i < secondGroupList.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();

			String count = secondGroupList.get(i).get(showText).toString().replaceAll(",", "");

			item.put("dataColor", Color.rgb(243, 208, 77));
			item.put("units", showText.equals("totalCharge") ? "元" : "度");

			if (!count.equals("0")) {
				BaseEntry baseEntry = new Entry(i, Float.valueOf(count));
				baseEntry.setData(item);
				listY2.add((Entry) baseEntry);
			}
		}
		List<Entry> listY3 = new ArrayList<Entry>();
		for (int i = 0; i < secondGroupList.size(); i++) {
			BaseEntry entry = new Entry(i, 0f);
			listY3.add((Entry) entry);
		}

		String a = firstGroupList.get(firstGroupList.size()-1).get("issueYM").toString().substring(0, 3);
		String b = secondGroupList.get(secondGroupList.size()-1).get("issueYM").toString().substring(0, 3);

		// y軸的數據集合
		LineDataSet lineDataSet1 = new LineDataSet(listY, "近一年");
		lineDataSet1.setDrawValues(false);
		lineDataSet1.setColor(Color.rgb(10, 182, 139));
		lineDataSet1.setCircleColor(Color.rgb(10, 182, 139));
		lineDataSet1.setValueTextColor(Color.rgb(10, 182, 139));
		lineDataSet1.setCircleColorHole(Color.rgb(10, 182, 139));
		lineDataSet1.setLineWidth(1f);
		lineDataSet1.setCircleRadius(3f);
		lineDataSet1.setDrawValues(false);
		lineDataSet1.setDrawCircleHole(true);
		lineDataSet1.setDrawCircles(true);
		lineDataSet1.setValueTextSize(10f);
		lineDataSet1.setMode(LineDataSet.Mode.LINEAR);

		lineDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSet1.setHighlightEnabled(true);
		// Highlighting stays enabled so a tap selects an entry for the marker, while the fully
		// transparent highlight colour hides the crosshair lines.
		lineDataSet1.setHighLightColor(Color.argb(0, 0, 0, 0));

		// y軸的數據集合
		LineDataSet lineDataSet2 = new LineDataSet(listY2, "近二年");
		lineDataSet2.setDrawValues(false);
		lineDataSet2.setColor(Color.rgb(243, 208, 77));
		lineDataSet2.setCircleColor(Color.rgb(243, 208, 77));
		lineDataSet2.setValueTextColor(Color.rgb(243, 208, 77));
		lineDataSet2.setCircleColorHole(Color.rgb(243, 208, 77));
		lineDataSet2.setCircleRadius(3f);
		lineDataSet2.setDrawCircleHole(true);
		lineDataSet2.setValueTextSize(10f);
		lineDataSet2.setMode(LineDataSet.Mode.LINEAR);

		lineDataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSet2.setHighlightEnabled(true);
		lineDataSet2.setHighLightColor(Color.argb(0, 0, 0, 0));

		// y軸的數據集合
		LineDataSet lineDataSet3 = new LineDataSet(listY3, "");
		lineDataSet3.setDrawValues(false);
		lineDataSet3.setColor(Color.argb(0, 243, 208, 77));
		lineDataSet3.setHighLightColor(Color.argb(0, 243, 208, 77));
		lineDataSet3.setCircleColor(Color.argb(0, 243, 208, 77));
		lineDataSet3.setValueTextColor(Color.argb(0, 243, 208, 77));
		lineDataSet3.setLineWidth(1f);
		lineDataSet3.setCircleRadius(0f);
		lineDataSet3.setDrawValues(false);
		lineDataSet3.setValueTextSize(10f);
		lineDataSet3.setMode(LineDataSet.Mode.LINEAR);

		lineDataSet3.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSet3.setHighlightEnabled(false);

		// The chart shows the recent-year set in green and the previous-year set in yellow, the
		// same colours the axis renderer uses for their year rows.
		LineData lineData  = new LineData(lineDataSet1,lineDataSet2);

		return lineData;

	}

	private void getBillInfoData() {
		isLoadBill = true;
		progress_dialog.show();
		Map<String, String> params = new HashMap<>();
		params.put("electricNumber", bindElectricNumber);
		new RequestTask().execute("POST",
				"member/tppip/elec/info",
				globalVariable.getStringPreference("access_token", this), params, getApplicationContext(),
				new RequestTaskHandler() {
					@Override
					public void onPostExecute(Map<String, Object> result) {
						try {
							if ((Integer) result.get("code") == 1) {
								Map<String, Object> resultData = (Map<String, Object>) result.get("data");
								lastNum_textView.setText(resultData.get("lastYearKwh") + " 度");
								if (!"".equals(resultData.get("lastYearKwh"))) {
									// 上限為去年度數的九成
									int maxNum = Integer.parseInt(resultData.get("lastYearKwh").toString()) * 9 / 10;
									til_num.setHint("20 ～ " + maxNum);
								}
							} else {
								globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, result.get("message").toString());
							}
						} catch (Exception e) {
							globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this,
									getResources().getString(R.string.system_alert_dialog_error_title));
							Log.getStackTraceString(e);
						}
						if (!isLoadBill && !isLoadChart) {
							progress_dialog.dismiss();
						}
					}

					@Override
					public void loginTimeOut(Map<String, Object> result) {
						progress_dialog.dismiss();
					}
				});
	}

	/**
	 * Re-queries the task for the token, period and number and re-renders it through setData,
	 * replacing queryDataMap; the chart check below runs at once, without waiting for this
	 * response.
	 */
	private void getSavepowerData() {
		progress_dialog.show();
		Map<String, String> params = new HashMap<>();
		params.put("token", tppipToken);
		params.put("period", bindPeriod);
		params.put("electricNumber", bindElectricNumber);
		new RequestTask().execute("POST",
				"member/tppip/savepower/query",
				globalVariable.getStringPreference("access_token", this), params, getApplicationContext(),
				new RequestTaskHandler() {
					@Override
					public void onPostExecute(Map<String, Object> result) {
						try {
							if ((Integer) result.get("code") == 1) {
								queryDataMap = (Map<String, Object>) result.get("data");
								setData(queryDataMap);
							} else {
								globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, result.get("message").toString());
							}
						} catch (Exception e) {
							globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
							Log.getStackTraceString(e);
						}
						progress_dialog.dismiss();
					}

					@Override
					public void loginTimeOut(Map<String, Object> result) {
						progress_dialog.dismiss();
					}
				});
		ArrayList<Map<String, String>> getExtra = new ArrayList<Map<String, String>>();
		ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
		if (extendedDataHolder.hasExtra("electricList")) {
			getExtra = (ArrayList<Map<String, String>>)extendedDataHolder.getExtra("electricList", this);
		}
		boolean isHave = false;
		for(int i=0;i<getExtra.size();i++){
			if(getExtra.get(i).get("electricNumber").toString().equals(bindElectricNumber)){
				isHave = true;
				break;
			}
		}
		if(isHave){
			getGraphData();
		} else {
			chart_layout.setVisibility(View.GONE);
		}
	}

	private void savepowerJoin() {
		try {
			// Bounds apply only when lastYearKwh is present: the upper limit is 95 percent rounded
			// up, e.g. 1000 gives 950 and 333 gives 316.35 rounded to 317. Empty or non-numeric
			// input, or a missing lastYearKwh, throws and the method returns with no request and
			// no message.
			if (!"".equals(queryDataMap.get("lastYearKwh"))) {
				double lastYearKwh = Double.valueOf(queryDataMap.get("lastYearKwh").toString());
				double tomparsion = Math.ceil(lastYearKwh * 95 / 100);
				this.til_num.setHint("20 ～ " + (int) tomparsion);
				
				double num = Double.valueOf(num_editText.getText().toString());
				// BigDecimal.compareTo returns -1, 0 or 1, so -1 means below 20 and 1 means above
				// the limit; both bounds themselves are accepted.
				if (new BigDecimal(num).compareTo(new BigDecimal(20)) == -1) {
					globalVariable.showInputErrorWithFocus(til_num, "請輸入20~" + tomparsion + "度");
					return;
				}
				if (new BigDecimal(num).compareTo(new BigDecimal(tomparsion)) == 1) {
					globalVariable.showInputErrorWithFocus(til_num, "請輸入20~" + tomparsion + "度");
					return;
				}
			}
		} catch (Exception e) {
			return;
		}
		progress_dialog.show();
		Map<String, String> params = new HashMap<>();
		params.put("token", tppipToken);
		params.put("period", bindPeriod);
		params.put("electricNumber", bindElectricNumber);
		// The typed text is sent, not the parsed double; when lastYearKwh is empty no bound was
		// checked and the text goes as entered.
		params.put("predictPower", num_editText.getText().toString());
		new RequestTask().execute("POST",
				"member/tppip/savepower/join",
				globalVariable.getStringPreference("access_token", this), params, getApplicationContext(),
				new RequestTaskHandler() {
			@Override
			public void onPostExecute(Map<String, Object> result) {
				try {
					// On success a non-cancelable dialog shows the server's message and its OK
					// button closes this screen; the progress dialog is dismissed just after it
					// appears.
					if ((Integer) result.get("code") == 1) {
						AlertDialog alertDialog = new AlertDialog.Builder(RewardPointGoldTask1Activity.this, R.style.errorDialog_v2).create();
						alertDialog.setCancelable(false);
						alertDialog.show();

						LayoutInflater inflater = getLayoutInflater();
						View dialog = inflater.inflate(R.layout.layout_new_error_dialog, null);

						alertDialog.getWindow().setContentView(dialog);

						TextView msg_textView = (TextView) dialog.findViewById(R.id.msg_textView);
						msg_textView.setText(result.get("message").toString());

						LinearLayout ok_btn = (LinearLayout) dialog.findViewById(R.id.ok_btn);
						ok_btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								finish();
							}
						});
					} else {
						globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this, result.get("message").toString());
					}
				} catch (Exception e) {
					Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(RewardPointGoldTask1Activity.this,
							getResources().getString(R.string.system_alert_dialog_error_title));
				}
				progress_dialog.dismiss();
			}

			@Override
			public void loginTimeOut(Map<String, Object> result) {
				progress_dialog.dismiss();
			}
		});
	}

	private void setData(Map<String, Object> data) {
		// Every key read here must be present, and join, deal and canJoin must be Booleans, or the
		// call throws; only the hint step at the end is guarded.
		custNo_textView.setText(data.get("electricNumber").toString());
		task_title_textView.setText(data.get("title").toString());
		predictPower_textView.setText(data.get("predictPower").toString());
		dueDay_textView.setText(data.get("billDate").toString());
		boolean join = (Boolean)data.get("join");
		boolean deal = (Boolean)data.get("deal");
		boolean canJoin = (Boolean)data.get("canJoin");
		// Not yet joined shows the input zone, joined shows the submitted prediction, and a
		// settled deal adds the result zone. When the user has neither joined nor can join, the
		// input is replaced by the server's message in timeout_textView.
		this.perdict_input_zone.setVisibility(join ? View.GONE : View.VISIBLE);
		this.perdict_zone.setVisibility(join ? View.VISIBLE : View.GONE);
		this.result_zone.setVisibility(deal ? View.VISIBLE : View.GONE);
		if (!join && !canJoin) {
			this.perdict_input_zone.setVisibility(View.GONE);
			timeout_textView.setVisibility(View.VISIBLE);
			this.timeout_textView.setText(data.get("message").toString());
		}
		if (deal) {
			this.actullyPower_textView.setText(data.get("actullyPower").toString());
			this.resultName_textView.setText(data.get("prizeText").toString());
			this.resultPoint_textView.setText(data.get("goldPoint").toString() + " 金點");
		}
		this.resultDueTime_textView
				.setText("剩餘時間： " + data.get("timeLeft").toString());
		this.resultAnnTime_textView
				.setText("結果將於" + data.get("dealDateText").toString() + "公布");
		// The remaining-time line shows only before joining and before a result; the announcement
		// line shows only after joining and before a result.
		this.resultDueTime_textView.setVisibility(deal || join ? View.GONE : View.VISIBLE);
		this.resultAnnTime_textView.setVisibility(deal ? View.GONE : (join ? View.VISIBLE : View.GONE));
		if (!join && !canJoin) {
			this.resultAnnTime_textView.setVisibility(View.GONE);
		}
		lastNum_textView.setText(data.get("lastYearKwh") + " 度");
		try {
			// Uses the same 95 percent rounded-up limit that savepowerJoin checks, so hint and
			// validation agree, e.g. 1000 gives "20 ～ 950"; an unparsable value leaves the hint
			// unchanged.
			if (!"".equals(data.get("lastYearKwh"))) {
				double lastYearKwh = Double.valueOf(data.get("lastYearKwh").toString());
				double tomparsion = Math.ceil(lastYearKwh * 95 / 100);
				this.til_num.setHint("20 ～ " + (int) tomparsion);
			}
		} catch (Exception e) {
		}
	}

		public void showInfoDialog() {

		// Not cancelable, so the back key does not close it; only close_btn dismisses it.
		final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_point_goldtask1_info_dialog);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
		// Width is the display width minus 40dp, height wraps the content, and the window is
		// centred by the gravity set above.
		window.setLayout( GlobalVariable.getDisplayWidth(this) -  globalVariable.dpToPx(this,40f), ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	
}
