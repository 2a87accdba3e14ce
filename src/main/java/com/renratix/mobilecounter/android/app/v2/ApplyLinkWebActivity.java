/*
 * Shows one web page inside a full-screen WebView, titled from the extras it was started with.
 * onCreate stores the extras bundle before declare, because declare and ininWebView read "title",
 * "url" and the optional "loadData" from it. Non-empty "loadData" HTML is rendered directly;
 * otherwise the page at "url" is loaded. For four kinds of TLS error, loading continues when the
 * SHA-256 digest of the server certificate matches that of a certificate bundled as a raw
 * resource. Requests to open a new window are redirected back into this WebView.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class ApplyLinkWebActivity extends BasicActivity implements View.OnClickListener {
    public static final int defaultCode = 0;
    private static final String TAG = ApplyLinkWebActivity.class.getSimpleName();

    //畫面與參數
    public GlobalVariable globalVariable;
    public Bundle bundle;
    public Dialog progress_dialog;

    //元件
    public ImageView back_btn;
    public TextView title_textView;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_link_web);
        // getExtras returns null when the intent carries no extras, and declare would then throw
        // on bundle.getString.
        bundle = this.getIntent().getExtras();
        declare();
    }

    @Override
    public void onClick(View v) {
        // Handle item selection
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();

        //產生loading
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        //元件
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText(bundle.getString("title"));

        ininWebView();
    }

    /*網頁畫面*/
    private void ininWebView() {
        webView = (WebView) findViewById(R.id.webView);
        // This is null when the intent has no "url" extra. It is used only when "loadData" is
        // absent or empty.
        String loadWebUrl = bundle.getString("url");
        //網頁
        WebViewClient webClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // flag becomes true for invalid, untrusted, expired and date-invalid primary
                // errors. Any other primary error leaves it false and skips the certificate check.
                boolean flag = false;
                int errorNow = error.getPrimaryError();
                if (errorNow == SslError.SSL_INVALID) {
                    flag = true;
                } else if (errorNow == SslError.SSL_UNTRUSTED) {
                    flag = true;
                } else if (errorNow == SslError.SSL_EXPIRED) {
                    flag = true;
                } else if (errorNow == SslError.SSL_DATE_INVALID) {
                    flag = true;
                }
                // 僅在伺服器證書與內建證書相符時繼續載入
                if (flag && verifyCertificate(ApplyLinkWebActivity.this, error.getCertificate())) {
                    handler.proceed();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        webView.setWebViewClient(webClient);

        //網頁跳出應用程式
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Pages that open a new window get a fresh WebView that is handed back through the
                // transport message. This WebView is never added to the layout, so the page it is
                // sent to is loaded in this screen's web view instead.
                WebView newWebPage = new WebView(view.getContext());
                newWebPage.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView newView, String url) {
                        // Here view is the main WebView from the outer callback. Returning true
                        // keeps the detached WebView from loading the URL itself.
                        view.loadUrl(url);
                        return true;
                    }
                });
                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                webViewTransport.setWebView(newWebPage); //綁定webview
                // The message must be sent after setWebView so that WebView receives the new
                // window. Returning true signals that a window was supplied.
                resultMsg.sendToTarget();
                return true;
            }
        });

        //網頁設定
        WebSettings webSettings;
        webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true); // 顯示放大縮小  控制項
        webSettings.setJavaScriptEnabled(true);     //JavaScript啟動
        // This setting is what lets pages that request a new window reach onCreateWindow above.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);//此為讓網頁能夠自適應螢幕尺寸

        // Cookie 為網站暫存小資料，在初始化WebView物件時是沒有任何資料，所以接下來我們使用這兩行程式碼，來設定讓其儲存在WebView 物件內使用
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        //載入網頁
        String string = bundle.getString("loadData");//讀取資料內容
        // A null or empty loadData value falls through to loading loadWebUrl.
        if (string != null && !string.equals("")) {
            // The HTML is Base64-encoded so that characters such as '#' or '%' reach
            // loadData unchanged. getBytes uses the platform charset, which must agree
            // with the declared UTF-8.
            String data = Base64.encodeToString(string.getBytes(), Base64.DEFAULT);//HTML 代碼
            // With no base URL, relative links and resources in the HTML have nothing to
            // resolve against.
            webView.loadData(data, "text/html; charset=UTF-8", "base64");
        } else {
            //取得該網址的 cookie
            cookieManager.getCookie(loadWebUrl);

            //連線至的網頁
            webView.loadUrl(loadWebUrl);
        }

    }

    //驗證證書
    public static boolean verifyCertificate(ApplyLinkWebActivity context, SslCertificate certificate) {
        // Returns the instance check's result unchanged.
        if (!context.chkMySSLCNCert(certificate))
            return false;
        return true;
    }

    private boolean chkMySSLCNCert(SslCertificate certificate) {

        // Encoded certificate presented by the server
        byte[] correctCertificate = SslCertificate.saveState(certificate).getByteArray("x509-certificate");
        // A null array means there was no encoded certificate to compare, and the method returns
        // false.
        if (correctCertificate != null) {
            try {
                // This stream supplies the pinned certificate that the server's certificate is
                // compared against.
                InputStream caInput = this.getResources().openRawResource(R.raw.renratix);
                // Create CertificateFactory
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Generate certificate from the server's encoded bytes
                Certificate caRootCA = cf.generateCertificate(new ByteArrayInputStream(correctCertificate));

                // R.raw.renratix must hold one X.509 certificate. A parse failure falls into the
                // catch block and counts as a mismatch.
                Certificate ca = cf.generateCertificate(caInput);

                // The same digest hashes both certificates. digest(byte[]) resets the digest after
                // each call, so the second hash does not depend on the first.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // These casts hold because an "X.509" CertificateFactory produces X509Certificate
                // instances.
                byte[] byte_caRootCA = digest.digest(((X509Certificate) caRootCA).getEncoded());
                byte[] byte_ca = digest.digest(((X509Certificate) ca).getEncoded());

                // Equal digests mean the server presented exactly the bundled certificate, not
                // merely one issued by it. For example, a replaced server certificate hashes
                // differently and yields false.
                return Arrays.equals(byte_caRootCA, byte_ca);

            } catch (Exception e) {
                // Any failure in reading the resource, parsing or hashing counts as a mismatch.
                return false;
            }
        }
        return false;
    }

}
