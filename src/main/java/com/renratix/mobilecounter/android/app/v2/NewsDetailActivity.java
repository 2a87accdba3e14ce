/*
 * Shows one news item passed in through intent extras. onCreate picks the v2 or v3 layout from a
 * resource flag and keeps the extras. initViews then fills the title, date and content text views
 * and wires the back button to close the screen.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

public class NewsDetailActivity extends Activity implements View.OnClickListener {
	
	public ImageView backButton;
	public TextView titleView, title1View, title2View, title3View;
	public ScrollView contentLayout;
	
	public GlobalVariable globalVariable; 
	public Dialog loadingDialog;
	public Bundle extras;
	
	
	/**
	 * Must run after setContentView and after extras is set, since it looks up views in the chosen
	 * layout and reads the "title", "newsDate" and "content" strings. A missing key leaves its
	 * view empty.
	 */
	public final void initViews() {
		this.globalVariable = (GlobalVariable)this.getApplicationContext();
		this.loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);
		
		this.backButton = (ImageView)this.findViewById(R.id.back_btn);
		this.backButton.setOnClickListener(this);
		
		this.titleView = (TextView)this.findViewById(R.id.title_textView);
		this.title1View = (TextView)this.findViewById(R.id.title1_textView);
		this.title1View.setText(extras.getString("title"));
		this.title2View = (TextView)this.findViewById(R.id.title2_textView);
		this.title2View.setText(extras.getString("newsDate"));
		
		this.title3View = (TextView)this.findViewById(R.id.title3_textView);
		this.title3View.setText(extras.getString("content"));
		
		this.contentLayout = (ScrollView)this.findViewById(R.id.content_layout);
	}

	

	@Override
	public void onClick(View v) {
        // A 10 dp conversion runs for every click, before the id is checked; its result is unused.
        ImageTool.dip2px(this, 10.0F);
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getResources().getBoolean(R.bool.isV3)){
			this.setContentView(R.layout.activity_news_detail_v3);
		}else{
			this.setContentView(R.layout.activity_news_detail_v2);
		}
		// initViews dereferences extras, so the launching intent must carry them.
		this.extras = getIntent().getExtras();
		this.initViews();
	}
	
}
