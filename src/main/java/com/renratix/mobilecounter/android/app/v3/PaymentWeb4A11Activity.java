/*
 * Hosts a payment flow in a WebView built at runtime, loading either an HTML string from the
 * launching intent or a URL sent with a bearer token header. onCreate copies the intent extras
 * into fields, then initWebView wires the buttons, clears stored web data, installs the page and
 * chrome clients, applies settings and starts the load. When a page finishes, the client refreshes
 * the back/forward icons and may log the URL. Depending on URL fragments, it either fills and
 * submits the page's first form with the order fields, or opens ReceiptSuccessV3Activity with a
 * result message and closes. Renderer loss and SSL errors are logged through the application's
 * GlobalVariable.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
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

/**
 * Fields are public and filled in onCreate; the page client reads them later, when pages finish
 * loading.
 */
public class PaymentWeb4A11Activity
        extends BaseActivity
{
    public static final String TAG = "PaymentWeb4A11Activity";
    /**
     * Created in code rather than the layout so onDestroy can detach and destroy it; set back to
     * null there.
     */
    public WebView webView;
    /**
     * Each comes from a string extra and is null when that extra is absent; scale is parsed to an
     * int in initWebView.
     */
    public String url, title, scale, orderNo, sendSeqNo, type;
    public LinearLayout funLayout;
    /**
     * Bundle.getInt returns 0 when the extra is missing, so an absent amount is submitted as 0.
     */
    public int totalAmount;
    public ImageView backIcon;
    public Button closeButton, backButton, forwardButton, reloadButton;
    public GlobalVariable globalVariable47;
    public ProgressBar progressBar;
    public FrameLayout webContainer;
    public WebViewClient webViewClient;
    /**
     * Kept so the page client can read the data and params extras when a result URL is reached.
     */
    public Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview_v3_test);
        // The cast only succeeds if the application class is GlobalVariable.
        globalVariable47 = (GlobalVariable) getApplicationContext();

        // receive the extras
        intent = getIntent();
        // These reads sit outside the try below, so the launching intent must carry an extras
        // bundle.
        url = intent.getExtras().getString("url");
        title = intent.getExtras().getString("title");
        scale = intent.getExtras().getString("scale");
        orderNo = intent.getExtras().getString("orderNo");
        sendSeqNo = intent.getExtras().getString("sendSeqNo");
        totalAmount = intent.getExtras().getInt("totalAmount");
        type = intent.getExtras().getString("type");
        // Without a title extra, the header keeps the text from the layout.
        if (title != null)
        {

            TextView titleText = (TextView) findViewById(R.id.title_textView);
            titleText.setText(title);
        }
        // Setup failures are logged with an empty order number instead of propagating, leaving the
        // activity open with whatever setup finished.
        try
        {
            initWebView();
            AndroidBug5497Workaround.assistActivity(this);
        }
        catch (RuntimeException runtimeEx)
        {
            globalVariable47.sendHomeAnnouncementLog(this, "android webview error 1 is " + Log.getStackTraceString(runtimeEx), ""); // 無訂單編號設定為空字串//狀態上報
        }
        catch (Exception ex)
        {
            globalVariable47.sendHomeAnnouncementLog(this, "android webview error 2 is " + Log.getStackTraceString(ex), ""); // 無訂單編號設定為空字串//狀態上報
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView()
    {
        // The header back icon closes the activity outright; it does not step back through web
        // history.
        backIcon = (ImageView) findViewById(R.id.back_btn);
        backIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        funLayout = (LinearLayout) findViewById(R.id.fun_layout);
        // The navigation bar is hidden, but initNavButtons still wires its buttons and
        // updateNavButtons still changes their icons.
        funLayout.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressbar);
        webContainer = findViewById(R.id.webview_container);
        webView = new WebView(this);
        // add to container
        webContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // initNavButtons must run before the first page finishes, because onPageFinished calls
        // updateNavButtons, which uses the button fields.
        webView.setWebChromeClient(new MyWebChromeClient());
        initNavButtons();
        // The hardware layer is requested only on API 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // clear data
        WebStorage.getInstance().deleteAllData();
        // Storage and cookies are wiped before loading, so no session state from an earlier
        // payment carries over; cookie removal runs asynchronously with no callback.
        CookieManager.getInstance().removeAllCookies(null);

        webViewClient = new WebViewClient()
        {

            @Override
            @SuppressWarnings("deprecation")
            public void onPageFinished(WebView view, String url)
            {
                // 更新回上回下
                updateNavButtons();
                reportUrlOnDevice(url);
                // The fragments are checked in order as substrings anywhere in the URL, query
                // string included, so a URL matching several takes the first branch.
                if (url.contains("pay/page"))
                {
                    // javascript
                    StringBuffer js = new StringBuffer();
                    js.append("javascript:");
                    // Values are pasted into single-quoted JavaScript literals as-is, so they must
                    // not contain a quote or backslash; for example, orderNo A123 produces
                    // document.forms[0].orderNo.value='A123'; and a null field produces the text
                    // null.
                    js.append("document.forms[0].orderNo.value='" + orderNo + "';");
                    js.append("document.forms[0].sendSeqNo.value='" + sendSeqNo + "';");
                    js.append("document.forms[0].amount.value='" + totalAmount + "';");
                    js.append("document.forms[0].submit();");
                    // pass js into web view
                    view.evaluateJavascript(js.toString(), new ValueCallback()
                    {
                        public void onResult(String value)
                        {

                        }

                        @Override
                        public void onReceiveValue(Object o)
                        {
                            onResult((String) o);
                        }
                    });
                }
                else if (url.contains("smcard.bot.com.tw/botcfep/paypage")) //繳費系統自動代入預設值的測試
                {
                    StringBuffer js1 = new StringBuffer();
                    js1.append("javascript:");
                    js1.append("document.getElementById('cvv2').value='111';");
                    js1.append("document.getElementById('ccno').value='1111 1111 1111 1111';");
                    js1.append("document.getElementById('expMonth').value='11';");
                    js1.append("document.getElementById('expYear').value='1111';");
                }
                else if (url.contains("credit-card/success"))
                {
                    // The success and fail branches differ only in the message extra passed to the
                    // receipt screen.
                    Intent intent1 = new Intent(PaymentWeb4A11Activity.this, ReceiptSuccessV3Activity.class);
                    // Only the two trial types forward the serializable data and params maps from
                    // the launching intent; the casts are unchecked.
                    if ("trial".equals(type) || "trial-case".equals(type))
                    {
                        HashMap<String, String> dataMap = (HashMap<String, String>) PaymentWeb4A11Activity.this.intent.getExtras().getSerializable("data");
                        HashMap<String, String> paramsMap = (HashMap<String, String>) PaymentWeb4A11Activity.this.intent.getExtras().getSerializable("params");
                        intent1.putExtra("data", dataMap);
                        intent1.putExtra("params", paramsMap);
                    }
                    intent1.putExtra("type", type).putExtra("orderNo", orderNo).putExtra("message", "交易成功");
                    PaymentWeb4A11Activity.this.startActivity(intent1);
                    // Finishing removes the payment page from the back stack, so back from the
                    // receipt does not return to it.
                    finish();
                }
                else if (url.contains("credit-card/fail"))
                {
                    Intent intent1 = new Intent(PaymentWeb4A11Activity.this, ReceiptSuccessV3Activity.class);
                    if ("trial".equals(type) || "trial-case".equals(type))
                    {
                        HashMap<String, String> dataMap = (HashMap<String, String>) PaymentWeb4A11Activity.this.intent.getExtras().getSerializable("data");
                        HashMap<String, String> paramsMap = (HashMap<String, String>) PaymentWeb4A11Activity.this.intent.getExtras().getSerializable("params");
                        intent1.putExtra("data", dataMap);
                        intent1.putExtra("params", paramsMap);
                    }
                    intent1.putExtra("type", type).putExtra("orderNo", orderNo).putExtra("message", "交易失敗");
                    PaymentWeb4A11Activity.this.startActivity(intent1);
                    finish();
                }
                else
                {
                    // Only URLs that match none of the fragments reach the default handling.
                    super.onPageFinished(view, url);
                }

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                SslCertificate cert = error.getCertificate();
                if (!matchesServerCertificate(cert))
                {
                    error.getUrl().contains("smcard.bot.com.tw");
                }
                // The decision on the failed connection is left to showSslErrorDialog with this
                // handler, and the failing URL is logged with an empty order number.
                showSslErrorDialog(handler, PaymentWeb4A11Activity.this);
                globalVariable47.sendHomeAnnouncementLog(PaymentWeb4A11Activity.this, "ssl error is " + error.getUrl(), ""); // 無訂單編號設定為空字串//狀態上報
            }

            // report the lost renderer, then detach and destroy the dead web view
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
            {
                // Below API 26, RenderProcessGoneDetail.didCrash is unavailable, so the reason is
                // logged as an empty string.
                String reason = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    reason = detail.didCrash() ? "Renderer Crash" : "System Killed";
                }
                showRenderError(view.getUrl(), reason);
                // The dead view is detached and destroyed; returning true tells the system the app
                // handled the loss, so the app process is not killed with the renderer.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null)
                {
                    parent.removeView(view);
                }
                view.destroy();
                return true;
            }

        };

        // webview settings
        WebSettings webSettings = webView.getSettings();
        // Settings are applied after the client is built but before the load at the end of this
        // method.
        webSettings.setBuiltInZoomControls(true); // 使用内置的缩放机制
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSaveFormData(true);
        webSettings.setDatabaseEnabled(true);

        webView.setWebViewClient(webViewClient);

        // Any non-empty fillWidth value enables overview mode with a wide viewport, fitting the
        // page width to the screen.
        String fillWidthString = intent.getExtras().getString("fillWidth");
        if (fillWidthString != null && !fillWidthString.equals(""))
        {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
        }

        // scale is an initial zoom percentage; a non-numeric value is caught here, leaving the
        // default scale.
        try
        {
            if (scale != null)
            {
                webView.setInitialScale(Integer.parseInt(scale));
            }
        }
        catch (Exception e)
        {
            Log.getStackTraceString(e);
        }
        // Third-party cookies can only be enabled on API 21 and above, where
        // setAcceptThirdPartyCookies exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // A non-empty loadData string takes priority over url and is rendered with a null base
        // URL, defaulting to utf-8 unless an encoding extra is present.
        String loadData = intent.getExtras().getString("loadData");
        if (loadData != null && !loadData.equals(""))
        {
            String encoding = "utf-8";
            if (intent.getExtras().containsKey("encoding"))
            {
                encoding = intent.getExtras().getString("encoding");
            }
            webView.loadDataWithBaseURL(null, loadData, "text/html", encoding, null);
        }
        else
        {
            String cookieStr = CookieManager.getInstance().getCookie(url);
            Map<String, String> extraHeaders = new HashMap();
            // The token comes from stored preferences; extra headers passed to loadUrl go only
            // with this first request, not with later navigations.
            extraHeaders.put("Authorization", "Bearer " + globalVariable47.getStringPreference("access_token", this));
            String authString = extraHeaders.get("Authorization");
            webView.loadUrl(url, extraHeaders);

        }
    }

    /**
     * Looks up and wires the close, back, forward and reload buttons; the fields set here are read
     * by updateNavButtons.
     */
    public final void initNavButtons()
    {
        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // back
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At the start of history the button does nothing instead of leaving the page.
                if (webView.canGoBack())
                {
                    webView.goBack();
                }
            }
        });
        // forward
        forwardButton = (Button) findViewById(R.id.btn_forward);
        forwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (webView.canGoForward())
                {
                    webView.goForward();
                }
            }
        });
        // reload
        reloadButton = (Button) findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                webView.reload();
            }
        });
    }

    /**
     * Called after each page finishes; the gray arrows mark a direction with no history to move
     * through.
     */
    public final void updateNavButtons()
    {
        backButton.setBackgroundResource(webView.canGoBack() ? R.drawable.web_arrow_left : R.drawable.web_arrow_left_gray);
        forwardButton.setBackgroundResource(webView.canGoForward() ? R.drawable.web_arrow_right : R.drawable.web_arrow_right_gray);
    }

    /**
     * Drives the progress bar and replaces the page's JavaScript alerts with a native dialog.
     */
    public class MyWebChromeClient
            extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            progressBar.setProgress(newProgress);
            // The bar stays visible while loading and hides once progress reaches 100.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            // The dialog cannot be cancelled, so the page's alert call is released only when OK
            // calls result.confirm(); returning true stops the WebView from showing its own
            // dialog.
            new AlertDialog.Builder(view.getContext())
                .setTitle("系統提示")
                .setMessage(message)
                .setPositiveButton("確定", (dialog, which) -> result.confirm()).setCancelable(false).show();

            return true;
        }
    }

    /**
     * Logs the lost renderer with the order number, then shows a blocking error dialog whose OK
     * button is the only way out and closes the activity.
     */
    public void showRenderError(String url, String errorMessage)
    {
        globalVariable47.sendHomeAnnouncementLog(this, "onRenderProcessGone error  is " + errorMessage + "  and url  is " + url, orderNo);
        final AlertDialog m = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        m.setCancelable(false);
        m.show();
        View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        // The custom layout replaces the dialog's window content after show(), once the window
        // exists.
        m.getWindow().setContentView(layout);

        TextView msg_textView = layout.findViewById(R.id.msg_textView);
        msg_textView.setText("讀取發生錯誤");

        LinearLayout buttonLayout = layout.findViewById(R.id.ok_btn);
        buttonLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                m.dismiss();
                PaymentWeb4A11Activity.this.finish();

            }
        });

    }

    @Override
    public void onBackPressed()
    {
        // The super call already finishes the activity; the explicit finish() keeps back from
        // navigating web history.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy()
    {
        // The view is detached, blanked, stopped and stripped of its clients before destroy, so no
        // callbacks reach the closing activity; the null check covers a setup that failed before
        // the view existed.
        if (webView != null)
        {
            webContainer.removeView(webView);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers this activity as the current one for the application and adds it to
        // dialogActivities on every resume.
        globalVariable47.activityContext = this;
        globalVariable47.dialogActivities.add(this);
    }

    /**
     * Logs each finished URL with the order number, but only on the two listed model strings; any
     * exception is caught so logging cannot interrupt page handling.
     */
    public final void reportUrlOnDevice(String url)
    {
        try
        {
            String model = Build.MODEL;
            if ( "CPH1941".equals(model) || "RMX2144".equals(model))
            {
                globalVariable47.sendHomeAnnouncementLog(PaymentWeb4A11Activity.this, "android11  url  is " + url, orderNo);
            }
        }
        catch (Exception e)
        {

        }
    }
}
