/*
 * Static helpers drive an electric-number verification flow. routeVerification compares an
 * electric-number record with the member data held by ExtendedDataHolder and chooses a dialog, and
 * several dialogs' main buttons start a server request through RequestTask. checkElectricStatus,
 * checkNeedVerifyEmpId and checkCustomerNo post to their endpoints with the saved access token;
 * checkCustomerNo hands its reply to ApplyCheckCallback, which opens the next apply screen. All
 * three share the static loadingDialog, which each shows before posting and a reply or timeout
 * handler dismisses. Many dialogs color or link parts of fixed text, some at hard-coded character
 * offsets and some found with indexOf.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.AboutTADetailV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerShareV3Activity;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

public abstract class ElectricDialogs {

    /**
     * Log tag read through getTag() by ApplyCheckCallback when it logs a failed reply.
     */
    public static final String TAG = "Kc";
    /**
     * Shared by every request helper here and by ApplyCheckCallback. Each helper replaces it
     * through createProgressDialog before posting, and the reply or timeout handler dismisses
     * whatever it refers to at that moment.
     */
    public static Dialog loadingDialog;

    public static String getTag() {
        return TAG;
    }

    /**
     * Posts the electric number to the status endpoint. A reply code other than 1 shows the
     * reply's data map through showMessageDialog; code 1 shows nothing further. The loader is
     * closed either way.
     */
    public static void checkElectricStatus(Context context, HashMap<String, Object> data) {
        GlobalVariable appContext = (GlobalVariable) context.getApplicationContext();
        loadingDialog = appContext.createProgressDialog((Activity) context, loadingDialog);
        loadingDialog.show();

        HashMap<String, Object> params = new HashMap<>();
        params.put("electricNumber", data.get("electricNumber").toString());

        // Arguments are the HTTP method, the endpoint path, the access token saved in preferences,
        // the form parameters, the application context and the handler for the reply.
        new RequestTask().execute("POST", "member/electric/v2/checkStatus", appContext.getStringPreference("access_token", context),
                params, context.getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            int code = ((Integer) map.get("code")).intValue();
                            if (code != 1) {
                                // This map must carry the title and message keys that
                                // showMessageDialog reads.
                                HashMap<String, Object> resultMap = (HashMap<String, Object>) map.get("data");
                                showMessageDialog(context, resultMap);
                            }
                        } catch (Exception e) {
                            getTag();
                            Log.getStackTraceString(e);
                        }
                        // Reached after both codes and after an exception, so the loader is closed
                        // whatever the reply held.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        loadingDialog.dismiss();
                    }
                });

    }

    /**
     * queryMode is the application type, "J1", "K2" or "08" in the calls here. It is sent as
     * applTp and also tells ApplyCheckCallback which screen to open. The data keys electricNumber
     * and electricName are renamed customNo and customName for the request.
     */
    public static void checkCustomerNo(Context context, HashMap<String, Object> data, String queryMode, String action) {
        GlobalVariable appContext = (GlobalVariable) context.getApplicationContext();
        loadingDialog = appContext.createProgressDialog((Activity) context, loadingDialog);
        loadingDialog.show();

        HashMap<String, Object> params = new HashMap<>();
        params.put("customNo", data.get("electricNumber").toString());
        params.put("customName", data.get("electricName").toString());
        params.put("applTp", queryMode);

        // ApplyCheckCallback receives the same data map and action, and it is the one that
        // dismisses the loader shown above.
        new RequestTask().execute("POST", "applyCase/check/custNo/v2", appContext.getStringPreference("access_token", context),
                params, context.getApplicationContext(), new ApplyCheckCallback(context, queryMode, data, action));
    }

    // Picks the verification dialog from the electric number data and the stored member data
    public static void routeVerification(Context context, HashMap<String, Object> data) {
        GlobalVariable appContext = (GlobalVariable) context.getApplicationContext();
        // Each of these keys must be present in data, and the member map below must hold username,
        // empIdList and idNumber; toString() on a missing key throws before any dialog is chosen.
        String verifiedLevel = data.get("verifiedLevel").toString();
        String idNumberSha = data.get("idNumberSha").toString();
        String employerId = data.get("employerId").toString();
        // Spaces are removed from the record's name only, so a record name "A B" matches a
        // username "AB", but a username "A B" matches neither.
        String electricName = data.get("electricName").toString().replaceAll(" ", "");
        String electricNumber = data.get("electricNumber").toString();
        Map<String, Object> memberMap = (Map<String, Object>) ExtendedDataHolder.getInstance(context).getExtra("memberData", context);
        String username = memberMap.get("username").toString();
        ArrayList memberEmpIds = (ArrayList) memberMap.get("empIdList");
        String memberIdNumber = memberMap.get("idNumber").toString();

        // Only level "0" goes through the checks; any other level returns without showing
        // anything.
        if (!verifiedLevel.equals("0")) {
            return;
        }
        // An empty username asks for the member name first. The label passed in is spliced into
        // showMemberUpdateDialog's message.
        if (username.equals("")) {
            showMemberUpdateDialog(context, "會員姓名");
            return;
        }
        // On a name mismatch, a record with an employer ID goes to the authorization dialog.
        // Without an employer ID, the name-mismatch dialog is shown together with GlobalVariable's
        // placeholder alert.
        if (!username.equals(electricName)) {
            if (!employerId.equals("")) {
                showAuthRequiredDialog(context, data, "");
                return;
            } else {
                showNameMismatchDialog(context, data);
                appContext.onPlaceholderAlert((Activity) context, "申請變更用戶名");
                return;
            }

        }
        // With a stored ID hash, the member's ID number is hashed with IdHasher and compared. An
        // empty member ID asks for it, a different hash opens the ID dialog in "edit" mode, and an
        // equal hash moves on to the server status check.
        if (!idNumberSha.equals("")) {
            try {
                String inputIdNumberSha = IdHasher.hash(memberIdNumber);

                if (memberIdNumber.equals("")) {
                    showMemberUpdateDialog(context, "身分證字號");
                } else if (!idNumberSha.equals(inputIdNumberSha)) {
                    showIdNumberChangeDialog(context, data, "edit");
                } else if (idNumberSha.equals(inputIdNumberSha)) {
                    checkElectricStatus(context, data);
                }
            } catch (Exception e) {
            }
        } else if (!employerId.equals("")) {
            showAuthRequiredDialog(context, data, "");
        } else {
            showIdNumberChangeDialog(context, data, "add");
        }

    }

    /**
     * Entry point used by the authorization dialogs; it forwards unchanged to
     * checkNeedVerifyEmpId.
     */
    public static void applyCheckEmpId(Context context, HashMap<String, Object> data, String action) {
        checkNeedVerifyEmpId(context, data, action);
    }

    /**
     * Asks the server whether the employer ID needs verification. A code other than 1 shows the
     * server message, needVerify true continues to checkCustomerNo with type "K2", and false shows
     * the reply's note. The loader is closed on each path, including the catch.
     */
    public static void checkNeedVerifyEmpId(Context context, HashMap<String, Object> data, String action) {
        final GlobalVariable appContext = (GlobalVariable) context.getApplicationContext();
        HashMap<String, Object> params = new HashMap<>();
        params.put("electricNumber", data.get("electricNumber").toString());
        params.put("employerId", data.get("employerId").toString());
        params.put("electricName", data.get("electricName").toString());

        loadingDialog = appContext.createProgressDialog((Activity) context, loadingDialog);
        loadingDialog.show();

        new RequestTask().execute("POST", "member/electric/v2/needVerifyEmpId", appContext.getStringPreference("access_token", context),
                params, context.getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            int code = ((Integer) map.get("code")).intValue();
                            if (code != 1) {
                                appContext.showSimpleErrorDialog(context, map.get("message").toString());
                                loadingDialog.dismiss();
                                return;
                            }
                            HashMap<String, Object> resultMap = (HashMap<String, Object>) map.get("data");
                            // String.valueOf accepts either a Boolean or a string from the parsed
                            // reply. true and "true" both give "true", while a missing value gives
                            // "null" and counts as false.
                            boolean needVerify = "true".equals(String.valueOf(resultMap.get("needVerify")));
                            if (needVerify) {
                                // Closed before checkCustomerNo, which reassigns the shared
                                // loadingDialog. Dismissing afterwards would close the new loader
                                // instead of this one.
                                loadingDialog.dismiss();
                                checkCustomerNo(context, data, "K2", action);
                            } else {
                                appContext.showSimpleErrorDialog(context, resultMap.get("note").toString());
                                loadingDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            String stack = Log.getStackTraceString(ex);
                            if (getTag() != null) {
                            }
                            // Any missing key or bad cast in the reply ends here, with the generic
                            // error title shown as the message.
                            appContext.showSimpleErrorDialog(context, context.getResources().getString(R.string.system_alert_dialog_error_title));
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Dialog for requesting a change of the account holder name. Its send button starts the "J1"
     * customer-number check with action "add", so a successful check also finishes this activity;
     * cancel finishes it directly.
     */
    public static void showNameChangeDialog(final Context context, final HashMap<String, Object> map) {
        GlobalVariable appContext = (GlobalVariable) context.getApplicationContext();
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        // 1 is Window.FEATURE_NO_TITLE. Each dialog below except showImageDialog repeats this
        // setup: no title, not cancelable, gravity 17 (Gravity.CENTER), width equal to the display
        // width less 40dp, and height -2 (WRAP_CONTENT).
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(context);
        window.setLayout(dialogWidth - appContext.dpToPx(context, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        // The button text must stay identical to characters 2 to 10 of content1, which are colored
        // green below as a pointer to this button.
        sendBtnTextView.setText("申請變更用電戶名");

        String content1 = "點選申請變更用電戶名並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。倘不符APP申辦適用對象，請選擇臨櫃及其他方式辦理，或由認證會員帳號進行電號共享，亦可洽詢客服專線1911。";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content1);

        ForegroundColorSpan span1 = new ForegroundColorSpan(context.getResources().getColor(R.color.default_green));
        ForegroundColorSpan span2 = new ForegroundColorSpan(context.getResources().getColor(R.color.default_green));

        // Offsets are character indexes into content1, with the end excluded. 2 to 10 covers the
        // eight characters "申請變更用電戶名". Editing content1 means recounting every offset in this
        // method.
        builder.setSpan(span1, 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, AboutTADetailV3Activity.class);
                i.putExtra("type", "share");
                ((Activity) context).startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.default_green));
            }
        };

        // 78 to 82 is the four-character "電號共享". Tapping it opens AboutTADetailV3Activity with
        // type "share".
        builder.setSpan(clickSpan1, 78, 82, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ElectricDialogs.showImageDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.default_green));
            }
        };

        // 37 to 41 is "電號認證", and tapping it shows the new_pic55 image. Each span's
        // updateDrawState calls super, which underlines the text, and then replaces the link color
        // with green.
        builder.setSpan(clickSpan2, 37, 41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);
        // Without LinkMovementMethod the TextView does not pass taps on to its ClickableSpans.
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkCustomerNo(context, map, "J1", "add");
            }
        });
        dialog.show();
        // 2 is View.IMPORTANT_FOR_ACCESSIBILITY_NO, set on the decor view once the dialog is
        // shown; the same call follows each dialog here.
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        // Cancel closes the dialog and finishes the activity that showed it.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Activity a = (Activity) context;
                a.finish();

            }
        });

        dialog.show();
    }

    /**
     * Single-button notice. The caller's message must contain the phrase in str, because its
     * indexOf result is used directly as the span start.
     */
    public static void showAddSuccessDialog(Context activity, String message) {
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);
        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        // GONE removes the cancel button's space from the layout, unlike the INVISIBLE used in
        // showMessageDialog.
        cancelBtn.setVisibility(View.GONE);
        title1TextView.setText("電號新增成功");
        sendBtnTextView.setText("我知道了");
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(message);
        String str = "其他帳號認證完成";
        int start = message.indexOf(str);
        ForegroundColorSpan fcs = new ForegroundColorSpan(activity.getResources().getColor(R.color.text_watermelon_v3));
        builder.setSpan(fcs, start, start + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button finishes the activity first and then dismisses the dialog.
                Activity a = (Activity) activity;
                a.finish();
                dialog.dismiss();
            }
        });
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));
        dialog.show();
    }

    /**
     * Offers to apply for verification. The send button calls applyCheckEmpId with "add", so a
     * later successful "K2" check finishes this activity; cancel finishes it directly.
     */
    public static void showApplyAuthDialog(final Context context, final HashMap<String, Object> map, final String action) {
        GlobalVariable appContext = (GlobalVariable) context.getApplicationContext();
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(context);
        window.setLayout(dialogWidth - appContext.dpToPx(context, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("電號新增成功");
        sendBtnTextView.setText("申請認證");
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        final String content = "點選申請認證並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);
        // 2 to 6 colors "申請認證", the same four characters as the send button label.
        builder.setSpan(new ForegroundColorSpan(
                        context.getResources().getColor(R.color.default_green)),
                2, 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                applyCheckEmpId(context, map, "add");
            }
        });
        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Activity a = (Activity) context;
                a.finish();

            }
        });
        dialog.show();
    }

    /**
     * Stores action as data's "type" before anything else; for type "08" ApplyCheckCallback
     * forwards that value to ApplyIdNubmerV3Activity. The send button runs the check with action
     * "add", so success finishes this activity.
     */
    public static void showIdNumberDialog(Context activity, HashMap<String, Object> data, String action) {

        data.put("type", action);
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("電號新增成功");
        sendBtnTextView.setText("身分證字號建置");
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        String content = "點選身分證字號建置並填妥相關資料。待本公司審查無誤與資料更新，始完成電號認證。";
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(content);

        ForegroundColorSpan span1 = new ForegroundColorSpan(activity.getResources().getColor(R.color.default_green));
        ForegroundColorSpan span2 = new ForegroundColorSpan(activity.getResources().getColor(R.color.default_green));

        // 2 to 9 colors the seven characters "身分證字號建置", matching the button label; 34 to 38 below
        // is "電號認證".
        ssb.setSpan(span1, 2, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ElectricDialogs.showImageDialog(activity, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };

        ssb.setSpan(clickSpan2, 34, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString resultString = new SpannableString(ssb);
        title3TextView.setText(resultString);
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkCustomerNo(activity, data, "08", "add");

            }
        });

        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the activity and then dismisses the dialog.
                Activity a = (Activity) activity;
                a.finish();
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Asks the member to fill in the field named by type, which is spliced into the message. Both
     * buttons finish the activity; the send button opens MemberEditAccountV3Activity first.
     */
    public static void showUpdateMemberDialog(Context activity, String type) {
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText("電號新增成功");
        sendBtnTextView.setText("更新會員資料");

        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        String content = "點選更新會員資料並填妥" + type + "。即可完成電號認證。";
        // Positions here come from indexOf because type changes the text length. "更新會員資料" starts
        // at 2 and is 6 characters long, so the green span covers 2 to 8.
        int target1 = content.indexOf("更新會員資料");

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);

        builder.setSpan(new ForegroundColorSpan(
                        activity.getResources().getColor(R.color.default_green)),
                target1, target1 + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // "電號認證" comes after the spliced type, so it is found at 16 plus the length of type; a
        // four-character type puts it at 20.
        int target2 = content.indexOf("電號認證");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ElectricDialogs.showImageDialog(activity, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };
        builder.setSpan(clickableSpan, target2, target2 + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                {
                    // The member-edit screen is started before this activity is finished, so it
                    // opens on top of whatever lies below.
                    Intent intent = new Intent(activity, MemberEditAccountV3Activity.class);
                    ((Activity) activity).startActivity(intent);
                    Activity a = (Activity) activity;
                    a.finish();
                }
            }
        }); 
        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Activity a = (Activity) activity;
                a.finish();

            }
        });

        dialog.show();

    }

    /**
     * Shown for a number that is already verified. The send button opens ENubmerShareV3Activity
     * with the number and type "ADD" and then finishes this activity; cancel only finishes it.
     */
    public static void showShareDialog(Context activity, HashMap<String, Object> data) {
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText("電號新增成功");
        sendBtnTextView.setText("我要共享");

        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        String content = "認證電號可查詢用電歷史帳單與用電圖表等服務。本電號已認證完成，可與其他會員(如家人、室友等)共享用電資訊。";

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);

        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(activity, ENubmerShareV3Activity.class);
                // data's electricNumber is read only when the button is pressed, so it must still
                // be present in the map at that time.
                intent.putExtra("electricNumber", data.get("electricNumber").toString());
                intent.putExtra("type", "ADD");
                ((Activity) activity).startActivity(intent);
                Activity a = (Activity) activity;
                a.finish();
            }
        });
        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Activity a = (Activity) activity;
                a.finish();

            }
        });

        dialog.show();

    }

    /**
     * Full-image popup in the default dialog theme. It is cancelable, and a tap on the image also
     * closes it.
     */
    public static void showImageDialog(Context context, int src) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        ImageView imageView = new ImageView(context);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The drawable is set as the view's background, so it is stretched to the view's bounds.
        imageView.setBackgroundResource(src);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));
        dialog.show();
    }

    /**
     * Shows three numbered notes for a record whose account holder name differs from the member
     * name. Send runs the "J1" check with action "edit", so the activity stays open after a
     * successful check; cancel only dismisses the dialog.
     */
    public static void showNameMismatchDialog(Context activity, HashMap<String, Object> data) {

        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v03);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title2TextView = (TextView) dialog.findViewById(R.id.note1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.note2_textView);
        TextView title4TextView = (TextView) dialog.findViewById(R.id.note3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText("用電戶名與會員姓名不同");
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        sendBtnTextView.setText("申請變更用電戶名");
        String content0 = "點選申請變更用電戶名並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。倘不符APP申辦適用對象，請選擇臨櫃或其他方式辦理。";
        SpannableStringBuilder builder0 = new SpannableStringBuilder();
        builder0.append(content0);
        // content0 begins with the same text as showNameChangeDialog's message, so the same
        // offsets apply: 2 to 10 is the button label, and 37 to 41 below is "電號認證".
        builder0.setSpan(new ForegroundColorSpan(
                        activity.getResources().getColor(R.color.default_green)),
                2, 10,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan0 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ElectricDialogs.showImageDialog(activity, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };
        builder0.setSpan(clickableSpan0, 37, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // OrderSpan marks each paragraph with its note number 1 to 3 and a 10dp indent. Each
        // end index equals the length of its text: 68, 14 and 38. INCLUSIVE_EXCLUSIVE lets the
        // span grow if text is inserted at the start.
        builder0.setSpan(new OrderSpan(1, ImageTool.dip2px(activity, 10)), 0, 68, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString resultString0 = new SpannableString(builder0);
        title2TextView.setText(resultString0);
        title2TextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder builder1 = new SpannableStringBuilder();
        String content1 = "請已認證之會員進行電號共享。";
        builder1.append(content1);

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(activity, AboutTADetailV3Activity.class);
                i.putExtra("type", "share");
                ((Activity) activity).startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };

        // 9 to 13 is "電號共享" in the 14-character second note. Tapping it opens the share
        // explanation screen.
        builder1.setSpan(clickableSpan1, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder1.setSpan(new OrderSpan(2, ImageTool.dip2px(activity, 10)), 0, 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableString resultString1 = new SpannableString(builder1);
        title3TextView.setText(resultString1);
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        builder2.append("由首頁右側半圓鈕之申辦功能，選擇自然人/非自然人電號認證項目，辦理認證作業。");
        // The third note has only colored spans, at 9 to 11 and 24 to 36; none of its text is
        // clickable.
        builder2.setSpan(new ForegroundColorSpan(
                        activity.getResources().getColor(R.color.default_green)),
                9, 11,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder2.setSpan(new ForegroundColorSpan(
                        activity.getResources().getColor(R.color.default_green)),
                24, 36,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder2.setSpan(new OrderSpan(3, ImageTool.dip2px(activity, 10)), 0, 38, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString resultString2 = new SpannableString(builder2);
        title4TextView.setText(resultString2);
        title4TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Unlike showNameChangeDialog, this sends action "edit", so ApplyCheckCallback
                // keeps the current activity open.
                checkCustomerNo(activity, data, "J1", "edit");
            }
        });

        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Shows the title and message from a reply's data map. String.valueOf turns a missing key into
     * the text "null" rather than throwing.
     */
    public static void showMessageDialog(Context activity, HashMap<String, Object> data) {
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText(String.valueOf(data.get("title")));
        sendBtnTextView.setText("我知道了");
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        String content = String.valueOf(data.get("message"));
        String target1 = "其他帳號認證完成";
        int start = content.indexOf(target1);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);
        ForegroundColorSpan fcs = new ForegroundColorSpan(activity.getResources().getColor(R.color.text_watermelon_v3));
        // indexOf gives -1 when the phrase is absent, so each span is set only when its text was
        // found.
        if (start >= 0) {
            builder.setSpan(fcs, start, start + target1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String target2 = "電號認證";
        int start2 = content.indexOf(target2);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ElectricDialogs.showImageDialog(activity, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };

        if (start2 >= 0) {
            builder.setSpan(clickableSpan, start2, start2 + target2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);
        // The movement method is installed only when a link span exists.
        if (start2 >= 0) {
            title3TextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        // INVISIBLE hides the cancel button but keeps its space, so the layout does not shift.
        cancelBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Shown when the record carries an employer ID. Send calls applyCheckEmpId with "edit", which
     * leads to a "K2" check that leaves the activity open on success; cancel only dismisses.
     */
    public static void showAuthRequiredDialog(final Context activity, final HashMap<String, Object> map, String message) {
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);
        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText("電號資料有統一編號");
        sendBtnTextView.setText("申請認證");
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        String content = "點選申請認證並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);
        builder.setSpan(new ForegroundColorSpan(
                        activity.getResources().getColor(R.color.default_green)),
                2, 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ElectricDialogs.showImageDialog(activity, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };
        // The text matches showApplyAuthDialog's: 2 to 6 is the button label, and 33 to 37 is
        // "電號認證".
        builder.setSpan(clickableSpan, 33, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                applyCheckEmpId(activity, map, "edit");
            }
        });
        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * The value in add is stored as data's "type" for the "08" screen and also picks the title.
     * The send button runs the "08" check with action "edit" whatever add holds.
     */
    public static void showIdNumberChangeDialog(Context activity, HashMap<String, Object> data, String add) {

        data.put("type", add);
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title2TextView = (TextView) dialog.findViewById(R.id.title2_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText("身份資料須變更");

        // "edit" and "add" each replace the generic title set just above; any other value keeps
        // it.
        if ("edit".equals(add)) {
            title1TextView.setText("身分證字號需變更");
        } else if ("add".equals(add)) {
            title1TextView.setText("身分證字號須建立");
        }

        sendBtnTextView.setText("身分證字號建置");
        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        String content = "點選身分證字號建置並填妥相關資料。待本公司審查無誤與資料更新，始完成電號認證。";
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(content);

        ForegroundColorSpan span1 = new ForegroundColorSpan(activity.getResources().getColor(R.color.default_green));
        ForegroundColorSpan span2 = new ForegroundColorSpan(activity.getResources().getColor(R.color.default_green));

        ssb.setSpan(span1, 2, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ElectricDialogs.showImageDialog(activity, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };

        // The content is the same as in showIdNumberDialog, so 2 to 9 is the button label and 34
        // to 38 is "電號認證".
        ssb.setSpan(clickSpan2, 34, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString resultString = new SpannableString(ssb);
        title3TextView.setText(resultString);
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkCustomerNo(activity, data, "08", "edit");

            }
        });

        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Counterpart of showUpdateMemberDialog that leaves the activity open: send only opens
     * MemberEditAccountV3Activity, and cancel only dismisses. routeVerification calls it with the
     * label of the missing field.
     */
    public static void showMemberUpdateDialog(Context activity, String type) {
        GlobalVariable appContext = (GlobalVariable) activity.getApplicationContext();
        final Dialog dialog = new Dialog(activity, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = 17;
        window.setAttributes(wlp);
        int dialogWidth = appContext.getDisplayWidth(activity);
        window.setLayout(dialogWidth - appContext.dpToPx(activity, 40), -2);

        TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView sendBtnTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout cancelBtn = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText("會員資料需更新");
        sendBtnTextView.setText("更新會員資料");

        FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        String content = "點選更新會員資料並填妥" + type + "。即可完成電號認證。";
        // "點選" takes indexes 0 and 1, so target1 is 2, and the six-character phrase is colored
        // from 2 to 8.
        int target1 = content.indexOf("更新會員資料");

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content);

        builder.setSpan(new ForegroundColorSpan(
                        activity.getResources().getColor(R.color.default_green)),
                target1, target1 + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Found at 16 plus the length of type: with "會員姓名" (4 characters) it is 20, and with
        // "身分證字號" (5) it is 21.
        int target2 = content.indexOf("電號認證");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ElectricDialogs.showImageDialog(activity, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(activity.getResources().getColor(R.color.default_green));
            }
        };
        builder.setSpan(clickableSpan, target2, target2 + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString resultString = new SpannableString(builder);
        title3TextView.setText(resultString);
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                {
                    Intent intent = new Intent(activity, MemberEditAccountV3Activity.class);
                    ((Activity) activity).startActivity(intent);
                }
            }
        });
        dialog.show();
        dialog.getWindow().getDecorView().setImportantForAccessibility((2));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

}
