/*
 * Runs a bill-payment screen: it sends a list of customer numbers in a POST request and receives
 * bills for them. One bill is shown in a header zone and the rest in a ListView through
 * PaymentListAdapter. Checked bills are handed to a payment activity. onCreateView calls
 * initViews, which binds views, reads the customNo and type arguments and calls loadBills. The
 * response callback fills billDataList and checkedBillList, which onClick later reads, together
 * with powerNoText's tag, to open a bill's detail, toggle every list bill, or collect bills for
 * checkBussinessAndPay. onResume reloads through refreshElectricList except in "scan" mode.
 */
package unnamed;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.PaymentMethodV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3BillDetailActivity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3QuickActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * 缴费电费
 */
public class PaymentBillFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    public static final String LOG_TAG = "Uz";

    public static String getLogTag() {

        return PaymentBillFragment.LOG_TAG;
    }

    /**
     * Progress dialog shown while the bill request runs and dismissed in both callback paths.
     */
    public Dialog loadingDialog;
    public GlobalVariable globalVariable;

    /**
     * Every bill map from the last successful response, including the one drawn in the header
     * zone.
     */
    public ArrayList billDataList = new ArrayList();
    /**
     * Stored electric-number list from the last load; refreshElectricList compares its size with
     * the currently stored list.
     */
    public ArrayList storedElectricList = new ArrayList();
    public PaymentListAdapter billAdapter;

    // views
    public View rootView;
    public TextView titleView;
    public TextView nameText, feeText, powerNoText, statusText;
    public LinearLayout indexLayout, noDataZone;
    public CheckBox statusCheckBox;
    /**
     * Bills shown in the ListView, meaning every response bill not drawn in the header; the
     * adapter holds this same list, so reassigning it needs updateAdapter.
     */
    public ArrayList checkedBillList = new ArrayList();

    // variables
    public List customNoList = new ArrayList();
    public int selectedIndex = 0;
    public CheckBox billCheckBox;
    public ListView feeListView;
    public LinearLayout paymentButton, addButton, billZone;
    public LinearLayout fee1Zone;
    /**
     * Every stored number regardless of verifiedLevel, without duplicates.
     */
    public List allCustomNos = new ArrayList();
    /**
     * Mode from the arguments; "scan" limits the request to customNo and skips stored numbers and
     * resume reloads.
     */
    public String type;

    public String customNo;

    /**
     * Shows a warning dialog instead of paying when the selected bills mix business IDs; otherwise
     * passes the list to PaymentMethodV3Activity as "payList".
     */
    public final void checkBussinessAndPay(ArrayList data) {

        // Keys "1" and "2" hold the first ID and a later differing one, and "-1" marks any empty
        // ID, so two or more keys means a mix.
        Map<String, String> businessIdCheckMap = new HashMap<String, String>();

        // Example: IDs ["A", "", "A"] give {"1": "A", "-1": "1"}, size 2, so the dialog shows;
        // ["A", "A"] give size 1 and payment starts; all-empty IDs also give size 1.
        for (int i = 0; i < data.size(); i++) {
            String businessId = ((HashMap) data.get(i)).get("bussinessId").toString();
            if (!businessId.equals("")) {
                if (businessIdCheckMap.containsKey("1") && !businessIdCheckMap.get("1").equals(businessId)) {

                    businessIdCheckMap.put("2", businessId);
                } else {

                    businessIdCheckMap.put("1", businessId);
                }
            } else {

                businessIdCheckMap.put("-1", "1");
            }
        }

        if (businessIdCheckMap.size() >= 2) {
            SpannableStringBuilder span = new SpannableStringBuilder();
            span.append("提醒您!\n因您選取繳費之電號所設統編不同，為免發票統編有誤，請重新選擇或分批繳費。");
            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);

            // The dialog cannot be cancelled by back or outside touch, so only the OK button
            // closes it.
            final AlertDialog dia = dialogBuilder.create();

            dia.setCancelable(false);
            // show() runs before setContentView so the custom layout replaces the content the
            // dialog installs when it is first shown.
            dia.show();

            View contentArea = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dia.getWindow().setContentView(contentArea);

            // 內容文字
            TextView contentText = (TextView) contentArea.findViewById(R.id.msg_textView);
            contentText.setText(span);

            // 確定按鈕
            LinearLayout okButton = (LinearLayout) contentArea.findViewById(R.id.ok_btn);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dia.dismiss();
                }
            });
        } else {

            startActivity(new Intent(getActivity(), PaymentMethodV3Activity.class).putExtra("payList", data));
        }
    }

    /**
     * Reloads the bills only when the stored list's entry count differs from the one seen at the
     * last load; a change that keeps the count leaves the current bills in place.
     */
    public final void refreshElectricList() {

        ArrayList tmpElectric = new ArrayList();
        ExtendedDataHolder ps = ExtendedDataHolder.getInstance(getActivity());

        // Without a stored list the count is zero, so a previously non-empty list triggers a
        // reload.
        if (ps.hasExtra("electricList")) {

            tmpElectric = (ArrayList) ps.getExtra("electricList", getActivity());
        }

        tmpElectric.size();
        storedElectricList.size();

        if (tmpElectric.size() != storedElectricList.size()) {

            allCustomNos.toString();
            tmpElectric.size();
            storedElectricList.size();
            // A fresh list needs a fresh adapter, or the ListView would keep showing the old list.
            checkedBillList = new ArrayList();
            updateAdapter(checkedBillList);
            loadBills();
        }
    }

    /**
     * Must run after rootView is inflated, since every view lookup except the title and info
     * button goes through it.
     */
    public void initViews() {

        // The application context is cast to GlobalVariable, which supplies the dialogs,
        // preferences and masking helpers used throughout.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);

        // titleView
        titleView = (TextView) getActivity().findViewById(R.id.title_textView);
        // The title and info button belong to the host activity's layout, not this fragment's.
        getActivity().findViewById(R.id.info_btn).setVisibility(View.VISIBLE);

        nameText = (TextView) rootView.findViewById(R.id.name_text);
        feeText = (TextView) rootView.findViewById(R.id.fee_text);
        powerNoText = (TextView) rootView.findViewById(R.id.powerNo_text);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        indexLayout = (LinearLayout) rootView.findViewById(R.id.index_layout);
        statusCheckBox = (CheckBox) rootView.findViewById(R.id.status_checkbox);
        billCheckBox = (CheckBox) rootView.findViewById(R.id.bill_checkbox);
        billCheckBox.setOnClickListener(this);
        noDataZone = (LinearLayout) rootView.findViewById(R.id.nodata_zone);

        if (getArguments() != null) {

            customNo = getArguments().getString("customNo");
            type = getArguments().getString("type");
        }

        billZone = (LinearLayout) rootView.findViewById(R.id.bill_zone1);
        billZone.setOnClickListener(this);

        // send btn
        paymentButton = (LinearLayout) rootView.findViewById(R.id.payment_btn);
        paymentButton.setOnClickListener(this);

        // add btn
        addButton = (LinearLayout) rootView.findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);

        feeListView = (ListView) rootView.findViewById(R.id.fee_ListView);
        fee1Zone = (LinearLayout) rootView.findViewById(R.id.fee1_zone);

        // Starts with an empty list so the ListView has an adapter before the response arrives.
        checkedBillList = new ArrayList();
        updateAdapter(checkedBillList);
        loadBills();
    }

    /**
     * Rebuilds the number lists, then requests bills; the response callback fills the header, the
     * list and billDataList.
     */
    public final void loadBills() {

        customNoList = new ArrayList();
        allCustomNos = new ArrayList();

        if (customNo != null) {

            customNoList.add(customNo);
        }

        // In "scan" mode only the customNo argument is sent.
        if (!"scan".equals(type)) {

            // 讀取PreferenceStore
            ExtendedDataHolder ps = ExtendedDataHolder.getInstance(getActivity());
            if (ps.hasExtra("electricList")) {

                storedElectricList = (ArrayList) ps.getExtra("electricList", getActivity());
                storedElectricList.size();
            }

            // 將customNo加入List
            for (int i = 0; i < storedElectricList.size(); i++) {

                Map obj = (Map) storedElectricList.get(i);

                String electricNumber = obj.get("electricNumber").toString();
                String verifiedLevel = obj.get("verifiedLevel").toString();
                // A number already present, such as the customNo argument, is not added twice, and
                // a verifiedLevel of "-1" keeps it out of the request.
                if (!customNoList.contains(electricNumber) && !verifiedLevel.equals("-1")) {

                    customNoList.add(electricNumber);
                }

                if (!allCustomNos.contains(electricNumber)) {

                    allCustomNos.add(electricNumber);
                }
            }
        }

        // 準備拿取帳單內容的數據
        Map parameters = new HashMap();
        parameters.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        parameters.put("deviceId", globalVariable.getAndroidId());
        parameters.put("customNoList", customNoList);

        // The mask flag is only sent for a scanned 11-character number when the arguments contain
        // "enableMask".
        if ("scan".equals(type) && 11 == customNo.length()) {
            if (getArguments().containsKey("enableMask")) {

                parameters.put("enableMask", true);
            }
        }


        // With no numbers the request is skipped and the loading dialog is never shown, so nothing
        // needs dismissing.
        if (customNoList.size() == 0) {

            // 電號為0時
            noDataZone.setVisibility(View.VISIBLE);
            billDataList = new ArrayList();
            return;
        }
        noDataZone.setVisibility(View.GONE);

        loadingDialog.show();

        new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", getActivity()), parameters, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map jsonMap) {

                try {

                    // A failed code also detaches the payment button's listener, so payment cannot
                    // start from this load.
                    if (((int) jsonMap.get("code")) != 1) {

                        paymentButton.setOnClickListener(null);
                        globalVariable.showSimpleErrorDialog(getActivity(), jsonMap.get("message").toString());
                    } else {

                        getLogTag();

                        // The data value is compared through its string form, so a null entry
                        // renders as "null" and leaves the previous lists untouched.
                        if (!jsonMap.get("data").toString().equals("null")) {

                            // Reset before the loop so only this response's non-header bills fill
                            // the list the new adapter shows.
                            checkedBillList = new ArrayList();
                            updateAdapter(checkedBillList);

                            // Json object to map
                            billDataList = (ArrayList) jsonMap.get("data");

                            getLogTag();
                            billDataList.size();

                            fee1Zone.setVisibility((billDataList.size() > 0) ? View.VISIBLE : View.GONE);
                            // A single bill is pre-checked in the header.
                            if (billDataList.size() == 1) {
                                statusCheckBox.setChecked(true);
                            }

                            // 將取得的電號逐一更新至頁面
                            for (int i = 0; i < billDataList.size(); i++) {

                                HashMap map = (HashMap) billDataList.get(i);
                                // Every bill starts unchecked; the payment button casts this flag,
                                // so it must be present on every list item.
                                map.put("isChecked", false);

                                boolean isCurrName = false;

                                if (customNo != null && customNo.equals(map.get("customNo").toString())) {

                                    isCurrName = true;
                                }

                                // Example: with no customNo argument and three bills, bill 0 goes
                                // to the header and bills 1 and 2 to the list; in "scan" mode
                                // every bill qualifies for the header, each redraws it, the last
                                // one stays and the list stays empty.
                                boolean isDefaultSelect = ((customNo == null && i == 0) || "scan".equals(type)) ? true : false;

                                if (isCurrName || isDefaultSelect) {

                                    String status = map.get("status").toString();
                                    String rtnCode = String.valueOf(map.get("rtnCode"));

                                    // Only rtnCode "0" or "-1" makes the header bill selectable;
                                    // any other code hides and unchecks its checkbox.
                                    if ("0".equals(rtnCode) || "-1".equals(rtnCode)) {

                                        statusCheckBox.setVisibility(View.VISIBLE);
                                        statusCheckBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                                        statusCheckBox.setContentDescription("電號:" + map.get("customNo").toString() + "電費選取方塊");


                                        // The pre-check applies only to the bill matching the
                                        // customNo argument, not to a default pick.
                                        if (isCurrName) {

                                            statusCheckBox.setChecked(true);
                                        }
                                    } else {

                                        statusCheckBox.setVisibility(View.INVISIBLE);
                                        statusCheckBox.setChecked(false);
                                        statusCheckBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                                    }

                                    nameText.setText(map.get("name").toString());

                                    // 電號暱稱
                                    String customNo = InputValidator.getElectricNickname(map.get("customNo").toString(), getActivity());
                                    // 註冊姓名
                                    String memName = InputValidator.getElectricNameByNumber(map.get("customNo").toString(), getActivity());
                                    // Falls back to the name from the response when no registered
                                    // name is found for the number.
                                    if (memName.length() == 0) {
                                        memName = map.get("name").toString();
                                    }

                                    nameText.setText(globalVariable.maskMiddle(memName) + ((customNo.length() == 0) ? "" : "(" + customNo + ")"));

                                    // fee
                                    feeText.setText(map.get("totalAmountText").toString() + "元");
                                    // A total of "0" keeps the fee's space but hides it.
                                    if ("0".equals(map.get("totalAmount").toString())) {

                                        feeText.setVisibility(View.INVISIBLE);
                                    } else {

                                        feeText.setVisibility(View.VISIBLE);
                                    }

                                    // status
                                    statusText.setText(map.get("status").toString());

                                    // 客戶編號
                                    powerNoText.setText(map.get("customNoText").toString());
                                    // The tag keeps the raw number so clicks can find this bill in
                                    // billDataList and the payment button can tell the header bill
                                    // apart.
                                    powerNoText.setTag(map.get("customNo").toString());

                                    if ("未繳".equals(status)) {
                                        statusText.setTextColor(getResources().getColor(R.color.text_666666));
                                    } else {
                                        statusText.setTextColor(getResources().getColor(R.color.text_666666));
                                        if ("-2".equals(rtnCode) || "-3".equals(rtnCode)) {
                                            statusText.setTextColor(getResources().getColor(R.color.default_green));
                                        }
                                    }

                                    // For rtnCode "-2" or "-3" the fee is removed from layout; the
                                    // index visibility set here is overridden by the next check,
                                    // which shows it only for "0" or "-1".
                                    if (!"-2".equals(rtnCode) && !"-3".equals(rtnCode)) {
                                        indexLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        feeText.setVisibility(View.GONE);
                                        indexLayout.setVisibility(View.GONE);
                                    }
                                    if ("0".equals(rtnCode) || "-1".equals(rtnCode)) {
                                        indexLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        indexLayout.setVisibility(View.GONE);
                                    }
                                } else {

                                    // 未選定
                                    checkedBillList.add(map);
                                }
                            }

                            // Items were added to the list the adapter already holds, so a notify
                            // is enough to redraw it.
                            billAdapter.notifyDataSetChanged();// update ListView
                        }
                    }

                } catch (Exception e) {
                    getLogTag();
                    Log.getStackTraceString(e);
                    // The response may arrive after the fragment is detached, when getResources
                    // would fail, so the error dialog is only shown while added.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), PaymentBillFragment.this.getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }

                // Runs for both the success and error paths, since the catch does not return.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map jsonMap) {

                loadingDialog.dismiss();
            }

        });
    }


    /**
     * The adapter wraps the given list itself, so later edits to it need notifyDataSetChanged,
     * while a newly assigned list needs this method again.
     */
    public void updateAdapter(ArrayList dataList) {

        billAdapter = new PaymentListAdapter(getActivity(), dataList);
        feeListView.setAdapter(billAdapter);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bill_zone1:

                // Opens the detail screen for the header bill, found by matching customNo against
                // powerNoText's tag; with several matches the last wins.
                if (this.billDataList.size() > 0) {

                    HashMap dataMap = new HashMap();
                    // 取當前選取的電號明細
                    for (int i = 0; i < this.billDataList.size(); i++) {

                        HashMap map = (HashMap) this.billDataList.get(i);
                        if (map.get("customNo").toString().equals(powerNoText.getTag())) {

                            dataMap = map;
                        }
                    }

                    // No match leaves an empty map without "bills", which stops here.
                    if (!dataMap.containsKey("bills"))
                        break;

                    // Only payable bills (rtnCode "0" or "-1") open the detail screen, with the
                    // whole map passed as a Serializable.
                    String rtnCode = dataMap.get("rtnCode").toString();
                    if ("0".equals(rtnCode) || "-1".equals(rtnCode)) {

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("dataMap", dataMap);

                        Intent intent = new Intent(getActivity(), PaymentV3BillDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                }
                break;

            case R.id.bill_checkbox:

                // The header checkbox follows the toggle only while it is visible, so a
                // non-payable header bill stays unchecked.
                if (statusCheckBox.getVisibility() == View.VISIBLE)
                    statusCheckBox.setChecked(billCheckBox.isChecked());

                // 僅 rtnCode 為 0 或 -1 的帳單隨勾選切換
                for (Object checkedObj : checkedBillList) {

                    HashMap map = (HashMap) checkedObj;
                    String rtnCode = String.valueOf(map.get("rtnCode"));
                    if (!"0".equals(rtnCode) && !"-1".equals(rtnCode)) {
                        continue;
                    }
                    map.put("isChecked", billCheckBox.isChecked());
                }

                billAdapter.notifyDataSetChanged();
                break;

            // Collects checked list bills plus the header bill, then checks business IDs before
            // paying.
            case R.id.payment_btn:
                // 判斷當前的狀態，是否進行選取

                // 按下send鈕進行繳費
                java.util.ArrayList data = new ArrayList();

                for (Object checkedObj : checkedBillList) {

                    HashMap map = (HashMap) checkedObj;
                    // The cast relies on the callback having set "isChecked" on every list bill.
                    if ((boolean) map.get("isChecked"))
                        data.add(checkedObj);
                }

                data.size();

                for (int i = 0; i < billDataList.size(); i++) {

                    HashMap map = (HashMap) billDataList.get(i);
                    String hintMsg = "";
                    if (map.containsKey("hintMsg")) {

                        hintMsg = map.get("hintMsg").toString();
                    }

                    // 判斷當前的電號項目是否正在停留
                    if (map.get("customNo").toString().equals(powerNoText.getTag()) && statusCheckBox.isChecked() && hintMsg.equals("")) {

                        map.toString();
                        data.add(map);
                    }
                }

                data.size();

                // With nothing selected an error dialog is shown and no activity starts.
                if (data.size() == 0) {

                    globalVariable.showSimpleErrorDialog(getActivity(), "尚未選擇任何電號");
                } else {

                    checkBussinessAndPay(data);
                }
                break;

            case R.id.add_btn:
                startActivity(new Intent(getActivity(), PaymentV3QuickActivity.class));
                break;

            // Routes this view's click through the payment button's handler via performClick.
            case R.id.send_textView:
                paymentButton.performClick();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        }
        // Returning false leaves every touch unconsumed, so normal click handling still runs.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_payment_bill_v3, container, false);
        initViews();
        // Must follow initViews, which assigns globalVariable.
        globalVariable.logFunctionEvent(getActivity(), "Y", "繳費", "繳費-電費");

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        // In "scan" mode the stored list is not used, so no reload check is needed.
        if (!"scan".equals(type)) {

            refreshElectricList();
        }
    }
}
