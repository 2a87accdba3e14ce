/*
 * Shows one electricity account's state in a points campaign and lets the user join it. onCreate
 * reads the launch extras, including a serialized detail map, and initViews binds the widgets
 * before refreshView picks which zones to show from the map's flags and status code. Joining goes
 * through either the join zone's button or, once the agreement checkbox is accepted, the cancel
 * button and its confirmation dialog; both paths end in joinPromotion. A successful join shows a
 * dialog whose OK runs queryStatus, which replaces detailMap with the server's data and redraws
 * through refreshView. The token, period and account number read at start are reused by every
 * request and by the point-list screen.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.CheckBox;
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
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.DisplayUtil;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

/**
 * 節電集金點1選3
 */

public class RewardPointGoldTask3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = RewardPointGoldTask3Activity.class.getSimpleName();
    /**
     * Application object, cast in initViews; it supplies the progress dialog, error dialogs,
     * stored preferences, dp conversion and event logging used across this screen.
     */
    public GlobalVariable globalVariable58;
    public Bundle extras;
    /**
     * Shared by both requests: shown when a request starts and dismissed in both callbacks,
     * including the login timeout.
     */
    public Dialog progressDialog;
    /**
     * Empty until initViews copies the launch extra; sent as "token" by both requests and
     * forwarded to the point-list screen.
     */
    public String tppipToken = "";
    public String electricNumber = "";
    public String period = "";
    public LinearLayout joinZone, cancelZone, custZone, statusDefaultZone, status3Zone;
    public LinearLayout status5Zone, status6Zone, goldPointZone, silverPointZone, expZone;
    public LinearLayout extLinkButton, cancelButton;
    /**
     * Read once from the launch extras and sent as hasJoinWebLogin by joinPromotion, while
     * refreshView reads the flag of the same name from detailMap, which queryStatus can replace.
     */
    public boolean hasJoinedWeb;

    /**
     * Raw key-value data behind the screen: first the map inside the "mapS" extra, later the
     * "data" of a successful status query. refreshView and the dialogs call toString on the keys
     * they read, so each of those keys must be present or a NullPointerException follows.
     */
    public Map detailMap;
    public View typeImage;
    public TextView titleView, taskTitleView, customNoView, billDateView, lastYearKwhView, statusDefaultView,agreeView;
    public int defaultPoint = 85;
    public String defaultStatus = "0";
    public ImageView backButton,pointButton,infoButton;
    public CheckBox agreeCheckBox;

    /**
     * Must run after setContentView and after extras is set, because it looks up views and reads
     * launch values; it ends by drawing the screen once through refreshView.
     */
    private void initViews() {
        globalVariable58 = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable58.createProgressDialog(this, progressDialog);

        // Keys here must match what the point button forwards: "tppipToken", "bindElectricNumber"
        // and "bindPeriod" are passed on under the same names.
        tppipToken = extras.getString("tppipToken");
        electricNumber = extras.getString("bindElectricNumber");
        period = extras.getString("bindPeriod");
        hasJoinedWeb = extras.getBoolean("hasJoinWebLogin");

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        pointButton = findViewById(R.id.point_btn);
        pointButton.setOnClickListener(this);

        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        joinZone = findViewById(R.id.join_zone);
        cancelZone = findViewById(R.id.cancel_zone);
        custZone = findViewById(R.id.cust_zone);
        statusDefaultZone = findViewById(R.id.status_default_zone);

        status3Zone = findViewById(R.id.status3_zone);

        status5Zone = findViewById(R.id.status5_zone);
        status6Zone = findViewById(R.id.status6_zone);

        goldPointZone = findViewById(R.id.goldPoint_zone);
        silverPointZone = findViewById(R.id.silverPoint_zone);
        expZone = findViewById(R.id.exp_zone);

        extLinkButton = findViewById(R.id.extalink_btn);
        extLinkButton.setOnClickListener(this);

        agreeCheckBox = findViewById(R.id.agree_checkbox);
        agreeCheckBox.setOnClickListener(this);

        // The "mapS" extra must be a SerializableMap; a missing or other-typed extra fails here,
        // before any text is set.
        final SerializableMap serializableMap = (SerializableMap) extras.getSerializable("mapS");
        detailMap = serializableMap.getMap();

        titleView = findViewById(R.id.title_textView);
        taskTitleView = findViewById(R.id.task_title_textView);
        customNoView = findViewById(R.id.customNo_textView);
        billDateView = findViewById(R.id.billDate_textView);
        lastYearKwhView = findViewById(R.id.lastYearKwhPerDay_textView);
        agreeView = findViewById(R.id.agree_textView);

        statusDefaultView = findViewById(R.id.status_default_TextView);
        refreshView();
    }

    /**
     * Redraws every data-dependent part from detailMap. It runs once at start and again after each
     * successful status query, so it first hides zones and then shows only those the current data
     * calls for.
     */
    private void refreshView() {
        titleView.setText(detailMap.get("title").toString());
        taskTitleView.setText(detailMap.get("title").toString());
        customNoView.setText(detailMap.get("electricNumber").toString());
        billDateView.setText(detailMap.get("billDateText").toString());
        lastYearKwhView.setText(detailMap.get("lastYearKwhPerDay").toString() + " 度");

        typeImage = findViewById(R.id.type_imageView);
        cancelButton = findViewById(R.id.cancel_btn);

        // Each flag is unboxed from the map, so the value must be a Boolean; a missing key or
        // another type throws here.
        boolean join = (boolean) detailMap.get("join");
        boolean canJoin = (boolean) detailMap.get("canJoin");
        boolean hasJoinedWebLogin = (boolean) detailMap.get("hasJoinWebLogin");
        String status = detailMap.get("status").toString();

        // Hidden first so a redraw with new data cannot leave the join or cancel zone from the
        // previous data visible. custZone gets no such reset and keeps its last state unless a
        // branch below sets it.
        joinZone.setVisibility(View.GONE);
        cancelZone.setVisibility(View.GONE);

        // Example: join false, canJoin true, hasJoinWebLogin false and status "0" show only the
        // join zone and wire its button; the same values with hasJoinWebLogin true show the cancel
        // zone and the account zone instead. Any other combination leaves both zones hidden.
        if (join == false && canJoin == true && hasJoinedWebLogin == false && "0".equals(status)) {
            //還沒參加網頁集金點且未參加集金點1選3
            joinZone.setVisibility(View.VISIBLE);
            cancelZone.setVisibility(View.GONE);
            typeImage.setVisibility(View.GONE);

            custZone.setVisibility(View.GONE);

            //參加按鈕
            bindJoinView();
        } else if (join == false && canJoin == true && hasJoinedWebLogin == true && "0".equals(status)) {
            //已參加網頁集金點，尚未參加1選3
            joinZone.setVisibility(View.GONE);
            cancelZone.setVisibility(View.VISIBLE);
            typeImage.setVisibility(View.GONE);

            custZone.setVisibility(View.VISIBLE);
        }
        // Whatever the branches above chose, the type image now follows the join flag; the status
        // branches below can still turn it on for "3", "5" and "6".
        typeImage.setVisibility(join ? View.VISIBLE : View.GONE);

        // The cancel button leads to the join confirmation, but only after the agreement box is
        // checked (see onClick).
        cancelButton.setOnClickListener(this);

        // Same reset pattern for the status zones: all hidden here, then at most one shown by the
        // status chain below.
        statusDefaultZone.setVisibility(View.GONE);

        status3Zone.setVisibility(View.GONE);

        status5Zone.setVisibility(View.GONE);
        status6Zone.setVisibility(View.GONE);

        // Status is compared as text. "3", "5", "6" and "-1" each get their own zone; any other
        // value except "0" shows the default zone with whatever text it already holds; "0" adds
        // nothing here.
        if ("3".equals(status)) {
            custZone.setVisibility(View.VISIBLE);
            status3Zone.setVisibility(View.VISIBLE);
            typeImage.setVisibility(View.VISIBLE);
        } else if ("5".equals(status)) {
            //已取得1選3點數
            custZone.setVisibility(View.GONE);

            status5Zone.setVisibility(View.VISIBLE);
            typeImage.setVisibility(View.VISIBLE);

            final TextView goldPointView = findViewById(R.id.goldPoint_textView);
            final TextView silverPointView = findViewById(R.id.silverPoint_textView);
            final TextView expView = findViewById(R.id.exp_textView);

            String goldPointText = detailMap.get("goldPoint").toString();
            String silverPointText = detailMap.get("silverPoint").toString();
            String expText = detailMap.get("exp").toString();

            // A row is hidden only when its text is exactly "0". With goldPoint "0", silverPoint
            // "12" and exp "3", the gold row is hidden and the others read "12 銀點" and "3 經驗值".
            goldPointZone.setVisibility("0".equals(goldPointText) ? View.GONE : View.VISIBLE);
            silverPointZone.setVisibility("0".equals(silverPointText) ? View.GONE : View.VISIBLE);
            expZone.setVisibility("0".equals(expText) ? View.GONE : View.VISIBLE);

            goldPointView.setText(detailMap.get("goldPoint").toString() + " 金點");
            silverPointView.setText(detailMap.get("silverPoint").toString() + " 銀點");
            expView.setText(detailMap.get("exp").toString() + " 經驗值");

            // Font size is scaled at run time through DisplayUtil so the three point rows stay the
            // same size.
            goldPointView.setTextSize(DisplayUtil.scaleTextSize(this, 18.0F));
            silverPointView.setTextSize(DisplayUtil.scaleTextSize(this, 18.0F));
            expView.setTextSize(DisplayUtil.scaleTextSize(this, 18.0F));

            final TextView lastYearAvgUsageView = findViewById(R.id.lastYearAvgUsage_textView);
            final TextView realAvgUsageView = findViewById(R.id.realAvgUsage_textView);
            final TextView currentPowerSavingView = findViewById(R.id.currentPowerSaving_textView);
            final TextView goldPointFinalView = findViewById(R.id.goldPoint_final_textView);

            // Usage figures are shown as the server sent them, with no unit added.
            lastYearAvgUsageView.setText(detailMap.get("lastYearAvgUsage").toString());
            realAvgUsageView.setText(detailMap.get("realAvgUsage").toString());
            currentPowerSavingView.setText(detailMap.get("currentPowerSaving").toString());
            // The gold point value appears twice: in its row above and again in the expandable
            // detail below.
            goldPointFinalView.setText(detailMap.get("goldPoint").toString());

            // 檢視說明按鈕
            final LinearLayout pointDetailZone = findViewById(R.id.point_detail_zone5);
            // The down and up arrows swap visibility with the detail zone, so only the arrow for
            // the opposite action is shown. Each redraw sets these listeners again, replacing the
            // earlier ones on the same views.
            final ImageView indexDownButton = findViewById(R.id.index_down_btn5);
            final ImageView indexUpButton = findViewById(R.id.index_up_btn5);
            indexDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    indexDownButton.setVisibility(View.GONE);
                    indexUpButton.setVisibility(View.VISIBLE);
                    pointDetailZone.setVisibility(View.VISIBLE);
                }
            });
            indexUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    indexDownButton.setVisibility(View.VISIBLE);
                    indexUpButton.setVisibility(View.GONE);
                    pointDetailZone.setVisibility(View.GONE);
                }
            });
        } else if ("6".equals(status)) {
            custZone.setVisibility(View.GONE);

            // Status "6" uses its own views, whose ids end in 6, and shows the usage figures but
            // no point rows.
            status6Zone.setVisibility(View.VISIBLE);
            typeImage.setVisibility(View.VISIBLE);

            final TextView lastYearAvgUsageView = findViewById(R.id.lastYearAvgUsage_textView6);
            final TextView realAvgUsageView = findViewById(R.id.realAvgUsage_textView6);
            final TextView currentPowerSavingView = findViewById(R.id.currentPowerSaving_textView6);

            lastYearAvgUsageView.setText(detailMap.get("lastYearAvgUsage").toString());
            realAvgUsageView.setText(detailMap.get("realAvgUsage").toString());
            currentPowerSavingView.setText(detailMap.get("currentPowerSaving").toString());

            // 檢視說明按鈕
            final LinearLayout pointDetailZone = findViewById(R.id.point_detail_zone6);
            final ImageView indexDownButton = findViewById(R.id.index_down_btn6);
            final ImageView indexUpButton = findViewById(R.id.index_up_btn6);
            indexDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    indexDownButton.setVisibility(View.GONE);
                    indexUpButton.setVisibility(View.VISIBLE);
                    pointDetailZone.setVisibility(View.VISIBLE);
                }
            });
            indexUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    indexDownButton.setVisibility(View.VISIBLE);
                    indexUpButton.setVisibility(View.GONE);
                    pointDetailZone.setVisibility(View.GONE);
                }
            });
        } else if ("-1".equals(status)) {
            // 已超過本期參與時間
            custZone.setVisibility(View.VISIBLE);
            statusDefaultZone.setVisibility(View.VISIBLE);

            // 顯示文字
            String nextBillReadText = extras.getString("nextBillReadText");
            String notPointText = "已超過本期電費參與節電集金點時間，您可於下一期" + nextBillReadText + "後點選參與本活動";

            SpannableStringBuilder spannableString = new SpannableStringBuilder();
            spannableString.append(notPointText);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));
            // The highlight is placed by searching for the inserted text, so its span is as long
            // as that text: a five-character value found at index k colours characters k to k+5,
            // end exclusive.
            int colorIndex = notPointText.indexOf(nextBillReadText);
            spannableString.setSpan(colorSpan, colorIndex, colorIndex + nextBillReadText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString notPointNote = new SpannableString(spannableString);

            statusDefaultView.setText(notPointNote);
            // The base colour is black; the span above recolours only the inserted text.
            statusDefaultView.setTextColor(Color.BLACK);
        } else if (!"0".equals(status)) {
            custZone.setVisibility(View.VISIBLE);
            statusDefaultZone.setVisibility(View.VISIBLE);
        }

        // 同意事項說明文字
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append("因本活動(節電集金點)與「節電獎勵措施」，每個電號僅能擇一參加，您綁定的電號已參加節電獎勵措施，如欲參與本活動請先閱讀下列事項並點選「確認取消節電獎勵措施」");
        // Offsets here are fixed for this sentence: the numbered span starts at character 0 and
        // ends at 78, and the colour covers characters 21 to 30, "每個電號僅能擇一參加". Any edit to the
        // sentence means recounting both ranges.
        spannableString.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10.0F)), 0, 78, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(colorSpan, 21, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString agreeText = new SpannableString(spannableString);

        agreeView.setText(agreeText);
    }

    /**
     * Fills the join zone shown to users who have joined neither campaign. Its join button calls
     * joinPromotion directly, without the agreement check the cancel button path requires.
     */
    public void bindJoinView() {
        TextView customNoTextView = findViewById(R.id.join_customNo_textView);
        TextView billDateTextView = findViewById(R.id.join_billDate_textView);
        TextView lastYearKwhTextView = findViewById(R.id.join_lastYearKwhPerDay_textView);

        customNoTextView.setText(detailMap.get("electricNumber").toString());
        billDateTextView.setText(detailMap.get("billDateText").toString());
        lastYearKwhTextView.setText(detailMap.get("lastYearKwhPerDay").toString() + " 度");

        // 檢視說明按鈕
        final LinearLayout noteZone = findViewById(R.id.note_zone);
        final ImageView indexDownButton = findViewById(R.id.index_down_btn);
        final ImageView indexUpButton = findViewById(R.id.index_up_btn);
        indexDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indexDownButton.setVisibility(View.GONE);
                indexUpButton.setVisibility(View.VISIBLE);
                noteZone.setVisibility(View.VISIBLE);
            }
        });
        indexUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indexDownButton.setVisibility(View.VISIBLE);
                indexUpButton.setVisibility(View.GONE);
                noteZone.setVisibility(View.GONE);
            }
        });

        //活動注意事項
        String[] noteArray = getResources().getStringArray(R.array.oneOfThree_note_v2);

        // 參賽條件&注意事項 說明文字
        TextView note1 = findViewById(R.id.note1_textView);
        TextView note2 = findViewById(R.id.note2_textView);
        TextView note3 = findViewById(R.id.note3_textView);
        TextView note4 = findViewById(R.id.note4_textView);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));

        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(noteArray[0]);
        sp.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10.0F)), 0, noteArray[0].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int colorIndex = noteArray[0].indexOf("住宅用戶電號");
        // The highlight length equals the searched phrase: "住宅用戶電號" is six characters, so
        // colorIndex to colorIndex+6 colours exactly that phrase.
        sp.setSpan(colorSpan, colorIndex, colorIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableString = new SpannableString(sp);
        note1.setText(spannableString);

        sp = new SpannableStringBuilder();
        sp.append(noteArray[1]);
        sp.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10.0F)), 0, noteArray[1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Same scheme with length 8, the character count of "抄表計費15日前".
        colorIndex = noteArray[1].indexOf("抄表計費15日前");
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3)), colorIndex, colorIndex + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note2.setText(spannableString);

        sp = new SpannableStringBuilder();
        sp.append(noteArray[2]);
        sp.setSpan(new OrderSpan(3, ImageTool.dip2px(this, 10.0F)), 0, noteArray[2].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Six characters, the length of "僅能擇一參加".
        colorIndex = noteArray[2].indexOf("僅能擇一參加");
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3)), colorIndex, colorIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note3.setText(spannableString);

        sp = new SpannableStringBuilder();
        sp.append(noteArray[3]);
        // The fourth note gets a number but no highlight.
        sp.setSpan(new OrderSpan(4, ImageTool.dip2px(this, 10.0F)), 0, noteArray[3].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note4.setText(spannableString);

        //參加Button
        final LinearLayout okButton = findViewById(R.id.join_btn);
        // Joining from this zone sends hasJoinWebLogin from the launch extras, which is false on
        // the path that shows this zone only if the extras agree with detailMap.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinPromotion();
            }
        });
    }

    /**
     * Sends the join request for the current token, period and account with planType "0". Code
     * 10000 shows the server message in a non-cancellable dialog whose OK reloads the screen
     * through queryStatus; any other code shows the message as an error.
     */
    public final void joinPromotion() {
        progressDialog.show();

        String apiUrl = "";
        Map apiParameters = new HashMap();
        apiParameters.put("token", tppipToken);
        apiParameters.put("period", period);
        apiParameters.put("electricNumber", electricNumber);
        apiParameters.put("planType", "0");
        apiParameters.put("hasJoinWebLogin", hasJoinedWeb);

        // The resource flag selects the endpoint: true posts to "tppip/oneOfThree/join", false to
        // the same path under "member/".
        boolean isNewApi = getResources().getBoolean(R.bool.isTppipNewApi);
        if (isNewApi) {
            apiUrl = "tppip/oneOfThree/join";
        } else {
            apiUrl = "member/tppip/oneOfThree/join";
        }

        String method = "POST";
        String action = apiUrl;
        // Read from preferences on every call, so the latest stored access token is the one sent.
        String authToken = globalVariable58.getStringPreference("access_token", this);
        RequestTask api = new RequestTask();
        api.execute(method, action, authToken, apiParameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    // The code must be an Integer; a null response, a missing code or another type
                    // throws and lands in the catch, which shows the generic error title instead
                    // of a server message.
                    int code = (int) response.get("code");
                    switch (code) {
                        case 10000:
                            final AlertDialog alertDialog = new AlertDialog.Builder(RewardPointGoldTask3Activity.this,
                                    R.style.errorDialog_v2)
                                    .create();

                            alertDialog.setCancelable(false);
                            // Shown before the window content is replaced, because an AlertDialog
                            // installs its own layout when first shown and would cover a view set
                            // earlier.
                            alertDialog.show();

                            View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                            Window window = alertDialog.getWindow();
                            window.setContentView(view);

                            final TextView msgTextView = view.findViewById(R.id.msg_textView);
                            msgTextView.setText(response.get("message").toString());

                            final LinearLayout okButton = view.findViewById(R.id.ok_btn);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    // Reloading only after the user closes the message keeps the
                                    // old screen visible until then.
                                    queryStatus();
                                }
                            });

                            break;

                        default:
                            globalVariable58.showSimpleErrorDialog(RewardPointGoldTask3Activity.this,response.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable58.showSimpleErrorDialog(RewardPointGoldTask3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(e);
                }
                // Runs after the success, error and exception paths alike, so the progress dialog
                // always closes once a response arrives; the success dialog stays open on its own.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                // On a login timeout only the progress dialog closes; no message is shown from
                // here.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_reward_point_gold_task3_v2);
        extras = getIntent().getExtras();
        initViews();

        // Logged once per creation, after the views are ready.
        globalVariable58.logFunctionEvent(this, "Y", "節電挑戰活動", "節電挑戰活動-節電集金點");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.cancel_btn:
                // 檢查是否有勾選同意書
                if(agreeCheckBox.isChecked()){
                    showJoinDialog();
                }else{
                    globalVariable58.showSimpleErrorDialog(this, "尚未同意節電集金點活動承諾事項");
                }
                break;
            case R.id.agree_checkbox:
                // The checkbox has already toggled when this runs. Only a change to checked opens
                // the agreement dialog, which cannot be dismissed without a choice: OK keeps it
                // checked, close unchecks it. Unchecking opens nothing.
                if(agreeCheckBox.isChecked()){
                    showAgreeDialog();
                }
                break;
            case R.id.info_btn:
                // 顯示說明
                showInfoDialog();
                break;
            case R.id.point_btn:
                // The point-list screen receives the same token, account number and period, under
                // the same keys this screen was launched with.
                Bundle mBundle2 = new Bundle();
                mBundle2.putString("tppipToken", tppipToken);
                mBundle2.putString("bindElectricNumber", electricNumber);
                mBundle2.putString("bindPeriod", period);
                Intent mIntent2 = new Intent(this, RewardPointGoldTask3PointListActivity.class);
                mIntent2.putExtras(mBundle2);
                startActivity(mIntent2);
                break;
        }
    }

    /**
     * Reloads this account's campaign data. Codes 1 and 10000 both replace detailMap with the
     * response's "data" and redraw; any other code shows the server message. The "data" value must
     * be a Map holding the keys refreshView reads, or the catch shows the generic error title.
     */
    public final void queryStatus() {
        progressDialog.show();

        String apiUrl = "";
        Map apiParameters = new HashMap();
        apiParameters.put("token", tppipToken);
        apiParameters.put("period", period);
        apiParameters.put("electricNumber", electricNumber);

        // Same endpoint switch as joinPromotion, with "query" in place of "join".
        boolean isNewApi = getResources().getBoolean(R.bool.isTppipNewApi);
        if (isNewApi) {
            apiUrl = "tppip/oneOfThree/query";
        } else {
            apiUrl = "member/tppip/oneOfThree/query";
        }

        String method = "POST";
        String action = apiUrl;
        String authToken = globalVariable58.getStringPreference("access_token", this);
        RequestTask api = new RequestTask();
        api.execute(method, action, authToken, apiParameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    int code = (int) response.get("code");
                    switch (code) {
                        case 1:
                        case 10000:
                            detailMap = (Map) response.get("data");
                            refreshView();
                            break;
                        default:
                            globalVariable58.showSimpleErrorDialog(RewardPointGoldTask3Activity.this,response.get("message").toString());
                            break;
                    }
                } catch (Exception e) {
                    globalVariable58.showSimpleErrorDialog(RewardPointGoldTask3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                    Log.getStackTraceString(e);
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                progressDialog.dismiss();
            }
        });
    }

    //切換同意說明
    public void showAgreeDialog() {
        // Agreement dialog opened by checking the box; it names the account, lists the numbered
        // commitments and settles the checkbox state through its two buttons.
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancellable, so the user must pick OK or close, and each of those sets the checkbox
        // explicitly.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_onethree_agree_dialog_v2);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Width is the display width less 40 dp, about 20 dp each side when centred; height
        // follows the content. The info and join dialogs use the same sizing.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable58.dpToPx(this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        // 同意事項Array
        String[] noteArray = getResources().getStringArray(R.array.oneOfThree_agreement_note_v2);

        // 承諾事項
        String agreeNoteText = "本人同意經綁定之電號(@)退出原已參加之「節電獎勵措施」，轉為參加本「節電集金點活動」，並承諾下列事項：";
        TextView note = dialog.findViewById(R.id.note1_textView);
        // The "@" placeholder is replaced with the account number from detailMap, so the text
        // names the account being switched.
        note.setText(agreeNoteText.replace("@",detailMap.get("electricNumber").toString()));

        // 同意事項
        note = dialog.findViewById(R.id.note2_textView);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));
        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(noteArray[0]);
        sp.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10.0F)), 0, noteArray[0].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int colorIndex = noteArray[0].indexOf("僅能擇一參加");
        // Six characters, the length of "僅能擇一參加", so only that phrase is coloured.
        sp.setSpan(colorSpan, colorIndex, colorIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableString = new SpannableString(sp);
        note.setText(spannableString);

        note = dialog.findViewById(R.id.note3_textView);
        sp = new SpannableStringBuilder();
        sp.append(noteArray[1]);
        sp.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10.0F)), 0, noteArray[1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note.setText(spannableString);

        note = dialog.findViewById(R.id.note4_textView);
        sp = new SpannableStringBuilder();
        sp.append(noteArray[2]);
        sp.setSpan(new OrderSpan(3, ImageTool.dip2px(this, 10.0F)), 0, noteArray[2].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note.setText(spannableString);

        final LinearLayout okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                agreeCheckBox.setChecked(true);
            }
        });

        final LinearLayout closeButton = dialog.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                agreeCheckBox.setChecked(false);
            }
        });
        dialog.show();

    }

    /**
     * Shows a fixed information layout, sized like the other dialogs; its only control closes it.
     */
    public void showInfoDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_goldtask3_info_dialog_v2);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable58.dpToPx(this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        //關閉Button
        final LinearLayout okButton = dialog.findViewById(R.id.close_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirmation step of the cancel path: repeats the account details and the four numbered
     * notes from bindJoinView inside a dialog, then OK starts the join.
     */
    public void showJoinDialog() {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_point_onethree_join_dialog_v2);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable58.dpToPx(this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        // These ids are looked up in the dialog's own layout, so they do not touch the activity's
        // join zone views of the same names.
        TextView customNoTextView = dialog.findViewById(R.id.customNo_textView);
        TextView billDateTextView = dialog.findViewById(R.id.billDate_textView);
        TextView lastYearKwhTextView = dialog.findViewById(R.id.lastYearKwhPerDay_textView);

        customNoTextView.setText(detailMap.get("electricNumber").toString());
        billDateTextView.setText(detailMap.get("billDateText").toString());
        lastYearKwhTextView.setText(detailMap.get("lastYearKwhPerDay").toString() + " 度");

        // 檢視說明按鈕
        final LinearLayout noteZone = dialog.findViewById(R.id.note_zone);
        // Toggles the dialog's note zone, in the same way as the join zone's arrows.
        final ImageView indexDownButton = dialog.findViewById(R.id.index_down_btn);
        final ImageView indexUpButton = dialog.findViewById(R.id.index_up_btn);
        indexDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indexDownButton.setVisibility(View.GONE);
                indexUpButton.setVisibility(View.VISIBLE);
                noteZone.setVisibility(View.VISIBLE);
            }
        });
        indexUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indexDownButton.setVisibility(View.VISIBLE);
                indexUpButton.setVisibility(View.GONE);
                noteZone.setVisibility(View.GONE);
            }
        });

        //活動注意事項
        String[] noteArray = getResources().getStringArray(R.array.oneOfThree_note_v2);

        // 參賽條件&注意事項 說明文字
        TextView note1 = dialog.findViewById(R.id.note1_textView);
        TextView note2 = dialog.findViewById(R.id.note2_textView);
        TextView note3 = dialog.findViewById(R.id.note3_textView);
        TextView note4 = dialog.findViewById(R.id.note4_textView);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));

        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(noteArray[0]);
        sp.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10.0F)), 0, noteArray[0].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int colorIndex = noteArray[0].indexOf("住宅用戶電號");
        sp.setSpan(colorSpan, colorIndex, colorIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableString = new SpannableString(sp);
        note1.setText(spannableString);

        sp = new SpannableStringBuilder();
        sp.append(noteArray[1]);
        sp.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10.0F)), 0, noteArray[1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        colorIndex = noteArray[1].indexOf("抄表計費15日前");
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3)), colorIndex, colorIndex + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note2.setText(spannableString);

        sp = new SpannableStringBuilder();
        sp.append(noteArray[2]);
        sp.setSpan(new OrderSpan(3, ImageTool.dip2px(this, 10.0F)), 0, noteArray[2].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        colorIndex = noteArray[2].indexOf("僅能擇一參加");
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3)), colorIndex, colorIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note3.setText(spannableString);

        sp = new SpannableStringBuilder();
        sp.append(noteArray[3]);
        sp.setSpan(new OrderSpan(4, ImageTool.dip2px(this, 10.0F)), 0, noteArray[3].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString = new SpannableString(sp);
        note4.setText(spannableString);

        //取消Button
        final LinearLayout cancelButton = dialog.findViewById(R.id.close_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //確定參與Button
        final LinearLayout okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request starts before the dialog closes; the progress dialog shown by
                // joinPromotion then stays up until the response or the timeout.
                joinPromotion();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
