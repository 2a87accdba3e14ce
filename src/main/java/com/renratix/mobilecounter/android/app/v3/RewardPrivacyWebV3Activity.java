/*
 * Shows terms text in an EulaWebView, taking the HTML from the "loadData" extra and the title from
 * "title". The send button gets its click handler and active styling only after the view reports
 * that the bottom was reached. Tapping it then stores a per-user boolean flag, opens
 * RewardPointActivity and closes this screen. Close and back finish the screen, and a separate
 * button pages the content down.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.EulaWebView;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.AndroidBug5497Workaround;
import unnamed.IdHasher;

public class RewardPrivacyWebV3Activity extends BaseActivity {

    public GlobalVariable globalVariable;
    public EulaWebView webView;
    public ProgressBar progressBar;
    public String title;
    public String initialScale;
    public ImageView backButton;
    public Intent intent;
    public LinearLayout sendButton,closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_webview_v3);
        globalVariable = (GlobalVariable) getApplicationContext();

        intent = getIntent();

        // Must run before the listeners below, because it assigns webView, and the bottom listener
        // and go-down button both use it.
        setupWebView();

        AndroidBug5497Workaround.assistActivity(this);

        sendButton = (LinearLayout)findViewById(R.id.send_btn);

        closeButton = (LinearLayout)findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // [Start] 唯讀使用條款
        webView.setVerticalScrollBarEnabled(true);
        // Until the bottom is reached, sendButton has no click listener, so tapping it does
        // nothing. Each time the listener fires, the button's handler is replaced rather than
        // stacked.
        webView.setBottomListener(new EulaWebView.OnBottomListener() {
            @Override
            public void onBottomReached(View webView) {
                sendButton.setBackgroundResource(R.drawable.button_shape_new);
                closeButton.setBackgroundResource(R.drawable.button_shape_new1);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try{
                            // The flag key is built from the hash of a decrypted stored id plus
                            // the "_isReadTppipHmtl" suffix, so the read state is recorded
                            // separately for each id.
                            String id = globalVariable.getEncryptedPreference("mmMyKey", RewardPrivacyWebV3Activity.this, true);
                            String sha256hex = IdHasher.hash(id);
                            globalVariable.saveBooleanPreference(sha256hex+"_isReadTppipHmtl", true, RewardPrivacyWebV3Activity.this);

                            Intent intent = new Intent(RewardPrivacyWebV3Activity.this, RewardPointActivity.class);
                            startActivity(intent);
                            finish();

                        }catch (Exception e){
                            // If reading, hashing or saving fails, the error is only printed; no
                            // flag is saved, and the screen stays open without navigating.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 50);
        // [End] 唯讀使用條款

        // [Start] 往下看
        goDownButton = (ImageView)findViewById(R.id.go_down_btn);
        goDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Pages the web content down one screen; the true argument jumps all the way to
                // the bottom, which can then trigger the bottom listener.
                webView.pageDown(true);
            }
        });
        // [End] 往下看

    }

    @Override
    public void onBackPressed(){
            super.onBackPressed();
            finish();
    }

    public ImageView goDownButton;

    @Override
    public void onResume() {
        super.onResume();
    }

    // webview toolbar
    private void setupWebView() {
        // getExtras() must not be null; "title" is optional, and the title view keeps its layout
        // text when it is absent.
        title = intent.getExtras().getString("title");
        if (title != null) {
            TextView title_textView = (TextView) findViewById(R.id.title_textView);
            title_textView.setText(title);
        }
        backButton = (ImageView)findViewById(R.id.back_btn);
        backButton.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        webView = (EulaWebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        String fillWidth = intent.getExtras().getString("fillWidth");
        // Any non-empty "fillWidth" value turns on overview mode and the wide viewport, so wide
        // pages are scaled to fit the screen width.
        if (fillWidth != null && !fillWidth.equals("")) {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
        }
        try {
            // initialScale is applied only when it has been set; a non-numeric value throws
            // NumberFormatException, which is caught, leaving the default scale.
            if (initialScale != null)
                webView.setInitialScale(Integer.parseInt(initialScale));
        } catch (Exception e) {
            e.printStackTrace();
        }
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        String html = intent.getExtras().getString("loadData");
        String encoding = "utf-8";
        // Encoding defaults to utf-8 and is overridden only when the extras contain an "encoding"
        // key.
        if (intent.getExtras().containsKey("encoding"))
            encoding = intent.getExtras().getString("encoding");

        // The HTML is loaded with no base URL and no history URL, so relative links in it have
        // nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", encoding, null);
    }

}
