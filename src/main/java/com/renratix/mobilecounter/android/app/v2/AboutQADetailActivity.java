/*
 * Shows one question and its answer from the intent extras, and renders the answer again as HTML
 * in a WebView. declare reads the extras, fills the text views, and switches the title when the
 * type extra is "main". The back icon finishes the activity, and each resume records it as
 * GlobalVariable.activityContext.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class AboutQADetailActivity extends AppCompatActivity implements View.OnClickListener{
	private static final String TAG = AboutQADetailActivity.class.getSimpleName();
	public Bundle bundle;
	public GlobalVariable globalVariable;
	public TextView title_textView;

	public Dialog progress_dialog;

	public ImageView back_btn;
	public WebView webView;

	public TextView title1_textView, title2_textView, title3_textView;

	private void declare() {
		// The screen needs launch extras: with none, getExtras returns null and the getString
		// calls below throw.
		bundle = this.getIntent().getExtras();

		globalVariable = ((GlobalVariable) getApplicationContext());
		progress_dialog = globalVariable.createProgressDialog(AboutQADetailActivity.this, progress_dialog);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		title_textView = (TextView) findViewById(R.id.title_textView);

		title1_textView = (TextView) findViewById(R.id.title1_textView);
		title1_textView.setText(bundle.getString("question"));

		title2_textView = (TextView) findViewById(R.id.title2_textView);
		title2_textView.setText(bundle.getString("pushDate"));

		title3_textView = (TextView) findViewById(R.id.title3_textView);
		title3_textView.setText(bundle.getString("answer"));

		// For the "main" type the header text is replaced and the question line is hidden instead
		// of shown.
		if ("main".equals(bundle.getString("type"))) {
			title_textView.setText("APP權限功能說明");

			title1_textView.setText("");
			title1_textView.setVisibility(View.GONE);
		}

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		String host_url = getResources().getString(R.string.host_url);
		// The answer is loaded with host_url as its base URL, so relative links and images in the
		// HTML resolve against that host.
		webView.loadDataWithBaseURL(host_url, bundle.getString("answer"), "text/html; charset=utf-8", null, null);
	}

	@Override
	public void onClick(View view) {
		int vId = view.getId();

		if (R.id.back_btn == vId) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隱藏Title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_about_qa_detail);

		// Runs after setContentView so the findViewById calls inside find the layout's views.
		declare();

		// firebase analytics
		globalVariable.logFunctionEvent(this, "Y", "關於我們", "關於我們-常見問題-問題內容");
	}

	@Override
	public void onResume() {
		super.onResume();
		globalVariable.activityContext = this;
	}
}
