/*
 * Shows the silver points the member has won, loaded once when the screen is created. onCreate
 * builds the views and binds the adapter to the shared points list before loadPointList runs.
 * loadPointList posts one request, and its handler refills that same list and shows or hides the
 * no-data zone. The resource flag isTppipNewApi picks both the endpoint and the reply key the rows
 * are read from, so the request and the handler must agree on it. The loading dialog opens before
 * the request and closes in both handler callbacks.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.RewardPointGamePointListAdapter;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Silver points won, opened from the point button of the daily games. With the new point API the
 * rows come from tppip/pointList (silver), with the old one from the silverPointList of
 * member/tppip/mainArea, the same rows as the record screen's silver tab.
 */
public class RewardPointGamePointListActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = RewardPointGamePointListActivity.class.getSimpleName();

    public GlobalVariable globalVariable;
    public Dialog loadingDialog;
    public ImageView backButton;
    public ListView listView;
    public LinearLayout noDataZone;

    /** The adapter's list: refilled in place when the reply arrives. */
    public ArrayList points = new ArrayList();
    public RewardPointGamePointListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_game_point_list);
        initViews();
        // initViews must run first, because loadPointList shows loadingDialog and its reply writes
        // through the adapter, and both are created in initViews.
        loadPointList();
    }

    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        noDataZone = (LinearLayout) findViewById(R.id.nodata_zone);
        listView = (ListView) findViewById(R.id.point_ListView);
        adapter = new RewardPointGamePointListAdapter(this, points);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    public final void loadPointList() {
        loadingDialog.show();
        // Captured as final so the reply handler reads the rows under the key that matches the
        // endpoint chosen here.
        final boolean isTppipNewApi = getResources().getBoolean(R.bool.isTppipNewApi);
        Map params = new HashMap();
        String apiName = "member/tppip/mainArea";
        if (isTppipNewApi) {
            apiName = "tppip/pointList";
            // The new API is asked only for the first page of at most 50 rows of point type "S",
            // and no further pages are requested; the old API gets an empty parameter map.
            params.put("page", 1);
            params.put("pageSize", 50);
            params.put("pointType", "S");
        }

        new RequestTask().execute("POST", apiName, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (Integer) response.get("code");
                    // Both 1 and 10000 count as success here; any other code shows the server's
                    // message text.
                    if (code == 1 || code == 10000) {
                        Map data = (Map) response.get("data");
                        ArrayList items = (ArrayList) data.get(isTppipNewApi ? "items" : "silverPointList");
                        points.clear();
                        points.addAll(items);
                        adapter.notifyDataSetChanged();
                        // An empty reply list shows the no-data zone in place of the list.
                        noDataZone.setVisibility(points.size() == 0 ? View.VISIBLE : View.GONE);
                    } else {
                        globalVariable.showSimpleErrorDialog(RewardPointGamePointListActivity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    // A null reply, a missing key or a value of an unexpected type lands here and
                    // shows the generic error title.
                    globalVariable.showSimpleErrorDialog(RewardPointGamePointListActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(e);
                }
                // Reached after success, a server error and a caught exception alike, since none
                // of those paths returns early.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                // On login timeout only the dialog closes, and the list keeps what it showed
                // before.
                loadingDialog.dismiss();
            }
        });
    }
}
