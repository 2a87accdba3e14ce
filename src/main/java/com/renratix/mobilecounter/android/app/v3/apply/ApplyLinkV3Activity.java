/*
 * Lists online application links fetched from the server and opens the one the user picks outside
 * the app. On create, the layout is set and views are bound, then loadLinks posts to
 * common/webLink/apply with the stored access token. Its callback stores the returned list in
 * links, and showLinks inflates one clickable row per entry into serviceView. The info button
 * shows a dialog whose message contains a tappable span that opens infoUrl. onClick also maps the
 * link_btn ids to fixed pages, which open either in ApplyLinkWebV3Activity through openWebLink or
 * in an external viewer, as linkMode selects.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

/**
 * Clicks for the back button, the info button and the link_btn ids arrive at onClick below, while
 * rows built in showLinks get their own listeners.
 */
public class ApplyLinkV3Activity extends BaseActivity implements View.OnClickListener {
    public final static String TAG = ApplyLinkV3Activity.class.getSimpleName();
    public static String getTag() {
        return TAG;
    }
    public GlobalVariable globalVariable73;
    public Dialog progressDialog;
    public ImageView backButton, infoButton;
    public TextView titleView;
    public LinearLayout serviceView;

    /**
     * The check is for exactly 0; any other value takes the ACTION_VIEW branch, so with the
     * starting value of 1 each fixed link leaves the app.
     */
    public int linkMode = 1; // 0 => open new activity, 1 => open app
    /**
     * Empty until loadLinks succeeds; showLinks reads each element as a HashMap with "name" and
     * "link" keys.
     */
    public ArrayList links = new ArrayList();
    /**
     * Starting target of the info dialog's link; onCreate replaces it with the app's web link for
     * key "119".
     */
    public String infoUrl = "https://wapp.utility.example/newnas/nawp090.aspx";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_link_v3);
        // initViews must run first because it assigns globalVariable73, which the next two lines
        // use; it also starts the link request.
        initViews();
        globalVariable73.logFunctionEvent(this, "Y", "申辦", "申辦-其他");
        infoUrl = "" + globalVariable73.getWebLink(this,"119");
    }

    private void initViews() {
        globalVariable73 = (GlobalVariable) getApplicationContext();
        // The field is still null here, so the helper receives no existing dialog to reuse.
        progressDialog = globalVariable73.createProgressDialog(this, progressDialog);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        titleView = findViewById(R.id.title_textView);
        serviceView = findViewById(R.id.service_View);

        loadLinks();
    }

    public final void loadLinks() {
        // The dialog is shown before the request and dismissed in both callbacks, so each
        // completed path clears it.
        progressDialog.show();
        HashMap postData = new HashMap<>();
        RequestTask request = new RequestTask();
        // An empty map is posted as the body; the access token is read from stored preferences.
        request.execute("POST", "common/webLink/apply", globalVariable73.getStringPreference("access_token", this), postData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    // Code 1 means success: data becomes the new links list and the rows are
                    // rebuilt; any other code shows the server's message instead.
                    if (((Integer)response.get("code")) == 1) {
                        links = (ArrayList) response.get("data");
                        showLinks();
                    } else {
                        globalVariable73.showSimpleErrorDialog(ApplyLinkV3Activity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // A failed cast, a missing code or message, or an exception thrown inside
                    // showLinks ends here and shows the generic error title.
                    globalVariable73.showSimpleErrorDialog(ApplyLinkV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map errorResponse) {

                // On login timeout only the progress dialog is closed; no message is shown from
                // here.
                progressDialog.dismiss();
            }
        });
    }

    public void showLinks() {
        // Clearing first keeps a repeated load from stacking a second set of rows under the first.
        serviceView.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i=0;i<links.size();i++) {
            HashMap m = (HashMap)links.get(i);
            // Inflated with no parent, so the row root's layout attributes are not applied and
            // addView gives it default params.
            View v = inflater.inflate(R.layout.layout_more_link_item_v3, null);
            TextView linkTextView = v.findViewById(R.id.link_textView);
            linkTextView.setText(m.get("name").toString());
            // Each listener captures its own map m, so a tap opens that entry's link in whatever
            // app handles the URI.
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(m.get("link").toString()));
                    startActivity(intent);
                }
            });
            serviceView.addView(v);
        }
    }

    /**
     * Passes title and url as extras; ApplyLinkWebV3Activity reads these same keys to set its
     * heading and choose the page it loads.
     */
    public void openWebLink(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        Intent intent = new Intent(this, ApplyLinkWebV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append("其他類項目將連結至本公司官網線上申辦系統，申請成功後，可透過官網線上查詢或於app之「我的案件」綁定案件，查詢該案件進度。");

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(infoUrl));
                        startActivity(intent);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // The inherited draw state also underlines the span; only the colour is
                        // replaced with default_green.
                        ds.setColor(getResources().getColor(R.color.default_green));
                    }
                };
                // Offsets count characters of the message above: 30 up to 36 covers 官網線上查詢, which
                // becomes the green tappable link to infoUrl, so editing the text means recounting
                // both spans.
                ssb.setSpan(clickableSpan, 30, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Enlarges the characters at offsets 41 through 44 to 110 percent of the normal
                // size.
                ssb.setSpan(new RelativeSizeSpan(1.1f), 41, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString spannableString = new SpannableString(ssb);
                // Because setCancelable(false) follows, back presses and outside taps do nothing,
                // and only the OK button closes this dialog.
                final androidx.appcompat.app.AlertDialog dialog  = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                dialog.show();

                LayoutInflater inflater = getLayoutInflater();
                View alertLayout = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);

                // Set after show() so the custom layout replaces the window content that the
                // dialog installs when first shown.
                dialog.getWindow().setContentView(alertLayout);

                TextView msgTextView = alertLayout.findViewById(R.id.msg_textView);
                msgTextView.setText(spannableString);
                // Without LinkMovementMethod the TextView does not pass taps on to the
                // ClickableSpan.
                msgTextView.setMovementMethod(LinkMovementMethod.getInstance());

                LinearLayout okButton = alertLayout.findViewById(R.id.ok_btn);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
            // All seven link_btn cases share one shape: with linkMode 0 the page opens in
            // ApplyLinkWebV3Activity under the given title, otherwise ACTION_VIEW hands the same
            // URL to an external app.
            case R.id.link_btn1:
                if (linkMode == 0) {
                    openWebLink("恢復用電", "https://wapp.utility.example/newnas/nawp2d1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://wapp.utility.example/newnas/nawp2d1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn2:
                if (linkMode == 0) {
                    openWebLink("暫停全部用電", "https://wapp.utility.example/newnas/nawp2f1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://wapp.utility.example/newnas/nawp2f1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn3:
                if (linkMode == 0) {
                    openWebLink("暫停部分用電", "https://wapp.utility.example/newnas/nawp2g1Rwd.aspx?r=2071060661");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://wapp.utility.example/newnas/nawp2g1Rwd.aspx?r=2071060661"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn4:
                if (linkMode == 0) {
                    openWebLink("廢止用電", "https://wapp.utility.example/newnas/nawp2e1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://wapp.utility.example/newnas/nawp2e1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn5:
                if (linkMode == 0) {
                    openWebLink("用電證明", "https://wapp.utility.example/newnas/nawp2s1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://wapp.utility.example/newnas/nawp2s1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn6:
                if (linkMode == 0) {
                    openWebLink("加裝防護線管", "https://wapp.utility.example/newnas/nawp3g1.aspx");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://wapp.utility.example/newnas/nawp3g1.aspx"));
                    startActivity(intent);
                }
                break;
            case R.id.link_btn7:
                if (linkMode == 0) {
                    openWebLink("分租套房節能輔導措施", "https://wapp.utility.example/newnas/nawp3m1Rwd.aspx?r=1808257783");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://wapp.utility.example/newnas/nawp3m1Rwd.aspx?r=1808257783"));
                    startActivity(intent);
                }
                break;
        }
    }
}
