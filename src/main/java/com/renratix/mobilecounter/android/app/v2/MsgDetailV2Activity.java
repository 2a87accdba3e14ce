/*
 * Shows one pushed message from the launching intent's extras: its title, push date, content, an
 * optional image loaded with Glide, and a payment button that appears only when payFlag is "1".
 * declare() does all the setup from onCreate. Depending on src, it either asks the user to confirm
 * restoration on the spot ("oms_802" with showCheck "Y") or calls the blackout getCase service
 * ("oms" with apply "true"). That service's answer may open a dialog whose choice is posted
 * through updateCheck. Both requests share progress_dialog, the stored access token and the
 * applyNo extra, and they dismiss the dialog on success, failure and login timeout.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * onClick dispatches by view id for the two views registered in declare(): back_btn and
 * payment_btn.
 */
public class MsgDetailV2Activity extends AppCompatActivity implements View.OnClickListener  {

    public static final int defaultValue = 0;
    private static final String TAG = MsgDetailV2Activity.class.getSimpleName();


    public TextView title_textView,title1_textView,title2_textView,title3_textView;


    public ImageView back_btn;


    public LinearLayout payment_btn;


    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;

    /**
     * src and apply stay null unless the extras carry those keys. Every check against them puts
     * the literal first, so a null value matches no branch.
     */
    public String src;
    public String apply;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so this order cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_msg_detail_v2);
        // declare() has to follow setContentView because it calls findViewById. It has to precede
        // logFunctionEvent because declare() is what assigns globalVariable.
        declare();
        this.globalVariable.logFunctionEvent(this, "Y", "個人訊息","個人訊息-訊息內容");


    }
    private void declare() {

        // The activity must be started with extras, because bundle is dereferenced below without a
        // null check.
        bundle = this.getIntent().getExtras();

        // The application object is cast directly, so the app's Application class must be
        // GlobalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);

        title_textView = (TextView)findViewById(R.id.title_textView);

        title1_textView = (TextView)findViewById(R.id.title1_textView);
        title1_textView.setText(bundle.getString("title"));

        title2_textView = (TextView)findViewById(R.id.title2_textView);
        title2_textView.setText(bundle.getString("pushDate"));

        title3_textView = (TextView)findViewById(R.id.title3_textView);
        title3_textView.setText(bundle.getString("pushContent"));

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        payment_btn = (LinearLayout)findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);

        // A missing payFlag gives null, which takes the GONE branch.
        if("1".equals(bundle.getString("payFlag"))){
            payment_btn.setVisibility(View.VISIBLE);
        }else {
            payment_btn.setVisibility(View.GONE);
        }

        if(bundle.containsKey("src")) {
            src = bundle.getString("src");

            bundle.getString("src");
        }

        if(bundle.containsKey("apply")) {
            apply = bundle.getString("apply");

            bundle.getString("apply");
        }

        // This branch and the oms_802 branch cannot both run, since src cannot equal both values.
        if("oms".equals(src) && "true".equals(apply)){
            getBlackoutCase();
        }

        if("oms_802".equals(src) && "Y".equals(bundle.getString("showCheck"))){
            // The dialog is not cancelable, so the user must press one of its two buttons. The ok
            // button opens ApplyBlackoutTab1Activity and the close button only dismisses.
            final AlertDialog d = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            d.setCancelable(false);
            d.show();



            View v = this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);


            TextView msg = (TextView) ScreenSnippets.setDialogContentThenFind(d, v, R.id.msg_textView);
            msg.setText("是否確實復電");
            View ok_btn = (LinearLayout)v.findViewById(R.id.ok_btn);
            View close_btn = (LinearLayout)v.findViewById(R.id.close_btn);
            TextView textView = (TextView)v.findViewById(R.id.close_textView);
            TextView ok_textView = (TextView)v.findViewById(R.id.ok_textView);
            ok_textView.setText("我要報修");
            textView.setText("已復電");
            close_btn.setVisibility(View.VISIBLE);

            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    d.dismiss();
                    startActivity(new Intent(MsgDetailV2Activity.this, ApplyBlackoutTab1Activity.class));

                }
            });

            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    d.dismiss();
                }
            });


        }



        // The image extra is optional. When it is null or empty, Glide is skipped and image_view
        // keeps its layout state.
        String image = bundle.getString("image");

        if(image!=null  && !("".equals(image))){

            ImageView imageView =(ImageView)findViewById(R.id.image_view);
            RequestBuilder builder = Glide.with(this).load(image);
            // A null placeholder means nothing is drawn in the view while the image loads.
            builder = (RequestBuilder) builder.placeholder((Drawable) null);
            builder.into(imageView);

        }



    }

    /**
     * Posts the encrypted mmMyKey preference as phoneNo, the Android id and the applyNo extra to
     * applyCase/blackout/getCase. Note that the extra key applyNo is sent under the name applNo.
     */
    private void getBlackoutCase(){


        HashMap params= ScreenSnippets.showThenNewParams(progress_dialog);


        params.put("phoneNo",this.globalVariable.getEncryptedPreference("mmMyKey",this,true));
        params.put("deviceId",this.globalVariable.getAndroidId());
        params.put("applNo", bundle.getString("applyNo"));

        RequestTask requestTask =new RequestTask();
        requestTask.execute("POST", "applyCase/blackout/getCase", globalVariable.getStringPreference("access_token",this),params, getApplicationContext(), new RequestTaskHandler(){
            @Override
            public void onPostExecute(Map<String, Object> ret) {

                try {

                    Integer code = (Integer) ret.get("code");
                    // The Integer is unboxed here, so a response without code throws a
                    // NullPointerException, which the catch below reports as a generic error.
                    if (code == 1) {

                        HashMap<String, Object> data = (HashMap<String, Object>) ret.get("data");
                        // A data map without showCheckDialog throws on toString and likewise ends
                        // in the catch.
                        String showCheckDialog = data.get("showCheckDialog").toString();
                        if ("Y".equals(showCheckDialog)) {

                            final AlertDialog d = new AlertDialog.Builder(MsgDetailV2Activity.this, R.style.errorDialog_v2).create();
                            d.setCancelable(false);
                            // The dialog is shown before its window content is replaced.
                            // AlertDialog builds its own content during show(), which would
                            // overwrite a layout set earlier.
                            d.show();
                            View v = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                            d.getWindow().setContentView(v);


                            TextView msg = (TextView) v.findViewById(R.id.msg_textView);
                            msg.setText("是否確實復電");
                            View ok_btn = (LinearLayout) v.findViewById(R.id.ok_btn);
                            View close_btn = (LinearLayout) v.findViewById(R.id.close_btn);
                            TextView textView = (TextView) v.findViewById(R.id.close_textView);
                            TextView ok_textView = (TextView) v.findViewById(R.id.ok_textView);
                            // In this dialog the ok button confirms restoration and sends "N", and
                            // the close button asks for a new report and sends "Y". The labels are
                            // reversed from the oms_802 dialog.
                            ok_textView.setText("已復電");
                            textView.setText("再次通報");
                            close_btn.setVisibility(View.VISIBLE);

                            ok_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    d.dismiss();
                                    updateCheck("N");

                                }
                            });

                            close_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    d.dismiss();
                                    updateCheck("Y");

                                }
                            });
                        }

                    } else {
                        MsgDetailV2Activity.this.globalVariable.showSimpleErrorDialog(MsgDetailV2Activity.this, ret.get("message").toString());
                    }
                } catch (Exception e) { //如果出錯

                    Log.getStackTraceString(e);
                    MsgDetailV2Activity.this.globalVariable.showSimpleErrorDialog(MsgDetailV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));

                }
                // The dismiss sits after the try/catch and the catch does not rethrow, so the
                // progress dialog closes on both success and error.
                MsgDetailV2Activity.this.progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> ret) {

                // On login timeout only the progress dialog is closed. Any further handling is
                // left to the request machinery.
                MsgDetailV2Activity.this.progress_dialog.dismiss();

            }

        });


    }

    /**
     * renewApply "Y" requests a new repair report and "N" confirms that power is back, using the
     * same identity fields as getBlackoutCase. Only the "Y" case reads a result: the first element
     * of the data list must hold applNo, which is shown to the user. An empty list throws in
     * get(0) and ends in the catch.
     */
    private void updateCheck(String renewApply){


        HashMap params=new HashMap();

        params.put("phoneNo",this.globalVariable.getEncryptedPreference("mmMyKey",this,true));
        params.put("deviceId",this.globalVariable.getAndroidId());
        params.put("applNo", bundle.getString("applyNo"));
        params.put("renewApply", renewApply);

        RequestTask requestTask = ScreenSnippets.showThenNewRequest(progress_dialog);
        requestTask.execute("POST", "applyCase/blackout/updateCheck", globalVariable.getStringPreference("access_token",this),params, getApplicationContext(), new RequestTaskHandler(){
            @Override
            public void onPostExecute(Map<String, Object> ret) {

                try {

                    Integer code = (Integer) ret.get("code");
                    if (code == 1) {

                        if("Y".equals(renewApply)){
                            ArrayList<Map> data = (ArrayList<Map>)ret.get("data");
                            Map<String, Object> dataObj = (Map<String, Object>)data.get(0);
                            String applNo = dataObj.get("applNo").toString();

                            MsgDetailV2Activity.this.globalVariable.showSimpleErrorDialog(MsgDetailV2Activity.this, "已為您再次報修，受理號碼為("+applNo+")");
                        }



                    } else {
                        MsgDetailV2Activity.this.globalVariable.showSimpleErrorDialog(MsgDetailV2Activity.this, ret.get("message").toString());
                    }
                } catch (Exception e) { //如果出錯

                    Log.getStackTraceString(e);
                    MsgDetailV2Activity.this.globalVariable.showSimpleErrorDialog(MsgDetailV2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));

                }
                MsgDetailV2Activity.this.progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> ret) {

                MsgDetailV2Activity.this.progress_dialog.dismiss();

            }

        });


    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_btn: {
                finish();
            }
            break;
            case R.id.payment_btn:{
                // The intent is chosen by applyNo. Any value other than "" opens the case view,
                // including null when the key is missing. Exactly "" switches to scan mode with
                // the custNo extra.
                final String applyNo = bundle.getString("applyNo");
                Intent intent =!"".equals(applyNo)?
                        new Intent(this, PaymentV2Activity.class).putExtra("toCase",true).putExtra("applyNo",applyNo):
                        new Intent(this, PaymentV2Activity.class).putExtra("type","scan").putExtra("customNo",bundle.getString("custNo"));

                startActivity(intent);


                // Finishes every activity registered in activityStackX so that back navigation
                // does not return into the message screens. Then the list is cleared so the
                // finished contexts are not kept.
                for(Object context :this.globalVariable.activityStackX){

                    ((Activity)context).finish();

                }
                this.globalVariable.activityStackX.clear();

                // This activity is finished explicitly after the stack loop as well.
                finish();
            }
            break;



        }

    }
    @Override
    public void onResume(){
        super.onResume();
        // Every time this screen returns to the foreground, it registers itself as
        // globalVariable.activityContext.
        globalVariable.activityContext = MsgDetailV2Activity.this;
    }

}
