/*
 * Edits two notification values for one electricity account: a usage limit accepted from 0 to
 * 10000 and a bill budget accepted from 0 to 9999999. Each value has its own zone, and two tabs
 * switch which zone is visible. The account number, name, address, nickname and both current
 * values come from the launch extras; the name and address are masked for display. Each zone's OK
 * button validates the text and then goes through a static helper to an update method. That method
 * posts the account number and value and, on code 1, writes the new value into the cached
 * electricList entry for the account. Otherwise it shows the server message and puts the field
 * back to the launch value.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

/**
 * The launch extras must be non-null by the time initViews runs, because it reads customNo,
 * custName, custAddr, nickname, notifyLimit and notifyBillBudget from them without a check.
 */
public class BillAmiSettingV3Activity extends Activity implements View.OnClickListener {
    public GlobalVariable globalVariable;
    public FrameLayout tabBtn1;
    public FrameLayout tabBtn2;
    public ImageView tabIcon1;
    public ImageView tabIcon2;
    public View tabBg1;
    public View tabBg2;
    public View kwZone;
    public View moneyZone;
    /**
     * 0 means the usage-limit tab is selected and 1 the budget tab. It is set by the tab buttons
     * in onClick.
     */
    public int selectedTab = 0;
    public ImageView backBtn;
    public TextView tabText1;
    public TextView tabText2;
    public TextView nicknameView, customNoView, custAddrView, custNameView;
    public Bundle extras;
    public Dialog dialog;
    /**
     * customNo is what both update requests send as electricNumber and what selects the matching
     * entry in the cached electricList. notifyLimit and notifyBillBudget start as the string
     * values passed in the extras.
     */
    public String customNo, notifyLimit, notifyBillBudget;
    public static final String TAG =
            BillAmiSettingV3Activity.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    public final void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(BillAmiSettingV3Activity.this, dialog);

        custNameView = (TextView) findViewById(R.id.custName_textView);
        custAddrView = (TextView) findViewById(R.id.custAddr_textView);
        customNoView = (TextView) findViewById(R.id.customNo_textView);
        nicknameView = (TextView) findViewById(R.id.nickname_textView);
        customNoView.setText(extras.getString("customNo"));
        custNameView.setText(extras.getString("custName"));
        custAddrView.setText(extras.getString("custAddr"));
        nicknameView.setText(extras.getString("nickname"));

        // Called after setText, so both masking calls receive views that already hold the account
        // text.
        globalVariable.maskMiddleTextView(custNameView);
        globalVariable.maskTextView(custAddrView);

        tabBtn1 = (FrameLayout) findViewById(R.id.tab_btn1);
        tabBtn1.setOnClickListener(this);
        tabBtn2 = (FrameLayout) findViewById(R.id.tab_btn2);
        tabBtn2.setOnClickListener(this);
        tabIcon1 = (ImageView) findViewById(R.id.tab_icon1);
        tabIcon2 = (ImageView) findViewById(R.id.tab_icon2);
        tabBg1 = (View) findViewById(R.id.tab_bg1);
        tabBg2 = (View) findViewById(R.id.tab_bg2);
        kwZone = findViewById(R.id.kw_zone);
        moneyZone = findViewById(R.id.money_zone);

        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        tabText1 = (TextView) findViewById(R.id.tab_textView1);
        tabText2 = (TextView) findViewById(R.id.tab_textView2);

        customNo = extras.getString("customNo");
        notifyLimit = extras.getString("notifyLimit");
        notifyBillBudget = extras.getString("notifyBillBudget");

        // Both zones are set up only after kwZone and moneyZone are found. They reuse the same
        // child ids (til_value, value_editText, ok_btn, close_btn, noteN_textView), so every
        // lookup has to go through the zone view rather than the activity.
        setupNotifyLimitZone();
        setupBudgetZone();

    }

    public void setupNotifyLimitZone() {

        final TextInputLayout tilValue = (TextInputLayout) kwZone.findViewById(R.id.til_value);
        final EditText valueEditText = (EditText) kwZone.findViewById(R.id.value_editText);
        // Pre-filled with the launch value. A missing extra gives null, which a TextView shows as
        // empty text.
        valueEditText.setText(extras.getString("notifyLimit"));
        LinearLayout okBtn = (LinearLayout) kwZone.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {//ok
            public void onClick(View v) {

                // Blank text gets the 0~10000 message here. Non-numeric or out-of-int-range text
                // such as "abc" or "99999999999" makes parseInt throw, and the catch below shows
                // the same message.
                if (valueEditText.getText().toString().equals("")) {
                    globalVariable.showInputErrorWithFocus(tilValue, "請輸入0~10000");
                    return;
                }

                int value;
                try {
                    value = Integer.parseInt(valueEditText.getText().toString());
                } catch (NumberFormatException e) {
                    globalVariable.showInputErrorWithFocus(tilValue, "請輸入0~10000");
                    return;
                }

                // The bound is inclusive: 10000 passes and 10001 is rejected.
                if (value > 10000) {
                    globalVariable.showInputErrorWithFocus(tilValue, "請輸入0~10000");
                    return;
                }

                // Goes through the static applyLimit, which forwards the parsed int to
                // updateNotifyLimit on this activity.
                applyLimit(BillAmiSettingV3Activity.this, value);

            }
        });
        LinearLayout closeBtn = (LinearLayout) kwZone.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {//close
            public void onClick(View v) {
                // Finishes the whole activity, not just this zone.
                finish();
            }
        });

        // The i-th note (0-based) goes into the view named note{i+1}_textView inside this zone and
        // is numbered i+1 by OrderSpan. A three-entry array fills note1 to note3. The layout needs
        // a matching view for every entry, or the lookup yields null and setText fails.
        String[] note = getResources().getStringArray(R.array.ami_updateNotifyLimit_note);
        for (int i = 0; i < note.length; i++) {
            TextView textView = (TextView) kwZone.findViewById(getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName()));
            String modifyName = note[i];
            OrderSpan noteNumberSpan = new OrderSpan(i + 1);
            SpannableString spannableString = new SpannableString(modifyName);
            // The OrderSpan covers the whole string with SPAN_INCLUSIVE_EXCLUSIVE, so the number
            // applies to the entire note paragraph.
            spannableString.setSpan(noteNumberSpan, 0, modifyName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }

    public static void applyLimit(BillAmiSettingV3Activity billAmiSettingV3Activity, int i) {

        //call api
        billAmiSettingV3Activity.updateNotifyLimit(i);
    }

    public void setupBudgetZone() {

        final TextInputLayout tilValue = (TextInputLayout) moneyZone.findViewById(R.id.til_value);
        final EditText valueEditText = (EditText) moneyZone.findViewById(R.id.value_editText);
        // Pre-filled with the budget from the extras, and a missing value shows as empty.
        valueEditText.setText(extras.getString("notifyBillBudget"));

        LinearLayout okBtn = (LinearLayout) moneyZone.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {//ok
            public void onClick(View v) {

                // Same checks as the usage-limit zone but with a 0~9999999 message. Blank or
                // unparseable text never reaches the request.
                if (valueEditText.getText().toString().equals("")) {
                    globalVariable.showInputErrorWithFocus(tilValue, "請輸入0~9999999");
                    return;
                }

                int value;
                try {
                    value = Integer.parseInt(valueEditText.getText().toString());
                } catch (NumberFormatException e) {
                    globalVariable.showInputErrorWithFocus(tilValue, "請輸入0~9999999");
                    return;
                }

                // Inclusive upper bound: 9999999 passes and 10000000 is rejected. Both are within
                // int range, so parseInt succeeds before this check.
                if (value > 9999999) {
                    globalVariable.showInputErrorWithFocus(tilValue, "請輸入0~9999999");
                    return;
                }

                // Forwards through the static applyBudget to updateNotifyBudget.
                applyBudget(BillAmiSettingV3Activity.this, value);

            }
        });
        LinearLayout closeBtn = (LinearLayout) moneyZone.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {//close
            public void onClick(View v) {
                finish();
            }
        });

        // Uses the same note-to-view numbering as the usage-limit zone, but with the budget note
        // array and views found inside moneyZone.
        String[] note = getResources().getStringArray(R.array.ami_updateNotifyLimit_money_note);
        for (int i = 0; i < note.length; i++) {
            TextView textView = (TextView) moneyZone.findViewById(getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName()));
            String modifyName = note[i];
            OrderSpan noteNumberSpan = new OrderSpan(i + 1);
            SpannableString spannableString = new SpannableString(modifyName);
            spannableString.setSpan(noteNumberSpan, 0, modifyName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // Only the first budget note gets a clickable phrase; the other notes carry just their
            // number.
            if (i == 0) {
                String hyoerLinkKey = "試算電費";
                // linkStart is the phrase's position in the first note. The resource text must
                // contain the phrase, otherwise indexOf returns -1 and setSpan throws
                // IndexOutOfBoundsException.
                int linkStart = modifyName.indexOf(hyoerLinkKey);
                spannableString.setSpan(new ClickableSpan() {
                                            @Override
                                            public void onClick(View widget) {//點擊後跳出彈窗

                                                String[] budge_note = getResources().getStringArray(R.array.ami_budge_note);
                                                // The dialog cannot be cancelled by back or an
                                                // outside tap; only its OK button closes it. The
                                                // window's content is set after show(), replacing
                                                // the layout the dialog installed when it was shown.
                                                final AlertDialog alertDialog = new AlertDialog.Builder(BillAmiSettingV3Activity.this, R.style.errorDialog_v2).create();
                                                alertDialog.setCancelable(false);
                                                alertDialog.show();
                                                final LayoutInflater inflater = getLayoutInflater();
                                                View dialogLayout = inflater.inflate(R.layout.layout_ami_note_dialog, null);
                                                alertDialog.getWindow().setContentView(dialogLayout);

                                                TextView note1_textView = (TextView) dialogLayout.findViewById(R.id.note1_textView);
                                                TextView note2_textView = (TextView) dialogLayout.findViewById(R.id.note2_textView);
                                                TextView note3_textView = (TextView) dialogLayout.findViewById(R.id.note3_textView);

                                                // The ami_budge_note array must hold at least three
                                                // entries, one for each of note1 to note3.
                                                String data1 = budge_note[0];
                                                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                                                spannableStringBuilder.append(data1);

                                                // The three dialog notes are numbered 1 to 3, each
                                                // with a 10dp value converted to pixels by dip2px.
                                                final OrderSpan noteNumberSpan = new OrderSpan(1, ImageTool.dip2px(BillAmiSettingV3Activity.this, 10));
                                                String hyoerLinkKeyWord = "計費期間為上次抄表日至試算日之前一天";
                                                // The first dialog note must contain this phrase, or
                                                // index is -1 and setting the colour span throws.
                                                int index = data1.indexOf(hyoerLinkKeyWord);
                                                spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), index, index + hyoerLinkKeyWord.length(),
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                spannableStringBuilder.setSpan(noteNumberSpan, 0, data1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                note1_textView.setText(new SpannableString(spannableStringBuilder));

                                                String data2 = budge_note[1];
                                                spannableStringBuilder = new SpannableStringBuilder();
                                                spannableStringBuilder.append(data2);
                                                spannableStringBuilder.setSpan(new OrderSpan(2, ImageTool.dip2px(BillAmiSettingV3Activity.this, 10)), 0, data2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                note2_textView.setText(new SpannableString(spannableStringBuilder));

                                                String data3 = budge_note[2];
                                                spannableStringBuilder = new SpannableStringBuilder();
                                                spannableStringBuilder.append(data3);
                                                spannableStringBuilder.setSpan(new OrderSpan(3, ImageTool.dip2px(BillAmiSettingV3Activity.this, 10)), 0, data3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                                note3_textView.setText(new SpannableString(spannableStringBuilder));

                                                final LinearLayout okBtn = (LinearLayout) dialogLayout.findViewById(R.id.ok_btn);
                                                TextView okText_textView = (TextView) dialogLayout.findViewById(R.id.ok_textView);

                                                // The button label is set in code rather than taken
                                                // from the layout.
                                                okText_textView.setText("我知道了");
                                                okBtn.setOnClickListener(new View.OnClickListener() {//ok
                                                    public void onClick(View v) {
                                                        alertDialog.dismiss();
                                                    }
                                                });

                                            }

                                            @Override
                                            public void updateDrawState(TextPaint ds) {
                                                super.updateDrawState(ds);
                                                // super.updateDrawState applies the usual link
                                                // styling, including the underline. The colour is
                                                // then replaced with default_green so the link
                                                // matches the highlighted text.
                                                ds.setColor(getResources().getColor(R.color.default_green));
                                            }
                                        }, linkStart, linkStart + hyoerLinkKey.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // 注意，這裡必須加上如下單行程式碼，這樣點解事件才可有效
                textView.setMovementMethod(LinkMovementMethod.getInstance());

            }

            // Applied for every note, including the first, after any clickable span has been
            // added.
            textView.setText(spannableString);
        }
    }

    public static void applyBudget(BillAmiSettingV3Activity billAmiSettingV3Activity, int i) {

        //call api
        billAmiSettingV3Activity.updateNotifyBudget(i);
    }

    @Override
    public void onClick(View v) {
        // The two tab cases are mirror images: each sets selectedTab, swaps text colours,
        // backgrounds and icons, and shows one zone while making the other INVISIBLE. Hidden zones
        // keep their views, so text typed in a zone survives switching tabs.
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.tab_btn1: {
                selectedTab = 0;
                tabText1.setTextColor(getResources().getColor(R.color.Black));
                tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                kwZone.setVisibility(View.VISIBLE);
                moneyZone.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.tab_btn2: {
                selectedTab = 1;
                tabText2.setTextColor(getResources().getColor(R.color.Black));
                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                kwZone.setVisibility(View.INVISIBLE);
                moneyZone.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.send_btn:
                // Hides the soft keyboard for the send button without sending anything.
                globalVariable.hideKeyboard(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_ami_setting_v3);
        extras = getIntent().getExtras();
        initViews();

        // Must follow initViews, which is what assigns globalVariable.
        globalVariable.logFunctionEvent(this, "Y", "AMI", "AMI-用電提醒");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts electricNumber as customNo and value as the new budget. The progress dialog is shown
     * before the request and closed only inside the handler callbacks.
     */
    public final void updateNotifyBudget(final int budget) {

        Map<String, Object> params = new HashMap<>();
        params.put("electricNumber", customNo);
        params.put("value", budget);

        dialog.show();

        //call api
        new RequestTask().execute("POST", "member/electric/v2/updateNotifyBillBudge", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response_data) {
                try {
                    if ((Integer) response_data.get("code") == 1) {
                        // The server message is shown even on success, through the same dialog
                        // helper used for failures.
                        globalVariable.showSimpleErrorDialog(BillAmiSettingV3Activity.this, response_data.get("message").toString());
                        notifyLimit = budget+"";

                        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(BillAmiSettingV3Activity.this);
                        // The cached account list is read from ExtendedDataHolder. A missing list,
                        // or an entry without electricNumber, throws into the catch below.
                        ArrayList<Map> electricList = (ArrayList<Map>) preferenceStore.getExtra("electricList", BillAmiSettingV3Activity.this);
                        //api call success
                        //更新 electricList 的值

                        for (Map map : electricList) {
                            if (customNo.equals(map.get("electricNumber").toString())) {
                                // The matching entry gets the budget as an autoboxed Integer, and
                                // the whole list is written back to the holder.
                                map.put("notifyBillBudget", budget);
                                preferenceStore.putExtra("electricList", electricList, BillAmiSettingV3Activity.this);
                            }
                        }

                    } else {
                        globalVariable.showSimpleErrorDialog(BillAmiSettingV3Activity.this, response_data.get("message").toString());
                        // The field reverts to the value from the launch extras, not to the last
                        // value saved on this screen. For example, after a saved 500, a rejected
                        // 700 puts the field back to the launch value.
                        EditText valueEditText = ((EditText) moneyZone.findViewById(R.id.value_editText));
                        valueEditText.setText(extras.getString("notifyBillBudget"));
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);

                    // Any exception, including a missing code or message, ends with a dialog
                    // showing the generic system error title string.
                    globalVariable.showSimpleErrorDialog(BillAmiSettingV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Placed after the try, so every onPostExecute path closes the progress dialog.
                dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response_data) {
                // On login timeout only the dialog is closed, and the field keeps whatever was
                // typed.
                dialog.dismiss();
            }
        });

    }

    /**
     * Follows the same flow as updateNotifyBudget but uses the updateNotifyLimit endpoint, the
     * notifyLimit key and the kwZone field. The parameter carries the usage limit despite its
     * name.
     */
    public final void updateNotifyLimit(final int budget) {

        Map<String, Object> params = new HashMap<>();
        params.put("electricNumber", customNo);
        params.put("value", budget);

        dialog.show();

        //call api
        new RequestTask().execute("POST", "member/electric/v2/updateNotifyLimit", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response_data) {
                try {
                    if ((Integer) response_data.get("code") == 1) {
                        globalVariable.showSimpleErrorDialog(BillAmiSettingV3Activity.this, response_data.get("message").toString());
                        // Kept as a string, matching how the launch extra supplied it.
                        notifyLimit = budget+"";

                        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(BillAmiSettingV3Activity.this);
                        ArrayList<Map> electricList = (ArrayList<Map>) preferenceStore.getExtra("electricList", BillAmiSettingV3Activity.this);
                        //api call success
                        //更新 electricList 的值

                        for (Map map : electricList) {
                            if (customNo.equals(map.get("electricNumber").toString())) {
                                // Updates the notifyLimit value of the entry whose electricNumber
                                // text equals customNo, then stores the list again.
                                map.put("notifyLimit", budget);
                                preferenceStore.putExtra("electricList", electricList, BillAmiSettingV3Activity.this);
                            }
                        }

                    } else {
                        globalVariable.showSimpleErrorDialog(BillAmiSettingV3Activity.this, response_data.get("message").toString());
                        EditText valueEditText = ((EditText) kwZone.findViewById(R.id.value_editText));
                        // Restores the usage-limit field to its launch value after a non-1
                        // response code.
                        valueEditText.setText(extras.getString("notifyLimit"));
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);

                    globalVariable.showSimpleErrorDialog(BillAmiSettingV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response_data) {
                dialog.dismiss();
            }
        });

    }
}
