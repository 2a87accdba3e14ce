/*
 * Shows the status of one power-saving-day challenge from a map passed in the intent and lets the
 * user join it. onCreate stores the extras and calls initViews, which reads the token, electric
 * number and period strings and the serialized map; bindData then fills the text fields and picks
 * the visible zones from the status code. The add button posts a join request built from those
 * strings and the map's actDate, and a successful reply shows a message whose OK button also
 * closes this screen. The point button forwards the same three strings to
 * RewardPointGoldTask2PointListActivity, and the info button opens a centred explanation dialog.
 */
package com.renratix.mobilecounter.android.app.v3;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

public class RewardPointGoldTask2Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "RewardPointGoldTask2Activity";
    public static String getTag() { return TAG; }

    public GlobalVariable globalVariable57;
    public Dialog loadingDialog;
    public Bundle extras;
    public ImageView backBtn, infoBtn, pointBtn;
    public TextView custNoText, actDateText, statusText, statusDescText, taskNoteText, status9Text, actDateResultText, baseDateResultText, basePowerText, actDateResult1Text, actullyPowerText, reducePowerText, pointTextText;
    public LinearLayout addBtnLayout, statusZone, zone1Layout, zone2Layout, zone11Layout, zone21Layout;
    /**
     * Taken from the serialized map in initViews; joinActivity does nothing while it is null.
     */
    public Map dataMap;
    public View status9Line;

    /**
     * These three start empty but are overwritten from the extras in initViews, where getString
     * yields null for an absent key. They are reused both in the join request and in the bundle
     * for the point list screen.
     */
    public String token = "";
    public String electricNumber = "";
    public String period = "";

    /**
     * Depends on onCreate having set extras first. The mapS extra must be present and hold a
     * SerializableMap, since its map feeds every key bindData reads.
     */
    private void initViews() {
        globalVariable57 = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable57.createProgressDialog(this, loadingDialog);
        token = extras.getString("tppipToken");
        electricNumber = extras.getString("bindElectricNumber");
        period = extras.getString("bindPeriod");

        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        infoBtn = (ImageView) findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        pointBtn = (ImageView) findViewById(R.id.point_btn);
        pointBtn.setOnClickListener(this);
        addBtnLayout = (LinearLayout) findViewById(R.id.add_btn);
        addBtnLayout.setOnClickListener(this);

        statusZone = (LinearLayout) findViewById(R.id.status_zone);
        status9Line = findViewById(R.id.status9_line);

        custNoText = (TextView) findViewById(R.id.custNo_textView);
        actDateText = (TextView) findViewById(R.id.actDate_textView);
        statusText = (TextView) findViewById(R.id.status_textView);
        statusDescText = (TextView) findViewById(R.id.statusDesc_textView);
        actDateResultText = (TextView) findViewById(R.id.actDateResult_textView);
        baseDateResultText = (TextView) findViewById(R.id.baseDateResult_textView);
        basePowerText = (TextView) findViewById(R.id.basePower_textView);
        actDateResult1Text = (TextView) findViewById(R.id.actDateResult1_textView);
        actullyPowerText = (TextView) findViewById(R.id.actullyPower_textView);
        reducePowerText = (TextView) findViewById(R.id.reducePower_textView);
        pointTextText = (TextView) findViewById(R.id.pointText_textView);
        taskNoteText = (TextView) findViewById(R.id.task_note_textView);
        status9Text = (TextView) findViewById(R.id.status9_textView);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The span offsets 32 to 35 below count characters in this exact sentence, so rewording it
        // requires moving them too.
        ssb.append("節電日當天18時至20時之總用電量，只要低於前一日同時段之總用電0.5度以上，即可獲得金點獎勵！");
        // highlight the "0.5" threshold
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon)), 32, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable s = new SpannableString(ssb);
        taskNoteText.setText(s);

        zone1Layout = (LinearLayout) findViewById(R.id.zone1);
        zone2Layout = (LinearLayout) findViewById(R.id.zone2);
        zone11Layout = (LinearLayout) findViewById(R.id.zone11);
        zone21Layout = (LinearLayout) findViewById(R.id.zone21);

        SerializableMap serializableMap = (SerializableMap) extras.getSerializable("mapS");
        dataMap = serializableMap.getMap();
        bindData(dataMap);
    }

    @Override
    public void onClick(View v) {
        // The add button is shown only for status 0 by bindData, so joinActivity is reachable from
        // that state alone.
        switch (v.getId()) {
            case R.id.add_btn:
                joinActivity();
                break;
            case R.id.info_btn:
                showInfoDialog();
                break;
            // The point list screen receives only the three strings, not dataMap, and this screen
            // stays on the back stack.
            case R.id.point_btn:
                Bundle bundle = new Bundle();
                bundle.putString("tppipToken", token);
                bundle.putString("bindElectricNumber",electricNumber);
                bundle.putString("bindPeriod",period);
                Intent intent = new Intent(this, RewardPointGoldTask2PointListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point_gold_task2);
        extras = getIntent().getExtras();
        initViews();

        globalVariable57.logFunctionEvent(this, "Y", "節電挑戰活動", "節電挑戰活動-節電日挑戰");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns before the loading dialog appears when no data is bound, so no request is sent.
     * actDate is concatenated with an empty string, so an absent key is sent as the text null
     * rather than failing.
     */
    private void joinActivity() {
        if(dataMap == null)
            return;
        loadingDialog.show();

        HashMap<String, String> parameter = new HashMap<String, String>();
        parameter.put("token", token);
        parameter.put("period", period);
        parameter.put("electricNumber", electricNumber);
        parameter.put("actDate", dataMap.get("actDate") + "");

        String httpMethod = "POST";
        String apiUrl;
        if (getResources().getBoolean(R.bool.isTppipNewApi))
            apiUrl = "tppip/dailysavepower/join";
        else
            apiUrl = "member/tppip/dailysavepower/join";
        String access_token = globalVariable57.getStringPreference("access_token", this);
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute(httpMethod, apiUrl, access_token, parameter, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseData) {
                try {
                    int code = (int) responseData.get("code");
                    // Codes 1 and 10000 build the same non-cancelable dialog showing the server
                    // message. The custom view is set on the window after show, because
                    // AlertDialog installs its own default layout when it is first shown and would
                    // otherwise replace it. Only the OK button closes it, and it finishes the
                    // activity as well.
                    switch (code) {
                        case 1:
                            final AlertDialog alertDialog_v2 = new AlertDialog.Builder(RewardPointGoldTask2Activity.this, R.style.errorDialog_v2).create();
                            alertDialog_v2.setCancelable(false);
                            alertDialog_v2.show();
                            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                            alertDialog_v2.getWindow().setContentView(view);
                            TextView textView = (TextView) view.findViewById(R.id.msg_textView);
                            textView.setText(responseData.get("message").toString());
                            LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);

                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog_v2.dismiss();
                                    finish();
                                }
                            });
                            break;
                        case 10000:
                            final AlertDialog dialog = new AlertDialog.Builder(RewardPointGoldTask2Activity.this, R.style.errorDialog_v2).create();
                            dialog.setCancelable(false);
                            dialog.show();
                            View view2 = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                            dialog.getWindow().setContentView(view2);
                            TextView textView2 = (TextView) view2.findViewById(R.id.msg_textView);
                            textView2.setText(responseData.get("message").toString());
                            LinearLayout okBtn2 = (LinearLayout) view2.findViewById(R.id.ok_btn);

                            okBtn2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            break;
                        // Other codes keep the user on this screen with the server message.
                        default:
                            globalVariable57.showSimpleErrorDialog(RewardPointGoldTask2Activity.this, responseData.get("message").toString());
                            break;
                    }

                } catch (Exception e) {
                    globalVariable57.showSimpleErrorDialog(RewardPointGoldTask2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    getTag();
                    Log.getStackTraceString(e);
                }
                // Placed after the try block so the loading dialog closes whether the reply was
                // handled or threw.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map errorData) {
                loadingDialog.dismiss();
            }
        });

    }

    /**
     * Every text key read here must be present, since toString on an absent value throws. Status
     * drives the layout: 0 shows the add button; 4 shows zone2 and hides zone1, and all other
     * values do the reverse. Example, status 9: the add button is hidden and zone1 stays visible,
     * then the 9 branch forces zone2 visible, hides zone11 and zone21, and shows the status 9 text
     * and line.
     */
    private void bindData(Map bindData) {
        custNoText.setText(bindData.get("electricNumber").toString());
        statusText.setText(bindData.get("statusText").toString());
        actDateText.setText(bindData.get("actDateText").toString());
        actDateResultText.setText(bindData.get("actDateText").toString() + " 節電挑戰結果");
        actDateResult1Text.setText(bindData.get("actDateText").toString() + " 實際用電量");
        baseDateResultText.setText(bindData.get("baseDateText").toString() + " 基準用電量");
        basePowerText.setText(bindData.get("basePower").toString());
        actDateResult1Text.setText(bindData.get("actDateText").toString() + " 實際用電量");
        actullyPowerText.setText(bindData.get("actullyPower").toString());
        reducePowerText.setText(bindData.get("reducePower").toString());
        pointTextText.setText(bindData.get("pointText").toString());

        String status = bindData.get("status").toString();
        addBtnLayout.setVisibility("0".equals(status)?View.VISIBLE : View.GONE);
        zone2Layout.setVisibility("4".equals(status)?View.VISIBLE : View.GONE);
        zone1Layout.setVisibility("4".equals(status)?View.GONE : View.VISIBLE);

        // Statuses -1, 3 and 9 share the st3 background, while 0 and 1 change only the text and
        // keep whatever background the layout defines.
        if("-1".equals(status)) {
            statusDescText.setText("尚未參加本次節電日挑戰，請記得把握下次機會唷!");
            statusZone.setBackgroundResource(R.drawable.point_savepower_st3);
        }
        else if("0".equals(status) || "1".equals(status)) {
            statusDescText.setText("活動即將於18:00 開始要努力節電唷！");
        }
        else if("2".equals(status)) {
            statusDescText.setText("活動進行中\n記得隨手關燈，檢查插座狀況唷！");
            statusZone.setBackgroundResource(R.drawable.point_savepower_st2);
        }
        else if("3".equals(status)) {
            statusDescText.setText("今日活動已結束\n系統正在結算中，請耐心等候結果！");
            statusZone.setBackgroundResource(R.drawable.point_savepower_st3);
        }
        else if("4".equals(status)) {
            statusZone.setBackgroundResource(R.drawable.point_savepower_st4);
        }
        else if("9".equals(status)) {
            statusDescText.setText("計算異常");
            statusZone.setBackgroundResource(R.drawable.point_savepower_st3);
            zone11Layout.setVisibility(View.GONE);
            status9Text.setVisibility(View.VISIBLE);
            zone2Layout.setVisibility(View.VISIBLE);
            zone21Layout.setVisibility(View.GONE);
            status9Line.setVisibility(View.VISIBLE);
        }

        // Checked outside the chain, but no earlier branch matches 10, so this only sets the
        // description over the layout's default background.
        if("10".equals(status)){
            statusDescText.setText("尚無活動，請待活動通知!");
        }
    }

    /**
     * Builds a new dialog on every call, centred, with a width equal to the screen width minus 40
     * dp in pixels. For example, on a 1080-pixel screen where dpToPx returns 120 for 40 dp, the
     * width is 960 pixels. Back presses are ignored, so only the close button dismisses it.
     */
    public void showInfoDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_goldtask2_info_dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable57.dpToPx(this, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
