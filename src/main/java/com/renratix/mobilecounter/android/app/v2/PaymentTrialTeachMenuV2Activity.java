/*
 * Menu screen offering three meter-reading tutorials. Each teach button opens
 * PaymentTrialTeachMeterV2Activity with an int "type" extra of 1, 2 or 3, and the back button
 * finishes the screen. declare wires the click listeners, and onResume records this activity as
 * globalVariable.activityContext.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class PaymentTrialTeachMenuV2Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener {
    public GlobalVariable globalVariable;

    private static final String TAG = PaymentTrialTeachMenuV2Activity.class.getSimpleName();
    public ImageView back_btn;

    public LinearLayout root_layout;

    public LinearLayout teach_btn1,teach_btn2,teach_btn3;

    public Dialog progress_dialog;

    private void declare(){
        globalVariable = (GlobalVariable) getApplicationContext();

        progress_dialog = globalVariable.createProgressDialog(PaymentTrialTeachMenuV2Activity.this, progress_dialog);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        teach_btn1 = (LinearLayout) findViewById(R.id.teach_btn1);
        teach_btn1.setOnClickListener(this);
        teach_btn2 = (LinearLayout) findViewById(R.id.teach_btn2);
        teach_btn2.setOnClickListener(this);
        teach_btn3 = (LinearLayout) findViewById(R.id.teach_btn3);
        teach_btn3.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_trial_teach_menu_v2);

        // declare must follow setContentView, since its findViewById calls look up views in that
        // layout.
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set after super.onResume on every resume, so it points to this screen whenever it
        // returns to the foreground.
        globalVariable.activityContext = PaymentTrialTeachMenuV2Activity.this;
    }

    /**
     * Touching root_layout hides the keyboard; returning false leaves the event unconsumed, so the
     * touched view still handles it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * The three teach cases differ only in the "type" value, which the tutorial screen receives as
     * an int extra.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_btn:

                finish();

                break;

            case R.id.teach_btn1:

                intent = new Intent(this,PaymentTrialTeachMeterV2Activity.class);
                intent.putExtra("type",1);
                startActivity(intent);

                break;
            case R.id.teach_btn2:

                intent = new Intent(PaymentTrialTeachMenuV2Activity.this,PaymentTrialTeachMeterV2Activity.class);
                intent.putExtra("type",2);
                startActivity(intent);

                break;
            case R.id.teach_btn3:

                intent = new Intent(PaymentTrialTeachMenuV2Activity.this,PaymentTrialTeachMeterV2Activity.class);
                intent.putExtra("type",3);
                startActivity(intent);

                break;

            default:
                break;
        }
    }
}
