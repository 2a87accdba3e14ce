/*
 * Runs the second step of an application form, where the user either uploads front and back ID
 * photos or signs in through a mobile certificate app, then ticks a pledge, enters an ID number
 * and submits. Photos return through onActivityResult. There they are scaled and size-checked,
 * then stored as Base64 in slot 1 or 2, chosen by imgIndex. Certificate sign-in starts in fido(),
 * which saves a ticket that checkFido later compares with the returning intent to set isFidoOk.
 * doAction validates the input and merges the stored step-one data with the photos and ID number.
 * It then chains needVerifyEmpId and applyEmpCustVerify before opening step three.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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
import android.view.LayoutInflater;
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

import android.support.v4.media.MediaDialogUtil;
import util.NameBuilder;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Handles its own button clicks in onClick. The photo slots, the current slot index and the
 * certificate ticket live in instance fields shared by the methods below.
 */
public class ApplyEmpCustStep2Activity extends BasicActivity implements View.OnClickListener {

    public static final int ZERO_VALUE = 0;
    private static final String TAG = ApplyEmpCustStep2Activity.class.getSimpleName();

    /**
     * Request code for a camera capture; onActivityResult routes it to the branch that reads EXIF
     * orientation.
     */
    private static int REQ_SHOT = 100;
    /**
     * Request code for the gallery picker, routed to the branch that first copies the picked URI
     * into a file.
     */
    private static int REQ_SEL_PHOTO = 1000;
    /**
     * Camera output goes to this fixed name in the app's private files directory, so each new
     * capture overwrites the previous one.
     */
    private static final String IMG_FILE_NAME = "image_upload.jpg";
    /**
     * Permission request codes: one for the camera before the chooser, one for storage or media
     * images before the gallery.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 2;

    public EditText id_editText;
    public TextInputLayout til_id;
    public ImageView back_btn;
    public CheckBox checkBox1;
    public TextView name_textView;
    public LinearLayout photo1_btn, photo2_btn;
    public FrameLayout send_btn;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;
    public ExtendedDataHolder extras;
    /**
     * Photo slot that the next result fills: 1 is the front side, 2 the back. onClick sets it
     * before the chooser opens.
     */
    public int imgIndex = 1;
    private String picFilePath = "", pivFileDesc = "";
    /**
     * Target width and height passed to ImageTool.getBitmapByViewSize when decoding a photo.
     */
    private int ivWidth = 1000, ivHeight = 1000;
    /**
     * Limit in kilobytes, compared with InputValidator.getJpegSizeKb of the decoded bitmap. For
     * example, a 1200 KB result is rejected with a toast, and the slot keeps its old value.
     */
    private long imageMaxSize = 1000;
    /**
     * Base64 data and file extension per slot. An empty string means the slot has no photo;
     * doAction checks for that, and the close icon in setPhotobg restores it.
     */
    private String imgBase64_1 = "", imgBase64_2 = "", imgExtension1 = "", imgExtension2 = "";
    public LinearLayout root_layout;
    /**
     * Becomes true only in checkFido, when the returned ticket matches and the error code is "0".
     * fido() resets it. While it is true, doAction skips the photo check and adds transactionId.
     */
    public Boolean isFidoOk = false;
    public View photo_zone,fido_zone;
    /**
     * Ticket and transaction id from the sign request in fido(). spTicket is what checkFido
     * matches the returning intent against.
     */
    private String spTicket,transactionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_emp_cust_step2_v2);

        // The extras carry the key of the step-one data and the customer number, which doAction
        // and fido read later.
        this.bundle = this.getIntent().getExtras();
        this.extras = ExtendedDataHolder.getInstance(this);
        // declare() reads extras and memberData, so it must run after this.extras is assigned.
        declare();
        photo_zone = findViewById(R.id.photo_zone);
        fido_zone = findViewById(R.id.fido_zone);
        TextView fido_btn = (TextView) findViewById(R.id.fido_btn);
        fido_btn.setOnClickListener(this);
        setFidoNote();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The certificate app's reply arrives as a new intent to this existing instance, and its
        // data URI is handed to checkFido.
        if( intent != null ){
            checkFido(intent);
        }
    }

    /**
     * Accepts the reply only when sp_ticket equals the ticket saved by fido() and error_code is
     * exactly "0". Any other combination counts as failure and shows the photo section again,
     * including a null spTicket after a failed request. An intent without a data URI is ignored
     * and leaves the state unchanged.
     */
    private void checkFido(Intent data) {
        Uri uri = data.getData();
        if( uri != null ){
            String error_code = uri.getQueryParameter("error_code");
            String error_message = uri.getQueryParameter("error_message");
            String sp_ticket = uri.getQueryParameter("sp_ticket");
            String rtn_val = uri.getQueryParameter("rtn_val");
            if( sp_ticket != null && sp_ticket.equals(spTicket) && "0".equals(error_code)){
                isFidoOk = true;
                globalVariable.showSimpleErrorDialog(this, "認證成功");
                // Hiding the photo section matches doAction, which stops requiring photos once
                // isFidoOk is true.
                photo_zone.setVisibility(View.GONE);
            }else{
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
                photo_zone.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this instance to GlobalVariable's finishableActivitiesV list on every resume, not
        // only the first.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Both result branches end the same way. The chosen slot gets Base64 data, an extension and a
     * preview background, then setPhotobg runs and a completion toast appears. Any early return
     * leaves the slot and its preview untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Toast toast;

        // Camera result: the image sits in the private file that initPhotoDialog handed to the
        // camera through FileProvider.
        if (requestCode == REQ_SHOT) {
            switch (resultCode) {
                case RESULT_OK:

                    this.picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
                    File f = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                    long lenkb = new File(picFilePath).length() / 1024;

                    // The bitmap is decoded at the ivWidth by ivHeight target before the size
                    // check, so the limit applies to the scaled bitmap, not to the file on disk.
                    Bitmap bitmapZoom = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                    InputValidator.getJpegSizeKb(bitmapZoom);

                    if (InputValidator.getJpegSizeKb(bitmapZoom) > imageMaxSize) {
                        toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    //依拍攝或選取照片順序imgBase64_1, imgBase64_2
                    try {
                        // Orientation is read from the file because the decoded bitmap has no
                        // metadata. A missing tag yields the default 0, so no rotation is applied.
                        ExifInterface exif = new ExifInterface(f.getPath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmapZoom = ImageTool.rotateImage(bitmapZoom, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmapZoom = ImageTool.rotateImage(bitmapZoom, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmapZoom = ImageTool.rotateImage(bitmapZoom, 270);
                                break;
                        }

                        // The extension is the text after the last dot, so "image_upload.jpg"
                        // gives "jpg". A path without a dot makes substring throw; the catch
                        // absorbs this and keeps the slot's previous extension.
                        String imgType = picFilePath.substring(picFilePath.lastIndexOf("."));
                        String imgExtension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                        if (imgIndex == 1) {
                            this.imgExtension1 = imgExtension;
                        } else if (imgIndex == 2) {
                            this.imgExtension2 = imgExtension;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //base64字串
                    if (imgIndex == 1) {
                        imgBase64_1 = ImageTool.encodeTobase64(bitmapZoom);
                        photo1_btn.setBackground(new BitmapDrawable(bitmapZoom));
                    } else {
                        // In the camera branch, any index other than 1 fills the second slot.
                        imgBase64_2 = ImageTool.encodeTobase64(bitmapZoom);
                        photo2_btn.setBackground(new BitmapDrawable(bitmapZoom));
                    }

                    break;
                default:
                    // A cancelled or failed capture returns without touching the slots or showing
                    // the completion toast.
                    return;
            }
        } else if (requestCode == REQ_SEL_PHOTO) {
            switch (resultCode) {
                case RESULT_OK:
                    // A null data URI ends handling with no toast and no change to the slots.
                    Uri _uri = data.getData();
                    if (_uri == null) {
                        return;
                    }
                    //uri to file
                    File[] selFiles = UriTool.getFilesFromUris(this, new Uri[]{_uri}, true);
                    // The picked URI is turned into a file by UriTool so the same path-based
                    // decoding can run. Only the first file is used, since a single URI is passed.
                    picFilePath = selFiles[0].getPath();

                    long lenkb = new File(picFilePath).length() / 1024;

                    Bitmap bitmapZoom = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                    InputValidator.getJpegSizeKb(bitmapZoom);

                    // A zero-kilobyte result is treated as a failed decode, for example a
                    // non-image file, and the user is asked to pick again.
                    if (InputValidator.getJpegSizeKb(bitmapZoom) == 0) {
                        toast = Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    if (InputValidator.getJpegSizeKb(bitmapZoom) > imageMaxSize) {
                        toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    //依拍攝或選取照片順序imgBase64_1, imgBase64_2
                    try {
                        String imgType = picFilePath.substring(picFilePath.lastIndexOf("."));
                        String imgExtension = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);

                        if (imgIndex == 1) {
                            this.imgExtension1 = imgExtension;
                        } else if (imgIndex == 2) {
                            this.imgExtension2 = imgExtension;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //base64字串
                    if (imgIndex == 1) {
                        imgBase64_1 = ImageTool.encodeTobase64(bitmapZoom);
                        photo1_btn.setBackground(new BitmapDrawable(bitmapZoom));
                    } else if (imgIndex == 2) {
                        // Unlike the camera branch, only index 2 fills the second slot here.
                        imgBase64_2 = ImageTool.encodeTobase64(bitmapZoom);
                        photo2_btn.setBackground(new BitmapDrawable(bitmapZoom));
                    }
                    break;
                default:
                    return;
            }

        }else{
            return;
        }
        // Reached only after a successful branch. Swaps the placeholder icon and label of the slot
        // just filled for its close icon.
        setPhotobg();
        toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void declare() {
        // The Application object is cast to GlobalVariable, so the manifest must declare that
        // class as the application.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);
        checkBox1 = (CheckBox) findViewById(R.id.checkBox1);

        // memberData must hold a username; a missing value makes toString throw while the screen
        // is built.
        Map<String, Object> memberData = (Map<String, Object>) extras.getExtra("memberData", this);
        name_textView = (TextView) findViewById(R.id.name_textView);
        name_textView.setText(memberData.get("username").toString());
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        send_btn = (FrameLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        photo1_btn = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);
        til_id = findViewById(R.id.til_id);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        id_editText = (EditText) findViewById(R.id.id_editText);
        // When the flag is set, the ID is filled from memberData and the clear icon is hidden.
        if (globalVariable.isActive) {
            ApplyFormHelper.fillField(memberData, "idNumber", id_editText);
            til_id.setEndIconVisible(false);
        }
        id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());
        setNoteView(R.array.apply_empcust);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: both photos (skipped after
     * certificate sign-in), the pledge checkbox, a blank ID, then the ID checksum. Only after all
     * pass is the request map built and handed to needVerifyEmpId.
     */
    private void doAction() {
        if( !isFidoOk ){
            if (imgBase64_1.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證正面不可為空");
                return;
            }
            if (imgBase64_2.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證反面不可為空");
                return;
            }
        }
        //承諾事項
        if ( !checkBox1.isChecked()) {
            globalVariable.showSimpleErrorDialog(this, "尚未勾選承諾事項");
            return;
        }
        if (ApplyFormHelper.isBlank(id_editText, "")) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
            return;
        }
        if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
            return;
        }

        //Step1取得戶號
        HashMap<String, Object> data = (HashMap<String, Object>) extras.getExtra(bundle.getString("key"));
        data.size();
        String customNo = Objects.toString(data.get("customNo"));
        String data_string = data.toString();

        String customNo_bundle = bundle.getString("customNo");
        // The step-one data comes from ExtendedDataHolder under the extras' key. If the extras'
        // customer number matches the data's, that data is used and the stored
        // "applyEmpCustVerify" preference is removed. Otherwise the preference's JSON replaces it.
        // String.equals on the Object value is true only for a String with the same characters.
        // The extras must carry customNo, or this line throws.
        if (customNo_bundle.equals(data.get("customNo"))) {
            String clearCustom = Objects.toString(data.get("customNo"));
            globalVariable.removePreference( "applyEmpCustVerify" , this);
        } else {
            // If the preference is missing or not valid JSON, the catch keeps the data taken from
            // the holder.
            try {
                String tmpData = globalVariable.getStringPreference("applyEmpCustVerify", this);
                JSONObject jsonObject = new JSONObject(tmpData);
                data = (HashMap<String, Object>) RequestTask.toMap(jsonObject, this);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
            String customNo_check = Objects.toString(data.get("customNo"));
            data_string = data.toString();
        }


        // When photos were skipped after certificate sign-in, these entries are sent as empty
        // strings.
        data.put("image1", imgBase64_1);
        data.put("imageExt1", imgExtension1);
        data.put("image2", imgBase64_2);
        data.put("imageExt2", imgExtension2);
        // Upper-cased so that a leading lower-case letter typed by the user is sent as upper case.
        String idNumver = id_editText.getText().toString().toUpperCase();
        data.put("idNumber", idNumver);
        if( isFidoOk ) {
            data.put("transactionId", transactionId);// fido 腳教驗證需要.
        }

        // customNo, empId and customName must all be present; a missing one throws here, before
        // any request is sent.
        String electricNumber = data.get("customNo").toString();// 戶號
        String employerId = data.get("empId").toString();// 電業統一編號
        String electricName = data.get("customName").toString();// 戶名
        needVerifyEmpId(electricNumber, employerId, electricName, data);

    }

    /**
     * 確認是否需驗證電業統一編號，需要時送出申請
     */
    private void needVerifyEmpId(String electricNumber, String employerId, String electricName, HashMap<String, Object> data) {
        // Only these three fields are posted. The full data map is kept for the second request.
        String action = "member/electric/v2/needVerifyEmpId";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("electricNumber", electricNumber);// 戶號 electricNumber
        params.put("employerId", employerId);       // 電業統一編號
        params.put("electricName", electricName);       // 戶名

        // The task is created from the progress dialog through MediaDialogUtil.
        RequestTask task = MediaDialogUtil.createRequestTask(progress_dialog);
        task.execute("POST", action, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> respMap) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> respMap) {
                try {
                    // A code of 1 means success; any other code shows the server's message, which
                    // must then be present.
                    int code = (Integer) respMap.get("code");
                    if (code != 1) {//交易失敗
                        globalVariable.showSimpleErrorDialog(ApplyEmpCustStep2Activity.this, respMap.get("message").toString());
                        progress_dialog.dismiss();
                        return;
                    }

                    HashMap<String, Object> dataMap = (HashMap<String, Object>) respMap.get("data");
                    // String.valueOf accepts either a Boolean true or the string "true" as a
                    // positive answer.
                    String needVerify = String.valueOf(dataMap.get("needVerify"));
                    if ("true".equals(needVerify)) {
                        // The progress dialog stays open here; applyEmpCustVerify dismisses it
                        // when its own request ends.
                        applyEmpCustVerify(data);
                    } else {
                        // When no verification is needed, the server's note is shown and the flow
                        // stops on this screen.
                        String note = dataMap.get("note").toString();
                        globalVariable.showSimpleErrorDialog(ApplyEmpCustStep2Activity.this, note);
                        progress_dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Any cast error or missing key lands here and shows a generic error.
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyEmpCustStep2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    progress_dialog.dismiss();
                }
            }
        });

    }

    /**
     * Posts the full map built in doAction. On success, the whole response map is passed to step
     * three under "ret".
     */
    private void applyEmpCustVerify(HashMap<String, Object> data) {
        String action = "applyCase/applyEmpCustVerify";
        RequestTask task = MediaDialogUtil.createRequestTask(progress_dialog);
        task.execute("POST", action, globalVariable.getStringPreference("access_token", this), data, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> respMap) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> respMap) {
                try {
                    int code = (Integer) respMap.get("code");
                    if (code != 1) {//交易失敗
                        globalVariable.showSimpleErrorDialog(ApplyEmpCustStep2Activity.this, respMap.get("message").toString());
                    } else {
                        //交易成功轉頁
                        Bundle bundle = new Bundle();
                        // The response map is cast to HashMap so it can be stored as Serializable.
                        bundle.putSerializable("ret", (HashMap<String, Object>) respMap);
                        Intent intent = new Intent(ApplyEmpCustStep2Activity.this, ApplyEmpCustStep3Activity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyEmpCustStep2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));

                }
                // Placed after the try, so the dialog closes on success, on a server error and on
                // an exception alike.
                progress_dialog.dismiss();
            }
        });

    }

    /**
     * Each string in the array goes into the view whose id name is "note", its one-based position
     * and "_textView"; for example, the third entry goes to note3_textView and gets OrderSpan 3.
     * The layout needs one such view per entry, or findViewById returns null and setting the text
     * throws.
     */
    private void setNoteView(int array) {
        //注意事項
        String[] disclaimerArray = getResources().getStringArray(array);
        for (int i = 0; i < disclaimerArray.length; i++) {
            Resources res = getResources();
            String NoteString = "note";
            NoteString = NoteString + (i + 1) + "_textView";
            int disclaimerId = res.getIdentifier(NoteString, "id", getPackageName());
            TextView disclaimerView = (TextView) findViewById(disclaimerId);

            String disclaimerString = disclaimerArray[i];
            OrderSpan orderSpan = new OrderSpan(i + 1);
            // Only the first note highlights the consent phrase. That phrase must occur in the
            // string, because indexOf otherwise gives -1 and setSpan rejects a negative start.
            if (i == 0) {
                SpannableStringBuilder s = MediaDialogUtil.toSpannable(disclaimerString);
                String color_str = "本人已取得本電號用戶同意授權本次申辦之APP帳號";
                int color_start = disclaimerString.indexOf(color_str);
                ForegroundColorSpan fcsRed = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
                s.setSpan(orderSpan, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                s.setSpan(fcsRed, color_start, color_start + color_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                MediaDialogUtil.setSpannableText(s, disclaimerView);
            } else {
                SpannableString s = new SpannableString(disclaimerString);
                s.setSpan(orderSpan, 0, disclaimerString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                disclaimerView.setText(s);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.photo1_btn:
                // imgIndex is set before the chooser so that onActivityResult and setPhotobg fill
                // the matching slot.
                imgIndex = 1;
                initPhotoDialog();
                break;
            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog();
                break;
            case R.id.send_btn:
                doAction();
                break;
            case R.id.fido_btn:
                fido();
                break;
        }
    }


    /**
     * Requires the camera feature even for gallery selection. Without camera permission, it only
     * requests that permission and shows no chooser.
     */
    @SuppressLint("NewApi")
    private void initPhotoDialog() {
        PackageManager pm = this.getPackageManager();
        boolean isCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!isCamera) {
            globalVariable.showSimpleErrorDialog(this, "無法使用此功能");
            return;
        }

        if (globalVariable.hasCameraPermission()) {
            final Dialog d = new Dialog(this, R.style.selectorDialog_v3);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setContentView(R.layout.layout_photo_dialog);
            Window window = d.getWindow();

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
            // The dialog width is the screen width minus 40 dp, with the height wrapping its
            // content.
            window.setLayout(CustUtil.getWitdth(this) - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

            FrameLayout photo_btn1 = (FrameLayout) d.findViewById(R.id.photo_btn1);
            FrameLayout photo_btn2 = (FrameLayout) d.findViewById(R.id.photo_btn2);
            FrameLayout cancel_button = (FrameLayout) d.findViewById(R.id.cancel_button);

            photo_btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                    // Any earlier capture in the same file is replaced by an empty file before the
                    // camera starts.
                    File imgFile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                    try {
                        if (imgFile.exists()) {
                            imgFile.delete();
                            imgFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The authority is the package name plus ".fileprovider", and it must match
                    // the provider declared in the manifest.
                    Uri photoUri = FileProvider.getUriForFile(ApplyEmpCustStep2Activity.this
                            , getPackageName() + ".fileprovider"
                            , imgFile);

                    Intent tmpIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    tmpIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    tmpIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    // Read and write access to the URI is granted to every activity that can
                    // handle the capture intent, because the camera app writes into this app's
                    // private file.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(tmpIntent , PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName ,photoUri , Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivityForResult(tmpIntent, REQ_SHOT);
                }
            });

            photo_btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                    boolean checkStorage = globalVariable.hasStoragePermission();
                    if (checkStorage) {
                        Uri tmpUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // The picker starts only if at least one activity answers ACTION_PICK for
                        // images; otherwise the tap does nothing.
                        int haveActivitiesCount = ApplyFormHelper.countActivities(Intent.ACTION_PICK, tmpUri, "image/*", getPackageManager(), 1);
                        if (haveActivitiesCount > 0) {
                            Intent intent = ApplyFormHelper.createPickIntent(Intent.ACTION_PICK
                                    , tmpUri, "image/*"
                                    , "選取照片");
                            startActivityForResult(intent, REQ_SEL_PHOTO);
                        }
                    } else {
                        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                        // From API 33 (TIRAMISU), READ_MEDIA_IMAGES is requested in place of
                        // READ_EXTERNAL_STORAGE.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission = Manifest.permission.READ_MEDIA_IMAGES;
                        }
                        ActivityCompat.requestPermissions(ApplyEmpCustStep2Activity.this, new String[]{permission}, REQUEST_SD);
                    }
                }
            });

            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                }
            });

            d.show();

            boolean isCameraHas = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (!isCameraHas) {
                photo_btn1.setVisibility(View.GONE);
            }


        } else {
            // Camera permission is requested with REQUEST_CAMERA; the chooser is not opened in
            // this call.
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            requestPermissions(permissions, REQUEST_CAMERA);
        }
    }

    /**
     * Looks up the button, icon, label and close icon of the current slot by resource names built
     * from a prefix, imgIndex and a suffix. It hides the icon and label and shows the close icon.
     * The listener captures these views, so it acts on this slot even after imgIndex changes.
     */
    private void setPhotobg() {
        int view_id = getResources().getIdentifier(NameBuilder.build(MediaDialogUtil.prefixedBuilder("photo"), imgIndex, "_btn"), "id", getPackageName());
        int view_id_image = getResources().getIdentifier(NameBuilder.build(MediaDialogUtil.prefixedBuilder("photo"), imgIndex, "_image"), "id", getPackageName());
        int view_id_text = getResources().getIdentifier(NameBuilder.build(MediaDialogUtil.prefixedBuilder("photo"), imgIndex, "_text"), "id", getPackageName());
        int view_id_close = getResources().getIdentifier(NameBuilder.build(MediaDialogUtil.prefixedBuilder("close"), imgIndex, "_image"), "id", getPackageName());
        LinearLayout photo_btn = (LinearLayout) findViewById(view_id);
        ImageView photo_image = (ImageView) findViewById(view_id_image);
        ImageView close_image = (ImageView) findViewById(view_id_close);
        TextView photo_text = (TextView) findViewById(view_id_text);
        photo_image.setVisibility(View.INVISIBLE);
        photo_text.setVisibility(View.INVISIBLE);
        close_image.setVisibility(View.VISIBLE);
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photo_image.setVisibility(View.VISIBLE);
                photo_text.setVisibility(View.VISIBLE);
                close_image.setVisibility(View.GONE);
                photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                // The slot to clear is chosen by the button's id, not by imgIndex, so clearing
                // photo 1 works after photo 2 was taken. doAction then requires that side again
                // unless certificate sign-in succeeded.
                switch (photo_btn.getId()) {
                    case R.id.photo1_btn:
                        imgBase64_1 = "";
                        imgExtension1 = "";
                        break;
                    case R.id.photo2_btn:
                        imgBase64_2 = "";
                        imgExtension2 = "";
                        break;
                }
            }
        });
    }

    /**
     * Makes the fixed character range 33 to 42 of this note clickable, and a tap opens a web page
     * through ACTION_VIEW. The offsets count characters in this exact string, so any edit to the
     * text means recounting them.
     */
    private void setFidoNote() {
        TextView fido_noteTextView = (TextView) findViewById(R.id.fido_noteTextView);
        SpannableStringBuilder spanBuilder = MediaDialogUtil.toSpannable("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The colour is set after super.updateDrawState, so it replaces the default link
                // colour.
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        };
        spanBuilder.setSpan(clickableSpan, 33, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fido_noteTextView.setText(spanBuilder);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        fido_noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Starts certificate sign-in. If no activity handles the verifySign link, an install prompt
     * appears instead. Otherwise the ID is validated as in doAction and a sign request is posted.
     * The returned ticket is then sent to the certificate app in a deep link, and the reply is
     * read by checkFido through onNewIntent.
     */
    private void fido() {
        // 確認有無裝行動自然人憑證
        Uri intentUri = Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign");
        Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        if( componentName == null ){
            shoWFidoAlert();
        }else{
            // 按鈕打 api接口 applyCase/fido/moi/sign

            if (ApplyFormHelper.isBlank(id_editText, "")) {
                globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
                return;
            }
            if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
                return;
            }

            HashMap<String, Object> params = MediaDialogUtil.createParamMap(progress_dialog);
            params.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this ,true));
            params.put("idNumber", id_editText.getText().toString().toUpperCase());
            params.put("applTp", "K23");
            params.put("custNo", bundle.getString("customNo"));
            // Earlier sign-in state is cleared before the request. A late reply with an older
            // ticket then no longer matches, and isFidoOk cannot stay true from an earlier
            // attempt.
            transactionId = "";
            spTicket = null;
            isFidoOk = false;
            RequestTask task = new RequestTask();
            task.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token", this ),
                    params, getApplicationContext(), new RequestTaskHandler() {
                        @Override
                        public void loginTimeOut(Map<String, Object> respMap) {
                            progress_dialog.dismiss();
                        }
                        @Override
                        public void onPostExecute(Map<String, Object> respMap) {
                            String data_string = respMap.toString();
                            try {
                                int code = (Integer) respMap.get("code");
                                if (code != 1) {//交易失敗
                                    globalVariable.showSimpleErrorDialog(ApplyEmpCustStep2Activity.this, respMap.get("message").toString());
                                } else {
                                    //串成 url
                                    Map<String, Object> data = (Map<String, Object>) respMap.get("data");
                                    // Stored before the launch so checkFido can compare the
                                    // returning sp_ticket, and doAction can send transactionId.
                                    spTicket = (String) data.get("spTicket");
                                    transactionId = (String) data.get("transactionId");
                                    String rtnUrl = (String) data.get("rtnUrl");
                                    String rtnVal = (String) data.get("rtnVal");

                                    // The server's values are appended to the query as returned,
                                    // with token left empty.
                                    String url = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + spTicket+"&rtn_url=" + rtnUrl+"&rtn_val=" + rtnVal;

                                    // resolveActivity was checked earlier, but this launch is
                                    // still guarded in case no activity accepts this exact URI.
                                    try{
                                        Intent cintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(cintent);
                                    } catch (ActivityNotFoundException e){
                                        // There is no activity to perform this intent
                                        shoWFidoAlert();
                                    }

                                }
                            } catch( Exception e ){
                                Log.getStackTraceString(e);
                            }
                            // Runs after the success branch, the failure branch and any caught
                            // exception.
                            progress_dialog.dismiss();



                        }



                    });


        }

    }

    /**
     * The dialog is shown first, then its content is built; MediaDialogUtil.findViewIn gets both
     * the dialog and the inflated layout. Confirming opens the store page of the certificate app.
     * Cancelling only closes the dialog, which leaves photo upload as the way to continue.
     */
    private void shoWFidoAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.errorDialog_v2);
        final AlertDialog alertDialog2 = dialogBuilder.create();
        alertDialog2.setCancelable(false);
        alertDialog2.show();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_fido_note_dialog, null);
        TextView title_textView = (TextView) MediaDialogUtil.findViewIn(alertDialog2, layout, R.id.title_textView);
        TextView msg_textView = (TextView) layout.findViewById(R.id.msg_textView);
        TextView note1_textView = (TextView) layout.findViewById(R.id.note1_textView);
        TextView note2_textView = (TextView) layout.findViewById(R.id.note2_textView);

        String note1_text = "本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。";
        SpannableStringBuilder builder = MediaDialogUtil.toSpannable(note1_text);
        OrderSpan tmpOrderSpan1 = new OrderSpan(1, (ImageTool.dip2px(this, 10)));
        // OrderSpan numbers this note 1 with a 10 dp indent over characters 0 to 52, and
        // characters 4 to 18 get the highlight colour. Both ranges are fixed offsets into
        // note1_text.
        builder.setSpan(tmpOrderSpan1, 0, 52, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fcsRed1 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        builder.setSpan(fcsRed1, 4, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1_textView.setText(new SpannableString(builder));

        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        builder2.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        OrderSpan tmpOrderSpan2 = new OrderSpan(2, (ImageTool.dip2px(this, 10)));
        // Both spans cover characters 0 to 34 of the appended sentence, so the whole second note
        // is numbered 2 and coloured.
        builder2.setSpan(tmpOrderSpan2, 0, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan fcsRed2 = new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue));
        builder2.setSpan(fcsRed2, 0, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.bindButton(builder2, note2_textView, layout, R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout) layout.findViewById(R.id.close_btn);
        TextView close_textView = (TextView) layout.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView) layout.findViewById(R.id.ok_textView);

        ok_textView.setText("確定");
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog2.dismiss();
                // A market: URI opens the store listing for the certificate app's package.
                String url = "market://details?id=tw.gov.moi.tfido";

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog2.dismiss();
            }
        });
    }

}
