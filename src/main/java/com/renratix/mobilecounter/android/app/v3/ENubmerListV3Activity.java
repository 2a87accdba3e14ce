/*
 * Shows the member's stored electric numbers in a draggable list and supports searching, deleting
 * and reordering them. Search filters the list on screen. Edit mode adds checkboxes, and a delete
 * sends a POST to member/electric/deleteList, then trims both the screen list and the stored
 * "electricList" extra. A drag that ends in a new position saves the order, encrypted, under
 * sortKey, but only when the screen list is as long as the stored one. Leaving, by the back button
 * or system back, first fetches a random questionnaire and ends the activity through its outcome.
 * Entries are HashMaps that carry an "isChecked" flag, and whenever electricList is replaced,
 * initDragListView must run again so a fresh adapter is built over it.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.security.AndroidSecureUtil;
import unnamed.ElectricListAdapter;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Acts as the single click listener for every button on the screen, and onClick dispatches on the
 * view id.
 */
public class ENubmerListV3Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ENubmerListV3Activity.class.getSimpleName();

    public GlobalVariable globalVariable;
    public ImageView backButton;
    public ImageView infoButton;
    /**
     * Holder of the stored "electricList" extra, which is the full list, unlike the screen list
     * that a search may narrow.
     */
    public ExtendedDataHolder preferenceStore;
    public LinearLayout noDataZone;
    public Dialog loadingDialog;
    public EditText searchEditText;
    /**
     * Entries on screen, each a HashMap read with the keys electricNumber, electricAddr,
     * electricName, nickname, verifiedLevel and isChecked; after a search it holds only the
     * matches.
     */
    public ArrayList electricList = new ArrayList();
    public ListView electricListView;
    /**
     * Toggled by edit_btn; while true the adapter shows edit mode and dragging is disabled.
     */
    public boolean isEditMode = false;
    public LinearLayout addButton;
    public LinearLayout editButton;
    public LinearLayout editModeZone;
    public TextView editTextView;
    public TextView selectAllDeleteButton;
    public TextView deleteSelectedButton;
    public TextView searchButton;
    public DragListView dragListView;
    public ElectricListAdapter listAdapter;
    /**
     * Preference key under which the encrypted, JSON-serialised drag order is saved.
     */
    public String sortKey = "sortElectricList";
    public TextView noteTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enumber_list_v3);
        initViews();
        // Must follow initViews, because globalVariable is only assigned there.
        globalVariable.logFunctionEvent(this, "Y", "電號管理", "電號管理-首頁");
    }

    private void initViews() {
        preferenceStore = ExtendedDataHolder.getInstance(ENubmerListV3Activity.this);
        // globalVariable is assigned before its first use on the next line, so these two lines
        // must stay in this order.
        globalVariable = (GlobalVariable) getApplicationContext();
        // loadingDialog is still null when passed here; the returned dialog is the one shown
        // around every request on this screen.
        loadingDialog = globalVariable.createProgressDialog(ENubmerListV3Activity.this, loadingDialog);
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);
        noDataZone = findViewById(R.id.nodata_zone);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        editButton = findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);
        editModeZone = findViewById(R.id.edit_mode_zone);
        editModeZone.setOnClickListener(this);
        editTextView = findViewById(R.id.edit_textView);
        selectAllDeleteButton = this.findViewById(R.id.edit_mode_btn1);
        selectAllDeleteButton.setOnClickListener(this);
        deleteSelectedButton = this.findViewById(R.id.edit_mode_btn2);
        deleteSelectedButton.setOnClickListener(this);
        searchButton = this.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        searchEditText = this.findViewById(R.id.search_editText);
        noteTextView = this.findViewById(R.id.note_textView);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String noteText = "已認證電號(該電號之戶名及身分證字號與會員資料相符)另可查詢用電歷史帳單與用電圖表。";
        builder.append(noteText);
        SpannableString styledText = new SpannableString(builder);
        // Bolds the first three characters of the note, the span covering indices 0 up to but not
        // including 3.
        styledText.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteTextView.setText(styledText);
        electricListView = this.findViewById(R.id.enumber_ListView);

        // With no stored list, electricList keeps the empty list from its field initialiser.
        if (ExtendedDataHolder.getInstance(ENubmerListV3Activity.this).hasExtra("electricList")) {
            electricList = globalVariable.getSortedElectricList(ENubmerListV3Activity.this);
            for (Object obj : electricList) {
                HashMap parsedMapData = (HashMap) obj;
                // Clears every checkbox so that no row starts out selected.
                parsedMapData.put("isChecked", false);
            }
        }
        // Builds the adapter over the list loaded above, so it must come after the loading step.
        initDragListView();

        // An empty list simulates a tap on add, which starts ENubmerAddV3Activity, and then resets
        // activityStackY to hold only this activity.
        if (electricList.size() == 0) {
            addButton.performClick();
            globalVariable.activityStackY.clear();
            globalVariable.activityStackY.add(ENubmerListV3Activity.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, and on every return from another screen it
        // reloads the stored list, which drops any search filter and shows entries added
        // meanwhile.
        if (preferenceStore.hasExtra("electricList")) {
            electricList = globalVariable.getSortedElectricList(ENubmerListV3Activity.this);
            // Clears checks on the freshly loaded entries before the adapter is rebuilt.
            setAllItemsField("isChecked", false);
            initDragListView();
            // Leaves edit mode entirely, so the label, panel, flag and adapter all agree again.
            editModeZone.setVisibility(View.GONE);
            isEditMode = false;
            editTextView.setText("編輯");
            listAdapter.setEditMode(isEditMode);
            listAdapter.notifyDataSetChanged();

            int size = electricList.size();
        }
        // Refreshed on each resume so activityContext points at this activity while it is in
        // front.
        globalVariable.activityContext = ENubmerListV3Activity.this;
    }

    /**
     * Sends a POST with an empty credential map and the stored access token. Code other than 1,
     * empty data, or any exception (such as a missing code or data of the wrong type) finishes the
     * activity; otherwise the questionnaire dialog decides when to finish.
     */
    private void fetchRandomQuestionnaire() {
        loadingDialog.show();
        Map<String, Object> credential = new HashMap<>();
        String url = "/questionnaire/random/5";
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", url, globalVariable.getStringPreference("access_token", ENubmerListV3Activity.this), credential, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                loadingDialog.dismiss();

                try {
                    // A missing code unboxes null and throws, and the catch below then finishes
                    // the activity.
                    int returnCode = (int) result.get("code");
                    //CASE: 非正常問卷資料
                    if(returnCode != 1){
                        finish();
                        return;
                    }

                    //CASE: 問卷資料為空
                    Log.d(TAG, "Map內容：" + result.get("data"));
                    // An empty string in data means no questionnaire; any other value must be a
                    // HashMap, or the cast throws and the catch finishes.
                    if("".equals(result.get("data"))){
                        finish();
                    }else{
                        // 解析參數資料
                        HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
                        // 顯示彈出式問卷
                        showQuestionnaire(data);
                    }
                } catch (Exception e) {
                    finish();
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void loginTimeOut(Map error) {
                // On a login timeout only the loading dialog closes, and the activity stays open.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * data must hold non-null subject and description values, since toString is called on both.
     * Both buttons end the activity, so this dialog is the last step of leaving.
     */
    private void showQuestionnaire(final HashMap data) {
        // Same application object as the field, fetched again as a local.
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        final Dialog dialog = new Dialog(ENubmerListV3Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside taps do nothing, and the user must choose send or
        // close.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        mWindow.setAttributes(lp);
        // Width is the display width less 40 dp; if dpToPx returns 110 px for 40 dp on a 1080 px
        // display, the dialog is 970 px wide.
        mWindow.setLayout(GlobalVariable.getDisplayWidth(ENubmerListV3Activity.this) - globalVariable.dpToPx(ENubmerListV3Activity.this, 40), WindowManager.LayoutParams.WRAP_CONTENT);
        // 設定樣式
        TextView titleTextView = dialog.findViewById(R.id.title1_textView);
        TextView descripTextView = dialog.findViewById(R.id.title3_textView);
        titleTextView.setText(data.get("subject").toString());
        descripTextView.setText(data.get("description").toString());

        TextView sendTextView = dialog.findViewById(R.id.send_btn_textView);
        LinearLayout sendButton = dialog.findViewById(R.id.send_btn);
        LinearLayout closeButton = dialog.findViewById(R.id.close_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                // The whole map goes in as the serializable "dataMap", and every entry is also
                // copied below as a string extra under its own key, so every value must be
                // non-null.
                bundle.putSerializable("dataMap", data);
                Intent intent = new Intent(ENubmerListV3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);
                Set<String> keySet = data.keySet();
                for(String keyName : keySet){
                    intent.putExtra(keyName, data.get(keyName).toString());
                }
                startActivity(intent);
                // Finishing right after the start keeps this list off the back stack behind the
                // questionnaire.
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 關閉問卷彈出視窗
                dialog.dismiss();
                // 結束電號管理畫面
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Shows four paragraphs from cust_note, each numbered by an OrderSpan from 1 to 4, with one
     * keyword in each coloured green. The dialog is shown before its window content is replaced,
     * since AlertDialog sets up its own layout when first shown.
     */
    public void showCustNoteDialog() {
        String[] noteArray = this.getResources().getStringArray(R.array.cust_note);
        final AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(ENubmerListV3Activity.this, R.style.errorDialog_v2);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        View dialoglayout = getLayoutInflater().inflate(R.layout.layout_cust_note_dialog_v3, null);
        dialog.getWindow().setContentView(dialoglayout);
        TextView note1TextView = dialoglayout.findViewById(R.id.note1_textView);
        TextView note2TextView = dialoglayout.findViewById(R.id.note2_textView);
        TextView note3TextView = dialoglayout.findViewById(R.id.note3_textView);
        TextView note4TextView = dialoglayout.findViewById(R.id.note4_textView);

        //第一段文字
        String noteText = (String) noteArray[0];
        int noteNumber = 1;
        SpannableStringBuilder builder1 = new SpannableStringBuilder();
        builder1.append(noteText);
        // OrderSpan covers the whole paragraph and is given the item number, 1 to 4 across
        // the four notes. cust_note must hold at least four strings.
        OrderSpan span1 = new OrderSpan(noteNumber, ImageTool.dip2px(ENubmerListV3Activity.this, 10));
        builder1.setSpan(span1, 0, noteText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // indexOf returns -1 when the keyword is absent, and setSpan then throws, so each note
        // string must contain its keyword. For example, a keyword at index 5 gives a green span
        // from 5 to 8.
        int prefix1Index = noteText.indexOf("已認證");
        ForegroundColorSpan greenText1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // The added 3 is the keyword length; the later notes add 3, 4 and 5 to match their
        // keywords.
        builder1.setSpan(greenText1, prefix1Index, prefix1Index + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString styledText1 = new SpannableString(builder1);
        note1TextView.setText(styledText1);
        //第二段文字
        String noteText2 = (String) noteArray[1];
        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        builder2.append(noteText2);
        OrderSpan span2 = new OrderSpan(noteNumber + 1, ImageTool.dip2px(ENubmerListV3Activity.this, 10));
        builder2.setSpan(span2, 0, noteText2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int prefixIndex2 = noteText2.indexOf("被授權");
        ForegroundColorSpan greenText2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        builder2.setSpan(greenText2, prefixIndex2, prefixIndex2 + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString styledText2 = new SpannableString(builder2);
        note2TextView.setText(styledText2);
        //第三段文字
        String noteText3 = (String) noteArray[2];
        SpannableStringBuilder builder3 = new SpannableStringBuilder();
        builder3.append(noteText3);
        OrderSpan span3 = new OrderSpan(noteNumber + 2, ImageTool.dip2px(ENubmerListV3Activity.this, 10));
        builder3.setSpan(span3, 0, noteText3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int prefix3Index = noteText3.indexOf("我要認證");
        ForegroundColorSpan greenText3 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // Adds 4 for this four-character keyword.
        builder3.setSpan(greenText3, prefix3Index, prefix3Index + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString styledText3 = new SpannableString(builder3);
        note3TextView.setText(styledText3);
        //第四段文字
        String noteText4 = (String) noteArray[3];
        SpannableStringBuilder builder4 = new SpannableStringBuilder();
        builder4.append(noteText4);
        OrderSpan span4 = new OrderSpan(noteNumber + 3, ImageTool.dip2px(ENubmerListV3Activity.this, 10));
        builder4.setSpan(span4, 0, noteText4.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int prefix4Index = noteText4.indexOf("資料審核中");
        ForegroundColorSpan greenText4 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        // Adds 5 for this five-character keyword.
        builder4.setSpan(greenText4, prefix4Index, prefix4Index + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString styledText4 = new SpannableString(builder4);
        note4TextView.setText(styledText4);

        LinearLayout okButton = dialoglayout.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 關閉說明彈出視窗
                dialog.dismiss();
            }
        });
    }

    /**
     * super is not called, so system back does not close the screen directly; it leaves through
     * the questionnaire path like back_btn.
     */
    @Override
    public void onBackPressed() {
        // 進入問卷畫面
        fetchRandomQuestionnaire();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_btn:
                // 進入問卷畫面
                fetchRandomQuestionnaire();
                break;
            case R.id.info_btn:
                showCustNoteDialog();
                break;
            case R.id.add_btn:
                intent = new Intent(ENubmerListV3Activity.this, ENubmerAddV3Activity.class);
                startActivity(intent);
                break;
            case R.id.edit_btn:
                // Taps are ignored on an empty list. Both the panel visibility and the new label
                // read the old label text, so the visibility line must run before setText changes
                // it.
                if (electricList.size() != 0) {
                    editModeZone.setVisibility(("編輯".equals(editTextView.getText().toString()) ? View.VISIBLE : View.GONE));
                    editTextView.setText(("編輯".equals(editTextView.getText().toString()) ? "取消" : "編輯"));
                    isEditMode = !isEditMode;
                    listAdapter.setEditMode(isEditMode);
                    // Dragging is turned off while editing so a row tap only checks it.
                    dragListView.setDragEnabled(!isEditMode);
                    // Checks are cleared both when entering and when leaving edit mode.
                    setAllItemsField("isChecked", false);
                    listAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.edit_mode_btn1:
                // Delete-all works on the screen list, so after a search only the visible matches
                // are candidates.
                if (electricList.size() == 0) {
                    globalVariable.showSimpleErrorDialog(ENubmerListV3Activity.this, "無待刪電號");
                } else {
                    // Rows are checked before the confirmation, and cancelling leaves them
                    // checked.
                    setAllItemsField("isChecked", true);
                    listAdapter.notifyDataSetChanged();
                    AlertDialog dialog;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ENubmerListV3Activity.this, R.style.errorDialog_v2);
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    View dialoglayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                    dialog.getWindow().setContentView(dialoglayout);
                    TextView titleTextView = dialoglayout.findViewById(R.id.msg_textView);
                    titleTextView.setText("如電號有由本帳號申請電子帳單者，刪除電號將恢復紙本帳單。\n是否要全部刪除?");
                    LinearLayout okButton = dialoglayout.findViewById(R.id.ok_btn);
                    LinearLayout closeButton = dialoglayout.findViewById(R.id.close_btn);
                    TextView closeBtnText = dialoglayout.findViewById(R.id.close_textView);
                    TextView okBtnText = dialoglayout.findViewById(R.id.ok_textView);
                    okBtnText.setText(this.getResources().getString(R.string.app_declare_agree_title));
                    closeBtnText.setText(this.getResources().getString(R.string.dialog_btn_cancel));
                    closeButton.setVisibility(View.VISIBLE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 關閉彈出視窗
                            dialog.dismiss();
                            // 排除 verifiedLevel 為 999 的電號
                            ArrayList deleteElectric = new ArrayList();
                            for(Object obj : electricList){
                                HashMap parsedMapData = (HashMap) obj;
                                // Entries whose verifiedLevel equals the string "999" are never
                                // sent for deletion.
                                if (!"999".equals(parsedMapData.get("verifiedLevel"))){
                                    deleteElectric.add(obj);
                                }
                            }
                            // If every entry is "999", the list is empty and deleteElectricList
                            // shows the no-numbers error without a request.
                            deleteElectricList(deleteElectric);
                        }
                    });
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 關閉彈出視窗
                            dialog.dismiss();
                        }
                    });
                }

                break;
            case R.id.edit_mode_btn2:
                deleteSelectedDialog();
                break;
            case R.id.search_btn:
                noDataZone.setVisibility(View.GONE);
                // An empty keyword restores the full sorted list as a new list object; any other
                // keyword must pass InputValidator, or an error shows and the screen is left as it
                // was.
                String searchKeyword = searchEditText.getText().toString();
                // 如果關鍵字為空，則顯示全部電號
                if (searchKeyword.equals("")) {
                    electricList = globalVariable.getSortedElectricList(this);
                }
                // 關鍵字非空，則進行比對
                else {
                    boolean hasGoodKeyword = InputValidator.isAlnumOrChinese(searchKeyword);
                    if (hasGoodKeyword) {
                        String keyword = searchKeyword;
                        ArrayList fullEnumberList = globalVariable.getSortedElectricList(ENubmerListV3Activity.this);
                        // The filter refills the current list object in place, starting from the
                        // full stored order.
                        electricList.clear();
                        for (Object enumberObj : fullEnumberList) {
                            HashMap parsedMapData = (HashMap) enumberObj;
                            // Matches are plain case-sensitive substring tests on four fields, all
                            // of which must be non-null. A keyword "12" keeps any entry whose
                            // number, name, address or nickname contains "12".
                            boolean hasAddress = parsedMapData.get("electricAddr").toString().contains(keyword);
                            boolean hasName = parsedMapData.get("electricName").toString().contains(keyword);
                            boolean hasElectricNumber = parsedMapData.get("electricNumber").toString().contains(keyword);
                            boolean hasNickname = parsedMapData.get("nickname").toString().contains(keyword);

                            if (hasAddress || hasName || hasElectricNumber || hasNickname) {
                                electricList.add(enumberObj);
                            }
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(this, "關鍵字僅限輸入中(英)文與數字");
                        // Returns before any list or edit-mode change, so an invalid keyword
                        // leaves the screen untouched.
                        return;
                    }
                }
                setAllItemsField("isChecked", false);
                // noDataZone was hidden at the start and is shown again only for an empty result.
                if (electricList.size() == 0) {
                    noDataZone.setVisibility(android.view.View.VISIBLE);
                }
                // The adapter is rebuilt because electricList may now be a different object, and
                // edit mode is reset to match.
                initDragListView();
                editModeZone.setVisibility(View.GONE);
                isEditMode = false;
                editTextView.setText("編輯");
                listAdapter.setEditMode(isEditMode);
                listAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Collects entries that are checked and whose verifiedLevel is not "999"; every entry must
     * carry an isChecked Boolean, or the unboxing throws. Nothing is sent until the user confirms.
     */
    public void deleteSelectedDialog() {
        ArrayList selectedEnumbers = new ArrayList();
        for (Object obj : electricList) {
            HashMap parsedMapData = (HashMap) obj;
            boolean isChecked = (boolean) parsedMapData.get("isChecked");

            if (isChecked && !"999".equals(parsedMapData.get("verifiedLevel"))) {
                selectedEnumbers.add(obj);
            }
        }

        int checkedElectricTotal = selectedEnumbers.size();
        boolean isNoSelectedElectric = (checkedElectricTotal == 0);

        if (isNoSelectedElectric) {
            globalVariable.showSimpleErrorDialog(ENubmerListV3Activity.this, "無待刪電號");
        } else {
            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(ENubmerListV3Activity.this, R.style.errorDialog_v2);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
            View dialoglayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dialog.getWindow().setContentView(dialoglayout);
            TextView titleTextView = dialoglayout.findViewById(R.id.msg_textView);
            titleTextView.setText("如電號有由本帳號申請電子帳單者，刪除電號將恢復紙本帳單。\n是否刪除?");
            LinearLayout okButton = dialoglayout.findViewById(R.id.ok_btn);
            LinearLayout closeButton = dialoglayout.findViewById(R.id.close_btn);
            TextView closeBtnText = dialoglayout.findViewById(R.id.close_textView);
            TextView okBtnText = dialoglayout.findViewById(R.id.ok_textView);
            okBtnText.setText(this.getResources().getString(R.string.app_declare_agree_title));
            closeBtnText.setText(this.getResources().getString(R.string.dialog_btn_cancel));
            closeButton.setVisibility(View.VISIBLE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 關閉彈出視窗
                    dialog.dismiss();

                    // The list was built when the dialog opened, so checks changed later are not
                    // included.
                    deleteElectricList(selectedEnumbers);
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 關閉彈出視窗
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The parameter shadows the field; inside the handler ENubmerListV3Activity.this.electricList
     * is the screen list. On code 1 both the screen and stored lists are trimmed, and on another
     * code the server message is shown. Any exception shows a generic error, and every result
     * closes the loading dialog.
     */
    public final void deleteElectricList(final ArrayList electricList) {
        boolean isNoSelectedElectric = (electricList.size() == 0);

        if (isNoSelectedElectric) {
            globalVariable.showSimpleErrorDialog(ENubmerListV3Activity.this, "無待刪電號");

            //終止後續刪除指令
            return;
        }

        // The request body is a JSON array of electricNumber strings, one per entry, in list
        // order.
        final JSONArray jsonArray = new JSONArray();
        for (Object obj : electricList) {
            HashMap parsedMapData = (HashMap) obj;
            String electricNumber = parsedMapData.get("electricNumber").toString();

            jsonArray.put(electricNumber);
        }

        // 進入loading畫面
        loadingDialog.show();
        Map<String, Object> credential = new HashMap<>();
        String url = "member/electric/deleteList";
        RequestTask apiRequest = new RequestTask();
        // The body is passed as the last argument, jsonArray.toString(); the credential map stays
        // empty.
        apiRequest.execute("POST", url, globalVariable.getStringPreference("access_token", ENubmerListV3Activity.this), credential, getApplicationContext(), new RequestTaskHandler() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onPostExecute(Map result) {
                try {
                    int returnCode = (int) result.get("code");
                    if (returnCode == 1) {
                        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(ENubmerListV3Activity.this);
                        // This compares the number of deleted entries with both the list on screen
                        // and the stored list. After a search, deleting every visible match removes
                        // only those entries from the stored list.
                        boolean isDeleteAll = jsonArray.length() == ENubmerListV3Activity.this.electricList.size()
                                && (!preferenceStore.hasExtra("electricList") || jsonArray.length() == ((ArrayList) preferenceStore.getExtra("electricList", ENubmerListV3Activity.this)).size());

                        // With no stored list the second test is skipped, so matching the screen
                        // count alone counts as deleting all.
                        if (isDeleteAll) {
                            ENubmerListV3Activity.this.electricList.clear();

                            if (preferenceStore.hasExtra("electricList")) {
                                preferenceStore.putExtra("electricList", new ArrayList(), ENubmerListV3Activity.this);
                            }
                        } else {
                            // removeAll compares entries with HashMap.equals, so entries are
                            // matched by content.
                            ENubmerListV3Activity.this.electricList.removeAll(electricList);
                            for (Object obj : electricList) {
                                HashMap currentMapData = (HashMap) obj;
                                // The stored list is re-read and written back once for each
                                // deleted entry, with entries matched by electricNumber text.
                                ArrayList storedList = (ArrayList) preferenceStore.getExtra("electricList", ENubmerListV3Activity.this);
                                for (int i = 0; i < storedList.size(); i++) {
                                    Map parsedMapData = (Map) storedList.get(i);
                                    if (parsedMapData.get("electricNumber").toString().equals(currentMapData.get("electricNumber").toString())) {
                                        storedList.remove(parsedMapData);
                                    }
                                }
                                preferenceStore.putExtra("electricList", storedList, ENubmerListV3Activity.this);
                            }
                        }
                        // Both lists were changed in place, so the existing adapter is refreshed
                        // instead of rebuilt.
                        listAdapter.notifyDataSetChanged();
                    } else {
                        // A failure code expects a message value, and a missing one is handled by
                        // the catch below.
                        String message = result.get("message").toString();
                        globalVariable.showSimpleErrorDialog(ENubmerListV3Activity.this, message);
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    String errorMsg = ENubmerListV3Activity.this.getResources().getString(R.string.system_alert_dialog_error_title);
                    globalVariable.showSimpleErrorDialog(ENubmerListV3Activity.this, errorMsg);
                }
                // Runs after the success branch, the failure branch and the catch alike.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map error) {
                loadingDialog.dismiss();
            }
        }, jsonArray.toString());
    }

    /**
     * Sets the field on each map in the current screen list in place; an empty list is a no-op.
     */
    public void setAllItemsField(String field, Object value) {
        for (Object obj : electricList) {
            HashMap parsedMapData = (HashMap) obj;
            parsedMapData.put(field, value);
        }
    }

    /**
     * Looks up the view again and installs a new listener, layout manager and adapter over the
     * current electricList. Dragging is always re-enabled, so callers that stay in edit mode must
     * disable it afterwards.
     */
    public final void initDragListView() {
        dragListView = ENubmerListV3Activity.this.findViewById(R.id.drag_list_view);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int initialPosition, int finalPosition) {
                // A drop at the starting position saves nothing.
                if (initialPosition != finalPosition) {

                    ArrayList orgElectricList = (ArrayList) preferenceStore.getExtra("electricList", ENubmerListV3Activity.this);
                    int orgNumber = orgElectricList.size();
                    int newNumber = electricList.size();
                    // After a search the counts usually differ, for example 3 shown against 5
                    // stored, and then the order is not saved.
                    boolean isSameRecordsCount = (orgNumber == newNumber);

                    // 筆數相同時才儲存拖曳後的排序
                    if (isSameRecordsCount) {
                        try {
                            // Serialises electricList to JSON, encrypts it for local storage and
                            // saves it under sortKey; on failure the error is logged and no order
                            // is stored.
                            String jsonStr = RequestTask.toJSONArray(electricList).toString();
                            String encryptStr = AndroidSecureUtil.encryptLocalData(ENubmerListV3Activity.this, jsonStr);
                            globalVariable.savePreference(sortKey, encryptStr, ENubmerListV3Activity.this);
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                }
            }
            @Override
            public void onItemDragStarted(int itemPosition) {

            }
        });
        dragListView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is bound to whatever list electricList refers to at this moment.
        listAdapter = new ElectricListAdapter(this, electricList, R.id.item_layout, true);
        dragListView.setAdapter(listAdapter, true);
        dragListView.setCanDragHorizontally(false);
        dragListView.setCanDragVertically(true);
        // Horizontal drag is off and vertical drag is on, so rows can only be reordered up and
        // down.
        dragListView.setDragEnabled(true);
    }
}
