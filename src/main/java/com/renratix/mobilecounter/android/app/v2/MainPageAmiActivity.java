/*
 * Shows a landscape line chart of the previous day's 15-minute electricity readings for the
 * signed-in user. onCreate sets up the views and calls getAmiData. getAmiData sets queryDate to
 * yesterday, posts to the api/ami endpoint, and passes the response's data map to setLineChart.
 * setLineChart styles the chart, builds the legend and wires the seek bar, then calls getLineData
 * to turn the rows into one data set per run of equal time-slot codes. queryDate must be set
 * before setLineChart runs, because the legend label is read from it. The response row maps gain
 * "units" and "isOOP" keys that later code reads back through Entry.getData().
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.chart.MyLineChart;
import com.renratix.mobilecounter.android.app.chart.marker.DetailsMarkerView;
import com.renratix.mobilecounter.android.app.chart.marker.RoundMarker;
import com.renratix.mobilecounter.android.app.chart.render.LineChartRenderer4HomeAmi;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import com.github.mikephil.charting.highlight.Highlight;

import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每日用電管理圖
 */
public class MainPageAmiActivity extends BasicActivity implements
		View.OnClickListener {

	private final static String TAG = MainPageAmiActivity.class.getSimpleName();

	// 離峰
	public int offPeakKwhColor = Color.argb(255, 146, 222, 139);
	// 半尖峰
	public int halfPeakKwhColor = Color.rgb(254, 151, 0);
	// 週六半尖峰
	public int satPeakKwhColor = Color.rgb(255, 108, 0);
	// 尖峰
	public int peakTimeKwhColor = Color.rgb(255, 192, 100);
	//軸線
	public int asixColor=Color.argb(255,2,129,116);
	//約定契約線
	public int contractColor=Color.rgb(2,129,116);

	/**
	 * Set by setQueryDate before each request. setLineChart reads substring(6,8) from it, so it
	 * must hold at least eight characters by the time a chart is drawn.
	 */
	public String queryDate = ""; // yyyyMMdd
	/**
	 * White grid lines for the left axis, set in setLineChart.
	 */
	public int gridColor=Color.rgb(255,255,255);

	/**
	 * Extras of the launching intent, captured in onCreate.
	 */
	public Bundle bundle;
	public static final int DEFAULT_CODE = 0;
	public TextView title_textView, lineXasix_textView, lineYasix_textView;
	/**
	 * Scrolls the fixed-width chart window. setLineChart sets its range from the row count and the
	 * visible-point count.
	 */
	public SeekBar sb_normal;
	/**
	 * Assigned in setLineChart rather than onCreate, so it stays null until the first successful
	 * response is charted.
	 */
	public MyLineChart lineChart;
	
	/**
	 * Shown when a request starts and dismissed in both the result callback and the login-timeout
	 * callback.
	 */
	public Dialog progress_dialog;
	public ImageView back_btn;
	public GlobalVariable globalVariable;

	/**
	 * Only the back button is handled, and it closes the activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main_ami_landscape);
		// 取得intent的參數
		bundle = this.getIntent().getExtras();

		globalVariable = (GlobalVariable) getApplicationContext();
		back_btn=(ImageView) findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(this);
		// The current field value is handed in and the returned dialog replaces it. The dialog
		// must exist before getAmiData calls show().
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
    	lineXasix_textView=(TextView) findViewById(R.id.lineXasix_textView);
		lineYasix_textView=(TextView) findViewById(R.id.lineYasix_textView);
		
		// The axis caption views share asixColor with the chart's axis text so the two match.
		lineXasix_textView.setTextColor(asixColor);
		lineYasix_textView.setTextColor(asixColor);
		
    	sb_normal=(SeekBar) findViewById(R.id.sb_normal);

    	// The picker views in the layout are hidden, because the query date is always yesterday as
    	// computed by setQueryDate.
    	TextView picker_textView=(TextView) findViewById(R.id.picker_textView);
		picker_textView.setVisibility(View.GONE);
		
		View picker_imageView=findViewById(R.id.picker_imageView);
		picker_imageView.setVisibility(View.GONE);

		// The third argument, 12, is what reaches setLineChart as the number of visible points,
		// which is three hours of 15-minute readings.
		getAmiData("quater", 4 * 6, 12);
	}

	/**
	 * Expects obj to carry "tags" (time-slot codes 1 to 4 for the legend), "data" (one map per
	 * reading) and "showKw". clickcase is the maximum number of x points visible at once and also
	 * sizes the seek bar.
	 */
	private LineChart setLineChart(Map<String, Object> obj, final int clickcase) {
		boolean showKw = false;
		lineChart = (MyLineChart) findViewById(R.id.myLineChart);

		ArrayList<Integer> tags = (ArrayList) obj.get("tags");

		final ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) obj
				.get("data");

		showKw = (boolean) obj.get("showKw");

        // 圖表下方顯示資料待確認及推估
        boolean showMissingDataColor = false;
        boolean showEstimateDataColor = false;
        // One pass marks each row's units and sets two legend flags. A row with isMssingData 1 and
        // zero kwh counts as awaiting confirmation; a row with isMssingData 1 and non-zero kwh
        // counts as estimated.
        for (Map<String, Object> data : dataList ) {
            // This loop adds a "units" key to every row. The same row maps are later attached to
            // chart entries and read through Entry.getData().
            data.put("units", (showKw)? "(kW)" : "度(kWh)");
            // parseInt throws if the key is missing or not numeric. The request callback's catch
            // then shows the generic error dialog.
            int isMissingDay = Integer.parseInt(data.get("isMssingData").toString());
            float kwh = ApplyFormHelper.getFloat(data, "kwh");
            if(isMissingDay == 1 && kwh == 0 ) {
                showMissingDataColor = true;
            }
            else if(isMissingDay == 1 && kwh != 0 ) {
                showEstimateDataColor = true;
            }
        }
		
		lineYasix_textView.setText((showKw)? "(kW)" : "度(kWh)");
		
		FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)lineYasix_textView.getLayoutParams();
		// The caption is repositioned per mode: 2 dp left and 25 dp bottom for kW, or -8 dp and 40
		// dp for kWh.
		params.leftMargin = globalVariable.dpToPx(MainPageAmiActivity.this,(showKw)? 2 : -8);
		params.bottomMargin = globalVariable.dpToPx(MainPageAmiActivity.this,(showKw)? 25 : 40);
		lineYasix_textView.setLayoutParams(params);

		lineChart.setVisibility(View.VISIBLE);
        // Clears any earlier data so a redraw does not stack on old data sets.
        lineChart.clear();

		// Attaches the detail and round markers up front. The selection listener below re-creates
		// them if the chart reports none.
		DetailsMarkerView details_view = new DetailsMarkerView(
				MainPageAmiActivity.this);
		details_view.setChartView(lineChart);
		lineChart.setDetailsMarkerView(details_view);
		lineChart.setRoundMarker(new RoundMarker(MainPageAmiActivity.this));
		
		final GradientDrawable gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0xff4481eb, 0xff2159aa }
		);
		lineChart.setDrawGridBackground(false);

		// enable touch gestures
		lineChart.setScaleEnabled(false);
		lineChart.setTouchEnabled(true);
		// With scaling and dragging off, the visible window moves only through the moveViewToX
		// calls from the seek bar.
		lineChart.setDragEnabled(false);
		lineChart.setHorizontalScrollBarEnabled(true);
		lineChart.setDrawGridBackground(false);

		lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// If the markers are missing, new ones are built and the tapped point is
				// highlighted again so a marker appears for it.
				if (lineChart.hasNoMarkers()) {
					DetailsMarkerView details_view = new DetailsMarkerView(
							MainPageAmiActivity.this);
					details_view.setChartView(lineChart);
					lineChart.setDetailsMarkerView(details_view);
					lineChart.setRoundMarker(new RoundMarker(
							MainPageAmiActivity.this));
					lineChart.highlightValue(h);
				}
			}

			@Override
			public void onNothingSelected() {
			}
		});

		lineChart.getAxisLeft().setDrawAxisLine(false);
		lineChart.getAxisLeft().setDrawGridLines(true);

		lineChart.getAxisLeft().setGridColor(gridColor);
		lineChart.getAxisLeft().setTextColor(asixColor);
		// Readings never plot below zero.
		lineChart.getAxisLeft().setAxisMinimum(0f);
		
		lineChart.getAxisRight().setDrawAxisLine(false);
		lineChart.getAxisRight().setDrawGridLines(false);
		lineChart.getAxisRight().setTextColor(Color.WHITE);
		// Only the left axis is shown; every data set in getLineData depends on it.
		lineChart.getAxisRight().setEnabled(false);

		lineChart.getAxisLeft().setSpaceTop(10f);
		lineChart.getAxisLeft().setLabelCount(5);
		lineChart.getXAxis().setDrawAxisLine(false);
		lineChart.getXAxis().setTextColor(asixColor);
		lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		lineChart.getXAxis().setDrawGridLines(false);
		
		final int famWidth = lineChart.getWidth();
		final int famHeight = lineChart.getHeight();
		// The description has empty text, so nothing is drawn for it.
		Description desc = new Description();
		desc.setText("");
		desc.setTextSize(10f);
		desc.setTextColor(Color.WHITE);
		desc.setPosition(globalVariable.dpToPx(MainPageAmiActivity.this, 100), globalVariable.dpToPx(MainPageAmiActivity.this,20));

		lineChart.setDescription(desc);

		Legend legend = lineChart.getLegend();

		// kW legend: one entry per tag, then the contract line, the optional missing and estimate
		// colours, and finally a transparent entry that shows only the date.
		if (showKw) {// 顯示kw
			List<LegendEntry> legendEntries = new ArrayList<LegendEntry>();

			for (int index = 0; index < tags.size(); index++) {
				LegendEntry legendEntry = new LegendEntry();
				// A code outside 1 to 4 leaves an empty label and colour 0, which is fully
				// transparent.
				int time_slot_code = tags.get(index);
				String str = "";
				int tColor = 0;

				// 離
				if (time_slot_code == 1) {
					str = "離峰";
					tColor = offPeakKwhColor;
				}

				// 半
				if (time_slot_code == 2) {
					str = "半尖峰";
					tColor =  halfPeakKwhColor;
				}

				// 週六半尖峰
				if (time_slot_code == 3) {
					str = "週六半尖峰";
					tColor =  satPeakKwhColor;
				}

				// 尖
				if (time_slot_code == 4) {
					str = "尖峰";
					tColor =  peakTimeKwhColor;
				}

				legendEntry.formColor = tColor;
				legendEntry.label = str;
				legendEntries.add(legendEntry);
			}

			// The contract entry exists only in kW mode, matching getLineData, which adds the
			// contract data set only when showKw is true.
			LegendEntry contractLegend = new LegendEntry();
			contractLegend.formColor = contractColor;
			contractLegend.label = "約定契約";
			legendEntries.add(contractLegend);

            if(showMissingDataColor) {
                LegendEntry legendMissingDataEntry = new LegendEntry();
                legendMissingDataEntry.formColor = Color.parseColor("#ABABAB");
                legendMissingDataEntry.label = "資料待確認";
                legendEntries.add(legendMissingDataEntry);
            }
            if(showEstimateDataColor) {
                LegendEntry legendEstimateDataEntry = new LegendEntry();
                legendEstimateDataEntry.formColor = getResources().getColor(R.color.app_midBlue);
                legendEstimateDataEntry.label = "推估";
                legendEntries.add(legendEstimateDataEntry);
            }
            
            // Alpha 0 hides the colour dot, so only the label shows. The label is built from
            // queryDate's first four and next two characters via ApplyFormHelper.appendDatePart
            // with "/", then the last two characters.
            LegendEntry trasparentLegend = new LegendEntry();
            trasparentLegend.formColor = Color.argb(0,243,208,77);
            StringBuilder str = new StringBuilder();
            ApplyFormHelper.appendDatePart(this.queryDate,0,4,str,"/");
            ApplyFormHelper.appendDatePart(this.queryDate,4,6,str,"/");
            trasparentLegend.label = str.append(this.queryDate.substring(6,8)).toString();
            legendEntries.add(trasparentLegend);

			legend.setCustom(legendEntries.toArray(new LegendEntry[legendEntries.size()]));// kw
		}

		else {
			// kWh legend: the same layout as the kW branch, minus the contract entry.
			List<LegendEntry> legendEntries = new ArrayList<LegendEntry>();

			for (int index = 0; index < tags.size(); index++) {
				LegendEntry legendEntry = new LegendEntry();
				int time_slot_code = tags.get(index);
				String str = "";
				int tColor = 0;

				// 離
				if (time_slot_code == 1) {
					str = "離峰";
					tColor = offPeakKwhColor;
				}

				// 半
				if (time_slot_code == 2) {
					str = "半尖峰";
					tColor = halfPeakKwhColor;
				}

				// 週六半尖峰
				if (time_slot_code == 3) {
					str = "週六半尖峰";
					tColor = satPeakKwhColor;
				}

				// 尖
				if (time_slot_code == 4) {
					str = "尖峰";
					tColor = peakTimeKwhColor;
				}

				legendEntry.formColor = tColor;
				legendEntry.label = str;
				legendEntries.add(legendEntry);
			}

            if(showMissingDataColor) {
                LegendEntry legendMissingDataEntry = new LegendEntry();
                legendMissingDataEntry.formColor = Color.parseColor("#ABABAB");
                legendMissingDataEntry.label = "資料待確認";
                legendEntries.add(legendMissingDataEntry);
            }
            if(showEstimateDataColor) {
                LegendEntry legendEstimateDataEntry = new LegendEntry();
                legendEstimateDataEntry.formColor = getResources().getColor(R.color.app_midBlue);
                legendEstimateDataEntry.label = "推估";
                legendEntries.add(legendEstimateDataEntry);
            }

            LegendEntry trasparentLegend = new LegendEntry();
            trasparentLegend.formColor = Color.argb(0,243,208,77);
            StringBuilder str = new StringBuilder();
            ApplyFormHelper.appendDatePart(this.queryDate,0,4,str,"/");
            ApplyFormHelper.appendDatePart(this.queryDate,4,6,str,"/");
            trasparentLegend.label = str.append(this.queryDate.substring(6,8)).toString();
            legendEntries.add(trasparentLegend);

			legend.setCustom(legendEntries.toArray(new LegendEntry[legendEntries
					.size()]));// kwh
		}
		
		legend.setForm(Legend.LegendForm.CIRCLE);
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

		lineChart.setExtraBottomOffset(10f);

		// getLineData also installs the x-axis label formatter on this chart.
		lineChart.setData(getLineData(lineChart, dataList, showKw));

		// 顯示幾個値(bar)
		lineChart.setVisibleXRangeMaximum(clickcase);
		// Moving to the row count scrolls to the right end, so the latest readings show first.
		lineChart.moveViewToX(dataList.size());
		lineChart.invalidate();

		// setSeekBar
		sb_normal.setMax(0 + (dataList.size() - clickcase));
		sb_normal.setProgress(sb_normal.getMax());
		sb_normal
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					/**
					 * 當滑塊進度改變時會被調用
					 */
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// （最大值-progress）-顯示幾個bar = 目前顯示的起始bar
						int prcNum = sb_normal.getMax() - progress;
						int main = (dataList.size() - prcNum) - (clickcase);
						lineChart.moveViewToX(main);

					}
				});

		// Replaces the default renderer after the data is set, so drawing goes through
		// LineChartRenderer4HomeAmi.
		lineChart.setRenderer(new LineChartRenderer4HomeAmi(lineChart, lineChart
				.getAnimator(), lineChart.getViewPortHandler()));
		// Taps farther than 20 dp from a point select nothing.
		lineChart.setMaxHighlightDistance(20f);
		return lineChart;
	}

	/**
	 * Writes yesterday's date into queryDate as yyyyMMdd. Subtracting a day through Calendar rolls
	 * the month and year correctly, for example from the first of a month back to the last day of
	 * the previous month.
	 */
	private void setQueryDate() {
		Calendar c = Calendar.getInstance();
        c.get(Calendar.HOUR_OF_DAY);
		c.add(Calendar.DATE, -1);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.get(Calendar.DAY_OF_WEEK);
		
		// Calendar.MONTH is zero-based, so index 2 becomes 3 here and is then padded to "03".
		month = month + 1;
		String sMonth = "";
		
		StringBuilder str = new StringBuilder();
		if (month < 10) {
			str.append("0");
			str.append(month);
		} else {
			str.append(month);
			str.append("");
		}
		sMonth = str.toString();
		
		String sDay = ""; 
		// The day is zero-padded the same way, so 7 becomes "07" and the result is always eight
		// characters.
		if (day < 10) {
			sDay = "0" +day;
		} else {
			sDay = day+"";
		}
		String result = year+""+sMonth+sDay;
		this.queryDate = result;
	}
	
	/**
	 * type selects the endpoint path; only "quater" and "hour" send the date. maxbarNum is
	 * forwarded to setLineChart as the visible-point count.
	 */
	private void getAmiData(final String type,final int clickcase,final int maxbarNum) {
		setQueryDate();
		// The progress dialog is shown before the asynchronous request and dismissed on every
		// callback path.
		progress_dialog.show();

		// 設定要傳遞的參數
		Map<String, String> params = new HashMap<String, String>();
		params.put("custNo", "00000000000");
		if(type.contains("quater") || type.contains("hour") ){
			params.put("date", this.queryDate);			
		}

		RequestTask request = new RequestTask();
		// POSTs with the access token stored in preferences. The handler below runs when the
		// request finishes.
		request.execute("POST", "api/ami/" + type, globalVariable
				.getStringPreference("access_token", MainPageAmiActivity.this), params,
				getApplicationContext(), new RequestTaskHandler() {

					@Override
					public void onPostExecute(
							Map<String, Object> processResult) {
						try {
							// Code 1 means success; any other code shows the server's message in
							// an error dialog.
							int code = (int) processResult.get("code");
							if (code == 1) {
								// 有資料
								if (!processResult.get("data").toString()
										.equals("null")) {
									Map<String, Object> data = (Map) processResult
											.get("data");
									// 15分鐘查詢
									if (type.contains("quater")) {
										ArrayList tags = ((ArrayList) data.get("tags"));
										setLineChart(data, maxbarNum);
									
									}
								}

							}

							// error
							else {
								String msg = processResult.get("message")
										.toString();
								globalVariable.showSimpleErrorDialog(MainPageAmiActivity.this,msg);
							}
						} catch (Exception e) {
							Log.getStackTraceString(e);
							
							globalVariable.showSimpleErrorDialog(MainPageAmiActivity.this,getResources().getString(R.string.system_alert_dialog_error_title)+"-api/ami/"+ type);
						}
						// Placed after the try/catch so the dialog closes whether or not charting
						// succeeded.
						progress_dialog.dismiss();
					}
					
					@Override
					public void loginTimeOut(Map<String, Object> processResult) {
						progress_dialog.dismiss();
					}
				});
	}

	/**
	 * Builds the x labels, the coloured line segments and the contract line from the response
	 * rows. Each row's map is attached to its entries so colouring and markers can read it back.
	 */
	private LineData getLineData(LineChart linchart,
			ArrayList<Map<String, Object>> dataArry, boolean showKw) {
		YAxis.AxisDependency axis = YAxis.AxisDependency.LEFT;
		final List<String> xAxisValues = new ArrayList<String>();
		int normal_color = -1;
		int index = 0;
		List<Entry> contract_value = new ArrayList<Entry>(); // 約定契約
		List<Entry> normal_value = new ArrayList<Entry>(); // 為正常顏色
		List<List<Entry>> all_yVals = new ArrayList<List<Entry>>();

		List<Entry> trasparent_value = new ArrayList<Entry>(); // X軸透明圖層

		for (int dataArryIndex = 0; dataArryIndex < dataArry.size(); dataArryIndex++) {
			Map<String, Object> obj = dataArry.get(dataArryIndex);
			int time_slot_code = (int) obj.get("timeSlotCode");
			// The label is blank when startTime's character at index 11 is "5". Otherwise it is
			// characters 8 to 9, a colon, then 10 to 11. For example, characters 8 to 11 of "0930"
			// give "09:30", while "0945" gives an empty label.
			String time = obj.get("startTime").toString()
					.substring(11, 12).contains("5") ? "" : obj
					.get("startTime").toString().substring(8, 10)
					+ ":"
					+ obj.get("startTime").toString().substring(10, 12);

			xAxisValues.add(time);
			// Float.valueOf throws on non-numeric text, which lands in the request callback's
			// catch.
			float value = Float.valueOf(String.valueOf(obj.get("kwh")));
			float contract = ApplyFormHelper.getFloat(obj,"contract");

			// isOOP is stored back into the response map because the colouring loop below reads it
			// through Entry.getData() and not through the raw values.
			obj.put("isOOP", value > contract);

			Entry contract_entry = new Entry(index, contract);
			Entry normal_entry = new Entry(index, value);
			normal_entry.setData(obj);
			contract_entry.setData(obj);

			Entry trasparent_entry = new Entry(index, 3);
			index++;

			// When the slot code changes, the current entry is also appended to the run being
			// closed, so adjacent segments share an endpoint and the line has no gap. Codes 1,1,2
			// give runs [0,1,2] and [2].
			if (normal_color != time_slot_code) {
				if (normal_value.size() > 0) {
					if (normal_value.size() > 0)
						normal_value.add(normal_entry);
					all_yVals.add(normal_value);
					normal_value = new ArrayList<Entry>();
				}
				normal_color = time_slot_code;
			}

			normal_value.add(normal_entry);
			contract_value.add(contract_entry);

			trasparent_value.add(trasparent_entry);
			
		}
		// Closes the last run. With no rows, this adds one empty run, and entries.get(0) below
		// then throws.
		all_yVals.add(normal_value);

		XAxis xAxis = linchart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		// Granularity 1 keeps axis labels on whole indices, which the formatter uses as list
		// positions.
		xAxis.setGranularity(1f);

		xAxis.setValueFormatter(new IAxisValueFormatter() {

			@Override
			public int getDecimalDigits() {
				return 0;
			}

			@Override
			public String getFormattedValue(float value, AxisBase axis) {

				// The index is wrapped by the label count, so with 96 labels a value of 100 shows
				// label 4.
				return xAxisValues.get((int) value
						% xAxisValues.size());
			}

		});

		LineData data = new LineData();
		for (int index_1 = 0; index_1 < all_yVals.size(); index_1++) {
			List<Entry> entries = all_yVals.get(index_1);

			int color = 0;
			// A run's colour comes from its first entry. Because a shared boundary entry ends the
			// earlier run, the first entry of each run carries that run's own code.
			int time_slot_code = (int) ((Map<String, Object>) entries.get(0).getData())
					.get("timeSlotCode");
			if (time_slot_code == 1) {
				color = offPeakKwhColor;
			}
			if (time_slot_code == 2) {
				color = halfPeakKwhColor;
			}
			if (time_slot_code == 3) {
				color = satPeakKwhColor;
			}
			if (time_slot_code == 4) {
				color = peakTimeKwhColor;
			}

			int[] draw_colors = new int[entries.size()];

			// Per-point circle colours: red when kW mode and over the contract, otherwise the run
			// colour. Missing (grey) or estimated (mid blue) readings override both.
			for (int i = 0; i < entries.size(); i++) {
				Map<String, Object> obj = (Map<String, Object>) entries.get(i).getData();
				boolean isOOP = (boolean) obj.get("isOOP");
				int isMissingDate = Integer.parseInt(obj.get("isMssingData").toString());
				float kwh = ApplyFormHelper.getFloat(obj,"kwh");

				if (showKw && isOOP)
					draw_colors[i] = Color.RED; // 超過約定契約
				else
					draw_colors[i] = color;
				// 待確認資料
				if(isMissingDate == 1 && kwh == 0) {
					draw_colors[i] = Color.parseColor("#ABABAB");
				}
				else if(isMissingDate == 1 && kwh != 0) {
					draw_colors[i] = getResources().getColor(R.color.app_midBlue);
				}
			}

			LineDataSet set = new LineDataSet(entries,
					time_slot_code + "");
			set.setDrawValues(true);

			set.setColor(color);
			set.setCircleColors(draw_colors);
			set.setCircleColorHole(-1);
			set.setValueTextColor(color);

			set.setLineWidth(1f);
			set.setCircleRadius(3f);
			set.setCircleHoleRadius(2f);
			set.setDrawValues(false);
			set.setValueTextSize(10f);
			set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
			set.setAxisDependency(axis);
			set.setHighlightEnabled(true);
			// A zero-alpha highlight colour hides the library's highlight lines, leaving the
			// markers to mark the selection.
			set.setHighLightColor(Color.argb(0, 0, 0, 0));

			// The fill fades from white at the bottom to the run colour at the line.
			set.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { Color.argb(255, 255, 255, 255),
							color }));
			set.setDrawFilled(true);
			data.addDataSet(set);
		}

		LineDataSet trasparent_value_dataset = new LineDataSet(trasparent_value, "");

		// The contract line uses one entry per row at the row's contract value, with no circles
		// and no fill.
		LineDataSet set = new LineDataSet(contract_value, "約定契約");
		set.setDrawValues(true);

		set.setColor(contractColor);
		set.setCircleColor(contractColor);
		set.setCircleColorHole(contractColor);
		set.setValueTextColor(set.getCircleHoleColor());
		set.setDrawCircles(false);
		set.setDrawCircleHole(false);
		set.setDrawValues(false);
		set.setValueTextSize(10f);
		set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
		set.setAxisDependency(axis);
		set.setHighlightEnabled(true);
		set.setHighLightColor(Color.argb(0, 0, 0, 0));

		set.setFillDrawable(new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] { Color.rgb(255, 255, 255),
						contractColor }));

		set.setDrawFilled(false);

		// The contract line is charted only in kW mode, matching the legend.
		if (showKw) {
			data.addDataSet(set);
			Color.rgb(237,  91, 91);
			Paint.Style style = Paint.Style.FILL_AND_STROKE;
			YAxis rightAxis = linchart.getAxisLeft();
		}
		return data;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		String custNo = (String) globalVariable.getStringPreference("customNo",
				MainPageAmiActivity.this);

	}

}
