/*
 * Hosts the latest-bill fragment in fragment_container and wires the four bottom navigation
 * buttons. Home calls the global finishMainActivities helper and then finishes this screen; the
 * other three start their own screens on top. showLatestFragment, called from initViews during
 * onCreate, forwards the customNo extra as a fragment argument when it is present. onResume
 * records this activity as the global activityContext and adds it to mainActivities.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import unnamed.LatestBillFragment;

/**
 * Bill-info host screen with the bottom navigation bar. Its content is a LatestBillFragment.
 */
public class BillInfoV3Activity extends BaseActivity implements View.OnClickListener {

    public GlobalVariable globalVariable;
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    public Dialog loadingDialog;

    /**
     * Set from findFragmentById in onClick and before each replacement, so it holds whatever
     * occupied fragment_container at that moment.
     */
    public Fragment currentFragment;

    public Bundle intentExtras;

    // UI Objects
    public LinearLayout homeBtn, caseBtn, memberBtn, moreBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_info_v3);
        intentExtras = getIntent().getExtras();

        initViews();

    }

    // Initialization UI Objects
    private void initViews(){
        // Initialization global variable
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        // Bottom footer menu
        homeBtn = (LinearLayout) findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(this);
        caseBtn = (LinearLayout) findViewById(R.id.case_btn);
        caseBtn.setOnClickListener(this);
        memberBtn = (LinearLayout) findViewById(R.id.member_btn);
        memberBtn.setOnClickListener(this);
        moreBtn = (LinearLayout) findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(this);

        // Fragment setup
        showLatestFragment();

    }

    @Override
    public void onClick(View v) {
        // Navigation bar click
        Intent intent;
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        switch (v.getId()) {

            case R.id.home_btn:
                // Calls the global helper first, then finishes this activity explicitly.
                globalVariable.finishMainActivities();
                finish();
                break;
            case R.id.case_btn:
                intent = new Intent(BillInfoV3Activity.this, CaseV3Activity.class);
                startActivity(intent);
                break;
            case R.id.member_btn:
                intent = new Intent(BillInfoV3Activity.this, MemberSettingV3Activity.class);
                startActivity(intent);
                break;
            case R.id.more_btn:
                intent = new Intent(BillInfoV3Activity.this, MoreV3Activity.class);
                startActivity(intent);

                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not just after creation, so activityContext points at this screen
        // whenever it returns to the foreground.
        globalVariable.activityContext = this;
        globalVariable.mainActivities.add(this);
    }

    public void showLatestFragment() {
        Fragment fragment = new LatestBillFragment();

        // Without extras or a customNo, the fragment is created with no arguments at all.
        if (intentExtras != null && intentExtras.getString("customNo") != null) {
            Bundle b = new Bundle();
            b.putString("customNo", intentExtras.getString("customNo"));
            fragment.setArguments(b);
        }
        // Read before the replacement below, so it refers to the fragment being replaced, not the
        // new one.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // replace runs on every onCreate, so after a recreation the fragment restored by the
        // manager is swapped for a fresh instance. The tag lets it be found with
        // findFragmentByTag.
        fragmentTransaction.replace(R.id.fragment_container, fragment, "billInfoLatestV3Fragment");
        // commit is asynchronous, so the new fragment is not yet attached when this method
        // returns.
        fragmentTransaction.commit();
    }

}
