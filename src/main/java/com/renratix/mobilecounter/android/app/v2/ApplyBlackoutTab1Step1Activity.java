/*
 * Hosts one of four report fragments in fragment_container, chosen once from the "type" extra ("1"
 * to "4") while the container is empty, and styles the two tabs to match. Type "4" highlights tab
 * 2 and shows the info button. On the other types, tab_btn2 runs check_GPS_permission, then
 * getDeviceLocation, then toblackoutEquipment, which closes the screens listed in
 * GlobalVariable.finishableActivitiesV and starts a fresh type "4" instance. On a type "4" screen,
 * tab_btn1 goes the other way and reopens ApplyBlackoutTab1Activity. onRequestPermissionsResult
 * also answers phone and map-fragment location requests.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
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

public class ApplyBlackoutTab1Step1Activity extends BasicActivity implements View.OnClickListener
{
	/**
	 * Most recent checkSelfPermission result for fine location.
	 */
	public int gps_permission;
	public GlobalVariable globalVariable;

	public ImageView back_btn,info_btn, tab_icon1, tab_icon2;

    public TextView tab_textView1, tab_textView2;

	public FrameLayout tab_btn1, tab_btn2;

	/**
	 * Extras of the launching intent; null when it carries none, which declare checks before
	 * reading "type".
	 */
	public Bundle bundle;

	public FragmentTransaction transaction;
    
    public FragmentManager manager;
    
    private static final int REQUEST_GPS = 0;
    
    /**
     * A grant dials through InputValidator.dialPhone; a denial shows an error dialog.
     */
    private static final int REQUEST_PHONE = 1;
    
    /**
     * A grant is forwarded to the map fragment's own getDeviceLocation rather than to this
     * activity's.
     */
    private static final int REQUEST_GPS_21 = 21;

	private static final String TAG = ApplyBlackoutTab1Step1Activity.class.getSimpleName();
    
	/**
	 * Read from fragment_container in declare and again on a REQUEST_GPS_21 grant, so that it
	 * reflects whatever the container holds at that moment.
	 */
	public Fragment currentFragment;

	public Dialog progress_dialog;

	public LatLng currentLatLng;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_apply_blackout_tab1_step1_v2);
		
		// Read before declare, because declare picks the fragment from the type extra.
		bundle = getIntent().getExtras();
		
		declare();
	}

	private void check_GPS_permission()
	{
		gps_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if(gps_permission != PackageManager.PERMISSION_GRANTED)
		{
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
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.info_btn:
				// Same three-note dialog as on the entry screen. Here it is reachable only on type
				// "4" screens, because declare shows info_btn only for that type.
				final String[] blackout_info = getResources().getStringArray(R.array.blackout_info_note);
				AlertDialog error = new AlertDialog.Builder(ApplyBlackoutTab1Step1Activity.this, R.style.errorDialog_v2).create();
				error.setCancelable(false);
				error.show();
				View view = getLayoutInflater().inflate(R.layout.layout_blackout_note_dialog, null);

				// puts the layout into the dialog and finds the first note
				TextView note1_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(error, view, R.id.note1_textView);
				TextView note2_textView = (TextView) view.findViewById(R.id.note2_textView);
				TextView note3_textView = (TextView) view.findViewById(R.id.note3_textView);


                SpannableStringBuilder stb;

                String text = blackout_info[0];
				stb = new SpannableStringBuilder();
                stb.append(text);
				stb.setSpan(new OrderSpan(1,ImageTool.dip2px(ApplyBlackoutTab1Step1Activity.this,10)),0,text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// The highlight lengths below, 4, 8, 8, 2 and 4, each equal the length of the
				// phrase searched for. Each phrase must exist in its resource text, or start is
				// -1.
				int start = text.indexOf("停電報修");
				note1_textView.setText(android.support.v4.media.ScreenSnippets.setSpanThenCopy(start,4,stb,new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,stb));
				// 1.2
				text = blackout_info[1];
                stb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(text);
                stb.setSpan(new OrderSpan(2,ImageTool.dip2px(ApplyBlackoutTab1Step1Activity.this,10)),0,text.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				start = text.indexOf("台電設備異常報修");
				stb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,start+8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf("客服專線1911");
				note2_textView.setText(android.support.v4.media.ScreenSnippets.setSpanThenCopy(start,8,stb,new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,stb));
				// 1.3
				text = blackout_info[2];
                stb = android.support.v4.media.ScreenSnippets.newSpannableBuilder(text);
                stb.setSpan(new OrderSpan(3,ImageTool.dip2px(ApplyBlackoutTab1Step1Activity.this,10)),0,text.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				start = text.indexOf("申辦");
				stb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,start+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf("電表勘驗");
                note3_textView.setText(android.support.v4.media.ScreenSnippets.setSpanThenCopy(start,4,stb,new ForegroundColorSpan(getResources().getColor(R.color.text_greenBlue)),start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,stb));

				LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
				ok_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						error.dismiss();
					}
				});

				break;
            case R.id.tab_btn1:
                // Only a type "4" screen leaves through tab 1; on the other types this tap does
                // nothing.
                if ("4".equals(bundle.getString("type"))) {
                    // Tab 1 is restyled as active before the entry screen opens.
                    tab_textView1.setTextColor(getResources().getColor(R.color.White));
                    tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                    tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                    tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                    tab_icon1.setVisibility(View.VISIBLE);
                    tab_icon2.setVisibility(View.INVISIBLE);

                    // The screens held in finishableActivitiesV are cleared before the entry screen
                    // opens, so that the report flow starts over.
                    globalVariable.finishAllActivitiesV();
                    startActivity(new Intent(ApplyBlackoutTab1Step1Activity.this, ApplyBlackoutTab1Activity.class));
                }
                break;
			case R.id.tab_btn2:
                // On type "4" tab 2 is already the active tab, so the location flow runs only from
                // the other types.
                if (!"4".equals(bundle.getString("type"))) {
                    check_GPS_permission();
                }
				break;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GPS:
                // An empty grantResults, as on an interrupted request, counts as a denial here and
                // in the other cases.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currentLatLng == null)
                        getDeviceLocation();
                } else {
                    globalVariable.showSimpleErrorDialog(this, getResources().getString(R.string.gps_error));
                }
                break;
            case REQUEST_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    InputValidator.dialPhone(this, "5550");
                else
                    globalVariable.showSimpleErrorDialog(this, "無法撥打電話");
                break;
            case REQUEST_GPS_21:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The fix is forwarded only while the map fragment is showing; the
                    // currentFragment field is refreshed from the container first.
                    currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                    if (currentFragment instanceof ApplyBlackoutMapFragment) {
                        ((ApplyBlackoutMapFragment)currentFragment).getDeviceLocation();
                    }
                }
                break;
        }
    }

	public static final int defaultCode = 0;
	/**
	 * Works as on the entry screen: a successful last-location task leads to toblackoutEquipment
	 * whatever the location, and GPS off shows an error dialog.
	 */
	public void getDeviceLocation() {
		LocationManager locationManager = (LocationManager) ApplyBlackoutTab1Step1Activity.this.getSystemService(Context.LOCATION_SERVICE);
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
			globalVariable.showSimpleErrorDialog(this,"定位服務尚未開啟，無法進行報修作業");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike the entry screen, this screen appends without clearing, so every step screen
		// stacked over the entry screen stays listed until finishAllActivitiesV runs.
		globalVariable.finishableActivitiesV.add(this);
	}

	private void declare()
	{
		globalVariable = (GlobalVariable)getApplicationContext();
		// progress_dialog is still null here and is replaced by the created dialog.
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		
		back_btn = (ImageView)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		info_btn = (ImageView)findViewById(R.id.info_btn);
		info_btn.setOnClickListener(this);
		// Hidden by default; only the type "4" branch below makes it visible.
		info_btn.setVisibility(View.INVISIBLE);

		tab_btn1 = (FrameLayout)findViewById(R.id.tab_btn1);
		tab_btn1.setOnClickListener(this);
		
		tab_btn2 = (FrameLayout)findViewById(R.id.tab_btn2);
		tab_btn2.setOnClickListener(this);

        tab_textView1 = (TextView)findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView)findViewById(R.id.tab_textView2);

		tab_icon1 = (ImageView)findViewById(R.id.tab_icon1);
		tab_icon2 = (ImageView)findViewById(R.id.tab_icon2);

		// When the activity is recreated, the FragmentManager restores the previous fragment, so a
		// new one is placed only while the container is empty.
		currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
		manager = getFragmentManager();
        Objects.toString(currentFragment);
		if (currentFragment == null){
			transaction = manager.beginTransaction();
			
			// All four fragments are created, though only the one matching type is placed.
			Fragment 
				applyBlackoutCustFragment = new ApplyBlackoutCustFragment(),
				applyBlackoutMapFragment = new ApplyBlackoutMapFragment(),
				applyBlackoutAddrFragment = new ApplyBlackoutAddrFragment(),
				applyBlackoutEquipmentFragment = new ApplyBlackoutEquipmentFragment();
			// A missing or unknown type commits an empty transaction and leaves the container
			// empty.
			if(bundle != null && bundle.containsKey("type"))
			{
				if("1".equals(bundle.getString("type")))
				{
					
					transaction.replace(R.id.fragment_container, applyBlackoutCustFragment,"applyBlackoutCustFragment");
				}
				else if("2".equals(bundle.getString("type")))
				{
					
					transaction.replace(R.id.fragment_container, applyBlackoutAddrFragment,"applyBlackoutAddrFragment");
				}
				else if("3".equals(bundle.getString("type")))
				{
					
					transaction.replace(R.id.fragment_container, applyBlackoutMapFragment,"applyBlackoutMapFragment");
				}
				else if("4".equals(bundle.getString("type")))
				{
					// This type "4" styling is repeated in toblackoutEquipment, so the two must be
					// changed together.
					transaction.replace(R.id.fragment_container, applyBlackoutEquipmentFragment,"applyBlackoutEquipmentFragment");

					tab_textView2.setTextColor(getResources().getColor(R.color.White));
					tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
					tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
					tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
					tab_icon2.setVisibility(View.VISIBLE);
					tab_icon1.setVisibility(View.INVISIBLE);
					back_btn.setImageResource(R.drawable.icon_btn_close_gray);
					info_btn.setVisibility(View.VISIBLE);
				}
			}
			
			transaction.commit();
		}
	}

	public void toblackoutEquipment(){
		// Restyles this screen like the type "4" branch in declare, before the new instance opens
		// over it.
		tab_textView2.setTextColor(getResources().getColor(R.color.White));
		tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
		tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
		tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
		tab_icon2.setVisibility(View.VISIBLE);
		tab_icon1.setVisibility(View.INVISIBLE);
		back_btn.setImageResource(R.drawable.icon_btn_close_gray);

		// A new instance of this screen is started with type "4" rather than swapping fragments in
		// place; this instance is not finished, so it relies on finishAllActivitiesV to remove
		// earlier screens.
		globalVariable.finishAllActivitiesV();
		startActivity(new Intent(ApplyBlackoutTab1Step1Activity.this, ApplyBlackoutTab1Step1Activity.class).putExtra("type","4"));
	}
}
