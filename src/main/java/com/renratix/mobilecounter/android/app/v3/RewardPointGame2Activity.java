/*
 * Runs a daily spinning-wheel game whose stopping angle is fixed in advance by the reward points
 * in the launching intent. During setup, startGame picks an angle for the reward and startSpin
 * builds, but does not start, a one-second rotation. The start button then plays that rotation on
 * the wheel image. When the rotation ends, submitGameFinish reports the game to the server and, on
 * success, shows the result dialog with the reward.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class RewardPointGame2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * class TAG
     */
    public static final String TAG = RewardPointGame2Activity.class.getSimpleName();

    /**
     * global variable
     */
    public GlobalVariable globalVariable54;

    /**
     * loading Dialog
     */
    public Dialog loadingDialog;

    /**
     * page
     */
    public ImageView backButton, startButton, infoButton, circleImage, baseImage;


    public LinearLayout pointButton;


    public Bundle extras;

    /**
     * Taken from the intent's rewardPoint extra in startGame and displayed by showResultDialog.
     */
    public String rewardPoint = "0";
    /**
     * Guard flags for submitGameFinish: resultShown is set after a success, and requestPending
     * while a call or its error dialog is open.
     */
    public boolean resultShown = false;
    public boolean requestPending = false;

    /**
     * Built once in startSpin; stays null when the reward is not 10, 30 or 50, in which case the
     * start button does nothing.
     */
    public RotateAnimation spinAnimation;

    /**
     * Candidate stop angles in degrees: angles90 for the 10-point reward, angles150 for 30 and
     * angles30 for 50; the two angles in each pair are 180 degrees apart.
     */
    public String[] angles90 = {"90", "270"};
    public String[] angles150 = {"150", "330"};
    public String[] angles30 = {"30", "210"};

    @Override
    public void onClick(View v) {
        Intent it;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.start_btn:
                // Disabling the button blocks a second start while the spin runs, and
                // onAnimationEnd re-enables it; a later press replays the same animation from 0
                // degrees to the same angle.
                if (spinAnimation != null) {
                    startButton.setEnabled(false);
                    circleImage.startAnimation(spinAnimation);
                }
                break;
            case R.id.info_btn:
                showInfoDialog();
                break;
            case R.id.point_btn:
                it = new Intent(RewardPointGame2Activity.this, RewardPointGamePointListActivity.class);
                startActivity(it);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_game2);
        //Get intent 帶過來extras (id,rewardPoint)
        extras = getIntent().getExtras();
        // Initializing UI
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        // create GlobalVariable Object
        globalVariable54 = (GlobalVariable) getApplicationContext();
        // 建立共用的進度條
        loadingDialog = globalVariable54.createProgressDialog(this, loadingDialog);
        // 取得應用到的Preference Store
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(RewardPointGame2Activity.this);
        Map memberData = (Map) preferenceStore.getExtra("memberData", this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        startButton = findViewById(R.id.start_btn);
        startButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        pointButton = findViewById(R.id.point_btn);
        pointButton.setOnClickListener(this);
        circleImage = findViewById(R.id.circle_imageView);
        baseImage = findViewById(R.id.base_imageView);

        // Prepares the spin during setup so it is ready by the time the start button can be
        // pressed.
        startGame();
    }

    /**
     * Sends nothing while a call is pending or after a result was shown. The path ends with the id
     * extra and the body is an empty map.
     */
    private void submitGameFinish() {
        if (!resultShown && !requestPending) {
            requestPending = true;
            // Every outcome of the callback below, including exceptions and login timeout,
            // dismisses this dialog.
            loadingDialog.show();
            // 建立及設定ApiRequest
            RequestTask request = new RequestTask();
            HashMap params = new HashMap<>();
            // 建立及設定存取Token
            String accessToken = globalVariable54.getStringPreference("access_token", this);
            // 呼叫 API
            request.execute("POST", "member/tppip/dailyGame/finish/" + extras.get("id"), accessToken, params, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map resultBody) {
                    try {
                        // 當呼叫失敗
                        if (((Integer) resultBody.get("code")).intValue() != 1) {
                            // Server refusal: requestPending stays true until OK is pressed, which
                            // then closes the activity.
                            final AlertDialog alertDialog = new AlertDialog.Builder(RewardPointGame2Activity.this, R.style.errorDialog_v2).create();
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
                                    RewardPointGame2Activity.this.finish();
                                }
                            });

                        } else {
                            // Setting resultShown first makes later spins end without a new
                            // request.
                            resultShown = true;
                            requestPending = false;
                            showResultDialog();
                        }

                    } catch (Exception ex) {
                        // A null or non-Integer code, or a missing message, lands here and leaves
                        // requestPending true, so this screen sends no further request.
                        globalVariable54.showSimpleErrorDialog(RewardPointGame2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        android.util.Log.getStackTraceString(ex);

                    }
                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map resultBody) {
                    // Only the loading dialog is closed; requestPending stays set.
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Chooses one of the two stop angles for the reward through InputValidator.randomInt with
     * bounds 0 and 1, then builds the spin for it; other reward values build nothing.
     */
    private void startGame() {
        rewardPoint = extras.getString("rewardPoint");
        String targetSlot = "";
        int randomPosition = 0;
        if ("10".equals(rewardPoint)) {
            randomPosition = InputValidator.randomInt(0, angles90.length - 1);
            targetSlot = angles90[randomPosition];
        } else if ("30".equals(rewardPoint)) {
            randomPosition = InputValidator.randomInt(0, angles150.length - 1);
            targetSlot = angles150[randomPosition];
        } else if ("50".equals(rewardPoint)) {
            randomPosition = InputValidator.randomInt(0, angles30.length - 1);
            targetSlot = angles30[randomPosition];
        }

        if (!"".equals(targetSlot)) {
            int num = Integer.parseInt(targetSlot);
            startSpin(num);
        }
    }

    // 轉盤先轉兩圈，再停在目標角度
    public final void startSpin(int mySlotDegree) {
        // Rotates the wheel about its centre from 0 to 720 plus the target, e.g. 150 gives 870
        // degrees: two full turns ending at 150.
        spinAnimation = new RotateAnimation(0f, 720 + mySlotDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation paramAnonymousAnimation) {
                // Swaps the base picture when the spin begins; nothing here swaps it back.
                baseImage.setImageResource(R.drawable.point_game2_pic2);
            }

            @Override
            public void onAnimationRepeat(Animation paramAnonymousAnimation) {
            }

            @Override
            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                // Each spin end calls submitGameFinish; its flags keep repeats from sending.
                submitGameFinish();
                startButton.setEnabled(true);
            }
        });

        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setDuration(1000);
        // Keeps the wheel at its final angle after the animation ends instead of snapping back to
        // 0.
        spinAnimation.setFillAfter(true);
    }

    /**
     * Non-cancelable rules dialog, screen width less 40 dp, closed only by its close button.
     */
    public void showInfoDialog() {
        final Dialog dialog = new Dialog(RewardPointGame2Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_info2_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        int dialogWidth = GlobalVariable.getDisplayWidth(RewardPointGame2Activity.this) - globalVariable54.dpToPx(this, 40);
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


    /**
     * Result dialog shown after a successful finish call; OK closes both it and the activity,
     * while the point button opens the point list over it without dismissing it.
     */
    public void showResultDialog() {
        final Dialog dialog = new Dialog(RewardPointGame2Activity.this, R.style.selectorDialog_v3);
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

        // With centre gravity, subtracting 40 dp leaves a 20 dp margin on each side.
        int dialogWidth = GlobalVariable.getDisplayWidth(RewardPointGame2Activity.this) - globalVariable54.dpToPx(this, 40);
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);


        FrameLayout okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                RewardPointGame2Activity.this.finish();

            }
        });

        LinearLayout pointButton = dialog.findViewById(R.id.point_btn);
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent(RewardPointGame2Activity.this, RewardPointGamePointListActivity.class);
                startActivity(it);

            }
        });
        dialog.show();
    }

}
