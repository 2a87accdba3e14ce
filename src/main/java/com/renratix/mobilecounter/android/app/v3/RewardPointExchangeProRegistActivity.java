/*
 * Shows the user's silver and gold point totals and a server-fetched list of prizes that can be
 * registered for, and opens a detail screen for a tapped prize. onCreate reads the launching
 * extras, then initViews fills the point header from the "mapS" map and starts the first list
 * request. onResume reloads the list on every resume after the first, so the list is fresh again
 * when the user returns from the detail screen. pointMap is shared between the header and each
 * detail launch. The info button opens a terms dialog.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import unnamed.RewardPointAdapter;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

public class RewardPointExchangeProRegistActivity extends BaseActivity implements View.OnClickListener {

    public static final String tag = "RewardPointExchangeProRegistActivity";

    public GlobalVariable globalVariable;

    public ImageView backButton;//上一頁
    public ImageView infoButton;//資訊
    public TextView silverPointText;
    public TextView goldPointText;
    public ListView listView;

    public Bundle extras;

    /**
     * Set when the activity is created so that the onResume call that follows onCreate does not
     * send a second list request right after initViews has sent one.
     */
    public boolean firstResume = true;

    /**
     * Holds the map passed under "mapS". It is read for the header here and again in every item
     * click, which forwards its "silverPoint" and "goldPoint" values to the detail screen.
     */
    public Map pointMap;

    public ArrayList dataList;
    public RewardPointAdapter adapter;
    public String placeholder = "";
    /**
     * Created once in initViews. loadProRegistList shows it before each request, and each callback
     * path dismisses it.
     */
    public Dialog loadingDialog;

    public static String getTag() {
        return tag;
    }

    /**
     * Must run after extras has been set in onCreate, because it reads the "mapS" entry to fill
     * the point header before it calls loadProRegistList.
     */
    private void initViews() {
        this.globalVariable = (GlobalVariable) getApplicationContext();
        this.loadingDialog = this.globalVariable.createProgressDialog(this, this.loadingDialog);
        this.backButton = findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        this.infoButton = findViewById(R.id.info_btn);
        this.infoButton.setOnClickListener(this);

        this.listView = findViewById(R.id.listView);
        this.goldPointText = findViewById(R.id.goldPoint_textView);
        this.silverPointText = findViewById(R.id.silverPoint_textView);

        // The launching intent has to carry a SerializableMap under "mapS" with "silverPoint" and
        // "goldPoint" entries. If it does not, the casts or toString calls throw inside onCreate.
        SerializableMap serializableMap = (SerializableMap) extras.getSerializable("mapS");
        pointMap = serializableMap.getMap();
        this.silverPointText.setText(pointMap.get("silverPoint").toString());//擁有的回饋點數
        this.goldPointText.setText(pointMap.get("goldPoint").toString());

        // These lines replace the raw text set just above with a formatted count. Long.valueOf
        // throws NumberFormatException unless the value is a plain integer such as "1200", and
        // nothing here catches it.
        this.silverPointText.setText(InputValidator.formatCount(Long.valueOf(pointMap.get("silverPoint").toString())));//擁有的回饋點數
        this.goldPointText.setText(InputValidator.formatCount(Long.valueOf(pointMap.get("goldPoint").toString())));

        loadProRegistList();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.info_btn:
                showPointInfoDialog();
                break;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_exchange_proregist);

        extras = getIntent().getExtras();
        initViews();

        globalVariable.logFunctionEvent(RewardPointExchangeProRegistActivity.this, "Y", "節電挑戰活動", "節電挑戰活動-登記換好禮");

    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume comes straight after onCreate, which has already requested the list.
        // Only later resumes, such as a return from the detail screen, reach the reload below.
        if (this.firstResume) {
            this.firstResume = false;
            return;
        }

        loadProRegistList();
    }


    public final void loadProRegistList() {//API
        // The dialog is shown before the request is sent. onPostExecute dismisses it after both
        // the success and error branches, and loginTimeOut dismisses it as well.
        loadingDialog.show();

        // The list endpoint is called with no parameters, only the stored access token.
        HashMap<String, Object> map = new HashMap<>();//api參數
        RequestTask ar = new RequestTask();
        ar.execute("POST", "homeAnnouncement/proRegist/list", this.globalVariable.getStringPreference("access_token", RewardPointExchangeProRegistActivity.this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (Integer) response.get("code");
                    // Only 10000 is handled as success. Any other code shows the server's
                    // "message" text. A missing or non-Integer "code" goes to the catch block
                    // instead.
                    if (code != 10000) {
                        globalVariable.showSimpleErrorDialog(RewardPointExchangeProRegistActivity.this, response.get("message").toString());

                    } else {

                        // The list is kept in a field. Each element is later cast to HashMap when
                        // it is tapped, so the server data must be a list of maps.
                        dataList = (ArrayList) response.get("data");
                        showProRegistList(dataList);
                    }

                } catch (Exception e) {
                    // Any failure in parsing or display ends here and shows the generic error
                    // title. Control then falls through to the dismissal below.
                    globalVariable.showSimpleErrorDialog(RewardPointExchangeProRegistActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.e(RewardPointExchangeProRegistActivity.getTag(), Log.getStackTraceString(e));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * Each call creates a new adapter and click listener, so a reload fully replaces the list that
     * was shown before. The listener reads from the list passed in, not from dataList.
     */
    public void showProRegistList(final ArrayList list) {//金點登記好禮list

        this.adapter = new RewardPointAdapter(RewardPointExchangeProRegistActivity.this, list);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View v, int position, long arg3) {
                HashMap itemMap = (HashMap) list.get(position);
                Intent intent = new Intent(RewardPointExchangeProRegistActivity.this, RewardPointExchangeProRegistDetailActivity.class);
                // Every key of the tapped item is copied as a string extra. The detail screen
                // reads name, count, startDate, endDate, openDrawDate, info, silver, gold, id and
                // imgUrl from these. A null value would make toString throw.
                Iterator<String> keys = itemMap.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    intent.putExtra(key, itemMap.get(key).toString());
                }
                // These are put after the item's own keys, so the user's point totals win over any
                // item entry with the same name.
                intent.putExtra("silverPoint", pointMap.get("silverPoint").toString());//擁有的回饋點數
                intent.putExtra("goldPoint", pointMap.get("goldPoint").toString());//擁有的金點
                startActivity(intent);
            }
        });

    }

    /**
     * The dialog cannot be cancelled with back or by tapping outside it. Only the close button or
     * the send button dismisses it.
     */
    public void showPointInfoDialog() {
        final Dialog dialog = new Dialog(RewardPointExchangeProRegistActivity.this,
                R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.layout_point_info_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;

        window.setAttributes(wlp);
        // The width is the display width minus 40dp, which leaves about 20dp on each side of the
        // centred dialog. The height wraps the content.
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointExchangeProRegistActivity.this)
                - globalVariable.dpToPx(RewardPointExchangeProRegistActivity.this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        TextView note3Text = (TextView) dialog.findViewById(R.id.note3_textView);

        SpannableStringBuilder spnb = new SpannableStringBuilder();
        spnb.append("電力即點專區所有活動均須遵守電力即點APP使用者條款\n");
        // Offsets 14 to 26 cover the last 12 characters before the newline, which form the
        // terms-of-use phrase. If the sentence is edited, these offsets must be changed to match.
        int start = 14;
        int end = start + 12;
        spnb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/web/terms.html"));
                RewardPointExchangeProRegistActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(RewardPointExchangeProRegistActivity.this.getResources().getColor(R.color.default_green));

            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString msp = new SpannableString(spnb);

        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // the terms link would not open.
        note3Text.setMovementMethod(LinkMovementMethod.getInstance());//開啟超連結
        note3Text.setText(msp);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        FrameLayout okBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
