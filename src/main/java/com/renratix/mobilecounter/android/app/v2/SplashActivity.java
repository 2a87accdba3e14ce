/*
 * Shows a full-screen start image for one second, then opens the login screen and finishes itself.
 * Beforehand it loads the "Data" preferences and sets isLargeScreen from the screen width in dp.
 * onDestroy detaches background drawables and removes every child view under the root layout.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;

import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

public class SplashActivity extends Activity {

	public RelativeLayout rootLayout;
	public boolean isLargeScreen;
	public SharedPreferences prefs;

	/**
	 * The width is converted from pixels to dp and compared with 550. If px2dip returns 360 the
	 * screen counts as small, and 550 or more counts as large. The height conversion result is
	 * discarded.
	 */
	public final void detectLargeScreen() {
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int screenWidth = ImageTool.px2dip(this, display.getWidth());
		ImageTool.px2dip(this, display.getHeight());
		
		if(screenWidth >= 550) {
			this.isLargeScreen = true;
		} else {
			this.isLargeScreen = false;
		}
	}
	
	/**
	 * Recurses depth-first, clearing each background drawable's callback so the drawable no longer
	 * points at its view. Each ViewGroup is emptied only after its children are processed.
	 */
	public final void releaseViews(View v) {
		if(v.getBackground() != null)
			v.getBackground().setCallback(null);
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++ ) {
				releaseViews(((ViewGroup)v).getChildAt(i));
			}
			((ViewGroup)v).removeAllViews();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("Data", 0);
		this.detectLargeScreen();
		// Both window settings are applied before setContentView, because requestWindowFeature
		// throws once content has been added.
		getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
          requestWindowFeature(Window.FEATURE_NO_TITLE); 
          
        setContentView(R.layout.start_page);
        
        rootLayout = (RelativeLayout)this.findViewById(R.id.root);
        
        ImageView startImgview = (ImageView)this.findViewById(R.id.imageView1);
		startImgview.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// The Handler is created on the main thread, so run() executes there after 1000 ms.
		// finish() keeps the splash out of the back stack.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
                Intent mIntent = new Intent().setClass(SplashActivity.this, LoginV3Activity.class);

                getResources().getBoolean(R.bool.isV4);
				startActivity(mIntent);
				finish();
			}
		}, 1000);
		
	}
	
	@Override
	public void onDestroy() {
		// releaseViews already empties rootLayout, so the removeAllViews call that follows finds
		// nothing left.
		releaseViews(rootLayout);
		rootLayout.removeAllViews();
		super.onDestroy();
	}
}
