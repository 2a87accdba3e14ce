/*
 * Shows a user's daily power-saving challenge for one bound electricity number and lets them sign
 * up for it. On creation the intent extras supply a token, meter number and period; declare binds
 * the views and posts a query, and the query's "data" map is stored in queryDataMap and rendered
 * by setData according to its status code. The join button opens a confirmation dialog, and
 * confirming posts a join request that needs queryDataMap's actDate; a success dialog then closes
 * the screen. Both requests show the shared progress_dialog and dismiss it in each of their
 * callbacks.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.HashMap;
import java.util.Map;

public class RewardPointGoldTask2Activity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = RewardPointGoldTask2Activity.class.getSimpleName();
    public static final int defaultErrorCode = 0;

    /**
     * Null until the query succeeds; savepowerJoin and savepowerJoinAlert return early while it is
     * null, so joining is impossible before data has loaded.
     */
    public Map<String, Object> queryDataMap;
    /**
     * These three values come from the intent extras, are sent with both requests and are
     * forwarded unchanged to the point list screen.
     */
    public String tppipToken = "";
    public String bindElectricNumber = "";
    public String bindPeriod = "";

    /**
     * setData shows zone1 or zone2 depending on whether the status is "4"; zone11 and zone21 are
     * hidden only for status "9".
     */
    public LinearLayout zone1;
    public LinearLayout zone2;
    public LinearLayout zone11;
    public LinearLayout zone21;

    public Bundle bundle;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;

    public ImageView back_btn, info_btn, point_btn, down_imageView;
    public LinearLayout add_btn;

    public LinearLayout status_zone;
    public View status9_line;
    public TextView custNo_textView, actDate_textView, status_textView, statusDesc_textView;
    public TextView actDateResult_textView, baseDateResult_textView, actDateResult1_textView;
    public TextView basePower_textView, actullyPower_textView, reducePower_textView, pointText_textView;
    public TextView status9_textView, task_note_textView;
    public EditText num_editText;
    public ImageView resultType_imageView;

    /**
     * Must run after setContentView and after bundle is read, because it looks up views and reads
     * the extras; the query is started last so every view that setData fills is already bound.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        // The dialog is created before the query starts because the query's callbacks dismiss it.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        tppipToken = bundle.getString("tppipToken");
        bindElectricNumber = bundle.getString("bindElectricNumber");
        bindPeriod = bundle.getString("bindPeriod");

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        point_btn = findViewById(R.id.point_btn);
        point_btn.setOnClickListener(this);
        info_btn = findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        add_btn = findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);

        status_zone = findViewById(R.id.status_zone);
        status9_line = findViewById(R.id.status9_line);

        custNo_textView = findViewById(R.id.custNo_textView);
        actDate_textView = findViewById(R.id.actDate_textView);
        status_textView = findViewById(R.id.status_textView);
        statusDesc_textView = findViewById(R.id.statusDesc_textView);

        actDateResult_textView = findViewById(R.id.actDateResult_textView);
        baseDateResult_textView = findViewById(R.id.baseDateResult_textView);
        basePower_textView = findViewById(R.id.basePower_textView);

        actDateResult1_textView = findViewById(R.id.actDateResult1_textView);
        actullyPower_textView = findViewById(R.id.actullyPower_textView);
        reducePower_textView = findViewById(R.id.reducePower_textView);
        pointText_textView = findViewById(R.id.pointText_textView);

        task_note_textView =  findViewById(R.id.task_note_textView);
        status9_textView =  findViewById(R.id.status9_textView);

        // The span from 32 to 35 covers exactly the characters "0.5", so only the required saving
        // amount is coloured.
        String noteStr = "節電日當天18時至20時之總用電量，只要低於前一日同時段之總用電0.5度以上，即可獲得金點獎勵！";
        SpannableStringBuilder style = android.support.v4.media.ScreenSnippets.newSpannableBuilder(noteStr);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon)), 32, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString style2 = new SpannableString(style);
        task_note_textView.setText(style2);


        zone1 = findViewById(R.id.zone1);
        zone2 = findViewById(R.id.zone2);
        zone11 = findViewById(R.id.zone11);
        zone21 = findViewById(R.id.zone21);

        getSavepowerData();

    }

    /**
     * Static forwarders that the anonymous dialog and request callbacks use to reach the private
     * methods of this instance.
     */
    public static void startSavepowerJoin(RewardPointGoldTask2Activity activity) {
        activity.savepowerJoin();
    }

    public static void bindData(RewardPointGoldTask2Activity activity, Map resultData) {
        activity.setData(resultData);
    }

    /**
     * Posts token, period and electricNumber to the query endpoint with the stored access token;
     * the result arrives asynchronously in the handler below.
     */
    private void getSavepowerData() {
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("token", tppipToken);
        params.put("period", bindPeriod);
        android.support.v4.media.ScreenSnippets.putThenNewRequest(params,"electricNumber", bindElectricNumber)
                .execute("POST", "member/tppip/dailysavepower/query", globalVariable.getStringPreference("access_token",this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    // Any code other than 1 shows the server's message. A missing or non-integer
                    // code, or a field missing later in setData, throws into the catch, which
                    // shows the generic error title instead.
                    if ((int) map.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(RewardPointGoldTask2Activity.this,map.get("message").toString());
                    }
                    else{
                        // Kept so that a later join request can reuse its actDate.
                        queryDataMap = (Map<String, Object>) map.get("data");
                        RewardPointGoldTask2Activity.bindData(RewardPointGoldTask2Activity.this, queryDataMap);

                    }
                }catch (Exception e){
                    globalVariable.showSimpleErrorDialog(RewardPointGoldTask2Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                    int errorCode = defaultErrorCode;
                    Log.getStackTraceString(e);
                }
                // Runs after both the success and the error paths, so the progress dialog never
                // stays open after a reply.
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                // On a login timeout only the progress dialog is closed; nothing is shown and
                // queryDataMap keeps its previous value.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Sends the same three identifiers as the query plus the challenge date taken from the queried
     * data, turned into a string by concatenation.
     */
    private void savepowerJoin() {

        if(queryDataMap == null) return;

        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("token", tppipToken);
        params.put("period", bindPeriod);
        params.put("electricNumber", bindElectricNumber);
        android.support.v4.media.ScreenSnippets.putThenNewRequest(params,"actDate", queryDataMap.get("actDate") + "")
                .execute("POST", "member/tppip/dailysavepower/join", globalVariable.getStringPreference("access_token",this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    if ((int) map.get("code") != 1) {
                        globalVariable.showSimpleErrorDialog(RewardPointGoldTask2Activity.this,map.get("message").toString());
                    }
                    else{
                        // The success dialog reuses the error-dialog layout to show the server's
                        // message; its button both dismisses it and finishes the activity.
                        AlertDialog alertDialog = new AlertDialog.Builder(RewardPointGoldTask2Activity.this,R.style.errorDialog_v2).create();
                        // Not cancelable, so the button is the only way out and the screen always
                        // closes after a successful join.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        View errorDialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                        alertDialog.getWindow().setContentView(errorDialogView);
                        TextView msg_textView = errorDialogView.findViewById(R.id.msg_textView);

                        msg_textView.setText(map.get("message").toString());

                        LinearLayout close_btn = errorDialogView.findViewById(R.id.ok_btn);
                        close_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                finish();
                            }
                        });
                    }
                }catch (Exception e){
                    globalVariable.showSimpleErrorDialog(RewardPointGoldTask2Activity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                    int errorCode = defaultErrorCode;
                    Log.getStackTraceString(e);
                }
                progress_dialog.dismiss();
            }
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Asks for confirmation before joining; only the OK button goes on to the join request, while
     * the close button just dismisses.
     */
    private void savepowerJoinAlert(){

        if(queryDataMap == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(RewardPointGoldTask2Activity.this,R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        TextView contentTextView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, dialogView, R.id.msg_textView);
        String str = "確認參加後，請勿於本期電費結帳日前自行解除綁定電號。若因解除綁定電號造成資料錯誤，導致無法進行結算作業，則視為棄權。";


        SpannableStringBuilder style = android.support.v4.media.ScreenSnippets.newSpannableBuilder(str);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
        // 6 to 25 colours the sentence asking the user not to unbind the meter number before this
        // period's billing date (the full stop excluded), and 53 to 57 colours the final
        // four-character forfeiture phrase.
        style.setSpan(foregroundColorSpan, 6, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(foregroundColorSpan2, 53, 57, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The view returned by this helper is cast to a TextView and relabelled as the join
        // confirmation button.
        TextView textView = (TextView) ApplyFormHelper.bindButton(style, contentTextView, dialogView, R.id.ok_textView);
        textView.setText("確認參加");


        LinearLayout ok_btn = dialogView.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the progress dialog shown by the join request is not
                // stacked under this dialog.
                alertDialog.dismiss();
                startSavepowerJoin(RewardPointGoldTask2Activity.this);

            }
        });


        LinearLayout close_btn = dialogView.findViewById(R.id.close_btn);


        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }


    /**
     * Fills every result field from the query data and then picks the panels, button and message
     * from the "status" string.
     */
    private void setData(Map<String, Object> resultData) {
        android.support.v4.media.ScreenSnippets.setTextFromMap(resultData,"electricNumber",custNo_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(resultData,"statusText",status_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(resultData,"actDateText",actDate_textView);
        // Uses toString on the raw value, so a missing key throws; the exception is caught in the
        // query callback, which shows the generic error dialog.
        actDateResult_textView.setText(resultData.get("actDateText").toString() + " 節電挑戰結果");
        actDateResult1_textView.setText(resultData.get("actDateText").toString() + " 實際用電量");
        baseDateResult_textView.setText(resultData.get("baseDateText").toString() + " 基準用電量");
        android.support.v4.media.ScreenSnippets.setTextFromMap(resultData,"basePower",basePower_textView);
        actDateResult1_textView.setText(resultData.get("actDateText").toString() + " 實際用電量");
        android.support.v4.media.ScreenSnippets.setTextFromMap(resultData,"actullyPower",actullyPower_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(resultData,"reducePower",reducePower_textView);
        pointText_textView.setText(resultData.get("pointText").toString());

        // Example: status "0" shows the join button and zone1; status "4" hides the button and
        // shows zone2 instead of zone1.
        String status = resultData.get("status").toString();
        if (!"0".equals(status))
            add_btn.setVisibility(View.GONE);
        else
            add_btn.setVisibility(View.VISIBLE);

        if (!"4".equals(status)){
            zone2.setVisibility(View.GONE);
            zone1.setVisibility(View.VISIBLE);

        }
        else {
            zone2.setVisibility(View.VISIBLE);
            zone1.setVisibility(View.GONE);
        }


        // Runs after the visibility choices above, so a case can override them, as "9" does for
        // zone2.
        switch (status){
            case "-1":
                statusDesc_textView.setText("尚未參加本次節電日挑戰，請記得把握下次機會喔!");
                status_zone.setBackgroundResource(R.drawable.point_savepower_st3);

                break;
            case "1":
            // Statuses "1" and "0" set only the text and leave status_zone's background as it was
            // before.
            case "0":
                statusDesc_textView.setText("活動即將於18:00 開始要努力節電喔！");

                break;


            // Status "9" is not "4", so zone2 was hidden above; this case shows it again but hides
            // zone21 and zone11 and reveals the status-9 text and line.
            case "9":

                statusDesc_textView.setText("計算異常");
                status_zone.setBackgroundResource(R.drawable.point_savepower_st3);

                zone11.setVisibility(View.GONE);
                status9_textView.setVisibility(View.VISIBLE);

                zone2.setVisibility(View.VISIBLE);
                zone21.setVisibility(View.GONE);

                status9_line.setVisibility(View.VISIBLE);

                break;


            case "2":
                statusDesc_textView.setText("活動進行中\n記得隨手關燈，檢查插座狀況喔！");
                status_zone.setBackgroundResource(R.drawable.point_savepower_st2);

                break;

            case "3":
                statusDesc_textView.setText("今日活動已結束\n系統正在結算中，請耐心等候結果！");
                status_zone.setBackgroundResource(R.drawable.point_savepower_st3);

                break;


            // Status "4" changes only the background; the description text keeps whatever it held
            // before.
            case "4":

                status_zone.setBackgroundResource(R.drawable.point_savepower_st4);

                break;


        }
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.point_btn:
                // A fresh Bundle with the same three keys that declare reads, so the point list
                // screen receives the same identifiers.
                Bundle bundle = new Bundle();
                bundle.putString("tppipToken",tppipToken);
                bundle.putString("bindElectricNumber",bindElectricNumber);
                bundle.putString("bindPeriod",bindPeriod);
                intent = new Intent(RewardPointGoldTask2Activity.this, RewardPointGoldTask2PointListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;


            // Reachable only while the button is visible, which setData allows only for status
            // "0".
            case R.id.add_btn:
                savepowerJoinAlert();

                break;

            case R.id.info_btn:

                showInfoDialog();

                break;


            case R.id.back_btn:
                finish();

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, as Android rejects window
        // features once content has been added.
        super.onCreate(savedInstanceState);
        //無標題列
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //設置全螢率
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reward_point_gold_task2);
        // Read before declare, which takes the token, meter number and period from it.
        bundle = this.getIntent().getExtras();
        declare();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows a centred, non-cancelable info dialog that closes only through its close button.
     */
    public void showInfoDialog(){
        //建立customDialog 物件實體並且設定Style
        final Dialog infoDialog = new Dialog(this, R.style.selectorDialog_v3);
        //移除Dialog 標題
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //觸碰旁邊不會關閉Dialog
        infoDialog.setCancelable(false);
        infoDialog.setContentView(R.layout.layout_point_goldtask2_info_dialog);

        //取得Dialog 視窗
        Window window = infoDialog.getWindow();
        //透過WindowManager.LayoutParams 使Dialog 視窗調整位置
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        // The width is the display width minus 40dp; if dpToPx returns 120 on a 1080-pixel-wide
        // screen, the dialog is 960 pixels wide, 60 pixels from each edge when centred.
        int padding = globalVariable.dpToPx(this,40);
        window.setLayout(GlobalVariable.getDisplayWidth(this)-padding, ViewGroup.LayoutParams.WRAP_CONTENT);


        LinearLayout close_btn = infoDialog.findViewById(R.id.close_btn);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoDialog.dismiss();
            }
        });

        // Shown only after the layout, gravity and close listener are all set, so the first frame
        // already has its final size.
        infoDialog.show();

    }

}
