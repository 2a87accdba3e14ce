/*
 * Shows web content in a WebView, loading the "url" extra or, when the "loadData" extra is
 * non-empty, that HTML string instead. initViews reads the extras before setupWebView, which turns
 * on JavaScript, zoom, wide viewport and cookies. setupWebView also installs a client that settles
 * SSL errors through matchesServerCertificate and showSslErrorDialog, and it passes downloads to
 * another app through an ACTION_VIEW Intent. The back button finishes the activity.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

public class MainBannerInfoV3Activity extends BaseActivity implements View.OnClickListener{
    public static final String TAG = MainBannerInfoV3Activity.class.getSimpleName();
    public static String getTag(){
        return TAG;
    }
    public ImageView backButton;
    public TextView titleTextView;
    public WebView webView;
    public Bundle extras;
    public Fragment fragment;
    public Dialog loadingDialog;
    public GlobalVariable globalVariable;


    /**
     * The extras must be read before setupWebView, which takes url and loadData from them.
     */
    private void initViews() {
        extras = getIntent().getExtras();
        globalVariable = (GlobalVariable) this.getApplicationContext();
        loadingDialog =globalVariable.createProgressDialog(this,loadingDialog);
        titleTextView = findViewById(R.id.title_textView);
        setupWebView();
        backButton =  findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webView);
        final String url = extras.getString("url");

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                MainBannerInfoV3Activity.getTag();
                super.onPageFinished(view, url);


            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The presented certificate decides the outcome: on a match the handler proceeds,
                // otherwise the pending handler is passed to showSslErrorDialog with this
                // activity.
                if(matchesServerCertificate(error.getCertificate())){
                    // 憑證與內建憑證相同，繼續接收資料
                    handler.proceed();
                }else{
                    // 憑證與內建憑證不同，拒絕接收資料
					showSslErrorDialog(handler, MainBannerInfoV3Activity.this);
                }
            }
        };

        WebSettings settings=webView.getSettings();
        // 設置WebView支援縮放功能
        settings.setBuiltInZoomControls(true);
        // 設置 WebView 允許使用 JavaScript
        settings.setJavaScriptEnabled(true);
        // 設置 WebView 是否可以建立多個瀏覽窗
        settings.setSupportMultipleWindows(true);
        // 設置 WebView 是否可以縮放
        settings.setSupportZoom(true);
        // 設置 WebView 以概觀模式載入頁面
        settings.setLoadWithOverviewMode(true);
        // 設置 WebView 縮放控制啟動
        settings.setBuiltInZoomControls(true);

        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        // Pages loaded over HTTPS may not pull in HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode makes pages honor their viewport tag and open
        // zoomed out to the screen width.
        settings.setUseWideViewPort(true);

        // 建立Cookie同步物件
        CookieSyncManager.createInstance(this);
        // 取得Cookie管理物件
        CookieManager cookieManager = CookieManager.getInstance();

        // 設置Cookie接受
        cookieManager.setAcceptCookie(true);

        // Cookies are accepted so a site can keep its session across page loads in this WebView.
        webView.setWebViewClient(webViewClient);

        String loadData = extras.getString("loadData");
        // A null or empty loadData falls back to the URL; otherwise the HTML is base64-encoded and
        // loaded with the base64 flag, so characters such as # or % in it are not read as URL
        // syntax.
        if(loadData == null || loadData.equals("")){
            String cookie = cookieManager.getCookie(url);
            webView.loadUrl(url);
        }else{
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the declared charset.
            byte[] data = loadData.getBytes();
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            webView.loadData(base64, "text/html; charset=UTF-8", "base64");
        }
        // 下載檔案
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download URL is opened by whichever app handles ACTION_VIEW for it, instead
                // of being downloaded inside the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }// end of onclick
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_banner_v3);
        initViews();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Records this activity as the current context on the shared application object whenever
        // it resumes.
        globalVariable.activityContext = this;
    }
}
