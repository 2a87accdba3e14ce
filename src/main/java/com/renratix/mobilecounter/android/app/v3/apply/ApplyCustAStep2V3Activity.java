/*
 * Runs the second step of a customer-verification application, where the applicant proves identity
 * either by photographing or picking the front and back of an ID document (tab 0) or by handing
 * off to an external identity-certificate app (tab 1). Photo data flows from onClick through
 * showPhotoPickerDialog to onActivityResult, which scales, checks, base64-encodes and stores each
 * image in the slot chosen by photoIndex. The certificate path runs startFidoVerify, which asks
 * the server for a ticket and opens the certificate app by deep link; the app's reply comes back
 * through onNewIntent to handleFidoCallback. The send button validates the chosen path, and
 * submitApplication then merges the images or transaction id into the saved step-one data and
 * posts it, moving to step three on success.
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
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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

import androidx.annotation.NonNull;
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

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyCustAStep2V3Activity extends BaseActivity implements View.OnClickListener {
    public static final String logTag = "ApplyCustAStep2V3Activity";

    public ImageView backButton;
    public GlobalVariable appState;
    public Dialog progressDialog;
    public FrameLayout sendButton;
    public CheckBox agreeCheckBox;

    public ExtendedDataHolder dataManager;

    public EditText idEditText;
    public EditText nameEditText;
    public TextInputLayout idInputLayout;
    public TextInputLayout nameInputLayout;

    public Bundle extras;

    /**
     * Which photo slot (1 = front, 2 = back) the next picture goes into; onClick sets it before
     * the picker opens, and onActivityResult and bindPhotoRemoveButton read it later, so it must
     * not change while a camera or gallery activity is open.
     */
    public int photoIndex = 1;
    public String imagePath = "";
    public String lastImageName = "";

    /**
     * Upper bounds passed to ImageTool.getBitmapByViewSize, so a stored image is never decoded
     * larger than these dimensions.
     */
    public int maxImageWidth = 1000;
    public int maxImageHeight = 1000;
    /**
     * Compared with InputValidator.getJpegSizeKb, so the limit here is in KB.
     */
    public long maxImageSize = 1000;

    /**
     * Base64 image strings and their file extensions per slot; an empty image string means the
     * slot has no picture, which the send check and the remove button both rely on.
     */
    public String image1Data = "";
    public String image2Data = "";
    public String imageExt1 = "";
    public String imageExt2 = "";

    public LinearLayout photo1Button;
    public LinearLayout photo2Button;

    public View photoZone;
    public View fidoZone;
    public FrameLayout tabButton1;
    public FrameLayout tabButton2;

    public TextView tabText1;
    public TextView tabText2;
    public ImageView tabIcon1;
    public ImageView tabIcon2;
    public View tabBackground1;
    public View tabBackground2;

    /**
     * Member profile loaded from ExtendedDataHolder; reloaded in onResume so edits made in the
     * member-account screen are seen by the name and ID comparison in startFidoVerify.
     */
    public Map memberData;

    /**
     * Set only by a matching certificate callback; once true, tab 1 can no longer be left and
     * submitApplication adds transactionId to the request.
     */
    public Boolean fidoVerified = false;
    /**
     * 0 selects the photo-upload path and 1 the certificate path; the send handler branches on it.
     */
    public int tabIndex = 0;
    /**
     * Snapshot of the ID field taken at the moment certificate verification succeeds.
     */
    public String verifiedIdNumber = "";

    /**
     * Both come from the applyCase/fido/moi/sign response; spTicket is what the certificate
     * callback must echo back for verification to count.
     */
    public String transactionId;
    public String spTicket;

    /**
     * Distinguish camera results from gallery results in onActivityResult.
     */
    public static int captureRequestCode = 100;
    public static int pickRequestCode = 1000;

    public static String getLogTag() {
        return logTag;
    }

    public static int getCaptureRequestCode() {
        return captureRequestCode;
    }

    public static int getPickRequestCode() {
        return pickRequestCode;
    }

    /**
     * Needs dataManager to be set already, since memberData is read from it; onCreate assigns it
     * right before calling this.
     */
    private void initViews() {
        appState = (GlobalVariable)getApplicationContext();
        // One progress dialog is shared by both network calls and by every result path that
        // dismisses it.
        progressDialog = appState.createProgressDialog(this, progressDialog);

        LinearLayout rootLayout = findViewById(R.id.root_layout);
        appState.attachTouchListenerRecursive(rootLayout);

        agreeCheckBox = findViewById(R.id.checkBox1);

        memberData = (Map) dataManager.getExtra("memberData", this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        photo1Button = findViewById(R.id.photo1_btn);
        photo1Button.setOnClickListener(this);
        photo2Button = findViewById(R.id.photo2_btn);
        photo2Button.setOnClickListener(this);

        idInputLayout = findViewById(R.id.til_id);
        idInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        nameInputLayout = findViewById(R.id.til_name);
        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        idEditText = findViewById(R.id.id_editText);
        nameEditText = findViewById(R.id.name_editText);

        // When the app state's isActive flag is set, both fields are prefilled from memberData,
        // which then must hold idNumber and username or toString throws.
        if(appState.isActive) {
            idEditText.setText(memberData.get("idNumber").toString());
            nameEditText.setText(memberData.get("username").toString());
            idInputLayout.setEndIconVisible(false);
        }

        // The layout must contain one noteN_textView for each entry of this string array.
        setNoteTexts(R.array.apply_cust_a);

        tabButton1 = findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);

        tabIcon1 = findViewById(R.id.tab_icon1);
        tabIcon2 = findViewById(R.id.tab_icon2);

        tabBackground1 = findViewById(R.id.tab_bg1);
        tabBackground2 = findViewById(R.id.tab_bg2);

        tabText1 = findViewById(R.id.tab_textView1);
        tabText2 = findViewById(R.id.tab_textView2);

        photoZone = findViewById(R.id.photo_zone);
        fidoZone = findViewById(R.id.fido_zone);

        TextView fidoButton = findViewById(R.id.fido_btn);
        fidoButton.setOnClickListener(this);

        // The ID field's clear icon is hidden above for prefilled data but the field stays
        // editable until certificate verification disables it.
        setupFidoNoteText();

        // The ID field shows masked text through IDChangeInputTransformationMethod. getText still returns the
        // full entered value, which is what gets compared and sent.
        idEditText.setTransformationMethod(new IDChangeInputTransformationMethod());
    }

    /**
     * Builds the final request body from the step-one result, then adds this step's input. The map
     * fetched with the "key" extra is used directly only if its customNo matches the customNo
     * extra; otherwise the body is rebuilt from the JSON stored under the applyCustVerifyA
     * preference.
     */
    private void submitApplication() {

        HashMap ret;

        ret = (HashMap) dataManager.getExtra(extras.getString("key"));

        ret.size();
        ret.get("customNo");
        ret.toString();

        // On a match the stored preference copy is no longer needed and is removed, so a later
        // mismatch cannot fall back to it.
        if (extras.getString("customNo").equals(ret.get("customNo"))) {
            ret.get("customNo");
            appState.removePreference("applyCustVerifyA", this);
        } else {
            // 保留原來的 json 資料
            try {
                // If the preference is missing or not valid JSON, the exception is only logged and
                // ret stays the map loaded from dataManager.
                String retStr = appState.getStringPreference("applyCustVerifyA", this);
                ret = (HashMap) RequestTask.toMap(new JSONObject(retStr), this);
            }catch (Exception e) {
                Log.getStackTraceString(e);
            }
            ret.get("customNo");
            ret.toString();
        }

        // Images and extensions are always added; on the certificate path they are whatever the
        // fields hold, which is empty if no photo was taken.
        ret.put("applyName", nameEditText.getText().toString());

        ret.put("image1", image1Data);
        ret.put("imageExt1", imageExt1);
        ret.put("image2", image2Data);
        ret.put("imageExt2", imageExt2);

        // transactionId is sent only after a successful certificate callback, pairing this
        // submission with that server-side signing transaction.
        if (fidoVerified) {
            ret.put("transactionId", transactionId);
        }

        submitApplyCustVerify(ret);
    }

    /**
     * Offers camera capture or gallery pick for the slot in photoIndex. A device without a camera
     * gets an error and no dialog; without camera permission, permission request code 1 is raised
     * instead and the user must tap the photo button again.
     */
    private void showPhotoPickerDialog() {
        // 取得裝置的package manager
        PackageManager pm = this.getPackageManager();
        // 檢查有無相機功能
        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // 告知用戶裝置沒相機功能
            appState.showSimpleErrorDialog(this, "無法使用此功能");
        } else {
            if(appState.hasCameraPermission()) {
                Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.layout_photo_dialog_v3);

                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);
                // Dialog width is the screen width minus 40dp; for example a 1080px screen at 3x
                // density gives 1080 - 120 = 960px.
                window.setLayout(GlobalVariable.getDisplayWidth(this) - appState.dpToPx(this, 40f), WindowManager.LayoutParams.WRAP_CONTENT);

                FrameLayout photoButton1 = dialog.findViewById(R.id.photo_btn1);
                FrameLayout photoButton2 = dialog.findViewById(R.id.photo_btn2);
                FrameLayout cancelButton = dialog.findViewById(R.id.cancel_button);

                photoButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The camera writes into a fixed file in internal storage; an existing
                        // file is deleted and recreated so an older capture cannot be read back as
                        // this one.
                        File imageFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                        try {
                            if (imageFile.exists()) {
                                imageFile.delete();
                                imageFile.createNewFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Internal files can't be handed to another app by path, so a FileProvider
                        // content URI is made; the authority is this package name plus
                        // ".fileprovider" and must match the provider declared for the app.
                        Uri fileUri = FileProvider.getUriForFile(ApplyCustAStep2V3Activity.this,
                                ApplyCustAStep2V3Activity.this.getPackageName() + ".fileprovider",
                                imageFile);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // Every activity that can handle the capture intent is granted read and
                        // write access to the URI, so whichever camera app the user picks can
                        // write the photo.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            ApplyCustAStep2V3Activity.this.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // The result arrives in onActivityResult under captureRequestCode, which
                        // reads the same fixed file.
                        startActivityForResult(intent, getCaptureRequestCode());
                    }
                });

                photoButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Without storage permission only the permission request (code 2) is made;
                        // picking needs another tap. The permission asked for depends on the API
                        // level, since Android 13 splits image access into READ_MEDIA_IMAGES.
                        if (appState.hasStoragePermission()) {
                            // 讀取相簿
                            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            PackageManager pm = ApplyCustAStep2V3Activity.this.getPackageManager();
                            Intent intent = new Intent(Intent.ACTION_PICK, uri);
                            intent.setType("image/*");
                            // The chooser is started only if some activity can handle the pick
                            // intent; otherwise the tap does nothing.
                            List<ResolveInfo> list = pm.queryIntentActivities(intent,
                                    PackageManager.GET_ACTIVITIES);
                            if (list.size() > 0) {
                                intent = new Intent(Intent.ACTION_PICK, uri);
                                intent.setType("image/*");
                                Intent chooser = Intent.createChooser(intent, "選取照片");
                                startActivityForResult(chooser, getPickRequestCode());
                            }
                        } else {
                            ActivityCompat.requestPermissions(ApplyCustAStep2V3Activity.this,
                                    new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE},
                                    2);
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

                // The camera check repeats the one at the top, so inside this branch the capture
                // button is never hidden.
                if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    photoButton1.setVisibility(View.GONE);
                }

            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    /**
     * Numbers each note with an OrderSpan and binds entry i to note(i+1)_textView; for example
     * entry 0 goes to note1_textView with number 1.
     */
    private void setNoteTexts(int arrayId) {
        String[] noteTexts = getResources().getStringArray(arrayId);
        for(int i= 0; i < noteTexts.length; i++) {
            int index = i + 1;
            TextView noteTextView = findViewById(getResources().getIdentifier("note" + index + "_textView", "id", getPackageName()));
            String noteText = noteTexts[i];
            OrderSpan numberSpan = new OrderSpan(index);

            if (i == 0) {
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannableStringBuilder.append(noteText);

                // The first note must contain this phrase; the highlight runs 24 characters from
                // where it starts, which is exactly the phrase's length, so changing the phrase
                // means changing the 24 as well.
                int hightlightPrefixIndex = noteText.indexOf("本人已取得本電號用戶同意授權本次申辦之APP帳號");
                ForegroundColorSpan hightLightColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));
                // The numbering span covers the whole text and the color span only the phrase.
                spannableStringBuilder.setSpan(numberSpan, 0, spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(hightLightColorSpan, hightlightPrefixIndex, hightlightPrefixIndex + 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableString spannableString = new SpannableString(spannableStringBuilder);
                noteTextView.setText(spannableString);

            } else {
                // Every later note gets only the numbering span, with no highlight.
                SpannableString outSpan = new SpannableString(noteText);
                outSpan.setSpan(numberSpan, 0, noteText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                noteTextView.setText(outSpan);
            }
        }
    }

    /**
     * Switches the current slot's button to show the picture with a close icon, and wires the
     * close icon to undo that. View ids are built from photoIndex, so for slot 2 it looks up
     * photo2_btn, photo2_image, photo2_text and close2_image.
     */
    private void bindPhotoRemoveButton() {
        int photoButtonResId = getResources().getIdentifier("photo" + photoIndex + "_btn", "id", getPackageName());
        int photoImageResId = getResources().getIdentifier("photo" + photoIndex + "_image", "id", getPackageName());
        int photoTextResId = getResources().getIdentifier("photo" + photoIndex + "_text", "id", getPackageName());
        int closeResId = getResources().getIdentifier("close" + photoIndex + "_image", "id", getPackageName());

        LinearLayout photoButton = findViewById(photoButtonResId);
        ImageView photoImage = findViewById(photoImageResId);
        ImageView closeImage = findViewById(closeResId);
        TextView photoText = findViewById(photoTextResId);
        // The picture is already the button background, so the camera icon and label are hidden to
        // leave it visible.
        photoImage.setVisibility(View.INVISIBLE);
        photoText.setVisibility(View.INVISIBLE);
        closeImage.setVisibility(View.VISIBLE);

        // The listener keeps the views it was built with, so removing a photo clears the right
        // slot even if photoIndex has changed since.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoImage.setVisibility(View.VISIBLE);
                photoText.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.GONE);
                photoButton.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                // Clearing the data and extension to empty makes the send check treat the slot as
                // missing again.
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

    /**
     * Posts the assembled body with the stored access token. Code 1 forwards the whole response
     * map to step three under "ret"; any other code shows the server's message, and any exception
     * in handling shows a generic error.
     */
    public final void submitApplyCustVerify(HashMap data) {
        progressDialog.show();

        RequestTask api = new RequestTask();
        api.execute("POST", "applyCase/applyCustVerify", appState.getStringPreference("access_token", this), data, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    if ((Integer) result.get("code") == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ret", (HashMap) result);
                        Intent intent = new Intent(ApplyCustAStep2V3Activity.this, ApplyCustAStep3V3Activity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        appState.showSimpleErrorDialog(ApplyCustAStep2V3Activity.this, result.get("message").toString());
                    }

                } catch (Exception e) {
                    getLogTag();
                    Log.getStackTraceString(e);
                    appState.showSimpleErrorDialog(ApplyCustAStep2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Reached on every onPostExecute path, since the exception is caught above, so the
                // progress dialog never stays open after a reply.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                // On login timeout only the dialog is closed; no navigation or message happens
                // here.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Handles the certificate app's return deep link. Verification counts only when the link's
     * sp_ticket equals the ticket saved by startFidoVerify and error_code is "0"; anything else,
     * including a missing ticket, shows a failure.
     */
    public final void handleFidoCallback(Intent intent) {

        Uri uri = intent.getData();
        Objects.toString(uri);

        if(uri != null) {

            String url = uri.getQuery();
            uri.toString();

            uri.toString();
            uri.getScheme();
            uri.getHost();
            uri.getPort();
            uri.getPath();
            uri.getPathSegments();

            String errorCode = uri.getQueryParameter("error_code");
            String errorMessage = uri.getQueryParameter("error_message");
            String spTicket = uri.getQueryParameter("sp_ticket");
            String rtnVal = uri.getQueryParameter("rtn_val");

            // Because startFidoVerify clears spTicket before each request, a callback from an
            // earlier attempt cannot match after a new one has started.
            if (spTicket != null && spTicket.equals(this.spTicket) && "0".equals(errorCode)) {
                // 登入成功
                fidoVerified = true;
                appState.showSimpleErrorDialog(this, "取得行動自然人憑證授權碼成功");
                // Name and ID are locked after success so the submitted identity stays the one
                // that was verified.
                verifiedIdNumber = idEditText.getText().toString();
                idEditText.setEnabled(false);
                nameEditText.setEnabled(false);
            } else {
                appState.showSimpleErrorDialog(this, "認證失敗");
            }

        }
    }

    /**
     * Starts certificate verification in a fixed order: name and ID must match the member profile,
     * the certificate app must be installed, the ID must be non-empty and pass isValidIdNumber;
     * only then is a ticket requested. The first failed check shows its message and stops.
     */
    public final void startFidoVerify() {

        // A mismatch opens a dialog that sends the user to edit the member profile; onResume
        // reloads memberData afterwards so the next attempt compares against the edited data.
        if(!nameEditText.getText().toString().equals(memberData.get("username").toString())) {
            showCustModifyDialog(this, nameInputLayout);
            return;
        }

        if(!idEditText.getText().toString().equals(memberData.get("idNumber").toString())) {
            showCustModifyDialog(this, idInputLayout);
            return;
        }

        // Resolving the base deep link checks that some app can handle the certificate scheme
        // before any server call is made.
        Uri simUri = Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign");
        Intent simIntent = new Intent(Intent.ACTION_VIEW, simUri);
        ComponentName componentName = simIntent.resolveActivity(getPackageManager());
        if(componentName == null) {
            showInstallFidoDialog();
            return;
        }

        // 檢查身分證字號
        if (idEditText.getText().toString().matches("")) {
            appState.showInputErrorWithFocus(idInputLayout, "身分證字號不可為空");
            return;
        } else {
            if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
                appState.showInputErrorWithFocus(idInputLayout, "身分證檢核錯誤");
                return;
            }
        }

        // The ID is sent in upper case while the validity check above runs on the text as typed.
        progressDialog.show();
        HashMap<String, String> data = new HashMap<>();


        // userId comes from an encrypted preference read through appState.
        data.put("userId", appState.getEncryptedPreference("mmMyKey", this, true));
        data.put("idNumber", idEditText.getText().toString().toUpperCase());
        data.put("applTp", "K21");
        data.put("custNo", extras.getString("customNo"));

        // Earlier results are reset before the request so a failed or pending new attempt cannot
        // leave a previous success in effect.
        transactionId = "";
        spTicket = null;
        fidoVerified = false;

        RequestTask api = new RequestTask();
        api.execute("POST", "applyCase/fido/moi/sign", appState.getStringPreference("access_token", this), data, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {

                getLogTag();
                result.toString();

                try{
                    if ((Integer) result.get("code") == 1) {
                        // Ticket and transaction id are stored first; the ticket is needed both in
                        // the link below and to check the callback in handleFidoCallback.
                        setSpTicket(ApplyCustAStep2V3Activity.this, (String) ((Map)result.get("data")).get("spTicket"));
                        setTransactionId(ApplyCustAStep2V3Activity.this, (String)  ((Map)result.get("data")).get("transactionId"));
                        String rtnUrl = (String)  ((Map)result.get("data")).get("rtnUrl");
                        String rtnVal = (String)  ((Map)result.get("data")).get("rtnVal");

                        // The link carries the ticket, the return URL and the return value from
                        // the response, appended as received.
                        String url = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + getSpTicket(ApplyCustAStep2V3Activity.this) + "&rtn_url=" + rtnUrl + "&rtn_val=" + rtnVal;

                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {
                            showInstallFidoDialogFromDialog(ApplyCustAStep2V3Activity.this);
                        }

                    }
                    else {
                        appState.showSimpleErrorDialog(ApplyCustAStep2V3Activity.this, result.get("message").toString());
                    }
                }catch(Exception e) {
                    getLogTag();
                    Log.getStackTraceString(e);
                }

                // Dismissed on every reply path; the certificate app's answer arrives later
                // through onNewIntent, not here.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Makes part of the certificate note a tappable link that opens the registration website. The
     * clickable span uses fixed offsets 33 to 42 of the appended text, so editing the text means
     * recomputing them.
     */
    public final void setupFidoNoteText() {
        TextView textView = findViewById(R.id.fido_noteTextView);
        SpannableStringBuilder spn = new SpannableStringBuilder();
        spn.append("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");
        spn.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The default ClickableSpan draw state is kept, then only the color is replaced
                // with default_green.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 33, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spn);
        // LinkMovementMethod is required for taps on the ClickableSpan to reach onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Tells the user the certificate app is needed; OK opens its store listing and Cancel switches
     * back to the photo tab.
     */
    public final void showInstallFidoDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        // The dialog is shown before setContentView on its window, so the custom layout replaces
        // the content the dialog builds on show.
        dialog.show();
        final View dialogView = getLayoutInflater().inflate(R.layout.layout_fido_note_dialog_v3, null);
        Window window = dialog.getWindow();
        window.setContentView(dialogView);

        TextView titleTextView = dialogView.findViewById(R.id.title_textView);
        TextView msgTextView = dialogView.findViewById(R.id.msg_textView);
        TextView note1TextView = dialogView.findViewById(R.id.note1_textView);
        TextView note2TextView = dialogView.findViewById(R.id.note2_textView);


        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // Numbering spans cover offsets 0 to 52 and 0 to 34 and the color spans 4 to 18 and 0 to
        // 34; all are fixed character positions in the strings appended just before them.
        stringBuilder.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10f)), 0, 52, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), 4, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1TextView.setText(new SpannableString(stringBuilder));

        SpannableStringBuilder stringBuilder2 = new SpannableStringBuilder();
        stringBuilder2.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        stringBuilder2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10f)), 0, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), 0, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2TextView.setText(new SpannableString(stringBuilder2));

        LinearLayout okButton = dialogView.findViewById(R.id.ok_btn);
        LinearLayout closeButton = dialogView.findViewById(R.id.close_btn);
        TextView closeButtonTextView = dialogView.findViewById(R.id.close_textView);
        TextView okButtonTextView = dialogView.findViewById(R.id.ok_textView);

        okButtonTextView.setText("確定");
        closeButtonTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
        closeButton.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String packageName = "tw.gov.moi.tfido";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A market: URI for the package name asks an installed store app to open that
                // listing; if none handles it, startActivity throws.
                intent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // performClick goes through onClick, so the switch to the photo tab is skipped if
                // verification has already succeeded.
                tabButton1.performClick();
            }
        });
    }

    /**
     * Lets code that only holds the activity reference open the install dialog.
     */
    public static void showInstallFidoDialogFromDialog(ApplyCustAStep2V3Activity activity) {
        activity.showInstallFidoDialog();
    }


    /**
     * Explains that the name or ID differs from the member profile. The update button opens the
     * member-account screen and clears the field's error; cancel closes the dialog and shows a
     * mismatch error on the given field.
     */
    public void showCustModifyDialog(Context context, TextInputLayout inputLayout) {
        GlobalVariable appState = (GlobalVariable)(context.getApplicationContext());
        Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // Same sizing as the photo dialog: screen width minus 40dp.
        window.setLayout(GlobalVariable.getDisplayWidth(context) - appState.dpToPx(context, 40f), WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title1TextView = dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = dialog.findViewById(R.id.title3_textView);
        TextView title2TextView = dialog.findViewById(R.id.title2_textView);

        title2TextView.setVisibility(View.GONE);

        TextView sendBtnTextView = dialog.findViewById(R.id.send_btn_textView);

        LinearLayout cancelButton = dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("會員資料需更新");
        sendBtnTextView.setText("更新會員資料");

        FrameLayout sendButton = dialog.findViewById(R.id.send_btn);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append("採行動自然人憑證方式申請，申請人須為會員本人(自然人)，請確認並更新會員資料，即可繼續申辦流程。");
        // Offsets 32 to 38 of the appended text are colored.
        stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.default_green)), 32, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(stringBuilder));
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(context, MemberEditAccountV3Activity.class);
                ((Activity)context).startActivity(intent);
                inputLayout.setError(null);
                return;
            }
        });

        dialog.show();

        // The decor view is excluded from accessibility, matching the confirm dialog in onClick.
        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                appState.showInputErrorWithFocus(inputLayout, "與會員資料不符，請至會員專區更新資料");
                return;
            }
        });

        dialog.show();
    }

    /**
     * Processes camera and gallery results for the slot in photoIndex. Each path decodes the image
     * within the size bounds, rejects it if its JPEG size exceeds maxImageSize, records the
     * extension, stores the base64 data, shows it as the button background and adds the remove
     * control. Cancelled results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == captureRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The path is the fixed file the capture intent was told to write to.
                imagePath = getFilesDir().getAbsolutePath() + "/image_upload.jpg";
                File imageFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                File photoFile = new File(imagePath);
                long photoSize = photoFile.length();

                // The image is decoded to fit within maxImageWidth by maxImageHeight. Its JPEG
                // size in KB is then compared with maxImageSize, and anything larger is rejected before
                // it is stored.
                Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);
                InputValidator.getJpegSizeKb(bitmap);
                long imageSize = InputValidator.getJpegSizeKb(bitmap);
                if (imageSize > maxImageSize) {
                    Toast toast = Toast.makeText(ApplyCustAStep2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }

                try {
                    // Only camera captures are rotated from their EXIF orientation; undefined or
                    // normal orientation leaves the bitmap as decoded.
                    ExifInterface exif = new ExifInterface(imageFile.getPath());

                    int orietation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    switch (orietation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = ImageTool.rotateImage(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = ImageTool.rotateImage(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = ImageTool.rotateImage(bitmap, 270);
                            break;
                    }

                    // Extension is the text after the last dot; for the capture file it is always
                    // "jpg". If parsing throws, the catch keeps the image flow going and the
                    // extension field keeps its previous value.
                    String filenameDindex = imagePath.substring(imagePath.lastIndexOf("."));
                    String fileExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                    if(photoIndex == 1) {
                        imageExt1 = fileExt;
                    } else if (photoIndex == 2) {
                        imageExt2 = fileExt;
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }

                // Slot 1 is checked explicitly and every other value goes to slot 2.
                if(photoIndex == 1) {
                    image1Data = ImageTool.encodeTobase64(bitmap);
                    photo1Button.setBackground(new BitmapDrawable(bitmap));
                } else {
                    image2Data = ImageTool.encodeTobase64(bitmap);
                    photo2Button.setBackground(new BitmapDrawable(bitmap));
                }
                // Must run after the data is stored, because it uses photoIndex to find which
                // slot's views to switch.
                bindPhotoRemoveButton();

                Toast toast = Toast.makeText(ApplyCustAStep2V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();

            }
        } else if (requestCode == pickRequestCode) {
            // A gallery pick is copied into a File by UriTool first, so the same path-based
            // decoding works for content URIs.
            if (resultCode == Activity.RESULT_OK) {

                Uri selectedImage = data.getData();
                if (selectedImage != null) {

                    File image1Files = UriTool.getFilesFromUris(this, new Uri[]{selectedImage}, true)[0];
                    imagePath = image1Files.getPath();

                    File photoFile = new File(imagePath);
                    long photoSize = photoFile.length();

                    Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);
                    InputValidator.getJpegSizeKb(bitmap);
                    long imageSize = InputValidator.getJpegSizeKb(bitmap);

                    // A JPEG size of 0 is treated as a failed decode, meaning the chosen file was
                    // not an image.
                    if (imageSize == 0) {
                        Toast toast = Toast.makeText(ApplyCustAStep2V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        return;
                    }

                    if (imageSize > maxImageSize) {
                        Toast toast = Toast.makeText(ApplyCustAStep2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        return;
                    }

                    // For a picked file the extension comes from the copied file's path, for
                    // example "photo.png" gives "png".
                    try {
                        String filenameDindex = imagePath.substring(imagePath.lastIndexOf("."));
                        String fileExt = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                        if(photoIndex == 1) {
                            imageExt1 = fileExt;
                        } else if (photoIndex == 2) {
                            imageExt2 = fileExt;
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Unlike the capture path, slot 2 is set only for photoIndex exactly 2.
                    if(photoIndex == 1) {
                        image1Data = ImageTool.encodeTobase64(bitmap);
                        photo1Button.setBackground(new BitmapDrawable(bitmap));
                    } else if (photoIndex == 2) {
                        image2Data = ImageTool.encodeTobase64(bitmap);
                        photo2Button.setBackground(new BitmapDrawable(bitmap));
                    }
                    bindPhotoRemoveButton();

                    Toast toast = Toast.makeText(ApplyCustAStep2V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();

                }
            }
        }
    }

    /**
     * Routes all clicks registered in initViews. The send button validates in order: tab 0 needs
     * both images, tab 1 needs a valid ID and a successful certificate check, and both need the
     * agreement box ticked. Tab 0 then asks for confirmation before submitting; tab 1 submits at
     * once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fido_btn:
                startFidoVerify();
                break;
            // photoIndex is set before the picker opens; the result handler reads it later to know
            // which slot to fill.
            case R.id.photo1_btn:
                photoIndex = 1;
                showPhotoPickerDialog();
                break;
            case R.id.photo2_btn:
                photoIndex = 2;
                showPhotoPickerDialog();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                // The front image is checked before the back, so only the first missing one is
                // reported.
                if (tabIndex == 0 ) {
                    // 檢查圖片
                    if(image1Data.length() == 0) {
                        appState.showSimpleErrorDialog(ApplyCustAStep2V3Activity.this, "身分證明文件正面不可為空");
                        return;
                    }
                    if(image2Data.length() == 0) {
                        appState.showSimpleErrorDialog(ApplyCustAStep2V3Activity.this, "身分證明文件反面不可為空");
                        return;
                    }
                }

                if (tabIndex == 1) {
                    // 檢查身分證字號
                    if (idEditText.getText().toString().matches("")) {
                        appState.showInputErrorWithFocus(idInputLayout, "身分證字號/統一證號不可為空");
                        return;
                    } else {
                        if (!GlobalVariable.isValidIdNumber(idEditText.getText().toString())) {
                            appState.showInputErrorWithFocus(idInputLayout, "身分證字號/統一證號檢核錯誤");
                            return;
                        }
                    }

                    // Even with a valid ID, tab 1 cannot submit until handleFidoCallback has set
                    // this flag.
                    if (!fidoVerified) {
                        appState.showSimpleErrorDialog(ApplyCustAStep2V3Activity.this, "請執行認證功能");
                        return;
                    }
                }

                if (!agreeCheckBox.isChecked() ) {
                    appState.showSimpleErrorDialog(ApplyCustAStep2V3Activity.this, "尚未勾選承諾事項");
                    return;
                }

                // The photo path shows a reminder that the document must match the applicant; only
                // its OK button submits, and the return keeps the direct submit below from also
                // running.
                if (tabIndex == 0) {
                    final Dialog errorDialog = new Dialog(ApplyCustAStep2V3Activity.this, R.style.errorDialog_v2);
                    errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    errorDialog.setCancelable(false);
                    errorDialog.setContentView(R.layout.layout_new_error_dialog_v3);

                    TextView errorMsgTextView = errorDialog.findViewById(R.id.msg_textView);
                    String msg = "提醒您：申請人證件須與申請人(自然人)姓名相符。申辦後經審核如不符者，將取消案件。";
                    errorMsgTextView.setText(msg);

                    LinearLayout okButtonBtn = errorDialog.findViewById(R.id.ok_btn);

                    okButtonBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                            submitAfterConfirm(ApplyCustAStep2V3Activity.this);
                        }
                    });

                    LinearLayout cancelButtonBtn = errorDialog.findViewById(R.id.close_btn);
                    cancelButtonBtn.setVisibility(View.VISIBLE);

                    cancelButtonBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                        }
                    });

                    errorDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    errorDialog.show();

                    return;
                }

                // Reached only for tab 1, after all its checks pass.
                submitApplication();
                break;
            case R.id.tab_btn1:
                // Once verified, the photo tab is locked out so the submission stays on the
                // certificate path.
                if(fidoVerified) {
                    return;
                }
                tabIndex = 0;
                tabText1.setTextColor(getResources().getColor(R.color.text_dark));
                tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);

                photoZone.setVisibility(View.VISIBLE);
                fidoZone.setVisibility(View.GONE);
                break;

            // The certificate tab can always be chosen, and photo data already taken is kept while
            // it is shown.
            case R.id.tab_btn2:
                tabIndex = 1;
                tabText2.setTextColor(getResources().getColor(R.color.text_dark));
                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);

                photoZone.setVisibility(View.GONE);
                fidoZone.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * These static helpers let anonymous listeners and callbacks reach the activity's methods and
     * fields through an explicit reference.
     */
    public static void submitAfterConfirm(ApplyCustAStep2V3Activity activity) {
        activity.submitApplication();

    }

    public static void setImage1Data(ApplyCustAStep2V3Activity activity, String image1Data) {
        activity.image1Data = image1Data;
    }

    public static void setImage2Data(ApplyCustAStep2V3Activity activity, String image2Data) {
        activity.image2Data = image2Data;
    }

    public static void setImageExt1(ApplyCustAStep2V3Activity activity, String imageExt1) {
        activity.imageExt1 = imageExt1;
    }

    public static void setImageExt2(ApplyCustAStep2V3Activity activity, String imageExt2) {
        activity.imageExt2 = imageExt2;
    }

    public static void setTransactionId(ApplyCustAStep2V3Activity activity, String transactionId) {
        activity.transactionId = transactionId;
    }

    public static void setSpTicket(ApplyCustAStep2V3Activity activity, String spTicket) {
        activity.spTicket = spTicket;
    }

    public static String getSpTicket(ApplyCustAStep2V3Activity activity) {
        return activity.spTicket;
    }

    /**
     * Without intent extras an error dialog is shown and setup stops before the layout is set, so
     * no views or data holder are initialised.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        extras = intent.getExtras();

        if (extras == null) { // extras 不存在
            appState = (GlobalVariable)getApplicationContext();
            GlobalVariable.showErrorDialog(this, "資料讀取錯誤", true);
            return;
        }

        setContentView(R.layout.activity_apply_cust_a_step2_v3);

        // The data holder must be set before initViews, which reads memberData from it.
        dataManager = ExtendedDataHolder.getInstance(this);

        initViews();
    }

    /**
     * The certificate app's return link is delivered here when it comes back to this existing
     * instance rather than creating a new one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null) {
            handleFidoCallback(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen in the app state's finishableActivitiesV collection on every
        // resume.
        appState.finishableActivitiesV.add(this);

        // Reloads memberData so a profile edited in the member-account screen is used by the next
        // name and ID comparison.
        dataManager = ExtendedDataHolder.getInstance(this);
        memberData = (Map) dataManager.getExtra("memberData", this);
    }

}
