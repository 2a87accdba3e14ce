/*
 * Runs a board game in which a tap on start draws a step count for the reward level passed in the
 * launch extras, shows two dice that add up to it, and moves a flag marker one cell every 300 ms
 * around the twelve cells of btnRouteAry. A worker thread counts the steps and posts each count to
 * a main-thread Handler. The Handler shows the flag on the matching cell and, once the worker has
 * flagged the last step, sends the finished game to the server. The worker and the Handler share
 * timerCount and isTimerEnd, while isLoading and isFinishing keep the finish request from going
 * out twice. A successful reply opens a result dialog; any other code shows the server message and
 * then closes the screen.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.v3.RewardPointGamePointListActivity;

import java.util.HashMap;
import java.util.Map;

public class RewardPointGame1Activity extends BasicActivity implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = RewardPointGame1Activity.class.getSimpleName();
    @SuppressWarnings("unused")
    public static final int DEFAULT_VALUE = 0;

    /**
     * Each id in btn1Ary, btn2Ary and btn3Ary names a cell button "btn<id>" and its flag overlay
     * "btnF<id>". Both are found by resource name at run time, so every listed id must exist in
     * the layout. Cells get one of three icons by group, and all flags start hidden.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        start_btn = findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);

        info_btn = findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        point_btn = findViewById(R.id.point_btn);
        point_btn.setOnClickListener(this);

        dice_btn1 = findViewById(R.id.dice_btn1);
        dice_btn2 = findViewById(R.id.dice_btn2);

        int resID;
        int resIDF;

        for (String s : btn1Ary) {
            resID = getResources().getIdentifier("btn" + s , "id", getPackageName());
            resIDF = getResources().getIdentifier("btnF" + s , "id", getPackageName());

            Button bindBtn = findViewById(resID);
            bindBtn.setBackgroundResource(R.drawable.point_game1_icon1);

            Button bindBtnF = findViewById(resIDF);
            bindBtnF.setBackgroundResource(R.drawable.point_game1_icon_flag);
            bindBtnF.setVisibility(View.GONE);
        }

        for (String s : btn2Ary) {
            resID = getResources().getIdentifier("btn" + s , "id", getPackageName());
            resIDF = getResources().getIdentifier("btnF" + s , "id", getPackageName());

            Button bindBtn = findViewById(resID);
            bindBtn.setBackgroundResource(R.drawable.point_game1_icon2);

            Button bindBtnF = findViewById(resIDF);
            bindBtnF.setBackgroundResource(R.drawable.point_game1_icon_flag);
            bindBtnF.setVisibility(View.GONE);
        }

        for (String s : btn3Ary) {
            resID = getResources().getIdentifier("btn" + s , "id", getPackageName());
            resIDF = getResources().getIdentifier("btnF" + s , "id", getPackageName());

            Button bindBtn = findViewById(resID);
            bindBtn.setBackgroundResource(R.drawable.point_game1_icon3);

            Button bindBtnF = findViewById(resIDF);
            bindBtnF.setBackgroundResource(R.drawable.point_game1_icon_flag);
            bindBtnF.setVisibility(View.GONE);
        }

        // The Handler is built here, before start can be tapped, because the worker started by
        // subscribe reaches it through getHandler and needs it to be non-null.
        initHandler();
    }

    /**
     * Sends the finished game as an empty-body POST to the finish endpoint for the extras "id",
     * using the stored access token. The isLoading and isFinishing guard drops any call made while
     * a request is pending or after the server has accepted one.
     */
    private void getdailyGameFinsh() {

        if (!isLoading && !isFinishing) {
            isLoading = true;

            progress_dialog.show();
            Map<String, Object> inputDataMap = new HashMap<>();

            String url = "member/tppip/dailyGame/finish/" + bundle.get("id");

            RequestTask requestTask_123 = new RequestTask();

            requestTask_123.execute("POST",
                    url,
                    globalVariable.getStringPreference("access_token", this),
                    inputDataMap,
                    this.getApplicationContext(),
                    new RequestTaskHandler() {

                        @SuppressWarnings("unused")
                        @Override
                        public void onPostExecute(Map<String, Object> result) {
                            try {
                                // A code of 1 means success. A missing or non-integer "code" makes
                                // the cast throw, which lands in the catch below.
                                int resultCode = (int) result.get("code");

                                if (resultCode == 1) {
                                    // isFinishing stays true for the rest of the screen's life, so
                                    // any later finish call returns at once.
                                    isFinishing = true;
                                    isLoading = false;
                                    showResultDialog();
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(RewardPointGame1Activity.this, R.style.errorDialog_v2);
                                    final AlertDialog alertDialog = alert.create();
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();

                                    LayoutInflater inflater = getLayoutInflater();
                                    View layout = inflater.inflate(R.layout.layout_new_error_dialog, null);
                                    Window window = alertDialog.getWindow();
                                    window.setContentView(layout);

                                    TextView msg_textView = layout.findViewById(R.id.msg_textView);
                                    msg_textView.setText(result.get("message").toString());

                                    LinearLayout ok_btn = layout.findViewById(R.id.ok_btn);

                                    ok_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // On a rejected finish, the screen closes once the
                                            // user acknowledges the message.
                                            isLoading = false;
                                            alertDialog.dismiss();

                                            finish();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                globalVariable.showSimpleErrorDialog(RewardPointGame1Activity.this, RewardPointGame1Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                                Log.getStackTraceString(ex);
                            }
                            // Reached after success, rejection or exception alike, so the progress
                            // dialog is closed on each of those paths.
                            progress_dialog.dismiss();
                        }

                        @SuppressWarnings("unused")
                        @Override
                        public void loginTimeOut(Map<String, Object> result) {
                            progress_dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * These static pass-throughs let the Handler and the worker thread reach this instance's
     * handler, finish request and flag placement.
     */
    public static Handler getHandler(RewardPointGame1Activity instance) {
        return instance.handler;
    }

    public static void finishDailyGame(RewardPointGame1Activity instance) {
        instance.getdailyGameFinsh();
    }


    public static void selectRoute(RewardPointGame1Activity instance, String pointItem) {
        instance.setRoute(pointItem);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds it, which is the main
     * thread during onCreate. So flag changes and the finish request run on the UI thread even
     * though the counts come from the worker.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);

                if (message.what == 1) {
                    String threadNum = (String) message.obj;
                    // The count arrives as a string and is wrapped by the route length. With 12
                    // cells, a count of 12 gives index 0, so the flag lands back on cell "4".
                    int count = Integer.parseInt(threadNum);
                    count = count % (btnRouteAry.length);

                    selectRoute(RewardPointGame1Activity.this, btnRouteAry[count]);

                    // The worker sets isTimerEnd just before it posts the final count, so the
                    // finish request and the re-enabled start button follow the last flag move.
                    if (isTimerEnd) {
                        finishDailyGame(RewardPointGame1Activity.this);
                        start_btn.setEnabled(true);
                    }
                }
            }
        };
    }

    /**
     * The worker posts counts 0 through step, one every 300 ms, so the flag moves step cells from
     * index 0. For step 5 it posts 0 to 5 and stops on btnRouteAry[5], cell "15". An interrupt
     * during the sleep ends the loop early through the catch.
     */
    private void subscribe(int step) {
        stepTimerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!isTimerEnd) {
                    try {

                        // This check comes before the send, so the message for the last count is
                        // the one the Handler handles with isTimerEnd already true.
                        if (timerCount == step) {
                            isTimerEnd = true;
                        }

                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "" + timerCount;
                        getHandler(RewardPointGame1Activity.this).sendMessage(msg);
                        timerCount++;
                        Thread.sleep(300);

                    } catch (Exception ex) {
                        Log.getStackTraceString(ex);
                        return;
                    }
                }
            }
        });

        stepTimerThread.start();
    }

    /**
     * The reward level from the extras selects a table: "10" draws from ary10P, "30" from ary30P
     * and "50" from ary50P. Any other level leaves the string empty, and the method returns before
     * drawing dice or starting the timer.
     */
    private void setDegree() {
        rewardPoint = bundle.getString("rewardPoint");

        String digegrStr = "";

        if ("10".equals(rewardPoint)) {
            digegrStr = ary10P[InputValidator.randomInt(0, ary10P.length - 1)];
        } else if ("30".equals(rewardPoint)) {
            digegrStr = ary30P[InputValidator.randomInt(0, ary30P.length - 1)];
        } else if ("50".equals(rewardPoint)) {
            digegrStr = ary50P[InputValidator.randomInt(0, ary50P.length - 1)];
        }

        if (digegrStr.equals("")) {
            return;
        }

        int step = Integer.parseInt(digegrStr);


        // Splits step into two dice of 1 to 6 each. Above 6, the first die's lower bound is step -
        // 6 so the second cannot exceed 6; otherwise its upper bound is step - 1 so the second is
        // at least 1. For step 9 the first die is drawn from 3 to 6, giving pairs such as 3+6 or
        // 6+3. For step 2 both bounds are 1, giving 1+1.
        int dice1_max = 6;
        int dice1_min = 1;
        int dice1;
        int dice2;

        if (step > dice1_max) {
            dice1_min = step - dice1_max;
            dice1_max = 6;
        } else {
            dice1_max = step - 1;
        }

        dice1 = InputValidator.randomInt(dice1_min, dice1_max);
        dice2 = step - dice1;


        dice_btn1.setText(dice1 + "");
        dice_btn2.setText(dice2 + "");

        int resId1;
        // Die faces are looked up by name, so a drawable point_game1_dice<n> must exist for every
        // value from 1 to 6.
        resId1 = getResources().getIdentifier("point_game1_dice" + dice1, "drawable", getPackageName());
        dice_btn1.setBackgroundResource(resId1);

        int resId2;
        resId2 = getResources().getIdentifier("point_game1_dice" + dice2, "drawable", getPackageName());
        dice_btn2.setBackgroundResource(resId2);


        // Clears any flag left from a previous round and resets the shared timer state before the
        // new worker starts. If isTimerEnd were still true, the new worker's loop would not run at
        // all.
        if (!digegrStr.equals("")) {

            int resID;

            for (String s : btnRouteAry) {
                resID = getResources().getIdentifier("btnF" + s , "id", getPackageName());
                Button bindBtn = findViewById(resID);
                bindBtn.setVisibility(View.GONE);
            }

            timerCount = 0;
            isTimerEnd = false;
            // Adding DEFAULT_VALUE, which is 0, leaves the drawn step unchanged.
            subscribe(Integer.parseInt(digegrStr) + DEFAULT_VALUE);
        }
    }

    /**
     * Shows the flag overlay of the cell whose id equals pointItem and hides every other flag on
     * the route, so only the current cell is marked.
     */
    private void setRoute(String pointItem) {
        int resID;

        for (String s : btnRouteAry) {
            resID = getResources().getIdentifier("btnF" + s , "id", getPackageName());
            Button bindBtn = findViewById(resID);

            if (s.equals(pointItem)) {
                bindBtn.setVisibility(View.VISIBLE);
            } else {
                bindBtn.setVisibility(View.GONE);
            }
        }
    }

    public ImageView back_btn, start_btn, info_btn;
    public LinearLayout point_btn;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;
    public Button dice_btn1, dice_btn2;
    public Thread stepTimerThread;
    private Handler handler;

    /**
     * Cell ids grouped by icon. Together they cover the same twelve ids as btnRouteAry.
     */
    public String[] btn1Ary = { "1", "4", "13", "16" };
    public String[] btn2Ary = { "2", "5", "12", "15" };
    public String[] btn3Ary = { "3", "8", "9", "14" };

    /**
     * Step counts each reward level can draw. Every value lies between 2 and 12, so it can always
     * be shown as two dice.
     */
    public String[] ary50P = { "12","3", "6", "9"};
    public String[] ary10P = { "2","4", "8", "10"};
    public String[] ary30P = { "5", "7", "11" };

    /**
     * Cell ids in the order the flag visits them. Index 0 is the starting cell, and counts wrap
     * around after index 11.
     */
    public String[] btnRouteAry = { "4", "8", "12", "16", "15", "14", "13", "9", "5", "1", "2", "3" };

    public String rewardPoint = "0";

    public boolean isFinishing = false;
    public boolean isLoading = false;

    /**
     * The worker writes timerCount and isTimerEnd, setDegree resets them, and the Handler reads
     * isTimerEnd.
     */
    public int timerCount = 0;
    public boolean isTimerEnd = false;


    /**
     * The title feature must be requested before setContentView. The extras are stored before
     * declare so that setDegree and the finish request can read them later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reward_point_game1);

        bundle = getIntent().getExtras();

        declare();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Interrupting wakes the worker from its sleep. Its InterruptedException is caught and the
        // run returns, so no more counts are posted to a closed screen.
        if (stepTimerThread != null) {
            stepTimerThread.interrupt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_btn:
                showInfoDialog();
                break;
            case R.id.back_btn:
                finish();
                break;
            // Start stays disabled until the Handler sees the last step, which stops a second
            // worker from running over the same timer fields.
            case R.id.start_btn:
                start_btn.setEnabled(false);
                start_btn.setImageResource(R.drawable.point_game_start_icon1);
                setDegree();
                break;
            case R.id.point_btn:
                Intent intent = new Intent(this, RewardPointGamePointListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a non-cancelable rules dialog that closes only through its close button. It is centred
     * and as wide as the display less a 40 dp margin.
     */
    public void showInfoDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_info2_dialog);

        final Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0f), WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout close_btn = dialog.findViewById(R.id.close_btn);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opened after the server accepts the finish, this dialog shows the reward level from the
     * extras and a fixed note. Its OK button closes the screen, while its points button opens the
     * points list and leaves the dialog up.
     */
    public void showResultDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_result_dialog);

        final Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);

        TextView height_textView = dialog.findViewById(R.id.rewardPoint_textView);
        height_textView.setText(rewardPoint);

        TextView note_textView = dialog.findViewById(R.id.note_textView);
        note_textView.setText("銀點已匯入您的帳號\n歡迎明天再來玩！");

        // The width is the display width less 40 dp, converted to pixels through dpToPx.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0f), WindowManager.LayoutParams.WRAP_CONTENT);
        FrameLayout ok_btn = dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                finish();
            }
        });

        LinearLayout point_btn = dialog.findViewById(R.id.point_btn);
        point_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RewardPointGame1Activity.this, RewardPointGamePointListActivity.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }
}
