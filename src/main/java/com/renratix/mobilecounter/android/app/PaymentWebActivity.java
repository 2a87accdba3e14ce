/*
 * Shows a payment web page in a WebView, fills in and submits its form, and moves to a receipt
 * screen when a result URL loads. onCreate copies the url, title, scale, order and sequence
 * numbers, amount and type from the intent extras into fields, then calls declare(). declare()
 * wires the buttons, configures the WebView and its client, and loads either the url with a bearer
 * token header or inline HTML. The client auto-submits pages under pay/page and, on success or
 * failure URLs, starts ReceiptSuccessV2Activity and finishes. TLS errors are passed only for a
 * server certificate whose SHA-256 digest matches a bundled one.
 */
package com.renratix.mobilecounter.android.app;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.AndroidBug5497Workaround;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BasicActivity;
import com.renratix.mobilecounter.android.app.v2.ReceiptSuccessV2Activity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class PaymentWebActivity extends BasicActivity {
    private static final String TAG = "PaymentWebActivity";
    public static final int NONE;
    public ImageView back_btn;
    public Button btnBack;
    public Button btnClose;
    public Button btnForward;
    public Button btnReload;
    public HashMap<String, Object> dataMap;
    public LinearLayout fun_layout;
    /**
     * The application object, cast in onCreate. It supplies the access token and is handed this
     * activity on each resume.
     */
    public GlobalVariable globalVariable;
    public Intent intent;
    private WebViewClient myClient;
    private String orderNo;
    private ProgressBar progressbar;
    /**
     * The initial WebView scale as text, parsed in declare; a non-numeric value is caught there
     * and ignored.
     */
    private String scale;
    private String sendSeqNo;
    private String title;
    /**
     * Read with getInt, so a missing totalAmount extra gives 0. It is written into the form as a
     * quoted integer.
     */
    private int totalAmount;
    public String type;
    private String url;
    private WebView webView;

    static {
        NONE = 0;
    }

    private void declare() {
        this.back_btn = (ImageView) findViewById(R.id.back_btn);
        this.back_btn.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                PaymentWebActivity.this.finish();
            }
        });
        this.fun_layout = (LinearLayout) findViewById(R.id.fun_layout);
        this.fun_layout.setVisibility(8);
        this.progressbar = (ProgressBar) findViewById(R.id.progressbar);
        this.webView = (WebView) findViewById(R.id.webView);
        this.webView.setWebChromeClient(new MyWebChromeClient());
        // initViews runs before the client is installed, because onPageFinished calls
        // setBtnStatus, which uses btnBack and btnForward.
        initViews();
        this.myClient = new WebViewClient() {
            @Override // android.webkit.WebViewClient
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Errors with any other primary code, or with a certificate that does not match,
                // reach no proceed() call.
                int primaryError = sslError.getPrimaryError();
                SslCertificate certificate = sslError.getCertificate();
                // Proceed only when the server certificate matches the bundled one
                if ((primaryError == 4 || primaryError == 1 || primaryError == 5 || primaryError == 3) && PaymentWebActivity.this.chkMySSLCNCert(certificate)) {
                    sslErrorHandler.proceed();
                }
            }

            @Override // android.webkit.WebViewClient
            public void onPageFinished(WebView webView, String str) {
                Intent putExtra;
                String str2;
                // The arrow icons are refreshed after every finished page, including pages that
                // then lead to the receipt screen.
                PaymentWebActivity.this.setBtnStatus();
                // URLs are tested in this order: pay/page, then a fixed external pay-page address
                // for which nothing is done, then success, then failure. Any other URL goes to the
                // default handler.
                if (str.contains("pay/page")) {
                    // The order and sequence numbers pass through jsString, which makes them
                    // quoted, escaped literals. For example, orderNo A1 and totalAmount 500
                    // produce orderNo.value='A1' and amount.value='500' before the first form is
                    // submitted; the script result is ignored.
                    webView.evaluateJavascript(("javascript:" + ("document.forms[0].orderNo.value=" + jsString(PaymentWebActivity.this.orderNo) + ";") + ("document.forms[0].sendSeqNo.value=" + jsString(PaymentWebActivity.this.sendSeqNo) + ";") + ("document.forms[0].amount.value='" + PaymentWebActivity.this.totalAmount + "';") + "document.forms[0].submit();"), new ValueCallback<String>() {
                        @Override // android.webkit.ValueCallback
                        public void onReceiveValue(String str4) {
                        }
                    });
                } else if (!str.contains("smcard.bot.com.tw/botcfep/paypage")) {
                    // Success is tested before failure, so a URL containing both substrings counts
                    // as success.
                    if (str.contains("credit-card/success")) {
                        Intent intent = new Intent(PaymentWebActivity.this, ReceiptSuccessV2Activity.class);
                        // The original data and params extras are forwarded, cast to HashMap, only
                        // for the trial and trial-case types.
                        if ("trial".equals(PaymentWebActivity.this.type) || "trial-case".equals(PaymentWebActivity.this.type)) {
                            Object serializable = PaymentWebActivity.this.intent.getExtras().getSerializable("data");
                            Object serializable2 = PaymentWebActivity.this.intent.getExtras().getSerializable("params");
                            intent.putExtra("data", (HashMap) serializable);
                            intent.putExtra("params", (HashMap) serializable2);
                        }
                        putExtra = intent.putExtra("type", PaymentWebActivity.this.type).putExtra("orderNo", PaymentWebActivity.this.orderNo);
                        str2 = "交易成功";
                    } else if (!str.contains("credit-card/fail")) {
                        super.onPageFinished(webView, str);
                        return;
                    } else {
                        Intent intent2 = new Intent(PaymentWebActivity.this, ReceiptSuccessV2Activity.class);
                        if ("trial".equals(PaymentWebActivity.this.type) || "trial-case".equals(PaymentWebActivity.this.type)) {
                            Object serializable3 = PaymentWebActivity.this.intent.getExtras().getSerializable("data");
                            Object serializable4 = PaymentWebActivity.this.intent.getExtras().getSerializable("params");
                            intent2.putExtra("data", (HashMap) serializable3);
                            intent2.putExtra("params", (HashMap) serializable4);
                        }
                        putExtra = intent2.putExtra("type", PaymentWebActivity.this.type).putExtra("orderNo", PaymentWebActivity.this.orderNo);
                        str2 = "交易失敗";
                    }
                    // Both result branches meet here. The receipt screen gets the type, the
                    // orderNo and the branch's message, and this activity finishes so it leaves
                    // the back stack.
                    PaymentWebActivity.this.startActivity(putExtra.putExtra("message", str2));
                    PaymentWebActivity.this.finish();
                }
            }

            @Override // android.webkit.WebViewClient
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Every navigation loads in this same WebView; returning true marks the URL as
                // handled here.
                webView.loadUrl(str);
                return true;
            }
        };
        WebSettings settings = this.webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // JavaScript must stay on for the evaluateJavascript form fill in onPageFinished.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false);
        settings.setSupportMultipleWindows(true);
        settings.setSaveFormData(true);
        settings.setDatabaseEnabled(true);
        this.webView.setWebViewClient(this.myClient);
        // Any non-empty fillWidth value turns on overview mode with a wide viewport; the value
        // itself is not used.
        String string = this.intent.getExtras().getString("fillWidth");
        if (!(string == null || string.equals(""))) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }
        try {
            String str = this.scale;
            if (str != null) {
                // Integer.parseInt throws for a non-numeric scale, and the catch keeps the
                // WebView's default scale.
                this.webView.setInitialScale(Integer.parseInt(str));
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        CookieSyncManager.createInstance(this);
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        // Cookies, third-party ones included, are accepted before any load starts.
        instance.setAcceptThirdPartyCookies(this.webView, true);
        String string2 = this.intent.getExtras().getString("loadData");
        // Without loadData, the remote url is loaded with an Authorization header made of Bearer
        // plus the stored access_token preference.
        if (string2 == null || string2.equals("")) {
            instance.getCookie(this.url);
            HashMap hashMap = new HashMap();
            hashMap.put("Authorization", "Bearer " + this.globalVariable.getStringPreference("access_token", this));
            String str3 = (String) hashMap.get("Authorization");
            this.webView.loadUrl(this.url, hashMap);
            return;
        }
        // Inline HTML uses the encoding extra when that key is present, otherwise utf-8. It is
        // loaded with no base URL.
        String string3 = this.intent.getExtras().containsKey("encoding") ? this.intent.getExtras().getString("encoding") : "utf-8";
        this.webView.loadDataWithBaseURL(null, string2, "text/html", string3, null);
    }

    /**
     * Returns true only when the server certificate's encoding hashes to the same SHA-256 digest
     * as the bundled raw certificate.
     */
    private boolean chkMySSLCNCert(SslCertificate certificate) {
        // SslCertificate.saveState exposes the certificate's encoded bytes under x509-certificate;
        // without them the check returns false.
        byte[] byteArray = SslCertificate.saveState(certificate).getByteArray("x509-certificate");
        if (byteArray != null) {
            try {
                InputStream openRawResource = getResources().openRawResource(R.raw.renratix);
                CertificateFactory instance = CertificateFactory.getInstance("X.509");
                Certificate generateCertificate = instance.generateCertificate(new ByteArrayInputStream(byteArray));
                Certificate generateCertificate2 = instance.generateCertificate(openRawResource);
                // One digest instance serves both hashes because digest() resets it after each
                // call.
                MessageDigest instance2 = MessageDigest.getInstance("SHA-256");
                return Arrays.equals(instance2.digest(((X509Certificate) generateCertificate).getEncoded()), instance2.digest(((X509Certificate) generateCertificate2).getEncoded()));
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }
        return false;
    }

    private static String jsString(String value) {
        String s = String.valueOf(value);
        // The initial capacity covers the text plus two quotes; escapes grow the builder beyond
        // it.
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                // Locale.ROOT keeps the four hex digits in plain ASCII whatever the device locale.
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    private void initViews() {
        Button button = (Button) findViewById(R.id.btn_close);
        this.btnClose = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                PaymentWebActivity.this.finish();
            }
        });
        Button button2 = (Button) findViewById(R.id.btn_back);
        this.btnBack = button2;
        button2.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Back and forward act only when the history allows it; otherwise the tap does
                // nothing.
                if (PaymentWebActivity.this.webView.canGoBack()) {
                    PaymentWebActivity.this.webView.goBack();
                }
            }
        });
        Button button3 = (Button) findViewById(R.id.btn_forward);
        this.btnForward = button3;
        button3.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (PaymentWebActivity.this.webView.canGoForward()) {
                    PaymentWebActivity.this.webView.goForward();
                }
            }
        });
        Button button4 = (Button) findViewById(R.id.btn_reload);
        this.btnReload = button4;
        button4.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                PaymentWebActivity.this.webView.reload();
            }
        });
    }

    public class MyWebChromeClient extends WebChromeClient {
        public MyWebChromeClient() {
        }

        @Override // android.webkit.WebChromeClient
        public void onProgressChanged(WebView webView, int i) {
            // Progress from 0 to 100 drives the bar, and its visibility switches once progress
            // reaches 100.
            PaymentWebActivity.this.progressbar.setProgress(i);
            PaymentWebActivity.this.progressbar.setVisibility(i < 100 ? 0 : 8);
            super.onProgressChanged(webView, i);
        }
    }

    /**
     * Shows the coloured arrow when that direction has history and the grey arrow otherwise.
     */
    private void setBtnStatus() {
        this.btnBack.setBackgroundResource(this.webView.canGoBack() ? R.drawable.web_arrow_left : R.drawable.web_arrow_left_gray);
        this.btnForward.setBackgroundResource(this.webView.canGoForward() ? R.drawable.web_arrow_right : R.drawable.web_arrow_right_gray);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override // android.app.Activity, com.renratix.mobilecounter.android.app.v2.BasicActivity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_payment_webview);
        // The application object must be a GlobalVariable, or this cast throws ClassCastException.
        this.globalVariable = (GlobalVariable) getApplicationContext();
        Intent intent2 = getIntent();
        this.intent = intent2;
        this.url = intent2.getExtras().getString("url");
        this.title = this.intent.getExtras().getString("title");
        this.scale = this.intent.getExtras().getString("scale");
        this.orderNo = this.intent.getExtras().getString("orderNo");
        this.sendSeqNo = this.intent.getExtras().getString("sendSeqNo");
        this.totalAmount = this.intent.getExtras().getInt("totalAmount");
        this.type = this.intent.getExtras().getString("type");
        if (this.title != null) {
            ((TextView) findViewById(R.id.title_textView)).setText(this.title);
        }
        // declare reads the intent and the fields set above, so it must come after them.
        declare();
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override // com.renratix.mobilecounter.android.app.v2.BasicActivity
    public void onResume() {
        super.onResume();
        GlobalVariable globalVariable2 = this.globalVariable;
        // On every resume this activity becomes the current activityContext and is added to
        // dialogActivities.
        globalVariable2.activityContext = this;
        globalVariable2.dialogActivities.add(this);
    }
}
