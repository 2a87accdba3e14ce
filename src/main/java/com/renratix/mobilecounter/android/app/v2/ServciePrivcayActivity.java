/*
 * Shows the terms of use in a WebView. declare sets the title and turns JavaScript off. It then
 * reads the HTML asset named by the string resource app_declare_doc and loads it as Base64 data.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.io.IOException;
import java.io.InputStream;

public class ServciePrivcayActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = ServciePrivcayActivity.class.getSimpleName();
    //region declare
    public ImageView back_btn;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public TextView title_textView;
    public WebView privacy_webView;
    //endregion

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        title_textView = (TextView) findViewById(R.id.title_textView);
        title_textView.setText("使用條款與會員服務條款");

        privacy_webView = (WebView) findViewById(R.id.privacy_webView);
        WebSettings websettings = privacy_webView.getSettings();
        websettings.setSupportMultipleWindows(true);
        // JavaScript stays off, so scripts in the loaded HTML do not run.
        websettings.setJavaScriptEnabled(false);

        /**
         * 開始讀取HTML檔案-----
         */
        AssetManager as = this.getAssets();
        /**
         * 取得HTML檔案內容-----
         */
        String input;
        try {
            InputStream inputStream =  as.open(getResources().getString(R.string.app_declare_doc));
            input = globalVariable.readStreamToString(inputStream);
            // Encoding the page as Base64 and passing "base64" to loadData keeps characters such
            // as '#' and '%' in the HTML from being read as URL syntax; getBytes uses Android's
            // default charset, UTF-8, which matches the declared charset.
            byte[] encodeByte = Base64.encodeToString(input.getBytes(), Base64.DEFAULT).getBytes();
            privacy_webView.loadData(new String(encodeByte), "text/html; charset=UTF-8", "base64");
        } catch (IOException e) {
            e.getMessage();
        }
    }

    //region Override function
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to come before setContentView, which would otherwise throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_service_privacy);

        declare();
        globalVariable.logFunctionEvent(this, "Y", "關於我們", "關於我們-服務條款與隱私權政策");
    }

    //endregion
}
