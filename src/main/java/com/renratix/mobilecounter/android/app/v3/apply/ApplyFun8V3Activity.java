/*
 * Runs the form for requesting a switch of a customer's billing type. onCreate stores the
 * launching intent's extras, then initViews fills a masked customer summary from them and prefills
 * the applicant fields when globalVariable.isActive is true. Tapping send runs submitForm, which
 * validates the fields in order and stops at the first failure. When every check passes,
 * submitForm builds a string map of request parameters, and startConfirm packs it with row titles
 * and the API name applyCase/changeUseType into a bundle for ApplyFun1ConfirmV3Activity.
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
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyFun8V3Activity
extends BaseActivity
implements View.OnClickListener {
    public GlobalVariable globalVariable;
    public Dialog dialog;
    public TextView titleView;
    public ImageView scanBtn;
    public ImageView backBtn;
    public LinearLayout sendBtn;
    public LinearLayout closeBtn;
    public EditText nameEditText;
    public EditText phoneEditText;
    public EditText mobilePhoneEditText;
    public EditText remarkEditText;
    /**
     * Set by onCreate before initViews runs. initViews and submitForm both read customNo,
     * customName, customAddr and useType from it. useType must be present, since both methods call
     * equals on it directly.
     */
    public Bundle intentExtras;
    public TextView customNoView;
    public TextView customNameView;
    public TextView customAddrView;
    public TextInputLayout nameLayout;
    public TextInputLayout phoneLayout;
    public TextInputLayout mobilePhoneLayout;
    public TextInputLayout remarkLayout;
    public TextView useTypeView;

    /**
     * Binds each view, fills the customer summary and routes every button's clicks to onClick on
     * this activity. It depends on intentExtras already being assigned, and it is also where
     * globalVariable is assigned.
     */
    private void initViews() {
        this.globalVariable = (GlobalVariable)this.getApplicationContext();
        this.dialog = this.globalVariable.createProgressDialog(this, this.dialog);
        this.titleView = (TextView)this.findViewById(R.id.title_textView);
        this.titleView.setText(this.getResources().getString(R.string.icon_apply_title8));
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.root_layout);
        this.globalVariable.attachTouchListenerRecursive(linearLayout);
        this.useTypeView = (TextView)this.findViewById(R.id.useType_textView);
        this.nameLayout = (TextInputLayout)this.findViewById(R.id.til_name);
        this.phoneLayout = (TextInputLayout)this.findViewById(R.id.til_phone);
        this.mobilePhoneLayout = (TextInputLayout)this.findViewById(R.id.til_mobile_phone);
        this.remarkLayout = (TextInputLayout)this.findViewById(R.id.til_remark);
        this.nameLayout.setEndIconMode(2);
        this.phoneLayout.setEndIconMode(2);
        this.mobilePhoneLayout.setEndIconMode(2);
        this.remarkLayout.setEndIconMode(2);
        this.customNoView = (TextView)this.findViewById(R.id.customNo_textView);
        this.customAddrView = (TextView)this.findViewById(R.id.custAddr_textView);
        this.customNameView = (TextView)this.findViewById(R.id.custName_textView);
        this.customNoView.setText(this.intentExtras.getString("customNo"));
        this.customNameView.setText(this.intentExtras.getString("customName"));
        // Masking changes only the displayed text. submitForm sends the unmasked name and address
        // taken from intentExtras, not the text of these views.
        this.globalVariable.maskMiddleTextView(this.customNameView);
        this.customAddrView.setText(this.intentExtras.getString("customAddr"));
        this.globalVariable.maskTextViewValue(this.customAddrView);
        // Shows the current billing type as one of two fixed labels: useType "1" picks the first
        // and any other value picks the second. submitForm then requests the other type, so "1"
        // sends "2", while "2" (or anything else) sends "1".
        this.useTypeView.setText(this.intentExtras.getString("useType").equals("1") ? "\u71df\u696d\u7528\u96fb\u8a08\u8cbb" : "\u975e\u71df\u696d\u7528\u96fb\u8a08\u8cbb");
        this.nameEditText = (EditText)this.findViewById(R.id.name_editText);
        this.phoneEditText = (EditText)this.findViewById(R.id.phone_editText);
        this.mobilePhoneEditText = (EditText)this.findViewById(R.id.mobile_phone_editText);
        this.remarkEditText = (EditText)this.findViewById(R.id.remark_editText);
        this.backBtn = (ImageView)this.findViewById(R.id.back_btn);
        this.backBtn.setOnClickListener(this);
        this.scanBtn = (ImageView)this.findViewById(R.id.scan_btn);
        this.scanBtn.setOnClickListener(this);
        this.closeBtn = (LinearLayout)this.findViewById(R.id.close_btn);
        this.closeBtn.setOnClickListener(this);
        this.sendBtn = (LinearLayout)this.findViewById(R.id.send_btn);
        this.sendBtn.setOnClickListener(this);
        // Prefill applicant data for a logged-in member
        if (this.globalVariable.isActive) {
            // Fills the field from the same encrypted preference that submitForm sends as phoneNo,
            // so for a member both start out equal. The field stays editable, and applyPhone
            // carries whatever the user leaves in it.
            this.mobilePhoneEditText.setText(this.globalVariable.getEncryptedPreference("mmMyKey", this, true));
            // The memberData map must hold a non-null username, because toString is called on it
            // without a check.
            Map map = (Map)ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            this.nameEditText.setText(map.get("username").toString());
            // End icons are hidden only on the two prefilled fields; the phone and remark layouts
            // keep theirs.
            this.nameLayout.setEndIconVisible(false);
            this.mobilePhoneLayout.setEndIconVisible(false);
        }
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
            case R.id.scan_btn: {
                this.openApplyNote("04", "\u7528\u9014\u8b8a\u66f4");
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
        this.setContentView(R.layout.activity_apply_fun8_v3);
        this.intentExtras = this.getIntent().getExtras();
        this.initViews();
        this.globalVariable.logFunctionEvent(this, "Y", "\u7533\u8fa6", "\u7533\u8fa6-\u7528\u9014\u8b8a\u66f4-\u7533\u8acb\u9801");
    }

    @Override
    public void onResume() {
        super.onResume();
        this.globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Each failed check shows its message on the matching field through showInputErrorWithFocus
     * and returns, so at most one error appears per tap. The name and mobile number are required
     * and format-checked, the landline is optional, and the remark is required.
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
        // TextUtils.isEmpty short-circuits the format check, so the landline is validated only
        // when something was typed. An empty landline passes and is sent as an empty applyTel.
        if (!TextUtils.isEmpty(this.phoneEditText.getText().toString()) && !InputValidator.isPhoneWithExtension(this.phoneEditText.getText().toString())) {
            this.globalVariable.showInputErrorWithFocus(this.phoneLayout, "\u806f\u7d61\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
            return;
        }
        if (this.remarkEditText.getText().toString().length() == 0) {
            this.globalVariable.showInputErrorWithFocus(this.remarkLayout, "\u7528\u96fb\u7528\u9014\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }
        {
            HashMap<String, String> input = new HashMap<String, String>();
            // phoneNo comes from the stored preference, not from the mobile field, so editing the
            // field changes only applyPhone.
            input.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey", this, true));
            input.put("deviceId", this.globalVariable.getAndroidId());
            input.put("customNo", this.intentExtras.getString("customNo"));
            input.put("customName", this.intentExtras.getString("customName"));
            input.put("customAddr", this.intentExtras.getString("customAddr"));
            input.put("applyUserType", "N");
            input.put("applyName", this.nameEditText.getText().toString());
            input.put("applyTel", this.phoneEditText.getText().toString());
            input.put("applyPhone", this.mobilePhoneEditText.getText().toString());
            // The requested billing type is the opposite of the current one
            input.put("useType", this.intentExtras.getString("useType").equals("1") ? "2" : "1");
            input.put("remark", this.remarkEditText.getText().toString());
            this.startConfirm(input);
            input.toString();
        }
    }

    /**
     * Builds one bundle that carries both the request and everything the confirm page displays.
     * Each titleN pairs with valueN for a confirm row, and each resultTitleN pairs with
     * resultkeyN, the key whose value fills that result row. To add a row, add both keys and raise
     * the matching count.
     */
    public void startConfirm(HashMap file) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", file);
        bundle.putString("apiName", "applyCase/changeUseType");
        bundle.putString("customNo", (String)file.get("customNo"));
        bundle.putString("customAddr", (String)file.get("customAddr"));
        bundle.putString("customName", (String)file.get("customName"));
        bundle.putString("title1", "\u7533\u8acb\u9805\u76ee");
        bundle.putString("title2", "\u96fb\u865f");
        bundle.putString("title3", "\u7528\u96fb\u6236\u540d");
        bundle.putString("title4", "\u7528\u96fb\u5730\u5740");
        bundle.putString("title5", "\u8b8a\u66f4\u5f8c\u8a08\u8cbb");
        bundle.putString("title6", "\u8b8a\u66f4\u5f8c\u7528\u96fb\u7528\u9014");
        bundle.putString("value1", "\u7528\u9014\u8b8a\u66f4");
        // The row shows the customer number through formatBarcode, while params keeps the raw
        // value.
        bundle.putString("value2", InputValidator.formatBarcode((String)file.get("customNo")));
        bundle.putString("value3", (String)file.get("customName"));
        bundle.putString("value4", (String)file.get("customAddr"));
        // Reads the requested type, already flipped, so "1" shows the label that initViews shows
        // for a type of "1".
        bundle.putString("value5", ((String)file.get("useType")).equals("1") ? "\u71df\u696d\u7528\u96fb\u8a08\u8cbb" : "\u975e\u71df\u696d\u7528\u96fb\u8a08\u8cbb");
        // The remark text is shown under the title for the use after the change, so the remark
        // field carries the requested new use.
        bundle.putString("value6", (String)file.get("remark"));
        // Must stay equal to the number of title/value pairs, title1 to title6.
        bundle.putInt("confirmCount", 6);
        bundle.putString("resultTitle1", "\u53d7\u7406\u865f\u78bc");
        bundle.putString("resultTitle2", "\u7533\u8acb\u9805\u76ee");
        bundle.putString("resultTitle3", "\u7533\u8acb\u65e5\u671f");
        bundle.putString("resultTitle4", "\u96fb\u865f");
        bundle.putString("resultTitle5", "\u7528\u96fb\u6236\u540d");
        bundle.putString("resultTitle6", "\u7528\u96fb\u5730\u5740");
        bundle.putString("resultTitle7", "\u8b8a\u66f4\u5f8c\u8a08\u8cbb");
        bundle.putString("resultTitle8", "\u8b8a\u66f4\u5f8c\u7528\u96fb\u7528\u9014");
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "useTypeText");
        bundle.putString("resultkey8", "remark");
        // Must stay equal to the number of result pairs, resultTitle1 to resultTitle8 with
        // resultkey1 to resultkey8.
        bundle.putInt("resultCount", 8);
        ArrayList<String> list = new ArrayList<String>();
        // The list holds bundle key names, not texts: value5 and resultkey7, the post-change
        // billing rows of the confirm and result listings.
        list.add("value5");
        list.add("resultkey7");
        bundle.putStringArrayList("greenTextList", list);
        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(bundle);
        // This activity is not finished here, so it stays on the back stack beneath the confirm
        // page.
        this.startActivity(intent);
    }
}
