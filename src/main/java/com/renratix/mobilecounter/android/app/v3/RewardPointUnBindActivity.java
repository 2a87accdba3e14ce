/*
 * Confirms unbinding of a reward-point binding. When the send button is tapped, it posts the
 * "tppipToken" value from the intent extras to one of two endpoints, chosen by the isTppipNewApi
 * boolean resource. Result codes 1 and 10000 both count as success and open a non-cancelable
 * dialog; its OK button dismisses the dialog and closes the screen. Any other code shows the
 * server's message. The close and back buttons simply finish the activity.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;

// 解除綁定
public class RewardPointUnBindActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = RewardPointUnBindActivity.class.getSimpleName();
    public static String getTag(){
        return TAG;
    }

    // Activity Params
    public Bundle extras;

    public TextView titleTextView;
    public ImageView backButton;
    public LinearLayout sendButton,closeButton;
    public GlobalVariable globalVariable;

    public Dialog loadingDialog;

    public String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_unbind);
        // extras must be read before initViews, which pulls "tppipToken" and "hasJoinWebLogin"
        // from it; a launch with no extras would throw there.
        extras = getIntent().getExtras();
        initViews();
        // Must run after initViews, because globalVariable is assigned inside initViews; calling
        // it earlier would use a null reference.
        appInfo = "" + globalVariable.getWebLink(this,"127");
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void initViews(){
        globalVariable = (GlobalVariable) getApplicationContext();

        // [Start] 設置swipe dialog
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        titleTextView = (TextView)findViewById(R.id.title_textView);

        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.root_layout);
        // Touch handling is attached to the whole view tree under the root layout through
        // GlobalVariable.
        globalVariable.attachTouchListenerRecursive(rootLayout);

        backButton = (ImageView)findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        sendButton = (LinearLayout)findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        closeButton = (LinearLayout)findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        // [Start] 取得共通參數

        token = extras.getString("tppipToken");
        // A missing "hasJoinWebLogin" extra reads as false.
        hasJoinedWebLogin = extras.getBoolean("hasJoinWebLogin");
    }

    public void onClick(View view){
        switch (view.getId()){
            // 發送
            case R.id.send_btn:{
                unbindElectric();
                break;
            }

            // 關閉
            case R.id.close_btn:{
                finish();
                break;
            }
            // 返回
            case R.id.back_btn:{
                finish();
                break;
            }

        }
    }

    public boolean hasJoinedWebLogin;

    public String appInfo = "";

    public void showSuccessDialog(){
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        // 去掉dialog標題列
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled with back or an outside touch, so the OK button is the
        // only way out of it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_unbind_dialog);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        // 计算新的窗口大小
        int newWidth = GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(RewardPointUnBindActivity.this,40);
        int newHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        // 设置新的窗口大小
        dialogWindow.setLayout(newWidth, newHeight);

        LinearLayout sure_btn = (LinearLayout)dialog.findViewById(R.id.ok_btn);
        sure_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK dismisses the dialog and also finishes the activity, returning the user to
                // the previous screen after a successful unbind.
                dialog.dismiss();
                finish();
            }
        });
        dialog.show(); //顯示
    }


    // [Start] 解除綁定
    public void unbindElectric(){
        loadingDialog.show();
        Map params = new HashMap();
        params.put("token",token);
        // The new API uses "tppip/unBindElectric", and the legacy API uses the same path under
        // "member/".
        String actionStr = getResources().getBoolean(R.bool.isTppipNewApi) ? "tppip/unBindElectric" : "member/tppip/unBindElectric";
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", actionStr,  globalVariable.getStringPreference("access_token",this), params, getApplicationContext(), new RequestTaskHandler() {

            public void onPostExecute(Map map){
                try{
                    int code = (Integer) map.get("code");
                    // Both 1 and 10000 lead to the same success dialog, so either response form is
                    // accepted.
                    switch (code){
                        case 1:{
                            showSuccessDialog();
                            break;
                        }

                        case 10000:{
                            showSuccessDialog();
                            break;
                        }

                        default:{
                            globalVariable.showSimpleErrorDialog(RewardPointUnBindActivity.this, map.get("message").toString());
                            break;
                        }
                    }

                }catch (Exception e){
                    RewardPointUnBindActivity.getTag();
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(RewardPointUnBindActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // The loading dialog closes after every outcome, including exceptions, before or
                // alongside any dialog shown above.
                loadingDialog.dismiss();
            }

            public void loginTimeOut(Map map){
                loadingDialog.dismiss();
            }
        });
    }
    // [End] 解除綁定






}
