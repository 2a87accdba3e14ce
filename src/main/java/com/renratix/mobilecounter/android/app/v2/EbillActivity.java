/*
 * Loads the member's electricity accounts from the server, keeps those whose verifiedLevel is "0"
 * or "1", and lists them with a text search and per-account buttons for turning on electronic
 * bills and paperless billing. Each server call follows one pattern: a request map from
 * ScreenSnippets.showThenNewParams, a POST carrying the stored access token, then a callback that
 * checks the Integer "code" and dismisses progress_dialog. declare() must run before any request
 * because it sets globalVariable, progress_dialog, memberData and the views. electricList holds
 * the raw server list and data holds its filtered entries; both refer to the same map objects, so
 * a server update merged into one shows in both. Back navigation asks the server for a
 * questionnaire before the screen closes.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.EBillAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.kyleduo.switchbutton.SwitchButton;

import android.support.v4.media.ScreenSnippets;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the click listener for its own buttons and as the scroll listener of bill_ListView,
 * registered in declare().
 */
public class EbillActivity extends BasicActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    public EditText email_editText;
    public ImageView back_btn,info_btn,loading;
    public ListView bill_ListView;
    public Button mail_edit_btn;
    public LinearLayout add_btn,moscot_layout,list_layout,send_btn;
    public FrameLayout add_btn2;
    public Dialog progress_dialog;
    public Bundle bundle;
    public TextView title_textView,note1_textView;
    public GlobalVariable globalVariable;
    public EBillAdapter adapter;
    /**
     * Read from ExtendedDataHolder under "memberData" in declare(); after a successful email
     * update its "email" entry is changed and the map is stored again.
     */
    public Map<String,Object> memberData;
    public String customNo;
    /**
     * Untyped list of the electricList entries whose verifiedLevel is "0" or "1", rebuilt by
     * setData(); the search button filters from this list, never from electricList.
     */
    public ArrayList data = new ArrayList();
    /**
     * isChange is set to true by every per-account action; isInit lets setData() call
     * checkAllEbppsStatus() only the first time a non-empty list is shown in this activity
     * instance.
     */
    public boolean can_add = true,isChange=false,isInit = true;
    public TextInputLayout til_mail;
    /**
     * Replaced by the "data" list of every successful getEbppsAreaList() response and written back
     * to ExtendedDataHolder after an account update.
     */
    public ArrayList<Map<String,Object>> electricList = new ArrayList<>();
    /**
     * Overwritten in onCreate with the link that getWebLink returns for key "107"; opened when the
     * highlighted phrase in the first note is tapped.
     */
    public String webUrl = "https://ebpps.example";
    public static final int ZERO = 0;
    private static final String TAG = "EbillActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before declare(), because declare() looks up every view with
        // findViewById.
        setContentView(R.layout.activity_ebill);

        bundle = getIntent().getExtras();
        declare();
        globalVariable.logFunctionEvent(EbillActivity.this,"Y","電子帳單","電子帳單-首頁");
        // String concatenation means a null link becomes the text "null", not a null reference, so
        // Uri.parse later gets a string in every case.
        webUrl = ""+globalVariable.getWebLink(this,"107");
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list reloads after the user returns from
        // ENubmerListActivity or EbillAuthActivity.
        getEbppsAreaList();
    }
    /**
     * Fetches the account list. A code of 1 stores the list and calls setData(). Any other code
     * shows a non-cancelable dialog whose OK button closes the screen. A thrown exception, such as
     * a missing or non-Integer "code", shows the generic error dialog. progress_dialog is
     * dismissed after each of these paths.
     */
    private void getEbppsAreaList() {
        Map<String,Object> requestData = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/electric/v2/getEbppsAreaList", globalVariable.getStringPreference("access_token",this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> resultData) {
                int loglevel = ZERO;
                resultData.toString();
                try{
                    // Casting to Integer and unboxing throws if "code" is absent or of another
                    // type; the catch below handles that case.
                    if(!((Integer)resultData.get("code")==1))
                    {
                        final AlertDialog alertDialog = new AlertDialog.Builder(EbillActivity.this,R.style.errorDialog_v2).create();
                        // The dialog can't be dismissed by back or by an outside tap, so the user
                        // has to press OK, which also finishes the activity.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        final View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog,null);
                        // The inflated layout replaces the dialog's window content, so the message
                        // and OK button below come from layout_new_error_dialog.
                        alertDialog.getWindow().setContentView(layout);

                        TextView
                                msg = layout.findViewById(R.id.msg_textView);
                        msg.setText(resultData.get("message").toString());
                        LinearLayout
                                ok_btn =        layout.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {

                                alertDialog.dismiss();
                                finish();
                            }
                        });
                    }
                    else
                    {
                        // The server's list object is kept as it is, with an unchecked cast; later
                        // merges in applyEbppsSingle change these same maps.
                        electricList = (ArrayList<Map<String, Object>>) resultData.get("data");
                        setData();
                    }
                }
                catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(EbillActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Placed after the try/catch so the progress dialog closes on success, on a server
                // error and on an exception.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> resultData) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * Binds views and listeners, loads memberData and fills the email field. It must run before
     * any request because every request uses globalVariable and progress_dialog.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(EbillActivity.this, progress_dialog);
        moscot_layout = findViewById(R.id.moscot_layout);
        list_layout = findViewById(R.id.list_layout);
        bill_ListView =  findViewById(R.id.bill_ListView);
        bill_ListView.setOnScrollListener(EbillActivity.this);
        back_btn =               findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        info_btn =    findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        add_btn =    findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
        add_btn2 =    findViewById(R.id.add_btn2);
        add_btn2.setOnClickListener(this);
        email_editText =    findViewById(R.id.email_editText);
        til_mail =    findViewById(R.id.til_mail);

        mail_edit_btn =    findViewById(R.id.mail_edit_btn);
        mail_edit_btn.setOnClickListener(this);
        send_btn =    findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        note1_textView =    findViewById(R.id.note1_textView);
        // memberData has to be present and hold "ebppsStatus", because the toString call two lines
        // below throws on a missing value.
        memberData =  (Map<String, Object>) ExtendedDataHolder.getInstance(EbillActivity.this).getExtra("memberData",EbillActivity.this);
        ApplyFormHelper.setText(memberData,"email",email_editText);
        String ebppsStatus = memberData.get("ebppsStatus").toString();
        final EditText search_editText =    findViewById(R.id.search_editText);
        final LinearLayout nodata_zone =  findViewById(R.id.nodata_zone);
        // Hidden at start; only the search button makes it visible, when a search leaves no
        // matches.
        nodata_zone.setVisibility(View.GONE);
        final TextView search_btn = findViewById(R.id.search_btn);
        // An empty key shows all of data; otherwise an entry is kept when any of the four
        // ApplyFormHelper.contains checks on address, name, number or nickname passes. For
        // example, if three entries are listed and only one passes a check, data2 holds one entry
        // and nodata_zone stays hidden; if none pass, the list is set empty and nodata_zone is
        // shown.
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList data2 = new ArrayList();
                String key = search_editText.getText().toString();
                boolean addr_isRight = false;
                boolean name_isRight = false;
                boolean eNubmer_isRight = false;
                boolean nickname_isRight = false;
                data2.clear();
                if (key.equals("")) {
                    data2.addAll(data);
                } else {
                    for (int i = 0; i < data.size(); i++) {
                        Map<String, Object> objectMap = (Map<String, Object>) data.get(i);
                        addr_isRight = ApplyFormHelper.contains(objectMap, "electricAddr", key);
                        name_isRight = ApplyFormHelper.contains(objectMap, "electricName", key);
                        eNubmer_isRight = ApplyFormHelper.contains(objectMap, "electricNumber", key);
                        nickname_isRight = ApplyFormHelper.contains(objectMap, "nickname", key);

                        if (addr_isRight || name_isRight || eNubmer_isRight||nickname_isRight) {
                            data2.add(objectMap);
                        }
                    }
                }

                nodata_zone.setVisibility(data2.size()==0?View.VISIBLE:View.GONE);
                // setList builds a new adapter over data2, so item positions in the click listener
                // index data2, not data.
                setList(data2);
                globalVariable.hideKeyboard(search_editText);
            }
        });
    }
    @Override
    public void onClick(View v) {
        Intent intent ;
        switch (v.getId()) {
            case R.id.back_btn:
                // Back does not close the screen directly; getRandom() decides whether to show a
                // questionnaire or finish.
                getRandom();
                break;
            case R.id.add_btn2:
                // Forwards to add_btn so that both add controls open ENubmerListActivity through
                // one code path.
                add_btn.performClick();
                break;
            // send_btn falls through to info_btn, so both buttons open the same numbered notes
            // dialog.
            case R.id.send_btn:
            case R.id.info_btn:
                // The array must hold at least five strings, because indexes 0 through 4 are read
                // below.
                String[] ebill_note1 = getResources().getStringArray(R.array.ebill_note1);
                final AlertDialog alertDialog3 = new AlertDialog.Builder(EbillActivity.this,R.style.errorDialog_v2).create();
                alertDialog3.setCancelable(false);
                alertDialog3.show();
                final View layout3 = getLayoutInflater().inflate(R.layout.layout_ebill_note_dialog,null);

                TextView
                        note1_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog3, layout3, R.id.note1_textView);
                TextView note2_textView = layout3.findViewById(R.id.note2_textView);
                TextView note3_textView = layout3.findViewById(R.id.note3_textView);
                TextView note4_textView = layout3.findViewById(R.id.note4_textView);
                TextView note5_textView = layout3.findViewById(R.id.note5_textView);
                SpannableStringBuilder note1_SpannableStringBuilder = new SpannableStringBuilder();

                String note1_forColor = ebill_note1[0];
                note1_SpannableStringBuilder.append(note1_forColor);
                // Numbers the whole first note as item 1, with a 10 dp value converted to pixels
                // for the OrderSpan.
                OrderSpan blueBullet = new OrderSpan(1, ImageTool.dip2px(this,10));
                note1_SpannableStringBuilder.setSpan(blueBullet, 0, note1_forColor.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The phrase searched for is 8 characters long, which is why the clickable span
                // ends at txt1_index + 8.
                int txt1_index = note1_forColor.indexOf("電子帳單服務系統");
                // Tapping the phrase opens webUrl with a VIEW intent; updateDrawState keeps the
                // default link styling from super and then sets the green-blue color.
                note1_SpannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        startActivity(new Intent("android.intent.action.VIEW",  Uri.parse(webUrl)));
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.text_greenBlue));
                    }
                }, txt1_index, txt1_index + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableString spannableString_1 = new SpannableString(note1_SpannableStringBuilder);
                note1_textView.setText(spannableString_1);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                note1_textView.setMovementMethod(LinkMovementMethod.getInstance());
                //第2點
                String note2_forColor = ebill_note1[1];
                // Note 2 only gets its number 2; no part of it is highlighted.
                SpannableStringBuilder note2_SpannableStringBuilder = ScreenSnippets.newSpannableBuilder(note2_forColor);
                OrderSpan orderSpan2 = new OrderSpan(2, ImageTool.dip2px(this,10));
                note2_SpannableStringBuilder.setSpan(orderSpan2, 0, note2_forColor.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ScreenSnippets.setText(note2_SpannableStringBuilder, note2_textView);
                //第3點
                String note3_forColor = ebill_note1[2];
                SpannableStringBuilder note3_SpannableStringBuilder = ScreenSnippets.newSpannableBuilder(note3_forColor);
                OrderSpan orderSpan3 = new OrderSpan(3, ImageTool.dip2px(this,10));

                note3_SpannableStringBuilder.setSpan(orderSpan3, 0, note3_forColor.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The phrase searched for here is 5 characters, matching the length 5 passed to
                // setSpanThenCopy for the colored span.
                int if3_index = note3_forColor.indexOf("已認證電號");
                note3_textView.setText(ScreenSnippets.setSpanThenCopy(if3_index, 5, note3_SpannableStringBuilder, new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), if3_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, note3_SpannableStringBuilder));
                //第4點
                String note4_forColor = ebill_note1[3];
                SpannableStringBuilder note4_SpannableStringBuilder = ScreenSnippets.newSpannableBuilder(note4_forColor);
                OrderSpan orderSpan4 = new OrderSpan(4, ImageTool.dip2px(this,10));

                note4_SpannableStringBuilder.setSpan(orderSpan4, 0, note4_forColor.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // "email確認信" has 5 Latin letters plus 3 more characters, 8 in all, which is why
                // the length passed is 8.
                int if4_index = note4_forColor.indexOf("email確認信");
                note4_textView.setText(ScreenSnippets.setSpanThenCopy(if4_index, 8, note4_SpannableStringBuilder, new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), if4_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, note4_SpannableStringBuilder));
                //第5點
                String note5_forColor = ebill_note1[4];
                SpannableStringBuilder note5_SpannableStringBuilder = ScreenSnippets.newSpannableBuilder(note5_forColor);
                OrderSpan orderSpan5 = new OrderSpan(5, ImageTool.dip2px(this,10));

                note5_SpannableStringBuilder.setSpan(orderSpan5, 0, note5_forColor.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // Note 5 highlights the same 5-character phrase as note 3.
                int if5_index = note5_forColor.indexOf("已認證電號");
                note5_textView.setText(ScreenSnippets.setSpanThenCopy(if5_index, 5, note5_SpannableStringBuilder, new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), if5_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, note5_SpannableStringBuilder));

                LinearLayout ok_btn3 = layout3.findViewById(R.id.ok_btn);
                // The dialog is non-cancelable, so this OK button is the only way to close it; it
                // does not finish the activity.
                ok_btn3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        alertDialog3.dismiss();
                    }
                });
                break;
            case R.id.mail_edit_btn:
                doEditEmail();
                break;
            case R.id.add_btn:
                // Opens the account list screen; onResume reloads this list when the user comes
                // back.
                intent = new Intent(EbillActivity.this, ENubmerListActivity.class);
                startActivity(intent);
                break;
        }
    }
    /**
     * The email must be non-empty and pass InputValidator.isValidEmail before any request is sent. Each
     * failure shows its own message on til_mail.
     */
    private void doEditEmail(){
        if(ApplyFormHelper.textLength(email_editText)==0){
            globalVariable.showInputErrorWithFocus(til_mail,"請輸入EMAIL");
            return ;
        }
        else if(!InputValidator.isValidEmail(email_editText.getText().toString())){
            globalVariable.showInputErrorWithFocus(til_mail,"Email格式錯誤");
            return ;
        }

        // Reached only after both checks above pass; the request map then gets the "email" key.
        Map<String,Object> requestData = ScreenSnippets.showThenNewParams(progress_dialog);
        // Captured as final so the callback stores the address that was sent, even if the field is
        // edited while the request runs.
        final String email = email_editText.getText().toString();
        requestData.put("email",email);
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/v2/updateEmail", globalVariable.getStringPreference("access_token",this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> resultData) {
                int loglevel = ZERO;
                resultData.toString();
                try{
                    if(!((Integer)resultData.get("code")==1))
                    {
                        globalVariable.showSimpleErrorDialog(EbillActivity.this,resultData.get("message").toString());
                    }
                    else
                    {
                        // On success the server hint replaces the on-screen note, memberData gets
                        // the new email and is stored again, and a broadcast tells other listeners
                        // to reload member data.
                        String responseMsg = resultData.get("message").toString();
                        Map<String, Object> result_data = (Map<String, Object>) resultData.get("data");
                        String hintMessage = String.valueOf(result_data.get("hintMessage"));
                        note1_textView.setText(hintMessage);
                        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(EbillActivity.this);
                        memberData.put("email",email);
                        extendedDataHolder.putExtra("memberData", memberData, EbillActivity.this);

                        // An intent with the action string "getMemberData" and no target, received
                        // by whatever receivers are registered for that action.
                        Intent it = new Intent("getMemberData");
                        sendBroadcast(it);

                        // showSimpleErrorDialog is also used here to show the server's success
                        // message.
                        globalVariable.showSimpleErrorDialog(EbillActivity.this,responseMsg);
                        note1_textView.setVisibility(View.VISIBLE);
                        // Clears any earlier validation error left on the email field.
                        til_mail.setErrorEnabled(false);
                    }
                }
                catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(EbillActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> resultData) {
                progress_dialog.dismiss();
            }
        });
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            int index = view.getLastVisiblePosition();
            int count = view.getCount();
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    /**
     * Each call makes a new adapter and a new item listener bound to the list passed in, so
     * positions always refer to that list. The switch depends on the View passed to onItemClick
     * having one of the three ids; any other id does nothing.
     */
    public void setList(final ArrayList data) {

        adapter = new EBillAdapter(this,data);
        bill_ListView.setAdapter(adapter);
        bill_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Entries must be HashMap instances; another Map type would fail this cast.
                final HashMap<String,Object> elecData = (HashMap<String, Object>) data.get(position);
                switch( view.getId() ) //getting the unique id just as we have assigned
                {

                    // Activation sends billPrint "true" and engBill "false".
                    case R.id.activation_btn:

                        applyEbppsSingle(elecData,"true","false");
                        isChange = true;
                        break;
                    case R.id.smartcard_edit_btn:

                        // memberData must contain "email"; an empty value shows an error on the
                        // email field, and the request is not sent.
                        if(memberData.get("email").toString().length()==0){
                            globalVariable.showInputErrorWithFocus(til_mail,"email不可為空");
                            return ;
                        }
                        isChange = true;
                        // Accounts with verifiedLevel "1" are applied directly; any other level
                        // first goes through checkEbppsBind.
                        if(ScreenSnippets.textEquals(elecData,"verifiedLevel","1")){
                            applyEbppsSingle(elecData,"false","false");
                        }
                        else{
                            checkEbppsBind(elecData);
                        }
                        break;
                    case R.id.ebillpaperlessSwitch:
                        SwitchButton ebillpaperlessSwitch;
                        ebillpaperlessSwitch = (SwitchButton) view;
                        // Sends the inverse of the switch's checked state as engBill: checked
                        // sends "false", unchecked sends "true".
                        String mEbillPaperless = ebillpaperlessSwitch.isChecked()?"false":"true";
                        applyEbppsSingle(elecData,"false",mEbillPaperless);
                        isChange = true;
                        break;
                }
            }
        });
    }
    /**
     * Logs the event, then asks the server about binding this account number. On code 1 it reads
     * billYm. Level "1" accounts are then applied directly; others open EbillAuthActivity with the
     * account data.
     */
    private void checkEbppsBind(final HashMap<String,Object> elecData) {
        sendEvent("申請電子帳單");
        Map<String, Object> requestData = ScreenSnippets.showThenNewParams(progress_dialog);
        requestData.put("electricNumber",elecData.get("electricNumber").toString());

        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/electric/v2/checkEbppsBind", globalVariable.getStringPreference("access_token",this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> resultData) {
                int loglevel = ZERO;
                resultData.toString();
                try{
                    if(!((Integer)resultData.get("code")==1))
                    {
                        globalVariable.showSimpleErrorDialog(EbillActivity.this,resultData.get("message").toString());
                    }
                    else
                    {
                        Map<String, Object> result_data = (Map<String, Object>) resultData.get("data");
                        String bill_ym = String.valueOf(result_data.get("billYm"));
                        if ("1".equals(elecData.get("verifiedLevel").toString())) {
                            applyEbppsSingle(elecData,"false","false");
                        } else {
                            Intent intent = new Intent(EbillActivity.this, EbillAuthActivity.class);
                            Iterator iterator = elecData.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                // Every value is passed as its own string extra; a null value
                                // throws here and the catch shows the generic error dialog.
                                intent.putExtra(key, elecData.get(key).toString());
                            }
                            // The same map also goes in whole as a Serializable extra under
                            // "dataMap", together with the billYm read from the response.
                            intent.putExtra("dataMap", elecData);
                            intent.putExtra("billYm", bill_ym);
                            startActivity(intent);
                        }
                    }
                }
                catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(EbillActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> resultData) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * isEliminate is sent as "billPrint" and isPaperBill as "engBill". The callers send
     * (true,false) for activation, (false,false) for a verified account and (false, inverse of the
     * switch) for the paperless switch.
     */
    private void applyEbppsSingle(HashMap<String,Object> elecData,String isEliminate,String isPaperBill) {
        // A second reference to the same map, not a copy, so putAll below changes the entry that
        // the adapter shows.
        final HashMap<String,Object> orderDetailsData = elecData;


        HashMap<String,Object> requestData = ScreenSnippets.showThenNewParams(progress_dialog);
        ApplyFormHelper.copyValue(elecData, "electricNumber", requestData, "electricNumber");
        requestData.put("billPrint",isEliminate);
        requestData.put("engBill",isPaperBill);
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/electric/v2/applyEbppsSingle", globalVariable.getStringPreference("access_token",this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> resultData) {
                int loglevel = ZERO;
                resultData.toString();

                try{
                    if(!((Integer)resultData.get("code")==1))
                    {
                        globalVariable.showSimpleErrorDialog(EbillActivity.this,resultData.get("message").toString());
                    }
                    else
                    {
                        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(EbillActivity.this);
                        if (((Integer) resultData.get("code") == 1)) {
                            Map<String, Object> result_data = (Map<String, Object>) resultData.get("data");
                            String hintMessage = String.valueOf(result_data.get("hintMessage"));
                            note1_textView.setText(hintMessage);
                            note1_textView.setVisibility(View.VISIBLE);
                            globalVariable.showSimpleErrorDialog(EbillActivity.this,resultData.get("message").toString());
                            // Every electricList entry with the same electricNumber string gets
                            // the response data merged in, the adapter is refreshed and the
                            // updated list is stored again in ExtendedDataHolder.
                            if (electricList != null && electricList.size() > 0) {
                                for (Map electricData : electricList) {
                                    if (orderDetailsData.get("electricNumber").toString().equals(electricData.get("electricNumber").toString())) {
                                        int varloglevel = ZERO;
                                        electricData.toString();
                                        electricData.putAll(result_data);
                                        orderDetailsData.putAll(result_data);
                                        // The adapter may be showing a search result, but it holds
                                        // the same map objects, so the merged values appear
                                        // without rebuilding it.
                                        adapter.notifyDataSetChanged();
                                        electricData.toString();
                                        extendedDataHolder.putExtra("electricList", electricList, EbillActivity.this);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(EbillActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> resultData) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * Rebuilds data from electricList, keeping only verifiedLevel "1" or "0". For levels
     * ["1","2","0"] two entries are kept and the list is shown; with none kept, the mascot layout
     * is shown. Every entry must have "verifiedLevel", since toString is called on it.
     */
    public void setData(){
        data.clear();
        for(int i=0;i<electricList.size();i++){
            Map<String,Object> electricData = electricList.get(i);
            final String verified_level = electricData.get("verifiedLevel").toString();
            if("1".equals(verified_level)||"0".equals(verified_level)){
                data.add(electricData);
            }
        }
        if(data.size()>0){
            moscot_layout.setVisibility(View.GONE);
            list_layout.setVisibility(View.VISIBLE);


            // Shows the full filtered list; any search filter applied before a reload is not
            // applied again.
            setList(data);
            // If the first loaded list is empty, this check waits until a later load returns a
            // non-empty list.
            if(isInit){
                checkAllEbppsStatus();
                isInit = false;
            }
        }
        else {
            moscot_layout.setVisibility(View.VISIBLE);
            list_layout.setVisibility(View.GONE);
        }
    }
    /**
     * Code 1 shows the server hint under the list, code 2 shows the message in a simple dialog,
     * and any other code shows a blocking dialog whose OK closes the screen. A missing code throws
     * on unboxing and shows the generic error dialog.
     */
    private void checkAllEbppsStatus(){
        Map<String,Object> requestData = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/electric/v2/checkAllEbppsStatus", globalVariable.getStringPreference("access_token",this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> resultData) {
                int loglevel = ZERO;
                resultData.toString();
                try{
                    switch ((Integer)resultData.get("code")){
                        case 1:
                            Map<String, Object> result_data = (Map<String, Object>) resultData.get("data");
                            String hintMessage = String.valueOf(result_data.get("hintMessage"));
                            note1_textView.setText(hintMessage);
                            note1_textView.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            globalVariable.showSimpleErrorDialog(EbillActivity.this,resultData.get("message").toString());
                            break;
                        default:
                            final AlertDialog alertDialog = new AlertDialog.Builder(EbillActivity.this,R.style.errorDialog_v2).create();
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                            final View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog,null);
                            alertDialog.getWindow().setContentView(layout);

                            TextView
                                    msg = layout.findViewById(R.id.msg_textView);
                            msg.setText(resultData.get("message").toString());
                            LinearLayout
                                    ok_btn =        layout.findViewById(R.id.ok_btn);
                            ok_btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    finish();
                                }
                            });
                    }

                }
                catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(EbillActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> resultData) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * Called from back navigation. The progress dialog is closed first. A code of 1 with non-empty
     * data opens the questionnaire dialog, and every other outcome, including an exception,
     * finishes the activity. A login timeout only closes the progress dialog, so the screen stays
     * open.
     */
    private void getRandom() {
        Map<String,Object> requestData = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "/questionnaire/random/6",  globalVariable.getStringPreference("access_token",this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> resultData) {
                progress_dialog.dismiss();
                try {
                    if ((Integer) resultData.get("code") == 1) {
                        int varloglevel = ZERO;
                        Objects.toString(resultData.get("data"));
                        // An empty string in "data" means there is no questionnaire, so the screen
                        // just closes.
                        if(! "".equals(resultData.get("data"))) {
                            HashMap<String, Object> result_data = (HashMap<String, Object>) resultData.get("data");
                            showQuestionnaireDialog(result_data);
                        }
                        else {
                            finish();
                        }

                    } else {
                        finish();
                    }
                }
                catch (Exception e) {
                    finish();
                    int varloglevel = ZERO;
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> resultData) {
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * Builds a confirm-to-leave dialog, centered and as wide as the screen minus 40 dp. OK
     * dismisses it and finishes the activity; the close button, made visible here, only dismisses
     * it.
     */
    private void showAlertInfo() {
        final AlertDialog alertDialog = new AlertDialog.Builder(EbillActivity.this,R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        final View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog,null);

        TextView
                msg = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog,layout,R.id.msg_textView);
        msg.setText("您的異動申請尚未送出，是否離開編輯頁面?");
        LinearLayout ok_btn = layout.findViewById(R.id.ok_btn);
        LinearLayout close_btn = layout.findViewById(R.id.close_btn);
        TextView close_textView = layout.findViewById(R.id.close_textView);
        TextView ok_textView = layout.findViewById(R.id.ok_textView);
        ok_textView.setText(getResources().getString(R.string.dialog_btn_ok));
        close_btn.setVisibility(View.VISIBLE);

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(EbillActivity.this)- globalVariable.dpToPx(this,40), LinearLayout.LayoutParams.WRAP_CONTENT);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
                finish();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Shows a non-cancelable questionnaire prompt with the map's "subject" and "description". Both
     * buttons finish this activity. Send first opens QuestionnaireDetailActivity with the map as a
     * Serializable "dataMap" and each value as a string extra.
     */
    private void showQuestionnaireDialog(final HashMap<String, Object> data) {
        // A local copy that hides the field of the same name; both refer to the application
        // context.
        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        TextView title3_textView,title1_textView,send_btn_textView;
        LinearLayout close_btn,send_btn2 ;
        final Dialog d = new Dialog(this,R.style.selectorDialog_v3);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_questionnaire_dialog);

        Window window = d.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // Makes the dialog the display width minus 40 dp, with height wrapping its content,
        // centered.
        window.setLayout(GlobalVariable.getDisplayWidth(EbillActivity.this)- globalVariable.dpToPx(this,40), LinearLayout.LayoutParams.WRAP_CONTENT);
        title1_textView = d.findViewById(R.id.title1_textView);
        title3_textView = d.findViewById(R.id.title3_textView);
        send_btn_textView = d.findViewById(R.id.send_btn_textView);

        ScreenSnippets.setTextsFromMap(data, "subject", title1_textView, "description", title3_textView);

        close_btn = d.findViewById(R.id.close_btn);
        send_btn2 = d.findViewById(R.id.send_btn);
        send_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                Bundle bundle = new Bundle();
                bundle.putSerializable("dataMap", data);
                Intent intent = new Intent(EbillActivity.this, QuestionnaireDetailActivity.class);
                intent.putExtras(bundle);
                Iterator iterator = data.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Calls toString on every value, so every entry in the questionnaire map must
                    // be non-null.
                    intent.putExtra(key, data.get(key).toString());
                }
                startActivity(intent);
                finish();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
                finish();
            }
        });
        d.show();
    }
    @Override
    public void onBackPressed() {
        // super is not called, so back only starts the questionnaire request; the screen closes
        // only through one of the finish() calls in that flow.
        getRandom();
    }
}
