/*
 * Shows a static terms and privacy document bundled in the app's assets inside a WebView, with a
 * back button that closes the screen. loadPrivacyDoc does all the setup, reading the asset named
 * by a string resource into a string and loading it as Base64 data. It must run before the logging
 * call in onCreate because it is what assigns globalVariable79.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.io.IOException;
import java.io.InputStream;

public class ServciePrivcayV3Activity extends BaseActivity implements View.OnClickListener{
    public ImageView backBtn;
    public TextView titleTextView;
    public WebView webView;
    public GlobalVariable globalVariable79;
    public Dialog loadingDialog;

    private void loadPrivacyDoc(){
        globalVariable79=(GlobalVariable)this.getApplicationContext();
        loadingDialog=globalVariable79.createProgressDialog(this,loadingDialog);
        backBtn=(ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        titleTextView=(TextView) findViewById(R.id.title_textView);
        titleTextView.setText("使用條款與會員服務條款");
        webView=(WebView) findViewById(R.id.privacy_webView);
        WebSettings settings=webView.getSettings();
        settings.setSupportMultipleWindows(true);
        // JavaScript stays off, since the page is a bundled static document.
        settings.setJavaScriptEnabled(false);
        AssetManager am=getAssets();
        try {
            InputStream is=am.open(getResources().getString(R.string.app_declare_doc));
            String htmlStr=globalVariable79.readStreamToString(is);
            // Base64 encoding keeps characters such as '#' and '%' in the HTML from being read as
            // URL syntax by loadData. getBytes uses the platform charset, which on Android is
            // UTF-8 and matches the declared charset.
            String base64Html=Base64.encodeToString(htmlStr.getBytes(),Base64.DEFAULT);
            webView.loadData(base64Html, "text/html; charset=UTF-8", "base64");
        }catch(IOException e){
            e.getMessage();
        }
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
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
        // The layout must be set before loadPrivacyDoc, which finds its views and assigns
        // globalVariable79 for the logging call below.
        setContentView(R.layout.activity_service_privacy_v3);
        loadPrivacyDoc();
        globalVariable79.logFunctionEvent(this,"Y","關於我們","關於我們-服務條款與隱私權政策");
    }


}
