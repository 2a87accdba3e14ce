/*
 * Lists frequently asked questions fetched from the server and opens a detail screen for the
 * tapped one. The list adapter is bound once to the questions list, and the fetch callback refills
 * that same list in place before notifying the adapter. Leaving by the back key or the back button
 * first asks the server for a random questionnaire. When one is returned, a modal dialog offers to
 * open it; otherwise the screen finishes. A progress dialog is shown before each request and
 * dismissed in its callbacks.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

public class AboutQAV3Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "AboutQAV3Activity";

    public ImageView backButton;

    public GlobalVariable globalVariable;
    public Dialog loadingDialog;
    public Bundle bundle;

    public ListView listView;
    public SimpleAdapter adapter;

    /**
     * Raw list of question maps from the last successful fetch; its entries are copied into
     * questions, which is the list the adapter actually reads.
     */
    public ArrayList responseData = new ArrayList();
    public ArrayList<HashMap<String, String>> questions = new ArrayList<>();


    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(AboutQAV3Activity.this, loadingDialog);

        View titleLayout = findViewById(R.id.title_layout);
        titleLayout.setContentDescription("常見問題");

        TextView titleTextView = findViewById(R.id.title_textView);
        titleTextView.setText("常見問題");

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        listView = findViewById(R.id.listView);
        // The adapter is created over the still-empty questions list before loadQuestions runs, so
        // the later callback only has to fill it and notify.
        setupListView(this.questions);

        loadQuestions();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the screen stays open until the questionnaire request
        // answers; its callback then finishes the activity or shows the dialog.
        requestRandomQuestionnaire();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                requestRandomQuestionnaire();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_qa_v3);

        bundle = getIntent().getExtras();

        initViews();

        globalVariable.logFunctionEvent(this, "Y", "關於我們", "關於我們-常見問題");
    }


    public final void loadQuestions() {
        loadingDialog.show();
        HashMap<String, String> dataMap = new HashMap();
        new RequestTask().execute("POST", "/common/qa", globalVariable.getStringPreference("access_token", this), dataMap, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    // A code of 1 means success; a missing code or a non-Integer value throws and
                    // falls into the catch below.
                    if (((Integer) responseMap.get("code")).intValue() == 1) {
                        AboutQAV3Activity.this.responseData = (ArrayList) responseMap.get("data");
                        // Clearing and refilling keeps the same list object the adapter was built
                        // on; assigning a new list to questions would leave the adapter showing
                        // the old one.
                        AboutQAV3Activity.this.questions.clear();
                        AboutQAV3Activity.this.questions.addAll(AboutQAV3Activity.this.responseData);
                        AboutQAV3Activity.this.adapter.notifyDataSetChanged();
                    } else {
                        globalVariable.showSimpleErrorDialog(AboutQAV3Activity.this, responseMap.get("message").toString());
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(AboutQAV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }

                // Dismissal sits after the try, so the progress dialog closes on success, on a
                // server error and on an exception alike.
                AboutQAV3Activity.this.loadingDialog.dismiss();

            }

            @Override
            public void loginTimeOut(Map responseMap) {
                // On a login timeout only the progress dialog is closed; no error dialog is shown
                // here.
                AboutQAV3Activity.this.loadingDialog.dismiss();
            }
        });
    }

    // Before leaving, a random questionnaire is offered if the server has one
    public final void requestRandomQuestionnaire() {
        loadingDialog.show();
        HashMap<String, String> dataMap = new HashMap();
        new RequestTask().execute("POST", "/questionnaire/random/7", globalVariable.getStringPreference("access_token", this), dataMap, getApplicationContext(), new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map responseMap) {
                AboutQAV3Activity.this.loadingDialog.dismiss();
                try {
                    if (((Integer) responseMap.get("code")).intValue() == 1) {
                        getTag();
                        Objects.toString(responseMap.get("data"));
                        // An empty string as data means there is no questionnaire and a map means
                        // there is one; any other type makes the cast throw, and the catch
                        // finishes the screen.
                        if (!"".equals(responseMap.get("data"))) {
                            showQuestionnaireDialog((HashMap) responseMap.get("data"));
                            return;
                        } else {
                            AboutQAV3Activity.this.finish();
                            return;
                        }
                    } else {
                        AboutQAV3Activity.this.finish();
                    }
                } catch (Exception e) {
                    AboutQAV3Activity.this.finish();
                    getTag();
                    Log.getStackTraceString(e);
                }

            }

            @Override
            public void loginTimeOut(Map responseMap) {
                // Unlike every other outcome of this request, a login timeout leaves the activity
                // open.
                AboutQAV3Activity.this.loadingDialog.dismiss();
            }
        });
    }

    public void setupListView(final ArrayList dataMap) {
        // Keys idx and question of each map fill the number and link text views of a row; other
        // keys, such as answer, travel only in the detail intent.
        adapter = new SimpleAdapter(this, dataMap, R.layout.layout_about_qa_item_v3, new String[]{"idx", "question"}, new int[]{R.id.idx_textView, R.id.link_textView}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View r = super.getView(position, convertView, parent);
                // Each row is announced to screen readers as its question text followed by the
                // suffix 按鈕.
                r.setContentDescription(((HashMap) dataMap.get(position)).get("question").toString() + "按鈕");
                return r;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                HashMap<String, String> item = (HashMap) dataMap.get(position);
                Intent it = new Intent(AboutQAV3Activity.this, AboutQADetailV3Activity.class);
                // Every entry is converted with toString and passed under its own key; the detail
                // screen depends on these key names.
                for (String key : item.keySet()) {
                    it.putExtra(key, item.get(key).toString());
                }
                AboutQAV3Activity.this.startActivity(it);
            }
        });
    }

    public final void showQuestionnaireDialog(final HashMap<String, String> dataMap) {
        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        // The dialog is not cancelable, so back and outside taps do nothing; only the send and
        // close buttons dismiss it, and both also finish this activity.
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        // Feature 1 is Window.FEATURE_NO_TITLE, and gravity 17 below is Gravity.CENTER, the
        // horizontal and vertical centering flags combined.
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);
        Window windows = dialog.getWindow();
        WindowManager.LayoutParams params = windows.getAttributes();
        params.gravity = 17;
        windows.setAttributes(params);
        // Width is the display width less dpToPx of 40, so the centered dialog keeps a margin at
        // each side; height wraps its content.
        windows.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0f), WindowManager.LayoutParams.WRAP_CONTENT);
        final TextView title1TextView = dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = dialog.findViewById(R.id.title3_textView);
        final TextView sendBtnTextView = dialog.findViewById(R.id.send_btn_textView);
        title1TextView.setText(dataMap.get("subject").toString());
        title3TextView.setText(dataMap.get("description").toString());
        final LinearLayout closBtn = dialog.findViewById(R.id.close_btn);
        ((LinearLayout) dialog.findViewById(R.id.send_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                // The questionnaire map is passed twice: whole under dataMap as a Serializable,
                // and entry by entry as string extras, so the next screen can read it either way.
                bundle.putSerializable("dataMap", dataMap);
                Intent it = new Intent(AboutQAV3Activity.this, QuestionnaireDetailV3Activity.class);
                it.putExtras(bundle);

                for (String key : dataMap.keySet()) {
                    it.putExtra(key, dataMap.get(key).toString());
                }
                startActivity(it);
                // Because this activity finishes here, backing out of the questionnaire does not
                // return to this list.
                finish();
            }

        });
        // Marks only the decor view itself as not important for accessibility; its child views are
        // still reported.
        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        closBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Static entry point that forwards to showQuestionnaireDialog on the given activity.
     */
    public static void showQuestionnaire(AboutQAV3Activity aboutQAV3Activity, HashMap dataMap) {
        aboutQAV3Activity.showQuestionnaireDialog(dataMap);
    }

    public static String getTag() {
        return TAG;
    }
}
