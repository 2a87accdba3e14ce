/*
 * Shows one question-and-answer entry passed in through intent extras. The question, push date and
 * answer fill three text views, and the answer is also rendered as HTML in a web view. Extras with
 * type "main" change the screen title and hide the question line. The back button closes the
 * screen, and each resume records this activity as the current context on the shared application
 * object.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import com.renratix.mobilecounter.android.app.v2.BaseActivity;

public class AboutQADetailV3Activity extends BaseActivity implements View.OnClickListener {

    public ImageView backButton;
    public TextView title1TextView;
    public TextView title2TextView;
    public TextView title3TextView;
    public TextView titleTextView;

    public GlobalVariable globalVariable;
    public Dialog dialog;
    public Bundle bundle;
    public WebView webView;

    private void initViews() {
        // The list screen copies every key of the tapped item as a string extra, so question,
        // pushDate, answer and type are read here under those names.
        bundle = getIntent().getExtras();

        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(AboutQADetailV3Activity.this, dialog);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        titleTextView = findViewById(R.id.title_textView);

        title1TextView = findViewById(R.id.title1_textView);
        title1TextView.setText(bundle.getString("question"));

        title2TextView = findViewById(R.id.title2_textView);
        title2TextView.setText(bundle.getString("pushDate"));

        title3TextView = findViewById(R.id.title3_textView);
        title3TextView.setText(bundle.getString("answer"));

        // Putting the constant first keeps this false, rather than throwing, when no type extra is
        // present.
        if ("main".equals(bundle.getString("type"))) {
            titleTextView.setText("APP權限功能說明");
            title1TextView.setText("");
            title1TextView.setVisibility(View.GONE);
        }


        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        String url = getResources().getString(R.string.host_url);
        // The answer is HTML content rendered relative to the service host
        webView.loadDataWithBaseURL(url, bundle.getString("answer"), "text/html; charset=utf-8", null, null);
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
        // The layout must be set before initViews, because every findViewById there reads from it;
        // initViews also assigns globalVariable, which the logging call below needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_qa_detail_v3);

        initViews();

        globalVariable.logFunctionEvent(this, "Y", "關於我們", "關於我們-常見問題-問題內容");
    }


    @Override
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = this;
    }

}
