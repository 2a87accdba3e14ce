/*
 * Shows the signed-in user's case list and lets them filter, search, sort and delete cases. Each
 * server load replaces allCases. filterByStatus or searchCases then rebuild visibleCases, which is
 * the same list object handed to the adapter in setCaseList, so that list is only ever cleared and
 * refilled, never reassigned. Changing the order or sort, or finishing a delete, reloads from the
 * server. Every resume after the first reloads with needDetail set, so rows are merged in place by
 * syncCaseDetails. An "applyNo" intent extra is kept in pendingApplyNo and opens that case's
 * detail screen once a filter pass finds it.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyCasesV2Adapter;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import unnamed.InputValidator;

/**
 * Every clickable view registers this activity as its listener, and onClick dispatches on the view
 * id.
 */
public class CaseV3Activity extends BaseActivity implements View.OnClickListener {

    //set global
    public GlobalVariable appGlobals;
    public Dialog loadingDialog;
    public TextView titleView,orderTextView,ascTextView,descTextView;
    public ImageView backBtn,loadingImage;
    /**
     * All of these are looked up in initNavigation or initContent, which must run before any
     * handler touches them.
     */
    public LinearLayout homeBtn,infoBtn,memberBtn,moreBtn,pickerBtn,orderBtn,ascBtn,descBtn,noDataZone,editModeZone,addBtn,editBtn;
    public TextView editTextView,searchBtn,deleteAllBtn,deleteSelectedBtn;
    /**
     * Flipped only by the edit button and passed to the adapter, which presumably uses it to show
     * per-row check state.
     */
    public boolean editMode = false;
    public boolean canLoadMore = true;
    public EditText searchEditText;
    public MyCasesV2Adapter caseAdapter;
    /**
     * The adapter reads this exact list, so code that rebuilds it must clear and add rather than
     * assign a new list.
     */
    public ArrayList visibleCases = new ArrayList();//目前列表顯示的案件 搜尋時會隨時更動
    /**
     * Reassigned on every successful load, so no other object may keep a reference to it across
     * loads.
     */
    public ArrayList allCases = new ArrayList();//永遠會存留該使用者所有案件
    /**
     * ascIndex and orderIndex index sortCodes and orderFields, whose entries are the values posted
     * to the server. The default ascIndex of 1 posts sortCodes[1], which is "2".
     */
    public int statusIndex = 0,orderIndex = 0,ascIndex=1;//orderIndex控制滑軸的值,細分為兩種，0為依綁定日期，1為依照申請日期
    /**
     * extras is read in onCreate before initNavigation runs, because initContent copies "applyNo"
     * out of it. firstResume lets onResume skip the reload that initContent has already started.
     */
    public Bundle extras; public String pendingApplyNo = ""; public boolean firstResume = true; public ListView caseListView; public static final String TAG = CaseV3Activity.class
            .getSimpleName();
    public View footerView;
    /**
     * Parallel to statusCodes. Position i in the status dialog and statusIndex both select entry i
     * of each array.
     */
    public static String[] statusNames = {"全部", "受理中","待繳費", "待改善", "待報竣","已取消", "已完成"};
    /**
     * Each entry lists the stepNo codes for one status, joined by commas. Entry 0 is never
     * matched, because filterByStatus treats statusIndex 0 as "show everything".
     */
    public static String[] statusCodes = {"all","00,01,02,03,04,05,06,07,08,09,10,17,19,20", "05", "02,07,10,17", "08","12,13,14,15,16,18", "11"};
    /**
     * Filled in initContent. Entries share positions, so orderLabels[i] is the picker text for the
     * value orderFields[i].
     */
    public String[] orderLabels,orderFields,sortLabels,sortCodes;


    private void initNavigation() {
        // The Application object is this app's GlobalVariable, which holds shared dialogs,
        // preferences and the list of open main activities.
        appGlobals = (GlobalVariable) getApplicationContext();
        loadingDialog = appGlobals.createProgressDialog(this, loadingDialog);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // Applied to the whole root layout so that touches anywhere are handled by the shared
        // listener.
        appGlobals.attachTouchListenerRecursive(rootLayout);

        titleView = (TextView) findViewById(R.id.title_textView);
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        homeBtn = (LinearLayout) findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(this);
        infoBtn = (LinearLayout) findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        memberBtn = (LinearLayout) findViewById(R.id.member_btn);
        memberBtn.setOnClickListener(this);
        moreBtn = (LinearLayout) findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(this);

        noDataZone = (LinearLayout) findViewById(R.id.nodata_zone);

        // Must stay last, because initContent writes to titleView, which is looked up above.
        initContent();
    }


    // 刪除案件
    public final void deleteCases(final ArrayList selectedCase) {
        // Stops before any network call, so an empty selection never reaches the server.
        if(selectedCase.size() == 0) {
            appGlobals.showSimpleErrorDialog(this,"無待刪案件");
            return;
        }

            // The ids go into a JSONArray for the request body. The JSON text is also passed as
            // the final execute argument.
            final ArrayList sysIdList = new ArrayList();
            JSONArray jsonArray = new JSONArray();
            for(Object map : selectedCase) {
                HashMap setVisibleCase = (HashMap) map;
                // Assumes every selected map has a "sysId" key, as the server's list entries do. A
                // missing key would put null into the array.
                jsonArray.put(setVisibleCase.get("sysId"));
                sysIdList.add(setVisibleCase.get("sysId"));
            }
            HashMap postData = new HashMap();
            postData.put("sysIdList",jsonArray);
            // The encrypted preference is read on each delete rather than cached in a field.
            postData.put("phoneNo", appGlobals.getEncryptedPreference("mmMyKey", this, true));
            loadingDialog.show();
            // The request runs asynchronously. The handler methods below run when it finishes, so
            // the loading dialog shown just above must be dismissed on every path, including
            // timeout.
            new RequestTask().execute("POST", "api/mycase/delete",appGlobals.getStringPreference("access_token",this), postData, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void loginTimeOut(Map responseHeaderResult) {
                    loadingDialog.dismiss();
                }
                @Override
                public void onPostExecute(Map responseHeaderResult) {
                    try {
                        // 失敗
                        if ((int) responseHeaderResult.get("code") != 1) {
                            loadingDialog.dismiss();
                            // 錯誤訊息
                            appGlobals.showSimpleErrorDialog(CaseV3Activity.this,responseHeaderResult.get("message").toString());
                        }
                        // 成功
                        else {
                            // Cleared first, so the edit toggle below resets checks on no rows.
                            // loadCases then refills the list from the server.
                            visibleCases.clear();
                            // Runs the edit button's handler to leave edit mode. This assumes edit
                            // mode is on, which holds because both delete buttons live in the edit
                            // bar.
                            editBtn.performClick();//關閉編輯模式
                            loadingDialog.dismiss();
                            // needDetail is false, so the fresh list is refiltered rather than
                            // merged. showAddView is false, so an account with every case deleted
                            // does not jump to the add screen.
                            loadCases(false, false);
                        }
                    }
                    catch (Exception ex) {
                        loadingDialog.dismiss();
                        String errorMessage = getResources().getString(R.string.system_alert_dialog_error_title);
                        appGlobals.showSimpleErrorDialog(CaseV3Activity.this, errorMessage);
                    }
                }
            },jsonArray.toString());


    }


    //取得我的案件列表
    public final void loadCases(final boolean needDetail,final boolean showAddView) {
        loadingDialog.show();
        HashMap postData = new HashMap();
        // With the defaults, ascIndex 1 and orderIndex 0, this posts asc "2" and orderBy "1".
        postData.put("asc",sortCodes[ascIndex]);
        postData.put("orderBy",orderFields[orderIndex]);
        new RequestTask().execute("POST", "api/mycase/list/v3",appGlobals.getStringPreference("access_token",this), postData, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map responseHeaderResult) {
                loadingDialog.dismiss();
            }
            @Override
            public void onPostExecute(Map responseHeaderResult) {
                try {

                    // 失敗
                    if ((int) responseHeaderResult.get("code") != 1) {
                        // 錯誤訊息
                        appGlobals.showSimpleErrorDialog(CaseV3Activity.this,responseHeaderResult.get("message").toString());
                    }
                    else{
                        // A "data" value whose text is "null" skips all updates. The list on
                        // screen stays as it was and the dialog is still dismissed below.
                        if (!responseHeaderResult.get("data").toString().equals("null")) {
                            allCases = (ArrayList) responseHeaderResult.get("data");

                            // An empty list clears the screen and shows the empty-state area. When
                            // showAddView is set, which happens only on the first load from
                            // initContent, it also opens the add-case screen.
                            if(allCases.size() == 0) {
                                visibleCases.clear();
                                caseAdapter.notifyDataSetChanged();
                                noDataZone.setVisibility(View.VISIBLE);
                                canLoadMore = false;

                                if(showAddView) {
                                    startActivity(new Intent(CaseV3Activity.this, CaseAddV3Activity.class));
                                }
                            }
                            else{
                                // Reloads from onResume pass needDetail, so rows already shown are
                                // updated in place by sysId. Other loads rebuild the visible list
                                // through the status filter.
                                if(needDetail) {
                                    syncCaseDetails();
                                }
                                else {
                                    filterByStatus();
                                    caseAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    String errorMessage = getResources().getString(R.string.system_alert_dialog_error_title);
                    appGlobals.showSimpleErrorDialog(CaseV3Activity.this, errorMessage);
                }
                // Placed after the try/catch, so the dialog closes on success, on a server error
                // and on an exception.
                loadingDialog.dismiss();
            }
        });

    }


    //設定隱藏欄位（刪除鈕）點過後會判斷，顯示代表預覽，隱藏則是編輯模式
    public void putOnVisibleCases(String key, Object newObj) {
        // visibleCases holds the same map objects as allCases, so a key set here is also seen
        // through allCases. With an empty visibleCases this does nothing.
        for(Object map : visibleCases) {
            HashMap setVisibleCase = (HashMap) map;
            setVisibleCase.put(key,newObj);
        }
    }


    // 設定案件列表
    public void setCaseList(final ArrayList list) {
        // The adapter keeps the given list, which initContent passes as visibleCases. Later
        // changes to that list appear after notifyDataSetChanged.
        caseAdapter = new MyCasesV2Adapter(this, list);
        caseListView.setAdapter(caseAdapter);
        caseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The footer row sits one past the end of list; a tap on it is ignored.
                if (position >= list.size()) {
                    return;
                }
                // The position indexes the same list the adapter draws, so the tapped row and the
                // map opened here match.
                HashMap map =  (HashMap) list.get(position);
                openCaseDetail(map);

            }
        });

    }

    public void showOrderPicker() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        final TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇種類");
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The picker's range runs from 0 to one less than the number of labels, which is 0 to 1
        // for the two order labels.
        picker.setMaxValue(orderLabels.length - 1);
        picker.setMinValue(0);
        picker.setValue(orderIndex);
        picker.setDisplayedValues(orderLabels);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // orderIndex changes only when OK is pressed. Closing the dialog any other way keeps the
        // current order and causes no reload.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderIndex = picker.getValue();
                dialog.dismiss();
                orderTextView.setText(orderLabels[orderIndex]);
                // Reloads because the order is applied by the server, not sorted locally.
                loadCases(false,false);
            }
        });
        dialog.show();
    }


    public final void searchCases() {
        String userSearch = searchEditText.getText().toString();
        // An empty keyword restores the current status filter instead of showing all cases.
        if (userSearch.equals("")) {
            filterByStatus();
        } else {
            // The keyword is rejected before any filtering, so the list stays as it was. This
            // return also skips hiding the keyboard.
            if(!InputValidator.isAlnumOrChinese(userSearch)) {
                appGlobals.showSimpleErrorDialog(this,"關鍵字僅限輸入中(英)文與數字");
                return;
            }
            visibleCases.clear();
            // Searches all cases and ignores the chosen status. For example, the keyword "05"
            // matches any case whose name, apitName, application number text or step status text
            // contains "05". Matching is case-sensitive, and every case must have all four keys.
            for (Object map : allCases) {
                HashMap caseMap = (HashMap) map;
                boolean includeCustName = caseMap.get("custName").toString().contains(userSearch);
                boolean includeApp = caseMap.get("apitName").toString().contains(userSearch);
                boolean includeApplyNo = caseMap.get("applNoText").toString().contains(userSearch);
                boolean includeStatus = caseMap.get("stepStatus").toString().contains(userSearch);
                if (includeCustName || includeApp || includeApplyNo || includeStatus) {

                    visibleCases.add(map);
                }
            }
            caseAdapter.notifyDataSetChanged();
            if (visibleCases.size() == 0) {
                noDataZone.setVisibility(View.VISIBLE);
            } else {
                noDataZone.setVisibility(View.GONE);
            }
        }
        appGlobals.hideKeyboard(searchEditText);
    }

    public void showStatusPicker() {
        // The dialog rows are built in statusNames order, so a tapped position can be used
        // directly as statusIndex.
        ArrayList statusList = new ArrayList();
        for (int i = 0; i < statusNames.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("code", statusCodes[i]);
            map.put("key", statusNames[i]);
            statusList.add(map);
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_case_status_dialog_v3);
        final LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Stretches the dialog to full screen width and sizes its height to the list.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // 設定Dialog內容
        ListView listView = (ListView)dialog.findViewById(R.id.number_listView);
        SimpleAdapter listAdapter = new SimpleAdapter(this,statusList, R.layout.layout_case_status_dialog_item_v3,new String[]{"key"},new int[]{R.id.picker_textView});
        listView.setAdapter(	listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                dialog.dismiss();
                // The new status is applied right away from the cases already loaded, with no
                // server call.
                statusIndex = position;
                titleView.setText(statusNames[statusIndex]);
                filterByStatus();
            }
        });

        dialog.show();
    }

    public final void filterByStatus() {
        visibleCases.clear();//allCases = 全部案件(從server取得) visibleCases = 顯示案件
        HashMap pendingCase = new HashMap();
        for (Object map : allCases) {
            // Skips empty entries in the server list before casting.
            if(map.equals(null))
                continue;
            HashMap caseMap = (HashMap) map;
            // Uses a substring test on the joined codes. For example, with statusIndex 2, whose
            // codes are "05", a case with stepNo "05" is kept. The non-blank check is needed
            // because every string contains "", so a blank stepNo would otherwise match every
            // status.
            if (statusIndex == 0 || (statusCodes[statusIndex].contains(caseMap.get("stepNo").toString()) && caseMap.get("stepNo").toString().trim().length() > 0)) {
                visibleCases.add(map);
            }
            // The pending case is looked for across all cases, not just visible ones, so it is
            // found even if the current status hides it. Each case needs an "applNo" key.
            if(caseMap.get("applNo").toString().equals(pendingApplyNo)) {
                pendingCase = caseMap;
            }
        }
        caseAdapter.notifyDataSetChanged();
        // Opens the pending case once and then clears it, so later filter passes do not open it
        // again. The empty check stops a case with an empty applNo from matching.
        if(!pendingApplyNo.equals("") && pendingCase.size() > 0) {
            openCaseDetail(pendingCase);
            pendingApplyNo = ""; // clear value
        }


        if (visibleCases.size() == 0) {
            noDataZone.setVisibility(View.VISIBLE);
        } else {
            noDataZone.setVisibility(View.GONE);
        }
    }

    public final void initContent() {
        // Only an intent that carries "applyNo" sets up an automatic open of that case.
        if(extras != null && extras.containsKey("applyNo"))
            pendingApplyNo = extras.getString("applyNo");
        appGlobals = (GlobalVariable) getApplicationContext();
        loadingDialog = appGlobals.createProgressDialog(this, loadingDialog);

        // Each label array pairs by position with the value array below it. For example,
        // orderIndex 1 shows the second label and posts orderField "2".
        orderLabels = new String[]{"依綁定日期", "依申請日期"};
        orderFields = new String[]{"1", "2"};
        sortLabels = new String[]{"舊到新","新到舊"};
        sortCodes = new String[]{"1","2"};

        ascBtn = (LinearLayout) findViewById(R.id.asc_btn);
        ascBtn.setOnClickListener(this);
        descBtn = (LinearLayout) findViewById(R.id.asc_btn2);
        descBtn.setOnClickListener(this);
        orderBtn = (LinearLayout) findViewById(R.id.order_btn);
        orderBtn.setOnClickListener(this);
        orderTextView = (TextView) findViewById(R.id.order_textView);
        ascTextView = (TextView) findViewById(R.id.asc_textView);
        descTextView = (TextView) findViewById(R.id.asc2_textView);
        orderTextView.setText(orderLabels[orderIndex]);

        editModeZone = (LinearLayout)findViewById(R.id.edit_mode_zone);
        editModeZone = (LinearLayout)findViewById(R.id.edit_mode_zone);
        editModeZone.setOnClickListener(this);
        deleteAllBtn = (TextView) findViewById(R.id.edit_mode_btn1);
        deleteAllBtn.setOnClickListener(this);
        deleteSelectedBtn = (TextView) findViewById(R.id.edit_mode_btn2);
        deleteSelectedBtn.setOnClickListener(this);

        addBtn = (LinearLayout)findViewById(R.id.add_btn);
        addBtn.setOnClickListener(this);
        editBtn = (LinearLayout)findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(this);
        editTextView = (TextView) findViewById(R.id.edit_textView);

        searchBtn = (TextView) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);

        pickerBtn = (LinearLayout) findViewById(R.id.picker_btn);
        pickerBtn.setOnClickListener(this);

        titleView.setText(statusNames[statusIndex]);
        searchEditText = (EditText) findViewById(R.id.search_editText);

        caseListView = (ListView) findViewById(R.id.case_ListView);

        // The footer is added as an extra row, which is why the item click handler ignores
        // positions past the end of the list. Its loading image is hidden from the start.
        footerView = getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loadingImage = (ImageView) footerView.findViewById(R.id.loading);
        Glide.with(this).load(R.drawable.spin).into(new DrawableImageViewTarget(loadingImage));
        loadingImage.setVisibility(View.GONE);
        caseListView.addFooterView(footerView);

        // Must happen before loadCases, because the load callbacks call notifyDataSetChanged on
        // the adapter made here.
        visibleCases = new ArrayList();
        setCaseList(visibleCases);
        // The first load passes showAddView so that an account with no cases goes straight to the
        // add-case screen.
        loadCases(false,true);

    }

    public final void syncCaseDetails() {
        // Without an adapter there is nothing to merge, and allCases is left as just loaded
        // without a refilter.
        if(caseAdapter == null){
            return;
        }
        // 筆數相同時直接以新資料更新列表中既有的項目
        if(allCases.size() == caseAdapter.getCount()) {
            // For each row in the adapter, finds the newly loaded case with the same sysId and
            // copies its fields into the existing map. Keys that only the old map has, such as
            // "isChecked", stay as they were.
            for(int i=0;i < caseAdapter.getCount();i++){
                HashMap visibleCase = (HashMap) caseAdapter.getItem(i);
                for(int k=0;k < allCases.size();k++){
                    HashMap newCase = (HashMap) allCases.get(k);
                    if(visibleCase.get("sysId").equals(newCase.get("sysId"))) {
                        visibleCase.putAll(newCase);
                    }
                }
            }
            //更新getView內容
            caseAdapter.notifyDataSetChanged();

        }
        else
            filterByStatus();
    }


    @Override
    public void onResume() {
        super.onResume();

        // 讓全域變數認得此Activity為目前Activity
        appGlobals.activityContext = this;
        // 把目前Activity歸為主Activity
        appGlobals.mainActivities.add(this);

        // The first resume comes right after onCreate, whose initContent has already started a
        // load. Later resumes, for example after returning from a detail or add screen, reload and
        // merge details.
        if(!firstResume)
            loadCases(true, false);
        firstResume = false;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initNavigation, because initContent looks up "applyNo" in these extras.
        extras = getIntent().getExtras();
        setContentView(R.layout.activity_case_v3);

        initNavigation();
        appGlobals.logFunctionEvent(this, "Y", "我的案件", "我的案件-首頁");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_btn:
                finish();
                break;
            case R.id.add_btn://新增案件
                startActivity(new Intent(CaseV3Activity.this, CaseAddV3Activity.class));

                break;

            case R.id.edit_btn://編輯模式(觸發後隱藏編輯列)

                // The edit bar, the button label and editMode are flipped together, so each press
                // switches between edit and view. The label toggle depends on its text exactly
                // matching the string literal.
                editModeZone.setVisibility(editModeZone.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                editTextView.setText(editTextView.getText().toString().equals("編輯") ? "取消" : "編輯");
                editMode = editMode = !editMode;

                caseAdapter.setEditMode(editMode);
                // Every visible case is unchecked each time the mode changes, so no selection
                // carries over between edit sessions.
                putOnVisibleCases("isChecked",false);
                caseAdapter.notifyDataSetChanged();

                break;

            case R.id.edit_mode_btn1 ://刪除全部

                // Nothing is shown or confirmed when the list is empty.
                if(visibleCases.size() == 0) {
                    appGlobals.showSimpleErrorDialog(CaseV3Activity.this,"無待刪案件");
                    break;
                }

                //assign check = true for delete all
                putOnVisibleCases("isChecked",true);
                caseAdapter.notifyDataSetChanged();

                final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                // The dialog is shown before its content view is set, because the custom layout is
                // placed into the dialog's window.
                dialog.show();
                View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                dialog.getWindow().setContentView(dialogView);
                TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
                msgTextView.setText("是否要全部刪除");
                LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
                LinearLayout closeBtn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
                TextView close_textView = (TextView) dialogView.findViewById(R.id.close_textView);
                TextView ok_textView = (TextView) dialogView.findViewById(R.id.ok_textView);
                ok_textView.setText(getResources().getString(R.string.app_declare_agree_title));
                close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                closeBtn.setVisibility(View.VISIBLE);

                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Passes a copy to deleteCases, so later changes to visibleCases, such as
                        // the clear after a successful delete, do not touch the list being
                        // deleted.
                        ArrayList temp = new ArrayList();
                        for(Object obj: visibleCases)
                            temp.add(obj);
                        deleteCases(temp);
                    }
                });
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.edit_mode_btn2://刪除選取
                deleteSelected();
                break;

            case R.id.home_btn:
                // Finishes all registered main activities as well as this one, and onResume
                // registers this activity each time it resumes.
                appGlobals.finishMainActivities();
                finish();
                break;
            case R.id.info_btn:
                startActivity(new Intent(this, BillInfoV3Activity.class));
                break;
            case R.id.member_btn:
                startActivity(new Intent(this, MemberSettingV3Activity.class));
                break;
            case R.id.more_btn:
                startActivity(new Intent(this, MoreV3Activity.class));
                break;
            case R.id.search_btn:
                searchCases();
                break;
            case R.id.picker_btn:
                showStatusPicker();
                break;
            case R.id.order_btn://開啟滑軸

                showOrderPicker();
                break;
            case R.id.asc_btn://舊->新

                ascTextView.setTextColor(getResources().getColor(R.color.text_White));
                descTextView.setTextColor(getResources().getColor(R.color.text_666666));
                ascTextView.setBackgroundResource(R.drawable.icon_case_sort_selected_v3);
                descTextView.setBackgroundResource(R.drawable.icon_case_sort_unselected_v3);
                // Sets the sort value posted to the server from sortCodes[1] and reloads. The
                // button colours only mark which side is selected.
                ascIndex = 1;
                loadCases(false,false);
                break;
            case R.id.asc_btn2://新->舊

                ascTextView.setTextColor(getResources().getColor(R.color.text_666666));
                descTextView.setTextColor(getResources().getColor(R.color.text_White));
                ascTextView.setBackgroundResource(R.drawable.icon_case_sort_unselected_v3);
                descTextView.setBackgroundResource(R.drawable.icon_case_sort_selected_v3);
                // Sets the sort value to sortCodes[0], which is "1", and reloads from the server.
                ascIndex = 0;
                loadCases(false,false);
                break;

            default:
                break;
        }
    }

    // 開啟案件列表詳細資料Activity
    public void openCaseDetail(HashMap map) {

        // Every case map must have "apitName" and "applNo", since toString is called on both.
        String apitName = map.get("apitName").toString();
        String applNo = map.get("applNo").toString();
        Bundle bundle = new Bundle();
        Intent intent;
        // The detail screen is chosen by apitName. The first literal opens the trial detail
        // screen, but only when the application number starts with "A". The two repair literals
        // open the blackout detail screen. Any other case opens the general detail screen. Each
        // screen gets the whole case map as "dataMap".
        if ("搬家結算".equals(apitName) && applNo.startsWith("A")){
            bundle.putSerializable("dataMap", map);
            intent = new Intent(this, CaseTrialDetailV3Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if ("停電報修".equals(apitName) || "設備異常報修".equals(apitName)) {
            bundle.putSerializable("dataMap", map);
            intent = new Intent(this, CaseBlackoutDetailV3Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            bundle.putSerializable("dataMap", map);
            intent = new Intent(this, CasesDetailV3Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Collects the checked shown cases and asks for confirmation before deleting. A shown case
     * without a boolean "isChecked" counts as unchecked.
     */
    public void deleteSelected() {
        final ArrayList selectedCase = new ArrayList();
        for(Object obj: visibleCases) {
            HashMap setVisibleCase = (HashMap) obj;
            boolean isCheck = Boolean.TRUE.equals(setVisibleCase.get("isChecked"));
            if(isCheck) {
                selectedCase.add(obj);
            }
        }
        // An empty selection shows an error and never opens the confirmation.
        if(selectedCase.size() == 0) {
            appGlobals.showSimpleErrorDialog(CaseV3Activity.this,"無待刪案件");
            return;
        }
        selectedCase.toString();

        // Unlike deleting all, this keeps the user's check marks as they are. Confirming deletes
        // exactly the collected list, and cancelling leaves everything unchanged.
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        dialog.getWindow().setContentView(dialogView);
        TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
        msgTextView.setText("是否刪除");
        LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = (LinearLayout) dialogView.findViewById(R.id.close_btn);
        TextView close_textView = (TextView) dialogView.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView) dialogView.findViewById(R.id.ok_textView);
        ok_textView.setText(getResources().getString(R.string.app_declare_agree_title));
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        closeBtn.setVisibility(View.VISIBLE);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteCases(selectedCase);
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
