/*
 * Runs the reward-point screen: it loads the user's point summary and task lists from the server,
 * shows gold or silver tasks as rows, and sends each task to a follow-up query, game or other
 * screen. onCreate keeps the intent extras and calls initViews, and each onResume calls
 * queryMainArea and refreshElectricList. A successful main-area reply goes to applyMainArea, which
 * fills tppipToken, bindElectricNumber, bindPeriod and the task lists, then clicks the gold tab so
 * showTaskList renders rows and may auto-open a task named by the "type" extra. The task query
 * methods read those shared fields, so they only send meaningful values after a main-area load has
 * succeeded. The isTppipNewApi resource flag picks endpoint paths and hides some views.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import unnamed.DisplayUtil;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

/**
 * Implements View.OnClickListener so that one onClick switch handles the header buttons, the add
 * and unbind zones and both tabs registered in initViews. Buttons inside dialogs and task rows get
 * their own anonymous listeners instead.
 */
public class RewardPointActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = RewardPointActivity.class.getSimpleName();

    /**
     * The application context cast to GlobalVariable, assigned in initViews; every request, dialog
     * and log call goes through it, so nothing may run before initViews.
     */
    public GlobalVariable globalVariable;
    /**
     * Shared by every request method: each one calls show before sending, and both handler
     * callbacks dismiss it, so a reply or a login timeout always closes it.
     */
    public Dialog loadingDialog;

    public ImageView backButton; //後退鈕
    public ImageView pointButton; //紀錄鈕
    public ImageView codeShareButton; //推廣碼鈕
    public ImageView infoButton; //說明鈕
    /**
     * Made visible by showTaskList only when the silver list it is given is null.
     */
    public ImageView noSilverPic;
    /**
     * Looked up only when isTppipNewApi is true, so it stays null in the other configuration.
     */
    public View tabLayout;
    public LinearLayout addButton; //加號
    public LinearLayout cancelButton; //解除綁定
    public TextView goldPointText; //金點

    public TextView silverPointText; //銀點

    /**
     * Container for the task rows: showTaskList empties and refills it, and the auto-open code
     * finds a row's go button in it by its id tag.
     */
    public LinearLayout taskZone;

    /**
     * goldZone is made visible as soon as a non-null task list renders; goldZone1 and goldZone2
     * swap visibility on whether an electric number is bound.
     */
    public LinearLayout goldZone;
    public LinearLayout goldZone1;
    public LinearLayout goldZone2;
    /**
     * Hidden under the new API; its clicks also arrive in onClick, where no case handles its id.
     */
    public LinearLayout pointZone2;

    /**
     * Set to 0 by the first tab and 1 by the second in onClick.
     */
    public int selectedTab = 0;
    public FrameLayout tabButton1;
    public FrameLayout tabButton2;
    public TextView tabText1;
    public TextView tabText2;
    public ImageView tabIcon1;
    public ImageView tabIcon2;
    public View tabBg1;
    public View tabBg2;
    public TextView custNoText; //戶號

    /**
     * Taken from the launching intent in onCreate. Its "type" key tells showTaskList which task to
     * open right away, and the key is removed once that task has been started so later renders
     * don't repeat it.
     */
    public Bundle intentExtras;

    /**
     * Task and point-record lists from the main-area reply. Under the new API the two point lists
     * are replaced by empty lists, and they are what the record screen receives.
     */
    public ArrayList silverTaskList;
    public ArrayList goldTaskList;
    public ArrayList silverPointList;
    public ArrayList goldPointList;

    /**
     * Passed to the picker adapter in showElectricPicker as the preselected position.
     */
    public int defaultSelection = 0;
    /**
     * Electric numbers from ExtendedDataHolder under "electricList"; it stays an empty list when
     * the holder lacks that key, and that empty case drives the "add a number first" path in
     * showElectricPicker.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Backing list of whichever picker dialog is open. Both pickers clear and refill it, and item
     * clicks read it by position, so after a search the position refers to the filtered list.
     */
    public ArrayList displayedElectrics = new ArrayList();

    /**
     * Data map of the last successful main-area reply, stored before applyMainArea runs.
     */
    public Map mainAreaData;

    /**
     * These values are filled by applyMainArea and sent with every task query and task screen;
     * until the first successful load they are empty strings. An empty bindElectricNumber means
     * nothing is bound, which several tasks check before querying.
     */
    public String tppipToken = "";
    public String bindElectricNumber = "";
    public String bindPeriod = "";
    /**
     * Taken from the "ami" key of the main area; task 1002 needs it true before the daily-save
     * query runs.
     */
    public boolean isAmi;
    public boolean hasJoinWebLogin = false;

    /**
     * Start as one-element arrays; refreshElectricList replaces them with arrays sized to
     * amiElectrics, and showBoundElectricPicker writes into them by the same index.
     */
    public String[] electricTitles = {""};
    public String[] electricNumbers = {""};
    /**
     * Subset of electricList kept by refreshElectricList: entries whose "ami" is "true" and whose
     * verifiedLevel is "1" or "9"; it is the only list shown by showBoundElectricPicker.
     */
    public ArrayList amiElectrics = new ArrayList();

    /**
     * Must run after setContentView because every lookup uses findViewById on the inflated layout.
     * It also assigns globalVariable and loadingDialog, which every later method depends on.
     */
    private void initViews() {
        globalVariable = (GlobalVariable) this.getApplicationContext();
        // The current field value, null on the first call, is handed to createProgressDialog and
        // its result becomes the shared loading dialog.
        loadingDialog = globalVariable.createProgressDialog(this,loadingDialog); //loading dialog

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        pointButton = (ImageView) findViewById(R.id.point_btn);
        pointButton.setOnClickListener(this);

        codeShareButton = (ImageView) findViewById(R.id.codeShare_btn);
        codeShareButton.setOnClickListener(this);

        noSilverPic = (ImageView) findViewById(R.id.no_silver_pic);
        noSilverPic.setOnClickListener(this);

        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        addButton = (LinearLayout) findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);

        cancelButton = (LinearLayout) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        goldPointText = (TextView)findViewById(R.id.goldPoint_textView);
        silverPointText = (TextView)findViewById(R.id.silverPoint_textView);

        taskZone = (LinearLayout) findViewById(R.id.task_zone);

        goldZone = (LinearLayout) findViewById(R.id.gold_zone);
        goldZone1 = (LinearLayout) findViewById(R.id.gold_zone1);
        goldZone2 = (LinearLayout)findViewById(R.id.gold_zone2);

        pointZone2 = (LinearLayout) findViewById(R.id.point_zone2);
        pointZone2.setOnClickListener(this);

        // Under the new API the point-record zone is hidden.
        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            pointZone2.setVisibility(View.GONE);
        }

        tabButton1 = (FrameLayout)findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = (FrameLayout)findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);
        tabText1 = (TextView)findViewById(R.id.tab_textView1);
        tabText2 = (TextView)findViewById(R.id.tab_textView2);
        tabIcon1 = (ImageView)findViewById(R.id.tab_icon1);
        tabIcon2 = (ImageView)findViewById(R.id.tab_icon2);

        tabBg1 = findViewById(R.id.tab_bg1);
        tabBg2 = findViewById(R.id.tab_bg2);

        custNoText = (TextView)findViewById(R.id.custNo_textView);

        ExtendedDataHolder dataStorage = ExtendedDataHolder.getInstance(this);

        // Replaces the default empty list only when the holder actually has the key.
        if(dataStorage.hasExtra("electricList")) {
            electricList = (ArrayList)dataStorage.getExtra("electricList", this);
        }

        // With the tabs hidden under the new API, only the performClick in applyMainArea switches
        // lists.
        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            tabLayout = findViewById(R.id.tab_layout);
            tabLayout.setVisibility(View.GONE);
        }
    }

    public static String getTag() {return RewardPointActivity.TAG;}

    /**
     * Rebuilds amiElectrics from the latest holder data, resizes the two title arrays and writes a
     * "title" into each kept map, so showBoundElectricPicker sees fresh entries on each resume.
     */
    private void refreshElectricList(){
        ExtendedDataHolder dataStorage = ExtendedDataHolder.getInstance(this);

        if(dataStorage.hasExtra("electricList")) {
            electricList = (ArrayList)dataStorage.getExtra("electricList", this);
        }
        electricList.size();

        // With no electric numbers only amiElectrics is emptied; the two title arrays keep
        // whatever size and contents they had before.
        if (electricList.size() == 0) {
            amiElectrics.clear();

        } else {
            amiElectrics.clear();
            // Filter example: an entry with ami "true" and verifiedLevel "9" is kept, one with
            // verifiedLevel "2" or ami "false" is dropped. A missing "ami" or "verifiedLevel" key
            // makes toString throw, and nothing here catches it.
            for (int i = 0; i < electricList.size(); i++) {
                Map item = (Map)electricList.get(i);
                String isAmi = item.get("ami").toString();
                String verifiedLevel = item.get("verifiedLevel").toString();

                if (isAmi.equals("true") && (verifiedLevel.equals("1") || verifiedLevel.equals("9"))) {
                    amiElectrics.add(item);
                }
            }

            // Sized to the kept count, e.g. three kept entries give two arrays of length 3, and
            // none kept gives length 0.
            electricTitles = new String[amiElectrics.size()];
            electricNumbers = new String[amiElectrics.size()];

            for (int i = 0; i < amiElectrics.size(); i++) {
                Map item = (Map)amiElectrics.get(i);
                String elec = item.get("electricNumber").toString();
                String verifiedLevel = item.get("verifiedLevel").toString();
                String nickName  = item.get("nickname").toString();
                String elecName =  item.get("electricAddr3").toString() + item.get("electricAddr4").toString();
                // Label example: nickname "" with electricAddr3 "A" and electricAddr4 "B" gives
                // "(AB)"; nickname "Home" gives "(Home)" whatever the address.
                String nmAddr = "";

                if (nickName.equals("")) {
                    nmAddr = "(" + elecName + ")";
                }else{
                    nmAddr = "(" + nickName + ")";
                }

                // A level of "-1" gets the fixed prefix in place of electricName. item.put writes
                // into the same map object that sits in electricList, so the "title" key is added
                // there too.
                if ("-1".equals(verifiedLevel)) {
                    electricTitles[i] = "已過戶" + nmAddr;
                    electricNumbers[i] = elec;
                    item.put("title", "已過戶" + nmAddr);

                } else {
                    electricTitles[i] = item.get("electricName").toString() + nmAddr;
                    electricNumbers[i] = elec;
                    item.put("title", item.get("electricName").toString() + nmAddr);
                }
            }
        }
    }

    /**
     * Each static call* method forwards to the instance method of the same purpose; the anonymous
     * handlers and listeners reach the activity's work through these.
     */
    public static void callBindElectric(RewardPointActivity paramRewardPointActivity, String paramString) {paramRewardPointActivity.bindElectric(paramString);}

    public static void callQueryDailySave(RewardPointActivity paramRewardPointActivity) {paramRewardPointActivity.queryDailySave();}

    public static void callQueryMainArea(RewardPointActivity paramRewardPointActivity) {paramRewardPointActivity.queryMainArea();}

    public static void callQuerySavePower(RewardPointActivity paramRewardPointActivity) {paramRewardPointActivity.querySavePower();}

    public static void callEnterDailyGame(RewardPointActivity paramRewardPointActivity, Map paramMap) {paramRewardPointActivity.enterDailyGame(paramMap);}

    public static void callQueryOneOfThree(RewardPointActivity paramRewardPointActivity) {paramRewardPointActivity.queryOneOfThree();}

    public static void callApplyMainArea(RewardPointActivity paramRewardPointActivity, Map paramMap) {paramRewardPointActivity.applyMainArea(paramMap);}

    public static void callOpenGame(RewardPointActivity paramRewardPointActivity, Map paramMap) {paramRewardPointActivity.openGame(paramMap);}

    public static void callShowTaskInfo(RewardPointActivity paramRewardPointActivity, Map paramMap1, Map paramMap2) {paramRewardPointActivity.showTaskInfoDialog(paramMap1, paramMap2);}

    public static void callOpenGoldTask1(RewardPointActivity paramRewardPointActivity, Map paramMap) {paramRewardPointActivity.openGoldTask1(paramMap);}

    public static void callOpenGoldTask2(RewardPointActivity paramRewardPointActivity, Map paramMap) {paramRewardPointActivity.openGoldTask2(paramMap);}

    public static void callOpenGoldTask3(RewardPointActivity paramRewardPointActivity, Map paramMap) {paramRewardPointActivity.openGoldTask3(paramMap);}

    /**
     * Posts one electric number to tppip/bindElectric with the stored access token. Only code
     * 10000 counts as success here, and it reloads the main area so the new binding and points
     * show; any other code shows the server's message.
     */
    public final void bindElectric(String electricNumber) {
        HashMap localHashMap = new HashMap();
        localHashMap.put("electricNumber", electricNumber);
        loadingDialog.show();

        new RequestTask().execute(
                "POST",
                "tppip/bindElectric",
                globalVariable.getStringPreference(
                        "access_token",
                        this
                ),
                localHashMap,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        RewardPointActivity.getTag();
                        response.toString();

                        try {
                            // A missing "code" or a non-Integer value throws here, and the catch
                            // below then shows the generic error title instead of a server
                            // message.
                            if (((Integer)response.get("code")).intValue() != 10000) {
                                globalVariable.showSimpleErrorDialog(
                                        RewardPointActivity.this,
                                        response.get("message").toString()
                                );
                            } else {
                                RewardPointActivity.callQueryMainArea(RewardPointActivity.this);
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(
                                    RewardPointActivity.this,
                                    RewardPointActivity.this.getResources().getString(
                                            R.string.system_alert_dialog_error_title
                                    )
                            );
                        }
                        loadingDialog.dismiss();
                    }

                    // On login timeout only the loading dialog is closed; no error is shown here.
                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }


    /**
     * Sends the token, period and bound number that applyMainArea stored, so it is only meaningful
     * after a successful main-area load. Codes 1 and 10000 both open the second gold-task screen
     * with the reply's data map.
     */
    public final void queryDailySave() {
        loadingDialog.show();
        HashMap localHashMap = new HashMap();
        localHashMap.put("token", this.tppipToken);
        localHashMap.put("period", this.bindPeriod);
        localHashMap.put("electricNumber", this.bindElectricNumber);
        String apiName = null;

        // Example: with the flag true the path is "tppip/dailysavepower/query"; otherwise the same
        // path under "member/".
        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            apiName = "tppip/dailysavepower/query";
        } else {
            apiName = "member/tppip/dailysavepower/query";
        }
        new RequestTask().execute(
                "POST",
                        apiName,globalVariable.getStringPreference("access_token", this), localHashMap, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        try {
                            switch ( ( (Integer) response.get("code")).intValue())
                            {
                                case 1:
                                    RewardPointActivity.callOpenGoldTask2(RewardPointActivity.this, (Map) response.get("data"));
                                    break;
                                case 10000:
                                    RewardPointActivity.callOpenGoldTask2(RewardPointActivity.this, (Map) response.get("data"));
                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(
                                            RewardPointActivity.this,
                                            response.get("message").toString()
                                    );
                            }
                        } catch (Exception E) {
                            globalVariable.showSimpleErrorDialog(
                                    RewardPointActivity.this,
                                    RewardPointActivity.this.getResources().getString(
                                            R.string.system_alert_dialog_error_title
                                    )
                            );

                            RewardPointActivity.getTag();
                            Log.getStackTraceString(E);
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Turns the record button on before asking, and turns it off again on an error code or a login
     * timeout, so the point lists behind that button come from a successful load. Codes 1 and
     * 10000 both store the data and apply it.
     */
    public final void queryMainArea()
    {
        this.pointButton.setEnabled(true);

        String apiName = null;

        if (this.getResources().getBoolean(R.bool.isTppipNewApi)) {
            apiName = "tppip/mainArea";
        } else {
            apiName = "member/tppip/mainArea";
        }

        loadingDialog.show();
        // The body is empty; the only value sent besides the path is the access token.
        HashMap localHashMap = new HashMap();

        new RequestTask().execute(
                "POST",
                apiName,
                globalVariable.getStringPreference("access_token", this),
                localHashMap,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        try {
                            switch ( ( (Integer) response.get("code")).intValue())
                            {
                                case 1:
                                    RewardPointActivity.this.mainAreaData = ((Map)response.get("data"));
                                    RewardPointActivity.callApplyMainArea(RewardPointActivity.this, RewardPointActivity.this.mainAreaData);
                                    break;
                                case 10000:
                                    RewardPointActivity.this.mainAreaData = ((Map)response.get("data"));
                                    RewardPointActivity.callApplyMainArea(RewardPointActivity.this, RewardPointActivity.this.mainAreaData);
                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(RewardPointActivity.this, response.get("message").toString());
                                    // An error reply leaves the point lists unloaded, so the
                                    // record button is turned off.
                                    RewardPointActivity.this.pointButton.setEnabled(false);
                            }
                        }
                        catch (Exception E) {
                            // Exceptions thrown inside applyMainArea also land here, e.g. a
                            // missing "ami" key; fields assigned before the failing line keep
                            // their new values, and the button stays enabled.
                            globalVariable.showSimpleErrorDialog(
                                    RewardPointActivity.this,
                                    RewardPointActivity.this.getResources().getString(
                                            R.string.system_alert_dialog_error_title
                                    )
                            );
                            RewardPointActivity.getTag();
                            Log.getStackTraceString(E);
                            RewardPointActivity.this.pointButton.setEnabled(true);
                        }

                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();

                        RewardPointActivity.this.pointButton.setEnabled(false);
                    }
                }
        );
    }

    /**
     * Same request values as queryDailySave, but for the first gold task. With code 1 the reply
     * must carry a non-empty "lastYearKwh" before the task screen opens; with code 10000 the
     * screen opens without that check.
     */
    public final void querySavePower() {
        loadingDialog.show();
        HashMap localHashMap = new HashMap();
        localHashMap.put("token", this.tppipToken);
        localHashMap.put("period", this.bindPeriod);
        localHashMap.put("electricNumber", this.bindElectricNumber);
        String apiName = null;

        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            apiName = "tppip/savepower/query";
        } else {
            apiName = "member/tppip/savepower/query";
        }

        new RequestTask().execute(
                "POST",
                        apiName,
                        globalVariable.getStringPreference("access_token", this),
                        localHashMap,
                        getApplicationContext(),
                        new RequestTaskHandler() {
                            @Override
                            public void onPostExecute(Map response)
                            {
                                try
                                {
                                    switch (((Integer)response.get("code")).intValue()) {
                                        case 1:
                                            Map localMap = (Map)response.get("data");

                                            // Example: "lastYearKwh" of "320" opens the task
                                            // screen, "" shows the message instead; a missing key
                                            // makes toString throw and the catch shows the generic
                                            // error.
                                            if (!"".equals(localMap.get("lastYearKwh").toString())) {
                                                RewardPointActivity.callOpenGoldTask1(RewardPointActivity.this, localMap);
                                                break;
                                            }
                                            // Message: there is no usage for the same period last
                                            // year, so this round can't be joined.
                                            RewardPointActivity.this.showMessageDialog("因尚無去年同期度數，無法參加本次任務。");
                                            break;
                                        case 10000:
                                            RewardPointActivity.callOpenGoldTask1(RewardPointActivity.this, (Map)response.get("data"));
                                            break;
                                        default:
                                            globalVariable.showSimpleErrorDialog(RewardPointActivity.this, response.get("message").toString());
                                    }
                                }
                                catch (Exception localException)
                                {
                                    globalVariable.showSimpleErrorDialog(
                                            RewardPointActivity.this,
                                            RewardPointActivity.this.getResources().getString(R.string.system_alert_dialog_error_title)
                                    );

                                    RewardPointActivity.getTag();
                                    Log.getStackTraceString(localException);
                                }
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void loginTimeOut(Map response)
                            {
                                loadingDialog.dismiss();
                            }
                        }
        );
    }

    /**
     * Always calls the "member/" path, whatever the API flag says. Only code 1 is success: the
     * task row map becomes the dialog's task and the reply data becomes its game, which openGame
     * later uses to pick a game screen.
     */
    public final void enterDailyGame(final Map game)
    {
        loadingDialog.show();

        HashMap localHashMap = new HashMap();

        new RequestTask().execute(
                "POST",
                "member/tppip/dailyGame/enter",
                globalVariable.getStringPreference(
                        "access_token",
                        this
                ),
                localHashMap,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        try
                        {
                            switch ( ( (Integer) response.get("code")).intValue())
                            {
                                case 1:
                                    RewardPointActivity.callShowTaskInfo(RewardPointActivity.this, game, (Map)response.get("data"));
                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(
                                            RewardPointActivity.this,
                                            response.get("message").toString()
                                    );
                            }
                        }
                        catch (Exception E)
                        {
                            globalVariable.showSimpleErrorDialog(
                                    RewardPointActivity.this,
                                    RewardPointActivity.this.getResources().getString(
                                            R.string.system_alert_dialog_error_title
                                    )
                            );
                            RewardPointActivity.getTag();
                            Log.getStackTraceString(E);
                        }

                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Same request values as the other task queries; codes 1 and 10000 open the third gold-task
     * screen. The switch unboxes "code" directly, so a missing code throws and reaches the catch.
     */
    public final void queryOneOfThree() {
        loadingDialog.show();
        HashMap localHashMap = new HashMap();
        localHashMap.put("token", this.tppipToken);
        localHashMap.put("period", this.bindPeriod);
        localHashMap.put("electricNumber", this.bindElectricNumber);
        String apiName = null;

        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            apiName = "tppip/oneOfThree/query";
        } else {
            apiName = "member/tppip/oneOfThree/query";
        }

        new RequestTask().execute(
                "POST",
                        apiName,globalVariable.getStringPreference("access_token", this), localHashMap, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map response) {
                        try {
                            switch ((Integer) response.get("code")) {
                                case 1:
                                    RewardPointActivity.callOpenGoldTask3(RewardPointActivity.this, (Map) response.get("data"));
                                    break;
                                case 10000:
                                    RewardPointActivity.callOpenGoldTask3(RewardPointActivity.this, (Map) response.get("data"));

                                    break;
                                default:
                                    globalVariable.showSimpleErrorDialog(RewardPointActivity.this, response.get("message").toString());
                            }
                        } catch (Exception localException) {
                            globalVariable.showSimpleErrorDialog(RewardPointActivity.this, RewardPointActivity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                            RewardPointActivity.getTag();
                            Log.getStackTraceString(localException);
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map response) {
                        loadingDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Copies the main-area map into fields and views. Only "tppipToken" may be absent; every other
     * key read here must exist, and the Boolean casts must hold, or the exception ends up in
     * queryMainArea's catch.
     */
    public final void applyMainArea(Map mainArea) {
        tppipToken = mainArea.containsKey("tppipToken") ? mainArea.get("tppipToken").toString() : "";
        hasJoinWebLogin = ((Boolean)mainArea.get("hasJoinWebLogin")).booleanValue();
        isAmi = ((Boolean)mainArea.get("ami")).booleanValue();
        silverPointText.setText(mainArea.get("silverPoint").toString()); //取得silverPoint
        goldPointText.setText(mainArea.get("goldPoint").toString()); //取得goldPoint

        // Under the new API the raw texts set just above are overwritten with formatted numbers,
        // e.g. silverPoint "1500" becomes formatCount(1500L); a non-numeric value throws
        // NumberFormatException.
        if (this.getResources().getBoolean(R.bool.isTppipNewApi)) {
            silverPointText.setText(
                    InputValidator.formatCount(
                            Long.valueOf(mainArea.get("silverPoint").toString()).longValue()
                    )
            );

            goldPointText.setText(
                    InputValidator.formatCount(
                            Long.valueOf(mainArea.get("goldPoint").toString()).longValue()
                    )
            );
        }

        // Either list may be null if its key is missing; showTaskList handles a null list by
        // showing or hiding noSilverPic.
        this.silverTaskList = ((ArrayList)mainArea.get("silverTaskList"));
        this.goldTaskList = ((ArrayList)mainArea.get("goldTaskList"));

        if (this.getResources().getBoolean(R.bool.isTppipNewApi)) {
            this.silverPointList = new ArrayList();
            this.goldPointList = new ArrayList();
        } else {
            this.silverPointList = ((ArrayList)mainArea.get("silverPointList"));
            this.goldPointList = ((ArrayList)mainArea.get("goldPointList"));
        }

        // Example: bindElectricNumber "" shows goldZone1 and hides goldZone2, and custNoText is
        // empty; "12345" does the reverse and shows that number.
        this.bindElectricNumber = mainArea.get("bindElectricNumber").toString();
        this.bindPeriod = mainArea.get("bindPeriod").toString();
        this.goldZone1.setVisibility(this.bindElectricNumber.equals("") ? View.VISIBLE : View.GONE);
        this.goldZone2.setVisibility(this.bindElectricNumber.equals("") ? View.GONE : View.VISIBLE);
        this.custNoText.setText(this.bindElectricNumber);

        // Both branches click the gold tab, so every successful load renders the gold task list
        // through onClick and showTaskList, which is also where the "type" extra is acted on.
        if ((this.intentExtras != null) && (this.intentExtras.containsKey("type")))
        {
            this.tabButton2.performClick();
        }
        else
        {
            this.tabButton2.performClick();
        }
    }

    /**
     * Picks the game screen from "gameType": "lba" opens Game3, "rlt" Game2, "mnp" Game1; any
     * other value builds the bundle but starts nothing. Every entry of the map is copied as a
     * string, then the three shared fields are added.
     */
    public final void openGame(Map map) {
        Intent localIntent = null;
        String gameType = map.get("gameType").toString();

        if ("lba".equals(gameType))
        {
            localIntent = new Intent(RewardPointActivity.this, RewardPointGame3Activity.class);
        }
        else if ("rlt".equals(gameType))
        {
            localIntent = new Intent(RewardPointActivity.this, RewardPointGame2Activity.class);
        }
        else if ("mnp".equals(gameType))
        {
            localIntent = new Intent(RewardPointActivity.this, RewardPointGame1Activity.class);
        }

        Bundle localBundle = new Bundle();
        for (Object localObject : map.keySet()) {
            // Concatenating with "" turns a null value into the string "null" rather than
            // throwing.
            localBundle.putString(localObject.toString(), map.get(localObject) + "");
        }
        // These puts come after the copy loop, so they replace any same-named keys the game map
        // carried.
        localBundle.putString("tppipToken", String.valueOf(tppipToken));
        localBundle.putString("bindElectricNumber", String.valueOf(bindElectricNumber));
        localBundle.putString("bindPeriod", String.valueOf(bindPeriod));

        if (localIntent != null)
        {
            localIntent.putExtras(localBundle);
            startActivity(localIntent);
        }
    }

    /**
     * Renders one row per task into taskZone, then may auto-open a task named by the "type" extra.
     * A null list returns early without clearing taskZone, so rows from the previous render stay
     * on screen.
     */
    public final void showTaskList(ArrayList taskList, final boolean isGold)
    {
        if (taskList == null) {
            this.noSilverPic.setVisibility(isGold ? View.GONE : View.VISIBLE);

            return;
        }

        this.goldZone.setVisibility(View.VISIBLE);
        this.taskZone.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < taskList.size(); i++) {
            // Inflated without a parent; each row is added to taskZone further down.
            View bindLayout = inflater.inflate(R.layout.layout_point_task_item, null);
            final Map task = (Map)taskList.get(i);
            final String taskId = task.get("id").toString();
            final String taskTitle = task.get("title").toString();
            final String taskId2 = task.get("id").toString();
            // The drawable is looked up by name from the task id, e.g. id "2001" asks for
            // "point_baby_2001"; getIdentifier returns 0 when no such drawable exists.
            int taskImgResId = getResources().getIdentifier("point_baby_" + taskId2, "drawable", getPackageName());

            ((LinearLayout)bindLayout.findViewById(R.id.root1_layout)).setBackgroundResource(isGold ? R.drawable.point_gold_item_bg : R.drawable.point_sliver_item_bg);
            ImageView taskImageView = (ImageView)bindLayout.findViewById(R.id.type_imageView);
            taskImageView.setImageResource(taskImgResId);
            TextView titleText = (TextView)bindLayout.findViewById(R.id.title_textView);
            TextView contentText = (TextView)bindLayout.findViewById(R.id.content_textView);
            RelativeLayout pointZone = (RelativeLayout)bindLayout.findViewById(R.id.point_zone);
            TextView pointText = (TextView)bindLayout.findViewById(R.id.point_textView);
            ImageView pointImage = (ImageView)bindLayout.findViewById(R.id.point_imageView);
            pointImage.setImageResource(isGold ? R.drawable.icon_gold_point : R.drawable.icon_silver_point);
            final Button goButton = (Button)bindLayout.findViewById(R.id.go_btn);
            goButton.setContentDescription("前往" + task.get("title").toString());
            // The id string is the tag that the auto-open code below searches taskZone for.
            goButton.setTag("" + taskId);
            goButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View paramView)
                {
                    // Task "2001" first goes through enterDailyGame to fetch its game data; every
                    // other task opens the info dialog straight away with a null game.
                    if ("2001".equals("" + task.get("id")))
                    {
                        RewardPointActivity.callEnterDailyGame(RewardPointActivity.this, (Map)task);
                    }
                    else
                    {
                        RewardPointActivity.callShowTaskInfo(RewardPointActivity.this, (Map)task, null);
                    }
                }
            });

            titleText.setText("" + task.get("title"));
            contentText.setText("" + task.get("subTitle"));
            titleText.setTextSize(DisplayUtil.scaleTextSize(this, 16.0F));
            contentText.setTextSize(DisplayUtil.scaleTextSize(this, 14.0F));

            // "rewardPoint" must be an Integer. Example: 0 shows the subtitle and hides the point
            // zone; 20 hides the subtitle and shows "獎勵 20".
            int point = ((Integer)task.get("rewardPoint")).intValue();
            contentText.setVisibility(point == 0 ? View.VISIBLE : View.GONE);
            pointZone.setVisibility(point == 0 ? View.GONE : View.VISIBLE);
            pointText.setText("獎勵 " + point);

            View markedView = bindLayout.findViewById(R.id.marked_View);
            ImageView markedImageView = (ImageView)bindLayout.findViewById(R.id.marked_ImageView);

            // Both flags must be present Booleans, otherwise the exception leaves showTaskList
            // and, on the applyMainArea path, reaches queryMainArea's catch.
            boolean isOverDue = ((Boolean)task.get("overdue")).booleanValue();
            boolean isGeted = ((Boolean)task.get("complete")).booleanValue();
            // The overlay shows when the task is overdue or complete; overdue picks the ended
            // picture and wins when both are true.
            markedView.setVisibility((isOverDue) || (isGeted) ? View.VISIBLE : View.GONE);
            markedImageView.setImageResource(R.drawable.point_baby_ended);
            markedImageView.setImageResource(isOverDue ? R.drawable.point_baby_ended : R.drawable.point_baby_finished);

            markedImageView.setVisibility((isOverDue) || (isGeted) ? View.VISIBLE : View.GONE);
            taskZone.addView(bindLayout);

            // Replacing the listener after the row is built leaves overdue or complete rows with a
            // go button that does nothing.
            if ((isOverDue) || (isGeted)) {
                goButton.setOnClickListener(null);
            }
        }

        // Type "1001" clicks the row tagged "1002"; if no such row exists, findViewWithTag returns
        // null and the click throws. Unlike the branches below, this one needs no bound number and
        // removes "type" right after the click.
        if ((this.intentExtras != null) && (this.intentExtras.containsKey("type")) && ("1001".equals(this.intentExtras.getString("type"))))
        {
            ((Button)this.taskZone.findViewWithTag("1002")).performClick();
            this.intentExtras.remove("type");
        }
        else if ((this.intentExtras != null) && (this.intentExtras.containsKey("type")) && ("1002".equals(this.intentExtras.getString("type"))))
        {
            // While unbound, only the bind-required dialog appears and "type" is kept, so the same
            // task is tried again on the next render, such as the next resume after binding.
            if (this.bindElectricNumber.equals(""))
            {
                showBindRequiredDialog();
            }
            else
            {
                queryDailySave();
                this.intentExtras.remove("type");
            }
        }
        else if ((this.intentExtras != null) && (this.intentExtras.containsKey("type")) && ("1003".equals(this.intentExtras.getString("type"))))
        {
            if (this.bindElectricNumber.equals(""))
            {
                showBindRequiredDialog();
            }
            else
            {
                queryDailySave();
                this.intentExtras.remove("type");
            }

        }
        else if ((this.intentExtras != null) && (this.intentExtras.containsKey("type")) && ("1004".equals(this.intentExtras.getString("type"))))
        {
            if (this.bindElectricNumber.equals("")) {
                showBindRequiredDialog();
            } else {
                queryDailySave();
                this.intentExtras.remove("type");
            }
        }
        else if ((this.intentExtras != null) && (this.intentExtras.containsKey("type")) && ("1011".equals(this.intentExtras.getString("type"))))
        {
            if (this.bindElectricNumber.equals("")) {
                showBindRequiredDialog();
            } else {
                querySavePower();
                this.intentExtras.remove("type");
            }
        }
        else if ((this.intentExtras != null) && (this.intentExtras.containsKey("type")) && ("1021".equals(this.intentExtras.getString("type"))))
        {
            if (this.bindElectricNumber.equals(""))
            {
                showBindRequiredDialog();
            }
            else
            {
                queryOneOfThree();
                this.intentExtras.remove("type");
            }
        }
    }

    /**
     * With no electric numbers, offers a dialog whose OK opens the add-number screen. Otherwise it
     * lists the sorted numbers from globalVariable with search, add and edit entries, and a tap
     * either binds the number directly or opens the bind screen.
     */
    public void showElectricPicker()
    {
        if (this.electricList.size() == 0)
        {
            // The dialog is shown first and only then given its content view on its window.
            AlertDialog mDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            mDialog.setCancelable(false);
            mDialog.show();
            View bindLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            mDialog.getWindow().setContentView(bindLayout);
            TextView message = (TextView)bindLayout.findViewById(R.id.msg_textView);
            message.setText("請先新增電號");
            LinearLayout okBtn = (LinearLayout)bindLayout.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mDialog.dismiss();
                    startActivity(new Intent(RewardPointActivity.this, ENubmerAddV3Activity.class));
                }
            });
            LinearLayout closeBtn = (LinearLayout)bindLayout.findViewById(R.id.close_btn);
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mDialog.dismiss();
                }
            });
        }
        else
        {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(1);
            d.setContentView(R.layout.layout_enumber_dialog_v2);
            LinearLayout dContainer = (LinearLayout)d.findViewById(R.id.root_layout);
            this.globalVariable.attachTouchListenerRecursive(dContainer);
            TextView eListTitle = (TextView)d.findViewById(R.id.new_title);
            eListTitle.setText("請選擇電號");
            FrameLayout addButton = (FrameLayout)d.findViewById(R.id.add_btn);
            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View paramView)
                {
                    RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, ENubmerAddV3Activity.class));
                    d.dismiss();
                }
            });
            TextView editText = (TextView)d.findViewById(R.id.edit_btn);
            editText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View paramView)
                {
                    RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, ENubmerListV3Activity.class));
                    d.dismiss();
                }
            });
            LinearLayout close = (LinearLayout)d.findViewById(R.id.close_btn);
            close.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View paramView)
                {
                    d.dismiss();
                }
            });

            Window d_Window = d.getWindow();
            d_Window.getAttributes();

            d_Window.setLayout(-1, -2);

            final ListView elist = (ListView)d.findViewById(R.id.number_listView);
            // The picker lists this sorted list, not electricList; searching filters within it and
            // an empty keyword restores all of it.
            final ArrayList electrics = this.globalVariable.getSortedElectricList(this);
            this.displayedElectrics.clear();
            this.displayedElectrics.addAll(electrics);

            // The adapter holds displayedElectrics itself, so the in-place clear and addAll plus
            // notifyDataSetChanged are what update the list.
            final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this, this.displayedElectrics, this.defaultSelection);
            elist.setAdapter(adapter);
            elist.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
                {
                    d.dismiss();
                    // The position indexes the currently filtered list, which is why the map is
                    // read from displayedElectrics.
                    Map map = (Map)RewardPointActivity.this.displayedElectrics.get(paramAnonymousInt);
                    String verifiedLevel = map.get("verifiedLevel").toString();

                    if ("-1".equals(verifiedLevel)) {
                        globalVariable.showSimpleErrorDialog(RewardPointActivity.this, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    } else {
                        String electricNumber = map.get("electricNumber").toString();

                        // Example: level "1" under the new API binds at once; level "9", or any
                        // level in the old configuration, goes to openBind, which starts a screen
                        // only under the new API.
                        if (("1".equals(verifiedLevel)) && (RewardPointActivity.this.getResources().getBoolean(R.bool.isTppipNewApi))) {
                            RewardPointActivity.callBindElectric(RewardPointActivity.this, electricNumber);
                        } else {
                            RewardPointActivity.this.openBind(map);
                        }
                    }
                }
            });
            final EditText searchEditText = (EditText)d.findViewById(R.id.search_editText);
            final LinearLayout notFoundZone = (LinearLayout)d.findViewById(R.id.nodata_zone);
            notFoundZone.setVisibility(View.GONE);
            TextView searchButton = (TextView)d.findViewById(R.id.search_btn);
            searchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Keeps an entry when the keyword appears in its address, name, number or
                    // nickname, e.g. "123" matches number "00123456"; String.contains is
                    // case-sensitive, and a missing field makes toString throw.
                    String keyword = searchEditText.getText().toString();

                    if (keyword.equals(""))
                    {
                        RewardPointActivity.this.displayedElectrics.clear();
                        RewardPointActivity.this.displayedElectrics.addAll(electrics);
                    }
                    else
                    {
                        RewardPointActivity.this.displayedElectrics.clear();
                        for (int i = 0; i < electrics.size(); i++) {
                            Map thisMap = (Map)electrics.get(i);

                            boolean contains1 = thisMap.get("electricAddr").toString().contains(keyword);
                            boolean contains2 = thisMap.get("electricName").toString().contains(keyword);
                            boolean contains3 = thisMap.get("electricNumber").toString().contains(keyword);
                            boolean contains4 = thisMap.get("nickname").toString().contains(keyword);

                            if (contains1 || contains2 || contains3 || contains4) {
                                RewardPointActivity.this.displayedElectrics.add(thisMap);
                            }
                        }
                    }

                    // The not-found zone appears only when the filter leaves no entries.
                    notFoundZone.setVisibility(RewardPointActivity.this.displayedElectrics.size() == 0 ? View.VISIBLE : View.GONE);
                    adapter.notifyDataSetChanged();
                    RewardPointActivity.this.globalVariable.hideKeyboard(searchEditText);
                }
            });
            d.show();
        }
    }

    /**
     * Lists amiElectrics in a picker; a tapped entry opens the usage-analysis bill screen for that
     * number. The dialog is built in every case but shown only when at least one entry exists,
     * otherwise an error explains that no verified number qualifies.
     */
    public void showBoundElectricPicker()
    {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(1);
        d.setContentView(R.layout.layout_enumber_dialog_v3);
        LinearLayout dContainer = (LinearLayout)d.findViewById(R.id.root_layout);
        this.globalVariable.attachTouchListenerRecursive(dContainer);

        TextView eListTitle = (TextView)d.findViewById(R.id.title);
        eListTitle.setText("請選擇電號");

        FrameLayout addButton = (FrameLayout)d.findViewById(R.id.add_btn);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
            RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, ENubmerAddV3Activity.class));
            d.dismiss();
            }
        });
        TextView editText = (TextView)d.findViewById(R.id.edit_btn);
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
                RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, ENubmerListV3Activity.class));
                d.dismiss();
            }
        });
        LinearLayout close = (LinearLayout)d.findViewById(R.id.close_btn);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
                d.dismiss();
            }
        });

        Window d_Window = d.getWindow();
        d_Window.getAttributes();

        d_Window.setLayout(-1, -2);

        final ListView elist = (ListView)d.findViewById(R.id.number_listView);

        // Writes titles by amiElectrics position into the arrays sized by refreshElectricList, so
        // it needs that method to have run since amiElectrics last changed; an index past the
        // array length would throw.
        for (int i = 0; i < amiElectrics.size(); i++) {
            Map item = (Map)amiElectrics.get(i);
            String elec = item.get("electricNumber").toString();
            String verifiedLevel = item.get("verifiedLevel").toString();
            String nickName  = item.get("nickname").toString();
            String elecName =  item.get("electricAddr3").toString() + item.get("electricAddr4").toString();
            String nmAddr = "";

            if (nickName.equals("")) {
                nmAddr = "(" + elecName + ")";
            }else{
                nmAddr = "(" + nickName + ")";
            }

            if ("-1".equals(verifiedLevel)) {
                electricTitles[i] = "已過戶" + nmAddr;
                electricNumbers[i] = elec;
                item.put("title", "已過戶" + nmAddr);

            } else {
                electricTitles[i] = item.get("electricName").toString()+ nmAddr;
                electricNumbers[i] = elec;
                item.put("title", item.get("electricName").toString() + nmAddr);
            }
        }

        displayedElectrics.clear();
        displayedElectrics.addAll(amiElectrics);

        // Passing "" as the last argument means no preselected entry, unlike showElectricPicker.
        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this, this.displayedElectrics, "");
        elist.setAdapter(adapter);

        elist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView view, View view2, final int i, long l)
            {
                d.dismiss();
                Map dataMap = (Map)RewardPointActivity.this.displayedElectrics.get(i);
                String verifiedLevel = dataMap.get("verifiedLevel").toString();

                // Level "-1" gets an alert whose confirm button only closes it; the bill screen
                // opens for every other level.
                if ("-1".equals(verifiedLevel)) {
                    new AlertDialog.Builder(RewardPointActivity.this)
                            .setCancelable(false)
                            .setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。")
                            .setPositiveButton(RewardPointActivity.this.getResources().getString(
                                    R.string.button_confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    }
                            ).show();

                } else {
                    Intent intent = new Intent(RewardPointActivity.this, BillAmiV3Activity.class);
                    intent.putExtra("customNo", dataMap.get("electricNumber").toString());
                    intent.putExtra("lastTotalAmount", "0");
                    intent.putExtra("toAmi", true);
                    intent.putExtra("funcName", "住宅用電分析");
                    intent.putExtra("type", "point");
                    // With SINGLE_TOP, an existing instance at the top of the stack gets the
                    // intent instead of a new one starting.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    RewardPointActivity.this.startActivity(intent);
                }
            }
        });


        final EditText searchEditText = (EditText)d.findViewById(R.id.search_editText);
        final LinearLayout notFoundZone = (LinearLayout)d.findViewById(R.id.nodata_zone);
        notFoundZone.setVisibility(View.GONE);
        TextView searchButton = (TextView)d.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String keyword = searchEditText.getText().toString();

                if (keyword.equals(""))
                {
                    RewardPointActivity.this.displayedElectrics.clear();
                    RewardPointActivity.this.displayedElectrics.addAll(amiElectrics);
                }
                else
                {
                    RewardPointActivity.this.displayedElectrics.clear();
                    for (int i = 0; i < amiElectrics.size(); i++) {
                        Map thisMap = (Map)amiElectrics.get(i);

                        boolean contains1 = thisMap.get("electricAddr").toString().contains(keyword);
                        boolean contains2 = thisMap.get("electricName").toString().contains(keyword);
                        boolean contains3 = thisMap.get("electricNumber").toString().contains(keyword);
                        boolean contains4 = thisMap.get("nickname").toString().contains(keyword);

                        if (contains1 || contains2 || contains3 || contains4) {
                            RewardPointActivity.this.displayedElectrics.add(thisMap);
                        }
                    }
                }

                notFoundZone.setVisibility(RewardPointActivity.this.displayedElectrics.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                RewardPointActivity.this.globalVariable.hideKeyboard(searchEditText);
            }
        });

        // Only this check decides whether the built picker or the error message appears.
        if (amiElectrics.size() == 0) {
            globalVariable.showSimpleErrorDialog(RewardPointActivity.this, "因目前您未綁定已認證之AMI電號，未適用本項任務");
        } else {
            d.show();
        }
    }

    /**
     * Shows the point explanation dialog centered and 40dp narrower than the screen, e.g. a
     * 1080-pixel screen where dpToPx returns 120 gives a 960-pixel dialog. It isn't cancelable, so
     * only the close button dismisses it.
     */
    public void showPointInfoDialog()
    {
        final Dialog d = new Dialog(this, R.style.selectorDialog_v3);
        d.requestWindowFeature(1);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_point_info_dialog_v2);
        Window w = d.getWindow();
        WindowManager.LayoutParams p = w.getAttributes();
        p.gravity = Gravity.CENTER;
        w.setAttributes(p);
        w.setLayout(GlobalVariable.getDisplayWidth(this) - this.globalVariable.dpToPx(this, 40.0F), -2);

        LinearLayout closeButton = (LinearLayout)d.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Opened from task 1002 when the main area says the account isn't AMI; its fixed text says
     * only homes with a smart meter that communicates stably can join the saving-day challenge.
     */
    public void showTaskBindDialog()
    {
        final Dialog d = new Dialog(this, R.style.selectorDialog_v3);
        d.requestWindowFeature(1);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_point_task_bind_dialog);

        Window w = d.getWindow();
        WindowManager.LayoutParams p = w.getAttributes();
        p.gravity = Gravity.CENTER;
        w.setAttributes(p);

        int width = GlobalVariable.getDisplayWidth(this) - this.globalVariable.dpToPx(this, 40.0F);
        w.setLayout(width, -2);

        TextView msgTextView = (TextView)d.findViewById(R.id.msg_textView);
        msgTextView.setText("節電日挑戰僅限屬換裝智慧電表已通訊穩定之住家用電參加。");

        FrameLayout okButton = (FrameLayout)d.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Same layout and sizing as showTaskBindDialog, with caller-supplied text; querySavePower uses
     * it for the missing last-year usage case.
     */
    public void showMessageDialog(String message) {
        final Dialog d = new Dialog(this, R.style.selectorDialog_v3);
        d.requestWindowFeature(1);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_point_task_bind_dialog);

        Window w = d.getWindow();
        WindowManager.LayoutParams p = w.getAttributes();
        p.gravity = Gravity.CENTER;
        w.setAttributes(p);

        int width = GlobalVariable.getDisplayWidth(this) - this.globalVariable.dpToPx(this, 40.0F);
        w.setLayout(width, -2);

        TextView msgTextView = (TextView)d.findViewById(R.id.msg_textView);
        msgTextView.setText(message);

        FrameLayout okButton = (FrameLayout)d.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Same layout again, but the message view is left at whatever text the layout defines.
     */
    public void showBindRequiredDialog() {
        final Dialog d = new Dialog(this, R.style.selectorDialog_v3);
        d.requestWindowFeature(1);
        d.setCancelable(false);
        d.setContentView(R.layout.layout_point_task_bind_dialog);

        Window w = d.getWindow();
        WindowManager.LayoutParams p = w.getAttributes();
        p.gravity = Gravity.CENTER;
        w.setAttributes(p);

        int width = GlobalVariable.getDisplayWidth(this) - this.globalVariable.dpToPx(this, 40.0F);
        w.setLayout(width, -2);

        FrameLayout okButton = (FrameLayout)d.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramAnonymousView)
            {
                d.dismiss();
            }
        });

        d.show();
    }

    /**
     * Shows a task's title, short description and reward text, and on confirm maps the task id to
     * an action. task is a task-row map; game is the reply data from enterDailyGame, or null for
     * every other task.
     */
    public final void showTaskInfoDialog(final Map task, final Map game) {
        AlertDialog mDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        mDialog.setCancelable(false);
        // As in showElectricPicker, the dialog is shown before its window gets the inflated
        // content.
        mDialog.show();
        View bindLayout = getLayoutInflater().inflate(R.layout.layout_point_task_info_dialog, null);
        mDialog.getWindow().setContentView(bindLayout);
        TextView title1TextView = (TextView)bindLayout.findViewById(R.id.title1_textView);
        TextView shortDescTextView = (TextView)bindLayout.findViewById(R.id.shortDesc_textView);
        TextView title2TextView = (TextView)bindLayout.findViewById(R.id.title2_textView);
        TextView rewardDescTextView = (TextView)bindLayout.findViewById(R.id.rewardDesc_textView);

        final String id = "" + task.get("id");
        title1TextView.setText("" + task.get("title"));
        String shortDesc = "" + task.get("shortDesc");
        // A non-empty errorMsg stops tasks 1001, 1002 and 1003 with that message before any query
        // runs.
        final String errorMsg = task.containsKey("errorMsg") ? "" + task.get("errorMsg") : "";
        shortDescTextView.setText(shortDesc);

        // Example: shortDesc "請用電戶名本人申請" finds the phrase at index 1, so the span covers 1 to 7,
        // which is the phrase's six characters.
        int index = shortDesc.indexOf("用電戶名本人");

        if (index != -1)
        {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(shortDesc);
            ForegroundColorSpan fcsRed = new ForegroundColorSpan(-65536);
            sb.setSpan(fcsRed, index, index + 6, 33);
            SpannableString ss = new SpannableString(sb);
            shortDescTextView.setText(ss);
        }

        title2TextView.setText("獎勵內容");
        // A missing "rewardDesc" becomes the string "null", so the reward section then stays
        // visible.
        String rewardDesc = "" + task.get("rewardDesc");
        rewardDescTextView.setText("" + task.get("rewardDesc"));

        // For a game other than "lba" the fixed reward text replaces the server's; with a null
        // game the server text stays, and a game without "gameType" throws here.
        if ((game != null) && (!"lba".equals(game.get("gameType").toString()))) {
            rewardDesc = "(1) 力力圖片，可獲得銀點10點\n(2) 電寶圖片，可獲得銀點30點\n(3) 電寶＋力力圖片，可獲得銀點50點";
            rewardDescTextView.setText("(1) 力力圖片，可獲得銀點10點\n(2) 電寶圖片，可獲得銀點30點\n(3) 電寶＋力力圖片，可獲得銀點50點");
        }

        title2TextView.setVisibility(rewardDesc.equals("") ? View.GONE : View.VISIBLE);
        rewardDescTextView.setVisibility(rewardDesc.equals("") ? View.GONE : View.VISIBLE);

        FrameLayout btn1 = (FrameLayout)bindLayout.findViewById(R.id.send_btn);
        btn1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mDialog.dismiss();
                String id1 = "" + id;
                // An id with no matching case leaves i at -1, so the switch below does nothing and
                // the dialog is simply gone.
                int i = -1;

                // map the task id to a branch index via its string hash code
                switch (id1.hashCode())
                {
                    // The equals check inside each case makes an exact id match the only way to
                    // set i.
                    case 1507424:
                        if (id1.equals("1001"))
                        {
                            i = 0;
                            break;
                        }
                        break;
                        case 1507425:
                        if (id1.equals("1002"))
                        {
                            i = 1;
                            break;
                        }
                        break;
                        case 1507426:
                        if (id1.equals("1003"))
                        {
                            i = 4;
                            break;
                        }
                        break;
                    case 1537215:
                        if (id1.equals("2001"))
                        {
                            i = 5;
                            break;
                        }
                        break;
                    case 1537216:
                        if (id1.equals("2002"))
                        {
                            i = 6;
                            break;
                        }
                        break;
                    case 1537217:
                        if (id1.equals("2003"))
                        {
                            i = 7;
                            break;
                        }
                        break;
                    case 1537218:
                        if (id1.equals("2004"))
                        {
                            i = 8;
                            break;
                        }
                        break;
                    case 1537219:
                        if (id1.equals("2005"))
                        {
                            i = 9;
                            break;
                        }
                        break;
                    case 1537220:
                        if (id1.equals("2006"))
                        {
                            i = 10;
                            break;
                        }
                        break;
                    case 1537221:
                        if (id1.equals("2007"))
                        {
                            i = 11;
                            break;
                        }
                        break;
                }

                // Cases 0, 1 and 4 (ids 1001, 1002, 1003) run a server query only after their
                // checks pass; the other cases open screens directly, and cases 2 and 3 don't
                // occur.
                switch (i)
                {
                    case 0:
                        if (RewardPointActivity.this.bindElectricNumber.equals(""))
                        {
                            RewardPointActivity.this.showBindRequiredDialog();
                        }
                        else if (!"".equals(errorMsg))
                        {
                            globalVariable.showSimpleErrorDialog(RewardPointActivity.this, errorMsg);
                        }
                        else
                        {
                            RewardPointActivity.callQuerySavePower(RewardPointActivity.this);
                        }
                        break;
                    // Checks run in order: bound number, then AMI, then errorMsg, and only then
                    // the daily-save query.
                    case 1:
                        if (RewardPointActivity.this.bindElectricNumber.equals(""))
                        {
                            RewardPointActivity.this.showBindRequiredDialog();
                        }
                        else if (!RewardPointActivity.this.isAmi)
                        {
                            RewardPointActivity.this.showTaskBindDialog();
                        }
                        else if (!"".equals(errorMsg))
                        {
                            globalVariable.showSimpleErrorDialog(RewardPointActivity.this, errorMsg);
                        }
                        else
                        {
                            RewardPointActivity.callQueryDailySave(RewardPointActivity.this);
                        }
                        break;
                    case 4:
                        if (RewardPointActivity.this.bindElectricNumber.equals(""))
                        {
                            RewardPointActivity.this.showBindRequiredDialog();
                        }
                        else if (!"".equals(errorMsg))
                        {
                            globalVariable.showSimpleErrorDialog(RewardPointActivity.this, errorMsg);
                        }
                        else
                        {
                            RewardPointActivity.callQueryOneOfThree(RewardPointActivity.this);
                        }
                        break;
                    // Uses the game map from enterDailyGame, which is present here because task
                    // 2001 only reaches this dialog through that reply.
                    case 5:
                        RewardPointActivity.callOpenGame(RewardPointActivity.this, game);
                        break;
                    case 6:
                        RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, MemberCodeShareV3Activity.class));
                        break;
                    case 7:
                        RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, ENubmerListV3Activity.class));
                        break;
                    case 8:
                        RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, QuestionnaireV3Activity.class).putExtra("type", "tppip"));
                        break;
                    // Task 2005 opens the AMI number picker, which only offers verified AMI
                    // numbers.
                    case 9:
                        RewardPointActivity.this.showBoundElectricPicker();
                        break;
                    // Tasks 2006 and 2007 both open the task's "link" in WebActivity with its id
                    // and title.
                    case 10:
                        RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, WebActivity.class).putExtra("type", "tppip").putExtra("id", id).putExtra("title", "" + task.get("title")).putExtra("url", "" + task.get("link")).addFlags(603979776));
                        break;
                    case 11:
                        RewardPointActivity.this.startActivity(new Intent(RewardPointActivity.this, WebActivity.class).putExtra("type", "tppip").putExtra("id", id).putExtra("title", "" + task.get("title")).putExtra("url", "" + task.get("link")).addFlags(603979776));
                }

            }
        });
        LinearLayout closeButton = (LinearLayout)bindLayout.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Starts the bind screen only under the new API, passing every map entry as a string; a null
     * value makes toString throw here.
     */
    public void openBind(Map paramMap)
    {
        Bundle localBundle = new Bundle();

        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            for (Object key : paramMap.keySet()) {
                localBundle.putString(key.toString(), paramMap.get(key).toString());
            }

            Intent localIntent = new Intent(this, RewardPointBindV2Activity.class);
            localIntent.putExtras(localBundle);
            startActivity(localIntent);
        }
    }

    /**
     * Passes the three shared fields plus the reply map, wrapped in SerializableMap under "mapS"
     * so the Bundle can carry it.
     */
    public final void openGoldTask1(Map map)
    {
        Objects.toString(map);
        Bundle localBundle = new Bundle();
        localBundle.putString("tppipToken", String.valueOf(tppipToken));
        localBundle.putString("bindElectricNumber", String.valueOf(bindElectricNumber));
        localBundle.putString("bindPeriod", String.valueOf(bindPeriod));

        SerializableMap localSerializableMap = new SerializableMap();
        localSerializableMap.setMap(map);
        localBundle.putSerializable("mapS", localSerializableMap);

        Intent localIntent = new Intent(RewardPointActivity.this, RewardPointGoldTask1Activity.class);
        localIntent.putExtras(localBundle);
        startActivity(localIntent);
    }

    public final void openGoldTask2(Map map) {
        Objects.toString(map);
        Bundle localBundle = new Bundle();
        localBundle.putString("tppipToken", String.valueOf(tppipToken));
        localBundle.putString("bindElectricNumber", String.valueOf(bindElectricNumber));
        localBundle.putString("bindPeriod", String.valueOf(bindPeriod));

        SerializableMap localSerializableMap = new SerializableMap();
        localSerializableMap.setMap(map);
        localBundle.putSerializable("mapS", localSerializableMap);

        Intent localIntent = new Intent(RewardPointActivity.this, RewardPointGoldTask2Activity.class);
        localIntent.putExtras(localBundle);
        startActivity(localIntent);
    }

    /**
     * "join", "canJoin" and "status" are read and must be present Booleans and a string, or the
     * exception reaches queryOneOfThree's catch. Beyond openGoldTask1's extras, this screen also
     * gets hasJoinWebLogin and nextBillReadText.
     */
    public final void openGoldTask3(Map map) {
        Objects.toString(map);
        boolean join = ((Boolean)map.get("join")).booleanValue();
        boolean canJoin = ((Boolean)map.get("canJoin")).booleanValue();
        String status = map.get("status").toString();

        String nextBillReadText = map.get("nextBillReadText").toString();

        Bundle localBundle = new Bundle();
        localBundle.putString("tppipToken", String.valueOf(tppipToken));
        localBundle.putString("bindElectricNumber", String.valueOf(bindElectricNumber));
        localBundle.putString("bindPeriod", String.valueOf(bindPeriod));
        localBundle.putBoolean("hasJoinWebLogin", hasJoinWebLogin);
        localBundle.putString("nextBillReadText", nextBillReadText);

        SerializableMap localSerializableMap = new SerializableMap();
        localSerializableMap.setMap(map);
        localBundle.putSerializable("mapS", localSerializableMap);

        Intent localIntent = new Intent(RewardPointActivity.this, RewardPointGoldTask3Activity.class);
        localIntent.putExtras(localBundle);
        startActivity(localIntent);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Opens the unbind screen with the current token and web-login flag.
            case R.id.cancel_btn:
                Bundle localBundle = new Bundle();
                localBundle.putString("tppipToken", String.valueOf(this.tppipToken));
                localBundle.putBoolean("hasJoinWebLogin", this.hasJoinWebLogin);
                Intent localIntent = new Intent(this, RewardPointUnBindActivity.class);
                localIntent.putExtras(localBundle);
                startActivity(localIntent);
                break;
            case R.id.add_btn:
                showElectricPicker();
                break;
            // Hands over the point lists from the last main-area load; queryMainArea disables this
            // button when that load fails.
            case R.id.point_btn:
                Bundle bundle = new Bundle();
                bundle.putSerializable("silverPointList", this.silverPointList);
                bundle.putSerializable("goldPointList", this.goldPointList);
                Intent intent = new Intent(this, RewardPointRecordActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.codeShare_btn:
                startActivity(new Intent(this, MemberCodeShareV3Activity.class));
                break;
            case R.id.info_btn:
                showPointInfoDialog();
                break;
            case R.id.back_btn:
                finish();
                break;
            // The first tab shows the silver list, which may be null and then just shows
            // noSilverPic.
            case R.id.tab_btn1:
                this.selectedTab = 0;
                this.tabText1.setTextColor(getResources().getColor(R.color.text_dark));
                this.tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                this.tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                this.tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                this.tabIcon1.setVisibility(View.VISIBLE);
                this.tabIcon2.setVisibility(View.INVISIBLE);

                 showTaskList(this.silverTaskList, false);
                break;
            // The second tab shows the gold list; applyMainArea clicks this tab after every
            // successful load.
            case R.id.tab_btn2:
                selectedTab = 1;
                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabText2.setTextColor(getResources().getColor(R.color.text_dark));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabIcon1.setVisibility(View.INVISIBLE);
                tabIcon2.setVisibility(View.VISIBLE);
                showTaskList(this.goldTaskList, true);
                break;
        }
    }

    /**
     * Order matters: the layout must be set before initViews looks up views, and initViews must
     * assign globalVariable before the log call uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point);
        this.intentExtras = getIntent().getExtras();
        initViews();
        globalVariable.logFunctionEvent(this, "Y", "節電挑戰活動", "節電挑戰活動-首頁");
    }

    /**
     * Reloads the main area on every resume, so points, binding and tasks are fresh after
     * returning from the bind, unbind or task screens; refreshElectricList reads only the local
     * holder, not that reply.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        queryMainArea();
        refreshElectricList();
    }
}
