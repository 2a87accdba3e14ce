/*
 * Runs a daily two-dice board game whose outcome is fixed in advance by the reward points in the
 * launching intent. Pressing start makes startGame map the reward to a step count and split it
 * into two dice faces. It then launches a background ticker thread that posts one message per step
 * to a main-thread Handler. The handler moves the single visible flag around the board and, once
 * the ticker has set stopped, calls submitGameFinish, which reports completion to the server and,
 * on success, opens the result dialog. tickCount and stopped are shared between the ticker thread
 * and the main thread.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;

public class RewardPointGame1Activity extends BaseActivity implements View.OnClickListener {

    /**
     * class TAG
     */
    public static final String TAG = RewardPointGame1Activity.class.getSimpleName();


    /**
     * global variable
     */
    public GlobalVariable globalVariable53;

    /**
     * loading Dialog
     */
    public Dialog loadingDialog;

    /**
     * page
     */
    public ImageView backButton, startButton, infoButton;

    public LinearLayout pointButton;
    /**
     * Show the two dice faces; startGame sets both their text and a background drawable looked up
     * by name.
     */
    public Button diceButton1, diceButton2;

    /**
     * Background thread created by startTicker; onDestroy interrupts it so its sleep ends and the
     * loop exits.
     */
    public Thread ticker;
    /**
     * Created in initHandler on the main thread, so messages posted from the ticker thread are
     * handled on the main thread, where views may be changed.
     */
    public Handler handler;

    /**
     * Button suffixes split into three groups, each given its own icon by initViews; together the
     * three groups hold the same 12 suffixes as allSlots.
     */
    public String[] slotGroupA = {"1", "4", "13", "16"};
    public String[] slotGroupB = {"2", "5", "12", "15"};
    public String[] slotGroupC = {"3", "8", "9", "14"};

    public Bundle extras;
    /**
     * Step counts (dice sums) that may be drawn for a 50-point reward; slotsFor10 and slotsFor30
     * do the same for 10 and 30 points. They count moves along allSlots, are not button suffixes,
     * and all lie in 2..12, the range two dice can show.
     */
    public String[] slotsFor50 = {"12", "3", "6", "9"};
    public String[] slotsFor10 = {"2", "4", "8", "10"};
    public String[] slotsFor30 = {"5", "7", "11"};

    /**
     * Board order the flag walks in: step n lights the flag of allSlots[n % 12], so a step count
     * of 9 ends on suffix "1", and 12 wraps to position 0, suffix "4".
     */
    public String[] allSlots = {"4", "8", "12", "16", "15", "14", "13", "9", "5", "1", "2", "3"};

    /**
     * Set from the intent's rewardPoint extra by startGame and shown in the result dialog.
     */
    public String rewardPoint = "0";
    /**
     * resultShown becomes true after a successful finish call, and requestPending is true while a
     * call is in flight or its error dialog is open; submitGameFinish sends only when both are
     * false.
     */
    public boolean resultShown = false;
    public boolean requestPending = false;
    /**
     * Shared with the ticker thread: tickCount is the next step number to post, and stopped ends
     * the ticker loop and tells the handler the last step has arrived.
     */
    public int tickCount = 0;
    public boolean stopped = false;


    @Override
    public void onClick(View v) {
        Intent it;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.start_btn:
                // The button stays disabled until the handler sees the final step; if startGame
                // returns early for an unknown reward, nothing re-enables it.
                startButton.setEnabled(false);
                startButton.setImageResource(R.drawable.point_game_start_icon1);
                startGame();
                break;
            case R.id.info_btn:
                showInfoDialog();
                break;
            case R.id.point_btn:
                it = new Intent(RewardPointGame1Activity.this, RewardPointGamePointListActivity.class);
                startActivity(it);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_game1);
        //Get intent 帶過來extras (id,rewardPoint)
        extras = getIntent().getExtras();
        // Initializing UI
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ticker != null) {
            // Interrupting makes Thread.sleep in the ticker throw InterruptedException, which
            // breaks its loop.
            ticker.interrupt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        // create GlobalVariable Object
        globalVariable53 = (GlobalVariable) getApplicationContext();
        // 建立共用的進度條
        loadingDialog = globalVariable53.createProgressDialog(this, loadingDialog);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        startButton = findViewById(R.id.start_btn);
        startButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        pointButton = findViewById(R.id.point_btn);
        pointButton.setOnClickListener(this);
        diceButton1 = (Button) findViewById(R.id.dice_btn1);
        diceButton2 = (Button) findViewById(R.id.dice_btn2);
        // Each suffix g needs a layout button named btn plus g for the cell and btnF plus g for
        // its flag; getIdentifier resolves these names at run time, and every flag starts hidden.
        for (String g : slotGroupA) {
            int res = this.getResources().getIdentifier("btn" + g, "id", this.getPackageName());
            int res2 = this.getResources().getIdentifier("btnF" + g, "id", this.getPackageName());
            Button btn = (Button) findViewById(res);
            btn.setBackgroundResource(R.drawable.point_game1_icon1);
            Button btn2 = (Button) findViewById(res2);
            btn2.setBackgroundResource(R.drawable.point_game1_icon_flag);
            btn2.setVisibility(View.GONE);
        }

        for (String g : slotGroupB) {
            int res = this.getResources().getIdentifier("btn" + g, "id", this.getPackageName());
            int res2 = this.getResources().getIdentifier("btnF" + g, "id", this.getPackageName());
            Button btn = (Button) findViewById(res);
            btn.setBackgroundResource(R.drawable.point_game1_icon2);
            Button btn2 = (Button) findViewById(res2);
            btn2.setBackgroundResource(R.drawable.point_game1_icon_flag);
            btn2.setVisibility(View.GONE);
        }

        for (String g : slotGroupC) {
            int res = this.getResources().getIdentifier("btn" + g, "id", this.getPackageName());
            int res2 = this.getResources().getIdentifier("btnF" + g, "id", this.getPackageName());
            Button btn = (Button) findViewById(res);
            btn.setBackgroundResource(R.drawable.point_game1_icon3);
            Button btn2 = (Button) findViewById(res2);
            btn2.setBackgroundResource(R.drawable.point_game1_icon_flag);
            btn2.setVisibility(View.GONE);
        }

        // Must run before any start click, since the ticker posts to this handler.
        initHandler();
    }





    /**
     * Non-cancelable dialog, shown after a successful finish call, that displays rewardPoint; its
     * width is the screen width less 40 dp.
     */
    public void showResultDialog() {
        final Dialog dialog = new Dialog(RewardPointGame1Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_result_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        TextView rewardPointTextView = (TextView) dialog.findViewById(R.id.rewardPoint_textView);
        rewardPointTextView.setText(rewardPoint);
        TextView noteTextView = (TextView) dialog.findViewById(R.id.note_textView);
        noteTextView.setText("銀點已匯入您的帳號\n歡迎明天再來玩！");


        int dialogWidth = GlobalVariable.getDisplayWidth(RewardPointGame1Activity.this) - globalVariable53.dpToPx(this, 40);
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        FrameLayout okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                RewardPointGame1Activity.this.finish();

            }
        });

        // Opens the point list on top without dismissing the dialog, so the dialog is still shown
        // on return.
        LinearLayout pointButton = dialog.findViewById(R.id.point_btn);
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent(RewardPointGame1Activity.this, RewardPointGamePointListActivity.class);
                startActivity(it);

            }
        });
        dialog.show();
    }


    /**
     * Reports the finished game to the server at most once while the flags hold: a second call
     * from the handler or a replayed game sends nothing. The path ends with the id extra and the
     * body is an empty map.
     */
    public final void submitGameFinish() {
        if (!requestPending && !resultShown) {
            requestPending = true;
            // Each outcome of the callback below, including the exception path and login timeout,
            // dismisses this dialog.
            loadingDialog.show();
            // 建立及設定ApiRequest
            RequestTask request = new RequestTask();
            HashMap params = new HashMap<>();
            // 建立及設定存取Token
            String accessToken = globalVariable53.getStringPreference("access_token", this);
            // 呼叫 API
            request.execute("POST", "member/tppip/dailyGame/finish/" + extras.get("id"), accessToken, params, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map resultBody) {
                    try {
                        // 當呼叫失敗
                        if (((Integer) resultBody.get("code")).intValue() != 1) {
                            // Server refusal: requestPending stays true until OK is pressed, which
                            // then closes the activity.
                            final AlertDialog alertDialog = new AlertDialog.Builder(RewardPointGame1Activity.this, R.style.errorDialog_v2).create();
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                            LayoutInflater inflater = getLayoutInflater();
                            final View dialoglayout = inflater.inflate(R.layout.layout_new_error_dialog, null);
                            alertDialog.getWindow().setContentView(dialoglayout);
                            TextView contentTextView = dialoglayout.findViewById(R.id.msg_textView);
                            contentTextView.setText(resultBody.get("message").toString());

                            LinearLayout okButton = (LinearLayout) dialoglayout.findViewById(R.id.ok_btn);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPending = false;
                                    alertDialog.dismiss();
                                    RewardPointGame1Activity.this.finish();
                                }
                            });

                        } else {
                            // Marking resultShown before showing the dialog keeps any later call
                            // from sending a second finish request.
                            resultShown = true;
                            requestPending = false;
                            showResultDialog();

                        }

                    } catch (Exception ex) {
                        // Reached when the body lacks a usable code or message, for example a null
                        // code or a non-Integer one failing the cast; requestPending then stays
                        // true, so no further request is sent from this screen.
                        globalVariable53.showSimpleErrorDialog(RewardPointGame1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        android.util.Log.getStackTraceString(ex);

                    }
                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map resultBody) {
                    // Only the loading dialog is closed here; requestPending stays true, so later
                    // calls send nothing.
                    loadingDialog.dismiss();
                }
            });
        }
    }


    public final void initHandler() {
        // Message what 1 carries the step number as a String in obj.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        int count = Integer.parseInt((String) msg.obj);
                        // Moves the single visible flag to the board position for this step.
                        highlightSlot(allSlots[count % allSlots.length]);
                        // The ticker sets stopped before posting the final step, so the message
                        // for that step sees it true; if an earlier queued message also sees it,
                        // the pending and shown flags keep a repeat from sending.
                        if (stopped) {
                            submitGameFinish();
                            startButton.setEnabled(true);
                        }
                        break;
                }
            }
        };
    }




    /**
     * Picks a step count for the reward, shows two dice that sum to it, and starts the ticker that
     * walks the flag that many steps. Rewards other than 10, 30 and 50 leave targetSlot empty and
     * return with nothing started.
     */
    public final void startGame() {
        rewardPoint = extras.getString("rewardPoint");
        String targetSlot = "";
        int randomPosition = 0;
        int groupA = 0;
        int groupB = 0;
        if ("10".equals(rewardPoint)) {
            // Draws an index into this reward's list through InputValidator.randomInt with bounds
            // 0 and length minus 1.
            randomPosition = InputValidator.randomInt(0, slotsFor10.length - 1);
            targetSlot = slotsFor10[randomPosition];
        } else if ("30".equals(rewardPoint)) {
            randomPosition = InputValidator.randomInt(0, slotsFor30.length - 1);
            targetSlot = slotsFor30[randomPosition];
        } else if ("50".equals(rewardPoint)) {
            randomPosition = InputValidator.randomInt(0, slotsFor50.length - 1);
            targetSlot = slotsFor50[randomPosition];
        }

        if ("".equals(targetSlot)) {
            return;
        }

        // 將目標格數拆成兩顆骰子的點數 (每顆 1~6)
        int num = Integer.parseInt(targetSlot);
        // Splits the sum so both dice stay within 1..6: above 6 the first die is drawn from num -
        // 6 up to 6, e.g. 9 gives a first die of 3..6 and a second of 6..3; at 6 or below it is
        // drawn from 1 to num - 1, e.g. 2 gives 1 and 1.
        if (num > 6) {
            groupA = InputValidator.randomInt(num - 6, 6);
        } else {
            groupA = InputValidator.randomInt(1, num - 1);
        }
        groupB = num - groupA;

        diceButton1.setText(groupA + "");
        diceButton2.setText(groupB + "");

        // Dice images are looked up by name, so drawables point_game1_dice1 through
        // point_game1_dice6 must exist.
        int res = getResources().getIdentifier("point_game1_dice" + groupA, "drawable", getPackageName());
        diceButton1.setBackgroundResource(res);
        int res2 = getResources().getIdentifier("point_game1_dice" + groupB, "drawable", getPackageName());
        diceButton2.setBackgroundResource(res2);

        if (!"".equals(targetSlot)) {

            // Clears any flag left from a previous run before the walk starts.
            for (String s : allSlots) {
                Button flag = (Button) findViewById(this.getResources().getIdentifier("btnF" + s, "id", this.getPackageName()));
                flag.setVisibility(View.GONE);
            }

            // Reset before the thread starts so a replay begins from step 0 and is not ended at
            // once by the previous run's stopped flag.
            tickCount = 0;
            stopped = false;
            startTicker(Integer.parseInt(targetSlot));
        }


    }

    // 每 300ms 前進一格，直到走到目標格數
    public final void startTicker(final int ticks) {
        // Posts step numbers 0 through ticks, ticks + 1 messages in all; e.g. 9 steps post 0..9,
        // the last after nine 300 ms sleeps, about 2.7 s.
        ticker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        // stopped is set before the final post so the handler sees it with that
                        // message, and the loop ends after this pass.
                        if (tickCount == ticks) {
                            stopped = true;
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "" + tickCount;
                        handler.sendMessage(msg);
                        tickCount++;
                        Thread.sleep(300);
                    } catch (Exception ex) {
                        android.util.Log.getStackTraceString(ex);
                        // An interrupt from onDestroy ends the loop; any other exception clears
                        // stopped and the loop goes on.
                        if (ex instanceof InterruptedException) {
                            break;
                        }
                        stopped = false;
                    }
                }
            }
        });
        ticker.start();
    }

    /**
     * Shows only the flag whose suffix equals targetSlot and hides the other eleven; a value not
     * in allSlots hides them all.
     */
    public final void highlightSlot(String targetSlot) {
        for (String s : allSlots) {
            Button flag = (Button) findViewById(this.getResources().getIdentifier("btnF" + s, "id", this.getPackageName()));
            if (s.equals(targetSlot)) {
                flag.setVisibility(View.VISIBLE);
            } else {
                flag.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Non-cancelable rules dialog sized like the result dialog; only its close button dismisses
     * it.
     */
    public void showInfoDialog() {
        final Dialog dialog = new Dialog(RewardPointGame1Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_info2_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        int dialogWidth = GlobalVariable.getDisplayWidth(RewardPointGame1Activity.this) - globalVariable53.dpToPx(this, 40);
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout closeButton = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
