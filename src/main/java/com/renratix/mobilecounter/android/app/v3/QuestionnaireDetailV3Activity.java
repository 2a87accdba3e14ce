/*
 * Shows one questionnaire a question at a time, lets the user step forward and back through it,
 * and posts the answers. onCreate binds the views and calls loadQuestionnaire. The server's
 * response fills questions, a list of HashMaps, and triggers renderPage, which builds the input
 * widgets for the question at currentIndex according to its type code. The prev and next listeners
 * save the shown answer first, then move currentIndex with updateHistory's bookkeeping, then
 * re-render. Answers live in each question map under "answer" (plus "answer2" or "answerText_N").
 * On the last question a confirm dialog calls submitAnswers, which flattens every map through
 * buildAnswerList and posts the result.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.CheckableRadioGroup;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import unnamed.DisplayUtil;

/**
 * Registered as click listener only for the back button; the prev and next buttons get their own
 * anonymous listeners in initViews.
 */
public class QuestionnaireDetailV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = QuestionnaireDetailV3Activity.class.getSimpleName();

    //一般變數
    public GlobalVariable appState;//全域變數
    public Bundle extras;//頁面切換傳參用
    public Dialog progressDialog;//讀取時的進度條提示物件

    //畫面物件
    public ImageView backButton;
    public LinearLayout contentLayout;
    public TextView titleView;
    public TextView descriptionView;
    public Button prevButton;
    public Button nextButton;
    public View pagePrevView;
    public View pageNextView;
    public View icon1Layout;
    public View icon2Layout;
    public View icon3Layout;
    public View icon4Layout;
    public TextView page1Text;
    public TextView page2Text;
    public TextView page3Text;
    public TextView page4Text;
    public LinearLayout currentPageLayout;
    public View titleLayout;

    //業務邏輯流程用變數
    public int currentIndex=0;//當前的題目索引
    public String currentType;//當前題目類型
    /**
     * Stack of indices the user has left by pressing next. updateHistory pushes on forward moves
     * and pops on backward moves, and prevIndex is refreshed from its top.
     */
    public ArrayList indexHistory;//已走過的題目索引
    /**
     * Target of the prev button, set only by updateHistory.
     */
    public int prevIndex;//前一題的題目索引
    /**
     * Target of the next button: currentIndex + 1 unless the chosen option's jumpTo redirects it,
     * computed in updateHistory.
     */
    public int nextIndex;//後一題的題目索引
    public HashMap extraValues = new HashMap();//沒應用
    /**
     * Each element is a HashMap with keys such as type, required, title, description, questionId,
     * idx and details; loadQuestionnaire adds "answer", and the save methods and widget listeners
     * add "answer2" and "answerText_N".
     */
    public ArrayList questions;//問題清單
    public int pageStart;//本頁第一題的題號
    public int pageEnd;//本頁最後一題的題號
    public int pageCount;//目前第幾頁
    /**
     * updatePager tests currentIndex % 4 and fills exactly four page labels, so this value has to
     * stay 4 unless those lines change with it.
     */
    public int pageSize = 4;//每頁有幾個問題
    public String titleText;//標題
    public String descriptionText;//詳述
    /**
     * Zero-based option indices, as strings, of ticked checkboxes on the shown multi-select
     * question. renderPage replaces the list for each question, and every CheckedIndexListener on
     * that page holds the same instance.
     */
    public ArrayList selectedIndices;//多選題已選的選項的索引

    /**
     * Static accessors and call-throughs taking the activity instance; the anonymous listeners
     * below reach the activity's fields and methods only through these.
     */
    public static String getTag() {
        return TAG;
    }
    public static Bundle getExtras(QuestionnaireDetailV3Activity gvc) {
        return gvc.extras;
    }
    public static int getCurrentIndex(QuestionnaireDetailV3Activity gvc) {
        return gvc.currentIndex;
    }
    public static String getCurrentType(QuestionnaireDetailV3Activity gvc) {
        return gvc.currentType;
    }
    public static int getNextIndex(QuestionnaireDetailV3Activity gvc) {
        return gvc.nextIndex;
    }
    public static int getPrevIndex(QuestionnaireDetailV3Activity gvc) {
        return gvc.prevIndex;
    }
    public static ArrayList getQuestions(QuestionnaireDetailV3Activity gvc) {
        return gvc.questions;
    }
    public static LinearLayout getContentLayout(QuestionnaireDetailV3Activity gvc) {
        return gvc.contentLayout;
    }
    public static void setSelectedIndices(QuestionnaireDetailV3Activity gvc, ArrayList selectedIndices) {
        gvc.selectedIndices = selectedIndices;
    }
    public static void setCurrentIndex(QuestionnaireDetailV3Activity gvc, int currentIndex) {
        gvc.currentIndex = currentIndex;
    }
    public static void setQuestions(QuestionnaireDetailV3Activity gvc, ArrayList questions) {
        gvc.questions = questions;
    }
    public static void callSubmit(QuestionnaireDetailV3Activity gvc) {
        gvc.submitAnswers();
    }
    public static void callRenderPage(QuestionnaireDetailV3Activity gvc) {
        gvc.renderPage();
    }

    public static void callSaveAnswer(QuestionnaireDetailV3Activity gvc) {
        gvc.saveCurrentAnswer();
    }
    public static void callUpdateHistory(QuestionnaireDetailV3Activity gvc, int type) {
        gvc.updateHistory(type);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire_detail_v3);
        // The extras must carry "questionnaireId" (used for both API calls and every answer entry)
        // and "description" (title text and accessibility labels); a missing bundle fails at the
        // first getString.
        extras = getIntent().getExtras();
        this.initViews();
    }

    private void initViews() {
        //一般變數
        appState = (GlobalVariable) getApplicationContext();
        progressDialog = appState.createProgressDialog(this, progressDialog);

        //畫面物件
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        appState.attachTouchListenerRecursive(rootLayout);

        currentPageLayout = (LinearLayout) findViewById(R.id.current_page_layout);
        pagePrevView = (View) findViewById(R.id.page_back_Textview);
        pageNextView = (View) findViewById(R.id.page_next_Textview);
        icon1Layout = (View) findViewById(R.id.icon1_layout);
        icon2Layout = (View) findViewById(R.id.icon2_layout);
        icon3Layout = (View) findViewById(R.id.icon3_layout);
        icon4Layout = (View) findViewById(R.id.icon4_layout);
        titleLayout = (View) findViewById(R.id.title_layout);
        // The questionnaire description doubles as the spoken label of the title area, which
        // renderPage focuses for accessibility on every page.
        titleLayout.setContentDescription(extras.getString("description"));

        TextView titleText = (TextView) findViewById(R.id.title_textView);
        titleText.setText(extras.getString("description"));
        titleText.setContentDescription(extras.getString("description"));
        // Only when the system font scale exceeds 1.3 is the title size replaced by
        // DisplayUtil.scaleTextSize applied to 24.
        if(getResources().getConfiguration().fontScale>1.3) {
            Float textSize = DisplayUtil.scaleTextSize(this, 24f);
            titleText.setTextSize(textSize);
        }
        page1Text = (TextView) findViewById(R.id.icon1_textView);
        page2Text = (TextView) findViewById(R.id.icon2_textView);
        page3Text = (TextView) findViewById(R.id.icon3_textView);
        page4Text = (this.findViewById(R.id.icon4_textView));
        // Captured by both button listeners below so they can hide the soft keyboard when moving
        // to a question without text input.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must exist before the first next press, since updateHistory pushes into it.
        indexHistory = new ArrayList();

        prevButton = findViewById(R.id.btn1);
        nextButton = findViewById(R.id.btn2);
        // Backward move: save, jump to prevIndex, pop the history, re-render.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving must come before renderPage, which removes the current widgets that
                // saveCurrentAnswer reads.
                callSaveAnswer(QuestionnaireDetailV3Activity.this);//儲存目前題目的答案
                if(getCurrentIndex(QuestionnaireDetailV3Activity.this)>=0) {
                    // The index is switched before updateHistory(0) runs. For example, with
                    // history [0,1] and current 2: current becomes 1, the pop leaves [0],
                    // nextIndex becomes 1 and prevIndex becomes 0.
                    setCurrentIndex(QuestionnaireDetailV3Activity.this, getPrevIndex(QuestionnaireDetailV3Activity.this));
                    callUpdateHistory(QuestionnaireDetailV3Activity.this, 0);
                    HashMap question = (HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this));
                    // The keyboard stays open only when the target is a free-text question (type
                    // "2").
                    if(!question.get("type").equals("2"))
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    callRenderPage(QuestionnaireDetailV3Activity.this);
                }
            }
        });

        // Forward move. The order is: validate the "other" text of a required multi-select, save,
        // check required answers, then either open the submit dialog on the last question or
        // advance through updateHistory.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getCurrentIndex(QuestionnaireDetailV3Activity.this)>=0) {
                    // Runs before saving because saveCheckboxAnswer would otherwise store an
                    // "other" choice with no text while answer stays non-empty, passing the later
                    // required check.
                    if(getCurrentType(QuestionnaireDetailV3Activity.this).equals("0")) {
                        if(((HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this))).get("required").toString().equals("1")) {
                            HashMap question = (HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this));
                            LinearLayout contentMain = getContentLayout(QuestionnaireDetailV3Activity.this);
                            // renderPage tags the inflated "其他" checkbox row with this string, so
                            // only a multi-select with an "other" option is checked here.
                            View otherView = contentMain.findViewWithTag("其他");
                            if(otherView!=null) {
                                TextInputLayout layout = otherView.findViewById(R.id.til_title);
                                CheckBox check = otherView.findViewById(R.id.check_btn);
                                final EditText otherText = otherView.findViewById(R.id.title_editText);
                                if (check.isChecked()) {
                                    if(otherText.getText().toString().equals("")) {
                                        // Puts the error on the input layout and returns, so
                                        // nothing is saved and the page stays.
                                        appState.showInputErrorWithFocus(layout, "不可為空");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // After this call types 2, 0 and 1 hold fresh answers; types 3 and 4 were written
                // directly by their widget listeners.
                callSaveAnswer(QuestionnaireDetailV3Activity.this);
                // Blocks only required questions whose answer is empty. Star ratings always hold a
                // Float after rendering and spinners default to "0", so in practice text,
                // multi-select and radio answers reach this branch.
                if ((getCurrentIndex(QuestionnaireDetailV3Activity.this) >= 0 && ((HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this))).get("answer").toString().length() == 0) && ((HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this))).get("required").toString().equals("1")) {
                    // renderPage defaults a radio answer to "0", so an empty answer here comes
                    // from the "其他" text watcher clearing it. The error goes to that field, and
                    // the move is blocked either way.
                    if(getCurrentType(QuestionnaireDetailV3Activity.this).equals("1")) {
                        HashMap question = (HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this));
                        LinearLayout contentMain = getContentLayout(QuestionnaireDetailV3Activity.this);
                        CheckableRadioGroup rgp = (CheckableRadioGroup) contentMain.findViewWithTag(question.get("questionId"));
                        RadioButton radioButton = (RadioButton) rgp.findViewById(rgp.getCheckedRadioButtonId());
                        String content = radioButton.getText().toString();
                        if (content.contains("其他")) {
                            TextInputLayout layout = rgp.findViewById(R.id.til_title);
                            final EditText otherText = rgp.findViewById(R.id.title_editText);

                            if(otherText.getText().toString().equals("")) {
                                appState.showInputErrorWithFocus(layout, "不可為空");
                            }
                        }
                        return;
                    }else {
                        // Other types get a centred long toast saying the item is required.
                        android.widget.Toast toast = Toast.makeText(getApplicationContext(), "本項目為必填", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                }

                // On the last question no history update happens; pressing OK submits, and cancel
                // leaves the user on the same question.
                if(getCurrentIndex(QuestionnaireDetailV3Activity.this)==getQuestions(QuestionnaireDetailV3Activity.this).size()-1) {
                    final AlertDialog dialog = new AlertDialog.Builder(QuestionnaireDetailV3Activity.this, R.style.errorDialog_v2).create();
                    // Not cancelable, so the dialog closes only through its two buttons.
                    dialog.setCancelable(false);
                    dialog.show();
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("ResourceType") View v2 = inflater.inflate(R.layout.layout_questionnaire_detail_dialog_v3, null);
                    Window window = dialog.getWindow();
                    window.setContentView(v2);
                    TextView msgText = v2.findViewById(R.id.msg_textView);
                    msgText.setText("確定要送出？");
                    final LinearLayout okButton = v2.findViewById(R.id.ok_btn);
                    final LinearLayout closeButton = v2.findViewById(R.id.close_btn);
                    final TextView cTetx = v2.findViewById(R.id.close_textView);
                    final TextView oKText = v2.findViewById(R.id.ok_textView);
                    oKText.setText("確定");
                    cTetx.setText("取消");
                    closeButton.setVisibility(View.VISIBLE);
                    final ImageButton btnClose = (ImageButton) v2.findViewById(R.id.btn_close);
                    btnClose.setVisibility(View.INVISIBLE);
                    WindowManager.LayoutParams winPara = window.getAttributes();
                    winPara.gravity = Gravity.CENTER;
                    // The dialog's decor view is kept out of the accessibility tree; the same call
                    // is repeated after the layout is set.
                    dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    window.setAttributes(winPara);
                    // Dialog width is the display width minus 40 dp, with height following the
                    // content.
                    window.setLayout(GlobalVariable.getDisplayWidth(QuestionnaireDetailV3Activity.this) - QuestionnaireDetailV3Activity.this.appState.dpToPx(QuestionnaireDetailV3Activity.this, 40f), ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Dismissed first, then submitAnswers shows its own progress dialog
                            // and posts.
                            QuestionnaireDetailV3Activity.callSubmit(QuestionnaireDetailV3Activity.this);
                        }
                    });
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }
                // Must run before setCurrentIndex, because updateHistory reads the answer of the
                // question being left to choose nextIndex through jumpTo and pushes that index
                // onto the history.
                callUpdateHistory(QuestionnaireDetailV3Activity.this, 1);
                setCurrentIndex(QuestionnaireDetailV3Activity.this, getNextIndex(QuestionnaireDetailV3Activity.this));
                // The keyboard stays open when the next question is a radio (whose "其他" row has a
                // text field) or a free-text question.
                if(!((HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this))).get("type").equals("1") && !((HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this))).get("type").equals("2"))
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                callRenderPage(QuestionnaireDetailV3Activity.this);
            }
        });
        contentLayout = this.findViewById(R.id.root1);
        titleView = this.findViewById(R.id.title);
        descriptionView = this.findViewById(R.id.description);
        // Called last because its callback ends in renderPage, which needs every view bound above.
        this.loadQuestionnaire();
    }

    /**
     * Fetches the questionnaire's questions by id with the stored access token. On success it
     * resets each answer and renders the question at currentIndex; otherwise it shows an error
     * dialog.
     */
    private void loadQuestionnaire() {
        progressDialog.show();
        HashMap params = new HashMap();
        String apiUrl = "questionnaire/detail/" + this.extras.getString("questionnaireId");
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiUrl, appState.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    // A code of 1 means success; any other code shows the server's "message" text.
                    int code = ((int) result.get("code"));
                    if (code == 1) {
                        // A "null" data value leaves questions unset and renders nothing, so both
                        // buttons would then fail on the questions list.
                        if (!result.get("data").toString().equals("null")) {
                            setQuestions(QuestionnaireDetailV3Activity.this, (ArrayList) result.get("data"));
                            ArrayList question = getQuestions(QuestionnaireDetailV3Activity.this);

                            // Every question gets an "answer" key of ""; renderPage, the next
                            // button and buildAnswerList call toString or equals on it without a
                            // null check.
                            for (Object obj : question) {
                                HashMap question2 = (HashMap) obj;
                                question2.put("answer", "");
                            }
                            callRenderPage(QuestionnaireDetailV3Activity.this);
                        }
                    } else {
                        //查詢失敗
                        appState.showSimpleErrorDialog(QuestionnaireDetailV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    appState.showSimpleErrorDialog(QuestionnaireDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Reached after success, failure and caught exceptions alike, so the progress
                // dialog closes on every path through onPostExecute.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                // A login timeout only closes the progress dialog; nothing is rendered or shown
                // here.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Posts the flattened answers for the whole questionnaire. On success with non-"null" data it
     * shows a thank-you dialog whose OK button finishes the activity; otherwise it shows an error
     * dialog.
     */
    public final void submitAnswers() {
        progressDialog.show();
        HashMap params = new HashMap();
        // buildAnswerList runs here, once, from the maps as they stand when OK is pressed.
        params.put("answers", buildAnswerList());
        String apiUrl = "questionnaire/answer";
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiUrl, appState.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = ((int) result.get("code"));
                    if (code == 1) {
                        // When data is "null" no dialog appears and only the progress dialog
                        // closes, so the activity stays open.
                        if (!result.get("data").toString().equals("null")) {

                            final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(QuestionnaireDetailV3Activity.this, R.style.errorDialog_v2).create();
                            // Non-cancelable, so leaving after a successful submit goes through
                            // the OK button.
                            dialog.setCancelable(false);
                            dialog.show();
                            LayoutInflater inflater = getLayoutInflater();
                            @SuppressLint("ResourceType") View v2 = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                            Window window = dialog.getWindow();
                            window.setContentView(v2);
                            TextView msgText = v2.findViewById(R.id.msg_textView);
                            msgText.setText("感謝您的支持與寶貴建議。");
                            window.getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            LinearLayout okButton = v2.findViewById(R.id.ok_btn);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    // Closes this screen after the user acknowledges the thanks
                                    // message.
                                    QuestionnaireDetailV3Activity.this.finish();
                                    if (QuestionnaireDetailV3Activity.getExtras(QuestionnaireDetailV3Activity.this).containsKey("RandomType") && "83".equals(QuestionnaireDetailV3Activity.getExtras(QuestionnaireDetailV3Activity.this).getString("RandomType"))) {
                                    }
                                }
                            });
                        }
                    } else {
                        //查詢失敗
                        appState.showSimpleErrorDialog(QuestionnaireDetailV3Activity.this, result.get("message").toString());
                    }
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    appState.showSimpleErrorDialog(QuestionnaireDetailV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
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
     * Turns every question map into server answer entries holding questionnaireId, questionId,
     * userId, ansId and ans. Most types yield one entry; a multi-select yields one entry per
     * ticked option, or none when nothing is ticked.
     */
    public final Object buildAnswerList() {
        ArrayList answerList = new ArrayList();
        // Declared outside the loop; an exception stops the loop at question j, and the entries
        // built so far are still returned.
        int j = 0;
        try {
            for (j = 0; j < this.questions.size(); j++) {
                HashMap question = (HashMap) this.questions.get(j);
                HashMap answerDetail = new HashMap();
                answerDetail.put("questionnaireId", this.extras.getString("questionnaireId"));
                answerDetail.put("questionId", question.get("questionId"));
                // Each entry carries the same user id, read from an encrypted preference.
                answerDetail.put("userId", appState.getEncryptedPreference("mmMyKey", this, true));
                ArrayList details = (ArrayList) question.get("details");
                HashMap target;
                // Free text carries no option id; ans is the typed text.
                if (question.get("type").equals("2")) {
                    answerDetail.put("ansId", "");
                    answerDetail.put("ans", question.get("answer"));
                } else if (question.get("type").equals("3")) {
                    HashMap target2 = (HashMap) details.get(0);
                    if (question.get("answer") != "") {
                        answerDetail.put("ansId", target2.get("id"));
                        answerDetail.put("ans", question.get("answer"));
                    } else {
                        answerDetail.put("ansId", target2.get("id"));
                        answerDetail.put("ans", "");
                    }
                } else if (question.get("type").equals("1") || question.get("type").equals("4")) {
                    String str;
                    int i;
                    if (question.get("answer").toString().length() > 0) {
                        i = Integer.parseInt(question.get("answer").toString());
                        for (int k = 0; k < details.size(); k++) {
                            target = (HashMap) details.get(k);
                            if (k == i) {
                                answerDetail.put("ansId", target.get("id"));
                                answerDetail.put("ans", target.get("content"));
                                str = "answerText_" + question.get("answer").toString();
                                if (question.containsKey(str)) {
                                    answerDetail.put("ans", question.get(str));
                                }
                            }
                        }
                    } else {
                        answerDetail.put("ansId", "");
                        answerDetail.put("ans", "");
                    }
                } else if (question.get("type").equals("0")) {
                    if (question.get("answer").toString().length() > 0) {
                        // Reuses the selectedIndices field, so after this call it holds the last
                        // multi-select question's choices, not those of the shown page.
                        selectedIndices = new ArrayList(Arrays.asList(question.get("answer").toString().split(",")));
                        String str = question.get("answer2").toString();
                        // answer2 segments follow the same order as the answer indices, because
                        // saveCheckboxAnswer builds both strings in one pass.
                        ArrayList arrayList = new ArrayList(Arrays.asList(question.get("answer2").toString().split("@")));
                        for (int k = 0; k < details.size(); k++) {
                            target = (HashMap) details.get(k);
                            // i is the option's position in the selection order, which picks its
                            // answer2 segment; -1 means option k is not ticked.
                            int i = selectedIndices.indexOf(String.valueOf(k));
                            if (i >= 0) {
                                HashMap answerDetail2 = new HashMap();
                                answerDetail2.put("questionnaireId", this.extras.getString("questionnaireId"));
                                answerDetail2.put("questionId", question.get("questionId"));
                                answerDetail2.put("userId", appState.getEncryptedPreference("mmMyKey", this, true));
                                answerDetail2.put("ansId", target.get("id"));
                                answerDetail2.put("ans", target.get("content"));

                                String answer = target.get("content").toString();
                                if (answer.contains("其他")) {
                                    // For example, answer "1,3" and answer2 "B@其他abc" with
                                    // details[3] content "其他": option 3 sits at position i=1, and
                                    // "其他abc" with the content removed gives ans "abc".
                                    answerDetail2.put("ans", ((String) arrayList.get(i)).replace(answer, ""));
                                }
                                answerList.add(answerDetail2);
                            }
                        }
                    } else {
                        answerDetail.put("ansId", "");
                        answerDetail.put("ans", "");
                    }
                }

                // Multi-select entries were added one per option above, so the shared entry is
                // added only for the other types.
                if (!question.get("type").equals("0")) {
                    answerList.add(answerDetail);
                }
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
        String result = answerList.toString();
        return answerList;
    }

    /**
     * Rebuilds the button bar and pager, clears contentLayout, then adds a title view and an input
     * widget for the question at currentIndex. Saved answers are pre-selected, and defaults are
     * written into the map for radio, spinner and rating questions.
     */
    public final void renderPage() {
        // Moves accessibility focus to the title area so screen readers start from the top of each
        // new question.
        titleLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        this.updatePager();
        final LinearLayout parent = contentLayout;
        // -1 shows an intro state with only a start button and the title and description, and
        // returns before any question is read.
        if (currentIndex == -1) {
            prevButton.setVisibility(View.GONE);
            prevButton.setText("");
            nextButton.setText("開始填報按鈕");
            prevButton.setBackgroundResource(R.drawable.button_shape_new1);
            nextButton.setBackgroundResource(R.drawable.button_shape_new);
            prevButton.setTextColor(getResources().getColor(R.color.default_green));
            nextButton.setTextColor(getResources().getColor(R.color.White));
            titleView.setText(titleText);
            descriptionView.setText(descriptionText);
            return;
        } else if (currentIndex == 0) {
            titleView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setText("");
            nextButton.setText("下一題");
            prevButton.setContentDescription("");
            nextButton.setContentDescription("下一題按鈕,本頁面最後一個焦點");
            prevButton.setBackgroundResource(R.drawable.button_shape_new1);
            nextButton.setBackgroundResource(R.drawable.button_shape_new);
            prevButton.setTextColor(getResources().getColor(R.color.default_green));
            nextButton.setTextColor(getResources().getColor(R.color.White));
            // With a single question the first is also the last, so next reads as submit; the next
            // listener then opens the confirm dialog.
            if (this.questions.size() == 1) {
                nextButton.setTextColor(getResources().getColor(R.color.White));
                nextButton.setText("確認送出");
                nextButton.setBackgroundResource(R.drawable.button_shape_new);
            }

        } else if (currentIndex == questions.size() - 1) {
            titleView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            prevButton.setText("上一題");
            nextButton.setText("確認送出");
            prevButton.setContentDescription("上一題按鈕");
            nextButton.setContentDescription("確認送出按鈕,本頁面最後一個焦點");
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setTextColor(getResources().getColor(R.color.default_green));
            nextButton.setTextColor(getResources().getColor(R.color.text_White));
            prevButton.setBackgroundResource(R.drawable.button_shape_new1);
            nextButton.setBackgroundResource(R.drawable.button_shape_new);
        } else {
            titleView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setText("上一題");
            nextButton.setText("下一題");
            prevButton.setContentDescription("上一題按鈕");
            nextButton.setContentDescription("下一題按鈕,本頁面最後一個焦點");
            prevButton.setBackgroundResource(R.drawable.button_shape_new1);
            nextButton.setBackgroundResource(R.drawable.button_shape_new);
            prevButton.setTextColor(getResources().getColor(R.color.default_green));
            nextButton.setTextColor(getResources().getColor(R.color.White));
        }

        // Old widgets are dropped here, which is why both button listeners save before calling
        // this method.
        parent.removeAllViews();
        final HashMap question = (HashMap) this.questions.get(currentIndex);
        if (question.get("questionId") == null) {
            question.put("questionId", question.get("questionId"));
        }
        // Read later by saveCurrentAnswer and the next listener to decide how to save and
        // validate.
        currentType = question.get("type").toString();
        // Fresh list per question; the multi-select branch refills it from the saved answer and
        // hands it to each checkbox listener.
        selectedIndices = new ArrayList();
        question.get("required").equals("1");
        LayoutInflater inflater = LayoutInflater.from(this);
        // Title and description header; each type branch adds it to parent itself, before its
        // input.
        View v2 = inflater.inflate(R.layout.layout_questionnaire_title_v3, null);
        ((TextView) v2.findViewById(R.id.title1_textView)).setText((question.get("title").toString()));
        ((TextView) v2.findViewById(R.id.title2_textView)).setText((question.get("description").toString()));

        // Type "2", free text: a multi-line EditText of at least 200 dp with the description moved
        // into its hint.
        if ("2".equals(currentType)) {
            TextView title2 = v2.findViewById(R.id.title2_textView);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            EditText editText = new EditText(this);
            editText.setMinHeight(ImageTool.dip2px(this, 200f));
            editText.setHint(question.get("description").toString());

            title2.setVisibility(View.GONE);
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
            editText.setElevation(10f);
            editText.setClipToOutline(false);
            editText.setBackgroundColor(Color.WHITE);
            // Tagged with questionId, although saveTextAnswer finds it by child position instead.
            editText.setTag(question.get("questionId"));
            editText.setText(question.get("answer").toString());
            editText.setLayoutParams(layoutParams);
            // The header goes first and the EditText second; saveTextAnswer relies on the EditText
            // being child 1.
            parent.addView(v2);
            parent.addView(editText);

        } else if ("1".equals(currentType)) {
            // -1 means no saved choice, which triggers the first-option default below.
            int answerIndex = -1;
            if (!question.get("answer").equals("")) {
                answerIndex = Integer.parseInt(question.get("answer").toString());
            }
            CheckableRadioGroup rgp = new CheckableRadioGroup(this);
            rgp.setTag(question.get("questionId"));
            try {
                ArrayList details = (ArrayList) question.get("details");
                // One child per detail, in detail order, so a child's position equals the option's
                // zero-based index.
                for (int i = 0; i < details.size(); i++) {
                    HashMap detail = (HashMap) details.get(i);
                    final String content = detail.get("content").toString();
                    if (content.contains("其他")) {
                        View view = this.getLayoutInflater().inflate(R.layout.layout_radio_edit_view_v3, null);
                        RadioButton radioButton = view.findViewById(R.id.radio_btn);
                        radioButton.setButtonTintList(getResources().getColorStateList(R.color.default_green));
                        // Radio tags are one-based strings; the default below looks up the first
                        // option by tag "1".
                        radioButton.setTag(i + 1 + "");
                        radioButton.setTextColor(Color.BLACK);
                        radioButton.setText("" + detail.get("content").toString());
                        radioButton.setContentDescription("" + detail.get("content").toString());
                        final TextInputLayout layout = view.findViewById(R.id.til_title);
                        final EditText otherText = view.findViewById(R.id.title_editText);
                        // The text field is tagged with the zero-based index, which the checked
                        // listener parses back as textIndex for the "answerText_N" key.
                        otherText.setTag(i + "");
                        // Restores earlier "other" text saved under "answerText_" plus this
                        // option's index.
                        otherText.setText(question.containsKey("answerText_" + i) ? question.get("answerText_" + i).toString() : "");
                        otherText.setHint("請輸入其他選項");
                        rgp.addView(view);
                    } else {
                        RadioButton radioButton = new RadioButton(this);
                        radioButton.setButtonTintList(getResources().getColorStateList(R.color.default_green));
                        radioButton.setTag(i + 1 + "");
                        radioButton.setTextColor(Color.BLACK);

                        radioButton.setText(detail.get("content").toString());
                        radioButton.setContentDescription(detail.get("content").toString());

                        rgp.addView(radioButton);
                    }
                }
                // Restores the saved option, or clicks the first option and stores answer "0" so a
                // fresh radio question always starts answered.
                if (answerIndex >= 0) {
                    rgp.check(rgp.getChildAt(answerIndex).getId());
                } else {
                    rgp.findViewWithTag("1").performClick();
                    question.put("answer", "0");//預設給第一項
                }
                rgp.getChildCount();

                // Writes the chosen option straight into the question map; saveRadioAnswer does
                // not write "answer".
                rgp.setOnCheckedChangeListener(new CheckableRadioGroup.OnCheckedListener() {
                    @Override
                    public void onCheckedChanged2(CheckableRadioGroup group, int checkedId) {
                        HashMap question = (HashMap) getQuestions(QuestionnaireDetailV3Activity.this).get(getCurrentIndex(QuestionnaireDetailV3Activity.this));
                        int i = 0;
                        // Finds the position of the checked child to use as the option index; it
                        // stays 0 if no child id matches.
                        for (int k = 0; k < group.getChildCount(); k++) {
                            if (group.getChildAt(k).getId() == checkedId) {
                                i = k;
                            }
                        }
                        RadioButton rb = (RadioButton) findViewById(checkedId);
                        String content = rb.getText().toString();
                        final String str = "answerText_" + String.valueOf(i);
                        // Drops earlier "other" text keyed by this index before it is written
                        // again below.
                        if (question.containsKey(str)) {
                            question.remove(str);
                        }
                        // For the "其他" option the answer follows the text field: empty text
                        // empties answer, so the next button blocks; any text stores the index and
                        // the text.
                        if (content.contains("其他")) {
                            final TextInputLayout layout = group.findViewById(R.id.til_title);
                            final EditText otherText = group.findViewById(R.id.title_editText);
                            final int textIndex = Integer.parseInt(otherText.getTag().toString());
                            // Keeps answer and answerText_N in sync as the user types, without
                            // waiting for a save.
                            otherText.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                                              int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (otherText.getText().toString().length() == 0) {
                                        question.put("answer", "");

                                    } else {
                                        question.put("answerText_" + String.valueOf(textIndex), otherText.getText().toString());
                                        question.put("answer", String.valueOf(textIndex));
                                    }

                                }
                            });
                            // Applies the field's current content right away, for text restored
                            // from an earlier visit.
                            if (otherText.getText().toString().length() == 0) {
                                question.put("answer", "");

                            } else {
                                question.put("answerText_" + String.valueOf(textIndex), otherText.getText().toString());
                                question.put("answer", String.valueOf(textIndex));
                            }

                        } else {
                            // A plain option stores its zero-based index as a string.
                            question.put("answer", String.valueOf(i));
                        }
                    }
                });
                // Re-applies the saved option now that the listener is attached.
                if (answerIndex >= 0) {
                    rgp.check(rgp.getChildAt(answerIndex).getId());
                }
            } catch (Exception ex) {
                ex.toString();
            }
            // The header goes in before the group, keeping the same child order as the other
            // types.
            parent.addView(v2);
            parent.addView(rgp);
        } else if ("0".equals(currentType)) {
            parent.addView(v2);
            question.get("answer").toString();
            if (question.get("answer").toString().length() > 0) {
                // Restores ticks from the saved answer, e.g. "0,2" becomes ["0","2"]; an empty
                // answer keeps the empty list.
                selectedIndices = new ArrayList(Arrays.asList(question.get("answer").toString().split(",")));
            }
            try {
                ArrayList details = (ArrayList) question.get("details");

                for (int i = 0; i < details.size(); i++) {
                    HashMap detail = (HashMap) details.get(i);
                    //checkbox
                    final String content = detail.get("content").toString();
                    final String detailId = detail.get("id").toString();
                    if (content.contains("其他")) {
                        View view = this.getLayoutInflater().inflate(R.layout.layout_checkbox_edit_view_v3, null);
                        // The next listener finds this row by tag to validate the "other" text of
                        // required questions.
                        view.setTag("其他");
                        final CheckBox checkBox = view.findViewById(R.id.check_btn);
                        checkBox.setButtonTintList(getResources().getColorStateList(R.color.default_green));
                        checkBox.setTag(i + 1 + "");
                        checkBox.setText("" + detail.get("content").toString());
                        checkBox.setContentDescription("" + detail.get("content").toString());
                        checkBox.setTextColor(Color.BLACK);
                        // The listener is attached before setChecked, so restoring a tick runs it
                        // too; its indexOf guard keeps the index from being added twice.
                        checkBox.setOnCheckedChangeListener(new CheckedIndexListener(i, selectedIndices));
                        final int index = selectedIndices.indexOf(String.valueOf(i));
                        if (index >= 0) {
                            checkBox.setChecked(true);//如果已經被選取了，要把選項勾選
                        }
                        final TextInputLayout layout = view.findViewById(R.id.til_title);
                        final EditText otherText = view.findViewById(R.id.title_editText);
                        // saveCheckboxAnswer looks this field up by the tag "<index>_editText".
                        otherText.setTag(i + "_editText");
                        otherText.setText("");
                        otherText.setHint("請輸入其他選項");
                        // Restores "other" text from answer2. For example, answer "1,3" with
                        // answer2 "B@其他abc" gives option 3 position 1, and segment "其他abc" minus
                        // the content leaves "abc".
                        if (question.containsKey("answer2")) {
                            if (index >= 0) {
                                ArrayList arr = new ArrayList(Arrays.asList(question.get("answer2").toString().split("@")));
                                otherText.setText(((String) arr.get(index)).replace(content, ""));
                            }
                        }
                        parent.addView(view);
                    } else {
                        CheckBox checkBox = new CheckBox(this);
                        // Plain checkboxes get a 50 dp minimum height.
                        checkBox.setMinimumHeight(ImageTool.dip2px(this, 50f));
                        checkBox.setButtonTintList(getResources().getColorStateList(R.color.default_green));
                        checkBox.setTag(i + 1 + "");
                        checkBox.setText(detail.get("content").toString());
                        checkBox.setContentDescription(detail.get("content").toString());
                        checkBox.setTextColor(Color.BLACK);
                        checkBox.setOnCheckedChangeListener(new CheckedIndexListener(i, selectedIndices));

                        int index = selectedIndices.indexOf(String.valueOf(i));
                        if (index >= 0) {
                            checkBox.setChecked(true);//如果已經被選取了，要把選項勾選
                        }
                        parent.addView(checkBox);
                    }
                }
            } catch (Exception ex) {
                Log.getStackTraceString(ex);
            }
        } else {
            // Type "4", dropdown: a Spinner over the option contents, with the answer stored as
            // the selected position.
            if ("4".equals(currentType)) {
                parent.addView(v2);
                // Defaults to the first option and stores "0" at once, so required checks pass and
                // buildAnswerList has an index.
                int answerIndex = 0;
                if (!question.get("answer").equals("")) {
                    answerIndex = Integer.parseInt(question.get("answer").toString());
                } else {
                    question.put("answer", String.valueOf(answerIndex));
                }
                try {
                    ArrayList details = (ArrayList) question.get("details");
                    // Adapter items follow detail order, so a spinner position equals the option
                    // index that buildAnswerList reads.
                    String[] contents = new String[details.size()];
                    for (int i = 0; i < details.size(); i++) {
                        HashMap detail = (HashMap) details.get(i);
                        contents[i] = detail.get("content").toString();
                    }

                    final Spinner spinner = new Spinner(this);
                    spinner.setBackgroundResource(R.drawable.spinner_back_v3);
                    String questionId = question.get("questionId").toString();
                    ArrayAdapter ad = new ArrayAdapter(this, android.R.layout.simple_spinner_item, contents);
                    ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(ad);

                    spinner.setEnabled(true);

                    // Restores the saved position; it is never negative here because the default
                    // is 0.
                    if (answerIndex >= 0) {
                        spinner.setSelection(answerIndex);
                    }
                    // The listener holds this question map and writes each selection into it
                    // directly; saveCurrentAnswer does not handle this type.
                    spinner.setOnItemSelectedListener(new SpinnerSelectListener(question));

                    parent.addView(spinner);
                } catch (Exception ex) {
                    ex.toString();
                }

            } else if ("3".equals(currentType)) {
                parent.addView(v2);
                // With no saved answer the rating starts at 5, and the star5 click below stores
                // 5f.
                float answerIndex = 5;
                if (!question.get("answer").equals("")) {
                    answerIndex = Float.parseFloat(question.get("answer").toString());
                }
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setContentDescription("1顆星表示很不滿意,5顆星代表非常滿意");
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                try {
                    ArrayList details = (ArrayList) question.get("details");
                    HashMap detail = (HashMap) details.get(0);
                    int minRating = Integer.parseInt(detail.get("minRating").toString());
                    int maxRating = Integer.parseInt(detail.get("maxRating").toString());
                    // One label per rating value, e.g. minRating 1 and maxRating 5 give 5 labels.
                    int starCount = 1 + (maxRating - minRating);
                    View view = LayoutInflater.from(this).inflate(R.layout.layout_ratingbar_v3, null);

                    // The layout always has exactly five stars, whatever starCount comes to.
                    final ImageView star1 = view.findViewById(R.id.star1_btn);
                    final ImageView star2 = view.findViewById(R.id.star2_btn);
                    final ImageView star3 = view.findViewById(R.id.star3_btn);
                    final ImageView star4 = view.findViewById(R.id.star4_btn);
                    final ImageView star5 = view.findViewById(R.id.star5_btn);

                    final HashMap refrence = question;
                    // Each star click highlights that star and those before it, rewrites all five
                    // spoken descriptions, and stores the rating in the map as a Float.
                    star1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            star1.setImageResource(R.drawable.icon_star_highlighted);//星星橘星小圖icon
                            star2.setImageResource(R.drawable.icon_star);
                            star3.setImageResource(R.drawable.icon_star);
                            star4.setImageResource(R.drawable.icon_star);
                            star5.setImageResource(R.drawable.icon_star);
                            star1.setContentDescription("目前評分為1顆星");
                            star2.setContentDescription("此為2顆星按鈕,目前評分為1顆星,輕觸兩下即可更改評分");
                            star3.setContentDescription("此為3顆星按鈕,目前評分為1顆星,輕觸兩下即可更改評分");
                            star4.setContentDescription("此為4顆星按鈕,目前評分為1顆星,輕觸兩下即可更改評分");
                            star5.setContentDescription("此為5顆星按鈕,目前評分為1顆星,輕觸兩下即可更改評分");
                            // Stored as a Float, not a String; later toString calls turn it into
                            // "1.0", which updateHistory's digits-only match does not treat as an
                            // option index.
                            refrence.put("answer", 1f);
                        }
                    });

                    star2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            star1.setImageResource(R.drawable.icon_star_highlighted);
                            star2.setImageResource(R.drawable.icon_star_highlighted);
                            star3.setImageResource(R.drawable.icon_star);
                            star4.setImageResource(R.drawable.icon_star);
                            star5.setImageResource(R.drawable.icon_star);
                            star2.setContentDescription("目前評分為2顆星");
                            star1.setContentDescription("此為1顆星按鈕,目前評分為2顆星,輕觸兩下即可更改評分");
                            star3.setContentDescription("此為3顆星按鈕,目前評分為2顆星,輕觸兩下即可更改評分");
                            star4.setContentDescription("此為4顆星按鈕,目前評分為2顆星,輕觸兩下即可更改評分");
                            star5.setContentDescription("此為5顆星按鈕,目前評分為2顆星,輕觸兩下即可更改評分");
                            refrence.put("answer", 2f);
                        }
                    });

                    star3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            star1.setImageResource(R.drawable.icon_star_highlighted);
                            star2.setImageResource(R.drawable.icon_star_highlighted);
                            star3.setImageResource(R.drawable.icon_star_highlighted);
                            star4.setImageResource(R.drawable.icon_star);
                            star5.setImageResource(R.drawable.icon_star);
                            star3.setContentDescription("目前評分為3顆星");
                            star1.setContentDescription("此為1顆星按鈕,目前評分為3顆星,輕觸兩下即可更改評分");
                            star2.setContentDescription("此為2顆星按鈕,目前評分為3顆星,輕觸兩下即可更改評分");
                            star4.setContentDescription("此為4顆星按鈕,目前評分為3顆星,輕觸兩下即可更改評分");
                            star5.setContentDescription("此為5顆星按鈕,目前評分為3顆星,輕觸兩下即可更改評分");
                            refrence.put("answer", 3f);
                        }
                    });

                    star4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            star1.setImageResource(R.drawable.icon_star_highlighted);
                            star2.setImageResource(R.drawable.icon_star_highlighted);
                            star3.setImageResource(R.drawable.icon_star_highlighted);
                            star4.setImageResource(R.drawable.icon_star_highlighted);
                            star5.setImageResource(R.drawable.icon_star);
                            refrence.put("answer", 4f);
                            star4.setContentDescription("目前評分為4顆星");
                            star1.setContentDescription("此為1顆星按鈕,目前評分為4顆星,輕觸兩下即可更改評分");
                            star2.setContentDescription("此為2顆星按鈕,目前評分為4顆星,輕觸兩下即可更改評分");
                            star3.setContentDescription("此為3顆星按鈕,目前評分為4顆星,輕觸兩下即可更改評分");
                            star5.setContentDescription("此為5顆星按鈕,目前評分為4顆星,輕觸兩下即可更改評分");
                        }
                    });

                    star5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            star1.setImageResource(R.drawable.icon_star_highlighted);
                            star2.setImageResource(R.drawable.icon_star_highlighted);
                            star3.setImageResource(R.drawable.icon_star_highlighted);
                            star4.setImageResource(R.drawable.icon_star_highlighted);
                            star5.setImageResource(R.drawable.icon_star_highlighted);
                            star5.setContentDescription("目前評分為5顆星");
                            star1.setContentDescription("此為1顆星按鈕,目前評分為5顆星,輕觸兩下即可更改評分");
                            star2.setContentDescription("此為2顆星按鈕,目前評分為5顆星,輕觸兩下即可更改評分");
                            star3.setContentDescription("此為3顆星按鈕,目前評分為5顆星,輕觸兩下即可更改評分");
                            star4.setContentDescription("此為4顆星按鈕,目前評分為5顆星,輕觸兩下即可更改評分");
                            refrence.put("answer", 5f);
                        }
                    });

                    // Each label's minimum width is the display width minus 50 dp, split evenly.
                    // For example, 1080 px wide with 50 dp = 150 px and 5 labels gives (1080 -
                    // 150) / 5 = 186 px.
                    int singleWidth = (this.display.getWidth() - ImageTool.dip2px(this, 50f)) / starCount;
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textParams.gravity = Gravity.CENTER;

                    // Only the first and last labels get text (minRatingDef and maxRatingDef); the
                    // labels between stay empty to keep the spacing.
                    for (int minLabel = minRating; minLabel <= maxRating; minLabel++) {
                        TextView textView = new TextView(this);
                        textView.setMinWidth(singleWidth);
                        textView.setLayoutParams(textParams);
                        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(Color.BLACK);
                        if (minLabel == minRating) {
                            textView.setText(detail.get("minRatingDef").toString());
                        } else if (minLabel == maxRating) {
                            textView.setText(detail.get("maxRatingDef").toString());
                        } else {
                            textView.setText("");
                        }
                        linearLayout.addView(textView);
                    }

                    // A saved "3.0" parses to 3.0 and clicks star3, which also re-stores 3f.
                    // Values outside 1 to 5 click no star and leave the stored answer as it was.
                    if (answerIndex >= 0) {
                        if (answerIndex == 1) {
                            star1.performClick();
                        } else if (answerIndex == 2) {
                            star2.performClick();
                        } else if (answerIndex == 3) {
                            star3.performClick();
                        } else if (answerIndex == 4) {
                            star4.performClick();
                        } else if (answerIndex == 5) {
                            star5.performClick();
                        }
                    } else {
                        star5.performClick();
                    }

                    // The label row is added above the stars, after the header added earlier.
                    parent.addView(linearLayout);
                    parent.addView(view);
                } catch (Exception ex) {
                    ex.toString();
                }
            }
        }
    }


    /**
     * Copies widget state into the map for text, multi-select and radio questions only; ratings
     * and dropdowns write their answers directly from their listeners.
     */
    public final void saveCurrentAnswer() {
        if ("2".equals(currentType)) {
            this.saveTextAnswer(currentIndex);
        } else if ("0".equals(currentType)) {
            this.saveCheckboxAnswer(currentIndex);
        } else if ("1".equals(currentType)) {
            this.saveRadioAnswer(currentIndex);
        }
    }

    /**
     * Precondition: the shown question is type "2", so contentLayout's child 1 is the EditText
     * added by renderPage.
     */
    public final void saveTextAnswer(int i) {
        EditText targetText = (EditText) contentLayout.getChildAt(1);
        HashMap question = (HashMap) this.questions.get(i);
        question.put("answer", targetText.getText().toString());
    }

    /**
     * Writes answer as option indices in tick order and answer2 as their contents joined by "@",
     * with "其他" options followed by their typed text. For example, ticking option 2 ("C") and then
     * option 0 ("A") gives answer "2,0" and answer2 "C@A".
     */
    public final void saveCheckboxAnswer(int i) {
        HashMap question = (HashMap) this.questions.get(i);
        ArrayList details = (ArrayList) question.get("details");

        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        if (selectedIndices.size() > 0) {
            for (int j = 0; j < selectedIndices.size(); j++) {
                // k is the option's zero-based index into details, taken from the shared selection
                // list.
                int k = Integer.parseInt((String) selectedIndices.get(j));
                HashMap detail = (HashMap) details.get(k);
                String content = detail.get("content").toString();
                String answerId = detail.get("id").toString();
                if (sb.length() == 0) {
                    sb.append((String) selectedIndices.get(j));//選擇的選項index
                    if (content.contains("其他")) {
                        // The "other" text field is found by the tag renderPage gave it, and its
                        // text follows the option content so buildAnswerList can strip that
                        // content back off.
                        sb2.append(content + ((EditText) contentLayout.findViewWithTag(k + "_editText")).getText().toString());//其他文字
                    } else {
                        sb2.append(detail.get("content").toString());
                    }
                } else {
                    sb.append("," + (String) selectedIndices.get(j));//選擇的選項index
                    if (content.contains("其他")) {
                        sb2.append("@" + content + ((EditText) contentLayout.findViewWithTag(k + "_editText")).getText().toString());//其他文字
                    } else {
                        sb2.append("@" + content);
                    }
                }
            }
            question.put("answer", sb.toString());
            question.put("answer2", sb2.toString());
        } else {
            // No ticks clears both keys, so the next button's required check sees an empty answer.
            question.put("answer", "");
            question.put("answer2", "");
        }

        String ans = question.get("answer").toString();
        String ans2 = question.get("answer").toString();
    }

    /**
     * Radio choices are written by the group's listener. This method only fills "answer_desc" from
     * an EditText tagged with the saved index plus "_2", or "" when none is found.
     */
    public final void saveRadioAnswer(int i) {
        HashMap question = (HashMap) this.questions.get(i);
        // -1 stands for no saved choice, which occurs when the "其他" option was picked with empty
        // text.
        int answerIndex = -1;
        if (question.containsKey("answer")) {
            if (!question.get("answer").equals("")) {
                answerIndex = Integer.parseInt((String) question.get("answer"));
            }
        }
        EditText targetText = (EditText) contentLayout.findViewWithTag(answerIndex + "_2");
        if (targetText != null) {
            question.put("answer_desc", targetText.getEditableText().toString());
        } else {
            question.put("answer_desc", "");
        }
    }

    /**
     * isNext 1 records a forward move from currentIndex and computes nextIndex. Any other value
     * undoes the last forward move after the caller has already set currentIndex to prevIndex.
     */
    public final void updateHistory(int isNext) {
        if (isNext == 1) {
            // The question being left becomes the prev target.
            prevIndex = currentIndex;
            if (currentIndex >= 0) {
                HashMap question = (HashMap) questions.get(currentIndex);
                // Default target, replaced below only when a chosen option names a jumpTo.
                nextIndex = currentIndex + 1;
                // Only questions with option details can jump; free text with "null" details skips
                // the lookup.
                if (question.containsKey("details")
                        && question.get("details") != null
                        && !question.get("details").equals("null")) {
                    try {
                        ArrayList details = (ArrayList) question.get("details");
                        int j = -1;
                        // Only an all-digit answer counts as an option index. A radio "2" does,
                        // while a multi-select "0,2" or a rating "4.0" does not.
                        final Pattern p = Pattern.compile("[0-9]+");
                        final java.util.regex.Matcher m = p.matcher(question.get("answer").toString());
                        if (m.matches()) {
                            j = Integer.parseInt(question.get("answer").toString());
                        }

                        if (j >= 0) {
                            HashMap detail = (HashMap) details.get(j);
                            detail.toString();
                            // jumpTo is matched against each question's "idx" value, not its list
                            // position. If several questions match, the last one wins, e.g. jumpTo
                            // "7" sends next to the question whose idx equals "7".
                            if (detail.get("jumpTo") != null && !detail.get("jumpTo").toString().equals("")) {
                                String jumpTo = detail.get("jumpTo").toString();
                                for (int k = 0; k < questions.size(); k++) {//尋找所有題目
                                    if (((HashMap) questions.get(k)).get("idx").equals(jumpTo)) {//如果題目許號等於跳題的題號
                                        nextIndex = k;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure, such as an index beyond details, leaves nextIndex at
                        // currentIndex + 1.
                        ex.toString();
                    }
                }
                // Pushed only on forward moves from a real question, so the stack holds exactly
                // the path walked.
                indexHistory.add(currentIndex);
            }
        } else {
            // Pops the latest forward step and points next back at the question just left.
            // prevIndex takes the new top, or keeps its old value when the stack is now empty.
            int len = indexHistory.size();
            if (len > 0) {
                indexHistory.remove(len - 1);
                nextIndex = currentIndex;
                if (indexHistory.size() > 0) {
                    prevIndex = (int) indexHistory.get(indexHistory.size() - 1);
                }
            }
        }

    }

    /**
     * Computes which block of four question numbers holds currentIndex and updates the four number
     * labels, their highlight, the arrows and the spoken page summary.
     */
    public void updatePager() {

        int totalCount = questions.size();
        // For example, currentIndex 5 gives pageCount 1 + 5/4 = 2 and pageStart 5. For -1, integer
        // division gives 1 + 0 = 1.
        pageCount = 1 + (currentIndex / pageSize);//當前第幾頁
        pageStart = 1 + ((pageCount - 1) * pageSize); //本次的開始數
        pageEnd = 0;
        // pageEnd is the last number on the page: a total of 10 on page 2 gives 10/8 = 1, so
        // pageEnd is 8; a total of 6 gives 6/8 = 0, so pageEnd is 6 % 8 = 6.
        int jumpPages = totalCount / (pageCount * pageSize);
        if (jumpPages >= 1) {
            pageEnd = (pageCount * pageSize);
        } else {
            pageEnd = totalCount % (pageCount * pageSize);
        }

        if (pageCount <= 1) {
            pagePrevView.setVisibility(View.INVISIBLE);
        } else {
            pagePrevView.setVisibility(View.VISIBLE);
        }
        // The next arrow shows while more pages follow: a total of 10 gives 2.5 pages, so it shows
        // on page 2 but not on page 3.
        if ((pageCount) < ((double) totalCount / pageSize)) {
            pageNextView.setVisibility(View.VISIBLE);
        } else {
            pageNextView.setVisibility(View.INVISIBLE);
        }
        page1Text.setText(pageStart + "");
        page2Text.setText((pageStart + 1) + "");
        page3Text.setText((pageStart + 2) + "");
        page4Text.setText((pageStart + 3) + "");
        // The spoken summary reads as question N of the described questionnaire, out of the total
        // count.
        currentPageLayout.setContentDescription("第" + (currentIndex + 1) + "題" + this.extras.getString("description") + "填寫頁共" + totalCount + "題");

        //決定哪幾個要顯示
        int page1Visibility = pageStart <= totalCount ? View.VISIBLE : View.INVISIBLE;
        int page2Visibility = (pageStart + 1) <= totalCount ? View.VISIBLE : View.INVISIBLE;
        int page3Visibility = (pageStart + 2) <= totalCount ? View.VISIBLE : View.INVISIBLE;
        int page4Visibility = (pageStart + 3) <= totalCount ? View.VISIBLE : View.INVISIBLE;

        // Labels past the last question are hidden but keep their space: a total of 6 on page 2
        // shows 5 and 6 and hides 7 and 8.
        page1Text.setVisibility(page1Visibility);
        page2Text.setVisibility(page2Visibility);
        page3Text.setVisibility(page3Visibility);
        page4Text.setVisibility(page4Visibility);
        // Highlights the label matching currentIndex within its block of four; for -1 the
        // remainder is -1, so no label is highlighted.
        if (currentIndex % 4 == 0) {
            page1Text.setBackgroundResource(R.drawable.pager_selected_v03);
        } else {
            page1Text.setBackgroundResource(R.drawable.pager_unselected_v03);
        }

        if (currentIndex % 4 == 1) {
            page2Text.setBackgroundResource(R.drawable.pager_selected_v03);
        } else {
            page2Text.setBackgroundResource(R.drawable.pager_unselected_v03);
        }

        if (currentIndex % 4 == 2) {
            page3Text.setBackgroundResource(R.drawable.pager_selected_v03);
        } else {
            page3Text.setBackgroundResource(R.drawable.pager_unselected_v03);
        }

        if (currentIndex % 4 == 3) {
            page4Text.setBackgroundResource(R.drawable.pager_selected_v03);
        } else {
            page4Text.setBackgroundResource(R.drawable.pager_unselected_v03);
        }
    }

    /**
     * Handles only the back button, which closes the screen without saving or submitting.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
        }
    }

    /**
     * One per checkbox on a multi-select page, holding that option's zero-based index and the
     * page's shared selection list, so ticks and unticks keep selectedIndices in tick order.
     */
    public class CheckedIndexListener implements CheckBox.OnCheckedChangeListener {
        public int index;
        public ArrayList selected;

        public CheckedIndexListener(int i, ArrayList selectedList) {
            index = i;
            selected = selectedList;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The guard keeps each index once, even when renderPage re-ticks a restored
                // option.
                if (selected.indexOf(String.valueOf(index)) < 0) {
                    selected.add(String.valueOf(index));
                }

            } else {
                if (selected.indexOf(String.valueOf(index)) >= 0) {
                    // Removes by position, looked up with indexOf, so the String element itself is
                    // removed.
                    selected.remove(selected.indexOf(String.valueOf(index)));
                }
            }
            // Points the activity field back at this list; on a freshly rendered page it is
            // already that same list.
            setSelectedIndices(QuestionnaireDetailV3Activity.this, selected);
        }
    }

    /**
     * Writes the dropdown's selected position into its question map on each selection; no separate
     * save step exists for this type.
     */
    public class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
        public HashMap question;

        public SpinnerSelectListener(HashMap q) {
            question = q;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stored as a string index, the form that buildAnswerList and updateHistory parse.
            question.put("answer", String.valueOf(parent.getSelectedItemPosition()));
            ((TextView) view).setTextColor(Color.WHITE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
