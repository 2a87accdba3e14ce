/*
 * Shows and edits which member accounts may share one electricity number, passed in the intent
 * extras under "electricNumber". On creation the screen binds its views and at once queries the
 * authorize list, which setAuthorizeList renders as one row per authorized member. Adding an
 * account with the send button, or deleting a row, posts to the server and on success re-runs the
 * same list query, so the rows follow the server state. All three requests share the progress
 * dialog field and the access token from preferences, and each callback dismisses that dialog on
 * success, on failure and on timeout.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ENubmerShareActivity extends BasicActivity implements View.OnClickListener, View.OnTouchListener {

    //Log tag
    private static final String TAG = "ENubmerShareActivity";

    //Global
    public GlobalVariable globalVariable;
    /**
     * Created once in declare and shared by every request in this screen; each request callback
     * dismisses it.
     */
    public Dialog progress_dialog;
    /**
     * Intent extras: each request reads "electricNumber" from here, and declare checks for "type"
     * to choose the back icon.
     */
    public Bundle bundle;

    //UI元件
    public LinearLayout root_layout;
    public ImageView back_btn;
    public FrameLayout send_btn;
    public TextInputLayout til_authNo;
    public EditText authNo_editText;
    public LinearLayout data_layout;
    public LinearLayout empty_zone;
    public LinearLayout dataList_zone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //這一行必須在setContentView之前讓螢幕為全螢幕
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_enumber_share);
        //初始化靜態頁面
        declare();
    }

    /**
     * 初始化靜態頁面
     */
    private void declare(){
        bundle = getIntent().getExtras();
        //Global
        globalVariable = (GlobalVariable) getApplicationContext();
        // Created before the views are bound because getAuthorizeList, called at the end of
        // declare, uses it.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        root_layout = (LinearLayout)findViewById(R.id.root_layout);
        Objects.toString(root_layout);
        // Touches on the background reach onTouch, which hides the soft keyboard.
        root_layout.setOnTouchListener(this);
        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        // Any "type" extra switches the back button to a close icon, but its click still only
        // finishes the activity.
        if ((bundle != null) && (bundle.containsKey("type"))) {
            back_btn.setImageResource(R.drawable.icon_btn_close_gray);
        }
        send_btn = (FrameLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        til_authNo = (TextInputLayout)findViewById(R.id.til_authNo);
        data_layout = (LinearLayout)findViewById(R.id.data_layout);
        authNo_editText = (EditText)findViewById(R.id.authNo_editText);

        empty_zone = (LinearLayout)findViewById(R.id.empty_zone);
        dataList_zone = (LinearLayout)findViewById(R.id.dataList_zone);

        // Called last so that every list view above is bound before a result can arrive.
        getAuthorizeList();
    }

    /**
     * 按鈕點擊事件統一入口
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_btn:
                // Checks run in order: empty input first, then the account format through
                // ApplyFormHelper. Only input that passes both is sent, and a failure shows its
                // message on til_authNo with focus moved there.
                if (ApplyFormHelper.getTextLength(authNo_editText) == 0)
                    globalVariable.showInputErrorWithFocus(til_authNo, "會員帳號不可為空");
                else if (!ApplyFormHelper.isValidAccount(authNo_editText)) {
                    globalVariable.showInputErrorWithFocus(til_authNo, "會員帳號格式錯誤");
                } else {
                    authorizeTo(authNo_editText.getText().toString());
                }
                break;
            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;
        }
    }

    /**
     * Touch事件統一入口
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(v);
                break;
        }
        // Returning false leaves the touch unconsumed, so the root layout's own touch handling
        // still runs after the keyboard is hidden.
        return false;
    }

    /**
     * Resume時機點
     */
    @Override
    public void onResume() {
        super.onResume();
        // Points the shared GlobalVariable at this activity each time it returns to the
        // foreground.
        globalVariable.activityContext = this;
    }

    /**
     * 授權查詢
     */
    private void getAuthorizeList() {
        // Param map from ScreenSnippets with the electric number added; the server replies with
        // the accounts authorized for that number.
        HashMap<String, Object> param = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        param.put("electricNumber", bundle.getString("electricNumber"));
        new RequestTask().execute("POST", "member/electric/getAuthorizeToList", globalVariable.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> response) {
                ENubmerShareActivity.this.progress_dialog.dismiss();
            }

            public void onPostExecute(Map<String, Object> response) {
                try {
                    // Code 1 means success and the "data" list is rendered; any other code shows
                    // the server's message. A missing or non-Integer code, or a missing message,
                    // throws and lands in the generic error dialog.
                    if (((Integer) response.get("code")).intValue() == 1) {
                        ArrayList<Map<String, Object>> result_list = (ArrayList<Map<String, Object>>) response.get("data");
                        setAuthorizeList(result_list);
                    } else {
                        globalVariable.showSimpleErrorDialog(ENubmerShareActivity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(ENubmerShareActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs on every reply path, after the try block, so the dialog does not stay up
                // after a response.
                ENubmerShareActivity.this.progress_dialog.dismiss();
            }
        });
    }

    private void setAuthorizeList(ArrayList<Map<String, Object>> list){
        // Removes the old rows first, so a re-query after an add or a delete replaces the list
        // instead of appending duplicates.
        data_layout.removeAllViews();
        // A null result or an empty array (size 0) shows the empty placeholder and hides the list
        // zone.
        if((list == null) || (list.size() <= 0)) {
            empty_zone.setVisibility(View.VISIBLE);
            dataList_zone.setVisibility(View.GONE);
        } else {
            empty_zone.setVisibility(View.GONE);
            dataList_zone.setVisibility(View.VISIBLE);
            for (int i=0; i<list.size(); i++) {
                // Final so each row's delete listener keeps its own entry; with two entries, the
                // second row's button cancels the second userId.
                final Map<String, Object> data = list.get(i);
                // userName goes through String.valueOf, so a missing name shows as the text
                // "null", while userId is read with toString and is expected to be present.
                View view = LayoutInflater.from(this).inflate(R.layout.layout_edit_enumber_list_single_v2, null);
                ((TextView) view.findViewById(R.id.name_textView)).setText(String.valueOf(data.get("userName")));
                ((TextView) view.findViewById(R.id.phone_textView)).setText(data.get("userId").toString());
                ImageView del_btn = (ImageView) view.findViewById(R.id.del_btn);
                del_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels by userId, the same value shown in phone_textView on this row.
                        cancelAuthorizeTo(data.get("userId").toString());
                    }
                });
                data_layout.addView(view);
            }
        }
    }

    /**
     * 新增授權
     */
    private void authorizeTo(String memberNo) {
        // Sends the typed account as "authorizeTo" together with the same electric number used by
        // the list query.
        HashMap<String, Object> param = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        param.put("electricNumber", bundle.getString("electricNumber"));
        param.put("authorizeTo", memberNo);
        new RequestTask().execute("POST", "member/electric/authorizeTo", globalVariable.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> response) {
                ENubmerShareActivity.this.progress_dialog.dismiss();
            }

            public void onPostExecute(Map<String, Object> response) {
                try {
                    if (((Integer) response.get("code")).intValue() == 1) {
                        // Clears the input on success and then reloads the list, so the new member
                        // appears as a row.
                        authNo_editText.setText("");
                        //重新查詢
                        getAuthorizeList();
                    } else {
                        globalVariable.showSimpleErrorDialog(ENubmerShareActivity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(ENubmerShareActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                ENubmerShareActivity.this.progress_dialog.dismiss();
            }
        });
    }

    /**
     * 取消授權
     */
    private void cancelAuthorizeTo(String memberNo) {
        // Same parameters as authorizeTo; only the endpoint differs.
        HashMap<String, Object> param = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        param.put("electricNumber", bundle.getString("electricNumber"));
        param.put("authorizeTo", memberNo);
        new RequestTask().execute("POST", "member/electric/cancelAuthorizeTo", globalVariable.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            public void loginTimeOut(Map<String, Object> response) {
                ENubmerShareActivity.this.progress_dialog.dismiss();
            }

            public void onPostExecute(Map<String, Object> response) {
                try {
                    // On success the list is reloaded, so the removed member's row disappears.
                    if (((Integer) response.get("code")).intValue() == 1) {
                        //重新查詢
                        getAuthorizeList();
                    } else {
                        globalVariable.showSimpleErrorDialog(ENubmerShareActivity.this, response.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(ENubmerShareActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                ENubmerShareActivity.this.progress_dialog.dismiss();
            }
        });
    }

}
