/*
 * Shows an about menu whose six link rows each open a different screen, and whose back icon closes
 * it. onCreate sets the layout first, then declare looks up the views and binds them all to this
 * activity as click listener, so onClick is the single dispatch point. On each resume the instance
 * is also added to the shared GlobalVariable.mainActivities list.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireV3Activity;

public class AboutActivity extends BasicActivity implements View.OnClickListener{
	private static final String TAG = AboutActivity.class.getSimpleName();
	public Bundle bundle;
	public GlobalVariable globalVariable;
	public TextView title_textView;

	public Dialog progress_dialog;

	public ImageView back_btn;

	public LinearLayout link_btn1, link_btn2, link_btn3, link_btn4, link_btn5, link_btn6;

	/**
	 * Must run after setContentView, because every findViewById here looks in the inflated layout
	 * and would return null before it, making the setOnClickListener calls throw.
	 */
	private void declare() {
		globalVariable = ((GlobalVariable) getApplicationContext());
		progress_dialog = globalVariable.createProgressDialog(AboutActivity.this, progress_dialog);

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		link_btn1 = findViewById(R.id.link_btn1);
		link_btn1.setOnClickListener(this);

		link_btn2 = findViewById(R.id.link_btn2);
		link_btn2.setOnClickListener(this);

		link_btn3 = findViewById(R.id.link_btn3);
		link_btn3.setOnClickListener(this);

		link_btn4 = findViewById(R.id.link_btn4);
		link_btn4.setOnClickListener(this);

		link_btn5 = findViewById(R.id.link_btn5);
		link_btn5.setOnClickListener(this);

		link_btn6 = findViewById(R.id.link_btn6);
		link_btn6.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Both the back icon and the link rows route here; the view id alone decides the action.
		int vId = view.getId();

		if (R.id.back_btn == vId) {
			finish();
		} else {
			Intent intent = null;
			// Each link id maps to one target screen, for example link_btn4 opens
			// QuestionnaireV3Activity.
			switch (vId){
				case R.id.link_btn1:
					intent = new Intent(AboutActivity.this, ServcieMainActivity.class);
					break;
				case R.id.link_btn2:
					intent = new Intent(AboutActivity.this, AboutQAActivity.class);
					break;
				case R.id.link_btn3:
					intent = new Intent(AboutActivity.this, AboutTAActivity.class);
					break;
				case R.id.link_btn4:
					intent = new Intent(AboutActivity.this, QuestionnaireV3Activity.class);
					break;
				case R.id.link_btn5:
					intent = new Intent(AboutActivity.this, AboutFeedbackActivity.class);
					break;
				case R.id.link_btn6:
					intent = new Intent(AboutActivity.this, ServciePrivcayActivity.class);
					break;
				default:
					// Any id not listed leaves without starting anything, so startActivity is
					// never reached with a null intent.
					return;
			}
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this order cannot change.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隱藏Title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_about);

		// Stored but not read anywhere in this class.
		bundle = this.getIntent().getExtras();

		declare();

		// firebase analytics
		globalVariable.logFunctionEvent(this, "Y", "關於我們", "關於我們-首頁");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Adds this activity on every resume, so the same instance can appear in mainActivities more
		// than once.
		globalVariable.mainActivities.add(this);
	}
}
