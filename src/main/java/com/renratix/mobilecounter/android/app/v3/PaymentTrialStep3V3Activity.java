/*
 * Shows the third step of a trial fee calculation for apply type A, B or C, taken from the "type"
 * extra, and submits it. setupViews reads the customer details from the meterInfo extra and shows
 * the panel for the chosen type. It fills that panel from the intent extras for A and C, or from
 * the ExtendedDataHolder store for B, then fills the numbered notes. The confirm button POSTs to a
 * different endpoint per type with the stored access token. A reply with code 1 moves on to step 4
 * with the extras passed along; any other code, or an exception while reading the reply, shows an
 * error dialog. apiResult is written only by bindResultA and read only by submitByInput, and both
 * run only for type A.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class PaymentTrialStep3V3Activity
        extends BaseActivity
        implements View.OnClickListener {
    public static final String TAG = PaymentTrialStep3V3Activity.class.getSimpleName();

    public static String getTag()
    {
        return TAG;
    }

    public ImageView backBtn;

    public LinearLayout layoutTrialA, layoutTrialB, layoutTrialC, confirmBtnLayout;
    public TextView custNameText, custAddrText, customNoText;
    public GlobalVariable app;
    public Bundle extras;
    public Dialog progressDialog;
    /**
     * The default A is replaced in setupViews by the "type" extra, which may be null. Every
     * comparison uses "A".equals(applyType), so a null type matches no branch.
     */
    public String applyType = "A";
    /**
     * Replaced in setupViews by the serialized meterInfo extra. Its customName and customAddr are
     * read again by submitByInput, and the map is forwarded to step 4.
     */
    public HashMap meterInfo = new HashMap();
    /**
     * Holds the whole type A result map given to bindResultA. submitByInput merges its "data"
     * entry into the request.
     */
    public HashMap apiResult = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_step3_v3);
        extras = this.getIntent().getExtras();
        setupViews();
    }

    @Override
    public void onResume()
    {
        // Registers this activity with the shared app object on every resume, before the base
        // class runs its own resume.
        app.finishableActivitiesV.add(this);
        super.onResume();
    }

    private void setupViews()
    {
        app = (GlobalVariable) this.getApplicationContext();
        // Creates the progress dialog that each submit method shows and each reply callback
        // dismisses.
        progressDialog = app.createProgressDialog(this, progressDialog);

        //goBack_btn
        backBtn = (ImageView) this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        LinearLayout rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
        app.attachTouchListenerRecursive(rootLayout);

        //3種方式tab,內容
        layoutTrialA = (LinearLayout) this.findViewById(R.id.layout_trial_step3_a);
        layoutTrialB = (LinearLayout) this.findViewById(R.id.layout_trial_step3_b);
        layoutTrialC = (LinearLayout) this.findViewById(R.id.layout_trial_step3_c);

        applyType = this.extras.getString("type");

        //下一步
        this.confirmBtnLayout = (LinearLayout) this.findViewById(R.id.confirm_btn);
        this.confirmBtnLayout.setOnClickListener(this);

        // meterInfo must hold customNo, customName and customAddr, since toString is called on
        // each value below and a missing key throws.
        meterInfo = (HashMap) this.extras.getSerializable("meterInfo");
        this.customNoText = (TextView) this.findViewById(R.id.customNo_textView);
        this.custAddrText = (TextView) this.findViewById(R.id.custAddr_textView);
        this.custNameText = (TextView) this.findViewById(R.id.custName_textView);
        this.customNoText.setText(InputValidator.formatBarcode(meterInfo.get("customNo").toString()));
        this.custNameText.setText(meterInfo.get("customName").toString());
        this.custAddrText.setText(meterInfo.get("customAddr").toString());

        // Type A notes are the fallback. A type other than A, B or C still gets these notes, while
        // all three panels keep the visibility set in the layout file.
        int notesResourceId = R.array.trial_method_A_note;//預設作法A

        if ( "A".equals(applyType) )
        {
            HashMap params = (HashMap) this.extras.getSerializable("params");
            boolean ishasMeter04 = (Boolean)meterInfo.get("hasMeter04");

            // Type A receives the earlier server result in the "ret" extra. bindResultA renders it
            // and keeps it for submitByInput.
            HashMap ret = (HashMap) this.extras.getSerializable("ret");

            bindResultA(ret);
            layoutTrialA.setVisibility(View.VISIBLE);
            layoutTrialB.setVisibility(View.GONE);
            layoutTrialC.setVisibility(View.GONE);

            notesResourceId = R.array.trial_method_A_note;
        }
        else
        if("B".equals(applyType))
        {
            // Type B data comes from the ExtendedDataHolder singleton under key "TpyeB", not from
            // the intent. submitByImage sends that same map as its whole request body.
            ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(PaymentTrialStep3V3Activity.this);
            HashMap params = (HashMap) preferenceStore.getExtra("TpyeB");
            TextView txtContent1 = (TextView) layoutTrialB.findViewById(R.id.content_text1);
            TextView txtContent2 = (TextView) layoutTrialB.findViewById(R.id.content_text2);
            txtContent1.setText("上傳電表照片");
            txtContent2.setText(((String) params.get("readingDate")).toString());
            layoutTrialB.setVisibility(View.VISIBLE);
            layoutTrialC.setVisibility(View.GONE);
            layoutTrialA.setVisibility(View.GONE);

            notesResourceId = R.array.trial_method_B_note;
        }
        else
        if ( "C".equals(applyType) )
        {
            HashMap params = (HashMap) this.extras.getSerializable("params");
            TextView txtContent1 = (TextView)layoutTrialC.findViewById(R.id.content_text1);
            TextView txtContent2 = (TextView)layoutTrialC.findViewById(R.id.content_text2);
            txtContent1.setText("台電專人抄表");
            // A reserved time code of "1" shows as morning (上午) after the date; any other code
            // shows as afternoon (下午), e.g. code "2" gives the date followed by 下午.
            txtContent2.setText(params.get("reserveReadingDate").toString()
                    + " " + ( "1".equals(params.get("reserveReadingTime").toString()) ? "上午" : "下午" ) );
            layoutTrialC.setVisibility(View.VISIBLE);
            layoutTrialB.setVisibility(View.GONE);
            layoutTrialA.setVisibility(View.GONE);

            notesResourceId = R.array.trial_method_C_note;
        }

        //提示內容
        this.setNotes(notesResourceId);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.back_btn:
                this.finish();
                break;

            case R.id.confirm_btn:
                // A type outside A, B and C makes the confirm button do nothing.
                if ("A".equals(applyType))
                {
                    submitByInput();
                }
                else if ("B".equals(applyType))
                {
                    submitByImage();
                }
                else if ("C".equals(applyType))
                {
                    submitByPerson();
                }
                break;
        }
    }

    /**
     * Sends the applicant fields from the extras plus the customer name and address. The type A
     * result's "data" map is merged last, so its keys override any same-named field above.
     * bindResultA must have run first, or apiResult has no "data" entry.
     */
    public final void submitByInput()
    {
        this.progressDialog.show();

        HashMap requestParams = new HashMap();

        requestParams.put("status", this.extras.getString("status"));
        requestParams.put("phoneNo", this.extras.getString("phoneNo"));
        requestParams.put("deviceId", app.getAndroidId());
        requestParams.put("customNo", this.extras.getString("customNo"));
        requestParams.put("customName", meterInfo.get("customName").toString());
        requestParams.put("customAddr", meterInfo.get("customAddr").toString());
        requestParams.put("applyUserType", this.extras.getString("applyUserType"));
        requestParams.put("applyName", this.extras.getString("applyName"));
        requestParams.put("applyTel", this.extras.getString("applyTel"));
        requestParams.put("applyPhone", this.extras.getString("applyPhone"));
        requestParams.put("needPayCert", this.extras.getString("needPayCert"));

        requestParams.putAll((HashMap) apiResult.get("data"));

        new RequestTask().execute("POST", "applyCase/trialByInput",
                app.getStringPreference("access_token", PaymentTrialStep3V3Activity.this), requestParams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    // code is unboxed from the reply map. A reply without code, with a non-Integer
                    // code, or with a failing code but no message throws and falls to the generic
                    // error dialog below.
                    if ((int) response.get("code") != 1)
                    {
                        app.showSimpleErrorDialog(PaymentTrialStep3V3Activity.this, response.get("message").toString());
                    }
                    else
                    {
                        goToStep4((HashMap)response);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    app.showSimpleErrorDialog(PaymentTrialStep3V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Dismissed after both the success path and the error path.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                // A login timeout only hides the progress dialog; nothing else is shown here.
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Posts the map stored under "TpyeB" as it is, without the extras fields that submitByInput
     * adds. Reply handling is the same as in submitByInput.
     */
    public final void submitByImage()
    {
        this.progressDialog.show();
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(PaymentTrialStep3V3Activity.this);
        HashMap requestParams = (HashMap) preferenceStore.getExtra("TpyeB");
        new RequestTask().execute("POST", "applyCase/trialByImage",
                app.getStringPreference("access_token", PaymentTrialStep3V3Activity.this), requestParams, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    if ((int) response.get("code") != 1)
                    {
                        app.showSimpleErrorDialog(PaymentTrialStep3V3Activity.this, response.get("message").toString());
                    }
                    else
                    {
                        goToStep4((HashMap)response);

                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    app.showSimpleErrorDialog(PaymentTrialStep3V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Posts the "params" extra unchanged to the person-reading endpoint. Reply handling is the
     * same as in submitByInput.
     */
    public final void submitByPerson()
    {
        this.progressDialog.show();
        HashMap params = (HashMap) this.extras.getSerializable("params");
        new RequestTask().execute("POST", "applyCase/trialByPerson",
                app.getStringPreference("access_token", PaymentTrialStep3V3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map response) {
                try {
                    if ((int) response.get("code") != 1)
                    {
                        app.showSimpleErrorDialog(PaymentTrialStep3V3Activity.this, response.get("message").toString());
                    }
                    else
                    {
                        goToStep4((HashMap)response);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    app.showSimpleErrorDialog(PaymentTrialStep3V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map response) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Puts the i-th string of the array into the view named note(i+1)_textView, found by resource
     * name, with an OrderSpan numbered i+1. For example, the third string goes to note3_textView
     * with number 3. The layout needs a note view for each array entry, because an unknown name
     * gives id 0 and no view.
     */
    public final void setNotes(int notesId)
    {
        String[] txtNotes = getResources().getStringArray(notesId);
        for (int i = 0; i < txtNotes.length; i++)
        {
            TextView note = (TextView) this.findViewById(this.getResources().getIdentifier("note" + (i + 1) + "_textView", "id", this.getPackageName()));
            String txt = txtNotes[i];
            OrderSpan span = new OrderSpan((i + 1));
            SpannableString ss = new SpannableString(txt);
            ss.setSpan(span, 0, txt.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            note.setText(ss);
        }
    }

    /**
     * Fills the type A panel: meter01Num from the params extra, then the reading date, kWh,
     * billing period and fee amounts from the result's "data" map. It then keeps the whole result
     * in apiResult. Every key read here must be present, as toString is called on each value.
     */
    public void bindResultA(HashMap ret1)
    {
        HashMap params = (HashMap) this.extras.getSerializable("params");
        final HashMap data = (HashMap) ret1.get("data");

        View v = findViewById(R.id.layout_trial_step3_a);
        LinearLayout otherIndexBtn = (LinearLayout)v.findViewById(R.id.otherIndex_btn);
        // The listener holds this result's data map, so the meter list it shows comes from the
        // same result as the panel.
        otherIndexBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList meterList = (ArrayList)data.get("meterNumberList");
                showMeterListDialog(meterList);
            }
        });

        TextView title1_textView = (TextView)v.findViewById(R.id.title1_textView);
        TextView content_text1 = (TextView)v.findViewById(R.id.content_text1);
        TextView content_text2 = (TextView)v.findViewById(R.id.content_text2);
        TextView content_text3 = (TextView)v.findViewById(R.id.content_text3);

        content_text1.setText(params.get("meter01Num").toString());
        content_text2.setText(data.get("readingDateText").toString());
        content_text3.setText(data.get("calKwh").toString());

        // Only subType A1 replaces the first title; for any other subType the layout's title
        // stays.
        if("A1".equals(extras.getString("subType"))){
            title1_textView.setText("智慧電表讀表指數");
        }

        TextView period_textView = (TextView)v.findViewById(R.id.period_textView);
        // The period reads as the start text and end text joined by "~".
        period_textView.setText(data.get("startDateText").toString() + "~" + data.get("endDateText").toString());

        // Cleared before copying, so no key from an earlier result remains.
        apiResult.clear();
        apiResult.putAll(ret1);

        //估算電費金額
        TextView fee1_text = (TextView)findViewById(R.id.fee1_text);
        TextView fee2_text = (TextView)findViewById(R.id.fee2_text);
        TextView fee3_text = (TextView)findViewById(R.id.fee3_text);
        TextView fee31_text = (TextView)findViewById(R.id.fee31_text);
        TextView fee4_text = (TextView)findViewById(R.id.fee4_text);
        TextView fee5_text = (TextView)findViewById(R.id.fee5_text);

        fee1_text.setText(data.get("finalFee").toString());
        fee2_text.setText(data.get("shareFee").toString());
        fee3_text.setText(data.get("basFee").toString());
        fee31_text.setText(data.get("amount").toString());
        fee4_text.setText(data.get("unpaidFee").toString());
        fee5_text.setText(data.get("totalAmount").toString());

        //僅依實際度數計費時提示
        if("1".equals(data.get("overLowestKwhCode").toString())){
            String nofityStr = "本結算期間僅依實際使用度數計費，未含底度費用";
            app.showSimpleErrorDialog(PaymentTrialStep3V3Activity.this, nofityStr);
        }
    }

    /**
     * Builds a dialog with a header row plus one inflated row per meter, then shows it; the close
     * button only dismisses it. Each list item must be a Map with meter, meterNo and meterNum
     * keys.
     */
    public void showMeterListDialog(ArrayList meterList)
    {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(R.layout.layout_trial_index_dialog);

        LinearLayout itemLayout = (LinearLayout) dialog.findViewById(R.id.item_layout);
        itemLayout.removeAllViews();
        // Starting at -1 puts the header row before the data rows, so a list of n meters gives n+1
        // rows.
        for (int i = -1; i < meterList.size(); i++)
        {
            LayoutInflater inflater = getLayoutInflater();
            View view1 = inflater.inflate(R.layout.layout_trial_index_dialog_item,null);

            LinearLayout contentLayout = (LinearLayout)view1.findViewById(R.id.content_layout);
            TextView meter_textView = (TextView)view1.findViewById(R.id.title_textView);
            TextView meterNo_textView = (TextView)view1.findViewById(R.id.title2_textView);
            TextView meterNum_textView = (TextView)view1.findViewById(R.id.content_textView);

            // Row colours alternate on i+1. The header (i=-1) is white, the first meter (i=0) pale
            // grey, the second white, and so on.
            contentLayout.setBackgroundColor((i+1 )%2==0?0xffffffff:getResources().getColor(R.color.text_paleGrey));

            if ( i == -1 )
            {
                meter_textView.setText("表別");
                meterNo_textView.setText("表號");
                meterNum_textView.setText("抄錄指數");

                meter_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                meterNo_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));
                meterNum_textView.setTextColor(getResources().getColor(R.color.text_warmGreyTwo));

                // The header uses grey text, and its first and third columns are also set to 12sp;
                // the middle column keeps its layout size.
                meter_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                meterNum_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            }else{
                Map map1 = (Map)meterList.get(i);

                meter_textView.setText(map1.get("meter").toString());
                meterNo_textView.setText(map1.get("meterNo").toString());
                meterNum_textView.setText(map1.get("meterNum").toString());
            }

            // The meter number column is made visible on every row, the header included.
            meterNo_textView.setVisibility(View.VISIBLE);

            itemLayout.addView(view1);
        }

        LinearLayout closeBtn = (LinearLayout)dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The local extras is the outgoing bundle; this.extras is the incoming one. putAll copies
     * every incoming extra over the subType and meterInfo set just before it. The later puts then
     * set ret to this reply, replacing the ret that type A received, and set params and apiName
     * again.
     */
    public void goToStep4(HashMap result){
        Intent intent = new Intent();
        Bundle extras = new Bundle();

        if(this.extras.containsKey("subType"))
            extras.putString("subType", this.extras.getString("subType"));
        extras.putSerializable("meterInfo",meterInfo);
        extras.putAll(this.extras);
        extras.putSerializable("ret",result);
        extras.putSerializable("params", (HashMap) this.extras.getSerializable("params"));
        extras.putString("apiName", this.extras.getString("apiName"));

        intent.setClass(this, PaymentTrialStep4V3Activity.class);
        intent.putExtras(extras);

        this.startActivity(intent);
    }
}
