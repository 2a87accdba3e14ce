/*
 * Shows a customer's unbilled electricity usage and bills. When the view is created, declare binds
 * the views, fills hidden numbered notes and starts getAmiUnbillData for the customNo argument. A
 * successful response flows through setUnBillData into the summary texts and setBillData's rows,
 * then into getHomeBillsData, whose previous total drives setBar's comparison bar; a failure
 * clears these views instead. isLoading and reloadPending let only one unbilled-data request run
 * at a time, and finishLoading replays a deferred one. The last successful data is kept in dataMap
 * for the meter-index dialogs, and the prepaid button makes a separate request whose answer opens
 * one of two prepaid activities.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the single click listener for the info button, both meter-index buttons and the prepaid
 * button, and onClick dispatches on the view id.
 */
public class BillAmiTab3Fragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BillAmiTab3Fragment";

    public static final int ZERO_INDEX = 0;
    /**
     * Customer number sent with every request. declare sets it from the "customNo" argument, and
     * getAmiUnbillData replaces it whenever it gets a non-null value.
     */
    public String customNo;
    public GlobalVariable globalVariable;
    /**
     * Holds the last successfully loaded unbilled data. It stays null until the first successful
     * response, and the meter-index buttons ignore taps while it is null.
     */
    public HashMap<String, Object> dataMap;
    public List<String> customNoList = new ArrayList<String>();
    public ImageView info_btn, back_btn;
    public LinearLayout bill_layout;
    public FrameLayout prepaid_btn;
    public TextView unbill_fee1_txt;
    public TextView unbill_fee2_txt;
    public TextView unbill_fee00_txt;
    public TextView unbill_fee01_txt;
    public TextView unbill_fee02_txt;
    public TextView barfee1_text;
    public TextView barfee2_text;

    /**
     * progress_dialog_text goes with the unbilled-data load, while progress_dialog goes with the
     * prepaid lookup and the bar-chart request.
     */
    public Dialog progress_dialog, progress_dialog_text;
    /**
     * Set while an unbilled-data request is in flight and cleared only through finishLoading,
     * including on login timeout.
     */
    public boolean isLoading = false;
    /**
     * Records that getAmiUnbillData was called during a load, so finishLoading starts one more
     * load. Several calls during one load collapse into a single reload.
     */
    private boolean reloadPending = false;


    public LinearLayout otherIndex0_btn, otherIndex2_btn;

    //-------------------------------------//
    public View root_View;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must exist before declare runs, because every lookup there goes through
        // root_View.
        root_View = inflater.inflate(R.layout.fragment_ami_tab3, container, false);

        declare();
        globalVariable.logFunctionEvent(getActivity(), "Y", "AMI", "AMI-未出帳用電量");
        return root_View;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void declare() {
        // The application object must be a GlobalVariable; it supplies the dialogs, preferences,
        // screen metrics and error dialogs used throughout the fragment.
        globalVariable = ((GlobalVariable) getActivity().getApplicationContext());
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
        progress_dialog_text = globalVariable.createProgressDialogWithText(getActivity(), progress_dialog_text);

        if (this.getArguments() != null) {
            customNo = this.getArguments().getString("customNo");
        }

        //register listener
        info_btn = (ImageView) root_View.findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        otherIndex0_btn = (LinearLayout) root_View.findViewById(R.id.otherIndex0_btn);
        otherIndex0_btn.setOnClickListener(this);

        otherIndex2_btn = (LinearLayout) root_View.findViewById(R.id.otherIndex2_btn);
        otherIndex2_btn.setOnClickListener(this);

        // Order matters here. setUnbillView binds the fee TextViews and bill_layout that the
        // response handler in getAmiUnbillData writes to, so it must run before the first load
        // starts.
        setUnbillNoteView(R.array.ami_unbill_info_note);
        setUnbillView();
        getAmiUnbillData(null);
    }


    public void setUnbillView() {
        bill_layout = (LinearLayout) root_View.findViewById(R.id.bill_layout);

        unbill_fee1_txt = (TextView) root_View.findViewById(R.id.unbill_fee1_txt);
        unbill_fee2_txt = (TextView) root_View.findViewById(R.id.unbill_fee2_txt);

        unbill_fee00_txt = (TextView) root_View.findViewById(R.id.unbill_fee00_txt);
        unbill_fee01_txt = (TextView) root_View.findViewById(R.id.unbill_fee01_txt);
        unbill_fee02_txt = (TextView) root_View.findViewById(R.id.unbill_fee02_txt);

        barfee1_text = (TextView) root_View.findViewById(R.id.barfee1_text);
        barfee2_text = (TextView) root_View.findViewById(R.id.barfee2_text);

        //預繳儲值
        prepaid_btn = (FrameLayout) root_View.findViewById(R.id.prepaid_btn);
        prepaid_btn.setOnClickListener(this);

    }


    /**
     * Pairs entry i of the string array with the TextView whose id name is
     * unbill_note(i+1)_textView, so the layout needs one such view per entry. For example, the
     * second entry goes to unbill_note2_textView and is numbered 2 by its OrderSpan. Each view is
     * then hidden; the first three notes are shown, numbered, in the dialog opened by info_btn.
     */
    private void setUnbillNoteView(int note_rID) {
        String[] note_array = getResources().getStringArray(note_rID);
        for (int i = 0; i < note_array.length; i++) {
            Resources res = getResources();
            int parent = i + 1;
            String idstr = "unbill_note" + parent + "_textView";
            int tvID = res.getIdentifier(idstr, "id", getActivity().getPackageName());
            TextView noteView = (TextView) root_View.findViewById(tvID);

            String str = note_array[i];
            OrderSpan orderSpan = new OrderSpan(parent);

            SpannableString builder = new SpannableString(str);
            // The span covers the whole string, so the numbering applies to the entire paragraph.
            builder.setSpan(orderSpan, 0, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            noteView.setText(builder);
            noteView.setVisibility(View.GONE);
        }
    }

    //----------------------Action-------------------------//
    //---------------------------------------------Network------------------------------------------
    private void finishLoading() {
        // The flag is cleared before any reload so that the reload is not deferred again by the
        // guard in getAmiUnbillData.
        isLoading = false;
        if (reloadPending) {
            reloadPending = false;
            // Passing null keeps the customNo that the deferred call stored.
            getAmiUnbillData(null);
        }
    }

    //取得未出帳用電量

    public void getAmiUnbillData(final String inputCustomNo) {
        if (inputCustomNo != null) {
            this.customNo = inputCustomNo;
        }
        // The guard keeps only one unbilled-data request in flight. A second call while loading is
        // deferred: a non-null inputCustomNo is stored first, and the load runs once the request
        // in flight finishes.
        if (isLoading) {
            reloadPending = true;
            return;
        }
        isLoading = true;

        String method = "POST";
        String url = "applyCase/amiUnbillData";
        String access_token = globalVariable.getStringPreference("access_token", getActivity());
        Map<String, Object> request_data = ScreenSnippets.showThenNewParams(progress_dialog_text);
        // Concatenating with an empty string turns a null customNo into the text "null" rather
        // than leaving the value out.
        request_data.put("customNo", "" + customNo);

        // 一般查詢傳false，預繳查詢傳true以取得showPrepaid
        boolean forPrepaid = false;
        // false asks for the ordinary unbilled data; getAmiUnbillData4Prepaid sends true to the
        // same endpoint.
        request_data.put("forPrepaid", forPrepaid);

        new RequestTask().execute(method, url, access_token, request_data, getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            // A missing or non-integer code throws here and ends in the catch
                            // block, which still falls through to dismiss and finishLoading below.
                            int code = (Integer) result.get("code");

                            if (code != 1) {
                                // The check runs on the text form of the data object, so any data
                                // whose string form contains redMsg takes this branch. The data
                                // must then be a HashMap holding a redMsg key.
                                if (result.containsKey("data") && result.get("data").toString().contains("redMsg")) {

                                    String redMsg = ((HashMap) result.get("data")).get("redMsg").toString();
                                    String msg = result.get("message").toString();

                                    // The red span covers redMsg where it occurs in message; e.g.
                                    // message "abcXYZ" with redMsg "XYZ" gives start 3 and end 6.
                                    int start = msg.indexOf(redMsg);
                                    int end = redMsg.length() + start;

                                    SpannableStringBuilder stylishMsg = new SpannableStringBuilder();
                                    stylishMsg.append(msg);
                                    stylishMsg.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    SpannableString msp = new SpannableString(stylishMsg);

                                    globalVariable.showSimpleErrorDialog(getActivity(), msp.toString());

                                } else {
                                    globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                                }

                                // On a failure code, every figure and bill row is cleared, so
                                // values from an earlier response do not remain on screen.
                                unbill_fee1_txt.setText("");
                                unbill_fee2_txt.setText("");
                                unbill_fee00_txt.setText("");
                                unbill_fee01_txt.setText("");
                                unbill_fee02_txt.setText("");

                                barfee1_text.setText("");
                                barfee2_text.setText("");

                                bill_layout.removeAllViews();

                                // A ratio of 0 over 100 gives the bar a width of 0.
                                updateBar(BillAmiTab3Fragment.this, "0", "100");


                            } else if (!result.get("data").toString().equals("null")) {
                                // A success whose data prints as "null" leaves both the screen and
                                // dataMap unchanged.
                                HashMap<String, Object> data = (HashMap) result.get("data");
                                // dataMap is assigned only after updateUnBillData returns. If
                                // filling the views throws, the previous dataMap stays in place.
                                updateUnBillData(BillAmiTab3Fragment.this, data);
                                dataMap = data;

                            }
                        } catch (Exception ex) {
                            Log.getStackTraceString(ex);
                            // isAdded guards getResources, which needs the fragment to be
                            // attached; the response can arrive after the fragment was detached.
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }

                        // Runs after every path through the try block above, so the loading guard
                        // is released on success, failure and caught exceptions alike.
                        progress_dialog_text.dismiss();
                        finishLoading();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> dataMap) {
                        // A login timeout releases the guard too; otherwise every later load would
                        // only set reloadPending and never run.
                        progress_dialog_text.dismiss();
                        finishLoading();
                    }
                }
        );
    }

    //取得未出帳用電量

    private void getAmiUnbillData4Prepaid() {
        // Queries the same endpoint with forPrepaid true and opens a prepaid screen based on the
        // answer. It does not use the isLoading guard, so it can run alongside an unbilled-data
        // load.
        String method = "POST";
        String url = "applyCase/amiUnbillData";
        String access_token = globalVariable.getStringPreference("access_token", getActivity());
        Map<String, Object> request_data = ScreenSnippets.showThenNewParams(progress_dialog);
        request_data.put("customNo", customNo);

        // 一般查詢傳false，預繳查詢傳true以取得showPrepaid
        boolean forPrepaid = true;
        request_data.put("forPrepaid", forPrepaid);

        new RequestTask().execute(method, url, access_token, request_data, getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            int code = (Integer) result.get("code");
                            if (code != 1) {
                                // Even with a failure code, data that is present leads to the
                                // general prepaid screen with its prepaid value; without data,
                                // nothing opens.
                                if (!result.get("data").toString().equals("null")) {
                                    String prepaid = String.valueOf(((HashMap) result.get("data")).get("prepaid"));
                                    toPaymentPrepaidFragmentNew(prepaid);
                                }

                            } else if (!result.get("data").toString().equals("null")) {
                                Map<String, Object> data = (HashMap) result.get("data");
                                // The Boolean casts need both flags in the response. A missing one
                                // unboxes null and lands in the catch block, which shows the
                                // generic error dialog.
                                boolean isShowPrepaid = (Boolean) data.get("showPrepaid");
                                boolean isAmi = (Boolean) data.get("ami");
                                String prepaid = String.valueOf(data.get("prepaid"));
                                // The ami flag picks the screen: when it is true, the AMI prepaid
                                // screen gets the unbilled total; otherwise the general one opens.
                                if (isAmi) {
                                    String totalAmount = String.valueOf(data.get("totalAmount"));
                                    String totalAmountText = String.valueOf(data.get("totalAmountText"));
                                    // applNo is passed as an empty string from here.
                                    toPaymentPrepaid4AmiFragment(totalAmount, totalAmountText, prepaid, "");
                                } else {
                                    toPaymentPrepaidFragmentNew(prepaid);
                                }
                            }
                        } catch (Exception ex) {
                            Log.getStackTraceString(ex);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> dataMap) {
                        progress_dialog.dismiss();
                    }
                }
        );
    }

    //取得長條圖
    private void getHomeBillsData(final String totalAmount) {
        // Fetches the previous period's total so the bar can compare it with the current unbilled
        // total passed in. setUnBillData starts it after each successful load.
        String method = "POST";
        String url = "api/home/bills";
        String access_token = globalVariable.getStringPreference("access_token", getActivity());
        HashMap<String, Object> request_data = ScreenSnippets.showThenNewParams(progress_dialog);
        request_data.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));

        String appId = globalVariable.getAndroidId();
        // Both puts use the phoneNo key, so this encrypted value replaces the one stored just
        // above.
        request_data.put("phoneNo", AndroidDesUtil.encrypt(globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true), getActivity()));
        request_data.put("deviceId", appId);
        ScreenSnippets.putThenNewRequest(request_data, "customNo", customNo).execute(method, url, access_token, request_data, getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            int code = (Integer) result.get("code");
                            if (code != 1) {
                                barfee2_text.setText("");
                                updateBar(BillAmiTab3Fragment.this, "0", "100");
                            } else {
                                Map<String, Object> data = (Map) result.get("data");
                                // A missing lastTotalAmount throws on toString and goes to the
                                // catch block, which resets the bar the same way a failure code
                                // does.
                                String lastTotalAmount = data.get("lastTotalAmount").toString();
                                barfee1_text.setText("" + totalAmount);
                                barfee2_text.setText("" + lastTotalAmount);
                                // The bar width is totalAmount divided by lastTotalAmount. A
                                // non-numeric value throws inside setBar before anything is
                                // posted, and the catch below handles it.
                                updateBar(BillAmiTab3Fragment.this, totalAmount, lastTotalAmount);
                            }
                        } catch (Exception ex) {
                            barfee2_text.setText("");
                            updateBar(BillAmiTab3Fragment.this, "0", "100");
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> dataMap) {
                        progress_dialog.dismiss();
                    }
                }
        );
    }

    //-------------------------------------------Action---------------------------------------------

    public static void updateUnBillData(BillAmiTab3Fragment billAmiTab3Fragment, HashMap data) {
        billAmiTab3Fragment.setUnBillData(data);
    }

    /**
     * Fills the summary texts from one response, then rebuilds the bill rows and finally requests
     * the comparison bar. String.valueOf turns a missing key into the text "null".
     */
    private void setUnBillData(Map<String, Object> data) {

        ((TextView) root_View.findViewById(R.id.period_textView)).setText(data.get("startDateText") + "~" + data.get("endDateText"));
        unbill_fee1_txt.setText(String.valueOf(data.get("totalAmount")));
        unbill_fee2_txt.setText(String.valueOf(data.get("finalKwh")));
        unbill_fee00_txt.setText(String.valueOf(data.get("lastReadDateText")));
        unbill_fee01_txt.setText(String.valueOf(data.get("nextReadingDateText")));
        unbill_fee02_txt.setText(String.valueOf(data.get("readingDateText")));
        setBillData(data);
        getHomeBillsData(String.valueOf(data.get("totalAmount")));
    }

    /**
     * Rebuilds bill_layout from paymentInfo.bills, one inflated row per bill. The response must
     * hold paymentInfo with a bills list; an empty list leaves the layout empty.
     */
    private void setBillData(Map<String, Object> data) {
        Map<String, Object> paymentInfo = (Map) data.get("paymentInfo");
        ArrayList<Map<String, Object>> bills = (ArrayList) paymentInfo.get("bills");
        bill_layout.removeAllViews();
        for (int i = 0; i < bills.size(); i++) {
            Map<String, Object> unpayItem = bills.get(i);
            Objects.toString(unpayItem);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_payment_prepaid_bill_item_v2, null);
            View line = (View) view.findViewById(R.id.line_layout);
            // The divider is hidden only on the last row; e.g. with three bills, dividers show
            // under rows one and two.
            if (i == bills.size() - 1) {
                line.setVisibility(View.GONE);
            }
            StringBuilder dateString = new StringBuilder();
            String chargeDate = unpayItem.get("chargeDate").toString();
            // The helper gets chargeDate with 0, 3 and a slash separator, and then characters 3
            // and 4 are appended. chargeDate therefore needs at least five characters; e.g. for
            // "11305" the appended part is "05".
            ApplyFormHelper.appendFormattedDate(chargeDate, 0, 3, dateString, "/");
            ((TextView) view.findViewById(R.id.fee1_text)).setText(dateString.append(chargeDate.substring(3, 5)).append("").toString());

            String bill_name = unpayItem.get("typeText").toString();
            ((TextView) view.findViewById(R.id.fee2_text)).setText(bill_name);
            String fee = unpayItem.get("amountText").toString() + "元";
            ((TextView) view.findViewById(R.id.fee3_text)).setText(fee);
            String kw = unpayItem.get("kwh").toString() + "度";
            ((TextView) view.findViewById(R.id.fee4_text)).setText(kw);
            ((LinearLayout) view.findViewById(R.id.info5_zone)).setVisibility(View.VISIBLE);
            // The status comes from paymentInfo, not from the bill, so every row shows the same
            // status.
            String info5 = String.valueOf(paymentInfo.get("status"));
            TextView info5_text = (TextView) view.findViewById(R.id.fee5_text);
            info5_text.setText(info5);

            // Only the exact text 未繳 is shown in orange; any other status, including "null", is
            // black.
            if ("未繳".equals(info5)) {
                info5_text.setTextColor(getActivity().getResources().getColor(R.color.text_orange));
            } else {
                info5_text.setTextColor(getActivity().getResources().getColor(R.color.text_black));
            }

            TextView infoText = (TextView) view.findViewById(R.id.fee6_text);
            infoText.setText("");

            bill_layout.addView(view);
        }

    }


    /**
     * Sizes now_bar to toto1/toto2 of the screen width minus 24dp. With 1000px available, 150 over
     * 300 gives 500px, and 450 over 300 gives 1500px, capped to 1000. A toto2 of "0" or empty
     * skips the update, so the bar keeps its current width.
     */
    private void setBar(final String toto1, final String toto2) {
        if (!toto2.equals("0") && !toto2.equals("")) {
            final float totoal1 = Float.valueOf(toto1);
            final float totoal2 = Float.valueOf(toto2);
            final View now_bar = root_View.findViewById(R.id.now_bar);
            // Posting to now_bar runs the resize later on the UI thread's queue instead of inside
            // the caller.
            now_bar.post(new Runnable() {
                @Override
                public void run() {
                    float w = globalVariable.getScreenWidthPixels(getActivity()) - globalVariable.dpToPx(getActivity(), 24);

                    float barf_fee = ((totoal1 / totoal2) * w);

                    if (barf_fee > w) {
                        float x = w;
                        barf_fee = x;
                    }

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) now_bar.getLayoutParams();
                    params.width = (int) barf_fee;
                    now_bar.setLayoutParams(params);

                }
            });


        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.info_btn:
                // The dialog uses the first three entries of the same note array, so the array
                // needs at least three.
                String[] note_array = getResources().getStringArray(R.array.ami_unbill_info_note);
                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
                final AlertDialog ad = ScreenSnippets.createAndShow(ab, false);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.layout_ami_note_dialog, null);

                TextView note1_txt = (TextView) ScreenSnippets.setDialogContentThenFind(ad, view, R.id.note1_textView);
                TextView note2_txt = (TextView) view.findViewById(R.id.note2_textView);
                TextView note3_txt = (TextView) view.findViewById(R.id.note3_textView);

                //第一段
                String str1 = note_array[0];
                SpannableStringBuilder builder1 = new SpannableStringBuilder();
                builder1.append(str1);
                // Each note is numbered by its position in the array, and 10dp converted to pixels
                // is the second OrderSpan argument.
                OrderSpan orderSpan1 = new OrderSpan(1, ImageTool.dip2px(getActivity(), 10));
                builder1.setSpan(orderSpan1, 0, str1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ScreenSnippets.setText(builder1, note1_txt);

                String str2 = note_array[1];
                SpannableStringBuilder builder2 = ScreenSnippets.newSpannableBuilder(str2);
                OrderSpan orderSpan2 = new OrderSpan(2, ImageTool.dip2px(getActivity(), 10));
                builder2.setSpan(orderSpan2, 0, str2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ScreenSnippets.setText(builder2, note2_txt);

                String str3 = note_array[2];
                SpannableStringBuilder builder3 = ScreenSnippets.newSpannableBuilder(str3);
                OrderSpan orderSpan3 = new OrderSpan(3, ImageTool.dip2px(getActivity(), 10));
                builder3.setSpan(orderSpan3, 0, str3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ((LinearLayout) ApplyFormHelper.bindNoteButton(builder3, note3_txt, view, R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.dismiss();
                    }
                });
                break;

            case R.id.otherIndex0_btn:
                // Before a successful load, dataMap is null and the tap does nothing.
                if (null == dataMap)
                    return;
                // otherIndex0_btn reads the lastMeterNumberList key, while otherIndex2_btn reads
                // meterNumberList; both fill the same dialog.
                showIndex((ArrayList) dataMap.get("lastMeterNumberList"));//其他用戶指數
                break;
            case R.id.otherIndex2_btn:
                if (null == dataMap)
                    return;
                showIndex((ArrayList) dataMap.get("meterNumberList"));//其他用戶指數
                break;

            case R.id.prepaid_btn:
                //查詢預繳資料後開啟預繳頁面
                getAmiUnbillData4Prepaid();
                break;
        }
    }


    /**
     * Opens a table dialog. The loop starts at -1 to add a header row before the list rows, so n
     * entries give n+1 rows. Rows alternate white and grey: the header is white, the first entry
     * grey and the second white. An empty list shows only the header.
     */
    public void showIndex(ArrayList<Map<String, Object>> list) {
        final Dialog layout_trial_index_dialog = new Dialog(getActivity());
        layout_trial_index_dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        layout_trial_index_dialog.setContentView(R.layout.layout_trial_index_dialog);

        LinearLayout item_layout = (LinearLayout) layout_trial_index_dialog.findViewById(R.id.item_layout);
        item_layout.removeAllViews();
        for (int i = -1; i < list.size(); i++) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.layout_trial_index_dialog_item, null);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.content_layout);
            TextView title_txt = (TextView) view.findViewById(R.id.title_textView);
            TextView title2_txt = (TextView) view.findViewById(R.id.title2_textView);
            TextView content_txt = (TextView) view.findViewById(R.id.content_textView);

            if ((i + 1) % 2 == 0) {
                layout.setBackgroundColor(Color.WHITE);
            } else {
                layout.setBackgroundColor(getResources().getColor(R.color.text_paleGrey));
            }

            if (i == -1) {
                title_txt.setText("表別");
                title2_txt.setText("表號");
                content_txt.setText("抄錄指數");

                title_txt.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                title2_txt.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                content_txt.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));

                title_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                content_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            } else {
                Map<String, Object> data = list.get(i);
                title_txt.setText(String.valueOf(data.get("meter")));
                title2_txt.setText(String.valueOf(data.get("meterNo")));
                content_txt.setText(String.valueOf(data.get("meterNum")));
            }


            item_layout.addView(view);
        }

        ((LinearLayout) layout_trial_index_dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_trial_index_dialog.dismiss();
            }
        });
        layout_trial_index_dialog.show();
    }

    /**
     * A static wrapper that the response handlers call with BillAmiTab3Fragment.this; it only
     * forwards to setBar.
     */
    public static void updateBar(BillAmiTab3Fragment billAmiTab3Fragment, String toto1, String toto2) {
        billAmiTab3Fragment.setBar(toto1, toto2);
    }

    /**
     * Opens the AMI prepaid activity with the customer number, the amounts, prepaid and applNo,
     * with enableMask set to false.
     */
    public void toPaymentPrepaid4AmiFragment(String totalAmount, String totalAmountText, String prepaid, String applNo) {
        Bundle bundle = new Bundle();

        bundle.putString("customNo", customNo);
        bundle.putBoolean("enableMask", false);
        bundle.putString("totalAmount", totalAmount);
        bundle.putString("totalAmountText", totalAmountText);
        bundle.putString("applNo", applNo);
        bundle.putString("prepaid", prepaid);
        Intent intent = new Intent(getActivity(), PaymentV2Prepaid4AmiActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the general prepaid activity, passing customNo and prepaid with enableMask and
     * inActionTime both false.
     */
    public void toPaymentPrepaidFragmentNew(String prepaid) {
        Bundle bundle = new Bundle();

        bundle.putString("customNo", customNo);
        bundle.putBoolean("enableMask", false);
        bundle.putBoolean("inActionTime", false);
        bundle.putString("prepaid", prepaid);
        Intent intent = new Intent(getActivity(), PaymentV2PrepaidActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
