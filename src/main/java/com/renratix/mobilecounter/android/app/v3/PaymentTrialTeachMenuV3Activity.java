/*
 * Shows a menu of three meter-reading guides. Each guide button opens
 * PaymentTrialTeachMeterV3Activity with type 1, 2 or 3, and the back button closes the menu.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

public class PaymentTrialTeachMenuV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    public GlobalVariable app;
    public Dialog progressDialog;
    public ImageView backBtn;
    public LinearLayout teachBtn1, teachBtn2, teachBtn3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_trial_teach_menu_v3);
       this.initViews();
    }

    @Override
    public void onResume() {
       super.onResume();
       // Sets this screen as the app's current activity context after every resume.
       app.activityContext = this;
    }

    private void initViews(){
        app = (GlobalVariable) this.getApplicationContext();
        progressDialog = app.createProgressDialog(PaymentTrialTeachMenuV3Activity.this, progressDialog);
        backBtn = (ImageView)this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        teachBtn1 = (LinearLayout)this.findViewById(R.id.teach_btn1);
        teachBtn1.setOnClickListener(this);

        teachBtn2 = (LinearLayout)this.findViewById(R.id.teach_btn2);
        teachBtn2.setOnClickListener(this);

        teachBtn3 = (LinearLayout)this.findViewById(R.id.teach_btn3);
        teachBtn3.setOnClickListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
       int id = v.getId();
       switch (id) {
           case R.id.root_layout:
               app.hideKeyboard(v);
               break;
       }
       return false;
    }

    @Override
    public void onClick(View v) {
       int id = v.getId();
       switch (id) {
           case R.id.back_btn:
               finish();
               break;
           // The type number picks which meter guide the next screen shows.
           case R.id.teach_btn1:
        	   startActivity(new Intent(this, PaymentTrialTeachMeterV3Activity.class).putExtra("type", 1));
        	   break;
           case R.id.teach_btn2:
        	   startActivity(new Intent(this, PaymentTrialTeachMeterV3Activity.class).putExtra("type", 2));
        	   break;
           case R.id.teach_btn3:
        	   startActivity(new Intent(this, PaymentTrialTeachMeterV3Activity.class).putExtra("type", 3));
        	   break;

       }
    }
}
