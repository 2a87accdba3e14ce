/*
 * Drives a screen for one electric number (customNo) that shows residential power-use analysis and
 * switches between three zones by subscription state. onResume and loadNilmData call
 * checkSubscribe. A subscribed result goes through checkOrderEdc to getAnalysesData and
 * getCPData("2", false); an unsubscribed one shows nilm2_zone, whose button opens the
 * questionnaire activity. The analysis response is kept in analysesDataMap, which fills the device
 * rows and, on a device tap, showSuggestDialog; the two comparison buttons call getCPData to open
 * the monthly dialog or the discount activity. Each request hands progress_dialog to
 * ScreenSnippets and dismisses it in its callbacks, and cancel_btn sends an unsubscribe request.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements View.OnClickListener itself, so every view registered with setOnClickListener(this)
 * ends up in the single onClick switch below, which picks the action by view id.
 */
public class BillAmiTab21Fragment extends Fragment implements View.OnClickListener {

    public ImageView picker_imageView, picker2_imageView,
            picker3_imageView, picker4_imageView,
            picker5_imageView, picker6_imageView, info_btn,
            plus_btn, plus_btn2, plus_btn3, plus_btn4,
            plus_btn5, plus_btn6, analyses_btn;
    public Button btn_go1, btn_go2, nilm_add_btn;
    public View root_View, data1_layout, data2_layout;
    public View nilm2_zone, nilm3_zone, nilm1_zone;
    public View btn_go2_zone;
    /**
     * Application object cast in declare(); it supplies the progress dialog, error dialogs, the
     * stored access_token, the screen width, dp conversion and the analytics call used throughout
     * the fragment.
     */
    public GlobalVariable globalVariable;
    public FrameLayout cancel_btn, resend_btn;
    /**
     * Created in declare() and shared by all four requests; it is passed to
     * ScreenSnippets.showThenNewParams before each request and dismissed in both the timeout and
     * the result callback of each one.
     */
    public Dialog progress_dialog;
    /**
     * Sent as electricNumber with each request and passed to every activity this fragment starts;
     * it comes from the customNo argument or from loadNilmData, and stays null while neither has
     * supplied it.
     */
    public String customNo;
    public ArrayList electricList = new ArrayList();// 電號清單
    private static final String TAG = BillAmiTab21Fragment.class
            .getSimpleName();
    public View holidaysComparPercent_icon, workdaysComparPercent_icon;
    public TextView workdaysComparPercent_TextView, holidaysComparPercent_TextView, period_textView,
            kwh1_TextView, kwh2_TextView, kwh3_TextView, kwh4_TextView, kwh5_TextView, kwh6_TextView,
            suggestions_TextView;
    private TextView picker1_text, picker2_text, picker3_text,
            picker4_text, picker5_text, picker6_text;
    /**
     * analysesDataMap holds the data object of the last successful analyses response. Its device
     * keys (tlvData, rftData, wdpData, acdData, wmcData, otherData) map to device maps, which
     * setAnalysesDataV2, showSuggestDialog and setPickerData read.
     */
    public Map<String, Object> dataMap, analysesDataMap;
    public View picker_btn1, picker_btn2, picker_btn3, picker_btn4, picker_btn5, picker_btn6;
    /**
     * Tag of the device last tapped. onClick sets it just before showSuggestDialog, which reads it
     * to choose the device icon; it stays empty until the first tap.
     */
    public String currentTag = "";
    public static final int dummyCode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        root_View = inflater.inflate(R.layout.fragment_ami_tab21, container,
                false);
        // Must run here, after root_View exists and before the analytics call, because it looks up
        // views inside root_View and assigns globalVariable, which that call uses.
        declare();
        // 送Firebase Analytics
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-住宅用電分析");
        return root_View;
    }

    private void declare() {
        // The application context must be the app's GlobalVariable class, or this cast throws
        // ClassCastException when the view is created.
        globalVariable = (GlobalVariable) getActivity()
                .getApplicationContext();
        // createProgressDialog receives the current field value and its result replaces it, so a
        // recreated view gets the dialog that method returns.
        progress_dialog = globalVariable.createProgressDialog(getActivity(),
                progress_dialog);
        // Without arguments customNo keeps whatever value it already had; loadNilmData can supply
        // it later.
        if (getArguments() != null) {
            customNo = getArguments().getString(
                    "customNo");
        }

        info_btn = (ImageView) root_View.findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        nilm1_zone = (View) root_View.findViewById(R.id.nilm1_zone);
        nilm2_zone = (View) root_View.findViewById(R.id.nilm2_zone);

        nilm3_zone = (View) root_View.findViewById(R.id.nilm3_zone);

        nilm_add_btn = (Button) root_View.findViewById(R.id.nilm_add_btn);
        nilm_add_btn.setOnClickListener(this);
        btn_go1 = (Button) root_View.findViewById(R.id.btn_go1);
        btn_go1.setOnClickListener(this);
        btn_go2 = (Button) root_View.findViewById(R.id.btn_go2);
        btn_go2.setOnClickListener(this);
        btn_go2_zone = (View) root_View.findViewById(R.id.btn_go2_zone);
        // Hidden until a getCPData response handled in the type "2" branch carries a non-empty
        // discountList.
        btn_go2_zone.setVisibility(View.GONE);
    }

    /**
     * Posts electricNumber to member/nilm/analyses with the stored access token. On code 1 it
     * stores the data map and either keeps nilm1_zone (rtnCode "9940") or shows nilm3_zone and
     * fills the device rows; any other code shows the server message in an error dialog.
     */
    private void getAnalysesData() {
        HashMap<String,Object> request = ScreenSnippets.showThenNewParams(progress_dialog);
        // Both callbacks dismiss progress_dialog, so a login timeout also ends the spinner even
        // though it changes no zone.
        ScreenSnippets.putThenNewRequest(request,"electricNumber",customNo)
                .execute("POST",
                "member/nilm/analyses",
                globalVariable.getStringPreference("access_token", getActivity()),
                request,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> dataMap) {
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> dataMap) {

                        // Explicit reference to the enclosing fragment, used for its activity,
                        // setAnalysesDataV2 and its progress dialog from inside the anonymous
                        // handler.
                        BillAmiTab21Fragment attachedFragment = BillAmiTab21Fragment.this;
                        try {

                            // Unboxing a missing code throws NullPointerException, and a
                            // non-Integer code throws ClassCastException; the catch below takes
                            // either, and the dismiss after the try still runs.
                            if ((Integer) dataMap.get("code") == 1) {

                                analysesDataMap = (Map) dataMap.get("data");
                                // 判斷是否有資料
                                String rtnCode = (String) analysesDataMap.get("rtnCode");
                                // With rtnCode "9940" only nilm1_zone stays visible and
                                // setAnalysesDataV2 is not called, so the device rows are not
                                // filled from this response.
                                if ("9940".equals(rtnCode)) {
                                    nilm1_zone.setVisibility(View.VISIBLE);
                                    nilm2_zone.setVisibility(View.GONE);
                                    nilm3_zone.setVisibility(View.GONE);
                                } else {
                                    nilm1_zone.setVisibility(View.GONE);
                                    nilm3_zone.setVisibility(View.VISIBLE);
                                    // Runs for any other rtnCode, including a missing one, since
                                    // "9940".equals(null) is false; the device maps must then be
                                    // present or the rows get nulls.
                                    attachedFragment.setAnalysesDataV2();
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(attachedFragment.getActivity(),
                                        dataMap.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                        }
                        // Placed after the try so the spinner closes both after success and after
                        // an exception thrown inside it.
                        attachedFragment.progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Fills the six device rows from analysesDataMap. It must run only after getAnalysesData has
     * stored a response. A missing device map reaches ScreenSnippets.setTextFromMap as null.
     */
    private void setAnalysesDataV2() {
        // 排程時間
        period_textView = (TextView) root_View
                .findViewById(R.id.period_textView);
        // The rows use a fixed order: tlvData, rftData, wdpData, acdData, wmcData and otherData
        // fill rows 1 to 6, the same order in which onClick assigns tags to picker_btn1 to
        // picker_btn6.
        ScreenSnippets.setTextFromMap(analysesDataMap,"period",period_textView);
        kwh1_TextView = (TextView) root_View.findViewById(R.id.kwh1_TextView);
        picker1_text = (TextView) root_View.findViewById(R.id.picker1_text);
        // The cast requires each device value to be a HashMap; any other Map type throws
        // ClassCastException here, and setAnalysesDataV2 has no catch of its own.
        HashMap tlvData = (HashMap) analysesDataMap.get("tlvData");
        ScreenSnippets.setTextFromMap(tlvData,"deviceName",picker1_text);
        ScreenSnippets.setTextFromMap(tlvData,"totalKwh",kwh1_TextView);
        kwh2_TextView = (TextView) root_View.findViewById(R.id.kwh2_TextView);
        picker2_text = (TextView) root_View.findViewById(R.id.picker2_text);
        HashMap rftData = (HashMap) analysesDataMap.get("rftData");
        ScreenSnippets.setTextFromMap(rftData,"deviceName",picker2_text);
        ScreenSnippets.setTextFromMap(rftData,"totalKwh",kwh2_TextView);
        kwh3_TextView = (TextView) root_View.findViewById(R.id.kwh3_TextView);
        picker3_text = (TextView) root_View.findViewById(R.id.picker3_text);
        HashMap wdpData = (HashMap) analysesDataMap.get("wdpData");
        ScreenSnippets.setTextFromMap(wdpData,"deviceName",picker3_text);
        ScreenSnippets.setTextFromMap(wdpData,"totalKwh",kwh3_TextView);
        kwh4_TextView = (TextView) root_View.findViewById(R.id.kwh4_TextView);
        picker4_text = (TextView) root_View.findViewById(R.id.picker4_text);
        HashMap acdData = (HashMap) analysesDataMap.get("acdData");
        ScreenSnippets.setTextFromMap(acdData,"deviceName",picker4_text);
        ScreenSnippets.setTextFromMap(acdData,"totalKwh",kwh4_TextView);
        kwh5_TextView = (TextView) root_View.findViewById(R.id.kwh5_TextView);
        picker5_text = (TextView) root_View.findViewById(R.id.picker5_text);
        HashMap wmcData = (HashMap) analysesDataMap.get("wmcData");
        ScreenSnippets.setTextFromMap(wmcData,"deviceName",picker5_text);
        ScreenSnippets.setTextFromMap(wmcData,"totalKwh",kwh5_TextView);
        kwh6_TextView = (TextView) root_View.findViewById(R.id.kwh6_TextView);
        picker6_text = (TextView) root_View.findViewById(R.id.picker6_text);
        HashMap otherData = (HashMap) analysesDataMap.get("otherData");
        ScreenSnippets.setTextFromMap(otherData,"deviceName",picker6_text);
        ScreenSnippets.setTextFromMap(otherData,"totalKwh",kwh6_TextView);

        // Only picker_btn1 to picker_btn5 get this fragment as listener here. setOnClickListener
        // replaces any earlier listener, so repeated analyses responses do not stack handlers.
        View[] picker = {
                root_View.findViewById(R.id.picker_btn1),
                root_View.findViewById(R.id.picker_btn2),
                root_View.findViewById(R.id.picker_btn3),
                root_View.findViewById(R.id.picker_btn4),
                root_View.findViewById(R.id.picker_btn5)
        };
        for(int i = 0 ; i < picker.length ; i++){
            picker[i].setOnClickListener(this);
        }

        // Both buttons route through onClick: cancel_btn sends the unsubscribe request and
        // resend_btn opens the questionnaire with customNo.
        cancel_btn = (FrameLayout) root_View.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);
        resend_btn = (FrameLayout) root_View.findViewById(R.id.resend_btn);
        resend_btn.setOnClickListener(this);
    }

    /**
     * Builds a new non-cancelable dialog for the device map stored under htTag. It shows the
     * workday and holiday comparison texts with arrow icons and colours, the device icon, and one
     * row per suggestion line; only send_btn closes it.
     */
    public void showSuggestDialog(final String htTag) {
        final Dialog d = new Dialog(getActivity(), R.style.selectorDialog_v3);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_ami_nilm_view3_suggest_dialog);
        Window window = d.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.CENTER;
        window.setAttributes(wmlp);
        // The width is the screen width held by globalVariable minus 40dp converted to pixels, and
        // the height wraps the content; the window is centred by the gravity set just above.
        window.setLayout((int) globalVariable.screenWidth-globalVariable.dpToPx(getActivity(), 40),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Requires analysesDataMap to be set and to contain htTag with a suggestions map. All four
        // suggestion keys and deviceName must be present, since toString on a missing key throws
        // NullPointerException and this method has no catch.
        HashMap tlvData = (HashMap) analysesDataMap.get(htTag);
        HashMap suggestions = (HashMap) tlvData.get("suggestions");
        String workdaysComparPercent = suggestions.get("workdaysComparPercent").toString();
        String workdaysSuggestions = suggestions.get("workdaysSuggestions").toString();
        String holidaysComparPercent = suggestions.get("holidaysComparPercent").toString();
        String holidaysSuggestions = suggestions.get("holidaysSuggestions").toString();
        // These four views are stored in fields, so after each call the fields point at the views
        // of the dialog opened most recently; setPickerData writes to the same fields.
        holidaysComparPercent_TextView = (TextView) d
                .findViewById(R.id.holidaysComparPercent_TextView);
        workdaysComparPercent_TextView = (TextView) d
                .findViewById(R.id.workdaysComparPercent_TextView);
        holidaysComparPercent_icon = (View) d
                .findViewById(R.id.holidaysComparPercent_icon);
        workdaysComparPercent_icon = (View) d
                .findViewById(R.id.workdaysComparPercent_icon);
        suggestions_TextView = (TextView) d.findViewById(R.id.suggestions_TextView);
        String deviceName = tlvData.get("deviceName").toString();

        suggestions_TextView.setText(deviceName+"節電建議");
        suggestions_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        // An up arrow is chosen when the text contains 增加, otherwise a down arrow; the visibility
        // checks below can then hide the icon whichever arrow was set.
        workdaysComparPercent_icon
                .setBackgroundResource(workdaysComparPercent.contains("增加") ? R.drawable.icon_nilm_analyses_up_arrow
                        : R.drawable.icon_nilm_analyses_down_arrow);
        holidaysComparPercent_icon
                .setBackgroundResource(holidaysComparPercent.contains("增加") ? R.drawable.icon_nilm_analyses_up_arrow
                        : R.drawable.icon_nilm_analyses_down_arrow);
        // Example: a text containing 加減 hides the icon and is displayed as ±0度, a text containing
        // 無明顯 hides the icon but is displayed unchanged, and an empty text hides the icon and
        // shows nothing.
        boolean workdays_unvisible =
                workdaysComparPercent.equals("") || workdaysComparPercent.contains("加減") ||
                workdaysComparPercent.contains("無明顯");
        workdaysComparPercent_icon.setVisibility(workdays_unvisible ? View.GONE:View.VISIBLE);
        boolean holiday_unvisible =
                holidaysComparPercent.equals("") || holidaysComparPercent.contains("加減") ||
                holidaysComparPercent.contains("無明顯");
        holidaysComparPercent_icon.setVisibility(holiday_unvisible ? View.GONE:View.VISIBLE);
        workdaysComparPercent_TextView
                .setText(workdaysComparPercent.contains("加減") ? "±0度" : workdaysComparPercent);
        holidaysComparPercent_TextView
                .setText(holidaysComparPercent.contains("加減") ? "±0度" : holidaysComparPercent);
        // The colour follows the same 增加 test as the arrow: watermelon for a text containing it
        // and greenBlue for every other text, including the ±0度 replacement.
        workdaysComparPercent_TextView.setTextColor(getResources().getColor(
                workdaysComparPercent.contains("增加") ? R.color.text_watermelon
                        : R.color.text_greenBlue));
        holidaysComparPercent_TextView.setTextColor(getResources().getColor(
                holidaysComparPercent.contains("增加") ? R.color.text_watermelon
                        : R.color.text_greenBlue));
        ImageView nilm_device_image = (ImageView) d.findViewById(R.id.store_image);
        int device_image_id = R.drawable.icon_nilm_analyses_other_v2;
        // The icon depends on currentTag, not on htTag. onClick sets both to the same value before
        // calling; otherData, or any tag not listed here, keeps the default icon.
        if("acdData".equals(currentTag)){
            device_image_id = R.drawable.icon_nilm_analyses_ac_v2;
        }else if("wdpData".equals(currentTag)){
            device_image_id = R.drawable.icon_nilm_analyses_watermachine_v2;
        }else if("rftData".equals(currentTag)){
            device_image_id = R.drawable.icon_nilm_analyses_refrigerator_v2;
        }else if("wmcData".equals(currentTag)){
            device_image_id = R.drawable.icon_nilm_analyses_washingmachine_v2;
        }else if("tlvData".equals(currentTag)){
            device_image_id = R.drawable.icon_nilm_analyses_tv_v2;
        }
        nilm_device_image.setImageResource(device_image_id);
        // 推薦建議
        LinearLayout holidays_note_layout = (LinearLayout) d.findViewById(R.id.holidays_note_layout);
        holidays_note_layout.removeAllViews();
        if (!"".equals(holidaysSuggestions)) {
            // Lines split only on CRLF, so a text using a bare line feed stays one row. Example:
            // "1.A\r\n2.B" gives "1.A" and "2.B", and removing "1." and "2." leaves rows "A" and
            // "B".
            String[] holidaySuggArray = holidaysSuggestions.split("\r\n"); //假日 元件硬編碼
            for (int h = 0; h < holidaySuggArray.length; h++) {
                String ms = holidaySuggArray[h];
                String strNum = new StringBuilder().append((h + 1)).append(".").toString();
                // String.replace removes every occurrence of the marker in that line, not only a
                // leading one, and a line whose number does not match its position keeps its
                // number.
                ms = ms.replace(strNum, "");
                // Inflated with a null parent, so the row root's layout_ attributes are ignored
                // and the LinearLayout assigns default params when the row is added.
                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_nilm_note_view, null);
                TextView workdays_note_TextView = (TextView) view.findViewById(R.id.workdays_note_TextView);
                // Both lists use the same row layout and its workdays_note_TextView id; append
                // adds the line after any text the row layout already holds.
                workdays_note_TextView.append(ms);
                holidays_note_layout.addView(view);
            }
        }

        LinearLayout workdays_note_layout = (LinearLayout) d.findViewById(R.id.workdays_note_layout);
        workdays_note_layout.removeAllViews();
        if (!"".equals(workdaysSuggestions)) {
            String[] workdaySuggArray = workdaysSuggestions.split("\r\n"); // 工作日 元件硬編碼
            for (int w = 0; w < workdaySuggArray.length; w++) {
                String ms = workdaySuggArray[w];
                String strNum = new StringBuilder().append((w + 1)).append(".").toString();
                ms = ms.replace(strNum, "");
                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_nilm_note_view, null);
                TextView workdays_note_TextView = (TextView) view.findViewById(R.id.workdays_note_TextView);
                workdays_note_TextView.append(ms);
                workdays_note_layout.addView(view);
            }
        }
        FrameLayout send_btn = (FrameLayout) d.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This is the only way to close the dialog, because setCancelable(false) blocks
                // both the back key and taps outside the window.
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Builds the monthly comparison dialog from the data map of a getCPData response handled as
     * type "1": month title, accumKwh with its hint, the highest-use appliance, two proportional
     * bars for neiAccumKwh and accumKwh, and the knowledge list.
     */
    public void showCPDialog(HashMap<String, Object> dataResultMap) {
        final Dialog d = new Dialog(getActivity(), R.style.selectorDialog_v3);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_ami_nilm_view3_cp_dialog);
        Window window = d.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.CENTER;
        window.setAttributes(wmlp);

        window.setLayout((int) globalVariable.screenWidth - globalVariable.dpToPx(getActivity(), 40), ViewGroup.LayoutParams.WRAP_CONTENT);
        // monthlyData must contain yearMonthText, type, appKwhPercentText, highestApp, neiAccumKwh
        // and accumKwh. A missing key throws NullPointerException; because getCPData calls this
        // method inside its try, the system error dialog appears instead.
        final HashMap monthlyData = (HashMap) dataResultMap.get("monthlyData");
        final TextView kwhInfo_zone1_textView = (TextView) d.findViewById(R.id.kwhInfo_zone1_textView);
        final TextView kwhInfo_zone2_textView = (TextView) d.findViewById(R.id.kwhInfo_zone2_textView);
        TextView date_TextView = (TextView) d.findViewById(R.id.time2_TextView);
        TextView kwh_TextView = (TextView) d.findViewById(R.id.kwh_TextView);
        TextView compareHint_TextView = (TextView) d.findViewById(R.id.compareHint_TextView);
        TextView compareHint2_TextView = (TextView) d.findViewById(R.id.compareHint2_TextView);
        final RelativeLayout kwh_bg_zone1 = (RelativeLayout) d.findViewById(R.id.kwh_bg_zone1);
        final RelativeLayout kwh_bg_zone2 = (RelativeLayout) d.findViewById(R.id.kwh_bg_zone2);
        date_TextView.setText(monthlyData.get("yearMonthText").toString() + "家庭用電量");
        // setTextsFromMap receives key and view pairs: accumKwh goes to kwh_TextView and
        // compareHint to compareHint_TextView.
        ScreenSnippets.setTextsFromMap(monthlyData,"accumKwh",kwh_TextView,"compareHint",compareHint_TextView);
        String compareHint = monthlyData.get("type").toString();
        // type "1" colours the hint greenBlue; every other type, including a missing one already
        // rejected above, colours it watermelon.
        compareHint_TextView.setTextColor("1".equals(compareHint)?getResources().getColor(R.color.text_greenBlue):getResources().getColor(R.color.text_watermelon));
        TextView highestApp_TextView = (TextView) d.findViewById(R.id.highestApp_TextView);
        TextView highestAppKwh_TextView = (TextView) d.findViewById(R.id.highestAppKwh_TextView);
        TextView appKwhPercentText_TextView = (TextView) d.findViewById(R.id.appKwhPercentText_TextView);
        ScreenSnippets.setTextsFromMap(monthlyData,"highestAppText",highestApp_TextView,"highestAppKwh",highestAppKwh_TextView);
        appKwhPercentText_TextView.setText(monthlyData.get("appKwhPercentText").toString());

        // Double.parseDouble also takes a decimal such as "12.5". The float copies below are used
        // only for display and bar widths.
        final double neiAccumKwh = Double.parseDouble(monthlyData.get("neiAccumKwh").toString());
        // A non-numeric neiAccumKwh or accumKwh throws NumberFormatException here, ending the
        // method before d.show(), and getCPData's catch then shows the system error dialog.
        final double accumKwh = Double.parseDouble(monthlyData.get("accumKwh").toString());
        final float totoal1 = Float.valueOf(String.valueOf(monthlyData.get("neiAccumKwh").toString()));
        final float totoal2 = Float.valueOf(String.valueOf(monthlyData.get("accumKwh").toString()));
        // Shown with two decimals, rounded half up: 12.5 becomes "12.50" and 3 becomes "3.00";
        // toPlainString avoids exponent notation for large or tiny values.
        kwhInfo_zone1_textView.setText(new BigDecimal(totoal1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        kwhInfo_zone2_textView.setText(new BigDecimal(totoal2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // Bar rule: the larger of the two totals gets a full 160dp bar and the smaller a width
        // proportional to it, never below 45dp.
        final int minWidth = globalVariable.dpToPx(getActivity(), 45);
        // A tie goes to the else branch, where flo is 1, so both bars end up 160dp wide.
        if (totoal1 > totoal2) {
            // post defers the resize to the view's message queue, so it runs after this method,
            // including d.show(), has returned. The casts require both bars' parents to be
            // LinearLayouts.
            kwh_bg_zone2.post(new Runnable() {
                public void run() {
                    float flo = (totoal2 / totoal1);
                    float ww = globalVariable.dpToPx(getActivity(), 160);
                    float www = (ww * flo);
                    // Worked example at density 2: totoal1 200 and totoal2 50 give flo 0.25, ww
                    // 320px and www 80px; 80 is below minWidth, which is 90px, so the bar gets
                    // 90px.
                    int www_int = (int) www == minWidth || (int) www < minWidth ? minWidth : (int) www;
                    LinearLayout.LayoutParams paramsA = (LinearLayout.LayoutParams) kwh_bg_zone2.getLayoutParams();
                    paramsA.width = www_int;
                    kwh_bg_zone2.setLayoutParams(paramsA);
                    LinearLayout.LayoutParams paramsB = (LinearLayout.LayoutParams) kwh_bg_zone1.getLayoutParams();
                    paramsB.width = globalVariable.dpToPx(getActivity(), 160);
                    kwh_bg_zone1.setLayoutParams(paramsB);
                }
            });
        } else {
            kwh_bg_zone1.post(new Runnable() {
                public void run() {
                    // If both totals are 0 this branch divides 0 by 0; the float result is NaN,
                    // (int) NaN is 0, and the bar therefore takes minWidth.
                    float flo = (totoal1 / totoal2);
                    float ww = globalVariable.dpToPx(getActivity(), 160);
                    float www = (ww * flo);
                    int www_int = (int) www == minWidth || (int) www < minWidth ? minWidth : (int) www;
                    LinearLayout.LayoutParams paramsA = (LinearLayout.LayoutParams) kwh_bg_zone1.getLayoutParams();
                    paramsA.width = www_int;
                    kwh_bg_zone1.setLayoutParams(paramsA);
                    LinearLayout.LayoutParams paramsB = (LinearLayout.LayoutParams) kwh_bg_zone2.getLayoutParams();
                    paramsB.width = globalVariable.dpToPx(getActivity(), 160);
                    kwh_bg_zone2.setLayoutParams(paramsB);
                }
            });
        }
        // compareHint2 is visible only when neiAccumKwh exceeds accumKwh and type is not "1"; the
        // type checks run after the comparison, so they override it.
        if (neiAccumKwh > accumKwh) {
            compareHint2_TextView.setVisibility(View.VISIBLE);
        } else {
            compareHint2_TextView.setVisibility(View.GONE);
        }
        if ("1".equals(monthlyData.get("type").toString())) {
            compareHint2_TextView.setVisibility(View.GONE);
        }
        if ("1".equals(monthlyData.get("type").toString())) {
            compareHint2_TextView.setVisibility(View.GONE);
        }
        ImageView highestApp_Image = (ImageView) d.findViewById(R.id.highestApp_Image);
        String highestApp = monthlyData.get("highestApp").toString();
        int device_image_id = R.drawable.icon_nilm_analyses_other_v2;
        // The highestApp codes ac, kettle, fridge, washer and tv map to the same icons used for
        // device tags in showSuggestDialog; any other value keeps the default icon.
        if("ac".equals(highestApp)){
            device_image_id = R.drawable.icon_nilm_analyses_ac_v2;
        }else if("kettle".equals(highestApp)){
            device_image_id = R.drawable.icon_nilm_analyses_watermachine_v2;
        }else if("fridge".equals(highestApp)){
            device_image_id = R.drawable.icon_nilm_analyses_refrigerator_v2;
        }else if("washer".equals(highestApp)){
            device_image_id = R.drawable.icon_nilm_analyses_washingmachine_v2;
        }else if("tv".equals(highestApp)){
            device_image_id = R.drawable.icon_nilm_analyses_tv_v2;
        }
        highestApp_Image.setImageResource(device_image_id);
        // 推薦建議
        ArrayList knowledgeList = (ArrayList) dataResultMap.get("knowledgeList");
        setknowledgeList(d,knowledgeList);
        FrameLayout send_btn = (FrameLayout) d.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }
    /**
     * Fills the knowledge section of dialog d. A null or empty list hides knowledge_layout.
     * Otherwise each item gets its own row in list order, numbered "1.", "2.", and so on, with its
     * description beside the number.
     */
    private void setknowledgeList(Dialog d, ArrayList<Map<String, Object>> knowledgeList) {
        if(knowledgeList ==null || knowledgeList.size() == 0){
            LinearLayout knowledge_layout = (LinearLayout) d.findViewById(R.id.knowledge_layout);
            knowledge_layout.setVisibility(View.GONE);
        }else{
            LinearLayout knowledge_note_layout = (LinearLayout) d.findViewById(R.id.knowledge_note_layout);
            for(int j = 0 ; j < knowledgeList.size() ; j++){
                Map itemMap = (Map) knowledgeList.get(j);
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_nilm_knowledge, null);
                TextView nilm_title1_textView = (TextView) view.findViewById(R.id.title1_textView);
                TextView nilm_title2_textView = (TextView) view.findViewById(R.id.title2_textView);
                String title_inx = new StringBuilder().append((j + 1)).append(".").toString();
                nilm_title1_textView.setText(title_inx);
                // Each item must have a description, since toString on a missing value throws
                // NullPointerException; through showCPDialog that reaches getCPData's catch.
                nilm_title2_textView.setText(itemMap.get("description").toString());
                knowledge_note_layout.addView(view);
            }
        }
    }

    /**
     * Dispatches by view id. The device buttons record a tag in currentTag, and five of them open
     * its suggestion dialog; both questionnaire buttons start BillNilmQuestionnaireStep1Activity
     * with customNo; btn_go1 and btn_go2 request comparison data; info_btn shows the numbered
     * notes.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.picker_btn1:
                currentTag = "tlvData";
                showSuggestDialog(currentTag);
                break;
            case R.id.picker_btn2:
                currentTag = "rftData";
                showSuggestDialog(currentTag);
                break;
            case R.id.picker_btn3:
                currentTag = "wdpData";
                showSuggestDialog(currentTag);
                break;
            case R.id.picker_btn4:
                currentTag = "acdData";
                showSuggestDialog(currentTag);
                break;
            case R.id.picker_btn5:
                currentTag = "wmcData";
                showSuggestDialog(currentTag);
                break;
            // picker_btn6 records otherData as the current tag but opens no dialog.
            case R.id.picker_btn6:
                currentTag = "otherData";
                break;
            case R.id.resend_btn:
                intent = new Intent(getActivity(),
                        BillNilmQuestionnaireStep1Activity.class);
                intent.putExtra("customNo", customNo);
                startActivity(intent);
                break;
            case R.id.cancel_btn:
                // Sends the unsubscribe request at once, with no confirmation step before it.
                subscribe();
                break;
            case R.id.nilm_add_btn:
                intent = new Intent(getActivity(),
                        BillNilmQuestionnaireStep1Activity.class);
                intent.putExtra("customNo", customNo);
                startActivity(intent);
                break;
            case R.id.btn_go1:
                // Type "1" opens the comparison dialog; the isSwitch flag is read only in the type
                // "2" branch.
                getCPData("1", false);
                break;
            case R.id.btn_go2:
                // Type "2" with isSwitch true opens BillNilmDiscountActivity, but only when the
                // returned discount list is non-empty.
                getCPData("2", true);
                break;
            case R.id.info_btn:
                // The array must have at least four entries, since indexes 0 to 3 are read below;
                // fewer throw ArrayIndexOutOfBoundsException.
                String[] nilm_note = getResources().getStringArray(R.array.nilm_info_note);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
                // The dialog is created before the view is inflated. ScreenSnippets.setDialogContentThenFind receives both,
                // presumably to attach dialogView, and the ok button listener later dismisses this
                // same alertDialog.
                final AlertDialog alertDialog = ScreenSnippets.createAndShow(builder, false);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.layout_nilm_note_dialog, null);
                TextView title_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog, dialogView, R.id.title_textView);
                TextView note1_textView = (TextView) dialogView.findViewById(R.id.note1_textView);
                TextView note2_textView = (TextView) dialogView.findViewById(R.id.note2_textView);
                TextView note3_textView = (TextView) dialogView.findViewById(R.id.note3_textView);
                TextView note4_textView = (TextView) dialogView.findViewById(R.id.note4_textView);

                title_textView.setVisibility(View.GONE);

                SpannableStringBuilder builder1 = new SpannableStringBuilder();
                String ms1 = nilm_note[0];
                builder1.append(ms1);
                // The first note must contain this exact sentence. If indexOf returns -1, setSpan
                // receives a negative start and throws IndexOutOfBoundsException.
                String originMs1 = "本服務適用對象為住宅用戶，住宅用電分析結果僅供參考";
                int ssHead1 = ms1.indexOf(originMs1);
                int ssEnd1 = ssHead1 + originMs1.length();
                ForegroundColorSpan oSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
                // Each note gets an OrderSpan with its position, 1 to 4, and 10dp converted to
                // pixels, covering the whole text of that note.
                builder1.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10)),
                        0, ms1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                builder1.setSpan(oSpan1, ssHead1, ssEnd1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ScreenSnippets.setText(builder1,note1_textView);

                String ms2 = nilm_note[1];
                SpannableStringBuilder builder2 = ScreenSnippets.newSpannableBuilder(ms2);
                builder2.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10)),
                        0, ms2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ScreenSnippets.setText(builder2,note2_textView);

                String ms3 = nilm_note[2];
                SpannableStringBuilder builder3 = ScreenSnippets.newSpannableBuilder(ms3);
                builder3.setSpan(new OrderSpan(3, ImageTool.dip2px(getActivity(), 10)),
                        0, ms3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The link covers the first occurrence of 常見問答 in the third note, which must
                // contain it for the same reason as the first note's sentence.
                String os = "常見問答";
                int ss_href2 = ms3.indexOf(os);
                int es_href2 = ss_href2 + os.length();
                builder3.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Tapping the link opens AboutQAActivity and closes the info dialog, so
                        // returning from that activity does not show the notes again.
                        Intent intent = new Intent(getActivity(), AboutQAActivity.class);
                        startActivity(intent);
                        alertDialog.dismiss();
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // super applies the default link drawing, including the underline, and
                        // then only the colour is replaced with greenBlue.
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }
                }, ss_href2, es_href2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                note3_textView.setText(new SpannableString(builder3));
                // A ClickableSpan in a TextView receives taps only when LinkMovementMethod is set
                // as its movement method.
                note3_textView.setMovementMethod(LinkMovementMethod.getInstance());

                String ms4 = nilm_note[3];
                SpannableStringBuilder builder4 = ScreenSnippets.newSpannableBuilder(ms4);
                builder4.setSpan(new OrderSpan(4, ImageTool.dip2px(getActivity(), 10)),
                        0, ms4.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // The helper receives the fourth note, its view, dialogView and the ok_btn id; its
                // result is cast to the LinearLayout whose click listener closes the dialog.
                LinearLayout ok_btn = (LinearLayout) ScreenSnippets.setTextThenFind(builder4, note4_textView, dialogView, R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                break;
        }

    }

    /**
     * Posts electricNumber to member/nilm/subscribe/check. A code other than 1 shows the message
     * and the unsubscribed zone; code 1 with data passes the subscribe flag to checkOrderEdc,
     * which chooses the zone and further requests.
     */
    private void checkSubscribe() {
        HashMap<String, Object> request = ScreenSnippets.showThenNewParams(progress_dialog);
        ScreenSnippets.putThenNewRequest(request,"electricNumber",customNo)
                .execute("POST",
                "member/nilm/subscribe/check",
                globalVariable.getStringPreference("access_token", getActivity()),
                request,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> dataMap) {
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> dataMap) {
                        BillAmiTab21Fragment attachedFragment = BillAmiTab21Fragment.this;
                        try {
                            int resultCode = (Integer) dataMap.get("code");
                            if (resultCode != 1) {
                                // 連網成功但執行結果有異常 ***
                                globalVariable.showSimpleErrorDialog(attachedFragment.getActivity(),
                                        dataMap.get("message").toString());
                                nilm1_zone.setVisibility(View.GONE);
                                nilm3_zone.setVisibility(View.GONE);
                                nilm2_zone.setVisibility(View.VISIBLE);
                            } else {
                                // 執行完成 ***
                                if (dataMap.get("data").toString()
                                        .equals("null") == false) {
                                    Map iData = ((Map) dataMap
                                            .get("data"));
                                    // Both flags must be present Booleans; a missing one throws on
                                    // unboxing and reaches the catch before checkOrderEdc runs.
                                    boolean subscribe = (Boolean) iData
                                            .get("subscribe");
                                    boolean hasNewData = (Boolean) iData
                                            .get("hasNewData");
                                    checkOrderEdc(subscribe);
                                }
                            }
                        } catch (Exception e) {
                            // isAdded guards getActivity and getResources, because the response
                            // can arrive after the fragment has been detached from its activity.
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(attachedFragment.getActivity(),
                                        attachedFragment.getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            Log.getStackTraceString(e);
                        }
                        attachedFragment.progress_dialog.dismiss();
                    }
                });
    }

    // Shows the suggestion data of one device in the root layout
    private void setPickerData(String htTag) {
        // Reads the same four suggestion keys as showSuggestDialog but adds the note rows to
        // root_View. The comparison text and icon fields it updates are those last assigned by
        // showSuggestDialog, so they are null until a dialog has been opened.
        HashMap suggestions = (HashMap) ((HashMap) analysesDataMap.get(htTag)).get("suggestions");
        String workdaysComparPercent = suggestions.get("workdaysComparPercent").toString();
        String workdaysSuggestions = suggestions.get("workdaysSuggestions").toString();
        String holidaysComparPercent = suggestions.get("holidaysComparPercent").toString();
        String holidaysSuggestions = suggestions.get("holidaysSuggestions").toString();
        workdaysComparPercent_icon
                .setBackgroundResource(workdaysComparPercent.contains("增加") ? R.drawable.icon_nilm_analyses_up_arrow
                        : R.drawable.icon_nilm_analyses_down_arrow);
        holidaysComparPercent_icon
                .setBackgroundResource(holidaysComparPercent.contains("增加") ? R.drawable.icon_nilm_analyses_up_arrow
                        : R.drawable.icon_nilm_analyses_down_arrow);
        boolean workdays_unvisible =
                workdaysComparPercent.equals("") || workdaysComparPercent.contains("加減") ||
                workdaysComparPercent.contains("無明顯");
        workdaysComparPercent_icon.setVisibility(workdays_unvisible ? View.GONE:View.VISIBLE);
        boolean holiday_unvisible =
                holidaysComparPercent.equals("") || holidaysComparPercent.contains("加減") ||
                holidaysComparPercent.contains("無明顯");
        holidaysComparPercent_icon.setVisibility(holiday_unvisible ? View.GONE:View.VISIBLE);
        workdaysComparPercent_TextView
                .setText(workdaysComparPercent.contains("加減") ? "±0度" : workdaysComparPercent);
        holidaysComparPercent_TextView
                .setText(holidaysComparPercent.contains("加減") ? "±0度" : holidaysComparPercent);
        workdaysComparPercent_TextView.setTextColor(getResources().getColor(
                workdaysComparPercent.contains("增加") ? R.color.text_watermelon
                        : R.color.text_greenBlue));
        holidaysComparPercent_TextView.setTextColor(getResources().getColor(
                holidaysComparPercent.contains("增加") ? R.color.text_watermelon
                        : R.color.text_greenBlue));
        LinearLayout holidays_note_layout = (LinearLayout) root_View.findViewById(R.id.holidays_note_layout);
        // These layouts belong to the fragment view and keep their rows between calls, so
        // removeAllViews clears the previous device's rows before the new ones are added.
        holidays_note_layout.removeAllViews();
        if (!"".equals(holidaysSuggestions)) {
            String[] holidaySuggArray = holidaysSuggestions.split("\r\n");
            for (int h = 0; h < holidaySuggArray.length; h++) {
                String ms = holidaySuggArray[h];
                String strNum = new StringBuilder().append((h + 1)).append(".").toString();
                ms = ms.replace(strNum, "");
                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_nilm_note_view, null);
                TextView workdays_note_TextView = (TextView) view.findViewById(R.id.workdays_note_TextView);
                workdays_note_TextView.append(ms);
                holidays_note_layout.addView(view);
            }
        }

        LinearLayout workdays_note_layout = (LinearLayout) root_View.findViewById(R.id.workdays_note_layout);
        workdays_note_layout.removeAllViews();
        if (!"".equals(workdaysSuggestions)) {
            String[] workdaySuggArray = workdaysSuggestions.split("\r\n");
            for (int w = 0; w < workdaySuggArray.length; w++) {
                String ms = workdaySuggArray[w];
                String strNum = new StringBuilder().append((w + 1)).append(".").toString();
                ms = ms.replace(strNum, "");
                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_nilm_note_view, null);
                TextView workdays_note_TextView = (TextView) view.findViewById(R.id.workdays_note_TextView);
                workdays_note_TextView.append(ms);
                workdays_note_layout.addView(view);
            }
        }
    }

    /**
     * Resets all six device pickers to the unselected look: white circle background with 20dp
     * padding on every side, dark label text, and hidden plus buttons.
     */
    private void setPickerBtn(String exceptTag) {
        int p = ImageTool.dip2px(getActivity(), 20);

        View[] imageView = {
                root_View.findViewById(R.id.picker_imageView),
                root_View.findViewById(R.id.picker2_imageView),
                root_View.findViewById(R.id.picker3_imageView),
                root_View.findViewById(R.id.picker4_imageView),
                root_View.findViewById(R.id.picker5_imageView),
                root_View.findViewById(R.id.picker6_imageView)
        };
        for (View imageView1 : imageView) {
            imageView1.setBackgroundResource(R.drawable.apply_white_circle);
            imageView1.setPadding(p, p, p, p);
        }
        TextView[] picker_text = {
                (TextView) root_View.findViewById(R.id.picker_text),
                (TextView) root_View.findViewById(R.id.picker2_text),
                (TextView) root_View.findViewById(R.id.picker3_text),
                (TextView) root_View.findViewById(R.id.picker4_text),
                (TextView) root_View.findViewById(R.id.picker5_text),
                (TextView) root_View.findViewById(R.id.picker6_text),
        };
        for (TextView picker_text1 : picker_text) {
            picker_text1.setTextColor(getResources().getColor(R.color.text_dark));
        }
        View[] plus = {
                root_View.findViewById(R.id.plus_btn),
                root_View.findViewById(R.id.plus_btn2),
                root_View.findViewById(R.id.plus_btn3),
                root_View.findViewById(R.id.plus_btn4),
                root_View.findViewById(R.id.plus_btn5),
                root_View.findViewById(R.id.plus_btn6),
        };
        for (View plus1 : plus) {
            // INVISIBLE hides the plus buttons but keeps their space in the layout, so the pickers
            // do not shift.
            plus1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posts electricNumber to member/nilm/getData. type "1" opens showCPDialog with the data map.
     * Any other type shows or hides btn_go2_zone by discountList and, if isSwitch is true and the
     * list is non-empty, starts BillNilmDiscountActivity with the whole map.
     */
    private void getCPData(String type, final boolean isSwitch) {
        HashMap<String, Object> request = ScreenSnippets.showThenNewParams(progress_dialog);
        // Copied into a final local so the anonymous handler can read it when the response
        // arrives.
        final String _type = type;
        ScreenSnippets.putThenNewRequest(request,"electricNumber",customNo)
                .execute("POST",
                "member/nilm/getData",
                globalVariable.getStringPreference("access_token", getActivity()),
                request,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> dataMap) {
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> dataMap) {
                        BillAmiTab21Fragment attachedFragment = BillAmiTab21Fragment.this;
                        try {
                            int resultCode = (Integer) dataMap.get("code");
                            if (resultCode != 1) {
                                // 連網成功但執行結果有異常 ***
                                globalVariable.showSimpleErrorDialog(attachedFragment.getActivity(),
                                        dataMap.get("message").toString());
                            } else {
                                // 執行完成 ***
                                if (dataMap.get("data").toString()
                                        .equals("null") == false) {
                                    HashMap dataResultMap =
                                            (HashMap) dataMap
                                                    .get("data");
                                    if ("1".equals(_type)) {
                                        showCPDialog(dataResultMap);
                                    } else {
                                        // discountList must be present; a null list throws
                                        // NullPointerException on size() and reaches the catch,
                                        // which leaves btn_go2_zone unchanged.
                                        ArrayList discountList = (ArrayList) dataResultMap.get("discountList");
                                        if (discountList.size() != 0) {
                                            btn_go2_zone.setVisibility(View.VISIBLE);
                                            if (isSwitch) {
                                                Intent intent = new Intent(getActivity(),
                                                        BillNilmDiscountActivity.class);
                                                intent.putExtra("customNo", customNo);
                                                // The HashMap goes in as a Serializable extra, so
                                                // every value in it must itself be serializable when
                                                // the intent is sent.
                                                intent.putExtra("dataResultMap", dataResultMap);
                                                startActivity(intent);
                                            }
                                        } else {
                                            btn_go2_zone.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(attachedFragment.getActivity(),
                                        attachedFragment.getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            Log.getStackTraceString(e);
                        }
                        attachedFragment.progress_dialog.dismiss();
                    }
                });
    }

    /**
     * API:member/nilm/subscribe
     * 取消訂閱住宅用電分析
     */
    private void subscribe() {
        HashMap<String, Object> request = ScreenSnippets.showThenNewParams(progress_dialog);
        request.put("electricNumber",customNo);
        // subscribe false sent with electricNumber is the request body for this endpoint; on
        // success the fragment switches to the unsubscribed zone.
        request.put("subscribe",false);
        new RequestTask().execute("POST",
                "member/nilm/subscribe",
                globalVariable.getStringPreference("access_token", getActivity()),
                request,
                getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> dataMap) {
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> dataMap) {
                        BillAmiTab21Fragment attachedFragment = BillAmiTab21Fragment.this;
                        try {
                            // On code 1 the unsubscribed zone is shown and a non-cancelable
                            // confirmation appears; its button dismisses the dialog and calls
                            // globalVariable.finishAllActivitiesV.
                            if ((Integer) dataMap.get("code") == 1) {
                                nilm1_zone.setVisibility(View.GONE);
                                nilm2_zone.setVisibility(View.VISIBLE);
                                nilm3_zone.setVisibility(View.GONE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
                                final AlertDialog alertDialog = builder.create();
                                alertDialog.setCancelable(false);
                                alertDialog.show();

                                LayoutInflater inflater = getActivity().getLayoutInflater();
                                final View dialogView = inflater.inflate(R.layout.layout_new_error_dialog, null);
                                // Set after show(), because the AlertDialog installs its own
                                // content on first show and would otherwise replace this custom
                                // view.
                                alertDialog.getWindow().setContentView(dialogView);
                                final TextView title_textView = (TextView) dialogView.findViewById(R.id.title_textView);
                                TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
                                TextView window_btn_name = (TextView) dialogView.findViewById(R.id.ok_textView);
                                title_textView.setText("取消訂閱成功");
                                title_textView.setVisibility(View.VISIBLE);
                                msg_textView.setText("您已取消訂閱用電分析！");
                                window_btn_name.setText("我知道了");

                                LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                                ok_btn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        globalVariable.finishAllActivitiesV();
                                    }
                                });
                            } else {
                                // 連網成功但執行結果有異常 ***
                                globalVariable.showSimpleErrorDialog(attachedFragment.getActivity(),
                                        dataMap.get("message").toString());
                            }
                        } catch (Exception e) {
                        }
                        // Any exception inside the try, including a missing code, is ignored, but
                        // this dismiss still runs after it.
                        attachedFragment.progress_dialog.dismiss();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the questionnaire or discount activity checks
        // the subscription again and refreshes the zones.
        checkSubscribe();
    }
    /**
     * Static entry points that run the private checkOrderEdc and setAnalysesDataV2 on a given
     * fragment; the same preconditions apply, such as analysesDataMap being set before the rows
     * are filled.
     */
    public static void applyOrderEdc(BillAmiTab21Fragment attachedFragment ,boolean orderStatus){
        attachedFragment.checkOrderEdc(orderStatus);
    }
    public static void applyAnalysesData(BillAmiTab21Fragment attachedFragment){
        attachedFragment.setAnalysesDataV2();
    }
    /**
     * true shows nilm1_zone and starts two requests: analyses, and comparison type "2" without
     * switching, which only sets btn_go2_zone. false shows nilm2_zone and registers the add button
     * again, which replaces the listener set in declare().
     */
    private void checkOrderEdc(boolean orderStatus){
        if(orderStatus){
            nilm1_zone.setVisibility(View.VISIBLE);
            nilm2_zone.setVisibility(View.GONE);
            nilm3_zone.setVisibility(View.GONE);
            getAnalysesData();
            getCPData("2", false);
        }else{
            nilm1_zone.setVisibility(View.GONE);
            nilm2_zone.setVisibility(View.VISIBLE);
            nilm3_zone.setVisibility(View.GONE);
            nilm_add_btn = (Button) root_View.findViewById(R.id.nilm_add_btn);
            nilm_add_btn.setOnClickListener(this);
        }
    }
    /**
     * A null argument keeps the current customNo; the subscription check runs in both cases.
     */
    public void loadNilmData(String customNo){
        if(customNo != null){
            this.customNo = customNo;
        }
        checkSubscribe();
    }
}
