/*
 * Shows one meter-reading guide chosen by the integer "type" extra: 1 is the mechanical pointer
 * meter, 2 the mechanical digital meter, 3 the electronic meter. Each type sets its title and
 * leaves only its own image visible. The back button closes the screen.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

public class PaymentTrialTeachMeterV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{
	public Dialog progressDialog;
    public GlobalVariable app;
    public Bundle extras;
    public ImageView backBtn,memberImage1,memberImage2,memberImage3;
    public TextView titleText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_teach_meter_v3);
        initViews();
    }

	@Override
	public void onResume() {
		super.onResume();
        // Marks this screen as the app's current activity context on every resume.
        app.activityContext = this;
	}

    //初始化層面
	private void initViews(){
		// The intent must carry extras. A missing "type" reads as 0, which matches no branch and
		// leaves the title and images as the layout sets them.
		extras = this.getIntent().getExtras();
        app = (GlobalVariable) this.getApplicationContext();
        progressDialog = app.createProgressDialog(PaymentTrialTeachMeterV3Activity.this, progressDialog);
        backBtn = (ImageView)this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        memberImage1 = (ImageView)this.findViewById(R.id.memter_imageView1);
        memberImage2 = (ImageView)this.findViewById(R.id.memter_imageView2);
        memberImage3 = (ImageView)this.findViewById(R.id.memter_imageView3);

        titleText = (TextView)this.findViewById(R.id.title_textView);

        // Each branch shows one image and hides the other two, so exactly one guide image is
        // visible for types 1 to 3.
        if(1 == extras.getInt("type")){
            titleText.setText("機械式指針型");
            memberImage1.setVisibility(View.VISIBLE);
            memberImage2.setVisibility(View.GONE);
            memberImage3.setVisibility(View.GONE);
        }else if(2 == extras.getInt("type")){
            titleText.setText("機械式數字型");
            memberImage2.setVisibility(View.VISIBLE);
            memberImage1.setVisibility(View.GONE);
            memberImage3.setVisibility(View.GONE);
        }else if(3 == extras.getInt("type")){
            titleText.setText("電子式");
            memberImage3.setVisibility(View.VISIBLE);
            memberImage2.setVisibility(View.GONE);
            memberImage1.setVisibility(View.GONE);
        }

	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the root layout hide the keyboard. The method returns false so the touch is
		// not consumed.
		if (v.getId() == R.id.root_layout) {
			app.hideKeyboard(v);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
        case R.id.back_btn:
            finish();
            break;
		}
	}

}
