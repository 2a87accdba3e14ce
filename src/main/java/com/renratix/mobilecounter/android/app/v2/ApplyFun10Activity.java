/*
 * Collects a self-reported electricity meter reading application and hands it to a confirmation
 * screen. The applicant's name, mobile phone, optional landline and a note are entered, then the
 * reading is given one of two ways. One way is typing one digit per field into five digit fields,
 * which are drawn as five dial clocks. The other way is attaching a meter photo taken with the
 * camera or picked from the gallery. The photo dialog, onActivityResult and applyReadingByImage
 * share state: imgIndex chooses the image slot, and the Base64 and extension fields hold the
 * result. onCreate must store the launching Intent's extras in bundle before declare() reads the
 * customer number, name, address and count day from it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.view.ArcImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the single click handler for every button and as the TextWatcher for all ten clock digit
 * fields, so onClick and afterTextChanged must sort events by view id or by which field's text
 * changed.
 */
public class ApplyFun10Activity extends BasicActivity implements View.OnClickListener,TextWatcher {
    private static final String TAG = ApplyFun10Activity.class.getSimpleName();
    public Dialog progress_dialog;
    /**
     * The camera writes its photo to this name in the app's internal files directory, and
     * onActivityResult rebuilds the same path to read it back. Its extension also becomes the
     * uploaded image extension ("jpg").
     */
    private static final String IMG_FILE_NAME = "image_upload.jpg";
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public ImageView back_btn,scan_btn,picker_imageView,picker2_imageView;
    public LinearLayout photo1_btn,photo2_btn,send_btn1,send_btn2,picker_btn,picker_btn2,close_btn1,close_btn2;
    /**
     * REQUEST_CAMERA and REQUEST_SD are only passed as request codes to the camera and storage
     * permission requests in initPhotoDialog.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 2;
    public TextView title_textView,custName_textView,custAddr_textView,customNo_textView,picker_text,picker2_text;
    public Map<String, Object> ret;
    public String customNo;
    public EditText name_editText,phone_editText,mobile_phone_editText,reason_editText;
    public EditText clock1_editText,clock2_editText,clock3_editText,clock4_editText,clock5_editText;
    public EditText clock6_editText,clock7_editText,clock8_editText,clock9_editText,clock10_editText;
    /**
     * Hold the most recent concatenated digits of the first and second meter, rebuilt by
     * check_edit on every text change.
     */
    public String index1="",index2="";
    public static final int ZERO_VALUE = 0;
    public LinearLayout methodA_zone,methodB_zone,methodA_date_btn,methodB_date_btn;
    public TextInputLayout til_name,til_phone,til_mobile_phone,til_reason;
    public ScrollView scrollView;
    /**
     * Tells onActivityResult which photo slot a returned image fills: 1 writes imgBase64_1,
     * imgExtension1 and photo1_btn, and any other value writes slot 2. It is set by the photo
     * button click before the dialog opens.
     */
    public int imgIndex=1;
    /**
     * Request codes for the camera and gallery intents. They differ (100 and 1000) so
     * onActivityResult can route each result.
     */
    private static int REQ_SHOT = 100;
    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Bounds in pixels passed to ImageTool.getBitmapByViewSize when a photo is decoded, for both
     * the camera and the gallery path.
     */
    private int ivWidth = 1000;
    private int ivHeight = 1000;
    /**
     * Upload limit in kilobytes, compared with InputValidator.getJpegSizeKb of the decoded bitmap.
     * A bitmap measuring 1001 KB is rejected, and 1000 KB passes.
     */
    private long imageMaxSize = 1000;
    /**
     * Empty until a photo has been decoded and encoded. applyReadingByImage treats an empty
     * imgBase64_1 as "no meter photo".
     */
    private String imgBase64_1 = "";
    private String imgBase64_2 = "";
    private static int REQ_SEL_PHOTO = 1000;
    /**
     * Filled from the text after the last dot in the image path, for example "jpg". They stay
     * empty if that step throws.
     */
    private String imgExtension1 = "", imgExtension2 = "";

    // 依輸入的數字轉動時鐘指針
    private void check_edit() {
        boolean checkClockValue1 = !ApplyFormHelper.isEmptyText(clock1_editText,"")&&!ApplyFormHelper.isEmptyText(clock2_editText,"")&&!ApplyFormHelper.isEmptyText(clock3_editText,"")&&!ApplyFormHelper.isEmptyText(clock4_editText,"")&&!clock5_editText.getText().toString().matches("");
        // The second meter's clocks are redrawn only when all five of fields 6 to 10 have text.
        // The first meter's block below runs on every call.
        boolean checkClockValue2 = !ApplyFormHelper.isEmptyText(clock6_editText,"")&&!ApplyFormHelper.isEmptyText(clock7_editText,"")&&!ApplyFormHelper.isEmptyText(clock8_editText,"")&&!ApplyFormHelper.isEmptyText(clock9_editText,"")&&!ApplyFormHelper.isEmptyText(clock10_editText,"");
        {
            // A field the helper reports as blank contributes "0", so index1 always has at least
            // five characters and the substring(…,5) calls below stay in range.
            String a1 = !ApplyFormHelper.isBlankText(clock1_editText,"")?clock1_editText.getText().toString():"0";
            String a2 = !ApplyFormHelper.isBlankText(clock2_editText,"")?clock2_editText.getText().toString():"0";
            String a3 = !ApplyFormHelper.isBlankText(clock3_editText,"")?clock3_editText.getText().toString():"0";
            String a4 = !ApplyFormHelper.isBlankText(clock4_editText,"")?clock4_editText.getText().toString():"0";
            String a5 = !ApplyFormHelper.isBlankText(clock5_editText,"")?clock5_editText.getText().toString():"0";
            index1 = a1+a2+a3+a4+a5;
            // All arithmetic is int and is converted to float only at the end, so every angle is a
            // whole number. For index1 "12345": degrees1 = 12345*360/100000 = 44, degrees2 =
            // 360-(2345*360/10000) = 360-84 = 276, degrees3 = 345*360/1000 = 124, degrees4 =
            // 360-(45*360/100) = 198, degrees5 = 5*360/10 = 180.
            float degrees1 = (Integer.parseInt(index1)*360/100000);
            float degrees2 = (360-(Integer.parseInt(index1.substring(1,5))*360/10000));
            float degrees3 = (Integer.parseInt(index1.substring(2,5))*360/1000);
            float degrees4 = (360-(Integer.parseInt(index1.substring(3,5))*360/100));
            float degrees5 = (Integer.parseInt(index1.substring(4,5))*360/10);
            // The negative versions of the second and fourth dial angles. For "12345", degrees6 =
            // -84 and degrees8 = -162. They go to the ArcImageView as its separate degree, while
            // the hand drawable gets degrees2 or degrees4.
            float degrees6 = (Integer.parseInt(index1.substring(1,5))*360/10000*-1);
            float degrees8 = (Integer.parseInt(index1.substring(3,5))*360/100*-1);
            // The left label background is used for dials 2 and 4, and the right one for dials 1,
            // 3 and 5. Fresh drawables are fetched on each call.
            Drawable clockBackgroud = ContextCompat.getDrawable(this, R.drawable.clock_label_left_v2);
            Drawable clockBackgroud2 = ContextCompat.getDrawable(this, R.drawable.clock_label_right_v2);
            ArcImageView clock1_imageView = (ArcImageView) findViewById(R.id.clock1_imageView);
            // Dials 1, 3 and 5 pass the same angle twice. Dials 2 and 4 pass the complementary
            // angle for the hand and the negated angle for the view.
            setClockDegrees(clock1_imageView, degrees1, degrees1, clockBackgroud2);
            ArcImageView clock2_imageView = (ArcImageView) findViewById(R.id.clock2_imageView);
            setClockDegrees(clock2_imageView, degrees2, degrees6, clockBackgroud);
            ArcImageView clock3_imageView = (ArcImageView) findViewById(R.id.clock3_imageView);
            setClockDegrees(clock3_imageView, degrees3, degrees3, clockBackgroud2);
            ArcImageView clock4_imageView = (ArcImageView) findViewById(R.id.clock4_imageView);
            setClockDegrees(clock4_imageView, degrees4, degrees8, clockBackgroud);
            ArcImageView clock5_imageView = (ArcImageView) findViewById(R.id.clock5_imageView);
            setClockDegrees(clock5_imageView, degrees5, degrees5, clockBackgroud2);
        }
        // Mirrors the first block for clock fields 6 to 10 and the clock6 to clock10 image views,
        // storing the digits in index2. It reads the fields directly because the guard above
        // ensured they are non-empty.
        if(checkClockValue2) {
            String b1 = clock6_editText.getText().toString();
            String b2 = clock7_editText.getText().toString();
            String b3 = clock8_editText.getText().toString();
            String b4 = clock9_editText.getText().toString();
            String b5 = clock10_editText.getText().toString();
            index2 = b1 + b2+b3+b4+b5;
            float degrees1 = (Integer.parseInt(index2)*360/100000);
            float degrees2 = (360-(Integer.parseInt(index2.substring(1,5))*360/10000));
            float degrees3 = (Integer.parseInt(index2.substring(2,5))*360/1000);
            float degrees4 = (360-(Integer.parseInt(index2.substring(3,5))*360/100));
            float degrees5 = (Integer.parseInt(index2.substring(4,5))*360/10);
            float degrees6 = (Integer.parseInt(index2.substring(1,5))*360/10000*-1);
            float degrees8 = (Integer.parseInt(index2.substring(3,5))*360/100*-1);
            Drawable clockBackgroud = ContextCompat.getDrawable(this, R.drawable.clock_label_left_v2);
            Drawable clockBackgroud2 = ContextCompat.getDrawable(this, R.drawable.clock_label_right_v2);
            ArcImageView clock6_imageView = (ArcImageView) findViewById(R.id.clock6_imageView);
            setClockDegrees(clock6_imageView, degrees1, degrees1, clockBackgroud2);
            ArcImageView clock7_imageView = (ArcImageView) findViewById(R.id.clock7_imageView);
            setClockDegrees(clock7_imageView, degrees2, degrees6, clockBackgroud);
            ArcImageView clock8_imageView = (ArcImageView) findViewById(R.id.clock8_imageView);
            setClockDegrees(clock8_imageView, degrees3, degrees3, clockBackgroud2);
            ArcImageView clock9_imageView = (ArcImageView) findViewById(R.id.clock9_imageView);
            setClockDegrees(clock9_imageView, degrees4, degrees8, clockBackgroud);
            ArcImageView clock10_imageView = (ArcImageView) findViewById(R.id.clock10_imageView);
            setClockDegrees(clock10_imageView, degrees5, degrees5, clockBackgroud2);
        }
    }

    private void declare(){
        // The application object is the shared GlobalVariable. It supplies the progress dialog, dp
        // conversion, screen width, preferences and error display used throughout this screen.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(ApplyFun10Activity.this, progress_dialog);
        title_textView = (TextView)findViewById(R.id.title_textView);
        title_textView.setText(getResources().getString(R.string.icon_apply_title10));
        scrollView = findViewById(R.id.scrollView);
        final LinearLayout root_layout = findViewById(R.id.root_layout);
        // 監聽所有元件，調整EditText焦點
        globalVariable.attachTouchListenerRecursive(root_layout);

        // 調整時鐘尺寸
        root_layout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after root_layout has been laid out, so each clock's LinearLayout params
                // can be resized. Each of the ten views, found by tag, is made square at
                // (screenWidth - 50dp)/4. For example, 1080px at 50dp = 150px gives 930/4 = 232px.
                // The tags must match the layout, or findViewWithTag returns null.
                ImageView clock1 = root_layout.findViewWithTag("clock1_imageView");
                LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) clock1.getLayoutParams();
                param1.height = param1.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock1.setLayoutParams(param1);
                ImageView clock2 = root_layout.findViewWithTag("clock2_imageView");
                LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) clock2.getLayoutParams();
                param2.height = param2.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock2.setLayoutParams(param2);
                ImageView clock3 = root_layout.findViewWithTag("clock3_imageView");
                LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) clock3.getLayoutParams();
                param3.height = param3.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock3.setLayoutParams(param3);
                ImageView clock4 = root_layout.findViewWithTag("clock4_imageView");
                LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) clock4.getLayoutParams();
                param4.height = param4.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock4.setLayoutParams(param4);
                ImageView clock5 = root_layout.findViewWithTag("clock5_imageView");
                LinearLayout.LayoutParams param5 = (LinearLayout.LayoutParams) clock5.getLayoutParams();
                param5.height = param5.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock5.setLayoutParams(param5);
                ImageView clock6 = root_layout.findViewWithTag("clock6_imageView");
                LinearLayout.LayoutParams param6 = (LinearLayout.LayoutParams) clock6.getLayoutParams();
                param6.height = param6.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock6.setLayoutParams(param6);
                ImageView clock7 = root_layout.findViewWithTag("clock7_imageView");
                LinearLayout.LayoutParams param7 = (LinearLayout.LayoutParams) clock7.getLayoutParams();
                param7.height = param7.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock7.setLayoutParams(param7);
                ImageView clock8 = root_layout.findViewWithTag("clock8_imageView");
                LinearLayout.LayoutParams param8 = (LinearLayout.LayoutParams) clock8.getLayoutParams();
                param8.height = param8.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock8.setLayoutParams(param8);
                ImageView clock9 = root_layout.findViewWithTag("clock9_imageView");
                LinearLayout.LayoutParams param9 = (LinearLayout.LayoutParams) clock9.getLayoutParams();
                param9.height = param9.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock9.setLayoutParams(param9);
                ImageView clock10 = root_layout.findViewWithTag("clock10_imageView");
                LinearLayout.LayoutParams param10 = (LinearLayout.LayoutParams) clock10.getLayoutParams();
                // Clock 10 gets the same size as the others; the extra chained assignment changes
                // nothing.
                param10.height = param10.width = param10.width = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10Activity.this, 50))/4;
                clock10.setLayoutParams(param10);
            }
        });

        til_name  = (TextInputLayout)findViewById(R.id.til_name);
        til_phone = (TextInputLayout)findViewById(R.id.til_phone);
        til_mobile_phone = (TextInputLayout)findViewById(R.id.til_mobile_phone);
        til_reason = (TextInputLayout)findViewById(R.id.til_reason);
        // Gives the four text inputs a clear-text end icon. The name and mobile icons are hidden
        // again below when those fields are prefilled.
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_reason.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        // 用電資訊
        customNo_textView = (TextView)findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView)findViewById(R.id.custAddr_textView);
        custName_textView = (TextView)findViewById(R.id.custName_textView);
        // The customer number, name and address come from the launching Intent's extras. The name
        // and address are masked for display after being set, while the unmasked bundle values are
        // what gets submitted.
        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);

        name_editText = (EditText) findViewById(R.id.name_editText);
        phone_editText = (EditText) findViewById(R.id.phone_editText);
        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        reason_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        // For an active member, the mobile field is prefilled from the encrypted preference
        // "mmMyKey" and the name from the "username" entry of the cached "memberData" map.
        if(globalVariable.isActive){
            // 自動帶入電話
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", ApplyFun10Activity.this, true));
            Map<String, Object> memberff = (Map<String, Object>)ExtendedDataHolder.getInstance(this).getExtra("memberData",this);
            ApplyFormHelper.fillFromMap(memberff, "username", name_editText);
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        scan_btn = (ImageView)findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);
        picker_btn = (LinearLayout) findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);
        picker_imageView = (ImageView) findViewById(R.id.picker_imageView);
        picker_text = (TextView) findViewById(R.id.picker_text);
        picker_btn2 = (LinearLayout) findViewById(R.id.picker_btn2);
        picker_btn2.setOnClickListener(this);
        picker2_imageView = (ImageView) findViewById(R.id.picker2_imageView);
        picker2_text = (TextView) findViewById(R.id.picker2_text);
        send_btn1 = (LinearLayout) findViewById(R.id.send_btn1);
        send_btn1.setOnClickListener(this);
        send_btn2 = (LinearLayout) findViewById(R.id.send_btn2);
        send_btn2.setOnClickListener(this);
        close_btn1 = (LinearLayout) findViewById(R.id.close_btn1);
        close_btn1.setOnClickListener(this);
        close_btn2 = (LinearLayout) findViewById(R.id.close_btn2);
        close_btn2.setOnClickListener(this);

        // Zone A holds the manual digit entry and zone B the photo upload. onClick toggles them so
        // at most one is shown.
        methodA_zone = (LinearLayout)findViewById(R.id.methodA_zone);
        methodB_zone = (LinearLayout)findViewById(R.id.methodB_zone);
        // 手動輸入
        clock1_editText = (EditText)findViewById(R.id.clock1_editText);
        clock2_editText = (EditText)findViewById(R.id.clock2_editText);
        clock3_editText = (EditText)findViewById(R.id.clock3_editText);
        clock4_editText = (EditText)findViewById(R.id.clock4_editText);
        clock5_editText = (EditText)findViewById(R.id.clock5_editText);
        // Every clock field reports to this activity's TextWatcher. afterTextChanged then advances
        // focus and redraws the dials.
        clock1_editText.addTextChangedListener(this);
        clock2_editText.addTextChangedListener(this);
        clock3_editText.addTextChangedListener(this);
        clock4_editText.addTextChangedListener(this);
        clock5_editText.addTextChangedListener(this);
        clock6_editText = (EditText)findViewById(R.id.clock6_editText);
        clock7_editText = (EditText)findViewById(R.id.clock7_editText);
        clock8_editText = (EditText)findViewById(R.id.clock8_editText);
        clock9_editText = (EditText)findViewById(R.id.clock9_editText);
        clock10_editText = (EditText)findViewById(R.id.clock10_editText);
        clock6_editText.addTextChangedListener(this);
        clock7_editText.addTextChangedListener(this);
        clock8_editText.addTextChangedListener(this);
        clock9_editText.addTextChangedListener(this);
        clock10_editText.addTextChangedListener(this);

        // 自行上傳
        photo1_btn = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);
        TextView note3_textView = (TextView)findViewById(R.id.note2_textView);
        SpannableStringBuilder sb = android.support.v4.media.ScreenSnippets.newSpannableBuilder("本申辦項目非屬結算電費，倘欲結算請至首頁，點選快捷鈕(半圓鍵)後，選擇「搬家結算」項目進行作業。");
        // Colours characters 14 to 48 of the notice red. The span indexes are tied to that exact
        // string and must be updated with it.
        sb.setSpan(new ForegroundColorSpan(Color.RED), 14, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        android.support.v4.media.ScreenSnippets.setText(sb, note3_textView);
    }

    private void applyReadingByInput() {
        // Checks run in a fixed order, and the first failure shows its error on that input and
        // returns without submitting. The name must be non-empty and Chinese or English, and the
        // mobile number must be non-empty and correctly formatted.
        if(ApplyFormHelper.getTextLength(name_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }
        if(!ApplyFormHelper.isChineseOrEnglishName(name_editText)){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }
        if(ApplyFormHelper.getTextLength(mobile_phone_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }
        if(!ApplyFormHelper.isMobileFormatValid(mobile_phone_editText)){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }
        CheckBox checkBox = findViewById(R.id.methodA_checkbox);
        String tel = phone_editText.getText().toString();
        // The landline is optional: it is checked for a phone-with-extension format only when the
        // field is not empty.
        if(!ApplyFormHelper.isEmptyField(phone_editText) && !InputValidator.isPhoneWithExtension(tel)){
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
            return;
        }

        // Blank digit fields become "0". For example, "1", "", "3", "4", "5" gives meter01Num
        // "10345", which is sent unchanged as the reading.
        String a1 = ApplyFormHelper.isBlankText(clock1_editText,"")?"0":clock1_editText.getText().toString();
        String a2 = ApplyFormHelper.isBlankText(clock2_editText,"")?"0":clock2_editText.getText().toString();
        String a3 = ApplyFormHelper.isBlankText(clock3_editText,"")?"0":clock3_editText.getText().toString();
        String a4 = ApplyFormHelper.isBlankText(clock4_editText,"")?"0":clock4_editText.getText().toString();
        String a5 = ApplyFormHelper.isBlankText(clock5_editText,"")?"0":clock5_editText.getText().toString();
        String meter01Num = a1+a2+a3+a4+a5;
        HashMap<String, String> params = new HashMap<String, String>();
        // phoneNo is the stored device phone from the encrypted preference, separate from
        // applyPhone, which is whatever the mobile field holds.
        String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", ApplyFun10Activity.this, true);
        params.put("phoneNo", phoneNo);
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", bundle.getString("customNo"));
        params.put("customName", bundle.getString("customName"));
        params.put("customAddr", bundle.getString("customAddr"));
        // Both submit paths send applyUserType "N" and an empty readingDate.
        params.put("applyUserType", "N");
        ApplyFormHelper.putField(name_editText, params, "applyName");
        ApplyFormHelper.putField(phone_editText, params, "applyTel");
        ApplyFormHelper.putField(mobile_phone_editText, params, "applyPhone");
        params.put("countDay", bundle.getString("countDay"));
        params.put("meter01Num",  meter01Num);
        params.put("readingDate",  "");
        ApplyFormHelper.putField(reason_editText, params, "note");
        // Launches the confirmation screen with these params. The manual path passes the map
        // inside the Intent bundle.
        toNextFragment(params, "applyReadingByInput");
        String s = params.toString();
    }

    private void applyReadingByImage(){
        if(ApplyFormHelper.getTextLength(name_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
            return;
        }
        if(!ApplyFormHelper.isChineseOrEnglishName(name_editText)){
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
            return;
        }
        if(ApplyFormHelper.getTextLength(mobile_phone_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        }
        if(!ApplyFormHelper.isMobileFormatValid(mobile_phone_editText)){
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }
        // Only photo slot 1 is required; imgBase64_2 is never checked or sent.
        if(imgBase64_1.length() == 0){
            globalVariable.showSimpleErrorDialog(this,"電表照片不可為空");
            return;
        }
        String tel = phone_editText.getText().toString();
        if(!ApplyFormHelper.isEmptyField(phone_editText) && !InputValidator.isPhoneWithExtension(tel)){
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
            return;
        }
        // Same base fields as the manual path, but the reading is carried as image1 and imageExt1
        // instead of meter01Num.
        HashMap<String, String> params = new HashMap<String, String>();
        String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", ApplyFun10Activity.this, true);
        params.put("phoneNo", phoneNo);
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", bundle.getString("customNo"));
        params.put("customName", bundle.getString("customName"));
        params.put("customAddr", bundle.getString("customAddr"));
        params.put("applyUserType", "N");
        ApplyFormHelper.putField(name_editText, params, "applyName");
        ApplyFormHelper.putField(phone_editText, params, "applyTel");
        ApplyFormHelper.putField(mobile_phone_editText, params, "applyPhone");
        params.put("countDay", bundle.getString("countDay"));
        params.put("image1", imgBase64_1);
        params.put("imageExt1", imgExtension1);
        params.put("readingDate",  "");
        ApplyFormHelper.putField(reason_editText, params, "note");
        toNextFragment(params, "applyReadingByImage");
        ExtendedDataHolder.getInstance(this).putExtra("applyReadingByImage",params);
        String s = params.toString();
    }

    public void toNextFragment(HashMap<String, String> params, String apiName){
        // This local Bundle hides the activity's bundle field, so the Intent extras read in
        // declare() are left untouched.
        Bundle bundle = new Bundle();
        // 申請書內容 key
        if(apiName.equals("applyReadingByImage")) {
            ExtendedDataHolder.getInstance(this).putExtra(apiName, params);
        } else {
            bundle.putSerializable("params", params);
        }
        // The confirmation screen receives the endpoint as "applyCase/" plus the method name, for
        // example "applyCase/applyReadingByInput".
        bundle.putString("apiName", "applyCase/"+apiName);
        bundle.putString("customNo", params.get("customNo"));
        bundle.putString("customAddr", params.get("customAddr"));
        bundle.putString("customName", params.get("customName"));

        List<Integer> customNo_value_indexes = new ArrayList<>();
        // 申請項目
        bundle.putString("title1","申請項目");
        // 電號
        bundle.putString("title2","電號");
        // 用電戶名
        bundle.putString("title3","用電戶名");
        // 用電地址
        bundle.putString("title4","用電地址");

        // Confirmation rows are numbered titleN/valueN pairs, and confirmCount says how many there
        // are. The fifth value shows which reading method was used.
        bundle.putString("title5","抄表方式");

        bundle.putString("value1", "自報抄表指數");
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3", params.get("customName"));
        bundle.putString("value4", params.get("customAddr"));
        bundle.putString("value5", apiName.equals("applyReadingByImage")?"拍照上傳":"手動輸入指數");

        // 確認畫面使用
        bundle.putInt("confirmCount", 5);

        // Only the manual path's params contain meter01Num, so only it gets a sixth row and
        // confirmCount 6. The image path stays at 5.
        if(params.containsKey("meter01Num")){
            bundle.putString("title6","抄表指數");
            bundle.putString("value6", params.get("meter01Num"));
            bundle.putInt("confirmCount", 6);
        }

        // 結果畫面使用
        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "電號");
        bundle.putString("resultTitle4", "申請日期");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");

        // Result rows pair resultTitleN with resultkeyN. Each key names a field the result screen
        // looks up in the server response.
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "customNo");
        bundle.putString("resultkey4", "applyDate");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putInt("resultCount", 6);

        // The manual path adds a seventh result row for meter01Num and raises resultCount from 6
        // to 7.
        if(!apiName.equals("applyReadingByImage")){
            bundle.putString("resultTitle7", "抄錄指數");
            bundle.putString("resultkey7", "meter01Num");
            bundle.putInt("resultCount", 7);
        }
        // Both submit paths end here. The confirmation activity performs the actual submission
        // using apiName and the bundled or held params.
        Intent intent = new Intent(ApplyFun10Activity.this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 設定時鐘圖案
    private void setClockDegrees(ArcImageView imageView, float degree1,float degree2,Drawable background){
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.RECTANGLE);
        circleDrawable.setColor(Color.WHITE);
        // Each dial is built from new circle and hand drawables, so calling this again on every
        // keystroke replaces the image rather than stacking layers.
        Drawable clockBackgroud = ContextCompat.getDrawable(this, R.drawable.clock_circle_v2);
        Drawable clockIndex = ContextCompat.getDrawable(this, R.drawable.clock_index_v2);
        // With relative pivots at the RotateDrawable's default centre and the level set to the
        // maximum 10000, the hand is drawn rotated by the full degree1. A lower level would rotate
        // it only part of the way from 0.
        RotateDrawable clockIndexRotate = new RotateDrawable();
        clockIndexRotate.setToDegrees(degree1);
        clockIndexRotate.setPivotXRelative(true);
        clockIndexRotate.setPivotYRelative(true);
        clockIndexRotate.setDrawable(clockIndex);
        clockIndexRotate.setLevel(10000);
        // Layer order decides drawing order: the label background first, then the circle face,
        // with the rotated hand on top.
        Drawable[] layers = {background,clockBackgroud,clockIndexRotate};
        LayerDrawable ClockDrawable = new LayerDrawable(layers);
        ClockDrawable.setLayerInset(0,0,0,0,0);
        // 圓形背景偏移
        ClockDrawable.setLayerInset(1,1,0,1,1);
        // The hand layer is inset 10 pixels at the bottom only.
        ClockDrawable.setLayerInset(2,0,0,0,10);
        imageView.setImageDrawable(ClockDrawable);
        // The ArcImageView gets its own angle, degree2, separately from the hand's rotation.
        imageView.setDegree(degree2);
        imageView.setV2(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, or the framework throws.
        // bundle must also be assigned before declare() reads it.
        super.onCreate(savedInstanceState);
        // set ui
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_apply_fun10);
        Intent intent = this.getIntent(); // get intent
        bundle = intent.getExtras();
        declare();
        // 紀錄 analytics
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-自報抄表指數-申請頁");
    }

    /**
     * Exposes the request codes so the camera and gallery launches use the same values that
     * onActivityResult checks.
     */
    public static int getShotRequestCode() {
        return REQ_SHOT;
    }

    public static int getSelPhotoRequestCode() {
        return REQ_SEL_PHOTO;
    }

    @SuppressLint("NewApi")
    private void initPhotoDialog(String isAjudicatory) {
        // 判斷device有無camera設備
        PackageManager pkm = getPackageManager();
        // Devices without a camera get an error dialog and neither photo option is offered.
        if (!pkm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            globalVariable.showSimpleErrorDialog(this, "無法使用此功能");
            return;
        }
        // 動態詢問相機權限
        if (!globalVariable.hasCameraPermission()) {
            // Without camera permission it only requests it and returns. The chooser dialog opens
            // on a later tap once permission is held.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            // A modal chooser that cannot be cancelled by back or outside taps; each of its three
            // buttons dismisses it first.
            final Dialog dialog = new Dialog(ApplyFun10Activity.this, R.style.selectorDialog_v3);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_photo_dialog);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.CENTER;
            window.setAttributes(wl);
            // The dialog is sized to the screen width minus 40dp.
            int widthPixels = CustUtil.getWitdth(ApplyFun10Activity.this) - globalVariable.dpToPx(ApplyFun10Activity.this, 40);
            window.setLayout(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout photo_btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
            FrameLayout photo_btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancel_button = (FrameLayout) dialog.findViewById(R.id.cancel_button);
            photo_btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    //指定取得照片的儲存位置
                    final File myFile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                    // A leftover photo from an earlier shot is deleted and an empty file
                    // recreated, so the result handler does not read the old image. If no file
                    // exists, none is created here.
                    try{
                        if(myFile.exists()) {
                            myFile.delete();
                            myFile.createNewFile();
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    // 替换Uri.fromFile(File file)
                    Uri imageUri = FileProvider.getUriForFile(ApplyFun10Activity.this, getPackageName()+".fileprovider", myFile);
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The FileProvider URI built just above uses the authority packageName +
                    // ".fileprovider", which must match the provider declared for the app. The
                    // camera writes its output to that URI instead of returning a thumbnail.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // 授權可拍照的應用程式讀寫照片檔
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Grants read and write access on the URI to every app that can handle the
                    // capture intent, because the chosen camera app writes into the app's private
                    // file.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(takePictureIntent, getShotRequestCode());
                }
            });

            photo_btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // With storage permission it opens the gallery picker only if at least one app
                    // can handle the pick intent. Otherwise nothing is launched.
                    if (globalVariable.hasStoragePermission()) {
                        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        if (ApplyFormHelper.countPickIntents("android.intent.action.PICK",uri,"image/*", getPackageManager(),1) > 0) {
                            Intent intent = ApplyFormHelper.buildPickIntent("android.intent.action.PICK",uri,"image/*", "選取照片");
                            startActivityForResult(intent, getSelPhotoRequestCode());
                        }
                    } else {
                        // On API 33 and later the image-specific media permission is requested,
                        // and on older versions external storage read. The picker is not opened
                        // until a later tap.
                        String[] permissionString = { Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES:Manifest.permission.READ_EXTERNAL_STORAGE };
                        ActivityCompat.requestPermissions(ApplyFun10Activity.this,permissionString,REQUEST_SD);
                    }
                }
            });
            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            if(!pkm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                photo_btn1.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The default case does nothing.
        switch (v.getId()){
            case R.id.back_btn:
            case R.id.close_btn1:
                finish();
                break;
            case R.id.close_btn2:
                // The second close button just triggers the first, which finishes the activity,
                // the same as back.
                close_btn1.performClick();
                break;
            case R.id.scan_btn:
                // Opens the note screen for item code "X1" with this application's title.
                toApplyNoteItemFragment("X1", "自報抄表指數");
                break;
            case R.id.picker_btn:
                picker_imageView.setBackgroundResource(R.drawable.apply_green_circle);
                picker_text.setTextColor(getResources().getColor(R.color.text_greenBlue));
                picker2_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker2_text.setTextColor(getResources().getColor(R.color.text_dark));
                // Selecting method A highlights its indicator, dims method B's, toggles zone A's
                // visibility and always hides zone B.
                methodA_zone.setVisibility(methodA_zone.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                methodB_zone.setVisibility(View.GONE);
                break;
            case R.id.picker_btn2:
                picker2_imageView.setBackgroundResource(R.drawable.apply_green_circle);
                picker2_text.setTextColor(getResources().getColor(R.color.text_greenBlue));
                picker_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker_text.setTextColor(getResources().getColor(R.color.text_dark));
                methodA_zone.setVisibility(View.GONE);
                methodB_zone.setVisibility(methodB_zone.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // Scrolls to the bottom after the visibility change has been laid out, so the
                // newly shown zone B is in view.
                methodB_zone.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.photo1_btn:
                // imgIndex must be set before the dialog launches the camera or picker, because
                // onActivityResult reads it later to choose the slot.
                imgIndex = 1;
                initPhotoDialog("");
                break;
            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog("");
                break;
            case R.id.send_btn1:
                applyReadingByInput();
                break;
            case R.id.send_btn2:
                applyReadingByImage();
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the result by request code. A cancelled result or an unknown code returns without
        // the completion toast.
        if (requestCode == REQ_SHOT) {
            if (resultCode == RESULT_OK) {
                // Reads back the fixed file the camera wrote through the FileProvider URI.
                picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
                File file = new File(picFilePath);
                long currentSize = file.length() / 1024;
                Bitmap bMap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                // The size limit is checked on the decoded, scaled bitmap and not on the original
                // file. An oversized image is rejected with a toast and the previous slot contents
                // are kept.
                long bMapSize = InputValidator.getJpegSizeKb(bMap);
                //上傳大小限制

                if(InputValidator.getJpegSizeKb(bMap)>imageMaxSize){
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // 判斷照片角度是否旋轉
                String imgPath = file.getPath();
                try {
                    ExifInterface exif = new ExifInterface(imgPath);
                    // Applies the EXIF rotation so the Base64 image is upright. If reading EXIF
                    // throws, the bitmap stays unrotated and the extension is left unchanged.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bMap = ImageTool.rotateImage(bMap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bMap = ImageTool.rotateImage(bMap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bMap = ImageTool.rotateImage(bMap, 270);
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                        default:
                            break;
                    }
                    String ext = picFilePath.substring(picFilePath.lastIndexOf(".")); // 副檔名
                    // Keeps only the text after the last dot. For "…/image_upload.jpg" that is
                    // "jpg"; the earlier line's result, ".jpg", is overwritten.
                    ext = picFilePath.substring(picFilePath.lastIndexOf(".") + 1); // 副檔名
                    if (imgIndex == 1) {
                        imgExtension1 = ext;
                    } else {
                        imgExtension2 = ext;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 將圖片轉成Base64
                String bMapStr = ImageTool.encodeTobase64(bMap);
                // Stores the encoded image in the slot chosen by imgIndex and shows the bitmap as
                // that photo button's background.
                if (imgIndex == 1) {
                    imgBase64_1 = bMapStr;
                    photo1_btn.setBackground(new BitmapDrawable(bMap));
                } else {
                    imgBase64_2 = bMapStr;
                    photo2_btn.setBackground(new BitmapDrawable(bMap));
                }
            }
            else {
                return;
            }
        } else if (requestCode == REQ_SEL_PHOTO) {
            if (resultCode == RESULT_OK) {
                Uri originalUri = data.getData(); //就是拿到原始圖檔的路徑
                if (originalUri == null) {
                    return;
                }
                // Copies the picked content into a file so it can be decoded by path. Unlike the
                // camera path, no EXIF rotation is applied to gallery images.
                File file = UriTool.getFilesFromUris(this, new Uri[]{originalUri}, true)[0];
                picFilePath = file.getPath();
                long currentSize = file.length() / 1024;
                Bitmap bMap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
                // A measured size of 0 KB means the file did not decode as an image, so it is
                // rejected before the upload limit check.
                long bMapSize = InputValidator.getJpegSizeKb(bMap);

                // 預防上傳不支援格式
                if(InputValidator.getJpegSizeKb(bMap) == 0){
                    Toast toast = Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                //上傳大小限制
                if(InputValidator.getJpegSizeKb(bMap)>imageMaxSize){
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Takes the extension from the copied file's path, which depends on how UriTool
                // names the file.
                try {
                    String ext = picFilePath.substring(picFilePath.lastIndexOf(".")); // 副檔名
                    ext = picFilePath.substring(picFilePath.lastIndexOf(".") + 1); // 副檔名
                    if (imgIndex == 1) {
                        imgExtension1 = ext;
                    } else {
                        imgExtension2 = ext;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 將圖片轉成Base64
                String bMapStr = ImageTool.encodeTobase64(bMap);
                if (imgIndex == 1) {
                    imgBase64_1 = bMapStr;
                    photo1_btn.setBackground(new BitmapDrawable(bMap));
                } else {
                    imgBase64_2 = bMapStr;
                    photo2_btn.setBackground(new BitmapDrawable(bMap));
                }
            } else {
                return;
            }
        } else {
            return;
        }
        // Reached only after a photo from either source has been decoded, encoded and stored.
        Toast toast = Toast.makeText(ApplyFun10Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity in the shared finishable list on every resume.
        globalVariable.finishableActivitiesV.add(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only afterTextChanged acts; the other two TextWatcher callbacks do nothing with the
        // text.
        String c = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        String c = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString();
        // Focus advances only when text is added. A deletion leaves focus where it is but still
        // redraws the dials.
        if(s.toString().length()>0){
            EditText nextEdit = null;
            // Works out which field changed by comparing hash codes of its Editable with each
            // field's current text. Fields 1 to 4 hand focus to the next field, field 5 stays, and
            // fields 6 to 10 match nothing so focus does not move.
            if(s.hashCode() == clock1_editText.getText().hashCode()){
                nextEdit = clock2_editText;
            } else if(s.hashCode() == clock2_editText.getText().hashCode()){
                nextEdit = clock3_editText;
            } else if(s.hashCode() == clock3_editText.getText().hashCode()){
                nextEdit = clock4_editText;
            } else if(s.hashCode() == clock4_editText.getText().hashCode()){
                nextEdit = clock5_editText;
            } else if(s.hashCode() == clock5_editText.getText().hashCode()){
                nextEdit = null;
            }
            if(nextEdit!=null){
                nextEdit.requestFocus();
                nextEdit.setCursorVisible(true);
            }
        }
        // Every change in any of the ten fields redraws the first meter's dials, and the second
        // meter's dials once all of fields 6 to 10 are filled.
        check_edit();

    }
}
