/*
 * Shows the third step of a bill trial calculation for one of three methods, chosen by the "type"
 * extra: A (meter reading entered, with the fees already computed), B (photo upload) or C (on-site
 * reading appointment). onCreate stores the intent extras in bundle, and declare uses them to fill
 * the customer header, reveal the matching layout and number the method's notes. For type A,
 * setDataA renders the received result and keeps it in paramsA1, whose "data" map sendTpyeA2 later
 * merges into its request. Pressing confirm posts the method's request, and a response with code 1
 * is forwarded with the incoming extras to PaymentTrialStep4Activity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentTrialStep3Activity extends BasicActivity implements View.OnClickListener{

    private static final String TAG = PaymentTrialStep3Activity.class.getSimpleName();

    public GlobalVariable globalVariable;
    public Bundle bundle;

    public ImageView back_btn;
    public LinearLayout layout_trial_step3_a,layout_trial_step3_b,layout_trial_step3_c;
    public LinearLayout confirm_btn;

    public TextView title_textView,customNo_textView,custAddr_textView,custName_textView;

    public Dialog progress_dialog;
    /**
     * Method code taken from the "type" extra in declare; onClick compares it with "A", "B" and
     * "C", and any other value leaves the confirm button doing nothing.
     */
    public String type = "A";
    /**
     * Customer meter record from the "meterInfo" extra. Its "customNo" entry must be present
     * because declare calls toString on it, and the map is passed on to step 4.
     */
    private HashMap<String, Object> meterInfo = new HashMap<String, Object>();

    /**
     * Must run after onCreate has set bundle and the content view, since every lookup here reads
     * from both. arrayRes starts at the type A notes, so an unrecognised type still shows those
     * notes and leaves all three layouts at their XML visibility.
     */
    private void declare(){
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(PaymentTrialStep3Activity.this, progress_dialog);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        layout_trial_step3_a = (LinearLayout) findViewById(R.id.layout_trial_step3_a);
        layout_trial_step3_b = (LinearLayout) findViewById(R.id.layout_trial_step3_b);
        layout_trial_step3_c = (LinearLayout) findViewById(R.id.layout_trial_step3_c);

        type = bundle.getString("type");
        confirm_btn = (LinearLayout) findViewById(R.id.confirm_btn);
        confirm_btn.setOnClickListener(this);

        //meterInfo
        meterInfo = (HashMap<String, Object>) bundle.getSerializable("meterInfo");

        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);

        // The customer number goes through InputValidator.formatBarcode before display, while name
        // and address are handed to ScreenSnippets with their map keys.
        customNo_textView.setText(InputValidator.formatBarcode(meterInfo.get("customNo").toString()));
        android.support.v4.media.ScreenSnippets.setTextFromMap(meterInfo, "customName", custName_textView);
        android.support.v4.media.ScreenSnippets.setTextFromMap(meterInfo, "customAddr", custAddr_textView);
        int arrayRes = R.array.trial_method_A_note;

        if("A".equals(type)){
            HashMap<String,Object> params = (HashMap<String,Object>) bundle.getSerializable("params");

            boolean meter04IsB = (Boolean) meterInfo.get("hasMeter04");
            // Type A arrives with the server result already in the "ret" extra, so its figures are
            // shown at once rather than fetched here.
            setDataA((HashMap<String,Object>) bundle.getSerializable("ret"));

            layout_trial_step3_a.setVisibility(View.VISIBLE);
            layout_trial_step3_b.setVisibility(View.GONE);
            layout_trial_step3_c.setVisibility(View.GONE);
        }else if("B".equals(type)){
            // Type B reads its request map from ExtendedDataHolder under the same key that
            // sendTpyeB later posts, and needs a "readingDate" entry in it.
            HashMap<String, String> param = (HashMap<String, String>) ExtendedDataHolder.getInstance(this).getExtra("TpyeB");

            TextView content_text1 = (TextView) layout_trial_step3_b.findViewById(R.id.content_text1);
            TextView content_text2 = (TextView) layout_trial_step3_b.findViewById(R.id.content_text2);

            content_text1.setText("上傳電表照片");
            content_text2.setText(param.get("readingDate").toString());
            arrayRes = R.array.trial_method_B_note;
            layout_trial_step3_b.setVisibility(View.VISIBLE);
            layout_trial_step3_c.setVisibility(View.GONE);
            layout_trial_step3_a.setVisibility(View.GONE);
        }else if("C".equals(type)){
            HashMap<String,Object> params = (HashMap<String,Object>) bundle.getSerializable("params");

            TextView content_text1 = (TextView) layout_trial_step3_c.findViewById(R.id.content_text1);
            TextView content_text2 = (TextView) layout_trial_step3_c.findViewById(R.id.content_text2);

            // A "reserveReadingTime" of "1" selects the first label and every other value selects
            // the second; the date and the label are joined with one space.
            String reserveReadingTimeStr = (params.get("reserveReadingTime").toString().equals("1")) ? "上午" : "下午";
            content_text1.setText("台電專人抄表");
            content_text2.setText(params.get("reserveReadingDate").toString() + " " + reserveReadingTimeStr);
            arrayRes = R.array.trial_method_C_note;
            layout_trial_step3_c.setVisibility(View.VISIBLE);
            layout_trial_step3_b.setVisibility(View.GONE);
            layout_trial_step3_a.setVisibility(View.GONE);
        }
        setNoteView(arrayRes);
    }

    /**
     * The string at index i goes into the view named "note(i+1)_textView", found by name at run
     * time; a three-entry array fills note1_textView to note3_textView, so the layout must hold
     * one such view per entry.
     */
    private void setNoteView(int arrayRes){
        String[] strs = getResources().getStringArray(arrayRes);
        for(int i=0;i<strs.length;i++){
            Resources resources = getResources();
            int ID = resources.getIdentifier("note" + (i + 1) + "_textView", "id", getPackageName());

            TextView tv = (TextView)findViewById(ID);

            String str = strs[i];
            // OrderSpan gets the 1-based position, so the first note is numbered 1, and the span
            // covers the whole string.
            OrderSpan orderSpan = new OrderSpan(i + 1);
            SpannableString spannableString = new SpannableString(str);
            spannableString.setSpan(orderSpan, 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv.setText(spannableString);
        }
    }

    /**
     * params is a trial result whose "data" entry holds the figures shown here. It is called from
     * declare with the "ret" extra and from sendTpyeA1 with a fresh response, and each call
     * replaces paramsA1 with the given map, which sendTpyeA2 relies on.
     */
    public void setDataA(HashMap<String,Object> params){
        final HashMap<String,Object> params2 = (HashMap<String,Object>) bundle.getSerializable("params");
        final HashMap<String,Object> data = (HashMap<String,Object>) params.get("data");
        View view = findViewById(R.id.layout_trial_step3_a);

        LinearLayout otherIndex_btn = (LinearLayout) view.findViewById(R.id.otherIndex_btn);
        // Each call installs a new listener, and that call's meter list is read only when the
        // button is tapped.
        otherIndex_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Map<String,Object>> meters = (ArrayList<Map<String,Object>>) data.get("meterNumberList");
                showIndex(meters);
            }
        });
        
        TextView title1_textView = (TextView) view.findViewById(R.id.title1_textView);
        TextView content_text1 = (TextView) view.findViewById(R.id.content_text1);
        TextView content_text2 = (TextView) view.findViewById(R.id.content_text2);
        TextView content_text3 = (TextView) view.findViewById(R.id.content_text3);

        // The meter reading comes from the "params" extra, while the reading date and computed kWh
        // come from the result's data map.
        content_text1.setText(params2.get("meter01Num").toString());
        content_text2.setText(data.get("readingDateText").toString());
        content_text3.setText(data.get("calKwh").toString());

        // Only subType "A1" changes the first title; other subtypes keep the layout's text.
        if("A1".equals(bundle.getString("subType"))){
            // 智慧電表 A1
            title1_textView.setText("智慧電表讀表指數");
        }
        TextView period_textView = (TextView) view.findViewById(R.id.period_textView);
        String startDateText = data.get("startDateText").toString();
        String endDateText = data.get("endDateText").toString();
        // The period is start and end text joined by a tilde with no spaces.
        period_textView.setText(startDateText + "~" + endDateText);

        // Cleared before putAll so no key from an earlier result survives into the request that
        // sendTpyeA2 builds.
        paramsA1.clear();
        paramsA1.putAll(params);

        TextView fee1_text = (TextView) findViewById(R.id.fee1_text);
        TextView fee2_text = (TextView) findViewById(R.id.fee2_text);
        TextView fee3_text = (TextView) findViewById(R.id.fee3_text);
        TextView fee31_text = (TextView) findViewById(R.id.fee31_text);
        TextView fee4_text = (TextView) findViewById(R.id.fee4_text);
        TextView fee5_text = (TextView) findViewById(R.id.fee5_text);

        android.support.v4.media.ScreenSnippets.setTextsFromMap(data, "finalFee", fee1_text, "shareFee", fee2_text);
        android.support.v4.media.ScreenSnippets.setTextsFromMap(data, "basFee", fee3_text, "amount", fee31_text);
        android.support.v4.media.ScreenSnippets.setTextsFromMap(data, "unpaidFee", fee4_text, "totalAmount", fee5_text);
        
        // When "overLowestKwhCode" matches "1", a notice dialog opens over the filled screen; the
        // figures stay displayed.
        if(android.support.v4.media.ScreenSnippets.textEquals(data, "overLowestKwhCode", "1")){
            globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, "本結算期間僅依實際使用度數計費，未含底度費用");
        }
    }

    /**
     * Builds a modal table with one header row and then one row per meter map, each of which needs
     * "meter" and "meterNo" entries. Row colours alternate starting from white: the header (i =
     * -1) gives 0 % 2 == 0, so white; the first meter gives 1, so pale grey; the second is white
     * again.
     */
    public void showIndex(ArrayList<Map<String,Object>> meters){
        final Dialog dialog = new Dialog(PaymentTrialStep3Activity.this);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(R.layout.layout_trial_index_dialog);

        LinearLayout item_layout = (LinearLayout) dialog.findViewById(R.id.item_layout);
        // Any rows already in the inflated layout are removed, so only the rows added below
        // appear.
        item_layout.removeAllViews();

        // index -1 is the header row
        for(int i=-1;i<meters.size();i++){
            View v = getLayoutInflater().inflate(R.layout.layout_trial_index_dialog_item, null);
            LinearLayout content_layout = (LinearLayout) v.findViewById(R.id.content_layout);
            TextView title_textView = (TextView) v.findViewById(R.id.title_textView);
            TextView title2_textView = (TextView) v.findViewById(R.id.title2_textView);

            TextView content_textView = (TextView) v.findViewById(R.id.content_textView);
            content_layout.setBackgroundColor(((i + 1) % 2 == 0) ? Color.WHITE : getResources().getColor(R.color.text_paleGrey));

            if(i == -1){
                title_textView.setText("表別");
                title2_textView.setText("表號");
                content_textView.setText("抄錄指數");

                title_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                content_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));

                // Only the first and third header cells are set to 12sp; the second keeps its
                // layout size.
                title_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                content_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }else{
                Map<String,Object> item = meters.get(i);
                title_textView.setText(item.get("meter").toString());
                title2_textView.setText(item.get("meterNo").toString());
                android.support.v4.media.ScreenSnippets.setTextFromMap(item, "meterNum", content_textView);
            }

            // For subType "A1" the meter-number column is hidden in every row, the header
            // included.
            if("A1".equals(bundle.getString("subType"))){
                title2_textView.setVisibility(View.GONE);
            }

            item_layout.addView(v);
        }

        LinearLayout close_btn = (LinearLayout) dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Latest type A result map, filled by setDataA; it starts empty.
     */
    private HashMap<String,Object> paramsA1 = new HashMap<String,Object>();

    /**
     * Posts the "params" extra to "applyCase/trialDataByInput"; on code 1 the response is rendered
     * by setDataA. Any other code hides the confirm button and shows a dialog that cannot be
     * cancelled, and its button triggers back_btn, which finishes the activity.
     */
    private void sendTpyeA1(){
        progress_dialog.show();

        HashMap<String, Object> params = (HashMap<String, Object>) bundle.getSerializable("params");

        RequestTask rt = new RequestTask();
        rt.execute("POST", "applyCase/trialDataByInput", globalVariable.getStringPreference("access_token", PaymentTrialStep3Activity.this), params, getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {

                        // A missing or non-integer "code", or a missing message, falls into the
                        // catch, which shows the generic error title instead.
                        try {

                            int code = (Integer) ret.get("code");
                            if (code == 1) {
                                setDataA((HashMap<String,Object>)ret);
                            } else {
                                // INVISIBLE rather than GONE keeps the button's space in the
                                // layout.
                                confirm_btn.setVisibility(View.INVISIBLE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentTrialStep3Activity.this);
                                builder.setCancelable(false);
                                builder.setMessage(ret.get("message").toString());
                                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        back_btn.performClick();
                                    }
                                });
                                builder.show();
                            }
                        } catch (Exception e) {
                            String stacktrace = Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        // Dismissed after both the success and failure paths, and again in
                        // loginTimeOut, so the dialog shown at the start closes whichever callback
                        // runs.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Unlike the other senders, this never calls progress_dialog.show() directly; ScreenSnippets.showThenNewParams receives
     * the dialog.
     */
    private void sendTpyeA2(){
        // The request combines extras, the device id and the customer name and address from
        // meterInfo. Every entry of paramsA1's "data" is added last and replaces any same-named
        // field set above, so setDataA must have filled paramsA1 first.
        HashMap<String, Object> params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("status",bundle.getString("status"));
        params.put("phoneNo",bundle.getString("phoneNo"));
        params.put("deviceId",globalVariable.getAndroidId());
        params.put("customNo",bundle.getString("customNo"));
        ApplyFormHelper.copyValue(meterInfo,"customName",params,"customName");
        ApplyFormHelper.copyValue(meterInfo,"customAddr",params,"customAddr");
        params.put("applyUserType",bundle.getString("applyUserType"));
        params.put("applyName",bundle.getString("applyName"));
        params.put("applyTel",bundle.getString("applyTel"));
        params.put("applyPhone",bundle.getString("applyPhone"));
        params.put("needPayCert",bundle.getString("needPayCert"));
        params.putAll((HashMap<String,Object>)paramsA1.get("data"));

        RequestTask rt = new RequestTask();
        rt.execute("POST", "applyCase/trialByInput", globalVariable.getStringPreference("access_token", PaymentTrialStep3Activity.this), params, getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {

                        try {
                            // Code 1 moves to step 4 with the response; any other code shows the
                            // server message and keeps this screen, so confirm can be pressed
                            // again.
                            int code = (Integer) ret.get("code");
                            if (code == 1) {
                                toTrialStep4Fragment((HashMap<String,Object>)ret);
                            } else {
                                globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, ret.get("message").toString());
                            }
                        } catch (Exception e) {
                            String stacktrace = Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Posts the ExtendedDataHolder map, the one declare read its reading date from, to
     * "applyCase/trialByImage".
     */
    private void sendTpyeB(){
        progress_dialog.show();
        HashMap<String, Object> params = (HashMap<String, Object>) ExtendedDataHolder.getInstance(PaymentTrialStep3Activity.this)
                .getExtra("TpyeB");

        RequestTask rt = new RequestTask();
        rt.execute("POST", "applyCase/trialByImage", globalVariable.getStringPreference("access_token", PaymentTrialStep3Activity.this), params, getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {

                        try {

                            int code = (Integer) ret.get("code");
                            if (code == 1) {
                                toTrialStep4Fragment((HashMap<String,Object>)ret);
                            } else {
                                globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, ret.get("message").toString());
                            }
                        } catch (Exception e) {
                            String stacktrace = Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Posts the "params" extra unchanged to "applyCase/trialByPerson"; the same map supplied the
     * appointment date and time shown by declare.
     */
    private void sendTpyeC(){
        progress_dialog.show();
        HashMap<String, Object> params = (HashMap<String, Object>) bundle.getSerializable("params");

        RequestTask rt = new RequestTask();
        rt.execute("POST", "applyCase/trialByPerson", globalVariable.getStringPreference("access_token", PaymentTrialStep3Activity.this), params, getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> ret) {

                        try {

                            int code = (Integer) ret.get("code");
                            if (code == 1) {
                                toTrialStep4Fragment((HashMap<String,Object>)ret);
                            } else {
                                globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, ret.get("message").toString());
                            }
                        } catch (Exception e) {
                            String stacktrace = Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(PaymentTrialStep3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }

                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> ret) {
                        progress_dialog.dismiss();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and the fullscreen flag hides the
        // status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_trial_step3);

        // bundle must be set before declare, which reads every extra from it.
        bundle = this.getIntent().getExtras();

        declare();
    }

    @Override
    public void onResume() {
        // The activity adds itself to globalVariable.finishableActivitiesV on every resume, before
        // the superclass call.
        globalVariable.finishableActivitiesV.add(PaymentTrialStep3Activity.this);

        super.onResume();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.back_btn:

                finish();

                break;


            case R.id.confirm_btn:
                // Dispatches on the type read in declare; for type A, confirm always goes to
                // sendTpyeA2.
                if("A".equals(type)){
                    sendTpyeA2();
                }else if("B".equals(type)){
                    sendTpyeB();
                }else if("C".equals(type)){
                    sendTpyeC();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Later puts win here: subType and meterInfo are written first, then putAll copies every
     * incoming extra over them, and finally "ret", "params" and "apiName" are written again. For a
     * type A screen, the incoming "ret" is therefore replaced by the new response.
     */
    public void toTrialStep4Fragment(HashMap<String,Object> ret){
        Bundle bundle2 = new Bundle();
        if(bundle.containsKey("subType")){
            bundle2.putString("subType", bundle.getString("subType"));
        }

        bundle2.putSerializable("meterInfo", meterInfo);

        bundle2.putAll(bundle);
        bundle2.putSerializable("ret",ret);
        bundle2.putSerializable("params",(HashMap<String, Object>) bundle.getSerializable("params"));
        bundle2.putString("apiName", bundle.getString("apiName"));

        Intent intent = new Intent(this,PaymentTrialStep4Activity.class);
        intent.putExtras(bundle2);

        startActivity(intent);
    }
}
