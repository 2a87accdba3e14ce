/*
 * Drives the second step of an employee-customer application, in which the applicant proves
 * identity either by uploading front and back images of an ID document (tab 0) or by verifying
 * through an external certificate app (tab 1). Photo results come back through onActivityResult
 * and are stored as base64 strings in fields keyed by _imageNumber. The certificate flow posts a
 * sign request, opens the external app with the returned ticket, and accepts the result in
 * onNewIntent only when the ticket matches. Submitting checks the chosen tab's inputs and the
 * consent box, asks the server whether verification is needed, then posts the application and
 * opens step 3.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Shares its state across callbacks through fields: _imageNumber routes a photo result to a slot,
 * currentTab picks which checks run on submit, and spTicket, _transactionId and isFidoSuccess
 * carry the certificate result from the sign request to the callback and into the submitted map.
 */
public class ApplyEmpCustStep2V3Activity extends BaseActivity implements OnClickListener {
    /**
     * Request codes that onActivityResult compares against to tell a camera capture (100) from a
     * gallery pick (1000); they are separate from permission request codes 1 and 2.
     */
    public static int _cameraRequestCode = 100, _galleryRequestCode = 1000;
    public static final String logTag = "ApplyEmpCustStep2V3Activity";
    public Dialog _dialog;
    public GlobalVariable ctl;
    public Bundle extras;
    /**
     * _imageNumber is 1 for the front slot and 2 for the back slot; it is set before the picker
     * opens and read again when the result arrives, so it must not change in between. The width
     * and height cap the decoded bitmap; currentTab 0 is the photo tab and 1 is the certificate
     * tab.
     */
    public int _imageNumber = 1, _maxImageWidth = 1000, _maxImageHeight = 1000, currentTab = 0;
    /**
     * The image data fields hold base64 text, and an empty string means "no image yet"; the send
     * handler checks exactly that length.
     */
    public String _path = "", _agree = "", _frontImageData = "", _backImageData = "", _transactionId;
    /**
     * Member profile map read from the data holder under "memberData"; its "idNumber" and
     * "username" entries are compared with the typed fields before certificate verification.
     */
    public Map _modifyData;
    /**
     * Limit in the units returned by getJpegSizeKb; with 1000, a bitmap reported at 1001 is
     * rejected and one at 1000 is accepted.
     */
    public long _maxImageSize = 1000;
    public String _frontImageExt = "", _backImageExt = "";
    public ImageView back_btn;
    public FrameLayout send_btn;
    public ExtendedDataHolder preferenceStore;
    public EditText idNumberEditText, nameEditText;
    public LinearLayout photo1_btn, photo2_btn;
    public CheckBox checkBox1;
    public TextInputLayout nameTextInputLayout, idNumberTextInputLayout;
    public View photoZone, fidoZone;
    public FrameLayout tabButton1, tabButton2;
    public TextView tabTextView1, tabTextView2;
    public ImageView tabImageView1, tabImageView2;
    public View icon_bg1, icon_bg2;
    /**
     * Becomes true only in handleFidoCallback after a matching ticket with error code "0"; it
     * locks the tab switch and adds transactionId to the submitted map.
     */
    public Boolean isFidoSuccess = false;
    /**
     * Records the ID number that was on screen when verification succeeded.
     */
    public String verifyId = "";
    /**
     * Ticket from the sign response; the callback URI must carry the same value or the result is
     * treated as a failure.
     */
    public String spTicket;

    public static String getLogTag() {
        return logTag;
    }

    public static int getCameraRequestCode() {
        return _cameraRequestCode;
    }

    public static int getGalleryRequestCode() {
        return _galleryRequestCode;
    }

    /**
     * Needs preferenceStore to be set first, since it reads the member map from it; onCreate
     * assigns the store before calling this.
     */
    private void initViews() {
        ctl = (GlobalVariable) getApplicationContext();
        _dialog = ctl.createProgressDialog(this, _dialog);
        LinearLayout root_layout = findViewById(R.id.root_layout);
        ctl.attachTouchListenerRecursive(root_layout);

        checkBox1 = findViewById(R.id.checkBox1);
        // Loaded here for prefill; onResume reloads it so that later comparisons see any edits
        // made in the member screen.
        _modifyData = (Map) preferenceStore.getExtra("memberData", ApplyEmpCustStep2V3Activity.this);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        photo1_btn = findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);

        idNumberTextInputLayout = findViewById(R.id.til_id);
        idNumberTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        nameTextInputLayout = findViewById(R.id.til_name);
        nameTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        idNumberEditText = findViewById(R.id.id_editText);
        nameEditText = findViewById(R.id.name_editText);
        // When the global flag is set, both fields start with the member's ID and name and the
        // clear icon on the ID field is hidden. This dereferences _modifyData, so the member map
        // must exist in that case.
        if (ctl.isActive) {
            idNumberEditText.setText(_modifyData.get("idNumber").toString());
            nameEditText.setText(_modifyData.get("username").toString());
            idNumberTextInputLayout.setEndIconVisible(false);
        }
        idNumberEditText.setTransformationMethod(new IDChangeInputTransformationMethod());
        setNoteText(R.array.apply_empcust);

    }

    /**
     * Builds the request map for submission from stored data plus this screen's inputs, then hands
     * it to checkNeedVerifyEmpId, which decides whether the apply call is made.
     */
    private void submitApplication() {
        HashMap map = (HashMap) preferenceStore.getExtra(extras.getString("key"));
        map.size();
        Objects.toString(map.get("customNo"));
        map.toString();
        // If the customer number passed in the intent matches the stored map, that map is used and
        // the saved verify response is dropped. Otherwise the map is rebuilt from the saved
        // "applyEmpCustVerify" JSON. If parsing fails, the catch keeps the map from the data
        // holder.
        if(extras.getString("customNo").equals(map.get("customNo"))){
            Objects.toString(map.get("customNo"));
            ctl.removePreference("applyEmpCustVerify", ApplyEmpCustStep2V3Activity.this);
        }else{
            try {
                String response = ctl.getStringPreference("applyEmpCustVerify", ApplyEmpCustStep2V3Activity.this);
                map = (HashMap) RequestTask.toMap(new JSONObject(response), ApplyEmpCustStep2V3Activity.this);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
            Objects.toString(map.get("customNo"));
            map.toString();
        }
        // Adds the applicant name and both images with their extensions; on the certificate tab
        // the image fields may still be empty strings.
        map.put("applyName", nameEditText.getText().toString());
        map.put("image1", _frontImageData);
        map.put("imageExt1", _frontImageExt);
        map.put("image2", _backImageData);
        map.put("imageExt2", _backImageExt);
        // The transaction id from the sign response is included only after a successful
        // certificate callback.
        if(isFidoSuccess)
            map.put("transactionId", _transactionId);

        // The server call takes the map's customNo, empId and customName as electricNumber,
        // employerId and electricName, and it carries the full map through for the follow-up
        // request.
        checkNeedVerifyEmpId(map.get("customNo").toString(),map.get("empId").toString(),map.get("customName").toString(),map);

    }

    /**
     * Posts the application map; on code 1 it opens step 3 with the whole response serialized
     * under "ret", and on any other code it shows the server message.
     */
    public final void postApplyEmpCustVerify(HashMap map) {
        _dialog.show();
        RequestTask apiRequest = new RequestTask();
        String access_token = ctl.getStringPreference("access_token", ApplyEmpCustStep2V3Activity.this);
        apiRequest.execute("POST", "applyCase/applyEmpCustVerify", access_token, map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    // The cast expects an Integer under "code"; a missing or differently typed
                    // value throws and falls into the generic error dialog below.
                    int code = (int) ret.get("code");

                    if (code != 1) {
                        ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, ret.get("message").toString());
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ret", (HashMap) ret);
                        Intent intent = new Intent(ApplyEmpCustStep2V3Activity.this, ApplyEmpCustStep3V3Activity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    getLogTag();
                    Log.getStackTraceString(e);
                    ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Dismisses the progress dialog on success and on failure alike, including the one
                // left showing by checkNeedVerifyEmpId.
                _dialog.dismiss();
            }

            // A login timeout only closes the progress dialog; no error is shown from here.
            @Override
            public void loginTimeOut(Map ret) {
                _dialog.dismiss();
            }
        });
    }

    /**
     * Asks the server whether the employer ID needs verification before applying. The progress
     * dialog stays up when the apply request follows, and is dismissed on every other path.
     */
    public final void checkNeedVerifyEmpId(String electricNumber, String employerId, String electricName, HashMap applyMap) {
        final HashMap _applyMap = applyMap;
        HashMap map = new HashMap();
        map.put("electricNumber", electricNumber);
        map.put("employerId", employerId);
        map.put("electricName", electricName);
        // Shown here and not dismissed on the needVerify path, so the spinner covers both
        // requests; postApplyEmpCustVerify calls show on the same dialog and closes it when it
        // finishes.
        _dialog.show();
        RequestTask apiRequest = new RequestTask();
        String access_token = ctl.getStringPreference("access_token", ApplyEmpCustStep2V3Activity.this);
        apiRequest.execute("POST", "member/electric/v2/needVerifyEmpId", access_token, map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    int code = (int) ret.get("code");

                    if (code != 1) {
                        ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, ret.get("message").toString());
                        _dialog.dismiss();
                    } else {
                        HashMap data = (HashMap) ret.get("data");
                        // Comparing the string form accepts either a Boolean true or the text
                        // "true" from the parsed JSON; a missing value becomes "null" and counts
                        // as false.
                        boolean needVerify = "true".equals(String.valueOf(data.get("needVerify")));
                        if (needVerify) {
                            // The server's "note" is shown instead when verification is not
                            // needed, and the application is not posted.
                            postApplyEmpCustVerify(_applyMap);
                        } else {
                            ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, data.get("note").toString());
                            _dialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    getLogTag();
                    Log.getStackTraceString(e);
                    ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    _dialog.dismiss();
                }
            }

            @Override
            public void loginTimeOut(Map ret) {
                _dialog.dismiss();
            }
        });
    }

    //開啟行動自然人憑證APP進行驗證
    private void startFidoVerify() {
        // The name is checked first and then the ID against the stored member data. A mismatch
        // opens the update dialog for that field and stops here, because the certificate must
        // belong to the member.
        if (!nameEditText.getText().toString().equals(_modifyData.get("username").toString())) {
            showUpdateMemberDialog(ApplyEmpCustStep2V3Activity.this, nameTextInputLayout);
        } else if (!idNumberEditText.getText().toString().equals(
                _modifyData.get("idNumber").toString())) {
            showUpdateMemberDialog(ApplyEmpCustStep2V3Activity.this, idNumberTextInputLayout);
        } else {
            // Resolving the scheme URI checks whether any installed app can handle it before a
            // request is spent on the server.
            Uri uri = Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ComponentName resInfo = intent.resolveActivity(this.getPackageManager());
            if (resInfo == null) {
                //未安裝行動自然人憑證APP
                showFidoInstallDialog();
            } else {
                // The empty check runs before the format check, so a blank field shows the "empty"
                // message rather than the format error.
                if (idNumberEditText.getText().toString().matches("")) {
                    ctl.showInputErrorWithFocus(idNumberTextInputLayout, "身分證字號不可為空");
                } else if (!GlobalVariable.isValidIdNumber(idNumberEditText.getText().toString())) {
                    ctl.showInputErrorWithFocus(idNumberTextInputLayout, "身分證檢核錯誤");
                } else {
                    _dialog.show();
                    HashMap m = new HashMap();
                    m.put("userId", ctl.getEncryptedPreference("mmMyKey", ApplyEmpCustStep2V3Activity.this, true));
                    m.put("idNumber", idNumberEditText.getText().toString().toUpperCase());
                    m.put("applTp", "K23");
                    m.put("custNo", extras.getString("customNo"));
                    // Clears the previous attempt's ticket, transaction and success flag, so a
                    // stale callback cannot match and an earlier success does not carry over.
                    _transactionId = "";
                    spTicket = null;
                    isFidoSuccess = false;

                    RequestTask apiRequest = new RequestTask();
                    String access_token = ctl.getStringPreference("access_token", ApplyEmpCustStep2V3Activity.this);
                    apiRequest.execute("POST", "applyCase/fido/moi/sign", access_token, m, getApplicationContext(), new RequestTaskHandler() {
                        @Override
                        public void onPostExecute(Map ret) {
                            getLogTag();
                            ret.toString();
                            try {

                                int statusCode = (int) ret.get("code");
                                if (statusCode != 1) {
                                    ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, ret.get("message").toString());
                                } else {
                                    // Both values come from the response's "data" map; the ticket
                                    // is kept so that handleFidoCallback can compare it with the
                                    // one returned by the external app.
                                    spTicket = (String) ((Map) ret.get("data")).get("spTicket");
                                    _transactionId = (String) ((Map) ret.get("data")).get("transactionId");

                                    String token = "";
                                    String rtnUrl = (String) ((Map) ret.get("data")).get("rtnUrl");
                                    String rtnVal = (String) ((Map) ret.get("data")).get("rtnVal");

                                    // The deep link carries the ticket and the server-supplied
                                    // return URL and value, with an empty token; the external app
                                    // is expected to call back through rtn_url, which arrives in
                                    // onNewIntent.
                                    String schemaUri = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=" + token + "&sp_ticket=" + spTicket + "&rtn_url=" + rtnUrl + "&rtn_val=" + rtnVal;
                                    try {
                                        // An app may still be missing at launch time even after
                                        // the earlier resolve check, so ActivityNotFoundException
                                        // leads to the same install prompt.
                                        Intent fidoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemaUri));
                                        startActivity(fidoIntent);
                                    } catch (ActivityNotFoundException activityNotFoundException) {
                                        //未安裝行動自然人憑證APP
                                        showFidoInstallDialog();
                                    }
                                }
                            } catch (Exception e) {
                                getLogTag();
                                Log.getStackTraceString(e);
                            }
                            _dialog.dismiss();
                        }

                        @Override
                        public void loginTimeOut(Map ret) {
                            _dialog.dismiss();
                        }
                    });
                }
            }

        }
    }

    /**
     * A modal dialog that cannot be cancelled by tapping outside. Confirm opens the member edit
     * screen and clears the field error; cancel leaves the user here with the mismatching field
     * flagged.
     */
    public void showUpdateMemberDialog(Context context, TextInputLayout textInputLayout) {
        GlobalVariable ctl = (GlobalVariable) context.getApplicationContext();
        Dialog _dialog = new Dialog(context, R.style.selectorDialog_v3);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setCancelable(false);
        _dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);
        Window window = _dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Dialog width is the display width minus 40dp, for example 1080px − 120px = 960px at 3x
        // density.
        window.setLayout(GlobalVariable.getDisplayWidth(context) - ctl.dpToPx(context,40), WindowManager.LayoutParams.WRAP_CONTENT);
        TextView title1_textView = _dialog.findViewById(R.id.title1_textView);
        TextView title3_textView = _dialog.findViewById(R.id.title3_textView);
        TextView title2_textView = _dialog.findViewById(R.id.title2_textView);
        title2_textView.setVisibility(View.GONE);
        TextView send_btn_textView = _dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancel_button = _dialog.findViewById(R.id.cancel_button);
        title1_textView.setText("會員資料需更新");
        send_btn_textView.setText("更新會員資料");
        FrameLayout send_button = _dialog.findViewById(R.id.send_btn);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("採行動自然人憑證方式申請，申請人須為會員本人(自然人)，請確認並更新會員資料，即可繼續申辦流程。");

        ForegroundColorSpan bule_color = new ForegroundColorSpan(context.getResources().getColor(R.color.default_green));
        // Colors a fixed character range, offsets 32 to 38, of the message; if the text is edited,
        // a different part gets colored, and an end past the text length makes setSpan throw.
        ssb.setSpan(bule_color, 32, 38, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3_textView.setText(new SpannableString(ssb));
        title3_textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The error on the field is cleared when the user goes to edit their data, so it does not
        // linger after they return.
        send_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _dialog.dismiss();
                Intent intent = new Intent(context, MemberEditAccountV3Activity.class);
                ((Activity) context).startActivity(intent);
                textInputLayout.setError(null);
            }
        });
        _dialog.show();
        _dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Cancel instead shows an error on the mismatching field and moves focus to it.
        cancel_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                _dialog.dismiss();
                ctl.showInputErrorWithFocus(textInputLayout, "與會員資料不符，請至會員專區更新資料");

            }
        });
        _dialog.show();
    }

    /**
     * Requires the camera feature, then camera permission, before showing the
     * camera/gallery/cancel dialog. Without permission, it requests CAMERA with code 1 and shows
     * no dialog on that tap.
     */
    private void showPhotoPicker() {
        // Check to see if the Camera is installed.
        PackageManager pm = this.getPackageManager();
        // Devices without a camera get an error dialog, and the gallery option is not offered
        // either.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, "無法使用此功能");
        } else if (ctl.hasCameraPermission()) {
            final Dialog _dialog = new Dialog(this, R.style.selectorDialog_v3);
            _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            _dialog.setCancelable(false);
            _dialog.setContentView(R.layout.layout_photo_dialog_v3);
            Window window = _dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            //調整 dialog的寬高
            window.setLayout(GlobalVariable.getDisplayWidth(this) - ctl.dpToPx(ApplyEmpCustStep2V3Activity.this,40), WindowManager.LayoutParams.WRAP_CONTENT);

            FrameLayout photo_btn1 = (FrameLayout) _dialog.findViewById(R.id.photo_btn1);
            FrameLayout photo_btn2 = (FrameLayout) _dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancel_button = (FrameLayout) _dialog.findViewById(R.id.cancel_button);

            photo_btn1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                        //重建拍照暫存檔
                        File file = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                        // An existing temp file is deleted and recreated empty, so a failed
                        // capture cannot reuse the previous photo. If the file does not exist yet,
                        // it is left for the camera app to create.
                        try {
                            if (file.exists()) {
                                file.delete();
                                file.createNewFile();
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // The FileProvider authority is the package name plus ".fileprovider" and
                        // must match the provider declared for the app, or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(ApplyEmpCustStep2V3Activity.this, getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // Grants read and write on the output URI to every activity that can
                        // handle the capture intent, so whichever camera app the user chooses can
                        // write the file.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // The result is handled in onActivityResult, which reads the fixed temp
                        // path instead of the returned intent.
                        startActivityForResult(intent, getCameraRequestCode());
                }
            });
            photo_btn2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                    // On the gallery path, storage permission is checked only after the dialog
                    // closes.
                    if (ctl.hasStoragePermission()) {
                        // Check to see if any app can pick an image.

                        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(
                                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), PackageManager.GET_ACTIVITIES);

                        // If no app can pick images, nothing is launched and no message is shown.
                        if (list.size() > 0) {
                            Intent intent = new Intent(Intent.ACTION_PICK, uri)
                                    // Filter to show only images, using the image MIME data type.
                                    .setType("image/*");
                            Intent chooser = Intent.createChooser(intent, "選取照片");
                            startActivityForResult(chooser, getGalleryRequestCode());
                        }
                    } else {
                        ArrayList<String> invalidPermissions=new ArrayList<>();
                        // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES, and earlier
                        // versions use READ_EXTERNAL_STORAGE; the request uses code 2.
                        String stoargePermission= Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU?READ_MEDIA_IMAGES:READ_EXTERNAL_STORAGE;
                        invalidPermissions.add(stoargePermission);
                        String[] stringPermissions = invalidPermissions.toArray(new String[invalidPermissions.size()]);
                        ActivityCompat.requestPermissions(ApplyEmpCustStep2V3Activity.this,stringPermissions, 2);
                    }
                }
            });
            cancel_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _dialog.dismiss();
                }
            });
            _dialog.show();

            // If the camera is not installed...
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // Hide the camera button.
                photo_btn1.setVisibility(View.GONE);
            }
        }else{
            requestPermissions(new String[]{CAMERA},1);
        }
    }

    /**
     * Makes a fixed part of the certificate note clickable, opening a web page in the browser.
     */
    private void setupFidoNote() {
        TextView fido_noteTextView = (TextView) findViewById(R.id.fido_noteTextView);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");
        // updateDrawState keeps the default link styling from super and then replaces the color
        // with the app's green.
        ClickableSpan clickableSpanAgree = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://fido.moi.gov.tw/pt");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint tp) {
                super.updateDrawState(tp);
                tp.setColor(ApplyEmpCustStep2V3Activity.this.getResources().getColor(R.color.default_green));
            }
        };
        // Character offsets 33 to 42 choose the clickable text; they must stay within the note's
        // length or setSpan throws.
        ssb.setSpan(clickableSpanAgree, 33, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fido_noteTextView.setText(ssb);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, and the
        // link would not respond.
        fido_noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fills numbered note views from a string array. Entry i goes to the view named
     * "note(i+1)_textView", so the layout needs a matching view for every entry.
     */
    private void setNoteText(int rid) {
        //設定注意事項
        String[] notes = this.getResources().getStringArray(rid);

        for (int i = 0; i < notes.length; i++) {
            // The ID is found by name at runtime; with an array of three entries this looks up
            // note1_textView through note3_textView. A missing view gives id 0, a null lookup, and
            // a crash at setText.
            int note_textView_id = getResources().getIdentifier("note" + (i + 1) + "_textView", "id", this.getPackageName());
            TextView note = (TextView) findViewById(note_textView_id);
            String strNote = notes[i];
            OrderSpan ns = new OrderSpan((i + 1));
            // Only the first note gets the extra color highlight; every note gets an OrderSpan
            // numbered from 1.
            if (i == 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(strNote);
                String checkThis = "本人已取得本電號用戶同意授權本次申辦之APP帳號";
                // The phrase must appear in the first note, because indexOf returns -1 otherwise
                // and setSpan rejects a negative start.
                int start = strNote.indexOf(checkThis);
                ForegroundColorSpan color = new ForegroundColorSpan(this.getResources().getColor(R.color.text_watermelon_v3));
                ssb.setSpan(ns, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.setSpan(color, start, start + checkThis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                note.setText(new SpannableString(ssb));
            } else {
                SpannableString ss = new SpannableString(strNote);
                ss.setSpan(ns, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                note.setText(ss);
            }
        }
    }

    /**
     * Switches the current slot (_imageNumber) into its "has image" state; view IDs are built from
     * the number, so slot 2 uses photo2_btn, photo2_image, photo2_text and close2_image.
     */
    private void resetPhotoSlot() {
        int ll_btn_photo_id = getResources().getIdentifier("photo" + _imageNumber + "_btn", "id", this.getPackageName());
        int btn_photo_id = getResources().getIdentifier("photo" + _imageNumber + "_image", "id", this.getPackageName());
        int btn_photo_text_id = getResources().getIdentifier("photo" + _imageNumber + "_text", "id", this.getPackageName());
        int btn_photo_close_id = getResources().getIdentifier("close" + _imageNumber + "_image", "id", this.getPackageName());
        LinearLayout ll_btn_photo = findViewById(ll_btn_photo_id);
        ImageView btn_photo = findViewById(btn_photo_id);
        ImageView btn_photo_close = findViewById(btn_photo_close_id);
        TextView btn_photo_text = findViewById(btn_photo_text_id);
        // The placeholder icon and text are hidden so that the photo, already set as the button
        // background, shows, and the close icon appears for removal.
        btn_photo.setVisibility(View.INVISIBLE);
        btn_photo_text.setVisibility(View.INVISIBLE);
        btn_photo_close.setVisibility(View.VISIBLE);
        // The close listener captures this slot's views, so it clears the right slot even if
        // _imageNumber changes later.
        btn_photo_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_photo.setVisibility(View.VISIBLE);
                btn_photo_text.setVisibility(View.VISIBLE);
                btn_photo_close.setVisibility(View.GONE);
                ll_btn_photo.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                // Chooses which image fields to empty by the button's ID, not by _imageNumber;
                // emptying them makes the send checks treat the slot as missing again.
                switch (ll_btn_photo.getId()) {
                    case R.id.photo1_btn:
                        _frontImageData = "";
                        _frontImageExt = "";
                        break;
                    case R.id.photo2_btn:
                        _backImageData = "";
                        _backImageExt = "";
                        break;
                }

            }
        });
    }

    /**
     * Handles results for both pickers the same way: decode within 1000×1000, reject by size,
     * record the extension, store base64, show the bitmap, then switch the slot's state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled capture (a result other than RESULT_OK) leaves the slot unchanged.
        if (requestCode == _cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                // Reads the temp file that the capture intent was told to write; the returned
                // intent is not used.
                _path = getFilesDir().getAbsolutePath() + "/image_upload.jpg";
                File file = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                new File(_path).length();
                // Decoded within the 1000×1000 bounds set by the width and height fields.
                Bitmap bitmap = ImageTool.getBitmapByViewSize(_path, _maxImageWidth, _maxImageHeight);
                InputValidator.getJpegSizeKb(bitmap);
                // An oversized result shows a toast and returns before any field changes, so the
                // slot keeps its previous image.
                if (InputValidator.getJpegSizeKb(bitmap) > _maxImageSize) {
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // Rotation follows the EXIF orientation tag of the captured file; other values,
                // including undefined, leave the bitmap as decoded. A failure to read EXIF skips
                // rotation and the extension, but the image is still stored.
                try {
                    //依照片 EXIF 方向旋轉
                    int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        bitmap = ImageTool.rotateImage(bitmap, 180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        bitmap = ImageTool.rotateImage(bitmap, 90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        bitmap = ImageTool.rotateImage(bitmap, 270);
                    }
                    String path = _path;
                    path.substring(path.lastIndexOf("."));
                    // Takes the text after the last dot; for ".../image_upload.jpg" this gives
                    // "jpg", so camera images always get that extension.
                    String ext = _path.substring(_path.lastIndexOf(".") + 1);
                    if (_imageNumber == 1) {
                        _frontImageExt = ext;
                    } else if (_imageNumber == 2) {
                        _backImageExt = ext;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any number other than 1 stores to the back slot here, while the gallery branch
                // checks for 2 explicitly.
                if (_imageNumber == 1) {
                    _frontImageData = ImageTool.encodeTobase64(bitmap);
                    photo1_btn.setBackground(new BitmapDrawable(bitmap));
                } else {
                    _backImageData = ImageTool.encodeTobase64(bitmap);
                    photo2_btn.setBackground(new BitmapDrawable(bitmap));
                }
                // Must run after storing, since its close button clears the data fields set just
                // above.
                resetPhotoSlot();
                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == _galleryRequestCode && resultCode == RESULT_OK) {
            // A null data URI ends the handling with no message.
            Uri data = intent.getData();
            if (data != null) {
                // The picked URI is resolved to a file path through UriTool, and the first
                // returned file is used.
                _path = UriTool.getFilesFromUris(this, new Uri[]{data}, true)[0].getPath();
                new File(_path).length();
                Bitmap bitmap = ImageTool.getBitmapByViewSize(_path, _maxImageWidth, _maxImageHeight);
                InputValidator.getJpegSizeKb(bitmap);
                // A size of 0 is taken to mean the file could not be decoded as an image, and the
                // user is asked to pick again.
                if (InputValidator.getJpegSizeKb(bitmap) == 0L) {
                    Toast toast = Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                if (InputValidator.getJpegSizeKb(bitmap) > _maxImageSize) {
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // For a path with no dot, the substring just below throws, the catch is taken, and
                // the slot's extension is left as it was.
                try {
                    String path = _path;
                    path.substring(path.lastIndexOf("."));
                    String ext = _path.substring(_path.lastIndexOf(".") + 1);
                    if (_imageNumber == 1) {
                        _frontImageExt = ext;
                    } else if (_imageNumber == 2) {
                        _backImageExt = ext;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (_imageNumber == 1) {
                    _frontImageData = ImageTool.encodeTobase64(bitmap);
                    photo1_btn.setBackground(new BitmapDrawable(bitmap));
                } else if (_imageNumber == 2) {
                    _backImageData = ImageTool.encodeTobase64(bitmap);
                    photo2_btn.setBackground(new BitmapDrawable(bitmap));
                }
                resetPhotoSlot();
                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Without extras it shows an error dialog and never sets the layout, so no views or click
     * handlers are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        // ctl is assigned here too because onResume uses it even when the layout is never set.
        if (extras == null) {
            ctl = (GlobalVariable) getApplicationContext();
            GlobalVariable.showErrorDialog(ApplyEmpCustStep2V3Activity.this, "資料讀取錯誤", true);
        } else {
            setContentView(R.layout.activity_apply_emp_cust_step2_v3);
            extras = getIntent().getExtras();
            // The data holder must be set before initViews, which reads the member map from it.
            preferenceStore = ExtendedDataHolder.getInstance(ApplyEmpCustStep2V3Activity.this);
            initViews();

            photoZone = findViewById(R.id.photo_zone);
            fidoZone = findViewById(R.id.fido_zone);
            tabButton1 = findViewById(R.id.tab_btn1);
            tabButton1.setOnClickListener(this);
            tabButton2 = findViewById(R.id.tab_btn2);
            tabButton2.setOnClickListener(this);


            tabImageView1 = findViewById(R.id.tab_icon1);
            tabImageView2 = findViewById(R.id.tab_icon2);
            icon_bg1 = findViewById(R.id.tab_bg1);
            icon_bg2 = findViewById(R.id.tab_bg2);
            tabTextView1 = findViewById(R.id.tab_textView1);
            tabTextView2 = findViewById(R.id.tab_textView2);

            // The verify button starts the certificate flow; the submit button checks
            // isFidoSuccess separately.
            findViewById(R.id.fido_btn).setOnClickListener(this);
            setupFidoNote();
        }
    }

    /**
     * Runs again after returning from the member edit screen or the external certificate app.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity in the shared list on every resume.
        ctl.finishableActivitiesV.add(this);
        preferenceStore = ExtendedDataHolder.getInstance(ApplyEmpCustStep2V3Activity.this);
        // Reloading the member map here makes startFidoVerify compare against data the user may
        // have just updated.
        _modifyData = (Map) preferenceStore.getExtra("memberData", ApplyEmpCustStep2V3Activity.this);
    }

    /**
     * The external certificate app returns to this existing activity with a data URI, which is
     * handed to the callback handler.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null){
            handleFidoCallback(intent);
        }
    }

    /**
     * Accepts the result only when the returned sp_ticket equals the ticket from the latest sign
     * request and error_code is "0". Anything else, including a missing parameter, counts as
     * failure.
     */
    private void handleFidoCallback(Intent intent) {
        Uri data = intent.getData();
        Objects.toString(data);
        if (data != null) {
            data.getQuery();
            data.toString();
            data.toString();
            data.getScheme();
            data.getHost();
            data.getPort();
            data.getPath();
            data.getPathSegments();
            // The query parameters come from the return URL that the server supplied and the
            // external app called back.
            String error_code = data.getQueryParameter("error_code");
            data.getQueryParameter("error_message");
            String sp_ticket = data.getQueryParameter("sp_ticket");
            data.getQueryParameter("rtn_val");

            // Checking sp_ticket for null first means a callback without a ticket, or one arriving
            // after spTicket was reset to null, goes to the failure branch.
            if (sp_ticket != null && sp_ticket.equals(spTicket) && "0".equals(error_code)) {
                isFidoSuccess = true;
                ctl.showSimpleErrorDialog(this, "取得行動自然人憑證授權碼成功");
                // On success the photo area is hidden and both fields are disabled, so the
                // verified identity cannot be edited before submitting.
                photoZone.setVisibility(View.GONE);
                verifyId = idNumberEditText.getText().toString();
                idNumberEditText.setEnabled(false);
                nameEditText.setEnabled(false);
            } else {
                // On failure the photo area is shown again as a fallback, and isFidoSuccess keeps
                // whatever value it already had.
                ctl.showSimpleErrorDialog(this, "認證失敗");
                photoZone.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * One handler serves every registered button. Send validates in order: the current tab's
     * inputs, then the consent box, and stops at the first failure with a dialog or field error.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.photo1_btn:
                // Remembers which slot the picker result belongs to; onActivityResult and
                // resetPhotoSlot both read it.
                _imageNumber = 1;
                showPhotoPicker();
                break;
            case R.id.photo2_btn:
                _imageNumber = 2;
                showPhotoPicker();
                break;
            case R.id.send_btn:
                // On the photo tab both images are required, and the front one is checked first.
                if(currentTab==0){
                    if (_frontImageData.length() == 0) {
                        ctl.showSimpleErrorDialog(this,"身分證明文件正面不可為空");
                        break;
                    }else if (_backImageData.length() == 0) {
                        ctl.showSimpleErrorDialog(this,"身分證明文件反面不可為空");
                        break;
                    }
                }
                // On the certificate tab the ID must be non-empty and valid, and verification must
                // have succeeded.
                if(currentTab==1){
                    if (idNumberEditText.getText().toString().matches("")) {
                        ctl.showInputErrorWithFocus(idNumberTextInputLayout, "身分證字號/統一證號不可為空");
                        break;
                    }
                    else if(!GlobalVariable.isValidIdNumber(idNumberEditText.getText().toString())){
                        ctl.showInputErrorWithFocus(idNumberTextInputLayout,"身分證字號/統一證號檢核錯誤");
                        break;
                    }else if(!isFidoSuccess){
                        ctl.showSimpleErrorDialog(this,"請執行認證功能");
                        break;
                    }
                }
                // Consent is checked for both tabs, after the tab-specific checks.
                if (!(checkBox1.isChecked())) {
                    ctl.showSimpleErrorDialog(ApplyEmpCustStep2V3Activity.this, "尚未勾選承諾事項");
                    break;
                }
                // The photo tab adds a confirmation dialog whose OK button submits; the
                // certificate tab submits directly.
                if (currentTab == 0) {
                    final Dialog _dialog = new Dialog(ApplyEmpCustStep2V3Activity.this, R.style.errorDialog_v2);
                    _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    _dialog.setCancelable(false);
                    _dialog.setContentView(R.layout.layout_new_error_dialog_v3);
                    TextView textView = _dialog.findViewById(R.id.msg_textView);
                    textView.setText("提醒您：申請人證件須與申請人(自然人)姓名相符。申辦後經審核如不符者，將取消案件。");
                    LinearLayout ok_btn = _dialog.findViewById(R.id.ok_btn);
                    ok_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _dialog.dismiss();
                            submitApplication();
                        }
                    });
                    View close_btn = _dialog.findViewById(R.id.close_btn);
                    close_btn.setVisibility(View.VISIBLE);
                    close_btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _dialog.dismiss();
                        }
                    });
                    _dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    _dialog.show();
                } else {
                    // Certificate submissions skip the reminder dialog.
                    submitApplication();
                }
                break;
            case R.id.fido_btn:
                startFidoVerify();
                break;
            case R.id.tab_btn1:


                // Once verification has succeeded the photo tab cannot be reselected, so the
                // submission stays on the certificate path.
                if(!isFidoSuccess){
                    //證件上傳
                    currentTab=0;
                    tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                    tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                    icon_bg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                    icon_bg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                    tabImageView1.setVisibility(View.VISIBLE);
                    tabImageView2.setVisibility(View.INVISIBLE);
                    photoZone.setVisibility(View.VISIBLE);
                    fidoZone.setVisibility(View.GONE);
                }


                break;
            // Switching to the certificate tab is always allowed; it shows the certificate area
            // and hides the photo area.
            case R.id.tab_btn2:
                //FIDO
                currentTab=1;
                tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                icon_bg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                icon_bg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabImageView2.setVisibility(View.VISIBLE);
                tabImageView1.setVisibility(View.INVISIBLE);
                photoZone.setVisibility(View.GONE);
                fidoZone.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Explains that the external certificate app is needed. OK opens its store listing, and cancel
     * switches the user back to the photo-upload tab.
     */
    private void showFidoInstallDialog() {

        AlertDialog dialog = new AlertDialog.Builder(
                ApplyEmpCustStep2V3Activity.this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        // The AlertDialog is shown before its window content is replaced, because show() installs
        // the default layout and would override a view set earlier.
        dialog.show();
        View view  =getLayoutInflater().inflate(R.layout.layout_fido_note_dialog_v3,null);
        dialog.getWindow().setContentView(view);

        TextView title_textView = view.findViewById(R.id.title_textView);
        TextView msg_textView = view.findViewById(R.id.msg_textView);
        TextView note1_textView = view.findViewById(R.id.note1_textView);
        TextView note2_textView = view.findViewById(R.id.note2_textView);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        OrderSpan ns = new OrderSpan(1, ImageTool.dip2px(ApplyEmpCustStep2V3Activity.this, 10));

        // Numbers the whole message as item 1 with a 10dp indent. End offset 52 must not exceed
        // the text length, and the green span covers offsets 4 to 18.
        ssb.setSpan(ns, 0, 52, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.default_green)), 4, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1_textView.setText(new SpannableString(ssb));

        SpannableStringBuilder ssb2 = new SpannableStringBuilder();
        ssb2.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        OrderSpan ns2 = new OrderSpan(2, ImageTool.dip2px(ApplyEmpCustStep2V3Activity.this, 10));
        ssb2.setSpan(ns2, 0, 34, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb2.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.default_green)), 0, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2_textView.setText(new SpannableString(ssb2));

        LinearLayout ok_btn = view.findViewById(R.id.ok_btn);
        LinearLayout close_btn = view.findViewById(R.id.close_btn);


        TextView close_textView = view.findViewById(R.id.close_textView);
        TextView ok_textView = view.findViewById(R.id.ok_textView);
        ok_textView.setText("確定");
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("market://details?id=" + "tw.gov.moi.tfido"));
                startActivity(intent);
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reuses the tab button's own handler to switch to the photo tab, which does
                // nothing if verification already succeeded.
                tabButton1.performClick();
            }
        });

    }

}
