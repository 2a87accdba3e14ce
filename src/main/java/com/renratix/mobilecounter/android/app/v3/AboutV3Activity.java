/*
 * Shows an about screen with a back button and six link entries: five open other screens of the
 * app, and the sixth opens a web address through an ACTION_VIEW intent. While the views are wired
 * up, loadLink asks the server for a list of links. If the response code is 1, the entry whose id
 * reads "129" replaces the default address held in url. A shared progress dialog is shown for the
 * duration of that request and dismissed by either handler callback.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

public class AboutV3Activity extends BaseActivity implements View.OnClickListener {
    public ImageView backButton;
    public LinearLayout linkBtn1;
    public LinearLayout linkBtn2;
    public LinearLayout linkBtn3;
    public LinearLayout linkBtn4;
    public LinearLayout linkBtn5;
    public LinearLayout linkBtn6;
    public GlobalVariable globalVariable4;
    /**
     * Default target for the sixth entry. loadLink may overwrite it with the server's link, so a
     * tap before the response arrives opens this default.
     */
    public String url = "https://www.utility.example/2289/2290/2321/3727/normalPost";
    public Dialog dialog;
    public Bundle extras;
    public static final String TAG =
            AboutV3Activity.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    private void initViews() {
        // The application context is cast to GlobalVariable, so the app's Application object must
        // be that type. The progress dialog created here is the one loadLink shows and dismisses.
        globalVariable4 = (GlobalVariable) getApplicationContext();
        dialog = globalVariable4.createProgressDialog(AboutV3Activity.this, dialog);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        this.linkBtn1 = (LinearLayout) findViewById(R.id.link_btn1);
        this.linkBtn1.setOnClickListener(this);

        this.linkBtn2 = (LinearLayout) findViewById(R.id.link_btn2);
        this.linkBtn2.setOnClickListener(this);

        this.linkBtn3 = (LinearLayout) findViewById(R.id.link_btn3);
        this.linkBtn3.setOnClickListener(this);

        this.linkBtn4 = (LinearLayout) findViewById(R.id.link_btn4);
        this.linkBtn4.setOnClickListener(this);

        this.linkBtn5 = (LinearLayout) findViewById(R.id.link_btn5);
        this.linkBtn5.setOnClickListener(this);

        this.linkBtn6 = (LinearLayout) findViewById(R.id.link_btn6);
        this.linkBtn6.setOnClickListener(this);

        // Runs last because loadLink needs globalVariable4 and dialog, both assigned above.
        loadLink();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.link_btn1: {
                Intent intent = new Intent(this, ServcieMainV3Activity.class);
                startActivity(intent);
            }
            break;
            case R.id.link_btn2: {
                Intent intent = new Intent(this, AboutQAV3Activity.class);
                startActivity(intent);
            }
            break;
            case R.id.link_btn3: {
                Intent intent = new Intent(this, AboutTAV3Activity.class);
                startActivity(intent);
            }
            break;
            case R.id.link_btn4: {
                Intent intent = new Intent(this, QuestionnaireV3Activity.class);
                startActivity(intent);
            }
            break;
            case R.id.link_btn5: {
                Intent intent = new Intent(this, AboutFeedbackV3Activity.class);
                startActivity(intent);
            }
            break;
            case R.id.link_btn6: {
                // Reads url at tap time, so it is either the default or the link found by
                // loadLink.
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
                startActivity(intent);
            }
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_v3);
        extras = getIntent().getExtras();
        // initViews must come before logFunctionEvent because it is what assigns globalVariable4.
        initViews();
        globalVariable4.logFunctionEvent( this, "Y", "關於我們", "關於我們-首頁" );
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, not just the first, so this add happens each time the screen
        // returns to the foreground.
        globalVariable4.mainActivities.add(this);
    }

    public final void loadLink() {
        dialog.show();

        // An empty parameter map is sent; only the stored access token goes with the request.
        Map<String, Object> params = new HashMap<>();

        //call api
        new RequestTask().execute("POST", "common/webLink/home", globalVariable4.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response_data) {
                try {
                    // Only code 1 is treated as success. Any other code leaves url as it was, and
                    // a missing code or unexpected types throw into the catch below with the same
                    // result.
                    if ((Integer) response_data.get("code") == 1) {
                        ArrayList arrayList = (ArrayList) response_data.get("data");
                        for (Object object2 : arrayList) {
                            Map mapObject = (Map) object2;
                            // The id is turned into text before comparing, so an integer 129 and
                            // the string "129" both match. The break keeps the first matching
                            // entry.
                            if ("129".equals(String.valueOf(mapObject.get("id")))) {
                                url = String.valueOf(mapObject.get("link"));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                // Sits after the try, so the dialog closes on success, on other codes and on
                // exceptions alike.
                dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response_data) {
                // On login timeout only the dialog is closed, and url keeps its previous value.
                dialog.dismiss();
            }
        });
    }
}
