/*
 * Handles the member/getData response for MainPageV3Activity. Code 1 applies local nicknames to
 * verified electric entries, stores the member data and electric list in ExtendedDataHolder, and
 * copies each server setting into preferences. It then syncs the screenshot setting, saves the
 * TPPIP hint date and message (empty when absent), and either routes after login or refreshes
 * HomeFragment. Code 4001 gets one retry through verifyIntegrity and MemberDataRetryCallback,
 * counted in activity.retryCount. The loading dialog is dismissed at the end except while that
 * retry is pending.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.util.Log;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class MemberDataCallback implements RequestTaskHandler {
    public final MainPageV3Activity activity;
    /**
     * True for the initial load from onCreate. MemberDataRetryCallback passes it back into
     * fetchMemberData, so a retry keeps the same routing.
     */
    public final boolean routeAfterLogin;

    public MemberDataCallback(MainPageV3Activity activity, boolean routeAfterLogin) {
        this.activity = activity;
        this.routeAfterLogin = routeAfterLogin;
    }

    @Override
    public void onPostExecute(Map data) {
        try {
            switch ((int) data.get("code")) {
                // Codes 9101 and 9102 are dropped without a message; the loading dialog is still
                // dismissed below.
                case 9101:
                    activity.getTag();
                    data.get("message").toString();
                    break;
                case 9102:
                    activity.getTag();
                    data.get("message").toString();

                    break;
                case 1: {
                    ArrayList electricList = (ArrayList) ((Map) data.get("data")).get("electricList");
                    for (int i = 0; i < electricList.size(); i++) {
                        Map<String, Object> electricInfo = (Map<String, Object>) electricList.get(i);
                        String verifiedLevel = electricInfo.get("verifiedLevel").toString();
                        String electricNumber = electricInfo.get("electricNumber").toString();
                        // For entries at verifiedLevel 9, a nickname saved locally under
                        // <electricNumber>_nickname replaces the server nickname. The entries are
                        // changed in place, so the stored memberData carries the local nickname
                        // too.
                        if ("9".equals(verifiedLevel)) {
                            String nickname = activity.globalVariable27.getStringPreference(electricNumber + "_nickname", activity);
                            if (nickname == null)
                                nickname = electricInfo.get("nickname").toString();
                            electricInfo.put("nickname", nickname);
                        }
                    }

                    ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(activity);
                    preferenceStore.putExtra("memberData", data.get("data"), activity);
                    preferenceStore.putExtra("electricList", electricList, activity);

                    ArrayList settingList = (ArrayList) ((Map) data.get("data")).get("settings");
                    // Each setting's param becomes a preference key holding its value, overwriting
                    // any local value.
                    for (Object object : settingList) {
                        Map settingMap = (Map) object;
                        activity.globalVariable27.savePreference(settingMap.get("param").toString(), settingMap.get("value").toString(), activity);
                    }

                    // A locally set screenshot preference is pushed to the server, and
                    // enableScreenshotSetting removes that preference on success.
                    if (activity.globalVariable27.getBooleanPreference("screenshot", activity)) {
                        activity.globalVariable27.savePreference("personal_screenshot", activity.globalVariable27.getBooleanPreference("screenshot", activity) ? "on" : "off", activity);
                        activity.enableScreenshotSetting();
                    }

                    if (((Map) data.get("data")).containsKey("tppipHintDate")) {
                        activity.globalVariable27.savePreference("tppipHintDate", ((Map) data.get("data")).get("tppipHintDate").toString(), activity);
                    } else {
                        activity.globalVariable27.savePreference("tppipHintDate", "", activity);
                    }

                    if (((Map) data.get("data")).containsKey("tppipHintMessage")) {
                        activity.globalVariable27.savePreference("tppipHintMessage", ((Map) data.get("data")).get("tppipHintMessage").toString(), activity);
                    } else {
                        activity.globalVariable27.savePreference("tppipHintMessage", "", activity);
                    }

                    // Only the initial load stores goToUpdate and runs routeAfterLogin; refreshes
                    // from the receiver just reload HomeFragment.
                    if (routeAfterLogin) {
                        boolean goToUpdate = (boolean) ((Map) data.get("data")).get("goToUpdate");
                        activity.globalVariable27.savePreference("goToUpdate", goToUpdate ? "Y" : "N", activity);
                        activity.getTag();
                        activity.routeAfterLogin(goToUpdate);
                    } else {
                        activity.refreshHomeFragment();
                    }
                    break;
                }
                case 4001: {
                    // On the first 4001, retryCount goes from 0 to 1 and verifyIntegrity runs with
                    // a retry callback. A second 4001 finds 1, resets it to 0 and shows the server
                    // message instead.
                    if (activity.retryCount < 1) {
                        activity.retryCount += 1;
                        activity.getTag();
                        activity.globalVariable27.verifyIntegrity(activity, "", new MemberDataRetryCallback(this));
                    } else {
                        activity.retryCount = 0;
                        activity.getTag();
                        GlobalVariable.showErrorDialog(activity, data.get("message").toString(), true);
                    }
                    break;
                }
                default:
                    activity.retryCount = 0;
                    activity.globalVariable27.showSimpleErrorDialog(activity, data.get("message").toString());
                    break;
            }
        } catch (Exception e) {
            activity.retryCount = 0;
            activity.getTag();
            Log.getStackTraceString(e);
            activity.globalVariable27.showSimpleErrorDialog(activity, activity.getResources().getString(R.string.system_alert_dialog_error_title) + "(M1)");
            activity.globalVariable27.sendCommonLogWithPhone(activity, "getMemberData error \n log is " + Log.getStackTraceString(e), activity.globalVariable27.getEncryptedPreference("mmMyKey", activity, true));
        }
        // The dialog stays up only while a retry is pending. The first 4001 leaves retryCount at 1
        // and skips the dismiss, the second resets it to 0 and dismisses, and other codes always
        // dismiss.
        if ((int) data.get("code") != 4001 || activity.retryCount == 0)
            activity.loadingDialog.dismiss();
    }

    @Override
    public void loginTimeOut(Map data) {
        activity.retryCount = 0;
        activity.loadingDialog.dismiss();
    }
}
