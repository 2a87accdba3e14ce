/*
 * Shows one customer's unbilled electricity usage and a prepaid trial calculator in two switchable
 * tabs. After the views are bound, the fragment posts the customer number to the unbilled-data
 * endpoint. A successful reply fills in the period, amount, reading dates and bill rows, then
 * starts a second request whose last paid total sets the width of a comparison bar. The calculator
 * tab watches its fee and day fields and, once the soft keyboard is hidden, posts the entered
 * value to the trial endpoint and shows the estimate. The unbilled-data load and the trial
 * calculation share the isRequesting and reloadPending flags, so an unbilled-data load asked for
 * while either is in flight is deferred and replayed once it finishes.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

/**
 * 未抄表資料詢問
 */
public class AmiUnbillFragment extends Fragment implements View.OnClickListener, TextWatcher {
    public static final String TAG = "R5";
    public View rootView;
    /**
     * The application context cast to GlobalVariable. It supplies the progress and error dialogs,
     * stored preferences such as the access token, screen metrics and the keyboard check.
     */
    public GlobalVariable globalVariable;
    /**
     * Shown during the bills request and the trial calculation. The unbilled-data load uses
     * waitDialog instead, so both dialogs can be open at the same time.
     */
    public Dialog loadingDialog;
    public Dialog waitDialog;
    public ImageView infoBtn;
    public LinearLayout otherIndex0Btn;
    public LinearLayout otherIndex2Btn;
    public View zone1;
    public View zone2;
    public FrameLayout tabBtn1;
    public FrameLayout tabBtn2;
    public TextView tabTextView1;
    public TextView tabTextView2;
    public ImageView tabIcon1;
    public ImageView tabIcon2;
    public View tabBg1;
    public View tabBg2;

    /**
     * Holds 1 or 2, set by the tab clicks to match whichever of zone1 and zone2 is visible.
     */
    public int currentTab = 1;

    /**
     * Taken from the "customNo" argument and replaced by any non-null value passed to
     * loadUnbillData. Every request sends the current value.
     */
    public String customNo;

    public boolean inputFlag = false;
    /**
     * True while an unbilled-data load or a trial calculation is in flight. The layout listener
     * starts no trial while it is set, and loadUnbillData defers instead of sending a second
     * request.
     */
    public boolean isRequesting = false;
    /**
     * Set when loadUnbillData is called during a request, and consumed once by finishRequest.
     * Several overlapping calls therefore collapse into a single reload that uses the last stored
     * customNo.
     */
    private boolean reloadPending = false;
    /**
     * Holds "fee", "day" or "". afterTextChanged sets it and every trial attempt clears it. A
     * non-empty value means a trial is waiting for the keyboard to close.
     */
    public String inputType = "";

    /**
     * The data map from the last successful unbilled-data reply. It is null until then, so the
     * meter buttons do nothing before the first success. A failed load leaves the previous map in
     * place.
     */
    public HashMap amiData;

    //未抄電費
    public LinearLayout billLayout;
    public TextView unbillFee1Text;
    public TextView unbillFee2Text;
    public TextView unbillFee00Text;
    public TextView unbillFee01Text;
    public TextView unbillFee02Text;
    public TextView barFee1Text;
    public TextView barFee2Text;
    public FrameLayout prepaidBtn;

    //預收試算
    public TextView hint0TextView;
    public TextView hint1TextView;
    public TextView hint2TextView;
    public TextView prepaidTextView;
    public TextView feeRateNote1TextView;
    public TextView feeRateNote2TextView;
    public LinearLayout feeZone;
    public LinearLayout dayZone;
    public LinearLayout finalZone;
    public TextView noteTitleTextView;
    public EditText finalEditText;
    public EditText feeEditText;
    public EditText dayEditText;
    public EditText resultEditText;
    public TextView resultTextView;
    public TextView resultUnitTextView;
    public RadioGroup feeTypeGroup;
    public RadioButton feeTypeRadio;
    public RadioButton dayTypeRadio;

    public List itemList = new ArrayList();

    /**
     * Kept in a field so that onDestroyView can pass the same listener instance to
     * removeOnGlobalLayoutListener.
     */
    public ViewTreeObserver.OnGlobalLayoutListener inputWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_ami_tab3_v3, container, false);

        // Must run after rootView is assigned, because every view lookup goes through it. It also
        // starts the first unbilled-data request.
        initViews();
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-未出帳用電量");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews()
    {
        // The cast requires the app's Application class to be GlobalVariable, and it fails
        // otherwise.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);
        waitDialog = globalVariable.createProgressDialogWithText(getActivity(), waitDialog);

        //取得傳來的客號
        if(getArguments() != null) {
            customNo = getArguments().getString("customNo");
        }

        infoBtn = rootView.findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        otherIndex0Btn = rootView.findViewById(R.id.otherIndex0_btn);
        otherIndex0Btn.setOnClickListener(this);
        otherIndex2Btn = rootView.findViewById(R.id.otherIndex2_btn);
        otherIndex2Btn.setOnClickListener(this);

        // Fills each note TextView from the string array and then hides it. The same array also
        // feeds the info dialog.
        setNoteSpans(R.array.ami_unbill_info_note);

        //未抄電量
        initBillViews();

        zone1 = rootView.findViewById(R.id.zone1);
        zone2 = rootView.findViewById(R.id.zone2);
        tabBtn1 = (FrameLayout) rootView.findViewById(R.id.tab_btn1);
        tabBtn2 = (FrameLayout) rootView.findViewById(R.id.tab_btn2);
        tabBtn1.setOnClickListener(this);
        tabBtn2.setOnClickListener(this);
        tabTextView1 = (TextView) rootView.findViewById(R.id.tab_textView1);
        tabTextView2 = (TextView) rootView.findViewById(R.id.tab_textView2);
        tabIcon1 = (ImageView) rootView.findViewById(R.id.tab_icon1);
        tabIcon2 = (ImageView) rootView.findViewById(R.id.tab_icon2);
        tabBg1 = (View) rootView.findViewById(R.id.tab_bg1);
        tabBg2 = (View) rootView.findViewById(R.id.tab_bg2);

        //預收試算
        initCalcViews();

        //取得未抄資料
        loadUnbillData(null);
    }

    /**
     * 顯示本次電費帳單
     * @param map
     */
    private void showBillItems(Map map)
    {
        // Expects a "paymentInfo" map that holds a "bills" list. If either is missing, the
        // exception reaches the try block in the unbilled-data handler, which shows the generic
        // error dialog.
        Map paymentInfoMap = (Map) map.get("paymentInfo");
        ArrayList billDataList = (ArrayList) paymentInfoMap.get("bills");

        //先清空
        billLayout.removeAllViews();

        for(int x = 0; x < billDataList.size(); x++) {
            Map billDataMap = (Map) billDataList.get(x);

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_payment_prepaid_bill_item_v3, null);
            //分隔線
            View lineLayout = (View) view.findViewById(R.id.line_layout);
            // The last row hides its divider. With a single bill, that one row has no divider.
            if(x == billDataList.size() - 1) {
                lineLayout.setVisibility(View.GONE);
            }

            TextView fee1Text = (TextView) view.findViewById(R.id.fee1_text);
            // chargeDate is split as three characters, then two. For example, "11203" becomes
            // "112/03". A string shorter than five characters throws.
            String yyymm = billDataMap.get("chargeDate").toString();
            fee1Text.setText(yyymm.substring(0, 3) + "/" + yyymm.substring(3, 5));

            TextView fee2Text = (TextView) view.findViewById(R.id.fee2_text);
            fee2Text.setText(billDataMap.get("typeText").toString());

            TextView fee3Text = (TextView) view.findViewById(R.id.fee3_text);
            fee3Text.setText(billDataMap.get("amountText").toString() + "元");

            TextView fee4Text = (TextView) view.findViewById(R.id.fee4_text);
            fee4Text.setText(billDataMap.get("kwh").toString() + "度");

            LinearLayout info5Zone = (LinearLayout) view.findViewById(R.id.info5_zone);
            info5Zone.setVisibility(View.VISIBLE);
            // The status comes from paymentInfo rather than from the bill, so every row shows the
            // same status text and colour.
            String status = String.valueOf(paymentInfoMap.get("status"));
            TextView fee5Text = (TextView) view.findViewById(R.id.fee5_text);
            fee5Text.setText(status);
            // Only the exact text "未繳" is shown in orange. Any other status, including "null", is
            // shown in black.
            if("未繳".equals(status)) {
                fee5Text.setTextColor(getActivity().getResources().getColor(R.color.text_orange));
            }else {
                fee5Text.setTextColor(getActivity().getResources().getColor(R.color.Black));
            }

            TextView fee6Text = (TextView) view.findViewById(R.id.fee6_text);
            fee6Text.setText("");
            billLayout.addView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(inputWatcher);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // A single watcher serves three fields. It tells them apart by comparing the Editable's
        // hashCode with the hashCode of each field's current text.
        if(editable.hashCode() == feeEditText.getText().hashCode()) {
            //反灌估算用電電費
            finalEditText.setText(feeEditText.getText());
            // Marks a fee trial as pending. The layout listener sends it as type "1" once the
            // keyboard is hidden.
            inputType = "fee";
        }else if(editable.hashCode() == dayEditText.getText().hashCode()) {
            // Marks a day trial as pending. It is sent as type "2" and does not touch
            // finalEditText.
            inputType = "day";
        }else if(editable.hashCode() == finalEditText.getText().hashCode()) {

        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.otherIndex0_btn:
                // The meter dialogs read lists from amiData, so they stay inert until a load has
                // succeeded.
                if(amiData == null) {
                    return;
                }
                // otherIndex0 shows "lastMeterNumberList" and otherIndex2 shows "meterNumberList".
                // Both open the same dialog layout.
                ArrayList lastMeterNumberList = (ArrayList)amiData.get("lastMeterNumberList");
                showMeterDialog(lastMeterNumberList);
                break;
            case R.id.otherIndex2_btn:
                if(amiData == null) {
                    return;
                }
                ArrayList meterNumberList = (ArrayList)amiData.get("meterNumberList");
                showMeterDialog(meterNumberList);
                break;
            case R.id.info_btn:
                // Indices 0 to 2 are read, so the array needs at least three entries.
                String[] note = getResources().getStringArray(R.array.ami_unbill_info_note);
                final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                dialog.setCancelable(false);//不可以用「Back鍵」取消
                // The dialog is shown before its window content is set, so the inflated layout
                // takes the place of the default AlertDialog content.
                dialog.show();
                View errorView = getActivity().getLayoutInflater().inflate(R.layout.layout_ami_note_dialog_v3, null);
                dialog.getWindow().setContentView(errorView);
                TextView note1TextView = (TextView) errorView.findViewById(R.id.note1_textView);
                TextView note2TextView = (TextView) errorView.findViewById(R.id.note2_textView);
                TextView note3TextView = (TextView) errorView.findViewById(R.id.note3_textView);


                SpannableStringBuilder stNote = new SpannableStringBuilder();
                String newString1 = note[0];
                stNote.append(newString1);
                // Each note gets an OrderSpan built from its 1-based position and 10dp converted
                // to pixels. The span covers the whole string.
                OrderSpan color1 = new OrderSpan(1, ImageTool.dip2px(getActivity(), 10));
                stNote.setSpan(color1, 0, newString1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                SpannableString newSpannableString1 = new SpannableString(stNote);
                note1TextView.setText(newSpannableString1);

                newString1 = note[1];
                stNote = new SpannableStringBuilder();
                stNote.append(newString1);
                OrderSpan color2 = new OrderSpan(2, ImageTool.dip2px(getActivity(), 10));
                stNote.setSpan(color2, 0, newString1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                newSpannableString1 = new SpannableString(stNote);
                note2TextView.setText(newSpannableString1);

                newString1 = note[2];
                stNote = new SpannableStringBuilder();
                stNote.append(newString1);
                OrderSpan color3 = new OrderSpan(3, ImageTool.dip2px(getActivity(), 10));
                stNote.setSpan(color3, 0, newString1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                newSpannableString1 = new SpannableString(stNote);
                note3TextView.setText(newSpannableString1);

                LinearLayout okBtn = (LinearLayout) errorView.findViewById(R.id.ok_btn);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.rb_typeFee:
                // In fee mode the result is a number of days, because a type "1" trial fills in
                // estimateUseDay.
                resultTextView.setText("試算結果");
                resultUnitTextView.setText("天");
                feeZone.setVisibility(View.VISIBLE);
                dayZone.setVisibility(View.GONE);

                // Clearing dayEditText runs afterTextChanged, which sets inputType to "day". The
                // next trial attempt then sees an empty value, returns early and clears inputType.
                dayEditText.setText("");
                hint1TextView.setVisibility(View.GONE);
                hint2TextView.setVisibility(View.GONE);
                resultEditText.setText("");
                resultEditText.setHint("");
                finalEditText.setText("");

                feeRateNote1TextView.setVisibility(View.VISIBLE);
                feeRateNote2TextView.setVisibility(View.GONE);
                break;
            case R.id.rb_typeDay:
                resultTextView.setText("試算結果");
                // In day mode the result is an amount, because a type "2" trial fills in
                // estimatePrepaid.
                resultUnitTextView.setText("元");
                dayZone.setVisibility(View.VISIBLE);
                feeZone.setVisibility(View.GONE);

                // Clearing feeEditText sets inputType to "fee" and copies the empty text into
                // finalEditText, which is cleared again two lines below.
                feeEditText.setText("");
                hint1TextView.setVisibility(View.GONE);
                hint2TextView.setVisibility(View.GONE);
                resultEditText.setText("");
                resultEditText.setHint("");
                finalEditText.setText("");

                feeRateNote1TextView.setVisibility(View.GONE);
                feeRateNote2TextView.setVisibility(View.VISIBLE);
                break;
            case R.id.tab_btn1:
                // Removing tab 1's own listener makes a second tap on the active tab do nothing.
                // Tab 2's listener is set again so that switching back still works.
                currentTab = 1;
                tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                tabBtn1.setOnClickListener(null);
                tabBtn2.setOnClickListener(this);
                zone1.setVisibility(View.VISIBLE);
                zone2.setVisibility(View.GONE);
                break;
            case R.id.tab_btn2:
                // Mirrors tab 1: it highlights tab 2, disables its own listener and restores tab
                // 1's listener.
                currentTab = 2;
                tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabBtn2.setOnClickListener(null);
                tabBtn1.setOnClickListener(this);
                zone2.setVisibility(View.VISIBLE);
                zone1.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化未抄電量項目
     */
    public void initBillViews()
    {
        // The container that showBillItems empties and refills with one row per bill.
        billLayout = (LinearLayout) rootView.findViewById(R.id.bill_layout);

        //估算電量
        unbillFee1Text = (TextView) rootView.findViewById(R.id.unbill_fee1_txt);
        unbillFee2Text = (TextView) rootView.findViewById(R.id.unbill_fee2_txt);

        unbillFee00Text = (TextView) rootView.findViewById(R.id.unbill_fee00_txt);
        unbillFee01Text = (TextView) rootView.findViewById(R.id.unbill_fee01_txt);
        unbillFee02Text = (TextView) rootView.findViewById(R.id.unbill_fee02_txt);

        //最近期已繳電費
        barFee1Text = (TextView) rootView.findViewById(R.id.barfee1_text);
        barFee2Text = (TextView) rootView.findViewById(R.id.barfee2_text);

        //預收試算
        prepaidBtn = (FrameLayout)  rootView.findViewById(R.id.prepaid_btn);
        prepaidBtn.setOnClickListener(this);
    }

    /**
     * 顯示未抄電量
     * @param map
     */
    public final void showUnbillDetail(Map map)
    {
        // String.valueOf turns missing keys into the text "null", which is then displayed as it
        // stands.
        TextView periodText = (TextView) rootView.findViewById(R.id.period_textView);

        //計費期間
        String startDate = String.valueOf(map.get("startDateText"));
        String endDate = String.valueOf(map.get("endDateText"));
        String totalAmount = String.valueOf(map.get("totalAmount"));
        String finalKwh = String.valueOf(map.get("finalKwh"));
        String lastReadDate = String.valueOf(map.get("lastReadDateText"));
        String nextReadingDate = String.valueOf(map.get("nextReadingDateText"));
        String readingDate = String.valueOf(map.get("readingDateText"));

        periodText.setText(startDate + "~" + endDate);
        unbillFee1Text.setText(totalAmount);
        unbillFee2Text.setText(finalKwh);

        unbillFee00Text.setText(lastReadDate);
        unbillFee01Text.setText(nextReadingDate);
        unbillFee02Text.setText(readingDate);

        // If the bill list cannot be built, the exception stops this method before
        // loadBillsForTotal, so the bar is not updated.
        showBillItems(map);

        //漸層跑條
        loadBillsForTotal(totalAmount);
    }

    /**
     * 取得已繳電費
     */
    public final void loadBillsForTotal(String totalAmount)
    {
        loadingDialog.show();

        // The bills request sends the device id along with the customer number.
        HashMap params = new HashMap();
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", customNo);
        new RequestTask().execute("POST", "api/home/bills", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    // The code is unboxed from the reply. A missing code throws, and the catch
                    // block handles it like an error reply.
                    if((Integer)response.get("code") == 1) {
                        Map dataList = (Map) response.get("data");
                        String lastTotalAmount = dataList.get("lastTotalAmount").toString();

                        barFee1Text.setText("" + totalAmount);
                        barFee2Text.setText("" + lastTotalAmount);

                        // The bar width becomes the current amount divided by the last paid total,
                        // times the available width.
                        updateNowBar(totalAmount, lastTotalAmount);

                    }else {
                        barFee2Text.setText("");

                        // With "0" over "100" the ratio is zero, so the bar shrinks to zero width.
                        updateNowBar("0", "100");
                    }
                }catch (Exception e) {
                    barFee2Text.setText("");

                    updateNowBar("0", "100");
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                // On timeout only the dialog is closed. The bar and both text fields keep their
                // earlier values.
                loadingDialog.dismiss();
            }
        });
    }


    /**
     * Called by the AMI host when another electricity number is picked: reloads this tab for it.
     */
    public void updateCustomNo(String customNo) {
        loadUnbillData(customNo);
    }

    /**
     * isRequesting is cleared before the replay so the replayed load is not deferred again.
     * reloadPending is cleared first so it runs only once. Trial calculations end here too, so a
     * load deferred during a trial runs afterwards.
     */
    private void finishRequest() {
        isRequesting = false;
        if(reloadPending) {
            reloadPending = false;
            loadUnbillData(null);
        }
    }

    /**
     * 取得未抄電量
     */
    public void loadUnbillData(String _customNo) {
        // A null argument keeps the current customNo.
        if(_customNo != null) {
            customNo = _customNo;
        }

        // A request that overlaps another is deferred. A customNo passed in is stored first, and
        // the load runs once the request in flight finishes.
        if(isRequesting) {
            reloadPending = true;
            return;
        }

        // Set before the dialog and the request so that any call arriving before the reply is
        // deferred.
        isRequesting = true;

        waitDialog.show();

        HashMap params = new HashMap();
        params.put("customNo", "" + customNo);
        // Sent as a Boolean false, not as text.
        params.put("forPrepaid", false);

        new RequestTask().execute("POST", "applyCase/amiUnbillData", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    if((Integer)response.get("code") == 1) {
                        // A code-1 reply whose data prints as "null" leaves the screen and amiData
                        // unchanged.
                        if (!response.get("data").toString().equals("null")) {
                            HashMap dataMap = (HashMap) response.get("data");

                            //顯示帳單資料
                            showUnbillDetail(dataMap);
                            amiData = dataMap;
                        }
                    }else {
                        //有redMsg就加紅文字顯示
                        if(response.containsKey("data") && response.get("data").toString().contains("redMsg")) {
                            HashMap hashData = (HashMap) response.get("data");
                            String redMsg = hashData.get("redMsg").toString();
                            String message = response.get("message").toString();
                            // If redMsg does not occur in the message, redPos is -1 and setSpan
                            // throws. The catch block then shows the generic error dialog.
                            int redPos = message.indexOf(redMsg);
                            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder ();
                            spannableBuilder.append(message);
                            spannableBuilder.setSpan(new ForegroundColorSpan(Color.RED), redPos, redPos + redMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            SpannableString stActiveNote = new SpannableString(spannableBuilder);
                            globalVariable.showSimpleErrorDialog(getActivity(), stActiveNote.toString());
                        }else {
                            globalVariable.showSimpleErrorDialog(getActivity(), response.get("message").toString());
                        }

                        // An error reply clears every displayed value and the bill rows, and the
                        // bar goes to zero width.
                        unbillFee1Text.setText("");
                        unbillFee2Text.setText("");

                        unbillFee00Text.setText("");
                        unbillFee01Text.setText("");
                        unbillFee02Text.setText("");

                        barFee1Text.setText("");
                        barFee2Text.setText("");

                        billLayout.removeAllViews();

                        updateNowBar("0", "100");
                    }
                }catch (Exception e) {
                    // getResources throws when the fragment is detached, so the generic error
                    // dialog is shown only while it is added.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // The dialog is dismissed before finishRequest, so a replayed load can show
                // waitDialog again.
                waitDialog.dismiss();
                finishRequest();
            }

            @Override
            public void loginTimeOut(Map response) {

                waitDialog.dismiss();
                finishRequest();
            }
        });
    }

    /**
     * 依本期金額與上期金額的比例設定進度條寬度
     */
    public final void updateNowBar(String finalValue, String priceValue) {
        // Skips the update when the divisor is exactly "0" or empty. Both strings must otherwise
        // parse as floats, or Float.valueOf throws.
        if(priceValue.equals("0") || priceValue.equals("")) {
            return;
        }
        float floatF = Float.valueOf(finalValue);
        float floatP = Float.valueOf(priceValue);

        final View nowBar = rootView.findViewById(R.id.now_bar);
        // Posted to the bar so the width is set on the UI thread after the pending layout pass.
        nowBar.post(new Runnable() {

            @Override

            public void run() {
                int statusWidth = globalVariable.getScreenWidthPixels(getActivity());
                // The available width is the screen width minus 24dp.
                float maxZone = statusWidth - globalVariable.dpToPx(getActivity(), 24);

                // For example, if 24dp is 72px on a 1080px screen, the maximum is 1008. With 1500
                // over 3000 that gives 504px.
                float nowBarZone = (floatF / floatP) * maxZone;

                // A current amount larger than the last total would overflow, so the width is
                // capped at the maximum.
                if(nowBarZone > maxZone) {
                    nowBarZone = maxZone;
                }

                // The cast requires now_bar to sit inside a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nowBar.getLayoutParams();
                params.width = (int) nowBarZone;
                nowBar.setLayoutParams(params);
            }

        });
    }

    /**
     * 初始化試算項目
     */
    public void initCalcViews()
    {
        // The listener reads the fields assigned below only during later layout passes, so
        // registering it first is fine.
        setupInputWatcher();
        hint0TextView = (TextView) rootView.findViewById(R.id.hint0_textView);
        hint1TextView = (TextView) rootView.findViewById(R.id.hint1_textView);
        hint2TextView = (TextView) rootView.findViewById(R.id.hint2_textView);

        hint0TextView.setVisibility(View.GONE);
        hint1TextView.setVisibility(View.GONE);
        hint2TextView.setVisibility(View.GONE);

        prepaidTextView = (TextView) rootView.findViewById(R.id.prepaid_textView);

        feeRateNote1TextView = (TextView) rootView.findViewById(R.id.feerate_note1_textView);
        feeRateNote2TextView = (TextView) rootView.findViewById(R.id.feerate_note2_textView);

        feeZone = (LinearLayout) rootView.findViewById(R.id.fee_zone);
        dayZone = (LinearLayout) rootView.findViewById(R.id.day_zone);
        finalZone = (LinearLayout) rootView.findViewById(R.id.final_zone);
        noteTitleTextView = (TextView) rootView.findViewById(R.id.note_title_textView);
        noteTitleTextView.setVisibility(View.GONE);

        finalEditText = (EditText) rootView.findViewById(R.id.final_editText);
        // All three fields share the fragment's TextWatcher, which tells them apart in
        // afterTextChanged.
        finalEditText.addTextChangedListener(this);

        feeEditText = (EditText) rootView.findViewById(R.id.fee_editText);
        feeEditText.addTextChangedListener(this);

        dayEditText = (EditText) rootView.findViewById(R.id.day_editText);
        dayEditText.addTextChangedListener(this);

        resultEditText = (EditText) rootView.findViewById(R.id.result_editText);
        // Disabled so that trial results can only be written by the code.
        resultEditText.setEnabled(false);

        resultTextView = (TextView) rootView.findViewById(R.id.result_textView);
        resultUnitTextView = (TextView) rootView.findViewById(R.id.result_unit_textView);

        feeTypeGroup = (RadioGroup) rootView.findViewById(R.id.rgFeeType);
        feeTypeRadio = (RadioButton) rootView.findViewById(R.id.rb_typeFee);
        dayTypeRadio = (RadioButton) rootView.findViewById(R.id.rb_typeDay);
        // setChecked does not call the OnClickListener, so the mode-reset branch in onClick does
        // not run at startup.
        feeTypeRadio.setChecked(true);
        // The two radio buttons are handled through onClick instead of a RadioGroup change
        // listener.
        View[] btns = new View[] {
                rootView.findViewById(R.id.rb_typeFee),
                rootView.findViewById(R.id.rb_typeDay)
        };
        for (View b : btns) {
            b.setOnClickListener(this);
        }
    }

    /**
     * 試算估音電量及電費
     */
    public final void calcPrepaid(String type, String value)
    {
        // Set first so layout passes during validation or the request cannot start another trial.
        // Every early return clears it again.
        isRequesting = true;
        // An empty value clears inputType, so the listener stops trying to send it.
        if("".equals(value)) {
            inputType = "";
            isRequesting = false;
            return;
        }

        if("1".equals(type)) {
            // Parsing normalises the text. For example, "007" is sent as 7.
            int consumption = Integer.parseInt(value);
            value = "" + consumption;

        }else {
            int days = Integer.parseInt(value);
            // More than 365 days is rejected with a dialog, while 365 itself is accepted.
            if(days > 365) {
                globalVariable.showSimpleErrorDialog(getActivity(), "輸入天數不可超過365天");
                inputType = "";
                isRequesting = false;
                return;
            }
            value = "" + days;
        }

        hint1TextView.setVisibility(View.GONE);
        hint2TextView.setVisibility(View.GONE);

        HashMap params = new HashMap();
        params.put("custNo", customNo);
        params.put("type", type);
        // The value is sent as an Integer, not as text.
        params.put("value", Integer.parseInt(value));
        params.put("prepaid", "0");
        params.put("applNo", "");

        loadingDialog.show();

        new RequestTask().execute("POST", "api/trial/prepaid-cal", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    dayEditText.setEnabled(true);
                    if((Integer)response.get("code") == 1) {
                        if (!response.get("data").toString().equals("null")) {
                            HashMap dataMap = (HashMap) response.get("data");
                            String contract = String.valueOf(dataMap.get("contract"));
                            String estimatePrepaid = String.valueOf(dataMap.get("estimatePrepaid"));
                            String estimateUseDay = String.valueOf(dataMap.get("estimateUseDay"));
                            String estimateChrg = String.valueOf(dataMap.get("estimateChrg"));
                            String estimatePeriod = String.valueOf(dataMap.get("estimatePeriod"));
                            ArrayList hintList = (ArrayList) dataMap.get("hintList");
                            // At most two hints are shown. Any other count leaves both views
                            // hidden, as they were hidden before the request.
                            if(hintList.size() == 1) {
                                hint1TextView.setText((CharSequence)hintList.get(0));

                                hint1TextView.setVisibility(View.VISIBLE);
                                hint2TextView.setVisibility(View.GONE);
                            }else if(hintList.size() == 2) {
                                hint1TextView.setText((CharSequence)hintList.get(0));
                                hint2TextView.setText((CharSequence)hintList.get(1));
                                hint1TextView.setVisibility(View.VISIBLE);
                                hint2TextView.setVisibility(View.VISIBLE);
                            }

                            //結果名稱
                            if("1".equals(type)) {
                                resultEditText.setText(estimateUseDay);
                            }else {
                                // estimatePrepaid must be an integer string. A value such as
                                // "1234.5" throws, and the generic error dialog is shown.
                                int chrg = Integer.parseInt(estimatePrepaid);
                                resultEditText.setText("" + chrg);
                                // Writing to finalEditText runs the watcher's empty branch, so no
                                // new trial is queued.
                                finalEditText.setText("" + chrg);
                            }
                        }
                    }else {
                        globalVariable.showSimpleErrorDialog(getActivity(), response.get("message").toString());
                    }
                }catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                loadingDialog.dismiss();
                // Cleared so the listener does not send the same trial again on the next layout
                // pass.
                inputType = "";
                // Also releases isRequesting and runs any unbilled-data load deferred during the
                // trial.
                finishRequest();
            }

            // On failure the dialog is closed and inputType and isRequesting are cleared, as after
            // a response.
            @Override
            public void loginTimeOut(Map response) {

                loadingDialog.dismiss();
                inputType = "";
                finishRequest();
            }
        });
    }

    /**
     * 設定輸入電費或天數增加監控
     */
    public final void setupInputWatcher() {
        // The listener fires on every global layout of zone2, including the resize when the
        // keyboard opens or closes.
        final LinearLayout activityRootView = rootView.findViewById(R.id.zone2);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(inputWatcher = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override

            public void onGlobalLayout() {
                // A trial starts only when the keyboard is hidden, an input is pending and no
                // request is in flight. In practice it runs when the user closes the keyboard
                // after typing.
                if(!globalVariable.isKeyboardVisible(getActivity()) && !inputType.equals("") && !isRequesting) {
                    if(inputType.equals("fee")) {
                        calcPrepaid("1", feeEditText.getText().toString());
                    }else if(inputType.equals("day")) {
                        calcPrepaid("2", dayEditText.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * 上方表次事件
     * @param meters
     */
    public void showMeterDialog(ArrayList meters)
    {
        // Builds a fresh dialog on every tap with one header row and one row per meter.
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(R.layout.layout_trial_index_dialog_v3);

        LinearLayout itemLayout = (LinearLayout) dialog.findViewById(R.id.item_layout);
        itemLayout.removeAllViews();

        // Index -1 is the header row, so the dialog shows meters.size() + 1 rows.
        for(int x = -1; x < meters.size(); x++) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_trial_index_dialog_item_v3, null);
            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
            TextView meterTextView = (TextView) view.findViewById(R.id.title_textView);
            TextView meterIdTextView = (TextView) view.findViewById(R.id.title2_textView);
            TextView meterNumTextView = (TextView) view.findViewById(R.id.content_textView);

            // -1 is the ARGB value 0xFFFFFFFF, which is white. The header row (x = -1) is white,
            // the first meter row is pale grey, and the colours then alternate.
            contentLayout.setBackgroundColor((x + 1) % 2 == 0 ? -1 : getResources().getColor(R.color.text_paleGrey));

            if(x == -1) {
                meterTextView.setText("表別");
                meterIdTextView.setText("表號");
                meterNumTextView.setText("抄錄指數");

                meterTextView.setTextColor(getResources().getColor(R.color.text_666666));
                meterIdTextView.setTextColor(getResources().getColor(R.color.text_666666));
                meterNumTextView.setTextColor(getResources().getColor(R.color.text_666666));

                // The header's first and third columns use 12sp. The middle column keeps its size
                // from the layout.
                meterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                meterNumTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            }else {
                // Each meter map supplies "meter", "meterNo" and "meterNum". A missing key shows
                // as "null".
                Map meterMap = (Map)meters.get(x);
                meterTextView.setText(String.valueOf(meterMap.get("meter")));
                meterIdTextView.setText(String.valueOf(meterMap.get("meterNo")));
                meterNumTextView.setText(String.valueOf(meterMap.get("meterNum")));
            }

            itemLayout.addView(view);
        }
        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 設定註解事件
     */
    public final void setNoteSpans(int resId) {
        String[] note = getResources().getStringArray(resId);

        TextView unbillNoteTextView = null;
        int id = 0;
        for(int x = 0; x < note.length; x++) {
            // Views are found by name as unbill_note1_textView, unbill_note2_textView and so on.
            // Each array entry needs a matching view, or the lookup returns null and setText
            // throws.
            id = getResources().getIdentifier("unbill_note" + (x + 1) + "_textView", "id", getActivity().getPackageName());
            unbillNoteTextView = (TextView) rootView.findViewById(id);
            String newString = note[x];
            // Uses the one-argument OrderSpan with the entry's 1-based position, unlike the sized
            // spans in the info dialog.
            OrderSpan color1 = new OrderSpan(x + 1);
            SpannableString newSpannableString = new SpannableString(newString);
            newSpannableString.setSpan(color1, 0, newString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            unbillNoteTextView.setText(newSpannableString);
            // Each note is filled in and then hidden. Another call to setVisibility is needed to
            // show it.
            unbillNoteTextView.setVisibility(View.GONE);
        }
    }
}
