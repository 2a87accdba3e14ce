/*
 * Shows push messages fetched from the server in a list, lets the user filter them by message type
 * and, in edit mode, mark them read or delete them. On start, declare wires the views and calls
 * getMsgType, which posts push/type, replaces the shared static type-name and type-code arrays,
 * and then fetches push/list through getMsgData. Fetched rows, minus the IDs in the local delete
 * list, go into msgList, and showData copies the rows matching the chosen type into data, which
 * backs the adapter. Read and delete actions post to the server or write JSON lists to per-account
 * preferences, then reload or open MsgDetailV2Activity through toDetail.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MsgV2Adapter;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgV2Activity extends AppCompatActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener, AbsListView.OnScrollListener{

    private static final String TAG = "MsgV2Activity";

    public static final int DEFAULT_ZERO = 0;

    public ImageView back_btn;
    public TextView title_textView;
    public TextView edit_btn;
    public LinearLayout edit_mode_zone;

    public TextView edit_mode_btn1;
    public TextView edit_mode_btn2;
    public TextView edit_mode_btn3;

    public ListView msg_ListView;

    /**
     * Launch extras: src and apply are forwarded to the detail screen, and pid, if present, opens
     * that message once after a list is shown.
     */
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public View news_View;
    public View footView;
    public ImageView loading;

    public Map<String, Object> ret;

    /**
     * Rows currently shown, backing the adapter. showData refills it with the msgList row objects
     * themselves, so putting a key on a row here also changes the same row in msgList. List
     * positions equal indices here.
     */
    public ArrayList data = new ArrayList();

    /**
     * Created only by setList; later updates go through notifyDataSetChanged on the same data
     * list.
     */
    public MsgV2Adapter adapter;

    public LinearLayout picker_btn;

    /**
     * Index into status_array and statusCodes for the current filter. 0 means no filtering in
     * showData, and getMsgType also loads with the code at this index. It must stay below the
     * length of the arrays getMsgType installs.
     */
    public int choosedStatus = 0;
    /**
     * Static, so shared by every instance. These defaults last only until getMsgType replaces both
     * arrays with the server's type names and codes, which keeps the two arrays the same length
     * and index-aligned.
     */
    private static String[] status_array = new String[] { "全部", "帳單通知", "計畫性停限電通知", "用電申請進度通知", "復電通知", "重要通知", "用電預警通知", "用電異常通知", "超約預警通知" , "用電預警通知"};
    /**
     * The code at index i belongs to the name at the same index of status_array; showData compares
     * it with each row's typeCode.
     */
    private static String[] statusCodes = new String[] { "全部", "1", "2", "3", "4", "5","6","7","8","9" };

    /**
     * Last server list for the loaded type code, minus IDs found in the local delete list;
     * getMsgData replaces it with a new list on each successful fetch.
     */
    public ArrayList<Map<String, Object>> msgList = new ArrayList<>();

    public boolean can_add = true;

    public int page = 1;

    public int perPage = 10;

    /**
     * Flipped on each edit button tap and pushed into the adapter.
     */
    public boolean isEditMode = false;

    /**
     * Preference key for the local delete list. setTAG appends a SHA-256 of the stored account key
     * so each account keeps its own list, and this default stays if hashing throws.
     */
    public String delTAG = "MsgActivity-Del";

    /**
     * Preference key for the local list of group messages opened or marked read; setTAG rewrites
     * it the same way as delTAG.
     */
    public String readTAG = "MsgActivity-Read";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these two calls
        // come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_msg_v2);
        this.declare();
        this.globalVariable.logFunctionEvent(this,"Y","個人訊息","個人訊息-訊息列表");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the shared activityContext at this screen each time it returns to the foreground,
        // such as after the detail screen closes.
        this.globalVariable.activityContext = this;
    }

    /**
     * Looks up views and sets listeners in an order the later steps rely on. globalVariable comes
     * before the progress dialog and setTAG. setTAG comes before any fetch, so getMsgData filters
     * with the per-account delete key. setList comes before getMsgType, so showData always has an
     * adapter to notify.
     */
    private void declare(){
        this.bundle = this.getIntent().getExtras();
        this.globalVariable = (GlobalVariable) this.getApplicationContext();
        this.progress_dialog = globalVariable.createProgressDialog(this, this.progress_dialog);
        this.setTAG();
        this.title_textView = this.findViewById(R.id.title_textView);
        this.back_btn = this.findViewById(R.id.back_btn);
        this.back_btn.setOnClickListener(this);
        this.edit_btn = this.findViewById(R.id.edit_btn);
        this.edit_btn.setOnClickListener(this);
        this.edit_mode_zone = this.findViewById(R.id.edit_mode_zone);
        this.edit_mode_zone.setOnClickListener(this);
        LayoutInflater inflater = this.getLayoutInflater();
        this.picker_btn = this.findViewById(R.id.picker_btn);
        this.edit_mode_btn1 = this.findViewById(R.id.edit_mode_btn1);
        this.edit_mode_btn1.setOnClickListener(this);
        this.edit_mode_btn2 = this.findViewById(R.id.edit_mode_btn2);
        this.edit_mode_btn2.setOnClickListener(this);
        this.edit_mode_btn3 = this.findViewById(R.id.edit_mode_btn3);
        this.edit_mode_btn3.setOnClickListener(this);
        msg_ListView = this.findViewById(R.id.msg_ListView);
        msg_ListView.setOnScrollListener(this);
        // The footer holds a loading spinner, animated through Glide and kept hidden. It sits
        // after every row, which onItemClick guards against.
        footView = inflater.inflate(R.layout.layout_trans_footer, null);
        loading = footView.findViewById(R.id.loading);
        DrawableImageViewTarget target = new DrawableImageViewTarget(loading);
        Glide.with(MsgV2Activity.this).load(R.drawable.spin).into(target);
        loading.setVisibility(View.GONE);
        // Added before setList sets the adapter; older platform versions accept footers only
        // before setAdapter.
        msg_ListView.addFooterView(footView);
        setList(data);
        this.getMsgType();
    }

    /**
     * Posts push/list for one type code with the stored account key and the member's
     * createDatetime, then rebuilds msgList and re-filters it through refreshData. A code other
     * than 1 shows the server message. Any exception while parsing, such as a missing field or a
     * failed cast, shows the generic error. The progress dialog is dismissed on every path.
     */
    private void getMsgData(final String _typeCode){
        HashMap<String, Object> map = ScreenSnippets.showThenNewParams(progress_dialog);
        map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        map.put("typeCode", _typeCode);
        // Requires ExtendedDataHolder to hold memberData with a createDatetime entry before this
        // screen fetches.
        map.put("createDatetime", ((Map) ExtendedDataHolder.getInstance(this).getExtra("memberData",this)).get("createDatetime").toString());
        new RequestTask().execute("POST", "push/list", globalVariable.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try {
                    int code = (int) response.get("code");
                    if (code == 1) {
                        // A null data field prints as the text null. In that case msgList and the
                        // shown rows are left as they were.
                        if(response.get("data").toString().equals("null") == false) {
                            ArrayList<Map<String,Object>> array_data = (ArrayList<Map<String,Object>>) response.get("data");
                            // A fresh list, so rows of the previous type code do not survive the
                            // reload.
                            msgList = new ArrayList<>();
                            Map<String, Object> tempMap;
                            for (int i = DEFAULT_ZERO; i < array_data.size(); i++) {
                                tempMap = array_data.get(i);
                                String pushID = tempMap.get("pushID").toString();
                                // Drops rows whose pushID is in the local delete list.
                                // checkDelMsgByPushID parses the stored JSON again for each row,
                                // so the cost grows with rows times stored IDs.
                                if (checkDelMsgByPushID(pushID)) {
                                    continue;
                                }
                                msgList.add(tempMap);
                            }
                            refreshData(MsgV2Activity.this);
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(MsgV2Activity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(MsgV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(e);
                }
                // Runs after both the success and error branches; loginTimeOut dismisses the
                // dialog too.
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Posts push/type and installs the returned typeName and typeCode pairs as the shared picker
     * arrays, then loads messages for the type at choosedStatus. The picker button gets its
     * listener only on success, so the picker cannot open over the default arrays. On failure no
     * message list is fetched.
     */
    private void getMsgType(){
        HashMap<String, Object> map = ScreenSnippets.showThenNewParams(progress_dialog);
        new RequestTask().execute("POST", "push/type", globalVariable.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                // Dismissed first, on every outcome, since the success path goes on to
                // loadMsgData, whose handler dismisses the same dialog again.
                progress_dialog.dismiss();
                try
                {
                    int code = (int) response.get("code");
                    if (code == 1)
                    {
                        ArrayList<Map<String,Object>> array_data = (ArrayList<Map<String,Object>>) response.get("data");
                        // Both arrays are replaced at the response's size, so index i always pairs
                        // a name with its code. An empty data array leaves both empty, and the
                        // title lookup below then throws into the generic error.
                        setStatusArray(new String[array_data.size()]);
                        setStatusCodes(new String[array_data.size()]);
                        Map<String, Object> tempMap;
                        for(int i=0; i<array_data.size(); i++){
                            tempMap = array_data.get(i);
                            getStatusArray()[i] = tempMap.get("typeName").toString();
                            getStatusCodes()[i] = tempMap.get("typeCode").toString();
                        }
                        picker_btn.setOnClickListener(MsgV2Activity.this);
                        // With choosedStatus still 0 at start, the title shows the first server
                        // type and the fetch uses its code; showData then applies no filter
                        // because the index is 0.
                        title_textView.setText(getStatusArray()[choosedStatus]);
                        loadMsgData(MsgV2Activity.this, getStatusCodes()[choosedStatus]);
                    }
                    else
                    {
                        globalVariable.showSimpleErrorDialog(MsgV2Activity.this, response.get("message").toString());
                    }
                }
                catch (Exception e)
                {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
            }
            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.picker_btn){
            show();
        }
        else if(id == R.id.back_btn){
            finish();
        }
        else if(id == R.id.edit_btn){
            // Both lines test the current label before it changes, so the zone shows when the
            // label read 編輯 and the label then flips to 取消. Setting the text first would make the
            // visibility test read the new label.
            this.edit_mode_zone.setVisibility(ApplyFormHelper.textEquals(this.edit_btn, "編輯") ? View.VISIBLE : View.GONE);
            this.edit_btn.setText(ApplyFormHelper.textEquals(this.edit_btn, "編輯") ? "取消" : "編輯");
            this.isEditMode = !this.isEditMode;
            this.adapter.setEditMode(isEditMode);
            // Clears every shown row's check on both entering and leaving edit mode.
            setDataVlaue("isChecked", false);
            this.adapter.notifyDataSetChanged();
        }
        else if(id == R.id.edit_mode_btn1){
            if(this.data.size() == DEFAULT_ZERO){
                this.globalVariable.showSimpleErrorDialog(this, "已無訊息可已讀");
                return;
            }
            this.doAllReadAction();
            // The confirm dialog does not block, so every shown row is ticked at once, whether or
            // not the user goes on to confirm.
            setDataVlaue("isChecked", true);
            this.adapter.notifyDataSetChanged();
        }
        else if(id == R.id.edit_mode_btn2){
            if(this.data.size() == DEFAULT_ZERO){
                this.globalVariable.showSimpleErrorDialog(this, "已無訊息可刪除");
                return;
            }
            setDataVlaue("isChecked", true);
            this.adapter.notifyDataSetChanged();
            // Rows are ticked before the confirm dialog opens. The dialog's own handler gathers
            // IDs from all shown rows regardless of ticks.
            this.doAllDelAction();
        }
        else if(id == R.id.edit_mode_btn3) {
            //刪除本地
            ArrayList<String> _delPushIDList = new ArrayList<>();
            ArrayList<String> _delPushIDList_normal = new ArrayList<>();
            boolean _checked = false;
            String _pushID;
            HashMap<String, Object> datarow;
            String _groupPushId;
            // Splits checked rows by groupPushID. Rows with an empty one go to the server delete
            // list, the rest to the local delete list. String.valueOf turns a missing groupPushID
            // into the text null, so such rows count as group rows.
            for (int i = DEFAULT_ZERO; i < this.data.size(); i++) {
                datarow = (HashMap<String, Object>) data.get(i);
                // isChecked is a Boolean on every shown row because showData puts false on each
                // row it keeps.
                _checked = (Boolean) datarow.get("isChecked");
                _pushID = String.valueOf(datarow.get("pushID"));
                if (_checked) {
                    _groupPushId = String.valueOf(datarow.get("groupPushID"));
                    if("".equals(_groupPushId)){
                        _delPushIDList.add(_pushID);
                    }
                    else{
                        _delPushIDList_normal.add(_pushID);
                    }
                }
            }
            // This prompt is shown only when nothing was checked.
            if(_delPushIDList.size() == DEFAULT_ZERO && _delPushIDList_normal.size() == DEFAULT_ZERO){
                this.globalVariable.showSimpleErrorDialog(this, "請至少勾選一筆訊息");
                return;
            }
            // Final references captured by the anonymous listener below.
            final ArrayList<String> _delPushIDList_for_del = _delPushIDList;
            final ArrayList<String> _delPushIDList_normal_for_del = _delPushIDList_normal;
            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            LayoutInflater layoutInflater = this.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.msg_textView);
            msg_textView.setText("是否刪除");
            LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
            LinearLayout close_btn = (LinearLayout) view.findViewById(R.id.close_btn);
            TextView close_textView = (TextView) view.findViewById(R.id.close_textView);
            TextView ok_textView = (TextView) view.findViewById(R.id.ok_textView);
            ok_textView.setText(this.getResources().getString(R.string.app_declare_agree_title));
            close_textView.setText(this.getResources().getString(R.string.dialog_btn_cancel));
            close_btn.setVisibility(View.VISIBLE);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is deleted unless the user confirms; cancel only closes the dialog.
                    alertDialog.dismiss();
                    deleteMsgList(_delPushIDList_for_del, _delPushIDList_normal_for_del);
                }
            });
            close_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Asks for confirmation before markAllRead. Cancelling leaves read state untouched, though the
     * caller has already ticked every row.
     */
    public void doAllReadAction(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);
        TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.msg_textView);
        msg_textView.setText("是否要全部已讀");
        LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout) view.findViewById(R.id.close_btn);
        TextView close_textView = (TextView) view.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView) view.findViewById(R.id.ok_textView);
        ok_textView.setText(this.getResources().getString(R.string.app_declare_agree_title));
        close_textView.setText(this.getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                markAllRead(MsgV2Activity.this);
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * On confirmation, collects the ID of every shown row, not just ticked ones, and hands them to
     * deleteMsgList. They are split the same way as the selection delete: empty groupPushID to the
     * server list, others to the local list.
     */
    public void doAllDelAction(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);
        TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.msg_textView);
        msg_textView.setText("是否要全部刪除");
        LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout) view.findViewById(R.id.close_btn);
        TextView close_textView = (TextView) view.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView) view.findViewById(R.id.ok_textView);
        ok_textView.setText(this.getResources().getString(R.string.app_declare_agree_title));
        close_textView.setText(this.getResources().getString(R.string.dialog_btn_cancel));
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                //刪除本地
                ArrayList<String> _delPushIDList = new ArrayList<>();
                ArrayList<String> _delPushIDList_normal = new ArrayList<>();
                String _pushID;
                HashMap<String, Object> datarow;
                String _groupPushId;
                for(int i=DEFAULT_ZERO; i<data.size(); i++){
                    datarow = (HashMap<String, Object>) data.get(i);
                    _pushID = datarow.get("pushID").toString();
                    _groupPushId = String.valueOf(datarow.get("groupPushID"));
                    if("".equals(_groupPushId)){
                        _delPushIDList.add(_pushID);
                    }
                    else{
                        _delPushIDList_normal.add(_pushID);
                    }
                }
                deleteMsgList(_delPushIDList, _delPushIDList_normal);
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Opens a wheel picker over the current status_array with the current index preselected. OK
     * only re-filters the already loaded msgList through refreshData and sends no request, so a
     * pick shows only those rows of the last fetch whose typeCode matches.
     */
    public void show(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_trans_dialog);
        TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        ok_btn.setText(this.getText(R.string.dialog_btn_ok));
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupPicker(status_array.length, 1, picker, 0);
        picker.setValue(this.choosedStatus);
        picker.setDisplayedValues(status_array);
        picker.setWrapSelectorWheel(true);
        picker.setOnValueChangedListener(this);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker value is used directly as the index into both shared arrays.
                choosedStatus = picker.getValue();
                title_textView.setText(getStatusArray()[choosedStatus]);
                refreshData(MsgV2Activity.this);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            absListView.getLastVisiblePosition();
            absListView.getCount();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    /**
     * Binds a new adapter to the given list and routes row taps. Read rows and rows with an empty
     * groupPushID go through markRead, which opens the detail only after the server accepts the
     * read update. Unread group rows are recorded in the local read list, marked read in memory
     * and opened at once, with no server call.
     */
    public void setList(ArrayList data_src) {
        adapter = new MsgV2Adapter(MsgV2Activity.this, data_src);
        msg_ListView.setAdapter(adapter);
        msg_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item index i is used on data directly. The footer sits after every row, so
                // tapping it gives i == data.size() and is ignored.
                if (i >= data.size()) {
                    return;
                }
                HashMap<String, Object> datarow = (HashMap<String, Object>) data.get(i);
                String _pushId = String.valueOf(datarow.get("pushID"));
                String _groupPushId = String.valueOf(datarow.get("groupPushID"));
                // readStatus is compared as text, so a numeric 1 and the string 1 both count as
                // read.
                if(String.valueOf(datarow.get("readStatus")).equals("1") || _groupPushId.equals("")){
                    //直接開啟
                    markRead(MsgV2Activity.this, datarow.get("pushID").toString());
                }
                else{
                    saveGroupMsg( _pushId, _groupPushId);
                    HashMap<String, Object> _tempMap;
                    //目前在msgList裡面更新已讀訊息
                    for (int _i=DEFAULT_ZERO; _i<msgList.size(); _i++) {
                        _tempMap = (HashMap<String, Object>) msgList.get(_i);
                        if(ScreenSnippets.textEquals(_tempMap, "pushID", _pushId)){
                            datarow.put("readStatus", "1");
                        }
                    }
                    //目前顯示的資料更新已讀訊息
                    for (int _i=DEFAULT_ZERO; _i<data.size(); _i++) {
                        _tempMap = (HashMap<String, Object>) data.get(_i);
                        if(ScreenSnippets.textEquals(_tempMap, "pushID", _pushId)){
                            datarow.put("readStatus", "1");
                        }
                    }
                    // Redraws before leaving, so the row shows as read when the user comes back.
                    adapter.notifyDataSetChanged();
                    openDetail(MsgV2Activity.this, _pushId);
                }
            }
        });
    }

    /**
     * Derives both preference keys from VerificationUtil.doSha256UpperCase of the stored account
     * key, so different accounts on one device keep separate lists. Any exception leaves the
     * default keys. It runs from declare before the first fetch, because checkDelMsgByPushID reads
     * with delTAG.
     */
    public void setTAG() {
        try {
            String hashedKey = VerificationUtil.doSha256UpperCase(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            delTAG = "MsgActivity-Del-" + hashedKey;
            readTAG = "MsgActivity-Read-" + hashedKey;
        }
        catch (Exception e){
            Log.getStackTraceString(e);
        }
    }

    /**
     * Appends one pushID to the JSON document stored under delTAG, shaped as an object with an
     * items array of pushID objects, and writes the whole document back. A stored value of length
     * 0 or 1 counts as empty and is replaced by a new document. The same ID can be appended more
     * than once. A stored value that fails to parse leaves the preference unchanged.
     */
    public void saveDeleteMsg(String _pushId){
        JSONObject value;
        String _tepmData = globalVariable.getStringPreference(delTAG, this);
        try {
            if(_tepmData!=null && _tepmData.length() > 1){
                value = new JSONObject(_tepmData);
                JSONArray item_arr = value.getJSONArray("items");
                JSONObject item = new JSONObject();
                item.put("pushID", _pushId);
                item_arr.put(item);
                globalVariable.savePreference(delTAG, value.toString(), this);
            }
            else{
                JSONArray item_arr = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("pushID", _pushId);
                item_arr.put(item);
                JSONObject _data = new JSONObject();
                _data.put("items", item_arr);
                globalVariable.savePreference(delTAG, _data.toString(), this);
            }
        }
        catch (Exception e){
            Log.getStackTraceString(e);
        }
    }

    /**
     * Uses the same storage pattern as saveDeleteMsg, under readTAG, with each item holding pushID
     * and groupPushID. Rows with an empty groupPushID are not recorded.
     */
    public void saveGroupMsg(String _pushId, String _groupPushId){
        if(_groupPushId.equals("")){
            return;
        }
        JSONObject value;
        String _tepmData = globalVariable.getStringPreference(readTAG, this);
        try {
            if(_tepmData!=null && _tepmData.length() > 1){
                value = new JSONObject(_tepmData);
                JSONArray item_arr = value.getJSONArray("items");
                JSONObject item = new JSONObject();
                item.put("pushID", _pushId);
                item.put("groupPushID", _groupPushId);
                item_arr.put(item);
                globalVariable.savePreference(readTAG, value.toString(), this);
            }
            else{
                JSONArray item_arr = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("pushID", _pushId);
                item.put("groupPushID", _groupPushId);
                item_arr.put(item);
                JSONObject _data = new JSONObject();
                _data.put("items", item_arr);
                globalVariable.savePreference(readTAG, _data.toString(), this);
            }
        }
        catch (Exception e){
            Log.getStackTraceString(e);
        }
    }

    /**
     * Searches the stored delete list linearly for an exact pushID match. A missing list, one of
     * length 0 or 1, or one that fails to parse all give false, so the row is kept.
     */
    public Boolean checkDelMsgByPushID(String _pushId){
        try {
            String _tepmData = globalVariable.getStringPreference(delTAG, this);
            if (_tepmData != null && _tepmData.length() > 1) {
                JSONObject value = new JSONObject(_tepmData);
                JSONArray item_arr = value.getJSONArray("items");
                Boolean match = false;
                JSONObject item;
                for (int i = 0; i < item_arr.length(); i++) {
                    item = item_arr.getJSONObject(i);
                    if (_pushId.equals(item.getString("pushID"))) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    return true;
                }
                return false;
            }
        }
        catch (Exception e){
            Log.getStackTraceString(e);
        }
        return false;
    }

    /**
     * Posts push/updateReadStatus for one ID. On success it sets readStatus to 1 on every matching
     * row in msgList and data, redraws, and opens the detail. A failed response shows the server
     * message and opens nothing.
     */
    private void updateReadStatus(final String _pushID){
        progress_dialog.show();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pushID", _pushID);
        new RequestTask().execute("POST", "push/updateReadStatus", globalVariable.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try
                {
                    int code = (int) response.get("code");
                    if (code == 1)
                    {
                        Map<String, Object> _tempMap;
                        for (int _i=DEFAULT_ZERO; _i<msgList.size(); _i++) {
                            _tempMap = msgList.get(_i);
                            if(_pushID.equals(_tempMap.get("pushID").toString())){
                                _tempMap.put("readStatus", "1");
                            }
                        }
                        //目前顯示的資料更新已讀訊息
                        for (int _i=DEFAULT_ZERO; _i<data.size(); _i++) {
                            _tempMap = (Map<String, Object>) data.get(_i);
                            if(_pushID.equals(_tempMap.get("pushID").toString())){
                                _tempMap.put("readStatus", "1");
                            }
                        }
                        adapter.notifyDataSetChanged();
                        openDetail(MsgV2Activity.this, _pushID);
                    }
                    else
                    {
                        globalVariable.showSimpleErrorDialog(MsgV2Activity.this, response.get("message").toString());
                    }
                }
                catch (Exception e)
                {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Marks every shown row read and records its group ID locally before the request goes out, so
     * the list looks read even if the server call fails. The request carries the account key and
     * the type code of the current filter, and success reloads that type from the server.
     */
    private void updateAllReadStatus(){
        HashMap<String, Object> datarow;
        for(int i=DEFAULT_ZERO; i<data.size(); i++) {
            datarow = (HashMap<String, Object>) data.get(i);
            String _pushId = String.valueOf(datarow.get("pushID"));
            String _groupPushId = String.valueOf(datarow.get("groupPushID"));
            datarow.put("readStatus", "1");
            this.saveGroupMsg( _pushId, _groupPushId);
            this.adapter.notifyDataSetChanged();
        }
        HashMap<String, Object> map = ScreenSnippets.showThenNewParams(progress_dialog);
        map.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        // statusCodes is read directly here while other paths use getStatusCodes; both give the
        // same shared array.
        ScreenSnippets.putThenNewRequest(map, "typeCode", statusCodes[this.choosedStatus]).execute("POST", "push/updateAllReadStatus", globalVariable.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try
                {
                    int code = (int) response.get("code");
                    if (code == 1)
                    {
                        loadMsgData(MsgV2Activity.this, getStatusCodes()[choosedStatus]);
                    }
                    else
                    {
                        globalVariable.showSimpleErrorDialog(MsgV2Activity.this, response.get("message").toString());
                    }
                }
                catch (Exception e)
                {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Local deletes happen first: each ID in the second list is appended to the delete list, then
     * push/list is fetched for the type at index 0 so those rows drop out. IDs in the first list
     * are then posted to push/deleteList, and success triggers another reload for index 0. With
     * both lists non-empty, two list fetches are started.
     */
    private void deleteMsgList(ArrayList<String> _delPushIDList, ArrayList<String> _delPushIDList_normal){
        //都先刪除本地
        if(_delPushIDList_normal.size() != DEFAULT_ZERO){
            String _delPushID;
            for(int i=DEFAULT_ZERO; i<_delPushIDList_normal.size(); i++) {
                _delPushID = _delPushIDList_normal.get(i);
                saveDeleteMsg( _delPushID);
            }
            this.getMsgData(statusCodes[DEFAULT_ZERO]);
        }
        // Nothing goes to the server when the first list is empty.
        if(_delPushIDList.size() == DEFAULT_ZERO){
            return;
        }
        progress_dialog.show();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pushIDList", _delPushIDList);
        new RequestTask().execute("POST", "push/deleteList", globalVariable.getStringPreference("access_token", this), map, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try
                {
                    int code = (int) response.get("code");
                    if (code == 1)
                    {
                        // Reloads with the code at index 0, not the chosen one; showData still
                        // filters the result by choosedStatus.
                        loadMsgData(MsgV2Activity.this, getStatusCodes()[DEFAULT_ZERO]);
                    }
                    else
                    {
                        globalVariable.showSimpleErrorDialog(MsgV2Activity.this, response.get("message").toString());
                    }
                }
                catch (Exception e)
                {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MsgV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * These static methods forward to the private instance methods, taking the activity
     * explicitly; the anonymous handlers above call them with MsgV2Activity.this.
     */
    public static void markAllRead(MsgV2Activity activity){
        activity.updateAllReadStatus();
    }

    public static void markRead(MsgV2Activity activity, final String _pushID){
        activity.updateReadStatus(_pushID);
    }

    public static void openDetail(MsgV2Activity activity, final String _pushID){
        activity.toDetail(_pushID);
    }

    public static void refreshData(MsgV2Activity activity){
        activity.showData();
    }

    public static void loadMsgData(MsgV2Activity activity, final String _typeCode){
        activity.getMsgData(_typeCode);
    }

    public static void deleteMsgsFor(final MsgV2Activity activity, final ArrayList<String> delPushIDlist, final ArrayList<String> delPushIDlist_normal){
        activity.deleteMsgList(delPushIDlist, delPushIDlist_normal);
    }

    /**
     * The status getters and setters work on static fields, so a new instance of this screen
     * starts with whatever arrays the last getMsgType installed.
     */
    public static String[] getStatusArray() {
        return status_array;
    }

    public static void setStatusArray(String[] status_array) {
        MsgV2Activity.status_array = status_array;
    }

    public static String[] getStatusCodes() {
        return statusCodes;
    }

    public static void setStatusCodes(String[] statusCodes) {
        MsgV2Activity.statusCodes = statusCodes;
    }

    /**
     * Sets one key on every row in data only; rows of msgList hidden by the filter keep their old
     * value.
     */
    public void setDataVlaue(final String _key, final Object _value) {
        HashMap<String, Object> datarow;
        for (int _i=DEFAULT_ZERO; _i<data.size(); _i++) {
            datarow = (HashMap<String, Object>) data.get(_i);
            datarow.put(_key, _value);
        }
    }

    /**
     * Opens the first msgList row whose pushID matches. An ID starting with "g" also matches a row
     * whose groupPushID equals the ID with every "g" removed. Only this screen is left in
     * activityStackX when the detail opens.
     */
    private void toDetail(final String _pushID){
        HashMap<String, Object> _tempMap;
        for (int _i=DEFAULT_ZERO; _i<msgList.size(); _i++) {
            _tempMap = (HashMap<String, Object>) msgList.get(_i);
            boolean isSameGroup = false;
            if(_pushID.startsWith("g")){
                isSameGroup = _tempMap.get("groupPushID").toString().equals(_pushID.replace("g", ""));
            }
            if(ScreenSnippets.textEquals(_tempMap, "pushID", _pushID) || isSameGroup){
                Intent it = new Intent(this, MsgDetailV2Activity.class);
                // Every key of the matching row is passed to the detail screen as an extra under
                // the same name.
                Set<String> ks = _tempMap.keySet();
                for(String key : ks){
                    ScreenSnippets.putExtraText(_tempMap, key, it, key);
                }
                // The src and apply launch extras are passed through unchanged when present.
                if(this.bundle != null && this.bundle.containsKey("src")) {
                    it.putExtra("src", this.bundle.getString("src"));
                }
                if(this.bundle != null && this.bundle.containsKey("apply")) {
                    it.putExtra("apply", this.bundle.getString("apply"));
                }
                this.globalVariable.activityStackX.clear();
                this.globalVariable.activityStackX.add(this);
                startActivity(it);
                // Stops at the first match, so at most one detail screen starts per call.
                break;
            }
        }
    }

    /**
     * Rebuilds data from msgList. Every row gets isChecked false, and when choosedStatus is not 0,
     * only rows whose typeCode equals statusCodes[choosedStatus] are kept. For example, with
     * choosedStatus 2 a row is shown only if its typeCode matches the code at index 2.
     */
    private void showData() {
        this.data.clear();
        HashMap<String, Object> datarow = null;
        for (Object row: msgList) {
            datarow = (HashMap<String, Object>) row;
            datarow.put("isChecked", false);
            if(this.choosedStatus != 0) {
                if (ScreenSnippets.textEquals(datarow, "typeCode", statusCodes[this.choosedStatus]) == false) {
                    continue;
                }
            }
            this.data.add(row);
        }
        adapter.notifyDataSetChanged();
        // A pid launch extra opens its message after the first refresh. Removing it keeps later
        // refreshes, such as after a picker change, from opening it again.
        if(this.bundle != null && this.bundle.containsKey("pid")) {
            this.toDetail(this.bundle.getString("pid"));
            this.bundle.remove("pid");
        }
    }
}
