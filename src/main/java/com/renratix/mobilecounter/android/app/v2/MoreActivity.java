/*
 * Shows the "more" screen, with a bottom navigation bar that opens other activities and three tabs
 * that swap a fragment inside fragment_container. onCreate reads the intent extras and calls
 * declare, which wires every click to onClick. When the container is still empty, declare also
 * shows a NewsV2Fragment, passing on "id" and "newsList" from the extras. onResume adds the
 * activity to the application's mainActivities list and sets it as activityContext, so the home
 * button can close it through finishMainActivities.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * A single onClick serves every button, dispatching on the clicked view's id.
 */
public class MoreActivity extends BasicActivity implements View.OnClickListener{

    private static final String TAG = "MoreActivity";

    /**
     * Set in declare and used for the first fragment transaction and for each tab switch in
     * onClick.
     */
    public FragmentManager manager ;

    /**
     * The application object, cast in declare; it holds the shared list of open activities and the
     * current activity context.
     */
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    //start nav
    public LinearLayout info_btn,case_btn,home_btn,member_btn;
    public RelativeLayout type_btn1,type_btn2,type_btn3;
    public View underline_view1,underline_view2,underline_view3;

    public TextView title_textView,title1_textView,title2_textView,title3_textView;

    /**
     * The starting intent's extras, which may be null; declare checks for that before reading
     * "id".
     */
    public Bundle bundle;

    public FragmentTransaction transaction;
    /**
     * The fragment already in fragment_container at creation, which is non-null when the framework
     * has restored one after the activity was recreated.
     */
    public Fragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the platform throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_more);
        // Read before declare, because declare forwards values from it to the first fragment.
        bundle = getIntent().getExtras();
        declare();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once, and feeds the list that the home button clears.
        globalVariable.mainActivities.add(this);
        globalVariable.activityContext = this;
    }

    private void declare() {
        // The cast works only while the manifest's application class is GlobalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        info_btn = (LinearLayout) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        case_btn = (LinearLayout) findViewById(R.id.case_btn);
        case_btn.setOnClickListener(this);
        home_btn = (LinearLayout) findViewById(R.id.home_btn);
        home_btn.setOnClickListener(this);
        member_btn = (LinearLayout) findViewById(R.id.member_btn);
        member_btn.setOnClickListener(this);

        type_btn1 = findViewById(R.id.type_btn1);
        type_btn1.setOnClickListener(this);
        type_btn2 = findViewById(R.id.type_btn2);
        type_btn2.setOnClickListener(this);
        type_btn3 = findViewById(R.id.type_btn3);
        type_btn3.setOnClickListener(this);

        title1_textView = (TextView) findViewById(R.id.title1_textView);
        title2_textView = (TextView) findViewById(R.id.title2_textView);
        title3_textView = (TextView) findViewById(R.id.title3_textView);

        underline_view1 = findViewById(R.id.underline_view1);
        underline_view2 = findViewById(R.id.underline_view2);
        underline_view3 = findViewById(R.id.underline_view3);

        manager = getFragmentManager();
        // Checked before the default fragment is added, so a fragment restored after recreation is
        // kept.
        currentFragment = manager.findFragmentById(R.id.fragment_container);
        manager = getFragmentManager();
        //進入即顯示NEWs_V2_Fragment
        android.app.Fragment fragment = new NewsV2Fragment() ;
        android.os.Bundle args = new Bundle();
        Objects.toString(currentFragment);

        // Arguments are forwarded only when the extras carry "id". In that case newsList is cast
        // without a check and must be an ArrayList of string maps, or a ClassCastException is
        // thrown.
        if(bundle != null &&  bundle.containsKey("id")){
            ArrayList<Map<String, String>> newsList = (ArrayList<Map<String, String>>) bundle.getSerializable("newsList");
            args.putString("id",bundle.getString("id"));
            newsList.size();
            args.putSerializable("newsList", newsList);
            bundle.getString("id");
        }
        // The arguments are attached even when they are empty, so the fragment always receives a
        // non-null Bundle.
        fragment.setArguments(args); //在這裡傳

        // On a fresh start the container is empty, so the news fragment is added under the tag
        // "newsV2Fragment", the same tag the first tab uses.
        if (currentFragment == null ) {
            transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, "newsV2Fragment");
            transaction.commit();
        }

    }
    @Override
    public void onClick(View v) {
        Intent intent = null;
        Fragment fragment;
        switch (v.getId()) {
            case R.id.info_btn:
                intent = new Intent(MoreActivity.this , BillInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.case_btn:
                intent = new Intent(MoreActivity.this , CaseV2Activity.class);
                startActivity(intent);
                break;
            // Closes every activity registered in mainActivities, then this one, which returns to
            // whatever lies below them in the task.
            case R.id.home_btn:
                globalVariable.finishMainActivities();
                finish();
                break;
            case R.id.member_btn:
                intent = new Intent(MoreActivity.this , MemberSettingActivity.class);
                startActivity(intent);
                break;
            // Each tab case follows the same order. It colours its own title greenBlue and the
            // other two warmGrey, gives only its own underline the selected drawable, then
            // replaces the container's fragment with a new instance.
            case R.id.type_btn1:
                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                transaction = manager.beginTransaction();
                // This fresh NewsV2Fragment gets no arguments, so the "id" and "newsList" extras
                // reach only the fragment created in declare.
                fragment = new NewsV2Fragment();
                // replace removes whatever fragment the container held, and the tag lets it be
                // looked up later with findFragmentByTag.
                transaction.replace(R.id.fragment_container, fragment,  "newsV2Fragment");
                transaction.commit();
                break;

            case R.id.type_btn2:
                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                transaction = manager.beginTransaction();
                fragment = new MoreMapFragment();
                transaction.replace(R.id.fragment_container, fragment,  "moreMapFragment");
                transaction.commit();
                break;

            case R.id.type_btn3:
                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);

                transaction = manager.beginTransaction();
                fragment = new MoreLinkFragment();
                transaction.replace(R.id.fragment_container, fragment,  "moreLinkFragment");
                transaction.commit();
                break;
        }


    }



}
