/*
 * Shows the latest bill for one of the user's bound account numbers, with a three-page swipeable
 * chart pager, and routes to the payment, bill-history, usage-detail and PDF-download screens.
 * onCreateView binds the views once. Every onResume reloads the number list from
 * ExtendedDataHolder, fills the customer header, and calls getLatestData, which fires the bill
 * request and, through getGraphData, the chart request. The selected row is tracked by
 * choosedStatus and customNo, which the picker dialog, click handlers and requests all read. Two
 * flags, isLoadBill and isLoadChart, let either response close the shared progress dialog, but
 * only once both have returned.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.chart.MyCombinedChart;
import com.renratix.mobilecounter.android.app.chart.MyCombinedData;
import com.renratix.mobilecounter.android.app.chart.marker.EbillLineChartMarkerView;
import com.renratix.mobilecounter.android.app.chart.render.MyCombinedChartRenderer;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BaseEntry;
import com.github.mikephil.charting.data.CombinedData;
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

import q.LabelText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every button bound in declare and setPickerData goes
 * through the single onClick switch on view id.
 */
public class BillInfoLatestFragment extends Fragment implements View.OnClickListener {
	/**
	 * Used as a plain zero: the first pager page, zero decimal digits in the axis formatters, and
	 * a zero colour channel.
	 */
	public static final int ZERO_CODE = 0;
	private static final String TAG = BillInfoLatestFragment.class.getSimpleName();
	public Dialog progress_dialog;
	/**
	 * Chart rows for the first series; each map is read for issueYM, totalCharge and totalKwh by
	 * the chart builders, and generateBarData also writes units and dataColor into these same
	 * maps.
	 */
	public ArrayList<Map<String, Object>> firstGroupList;
	/**
	 * Chart rows for the comparison series, read by getLineData and by the line-chart labels,
	 * which index it with the same positions as firstGroupList.
	 */
	public ArrayList<Map<String, Object>> secondGroupList;
	/**
	 * Account number currently shown: taken from the arguments, overwritten by setCustData, and
	 * sent with the bill, chart and navigation requests.
	 */
	public String customNo;
	/**
	 * Index of the selected row in electricList, not in the picker dialog's sorted dataList.
	 */
	public int choosedStatus = 0;
	/**
	 * Raw account rows from ExtendedDataHolder; an empty list means no number is bound, and most
	 * handlers check for that before indexing.
	 */
	public ArrayList electricList = new ArrayList<>();
	public GlobalVariable globalVariable;
	public TextView custName_textView;
	public TextView custAddr_textView;
	public TextView custNo_textView;
	public TextView nickname_textView;
	public View ami_flag;
	public View cust_flag_imageView;
	public View cust_flag_textView;
	public TextView outageId_textView;
	public TextView chkCode_textView;
	public TextView agentDueDate_textView;
	public LinearLayout payment_btn;
	public LinearLayout payment_btn2;
	public TextView chargeDate_textView;
	public TextView collName_textView;
	public TextView collDate_textView;
	public TextView kwh_textView;
	public TextView status_textView;
	public TextView amount_textView;
	public TextView period_textView;
	public CustomViewPager mViewPager;
	public TextView status_textView2;
	public TextView amount_textView2;
	public TextView kwh_textView2;
	public TextView chkCode_textView2;
	public TextView agentDueDate_textView2;
	/**
	 * Page indicator images, one per pager page, rebuilt by addDots.
	 */
	public List<ImageView> dots;
	/**
	 * Pager pages inflated once in declare: two line charts (amount, then kWh) and one combined
	 * bar-and-line chart, rebound by initViewPager on each load.
	 */
	public View layout_chart1, layout_chart2, layout_chart3;
	public TextView day1_textView;
	public TextView day2_textView;
	public TextView day1_textView2;
	public TextView day2_textView2;
	public TextView bank_textView;
	/**
	 * Backing list of the picker dialog's adapter; it is cleared and refilled in place, so
	 * notifyDataSetChanged shows search results without a new adapter.
	 */
	public ArrayList dataList = new ArrayList<>();
	public TextView infoTitle1_textView1, infoTitle1_textView2, infoTitle1_textView3;
	public View info_zone1;
	public View info_zone2;
	/**
	 * Pending flags for the bill and chart requests; the progress dialog is dismissed only when
	 * both are false, so whichever response arrives last closes it.
	 */
	public boolean isLoadBill = false;
	public boolean isLoadChart = false;
	public LinearLayout picker_btn;
	public RelativeLayout chart_layout_zone;
	public View latestBill_View;
	public View cust_layout;
	public TextView title_textView;
	public RelativeLayout moscot_layout;
	public Button moscot_go_btn;
	public LinearLayout bill_btn;
	public LinearLayout ami_btn;
	/**
	 * Full response map of the last successful latest-bill request; toAmiFragment forwards its
	 * lastTotalAmount.
	 */
	public HashMap<String, Object> billRet;
	public LinearLayout bill_download_btn, bill_paid_download_btn;
	/**
	 * Level of the row last loaded by getLatestData; getGraphData and the bill callback read it to
	 * decide whether chart data is fetched and chart titles are filled.
	 */
	public String verifiedLevel = "";
	public LinearLayout bill_download_zone;
	public ImageView info_btn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		latestBill_View = inflater.inflate(R.layout.fragment_latest_bill_v2, container, false);
		// Runs before the analytics call because globalVariable is only assigned inside declare.
		declare();
		globalVariable.logFunctionEvent(getActivity(), "Y", "用電總覽", "用電總覽-首頁");

		return latestBill_View;
	}

	/*
	 * This method is used to declare the objects
	 */
	private void declare() {
		// The application object is cast to GlobalVariable; every helper call in this class
		// depends on that cast.
		globalVariable = (GlobalVariable) getActivity().getApplicationContext();

		// Created once here and shared by the bill, chart and PDF requests.
		progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

		info_zone1 = latestBill_View.findViewById(R.id.info_zone1);
		info_zone2 = latestBill_View.findViewById(R.id.info_zone2);

		custName_textView = (TextView) latestBill_View.findViewById(R.id.custName_textView);
		custAddr_textView = (TextView) latestBill_View.findViewById(R.id.custAddr_textView);
		custNo_textView = (TextView) latestBill_View.findViewById(R.id.custNo_textView);

		nickname_textView = (TextView) latestBill_View.findViewById(R.id.nickname_textView);

		outageId_textView = (TextView) latestBill_View.findViewById(R.id.outageId_textView);
		chkCode_textView = (TextView) latestBill_View.findViewById(R.id.chkCode_textView);
		agentDueDate_textView = (TextView) latestBill_View.findViewById(R.id.agentDueDate_textView);

		day1_textView = (TextView) latestBill_View.findViewById(R.id.day1_textView);
		day2_textView = (TextView) latestBill_View.findViewById(R.id.day2_textView);
		ami_flag = latestBill_View.findViewById(R.id.ami_flag);
		cust_flag_imageView = latestBill_View.findViewById(R.id.cust_flag_imageView);
		cust_flag_textView = latestBill_View.findViewById(R.id.cust_flag_textView);

		chargeDate_textView = (TextView) latestBill_View.findViewById(R.id.chargeDate_textView);
		collName_textView = (TextView) latestBill_View.findViewById(R.id.collName_textView);
		collDate_textView = (TextView) latestBill_View.findViewById(R.id.collDate_textView);

		kwh_textView = (TextView) latestBill_View.findViewById(R.id.kwh_textView);
		status_textView = (TextView) latestBill_View.findViewById(R.id.status_textView);
		amount_textView = (TextView) latestBill_View.findViewById(R.id.amount_textView);
		period_textView = (TextView) latestBill_View.findViewById(R.id.period_textView);
		status_textView2 = (TextView) latestBill_View.findViewById(R.id.status_textView2);
		amount_textView2 = (TextView) latestBill_View.findViewById(R.id.amount_textView2);
		kwh_textView2 = (TextView) latestBill_View.findViewById(R.id.kwh_textView2);
		chkCode_textView2 = (TextView) latestBill_View.findViewById(R.id.chkCode_textView2);
		agentDueDate_textView2 = (TextView) latestBill_View.findViewById(R.id.agentDueDate_textView2);
		day1_textView2 = (TextView) latestBill_View.findViewById(R.id.day1_textView2);
		day2_textView2 = (TextView) latestBill_View.findViewById(R.id.day2_textView2);
		bank_textView = (TextView) latestBill_View.findViewById(R.id.bank_textView);

		payment_btn = (LinearLayout) latestBill_View.findViewById(R.id.payment_btn);
		payment_btn.setOnClickListener(this);
		// Both payment buttons start invisible, keeping their space, and are shown only when the
		// latest-bill response reports the unpaid status.
		payment_btn.setVisibility(View.INVISIBLE);
		payment_btn2 = (LinearLayout) latestBill_View.findViewById(R.id.payment_btn2);
		payment_btn2.setOnClickListener(this);
		payment_btn2.setVisibility(View.INVISIBLE);
		chart_layout_zone = (RelativeLayout) latestBill_View.findViewById(R.id.chart_layout_zone);

		moscot_layout = (RelativeLayout) latestBill_View.findViewById(R.id.moscot_layout);
		moscot_go_btn = (Button) latestBill_View.findViewById(R.id.moscot_go_btn);
		moscot_go_btn.setOnClickListener(this);

		bill_btn = (LinearLayout) latestBill_View.findViewById(R.id.bill_btn);
		bill_btn.setOnClickListener(this);
		ami_btn = (LinearLayout) latestBill_View.findViewById(R.id.ami_btn);
		ami_btn.setOnClickListener(this);
		// Shortcut buttons stay hidden until getLatestData knows the verification level of the
		// selected number.
		bill_btn.setVisibility(View.GONE);
		ami_btn.setVisibility(View.GONE);
		// Deferred until after layout so getMeasuredHeight returns the real size. The chart zone
		// gets half of what remains after 50 dp: 1000 px measured with 50 dp = 150 px gives (850 ×
		// 50) / 100 = 425 px, the integer division truncating.
		latestBill_View.post(new Runnable() {
			@Override
			public void run() {
				int totalH = latestBill_View.getMeasuredHeight();
				int totalH2 = latestBill_View.getMeasuredHeight() - globalVariable.dpToPx(getActivity(), 50);
				int mainH = totalH2 * 50 / 100;

				// Assumes chart_layout_zone sits inside a LinearLayout; the cast fails with any
				// other parent.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chart_layout_zone.getLayoutParams();
				lp.height = mainH;
				lp.topMargin = globalVariable.dpToPx(getActivity(), 10);
				chart_layout_zone.setLayoutParams(lp);
			}
		});

		mViewPager = (CustomViewPager) latestBill_View.findViewById(R.id.viewpager);
		// A negative page margin makes neighbouring pages overlap slightly, so with the scale
		// transform below the side pages peek in at reduced size.
		mViewPager.setPageMargin(globalVariable.dpToPx(getActivity(), -10));
		mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				// position is 0 for the centred page and ±1 one page away, so scaleY runs from 1
				// down to MIN_SCALE; at position 0.5 it is 1 − 0.1 × 0.5 = 0.95.
				final float normalizedposition = Math.abs(position);
				final float MIN_SCALE = 0.9f;
				view.setScaleY(1f - (1f - MIN_SCALE) * normalizedposition);
				view.setScaleX(j9.PageScale.interpolate(1f, MIN_SCALE, Math.abs(position), MIN_SCALE));
			}
		});
		mViewPager.setPadding(globalVariable.dpToPx(getActivity(), 1), 0, globalVariable.dpToPx(getActivity(), 1), 0);
		// Pages are inflated without a parent because the pager adapter attaches them later in
		// instantiateItem.
		layout_chart1 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bill_latest_linechart, null);
		layout_chart2 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bill_latest_linechart, null);
		layout_chart3 = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bill_latest_barchart, null);

		// Each page has its own infoTitle1_textView; the bill response fills all three with the
		// contract class text.
		infoTitle1_textView1 = (TextView) layout_chart1.findViewById(R.id.infoTitle1_textView);
		infoTitle1_textView2 = (TextView) layout_chart2.findViewById(R.id.infoTitle1_textView);
		infoTitle1_textView3 = (TextView) layout_chart3.findViewById(R.id.infoTitle1_textView);

		// Needs latestBill_View already inflated, since it looks up the note text views inside it.
		setNoteInfo();

		// customNo is read and then removed from the argument bundle, so a later recreation of
		// this view does not pick the same argument up again.
		if (this.getArguments() != null) {
			customNo = this.getArguments().getString("customNo");
			this.getArguments().remove("customNo");
		}

		cust_layout = latestBill_View.findViewById(R.id.cust_layout);
		// With no number from the arguments, the header and chart zone start hidden; getLatestData
		// makes the header visible again once a list row is loaded.
		if (customNo == null) {
			chart_layout_zone.setVisibility(View.GONE);
			cust_layout.setVisibility(View.GONE);
		} else {
			chart_layout_zone.setVisibility(View.VISIBLE);
			cust_layout.setVisibility(View.VISIBLE);
		}

		bill_download_btn = (LinearLayout) latestBill_View.findViewById(R.id.bill_download_btn);
		bill_download_btn.setOnClickListener(this);
		bill_paid_download_btn = (LinearLayout) latestBill_View.findViewById(R.id.bill_paid_download_btn);
		bill_paid_download_btn.setOnClickListener(this);
		bill_download_zone = (LinearLayout) latestBill_View.findViewById(R.id.bill_download_zone);
		// Download zone stays hidden until a bill response carries at least one PDF URL.
		bill_download_zone.setVisibility(View.GONE);

		info_btn = (ImageView) latestBill_View.findViewById(R.id.info_btn);
		info_btn.setOnClickListener(this);
	}

	/*
	 * This method is used to when the fragment view destroy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/*
	 * This method is used to when the fragment resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from the add or edit screens shows the current
		// list. setPickerData must run first, because getLatestData indexes electricList with the
		// choosedStatus it sets.
		setPickerData();
		getLatestData();
	}

	private void setPickerData() {
		// Keeps the previous electricList when the holder has no entry under that key.
		ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(getActivity());
		if (extendedDataHolder.hasExtra("electricList")) {
			electricList = (ArrayList) extendedDataHolder.getExtra("electricList", getActivity());
		}
		// With no numbers, the picker gets no click listener and the header is not filled;
		// getLatestData then shows the bind prompt.
		if (electricList.size() == 0) {
			return;
		}
		picker_btn = (LinearLayout) latestBill_View.findViewById(R.id.picker_btn);
		picker_btn.setOnClickListener(this);
		// A number from the arguments moves choosedStatus to its row; otherwise the previous index
		// is reused, and it must still be valid for the current electricList.
		if (customNo != null) {
			setChoosedStatus(customNo);
		}
		setCustData(null);

	}

	/**
	 * Linear scan that leaves choosedStatus unchanged when no row matches. With duplicate numbers
	 * the last match wins, because the loop does not stop early.
	 */
	private void setChoosedStatus(String customNo) {
		for (int i = 0; i < electricList.size(); i++) {
			Map electric = (Map) electricList.get(i);
			String _customNo = electric.get("electricNumber").toString();
			if (_customNo.equals(customNo)) {
				choosedStatus = i;
			}
		}
	}

	/**
	 * Fills the customer header from ref, or from the selected row when ref is null, and makes
	 * that row's number the current customNo. Each row needs non-null electricNumber, ami and
	 * verifiedLevel, since all three are read with toString().
	 */
	private void setCustData(Map<String, Object> ref) {
		Map electric;
		if (ref == null) {
			electric = (Map) electricList.get(choosedStatus);
		} else {
			electric = ref;
		}
		ScreenSnippets.setTextFromMap(electric, "electricName", custName_textView);
		globalVariable.maskMiddleTextView(custName_textView);
		ScreenSnippets.setTextFromMap(electric, "electricAddr", custAddr_textView);
		globalVariable.maskTextView(custAddr_textView);
		// Shows the formatted number but stores the raw digits as the view's tag.
		custNo_textView.setText(InputValidator.formatBarcode(electric.get("electricNumber").toString()));
		custNo_textView.setTag(electric.get("electricNumber").toString());

		// Changing customNo here changes which number the next getLatestData and every navigation
		// intent use.
		customNo = electric.get("electricNumber").toString();

		// An empty nickname hides the row instead of showing a blank line.
		if (ScreenSnippets.textEquals(electric, "nickname", "")) {
			nickname_textView.setVisibility(View.GONE);
		} else {
			nickname_textView.setVisibility(View.VISIBLE);
			ScreenSnippets.setTextFromMap(electric, "nickname", nickname_textView);
		}

		String ami = electric.get("ami").toString();
		String verifiedLevel = electric.get("verifiedLevel").toString();

		int amiFlagVisible = 0;
		// ami is compared with the string "true", so the row value's toString must produce exactly
		// that text.
		if (ami.equals("true")) {
			amiFlagVisible = View.VISIBLE;
		} else {
			amiFlagVisible = View.GONE;
		}

		ami_flag.setVisibility(amiFlagVisible);

		// Only levels "1" and "9" get a badge, labelled by getMemberStatusText. Level 9 uses
		// icon_authority and level 1 uses icon_level9; any other level hides both views while
		// keeping their space.
		if (verifiedLevel.equals("1") || verifiedLevel.equals("9")) {
			cust_flag_imageView.setVisibility(View.VISIBLE);
			cust_flag_textView.setVisibility(View.VISIBLE);
			((TextView) cust_flag_textView).setText(globalVariable.getMemberStatusText(verifiedLevel));
			if (verifiedLevel.equals("9"))
				cust_flag_imageView.setBackgroundResource(R.drawable.icon_authority);
			else
				cust_flag_imageView.setBackgroundResource(R.drawable.icon_level9);
		} else {
			cust_flag_imageView.setVisibility(View.INVISIBLE);
			cust_flag_textView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Expects addDots to have built exactly three dots; a position outside 0–2 leaves every dot
	 * unselected.
	 */
	public void selectDot(int position) {
		Resources res = getResources();

		for (int i = 0; i < 3; i++) {
			int id = i == position ? R.drawable.pager_selected_v2 : R.drawable.pager_unselected_v2;
			Drawable drawable = res.getDrawable(id);
			dots.get(i).setImageDrawable(drawable);
		}
	}

	/**
	 * Rebuilt on every chart load: removeAllViews stops repeated loads from stacking extra dots,
	 * and the new page listener replaces the previous one. The count of 3 matches the three pages
	 * added in initViewPager.
	 */
	public void addDots() {
		dots = new ArrayList<ImageView>();
		LinearLayout dotLayout = (LinearLayout) latestBill_View.findViewById(R.id.dots);
		dotLayout.removeAllViews();
		int dotsCount = 3;
		for (int i = 0; i < dotsCount; i++) {
			ImageView iv = new ImageView(getActivity());
			iv.setImageDrawable(getResources()
					.getDrawable((i == 0) ? R.drawable.pager_selected_v2 : R.drawable.pager_unselected_v2));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = ImageTool.dip2px(getActivity(), 10);
			dotLayout.addView(iv, params);
			dots.add(iv);
		}
		// Page changes update the indicator and log an analytics event.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectDot(position);
				globalVariable.logFunctionEvent(getActivity(), "Y", "用電總覽", "用電總覽-帳單圖表-滑動圖表");
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Colours parts of two fixed note strings by character offset, so the offsets must change with
	 * the text. In the first string, 3–7 covers the four characters inside the first bracket pair
	 * and 10–12 the two inside the second. In the second string, 4–10 and 12–18 each cover six
	 * characters, leaving the newline at 10 and the character at 11 uncoloured.
	 */
	private void setNoteInfo() {
		TextView info21 = (TextView) latestBill_View.findViewById(R.id.info21_textView);
		TextView info22 = (TextView) latestBill_View.findViewById(R.id.info22_textView);

		SpannableStringBuilder ssb = ScreenSnippets.newSpannableBuilder("電號「完成綁定」＋「認證」");

		ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
		ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));

		// End offsets are exclusive, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either
		// edge out of the colour.
		ssb.setSpan(fcs1, 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(fcs2, 10, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		info21.setText(new SpannableString(ssb));

		SpannableStringBuilder ssb2 = new SpannableStringBuilder();
		ssb2.append("即可查詢用電歷史帳單\n與用電分析圖表\n讓您輕鬆掌握用電趨勢");
		ForegroundColorSpan fcs3 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
		ForegroundColorSpan fcs4 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
		ssb2.setSpan(fcs3, 4, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb2.setSpan(fcs4, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ScreenSnippets.setText(ssb2, info22);

	}

	/**
	 * Builds the two comparison series for one key, totalCharge or totalKwh. Commas are stripped
	 * before parsing, so "1,234" becomes 1234f. Rows whose cleaned text is exactly "0" are
	 * skipped, leaving a gap instead of a drop to zero, while x stays the row index so both series
	 * line up month by month.
	 */
	private LineData getLineData(final String key) {

		// 用數據初始化一個數組
		ArrayList yVals1 = new ArrayList();
		ArrayList yVals2 = new ArrayList();
		ArrayList yVals3 = new ArrayList();

		String units = "";
		Map<String, Object> data = null;
		for (int i = 0; i < firstGroupList.size(); i++) {
			data = new HashMap<String, Object>();
			// A row without the key throws here, since toString is called on the lookup result.
			String value1 = firstGroupList.get(i).get(key).toString().replaceAll(",", "");
			if (key.equals("totalCharge")) {
				units = "元";
			} else {
				units = "度";
			}
			// units and dataColor ride with each entry through setData, so the marker and
			// selection listener receive them along with the value.
			data.put("units", units);
			data.put("dataColor", Color.rgb(10, 182, 139));

			if (!value1.equals("0")) {
				// Float.valueOf throws NumberFormatException for non-numeric text such as an empty
				// string.
				BaseEntry en1 = new Entry(i, Float.valueOf(value1).floatValue());
				en1.setData(data);
				yVals1.add(en1);
			}
		}

		for (int i = 0; i < secondGroupList.size(); i++) {
			data = new HashMap<String, Object>();
			String value2 = secondGroupList.get(i).get(key).toString().replaceAll(",", "");
			data.put("dataColor", Color.rgb(243, 208, 77));

			if (key.equals("totalCharge")) {
				units = "元";
			} else {
				units = "度";
			}
			data.put("units", units);
			if (!value2.equals("0")) {
				BaseEntry en2 = new Entry(i, Float.valueOf(value2).floatValue());
				en2.setData(data);
				yVals2.add(en2);
			}
		}
		for (int i = 0; i < secondGroupList.size(); i++) {
			Entry en2 = new Entry(i, 0f);
			yVals3.add(en2);
		}
		String month1 = firstGroupList.get(firstGroupList.size() - 1).get("issueYM").toString().substring(0, 3);
		String month2 = secondGroupList.get(secondGroupList.size() - 1).get("issueYM").toString().substring(0, 3);
		// 創建一個數據集,並給它一個類型

		LineDataSet set1 = new LineDataSet(yVals1, "近一年");
		set1.setDrawValues(false);
		int mainColor = Color.rgb(10, 182, 139);
		set1.setColor(mainColor);
		set1.setCircleColor(mainColor);
		set1.setValueTextColor(mainColor);
		set1.setCircleColorHole(mainColor);
		set1.setLineWidth(1f);
		set1.setCircleRadius(3f);
		set1.setDrawValues(false);
		set1.setDrawCircleHole(true);
		set1.setDrawCircles(true);
		set1.setValueTextSize(10f);
		set1.setMode(LineDataSet.Mode.LINEAR);
		// Both visible series share the left axis, so the two periods are drawn on one scale.
		YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
		set1.setAxisDependency(axisDependency);
		set1.setHighlightEnabled(true);
		// A fully transparent highlight colour lets a tap select a value, firing the listener and
		// marker, without drawing crosshair lines.
		set1.setHighLightColor(Color.argb(0, 0, 0, 0));

		LineDataSet set2 = new LineDataSet(yVals2, "近二年");
		set2.setDrawValues(false);
		int mainColor2 = Color.rgb(243, 208, 77);
		set2.setColor(mainColor2);
		set2.setCircleColor(mainColor2);
		set2.setValueTextColor(mainColor2);
		set2.setCircleColorHole(mainColor2);
		set2.setDrawCircleHole(true);
		set2.setCircleRadius(3f);
		set2.setValueTextSize(10f);
		set2.setMode(LineDataSet.Mode.LINEAR);
		set2.setAxisDependency(axisDependency);
		set2.setHighlightEnabled(true);
		set2.setHighLightColor(Color.argb(0, 0, 0, 0));

		LineDataSet set3 = new LineDataSet(yVals3, "");
		set3.setDrawValues(false);
		int hideColor = Color.argb(0, 243, 208, 77);
		set3.setColor(hideColor);
		set3.setHighLightColor(hideColor);
		set3.setCircleColor(hideColor);
		set3.setValueTextColor(hideColor);
		set3.setLineWidth(1f);
		set3.setCircleRadius(0f);
		set3.setDrawValues(false);
		set3.setValueTextSize(10f);
		set3.setMode(LineDataSet.Mode.LINEAR);
		set3.setAxisDependency(axisDependency);
		set3.setHighlightEnabled(false);

		return new LineData(set1, set2);
	}

	/*
	 * This method is used to when change the mViewPager item.
	 */
	public void initViewPager() {
		// Rebinds all three pages from the current group lists and installs a fresh adapter. It
		// runs after each chart load, so firstGroupList and secondGroupList must be set first.
		List<View> viewList = new ArrayList<View>();
		List<String> titleList = new ArrayList<String>();// 每个页卡标题
		// These titles are only returned through getPageTitle.
		for (int i = 0; i < 3; i++) {
			titleList.add("index" + i);
		}
		LineChart line_Chart;
		TextView chartTitle_textView;
		TextView lineYAxisLabel_textView;

		line_Chart = (LineChart) layout_chart1.findViewById(R.id.line_Chart1);

		setLineChart(line_Chart, "totalCharge");

		chartTitle_textView = (TextView) layout_chart1.findViewById(R.id.chartTitle_textView);
		lineYAxisLabel_textView = (TextView) layout_chart1.findViewById(R.id.lineYasix_textView);
		chartTitle_textView.setText("同期帳單金額");
		lineYAxisLabel_textView.setText("元");

		line_Chart = (LineChart) layout_chart2.findViewById(R.id.line_Chart1);
		chartTitle_textView = (TextView) layout_chart2.findViewById(R.id.chartTitle_textView);
		lineYAxisLabel_textView = (TextView) layout_chart2.findViewById(R.id.lineYasix_textView);
		chartTitle_textView.setText("同期用電度數");
		lineYAxisLabel_textView.setText("度");

		setLineChart(line_Chart, "totalKwh");

		MyCombinedChart bar_Chart = (MyCombinedChart) layout_chart3.findViewById(R.id.myCombinedChart);
		setCombinedChart(bar_Chart);

		// 需要顯示的View

		viewList.add(layout_chart3);
		// Page order is the combined chart first, then the amount and kWh line charts. The first
		// page is selected and matches the first dot, which addDots marks as selected.
		viewList.add(layout_chart1);
		viewList.add(layout_chart2);
		mViewPager.setCurrentItem(ZERO_CODE);

		// 實例化ViewPagerAdapter
		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The views themselves serve as page keys, so identity comparison matches each
				// view to its key.
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {

				return super.getItemPosition(object);
			}

			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the view from the container but keeps it in viewList, so the same
				// inflated page is reattached when instantiateItem runs again.
				container.removeView(viewList.get(position));
			}

			@Override
			public CharSequence getPageTitle(int position) {

				return titleList.get(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A view can have only one parent; the removal in destroyItem is what lets a page
				// be added again.
				container.addView(viewList.get(position));
				return viewList.get(position);
			}

		};
		mViewPager.setAdapter(adapter);

	}

	/**
	 * Configures one line chart for a key and attaches the multi-row year labels. The chart is
	 * cleared first so repeated loads replace old data. Touch stays on for value taps, while zoom
	 * and drag are off so horizontal swipes reach the pager. The left axis starts at 0 with 20 %
	 * headroom, and the right axis is disabled.
	 */
	private LineChart setLineChart(LineChart lineChart, String key) {

		lineChart.setBackgroundColor(Color.WHITE);

		lineChart.clear();

		lineChart.notifyDataSetChanged(); // let the chart know it's data
											// changed

		lineChart.fitScreen();

		lineChart.invalidate();

		lineChart.setDrawGridBackground(false);

		lineChart.setScaleEnabled(false);
		lineChart.setTouchEnabled(true);

		lineChart.setDragEnabled(false);

		lineChart.getAxisLeft().setDrawAxisLine(false);
		lineChart.getAxisLeft().setDrawGridLines(true);
		lineChart.getAxisLeft().setTextColor(Color.BLACK);
		lineChart.getAxisLeft().setSpaceTop(20f);
		lineChart.getAxisLeft().setAxisMinimum(0f);
		lineChart.getAxisRight().setDrawAxisLine(false);
		lineChart.getAxisRight().setDrawGridLines(false);
		lineChart.getAxisRight().setTextColor(Color.WHITE);
		lineChart.getAxisRight().setEnabled(false);
		lineChart.getXAxis().setDrawAxisLine(true);
		lineChart.getXAxis().setTextColor(Color.BLACK);
		lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		lineChart.getXAxis().setDrawGridLines(false);
		lineChart.getXAxis().setAxisLineColor(Color.rgb(222, 222, 222));
		Description description = new Description();
		description.setText("");
		description.setTextSize(10f);
		description.setTextColor(Color.WHITE);
		lineChart.setDescription(description);

		Legend legend = lineChart.getLegend();
		legend.setTextColor(Color.BLACK);

		legend.setForm(Legend.LegendForm.CIRCLE);
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		// Extra bottom offset leaves space below the axis for the stacked label rows.
		lineChart.setExtraBottomOffset(30);

		// Both group lists must be non-empty, because getLineData reads their last rows.
		lineChart.setData(getLineData(key));

		MarkerView mv = new EbillLineChartMarkerView(getActivity());
		mv.setChartView(lineChart);
		lineChart.setMarker(mv);
		// Selecting a value only logs an analytics event; the marker shows the value.
		lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

			@Override
			public void onValueSelected(Entry e, Highlight h) {
				globalVariable.logFunctionEvent(getActivity(), "Y", "用電總覽", "用電總覽-帳單圖表-顯示圖表數字");
			}

			@Override
			public void onNothingSelected() {

			}
		});
		// xVals2 is the same list object as xVals, captured by the formatter below.
		ArrayList<String> xVals = new ArrayList<String>();
		List<String> xVals2 = xVals;
		String beforeDay = "";
		String beforeDay2 = "";

		// 每個標籤兩行：近一年的年月在上，近二年的年月在下
		for (int i = 0; i < firstGroupList.size(); i++) {
			// Reads secondGroupList at the same index, so it needs at least as many rows as
			// firstGroupList. Each issueYM is split into a three-character prefix and a
			// two-character suffix; the existing comments name them year and month.
			String thisDay = firstGroupList.get(i).get("issueYM").toString();
			String thisDay2 = secondGroupList.get(i).get("issueYM").toString();
			// A full label is built only when the first series' prefix changes. For example,
			// "11201" paired with "11101" gives "11201\n11101", and a following "11202" paired
			// with "11102" gives "02\n02".
			if (!beforeDay.equals(thisDay.substring(0, 3))) {
				if (!beforeDay2.equals(thisDay2.substring(0, 3))) {
					StringBuilder sb = new StringBuilder();
					sb.append(thisDay);
					sb.append("\n");
					sb.append(thisDay2);
					xVals.add(sb.toString());
				} else {
					// The second series' prefix did not change here, so only its suffix is
					// appended after the first value.
					StringBuilder sb = LabelText.newBuilder(thisDay, "\n");
					sb.append(thisDay2.substring(3, 5));
					xVals.add(sb.toString());
				}
				beforeDay = thisDay.substring(0, 3);
				beforeDay2 = thisDay2.substring(0, 3);

			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(thisDay.substring(3, 5));
				sb.append("\n");
				sb.append(thisDay2.substring(3, 5));
				xVals.add(sb.toString());
			}

		}

		XAxis xAxis = lineChart.getXAxis();

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

		// Granularity 1, with one label per row, puts exactly one label on each integer x.
		xAxis.setGranularity(1f);
		xAxis.setLabelCount(firstGroupList.size(), false);
		xAxis.setValueFormatter(new IAxisValueFormatter() {

			@Override
			public int getDecimalDigits() {
				return ZERO_CODE;
			}

			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// The modulo wraps an out-of-range x back into the list, so with 12 labels the
				// value 12 gives index 0; the cast truncates toward zero.
				return xVals2.get((int) value % xVals2.size());
			}
		});
		// The axis runs from 0 to size − 1, so the first and last points sit on the chart edges.
		lineChart.getXAxis().setAxisMaximum(firstGroupList.size() - 1);
		lineChart.getXAxis().setAxisMinimum(0f);
		// Replaces the default label drawing with the three-row coloured renderer, positioned with
		// the left-axis transformer.
		lineChart.setXAxisRenderer(new CustomlineChartXAxisRenderer(lineChart.getViewPortHandler(), lineChart.getXAxis(),
				lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
		return lineChart;

	}

	/**
	 * Sets up the combined page: kWh bars on the right axis and the bill-amount line on the left
	 * axis, with the year shown only at the first month of each year. Touch copies the pager's
	 * paging flag, which getLatestData sets before the charts are built, so numbers that are not
	 * fully verified get a chart that ignores taps.
	 */
	private CombinedChart setCombinedChart(MyCombinedChart combinedChart) {

		combinedChart.setBackgroundColor(Color.WHITE);

		// Bars come before lines in the draw order, so the amount line is drawn on top of the
		// bars.
		combinedChart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE,
				CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER });

		combinedChart.getLegend().setTextColor(Color.BLACK);
		combinedChart.setDrawGridBackground(false);
		combinedChart.setDrawBarShadow(false);
		combinedChart.setDrawBorders(false);
		combinedChart.getAxisRight().setDrawGridLines(false);
		combinedChart.getAxisRight().setAxisMinimum(0f);
		// Both axes start at zero, with 20 % space above the highest value.
		combinedChart.getAxisRight().setSpaceTop(20f);
		combinedChart.getAxisLeft().setDrawGridLines(true);
		combinedChart.getAxisLeft().setAxisMinimum(0f);
		combinedChart.getAxisLeft().setSpaceTop(20f);

		combinedChart.getXAxis().setDrawGridLines(false);
		combinedChart.setExtraBottomOffset(20);
		// Extra top offset makes room for the legend, which is drawn inside the chart area at the
		// top right.
		combinedChart.setExtraTopOffset(30);

		combinedChart.setScaleEnabled(false);

		combinedChart.setTouchEnabled(mViewPager.getPagingEnabled());

		/* 設定BarChart */

		combinedChart.setDrawGridBackground(false);
		combinedChart.getAxisLeft().setDrawAxisLine(false);
		combinedChart.getAxisLeft().setTextColor(this.getResources().getColor(R.color.text_black));
		combinedChart.getAxisLeft().setAxisMinimum(0f);
		combinedChart.getAxisLeft().setAxisLineColor(Color.rgb(222, 222, 222));
		combinedChart.getAxisRight().setDrawAxisLine(false);
		combinedChart.getAxisRight().setTextColor(this.getResources().getColor(R.color.text_warmGreyTwo));
		combinedChart.getXAxis().setDrawAxisLine(true);
		combinedChart.getXAxis().setTextColor(Color.BLACK);
		combinedChart.getXAxis().setAxisLineColor(Color.rgb(222, 222, 222));
		Description description = new Description();
		description.setText("");
		description.setTextSize(10f);
		description.setTextColor(Color.WHITE);
		description.setPosition(globalVariable.dpToPx(getActivity(), 200), globalVariable.dpToPx(getActivity(), 20));
		combinedChart.setDescription(description);
		Legend legend = combinedChart.getLegend();
		legend.setWordWrapEnabled(true);
		legend.setForm(Legend.LegendForm.CIRCLE);
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		legend.setDrawInside(true);

		ArrayList<String> xVals = new ArrayList<String>();
		final List<String> xVals2 = xVals;
		String beforeDay = "";

		// 年份只在該年第一個月份的標籤上顯示
		for (int i = 0; i < firstGroupList.size(); i++) {
			// A new prefix gives a two-row label: "11201" after a different prefix becomes
			// "112\n01". Later months of the same prefix get only their suffix appended to the
			// helper's builder.
			String thisDay = firstGroupList.get(i).get("issueYM").toString();
			if (!beforeDay.equals(thisDay.substring(0, 3))) {

				StringBuilder sb = new StringBuilder();
				sb.append(thisDay.substring(0, 3));
				sb.append("\n");
				sb.append(thisDay.substring(3, 5));
				xVals.add(sb.toString());
				beforeDay = thisDay.substring(0, 3);

			} else {
				StringBuilder sb = ScreenSnippets.newStringBuilder("\n");
				sb.append(thisDay.substring(3, 5));
				xVals.add(sb.toString());
			}

		}

		XAxis xAxis = combinedChart.getXAxis();

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

		xAxis.setGranularity(1f);
		// Bounds of −0.5 and size − 0.5 leave half a slot at each end, so the bars at x = 0 and x
		// = size − 1 are not clipped.
		xAxis.setAxisMinimum(-0.5f);
		xAxis.setAxisMaximum(xVals.size() - 0.5f);
		xAxis.setLabelCount(xVals.size(), false);
		xAxis.setValueFormatter(new IAxisValueFormatter() {

			@Override
			public int getDecimalDigits() {
				return ZERO_CODE;
			}

			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// Same wrapping lookup as the line charts; for x = −0.5 the int cast gives index
				// 0.
				return xVals2.get((int) value % xVals2.size());
			}
		});

		combinedChart.setRenderer(new MyCombinedChartRenderer(combinedChart, combinedChart.getAnimator(),
				combinedChart.getViewPortHandler()));

		MarkerView mv = new EbillLineChartMarkerView(getActivity());
		combinedChart.setMarker(mv);

		CombinedData combinedData = new MyCombinedData();

		// Bar and line data both come from firstGroupList, and generateBarData writes units and
		// dataColor into those row maps as a side effect.
		combinedData.setData(generateBarData());
		combinedData.setData(generateLineData());
		combinedChart.setData(combinedData);

		combinedChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

			@Override
			public void onValueSelected(Entry e, Highlight h) {
				Map entryData = (Map) e.getData();
				float highlightX = h.getDrawY();
				MyCombinedChart chart = combinedChart;
				chart.getHeight();
				// Re-applies the tapped highlight explicitly before logging the analytics event.
				chart.highlightValues(new Highlight[] { h });
				globalVariable.logFunctionEvent(getActivity(), "Y", "用電總覽", "用電總覽-帳單圖表-顯示圖表數字");
			}

			@Override
			public void onNothingSelected() {

			}
		});

		// Two-row label renderer for the combined chart, placed with the left-axis transformer.
		combinedChart.setXAxisRenderer(new CustomXAxisRenderer4Combined(combinedChart.getViewPortHandler(),
				combinedChart.getXAxis(), combinedChart.getTransformer(YAxis.AxisDependency.LEFT)));

		combinedChart.invalidate();
		return combinedChart;
	}

	@Override
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		// The second payment button reuses the first one's handling through performClick.
		case R.id.payment_btn2:
			payment_btn.performClick();
			break;
		case R.id.payment_btn:
			if (electricList.size() == 0) {
				return;
			}
			// Opens payment for the current number and finishes the host activity, so going back
			// does not return to this screen.
			it = new Intent(getActivity(), PaymentV2Activity.class).putExtra("customNo", customNo);
			startActivity(it);
			getActivity().finish();
			break;

		case R.id.picker_btn:
			show();
			break;
		case R.id.bill_btn:
			globalVariable.onPlaceholderAlert(getActivity(), "帳單歷史資訊"); // 用戶行為分析
			if (electricList.size() == 0) {
				return;
			}

			toBillRecord();
			break;
		case R.id.ami_btn:
			globalVariable.onPlaceholderAlert(getActivity(), "我的用電"); // 用戶行為分析
			toAmiFragment();
			break;
		case R.id.moscot_go_btn:
			// With no bound numbers, the mascot button opens the add-number screen; otherwise the
			// selected row goes to CustUtil.checkStatus.
			if (electricList.size() == 0) {
				it = new Intent(getActivity(), ENubmerAddActivity.class);
				startActivity(it);
				return;
			}

			// Rows must be HashMap instances here, or the cast throws ClassCastException.
			Map electric = (HashMap) electricList.get(choosedStatus);
			CustUtil.checkStatus(getActivity(), (HashMap<String, Object>) electric);

			break;
		case R.id.bill_download_btn:
			// The tag holds the URL stored by the latest-bill response. The file name is the
			// number plus a suffix that tells the two documents apart.
			getbillpdf(bill_download_btn.getTag().toString(), customNo + "Bill");
			break;
		case R.id.bill_paid_download_btn:
			getbillpdf(bill_paid_download_btn.getTag().toString(), customNo + "Enotice");
			break;
		case R.id.info_btn:
			showBillPdfDialog(getActivity());
			break;
		default:
			break;

		}

	}

	/**
	 * Opens the usage screen for the current number. lastTotalAmount is forwarded only after a
	 * successful latest-bill response has filled billRet. FLAG_ACTIVITY_SINGLE_TOP reuses an
	 * instance already at the top of the stack instead of stacking another.
	 */
	public void toAmiFragment() {
		Intent it = new Intent(getActivity(), BillAmiActivity.class);
		it.putExtra("customNo", customNo);
		if(billRet !=null && billRet.containsKey("lastTotalAmount")) {
			it.putExtra("lastTotalAmount", String.valueOf(billRet.get("lastTotalAmount")));
		}

		it.putExtra("toAmi", true);
		it.putExtra("funcName", "用電資訊");
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(it);
	}

	public void toBillRecord() {
		if (electricList.size() == 0) {
			return;
		}

		// Every key of the selected row is copied to the intent through the helper. The bundle is
		// merged last, so its customNo replaces any customNo extra copied from the row.
		Map d = (HashMap) electricList.get(choosedStatus);
		Bundle args = new Bundle();
		args.putString("customNo", customNo);

		Intent jumpToBillRecord = new Intent(getActivity(), BillInfoRecordActivity.class);
		for (Object key : d.keySet()) {
			ScreenSnippets.putExtraText(d, key.toString(), jumpToBillRecord, key.toString());
		}
		jumpToBillRecord.putExtras(args);

		startActivity(jumpToBillRecord);
	}

	/**
	 * Opens the number picker over the sorted list from globalVariable. A tapped position indexes
	 * dataList, which can be a filtered, re-sorted copy, so the choice is mapped back to
	 * electricList by number through setChoosedStatus rather than by position.
	 */
	public void show() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_enumber_dialog_v2);
		LinearLayout root_layout = (LinearLayout) dialog.findViewById(R.id.root_layout);
		globalVariable.attachTouchListenerRecursive(root_layout);

		((TextView) dialog.findViewById(R.id.title)).setText("請選擇電號");
		((FrameLayout) dialog.findViewById(R.id.add_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ENubmerAddActivity.class));
				dialog.dismiss();
			}
		});
		((TextView) dialog.findViewById(R.id.edit_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ENubmerListActivity.class));
				dialog.dismiss();
			}
		});
		((LinearLayout) dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		ListView listview = (ListView) dialog.findViewById(R.id.number_listView);
		// The full sorted list is kept aside so each search can rebuild dataList from it.
		final ArrayList combinedDataList = globalVariable.getSortedElectricList(getActivity());
		dataList.clear();
		dataList.addAll(combinedDataList);

		// The adapter wraps dataList itself, so in-place changes appear after
		// notifyDataSetChanged.
		final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(getActivity(), dataList, choosedStatus);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the choice is handled, in both branches.
				dialog.dismiss();
				Map electric = (Map) dataList.get(position);

				// Rows at level "-1" are refused with an alert whose only button just closes it;
				// the selection and customNo stay unchanged.
				if (ScreenSnippets.textEquals(electric, "verifiedLevel", "-1")) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setCancelable(false);
					alert.setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
					alert.setPositiveButton(getResources().getString(R.string.button_confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
								}
							});
					alert.show();
				} else {
					String _customNo = electric.get("electricNumber").toString();
					// Order matters: choosedStatus is updated first, then the header, which sets
					// customNo, and only then does getLatestData read both.
					setChoosedStatus(_customNo);
					setCustData(electric);

					getLatestData();

				}

			}
		});

		final EditText et = (EditText) dialog.findViewById(R.id.search_editText);// 获取EditText的引用
		final LinearLayout nodata_zone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
		nodata_zone.setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchValue = et.getText().toString();
				// An empty query restores the full list. Otherwise a row is kept when any of
				// address, name, number or nickname matches according to
				// ApplyFormHelper.containsField.
				if (searchValue.equals("")) {
					dataList.clear();
					dataList.addAll(combinedDataList);
				} else {
					dataList.clear();
					for (int i = 0; i < combinedDataList.size(); i++) {
						Map d = (Map) combinedDataList.get(i);
						boolean match1 = ApplyFormHelper.containsField(d, "electricAddr", searchValue);
						boolean match2 = ApplyFormHelper.containsField(d, "electricName", searchValue);
						boolean match3 = ApplyFormHelper.containsField(d, "electricNumber", searchValue);
						boolean match4 = ApplyFormHelper.containsField(d, "nickname", searchValue);
						if (match1 || match2 || match3 || match4) {
							dataList.add(d);
						}
					}
				}
				// The no-data view appears only when the filter leaves no rows.
				nodata_zone.setVisibility((dataList.size() == 0) ? View.VISIBLE : View.GONE);

				adapter.notifyDataSetChanged();
				globalVariable.hideKeyboard(et);
			}
		});

		dialog.show();
	}

	/**
	 * Draws each combined-chart label as two black rows split at the newline, the second one text
	 * size lower; an empty label draws nothing. Each label needs text after its newline, because
	 * String.split drops trailing empty strings and setArray[1] would then not exist.
	 */
	public class CustomXAxisRenderer4Combined extends XAxisRenderer {

		public CustomXAxisRenderer4Combined(ViewPortHandler viewPortHandler, XAxis xAxis,
				Transformer trans) {
			super(viewPortHandler, xAxis, trans);
		}

		@Override
		public void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {

			if (formattedLabel.equals("")) {
				// nothing to do
			} else {
				String[] setArray = formattedLabel.split("\n");
				mAxisLabelPaint.setColor(Color.BLACK);
				mAxisLabelPaint.measureText(setArray[0]);
				Utils.drawXAxisValue(c, setArray[0], x, y, mAxisLabelPaint, anchor, angleDegrees);

				mAxisLabelPaint.setColor(Color.BLACK);
				Utils.drawXAxisValue(c, setArray[1], x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
			}

		}
	}

	/**
	 * Draws line-chart labels in three rows: the first-series prefix in that series' green, the
	 * month in black, and the second-series prefix in its yellow. A five-character first part is
	 * split 3 + 2; a shorter one goes whole into the middle row under an empty top row.
	 * "11201\n11101" draws "112", "01", "111", while "02\n02" draws only "02" in the middle row.
	 */
	public class CustomlineChartXAxisRenderer extends XAxisRenderer {

		public CustomlineChartXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis,
				Transformer trans) {
			super(viewPortHandler, xAxis, trans);
		}

		@Override
		public void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {

			String[] setArray = formattedLabel.split("\n");
			String line = setArray[0].length() == 5 ? setArray[0].substring(0, 3) : "";
			String line2 = setArray[0].length() == 5 ? setArray[0].substring(3, 5) : setArray[0];
			String line3 = setArray[1].length() == 5 ? setArray[1].substring(0, 3) : "";

			int mainColor = Color.rgb(10, 182, 139);
			int line3Color = Color.rgb(243, 208, 77);
			int line2Color = Color.rgb(ZERO_CODE, ZERO_CODE, ZERO_CODE);
			
			mAxisLabelPaint.setColor(mainColor);
			Utils.drawXAxisValue(c, line, x, y, mAxisLabelPaint, anchor, angleDegrees);

			mAxisLabelPaint.setColor(line2Color);
			// Rows are spaced by the paint's text size, so each row sits one line below the one
			// above it.
			Utils.drawXAxisValue(c, line2, x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
			
			mAxisLabelPaint.setColor(line3Color);
			Utils.drawXAxisValue(c, line3, x, y + mAxisLabelPaint.getTextSize() * 2, mAxisLabelPaint, anchor, angleDegrees);

		}
	}

	/**
	 * Builds one bar per firstGroupList row from totalKwh with commas removed; unlike the line
	 * series, zero values stay as zero-height bars. The row map itself becomes the entry's data
	 * after units and dataColor are written into it, so those keys remain in firstGroupList.
	 */
	private BarData generateBarData() {

		BarData dd = new BarData();
		int primaryColor = Color.argb(255, 255, 201, ZERO_CODE);
		ArrayList entries2 = new ArrayList();

		Map<String, Object> mapValue = null;

		for (int index = 0; index < firstGroupList.size(); index++) {

			mapValue = firstGroupList.get(index);
			String value = firstGroupList.get(index).get("totalKwh").toString().replaceAll(",", "");
			BaseEntry entry = new BarEntry(index, new float[] { Float.valueOf(value) });
			mapValue.put("units", "度");
			mapValue.put("dataColor", primaryColor);
			entry.setData(mapValue);
			entries2.add(entry);
		}
		BarDataSet barSet = new BarDataSet(entries2, "用電度數");

		barSet.setDrawValues(false);
		barSet.setColor(primaryColor);
		barSet.setValueTextColor(Color.WHITE);
		barSet.setValueTextSize(10f);
		barSet.setHighLightColor(Color.WHITE);
		barSet.setHighlightEnabled(true);

		dd.addDataSet(barSet);

		// A bar width of half an x unit leaves gaps between bars and fits the ±0.5 axis padding in
		// setCombinedChart.
		dd.setBarWidth(0.5f);
		// Bars use the right axis, so kWh are scaled independently of the amount line on the left.
		barSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
		return dd;
	}

	/**
	 * Builds the bill-amount line for the combined page from totalCharge. Zero amounts are skipped
	 * by float comparison, so "0.00" is skipped as well as "0". Each point keeps its row index as
	 * x, so it sits over its bar.
	 */
	private LineData generateLineData() {

		LineData d = new LineData();
		int primaryColor = Color.rgb(10, 182, 139);
		ArrayList entries = new ArrayList();

		Map<String, Object> mapValue = null;

		for (int index = 0; index < firstGroupList.size(); index++) {

			String value = firstGroupList.get(index).get("totalCharge").toString().replaceAll(",", "");
			float multi = Float.valueOf(value);
			
			if(multi != 0) {
				
				mapValue = new HashMap<String, Object>();
				
				BaseEntry en = new Entry(index, multi);
				mapValue.put("units", "元");
				mapValue.put("dataColor", primaryColor);
				en.setData(mapValue);
				entries.add(en); // 設置data
			}
			
		}

		// create a dataset and give it a type
		LineDataSet set = new LineDataSet(entries, "帳單金額");
		set.setDrawValues(false);
		// A transparent highlight colour hides crosshair lines while taps still select a point.
		set.setHighLightColor(Color.argb(ZERO_CODE, 243, 208, 77));
		set.setColor(primaryColor);
		set.setLineWidth(1f);
		set.setCircleColor(primaryColor);
		set.setCircleColorHole(primaryColor);
		set.setCircleRadius(3f);
		set.setFillColor(primaryColor);
		set.setHighlightEnabled(true);
		set.setMode(LineDataSet.Mode.LINEAR);
		set.setValueTextSize(10f);
		set.setValueTextColor(primaryColor);
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		d.addDataSet(set);
		return d;
	}

	/**
	 * Refreshes the bill card for the row at choosedStatus: sets view visibility by verification
	 * level, starts the chart load, then posts the latest-bill request. Levels "1" and "9" enable
	 * paging and the shortcut buttons. "0" shows the mascot and hides the charts but still sends
	 * the request. "-1" shows the mascot and returns without a request. Any other level leaves
	 * these views as they were and continues.
	 */
	private void getLatestData() {
		// No bound numbers: show the bind prompt instead of loading.
		if (electricList.size() == 0) {
			toAddCustNo();
			return;
		}
		Map electric = (HashMap) electricList.get(choosedStatus);
		String verifiedLevel = electric.get("verifiedLevel").toString();
		String ami = electric.get("ami").toString();
		String empElectric = electric.get("empElectric").toString();
		String outageId = electric.get("outageId").toString();

		// Stored before getGraphData, which reads this field to skip the chart request for
		// unverified levels.
		this.verifiedLevel = verifiedLevel;
		// Paging is off by default and re-enabled only for verified levels. This happens before
		// the charts are built, because setCombinedChart copies the flag into chart touch.
		mViewPager.setPagingEnabled(false);

		cust_layout.setVisibility(View.VISIBLE);

		if (!verifiedLevel.equals("1") && !verifiedLevel.equals("9")) { // 不是完成認證
			if (verifiedLevel.equals("0")) {
				moscot_layout.setVisibility(View.VISIBLE);
				bill_btn.setVisibility(View.GONE);
				ami_btn.setVisibility(View.GONE);
				chart_layout_zone.setVisibility(View.GONE);
			} else if (verifiedLevel.equals("-1")) {
				moscot_layout.setVisibility(View.VISIBLE);
				bill_btn.setVisibility(View.GONE);
				ami_btn.setVisibility(View.GONE);
				return;
			}

		} else {

			moscot_layout.setVisibility(View.GONE);
			bill_btn.setVisibility(View.VISIBLE);
			if (ami.equals("true")) {
				ami_btn.setVisibility(View.VISIBLE);
			} else {
				ami_btn.setVisibility(View.GONE);
				// Without the usage button, the bill button alone spans the screen width minus 40
				// dp, applied after layout.
				bill_btn.post(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {

						int totalW = globalVariable.screenWidth - globalVariable.dpToPx(getActivity(), 40);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bill_btn.getLayoutParams();
						lp.width = totalW;
						bill_btn.setLayoutParams(lp);

					}
				});

			}

			chart_layout_zone.setVisibility(View.VISIBLE);
			mViewPager.setPagingEnabled(true);
		}

		// The chart request starts first and sets isLoadChart. isLoadBill is set in this same call
		// right after, so a chart response handled later sees the bill still pending and leaves
		// the dialog open.
		getGraphData();

		progress_dialog.show();
		isLoadBill = true;
		Map params = new HashMap();
		// phoneNo comes from encrypted preferences and deviceId from the Android id; the access
		// token from preferences goes with the POST.
		params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
		params.put("deviceId", globalVariable.getAndroidId());
		ScreenSnippets.putThenNewRequest(params, "customNo", customNo).execute("POST", "api/mybill/latest", globalVariable.getStringPreference("access_token", getActivity()),
				params, getActivity().getApplicationContext(), new RequestTaskHandler() {

					@Override
					public void onPostExecute(Map<String, Object> retMap) {
						isLoadBill = false;
						try {
							// A missing key or wrong type anywhere in the response throws into the
							// catch, which shows a generic error.
							int code = ((Integer) retMap.get("code")).intValue();

							if (code == 1) {
								billRet = (HashMap<String, Object>) retMap;
								String status = ((Map<String, Object>) retMap.get("data")).get("status").toString();
								// String.valueOf turns a missing bankName into the text "null"
								// instead of throwing.
								String bankName = String.valueOf(((Map<String, Object>) retMap.get("data")).get("bankName"));

								// Payment buttons appear only when status equals the literal 未繳;
								// any other status hides them while keeping their space.
								if ("未繳".equals(status)) {
									payment_btn.setVisibility(View.VISIBLE);
									payment_btn2.setVisibility(View.VISIBLE);
								} else {
									payment_btn.setVisibility(View.INVISIBLE);
									payment_btn2.setVisibility(View.INVISIBLE);
								}

								String chargeDate = ((Map<String, Object>) retMap.get("data")).get("chargeDate")
										.toString();
								// Seven-character dates go to formatYearMonth. Anything else is
								// shown as prefix/suffix, so "11201" becomes "112/01", and a value
								// shorter than five characters throws into the catch.
								chargeDate = chargeDate.length() == 7 ? InputValidator.formatYearMonth(chargeDate)
										: chargeDate.substring(0, 3) + "/" + chargeDate.substring(3, 5);
								chargeDate_textView.setText(chargeDate);
								collName_textView
										.setText(((Map<String, Object>) retMap.get("data")).get("collName").toString());
								String collDate = ((Map<String, Object>) retMap.get("data")).get("collDate").toString();
								collDate_textView.setText(InputValidator.formatDate(collDate));
								status_textView.setText(((Map<String, Object>) retMap.get("data")).get("status").toString());
								amount_textView.setText(((Map<String, Object>) retMap.get("data")).get("amountText").toString() + "元");
								kwh_textView.setText(((Map<String, Object>) retMap.get("data")).get("kwhText").toString());
								period_textView.setText(((Map<String, Object>) retMap.get("data")).get("period").toString());
								outageId_textView
										.setText("輪停組別 " + ((Map<String, Object>) retMap.get("data")).get("outageId"));
								chkCode_textView.setText(String.valueOf(((Map<String, Object>) retMap.get("data")).get("chkCode")));

								agentDueDate_textView
										.setText(String.valueOf(((Map<String, Object>) retMap.get("data")).get("agentDueDateText")));

								String curReadMtrDate = String.valueOf(((Map<String, Object>) retMap.get("data")).get("curReadMtrDate"));
								String nextReadMtrDate = String.valueOf(((Map<String, Object>) retMap.get("data")).get("nextReadMtrDate"));
								day1_textView.setText(InputValidator.formatDate(curReadMtrDate));
								day2_textView.setText(InputValidator.formatDate(nextReadMtrDate));

								status_textView2.setText(((Map<String, Object>) retMap.get("data")).get("status").toString());
								amount_textView2
										.setText(((Map<String, Object>) retMap.get("data")).get("amountText").toString() + "元");
								kwh_textView2.setText(((Map<String, Object>) retMap.get("data")).get("kwhText").toString());
								chkCode_textView2.setText(String.valueOf(((Map<String, Object>) retMap.get("data")).get("chkCode")));
								agentDueDate_textView2.setText(String.valueOf(((Map<String, Object>) retMap.get("data")).get("agentDueDateText")));

								day1_textView2.setText(InputValidator.formatDate(curReadMtrDate));
								day2_textView2.setText(InputValidator.formatDate(nextReadMtrDate));
								bank_textView.setText(bankName);

								// An empty bank name shows the first info layout; any other value
								// shows the second one, with the bank text.
								if (bankName.equals("")) {
									info_zone1.setVisibility(View.VISIBLE);
									info_zone2.setVisibility(View.GONE);
								} else {
									info_zone1.setVisibility(View.GONE);
									info_zone2.setVisibility(View.VISIBLE);
								}

								// Reads the field rather than the outer call's local, so it
								// reflects the most recent getLatestData at the time the response
								// is handled.
								if (!BillInfoLatestFragment.this.verifiedLevel.equals("0")
										&& !BillInfoLatestFragment.this.verifiedLevel.equals("-1")) {
									String ctrClassType = ((Map<String, Object>) retMap.get("data"))
											.get("ctrClassType").toString();
									infoTitle1_textView1.setText(ctrClassType);
									infoTitle1_textView2.setText(ctrClassType);
									infoTitle1_textView3.setText(ctrClassType);
								}

								Map data = ((Map<String, Object>) retMap.get("data"));

								// A missing URL becomes the string "null"; below, both "null" and
								// "" count as absent.
								String ebppsPdfUrl = data.get("ebppsPdfUrl") == null ? "null" : String.valueOf(data.get("ebppsPdfUrl"));
								String certPdfUrl = data.get("certPdfUrl") == null ? "null" : String.valueOf(data.get("certPdfUrl"));

								if ((ebppsPdfUrl.equals("null") && certPdfUrl.equals("null")) || (ebppsPdfUrl.equals("") && certPdfUrl.equals(""))) {
									bill_download_zone.setVisibility(View.GONE);
								} else { // 如果有一個不等於null或是空值
									bill_download_zone.setVisibility(View.VISIBLE);
									bill_download_btn.setVisibility(ebppsPdfUrl.equals("") || ebppsPdfUrl.equals("null")?View.GONE:View.VISIBLE);
									bill_paid_download_btn.setVisibility(certPdfUrl.equals("") || certPdfUrl.equals("null")?View.GONE:View.VISIBLE);
									// The tags carry the URLs to onClick, which passes them on to
									// getbillpdf.
									bill_download_btn.setTag(ebppsPdfUrl);
									bill_paid_download_btn.setTag(certPdfUrl);
									
									// With no receipt PDF, the single bill download button is
									// widened to the screen width minus 40 dp after layout.
									if(certPdfUrl.equals("") || certPdfUrl.equals("null")) {
										
										bill_download_btn.post(new Runnable() {
											@Override
											public void run() {

												int totalW = globalVariable.screenWidth - globalVariable.dpToPx(getActivity(), 40);
												LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bill_paid_download_btn.getLayoutParams();
												lp.width = totalW;
												bill_download_btn.setLayoutParams(lp);

											}
										});
										
									}
									
								}

							} else {
								String msg = retMap.get("message").toString();
								globalVariable.showSimpleErrorDialog(getActivity(), msg);
							}

						} catch (Exception e) {
							Log.getStackTraceString(e);
							// isAdded guards getResources, which needs the fragment attached to
							// its activity.
							if (isAdded()) {
								globalVariable.showSimpleErrorDialog(getActivity(), getResources()
										.getString(R.string.system_alert_dialog_error_title));
							}
						}

						// Closes the shared progress dialog only when the chart request has also
						// returned.
						if (!isLoadBill && !isLoadChart) {
							progress_dialog.dismiss();
						}
					}

					@Override
					public void loginTimeOut(Map<String, Object> retMap) {
						// A login timeout closes the dialog directly, without clearing isLoadBill.
						progress_dialog.dismiss();
					}
				});
	}

	/**
	 * Prompts the user to bind a number when electricList is empty. The dialog is centred at the
	 * screen width minus 40 dp. Bind opens the add screen with SINGLE_TOP | CLEAR_TOP, which
	 * reuses an existing add screen in the task and finishes the activities above it; the other
	 * button only closes the dialog.
	 */
	private void toAddCustNo() {
		final AlertDialog builder = ScreenSnippets.createAndShow(
				new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2), false);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.layout_new_error_dialog, null);
		((TextView) ScreenSnippets.setDialogContentThenFind(builder, dialogView, R.id.msg_textView)).setText("貴用戶尚未綁定電號，建議您可至電號管理設定綁定電號後，可提供更多服務。");

		final LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
		final LinearLayout close_btn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
		final TextView close_textView = (TextView) dialogView.findViewById(R.id.close_textView);

		TextView ok_btn_textView = (TextView) dialogView.findViewById(R.id.ok_textView);
		ok_btn_textView.setText("綁定電號");
		close_textView.setText("下次再說");
		close_btn.setVisibility(View.VISIBLE);
		Window window = builder.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		window.setLayout(CustUtil.getWitdth(getActivity()) - globalVariable.dpToPx(getActivity(), 40),
				WindowManager.LayoutParams.WRAP_CONTENT);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				Intent it = new Intent(getActivity(), ENubmerAddActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
			}
		});

		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	/*
	 * 帳單輪廓圖資料取得
	 */
	private void getGraphData() {
		// No rows means nothing to chart.
		if (electricList.size() == 0) {
			return;
		}

		Map params = new HashMap();
		params.put("customNo", customNo);

		// 先以 assets 內的 getBillChart.json 建立圖表
		try {
			// The bundled getBillChart.json is parsed and shown first, so the pager has content
			// before, or without, a server response. Any failure here is ignored and leaves the
			// previous chart state.
			Map<String, Object> retMapA = RequestTask.toMap(new JSONObject(InputValidator.readAssetText("getBillChart.json",
					getActivity())), getActivity());
			firstGroupList = (ArrayList<Map<String, Object>>) ((Map) retMapA.get("data")).get("firstGroup");
			secondGroupList = (ArrayList<Map<String, Object>>) ((Map) retMapA.get("data")).get("secondGroup");
			initViewPager();
			addDots();
		} catch (Exception e) {
			// 讀取失敗時略過
		}

		// Unverified levels keep the bundled chart and make no request.
		if (verifiedLevel.equals("0") || verifiedLevel.equals("-1")) { // 還沒認證，顯示無資料
			
			return;
		}
		progress_dialog.show();
		// Marks the chart request as pending for the shared dismiss check.
		isLoadChart = true;
		
		RequestTask requestTask = new RequestTask();
		requestTask.execute("POST", "api/mybill/graph/data", globalVariable.getStringPreference("access_token", getActivity()),
				params, getActivity().getApplicationContext(), new RequestTaskHandler() {

					@Override
					public void onPostExecute(Map<String, Object> retMap) {
						isLoadChart = false;
						try {
							int code = ((Integer) retMap.get("code")).intValue();

							if (code == 1) {
								// Server groups replace the bundled ones, and the pages and dots
								// are rebuilt from them.
								firstGroupList = (ArrayList<Map<String, Object>>) ((Map) retMap.get("data")).get("firstGroup");
								secondGroupList = (ArrayList<Map<String, Object>>) ((Map) retMap.get("data")).get("secondGroup");
								initViewPager();
								addDots();

							} else {
								// On an error code the pager loses its adapter, so no chart pages
								// are shown.
								mViewPager.setAdapter(null);
								String msg = retMap.get("message").toString();
								globalVariable.showSimpleErrorDialog(getActivity(), msg);
							}

						} catch (Exception e) {
							Log.getStackTraceString(e);
							if (isAdded()) {
								globalVariable.showSimpleErrorDialog(getActivity(), getResources()
										.getString(R.string.system_alert_dialog_error_title));
							}
						}

						// Same shared check as the bill callback: the later of the two responses
						// closes the dialog.
						if (!isLoadBill && !isLoadChart) {
							progress_dialog.dismiss();
						}
					}

					@Override
					public void loginTimeOut(Map<String, Object> retMap) {
						progress_dialog.dismiss();
					}
				});
	}

	/**
	 * Asks the server for a PDF by URL and file name, then opens the returned fileName from the
	 * app's files directory through the FileProvider authority packageName + ".fileprovider". The
	 * file must already exist there when the response is handled; this method does not write it.
	 */
	private void getbillpdf(String downloadUrl, String customNo_fileName) {
		progress_dialog.show();
		Map params = new HashMap();
		params.put("downloadUrl", downloadUrl);
		params.put("fileName", customNo_fileName);

		new RequestTask().execute("POST", "api/mybill/pdf/ebpps", globalVariable.getStringPreference("access_token",
				getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
					@Override
					public void onPostExecute(Map<String, Object> retMap) {
						try {

							int code = ((Integer) retMap.get("code")).intValue();
							if (code == 1) {
								String fileName = retMap.get("fileName").toString();
								String pathName = getActivity().getFilesDir().getAbsolutePath() + File.separator + fileName;
								File file = new File(pathName);

								Uri contentUri;

								contentUri = FileProvider.getUriForFile(getActivity(), getActivity()
										.getPackageName() + ".fileprovider", file);


								Intent intent = new Intent(Intent.ACTION_VIEW);
								// NEW_TASK lets the PDF viewer run in its own task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								// From API 24 on, the viewer gets read access to the content URI
								// through this flag.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								intent.setDataAndType(contentUri, "application/pdf");
								startActivity(intent);

							} else {
								String msg = retMap.get("message").toString();
								globalVariable.showSimpleErrorDialog(getActivity(), msg);
							}

						} catch (Exception e) {
							Log.getStackTraceString(e);
							if (isAdded()) {
								globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(
										R.string.system_alert_dialog_error_title));
							}
						}

						// This request does not use the shared flags, so the dialog is closed on
						// every outcome.
						progress_dialog.dismiss();

					}

					@Override
					public void loginTimeOut(Map<String, Object> retMap) {
						progress_dialog.dismiss();

					}
				});
	}

	/**
	 * Shows an information dialog about PDF downloads, with two tabs. It takes GlobalVariable from
	 * the given context rather than from the field. Back presses cannot cancel it, so close_btn is
	 * the only way to dismiss it.
	 */
	public void showBillPdfDialog(Context mContext) {
		final GlobalVariable globalVariable2 = (GlobalVariable) mContext.getApplicationContext();
		final Dialog dialog = new Dialog(mContext, R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_bill_pdf_info_dialog);
		Window win = dialog.getWindow();
		// get dialog attirbute
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER; // 設定重力
		win.setAttributes(lp);
		win.setLayout(GlobalVariable.getDisplayWidth(mContext) - globalVariable2.dpToPx(mContext, 40), WindowManager.LayoutParams.WRAP_CONTENT);

		final FrameLayout tab_btn1 = (FrameLayout) dialog.findViewById(R.id.tab_btn1);
		final FrameLayout tab_btn2 = (FrameLayout) dialog.findViewById(R.id.tab_btn2);
		final ImageView tab_icon1 = (ImageView) dialog.findViewById(R.id.tab_icon1);
		final ImageView tab_icon2 = (ImageView) dialog.findViewById(R.id.tab_icon2);
		final TextView tab_textView1 = (TextView) dialog.findViewById(R.id.tab_textView1);
		final TextView tab_textView2 = (TextView) dialog.findViewById(R.id.tab_textView2);
		final ImageView tab1_sw_imageView = (ImageView) dialog.findViewById(R.id.tab1_sw_imageView);
		final TextView tab2_sw_textView = (TextView) dialog.findViewById(R.id.tab2_sw_textView);

		TextView title2 = (TextView) dialog.findViewById(R.id.title2_textView);
		SpannableStringBuilder ssbTitle2 = ScreenSnippets.newSpannableBuilder("為響應環保及查看完整帳單，如由APP申請電子帳單，除Email寄送外，有符合下面條件者，可直接下載帳單電子檔。歷史帳單可由「帳單歷史資訊」點擊月份後，逐行下載。");
		// Each OrderSpan covers its whole string: 80, 11, 24 and 21 are the exact lengths of the
		// four texts. Changing a text means changing its end offset, and an end past the text
		// length makes setSpan throw.
		ssbTitle2.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10)), ZERO_CODE, 80, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		title2.setText(new SpannableString(ssbTitle2));

		TextView title3 = (TextView) dialog.findViewById(R.id.title3_textView);
		SpannableStringBuilder ssbTitle3 = ScreenSnippets.newSpannableBuilder("電子檔開啟密碼為帳號。");
		ssbTitle3.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10)), ZERO_CODE, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		title3.setText(new SpannableString(ssbTitle3));

		TextView note2 = (TextView) dialog.findViewById(R.id.note2_textView);
		SpannableStringBuilder ssbnote2 = ScreenSnippets.newSpannableBuilder("須成功啟用電子帳單且已EMAIL寄送的帳單為限。");
		ssbnote2.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10)), ZERO_CODE, 24, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		note2.setText(new SpannableString(ssbnote2));

		TextView note3 = (TextView) dialog.findViewById(R.id.note3_textView);
		SpannableStringBuilder ssbnote3 = ScreenSnippets.newSpannableBuilder("7個月內帳單指以目前月份(含)起算7個月。");
		ssbnote3.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10)), ZERO_CODE, 21, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		note3.setText(new SpannableString(ssbnote3));

		// 选择state 1，显示state1部分的内容，颜色
		tab_btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting tab 1 shows its label in white on the green shape and tab 2 in grey on
				// white, and shows the first tab's image in place of tab 2's text.
				tab_textView1.setTextColor(getResources().getColor(R.color.White));
				tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
				tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
				tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
				tab_icon1.setVisibility(View.VISIBLE);
				tab_icon2.setVisibility(View.INVISIBLE);
				tab1_sw_imageView.setVisibility(View.VISIBLE);
				tab2_sw_textView.setVisibility(View.GONE);
			}
		});
		tab_btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the tab 1 handler: tab 2 is highlighted and its text replaces the
				// first tab's image.
				tab_textView2.setTextColor(getResources().getColor(R.color.White));
				tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
				tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
				tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
				tab_icon2.setVisibility(View.VISIBLE);
				tab_icon1.setVisibility(View.INVISIBLE);
				tab1_sw_imageView.setVisibility(View.GONE);
				tab2_sw_textView.setVisibility(View.VISIBLE);
			}
		});

		((LinearLayout) dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();

	}

}
