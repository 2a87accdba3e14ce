/*
 * Runs the member account settings tab. declare() binds the views from the inflated layout and
 * sets each switch from its stored preference. Button clicks either open an account activity or
 * show a password-confirmed delete dialog. A user toggle on either switch is sent to
 * member/updateUserSetting through updateUserSetting(), and the switch is reverted if the server
 * refuses or the call fails. A confirmed deletion posts member/delete and, after the user
 * acknowledges the reply, restarts at the login screen with stored data cleared.
 */
package com.renratix.mobilecounter.android.app.v2;

import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberChangeAccountV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberChangePassV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberCodeShareV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberInvoiceSettingV3Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemberSettingTab1Fragment extends Fragment implements View.OnClickListener, TextWatcher {
    private static final String TAG = "MemberSettingTab1Fragment";
    public View root_View;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    /**
     * These LinearLayouts act as tappable rows; declare() registers this fragment as their click
     * listener, and onClick routes by view id.
     */
    public LinearLayout account_edit_btn, account_change_btn, invoice_btn, account_change_pwd_btn, account_del_btn, codeShare_btn;
    public TextView appVersion_info, invoice_textView;
    /**
     * Set in declare(); used to require a secure lock screen before the quick-login switch may
     * change.
     */
    private KeyguardManager keyguardManager;

    public Switch personal_quickly_login_switch;
    public static final int ZERO = 0;

    /**
     * Must run after root_View is inflated, because every lookup goes through it; it also sets
     * globalVariable, which every later method relies on.
     */
    private void declare(){
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
        keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        LinearLayout root_layout = (LinearLayout) root_View.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        account_edit_btn = (LinearLayout) root_View.findViewById(R.id.account_edit_btn);
        account_edit_btn.setOnClickListener(this);
        account_change_btn = (LinearLayout) root_View.findViewById(R.id.account_change_btn);
        account_change_btn.setOnClickListener(this);
        invoice_btn = (LinearLayout) root_View.findViewById(R.id.invoice_btn);
        invoice_btn.setOnClickListener(this);
        codeShare_btn =(LinearLayout) root_View.findViewById(R.id.codeShare_btn);
        codeShare_btn.setOnClickListener(this);
        invoice_textView = (TextView) root_View.findViewById(R.id.invoice_textView);
        account_change_pwd_btn = (LinearLayout) root_View.findViewById(R.id.account_change_pwd_btn);
        account_change_pwd_btn.setOnClickListener(this);
        account_del_btn = (LinearLayout) root_View.findViewById(R.id.account_del_btn);
        account_del_btn.setOnClickListener(this);
        personal_quickly_login_switch = (Switch) root_View.findViewById(R.id.personal_quickly_login_switch);
        // The tag serves as both the settingParam sent to the server and the preference key saved
        // on success; this switch stores "true"/"false", not "on"/"off".
        personal_quickly_login_switch.setTag("personal_quickly_login");
        String personal_quickly_login = globalVariable.getStringPreference("personal_quickly_login", getActivity());
        // Comparing from the literal side means a missing preference leaves the switch unchecked
        // instead of throwing.
        personal_quickly_login_switch.setChecked("true".equals(personal_quickly_login));
        personal_quickly_login_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                // Only real touches go on: programmatic setChecked calls, such as the reverts
                // below and in updateUserSetting, have isPressed() false and so do not start
                // another request.
                if(!compoundButton.isPressed()){
                    return;
                }
                if(keyguardManager.isKeyguardSecure()){
                    updateUserSetting(compoundButton);
                }else{
                    // Without a secure keyguard the toggle is undone at once; this revert is not
                    // pressed, so the listener returns early on its second call.
                    compoundButton.setChecked(!compoundButton.isChecked());
                    globalVariable.showSimpleErrorDialog(getActivity(),"請先至手機「設定」功能，設定妥螢幕解鎖方式。");
                }
            }
        });

        appVersion_info = (TextView) root_View.findViewById(R.id.appVersion_info);
        appVersion_info.setText(ScreenSnippets.newStringBuilder("版本編號")
                .append(globalVariable.getVersionName(getActivity())).toString());

        Switch screenshot_switch = (Switch) root_View.findViewById(R.id.screenshot_switch);
        // This tag is the key that updateUserSetting checks after a successful save, so it can
        // switch the window's secure flag immediately.
        screenshot_switch.setTag("personal_screenshot");
        String personal_screenshot = globalVariable.getStringPreference("personal_screenshot", getActivity());
        // Unlike the quick-login check, this calls equals on the stored value itself, so a null
        // return from getStringPreference would throw here.
        screenshot_switch.setChecked(personal_screenshot.equals("on"));
        screenshot_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                if(!compoundButton.isPressed()){
                    return;
                }
                // Unlike quick login, no lock-screen check applies here; every user toggle goes
                // straight to the server.
                updateUserSetting(compoundButton);
            }
        });

        // The code-share row is made visible only when this boolean resource is true; otherwise it
        // keeps the visibility set in the layout.
        if(getResources().getBoolean(R.bool.isPointZoneSwitch)){
            codeShare_btn.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root_View = inflater.inflate(R.layout.fragment_member_setting_tab1, container, false);
        // declare() has to come before the log call, because it is what assigns globalVariable.
        declare();
        globalVariable.logFunctionEvent(getActivity(),"Y","會員專區","會員專區-會員設定");
        return root_View;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so an invoice code changed while another screen was open
        // appears on return.
        String invoiceStr = globalVariable.getStringPreference("personal_einvoice_code", getActivity());
        // Either null or an empty string shows the placeholder text instead of a blank field.
        invoice_textView.setText((invoiceStr == null || "".equals(invoiceStr))?"未填寫":invoiceStr);
        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(getActivity());
        if(extendedDataHolder.hasExtra("electricList")){
            ArrayList<Map<String, Object>> electricList = (ArrayList<Map<String, Object>>) extendedDataHolder.getExtra("electricList", getActivity());
            electricList.size();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Cases that only open an activity break to the shared startActivity call at the end; the
        // delete case and the default case return first, so intent is never used unassigned.
        switch (view.getId()) {
            case R.id.account_edit_btn:
                intent = new Intent(getActivity(), MemberEditAccountV3Activity.class);
                break;
            case R.id.account_change_btn:
                intent = new Intent(getActivity(), MemberChangeAccountV3Activity.class);
                break;
            case R.id.invoice_btn:
                intent = new Intent(getActivity(), MemberInvoiceSettingV3Activity.class);
                break;
            case R.id.codeShare_btn:
                intent = new Intent(getActivity(), MemberCodeShareV3Activity.class);
                break;
            case R.id.account_change_pwd_btn:
                intent = new Intent(getActivity(), MemberChangePassV3Activity.class);
                break;
            case R.id.account_del_btn:
                // A new dialog is built on each tap; the password field inside it is what gates
                // the delete request.
                final Dialog layout_member_delete_dialog = new Dialog(getActivity());
                layout_member_delete_dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
                layout_member_delete_dialog.setContentView(R.layout.layout_member_delete_dialog);
                LinearLayout ok_btn = (LinearLayout)layout_member_delete_dialog.findViewById(R.id.ok_btn);
                LinearLayout close_btn = (LinearLayout)layout_member_delete_dialog.findViewById(R.id.close_btn);

                TextInputLayout til_password = (TextInputLayout) layout_member_delete_dialog.findViewById(R.id.til_password);
                final EditText password_editText = (EditText) layout_member_delete_dialog.findViewById(R.id.password_editText);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The value stored encrypted under "mmMypword" is passed to
                        // ApplyFormHelper.checkPassword with the typed field; only a passing check
                        // sends the delete request.
                        String salt = globalVariable.getEncryptedPreference("mmMypword", getActivity(), true);
                        int ZERO = MemberSettingTab1Fragment.ZERO;
                        if(ApplyFormHelper.checkPassword(password_editText,salt)) {
                            callMemberDelete(MemberSettingTab1Fragment.this);
                        }else{
                            // A wrong password leaves the dialog open and shows the message on the
                            // password's input layout.
                            globalVariable.showInputErrorWithFocus(til_password, "使用者密碼不正確");
                        }
                    }
                });
                close_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layout_member_delete_dialog.dismiss();
                    }
                });
                layout_member_delete_dialog.show();
                // Returning here skips startActivity, because this case has no activity to open.
                return;
            case R.id.personal_quickly_login_switch:
                if(keyguardManager.isKeyguardSecure()){
                    updateUserSetting(view);
                }else{
                    personal_quickly_login_switch.setChecked(!personal_quickly_login_switch.isChecked());
                    globalVariable.showSimpleErrorDialog(getActivity(),"請先至手機「設定」功能，設定螢幕解鎖方式，才可開啟「生物辨識/圖形輔助登入」功能");
                }

                return;
            default:
                return;
        }
        startActivity(intent);
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The server signals success with code 1; any other code shows the server's message and leaves
     * the account and screen as they are.
     */
    private void doMemberDelete(){
        HashMap params = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask requestTask = new RequestTask();
        String access_token = globalVariable.getStringPreference("access_token",getActivity());
        requestTask.execute("POST", "member/delete", access_token, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> receiveMap) {
                // On a login timeout only the progress dialog is closed; no message is shown here.
                progress_dialog.dismiss();
            }
            @Override
            public void onPostExecute(Map<String, Object> receiveMap) {
                try {
                    // A missing code or message, or a non-Integer code, throws and is handled by
                    // the catch below.
                    int code = ((Integer) receiveMap.get("code")).intValue();
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), receiveMap.get("message").toString());
                    } else {
                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                        // Not cancelable, so the OK button is the only way out, which ensures the
                        // logout steps below always run.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        View errorDialogLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                        alertDialog.getWindow().setContentView(errorDialogLayout);
                        TextView msg_textView = (TextView) errorDialogLayout.findViewById(R.id.msg_textView);
                        msg_textView.setText(receiveMap.get("message").toString());
                        LinearLayout ok_btn = (LinearLayout) errorDialogLayout.findViewById(R.id.ok_btn);
                        ok_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                Intent intent = new Intent(getActivity(), LoginV3Activity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                globalVariable.clearAllParams(getActivity());
                                String mmMyKey = globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true);
                                try {
                                    // The per-account key name is the upper-case SHA-256 of the
                                    // stored "mmMyKey" value plus "_startTA"; any failure is
                                    // ignored so that finish() still runs.
                                    String acc = VerificationUtil.doSha256UpperCase(mmMyKey);
                                    globalVariable.removePreference(acc+"_startTA",getActivity());
                                }catch (Exception ex){

                                }
                                getActivity().finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Reached after both the success and error branches, so the progress dialog is
                // always dismissed once the reply arrives.
                progress_dialog.dismiss();
            }
        });
    }

   /**
    * Sends a view's new state to member/updateUserSetting. For example, turning quick login on
    * sends settingParam "personal_quickly_login" with settingValue "true"; turning the screenshot
    * switch off sends "personal_screenshot" with "off". The view's tag must be set, because it
    * supplies the param name.
    */
   private void updateUserSetting(final View view){
        HashMap params = ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("settingParam", view.getTag().toString());

        if ("personal_quickly_login".equals(view.getTag().toString())) {
            String isCheck = ((Switch) view).isChecked() ? "true" : "false";
            params.put("settingValue", isCheck);
        } else if (view instanceof Switch){
            String isCheck = ((Switch) view).isChecked() ? "on" : "off";
            params.put("settingValue", isCheck);
        }
        RequestTask requestTask = new RequestTask();
        String access_token = globalVariable.getStringPreference("access_token",getActivity());
        requestTask.execute("POST", "member/updateUserSetting", access_token, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> receiveMap) {
                // When the switch fires, it already shows the user's new state, so a timeout flips
                // it back to match what is still saved.
                progress_dialog.dismiss();
                if (view instanceof Switch)
                    ((Switch) view).setChecked(!((Switch) view).isChecked());
            }

            @Override
            public void onPostExecute(Map<String, Object> receiveMap) {
                try {
                    int code = ((Integer) receiveMap.get("code")).intValue();
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), receiveMap.get("message").toString());
                        if (view instanceof Switch)
                            ((Switch) view).setChecked(!((Switch) view).isChecked());
                    } else {
                        // The preference is written only after the server confirms, under the same
                        // tag key, so the next declare() shows the accepted value.
                        globalVariable.savePreference(view.getTag().toString(), params.get("settingValue").toString(), getActivity());
                        globalVariable.showSimpleErrorDialog(getActivity(), receiveMap.get("message").toString());
                        if("personal_screenshot".equals(view.getTag().toString())){
                            // Applied at once to the current window: if screenshots are enabled,
                            // FLAG_SECURE is cleared; otherwise globalVariable sets the secure
                            // flag again.
                            if(globalVariable.isScreenshotEnabled()){
                                int ZERO = MemberSettingTab1Fragment.ZERO;
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            }else{
                                int ZERO = MemberSettingTab1Fragment.ZERO;
                                globalVariable.setSecureFlag(getActivity());
                            }
                        }

                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    // Any exception, including a malformed reply, also reverts the switch, so the
                    // UI does not show a value that was never saved.
                    if (view instanceof Switch)
                        ((Switch) view).setChecked(!((Switch) view).isChecked());
                }
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Static wrappers that forward to private members, letting code that holds a fragment
     * reference, such as the delete dialog's listener, reach them.
     */
    public static void callMemberDelete(MemberSettingTab1Fragment memberSettingTab1Fragment){
        memberSettingTab1Fragment.doMemberDelete();
    }

    public static void callUpdateUserSetting(MemberSettingTab1Fragment memberSettingTab1Fragment,View view){
        memberSettingTab1Fragment.updateUserSetting(view);
    }

    public static KeyguardManager getKeyguardManager(MemberSettingTab1Fragment memberSettingTab1Fragment){
        return memberSettingTab1Fragment.keyguardManager;
    }

}
