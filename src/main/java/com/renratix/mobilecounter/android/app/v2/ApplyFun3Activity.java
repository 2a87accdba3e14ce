/*
 * Collects an application for a payment proof: it shows the customer number, name and address from
 * the launch extras, lets the user fill in name, phones and a billing month, and proves identity
 * either with two ID images (tab 0) or with a certificate-app verification (tab 1). Images come
 * from the camera or gallery through initPhotoDialog and onActivityResult, which store Base64 data
 * in the slot chosen by imgIndex. The verification path runs fido(), which stores spTicket and
 * opens the external app; the reply arrives in onNewIntent, and checkFido sets isFidoOk.
 * applyPaymentProof validates everything, builds the parameters, and sends only the month to
 * checkProofMonth. On success, toNextFragment hands the full parameters to
 * ApplyFun1ConfirmActivity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.ScreenSnippets;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ApplyFun3Activity extends BasicActivity implements OnClickListener {
    /**
     * REQUEST_SD and REQUEST_CAMERA are permission request codes for requestPermissions. They are
     * separate from REQ_SHOT and REQ_SEL_PHOTO, which tag startActivityForResult calls and are
     * matched in onActivityResult.
     */
    private static final int REQUEST_SD = 2;
    private static final int REQUEST_CAMERA = 1;
    public TextView title_textView;
    public GlobalVariable globalVariable;
    public Bundle bundle;
    public TextView date_textView, customNo_textView, custName_textView, custAddr_textView;
    public EditText name_editText, phone_editText, mobile_phone_editText;
    public TextInputLayout til_name, til_phone, til_mobile_phone;
    /**
     * Index into dayKey and dayCode picked in the month dialog. It starts at 0 and also preselects
     * the picker when the dialog reopens.
     */
    public int choosedDay = 0;
    /**
     * Parallel arrays rebuilt by showDaysDialog. dayKey holds the text shown in the picker and in
     * date_textView; dayCode holds the raw value at the same index that is sent as payProofMonth.
     */
    private String[] dayKey, dayCode;
    public Dialog progress_dialog;
    public ImageView back_btn, scan_btn;
    public LinearLayout close_btn, send_btn, date_btn, photo1_btn, photo2_btn;
    /**
     * Photo slot, 1 or 2, that the next camera or gallery result fills. The photo buttons set it
     * before the source dialog opens, and onActivityResult reads it.
     */
    public int imgIndex = 1;
    private String picFilePath = "";
    private static final String IMG_FILE_NAME = "image_upload.jpg";
    private String pivFileDesc = "";
    /**
     * Width and height bounds passed to ImageTool.getBitmapByViewSize when decoding a captured or
     * picked image.
     */
    private int ivWidth = 1000;
    private int ivHeight = 1000;
    /**
     * Limit in kilobytes, compared with InputValidator.getJpegSizeKb of the decoded bitmap.
     */
    private long imageMaxSize = 1000;
    /**
     * Base64 data and extensions for image slots 1 and 2. An empty string means no image yet,
     * which applyPaymentProof rejects on the photo tab.
     */
    private String imgBase64_1 = "", imgBase64_2 = "";
    private String imgExtension1 = "", imgExtension2 = "";
    private static final String TAG = ApplyFun3Activity.class.getSimpleName();
    public static final int ZERO = 0;

    private static int REQ_SHOT = 100; //開啟相機取得照片檔代號
    private static int REQ_SEL_PHOTO = 1000; //開啟相簿取得照片檔代號

    public static int getReqSelPhoto() {
        return REQ_SEL_PHOTO;
    }

    public static int getReqShot() {
        return REQ_SHOT;
    }

    public FrameLayout tab_btn1, tab_btn2;
    public ImageView tab_icon1, tab_icon2;
    public TextView tab_textView1, tab_textView2;
    public TextInputLayout til_id;
    public View photo_zone, fido_zone;
    /**
     * spTicket and transactionId are filled from the sign response in fido(). checkFido compares
     * the returned sp_ticket with spTicket, and transactionId is sent with the application only
     * once isFidoOk is true.
     */
    private String transactionId;
    private String spTicket;
    public EditText id_editText;
    /**
     * 0 selects the photo-upload tab and 1 the certificate tab. onClick sets it, and
     * applyPaymentProof uses it to pick which identity checks run.
     */
    private int tabIdx = 0;
    /**
     * Set true only by checkFido on a matching ticket with error code "0", and reset to false at
     * the start of every fido() request.
     */
    public Boolean isFidoOk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun3_v2);
        bundle = getIntent().getExtras();
        // declare reads customNo, customName and customAddr from bundle, so the extras must be
        // assigned first and must be present.
        declare();
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-申請繳費證明-申請頁");
    }

    private void declare() {
        // Assigned first because every later step in this method uses globalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(ApplyFun3Activity.this, progress_dialog);

        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title4));

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        date_textView = (TextView) findViewById(R.id.date_textView);
        til_name = (TextInputLayout) findViewById(R.id.til_name);
        til_phone = (TextInputLayout) findViewById(R.id.til_phone);
        til_mobile_phone = (TextInputLayout) findViewById(R.id.til_mobile_phone);

        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);

        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        // The mask calls take the TextView itself and come after setText, so this order keeps the
        // text in place before masking.
        globalVariable.maskMiddleTextView(custName_textView);
        String customAddrValue = bundle.getString("customAddr");
        custAddr_textView.setText(customAddrValue);
        globalVariable.maskTextViewValue(custAddr_textView);

        back_btn = (ImageView) findViewById(R.id.back_btn);	//返回
        back_btn.setOnClickListener(this);
        close_btn = (LinearLayout)findViewById(R.id.close_btn);	//取消
        close_btn.setOnClickListener(this);
        scan_btn = (ImageView) findViewById(R.id.scan_btn);	//掃描
        scan_btn.setOnClickListener(this);
        send_btn = (LinearLayout) findViewById(R.id.send_btn);	//發送
        send_btn.setOnClickListener(this);
        date_btn = (LinearLayout) findViewById(R.id.date_btn);	//選日期
        date_btn.setOnClickListener(this);

        photo1_btn = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);

        name_editText = (EditText) findViewById(R.id.name_editText);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);

        // For an active member, the mobile number is prefilled from the encrypted preference
        // "mmMyKey" and the name from the cached memberData map. The clear icons on those two
        // fields are then hidden.
        if(globalVariable.isActive) {
            Map<String, Object> memberData = (Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);//取得會員基資
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", ApplyFun3Activity.this, true));
            ApplyFormHelper.setTextFromMap(memberData, "username", name_editText);
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }

        //fido
        tab_btn1 = (FrameLayout) findViewById(R.id.tab_btn1);	//tab_btn1
        tab_btn1.setOnClickListener(this);
        tab_btn2 = (FrameLayout) findViewById(R.id.tab_btn2);	//tab_btn2
        tab_btn2.setOnClickListener(this);
        tab_icon1 = (ImageView) findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) findViewById(R.id.tab_icon2);
        tab_textView1 = (TextView) findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) findViewById(R.id.tab_textView2);

        til_id = (TextInputLayout) findViewById(R.id.til_id);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        photo_zone = (View) findViewById(R.id.photo_zone);
        fido_zone = (View) findViewById(R.id.fido_zone);

        TextView fido_btn = (TextView) findViewById(R.id.fido_btn);
        fido_btn.setOnClickListener(this);

        id_editText = (EditText)findViewById(R.id.id_editText);
        if(globalVariable.isActive) {
            // Active members also get idNumber from the same member map in the ID field used by
            // the certificate tab.
            ApplyFormHelper.setTextFromMap((Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this), "idNumber", id_editText);
        }
        setFidoNote();

        id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());

    }

    private void fido() {
        // The verify deep link is resolved before anything else. If no installed app handles its
        // scheme, the install prompt is shown instead of calling the server.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        boolean isIntentSafe = intent.resolveActivity(getPackageManager()) != null;
        if (isIntentSafe) {
            // Same ID checks as the certificate tab in applyPaymentProof, so a sign request is
            // made only for a non-empty, valid ID.
            if (ApplyFormHelper.textEquals(id_editText, "")) {
                globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
                return;
            }

            if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
                return;
            }

            //request API
            HashMap<String, String> apiParams = ScreenSnippets.showThenNewParams(progress_dialog);
            apiParams.put("userId", globalVariable.getEncryptedPreference("mmMyKey", ApplyFun3Activity.this, true));
            apiParams.put("idNumber", id_editText.getText().toString().toUpperCase());
            // "03" is the same application type code passed to toApplyNoteItemFragment for this
            // screen.
            apiParams.put("applTp", "03");
            apiParams.put("custNo", bundle.getString("customNo"));

            // Clearing the ticket, transaction and flag before the call means a reply to an
            // earlier request can no longer match in checkFido. The form then needs a fresh
            // success before it can be sent.
            spTicket = null;
            transactionId = "";
            isFidoOk = false;

            RequestTask requestTask = new RequestTask();
            // Both callbacks dismiss progress_dialog. onPostExecute dismisses it after its
            // try/catch, so the dialog closes even when the response is malformed.
            requestTask.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token", this), apiParams, this.getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void loginTimeOut(Map<String, Object> resultBody) {
                    progress_dialog.dismiss();
                }

                @Override
                public void onPostExecute(Map<String, Object> resultBody) {
                    int code = 0;

                    resultBody.toString();
                    try {
                        // Code 1 means the data map holds spTicket, transactionId, rtnUrl and
                        // rtnVal. These go into the verify link as sp_ticket, rtn_url and rtn_val
                        // with an empty token. A missing map or a wrong type throws and is caught
                        // below without any dialog.
                        code = (Integer) resultBody.get("code");
                        if (code == 1) {
                            spTicket = (String) ((Map<String, Object>) resultBody.get("data")).get("spTicket");
                            transactionId = (String) ((Map<String, Object>) resultBody.get("data")).get("transactionId");
                            String rtnUrl = (String) ((Map<String, Object>) resultBody.get("data")).get("rtnUrl");
                            String rtnVal = (String) ((Map<String, Object>) resultBody.get("data")).get("rtnVal");

                            String uriStr = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + spTicket + "&rtn_url=" + rtnUrl + "&rtn_val=" + rtnVal;

                            // Even after the earlier resolveActivity check, startActivity can
                            // throw ActivityNotFoundException, which also leads to the install
                            // prompt.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                //如果沒裝 提供alert
                                shoWFidoAlert();
                            }
                        } else {
                            // Any code other than 1 shows the server's message text.
                            globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, resultBody.get("message").toString());
                        }
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                    }
                    progress_dialog.dismiss();
                }
            });
        } else {
            shoWFidoAlert();
        }
    }

    private void setFidoNote() {
        TextView noteTextView = (TextView) findViewById(R.id.fido_noteTextView);
        //加註解
        String string = "如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。";
        SpannableStringBuilder stringBuilder = ScreenSnippets.newSpannableBuilder(string);

        // The clickable span covers characters 33 to 42 of the note and opens a web page.
        // updateDrawState keeps the default link styling from super and changes only the color.
        stringBuilder.setSpan(new ClickableSpan() {
                                  @Override
                                  public void onClick(View view) {
                                      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                                      startActivity(intent);
                                  }

                                  @Override
                                  public void updateDrawState(TextPaint ds) {
                                      super.updateDrawState(ds);
                                      ds.setColor(getResources().getColor(R.color.text_greenBlue));
                                  }
                              },
                33, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteTextView.setText(stringBuilder);

        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void shoWFidoAlert() {
        // The dialog cannot be cancelled, so the user has to choose confirm or cancel. It is shown
        // before its content view is attached through ScreenSnippets.setDialogContentThenFind,
        // which is also where title_textView is taken from.
        final AlertDialog alertDialog = new AlertDialog.Builder(ApplyFun3Activity.this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        LayoutInflater inflater = getLayoutInflater();
        View mDialogView = inflater.inflate(R.layout.layout_fido_note_dialog, null);
        TextView titleTextView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog, mDialogView, R.id.title_textView);
        TextView msgTextView = (TextView) mDialogView.findViewById(R.id.msg_textView);
        TextView note1TextView = (TextView) mDialogView.findViewById(R.id.note1_textView);
        TextView note2TextView = (TextView) mDialogView.findViewById(R.id.note2_textView);

        String string = "本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。";
        SpannableStringBuilder stringBuilder = ScreenSnippets.newSpannableBuilder(string);
        // The whole first note gets an OrderSpan built with 1 and a 10dp value, and characters 4
        // to 18 are colored.
        stringBuilder.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10)), 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 4, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString msgSpannableString = new SpannableString(stringBuilder);
        note1TextView.setText(msgSpannableString);

        SpannableStringBuilder spa2 = new SpannableStringBuilder();
        spa2.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        // The second note gets an OrderSpan built with 2 and the same 10dp value, and its full
        // length is colored.
        spa2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10)), 0, spa2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spa2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)), 0, spa2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spa2SpannableString = new SpannableString(spa2);
        note2TextView.setText(spa2SpannableString);

        LinearLayout cancelButton = (LinearLayout) mDialogView.findViewById(R.id.close_btn);
        TextView cancelTextView = (TextView) mDialogView.findViewById(R.id.close_textView);
        LinearLayout confirmButton = (LinearLayout) mDialogView.findViewById(R.id.ok_btn);
        TextView confirmButtonTextView = (TextView) mDialogView.findViewById(R.id.ok_textView);

        confirmButtonTextView.setText("確定");
        cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
        cancelButton.setVisibility(View.VISIBLE);

        //confirmButton click事件
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                //跳轉google play
                String tfido = "market://details?id=tw.gov.moi.tfido";
                // Opens the certificate app's store listing through a market: URI, with SINGLE_TOP
                // and CLEAR_TOP flags.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri content_url = Uri.parse(tfido);
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        //clickNoButton click事件
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Cancel falls back to photo upload by simulating a click on tab_btn1, which runs
                // the tab_btn1 case in onClick.
                tab_btn1.performClick();
            }
        });
    }

    private void applyPaymentProof() {
        //檢查pay
        if (ApplyFormHelper.textLength(name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }

        if (!ApplyFormHelper.isValidName(name_editText)) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }

        if (ApplyFormHelper.textLength(mobile_phone_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }

        if (!ApplyFormHelper.isValidMobile(mobile_phone_editText)) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }

        // In this class, date_textView is filled only by the month picker's OK button. This check
        // therefore also guarantees dayCode exists before dayCode[choosedDay] is read below.
        if (date_textView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, "帳單月份不可為空");
            return;
        }

        // The photo tab needs both images; a slot is non-empty only after onActivityResult stored
        // it.
        if (tabIdx == 0) {
            if (imgBase64_1.length() == 0) {
                globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, "身分證正面不可為空");
                return;
            }
            if (imgBase64_2.length() == 0) {
                globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, "身分證反面不可為空");
                return;
            }
        }

        // The certificate tab needs a valid ID and a successful verification from checkFido.
        if (tabIdx == 1) {

            if (ApplyFormHelper.textEquals(id_editText, "")) {
                globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
                return;
            }

            if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
                return;
            }

            if (!isFidoOk) {
                globalVariable.showSimpleErrorDialog(this, "請執行認證功能");
                return;
            }
        }

        // The contact phone is optional: only non-empty text is checked, so a blank field passes.
        if ((!ApplyFormHelper.isTextEmpty(phone_editText)) && (!InputValidator.isPhoneWithExtension(phone_editText.getText().toString()))) {
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
            return;
        }

        HashMap<String, String> apiParams = new HashMap<String, String>();
        // phoneNo comes from the same encrypted "mmMyKey" preference used to prefill the mobile
        // field, not from the field itself.
        apiParams.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", ApplyFun3Activity.this, true));
        apiParams.put("deviceId", globalVariable.getAndroidId());
        apiParams.put("customNo", bundle.getString("customNo"));
        apiParams.put("customName", bundle.getString("customName"));
        apiParams.put("customAddr", bundle.getString("customAddr"));
        apiParams.put("countDay", bundle.getString("countDay"));
        apiParams.put("applyUserType", "N");

        ApplyFormHelper.putText(name_editText, apiParams, "applyName");

        ApplyFormHelper.putText(phone_editText, apiParams, "applyTel");
        ApplyFormHelper.putText(mobile_phone_editText, apiParams, "applyPhone");

        // payProofMonth is the raw code at the picked index, for example "11302" rather than the
        // displayed "113/02".
        apiParams.put("payProofMonth", dayCode[choosedDay]);
        // Image fields are always included and stay empty on the certificate tab unless photos
        // were picked.
        apiParams.put("image1", imgBase64_1);
        apiParams.put("imageExt1", imgExtension1);
        apiParams.put("image2", imgBase64_2);
        apiParams.put("imageExt2", imgExtension2);

        // transactionId is added only after a verified session, whichever tab is active.
        if (isFidoOk) {
            apiParams.put("transactionId", transactionId);
        }

        // Nothing is submitted here: checkProofMonth validates the month on the server first and,
        // only on success, passes these parameters on.
        checkProofMonth(apiParams);

        apiParams.toString();
    }

    private void checkProofMonth(final HashMap<String, String> apiParams) {
        // Only customNo and the month go to the check endpoint; the full apiParams wait in the
        // closure for toNextFragment.
        HashMap<String, String> apiParams2 = new HashMap<String, String>();
        apiParams2.put("customNo", bundle.getString("customNo"));
        apiParams2.put("payProofMonth", dayCode[choosedDay]);
        RequestTask requestTask = ScreenSnippets.showThenNewRequest(progress_dialog);
        requestTask.execute("POST", "applyCase/checkProofMonth", globalVariable.getStringPreference("access_token", this), apiParams2, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> resultBody) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> resultBody) {
                int code = 0;
                try {
                    // A code other than 1 shows the server message. A missing or non-Integer code
                    // throws and shows the generic error title instead.
                    code = (Integer) resultBody.get("code");
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, resultBody.get("message").toString());
                    } else {
                        toNextFragment(apiParams);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Dismissed in every case, after the try/catch.
                progress_dialog.dismiss();
            }
        });

    }

    public void showDaysDialog() {
        // The "yyymmStr" extra is split on "-", and each entry must have at least five characters.
        // For example, "11301-11302" gives dayKey "113/01" and "113/02" and dayCode "11301" and
        // "11302".
        String[] yyyymmStringArray = bundle.getString("yyymmStr").split("-");

        dayKey = new String[yyyymmStringArray.length];
        dayCode = new String[yyyymmStringArray.length];

        for (int i = 0; i < yyyymmStringArray.length; i++) {
            String yyyymm = yyyymmStringArray[i];

            dayKey[i] = yyyymm.substring(0, 3) + "/" + yyyymm.substring(3, 5) + "";
            dayCode[i] = yyyymm;
        }

        // A new dialog is built on every open, and the arrays are rebuilt each time as well.
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_trans_dialog);
        TextView b1 = (TextView) d.findViewById(R.id.ok_btn);
        TextView title = (TextView) d.findViewById(R.id.title);
        title.setText("選擇帳單月份");
        final NumberPicker np = (NumberPicker) d
                .findViewById(R.id.numberPicker);

        ApplyFormHelper.initPicker(dayKey.length, 1, np,
                0);

        // setValue restores the previous choice, and setDisplayedValues makes picker value i show
        // dayKey[i].
        np.setValue(choosedDay);
        np.setDisplayedValues(dayKey);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        b1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button commits a choice; the picker value is otherwise discarded.
                choosedDay = np.getValue();
                d.dismiss();
                date_textView.setText(dayKey[choosedDay]);
            }
        });

        d.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two tab cases mirror each other: they swap text colors, backgrounds and
            // indicator icons, and show either photo_zone or fido_zone. Switching tabs clears
            // neither the stored images nor isFidoOk.
            case R.id.tab_btn1:
                tabIdx = 0;
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);

                photo_zone.setVisibility(View.VISIBLE);
                fido_zone.setVisibility(View.GONE);

                break;
            case R.id.tab_btn2:
                tabIdx = 1;
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);

                photo_zone.setVisibility(View.GONE);
                fido_zone.setVisibility(View.VISIBLE);
                break;
            case R.id.scan_btn:
                toApplyNoteItemFragment("03", "申請繳費證明");
                break;
            case R.id.send_btn:    //下一步
                applyPaymentProof();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.date_btn:    //選擇帳單月份
                showDaysDialog();
                break;
            case R.id.fido_btn:
                fido();
                break;
            case R.id.photo1_btn:
                // Each photo button records its slot before opening the source dialog, so
                // onActivityResult knows which image to replace.
                imgIndex = 1;
                initPhotoDialog();
                break;
            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog();
                break;
        }
    }


    //選擇圖片 來源
    @SuppressLint("NewApi")
    private void initPhotoDialog() {
        //裝置有無相機
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Without a camera feature the method stops here. This is why the hide of photoBtn1 at
            // the end never changes anything after this return.
            globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, "無法使用此功能");
            return;
        }
        //檢查相機權限
        if (!globalVariable.hasCameraPermission()) {
            // The method returns right after requesting; this call does not open the source
            // dialog.
            requestPermissions(new String[] { android.Manifest.permission.CAMERA }, REQUEST_CAMERA);
            return;
        }

        final Dialog d = new Dialog(ApplyFun3Activity.this, R.style.selectorDialog_v3);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_photo_dialog);

        Window window = d.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // Dialog width is the value from CustUtil.getWitdth minus 40dp converted to pixels,
        // centered by the gravity set above.
        int dialogWidth = CustUtil.getWitdth(ApplyFun3Activity.this) - globalVariable.dpToPx(this, 40);
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        FrameLayout photoBtn1 = (FrameLayout) d.findViewById(R.id.photo_btn1);
        FrameLayout photoBtn2 = (FrameLayout) d.findViewById(R.id.photo_btn2);
        FrameLayout cancelBtn = (FrameLayout) d.findViewById(R.id.cancel_button);

        //拍照
        photoBtn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // The capture target is a fixed file in internal storage. An existing file is
                // replaced by an empty one before each capture.
                File file = new File(getFilesDir().getAbsolutePath(),IMG_FILE_NAME);
                try {
                    if(file.exists()){
                        file.delete();
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The authority is the package name plus ".fileprovider", which must match the
                // app's FileProvider declaration for getUriForFile to succeed.
                Uri photoURI = FileProvider.getUriForFile(ApplyFun3Activity.this, getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                //讓所有app取得這個Uri
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The result returns with REQ_SHOT and is read from the same fixed file.
                startActivityForResult(intent, getReqShot());
            }
        });

        //從相簿
        photoBtn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                // With permission granted, the chooser opens only if
                // ApplyFormHelper.countActivities reports a handler for picking images; otherwise
                // the tap does nothing.
                if (globalVariable.hasStoragePermission()) {
                    Uri storage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // 只在有可選取圖片的 app 時開啟
                    if (ApplyFormHelper.countActivities(Intent.ACTION_PICK, storage, "image/*", getPackageManager(), 1) > 0) {
                        Intent intent = ApplyFormHelper.createChooser(Intent.ACTION_PICK, storage, "image/*", "選取照片");
                        startActivityForResult(intent, getReqSelPhoto());
                    }
                } else {
                    String permission;
                    // API 33 and above ask for READ_MEDIA_IMAGES, older versions for
                    // READ_EXTERNAL_STORAGE. Like the camera path, it returns without opening the
                    // picker.
                    if (Build.VERSION.SDK_INT >= 33) {
                        permission = android.Manifest.permission.READ_MEDIA_IMAGES;
                    } else {
                        permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                    }
                    ActivityCompat.requestPermissions(ApplyFun3Activity.this, new String[] { permission }, REQUEST_SD);
                    return;
                }
            }
        });

        //取消
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();


        //裝置無相機, 隱藏拍照功能
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            photoBtn1.setVisibility(View.GONE);
        }
    }

    //****處理Intent****
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photoBitmap = null;
        Uri uri = null;
        // For a camera result, the image is read back from the fixed capture file, not from data.
        // A non-OK result returns without changing any slot.
        if (requestCode == REQ_SHOT) { //拍照
            if (resultCode == RESULT_OK) {
                picFilePath = getFilesDir().getAbsolutePath()+"/"+IMG_FILE_NAME;
                File f = new File(picFilePath);
                long fileSize = f.length()/1024;


                // Decoding is bounded by ivWidth and ivHeight, 1000 by 1000, before the size check
                // below.
                photoBitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                //大於設定上限
                long iSize = InputValidator.getJpegSizeKb(photoBitmap);
                // The limit applies to the decoded bitmap scaled to at most ivWidth by ivHeight,
                // in kilobytes as measured by InputValidator.getJpegSizeKb, not to the original file size.
                if(iSize > imageMaxSize) {
                    Toast t=Toast.makeText(ApplyFun3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER,0,0);
                    t.show();
                    return;
                }


                try {
                    // Read Exif orientation
                    ExifInterface exif = new ExifInterface(f.getPath());
                    // Rotation is applied after the size check. ORIENTATION_UNDEFINED and any
                    // value other than the three rotations leave the bitmap as decoded.
                    int orientString = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);


                    switch (orientString) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            photoBitmap = ImageTool.rotateImage(photoBitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            photoBitmap = ImageTool.rotateImage(photoBitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            photoBitmap = ImageTool.rotateImage(photoBitmap, 270);
                            break;
                    }

                    // The extension is the text after the last dot, "jpg" for the capture file.
                    // Any exception in this block, from reading Exif or from a path without a dot,
                    // skips the extension update, but the image is still stored below.
                    String attachmentBasename = picFilePath.substring(picFilePath.lastIndexOf("."));
                    String attachmentExtension = picFilePath.substring(picFilePath.lastIndexOf(".")+1);
                    if(imgIndex == 1) {
                        imgExtension1 = attachmentExtension;
                    }else if(imgIndex == 2) {
                        imgExtension2 = attachmentExtension;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The decoded bitmap becomes both the Base64 payload and the button background of
                // the slot chosen by imgIndex.
                if(imgIndex == 1) {
                    imgBase64_1 = ImageTool.encodeTobase64(photoBitmap); //將base64資料存入imgBase64
                    photo1_btn.setBackground(new BitmapDrawable(photoBitmap));
                }else if (imgIndex == 2) {
                    imgBase64_2 = ImageTool.encodeTobase64(photoBitmap); //將base64資料存入imgBase64
                    photo2_btn.setBackground(new BitmapDrawable(photoBitmap));
                }
            } else {
                return;
            }
        } else if (requestCode == REQ_SEL_PHOTO) { //取圖
            if (resultCode == RESULT_OK) {
                // A gallery result without a URI returns silently, leaving the slot as it was.
                uri = data.getData();
                if(uri == null)
                    return;

                Uri[] uris = new Uri[]{uri};
                // The picked URI is copied through UriTool.getFilesFromUris, and the first file's
                // path is used for decoding and the extension.
                File[] files = UriTool.getFilesFromUris(ApplyFun3Activity.this, uris, true);
                picFilePath = files[0].getPath();
                File f = new File(picFilePath);
                long fileSize = f.length()/1024;

                photoBitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                //大於設定上限
                long iSize = InputValidator.getJpegSizeKb(photoBitmap);
                // A size of 0 is treated as a failed decode. The oversize rejection applies only
                // when the copied file is non-empty.
                if(iSize == 0) {
                    Toast t=Toast.makeText(ApplyFun3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER,0,0);
                    t.show();

                    return;
                }else if(iSize > imageMaxSize && fileSize > 0) {
                    Toast t=Toast.makeText(ApplyFun3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER,0,0);
                    t.show();
                    return;
                }


                try {
                    String attachmentBasename = picFilePath.substring(picFilePath.lastIndexOf("."));
                    String attachmentExtension = picFilePath.substring(picFilePath.lastIndexOf(".")+1);
                    if(imgIndex == 1) {
                        imgExtension1 = attachmentExtension;
                    }else if(imgIndex == 2) {
                        imgExtension2 = attachmentExtension;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(imgIndex == 1) {
                    imgBase64_1 = ImageTool.encodeTobase64(photoBitmap); //將base64資料存入imgBase64
                    photo1_btn.setBackground(new BitmapDrawable(photoBitmap));
                } else if (imgIndex == 2) {
                    imgBase64_2 = ImageTool.encodeTobase64(photoBitmap); //將base64資料存入imgBase64
                    photo2_btn.setBackground(new BitmapDrawable(photoBitmap));
                }
            } else {
                return;
            }
        } else {
            return;
        }
        // Reached only after a successful camera or gallery branch; every cancel, failure or other
        // request code returns earlier.
        Toast t=Toast.makeText(ApplyFun3Activity.this,
                "圖片處理完成", Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER,0,0);
        t.show();
    }


    public void toNextFragment(HashMap<String, String> apiParams) {
        Bundle sendBundle = new Bundle();
        // The full apiParams, including the Base64 images, are passed through ExtendedDataHolder
        // under "applyPaymentProof". The Bundle carries only the endpoint name and the display
        // fields.
        ExtendedDataHolder.getInstance(this).putExtra("applyPaymentProof", apiParams);
        sendBundle.putString("apiName", "applyCase/applyPaymentProof");
        sendBundle.putString("customNo", apiParams.get("customNo"));
        sendBundle.putString("customAddr", apiParams.get("customAddr"));
        sendBundle.putString("customName", apiParams.get("customName"));
        // title1 to title6 pair with value1 to value6 as confirm rows, and confirmCount 6 gives
        // the number of pairs.
        sendBundle.putString("title1", "申請項目");
        sendBundle.putString("title2", "電號");
        sendBundle.putString("title3", "用電戶名");
        sendBundle.putString("title4", "用電地址");
        sendBundle.putString("title5", "繳費證明郵寄地址");
        sendBundle.putString("title6", "繳費證明月份");
        sendBundle.putString("value1", "申請繳費證明");
        // customNo is shown after InputValidator.formatBarcode. value5, the mailing address, comes
        // from the contactAddr extra rather than from the parameters.
        sendBundle.putString("value2", InputValidator.formatBarcode(apiParams.get("customNo")));
        sendBundle.putString("value3", apiParams.get("customName"));
        sendBundle.putString("value4", apiParams.get("customAddr"));
        sendBundle.putString("value5", bundle.getString("contactAddr"));
        sendBundle.putString("value6", apiParams.get("payProofMonth"));
        sendBundle.putInt("confirmCount", 6);
        // resultTitleN labels each result row and resultkeyN names the response field read for it;
        // resultCount 7 matches the seven pairs.
        sendBundle.putString("resultTitle1", "受理號碼");
        sendBundle.putString("resultTitle2", "申請項目");
        sendBundle.putString("resultTitle3", "申請日期");
        sendBundle.putString("resultTitle4", "電號");
        sendBundle.putString("resultTitle5", "用電戶名");
        sendBundle.putString("resultTitle6", "用電地址");
        sendBundle.putString("resultTitle7", "繳費證明月份");
        sendBundle.putString("resultkey1", "applNo");
        sendBundle.putString("resultkey2", "applyItemName");
        sendBundle.putString("resultkey3", "applyDate");
        sendBundle.putString("resultkey4", "customNo");
        sendBundle.putString("resultkey5", "customName");
        sendBundle.putString("resultkey6", "customAddr");
        sendBundle.putString("resultkey7", "payProofMonth");
        sendBundle.putInt("resultCount", 7);
        // Lists the two month entries, value6 and resultkey7, by key name.
        ArrayList<String> greenTextList = new ArrayList<String>();
        greenTextList.add("value6");
        greenTextList.add("resultkey7");
        sendBundle.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(sendBundle);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This activity is added to globalVariable.finishableActivitiesV on every resume.
        globalVariable.finishableActivitiesV.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        // Only non-null intents reach checkFido; an intent without data there changes nothing.
        if (intent != null) {
            checkFido(intent);
        }
    }

    private void checkFido(Intent intent) {
        Uri data = intent.getData();
        Objects.toString(data);
        if (data != null) {
            String query = data.getQuery();
            String url = data.toString();
            String msg = data.toString();

            String scheme = data.getScheme();
            String host = data.getHost();
            int port = data.getPort();
            String path = data.getPath();
            List<String> prams = data.getPathSegments();
            String errorCode = data.getQueryParameter("error_code");
            String errorMsg = data.getQueryParameter("error_message");
            String stickey = data.getQueryParameter("sp_ticket");
            String returnCode = data.getQueryParameter("rtn_val");

            // Success needs sp_ticket equal to the spTicket from the latest fido() call and
            // error_code exactly "0". Since spTicket is null before any request, nothing passes
            // then, and any other reply with data shows the failure dialog.
            if (stickey != null && stickey.equals(spTicket) && "0".equals(errorCode)) {
                isFidoOk = true;
                globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, "認證成功");
            } else {
                globalVariable.showSimpleErrorDialog(ApplyFun3Activity.this, "認證失敗");
            }
        }

    }

}
