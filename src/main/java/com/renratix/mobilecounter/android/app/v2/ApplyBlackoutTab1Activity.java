/*
 * Entry screen of the report flow. It routes each tap to one of three step-screen variants, to an
 * outage-map web page, or to a three-note info dialog. The tab_btn2 path runs
 * check_GPS_permission, then onRequestPermissionsResult when permission must be asked for, then
 * getDeviceLocation, whose success ends in toblackoutEquipment. Every step screen is
 * ApplyBlackoutTab1Step1Activity with a "type" extra from "1" to "4" that selects its fragment.
 * onResume resets the shared GlobalVariable.finishableActivitiesV list so that step screens opened
 * later can be closed together.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.util.Objects;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.OnSuccessListener;

public class ApplyBlackoutTab1Activity extends BasicActivity implements View.OnClickListener
{
	private static final String TAG = ApplyBlackoutTab1Activity.class.getSimpleName();

	/**
	 * Application object cast in declare; it has to be set before onCreate logs its event, and the
	 * dialogs and the finishable list all go through it.
	 */
	public GlobalVariable globalVariable;

	public ImageView back_btn,info_btn;


	public FrameLayout tab_btn1,tab_btn2;


	public LinearLayout link_btn1,link_btn2,link_btn3,link_btn4;

	/**
	 * Result of the most recent checkSelfPermission call, compared against
	 * PackageManager.PERMISSION_GRANTED.
	 */
	public int gps_permission;
    /**
     * getDeviceLocation is reached from either permission path only while this is null.
     */
    public LatLng currentLatLng;

	public Dialog progress_dialog;

	/**
	 * Request code that onRequestPermissionsResult matches to continue the tab_btn2 location path.
	 */
	private static final int REQUEST_GPS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_apply_blackout_tab1);
        
        // declare must come before logFunctionEvent because declare is what assigns
        // globalVariable.
        declare();

        globalVariable.logFunctionEvent(ApplyBlackoutTab1Activity.this,"Y","報修","報修-停電-首頁");
    }

    private void check_GPS_permission()
	{
		// The permission is checked again on every tap rather than cached, so a permission revoked
		// in settings is noticed on the next tap.
		gps_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if(gps_permission != PackageManager.PERMISSION_GRANTED)
		{
			// The answer arrives later in onRequestPermissionsResult with REQUEST_GPS, which
			// continues to getDeviceLocation on a grant.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_GPS);
		}
		else
		{
            Objects.toString(currentLatLng);
            if (currentLatLng == null)
                getDeviceLocation();
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Stays null for back, info and tab_btn2, which handle the tap themselves, so the
		// startActivity at the end is skipped for them.
		Intent intent = null;

		switch (id)
		{
			case R.id.back_btn:
				finish();
				break;
			case R.id.info_btn:
				final String [] blackout_info= getResources().getStringArray(R.array.blackout_info_note);
				// Non-cancelable, so ok_btn is the only way to close it.
				AlertDialog error = new AlertDialog.Builder(ApplyBlackoutTab1Activity.this, R.style.errorDialog_v2).create();
				error.setCancelable(false);
				error.show();
				View view = getLayoutInflater().inflate(R.layout.layout_blackout_note_dialog, null);

				// puts the layout into the dialog and finds the first note
				TextView note1_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(error, view, R.id.note1_textView);
				TextView note2_textView = (TextView)view.findViewById(R.id.note2_textView);
				TextView note3_textView = (TextView)view.findViewById(R.id.note3_textView);

                SpannableStringBuilder stb;

                // blackout_info must hold at least three entries, since indexes 0 to 2 fill the
                // three notes.
                String text = blackout_info[0];
				stb = new SpannableStringBuilder();
                stb.append(text);
				// The whole first note gets OrderSpan numbered 1, with 10 dp converted to pixels
				// by ImageTool.dip2px.
				stb.setSpan(new OrderSpan(1,ImageTool.dip2px(ApplyBlackoutTab1Activity.this,10)),0,text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// The phrase must occur in the resource text, because start is its index and the
				// highlight covers 4 characters, the phrase's length. A missing phrase gives -1
				// and a negative span range.
				int start = text.indexOf("停電報修");
				note1_textView.setText(android.support.v4.media.ScreenSnippets.setSpanThenCopy(start,4,stb,new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,stb));
				// 1.2
				text = blackout_info[1];
                stb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(text);
                stb.setSpan(new OrderSpan(2,ImageTool.dip2px(ApplyBlackoutTab1Activity.this,10)),0,text.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// 8 equals this phrase's length, so the range start to start+8 covers exactly the
				// phrase.
				start = text.indexOf("台電設備異常報修");
				stb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,start+8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Second highlight in the same note; 8 again matches the phrase length, four
				// characters plus four digits.
				start = text.indexOf("客服專線1911");
				note2_textView.setText(android.support.v4.media.ScreenSnippets.setSpanThenCopy(start,8,stb,new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,stb));
				// 1.3
				text = blackout_info[2];
                stb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(text);
                stb.setSpan(new OrderSpan(3,ImageTool.dip2px(ApplyBlackoutTab1Activity.this,10)),0,text.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// Here the highlight length is 2, matching this two-character phrase.
				start = text.indexOf("申辦");
				stb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,start+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf("電表勘驗");
                note3_textView.setText(android.support.v4.media.ScreenSnippets.setSpanThenCopy(start,4,stb,new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,stb));
				
				LinearLayout ok_btn = (LinearLayout)view.findViewById(R.id.ok_btn);
				ok_btn.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						error.dismiss();
					}
				});
				
				break;
			case R.id.tab_btn2:
				// The equipment path opens only after permission is held and the last-location
				// lookup succeeds.
				check_GPS_permission();
				break;
			case R.id.link_btn1:
				sendEvent("電號報修");
				intent = new Intent(ApplyBlackoutTab1Activity.this, ApplyBlackoutTab1Step1Activity.class);
				// The type extra picks the fragment in ApplyBlackoutTab1Step1Activity.declare: "1"
				// gives ApplyBlackoutCustFragment, "2" ApplyBlackoutAddrFragment and "3"
				// ApplyBlackoutMapFragment.
				intent.putExtra("type", "1");
				break;
			case R.id.link_btn2:
				sendEvent("地址報修");
				intent = new Intent(ApplyBlackoutTab1Activity.this, ApplyBlackoutTab1Step1Activity.class);
				intent.putExtra("type", "2");
				break;
			case R.id.link_btn3:
				sendEvent("地圖搜尋");
				intent = new Intent(ApplyBlackoutTab1Activity.this, ApplyBlackoutTab1Step1Activity.class);
				intent.putExtra("type", "3");
				break;
			case R.id.link_btn4:
			    sendEvent("停電地圖");
				// return skips the shared startActivity because toOutageMap starts its own
				// activity, possibly later from a location callback.
				toOutageMap();
				return;
		}
		if(intent != null)
		{
		    startActivity(intent);
		}
		
	}

	public static final int defaultCode = 0;
	/**
	 * Checks that the GPS provider is on, then asks the fused client for its cached last location.
	 * The location is not read: any success, including a null location when none is cached, goes
	 * on to toblackoutEquipment on the main thread. A failure leaves the user on this screen.
	 */
	public void getDeviceLocation() {
		LocationManager locationManager = (LocationManager) ApplyBlackoutTab1Activity.this.getSystemService(Context.LOCATION_SERVICE);
		boolean GPSStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (GPSStatus){
			FusedLocationProviderClient mLocationProviderClient = LocationServices.getFusedLocationProviderClient(this /* Context */);

			Task<Location> task = mLocationProviderClient.getLastLocation();

			task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Location>(){
				@Override
				public void onSuccess(Location location){
					toblackoutEquipment();
				}
			});
			task.addOnFailureListener(new OnFailureListener(){
				@Override
				public void onFailure (final Exception pException ){
					Log.getStackTraceString(pException);
				}
			});


		} else {
			// With GPS off the flow stops at an error dialog, unlike toOutageMap, which falls back
			// to fixed coordinates.
			globalVariable.showSimpleErrorDialog(this,"定位服務尚未開啟，無法進行報修作業");
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_GPS:
				// An empty grantResults, which occurs when the request is interrupted, is treated
				// the same as a denial.
				if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					globalVariable.showSimpleErrorDialog(this, getResources().getString(R.string.gps_error));
					return;
				}
				else
				{
					if(currentLatLng == null){
						getDeviceLocation();
					}
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing first keeps this screen as the only entry in finishableActivitiesV each time it
		// comes to the front.
		globalVariable.finishableActivitiesV.clear();
		globalVariable.finishableActivitiesV.add(this);
	}

	private void declare()
	{
		globalVariable = (GlobalVariable)getApplicationContext();
		// The field, still null here, is passed in and replaced by the returned dialog.
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		
		back_btn = (ImageView)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		info_btn = (ImageView)findViewById(R.id.info_btn);
		info_btn.setOnClickListener(this);
		
		// tab_btn1 gets no listener, so tapping the current tab does nothing.
		tab_btn1 = (FrameLayout) findViewById(R.id.tab_btn1);
		tab_btn2 = (FrameLayout)findViewById(R.id.tab_btn2);
		tab_btn2.setOnClickListener(this);
		
		link_btn1 = (LinearLayout)findViewById(R.id.link_btn1);
		link_btn1.setOnClickListener(this);

		link_btn2 = (LinearLayout)findViewById(R.id.link_btn2);
		link_btn2.setOnClickListener(this);

		link_btn3 = (LinearLayout)findViewById(R.id.link_btn3);
		link_btn3.setOnClickListener(this);

		link_btn4 = (LinearLayout)findViewById(R.id.link_btn4);
		link_btn4.setOnClickListener(this);
	}

	/**
	 * Opens the step screen with type "4" and finishes this entry screen, so back navigation from
	 * there does not return here.
	 */
	public void toblackoutEquipment(){
		Intent intent = new Intent(ApplyBlackoutTab1Activity.this, ApplyBlackoutTab1Step1Activity.class);
		intent.putExtra("type", "4");
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the outage map in WebActivity on every path. It uses the last location's coordinates
	 * when the lookup succeeds with a cached location. It uses the fixed fallback coordinates when
	 * none is cached, when the lookup fails and when GPS is off. It never shows an error dialog.
	 */
	public void toOutageMap(){
		LocationManager locationManager = (LocationManager) ApplyBlackoutTab1Activity.this.getSystemService(Context.LOCATION_SERVICE);
		boolean GPSStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (GPSStatus){
			FusedLocationProviderClient mLocationProviderClient = LocationServices.getFusedLocationProviderClient(this /* Context */);

			Task<Location> task = mLocationProviderClient.getLastLocation();

			task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Location>(){
				@Override
				public void onSuccess(Location location){
					// The coordinates become text by string concatenation, so the parameter
					// carries Double.toString output, for example 25.06412.
					String lat=location != null ? location.getLatitude()+"" : "25.06412";
					String lon=location != null ? location.getLongitude()+"" : "121.534252";
					String url="https://outage-map.example/outage/home?lat="+lat+"&lon="+lon+"&caller=9000";
					// CLEAR_TOP with SINGLE_TOP reuses a WebActivity already in the task and
					// removes screens above it, instead of stacking a second copy.
					startActivity(new Intent(ApplyBlackoutTab1Activity.this, WebActivity.class)
							.putExtra("title", "停電地圖")
							.putExtra("url", url)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					);
				}
			});
			task.addOnFailureListener(new OnFailureListener(){
				@Override
				public void onFailure (final Exception pException ){
					Log.getStackTraceString(pException);
					// The same fallback coordinates are used here, when GPS is off and when no last
					// location is cached, so all copies must be changed together.
					startActivity(new Intent(ApplyBlackoutTab1Activity.this, WebActivity.class)
							.putExtra("title", "停電地圖")
							.putExtra("url", "https://outage-map.example/outage/home?lat=25.06412&lon=121.534252&caller=9000")
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					);
				}
			});


		} else {
			startActivity(new Intent(ApplyBlackoutTab1Activity.this, WebActivity.class)
					.putExtra("title", "停電地圖")
					.putExtra("url", "https://outage-map.example/outage/home?lat=25.06412&lon=121.534252&caller=9000")
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
			);
		}
	}
}
