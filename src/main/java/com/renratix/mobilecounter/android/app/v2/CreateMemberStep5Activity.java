/*
 * Form that links an existing account to the new member. After checking that account and password
 * are non-empty, it posts the user ID, the account and the encrypted password to the verifyEbpps
 * endpoint with an empty token. On a success code it forwards electricList from the response data,
 * together with the user ID, the account and the already-encrypted password, to step 6, then
 * finishes. It also makes itself the only entry in the shared loginActivities list, which step 3
 * finishes in bulk on success.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.security.AndroidDesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateMemberStep5Activity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    public static final int DEFAULT_CODE = 0;
    public ImageView back_btn;

    public FrameLayout login_btn;
    public EditText account_editText;
    /**
     * TextInputEditText, so the empty check below reads its text directly rather than going
     * through the helper used for the account field.
     */
    public TextInputEditText password_editText;
    public TextInputLayout til_account, til_password;

    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    private final static String TAG = CreateMemberStep5Activity.class.getSimpleName();
    /**
     * Extras supplied by step 4. Only userID is read from them, and it is read without a null
     * check.
     */
    public Bundle bundle;
    public LinearLayout cancel_button;

    private void declare() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);//Dialog init
        // Added here and again after the clear below. The net effect is that loginActivities ends
        // up holding just this activity, whatever it held before.
        globalVariable.loginActivities.add(this);

        LinearLayout root_layout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        til_account = findViewById(R.id.til_account);
        til_password = findViewById(R.id.til_password);

        account_editText = (EditText) findViewById(R.id.account_editText);
        password_editText = findViewById(R.id.password_editText);

        login_btn = (FrameLayout) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);

        // Clearing drops any earlier entries, so a later bulk finish over this list closes only
        // this screen.
        globalVariable.loginActivities.clear();
        globalVariable.loginActivities.add(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_member_v2_step5);
        //hide上方狀態、電池、資訊,螢幕則是全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        declare();
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 點到外層版面時收起鍵盤
        switch (v.getId()) {
            case R.id.root_layout:
            case R.id.input_layout:
                globalVariable.hideKeyboard(v);
            default:
                break;
        }
        // Not consuming the event lets the touched view still take focus and clicks after the
        // keyboard is hidden.
        return false;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and back share one case, so both just finish without sending anything.
            case R.id.cancel_button:
            case R.id.back_btn:
                finish();
                break;

            case R.id.login_btn:
                // The account is checked before the password, so only the first empty field gets
                // the error and focus.
                if (ApplyFormHelper.isEmptyText(account_editText, "")) {
                    globalVariable.showInputErrorWithFocus(til_account, "帳號不得空白");

                }
                else if (password_editText.getText().toString().matches("")) {
                    globalVariable.showInputErrorWithFocus(til_password, "密碼不得空白");
                }
                else {
                     verifyEbpps();
                }
                break;

            default:
                break;
        }

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-pointed on every resume so the shared context tracks the visible screen.
        globalVariable.activityContext = this;//將該Activity的Context傳遞給globalValue
    }

    /**
     * Builds a fresh map rather than using a helper-made one. The progress dialog is handled by
     * the helper that creates the request below.
     */
    private void verifyEbpps() {
        Map<String, Object> paramMap = new HashMap<>();

        // The request key is userId, while the intent extra it reads is userID. Both spellings
        // must be kept as they are.
        paramMap.put("userId", bundle.getString("userID"));
        // The success path later reads ebppsUserId back from this map, so it must hold the account
        // text under that key.
        ApplyFormHelper.putText(account_editText, paramMap, "ebppsUserId");
        // The password is encrypted before it goes into the map. This encrypted form is what step
        // 6 receives, not the raw text.
        paramMap.put("password", AndroidDesUtil.encrypt(password_editText.getText().toString(), this));

        // An empty string is sent in the token position, unlike step 3, which sends a stored
        // token.
        android.support.v4.media.ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "member/register/v2/verifyEbpps", "", paramMap, CreateMemberStep5Activity.this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                TAG.toString();
                result.toString();
                try {
                    if (((int) result.get("code") == 1)) {
                        // Expects data to be a HashMap holding electricList. A missing data or
                        // electricList field, or a different type, throws inside the try and leads
                        // to the generic error dialog.
                        List electricList = (List) ((HashMap)result.get("data")).get("electricList");

                        startActivity(new Intent(CreateMemberStep5Activity.this, CreateMemberStep6Activity.class)
                                .putExtra("userID", bundle.getString("userID"))
                                .putExtra("ebppsUserId", paramMap.get("ebppsUserId").toString())
                                .putExtra("password", paramMap.get("password").toString())
                                .putExtra("electricList", (ArrayList) electricList)
                        );
                        // Finishing removes this form from the stack, so Back from step 6 does not
                        // return to it.
                        finish();
                    } else {
                        // Non-success codes show the server's message. A missing message throws
                        // and is reported through the generic error below.
                        globalVariable.showSimpleErrorDialog(CreateMemberStep5Activity.this, result.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(CreateMemberStep5Activity.this, CreateMemberStep5Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Runs after every branch of the try, so the dialog closes whether the response
                // succeeded, failed or could not be parsed.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                // A timeout only closes the dialog. The entered account and password remain for a
                // retry.
                progress_dialog.dismiss();
            }
        });
    }
}
