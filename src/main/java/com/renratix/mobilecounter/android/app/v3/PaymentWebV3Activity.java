/*
 * Hosts an in-app WebView for a payment flow: onCreate reads the URL, order number, send sequence
 * number, amount and display options from the launching intent, and initWebView builds the
 * WebView, its clients and settings. It then either renders inline HTML or loads the URL with a
 * bearer token header. After each page loads, the WebViewClient checks the URL. A pay page gets
 * its first form filled from the order fields and submitted, while a success or failure page
 * passes the order on to ReceiptSuccessV3Activity and closes this screen. Toolbar buttons drive
 * back, forward, reload and close, and onDestroy detaches and destroys the WebView.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.AndroidBug5497Workaround;

public class PaymentWebV3Activity extends BaseActivity {

    public static final String logTag = "PaymentWebV3Activity";

    public LinearLayout funLayout;
    public FrameLayout webviewContainer;
    /**
     * Created in code rather than inflated from the layout, so it can be removed from
     * webviewContainer and destroyed on its own; it becomes null after onDestroy.
     */
    public WebView webView;
    public ImageView backImage;
    public GlobalVariable globalVariable48;
    public WebViewClient webViewClient;
    public Intent intent;
    public String url;
    /**
     * Percent zoom as a string, parsed in initWebView and passed to setInitialScale.
     */
    public String scale;
    public String title;
    public ProgressBar progressBar;
    public String orderNo;
    public String sendSeqNo;
    /**
     * Read with getInt, so it is 0 when the launching intent has no totalAmount extra.
     */
    public int totalAmount;
    public Button closeButton, backButton, forwardButton, reloadButton;
    /**
     * Payment kind; "trial" and "trial-case" also make the result screen receive the launching
     * intent's data and params maps.
     */
    public String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview_v3_test);
        globalVariable48 = (GlobalVariable) getApplicationContext();
        intent = getIntent();
        // getExtras() is dereferenced with no check, so the launching intent must carry an extras
        // bundle or onCreate throws here.
        url = intent.getExtras().getString("url");
        title = intent.getExtras().getString("title");
        scale = intent.getExtras().getString("scale");
        orderNo = intent.getExtras().getString("orderNo");
        sendSeqNo = intent.getExtras().getString("sendSeqNo");
        totalAmount = intent.getExtras().getInt("totalAmount");
        type = intent.getExtras().getString("type");

        // The title is optional; without it the layout's own text stays.
        if (title != null) {
            TextView txtTitle = findViewById(R.id.title_textView);
            txtTitle.setText(title);
        }

        // Setup failures are sent to the app's remote log instead of crashing the activity;
        // RuntimeException is caught first, so its log line is tagged "error 1" and every other
        // exception "error 2".
        try{
            initWebView();
            AndroidBug5497Workaround.assistActivity(this);
        }catch (RuntimeException ex){
            String message = Log.getStackTraceString(ex);
            globalVariable48.sendHomeAnnouncementLog(this,"android webview error 1 is "+ message,"");
        }catch (Exception e){
            String message = Log.getStackTraceString(e);
            globalVariable48.sendHomeAnnouncementLog(this,"android webview error 2 is "+ message,"");
        }
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    public void onDestroy() {
        // The view is detached first so it is no longer drawn, then blanked and stopped; clearing
        // both clients means no further page or progress callbacks reach this activity.
        if(webView != null){
            webviewContainer.removeView(webView);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            // Nulled so the guard above skips teardown if this path is reached again.
            webView = null;
        }
        super.onDestroy();
    }


    private void initWebView() {
        backImage = findViewById(R.id.back_btn);
        backImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        funLayout = findViewById(R.id.fun_layout);
        funLayout.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressbar);
        webviewContainer = findViewById(R.id.webview_container);
        // Added at runtime with MATCH_PARENT params so it fills the container and can later be
        // removed without touching the rest of the layout.
        webView = new WebView(this);
        webviewContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setWebChromeClient(new  MyWebChromeClient());

        // The buttons must exist before the client is attached, because onPageFinished calls
        // refreshNavButtons, which dereferences backButton and forwardButton.
        initButtons();

        webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                refreshNavButtons();
                // The checks run in order and the first matching substring wins. For example, a
                // URL containing "pay/page" gets orderNo, sendSeqNo and amount written into the
                // first form, and the form is submitted straight away, so the user never fills it
                // in.
                if(url.contains("pay/page")){
                    StringBuffer sbJavaScript = new StringBuffer();
                    sbJavaScript.append("javascript:");
                    // Values are spliced into single-quoted JavaScript literals; a totalAmount of
                    // 1500 becomes amount.value='1500'.
                    sbJavaScript.append("document.forms[0].orderNo.value='"+ orderNo +"';");
                    sbJavaScript.append("document.forms[0].sendSeqNo.value='"+sendSeqNo+"';");
                    sbJavaScript.append("document.forms[0].amount.value='"+totalAmount+"';");
                    sbJavaScript.append("document.forms[0].submit();");
                    // The callback ignores the returned value; only the submit matters.
                    view.evaluateJavascript(sbJavaScript.toString(),new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }else if(url.contains("smcard.bot.com.tw/botcfep/paypage")){
                    StringBuffer sbJavaScript = new StringBuffer();
                    sbJavaScript.append("javascript:");
                    sbJavaScript.append("document.getElementById('cvv2').value='111';");
                    sbJavaScript.append("document.getElementById('ccno').value='1111 1111 1111 1111';");
                    sbJavaScript.append("document.getElementById('expMonth').value='11';");
                    sbJavaScript.append("document.getElementById('expYear').value='1111';");
                }else if (url.contains("credit-card/success")) {
                    // Success and failure both open ReceiptSuccessV3Activity with type and
                    // orderNo; only the message extra differs.
                    Intent intent = new Intent(PaymentWebV3Activity.this, ReceiptSuccessV3Activity.class);

                    if ("trial".equals(type) || "trial-case".equals(type)) {
                        // PaymentWebV3Activity.this.intent reaches the launching intent, because
                        // the local variable named intent shadows the field.
                        HashMap dataMap = (HashMap) PaymentWebV3Activity.this.intent.getExtras().getSerializable("data");
                        HashMap paramsMap = (HashMap) PaymentWebV3Activity.this.intent.getExtras().getSerializable("params");
                        intent.putExtra("data", dataMap);
                        intent.putExtra("params", paramsMap);
                    }

                    intent.putExtra("type", type)
                            .putExtra("orderNo", orderNo)
                            .putExtra("message", "交易成功");
                    startActivity(intent);
                    // Finishing here means that pressing back on the result screen does not return
                    // to the finished payment page.
                    finish();

                } else if (url.contains("credit-card/fail")) {
                    Intent intent = new Intent(PaymentWebV3Activity.this, ReceiptSuccessV3Activity.class);

                    if ("trial".equals(type) || "trial-case".equals(type)) {
                        HashMap dataMap = (HashMap) PaymentWebV3Activity.this.intent.getExtras().getSerializable("data");
                        HashMap paramsMap = (HashMap) PaymentWebV3Activity.this.intent.getExtras().getSerializable("params");

                        intent.putExtra("data", dataMap);
                        intent.putExtra("params", paramsMap);
                    }

                    intent.putExtra("type", type)
                            .putExtra("orderNo", orderNo)
                            .putExtra("message", "交易失敗");
                    startActivity(intent);
                    finish();
                } else {
                    // Only URLs with none of the markers above get the default handling.
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every navigation reloads inside this same WebView instead of going to another
                // app, and returning true marks the load as handled. These follow-up loads carry
                // no Authorization header.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                SslCertificate sslcert = error.getCertificate();
                if (matchesServerCertificate(sslcert)) {
                } else if (error.getUrl().contains("smcard.bot.com.tw")) {
                }

                // Whatever the checks above match, the handler is always passed to
                // showSslErrorDialog and the failing URL is logged.
                showSslErrorDialog(handler, PaymentWebV3Activity.this);
                globalVariable48.sendHomeAnnouncementLog(PaymentWebV3Activity.this,"ssl error is "+ error.getUrl(),"");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

                String errMessage = "";
                // didCrash needs API 26; on older devices errMessage stays empty in the log.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (detail.didCrash()) {
                        errMessage = "Renderer Crash";
                    } else {
                        errMessage = "System Killed";
                    }

                }
                showRenderProcessError(view.getUrl(),errMessage);
                // 移除有问题的webView视图
                ViewGroup webViewPlaceHolder = (ViewGroup) view.getParent();
                if (webViewPlaceHolder != null) {
                    webViewPlaceHolder.removeView(view);
                }
                // 销毁WebView
                view.destroy();
                // Returning true tells WebView that the app handled the loss, so the app process
                // is not killed; the destroyed view must not be used again.
                return true;
            }

        };

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON); //FLASH
        settings.setJavaScriptEnabled(true); //Support JS
        settings.setDomStorageEnabled(true); //HTML5 LocalStorage
        // This switch is static and applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false);
        settings.setSupportMultipleWindows(true);
        settings.setSaveFormData(true);
        settings.setDatabaseEnabled(true);

        webView.setWebViewClient(webViewClient);
        // Any non-empty fillWidth extra turns on the wide viewport with overview mode, so the page
        // is laid out to fit the screen width.
        String wideViewPort = intent.getExtras().getString("fillWidth");
        if (wideViewPort != null && !wideViewPort.equals("")) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }
        try {
            // A scale of "80" gives an initial zoom of 80%; a value that is not a number is
            // dropped by the catch below.
            if (scale != null) {
                int percentScale = Integer.parseInt(scale);
                webView.setInitialScale(percentScale);
            }
        }catch (Exception e){
            String message = Log.getStackTraceString(e);
        }

        // The cookie sync instance is created before CookieManager is fetched, and third-party
        // cookies are allowed only for this WebView.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        String loadData = intent.getExtras().getString("loadData");
        // Inline HTML takes priority over url: non-empty loadData is rendered with a null base
        // URL, using the encoding extra when present and utf-8 otherwise.
        if (loadData != null && !loadData.equals("")) {
            final String encoding;
            if (intent.getExtras().containsKey("encoding")) {
                encoding = intent.getExtras().getString("encoding");
            } else {
                encoding = "utf-8";
            } //The default encoding format
            webView.loadDataWithBaseURL(null, loadData, "text/html", encoding, null);
        } else {
            String cookie = cookieManager.getCookie(url);
            Map<String, String> headers = new HashMap<>();
            // The access token is read from stored preferences and sent only on this first
            // request, as "Bearer " plus the token.
            headers.put("Authorization", "Bearer " + globalVariable48.getStringPreference("access_token", this));
            String authorization = headers.get("Authorization");
            webView.loadUrl(url,headers);
        }
    }

    private void initButtons(){

        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back and forward do nothing at the ends of the history.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton = findViewById(R.id.btn_forward);
        forwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        reloadButton = findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                webView.reload();
            }
        });
    }

    private void refreshNavButtons(){
        // The gray drawable marks a direction with no history; this runs after every finished page
        // load.
        backButton.setBackgroundResource(webView.canGoBack() ? R.drawable.web_arrow_left : R.drawable.web_arrow_left_gray);
        forwardButton.setBackgroundResource(webView.canGoForward() ? R.drawable.web_arrow_right : R.drawable.web_arrow_right_gray);
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // The bar stays visible below 100 and hides at 100, so 60 shows it and 100 hides it.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Logs the renderer loss together with the order number, then shows a dialog that cannot be
     * cancelled, so its OK button is the only way out; pressing OK dismisses the dialog and
     * finishes the activity.
     */
    public void showRenderProcessError(String currentUrl, String errMsg){

        globalVariable48.sendHomeAnnouncementLog(PaymentWebV3Activity.this,"onRenderProcessGone error  is "+ errMsg +"  and url  is "+currentUrl,orderNo);
        AlertDialog dialog = new AlertDialog.Builder(PaymentWebV3Activity.this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        dialog.getWindow().setContentView(dialogView);
        TextView picText = dialogView.findViewById(R.id.msg_textView);
        picText.setText("讀取發生錯誤");
        //確認按鈕
        LinearLayout okButton = dialogView.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
        // On every resume this activity becomes the app-wide activityContext and is added to
        // dialogActivities; nothing in this class removes it.
        globalVariable48.activityContext = this;
        globalVariable48.dialogActivities.add(this);
    }

}
