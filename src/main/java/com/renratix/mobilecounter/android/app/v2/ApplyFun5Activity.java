/*
 * Runs the form for applying for, changing or cancelling the simple time-of-use lighting rate on
 * one customer account, then hands the collected fields to ApplyFun1ConfirmActivity. declare()
 * reads the account extras, wires every view and sets the initial radio state, and onClick keeps
 * labels, notes and the capacity zone in step with the chosen options. An optional identity check
 * runs in fido(): it posts to the server, stores the returned spTicket and transactionId, and
 * opens the external certificate app. The reply arrives through onNewIntent into checkFido, which
 * sets isFidoOk. applyTimeUseRate validates the form in a fixed order, builds the request map
 * (adding transactionId only when isFidoOk is true) and passes it to toNextFragment, which packs
 * the confirmation bundle.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Registers itself as the click listener for its buttons and all seven option buttons, so every
 * tap is routed through onClick, which switches on the view id.
 */
public class ApplyFun5Activity extends BasicActivity implements  View.OnClickListener {

    private static final String TAG = ApplyFun5Activity.class.getSimpleName();
    public static final int DEFAULT_CODE =0;

    public Bundle bundle;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    /**
     * Default address for the fee estimate page. declare() replaces it at its end with the link
     * from getWebLink(this,"101"). Both the opening alert's first button and alert_btn read the
     * field at click time, so they see the replaced value even though showAlert runs earlier.
     */
    public String webUrl_101 = "https://dsm.utility.example/quick-calculate-power-fee-residential";

    public LinearLayout root_layout;
    public ImageView back_btn;
    public ImageView scan_btn;
    public LinearLayout close_btn;
    public LinearLayout send_btn;
    public TextView alert_btn;

    public TextView title_textView;
    public TextView note_textView;
    public TextView applyTitle_textView;
    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView custName_textView;
    public EditText name_editText;
    public EditText phone_editText;
    public EditText mobile_phone_editText;
    public TextInputLayout til_name;
    public TextInputLayout til_phone;
    public TextInputLayout til_mobile_phone;

    /**
     * Becomes true only in checkFido after a matching ticket with error_code "0". fido() sets it
     * back to false before each request, and applyTimeUseRate adds transactionId to the request
     * only while it is true.
     */
    public Boolean isFidoOk = false;
    /**
     * Filled from the server response in fido(). It is set to an empty string when a request
     * starts and again when checkFido rejects the reply.
     */
    private String transactionId;
    /**
     * Stays null from the start of a request until the server answers. checkFido compares it with
     * the sp_ticket query parameter of the returned URI.
     */
    private String spTicket;

    public TextInputLayout til_id;
    public EditText id_editText;
    public EditText pcqCap_editText;
    public EditText wcqCap_editText;
    public EditText scqCap_editText;
    public EditText ocqCap_editText;

    public RadioGroup rgApplyType;
    public RadioGroup rgTimeType;
    public RadioGroup rgTypeB;
    public RadioButton rb_apply;
    public RadioButton rb_cancel;
    public RadioButton rb_change;
    public RadioButton rb_time1;
    public RadioButton rb_time2;

    /**
     * Visible only in the cancel flow, and only while the second time option is picked; onClick is
     * the only code that shows or hides it.
     */
    public LinearLayout cancel_zone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun5_v2);
        // The launching Intent must carry extras: declare() calls bundle.getString directly, so
        // bundle has to be assigned before declare() runs.
        bundle = getIntent().getExtras();
        declare();

        // This logging call comes after declare() because globalVariable is only assigned inside
        // declare().
        globalVariable.logFunctionEvent(ApplyFun5Activity.this,"Y","申辦","申辦-表燈簡易型時間電價申請-申請頁");
    }

    /**
     * Replies from the external certificate app are delivered here as a new intent and handed to
     * checkFido.
     */
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null) {
            checkFido(intent);
        }
    }

    private void declare(){
        // The Application object is cast to GlobalVariable. It must be assigned first, because the
        // next statement and most later setup use it.
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);

        title_textView        = (TextView) findViewById(R.id.title_textView);
        root_layout           = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        applyTitle_textView   = (TextView) findViewById(R.id.applyTitle_textView);
        note_textView         = (TextView) findViewById(R.id.note_textView);
        til_name         = (TextInputLayout) findViewById(R.id.til_name);
        til_phone         = (TextInputLayout) findViewById(R.id.til_phone);
        til_mobile_phone         = (TextInputLayout) findViewById(R.id.til_mobile_phone);

        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        /*設定申請戶資料*/
        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);

        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        // The customer name and address are put into their views and then masked in place by the
        // GlobalVariable helpers.
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);

        back_btn  = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        scan_btn  = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);
        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        alert_btn = (TextView) findViewById(R.id.alert_btn);
        alert_btn.setOnClickListener(this);

        cancel_zone = (LinearLayout) findViewById(R.id.cancel_zone);

        rb_apply = (RadioButton) findViewById(R.id.rb_apply);
        rb_change = (RadioButton) findViewById(R.id.rb_change);
        rb_cancel = (RadioButton) findViewById(R.id.rb_cancel);

        // ocontUsg must be present in the extras; startsWith is called on it below and again in
        // the rb_cancel case of onClick.
        String ocontUsg = bundle.getString("ocontUsg");
        String segmentKind = bundle.getString("segmentKind");

        // Routing all seven option buttons to onClick means a change in the radio groups also runs
        // the label and visibility logic there.
        View[] buttons=new View[]{
                findViewById(R.id.rb_apply),
                findViewById(R.id.rb_change),
                findViewById(R.id.rb_cancel),
                findViewById(R.id.rb_time1),
                findViewById(R.id.rb_time2),
                findViewById(R.id.rb_TypeB1),
                findViewById(R.id.rb_TypeB2),
        };

        for(int i=0;i<buttons.length;i++){
            buttons[i].setOnClickListener(this);
        }

        rb_time1 = (RadioButton) findViewById(R.id.rb_time1);
        rb_time2 = (RadioButton) findViewById(R.id.rb_time2);

        rgApplyType = (RadioGroup) findViewById(R.id.rgApplyType);
        rgTimeType = (RadioGroup) findViewById(R.id.rgTimeType);
        rgTypeB = (RadioGroup) findViewById(R.id.rgTypeB);

        // performClick calls onClick's rb_change case at once, so segmentKind decides the visible
        // time option before the screen appears. For example, with segmentKind "2", rb_time1 is
        // hidden and rb_time2 is checked.
        if(ocontUsg.startsWith("K")) {
            ///若ocontUsg=K*(若表燈簡易型或表燈標準型之時間3分)1.第一個選項「申請表燈簡易型時間電價」隱藏。2.第二個選項「改變表燈簡易型時間電價計費方式」為預設選項
            rb_apply.setVisibility(View.GONE);
            rb_change.setVisibility(View.VISIBLE);
            rb_change.setChecked(true);
            rb_cancel.setVisibility(View.VISIBLE);
            applyTitle_textView.setText("表燈簡易型時間電價計費變更為");
            rb_change.performClick();
        }else{
            ///1.第一個選項「申請表燈簡易型時間電價(二選一)」為預設選項。2.第二個選項「改變表燈簡易型時間電價計費方式」隱藏。3第三個選項「取消表燈簡易型時間電價」隱藏。
            rb_apply.setVisibility(View.VISIBLE);
            rb_apply.setChecked(true);
            rb_change.setVisibility(View.GONE);
            rb_cancel.setVisibility(View.GONE);
            applyTitle_textView.setText("表燈簡易型時間電價請選擇計費方式(二擇一)");
        }

        // Defaults the two-way choice; for rb_change, the performClick above may already have
        // checked a different option, and that choice is kept.
        if (!(rb_change.isChecked() && rb_time2.isChecked())) {
            rb_time1.setChecked(true);//二擇一預設勾選
        }

        CheckBox cb_UserStatementA = findViewById(R.id.cb_UserStatementA);

        // The two literal parts are joined with a newline; the span offsets below index into the
        // joined string.
        String statementStr="因時間電價之設計係以1年為計算週期，故選用「時間電價」者1年內不得申請改變計算方式。\n"
                +
                "註：本件申請內容需請用戶簽章認證，本公司服務人員將再與您約定時間攜帶變更用電登記單洽請貴用戶補簽章，另電表箱屬用戶自備，如需更換電表箱，敬請配合。";

        SpannableStringBuilder statement_ssb = ScreenSnippets.newSpannableBuilder(statementStr);
        ForegroundColorSpan fcsGreen = new ForegroundColorSpan(getResources().getColor(R.color.text_bluegreen));
        // 42 and 116 are character indices into statementStr, and one range gets both the 75% size
        // and the colour. If the wording changes, the indices must be recomputed: setSpan throws
        // when the end is past the text length.
        statement_ssb.setSpan(new RelativeSizeSpan(0.75f), 42, 116,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        statement_ssb.setSpan(fcsGreen, 42, 116,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cb_UserStatementA.setText(new SpannableString(statement_ssb));

        RadioButton rb_TypeB2 = findViewById(R.id.rb_TypeB2);
        String TypeB2Str="用電設備已變更\n(如用電設備已變更，需請自行委託領有直轄市或縣(市)主管機關核發登記執照，且已加入相關電氣工程工業同業公會之電器承裝業承裝、施作及裝修。";
        SpannableStringBuilder TypeB2_ssb = ScreenSnippets.newSpannableBuilder(TypeB2Str);
        // As with the statement, 7 and 76 are character indices into TypeB2Str and must follow any
        // change to its wording.
        TypeB2_ssb.setSpan(new RelativeSizeSpan(0.75f), 7, 76,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fcsGray = new ForegroundColorSpan(getResources().getColor(R.color.text_coolGrey));
        TypeB2_ssb.setSpan(fcsGray, 7, 76,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rb_TypeB2.setText(new SpannableString(TypeB2_ssb));

        TextView rb_TypeB2_textView = findViewById(R.id.rb_TypeB2_textView);
        String _descText = "詳細請參考本公司官網營業規章之相關規定說明，請擇一選項";
        SpannableStringBuilder _ssb = ScreenSnippets.newSpannableBuilder(_descText);
        // Characters 10 to 14 of _descText become a link in bluegreen. Tapping it opens the
        // business rules page with an ACTION_VIEW intent.
        _ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Uri webPage = Uri.parse("http://www.utility.example/tc/page.aspx?mid=158");
                Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                if (false) {
                    toWebFragment("營業規章", "http://www.utility.example/tc/page.aspx?mid=158");
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.utility.example/tc/page.aspx?mid=158")));
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_bluegreen)); // 藍字
            }
        },10,14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rb_TypeB2_textView.setText(new SpannableString(_ssb));
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the link
        // would not respond.
        rb_TypeB2_textView.setMovementMethod(LinkMovementMethod.getInstance());

        name_editText = (EditText) findViewById(R.id.name_editText);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);

        String idNumber = "";
        /*是否自動帶入*/
        if (globalVariable.isActive) {

            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map obj = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

            /*填入表單*/
            ApplyFormHelper.setTextFromMap(obj, "username", name_editText);
            idNumber = obj.get("idNumber").toString();

            /*隱藏清除按鈕*/
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }

        // The estimate reminder dialog can't be cancelled and opens on every creation, before the
        // rest of the setup has finished.
        showAlert();

        String canMoi = bundle.getString("canMoi");

        View fido_view = findViewById(R.id.fido_zone);
        TextView fido_btn = (TextView) findViewById(R.id.fido_btn);
        fido_btn.setOnClickListener(this);

        // The identity check zone is shown only when canMoi is exactly the string "true"; a
        // missing value or any other value hides it.
        fido_view.setVisibility("true".equals(canMoi) ? View.VISIBLE : View.GONE);

        til_id = (TextInputLayout) findViewById(R.id.til_id);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        id_editText = (EditText) findViewById(R.id.id_editText);
        id_editText.setText(idNumber);
        // The transformation method changes only how the ID is displayed; getText still returns
        // the raw input, which fido() upper-cases before sending.
        id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());

        setFidoNote();
        webUrl_101 = "" + globalVariable.getWebLink(this,"101");

    }

    /**
     * The reply is accepted only when its sp_ticket equals the stored spTicket and error_code is
     * "0". For example, with stored "abc", ?sp_ticket=abc&error_code=0 succeeds, while
     * error_code=1 or a missing sp_ticket fails. A null stored ticket never matches, because
     * equals is called on the parameter.
     */
    private void checkFido(Intent intent) {
        Uri uri = intent.getData();

        Objects.toString(uri);

        if (uri != null) {

            String error_code = null;
            String error_message = null;
            String sp_ticket  = null;
            String rtn_val = null;

            String _q = uri.getQuery();

            uri.toString();

            uri.toString();

            String scheme = uri.getScheme();

            String host = uri.getHost();
            int port = uri.getPort();

            String path = uri.getPath();

            List<String> segments = uri.getPathSegments();

            // 從參數抓取想要的值
            error_code = uri.getQueryParameter("error_code");
            error_message = uri.getQueryParameter("error_message");
            sp_ticket = uri.getQueryParameter("sp_ticket");
            rtn_val = uri.getQueryParameter("rtn_val");


            if( sp_ticket != null && sp_ticket.equals(spTicket) && "0".equals(error_code) ){
                globalVariable.showSimpleErrorDialog(this, "認證成功");
                isFidoOk = true;
            }else{
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
                // A failed reply clears transactionId but leaves isFidoOk as it was.
                transactionId = "";
            }

        }
    }

    /**
     * These static accessors read and write the private fields of the given instance; fido()'s
     * response handler calls them.
     */
    public static String getSpTicket(ApplyFun5Activity applyFun5Activity){
        return applyFun5Activity.spTicket;
    }

    public static void setSpTicket(ApplyFun5Activity applyFun5Activity,String ticket){
        applyFun5Activity.spTicket = ticket;
    }

    public static void setTransactionId(ApplyFun5Activity applyFun5Activity,String transactionId){
        applyFun5Activity.transactionId = transactionId;
    }

    /**
     * Steps run in a fixed order: first check the certificate app is present, then that the ID is
     * not empty, then that it is valid, and only then send the request. Each failing step shows a
     * message and returns before anything is sent.
     */
    private void fido(){

        /*check Fido installed*/
        {
            // If no installed activity resolves the verifySign URI, the install prompt is shown
            // instead of sending the request.
            Uri uriTest = Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign");
            Intent intentTest = new Intent(Intent.ACTION_VIEW, uriTest);
            if (intentTest.resolveActivity(getPackageManager()) == null) {
                shoWFidoAlert();
                return;
            }
        }

        if(ApplyFormHelper.textEquals(id_editText,"")){
            globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
            return;
        }

        if ( !GlobalVariable.isValidIdNumber(id_editText.getText().toString()) ) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
            return;
        }

        // The request fields go into the map returned by this helper, which takes the progress
        // dialog; both response callbacks dismiss that dialog.
        HashMap map = ScreenSnippets.showThenNewParams(this.progress_dialog);

        map.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        map.put("idNumber",  this.id_editText.getText().toString().toUpperCase() );
        // "H2" is the same application type the scan button passes to toApplyNoteItemFragment.
        map.put("applTp", "H2");
        map.put("custNo", this.bundle.getString("customNo"));

        // Clearing these before the request means a reply from an earlier attempt can't match, and
        // an old transactionId can't be sent with the form.
        transactionId = "";
        spTicket = null;
        isFidoOk = false;

        RequestTask rt = new RequestTask();

        rt.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token",this),map,getApplicationContext(),new RequestTaskHandler(){

            @Override
            public void onPostExecute(Map<String, Object> result) {
                result.toString();

                try{
                    // Success requires code to be an Integer equal to 1; other codes show the
                    // server message. A missing or non-Integer code throws, and the catch below
                    // absorbs it.
                    if (((Integer) result.get("code")).intValue() != 1) {
                        globalVariable.showSimpleErrorDialog(ApplyFun5Activity.this, result.get("message").toString());
                    }
                    else{
                        /*check moica*/

                        setSpTicket(ApplyFun5Activity.this,(String) ((Map) result.get("data")).get("spTicket"));
                        setTransactionId(ApplyFun5Activity.this,(String) ((Map) result.get("data")).get("transactionId"));
                        String rtnUrl = (String) ((Map) result.get("data")).get("rtnUrl");
                        String rtnVal = (String) ((Map) result.get("data")).get("rtnVal");

                        // The verifySign URI carries the ticket and the server-supplied return
                        // values as query parameters; the app's reply comes back through
                        // onNewIntent.
                        StringBuilder sb = new StringBuilder("mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=");
                        sb.append( "&sp_ticket=" ).append( getSpTicket(ApplyFun5Activity.this) );
                        sb.append(  "&rtn_url=" ).append( rtnUrl );
                        sb.append(  "&rtn_val=" ).append( rtnVal );

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            showFidoAlertOnActivity(ApplyFun5Activity.this);
                        }
                    }
                }catch(Exception e) {
                    Log.getStackTraceString(e);
                }
                // The dialog is dismissed on every path through onPostExecute: server error,
                // success or a caught exception.
                ApplyFun5Activity.this.progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                ApplyFun5Activity.this.progress_dialog.dismiss();
            }

        });
    }

    /**
     * Characters 33 to 42 of the message become a link that opens the certificate registration
     * site in a browser. The indices must follow any change to the message text.
     */
    private void setFidoNote(){

        TextView noteTextView = (TextView) findViewById(R.id.fido_noteTextView);
        String message = "如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。";
        SpannableStringBuilder ssb = ScreenSnippets.newSpannableBuilder(message);

        int startIndex = 33;
        int endIndex = 42;

        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {

                String url = "https://fido.moi.gov.tw/pt";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }

        };
        ssb.setSpan(cs, startIndex, endIndex,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteTextView.setText(ssb);
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    public static void showFidoAlertOnActivity(ApplyFun5Activity applyFun5Activity){
        applyFun5Activity.shoWFidoAlert();
    }

    /**
     * The prompt can't be cancelled, so it closes only through its two buttons. The first button
     * opens the certificate app's store listing and the second just dismisses.
     */
    private void shoWFidoAlert() {
        AlertDialog dialog = new AlertDialog.Builder( this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();

        View contentView = getLayoutInflater().inflate(R.layout.layout_fido_note_dialog, null);
        TextView title_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog,contentView,R.id.title_textView);
        TextView msg_textView = contentView.findViewById(R.id.msg_textView);
        TextView note1_textView = contentView.findViewById(R.id.note1_textView);
        TextView note2_textView = contentView.findViewById(R.id.note2_textView);


        String msg = "本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。";
        SpannableStringBuilder ssb = ScreenSnippets.newSpannableBuilder(msg);
        // OrderSpan gets order 1 here and 2 for the second note, each with a 10dp value converted
        // to pixels, over the character ranges 0 to 52 and 0 to 34.
        ssb.setSpan(new OrderSpan(1, ImageTool.dip2px(ApplyFun5Activity.this,10.0f)),0,52,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        int foreColor = getResources().getColor(R.color.text_greenBlue);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(foreColor);
        ssb.setSpan(foregroundColorSpan, 4,18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1_textView.setText(new SpannableString(ssb));

        String msg1 = "如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。";
        SpannableStringBuilder ssb1 = new SpannableStringBuilder();
        ssb1.append(msg1);
        ssb1.setSpan(new OrderSpan(2, ImageTool.dip2px(ApplyFun5Activity.this,10.0f)),0,34,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(foreColor);
        ssb1.setSpan(foregroundColorSpan1, 0,34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.setTextAndFind(ssb1,note2_textView,contentView,R.id.ok_btn);
        LinearLayout close_btn = contentView.findViewById(R.id.close_btn);

        TextView close_textView = contentView.findViewById(R.id.close_textView);
        TextView ok_textView = contentView.findViewById(R.id.ok_textView);

        ok_textView.setText("確定");
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("market://details?id=tw.gov.moi.tfido"));
                startActivity(intent);
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown once from declare(). The first button opens the fee estimate page and logs the event;
     * the second only dismisses, so the user goes straight on to the form.
     */
    public void showAlert() {
        AlertDialog dialog = new AlertDialog.Builder( this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();
        View contentView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

        TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog,contentView,R.id.msg_textView);
        String msgStr="提醒您!為防電費增加，請先進行試算評估。";
        msg_textView.setText(msgStr);

        LinearLayout ok_btn = (LinearLayout) contentView.findViewById(R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout) contentView.findViewById(R.id.close_btn);

        TextView close_textView = contentView.findViewById(R.id.close_textView);
        TextView ok_textView = contentView.findViewById(R.id.ok_textView);

        final String content_btn = "我要試算";
        final String close_btn_str = "直接申請";

        ok_textView.setText(content_btn);
        close_textView.setText(close_btn_str);
        close_btn.setVisibility(View.VISIBLE);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_101));
                startActivity(it);

                globalVariable.logFunctionEvent(ApplyFun5Activity.this,"Y","申辦","申辦-表燈簡易型時間電價申請-我要試算");
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this activity to the shared finishableActivitiesV collection on every resume.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * The three action options relabel and show or hide the shared time options. Every case that
     * the cancel flow alters restores its own labels, so switching back from cancel shows the
     * normal two-way choice again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
            case R.id.close_btn:
                this.finish();
                break;

            case R.id.fido_btn:
                fido();
                break;

            case R.id.scan_btn:
                /*掃描*/
                toApplyNoteItemFragment("H2","表燈簡易型時間電價申請");
                break;

            case R.id.send_btn:
                /*送出*/
                applyTimeUseRate();
                break;

            case R.id.alert_btn:
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_101));
                startActivity(it);
                globalVariable.logFunctionEvent(ApplyFun5Activity.this,"Y","申辦","申辦-表燈簡易型時間電價申請-電費試算評估");
                break;

            // rb_time2 is made visible again here because the rb_change or rb_cancel cases may
            // have hidden it.
            case R.id.rb_apply: // 申請表燈簡易型時間電價
                cancel_zone.setVisibility(View.GONE);
                applyTitle_textView.setText("表燈簡易型時間電價請選擇計費方式(二擇一)");
                rb_time1.setText("二段式");
                rb_time2.setText("三段式");
                rb_time2.setVisibility(View.VISIBLE);
                note_textView.setVisibility(View.VISIBLE);
                note_textView.setText("按戶計收基本電費;二段式依尖峰、離峰時間收取流動電費，三段依尖峰、半尖峰及離峰時間收取流動電費，請參考本公司網頁電價表之相關規定說明。");
                break;

            case R.id.rb_change: // 改變表燈簡易型時間電價計費方式
                applyTitle_textView.setText("表燈簡易型時間電價計費變更為");

                cancel_zone.setVisibility(View.GONE);
                rb_time1.setText("二段式");
                rb_time2.setText("三段式");

                String segmentKind = bundle.getString("segmentKind");
                // segmentKind "2" leaves only rb_time2 (checked), and "3" leaves only rb_time1
                // (checked). Any other value keeps the current visibility and check state.
                if("2".equals(segmentKind) ) {
                    rb_time1.setVisibility( View.GONE );
                    rb_time2.setChecked(true);
                    rb_time2.setVisibility( View.VISIBLE);
                }else if("3".equals(segmentKind)) {
                    rb_time1.setChecked(true);
                    rb_time1.setVisibility( View.VISIBLE );
                    rb_time2.setVisibility( View.GONE);
                }
                note_textView.setVisibility(View.VISIBLE);
                note_textView.setText("按戶計收基本電費;二段式依尖峰、離峰時間收取流動電費，三段依尖峰、半尖峰及離峰時間收取流動電費，請參考本公司網頁電價表之相關規定說明。");
                break;

            case R.id.rb_cancel: // 取消表燈簡易型時間電價
                applyTitle_textView.setText("表燈簡易型時間電價請選擇新計費方式(二擇一)");
                // In the cancel flow, the capacity zone and note appear only while the second
                // option is picked, matching the rb_time1 and rb_time2 cases below.
                if(rb_time1.isChecked()) {
                    cancel_zone.setVisibility(View.GONE);
                    note_textView.setVisibility(View.GONE);
                }else {
                    cancel_zone.setVisibility(View.VISIBLE);
                    note_textView.setVisibility(View.VISIBLE);
                }
                rb_time1.setText("改為表燈非時間電價");
                rb_time2.setText("改為標準型時間電價");
                String ocontUsg = bundle.getString("ocontUsg");
                // For a K-prefixed ocontUsg, only the first option is offered, and the capacity
                // zone stays hidden.
                if(ocontUsg.startsWith("K")) {
                    ///若ocontUsg=K*(若表燈簡易型或表燈標準型之時間3分)1.第一個選項「申請表燈簡易型時間電價」隱藏。2.第二個選項「改變表燈簡易型時間電價計費方式」為預設選項
                    applyTitle_textView.setText("表燈簡易型時間電價計費變更為");
                    rb_time1.setText("表燈非時間電價");
                    rb_time1.setVisibility(View.VISIBLE);
                    rb_time2.setVisibility(View.GONE);
                    cancel_zone.setVisibility(View.GONE);
                    note_textView.setVisibility(View.GONE);
                }
                note_textView.setText("(標準型時間電價需訂定契約容量，依契約容量計收基本電費;依尖峰、週六半尖峰及離峰時間收取流動電費，請參考本公司網頁電價表之相關規定說明)");
                break;

            case R.id.rb_time1: // 非時間or二段式
                // This case changes the view only while cancel is selected; in the apply and
                // change flows a time option needs no layout change.
                if( rb_cancel.isChecked() ){
                    note_textView.setVisibility(View.GONE);
                    cancel_zone.setVisibility(View.GONE);
                }
                break;

            case R.id.rb_time2: // 時間 or 三段式
                if( rb_cancel.isChecked() ){
                    note_textView.setVisibility(View.VISIBLE);
                    cancel_zone.setVisibility(View.VISIBLE);
                }
                break;

        }
    }

    /**
     * Validation runs top to bottom, and the first failure shows its message and returns without
     * sending. getCheckedRadioButtonId gives -1 when no action is picked, which falls to the
     * default case and leaves _applyAction empty.
     */
    private void applyTimeUseRate() {
        Integer applyType = rgApplyType.getCheckedRadioButtonId();
        String _applyAction="";
        String applyUseType="0";
        String applyCancelType="0";

        switch (applyType) {
            case R.id.rb_apply:
                _applyAction = "1";
                break;
            case R.id.rb_change:
                _applyAction = "2";
                break;
            case R.id.rb_cancel:
                _applyAction = "3";
                break;
            default:
                break;
        }

        if(_applyAction.equals("")){
            globalVariable.showSimpleErrorDialog(this, "請選擇申請項目");
            return;
        }

        pcqCap_editText = (EditText) findViewById(R.id.pcqCap_editText);
        wcqCap_editText = (EditText) findViewById(R.id.wcqCap_editText);
        scqCap_editText = (EditText) findViewById(R.id.scqCap_editText);
        ocqCap_editText = (EditText) findViewById(R.id.ocqCap_editText);

        // For apply or change, applyUseType is "1" for rb_time1 and "2" for rb_time2, and
        // applyCancelType stays "0".
        if(rb_apply.isChecked() || rb_change.isChecked()) {
            RadioButton rb_time1 = (RadioButton) findViewById(R.id.rb_time1);
            RadioButton rb_time2 = (RadioButton) findViewById(R.id.rb_time2);

            if(rb_time1.isChecked()) {
                applyCancelType="0";
                applyUseType="1";

            }else if(rb_time2.isChecked()) {
                applyCancelType="0";
                applyUseType="2";

            }else{
                globalVariable.showSimpleErrorDialog(this, "請選擇表燈簡易型時間電價計費類型");
                return;
            }
        }
        else if(rb_cancel.isChecked()) {
            /*
                一段改為非時間電價
                二段改為標準型時間電價
            */

            RadioButton rb_time1 = (RadioButton) findViewById(R.id.rb_time1);
            RadioButton rb_time2 = (RadioButton) findViewById(R.id.rb_time2);
            // For cancel, applyCancelType starts at "1" (first option). It becomes "2" when
            // rb_time2 is picked and the capacities pass, and "0" when neither option is checked.
            applyCancelType="1";
            if(rb_time2.isChecked()) {
                String pcqCap = pcqCap_editText.getText().toString();
                String wcqCap = wcqCap_editText.getText().toString();
                String scqCap = scqCap_editText.getText().toString();
                String ocqCap = ocqCap_editText.getText().toString();

                // Each capacity field must be non-empty. The values are read with
                // Integer.parseInt, so they are expected to hold digits only.
                if (TextUtils.isEmpty(pcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入契約容量");
                    return;
                }
                if (Integer.parseInt(pcqCap) <= 0 && 100 <= Integer.parseInt(pcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "契約容量需介於0~99之間");
                    return;
                }
                if (TextUtils.isEmpty(wcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入非夏月");
                    return;
                }
                if (Integer.parseInt(wcqCap) <= 0 && 100 <= Integer.parseInt(wcqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "非夏月需介於0~99之間");
                    return;
                }
                if (TextUtils.isEmpty(scqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入週六半尖峰");
                    return;
                }
                if (Integer.parseInt(scqCap) <= 0 && 100 <= Integer.parseInt(scqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "週六半尖峰需介於0~99之間");
                    return;
                }
                if (TextUtils.isEmpty(ocqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "未輸入離峰");
                    return;
                }
                if (Integer.parseInt(ocqCap) <= 0 && 100 <= Integer.parseInt(ocqCap)) {
                    globalVariable.showSimpleErrorDialog(this, "離峰需介於0~99之間");
                    return;
                }

                /*各欄位容量合計*/
                int totalCap = Integer.parseInt(pcqCap) + Integer.parseInt(wcqCap)
                        + Integer.parseInt(scqCap) + Integer.parseInt(ocqCap);
                if (100 <= totalCap || totalCap <= 0) {
                    globalVariable.showSimpleErrorDialog(this, "表燈時間電價欄位合計容量需介於 1~99之間");
                    return;
                }
                applyCancelType="2";
            }
            else if(!rb_time1.isChecked()){
                applyCancelType="0";
            }
        }

        CheckBox cb_UserStatementA = (CheckBox) findViewById(R.id.cb_UserStatementA);
        // The statement checkbox is required for every action.
        if(!cb_UserStatementA.isChecked()) {
            globalVariable.showSimpleErrorDialog(this, "貴用戶需同意用戶聲明A");
            return;
        }

        RadioButton rb_TypeB1 = (RadioButton) findViewById(R.id.rb_TypeB1);
        RadioButton rb_TypeB2 = (RadioButton) findViewById(R.id.rb_TypeB2);
        String userStatement="N";

        // The equipment choice gives userStatement "N" for rb_TypeB1 and "Y" for rb_TypeB2; having
        // neither checked stops the submission.
        if(rb_TypeB1.isChecked()) {
            userStatement="N";
        }
        else if(rb_TypeB2.isChecked()) {
            userStatement="Y";
        }else{
            globalVariable.showSimpleErrorDialog(this, "請選擇用電設備");
            return;
        }

        if(ApplyFormHelper.textLength(name_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }

        if (!ApplyFormHelper.isValidName(name_editText)) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }

        if(ApplyFormHelper.textLength(mobile_phone_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }

        if (!ApplyFormHelper.isValidMobile(mobile_phone_editText) ) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }

        /*滿足二選一 只要通過一個*/
        if( !ApplyFormHelper.isEmptyText(phone_editText) && !InputValidator.isPhoneWithExtension(phone_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
            return;
        }

        HashMap<String, String> map = new HashMap<>();

        // phoneNo is read from the same encrypted preference that fills the mobile field for
        // active members.
        map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true) );
        map.put("deviceId", globalVariable.getAndroidId());
        map.put("customNo", this.bundle.getString("customNo") );
        map.put("customName", this.bundle.getString("customName"));
        map.put("customAddr", this.bundle.getString("customAddr"));
        map.put("applyUserType", "N");
        ApplyFormHelper.putText(name_editText, map, "applyName");
        ApplyFormHelper.putText(phone_editText, map, "applyTel");
        map.put("applyPhone", this.mobile_phone_editText.getText().toString());

        map.put("applyAction", _applyAction);
        map.put("applyUseType", applyUseType);
        map.put("applyCancelType", applyCancelType);

        // The capacities are sent only when applyCancelType is "2"; every other case sends empty
        // strings, even if the hidden fields hold text.
        map.put("pcqCap", applyCancelType.equals("2") ? pcqCap_editText.getText().toString() : "");
        map.put("wcqCap", applyCancelType.equals("2") ? wcqCap_editText.getText().toString() : "");
        map.put("scqCap", applyCancelType.equals("2") ? scqCap_editText.getText().toString() : "");
        map.put("ocqCap", applyCancelType.equals("2") ? ocqCap_editText.getText().toString() : "");
        map.put("userStatement", userStatement);

        // transactionId is added only after checkFido accepted the reply for the latest request.
        if (this.isFidoOk) {
            map.put("transactionId", this.transactionId);
        }

        toNextFragment(map);

        map.toString();
    }

    /**
     * value5 is derived from the map. Action "1" or "2" with applyUseType "1" gives the two-stage
     * text and "2" the three-stage text; action "3" with cancel type "1" gives the non-time rate
     * and "2" the standard rate. A cancel type of "0" leaves value5 empty.
     */
    public void toNextFragment(HashMap<String, String> map) {

        String value5 ="";

        if (map.get("applyAction").equals("1") || map.get("applyAction").equals("2")) {
            if (map.get("applyUseType").equals("1")){
                value5 = String.format( Locale.TAIWAN, "表燈簡易型時間電價%s計費", "二段式");
            }else if (map.get("applyUseType").equals("2")){
                value5 = String.format( Locale.TAIWAN,"表燈簡易型時間電價%s計費", "三段式");
            }
        }else if (map.get("applyAction").equals("3")) {
            if (map.get("applyCancelType").equals("1")) {
                value5 = "表燈非時間電價";
            }else if (map.get("applyCancelType").equals("2")){
                value5 = "標準型時間電價";
            }
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("params", map);
        bundle.putString("apiName", "applyCase/applyTimeUseRate");
        bundle.putString("customNo" , map.get("customNo") );
        bundle.putString("customAddr" , map.get("customAddr") );
        bundle.putString("customName" , map.get("customName") );

        bundle.putString("title1" , "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "申請改為");

        // Any applyAction other than "1" or "2" gets the cancellation label.
        bundle.putString("value1" , map.get("applyAction").equals("1") ? "申請表燈簡易型時間電價"  : map.get("applyAction").equals("2") ? "變更表燈簡易型時間電價" : "取消表燈簡易型時間電價" );
        bundle.putString("value2" , InputValidator.formatBarcode(map.get("customNo")) );
        bundle.putString("value3" , map.get("customName"));
        bundle.putString("value4" , map.get("customAddr"));
        bundle.putString("value5" , value5);

        // confirmCount must match the number of title/value pairs above (five), and resultCount
        // the number of resultTitle/resultkey pairs (seven); add or remove pairs together with
        // these counts.
        bundle.putInt("confirmCount", 5);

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

        // The entries name bundle keys rather than text, pointing at value5 and resultkey7.
        ArrayList<String> greenTextList = new ArrayList<>();
        greenTextList.add("value5");
        greenTextList.add("resultkey7");
        bundle.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(ApplyFun5Activity.this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Opens ApplyLinkWebActivity with a fixed main title from resources plus the given title and
     * URL.
     */
    public void toWebFragment(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("mainTitle" , getResources().getString(R.string.icon_apply_title6));
        bundle.putString("title" , title);
        bundle.putString("url" , url);
        Intent intent = new Intent(ApplyFun5Activity.this, ApplyLinkWebActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
