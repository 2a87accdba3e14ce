/*
 * Shows a paged list of push messages for the signed-in account, with filtering by type, read
 * marking and deletion. onCreate calls initView, which wires the views and the adapter and then
 * calls loadTypes; loadTypes fetches the message types and calls loadList, whose responses fill
 * allList. filterItems then copies the entries matching selIndex into visibleList, which is the
 * list the adapter renders. Scrolling to the bottom requests further pages in "add" mode while
 * hasNext holds. Deleted and read state for grouped messages is also kept as JSON in preferences
 * under account-specific keys, and isDeleted hides recorded ids on each initial load.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import unnamed.IdHasher;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MsgV2Adapter;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Acts as its own click, picker-value and scroll listener: onClick dispatches on view id and
 * onScrollStateChanged drives paging.
 */
public class MsgV3Activity extends BaseActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener, AbsListView.OnScrollListener {

    /**
     * Position in typeNames/typeCodes of the chosen type. 0 means no type filter in filterItems,
     * and the same index picks the typeCode sent by markAllRead and deleteAll.
     */
    int selIndex = 0;
    Dialog progressDialog;

    GlobalVariable globalVariable;
    Bundle extras;

    /**
     * visibleList is the instance handed to the adapter, so it is only cleared and refilled, never
     * reassigned. allList holds every loaded entry and is replaced by a new list on each initial
     * load.
     */
    ArrayList visibleList = new ArrayList();
    ArrayList allList = new ArrayList();

    /**
     * Turns false once an "add" page comes back empty. After that, scrolling to the bottom no
     * longer requests pages, until an initial load sets it back to true.
     */
    boolean hasNext = true;

    int page = 1;
    /**
     * Page size sent to the server as perPage. page starts at 1, grows on scroll and goes back
     * to 1 on each initial load.
     */
    int per = 100;

    MsgV2Adapter adapter;

    ImageView backBtn,footerLoading;
    TextView titleLabel,editBtn1,editBtn2,editBtn3;
    LinearLayout editBtn,pickerBtn,editZone;
    TextView editTitle;

    ListView listView;
    View footerView;

    /**
     * Toggled by the edit button and passed to the adapter's edit mode; the isChecked entries of
     * the visible maps are what the delete-checked action reads.
     */
    boolean isEdit = false;

    /**
     * Default preference keys. initParams appends a hash of the account key so each account keeps
     * its own deleted and read records, and these defaults stay in place if hashing throws.
     */
    String deletedKey = "MsgActivity-Del";
    String readedKey = "MsgActivity-Read";

    /**
     * Type code of the last list request. Paging and the reloads after mark-all-read or delete-all
     * reuse it, while the picker changes only selIndex.
     */
    String selTypeCode = "";

    /**
     * initView runs before the event log because it is what assigns globalVariable.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_v3);

        initView();

        globalVariable.logFunctionEvent(this,"Y","個人訊息","個人訊息-訊息列表");

    }


    /**
     * Registers this screen as the current activity context in the shared application object every
     * time it returns to the foreground.
     */
    public void onResume(){
        super.onResume();
        globalVariable.activityContext = this;

    }
    /**
     * Writes one key on visible entries only; entries in allList outside the current filter are
     * not touched here.
     */
    public void setAllItemsValue(String field,Object value){

        for(Object o:visibleList){
            HashMap m = (HashMap) o;
            m.put(field,value);
        }
    }
    /**
     * Order matters: globalVariable must be set before the progress dialog and initParams use it,
     * and the footer is added before setAdapter, which older Android versions require.
     */
    private void initView(){
        extras = getIntent().getExtras();

        globalVariable = (GlobalVariable)getApplicationContext();

        progressDialog = globalVariable.createProgressDialog(this,progressDialog);

        // initParams reads encrypted preferences through globalVariable, so it has to run after
        // the cast above.
        initParams();

        titleLabel = (TextView)findViewById(R.id.title_textView);
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        editBtn = (LinearLayout) findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(this);
        editTitle = (TextView)findViewById(R.id.edit_textView);

        editZone = (LinearLayout)findViewById(R.id.edit_mode_zone);
        editZone.setOnClickListener(this);

        pickerBtn = (LinearLayout) findViewById(R.id.picker_btn);
        editBtn1 = (TextView)findViewById(R.id.edit_mode_btn1);
        editBtn1.setOnClickListener(this);
        editBtn2 = (TextView)findViewById(R.id.edit_mode_btn2);
        editBtn2.setOnClickListener(this);
        editBtn3 = (TextView)findViewById(R.id.edit_mode_btn3);
        editBtn3.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.msg_ListView);
        listView.setOnScrollListener(this);

        // 加载listview底部布局文件
        LayoutInflater inflater= getLayoutInflater();
        footerView = inflater.inflate(R.layout.layout_trans_footer,null);
        footerLoading = footerView.findViewById(R.id.loading);
        DrawableImageViewTarget imageTarget = new DrawableImageViewTarget(footerLoading);
        // The animated spinner is loaded through Glide into an explicit drawable target, then
        // hidden until loadList runs in append mode.
        Glide.with(this).load(R.drawable.spin_v3).into(imageTarget);
        footerLoading.setVisibility(View.GONE);
        // 增加listview底部布局
        listView.addFooterView(footerView);
        
        // The adapter is bound to visibleList once; later loads change that list's contents and
        // call notifyDataSetChanged.
        setupListAdapter(visibleList);


        // loadTypes triggers the first list load itself once types arrive, so no list request is
        // made before then.
        loadTypes();
    }

    private void setupListAdapter(final ArrayList items) {

        // 加入adapter來對listview做處理
        adapter = new MsgV2Adapter(this,items);
        listView.setAdapter(adapter);
        // 設置listview的item點擊事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                boolean flag1 = isEdit;
                boolean flag2 = isEdit;

                // Positions at or past the item count belong to the footer view, so clicks there
                // are ignored.
                if (position >= items.size()) {
                    return;
                }

                // String.valueOf turns a missing key into the text "null", so an entry without
                // groupPushID is not equal to "" and takes the local, grouped path below.
                final HashMap map = (HashMap) items.get(position);
                final String pushID = String.valueOf(map.get("pushID"));
                final String groupPushID = String.valueOf(map.get("groupPushID"));
                final String readStatus = String.valueOf(map.get("readStatus"));

                // Already-read entries and ungrouped entries go through markRead, which updates
                // the server and opens the detail only after it succeeds. Unread grouped entries
                // are marked read locally and opened at once.
                if (readStatus.equals("1") || groupPushID.equals("")){

                    markRead(map.get("pushID").toString());


                }else{

                    // The read pair is stored under readedKey before the in-memory status changes.
                    saveReadId(pushID,groupPushID);

                    for (Object o:allList){
                        HashMap m = (HashMap)o;

                        if (pushID.equals(m.get("pushID").toString())){
                            map.put("readStatus","1");
                        }
                    }

                    for (Object o:items){
                        HashMap m = (HashMap)o;

                        if (pushID.equals(m.get("pushID").toString()))
                            map.put("readStatus","1");
                    }

                    // Refreshes the rows before navigating, so the read state is already shown
                    // when the user returns.
                    adapter.notifyDataSetChanged();
                    openDetail(pushID);
                }

            }
        });
    }

    private void initParams() {

        try {
            // The account key from encrypted preferences is hashed, so the stored key names carry
            // the hash rather than the raw value.
            String myKey = IdHasher.hash(globalVariable.getEncryptedPreference("mmMyKey",this,true));
            deletedKey = "MsgActivity-Del-" + myKey;
            readedKey = "MsgActivity-Read-" + myKey;
        }catch (Exception e){
            Log.getStackTraceString(e);
        }
    }

    // 私有方法
    private void loadList(String type,final String mode){

        // Requests one page of the given type. Mode "initial" resets paging and replaces allList;
        // any other mode appends the next page. The dialog is shown here for every mode and
        // dismissed in both callbacks.
        progressDialog.show();

        HashMap params = new HashMap();

        String phone = globalVariable.getEncryptedPreference("mmMyKey",this,true);
        params.put("phoneNo",phone);
        params.put("typeCode",type);
        // The reset happens before page goes into the params, so an initial load asks for page 1
        // even after scrolling raised it.
        if (mode.equals("initial")) {
            page = 1;
            hasNext = true;
        }
        params.put("page", String.valueOf(page));
        params.put("perPage", String.valueOf(per));


        // 選新增帳號 - 新增帳號日期
        Map memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData",this);
        String createDatetime = memberData.get("createDatetime").toString();
        params.put("createDatetime", createDatetime);

        selTypeCode = type;

        // In append mode the footer spinner is shown and the list jumps to its last message row so
        // the spinner is in view.
        if (mode.equals("initial")) {
            progressDialog.show();
        }else{
            footerLoading.setVisibility(View.VISIBLE);
            listView.setSelection(adapter.getCount()-1);
        }

        String sessionToken = globalVariable.getStringPreference("access_token", this);
        new RequestTask().execute("POST", "push/list", sessionToken, params, this.getApplicationContext(), new RequestTaskHandler() {
        @Override
        public void onPostExecute(Map response) {
            try {

                // Any code other than 1 shows the server message and leaves both lists as they
                // were.
                if(((Integer) response.get("code") != 1)) {
                    globalVariable.showSimpleErrorDialog(MsgV3Activity.this, response.get("message").toString());
                } else {
                    // A data value whose text is "null" leaves both lists untouched.
                    if (!response.get("data").toString().equals("null")) {
                        ArrayList list = (ArrayList) response.get("data");

                        // Initial loads drop entries recorded by saveDeletedId, checking each one
                        // through isDeleted.
                        if (mode.equals("initial")) {

                            allList = new ArrayList();

                            for (Object o : list) {
                                Map m = (Map) o;

                                String pushId = m.get("pushID").toString();
                                if (isDeleted(pushId)) {
                                    continue;
                                }

                                allList.add(m);
                            }
                        } else {

                            // An empty page ends paging. Non-empty pages are appended without the
                            // deleted-id check used on initial loads.
                            if (list.size() == 0) {

                                hasNext = false;
                            } else {

                                allList.addAll(list);
                            }
                        }

                        allList.size();
                        // filterItems rebuilds visibleList from allList for the current selIndex
                        // and refreshes the adapter.
                        filterItems();
                    }
                }
            } catch (Exception e) {

                globalVariable.showSimpleErrorDialog(MsgV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                Log.getStackTraceString(e);
            }

            // Reached after success, error response and caught exception alike, so both loading
            // indicators clear in each of those cases.
            progressDialog.dismiss();

            footerLoading.setVisibility(View.GONE);

            return;
        }

        @Override
        public void loginTimeOut(Map response) {

            // On a login timeout only the dialog is dismissed; the footer spinner keeps whatever
            // visibility it had.
            progressDialog.dismiss();

            return;
        }
    });
}

    // 設置篩選下拉選單 及 取list是否有刪除紀錄資料
    private void loadTypes(){

        // Fetches the message types, replaces the static typeNames and typeCodes with them, and
        // then loads the list for the current selIndex.
        progressDialog.show();

        HashMap params = new HashMap();


        String sessionToken = globalVariable.getStringPreference("access_token", this);
        new RequestTask().execute("POST", "push/type", sessionToken, params, this.getApplicationContext(), new RequestTaskHandler() {
        @Override
        public void onPostExecute(Map response) {
            progressDialog.dismiss();

            try {

                if(((Integer) response.get("code") != 1)) {
                    globalVariable.showSimpleErrorDialog(MsgV3Activity.this, response.get("message").toString());
                } else {

                    ArrayList list = (ArrayList) response.get("data");

                    // The arrays are rebuilt at the server's length, so the picker range and every
                    // typeCodes[selIndex] lookup follow the server list; the built-in values apply
                    // only until this succeeds.
                    typeNames = new String[list.size()];
                    typeCodes = new String[list.size()];

                    for(int i = 0;i<list.size();i++) {

                        Map m = (Map) list.get(i);

                        typeNames[i] = m.get("typeName").toString();
                        typeCodes[i] = m.get("typeCode").toString();
                    }

                    // The picker button becomes clickable only once types have arrived.
                    pickerBtn.setOnClickListener(MsgV3Activity.this);

                    // selIndex is 0 on the first load, so the first server type becomes the title
                    // and the first request. An empty type list makes this index throw, and the
                    // catch shows the error dialog.
                    final String typeName = typeNames[selIndex];
                    titleLabel.setText(typeName);

                    loadList(typeCodes[selIndex],"initial");
                }
            }catch (Exception e){

                Log.getStackTraceString(e);
                globalVariable.showSimpleErrorDialog(MsgV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
            }
            return;
        }

        @Override
        public void loginTimeOut(Map response) {

            progressDialog.dismiss();

            return;
        }
    });
}

    // 挑選操作型態
    static String[] typeNames = new String[]{"全部", "帳單通知", "計畫性停限電通知", "用電申請進度通知", "復電通知", "重要通知", "用電預警通知", "用電異常通知", "超約預警通知", "用電預警通知"};
    /**
     * Index 0 is the no-filter entry in filterItems, and position i of typeNames names the code at
     * position i here. Both arrays are static, so values loaded by loadTypes persist for later
     * instances of this screen in the same process.
     */
    static String[] typeCodes = new String[]{"全部", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Shows the type names in a wheel picker. Confirming changes selIndex and re-filters the
     * already loaded allList without a new request, so selTypeCode still holds the type used for
     * paging.
     */
    public void showTypePicker(){


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog_v3);


        TextView btn = dialog.findViewById(R.id.ok_btn);
        btn.setText(getText(R.string.dialog_btn_ok));

        final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
        // Displayed values must match the range size, so the maximum is length minus one; with ten
        // types the wheel covers 0 to 9.
        numberPicker.setMaxValue(typeNames.length-1);
        numberPicker.setMinValue(0);
        numberPicker.setValue(selIndex);

        numberPicker.setDisplayedValues(typeNames);
        numberPicker.setWrapSelectorWheel(true);

        numberPicker.setOnValueChangedListener(this);
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selIndex = numberPicker.getValue();
                final String typeName = typeNames[selIndex];
                titleLabel.setText(typeName);

                filterItems();


                dialog.dismiss();
            }
        });



        dialog.show();

    }




    /**
     * Finds the entry for pushID in allList and opens the detail screen with every field of that
     * entry copied into the Intent as a string. An id starting with "g" matches by groupPushID
     * instead: replace removes every "g", so "g12" matches an entry whose groupPushID is "12". An
     * id with no match opens nothing.
     */
    private void openDetail(String pushID){

        boolean isGroup = false;

        for(Object obj:allList){

            HashMap map = (HashMap) obj;

            if (pushID.startsWith("g")){
                String actualGroupID = map.get("groupPushID").toString();

                String actualKeyID = pushID.replace("g","");

                if (actualGroupID.equals(actualKeyID)){
                    isGroup = true;
                }
            }

            if (pushID.equals(map.get("pushID").toString()) || isGroup) {

                Intent intent = new Intent(this, MsgDetailV3Activity.class);
                //把返回資料存入Intent
                for(String key : (Set<String>) map.keySet()){
                    intent.putExtra(key,map.get(key).toString());
                }

                // The src and apply extras this screen received are passed on unchanged to the
                // detail screen.
                if (extras!=null && extras.containsKey("src"))
                    intent.putExtra("src",extras.getString("src"));

                if (extras!=null && extras.containsKey("apply"))
                    intent.putExtra("apply",extras.getString("apply"));


                // activityStackX is emptied and left holding only this screen before the detail
                // starts.
                globalVariable.activityStackX.clear();
                globalVariable.activityStackX.add(this);

                startActivity(intent);

                return;
            }
        }
    }

    /**
     * Marks every visible entry read locally, recording grouped ones through saveReadId, then asks
     * the server to mark all entries of the selected type read and reloads on success.
     */
    private void markAllRead(){
        for (Object o:visibleList){


            HashMap map = (HashMap) o;
            final String pushID = String.valueOf(map.get("pushID"));
            final String groupPushID = String.valueOf(map.get("groupPushID"));
            map.put("readStatus","1");

            saveReadId(pushID,groupPushID);

            adapter.notifyDataSetChanged();
        }

        progressDialog.show();

        HashMap params = new HashMap();
        String phone = globalVariable.getEncryptedPreference("mmMyKey",this,true);
        params.put("phoneNo",phone);
        // typeCodes[selIndex] follows the picker, while the reload on success uses selTypeCode
        // from the last list request.
        params.put("typeCode",typeCodes[selIndex]);


        String sessionToken = globalVariable.getStringPreference("access_token", this);
        new RequestTask().execute("POST", "push/updateAllReadStatus", sessionToken, params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (Integer) (response.get("code"));

                    if (code != 1) {

                        globalVariable.showSimpleErrorDialog(MsgV3Activity.this, response.get("message").toString());
                    } else {

                        loadList(selTypeCode,"initial");
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Sends a read update for a single id. On success the entry is marked read in both lists and
     * its detail opened; on failure an error shows and nothing opens.
     */
    private void markRead(final String pushID) {

        progressDialog.show();

        HashMap params = new HashMap();
        params.put("pushID",pushID);


        String sessionToken = globalVariable.getStringPreference("access_token", this);
        new RequestTask().execute("POST", "push/updateReadStatus", sessionToken, params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (Integer) (response.get("code"));

                    if (code != 1) {

                        globalVariable.showSimpleErrorDialog(MsgV3Activity.this, response.get("message").toString());
                    } else {

                        for (Object o:allList){
                            HashMap m = (HashMap)o;

                            if (pushID.equals(m.get("pushID").toString())) {
                                m.put("readStatus","1");
                            }
                        }

                        for (Object o:visibleList){
                            HashMap m = (HashMap)o;

                            if (pushID.equals(m.get("pushID").toString())) {
                                m.put("readStatus","1");
                            }
                        }
                        adapter.notifyDataSetChanged();
                        openDetail(pushID);
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Records each given id as deleted locally, then asks the server to delete all messages of the
     * selected type. The initial reload on success filters recorded ids through isDeleted.
     */
    private void deleteAll(final ArrayList groupItems){

        if (groupItems.size()!=0) {
            for (Object o : groupItems) {
                // Entries are cast to String, so the list must hold the id strings built by the
                // dialogs.
                saveDeletedId((String)o);
            }
        }

        progressDialog.show();

        HashMap params = new HashMap();
        params.put("typeCode",typeCodes[selIndex]);


        String sessionToken = globalVariable.getStringPreference("access_token", this);
        new RequestTask().execute("POST", "push/deleteAll", sessionToken, params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (Integer) (response.get("code"));

                    if (code != 1) {

                        globalVariable.showSimpleErrorDialog(MsgV3Activity.this, response.get("message").toString());
                    } else {

                        loadList(selTypeCode,"initial");
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                progressDialog.dismiss();
            }
        });
    }

    public void showDeleteSelectedDialog(){

        final AlertDialog dialog =  new AlertDialog.Builder(this,R.style.errorDialog_v2).create();

        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when first shown.
        dialog.setCancelable(false);
        dialog.show();

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3,null);
        dialog.getWindow().setContentView(dialogView);





        TextView msgLabel = dialogView.findViewById(R.id.msg_textView);
        msgLabel.setText("是否要全部刪除");


        LinearLayout okBtn = dialogView.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = dialogView.findViewById(R.id.close_btn);
        TextView closeTitle = dialogView.findViewById(R.id.close_textView);

        TextView okTitle = dialogView.findViewById(R.id.ok_textView);
        okTitle.setText(getResources().getString(R.string.app_declare_agree_title));
        closeTitle.setText(getResources().getString(R.string.dialog_btn_cancel));

        closeBtn.setVisibility(View.VISIBLE);


        // On OK the visible entries are split by groupPushID, and only the ids of grouped ones are
        // handed to deleteAll for local recording before the server request.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                ArrayList removeItems = new ArrayList();

                ArrayList realRemoveItems = new ArrayList();

                for (Object o : visibleList) {
                    HashMap map = (HashMap) o;

                    // String.valueOf makes a missing groupPushID "null", which counts as grouped
                    // here.
                    if ("".equals(String.valueOf(map.get("groupPushID")))) {
                        removeItems.add(map.get("pushID").toString());

                    }else {

                        realRemoveItems.add(map.get("pushID").toString());
                    }
                }

                deleteAll(realRemoveItems);

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Uses the same custom confirm layout as the delete dialog; OK runs markAllRead and cancel
     * only closes it.
     */
    public void showMarkAllReadDialog(){

        final AlertDialog dialog =  new AlertDialog.Builder(this,R.style.errorDialog_v2).create();

        dialog.setCancelable(false);
        dialog.show();

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3,null);
        dialog.getWindow().setContentView(dialogView);


        TextView msgLabel = dialogView.findViewById(R.id.msg_textView);
        msgLabel.setText("是否要全部已讀");


        LinearLayout okBtn = dialogView.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = dialogView.findViewById(R.id.close_btn);
        TextView closeTitle = dialogView.findViewById(R.id.close_textView);

        TextView okTitle = dialogView.findViewById(R.id.ok_textView);
        okTitle.setText(getResources().getString(R.string.app_declare_agree_title));
        closeTitle.setText(getResources().getString(R.string.dialog_btn_cancel));

        closeBtn.setVisibility(View.VISIBLE);


        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                markAllRead();

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds visibleList from allList for the selected type, resetting isChecked to false on
     * every loaded entry, then opens a pending detail requested through the pid extra.
     */
    private void filterItems(){

        visibleList.clear();

        for(Object o:allList){

            HashMap m = (HashMap) o;

            m.put("isChecked",false);

            // With selIndex 0 every entry passes; with selIndex 3 only entries whose typeCode text
            // equals typeCodes[3] stay.
            if (selIndex >0 && ! typeCodes[selIndex].equals(m.get("typeCode").toString())){
                continue;
            }

            visibleList.add(o);

        }

        adapter.notifyDataSetChanged();

        // The pid extra is removed after its first use, so later filters and reloads do not reopen
        // it. openDetail searches allList, so the entry opens even if the current filter hides it.
        if(extras!=null && extras.containsKey("pid")){
            openDetail(extras.getString("pid"));
            extras.remove("pid");
        }


    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Paging triggers when scrolling stops with the last position visible; that position is
        // the footer, since the list view's count includes it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &
                view.getLastVisiblePosition() == view.getCount() - 1) {

            if (hasNext) {
                // page is advanced before the request, so the first scroll after an initial load
                // asks for page 2.
                page += 1;

                footerView.setVisibility(View.VISIBLE);

                loadList(selTypeCode, "add");
            }
        }
    }

    /**
     * 滚动的时候一直回调的方法
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    // 刪除存檔
    public Boolean isDeleted(String pid){

        // Looks up pid in the JSON stored under deletedKey, shaped {"items":[{"pushID":...}]}.
        // Missing or one-character text and any parse error count as not deleted. Each call parses
        // the whole record, so an initial load of n entries parses it n times.
        try {
            String jsonStr = globalVariable.getStringPreference(deletedKey, this);


            if (jsonStr != null && jsonStr.length() > 1) {

                JSONObject json = new JSONObject(jsonStr);

                JSONArray ary = json.getJSONArray("items");

                for (int i = 0; i < ary.length(); i++) {
                    JSONObject it = ary.getJSONObject(i);
                    if (pid.equals(it.getString("pushID"))) {
                        return true;
                    }
                }
            }

        }catch (Exception e){
            Log.getStackTraceString(e);
        }
        return false;
    }

    /**
     * Appends pushId to the record under deletedKey, creating {"items":[...]} when nothing usable
     * is stored. Ids are not checked for duplicates, so recording one twice stores it twice;
     * isDeleted stops at the first match. A stored value that fails to parse is logged and left
     * unchanged.
     */
    public void saveDeletedId(String pushId){

        String jsonStr = globalVariable.getStringPreference(deletedKey,this);

        try {
            if (jsonStr != null && jsonStr.length() > 1) {

                JSONObject json = new JSONObject(jsonStr);

                JSONArray ary = json.getJSONArray("items");

                JSONObject obj = new JSONObject();
                obj.put("pushID",pushId);

                ary.put(obj);

                globalVariable.savePreference(deletedKey,json.toString(),this);

            }else{


                JSONArray ary = new JSONArray();

                JSONObject obj = new JSONObject();
                obj.put("pushID",pushId);

                ary.put(obj);

                JSONObject root = new JSONObject();
                root.put("items",ary);

                globalVariable.savePreference(deletedKey,root.toString(),this);
            }

        }catch (Exception e){
            Log.getStackTraceString(e);
        }
    }
    /**
     * Uses the same storage scheme as saveDeletedId, under readedKey, but each item holds both
     * pushID and groupPushID, and calls with an empty groupPushId store nothing.
     */
    public void saveReadId(String pushId,String groupPushId){

        if (groupPushId.equals(""))
            return;

        String jsonStr = globalVariable.getStringPreference(readedKey,this);

        try {
            if (jsonStr != null && jsonStr.length() > 1) {

                JSONObject json = new JSONObject(jsonStr);

                JSONArray ary = json.getJSONArray("items");

                JSONObject obj = new JSONObject();
                obj.put("pushID",pushId);
                obj.put("groupPushID",groupPushId);

                ary.put(obj);

                globalVariable.savePreference(readedKey,json.toString(),this);

            }else{


                JSONArray ary = new JSONArray();

                JSONObject obj = new JSONObject();
                obj.put("pushID",pushId);
                obj.put("groupPushID",groupPushId);
                ary.put(obj);

                JSONObject root = new JSONObject();
                root.put("items",ary);

                globalVariable.savePreference(readedKey,root.toString(),this);
            }

        }catch (Exception e){
            Log.getStackTraceString(e);
        }
    }

    /**
     * Dispatches on view id: back, type picker, edit-mode toggle, and the three edit actions for
     * mark all read, delete all and delete checked.
     */
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.back_btn:
                finish();
                break;
            case R.id.picker_btn:
                showTypePicker();
                break;
            case R.id.edit_btn:

                // Zone visibility, button title, isEdit and adapter mode flip together, and every
                // visible check is cleared on both entering and leaving edit mode.
                editZone.setVisibility(editZone.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                String curText = editTitle.getText().toString();
                editTitle.setText("編輯".equals(curText) ? "取消" : "編輯");

                isEdit = !(isEdit);
                adapter.setEditMode(isEdit);
                setAllItemsValue("isChecked",false);
                adapter.notifyDataSetChanged();


                break;
            case R.id.edit_mode_btn1:

                if (visibleList.size()==0) {

                    globalVariable.showSimpleErrorDialog(this,"已無訊息可已讀");
                    break;
                }


                // Only the confirm dialog opens here; every visible entry is checked right after,
                // and markAllRead runs only when OK is pressed.
                showMarkAllReadDialog();

                setAllItemsValue("isChecked",true);
                adapter.notifyDataSetChanged();


                break;
            case R.id.edit_mode_btn2:

                if (visibleList.size()==0) {

                    globalVariable.showSimpleErrorDialog(this,"已無訊息可刪除");
                    break;
                }

                // All visible entries are checked before the confirmation shows, and cancelling
                // leaves them checked.
                setAllItemsValue("isChecked",true);
                adapter.notifyDataSetChanged();
                showDeleteSelectedDialog();
                break;
            case R.id.edit_mode_btn3:

                // Only checked items with an empty groupPushID go to the server delete.
                // Checked grouped items go to realRemoveItems for local recording.
                final ArrayList removeItems = new ArrayList();
                final ArrayList realRemoveItems = new ArrayList();

                for (Object o:visibleList){
                    HashMap map = (HashMap) o;


                    // isChecked is unboxed from Boolean, so every visible map needs it;
                    // filterItems sets it on each entry it keeps.
                    if ((Boolean) map.get("isChecked")){

                        final String pushID = String.valueOf(map.get("pushID"));

                        if ("".equals(String.valueOf(map.get("groupPushID")))) {
                            removeItems.add(pushID);
                        } else {
                            realRemoveItems.add(pushID);
                        }
                    }
                }

                // With nothing checked an error shows and no confirmation opens.
                if (removeItems.size()==0 && realRemoveItems.size()==0){
                    globalVariable.showSimpleErrorDialog(this,"請至少勾選一筆訊息");
                    return;
                }

                final AlertDialog dialog =  new AlertDialog.Builder(this,R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                dialog.show();

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.layout_new_error_dialog_v3,null);
                dialog.getWindow().setContentView(dialogView);


                TextView msgLabel = dialogView.findViewById(R.id.msg_textView);
                msgLabel.setText("是否刪除");


                LinearLayout okBtn = dialogView.findViewById(R.id.ok_btn);
                LinearLayout closeBtn = dialogView.findViewById(R.id.close_btn);
                TextView closeTitle = dialogView.findViewById(R.id.close_textView);

                TextView okTitle = dialogView.findViewById(R.id.ok_textView);
                okTitle.setText(getResources().getString(R.string.app_declare_agree_title));
                closeTitle.setText(getResources().getString(R.string.dialog_btn_cancel));

                closeBtn.setVisibility(View.VISIBLE);


                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        deleteSelectedItems(removeItems,realRemoveItems);
                    }
                });



                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                break;
            default:
        }

    }

    /**
     * Grouped ids are recorded locally and the list reloads at once; ungrouped ids go to the
     * server in one deleteList request, followed by a second reload on success. Both reloads
     * request typeCodes[0], and loadList then sets selTypeCode to that value.
     */
    private void deleteSelectedItems(ArrayList removeList,ArrayList realLIst){

        if (realLIst.size()!=0){

            for (Object o:realLIst) {
                saveDeletedId((String)o);
            }
            loadList(typeCodes[0],"initial");
        }

        // With no ungrouped ids no server request is made.
        if (removeList.size()==0){
            return;
        }

        progressDialog.show();

        HashMap params = new HashMap();
        params.put("pushIDList",removeList);

        String sessionToken = globalVariable.getStringPreference("access_token", this);
        new RequestTask().execute("POST", "push/deleteList", sessionToken, params, this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (Integer) (response.get("code"));

                    if (code != 1) {

                        globalVariable.showSimpleErrorDialog(MsgV3Activity.this, response.get("message").toString());
                    } else {

                        loadList(typeCodes[0],"initial");
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV3Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Required by NumberPicker.OnValueChangeListener; the picker value is read when OK is pressed
     * instead.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {

    }
}
