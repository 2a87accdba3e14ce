/*
 * Shows the questionnaire list. initViews wires the back button, a loading footer and the adapter.
 * Each onResume clears the shared items list and fetches "questionnaire/all" with the stored
 * access token, then appends the returned maps. Tapping a row opens QuestionnaireDetailV3Activity
 * with that row's map as a serializable bundle entry and as one string extra per key. A "tppip"
 * type extra is passed on to the detail screen, and with it each resume also registers this
 * activity in activityStackZ.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.QuestionnaireListAdapter;

public class QuestionnaireV3Activity extends BaseActivity implements View.OnClickListener{

    public ListView listView;
    public Bundle extras;
    public Dialog progressDialog;
    public GlobalVariable globalVariable49;
    /**
     * The adapter and the click listener hold this same list instance, which is cleared and
     * refilled in place; reassigning it would leave the adapter showing the old list.
     */
    public ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    public ImageView backButton, loadingImage;
    public View footerView;
    /**
     * Becomes false once a fetch returns an empty list; nothing here sets it back to true.
     */
    public boolean hasMore = true;
    public QuestionnaireListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire_v3);

        extras = this.getIntent().getExtras();
        initViews();

        // globalVariable49 is only assigned inside initViews, so this analytics call must stay
        // after it.
        globalVariable49.logFunctionEvent(this,"Y","關於我們","關於我們-滿意度調查");
    }

    private void initViews() {

        // Has to run first, because createProgressDialog below and the logging call in onCreate
        // both use it.
        globalVariable49 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable49.createProgressDialog(this, progressDialog);
        listView = findViewById(R.id.bill_ListView);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        // The footer holds a spinner animated by Glide; it stays hidden in this class.
        footerView = this.getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loadingImage = footerView.findViewById(R.id.loading);
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(loadingImage);
        Glide.with(this).load(R.drawable.spin).into(imageViewTarget);
        loadingImage.setVisibility(View.GONE);

        // addFooterView is called before setupList sets the adapter, which older Android versions
        // require.
        listView.addFooterView(footerView);
        setupList(items);
    }


    @Override
    public void onResume() {
        super.onResume();
        loadQuestionnaires();
        // Only activities launched with type "tppip" are added to activityStackZ.
        if(extras != null && "tppip".equals(extras.getString("type"))){
            globalVariable49.activityStackZ.add(this);
        }
    }

    private void loadQuestionnaires() {
        // The list is emptied and the view notified before the request, so coming back from a
        // detail page reloads the full list instead of appending duplicates.
        this.items.clear();
        adapter.notifyDataSetChanged();
        progressDialog.show();
        HashMap<String, String> param = new HashMap<>();
        // Arguments are the method, endpoint path, access token, an empty parameter map, the
        // context and the callback that runs when the request completes.
        new RequestTask().execute("POST",
                "questionnaire/all",
                globalVariable49.getStringPreference("access_token", this),
                param,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            // A code of 1 means success; any other code shows the server's message
                            // in an error dialog.
                            int code = ((Integer) map.get("code")).intValue();
                            if (code == 1) {
                                // If data turns into the string "null", nothing is added and the
                                // list stays empty.
                                if (!map.get("data").toString().equals("null")) {
                                    ArrayList<Map<String, Object>> result = (ArrayList<Map<String, Object>>) map.get("data");
                                    if (result.size() == 0) {
                                        hasMore = false;
                                    } else {
                                        items.addAll(result);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                globalVariable49.showSimpleErrorDialog(QuestionnaireV3Activity.this, map.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable49.showSimpleErrorDialog(QuestionnaireV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        // On a login timeout only the progress dialog is closed here.
                        progressDialog.dismiss();
                    }
                });
    }

    public void setupList(final ArrayList<Map<String, Object>> items) {

        adapter = new QuestionnaireListAdapter(this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions past the data are ignored; with 3 items the footer row sits at
                // position 3.
                if (position >= items.size()) {
                    return;
                }
                HashMap<String, Object> map = (HashMap<String, Object>) items.get(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("dataMap", map);
                Intent intent = new Intent(QuestionnaireV3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);
                // Every value is also copied as a string extra through toString, so each value in
                // a row map must be non-null.
                for (String key : map.keySet()) {
                    intent.putExtra(key, map.get(key).toString());
                }

                if (extras != null && "tppip".equals(extras.getString("type"))) {
                    intent.putExtra("type", "tppip");
                }

                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is routed here; any other id does nothing.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
