/*
 * Shows one web page, named by intent extras, in a WebView with a title, progress display and
 * back, forward, reload and close controls. onCreate reads the extras, picks the plain or v2
 * layout from the URL or a "type" extra, and calls setupViews. setupViews wires the views,
 * configures the WebView and a client, then loads either the URL or inline HTML. The client
 * refreshes the navigation buttons after each page and fills form fields on two invoice pages. On
 * SSL errors it compares the server certificate with a bundled raw resource. For type "tppip",
 * leaving the page posts an action and may show a reward dialog.
 */
package com.renratix.mobilecounter.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.AndroidBug5497Workaround;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

public class WebActivity extends Activity {
	public static final String TAG = WebActivity.class.getSimpleName();

	/**
	 * Its background drawable is switched between active and gray by updateNavigationButtons.
	 */
	public Button backButton;

	public Button forwardButton;

	public Button closeButton;

	public Button reloadButton;

	/**
	 * Looked up only on the URL and "tppip" paths in setupViews, where it is hidden and finishes
	 * the activity on click.
	 */
	public Button closeButton2;

	/**
	 * Receives every progress value reported to MyWebChromeClient.
	 */
	public ProgressBar progressBar;
	/**
	 * The application context cast to GlobalVariable; set in onCreate and used for preferences,
	 * dialogs and sizes.
	 */
	public GlobalVariable globalVariable;

	public WebView webView;

	public ImageView backImageView;

	/**
	 * Created in onCreate before setupViews, because the chrome client and postTppipAction both
	 * show and dismiss it.
	 */
	public Dialog progressDialog;

	/**
	 * Taken from the "url" extra; its path substrings choose the layout, which controls are hidden
	 * and whether form fields get filled.
	 */
	public String url;

	/**
	 * Kept as a string and parsed to an int in setupViews for the initial zoom.
	 */
	public String scale;

	public String title;

	public TextView titleTextView;

	public LinearLayout functionLayout;

	public WebViewClient webViewClient;

	/**
	 * Read without null checks from onCreate onwards, so the activity expects an intent that
	 * carries extras.
	 */
	public Bundle extras;

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The dialog shows again whenever progress drops below 100 while it is hidden, and
			// closes only at exactly 100. For example, 30 shows it and sets the bar to 30; 100
			// sets the bar to 100 and dismisses it.
			if (newProgress < 100 && !WebActivity.this.progressDialog.isShowing()) {
				WebActivity.this.progressDialog.show();
			}
			WebActivity.this.progressBar.setProgress(newProgress);
			if (newProgress == 100) {
				WebActivity.this.progressDialog.dismiss();
			}
		}
	}

	//檢查SSL憑證
	public final boolean isCertificateTrusted(SslCertificate sslCertificate) {
		// Returns true only when the SHA-256 digest of the server certificate's encoding equals
		// the digest of the raw resource named by the "certificate" preference. Missing
		// certificate bytes, or any exception along the way, give false.
		Bundle bundle = SslCertificate.saveState(sslCertificate);
		byte[] byteArray = bundle.getByteArray("x509-certificate");
		if (byteArray != null) {
			try {
				String stringPreference = globalVariable.getStringPreference("certificate", this);
				// A null preference uses id 0, and getIdentifier also returns 0 when no raw
				// resource has that name. openRawResource(0) then throws, and the catch turns that
				// into false.
				int identifier = stringPreference != null ? getResources().getIdentifier(stringPreference, "raw", getPackageName()) : 0;
				InputStream openRawResource = getResources().openRawResource(identifier);
				CertificateFactory instance = CertificateFactory.getInstance("X.509");
				X509Certificate x509Certificate = (X509Certificate) instance.generateCertificate((InputStream) new ByteArrayInputStream(byteArray));
				X509Certificate x509Certificate2 = (X509Certificate) instance.generateCertificate(openRawResource);
				if (!Arrays.equals(MessageDigest.getInstance("SHA-256").digest(x509Certificate.getEncoded()), MessageDigest.getInstance("SHA-256").digest(x509Certificate2.getEncoded()))) {
					return false;
				}
				return true;
			} catch (Exception e) {
				Log.getStackTraceString(e);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Must run after the final setContentView and after extras, url, title and scale are set,
	 * since it looks views up by id and reads those fields.
	 */
	public final void setupViews() {
		TextView textView = (TextView) findViewById(R.id.title_textView);
		this.titleTextView = textView;
		if (this.title != null) {
			textView.setText(this.title);
		}
		this.functionLayout = (LinearLayout) findViewById(R.id.fun_layout);
		this.functionLayout.setVisibility(View.VISIBLE);
		// On these URLs the toolbar row is hidden, and both the second close button and the back
		// image just finish the activity.
		if (this.url.contains("einvoice/post1") || this.url.contains("einvoice/search_1") || this.url.contains("psvs1.utility.example/outage") || this.url.contains("einvoice/invoicequery2")) {
			this.functionLayout.setVisibility(View.GONE);
			Button button = (Button) findViewById(R.id.btn_close2);
			this.closeButton2 = button;
			button.setVisibility(View.GONE);
			this.closeButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					WebActivity.this.finish();
				}
			});
			ImageView imageView = (ImageView) findViewById(R.id.back_btn);
			this.backImageView = imageView;
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					WebActivity.this.finish();
				}
			});
		}
		if (this.extras.containsKey("type")) {
			String type = this.extras.getString("type");
			// For "tppip" the back image posts a tppip action chosen by the "id" extra: "2006"
			// posts read, "2007" posts video, and any other id does nothing.
			if ("tppip".equals(type)) {
				this.functionLayout.setVisibility(View.GONE);
				Button button = (Button) findViewById(R.id.btn_close2);
				this.closeButton2 = button;
				button.setVisibility(View.GONE);
				this.closeButton2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WebActivity.this.finish();
					}
				});
				ImageView imageView = (ImageView) findViewById(R.id.back_btn);
				this.backImageView = imageView;
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if ("2006".equals(WebActivity.this.extras.getString("id"))) {
							WebActivity.this.postTppipAction("read");
							return;
						}
						if ("2007".equals(WebActivity.this.extras.getString("id"))) {
							WebActivity.this.postTppipAction("video");
						}
					}
				});
			}
		}
		this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
		WebView webView = (WebView) findViewById(R.id.webView);
		this.webView = webView;
		webView.setWebChromeClient(new MyWebChromeClient());
		// Buttons are looked up before the client is attached, because onPageFinished calls
		// updateNavigationButtons, which uses backButton and forwardButton.
		setupButtons();
		this.webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				WebActivity.this.updateNavigationButtons();
				if (pageUrl.contains("einvoice/post1")) {
					// Only fills the form when "code3" is present. code2 is split after its fifth
					// character, so "11304AB12345678" gives period "11304" and serial
					// "AB12345678". A code2 shorter than five characters throws
					// StringIndexOutOfBoundsException.
					if (WebActivity.this.extras.containsKey("code3")) {
						String code2 = WebActivity.this.extras.getString("code2");
						// Escaped so a quote or backslash in a value cannot end the single-quoted
						// JavaScript literal it is placed in.
						String code3 = escapeJsString(WebActivity.this.extras.getString("code3"));
						String period = escapeJsString(code2.substring(0, 5));
						String serial = escapeJsString(code2.substring(5, code2.length()));
						view.evaluateJavascript(new StringBuffer().append("javascript:(") + "function(){" + "document.getElementsByName('period')[0].value='" + period + "';" + "document.getElementsByName('serial')[0].value='" + serial + "';" + "document.getElementsByName('checksum')[0].value='" + code3 + "';" + "})" + "()", new ValueCallback<String>() {
							public void receiveString(String injectionScript) {
							}

							@Override
							public void onReceiveValue(String receiveValue) {
								receiveString(receiveValue);
							}
						});
						// After injecting the script the method returns without calling super.
						return;
					}
					super.onPageFinished(view, pageUrl);
				} else if (pageUrl.contains("einvoice/search_1")) {
					String scriptPrefix = "javascript:(";
					// Same field filling and code2 split as the post1 page above.
					if (WebActivity.this.extras.containsKey("code3")) {
						String code2 = WebActivity.this.extras.getString("code2");
						String code3 = escapeJsString(WebActivity.this.extras.getString("code3"));
						String period = escapeJsString(code2.substring(0, 5));
						String serial = escapeJsString(code2.substring(5, code2.length()));
						view.evaluateJavascript(new StringBuffer().append(scriptPrefix) + "function(){" + "document.getElementsByName('period')[0].value='" + period + "';" + "document.getElementsByName('serial')[0].value='" + serial + "';" + "document.getElementsByName('checksum')[0].value='" + code3 + "';" + "})" + "()", new ValueCallback<String>() {
							public void receiveString(String value) {
							}

							@Override
							public void onReceiveValue(String receiveValue) {
								receiveString(receiveValue);
							}
						});
						return;
					}
					super.onPageFinished(view, pageUrl);
				} else {
					super.onPageFinished(view, pageUrl);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String str) {
				return super.shouldOverrideUrlLoading(view, str);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
				// Proceeds only when the pinned digest matches; otherwise the dialog keeps the
				// request pending until the user's OK cancels it.
				if (WebActivity.this.isCertificateTrusted(sslError.getCertificate())) {
					handler.proceed();
				} else {
					WebActivity.this.showSslErrorDialog(handler);
				}
			}
		};
		WebSettings settings = this.webView.getSettings();
		// Every load bypasses the cache, so each page comes fresh from the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setBuiltInZoomControls(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDisplayZoomControls(false);
		settings.setDomStorageEnabled(true);
		if (this.url.contains("einvoice/post1") || this.url.contains("einvoice/search_1") || this.url.contains("einvoice/invoicequery2")) {
			settings.setSupportMultipleWindows(true);
		}
		// Compatibility mode lets the WebView decide which insecure subresources an HTTPS page may
		// still load.
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		this.webView.setWebViewClient(this.webViewClient);
		String fillWidth = this.extras.getString("fillWidth");
		// Any non-empty "fillWidth" value turns on the wide viewport so the page is laid out to
		// the screen width.
		if (!(fillWidth == null || fillWidth.equals(""))) {
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
		}
		try {
			// "150" gives setInitialScale(150); a non-numeric value throws NumberFormatException,
			// which is caught so the default scale stays.
			if (!(this.scale == null)) {
				this.webView.setInitialScale(Integer.parseInt(this.scale));
			}
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		// createInstance comes before CookieManager is used.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String loadData = this.extras.getString("loadData");
		// With no "loadData" extra the page comes from url; otherwise url is not loaded at all.
		if (loadData == null || loadData.equals("")) {
			cookieManager.getCookie(this.url);
			this.webView.loadUrl(this.url);
			return;
		}
		// The HTML is Base64-encoded with flag 0 (DEFAULT) and handed over with the "base64"
		// encoding, so characters such as '#' or '%' in it survive loadData.
		this.webView.loadData(Base64.encodeToString(loadData.getBytes(), 0), "text/html; charset=UTF-8", "base64");
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String escapeJsString(String value) {
		// Null passes through, and string concatenation then writes the text null into the script.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public final void setupButtons() {
		this.closeButton = (Button) findViewById(R.id.btn_close);
		this.closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebActivity.this.finish();
			}
		});
		this.backButton = (Button) findViewById(R.id.btn_back);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back and forward move only when the WebView has history in that direction;
				// otherwise the tap does nothing.
				if (WebActivity.this.webView.canGoBack()) {
					WebActivity.this.webView.goBack();
				}
			}
		});
		this.forwardButton = (Button) findViewById(R.id.btn_forward);
		this.forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (WebActivity.this.webView.canGoForward()) {
					WebActivity.this.webView.goForward();
				}
			}
		});
		this.reloadButton = (Button) findViewById(R.id.btn_reload);
		this.reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebActivity.this.webView.reload();
			}
		});
	}

	/**
	 * POSTs to "member/tppip/" plus the action, with the stored "access_token" preference and an
	 * empty parameter map. progressDialog stays shown until one of the handler callbacks dismisses
	 * it.
	 */
	public final void postTppipAction(String action) {
		HashMap params = new HashMap();
		this.progressDialog.show();
		new RequestTask().execute("POST", "member/tppip/" + action, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
			public void onPostExecute(Map returnMap) {
				// "code" must be an Integer; any value other than 1 shows the server's "message"
				// and keeps the activity open.
				if (((Integer) returnMap.get("code")).intValue() != 1) {
					WebActivity.this.globalVariable.showSimpleErrorDialog(WebActivity.this, returnMap.get("message").toString());
				} else if (!returnMap.containsKey("data") || !returnMap.get("data").toString().startsWith("{")) {
					WebActivity.this.finish();
				} else {
					HashMap data = (HashMap) returnMap.get("data");
					WebActivity.this.showRewardDialog(data.get("rewardPoint").toString());
				}
				// Reached after each of the three branches above.
				WebActivity.this.progressDialog.dismiss();
			}

			// On login timeout only the dialog is dismissed, and the activity stays open.
			public void loginTimeOut(Map returnMap) {
				WebActivity.this.progressDialog.dismiss();
			}
		});
	}

	public final void updateNavigationButtons() {
		// Gray arrows show when there is no history in that direction.
		if (this.webView.canGoBack()) {
			this.backButton.setBackgroundResource(R.drawable.web_arrow_left);
		} else {
			this.backButton.setBackgroundResource(R.drawable.web_arrow_left_gray);
		}
		if (this.webView.canGoForward()) {
			this.forwardButton.setBackgroundResource(R.drawable.web_arrow_right);
		} else {
			this.forwardButton.setBackgroundResource(R.drawable.web_arrow_right_gray);
		}
	}

	/**
	 * The default layout is set first and replaced by the v2 layout for the listed URLs or type
	 * "tppip". setupViews then runs against whichever layout was set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_phone);
		this.extras = getIntent().getExtras();
		this.globalVariable = (GlobalVariable) getApplicationContext();
		this.progressDialog = this.globalVariable.createProgressDialog(this, this.progressDialog);
		this.url = this.extras.getString("url");
		this.title = this.extras.getString("title");
		this.scale = this.extras.getString("scale");
		if (this.url.contains("einvoice/post1") || this.url.contains("einvoice/search_1") || this.url.contains("einvoice/invoicequery2")) {
			setContentView(R.layout.activity_web_phone_v2);
		}
		if (this.extras.containsKey("type")) {
			String type = this.extras.getString("type");
			if ("tppip".equals(type)) {
				setContentView(R.layout.activity_web_phone_v2);
			}
		}
		setupViews();
		// Applied after setupViews, once the final content view is in place.
		AndroidBug5497Workaround.assistActivity(this);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Registers this activity on the shared application object each time it comes to the
        // front.
        this.globalVariable.activityContext = this;
	}

	/**
	 * The dialog cannot be cancelled with back; it is centered, screen width minus 40dp wide, and
	 * -2 (wrap content) high. OK dismisses it and finishes the activity.
	 */
	public void showRewardDialog(String rewardPoint) {
		Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_point_game_result_dialog_v3);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.gravity = Gravity.CENTER;
		window.setAttributes(attributes);
		((TextView) dialog.findViewById(R.id.rewardPoint_textView)).setText(rewardPoint);
		window.setLayout(GlobalVariable.getDisplayWidth(WebActivity.this) - globalVariable.dpToPx(this, 40.0f), -2);
		((FrameLayout) dialog.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				dialog.dismiss();
				finish();
			}
		});
		((LinearLayout) dialog.findViewById(R.id.point_btn)).setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which cancels the pending SSL
	 * request and closes the activity.
	 */
	public final void showSslErrorDialog(final SslErrorHandler sslErrorHandler) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.errorDialog_v2);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		View contentView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
		dialog.getWindow().setContentView(contentView);
		((TextView) contentView.findViewById(R.id.msg_textView)).setText("\u4e0d\u5b89\u5168\u7684\u7db2\u9801\u6191\u8b49\uff0c\u7981\u6b62\u700f\u89bd");
		((LinearLayout) contentView.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				dialog.dismiss();
				sslErrorHandler.cancel();
				WebActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (this.extras.containsKey("type")) {
			String type = this.extras.getString("type");
			if ("tppip".equals(type)) {
				if ("2006".equals(this.extras.getString("id"))) {
					postTppipAction("read");
					return;
				} else if ("2007".equals(this.extras.getString("id"))) {
					postTppipAction("video");
					return;
				} else {
					return;
				}
			}
		}
		super.onBackPressed();
		finish();
	}
}
