/*
 * Shows the fourth, result step of a trial payment application and lets the user pay or leave.
 * onCreate reads the "ret" response map and a "type" code from the launching intent. declare then
 * fills the customer fields and shows one of three sections, A, B or C, from the "data" sub-map.
 * The pay button shows a notice dialog whose OK button calls doPay, which repackages the same data
 * map and opens PaymentMethodV2Activity. Back, and the close button of the back alert, ask the
 * server for a random questionnaire; the reply either opens a questionnaire dialog or goes to
 * globalVariable.finishAllActivitiesV().
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaDialogUtil;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.v2.QuestionnaireDetailActivity;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The public fields are filled in declare during onCreate and then read by the click handlers,
 * dialogs and doPay, so none of those may run before declare has finished.
 */
public class PaymentTrialStep4Activity extends BasicActivity implements View.OnClickListener{

    private static final String TAG = "PaymentTrialStep4Activity";
    public static final int defaultCode = 0;
    public LinearLayout layout_trial_step4_a;
    public LinearLayout layout_trial_step4_b;
    public LinearLayout layout_trial_step4_c;
    public LinearLayout payment_btn;
    /**
     * ret is the whole response map from the intent extras. data is its "data" entry, the one map
     * that every screen field and the payment request are built from.
     */
    public HashMap<String,Object> ret;
    public HashMap<String,Object> data;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public ImageView back_btn;
    public TextView custName_textView;
    public TextView custAddr_textView;
    public TextView customNo_textView;
    public Bundle bundle;
    /**
     * The "A" default is always overwritten in declare by the "type" extra. If that extra is
     * missing the value becomes null, no branch matches, and the three sections keep their
     * layout-defined visibility.
     */
    public String type = "A";
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws when the window
        // is set up.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_trial_step4);

        //取得傳遞資料
        Intent intent = this.getIntent();
        // The intent must carry extras with "ret" and "type". declare dereferences bundle without
        // a null check.
        bundle = intent.getExtras();
        //取得頁面物件
        declare();
    }

    @Override
    public void onResume() {
        // globalVariable is assigned in declare, which runs from onCreate, so it is set by the
        // time onResume adds this activity to the shared finishableActivitiesV collection.
        globalVariable.finishableActivitiesV.add(this);
        super.onResume();
    }

    private void declare(){
        // Needs the app's Application object to be a GlobalVariable, or this cast throws
        // ClassCastException.
        globalVariable = (GlobalVariable)this.getApplicationContext();

        //loading物件
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        back_btn = (ImageView)this.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        //點擊空白處收鍵盤
        LinearLayout root_layout = (LinearLayout)findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        layout_trial_step4_a = (LinearLayout)findViewById(R.id.layout_trial_step4_a);
        layout_trial_step4_b = (LinearLayout)findViewById(R.id.layout_trial_step4_b);
        layout_trial_step4_c = (LinearLayout)findViewById(R.id.layout_trial_step4_c);
        payment_btn = (LinearLayout)findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);

        //申請資料
        ret = (HashMap<String,Object>)bundle.getSerializable("ret");
        data = (HashMap<String,Object>)ret.get("data");
        ret.toString();
        type = bundle.getString("type");



        //設定用戶資料
        customNo_textView = (TextView)findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView)findViewById(R.id.custAddr_textView);
        custName_textView =(TextView)findViewById(R.id.custName_textView);

        // The customer number goes through InputValidator.formatBarcode before display. Name and
        // address are bound through MediaDialogUtil.bindText.
        customNo_textView.setText(InputValidator.formatBarcode(data.get("customNo").toString()));
        MediaDialogUtil.bindText(data, "customName", custName_textView);
        MediaDialogUtil.bindText(data, "customAddr", custAddr_textView);

        // Exactly one of the three sections is made visible, and the other two are set to GONE so
        // no layout space is left for them.
        if("A".equals(type)) {
            layout_trial_step4_a.setVisibility(View.VISIBLE);
            layout_trial_step4_b.setVisibility(View.GONE);
            layout_trial_step4_c.setVisibility(View.GONE);

            //設定申請案件資料
            TextView applNo_textView = (TextView) layout_trial_step4_a.findViewById(R.id.applNo_textView);
            TextView applyDate_textView = (TextView) layout_trial_step4_a.findViewById(R.id.applyDate_textView);
            TextView content_text1 = (TextView) layout_trial_step4_a.findViewById(R.id.content_text1);
            TextView content_text2 = (TextView) layout_trial_step4_a.findViewById(R.id.content_text2);
            TextView content_text3 = (TextView) layout_trial_step4_a.findViewById(R.id.content_text3);
            TextView unbilledKwh_textView = (TextView) layout_trial_step4_a.findViewById(R.id.unbilledKwh_textView);


            // Only subType "A1" replaces the first content label. The same check hides the
            // meter-number column in showIndex.
            if("A1".equals(bundle.getString("subType"))) {
                //自動抄表
                content_text1.setText("自動讀表");
            }
            LinearLayout otherIndex_btn = (LinearLayout) layout_trial_step4_a.findViewById(R.id.otherIndex_btn);
            otherIndex_btn.setVisibility(View.VISIBLE);
            // meterNumberList is read when the button is clicked, not when the listener is set.
            // The list must be a List of maps, or the cast fails at click time.
            otherIndex_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    ArrayList<Map<String, Object>> indexList = (ArrayList<Map<String, Object>>)data.get("meterNumberList");
                    showIndex(indexList);
                }
            });

            applNo_textView.setText(data.get("applNo").toString());
            // Sections A and C put a label before the apply date. Section B at 190 shows the raw
            // value.
            applyDate_textView.setText("受理申請日期 "+data.get("applyDate").toString());
            MediaDialogUtil.bindText(data, "meter01Num", content_text2);
            content_text3.setText(data.get("calKwh").toString());

            // These views are looked up from the whole activity, not from layout_trial_step4_a, so
            // their ids must resolve anywhere in the content view.
            TextView period_textView = (TextView)findViewById(R.id.period_textView);
            period_textView.setText(data.get("startDateText").toString()+"~"+data.get("endDateText").toString());
            TextView payDeadline_textView = (TextView)findViewById(R.id.payDeadline_textView);
            payDeadline_textView.setText(MediaDialogUtil.labelBuilder("繳費期限").append(data.get("payDeadlineText").toString()).toString());
            TextView fee1_text = (TextView)findViewById(R.id.fee1_text);
            TextView fee2_text = (TextView)findViewById(R.id.fee2_text);
            TextView fee3_text = (TextView)findViewById(R.id.fee3_text);
            TextView fee31_text = (TextView) findViewById(R.id.fee31_text);
            TextView fee4_text = (TextView)findViewById(R.id.fee4_text);
            TextView fee5_text = (TextView)findViewById(R.id.fee5_text);
            TextView tab_textView2 = (TextView)findViewById(R.id.tab_textView2);

            MediaDialogUtil.bindText(data, "finalFee", fee1_text);
            MediaDialogUtil.bindText(data, "shareFee", fee2_text);
            MediaDialogUtil.bindText(data, "basFee", fee3_text);
            MediaDialogUtil.bindText(data, "amount", fee31_text);
            MediaDialogUtil.bindText(data, "unpaidFee", fee4_text);
            MediaDialogUtil.bindText(data, "totalAmount", fee5_text);
            MediaDialogUtil.bindText(data, "pendingFee", tab_textView2);

            // An empty string hides the line. A missing key throws NullPointerException here,
            // before the check.
            String unbilledKwh = data.get("unbilledKwh").toString();
            if (!"".equals(unbilledKwh)) {
                String unbilledKwhStr = MediaDialogUtil.concatText("結算度數(含已抄表未計費度數", unbilledKwh,"度)");
                SpannableStringBuilder builder = MediaDialogUtil.toSpannableBuilder(unbilledKwhStr);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                // Red runs from index 5 to one before the end. If concatText joins its three
                // pieces in order and unbilledKwh is "120", the text has 14 + 3 + 2 = 19
                // characters, so red covers indices 5 to 17 and leaves the final ")" and the "("
                // before index 5 uncoloured.
                builder.setSpan(redSpan, 5,unbilledKwhStr.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString spannableString = new SpannableString ( builder);
                unbilledKwh_textView.setText(spannableString);
                unbilledKwh_textView.setVisibility(View.VISIBLE);
            }else{
                unbilledKwh_textView.setVisibility(View.GONE);
            }
        }else if("B".equals(type)){
            layout_trial_step4_b.setVisibility(View.VISIBLE);
            layout_trial_step4_a.setVisibility(View.GONE);
            layout_trial_step4_c.setVisibility(View.GONE);

            //設定申請案件資料
            TextView applNo_textView = (TextView) layout_trial_step4_b.findViewById(R.id.applNo_textView);
            TextView applyDate_textView = (TextView) layout_trial_step4_b.findViewById(R.id.applyDate_textView);
            TextView content_text2 = (TextView) layout_trial_step4_b.findViewById(R.id.content_text2);
            TextView content_text3 = (TextView) layout_trial_step4_b.findViewById(R.id.content_text3);

            // Unlike sections A and C, the application number here goes through bindText rather
            // than a direct toString().
            MediaDialogUtil.bindText(data, "applNo", applNo_textView);
            applyDate_textView.setText(data.get("applyDate").toString());
            content_text2.setText("上傳電表照片");
            MediaDialogUtil.bindText(data, "readingDateText", content_text3);
        }else if("C".equals(type)){
            layout_trial_step4_c.setVisibility(View.VISIBLE);
            layout_trial_step4_a.setVisibility(View.GONE);
            layout_trial_step4_b.setVisibility(View.GONE);

            //設定申請案件資料
            TextView applNo_textView = (TextView) layout_trial_step4_c.findViewById(R.id.applNo_textView);
            TextView applyDate_textView = (TextView) layout_trial_step4_c.findViewById(R.id.applyDate_textView);
            TextView content_text2 = (TextView) layout_trial_step4_c.findViewById(R.id.content_text2);
            TextView content_text3 = (TextView) layout_trial_step4_c.findViewById(R.id.content_text3);

            applNo_textView.setText(data.get("applNo").toString());
            applyDate_textView.setText("受理申請日期 "+data.get("applyDate").toString());
            MediaDialogUtil.bindText(data, "applyItemName", content_text2);
            MediaDialogUtil.bindText(data, "reserveReadingDateText", content_text3);
        }
    }


    @Override
    public void onClick (View v){
        // Only the back and pay buttons are routed here. Any other view passed to this listener is
        // ignored.
        switch (v.getId()) {
            case R.id.back_btn:
                showBackAlert();
                break;
            case R.id.payment_btn:
                showPayAlert();
                break;
        }


    }
    /**
     * super is not called, so Back does not close the activity directly. It starts the
     * questionnaire request instead.
     */
    @Override
    public void onBackPressed() {
        //回到首頁問卷
        requestRandomFor(this);
    }

    /**
     * Static entry point that the back alert's close button also uses. It only forwards to
     * getRandom on the given instance.
     */
    public static void requestRandomFor(PaymentTrialStep4Activity target) {
        target.getRandom();
    }

    private void getRandom(){
        HashMap<String,Object> request = MediaDialogUtil.buildRequestMap(progress_dialog);
        RequestTask connTask = new RequestTask();
        // POSTs to the random questionnaire endpoint with the access token stored in preferences.
        // The result arrives asynchronously in onPostExecute.
        connTask.execute("POST", "/questionnaire/random/2",  globalVariable.getStringPreference("access_token", PaymentTrialStep4Activity.this),request,
                this.getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        progress_dialog.dismiss();
                        try {

                            // A null code throws NullPointerException on unboxing, and a
                            // non-Integer throws ClassCastException. The catch below sends both
                            // cases to finishAllActivitiesV, the same as any code other than 1.
                            Integer code = (Integer) result.get("code");
                            if(code != 1){
                                //失敗
                                globalVariable.finishAllActivitiesV();
                                return;
                            }

                            // An empty string for "data" means the call succeeded but no
                            // questionnaire was returned. Any other non-map value fails the cast
                            // and is caught.
                            if(!"".equals(result.get("data"))) {
                                HashMap<String, Object> dataMap =  (HashMap<String, Object> )result.get("data");
                                showQuestionnaireFor(PaymentTrialStep4Activity.this, dataMap);
                            } else {
                                //成功, 但無亂數問卷
                                globalVariable.finishAllActivitiesV();
                            }
                        } catch (Exception e) {
                            globalVariable.finishAllActivitiesV();
                        }
                    }
                    @Override
                    public void loginTimeOut(Map<String,Object> result) {
                        progress_dialog.dismiss();
                    }
                });
    }
    public static void showQuestionnaireFor(PaymentTrialStep4Activity target, HashMap<String, Object> dataMap) {
        target.showQuestionnaireDialog(dataMap);
    }
    private void showQuestionnaireDialog(HashMap<String, Object> dataMap) {

        // This local shadows the field but refers to the same application object.
        GlobalVariable globalVariable = (GlobalVariable)this.getApplicationContext();
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be dismissed by Back or an outside tap, so it can only close through
        // the send or close buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog);
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
        // Width is the display width minus 40dp. For example, if 40dp is 120px on a 1080px-wide
        // screen, the dialog is 960px wide, while its height wraps its content.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this,40), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView subject_textView = (TextView) dialog.findViewById( R.id.title1_textView);
        TextView description_textView = (TextView) dialog.findViewById( R.id.title3_textView);
        TextView send_btn_textView = (TextView) dialog.findViewById( R.id.send_btn_textView);

        MediaDialogUtil.bindTwoTexts(
            dataMap, "subject",     subject_textView,
            "description", description_textView);

        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        LinearLayout send_btn = (LinearLayout) dialog.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                // The questionnaire map is passed twice: once whole as the Serializable "dataMap"
                // extra, and once with each key copied as its own extra by the loop below.
                bundle.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(PaymentTrialStep4Activity.this, QuestionnaireDetailActivity.class);
                intent.putExtras(bundle);

                Set<String> keySet = dataMap.keySet();
                for (String key : keySet) {
                    MediaDialogUtil.putExtraFrom(dataMap, key, intent, key);
                }

                // The questionnaire screen is started before finishAllActivitiesV runs.
                startActivity(intent);

                globalVariable.finishAllActivitiesV();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                globalVariable.finishAllActivitiesV();
            }
        });

        dialog.show();
    }


    /**
     * Shows the direct-debit cancellation reminder. OK opens ApplyStartV2Activity for
     * cancellation, and close falls back to the questionnaire request that Back uses.
     */
    public void showBackAlert() {
        String warnMsg = "提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可直接申辦取消代繳，終止送扣。";
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder builder = MediaDialogUtil.toSpannableBuilder(warnMsg);
        SpannableString spannableString = new SpannableString ( builder);


            // Not cancelable, so the user must press one of the two buttons. The dialog is shown
            // before the custom layout is attached through findViewIn.
            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            alertDialog.setCancelable(false);  //設置點擊窗口外無法關閉
            alertDialog.show();
            LayoutInflater inflater = this.getLayoutInflater();
            View alert = inflater.inflate(R.layout.layout_new_error_dialog, null);

            TextView msg_textView = (TextView) MediaDialogUtil.findViewIn(alertDialog, alert, R.id.msg_textView);

            msg_textView.setText(spannableString);


            LinearLayout ok_btn = (LinearLayout) alert.findViewById(R.id.ok_btn);
            TextView ok_textView = (TextView) alert.findViewById(R.id.ok_textView);

            TextView close_textView = (TextView) alert.findViewById(R.id.close_textView);

            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Needs "customNo" and "customName" in data. The target class is passed both
                    // as a name string and as a Class object, which putExtra accepts as
                    // Serializable.
                    startActivity(new Intent(PaymentTrialStep4Activity.this, ApplyStartV2Activity.class)
                            .putExtra("customNo", data.get("customNo").toString())
                            .putExtra("customName", data.get("customName").toString())
                            .putExtra("class", "ApplyFun4Activity")
                            .putExtra("IntentClass", ApplyFun4Activity.class));

                    globalVariable.finishAllActivitiesV();
                }
            });

            LinearLayout close_btn = (LinearLayout) alert.findViewById(R.id.close_btn);
            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    // Goes through the same static path as onBackPressed, so closing this alert
                    // also leads to the questionnaire request.
                    PaymentTrialStep4Activity.requestRandomFor(PaymentTrialStep4Activity.this);
                }
            });


            close_textView.setText("我知道了");
            ok_textView.setText("取消代繳帳號");

            close_btn.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a table dialog of meter readings, with a header row followed by one row per list
     * entry. A null list throws at size(); an empty list shows only the header.
     */
    public void showIndex(ArrayList<Map<String, Object>> indexList) {
        final Dialog layout_trial_index_dialog = new Dialog(this);
        layout_trial_index_dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        layout_trial_index_dialog.setContentView(R.layout.layout_trial_index_dialog);
        LinearLayout item_layout = (LinearLayout) layout_trial_index_dialog.findViewById(R.id.item_layout);
        item_layout.removeAllViews();
        // Starting at -1 adds the header row, so size + 1 rows are inflated in total.
        for (int i=-1;i<indexList.size();i++) {
            View convertView = getLayoutInflater().inflate(R.layout.layout_trial_index_dialog_item, null);
            LinearLayout content_layout = (LinearLayout) convertView.findViewById(R.id.content_layout);
            TextView title_textView = (TextView) convertView.findViewById(R.id.title_textView);
            TextView title2_textView = (TextView) convertView.findViewById(R.id.title2_textView);
            TextView content_textView = (TextView) convertView.findViewById(R.id.content_textView);

            // -1 % 2 is -1, which is non-zero in Java, so the header is white. Entry 0 is pale
            // grey, entry 1 white, and so on.
            content_layout.setBackgroundColor(i%2!=0?Color.WHITE:getResources().getColor(R.color.text_paleGrey));
            if(i==-1){
                title_textView.setText("表別");
                title2_textView.setText("表號");
                content_textView.setText("抄錄指數");
                title_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                content_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                // Only the first and third header cells are set to 12sp; title2_textView keeps its
                // layout size.
                title_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                content_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }else {
                Map<String, Object> indexItem = indexList.get(i);
                title_textView.setText(indexItem.get("meter").toString());
                title2_textView.setText(indexItem.get("meterNo").toString());
                // meter and meterNo must be present in each item, or toString() throws
                // NullPointerException. meterNum goes through bindNumText.
                MediaDialogUtil.bindNumText(indexItem, "meterNum", content_textView);
            }
            // For subType "A1" the meter-number column is hidden in every row, the header
            // included.
            if("A1".equals(bundle.getString("subType"))) {
                //自動抄表
                title2_textView.setVisibility(View.GONE);
            }
            item_layout.addView(convertView);
        }
        LinearLayout close_btn = (LinearLayout) layout_trial_index_dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_trial_index_dialog.dismiss();
            }
        });
        layout_trial_index_dialog.show();
    }

    /**
     * needPayCert equal to "Y" selects a two-note dialog about payment receipts and debit
     * cancellation. Any other value shows only the debit warning. In both cases OK leads to doPay.
     */
    public void showPayAlert() {
        if(MediaDialogUtil.isValueEqual(data, "needPayCert", "Y")) {
            String noteMsg1 = "信用卡、行動支付繳費完成可立即下載繳費憑證，條碼繳費於3個工作日後至我的案件，點選該案件後，便可下載繳費憑證。";
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
            SpannableStringBuilder builder = MediaDialogUtil.toSpannableBuilder(noteMsg1);
            // noteMsg1 is 55 characters, so the numbered OrderSpan covers the whole note, and the
            // red span covers indices 13 to 20. A shorter text would make these fixed end indices
            // throw IndexOutOfBoundsException.
            builder.setSpan(new OrderSpan(1, ImageTool.dip2px(this,10)), 0, 55, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(redSpan, 13, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString noteMsgSpan1 = new SpannableString ( builder);

            SpannableStringBuilder builder2 = new SpannableStringBuilder();
            builder2.append("提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理。");
            // The second note is 72 characters, so OrderSpan 2 covers all of it as well.
            builder2.setSpan(new OrderSpan(2, ImageTool.dip2px(this,10)), 0, 72, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            alertDialog.setCancelable(false);  //設置點擊窗口外無法關閉
            alertDialog.show();
            LayoutInflater inflater = this.getLayoutInflater();
            View alert = inflater.inflate(R.layout.layout_payment_trial_note_dialog, null);
            TextView note1_textView = (TextView) MediaDialogUtil.findViewIn(alertDialog, alert, R.id.note1_textView);
            TextView note2_textView = (TextView) alert.findViewById(R.id.note2_textView);

            note1_textView.setText(noteMsgSpan1);

            // builder2 and note2_textView are handed to ApplyFormHelper.buildNoteOkButton, and the
            // view it returns is used as the OK button.
            LinearLayout ok_btn = (LinearLayout) ApplyFormHelper.buildNoteOkButton(builder2, note2_textView, alert, R.id.ok_btn);

            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    //支付綁定
                    doPay();
                }
            });

        } else {


            // This text has no final full stop, unlike builder2's, and carries only a red span, no
            // OrderSpan.
            String warnMsg = "提醒您！如電費有代繳者，請逕向金融單位取消代繳，以避免電費持續扣款，如屬存款帳戶扣款者，可於【APP首頁右側快捷圓盤/申辦/取消代繳帳號】辦理";
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
            SpannableStringBuilder builder = MediaDialogUtil.toSpannableBuilder(warnMsg);
            builder.setSpan(redSpan, 13, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString spannableString = new SpannableString ( builder);

            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            alertDialog.setCancelable(false);  //設置點擊窗口外無法關閉
            alertDialog.show();
            LayoutInflater inflater = this.getLayoutInflater();
            View alert = inflater.inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView) MediaDialogUtil.findViewIn(alertDialog, alert, R.id.msg_textView);
            msg_textView.setText(spannableString);
            LinearLayout ok_btn = (LinearLayout) alert.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    //支付綁定
                    doPay();
                }
            });
        }


    }


    /**
     * Repackages the trial data under the key names the payment screen uses. Numeric fields must
     * parse as doubles, or NumberFormatException is thrown before navigation.
     */
    public void doPay() {
        HashMap<String,Object> dataMap = new HashMap();
        HashMap<String,Object> paymentInfo;

        // Double.valueOf then intValue truncates toward zero, so "1234.6" becomes 1234. Decimal
        // strings are accepted, but the fraction is dropped.
        int totalAmount = Double.valueOf(data.get("totalAmount").toString()).intValue();
        int unpaidFee = Double.valueOf(data.get("unpaidFee").toString()).intValue();
        int amount = Double.valueOf(data.get("amount").toString()).intValue();


        ApplyFormHelper.copyValue(data,"customAddr", dataMap,"address");
        ApplyFormHelper.copyValue(data,"customNo", dataMap,"custNo");
        // Removes every "/" from the apply date, so a yyyy/MM/dd value becomes yyyyMMdd.
        dataMap.put("fmDt",data.get("applyDate").toString().replaceAll("/", ""));
        dataMap.put("apitName",data.get("applyItemName").toString());
        // waitAmt comes from totalAmount, movingHouseAmt from amount and billAmt from unpaidFee,
        // all as truncated ints.
        dataMap.put("waitAmt",totalAmount);
        ApplyFormHelper.copyValue(data,"customName", dataMap,"custName");
        ApplyFormHelper.copyValue(data,"status", dataMap,"stepStatus");
        ApplyFormHelper.copyValue(data,"applNo", dataMap,"applNo");
        ApplyFormHelper.copyValue(data,"needPayCert", dataMap,"needPayCert");
        // customName is copied twice, under "custName" and under "customName", so both keys reach
        // the payment screen.
        ApplyFormHelper.copyValue(data,"customName", dataMap,"customName");
        ApplyFormHelper.copyValue(data,"phoneNo", dataMap,"phoneNo");
        ApplyFormHelper.copyValue(data,"nextReadingDate", dataMap,"nextReadingDate");
        dataMap.put("movingHouse",true);
        dataMap.put("movingHouseAmt",amount);
        dataMap.put("billAmt",unpaidFee);
        ApplyFormHelper.copyValue(data,"employerId", dataMap,"employerId");



        paymentInfo = (HashMap<String, Object>)data.get("paymentInfo");
        dataMap.toString();


        Intent itn = new Intent(this, PaymentMethodV2Activity.class)
                .putExtra("overAgentDueDate", data.containsKey("overAgentDueDate") ? (Boolean)data.get("overAgentDueDate") : false)
                .putExtra("type", "trial")
                .putExtra("paymentInfo", paymentInfo)
                .putExtra("dataMap", dataMap);
        startActivity(itn);
    }


}
