/*
 * Shows a preview home screen for users who are not logged in. It hosts a main-page fragment and
 * routes taps from the bottom bar and the menu. onCreate clears a stored customer number, wires
 * the views through setupViews and logs an analytics event. Most taps open a blocking dialog that
 * can send the user to the login screen, which also closes this activity. The "more" and
 * circle-menu buttons open their screens directly, and the circle menu also passes a "preview"
 * type extra.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.Objects;

import unnamed.MainPageFragment;

public class MainPreViewV3Activity extends BaseActivity implements View.OnClickListener
{
    public Bundle extras;
    public GlobalVariable globalVariable;
    public Dialog loadingDialog;

    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    public Fragment homeFragment;

    public LinearLayout
            infoButton,
            caseButton,
            memberButton,
            moreButton;

    public ImageView msgButton;

    public ImageButton circleMenuButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nonlogin_v3);
        extras = getIntent().getExtras();

        // The application object is cast to GlobalVariable, so the cast throws unless the app runs
        // with that Application class; every helper call below goes through this instance.
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this,loadingDialog);

        //清除舊資訊
        globalVariable.removePreference("customNo", this);

        setupViews();

        //Analytics 自定義事件
        globalVariable.logFunctionEvent(this, "", "登入", "登入-功能預覽");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupViews() {
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        caseButton = findViewById(R.id.case_btn);
        caseButton.setOnClickListener(this);

        memberButton = findViewById(R.id.member_btn);
        memberButton.setOnClickListener(this);

        moreButton = findViewById(R.id.more_btn);
        moreButton.setOnClickListener(this);

        msgButton = findViewById(R.id.msg_btn);
        msgButton.setOnClickListener(this);

        circleMenuButton = findViewById(R.id.circle_menu_btn);
        circleMenuButton.setOnClickListener(this);

        // The container is checked first because the FragmentManager restores its fragments after
        // a configuration change, so a new one is added only when the slot is empty and a second
        // copy is never stacked.
        homeFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        Objects.toString(homeFragment);

        if (homeFragment == null)
        {
            MainPageFragment fragment = new MainPageFragment();
            // The transaction is committed only in this branch; when a fragment is already
            // present, the transaction begun above is simply left unused.
            fragmentTransaction.replace(R.id.fragment_container, fragment, "homePreV3Fragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds the prompt shared by every locked button; being non-cancelable, back presses and
     * outside taps do nothing, so the user must choose OK or Close.
     */
    private void showLoginRequiredDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();
        View promptsView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3,null);
        // The custom layout is set on the window after show(), so it replaces the content the
        // dialog builds when first shown; requireNonNull makes a missing window fail at this
        // point.
        Objects.requireNonNull(dialog.getWindow()).setContentView(promptsView);

        TextView msgTxv = promptsView.findViewById(R.id.msg_textView);
        msgTxv.setText("此功能需登入才能使用");

        LinearLayout
                okBtn = promptsView.findViewById(R.id.ok_btn),
                closeBtn = promptsView.findViewById(R.id.close_btn);

        TextView
                okTxv = promptsView.findViewById(R.id.ok_textView),
                closeTxv = promptsView.findViewById(R.id.close_textView);


        okTxv.setText(getResources().getString(R.string.dialog_btn_ok));
        closeTxv.setText(getResources().getString(R.string.dialog_btn_cancel));
        closeBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // CLEAR_TOP with SINGLE_TOP reuses a LoginV3Activity already in the task and drops
                // what sits above it instead of stacking another login screen; finish() then
                // removes this preview so back does not return to it.
                Intent toLoginIntent = new Intent(MainPreViewV3Activity.this, LoginV3Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP). addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(toLoginIntent);

                finish();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The flag is NO rather than NO_HIDE_DESCENDANTS, so accessibility services skip only the
        // window's root view while the message and buttons inside stay reachable.
        Objects.requireNonNull(dialog.getWindow()).getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onClick(View view)
    {
        homeFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Info, case, member and message all lead to the same login prompt; only "more" and the
        // circle menu open screens while logged out.
        switch (view.getId())
        {
            case R.id.info_btn:
                showLoginRequiredDialog();
                break;
            case R.id.case_btn:
                showLoginRequiredDialog();
                break;
            case R.id.member_btn:
                showLoginRequiredDialog();
                break;
            case R.id.more_btn:
                startActivity(new Intent(this, MoreV3Activity.class));
                break;
            case R.id.msg_btn:
                showLoginRequiredDialog();
                break;
            case R.id.circle_menu_btn:
                startActivity(new Intent(this, MainMenuV3Activity.class).putExtra("type", "preview"));
                break;
        }
    }


}
