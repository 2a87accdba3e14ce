/*
 * Displays one page in an embedded WebView under a title taken from the starting Intent. onCreate
 * reads the extras, then initViews sets the title from "title" and setupWebView configures the
 * view. It loads the "loadData" HTML string or, when that is absent or empty, the "url" extra. SSL
 * errors go to the inherited certificate check, and pages that open new windows are shown in the
 * same view. The back button closes the screen.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

public class ApplyLinkWebV3Activity extends BaseActivity implements View.OnClickListener {
    public final static String TAG = ApplyLinkWebV3Activity.class.getSimpleName();
    public static String getTag() {
        return TAG;
    }
    public GlobalVariable globalVariable74;
    public Dialog progressDialog;
    public ImageView backButton;
    public TextView titleView;
    public Bundle extras;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_link_web_v3);
        // Read before initViews, which uses it for both the title and the page to load.
        extras = getIntent().getExtras();
        initViews();
    }

    private void initViews() {
        globalVariable74 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable74.createProgressDialog(this, progressDialog);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        titleView = findViewById(R.id.title_textView);
        titleView.setText(extras.getString("title"));
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webView);
        String url = extras.getString("url");

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Loading continues only when matchesServerCertificate accepts the certificate;
                // otherwise showSslErrorDialog gets the handler, and the page waits until that
                // handler is proceeded or cancelled.
                if (matchesServerCertificate(error.getCertificate()))
                    handler.proceed();
                else
                    showSslErrorDialog(handler, ApplyLinkWebV3Activity.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Multiple windows are enabled below, so pages opening a new window arrive here;
                // the new WebView handed back is never added to the layout, so the page it is
                // sent to is loaded in this screen's web view instead.
                WebViewTransport webViewTransport =  (WebViewTransport) resultMsg.obj;
                WebView webView = new WebView(view.getContext());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView newView, String url) {
                        // Loads the requested address in the visible view; returning true keeps
                        // the hidden view from loading it as well.
                        view.loadUrl(url);
                        return true;
                    }
                });
                webViewTransport.setWebView(webView);
                // Sending the message gives WebView the new view, and returning true reports that
                // a window was supplied.
                resultMsg.sendToTarget();
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // This setting is what lets WebView call onCreateWindow above when a page asks for a new
        // window.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Built-in zoom stays on for pinch gestures while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        // Compatibility mode lets a secure page load some insecure subresources, such as images,
        // instead of blocking them all.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setLoadWithOverviewMode(true);
        // Together with overview mode, the page is laid out at its own viewport width and first
        // shown zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);


        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String html = extras.getString("loadData");
        // A non-empty loadData extra takes priority; openWebLink never sets it, so screens started
        // from there always load the url.
        if ( html != null && !html.equals("")) {
            // Base64 keeps characters such as '#' or '%' in the HTML from being read as URL
            // syntax, and getBytes uses Android's default UTF-8, which matches the declared
            // charset.
            String base64 = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
            webView.loadData(base64, "text/html; charset=UTF-8", "base64");
        } else {
            cookieManager.getCookie(url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
