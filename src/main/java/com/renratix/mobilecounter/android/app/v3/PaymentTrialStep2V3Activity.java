/*
 * Drives the second step of a trial billing calculation, where the user supplies a meter reading
 * in one of three ways and then moves to PaymentTrialStep3V3Activity. Meter data arrives as a
 * HashMap in the launching intent's extras. It decides which of the three method zones can be
 * picked, whether the second five-dial meter and second photo slot appear, and which notices are
 * shown. Method A turns ten single-character clock fields into two five-character readings,
 * redraws dial pictures on each edit and posts the readings to the server before moving on; method
 * B collects one or two photos from the camera or gallery as base64 text; method C sends a chosen
 * day and time slot. Shared fields such as photoIndex, selectedDayIndex and the image strings
 * carry state between click handlers, dialogs and onActivityResult, so a slot or day must be
 * chosen before its result arrives.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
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
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.ArcImageView;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Acts as its own click listener for every button wired in initViews and as the shared TextWatcher
 * for all ten clock fields, so onClick dispatches by view id and afterTextChanged by which field's
 * text changed.
 */
public class PaymentTrialStep2V3Activity extends BaseActivity implements View.OnClickListener, TextWatcher {

    public static final String tag = "PaymentTrialStep2V3Activity";

    public ImageView backButton;
    public ImageView infoButton;

    public LinearLayout picker1Button;
    public ImageView picker1Image;
    public TextView picker1Text;

    public LinearLayout picker2Button;
    public ImageView picker2Image;
    public TextView picker2Text;

    public LinearLayout picker3Button;
    public ImageView picker3Image;
    public TextView picker3Text;

    public LinearLayout next1Button;
    public LinearLayout next2Button;
    public LinearLayout next3Button;

    public LinearLayout methodAZone;
    public LinearLayout methodBZone;
    public LinearLayout methodCZone;

    public LinearLayout meter04Zone;
    public LinearLayout content21Zone;

    public EditText clock1EditText;
    public EditText clock2EditText;
    public EditText clock3EditText;
    public EditText clock4EditText;
    public EditText clock5EditText;
    public EditText clock6EditText;
    public EditText clock7EditText;
    public EditText clock8EditText;
    public EditText clock9EditText;
    public EditText clock10EditText;

    public LinearLayout dateButton;
    public TextView dateText;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, camera
     * and gallery respectively; both are static and not final, so a change made through any
     * instance is seen by all of them.
     */
    public static int cameraRequestCode = 100;
    public static int galleryRequestCode = 1000;

    public LinearLayout photo1Button;
    public LinearLayout photo2Button;

    public LinearLayout methodADateButton;
    public LinearLayout methodBDateButton;
    public TextView methodADateText;
    public TextView methodBDateText;

    public GlobalVariable globalVariable;

    /**
     * customNo comes from the extras; reading1 and reading2 are rebuilt by updateClocks from
     * fields 1 to 5 and 6 to 10, while submitMethod builds its own copies from the fields.
     */
    public String customNo;
    public String reading1 = "";
    public String reading2 = "";
    /**
     * Incoming intent extras; submitMethod and goToStep3WithResult read readingDate, needPayCert
     * and applicant fields from them and copy all of them into step 3's bundle, so they must be
     * non-null by the time a next button is pressed.
     */
    public Bundle extras;

    public Dialog loadingDialog;

    /**
     * Slot, 1 or 2, that the next camera or gallery result fills; the photo buttons set it before
     * showPhotoDialog, and onActivityResult and setupPhotoSlot read it.
     */
    public int photoIndex = 1;
    /**
     * Path of the file the last result was decoded from; the text after its final dot becomes the
     * stored extension.
     */
    public String imagePath = "";
    public String tempText = "";

    /**
     * Bounds handed to ImageTool.getBitmapByViewSize when decoding a captured or picked image.
     */
    public int maxImageWidth = 1000;
    public int maxImageHeight = 1000;
    /**
     * Compared with InputValidator.getJpegSizeKb, so this is a limit in kilobytes on the
     * re-encoded bitmap, not on the source file.
     */
    public long maxUploadSize = 1000;

    /**
     * Base64 text of each photo slot, with the slot's extension kept without the dot; an empty
     * string means the slot holds no photo, which submitMethod B rejects and the close icon
     * restores.
     */
    public String image1Data = "";
    public String image2Data = "";
    public String image1Ext = "";
    public String image2Ext = "";

    public TextView customNoText;
    public TextView last01NumText;
    public TextView last04NumText;
    public TextView lastReadDateText;
    public TextView lastKwhText;
    public TextView prepaidText;

    /**
     * Meter data from the extras; later code reads keys such as lastReadDate, hasMeter04,
     * meterNumberList, workDayList and the canTrialBy flags with direct casts and toString, so a
     * missing key throws.
     */
    public HashMap meterInfo = new HashMap();
    /**
     * Parallel arrays built by showDayPicker: dayTexts labels the picker rows and dayIds at the
     * same index is sent as reserveReadingDate; selectedDayIndex keeps the last confirmed row
     * between openings.
     */
    public String[] dayTexts;
    public String[] dayIds;
    public int selectedDayIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_step2_v3);

        // Null when the activity is started without extras, in which case initViews skips binding
        // the meter data.
        extras = getIntent().getExtras();

        initViews();

    }

    // 初始化元件
    private void initViews() {

        // 透過globalVariable創建一個加載進度條視窗
        globalVariable = (GlobalVariable) getApplicationContext();
        // createProgressDialog receives the current loadingDialog field, still null on this first
        // call; the returned dialog is shown and dismissed around the trial API call.
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        // 等待父容器測量完成
        rootLayout.post(() -> {
            // 父容器完成布局後，設置時鐘圖示尺寸
            for (int i = 1; i <= 10; i++) {
                String viewTag = "clock" + i + "_imageView";
                ImageView imageView = rootLayout.findViewWithTag(viewTag);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Each clock icon is square, with side (screenWidth - 50dp) / 4. This runs
                // inside post() so it happens after layout, and it assumes every tag
                // clock1_imageView to clock10_imageView exists; a missing tag makes imageView null
                // and throws.
                layoutParams.width = layoutParams.height = (globalVariable.screenWidth - globalVariable.dpToPx(this, 50f)) / 4;
                imageView.setLayoutParams(layoutParams);
            }
        });

        // Summary text views that bindMeterInfo fills from meterInfo.
        customNoText = (TextView) findViewById(R.id.content_text1);
        last01NumText = (TextView) findViewById(R.id.content_text2);
        last04NumText = (TextView) findViewById(R.id.content_text21);
        lastReadDateText = (TextView) findViewById(R.id.content_text3);
        lastKwhText = (TextView) findViewById(R.id.content_text4);
        prepaidText = (TextView) findViewById(R.id.content_text5);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        picker1Button = (LinearLayout) findViewById(R.id.picker_btn);
        picker1Button.setOnClickListener(this);
        picker1Image = (ImageView) findViewById(R.id.picker_imageView);
        picker1Text = (TextView) findViewById(R.id.picker_text);

        picker2Button = (LinearLayout) findViewById(R.id.picker_btn2);
        picker2Button.setOnClickListener(this);
        picker2Image = (ImageView) findViewById(R.id.picker2_imageView);
        picker2Text = (TextView) findViewById(R.id.picker2_text);

        picker3Button = (LinearLayout) findViewById(R.id.picker_btn3);
        picker3Button.setOnClickListener(this);
        picker3Image = (ImageView) findViewById(R.id.picker3_imageView);
        picker3Text = (TextView) findViewById(R.id.picker3_text);

        next1Button = (LinearLayout) findViewById(R.id.next_btn1);
        next1Button.setOnClickListener(this);

        next2Button = (LinearLayout) findViewById(R.id.next_btn2);
        next2Button.setOnClickListener(this);

        next3Button = (LinearLayout) findViewById(R.id.next_btn3);
        next3Button.setOnClickListener(this);

        dateButton = (LinearLayout) findViewById(R.id.date_btn);
        dateButton.setOnClickListener(this);

        // All three method zones start hidden; only a picker button click, or the automatic click
        // in bindMeterInfo, reveals one.
        methodAZone = (LinearLayout) findViewById(R.id.methodA_zone);
        methodBZone = (LinearLayout) findViewById(R.id.methodB_zone);
        methodCZone = (LinearLayout) findViewById(R.id.methodC_zone);
        methodAZone.setVisibility(View.GONE);
        methodCZone.setVisibility(View.GONE);
        methodBZone.setVisibility(View.GONE);

        // Zones for the second meter's reading input and its previous value, shown only when
        // meterInfo has hasMeter04 set.
        meter04Zone = (LinearLayout) findViewById(R.id.meter04_zone);
        content21Zone = (LinearLayout) findViewById(R.id.content_text21_zone);

        // Every clock field shares this activity as TextWatcher, so afterTextChanged moves focus
        // forward and redraws all dials after any edit.
        clock1EditText = (EditText) findViewById(R.id.clock1_editText);
        clock1EditText.addTextChangedListener(this);

        clock2EditText = (EditText) findViewById(R.id.clock2_editText);
        clock2EditText.addTextChangedListener(this);

        clock3EditText = (EditText) findViewById(R.id.clock3_editText);
        clock3EditText.addTextChangedListener(this);

        clock4EditText = (EditText) findViewById(R.id.clock4_editText);
        clock4EditText.addTextChangedListener(this);

        clock5EditText = (EditText) findViewById(R.id.clock5_editText);
        clock5EditText.addTextChangedListener(this);

        clock6EditText = (EditText) findViewById(R.id.clock6_editText);
        clock6EditText.addTextChangedListener(this);

        clock7EditText = (EditText) findViewById(R.id.clock7_editText);
        clock7EditText.addTextChangedListener(this);

        clock8EditText = (EditText) findViewById(R.id.clock8_editText);
        clock8EditText.addTextChangedListener(this);

        clock9EditText = (EditText) findViewById(R.id.clock9_editText);
        clock9EditText.addTextChangedListener(this);

        clock10EditText = (EditText) findViewById(R.id.clock10_editText);
        clock10EditText.addTextChangedListener(this);

        // The photo buttons set photoIndex before opening the photo dialog, so the returned image
        // lands in the matching slot.
        photo1Button = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1Button.setOnClickListener(this);

        photo2Button = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2Button.setOnClickListener(this);

        // Both date buttons open the same date picker, tagged A or B so the chosen date is written
        // to the matching text view.
        methodADateButton = (LinearLayout) findViewById(R.id.methodA_date_btn);
        methodADateButton.setOnClickListener(this);
        methodBDateButton = (LinearLayout) findViewById(R.id.methodB_date_btn);
        methodBDateButton.setOnClickListener(this);

        methodADateText = (TextView) findViewById(R.id.methodA_date_textView);
        methodBDateText = (TextView) findViewById(R.id.methodB_date_textView);

        dateText = (TextView) findViewById(R.id.date_textView);

        // Meter data is read and bound only with extras present; without them meterInfo stays an
        // empty map and later lookups such as lastReadDate or meterNumberList fail.
        if (extras != null) {
            for (String key : extras.keySet()) {
                Objects.toString(extras.get(key));
            }

            customNo = extras.getString("customNo");
            // The cast assumes the sender stored a HashMap under the key meterInfo.
            meterInfo = (HashMap) extras.getSerializable("meterInfo");

            bindMeterInfo();
        }

        LinearLayout otherIndexButton = (LinearLayout) findViewById(R.id.otherIndex_btn);
        // Opens a table built from meterInfo's meterNumberList, one row per meter after a header
        // row.
        otherIndexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList meterNumberList = (ArrayList) meterInfo.get("meterNumberList");
                showMeterIndexDialog(meterNumberList);
            }
        });

    }

    /**
     * Switches the current slot from its empty placeholder to the filled state and wires its close
     * icon to undo that. View ids are resolved by name from photoIndex, so photoIndex 2 looks up
     * photo2_btn, photo2_image, photo2_text and close2_image; each name must exist in the layout
     * or findViewById returns null and the following calls throw. It must run after the slot's
     * image data and background are set, as onActivityResult does.
     */
    private void setupPhotoSlot() {

        int photoButtonId = getResources().getIdentifier("photo" + photoIndex + "_btn", "id", getPackageName());
        int photoImageId = getResources().getIdentifier("photo" + photoIndex + "_image", "id", getPackageName());
        int photoTextId = getResources().getIdentifier("photo" + photoIndex + "_text", "id", getPackageName());
        int closeImageId = getResources().getIdentifier("close" + photoIndex + "_image", "id", getPackageName());

        LinearLayout photoButton = (LinearLayout) findViewById(photoButtonId);
        ImageView photoImage = (ImageView) findViewById(photoImageId);
        ImageView closeImage = (ImageView) findViewById(closeImageId);
        TextView photoText = (TextView) findViewById(photoTextId);

        // The placeholder icon and label are hidden but keep their space, and the close icon
        // appears over the photo background.
        photoImage.setVisibility(View.INVISIBLE);
        photoText.setVisibility(View.INVISIBLE);
        closeImage.setVisibility(View.VISIBLE);

        // A new listener is attached each time a photo is set and replaces the earlier one, since
        // a view holds one click listener; the captured views belong to the slot active at this
        // call.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                photoImage.setVisibility(View.VISIBLE);
                photoText.setVisibility(View.VISIBLE);
                // GONE here, unlike the INVISIBLE used when a photo is set, so the emptied slot's
                // close icon gives up its space.
                closeImage.setVisibility(View.GONE);
                photoButton.setBackgroundResource(R.drawable.icon_apply_camera_bg);

                // The slot is chosen by the button's id rather than photoIndex, because photoIndex
                // may point at the other slot by the time the close icon is tapped.
                switch (photoButton.getId()) {
                    case R.id.photo1_btn:
                        image1Data = "";
                        image1Ext = "";
                        break;
                    case R.id.photo2_btn:
                        image2Data = "";
                        image2Ext = "";
                        break;
                }

            }
        });

    }

    /**
     * Formats the picked date as a seven-character ROC date: 5 March 2024 arrives as year 2024,
     * month 2, day 5 and becomes 113, 03 and 05, giving 1130305. Method A and B pickers share this
     * listener, and the tag that showDatePicker set on the DatePicker decides which text view is
     * written.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // 轉為民國年
            year -= 1911;
            // DatePicker months are zero-based, so 1 is added before padding to two digits.
            month += 1;
            String sMonth = month < 10 ? "0" + month : month + "";
            String sDay = day < 10 ? "0" + day : day + "";

            // Any tag other than A, including none, writes the method B date.
            if ("A".equals(view.getTag())) {
                methodADateText.setText(new StringBuilder().append(year).append(sMonth).append(sDay));
            } else {
                methodBDateText.setText(new StringBuilder().append(year).append(sMonth).append(sDay));
            }
        }
    };

    /**
     * Opens a date picker limited to dates from the last meter reading up to today, starting on
     * today. lastReadDate is expected as seven digits in the same ROC year, month and day form
     * that dateSetListener writes: 1130215 gives year 113 + 1911 = 2024, month 02 - 1 = 1
     * (February in Calendar's zero-based months) and day 15. A shorter or non-numeric value makes
     * substring or parseInt throw.
     */
    private void showDatePicker(String tag) {
        String lastReadDate = meterInfo.get("lastReadDate").toString();
        // 民國年轉為西元年
        int year = Integer.parseInt(lastReadDate.substring(0, 3)) + 1911;
        int month = Integer.parseInt(lastReadDate.substring(3, 5)) - 1;
        int day = Integer.parseInt(lastReadDate.substring(5, 7));

        Calendar minCal = Calendar.getInstance();
        // Only year, month and day are set, so the minimum keeps the current time of day taken
        // from getInstance.
        minCal.set(year, month, day);

        Calendar afterCal = Calendar.getInstance();
        afterCal.add(Calendar.DAY_OF_MONTH, 7);

        Calendar todayCal = Calendar.getInstance();
        year = todayCal.get(Calendar.YEAR);
        month = todayCal.get(Calendar.MONTH);
        day = todayCal.get(Calendar.DAY_OF_MONTH);

        // The picker opens on today's date, which is also its maximum.
        DatePickerDialog dialog = new DatePickerDialog(this, R.style.my_dialog_theme2, dateSetListener, year, month, day);
        // The tag travels on the DatePicker view and comes back through dateSetListener's view
        // argument.
        dialog.getDatePicker().setTag(tag);
        dialog.getDatePicker().setMinDate(minCal.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(todayCal.getTimeInMillis());
        dialog.show();
        // getButton only returns the buttons once show() has built the dialog, so the text colours
        // are applied afterwards.
        Button cnacelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        cnacelButton.setTextColor(Color.BLACK);
        ok.setTextColor(Color.BLACK);
    }

    /**
     * Static accessors that read or write fields of a given instance; the day picker's OK handler
     * uses getDateText to show the chosen day, and the image setters write the same fields
     * onActivityResult fills.
     */
    public static TextView getDateText(PaymentTrialStep2V3Activity paymentTrialStep2Activity) {
        return paymentTrialStep2Activity.dateText;
    }

    public static String[] getDayTexts(PaymentTrialStep2V3Activity paymentTrialStep2Activity) {
        return paymentTrialStep2Activity.dayTexts;
    }

    public static HashMap getMeterInfo(PaymentTrialStep2V3Activity paymentTrialStep2Activity) {
        return paymentTrialStep2Activity.meterInfo;
    }

    public static void setImage1Data(PaymentTrialStep2V3Activity paymentTrialStep2Activity, String s) {
        paymentTrialStep2Activity.image1Data = s;
    }

    public static void setImage2Data(PaymentTrialStep2V3Activity paymentTrialStep2Activity, String s) {
        paymentTrialStep2Activity.image2Data = s;
    }

    public static void setImage1Ext(PaymentTrialStep2V3Activity paymentTrialStep2Activity, String s) {
        paymentTrialStep2Activity.image1Ext = s;
    }

    public static void setImage2Ext(PaymentTrialStep2V3Activity paymentTrialStep2Activity, String s) {
        paymentTrialStep2Activity.image2Ext = s;
    }

    /**
     * Static getters for the request codes and the log tag; submitTrialData's error path calls
     * getTag.
     */
    public static int getGalleryRequestCode() {
        return galleryRequestCode;
    }

    public static int getCameraRequestCode() {
        return cameraRequestCode;
    }

    public static String getTag() {
        return tag;
    }

    /**
     * Lets the user take a photo or pick one from the gallery for the slot in photoIndex. The
     * dialog only opens when the device has a camera and camera permission is held; without the
     * permission, CAMERA is requested with request code 1 instead, and without a camera an error
     * dialog says the function cannot be used.
     */
    public final void showPhotoDialog(String type) {

        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (globalVariable.hasCameraPermission()) {

                // Not cancelable, so only the cancel button or choosing an option closes it.
                final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.layout_photo_dialog_v3);

                Window window = dialog.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);

                // Dialog width is the display width minus 40 dp; -2 is
                // ViewGroup.LayoutParams.WRAP_CONTENT for the height.
                int width = GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40F);
                window.setLayout(width, -2);

                FrameLayout photoButton1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
                FrameLayout photoButton2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
                FrameLayout closeButton = (FrameLayout) dialog.findViewById(R.id.cancel_button);

                photoButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // 取完需要覆蓋路徑 否則下次取的還是上次的
                        File file = new File(getFilesDir().getAbsolutePath(), "image_upload.jpg");
                        Uri photoURI;

                        // Only an existing file is deleted and recreated empty; a failure is
                        // printed and the capture still starts.
                        try {
                            if (file.exists()) {
                                file.delete();
                                file.createNewFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The FileProvider authority is the package name plus .fileprovider, which
                        // has to match the provider declared for this app; the URI points at the
                        // fixed file onActivityResult later reads.
                        photoURI = FileProvider.getUriForFile(PaymentTrialStep2V3Activity.this,
                                PaymentTrialStep2V3Activity.this.getPackageName() + ".fileprovider", file);

                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                        // Write and read access to the URI is granted to each activity that can
                        // handle the capture intent, so whichever camera app runs can write into
                        // this app's files directory.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // The result comes back to onActivityResult under cameraRequestCode, and
                        // the image is read from the file, not from the returned intent.
                        startActivityForResult(takePictureIntent, cameraRequestCode);

                    }
                });

                photoButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The gallery needs storage permission; without it the permission is
                        // requested with request code 2 and no picker opens on this tap.
                        if (globalVariable.hasStoragePermission()) {
                            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            PackageManager packageManager = getPackageManager();
                            Intent intent = new Intent(Intent.ACTION_PICK, uri);
                            intent.setType("image/*");
                            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 1);

                            // The chooser only opens when at least one app can handle the pick;
                            // otherwise the tap ends with the dialog closed and nothing else.
                            if (resolveInfos.size() > 0) {
                                intent = new Intent(Intent.ACTION_PICK, uri);
                                intent.setType("image/*");

                                Intent chooserIntent = Intent.createChooser(intent, "選取照片");
                                startActivityForResult(chooserIntent, galleryRequestCode);
                            }
                        } else {
                            // 檢查權限狀態
                            String sdCardPermissions = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                            ActivityCompat.requestPermissions(PaymentTrialStep2V3Activity.this, new String[]{sdCardPermissions}, 2);
                        }
                    }
                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    photoButton1.setVisibility(View.GONE);
                }

            } else {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        } else {
            // On a device without a camera neither the camera nor the gallery option is offered.
            globalVariable.showSimpleErrorDialog(this, "無法使用此功能");
        }

    }

    /**
     * Posts the method A readings to applyCase/trialDataByInput with the stored access token,
     * showing the loading dialog until a callback runs. A code of 1 sends the whole response and
     * the submitted params to step 3; any other code shows the server's message. A missing or
     * non-integer code, or a missing message, throws inside the try and shows the generic error
     * title instead.
     */
    public final void submitTrialData(HashMap params) {

        loadingDialog.show();

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "applyCase/trialDataByInput", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map ret) {

                        try {

                            // Casting the code to int unboxes an Integer, so an absent key or
                            // another number type throws and reaches the catch.
                            if ((int) ret.get("code") == 1) {

                                HashMap hashMap = new HashMap();

                                // The response is passed on as a HashMap; any other Map type fails
                                // this cast and also reaches the catch.
                                hashMap = (HashMap) ret;

                                goToStep3WithResult(hashMap, params);

                            } else {

                                globalVariable.showSimpleErrorDialog(PaymentTrialStep2V3Activity.this, ret.get("message").toString());

                            }

                        } catch (Exception e) {
                            PaymentTrialStep2V3Activity.getTag();
                            Log.getStackTraceString(e);

                            globalVariable.showSimpleErrorDialog(PaymentTrialStep2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        // Runs after either branch and after the catch, so the loading dialog
                        // closes however the response was handled.
                        loadingDialog.dismiss();

                    }

                    @Override
                    public void loginTimeOut(Map ret) {
                        // On a login timeout only the loading dialog is closed; no dialog is shown
                        // here.
                        loadingDialog.dismiss();
                    }
                });

    }

    /**
     * Rebuilds the two five-character readings from the clock fields and redraws all ten dials.
     * Empty fields count as 0, so each reading has at least five characters and the substrings
     * below stay in range, but a non-digit character makes parseInt throw. Each dial angle is 360
     * times the digits from its position to the end, divided by the matching power of ten,
     * computed in int before being stored as float.
     */
    private void updateClocks() {

        if (!clock1EditText.getText().toString().matches("") &&
                !clock2EditText.getText().toString().matches("") &&
                !clock3EditText.getText().toString().matches("") &&
                !clock4EditText.getText().toString().matches("") &&
                !clock5EditText.getText().toString().matches("")) {

        }
        if (!clock6EditText.getText().toString().matches("") &&
                !clock7EditText.getText().toString().matches("") &&
                !clock8EditText.getText().toString().matches("") &&
                !clock9EditText.getText().toString().matches("") &&
                !clock10EditText.getText().toString().matches("")) {

        }

        // Empty fields become 0, so partial input still gives a full reading; fields 1, 2, empty,
        // empty, 5 give 12005.
        String rad1 = clock1EditText.getText().toString().equals("") ? "0" : clock1EditText.getText().toString();
        String rad2 = clock2EditText.getText().toString().equals("") ? "0" : clock2EditText.getText().toString();
        String rad3 = clock3EditText.getText().toString().equals("") ? "0" : clock3EditText.getText().toString();
        String rad4 = clock4EditText.getText().toString().equals("") ? "0" : clock4EditText.getText().toString();
        String rad5 = clock5EditText.getText().toString().equals("") ? "0" : clock5EditText.getText().toString();
        reading1 = rad1 + rad2 + rad3 + rad4 + rad5;

        int reading = Integer.parseInt(reading1);
        // For reading 12345: r1 = 360 * 12345 / 100000 = 44, r2 = 360 * 2345 / 10000 = 84, r3 =
        // 360 * 345 / 1000 = 124, r4 = 360 * 45 / 100 = 162 and r5 = 360 * 5 / 10 = 180, so each
        // dial also moves with the digits to its right.
        float r1 = (360 * reading / 100000);
        float r2 = (360 * Integer.parseInt(reading1.substring(1, 5)) / 10000);
        float r3 = (360 * Integer.parseInt(reading1.substring(2, 5)) / 1000);
        float r4 = (360 * Integer.parseInt(reading1.substring(3, 5)) / 100);
        float r5 = (360 * Integer.parseInt(reading1.substring(4, 5)) / 10);

        Drawable left1 = ContextCompat.getDrawable(PaymentTrialStep2V3Activity.this, R.drawable.clock_label_left);
        Drawable right1 = ContextCompat.getDrawable(PaymentTrialStep2V3Activity.this, R.drawable.clock_label_right);
        // Dials 1, 3 and 5 take the angle and the right label; dials 2 and 4 take 360 minus the
        // angle as pointer rotation and its negative as the view degree, with the left label, so
        // neighbouring dials turn in opposite directions.
        drawClock((ArcImageView) findViewById(R.id.clock1_imageView), r1, r1, right1);
        drawClock((ArcImageView) findViewById(R.id.clock2_imageView), 360 - r2, -1 * r2, left1);
        drawClock((ArcImageView) findViewById(R.id.clock3_imageView), r3, r3, right1);
        drawClock((ArcImageView) findViewById(R.id.clock4_imageView), 360 - r4, -1 * r4, left1);
        drawClock((ArcImageView) findViewById(R.id.clock5_imageView), r5, r5, right1);

        // The second meter's fields are processed the same way even when its zone is hidden; with
        // all five empty the reading is 00000 and every angle is 0.
        String rad6 = clock6EditText.getText().toString().equals("") ? "0" : clock6EditText.getText().toString();
        String rad7 = clock7EditText.getText().toString().equals("") ? "0" : clock7EditText.getText().toString();
        String rad8 = clock8EditText.getText().toString().equals("") ? "0" : clock8EditText.getText().toString();
        String rad9 = clock9EditText.getText().toString().equals("") ? "0" : clock9EditText.getText().toString();
        String rad10 = clock10EditText.getText().toString().equals("") ? "0" : clock10EditText.getText().toString();
        reading2 = rad6 + rad7 + rad8 + rad9 + rad10;

        int reading_2 = Integer.parseInt(reading2);

        float r1_2 = (360 * reading_2 / 100000);
        float r2_2 = (360 * Integer.parseInt(reading2.substring(1, 5)) / 10000);
        float r3_2 = (360 * Integer.parseInt(reading2.substring(2, 5)) / 1000);
        float r4_2 = (360 * Integer.parseInt(reading2.substring(3, 5)) / 100);
        float r5_2 = (360 * Integer.parseInt(reading2.substring(4, 5)) / 10);

        Drawable left2 = ContextCompat.getDrawable(PaymentTrialStep2V3Activity.this, R.drawable.clock_label_left);
        Drawable right2 = ContextCompat.getDrawable(PaymentTrialStep2V3Activity.this, R.drawable.clock_label_right);
        drawClock((ArcImageView) findViewById(R.id.clock6_imageView), r1_2, r1_2, right2);
        drawClock((ArcImageView) findViewById(R.id.clock7_imageView), 360 - r2_2, -1 * r2_2, left2);
        drawClock((ArcImageView) findViewById(R.id.clock8_imageView), r3_2, r3_2, right2);
        drawClock((ArcImageView) findViewById(R.id.clock9_imageView), 360 - r4_2, -1 * r4_2, left2);
        drawClock((ArcImageView) findViewById(R.id.clock10_imageView), r5_2, r5_2, right2);
    }

    /**
     * Composes one dial from three stacked layers: the label drawable at the back, the circle, and
     * the pointer rotated to deg. deg2 and the v2 flag are passed to the ArcImageView along with
     * the composed image.
     */
    public final void drawClock(ArcImageView imageView, float deg, float deg2, Drawable drawable) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE); // 矩形
        gradientDrawable.setColor(Color.WHITE); // 白色

        Drawable circle = ContextCompat.getDrawable(this, R.drawable.clock_circle_v2);
        Drawable index = ContextCompat.getDrawable(this, R.drawable.clock_index_v2);

        // 指針
        RotateDrawable rotateDrawable = new RotateDrawable();
        // A RotateDrawable turns its child by an angle interpolated from fromDegrees, 0 by
        // default, to toDegrees according to its level; 10000 is the maximum level, so the pointer
        // is drawn at the full deg.
        rotateDrawable.setToDegrees(deg);
        // Pivot values are read as fractions of the bounds rather than pixels.
        rotateDrawable.setPivotXRelative(true);
        rotateDrawable.setPivotYRelative(true);
        rotateDrawable.setDrawable(index);
        rotateDrawable.setLevel(10000);

        Drawable[] drawables = {drawable, circle, rotateDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // setLayerInset takes the layer index followed by left, top, right and bottom insets in
        // pixels; the label layer fills the whole view.
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);

        // 讓圓圈能夠完美置中，調整左右上下的邊距
        layerDrawable.setLayerInset(1, 1, 0, 1, 1);

        // 設置指針的內邊距
        layerDrawable.setLayerInset(2, 0, 0, 0, 10);


        // The new layered drawable replaces the previous image, so each redraw shows the new angle
        // rather than adding to the old one.
        imageView.setImageDrawable(layerDrawable);
        imageView.setDegree(deg2);
        imageView.setV2(true);
    }

    /**
     * Fills the summary texts and decides what the user may do from meterInfo. Every key read must
     * be present: toString and the boolean casts throw on a missing entry, except prepaid, which
     * String.valueOf shows as null. The canTrialBy flags show or hide the three method pickers,
     * and hasMeter04 controls the second meter zones and the second photo slot.
     */
    public void bindMeterInfo() {
        // 表單資訊
        customNoText.setText(meterInfo.get("customNo").toString());
        last01NumText.setText(meterInfo.get("last01Num").toString());
        last04NumText.setText(meterInfo.get("last04Num").toString());
        lastReadDateText.setText(meterInfo.get("lastReadDateText").toString());
        lastKwhText.setText(meterInfo.get("lastKwh").toString());
        prepaidText.setText(String.valueOf(meterInfo.get("prepaid")));

        boolean hasMeter04 = (boolean) meterInfo.get("hasMeter04");
        // The second reading input zone and its previous value row both follow hasMeter04.
        meter04Zone.setVisibility(hasMeter04 ? View.VISIBLE : View.GONE);
        content21Zone.setVisibility(hasMeter04 ? View.VISIBLE : View.GONE);

        boolean canTrialByInput = (boolean) meterInfo.get("canTrialByInput");
        boolean canTrialByImage = (boolean) meterInfo.get("canTrialByImage");
        boolean canTrialByPerson = (boolean) meterInfo.get("canTrialByPerson");

        picker1Button.setVisibility(canTrialByInput ? View.VISIBLE : View.GONE);
        picker2Button.setVisibility(canTrialByImage ? View.VISIBLE : View.GONE);
        picker3Button.setVisibility(canTrialByPerson ? View.VISIBLE : View.GONE);
        // When the in-person option is the only one shown, performClick runs onClick for
        // picker_btn3 as if tapped, highlighting it and revealing zone C, and the note is hidden.
        if (!canTrialByInput && !canTrialByImage && canTrialByPerson) {
            picker3Button.performClick();

            TextView noteTextView = (TextView) findViewById(R.id.note_textView);
            noteTextView.setVisibility(View.GONE);
        }

        // When elecType is true an advisory dialog asks users who read or photograph the meter to
        // use the five digits under display code 09, plus those under code 30 when there is a
        // second meter.
        if ((boolean) meterInfo.get("elecType")) {

            String message = "倘欲自行抄表或拍電表照片，請判讀電表螢幕代號09之五位數" +
                    (hasMeter04 ? "與代號30之五位數" : "");
            globalVariable.showSimpleErrorDialog(this, message);

        }

        // INVISIBLE rather than GONE keeps the second slot's space in the layout.
        photo2Button.setVisibility(hasMeter04 ? View.VISIBLE : View.INVISIBLE);

        String unbilledKwh = meterInfo.get("unbilledKwh").toString();
        // A non-empty unbilledKwh first shows a notice that the settlement also includes kWh
        // already read but not yet billed.
        if (!"".equals(unbilledKwh)) {
            String message = "貴戶結算費用另會包含本公司已抄表未計費度數，如有問題請洽客服專線0800-000-000";
            globalVariable.showSimpleErrorDialog(this, message);

            message = "結算度數(含" + unbilledKwh + ")";

            // 設置字體顏色
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(message);
            // Index 5 is the character after the opening parenthesis, and the end excludes the
            // closing one; with 120 the text is 結算度數(含120), length 10, and indices 5 to 8 are
            // coloured red.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), 5, message.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString spannableString = new SpannableString(spannableStringBuilder);

        }

    }

    /**
     * Rebuilds the day arrays from meterInfo's workDayList on each opening, each entry a map with
     * dayText and dayId, and shows them in a NumberPicker dialog. Confirming stores the row in
     * selectedDayIndex and writes its text to dateText, which submitMethod C checks before sending
     * dayIds at that index.
     */
    public void showDayPicker() {
        // 選擇日期
        ArrayList workDayList = (ArrayList) meterInfo.get("workDayList");
        dayTexts = new String[workDayList.size()];
        dayIds = new String[workDayList.size()];
        for (int i = 0; i < workDayList.size(); i++) {
            Map map = (Map) workDayList.get(i);
            String dayText = map.get("dayText").toString();
            String dayId = map.get("dayId").toString();
            dayTexts[i] = dayText;
            dayIds[i] = dayId;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog_v3);

        final View okButton = (TextView) dialog.findViewById(R.id.ok_btn);
        final TextView headTextView = (TextView) dialog.findViewById(R.id.title);
        headTextView.setText("選擇日期");

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Rows run from 0 to size - 1 and display the matching dayTexts entry; the picker reopens
        // on the last confirmed row, which must still be in range for the rebuilt list.
        picker.setMaxValue(dayTexts.length - 1);
        picker.setMinValue(0);
        picker.setValue(selectedDayIndex);
        picker.setDisplayedValues(dayTexts);
        // Wrapping lets scrolling past the last day continue at the first; blocking descendant
        // focus keeps the picker's inner text field from taking keyboard input.
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only OK changes selectedDayIndex and dateText; closing the dialog any other way
                // keeps the previous choice.
                selectedDayIndex = picker.getValue();
                dialog.dismiss();

                String dayText = dayTexts[selectedDayIndex];
                getDateText(PaymentTrialStep2V3Activity.this).setText(dayText);

            }
        });

        dialog.show();

    }

    /**
     * Shows a table with a header row and then one row per entry in meterNumberList, each a map
     * with meter, meterNo and meterNum. The loop starts at -1 so the first inflated row is the
     * header. Backgrounds alternate by (i + 1) % 2: 0 for the header, white; 1 for the first
     * meter, pale grey; 0 for the second, white again.
     */
    public void showMeterIndexDialog(ArrayList meterNumberList) {

        final Dialog dialog = new Dialog(this);

        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(R.layout.layout_trial_index_dialog_v3);

        final LinearLayout buttonZone = (LinearLayout) dialog.findViewById(R.id.item_layout);
        // Clears whatever the layout placed in the container before the rows are added.
        buttonZone.removeAllViews();

        for (int i = -1; i < meterNumberList.size(); i++) {

            LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
            View alertView = inflater.inflate(R.layout.layout_trial_index_dialog_item_v3, null);
            LinearLayout zone = (LinearLayout) alertView.findViewById(R.id.content_layout);

            TextView meterName_textview = alertView.findViewById(R.id.title_textView);
            TextView meterName_textview2 = alertView.findViewById(R.id.title2_textView);
            TextView meterName_textview3 = alertView.findViewById(R.id.content_textView);

            if ((i + 1) % 2 == 0) {
                zone.setBackgroundColor(Color.WHITE);
            } else {
                zone.setBackgroundColor(getResources().getColor(R.color.text_paleGrey));
            }

            if (i == -1) {
                meterName_textview.setText("表別");
                meterName_textview2.setText("表號");
                meterName_textview3.setText("抄錄指數");

                meterName_textview.setTextColor(getResources().getColor(R.color.text_666666));
                meterName_textview2.setTextColor(getResources().getColor(R.color.text_666666));
                meterName_textview3.setTextColor(getResources().getColor(R.color.text_666666));

                // Only the first and third header cells are set to 12 sp; the middle one keeps its
                // layout size.
                meterName_textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                meterName_textview3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                Map map = (Map) meterNumberList.get(i);
                meterName_textview.setText(map.get("meter").toString());
                meterName_textview2.setText(map.get("meterNo").toString());
                meterName_textview3.setText(map.get("meterNum").toString());
            }

            buttonZone.addView(alertView);
        }

        final LinearLayout closeButton = (LinearLayout) dialog.findViewById(R.id.close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Validates the chosen method and moves to step 3. Method A builds request parameters and
     * calls submitTrialData, then returns because step 3 is opened from the response callback.
     * Methods B and C fall through to the shared bundle code and start step 3 directly, B passing
     * its parameters through ExtendedDataHolder and C through the bundle. Every branch reads
     * extras, which must be non-null here.
     */
    public void submitMethod(String zone_type) {

        Intent intent;
        Bundle bundle = new Bundle();

        if ("A".equals(zone_type)) {

            CheckBox descCheckBox = (CheckBox) findViewById(R.id.methodA_checkbox);
            if (!descCheckBox.isChecked()) {
                globalVariable.showSimpleErrorDialog(this, "尚有說明事項未勾選");
                return;
            }

            // A readingDate already in the extras makes the date choice optional; otherwise a date
            // picked through showDatePicker is required.
            if (!extras.containsKey("readingDate") && methodADateText.getText().toString().equals("")) {
                globalVariable.showSimpleErrorDialog(this, "請選擇抄表日期");
                return;
            }

            String clockReading1 = clock1EditText.getText().toString().equals("") ? "0" : clock1EditText.getText().toString();
            String clockReading2 = clock2EditText.getText().toString().equals("") ? "0" : clock2EditText.getText().toString();
            String clockReading3 = clock3EditText.getText().toString().equals("") ? "0" : clock3EditText.getText().toString();
            String clockReading4 = clock4EditText.getText().toString().equals("") ? "0" : clock4EditText.getText().toString();
            String clockReading5 = clock5EditText.getText().toString().equals("") ? "0" : clock5EditText.getText().toString();
            String reading = clockReading1 + clockReading2 + clockReading3 + clockReading4 + clockReading5;

            // The reading may not be below the last recorded value; equal passes. With last01Num
            // 01230, parsed to 1230, a reading of 01229 is rejected and 01230 accepted; leading
            // zeros do not matter because both sides are parsed as int.
            if (Integer.parseInt(meterInfo.get("last01Num").toString()) > Integer.parseInt(reading)) {

                String errorMessage = "輸入電表指數小於上期抄表指數，請重新確認。";
                globalVariable.showSimpleErrorDialog(this, errorMessage);

                return;
            }

            String reading2;
            boolean hasMeter04 = (boolean) meterInfo.get("hasMeter04");
            // The second reading is checked against last04Num only when a second meter exists;
            // otherwise an empty string is sent as meter04Num.
            if (hasMeter04) {
                String clockReading6 = clock6EditText.getText().toString().equals("") ? "0" : clock6EditText.getText().toString();
                String clockReading7 = clock7EditText.getText().toString().equals("") ? "0" : clock7EditText.getText().toString();
                String clockReading8 = clock8EditText.getText().toString().equals("") ? "0" : clock8EditText.getText().toString();
                String clockReading9 = clock9EditText.getText().toString().equals("") ? "0" : clock9EditText.getText().toString();
                String clockReading10 = clock10EditText.getText().toString().equals("") ? "0" : clock10EditText.getText().toString();
                reading2 = clockReading6 + clockReading7 + clockReading8 + clockReading9 + clockReading10;

                if (Integer.parseInt(meterInfo.get("last04Num").toString()) > Integer.parseInt(reading2)) {

                    String errorMessage = "輸入乏時計指數小於上期抄表指數，請重新確認。";
                    globalVariable.showSimpleErrorDialog(this, errorMessage);

                    return;
                }
            } else {
                reading2 = "";
            }

            HashMap params = new HashMap();

            // The whole parameter map, not just the readings, later reaches step 3 through
            // goToStep3WithResult alongside the server response.
            params.put("meterNumberList", meterInfo.get("meterNumberList"));
            params.put("customNo", customNo);
            // phoneNo comes from an encrypted preference; needPayCert and custName come straight
            // from the extras and are null when absent.
            params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            boolean ami = (boolean) meterInfo.get("ami");
            params.put("ami", ami);
            params.put("carrierNo", "");
            params.put("employerId", meterInfo.get("employerId").toString());
            params.put("countDay", meterInfo.get("countDay").toString());
            params.put("meter01Num", reading);
            params.put("meter04Num", reading2);
            params.put("needPayCert", extras.getString("needPayCert"));
            params.put("custName", extras.getString("custName"));
            // Same precedence as the check above: a readingDate in the extras wins over the picked
            // date.
            params.put("readingDate", extras.containsKey("readingDate") ? extras.getString("readingDate") : methodADateText.getText().toString());

            // 送API
            submitTrialData(params);

            // Returning here skips the shared bundle code below; without it step 3 would open
            // twice, now and again from the API callback.
            return;

        } else if ("B".equals(zone_type)) {

            CheckBox descCheckBox = (CheckBox) findViewById(R.id.methodB_checkbox);
            if (!descCheckBox.isChecked()) {
                globalVariable.showSimpleErrorDialog(this, "尚有說明事項未勾選");
                return;
            }

            if (!extras.containsKey("readingDate") && methodBDateText.getText().toString().equals("")) {
                globalVariable.showSimpleErrorDialog(this, "請選擇拍照日期");
                return;
            }

            boolean hasMeter04 = (boolean) meterInfo.get("hasMeter04");
            // Photo 1 is always required; photo 2 only when the second meter exists.
            if (hasMeter04) {

                if (image1Data.equals("")) {
                    globalVariable.showSimpleErrorDialog(this, "照片不得為空");
                    return;
                }

                if (image2Data.equals("")) {
                    globalVariable.showSimpleErrorDialog(this, "照片不得為空");
                    return;
                }

            } else {
                if (image1Data.equals("")) {
                    globalVariable.showSimpleErrorDialog(this, "照片不得為空");
                    return;
                }
            }

            HashMap params = new HashMap();

            params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            params.put("deviceId", globalVariable.getAndroidId());
            params.put("customNo", customNo);
            params.put("customName", meterInfo.get("customName").toString());
            params.put("customAddr", meterInfo.get("customAddr").toString());
            params.put("employerId", meterInfo.get("employerId").toString());
            params.put("applyUserType", extras.getString("applyUserType"));
            params.put("applyName", extras.getString("applyName"));
            params.put("applyTel", extras.getString("applyTel"));
            params.put("applyPhone", extras.getString("applyPhone"));
            params.put("needPayCert", extras.getString("needPayCert"));
            params.put("countDay", meterInfo.get("countDay").toString());
            params.put("readingDate", extras.containsKey("readingDate") ? extras.getString("readingDate") : methodBDateText.getText().toString());
            params.put("image1", image1Data);
            params.put("imageExt1", image1Ext);
            params.put("image2", image2Data);
            params.put("imageExt2", image2Ext);

            // The photo parameters, including both base64 strings, go into ExtendedDataHolder
            // under the key TpyeB rather than into the bundle, so any reader has to use that exact
            // key; image2 is sent even when empty.
            ExtendedDataHolder.getInstance(this).putExtra("TpyeB", params);

        } else if ("C".equals(zone_type)) {

            // dateText is only filled by the day picker's OK button, so passing this check also
            // means dayIds and selectedDayIndex have been set.
            if (dateText.getText().toString().equals("")) {
                globalVariable.showSimpleErrorDialog(this, "請選擇日期");
                return;
            }

            HashMap params = new HashMap();

            params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            params.put("deviceId", globalVariable.getAndroidId());
            params.put("customNo", customNo);
            params.put("customName", meterInfo.get("customName").toString());
            params.put("customAddr", meterInfo.get("customAddr").toString());
            params.put("employerId", meterInfo.get("employerId").toString());
            params.put("applyUserType", extras.getString("applyUserType"));
            params.put("applyName", extras.getString("applyName"));
            params.put("applyTel", extras.getString("applyTel"));
            params.put("applyPhone", extras.getString("applyPhone"));
            params.put("needPayCert", extras.getString("needPayCert"));
            params.put("countDay", meterInfo.get("countDay").toString());
            params.put("reserveReadingDate", dayIds[selectedDayIndex]);

            RadioButton morningButton = (RadioButton) findViewById(R.id.rb_morning);
            // 1 when the morning button is checked, otherwise 2, including when nothing is
            // checked.
            String readingTime = morningButton.isChecked() ? "1" : "2";
            params.put("reserveReadingTime", readingTime);

            // Only method C puts its parameters in the bundle.
            bundle.putSerializable("params", (HashMap) params);

        }

        bundle.putString("customNo", customNo);
        bundle.putString("type", zone_type);
        // putAll runs after customNo and type are set, so incoming extras with those keys replace
        // them; meterInfo is put afterwards and always keeps this activity's map.
        bundle.putAll(extras);
        bundle.putSerializable("meterInfo", meterInfo);

        intent = new Intent(this, PaymentTrialStep3V3Activity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Opens step 3 for method A with the server response under ret and the submitted request under
     * params, plus the same customNo, type, extras and meterInfo as the other methods; the extras
     * can again replace customNo and type.
     */
    public void goToStep3WithResult(HashMap ret, HashMap params) {

        Intent intent = null;
        Bundle bundle = new Bundle();

        bundle.putString("customNo", customNo);
        bundle.putString("type", "A");
        bundle.putAll(extras);
        bundle.putSerializable("meterInfo", meterInfo);
        bundle.putSerializable("ret", ret);
        bundle.putSerializable("params", (HashMap) params);

        intent = new Intent(this, PaymentTrialStep3V3Activity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Moves focus to the next clock field once the changed field holds text, then redraws all
     * dials. The changed field is found by comparing the hash code of the edited text with each
     * field's text. Deleting text redraws the dials but does not move focus back.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        // 輸入後自動跳到下一格
        if (editable.toString().length() > 0){
            if (editable.hashCode() == clock1EditText.getText().hashCode()) {
                clock2EditText.requestFocus();
                clock2EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock2EditText.getText().hashCode()) {
                clock3EditText.requestFocus();
                clock3EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock3EditText.getText().hashCode()) {
                clock4EditText.requestFocus();
                clock4EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock4EditText.getText().hashCode()) {
                clock5EditText.requestFocus();
                clock5EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock5EditText.getText().hashCode()) {
                clock6EditText.requestFocus();
                clock6EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock6EditText.getText().hashCode()) {
                clock7EditText.requestFocus();
                clock7EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock7EditText.getText().hashCode()) {
                clock8EditText.requestFocus();
                clock8EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock8EditText.getText().hashCode()) {
                clock9EditText.requestFocus();
                clock9EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock9EditText.getText().hashCode()) {
                clock10EditText.requestFocus();
                clock10EditText.setCursorVisible(true);
            } else if (editable.hashCode() == clock10EditText.getText().hashCode()) {
                clock10EditText.addTextChangedListener(this);
            }
        }


        // Runs for every edit, including deletions, so the dials follow the current field
        // contents.
        updateClocks();
    }

    /**
     * Handles camera and gallery results for the slot in photoIndex. Both paths decode the image
     * scaled to maxImageWidth by maxImageHeight, reject it when its JPEG size in KB exceeds
     * maxUploadSize, store base64 text and extension in the slot's fields, show the image as the
     * slot button's background and switch the slot to its filled state. A cancelled result or
     * another request code changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap;

        // 取照片
        if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {

                // Reads the same fixed file showPhotoDialog handed to the camera through the
                // FileProvider URI.
                imagePath = getFilesDir().getAbsolutePath() + "/image_upload.jpg";
                File oldFile = new File(imagePath);

                long oldImageSize = oldFile.length();

                bitmap = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);

                InputValidator.getJpegSizeKb(bitmap);

                // An oversized image returns before anything is stored, so the slot keeps its
                // earlier photo or stays empty.
                if (InputValidator.getJpegSizeKb(bitmap) > maxUploadSize) {
                    Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                try {
                    // The rotation comes from the original file's EXIF orientation, because the
                    // decoded bitmap carries no orientation tag.
                    ExifInterface exif = new ExifInterface(oldFile.getPath());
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
                    }

                    // The second assignment drops the dot, so image_upload.jpg gives jpg for the
                    // slot's extension.
                    String ext = imagePath.substring(imagePath.lastIndexOf(".")); // 副檔名
                    ext = imagePath.substring(imagePath.lastIndexOf(".") + 1); // 沒有點的副檔名

                    if (photoIndex == 1) {

                        image1Ext = ext;

                    } else {

                        image2Ext = ext;

                    }

                } catch (Exception e) {
                    // An EXIF read failure skips rotation and leaves the extension unchanged, but
                    // the unrotated image is still stored below.
                    e.printStackTrace();
                }

                String base64String;

                if (photoIndex == 1) {

                    base64String = ImageTool.encodeTobase64(bitmap);
                    image1Data = base64String;

                    photo1Button.setBackground(new BitmapDrawable(bitmap));
                } else {

                    base64String = ImageTool.encodeTobase64(bitmap);
                    image2Data = base64String;

                    photo2Button.setBackground(new BitmapDrawable(bitmap));
                }

                // Follows the data and background assignments so the close icon it wires clears
                // the slot just filled.
                setupPhotoSlot();

                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // 從圖庫讀照片
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {

                Uri uri = data.getData();

                if (uri != null) {
                    // UriTool turns the picked content URI into a File, whose path supplies both
                    // the decode source and the extension.
                    File compatUri = UriTool.getFilesFromUris(this, new Uri[]{uri}, true)[0];
                    imagePath = compatUri.getPath();
                    File file = new File(imagePath);
                    long fileSize = file.length();

                    bitmap = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);

                    InputValidator.getJpegSizeKb(bitmap);

                    // A size of 0 is taken as a file that could not be decoded as an image, and
                    // the user is asked to pick an image file again.
                    if (InputValidator.getJpegSizeKb(bitmap) == 0) {
                        Toast toast = Toast.makeText(PaymentTrialStep2V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    if (InputValidator.getJpegSizeKb(bitmap) > maxUploadSize) {
                        Toast toast = Toast.makeText(PaymentTrialStep2V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    try {
                        // A path without a dot makes substring throw here, and the catch leaves
                        // the slot's previous extension in place.
                        String ext = imagePath.substring(imagePath.lastIndexOf(".")); // 副檔名
                        ext = imagePath.substring(imagePath.lastIndexOf(".") + 1); // 沒有點的副檔名

                        if (photoIndex == 1) {

                            image1Ext = ext;
                        } else {

                            image2Ext = ext;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String base64String;

                    if (photoIndex == 1) {

                        base64String = ImageTool.encodeTobase64(bitmap);
                        image1Data = base64String;

                        photo1Button.setBackground(new BitmapDrawable(bitmap));

                    } else {

                        base64String = ImageTool.encodeTobase64(bitmap);
                        image2Data = base64String;

                        photo2Button.setBackground(new BitmapDrawable(bitmap));
                    }

                    setupPhotoSlot();

                    Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        }


    }

    /**
     * Dispatches every button wired in initViews by view id. Each picker case marks its method
     * green, resets the other two to white and shows only that method's zone, reapplying the same
     * padding to all three icons.
     */
    @Override
    public void onClick(View view) {

        // dip2px converts 10 dp to pixels for the current density, for example 30 px at density 3.
        int padding = ImageTool.dip2px(this, 10);

        switch (view.getId()) {

            case R.id.back_btn:
                // Closes this step and returns to the screen that started it.
                finish();
                break;
            case R.id.info_btn:
                Intent infoIntent = new Intent(this, PaymentTrialTeachMenuV3Activity.class);
                startActivity(infoIntent);
                break;
            case R.id.picker_btn:
                picker1Image.setBackgroundResource(R.drawable.apply_green_circle_v3);
                picker1Text.setTextColor(getResources().getColor(R.color.default_green));

                picker2Image.setBackgroundResource(R.drawable.apply_white_circle);
                picker2Text.setTextColor(getResources().getColor(R.color.text_dark));

                picker3Image.setBackgroundResource(R.drawable.apply_white_circle);
                picker3Text.setTextColor(getResources().getColor(R.color.text_dark));

                picker1Image.setPadding(padding, padding, padding, padding);
                picker2Image.setPadding(padding, padding, padding, padding);
                picker3Image.setPadding(padding, padding, padding, padding);

                methodAZone.setVisibility(View.VISIBLE);
                methodBZone.setVisibility(View.GONE);
                methodCZone.setVisibility(View.GONE);
                break;
            case R.id.picker_btn2:
                picker2Image.setBackgroundResource(R.drawable.apply_green_circle_v3);
                picker2Text.setTextColor(getResources().getColor(R.color.default_green));

                picker1Image.setBackgroundResource(R.drawable.apply_white_circle);
                picker1Text.setTextColor(getResources().getColor(R.color.text_dark));

                picker3Image.setBackgroundResource(R.drawable.apply_white_circle);
                picker3Text.setTextColor(getResources().getColor(R.color.text_dark));

                picker1Image.setPadding(padding, padding, padding, padding);
                picker2Image.setPadding(padding, padding, padding, padding);
                picker3Image.setPadding(padding, padding, padding, padding);

                methodAZone.setVisibility(View.GONE);
                methodBZone.setVisibility(View.VISIBLE);
                methodCZone.setVisibility(View.GONE);
                break;
            case R.id.picker_btn3:
                picker3Image.setBackgroundResource(R.drawable.apply_green_circle_v3);
                picker3Text.setTextColor(getResources().getColor(R.color.default_green));

                picker1Image.setBackgroundResource(R.drawable.apply_white_circle);
                picker1Text.setTextColor(getResources().getColor(R.color.text_dark));

                picker2Image.setBackgroundResource(R.drawable.apply_white_circle);
                picker2Text.setTextColor(getResources().getColor(R.color.text_dark));

                picker1Image.setPadding(padding, padding, padding, padding);
                picker2Image.setPadding(padding, padding, padding, padding);
                picker3Image.setPadding(padding, padding, padding, padding);

                methodAZone.setVisibility(View.GONE);
                methodBZone.setVisibility(View.GONE);
                methodCZone.setVisibility(View.VISIBLE);
                break;
            case R.id.next_btn1:
                submitMethod("A");
                break;
            case R.id.next_btn2:
                submitMethod("B");
                break;
            case R.id.next_btn3:
                submitMethod("C");

                break;
            case R.id.date_btn:
                showDayPicker();
                break;
            case R.id.methodA_date_btn:
                showDatePicker("A");
                break;
            case R.id.photo1_btn:
                // photoIndex is set before the dialog opens because onActivityResult uses it to
                // choose the slot for the returned image.
                photoIndex = 1;
                showPhotoDialog("");
                break;
            case R.id.photo2_btn:
                photoIndex = 2;
                showPhotoDialog("");
                break;
            case R.id.methodB_date_btn:
                showDatePicker("B");
                break;
        }
    }

    @Override
    public void onResume() {
        // Adds this activity to the application's finishableActivitiesV on every resume, before
        // the base class resume runs.
        globalVariable.finishableActivitiesV.add(this);
        super.onResume();
    }
}
