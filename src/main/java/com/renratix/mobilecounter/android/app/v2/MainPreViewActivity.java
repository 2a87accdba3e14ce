/*
 * Shows the preview home screen for visitors who are not logged in, with a fragment container and
 * a row of buttons. onCreate inflates the layout, removes the stored "customNo" preference, wires
 * the buttons through declare() and logs a function event. onClick sends the circle menu and the
 * more button to their own screens. The info, case, member and message buttons all open the
 * login-required dialog from toLogin(). That dialog's confirm button launches LoginV2Activity and
 * closes this screen.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.Objects;

public class MainPreViewActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = MainPreViewActivity.class.getSimpleName();

    public Dialog progress_dialog;

    public LinearLayout root_layout;

    public Button circle_menu_btn;
    public LinearLayout info_btn, more_btn, case_btn, member_btn;

    public TextView title_textView;

    public ImageView back_btn, msg_btn;

    public Bundle bundle;

    public GlobalVariable globalVariable;
    public FragmentTransaction transaction;
    public FragmentManager manager;
    /**
     * Looked up from R.id.fragment_container in declare() and again on every click; null there
     * means no fragment has been placed in the container yet.
     */
    public Fragment currentFragment;

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout; a
     * missing id would make the following setOnClickListener throw.
     */
    private void declare() {
        info_btn = findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        case_btn = findViewById(R.id.case_btn);
        case_btn.setOnClickListener(this);

        member_btn = findViewById(R.id.member_btn);
        member_btn.setOnClickListener(this);

        more_btn = findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);

        msg_btn = findViewById(R.id.msg_btn);
        msg_btn.setOnClickListener(this);

        circle_menu_btn = findViewById(R.id.circle_menu_btn);
        circle_menu_btn.setOnClickListener(this);

        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        manager = getFragmentManager();
        transaction = manager.beginTransaction();

        Objects.toString(currentFragment);

        // A HomePreFragment is added only when the container is empty, so a fragment already
        // restored into the container on recreation does not get a second copy on top of it; the
        // transaction begun above is then left uncommitted.
        if(currentFragment == null) {
            // Create a new Fragment to be placed in the activity layout
            HomePreFragment firstFragment = new HomePreFragment();
            transaction.replace(R.id.fragment_container, firstFragment, "homePreFragment");
            transaction.commit();
        }
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature has to come before setContentView, because Android throws once
        // content has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main_nonlogin);

        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        globalVariable.removePreference("customNo", this);
        declare();

        globalVariable.logFunctionEvent(this,"","登入","登入-功能預覽");

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the prompt telling the user the feature needs login; setCancelable(false) stops back
     * presses and outside taps from dismissing it, so only its two buttons close it.
     */
    private void toLogin() {

        AlertDialog alertDialog = new AlertDialog.Builder(
                this,R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        View layout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog,null);
        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(alertDialog, layout, R.id.msg_textView);
        LinearLayout ok_btn = layout.findViewById(R.id.ok_btn);
        LinearLayout close_btn = layout.findViewById(R.id.close_btn);
        TextView close_textView = layout.findViewById(R.id.close_textView);
        TextView ok_textView = layout.findViewById(R.id.ok_textView);
        msg_textView.setText("此功能需登入才能使用");
        ok_textView.setText(getResources().getString(R.string.dialog_btn_ok));
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
        // The cancel button is made visible explicitly so both choices appear; cancel only
        // dismisses the dialog and leaves the preview in place.
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Bring the login screen to the top, clearing the activities above it
                startActivity(new Intent(MainPreViewActivity.this,LoginV2Activity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                // Finishing the preview means pressing back on the login screen does not return
                // here.
                finish();
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {

        Intent intent = null;

        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        // Four of the six handled ids lead to the same login prompt; only the circle menu and the
        // more button open screens without a login.
        switch (view.getId()) {

            case R.id.circle_menu_btn:
                // MainMenuActivity receives "preview" as its "type" extra, so it can tell it was
                // opened from this screen.
                intent = new Intent(this, MainMenuActivity.class).putExtra("type","preview");
                startActivity(intent);
                break;

            case R.id.info_btn:
                toLogin();
                break;

            case R.id.case_btn:
                toLogin();
                break;

            case R.id.member_btn:
                toLogin();
                break;

            case R.id.more_btn:
                intent = new Intent(this, MoreActivity.class);
                startActivity(intent);
                break;

            case R.id.msg_btn:
                toLogin();
                break;

            default:
                break;

        }
    }
}
