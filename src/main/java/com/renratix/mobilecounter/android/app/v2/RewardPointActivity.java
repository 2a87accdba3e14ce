/*
 * Shows the reward points screen: silver and gold point totals, a tabbed list of silver or gold
 * tasks, and the electricity number bound for gold tasks. Each onResume posts to the main-area
 * endpoint and rebuilds the AMI number list from ExtendedDataHolder. A successful reply goes
 * through setData, which stores the token, bind state and four lists in fields and renders the
 * active tab with setTaskData. Tapping a task row opens showTaskInfoDialog, whose confirm button
 * routes by task id to other activities, to follow-up requests (save-power query, daily game) or
 * to alert dialogs. Launch extras with a "type" key switch to the gold tab, are acted on once and
 * are then cleared.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireV3Activity;
import com.renratix.mobilecounter.android.app.v3.RewardPointGame3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import android.support.v4.media.ScreenSnippets;

/**
 * Acts as the click listener for every view registered in declare(); onClick dispatches on the
 * view id.
 */
public class RewardPointActivity extends BasicActivity implements OnClickListener {
    private final static String TAG = RewardPointActivity.class.getSimpleName();
    /**
     * 0 while the silver tab is active and 1 for gold. Only the tab cases in onClick change it,
     * and setData reads it so that a refresh redraws the tab the user was on.
     */
    public int tabType = 0;

    public ImageView back_btn;
    public ImageView codeShare_btn;
    public ImageView point_btn;
    public TextView goldPoint_textView;
    public TextView silverPoint_textView;
    public LinearLayout task_zone;
    public LinearLayout gold_zone;
    public LinearLayout gold_zone1;
    public LinearLayout gold_zone2;
    public LinearLayout point_zone2;
    public ImageView info_btn;

    public FrameLayout tab_btn1;
    public FrameLayout tab_btn2;

    public TextView tab_textView1;
    public TextView tab_textView2;
    public ImageView tab_icon1;
    public ImageView tab_icon2;

    /**
     * Filled from the main-area reply and null until the first successful reply; setTaskData and
     * the point_btn case both check for null before using these lists.
     */
    public ArrayList<Map<String, Object>> silverTaskList;
    public ArrayList<Map<String, Object>> goldTaskList;
    public ArrayList<Map<String, Object>> silverPointList;
    public ArrayList<Map<String, Object>> goldPointList;
    /**
     * Passed unchanged to the picker adapter in show(); nothing in this class changes it from 0.
     */
    public int choosedStatus = 0;
    /**
     * All numbers from ExtendedDataHolder's "electricList" extra, reloaded in declare and
     * setPickerData; when it is empty, show() offers only the add-number prompt.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Backing list given to the adapter of whichever picker dialog is open. Both pickers and their
     * search buttons clear and refill this one list in place, then call notifyDataSetChanged.
     */
    public ArrayList dataList = new ArrayList();
    /**
     * Parallel arrays of display titles and electricity numbers for amiElectricList. setPickerData
     * reallocates both to that list's length before filling them, and showAmiCustDialog writes
     * into them at the same indexes.
     */
    private String[] status_array = {""};
    private String[] statusCodes = {""};

    /**
     * Subset of electricList whose "ami" is "true" and whose verifiedLevel is "1" or "9", rebuilt
     * on every setPickerData call.
     */
    public ArrayList amiElectricList = new ArrayList();
    /**
     * Launch extras, null when the activity was started without any. A "type" entry is a one-time
     * request that setTaskData acts on and then clears.
     */
    public Bundle bundle;
    public TextView title_textView;
    /**
     * Last successful main-area data map, assigned inside the applyMainData call in getMainData.
     */
    public Map<String, Object> mainDataMap;
    /**
     * Token from the main-area reply, forwarded to the task, bind and unbind screens and sent in
     * the save-power query.
     */
    public String tppipToken = "";
    /**
     * An empty string means no number is bound. Every gold-task path checks this first and shows
     * the bind alert instead of going on.
     */
    public String bindElectricNumber = "";
    public String bindPeriod = "";
    public TextView custNo_textView;
    public LinearLayout add_btn;
    public LinearLayout cancel_btn;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    /**
     * From the main-area reply; task 1002 refuses to start unless it is true.
     */
    public boolean ami;
    /**
     * Static entry point that forwards to the private setData; getMainData's reply callback
     * applies the data through it.
     */
    public static void applyMainData(RewardPointActivity reward_point, Map<String, Object> map) {
        reward_point.setData(map);
    }private void getMainData(){
        HashMap<String, Object> main_map = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask getTask = new RequestTask();
        getTask.execute("POST", "member/tppip/mainArea", globalVariable.getStringPreference("access_token", this), main_map, getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> return_data) {
                progress_dialog.dismiss();
            }
            public void onPostExecute(Map<String, Object> return_data) {
                try{
                    if((Integer) return_data.get("code") == 1) {
                        RewardPointActivity.applyMainData(RewardPointActivity.this, mainDataMap = (Map<String, Object>) return_data.get("data"));
                    }else{
                        globalVariable.showSimpleErrorDialog(RewardPointActivity.this, return_data.get("message").toString());
                    }
                }catch (Exception ex){
                    globalVariable.showSimpleErrorDialog(RewardPointActivity.this , getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(ex);
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Copies the reply into fields and refreshes the header. Every key read with toString or a
     * cast must be present: a null value throws into getMainData's catch and leaves the later
     * steps undone. Exactly one of gold_zone1 and gold_zone2 is visible. gold_zone1 shows when
     * bindElectricNumber is empty; otherwise gold_zone2 shows, with the number in custNo_textView.
     */
    private void setData(Map<String, Object> map) {
        tppipToken = map.get("tppipToken").toString();
        ami = (boolean) map.get("ami");
        ScreenSnippets.setTextFromMap(map, "silverPoint", silverPoint_textView);
        goldPoint_textView.setText(map.get("goldPoint").toString());
        silverTaskList = (ArrayList<Map<String,Object>>) map.get("silverTaskList");
        goldTaskList = (ArrayList<Map<String,Object>>) map.get("goldTaskList");
        silverPointList = (ArrayList<Map<String,Object>>) map.get("silverPointList");
        goldPointList = (ArrayList<Map<String,Object>>) map.get("goldPointList");
        bindElectricNumber = map.get("bindElectricNumber").toString();
        bindPeriod = map.get("bindPeriod").toString();
        gold_zone1.setVisibility(bindElectricNumber.equals("")?View.VISIBLE:View.GONE);
        gold_zone2.setVisibility(!bindElectricNumber.equals("")?View.VISIBLE:View.GONE);
        custNo_textView.setText(bindElectricNumber);

        // A launch "type" forces the gold tab. performClick runs onClick's tab_btn2 case, which
        // restyles the tabs and calls setTaskData with the gold list, and setTaskData then acts on
        // the type. Without a type, the tab in tabType is redrawn.
        if(bundle!=null&&bundle.containsKey("type")){
            tab_btn2.performClick();
        }
        else{
            if(tabType==0){
                setTaskData(silverTaskList,false);
            }else{
                setTaskData(goldTaskList,true);
            }
        }
    }
    /**
     * Rebuilds task_zone with one inflated row per task, then acts on any launch "type". A null
     * list returns before any view is touched, so the previous rows stay. The gold header zone is
     * shown only for the gold list. Each task map needs "id" and "title", "rewardPoint" as an
     * Integer, and "overdue" and "complete" as Booleans; the casts and toString calls throw
     * otherwise.
     */
    private void setTaskData(ArrayList<Map<String, Object>> taskList,boolean gold){
        if(taskList==null){
            return;
        }
        gold_zone.setVisibility(gold?View.VISIBLE:View.GONE);
        // Clearing first stops rows from piling up, because this runs on every refresh and every
        // tab switch.
        task_zone.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for(int i=0 ; i<taskList.size() ; i++){

            View view = inflater.inflate(R.layout.layout_point_task_item, null);
            final Map task = taskList.get(i);
            LinearLayout root_layout = (LinearLayout) view.findViewById(R.id.root1_layout);
            root_layout.setBackgroundResource(gold?R.drawable.point_gold_item_bg:R.drawable.point_sliver_item_bg);
            ImageView type_imageView = (ImageView) view.findViewById(R.id.type_imageView);
            String id = task.get("id").toString();
            String title = task.get("title").toString();
            String type = task.get("id").toString();
            // The icon is chosen by a drawable name built from the task id; getIdentifier returns
            // 0 when no drawable has that name.
            type_imageView.setImageResource(getResources().getIdentifier(ScreenSnippets.concat("point_baby_",id), "drawable", getPackageName()));

            TextView title_textView = (TextView) view.findViewById(R.id.title_textView);
            TextView content_textView = (TextView) view.findViewById(R.id.content_textView);
            RelativeLayout point_zone = (RelativeLayout) view.findViewById(R.id.point_zone);
            TextView point_textView = (TextView) view.findViewById(R.id.point_textView);
            ImageView point_imageView = (ImageView) view.findViewById(R.id.point_imageView);

            point_imageView.setImageResource(gold?R.drawable.icon_gold_point:R.drawable.icon_silver_point);

            Button go_btn = (Button) view.findViewById(R.id.go_btn);
            // The tag lets the launch-type code below find a row's button by task id with
            // findViewWithTag.
            go_btn.setTag(""+id);

            go_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id = ""+task.get("id");
                    // Task 2001 first fetches the daily game, so its dialog can show game-specific
                    // reward text and later start the right game. Every other id opens the info
                    // dialog with null data.
                    if("2001".equals(id)){
                        enterDailyGame(RewardPointActivity.this,task);
                    }else{
                        showTaskInfo(RewardPointActivity.this,task,null);
                    }

                }
            });

            title_textView.setText(""+task.get("title"));
            content_textView.setText(""+task.get("subTitle"));
            int point = (int) task.get("rewardPoint");
            // Exactly one of the subtitle and the point badge shows. A reward of 0 shows the
            // subtitle; any other value hides it and shows the badge, so rewardPoint 30 gives the
            // prefix followed by 30.
            content_textView.setVisibility(point==0?View.VISIBLE:View.GONE);
            point_zone.setVisibility(point==0?View.GONE:View.VISIBLE);
            point_textView.setText("獎勵 "+point);

            View marked_View = view.findViewById(R.id.marked_View);
            ImageView marked_ImageView = (ImageView) view.findViewById(R.id.marked_ImageView);
            boolean ended = (boolean) task.get("overdue");
            boolean finished = (boolean) task.get("complete");
            // Rows that are overdue or complete get the overlay. The second setImageResource
            // replaces the first, so the image is the ended one when overdue and the finished one
            // otherwise.
            marked_View.setVisibility(ended||finished?View.VISIBLE:View.GONE);
            marked_ImageView.setImageResource(R.drawable.point_baby_ended);
            marked_ImageView.setImageResource(!ended?R.drawable.point_baby_finished:R.drawable.point_baby_ended);
            marked_ImageView.setVisibility(ended||finished?View.VISIBLE:View.GONE);
            task_zone.addView(view);

            // Removing the listener makes ended and finished rows do nothing when tapped, and also
            // when the launch-type code below clicks them.
            if(ended||finished){
                go_btn.setOnClickListener(null);
            }
        }
        // Launch type 1001 clicks the button tagged 1002. That runs the row's listener and opens
        // the info dialog for task 1002, unless the row is ended or finished and its listener was
        // removed.
        if(bundle!=null&&bundle.containsKey("type")&&"1001".equals(bundle.getString("type"))){
            Button btn = (Button) task_zone.findViewWithTag("1002");
            btn.performClick();
        }
        else if(bundle!=null&&bundle.containsKey("type")&&"1002".equals(bundle.getString("type"))){
            if(bindElectricNumber.equals("")){
                showTaskBindAlertDialog();
                return;
            }
            // This local bundle shadows the field, so only the final line of the method clears the
            // launch extras.
            Bundle bundle = new Bundle();
            bundle.putString("tppipToken", tppipToken);
            bundle.putString("bindElectricNumber", bindElectricNumber);
            bundle.putString("bindPeriod", bindPeriod);
            Intent intent = new Intent(RewardPointActivity.this, RewardPointGoldTask2Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(bundle!=null&&bundle.containsKey("type")&&"1003".equals(bundle.getString("type"))){
            if(bindElectricNumber.equals("")){
                showTaskBindAlertDialog();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("tppipToken", tppipToken);
            bundle.putString("bindElectricNumber", bindElectricNumber);
            bundle.putString("bindPeriod", bindPeriod);
            Intent intent = new Intent(RewardPointActivity.this, RewardPointGoldTask2Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(bundle!=null&&bundle.containsKey("type")&&"1004".equals(bundle.getString("type"))){
            if(bindElectricNumber.equals("")){
                showTaskBindAlertDialog();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("tppipToken", tppipToken);
            bundle.putString("bindElectricNumber", bindElectricNumber);
            bundle.putString("bindPeriod", bindPeriod);
            Intent intent = new Intent(RewardPointActivity.this, RewardPointGoldTask2Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(bundle!=null&&bundle.containsKey("type")&&"1011".equals(bundle.getString("type"))){

            if(bindElectricNumber.equals("")){
                showTaskBindAlertDialog();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("tppipToken", tppipToken);
            bundle.putString("bindElectricNumber", bindElectricNumber);
            bundle.putString("bindPeriod", bindPeriod);
            Intent intent = new Intent(RewardPointActivity.this, RewardPointGoldTask1Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else{
            // Any other type, or no type at all, returns without clearing the extras.
            return;
        }
        // Clearing the launch extras makes the type a one-time action: later refreshes and tab
        // switches take setData's tabType path and reach the final else here.
        this.bundle.clear();
    }
    /**
     * Static entry point that forwards to showTaskInfoDialog. data is the daily game map for task
     * 2001 and null for every other task.
     */
    public static void showTaskInfo(RewardPointActivity reward_point,Map task,Map data) {
        reward_point.showTaskInfoDialog(task,data);
    }
    /**
     * Builds a non-cancelable info dialog from the task map and wires its confirm button to the
     * task's action. The dialog is shown before its content exists; the title view comes from
     * ScreenSnippets.setDialogContentThenFind with the inflated dialog_view, and the other views
     * are found in dialog_view. Values are read by string concatenation, so a missing key shows as
     * the text null instead of throwing.
     */
    private void showTaskInfoDialog(final Map<String, Object> task,final Map<String, Object> data) {

        final AlertDialog taskDialog = new AlertDialog.Builder(this,R.style.errorDialog_v2).create();
        taskDialog.setCancelable(false);
        taskDialog.show();
        View dialog_view = getLayoutInflater().inflate(R.layout.layout_point_task_info_dialog, null);
        TextView title1_textView = (TextView) ScreenSnippets.setDialogContentThenFind(taskDialog, dialog_view, R.id.title1_textView);
        TextView shortDesc_textView = (TextView) dialog_view.findViewById(R.id.shortDesc_textView);


        TextView title2_textView = (TextView) dialog_view.findViewById(R.id.title2_textView);
        TextView rewardDesc_textView = (TextView) dialog_view.findViewById(R.id.rewardDesc_textView);

        final String id = task.get("id")+"";
        final String title = task.get("title")+"";
        String shortDesc = task.get("shortDesc")+"";
        String rewardDesc = task.get("rewardDesc")+"";
        title1_textView.setText(""+title);
        shortDesc_textView.setText(shortDesc);

        String key = "用電戶名本人";
        // When the short description contains this phrase, a red ForegroundColorSpan is set at the
        // phrase's index and the spanned text replaces the plain text. With no match, indexOf
        // returns -1 and the plain text stays.
        int index = shortDesc.indexOf(key);
        if(index!=-1){
            SpannableStringBuilder ssb = ScreenSnippets.newSpannableBuilder(shortDesc);
            ScreenSnippets.setSpanThenCopy(index,key.length(), ssb, new ForegroundColorSpan(Color.RED),index,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,ssb);
            shortDesc_textView.setText(ssb);
        }

        title2_textView.setText("獎勵內容");
        rewardDesc_textView.setText(""+task.get("rewardDesc"));

        // For a daily game whose gameType is not lba, the reward text is replaced with a fixed
        // three-line list. rewardDesc is reassigned too, so the visibility check below sees the
        // new text.
        if(data!=null&&!ScreenSnippets.textEquals(data, "gameType", "lba")){
            String text = "(1) 力力圖片，可獲得銀點10點\n" +
                    "(2) 電寶圖片，可獲得銀點30點\n" +
                    "(3) 電寶＋力力圖片，可獲得銀點50點";
            rewardDesc_textView.setText(text);
            rewardDesc = text;
        }

        // The reward heading and text hide only when the description is exactly empty; a missing
        // rewardDesc becomes the text null and stays visible.
        title2_textView.setVisibility(rewardDesc.equals("")?View.GONE:View.VISIBLE);
        rewardDesc_textView.setVisibility(rewardDesc.equals("")?View.GONE:View.VISIBLE);
        FrameLayout send_btn = (FrameLayout) dialog_view.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first on every path, including the alert paths. An id with no
                // matching branch does nothing more.
                taskDialog.dismiss();
                // Task 1001 needs a bound number and then queries save-power data; that reply
                // decides whether the first gold task opens.
                if("1001".equals(id)){
                    if(bindElectricNumber.equals("")){
                        showTaskBindAlertDialog();
                        return;
                    }
                    loadSavepowerData(RewardPointActivity.this);
                }
                else if("1002".equals(id)){
                    // Task 1002 needs a bound number and then an AMI account, checked in that
                    // order, before the second gold task screen opens.
                    if(bindElectricNumber.equals("")){
                        showTaskBindAlertDialog();
                        return;
                    }

                    if(!ami){
                        showTaskAmiAlertDialog();
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("tppipToken", tppipToken);
                    bundle.putString("bindElectricNumber", bindElectricNumber);
                    bundle.putString("bindPeriod", bindPeriod);
                    Intent intent = new Intent(RewardPointActivity.this, RewardPointGoldTask2Activity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else if("2002".equals(id)){
                    startActivity(new Intent(RewardPointActivity.this, MemberCodeShareActivity.class));
                }
                else if("2003".equals(id)){
                    startActivity(new Intent(RewardPointActivity.this, ENubmerListActivity.class));
                }
                else if("2004".equals(id)){
                    startActivity(new Intent(RewardPointActivity.this, QuestionnaireV3Activity.class).putExtra("type", "tppip"));
                }
                else if("2005".equals(id)){
                    showAmiCustDialog();
                }
                else if("2006".equals(id)){
                    // Tasks 2006 and 2007 open the task's link in WebActivity. With CLEAR_TOP and
                    // SINGLE_TOP, a WebActivity already in the task has the activities above it
                    // cleared and receives this intent itself.
                    startActivity(new Intent(RewardPointActivity.this, WebActivity.class).putExtra("type", "tppip").putExtra("id", id).putExtra("title", ""+task.get("title"))
                            .putExtra("url","" + task.get("link")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                else if("2007".equals(id)){
                    startActivity(new Intent(RewardPointActivity.this, WebActivity.class).putExtra("type", "tppip").putExtra("id", id).putExtra("title", ""+task.get("title"))
                            .putExtra("url","" + task.get("link")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                else if("2001".equals(id)){
                    // Task 2001 starts the game described by the map that getdailyGameEnter
                    // fetched.
                    applyGameData(RewardPointActivity.this,data);
                }
            }
        });
        LinearLayout close_btn = (LinearLayout) dialog_view.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                taskDialog.dismiss();
            }
        });
    }
    /**
     * Static entry point that forwards to getSavepowerData.
     */
    public static void loadSavepowerData(RewardPointActivity reward_point) {
        reward_point.getSavepowerData();
    }private void getSavepowerData(){
        final HashMap<String, Object> main_map = ScreenSnippets.showThenNewParams(progress_dialog);
        main_map.put("token", tppipToken);
        main_map.put("period", bindPeriod);
        ScreenSnippets.putThenNewRequest(main_map, "electricNumber", bindElectricNumber)
                .execute("POST", "member/tppip/savepower/query", globalVariable.getStringPreference("access_token", this), main_map, getApplicationContext(), new RequestTaskHandler() {
                public void loginTimeOut(Map<String, Object> return_data) {
                    progress_dialog.dismiss();
                }
                public void onPostExecute(final Map<String, Object> return_data) {
                    try{
                        if((Integer) return_data.get("code") == 1) {
                            Map data = (Map<String, Object>) return_data.get("data");
                            if(!"".equals(data.get("lastYearKwh").toString())){
                                openTask1(RewardPointActivity.this,data);
                            }else{
                                showTaskAmiAlertDialog("因尚無去年同期度數，無法參加本次任務。");
                            }
                        }else{
                            globalVariable.showSimpleErrorDialog(RewardPointActivity.this, return_data.get("message").toString());
                        }
                    }catch (Exception ex){
                        globalVariable.showSimpleErrorDialog(RewardPointActivity.this , getResources().getString(R.string.system_alert_dialog_error_title));
                        Log.getStackTraceString(ex);
                    }
                    progress_dialog.dismiss();
                }
            });
    }

    /**
     * Static entry point that forwards to toTask1.
     */
    public static void openTask1(RewardPointActivity reward_point,Map data) {
        reward_point.toTask1(data);
    }
    /**
     * Starts the first gold task screen with the token and bind details as strings. The save-power
     * map goes in a SerializableMap under "mapS", so it can be stored with putSerializable.
     */
    private void toTask1(Map main_data) {
        Objects.toString(main_data);
        Bundle bundle = new Bundle();
        bundle.putString("tppipToken", tppipToken);
        bundle.putString("bindElectricNumber", bindElectricNumber);
        bundle.putString("bindPeriod", bindPeriod);
        SerializableMap sm = new SerializableMap();
        sm.setMap(main_data);
        bundle.putSerializable("mapS", sm);
        Intent intent = new Intent(this, RewardPointGoldTask1Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }
    /**
     * Static entry point that forwards to getdailyGameEnter.
     */
    public static void enterDailyGame(RewardPointActivity reward_point,Map data) {
        reward_point.getdailyGameEnter(data);
    }private void getdailyGameEnter(final Map task){
        HashMap<String, Object> main_map = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask getTask = new RequestTask();
        getTask.execute("POST", "member/tppip/dailyGame/enter", globalVariable.getStringPreference("access_token", this), main_map, getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> return_data) {
                progress_dialog.dismiss();
            }
            public void onPostExecute(final Map<String, Object> return_data) {
                try{
                    if((Integer) return_data.get("code") == 1) {
                        final Map game = (Map<String, Object>) return_data.get("data");
                        RewardPointActivity.showTaskInfo(RewardPointActivity.this,task,game);
                    }else{
                        globalVariable.showSimpleErrorDialog(RewardPointActivity.this, return_data.get("message").toString());
                    }
                }catch (Exception ex){
                    globalVariable.showSimpleErrorDialog(RewardPointActivity.this , getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(ex);
                }
                progress_dialog.dismiss();
            }
        });
    }
    /**
     * Static entry point that forwards to setGameData.
     */
    public static void applyGameData(RewardPointActivity reward_point,Map data) {
        reward_point.setGameData(data);
    }
    /**
     * Chooses the game screen by gameType: lba starts Game3, rlt starts Game2 and mnp starts
     * Game1; any other value builds the bundle but starts nothing. Every entry of the game map is
     * copied as a string, and then the token and bind details overwrite any keys of the same name.
     * For example, {gameType: rlt, times: 2} starts Game2 with the strings "rlt" and "2", and a
     * null value becomes "null". A missing gameType throws in toString.
     */
    private void setGameData(final Map gameData) {
        String gameType = gameData.get("gameType").toString();
        Intent intent = null;
        if ("lba".equals(gameType)) {
            intent = new Intent(this, RewardPointGame3Activity.class);
        } else if ("rlt".equals(gameType)) {
            intent = new Intent(this, RewardPointGame2Activity.class);
        } else if ("mnp".equals(gameType)) {
            intent = new Intent(this, RewardPointGame1Activity.class);
        }

        Bundle bundle = new Bundle();
        for (Object key : gameData.keySet()) {
            bundle.putString("" + key, "" + gameData.get(key));
        }
        bundle.putString("tppipToken", tppipToken);
        bundle.putString("bindElectricNumber", bindElectricNumber);
        bundle.putString("bindPeriod", bindPeriod);
        if (intent != null) {
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void checkNilmSubscribe(final String customNo){
        progress_dialog.show();
        HashMap<String, Object> main_map = new HashMap<String, Object>();
        main_map.put("electricNumber", customNo);
        RequestTask getTask = new RequestTask();
        getTask.execute("POST", "member/nilm/subscribe/check", globalVariable.getStringPreference("access_token", this), main_map, getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> return_data) {
                progress_dialog.dismiss();
            }
            public void onPostExecute(final Map<String, Object> return_data) {
                try{
                    if((Integer) return_data.get("code") == 1) {
                        if(!return_data.get("data").toString().equals("null")){
                            boolean subscribe = (boolean) ((Map) return_data.get("data")).get("subscribe");
                            if(!subscribe){
                                Intent intent = new Intent(RewardPointActivity.this, BillNilmQuestionnaireStep1Activity.class);
                                intent.putExtra("customNo", customNo);
                                intent.putExtra("type", "tppip");
                                startActivity(intent);
                            }else{
                                globalVariable.showSimpleErrorDialog(RewardPointActivity.this, "此電號已訂閱");
                            }
                        }
                    }else{
                        globalVariable.showSimpleErrorDialog(RewardPointActivity.this, return_data.get("message").toString());
                    }
                }catch (Exception ex){
                    globalVariable.showSimpleErrorDialog(RewardPointActivity.this , getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(ex);
                }
                progress_dialog.dismiss();
            }
        });
    }


    /**
     * Lists the AMI-capable numbers in a full-width picker with search; choosing one opens
     * BillAmiActivity for that number. The titles are written into status_array and statusCodes by
     * index, which relies on setPickerData having sized both arrays to amiElectricList's current
     * length. When amiElectricList is empty, an error dialog is shown instead of the picker.
     */
    public void showAmiCustDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v2);

        LinearLayout root_layout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("請選擇電號");
        FrameLayout add_btn = (FrameLayout) dialog.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(RewardPointActivity.this, ENubmerAddActivity.class));
                dialog.dismiss();
            }
        });
        TextView edit_btn = (TextView) dialog.findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(RewardPointActivity.this, ENubmerListActivity.class));
                dialog.dismiss();
            }
        });
        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
        // content.
        window.setLayout(-1,-2);
        //item
        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);

        for (int i = 0; i < amiElectricList.size(); i++) {
            String itemTitle = "";
            Map map = (Map) amiElectricList.get(i);
            String code = map.get("electricNumber").toString();
            String type = map.get("verifiedLevel").toString();//-1: 已過戶
            String nickname = map.get("nickname").toString();
            String addr = map.get("electricAddr3").toString() + map.get("electricAddr4").toString();
            // The suffix is the nickname in parentheses, or address parts 3 and 4 joined in
            // parentheses when the nickname is empty. For electricName A, an empty nickname and
            // address parts X and Y, the title is A(XY). The title is also written into the
            // entry's own map under "title".
            nickname = nickname.equals("") ? "(" + addr + ")" : "(" + nickname + ")";
            if ("-1".equals(type)) {
                itemTitle = "已過戶" + nickname;
                status_array[i] = itemTitle;
                statusCodes[i] = code;

                itemTitle = "已過戶" + nickname;
                map.put("title", itemTitle);
            } else {
                status_array[i] = map.get("electricName").toString() + nickname;
                statusCodes[i] = code;

                itemTitle = map.get("electricName").toString() + nickname;
                map.put("title", itemTitle);
            }
        }

        // The adapter gets the shared dataList filled with every AMI number; the search button
        // later refills this same list.
        dataList.clear();
        dataList.addAll(amiElectricList);
        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this, dataList, "");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //item click
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A number whose verifiedLevel is -1 gets an explanatory alert with only a confirm
                // button; any other number opens BillAmiActivity. setFlags replaces all existing
                // flags with SINGLE_TOP alone.
                dialog.dismiss();
                final Map item = (Map) dataList.get(position);
                if (ScreenSnippets.textEquals(item, "verifiedLevel", "-1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RewardPointActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    builder.setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    return;
                } else {
                    Intent intent = new Intent(RewardPointActivity.this, BillAmiActivity.class);
                    intent.putExtra("customNo", item.get("electricNumber").toString());
                    intent.putExtra("lastTotalAmount", "0");
                    intent.putExtra("toAmi", true);
                    intent.putExtra("funcName", "住宅用電分析");
                    intent.putExtra("type", "point");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                }
            }
        });

        final EditText search_editText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout nodata_zone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        nodata_zone.setVisibility(View.GONE);
        TextView search_btn = (TextView) dialog.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An empty keyword restores the full list. Otherwise an entry is kept when
                // ApplyFormHelper.containsText reports the keyword in its address, name, number or
                // nickname. The no-data zone shows when nothing matches, and the keyboard is
                // hidden after each search.
                String keyword = search_editText.getText().toString();
                if (keyword.equals("")) {
                    dataList.clear();
                    dataList.addAll(amiElectricList);
                } else {
                    dataList.clear();
                    for (int i = 0; i < amiElectricList.size(); i++) {
                        Map map = (Map) amiElectricList.get(i);

                        boolean d1 = ApplyFormHelper.containsText(map, "electricAddr", keyword);
                        boolean d2 = ApplyFormHelper.containsText(map, "electricName", keyword);
                        boolean d3 = ApplyFormHelper.containsText(map, "electricNumber", keyword);
                        boolean d4 = ApplyFormHelper.containsText(map, "nickname", keyword);

                        if (d1 || d2 || d3 || d4) {
                            dataList.add(map);
                        }
                    }
                }
                nodata_zone.setVisibility(dataList.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                globalVariable.hideKeyboard(search_editText);
            }
        });

        // This check runs after the dialog is fully built, so with an empty list the setup still
        // runs but only the error dialog appears.
        if(amiElectricList.size()==0){
            globalVariable.showSimpleErrorDialog(this,"因目前您未綁定已認證之AMI電號，未適用本項任務");
            return;
        }
        dialog.show();
    }







    /**
     * Non-cancelable alert in the bind-dialog layout, centered and narrower than the display, with
     * a fixed message; only its OK button closes it.
     */
    public void showTaskAmiAlertDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_task_bind_dialog);
        //取出Window對象
        Window window = dialog.getWindow();
        //透過WindowManager.LayoutParams設置彈出視窗樣式
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity= Gravity.CENTER;
        window.setAttributes(lp);
        // Width is the display width minus 40dp converted to pixels, so about 20dp stays free on
        // each side once centered. On a 1080 px display at density 3, 40dp is 120 px, giving 960
        // px. Height wraps the content.
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointActivity.this)-globalVariable.dpToPx(RewardPointActivity.this, 40), RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView msg_textView = (TextView) dialog.findViewById(R.id.msg_textView);
        msg_textView.setText("節電日挑戰僅限屬換裝智慧電表已通訊穩定之住家用電參加。");
        FrameLayout ok_btn = (FrameLayout) dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Same alert with the caller's message; getSavepowerData uses it when the reply has no
     * last-year reading.
     */
    public void showTaskAmiAlertDialog(String msg) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_task_bind_dialog);
        //取出Window對象
        Window window = dialog.getWindow();
        //透過WindowManager.LayoutParams設置彈出視窗樣式
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity= Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointActivity.this)-globalVariable.dpToPx(RewardPointActivity.this, 40), RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView msg_textView = (TextView) dialog.findViewById(R.id.msg_textView);
        msg_textView.setText(msg);
        FrameLayout ok_btn = (FrameLayout) dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Same centered, non-cancelable alert, but msg_textView is left as the layout defines it.
     * Every path that needs a bound number calls this when bindElectricNumber is empty.
     */
    public void showTaskBindAlertDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_task_bind_dialog);
        //取出Window對象
        Window window = dialog.getWindow();
        //透過WindowManager.LayoutParams設置彈出視窗樣式
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity=Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointActivity.this)-globalVariable.dpToPx(RewardPointActivity.this, 40), RelativeLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout ok_btn = (FrameLayout) dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Single handler for the views registered in declare, dispatched by view id; any other id
        // does nothing.
        Intent intent = null;
        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.add_btn:
                // Opens the number picker used for binding.
                show();
                break;
            case R.id.cancel_btn:
                 // Unbinding needs only the token.
                 bundle = new Bundle();
                bundle.putString("tppipToken", tppipToken);
                intent = new Intent(this, RewardPointUnBindActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.point_btn:
                // Both point lists stay null until a main-area reply has been applied, so the
                // record screen does not open before then.
                if(silverPointList == null || goldPointList ==null){
                    return;
                }
                bundle = new Bundle();
                bundle.putSerializable("silverPointList",silverPointList);
                bundle.putSerializable("goldPointList",goldPointList);
                intent = new Intent(this, RewardPointRecordActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.info_btn:
                showInfoDialog();
                break;
            case R.id.tab_btn1:
                // Both tab cases restyle the two tabs, record the choice in tabType for later
                // refreshes and re-render the list. setData also reaches the gold case through
                // performClick.
                tabType = 0;
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                setTaskData(silverTaskList,false);
                break;
            case R.id.tab_btn2:
                tabType = 1;
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                setTaskData(goldTaskList,true);
                break;
            case R.id.codeShare_btn:
                intent = new Intent(this, MemberCodeShareActivity.class);
                startActivity(intent);
                break;
            case R.id.point_zone2:
                // The access token from preferences is appended as the code query parameter. The
                // page is opened with an ACTION_VIEW intent, handled by whatever app resolves the
                // link.
                String url = "https://points.example/tpc?code="+globalVariable.getStringPreference("access_token", this);
                intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(url));
                startActivity(intent);
                break;
        }
    }

    /**
     * Centered, non-cancelable info dialog using the same width rule as the alerts. Close only
     * dismisses it; send dismisses it and then opens the same points page as the point_zone2 case.
     */
    public void showInfoDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_info_dialog);
        //取出Window對象
        Window window = dialog.getWindow();
        //透過WindowManager.LayoutParams設置彈出視窗樣式
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity=Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(GlobalVariable.getDisplayWidth(RewardPointActivity.this)-globalVariable.dpToPx(RewardPointActivity.this, 40), RelativeLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        FrameLayout send_btn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String url = "https://points.example/tpc?code="+globalVariable.getStringPreference("access_token", RewardPointActivity.this);
                Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(url));
                startActivity(intent);

            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView. getExtras returns null when the
        // intent carries no extras, and every later use of bundle checks for that.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reward_point);
        bundle = getIntent().getExtras();
        declare();
    }

    /**
     * Finds the views and registers this activity as their click listener; the ids registered here
     * are exactly the ones onClick handles. The cast requires the application object to be a
     * GlobalVariable. The electricList extra is loaded here as well, and setPickerData reloads it
     * on each resume.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        point_btn = (ImageView) findViewById(R.id.point_btn);
        point_btn.setOnClickListener(this);
        codeShare_btn = (ImageView) findViewById(R.id.codeShare_btn);
        codeShare_btn.setOnClickListener(this);
        info_btn = (ImageView) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        add_btn = (LinearLayout) findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
        cancel_btn = (LinearLayout) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);

        goldPoint_textView = (TextView) findViewById(R.id.goldPoint_textView);
        silverPoint_textView = (TextView) findViewById(R.id.silverPoint_textView);
        task_zone = (LinearLayout) findViewById(R.id.task_zone);
        gold_zone = (LinearLayout) findViewById(R.id.gold_zone);
        gold_zone1 = (LinearLayout) findViewById(R.id.gold_zone1);
        gold_zone2 = (LinearLayout) findViewById(R.id.gold_zone2);
        point_zone2 = (LinearLayout) findViewById(R.id.point_zone2);
        point_zone2.setOnClickListener(this);

        tab_btn1 = (FrameLayout) findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);
        tab_btn2 = (FrameLayout) findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);

        tab_textView1 = (TextView) findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) findViewById(R.id.tab_textView2);
        tab_icon1 = (ImageView) findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) findViewById(R.id.tab_icon2);
        custNo_textView = (TextView) findViewById(R.id.custNo_textView);

        ExtendedDataHolder extras = ExtendedDataHolder.getInstance(this);
        if (extras.hasExtra("electricList")) {
            electricList = (ArrayList<Map<String, Object>>) extras.getExtra("electricList", this);
        }
    }

    @Override
    public void onResume() {
        // Both loads run on every resume, so returning from the bind, unbind or task screens
        // brings fresh points, bind state and number lists.
        super.onResume();
        getMainData();
        setPickerData();
    }

    //+ Picker
    public void show() {
        // With no numbers at all, an error dialog appears instead of the picker. Its OK button
        // goes to the add-number screen, and its close button only dismisses it.
        if (electricList.size() == 0) {
            final AlertDialog errorDialog = new AlertDialog.Builder(this,R.style.errorDialog_v2).create();
            errorDialog.setCancelable(false);
            errorDialog.show();
            View dialog_view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(errorDialog, dialog_view, R.id.msg_textView);
            msg_textView.setText("請先新增電號");
            LinearLayout ok_btn = (LinearLayout) dialog_view.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorDialog.dismiss();
                    startActivity(new Intent(RewardPointActivity.this,ENubmerAddActivity.class));
                }
            });
            LinearLayout close_btn = (LinearLayout) dialog_view.findViewById(R.id.close_btn);
            close_btn.setVisibility(View.VISIBLE);
            close_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorDialog.dismiss();
                }
            });
            return;
        }

        // The picker lists globalVariable.getSortedElectricList rather than electricList, and its
        // search filters that same list. Choosing a number opens RewardPointBindActivity with the
        // number and the token.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v2);

        LinearLayout root_layout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        TextView title = (TextView) dialog.findViewById(R.id.new_title);
        title.setText("請選擇電號");
        FrameLayout add_btn = (FrameLayout) dialog.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(RewardPointActivity.this,ENubmerAddActivity.class));
                dialog.dismiss();
            }
        });
        TextView edit_btn = (TextView) dialog.findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(RewardPointActivity.this,ENubmerListActivity.class));
                dialog.dismiss();
            }
        });
        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setLayout(-1,-2);

        //item
        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);
        final ArrayList<Map<String, Object>> combinedDataList = globalVariable.getSortedElectricList(this);
        dataList.clear();
        dataList.addAll(combinedDataList);
        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this,dataList,choosedStatus);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //item click
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                dialog.dismiss();
                Map item = (Map) dataList.get(position);
                // Numbers with verifiedLevel -1 only get the error dialog and are not passed to
                // the bind screen.
                if (ScreenSnippets.textEquals(item, "verifiedLevel", "-1")) {
                    globalVariable.showSimpleErrorDialog(RewardPointActivity.this, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    return;
                }
                String electricNumber = item.get("electricNumber").toString();

                Bundle bundle = new Bundle();
                bundle.putString("electricNumber", electricNumber);
                bundle.putString("tppipToken", tppipToken);
                Intent intent = new Intent(RewardPointActivity.this, RewardPointBindActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final EditText search_editText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout nodata_zone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        nodata_zone.setVisibility(View.GONE);
        TextView search_btn = (TextView) dialog.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The filtering works as in showAmiCustDialog, except that the empty-keyword reset
                // and the matches both come from combinedDataList.
                String keyword = search_editText.getText().toString();
                if(keyword.equals("")){
                    dataList.clear();
                    dataList.addAll(combinedDataList);
                }else{
                    dataList.clear();
                    for(int i=0;i<combinedDataList.size();i++){
                        Map map = combinedDataList.get(i);

                        boolean d1  = ApplyFormHelper.containsText(map,"electricAddr",keyword);
                        boolean d2  = ApplyFormHelper.containsText(map,"electricName",keyword);
                        boolean d3  = ApplyFormHelper.containsText(map,"electricNumber",keyword);
                        boolean d4  = ApplyFormHelper.containsText(map,"nickname",keyword);

                        if(d1||d2||d3||d4){
                            dataList.add(map);
                        }
                    }
                }
                nodata_zone.setVisibility(dataList.size()==0?View.VISIBLE:View.GONE);
                adapter.notifyDataSetChanged();
                globalVariable.hideKeyboard(search_editText);
            }
        });

        dialog.show();
    }

    /**
     * 設定pickerview的資料
     */
    private void setPickerData() {
        // Reloads electricList from ExtendedDataHolder when the extra exists and keeps the old
        // list otherwise. It then rebuilds amiElectricList and the parallel title arrays.
        ExtendedDataHolder extras = ExtendedDataHolder.getInstance(this);
        if (extras.hasExtra("electricList")) {
            electricList = (ArrayList<Map<String, Object>>) extras.getExtra("electricList", this);
        }
        int size = electricList.size();

        // With no numbers, the AMI list is emptied but the arrays keep their previous length.
        if (electricList.size() == 0) {

            amiElectricList.clear();
            return;
        } else {
            amiElectricList.clear();
            for (int i = 0; i < electricList.size(); i++) {
                Map map = (Map) electricList.get(i);
                String ami = map.get("ami").toString();
                String verifiedLevel = map.get("verifiedLevel").toString();//-1: 已過戶
                // An entry is kept only with ami "true" and verifiedLevel "1" or "9". For entries
                // (true, 1), (false, 1) and (true, -1), only the first is kept, giving arrays of
                // length 1. Both fields are read with toString, so an entry missing either key
                // throws.
                if(ami.equals("true")&&(verifiedLevel.equals("1")||verifiedLevel.equals("9"))){
                    amiElectricList.add(map);
                }
            }

            int l = amiElectricList.size();
            // The arrays are sized to the filtered list, so showAmiCustDialog can fill them by the
            // same positions.
            status_array = new String[l];
            statusCodes = new String[l];

            for (int i = 0; i < amiElectricList.size(); i++) {
                String title = "";
                Map map = (Map) amiElectricList.get(i);
                String code = map.get("electricNumber").toString();
                String type = map.get("verifiedLevel").toString();//-1: 已過戶
                String nickname = map.get("nickname").toString();
                String addr = map.get("electricAddr3").toString()+map.get("electricAddr4").toString();
                // Titles are built as in showAmiCustDialog: the name plus the nickname, or the
                // address parts, in parentheses, and the result is also stored in the entry under
                // "title".
                nickname = nickname.equals("")?"("+addr+")":"("+nickname+")";
                if("-1".equals(type)){
                    title = "已過戶"+nickname;
                    status_array[i] = title;
                    statusCodes[i] = code;

                    title = "已過戶"+nickname;
                    map.put("title",title);
                }else{
                    status_array[i] = map.get("electricName").toString()+nickname;
                    statusCodes[i] = code;

                    title = map.get("electricName").toString()+nickname;
                    map.put("title",title);
                }
            }
        }
    }

}
