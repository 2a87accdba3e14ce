/*
 * Collects an applicant's name, phones, one or more billing months and proof of identity for the
 * customer given in the launch extras, then passes the request through a server month check to a
 * confirmation screen. Identity is proven on one of two tabs. Tab 0 needs two photos, taken with
 * the camera or picked from the gallery and stored as base64 strings. Tab 1 needs an ID number
 * verified by an external certificate app. That app is opened after a sign request returns a
 * ticket, and it reports back through onNewIntent, where the returned ticket must match the stored
 * one. The send button validates fields in a fixed order, then submitApplication builds the
 * request map, checkProofMonths asks the server to accept the months, and openConfirmPage hands
 * the map on.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;

import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

/**
 * The activity is its own click listener: onClick dispatches on view id for every button wired in
 * initViews, including fido_btn, which is registered without a field.
 */
public class ApplyFun3V3Activity extends BaseActivity implements View.OnClickListener {

    private GlobalVariable globalVariable;
    private Dialog progressDialog;

    private Bundle args;

    private LinearLayout closeButton;
    private ImageView backButton;
    private ImageView scanButton;
    private TextView titleTextView;

    private View tabBg1, tabBg2;
    private ImageView tabIcon1,tabIcon2;
    private TextView tabTitle1, tabTitle2;
    private FrameLayout tabButton1, tabButton2;
    /**
     * Selected identity tab: 0 is the photo tab and 1 is the certificate tab. It is set only by
     * the tab clicks, and the send validation reads it to decide which checks apply.
     */
    private int tabIndex = 0;

    private TextView customNoView;
    private TextView customNameView;
    private TextView customAddrView;

    private TextInputLayout nameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout mobilePhoneLayout;

    private EditText nameInput;
    private EditText phoneInput;
    private EditText mobilePhoneInput;

    private LinearLayout sendButton;

    private LinearLayout dateButton;
    private TextView payMonthView;
    /**
     * Parallel arrays rebuilt by each showMonthPicker call. monthLabels holds the display form and
     * monthValues the raw entry at the same index; selectedMonthIndex is assigned only here, so it
     * stays 0.
     */
    private String[] monthLabels;
    private String[] monthValues;
    private int selectedMonthIndex = 0;

    private LinearLayout photo1Button, photo2Button;
    /**
     * Which photo slot, 1 or 2, the next camera or gallery result fills. The photo buttons set it
     * before calling showPhotoDialog, and onActivityResult reads it to choose both the data string
     * and the button that shows the preview.
     */
    private int photoSlot = 1;
    private String imagePath = "", photoPath = "";
    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick. The
     * permission requests use their own codes, 1 and 2.
     */
    private static int REQUEST_PICK_IMAGE = 1000;
    private static int REQUEST_CAMERA = 100;
    /**
     * maxWidth and maxHeight bound the decoded bitmap passed to ImageTool.getBitmapByViewSize.
     * maxFileSize is compared with the value InputValidator.getJpegSizeKb returns for that bitmap.
     */
    private int maxWidth = 1000;
    private int maxHeight = 1000;
    private long maxFileSize = 1000;
    /**
     * Base64 image strings and their file extensions, empty until a photo is processed. On tab 0
     * the send button refuses to continue while either image string is empty.
     */
    private String image1Data = "", image2Data = "";
    private String imageExt1 = "", imageExt2 = "";

    private View photoZone,fidoZone;
    private TextInputLayout idLayout;
    private EditText idInput;

    /**
     * Set true only by handleAuthResult on a matching ticket, and reset to false at the start of
     * every sign request. While true, the photo tab cannot be selected and submitApplication adds
     * transactionId to the request.
     */
    private Boolean fidoVerified = false;
    private String verifiedIdNumber = "";
    /**
     * transactionId and spTicket come from the sign response. spTicket is what the ticket returned
     * by the external app must equal.
     */
    private String transactionId = "";
    private static final String TAG = "ApplyFun3V3Activity";

    /**
     * Raw member record from ExtendedDataHolder. It is read with the keys username and idNumber,
     * and re-read on every resume.
     */
    private Map memberData;

    private String spTicket;

    /**
     * Decides the result of the external verification from the return URI. Success needs the
     * sp_ticket query value to equal spTicket from the latest sign response, and error_code to be
     * exactly "0". Because onFidoSignClick sets spTicket to null before each request, a return
     * carrying an older ticket, or arriving before the new response, fails. A null URI shows
     * nothing at all.
     */
    private void handleAuthResult(Intent intent) {
        Uri uri = intent.getData();
        Objects.toString(uri);
        if (uri != null) {

            //query strings
            uri.getQuery();
            uri.toString();
            uri.toString();
            uri.getScheme();
            uri.getHost();
            uri.getPort();
            uri.getPath();
            uri.getPathSegments();

            String sp_ticket = uri.getQueryParameter("sp_ticket");
            uri.getQueryParameter("rtn_val");
            String error_code=uri.getQueryParameter("error_code");
            uri.getQueryParameter("error_message");


            // only the ticket issued by the last sign request counts as a successful verification
            if ((sp_ticket != null) && (sp_ticket.equals(this.spTicket)) && "0".equals(error_code)){
            	this.fidoVerified = true;
                globalVariable.showSimpleErrorDialog(this, "取得行動自然人憑證授權碼成功");
                // The verified ID is read from the field at this moment. The name and ID fields
                // are then disabled so what is submitted cannot drift from what was verified.
                verifiedIdNumber = idInput.getText().toString();
                nameInput.setEnabled(false);
                idInput.setEnabled(false);
            }else{
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null) {
            handleAuthResult(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getIntent().getExtras();
        if(args==null){
            globalVariable = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
            return;
        }
        setContentView(R.layout.activity_apply_fun3_v3);
        initViews();
        // Logged only after the views are built, on the path where extras exist.
        globalVariable.logFunctionEvent(this,"Y", "申辦", "申辦-申請繳費證明-申請頁");
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        // Runs on every resume. It registers the activity in globalVariable's
        // finishableActivitiesV and reloads memberData, so onFidoSignClick compares against
        // whatever the holder has after a return from the member edit screen.
        super.onResume();
        globalVariable.finishableActivitiesV.add(this);
        memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Requires setContentView to have run and args to be non-null; onCreate guarantees both. It
     * also assigns globalVariable and the progress dialog that both network calls share.
     */
    private void initViews() {
        Objects.toString(getIntent().getData());
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        titleTextView = (TextView)findViewById(R.id.title_textView);
        if(args!=null && args.containsKey("isEpaper")) {
            boolean isEpaper = args.getBoolean("isEpaper");
            // Appends an electronic or paper suffix to the title depending on isEpaper. Without
            // the key, the title from the layout stays as it is.
            titleTextView.setText(getResources().getString(R.string.icon_apply_title4)+(isEpaper?"(電子)":"(紙本)"));
        }

        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        payMonthView = findViewById(R.id.date_textView);


        nameLayout = findViewById(R.id.til_name);
        phoneLayout = findViewById(R.id.til_phone);
        mobilePhoneLayout = findViewById(R.id.til_mobile_phone);
        nameLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        customNoView = findViewById(R.id.customNo_textView);
        customAddrView = findViewById(R.id.custAddr_textView);
        customNameView = findViewById(R.id.custName_textView);
        // Name and address are masked on screen only. submitApplication reads the unmasked values
        // from args again.
        customNoView.setText(args.getString("customNo"));
        customNameView.setText(args.getString("customName"));
        globalVariable.maskMiddleTextView(customNameView);
        customAddrView.setText(args.getString("customAddr"));
        globalVariable.maskTextViewValue(customAddrView);

        backButton = (ImageView)findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        scanButton = (ImageView)findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        dateButton = findViewById(R.id.date_btn);
        dateButton.setOnClickListener(this);
        photo1Button = findViewById(R.id.photo1_btn);
        photo1Button.setOnClickListener(this);
        photo2Button = findViewById(R.id.photo2_btn);
        photo2Button.setOnClickListener(this);

        nameInput = findViewById(R.id.name_editText);
        phoneInput = findViewById(R.id.phone_editText);
        mobilePhoneInput = findViewById(R.id.mobile_phone_editText);

        // When isActive is set, the form is prefilled: the mobile number from the encrypted
        // "mmMyKey" preference (the same value later sent as phoneNo and userId) and the name from
        // memberData. The clear icons of those two fields are hidden.
        if(globalVariable.isActive){
            mobilePhoneInput.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            nameInput.setText(memberData.get("username").toString());
            nameLayout.setEndIconVisible(false);
            mobilePhoneLayout.setEndIconVisible(false);
        }

        tabButton1 = findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);
        tabIcon1 = findViewById(R.id.tab_icon1);
        tabIcon2 = findViewById(R.id.tab_icon2);
        tabBg1 = findViewById(R.id.tab_bg1);
        tabBg2 = findViewById(R.id.tab_bg2);
        tabTitle1 = findViewById(R.id.tab_textView1);
        tabTitle2 = findViewById(R.id.tab_textView2);

        idLayout = findViewById(R.id.til_id);
        idLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        photoZone = findViewById(R.id.photo_zone);
        fidoZone = findViewById(R.id.fido_zone);
        findViewById(R.id.fido_btn).setOnClickListener(this);
        idInput = findViewById(R.id.id_editText);



        if(globalVariable.isActive) {
            Map member = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            // Prefills the ID from the member record. onFidoSignClick later requires the field to
            // equal this value exactly.
            idInput.setText(member.get("idNumber").toString());
        }

        setupFidoNote();

        // A transformation method changes only how the ID is drawn. getText still returns the
        // typed characters that are validated and sent.
        idInput.setTransformationMethod(new IDChangeInputTransformationMethod());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                ApplyFun3V3Activity.this.finish();
                break;
            case R.id.tab_btn1:
                // Once verification has succeeded, the photo tab is locked out so the submission
                // stays on the certificate path. Tab 2 has no such guard.
                if(fidoVerified)
                    return;
                // Each tab click swaps the title colours, backgrounds and marker icons, and shows
                // only its own zone, either photos or the ID field.
                tabIndex=0;
                tabTitle1.setTextColor(getResources().getColor(R.color.text_dark));
                tabTitle2.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg1.setBackgroundResource( R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                photoZone.setVisibility(View.VISIBLE);
                fidoZone.setVisibility(View.GONE);
                break;
            case R.id.tab_btn2:
                tabIndex=1;
                tabTitle2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTitle1.setTextColor(getResources().getColor(R.color.text_555555));

                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                photoZone.setVisibility(View.GONE);
                fidoZone.setVisibility(View.VISIBLE);
                break;
            case R.id.close_btn:
                ApplyFun3V3Activity.this.finish();
                break;
            case R.id.scan_btn:
                openApplyNote("03", "申請繳費證明");
                break;
            case R.id.send_btn:

                // Validation runs top to bottom, and the first failure shows its message and stops
                // the send. The order is: name present and letters or Chinese only, mobile present
                // and well formed, at least one month, the checks for the current tab, then the
                // optional landline.
                if(nameInput.getText().toString().length()==0){
                    globalVariable.showInputErrorWithFocus(nameLayout, "申請人姓名不可為空");
                    return;
                }
                if(!InputValidator.isLetterOrChinese(nameInput.getText().toString())){
                    globalVariable.showInputErrorWithFocus(nameLayout, "申請人姓名需為中英文字");
                    return;
                }
                if(mobilePhoneInput.getText().toString().length()==0){
                    globalVariable.showInputErrorWithFocus(mobilePhoneLayout, "行動電話不可為空");
                    return;
                }
                if(!InputValidator.isMobileNumber(mobilePhoneInput.getText().toString())){
                    globalVariable.showInputErrorWithFocus(mobilePhoneLayout, "行動電話格式錯誤");
                    return;
                }
                // The month text is filled only by the picker's OK button. A non-empty value
                // therefore also guarantees that monthValues and the JSONArray tag exist when
                // submitApplication reads them.
                if(payMonthView.getText().toString().length()==0){
                    globalVariable.showSimpleErrorDialog(this, "帳單月份不可為空");
                    return;
                }

                if (tabIndex == 0) {
                    if (image1Data.length() == 0) {
                        globalVariable.showSimpleErrorDialog(this, "身分證明文件正面不可為空");
                        return;
                    }
                    if (image2Data.length() == 0) {
                        globalVariable.showSimpleErrorDialog(this, "身分證明文件反面不可為空");
                        return;
                    }
                }

                // Tab 1 needs a non-empty ID that passes GlobalVariable.isValidIdNumber; an empty
                // ID gets its own message.
                if (tabIndex == 1) {
                    if (idInput.getText().toString().matches("")) {
                        globalVariable.showInputErrorWithFocus(idLayout, "身分證字號/統一證號不可為空");
                        return;
                    } else if (!GlobalVariable.isValidIdNumber(idInput.getText().toString())) {
                        globalVariable.showInputErrorWithFocus(idLayout, "身分證字號/統一證號錯誤");
                        return;
                    }
                }

                // The landline is optional and checked for format only when something was typed.
                if(!TextUtils.isEmpty(phoneInput.getText().toString())){

                    if(!InputValidator.isPhoneWithExtension(phoneInput.getText().toString())){
                        globalVariable.showInputErrorWithFocus(phoneLayout, "聯絡電話格式錯誤");
                        return;
                    }
                }

                // On tab 0 the submission happens only from the reminder dialog's OK button, after
                // the dialog is dismissed. Its close button just dismisses and leaves the form
                // intact, and the return keeps execution from falling through to
                // submitApplication.
                if (tabIndex == 0) {

                    Dialog errorDialog = new Dialog(this, R.style.errorDialog_v2);
                    errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    errorDialog.setCancelable(false);
                    errorDialog.setContentView(R.layout.layout_new_error_dialog_v3);

                    TextView msg = errorDialog.findViewById(R.id.msg_textView);
                    msg.setText("提醒您：申請人證件須與申請人(自然人)姓名相符。申辦後經審核如不符者，將取消案件。");

                    LinearLayout ok = errorDialog.findViewById(R.id.ok_btn);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                            submitApplication();
                        }
                    });

                    LinearLayout closeBtn = errorDialog.findViewById(R.id.close_btn);
                    closeBtn.setVisibility(View.VISIBLE);
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                        }
                    });

                    Window dialogWindow = errorDialog.getWindow();
                    // The dialog's decor view is marked not important for accessibility.
                    View viewSource = (View) dialogWindow.getDecorView();
                    viewSource.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    errorDialog.show();
                    return;
                }


                // Tab 1 submits directly, with no reminder dialog.
                submitApplication();
                break;
            case R.id.fido_btn:
                onFidoSignClick();
                break;
            case R.id.date_btn:
                showMonthPicker();
                break;
            case R.id.photo1_btn:
                photoSlot = 1;
                showPhotoDialog();
                break;
            case R.id.photo2_btn:
                photoSlot = 2;
                showPhotoDialog();
                break;
        }
    }

    /**
     * Starts certificate verification. It relies on memberData having been loaded. The typed name
     * and ID must equal the member record exactly (case-sensitive String.equals); otherwise the
     * member update dialog opens for the mismatched field. Next it checks that a handler for the
     * app's URI scheme is installed, validates the ID, and only then sends the sign request.
     */
    private void onFidoSignClick() {

        if(! nameInput.getText().toString().equals(memberData.get("username").toString())){

            showMemberUpdateDialog(this, nameLayout);
            return;
        }

        if(! idInput.getText().toString().equals(memberData.get("idNumber").toString())){

            showMemberUpdateDialog(this, idLayout);
            return;
        }

            // This probe intent is used only to test whether any activity can handle the scheme.
            // With none installed, the install note dialog is shown instead of a request.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
            if (i.resolveActivity(getPackageManager()) == null) {
                showFidoNoteDialog();
                return;
            }




        if (idInput.getText().toString().matches("")) {
            globalVariable.showInputErrorWithFocus(idLayout, "身分證字號/統一證號不可為空");
            return;
        } else if (!GlobalVariable.isValidIdNumber(idInput.getText().toString())) {
            globalVariable.showInputErrorWithFocus(idLayout, "身分證字號/統一證號檢核錯誤");
            return;
        }

        // The progress dialog stays up until one of the two callbacks dismisses it.
        progressDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        // The ID is upper-cased for the request, so a lowercase first letter is sent as uppercase,
        // while handleAuthResult stores the field text exactly as typed.
        params.put("idNumber", idInput.getText().toString().toUpperCase());
        params.put("applTp", "03");

        params.put("custNo", args.getString("customNo"));

        // State is cleared before the request. A return that arrives before the response cannot
        // match, because spTicket is null.
        this.transactionId = "";
        this.spTicket = null;
        this.fidoVerified = false;

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                TAG.toString();
                response.toString();
                try {

                    // A code of 1 means success, and the ticket, transaction id, return URL and
                    // return value are read from the nested data map. Any other code shows the
                    // server's message.
                    int success_code = (int) response.get("code");
                    if (success_code == 1) {
                        ApplyFun3V3Activity.this.spTicket = (String)((Map)response.get("data")).get("spTicket");
                        ApplyFun3V3Activity.this.transactionId = (String)((Map)response.get("data")).get("transactionId");
                        String rtn_url = (String)((Map)response.get("data")).get("rtnUrl");
                        String rtn_val = (String)((Map)response.get("data")).get("rtnVal");

                        // The launch URI carries sp_ticket, rtn_url and rtn_val, appended as
                        // received from the server.
                        String uri="mobilemoica://moica.moi.gov.tw/w2a/verifySign?token="+"&sp_ticket="+ApplyFun3V3Activity.this.spTicket+"&rtn_url="+rtn_url+"&rtn_val="+rtn_val;

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {
                            showFidoNoteDialog();
                        }
                    } else {

                        globalVariable.showSimpleErrorDialog(ApplyFun3V3Activity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    TAG.toString();
                    Log.getStackTraceString(e);
                }

                // The dismissal sits after the try, so it runs on success, on an error code, and
                // when reading the response throws.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map error) {

                progressDialog.dismiss();
            }
        });
    }

    /**
     * The note dialog is not cancelable, so it closes only through its two buttons. Its window
     * content is replaced with the inflated layout after show(), once the dialog has been created.
     */
    private void showFidoNoteDialog() {


        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_fido_note_dialog_v3, null);
        dialog.getWindow().setContentView(dialogView);

        TextView titleTextView = dialogView.findViewById(R.id.title_textView);
        TextView msgTextView = dialogView.findViewById(R.id.msg_textView);

        TextView note1TextView = dialogView.findViewById(R.id.note1_textView);
        TextView note2TextView = dialogView.findViewById(R.id.note2_textView);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // The first note gets an order marker numbered 1 with a 10dp indent over the whole text,
        // and part of it is coloured green. The span offsets are tied to this exact text, so
        // editing the text means moving the offsets.
        ssb.setSpan(
                new OrderSpan(1, ImageTool.dip2px(this, 10)),
                0,
                52,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );

        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.default_green)),
                4,
                18,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        note1TextView.setText(new SpannableString(ssb));

        ssb = new SpannableStringBuilder();
        ssb.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        // The second note gets marker 2 with the same indent and is green over its whole length.
        ssb.setSpan(
                new OrderSpan(2, ImageTool.dip2px(this, 10)),
                0,
                34,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );
        ssb.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.default_green)),
                0,
                34,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        note2TextView.setText(new SpannableString(ssb));

        LinearLayout ok = dialogView.findViewById(R.id.ok_btn);
        LinearLayout close = dialogView.findViewById(R.id.close_btn);
        TextView closeTextView = dialogView.findViewById(R.id.close_textView);
        TextView okTextView = dialogView.findViewById(R.id.ok_textView);
        okTextView.setText("確定");
        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close.setVisibility(View.VISIBLE);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The OK button opens the app's store listing through a market URI built from the
                // package name.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("market://details?id=" + "tw.gov.moi.tfido"));
                startActivity(intent);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel falls back to the photo tab by performing a click on tab 1, so it goes
                // through the same onClick path and is ignored once verification has succeeded.
                tabButton1.performClick();
            }


        });
    }

    /**
     * Builds the note under the ID field. One range of it is a link that opens a web page, drawn
     * green by updateDrawState.
     */
    private void setupFidoNote() {
        TextView noteTextView = findViewById(R.id.fido_noteTextView);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        };

        // The link covers characters 33 to 42 of the text above; changing the wording requires
        // recomputing these offsets.
        ssb.setSpan(clickableSpan, 33, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        noteTextView.setText(ssb);
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the camera-or-gallery chooser for the current photoSlot. Without a camera feature it
     * shows an error and returns. Without camera permission it requests it with code 1 and shows
     * no dialog, so the user has to tap the slot again.
     */
    private void showPhotoDialog(){

        PackageManager pm = this.getPackageManager();
        if(!pm.hasSystemFeature( PackageManager.FEATURE_CAMERA )) {
            globalVariable.showSimpleErrorDialog(this, "無法使用此功能");
            return;
        }

        if (globalVariable.hasCameraPermission()) {
            final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_photo_dialog_v3);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
            // The dialog is centred and sized to the display width minus 40dp.
            window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

            FrameLayout photo1 = dialog.findViewById(R.id.photo_btn1);
            FrameLayout photo2 = dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancel = dialog.findViewById(R.id.cancel_button);

            photo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Every capture reuses one fixed file in the app's files directory. An
                    // existing file is deleted and recreated first, so a previous photo is not
                    // read back if the camera writes nothing.
                    File photoFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");

                    try {
                        if (photoFile.exists() == true) {
                            photoFile.delete(); // Delete the existing file
                            photoFile.createNewFile(); // Create a new file
                        }
                    } catch (Exception ae) {
                        ae.printStackTrace();
                    }

                    // The authority must be the package name plus ".fileprovider" to match the
                    // provider that serves this file.
                    Uri photoURI = FileProvider.getUriForFile(ApplyFun3V3Activity.this,
                            getPackageName() + ".fileprovider", photoFile);


                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The file is private to the app, so write and read access is granted to every
                    // activity that can handle the capture intent before it starts.
                    List<ResolveInfo> resInfoList =
                            getPackageManager()
                                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(
                                packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(intent, REQUEST_CAMERA);
                }
            });

            photo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The gallery path needs storage permission. Without it, the permission that
                    // fits the SDK level is requested with code 2: READ_MEDIA_IMAGES on API 33 and
                    // later, READ_EXTERNAL_STORAGE below.
                    if (globalVariable.hasStoragePermission()) {
                        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        //Create an ACTION_PICK intent to open the file browser
                        PackageManager pm = getPackageManager();
                        Intent intent = new Intent(Intent.ACTION_PICK, uri);
                        intent.setType("image/*");

                        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
                        // The chooser is started only when at least one activity handles the pick
                        // intent; otherwise nothing happens.
                        if (activities.size() > 0) {

                            Intent intent1 = new Intent(Intent.ACTION_PICK, uri);
                            intent1.setType("image/*");
                            Intent openInChooser = Intent.createChooser(intent1, "選取照片");


                            startActivityForResult(openInChooser, REQUEST_PICK_IMAGE);
                        }
                    } else {
                        String[] array = new String[]{
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                                        Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(ApplyFun3V3Activity.this, array, 2);
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                photo1.setVisibility(View.GONE);
            }
            return;
        }
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA){
            if (resultCode == Activity.RESULT_OK) {

                // The capture is read back from the same fixed path that showPhotoDialog gave the
                // camera.
                imagePath = getFilesDir().getAbsolutePath() + "/image_upload.jpg";

                File photoFile = new File(imagePath);
                long fileSize = photoFile.length();
                Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, maxWidth, maxHeight);

                long fileSizeFromByteArray = InputValidator.getJpegSizeKb(bitmap);
                // An oversized image shows a toast and returns, leaving the slot's earlier data
                // unchanged.
                if (fileSizeFromByteArray > maxFileSize) {
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                try {
                    // EXIF orientation is read from the original file because the decoded bitmap
                    // carries none. Rotations of 90, 180 and 270 degrees are applied, and every
                    // other value leaves the bitmap as it is.
                    ExifInterface exif = new ExifInterface(photoFile.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);


                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = ImageTool.rotateImage(bitmap, 90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = ImageTool.rotateImage(bitmap, 180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = ImageTool.rotateImage(bitmap, 270);
                            break;


                        case ExifInterface.ORIENTATION_NORMAL:
                        default:
                            break;
                    }


                    // For the camera the path ends in .jpg, so the stored extension is "jpg".
                    String file_extension = imagePath.substring(imagePath.lastIndexOf("."));
                    String ext = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                    if (photoSlot == 1) this.imageExt1 = ext;
                    if (photoSlot == 2) this.imageExt2 = ext;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In the camera branch any slot other than 1 fills slot 2; the gallery branch
                // fills slot 2 only when photoSlot is exactly 2.
                if (photoSlot == 1) {
                    image1Data = ImageTool.encodeTobase64(bitmap);
                    photo1Button.setBackground(new BitmapDrawable(bitmap));
                } else {
                    image2Data = ImageTool.encodeTobase64(bitmap);
                    photo2Button.setBackground(new BitmapDrawable(bitmap));
                }
                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        else if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                // The picked content URI is copied to a local File through UriTool, and its first
                // element is used as the image path.
                File[] americanExpressMadeWelcomeUris = UriTool.getFilesFromUris(this, new Uri[]{uri}, true);
                imagePath = americanExpressMadeWelcomeUris[0].getPath();
                File photoFile = new File(imagePath);
                // fileSize is in whole KB through integer division, so a 500-byte file gives 0.
                long fileSize = photoFile.length() / 1024;
                Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, maxWidth, maxHeight);
                long fileSizeFromByteArray = InputValidator.getJpegSizeKb(bitmap);
                // A size of 0 means the pick could not be turned into an image, and the user is
                // asked to pick again. An oversized result is rejected only when fileSize is above
                // 0. For example, a 500-byte file has fileSize 0 and is accepted whatever
                // getJpegSizeKb reports.
                if (fileSizeFromByteArray == 0) {
                    Toast toast = Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                } else if (fileSizeFromByteArray > maxFileSize) {
                    if (fileSize > 0) {
                        Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                }

                try {
                    // If the path has no dot, the first substring throws and is caught, and the
                    // slot's extension keeps its earlier value.
                    String file_extension = imagePath.substring(imagePath.lastIndexOf("."));
                    String ext = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                    if (photoSlot == 1) this.imageExt1 = ext;
                    if (photoSlot == 2) this.imageExt2 = ext;

                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (photoSlot == 1) {
                    image1Data = ImageTool.encodeTobase64(bitmap);
                    photo1Button.setBackground(new BitmapDrawable(bitmap));
                } else if (photoSlot == 2) {
                    image2Data = ImageTool.encodeTobase64(bitmap);
                    photo2Button.setBackground(new BitmapDrawable(bitmap));
                }

                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }


    /**
     * Builds the full request from the launch extras, the form and the photo or verification
     * state, then hands it to checkProofMonths instead of sending it directly. payProofMonth is
     * monthValues at selectedMonthIndex, which is the first month offered.
     */
    public void submitApplication() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", args.getString("customNo"));
        params.put("customName", args.getString("customName"));
        params.put("customAddr", args.getString("customAddr"));
        params.put("countDay", args.getString("countDay"));
        params.put("applyUserType", "N");
        params.put("applyName", nameInput.getText().toString());
        params.put("applyTel", phoneInput.getText().toString());
        params.put("applyPhone", mobilePhoneInput.getText().toString());
        params.put("payProofMonth", monthValues[selectedMonthIndex]);
        // The tag is the JSONArray set by the picker, so this sends its string form, for example
        // ["11203","11204"] when two months were chosen.
        params.put("payProofMonthList", payMonthView.getTag().toString());
        params.put("payProofMonthListStr", payMonthView.getText().toString());
        params.put("image1", image1Data);
        params.put("imageExt1", imageExt1);
        params.put("image2", image2Data);
        params.put("imageExt2", imageExt2);
        // efile is "Y" or "N" from isEpaper; the images are included even when empty on the
        // certificate path.
        params.put("efile", args.getBoolean("isEpaper")?"Y":"N");
        if(fidoVerified){
            // transactionId is added only after a successful verification.
            params.put("transactionId", this.transactionId);
        }
        checkProofMonths(params);
        params.toString();
    }

    /**
     * Sends only the customer number and the chosen months, with the JSONArray tag itself as the
     * value. On code 1 it opens the confirm page with the untouched params map. Other codes show
     * the server message, and an exception shows a generic error. The progress dialog is dismissed
     * in every case.
     */
    public void checkProofMonths(HashMap params) {

        HashMap<String, Object> mparams = new HashMap<>();
        mparams.put("customNo", args.getString("customNo"));
        mparams.put("payProofMonthList", payMonthView.getTag());

        progressDialog.show();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "applyCase/checkMultiProofMonth", globalVariable.getStringPreference("access_token", this), mparams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int success_code = (int) response.get("code");
                    if (success_code == 1) {
                        openConfirmPage(params);
                    } else {

                        globalVariable.showSimpleErrorDialog(ApplyFun3V3Activity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    TAG.toString();
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyFun3V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map error) {

                progressDialog.dismiss();
            }
        });

    }

    /**
     * Rebuilds the month lists from the payYyymmStr extra, a dash-separated list, and opens a
     * multi-choice dialog. Its OK button writes both the display text and the raw values back to
     * payMonthView.
     */
    public void showMonthPicker() {
        String list = args.getString("payYyymmStr").toString();

        String[] list2 = list.split("-");

        monthLabels = new String[list2.length];
        monthValues = new String[list2.length];

        for (int i = 0; i < list2.length; i++) {
            // Each entry must be at least 5 characters. For example "11203" becomes the label
            // "112/03" and keeps "11203" as its value.
            monthLabels[i] = list2[i].substring(0, 3) + "/" + list2[i].substring(3, 5);
            monthValues[i] = list2[i];
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_multi_payment_month_dialog_v3);

        TextView okButton = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇帳單月份");
        final ListView listView = (ListView) dialog.findViewById(R.id.listView);

        ArrayAdapter<String> myAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, monthLabels);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(myAdapter);

        // Earlier choices are restored by splitting the shown text on commas and checking every
        // label that matches a piece.
        if(!payMonthView.getText().toString().equals("")){

            String[] tmp = payMonthView.getText().toString().split(",");
            for(int i =0;i<monthLabels.length;i++) {
                for (int j = 0; j < tmp.length; j++) {
                    if (monthLabels[i].equals(tmp[j]))
                        listView.setItemChecked(i, true);
                }
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                // The checked positions can hold entries that were toggled back off with false, so
                // only true values are collected. Labels go into the text and raw values into the
                // array, in position order.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                String selItems = "";
                JSONArray array = new JSONArray();
                for (int i = 0; i < checked.size(); i++) {
                    int position = checked.keyAt(i);
                    if (checked.valueAt(i)) {
                        selItems += monthLabels[position]+",";
                        array.put(monthValues[position]);
                    }
                }
                TAG.toString();
                // drop the trailing comma; nothing to drop when no month is checked
                if (selItems.length() > 0) {
                    selItems = selItems.substring(0, selItems.length() - 1);
                }
                TAG.toString();
                // The text is what the user sees and what the send validation checks; the tag
                // holds the raw values that the requests use.
                payMonthView.setText(selItems);
                payMonthView.setTag(array);
            }
        });
        dialog.show();
    }

    /**
     * Tells the user the member record has to match the applicant and blocks until a choice is
     * made. Update opens the member edit screen and clears the target field's error. Close puts an
     * inline error on the target field and focuses it.
     */
    public void showMemberUpdateDialog(Context context, TextInputLayout target) {
        GlobalVariable mV = (GlobalVariable) context.getApplicationContext();
        final Dialog errorDialog = new Dialog(context, R.style.selectorDialog_v3);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setCancelable(false);
        errorDialog.setContentView(R.layout.layout_cust_modify_dialog_v3);

        Window window = errorDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // The dialog is centred and sized to the display width minus 40dp.
        window.setLayout(GlobalVariable.getDisplayWidth(context) - mV.dpToPx(context, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title1, title3, title2, sendbtn_textView;
        View close_btn;

        title1 = errorDialog.findViewById(R.id.title1_textView);
        title3 = errorDialog.findViewById(R.id.title3_textView);
        title2 = errorDialog.findViewById((R.id.title2_textView));
        title2.setVisibility(View.GONE);
        sendbtn_textView = errorDialog.findViewById((R.id.send_btn_textView));


        close_btn = errorDialog.findViewById(R.id.cancel_button);
        title1.setText("會員資料需更新");
        sendbtn_textView.setText("更新會員資料");
        FrameLayout sendbtn = errorDialog.findViewById(R.id.send_btn);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("採行動自然人憑證方式申請，申請人須為會員本人(自然人)，請確認並更新會員資料，即可繼續申辦流程。");
        // Characters 32 to 38 of the message are coloured green; the offsets have to follow any
        // change to the text.
        ssb.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.default_green)),
                32,
                38,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        title3.setText(new SpannableString(ssb));
        title3.setMovementMethod(LinkMovementMethod.getInstance());

        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();

                // After the edit screen closes, onResume reloads memberData, and the next tap on
                // fido_btn compares against the reloaded record.
                Intent intent = new Intent(context, MemberEditAccountV3Activity.class);
                ((Activity) context).startActivity(intent);


                target.setError(null);
            }
        });

        errorDialog.show();
        // The decor view is marked not important for accessibility.
        View window1 = errorDialog.getWindow().getDecorView();
        window1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                mV.showInputErrorWithFocus(target, "申請人須為會員本人(自然人)，請至會員專區更新資料");
            }
        });
        errorDialog.show();
    }

    /**
     * Stores the whole request map in ExtendedDataHolder under "applyMultiPaymentProof" and
     * launches the confirm activity. The bundle carries the API name plus numbered title, value
     * and result key strings for display.
     */
    public void openConfirmPage(HashMap hashMap) {
        Bundle nextBundle = new Bundle();

        ExtendedDataHolder.getInstance(this).putExtra("applyMultiPaymentProof", hashMap);
        nextBundle.putString("apiName", "applyCase/applyMultiPaymentProof");
        nextBundle.putString("customNo", (String) hashMap.get("customNo"));
        nextBundle.putString("customAddr", (String) hashMap.get("customAddr"));
        nextBundle.putString("customName", (String) hashMap.get("customName"));
        nextBundle.putString("title1", "申請項目");
        nextBundle.putString("title2", "電號");
        nextBundle.putString("title3", "用電戶名");
        nextBundle.putString("title4", "用電地址");
        nextBundle.putString("title5", "繳費證明郵寄地址");
        nextBundle.putString("title6", "繳費證明月份");

        nextBundle.putString("value1", "申請繳費證明");
        // The customer number is shown formatted through InputValidator.formatBarcode, while the
        // stored map keeps the raw value.
        nextBundle.putString("value2", InputValidator.formatBarcode((String) hashMap.get("customNo")));
        nextBundle.putString("value3", (String) hashMap.get("customName"));
        nextBundle.putString("value4", (String) hashMap.get("customAddr"));
        // The mailing address comes from the launch extras, since the request map has no such
        // entry.
        nextBundle.putString("value5", (String) this.args.getString("contactAddr"));
        nextBundle.putString("value6", (String) hashMap.get("payProofMonthListStr"));

        // confirmCount equals the six title and value pairs above and resultCount the seven result
        // pairs below; keep each count in step when adding or removing a pair.
        nextBundle.putInt("confirmCount", 6);

        nextBundle.putString("resultTitle1", "受理號碼");
        nextBundle.putString("resultTitle2", "申請項目");
        nextBundle.putString("resultTitle3", "申請日期");
        nextBundle.putString("resultTitle4", "電號");
        nextBundle.putString("resultTitle5", "用電戶名");
        nextBundle.putString("resultTitle6", "用電地址");
        nextBundle.putString("resultTitle7", "繳費證明月份");

        nextBundle.putString("resultkey1", "applNo");
        nextBundle.putString("resultkey2", "applyItemName");
        nextBundle.putString("resultkey3", "applyDate");
        nextBundle.putString("resultkey4", "customNo");
        nextBundle.putString("resultkey5", "customName");
        nextBundle.putString("resultkey6", "customAddr");
        nextBundle.putString("resultkey7", "payProofMonth");
        nextBundle.putInt("resultCount", 7);


        ArrayList<String> greenTextList = new ArrayList<>();
        // greenTextList names the value6 and resultkey7 entries, the month fields, and is passed
        // in the bundle for the confirm activity.
        greenTextList.add("value6");
        greenTextList.add("resultkey7");
        nextBundle.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(this, (Class) ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(nextBundle);
        startActivity(intent);
    }

}
