/*
 * Runs the form for changing an electricity account's billing use type. onCreate stores the
 * launching intent's extras in bundle and then calls declare, which binds the views and shows the
 * account's number, name and address, masking the name and address. For an active member, declare
 * also prefills the mobile number and the applicant name. The send button runs changeUseType,
 * which validates the inputs and builds a parameter map. toNextFragment then packs that map, with
 * the labels for the confirm and result pages, into a new bundle and starts
 * ApplyFun1ConfirmActivity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplyFun8Activity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = ApplyFun8Activity.class.getSimpleName();
    /**
     * Holds the launching intent's extras, including customNo, customName, customAddr and useType;
     * declare and changeUseType both read it, so it must be set before either runs.
     */
    public Bundle bundle;
    public TextView title_textView, customNo_textView, custName_textView, custAddr_textView, useType_textView;
    public ImageView back_btn, scan_btn;
    public LinearLayout close_btn, send_btn;
    public EditText name_editText, phone_editText, mobile_phone_editText, remark_editText;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public TextInputLayout til_name, til_phone, til_remark, til_mobile_phone;

    /**
     * Must run after setContentView and after bundle is assigned, because every findViewById and
     * bundle read here depends on both.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title8));
        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        useType_textView = (TextView) findViewById(R.id.useType_textView);
        til_name = (TextInputLayout) findViewById(R.id.til_name);
        til_phone = (TextInputLayout) findViewById(R.id.til_phone);
        til_mobile_phone = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        til_remark = (TextInputLayout) findViewById(R.id.til_remark);
        // All four inputs get a clear-text end icon; the active-member branch below hides it again
        // for the two prefilled fields.
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_remark.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        // The account number is shown as given, while the name and address below are masked after
        // being set, so masking works on the text already in the view.
        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        //將用電戶名做星星處理
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        //將用電地址做星星處理
        globalVariable.maskTextViewValue(custAddr_textView);

        String useType = bundle.getString("useType");
        // This shows the current type: "1" shows the business-billing label and any other value
        // shows the non-business one. changeUseType submits the opposite type.
        useType_textView.setText(useType.equals("1") ? "營業用電計費" : "非營業用電計費");

        name_editText = (EditText) findViewById(R.id.name_editText);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        remark_editText = (EditText) findViewById(R.id.remark_editText);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        scan_btn = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);

        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        // Only for an active member: the mobile number comes from the encrypted preference and the
        // name from the cached member data.
        if (globalVariable.isActive) {
            String mobileK = globalVariable.getEncryptedPreference("mmMyKey", this, true);
            mobile_phone_editText.setText(mobileK);

            Map<String, String> memberMap = (Map<String, String>)
                    ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

            // Fills name_editText from the member map's "username" entry.
            ApplyFormHelper.setTextFromMap(memberMap, "username", name_editText);

            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }
    }

    /**
     * The checks run in order, and the first failure puts its message on that field's layout and
     * returns, so at most one error shows per tap. The name and mobile number are required, the
     * landline is checked only when it is filled in, and the usage remark is required.
     */
    private void changeUseType() {

        if (ApplyFormHelper.getLength(name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }
        if (!ApplyFormHelper.isChineseOrEnglish(name_editText)) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }
        if (ApplyFormHelper.getLength(mobile_phone_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }
        if (!ApplyFormHelper.isValidMobile(mobile_phone_editText)) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }
        // The landline is optional, so an empty field passes; a non-empty one must pass the
        // phone-with-extension check.
        if (!ApplyFormHelper.isEmpty(phone_editText) && !InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
            return;
        }
        if (ApplyFormHelper.getLength(remark_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_remark, "用電用途不可為空");
            return;
        }
        HashMap<String, String> p = new HashMap<String, String>();
        // phoneNo comes from the stored preference, not from the mobile field; the typed mobile
        // number is sent separately as applyPhone.
        String mobileK = globalVariable.getEncryptedPreference("mmMyKey", this, true);
        p.put("phoneNo", mobileK);
        String androidId = globalVariable.getAndroidId();
        p.put("deviceId", androidId);
        p.put("customNo", bundle.getString("customNo"));
        p.put("customName", bundle.getString("customName"));
        p.put("customAddr", bundle.getString("customAddr"));
        p.put("applyUserType", "N");

        // Copies each field's text into p under the given key; remark below is put directly from
        // its field.
        ApplyFormHelper.putText(name_editText, p, "applyName");
        ApplyFormHelper.putText(phone_editText, p, "applyTel");
        ApplyFormHelper.putText(mobile_phone_editText, p, "applyPhone");

        //變更後用途與目前相反
        String useType = bundle.getString("useType");
        // The stored useType is the opposite of the current one, so "1" becomes "2" and anything
        // else becomes "1"; value5 in toNextFragment reads this flipped value with the same
        // labels as in declare.
        p.put("useType", useType.equals("1") ? "2" : "1");
        p.put("remark", remark_editText.getText().toString());
        toNextFragment(p);
        p.toString();
    }

    @Override
    public void onClick(View view) {
        // The back and close buttons both just finish the activity without sending anything.
        switch (view.getId()) {
            case R.id.back_btn:
            case R.id.close_btn:
                this.finish();
                break;
            case R.id.send_btn:
                changeUseType();
                break;
            case R.id.scan_btn:
                // The scan button opens the notes page for this application type, passing id "04"
                // and its display name.
                String applyTypeId = "04", applyTypeName = "用途變更";
                toApplyNoteItemFragment(applyTypeId, applyTypeName);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun8);
        Intent i = getIntent();
        //取得bundle
        bundle = i.getExtras();
        declare();
        // Logged only after declare, so globalVariable is already set.
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-用途變更-申請頁");
    }


    @Override
    public void onResume() { // After a pause OR at startup
        super.onResume();
        // Adds this activity on every resume, so the same instance can appear in finishableActivitiesV
        // more than once.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Packs the confirm rows as titleN/valueN pairs and the result rows as resultTitleN/resultkeyN
     * pairs. confirmCount 6 and resultCount 8 must match the number of pairs, so adding a row
     * means raising the count too.
     */
    public void toNextFragment(HashMap<String, String> p) {
        // This local bundle shadows the field, so the intent extras read in declare stay
        // untouched.
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", p);
        bundle.putString("apiName", "applyCase/changeUseType");
        bundle.putString("customNo", p.get("customNo"));
        bundle.putString("customAddr", p.get("customAddr"));
        bundle.putString("customName", p.get("customName"));
        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "變更後計費");
        bundle.putString("title6", "變更後用電用途");
        bundle.putString("value1", "用途變更");
        // Only the display value is formatted; params keeps the raw account number.
        bundle.putString("value2", InputValidator.formatBarcode(p.get("customNo")));
        bundle.putString("value3", p.get("customName"));
        bundle.putString("value4", p.get("customAddr"));
        String useType = p.get("useType");
        // p holds the target type here, so "1" shows the business label; this must stay the
        // same mapping as in declare or the confirm page will show the wrong tariff.
        bundle.putString("value5", useType.equals("1") ? "營業用電計費" : "非營業用電計費");
        bundle.putString("value6", p.get("remark"));
        bundle.putInt("confirmCount", 6);

        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "變更後計費");
        bundle.putString("resultTitle8", "變更後用電用途");
        // Each resultkeyN names the entry whose value appears beside resultTitleN, for example
        // resultkey7 "useTypeText" beside "變更後計費".
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "useTypeText");
        bundle.putString("resultkey8", "remark");
        bundle.putInt("resultCount", 8);

        // Names the two tariff entries, value5 and resultkey7, by their bundle keys, so these
        // strings must match the keys set above.
        ArrayList<String> items = new ArrayList<>();
        items.add("value5");
        items.add("resultkey7");
        bundle.putStringArrayList("greenTextList", items);
        Intent intent = new Intent(this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(bundle);
        // This activity is not finished here, so going back from the confirm page returns to the
        // filled form.
        startActivity(intent);
    }

}
