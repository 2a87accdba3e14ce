/*
 * Runs a camera barcode and QR scanner whose behaviour depends on the "type" extra of the
 * launching intent, which initViews copies into scanType. onCreate builds the views and helpers.
 * onResume calls resetCamera, which creates a fresh CameraManager and opens the camera once a
 * preview surface exists. onPause and onDestroy stop the decode handler and close the camera
 * again. Each decoded result reaches handleDecode, which returns the raw text to the caller
 * through setResult, opens a follow-up screen, sends a POST through RequestTask, or shows an error
 * and restarts decoding; the invoice modes keep partial progress in the gotCode flags and code
 * values across several decodes.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.InactivityTimer;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.ScanActivityHandler;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.camera.CameraManager;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.google.zxing.Result;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.ActivityBeepManager;

public class ScanV3Activity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, ScanActivityHandler.Host {

    public static final String TAG = "ScanV3Activity";

    public ImageView backButton;
    public FrameLayout codeButton;

    public ImageView infoButton;
    public TextView infoTextView;
    public TextView titleTextView;
    public TextView code1TextView;
    public TextView code2TextView;
    public TextView code3TextView;

    public Intent intent;
    public Bundle extras;
    public Dialog loadingDialog;

    /**
     * Recreated on every resume by resetCamera, and its driver is closed again in onPause and
     * onDestroy.
     */
    public CameraManager cameraManager;

    /**
     * Null whenever no camera session is running; initCamera creates it only when it is null, and
     * onPause and onDestroy stop it with quitSynchronously before clearing it.
     */
    public ScanActivityHandler captureHandler;
    public SurfaceView previewView = null;

    /**
     * True between surfaceCreated and surfaceDestroyed. It lets resetCamera open the camera
     * directly instead of waiting for the callback, and it keeps surfaceCreated from opening the
     * camera twice.
     */
    public boolean hasSurface = false;

    public InactivityTimer inactivityTimer;
    public ActivityBeepManager beepManager;

    /**
     * Static, so the most recent crop computed by setCropRect is shared by every instance of this
     * activity; it stays null until a camera has opened.
     */
    public static Rect cropRect;
    /**
     * Diagonal screen size in inches, computed in onCreate from the pixel size and densityDpi.
     */
    public double screenSizeInches = 0;

    /**
     * Stays empty unless the launching intent carries a "type" extra; empty and unrecognised
     * values fall through to the bill payment QR branch in both initViews and handleDecode.
     */
    public String scanType = "";
    /**
     * Last carrier number and check code accepted in the invoice modes; a later matching scan
     * overwrites them until all three codes are complete.
     */
    public String code2Value = "";
    public String code3Value = "";

    /**
     * Set independently by handleDecode, so the three invoice codes may be scanned in any order;
     * nothing clears them while the activity lives.
     */
    public boolean gotCode1 = false;
    public boolean gotCode2 = false;
    public boolean gotCode3 = false;

    public GlobalVariable globalVariable;

    /**
     * Defaults only; onCreate replaces all three with links looked up through globalVariable.
     */
    public String queryUrl = "https://einvoice.morningstar.example/einvoice/search_1";
    public String postUrl = "https://einvoice.morningstar.example/einvoice/post1";
    public String invoiceUrl = "https://einvoice.morningstar.example/einvoice/invoicequery2";

    /**
     * Binds the views, reads the mode, and sets the title, hint text, visible buttons and scan
     * frame for that mode. It also assigns globalVariable, which every later method uses, so it
     * must run before initHelpers and any camera callback, as onCreate arranges.
     */
    public void initViews(){
        intent = getIntent();
        extras = intent.getExtras();

        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(ScanV3Activity.this, loadingDialog);

        previewView = (SurfaceView) findViewById(R.id.preview_view);

        codeButton = (FrameLayout)findViewById(R.id.code_btn);
        codeButton.setOnClickListener(ScanV3Activity.this);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(ScanV3Activity.this);

        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(ScanV3Activity.this);

        titleTextView = (TextView) findViewById(R.id.textView);
        infoTextView = (TextView) findViewById(R.id.info_textView);

        code1TextView = (TextView) findViewById(R.id.code1_textView);
        code2TextView = (TextView) findViewById(R.id.code2_textView);
        code3TextView = (TextView) findViewById(R.id.code3_textView);

        // A missing extras bundle or "type" key leaves scanType as the empty string, which selects
        // the final else branch below.
        if( extras != null && extras.containsKey("type") ){
            scanType = extras.getString("type");
        }

        if ("invoice".equals(scanType)) {
            codeButton.setVisibility(View.VISIBLE);

            titleTextView.setText("載具歸戶");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("請對準電費帳單之載具號碼，分別掃描3段條碼後，將自動連結晨星公司官網進行歸戶作業。\n掃描範例");
            // The clickable span must cover exactly the trailing four-character example label, so
            // its offsets are the text length minus four and the text length; editing the sentence
            // means updating both numbers.
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) { showBarcodeExample(R.drawable.barcode_pic); }
                @Override public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds); ds.setColor(getResources().getColor(R.color.default_green));
                }
            }, 42, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoTextView.setText(builder);
            infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView frameImage = (ImageView) findViewById(R.id.frame_scan_imageview);
            frameImage.setImageResource(R.drawable.frame_scan_barcode_v3);
            // Posted so the change runs after layout, when the layout params exist; the cast
            // requires the frame's parent to be a LinearLayout, and the frame then gets weight 100
            // within it.
            frameImage.post(() -> {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frameImage.getLayoutParams();
                layoutParams.weight = 100f;
                frameImage.setLayoutParams(layoutParams);
            });

            globalVariable.logFunctionEvent(ScanV3Activity.this,"Y", "掃描條碼", "掃描條碼-載具歸戶");
        }
        else if ("invoice_query".equals(scanType)) {
            // Only this mode exposes the second button and the info button; onClick handles their
            // taps.
            FrameLayout code2Button = (FrameLayout)findViewById(R.id.code2_btn);
            code2Button.setVisibility(View.VISIBLE);
            code2Button.setOnClickListener(ScanV3Activity.this);

            infoButton.setVisibility(View.VISIBLE);
            codeButton.setVisibility(View.VISIBLE);

            titleTextView.setText("發票查詢");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("請對準電費帳單之載具號碼，分別掃描3段條碼後，將自動連結晨星公司官網進行查詢作業。\n掃描範例");
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) { showBarcodeExample(R.drawable.barcode_pic); }
                @Override public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds); ds.setColor(getResources().getColor(R.color.default_green));
                }
            }, 42, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoTextView.setText(builder);
            infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView frameImage = (ImageView) findViewById(R.id.frame_scan_imageview);
            frameImage.setImageResource(R.drawable.frame_scan_barcode_v3);
            frameImage.post(() -> {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frameImage.getLayoutParams();
                layoutParams.weight = 100f;
                frameImage.setLayoutParams(layoutParams);
            });

            globalVariable.logFunctionEvent(ScanV3Activity.this,"Y", "掃描條碼", "掃描條碼-發票查詢");
        }
        else if ("case_scan".equals(scanType) || "case_scan_return".equals(scanType)) {
            titleTextView.setText("掃描登記單回條");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("將QRCode放入框中就能自動掃描。\n掃描範例");
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) { showBarcodeExample(R.drawable.qrcode_pic_case); }
                @Override public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds); ds.setColor(getResources().getColor(R.color.default_green));
                }
            }, 19, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoTextView.setText(builder);
            infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

            globalVariable.logFunctionEvent(ScanV3Activity.this, "Y", "掃描條碼", "掃描條碼-臨櫃案件進度查詢");
        }
        else if ("point_bind".equals(scanType)) {
            titleTextView.setText("掃描帳單");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("將電費帳單背面「電力即點APP綁定電號」之QRCode放入框中就能自動掃描\n掃描範例");
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) { showBarcodeExample(R.drawable.qrcode_pic_tppip); }
                @Override public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds); ds.setColor(getResources().getColor(R.color.default_green));
                }
            }, 38, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoTextView.setText(builder);
            infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if ("invitedCode_return".equals(scanType)) {
            // This mode sets only a title; no hint text or example link is assigned here.
            titleTextView.setText("掃描邀請碼");
        }
        else {
            // Any other value, including the empty default and "return", uses the bill payment QR
            // hint.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("將電費單上行動支付掃描繳費之QRCode放入框中就能自動掃描。\n掃描範例");
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) { showBarcodeExample(R.drawable.qrcode_pic); }
                @Override public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds); ds.setColor(getResources().getColor(R.color.default_green));
                }
            }, 32, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoTextView.setText(builder);
            infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

            globalVariable.logFunctionEvent(ScanV3Activity.this,"Y", "掃描條碼", "掃描條碼-掃描繳費");
        }
    }

    /**
     * Shows the example image in a dialog without a title bar; a tap on the image dismisses the
     * dialog.
     */
    public void showBarcodeExample(int resId) {
        final Dialog examplePic = new Dialog(ScanV3Activity.this);
        ImageView pic = new ImageView(ScanV3Activity.this);
        pic.setOnClickListener(v -> {
            examplePic.dismiss();
        });
        pic.setBackgroundResource(resId);
        // The platform requires window features to be requested before content is set, so this
        // call must stay ahead of setContentView.
        examplePic.requestWindowFeature(Window.FEATURE_NO_TITLE);
        examplePic.setContentView(pic);
        examplePic.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_v3);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Pixels divided by dots per inch gives inches per side; for example, 1080 x 1920 at 480
        // dpi gives 2.25 and 4.0, so the diagonal is the square root of 21.0625, about 4.59
        // inches.
        double screenWidthDpi = screenWidth / (double) displayMetrics.densityDpi;
        double screenHeightDpi = screenHeight / (double) displayMetrics.densityDpi;
        screenSizeInches = Math.sqrt(Math.pow(screenWidthDpi, 2) + Math.pow(screenHeightDpi, 2));

        // initViews must run first because initHelpers and the link lookups below rely on the
        // views and on globalVariable that it sets up.
        initViews();
        initHelpers();

        // Prefixing with an empty string makes the value a String, so a null lookup result becomes
        // the text "null" rather than a null URL.
        queryUrl = "" + globalVariable.getWebLink(ScanV3Activity.this, "111");
        postUrl = "" + globalVariable.getWebLink(ScanV3Activity.this, "112");
        invoiceUrl = "" + globalVariable.getWebLink(ScanV3Activity.this, "115");

    }

    @Override
    public void onDestroy() {
        // Releases the decoder, the surface callback and the camera; the try block swallows any
        // exception from helpers that onPause may already have closed.
        super.onDestroy();
        if (null != captureHandler) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        // Removes the callback only when no surface exists, mirroring resetCamera, which registers
        // it only in that case.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        try {
            inactivityTimer.shutdown();
            cameraManager.closeDriver();
            beepManager.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        // Stops decoding before the camera driver is closed below; the next onResume rebuilds both
        // through resetCamera.
        if (null != captureHandler) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The camera is rebuilt before super.onResume, and globalVariable records this activity as
        // its current context.
        resetCamera();

        globalVariable.activityContext = ScanV3Activity.this;
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the preview rotation and, in landscape, the fixed frame width after a
        // rotation.
        setCameraOrientation(newConfig.orientation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                globalVariable.showSimpleErrorDialog(ScanV3Activity.this, "此項功能為連線至本公司官網之電子發票平台，進行查詢作業。");
                break;
            // Visible only in invoice_query mode; opens the invoice link without any scanned codes
            // and closes the scanner.
            case R.id.code2_btn:
                Intent intent1 = new Intent(this, WebActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing WebActivity in the task to the
                // front with this intent instead of stacking a second one.
                startActivity(intent1.putExtra("title", "發票查詢").putExtra("url", invoiceUrl).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;
            // Opens the web form without scanned codes; in modes other than the two invoice ones
            // this tap does nothing.
            case R.id.code_btn:
                if ("invoice".equals(scanType)) {
                    Intent intent = new Intent(this, WebActivity.class);
                    startActivity(intent.putExtra("title", "載具歸戶").putExtra("url", postUrl).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
                else if ("invoice_query".equals(scanType)) {
                    Intent intent = new Intent(this, WebActivity.class);
                    startActivity(intent.putExtra("title", "發票查詢").putExtra("url", queryUrl).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
                break;
        }

    }


    /**
     * Reached from initCamera when opening fails; its only button finishes the activity, so the
     * scanner does not stay open without a camera.
     */
    public final void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanV3Activity.this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("相機開啟錯誤，請確認權限是否開啟");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        builder.show();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Returns null while no camera session is active.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera only on the first callback for a surface; resetCamera registers this
        // callback when the surface is not ready yet.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the flag; closing the camera is left to onPause.
        hasSurface = false;
    }



    /**
     * Dispatches one decoded result by mode. Branches end by leaving the screen, returning a
     * result to the caller, starting a request, or restarting the preview through captureHandler,
     * either directly or from an error dialog's OK button.
     */
    public void handleDecode(Result scanResult, Bundle bundle) {
        // Reports activity to the inactivity timer before any mode branch runs.
        inactivityTimer.onActivity();

        String rawResult = scanResult.getText();

        if ("invoice".equals(scanType)) {
            // The three tests below are independent, so each decode is checked against all of
            // them; a six-character value other than the expected literal shows an error but still
            // falls through to the restart further down.
            if(rawResult.length() == 6){
                if (rawResult.equals("ED0003")) {
                    code1TextView.setText("載具類別編號:" + rawResult);
                    gotCode1 = true;
                }
                else{
                    globalVariable.showSimpleErrorDialog(ScanV3Activity.this, "此載具號碼非屬晨星帳單，請重新確認");
                }
            }
            // A 15-character value containing "BB" can never also pass isCheckCode, which demands
            // 15 digits, so the carrier number and the check code never come from the same scan.
            if( rawResult.contains("BB") && rawResult.length() == 15){
                code2TextView.setText("載具號碼:" + rawResult);
                gotCode2 = true;
                code2Value = rawResult;
            }
            if (isCheckCode(rawResult)) {
                code3TextView.setText("檢核碼:" + rawResult);
                gotCode3 = true;
                code3Value = rawResult;
            }
            // Only when all three flags are set does the web form open with the carrier number and
            // check code; otherwise decoding restarts so the next code can be scanned.
            if(gotCode1 && gotCode2 && gotCode3){
                Intent intent = new Intent(this, WebActivity.class);
                startActivity(intent.putExtra("title", "載具歸戶").putExtra("code2", code2Value).putExtra("code3", code3Value).putExtra("url", postUrl).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
            else{
                captureHandler.restartPreviewAndDecode();
            }
        }
        else if ("invoice_query".equals(scanType)) {
            // Same three-code collection as the invoice mode, but the final intent uses queryUrl
            // and the query title.
            if(rawResult.length() == 6){
                if (rawResult.equals("ED0003")) {
                    code1TextView.setText("載具類別編號:" + rawResult);
                    gotCode1 = true;
                }
                else{
                    globalVariable.showSimpleErrorDialog(ScanV3Activity.this, "此載具號碼非屬晨星帳單，請重新確認");
                }
            }
            if( rawResult.contains("BB") && rawResult.length() == 15){
                code2TextView.setText("載具號碼:" + rawResult);
                gotCode2 = true;
                code2Value = rawResult;
            }
            if (isCheckCode(rawResult)) {
                code3TextView.setText("檢核碼:" + rawResult);
                gotCode3 = true;
                code3Value = rawResult;
            }
            if(gotCode1 && gotCode2 && gotCode3){
                Intent intent = new Intent(this, WebActivity.class);
                startActivity(intent.putExtra("title", "發票查詢").putExtra("code2", code2Value).putExtra("code3", code3Value).putExtra("url", queryUrl).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
            else{
                captureHandler.restartPreviewAndDecode();
            }
        }
        else if ("case_scan".equals(scanType)) {
            // Only text containing this page path is parsed; anything else gets the format error
            // dialog.
            if (rawResult.contains("newnas/nawp090qr.aspx")) {

                try {
                    HashMap<String, String> resultMap = new HashMap<>();

                    // Takes the text after the first '?', splits it on '&' and URL-decodes both
                    // sides of each pair, so "a=1&b=x%20y" maps a to "1" and b to "x y", with
                    // later duplicate keys winning. A missing '?' or '=' throws, and the empty
                    // catch then ends the method.
                    String qrParams = rawResult.split("\\?")[1];
                    String[] kvs = qrParams.split("&");
                    for (String s : kvs) {
                        int pos = s.indexOf("=");
                        String k = URLDecoder.decode(s.substring(0, pos), "UTF-8");
                        String v = URLDecoder.decode(s.substring(pos + 1), "UTF-8");
                        resultMap.put(k, v);
                    }

                    // Keys absent from the query reach createCase as null arguments.
                    createCase(resultMap.get("custname"), resultMap.get("dist"), resultMap.get("cpsno"));

                } catch (Exception e) {
                }
            }
            else {
                // Non-cancelable, so the OK button, which also restarts decoding, is the only way
                // out of the dialog.
                AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                errorDialog.setCancelable(false);
                errorDialog.show();
                View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                errorDialog.getWindow().setContentView(dialogLayout);
                ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText("QR code格式錯誤，請掃描「收到登記單回條」上晨星官網(進度查詢)字樣之QR Code，詳見掃描範例。");
                ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        errorDialog.dismiss();
                        loadingDialog.dismiss();
                        captureHandler.restartPreviewAndDecode();
                    }
                });
            }
        }
        else if ("case_scan_return".equals(scanType)) {
            // Requires host and path together and returns the raw text to the caller instead of
            // creating a case.
            if (rawResult.contains("wapp.morningstar.example/newnas/nawp090qr.aspx")) {
                // The launching intent is reused as the result, so its original extras travel back
                // along with rawResult.
                if (getIntent().getExtras() != null && "case_scan_return".equals(getIntent().getExtras().getString("type"))) {
                    getIntent().putExtra("rawResult", rawResult);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
            else {
                AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                errorDialog.setCancelable(false);
                errorDialog.show();
                View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                errorDialog.getWindow().setContentView(dialogLayout);
                ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText("QR code格式錯誤，請掃描「收到登記單回條」上晨星官網(進度查詢)字樣之QR Code，詳見掃描範例。");
                ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        errorDialog.dismiss();
                        loadingDialog.dismiss();
                        captureHandler.restartPreviewAndDecode();
                    }
                });
            }
        }
        else if ("point_bind".equals(scanType)) {
            // Accepts only QR codes whose text is 30 or 32 characters long; the raw text goes back
            // to the caller unchanged.
            if( scanResult.getBarcodeFormat().toString().equals("QR_CODE") && ( rawResult.length() == 30 || rawResult.length() == 32 ) ){//電力即點APP
                String result = rawResult.substring(12, rawResult.length());
                String suffix = result.substring(result.length() - 5, result.length());
                String prefix = result.substring(0, result.length() - 5);
                getIntent().putExtra("rawResult", rawResult);
                setResult(RESULT_OK, getIntent());
                finish();
            }
            else {
                String barCodeType = Objects.toString(scanResult.getBarcodeFormat());

                AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                errorDialog.setCancelable(false);
                errorDialog.show();
                View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                errorDialog.getWindow().setContentView(dialogLayout);
                ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText("QR code格式錯誤，請掃描有「電力即點APP綁定電號」字樣之QR Code，詳見掃描範例。");
                ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        errorDialog.dismiss();
                        loadingDialog.dismiss();
                        captureHandler.restartPreviewAndDecode();
                    }
                });
            }
        }
        else if ("invitedCode_return".equals(scanType)) {

            // Any decoded text is returned to the caller without validation.
            getIntent().putExtra("rawResult", rawResult);
            setResult(RESULT_OK, getIntent());
            finish();
        }
        else {
            // lastIndexOf gives -1 when there is no '?', so result is then the whole text; for
            // "x?abc" it is "abc".
            int index = rawResult.lastIndexOf('?');
            String result = rawResult.substring(index + 1, rawResult.length());

            // Rejects anything that is not a QR code, or whose part after the last '?' is not
            // exactly 64 characters, then returns so nothing below runs.
            if( !scanResult.getBarcodeFormat().toString().equals("QR_CODE") || result.length() != 64 ){
                String barCodeType = Objects.toString(scanResult.getBarcodeFormat());

                AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                errorDialog.setCancelable(false);
                errorDialog.show();
                View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                errorDialog.getWindow().setContentView(dialogLayout);
                ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText("QR code格式錯誤，請掃描有「行動支付掃描繳費」字樣之QR Code，詳見掃描範例。");
                ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        errorDialog.dismiss();
                        loadingDialog.dismiss();
                        captureHandler.restartPreviewAndDecode();
                    }
                });
                return;
            }
            else if ( scanResult.getBarcodeFormat().toString().equals("CODE_128") || scanResult.getBarcodeFormat().toString().equals("QR_CODE") ) {
                // A caller that launched with type "return" gets the raw text back; otherwise the
                // 64-character part is looked up as a customer number.
                if (getIntent().getExtras() != null && "return".equals(getIntent().getExtras().getString("type"))) {
                    getIntent().putExtra("rawResult", rawResult);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                else {
                    queryCustomerBill( result );
                }
            }
        }
    }

    public final void initCamera(SurfaceHolder surfaceHolder) {
        // A null holder is a programming error and is thrown instead of being reported; an already
        // open camera makes the call a no-op.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // Created only when absent; resetCamera clears it on each resume, so every new camera
            // gets a fresh handler.
            if (captureHandler == null) {
                captureHandler = new ScanActivityHandler(this, cameraManager, 768);
            }
            // Crop and orientation are set after openDriver succeeds, using the now-open camera
            // manager.
            setCropRect();
            setCameraOrientation(getResources().getConfiguration().orientation);

        } catch (IOException | RuntimeException ioe) {
            // Any IOException or RuntimeException while opening shows the camera error dialog,
            // whose button finishes the activity.
            showCameraError();
        }
    }

    public void resetCamera() {
        // The previous manager's driver was closed in onPause, so each resume starts from a new
        // instance and a null handler.
        cameraManager = new CameraManager(getApplication());
        captureHandler = null;
        // With a live surface the camera opens at once; otherwise surfaceCreated opens it after
        // the callback registered here fires.
        if (hasSurface) {
            initCamera(previewView.getHolder());
        } else {
            previewView.getHolder().addCallback(this);
        }
        inactivityTimer.onResume();
    }

    public final void setCropRect() {
        // Restrict decoding to the middle band of the camera preview
        int previewHeight = cameraManager.getCameraResolution().y;
        int previewWidth = cameraManager.getCameraResolution().x;
        // Left and right span the resolution's y value, while top and bottom take 30% and 70% of
        // its x value with integer division; for an x of 1920 and a y of 1080 this gives Rect(0,
        // 576, 1080, 1344).
        cropRect = new Rect(0, previewWidth * 3 / 10, previewHeight, previewWidth * 7 / 10);
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Keeps the screen on while this window is visible and creates the timer and beep helpers
     * once; resume and pause only toggle them.
     */
    public void initHelpers() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持Activity处于唤醒状态
        inactivityTimer = new InactivityTimer(ScanV3Activity.this);
        beepManager = new ActivityBeepManager(ScanV3Activity.this);
    }

    public void setCameraOrientation(int orientation) {
        // Portrait rotates the preview display by 90 degrees and landscape by 0; other orientation
        // values leave it unchanged.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            cameraManager.getCamera().setDisplayOrientation(90);
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraManager.getCamera().setDisplayOrientation(0);
            ImageView frameImage = (ImageView) findViewById(R.id.frame_scan_imageview);
            // Posted so the layout params exist; in landscape the frame is fixed at 250 dp wide,
            // converted to pixels by globalVariable.
            frameImage.post(() -> {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frameImage.getLayoutParams();
                layoutParams.width = globalVariable.dpToPx(ScanV3Activity.this, 250f);
                frameImage.setLayoutParams(layoutParams);
            });
        }
    }

    public static boolean isCheckCode(String text) {
        // Matches only when the trimmed text is exactly 15 ASCII digits: "123456789012345" and the
        // same with surrounding spaces pass, while 14 or 16 digits or any letter fail.
        return Pattern.matches("[0-9]{15}", text.trim());
    }

    public void queryCustomerBill(String customNo) {

        // The loading dialog stays up until the response handler dismisses it.
        loadingDialog.show();

        HashMap<String, Object> requestData = new HashMap<>();

        List<String> customNoList = new ArrayList<>();
        customNoList.add(customNo);

        // The body carries the stored phone number, the Android ID and a one-element list holding
        // the scanned customer number.
        requestData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", ScanV3Activity.this, true));
        requestData.put("deviceId", globalVariable.getAndroidId());
        requestData.put("customNoList", customNoList);

        new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", ScanV3Activity.this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map returnData) {
                try {
                    // A missing or non-Integer "code" throws here and lands in the catch below.
                    if (((Integer) returnData.get("code")) != 1) {
                        AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                        errorDialog.setCancelable(false);
                        errorDialog.show();
                        View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        errorDialog.getWindow().setContentView(dialogLayout);
                        ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText(returnData.get("message").toString());
                        ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                captureHandler.restartPreviewAndDecode();
                                loadingDialog.dismiss();
                            }
                        });
                    }
                    else {
                        String rtnCode = "";
                        String showMsg = "";

                        // "data" is compared through its text form, so a value whose text is
                        // "null" skips both the payment screen and the error dialogs below.
                        if( !returnData.get("data").toString().equals("null") ){
                            ArrayList<Map> billList = (ArrayList<Map>)returnData.get("data");

                            // Exactly one bill is required; zero or several bills show the same
                            // no-pending-bill message.
                            if( billList.size() == 1 ) {
                                rtnCode = billList.get( 0 ).get("rtnCode").toString();
                                showMsg = billList.get( 0 ).get("showMsg").toString();


                                // An rtnCode of "0" or "-1" opens the payment screen; any other
                                // value shows the no-pending-bill message.
                                if( !"0".equals(rtnCode) && !"-1".equals(rtnCode) ){
                                    AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                                    errorDialog.setCancelable(false);
                                    errorDialog.show();
                                    View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                    errorDialog.getWindow().setContentView(dialogLayout);
                                    ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText("查無待繳電費");
                                    ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            errorDialog.dismiss();
                                            loadingDialog.dismiss();
                                            captureHandler.restartPreviewAndDecode();
                                        }
                                    });
                                }
                                else {
                                    // The customer number passed on comes from the response rather
                                    // than from the scanned text.
                                    String customNo = (String) ((Map)billList.get(0)).get("customNo");
                                    Intent intent = new Intent(ScanV3Activity.this, PaymentV3Activity.class);
                                    intent.putExtra("type", "scan");
                                    intent.putExtra("customNo", customNo);
                                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                    finish();
                                }
                            }
                            else{
                                AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                                errorDialog.setCancelable(false);
                                errorDialog.show();
                                View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                errorDialog.getWindow().setContentView(dialogLayout);
                                ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText("查無待繳電費");
                                ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        errorDialog.dismiss();
                                        loadingDialog.dismiss();
                                        captureHandler.restartPreviewAndDecode();
                                    }
                                });
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Any cast or lookup failure above shows a generic error and restarts
                    // decoding.
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ScanV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                    captureHandler.restartPreviewAndDecode();
                }

                // Runs after every branch, so the loading dialog closes even when navigation or an
                // error dialog follows.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map returnData) {
                // On a login timeout, decoding resumes without showing a message here.
                loadingDialog.dismiss();
                captureHandler.restartPreviewAndDecode();
            }
        });
    }

    /**
     * Called only from the case_scan branch, with the decoded custname, dist and cpsno values sent
     * as custName, areaCode and fmNo; the two net fields are sent as empty strings.
     */
    private void createCase(String cname, String code2, String code3) {

        loadingDialog.show();

        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", ScanV3Activity.this, true));
        requestData.put("deviceId", globalVariable.getAndroidId());
        requestData.put("custName", cname);
        requestData.put("areaCode", code2);
        requestData.put("fmNo", code3);
        requestData.put("netType", "");
        requestData.put("netNO", "");

        new RequestTask().execute("POST", "api/mycase/create", globalVariable.getStringPreference("access_token", ScanV3Activity.this), requestData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map returnData) {
                try {

                    // A missing or non-Integer "code" throws here and is handled by the catch
                    // below.
                    if (((Integer) returnData.get("code")) != 1) {

                        AlertDialog errorDialog = new AlertDialog.Builder(ScanV3Activity.this, R.style.errorDialog_v2).create();
                        errorDialog.setCancelable(false);
                        errorDialog.show();
                        View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        errorDialog.getWindow().setContentView(dialogLayout);
                        ((TextView)dialogLayout.findViewById(R.id.msg_textView)).setText(returnData.get("message").toString());
                        ((LinearLayout)dialogLayout.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v){
                                errorDialog.dismiss();
                                captureHandler.restartPreviewAndDecode();
                                loadingDialog.dismiss();
                            }
                        });
                    }
                    else {
                        // On success the case screen receives the mode and an apply number made by
                        // joining the area code and form number, so "01" and "12345" give
                        // "0112345".
                        startActivity(new Intent(ScanV3Activity.this, CaseV3Activity.class).putExtra("type", scanType).putExtra("applyNo", code2+code3).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    }

                }
                catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ScanV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                    captureHandler.restartPreviewAndDecode();
                }

                // Closes the loading dialog after every branch, including the error dialog and the
                // navigation paths.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map returnData) {
                // Only the loading dialog is closed here; decoding is not restarted on this path.
                loadingDialog.dismiss();
            }
        });
    }


}
