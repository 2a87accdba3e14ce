/*
 * Registration-complete screen, opened by step 3 on success; it only routes onward. Both forward
 * buttons pass the userID extra and launch their target with CLEAR_TOP and SINGLE_TOP, then finish
 * this screen. One goes to the step-5 account-linking form and the other to the login screen. Back
 * only finishes.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class CreateMemberStep4Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    public LinearLayout root_layout;
    public LinearLayout input_layout;
    public ImageView back_btn;

    public FrameLayout add_btn, ebpps_btn;

    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    /**
     * Set to true just before leaving for step 5. It starts false for each new instance.
     */
    public boolean isToEbpps = false;
    private static final String TAG = CreateMemberStep4Activity.class.getSimpleName();
    /**
     * Extras from step 3, which supplies userID. Both forward buttons read it without a null
     * check.
     */
    public Bundle bundle;

    private void declare() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        // The existing null field is passed in and the returned dialog is stored.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);//Dialog init

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        add_btn = findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
        ebpps_btn = findViewById(R.id.ebpps_btn);
        ebpps_btn.setOnClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_member_v2_step4);
        //hide上方狀態、電池、資訊,螢幕則是全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs after setContentView, because the button lookups need the inflated layout.
        declare();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 點到外層版面時收起鍵盤
        switch (v.getId()) {
            case R.id.root_layout:
            case R.id.input_layout:
                // Hides the keyboard only for touches on the two outer layouts. The default branch
                // does nothing for other views.
                globalVariable.hideKeyboard(v);
            default:
                break;
        }
        // false keeps the touch unconsumed, so the view's normal handling continues.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.ebpps_btn :
                isToEbpps = true;
                // With CLEAR_TOP and SINGLE_TOP, if step 5 is already in the back stack, the
                // screens above it are removed and the existing instance receives the intent
                // instead of a new one being created.
                startActivity(new Intent(CreateMemberStep4Activity.this, CreateMemberStep5Activity.class)
                        .putExtra("userID", bundle.getString("userID"))
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                );
                // Finishing here means Back from step 5 does not return to this completion screen.
                finish();
                break;

            case R.id.add_btn:
                // Same flags as the step-5 branch. An existing login screen in the stack is reused
                // with the new userID extra rather than a duplicate being stacked.
                startActivity(new Intent(CreateMemberStep4Activity.this, LoginV2Activity.class)
                        .putExtra("userID", bundle.getString("userID"))
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                );
                finish();
                break;
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume so the shared context points at whichever screen is in front.
        globalVariable.activityContext = this;//將該Activity的Context傳遞給globalValue
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
