/*
 * Runs the second step of an application to change the name on an electricity account, and gathers
 * proof of identity in one of two ways. Tab 0 takes a front and a back ID-card photo from the
 * camera or the gallery; tab 1 hands off to the mobile natural-person certificate app. For tab 1,
 * fido() asks the server for a ticket, and checkFido() later checks what the app sends back
 * through onNewIntent. imgIndex, tabIdx and isFidoOk are shared between the click handlers, the
 * activity-result callback and the submit check. On send, changeCustomerName() validates and
 * merges the earlier step's paramsMap, and toNextFragment() passes it to ApplyFun1ConfirmActivity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import androidx.core.app.ActivityCompat;

/**
 * 變更用電戶名第二步
 */
public class ApplyFun1Step2Activity extends BasicActivity implements View.OnClickListener {
    private final static String TAG = "ApplyFun1Step2Activity";
    public Dialog progress_dialog;
    /**
     * Code used when the server reply has no readable "code" entry; any value other than 1 takes
     * the error branch.
     */
    public static final int defaultValue = 0;

    public GlobalVariable globalVariable;
    /**
     * Form values from the previous step, read from the "params" extra in onCreate. It must be set
     * before declare() runs, because declare reads it to fill the account labels and the ID field.
     */
    public HashMap<String, String> paramsMap;
    private final static String IMG_FILE_NAME = "image_upload.jpg";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 2;
    /**
     * Activity request codes: REQ_SHOT (100) is for the camera and REQ_SEL_PHOTO (1000) for the
     * gallery. onActivityResult branches on them, so they must stay distinct from each other and
     * from the permission codes REQUEST_CAMERA and REQUEST_SD.
     */
    private static int REQ_SHOT = 100;// 拍照
    private static int REQ_SEL_PHOTO = 1000;// 選擇照片


    public LinearLayout root_layout;
    public ImageView scan_btn;
    public ImageView back_btn;
    public LinearLayout close_btn;
    public LinearLayout send_btn;
    public Bundle bundle;
    public TextView customNo_textView;
    public TextView custName_textView;
    public TextView custAddr_textView;
    public TextView nickname_textView;
    public CheckBox checkBox1;
    /**
     * Tells which ID-card slot the next photo result fills: 1 is the front and 2 is the back.
     * onClick sets it before opening the photo dialog, and onActivityResult reads it when the
     * image returns.
     */
    public int imgIndex = 1;
    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Target size handed to ImageTool.getBitmapByViewSize, so large photos are decoded smaller
     * before their size is checked.
     */
    private int ivWidth = 1000; //1000
    private int ivHeight = 1000; //1000
    /**
     * Upper limit in KB for the encoded bitmap, compared with InputValidator.getJpegSizeKb; for
     * example, 1200 KB is rejected and 800 KB is accepted.
     */
    private long imageMaxSize = 1000; //1000k

    /**
     * These stay empty until a photo is accepted, and changeCustomerName treats an empty string as
     * a missing photo when tabIdx is 0. They are sent even on tab 1, where they may still be
     * empty.
     */
    private String imgBase64_1 = "";
    private String imgBase64_2 = "";
    private String imgExtension1 = "";
    private String imgExtension2 = "";

    public LinearLayout photo1_btn;
    public LinearLayout photo2_btn;

    public FrameLayout tab_btn1;
    public FrameLayout tab_btn2;
    public ImageView tab_icon1;
    public ImageView tab_icon2;
    public TextView tab_textView1;
    public TextView tab_textView2;
    /**
     * 0 is the photo tab and 1 is the certificate tab. It decides which checks changeCustomerName
     * runs, and only the two tab handlers in onClick change it.
     */
    private int tabIdx = 0;
    public View photo_zone;
    public View fido_zone;

    public TextInputLayout til_id;
    public EditText id_editText;
    /**
     * Becomes true only in checkFido, when the returned ticket matches and the error code is "0".
     * fido() resets it to false before each new request, so an earlier success does not carry over
     * to a new attempt.
     */
    public Boolean isFidoOk = false;

    /**
     * Checks the form for the active tab, then the declaration checkbox, and stops at the first
     * failure with a dialog or a field error. Only after every check passes does it build the
     * request map and go to the confirm screen.
     */
    private void changeCustomerName() {
        if(tabIdx == 0) {
            if(imgBase64_1.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證正面不可為空");
                return;
            }
            if(imgBase64_2.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證反面不可為空");
                return;
            }
        }
        if(tabIdx == 1) {
            // The ID field is disabled and prefilled from the previous step, so in practice this
            // catches an empty or invalid value carried over from there.
            if(ApplyFormHelper.textEquals(id_editText, "")){
                globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
                return;
            } else if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
                return;
            }
            // Certificate mode needs a completed round trip through fido() and checkFido(); typing
            // a valid ID number alone is not enough.
            if (!isFidoOk) {
                globalVariable.showSimpleErrorDialog(this, "請執行認證功能");
                return;
            }
        }
        if (!checkBox1.isChecked()) {
            globalVariable.showSimpleErrorDialog(this, "尚未勾選承諾事項");
            return;
        }

        // Most values are copied from paramsMap. Keys missing there come through as null from
        // HashMap.get, except applyTel, contactTelDay and contactTelNight, which fall back to an
        // empty string.
        HashMap<String, String> params = new HashMap<>();
        params.put("phoneNo",globalVariable.getEncryptedPreference("mmMyKey",this, true));
        params.put("deviceId",globalVariable.getAndroidId());
        params.put("customNo",paramsMap.get("customNo"));
        params.put("customName",paramsMap.get("customName"));
        params.put("customAddr",paramsMap.get("customAddr"));
        params.put("applyUserType","N");
        params.put("applyName","");
        params.put("newCustomName",paramsMap.get("newCustomName"));
        params.put("applyTel",paramsMap.containsKey("applyTel")?paramsMap.get("applyTel"):"");
        params.put("applyPhone",paramsMap.get("applyPhone"));
        params.put("addressType",paramsMap.get("addressType"));
        params.put("addressType",paramsMap.get("addressType"));
        // The transaction id is added whenever verification succeeded, even if the user then
        // switched back to the photo tab.
        if(isFidoOk) {
            params.put("transactionId", transactionId);
        }
        // The new billing-address fields are sent only when addressType is "2"; for any other
        // value they are left out of the map completely.
        if("2".equals(paramsMap.get("addressType"))) {
            params.put("newBillCity",paramsMap.get("newBillCity"));
            params.put("newBillCounty",paramsMap.get("newBillCounty"));
            params.put("newBillRoad",paramsMap.get("newBillRoad"));
            params.put("newBillNumber",paramsMap.get("newBillNumber"));
            params.put("newBillCityId",paramsMap.get("newBillCityId"));
            params.put("newBillCountyId",paramsMap.get("newBillCountyId"));
            params.put("newBillRoadId",paramsMap.get("newBillRoadId"));
        }
        params.put("idNumber",paramsMap.get("idNumber"));
        params.put("contactTelDay",paramsMap.containsKey("contactTelDay")?paramsMap.get("contactTelDay"):"");
        params.put("contactTelNight",paramsMap.containsKey("contactTelNight")?paramsMap.get("contactTelNight"):"");
        params.put("email",paramsMap.get("email"));
        params.put("useTo",paramsMap.get("useTo"));
        params.put("payByBank",paramsMap.get("payByBank"));
        params.put("payByBankItem",paramsMap.get("payByBankItem"));
        params.put("image1", imgBase64_1);
        params.put("imageExt1", imgExtension1);
        params.put("image2", imgBase64_2);
        params.put("imageExt2", imgExtension2);

        // Hands the finished map to the confirm step; nothing is sent to the server from this
        // screen.
        toNextFragment(params);
        params.toString();
    }

    /**
     * Binds the views and their click listeners, fills the account summary from paramsMap, and
     * sets up the styled note texts. onCreate calls it after setContentView and after paramsMap is
     * assigned, so both the view lookups and the map reads succeed.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        // 建立 Progress ProgressDialog 物件
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        checkBox1 = findViewById(R.id.checkBox1);
        String noteStr2 = this.getResources().getString(R.string.apply_fun1_note2_v2);
        // The phrase is 19 characters long, so the spans below cover exactly it. The resource text
        // must contain it, because indexOf returns -1 otherwise and setSpan rejects a negative
        // start.
        int index0 = noteStr2.indexOf("同意台電公司得提供本人申請資料予原用戶");
        SpannableStringBuilder ssb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(noteStr2);
        ssb.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.text_greenBlue)), index0, index0 + 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), index0, index0 + 19, 0); //底線

        SpannableString spanStr = new SpannableString(ssb);
        checkBox1.setText(spanStr);

        scan_btn = findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        photo1_btn = findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);

        // Fills the numbered note views from the string array; see setNoteView for the layout it
        // expects.
        setNoteView(R.array.apply_fun1_note3);

        /* 電號 */
        customNo_textView = findViewById(R.id.customNo_textView);
        /* 用戶地址 */
        custAddr_textView = findViewById(R.id.custAddr_textView);
        /* 用戶名稱 */
        custName_textView = findViewById(R.id.custName_textView);
        nickname_textView = findViewById(R.id.nickname_textView);

        customNo_textView.setText(paramsMap.get("customNo"));
        custName_textView.setText(paramsMap.get("customName"));
        custAddr_textView.setText(paramsMap.get("customAddr"));
        // The masking calls run after setText, so they work on the name and address that were just
        // set rather than on empty views.
        globalVariable.maskMiddleTextView(custName_textView);
        globalVariable.maskTextViewValue(custAddr_textView);

        tab_btn1 = findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);
        tab_btn2 = findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);
        tab_icon1 = findViewById(R.id.tab_icon1);
        tab_icon2 = findViewById(R.id.tab_icon2);
        tab_textView1 = findViewById(R.id.tab_textView1);
        tab_textView2 = findViewById(R.id.tab_textView2);

        til_id = findViewById(R.id.til_id);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        photo_zone = findViewById(R.id.photo_zone);
        fido_zone = findViewById(R.id.fido_zone);
        TextView fido_btn = findViewById(R.id.fido_btn);
        fido_btn.setOnClickListener(this);
        id_editText = findViewById(R.id.id_editText);
        // The ID number is copied from the previous step and locked, so the certificate check
        // always uses the number given earlier.
        id_editText.setText(paramsMap.get("idNumber"));
        id_editText.setEnabled(false);
        setFidoNote();
    }

    /**
     * Both are filled from the server reply in fido(). spTicket is compared with the ticket
     * returned in checkFido, and transactionId is sent with the application once verification
     * passes.
     */
    private String transactionId;
    private String spTicket;

    /**
     * Starts certificate verification in three stages: it checks that some app handles the
     * certificate deep link, validates the ID number, then posts to the server for a ticket. When
     * code 1 comes back, it opens the certificate app with that ticket; the answer arrives later
     * through onNewIntent.
     */
    private void fido() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        // No activity resolves the deep link, so the certificate app is treated as not installed
        // and the download prompt is shown instead.
        if (intent.resolveActivity(getPackageManager()) == null)
        {
            shoWFidoAlert();
            return;
        }
        if(ApplyFormHelper.textEquals(id_editText, "")){
            globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
            return;
        } else if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
            return;
        }
        HashMap<String, String> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("userId", globalVariable.getEncryptedPreference("mmMyKey",this, true));
        params.put("idNumber", id_editText.getText().toString());
        params.put("applTp", "J1"); //J1 變更用電戶名申請
        // The account number here comes from the launching bundle's "customNo" extra, not from
        // paramsMap.
        params.put("custNo", bundle.getString("customNo"));
        // The old ticket and result are cleared before the request, so a late reply from an
        // earlier attempt cannot be matched against a new one.
        transactionId = "";
        spTicket = null;
        isFidoOk = false;
        RequestTask fido = new RequestTask();
        fido.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> data) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> result) {
                int code = defaultValue;
                result.toString();
                try {
                    // A missing or non-integer code throws and lands in the catch below; in that
                    // case no message is shown and the progress dialog is still dismissed.
                    code = (int) result.get("code");
                    if (code == 1) {
                        // The ticket is stored before the deep link is built, because the link
                        // reads it back through getSpTicket.
                        setSpTicket(ApplyFun1Step2Activity.this, (String) ((Map) result.get("data")).get("spTicket"));
                        setTransactionId(ApplyFun1Step2Activity.this, (String) ((Map) result.get("data")).get("transactionId"));
                        String rtnUrl = (String) ((Map) result.get("data")).get("rtnUrl");
                        String rtnVal = (String) ((Map) result.get("data")).get("rtnVal");
                        // The deep link carries an empty token, the server's ticket, and the
                        // return URL and value exactly as the server gave them.
                        String fidoStr = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&" +
                                "sp_ticket=" + getSpTicket(ApplyFun1Step2Activity.this) + "&" +
                                "rtn_url=" + rtnUrl + "&" +
                                "rtn_val=" + rtnVal;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fidoStr));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            openFidoAlert(ApplyFun1Step2Activity.this);
                        }
                    } else {
                        // A code other than 1 shows the server's own message text.
                        globalVariable.showSimpleErrorDialog(ApplyFun1Step2Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    code = defaultValue;
                    Log.getStackTraceString(e);
                }
                // Runs on success, on an error code and after any caught exception, so the spinner
                // never stays on screen after a reply.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Turns part of the certificate note into a tappable link that opens the certificate's
     * registration site in a browser.
     */
    private void setFidoNote() {
        TextView fido_noteTextView = findViewById(R.id.fido_noteTextView);
        SpannableStringBuilder ssb = android.support.v4.media.ScreenSnippets.newSpannableBuilder("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        };
        // Characters 33 to 41 are the nine characters naming the certificate's official website,
        // which become the link text.
        ssb.setSpan(clickableSpan, 33,42,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fido_noteTextView.setText(ssb);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        fido_noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * For each entry i of the array it finds the view named "note" + (i+1) + "_textView" and sets
     * the text with a numbered OrderSpan. For example, the third entry goes to note3_textView with
     * number 3, so the layout needs one such view for every entry.
     */
    private void setNoteView(int note) {
        String[] notes = getResources().getStringArray(note);
        for (int i = 0; i < notes.length; i++) {
            TextView textView = findViewById(getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName()));
            String content = notes[i];
            OrderSpan os = new OrderSpan(i + 1);
            SpannableString ss = new SpannableString(content);
            ss.setSpan(os, 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(ss);
        }
    }

    /**
     * Explains that the certificate app is needed. OK opens its store page, and Cancel closes the
     * dialog and switches to the photo tab as the other route. The dialog can only be left through
     * these two buttons, because it is not cancelable.
     */
    private void shoWFidoAlert(){
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        View view = getLayoutInflater().inflate(R.layout.layout_fido_note_dialog, null);
        TextView title_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.title_textView);
        TextView msg_textView = view.findViewById(R.id.msg_textView);
        TextView note1_textView = view.findViewById(R.id.note1_textView);
        TextView note2_textView = view.findViewById(R.id.note2_textView);
        SpannableStringBuilder ssb = android.support.v4.media.ScreenSnippets.newSpannableBuilder("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // The first note is 52 characters, so the numbering span covers all of it, and the color
        // span on characters 4 to 17 marks the phrase about installing the certificate app.
        ssb.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10f)), 0, 52, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.text_greenBlue)), 4, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss = new SpannableString(ssb);
        note1_textView.setText(ss);

        ssb = new SpannableStringBuilder();
        ssb.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        // The second note is 34 characters long, so both its numbering span and its color span
        // cover the whole text.
        ssb.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10f)), 0, 34, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.text_greenBlue)), 0, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        View ok_btn = ApplyFormHelper.setTextAndFind(ssb, note2_textView, view, R.id.ok_btn);

        View close_btn = view.findViewById(R.id.close_btn);
        TextView close_textView = view.findViewById(R.id.close_textView);
        TextView ok_textView = view.findViewById(R.id.ok_textView);
        ok_textView.setText("確定");
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // SINGLE_TOP and CLEAR_TOP are added so that a store screen already on top of the
                // stack is reused instead of being stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse("market://details?id=tw.gov.moi.tfido"));
                startActivity(intent);
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The click is routed through onClick, so tabIdx, the tab colors and the zone
                // visibility all change together, exactly as if the user had tapped the tab.
                tab_btn1.performClick();
            }
        });
    }

    /* ============ fido ========================= */
    public static String getSpTicket(ApplyFun1Step2Activity act) {
        return act.spTicket;
    }

    public static void setSpTicket(ApplyFun1Step2Activity act, String s) {
        act.spTicket = s;
    }

    public static void setTransactionId(ApplyFun1Step2Activity act, String s) {
        act.transactionId = s;
    }

    /**
     * Handles the return link from the certificate app. Success needs three things: a sp_ticket
     * equal to the one the server issued, and an error_code of exactly "0". Any other combination
     * shows a failure dialog and leaves isFidoOk false. An intent with no data is ignored, with no
     * dialog at all.
     */
    private void checkFido(Intent intent) {
        Uri uri = intent.getData();
        Objects.toString(uri);
        if (uri != null) {
            String queryString = uri.getQuery();
            uri.toString();
            uri.toString();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            List<String> sss = uri.getPathSegments();
            String valRtnUrl = uri.getQueryParameter("error_code");
            String valOtpRtnUrl = uri.getQueryParameter("error_message");
            String sp_ticket = uri.getQueryParameter("sp_ticket");
            String rtn_val = uri.getQueryParameter("rtn_val");
            if(sp_ticket != null && sp_ticket.equals(spTicket) && "0".equals(valRtnUrl)) {
                isFidoOk = true;
                globalVariable.showSimpleErrorDialog(this, "認證成功");
            } else {
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
            }
        }
    }

    public static void openFidoAlert(ApplyFun1Step2Activity act) {
        act.shoWFidoAlert();
    }
    /* ============ fido ========================= */

    public static int getReqSelPhoto() {
        return REQ_SEL_PHOTO;
    }

    public static int getReqShot() {
        return REQ_SHOT;
    }

    /**
     * Shows a dialog to take a photo or pick one from the gallery. On a device without a camera it
     * shows an error instead, so the gallery option is not offered there either. Without camera
     * permission it only requests the permission; the dialog does not open in the same tap.
     */
    @SuppressLint("NewApi")
    private void initPhotoDialog(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            globalVariable.showSimpleErrorDialog(this, ("無法使用此功能"));
        else if (globalVariable.hasCameraPermission()) {
            final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);//禁用返回及外界觸碰事件
            dialog.setContentView(R.layout.layout_photo_dialog);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            // The dialog is as wide as the screen minus 40 dp, and its height follows its content.
            window.setLayout(CustUtil.getWitdth(this) - globalVariable.dpToPx(this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

            FrameLayout photo_btn1 = dialog.findViewById(R.id.photo_btn1);
            FrameLayout photo_btn2 = dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancel_btn = dialog.findViewById(R.id.cancel_button);

            photo_btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The camera writes into a fixed file in the app's private files directory. An
                    // existing file is deleted and recreated so that a new shot replaces the old
                    // one; when the file does not exist, the camera creates it.
                    File picFile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);//拍照完成後存放圖檔的位置
                    try {
                        if (picFile.exists()) {
                            picFile.delete();
                            picFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Uri mImageUri;
                    // The FileProvider authority is the package name plus ".fileprovider", which
                    // must match the provider the app declares, or getUriForFile throws.
                    mImageUri = FileProvider.getUriForFile(ApplyFun1Step2Activity.this, getPackageName()+".fileprovider", picFile);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);//放至相機元件的設定裡讓其使用，拍照後存放的Uri

                    List<ResolveInfo> resInfoList = getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Every app that can handle the capture intent gets read and write access,
                    // because the target file sits in private storage that other apps cannot reach
                    // otherwise.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, mImageUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(intent, getReqShot());
                }
            });
            photo_btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // This tap only asks for the permission: READ_MEDIA_IMAGES on Android 13 and
                    // later, READ_EXTERNAL_STORAGE before that. The picker does not open in the
                    // same tap.
                    if (!globalVariable.hasStoragePermission()) {
                        //沒權限要求權限
                        ActivityCompat.requestPermissions(ApplyFun1Step2Activity.this,
                            new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD);
                    } else {
                        // The chooser is started only when at least one activity can pick images;
                        // otherwise the tap does nothing.
                        if (ApplyFormHelper.queryActivityCount(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", getPackageManager(), 1) > 0) {
                            Intent intent = ApplyFormHelper.createChooserIntent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", "選取照片");
                            startActivityForResult(intent, getReqSelPhoto());
                        }
                    }
                }
            });
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                photo_btn1.setVisibility(View.GONE);
            }
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA
            }, REQUEST_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SHOT){
            if (resultCode != RESULT_OK)
                return;
            Bitmap bitmapSelect = null;
            // This path is the same file the camera was told to write to in initPhotoDialog.
            picFilePath = this.getFilesDir().getAbsolutePath() + "/image_upload.jpg";
            File f = new File(this.getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
            File imgFile = new File(picFilePath); // 取得圖檔的位置
            long imgsize = imgFile.length() / 1024; //取得檔案大小
            bitmapSelect = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);

            long bitmapSize = InputValidator.getJpegSizeKb(bitmapSelect);
            if(bitmapSize == 0) {
                Toast toast = Toast.makeText(ApplyFun1Step2Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            if (bitmapSize > imageMaxSize) {
                Toast toast = Toast.makeText(ApplyFun1Step2Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            try {
                // Orientation is read from the original file's EXIF data, because a decoded Bitmap
                // does not carry it; 90, 180 and 270 degrees are rotated back, and any other value
                // is left as is.
                ExifInterface exifInterface = new ExifInterface(f.getPath());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {//偵測照片方向做旋轉
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmapSelect = ImageTool.rotateImage(bitmapSelect, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmapSelect = ImageTool.rotateImage(bitmapSelect, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmapSelect = ImageTool.rotateImage(bitmapSelect, 270);
                        break;
                }
                //getExtension
                String fileName = picFilePath.substring(picFilePath.lastIndexOf("."));
                // For the camera file the extension is always "jpg", taken from "image_upload.jpg"
                // after its last dot.
                String fileExtension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                if (imgIndex == 1) {
                    imgExtension1 = fileExtension;
                } else if (imgIndex == 2) {
                    imgExtension2 = fileExtension;
                }
            } catch (Exception ie) {
                ie.printStackTrace();
            }

            // In the camera branch, any imgIndex other than 1 fills the second slot.
            if (imgIndex == 1) {
                imgBase64_1 = ImageTool.encodeTobase64(bitmapSelect);
                photo1_btn.setBackground(new BitmapDrawable(bitmapSelect));
            } else {
                imgBase64_2 = ImageTool.encodeTobase64(bitmapSelect);
                photo2_btn.setBackground(new BitmapDrawable(bitmapSelect));
            }
        } else if (requestCode == REQ_SEL_PHOTO) {
            if (resultCode != RESULT_OK)
                return;
            Bitmap bitmapSelect = null;
            Uri uri = data.getData();
            if (uri == null)
                return;
            // 如果image 是一個 URI->複製圖檔到本機端->取得圖檔(File)物件
            File[] files = UriTool.getFilesFromUris(this, new Uri[]{uri}, true);
            picFilePath = files[0].getPath();
            File imgFile = new File(picFilePath); // 取得圖檔的位置
            long imgsize = imgFile.length() / 1024;
            bitmapSelect = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
            long bitmapSize = InputValidator.getJpegSizeKb(bitmapSelect);
            if(bitmapSize == 0) {
                Toast toast = Toast.makeText(ApplyFun1Step2Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            } else if(bitmapSize > imageMaxSize){
                Toast toast = Toast.makeText(ApplyFun1Step2Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            try {
                //getExtension
                String fileName = picFilePath.substring(picFilePath.lastIndexOf("."));
                // A file name with no dot makes substring throw. The catch then leaves the slot's
                // extension as it was, while the image itself is still stored.
                String fileExtension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                if (imgIndex == 1) {
                    imgExtension1 = fileExtension;
                } else if (imgIndex == 2) {
                    imgExtension2 = fileExtension;
                }
            } catch (Exception ie) {
                ie.printStackTrace();
            }

            if (imgIndex == 1) {
                imgBase64_1 = ImageTool.encodeTobase64(bitmapSelect);
                photo1_btn.setBackground(new BitmapDrawable(bitmapSelect));
            } else if (imgIndex == 2) {
                imgBase64_2 = ImageTool.encodeTobase64(bitmapSelect);
                photo2_btn.setBackground(new BitmapDrawable(bitmapSelect));
            }
        } else {
            return;
        }
        // Shown only after one of the two branches has stored an image; every rejection path
        // returns before reaching it.
        Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The photo buttons set imgIndex before opening the dialog. The two tab buttons switch tabIdx,
     * swap the selected styling and show only the matching zone.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_btn:
                toApplyNoteItemFragment("J1", "變更用電戶名");
                break;
            case R.id.close_btn:
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                changeCustomerName();
                break;
            case R.id.photo1_btn:
                imgIndex = 1;
                initPhotoDialog();
                break;
            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog();
                break;
            case R.id.fido_btn:
                fido();
                break;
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
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun1_step2_v2);
        bundle = getIntent().getExtras();
        paramsMap = (HashMap<String, String>) bundle.getSerializable("params");
        String useTo = paramsMap.get("useTo");
        String title4 = bundle.getString("value7");
        declare();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        Objects.toString(newIntent);
        super.onNewIntent(newIntent);
        if(newIntent!=null){
            checkFido(newIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this activity to the application object's finishableActivitiesV list on every
        // resume.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * The full request map goes through ExtendedDataHolder under "changeCustomerName" instead of
     * the Intent. The Intent itself carries the API name, matched title and value labels, the
     * result-screen keys and which entries to show in green.
     */
    public void toNextFragment(HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        ExtendedDataHolder dataHolder = ExtendedDataHolder.getInstance(this);
        dataHolder.putExtra("changeCustomerName", params);
        bundle.putString("apiName", "applyCase/changeCustomerName");
        bundle.putString("customNo", params.get("customNo"));
        bundle.putString("customAddr", params.get("customAddr"));
        bundle.putString("customName", params.get("customName"));
        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "身分證字號");
        bundle.putString("title6", "新用電戶名");
        bundle.putString("title7", "電費帳單\n郵寄地址");
        bundle.putString("title8", "行動電話");
        bundle.putString("title9","用電用途");
        bundle.putString("title10","用戶聲明");
        bundle.putString("value1", "用電戶名變更");
        // The account number is shown in the form produced by InputValidator.formatBarcode rather
        // than as the raw value.
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3", params.get("customName"));
        bundle.putString("value4", params.get("customAddr"));
        bundle.putString("value5", params.get("idNumber"));
        bundle.putString("value6", params.get("newCustomName")); //newCustomName
        bundle.putString("value7", this.bundle.getString("value7"));
        bundle.putString("value8", params.get("applyPhone"));
        bundle.putString("value9", params.get("useTo"));
        // Nine confirm rows by default, or ten when the launching bundle also had "value10", which
        // is then copied across.
        int count = 9;
        if(this.bundle.containsKey("value10")){
            bundle.putString("value10",this.bundle.getString("value10"));
            count = 10;
        }
        bundle.putInt("confirmCount", count);
        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "變更後用\n電戶名");
        bundle.putString("resultTitle8", "帳單地址");
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "newCustomName");
        bundle.putString("resultkey8", "billAddrText");
        bundle.putInt("resultCount", 8);
        // The keys listed here name the confirm-screen value and the result-screen key that are to
        // be shown in green text.
        ArrayList al = new ArrayList();
        al.add("value6"); //要變綠字的項目
        al.add("resultkey8"); //要變綠字的項目
        bundle.putStringArrayList("greenTextList", al);
        Intent intent = new Intent(this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
