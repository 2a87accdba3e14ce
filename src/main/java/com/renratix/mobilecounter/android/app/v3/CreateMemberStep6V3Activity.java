/*
 * Last screen of member registration. It lists the numbers from the "electricList" extra, and send
 * posts the userID, ebppsUserId and password extras to the merge endpoint with an empty token.
 * Back and cancel only finish this screen. When the merge reply arrives, failed or not, the login
 * screen is started and every activity in globalVariable.loginActivities is finished. That works
 * only because initViews added this screen to that list. The shared progress dialog covers the
 * request and is dismissed on both reply paths.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyEbppsENumberAdapter;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 註冊會員 step 6: lists the electricity numbers of the verified e-bill account ("electricList")
 * and, on send, merges that account into the new member (member/register/v2/mergeEbpps). Either
 * way the registration flow closes and the login screen opens with "userID".
 */
public class CreateMemberStep6V3Activity extends BaseActivity implements View.OnClickListener {
    public Dialog loadingDialog;
    public GlobalVariable globalVariable;
    /**
     * Must hold "userID", "ebppsUserId", "password" and "electricList"; the list is read in
     * initViews, the other three when send is pressed.
     */
    public Bundle extras;
    public ImageView backButton;
    public FrameLayout sendButton, cancelButton;
    public ListView enumberListView;

    private void initViews() {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        extras = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        // Gets the app's progress dialog for this screen; it stays up while the merge request
        // runs.
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);
        // 加入Activity，完成後與前面的註冊頁一起關閉
        globalVariable.loginActivities.add(this);
        globalVariable.attachTouchListenerRecursive((LinearLayout) findViewById(R.id.root_layout));

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        enumberListView = findViewById(R.id.enumber_ListView);
        // The adapter gets the list straight from the extras; a missing extra reaches it as null.
        enumberListView.setAdapter(new MyEbppsENumberAdapter(this, (ArrayList) extras.get("electricList")));
    }

    @Override
    public void onClick(View v) {
        // Back and cancel leave through finish() only, so no merge is sent and the earlier
        // registration screens stay open.
        switch (v.getId()) {
            case R.id.back_btn:
            case R.id.cancel_button:
                finish();
                break;
            case R.id.send_btn:
                mergeEbpps();
                break;
        }
    }

    public final void mergeEbpps() {
        Map params = new HashMap();
        // The "" + prefix turns a missing userID into the text "null" rather than a null value.
        params.put("userId", "" + extras.getString("userID"));
        params.put("ebppsUserId", extras.getString("ebppsUserId"));
        params.put("password", extras.getString("password"));
        loadingDialog.show();
        // The token argument is empty here, unlike the logged-in requests that pass the stored
        // access_token.
        new RequestTask().execute("POST", "member/register/v2/mergeEbpps", "", params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                // The code cast unboxes an Integer; a missing code, or a failed reply without
                // "message", throws into the catch, which shows the error dialog and skips the
                // jump to login.
                try {
                    // 合併失敗也結束註冊流程，只多顯示伺服器訊息
                    if ((int) result.get("code") != 1) {
                        Toast.makeText(getApplicationContext(), result.get("message").toString(), Toast.LENGTH_LONG).show();
                    }
                    //跳轉至登入頁
                    startActivity(new Intent(CreateMemberStep6V3Activity.this, LoginV3Activity.class)
                            .putExtra("userID", extras.getString("userID"))
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    // Finishes each screen collected in loginActivities, this one included because
                    // initViews added it.
                    for (Object activity : globalVariable.loginActivities) {
                        ((Activity) activity).finish();
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(CreateMemberStep6V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Reached after both the normal path and the catch, so the dialog always closes
                // once a reply is handled.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                // On a login timeout only the dialog closes; the user stays on this screen and can
                // press send again.
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_member_v2_step6);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as the app's current activity each time it comes to the front.
        globalVariable.activityContext = this;
    }
}
