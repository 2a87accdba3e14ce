/*
 * Shows a full-screen web page whose content comes from the launching intent's extras: inline HTML
 * under "loadData" if it is non-empty, otherwise the address under "url". The WebView keeps links
 * inside itself, hands SSL errors to a dialog, and passes downloads to another app. The back
 * button closes the screen, and each resume records this activity in the shared application
 * object.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class MainBannerInfoV2Activity extends BasicActivity implements View.OnClickListener {
    public static final int DEFAULT_VALUE = 0;
    private static final String TAG = "MainBannerInfoV2Activity";
    public Fragment currentFragment;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public TextView title_textView;
    public ImageView back_btn;

    public Bundle bundle;
    public WebView webView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_banner_v2);
        // Runs after setContentView, since the view lookups inside it need the inflated layout.
        declare();
    }

    private void declare() {

        // The launching intent must carry extras; the WebView setup reads from this bundle without
        // checking it.
        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        title_textView = (TextView) findViewById(R.id.title_textView);

        ininWebView();


        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

    }

    private void ininWebView() {


        webView = (WebView) findViewById(R.id.webView);
        final String url = bundle.getString("url");

        final WebViewClient myWebViewClient = new WebViewClient() {

            //點擊網頁裡的連接還是在當前的webview裡跳轉，不跳到流覽器裡邊

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view,url);


            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A dialog cannot be shown on an activity that is finishing, so in that case the
                // error is left unanswered here.
                if (!MainBannerInfoV2Activity.this.isFinishing()) {
                    showSslErrorDialog(handler);// SSL認證失敗 提示認證失敗對話窗
                }
            }



        };

        final String cookie;
        WebSettings ws = webView.getSettings();

        ws.setBuiltInZoomControls(true);
        ws.setJavaScriptEnabled(true);
        ws.setSupportMultipleWindows(true);
        ws.setSupportZoom(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        ws.setJavaScriptEnabled(true);
        ws.setDisplayZoomControls(false);
        // An HTTPS page will not load any HTTP subresources such as images or scripts.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setLoadWithOverviewMode(true);
        // Combined with overview mode, the page is laid out at its viewport width and then zoomed
        // out to fit the screen.
        ws.setUseWideViewPort(true);
        CookieSyncManager.createInstance(this);  //Create a singleton CookieSyncManager within a context
        CookieManager cookieManager = CookieManager.getInstance(); // the singleton CookieManager instance

        cookieManager.setAcceptCookie(true);// 設置cookie

        webView.setWebViewClient(myWebViewClient);// 設置WebViewClient
        String loadData = bundle.getString("loadData");

        // Non-empty inline HTML takes priority over the URL, and an empty string falls through to
        // the URL. For example, "<p>Hi</p>" is Base64-encoded and loaded as a data page. Base64
        // keeps characters such as '#' and '%' from breaking the data URL. getBytes uses Android's
        // default charset, UTF-8, which matches the declared charset.
        if (loadData != null && !loadData.equals("") ) {
            String str = Base64.encodeToString(loadData.getBytes(), Base64.DEFAULT);
            webView.loadData(str, "text/html; charset=UTF-8", "base64");
        } else {
            cookie = cookieManager.getCookie(url);
            webView.loadUrl(url);
        }
        //setJavaScriptEnabled(true)启动JavaScript。
        //setSupportZoom(boolean)设置WebView是否支持缩放的功能。
        //setBuiltInZoomControls(boolean)设置WebView是否使用其内置的变焦机制，true使用内置的变焦机制
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download URL is opened by whichever app handles it. If no app can handle it,
                // startActivity throws ActivityNotFoundException.
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(url));
                startActivity(myIntent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The fragment lookup runs on every click, before the button is checked, and is stored in
        // a field.
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        switch (v.getId()) {
            case R.id.back_btn:
                finish();

                break;
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // The shared application object always refers to the activity that resumed most recently.
        globalVariable.activityContext = this;


    }
}
