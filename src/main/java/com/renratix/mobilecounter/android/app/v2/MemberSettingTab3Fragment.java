/*
 * Runs the notification settings tab. declare() finds each switch named in pushSwitchAry by
 * resource name, checks it when its stored preference is "on", and sends user toggles to
 * member/updateUserSetting. It also fills two notification labels from the "settings" list in the
 * cached "memberData". A toggle is saved locally only after the server returns code 1, and it is
 * reverted on refusal, timeout or error.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MemberSettingTab3Fragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MemberSettingTab3Fragment";
    public View root_View;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    /**
     * Each name is used four ways: as the view id name in the layout, the view tag, the preference
     * key and the settingParam sent to the server. A new entry needs a matching id, because
     * without one findViewById returns null and setTag throws.
     */
    public String[] pushSwitchAry = new String[]{"push_sound_switch", "push_pay_switch", "push_case_switch", "push_re_power_switch", "push_important_switch", "sms_notify_switch","ebpps_approach_limit_notify","ebpps_over_setting_notify"};

    private void declare(){
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        int switchId;
        Switch switchObj;
        for(String pushSwitchId: pushSwitchAry){
            // The id is looked up by name at runtime; for example, "push_pay_switch" resolves to
            // the id that the layout declares under that name.
            switchId = getResources().getIdentifier(pushSwitchId,"id",getActivity().getPackageName());
            switchObj = (Switch) root_View.findViewById(switchId);
            switchObj.setTag(pushSwitchId);
            String defaults = globalVariable.getStringPreference(pushSwitchId,getActivity());
            // A missing or non-"on" preference leaves the switch unchecked.
            boolean status = "on".equals(defaults);
            switchObj.setChecked(status);
            switchObj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                    // Ignores programmatic changes such as the reverts in updateUserSetting, so a
                    // revert never sends another request.
                    if(!compoundButton.isPressed()){
                        return;
                    }
                    updateUserSetting(compoundButton);
                }
            });
        }

        TextView ebpps_over_setting_notify_textView = (TextView) root_View.findViewById(R.id.ebpps_over_setting_notify_textView);
        TextView ebpps_approach_limit_notify_textView = (TextView) root_View.findViewById(R.id.ebpps_approach_limit_notify_textView);
        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(getActivity());
        // Both memberData and its "settings" list must already be cached; if either is absent,
        // this throws during onCreateView.
        Map<String,Object> memberDataMap = (Map<String, Object>) extendedDataHolder.getExtra("memberData",getActivity());
        ArrayList<Map<String, Object>> settings = (ArrayList<Map<String, Object>>) memberDataMap.get("settings");
        for (Map<String, Object> setting : settings) {
            // A setting whose "param" matches one of the two ebpps keys supplies the label's text
            // from its "name"; a later match overwrites an earlier one.
            if("ebpps_approach_limit_notify".equals(setting.get("param"))){
                ebpps_approach_limit_notify_textView.setText(""+setting.get("name").toString());
            }
            if("ebpps_over_setting_notify".equals(setting.get("param"))){
                ebpps_over_setting_notify_textView.setText(""+setting.get("name").toString());
            }
        }
    }

    public static void callUpdateUserSetting(MemberSettingTab3Fragment memberSettingTab3Fragment, View view){
        memberSettingTab3Fragment.updateUserSetting(view);
    }

    /**
     * Every tag here comes from pushSwitchAry, so the quick-login branch never matches, and each
     * switch sends "on" or "off".
     */
    private void updateUserSetting(final View view){
        HashMap params = ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("settingParam", view.getTag().toString());

        if("personal_quickly_login".equals(view.getTag().toString())) {
            String isCheck = (((Switch) view).isChecked()) ? "true" : "false";
            params.put("settingValue", isCheck);
        }else if(view instanceof Switch){
            String isCheck = (((Switch) view).isChecked()) ? "on" : "off";
            params.put("settingValue", isCheck);
        }

        RequestTask requestTask = new RequestTask();
        String access_token = globalVariable.getStringPreference("access_token",getActivity());
        requestTask.execute("POST", "member/updateUserSetting", access_token, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> receiveMap) {
                // A timeout leaves the stored value unchanged, so the switch is flipped back to
                // agree with it.
                progress_dialog.dismiss();
                if(view instanceof Switch)
                    ((Switch) view).setChecked(!((Switch) view).isChecked());
            }
            @Override
            public void onPostExecute(Map<String, Object> receiveMap) {
                try {
                    int code = ((Integer) receiveMap.get("code")).intValue();
                    if(code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(),receiveMap.get("message").toString());
                        if(view instanceof Switch)
                            ((Switch) view).setChecked(!((Switch) view).isChecked());
                    }else{
                        // Stored under the switch's tag, which is the same key declare() reads, so
                        // the confirmed state survives the next time the tab is built.
                        globalVariable.savePreference(view.getTag().toString(),params.get("settingValue").toString(),getActivity());
                        globalVariable.showSimpleErrorDialog(getActivity(),receiveMap.get("message").toString());
                    }
                }catch (Exception e){
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(),getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                    // A malformed reply or any other exception reverts the switch as well; the
                    // error dialog is shown only while the fragment is attached.
                    if(view instanceof Switch)
                        ((Switch) view).setChecked(!((Switch) view).isChecked());
                }
                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root_View = inflater.inflate(R.layout.fragment_member_setting_tab3, container, false);
        // declare() assigns globalVariable, so it has to run before the log call.
        declare();
        globalVariable.logFunctionEvent(getActivity(),"Y", "會員專區", "會員專區-推播設定");
        return root_View;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.account_edit_btn:
                Intent intent = new Intent(getActivity(), MemberEditAccountActivity.class);
                startActivity(intent);
                break;

        }
    }
}
