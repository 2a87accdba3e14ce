/*
 * Shows a full-screen page with one of three meter illustrations, chosen by the integer "type"
 * extra that the launching intent carries. onCreate sets up the window and layout, then declare
 * binds the views and picks which image and title to show. The back button closes the page, and
 * onResume records this activity as the shared application object's current context.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

public class PaymentTrialTeachMeterV2Activity extends BasicActivity implements View.OnClickListener, View.OnTouchListener{
	private final static String TAG = PaymentTrialTeachMeterV2Activity.class.getSimpleName();
	public GlobalVariable globalVariable;
	public Dialog progress_dialog;
	public LinearLayout root_layout;
	public ImageView back_btn;
	public TextView title_textView;
	public Button close_btn;
	public Bundle bundle;
	public ImageView memter_imageView1,memter_imageView2,memter_imageView3;
	
	/**
	 * Must run after setContentView, because each findViewById here resolves against that layout.
	 * The "type" extra selects the branch: 1, 2 or 3 each make exactly one of the three images
	 * visible, hide the other two and set a fixed title. getInt returns 0 for a missing key, so a
	 * missing or other value matches no branch and the layout's own visibility and title stay as
	 * they are.
	 */
	private void declare(){
		bundle = this.getIntent().getExtras();
		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		back_btn = (ImageView)this.findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		memter_imageView1 = (ImageView)this.findViewById(R.id.memter_imageView1);
		memter_imageView2 = (ImageView)this.findViewById(R.id.memter_imageView2);
		memter_imageView3 = (ImageView)this.findViewById(R.id.memter_imageView3);
		title_textView = (TextView)this.findViewById(R.id.title_textView);
		if(1 == bundle.getInt("type")) {
			title_textView.setText("機械式指針型");
			memter_imageView1.setVisibility(View.VISIBLE);
			memter_imageView2.setVisibility(View.GONE);
			memter_imageView3.setVisibility(View.GONE);
		}else if(2 == bundle.getInt("type")){
			title_textView.setText("機械式數字型");
			memter_imageView2.setVisibility(View.VISIBLE);
			memter_imageView1.setVisibility(View.GONE);
			memter_imageView3.setVisibility(View.GONE);
		}else if(3 == bundle.getInt("type")){
			title_textView.setText("電子式");
			memter_imageView3.setVisibility(View.VISIBLE);
			memter_imageView2.setVisibility(View.GONE);
			memter_imageView1.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//全螢幕
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_trial_teach_meter_v2);
		declare();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			this.finish();
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.root_layout:
			globalVariable.hideKeyboard(v);
			break;
		}
		// Returning false leaves the touch unconsumed, so the view's normal handling still runs
		// after the keyboard is hidden.
		return false;
	}
	@Override
	public void onResume() {
		super.onResume();
		// This is set on each resume, so the shared object points at whichever of its activities
		// last came to the front.
		globalVariable.activityContext=this;
	}

}
