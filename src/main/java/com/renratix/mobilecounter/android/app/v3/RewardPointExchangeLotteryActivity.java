/*
 * Shows the user's gold and silver point balances and a list of lottery entries, and opens a
 * detail screen when an entry is tapped. initViews reads the balances from a SerializableMap extra
 * and calls fetchHolderKey, whose callbacks store holderKey and then call loadLotteryList in every
 * outcome. The list request sends that key, and the adapter and the detail intent receive it too.
 * skipNextResume suppresses the reload in the first onResume, since the first load is already
 * chained from fetchHolderKey; later resumes, such as returning from the detail screen, reload the
 * list.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import unnamed.LotteryListAdapter;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

public class RewardPointExchangeLotteryActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = RewardPointExchangeLotteryActivity.class.getSimpleName();

    // set layout element
    public Bundle extras;
    public GlobalVariable globalVariable;
    public Dialog progressDialog;
    public ImageView backBtn, infoBtn;
    public TextView goldPointTextView, silverPointTextView;
    public ListView listView;

    public ArrayList lotteryList;
    /**
     * Empty until fetchHolderKey gets a 10000 response; if that request fails, the list is still
     * requested with the empty key.
     */
    public String holderKey = "";
    /**
     * Balances taken from the launching intent, kept so that each detail intent can pass them on.
     */
    public Map pointsMap;
    public boolean skipNextResume = true;
    public LotteryListAdapter lotteryAdapter;

    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        // 建立 progressDialog
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        // 返回按鈕
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        // 資訊說明按鈕
        infoBtn = (ImageView) findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        // set list view
        listView = (ListView) findViewById(R.id.listView);
        // set data
        goldPointTextView = (TextView) findViewById(R.id.goldPoint_textView);
        silverPointTextView = (TextView) findViewById(R.id.silverPoint_textView);

        // The "mapS" extra must hold a SerializableMap whose goldPoint and silverPoint values
        // parse with Long.valueOf. Otherwise the cast, a toString on a missing entry, or the parse
        // below throws during onCreate.
        pointsMap = ((SerializableMap) extras.getSerializable("mapS")).getMap();
        silverPointTextView.setText(pointsMap.get("silverPoint").toString());
        goldPointTextView.setText(pointsMap.get("goldPoint").toString());
        silverPointTextView.setText(InputValidator.formatCount(Long.valueOf(pointsMap.get("silverPoint").toString())));
        goldPointTextView.setText(InputValidator.formatCount(Long.valueOf(pointsMap.get("goldPoint").toString())));

        // Starts the request chain; the list itself is loaded from fetchHolderKey's callbacks.
        fetchHolderKey();
    }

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
        setContentView(R.layout.activity_reward_point_exchange_lottery);
        // get intent extra
        Intent intent = getIntent();
        extras = intent.getExtras();
        // init layout component
        initViews();
        // log event
        globalVariable.logFunctionEvent(RewardPointExchangeLotteryActivity.this, "Y", "節電挑戰活動", "節電挑戰活動-抽獎卷");
    }

    @Override
    public void onResume() {
        super.onResume();
        if(skipNextResume){
            skipNextResume = false;
            return;
        }
        loadLotteryList();
    }

    public final void fetchHolderKey(){
        progressDialog.show();
        Map params = new HashMap();
        // request
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST",
                "tppip/holderKey",
                globalVariable.getStringPreference("access_token", this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try{
                            if ((Integer) result.get("code") == 10000) {
                                Map data = (Map) result.get("data");
                                // Concatenating with "" turns a missing holderKey entry into the
                                // text "null" instead of throwing.
                                holderKey = data.get("holderKey")+"";
                            } else {
                                globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryActivity.this, result.get("message").toString());
                            }
                        } catch (Exception e){
                            globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                            Log.getStackTraceString(e);
                        }
                        progressDialog.dismiss();
                        // Called after the dialog is dismissed and outside the try, so the list
                        // loads whether or not the key was obtained.
                        loadLotteryList();
                    }

                    @Override
                    public void loginTimeOut(Map result) {
                        progressDialog.dismiss();
                        loadLotteryList();
                    }
                });
    }

    public final void loadLotteryList(){
        progressDialog.show();
        Map params = new HashMap();
        // request params
        params.put("holderKey", holderKey);
        // request
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST",
                "homeAnnouncement/lottery/list",
                globalVariable.getStringPreference("access_token", this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map result) {
                        try{
                            if ((Integer) result.get("code") == 10000) {
                                // data is expected to be an ArrayList of maps; a different type
                                // throws here and falls into the catch, and showLotteryList casts
                                // each tapped item to HashMap.
                                lotteryList = (ArrayList) result.get("data");
                                showLotteryList(lotteryList);
                            } else {
                                globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryActivity.this, result.get("message").toString());
                            }
                        } catch (Exception e){
                            globalVariable.showSimpleErrorDialog(RewardPointExchangeLotteryActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                            Log.getStackTraceString(e);
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map result) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Every successful load sets a new adapter and a new click listener, so a reload on resume
     * replaces the list instead of adding to it.
     */
    public void showLotteryList(final ArrayList items) {
        lotteryAdapter = new LotteryListAdapter(this, items, holderKey);
        listView.setAdapter(lotteryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every entry of the tapped item is copied as a string extra. The balances and
                // holderKey are put afterwards, so they overwrite any item keys with the same
                // names.
                HashMap<String, Object> hashMap = (HashMap) items.get(position);
                Intent intent = new Intent(RewardPointExchangeLotteryActivity.this, RewardPointExchangeLotteryDetailActivity.class);
                for (String key : hashMap.keySet()) {
                    intent.putExtra(key, hashMap.get(key).toString());
                }
                intent.putExtra("silverPoint", pointsMap.get("silverPoint").toString());
                intent.putExtra("goldPoint", pointsMap.get("goldPoint").toString());
                intent.putExtra("holderKey", holderKey);
                startActivity(intent);
            }
        });
    }
}
