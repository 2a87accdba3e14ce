/*
 * Shows the member's electricity accounts that can take electronic bills, and lets the user apply
 * for e-bills, go back to paper bills, switch the bill language, change the bill email and search
 * the list. Each server call is a POST through RequestTask that carries the stored access token.
 * onResume fetches the account list, refreshBillList keeps the eligible rows and passes them to
 * showBills, and the click handler that showBills installs calls applyEbill either directly or by
 * way of checkEbppsBind. The loaded list, the filtered list, the member map and the shared
 * loadingDialog are fields that these handlers read and change. Leaving the screen by the back
 * button or the back key first asks the server for a questionnaire, then either shows it or
 * finishes.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.kyleduo.switchbutton.SwitchButton;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.EBillAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Listens for clicks on its own header and form buttons and receives scroll events from the bill
 * list. initViews must run before any request method, because it assigns appState and
 * loadingDialog, which every request uses.
 */
public class EbillV3Activity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Shared progress dialog, created once in initViews. Each request shows it at the start and
     * dismisses it in both its result callback and its login-timeout callback.
     */
    public Dialog loadingDialog;
    public static final String logTag = "EbillV3Activity";
    public GlobalVariable appState;
    public LinearLayout moscotLayout, listLayout,addButton, sendButton;
    public FrameLayout addButton2;
    public ListView billListView;
    public ImageView backButton, infoButton;
    public EditText emailEditText;
    public TextInputLayout mailInputLayout;
    public TextView noteTextView;
    public LinearLayout mailEditButton;
    /**
     * Member profile map taken from ExtendedDataHolder. Its "email" entry decides whether an
     * e-bill application may start, and updateEmail rewrites it after a successful change.
     */
    public Map memberData;
    public EBillAdapter billAdapter;
    /**
     * Rows of electricList whose verifiedLevel is "0" or "1". refreshBillList rebuilds it, and the
     * keyword search filters from it, so it is never narrowed by a search.
     */
    public ArrayList filteredBills = new ArrayList();
    public boolean firstLoad = true;
    public boolean billChanged = false;
    /**
     * Makes checkAllEbppsStatus run only once, after the first load that finds at least one
     * eligible row; later reloads from onResume skip it.
     */
    public boolean needsStatusCheck = true;
    public Bundle extras;
    /**
     * Raw account list from getEbppsAreaList, replaced on every load. applyEbill merges server
     * results into its maps and saves it back to ExtendedDataHolder.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Target of the clickable phrase in the first note; onCreate replaces this default with the
     * web link looked up under key "107".
     */
    public String serviceUrl = "https://ebill.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebill_v3);
        extras = getIntent().getExtras();
        // initViews has to come before the logging call, because appState is assigned there.
        initViews();
        appState.logFunctionEvent(EbillV3Activity.this, "Y", "電子帳單", "電子帳單-首頁");
        serviceUrl = "" + appState.getWebLink(this, "107");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate fetches the list again whenever the user comes
        // back, for example after adding a number in ENubmerListV3Activity or after authenticating
        // in EbillAuthV3Activity, so changes made there appear.
        loadAreaList();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        if(i == SCROLL_STATE_IDLE){
            absListView.getLastVisiblePosition();
            absListView.getCount();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    /**
     * Rebuilds filteredBills from electricList and switches between the empty-state mascot layout
     * and the list layout. Each row must carry a verifiedLevel entry, and only "0" and "1" are
     * kept: three rows with levels 1, 2 and 0 give two visible rows. When no row qualifies, the
     * list layout is hidden and the old adapter is left in place.
     */
    public void refreshBillList(){
        filteredBills.clear();
        for(int i = 0; i < electricList.size(); i ++){
            Map item = (Map)electricList.get(i);
            String verifiedLevel = item.get("verifiedLevel").toString();
            if("1".equals(verifiedLevel) || "0".equals(verifiedLevel)){
                filteredBills.add(item);
            }
        }

        if(filteredBills.size() > 0){
            moscotLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            showBills(filteredBills);

            // The flag is cleared right after the call, so a later reload from onResume does not
            // send the status request again.
            if(needsStatusCheck){
                checkAllEbppsStatus();
                needsStatusCheck = false;
            }
        }else {
            moscotLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Installs a fresh adapter over the list passed in, which is either filteredBills or a search
     * result, and binds a click handler that looks the row up by position in that same list.
     * Position i therefore always indexes the list given here, not electricList.
     */
    public void showBills(final ArrayList dataMap){
        billAdapter = new EBillAdapter(this, dataMap);
        billListView.setAdapter(billAdapter);
        billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                HashMap data = (HashMap) dataMap.get(i);
                switch (view.getId()){
                    // Applies for an e-bill. The check uses the saved member email, not the text
                    // box, so an address typed but not yet saved does not count. A row with
                    // verifiedLevel "1" is applied for at once with billPrint and engBill both
                    // "false"; any other level goes through checkEbppsBind first.
                    case R.id.send_btn_textView:
                        appState.logFunctionEvent(EbillV3Activity.this, "Y", "電子帳單", "電子帳單-申請電子帳單");
                        if(memberData.get("email").toString().length() == 0){
                            appState.showInputErrorWithFocus(mailInputLayout, "email不可為空");
                        }else {
                            billChanged = true;
                            String verifiedLevel = data.get("verifiedLevel").toString();
                            if("1".equals(verifiedLevel)){
                                startApplyEbill(EbillV3Activity.this, data, "false", "false");
                            }else {
                                startCheckBind(EbillV3Activity.this, data);
                            }
                        }
                        break;
                    // Restores the paper bill by sending billPrint "true" with engBill "false".
                    case R.id.cancel_btn_textView:
                        appState.logFunctionEvent(EbillV3Activity.this, "Y", "電子帳單", "電子帳單-恢復紙本帳單");
                        startApplyEbill(EbillV3Activity.this, data, "true", "false");
                        billChanged = true;
                        break;
                    // The language value is the inverse of the switch state: a checked switch
                    // sends engBill "false" and an unchecked one sends "true", while billPrint
                    // stays "false".
                    case R.id.switchButton:
                        appState.logFunctionEvent(EbillV3Activity.this, "Y", "電子帳單", "電子帳單-變更語系");
                        SwitchButton switchButton = (SwitchButton) view;
                        startApplyEbill(EbillV3Activity.this, data, "false", switchButton.isChecked() ? "false" : "true");
                        billChanged = true;
                        break;
                }
            }
        });
    }

    /**
     * Assigns appState and loadingDialog, binds the header and form buttons to this activity's
     * onClick, fills the email box from the stored memberData and wires the search button. Both
     * toString calls on memberData require its "email" and "ebppsStatus" entries to be present and
     * non-null.
     */
    private void initViews(){
        appState = (GlobalVariable) getApplicationContext();
        loadingDialog = appState.createProgressDialog(EbillV3Activity.this, loadingDialog);

        moscotLayout = findViewById(R.id.moscot_layout);
        listLayout = findViewById(R.id.list_layout);
        billListView = findViewById(R.id.bill_ListView);
        billListView.setOnScrollListener(this);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        addButton2 = findViewById(R.id.add_btn2);
        addButton2.setOnClickListener(this);
        emailEditText = findViewById(R.id.email_editText);
        mailInputLayout = findViewById(R.id.til_mail);
        mailEditButton = findViewById(R.id.mail_edit_btn);
        mailEditButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        noteTextView = findViewById(R.id.note1_textView);

        memberData = (Map)ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
        emailEditText.setText(memberData.get("email").toString());
        String ebppsStatus = memberData.get("ebppsStatus").toString();

        final EditText searchEditText = findViewById(R.id.search_editText);
        final LinearLayout noDataZone = findViewById(R.id.nodata_zone);
        noDataZone.setVisibility(View.GONE);
        TextView searchButton = findViewById(R.id.search_btn);
        // Builds a new list from filteredBills and leaves filteredBills unchanged, so searching
        // with an empty box restores every eligible row. A non-empty keyword must pass
        // isAlnumOrChinese; otherwise an error dialog appears and the current list stays on
        // screen. Matching is a case-sensitive substring test on address, name, number and
        // nickname: the keyword "12" keeps a row whose number contains "12" even if no other field
        // does.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList tmpData = new ArrayList();
                String tmpKeyword = searchEditText.getText().toString();
                if(tmpKeyword.equals("")){
                    tmpData.clear();
                    tmpData.addAll(filteredBills);
                }else {
                    if (!InputValidator.isAlnumOrChinese(tmpKeyword)){
                        appState.showSimpleErrorDialog(EbillV3Activity.this, "關鍵字僅限輸入中(英)文與數字");
                        return;
                    }else {
                        tmpData.clear();
                        for (int i = 0; i < filteredBills.size(); i++){
                            Map tmpMap = (Map)filteredBills.get(i);
                            boolean place = tmpMap.get("electricAddr").toString().contains(tmpKeyword);
                            boolean name = tmpMap.get("electricName").toString().contains(tmpKeyword);
                            boolean number = tmpMap.get("electricNumber").toString().contains(tmpKeyword);
                            boolean nickname = tmpMap.get("nickname").toString().contains(tmpKeyword);
                            if(place || name || number || nickname){
                                tmpData.add(tmpMap);
                            }
                        }
                    }
                }

                // An empty result still replaces the adapter with an empty list, and the no-data
                // zone is made visible.
                if(tmpData.size() == 0){
                    noDataZone.setVisibility(View.VISIBLE);
                }else {
                    noDataZone.setVisibility(View.GONE);
                }
                showBills(tmpData);
                appState.hideKeyboard(searchEditText);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.add_btn2:
                addButton.performClick();
                break;
            case R.id.add_btn:
                Intent intent = new Intent(EbillV3Activity.this, ENubmerListV3Activity.class);
                startActivity(intent);
                break;
            // The header back button behaves like the system back key: both go through
            // fetchQuestionnaire instead of finishing directly.
            case R.id.back_btn:
                fetchQuestionnaire();
                break;
            case R.id.mail_edit_btn:
                appState.logFunctionEvent(EbillV3Activity.this, "Y", "電子帳單", "電子帳單-修改信箱");
                updateEmail();
                break;
            // The send and info buttons open the same explanation dialog, built from the
            // ebill_note1 string array. That array must have at least five entries, because
            // indexes 0 to 4 are read.
            case R.id.send_btn:
            case R.id.info_btn:
                final String[] note1 = getResources().getStringArray(R.array.ebill_note1);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.errorDialog_v2);
                // The custom layout is set on the window after show(), so it replaces the content
                // the AlertDialog installs when it is shown. Because the dialog is not cancelable,
                // the OK button is the only way to close it.
                final AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.layout_ebill_note_dialog_v3, null);
                alertDialog.getWindow().setContentView(dialogView);

                TextView note11View = dialogView.findViewById(R.id.note1_textView);
                final TextView note12View = dialogView.findViewById(R.id.note2_textView);
                final TextView note13View = dialogView.findViewById(R.id.note3_textView);
                final TextView note14View = dialogView.findViewById(R.id.note4_textView);
                final TextView note15View = dialogView.findViewById(R.id.note5_textView);

                //note1-1
                String n11 = note1[0];
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(n11);
                // Each note is wrapped whole in an OrderSpan that carries its number, 1 to 5, and
                // a 10dp value converted to pixels by ImageTool.dip2px.
                spannableStringBuilder.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10)), 0, n11.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // The link covers only the phrase itself: it starts at the phrase's index and ends
                // eight characters later, which is the phrase's length. Tapping it opens
                // serviceUrl in whichever app handles ACTION_VIEW.
                int url = n11.indexOf("電子帳單服務系統");
                int url_count = "電子帳單服務系統".length();
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl));
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        super.updateDrawState(paint);
                        // Sets the link color after the default link styling, so the phrase is
                        // drawn in default_green.
                        paint.setColor(getResources().getColor(R.color.default_green));
                    }
                }, url, url+url_count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                CharSequence ch1 = new SpannableString(spannableStringBuilder);
                note11View.setText(ch1);
                // LinkMovementMethod is what lets the ClickableSpan receive taps; the other notes
                // have no link and do without it.
                note11View.setMovementMethod(LinkMovementMethod.getInstance());

                //note1-2
                String n12 = note1[1];
                SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder();
                spannableStringBuilder2.append(n12);
                spannableStringBuilder2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10)), 0, n12.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                CharSequence ch2 = new SpannableString(spannableStringBuilder2);
                note12View.setText(ch2);

                //note1-3
                String n13 = note1[2];
                SpannableStringBuilder spannableStringBuilder3 = new SpannableStringBuilder();
                spannableStringBuilder3.append(n13);
                spannableStringBuilder3.setSpan(new OrderSpan(3, ImageTool.dip2px(this, 10)), 0, n13.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                int indexChecked = n13.indexOf("已認證電號");
                // The highlighted phrase is five characters long, so the span ends at start + 5.
                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                spannableStringBuilder3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), indexChecked, indexChecked+5, 33);
                CharSequence ch3 = new SpannableString(spannableStringBuilder3);
                note13View.setText(ch3);

                //note1-4
                String n14 = note1[3];
                SpannableStringBuilder spannableStringBuilder4 = new SpannableStringBuilder();
                spannableStringBuilder4.append(n14);
                spannableStringBuilder4.setSpan(new OrderSpan(4, ImageTool.dip2px(this, 10)), 0, n14.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                int indexEmail = n14.indexOf("email確認信");
                // Same pattern for an eight-character phrase, so the green span ends at start + 8.
                spannableStringBuilder4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), indexEmail, indexEmail+8, 33);
                CharSequence ch4 = new SpannableString(spannableStringBuilder4);
                note14View.setText(ch4);

                //note1-5
                String n15 = note1[4];
                SpannableStringBuilder spannableStringBuilder5 = new SpannableStringBuilder();
                spannableStringBuilder5.append(n15);
                spannableStringBuilder5.setSpan(new OrderSpan(5, ImageTool.dip2px(this, 10)), 0, n15.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                int indexChecked5 = n15.indexOf("已認證電號");
                // Note five highlights the same five-character phrase as note three, with the same
                // offsets.
                spannableStringBuilder5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), indexChecked5, indexChecked5+5, 33);
                CharSequence ch5 = new SpannableString(spannableStringBuilder5);
                note15View.setText(ch5);

                LinearLayout okButton = dialogView.findViewById(R.id.ok_btn);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * Fetches the eligible account list with an empty request body. On code 1 the data field
     * replaces electricList and refreshBillList redraws the screen. Any other code shows the
     * server message in a non-cancelable dialog whose OK button also finishes the activity. A
     * missing or wrongly typed field ends in the catch, which shows the generic system error. The
     * loading dialog is dismissed on every path through onPostExecute.
     */
    public final void loadAreaList(){
        loadingDialog.show();
        String apiAction = "member/electric/v2/getEbppsAreaList";
        String appToken = appState.getStringPreference("access_token", this);
        Map dataMap = new HashMap();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiAction, appToken, dataMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                getLogTag();
                response.toString();
                try {
                    // The cast requires "code" to arrive as an Integer; any other type throws and
                    // is handled by the catch below.
                    int rspCode = (int) response.get("code");
                    if(rspCode == 1){
                        electricList = (ArrayList)response.get("data");
                        refreshBillList();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EbillV3Activity.this, R.style.errorDialog_v2);
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(dialogView);

                        TextView msgView = dialogView.findViewById(R.id.msg_textView);
                        msgView.setText(response.get("message").toString());
                        LinearLayout okButton = dialogView.findViewById(R.id.ok_btn);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                finish();
                            }
                        });
                    }

                } catch (Exception e) {
                    appState.showSimpleErrorDialog(EbillV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Asks the server for the overall e-bill status. Code 1 shows data.hintMessage in the note
     * line. Code 2 only shows the message in a simple dialog and keeps the screen open. Any other
     * code shows the message and finishes on OK. String.valueOf turns a missing hintMessage into
     * the text "null" instead of throwing.
     */
    public final void checkAllEbppsStatus(){
        loadingDialog.show();
        String apiAction = "member/electric/v2/checkAllEbppsStatus";
        String appToken = appState.getStringPreference("access_token", this);
        Map dataMap = new HashMap();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiAction, appToken, dataMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                getLogTag();
                response.toString();
                try {
                    int rspCode = (int) response.get("code");
                    if(rspCode == 1){
                        Map data = (Map)response.get("data");
                        String hintMessage = String.valueOf(data.get("hintMessage"));
                        noteTextView.setText(hintMessage);
                        noteTextView.setVisibility(View.VISIBLE);
                    }else if(rspCode == 2){
                        String message = response.get("message").toString();
                        appState.showSimpleErrorDialog(EbillV3Activity.this, message);
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EbillV3Activity.this, R.style.errorDialog_v2);
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                        alertDialog.getWindow().setContentView(dialogView);

                        TextView msgView = dialogView.findViewById(R.id.msg_textView);
                        msgView.setText(response.get("message").toString());
                        LinearLayout okButton = dialogView.findViewById(R.id.ok_btn);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                finish();
                            }
                        });
                    }

                } catch (Exception e) {
                    appState.showSimpleErrorDialog(EbillV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Checks whether the account number can be bound before applying. On success a row with
     * verifiedLevel "1" is applied for directly. Any other row opens EbillAuthV3Activity with
     * every row entry as a string extra, the whole map under "dataMap" and the returned billYm.
     * Each value in the row is converted with toString, so none may be null.
     */
    public final void checkEbppsBind(final HashMap data){
        onMessage("申請電子帳單");
        loadingDialog.show();
        String apiAction = "member/electric/v2/checkEbppsBind";
        String appToken = appState.getStringPreference("access_token", this);
        Map dataMap = new HashMap();
        dataMap.put("electricNumber", data.get("electricNumber").toString());
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiAction, appToken, dataMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                getLogTag();
                response.toString();
                try {
                    int rspCode = (int) response.get("code");
                    if(rspCode == 1){
                        Map resData = (Map)response.get("data");
                        String billYm = String.valueOf(resData.get("billYm"));
                        String verifiedLevel = data.get("verifiedLevel").toString();
                        if("1".equals(verifiedLevel)){
                            startApplyEbill(EbillV3Activity.this, data, "false", "false");
                        }else {
                            Intent intent = new Intent(EbillV3Activity.this, EbillAuthV3Activity.class);
                            Iterator inter = data.keySet().iterator();
                            while (inter.hasNext()){
                                String key = inter.next().toString();
                                intent.putExtra(key, data.get(key).toString());
                            }
                            intent.putExtra("dataMap", data);
                            intent.putExtra("billYm", billYm);
                            startActivity(intent);
                        }

                    }else {
                        appState.showSimpleErrorDialog(EbillV3Activity.this, response.get("message").toString());
                    }

                } catch (Exception e) {
                    appState.showSimpleErrorDialog(EbillV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Sends one account's e-bill settings; billPrint and engBill are passed on exactly as the
     * caller gives them, as "true" or "false". On code 1 it shows the hint and the message, then
     * merges the returned data into the matching electricList entry and into the row map, so the
     * adapter can redraw without a reload. The updated list is then saved under "electricList" in
     * ExtendedDataHolder.
     */
    public final void applyEbill(final HashMap data, String billPrint, String engBill){
        loadingDialog.show();
        String apiAction = "member/electric/v2/applyEbppsSingle";
        String appToken = appState.getStringPreference("access_token", this);
        Map dataMap = new HashMap();
        dataMap.put("electricNumber", data.get("electricNumber").toString());
        dataMap.put("billPrint", billPrint);
        dataMap.put("engBill", engBill);
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiAction, appToken, dataMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                getLogTag();
                response.toString();
                try {
                    int rspCode = (int) response.get("code");
                    if(rspCode == 1){
                        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(EbillV3Activity.this);
                        int code = (int) response.get("code");
                        if (code == 1) {
                            HashMap resData = (HashMap)response.get("data");
                            String hintMessage = String.valueOf(resData.get("hintMessage"));
                            noteTextView.setText(hintMessage);
                            noteTextView.setVisibility(View.VISIBLE);
                            appState.showSimpleErrorDialog(EbillV3Activity.this, response.get("message").toString());
                            if (electricList != null && electricList.size() > 0) {
                                // Matching uses string equality on electricNumber. Every entry
                                // with that number is merged, and the list is saved once for each
                                // match.
                                for (Object electric : electricList) {
                                    Map electricM = (Map) electric;
                                    String targetEN = data.get("electricNumber").toString();
                                    String checkedEN = electricM.get("electricNumber").toString();
                                    if (targetEN.equals(checkedEN)) {
                                        getLogTag();
                                        electricM.toString();
                                        // putAll overwrites keys that are already present, so
                                        // fields returned by the server replace the local values
                                        // in both maps.
                                        electricM.putAll(resData);
                                        data.putAll(resData);
                                        billAdapter.notifyDataSetChanged();
                                        getLogTag();
                                        electricM.toString();
                                        preferenceStore.putExtra("electricList", electricList, EbillV3Activity.this);
                                    }
                                }
                            }
                        }
                    }else {
                        appState.showSimpleErrorDialog(EbillV3Activity.this, response.get("message").toString());
                    }

                } catch (Exception e) {
                    appState.showSimpleErrorDialog(EbillV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Validates the email box before any request: empty text, or an address that isValidEmail
     * rejects, shows an inline error on the input layout and sends nothing. On success the new
     * address is written into memberData, saved in ExtendedDataHolder and announced with a
     * "getMemberData" broadcast, and the inline error is cleared.
     */
    public final void updateEmail(){
        if(emailEditText.getText().toString().length() == 0){
            appState.showInputErrorWithFocus(mailInputLayout, "請輸入EMAIL");
        }else if(!InputValidator.isValidEmail(emailEditText.getText().toString())){
            appState.showInputErrorWithFocus(mailInputLayout, "Email格式錯誤");
        }else {
            loadingDialog.show();
            String apiAction = "member/v2/updateEmail";
            String appToken = appState.getStringPreference("access_token", this);
            Map dataMap = new HashMap();
            // The address is read once here and captured by the callback, so edits made while the
            // request is running do not change what is saved.
            String emailString = emailEditText.getText().toString();
            dataMap.put("email", emailString);
            RequestTask apiRequest = new RequestTask();
            apiRequest.execute("POST", apiAction, appToken, dataMap, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map response) {
                    getLogTag();
                    response.toString();
                    try {
                        int rspCode = (int) response.get("code");
                        if(rspCode == 1){
                            String message = response.get("message").toString();
                            Map resData = (Map)response.get("data");
                            String hintMessage = String.valueOf(resData.get("hintMessage"));
                            noteTextView.setText(hintMessage);
                            ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(EbillV3Activity.this);
                            memberData.put("email", emailString);
                            preferenceStore.putExtra("memberData", memberData, EbillV3Activity.this);
                            Intent intent =new Intent("getMemberData");
                            sendBroadcast(intent);
                            appState.showSimpleErrorDialog(EbillV3Activity.this, message);
                            noteTextView.setVisibility(View.VISIBLE);
                            mailInputLayout.setErrorEnabled(false);
                        }else {
                            appState.showSimpleErrorDialog(EbillV3Activity.this, response.get("message").toString());
                        }

                    } catch (Exception e) {
                        appState.showSimpleErrorDialog(EbillV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    }

                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map response) {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; the questionnaire response decides whether the screen
        // closes now or after the dialog.
        fetchQuestionnaire();
    }

    /**
     * Requests a random questionnaire with an empty body and dismisses the loading dialog before
     * parsing the reply. Only code 1 with a map in data shows the questionnaire dialog. A data
     * value that is an empty string, any other code, or any exception while parsing finishes the
     * activity. On login timeout the activity stays open.
     */
    private void fetchQuestionnaire() {
        loadingDialog.show();
        String apiAction = "/questionnaire/random/6";
        String appToken = appState.getStringPreference("access_token", this);
        Map<String, Object> dataMap = new HashMap<>();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiAction, appToken, dataMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                loadingDialog.dismiss();

                try {
                    int errorCode = (int) response.get("code");

                    if (errorCode == 1) {
                        getLogTag();
                        Objects.toString(response.get("data"));
                        if("".equals(response.get("data"))){
                            finish();
                        }else {
                            HashMap dataMap = (HashMap)response.get("data");
                            showQuestionnaire(EbillV3Activity.this, dataMap);
                        }
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                    getLogTag();
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Forwards to applyEbill on the given activity, passing the billPrint and engBill strings
     * through unchanged.
     */
    public static void startApplyEbill(EbillV3Activity activity, HashMap data, String billPrint, String engBill) {
        activity.applyEbill(data, billPrint, engBill);
    }

    /**
     * Forwards to checkEbppsBind on the given activity.
     */
    public static void startCheckBind(EbillV3Activity activity, HashMap data) {
        activity.checkEbppsBind(data);
    }

    public static void showQuestionnaire(EbillV3Activity activity, HashMap dataMap) {
        activity.showQuestionnaireDialog(dataMap);
    }

    /**
     * Builds a non-cancelable dialog with no title, centered on screen, as wide as the display
     * minus 40dp and as tall as its content. For example, on a 1080px-wide display where 40dp is
     * 120px, the dialog is 960px wide. data must hold "subject" and "description". Sending opens
     * QuestionnaireDetailV3Activity with the map both as a serializable "dataMap" and as one
     * string extra per key, then finishes this activity; closing just finishes it.
     */
    private void showQuestionnaireDialog(HashMap data) {
        final GlobalVariable applicationContext = (GlobalVariable) getApplicationContext();
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        int dialogWidth = GlobalVariable.getDisplayWidth(this) - applicationContext.dpToPx(this, 40);
        int dialogHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setLayout(dialogWidth, dialogHeight);

        TextView title1 =
                dialog.findViewById(R.id.title1_textView);
        TextView title3 =
                dialog.findViewById(R.id.title3_textView);
        TextView sendStr =
                dialog.findViewById(R.id.send_btn_textView);
        title1.setText(data.get("subject").toString());
        title3.setText(data.get("description").toString());
        LinearLayout closeButton = dialog.findViewById(R.id.close_btn);
        LinearLayout sendButton = dialog.findViewById(R.id.send_btn);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putSerializable("dataMap", data);
                Intent intent = new Intent(EbillV3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);
                for (Object key : data.keySet()) {
                    intent.putExtra((String) key, data.get(key).toString());
                }
                startActivity(intent);
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }
}
