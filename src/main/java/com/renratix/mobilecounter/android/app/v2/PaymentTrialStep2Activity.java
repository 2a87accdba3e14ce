/*
 * Runs the second step of a payment trial: it shows the last meter reading from the "meterInfo"
 * extra and offers up to three methods, each with its own zone. Method A reads ten one-digit boxes
 * as two five-digit indexes, redraws the dials on every edit, and posts them to
 * "applyCase/trialDataByInput", opening PaymentTrialStep3Activity only when the reply's code is 1.
 * Method B attaches one or two camera or gallery photos, and method C books a work day plus a
 * morning or afternoon slot; both open step 3 directly. The activity-wide state is meterInfo, the
 * incoming bundle, imgIndex, the base64 photo slots and choosedDay with dayCode. onCreate must
 * load the extras before declare() runs setData().
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.support.v4.media.ScreenSnippets;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.core.content.ContextCompat;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.view.ArcImageView;

import util.NameBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.app.ActivityCompat;

/**
 * Acts as the click listener for its buttons and as the text watcher for all ten digit boxes, so
 * one afterTextChanged serves every box.
 */
public class PaymentTrialStep2Activity extends BasicActivity implements OnClickListener , TextWatcher {
    public static final int defaultValue = 0;
    private final static String TAG = PaymentTrialStep2Activity.class.getSimpleName();

    public Dialog progress_dialog;
    public GlobalVariable globalVariable;

    public Bundle bundle;
    public TextView title_textView;
    public ImageView back_btn, info_btn;

    private TextView content_text1, content_text2, content_text21, content_text3, content_text4, content_text5;
    public LinearLayout picker_btn, picker_btn2, picker_btn3;
    public ImageView picker_imageView, picker2_imageView, picker3_imageView;
    private TextView picker_text, picker2_text, picker3_text;
    public LinearLayout methodA_zone, methodB_zone, methodC_zone, meter04_zone, content_text21_zone;
    public LinearLayout date_btn;
    private TextView date_textView;
    /**
     * Display labels for the work days; filled by showDaysDialog and kept index-aligned with
     * dayCode.
     */
    private String[] dayKey;
    /**
     * Day ids sent as reserveReadingDate; the value at index i belongs to the label at dayKey[i].
     */
    private String[] dayCode;
    public LinearLayout next_btn1, next_btn2, next_btn3;
    /**
     * Boxes 1 to 5 hold the five digits of the meter01 index and boxes 6 to 10 hold the meter04
     * index, most significant digit first, one digit per box.
     */
    public EditText clock1_editText, clock2_editText, clock3_editText, clock4_editText, clock5_editText, clock6_editText, clock7_editText, clock8_editText, clock9_editText, clock10_editText;

    public LinearLayout photo1_btn, photo2_btn, methodA_date_btn, methodB_date_btn;
    public TextView methodA_date_textView, methodB_date_textView;
    /**
     * Five-character index strings rebuilt by check_edit on every edit, with empty boxes counted
     * as "0".
     */
    public String index1 = "", index2 = "";
    /**
     * Photo slot (1 or 2) that the next camera or gallery result fills; onClick sets it before
     * opening the photo dialog.
     */
    public int imgIndex = 1;
    /**
     * Request codes for the camera and storage permission prompts.
     */
    private final static int REQUEST_CAMERA = 1, REQUEST_SD = 2;
    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Name of the file in the app's files directory that the camera writes into and that
     * onActivityResult reads back.
     */
    private static final String IMG_FILE_NAME = "image_upload.jpg";
    /**
     * Target size passed to ImageTool.getBitmapByViewSize when a photo is decoded.
     */
    private int ivWidth = 1000, ivHeight = 1000;
    /**
     * Upper limit compared against the value InputValidator.getJpegSizeKb returns; a photo above
     * it is rejected with a toast.
     */
    private long imageMaxSize = 1000;
    /**
     * An empty string means the slot has no photo; method B checks this, and the close icon from
     * setPhotobg resets both fields of a slot back to "".
     */
    private String imgBase64_1 = "", imgBase64_2 = "", imgExtension1 = "", imgExtension2 = "";

    public String customNo; //戶號
    /**
     * Meter data from the "meterInfo" extra; setData, showDaysDialog, showDatePicker and
     * toTrialStep3Fragment read keys from it, and it is forwarded to step 3.
     */
    private HashMap<String, Object> meterInfo = new HashMap<String, Object>();
    public Map<String, Object> ret;

    /**
     * Index into dayKey/dayCode. It persists between dialog openings, so the picker reopens at the
     * last confirmed choice.
     */
    public int choosedDay = 0;
    /**
     * Turns the picked date into a compact string of year, two-digit month and day, and writes it
     * to the method A or B date label. The year is lowered by 1911, mirroring showDatePicker,
     * which adds 1911 when it parses lastReadDate. Example: year 2023 with monthOfYear 2 gives a
     * year part of 112 and a month part of "03".
     */
    private DatePickerDialog.OnDateSetListener dateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            int changeYear = year - 1911;
            String chgMonth = "";

            // DatePicker months are zero-based, so one is added before padding to two digits.
            int m = monthOfYear + 1;
            if (m < 10) {
                chgMonth = "0" + m;
            } else {
                chgMonth = m + "";
            }
            String chgDay = "";
            if (dayOfMonth < 10) {
                chgDay = ScreenSnippets.concat("0", dayOfMonth);
            } else {
                chgDay = ScreenSnippets.concat(dayOfMonth, "");
            }

            // The tag is set by showDatePicker: "A" routes the result to method A's label, and any
            // other tag goes to method B's label.
            if ("A".equals(view.getTag())) {
                methodA_date_textView.setText(new StringBuilder().append(changeYear).append(chgMonth).append(chgDay));
            } else {
                methodB_date_textView.setText(new StringBuilder().append(changeYear).append(chgMonth).append(chgDay));
            }
        }
    };

    /**
     * Shows the screen full-screen with no title bar. The intent extras are stored before
     * declare() because declare passes them to setData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_trial_step2);
        bundle = getIntent().getExtras();
        declare();
    }

    /**
     * Binds every view and listener, hides all three method zones, and schedules dial sizing after
     * the current pass. It fills the screen from the extras only when extras exist.
     */
    private void declare() {
        // The application context must be a GlobalVariable instance; otherwise this cast throws.
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(PaymentTrialStep2Activity.this, progress_dialog);
        final LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        // Posted to the root layout so the loop runs after the view hierarchy is attached; it
        // sizes each of the ten dial images as a square.
        root_layout.post(new Runnable() {
            @Override
            public void run() {
                // Dials are found by tags "clock1_imageView" to "clock10_imageView"; each must
                // exist and use LinearLayout params, or the cast or the call on null fails.
                for (int i = 1; i <= 10; i++) {
                    ImageView clock_imageView = root_layout.findViewWithTag("clock" + i + "_imageView");
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) clock_imageView.getLayoutParams();
                    // Four dials share the screen width minus 50dp. Example: 1080px wide at a
                    // density of 3 gives (1080 - 150) / 4 = 232px, and the height is set equal to
                    // it.
                    p.width = (globalVariable.screenWidth - globalVariable.dpToPx(PaymentTrialStep2Activity.this, 50)) / 4;
                    p.height = p.width;
                    clock_imageView.setLayoutParams(p);
                }
            }
        });
        content_text1 = (TextView) findViewById(R.id.content_text1);
        content_text2 = (TextView) findViewById(R.id.content_text2);
        content_text21 = (TextView) findViewById(R.id.content_text21);
        content_text3 = (TextView) findViewById(R.id.content_text3);
        content_text4 = (TextView) findViewById(R.id.content_text4);
        content_text5 = (TextView) findViewById(R.id.content_text5);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        info_btn = (ImageView) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        picker_btn = (LinearLayout) findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);
        picker_imageView = (ImageView) findViewById(R.id.picker_imageView);
        picker_text = (TextView) findViewById(R.id.picker_text);
        picker_btn2 = (LinearLayout) findViewById(R.id.picker_btn2);
        picker_btn2.setOnClickListener(this);
        picker2_imageView = (ImageView) findViewById(R.id.picker2_imageView);
        picker2_text = (TextView) findViewById(R.id.picker2_text);
        picker_btn3 = (LinearLayout) findViewById(R.id.picker_btn3);
        picker_btn3.setOnClickListener(this);
        picker3_imageView = (ImageView) findViewById(R.id.picker3_imageView);
        picker3_text = (TextView) findViewById(R.id.picker3_text);
        next_btn1 = (LinearLayout) findViewById(R.id.next_btn1);
        next_btn1.setOnClickListener(this);
        next_btn2 = (LinearLayout) findViewById(R.id.next_btn2);
        next_btn2.setOnClickListener(this);
        next_btn3 = (LinearLayout) findViewById(R.id.next_btn3);
        next_btn3.setOnClickListener(this);
        date_btn = (LinearLayout) findViewById(R.id.date_btn);
        date_btn.setOnClickListener(this);
        methodA_zone = (LinearLayout) findViewById(R.id.methodA_zone);
        methodB_zone = (LinearLayout) findViewById(R.id.methodB_zone);
        methodC_zone = (LinearLayout) findViewById(R.id.methodC_zone);

        // All zones start hidden until a method button is clicked, or until setData clicks the
        // person method on its own.
        methodA_zone.setVisibility(View.GONE);
        methodC_zone.setVisibility(View.GONE);
        methodB_zone.setVisibility(View.GONE);

        meter04_zone = (LinearLayout) findViewById(R.id.meter04_zone);
        content_text21_zone = (LinearLayout) findViewById(R.id.content_text21_zone);

        clock1_editText = (EditText) findViewById(R.id.clock1_editText);
        clock1_editText.addTextChangedListener(this);
        clock2_editText = (EditText) findViewById(R.id.clock2_editText);
        clock2_editText.addTextChangedListener(this);
        clock3_editText = (EditText) findViewById(R.id.clock3_editText);
        clock3_editText.addTextChangedListener(this);
        clock4_editText = (EditText) findViewById(R.id.clock4_editText);
        clock4_editText.addTextChangedListener(this);
        clock5_editText = (EditText) findViewById(R.id.clock5_editText);
        clock5_editText.addTextChangedListener(this);
        clock6_editText = (EditText) findViewById(R.id.clock6_editText);
        clock6_editText.addTextChangedListener(this);
        clock7_editText = (EditText) findViewById(R.id.clock7_editText);
        clock7_editText.addTextChangedListener(this);
        clock8_editText = (EditText) findViewById(R.id.clock8_editText);
        clock8_editText.addTextChangedListener(this);
        clock9_editText = (EditText) findViewById(R.id.clock9_editText);
        clock9_editText.addTextChangedListener(this);
        clock10_editText = (EditText) findViewById(R.id.clock10_editText);
        clock10_editText.addTextChangedListener(this);
        photo1_btn = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);
        methodA_date_btn = (LinearLayout) findViewById(R.id.methodA_date_btn);
        methodA_date_btn.setOnClickListener(this);
        methodB_date_btn = (LinearLayout) findViewById(R.id.methodB_date_btn);
        methodB_date_btn.setOnClickListener(this);

        methodA_date_textView = (TextView) findViewById(R.id.methodA_date_textView);
        methodB_date_textView = (TextView) findViewById(R.id.methodB_date_textView);
        date_textView = (TextView) findViewById(R.id.date_textView);

        // Without extras, customNo and meterInfo are not set from the intent and setData is
        // skipped.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
            }
            customNo = bundle.getString("customNo");
            // Replaces the empty map created at the field; the screen then depends on the keys
            // this map carries.
            this.meterInfo = (HashMap<String, Object>) bundle.getSerializable("meterInfo");
            setData();
        }
        // Opens a table of every meter's recorded index from meterInfo's "meterNumberList".
        LinearLayout otherIndex_btn = (LinearLayout) findViewById(R.id.otherIndex_btn);
        otherIndex_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Map<String, Object>> meterNumberList = (ArrayList<Map<String, Object>>) meterInfo.get("meterNumberList");
                showIndex(meterNumberList);
            }
        });
    }

    /**
     * Posts method A's readings with the stored access token. On reply code 1 it hands the reply
     * and the sent params to step 3; any other code shows the server's "message"; a missing or
     * non-int code or a missing message lands in the catch and shows a generic error.
     */
    private void sendTpyeA1(final HashMap<String, Object> params) {
        // The work is handed to a request task; its handler callbacks run when it finishes.
        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "applyCase/trialDataByInput", globalVariable.getStringPreference("access_token", this), params, this.getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map<String, Object> ret) {
                try {
                    int code = (int) ret.get("code");
                    if (code == 1) {
                        toTrialStep3Fragment((HashMap) ret, params);
                    } else {
                        globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, ret.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Dismissed after every outcome of onPostExecute, including the exception path.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> ret) {
                // On a login timeout only the progress dialog is closed; no navigation or message
                // happens here.
                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        globalVariable.finishableActivitiesV.add(this);//加入此頁至管理呈
        super.onResume();
    }

    /**
     * Fills the header values and adjusts the layout to the flags in meterInfo. Each boolean is
     * unboxed from the map, so a missing flag key throws a NullPointerException rather than
     * reading as false.
     */
    public void setData() {

        ScreenSnippets.setTextFromMap(meterInfo, "customNo", content_text1);

        ScreenSnippets.setTextFromMap(meterInfo, "last01Num", content_text2);
        ScreenSnippets.setTextFromMap(meterInfo, "last04Num", content_text21);
        ScreenSnippets.setTextFromMap(meterInfo, "lastReadDateText", content_text3);
        ScreenSnippets.setTextFromMap(meterInfo, "lastKwh", content_text4);

        // String.valueOf shows the text "null" when "prepaid" is absent, instead of throwing.
        content_text5.setText(String.valueOf(meterInfo.get("prepaid")));

        // hasMeter04 controls the second index zone here and, in toTrialStep3Fragment, whether the
        // meter04 index is validated or a second photo is required.
        boolean hasMeter04 = ((boolean) meterInfo.get("hasMeter04"));
        meter04_zone.setVisibility(hasMeter04 ? View.VISIBLE : View.GONE);
        content_text21_zone.setVisibility(hasMeter04 ? View.VISIBLE : View.GONE);

        // Each flag shows or hides one method button, so a method the account cannot use is never
        // offered.
        boolean canTrialByInput = ((boolean) meterInfo.get("canTrialByInput"));
        boolean canTrialByImage = ((boolean) meterInfo.get("canTrialByImage"));
        boolean canTrialByPerson = ((boolean) meterInfo.get("canTrialByPerson"));

        picker_btn.setVisibility(canTrialByInput ? View.VISIBLE : View.GONE);
        picker_btn2.setVisibility(canTrialByImage ? View.VISIBLE : View.GONE);
        picker_btn3.setVisibility(canTrialByPerson ? View.VISIBLE : View.GONE);

        // Case traced: input false, image false, person true. performClick runs onClick's
        // picker_btn3 branch, which shows method C's zone without a tap, and the note is hidden.
        if (!canTrialByInput && !canTrialByImage && canTrialByPerson) {
            picker_btn3.performClick();
            findViewById(R.id.note_textView).setVisibility(View.GONE);
        }

        // When elecType is set, a dialog explains which screen codes to read; the text names a
        // second code only when a meter04 index exists.
        boolean elecType = (boolean) meterInfo.get("elecType");
        if (elecType) {
            String msg = "";
            if (hasMeter04) {
                msg = "倘欲自行抄表或拍電表照片，請判讀電表螢幕代號09之五位數與代號30之五位數";
            } else {
                msg = "倘欲自行抄表或拍電表照片，請判讀電表螢幕代號09之五位數";
            }
            globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, msg);
        }

        // INVISIBLE rather than GONE keeps photo slot 2's space in the layout, so slot 1 does not
        // shift when there is no meter04.
        int visibility;
        if (hasMeter04) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }

        photo2_btn.setVisibility(visibility);

        // toString throws if "unbilledKwh" is absent; an empty value skips the notice.
        String unbilledKwh = meterInfo.get("unbilledKwh").toString();
        if (!"".equals(unbilledKwh)) {
            globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "貴戶結算費用另會包含本公司已抄表未計費度數，如有問題請洽客服專線0800-000-000");

            // Example with unbilledKwh "12": the label is 9 characters, and the red span runs from
            // index 5 to the exclusive end 8, covering the last character before the value plus
            // "12", leaving the closing bracket uncoloured.
            String unbilledKwhSpan = "結算度數(含" + unbilledKwh + ")";

            SpannableStringBuilder styledSpan = ScreenSnippets.newSpannableBuilder(unbilledKwhSpan);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
            styledSpan.setSpan(fcs, 5, unbilledKwhSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Spanned resultSpan = new SpannableString(styledSpan);

        }

    }

    /**
     * Rebuilds dayKey/dayCode from "workDayList" and opens a wheel of day labels. The chosen index
     * is kept only when OK is pressed; the label text it writes is also the guard that method C
     * checks before reading dayCode.
     */
    public void showDaysDialog() {

        // Every entry must carry "dayText" and "dayId", since toString is called on each.
        ArrayList<Map<String, Object>> days = (ArrayList<Map<String, Object>>) meterInfo.get("workDayList");
        dayKey = new String[days.size()];
        dayCode = new String[days.size()];

        for (int i = 0; i < days.size(); i++) {
            Map<String, Object> day = days.get(i);
            dayKey[i] = day.get("dayText").toString();
            dayCode[i] = day.get("dayId").toString();
        }

        final Dialog transDialog = new Dialog(PaymentTrialStep2Activity.this);
        transDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        transDialog.setContentView(R.layout.layout_trans_dialog);

        TextView ok_btn = (TextView) transDialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) transDialog.findViewById(R.id.title);
        title.setText("選擇日期");

        final NumberPicker numberPicker = (NumberPicker) transDialog.findViewById(R.id.numberPicker);
        // Picker range setup is delegated to ApplyFormHelper with the number of days.
        ApplyFormHelper.setupPicker(dayKey.length, 1, numberPicker, 0);

        // The previous choice is restored before the labels are attached, so the wheel opens on
        // the last confirmed day.
        numberPicker.setValue(choosedDay);
        numberPicker.setDisplayedValues(dayKey);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button commits the index; closing the dialog any other way keeps the
                // earlier choosedDay.
                choosedDay = numberPicker.getValue();
                transDialog.dismiss();
                date_textView.setText(dayKey[choosedDay]);
            }
        });
        transDialog.show();
    }

    /**
     * Builds a striped table in a dialog: a header row followed by one row per meter entry. Each
     * entry needs "meter" and "meterNo", which are read with toString.
     */
    public void showIndex(ArrayList<Map<String, Object>> meterNumberList) {
        final Dialog transDialog = new Dialog(PaymentTrialStep2Activity.this);
        transDialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        transDialog.setContentView(R.layout.layout_trial_index_dialog);

        LinearLayout item_layout = (LinearLayout) transDialog.findViewById(R.id.item_layout);

        // Clears any rows already in the container before the loop adds the header and data rows.
        item_layout.removeAllViews();
        Map<String, Object> item = null;
        // Starting at -1 adds one extra pass for the header row, so n meters produce n + 1 rows.
        for (int i = -1; i < meterNumberList.size(); i++) {
            View view = (View) this.getLayoutInflater().inflate(R.layout.layout_trial_index_dialog_item, null);
            LinearLayout content_layout = (LinearLayout) view.findViewById(R.id.content_layout);
            TextView title_textView = (TextView) view.findViewById(R.id.title_textView);
            TextView title2_textView = (TextView) view.findViewById(R.id.title2_textView);
            TextView content_textView = (TextView) view.findViewById(R.id.content_textView);

            // Stripes alternate by row position: the header (i = -1) gives 0 and is white, the
            // first meter (i = 0) gives 1 and is pale grey, the second is white again.
            int color = (i + 1) % 2 == 0 ? Color.WHITE : getResources().getColor(R.color.text_paleGrey);
            content_layout.setBackgroundColor(color);
            if (i == -1) {
                title_textView.setText("表別");
                title2_textView.setText("表號");
                content_textView.setText("抄錄指數");

                title_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                content_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));

                title_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                content_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            } else {
                item = meterNumberList.get(i);
                title_textView.setText(item.get("meter").toString());
                title2_textView.setText(item.get("meterNo").toString());
                ScreenSnippets.setTextFromMap(item, "meterNum", content_textView);
            }
            item_layout.addView(view);
        }

        LinearLayout close_btn = (LinearLayout) transDialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                transDialog.dismiss();
            }
        });
        transDialog.show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Whenever a box becomes non-empty, focus moves to the next box. The source box is found by
     * comparing the Editable's hashCode with each box's current text. check_edit then always runs,
     * so deleting a digit also redraws the dials.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().length() > 0) {
            // Boxes are checked in order from 1 to 10 and the first match wins.
            if (s.hashCode() == clock1_editText.getText().hashCode()) {
                clock2_editText.requestFocus();
                clock2_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock2_editText.getText().hashCode()) {
                clock3_editText.requestFocus();
                clock3_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock3_editText.getText().hashCode()) {
                clock4_editText.requestFocus();
                clock4_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock4_editText.getText().hashCode()) {
                clock5_editText.requestFocus();
                clock5_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock5_editText.getText().hashCode()) {
                clock6_editText.requestFocus();
                clock6_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock6_editText.getText().hashCode()) {
                clock7_editText.requestFocus();
                clock7_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock7_editText.getText().hashCode()) {
                clock8_editText.requestFocus();
                clock8_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock8_editText.getText().hashCode()) {
                clock9_editText.requestFocus();
                clock9_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock9_editText.getText().hashCode()) {
                clock10_editText.requestFocus();
                clock10_editText.setCursorVisible(true);
            } else if (s.hashCode() == clock10_editText.getText().hashCode()) {
                clock10_editText.addTextChangedListener(this);
            }
        }
        // Runs for both filled and cleared boxes, keeping index1, index2 and all ten dials in step
        // with the text.
        check_edit();
    }

    /**
     * Recomputes both five-digit indexes and turns each digit position into a dial angle: dial k
     * shows the value of the digits from position k to the end as a fraction of a full turn. Dials
     * 2 and 4 (and 7 and 9) turn the other way with the left label.
     */
    private void check_edit() {
        int degrees;
        // "0" defaults make an empty box count as zero, so the dials can be drawn before every box
        // is filled.
        String clock1 = "0", clock2 = "0", clock3 = "0", clock4 = "0", clock5 = "0", clock6 = "0", clock7 = "0", clock8 = "0", clock9 = "0", clock10 = "0";
        if (!ApplyFormHelper.hasText(clock1_editText, "")
                && !ApplyFormHelper.hasText(clock2_editText, "")
                && !ApplyFormHelper.hasText(clock3_editText, "")
                && !ApplyFormHelper.hasText(clock4_editText, "")
                && !clock5_editText.getText().toString().matches("")) {

        }
        if (!ApplyFormHelper.hasText(clock6_editText, "")
                && !ApplyFormHelper.hasText(clock7_editText, "")
                && !ApplyFormHelper.hasText(clock8_editText, "")
                && !ApplyFormHelper.hasText(clock9_editText, "")
                && !clock10_editText.getText().toString().matches("")) {

        }
        // Each empty box adds "0"; a filled box adds its own text.
        if (ApplyFormHelper.isEmpty(clock1_editText, "")) {
            clock1 = "0";
        } else {
            clock1 = clock1_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock2_editText, "")) {
            clock2 = "0";
        } else {
            clock2 = clock2_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock3_editText, "")) {
            clock3 = "0";
        } else {
            clock3 = clock3_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock4_editText, "")) {
            clock4 = "0";
        } else {
            clock4 = clock4_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock5_editText, "")) {
            clock5 = "0";
        } else {
            clock5 = clock5_editText.getText().toString();
        }

        // The substring calls below assume exactly five characters, one per box.
        index1 = clock1 + clock2 + clock3 + clock4 + clock5;

        // Integer.parseInt throws on any non-digit text. Worked example for "12345": dial 1 =
        // 12345*360/100000 = 44, dial 2 = 2345*360/10000 = 84, dial 3 = 345*360/1000 = 124, dial 4
        // = 45*360/100 = 162, dial 5 = 5*360/10 = 180. The largest product, 99999*360, stays well
        // within int.
        degrees = (Integer.parseInt(clock1 + clock2 + clock3 + clock4 + clock5)) * 360 / 100000;
        int degrees2 = (Integer.parseInt(index1.substring(1, 5))) * 360 / 10000;
        int degrees3 = (Integer.parseInt(index1.substring(2, 5))) * 360 / 1000;
        int degrees4 = (Integer.parseInt(index1.substring(3, 5))) * 360 / 100;
        int degrees5 = (Integer.parseInt(index1.substring(4, 5))) * 360 / 10;

        Drawable leftL = ContextCompat.getDrawable(this, R.drawable.clock_label_left);
        Drawable rightL = ContextCompat.getDrawable(this, R.drawable.clock_label_right);

        // Odd dials pass the same clockwise angle to both the pointer and the view.
        ArcImageView ai1 = (ArcImageView)((View) findViewById(R.id.clock1_imageView));
        setClockDegrees(ai1, degrees, degrees, rightL);

        ArcImageView ai2 = (ArcImageView)((View) findViewById(R.id.clock2_imageView));
        // Even dials pass 360 minus the angle for the pointer and the negative angle for the view,
        // drawing them counter-clockwise. Example: 84 gives a pointer at 276 and a view degree of
        // -84.
        setClockDegrees(ai2, 360 - degrees2, -1 * degrees2, leftL);

        ArcImageView ai3 = (ArcImageView)((View) findViewById(R.id.clock3_imageView));
        setClockDegrees(ai3, degrees3, degrees3, rightL);

        ArcImageView ai4 = (ArcImageView)((View) findViewById(R.id.clock4_imageView));
        setClockDegrees(ai4, 360 - degrees4, -1 * degrees4, leftL);

        ArcImageView ai5 = (ArcImageView)((View) findViewById(R.id.clock5_imageView));
        setClockDegrees(ai5, degrees5, degrees5, rightL);

        if (ApplyFormHelper.isEmpty(clock6_editText, "")) {
            clock6 = "0";
        } else {
            clock6 = clock6_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock7_editText, "")) {
            clock7 = "0";
        } else {
            clock7 = clock7_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock8_editText, "")) {
            clock8 = "0";
        } else {
            clock8 = clock8_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock9_editText, "")) {
            clock9 = "0";
        } else {
            clock9 = clock9_editText.getText().toString();
        }

        if (ApplyFormHelper.isEmpty(clock10_editText, "")) {
            clock10 = "0";
        } else {
            clock10 = clock10_editText.getText().toString();
        }

        // Same build for the meter04 index from boxes 6 to 10; it runs even when the meter04 zone
        // is hidden.
        index2 = clock6 + clock7 + clock8 + clock9 + clock10;

        // Same angle formulas as the first group, applied to the second index.
        int degrees6 = (Integer.parseInt(clock6 + clock7 + clock8 + clock9 + clock10)) * 360 / 100000;
        int degrees7 = (Integer.parseInt(index2.substring(1, 5))) * 360 / 10000;
        int degrees8 = (Integer.parseInt(index2.substring(2, 5))) * 360 / 1000;
        int degrees9 = (Integer.parseInt(index2.substring(3, 5))) * 360 / 100;
        int degrees10 = (Integer.parseInt(index2.substring(4, 5))) * 360 / 10;

        Drawable leftL2 = ContextCompat.getDrawable(this, R.drawable.clock_label_left);
        Drawable rightL2 = ContextCompat.getDrawable(this, R.drawable.clock_label_right);

        ArcImageView ai6 = (ArcImageView)((View) findViewById(R.id.clock6_imageView));
        setClockDegrees(ai6, degrees6, degrees6, rightL2);

        ArcImageView ai7 = (ArcImageView)((View) findViewById(R.id.clock7_imageView));
        setClockDegrees(ai7, 360 - degrees7, -1 * degrees7, leftL2);

        ArcImageView ai8 = (ArcImageView)((View) findViewById(R.id.clock8_imageView));
        setClockDegrees(ai8, degrees8, degrees8, rightL2);

        ArcImageView ai9 = (ArcImageView)((View) findViewById(R.id.clock9_imageView));
        setClockDegrees(ai9, 360 - degrees9, -1 * degrees9, leftL2);

        ArcImageView ai10 = (ArcImageView)((View) findViewById(R.id.clock10_imageView));
        setClockDegrees(ai10, degrees10, degrees10, rightL2);
    }

    /**
     * Draws one dial as three stacked layers: the side label, the circular face, and the pointer
     * rotated about its centre. It then passes the signed degree to the ArcImageView.
     */
    private void setClockDegrees(ArcImageView view, float indexDegree, float degree, Drawable labelDrawable) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.WHITE);

        Drawable circleDrawable = null;
        circleDrawable = ContextCompat.getDrawable(this, R.drawable.clock_circle_v2);

        Drawable indexDrawable = null;
        indexDrawable = ContextCompat.getDrawable(this, R.drawable.clock_index_v2);

        // RotateDrawable turns its child from fromDegrees (default 0) toward toDegrees in
        // proportion to level/10000, so level 10000 applies the full indexDegree; the relative
        // pivots put the pivot at the drawable's centre.
        RotateDrawable rotateDrawable = new RotateDrawable();
        rotateDrawable.setToDegrees(indexDegree);
        rotateDrawable.setPivotXRelative(true);
        rotateDrawable.setPivotYRelative(true);
        rotateDrawable.setDrawable(indexDrawable);
        rotateDrawable.setLevel(10000);

        // Layer order sets drawing order: the label is at the bottom, the face sits over it, and
        // the pointer is drawn last, on top.
        Drawable[] layers = {labelDrawable, circleDrawable, rotateDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        // Insets are left, top, right, bottom in pixels: the face is pulled in 1px on its sides
        // and bottom, and the pointer is raised 10px off the bottom edge.
        layerDrawable.setLayerInset(1, 1, 0, 1, 1);
        layerDrawable.setLayerInset(2, 0, 0, 0, 10);

        view.setImageDrawable(layerDrawable);
        view.setDegree(degree);
        view.setV2(true);
    }

    /**
     * Stops with a dialog when the device has no camera. Without camera permission it only
     * requests it, and the user must tap again after granting. With permission it opens a
     * three-choice dialog: shoot, pick from the gallery, or cancel. The results return to
     * onActivityResult under REQ_SHOT or REQ_SEL_PHOTO.
     */
    @SuppressLint("NewApi")
    private void initPhotoDialog(String custName) {
        PackageManager packageManager = this.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "無法使用此功能");
            return;
        }
        if (globalVariable.hasCameraPermission()) {

            final Dialog dialog = new Dialog(PaymentTrialStep2Activity.this, R.style.selectorDialog_v3);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_photo_dialog);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);

            // The dialog spans the screen width minus 40dp and wraps its content height.
            int width = CustUtil.getWitdth(PaymentTrialStep2Activity.this) - globalVariable.dpToPx(PaymentTrialStep2Activity.this, 40);
            int hight = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogWindow.setLayout(width, hight);

            FrameLayout btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
            FrameLayout btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancel = (FrameLayout) dialog.findViewById(R.id.cancel_button);

            btn1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The shot goes to a fixed file, and onActivityResult rebuilds the same path.
                    // An existing file is replaced by an empty one first; failures are only
                    // printed.
                    File out = new File(PaymentTrialStep2Activity.this.getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                    try {
                        if (out.exists()) {
                            out.delete();
                            out.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Uri uri = null;
                    // FileProvider needs this authority to match a provider the app declares for
                    // the package name plus ".fileprovider"; otherwise getUriForFile throws.
                    uri = FileProvider.getUriForFile(PaymentTrialStep2Activity.this, PaymentTrialStep2Activity.this.getPackageName() + ".fileprovider", out);

                    // EXTRA_OUTPUT makes the camera write the full image into the URI instead of
                    // returning a thumbnail in the result data.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);

                    // Read and write access to the URI is granted to every activity that can
                    // handle the capture intent, so whichever camera app opens can write the file.
                    List<ResolveInfo> resInfoList = PaymentTrialStep2Activity.this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        PaymentTrialStep2Activity.this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // The result arrives in onActivityResult under REQ_SHOT; imgIndex, set before
                    // the dialog opened, picks the slot.
                    startActivityForResult(intent, REQ_SHOT);
                }
            });

            // The gallery path needs storage access. Without it, the matching permission is
            // requested and the user must tap again after granting.
            btn2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    boolean hasExteralStoragePrm = globalVariable.hasStoragePermission();
                    if (hasExteralStoragePrm) {
                        Uri conUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                        // The picker opens only when at least one activity can handle the pick
                        // intent; with none, tapping does nothing.
                        int size = ApplyFormHelper.countIntentHandlers(Intent.ACTION_PICK, conUri, "image/*", getPackageManager(), 1);
                        if (size > 0) {
                            Intent photo_intent = ApplyFormHelper.buildPickIntent(Intent.ACTION_PICK, conUri, "image/*", "選取照片");
                            startActivityForResult(photo_intent, REQ_SEL_PHOTO);
                        }
                    } else {
                        String[] permissions;
                        // Android 13 (TIRAMISU) and later ask for READ_MEDIA_IMAGES; older
                        // versions ask for READ_EXTERNAL_STORAGE.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissions = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
                        } else {
                            permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
                        }
                        ActivityCompat.requestPermissions(PaymentTrialStep2Activity.this, permissions, REQUEST_SD);
                    }
                }
            });

            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                btn1.setVisibility(View.GONE);
            }
        } else {
            // Uses the platform requestPermissions; the grant result comes back under
            // REQUEST_CAMERA.
            String[] permissions = new String[] {Manifest.permission.CAMERA};
            this.requestPermissions(permissions, REQUEST_CAMERA);
        }
    }

    /**
     * Opens a date picker limited to the range from the last read date to today, tagged with the
     * method it serves. lastReadDate must be seven digits: a three-digit year, then month and day.
     * Example: "1120305" gives 112 + 1911 = 2023, month index 3 - 1 = 2 (March), and day 5.
     */
    private void showDatePicker(String str) {
        // toString throws when "lastReadDate" is missing, and parseInt throws when its digits are
        // not numeric.
        String lastReadDate = meterInfo.get("lastReadDate").toString();

        int year = Integer.parseInt(lastReadDate.substring(0, 3)) + 1911;
        int month = Integer.parseInt(lastReadDate.substring(3, 5)) - 1;
        int day = Integer.parseInt(lastReadDate.substring(5, 7));
        // Calendar.set leaves the time of day at the current time; only the date fields change.
        Calendar minDate = Calendar.getInstance();
        minDate.set(year, month, day);

        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.DAY_OF_MONTH, 7);
        // The picker opens on today's date.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(PaymentTrialStep2Activity.this, R.style.my_dialog_theme2, dateOnDateSetListener, mYear, mMonth, mDay);
        // The tag travels with the DatePicker to dateOnDateSetListener, which uses it to pick the
        // A or B label.
        dialog.getDatePicker().setTag(str);
        // Dates before the last reading cannot be chosen.
        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        // the latest selectable date is today
        dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        dialog.show();
        // Dialog buttons exist only once the dialog is shown, so their colours are set after
        // show().
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    /**
     * Request codes that tell a camera result from a gallery result in onActivityResult.
     */
    private static int REQ_SHOT = 100;
    private static int REQ_SEL_PHOTO = 1000;

    /**
     * Turns a camera or gallery result into base64 for slot imgIndex and shows it as that slot's
     * background. Camera shots are read from the fixed file and rotated per their EXIF tag;
     * gallery picks are copied to a file first and get no EXIF rotation. An over-limit image, or a
     * gallery image that decodes to size 0, is rejected with a toast and leaves the slot as it
     * was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that is not OK (the user cancelled) leaves the slot untouched.
        if (requestCode == REQ_SHOT) {
            if (resultCode != RESULT_OK) {
                //cancel
                return;
            }

            // Same path the camera intent received through FileProvider.
            picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
            File resizeTarget = new File(picFilePath);
            long size = resizeTarget.length() / 1024;
            // The image is decoded scaled to ivWidth by ivHeight, and the size check and base64
            // encoding use this decoded bitmap, not the file on disk.
            Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
            long length = InputValidator.getJpegSizeKb(bitmap);
            if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) {
                Toast toast = Toast.makeText(PaymentTrialStep2Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            try {
                // EXIF is read from the original file, since the decoded bitmap carries no
                // orientation tag. If reading throws, the bitmap stays unrotated and the catch
                // only prints.
                ExifInterface exif = new ExifInterface(resizeTarget.getPath());

                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                // Only the 90, 180 and 270 tags rotate; flips and other values leave the bitmap as
                // decoded.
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

                // The extension is the text after the last dot, e.g. "jpg" for the camera file. A
                // path with no dot makes the first substring throw, and the catch then leaves the
                // slot's previous extension in place.
                String picFileEx = picFilePath.substring(picFilePath.lastIndexOf("."));
                String sExt = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                if (imgIndex == 1) {
                    imgExtension1 = sExt;
                } else {
                    imgExtension2 = sExt;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Slot 1 or 2 gets the base64 and the preview; setPhotobg then swaps the camera icon
            // for a close icon in the same slot.
            if (imgIndex == 1) {//照片1
                imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                photo1_btn.setBackground(new BitmapDrawable(bitmap));
            } else {//照片2
                imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                photo2_btn.setBackground(new BitmapDrawable(bitmap));
            }
            setPhotobg();
            Toast toast = Toast.makeText(PaymentTrialStep2Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (requestCode == REQ_SEL_PHOTO) {
            // User cancel or unknown error
            if (resultCode != RESULT_OK) {
                return;
            }

            // A result without a data URI is ignored.
            Uri selectedImage = data.getData();
            if (selectedImage == null) {
                return;
            }
            // The picked URI is resolved to a File through UriTool, and the image is read from
            // that file's path.
            File target = UriTool.getFilesFromUris(PaymentTrialStep2Activity.this, new Uri[]{selectedImage}, true)[0];
            picFilePath = target.getPath();
            long size = new File(picFilePath).length() / 1024;
            Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
            long length = InputValidator.getJpegSizeKb(bitmap);
            // A size of 0 is taken as a failed decode, for example a non-image file, and the user
            // is asked to pick again.
            if (InputValidator.getJpegSizeKb(bitmap) == 0) {
                Toast toast = Toast.makeText(PaymentTrialStep2Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // Same upper limit as the camera branch.
            if (InputValidator.getJpegSizeKb(bitmap) > imageMaxSize) {
                Toast toast = Toast.makeText(PaymentTrialStep2Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // The extension comes from the resolved file's path, so it depends on how that file is
            // named.
            try {
                String picFileEx = picFilePath.substring(picFilePath.lastIndexOf("."));
                String sExt = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                if (imgIndex == 1) {
                    imgExtension1 = sExt;
                } else {
                    imgExtension2 = sExt;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Identical slot assignment to the camera branch, with no rotation step.
            if (imgIndex == 1) {//照片1
                imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                photo1_btn.setBackground(new BitmapDrawable(bitmap));
            } else {//照片2
                imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                photo2_btn.setBackground(new BitmapDrawable(bitmap));
            }
            setPhotobg();
            Toast toast = Toast.makeText(PaymentTrialStep2Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Finds the current slot's button, icon, label and close icon by resource name, then switches
     * the slot into its "has photo" look. The close icon's listener restores the empty look and
     * clears that slot's base64 and extension. A name with no matching id yields 0, and the later
     * calls on a null view would throw.
     */
    private void setPhotobg() {
        // view ids are named per image slot, e.g. photo1_btn / close2_image
        int photo_btn_id = getResources().getIdentifier(NameBuilder.build(ScreenSnippets.newStringBuilder("photo"), imgIndex, "_btn"), "id", getPackageName());
        // Resource names are built from a prefix, imgIndex and a suffix, looked up in the app's
        // own package.
        int photo_image_id = getResources().getIdentifier(NameBuilder.build(ScreenSnippets.newStringBuilder("photo"), imgIndex, "_image"), "id", getPackageName());
        int photo_text_id = getResources().getIdentifier(NameBuilder.build(ScreenSnippets.newStringBuilder("photo"), imgIndex, "_text"), "id", getPackageName());
        int close_image_id = getResources().getIdentifier(NameBuilder.build(ScreenSnippets.newStringBuilder("close"), imgIndex, "_image"), "id", getPackageName());

        // The views are final so the close listener below can capture the slot that was current
        // when it was attached.
        final LinearLayout photo_btn = (LinearLayout) findViewById(photo_btn_id);
        final ImageView photo_image = (ImageView) findViewById(photo_image_id);
        final ImageView close_image = (ImageView) findViewById(close_image_id);
        final TextView photo_text = (TextView) findViewById(photo_text_id);
        // INVISIBLE keeps the icon and label's space, so the button size does not change when a
        // photo is shown.
        photo_image.setVisibility(View.INVISIBLE);
        photo_text.setVisibility(View.INVISIBLE);
        close_image.setVisibility(View.VISIBLE);
        // The listener is attached on every call; the latest one replaces the earlier one on the
        // same close icon.
        close_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photo_image.setVisibility(View.VISIBLE);
                photo_text.setVisibility(View.VISIBLE);
                close_image.setVisibility(View.GONE);
                photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                // The slot is chosen from the captured button's id, not from imgIndex, so closing
                // slot 1 after imgIndex became 2 still clears slot 1.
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
     * Validates the chosen method and prepares step 3. A returns early and sends its data to the
     * server, navigating only from the reply. B stores its map in ExtendedDataHolder and C puts
     * its map into the bundle; both then fall through to the shared tail that starts
     * PaymentTrialStep3Activity.
     */
    public void toTrialStep3Fragment(String type) {
        Bundle bundle2 = new Bundle();
        // Any type other than "A", "B" or "C" skips every branch and opens step 3 with only the
        // shared extras.
        if ("A".equals(type)) {
            CheckBox methodA_checkbox = (CheckBox) findViewById(R.id.methodA_checkbox);
            // An unchecked box shows a dialog; execution then reaches the return after this block,
            // so nothing is sent.
            if (!methodA_checkbox.isChecked()) {
                globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "尚有說明事項未勾選");
            } else {

                // A "readingDate" extra from the previous step removes the need to pick a date,
                // and the extra is also what gets sent.
                if (!bundle.containsKey("readingDate") && methodA_date_textView.getText().toString().equals("")) {
                    globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "請選擇抄表日期");
                    return;
                }

                // meter04Num stays "" when the account has no meter04, and is sent that way.
                String meter01Num = "", meter04Num = "";

                // Same per-box rule as check_edit: an empty box adds "0", so partial input still
                // forms a five-digit number.
                if (ApplyFormHelper.isEmpty(clock1_editText, "")) {
                    meter01Num += "0";
                } else {
                    meter01Num += clock1_editText.getText().toString();
                }

                if (ApplyFormHelper.isEmpty(clock2_editText, "")) {
                    meter01Num += "0";
                } else {
                    meter01Num += clock2_editText.getText().toString();
                }

                if (ApplyFormHelper.isEmpty(clock3_editText, "")) {
                    meter01Num += "0";
                } else {
                    meter01Num += clock3_editText.getText().toString();
                }

                if (ApplyFormHelper.isEmpty(clock4_editText, "")) {
                    meter01Num += "0";
                } else {
                    meter01Num += clock4_editText.getText().toString();
                }

                if (ApplyFormHelper.isEmpty(clock5_editText, "")) {
                    meter01Num += "0";
                } else {
                    meter01Num += clock5_editText.getText().toString();
                }

                //檢查輸入度數
                int last01Num = Integer.parseInt(meterInfo.get("last01Num").toString());
                // The five digits are compared numerically with the last reading. Example:
                // last01Num 12000 and input "11999" fails with an error, while an equal value is
                // accepted.
                int inputMeter01Num = Integer.parseInt(meter01Num);
                if (last01Num > inputMeter01Num) {
                    globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "輸入電表指數小於上期抄表指數，請重新確認。");
                    return;
                }

                // The second index is built and checked only for accounts with a meter04.
                boolean hasMeter04 = ((boolean) meterInfo.get("hasMeter04"));
                if (hasMeter04) {
                    if (ApplyFormHelper.isEmpty(clock6_editText, "")) {
                        meter04Num += "0";
                    } else {
                        meter04Num += clock6_editText.getText().toString();
                    }
                    if (ApplyFormHelper.isEmpty(clock7_editText, "")) {
                        meter04Num += "0";
                    } else {
                        meter04Num += clock7_editText.getText().toString();
                    }

                    if (ApplyFormHelper.isEmpty(clock8_editText, "")) {
                        meter04Num += "0";
                    } else {
                        meter04Num += clock8_editText.getText().toString();
                    }

                    if (ApplyFormHelper.isEmpty(clock9_editText, "")) {
                        meter04Num += "0";
                    } else {
                        meter04Num += clock9_editText.getText().toString();
                    }

                    if (ApplyFormHelper.isEmpty(clock10_editText, "")) {
                        meter04Num += "0";
                    } else {
                        meter04Num += clock10_editText.getText().toString();
                    }

                    //檢查輸入度數
                    int last04Num = Integer.parseInt(meterInfo.get("last04Num").toString());
                    // Same rule for the second index: it may not be lower than "last04Num".
                    int inputMeter04Num = Integer.parseInt(meter04Num);
                    if (last04Num > inputMeter04Num) {
                        globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "輸入乏時計指數小於上期抄表指數，請重新確認。");
                        return;
                    }
                }

                HashMap<String, Object> paramA = new HashMap<String, Object>();
                paramA.put("customNo", customNo);
                // The phone number is read from encrypted preferences.
                paramA.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
                // The cast unboxes, so a missing "ami" key throws here.
                paramA.put("ami", (boolean) meterInfo.get("ami"));
                paramA.put("carrierNo", "");

                // Optional fields are copied from meterInfo through ApplyFormHelper.copyField.
                ApplyFormHelper.copyField(meterInfo, "employerId", paramA, "employerId");
                ApplyFormHelper.copyField(meterInfo, "countDay", paramA, "countDay");


                paramA.put("meter01Num", meter01Num);
                paramA.put("meter04Num", meter04Num);

                {
                    // needPayCert and custName come from the incoming extras; getString gives null
                    // for an absent key.
                    paramA.put("needPayCert", bundle.getString("needPayCert"));
                    paramA.put("custName", bundle.getString("custName"));
                    // The extra wins over the label, matching the check above.
                    paramA.put("readingDate",
                            bundle.containsKey("readingDate") ? bundle.getString("readingDate") :
                                    methodA_date_textView.getText().toString()
                    );
                }
                // Navigation for method A happens only in sendTpyeA1's success callback.
                sendTpyeA1(paramA);
            }
            // Stops method A here so the shared tail below does not also open step 3.
            return;
        } else if ("B".equals(type)) {
            CheckBox methodB_checkbox = (CheckBox) findViewById(R.id.methodB_checkbox);
            if (!methodB_checkbox.isChecked()) {
                globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "尚有說明事項未勾選");
                // Method B returns right away when its box is unchecked.
                return;
            } else {

                // Same readingDate rule as method A, with a photo-date label.
                if (!bundle.containsKey("readingDate") && methodB_date_textView.getText().toString().equals("")) {
                    globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "請選擇拍照日期");
                    return;
                }
                // With a meter04 both photo slots must be filled; otherwise only slot 1 is
                // required.
                boolean hasMeter04 = ((boolean) meterInfo.get("hasMeter04"));
                if (hasMeter04) {
                    if (imgBase64_1.equals("")) {
                        globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "照片不得為空");
                        return;
                    } else if (imgBase64_2.equals("")) {
                        globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "照片不得為空");
                        return;
                    }
                } else {
                    if (imgBase64_1.equals("")) {
                        globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "照片不得為空");
                        return;
                    }
                }
                // The fields required by the photo method are gathered into one map.
                HashMap<String, Object> paramB = new HashMap<String, Object>();
                paramB.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
                // The device's Android id is sent with the photo submission.
                paramB.put("deviceId", globalVariable.getAndroidId());
                paramB.put("customNo", customNo);
                ApplyFormHelper.copyField(meterInfo, "customName", paramB, "customName");
                ApplyFormHelper.copyField(meterInfo, "customAddr", paramB, "customAddr");
                ApplyFormHelper.copyField(meterInfo, "employerId", paramB, "employerId");



                // Applicant details are copied from the incoming extras unchanged; absent keys
                // become null.
                paramB.put("applyUserType", bundle.getString("applyUserType"));
                paramB.put("applyName", bundle.getString("applyName"));
                paramB.put("applyTel", bundle.getString("applyTel"));
                paramB.put("applyPhone", bundle.getString("applyPhone"));
                paramB.put("needPayCert", bundle.getString("needPayCert"));
                ApplyFormHelper.copyField(meterInfo, "countDay", paramB, "countDay");


                // Same readingDate precedence as method A.
                paramB.put("readingDate",
                        bundle.containsKey("readingDate") ? bundle.getString("readingDate") :
                                methodB_date_textView.getText().toString()
                );
                // Slot 2 is sent even when empty, as "" for both image and extension.
                paramB.put("image1", imgBase64_1);
                paramB.put("imageExt1", imgExtension1);
                paramB.put("image2", imgBase64_2);
                paramB.put("imageExt2", imgExtension2);

                // The map holding the base64 images goes into ExtendedDataHolder under "TpyeB"
                // instead of the Intent bundle; method B then continues to the shared tail.
                ExtendedDataHolder.getInstance(this).putExtra("TpyeB", paramB);
            }
        } else if ("C".equals(type)) {
            // The label is written only by showDaysDialog's OK button, after dayKey/dayCode are
            // built and choosedDay is in range, so a non-empty label means the dayCode lookup
            // below is safe.
            if (date_textView.getText().toString().equals("")) {
                globalVariable.showSimpleErrorDialog(PaymentTrialStep2Activity.this, "請選擇日期");
                return;
            }
            // Same identity and applicant fields as method B, without photos or a reading date.
            HashMap<String, Object> paramC = new HashMap<String, Object>();
            paramC.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            paramC.put("deviceId", globalVariable.getAndroidId());
            paramC.put("customNo", customNo);
            ApplyFormHelper.copyField(meterInfo, "customName", paramC, "customName");
            ApplyFormHelper.copyField(meterInfo, "customAddr", paramC, "customAddr");
            ApplyFormHelper.copyField(meterInfo, "employerId", paramC, "employerId");


            paramC.put("applyUserType", bundle.getString("applyUserType"));
            paramC.put("applyName", bundle.getString("applyName"));
            paramC.put("applyTel", bundle.getString("applyTel"));
            paramC.put("applyPhone", bundle.getString("applyPhone"));
            paramC.put("needPayCert", bundle.getString("needPayCert"));
            ApplyFormHelper.copyField(meterInfo, "countDay", paramC, "countDay");

            // Sends the id aligned with the label the user confirmed.
            paramC.put("reserveReadingDate", dayCode[choosedDay]);
            RadioButton rb_morning = (RadioButton) findViewById(R.id.rb_morning);
            boolean rb_morning_b = rb_morning.isChecked();
            // "1" for the morning button and "2" for any other choice.
            paramC.put("reserveReadingTime", rb_morning_b ? "1" : "2");

            // Only method C puts its map into the bundle as "params".
            bundle2.putSerializable("params", paramC);
        }

        // putAll runs after these two puts, so an incoming extra named "customNo" or "type"
        // replaces them. meterInfo is put last and always carries this screen's map.
        bundle2.putString("customNo", customNo);
        bundle2.putString("type", type);
        bundle2.putAll(bundle);
        bundle2.putSerializable("meterInfo", meterInfo);

        // Step 3 is pushed on top of this activity, which keeps running underneath, so the back
        // button returns here.
        Intent intent = new Intent(PaymentTrialStep2Activity.this, PaymentTrialStep3Activity.class);
        intent.putExtras(bundle2);
        startActivity(intent);

    }

    /**
     * Opens step 3 for method A after a successful server reply, with the reply as "ret" and the
     * sent map as "params".
     */
    public void toTrialStep3Fragment(HashMap<String, Object> ret, HashMap<String, Object> params) {
        Bundle bundle2 = new Bundle();
        bundle2.putString("customNo", customNo);
        bundle2.putString("type", "A");
        // As in the other overload, incoming extras override customNo and type, while ret and
        // params are added afterwards and always come from this call.
        bundle2.putAll(bundle);
        bundle2.putSerializable("meterInfo", meterInfo);
        bundle2.putSerializable("ret", ret);
        bundle2.putSerializable("params", params);
        Intent intent = new Intent(PaymentTrialStep2Activity.this, PaymentTrialStep3Activity.class);
        intent.putExtras(bundle2);
        startActivity(intent);
    }

    /**
     * Routes every registered click by view id. The three method buttons restyle all three buttons
     * and show just the matching zone; the next buttons submit their method; the photo buttons set
     * the target slot first.
     */
    @Override
    public void onClick(View v) {
        // 10dp converted to pixels, applied to all three method icons whenever any method button
        // is clicked.
        int padding = ImageTool.dip2px(PaymentTrialStep2Activity.this, 10);
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.info_btn:
                Intent intent = new Intent(PaymentTrialStep2Activity.this, PaymentTrialTeachMenuV2Activity.class);
                startActivity(intent);
                break;

            case R.id.methodA_date_btn:
                showDatePicker("A");
                break;

            case R.id.methodB_date_btn:
                showDatePicker("B");
                break;

            // The chosen method's icon turns green and the other two turn white, so exactly one
            // looks selected; setData's performClick also passes through here.
            case R.id.picker_btn: {
                picker_imageView.setBackgroundResource(R.drawable.apply_green_circle);
                picker_text.setTextColor(getResources().getColor(R.color.text_greenBlue));

                picker2_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker2_text.setTextColor(getResources().getColor(R.color.text_dark));

                picker3_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker3_text.setTextColor(getResources().getColor(R.color.text_dark));

                // Padding is reapplied to all three icons, which may be needed because setting a
                // background drawable can change a view's padding.
                picker_imageView.setPadding(padding, padding, padding, padding);
                picker2_imageView.setPadding(padding, padding, padding, padding);
                picker3_imageView.setPadding(padding, padding, padding, padding);

                // Only method A's zone stays visible; each method branch hides the other two
                // zones.
                methodA_zone.setVisibility(View.VISIBLE);
                methodB_zone.setVisibility(View.GONE);
                methodC_zone.setVisibility(View.GONE);
                break;
            }
            case R.id.picker_btn2: {
                picker2_imageView.setBackgroundResource(R.drawable.apply_green_circle);
                picker2_text.setTextColor(getResources().getColor(R.color.text_greenBlue));

                picker_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker_text.setTextColor(getResources().getColor(R.color.text_dark));

                picker3_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker3_text.setTextColor(getResources().getColor(R.color.text_dark));

                picker_imageView.setPadding(padding, padding, padding, padding);
                picker2_imageView.setPadding(padding, padding, padding, padding);
                picker3_imageView.setPadding(padding, padding, padding, padding);

                methodA_zone.setVisibility(View.GONE);
                methodB_zone.setVisibility(View.VISIBLE);
                methodC_zone.setVisibility(View.GONE);
                break;
            }
            case R.id.picker_btn3: {
                picker3_imageView.setBackgroundResource(R.drawable.apply_green_circle);
                picker3_text.setTextColor(getResources().getColor(R.color.text_greenBlue));

                picker_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker_text.setTextColor(getResources().getColor(R.color.text_dark));

                picker2_imageView.setBackgroundResource(R.drawable.apply_white_circle);
                picker2_text.setTextColor(getResources().getColor(R.color.text_dark));

                picker_imageView.setPadding(padding, padding, padding, padding);
                picker2_imageView.setPadding(padding, padding, padding, padding);
                picker3_imageView.setPadding(padding, padding, padding, padding);

                methodA_zone.setVisibility(View.GONE);
                methodC_zone.setVisibility(View.VISIBLE);
                methodB_zone.setVisibility(View.GONE);
                break;
            }
            // The next buttons pass the method letter that toTrialStep3Fragment branches on.
            case R.id.next_btn1: {

                toTrialStep3Fragment("A");
                break;
            }

            case R.id.next_btn2: {
                toTrialStep3Fragment("B");
                break;
            }
            case R.id.next_btn3: {
                toTrialStep3Fragment("C");
                break;
            }
            // imgIndex must be set before the dialog opens, because onActivityResult and
            // setPhotobg read it when the photo comes back.
            case R.id.photo1_btn:
                imgIndex = 1;
                initPhotoDialog("");
                break;

            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog("");
                break;
            // Opens the work-day wheel; its OK button writes the label that method C requires.
            case R.id.date_btn:
                showDaysDialog();
                break;
        }
    }
}
