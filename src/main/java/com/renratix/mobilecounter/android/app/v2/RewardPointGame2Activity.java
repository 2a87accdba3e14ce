/*
 * Runs a spinning-wheel game. On create it picks a stop angle for the reward level in the launch
 * extras and builds a one-second rotation of the wheel image; a tap on start plays that rotation.
 * When the spin ends, it sends the finished game to the server. The isLoading and isFinishing
 * flags allow only one request in flight and none after a success. A successful reply opens a
 * result dialog showing the reward level; any other code shows the server message and closes the
 * screen.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.v3.RewardPointGamePointListActivity;

import java.util.HashMap;
import java.util.Map;

public class RewardPointGame2Activity extends BasicActivity implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = RewardPointGame2Activity.class.getSimpleName();
    @SuppressWarnings("unused")
    public static final int DEFAULT_VALUE = 0;

    /**
     * Static pass-through the animation listener uses to send the finish request.
     */
    public static void finishGame(RewardPointGame2Activity instance) {
        instance.getdailyGameFinsh();
    }

    /**
     * Binds the views and then prepares the spin, so the rotation already exists when start is
     * tapped. bundle must be set before this runs, because setDegree reads it.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        Map<String, Object> loginMap = (Map<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        start_btn = findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);

        info_btn = findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        point_btn = findViewById(R.id.point_btn);
        point_btn.setOnClickListener(this);

        circle_imageView = findViewById(R.id.circle_imageView);
        base_imageView = findViewById(R.id.base_imageView);

        setDegree();
    }

    /**
     * Posts the finish for the extras "id" with an empty body and the stored access token. The
     * guard skips the call while a request is pending or after a successful one, so a later spin
     * sends no request.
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
                                    // From now on, every finish call returns at the guard above.
                                    isFinishing = true;
                                    isLoading = false;
                                    showResultDialog();
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(RewardPointGame2Activity.this, R.style.errorDialog_v2);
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
                                globalVariable.showSimpleErrorDialog(RewardPointGame2Activity.this, RewardPointGame2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                                Log.getStackTraceString(ex);
                            }
                            // Reached after success, rejection or exception, so each of those
                            // paths closes the progress dialog.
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
     * Maps the reward level to a stop angle: "10" draws 90 or 270, "30" draws 150 or 330, and "50"
     * draws 30 or 210. Any other level leaves rotate null, and the start handler checks for that.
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

        if (!digegrStr.equals("")) {
            setAnimation(Integer.parseInt(digegrStr));
        }
    }

    /**
     * Rotates from 0 to the stop angle plus two full turns about the image centre, so a stop angle
     * of 90 spins through 810 degrees. Linear timing keeps the speed steady over 1000 ms, and
     * fillAfter holds the wheel at its final angle instead of snapping back.
     */
    private void setAnimation(int degree) {
        rotate = new RotateAnimation(0f, degree + 360f * 2,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {
                // The base image is swapped when the spin starts and is never swapped back.
                base_imageView.setImageResource(R.drawable.point_game2_pic2);
            }

            @SuppressWarnings("unused")
            public void onAnimationRepeat(Animation arg0) {

            }

            // Start is re-enabled here whether or not a request is sent. A repeat spin replays the
            // same rotation from 0 to the same angle.
            public void onAnimationEnd(Animation arg0) {
                finishGame(RewardPointGame2Activity.this);
                start_btn.setEnabled(true);
            }
        });

        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1000);
        rotate.setFillAfter(true);
    }

    public ImageView back_btn, start_btn, info_btn, circle_imageView, base_imageView;
    public LinearLayout point_btn;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public RotateAnimation rotate;
    public Bundle bundle;

    /**
     * Stop angles in degrees for each reward level, two per level, picked at random by setDegree.
     */
    public String[] ary50P = { "30", "210" };
    public String[] ary10P = { "90", "270" };
    public String[] ary30P = { "150", "330" };

    public String rewardPoint = "0";

    public boolean isFinishing = false;
    public boolean isLoading = false;


    /**
     * The title feature must be requested before setContentView. The extras must be stored before
     * declare, because declare builds the spin from them at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reward_point_game2);

        bundle = getIntent().getExtras();

        declare();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
            case R.id.start_btn:
                // Start is disabled during the spin and re-enabled in onAnimationEnd. Without a
                // matching rewardPoint, rotate is never built and the tap does nothing.
                if (rotate != null) {
                    start_btn.setEnabled(false);
                    circle_imageView.startAnimation(rotate);
                }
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
     * Opened after the server accepts the finish, this dialog shows the reward level and a fixed
     * note. OK closes the screen, while the points button opens the points list and leaves the
     * dialog up.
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
                Intent intent = new Intent(RewardPointGame2Activity.this, RewardPointGamePointListActivity.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }
}
