/*
 * Collects a self-reported meter reading request for the customer whose number, name and address
 * arrive in the Intent extras. The reading is either typed as five digits or attached as a photo.
 * Each typed digit redraws a row of dial graphics through updateClocks and setClockDrawable.
 * Photos come from the camera or the gallery via showPhotoDialog, and onActivityResult decodes and
 * size-checks them, then stores them as base64 in the slot chosen by photoIndex. Each send button
 * validates the applicant fields and builds a parameter map, and launchConfirm packs that map with
 * display titles for the confirmation screen.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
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

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.ArcImageView;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import unnamed.InputValidator;
import androidx.core.content.ContextCompat;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

/**
 * Acts as its own click listener for every button and as the shared TextWatcher for all ten digit
 * fields, so one afterTextChanged call has to work out which field changed.
 */
public class ApplyFun10V3Activity extends BaseActivity implements View.OnClickListener, TextWatcher {
    public static final String                           TAG = "ApplyFun10V3Activity";
    public GlobalVariable                                globalVariable;
    public Dialog                                        dialog;
    public TextView                                      titleTextView;
    public ImageView                                     backButton;
    public ImageView                                     pickerImageView;
    public ImageView                                     picker2ImageView;
    public LinearLayout                                  pickerButton;
    public LinearLayout                                  picker2Button;
    public LinearLayout                                  sendButton1;
    public LinearLayout                                  sendButton2;
    public LinearLayout                                  closeButton1;
    public LinearLayout                                  closeButton2;
    public LinearLayout                                  photo1Button;
    public LinearLayout                                  photo2Button;
    public LinearLayout                                  methodAZone;
    public LinearLayout                                  methodBZone;
    public EditText                                      clock1EditText;
    public EditText                                      clock2EditText;
    public EditText                                      clock3EditText;
    public EditText                                      clock4EditText;
    public EditText                                      clock5EditText;
    public EditText                                      clock6EditText;
    public EditText                                      clock7EditText;
    public EditText                                      clock8EditText;
    public EditText                                      clock9EditText;
    public EditText                                      clock10EditText;
    public ImageView                                     scanButton;
    /**
     * The two request codes differ so onActivityResult can tell a camera result from a gallery
     * result; getCameraRequestCode and getGalleryRequestCode hand the same values to
     * startActivityForResult.
     */
    public static int                                    cameraRequestCode   = 100;
    public static int                                    galleryRequestCode  = 1000;
    /**
     * Set by updateClocks from the first five digit fields, with empty fields read as "0";
     * meterValue2 is only filled when all of the second row's fields hold text.
     */
    public String                                        meterValue          = "";
    public String                                        meterValue2         = "";
    // 1: photo1 2: photo2
    public int photoIndex            = 1;
    /**
     * Reassigned on every successful camera or gallery result: the fixed capture file under
     * getFilesDir() for the camera, or the local copy UriTool makes for the gallery.
     */
    public String                                        imagePath           = "";
    public TextView customNoTextView;
    public TextView customNameTextView;
    public TextView customAddrTextView;
    public String                                        extraText           = "";
    /**
     * Upper bounds passed to ImageTool.getBitmapByViewSize, so a decoded photo is sized to at most
     * about 1000 by 1000 before it is measured and encoded.
     */
    public int                                           decodeWidth         = 1000;
    public int                                           decodeHeight        = 1000;
    /**
     * Limit checked against InputValidator.getJpegSizeKb of the decoded bitmap in both result
     * branches; a larger photo is rejected with a toast and the slot keeps its previous image.
     */
    public long                                          maxImageSize        = 1000;

    public String                                        image1Base64 = "";  //\u7167\u7247\u8CC7\u8A0A -> base64
    public String                                        image2Base64 = "";  //\u7167\u7247\u8CC7\u8A0A -> base64
    public String                                        imageExt1 = "";  //\u7167\u7247\u985E\u578B
    public String                                        imageExt2 = "";  //\u7167\u7247\u985E\u578B
    public TextInputLayout nameInputLayout;
    public EditText nameEditText;
    public TextInputLayout phoneInputLayout;
    public EditText phoneEditText;
    public TextInputLayout mobilePhoneInputLayout;
    public EditText mobilePhoneEditText;
    public TextInputLayout reasonInputLayout;
    public EditText noteEditText;
    /**
     * Kept because submitManualApply, submitImageApply and initViews all read the customer number,
     * name, address and count day from these extras after onCreate returns.
     */
    public Bundle extras;
    public TextView pickerText;
    public TextView picker2Text;
    public ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apply_fun10_v3);
        // The extras must be stored before initViews runs, because initViews reads customNo,
        // customName and customAddr from this.extras at once.
        Bundle extras = getIntent().getExtras();
        this.extras = extras;
        initViews();
        // Records that this application page was opened, once per creation.
        globalVariable.logFunctionEvent(this, "Y", "\u7533\u8fa6", "\u7533\u8fa6-\u81ea\u5831\u6284\u8868\u6307\u6578-\u7533\u8acb\u9801");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so this activity is added to the shared list each time it comes
        // back to the foreground.
        globalVariable.finishableActivitiesV.add(this);
    }
    private void initViews() {
        // globalVariable must be assigned before anything else here, since the progress dialog,
        // layout sizing, masking and preference reads below all go through it.
        globalVariable = (GlobalVariable) getApplicationContext();

        dialog = globalVariable.createProgressDialog(this, dialog);
        titleTextView = ((TextView) findViewById(R.id.title_textView));
        titleTextView.setText(getResources().getString(R.string.icon_apply_title10));

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // The sizing is posted so it runs after the root layout is attached, when each clock image
        // already has LinearLayout parameters to change.
        final LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                // Looks up the ten dial images by tag, "clock1_imageView" through
                // "clock10_imageView"; every tag must exist in the layout, or the cast result is
                // null and getLayoutParams throws.
                for (int i = 1; i <= 10; i++) {
                    ImageView imageView = (ImageView) rootLayout.findViewWithTag("clock" + i + "_imageView");
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    // Makes four dials fit across the screen after a 50 dp margin; e.g.
                    // screenWidth 1080 at density 3 gives (1080 − 150) / 4 = 232 px for both width
                    // and height.
                    int size = (globalVariable.screenWidth - globalVariable.dpToPx(ApplyFun10V3Activity.this, 50.0f)) / 4;
                    layoutParams.height = layoutParams.width = size;
                    imageView.setLayoutParams(layoutParams);
                }
            }
        });

        // \u540D\u5B57
        nameInputLayout = findViewById(R.id.til_name);
        phoneInputLayout = findViewById(R.id.til_phone);
        mobilePhoneInputLayout = findViewById(R.id.til_mobile_phone);
        reasonInputLayout = findViewById(R.id.til_reason);
        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        reasonInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        customAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        customNameTextView = (TextView) findViewById(R.id.custName_textView);
        // The text is set before the mask calls below, since they change the value already shown
        // in each view.
        customNoTextView.setText(extras.getString("customNo"));
        customNameTextView.setText(extras.getString("customName"));
        globalVariable.maskMiddleTextView(customNameTextView);
        customAddrTextView.setText(extras.getString("customAddr"));
        globalVariable.maskTextViewValue(customAddrTextView);

        // \u7DDA\u4E0A\u7533\u8FA6\u4EBA\u59D3\u540D\u7531\u6703\u5143\u8CC7\u6599\u5E36\u5165
        nameEditText = (EditText) findViewById(R.id.name_editText);
        // \u806F\u7D61\u96FB\u8A71
        phoneEditText = (EditText) findViewById(R.id.phone_editText);
        // \u884C\u52D5\u96FB\u8A71
        mobilePhoneEditText = (EditText) findViewById(R.id.mobile_phone_editText);
        noteEditText = (EditText) findViewById(R.id.mobile_phone_editText);

        // For a logged-in member, the mobile number comes from the encrypted preference and the
        // name from the cached member data, and the clear icons are hidden for those two fields.
        // The cached map must hold "username", or toString() on the missing value throws.
        if (globalVariable.isActive) {
            mobilePhoneEditText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map<String, Object> mbrLoginData = (Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            this.nameEditText.setText(mbrLoginData.get("username").toString());
            this.nameInputLayout.setEndIconVisible(false);
            this.mobilePhoneInputLayout.setEndIconVisible(false);
        }


        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        scanButton = (ImageView) findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        pickerButton = (LinearLayout) findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(this);
        pickerImageView=(ImageView) findViewById(R.id.picker_imageView);
        pickerText = (TextView) findViewById((R.id.picker_text));
        picker2Button = (LinearLayout) findViewById(R.id.picker_btn2);
        picker2Button.setOnClickListener(this);
        picker2ImageView=(ImageView) findViewById(R.id.picker2_imageView);
        picker2Text = (TextView) findViewById((R.id.picker2_text));
        sendButton1 = (LinearLayout) findViewById(R.id.send_btn1);
        sendButton1.setOnClickListener(this);
        sendButton2 = (LinearLayout) findViewById(R.id.send_btn2);
        sendButton2.setOnClickListener(this);
        closeButton1 = (LinearLayout) findViewById(R.id.close_btn1);
        closeButton1.setOnClickListener(this);
        closeButton2 = (LinearLayout) findViewById(R.id.close_btn2);
        closeButton2.setOnClickListener(this);

        // The two zones hold the manual-entry and photo-upload forms; the picker buttons below
        // show at most one of them at a time.
        methodAZone = (LinearLayout) findViewById(R.id.methodA_zone);
        methodBZone = (LinearLayout) findViewById(R.id.methodB_zone);
        this.clock1EditText = (EditText) findViewById(R.id.clock1_editText);
        this.clock2EditText = (EditText) findViewById(R.id.clock2_editText);
        this.clock3EditText = (EditText) findViewById(R.id.clock3_editText);
        this.clock4EditText = (EditText) findViewById(R.id.clock4_editText);
        this.clock5EditText = (EditText) findViewById(R.id.clock5_editText);

        this.clock6EditText = (EditText) findViewById(R.id.clock6_editText);
        this.clock7EditText = (EditText) findViewById(R.id.clock7_editText);
        this.clock8EditText = (EditText) findViewById(R.id.clock8_editText);
        this.clock9EditText = (EditText) findViewById(R.id.clock9_editText);
        this.clock10EditText = (EditText) findViewById(R.id.clock10_editText);

        // All ten fields share this activity as watcher, so any edit, in either row, ends in
        // updateClocks redrawing the dials.
        this.clock1EditText.addTextChangedListener(this);
        this.clock2EditText.addTextChangedListener(this);
        this.clock3EditText.addTextChangedListener(this);
        this.clock4EditText.addTextChangedListener(this);
        this.clock5EditText.addTextChangedListener(this);
        this.clock6EditText.addTextChangedListener(this);
        this.clock7EditText.addTextChangedListener(this);
        this.clock8EditText.addTextChangedListener(this);
        this.clock9EditText.addTextChangedListener(this);
        this.clock10EditText.addTextChangedListener(this);

        // \u7167\u7247\u4E0A\u50B3
        this.photo1Button = (LinearLayout) findViewById(R.id.photo1_btn);
        this.photo1Button.setOnClickListener(this);
        this.photo2Button = (LinearLayout) findViewById(R.id.photo2_btn);
        this.photo2Button.setOnClickListener(this);

        TextView note2_textView = (TextView) findViewById(R.id.note2_textView);
        SpannableStringBuilder spBuilder = new SpannableStringBuilder();
        String note2 = "\u672c\u7533\u8fa6\u9805\u76ee\u975e\u5c6c\u7d50\u7b97\u96fb\u8cbb\uff0c\u5018\u6b32\u7d50\u7b97\u8acb\u81f3\u9996\u9801\uff0c\u9ede\u9078\u5feb\u6377\u9215(\u534a\u5713\u9375)\u5f8c\uff0c\u9078\u64c7\u300c\u642c\u5bb6\u7d50\u7b97\u300d\u9805\u76ee\u9032\u884c\u4f5c\u696d\u3002";


        spBuilder.append(note2);
        // Colors characters 14 through 47 of the note (the span end is exclusive), so these
        // offsets must be kept in step with the note text if it changes.
        spBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3)), 14, 48, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spString2 = new SpannableString(spBuilder);
        note2_textView.setText(spString2);
    }



    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids not listed fall through and do nothing.
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.close_btn1:
                finish();
                break;
            case R.id.close_btn2:
                // Routes the second close button through the first one's case, so both end in
                // finish().
                closeButton1.performClick();
                break;
            case R.id.scan_btn:
                openApplyNote("X1", "\u81ea\u5831\u6284\u8868\u6307\u6578");
                break;
            case R.id.photo1_btn:
                photoIndex = 1;
                showPhotoDialog("");
                break;
            case R.id.photo2_btn:
                photoIndex = 2;
                showPhotoDialog("");
                break;
            case R.id.picker_btn:
                // The first picker highlights itself, resets the second picker's look, toggles
                // zone A open or shut and always hides zone B, so both zones can be hidden at once
                // but never shown together.
                pickerImageView.setBackgroundResource(R.drawable.apply_green_circle_v3);
                pickerText.setTextColor(getResources().getColor(R.color.default_green));
                picker2ImageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker2Text.setTextColor(getResources().getColor(R.color.Black));
                methodAZone.setVisibility(methodAZone.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                methodBZone.setVisibility(View.GONE);
                break;
            case R.id.picker_btn2:
                picker2ImageView.setBackgroundResource(R.drawable.apply_green_circle_v3);
                picker2Text.setTextColor(getResources().getColor(R.color.default_green));
                pickerImageView.setBackgroundResource(R.drawable.apply_white_circle);
                pickerText.setTextColor(getResources().getColor(R.color.Black));
                methodAZone.setVisibility(View.GONE);
                methodBZone.setVisibility(methodBZone.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // The scroll is posted so it runs after zone B has been laid out; scrolling at
                // once would stop short of the newly shown content.
                methodBZone.post(new Runnable() {
                    @Override
                    public void run() {
                        String TAG = getLogTag();
                        try {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.send_btn1:
                submitManualApply();
                break;
            case R.id.send_btn2:
                submitImageApply();
                break;
        }


    }

    @Override
    public void afterTextChanged(Editable s) {
        // When the changed text is not empty, focus moves to the next field. The changed Editable
        // is matched against each of the first five fields by comparing hash codes, so typing into
        // fields 1 to 4 advances to the next one. The fifth field and the second row never move
        // focus.
        String val = s.toString();
        if (s.toString().length()>0){
            // \u8F38\u5165\u5F8C\u81EA\u52D5\u79FB\u5230\u4E0B\u4E00\u683C
            if(s.hashCode() == this.clock1EditText.getText().hashCode()) {
                this.clock2EditText.requestFocus();
                this.clock2EditText.setCursorVisible(true);
            } else if( s.hashCode() ==  this.clock2EditText.getText().hashCode()){
                this.clock3EditText.requestFocus();
                this.clock3EditText.setCursorVisible(true);
            } else if(s.hashCode() == this.clock3EditText.getText().hashCode()){
                this.clock4EditText.requestFocus();
                this.clock4EditText.setCursorVisible(true);
            } else if( s.hashCode() ==  this.clock4EditText.getText().hashCode()){
                this.clock5EditText.requestFocus();
                this.clock5EditText.setCursorVisible(true);
            } else if( s.hashCode() ==  this.clock5EditText.getText().hashCode()){
                // \u6700\u5F8C\u4E00\u683C\uFF0C\u4E0D\u518D\u79FB\u52D5\u7126\u9EDE
            }
        }
        // Runs on every edit, including deletions, so the dials always follow the current digits.
        updateClocks();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        String re = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String re = s.toString();
    }

    // \u4F9D\u8F38\u5165\u7684\u6307\u6578\u66F4\u65B0\u9336\u76E4\u6307\u91DD
    private void updateClocks() {
        // Redraws the dials from the digit fields. The first row always redraws, with empty fields
        // read as "0". The second row only redraws once all five of its fields hold text.
        boolean mshow = false;
        String res = "";
        // res is set from the first row's fill state, but nothing below reads it.
        if (!clock1EditText.getText().toString().matches("")&&!clock2EditText.getText().toString().matches("")&&!clock3EditText.getText().toString().matches("")&&!clock4EditText.getText().toString().matches("")&&!clock5EditText.getText().toString().matches("")){
            res = "all";
        }

        // matches("") on a String is a regex match that succeeds only for the empty string, so
        // each test here means "field has text".
        if (!clock6EditText.getText().toString().matches("")&&!clock7EditText.getText().toString().matches("")&&!clock8EditText.getText().toString().matches("")&&!clock9EditText.getText().toString().matches("")&&!clock10EditText.getText().toString().matches("")){
            mshow = true;
        }

        // Joins the five first-row fields into one digit string, left to right; e.g. fields
        // 1,2,3,4,5 give "12345", and fields 1,empty,3,empty,empty give "10300".
        meterValue = (clock1EditText.getText().toString().equals("") ? "0" : clock1EditText.getText().toString()) + (clock2EditText.getText().toString().equals("") ? "0" : clock2EditText.getText().toString()) + (clock3EditText.getText().toString().equals("") ? "0" : clock3EditText.getText().toString()) + (clock4EditText.getText().toString().equals("") ? "0" : clock4EditText.getText().toString()) + (!clock5EditText.getText().toString().equals("") ? clock5EditText.getText().toString() : "0");

        // Each dial turns in proportion to the number formed by its own digit and every digit
        // after it. For "12345": 12345·360/100000 = 44, 2345·360/10000 = 84, 345·360/1000 = 124,
        // 45·360/100 = 162, 5·360/10 = 180 degrees. Integer division truncates each result.
        int value1_angel = (int)(Integer.parseInt(meterValue) * 360 / 100000);
        int value2_angel = (int)(Integer.parseInt(meterValue.substring(1,5)) * 360 / 10000);
        int value3_angel = (int)(Integer.parseInt(meterValue.substring(2,5)) * 360 / 1000);
        int value4_angel = (int)(Integer.parseInt(meterValue.substring(3,5)) * 360 / 100);
        int value5_angel = (int)(Integer.parseInt(meterValue.substring(4,5)) * 360 / 10);

        Drawable drawableL = ContextCompat.getDrawable(this, R.drawable.clock_label_left_v2);
        Drawable drawableR = ContextCompat.getDrawable(this, R.drawable.clock_label_right_v2);

        ArcImageView clock1_imageView = (ArcImageView) findViewById(R.id.clock1_imageView);
        this.setClockDrawable(clock1_imageView,value1_angel,value1_angel,drawableR);
        ArcImageView clock2_imageView = (ArcImageView) findViewById(R.id.clock2_imageView);
        // The second and fourth dials use the left label and turn the other way: the index is
        // drawn at 360 − angle and the view gets −angle, e.g. 84 becomes 276 and −84.
        this.setClockDrawable(clock2_imageView,360 - value2_angel,-1*value2_angel,drawableL);
        ArcImageView clock3_imageView = (ArcImageView) findViewById(R.id.clock3_imageView);
        this.setClockDrawable(clock3_imageView,value3_angel,value3_angel,drawableR);
        ArcImageView clock4_imageView = (ArcImageView) findViewById(R.id.clock4_imageView);
        this.setClockDrawable(clock4_imageView,360 - value4_angel,-1*value4_angel,drawableL);
        ArcImageView clock5_imageView = (ArcImageView) findViewById(R.id.clock5_imageView);
        this.setClockDrawable(clock5_imageView,value5_angel,value5_angel,drawableR);
        // The second row skips the "0" fill used above, which is why it is only drawn once all
        // five of its fields have text.
        if (mshow) {
            // The second row's digit string is built the same way as meterValue, without the "0"
            // fill, and its five angles use the same powers of ten.
            meterValue2 =  (this.clock6EditText.getText().toString()).toString() + (this.clock7EditText.getText().toString()).toString() + (this.clock8EditText.getText().toString()).toString() + (this.clock9EditText.getText().toString()).toString() + (this.clock10EditText.getText().toString()).toString();
            int value1_angel2 = (int)(Integer.parseInt(meterValue2) * 360 / 100000);
            int value2_angel2 = (int)(Integer.parseInt(meterValue2.substring(1,5)) * 360 / 10000);
            int value3_angel2 = (int)(Integer.parseInt(meterValue2.substring(2,5)) * 360 / 1000);
            int value4_angel2 = (int)(Integer.parseInt(meterValue2.substring(3,5)) * 360 / 100);
            int value5_angel2 = (int)(Integer.parseInt(meterValue2.substring(4,5)) * 360 / 10);

            Drawable drawableL2 = ContextCompat.getDrawable(this, R.drawable.clock_label_left_v2);
            Drawable drawableR2 = ContextCompat.getDrawable(this, R.drawable.clock_label_right_v2);

            ArcImageView clock6_imageView = (ArcImageView) findViewById(R.id.clock6_imageView);
            this.setClockDrawable(clock6_imageView,value1_angel2,value1_angel2,drawableR2);
            ArcImageView clock7_imageView = (ArcImageView) findViewById(R.id.clock7_imageView);
            this.setClockDrawable(clock7_imageView,360 - value2_angel2,-1*value2_angel2,drawableL2);
            ArcImageView clock8_imageView = (ArcImageView) findViewById(R.id.clock8_imageView);
            this.setClockDrawable(clock8_imageView,value3_angel2,value3_angel2,drawableR2);
            ArcImageView clock9_imageView = (ArcImageView) findViewById(R.id.clock9_imageView);
            this.setClockDrawable(clock9_imageView,360 - value4_angel2,-1*value4_angel2,drawableL2);
            ArcImageView clock10_imageView = (ArcImageView) findViewById(R.id.clock10_imageView);
            this.setClockDrawable(clock10_imageView,value5_angel2,value5_angel2,drawableR2);
        }

    }
    /**
     * Stacks three layers into one drawable: the side label, the dial face, and the index rotated
     * by degree. It then hands the view startAngle as the arc angle it draws itself.
     */
    private void setClockDrawable(ArcImageView clockView, float degree, float startAngle, Drawable label) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.WHITE);


        Drawable clock_circle = ContextCompat.getDrawable(this, R.drawable.clock_circle_v2);
        Drawable clock_index = ContextCompat.getDrawable(this, R.drawable.clock_index_v2);

        // With level 10000, the maximum drawable level, a RotateDrawable sits fully at its
        // to-degrees value, so the index shows exactly degree with the default from-degrees of 0.
        // Relative pivots make the pivot a fraction of the bounds, not pixels.
        RotateDrawable mRetateDrawable = new RotateDrawable();
        mRetateDrawable.setToDegrees(degree);
        mRetateDrawable.setPivotXRelative(true);
        mRetateDrawable.setPivotYRelative(true);
        mRetateDrawable.setDrawable(clock_index);
        mRetateDrawable.setLevel(10000);

        // Layer order sets the drawing order: label at the back, then the face, then the index on
        // top.
        Drawable[] layers = {label, clock_circle, mRetateDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        // The face is inset 1 px from the left, right and bottom, and the index layer is raised 10
        // px off the bottom.
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        layerDrawable.setLayerInset(1, 1, 0, 1, 1);
        layerDrawable.setLayerInset(2, 0, 0, 0, 10);


        clockView.setImageDrawable(layerDrawable);
        clockView.setDegree(startAngle);
        clockView.setV2(true);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Camera and gallery results share the same steps: decode to at most decodeWidth by
        // decodeHeight, check the size, set the extension, then encode to base64 and show it in
        // the photo button picked by photoIndex. Any result that is not RESULT_OK is ignored.
        if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                // This must be the same path showPhotoDialog passed to the camera as EXTRA_OUTPUT,
                // because the camera wrote its image there, not into the result Intent.
                imagePath = getFilesDir().getAbsolutePath() + "/image_upload" + ".jpg";
                File file = new File(imagePath);
                long p1 = file.length(); // \u5716\u6A94\u539F\u59CB\u5927\u5C0F
                Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, decodeWidth, decodeHeight);
                InputValidator.getJpegSizeKb(bitmap);
                // maxImageSize is compared to InputValidator.getJpegSizeKb of the decoded bitmap, not to
                // the file length p1. The decode is bounded by decodeWidth and decodeHeight, which
                // are 1000 each.
                if (InputValidator.getJpegSizeKb(bitmap) > maxImageSize) {
                    Toast toast = Toast.makeText(ApplyFun10V3Activity.this, "\u5716\u7247\u5927\u5c0f\u8d85\u904e\u4e0a\u50b3\u9650\u5236", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // \u4F4D\u5716\u8F49\u6B63
                try {
                    // Only the camera branch reads the EXIF orientation from the capture file and
                    // rotates the decoded bitmap to match; undefined or other tags leave it as
                    // decoded.
                    ExifInterface ei = new ExifInterface(file.getPath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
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
                    }
                    // \u5F71\u50CF\u985E\u578B
                    String image_extension = imagePath.substring(imagePath.lastIndexOf("."));
                    String image_imageExt1 = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                    if (photoIndex == 1) {
                        imageExt1 = image_imageExt1;
                    } else {
                        imageExt2 = image_imageExt1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The base64 and the button background are set even when the orientation step
                // threw, in which case the bitmap stays unrotated and the extension may keep its
                // old value.
                if (photoIndex == 1) {
                    image1Base64 = ImageTool.encodeTobase64(bitmap);
                    photo1Button.setBackground(new BitmapDrawable(bitmap));
                } else {
                    image2Base64 = ImageTool.encodeTobase64(bitmap);
                    photo2Button.setBackground(new BitmapDrawable(bitmap));
                }
                Toast toast = Toast.makeText(ApplyFun10V3Activity.this, "\u5716\u7247\u8655\u7406\u5b8c\u6210", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {
                // A null data URI leaves the state unchanged and shows no message.
                Uri uri = intent.getData();
                if (uri != null) {

                    //put file in your application from URI
                    Uri[] uriList = {uri};
                    // The picked image is first copied into app storage, and only the first copied
                    // file is used.
                    File[] copiedFiles = UriTool.getFilesFromUris(this, uriList, true);
                    imagePath = copiedFiles[0].getPath();
                    File file = new File(imagePath);
                    long p1 = file.length(); // \u5716\u6A94\u539F\u59CB\u5927\u5C0F
                    Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, decodeWidth, decodeHeight);
                    InputValidator.getJpegSizeKb(bitmap);
                    // A measured size of 0 is treated as a failed decode and stops the result with
                    // an error toast, before the upper size limit is checked.
                    if (InputValidator.getJpegSizeKb(bitmap) == 0) {
                        Toast toast = Toast.makeText(ApplyFun10V3Activity.this, "\u5716\u6a94\u8655\u7406\u5931\u6557\uff0c\u9650\u50b3\u5716\u6a94\uff0c\u8acb\u91cd\u65b0\u9078\u53d6\u3002", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    } else if (InputValidator.getJpegSizeKb(bitmap) > maxImageSize) {
                        Toast toast = Toast.makeText(ApplyFun10V3Activity.this, "\u5716\u7247\u5927\u5c0f\u8d85\u904e\u4e0a\u50b3\u9650\u5236", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    } else
                        try {
                            // \u5F71\u50CF\u985E\u578B
                            String image_extension = imagePath.substring(imagePath.lastIndexOf("."));
                            String image_imageExt1 = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                            if (photoIndex == 1) {
                                imageExt1 = image_imageExt1;
                            } else {
                                imageExt2 = image_imageExt1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    // As in the camera branch, the encoded image replaces whichever slot
                    // photoIndex selects. The slot keeps its older image if an earlier check
                    // returned first.
                    if (photoIndex == 1) {
                        image1Base64 = ImageTool.encodeTobase64(bitmap);
                        photo1Button.setBackground(new BitmapDrawable(bitmap));
                    } else {
                        image2Base64 = ImageTool.encodeTobase64(bitmap);
                        photo2Button.setBackground(new BitmapDrawable(bitmap));
                    }
                    Toast toast = Toast.makeText(ApplyFun10V3Activity.this, "\u5716\u7247\u8655\u7406\u5b8c\u6210", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        }
    }
    /**
     * Returns the static request code used when starting the camera, which onActivityResult
     * compares against.
     */
    public static int getCameraRequestCode(){
        return cameraRequestCode;
    }
    public static int getGalleryRequestCode(){
        return galleryRequestCode;
    }
    /**
     * Returns the class log tag; the scroll Runnable in onClick reads it into a local variable.
     */
    public static String getLogTag(){
        return TAG;
    }
    /**
     * Shows the camera-or-gallery chooser dialog. Devices without a camera get an error dialog,
     * and without camera permission it only requests that permission with code 1, so the user has
     * to tap again after granting. The mode argument is not read.
     */
    private void showPhotoDialog(String mode) {

        final Dialog photo_dialog;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            globalVariable.showSimpleErrorDialog(this, "\u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd");
            return;
        }
        // The dialog is not cancelable by back press or outside touch; each of its three buttons
        // dismisses it on its own.
        if (globalVariable.hasCameraPermission()) {
            photo_dialog = new Dialog(this, R.style.selectorDialog_v3);
            photo_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            photo_dialog.setCancelable(false);
            photo_dialog.setContentView(R.layout.layout_photo_dialog_v3);
            Window window = photo_dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0f), WindowManager.LayoutParams.WRAP_CONTENT);

            final FrameLayout photo_btn1 = (FrameLayout) photo_dialog.findViewById(R.id.photo_btn1);
            final FrameLayout photo_btn2 = (FrameLayout) photo_dialog.findViewById(R.id.photo_btn2);
            final FrameLayout cancel_button = (FrameLayout) photo_dialog.findViewById(R.id.cancel_button);
            photo_btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photo_dialog.dismiss();

                    // An existing capture file is deleted and recreated empty, so a result from an
                    // earlier capture is never read back by onActivityResult.
                    File imageFile = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                    try {
                        if (imageFile.exists()) {
                            imageFile.delete();
                            imageFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The authority must match the FileProvider declared for the package as
                    // getPackageName() + ".fileprovider", or getUriForFile throws.
                    Uri imageUri = FileProvider.getUriForFile(ApplyFun10V3Activity.this, getPackageName() + ".fileprovider", imageFile);
                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                    // \u6388\u6B0A\u76F8\u6A5F\u7A0B\u5F0F\u8B80\u5BEB\u8F38\u51FA\u6A94\u6848
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Grants read and write on the output URI to every activity that can handle
                    // the capture intent, so whichever camera app the user picks can write the
                    // file.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // The result comes back in onActivityResult under the camera code, with
                    // photoIndex still naming the slot set by the button that opened this dialog.
                    startActivityForResult(intent, getCameraRequestCode());
                }
            });
            photo_btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photo_dialog.dismiss();
                    // Picks the media permission by platform level: READ_MEDIA_IMAGES from Android
                    // 13 on, READ_EXTERNAL_STORAGE before that. Without it the code only requests
                    // it with code 2 and opens nothing.
                    if (globalVariable.hasStoragePermission()) {
                        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        PackageManager pkManager = getPackageManager();
                        Intent intent_picture = new Intent(Intent.ACTION_PICK, uri);
                        intent_picture.setType("image/*");
                        List<ResolveInfo> appList = pkManager.queryIntentActivities(intent_picture, 1);
                        // The chooser is started only when at least one app can handle a pick of
                        // images; otherwise the tap does nothing.
                        if (appList.size() > 0) {
                            Intent openAlbum = new Intent(Intent.ACTION_PICK, uri);
                            openAlbum.setType("image/*");
                            Intent mediaIntent = Intent.createChooser(openAlbum, "\u9078\u53d6\u7167\u7247");
                            startActivityForResult(mediaIntent, getGalleryRequestCode());
                        }
                    } else {
                        String[] permissionString = {
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        ActivityCompat.requestPermissions(ApplyFun10V3Activity.this, permissionString, 2);
                    }
                }
            });
            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photo_dialog.dismiss();
                }
            });
            photo_dialog.show();

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                photo_btn1.setVisibility(View.GONE);
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure, showing the error on that field.
     * The order is name (not empty, letters or Chinese only), then mobile (not empty, mobile
     * format), then the contact phone only when one was entered. On success it sends the typed
     * reading to the confirmation screen.
     */
    public final void submitManualApply() {
        String name = this.nameEditText.getText().toString();
        String phone = this.phoneEditText.getText().toString();
        String mobile = this.mobilePhoneEditText.getText().toString();
        if (name.length() == 0) { // \u7533\u8ACB\u4EBA\u59D3\u540D
            globalVariable.showInputError(nameInputLayout, "\u7533\u8acb\u4eba\u59d3\u540d\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }else{
            // \u5224\u65B7\u70BA\u4E2D\u82F1\u6587\u5B57
            if (!InputValidator.isLetterOrChinese(name)) {

                globalVariable.showInputError(nameInputLayout, "\u7533\u8acb\u4eba\u59d3\u540d\u9700\u70ba\u4e2d\u82f1\u6587\u5b57");
                return;
            }
        }
        if (mobile.length() == 0) { // \u884C\u52D5\u96FB\u8A71
            globalVariable.showInputError(mobilePhoneInputLayout, "\u884c\u52d5\u96fb\u8a71\u4e0d\u53ef\u70ba\u7a7a");
            return;
        }else {
            boolean validated = InputValidator.isMobileNumber(mobile);
            if (!validated) {

                globalVariable.showInputError(mobilePhoneInputLayout, "\u884c\u52d5\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
                return;
            }
        }

        CheckBox methodACheckBox = (CheckBox) findViewById(R.id.methodA_checkbox);

        // The contact phone is optional: an empty value passes, and only a non-empty one must
        // match the phone-with-extension format.
        if (!TextUtils.isEmpty(phone)) { // \u806F\u7D61\u96FB\u8A71
            if (TextUtils.isEmpty(phone) || !InputValidator.isPhoneWithExtension(phone)) { // \u806F\u7D61\u96FB\u8A71
                globalVariable.showInputError(phoneInputLayout, "\u806f\u7d61\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
                return;
            }
        }

        // Built the same way as meterValue in updateClocks, so blank digit fields are sent as "0",
        // e.g. "1", "", "3", "", "" becomes "10300".
        String meter01Num = (clock1EditText.getText().toString().equals("") ? "0" : clock1EditText.getText().toString()) + (clock2EditText.getText().toString().equals("") ? "0" : clock2EditText.getText().toString()) + (clock3EditText.getText().toString().equals("") ? "0" : clock3EditText.getText().toString()) + (clock4EditText.getText().toString().equals("") ? "0" : clock4EditText.getText().toString()) + (!clock5EditText.getText().toString().equals("") ? clock5EditText.getText().toString() : "0");
        HashMap params = new HashMap();
        // The phone number stored in the encrypted preference is sent as phoneNo, separately from
        // the applicant's typed mobile in applyPhone.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getDeviceId());
        params.put("customNo", this.extras.getString("customNo"));
        params.put("customName", this.extras.getString("customName"));
        params.put("customAddr", this.extras.getString("customAddr"));
        params.put("applyUserType", "N");
        params.put("applyName", this.nameEditText.getText().toString());
        params.put("applyTel", this.phoneEditText.getText().toString());
        params.put("applyPhone", this.mobilePhoneEditText.getText().toString());
        params.put("countDay", this.extras.getString("countDay"));
        params.put("meter01Num", meter01Num);
        params.put("readingDate", "");
        params.put("note", this.noteEditText.getText().toString());
        // The map's meter01Num key is what makes launchConfirm add a sixth confirm row and a
        // seventh result row for this manual path.
        launchConfirm((HashMap) params, "applyReadingByInput");
        params.toString();
    }
    /**
     * Runs the same name and mobile checks as submitManualApply. It then requires a first photo
     * before checking the optional contact phone. Only image1Base64 and imageExt1 are sent.
     */
    public final void submitImageApply() {
        // \u59D3\u540D
        String name = this.nameEditText.getText().toString();
        if ((TextUtils.isEmpty(name)) || (name.length() == 0)) { // \u59D3\u540D
            globalVariable.showInputError(nameInputLayout, "\u7533\u8acb\u4eba\u59d3\u540d\u4e0d\u53ef\u70ba\u7a7a");
            return;
        } else {
            // \u5224\u65B7\u70BA\u4E2D\u82F1\u6587\u5B57
            if (!InputValidator.isLetterOrChinese(name)) {
                globalVariable.showInputError(nameInputLayout, "\u7533\u8acb\u4eba\u59d3\u540d\u9700\u70ba\u4e2d\u82f1\u6587\u5b57");
                return;
            }
        }
        // \u884C\u52D5\u96FB\u8A71
        String mobile = this.mobilePhoneEditText.getText().toString();
        if (TextUtils.isEmpty(mobile) || mobile.length() == 0) { // \u884C\u52D5\u96FB\u8A71
            globalVariable.showInputError(mobilePhoneInputLayout, "\u884c\u52d5\u96fb\u8a71\u4e0d\u53ef\u70ba\u7a7a");
            return;
        } else {
            boolean validated = InputValidator.isMobileNumber(mobile);
            if (!validated) {
                globalVariable.showInputError(mobilePhoneInputLayout, "\u884c\u52d5\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
                return;
            }
        }
        // \u4E0A\u50B3\u7167\u7247
        if (TextUtils.isEmpty(image1Base64) || image1Base64.length() == 0) { // \u7167\u7247
            // Stops with an error dialog when no first photo has been stored by onActivityResult.
            globalVariable.showSimpleErrorDialog(ApplyFun10V3Activity.this, "\u96fb\u8868\u7167\u7247\u4e0d\u53ef\u70ba\u7a7a");

            return;
        }
        // \u806F\u7D61\u96FB\u8A71
        String phone = phoneEditText.getText().toString();
        if (!TextUtils.isEmpty(phone)) { // \u806F\u7D61\u96FB\u8A71
            if (!InputValidator.isPhoneWithExtension(phone)) { // \u806F\u7D61\u96FB\u8A71
                globalVariable.showInputError(phoneInputLayout, "\u806f\u7d61\u96fb\u8a71\u683c\u5f0f\u932f\u8aa4");
                return;
            }
        }

        // Holds the same applicant and customer fields as the manual map, but with image1 and
        // imageExt1 in place of meter01Num.
        HashMap params = new HashMap();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getDeviceId());
        params.put("customNo", this.extras.getString("customNo"));
        params.put("customName", this.extras.getString("customName"));
        params.put("customAddr", this.extras.getString("customAddr"));
        params.put("applyUserType", "N");
        params.put("applyName", this.nameEditText.getText().toString());
        params.put("applyTel", this.phoneEditText.getText().toString());
        params.put("applyPhone", this.mobilePhoneEditText.getText().toString());
        params.put("countDay", this.extras.getString("countDay"));
        params.put("image1", image1Base64);
        params.put("imageExt1", this.imageExt1);
        params.put("readingDate", "");
        params.put("note", this.noteEditText.getText().toString());
        launchConfirm((HashMap) params, "applyReadingByImage");
        // Stores the map in the shared holder under the same key launchConfirm uses for image
        // requests.
        ExtendedDataHolder.getInstance(this).putExtra("applyReadingByImage", (Map<String, Object>) params);
        params.toString();
    }

    /**
     * Builds the Bundle for ApplyFun1ConfirmV3Activity: the API path, the customer fields,
     * numbered title/value rows for the confirm page, and numbered title/key rows for the result
     * page. Each row count is stored next to its rows.
     */
    public void launchConfirm(HashMap mParams, String apiName) {
        Bundle bundle = new Bundle();
        // Image requests keep their map in the shared holder, which keeps the base64 photo out of
        // the Intent's Bundle; manual requests put the map into the Bundle as a Serializable under
        // "params".
        if (apiName.equals("applyReadingByImage")) {
            ExtendedDataHolder.getInstance(this).putExtra(apiName, mParams);
        } else {
            bundle.putSerializable("params", mParams);
        }

        // The API name is prefixed with "applyCase/", e.g. "applyCase/applyReadingByInput".
        bundle.putString("apiName", "applyCase/" + apiName);
        bundle.putString("customNo", (String) mParams.get("customNo"));
        bundle.putString("customAddr", (String) mParams.get("customAddr"));
        bundle.putString("customName", (String) mParams.get("customName"));
        String mTitles[] = {"\u7533\u8acb\u9805\u76ee", "\u96fb\u865f", "\u7528\u96fb\u6236\u540d", "\u7528\u96fb\u5730\u5740", "\u6284\u8868\u65b9\u5f0f"};
        // The fifth value depends on apiName, so one of two labels shows whether the reading was
        // typed or photographed.
        String mValues[] = {"\u81ea\u5831\u6284\u8868\u6307\u6578", InputValidator.formatBarcode((String) mParams.get("customNo")), (String) mParams.get("customName"), (String) mParams.get("customAddr"), (apiName.equals("applyReadingByImage") ? "\u62cd\u7167\u4e0a\u50b3" : "\u624b\u52d5\u8f38\u5165\u6307\u6578")};
        List<String> data = new ArrayList<String>();
        int count = 5;
        bundle.putString("title1", mTitles[0]);
        bundle.putString("title2", mTitles[1]);
        bundle.putString("title3", mTitles[2]);
        bundle.putString("title4", mTitles[3]);

        bundle.putString("title5", mTitles[4]);

        bundle.putString("value1", mValues[0]);
        bundle.putString("value2", mValues[1]);
        bundle.putString("value3", mValues[2]);
        bundle.putString("value4", mValues[3]);
        bundle.putString("value5", mValues[4]);

        // Starts at 5 confirm rows and becomes 6 only when the map carries meter01Num, which only
        // submitManualApply puts in.
        bundle.putInt("confirmCount", count);

        if(mParams.containsKey("meter01Num") ){
            bundle.putString("title6", "\u6284\u8868\u6307\u6578");
            bundle.putString("value6", (String) mParams.get("meter01Num"));
            count+=1;
            bundle.putInt("confirmCount", count);
        }
        // count is reused for the result page, which always lists six rows: the fixed titles below
        // paired with the response keys in mTitles.
        count = 0;
        mTitles = new String[]{"\u53d7\u7406\u865f\u78bc", "\u7533\u8acb\u9805\u76ee", "\u96fb\u865f", "\u7533\u8acb\u65e5\u671f", "\u7528\u96fb\u6236\u540d", "\u7528\u96fb\u5730\u5740"};
        bundle.putString("resultTitle1", mTitles[0]);
        bundle.putString("resultTitle2", mTitles[1]);
        bundle.putString("resultTitle3", mTitles[2]);
        bundle.putString("resultTitle4", mTitles[3]);
        bundle.putString("resultTitle5", mTitles[4]);
        bundle.putString("resultTitle6", mTitles[5]);
        // The seventh key, meter01Num, is used only by the manual path below.
        mTitles = new String[]{"applNo", "applyItemName", "customNo", "applyDate", "customName", "customAddr", "meter01Num"};
        bundle.putString("resultkey1", mTitles[0]);
        bundle.putString("resultkey2", mTitles[1]);
        bundle.putString("resultkey3", mTitles[2]);
        bundle.putString("resultkey4", mTitles[3]);
        bundle.putString("resultkey5", mTitles[4]);
        bundle.putString("resultkey6", mTitles[5]);
        count = 6;
        bundle.putInt("resultCount", count);

        // Manual requests add a seventh result row, so they send confirmCount 6 and resultCount 7,
        // while image requests send 5 and 6.
        if(!apiName.equals("applyReadingByImage") ) {
            bundle.putString("resultTitle7", "\u6284\u9304\u6307\u6578");
            bundle.putString("resultkey7", mTitles[6]);

            count = 7;
            bundle.putInt("resultCount", count);
        }
        // This screen stays on the back stack after the confirm screen is started; it is not
        // finished here.
        Intent in = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        in.putExtras(bundle);
        startActivity(in);
    }

}
