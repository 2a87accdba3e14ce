/*
 * Runs a form for applying for, changing or cancelling the simple time-of-use lighting tariff on
 * the customer number passed in the launching intent's extras. initViews builds the form from
 * those extras and shows a trial-calculation prompt, which either posts to dsm/check/custNo and
 * opens a result screen through showCalcResult, or opens a web page. An optional
 * certificate-signing round trip runs in order: startFidoSign posts to applyCase/fido/moi/sign and
 * stores spTicket and transactionId, an external app is opened, and its redirect returns through
 * onNewIntent to handleAuthRedirect, which sets isAuthorized only when the ticket matches.
 * submitApplication validates the form, adds transactionId only when isAuthorized is true, and
 * passes the parameter map to openConfirmPage, which hands it to ApplyFun1ConfirmV3Activity with
 * the applyCase/applyTimeUseRate endpoint name.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.DsmActivity;
import com.renratix.mobilecounter.android.app.v3.DsmResultActivity;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

public class ApplyFun5V3Activity extends BaseActivity implements View.OnClickListener {

    //region 宣告
    public static final String TAG = "ApplyFun5V3Activity";
    /**
     * Application object cast to GlobalVariable; supplies dialogs, preferences, logging and
     * validation helpers to every method here.
     */
    public GlobalVariable globalVariable;
    /**
     * Progress dialog shown around each network request and dismissed in both the result and
     * login-timeout callbacks.
     */
    public Dialog loadingDialog;
    /**
     * Becomes true only in handleAuthRedirect after a matching ticket and success code;
     * startFidoSign resets it to false before each new signing request, and submitApplication adds
     * transactionId only while it is true.
     */
    public Boolean isAuthorized = false;
    /**
     * Transaction id returned by the signing request; cleared before each request and again when a
     * redirect fails.
     */
    public String transactionId;
    /**
     * Ticket from the signing request, kept so handleAuthRedirect can check that a redirect
     * belongs to the current attempt; null before any successful request.
     */
    public String spTicket;
    /**
     * Applicant name captured at the moment signing succeeds.
     */
    public String verifiedName;

    public TextView titleTextView, applyTitleTextView, noteTextView, customNoTextView, custNameTextView, custAddrTextView;
    public TextInputLayout nameInputLayout, phoneInputLayout, mobileInputLayout, idInputLayout;
    public LinearLayout sendBtn, closeBtn, rootLayout, cancelZone;
    public View alertBtn;
    public ImageView backBtn, scanBtn;
    public RadioButton applyRadio, changeRadio, cancelRadio, time1Radio, time2Radio;
    public RadioGroup applyTypeGroup, timeTypeGroup, typeBGroup;
    public EditText nameEditText, phoneEditText, mobilePhoneEditText, idEditText;
    public EditText pcqCapEditText, wcqCapEditText, scqCapEditText, ocqCapEditText;
    /**
     * Launch extras read throughout: customNo, customName, customAddr, ocontUsg, segmentKind and
     * canMoi.
     */
    public Bundle intentExtras;
    /**
     * Member record from ExtendedDataHolder, read in initViews for logged-in members and reloaded
     * in every onResume.
     */
    public Map memberData;
    /**
     * Default trial-calculation page, replaced in initViews by the configured web link.
     */
    public String calcUrl = "https://dsm.utility-company.example/quick-calculate-power-fee-residential";
    //endregion

    //region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class setup runs first, even when the screen is about to show a read error.
        super.onCreate(savedInstanceState);

        //取得intent資料
        intentExtras = this.getIntent().getExtras();
        // Without extras there is no customer data, so the layout is never set and initViews never
        // runs; globalVariable is assigned here instead, so later lifecycle calls such as onResume
        // still find it set.
        if (null == intentExtras) {
            globalVariable = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
            return;
        }

        //view
        setContentView(R.layout.activity_apply_fun5_v3);

        //設定元件
        initViews();

        // Records that the application page was opened.
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-表燈簡易型時間電價申請-申請頁");
    }
    //endregion

    //region 檢查用電地址，ok進行試算
    private void checkCustNo() {
        // 轉圖
        loadingDialog.show();

        // 取得參數
        HashMap<String, Object> params = new HashMap<>();
        // The customer number comes from the launch extras, not from any field the user can edit.
        params.put("customNo", intentExtras.getString("customNo"));

        // 執行
        new RequestTask().execute("POST", "dsm/check/custNo", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                // A response code of 1 means success; any other code shows the server's message
                // instead.
                try {
                    // 發生錯誤
                    if ((int) map.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(ApplyFun5V3Activity.this, map.get("message").toString());
                    } else {
                        // info
                        Map info = (Map) map.get("data");
                        // showCalcResult runs inside this try, so a response without a usable
                        // calcResponseList ends in the generic error dialog below rather than a
                        // crash.
                        showCalcResult(info); // 轉檢查頁
                    }
                } catch (Exception e) {
                    // Any failure here, such as a missing code, a missing message or a wrong type,
                    // shows the generic error title.
                    globalVariable.showSimpleErrorDialog(ApplyFun5V3Activity.this, ApplyFun5V3Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // 關閉
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                // On login timeout only the spinner is closed; no dialog is shown here.
                loadingDialog.dismiss();
            }
        });
    }
    //endregion

    //region 以自然人憑證方式已登入調起行動自由憑證App
    private void startFidoSign() {
        // Signing requires the typed applicant name to equal the member's stored username exactly;
        // on a mismatch the member-update dialog opens and no request is sent.
        if (!nameEditText.getText().toString().equals(memberData.get("username").toString())) {
            this.showMemberUpdateDialog(ApplyFun5V3Activity.this, nameInputLayout);
            return;
        }
        // The ID number is compared in the same way, case-sensitively and against the raw typed
        // text, before it is uppercased for the request.
        if (!idEditText.getText().toString().equals(memberData.get("idNumber").toString())) {
            this.showMemberUpdateDialog(ApplyFun5V3Activity.this, idInputLayout);
            return;
        }
        // This bare scheme URL is only used to ask the package manager whether any app handles it;
        // the real launch URL is built after the server replies.
        String url = "mobilemoica://moica.moi.gov.tw/w2a/verifySign";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            // matches("") is true only for an empty string; that can happen here only when the
            // stored member ID number is also empty, since the two were just compared.
            if (idEditText.getText().toString().matches("")) {
                globalVariable.showInputErrorWithFocus(idInputLayout, "身分證字號不可為空");
                return;
            }
            // The format check runs before the spinner is shown, so an invalid ID leaves the
            // screen interactive with the error on the ID field.
            if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(idInputLayout, "身分證檢核錯誤");
                return;
            }

            // 轉圖
            loadingDialog.show();

            // 取得參數
            HashMap<String, Object> params = new HashMap<>();
            // The user id comes from the same encrypted preference that initViews puts in the
            // mobile-phone field and submitApplication sends as phoneNo.
            params.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            params.put("idNumber", idEditText.getText().toString().toUpperCase());
            // "H2" is the same application code this screen passes to openApplyNote from the scan
            // button.
            params.put("applTp", "H2");
            params.put("custNo", intentExtras.getString("customNo"));
            params.put("custName", intentExtras.getString("customName"));
            params.put("applyUserName", nameEditText.getText().toString());

            // State from any earlier attempt is cleared before the request, so a late redirect
            // carrying an old ticket can no longer match spTicket.
            transactionId = "";
            spTicket = null;
            isAuthorized = false;

            String accessToken = globalVariable.getStringPreference("access_token", this);

            //執行
            new RequestTask().execute("POST", "applyCase/fido/moi/sign", accessToken, params, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map map) {
                    try {
                        // 發生錯誤
                        if ((int) map.get("code") != 1) {
                            globalVariable.showSimpleErrorDialog(ApplyFun5V3Activity.this, map.get("message").toString());
                        } else {
                            // The ticket and transaction id are stored before the external app
                            // opens, because the redirect that follows is checked against them.
                            spTicket = (String) ((Map) map.get("data")).get("spTicket");
                            transactionId = (String) ((Map) map.get("data")).get("transactionId");

                            String rtn_url = (String) ((Map) map.get("data")).get("rtnUrl");
                            String rtn_val = (String) ((Map) map.get("data")).get("rtnVal");
                            // The launch URL carries the server's ticket, return URL and return
                            // value as query parameters, with the token parameter left empty.
                            String toMoicaUrl = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + spTicket + "&rtn_url=" + rtn_url + "&rtn_val=" + rtn_val;

                            // The app can be uninstalled between the earlier resolveActivity check
                            // and now, so a failed launch still falls back to the install dialog.
                            try {
                                final Intent moicaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(toMoicaUrl));
                                ApplyFun5V3Activity.this.startActivity(moicaIntent);
                            } catch (ActivityNotFoundException e) {
                                //尚未安裝，顯示安裝提示
                                showFidoInstallDialog();
                            }
                        }
                    } catch (Exception e) {
                        // 忽略回應格式錯誤
                    }

                    // 關閉
                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map map) {
                    // On login timeout only the spinner is closed, and the signing state stays
                    // reset.
                    loadingDialog.dismiss();
                }
            });
        } else {
            //尚未安裝，顯示安裝提示
            showFidoInstallDialog();
        }
    }
    //endregion

    //region 顯示fido注意事項文字
    private void setupFidoNote() {
        // 行動自然人憑證注意事項
        TextView fidoNoteTextView = findViewById(R.id.fido_noteTextView);

        // The certificate note is built as a spannable so part of it can act as a link.
        SpannableStringBuilder noteBuilder = new SpannableStringBuilder();
        noteBuilder.append("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");

        // 官網連結
        noteBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colours the link text green instead of the default link colour.
                ds.setColor(getResources().getColor(R.color.default_green));//設置連接文字顏色
            }
        }, 33, 42, 33);

        fidoNoteTextView.setText(noteBuilder);
        // LinkMovementMethod is needed for taps to reach the ClickableSpan; without it the text is
        // styled but inert.
        fidoNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    //endregion

    //region 顯示fido未安裝的提示
    private void showFidoInstallDialog() {
        //建立dialog
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        // Not cancelable, so only the confirm or cancel buttons close it.
        dialog.setCancelable(false);
        dialog.show();
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.layout_fido_note_dialog_v3, null);
        // The custom layout is set on the window after show(), so the dialog's own content setup
        // does not replace it.
        dialog.getWindow().setContentView(dialogLayout);
        TextView dialogTitleTextView = dialogLayout.findViewById(R.id.title_textView);
        TextView dialogMessageTextView = dialogLayout.findViewById(R.id.msg_textView);
        TextView dialogNote1MessageTextView = dialogLayout.findViewById(R.id.note1_textView);
        TextView dialogNote2MessageTextView = dialogLayout.findViewById(R.id.note2_textView);

        SpannableStringBuilder noteBuilder1 = new SpannableStringBuilder();
        noteBuilder1.append("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // An OrderSpan numbered 1, with 10dp converted to pixels through ImageTool.dip2px, covers
        // characters 0 to 52 of the first note.
        noteBuilder1.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10.0f)), 0, 52, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        // Characters 4 to 18 of the first note are coloured green-blue.
        noteBuilder1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 4, 18, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);//設置文字顏色
        dialogNote1MessageTextView.setText(new SpannableString(noteBuilder1));

        SpannableStringBuilder noteBuilder2 = new SpannableStringBuilder();
        noteBuilder2.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        noteBuilder2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10.0f)), 0, 34, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        // The whole second note, characters 0 to 34, gets both the OrderSpan numbered 2 and the
        // green-blue colour.
        noteBuilder2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 0,34,SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);//設置文字顏色
        dialogNote2MessageTextView.setText(new SpannableString(noteBuilder2));

        // click
        LinearLayout okBtn = dialogLayout.findViewById(R.id.ok_btn),
                closeBtn = dialogLayout.findViewById(R.id.close_btn);
        TextView okTextView = dialogLayout.findViewById(R.id.ok_textView),
                closeTextView = dialogLayout.findViewById(R.id.close_textView);

        okTextView.setText("確定");
        // Only the cancel label comes from resources; the confirm label is set inline.
        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));

        // 設定
        closeBtn.setVisibility(View.VISIBLE);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Opens the store listing for the certificate app through the market scheme, with
                // CLEAR_TOP and SINGLE_TOP added to the intent.
                intent.setData(Uri.parse("market://details?id=" + "tw.gov.moi.tfido"));
                ApplyFun5V3Activity.this.startActivity(intent);

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; the user can go on with the rest of the form
                // without signing.
                dialog.dismiss();
            }
        });
    }
    //endregion

    //region 初始化
    private void initViews() {
        // globalVariable
        globalVariable = (GlobalVariable) getApplicationContext();
        // The current field value, which is null on first creation, is passed in and the returned
        // dialog replaces it.
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        // textView
        titleTextView = findViewById(R.id.title_textView);

        // root touch
        rootLayout = findViewById(R.id.root_layout);
        // Touch listeners are attached from the root layout down through its children.
        globalVariable.attachTouchListenerRecursive(rootLayout);

        // apply zone
        applyTitleTextView = findViewById(R.id.applyTitle_textView);
        noteTextView = findViewById(R.id.note_textView);

        // inputLayout
        nameInputLayout = findViewById(R.id.til_name);
        phoneInputLayout = findViewById(R.id.til_phone);
        mobileInputLayout = findViewById(R.id.til_mobile_phone);
        // The name, phone and mobile fields get a clear-text end icon; initViews hides it again on
        // the prefilled fields for logged-in members.
        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobileInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        // info
        customNoTextView = findViewById(R.id.customNo_textView);
        custAddrTextView = findViewById(R.id.custAddr_textView);
        custNameTextView = findViewById(R.id.custName_textView);

        // Name and address are set first and then masked, since the mask calls receive only the
        // view and work on its current text.
        customNoTextView.setText(intentExtras.getString("customNo"));
        custNameTextView.setText(intentExtras.getString("customName"));
        globalVariable.maskMiddleTextView(custNameTextView);
        custAddrTextView.setText(intentExtras.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddrTextView);

        // back btn
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        scanBtn = findViewById(R.id.scan_btn);
        scanBtn.setOnClickListener(this);

        // close btn
        closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);

        // send btn
        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        // alert
        alertBtn = findViewById(R.id.alert_btn);
        alertBtn.setOnClickListener(this);

        // apply cancel zone
        cancelZone = findViewById(R.id.cancel_zone);

        // apply type
        applyRadio = findViewById(R.id.rb_apply);
        changeRadio = findViewById(R.id.rb_change);
        cancelRadio = findViewById(R.id.rb_cancel);

        String ocontUsg = intentExtras.getString("ocontUsg");
        String segmentKind = intentExtras.getString("segmentKind");

        // click
        View applyRb = findViewById(R.id.rb_apply);
        View changeRb = findViewById(R.id.rb_change);
        View cancelRb = findViewById(R.id.rb_cancel);
        View rbTime1 = findViewById(R.id.rb_time1);
        View rbTime2 = findViewById(R.id.rb_time2);
        View rbtypeB1 = findViewById(R.id.rb_TypeB1);
        View rbtypeB2 = findViewById(R.id.rb_TypeB2);

        // click
        View[] VIEW_TO_CALL_ON_CLICK = new View[]{applyRb, changeRb, cancelRb, rbTime1, rbTime2, rbtypeB1, rbtypeB2};
        // The activity handles clicks on every apply-type, time-type and equipment radio button,
        // so each choice can relabel the form in onClick.
        for (View v : VIEW_TO_CALL_ON_CLICK)
            v.setOnClickListener(this);
        time1Radio = findViewById(R.id.rb_time1);
        time2Radio = findViewById(R.id.rb_time2);

        applyTypeGroup = findViewById(R.id.rgApplyType);
        timeTypeGroup = findViewById(R.id.rgTimeType);
        typeBGroup = findViewById(R.id.rgTypeB);

        // Contracts whose ocontUsg starts with "K" get only the change and cancel options; all
        // others get only the apply option.
        if (ocontUsg.startsWith("K")) {
            applyRadio.setVisibility(View.GONE);
            changeRadio.setVisibility(View.VISIBLE);
            changeRadio.setChecked(true);
            cancelRadio.setVisibility(View.VISIBLE);

            applyTitleTextView.setText("表燈簡易型時間電價計費變更為");
            // performClick runs the rb_change branch of onClick, which hides one segment option
            // and preselects the other according to segmentKind.
            changeRadio.performClick();
        } else {
            applyRadio.setVisibility(View.VISIBLE);
            applyRadio.setChecked(true); // 申請
            changeRadio.setVisibility(View.GONE);
            cancelRadio.setVisibility(View.GONE);

            applyTitleTextView.setText("表燈簡易型時間電價請選擇計費方式(二擇一)");
        }

        // note
        CheckBox noteCheckBox = findViewById(R.id.cb_UserStatementA);
        SpannableStringBuilder noteBuilder = new SpannableStringBuilder();

        String noteA = "因時間電價之設計係以1年為計算週期，故選用「時間電價」者1年內不得申請改變計算方式。\n註：本件申請內容需請用戶簽章認證，本公司服務人員將再與您約定時間攜帶變更用電登記單洽請貴用戶補簽章，另電表箱屬用戶自備，如需更換電表箱，敬請配合。";

        noteBuilder.append(noteA);
        ForegroundColorSpan fcsGreen = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // From character 42 to the end of the statement, the text is shown at three-quarter size
        // and in green.
        noteBuilder.setSpan(new RelativeSizeSpan(.75f), 42, noteA.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteBuilder.setSpan(fcsGreen, 42, noteA.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteCheckBox.setText(new SpannableString(noteBuilder));

        // 用電設備
        RadioButton typeB2rb = findViewById(R.id.rb_TypeB2);
        SpannableStringBuilder typeB2Builder = new SpannableStringBuilder();
        typeB2Builder.append("用電設備已變更\n(如用電設備已變更，需請自行委託領有直轄市或縣(市)主管機關核發登記執照，且已加入相關電氣工程工業同業公會之電器承裝業承裝、施作及裝修。");

        // 說明文字縮小並改為灰色
        typeB2Builder.setSpan(new RelativeSizeSpan(.75f), 7, 76, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        typeB2Builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_coolGrey)), 7, 76, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);//設置文字顏色
        typeB2rb.setText(new SpannableString(typeB2Builder));

        TextView typeB2NoteTextView = findViewById(R.id.rb_TypeB2_textView);
        SpannableStringBuilder note1Builder = new SpannableStringBuilder();
        note1Builder.append("詳細請參考本公司官網營業規章之相關規定說明，請擇一選項");

        // 營業規章連結
        note1Builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.utility-company.example/tc/page.aspx?mid=158"));
                boolean toWebView = false;
                if (toWebView) {
                    ApplyFun5V3Activity.this.openUrl("營業規章", "http://www.utility-company.example/tc/page.aspx?mid=158");
                } else {
                    ApplyFun5V3Activity.this.startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link text is coloured blue-green.
                ds.setColor(getResources().getColor(R.color.text_bluegreen));   // 設置連接文字顏色
            }
        }, 10, 14, 33);

        typeB2NoteTextView.setText(new SpannableString(note1Builder));
        typeB2NoteTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // et
        nameEditText = findViewById(R.id.name_editText);
        phoneEditText = findViewById(R.id.phone_editText);
        mobilePhoneEditText = findViewById(R.id.mobile_phone_editText);

        // 會員帶入行動電話、姓名、身分證字號
        String memberName = "", memberIdNum = "";
        // For an active member, the mobile phone, name and ID are filled in from stored data, and
        // the clear icons on the prefilled name and mobile fields are hidden.
        if (globalVariable.isActive) {
            mobilePhoneEditText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));

            // memberData is assigned only on this path; for non-members it stays unset until
            // onResume loads it.
            memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            memberName = memberData.get("username").toString();
            nameEditText.setText(memberName);
            nameInputLayout.setEndIconVisible(false);
            mobileInputLayout.setEndIconVisible(false);
            memberIdNum = memberData.get("idNumber").toString();
        }

        // 試算提示
        showCalcPrompt();

        // fido zone
        String canMoi = intentExtras.getString("canMoi");
        View fidoZone = findViewById(R.id.fido_zone);
        TextView fidoBtn = findViewById(R.id.fido_btn);
        fidoBtn.setOnClickListener(this);
        // The certificate-signing section is shown only when canMoi is exactly the string "true";
        // null or any other value hides it.
        fidoZone.setVisibility(("true".equals(canMoi) ? View.VISIBLE : View.GONE));

        // id
        idInputLayout = findViewById(R.id.til_id);
        idInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        idEditText = findViewById(R.id.id_editText);
        // Non-members start with an empty ID field, because memberIdNum stays "" on that path.
        idEditText.setText(memberIdNum);
        idEditText.setTransformationMethod(new IDChangeInputTransformationMethod());

        // fido
        setupFidoNote();

        // 試算url
        calcUrl = "" + globalVariable.getWebLink(this, "101");
    }
    //endregion

    //region 試算提示
    public void showCalcPrompt() {
        //建立dialog
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        // Not cancelable, so the user must choose to calculate or to apply directly.
        dialog.setCancelable(false);
        dialog.show();
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
        dialog.getWindow().setContentView(dialogLayout);
        TextView dialogMessageTextView = dialogLayout.findViewById(R.id.msg_textView);

        dialogMessageTextView.setText("提醒您!為防電費增加，請先進行試算評估。");

        // click
        LinearLayout okBtn = dialogLayout.findViewById(R.id.ok_btn),
                closeBtn = dialogLayout.findViewById(R.id.close_btn);
        TextView okTextView = dialogLayout.findViewById(R.id.ok_textView),
                closeTextView = dialogLayout.findViewById(R.id.close_textView);

        okTextView.setText("我要試算");
        closeTextView.setText("直接申請");

        // 設定
        closeBtn.setVisibility(View.VISIBLE);

        // When the isDsmSwitch resource is true, the in-app check runs through checkCustNo;
        // otherwise the web page opens and the event is logged, which is the same split as the
        // alert button in onClick.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // dsm跳轉
                if (ApplyFun5V3Activity.this.getResources().getBoolean(R.bool.isDsmSwitch)) {
                    // 檢查是否有異常帳單 & 取得原始計費資訊
                    ApplyFun5V3Activity.this.checkCustNo();
                } else {
                    // 開啟試算網頁
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(calcUrl));
                    startActivity(intent);
                    globalVariable.logFunctionEvent(ApplyFun5V3Activity.this, "Y", "申辦", "申辦-表燈簡易型時間電價申請-我要試算");
                }
            }
        });

        // Apply directly just closes the prompt and leaves the form as it is.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    //endregion

    //region 是否更新會員資料
    public void showMemberUpdateDialog(final Context context, final TextInputLayout titleView) {
        // This local copy hides the field and is taken from the passed context, so the method
        // relies only on its arguments.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);

        // 位置
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        //設定對話框最後的寬度最大值
        window.setLayout(GlobalVariable.getDisplayWidth(context) - globalVariable.dpToPx(context, 40.0f), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title1TextView = dialog.findViewById(R.id.title1_textView),
                title2TextView = dialog.findViewById(R.id.title2_textView),
                title3TextView = dialog.findViewById(R.id.title3_textView),
                sendBtnTextView = dialog.findViewById(R.id.send_btn_textView);

        LinearLayout cancelButton = dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("會員資料需更新");
        title2TextView.setVisibility(View.GONE);
        sendBtnTextView.setText("更新會員資料");

        // btn
        FrameLayout sendBtn = dialog.findViewById(R.id.send_btn);

        SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
        contentBuilder.append("採行動自然人憑證方式申請，申請人須為會員本人(自然人)，請確認並更新會員資料，即可繼續申辦流程。");
        ForegroundColorSpan fcsGreen = new ForegroundColorSpan(context.getResources().getColor(R.color.default_green));
        // Characters 32 to 38 of the content, the phrase about updating member data, are coloured
        // green.
        contentBuilder.setSpan(fcsGreen, 32, 38, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(contentBuilder));
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        // 確認會員資料
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going to the member edit screen clears the field error; onResume later reloads
                // memberData, so the next signing attempt compares against the updated record.
                dialog.dismiss();

                Intent intent = new Intent(context, MemberEditAccountV3Activity.class);
                ((Activity) context).startActivity(intent);

                // 初始化
                titleView.setError(null);
            }
        });

        dialog.show();

        //解決accessibility 會讀兩次問題
        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Cancelling keeps the mismatch visible as an error on the field that failed, with focus
        // moved to it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                globalVariable.showInputErrorWithFocus(titleView, "與會員資料不符，請至會員專區更新資料");
            }
        });

        dialog.show();
    }
    //endregion

    //region 開啟檢查完試算結果
    public void showCalcResult(Map resultMap) {
        // A non-empty calcResponseList opens the result screen for this original customer number;
        // an empty list sends the whole response map to the calculation screen instead.
        ArrayList<HashMap<String, Object>> testHashmap = (ArrayList<HashMap<String, Object>>) resultMap.get("calcResponseList");
        if (testHashmap.size() > 0) {
            final Intent intent = new Intent(this, DsmResultActivity.class);
            intent.putExtra("dataList", testHashmap);
            intent.putExtra("customNo", intentExtras.getString("customNo"));
            intent.putExtra("isOriCustomNo", true); // 選擇的是原始電號

            this.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            // A Map cannot go into a Bundle directly, so it is wrapped in a SerializableMap under
            // the key "dataMap".
            SerializableMap tmpmap = new SerializableMap();
            tmpmap.setMap(resultMap);
            bundle.putSerializable("dataMap", tmpmap);
            bundle.putString("customNo", intentExtras.getString("customNo"));

            final Intent intent = new Intent(this, DsmActivity.class);
            intent.putExtras(bundle);
            this.startActivity(intent);
        }
    }
    //endregion

    //region 確認頁面，並傳送api
    public void openConfirmPage(HashMap params) {
        // Builds the text for the new billing method: actions 1 and 2 use applyUseType, where 1 is
        // two-segment and 2 is three-segment; action 3 uses applyCancelType, where 1 is
        // non-time-of-use and 2 is standard time-of-use. For example, applyAction "3" with
        // applyCancelType "2" gives the standard time-of-use text; a type of "0" leaves action
        // empty.
        String action = "";
        if (((String) params.get("applyAction")).equals("1") || ((String) params.get("applyAction")).equals("2")) {
            if (((String) params.get("applyUseType")).equals("1")) {
                action = String.format(Locale.TAIWAN, "表燈簡易型時間電價%s計費", "二段式");
            } else if (((String) params.get("applyUseType")).equals("2")) {
                action = String.format(Locale.TAIWAN, "表燈簡易型時間電價%s計費", "三段式");
            }
        } else if (((String) params.get("applyAction")).equals("3")) {
            if (((String) params.get("applyCancelType")).equals("1")) {
                action = "表燈非時間電價";
            } else if (((String) params.get("applyCancelType")).equals("2")) {
                action = "標準型時間電價";
            }
        }

        //建立bundle並傳遞
        Bundle bundle = new Bundle();
        // The full parameter map travels with the endpoint name, so the confirm screen can send
        // the request itself.
        bundle.putSerializable("params", params);
        bundle.putString("apiName", "applyCase/applyTimeUseRate");

        // title
        bundle.putString("customNo", (String) params.get("customNo"));
        bundle.putString("customAddr", (String) params.get("customAddr"));
        bundle.putString("customName", (String) params.get("customName"));

        // desc
        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "申請改為");

        // val
        bundle.putString("value1", ((String) params.get("applyAction")).equals("1") ? "申請表燈簡易型時間電價" : ((String) params.get("applyAction")).equals("2") ? "變更表燈簡易型時間電價" : "取消表燈簡易型時間電價");
        // The customer number is shown formatted by InputValidator.formatBarcode, while the raw
        // number stays in params.
        bundle.putString("value2", InputValidator.formatBarcode((String) params.get("customNo")));
        bundle.putString("value3", (String) params.get("customName"));
        bundle.putString("value4", (String) params.get("customAddr"));
        bundle.putString("value5", action);

        // prompt
        bundle.putInt("confirmCount", 5);

        // key
        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "申請改為");

        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "applyToText");

        bundle.putInt("resultCount", 7);

        // The entries named here, the new billing method on both the confirm and the result view,
        // are the ones listed for green text.
        ArrayList<String> greenText = new ArrayList<String>();
        greenText.add("value5");
        greenText.add("resultkey7");

        bundle.putStringArrayList("greenTextList",greenText);

        final Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }
    //endregion

    public void openUrl(String title, String url) {
        // Opens the URL in whatever app handles ACTION_VIEW.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.startActivity(intent);
    }

    //region onClick
    @Override
    public void onClick(View v) {
        // Handles every button and radio button this activity registered in initViews.
        switch (v.getId()) {
            case R.id.alert_btn:
                // dsm跳轉
                if (getResources().getBoolean(R.bool.isDsmSwitch)) {
                    checkCustNo();
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(calcUrl)));
                    globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-表燈簡易型時間電價申請-我要試算");
                }
                break;
            // back
            case R.id.back_btn:
            // The back and close buttons both just finish the activity.
            case R.id.close_btn:
                this.finish();
                break;
            case R.id.scan_btn:
                // Opens the application notes with the same "H2" code the signing request sends as
                // applTp.
                openApplyNote("H2", "表燈簡易型時間電價申請");
                break;
            case R.id.fido_btn:
                this.startFidoSign();
                break;
            case R.id.send_btn:
                submitApplication();
                break;
            case R.id.rb_apply:
                // The apply branch restores the segment labels and the second option, because the
                // cancel branch renames and can hide them.
                cancelZone.setVisibility(View.GONE);
                applyTitleTextView.setText("表燈簡易型時間電價請選擇計費方式(二擇一)");
                time1Radio.setText("二段式");
                time2Radio.setText("三段式");
                time2Radio.setVisibility(View.VISIBLE);

                noteTextView.setVisibility(View.VISIBLE);
                noteTextView.setText("按戶計收基本電費;二段式依尖峰、離峰時間收取流動電費，三段依尖峰、半尖峰及離峰時間收取流動電費，請參考本公司網頁電價表之相關規定說明。");
                break;
            case R.id.rb_change:

                applyTitleTextView.setText("表燈簡易型時間電價計費變更為");
                cancelZone.setVisibility(View.GONE);
                time1Radio.setText("二段式");
                time2Radio.setText("三段式");
                // segmentKind "2" hides the two-segment option and preselects three-segment, and
                // "3" does the opposite; any other value leaves visibility and checks unchanged.
                String segmentKind = intentExtras.getString("segmentKind");
                if ("2".equals(segmentKind)) {
                    time1Radio.setVisibility(View.GONE);
                    time2Radio.setChecked(true);
                    time2Radio.setVisibility(View.VISIBLE);
                } else if ("3".equals(segmentKind)) {
                    time1Radio.setChecked(true);
                    time1Radio.setVisibility(View.VISIBLE);
                    time2Radio.setVisibility(View.GONE);
                }

                noteTextView.setVisibility(View.VISIBLE);
                noteTextView.setText("按戶計收基本電費;二段式依尖峰、離峰時間收取流動電費，三段依尖峰、半尖峰及離峰時間收取流動電費，請參考本公司網頁電價表之相關規定說明。");
                break;
            case R.id.rb_cancel:
                applyTitleTextView.setText("表燈簡易型時間電價請選擇新計費方式(二擇一)");

                // In cancel mode the capacity zone and note stay hidden when the first option is
                // checked and are shown otherwise.
                if (time1Radio.isChecked()) {
                    cancelZone.setVisibility(View.GONE);
                    noteTextView.setVisibility(View.GONE);
                } else {
                    cancelZone.setVisibility(View.VISIBLE);
                    noteTextView.setVisibility(View.VISIBLE);
                }

                time1Radio.setText("改為表燈非時間電價");
                time2Radio.setText("改為標準型時間電價");

                String ocontUsg = intentExtras.getString("ocontUsg");
                // For "K" contracts, cancelling allows only the non-time-of-use option: it is
                // forced checked, the standard option is hidden and the capacity zone is closed,
                // overriding the title set above.
                if (ocontUsg.startsWith("K")) {
                    applyTitleTextView.setText("表燈簡易型時間電價計費變更為");
                    time1Radio.setText("表燈非時間電價");

                    time1Radio.setChecked(true);
                    time2Radio.setChecked(false);

                    time1Radio.setVisibility(View.VISIBLE);
                    time2Radio.setVisibility(View.GONE);

                    cancelZone.setVisibility(View.GONE);
                    noteTextView.setVisibility(View.GONE);
                }

                // The standard tariff explanation is always set here, even when the note view was
                // just hidden.
                noteTextView.setText("(" +
                        "標準型時間電價需訂定契約容量，依契約容量計收基本電費;" +
                        "依尖峰、週六半尖峰及離峰時間收取流動電費，請參考本公司網頁電價表之相關規定說明" +
                        ")");
                break;
            case R.id.rb_time1:
                // The time radio buttons show or hide the capacity zone only in cancel mode; in
                // apply or change mode they change nothing else.
                if (cancelRadio.isChecked()) {
                    noteTextView.setVisibility(View.GONE);
                    cancelZone.setVisibility(View.GONE);
                }
                break;
            case R.id.rb_time2:
                if (cancelRadio.isChecked()) {
                    noteTextView.setVisibility(View.VISIBLE);
                    cancelZone.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
    //endregion

    //region onNewIntent
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent is ignored.
        if (intent == null) return;

        Bundle moicaIntentRet = intent.getExtras();

        // An intent carrying a "type" extra brings a dataMap that presets the form; any other
        // intent is treated as the redirect from the certificate app.
        if (moicaIntentRet != null && moicaIntentRet.containsKey("type")) {
            SerializableMap serializableMap = (SerializableMap) moicaIntentRet.getSerializable("dataMap");
            Map params = serializableMap.getMap();

            // toString is called on all four entries, so the map needs applyAction, applyUseType,
            // applyCancelType and showMessage present.
            String applyAction = params.get("applyAction").toString();
            String applyUseType = params.get("applyUseType").toString();
            String applyCancelType = params.get("applyCancelType").toString();
            String showMessage = params.get("showMessage").toString();

            // 0: 顯示訊息
            if ("0".equals(applyAction)) {
                globalVariable.showSimpleErrorDialog(this, showMessage);
            } else if ("1".equals(applyAction)) {
                // performClick runs first so the branch relabels the form, then the time choice is
                // set; setChecked does not call onClick, so the later calls only override what the
                // branch checked.
                applyRadio.performClick(); // 申請
                if ("1".equals(applyUseType)) {
                    time1Radio.setChecked(true);
                    time2Radio.setChecked(false);
                } else {
                    time2Radio.setChecked(true);
                    time1Radio.setChecked(false);
                }
            } else if ("2".equals(applyAction)) {
                // Change mode sets the time choice the same way, after the segmentKind-based
                // defaults from the rb_change branch.
                changeRadio.performClick(); // 變更
                if ("1".equals(applyUseType)) {
                    time1Radio.setChecked(true);
                    time2Radio.setChecked(false);
                } else {
                    time2Radio.setChecked(true);
                    time1Radio.setChecked(false);
                }
            } else if ("3".equals(applyAction)) {
                // Cancel mode maps applyCancelType "1" to the first option and any other value to
                // the second.
                cancelRadio.performClick(); // 取消
                if ("1".equals(applyCancelType)) {
                    time1Radio.setChecked(true);
                    time2Radio.setChecked(false);
                } else {
                    time2Radio.setChecked(true);
                    time1Radio.setChecked(false);
                }
            }
        } else {
            // Anything without the "type" extra goes to handleAuthRedirect, which does nothing
            // when the intent has no data URI.
            this.handleAuthRedirect(intent);
        }
    }
    //endregion

    //region onResume
    @Override
    public void onResume() {
        super.onResume();

        // The activity adds itself to the list on each resume.
        globalVariable.finishableActivitiesV.add(this);

        // get
        memberData = (Map) ExtendedDataHolder.getInstance(ApplyFun5V3Activity.this).getExtra("memberData", ApplyFun5V3Activity.this);
    }
    //endregion

    //region 送出申請資料
    public final void submitApplication() {
        // type
        String applyAction = "";

        // selector
        switch (applyTypeGroup.getCheckedRadioButtonId()) {
            case R.id.rb_apply: // 申請
                applyAction = "1";
                break;
            case R.id.rb_change: // 變更
                applyAction = "2";
                break;
            case R.id.rb_cancel: // 取消
                applyAction = "3";
                break;
        }

        if (applyAction.equals("")) {
            globalVariable.showSimpleErrorDialog(ApplyFun5V3Activity.this, "請選擇申請項目");
            return;
        }

        // get field
        pcqCapEditText = findViewById(R.id.pcqCap_editText);
        wcqCapEditText = findViewById(R.id.wcqCap_editText);
        scqCapEditText = findViewById(R.id.scqCap_editText);
        ocqCapEditText = findViewById(R.id.ocqCap_editText);

        // 申請type
        String applyUseType = "0";
        // 取消選擇type
        String applyCancelType = "0";
        // Apply and change require a time choice: the first option gives "1" for two-segment, the
        // second gives "2" for three-segment, and neither stops submission.
        if (applyRadio.isChecked() || changeRadio.isChecked()) {
            RadioButton time1rb = findViewById(R.id.rb_time1);
            RadioButton time2rb = findViewById(R.id.rb_time2);

            if (time1rb.isChecked()) {
                // 選擇二段式
                applyUseType = "1";
            } else if (time2rb.isChecked()) {
                // 選擇三段式
                applyUseType = "2";
            } else {
                globalVariable.showSimpleErrorDialog(this, "請選擇表燈簡易型時間電價計費類型");
                return;
            }
        } else if (cancelRadio.isChecked()) {
            RadioButton time1rb = findViewById(R.id.rb_time1);
            RadioButton time2rb = findViewById(R.id.rb_time2);

            // Cancelling to the standard tariff (type "2") requires all four capacity fields to be
            // filled in.
            if (time2rb.isChecked()) {
                // 需先填寫
                applyCancelType = "2";

                // 要填
                String pcqCap = pcqCapEditText.getText().toString(),
                        wcqCap = wcqCapEditText.getText().toString(),
                        scqCap = scqCapEditText.getText().toString(),
                        ocqCap = ocqCapEditText.getText().toString();

                //要檢查申請標準型時間電價的契約容量是否空白
                if (TextUtils.isEmpty(pcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入契約容量");
                    return;
                } else if (Integer.parseInt(pcqCap) <= 0 && 100 <= Integer.parseInt(pcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "契約容量需介於0~99之間");
                    return;
                }

                if (TextUtils.isEmpty(wcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入非夏月");
                    return;
                } else if (Integer.parseInt(wcqCap) <= 0 && 100 <= Integer.parseInt(wcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "非夏月需介於0~99之間");
                    return;
                }

                if (TextUtils.isEmpty(scqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入週六半尖峰");
                    return;
                } else if (Integer.parseInt(scqCap) <= 0 && 100 <= Integer.parseInt(scqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "週六半尖峰需介於0~99之間");
                    return;
                }

                if (TextUtils.isEmpty(ocqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入離峰");
                    return;
                } else if (Integer.parseInt(ocqCap) <= 0 && 100 <= Integer.parseInt(ocqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "離峰需介於0~99之間");
                    return;
                }

                // The four capacities are added up and the sum must be from 1 to 99; for example
                // 10+20+30+39=99 passes, while 10+20+30+40=100 or all zeros is rejected.
                int totalCap = Integer.parseInt(pcqCap) + Integer.parseInt(wcqCap) + Integer.parseInt(scqCap) + Integer.parseInt(ocqCap);

                if (100 <= totalCap || totalCap <= 0) {
                    globalVariable.showSimpleErrorDialog(this, "表燈時間電價欄位合計容量需介於 1~99之間");
                    return;
                }

            } else if (time1rb.isChecked()) {
                applyCancelType = "1";
            }
        }

        // note
        CheckBox noteCheckBox = findViewById(R.id.cb_UserStatementA);
        // The user statement must be accepted before anything else about the applicant is checked.
        if (!noteCheckBox.isChecked()) {
            globalVariable.showSimpleErrorDialog(ApplyFun5V3Activity.this, "貴用戶需同意用戶聲明A");
            return;
        }

        // 用電設備：N:未變更;Y:變更
        String appliTypeBFlag = "N";
        RadioButton typeB1rb = findViewById(R.id.rb_TypeB1);
        RadioButton typeB2rb = findViewById(R.id.rb_TypeB2);
        if (typeB1rb.isChecked()) {
            // 選擇未變更
            appliTypeBFlag = "N";
        } else if (typeB2rb.isChecked()) {
            // 選擇有變更
            appliTypeBFlag = "Y";
        } else {
            globalVariable.showSimpleErrorDialog(ApplyFun5V3Activity.this, "請選擇用電設備");
            return;
        }

        // et
        if (nameEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名不可為空");
            return;
        }

        if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名需為中英文字");
            return;
        }

        if (mobilePhoneEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(mobileInputLayout, "行動電話不可為空");
            return;
        }

        if (!InputValidator.isMobileNumber(mobilePhoneEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(mobileInputLayout, "行動電話格式錯誤");
            return;
        }

        // The landline is optional and is validated only when something has been typed.
        if (!TextUtils.isEmpty(phoneEditText.getText().toString()) && !InputValidator.isPhoneWithExtension(phoneEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(phoneInputLayout, "聯絡電話格式錯誤");
            return;
        }

        // param
        HashMap<String, Object> params = new HashMap<>();
        // phoneNo and deviceId identify the sending device and member, separately from the
        // applicant phone numbers typed into the form.
        params.put("phoneNo",  globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", intentExtras.getString("customNo"));
        params.put("customName", intentExtras.getString("customName"));
        params.put("customAddr", intentExtras.getString("customAddr"));


        // 申請人代號: N:申請人;O:代理人
        params.put("applyUserType", "N");
        params.put("applyName", nameEditText.getText().toString());
        params.put("applyTel", phoneEditText.getText().toString());
        params.put("applyPhone", mobilePhoneEditText.getText().toString());

        params.put("applyAction", applyAction);
        params.put("applyUseType", applyUseType);
        params.put("applyCancelType", applyCancelType);
        // Capacities are sent only with cancel type "2"; every other case sends empty strings,
        // even if the hidden fields hold text.
        params.put("pcqCap", applyCancelType.equals("2") ? pcqCapEditText.getText().toString() : "");
        params.put("wcqCap", applyCancelType.equals("2") ? wcqCapEditText.getText().toString() : "");
        params.put("scqCap", applyCancelType.equals("2") ? scqCapEditText.getText().toString() : "");
        params.put("ocqCap", applyCancelType.equals("2") ? ocqCapEditText.getText().toString() : "");

        // The equipment-change flag travels under the userStatement key.
        params.put("userStatement", appliTypeBFlag);

        // transactionId is included only after a verified signing; otherwise the key is left out
        // of the map.
        if (isAuthorized) {
            params.put("transactionId", transactionId);
        }

        // intent
        openConfirmPage(params);
    }
    //endregion

    private void handleAuthRedirect(Intent intent) {
        // A redirect without a data URI is ignored, leaving the signing state as it was.
        Uri uri = intent.getData();
        if (uri != null) {

            // get param
            String errorCode = uri.getQueryParameter("error_code");
            String errorMessage = uri.getQueryParameter("error_message");
            String spTicket2 = uri.getQueryParameter("sp_ticket");
            String rtnVal = uri.getQueryParameter("rtn_val");

            // 認證成功
            if (spTicket2 != null && spTicket2.equals(this.spTicket) && "0".equals(errorCode)) {
                globalVariable.showSimpleErrorDialog(this, "取得行動自然人憑證授權碼成功");
                // The name and ID fields are locked after success, so the details submitted later
                // match the ones that were verified.
                isAuthorized = true;
                verifiedName = nameEditText.getText().toString();
                //鎖住姓名與身分證欄位
                nameEditText.setEnabled(false);
                idEditText.setEnabled(false);
            } else {
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
                // On failure transactionId is cleared, and isAuthorized stays false from the reset
                // in startFidoSign, so submitApplication leaves transactionId out.
                transactionId = "";
            }
        }
    }
}
