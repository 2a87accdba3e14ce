/*
 * Runs the electricity-account verification flow for a member's account. checkStatus compares an
 * account map with the cached member data and opens one of several guidance dialogs. The dialogs'
 * buttons either start another activity or call checkCustNo, verifyEmpId or checkCustAuthStatus,
 * which POST to the server through RequestTask using the stored access_token. All request methods
 * keep their wait dialog in the static progress_dialog field, and their callbacks close it on
 * every exit path. Most methods cast the given Context to Activity and its application context to
 * GlobalVariable, so callers must pass an Activity of an app whose Application class is
 * GlobalVariable.
 */
package com.renratix.mobilecounter.android.app.tool.GlobalVariable;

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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.v2.AboutTADetailActivity;
import com.renratix.mobilecounter.android.app.v2.ApplyEmpCustStep1Activity;
import com.renratix.mobilecounter.android.app.v2.ApplyFun1Step1Activity;
import com.renratix.mobilecounter.android.app.v2.ApplyIdNubmerActivity;
import com.renratix.mobilecounter.android.app.v2.ENubmerShareActivity;
import com.renratix.mobilecounter.android.app.v2.MemberEditAccountActivity;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods. The one piece of state shared between calls is progress_dialog, so
 * requests started from different methods here all read and write the same wait-dialog reference.
 */
public class CustUtil {
    /**
     * Log tag, used only by the error path of checkCustNo.
     */
    final private static String TAG = CustUtil.class.getSimpleName();

    /**
     * Each request method passes the current value to createProgressDialog and stores the result
     * back here. Each callback then dismisses whatever this field holds when the callback runs. If
     * a second request starts before the first one answers, both callbacks work on the same,
     * newest reference.
     */
    public static Dialog progress_dialog;


    /**
     * 檢查用電戶
     */
    public static void checkCustAuthStatus(final Context context, final HashMap<String, Object> map) {
        // The application object must be a GlobalVariable. It supplies the wait dialog, the access
        // token from preferences and the shared error dialogs used below.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //呈現等待畫面
        progress_dialog = globalVariable.createProgressDialog((Activity) context, progress_dialog);

        HashMap params = new HashMap();
        // Only the account number is sent. map must hold electricNumber, or toString on the
        // missing value throws before any request or wait dialog work continues.
        params.put("electricNumber", map.get("electricNumber").toString());

        //用電戶狀態確認接口
        RequestTask ApiHandler = new RequestTask();
        // POST to the status check with the token stored under access_token. The handler runs when
        // RequestTask reports either a login timeout or a completed response.
        ApiHandler.execute("POST", "member/electric/v2/checkStatus", globalVariable.getStringPreference("access_token", context), params, context.getApplicationContext(), new RequestTaskHandler() {
            // A login timeout only closes the wait dialog. No message is raised from here.
            @Override
            public void loginTimeOut(Map<String, Object> errorMap) {
                //關閉等待畫面
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> inResponse) {
                try {
                    // code 1 means the account status needs no message, and the method just closes
                    // the wait dialog. Any other code carries a data map whose title and message
                    // keys are rendered by showEditDialog4Code2.
                    int statusCode = (Integer) inResponse.get("code");
                    if (statusCode != 1) {
                        //錯誤訊息提示
                        HashMap data = (HashMap) inResponse.get("data");
                        showEditDialog4Code2(context, data);
                    }
                } catch (Exception e) {
                    // A failed cast or lookup lands here without any dialog for the user. The
                    // dismiss after the try block still runs.
                    Log.getStackTraceString(e);
                }
                //關閉等待畫面
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * 確認用電戶電號
     */
    public static void checkCustNo(final Context context, final HashMap<String, Object> dataMap, final String applTp, final String type) {
        // dataMap must hold electricNumber and electricName, and also type when applTp is 08.
        // applTp chooses the next application screen. type equal to add makes the calling activity
        // finish, both after success and after the error dialog.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //呈現等待畫面
        progress_dialog = globalVariable.createProgressDialog((Activity) context, progress_dialog);

        // The server expects the names customNo and customName, while the input map calls the same
        // values electricNumber and electricName.
        HashMap params = new HashMap();
        params.put("customNo", dataMap.get("electricNumber").toString());
        params.put("customName", dataMap.get("electricName").toString());
        params.put("applTp", applTp);

        //電號確認接口
        RequestTask ApiHandler = new RequestTask();
        // Same POST and callback pattern as checkCustAuthStatus, here against the account-number
        // check endpoint.
        ApiHandler.execute("POST", "applyCase/check/custNo/v2", globalVariable.getStringPreference("access_token", context), params, context.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> errorMap) {
                //關閉等待畫面
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> inResponse) {
                try {
                    // code 1 opens the next application step. Any other code shows the server's
                    // message in the custom error dialog below.
                    int statusCode = (Integer) inResponse.get("code");
                    if (statusCode == 1) {
                        // This default means any applTp other than J1, K2 or 08 also opens
                        // ApplyFun1Step1Activity. Trace: needVerifyEmpId passes K2 and gets
                        // ApplyEmpCustStep1Activity. The IdNubmer dialogs pass 08 and get
                        // ApplyIdNubmerActivity. The ChangeName dialogs pass J1 and get
                        // ApplyFun1Step1Activity.
                        Intent intent = new Intent(context, ApplyFun1Step1Activity.class);
                        if ("J1".equals(applTp)) {
                            intent = new Intent(context, ApplyFun1Step1Activity.class);
                        } else if ("K2".equals(applTp)) {
                            intent = new Intent(context, ApplyEmpCustStep1Activity.class);
                        } else if ("08".equals(applTp)) {
                            intent = new Intent(context, ApplyIdNubmerActivity.class);
                            // showAddDialog4IdNubmer and showEditDialog4IdNubmer put type into the
                            // map before calling here. Any other caller using 08 must do the same,
                            // or toString on the missing value throws into the catch below.
                            intent.putExtra("type", dataMap.get("type").toString());
                        }

                        // Every field of the response data is forwarded as an extra. workDayList
                        // is passed as an ArrayList extra and every other key as a string. A null
                        // value makes toString throw, which ends in the generic error dialog
                        // rather than opening the screen.
                        Map<String, Object> data = (Map<String, Object>) inResponse.get("data");
                        for (String key : data.keySet()) {
                            if ( "workDayList".equals(key) ) {
                                intent.putExtra(key,(ArrayList)data.get(key));
                            } else {
                                intent.putExtra(key, data.get(key).toString());
                            }
                        }

                        // These are put after the loop, so they replace any response keys with the
                        // same names.
                        intent.putExtra("customNo", dataMap.get("electricNumber").toString()); //用電戶戶號
                        intent.putExtra("customName", dataMap.get("electricName").toString()); //用電戶戶名
                        // The whole input map travels along as well, so the next screen receives
                        // the original account fields.
                        intent.putExtra("dataMap", dataMap); //中轉需要的參數
                        ((Activity) context).startActivity(intent);

                        // In the add flow the calling activity closes once the next screen has
                        // been started, so back navigation skips it.
                        if ("add".equals(type)) {
                            ((Activity) context).finish();
                        }

                    } else {
                        //錯誤訊息提示

                        AlertDialog mAlert_dialog = (new AlertDialog.Builder(context, R.style.errorDialog_v2)).create();
                        mAlert_dialog.setCancelable(false); //alertDialog外無法點選
                        // The dialog is shown first, then its window content is replaced with the
                        // custom error layout, which carries the server message and an OK button.
                        mAlert_dialog.show();

                        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                        mAlert_dialog.getWindow().setContentView(view);
                        ((TextView) view.findViewById(R.id.msg_textView)).setText(inResponse.get("message").toString());
                        ((LinearLayout) view.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mAlert_dialog.dismiss();
                                // Acknowledging the error in the add flow also closes the calling
                                // activity. In the edit flow the user stays on it.
                                if ("add".equals(type)) {
                                    ((Activity) context).finish();
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure in either branch, such as a missing key or a wrong cast, is
                    // logged under TAG and replaced by the generic error dialog. The wait dialog
                    // is still closed after this.
                    Log.e(TAG, Log.getStackTraceString(e));
                    globalVariable.showSimpleErrorDialog(context,context.getResources().getString(R.string.system_alert_dialog_error_title));
                }
                //關閉等待畫面
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * 判斷是否需要進行統編驗證
     */
    private static void needVerifyEmpId(final Context context, final HashMap<String, Object> map, final String type){
        // Private step behind verifyEmpId. map must carry electricNumber, employerId and
        // electricName, and all three are sent to the server.
        final GlobalVariable globalVariable = (GlobalVariable)context.getApplicationContext();

        HashMap params = new HashMap();
        params.put("electricNumber", map.get("electricNumber").toString());
        params.put("employerId", map.get("employerId").toString());
        params.put("electricName", map.get("electricName").toString());

        // The wait dialog is stored in the shared field here. Every branch of both callbacks below
        // dismisses it.
        progress_dialog = globalVariable.createProgressDialog((Activity)context, progress_dialog);

        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "member/electric/v2/needVerifyEmpId", globalVariable.getStringPreference("access_token", context), params, context.getApplicationContext(),new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> inResponse){
                //關閉等待畫面
                progress_dialog.dismiss();
            }
            @Override
            public void onPostExecute(Map<String, Object> inResponse) {
                try {
                    int statusCode = (Integer) inResponse.get("code");
                    if ( statusCode == 1 ) {
                        HashMap<String, Object> data = (HashMap<String, Object>)inResponse.get("data");
                        // Appending an empty string gives the same text for a Boolean true and a
                        // string "true". A missing value becomes the text "null", which takes the
                        // else branch.
                        String needVerify = data.get("needVerify")+"";
                        if ( "true".equals(needVerify) ) {
                            //需要驗證，進行電號確認
                            progress_dialog.dismiss();
                            // The wait dialog is closed first, because checkCustNo immediately
                            // creates a new one in the same shared field. K2 routes the user to
                            // ApplyEmpCustStep1Activity. type is passed through and decides
                            // whether the caller finishes.
                            checkCustNo(context,map,"K2",type);
                        } else {
                            // When no verification is needed, the server's note is shown as an
                            // error dialog and the flow ends. A missing note throws and is handled
                            // by the catch below.
                            globalVariable.showSimpleErrorDialog(context,data.get("note").toString());
                            progress_dialog.dismiss();
                        }

                    } else { //不成功，呈現對話錯誤
                        //呈現錯誤訊息
                        globalVariable.showSimpleErrorDialog(context, inResponse.get("message").toString());
                        //關閉等待畫面
                        progress_dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // Parse failures show a generic error here, as in checkCustNo, unlike
                    // checkCustAuthStatus, which only logs them.
                    globalVariable.showSimpleErrorDialog(context,context.getResources().getString(R.string.system_alert_dialog_error_title));
                    //關閉等待畫面
                    progress_dialog.dismiss();
                }

            }
        });
    }


    /**
     * 呈現電號新增成功dialog
     */
    public static void showAddDialog4Code2(final Context context, String message) {
        // Success notice after adding an account. The single visible button closes the calling
        // activity together with the dialog.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        // requestWindowFeature has to run before setContentView, since the platform rejects
        // feature requests once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key and outside taps leave it open. Only the button closes
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // Width is the screen width minus dpToPx(context, 40), and height wraps the content.
        // Example: if dpToPx returns 120 on a 1080-pixel-wide screen, the dialog is 960 pixels
        // wide.
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);
        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        // GONE removes the cancel button from the layout entirely, so only the send button
        // remains.
        cancelButton.setVisibility(View.GONE);
        title1TextView.setText("電號新增成功");
        okTextView.setText("我知道了");

        //送出按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        //加入顏色設定
        SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(message);
        String tmpMessage = "其他帳號認證完成";
        int redColor = context.getResources().getColor(R.color.text_watermelon);
        // The red span assumes message contains this phrase. showEditDialog4Code2 guards the same
        // search with a check for a non-negative index.
        int redStartIndex = message.indexOf(tmpMessage);
        // The phrase has 8 characters. If it begins at index 5, the span covers 5 up to 13.
        int redEndIndex = redStartIndex + tmpMessage.length();
        mSpannableStringBuilder.setSpan(new ForegroundColorSpan(redColor), redStartIndex, redEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(mSpannableStringBuilder);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
                // Both steps happen on one tap, so after this the user returns to whatever screen
                // was under the finished activity.
                dialog.dismiss();
            }
        });
        //顯示dialog
        dialog.show();

    }

    /**
     * 判斷有那些選項叫顯示道dialog(統一編號)
     */
    public static void showAddDialog4Emp(final Context context, final HashMap<String, Object> map, final String type) {
        // Prompt after adding an account that has an employer id. Send starts the employer-id
        // check in add mode, and cancel dismisses and closes the calling activity.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);
        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("電號新增成功");
        okTextView.setText("申請認證");

        //申請電號認證按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        SpannableStringBuilder message = new SpannableStringBuilder("點選申請認證並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。");
        // 2 to 6 colours the four characters 申請認證 that follow the leading 點選, matching the button
        // label. Any change to this fixed sentence needs these indices moved with it.
        message.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue)), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(message));

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Runs in add mode. If the server says verification is needed, checkCustNo is
                // called with K2 and add, which finishes the caller after the next screen opens or
                // after its error is acknowledged.
                verifyEmpId(context, map, "add");
            }
        });
        //顯示dialog
        dialog.show();
        // The listener is attached after show. It still takes effect, since taps are delivered
        // later on the UI thread.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });
        //顯示dialog
        dialog.show();
    }


    /**
     * 判斷有那些選項叫顯示道dialog(身分證字號欄位)
     */
    public static void showAddDialog4IdNubmer(Context context, final HashMap<String, Object> map, final String type) {
        // Writes type into the caller's own map, which is changed in place. checkCustNo later
        // reads it back as the type extra for applTp 08.
        map.put("type",type);
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);
        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("電號新增成功");
        okTextView.setText("身分證字號建置");

        //身分證字號建置按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        SpannableStringBuilder builder = new SpannableStringBuilder("點選身分證字號建置並填妥相關資料。待本公司審查無誤與資料更新，始完成電號認證。");
        ForegroundColorSpan blue1 = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan blue2 = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
        // 2 to 9 covers the seven characters 身分證字號建置, the same words as the button label.
        builder.setSpan(blue1, 2, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A tap opens the new_pic55 image through showBarCodePicDialog. updateDrawState keeps the
        // default link drawing but replaces the colour with green-blue.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // 34 to 38 are the four characters 電號認證 near the end of this fixed 39-character sentence.
        builder.setSpan(span, 34, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(builder));
        // Without LinkMovementMethod the ClickableSpan would be drawn but never receive taps.
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // checkCustNo receives the literal add as its mode, while the map keeps the
                // caller's type for the type extra.
                CustUtil.checkCustNo(context, map, "08", "add");
            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
                // As in the other add dialogs, cancel also closes the calling activity.
                dialog.dismiss();
            }
        });
        //顯示dialog
        dialog.show();
    }

    /**
     * dialog(會員資料設定頁)
     */

    public static void showAddDialog4MemberSetting(final Context context, String type) {
        // type names the missing member field and is spliced into the message. Send opens
        // MemberEditAccountActivity and finishes the caller, and cancel dismisses and finishes it
        // as well.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);

        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("電號新增成功");
        okTextView.setText("更新會員資料");

        //更新會員資料按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        String text = "點選更新會員資料並填妥" + type + "。即可完成電號認證。";
        SpannableStringBuilder message = new SpannableStringBuilder(text);
        // 2 to 8 colours 更新會員資料. It lies before the spliced type, so these fixed indices hold for
        // any type.
        message.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue)), 2, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // The link is found by search because the length of type shifts it. With type 會員姓名, 20
        // characters precede 電號認證, so the link covers 20 up to 24.
        int linkStart = text.indexOf("電號認證");
        message.setSpan(span, linkStart, linkStart + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(message));
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(context, MemberEditAccountActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).finish();
            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });
        //顯示dialog
        dialog.show();
    }

    /**
     * dialog(電號認證共享)
     */

    public static void showAddDialog4Share(final Context context, final HashMap<String, Object> map) {
        // Offered when the added account is already verified. Send opens ENubmerShareActivity for
        // map's electricNumber with type ADD and finishes the caller. Cancel dismisses and
        // finishes it.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);

        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("電號新增成功");
        okTextView.setText("我要共享");

        //共享按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        SpannableStringBuilder message = new SpannableStringBuilder("認證電號可查詢用電歷史帳單與用電圖表等服務。本電號已認證完成，可與其他會員(如家人、室友等)共享用電資訊。");
        // No spans are set on this message, so it shows as plain text.
        title3TextView.setText(new SpannableString(message));

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(context, ENubmerShareActivity.class);
                intent.putExtra("electricNumber", map.get("electricNumber").toString());
                intent.putExtra("type", "ADD");
                ((Activity) context).startActivity(intent);
                ((Activity) context).finish();
            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });
        //顯示dialog
        dialog.show();
    }

    /**
     * 呈現電號狀態訊息dialog
     */

    public static void showEditDialog4Code2(final Context context, final HashMap<String, Object> map) {
        // Renders a status returned by the server, with map supplying title and message.
        // String.valueOf turns a missing key into the text null instead of throwing. Both buttons
        // only dismiss.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);
        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText(String.valueOf(map.get("title")));
        okTextView.setText("我知道了"); //確認項目
        //確認按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        final String message = String.valueOf(map.get("message"));
        //加入顏色設定
        String tmpMessage = "其他帳號認證完成";
        int redStartIndex = message.indexOf(tmpMessage);
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        //設定紅色
        ForegroundColorSpan red = new ForegroundColorSpan(context.getResources().getColor(R.color.text_watermelon));
        // A message without the phrase simply gets no red span, so arbitrary server text is
        // accepted.
        if ( redStartIndex >= 0 ) {
            builder.setSpan(red, redStartIndex, redStartIndex+tmpMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        //設定電號認證
        int blueStartIndex = message.indexOf("電號認證");
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        if ( blueStartIndex >= 0 ) {
            builder.setSpan(span, blueStartIndex, blueStartIndex + "電號認證".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        title3TextView.setText(builder);
        if ( blueStartIndex >= 0 ) {
            title3TextView.setMovementMethod(LinkMovementMethod.getInstance());
        }


        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // INVISIBLE keeps the cancel button's space in the layout, unlike GONE in
        // showAddDialog4Code2, so the send button stays where the two-button layout places it.
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //顯示dialog
        dialog.show();

    }

    /**
     * 判斷有那些選項叫顯示道dialog(統一編號)
     */
    public static void showEditDialog4Emp(final Context context, final HashMap<String, Object> map, final String type) {
        // Edit-flow counterpart of showAddDialog4Emp using the modify layout. Send runs the
        // employer-id check in edit mode, and cancel only dismisses, leaving the caller open.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);
        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("電號資料有統一編號");
        okTextView.setText("申請認證");

        //申請電號認證按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        SpannableStringBuilder message = new SpannableStringBuilder("點選申請認證並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。");
        // 2 to 6 is 申請認證 in the same sentence that showAddDialog4Emp uses.
        message.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue)), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // 33 to 37 is 電號認證 here. In the IdNubmer dialogs it sits at 34 to 38, because their
        // sentence has one more character before it.
        message.setSpan(span, 33, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        title3TextView.setText(new SpannableString(message));
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // In edit mode, a later successful custNo check opens the next screen without
                // finishing the current activity.
                verifyEmpId(context, map, "edit");
            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //顯示dialog
        dialog.show();
    }


    /**
     * 判斷有那些選項叫顯示道dialog(身分證字號欄位)
     */
    public static void showEditDialog4IdNubmer(Context context, final HashMap<String, Object> map, final String type) {
        // Mutates the caller's map exactly as showAddDialog4IdNubmer does, so the type extra
        // reaches ApplyIdNubmerActivity.
        map.put("type",type);
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);
        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title2TextView = (TextView) dialog.findViewById(R.id.title2_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        // This generic title stays only when type is neither edit nor add. checkStatus passes edit
        // when the stored id hash differs from the member's, and add when the account has neither
        // an id hash nor an employer id.
        title1TextView.setText("身份資料須變更");
        if ("edit".equals(type)) {
            title1TextView.setText("身分證字號需變更");
        } else if ("add".equals(type)) {
            title1TextView.setText("身分證字號須建立");
        }
        okTextView.setText("身分證字號建置");

        //身分證字號建置按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        SpannableStringBuilder builder = new SpannableStringBuilder("點選身分證字號建置並填妥相關資料。待本公司審查無誤與資料更新，始完成電號認證。");
        ForegroundColorSpan blue1 = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan blue2 = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
        builder.setSpan(blue1, 2, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // 34 to 38 is 電號認證 in this sentence, shared with showAddDialog4IdNubmer.
        builder.setSpan(span, 34, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(builder));
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Edit mode keeps the calling activity open after the next screen starts or after
                // the error dialog is acknowledged.
                CustUtil.checkCustNo(context, map, "08", "edit");
            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //顯示dialog
        dialog.show();
    }

    /**
     * dialog(會員資料設定頁)
     */

    public static void showEditDialog4MemberSetting(final Context context, String type) {
        // Edit-flow counterpart of showAddDialog4MemberSetting. Send opens
        // MemberEditAccountActivity but leaves the caller open, and cancel only dismisses.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);

        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);

        title1TextView.setText("會員資料需更新");
        okTextView.setText("更新會員資料");

        //更新會員資料按鈕
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        String text = "點選更新會員資料並填妥" + type + "。即可完成電號認證。";
        SpannableStringBuilder message = new SpannableStringBuilder(text);
        message.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue)), 2, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // Example: with type 身分證字號, five characters long, the link starts at 21 and covers 21 up
        // to 25.
        int linkStart = text.indexOf("電號認證");
        message.setSpan(span, linkStart, linkStart + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(message));
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(context, MemberEditAccountActivity.class);
                ((Activity) context).startActivity(intent);

            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //顯示dialog
        dialog.show();
    }

    /**
     * 進行統一編號確認(Api)
     */
    public static void verifyEmpId(final Context context, final HashMap<String, Object> map, final String type) {
        // Public entry point to the employer-id check. It adds nothing beyond needVerifyEmpId.
        needVerifyEmpId(context,map,type);
    }

    /**
     * 判斷呈現dialog(用電戶狀態確認interface)
     */

    public static void checkStatus(Context context, final HashMap<String, Object> map) {
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        // All five keys must be present, since toString on a missing one throws before any dialog.
        // Spaces are removed from electricName only, so a stored account name written with spaces
        // still matches a username without them.
        String verifiedLevel = map.get("verifiedLevel").toString();
        String idNumberSha = map.get("idNumberSha").toString();
        String employerId = map.get("employerId").toString();
        String electricName = map.get("electricName").toString().replaceAll(" ", "");
        String electricNumber = map.get("electricNumber").toString();

        // Cached member data from ExtendedDataHolder. It must hold username and idNumber, and
        // empIdList is cast to an ArrayList of strings.
        Map memberData = (Map) ExtendedDataHolder.getInstance(context).getExtra("memberData", context);
        String username = memberData.get("username").toString();
        ArrayList<String> empIdList = (ArrayList<String>) memberData.get("empIdList");
        String idNumber = memberData.get("idNumber").toString();
        // Only verifiedLevel 0 is handled. For any other level checkStatus returns without showing
        // anything.
        if (verifiedLevel.equals("0")) {
            // The checks run in order: empty member name first, then a name match, then the
            // account's employer id. The first branch that matches decides which dialog appears.
            if (username.equals("")) { //會員資料內無姓名
                //前往會員資料設定頁
                showEditDialog4MemberSetting(context,"會員姓名");
            } else if (username.equals(electricName)) { //如果用電戶姓名與會員資料內的姓名相同
                // An account with an id hash is checked against the member's own id number.
                // Without one, the employer id decides between the id-number and employer-id
                // dialogs.
                if (!idNumberSha.equals("")) { //如果電號有身分證字號
                    //將身分證字號進行sha256運算，比對電號認證身分證字號與會員身分證字號
                    String idNumberHash = null;
                    try {
                        // The member's id number is hashed and compared with idNumberSha by exact
                        // string equality, so both values must use the same encoding and letter
                        // case.
                        idNumberHash = VerificationUtil.doSha256UpperCase(idNumber);
                        // The empty check runs after hashing, yet an empty id still sends the user
                        // to member settings before any hash comparison.
                        if(idNumber.equals("")){
                            //無身分證，前往會員資料設定頁
                            showEditDialog4MemberSetting(context,"身分證字號");
                        } else if (!idNumberSha.equals(idNumberHash)){
                            //身分證不同
                            showEditDialog4IdNubmer(context, map,"edit");

                        } else if(idNumberSha.equals(idNumberHash)){
                            //身分證相同，查詢電號認證狀態
                            CustUtil.checkCustAuthStatus(context, map);
                        }
                    } catch (Exception e) {
                        // Any exception while hashing or opening a dialog ends checkStatus with
                        // nothing shown.
                        return;
                    }
                } else if (employerId.equals("")){ //電號未綁定統編
                    // Names match, but the account has no id hash and no employer id, so the user
                    // is asked to set up an id number in add mode.
                    CustUtil.showEditDialog4IdNubmer(context, map,"add");
                } else {
                    // An employer id is present, so employer-id verification is offered. The empty
                    // third argument passes straight through.
                    CustUtil.showEditDialog4Emp(context,map,"");
                }
            } else if (employerId.equals("")) { //用電戶名不同且電號未綁定統編
                //申請變更用電戶名
                CustUtil.showEditDialog4ChangeName(context, map);
                // Both the change-name dialog and onPlaceholderAlert run in this branch, one after
                // the other, for an account whose name differs and that has no employer id.
                globalVariable.onPlaceholderAlert((Activity) context,"申請變更用戶名");
            } else  {
                //用電戶名不同但電號有統編，申請統一編號認證
                CustUtil.showEditDialog4Emp(context,map,"");

            }
        }

    }

    /**
     * 取得螢幕寬度
     */
    public static int getWitdth(Context context) {
        // Returns the default display's width in pixels, as reported by Display.getWidth. Every
        // sized dialog here subtracts dpToPx(context, 40) from it.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getWidth();
    }


    /**
     * 用電設定變更提示
     */
    public static void showAddDialog4ChangeName(final Context context, final HashMap<String, Object> map) {
        // Add-flow prompt for an account name that differs from the member's. Send runs
        // checkCustNo with J1 in add mode, which opens ApplyFun1Step1Activity, and cancel closes
        // the caller. No title text is set.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_add_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);

        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView title3TextView = (TextView) dialog.findViewById(R.id.title3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);

        okTextView.setText("申請變更用電戶名");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("點選申請變更用電戶名並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。倘不符APP申辦適用對象，請選擇臨櫃及其他方式辦理，或由認證會員帳號進行電號共享，亦可洽詢客服專線0000。");
        ForegroundColorSpan blue1 = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
        ForegroundColorSpan blue2 = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
        // 2 to 10 colours the eight characters 申請變更用電戶名, matching the button label.
        builder.setSpan(blue1, 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan shareSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(context, AboutTADetailActivity.class);
                intent.putExtra("type", "share"); // 電號認證共享
                ((Activity) context).startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // 78 to 82 is 電號共享 in the later sentence. It opens AboutTADetailActivity with type share.
        builder.setSpan(shareSpan, 78, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // 37 to 41 is the earlier 電號認證. Both links share one TextView, so LinkMovementMethod
        // dispatches each tap to the span under it.
        builder.setSpan(span, 37, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title3TextView.setText(new SpannableString(builder));
        title3TextView.setMovementMethod(LinkMovementMethod.getInstance());

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CustUtil.checkCustNo(context, map, "J1", "add");
            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });
        //顯示dialog
        dialog.show();
    }

    /**
     * 顯示條碼
     * @param imgId 條碼圖片ID
     */
    public static void showBarCodePicDialog(Context context, int imgId){

        // Uses the default theme and, unlike the other dialogs here, is cancelable, so the back
        // key or a tap on the image closes it.
        Dialog mDialog = new Dialog(context);

        mDialog.setCancelable(true);

        ImageView imageView = new ImageView(context);

        //點擊圖片後關閉
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // Set as the background, so the drawable stretches to the ImageView's bounds instead of
        // being scaled as image content.
        imageView.setBackgroundResource(imgId);

        // Requested before setContentView, as the platform requires.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(imageView);

        mDialog.show();
    }

    public static void showEditDialog4ChangeName(final Context context, final HashMap<String, Object> map) {
        // Edit-flow change-name prompt using the v2 layout with three numbered notes. Note 1
        // explains the name-change application and links to the barcode, note 2 links to sharing,
        // and note 3 points to the home screen. Send runs checkCustNo with J1 in edit mode, and
        // cancel only dismisses.
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        //建立dialog
        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v2);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setLayout(CustUtil.getWitdth(context) - globalVariable.dpToPx(context, 40),WindowManager.LayoutParams.WRAP_CONTENT);
        //設定title
        final TextView title1TextView = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView note1TextView = (TextView) dialog.findViewById(R.id.note1_textView);
        final TextView note2TextView = (TextView) dialog.findViewById(R.id.note2_textView);
        final TextView note3TextView = (TextView) dialog.findViewById(R.id.note3_textView);
        final TextView okTextView = (TextView) dialog.findViewById(R.id.send_btn_textView);
        final LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_button);
        title1TextView.setText("用電戶名與會員姓名不同");
        final FrameLayout sendBtn = (FrameLayout) dialog.findViewById(R.id.send_btn);
        okTextView.setText("申請變更用電戶名");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("點選申請變更用電戶名並上傳相關證明文件，待本公司審查無誤與資料更新，始完成電號認證。倘不符APP申辦適用對象，請選擇臨櫃或其他方式辦理。");
        ForegroundColorSpan blue1 = new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue));
        builder.setSpan(blue1, 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                showBarCodePicDialog(context, R.drawable.new_pic55);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        builder.setSpan(span, 37, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // OrderSpan covers the whole 68-character note with the number 1 and dip2px(context, 10).
        // Notes 2 and 3 pass 2 and 3 and span their full 14 and 38 characters, so a longer text
        // needs a wider span.
        builder.setSpan(new OrderSpan(1,ImageTool.dip2px(context,10)), 0, 68, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        note1TextView.setText(new SpannableString(builder));
        note1TextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder note2Builder = new SpannableStringBuilder();
        note2Builder.append("請已認證之會員進行電號共享。");
        ClickableSpan shareSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(context, AboutTADetailActivity.class);
                intent.putExtra("type", "share"); // 電號認證共享
                ((Activity) context).startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_greenBlue));
            }
        };
        // 9 to 13 is 電號共享 in this 14-character sentence, linked to the same sharing screen as in
        // showAddDialog4ChangeName.
        note2Builder.setSpan(shareSpan, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2Builder.setSpan(new OrderSpan(2,ImageTool.dip2px(context,10)), 0, 14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        note2TextView.setText(new SpannableString(note2Builder));
        note2TextView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder note3Builder = new SpannableStringBuilder();
        note3Builder.append("由首頁右側半圓鈕之申辦功能，選擇自然人/非自然人電號認證項目，辦理認證作業。");
        // 9 to 11 colours 申辦. The next span colours characters 24 to 35, which begin at 電號認證.
        note3Builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue)), 9, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note3Builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_greenBlue)), 24, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note3Builder.setSpan(new OrderSpan(3,ImageTool.dip2px(context,10)), 0, 38, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        note3TextView.setText(new SpannableString(note3Builder));
        note3TextView.setMovementMethod(LinkMovementMethod.getInstance());
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same J1 check as the add variant but in edit mode, so the caller stays open
                // after the next screen starts.
                CustUtil.checkCustNo(context, map, "J1", "edit");
            }
        });
        //顯示dialog
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //顯示dialog
        dialog.show();
    }
}
