/*
 * Runs a camera scanner screen whose behaviour depends on the launching intent's type extra.
 * declare builds the hint text and buttons for each mode, and handleDecode interprets each decoded
 * barcode or QR code for that mode. The invoice modes collect three separate barcodes over several
 * scans before opening WebActivity. Case scanning parses a URL query and posts a case-creation
 * request, and payment scanning posts a bill lookup. The return-style modes hand the raw text back
 * through setResult. onCreate must call declare and then initWin before onResume, because
 * initCameraManager uses the inactivity timer that initWin creates.
 */
package com.renratix.mobilecounter.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.camera.CameraManager;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.ActivityBeepManager;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.InactivityTimer;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.utils.ScanActivityHandler;
import com.renratix.mobilecounter.android.app.v2.CaseV2Activity;
import com.renratix.mobilecounter.android.app.v2.PaymentV2Activity;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.zxing.Result;

/**
 * State is shared across callbacks. handler exists only while the camera is open, isHasSurface
 * tracks whether the preview surface is alive, and the three isCode flags build up over successive
 * scans until all are true.
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener, ScanActivityHandler.Host {

    //ToolBar
    public TextView title_textView;
    public Bundle bundle;
    public ImageView back_btn, info_btn;
    public static final int DEFAULT_CODE = 0x00000000;
    public Dialog progress_dialog;

    //tool
    private ActivityBeepManager beepManager;
    private CameraManager cameraManager;
    private ScanActivityHandler handler;
    /**
     * Static, so a crop computed by one instance stays visible to later instances until initCrop
     * replaces it.
     */
    private static Rect mCropRect = null;
    private InactivityTimer inactivityTimer;
    private SurfaceView scanPreview = null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. initCameraManager uses it to open the
     * camera at once or wait for the surface, and onPause/onDestroy use it to decide whether to
     * unregister the callback.
     */
    private boolean isHasSurface = false;
    public GlobalVariable globalVariable;

    /**
     * Screen diagonal in inches, computed once in onCreate from pixel size and densityDpi.
     */
    public double screenInches = 0;
    public Intent intent;
    private static final String TAG = "ScanActivity";
    //var
    public String type = "";
    /**
     * Hold the most recent scanned carrier number and check code. Each matching scan overwrites
     * them, and they become extras once all three flags are set.
     */
    public String code2String = "", code3String = "";
    public TextView code1_textView, code2_textView, code3_textView, info_textView;
    public FrameLayout code_btn;
    /**
     * Initial values only. onCreate replaces all three with the results of getWebLink before any
     * button can be tapped.
     */
    public String webUrl_111 = "https://billing.utility.example/einvoice/search_1";
    public String webUrl_112 = "https://billing.utility.example/einvoice/post1";
    public String webUrl_115 = "https://billing.utility.example/einvoice/invoicequery2";
    /**
     * One flag per required barcode. They stay set across scans, so the three codes can be read in
     * any order and in separate scans.
     */
    public boolean isCode1Ok = false, isCode2Ok = false, isCode3Ok = false;

    /**
     * Routes the toolbar and mode buttons. The two web buttons open WebActivity and then finish
     * this activity, so the scanner does not stay underneath.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                globalVariable.showSimpleErrorDialog(this, "此項功能為連線至本公司官網之電子發票平台，進行查詢作業。");
                break;

            case R.id.code_btn:
                // code_btn is shown in both invoice modes, and the mode decides which configured
                // link opens. Any other type does nothing here.
                if ("invoice".equals(type)) {
                    startActivity(new Intent(this, WebActivity.class).putExtra("title", "載具歸戶").putExtra("url", webUrl_112).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                } else if ("invoice_query".equals(type)) {
                    startActivity(new Intent(this, WebActivity.class).putExtra("title", "發票查詢").putExtra("url", webUrl_111).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
                break;


            // Only wired up in invoice_query mode, where declare makes code2_btn visible and
            // registers this listener.
            case R.id.code2_btn:
                startActivity(new Intent(this, WebActivity.class).putExtra("title", "發票查詢").putExtra("url", webUrl_115).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;
        }
    }

    /**
     * Binds views and reads the type extra, then configures hint text, buttons and analytics for
     * that mode. It must run before initWin and before the web links are loaded in onCreate,
     * because it assigns globalVariable and progress_dialog, which later code uses.
     */
    public void declare() {
        intent = getIntent();
        bundle = intent.getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        scanPreview = (SurfaceView) findViewById(R.id.preview_view);

        code_btn = (FrameLayout) findViewById(R.id.code_btn);
        code_btn.setOnClickListener(this);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        info_btn = (ImageView) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        title_textView = (TextView) findViewById(R.id.textView);

        info_textView = (TextView) findViewById(R.id.info_textView);
        code1_textView = (TextView) findViewById(R.id.code1_textView);
        code2_textView = (TextView) findViewById(R.id.code2_textView);
        code3_textView = (TextView) findViewById(R.id.code3_textView);

        // With no extras or no type key, type stays empty and the final else branch sets up
        // payment scanning.
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                type = bundle.getString("type");
            }
        }

        if ("invoice".equals(type)) {
            SpannableStringBuilder title = new SpannableStringBuilder();
            code_btn.setVisibility(View.VISIBLE);
            title_textView.setText("載具歸戶");


            // The clickable span must cover exactly the trailing four-character label after the
            // newline. Offset 42 is the 41-character sentence plus the newline, so editing the
            // sentence means recomputing both offsets.
            title.append("請對準電費帳單之載具號碼，分別掃描3段條碼後，將自動連結宏光公司官網進行歸戶作業。\n掃描範例");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showBarCodePicDialog(R.drawable.barcode_pic);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_greenBlue));

                }
            };
            title.setSpan(clickableSpan, 42, 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            info_textView.setText(title);
            info_textView.setMovementMethod(LinkMovementMethod.getInstance());


            ImageView frame_scan_imageview = (ImageView) findViewById(R.id.frame_scan_imageview);
            frame_scan_imageview.setImageResource(R.drawable.frame_scan_barcode_v2);
            // Posted so it runs after the view is laid out with its params. The cast needs the
            // image's parent to be a LinearLayout, and weight 100 enlarges the scan frame for the
            // barcode modes.
            frame_scan_imageview.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame_scan_imageview.getLayoutParams();
                    params.weight = 100;
                    frame_scan_imageview.setLayoutParams(params);
                }
            });
            globalVariable.logFunctionEvent(this, "Y", "掃描條碼", "掃描條碼-載具歸戶");
        } else if ("invoice_query".equals(type)) {
            SpannableStringBuilder title = new SpannableStringBuilder();
            FrameLayout code2_btn = (FrameLayout) findViewById(R.id.code2_btn);
            code2_btn.setVisibility(View.VISIBLE);
            code2_btn.setOnClickListener(this);
            info_btn.setVisibility(View.VISIBLE);

            code_btn.setVisibility(View.VISIBLE);
            title_textView.setText("發票查詢");


            title.append("請對準電費帳單之載具號碼，分別掃描3段條碼後，將自動連結宏光公司官網進行查詢作業。\n掃描範例");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showBarCodePicDialog(R.drawable.barcode_pic);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_greenBlue));

                }
            };
            // Same offsets as the invoice hint: the sentence differs by one character but keeps
            // the same length, so the label still starts at 42.
            title.setSpan(clickableSpan, 42, 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            info_textView.setText(title);
            info_textView.setMovementMethod(LinkMovementMethod.getInstance());


            ImageView frame_scan_imageview = (ImageView) findViewById(R.id.frame_scan_imageview);
            frame_scan_imageview.setImageResource(R.drawable.frame_scan_barcode_v2);
            frame_scan_imageview.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame_scan_imageview.getLayoutParams();
                    params.weight = 100;
                    frame_scan_imageview.setLayoutParams(params);
                }
            });
            globalVariable.logFunctionEvent(this, "Y", "掃描條碼", "掃描條碼-發票查詢");
        } else if ("case_scan".equals(type) || "case_scan_return".equals(type)) {
            title_textView.setText("掃描登記單回條");
            SpannableStringBuilder title = new SpannableStringBuilder();
            title.append("將QRCode放入框中就能自動掃描。\n掃描範例");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showBarCodePicDialog(R.drawable.qrcode_pic_case);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_greenBlue));
                }
            };
            // The sentence plus newline is 19 characters, so 19 to 23 marks the four-character
            // label.
            title.setSpan(clickableSpan, 19, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            info_textView.setText(title);
            info_textView.setMovementMethod(LinkMovementMethod.getInstance());
            globalVariable.logFunctionEvent(this, "Y", "掃描條碼", "掃描條碼-臨櫃案件進度查詢");

        } else if ("point_bind".equals(type)) {
            title_textView.setText("掃描帳單");

            SpannableStringBuilder title = new SpannableStringBuilder();
            title.append("將電費帳單背面「電力即點APP綁定電號」之QRCode放入框中就能自動掃描\n掃描範例");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showBarCodePicDialog(R.drawable.qrcode_pic_tppip);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_greenBlue));

                }
            };
            // 37 characters of sentence plus the newline puts the label at 38 to 42. This mode
            // logs no function event, unlike the others.
            title.setSpan(clickableSpan, 38, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            info_textView.setText(title);
            info_textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Used by every type not matched above, including the return type that hands a payment
            // code back to the caller.
            SpannableStringBuilder title = android.support.v4.media.ScreenSnippets.newSpannableBuilder("將電費單上行動支付掃描繳費之QRCode放入框中就能自動掃描。\n掃描範例");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showBarCodePicDialog(R.drawable.qrcode_pic);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_greenBlue));
                }
            };
            // The sentence is 31 characters and the newline makes 32, so the span covers
            // characters 32 to 35.
            title.setSpan(clickableSpan, 32, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            info_textView.setText(title);
            info_textView.setMovementMethod(LinkMovementMethod.getInstance());

            globalVariable.logFunctionEvent(this, "Y", "掃描條碼", "掃描條碼-掃描繳費");
        }
    }

    /**
     * Called with each decoded result. Every branch either leaves the activity (startActivity or
     * setResult then finish), starts a network request, or shows a dialog or restart that resumes
     * decoding. The inactivity timer is reset first, so scans count as activity.
     */
    public void handleDecode(Result rawResult, Bundle barcode) {
        inactivityTimer.onActivity();
        final String result = rawResult.getText();
        if ("invoice".equals(type)) {

            // A six-character result is accepted as the first code only when it exactly equals the
            // fixed value. Any other six-character text shows an error, and the restart below
            // still runs because the flags are incomplete.
            if (result.length() == 6) {
                if (result.equals("ED0003")) {//ED0003
                    code1_textView.setText("載具類別編號:" + result);
                    isCode1Ok = true;
                } else {
                    globalVariable.showSimpleErrorDialog(this, "此載具號碼非屬宏光帳單，請重新確認");
                }
            }

            // The three tests are independent, so one scan can set at most the matching flag. A
            // 15-character text containing letters fails isCode3, which needs 15 digits, so the
            // second and third patterns cannot both match.
            if (result.contains("BB") && result.length() == 15) {
                code2_textView.setText("載具號碼:" + result);
                isCode2Ok = true;
                code2String = result;
            }

            if (isCode3(result)) {
                code3_textView.setText("檢核碼:" + result);
                isCode3Ok = true;
                code3String = result;
            }


            // Until all three flags are set, decoding restarts so the next barcode can be read.
            // Once complete, the stored carrier number and check code go to WebActivity.
            if (!(isCode1Ok && isCode2Ok && isCode3Ok)) {
                handler.restartPreviewAndDecode();
            } else {
                startActivity(new Intent(this, WebActivity.class).putExtra("title", "載具歸戶").putExtra("code2", code2String).putExtra("code3", code3String).putExtra("url", "https:/billing.utility.example/einvoice/post1").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        } else if ("invoice_query".equals(type)) {

            // Same three-part collection as invoice mode. Only the final destination differs: it
            // uses the configured query link and title.
            if (result.length() == 6) {
                if (result.equals("ED0003")) {//ED0003
                    code1_textView.setText("載具類別編號:" + result);
                    isCode1Ok = true;
                } else {
                    globalVariable.showSimpleErrorDialog(this, "此載具號碼非屬宏光帳單，請重新確認");
                }
            }

            if (result.contains("BB") && result.length() == 15) {
                code2_textView.setText("載具號碼:" + result);
                isCode2Ok = true;
                code2String = result;
            }

            if (isCode3(result)) {
                code3_textView.setText("檢核碼:" + result);
                isCode3Ok = true;
                code3String = result;
            }


            if (!(isCode1Ok && isCode2Ok && isCode3Ok)) {
                handler.restartPreviewAndDecode();

            } else {
                startActivity(new Intent(this, WebActivity.class).putExtra("title", "發票查詢").putExtra("code2", code2String).putExtra("code3", code3String).putExtra("url", webUrl_111).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        } else if ("case_scan".equals(type)) {

            // Only text containing the expected page path is parsed. Anything else gets a blocking
            // error dialog whose OK button resumes scanning.
            if (result.contains("apps.utility.example/newnas/nawp090qr.aspx")) {
                try {

                    final String splitSequence = "&";
                    final String equalSequence = "=";

                    //decode出網址後，去除靜態網址
                    String queryParamContent = URLDecoder.decode(result, "UTF-8")
                            .replace("https://apps.utility.example/newnas/nawp090qr.aspx?", "");

                    //將參數網址以「&」切割成array
                    String[] array = queryParamContent.split(splitSequence);

                    //依據array的參數網址以「=」分隔成key, value，放到hashMap
                    Map<String, String> hashMap = new HashMap<String, String>();
                    for (int i = 0; i < array.length; i++) {
                        String unit = array[i];
                        int equalHitIndex = unit.indexOf(equalSequence);

                        // Splits at the first '='. A piece without '=' gives indexOf -1, and
                        // substring then throws. The catch below ignores that, so no request is
                        // made and decoding is not restarted.
                        String key = unit.substring(0, equalHitIndex);
                        key = URLDecoder.decode(key, "UTF-8");

                        String value = unit.substring(equalHitIndex + 1);
                        value = URLDecoder.decode(value, "UTF-8");

                        hashMap.put(key, value);
                    }

                    // Keys not present in the query come back as null from the map and are passed
                    // through as null.
                    createCaseData4Scan(hashMap.get("custname"), hashMap.get("dist"), hashMap.get("cpsno"));
                } catch (Exception e) {

                }
            } else {
                // show() comes before setContentView on the window because AlertDialog installs
                // its own layout when first shown. Setting the view afterwards replaces that
                // layout with the custom error layout.
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                dialog.show();
                LayoutInflater inflater = this.getLayoutInflater();
                View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                Window window = dialog.getWindow();
                window.setContentView(v);

                TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                textView.setText("QR code格式錯誤，請掃描「收到登記單回條」上宏光官網(進度查詢)字樣之QR Code，詳見掃描範例。");

                LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses the progress dialog as well, then restarts decoding. Without
                        // the restart the scanner would not read another code.
                        dialog.dismiss();
                        progress_dialog.dismiss();
                        handler.restartPreviewAndDecode();
                    }
                });
            }
        } else if ("case_scan_return".equals(type)) {

            // Hands the raw text back to the caller under "rawResult" with RESULT_OK. This happens
            // only while the launching extras still carry the case_scan_return type.
            if (result.contains("apps.utility.example/newnas/nawp090qr.aspx")) {
                if (getIntent().getExtras() != null) {
                    if ("case_scan_return".equals(getIntent().getExtras().getString("type"))) {
                        getIntent().putExtra("rawResult", result);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                dialog.show();
                LayoutInflater inflater = this.getLayoutInflater();
                View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                Window window = dialog.getWindow();
                window.setContentView(v);

                TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                textView.setText("QR code格式錯誤，請掃描「收到登記單回條」上宏光官網(進度查詢)字樣之QR Code，詳見掃描範例。");

                LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        progress_dialog.dismiss();
                        handler.restartPreviewAndDecode();
                    }
                });
            }

        } else if ("point_bind".equals(type)) {
            // Accepts only QR codes whose text is exactly 30 or 32 characters. Barcodes of another
            // format, or QR text of another length, get the same error dialog through separate
            // branches.
            if (rawResult.getBarcodeFormat().toString().equals("QR_CODE")) {
                if ((result.length() == 30 || result.length() == 32)) {
                    String customNo = result.substring(12, result.length());
                    String doubleConfirmKey = customNo.substring(customNo.length() - 5, customNo.length()); //取最後5碼
                    customNo = customNo.substring(0, customNo.length() - 5);
                    // The caller receives the full scanned text under "rawResult" with RESULT_OK.
                    getIntent().putExtra("rawResult", result);
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    LayoutInflater inflater = this.getLayoutInflater();
                    View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                    Window window = dialog.getWindow();
                    window.setContentView(v);

                    TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                    textView.setText("QR code格式錯誤，請掃描有「電力即點APP綁定電號」字樣之QR Code，詳見掃描範例。");

                    LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                    ok_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            progress_dialog.dismiss();
                            handler.restartPreviewAndDecode();
                        }
                    });
                }
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                dialog.show();
                LayoutInflater inflater = this.getLayoutInflater();
                View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                Window window = dialog.getWindow();
                window.setContentView(v);

                TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                textView.setText("QR code格式錯誤，請掃描有「電力即點APP綁定電號」字樣之QR Code，詳見掃描範例。");

                LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        progress_dialog.dismiss();
                        handler.restartPreviewAndDecode();
                    }
                });
            }
            return;
        } else {
            // Takes the text after the last '?'. When there is no '?', lastIndexOf gives -1, so
            // the whole text is used. For example, "...?" followed by 64 characters yields those
            // 64 characters.
            String act_payNo = result.substring(result.lastIndexOf('?') + 1, result.length());
            // Requires a QR code whose payment part is exactly 64 characters.
            if (rawResult.getBarcodeFormat().toString().equals("QR_CODE") && act_payNo.length() == 64) {
                if (rawResult.getBarcodeFormat().toString().equals("CODE_128") || rawResult.getBarcodeFormat().toString().equals("QR_CODE")) {
                    if (getIntent().getExtras() != null) {
                        // When launched with type "return", the caller receives the raw text.
                        // Otherwise, including when the activity was launched with no extras, the
                        // payment code is looked up through toPay.
                        if ("return".equals(getIntent().getExtras().getString("type"))) {
                            getIntent().putExtra("rawResult", result);
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } else {
                            toPay(act_payNo);
                        }
                    } else {
                        toPay(act_payNo);
                    }

                }
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                dialog.show();
                LayoutInflater inflater = this.getLayoutInflater();
                View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                Window window = dialog.getWindow();
                window.setContentView(v);

                TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                textView.setText("QR code格式錯誤，請掃描有「行動支付掃描繳費」字樣之QR Code，詳見掃描範例。");

                LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        progress_dialog.dismiss();
                        handler.restartPreviewAndDecode();
                    }
                });
            }
        }


    }


    /**
     * Posts a bill lookup for one payment code and, on a single matching record, opens
     * PaymentV2Activity for the returned customer number. The map returned by the helper is the
     * request body. The code goes in as a one-element customNoList together with the phone number
     * and device id.
     */
    public void toPay(String result) {
        HashMap<String, Object> map = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        ArrayList<String> customNoList = new ArrayList<String>();
        customNoList.add(result);

        map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        map.put("deviceId", globalVariable.getAndroidId());
        map.put("customNoList", customNoList);

        new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", this), map, this.getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void loginTimeOut(Map<String, Object> binding_Result) {
                progress_dialog.dismiss();
                handler.restartPreviewAndDecode();
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void onPostExecute(Map<String, Object> orderList) {
                try {
                    // A missing or non-integer code makes this cast throw. The catch below then
                    // shows a generic error and restarts decoding.
                    int code = (int) orderList.get("code");

                    if (code == 1) {
                        // A data value that prints as "null" skips every branch here and reaches
                        // only the final progress dismissal, with no dialog.
                        if (!orderList.get("data").toString().equals("null")) {
                            ArrayList data_ = (ArrayList) orderList.get("data");
                            // Exactly one record is expected for the single code sent. Zero or
                            // several records show the same no-outstanding-bill message as a
                            // failing rtnCode.
                            if (data_.size() == 1) {
                                Map map = (Map) data_.get(0);
                                String rtnCode = map.get("rtnCode").toString();
                                String showMsg = map.get("showMsg").toString();

                                // rtnCode "0" or "-1" opens payment. The customer number comes
                                // from the response rather than from the scanned code.
                                if ("0".equals(rtnCode) || "-1".equals(rtnCode)) {
                                    String customNo = (String) ((Map) data_.get(0)).get("customNo");
                                    startActivity(new Intent(ScanActivity.this, PaymentV2Activity.class).putExtra("type", "scan").putExtra("customNo", customNo).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                    finish();
                                } else {
                                    AlertDialog dialog = new AlertDialog.Builder(ScanActivity.this, R.style.errorDialog_v2).create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    LayoutInflater inflater = getLayoutInflater();
                                    View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                                    Window window = dialog.getWindow();
                                    window.setContentView(v);

                                    TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                                    textView.setText("查無待繳電費");

                                    LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                                    ok_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            progress_dialog.dismiss();
                                            handler.restartPreviewAndDecode();
                                        }
                                    });
                                }
                            } else {
                                AlertDialog dialog = new AlertDialog.Builder(ScanActivity.this, R.style.errorDialog_v2).create();
                                dialog.setCancelable(false);
                                dialog.show();
                                LayoutInflater inflater = getLayoutInflater();
                                View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                                Window window = dialog.getWindow();
                                window.setContentView(v);

                                TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                                textView.setText("查無待繳電費");

                                LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        progress_dialog.dismiss();
                                        handler.restartPreviewAndDecode();
                                    }
                                });
                            }
                        }
                    } else {
                        // For a code other than 1, the server's message text is shown as is, and
                        // its OK button resumes scanning.
                        AlertDialog dialog = new AlertDialog.Builder(ScanActivity.this, R.style.errorDialog_v2).create();
                        dialog.setCancelable(false);
                        dialog.show();
                        LayoutInflater inflater = getLayoutInflater();
                        View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                        Window window = dialog.getWindow();
                        window.setContentView(v);

                        TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                        textView.setText(orderList.get("message").toString());

                        LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                handler.restartPreviewAndDecode();
                                progress_dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ScanActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    handler.restartPreviewAndDecode();
                }
                // Runs after every outcome, including the catch, so the progress dialog never
                // stays up when no other dialog dismisses it.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Matches exactly 15 ASCII digits after trimming. "123456789012345" matches, while a 14-digit
     * string or one containing letters does not. The trim applies only to this test, and callers
     * store the untrimmed text.
     */
    public static boolean isCode3(String str) {
        Pattern pattern = Pattern.compile("[0-9]{15}");
        return pattern.matcher(str.trim()).matches();
    }


    /**
     * Posts a case-creation request from the parsed QR fields. On success it opens CaseV2Activity
     * with applyNo built by joining areaCode and fmNo, for example "01" and "123456" give
     * "01123456". netType and netNO are always sent empty.
     */
    private void createCaseData4Scan(String custName, String areaCode, String fmNo) {
        HashMap<String, Object> map = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        map.put("deviceId", globalVariable.getAndroidId());
        map.put("custName", custName);
        map.put("areaCode", areaCode);
        map.put("fmNo", fmNo);
        map.put("netType", "");
        map.put("netNO", "");

        String method = "POST";

        new RequestTask().execute(method, "api/mycase/create", globalVariable.getStringPreference("access_token", this), map, this.getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void loginTimeOut(Map<String, Object> signin_Result) {
                progress_dialog.dismiss();
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void onPostExecute(Map<String, Object> caseData) {
                try {
                    // A missing or non-integer code throws into the catch, which shows a generic
                    // error and restarts decoding.
                    int code = (int) caseData.get("code");

                    if (code == 1) {
                        // Passes the current type, which is case_scan on this path, so the case
                        // screen knows it was reached by scanning.
                        startActivity(new Intent(ScanActivity.this, CaseV2Activity.class).putExtra("type", type).putExtra("applyNo", areaCode + fmNo).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();

                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(ScanActivity.this, R.style.errorDialog_v2).create();
                        dialog.setCancelable(false);
                        dialog.show();
                        LayoutInflater inflater = getLayoutInflater();
                        View v = inflater.inflate(R.layout.layout_new_error_dialog, null);


                        Window window = dialog.getWindow();
                        window.setContentView(v);

                        TextView textView = (TextView) v.findViewById(R.id.msg_textView);
                        textView.setText(caseData.get("message").toString());

                        LinearLayout ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                handler.restartPreviewAndDecode();
                                progress_dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ScanActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    handler.restartPreviewAndDecode();
                }
                progress_dialog.dismiss();
            }
        });

    }

    /**
     * Shows a title-less dialog containing the example picture as the view background. Tapping the
     * picture dismisses it. Called from the hint-text spans in declare.
     */
    public void showBarCodePicDialog(int picResId) {
        final Dialog dialog = new Dialog(this);
        ImageView imageView = new ImageView(this);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        imageView.setBackgroundResource(picResId);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);

        dialog.show();
    }

    /**
     * The field is static, so the crop is shared across instances. It stays null until a camera
     * has been opened once.
     */
    public Rect getCropRect() {
        // initCrop replaces it on each successful camera open, so it reflects the latest camera
        // resolution.
        return mCropRect;
    }

    /**
     * Builds the crop from the camera resolution with x and y swapped. The Rect arguments are
     * left, top, right, bottom. For a 1920×1080 resolution, cameraWidth is 1080 and cameraHeight
     * is 1920, giving height 1344 and x 576, so the crop is (0, 576, 1080, 1344). Integer division
     * truncates.
     */
    private void initCrop() {
        int cameraWidth = getCameraManager().getCameraResolution().y;
        int cameraHeight = getCameraManager().getCameraResolution().x;

        int width = cameraWidth;
        int height = cameraHeight * 7 / 10;
        int x = cameraHeight * 3 / 10;
        int y = 0;

        mCropRect = new Rect(y, x, width, height);
    }

    /**
     * Opens the camera on the given surface and creates the decode handler. The early return on an
     * already-open camera stops a second open when both onResume and surfaceCreated reach here.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {

        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        if (cameraManager.isOpen()) {
            return;
        }

        try {
            cameraManager.openDriver(surfaceHolder);
            // initCameraManager sets handler to null, so a new handler is built on every resume.
            if (handler == null) {
                handler = new ScanActivityHandler(this, cameraManager, 768);
            }
            // Runs only after openDriver succeeds, because it reads the resolution from the camera
            // manager.
            initCrop();
        } catch (IOException ioe) {
            // Both I/O and runtime failures while opening end in the same dialog, whose button
            // finishes the activity.
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * Shows a camera-open error asking the user to check permissions. Its only button finishes the
     * activity.
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("相機開啟錯誤，請確認權限是否開啟");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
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
     * Returns null between onPause and the next successful camera open.
     */
    public Handler getHandler() {
        return handler;

    }

    /**
     * Called from every onResume. It creates a fresh CameraManager and clears the handler, then
     * opens the camera at once if the surface survived the pause, or registers for surfaceCreated.
     * It needs inactivityTimer, which initWin creates in onCreate.
     */
    public void initCameraManager() {
        cameraManager = new CameraManager(getApplication());

        handler = null;

        if (isHasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(scanPreview.getHolder());
        } else {

            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            scanPreview.getHolder().addCallback(this);
        }
        inactivityTimer.onResume();
    }

    /**
     * Keeps the screen on while scanning and creates the inactivity timer and beep manager. These
     * must exist before onResume, onPause or onDestroy use them.
     */
    public void initWin() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inactivityTimer = new InactivityTimer(this);
        beepManager = new ActivityBeepManager(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes a few lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_scan);
/*****決定螢幕尺吋大小******************************************************************/
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // For example, 1080×1920 pixels at 480 dpi gives 2.25 and 4.0 inches. sqrt(5.0625 + 16) is
        // about 4.59 inches.
        double x = Math.pow(width / (double) metrics.densityDpi, 2);
        double y = Math.pow(height / (double) metrics.densityDpi, 2);
        screenInches = Math.sqrt(x + y);// 屏幕尺寸
/*****************************************************************/
        declare();
        initWin();

        String code1 = "111", code2 = "112", code3 = "115";
        // String concatenation turns a null link into the text "null" rather than leaving the
        // field null. This must follow declare, which assigns globalVariable.
        webUrl_111 = "" + globalVariable.getWebLink(this, code1);
        webUrl_112 = "" + globalVariable.getWebLink(this, code2);
        webUrl_115 = "" + globalVariable.getWebLink(this, code3);
    }

    /**
     * Releases scanning resources when the activity is destroyed. Failures during shutdown are
     * caught and ignored, so onDestroy never throws from here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        // The callback stays registered while a surface exists, so surfaceDestroyed can still
        // clear isHasSurface.
        if (!isHasSurface) {
            scanPreview.getHolder().removeCallback(this);
        }
        try {
            inactivityTimer.shutdown();
            cameraManager.closeDriver();
            beepManager.close();
        } catch (Exception e) {

        }
    }

    /**
     * The handler is stopped and cleared first, so the next resume builds a new one. The timer,
     * beep manager and camera driver are then closed before super.onPause.
     */
    @Override
    public void onPause() {
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        if (!isHasSurface) {
            scanPreview.getHolder().removeCallback(this);
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reopens the camera on every resume and records this activity as the current context in
        // the shared application object.
        initCameraManager();
        globalVariable.activityContext = this;
        super.onResume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard means the camera opens once per surface lifetime, even if this callback
        // repeats. surfaceDestroyed clears the flag so the next surface triggers a new open.
        if (!isHasSurface) {
            isHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isHasSurface = false;
    }
}
