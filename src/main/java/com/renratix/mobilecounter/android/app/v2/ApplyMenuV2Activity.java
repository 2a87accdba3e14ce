/*
 * Presents the application menu, with fourteen buttons that each open an application flow and a
 * back button that closes the page. onCreate prepares a full-screen window and the layout, then
 * declare() finds the views, wires the clicks and scales the header image. declare() then sends
 * two POST requests through RequestTask: one caches the notes response in preferences, and the
 * other shows any announcement text in a dialog. Both requests share one progress dialog, which
 * each response handler dismisses. Most buttons go through ApplyStartV2Activity and pass the
 * target screen's name and Class as extras.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun7V3Activity;

import java.util.HashMap;
import java.util.Map;

public class ApplyMenuV2Activity extends BasicActivity implements
        View.OnClickListener {

    private static final String TAG = "ApplyMenuV2Activity";

    public static final int DEFAULT_CODE = 0;

    /**
     * Extras of the launching Intent, read in onCreate; null when the Intent carries none.
     */
    public Bundle bundle;

    /**
     * Single progress dialog shared by both requests started in declare(); each response handler
     * dismisses it.
     */
    public Dialog progress_dialog;

    /**
     * Hides the base class field of the same name; this one is assigned in declare(), while
     * BasicActivity's own methods keep using the base field set in its onCreate.
     */
    public GlobalVariable globalVariable;

    public ImageView back_btn;

    public TextView title_textView;


    // DEVELOP LOCALE FUNCTION AREA
    // ------------------------------------------------------------- //

    private void getAnnouncement() {
        // The request body map comes from ScreenSnippets.showThenNewParams, which is handed the
        // shared progress dialog.
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        RequestTask task = new RequestTask();

        // The token saved under "access_token" in preferences goes with the call; getApplyNoteData
        // reads the same key.
        String token = globalVariable.getStringPreference("access_token", ApplyMenuV2Activity.this);
        String method = "POST";
        String url = "announcement/apply";
        HashMap<String, Object> map = (HashMap<String, Object>) params;

        Context context = getApplicationContext();

        // On completion, code 1 with non-empty data shows the data text in a dialog; any other
        // code shows nothing.
        RequestTaskHandler handler = new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map<String, Object> res) {
                // A missing or non-integer "code" makes the cast throw; the catch absorbs it so
                // the progress dialog below is still dismissed.
                try {
                    int code = (int) res.get("code");

                    if (code == 1) {
                        String data = res.get("data").toString();
                        // Empty data means there is no announcement, so no dialog appears.
                        if (!data.equals("")) {
                            globalVariable.showSimpleErrorDialog(ApplyMenuV2Activity.this, data);
                        }
                    } else {
                        res.get("message").toString();
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> res) {
            }
        };

        // Arguments are positional, in the same order as in getApplyNoteData.
        task.execute(method, url, token, map, context, handler);
    }

    /**
     * Fetches application notes and caches the full response, turned back into JSON text, in
     * preferences under the key "applyCase/note".
     */
    private void getApplyNoteData() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask task = new RequestTask();

        String token = globalVariable.getStringPreference("access_token", ApplyMenuV2Activity.this);
        String method = "POST";
        String url = "applyCase/note";
        HashMap<String, Object> map = (HashMap<String, Object>) params;

        Context context = getApplicationContext();

        RequestTaskHandler handler = new RequestTaskHandler() {

            @Override
            public void onPostExecute(Map<String, Object> res) {
                try {
                    int code = (int) res.get("code");

                    if (code == 1) {
                        String data = res.get("data").toString();
                        // The data is compared with the text "null", so a payload that prints as
                        // null skips saving and leaves any earlier cached copy untouched.
                        if (!data.equals("null")) {
                            globalVariable.savePreference("applyCase/note", RequestTask.toJSONObject(res).toString(), ApplyMenuV2Activity.this);
                        }
                    } else if (code == 9101) {
                        res.get("message").toString();
                    } else {
                        String msg = res.get("message").toString();
                        globalVariable.showSimpleErrorDialog(ApplyMenuV2Activity.this, msg);
                    }
                } catch (Exception e) {
                    // Any failure while reading the response, such as a missing field, shows a
                    // generic system error string instead of the exception.
                    String systemErrorMessage = getResources().getString(R.string.system_alert_dialog_error_title);
                    globalVariable.showSimpleErrorDialog(ApplyMenuV2Activity.this,
                            systemErrorMessage);
                }
                progress_dialog.dismiss();
            }

            // On login timeout only the progress dialog is dismissed; no message is shown here.
            @Override
            public void loginTimeOut(Map<String, Object> res) {
                progress_dialog.dismiss();
            }
        };

        task.execute(method, url, token, map, context, handler);
    }

    // ------------------------------------------------------------- //
    // 1. Declare
    private void declare() {

        globalVariable = (GlobalVariable) getApplicationContext();
        // The field is still null on this first call, and the returned dialog is stored back into
        // it.
        progress_dialog = globalVariable.createProgressDialog(ApplyMenuV2Activity.this, progress_dialog);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        title_textView = (TextView) findViewById(R.id.title_textView);

        // 頁首圖片依螢幕寬度等比例調整高度 (360:208)
        final ImageView header_image = (ImageView) findViewById(R.id.header_image);
        // Posting defers the resize until the view is attached, after onCreate has returned.
        header_image.post(new Runnable() {

            @Override
            public void run() {

                int width = globalVariable.getScreenWidthPixels(ApplyMenuV2Activity.this);
                // The cast requires the header image's parent to be a RelativeLayout; another
                // parent type throws ClassCastException.
                RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) header_image.getLayoutParams();
                // Keeps the 360:208 ratio; multiplying before the integer division keeps
                // precision, e.g. width 1080 gives 1080*208/360 = 624, and width 720 gives 416.
                params.height = width * 208 / 360;
                header_image.setLayoutParams(params);
            }
        });

        // All fourteen menu buttons share this activity as click listener, and onClick tells them
        // apart by view id.
        View[] btns = {
                findViewById(R.id.btn1),
                findViewById(R.id.btn2),
                findViewById(R.id.btn3),
                findViewById(R.id.btn4),
                findViewById(R.id.btn5),
                findViewById(R.id.btn6),
                findViewById(R.id.btn7),
                findViewById(R.id.btn8),
                findViewById(R.id.btn9),
                findViewById(R.id.btn10),
                findViewById(R.id.btn11),
                findViewById(R.id.btn12),
                findViewById(R.id.btn13),
                findViewById(R.id.btn14)
        };

        for (View v : btns) {
            v.setOnClickListener(this);
        }

        // Both requests start here, one after the other; they share progress_dialog, so the first
        // handler to finish dismisses it.
        getApplyNoteData();
        getAnnouncement();
    }



    // ONCLICK
    // ------------------------------------------------------------- //
    @Override
    public void onClick(View v) {
        // Buttons routed through ApplyStartV2Activity pass the target's simple name as "class" and
        // its Class object as "IntentClass"; Class is Serializable, so it travels as a
        // Serializable extra.
        switch (v.getId()) {
            case R.id.btn1:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun1Step1Activity")
                                .putExtra("IntentClass", ApplyFun1Step1Activity.class)
                );
                break;
            case R.id.back_btn:
            case R.id.home_btn:
                finish();
                break;
            case R.id.btn10:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun10Activity")
                                .putExtra("IntentClass", ApplyFun10Activity.class)
                );
                break;
            case R.id.btn11:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun11Activity")
                                .putExtra("IntentClass", ApplyFun11Activity.class)
                );
                break;
            case R.id.btn12:
                // Opens ApplyLinkActivity directly, with no extras.
                startActivity(new Intent(ApplyMenuV2Activity.this, ApplyLinkActivity.class));
                break;
            case R.id.btn13:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyCustAStep1Activity")
                                .putExtra("IntentClass", ApplyCustAStep1Activity.class)
                );
                break;
            case R.id.btn14:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyCustCStep1Activity")
                                .putExtra("IntentClass", ApplyCustCStep1Activity.class)
                );
                break;
            case R.id.btn2:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun2Activity")
                                .putExtra("IntentClass", ApplyFun2Activity.class)
                );
                break;
            case R.id.btn3:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun3Activity")
                                .putExtra("IntentClass", ApplyFun3Activity.class)
                );
                break;
            case R.id.btn4:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun4Activity")
                                .putExtra("IntentClass", ApplyFun4Activity.class)
                );
                break;
            case R.id.btn5: {
                // The analytics event is logged before navigation; sendEvent catches tracking
                // errors, so the screen still opens if tracking fails.
                sendEvent("表燈簡易型時間電價申請");
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun5Activity")
                                .putExtra("IntentClass", ApplyFun5Activity.class)
                );
            }
            break;
            case R.id.btn6:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun6Activity")
                                .putExtra("IntentClass", ApplyFun6Activity.class)
                );
                break;
            case R.id.btn7:
                // Opens the V3 screen directly, skipping the ApplyStartV2Activity step.
                startActivity(new Intent(ApplyMenuV2Activity.this, ApplyFun7V3Activity.class));
                break;
            case R.id.btn8:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun8Activity")
                                .putExtra("IntentClass", ApplyFun8Activity.class)
                );
                break;
            case R.id.btn9:
                startActivity(
                        new Intent(ApplyMenuV2Activity.this, ApplyStartV2Activity.class)
                                .putExtra("class", "ApplyFun9Activity")
                                .putExtra("IntentClass", ApplyFun9Activity.class)
                );
                break;
        }
    }

    // ACTIVITY
    // ------------------------------------------------------------- //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so BasicActivity stores the screen size before this page's
        // setup.
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set after the window feature request and before declare(), which
        // looks views up by id.
        setContentView(R.layout.activity_apply_menu_v2);

        bundle = this.getIntent().getExtras();

        declare();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs after BasicActivity.onResume has applied the screenshot setting, and stores this
        // page as activityContext on the shared application object.
        globalVariable.activityContext = this;
    }
}
