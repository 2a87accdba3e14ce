/*
 * Runs one round of the box-shaking daily game. Start disables its button and plays a one-second
 * shake, and the end of the shake sends the finish request for the "id" extra with the stored
 * access token. A success sets resultShown and opens a result dialog showing the rewardPoint extra
 * read at start-up, not a value from the reply. A failed code shows the server message in a dialog
 * whose OK closes the screen. resultShown and requestPending allow one finish request in flight
 * and none after a success; the info and point-list buttons work at any time.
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
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Third daily game (gameType "lba"): the prize box shakes, then the finish API is called and the
 * won silver points are shown. Extras as for the other games (id, rewardPoint).
 */
public class RewardPointGame3Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = RewardPointGame3Activity.class.getSimpleName();

    public GlobalVariable globalVariable;
    public Dialog loadingDialog;
    public ImageView backButton, startButton, infoButton, boxImage;
    public LinearLayout pointButton;
    public Bundle extras;

    /**
     * Points shown in the result dialog; initViews replaces this default with the "rewardPoint"
     * extra.
     */
    public String rewardPoint = "0";
    /**
     * Same guard as the other games: one request at a time and none after a success.
     */
    public boolean resultShown = false;
    /**
     * Set when the finish request goes out; cleared on a success or when the error dialog's OK is
     * pressed.
     */
    public boolean requestPending = false;

    public RotateAnimation shakeAnimation;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.start_btn:
                // Disabled for the length of the shake so it can't be restarted mid-animation;
                // onAnimationEnd enables it again.
                startButton.setEnabled(false);
                boxImage.startAnimation(shakeAnimation);
                break;
            case R.id.info_btn:
                showInfoDialog();
                break;
            case R.id.point_btn:
                // Opens the list of won points; the result dialog offers the same jump.
                startActivity(new Intent(RewardPointGame3Activity.this, RewardPointGamePointListActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_game3);
        // extras must be read before initViews, which takes rewardPoint from it; the game id is
        // read from it later, when the request is built.
        extras = getIntent().getExtras();
        initViews();
    }

    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        startButton = findViewById(R.id.start_btn);
        startButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        pointButton = findViewById(R.id.point_btn);
        pointButton.setOnClickListener(this);
        boxImage = findViewById(R.id.box_imageView);

        // A missing extra leaves null here instead of the "0" default.
        rewardPoint = extras.getString("rewardPoint");
        // Shakes the box about its centre, three times in one second.
        shakeAnimation = new RotateAnimation(-15f, 15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shakeAnimation.setInterpolator(new CycleInterpolator(3));
        shakeAnimation.setDuration(1000);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The finish request goes out once the box has stopped.
                submitGameFinish();
                // The button comes back as soon as the request is sent, not when it answers; a
                // press while it is pending only shakes, because submitGameFinish then sends
                // nothing.
                startButton.setEnabled(true);
            }
        });
    }

    private void submitGameFinish() {
        // Both flags must be false. After a login timeout or an exception in the reply handling,
        // neither branch below runs to clear requestPending, so later shakes send nothing.
        if (!resultShown && !requestPending) {
            requestPending = true;
            loadingDialog.show();
            // The finish call has no body fields; the game is named by the id appended to the path
            // and the user by the access token.
            HashMap params = new HashMap<>();
            String accessToken = globalVariable.getStringPreference("access_token", this);
            new RequestTask().execute("POST", "member/tppip/dailyGame/finish/" + extras.get("id"), accessToken, params, getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map resultBody) {
                    try {
                        // Any code other than 1 counts as a failure; a missing code throws into
                        // the catch.
                        if (((Integer) resultBody.get("code")).intValue() != 1) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(RewardPointGame3Activity.this, R.style.errorDialog_v2).create();
                            // Not cancelable, so the only way out is OK, which also ends the game
                            // screen.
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
                                    RewardPointGame3Activity.this.finish();
                                }
                            });
                        } else {
                            // Set before the dialog opens, so no later shake can send a second
                            // finish request.
                            resultShown = true;
                            requestPending = false;
                            showResultDialog();
                        }
                    } catch (Exception ex) {
                        globalVariable.showSimpleErrorDialog(RewardPointGame3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        android.util.Log.getStackTraceString(ex);
                    }
                    // Runs after every branch, the catch included.
                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map resultBody) {
                    // Only the loading dialog closes here; requestPending stays set.
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Non-cancelable rules dialog, centred; its close button is the only way out and leaves the
     * game as it was.
     */
    public void showInfoDialog() {
        final Dialog dialog = new Dialog(RewardPointGame3Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_info2_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
        // Width is the screen width less 40 dp, e.g. a 1080 px screen at density 2.75 loses about
        // 110 px and gives a 970 px dialog.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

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
     * Not cancelable. OK closes the game screen; the point button opens the point list.
     */
    public void showResultDialog() {
        final Dialog dialog = new Dialog(RewardPointGame3Activity.this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_game_result_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        TextView rewardPointTextView = (TextView) dialog.findViewById(R.id.rewardPoint_textView);
        // Shows the figure from the extras, read before the game started.
        rewardPointTextView.setText(rewardPoint);
        TextView noteTextView = (TextView) dialog.findViewById(R.id.note_textView);
        noteTextView.setText("銀點已匯入您的帳號\n歡迎明天再來玩！");
        // Same width rule as the info dialog: screen width minus 40 dp, height by content.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        FrameLayout okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // OK is the only way out of this dialog, and it closes the game screen as well.
                RewardPointGame3Activity.this.finish();
            }
        });

        LinearLayout pointButton = dialog.findViewById(R.id.point_btn);
        pointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the point list on top; the result dialog is not dismissed and is still
                // there on return.
                startActivity(new Intent(RewardPointGame3Activity.this, RewardPointGamePointListActivity.class));
            }
        });
        dialog.show();
    }
}
