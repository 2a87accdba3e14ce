/*
 * Runs a camera barcode and QR scanner whose behaviour is chosen by the "type" extra read in
 * onCreate. Depending on that type, decoded text builds up three invoice codes and then opens a
 * web page, creates a case from a receipt QR, goes back to the caller as a result, or looks up a
 * bill and opens the payment screen. onResume creates a fresh CameraManager and starts the preview
 * at once if the surface still exists; otherwise it waits for surfaceCreated. startPreview opens
 * the camera, creates the decoder, fills the static scanArea returned by getCropRect and sets the
 * display orientation. The decoder delivers results to handleDecode, and each branch either
 * finishes the activity, shows an error whose OK button restarts decoding, or restarts decoding
 * directly. onPause and onDestroy stop the decoder and close the camera.
 */
package com.renratix.mobilecounter.android.app.v4;

import B.ViewPostTask;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

import com.renratix.mobilecounter.android.app.tool.ScannerTool.camera.CameraManager;

import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.ActivityBeepManager;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.InactivityTimer;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.ScanActivityHandler;

import K3.ScanExampleSpan;
import K3.ImageAnimator;
import K3.MyCaseCallback;
import K3.CameraErrorListener;
import com.renratix.mobilecounter.android.app.v3.DialogButtonListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.renratix.mobilecounter.R;

import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3Activity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import android.support.v4.media.MediaDialogUtil;

/**
 * 掃描條碼
 */

public class ScanV4Activity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener, ScanActivityHandler.Host
{
    /**
     * Replaced by a new instance in every onResume and closed in onPause, so it is only usable
     * between those calls; setCameraOrientation and computeScanArea dereference it.
     */
    public CameraManager cameraManager;
    /**
     * Null until startPreview has opened the camera, and reset to null in onPause and onDestroy;
     * handleDecode branches call restartPreviewAndDecode on it to get the next result.
     */
    public ScanActivityHandler decoder;
    /**
     * Told about every decode through onActivity, paused and resumed with the activity, and shut
     * down in onDestroy.
     */
    public InactivityTimer orientationSensor;
    /**
     * Closed in both onPause and onDestroy.
     */
    public ActivityBeepManager scanHistory;
    public SurfaceView surfaceView = null;
    /**
     * True from surfaceCreated until surfaceDestroyed; it lets onResume restart the preview on a
     * surface that survived a pause, and it stops surfaceCreated from starting the preview twice.
     */
    public boolean surfaceReady = false;
    /**
     * Static, so every instance shares it; computeScanArea writes it and getCropRect hands it to
     * the decoder host, and it is null until a camera has first opened.
     */
    public static Rect scanArea;
    public GlobalVariable appState;
    /**
     * Null when the activity is launched without extras; the type lookup in onCreate checks for
     * that.
     */
    public Bundle intentExtras;
    public Dialog progressDialog;
    public FrameLayout invoiceLayout;
    public ImageView queryButton;
    /**
     * titleView shows the per-type heading, descriptionView the instructions with a clickable
     * example link, and subtitleView the first collected invoice code.
     */
    public TextView titleView,                  //title
            descriptionView,            //說明
            subtitleView;
    /**
     * Show the second and third collected invoice codes.
     */
    public TextView hintView,
            footerView;
    /**
     * An empty or unknown value selects the payment-scan branch in both onCreate and handleDecode;
     * "return" also falls into that branch but hands the text back instead of querying a bill.
     */
    public String type = "";
    /**
     * Holds the second invoice code, or the "dist" value of a receipt QR; it is sent to
     * WebActivity as code2.
     */
    public String labelText = "";
    /**
     * Holds the third invoice code, or the "cpsno" value of a receipt QR; it is sent to
     * WebActivity as code3.
     */
    public String valueText = "";
    /**
     * Each flag becomes true when one of the three invoice codes has been read, and none is reset,
     * so the codes can be scanned in any order over several decodes.
     */
    public boolean optionA = false,
            optionB = false,
            optionC = false;

    /**
     * These initial values are replaced at the end of onCreate with links looked up from appState.
     */
    public String invoiceSearchUrl = "https://einvoice.utility.example/einvoice/search_1";
    public String invoicePostUrl = "https://einvoice.utility.example/einvoice/post1";
    public String invoiceQueryUrl = "https://einvoice.utility.example/einvoice/invoicequery2";

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_v4);

        // The next lines work out the diagonal in inches from pixel size and density: 1080x1920 at
        // 480 dpi gives 2.25² + 4² = 21.06, and its square root is about 4.59.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        double densityDPI = dm.densityDpi;
        double x = Math.pow(widthPixels / densityDPI, 2);
        double y = Math.pow(heightPixels / densityDPI, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸

        intentExtras = getIntent().getExtras();
        appState = (GlobalVariable) getApplicationContext();
        // The field is still null here; the returned dialog replaces it and is dismissed after
        // each request.
        progressDialog = appState.createProgressDialog(this, progressDialog);

        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        invoiceLayout = (FrameLayout) findViewById(R.id.file_choose);
        // The listener is set for every type, but onClick only acts on this view for the two
        // invoice types, which are also the only ones that make it visible.
        invoiceLayout.setOnClickListener(this);
        ((ImageView) findViewById(R.id.scan_back)).setOnClickListener(this);
        queryButton = (ImageView) findViewById(R.id.scan_query);
        queryButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.my_case_sn);
        descriptionView = (TextView) findViewById(R.id.descriptions);
        subtitleView = (TextView) findViewById(R.id.text_title);
        hintView = (TextView) findViewById(R.id.view2);
        footerView = (TextView) findViewById(R.id.screen_control);

        // Without a "type" extra, type stays "" and the final else branch configures the screen.
        if (null != intentExtras && intentExtras.containsKey("type"))
        {
            type = intentExtras.getString("type");
        }

        if ("invoice".equals(type)){
            invoiceLayout.setVisibility(View.VISIBLE);
            titleView.setText("載具歸戶");
            String desString = "請對準電費帳單之載具號碼，分別掃描3段條碼後，將自動連結範例公司官網進行歸戶作業。\n掃描範例";
            SpannableStringBuilder spannable1 = new SpannableStringBuilder(desString);
            ScanExampleSpan clickSpan1 = new ScanExampleSpan(this, 0);
            // The span covers the last four characters, exactly the trailing "掃描範例" label, so any
            // new text must still end with that label; the index passed to ScanExampleSpan is
            // different in each branch, 0 through 4.
            spannable1.setSpan(clickSpan1, desString.length()-4, desString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionView.setText(spannable1);
            // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView instructions = (ImageView) findViewById(R.id.btn_question);
            instructions.setImageResource(R.drawable.icon_question_mark);
            // Posting defers the ImageAnimator until the view has been laid out; it gets the same
            // index as this branch's span.
            instructions.post(new ImageAnimator(instructions, 0));

            appState.logFunctionEvent(ScanV4Activity.this, "Y", "掃描條碼", "掃描條碼-載具歸戶");
        }
        else if ("invoice_query".equals(type)){

            // Only invoice_query shows the direct-query area and the info button, on top of the
            // carrier area shared with invoice.
            FrameLayout fileQuery = (FrameLayout) findViewById(R.id.file_query);
            fileQuery.setVisibility(View.VISIBLE);
            fileQuery.setOnClickListener(this);
            queryButton.setVisibility(View.VISIBLE);
            invoiceLayout.setVisibility(View.VISIBLE);
            titleView.setText("發票查詢");
            String desString = "請對準電費帳單之載具號碼，分別掃描3段條碼後，將自動連結範例公司官網進行查詢作業。\n掃描範例";
            SpannableStringBuilder spannable1 = new SpannableStringBuilder(desString);
            ScanExampleSpan clickSpan1 = new ScanExampleSpan(this, 1);
            spannable1.setSpan(clickSpan1, desString.length()-4, desString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionView.setText(spannable1);
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView instructions = (ImageView) findViewById(R.id.btn_question);
            instructions.setImageResource(R.drawable.icon_question_mark);
            instructions.post(new ImageAnimator(instructions, 1));

            appState.logFunctionEvent(ScanV4Activity.this, "Y", "掃描條碼", "掃描條碼-發票查詢");
        }
        else if ("case_scan".equals(type) || "case_scan_return".equals(type)){
            titleView.setText("掃描登記單回條");
            String desString = "將QRCode放入框中就能自動掃描。\n掃描範例";
            SpannableStringBuilder spannable1 = new SpannableStringBuilder(desString);
            ScanExampleSpan clickSpan1 = new ScanExampleSpan(this, 2);
            spannable1.setSpan(clickSpan1, desString.length()-4, desString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionView.setText(spannable1);
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            appState.logFunctionEvent(ScanV4Activity.this, "Y", "掃描條碼", "掃描條碼-臨櫃案件進度查詢");
        }
        else if ("point_bind".equals(type)){
            titleView.setText("掃描帳單");
            String desString = "將電費帳單背面「電力即點APP綁定電號」之QRCode放入框中就能自動掃描\n" +
                    "掃描範例";
            SpannableStringBuilder spannable1 = new SpannableStringBuilder(desString);
            ScanExampleSpan clickSpan1 = new ScanExampleSpan(this, 3);
            spannable1.setSpan(clickSpan1, desString.length()-4, desString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionView.setText(spannable1);
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if ("invitedCode_return".equals(type)){
            // This type sets only the title, so the description keeps whatever text the layout
            // defines.
            titleView.setText("掃描邀請碼");
        }
        else{
            String desString = "將電費單上行動支付掃描繳費之QRCode放入框中就能自動掃描。\n掃描範例";
            SpannableStringBuilder spannable1 = new SpannableStringBuilder(desString);
            ScanExampleSpan clickSpan1 = new ScanExampleSpan(this, 4);
            spannable1.setSpan(clickSpan1, desString.length()-4, desString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionView.setText(spannable1);
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            appState.logFunctionEvent(ScanV4Activity.this, "Y", "掃描條碼", "掃描條碼-掃描繳費");
        }

        // Keeps the display from sleeping while the camera waits for a code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        orientationSensor = new InactivityTimer(this);
        scanHistory = new ActivityBeepManager(this);

        // Links are fetched by the keys "111", "112" and "115"; concatenating with "" makes the
        // field a String whatever getWebLink returns.
        invoiceSearchUrl = "" + appState.getWebLink(ScanV4Activity.this, "111");
        invoicePostUrl = "" + appState.getWebLink(ScanV4Activity.this, "112");
        invoiceQueryUrl = "" + appState.getWebLink(ScanV4Activity.this, "115");
    }

    @Override
    public void onClick(View v) {
        // Each navigation case starts WebActivity and then finishes the scanner, so going back
        // does not return to the camera.
        switch (v.getId()) {
            case R.id.file_choose:
                // For types other than the two invoice ones this case does nothing.
                if ("invoice".equals(type)){
                    //連結
                    Intent intent = new Intent(ScanV4Activity.this, WebActivity.class);
                    intent.putExtra("title", "載具歸戶");
                    intent.putExtra("url" , invoicePostUrl);
                    // With CLEAR_TOP and SINGLE_TOP, any activities above an existing WebActivity
                    // in the task are cleared, and that instance receives the intent instead of a
                    // new one being created.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
                else if ("invoice_query".equals(type)){
                    //連結
                    Intent intent = new Intent(ScanV4Activity.this, WebActivity.class);
                    intent.putExtra("title", "發票查詢");
                    intent.putExtra("url" , invoiceSearchUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.scan_query:
                // Only shows an explanatory message; the scanner stays open.
                appState.showSimpleErrorDialog(this, "此項功能為連線至本公司官網之電子發票平台，進行查詢作業。");
                break;
            // Always opens invoiceQueryUrl, whatever the type; the view is only made visible for
            // invoice_query.
            case R.id.file_query: //發票查詢
                //連結
                Intent intent = new Intent(ScanV4Activity.this, WebActivity.class);
                intent.putExtra("title", "發票查詢");
                intent.putExtra("url" , invoiceQueryUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.scan_back:
                finish();
                break;
        }
    }

    /**
     * Shows the given drawable resource as the whole content of a dialog with no title; taps on
     * the image go to DialogButtonListener with index 0.
     */
    public final void showImageDialog(int image){
        final Dialog dialog = new Dialog(this);
        ImageView iv = new ImageView(this);
        iv.setOnClickListener(new DialogButtonListener(dialog,0));
        iv.setBackgroundResource(image);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(iv);
        dialog.show();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-applies the preview rotation whenever the configuration reports a new orientation.
        setCameraOrientation(newConfig.orientation);
    }

    /**
     * Portrait rotates the preview by 90 degrees and landscape uses 0; any other value leaves the
     * camera unchanged. The camera must already be open, because getCamera is dereferenced.
     */
    public final void setCameraOrientation(int orientation)
    {
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            cameraManager.getCamera().setDisplayOrientation(90);
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            cameraManager.getCamera().setDisplayOrientation(0);
            ImageView instructions = (ImageView) findViewById(R.id.btn_question);
            // In landscape, a ViewPostTask built with 8 and false is also queued on the info
            // button.
            instructions.post(new ViewPostTask(this, instructions, 8, false));
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        if (decoder != null)
        {
            // Stopping the decoder before the camera is closed ends decoding before closeDriver
            // releases the camera it was built with.
            decoder.quitSynchronously();
            decoder = null;
        }
        if (!surfaceReady)
        {
            surfaceView.getHolder().removeCallback(this);
        }
        // If any of these three calls throws, the exception is ignored and the calls after it in
        // this block are skipped.
        try
        {
            orientationSensor.shutdown();
            cameraManager.closeDriver();
            scanHistory.close();
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public final void onPause()
    {
        // Same teardown order as onDestroy; the camera is closed on every pause and reopened by
        // the next onResume.
        if (decoder != null)
        {
            decoder.quitSynchronously();
            decoder = null;
        }
        if (!surfaceReady)
        {
            surfaceView.getHolder().removeCallback(this);
        }
        orientationSensor.onPause();
        scanHistory.close();
        cameraManager.closeDriver();
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        // A fresh manager and a null decoder make startPreview open the camera and build a new
        // decoder.
        cameraManager = new CameraManager(getApplication());
        decoder = null;
        // If the surface survived the pause, surfaceCreated will not fire again, so the preview is
        // started here; otherwise surfaceCreated starts it once it arrives.
        if (surfaceReady)
        {
            startPreview(surfaceView.getHolder());
        }
        else
        {
            surfaceView.getHolder().addCallback(this);
        }
        orientationSensor.onResume();

        //app state
        appState.activityContext = ScanV4Activity.this;

        super.onResume();
    }

    public final void showCameraErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.scan_v4_dialog_alert_title));
        builder.setMessage("相機開啟錯誤，請確認權限是否開啟");
        // The OK button is handled by CameraErrorListener with index 0.
        builder.setPositiveButton("確定", new CameraErrorListener(0, this));
        builder.show();
    }

    /**
     * Does nothing when the camera is already open. If openDriver throws, decoder stays null and
     * scanArea is not recomputed.
     */
    public final void startPreview(SurfaceHolder surfaceHolder)
    {
        // 檢查
        if (surfaceHolder == null)
        {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (!cameraManager.isOpen())
        {
            try
            {
                cameraManager.openDriver(surfaceHolder);

                //開始辨識
                if (decoder == null)
                {
                    // The decoder gets this activity as its host, which supplies getCropRect and
                    // receives handleDecode; 768 is passed through unchanged.
                    decoder = new ScanActivityHandler(this, cameraManager, 768);
                }
                // computeScanArea reads the camera resolution, so it runs only after openDriver
                // has succeeded.
                computeScanArea();

                // Rotation is applied only after openDriver, since setCameraOrientation needs the
                // open camera.
                setCameraOrientation(getResources().getConfiguration().orientation);
            }
            catch (IOException IE)
            {
                // Both failure types end in the same dialog telling the user to check the camera
                // permission.
                showCameraErrorDialog();
            }
            catch (RuntimeException RE)
            {
                showCameraErrorDialog();
            }
        }
    }

    /**
     * Calculates and stores the area of photographed area in {@link #scanArea}.
     */
    public final void computeScanArea()
    {
        //最後計算所得到的螢幕解析度
        Point screenResolution = cameraManager.getCameraResolution();
        int surfaceWidth = screenResolution.y;
        int surfaceHeight = screenResolution.x;
        // The preview is rotated 90° in portrait, so the camera's resolution has x and y
        // swapped relative to the surface; y is taken as width and x as height. The band covers
        // the middle 40% of the height, from 30% to 70%; with a resolution of (1920,1080) this
        // gives Rect(0,576,1080,1344).
        scanArea = new Rect(0, surfaceHeight*3/10, surfaceWidth, surfaceHeight*7/10);
    }

    /**
     * Surface size changes are not handled; the crop area stays as computed when the camera
     * opened.
     */
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    public final void surfaceCreated(SurfaceHolder holder)
    {
        // The guard keeps a repeated callback from starting a second preview while the surface is
        // already marked ready.
        if (!surfaceReady)
        {
            surfaceReady = true;
            startPreview(holder);
        }
    }

    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clearing the flag makes the next onResume register for surfaceCreated instead of opening
        // the camera on a surface that is gone.
        surfaceReady = false;
    }

    /**
     * Implements ScanActivityHandler.Host and returns the shared static rectangle, which is null
     * before any camera has opened.
     */
    public Rect getCropRect() {
        return scanArea;
    }

    /**
     * A decoded code, handled per type as on the v3 scanner: the three invoice codes are collected
     * (subtitleView/hintView/footerView, optionA/B/C) before the web page opens; a case receipt QR
     * creates the case; the "return" types hand the text back; a payment QR queries the bill.
     */
    public void handleDecode(Result scanResult, Bundle bundle) {
        // Each decode counts as user activity for the inactivity timer.
        orientationSensor.onActivity();

        String rawResult = scanResult.getText();

        if ("invoice".equals(type) || "invoice_query".equals(type)) {
            // The three checks below are independent ifs, so one decode is tested against all of
            // them; a length-6 value other than the accepted one shows a dialog, and decoding
            // still restarts below.
            if (rawResult.length() == 6) {
                if (rawResult.equals("ED0003")) {
                    subtitleView.setText("載具類別編號:" + rawResult);
                    optionA = true;
                }
                else {
                    appState.showSimpleErrorDialog(this, "此載具號碼非屬範例公司帳單，請重新確認");
                }
            }
            // A 15-character value containing "BB" cannot be all digits, so the second and third
            // checks never both match the same scan.
            if (rawResult.contains("BB") && rawResult.length() == 15) {
                hintView.setText("載具號碼:" + rawResult);
                optionB = true;
                labelText = rawResult;
            }
            // Digits are checked on the trimmed text, but the label and valueText keep the
            // untrimmed text.
            if (Pattern.matches("[0-9]{15}", rawResult.trim())) {
                footerView.setText("檢核碼:" + rawResult);
                optionC = true;
                valueText = rawResult;
            }
            // When all three flags are set, post picks both title and URL: invoice uses the
            // registration URL, invoice_query uses the search URL. Otherwise decoding restarts so
            // the next code can be read.
            if (optionA && optionB && optionC) {
                boolean post = "invoice".equals(type);
                Intent intent = new Intent(this, WebActivity.class);
                startActivity(intent.putExtra("title", post ? "載具歸戶" : "發票查詢").putExtra("code2", labelText).putExtra("code3", valueText)
                        .putExtra("url", post ? invoicePostUrl : invoiceSearchUrl).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
            else {
                decoder.restartPreviewAndDecode();
            }
        }
        else if ("case_scan".equals(type)) {
            // The text after the first '?' is split on '&' and each pair is cut at its first '=',
            // then both sides are URL-decoded: "…aspx?dist=12&cpsno=345&custname=A" maps dist to
            // "12", cpsno to "345" and custname to "A".
            if (rawResult.contains("newnas/nawp090qr.aspx")) {
                try {
                    HashMap<String, String> resultMap = new HashMap<>();
                    for (String s : rawResult.split("\\?")[1].split("&")) {
                        int pos = s.indexOf("=");
                        // A URL with no '?' or a pair with no '=' throws here, and the exception
                        // goes to the catch below; a missing key later yields null from the map.
                        resultMap.put(URLDecoder.decode(s.substring(0, pos), "UTF-8"), URLDecoder.decode(s.substring(pos + 1), "UTF-8"));
                    }
                    // MyCaseCallback builds the applyNo from these two.
                    labelText = resultMap.get("dist");
                    valueText = resultMap.get("cpsno");
                    // The request result is handled by MyCaseCallback, not by this method.
                    createMyCase(resultMap.get("custname"), labelText, valueText);
                } catch (Exception e) {
                }
            }
            else {
                showScanError("QR code格式錯誤，請掃描「收到登記單回條」上範例公司官網(進度查詢)字樣之QR Code，詳見掃描範例。");
            }
        }
        else if ("case_scan_return".equals(type)) {
            // This check is stricter than case_scan: the required substring includes a host name
            // before the same path.
            if (rawResult.contains("wapp.morningstar.example/newnas/nawp090qr.aspx")) {
                returnResult(rawResult);
            }
            else {
                showScanError("QR code格式錯誤，請掃描「收到登記單回條」上範例公司官網(進度查詢)字樣之QR Code，詳見掃描範例。");
            }
        }
        else if ("point_bind".equals(type)) {
            // Only QR codes of length 30 or 32 are accepted, and their text is returned unchanged.
            if (scanResult.getBarcodeFormat().toString().equals("QR_CODE") && (rawResult.length() == 30 || rawResult.length() == 32)) {
                returnResult(rawResult);
            }
            else {
                showScanError("QR code格式錯誤，請掃描有「電力即點APP綁定電號」字樣之QR Code，詳見掃描範例。");
            }
        }
        else if ("invitedCode_return".equals(type)) {
            // Any decoded text is returned without validation.
            returnResult(rawResult);
        }
        else {
            // Keeps the text after the last '?', or the whole text when there is none, since
            // lastIndexOf gives -1 and +1 makes 0; "abc?XYZ" gives "XYZ". It must be a QR code
            // whose kept part is exactly 64 characters.
            String result = rawResult.substring(rawResult.lastIndexOf('?') + 1);
            if (!scanResult.getBarcodeFormat().toString().equals("QR_CODE") || result.length() != 64) {
                showScanError("QR code格式錯誤，請掃描有「行動支付掃描繳費」字樣之QR Code，詳見掃描範例。");
            }
            else if ("return".equals(type)) {
                // The "return" type hands back the full raw text, while the bill query gets only
                // the suffix.
                returnResult(rawResult);
            }
            else {
                queryCustomerBill(result);
            }
        }
    }

    /**
     * The decoded text is added to the launching intent under "rawResult", and that intent is sent
     * back to the caller with RESULT_OK.
     */
    public final void returnResult(String rawResult) {
        getIntent().putExtra("rawResult", rawResult);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * The error dialog of the scanner; its OK button starts the next decode.
     */
    public final void showScanError(String message) {
        // Non-cancelable, so only the OK button closes the dialog and restarts decoding.
        final AlertDialog errorDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        errorDialog.setCancelable(false);
        errorDialog.show();
        View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        // The custom layout is set on the dialog window after show(), replacing the content the
        // builder produced.
        errorDialog.getWindow().setContentView(dialogLayout);
        ((TextView) dialogLayout.findViewById(R.id.msg_textView)).setText(message);
        dialogLayout.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                errorDialog.dismiss();
                progressDialog.dismiss();
                decoder.restartPreviewAndDecode();
            }
        });
    }

    /**
     * Looks up the bill of the scanned payment code (api/mybill/multi/cust/list) and opens the
     * payment page when exactly one bill with rtnCode "0" or "-1" comes back.
     */
    public final void queryCustomerBill(String customNo) {
        // The request body holds the encrypted "mmMyKey" preference as phoneNo, the Android ID,
        // and a one-element list with the scanned code.
        HashMap<String, Object> params = MediaDialogUtil.createParams(progressDialog);
        List<String> customNoList = new ArrayList<>();
        customNoList.add(customNo);
        params.put("phoneNo", appState.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", appState.getAndroidId());
        params.put("customNoList", customNoList);

        // The stored "access_token" preference is sent with the POST, and the handler below
        // receives the parsed response.
        new RequestTask().execute("POST", "api/mybill/multi/cust/list", appState.getStringPreference("access_token", this), params,
                getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> returnData) {
                try {
                    // Any code other than 1 shows the server's message, and its OK button resumes
                    // scanning.
                    if (((Integer) returnData.get("code")) != 1) {
                        showScanError(returnData.get("message").toString());
                    }
                    else if (!returnData.get("data").toString().equals("null")) {
                        ArrayList<Map> billList = (ArrayList<Map>) returnData.get("data");
                        // rtnCode is read only when exactly one bill comes back; with zero or two
                        // bills it is "" and the user sees "查無待繳電費".
                        String rtnCode = billList.size() == 1 ? billList.get(0).get("rtnCode").toString() : "";
                        if ("0".equals(rtnCode) || "-1".equals(rtnCode)) {
                            Intent intent = new Intent(ScanV4Activity.this, PaymentV3Activity.class);
                            intent.putExtra("type", "scan");
                            // The customer number passed on is the one from the response, not the
                            // scanned string.
                            intent.putExtra("customNo", (String) billList.get(0).get("customNo"));
                            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            finish();
                        }
                        else {
                            showScanError("查無待繳電費");
                        }
                    }
                }
                catch (Exception e) {
                    // A failed cast or a missing key in the response lands here, which shows a
                    // generic error and restarts decoding.
                    appState.showSimpleErrorDialog(ScanV4Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    decoder.restartPreviewAndDecode();
                }
                // Runs after every outcome handled above, so the progress dialog never stays open
                // once a response arrives.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> returnData) {
                // On a login timeout the progress dialog is closed and scanning resumes.
                progressDialog.dismiss();
                decoder.restartPreviewAndDecode();
            }
        });
    }

    /**
     * Called from the case_scan branch with custname, dist and cpsno; it posts them to
     * api/mycase/create together with the encrypted phone key and Android ID.
     */
    public final void createMyCase(String custName, String areaCode, String fmNo){

        HashMap<String, String> params = MediaDialogUtil.createParams(progressDialog);
        params.put("phoneNo",appState.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId",appState.getAndroidId());
        params.put("custName", custName);
        params.put("areaCode", areaCode);
        params.put("fmNo", fmNo);
        // The two network fields are always sent as empty strings from this screen.
        params.put("netType","");
        params.put("netNO","");

        RequestTask request = new RequestTask();
        // The response goes to MyCaseCallback with index 1.
        request.execute("POST", "api/mycase/create", appState.getStringPreference("access_token", this), params,
                getApplicationContext(), new MyCaseCallback(this, 1));
    }

}
