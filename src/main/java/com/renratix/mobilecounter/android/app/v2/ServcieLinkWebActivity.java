/*
 * Displays a web page, or inline HTML, named by intent extras inside a WebView with a title bar
 * and back button. onCreate sets the layout and keeps the extras, then initTitleBar sets the title
 * and calls initWebView. initWebView configures settings, cookies, downloads, new windows, and a
 * client that shows a loading dialog while pages load. SSL errors proceed only when the server
 * certificate matches the bundled one checked in BaseActivity; otherwise the blocking error dialog
 * appears. Pages titled with the news label get their header and footer hidden by script once
 * loaded.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.AndroidBug5497Workaround;

public class ServcieLinkWebActivity extends BaseActivity implements View.OnClickListener{

	public ImageView backButton; 
    public TextView titleView;
	
	public WebView webView;
	
    public static final String TAG = "ServcieLinkWebActivity";

    public static String getTag() {
        return TAG;
    }
	public Dialog loadingDialog;
	/**
	 * Same application object as the inherited globalVariable; used here only to create the
	 * loading dialog.
	 */
	public GlobalVariable globalVariable2;
	public Bundle extras;

	private void initTitleBar() {
		this.globalVariable2 = (GlobalVariable)this.getApplicationContext();
		// The loading dialog must exist before initWebView runs, because the client callbacks call
		// isShowing on it.
		this.loadingDialog = globalVariable2.createProgressDialog(this, loadingDialog);
		
		this.backButton = (ImageView)this.findViewById(R.id.back_btn);
		this.backButton.setVisibility(View.VISIBLE);
		this.backButton.setOnClickListener(this);
		
		this.titleView = (TextView)this.findViewById(R.id.title_textView);
		this.titleView.setText(extras.getString("title"));
		
		this.initWebView();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_service_link_web_v3);
		this.extras = getIntent().getExtras();
		this.initTitleBar();
        AndroidBug5497Workaround.assistActivity(this);
	}



	public final void initWebView() {

		this.webView = (WebView)this.findViewById(R.id.webView);
		String url = extras.getString("url");
		final WebViewClient webviewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                getTag();

                // 箭頭為特定功能作特殊處理，例如將最新消息內的 header footer 拿掉。
                if ("最新消息".equals(extras.getString("title"))) {
                    getTag();

                    // Only the first element with each class name is hidden, and the empty
                    // callback ignores the script's result.
                    view.evaluateJavascript("javascript:(function(){" +
                                "document.getElementsByClassName('webHeader')[0].style.display='none';" +
                                "document.getElementsByClassName('webFooter')[0].style.display='none';" +
                                "})()",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                }
                    });
                } else {
                    super.onPageFinished(view, url);
                }
                // Dismissed on every page finish, including after the news-page script, so the
                // spinner shown in onPageStarted closes.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Skips showing while the activity is finishing, because attaching a dialog window
				// to a closing activity can fail.
				if(!loadingDialog.isShowing() && !ServcieLinkWebActivity.this.isFinishing()) {
					loadingDialog.show();
				}
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// The decision is made per error. A match resumes loading; otherwise the load
				// stays pending until the dialog's button cancels it.
				if (matchesServerCertificate(error.getCertificate())) {
					handler.proceed();
				} else {
					ServcieLinkWebActivity.this.showSslErrorDialog(handler, ServcieLinkWebActivity.this);
				}
				// Closed in both branches so the spinner does not sit over the error dialog.
				if(loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				getTag();
				return super.shouldOverrideUrlLoading(view, url);
			}
		};

		WebSettings mWebSettings = this.webView.getSettings();
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportMultipleWindows(true);

		// Under this path, multiple windows are turned off, so links that would open a new window
		// load in this WebView instead of reaching onCreateWindow.
		if(url != null && url.contains("einvoice/post1"))
			mWebSettings.setSupportMultipleWindows(false);

        mWebSettings.setSupportZoom(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDisplayZoomControls(false);
        // Compatibility mode lets some insecure subresources, such as images, load on secure
        // pages.
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);

        CookieSyncManager.createInstance(this);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

		this.webView.setWebViewClient(webviewClient);
		this.webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				// The WebView saves nothing; the download URL is handed to whichever app handles
				// ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});

        WebView.setWebContentsDebuggingEnabled(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {

                // 新視窗的連結改以外部瀏覽器開啟
                WebView.HitTestResult result =  view.getHitTestResult();
                // For a touched link, getExtra holds its URL. When it is null, for example in a
                // script-opened window, nothing is opened.
                String data = result.getExtra();
                Context context = view.getContext();

                if (data != null) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    context.startActivity(browser);
                }

                // Returning false tells the WebView no window was created, so resultMsg is never
                // sent and the current page stays.
                return false;
            }
        });

        String loadData = extras.getString("loadData");
		// Inline HTML takes priority over the url; it is base64-encoded so characters such as '#'
		// or '%' survive loadData.
		if(loadData != null && !loadData.equals("")) {
            // Encoding uses the platform default charset, which on Android is UTF-8, matching the
            // declared content type.
            String base64 = Base64.encodeToString(loadData.getBytes(), Base64.DEFAULT);

            this.webView.loadData(base64, "text/html; charset=UTF-8", "base64");
        } else {
            cookieManager.getCookie(url);
            this.webView.loadUrl(url);
        }
	}
}
