/*
 * Shows the outcome of a blackout application from the launching intent's extras and then sends
 * the user onward. declare reads the extras once in onCreate. The "apiName" extra picks one of two
 * layouts: the equipment layout, filled from the server reply and the parameters kept in
 * ExtendedDataHolder, or the customer layout, which inflates one card per entry in the reply's
 * data list. Leaving by back press, back_btn or case_btn runs getRandom, which fetches a
 * questionnaire and either offers it in a modal dialog or closes every screen registered in
 * finishableActivitiesV. The tabs restart the flow: tab_btn1 opens ApplyBlackoutTab1Activity, and
 * tab_btn2 passes the location permission and last-location checks before toblackoutEquipment
 * opens the equipment steps.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import androidx.core.content.ContextCompat;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * declare registers this activity as the click listener for back_btn, case_btn and both tabs, and
 * onClick dispatches on the view id.
 */
public class ApplyBlackoutResultActivity extends BasicActivity implements View.OnClickListener{

	private final static String TAG = ApplyBlackoutResultActivity.class.getSimpleName();
	public TextView title_textView;
	public ImageView back_btn;
	public FrameLayout tab_btn1,tab_btn2;
	public TextView tab_textView1,tab_textView2;
	public ImageView tab_icon1,tab_icon2;
	public GlobalVariable globalVariable;
	public Dialog progress_dialog;
	/**
	 * Extras of the launching intent, read in onCreate before declare. declare reads "type",
	 * "apiName" and "ret", plus "params" outside the equipment case, and throws a
	 * NullPointerException if the bundle or "apiName" is missing.
	 */
	public Bundle bundle;
	public LinearLayout item_layout;
	public TextView step1_textView;
	public TextView type_textView;
	/**
	 * The "type" extra. The values cust, addr, map and equipment set the step label, and onClick
	 * honours tab_btn1 only when the type is equipment and tab_btn2 only when it is not.
	 */
	public String type;
	public LinearLayout cust_layout,equipment_layout;
	public LinearLayout case_btn;
	public static final int DEFAULT_CODE = 0;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; it
	 * equals DEFAULT_CODE, 0.
	 */
	private static final int REQUEST_GPS = DEFAULT_CODE;
	public int gps_permission;
	/**
	 * Checked for null before a location is requested; while it is non-null, a granted permission
	 * leads to no location lookup.
	 */
	public LatLng currentLatLng;
	

	@Override 
	public void onResume(){
		super.onResume();
		// Registered on every resume so finishAllActivitiesV can finish this screen with the rest of
		// the apply flow; resuming more than once adds it again.
		globalVariable.finishableActivitiesV.add(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_apply_blackout_result);
    	bundle = getIntent().getExtras();
    	declare();
	}

	// Asks for a questionnaire; shows it if one is returned, otherwise closes the apply flow
	private void getRandom(){
		// The progress dialog is passed to the params helper, and both callbacks below dismiss it,
		// so each reply path ends with it closed.
		HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
		new RequestTask().execute("POST","/questionnaire/random/"+4+"",
				globalVariable.getStringPreference("access_token", ApplyBlackoutResultActivity.this),params,getApplicationContext(),new RequestTaskHandler(){

					@Override
					public void onPostExecute(Map<String, Object> retdata) {
						progress_dialog.dismiss();
						int resultCode;
						try{
							// A missing code throws on unboxing, and a non-map data value throws
							// on the cast below; the catch treats both like a failed reply and
							// closes the flow.
							resultCode = (Integer)retdata.get("code");
							switch(resultCode){
							case 1:
								Objects.toString(retdata.get("data"));
								// An empty-string data value means there is no questionnaire, and
								// the flow closes; any other value is cast to a map.
								if(!"".equals(retdata.get("data"))){
									HashMap<String,Object> dataMap = (HashMap<String, Object>)retdata.get("data");
									 showQuestionnaireDialog(dataMap);
								}else{
									globalVariable.finishAllActivitiesV();
								}
								break;
							default:
								globalVariable.finishAllActivitiesV();
								break;
							}
						}catch(Exception e){
							globalVariable.finishAllActivitiesV();
							Log.getStackTraceString(e);
						}
						
					}

					@Override
					public void loginTimeOut(Map<String, Object> retdata) {
						progress_dialog.dismiss();
					}
			
		});
	}

	
	/**
	 * The dialog is not cancellable, so the user leaves only through send_btn or close_btn, and
	 * both dismiss it and then call finishAllActivitiesV.
	 */
	private void showQuestionnaireDialog(HashMap<String, Object> dataMap){
		final GlobalVariable globalVariable = (GlobalVariable)getApplicationContext();
		final Dialog dialog = new Dialog(this,R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_questionnaire_dialog);
		final Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);
		// The width is the display width minus a 40 dp margin converted to pixels, for example
		// 1080 px minus 120 px at three pixels per dp gives 960 px; the height wraps the content.
		window.setLayout(GlobalVariable.getDisplayWidth(this) - (globalVariable.dpToPx(this, 40)),LayoutParams.WRAP_CONTENT);
		final TextView title1_textView,title3_textView,send_btn_textView;
		title1_textView = (TextView)dialog.findViewById(R.id.title1_textView);
		title3_textView = (TextView)dialog.findViewById(R.id.title3_textView);
		send_btn_textView = (TextView)dialog.findViewById(R.id.send_btn_textView);
		
		android.support.v4.media.ScreenSnippets.setTextsFromMap(dataMap, "subject",title1_textView, "description", title3_textView);
		
		LinearLayout close_btn,send_btn;
		
		close_btn = (LinearLayout)dialog.findViewById(R.id.close_btn);
		send_btn = (LinearLayout)dialog.findViewById(R.id.send_btn);
		send_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Bundle dataBundle = new Bundle();
				// The whole map travels as the Serializable "dataMap" extra, and the loop below
				// also copies each entry under its own key.
				dataBundle.putSerializable("dataMap", dataMap);
				
				Intent intent = new Intent(ApplyBlackoutResultActivity.this, QuestionnaireDetailActivity.class);
				intent.putExtras(dataBundle);

				for(String key : dataMap.keySet()) {
					android.support.v4.media.ScreenSnippets.putExtraText(dataMap, key, intent, key); 
				}
				
				// The detail screen is started first, and then the registered flow screens are
				// finished, this one included because onResume added it.
				startActivity(intent);
				globalVariable.finishAllActivitiesV();
			}
		});
		close_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				globalVariable.finishAllActivitiesV();
			}
		});
		dialog.show(); 
	}
	
	/**
	 * Only the GPS provider's enabled state is checked. When it is on, the fused client's last
	 * known location is requested, and any success, even with a null Location, moves on to
	 * toblackoutEquipment. When GPS is off, an error dialog says location service is off.
	 */
	public void getDeviceLocation() {
		       LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		     if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		    	 FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		            Task<Location> locationResult = fusedLocationProviderClient.getLastLocation();
		            // Success runs on the main thread, which toblackoutEquipment needs because it
		            // changes views and starts an activity.
		            locationResult.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Location>() {
		                @Override
		                public void onSuccess(Location location) {
		                		toblackoutEquipment();
		                }
		            });
		            // On failure nothing moves on, and the user stays on this screen without a
		            // message.
		            locationResult.addOnFailureListener(new OnFailureListener() {
		                @Override
		                public void onFailure(Exception e) {
		                	Log.getStackTraceString(e);
		                }
		            });
		     }else{
		    	 globalVariable.showSimpleErrorDialog(this, "定位服務尚未開啟，無法進行報修作業");
		     }
	}

	/**
	 * Asks for fine location when it is not yet granted, and the answer arrives in
	 * onRequestPermissionsResult. When it is already granted, this goes straight to
	 * getDeviceLocation unless currentLatLng is set.
	 */
	private void check_GPS_permission(){
		gps_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if(gps_permission != PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_GPS);
		}else{
			Objects.toString(currentLatLng);
			if(currentLatLng == null){
				getDeviceLocation();
			}
		}	
	}
	
	/**
	 * Runs after setContentView and after bundle is read, because it looks up views and extras. It
	 * also sets globalVariable, which onResume uses after onCreate.
	 */
	private void declare(){
		globalVariable = (GlobalVariable)getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		
		LinearLayout root_layout = (LinearLayout)findViewById(R.id.root_layout);
		globalVariable.attachTouchListenerRecursive(root_layout);
		type_textView = (TextView)findViewById(R.id.type_textView);
		type_textView.setVisibility(View.GONE);
		type = bundle.getString("type");
		step1_textView = (TextView)findViewById(R.id.step1_textView);
		// An unrecognised type leaves the label the layout defines.
		if("cust".equals(type)){
			step1_textView.setText("輸入電號");
		}else if("addr".equals(type)){
			step1_textView.setText("輸入地址");
		}else if("map".equals(type)){
			step1_textView.setText("點選地址");
		}else if("equipment".equals(type)){
			step1_textView.setText("資料輸入");
		}
		tab_btn1 = (FrameLayout)findViewById(R.id.tab_btn1);
		tab_btn1.setOnClickListener(this);
		tab_btn2 = (FrameLayout)findViewById(R.id.tab_btn2);
		tab_btn2.setOnClickListener(this);
		tab_textView1 = (TextView)findViewById(R.id.tab_textView1);
		tab_textView2 = (TextView)findViewById(R.id.tab_textView2);
		tab_icon1 = (ImageView)findViewById(R.id.tab_icon1);
		tab_icon2 = (ImageView)findViewById(R.id.tab_icon2);
		back_btn = (ImageView)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		case_btn = (LinearLayout)findViewById(R.id.case_btn);
		case_btn.setOnClickListener(this);
		
		cust_layout = (LinearLayout)findViewById(R.id.cust_layout);
		equipment_layout = (LinearLayout)findViewById(R.id.equipment_layout);
		
		@SuppressWarnings("unchecked")
		HashMap<String,Object> returnDataMap = (HashMap<String,Object>)bundle.getSerializable("ret");
		
		// The branch is picked by the "apiName" extra, not by type. It highlights tab 2 for
		// equipment and tab 1 otherwise.
		if(bundle.getString("apiName").contains("equipment")){
			 tab_textView2.setTextColor(getResources().getColor(R.color.White));
			 tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
			 tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
			 tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
			 tab_icon2.setVisibility(View.VISIBLE);
			 tab_icon1.setVisibility(View.INVISIBLE);
			 item_layout = (LinearLayout)findViewById(R.id.item_layout);
			 item_layout.removeAllViews();
			 LinearLayout item_layout_h = (LinearLayout)findViewById(R.id.layout_apply_blackout_result_equipment_item);
			 // The equipment values are not in the bundle but in ExtendedDataHolder under
			 // "blackoutEquipment_params". That map needs contactName, contactPhone, note and
			 // image1 to image5; a missing key makes toString throw.
			 HashMap<String,Object> blackoutEquipment_params = (HashMap<String,Object>)ExtendedDataHolder.getInstance(this).getExtra("blackoutEquipment_params");
			 TextView applNo_textView_h = (TextView)item_layout_h.findViewById(R.id.applNo_textView);
			 TextView name_textView = (TextView)findViewById(R.id.name_textView);
			 TextView phone_textView = (TextView)findViewById(R.id.phone_textView);
			 TextView note_textView_h = (TextView)item_layout_h.findViewById(R.id.note_textView);
			
			 // Here ret's data is a single map holding applNo, unlike the list read in the
			 // customer branch.
			 applNo_textView_h.setText(((HashMap<String,Object>)returnDataMap.get("data")).get("applNo").toString());	
			 name_textView.setText(blackoutEquipment_params.get("contactName").toString());
			 phone_textView.setText(blackoutEquipment_params.get("contactPhone").toString());
			 note_textView_h.setText(blackoutEquipment_params.get("note").toString());
			 ArrayList<String> image_list = new ArrayList<String>(); 
			 // Empty image strings are skipped, so the kept images are packed together: with
			 // image1 empty and image2 set, image2 fills icon1_image.
			 for(int i=1;i<=5;i++){
				 String image_str = blackoutEquipment_params.get("image"+i).toString();
				 if(!image_str.equals("")){
					 image_list.add(image_str);
				 }
			 }
			 LinearLayout title4_zone = (LinearLayout)item_layout_h.findViewById(R.id.title4_zone);
			 // The title4 row shows only for four or five images; three or fewer hide it.
			 title4_zone.setVisibility((image_list.size() > 3)?View.VISIBLE:View.GONE);
			 for(int i=0;i<image_list.size();i++){
				// View ids are looked up by name, icon1_image to icon5_image, so the layout must
				// define those ids.
				int id = getResources().getIdentifier("icon"+(i+1)+"_image","id",getPackageName());
				ImageView img = (ImageView)item_layout_h.findViewById(id);
				img.setImageBitmap(ImageTool.decodeBase64(image_list.get(i))); 
			}
			 
			 equipment_layout.setVisibility(View.VISIBLE);
			 cust_layout.setVisibility(View.GONE);
		}else{
			 equipment_layout.setVisibility(View.GONE);
			 cust_layout.setVisibility(View.VISIBLE);
			 tab_textView1.setTextColor(getResources().getColor(R.color.White));
			 tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
			 tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
			 tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
			 tab_icon1.setVisibility(View.VISIBLE);
			 tab_icon2.setVisibility(View.INVISIBLE);
			
			 @SuppressWarnings("unchecked")
			HashMap<String,Object> userParams = (HashMap<String,Object>)bundle.getSerializable("params");
			 
			 Objects.toString(userParams);
			 
			 TextView name_textView = (TextView)findViewById(R.id.name_textView);
			 TextView phone_textView = (TextView)findViewById(R.id.phone_textView);
			 android.support.v4.media.ScreenSnippets.setTextsFromMap(userParams, "contactName",name_textView, "contactPhone", phone_textView);
			 item_layout = (LinearLayout)findViewById(R.id.item_layout);
			 item_layout.removeAllViews();
			 // In this branch ret's data is a list with one map per result, and each map is read
			 // for applNo, customNo, customAddr and message.
			 ArrayList<HashMap<String,Object>> data_list = (ArrayList<HashMap<String,Object>>)returnDataMap.get("data");
			 // A single result uses layout a and hides type_textView. Zero or several results use
			 // layout b for every entry and show type_textView, so an empty list shows the label
			 // with no cards.
			 if(data_list.size() == 1){
				 HashMap<String,Object> data_map = (HashMap<String,Object>)data_list.get(0);
				 View blackout_result_item_view = getLayoutInflater().inflate(R.layout.layout_apply_blackout_result_a, null);
				 TextView applNo_textView = (TextView)blackout_result_item_view.findViewById(R.id.applNo_textView);
				 TextView content_text1 = (TextView)blackout_result_item_view.findViewById(R.id.content_text1);
				 TextView content_text2 = (TextView)blackout_result_item_view.findViewById(R.id.content_text2);
				 TextView status_textView = (TextView)blackout_result_item_view.findViewById(R.id.status_textView);
				 applNo_textView.setText(data_map.get("applNo").toString());
				 content_text1.setText(InputValidator.formatBarcode(data_map.get("customNo").toString()));
				 android.support.v4.media.ScreenSnippets.setTextsFromMap(data_map, "customAddr", content_text2, "message", status_textView);
				 LinearLayout info1_layout = (LinearLayout)blackout_result_item_view.findViewById(R.id.info1_layout);
				 String type = bundle.getString("type");
				 // For map and address searches, info1_layout is hidden.
				 if("map".equals(type) || "addr".equals(type)){
					 info1_layout.setVisibility(View.GONE);
				 }
				 item_layout.addView(blackout_result_item_view);
				 type_textView.setVisibility(View.GONE);
			 }else{
				 for(int i=0;i<data_list.size();i++){
					 HashMap<String,Object> data_map = (HashMap<String,Object>)data_list.get(i);
					 View blackout_result_item_view = getLayoutInflater().inflate(R.layout.layout_apply_blackout_result_b, null);
					 TextView applNo_textView = (TextView)blackout_result_item_view.findViewById(R.id.applNo_textView);
					 TextView content_text1 = (TextView)blackout_result_item_view.findViewById(R.id.content_text1);
					 TextView content_text2 = (TextView)blackout_result_item_view.findViewById(R.id.content_text2);
					 TextView status_textView = (TextView)blackout_result_item_view.findViewById(R.id.status_textView);
					 applNo_textView.setText(data_map.get("applNo").toString());
					 content_text1.setText(InputValidator.formatBarcode(data_map.get("customNo").toString()));
					 android.support.v4.media.ScreenSnippets.setTextsFromMap(data_map, "customAddr", content_text2, "message", status_textView);
					 item_layout.addView(blackout_result_item_view);
				 }
				 type_textView.setVisibility(View.VISIBLE);
		 }
		}
	 }
	    
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if(requestCode == REQUEST_GPS){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				if(currentLatLng == null){
					getDeviceLocation();
				}
			}else{
				globalVariable.showSimpleErrorDialog(this, getResources().getString(R.string.gps_error));
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		getRandom();
	}

	@Override
	public void onClick(View view) {
		
		switch(view.getId()){
			case R.id.back_btn:
			case R.id.close_btn:
			case R.id.case_btn:
				getRandom();
			 break;
			case R.id.tab_btn1:
				 // The tab highlight is applied before finishing the flow and starting
				 // ApplyBlackoutTab1Activity; for any other type the click does nothing.
				 if("equipment".equals(type)){
					 tab_textView1.setTextColor(getResources().getColor(R.color.White));
					 tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
					 tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
					 tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
					 tab_icon1.setVisibility(View.VISIBLE);
					 tab_icon2.setVisibility(View.INVISIBLE);
					 globalVariable.finishAllActivitiesV();
					 startActivity(new Intent(this,ApplyBlackoutTab1Activity.class));
				 }
				  break;
			case R.id.tab_btn2:
				  // Only non-equipment results can switch to equipment, and the switch happens
				  // only after the permission, GPS and last-location checks succeed.
				  if(!"equipment".equals(type)){
					  check_GPS_permission();
				  }
				  break;
		}
		
	}

	/**
	 * Reached from the location success callback. It highlights tab 2, swaps the back icon, closes
	 * the registered flow screens and starts ApplyBlackoutTab1Step1Activity with type "4".
	 */
	public void toblackoutEquipment(){
		 tab_textView2.setTextColor(getResources().getColor(R.color.White));
		 tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
		 tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
		 tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
		 tab_icon2.setVisibility(View.VISIBLE);
		 tab_icon1.setVisibility(View.INVISIBLE);
		 back_btn.setImageResource(R.drawable.icon_btn_close_gray);
		 globalVariable.finishAllActivitiesV();
		 startActivity(new Intent(this,ApplyBlackoutTab1Step1Activity.class)
		 .putExtra("type", "4")
		 );
	}
}
