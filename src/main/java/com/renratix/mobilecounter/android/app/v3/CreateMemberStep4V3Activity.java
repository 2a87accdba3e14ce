/*
 * Shows the screen after registration, where the add button opens LoginV3Activity and the ebpps
 * button opens CreateMemberStep5V3Activity. Both carry the userID extra from step 3 with clear-top
 * and single-top flags, and this activity finishes after either one. onResume records this
 * activity in globalVariable.activityContext.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

public class CreateMemberStep4V3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    /**
     * Dialog
     */
    public Dialog loadingDialog;

    /**
     * 自定義類別
     */
    public GlobalVariable globalVariable;

    /**
     * UI
     */
    public FrameLayout addButton, ebppsButton;

    public ImageView back_btn;

    public Bundle extras;
    /**
     * Set when the ebpps button is tapped, just before this activity finishes.
     */
    public boolean ebppsClicked = false;

    /**
     * Must run after setContentView; extras read here is dereferenced in onClick without a null
     * check, so this screen relies on being started with a bundle such as the one step 3 sends.
     */
    private void initViews() {
        //收起鍵盤
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //取得上一頁資料
        extras = getIntent().getExtras();

        //取得項目
        globalVariable = (GlobalVariable) getApplicationContext();
        //初始ProgressDialog
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        //物件
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        ebppsButton = findViewById(R.id.ebpps_btn);
        ebppsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // CLEAR_TOP with SINGLE_TOP brings an existing LoginV3Activity in the task to the
            // front, removing activities above it, instead of stacking a new copy.
            case R.id.add_btn:
                //跳轉至登入頁
                startActivity(new Intent(CreateMemberStep4V3Activity.this, LoginV3Activity.class).
                        putExtra("userID", extras.getString("userID")).
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;

            // The same userID extra goes on to step 5, which needs it for its verification
            // request.
            case R.id.ebpps_btn:
                ebppsClicked = true;
                //跳轉至step5
                startActivity(new Intent(CreateMemberStep4V3Activity.this, CreateMemberStep5V3Activity.class).
                        putExtra("userID", extras.getString("userID")).
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_member_v2_step4_v3);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        globalVariable.activityContext = this;
    }

    /**
     * Returns false so hiding the keyboard never consumes the touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;
            case R.id.input_layout:
                globalVariable.hideKeyboard(view);
                break;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
