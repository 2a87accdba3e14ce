/*
 * Confirms and performs the unbinding of an electricity number. declare reads the token from the
 * launching extras; the send button posts it to the unbind endpoint. A reply with code 1 opens a
 * dialog that cannot be cancelled, whose OK button closes both the dialog and this screen, while
 * back and close leave without sending anything.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import android.support.v4.media.MediaDialogUtil;

import java.util.HashMap;
import java.util.Map;

public class RewardPointUnBindActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "RewardPointUnBindActivity";
    public static final int DEFAULT_VALUE = 0;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;
    public ImageView back_btn;
    public LinearLayout send_btn, close_btn;
    public TextView title_textView;
    /**
     * Read once in declare from the tppipToken extra; it is null when that extra is missing.
     */
    public String tppipToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reward_point_unbind);// 設定畫面
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        title_textView = (TextView) findViewById(R.id.title_textView);

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        send_btn = (LinearLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        close_btn = (LinearLayout) findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        tppipToken = bundle.getString("tppipToken");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
            // Back and close share one branch; both only finish the activity.
            case R.id.close_btn:
                finish();
                break;
            case R.id.send_btn:
                unBindElectric();
                break;
        }

    }

    //解除綁定電號
    public void unBindElectric() {
        HashMap<String, Object> param = MediaDialogUtil.createRequestParams(progress_dialog);
        // createRequestParams receives the progress dialog, and putParamForTask receives the map,
        // the "token" key and tppipToken; the object it returns runs the POST with the stored
        // access token and this handler.
        MediaDialogUtil.putParamForTask(param,"token",tppipToken).execute("POST", "member/tppip/unBindElectric", globalVariable.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    //	正常, 回傳 1
                    if ((Integer) result.get("code") == 1) {
                        showUnBindDialog();

                    } else {
                        globalVariable.showSimpleErrorDialog(RewardPointUnBindActivity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(RewardPointUnBindActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after success, a server error or an exception, so the progress dialog does
                // not stay up after a reply; a login timeout also only dismisses it.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    //取消綁定成功
    public void showUnBindDialog() {
        final Dialog howToUse_dialog = new Dialog(this, R.style.selectorDialog_v3);
        howToUse_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog, so OK is the only way out, and OK also
        // finishes this screen.
        howToUse_dialog.setCancelable(false);
        howToUse_dialog.setContentView(R.layout.layout_point_unbind_dialog);
        Window dialogWindow = howToUse_dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        // Width is the display width minus 40 dp in pixels. For example, if 40 dp comes to 120
        // pixels on a 1080-pixel display, the centered dialog is 960 pixels wide, and its height
        // wraps the content.
        int w = GlobalVariable.getDisplayWidth(RewardPointUnBindActivity.this) - globalVariable.dpToPx(RewardPointUnBindActivity.this, 40);

        dialogWindow.setLayout(w,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout ok_btn = (FrameLayout) howToUse_dialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                howToUse_dialog.dismiss();
                // Finishing after the dismiss returns to the previous screen instead of leaving
                // the confirmation open for a number that is already unbound.
                finish();
            }
        });

        howToUse_dialog.show();
    }
}
