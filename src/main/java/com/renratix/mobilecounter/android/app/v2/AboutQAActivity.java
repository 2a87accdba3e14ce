/*
 * Lists common questions fetched from the server and opens one question's detail screen when a row
 * is tapped. onCreate calls declare, which binds a SimpleAdapter to the shared data list and then
 * requests /common/qa; the reply refills that same list in place. Leaving, through the back icon
 * or the system back key, does not finish at once: getRandom first asks /questionnaire/random/7
 * and, if the reply carries a data map, shows a questionnaire dialog whose buttons decide whether
 * to open QuestionnaireDetailActivity. The activity finishes once the dialog is handled, or
 * straight away when the reply has no usable data or cannot be read.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AboutQAActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = AboutQAActivity.class.getSimpleName();
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public TextView title_textView;

    public Dialog progress_dialog;

    public ImageView back_btn;

    public ListView listView;

    /**
     * Holds the last reply list; the adapter never reads it directly.
     */
    public ArrayList<Map<String, Object>> linkList = new ArrayList<>();
    /**
     * The list the adapter was built on; it must only be changed in place (clear/addAll), because
     * assigning a new list would leave the adapter showing the old one.
     */
    public ArrayList data = new ArrayList<>();
    public SimpleAdapter adapter;

    @Override
    public void onClick(View view) {
        int vId = view.getId();

        if (R.id.back_btn == vId) {
            getRandom();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key alone never closes the screen; closing waits for
        // the getRandom reply or the dialog.
        getRandom();
    }

    @SuppressLint("StaticFieldLeak")
    private void getRandom() {
        // The request parameters come from a helper that is also given the progress dialog, and
        // both callbacks below dismiss that dialog.
        HashMap postData = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        new RequestTask().execute("POST",
                "/questionnaire/random/" + "7",
                globalVariable.getStringPreference("access_token", AboutQAActivity.this),
                postData,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        // Only the dialog is dismissed on a login timeout, so the activity stays
                        // open.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        progress_dialog.dismiss();
                        try {
                            // A missing code makes this unboxing throw, which the catch below
                            // turns into finish().
                            int code = (int) map.get("code");
                            if (code == 1) {
                                Objects.toString(map.get("data"));
                                // An empty-string data field means there is no questionnaire to
                                // show, so control falls through to finish().
                                if (!"".equals(map.get("data"))) {
                                    HashMap<String, Object> dataMap = (HashMap<String, Object>) map.get("data");
                                    showQuestionnaireDialog(dataMap);
                                    // Returning skips finish() so the activity stays behind the
                                    // dialog until a dialog button is pressed.
                                    return;
                                }
                            }

                            finish();
                        } catch (Exception e) {
                            finish();
                            Log.getStackTraceString(e);
                        }
                    }
                });
    }

    private void showQuestionnaireDialog(final HashMap<String, Object> dataMap) {
        GlobalVariable globalVariable = ((GlobalVariable) getApplicationContext());
        final Dialog dialog = new Dialog(AboutQAActivity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the close or send buttons can dismiss it; both then finish the
        // activity.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        // The dialog is the display width minus the 40 dp margin from dpToPx; if the display is
        // 1080 px and dpToPx returns 120, the window is 960 px wide.
        window.setLayout(GlobalVariable.getDisplayWidth(AboutQAActivity.this) - globalVariable.dpToPx(AboutQAActivity.this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        TextView title1_textView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3_textView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView send_btn_textView = (TextView) dialog.findViewById(R.id.send_btn_textView);

        // Fills the two text views from the subject and description entries of the reply map.
        android.support.v4.media.ScreenSnippets.setTextsFromMap(dataMap, "subject", title1_textView, "description", title3_textView);


        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        LinearLayout send_btn = (LinearLayout) dialog.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                // The whole map travels as one serializable extra, and each entry is also copied
                // as its own extra by the loop below.
                bundle.putSerializable("dataMap", dataMap);

                Intent intent = new Intent(AboutQAActivity.this, QuestionnaireDetailActivity.class);
                intent.putExtras(bundle);


                for (String key : dataMap.keySet()) {
                    android.support.v4.media.ScreenSnippets.putExtraText(dataMap, key, intent, key);
                }

                startActivity(intent);

                // Finishing here keeps this list off the back stack, so returning from the
                // questionnaire skips it.
                finish();
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                finish();
            }
        });

        dialog.show();
    }

    @SuppressLint("StaticFieldLeak")
    private void getQa() {
        HashMap postData = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        new RequestTask().execute("POST",
                "/common/qa",
                globalVariable.getStringPreference("access_token", AboutQAActivity.this),
                postData,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        try {
                            // Any cast or null failure in this block, including a missing message
                            // on an error reply, ends in the catch, which shows a generic error
                            // dialog instead.
                            int code = (int) map.get("code");
                            if (code == 1) {
                                linkList = (ArrayList<Map<String, Object>>) map.get("data");
                                // Cleared and refilled rather than replaced, so the adapter built
                                // in setList sees the new rows.
                                data.clear();
                                data.addAll(linkList);

                                adapter.notifyDataSetChanged();
                            } else {
                                globalVariable.showSimpleErrorDialog(AboutQAActivity.this, map.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);

                            globalVariable.showSimpleErrorDialog(AboutQAActivity.this,
                                    getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        // Placed after the try/catch so the progress dialog is dismissed on
                        // success and on error alike.
                        progress_dialog.dismiss();
                    }
                });
    }

    private void declare() {
        globalVariable = ((GlobalVariable) getApplicationContext());
        progress_dialog = globalVariable.createProgressDialog(AboutQAActivity.this, progress_dialog);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        // The adapter is attached before the request starts, so the list is empty until the reply
        // arrives and notifyDataSetChanged redraws it.
        setList(data);
        getQa();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隱藏Title Bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about_qa);

        bundle = this.getIntent().getExtras();

        declare();

        // firebase analytics
        globalVariable.logFunctionEvent(this, "Y", "關於我們", "關於我們-常見問題");
    }

    public void setList(final ArrayList data) {
        // Each row map's idx value goes into idx_textView and its question value into
        // link_textView.
        adapter = new SimpleAdapter(
                this,
                data,
                R.layout.layout_about_qa_item,
                new String[]{"idx", "question"},
                new int[]{R.id.idx_textView, R.id.link_textView});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the list the adapter was built on, so position matches the tapped row;
                // each entry of that row is copied into the intent as an extra under the same key.
                HashMap rawData = (HashMap) data.get(position);
                Intent intent = new Intent(AboutQAActivity.this, AboutQADetailActivity.class);
                for (Object key : rawData.keySet()) {
                    android.support.v4.media.ScreenSnippets.putExtraText(rawData, (String) key, intent, (String) key);
                }
                startActivity(intent);
            }
        });
    }
}
