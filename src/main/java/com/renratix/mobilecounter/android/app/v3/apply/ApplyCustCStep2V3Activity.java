/*
 * Runs the second step of an application, where the applicant proves identity either by uploading
 * front and back photos of an ID document (tab 0) or by a biometric check in an external
 * certificate app (tab 1). onCreate builds the views and reads the member record from
 * ExtendedDataHolder. Photo taps go through showPhotoPicker to the camera or gallery, and
 * onActivityResult scales, checks, rotates and Base64-encodes the image into image1Data or
 * image2Data for the slot chosen by photoIndex. On tab 1, startFidoSign asks the server for a
 * ticket and opens the external app by deep link; its redirect back arrives in onNewIntent, where
 * handleFidoCallback sets fidoVerified only when the returned ticket matches spTicket and the
 * error code is "0". The send button checks the chosen tab's inputs and the agreement box, then
 * submitApplication merges photos, name and transactionId into the stored request map and
 * submitVerify posts it, opening step 3 with the server's reply on success.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * 申辦 Step2：上傳證件或行動自然人憑證認證
 */
@SuppressWarnings( "deprecation" )
public class ApplyCustCStep2V3Activity extends BaseActivity implements OnClickListener {
    
    //region: 常數
    public static final String TAG = ApplyCustCStep2V3Activity.class.getSimpleName();
    /**
     * Request codes that onActivityResult compares against to tell a camera capture (100) from a
     * gallery pick (1000); the static getters below return them.
     */
    public static int CAMERA_REQUEST_CODE = 100;
    public static int GALLERY_REQUEST_CODE = 1000;
    public static int getCameraRequestCode() {return CAMERA_REQUEST_CODE;}
    public static String getTag() {return TAG;}
    public static int getGalleryRequestCode() {return GALLERY_REQUEST_CODE;}
    
    //endregion
    
    //region: 自定義變數
    public int photoIndex = 1; //重設與選取相片用
    /**
     * Absolute path of the last captured or picked image file; onActivityResult loads the image
     * and takes its extension from this path.
     */
    public String imagePath = ""; //選取的相片路徑
    public String lastImageName = "";
    /**
     * Bounds passed to ImageTool.getBitmapByViewSize when loading a chosen image, so camera and
     * gallery images are both scaled against 1000 by 1000 before the size check and encoding.
     */
    public int maxImageWidth = 1000;
    public int maxImageHeight = 1000;
    /**
     * Compared against InputValidator.getJpegSizeKb of the scaled bitmap; an image whose value
     * exceeds 1000 is rejected with a toast and not stored.
     */
    public long maxImageBytes = 1000;
    /**
     * Base64 text of the front (slot 1) and back (slot 2) images. An empty string means the slot
     * holds no image, which the send button rejects on tab 0 and which the remove button restores.
     */
    public String image1Data = ""; //影像1資料
    public String image2Data = ""; //影像2資料
    /**
     * Extensions taken from the text after the last dot of imagePath, e.g. "jpg" for a camera
     * capture; sent alongside the images as imageExt1 and imageExt2.
     */
    public String imageExt1 = ""; //影像1檔案類型
    public String imageExt2 = ""; //影像2檔案類型
    /**
     * Set to true only by handleFidoCallback, and reset by startFidoSign before each new request.
     * While true, tab 1 passes the send check and taps on the upload tab are ignored.
     */
    public Boolean fidoVerified = false; //行動自然人憑證生物辨識結果
    /**
     * Ticket returned by the sign request; null until that request succeeds, so a redirect can
     * only pass when its sp_ticket equals the ticket of the latest request.
     */
    public String spTicket; //行動自然人憑證生物辨識回傳Ticket
    /**
     * Returned together with the ticket by the sign request; added to the submitted map as
     * transactionId only when fidoVerified is true.
     */
    public String transactionId; //行動自然人憑證生物辨識回傳transactionId
    public String verifiedIdNumber; //生物辨識通過後的身分證字號
    //endregion
    
    //region: 自定義物件
    public GlobalVariable app;
    public Dialog progressDialog;
    
    public ImageView backButton;
    public FrameLayout sendButton;
    public LinearLayout photo1Button;
    public LinearLayout photo2Button;
    
    public FrameLayout tab1Button, tab2Button;
    public TextView tab1Text, tab2Text;
    public ImageView tab1Icon, tab2Icon;
    public View tab1Background, tab2Background;
    public CheckBox agreeCheckBox;
    
    public View photoZone, fidoZone;
    public TextInputLayout idInputLayout, nameInputLayout;
    public EditText idEditText, nameEditText;
    
    /**
     * Intent extras from the previous step; must carry "key" (which locates the request map in
     * dataStore) and "customNo", both read in submitApplication and startFidoSign.
     */
    public Bundle extras; // 上頁資料
    public ExtendedDataHolder dataStore; // 自訂檔案儲存
    /**
     * Member record from dataStore under "memberData"; initViews and startFidoSign read its
     * "username" and "idNumber", and onResume reloads it.
     */
    public Map memberData; // 會員資料
    /**
     * Decides which checks the send button runs and whether a reminder dialog comes before
     * submission.
     */
    public int selectedTab = 0; // 0 上傳證件身分證明 / 1 行動自然人憑證生物辨識認證
    //endregion
    
    //region: 網路API物件
    /**
     * 送出進行申辦資料檢核 (/applyCase/applyCustVerify)
     *
     * @param codeSet 申請基礎資訊
     */
    private void submitVerify(HashMap codeSet) {
        // 顯示處理中訊息
        progressDialog.show();

        // 送出並取得回應
        new RequestTask().execute("POST", "applyCase/applyCustVerify", app.getStringPreference("access_token", this), codeSet, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                // 無錯誤
                try {
                    // A code other than 1 is a server-side rejection whose message is shown as is;
                    // an absent or non-Integer code throws and lands in the catch, which shows the
                    // generic error title instead.
                    if (((Integer) ret.get("code")).intValue() != 1) {
                        // 有錯誤
                        app.showSimpleErrorDialog(ApplyCustCStep2V3Activity.this, ret.get("message").toString());
                    } else {
                        // 成功
                        Bundle bundle = new Bundle();
                        // The whole reply map travels to step 3 as a Serializable under "ret"; the
                        // cast relies on the reply being a HashMap.
                        bundle.putSerializable("ret", (HashMap) ret);

                        Intent intent = new Intent(ApplyCustCStep2V3Activity.this, ApplyCustCStep3V3Activity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // The user sees only the generic error title; the stack trace string is built
                    // but not shown.
                    app.showSimpleErrorDialog(ApplyCustCStep2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // 關閉處理中訊息
                progressDialog.dismiss();
            }

            // On login timeout this handler only closes the progress dialog and shows no message
            // of its own.
            @Override
            public void loginTimeOut(Map ret) {
                // 關閉處理中訊息
                progressDialog.dismiss();
            }
        });
    }
    
    //endregion
    
    //region: 輔助方法
    /**
     * 處理行動自然人憑證轉址回 APP 的驗證結果
     */
    private void handleFidoCallback(Intent intent) {
        // The redirect from the external app carries its result in query parameters; a new intent
        // with no data URI is ignored.
        Uri uri = intent.getData();
        Objects.toString(uri);
        if (uri != null) {
            String key = uri.getQuery();
            String value = uri.toString();
            String url = uri.toString();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            List<String> segs = uri.getPathSegments();
            // Success needs both error_code "0" and an sp_ticket equal to spTicket. Example: after
            // startFidoSign stored ticket "A", a redirect with sp_ticket=A&error_code=0 passes,
            // while sp_ticket=A&error_code=1, or a redirect with no sp_ticket, fails.
            String error_code = uri.getQueryParameter("error_code");
            String error_message = uri.getQueryParameter("error_message");
            String sp_ticket = uri.getQueryParameter("sp_ticket");
            String rtn_val = uri.getQueryParameter("rtn_val");
            
            //取回內政部代碼判別放行
            if (  sp_ticket != null
                && sp_ticket.equals(spTicket)
                && "0".equals(error_code)) {
                //辨識成功，鎖定身分證字號與姓名欄位
                fidoVerified = true;
                // The success message goes through showSimpleErrorDialog, the same dialog helper
                // used for errors.
                app.showSimpleErrorDialog(this, "取得行動自然人憑證授權碼成功");
                // The ID at the moment of success is kept, and both fields are disabled so the
                // name and ID sent later are the ones that were verified.
                verifiedIdNumber = idEditText.getText().toString();
                idEditText.setEnabled(false);
                nameEditText.setEnabled(false);
            } else {
                //辨識失敗
                app.showSimpleErrorDialog(this, "認證失敗");
            }
        }
    }

    /**
     * Must run after setContentView and after dataStore is set, since it looks up views and reads
     * memberData from dataStore; onCreate keeps that order.
     */
    private void initViews() {
        app = (GlobalVariable) getApplicationContext();                // 全域變數
        progressDialog = app.createProgressDialog(this, progressDialog);  // 建立 progressDialog
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        app.attachTouchListenerRecursive(rootLayout);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        memberData = (Map) dataStore.getExtra("memberData", this);

        //region: 綁定按鈕
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        sendButton = (FrameLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        photo1Button = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1Button.setOnClickListener(this);

        photo2Button = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2Button.setOnClickListener(this);
        //endregion

        //region: 身分證與姓名欄位
        idInputLayout = (TextInputLayout) findViewById(R.id.til_id);
        idInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        nameInputLayout = (TextInputLayout) findViewById(R.id.til_name);
        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        idEditText = (EditText) findViewById(R.id.id_editText);
        nameEditText = (EditText) findViewById(R.id.name_editText);

        // For an active member the ID and name are prefilled from memberData and the ID field's
        // clear icon is hidden; memberData must then hold non-null "idNumber" and "username", or
        // toString throws.
        if (app.isActive) {
            idEditText.setText(memberData.get("idNumber").toString());
            nameEditText.setText(memberData.get("username").toString());
            idInputLayout.setEndIconVisible(false);
        }

        //處理注意事項文字內容
        setupNoteTexts(R.array.apply_cust_c);
        idEditText.setTransformationMethod(new IDChangeInputTransformationMethod());
        //endregion
    }

    /**
     * 送出申辦
     */
    private void submitApplication() {
        // 取得全部資料
        HashMap codeSet = (HashMap) dataStore.getExtra(extras.getString("key"));
        codeSet.size();
        Objects.toString(codeSet.get("customNo"));
        codeSet.toString();
        // When the customNo passed from the previous page differs from the one in the stored map,
        // the map is replaced by one parsed from the "applyCustVerifyC" preference; if that JSON
        // is absent or malformed the exception is swallowed and the stored map is kept. When they
        // match, that preference is removed instead. extras must hold "customNo", since equals is
        // called on it.
        if (!(extras.getString("customNo").equals(codeSet.get("customNo")))) {
            try {
                String jsonStr = app.getStringPreference("applyCustVerifyC", this);
                JSONObject object = new JSONObject(jsonStr);
                // RequestTask.toMap turns the JSON object into the map that receives the fields
                // added below.
                codeSet = (HashMap) RequestTask.toMap(object, this);                   // 取得全部資料
            } catch (Exception e) {
                Log.getStackTraceString(e);    // JSON 格式錯誤
            }
            Objects.toString(codeSet.get("customNo"));
            codeSet.toString();
        } else {
            Objects.toString(codeSet.get("customNo"));
            app.removePreference("applyCustVerifyC", this);
        }

        // 取得上一頁填寫的資料
        codeSet.put("applyName", nameEditText.getText().toString());

        // 圖片資料
        codeSet.put("image1", image1Data);
        // Empty strings are sent for any slot without an image, which is the normal case on tab 1
        // where photos are not required.
        codeSet.put("imageExt1", imageExt1);
        codeSet.put("image2", image2Data);
        codeSet.put("imageExt2", imageExt2);
        
        //生物辨識成功要帶入transactionId
        if (fidoVerified) codeSet.put("transactionId", transactionId);

        // 送出申辦申請
        this.submitVerify(codeSet);
    }
    
    /**
     * Shows a centred, non-cancellable chooser with camera, gallery and cancel options. Each
     * option closes the dialog before acting, and the image comes back through onActivityResult
     * into the slot already set in photoIndex.
     */
    private void showPhotoPicker() {
        final PackageManager pm = getPackageManager();
        
        // 顯示選取照片拍照對話框
        final Dialog photoDialog = new Dialog(this, R.style.selectorDialog_v3);
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // 無標題列
        photoDialog.setCancelable(false);  // 後退鍵不可中斷
        photoDialog.setContentView(R.layout.layout_photo_dialog_v3);   // 使用自製畫面

        // 設定對話框至畫面中間
        Window dialogWindow = photoDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        // Width is the screen width less 40 dp, e.g. at density 3 a 1080-pixel screen gives 1080 -
        // 120 = 960 pixels; height wraps the content.
        dialogWindow.setLayout(GlobalVariable.getDisplayWidth(this) - app.dpToPx(this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);
        
        //照片來源選單
        final FrameLayout photoButton1 = (FrameLayout) photoDialog.findViewById(R.id.photo_btn1);
        final FrameLayout photoButton2 = (FrameLayout) photoDialog.findViewById(R.id.photo_btn2);
        final FrameLayout cancelButton = (FrameLayout) photoDialog.findViewById(R.id.cancel_button);
        photoButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();
                // Without camera permission it only asks for it (request code 1) and returns
                // without opening the camera.
                if (!app.hasCameraPermission()) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }
                // 指定臨時性照片產生路徑
                File file = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                // 刪除照片保留檔
                try {
                    // An existing capture file is deleted and recreated empty, so the camera
                    // writes into a fresh file at the same path that onActivityResult later reads;
                    // failures here are only printed.
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 取得照片 URI
                Uri photoURI = FileProvider.getUriForFile(ApplyCustCStep2V3Activity.this, getPackageName() + ".fileprovider", file);
                // 指定拍照動作
                // 指定照片存取位置
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes through a FileProvider content URI into the private files
                // directory, using the authority packageName + ".fileprovider", which has to match
                // the provider declared for this package.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // 授權可處理拍照的 App 存取檔案
                List<ResolveInfo> resInfoList =
                        ApplyCustCStep2V3Activity.this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Read and write access to the URI is granted to each activity that can handle the
                // capture intent, since whichever camera app runs needs write access to fill
                // EXTRA_OUTPUT.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    ApplyCustCStep2V3Activity.this.grantUriPermission(
                            packageName,
                            photoURI,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // 開啟照相選取頁面
                ApplyCustCStep2V3Activity.this.startActivityForResult(intent, ApplyCustCStep2V3Activity.getCameraRequestCode());
            }
        });

        photoButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();
                
                // With storage permission, the picker is launched only if some activity handles
                // ACTION_PICK for images; if none does, nothing happens and no message is shown.
                if (app.hasStoragePermission()) {
                    final Uri mCapturedContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    final PackageManager pm = getPackageManager();
                    final Intent intentTest = new Intent(Intent.ACTION_PICK, mCapturedContentUri);
                    intentTest.setType("image/*");
                    final List<ResolveInfo> appsTest = pm.queryIntentActivities(intentTest, 1);
                    if (appsTest.size() > 0) {
                        final Intent intent = new Intent(Intent.ACTION_PICK, mCapturedContentUri);
                        intent.setType("image/*");

                        final Intent chooserIntent = Intent.createChooser(intent, "選取照片");
                        ApplyCustCStep2V3Activity.this.startActivityForResult(chooserIntent, ApplyCustCStep2V3Activity.getGalleryRequestCode());
                    }
                } else {
                    // Without it, the permission to request depends on the API level:
                    // READ_MEDIA_IMAGES from API 33 (TIRAMISU) on, READ_EXTERNAL_STORAGE below.
                    // Request code 2 is used and the picker is not opened in this call.
                    String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        permission = Manifest.permission.READ_MEDIA_IMAGES;
                    ActivityCompat.requestPermissions(ApplyCustCStep2V3Activity.this, new String[]{permission}, 2);
                }
            }
        });
        
        // 取消選取照片功能
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();
            }
        });
        photoDialog.show();
        
        //若無相機可選取，停用相機選取
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            photoButton1.setVisibility(View.GONE);
    }
    
    /**
     * Builds the note under the certificate tab as one string in which characters 33 to 42 form a
     * clickable span, coloured default_green, that opens a web page in a browser;
     * LinkMovementMethod is what makes the span respond to taps.
     */
    private void setupFidoNote() {
        TextView fidoNoteTextView = (TextView) findViewById(R.id.fido_noteTextView);
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        
        spanTxt.append("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");

        // The last argument, 33, is the value of Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 33, 42, 33);
        
        fidoNoteTextView.setText(spanTxt);
        fidoNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 處理注意事項文字內容
     * @param id 從array strings.xml 檔案取得注意事項資料內容
     */
    private void setupNoteTexts(int id) {
        // Each string of the array fills a TextView found by name: entry i (from 0) goes to
        // note(i+1)_textView, so the layout needs one such view per array entry, or findViewById
        // returns null and setText throws.
        String[] customArray = getResources().getStringArray(id);
        for (int i = 0; i < customArray.length; i++) {
            TextView noteContent_textView = (TextView) findViewById(getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName()));
            String item = customArray[i];
            // OrderSpan numbers the notes from 1 in array order.
            OrderSpan noteNumberSpan = new OrderSpan(i + 1);

            // Only the first note gets extra colouring: the phrase searched for below is tinted
            // text_watermelon_v3.
            if (i == 0) {
                SpannableStringBuilder spanTxt = new SpannableStringBuilder();
                spanTxt.append(item);
                int key = item.indexOf("本人已取得本電號用戶同意授權本次申辦之APP帳號");
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                        getResources().getColor(R.color.text_watermelon_v3));

                // 設定項目編號及前景色
                spanTxt.setSpan(noteNumberSpan, 0, spanTxt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // key + 24 is the end of the searched phrase, which is 24 characters long. If the
                // first note does not contain the phrase, indexOf returns -1 and setSpan throws,
                // so the first array entry must include it.
                spanTxt.setSpan(foregroundColorSpan, key, key + 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                noteContent_textView.setText(new SpannableString(spanTxt));
            } else {
                SpannableString spannableString = new SpannableString(item);
                spannableString.setSpan(noteNumberSpan, 0, item.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                noteContent_textView.setText(spannableString);
            }
        }
    }

    /**
     * 切換為已選取照片狀態並設定移除按鈕
     */
    private void resetPhotoSlot() {
        // Views are looked up by name from photoIndex, e.g. photoIndex 2 gives photo2_btn,
        // photo2_image, photo2_text and close2_image; it must be called while photoIndex still
        // names the slot just filled.
        int photoButtonId = getResources().getIdentifier("photo" + photoIndex + "_btn", "id", getPackageName());
        int photoImageId = getResources().getIdentifier("photo" + photoIndex + "_image", "id", getPackageName());
        int photoTextId = getResources().getIdentifier("photo" + photoIndex + "_text", "id", getPackageName());
        int photoCloseId = getResources().getIdentifier("close" + photoIndex + "_image", "id", getPackageName());
        final LinearLayout photoButton = (LinearLayout) findViewById(photoButtonId);
        final ImageView photoImage = (ImageView) findViewById(photoImageId);
        final ImageView closeImage = (ImageView) findViewById(photoCloseId);
        final TextView photoText = (TextView) findViewById(photoTextId);

        // The camera icon and hint are hidden so the image set as the button background shows, and
        // the close icon appears.
        photoImage.setVisibility(View.INVISIBLE);
        photoText.setVisibility(View.INVISIBLE);
        closeImage.setVisibility(View.VISIBLE);
        //移除選取照片
        closeImage.setOnClickListener(new OnClickListener() {
            // The listener holds this slot's views, so removal clears the slot whose button was
            // captured, whatever photoIndex is later: it restores the icon, hint and background
            // and empties that slot's data and extension, so the send check fails again for it.
            @Override
            public void onClick(View v) {
                photoImage.setVisibility(View.VISIBLE);
                photoText.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.GONE);
                photoButton.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                switch (photoButton.getId()) {
                    case R.id.photo1_btn:
                        image1Data = "";
                        imageExt1 = "";
                        break;
                    case R.id.photo2_btn:
                        image2Data = "";
                        imageExt2 = "";
                        break;
                }

            }
        });
    }
    
    //自然人行動憑證未安裝加強引導
    private void showFidoInstallDialog() {
        // Offers to open the store page of the external certificate app or, on cancel, to return
        // to the upload tab; startFidoSign shows it when the app's deep link resolves to no
        // activity or fails to launch.
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this, R.style.errorDialog_v2);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);    // 後退鈕不可作用
        // show() comes before replacing the window content, because the AlertDialog builds its own
        // layout when shown and setContentView on its window afterwards swaps that layout for the
        // custom view.
        dialog.show();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_fido_note_dialog_v3, null);
        dialog.getWindow().setContentView(dialogView);
        
        TextView title_textView = (TextView) dialogView.findViewById(R.id.title_textView);
        TextView msg_textView = (TextView) dialogView.findViewById(R.id.msg_textView);
        TextView note1_textView = (TextView) dialogView.findViewById(R.id.note1_textView);
        TextView note2_textView = (TextView) dialogView.findViewById(R.id.note2_textView);
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        spanTxt.append("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // 設定編號及綠色文字
        OrderSpan noteNumberSpan = new OrderSpan(1, ImageTool.dip2px(this, 10.0F));
        // The spans use fixed character offsets into the string above: 0 to 52 carries item number
        // 1 and 4 to 18 is coloured green, so editing the text means recounting these offsets.
        spanTxt.setSpan(noteNumberSpan, 0, 52, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        spanTxt.setSpan(foregroundColorSpan, 4, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1_textView.setText(new SpannableString(spanTxt));

        SpannableStringBuilder spanTxt2 = new SpannableStringBuilder();
        spanTxt2.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        // 設定編號及綠色文字
        OrderSpan noteNumberSpan2 = new OrderSpan(2, ImageTool.dip2px(this, 10.0F));
        // In the second note, the number and the green colour both cover offsets 0 to 34.
        spanTxt2.setSpan(noteNumberSpan2, 0, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        spanTxt2.setSpan(foregroundColorSpan2, 0, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2_textView.setText(new SpannableString(spanTxt2));

        LinearLayout ok_btn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
        TextView okTextView = (TextView) dialogView.findViewById(R.id.ok_textView);
        TextView closeTextView = (TextView) dialogView.findViewById(R.id.close_textView);
        okTextView.setText("確定");
        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);

        // 點選確定按鈕
        ok_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store page through a market: URI with its package id, with the
                // SINGLE_TOP and CLEAR_TOP flags set on the intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse("market://details?id=" + "tw.gov.moi.tfido"));
                startActivity(intent);
            }
        });

        // 點選取消按鈕
        close_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel returns to the upload tab by simulating a tab 1 click, which does nothing
                // if fidoVerified is already true.
                tab1Button.performClick();
            }
        });
    }
    
    //endregion
    
    //region: 事件觸發
    public void showMemberDataMismatchDialog(Context context, TextInputLayout inputLayout) {
        // Explains that the member profile must be updated before a certificate check;
        // startFidoSign shows it when the name or ID field differs from memberData, and
        // inputLayout is the field that differed.
        GlobalVariable app = (GlobalVariable) context.getApplicationContext();

        // 顯示更新會員資料dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // 無標題列
        dialog.setCancelable(false);  // 後退鍵不可中斷
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);   // 使用自製畫面

        // 設定對話框至畫面中間
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        dialogWindow.setLayout(GlobalVariable.getDisplayWidth(context) - app.dpToPx(context, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);
        
        //初始化控制項
        TextView mTextView_Title1 = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView mTextView_Text = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView mTextView_Title2 = (TextView) dialog.findViewById(R.id.title2_textView);
        TextView mTextView_Btn = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout mLinearLayout_Cancel = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        
        //更新申請文字
        mTextView_Title1.setText("會員資料需更新");
        mTextView_Btn.setText("更新會員資料");
        FrameLayout mFrameLayout_Send = (FrameLayout) dialog.findViewById(R.id.send_btn);
        
        //更新內文資料
        mTextView_Title2.setVisibility(View.GONE);//隱藏不需要的部分
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        spanTxt.append("採行動自然人憑證方式申請，申請人須為會員本人(自然人)，請確認並更新會員資料，即可繼續申辦流程。");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                context.getResources().getColor(R.color.default_green));
        // Offsets 32 to 38 of the message are coloured default_green.
        spanTxt.setSpan(foregroundColorSpan, 32, 38, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextView_Text.setText(new SpannableString(spanTxt));
        mTextView_Text.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Update closes the dialog, opens the member-edit screen and clears the field's error; on
        // return, onResume reloads memberData, so the next check uses the record the store then
        // holds.
        mFrameLayout_Send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(context, MemberEditAccountV3Activity.class);
                ((Activity) context).startActivity(intent);
                inputLayout.setError(null);
            }
        });

        //對話框不提供無障礙讀取
        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        mLinearLayout_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // 顯示身分證欄位錯誤
                GlobalVariable application = (GlobalVariable) context.getApplicationContext();
                // Cancel leaves the mismatch in place and marks the differing field with an error
                // message and focus.
                application.showInputErrorWithFocus(inputLayout, "與會員資料不符，請至會員專區更新資料");
            }
        });

        dialog.show();
    }

    /**
     * Handles camera (100) and gallery (1000) results; any other request code or a result other
     * than RESULT_OK leaves the slots unchanged. Both paths end by storing the Base64 image in the
     * slot named by photoIndex, setting it as that button's background and calling resetPhotoSlot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 拍照回來
        if (requestCode == ApplyCustCStep2V3Activity.getCameraRequestCode()) {
            // 檢查回應代碼
            if (resultCode == RESULT_OK) {
                // 取得拍照檔案路徑
                imagePath = getFilesDir().getAbsolutePath() + "/image_upload.jpg";
                // The camera wrote to the fixed file image_upload.jpg in the files directory, so
                // imagePath and imageFile both name that file.
                File imageFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                long sizeA = new File(imagePath).length();
                // The image is loaded against the 1000 by 1000 bounds before the size check, so
                // the limit applies to the scaled bitmap, not the original file.
                Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);
                long sizeB = InputValidator.getJpegSizeKb(bitmap);
                
                //壓縮後圖片仍超過上傳限制
                if (InputValidator.getJpegSizeKb(bitmap) > maxImageBytes) {
                    // Over the limit, a toast is shown and the method returns, so the slot keeps
                    // whatever it held before.
                    Toast toast = Toast.makeText(ApplyCustCStep2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // 修正照片方向
                ExifInterface exifInterface = null;
                try {
                    exifInterface = new ExifInterface(imageFile.getPath());
                    // An absent orientation tag reads as ORIENTATION_UNDEFINED, which matches no
                    // case and leaves the bitmap as is; mirrored and transposed orientations are
                    // also left unrotated.
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = ImageTool.rotateImage(bitmap, 90);  // 順時針 90 度旋轉 Bitmap
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = ImageTool.rotateImage(bitmap, 180);  // 順時針 180 度旋轉 Bitmap
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = ImageTool.rotateImage(bitmap, 270);  // 順時針 270 度旋轉 Bitmap
                            break;
                    }

                    // 取得副檔名
                    String fileExtension = imagePath.substring(imagePath.lastIndexOf("."));
                    String fileExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                    if (photoIndex == 1) {
                        imageExt1 = fileExt;
                    } else if (photoIndex == 2) {
                        imageExt2 = fileExt;
                    }
                } catch (Exception e) {
                    // 產生例外時，結束轉向功能
                    e.printStackTrace();
                }

                // 換頁前記住相片資料
                if (photoIndex == 1) {
                    // In this camera path any photoIndex other than 1 stores into slot 2.
                    image1Data = ImageTool.encodeTobase64(bitmap);
                    photo1Button.setBackground(new BitmapDrawable(bitmap));
                } else {
                    image2Data = ImageTool.encodeTobase64(bitmap);
                    photo2Button.setBackground(new BitmapDrawable(bitmap));
                }

                // 更新按鈕狀態
                resetPhotoSlot();

                // 顯示處理完成訊息
                Toast toast = Toast.makeText(ApplyCustCStep2V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == ApplyCustCStep2V3Activity.getGalleryRequestCode()) {
            // 確認回應代碼
            if (resultCode == RESULT_OK) {
                // 取得照片路徑 URI
                Uri imageUri = intent.getData();

                // 將照片存成 Base64 字串
                if (imageUri != null) {
                    // UriTool resolves the picked content URI to a file, whose path is then read
                    // the same way as a camera file.
                    imagePath = UriTool.getFilesFromUris(this, new Uri[]{imageUri}, true)[0].getPath();
                    long sizeA = new File(imagePath).length();
                    Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);
                    long sizeB = InputValidator.getJpegSizeKb(bitmap);
                    //處理失敗
                    if (InputValidator.getJpegSizeKb(bitmap) == 0) {
                        // A size of 0 KB is treated as a failed decode, e.g. a picked file that is
                        // not an image, and nothing is stored.
                        Toast toast = Toast.makeText(ApplyCustCStep2V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    
                    //壓縮後圖片仍超過上傳限制
                    if (InputValidator.getJpegSizeKb(bitmap) > maxImageBytes) {
                        // Same limit as for camera images: over it, a toast is shown and the slot
                        // is left unchanged.
                        Toast toast = Toast.makeText(ApplyCustCStep2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    
                    // The extension is whatever follows the last dot, e.g. a path ending in
                    // "scan.png" gives "png"; a path with no dot makes substring(-1) throw, which
                    // is caught and leaves the slot's extension unchanged.
                    try {
                        // 取得副檔名
                        String fileExtension = imagePath.substring(imagePath.lastIndexOf("."));
                        String fileExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                        if (photoIndex == 1) {
                            imageExt1 = fileExt;
                        } else if (photoIndex == 2) {
                            imageExt2 = fileExt;
                        }
                    } catch (Exception e) {
                        // 產生例外時，略過副檔名
                        e.printStackTrace();
                    }

                    // 換頁前記住相片資料
                    if (photoIndex == 1) {
                        // Here only slots 1 and 2 are filled.
                        image1Data = ImageTool.encodeTobase64(bitmap);
                        photo1Button.setBackground(new BitmapDrawable(bitmap));
                    } else if (photoIndex == 2) {
                        image2Data = ImageTool.encodeTobase64(bitmap);
                        photo2Button.setBackground(new BitmapDrawable(bitmap));
                    }

                    // 更新按鈕狀態
                    resetPhotoSlot();

                    // 顯示處理完成訊息
                    Toast toast = Toast.makeText(ApplyCustCStep2V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }
    
    //判斷OKButton類型設定動作
    @Override
    public void onClick(View v) {
        // One click handler for the buttons that registered this activity as their listener,
        // dispatched by view id.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Send checks run in order and stop at the first failure: the chosen tab's
            // requirements, then the agreement box; then the tab decides whether a reminder dialog
            // comes before submitApplication.
            case R.id.send_btn:
                //上傳證件身分證明
                if (selectedTab == 0) {
                    // On tab 0 both slots must hold an image, front checked before back.
                    if (image1Data.length() == 0) {
                        app.showSimpleErrorDialog(ApplyCustCStep2V3Activity.this, "身分證明文件正面不可為空");
                        return;
                    }
                    if (image2Data.length() == 0) {
                        app.showSimpleErrorDialog(ApplyCustCStep2V3Activity.this, "身分證明文件反面不可為空");
                        return;
                    }
                }
                
                //行動自然人憑證生物辨識認證
                if (selectedTab == 1) {
                    // 身分證字號 檢核
                    if (idEditText.getText().toString().matches("")) {
                        // Reached for an empty ID, since matches("") is true only for the empty
                        // string.
                        app.showInputErrorWithFocus(idInputLayout, "身分證字號/統一證號不可為空");
                        return;
                    }

                    if (!(GlobalVariable.isValidIdNumber(idEditText.getText().toString()))) {
                        app.showInputErrorWithFocus(idInputLayout, "身分證字號/統一證號檢核錯誤");
                        return;
                    }
                    
                    // Even with a valid ID, tab 1 needs a completed certificate check from
                    // handleFidoCallback.
                    if (!fidoVerified) {                  //尚未完成認證
                        app.showSimpleErrorDialog(ApplyCustCStep2V3Activity.this, "請執行認證功能");
                        return;
                    }
                }
                
                // The agreement box is required on both tabs.
                if (!agreeCheckBox.isChecked()) {
                    app.showSimpleErrorDialog(ApplyCustCStep2V3Activity.this, "尚未勾選承諾事項");
                    return;
                }
                
                //上傳證件身分證明再顯示
                if (selectedTab == 0) {
                    // 顯示證件提醒對話框
                    final Dialog dialog = new Dialog(ApplyCustCStep2V3Activity.this, R.style.errorDialog_v2);
                    // On tab 0 a non-cancellable reminder that the ID document must match the
                    // applicant has to be confirmed; only its OK button calls submitApplication,
                    // and its close button just dismisses it.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // 無標題列
                    dialog.setCancelable(false);    // 後退鈕不可作用
                    dialog.setContentView(R.layout.layout_new_error_dialog_v3);
                    // 顯示訊息
                    TextView msg_textView = (TextView) dialog.findViewById(R.id.msg_textView);
                    msg_textView.setText("提醒您：申請人證件須與申請人(自然人)姓名相符。申辦後經審核如不符者，將取消案件。");
                    // 點選確定按鈕
                    LinearLayout ok_btn = (LinearLayout) dialog.findViewById(R.id.ok_btn);
                    ok_btn.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            submitApplication();
                        }
                    });
                    // 點選取消按鈕
                    LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
                    close_btn.setVisibility(View.VISIBLE);
                    close_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    //對話框不提供無障礙讀取
                    dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    dialog.show();
                } else{
                    //行動自然人憑證生物辨識認證
                    submitApplication();
                }
                break;
            // startFidoSign runs its own member-data and ID checks before any request is sent.
            case R.id.fido_btn:
                // 行動自然人憑證生物辨識認證
                startFidoSign();
                break;
            case R.id.tab_btn1:
                //第一個tab在已通過生物辨識時 無法回到上傳證件
                if (fidoVerified) {
                    // Once verified, taps on the upload tab are ignored, keeping the user on the
                    // certificate tab whose verified fields are locked.
                    break;
                }
                selectedTab = 0;
                tab1Text.setTextColor(getResources().getColor(R.color.text_dark));
                tab2Text.setTextColor(getResources().getColor(R.color.text_555555));
                tab1Background.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab2Background.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab1Icon.setVisibility(View.VISIBLE);
                tab2Icon.setVisibility(View.INVISIBLE);
                //顯示內容
                photoZone.setVisibility(View.VISIBLE);
                fidoZone.setVisibility(View.GONE);
                break;
            case R.id.tab_btn2:
                // The certificate tab can always be chosen; switching to it keeps any images
                // already stored in image1Data and image2Data.
                selectedTab = 1;
                tab2Text.setTextColor(getResources().getColor(R.color.text_dark));
                tab1Text.setTextColor(getResources().getColor(R.color.text_555555));
                tab2Background.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab1Background.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab1Icon.setVisibility(View.INVISIBLE);
                tab2Icon.setVisibility(View.VISIBLE);
                //顯示內容
                photoZone.setVisibility(View.GONE);
                fidoZone.setVisibility(View.VISIBLE);
                break;
            case R.id.photo1_btn:
                // photoIndex is set before the picker opens, since onActivityResult and
                // resetPhotoSlot use it to decide which slot the result fills.
                photoIndex = 1;
                showPhotoPicker();
                break;
            case R.id.photo2_btn:
                photoIndex = 2;
                showPhotoPicker();
                break;
            default:
                break;
        }
    }

    /**
     * Without extras the activity shows a load error and sets no layout. Otherwise it sets the
     * layout, creates dataStore before initViews (which reads memberData from it), then binds the
     * tab views and wires the tab and certificate buttons to onClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        
        // 無上頁資料時顯示錯誤
        if (extras == null) {
            // app is assigned here because initViews, which sets it on the normal path, is
            // skipped.
            app = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
        } else {
            setContentView(R.layout.activity_apply_cust_c_step2_v3);
            // 取得上頁傳遞參數
            extras = getIntent().getExtras();
            dataStore = ExtendedDataHolder.getInstance(this);  // 自訂檔案儲存

            initViews();

            //上傳圖片照片區塊
            photoZone = findViewById(R.id.photo_zone);
            //行動自然人憑證生物辨識認證
            fidoZone = findViewById(R.id.fido_zone);
            
            // The tab views are bound after initViews; onClick relies on them when switching tabs.
            tab1Button = (FrameLayout) findViewById(R.id.tab_btn1);
            tab1Button.setOnClickListener(this);
            tab2Button = (FrameLayout) findViewById(R.id.tab_btn2);
            tab2Button.setOnClickListener(this);
            tab1Icon = (ImageView) findViewById(R.id.tab_icon1);
            tab2Icon = (ImageView) findViewById(R.id.tab_icon2);
            tab1Background = findViewById(R.id.tab_bg1);
            tab2Background = findViewById(R.id.tab_bg2);
            tab1Text = (TextView) findViewById(R.id.tab_textView1);
            tab2Text = (TextView) findViewById(R.id.tab_textView2);
            TextView fido_btn = (TextView) findViewById(R.id.fido_btn);
            fido_btn.setOnClickListener(this);
            setupFidoNote();
        }
    }

    /**
     * 開始執行行動自然人憑證程序
     * URL POST : applyCase/fido/moi/sign
     */
    private void startFidoSign() {
        //判斷姓名身分證有無一致 不符則不進生物辨識程序
        if (!nameEditText.getText().toString().equals(memberData.get("username").toString())) {
            // 顯示更新會員資料dialog
            showMemberDataMismatchDialog(
                    ApplyCustCStep2V3Activity.this,
                    nameInputLayout
            );
            return;
        }
        
        // Like the name above, the ID must equal memberData's idNumber exactly, case included; a
        // mismatch opens the update dialog for the ID field and no request is made.
        if (!idEditText.getText().toString().equals(memberData.get("idNumber").toString())) {
            // 顯示更新會員資料dialog
            showMemberDataMismatchDialog(
                    ApplyCustCStep2V3Activity.this,
                    idInputLayout
            );
            return;
        }

        // 使用自然人憑證APP模式 App 未安裝偵測
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        // Before any request the external app's deep link is resolved; if no activity handles it,
        // the install guide is shown and nothing is sent.
        PackageManager packageManager = getPackageManager();
        ComponentName componentName = activityIntent.resolveActivity(packageManager);
        if (componentName == null) {
            showFidoInstallDialog();
            return;
        }
        
        // 檢查是否為空
        if (idEditText.getText().toString().matches("")) {
            app.showInputErrorWithFocus(idInputLayout, "身分證字號不可為空");
            return;
        }
        
        // 檢查是否符合規則
        if (!(GlobalVariable.isValidIdNumber(idEditText.getText().toString()))) {
            app.showInputErrorWithFocus(idInputLayout, "身分證檢核錯誤");
            return;
        }
        
        //開始進行生物辨識
        progressDialog.show();
        // Request body: userId from the encrypted preference "mmMyKey", the ID upper-cased, the
        // fixed applTp value and custNo from the previous step's extras.
        HashMap codeSet = new HashMap<String, String>();
        String userId = app.getEncryptedPreference("mmMyKey", this, true);
        codeSet.put("userId", userId);
        codeSet.put("idNumber", idEditText.getText().toString().toUpperCase());
        codeSet.put("applTp", "K22");
        codeSet.put("custNo", extras.getString("customNo"));
        
        // 重設先前的認證結果
        transactionId = "";
        // Clearing the previous ticket and result first means a redirect from an earlier attempt
        // cannot match, and fidoVerified stays false until the callback for this request succeeds.
        spTicket = null;
        fidoVerified = false;    //驗證
        
        new RequestTask().execute("POST", "applyCase/fido/moi/sign", app.getStringPreference("access_token", this), codeSet, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                getTag().toString();
                ret.toString();
                try {
                    // On code 1, data must be a map holding spTicket, transactionId, rtnUrl and
                    // rtnVal; without a data map the access throws into the catch below, which
                    // only logs, and the progress dialog is still closed.
                    if (((Integer) ret.get("code")).intValue() != 1) {
                        app.showSimpleErrorDialog(ApplyCustCStep2V3Activity.this, ret.get("message").toString());
                    } else {
                        // 取出回傳FIDO需要使用資料
                        spTicket = (String) ((Map) ret.get("data")).get("spTicket");
                        transactionId = (String) ((Map) ret.get("data")).get("transactionId");
                        String rtnUrl = (String) ((Map) ret.get("data")).get("rtnUrl");
                        String rtnVal = (String) ((Map) ret.get("data")).get("rtnVal");
                        // The deep link carries an empty token, the new ticket and the return URL
                        // and value as query parameters; handleFidoCallback later expects the
                        // ticket back as sp_ticket.
                        String url = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=" +
                                "" +
                                "&sp_ticket=" + spTicket +
                                "&rtn_url=" + rtnUrl +
                                "&rtn_val=" + rtnVal;
                        
                        // 嘗試跳出行動自然人畫面
                        try {
                            // An ActivityNotFoundException here also leads to the install guide
                            // instead of an error.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // 若進入此區段表示行動自然人憑證APP不存在 顯示安裝引導
                            showFidoInstallDialog();
                        }
                    }
                } catch (Exception e) {
                    // 錯誤處理
                    Log.getStackTraceString(e);
                }
                progressDialog.dismiss();
            }
            
            @Override
            public void loginTimeOut(Map ret) {
                progressDialog.dismiss(); // 關閉處理中訊息
            }
        });
    }

    /**
     * 處理行動自然人憑證轉址回 APP 的 callback
     */
    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        // The redirect from the certificate app arrives here when this activity instance receives
        // a new intent; the intent is passed on for checking.
        super.onNewIntent(intent);
        
        // 檢查是否來自自然人憑證辨識頁面 移轉驗證結果
        if (intent != null) {
            handleFidoCallback(intent);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The activity registers itself in app.finishableActivitiesV on every resume.
        app.finishableActivitiesV.add(this); // 記住 activity 於全域變數
        
        // 會員資料
        dataStore = ExtendedDataHolder.getInstance(this); // 自訂檔案儲存
        // memberData is reloaded on each resume, so after returning from the member-edit screen
        // startFidoSign compares against the record currently in the store.
        memberData = (Map) dataStore.getExtra("memberData", this);
    }
    //endregion
}
