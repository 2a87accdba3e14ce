/*
 * Hosts a three-tab screen that swaps news, service-map and link fragments into one container,
 * under a header whose buttons open billing, case and member screens or finish this screen.
 * initViews does one of two things. If the FragmentManager already put a fragment back into the
 * container, it restores the header styling for that fragment. Otherwise it commits a NewsFragment
 * built from the intent extras and may jump straight to tab two. The selected tab is recorded by
 * which type button has no click listener: that button is detached, the other two stay armed, and
 * each tab handler restyles the titles and underlines and moves that gap.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import unnamed.LinkFragment;
import unnamed.NewsFragment;
import unnamed.ServiceMapFragment;

public class MoreV3Activity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Application object cast in initViews; it supplies the shared activity list, the
	 * current-context slot and the progress-dialog factory used here.
	 */
	public GlobalVariable globalVariable;
	
	//Header v3.x
	public LinearLayout infoBtn = null;
	public LinearLayout caseBtn = null;
	public LinearLayout homeBtn = null;
	public LinearLayout memberBtn = null;
	public RelativeLayout typeBtn1;
	public RelativeLayout typeBtn2;
	public RelativeLayout typeBtn3;
	public TextView title1TextView;
	public TextView title2TextView;
	public TextView title3TextView;
	public View underline1View;
	public View underline2View;
	public View underline3View;
	
	//parameter
	public Bundle extras=null;
	public int tabIndex=0;
	
	//Dialog
	public Dialog dialog;
	
	//Fragment
	public Fragment currentFragment;
	/**
	 * Captured once in initViews and reused for every tab transaction in onClick.
	 */
	public FragmentManager fragmentManager;
	public FragmentTransaction fragmentTransaction;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Appends this activity to the shared mainActivities list on every resume and points
		// activityContext at it while it is in front.
		globalVariable.mainActivities.add(MoreV3Activity.this);
		globalVariable.activityContext = MoreV3Activity.this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_v3);
		
		// May be null when the activity is started without extras; both later reads check for that
		// before touching it.
		extras = this.getIntent().getExtras();
		
		initViews();
	}
	
	
	private void initViews() {
		globalVariable = (GlobalVariable) getApplicationContext();
		
		dialog=globalVariable.createProgressDialog(MoreV3Activity.this, dialog);
		//Header v3.x
		infoBtn = (LinearLayout) findViewById(R.id.info_btn);
		infoBtn.setOnClickListener(MoreV3Activity.this);
		caseBtn = (LinearLayout) findViewById(R.id.case_btn);
		caseBtn.setOnClickListener(MoreV3Activity.this);
		homeBtn = (LinearLayout) findViewById(R.id.home_btn);
		homeBtn.setOnClickListener(MoreV3Activity.this);
		memberBtn = (LinearLayout) findViewById(R.id.member_btn);
		memberBtn.setOnClickListener(MoreV3Activity.this);
		typeBtn1 = (RelativeLayout) findViewById(R.id.type_btn1);
		typeBtn2 = (RelativeLayout) findViewById(R.id.type_btn2);
		// typeBtn1 gets no listener here because tab one starts selected; the restore path below
		// arms it when another tab is showing.
		typeBtn2.setOnClickListener(MoreV3Activity.this);
		typeBtn3 = (RelativeLayout) findViewById(R.id.type_btn3);
		typeBtn3.setOnClickListener(MoreV3Activity.this);
		title1TextView = (TextView) findViewById(R.id.title1_textView);
		title2TextView = (TextView) findViewById(R.id.title2_textView);
		title3TextView = (TextView) findViewById(R.id.title3_textView);
		underline1View = (View) findViewById(R.id.underline_view1);
		underline2View = (View) findViewById(R.id.underline_view2);
		underline3View = (View) findViewById(R.id.underline_view3);
		
		// Non-null only when the FragmentManager has restored a fragment into the container, as on
		// recreation; that decides below whether a new fragment is committed or only the header is
		// restyled.
		currentFragment=getFragmentManager().findFragmentById(R.id.fragment_container);
		fragmentManager = getFragmentManager();
		
		Objects.toString(currentFragment);
		
		final Fragment tmpFragment = new NewsFragment();
		Bundle args = new Bundle();
		// The id and newsList pair reach only the first NewsFragment built here. A later tap
		// back to tab 1 creates a fresh fragment with no arguments. This path expects newsList
		// whenever id is present; if newsList is missing, the size call below throws.
		if(extras != null && extras.containsKey("id")) {
			
			ArrayList<HashMap<String, String>> iStringModelArrayList = (ArrayList<HashMap<String, String>>)extras.getSerializable("newsList");
			
			args.putString("id", extras.getString("id"));
			args.putSerializable("newsList", iStringModelArrayList);
			
			iStringModelArrayList.size();
			
			extras.getString("id");
		}
		tmpFragment.setArguments(args);
		
		// Fresh start: show the news tab and set accessibility labels so only tab one reads as
		// selected.
		if(currentFragment == null) {
			//Header v3.x
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, tmpFragment, "newsV3Fragment");
			fragmentTransaction.commit();
			tabIndex=0;
			
			typeBtn2.setOnClickListener(MoreV3Activity.this);
			typeBtn3.setOnClickListener(MoreV3Activity.this);
			typeBtn1.setContentDescription("已選取最新消息");
			typeBtn2.setContentDescription("服務據點按鈕");
			typeBtn3.setContentDescription("相關連結按鈕");
		} 
		else {
			//Header v3.x
			if(currentFragment instanceof NewsFragment){
				// Restore path with news showing: tab one is styled as selected, and typeBtn1
				// keeps no listener, matching a fresh start.
				title1TextView.setTextColor(getResources().getColor(R.color.default_green));
				title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
				title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
				underline1View.setBackgroundResource(R.drawable.pager_selected_v03);
				underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
			}
			else if(currentFragment instanceof ServiceMapFragment){
				// Map showing: tab two is styled as selected, its button is detached and tab one
				// is armed; typeBtn3 kept its listener from the lookups above.
				title2TextView.setTextColor(getResources().getColor(R.color.default_green));
				title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
				title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
				underline2View.setBackgroundResource(R.drawable.pager_selected_v03);
				underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
				typeBtn1.setOnClickListener(MoreV3Activity.this);
				typeBtn2.setOnClickListener(null);
			}
			else if(currentFragment instanceof LinkFragment){
				// Links showing: the same pattern for tab three, with tab one armed and typeBtn3
				// detached.
				title3TextView.setTextColor(getResources().getColor(R.color.default_green));
				title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
				title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
				underline3View.setBackgroundResource(R.drawable.pager_selected_v03);
				underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
				typeBtn1.setOnClickListener(MoreV3Activity.this);
				typeBtn3.setOnClickListener(null);
			}
		}
		
		// Only on a fresh start and only for subType "tab2": performClick runs the tab-two
		// handler, whose replace is committed after the news replace above, so the map fragment
		// ends up in the container. Any other subType value leaves tab one showing.
		if(currentFragment == null && extras!=null && extras.containsKey("subType")){
			String subType=extras.getString("subType");
			if("tab2".equals(subType)){
				typeBtn2.performClick();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The header buttons start other activities on top of this one, except home, which asks
		// GlobalVariable to finish the registered activities and then finishes this one. Each
		// type_btn case restyles the header, replaces the container fragment with a new instance,
		// and moves the missing listener onto the tapped button.
		switch(v.getId()){
			case R.id.info_btn://賬單資訊
				Intent billIntent = new Intent(MoreV3Activity.this, BillInfoV3Activity.class);
				startActivity(billIntent);
				break;
			case R.id.case_btn://案件狀態
				Intent statusIntent = new Intent(MoreV3Activity.this, CaseV3Activity.class);
				startActivity(statusIntent);
				break;
			case R.id.home_btn:
				globalVariable.finishMainActivities();
				finish();
				break;
			case R.id.member_btn:
				Intent intent = new Intent(MoreV3Activity.this, MemberSettingV3Activity.class);
				startActivity(intent);
				break;
			case R.id.type_btn1:
				title1TextView.setTextColor(getResources().getColor(R.color.default_green));
				title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
				title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
				underline1View.setBackgroundResource(R.drawable.pager_selected_v03);
				underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
				// replace drops whatever fragment is in the container, so only one tab's fragment
				// exists at a time.
				fragmentTransaction = fragmentManager.beginTransaction();
				NewsFragment newsFragment =  new NewsFragment();
				fragmentTransaction.replace(R.id.fragment_container, newsFragment, "newsV3Fragment");
				fragmentTransaction.commit();
				
				// Removing this button's own listener stops a repeated tap from creating another
				// NewsFragment. The other two buttons are re-armed.
				typeBtn1.setOnClickListener(null);
				typeBtn2.setOnClickListener(MoreV3Activity.this);
				typeBtn3.setOnClickListener(MoreV3Activity.this);
				typeBtn1.setContentDescription("已選取最新消息按鈕");
				typeBtn2.setContentDescription("服務據點按鈕");
				typeBtn3.setContentDescription("相關連結按鈕");
				break;
			case R.id.type_btn2:
				title2TextView.setTextColor(getResources().getColor(R.color.default_green));
				title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
				title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
				underline2View.setBackgroundResource(R.drawable.pager_selected_v03);
				underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
				fragmentTransaction = fragmentManager.beginTransaction();
				ServiceMapFragment mapFragment =  new ServiceMapFragment();
				fragmentTransaction.replace(R.id.fragment_container, mapFragment, "moreMapV3Fragment");
				fragmentTransaction.commit();
				
				// Same detach-and-rearm step as tab one: with tab two active, only typeBtn1 and
				// typeBtn3 respond.
				typeBtn2.setOnClickListener(null);
				typeBtn1.setOnClickListener(MoreV3Activity.this);
				typeBtn3.setOnClickListener(MoreV3Activity.this);
				// These labels mark tab two as selected for screen readers; the other two go back
				// to plain button labels.
				typeBtn1.setContentDescription("最新消息按鈕");
				typeBtn2.setContentDescription("已選取服務據點按鈕");
				typeBtn3.setContentDescription("相關連結按鈕");
				break;
			case R.id.type_btn3:
				title3TextView.setTextColor(getResources().getColor(R.color.default_green));
				title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
				title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
				underline3View.setBackgroundResource(R.drawable.pager_selected_v03);
				underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
				fragmentTransaction = fragmentManager.beginTransaction();
				LinkFragment linkFragment =  new LinkFragment();
				fragmentTransaction.replace(R.id.fragment_container, linkFragment, "moreLinkV3Fragment");
				fragmentTransaction.commit();
				
				// Tab three is active, so its own button stays inert until another tab is chosen.
				typeBtn3.setOnClickListener(null);
				typeBtn1.setOnClickListener(MoreV3Activity.this);
				typeBtn2.setOnClickListener(MoreV3Activity.this);
				typeBtn1.setContentDescription("最新消息按鈕");
				typeBtn2.setContentDescription("服務據點按鈕");
				typeBtn3.setContentDescription("已選取相關連結按鈕");
				break;
		}
	}
}
