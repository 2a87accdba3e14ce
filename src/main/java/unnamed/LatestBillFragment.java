/*
 * Shows the most recent electricity bill for one electric number chosen from a cached list, with a
 * three-page chart pager, payment, AMI, bill-history and PDF-download actions, and accessibility
 * text for each field. onCreateView inflates the layout and initViews binds the views. Each
 * onResume runs loadMeterList, which picks the selected entry and fills the customer header, then
 * loadLatestBill, which sets visibility by verification level and starts both the chart load and
 * the latest-bill request. The chart path fills the firstGroup and secondGroup fields, after which
 * setupChartPager builds a combined bar/line chart and two line charts from them, and
 * setupPageIndicator adds the matching dots. The two requests share one loading dialog through the
 * latestLoading and chartLoading flags, and a success callback dismisses it once it finds both
 * flags false.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.chart.MyCombinedChart;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;
import com.renratix.mobilecounter.android.app.v3.BillAmiV3Activity;
import com.renratix.mobilecounter.android.app.v3.BillInfoRecordV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerListV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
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
import com.renratix.mobilecounter.android.app.chart.MyCombinedData;
import com.renratix.mobilecounter.android.app.chart.marker.EbillLineChartMarkerView;
import com.renratix.mobilecounter.android.app.chart.render.MyCombinedChartRenderer;

/**
 * Acts as the click listener for every button registered in initViews and loadMeterList; onClick
 * dispatches on the view id, so a new button needs both a setOnClickListener(this) call and a case
 * in that switch.
 */
public class LatestBillFragment extends Fragment
  implements View.OnClickListener
{
  public static final String TAG = "V5";
  public TextView collNameText;
  public TextView barChartTitleText;
  public TextView collDateText;
  public LinearLayout billDownloadBtn;
  public TextView kwhText;
  public LinearLayout billPaidDownloadBtn;
  public TextView statusText;
  public LinearLayout billDownloadZone;
  public TextView amountText;
  /**
   * ImageViews of the page indicator, indexed by pager position. It is created by
   * setupPageIndicator, and updatePageIndicator reads it, so it stays null until
   * setupPageIndicator has run; the listener that calls updatePageIndicator is installed in that
   * same method.
   */
  public List dotViews;
  public TextView periodText;
  /**
   * The dialog most recently built by showPdfInfoDialog. onConfigurationChanged checks it to
   * rebuild an open dialog at the new width.
   */
  public Dialog pdfInfoDialog;
  /**
   * Shared by the chart request, the latest-bill request and downloadPdf. Each of these shows it
   * before its request starts.
   */
  public Dialog loadingDialog;
  public GlobalVariable globalVariable;
  /**
   * Position in electricList of the current electric number. loadLatestBill, fillMeterInfo(null),
   * openBillHistory and the mascot button read it, and findMeterIndex keeps it within the list
   * bounds.
   */
  public int selectedIndex = 0;
  /**
   * Maps describing each bound electric number, read by key: electricNumber, electricName,
   * electricAddr, nickname, ami, verifiedLevel and more. loadMeterList replaces it from
   * ExtendedDataHolder when that holds an "electricList" extra. An empty list makes loadLatestBill
   * show the no-meter dialog instead of loading.
   */
  public ArrayList electricList = new ArrayList();
  /**
   * Backing list of the picker adapter. The search button filters it in place and then calls
   * notifyDataSetChanged, so click positions in the picker index this list, not electricList.
   */
  public ArrayList pickerList = new ArrayList();
  /**
   * Current electric number. It is read once from the fragment arguments and then overwritten by
   * fillMeterInfo. It is sent in the chart and latest-bill requests, passed to the AMI, history
   * and payment screens, and used to build download file names.
   */
  public String customNo;
  /**
   * Per-period maps with issueYM, totalCharge and totalKwh, filled from the chart response's
   * data.firstGroup. Every chart builder indexes it by position, and that position becomes the x
   * value.
   */
  public ArrayList firstGroup;
  /**
   * Companion periods for the line charts. setupLineChart reads it at each index of firstGroup, so
   * it must hold at least as many entries as firstGroup.
   */
  public ArrayList secondGroup;
  public CustomViewPager chartPager;
  /**
   * The whole response map of the last successful latest-bill request. openAmiPage reads
   * "lastTotalAmount" from its top level, not from its "data" map.
   */
  public HashMap latestBillResult;
  /**
   * Verification level of the selected entry, copied in loadLatestBill. "1" and "9" get the full
   * view. "0" and "-1" hide the bill and AMI buttons and make loadBillChart skip the network
   * request.
   */
  public String verifiedLevel = "";
  /**
   * True while the latest-bill request is pending. Its success callback clears it; loginTimeOut
   * does not.
   */
  public boolean latestLoading = false;
  /**
   * True while the chart request is pending. Both the success callback and loginTimeOut clear it.
   */
  public boolean chartLoading = false;
  public TextView custNoText;
  public TextView custAddrText;
  public TextView custNameText;
  public TextView outageIdText;
  public TextView chkCodeText;
  public TextView agentDueDateText;
  public TextView nicknameText;
  public TextView day1Text;
  public TextView day2Text;
  public TextView day1Text2;
  public TextView bankText;
  public TextView day2Text2;
  public TextView kwhText2;
  public TextView agentDueDateText2;
  public TextView amountText2;
  public TextView chkCodeText2;
  public TextView statusText2;
  public TextView avgPriceText;
  public TextView avgPriceText2;
  public TextView avgPriceTitleText;
  public TextView avgPriceTitleText2;
  public View amiFlag;
  public View custFlagImage;
  public View rootView;
  public View custFlagText;
  public RelativeLayout chartLayoutZone;
  public Button moscotGoBtn;
  public RelativeLayout moscotLayout;
  public View infoZone1;
  public LinearLayout paymentBtn;
  public View infoZone2;
  public LinearLayout pickerBtn;
  public View chargeChartPage;
  public LinearLayout billBtn;
  public View kwhChartPage;
  public LinearLayout amiBtn;
  public View combinedChartPage;
  public LinearLayout paymentBtn2;
  public View custLayout;
  public ImageView infoBtn;
  public TextView chargeChartTitleText;
  public TextView chargeDateText;
  public TextView kwhChartTitleText;

  /**
   * Static forwarders to private methods. The latest-bill callback uses
   * callSetAccessibilityDescriptions; each forwarder only passes its arguments through.
   */
  public static void callLoadLatestBill(LatestBillFragment paramFragment)
  {
    paramFragment.loadLatestBill();
  }

  public static void callSetAccessibilityDescriptions(LatestBillFragment paramFragment, Map paramMap)
  {
    paramFragment.setAccessibilityDescriptions(paramMap);
  }

  public static void callFindMeterIndex(LatestBillFragment paramFragment, String paramString)
  {
    paramFragment.findMeterIndex(paramString);
  }

  public static void callFillMeterInfo(LatestBillFragment paramFragment, Map paramMap)
  {
    paramFragment.fillMeterInfo(paramMap);
  }

  /**
   * Returns TAG. Every call in this class ignores the result.
   */
  public static String getLogTag()
  {
    return TAG;
  }

  /**
   * Must run after rootView is inflated, because every lookup goes through rootView and
   * setupSpannableText reads it too. It also sets globalVariable, which nearly every other method
   * uses, so onCreateView calls it before anything else.
   */
  private void initViews()
  {
    this.globalVariable = ((GlobalVariable)requireActivity().getApplicationContext());
    // The current loadingDialog, null on the first call, is passed to createProgressDialog, and
    // the returned dialog is stored.
    this.loadingDialog = this.globalVariable.createProgressDialog(requireActivity(), this.loadingDialog);
    this.infoZone1 = this.rootView.findViewById(R.id.info_zone1);
    this.infoZone2 = this.rootView.findViewById(R.id.info_zone2);
    this.custNameText = ((TextView)this.rootView.findViewById(R.id.custName_textView));
    this.custAddrText = ((TextView)this.rootView.findViewById(R.id.custAddr_textView));
    this.custNoText = ((TextView)this.rootView.findViewById(R.id.custNo_textView));
    this.nicknameText = ((TextView)this.rootView.findViewById(R.id.nickname_textView));
    this.outageIdText = ((TextView)this.rootView.findViewById(R.id.outageId_textView));
    this.chkCodeText = ((TextView)this.rootView.findViewById(R.id.chkCode_textView));
    this.agentDueDateText = ((TextView)this.rootView.findViewById(R.id.agentDueDate_textView));
    this.day1Text = ((TextView)this.rootView.findViewById(R.id.day1_textView));
    this.day2Text = ((TextView)this.rootView.findViewById(R.id.day2_textView));
    this.amiFlag = this.rootView.findViewById(R.id.ami_flag);
    this.custFlagImage = this.rootView.findViewById(R.id.cust_flag_imageView);
    this.custFlagText = this.rootView.findViewById(R.id.cust_flag_textView);
    this.chargeDateText = ((TextView)this.rootView.findViewById(R.id.chargeDate_textView));
    this.collNameText = ((TextView)this.rootView.findViewById(R.id.collName_textView));
    this.collDateText = ((TextView)this.rootView.findViewById(R.id.collDate_textView));
    this.kwhText = ((TextView)this.rootView.findViewById(R.id.kwh_textView));
    this.statusText = ((TextView)this.rootView.findViewById(R.id.status_textView));
    this.amountText = ((TextView)this.rootView.findViewById(R.id.amount_textView));
    this.periodText = ((TextView)this.rootView.findViewById(R.id.period_textView));
    this.statusText2 = ((TextView)this.rootView.findViewById(R.id.status_textView2));
    this.amountText2 = ((TextView)this.rootView.findViewById(R.id.amount_textView2));
    this.kwhText2 = ((TextView)this.rootView.findViewById(R.id.kwh_textView2));
    this.chkCodeText2 = ((TextView)this.rootView.findViewById(R.id.chkCode_textView2));
    this.agentDueDateText2 = ((TextView)this.rootView.findViewById(R.id.agentDueDate_textView2));
    this.day1Text2 = ((TextView)this.rootView.findViewById(R.id.day1_textView2));
    this.day2Text2 = ((TextView)this.rootView.findViewById(R.id.day2_textView2));
    this.bankText = ((TextView)this.rootView.findViewById(R.id.bank_textView));
    this.avgPriceText = ((TextView)this.rootView.findViewById(R.id.avgPrice_textView));
    this.avgPriceText2 = ((TextView)this.rootView.findViewById(R.id.avgPrice_textView2));
    this.avgPriceTitleText = ((TextView)this.rootView.findViewById(R.id.avgPriceTilte_textView));
    this.avgPriceTitleText2 = ((TextView)this.rootView.findViewById(R.id.avgPriceTilte_textView2));
    this.paymentBtn = ((LinearLayout)this.rootView.findViewById(R.id.payment_btn));
    this.paymentBtn.setOnClickListener(this);
    // Visibility 4 is View.INVISIBLE, so the payment buttons keep their space. The latest-bill
    // callback later shows them when the status text contains 未繳, and otherwise sets them GONE.
    this.paymentBtn.setVisibility(4);
    this.paymentBtn2 = ((LinearLayout)this.rootView.findViewById(R.id.payment_btn2));
    this.paymentBtn2.setOnClickListener(this);
    this.paymentBtn2.setVisibility(4);
    this.chartLayoutZone = ((RelativeLayout)this.rootView.findViewById(R.id.chart_layout_zone));
    this.moscotLayout = ((RelativeLayout)this.rootView.findViewById(R.id.moscot_layout));
    this.moscotGoBtn = ((Button)this.rootView.findViewById(R.id.moscot_go_btn));
    this.moscotGoBtn.setOnClickListener(this);
    this.billBtn = ((LinearLayout)this.rootView.findViewById(R.id.bill_btn));
    this.billBtn.setOnClickListener(this);
    this.amiBtn = ((LinearLayout)this.rootView.findViewById(R.id.ami_btn));
    this.amiBtn.setOnClickListener(this);
    // Visibility 8 is View.GONE. loadLatestBill shows these buttons again for verified levels "1"
    // and "9".
    this.billBtn.setVisibility(8);
    this.amiBtn.setVisibility(8);
    // Posted so that rootView has been measured before its height is read; a height read during
    // onCreateView would still be 0.
    this.rootView.post(new Runnable()
    {
      @Override
      public void run()
      {
        LatestBillFragment.getLogTag();
        int i = LatestBillFragment.this.rootView.getMeasuredHeight();
        int j = LatestBillFragment.this.globalVariable.dpToPx(LatestBillFragment.this.requireActivity(), 50.0F);
        // The chart zone gets half of the root height minus 50dp, with integer truncation.
        // Example: a measured height of 1600px and 50dp = 150px at density 3 give (1600 - 150) *
        // 50 / 100 = 725px.
        int k = (i - j) * 50 / 100;
        LatestBillFragment.getLogTag();
        LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)LatestBillFragment.this.chartLayoutZone.getLayoutParams();
        localLayoutParams.height = k;
        localLayoutParams.topMargin = LatestBillFragment.this.globalVariable.dpToPx(LatestBillFragment.this.requireActivity(), 10.0F);
        LatestBillFragment.this.chartLayoutZone.setLayoutParams(localLayoutParams);
      }
    });
    this.chartPager = ((CustomViewPager)this.rootView.findViewById(R.id.viewpager));
    // A negative page margin of -10dp pulls neighbouring pages over the current one, so their
    // edges show beside it.
    this.chartPager.setPageMargin(this.globalVariable.dpToPx(requireActivity(), -10.0F));
    this.chartPager.setPageTransformer(false, new ViewPager.PageTransformer()
    {
      @Override
      public void transformPage(View paramAnonymousView, float paramAnonymousFloat)
      {
        // The centred page (position 0) gets scaleY 1.0. A page one full step away (position ±1)
        // gets scaleY of about 0.9, so pages shrink vertically as they move off centre.
        float f1 = 1.0F - Math.abs(paramAnonymousFloat) * 0.100000024F;
        paramAnonymousView.setScaleY(f1);
        // scaleX runs the other way: 0.9 at position 0 and about 1.0 at position ±1.
        float f2 = 0.9F + 0.100000024F * Math.abs(paramAnonymousFloat);
        LatestBillFragment.getLogTag();
        paramAnonymousView.setScaleX(f2);
      }
    });
    this.chartPager.setPadding(this.globalVariable.dpToPx(requireActivity(), 1.0F), 0, this.globalVariable.dpToPx(requireActivity(), 1.0F), 0);
    // The three page views are inflated once per view creation, with no parent. setupChartPager
    // reuses them on every chart load and reconfigures their charts rather than inflating new
    // ones. Two pages share the line-chart layout, so each one's title is looked up on its own
    // page view.
    this.chargeChartPage = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bill_latest_linechart_v3, null);
    this.kwhChartPage = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bill_latest_linechart_v3, null);
    this.combinedChartPage = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bill_latest_barchart_v3, null);
    this.chargeChartTitleText = ((TextView)this.chargeChartPage.findViewById(R.id.infoTitle1_textView));
    this.kwhChartTitleText = ((TextView)this.kwhChartPage.findViewById(R.id.infoTitle1_textView));
    this.barChartTitleText = ((TextView)this.combinedChartPage.findViewById(R.id.infoTitle1_textView));
    // Depends on rootView, which is already set here.
    setupSpannableText();
    if (getArguments() != null)
    {
      this.customNo = getArguments().getString("customNo");
      // The key is removed after reading, so a later onCreateView on the same fragment instance
      // does not pick it up again. The customNo field keeps the value.
      getArguments().remove("customNo");
    }
    this.custLayout = this.rootView.findViewById(R.id.cust_layout);
    // With no number in the arguments, the chart zone and customer header start hidden.
    // loadLatestBill shows the header once an entry is selected, and shows the charts for verified
    // levels.
    if (this.customNo == null)
    {
      this.chartLayoutZone.setVisibility(View.GONE);
      this.custLayout.setVisibility(View.GONE);
    }
    else
    {
      this.chartLayoutZone.setVisibility(View.VISIBLE);
      this.custLayout.setVisibility(View.VISIBLE);
    }
    this.billDownloadBtn = ((LinearLayout)this.rootView.findViewById(R.id.bill_download_btn));
    this.billDownloadBtn.setOnClickListener(this);
    this.billPaidDownloadBtn = ((LinearLayout)this.rootView.findViewById(R.id.bill_paid_download_btn));
    this.billPaidDownloadBtn.setOnClickListener(this);
    this.billDownloadZone = ((LinearLayout)this.rootView.findViewById(R.id.bill_download_zone));
    // Hidden until the latest-bill response carries at least one PDF URL.
    this.billDownloadZone.setVisibility(View.GONE);
    this.infoBtn = ((ImageView)this.rootView.findViewById(R.id.info_btn));
    this.infoBtn.setOnClickListener(this);
  }

  /**
   * Does nothing when electricList is empty. It first fills the charts from the bundled asset,
   * then, for levels other than "0" and "-1", posts customNo to the graph endpoint and rebuilds
   * the charts from the response. loadLatestBill calls it after setting paging, so
   * setupCombinedChart sees the right paging state.
   */
  private void loadBillChart()
  {
    // This request body carries only customNo.
    if (this.electricList.size() != 0)
    {
      HashMap localHashMap1 = new HashMap();
      localHashMap1.put("customNo", this.customNo);
      // charts first show the bundled sample data; failures are ignored
      try
      {
        // Any exception while reading, parsing or casting the asset is swallowed, so firstGroup,
        // secondGroup and the pager keep whatever they held before.
        String str2 = InputValidator.readAssetText("getBillChart.json", requireActivity());
        Map localMap = RequestTask.toMap(new JSONObject(str2), requireActivity());
        this.firstGroup = ((ArrayList)((Map)localMap.get("data")).get("firstGroup"));
        this.secondGroup = ((ArrayList)((Map)localMap.get("data")).get("secondGroup"));
        setupChartPager();
        setupPageIndicator();
      }
      catch (Exception localException)
      {
      }
      // Levels "0" and "-1" keep the asset charts and send no request, so chartLoading stays false
      // and only the latest-bill callback controls the dialog.
      if ((!this.verifiedLevel.equals("0")) && (!this.verifiedLevel.equals("-1")))
      {
        this.loadingDialog.show();
        // Set before the request starts so that a faster latest-bill callback does not dismiss the
        // dialog while the chart request is still pending.
        this.chartLoading = true;
        new RequestTask().execute("POST", "api/mybill/graph/data", this.globalVariable.getStringPreference("access_token", requireActivity()), localHashMap1, requireActivity().getApplicationContext(), new RequestTaskHandler()
        {
          @Override
          public void onPostExecute(Map paramAnonymousMap)
          {
            LatestBillFragment.this.chartLoading = false;
            LatestBillFragment.getLogTag();
            try
            {
              // Any code other than 1 counts as failure. The response map must hold an Integer
              // under "code"; a missing code throws and falls into the catch below.
              if (((Integer)paramAnonymousMap.get("code")).intValue() != 1)
              {
                // Clearing the adapter removes the asset charts from the pager, so no chart data
                // is shown after a failed request.
                LatestBillFragment.this.chartPager.setAdapter(null);
                LatestBillFragment localFragment = LatestBillFragment.this;
                localFragment.globalVariable.showSimpleErrorDialog(localFragment.requireActivity(), paramAnonymousMap.get("message").toString());
              }
              else
              {
                LatestBillFragment.this.firstGroup = ((ArrayList)((Map)paramAnonymousMap.get("data")).get("firstGroup"));
                LatestBillFragment.this.secondGroup = ((ArrayList)((Map)paramAnonymousMap.get("data")).get("secondGroup"));
                LatestBillFragment.this.setupChartPager();
                LatestBillFragment.this.setupPageIndicator();
              }
            }
            catch (Exception localException)
            {
              LatestBillFragment.getLogTag();
              Log.getStackTraceString(localException);
              // The callback can arrive after the fragment has been detached. requireActivity and
              // getResources would then throw, so the error dialog is skipped.
              if (LatestBillFragment.this.isAdded())
              {
                LatestBillFragment localFragment3 = LatestBillFragment.this;
                localFragment3.globalVariable.showSimpleErrorDialog(localFragment3.requireActivity(), LatestBillFragment.this.getResources().getString(R.string.system_alert_dialog_error_title));
              }
            }
            // Whichever of the two callbacks finishes last dismisses the dialog. If the
            // latest-bill request is still pending, this callback leaves the dialog up.
            if ((!LatestBillFragment.this.latestLoading) && (!LatestBillFragment.this.chartLoading))
            {
              LatestBillFragment.getLogTag();
              LatestBillFragment.this.loadingDialog.dismiss();
            }
          }

          @Override
          public void loginTimeOut(Map paramAnonymousMap)
          {
            // onFailure clears chartLoading and dismisses the dialog right away.
            LatestBillFragment.this.chartLoading = false;
            // Clears the flag and dismisses the dialog directly, without checking latestLoading.
            LatestBillFragment.this.loadingDialog.dismiss();
          }
        });
      }
    }
  }

  /**
   * Builds two line series for one key ("totalCharge" or "totalKwh"): firstGroup values on the
   * first series and secondGroup values on the second, with x equal to the list index. Each
   * entry's data map carries a unit string, chosen by whether the key is totalCharge, and a color.
   */
  private LineData buildChartData(String key) {
    ArrayList yaxis_1 = new ArrayList();
    ArrayList yaxis_2 = new ArrayList();
    ArrayList yaxis_3 = new ArrayList();
    int count = 0;
    while (count < this.firstGroup.size()) {
      Map map1 = new HashMap();
      // Thousands separators are stripped before parsing. Example: "1,234" becomes "1234" and then
      // the entry (count, 1234.0).
      String s3 = ((Map) this.firstGroup.get(count)).get(key).toString().replaceAll(",", "");
      map1.put("units", key.equals("totalCharge") ? "\u5143" : "\u5ea6");
      map1.put("dataColor", Color.rgb(10, 182, 139));
      // The zero check compares strings, so "0" leaves a gap in the line while "0.00" is still
      // plotted. A non-numeric value makes Float.valueOf throw NumberFormatException, which
      // reaches the caller.
      if (!s3.equals("0")) {
        BaseEntry localChartEntry2 = new Entry(count, Float.valueOf(s3).floatValue());
        localChartEntry2.setData(map1);
        yaxis_1.add(localChartEntry2);
      }
      count += 1;
    }

    int i = 0;
    while (i < this.secondGroup.size()) {
      Map map1 = new HashMap();
      String s3 = ((Map) this.secondGroup.get(i)).get(key).toString().replaceAll(",", "");
      map1.put("dataColor", Color.rgb(255, 108, 0));
      map1.put("units", key.equals("totalCharge") ? "\u5143" : "\u5ea6");
      if (!s3.equals("0")) {
        BaseEntry localChartEntry2 = new Entry(i, Float.valueOf(s3).floatValue());
        localChartEntry2.setData(map1);
        yaxis_2.add(localChartEntry2);
      }
      ++i;
    }

    i = 0;
    while (i < this.secondGroup.size()) {
      yaxis_3.add(new Entry(i, 0.0F));
      ++i;
    }

    ((Map) this.firstGroup.get(this.firstGroup.size() - 1)).get("issueYM").toString().substring(0, 3);
    ((Map) this.secondGroup.get(this.secondGroup.size() - 1)).get("issueYM").toString().substring(0, 3);
    // The first series is green, bound to the left axis, drawn with circles, and has a transparent
    // fill.
    LineDataSet localLineDataSet1 = new LineDataSet(yaxis_1, "近一年");
    localLineDataSet1.setDrawValues(false);
    int color = Color.rgb(10, 182, 139);
    localLineDataSet1.setColor(color);
    localLineDataSet1.setCircleColor(color);
    localLineDataSet1.setCircleColorHole(color);
    localLineDataSet1.setHighLightColor(color);
    localLineDataSet1.setLineWidth(1.0F);
    localLineDataSet1.setCircleRadius(3.0F);
    localLineDataSet1.setDrawValues(false);
    localLineDataSet1.setDrawCircles(true);
    localLineDataSet1.setDrawCircleHole(true);
    localLineDataSet1.setValueTextSize(10.0F);
    localLineDataSet1.setMode(LineDataSet.Mode.LINEAR);
    localLineDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
    localLineDataSet1.setDrawFilled(true);
    localLineDataSet1.setFillColor(Color.argb(0, 0, 0, 0));
    // The second series uses the yellow color (243, 208, 77), the same color XAxisTwoLineRenderer
    // uses for the second year label.
    LineDataSet localLineDataSet2 = new LineDataSet(yaxis_2, "近二年");
    localLineDataSet2.setDrawValues(false);
    color = Color.rgb(243, 208, 77);
    localLineDataSet2.setColor(color);
    localLineDataSet2.setCircleColor(color);
    localLineDataSet2.setCircleColorHole(color);
    localLineDataSet2.setHighLightColor(color);
    localLineDataSet2.setDrawCircles(true);
    localLineDataSet2.setCircleRadius(3.0F);
    localLineDataSet2.setValueTextSize(10.0F);
    localLineDataSet2.setMode(LineDataSet.Mode.LINEAR);
    localLineDataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
    localLineDataSet2.setDrawFilled(true);
    localLineDataSet2.setFillColor(Color.argb(0, 0, 0, 0));
    LineDataSet localLineDataSet3 = new LineDataSet(yaxis_3, "");
    localLineDataSet3.setDrawValues(false);
    color = Color.argb(0, 243, 208, 77);
    localLineDataSet3.setColor(color);
    localLineDataSet3.setFillColor(color);
    localLineDataSet3.setCircleColor(color);
    localLineDataSet3.setCircleColorHole(color);
    localLineDataSet3.setLineWidth(1.0F);
    localLineDataSet3.setCircleRadius(0.0F);
    localLineDataSet3.setDrawValues(false);
    localLineDataSet3.setValueTextSize(10.0F);
    localLineDataSet3.setMode(LineDataSet.Mode.LINEAR);
    localLineDataSet3.setAxisDependency(YAxis.AxisDependency.LEFT);
    localLineDataSet3.setDrawFilled(false);
    // Only the first two series are placed in the chart data.
    return new LineData(localLineDataSet1, localLineDataSet2);
  }

  /**
   * Sends a GET for the action code with no token and an empty body. MaintenanceCallback receives
   * the fragment and the same code; handleAction acts on the codes "AMI" and "PAY".
   */
  private void checkMaintenance(String paramString)
  {
    HashMap localHashMap = new HashMap();
    new RequestTask().execute("GET", "homeAnnouncement/cdn/maintain/" + paramString, "", localHashMap, requireActivity(), new MaintenanceCallback(this, paramString));
  }

  /**
   * Posts the download URL and file name, then shows a notice dialog. Pressing OK on the notice
   * opens the saved file in a PDF viewer.
   */
  private void downloadPdf(String paramString1, String paramString2)
  {
    this.loadingDialog.show();
    HashMap localHashMap = new HashMap();
    localHashMap.put("downloadUrl", paramString1);
    localHashMap.put("fileName", paramString2);
    new RequestTask().execute("POST", "api/mybill/pdf/ebpps", this.globalVariable.getStringPreference("access_token", requireActivity()), localHashMap, requireActivity().getApplicationContext(), new RequestTaskHandler()
    {
      @Override
      public void onPostExecute(final Map paramAnonymousMap)
      {
        try
        {
          // A code other than 1 shows the server message; no file is opened.
          if (((Integer)paramAnonymousMap.get("code")).intValue() != 1)
          {
            LatestBillFragment localFragment1 = LatestBillFragment.this;
            localFragment1.globalVariable.showSimpleErrorDialog(localFragment1.requireActivity(), paramAnonymousMap.get("message").toString());
          }
          else
          {
            // The notice cannot be cancelled, so the OK button is the only way past it and past
            // the file opening.
            final AlertDialog localDialog = new AlertDialog.Builder(LatestBillFragment.this.requireActivity(), R.style.errorDialog_v2).create();
            localDialog.setCancelable(false);
            localDialog.show();
            // The content view is set after show(), replacing the layout that the AlertDialog
            // installs when it is shown.
            View localView = LatestBillFragment.this.requireActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            localDialog.getWindow().setContentView(localView);
            TextView localTextView = (TextView)localView.findViewById(R.id.msg_textView);
            localTextView.setText("為保障您的資料安全，電子帳單如有設定開啟密碼者，請輸入密碼(即會員帳號)以開啟電費帳單明細電子檔");
            LinearLayout localLinearLayout = (LinearLayout)localView.findViewById(R.id.ok_btn);
            localLinearLayout.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View paramAnonymous2View)
              {
                localDialog.dismiss();
                String str = paramAnonymousMap.get("fileName").toString();
                // The path is filesDir plus the fileName returned in the response map; the name
                // sent in the request body is not used here.
                File localFile = new File(LatestBillFragment.this.requireActivity().getFilesDir().getAbsolutePath() + File.separator + str);
                // The authority is the package name plus ".fileprovider", so it must match the
                // provider declared for the app.
                Uri localUri = FileProvider.getUriForFile(LatestBillFragment.this.requireActivity(), LatestBillFragment.this.requireActivity().getPackageName() + ".fileprovider", localFile);
                Intent localIntent = new Intent("android.intent.action.VIEW");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK. On API 24 and above, flag 1
                // (FLAG_GRANT_READ_URI_PERMISSION) is added so the viewer can read the content
                // URI.
                localIntent.setFlags(268435456);
                if (Build.VERSION.SDK_INT >= 24)
                  localIntent.addFlags(1);
                localIntent.setDataAndType(localUri, "application/pdf");
                LatestBillFragment.this.startActivity(localIntent);
              }
            });
          }
        }
        catch (Exception localException)
        {
          LatestBillFragment.getLogTag();
          Log.getStackTraceString(localException);
          if (LatestBillFragment.this.isAdded())
          {
            LatestBillFragment localFragment2 = LatestBillFragment.this;
            localFragment2.globalVariable.showSimpleErrorDialog(localFragment2.requireActivity(), LatestBillFragment.this.getResources().getString(R.string.system_alert_dialog_error_title));
          }
        }
        // Runs after both the success path and the caught-exception path. The dialog stays
        // dismissed while the notice is open.
        LatestBillFragment.this.loadingDialog.dismiss();
      }

      @Override
      public void loginTimeOut(Map paramAnonymousMap)
      {
        // A login timeout only dismisses the dialog; no message is shown from here.
        LatestBillFragment.this.loadingDialog.dismiss();
      }
    });
  }

  /**
   * A null argument falls back to electricList at selectedIndex; otherwise the given map is used.
   * Every key read with toString must be present, or a NullPointerException is thrown. Besides the
   * header texts, it sets customNo and the header's accessibility description.
   */
  private void fillMeterInfo(Map paramMap)
  {
    if (paramMap == null)
      paramMap = (Map)this.electricList.get(this.selectedIndex);
    this.custNameText.setText(paramMap.get("electricName").toString());
    // attachTouchListener is applied to the name view and maskTextView to the address view.
    this.globalVariable.attachTouchListener(this.custNameText);
    this.custAddrText.setText(paramMap.get("electricAddr").toString());
    this.globalVariable.maskTextView(this.custAddrText);
    this.custNoText.setText(InputValidator.formatBarcode(paramMap.get("electricNumber").toString()));
    // The tag keeps the raw number, while the visible text holds the InputValidator.formatBarcode
    // output.
    this.custNoText.setTag(paramMap.get("electricNumber").toString());
    // From here on, requests and screen launches use this entry's number.
    this.customNo = paramMap.get("electricNumber").toString();
    // An empty nickname hides the view, but its text is not cleared, so the description below
    // still reads whatever text it holds.
    if ("".equals(paramMap.get("nickname").toString()))
    {
      this.nicknameText.setVisibility(View.GONE);
    }
    else
    {
      this.nicknameText.setVisibility(View.VISIBLE);
      this.nicknameText.setText(paramMap.get("nickname").toString());
    }
    // The AMI flag is shown only for the string "true"; any other value hides it.
    String ami = paramMap.get("ami").toString();
    String level = paramMap.get("verifiedLevel").toString();
    this.amiFlag.setVisibility(ami.equals("true") ? View.VISIBLE : View.GONE);
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(ami.equals("true") ? "此為A.M.I.電號," : "");
    // Levels other than "1" and "9" leave the badge INVISIBLE, so its space is kept.
    if ((!level.equals("1")) && (!level.equals("9")))
    {
      this.custFlagImage.setVisibility(View.INVISIBLE);
      this.custFlagText.setVisibility(View.INVISIBLE);
    }
    else
    {
      this.custFlagImage.setVisibility(View.VISIBLE);
      this.custFlagText.setVisibility(View.VISIBLE);
      ((TextView)this.custFlagText).setText(this.globalVariable.getMemberStatusText(level));
      // Level "9" gets icon_authority_v3 and level "1" gets icon_level9_v3, each with its own
      // phrase in the description.
      if (level.equals("9"))
      {
        this.custFlagImage.setBackgroundResource(R.drawable.icon_authority_v3);
        localStringBuffer.append("電號狀態被授權,");
      }
      else
      {
        this.custFlagImage.setBackgroundResource(R.drawable.icon_level9_v3);
        localStringBuffer.append("電號狀態已認證,");
      }
    }
    // outageIdText is filled by the latest-bill callback, so this description uses the outage text
    // from the previous response, or the layout's text before the first one.
    localStringBuffer.append("戶名:" + this.custNameText.getText().toString() + ",").append("暱稱:" + this.nicknameText.getText().toString() + ",").append("地址:" + this.custAddrText.getText().toString() + ",").append("電號:" + this.custNoText.getText().toString()).append(this.outageIdText.getText().toString());
    // The description is built from the view texts after they are set, so the number appears in
    // formatted form.
    this.custLayout.setContentDescription(localStringBuffer.toString());
  }

  /**
   * If several entries share the number, the last match wins. With no match, selectedIndex keeps
   * its old value, unless that value is past the end of the list, in which case it becomes 0.
   */
  private void findMeterIndex(String paramString)
  {
    // All entries are scanned without stopping early.
    for (int i = 0; i < this.electricList.size(); i++)
    {
      Map localMap = (Map)this.electricList.get(i);
      // The argument must not be null. The callers pass customNo only after a null check, or an
      // electricNumber read from a list entry.
      if (paramString.equals(localMap.get("electricNumber").toString()))
        this.selectedIndex = i;
    }
    if (this.selectedIndex >= this.electricList.size())
      this.selectedIndex = 0;
  }

  /**
   * Resets one reused LineChart, gives it data from buildChartData(key), and adds two-line
   * year/month labels built from both groups' issueYM. It reads secondGroup at every firstGroup
   * index, so secondGroup must be at least that long.
   */
  private LineChart setupLineChart(LineChart paramLineChart, String key) {
    paramLineChart.setBackgroundColor(-1);
    // The same chart view is configured again on every load, so old data, zoom and drawing are
    // cleared before the new setup.
    paramLineChart.clear();
    paramLineChart.notifyDataSetChanged();
    paramLineChart.fitScreen();
    paramLineChart.invalidate();
    paramLineChart.setDrawGridBackground(false);
    paramLineChart.setScaleEnabled(false);
    paramLineChart.setTouchEnabled(true);
    paramLineChart.setDragEnabled(false);
    paramLineChart.getAxisLeft().setDrawLabels(false);
    paramLineChart.getAxisLeft().setDrawAxisLine(true);
    paramLineChart.getAxisLeft().setTextColor(-16777216);
    // The left axis starts at 0, with 20 percent headroom above the largest value so the marker
    // and the top points are not clipped.
    paramLineChart.getAxisLeft().setSpaceTop(20.0f);
    paramLineChart.getAxisLeft().setAxisMinimum(0.0f);
    paramLineChart.getAxisRight().setDrawLabels(false);
    paramLineChart.getAxisRight().setDrawAxisLine(false);
    paramLineChart.getAxisRight().setTextColor(-1);
    paramLineChart.getAxisRight().setDrawGridLines(false);
    paramLineChart.getXAxis().setDrawLabels(true);
    paramLineChart.getXAxis().setTextColor(-16777216);
    paramLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
    paramLineChart.getXAxis().setDrawAxisLine(false);
    paramLineChart.getXAxis().setGridColor(Color.rgb(222, 222, 222));
    Description chartDescription = new Description();
    chartDescription.setText("");
    chartDescription.setTextSize(10.0f);
    chartDescription.setTextColor(-1);
    paramLineChart.setDescription(chartDescription);
    Legend paramEntries = paramLineChart.getLegend();
    paramEntries.setTextColor(-16777216);
    paramEntries.setForm(Legend.LegendForm.CIRCLE);
    paramEntries.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
    paramEntries.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
    // The extra 30 units of bottom offset leave room for the three label rows that
    // XAxisTwoLineRenderer draws under each point.
    paramLineChart.setExtraBottomOffset(30.0f);
    // buildChartData runs here, so firstGroup and secondGroup must already be set when this method
    // is called.
    paramLineChart.setData(buildChartData(key));
    MarkerView paramFormatter = new EbillLineChartMarkerView(requireActivity());
    paramFormatter.setChartView(paramLineChart);
    paramLineChart.setMarker(paramFormatter);
    paramLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
    {
      @Override
      public void onNothingSelected()
      {
        LatestBillFragment.getLogTag();
      }

      @Override
      public void onValueSelected(Entry e, Highlight h)
      {
        LatestBillFragment.this.globalVariable.logFunctionEvent(LatestBillFragment.this.requireActivity(), "Y", "用電總覽", "用電總覽-帳單圖表-顯示圖表數字");
      }
    });
    // issueYM is read as a 5-character value: three year characters, then two month characters. A
    // full label is emitted when the first group's year changes, otherwise months only. Example:
    // "11203"/"11103" gives "11203\n11103", and the next "11204"/"11104" gives "04\n04".
    final List labels = new ArrayList();
    String str1 = "";
    String str2 = "";
    int count = 0;
    while (count < this.firstGroup.size()) {
      String str3 = ((Map) this.firstGroup.get(count)).get("issueYM").toString();
      String str4 = ((Map) this.secondGroup.get(count)).get("issueYM").toString();
      // When the first group's year changes but the second's does not, the label becomes
      // "yyyMM\nMM". Both remembered years are updated only on this branch.
      if (!str1.equals(str3.substring(0, 3))) {
        if (!str2.equals(str4.substring(0, 3))) {
          labels.add(str3 + "\n" + str4);
        } else {
          labels.add(str3 + "\n" + str4.substring(3, 5));
        }
        str1 = str3.substring(0, 3);
        str2 = str4.substring(0, 3);
      } else {
        // A value shorter than 5 characters makes substring throw here.
        labels.add(str3.substring(3, 5) + "\n" + str4.substring(3, 5));
      }
      count += 1;
    }
    XAxis xAxis = paramLineChart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    xAxis.setGranularity(1.0f);
    // One label per firstGroup entry, without forcing that exact count on the axis.
    xAxis.setLabelCount(this.firstGroup.size(), false);
    xAxis.setValueFormatter(new IAxisValueFormatter() {
      @Override
      public int getDecimalDigits() {
        return 0;
      }

      @Override
      public String getFormattedValue(float f, AxisBase paramAnonymous2ViewPortHandler) {
        List localList = labels;
        // The axis range keeps f between 0 and size-1. The modulo only guards against an index
        // past the end after the int cast.
        return (String) localList.get((int) f % localList.size());
      }
    });
    // The range 0 to size-1 matches the entry x values, which are list indices.
    paramLineChart.getXAxis().setAxisMaximum(this.firstGroup.size() - 1);
    paramLineChart.getXAxis().setAxisMinimum(0.0f);
    // The renderer is handed the left-axis transformer, the same axis the data sets are bound to.
    XAxisRenderer paramViewPortHandler = new XAxisTwoLineRenderer(paramLineChart.getViewPortHandler(), paramLineChart.getXAxis(), paramLineChart.getTransformer(YAxis.AxisDependency.LEFT));
    paramLineChart.setXAxisRenderer(paramViewPortHandler);
    return paramLineChart;
  }

  /**
   * Runs on each onResume. It replaces electricList when ExtendedDataHolder has the extra, and
   * otherwise keeps the previous list. With an empty list it returns before the picker button gets
   * its listener, and loadLatestBill then shows the no-meter dialog.
   */
  private void loadMeterList()
  {
    ExtendedDataHolder localPreferenceStore = ExtendedDataHolder.getInstance(requireActivity());
    // An absent extra leaves electricList as it was, which is the empty initial list on the first
    // run.
    if (localPreferenceStore.hasExtra("electricList"))
      this.electricList = ((ArrayList)localPreferenceStore.getExtra("electricList", requireActivity()));
    // Nothing is filled in the header for an empty list.
    if (this.electricList.size() == 0)
    {
      return;
    }
    this.pickerBtn = ((LinearLayout)this.rootView.findViewById(R.id.picker_btn));
    this.pickerBtn.setOnClickListener(this);
    // A number from the arguments or from an earlier selection is mapped to its index before the
    // header is filled from that index.
    if (this.customNo != null)
      findMeterIndex(this.customNo);
    fillMeterInfo(null);
  }

  /**
   * Copies the current view texts into the content descriptions of their container layouts, so it
   * has to run after the latest-bill texts are set, which is why the callback calls it last. The
   * map argument is only read for avgPrice.
   */
  public final void setAccessibilityDescriptions(Map paramMap)
  {
    this.rootView.findViewById(R.id.period_cs_layout).setContentDescription("計費期間" + this.periodText.getText());
    this.rootView.findViewById(R.id.chargeDate_cs_layout).setContentDescription("最近一期帳單" + this.chargeDateText.getText());
    this.rootView.findViewById(R.id.collName_cs_layout).setContentDescription(this.collNameText.getText() + "," + this.chargeDateText.getText());
    this.rootView.findViewById(R.id.day1_cs_layout).setContentDescription("本次抄表日" + this.day1Text.getText());
    this.rootView.findViewById(R.id.kwh_cs_layout).setContentDescription("計費度數" + this.kwhText.getText());
    this.rootView.findViewById(R.id.day2_cs_layout).setContentDescription("下次抄表日" + this.day2Text.getText());
    this.rootView.findViewById(R.id.amount_cs_layout).setContentDescription("應繳總金額" + this.amountText.getText());
    this.rootView.findViewById(R.id.agentDueDate_cs_layout).setContentDescription("代收截止日" + this.agentDueDateText.getText());
    this.rootView.findViewById(R.id.status_cs_layout).setContentDescription("繳費狀況" + this.statusText.getText());
    View localView1 = this.rootView.findViewById(R.id.chkCode_cs_layout);
    localView1.setContentDescription("查核碼" + this.chkCodeText.getText());
    // A layout with an empty check code is set GONE.
    if ("".equals(this.chkCodeText.getText().toString()))
      localView1.setVisibility(View.GONE);
    View localView2 = this.rootView.findViewById(R.id.avgPriceTilte_cs_layout);
    localView2.setContentDescription("當期每度平均電價" + this.avgPriceText.getText());
    this.rootView.findViewById(R.id.day1_cs_layout2).setContentDescription("本次抄表日" + this.day1Text2.getText());
    this.rootView.findViewById(R.id.bank_cs_layout).setContentDescription("扣繳金融單位" + this.bankText.getText());
    this.rootView.findViewById(R.id.day2_cs_layout2).setContentDescription("下次抄表日" + this.day2Text2.getText());
    this.rootView.findViewById(R.id.kwh_cs_layout2).setContentDescription("計費度數" + this.kwhText2.getText());
    this.rootView.findViewById(R.id.agentDueDate_cs_layout2).setContentDescription("代收截止日" + this.agentDueDateText2.getText());
    this.rootView.findViewById(R.id.amount_cs_layout2).setContentDescription("應繳總金額" + this.amountText2.getText());
    View localView3 = this.rootView.findViewById(R.id.chkCode_cs_layout2);
    localView3.setContentDescription("查核碼" + this.chkCodeText2.getText());
    if ("".equals(this.chkCodeText2.getText().toString()))
      localView3.setVisibility(View.GONE);
    this.rootView.findViewById(R.id.status_cs_layout2).setContentDescription("繳費狀況" + this.statusText2.getText());
    View localView4 = this.rootView.findViewById(R.id.avgPriceTilte_cs_layout2);
    localView4.setContentDescription("當期每度平均電價" + this.avgPriceText2.getText());
    // String.valueOf turns a missing avgPrice into "null", which does not match "" or "0", so the
    // price layouts stay important for accessibility.
    String localObject = String.valueOf(paramMap.get("avgPrice"));
    if (("".equals(localObject)) || ("0".equals(localObject)))
    {
      // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO and 1 is IMPORTANT_FOR_ACCESSIBILITY_YES. They match
      // the callback hiding the price views for "" and "0".
      localView2.setImportantForAccessibility(2);
      localView4.setImportantForAccessibility(2);
      return;
    }
    localView2.setImportantForAccessibility(1);
    localView4.setImportantForAccessibility(1);
  }

  /**
   * Draws totalKwh from firstGroup as bars on the right axis and totalCharge as a line on the left
   * axis, with one x slot per period. It depends on firstGroup being set.
   */
  public final CombinedChart setupCombinedChart(final MyCombinedChart paramMyCombinedChart)
  {
    paramMyCombinedChart.setBackgroundColor(-1);
    // BAR comes before LINE in the order, so the charge line is drawn over the bars.
    paramMyCombinedChart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER });
    paramMyCombinedChart.getLegend().setTextColor(-16777216);
    paramMyCombinedChart.setDrawGridBackground(false);
    paramMyCombinedChart.setDrawBarShadow(false);
    paramMyCombinedChart.setDrawBorders(false);
    paramMyCombinedChart.getAxisRight().setDrawAxisLine(false);
    paramMyCombinedChart.getAxisRight().setAxisMinimum(0.0F);
    paramMyCombinedChart.getAxisRight().setSpaceTop(20.0F);
    paramMyCombinedChart.getAxisLeft().setDrawAxisLine(true);
    paramMyCombinedChart.getAxisLeft().setAxisMinimum(0.0F);
    paramMyCombinedChart.getAxisLeft().setSpaceTop(20.0F);
    paramMyCombinedChart.getXAxis().setDrawAxisLine(false);
    paramMyCombinedChart.setExtraBottomOffset(20.0F);
    paramMyCombinedChart.setExtraTopOffset(30.0F);
    paramMyCombinedChart.setScaleEnabled(false);
    // Touch follows the pager's paging flag, which loadLatestBill sets before loadBillChart runs,
    // so unverified levels get a chart that does not respond to touch.
    paramMyCombinedChart.setTouchEnabled(this.chartPager.getPagingEnabled());
    paramMyCombinedChart.setDrawGridBackground(false);
    paramMyCombinedChart.getAxisLeft().setDrawLabels(false);
    paramMyCombinedChart.getAxisLeft().setTextColor(getResources().getColor(R.color.text_black));
    paramMyCombinedChart.getAxisLeft().setAxisMinimum(0.0F);
    paramMyCombinedChart.getAxisLeft().setGridColor(Color.rgb(222, 222, 222));
    paramMyCombinedChart.getAxisRight().setDrawLabels(false);
    paramMyCombinedChart.getAxisRight().setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
    paramMyCombinedChart.getXAxis().setDrawLabels(true);
    paramMyCombinedChart.getXAxis().setTextColor(-16777216);
    paramMyCombinedChart.getXAxis().setGridColor(Color.rgb(222, 222, 222));
    Description chartDescription = new Description();
    chartDescription.setText("");
    chartDescription.setTextSize(10.0F);
    chartDescription.setTextColor(-1);
    chartDescription.setPosition(this.globalVariable.dpToPx(requireActivity(), 200.0F), this.globalVariable.dpToPx(requireActivity(), 20.0F));
    paramMyCombinedChart.setDescription(chartDescription);
    Legend paramEntries = paramMyCombinedChart.getLegend();
    paramEntries.setWordWrapEnabled(true);
    paramEntries.setForm(Legend.LegendForm.CIRCLE);
    paramEntries.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
    paramEntries.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
    paramEntries.setOrientation(Legend.LegendOrientation.HORIZONTAL);
    paramEntries.setDrawInside(true);
    // Labels read "yyy\nMM" when the year changes and "\nMM" otherwise. Example: "11203", "11204"
    // give "112\n03" and "\n04". XAxisSplitRenderer splits them back into two rows.
    final List paramIndex = new ArrayList();
    String str1 = "";
    for (int count = 0; count < this.firstGroup.size(); count++)
    {
      String str3 = ((Map) this.firstGroup.get(count)).get("issueYM").toString();
      // Every label contains "\n", which XAxisSplitRenderer relies on because it reads the second
      // part.
      if (!str1.equals(str3.substring(0, 3)))
      {
        paramIndex.add(str3.substring(0, 3) + "\n" + str3.substring(3, 5));
        str1 = str3.substring(0, 3);
      }
      else
      {
        paramIndex.add("\n" + str3.substring(3, 5));
      }
    }
    XAxis paramViewPortHandler = paramMyCombinedChart.getXAxis();
    paramViewPortHandler.setPosition(XAxis.XAxisPosition.BOTTOM);
    paramViewPortHandler.setGranularity(1.0F);
    // Half-unit margins on each side keep bars centred on 0 and size-1 from being clipped.
    // Example: 12 periods give an axis from -0.5 to 11.5.
    paramViewPortHandler.setAxisMinimum(-0.5F);
    paramViewPortHandler.setAxisMaximum(paramIndex.size() - 0.5F);
    paramViewPortHandler.setLabelCount(paramIndex.size(), false);
    paramViewPortHandler.setValueFormatter(new IAxisValueFormatter()
    {
      @Override
      public int getDecimalDigits() {
        return 0;
      }

      @Override
      public String getFormattedValue(float f, AxisBase paramAnonymousViewPortHandler) {
        // x values are period indices, so the cast picks the label of that period.
        return (String) paramIndex.get((int) f % paramIndex.size());
      }
    });
    // MyCombinedChartRenderer is built with the chart's own animator and viewport handler.
    paramMyCombinedChart.setRenderer(new MyCombinedChartRenderer(paramMyCombinedChart, paramMyCombinedChart.getAnimator(), paramMyCombinedChart.getViewPortHandler()));
    paramMyCombinedChart.setMarker(new EbillLineChartMarkerView(requireActivity()));
    CombinedData localCombinedData = new MyCombinedData();
    // The bar data is set first and then the line data; MyCombinedData holds both.
    localCombinedData.setData(buildBarData());
    localCombinedData.setData(buildLineData());
    paramMyCombinedChart.setData(localCombinedData);
    Highlight localChartHighlight = new Highlight(0.0f, 0, 0);
    paramMyCombinedChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
    {
      @Override
      public void onNothingSelected()
      {
        LatestBillFragment.getLogTag();
      }

      @Override
      public void onValueSelected(Entry e, Highlight highlight)
      {
        // The entry's data is the map attached in buildBarData or buildLineData.
        Map localMap = (Map)e.getData();
        float f = highlight.getYPx();
        // Only the highlight passed in is applied; the new Highlight built on the next lines
        // is discarded.
        highlight.getDrawY();
        f += paramMyCombinedChart.getHeight();
        new Highlight(highlight.getX(), Float.NaN, highlight.getDataSetIndex()).setDraw(highlight.getX(), f);
        paramMyCombinedChart.highlightValues(new Highlight[] { highlight });
        LatestBillFragment.this.globalVariable.logFunctionEvent(LatestBillFragment.this.requireActivity(), "Y", "用電總覽", "用電總覽-帳單圖表-顯示圖表數字");
      }
    });
    paramMyCombinedChart.setXAxisRenderer(new XAxisSplitRenderer(paramMyCombinedChart.getViewPortHandler(), paramMyCombinedChart.getXAxis(), paramMyCombinedChart.getTransformer(YAxis.AxisDependency.LEFT)));
    paramMyCombinedChart.invalidate();
    return paramMyCombinedChart;
  }

  /**
   * Colors parts of two fixed sentences green. The span offsets are character indices into these
   * exact strings, so any change to the text needs new offsets. 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
   */
  public final void setupSpannableText()
  {
    TextView paramCodeView = (TextView)this.rootView.findViewById(R.id.info21_textView);
    TextView localTextView2 = (TextView)this.rootView.findViewById(R.id.info22_textView);
    SpannableStringBuilder localSpannableStringBuilder1 = new SpannableStringBuilder();
    localSpannableStringBuilder1.append("電號「完成綁定」＋「認證」");
    ForegroundColorSpan localForegroundColorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
    ForegroundColorSpan localForegroundColorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
    // Colors characters 3 to 6 and 10 to 11 of the first sentence; the end offsets are exclusive.
    localSpannableStringBuilder1.setSpan(localForegroundColorSpan1, 3, 7, 33);
    localSpannableStringBuilder1.setSpan(localForegroundColorSpan2, 10, 12, 33);
    paramCodeView.setText(new SpannableString(localSpannableStringBuilder1));
    SpannableStringBuilder localSpannableStringBuilder2 = new SpannableStringBuilder();
    localSpannableStringBuilder2.append("即可查詢用電歷史帳單\n與用電分析圖表\n讓您輕鬆掌握用電趨勢");
    ForegroundColorSpan localForegroundColorSpan6 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
    ForegroundColorSpan localForegroundColorSpan7 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
    // Colors characters 4 to 9 and 12 to 17, counting the "\n" characters.
    localSpannableStringBuilder2.setSpan(localForegroundColorSpan6, 4, 10, 33);
    localSpannableStringBuilder2.setSpan(localForegroundColorSpan7, 12, 18, 33);
    localTextView2.setText(new SpannableString(localSpannableStringBuilder2));
  }

  /**
   * A non-cancellable dialog with two buttons. "綁定電號" opens the add screen and "下次再說" only closes
   * the dialog. loadLatestBill shows it whenever electricList is empty, so it can appear again on
   * each resume.
   */
  public final void showNoMeterDialog()
  {
    final AlertDialog localDialog = new AlertDialog.Builder(requireActivity(), R.style.errorDialog_v2).create();
    localDialog.setCancelable(false);
    // As in downloadPdf, the custom layout is set after show() so that it replaces the dialog's
    // own content.
    localDialog.show();
    View localView = requireActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
    localDialog.getWindow().setContentView(localView);
    TextView localTextView1 = (TextView)localView.findViewById(R.id.msg_textView);
    localTextView1.setText("貴用戶尚未綁定電號，建議您可至電號管理設定綁定電號後，可提供更多服務。");
    final LinearLayout localLinearLayout1 = (LinearLayout)localView.findViewById(R.id.ok_btn);
    final LinearLayout localLinearLayout2 = (LinearLayout)localView.findViewById(R.id.close_btn);
    TextView localTextView4 = (TextView)localView.findViewById(R.id.close_textView);
    TextView localTextView5 = (TextView)localView.findViewById(R.id.ok_textView);
    localTextView5.setText("綁定電號");
    localTextView4.setText("下次再說");
    localLinearLayout2.setVisibility(View.VISIBLE);
    Window localWindow = localDialog.getWindow();
    WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
    // Gravity 17 is Gravity.CENTER.
    localLayoutParams.gravity = 17;
    localWindow.setAttributes(localLayoutParams);
    // The width is the display width minus 40dp and the height is -2, WRAP_CONTENT.
    localWindow.setLayout(GlobalVariable.getDisplayWidth(requireActivity()) - this.globalVariable.dpToPx(requireActivity(), 40.0F), -2);
    localLinearLayout1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        localDialog.dismiss();
        // 603979776 combines FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP.
        LatestBillFragment.this.startActivity(new Intent(LatestBillFragment.this.requireActivity(), ENubmerAddV3Activity.class).addFlags(603979776));
      }
    });
    localLinearLayout2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        localDialog.dismiss();
      }
    });
  }

  /**
   * Passes customNo, a fixed function name and the toAmi flag. lastTotalAmount is added only when
   * a successful latest-bill response containing it has been stored.
   */
  public void openAmiPage()
  {
    Intent localIntent = new Intent(requireActivity(), BillAmiV3Activity.class);
    localIntent.putExtra("customNo", this.customNo);
    // String.valueOf turns a null value stored under the key into "null".
    if ((this.latestBillResult != null) && (this.latestBillResult.containsKey("lastTotalAmount")))
      localIntent.putExtra("lastTotalAmount", String.valueOf(this.latestBillResult.get("lastTotalAmount")));
    localIntent.putExtra("toAmi", true);
    localIntent.putExtra("funcName", "用電資訊");
    // 536870912 is FLAG_ACTIVITY_SINGLE_TOP.
    localIntent.setFlags(536870912);
    startActivity(localIntent);
  }

  /**
   * Sends every field of the selected entry as a string extra, plus customNo.
   */
  public void openBillHistory()
  {
    if (this.electricList.size() == 0)
    {
      return;
    }
    HashMap localHashMap = (HashMap)this.electricList.get(this.selectedIndex);
    Bundle localBundle = new Bundle();
    localBundle.putString("customNo", this.customNo);
    Intent localIntent = new Intent(requireActivity(), BillInfoRecordV3Activity.class);
    // Each value goes through toString, so a null value throws NullPointerException.
    for (String str : (Set<String>) localHashMap.keySet())
    {
      localIntent.putExtra(str, localHashMap.get(str).toString());
    }
    // putExtras runs after the loop, so the bundle's customNo replaces any extra of the same name
    // copied from the map.
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
  }

  /**
   * One bar per firstGroup entry, zero values included. Each bar's data is the group map itself.
   */
  public final BarData buildBarData()
  {
    BarData localBarData = new BarData();
    int i = Color.argb(255, 255, 201, 0);
    ArrayList localArrayList = new ArrayList();
    for (int j = 0; j < this.firstGroup.size(); j++)
    {
      Map localMap = (Map)this.firstGroup.get(j);
      float[] arrayOfFloat = new float[1];
      // Commas are stripped before parsing, for example "1,050" becomes 1050.0. A non-numeric
      // value throws NumberFormatException.
      arrayOfFloat[0] = Float.valueOf(((Map)this.firstGroup.get(j)).get("totalKwh").toString().replaceAll(",", ""));
      BaseEntry localBarEntry = new BarEntry(j, arrayOfFloat, "");
      // These keys are written into the firstGroup map itself, so after the first call the shared
      // data also carries "units" and "dataColor".
      localMap.put("units", "度");
      localMap.put("dataColor", Color.rgb(255, 108, 0));
      localBarEntry.setData(localMap);
      localArrayList.add(localBarEntry);
    }
    BarDataSet localBarDataSet = new BarDataSet(localArrayList, "計費度數");
    localBarDataSet.setDrawValues(false);
    localBarDataSet.setColor(i);
    localBarDataSet.setValueTextColor(-1);
    localBarDataSet.setValueTextSize(10.0F);
    localBarDataSet.setBarShadowColor(-1);
    localBarDataSet.setHighlightEnabled(true);
    localBarData.addDataSet(localBarDataSet);
    // A width of 0.5 leaves half of each one-unit x slot empty between bars.
    localBarData.setBarWidth(0.5F);
    // Bars use the right axis, whose minimum and headroom are set in setupCombinedChart.
    localBarDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
    return localBarData;
  }

  /**
   * The totalCharge line of the combined chart, taken from firstGroup only and bound to the left
   * axis.
   */
  public final LineData buildLineData()
  {
    LineData localLineData = new LineData();
    int i = Color.rgb(10, 182, 139);
    ArrayList localArrayList = new ArrayList();
    for (int j = 0; j < this.firstGroup.size(); j++)
    {
      String str = ((Map)this.firstGroup.get(j)).get("totalCharge").toString().replaceAll(",", "");
      // The zero test compares parsed numbers, so "0" and "0.00" are both skipped here, unlike the
      // string test in buildChartData.
      if (Float.valueOf(str).floatValue() != 0.0F)
      {
        Map localMap = new HashMap();
        BaseEntry localChartEntry = new Entry(j, Float.valueOf(str).floatValue());
        localMap.put("units", "元");
        localMap.put("dataColor", Integer.valueOf(i));
        localChartEntry.setData(localMap);
        localArrayList.add(localChartEntry);
      }
    }
    LineDataSet localLineDataSet = new LineDataSet(localArrayList, "帳單金額");
    localLineDataSet.setDrawValues(false);
    localLineDataSet.setFillColor(Color.argb(0, 243, 208, 77));
    localLineDataSet.setColor(i);
    localLineDataSet.setLineWidth(1.0F);
    localLineDataSet.setCircleColor(i);
    localLineDataSet.setHighLightColor(i);
    localLineDataSet.setCircleRadius(3.0F);
    localLineDataSet.setValueTextColor(i);
    localLineDataSet.setDrawFilled(true);
    localLineDataSet.setMode(LineDataSet.Mode.LINEAR);
    localLineDataSet.setValueTextSize(10.0F);
    localLineDataSet.setCircleColorHole(i);
    localLineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
    localLineData.addDataSet(localLineDataSet);
    return localLineData;
  }

  /**
   * "AMI" opens the AMI page. "PAY" opens the payment screen and finishes the host activity. Any
   * other code does nothing.
   */
  public void handleAction(String paramString)
  {
    if ("AMI".equals(paramString))
    {
      openAmiPage();
      return;
    }
    if ("PAY".equals(paramString))
    {
      startActivity(new Intent(requireActivity(), PaymentV3Activity.class).putExtra("customNo", this.customNo));
      // The host activity is finished after the payment screen starts.
      requireActivity().finish();
    }
  }

  /**
   * With no entries it shows the no-meter dialog and stops. Otherwise it sets visibility from the
   * selected entry's verifiedLevel, starts the chart load, and posts the latest-bill request.
   * Level "-1" returns before any request; level "0" still loads the asset charts and the latest
   * bill.
   */
  public final void loadLatestBill()
  {
    if (this.electricList.size() == 0)
    {
      showNoMeterDialog();
      return;
    }
    // selectedIndex must already be valid for electricList; loadMeterList and findMeterIndex keep
    // it in range.
    HashMap localHashMap1 = (HashMap)this.electricList.get(this.selectedIndex);
    this.verifiedLevel = localHashMap1.get("verifiedLevel").toString();
    String ami = localHashMap1.get("ami").toString();
    localHashMap1.get("empElectric").toString();
    localHashMap1.get("outageId").toString();
    // Paging starts off and is turned back on only on the verified branch below, so other levels
    // get a fixed pager.
    this.chartPager.setPagingEnabled(false);
    this.custLayout.setVisibility(View.VISIBLE);
    // Levels outside "1", "9", "0" and "-1" change no visibility here and still go on to both
    // requests.
    if ((!"1".equals(this.verifiedLevel)) && (!"9".equals(this.verifiedLevel)))
    {
      // Level "0" shows the mascot prompt and hides the charts, but does not return.
      if ("0".equals(this.verifiedLevel))
      {
        this.moscotLayout.setVisibility(View.VISIBLE);
        this.billBtn.setVisibility(View.GONE);
        this.amiBtn.setVisibility(View.GONE);
        this.chartLayoutZone.setVisibility(View.GONE);
      }
      else if ("-1".equals(this.verifiedLevel))
      {
        // Level "-1" shows the mascot prompt, and the return skips the chart load and the
        // latest-bill request.
        this.moscotLayout.setVisibility(View.VISIBLE);
        this.billBtn.setVisibility(View.GONE);
        this.amiBtn.setVisibility(View.GONE);
        return;
      }
    }
    else
    {
      this.moscotLayout.setVisibility(View.GONE);
      this.billBtn.setVisibility(View.VISIBLE);
      // Only the string "true" shows the AMI button.
      if (ami.equals("true"))
      {
        this.amiBtn.setVisibility(View.VISIBLE);
      }
      else
      {
        this.amiBtn.setVisibility(View.GONE);
        // Without the AMI button, the bill button takes the full width:
        // globalVariable.screenWidth minus 40dp. This is posted so it runs after the current
        // layout pass.
        this.billBtn.post(new Runnable()
        {
          @Override
          public void run()
          {
            // The width is computed from globalVariable.screenWidth, as the comment above
            // describes.
            LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)LatestBillFragment.this.billBtn.getLayoutParams();
            localLayoutParams.width = (LatestBillFragment.this.globalVariable.screenWidth - LatestBillFragment.this.globalVariable.dpToPx(LatestBillFragment.this.requireActivity(), 40.0F));
            LatestBillFragment.this.billBtn.setLayoutParams(localLayoutParams);
          }
        });
      }
      // Charts are shown and paging is enabled before loadBillChart runs, so setupCombinedChart
      // sees paging enabled.
      this.chartLayoutZone.setVisibility(View.VISIBLE);
      this.chartPager.setPagingEnabled(true);
    }

    // loadBillChart may set chartLoading and show the dialog first. The flag set next makes sure
    // neither callback dismisses the dialog while the other request is pending.
    loadBillChart();
    this.loadingDialog.show();
    // Set before the request starts, for the same reason as chartLoading.
    this.latestLoading = true;
    HashMap localHashMap2 = new HashMap();
    // The body carries the encrypted phone preference, the Android ID and customNo.
    localHashMap2.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey", requireActivity(), true));
    localHashMap2.put("deviceId", this.globalVariable.getAndroidId());
    localHashMap2.put("customNo", this.customNo);
    new RequestTask().execute("POST", "api/mybill/latest", this.globalVariable.getStringPreference("access_token", requireActivity()), localHashMap2, requireActivity().getApplicationContext(), new RequestTaskHandler()
    {
      @Override
      public void onPostExecute(Map paramAnonymousMap)
      {
        LatestBillFragment.this.latestLoading = false;
        LatestBillFragment.getLogTag();
        try
        {
          // A code other than 1 shows the server message, and the fields keep their previous
          // values.
          if (((Integer)paramAnonymousMap.get("code")).intValue() != 1)
          {
            LatestBillFragment localFragment = LatestBillFragment.this;
            localFragment.globalVariable.showSimpleErrorDialog(localFragment.requireActivity(), paramAnonymousMap.get("message").toString());
          }
          else
          {
            // The full map is stored before any parsing, so even if a later step throws,
            // openAmiPage sees this response.
            LatestBillFragment.this.latestBillResult = ((HashMap)paramAnonymousMap);
            Map localMap1 = (Map)paramAnonymousMap.get("data");
            String status = ((Map)paramAnonymousMap.get("data")).get("status").toString();
            String bankName = String.valueOf(((Map)paramAnonymousMap.get("data")).get("bankName"));
            // A status containing 未繳 shows both payment buttons; any other status hides them.
            if (status.contains("未繳"))
            {
              LatestBillFragment.this.paymentBtn.setVisibility(View.VISIBLE);
              LatestBillFragment.this.paymentBtn2.setVisibility(View.VISIBLE);
            }
            else
            {
              LatestBillFragment.this.paymentBtn.setVisibility(View.GONE);
              LatestBillFragment.this.paymentBtn2.setVisibility(View.GONE);
            }
            String chargeDate = ((Map)paramAnonymousMap.get("data")).get("chargeDate").toString();
            // A 7-character date goes to InputValidator.formatYearMonth. Otherwise the first 5
            // characters are split as year/month, for example "11203" becomes "112/03". A shorter
            // value throws and ends in the generic error dialog.
            LatestBillFragment.this.chargeDateText.setText(chargeDate.length() == 7 ? InputValidator.formatYearMonth(chargeDate) : chargeDate.substring(0, 3) + "/" + chargeDate.substring(3, 5));
            LatestBillFragment.this.collNameText.setText(((Map)paramAnonymousMap.get("data")).get("collName").toString());
            String collDate = ((Map)paramAnonymousMap.get("data")).get("collDate").toString();
            LatestBillFragment.this.collDateText.setText(InputValidator.formatDate(collDate));
            LatestBillFragment.this.statusText.setText(((Map)paramAnonymousMap.get("data")).get("status").toString());
            LatestBillFragment.this.amountText.setText(((Map)paramAnonymousMap.get("data")).get("amountText").toString() + "元");
            LatestBillFragment.this.kwhText.setText(((Map)paramAnonymousMap.get("data")).get("kwhText").toString());
            LatestBillFragment.this.periodText.setText(((Map)paramAnonymousMap.get("data")).get("period").toString());
            // The value is concatenated directly, so a missing outageId shows as "null".
            LatestBillFragment.this.outageIdText.setText("輪停組別 " + ((Map)paramAnonymousMap.get("data")).get("outageId"));
            // String.valueOf shows a missing field as the text "null". That text is not empty, so
            // setAccessibilityDescriptions keeps its layout visible.
            LatestBillFragment.this.chkCodeText.setText(String.valueOf(((Map)paramAnonymousMap.get("data")).get("chkCode")));
            LatestBillFragment.this.agentDueDateText.setText(String.valueOf(((Map)paramAnonymousMap.get("data")).get("agentDueDateText")));
            String curReadDate = String.valueOf(((Map)paramAnonymousMap.get("data")).get("curReadMtrDate"));
            String nextReadDate = String.valueOf(((Map)paramAnonymousMap.get("data")).get("nextReadMtrDate"));
            LatestBillFragment.this.day1Text.setText(InputValidator.formatDate(curReadDate));
            LatestBillFragment.this.day2Text.setText(InputValidator.formatDate(nextReadDate));
            LatestBillFragment.this.avgPriceText.setText(String.valueOf(localMap1.get("avgPrice")));
            LatestBillFragment.this.avgPriceText2.setText(String.valueOf(localMap1.get("avgPrice")));
            // All four price views are reset to VISIBLE first, so a value hidden for an earlier
            // response does not stay hidden.
            LatestBillFragment.this.avgPriceTitleText.setVisibility(View.VISIBLE);
            LatestBillFragment.this.avgPriceText.setVisibility(View.VISIBLE);
            LatestBillFragment.this.avgPriceTitleText2.setVisibility(View.VISIBLE);
            LatestBillFragment.this.avgPriceText2.setVisibility(View.VISIBLE);
            String avgPrice = String.valueOf(localMap1.get("avgPrice"));
            // For "" or "0", the first pair becomes INVISIBLE and keeps its space, while the
            // second pair is GONE.
            if (("".equals(avgPrice)) || ("0".equals(avgPrice)))
            {
              LatestBillFragment.this.avgPriceTitleText.setVisibility(View.INVISIBLE);
              LatestBillFragment.this.avgPriceText.setVisibility(View.INVISIBLE);
              LatestBillFragment.this.avgPriceTitleText2.setVisibility(View.GONE);
              LatestBillFragment.this.avgPriceText2.setVisibility(View.GONE);
            }
            LatestBillFragment.this.statusText2.setText(((Map)paramAnonymousMap.get("data")).get("status").toString());
            LatestBillFragment.this.amountText2.setText(((Map)paramAnonymousMap.get("data")).get("amountText").toString() + "元");
            LatestBillFragment.this.kwhText2.setText(((Map)paramAnonymousMap.get("data")).get("kwhText").toString());
            LatestBillFragment.this.chkCodeText2.setText(String.valueOf(((Map)paramAnonymousMap.get("data")).get("chkCode")));
            LatestBillFragment.this.agentDueDateText2.setText(String.valueOf(((Map)paramAnonymousMap.get("data")).get("agentDueDateText")));
            LatestBillFragment.this.day1Text2.setText(InputValidator.formatDate(curReadDate));
            LatestBillFragment.this.day2Text2.setText(InputValidator.formatDate(nextReadDate));
            LatestBillFragment.this.bankText.setText(bankName);
            // An empty bank name shows the first info zone. Anything else, including "null" for a
            // missing field, shows the second zone with the bank text.
            if (bankName.equals(""))
            {
              LatestBillFragment.this.infoZone1.setVisibility(View.VISIBLE);
              LatestBillFragment.this.infoZone2.setVisibility(View.GONE);
            }
            else
            {
              LatestBillFragment.this.infoZone1.setVisibility(View.GONE);
              LatestBillFragment.this.infoZone2.setVisibility(View.VISIBLE);
            }
            // Chart titles are filled only for verified levels, whose charts are visible.
            if ((!LatestBillFragment.this.verifiedLevel.equals("0")) && (!LatestBillFragment.this.verifiedLevel.equals("-1")))
            {
              LatestBillFragment.this.chargeChartTitleText.setText(((Map)paramAnonymousMap.get("data")).get("ctrClassType").toString());
              LatestBillFragment.this.kwhChartTitleText.setText(((Map)paramAnonymousMap.get("data")).get("ctrClassType").toString());
              LatestBillFragment.this.barChartTitleText.setText(((Map)paramAnonymousMap.get("data")).get("ctrClassType").toString());
            }
            // Missing URLs become the string "null", which is why the checks below test both ""
            // and "null".
            String ebppsPdfUrl = String.valueOf(localMap1.get("ebppsPdfUrl"));
            String certPdfUrl = String.valueOf(localMap1.get("certPdfUrl"));
            // The zone is hidden when both URLs are "null" or both are "". Example: ebppsPdfUrl ""
            // with certPdfUrl "null" shows the zone, but both buttons end up GONE.
            if ((ebppsPdfUrl.equals("null") && certPdfUrl.equals("null")) || (ebppsPdfUrl.equals("") && certPdfUrl.equals("")))
            {
              LatestBillFragment.this.billDownloadZone.setVisibility(View.GONE);
            }
            else
            {
              LatestBillFragment.this.billDownloadZone.setVisibility(View.VISIBLE);
              // Each button is shown only when its own URL is neither "" nor "null".
              LatestBillFragment.this.billDownloadBtn.setVisibility((ebppsPdfUrl.equals("")) || (ebppsPdfUrl.equals("null")) ? View.GONE : View.VISIBLE);
              LatestBillFragment.this.billPaidDownloadBtn.setVisibility((certPdfUrl.equals("")) || (certPdfUrl.equals("null")) ? View.GONE : View.VISIBLE);
              // The tags hold the URLs that onClick passes to downloadPdf.
              LatestBillFragment.this.billDownloadBtn.setTag(ebppsPdfUrl);
              LatestBillFragment.this.billPaidDownloadBtn.setTag(certPdfUrl);
              if ((certPdfUrl.equals("")) || (certPdfUrl.equals("null")))
              {
                // With only the bill button visible, its width is set after layout to
                // globalVariable.screenWidth minus 40dp.
                LatestBillFragment.this.billDownloadBtn.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)LatestBillFragment.this.billPaidDownloadBtn.getLayoutParams();
                    localLayoutParams.width = (LatestBillFragment.this.globalVariable.screenWidth - LatestBillFragment.this.globalVariable.dpToPx(LatestBillFragment.this.requireActivity(), 40.0F));
                    LatestBillFragment.this.billDownloadBtn.setLayoutParams(localLayoutParams);
                  }
                });
              }
            }
            // Runs last, after every text it copies has been set.
            LatestBillFragment.callSetAccessibilityDescriptions(LatestBillFragment.this, localMap1);
          }
        }
        catch (Exception localException)
        {
          LatestBillFragment.getLogTag();
          Log.getStackTraceString(localException);
          if (LatestBillFragment.this.isAdded())
          {
            LatestBillFragment localFragment = LatestBillFragment.this;
            localFragment.globalVariable.showSimpleErrorDialog(localFragment.requireActivity(), LatestBillFragment.this.getResources().getString(R.string.system_alert_dialog_error_title));
          }
        }
        // Same two-flag check as in the chart callback.
        if ((!LatestBillFragment.this.latestLoading) && (!LatestBillFragment.this.chartLoading))
        {
          LatestBillFragment.getLogTag();
          LatestBillFragment.this.loadingDialog.dismiss();
        }
      }

      // Dismisses the dialog without clearing latestLoading, so a chart callback arriving later
      // also sees the flag still set.
      @Override
      public void loginTimeOut(Map paramAnonymousMap)
      {
        // Unlike the chart onFailure, latestLoading stays true after a failure.
        LatestBillFragment.this.loadingDialog.dismiss();
      }
    });
  }

  @Override
  public void onClick(View paramView)
  {
    // Ids come from the views registered in initViews and loadMeterList.
    int i = paramView.getId();
    switch(i)
    {
      default:
        break;

      case R.id.moscot_go_btn:
        // With no entries, the button opens the add screen. Otherwise the selected entry goes to
        // ElectricDialogs.routeVerification.
        if (this.electricList.size() == 0) {
          startActivity(new Intent(requireActivity(), ENubmerAddV3Activity.class));
        } else {
          HashMap paramMap = (HashMap) this.electricList.get(this.selectedIndex);
          ElectricDialogs.routeVerification(requireActivity(), paramMap);
        }
        break;

      case R.id.picker_btn:
        showMeterPicker();
        break;

      case R.id.info_btn:
        showPdfInfoDialog(requireActivity());
        break;

      case R.id.payment_btn:
        if (this.electricList.size() != 0) {
          checkMaintenance("PAY");
        }
        break;

      case R.id.payment_btn2:
        // Delegates to the first payment button, so both buttons go through the same maintenance
        // check.
        this.paymentBtn.performClick();
        break;

      case R.id.ami_btn:
        // onPlaceholderAlert runs first, then the maintenance check, whose callback receives
        // "AMI".
        globalVariable.onPlaceholderAlert(requireActivity(), "我的用電");
        checkMaintenance("AMI");
        break;

      case R.id.bill_btn:
        globalVariable.onPlaceholderAlert(requireActivity(), "帳單歷史資訊");
        if (electricList.size() != 0) {
          openBillHistory();
        }
        break;

      case R.id.bill_download_btn:
        // The request asks for customNo plus "Bill", but the viewer opens the fileName that comes
        // back in the response.
        downloadPdf(this.billDownloadBtn.getTag().toString(), this.customNo + "Bill");
        globalVariable.logFunctionEvent(requireActivity(), "Y", "用電總覽", "用電總覽-下載帳單通知");
        break;

      case R.id.bill_paid_download_btn:
        // Same path as the bill download, with "Enotice" as the name suffix.
        downloadPdf(this.billPaidDownloadBtn.getTag().toString(), this.customNo + "Enotice");
        globalVariable.logFunctionEvent(requireActivity(), "Y", "用電總覽", "用電總覽-下載繳費憑證");
        break;
    }
  }

  /**
   * In portrait (1) and landscape (2) alike, an open PDF info dialog is rebuilt so its width
   * matches the new display width.
   */
  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    // Values other than 1 and 2 leave the dialog as it is.
    int i = paramConfiguration.orientation;
    if (i == 1)
    {
      if ((this.pdfInfoDialog != null) && (this.pdfInfoDialog.isShowing()))
      {
        this.pdfInfoDialog.dismiss();
        showPdfInfoDialog(requireActivity());
      }
    }
    else if (i == 2)
    {
      if ((this.pdfInfoDialog != null) && (this.pdfInfoDialog.isShowing()))
      {
        this.pdfInfoDialog.dismiss();
        showPdfInfoDialog(requireActivity());
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    this.rootView = paramLayoutInflater.inflate(R.layout.fragment_latest_bill_v3, paramViewGroup, false);
    // initViews needs rootView, so rootView is assigned on the line before.
    initViews();
    this.globalVariable.logFunctionEvent(requireActivity(), "Y", "用電總覽", "用電總覽-首頁");
    return this.rootView;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }

  /**
   * Reloading on every resume lets changes made in the add, list or verification screens show up
   * when the user returns.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    // Must run before loadLatestBill, which reads electricList and selectedIndex.
    loadMeterList();
    loadLatestBill();
  }

  /**
   * Fills the three reused page views and sets a new adapter over them, in the order combined
   * chart, charge chart, kWh chart. firstGroup and secondGroup must be set first.
   */
  public void setupChartPager() {
    final ArrayList<View> pages = new ArrayList<View>();
    ArrayList<String> indexs = new ArrayList<String>();
    for (int i = 0; i < 3; i++) {
      indexs.add("index" + i);
    }
    String key = "totalCharge";
    // The charge page is charted from totalCharge and the kWh page from totalKwh, using the same
    // line-chart setup.
    LineChart l1 = this.chargeChartPage.findViewById(R.id.line_Chart1);
    setupLineChart(l1, key);
    TextView textView1 = this.chargeChartPage.findViewById(R.id.chartTitle_textView);
    TextView textView2 = this.chargeChartPage.findViewById(R.id.lineYasix_textView);
    textView1.setText("同期帳單金額");
    textView2.setText("元");
    textView2.setContentDescription("單位:元");
    LineChart l2 = this.kwhChartPage.findViewById(R.id.line_Chart1);
    TextView txt1 = this.kwhChartPage.findViewById(R.id.chartTitle_textView);
    TextView txt2 = this.kwhChartPage.findViewById(R.id.lineYasix_textView);
    txt1.setText("同期計費度數");
    txt2.setText("度");
    txt2.setContentDescription("單位:度");
    key = "totalKwh";
    setupLineChart(l2, key);
    MyCombinedChart midChart = this.combinedChartPage.findViewById(R.id.myCombinedChart);
    setupCombinedChart(midChart);
    // This order fixes the page positions that the indicator dots and setCurrentItem refer to.
    pages.add(this.combinedChartPage);
    pages.add(this.chargeChartPage);
    pages.add(this.kwhChartPage);
    this.chartPager.setCurrentItem(0);
    // The adapter hands out the page views themselves as items, so isViewFromObject compares
    // identities.
    PagerAdapter pa = new PagerAdapter() {
      @Override
      public void destroyItem(ViewGroup paramAnonymousViewGroup, int paramAnonymousInt, Object paramAnonymousObject) {
        // The view is removed from the container so that instantiateItem can add the same view
        // back later; a view that already has a parent cannot be added again.
        paramAnonymousViewGroup.removeView((View) pages.get(paramAnonymousInt));
      }

      @Override
      public int getCount() {
        return pages.size();
      }

      @Override
      public int getItemPosition(Object paramAnonymousObject) {
        return super.getItemPosition(paramAnonymousObject);
      }

      @Override
      public Object instantiateItem(ViewGroup paramAnonymousViewGroup, int paramAnonymousInt) {
        paramAnonymousViewGroup.addView((View) pages.get(paramAnonymousInt));
        return pages.get(paramAnonymousInt);
      }

      @Override
      public boolean isViewFromObject(View paramAnonymousView, Object paramAnonymousObject) {
        return paramAnonymousView == paramAnonymousObject;
      }
    };
    // A new adapter is set on every chart load, whether from the asset, the response or a repeat
    // load.
    this.chartPager.setAdapter(pa);
  }

  public void setupPageIndicator() {
    // The dot list is rebuilt, and the old dots are removed from the layout, on every chart load.
    this.dotViews = new ArrayList();
    LinearLayout dotsLayout = this.rootView.findViewById(R.id.dots);
    dotsLayout.removeAllViews();

    for (int i = 0; i < 3; i++) {
      ImageView dot = new ImageView(this.requireActivity());
      // Three dots with the first selected, matching setCurrentItem(0) in setupChartPager.
      dot.setImageDrawable(this.getResources().getDrawable(i == 0 ? R.drawable.pager_selected_v03 : R.drawable.pager_unselected_v03));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      params.rightMargin = ImageTool.dip2px(this.requireActivity(), 10.0F);
      dotsLayout.addView(dot, params);
      this.dotViews.add(dot);
    }

    // setOnPageChangeListener replaces any listener set before, so repeated chart loads do not
    // stack listeners.
    this.chartPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        updatePageIndicator(position);
        globalVariable.logFunctionEvent(requireActivity(), "Y", "用電總覽", "用電總覽-帳單圖表-滑動圖表");
      }
    });
  }

  /**
   * Marks the dot at the given position as selected and the others as unselected. The count of 3
   * must match the three pages and the three dots created in setupPageIndicator.
   */
  public void updatePageIndicator(int position) {
    Resources res = this.getResources();
    int count = 3;

    for (int i = 0; i < count; i++) {
      Drawable drawable;
      if (i == position) {
        drawable = res.getDrawable(R.drawable.pager_selected_v03);
      } else {
        drawable = res.getDrawable(R.drawable.pager_unselected_v03);
      }

      ImageView dot = (ImageView) this.dotViews.get(i);
      dot.setImageDrawable(drawable);
    }
  }

  /**
   * Lists electric numbers from getSortedElectricList with a text search. Choosing a usable entry
   * selects it by number and reloads the bill. The list order can differ from electricList, so the
   * choice is matched by number, not by position.
   */
  public void showMeterPicker() {
    final Dialog mydialog = new Dialog(this.requireActivity());
    // The title feature is removed before setContentView.
    mydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mydialog.setContentView(R.layout.layout_enumber_dialog_v3);
    final LinearLayout root_layout = (LinearLayout)mydialog.findViewById(R.id.root_layout);
    // The touch listener is applied to the dialog's root layout through
    // attachTouchListenerRecursive.
    globalVariable.attachTouchListenerRecursive(root_layout);
// 標題
    TextView startText = (TextView)mydialog.findViewById(R.id.title);
    startText.setText("請選擇電號");
    FrameLayout addBtn = (FrameLayout)mydialog.findViewById(R.id.add_btn);
    addBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(requireActivity(), ENubmerAddV3Activity.class));
        mydialog.dismiss();
      }
    });
    TextView editBtn = (TextView)mydialog.findViewById(R.id.edit_btn);
    editBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(requireActivity(), ENubmerListV3Activity.class));
        mydialog.dismiss();
      }
    });
    LinearLayout closeBtn = (LinearLayout)mydialog.findViewById(R.id.close_btn);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mydialog.dismiss();
      }
    });

    Window window = mydialog.getWindow();
    window.getAttributes();
    // The window is as wide as the screen and as tall as its content.
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    ListView listView = (ListView)mydialog.findViewById(R.id.number_listView);
    // The full list is kept here so that a search can restore it. pickerList is a copy that the
    // search filters in place.
    final ArrayList allElectrics = globalVariable.getSortedElectricList(this.requireActivity());
    pickerList.clear();
    pickerList.addAll(allElectrics);

    // The adapter receives selectedIndex, which is a position in electricList.
    final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this.requireActivity(), pickerList, this.selectedIndex);
    listView.setAdapter(adapter);
    // Every item click closes the picker first, so the notice for a "-1" entry appears after the
    // picker is gone.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        mydialog.dismiss();
        // The position refers to pickerList, which may be the filtered list.
        Map electric = (Map)pickerList.get(position);
        // Entries at level "-1" only show a notice, and the current selection stays as it was.
        if ("-1".equals(electric.get("verifiedLevel").toString())) {
          AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
          builder
                  .setCancelable(false)
                  .setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。")
                  .setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                    }
                  })
                  .show();
          return;
        }

        String customNo = electric.get("electricNumber").toString();

        // This updates selectedIndex. fillMeterInfo then sets customNo to the chosen number, and
        // loadLatestBill reads the entry at selectedIndex.
        findMeterIndex(customNo);

        fillMeterInfo(electric);

        // Reloads the flags, the charts and the latest bill for the new selection.
        loadLatestBill();
      }
    });

    final EditText editText = (EditText)mydialog.findViewById(R.id.search_editText);
    final LinearLayout noDataZone = (LinearLayout)mydialog.findViewById((R.id.nodata_zone));
    noDataZone.setVisibility(View.GONE);
    TextView send_btn = (TextView)mydialog.findViewById(R.id.search_btn);
    send_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Matches by case-sensitive substring on address, name, number or nickname; any one match
        // is enough. Example: the text "123" keeps every entry whose number contains "123".
        String text = editText.getText().toString();
        // Empty text restores the full list instead of filtering.
        if (!text.equals("")) {
          pickerList.clear();
          for (int i = 0; i < allElectrics.size(); i++) {
            Map e = (Map)allElectrics.get(i);
            boolean b1 = e.get("electricAddr").toString().contains(text);
            boolean b2 = e.get("electricName").toString().contains(text);
            boolean b3 = e.get("electricNumber").toString().contains(text);
            boolean b4 = e.get("nickname").toString().contains(text);
            if ((b1 || b2 || b3 || b4))
              pickerList.add(e);
          }
        } else {
          pickerList.clear();
          pickerList.addAll(allElectrics);
        }
        // The empty-result view follows the filtered size.
        noDataZone.setVisibility(pickerList.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        // The keyboard is hidden after each search.
        globalVariable.hideKeyboard(editText);
      }
    });
    mydialog.show();
  }

  /**
   * Builds a new dialog on each call and stores it in pdfInfoDialog, which onConfigurationChanged
   * uses to rebuild it. It explains PDF download and password rules over two tabs.
   */
  public void showPdfInfoDialog(Context context) {
    GlobalVariable gv = (GlobalVariable)context.getApplicationContext();
    // The application context must be a GlobalVariable, because it is used for dpToPx.
    pdfInfoDialog = new Dialog(context, R.style.selectorDialog_v3);
    pdfInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The dialog cannot be cancelled, so the close button is the only way to dismiss it.
    pdfInfoDialog.setCancelable(false);
    pdfInfoDialog.setContentView(R.layout.layout_bill_pdf_info_dialog_v3);
    Window window = pdfInfoDialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.gravity = Gravity.CENTER;
    window.setAttributes(lp);
    // The width is the display width minus 40dp, recomputed on each build, and the height wraps
    // the content.
    window.setLayout(GlobalVariable.getDisplayWidth(context) - gv.dpToPx(context, 40f), ViewGroup.LayoutParams.WRAP_CONTENT);

    final FrameLayout tab1 = (FrameLayout)pdfInfoDialog.findViewById(R.id.tab_btn1);
    final FrameLayout tab2 = (FrameLayout)pdfInfoDialog.findViewById(R.id.tab_btn2);
    final ImageView tab_icon1 = (ImageView)pdfInfoDialog.findViewById(R.id.tab_icon1);
    final ImageView tab_icon2 = (ImageView)pdfInfoDialog.findViewById(R.id.tab_icon2);
    final View tab_bg1 = pdfInfoDialog.findViewById(R.id.tab_bg1);
    final View tab_bg2 = pdfInfoDialog.findViewById(R.id.tab_bg2);
    final TextView tab_text1 = (TextView) pdfInfoDialog.findViewById(R.id.tab_textView1);
    final TextView tab_text2 = (TextView)pdfInfoDialog.findViewById(R.id.tab_textView2);
    final ImageView tab1_sw_imageView = (ImageView)pdfInfoDialog.findViewById(R.id.tab1_sw_imageView);
    final TextView tab2_sw_textView = (TextView)pdfInfoDialog.findViewById(R.id.tab2_sw_textView);

    TextView title2 = (TextView) pdfInfoDialog.findViewById(R.id.title2_textView);
    SpannableStringBuilder span2 = new SpannableStringBuilder();
    // OrderSpan receives a note number and a 10dp value converted with ImageTool.dip2px.
    span2
            .append("為響應環保及查看完整帳單，如由APP申請電子帳單，除Email寄送外，有符合下面條件者，可直接下載帳單電子檔。歷史帳單可由「帳單歷史資訊」點擊月份後，逕行下載。");
    // Span ranges cover the whole sentence: 80, 11, 24 and 21 are the lengths of the fixed texts.
    // 17 is SPAN_INCLUSIVE_EXCLUSIVE. The numbers 1 and 2 are the note numbers drawn by
    // OrderSpan.
    span2.setSpan(new OrderSpan(1, ImageTool.dip2px(requireActivity(), 10f)), 0, 80, 17);
    title2.setText(new SpannableString(span2));

    TextView title3 = (TextView) pdfInfoDialog.findViewById(R.id.title3_textView);
    SpannableStringBuilder span3 = new SpannableStringBuilder();
    span3
            .append("電子檔開啟密碼為帳號。");
    // The end offset must equal the sentence length, so any text change needs a new offset.
    span3.setSpan(new OrderSpan(2, ImageTool.dip2px(requireActivity(), 10f)), 0, 11, 17);
    title3.setText(new SpannableString(span3));

    TextView note2 = (TextView) pdfInfoDialog.findViewById(R.id.note2_textView);
    SpannableStringBuilder span4 = new SpannableStringBuilder();
    span4
            .append("須成功啟用電子帳單且已EMAIL寄送的帳單為限。");
    span4.setSpan(new OrderSpan(1, ImageTool.dip2px(requireActivity(), 10f)), 0, 24, 17);
    note2.setText(new SpannableString(span4));

    TextView note3 = (TextView) pdfInfoDialog.findViewById(R.id.note3_textView);
    SpannableStringBuilder span6 = new SpannableStringBuilder();
    span6
            .append("7個月內帳單指以目前月份(含)起算7個月。");
    span6.setSpan(new OrderSpan(2, ImageTool.dip2px(requireActivity(), 10f)), 0, 21, 17);
    note3.setText(new SpannableString(span6));

    // The first tab darkens its own text, gives its background the white shape, shows its icon and
    // the image content, and hides the text content.
    tab1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tab_text1.setTextColor(getResources().getColor(R.color.text_dark));
        tab_text2.setTextColor(getResources().getColor(R.color.text_555555));
        tab_bg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
        tab_bg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
        tab_icon1.setVisibility(View.VISIBLE);
        tab_icon2.setVisibility(View.INVISIBLE);
        tab1_sw_imageView.setVisibility(View.VISIBLE);
        tab2_sw_textView.setVisibility(View.GONE);
      }
    });
    // The mirror of the first tab: it shows the text content and hides the image.
    tab2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tab_text2.setTextColor(getResources().getColor(R.color.text_dark));
        tab_text1.setTextColor(getResources().getColor(R.color.text_555555));
        tab_bg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
        tab_bg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
        tab_icon2.setVisibility(View.VISIBLE);
        tab_icon1.setVisibility(View.INVISIBLE);
        tab1_sw_imageView.setVisibility(View.GONE);
        tab2_sw_textView.setVisibility(View.VISIBLE);
      }
    });
    // Dismisses the dialog that pdfInfoDialog refers to.
    LinearLayout closeBtn2 = (LinearLayout)pdfInfoDialog.findViewById(R.id.close_btn);
    closeBtn2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pdfInfoDialog.dismiss();
      }
    });
    pdfInfoDialog.show();
  }

  /**
   * Draws each x label as two rows: the part before "\n" at y, and the part after it one text-size
   * lower. Every label must contain "\n", or reading the second part throws
   * ArrayIndexOutOfBoundsException.
   */
  public class XAxisSplitRenderer extends XAxisRenderer {

    public XAxisSplitRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
      super(viewPortHandler, xAxis, trans);
    }

    @Override
    public void drawLabel(Canvas canvas, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
      // Empty labels are skipped entirely.
      if (formattedLabel.equals("")) {
        return;
      }
      // "\n04" splits into "" and "04", so the first row is blank and only the month is drawn.
      String[] splits = formattedLabel.split("\n");
      mAxisLabelPaint.setColor(Color.BLACK);

      Utils.calcTextWidth(mAxisLabelPaint, splits[0]);
      Utils.drawXAxisValue(canvas, splits[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
      mAxisLabelPaint.setColor(Color.BLACK);
      // The second row sits one text-size below the first.
      Utils.drawXAxisValue(canvas, splits[1], x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
    }
  }

  /**
   * Draws each line-chart label as three rows, one text-size apart. The first part must contain
   * "\n" and give two parts, which every label built in setupLineChart does.
   */
  public class XAxisTwoLineRenderer extends XAxisRenderer {

    public XAxisTwoLineRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
      super(viewPortHandler, xAxis, trans);
    }

    // labels are "yyyMM\nyyyMM": year of the first year (green), month (black), year of the second year (yellow)
    @Override
    public void drawLabel(Canvas canvas, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
      // "11203\n11103" splits into "11203" and "11103"; "04\n04" splits into "04" and "04".
      String[] splits = formattedLabel.split("\n");

      // Only a 5-character part has a year. Example: "04" gives a blank first row and "04" as the
      // month row.
      String originLabel1 = splits[0].length() == 5 ? splits[0].substring(0, 3) : "";
      String originLabel2 = splits[0].length() == 5 ? splits[0].substring(3, 5) : splits[0];
      String originLabel3 = splits[1].length() == 5 ? splits[1].substring(0, 3) : "";
      // The green year row matches the color of the first line series.
      mAxisLabelPaint.setColor(Color.rgb(10, 182, 139));

      Utils.drawXAxisValue(canvas, originLabel1, x, y, mAxisLabelPaint, anchor, angleDegrees);

      mAxisLabelPaint.setColor(Color.rgb(0, 0, 0));
      Utils.drawXAxisValue(canvas, originLabel2, x, y + mAxisLabelPaint.getTextSize(), mAxisLabelPaint, anchor, angleDegrees);
      mAxisLabelPaint.setColor(Color.rgb(243, 208, 77));
      // Only the year of the second part is drawn, in the second series' yellow. A 2-character
      // second part leaves this row blank.
      Utils.drawXAxisValue(canvas, originLabel3, x, y + mAxisLabelPaint.getTextSize() * 2, mAxisLabelPaint, anchor, angleDegrees);
    }
  }
}
