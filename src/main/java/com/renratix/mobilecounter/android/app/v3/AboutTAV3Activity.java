/*
 * Lists three tutorial topics and, when one is tapped, opens the activity for that topic. onCreate
 * stores the intent extras, builds the views and list in initViews, then logs an analytics event
 * through the shared application object. setupList binds each item's index and title into the row
 * layout and uses the title as the row's spoken description.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 關於我們
 */
public class AboutTAV3Activity extends com.renratix.mobilecounter.android.app.v2.BaseActivity implements OnClickListener {

    //頂部
	public Dialog dialog;
	public ImageView backButton;

    //Default
	public ListView listView;
	public SimpleAdapter adapter;
	
	public ArrayList<HashMap<String, Object>> placeholderList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows shown in the list; each map holds a "title" string and an "idx" string, and the click
	 * handler depends on their order.
	 */
	public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	//系統變數
	public GlobalVariable globalVariable;
    public Bundle extras;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about_qa_v3);
		
		//取得Intent中的內容
		Intent intent = this.getIntent();
		extras = intent.getExtras();
		
		// initViews assigns globalVariable, so it must run before the analytics call that follows.
		initViews();

		//Add Analysis Event
		globalVariable.logFunctionEvent(AboutTAV3Activity.this, "Y", "關於我們", "關於我們-功能教學");
	}
	
	private void initViews() {
		globalVariable = (GlobalVariable)getApplicationContext();
		dialog = globalVariable.createProgressDialog(AboutTAV3Activity.this, dialog);

		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listView);

		// The title and its spoken description are both set in code, so the layout's own title
		// text is replaced.
		findViewById(R.id.title_layout).setContentDescription("功能教學");
		((TextView)findViewById(R.id.title_textView)).setText("功能教學");
		
		//Set list
		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("title", "電號管理");
		item1.put("idx", "1");

		HashMap<String, Object> item2 = new HashMap<String, Object>();
		item2.put("title", "功能預覽");
		item2.put("idx", "2");

		HashMap<String, Object> item3 = new HashMap<String, Object>();
		item3.put("title", "APP無法更新_清除PLAY商店快取");
		item3.put("idx", "3");

		items.add(item1);
		items.add(item2);
		items.add(item3);
		
		setupList(items);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_btn:
				AboutTAV3Activity.this.finish();
				break;
			default:
				break;
		}
	}
	
	public void setupList(final ArrayList<HashMap<String, Object>> items) {
		// SimpleAdapter copies "idx" into idx_textView and "title" into link_textView for each map
		// in items.
		adapter = new SimpleAdapter(AboutTAV3Activity.this, items,
				R.layout.layout_about_ta_item_v3, new String[] {"idx", "title"},
				new int [] { R.id.idx_textView, R.id.link_textView }) {

			@Override
			public View getView(int i, View view, ViewGroup parent) {
				View item = super.getView(i, view, parent);
				// Screen readers announce the row's title rather than reading its separate child
				// views.
				item.setContentDescription(items.get(i).get("title").toString());
				return item;
			}
		};
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				@SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) items.get(position);
			
				// The target is chosen by row position, not by the "idx" value: 0 opens
				// AboutTADetailV3Activity, 1 opens AboutTADetail2V3Activity and 2 opens
				// AboutTA4PlayV3Activity, so reordering items means reordering these branches as
				// well.
				if(position == 0) {
					Intent intent = new Intent(AboutTAV3Activity.this, AboutTADetailV3Activity.class);
					startActivity(intent);
					return;
				} else if(position == 1) {
					Intent intent = new Intent(AboutTAV3Activity.this, AboutTADetail2V3Activity.class);
					startActivity(intent);
					return;
				} else if(position == 2) {
					Intent intent = new Intent(AboutTAV3Activity.this, AboutTA4PlayV3Activity.class);
					startActivity(intent);
					return;
				}
			}
		});
	}
	
}
