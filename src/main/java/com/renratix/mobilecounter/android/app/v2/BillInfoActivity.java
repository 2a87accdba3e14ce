/*
 * Hosts the bill screens: it loads BillInfoLatestFragment into the fragment container on creation
 * and handles the bottom navigation buttons. declare wires the four buttons and then calls
 * toLatestBill, which passes the intent's "customNo" on to the fragment. The home button closes
 * the activities registered in globalVariable.mainActivities, and the other buttons open their own
 * activities on top.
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
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class BillInfoActivity extends BasicActivity implements View.OnClickListener {

    private static final String TAG = BillInfoActivity.class.getSimpleName();
    public FragmentManager manager;
    public FragmentTransaction transaction;
    public Fragment currentFragment;

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public LinearLayout home_btn;
    public LinearLayout case_btn;
    public LinearLayout member_btn;
    public LinearLayout more_btn;

    public Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_info);
        // Extras may be null; toLatestBill checks for that before reading customNo.
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume records this activity as the current context and adds it to the list that
        // finishMainActivities closes.
        globalVariable.activityContext = this;
        globalVariable.mainActivities.add(this);
    }

    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        home_btn = findViewById(R.id.home_btn);
        home_btn.setOnClickListener(BillInfoActivity.this);
        case_btn = findViewById(R.id.case_btn);
        case_btn.setOnClickListener(BillInfoActivity.this);
        member_btn = findViewById(R.id.member_btn);
        member_btn.setOnClickListener(BillInfoActivity.this);
        more_btn = findViewById(R.id.more_btn);
        more_btn.setOnClickListener(BillInfoActivity.this);

        toLatestBill();
    }

    public void toLatestBill() {
        BillInfoLatestFragment billInfoLatestFragment = new BillInfoLatestFragment();

        // Arguments are set only when an account number was passed; otherwise the fragment gets
        // none.
        if (bundle != null && bundle.getString("customNo") != null) {
            Bundle b = new Bundle();
            b.putString("customNo", bundle.getString("customNo"));
            billInfoLatestFragment.setArguments(b);
        }

        int frameId = R.id.fragment_container;
        final String FRAGMENT_TAG = "billInfoLatestFragment";
        currentFragment = getFragmentManager().findFragmentById(frameId);

        manager = getFragmentManager();

        transaction = manager.beginTransaction();
        // replace removes whatever fragment is in the container, so calling this again never
        // stacks two fragments.
        transaction.replace(R.id.fragment_container, billInfoLatestFragment, FRAGMENT_TAG);

        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        switch (view.getId()) {
            case R.id.case_btn:
                intent = new Intent(this, CaseV2Activity.class);
                startActivity(intent);
                break;
            case R.id.home_btn:
                // Closes the registered activities and then this one, which returns the user to
                // whatever lies below them.
                globalVariable.finishMainActivities();
                finish();
                break;
            case R.id.member_btn:
                intent = new Intent(this, MemberSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.more_btn:
                intent = new Intent(this, MoreActivity.class);
                startActivity(intent);
                break;
        }
    }

}
