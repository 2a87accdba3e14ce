/*
 * Runs the form for booking a meter inspection on a chosen day. onCreate stores the launching
 * intent's extras, then initViews shows a masked customer summary, prefills member data and opens
 * a reminder dialog that cannot be cancelled. showDatePicker builds parallel label and id arrays
 * from the workDayList extra and shows them in a NumberPicker; confirming a choice records its
 * index and writes the label into dateView. submitForm validates the fields in order, sends the
 * selected day's id as reserveDate, and startConfirm hands everything to
 * ApplyFun1ConfirmV3Activity under the API name applyCase/inspectMeter.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyFun9V3Activity
extends BaseActivity
implements View.OnClickListener {
    public GlobalVariable globalVariable;
    public Dialog dialog;
    public TextView titleView;
    public ImageView scanBtn;
    public ImageView backBtn;
    public LinearLayout sendBtn;
    public LinearLayout closeBtn;
    public LinearLayout dateBtn;
    public EditText nameEditText;
    public EditText phoneEditText;
    public EditText mobilePhoneEditText;
    public EditText reasonEditText;
    public Bundle intentExtras;
    public TextView customNoView;
    public TextView customNameView;
    public TextView customAddrView;
    /**
     * Holds the picked day's label. In this class it is set only by the picker's OK handler, and
     * submitForm treats empty text as "no date chosen".
     */
    public TextView dateView;
    public TextInputLayout nameLayout;
    public TextInputLayout phoneLayout;
    public TextInputLayout mobilePhoneLayout;
    public TextInputLayout reasonLayout;
    /**
     * Parallel arrays: index i of dayTexts and dayIds comes from the same workDayList entry. Both
     * stay null until showDatePicker first builds them.
     */
    public String[] dayTexts;
    public String[] dayIds;
    /**
     * Index into both day arrays. It stays 0 until the user confirms a choice, and it seeds the
     * picker's start value the next time the picker opens.
     */
    public int selectedDayIndex = 0;

    /**
     * Static accessor through which the picker's OK listener reads dayTexts from the enclosing
     * activity at click time.
     */
    public static String[] getDayTexts(ApplyFun9V3Activity activity) {
        return activity.dayTexts;
    }

    /**
     * Binds each view, fills the customer summary, wires the buttons to onClick and finally shows
     * the reminder dialog. Because onCreate calls this method, the reminder appears each time the
     * activity is created. It needs intentExtras already set, and it is what assigns
     * globalVariable.
     */
    private void initViews() {
        this.globalVariable = (GlobalVariable)this.getApplicationContext();
        this.dialog = this.globalVariable.createProgressDialog(this, this.dialog);
        this.titleView = (TextView)this.findViewById(R.id.title_textView);
        this.titleView.setText(this.getResources().getString(R.string.icon_apply_title9));
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.root_layout);
        this.globalVariable.attachTouchListenerRecursive(linearLayout);
        this.dateView = (TextView)this.findViewById(R.id.date_textView);
        this.nameLayout = (TextInputLayout)this.findViewById(R.id.til_name);
        this.phoneLayout = (TextInputLayout)this.findViewById(R.id.til_phone);
        this.mobilePhoneLayout = (TextInputLayout)this.findViewById(R.id.til_mobile_phone);
        this.reasonLayout = (TextInputLayout)this.findViewById(R.id.til_reason);
        this.nameLayout.setEndIconMode(2);
        this.phoneLayout.setEndIconMode(2);
        this.mobilePhoneLayout.setEndIconMode(2);
        this.reasonLayout.setEndIconMode(2);
        this.customNoView = (TextView)this.findViewById(R.id.customNo_textView);
        this.customAddrView = (TextView)this.findViewById(R.id.custAddr_textView);
        this.customNameView = (TextView)this.findViewById(R.id.custName_textView);
        this.customNoView.setText(this.intentExtras.getString("customNo"));
        this.customNameView.setText(this.intentExtras.getString("customName"));
        // Masking affects only the display; submitForm sends the unmasked values taken from
        // intentExtras.
        this.globalVariable.maskMiddleTextView(this.customNameView);
        this.customAddrView.setText(this.intentExtras.getString("customAddr"));
        this.globalVariable.maskTextViewValue(this.customAddrView);
        this.backBtn = (ImageView)this.findViewById(R.id.back_btn);
        this.backBtn.setOnClickListener(this);
        this.scanBtn = (ImageView)this.findViewById(R.id.scan_btn);
        this.scanBtn.setOnClickListener(this);
        this.closeBtn = (LinearLayout)this.findViewById(R.id.close_btn);
        this.closeBtn.setOnClickListener(this);
        this.sendBtn = (LinearLayout)this.findViewById(R.id.send_btn);
        this.sendBtn.setOnClickListener(this);
        this.dateBtn = (LinearLayout)this.findViewById(R.id.date_btn);
        this.dateBtn.setOnClickListener(this);
        this.nameEditText = (EditText)this.findViewById(R.id.name_editText);
        this.phoneEditText = (EditText)this.findViewById(R.id.phone_editText);
        this.mobilePhoneEditText = (EditText)this.findViewById(R.id.mobile_phone_editText);
        this.reasonEditText = (EditText)this.findViewById(R.id.reason_editText);
        // Prefill applicant data for a logged-in member
        if (this.globalVariable.isActive) {
            // Fills the field from the same encrypted preference that submitForm later sends as
            // phoneNo. Only the name and mobile layouts lose their end icons.
            this.mobilePhoneEditText.setText(this.globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map map = (Map)ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            // The memberData map must hold a non-null username, because toString is called on it
            // without a check.
            this.nameEditText.setText(map.get("username").toString());
            this.nameLayout.setEndIconVisible(false);
            this.mobilePhoneLayout.setEndIconVisible(false);
        }
        // Reminder dialog shown when the page opens
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        // Because the dialog cannot be cancelled, the back key and touches outside it do not close
        // it; the ok button's listener below dismisses it.
        alertDialog.setCancelable(false);
        alertDialog.show();
        View view = this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        // AlertDialog installs its own layout when it is first shown, so the custom view is set on
        // the window after show(). Set earlier, it would be replaced.
        alertDialog.getWindow().setContentView(view);
        TextView textView2 = (TextView)view.findViewById(R.id.msg_textView);
        textView2.setText("\u63d0\u9192\u60a8\uff0c\u70ba\u6e1b\u5c11\u56e0\u5b63\u7bc0\u7b49\u56e0\u7d20\u9020\u6210\u7528\u96fb\u5ea6\u6578\u589e\u52a0\uff0c\u53ef\u5148\u53c3\u8003\u96fb\u8cbb\u5e33\u55ae\u6240\u5217\u793a\u53bb\u5e74\u540c\u671f\u5ea6\u6578\u6216\u6bd4\u8f03\u4e0a\u671f\u5ea6\u6578\u5f8c\uff0c\u4ecd\u6709\u7591\u7fa9\u518d\u884c\u7533\u8fa6\u4e26\u7d04\u671f\u6703\u52d8\u3002");
        LinearLayout linearLayout2 = (LinearLayout)view.findViewById(R.id.ok_btn);
        LinearLayout linearLayout3 = (LinearLayout)view.findViewById(R.id.close_btn);
        TextView textView3 = (TextView)view.findViewById(R.id.close_textView);
        TextView textView4 = (TextView)view.findViewById(R.id.ok_textView);
        textView4.setText(this.getResources().getString(R.string.dialog_btn_iknow));
        linearLayout2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        }
        );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn: {
                this.finish();
                break;
            }
            case R.id.close_btn: {
                this.finish();
                break;
            }
            case R.id.date_btn: {
                this.showDatePicker();
                break;
            }
            case R.id.scan_btn: {
                this.openApplyNote("07", "\u96fb\u8868\u52d8\u9a57");
                break;
            }
            case R.id.send_btn: {
                this.submitForm();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_apply_fun9_v3);
        this.intentExtras = this.getIntent().getExtras();
        this.initViews();
        this.globalVariable.logFunctionEvent(this, "Y", "\u7533\u8fa6", "\u7533\u8fa6-\u96fb\u8868\u52d8\u9a57-\u7533\u8acb\u9801");
    }

    @Override
    public void onResume() {
        // Calls add on finishableActivitiesV on every resume, not only the first.
        super.onResume();
        this.globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * The checks run in a fixed order, and the first failure reports its message and returns, so
     * at most one error shows per tap. The landline is checked only when it is non-empty. The date
     * and reason are required.
     */
    public final void submitForm() {
        if (this.nameEditText.getText().toString().length() == 0) {
            this.globalVariable.showInputErrorWithFocus(this.nameLayout, "\u7533\u8acb\u4eba\u59d3\u540d\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        if (!InputValidator.isLetterOrChinese(this.nameEditText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.nameLayout, "\u7533\u8acb\u4eba\u59d3\u540d\u9700\u70ba\u4e2d\u82f1\u6587\u5b57");
            return;
        }
        if (this.mobilePhoneEditText.getText().toString().length() == 0) {
            this.globalVariable.showInputErrorWithFocus(this.mobilePhoneLayout, "\u884c\u52d5\u96fb\u8a71\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        if (!InputValidator.isMobileNumber(this.mobilePhoneEditText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.mobilePhoneLayout, "\u884c\u52d5\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
            return;
        }
        if (!TextUtils.isEmpty(this.phoneEditText.getText().toString()) && !InputValidator.isPhoneWithExtension(this.phoneEditText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.phoneLayout, "\u806f\u7d61\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
            return;
        }
        // The date has no TextInputLayout, so its error goes to a plain dialog. Since only the
        // picker's OK handler fills dateView here, passing this check means showDatePicker has
        // already built dayIds for the lookup below.
        if (this.dateView.getText().toString().length() == 0) {
            this.globalVariable.showSimpleErrorDialog(this, "\u52d8\u9a57\u65e5\u671f\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        if (this.reasonEditText.getText().toString().length() == 0) {
            this.globalVariable.showInputErrorWithFocus(this.reasonLayout, "\u52d8\u9a57\u539f\u56e0\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        {
            HashMap<String, String> input = new HashMap<String, String>();
            input.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey", this, true));
            input.put("deviceId", this.globalVariable.getAndroidId());
            input.put("customNo", this.intentExtras.getString("customNo"));
            input.put("customName", this.intentExtras.getString("customName"));
            input.put("customAddr", this.intentExtras.getString("customAddr"));
            input.put("applyUserType", "N");
            input.put("applyName", this.nameEditText.getText().toString());
            input.put("applyTel", this.phoneEditText.getText().toString());
            input.put("applyPhone", this.mobilePhoneEditText.getText().toString());
            // Sends the id, not the label. For example, with entries {dayText "Mon", dayId "d1"}
            // and {dayText "Tue", dayId "d2"}, choosing the second shows "Tue" but sends "d2".
            input.put("reserveDate", this.dayIds[this.selectedDayIndex]);
            input.put("reason", this.reasonEditText.getText().toString());
            this.startConfirm(input);
            input.toString();
        }
    }

    /**
     * Rebuilds both arrays from workDayList each time it opens. Each entry must be a map with
     * dayText and dayId; an empty list opens no picker, since NumberPicker rejects a max of -1.
     */
    public void showDatePicker() {
        ArrayList list = (ArrayList)this.intentExtras.getSerializable("workDayList");
        if (list.isEmpty()) {
            return;
        }
        // The arrays are rebuilt from the same intent extra each time, so their length never
        // changes between openings. That keeps a stored selectedDayIndex in range.
        this.dayTexts = new String[list.size()];
        this.dayIds = new String[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            Map map = (Map)list.get(i);
            this.dayTexts[i] = map.get("dayText").toString();
            this.dayIds[i] = map.get("dayId").toString();
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.layout_trans_dialog_v3);
        TextView textView = (TextView)dialog.findViewById(R.id.ok_btn);
        TextView textView2 = (TextView)dialog.findViewById(R.id.title);
        textView2.setText("\u9078\u64c7\u65e5\u671f");
        final NumberPicker numberPicker = (NumberPicker)dialog.findViewById(R.id.numberPicker);
        // Each index gets one label: three days give values 0 to 2, matching the three entries
        // handed to setDisplayedValues.
        numberPicker.setMaxValue(this.dayTexts.length - 1);
        numberPicker.setMinValue(0);
        // Opens on the last confirmed day, or on the first day the first time.
        numberPicker.setValue(this.selectedDayIndex);
        numberPicker.setDisplayedValues(this.dayTexts);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setDescendantFocusability(393216);
        textView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The index is stored only when OK is tapped. Closing the dialog any other way
                // leaves the earlier choice and dateView unchanged.
                ApplyFun9V3Activity.this.selectedDayIndex = numberPicker.getValue();
                dialog.dismiss();
                ApplyFun9V3Activity activity = ApplyFun9V3Activity.this;
                activity.dateView.setText(ApplyFun9V3Activity.getDayTexts(activity)[ApplyFun9V3Activity.this.selectedDayIndex]);
            }
        }
        );
        dialog.show();
    }

    /**
     * Uses the same bundle layout as the other apply screens: five title/value pairs counted by
     * confirmCount, and seven result pairs counted by resultCount. The date row is highlighted
     * through greenTextList.
     */
    public void startConfirm(HashMap file) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", file);
        bundle.putString("apiName", "applyCase/inspectMeter");
        bundle.putString("customNo", (String)file.get("customNo"));
        bundle.putString("customAddr", (String)file.get("customAddr"));
        bundle.putString("customName", (String)file.get("customName"));
        bundle.putString("title1", "\u7533\u8acb\u9805\u76ee");
        bundle.putString("title2", "\u96fb\u865f");
        bundle.putString("title3", "\u7528\u96fb\u6236\u540d");
        bundle.putString("title4", "\u7528\u96fb\u5730\u5740");
        bundle.putString("title5", "\u7d04\u5b9a\u6703\u52d8\n\u65e5\u671f");
        bundle.putString("value1", "\u96fb\u8868\u52d8\u9a57");
        // The row shows the customer number through formatBarcode, while params keeps the raw
        // number.
        bundle.putString("value2", InputValidator.formatBarcode((String)file.get("customNo")));
        bundle.putString("value3", (String)file.get("customName"));
        bundle.putString("value4", (String)file.get("customAddr"));
        // Shows reserveDate, which holds the selected dayId rather than the dayText that dateView
        // displayed on the form.
        bundle.putString("value5", (String)file.get("reserveDate"));
        bundle.putInt("confirmCount", 5);
        bundle.putString("resultTitle1", "\u53d7\u7406\u865f\u78bc");
        bundle.putString("resultTitle2", "\u7533\u8acb\u9805\u76ee");
        bundle.putString("resultTitle3", "\u7533\u8acb\u65e5\u671f");
        bundle.putString("resultTitle4", "\u96fb\u865f");
        bundle.putString("resultTitle5", "\u7528\u96fb\u6236\u540d");
        bundle.putString("resultTitle6", "\u7528\u96fb\u5730\u5740");
        bundle.putString("resultTitle7", "\u7d04\u5b9a\u6703\u52d8\n\u65e5\u671f");
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "reserveDate");
        bundle.putInt("resultCount", 7);
        ArrayList<String> list = new ArrayList<String>();
        // The list holds bundle key names: value5 and resultkey7, the inspection-date rows of the
        // confirm and result listings.
        list.add("value5");
        list.add("resultkey7");
        bundle.putStringArrayList("greenTextList", list);
        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

}
