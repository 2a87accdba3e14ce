/*
 * Runs the second step of a change of electricity account name, where the applicant proves
 * identity either by uploading front and back ID photos (tab 0) or by verifying in an external
 * certificate app (tab 1), then ticks the consent box and moves on to a confirm screen. Photos are
 * taken by camera or picked from the gallery, scaled to 1000x1000, size-checked and kept as base64
 * in image1Data or image2Data, chosen by photoTarget. Verification posts to the server for an
 * spTicket, opens the app, and accepts the result in onNewIntent only when the returned ticket
 * matches. submitApplication validates the chosen tab, builds the request map, and
 * openConfirmActivity hands it to ApplyFun1ConfirmV3Activity with display labels.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import androidx.core.app.ActivityCompat;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

/**
 * Every button wired in initViews shares this class's onClick, which dispatches on the view id, so
 * a new button needs both a setOnClickListener call and a case there.
 */
public class ApplyFun1Step2V3Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the ACTION_PICK gallery chooser. onActivityResult routes on it, so it must
     * stay different from captureRequestCode (100).
     */
    public static int pickRequestCode = 1000;

    public static final String logTag = ApplyFun1Step2V3Activity.class.getSimpleName();
    public ImageView backButton;
    public LinearLayout sendButton;
    public ImageView scanButton;
    public GlobalVariable globalVariable;


    public EditText idEditText;
    public CheckBox agreeCheckBox;
    public TextView custNameView;
    public TextView custAddrView;
    public TextView customNoView;
    public TextView nicknameView;
    public LinearLayout closeButton;

    public static int captureRequestCode = 100;
    public LinearLayout photo1Button;
    public LinearLayout photo2Button;

    /**
     * Shown while the verification request runs. It is dismissed in both callbacks of
     * startFidoVerify's handler, including after a failed parse.
     */
    public Dialog loadingDialog;
    /**
     * Path of the most recent capture or pick, overwritten each time. The stored file extension is
     * cut from it.
     */
    public String imagePath = "";
    public String extraText = "";

    /**
     * Bounds passed to ImageTool.getBitmapByViewSize; every capture and pick is scaled within
     * 1000x1000 before any check.
     */
    public int maxImageWidth = 1000;
    public int maxImageHeight = 1000;
    /**
     * Despite the name, this is compared against InputValidator.getJpegSizeKb, so the limit is
     * 1000 KB. For example, a scaled image measuring 1200 is rejected, while one measuring 800 is
     * accepted.
     */
    public long maxImageBytes = 1000;

    /**
     * Serializable map from the previous step. It supplies the customer fields, the ID number and
     * the billing-address fields that submitApplication copies into the request.
     */
    public HashMap params;
    /**
     * Incoming extras, kept because openConfirmActivity reads value7 and value10 from them and
     * startFidoVerify reads customNo.
     */
    public Bundle extras;


    /**
     * Which photo slot the next capture or pick fills. onClick sets it before opening the picker:
     * 1 for photo1Button and image1Data, 2 for photo2Button and image2Data.
     */
    public int photoTarget = 1;
    /**
     * Base64 of the scaled bitmap for each slot. An empty string means no photo yet, which
     * submitApplication rejects on tab 0.
     */
    public String image1Data = "";
    public String image2Data = "";
    public String image1Ext = "";
    public String image2Ext = "";
    public View photoZone;
    public View fidoZone;

    /**
     * Ticket returned by the server in startFidoVerify. handleFidoResult accepts a verification
     * only if the returned sp_ticket equals it.
     */
    public String spTicket;
    /**
     * Sent as transactionId in the request map only when verified is true.
     */
    public String transactionId;
    /**
     * 0 means the photo tab and 1 means the verification tab. submitApplication runs different
     * checks for each.
     */
    public int selectedTab = 0;

    public FrameLayout tab1Button;
    public FrameLayout tab2Button;
    public TextView tab1TextView;
    public TextView tab2TextView;
    public ImageView tab1Icon, tab2Icon;
    public View tabBg1, tabBg2;
    public TextInputLayout idInputLayout;
    /**
     * Set to true only in handleFidoResult and reset in startFidoVerify. While it is true, onClick
     * ignores taps on the photo tab.
     */
    public Boolean verified = false;
    /**
     * Registered in onCreate, as registerForActivityResult requires before the activity starts. It
     * is launched only when useDocumentPicker is true.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher;
    /**
     * Selects the gallery route in showPhotoPickerDialog: true uses pickImageLauncher, false uses
     * ACTION_PICK with a storage permission check.
     */
    public boolean useDocumentPicker = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();
        // Without extras there are no params, so the screen shows an error and stops before
        // setContentView and before registering the launcher. globalVariable is still set here
        // because onResume uses it.
        if (extras == null) {
            globalVariable = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
            return;
        }

        setContentView(R.layout.activity_apply_fun1_step2_v3);

        // params must be set before initViews, which reads customer fields and idNumber from it.
        params = (HashMap) extras.getSerializable("params");
        String applyTel = (String) this.params.get("useTo");

        String applyPhone = this.extras.getString("value7");
        this.initViews();

        // PickVisualMedia delivers a null Uri when the user cancels, so nothing changes then. The
        // steps below mirror the pickRequestCode branch of onActivityResult.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {

            @Override
            public void onActivityResult(Uri uri) {
                if (uri != null) {
                    // The single uri goes in as a one-element array, and the first returned File
                    // is used as the image source.
                    File newFile = UriTool.getFilesFromUris(ApplyFun1Step2V3Activity.this, new Uri[]{uri}, true)[0];
                    imagePath = newFile.getPath();
                    long imgSize1 = new File(imagePath).length();
                    // The bitmap is decoded scaled to fit maxImageWidth by maxImageHeight. Both
                    // checks and the stored data use this scaled copy.
                    Bitmap bmp = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);

                    // Both the value here and sizeAfterScale measure the scaled bitmap, not the
                    // file on disk. The limit applies to its JPEG size in KB.
                    imgSize1 = InputValidator.getJpegSizeKb(bmp);

                    long sizeAfterScale = InputValidator.getJpegSizeKb(bmp);

                    if (sizeAfterScale == 0) {

                        Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Returning here leaves the slot's earlier data, extension and thumbnail
                        // in place.
                        return;
                    }
                    // The limit is compared against the scaled bitmap's JPEG size in KB, not the
                    // file on disk.
                    if (sizeAfterScale > maxImageBytes) {

                        Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        return;
                    }

                    try {
                        // The result is discarded, but if the path has no dot, lastIndexOf gives
                        // -1 and this throws. The catch then skips the extension update, so the
                        // slot keeps its previous extension.
                        imagePath.substring(imagePath.lastIndexOf("."));
                        // For example, ".../photo.png" gives "png".
                        String imageExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                        if (photoTarget == 1) {
                            image1Ext = imageExt;
                        } else if (photoTarget == 2) {
                            image2Ext = imageExt;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The thumbnail on the tapped button is replaced by the scaled bitmap, so the
                    // user sees which slot was filled.
                    if (photoTarget == 1) {
                        image1Data = ImageTool.encodeTobase64(bmp);
                        photo1Button.setBackground(new BitmapDrawable(bmp));
                    } else if (photoTarget == 2) {
                        image2Data = ImageTool.encodeTobase64(bmp);
                        photo2Button.setBackground(new BitmapDrawable(bmp));
                    }
                    Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume and relies on globalVariable, which onCreate assigns on both of its
        // paths.
        globalVariable.finishableActivitiesV.add(this);
    }


    /**
     * Binds views and listeners and fills the customer fields from params. It must run after
     * setContentView and after params is read.
     */
    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        this.loadingDialog = globalVariable.createProgressDialog(this, this.loadingDialog);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        agreeCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        String noteXText = getResources().getString(R.string.apply_fun1_note2_v2);
        String targetText = "同意宏遠能源得提供本人申請資料予原用戶";

        // The note resource must contain targetText. Otherwise p1 is -1 and setSpan throws. The
        // span length of 19 equals targetText's length, so the green underline covers exactly that
        // phrase.
        int p1 = noteXText.indexOf(targetText);
        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append(noteXText);
        spb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), p1, p1 + 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.setSpan(new UnderlineSpan(), p1, p1 + 19, 0);

        SpannableString ss1 = new SpannableString(spb);
        agreeCheckBox.setText(ss1);

        this.scanButton = (ImageView) findViewById(R.id.scan_btn);
        this.scanButton.setOnClickListener(this);

        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);

        this.closeButton = (LinearLayout) findViewById(R.id.close_btn);
        this.closeButton.setOnClickListener(this);
        this.sendButton = (LinearLayout) findViewById(R.id.send_btn);
        this.sendButton.setOnClickListener(this);

        this.photo1Button = (LinearLayout) findViewById(R.id.photo1_btn);
        this.photo1Button.setOnClickListener(this);
        this.photo2Button = (LinearLayout) findViewById(R.id.photo2_btn);
        this.photo2Button.setOnClickListener(this);


        // Fills note1_textView and the following views with numbered entries from the string
        // array.
        setNoteTexts(R.array.apply_fun1_note3);

        this.customNoView = (TextView) findViewById(R.id.customNo_textView);
        this.custAddrView = (TextView) findViewById(R.id.custAddr_textView);
        this.custNameView = (TextView) findViewById(R.id.custName_textView);
        this.nicknameView = (TextView) findViewById(R.id.nickname_textView);

        this.customNoView.setText((CharSequence) this.params.get("customNo"));
        this.custNameView.setText((CharSequence) this.params.get("customName"));
        this.custAddrView.setText((CharSequence) this.params.get("customAddr"));


        // The name and address views are masked after their text is set, while the customer number
        // stays as given.
        globalVariable.maskMiddleTextView(this.custNameView);
        globalVariable.maskTextViewValue(this.custAddrView);

        tab1Button = (FrameLayout) findViewById(R.id.tab_btn1);
        tab1Button.setOnClickListener(this);
        tab2Button = (FrameLayout) findViewById(R.id.tab_btn2);
        tab2Button.setOnClickListener(this);

        tab1Icon = (ImageView) findViewById(R.id.tab_icon1);
        tab2Icon = (ImageView) findViewById(R.id.tab_icon2);

        tabBg1 = (View) findViewById(R.id.tab_bg1);
        tabBg2 = (View) findViewById(R.id.tab_bg2);
        tab1TextView = (TextView) findViewById(R.id.tab_textView1);
        tab2TextView = (TextView) findViewById(R.id.tab_textView2);

        idInputLayout = (TextInputLayout) findViewById(R.id.til_id);
        // The clear icon lets the field be emptied, although the field is disabled below.
        idInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        photoZone = (View) findViewById(R.id.photo_zone);
        fidoZone = (View) findViewById(R.id.fido_zone);

        View fidoButton = (View) findViewById(R.id.fido_btn);
        fidoButton.setOnClickListener(this);

        idEditText = (EditText) findViewById(R.id.id_editText);

        // The ID number comes from the previous step and can't be edited here. startFidoVerify and
        // submitApplication still validate it.
        idEditText.setText((CharSequence) params.get("idNumber"));
        idEditText.setEnabled(false);


        this.setupFidoNoteText();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Results from the verification app arrive here as a new Intent. handleFidoResult is
        // called only from this method.
        super.onNewIntent(intent);

        if (intent != null) {
            handleFidoResult(intent);
        }
    }

    /**
     * Checks that an app can handle the verification deep link, validates the ID number, asks the
     * server for a ticket, then opens the app with that ticket. The app's answer comes back
     * through onNewIntent.
     */
    private void startFidoVerify() {
        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        ComponentName cn = intent1.resolveActivity(getPackageManager());
        if (cn != null) {
            // matches("") is true only for an empty string, so a value of only spaces passes on to
            // the ID check.
            if (idEditText.getText().toString().matches("")) {
                globalVariable.showInputErrorWithFocus(idInputLayout, "身分證字號不可為空");
                return;
            }

            if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(idInputLayout, "身分證檢核錯誤");
                return;
            }

            this.loadingDialog.show();

            HashMap fidoParams = new HashMap();
            // The same preference value is sent as phoneNo in submitApplication.
            fidoParams.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            fidoParams.put("idNumber", idEditText.getText().toString());
            fidoParams.put("applTp", "J1");
            // The customer number comes from the incoming extras, not from params as in
            // submitApplication.
            fidoParams.put("custNo", extras.getString("customNo"));

            // Clearing these means a late return carrying an older ticket can't match, and any
            // earlier success must be repeated.
            spTicket = null;
            transactionId = "";
            verified = false;

            RequestTask retrieveFidoApi = new RequestTask();
            RequestTaskHandler retrieveFidoCallback = new RequestTaskHandler() {

                @Override
                public void onPostExecute(Map resultMap) {
                    try {
                        // code 1 means success. A missing code or data map throws inside the try
                        // and is swallowed, and the dialog is still dismissed below.
                        if ((Integer) resultMap.get("code") == 1) {
                            // The ticket is stored before the URI is built, because the URI reads
                            // it back through getSpTicket and handleFidoResult compares against
                            // it.
                            setSpTicket(ApplyFun1Step2V3Activity.this, (String) ((Map) resultMap.get("data")).get("spTicket"));
                            setTransactionId(ApplyFun1Step2V3Activity.this, (String) ((Map) resultMap.get("data")).get("transactionId"));
                            String rtnUrl = (String) ((Map) resultMap.get("data")).get("rtnUrl");
                            String rtnVal = (String) ((Map) resultMap.get("data")).get("rtnVal");

                            // The server's values are appended as they come, with an empty token
                            // parameter.
                            String fidoURI = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + getSpTicket(ApplyFun1Step2V3Activity.this) + "&rtn_url=" + rtnUrl + "&rtn_val=" + rtnVal;
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fidoURI));
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                showFidoNoteDialog();
                            }
                        } else {
                            globalVariable.showSimpleErrorDialog(ApplyFun1Step2V3Activity.this, resultMap.get("message").toString());
                        }
                    } catch (Exception ex) {
                        // A response without the expected fields is ignored.
                    }
                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map errorMap) {
                    loadingDialog.dismiss();
                }
            };


            // Arguments in order: HTTP method, API path, stored access token, body, context and
            // callback.
            retrieveFidoApi.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token", this), fidoParams, getApplicationContext(), retrieveFidoCallback);
        } else {
            // intent不能找到app的情況
            showFidoNoteDialog();
        }
    }

    /**
     * Handles two request codes. The camera writes to a fixed file, and the gallery returns a
     * content uri. Both end by storing base64 data and a thumbnail for photoTarget.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == captureRequestCode) {
            if (resultCode == RESULT_OK) {
                // Same fixed file that showPhotoPickerDialog passed to the camera through
                // FileProvider, so the extension here is always "jpg".
                imagePath = getFilesDir().getAbsolutePath() + "/image_upload.jpg";

                File imgFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                long imgSize1 = new File(imagePath).length();
                Bitmap bmp = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);

                imgSize1 = InputValidator.getJpegSizeKb(bmp);

                long sizeAfterScale = InputValidator.getJpegSizeKb(bmp);

                // As in the pick paths, a zero size is treated as a failed decode, so an empty or
                // undecodable capture is rejected before the size limit.
                if (sizeAfterScale == 0) {

                    Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }
                if (sizeAfterScale > maxImageBytes) {

                    Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                // Rotation runs after the size checks, so the checked size is of the unrotated
                // bitmap. Orientations other than 90, 180 and 270 leave the bitmap as it is.
                try {
                    ExifInterface ei = new ExifInterface(imgFile.getPath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bmp = ImageTool.rotateImage(bmp, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bmp = ImageTool.rotateImage(bmp, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bmp = ImageTool.rotateImage(bmp, 270);
                            break;
                    }

                    imagePath.substring(imagePath.lastIndexOf("."));
                    String imageExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                    if (photoTarget == 1) {
                        image1Ext = imageExt;
                    } else if (photoTarget == 2) {
                        image2Ext = imageExt;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Unlike the pick paths, every target other than 1 goes to slot 2 here.
                if (photoTarget == 1) {
                    image1Data = ImageTool.encodeTobase64(bmp);
                    photo1Button.setBackground(new BitmapDrawable(bmp));
                } else {
                    image2Data = ImageTool.encodeTobase64(bmp);
                    photo2Button.setBackground(new BitmapDrawable(bmp));
                }
                Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == pickRequestCode) {
            if (resultCode == RESULT_OK) {
                // Gallery route taken when useDocumentPicker is false. It follows the same steps
                // as the pickImageLauncher callback.
                Uri uri = data.getData();
                if (uri != null) {
                    File newFile = UriTool.getFilesFromUris(this, new Uri[]{uri}, true)[0];
                    imagePath = newFile.getPath();
                    long imgSize1 = new File(imagePath).length();
                    Bitmap bmp = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);

                    imgSize1 = InputValidator.getJpegSizeKb(bmp);

                    long sizeAfterScale = InputValidator.getJpegSizeKb(bmp);

                    if (sizeAfterScale == 0) {

                        Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        return;
                    }
                    if (sizeAfterScale > maxImageBytes) {

                        Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        return;
                    }

                    try {
                        imagePath.substring(imagePath.lastIndexOf("."));
                        String imageExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                        if (photoTarget == 1) {
                            image1Ext = imageExt;
                        } else if (photoTarget == 2) {
                            image2Ext = imageExt;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (photoTarget == 1) {
                        image1Data = ImageTool.encodeTobase64(bmp);
                        photo1Button.setBackground(new BitmapDrawable(bmp));
                    } else if (photoTarget == 2) {
                        image2Data = ImageTool.encodeTobase64(bmp);
                        photo2Button.setBackground(new BitmapDrawable(bmp));
                    }
                    Toast toast = Toast.makeText(ApplyFun1Step2V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_btn:
                // "J1" matches the applTp that startFidoVerify sends for this application.
                openApplyNote("J1", "變更用電戶名");
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.fido_btn:
                startFidoVerify();
                break;
            case R.id.send_btn:
                submitApplication();
                break;
            case R.id.tab_btn1:
                // Once verification succeeds, the photo tab stays locked, so the form remains on
                // the verification route.
                if (verified) {
                    return;
                }

                // Tab 0 shows photoZone and hides fidoZone. Tab 1 does the reverse. The text
                // colours, backgrounds and icons swap with them.
                selectedTab = 0;
                tab1TextView.setTextColor(getResources().getColor(R.color.text_dark));
                tab2TextView.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab1Icon.setVisibility(View.VISIBLE);
                tab2Icon.setVisibility(View.INVISIBLE);
                photoZone.setVisibility(View.VISIBLE);
                fidoZone.setVisibility(View.GONE);
                break;
            // There is no verified guard here, so the verification tab can always be chosen.
            case R.id.tab_btn2:
                selectedTab = 1;
                tab2TextView.setTextColor(getResources().getColor(R.color.text_dark));
                tab1TextView.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab2Icon.setVisibility(View.VISIBLE);
                tab1Icon.setVisibility(View.INVISIBLE);
                photoZone.setVisibility(View.GONE);
                fidoZone.setVisibility(View.VISIBLE);
                break;
            case R.id.photo1_btn:
                // photoTarget is set before the dialog opens, because the camera and pick results
                // read it when they return.
                photoTarget = 1;
                showPhotoPickerDialog();
                break;
            case R.id.photo2_btn:
                photoTarget = 2;
                showPhotoPickerDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Checks depend on the tab: tab 0 needs both photos, tab 1 needs a valid ID number and a
     * successful verification, and both need the consent box. Only then is the request map built
     * and passed to openConfirmActivity.
     */
    private void submitApplication() {
        if (selectedTab == 0) {
            if (image1Data.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證明文件正面不可為空");
                return;
            }
            if (image2Data.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證明文件反面不可為空");
                return;
            }
        }
        if (selectedTab == 1) {
            if (idEditText.getText().toString().matches("")) {
                globalVariable.showInputErrorWithFocus(idInputLayout, "身分證字號不可為空");
                return;
            }

            if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(idInputLayout, "身分證檢核錯誤");
                return;
            }

            if (!verified) {
                globalVariable.showSimpleErrorDialog(this, "請執行認證功能");
                return;
            }
        }
        if (!agreeCheckBox.isChecked()) {
            globalVariable.showSimpleErrorDialog(this, "尚未勾選承諾事項");
            return;
        }

        HashMap map = new HashMap();
        map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        map.put("deviceId", globalVariable.getAndroidId());
        map.put("customNo", (String) this.params.get("customNo"));
        map.put("customName", (String) this.params.get("customName"));
        map.put("customAddr", (String) this.params.get("customAddr"));
        map.put("applyUserType", "N");

        map.put("applyName", "");
        map.put("newCustomName", (String) this.params.get("newCustomName"));
        // Optional keys default to an empty string when params lacks them, while the other keys
        // are copied even if they are null.
        map.put("applyTel", this.params.containsKey("applyTel") ? (String) this.params.get("applyTel") : "");
        map.put("applyPhone", (String) this.params.get("applyPhone"));
        map.put("addressType", (String) this.params.get("addressType"));
        map.put("addressType", (String) this.params.get("addressType"));
        if (verified) {
            map.put("transactionId", transactionId);
        }

        // The seven new billing-address fields are sent only when addressType is "2".
        if ("2".equals(this.params.get("addressType"))) {
            map.put("newBillCity", (String) this.params.get("newBillCity"));
            map.put("newBillCounty", (String) this.params.get("newBillCounty"));
            map.put("newBillRoad", (String) this.params.get("newBillRoad"));
            map.put("newBillNumber", (String) this.params.get("newBillNumber"));
            map.put("newBillCityId", (String) this.params.get("newBillCityId"));
            map.put("newBillCountyId", (String) this.params.get("newBillCountyId"));
            map.put("newBillRoadId", (String) this.params.get("newBillRoadId"));
        }
        map.put("idNumber", (String) this.params.get("idNumber"));
        map.put("contactTelDay", this.params.containsKey("contactTelDay") ? (String) this.params.get("contactTelDay") : "");
        map.put("contactTelNight", this.params.containsKey("contactTelNight") ? (String) this.params.get("contactTelNight") : "");
        map.put("email", (String) this.params.get("email"));
        map.put("useTo", (String) this.params.get("useTo"));
        map.put("payByBank", (String) this.params.get("payByBank"));
        map.put("payByBankItem", (String) this.params.get("payByBankItem"));

        // Both images are always included. On the verification tab they may be empty strings.
        map.put("image1", image1Data);
        map.put("imageExt1", image1Ext);
        map.put("image2", image2Data);
        map.put("imageExt2", image2Ext);

        openConfirmActivity(map);
    }

    /**
     * Pairs titleN with valueN for the confirm rows, and resultTitleN with resultkeyN for the
     * result rows. confirmCount and resultCount must match the number of pairs put here.
     */
    public void openConfirmActivity(HashMap params) {
        Bundle extras = new Bundle();
        // The full request map goes through ExtendedDataHolder under this key, not through the Intent.
        // Base64 image data can be large for a Bundle, and the confirm screen must read it back
        // from the cache with the same key.
        ExtendedDataHolder.getInstance(this).putExtra("changeCustomerName", params);
        extras.putString("apiName", "applyCase/changeCustomerName");
        extras.putString("customNo", (String) params.get("customNo"));
        extras.putString("customAddr", (String) params.get("customAddr"));
        extras.putString("customName", (String) params.get("customName"));
        extras.putString("title1", "申請項目");
        extras.putString("title2", "電號");
        extras.putString("title3", "用電戶名");
        extras.putString("title4", "用電地址");
        extras.putString("title5", "身分證字號");
        extras.putString("title6", "新用電戶名");
        extras.putString("title7", "電費帳單\n郵寄地址");
        extras.putString("title8", "行動電話");
        extras.putString("title9", "用電用途");
        extras.putString("title10", "用戶聲明");

        extras.putString("value1", "用電戶名變更");
        extras.putString("value2", InputValidator.formatBarcode((String) params.get("customNo")));
        extras.putString("value3", (String) params.get("customName"));
        extras.putString("value4", (String) params.get("customAddr"));
        extras.putString("value5", (String) params.get("idNumber"));
        extras.putString("value6", (String) params.get("newCustomName"));
        // value7 is not in the request map. It is passed on unchanged from this screen's own
        // extras.
        extras.putString("value7", this.extras.getString("value7"));
        extras.putString("value8", (String) params.get("applyPhone"));
        extras.putString("value9", (String) params.get("useTo"));
        // value10 is optional. With it there are 10 confirm rows, and without it confirmCount is
        // 9, so the confirm screen stops at value9.
        if (this.extras.containsKey("value10")) {
            extras.putString("value10", this.extras.getString("value10"));
            extras.putInt("confirmCount", 10);
        } else {
            extras.putInt("confirmCount", 9);
        }


        extras.putString("resultTitle1", "受理號碼");
        extras.putString("resultTitle2", "申請項目");
        extras.putString("resultTitle3", "申請日期");
        extras.putString("resultTitle4", "電號");
        extras.putString("resultTitle5", "用電戶名");
        extras.putString("resultTitle6", "用電地址");
        extras.putString("resultTitle7", "變更後用\n電戶名");
        extras.putString("resultTitle8", "帳單地址");


        extras.putString("resultkey1", "applNo");
        extras.putString("resultkey2", "applyItemName");
        extras.putString("resultkey3", "applyDate");
        extras.putString("resultkey4", "customNo");
        extras.putString("resultkey5", "customName");
        extras.putString("resultkey6", "customAddr");
        extras.putString("resultkey7", "newCustomName");
        extras.putString("resultkey8", "billAddrText");
        // Eight resultTitle and resultkey pairs are put above, which matches this count.
        extras.putInt("resultCount", 8);

        // The list names one value key and one result key, which are passed to the confirm screen
        // as greenTextList.
        ArrayList<String> greenTextList = new ArrayList<>();
        greenTextList.add("value6");
        greenTextList.add("resultkey8");
        extras.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(extras);

        startActivity(intent);
    }

    /**
     * Reads the verification app's return uri. Only this method sets verified to true.
     */
    private void handleFidoResult(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null) {
            String query = uri.getQuery();

            String errorCode = uri.getQueryParameter("error_code");
            String errorMessage = uri.getQueryParameter("error_message");
            String spTicket = uri.getQueryParameter("sp_ticket");
            String rtnVal = uri.getQueryParameter("rtn_val");

            // Success needs a returned ticket equal to the one from startFidoVerify and an
            // error_code of "0". A return with a stale ticket, or one arriving when no ticket was
            // requested, fails.
            if (spTicket != null && spTicket.equals(this.spTicket) && "0".equals(errorCode)) {
                verified = true;
                // The success message is shown through the same dialog helper used for errors.
                globalVariable.showSimpleErrorDialog(ApplyFun1Step2V3Activity.this, "取得行動自然人憑證授權碼成功");
            } else {
                globalVariable.showSimpleErrorDialog(ApplyFun1Step2V3Activity.this, "認證失敗");
            }
        }
    }

    /**
     * Makes part of the note clickable to open a web page. LinkMovementMethod is needed, or the
     * ClickableSpan would not receive taps.
     */
    private void setupFidoNoteText() {
        TextView noteTextView = (TextView) findViewById(R.id.fido_noteTextView);
        SpannableStringBuilder spb = new SpannableStringBuilder();

        String noteText1 = "如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。";
        spb.append(noteText1);

        spb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The super call keeps the default link underline, and only the colour is
                // replaced.
                super.updateDrawState(ds);

                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 33, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        noteTextView.setText(spb);
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * For each array entry at index i, looks up the view named "note(i+1)_textView" and numbers it
     * with OrderSpan. For example, three entries fill note1 to note3. The layout must have a view
     * for each entry, or findViewById returns null.
     */
    private void setNoteTexts(int resId) {
        String[] noteList = getResources().getStringArray(resId);

        CharSequence text;
        for (int idx = 0; idx < noteList.length; idx++) {
            TextView noteTextView = (TextView) findViewById(getResources().getIdentifier("note" + (idx + 1) + "_textView", "id", getPackageName()));
            text = noteList[idx];
            OrderSpan noteSpan = new OrderSpan(idx + 1);
            SpannableString spannableNote = new SpannableString(text);
            spannableNote.setSpan(noteSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            noteTextView.setText(spannableNote);
        }
    }

    private void showPhotoPickerDialog() {
        // Without a camera, the dialog is not offered at all, including its gallery option.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            globalVariable.showSimpleErrorDialog(ApplyFun1Step2V3Activity.this, "無法使用此功能");
            return;
        }
        if (this.globalVariable.hasCameraPermission()) {
            // 相機權限已允許
            final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_photo_dialog_v3);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            // The dialog width is the display width minus 40dp.
            window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

            FrameLayout photoBtn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
            FrameLayout photoBtn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancelButton = (FrameLayout) dialog.findViewById(R.id.cancel_button);

            photoBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // create a File object for the output file

                    File photoFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");

                    try {
                        // An existing file is replaced with an empty one so the camera writes into
                        // a fresh file. If no file exists, none is created here.
                        if (photoFile.exists()) {
                            photoFile.delete();
                            photoFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws.
                    Uri photoUri = FileProvider.getUriForFile(ApplyFun1Step2V3Activity.this, getPackageName() + ".fileprovider", photoFile);
                    // create an intent to launch the camera
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // resolve the intent and grant permission to any app that can handle it

                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Every app that can handle the capture intent gets read and write access,
                    // because the camera writes through EXTRA_OUTPUT.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // launch the intent and wait for the result
                    startActivityForResult(intent, captureRequestCode);
                }
            });

            photoBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Two gallery routes. The photo picker needs no storage permission, while
                    // ACTION_PICK is used only after that permission is granted.
                    if (useDocumentPicker) {
                        pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                    } else {
                        if (globalVariable.hasStoragePermission()) {
                            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                            PackageManager pm = getPackageManager();
                            Intent intentCheck = new Intent(Intent.ACTION_PICK, uri);
                            intentCheck.setType("image/*");
                            List<ResolveInfo> list = pm.queryIntentActivities(intentCheck, PackageManager.GET_ACTIVITIES);
                            // When no app can handle ACTION_PICK, the tap does nothing.
                            if (list.size() > 0) { //有一個或多個app可以開啟
                                Intent intent = new Intent(Intent.ACTION_PICK, uri);
                                intent.setType("image/*");
                                Intent chooser = Intent.createChooser(intent, "選取照片");
                                startActivityForResult(chooser, pickRequestCode);
                            }
                        } else {
                            String permissionName = "";
                            // From Android 13 (TIRAMISU), image reads need READ_MEDIA_IMAGES.
                            // Earlier versions use READ_EXTERNAL_STORAGE. The request uses code 2,
                            // while the camera request uses 1.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                permissionName = Manifest.permission.READ_MEDIA_IMAGES;
                            } else {
                                permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
                            }
                            ActivityCompat.requestPermissions(ApplyFun1Step2V3Activity.this, new String[]{permissionName}, 2);
                        }
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                photoBtn1.setVisibility(View.GONE);
            }

        } else {
            //未取得相機使用權限
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Tells the user the verification app is needed. OK opens the store page, and Cancel falls
     * back to the photo tab. startFidoVerify calls it when the app can't be resolved or launched.
     */
    private void showFidoNoteDialog() {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();

        View view = this.getLayoutInflater().inflate(R.layout.layout_fido_note_dialog_v3, null);

        // The window content is set after show(), so the inflated layout replaces the builder's
        // default content.
        dialog.getWindow().setContentView(view);

        TextView titleView = (TextView) view.findViewById(R.id.title_textView);
        TextView msgView = (TextView) view.findViewById(R.id.msg_textView);
        TextView msgNoteTextView1 = (TextView) view.findViewById(R.id.note1_textView);
        TextView msgNoteTextView2 = (TextView) view.findViewById(R.id.note2_textView);

        SpannableStringBuilder spb1 = new SpannableStringBuilder();
        String text1 = "本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。";
        spb1.append(text1);

        // Each note gets an OrderSpan number, 1 and 2, with 10dp converted to pixels. The second
        // note is coloured green in full.
        spb1.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10.0F)), 0, 52, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spb1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), 4, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgNoteTextView1.setText(new SpannableString(spb1));

        SpannableStringBuilder spb2 = new SpannableStringBuilder();
        String text2 = "如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。";
        spb2.append(text2);

        spb2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10.0F)), 0, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spb2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), 0, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        msgNoteTextView2.setText(new SpannableString(spb2));

        LinearLayout okButton = (LinearLayout) view.findViewById(R.id.ok_btn);
        LinearLayout cancelButton = (LinearLayout) view.findViewById(R.id.close_btn);
        TextView cancelTextView = (TextView) view.findViewById(R.id.close_textView);
        TextView okTextView = (TextView) view.findViewById(R.id.ok_textView);
        okTextView.setText("確定");
        cancelTextView.setText(getResources().getString(R.string.dialog_btn_cancel));

        cancelButton.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                String appPackage = "tw.gov.moi.tfido";
                Intent appIntent = new Intent(Intent.ACTION_VIEW);
                // The store page opens with SINGLE_TOP and CLEAR_TOP added to the view intent.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appIntent.setData(Uri.parse("market://details?id=" + appPackage));
                startActivity(appIntent);

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // performClick runs the tab_btn1 branch of onClick, so the verified guard applies
                // there too.
                tab1Button.performClick();
            }
        });
    }

    /**
     * Static accessors that take the activity explicitly and read or write its fields directly.
     */
    public static int getPickRequestCode() {
        return pickRequestCode;
    }

    public static int getCaptureRequestCode() {
        return captureRequestCode;
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * The returned value is in KB, as compared against getJpegSizeKb.
     */
    public static long getMaxImageBytes(ApplyFun1Step2V3Activity activity) {
        return activity.maxImageBytes;
    }

    public static int getMaxImageHeight(ApplyFun1Step2V3Activity activity) {
        return activity.maxImageHeight;
    }

    public static int getMaxImageWidth(ApplyFun1Step2V3Activity activity) {
        return activity.maxImageWidth;
    }

    public static String getImage1Data(ApplyFun1Step2V3Activity activity) {
        return activity.image1Data;
    }

    public static String getImage2Data(ApplyFun1Step2V3Activity activity) {
        return activity.image2Data;
    }

    public static String getImagePath(ApplyFun1Step2V3Activity activity) {
        return activity.imagePath;
    }

    public static void setImage1Data(ApplyFun1Step2V3Activity activity, String image1Data) {
        activity.image1Data = image1Data;
    }

    public static void setImage2Data(ApplyFun1Step2V3Activity activity, String image2Data) {
        activity.image2Data = image2Data;
    }

    public static void setImagePath(ApplyFun1Step2V3Activity activity, String imagePath) {
        activity.imagePath = imagePath;
    }

    public static void setImage1Ext(ApplyFun1Step2V3Activity activity, String image1Ext) {
        activity.image1Ext = image1Ext;
    }

    public static void setImage2Ext(ApplyFun1Step2V3Activity activity, String image2Ext) {
        activity.image2Ext = image2Ext;
    }

    public static String getSpTicket(ApplyFun1Step2V3Activity activity) {
        return activity.spTicket;
    }

    /**
     * Used by the verification callback. The stored value is what handleFidoResult compares the
     * returned sp_ticket against.
     */
    public static void setSpTicket(ApplyFun1Step2V3Activity activity, String spTicket) {
        activity.spTicket = spTicket;
    }

    /**
     * Used by the verification callback. submitApplication sends the stored value only after a
     * successful verification.
     */
    public static void setTransactionId(ApplyFun1Step2V3Activity activity, String transactionId) {
        activity.transactionId = transactionId;
    }

    public static void showFidoNote(ApplyFun1Step2V3Activity activity) {
        activity.showFidoNoteDialog();
    }

}
