/*
 * Collects the applicant's ID number, a confirmation tick and proof of identity, then posts them
 * to the apply-customer-verify endpoint and opens step 3 on success. Proof comes either from front
 * and back ID photos or from a mobile-certificate check. A photo is taken by the camera into a
 * fixed private file or picked from the gallery, then scaled, size-checked and Base64-encoded into
 * the slot chosen by imgIndex. For the certificate path, fido() asks the server for a ticket and
 * opens the certificate app by deep link, and checkFido later compares the returned ticket with
 * spTicket. A match sets isFidoOk, which lets doAction skip the photo checks and send
 * transactionId.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.ScreenSnippets;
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

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * One listener object serves every clickable view wired in declare() and onCreate; onClick
 * dispatches on the view id.
 */
public class ApplyCustCStep2Activity extends BasicActivity implements View.OnClickListener{

    public GlobalVariable globalVariable;
    public CheckBox checkBox1;
    public ExtendedDataHolder extras;
    public Bundle bundle;
    public LinearLayout root_layout;
    public ImageView back_btn;

    public FrameLayout send_btn;           //申辦按鈕

    public Dialog progress_dialog;
    public EditText id_editText;
    public TextView name_textView;

    public LinearLayout photo1_btn;
    public LinearLayout photo2_btn;

    private final static String TAG = ApplyCustCStep2Activity.class.getSimpleName();
    /**
     * Activity-result codes checked in onActivityResult. REQUEST_CAMERA and REQUEST_SD further
     * down are separate codes used only for permission requests.
     */
    private static int REQ_SHOT = 100;
    private static int REQ_SEL_PHOTO = 1000;

    /**
     * Filled from the sign response in fido() and sent with the form only while isFidoOk is true.
     * fido() clears it before each new request.
     */
    private String transactionId;
    /**
     * checkFido accepts a callback only when its sp_ticket equals this value. fido() sets it to
     * null before requesting, so a callback that arrives before a new ticket is stored cannot
     * match.
     */
    private String spTicket;
    /**
     * Set only by a successful checkFido and cleared at the start of each fido() call. While true,
     * doAction does not require either photo.
     */
    public Boolean isFidoOk = false;

    public static final int DEFAULT_CODE = 0;

    /**
     * Photo slot the next picker result fills: 1 for the ID front and 2 for the back. It is set by
     * the photo button before the dialog opens and read in onActivityResult and setPhotobg.
     */
    public int imgIndex = 1;
    private String picFilePath = "",
            pivFileDesc = "";
    /**
     * Target bounds passed to ImageTool.getBitmapByViewSize when a picked or captured file is
     * decoded.
     */
    private int ivWidth = 1000;
    private int ivHeight = 1000;
    /**
     * Upper limit compared with InputValidator.getJpegSizeKb; a result above 1000 is rejected with
     * a toast.
     */
    private long imageMaxSize = 1000;
    /**
     * The camera writes to this one file under getFilesDir(), so each capture replaces the
     * previous one.
     */
    private final static String IMG_FILE_NAME = "image_upload.jpg";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 2;
    /**
     * An empty string means "no image". doAction tests for length 0, and the close icon in
     * setPhotobg resets the field to "".
     */
    private String imgBase64_1 = "";
    private String imgBase64_2 = "";

    //圖檔副檔名
    private String imgExtension1 = "";
    private String imgExtension2 = "";

    public TextInputLayout til_id;

    /**
     * Hidden after a successful certificate check and shown again after a failed one.
     */
    public View photo_zone;
    public View fido_zone;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; the framework rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_cust_c_step2_v2);

        // The launching intent must carry "key" and "customNo"; doAction and fido() read both.
        this.bundle = getIntent().getExtras();
        this.extras = ExtendedDataHolder.getInstance(this);

        // declare() wires the fields the click handlers use, so it runs right after the layout is
        // set.
        declare();

        photo_zone = findViewById(R.id.photo_zone);
        fido_zone = findViewById(R.id.fido_zone);

        TextView fido_btn = findViewById(R.id.fido_btn);
        fido_btn.setOnClickListener(this);

        setFidoNote();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this instance to the shared finishableActivitiesV collection on every resume, not
        // only once in onCreate.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * 宣告畫面元件
     */
    private void declare()
    {
        //取得共用物件
        globalVariable = (GlobalVariable)getApplicationContext();


        //初始化Dialog
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);


        //點擊空白處隱藏鍵盤
        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        // 宣告元件
        checkBox1 = findViewById(R.id.checkBox1);

        //姓名
        Map member_data = (Map) extras.getExtra("memberData", this);
        name_textView = (TextView) findViewById(R.id.name_textView);
        // The member map is read from the extras holder under "memberData", and its username is
        // shown unchanged.
        name_textView.setText(member_data.get("username").toString());


        //返回鍵
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        //送出
        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        photo1_btn = findViewById(R.id.photo1_btn);
        photo2_btn = findViewById(R.id.photo2_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn.setOnClickListener(this);

        til_id = findViewById(R.id.til_id);
        //設定圖示模式為清除內容
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        //身分證輸入欄
        id_editText = (EditText) findViewById(R.id.id_editText);
        // When the global isActive flag is set, the ID field is prefilled from the member data's
        // idNumber, and the clear icon is hidden.
        if (globalVariable.isActive) ApplyFormHelper.fillField(member_data, "idNumber", id_editText);
        if (globalVariable.isActive) til_id.setEndIconVisible(false);

        //說明文字
        setNoteView(R.array.apply_cust_c);

        // A transformation method only changes what is displayed. getText() still returns the raw
        // input, which is what validation and fido() use.
        id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());
    }

    /**
     * 設定 Note 內容
     */
    private void setNoteView(int note_array)
    {
        //取得Note List
        String[] note_list = getResources().getStringArray(note_array);

        // The view for each array entry is looked up by name (note1_textView, note2_textView, …).
        // The layout must therefore have one such TextView per entry; otherwise the lookup yields
        // null and setText fails.
        int order = 1;
        for (int i = 0, len = note_list.length; i < len; i++) {
            int textViewID = getResources().getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName());
            TextView tv = (TextView) findViewById(textViewID);
            String noteStr = note_list[i];

            // order starts at 1 and rises with i, so entry i is numbered i + 1.
            OrderSpan span = new OrderSpan(order++);
            if (i == 0) {
                SpannableStringBuilder builder = ScreenSnippets.newSpannableBuilder(noteStr);
                // The first note must contain this phrase. If it does not, indexOf returns -1 and
                // the colour span below gets a negative start.
                int start = noteStr.indexOf("本人已取得本電號用戶同意授權本次申辦之APP帳號");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
                builder.setSpan(span, 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // 24 is the character count of the searched phrase, so the colour covers exactly
                // that phrase. Changing the phrase means changing this length too.
                builder.setSpan(colorSpan, start, start + 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ScreenSnippets.setText(builder, tv);
            } else {
                SpannableString builder = new SpannableString(noteStr);
                builder.setSpan(span, 0, noteStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tv.setText(builder);
            }
        }
    }

    /**
     * Shown when the certificate app cannot be resolved or launched. The dialog is not cancelable,
     * so it closes only through the two buttons.
     */
    private void shoWFidoAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.errorDialog_v2);
        final AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.show();

        View view = getLayoutInflater().inflate(R.layout.layout_fido_note_dialog, null);

        TextView title_textView = (TextView) ScreenSnippets.setDialogContentThenFind(dialog, view, R.id.title_textView);

        TextView msg_textView = view.findViewById(R.id.msg_textView);

        TextView note1_textView = view.findViewById(R.id.note1_textView);
        TextView note2_textView = view.findViewById(R.id.note2_textView);

        SpannableStringBuilder noteSpannableStringBuilder1 = ScreenSnippets.newSpannableBuilder("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // The 0–52 and 4–18 offsets are fixed positions in this literal; editing the sentence
        // means recounting them.
        noteSpannableStringBuilder1.setSpan(new OrderSpan(1,ImageTool.dip2px(this,10)) ,0,52,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        noteSpannableStringBuilder1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)) ,4,18 ,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        note1_textView.setText(new SpannableString(noteSpannableStringBuilder1));

        SpannableStringBuilder noteSpannableStringBuilder2 = new SpannableStringBuilder();
        noteSpannableStringBuilder2.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        // Here the span end is taken from the literal's own length, so both spans always cover the
        // whole second note.
        noteSpannableStringBuilder2.setSpan(new OrderSpan(2,ImageTool.dip2px(this,10)) ,0,"如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。".length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        noteSpannableStringBuilder2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)) ,0,"如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。".length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //ok按鈕
        LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.findOkButton(noteSpannableStringBuilder2, note2_textView, view, R.id.ok_btn);
        LinearLayout close_btn = view.findViewById(R.id.close_btn);
        TextView close_text = view.findViewById(R.id.close_textView);
        TextView ok_text_view = view.findViewById(R.id.ok_textView);
        ok_text_view.setText("確定");

        close_text.setText(getResources().getString(R.string.dialog_btn_cancel));

        close_btn.setVisibility(View.VISIBLE);

        //按確認之後的動作
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // CLEAR_TOP and SINGLE_TOP are set on the store-page intent so an existing task
                // for it is reused rather than stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                //指定要連至APP Store的連結
                intent.setData(Uri.parse("market://details?id=tw.gov.moi.tfido"));
                ApplyCustCStep2Activity.this.startActivity(intent);
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });



    }

    /**
     * 點擊後 action
     */
    @Override
    public void onClick(View view) {
        // The photo buttons set imgIndex before opening the dialog, so the later activity result
        // lands in the slot that was tapped.
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                doAction();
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
        }
    }

    /**
     * Checks run in a fixed order: photos (unless certified), the commitment tick, an empty ID,
     * then the ID checksum. The first failure shows one message and stops, so the user sees only
     * one error at a time.
     */
    private void doAction()
    {
        // 驗證欄位
        if(!isFidoOk){
            if (imgBase64_1.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證正面不可為空");
                return;
            }

            if (imgBase64_2.length() == 0) {
                globalVariable.showSimpleErrorDialog(this, "身分證反面不可為空");
                return;
            }
        }


        if (!checkBox1.isChecked())
        {
            globalVariable.showSimpleErrorDialog(this, "尚未勾選承諾事項");
            return;
        }

        //身分證字號
        if(ApplyFormHelper.isEmptyInput(id_editText, ""))
        {
            globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
            return;
        }

        // Validation uses the text as typed; only fido() upper-cases the ID before sending it.
        if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
            return;
        }


        // The base form map is stored in the extras holder under the name passed in the bundle's
        // "key".
        HashMap input = (HashMap) extras.getExtra(bundle.getString("key"));

        input.size();
        Objects.toString(input.get("customNo"));
        input.toString();

        // If the bundle's customNo matches the map's, the saved applyCustVerifyC preference is
        // deleted. Otherwise the map is rebuilt from the JSON kept in that preference.
        if(bundle.getString("customNo").equals(input.get("customNo"))){
            Objects.toString(input.get("customNo"));

            globalVariable.removePreference("applyCustVerifyC",this);

        }else{

            try{
                String member = globalVariable.getStringPreference("applyCustVerifyC",this);

                JSONObject memberJSON = new JSONObject(member);


                // If the preference is missing or not valid JSON, the exception is swallowed and
                // input stays the map from the extras holder.
                input = (HashMap) RequestTask.toMap(memberJSON,this);
            }catch (Exception e){
                Log.getStackTraceString(e);
            }

            Objects.toString(input.get("customNo"));
            input.toString();
        }

        // Image keys are always sent, as empty strings when the certificate path skipped the
        // photos.
        input.put("image1",imgBase64_1);
        input.put("imageExt1",imgExtension1);
        input.put("image2",imgBase64_2);
        input.put("imageExt2",imgExtension2);

        if(isFidoOk){
            // transactionId is added only after a certificate check succeeded.
            input.put("transactionId",transactionId);
        }


        applyCustVerify(input);
    }



    private void applyCustVerify(HashMap<String, Object> inputP) {

        // showThenNewRequest returns an object whose execute takes the same arguments as
        // RequestTask.execute in fido().
        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "applyCase/applyCustVerify",
                globalVariable.getStringPreference("access_token", this), inputP,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {

                        try {
                            // Only code 1 counts as success. A non-integer code throws on the
                            // cast, and the catch turns that into the generic error dialog.
                            if ((int) result.get("code") == 1) {
                                Bundle bundle = new Bundle();
                                // The whole response map is handed to step 3 under "ret".
                                bundle.putSerializable("ret", (HashMap) result);

                                //導到下一頁
                                Intent intent = new Intent(ApplyCustCStep2Activity.this, ApplyCustCStep3Activity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyCustCStep2Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);

                            globalVariable.showSimpleErrorDialog(ApplyCustCStep2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs after success, after a server error and after an exception alike,
                        // so the progress dialog is always closed.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        // On a login timeout, only the progress dialog is closed here.
                        progress_dialog.dismiss();
                    }
                });
    }



    //設定拍照上傳區塊背景
    private void setPhotobg() {

        // View ids are built from imgIndex; for example, imgIndex 2 yields photo2_btn,
        // photo2_image, photo2_text and close2_image.
        int btn = getResources().getIdentifier("photo"+imgIndex+"_btn","id",getPackageName());
        int img = getResources().getIdentifier("photo"+imgIndex+"_image","id",getPackageName());
        int txt = getResources().getIdentifier("photo"+imgIndex+"_text","id",getPackageName());
        int close = getResources().getIdentifier("close"+imgIndex+"_image","id",getPackageName());

        LinearLayout photo_btn = findViewById(btn);
        ImageView photo_image = findViewById(img);
        ImageView close_image = findViewById(close);
        TextView photo_text = findViewById(txt);

        // The placeholder icon and label are hidden so the bitmap set as the button background
        // shows through.
        photo_image.setVisibility(View.INVISIBLE);
        photo_text.setVisibility(View.INVISIBLE);

        close_image.setVisibility(View.VISIBLE);

        // close
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                photo_image.setVisibility(View.VISIBLE);
                photo_text.setVisibility(View.VISIBLE);

                close_image.setVisibility(View.GONE);
                photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);

                switch (photo_btn.getId()){
                    case R.id.photo1_btn:
                        clearImgBase64_1(ApplyCustCStep2Activity.this);
                        clearImgExtension1(ApplyCustCStep2Activity.this);
                        break;
                    case R.id.photo2_btn:
                        clearImgBase64_2(ApplyCustCStep2Activity.this);
                        clearImgExtension2(ApplyCustCStep2Activity.this);
                        break;
                }

            }
        });
    }

    //拍照
    @SuppressLint("NewApi")
    private void initPhotoDialog() {
        //使用系統內建
        PackageManager packageManager = getPackageManager();


        final Dialog dialog = new Dialog(ApplyCustCStep2Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        // The dialog is centred and made 40 dp narrower than the screen width.
        window.setLayout(CustUtil.getWitdth(ApplyCustCStep2Activity.this) - globalVariable.dpToPx(ApplyCustCStep2Activity.this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        FrameLayout tvTitle1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        FrameLayout tvTitle2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        FrameLayout cancel_button = (FrameLayout) dialog.findViewById(R.id.cancel_button);
        tvTitle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Without camera permission, the handler only requests it and returns; the user
                // has to pick the option again.
                if (!globalVariable.hasCameraPermission()) {
                    ActivityCompat.requestPermissions(ApplyCustCStep2Activity.this,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                    return;
                }
                // The existing file is deleted and recreated, so the capture starts from an empty
                // file.
                File file = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                try {
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The authority is the package name plus ".fileprovider", which has to match a
                // FileProvider declared in the manifest.
                Uri imageUri = FileProvider.getUriForFile(ApplyCustCStep2Activity.this, getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                // Read and write access to the content URI is granted to every activity that can
                // handle the capture intent, so whichever camera app runs can write the photo.
                List<ResolveInfo> resInfoList =
                        getPackageManager()
                                .queryIntentActivities(
                                        intent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, imageUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivityForResult(intent, REQ_SHOT);
            }
        });
        tvTitle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (!globalVariable.hasStoragePermission()) {
                    //檔案權限
                    String[] PERMISSION_STORAGE;
                    // From Android 13, gallery access uses READ_MEDIA_IMAGES; earlier versions use
                    // READ_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        PERMISSION_STORAGE = new String[]{Manifest.permission.READ_MEDIA_IMAGES} ;
                    else
                        PERMISSION_STORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} ;
                    ActivityCompat.requestPermissions(ApplyCustCStep2Activity.this, PERMISSION_STORAGE, REQUEST_SD);
                    return;
                }

                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                PackageManager localPackageManager = getPackageManager();
                String intentAction = "android.intent.action.PICK";
                // The picker opens only when at least one activity handles the pick intent;
                // otherwise the tap does nothing.
                int localCount = ApplyFormHelper.countMatchingActivities(intentAction, uri, "image/*", localPackageManager, 1);
                if (localCount > 0) {
                    Intent intent = ApplyFormHelper.buildPickIntent(intentAction, uri, "image/*",
                            "選取照片");
                    startActivityForResult(intent, REQ_SEL_PHOTO);
                }
            }
        });

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();


        // The camera option is hidden after the dialog is shown when the device reports no camera
        // feature.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            tvTitle1.setVisibility(View.GONE);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast toast = null;
        if (requestCode == REQ_SHOT && resultCode == RESULT_OK) {

            // The camera result is read back from the same fixed file the capture intent wrote to.
            picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
            File file = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
            long size = new File(picFilePath).length() / 1024;

            //計算壓縮比例
            Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);


            size = InputValidator.getJpegSizeKb(bitmap);
            // The decoded bitmap's JPEG size is compared with imageMaxSize. For example, 1200
            // against 1000 shows the limit toast and returns, leaving the slot unchanged.
            if(InputValidator.getJpegSizeKb(bitmap) > imageMaxSize){
                toast = Toast.makeText(ApplyCustCStep2Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            try {
                // Orientation is read from the file's EXIF data, because the decoded bitmap does
                // not carry it. Only 90, 180 and 270 cause a rotation; any other value leaves the
                // bitmap as it is.
                ExifInterface exif = new ExifInterface(file.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: //旋轉90度
                        bitmap = ImageTool.rotateImage(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180: //旋轉180
                        bitmap = ImageTool.rotateImage(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270: //旋轉270度
                        bitmap = ImageTool.rotateImage(bitmap, 270);
                        break;
                    default:


                        break;
                }

                // The extension is the text after the last dot, so "image_upload.jpg" gives "jpg".
                String imageType = picFilePath.substring(picFilePath.lastIndexOf("."));
                imageType = picFilePath.substring(picFilePath.lastIndexOf(".")+1);

                // The extension is stored inside the try block. If reading EXIF throws, the
                // extension is not updated, but the image below is still stored.
                if(this.imgIndex == 1){
                    //正面圖檔副檔名
                    imgExtension1 = imageType;
                }else if(this.imgIndex == 2){
                    //反面圖檔副檔名
                    imgExtension2 = imageType;
                }



            } catch (Exception e) {
                e.printStackTrace();
            }

            // In the camera branch, any imgIndex other than 1 fills the back slot.
            if(this.imgIndex == 1){
                imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                photo1_btn.setBackground(new BitmapDrawable(bitmap));
            }else{
                imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                photo2_btn.setBackground(new BitmapDrawable(bitmap));
            }

        } else if (requestCode == REQ_SEL_PHOTO && resultCode == RESULT_OK) {
            // A result with no URI is ignored without a message.
            Uri uri = data.getData();
            if (uri == null) return;
            // The picked content is resolved to a file so it can be decoded by path like the
            // camera file.
            File[] files = UriTool.getFilesFromUris(this, new Uri[]{uri}, true);
            picFilePath = files[0].getPath();
            long size = new File(picFilePath).length() / 1024;

            //計算壓縮比例
            Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);


            size = InputValidator.getJpegSizeKb(bitmap);
            // A size of 0 is taken to mean the file could not be decoded as an image.
            if(InputValidator.getJpegSizeKb(bitmap) == 0){
                toast = Toast.makeText(ApplyCustCStep2Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            if(InputValidator.getJpegSizeKb(bitmap) > imageMaxSize){
                toast = Toast.makeText(ApplyCustCStep2Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            try {
                String imageType = picFilePath.substring(picFilePath.lastIndexOf("."));
                // A path without a dot makes substring throw. The catch then leaves the slot's
                // previous extension in place.
                imageType = picFilePath.substring(picFilePath.lastIndexOf(".")+1);
                if(this.imgIndex == 1){
                    //正面圖檔副檔名
                    imgExtension1 = imageType;
                }else if(this.imgIndex == 2){
                    //反面圖檔副檔名
                    imgExtension2 = imageType;
                }



            } catch (Exception e) {
                e.printStackTrace();
            }

            if(this.imgIndex == 1){
                imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                photo1_btn.setBackground(new BitmapDrawable(bitmap));
            }else if(this.imgIndex == 2){
                imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                photo2_btn.setBackground(new BitmapDrawable(bitmap));
            }



        } else {
            // Cancelled captures, cancelled picks and unknown request codes leave the screen
            // untouched.
            return;
        }
        // setPhotobg runs only after an image was accepted and stored in a slot.
        setPhotobg();


        toast = Toast.makeText(ApplyCustCStep2Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();


    }

    public static int getReqShot() {
        return REQ_SHOT;
    }

    public static int getReqSelPhoto() {
        return REQ_SEL_PHOTO;
    }

    /**
     * Static entry point used by the fido() callback when launching the certificate app throws
     * ActivityNotFoundException.
     */
    public static void openFidoAlert(ApplyCustCStep2Activity activity) {
        activity.shoWFidoAlert();
    }

    /**
     * Static setters used by the fido() callback to store the ticket and transaction id returned
     * by the server.
     */
    public static void setTransactionId(ApplyCustCStep2Activity activity, String transactionId) {
        activity.transactionId = transactionId;
    }

    public static void setSpTicket(ApplyCustCStep2Activity activity, String spTicket) {
        activity.spTicket = spTicket;
    }

    @Override
    public void onNewIntent(Intent intent) {

        Intent rtn_intent = intent;
        Objects.toString(rtn_intent);
        super.onNewIntent(intent);
        if (intent != null) {
            // The certificate app's return intent arrives here when it is delivered to this
            // existing instance.
            checkFido(intent);
        }
    }

    // 處理行動自然人憑證 APP 回傳的認證結果
    private void checkFido(Intent intent){
        Uri uri = intent.getData();
        Objects.toString(uri);
        if (uri != null) {
            String query = uri.getQuery();
            String rtn_uri = uri.toString();
            uri.toString();
            uri.getScheme();
            uri.getHost();
            uri.getPort();
            uri.getPath();
            uri.getPathSegments();
            String error_code = uri.getQueryParameter("error_code");
            String errorcode = uri.getQueryParameter("error_message");
            String sp_ticket = uri.getQueryParameter("sp_ticket");
            String rtnVal = uri.getQueryParameter("rtn_val");
            // Success needs both conditions: the returned sp_ticket equals the stored spTicket,
            // and error_code is exactly "0". For example, a matching ticket with error_code "1"
            // shows the failure message and brings the photo zone back.
            if (sp_ticket != null && sp_ticket.equals(spTicket) && "0".equals(error_code)) {
                isFidoOk = true;
                // The success message also goes through the error-dialog helper.
                globalVariable.showSimpleErrorDialog(this, "認證成功");
                photo_zone.setVisibility(View.GONE);
            } else {
                //失敗
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
                photo_zone.setVisibility(View.VISIBLE);

            }
        }

    }

    private void fido() {


        // If no installed app handles this scheme, resolveActivity returns null and the install
        // prompt is shown instead.
        Intent flag = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        PackageManager packageManager = getPackageManager();
        ComponentName componentName = flag.resolveActivity(packageManager);
        if (componentName == null) {
            shoWFidoAlert();
            return;
        }

        // The same ID checks as in doAction run first, because the ID number is part of the sign
        // request.
        if(ApplyFormHelper.isEmptyInput(id_editText, "")){
            globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
            return;
        }

        if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
            return;
        }

        //呼叫 requestTask
        final RequestTask task = new RequestTask();

        HashMap inputP = ScreenSnippets.showThenNewParams(progress_dialog);
        inputP.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        // The ID is sent upper-cased.
        inputP.put("idNumber", id_editText.getText().toString().toUpperCase());
        inputP.put("applTp","K22");
        inputP.put("custNo",bundle.getString("customNo"));

        // Earlier certificate results are cleared before the request, so a previous success cannot
        // carry over to a new ID.
        transactionId = "";
        spTicket = null;
        isFidoOk = false;

        task.execute("POST", "applyCase/fido/moi/sign", globalVariable.getStringPreference("access_token", this), inputP,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        result.toString();
                        try {
                            if ((int) result.get("code") == 1) {
                                // The response's data map must supply spTicket, transactionId,
                                // rtnUrl and rtnVal. If it is missing, the cast fails and the
                                // catch below swallows the error.
                                setSpTicket(ApplyCustCStep2Activity.this, (String) ((Map) result.get("data")).get("spTicket"));
                                setTransactionId(ApplyCustCStep2Activity.this, (String) ((Map) result.get("data")).get("transactionId"));
                                String rtnUrl = (String) ((Map) result.get("data")).get("rtnUrl");
                                String rtnVal = (String) ((Map) result.get("data")).get("rtnVal");
                                // The deep link carries an empty token, the stored ticket, and the
                                // return URL and value from the server.
                                String urlString = "mobilemoica://moica.moi.gov.tw/w2a/verifySign?token=&sp_ticket=" + getSpTicket(ApplyCustCStep2Activity.this) + "&rtn_url=" + rtnUrl + "&rtn_val=" + rtnVal;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));


                                // Resolution was checked earlier, but launching can still fail. In
                                // that case the install prompt is the fallback.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    openFidoAlert(ApplyCustCStep2Activity.this);
                                }
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyCustCStep2Activity.this, result.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                        }
                        // Dismissed on every outcome, including the swallowed exception.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });


    }

    private void setFidoNote() {
        String note_string = "如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。";
        TextView note1_textView = findViewById(R.id.fido_noteTextView);

        SpannableStringBuilder builder = ScreenSnippets.newSpannableBuilder(note_string);

        // 設定部分文字超連結
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                // Tapping the linked words opens the certificate's official site in a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super keeps the default link styling, such as the underline; only the colour is
                // replaced.
                super.updateDrawState(ds);
                int text_greenBlue = getResources().getColor(R.color.text_greenBlue);
                ds.setColor(text_greenBlue);
            }
        };

        // Characters 33 to 41 of this exact sentence (nine characters, the words naming the
        // official site) become the link. Changing the sentence means recounting these offsets.
        int start = 33;
        int end = 42;
        builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        note1_textView.setText(builder);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        note1_textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Used by the close icon in setPhotobg. Resetting to "" makes doAction treat the slot as empty
     * again.
     */
    public static void clearImgBase64_1(ApplyCustCStep2Activity activity) {
        activity.imgBase64_1 = "";
    }

    public static void clearImgBase64_2(ApplyCustCStep2Activity activity) {
        activity.imgBase64_2 = "";
    }

    public static void clearImgExtension1(ApplyCustCStep2Activity activity) {
        activity.imgExtension1 = "";
    }

    public static void clearImgExtension2(ApplyCustCStep2Activity activity) {
        activity.imgExtension2 = "";
    }

    /**
     * Read when the deep link is built, so the link carries the ticket the callback stored.
     */
    public static String getSpTicket(ApplyCustCStep2Activity activity) {
        return activity.spTicket;
    }

}
