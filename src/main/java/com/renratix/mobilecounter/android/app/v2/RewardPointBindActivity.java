/*
 * Binds an electric number to the member's account by taking a bill number, typed or read from a
 * QR code, and posting it to the server. onCreate reads the launch extras, then declare wires the
 * views and at once requests the electric number's info, which sets theLastPeriod for the scan
 * check. The scan dialog starts either ScanActivity or the system image picker, and
 * onActivityResult passes the decoded text to handleDecode. handleDecode checks the text against
 * electricNumber and theLastPeriod and fills the bill number field. The send button calls
 * bindElectric, whose success dialog closes the screen.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaDialogUtil;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;

/**
 * Acts as the click listener for the five views wired in declare and dispatches on the view id in
 * onClick.
 */
public class RewardPointBindActivity extends BasicActivity implements OnClickListener {
	
	private static final String TAG = RewardPointBindActivity.class.getSimpleName();
	
	/**
	 * Permission request codes; onRequestPermissionsResult acts only on REQUEST_CAMERA.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_SD = 2;
	
	/**
	 * Activity request codes for the gallery pick and ScanActivity; onActivityResult dispatches on
	 * them and the static getters return them.
	 */
	private static int REQ_SEL_PHOTO_SCAN = 1001; //選取照片
    private static int REQ_SHOT_SCAN = 1002;//現在拍照
	
	
	/**
	 * Created in declare and dismissed by every callback of both requests, whether on success,
	 * error or login timeout.
	 */
	public Dialog progress_dialog;
	public TextView title_textView;
	public GlobalVariable globalVariable;
	public ExtendedDataHolder extras;
	public Bundle bundle;
	public HashMap<String,Object> dataMap;
	public ImageView back_btn,info_btn,scan_btn;
	public LinearLayout send_btn;
	public TextView scan_sample_textView;
	public EditText billNo_editText;
	public TextInputLayout til_billNo;
	public TextView bill_month_textView;
	
	public boolean isInit = true; 
	public final static int ZERO = 0;
	
	/**
	 * Comes from the launch extras, is sent with both requests, and is compared with the first 11
	 * characters of a scanned code.
	 */
	private String electricNumber = "";
	/**
	 * Comes from the extras and is sent, as token, only by bindElectric.
	 */
	private String tppipToken = "";
	/**
	 * billNo and billMonth hold the last split made by handleDecode; billNo goes into the edit
	 * text only when billMonth equals theLastPeriod.
	 */
	private String billNo = "";
	private String billMonth = "";
	/**
	 * Stays empty until getElectricInfo succeeds or setTheLastPeriod is called; while it is empty
	 * every scan fails the period check and bindElectric posts an empty period.
	 */
	private String theLastPeriod = "";
	
	
	public String customNo;  
	
	/**
	 * 綁定電號
	 */
	public void bindElectric(){
		// Only a 14- or 16-character bill number passes; a 15-character entry, for example, fails
		// both tests, marks the input layout with an error and sends nothing.
		if(ApplyFormHelper.getTextLength(billNo_editText)!=14 &&
			ApplyFormHelper.getTextLength(billNo_editText) != 16	){
			globalVariable.showInputErrorWithFocus(til_billNo,"格式錯誤");
			return;
		}
		// The body carries token, the field text under billNo, period and electricNumber, and the
		// stored access token goes with the call.
		HashMap<String,Object> params = MediaDialogUtil.createParams(progress_dialog);
		params.put("token", tppipToken);
		ApplyFormHelper.putTextInto(billNo_editText, params, "billNo");
		params.put("period", theLastPeriod);
		MediaDialogUtil.addParam(params, "electricNumber", electricNumber)
			   .execute("POST","member/tppip/bindElectric",globalVariable.getStringPreference("access_token",this),params,getApplicationContext(),new RequestTaskHandler(){

			@Override
			public void onPostExecute(Map<String, Object> response) {
				try{
					// A missing or non-integer code throws here and lands in the catch, which
					// shows the generic error title.
					int code = (Integer) response.get("code");
					switch(code){
					// Code 1 means the binding worked; any other code shows the server's message
					// text.
					case 1:
						showBindDialog();
						break;
					default:
						globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this, response.get("message").toString());
						break;
					}
				}catch(Exception e){
					Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
				}
				// Runs after either branch, so the progress dialog closes whether the call
				// succeeded or failed.
				progress_dialog.dismiss();
			}

			@Override
			public void loginTimeOut(Map<String, Object> response) {
				// A login timeout only closes the progress dialog; no message is shown here.
				progress_dialog.dismiss();
			}
			   
		   });
	}
	
	/**
	 * 取得電號資訊
	 */
	public void getElectricInfo(){
		// Sends only electricNumber; the reply fills the period label and theLastPeriod, which
		// both handleDecode and bindElectric read.
		HashMap<String,Object> params = MediaDialogUtil.createParams(progress_dialog);
		MediaDialogUtil.addParam(params, "electricNumber", electricNumber)
			   .execute("POST","member/tppip/elec/info",globalVariable.getStringPreference("access_token",this),params,getApplicationContext(),new RequestTaskHandler(){

			@Override
			public void onPostExecute(Map<String, Object> response) {
				try{
					int code = (Integer) response.get("code");
					switch(code){
					case 1:
						// data must be a map holding theLastPeriodText and theLastPeriod; if
						// either key is missing the call throws into the catch and theLastPeriod
						// keeps its old value.
						Map<String,Object> info_map = (Map<String, Object>) response.get("data");
						
						/**本期帳單期間顯示文字**/
						bill_month_textView.setText(info_map.get("theLastPeriodText").toString());
						/**本期帳單期間**/
						theLastPeriod = info_map.get("theLastPeriod").toString();
						break;
					default:
						globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this, response.get("message").toString());
						break;
					}
				}catch(Exception e){
					Log.getStackTraceString(e);
					globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
				}
				progress_dialog.dismiss();
			}

			@Override
			public void loginTimeOut(Map<String, Object> response) {
				progress_dialog.dismiss();
			}
			   
		   });
	}
	
	/**
	 * Only a refused camera request gets an answer, and an empty result array counts as refused. A
	 * granted result starts nothing, so the user taps the scan option again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] paramArrayOfString, int[] paramArrayOfInt) {
		// 相機權限被拒時顯示提示
		if (requestCode == REQUEST_CAMERA && (paramArrayOfInt.length <= 0 || paramArrayOfInt[0] != PackageManager.PERMISSION_GRANTED)) {
			final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
			dialog.setCancelable(false);
			dialog.show();
			View alertView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
			TextView msg_textView = (TextView) MediaDialogUtil.setViewAndFind(dialog, alertView, R.id.msg_textView);
			msg_textView.setText(getResources().getString(R.string.camera_error));
			// The OK button only dismisses the notice; it neither retries the request nor opens
			// any settings.
			LinearLayout ok_btn = (LinearLayout) alertView.findViewById(R.id.ok_btn);
			TextView ok_textView = (TextView) alertView.findViewById(R.id.ok_textView);
			ok_textView.setText(getResources().getString(R.string.I_know));
			ok_btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Must run after setContentView and after bundle is read in onCreate, because it looks up
	 * views and takes electricNumber and tppipToken from bundle.
	 */
	private void declare() {
		extras = ExtendedDataHolder.getInstance(this);
		globalVariable = (GlobalVariable)getApplicationContext();
		// globalVariable has to be assigned first because the progress dialog is built through it.
		progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);
		
		
		title_textView = (TextView)findViewById(R.id.title_textView);
		LinearLayout root_layout = (LinearLayout)findViewById(R.id.root_layout);
		globalVariable.attachTouchListenerRecursive(root_layout);
		
		
		
		til_billNo = (TextInputLayout)findViewById(R.id.til_billNo);
		
		
		
		back_btn = (ImageView)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		info_btn = (ImageView)findViewById(R.id.info_btn);
		info_btn.setOnClickListener(this);
		
		scan_btn = (ImageView)findViewById(R.id.scan_btn);
		scan_btn.setOnClickListener(this);
		
		send_btn = (LinearLayout)findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		
		scan_sample_textView = (TextView)findViewById(R.id.scan_sample_textView);
		scan_sample_textView.setOnClickListener(this);
		
		billNo_editText = (EditText)findViewById(R.id.billNo_editText);
		bill_month_textView = (TextView)findViewById(R.id.bill_month_textView);
		
		electricNumber = bundle.getString("electricNumber");
		tppipToken = bundle.getString("tppipToken");
		// Fetching the info here sets theLastPeriod early, so that later scans can be checked
		// against it.
		getElectricInfo();
		
		
	}
	
	@SuppressLint("NewApi")
	private void initScanDialog(String spec_str){		
		// Each option dismisses the dialog first. It then either starts its activity or, lacking
		// permission, asks for it and stops there.
		final Dialog dialog = new Dialog(this,R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_photo_dialog);		
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		// Width is the screen width less 40 dp; a 1080-pixel screen where 40 dp is 120 pixels
		// gives 960 pixels.
		dialogWindow.setLayout(CustUtil.getWitdth(this)-globalVariable.dpToPx(this,40), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		FrameLayout photo1_btn = (FrameLayout)dialog.findViewById(R.id.photo_btn1);
		FrameLayout photo2_btn = (FrameLayout)dialog.findViewById(R.id.photo_btn2);
		FrameLayout cancel_button = (FrameLayout)dialog.findViewById(R.id.cancel_button);
		
		TextView photo1_textView = (TextView)dialog.findViewById(R.id.photo1_text);
		photo1_textView.setText("直接掃瞄");
		
		TextView title3_textView = (TextView)dialog.findViewById(R.id.title3_textView);
		title3_textView.setText("QrCode識別");
		
		
		photo1_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//（步驟1）是否獲取相機權限
				if(globalVariable.hasCameraPermission()){
					// The result returns under REQ_SHOT_SCAN with the text in the rawResult extra.
					Intent scan_intent = new Intent(RewardPointBindActivity.this,ScanActivity.class);
					scan_intent.putExtra("type", "point_bind");
					startActivityForResult(scan_intent, REQ_SHOT_SCAN);
				}else{
					//向使用者要求權限
					ActivityCompat.requestPermissions(RewardPointBindActivity.this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
				}
			}
		});
		
		photo2_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//（步驟1）是否獲取外部檔案存取權限
				if(globalVariable.hasStoragePermission()){
					Uri pick_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					// The picker opens only when the resolver count is above zero; at zero the tap
					// does nothing beyond closing the dialog.
					int count_resolver = ApplyFormHelper.countResolver(Intent.ACTION_PICK,pick_uri, "image/*",getPackageManager(),1);
		            if (count_resolver > 0) {
		            	Intent intent = ApplyFormHelper.createPickIntent(Intent.ACTION_PICK,pick_uri, "image/*","選取照片");
			            startActivityForResult(intent, REQ_SEL_PHOTO_SCAN);
		            }
				}else{
					// API 33 and later ask for READ_MEDIA_IMAGES; earlier versions ask for
					// READ_EXTERNAL_STORAGE.
					ActivityCompat.requestPermissions(RewardPointBindActivity.this, (Build.VERSION.SDK_INT >= 33) ? new String[] { Manifest.permission.READ_MEDIA_IMAGES } : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_SD);
				}
			}
		});
		
		cancel_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
		// On a device without a camera the direct-scan option is hidden, leaving the gallery pick
		// and cancel.
		if(!(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))){//Camera HW
			photo1_btn.setVisibility(View.GONE);
		}
		
	}
	
	/**
     * QR code 解碼
     * @param values
     */
    public void handleDecode(String values) {
    	// Takes 30 or 32 characters: the first 11 must equal electricNumber, the last 5 must equal
    	// theLastPeriod, and the middle is the bill number. A 30-character value leaves 19 after
    	// the first 11, split into 14 and 5; 32 gives 16 and 5, the two lengths bindElectric
    	// accepts.
    	if(values.length()!=30 && 
    		values.length()!=32){
    		globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this,"格式錯誤");
			return;
		}
    	
		/**電號**/
		String _electricNumber = values.substring(0,11);
		if(!electricNumber.equals(_electricNumber)){
			globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this,"非本電號單據，請重新確認");
			return;
		}
		// billNo and billMonth are stored even when the period check below fails; in that case
		// only the edit text is left unchanged.
		String values_tmp = values.substring(11,values.length());
		/**本期帳單期間**/
		billMonth = values_tmp.substring(values_tmp.length()-5,values_tmp.length());
		/**新版電費單號**/
		billNo = values_tmp.substring(0,values_tmp.length()-5);
		if(!theLastPeriod.equals(billMonth)){
			globalVariable.showSimpleErrorDialog(RewardPointBindActivity.this,"掃描資料非最新一期帳單年月！");
			return;
		}else{
			billNo_editText.setText(billNo);
		}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent); 
		if(requestCode==REQ_SEL_PHOTO_SCAN){//讀取手機內的QRcode
        	if(resultCode!=Activity.RESULT_OK)
        		return;
            // A cancelled pick or an intent with no data URI ends here without any message.
            Uri up = returnedIntent.getData();
            if(up==null) 
            	return;
            Uri[] ups = {up};
            int LIMIT_IMG_WIDTH = 512;
            int LIMIT_IMG_HEIGHT = 512;
            // A single URI is passed in, so only the first returned file is used.
            File photoFile = UriTool.getFilesFromUris(this,ups, true)[0];
            String path = photoFile.getPath();
            // The bitmap comes from ImageTool within 512-by-512 limits; decodeQrCode then returns
            // the text, or null, which shows the unrecognized-image message.
            Bitmap bitmap = ImageTool.getBitmapByViewSize(path , LIMIT_IMG_WIDTH , LIMIT_IMG_HEIGHT);
    		int w = bitmap.getWidth();
            
    		String resultString = InputValidator.decodeQrCode(bitmap);
    		if(resultString != null)
            	handleDecode(resultString);
            else{
            	globalVariable.showSimpleErrorDialog(this,"無法識別");
            }	
		}else if(requestCode==REQ_SHOT_SCAN){//掃描器
			// A cancelled scan does nothing; otherwise the rawResult extra goes to handleDecode.
			if(resultCode==Activity.RESULT_OK){
				Bundle bundle=returnedIntent.getExtras();
		        String resultString=bundle.getString("rawResult");
		        handleDecode(resultString);
	        }
		}
	}
	
	@Override
	public void onClick(View v) {
		// info_btn and scan_sample_textView open two different sample layouts through the same
		// simple dialog.
		switch(v.getId()){
		case R.id.back_btn:
			finish();
		break;
		case R.id.info_btn:
			showSimpleDialog(R.layout.layout_point_bind_sample1_dialog);
		break;
		case R.id.scan_btn:
			initScanDialog("");
		break;
		case R.id.send_btn:
			bindElectric();
		break;
		case R.id.scan_sample_textView:
			showSimpleDialog(R.layout.layout_point_bind_sample2_dialog);
		break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features and fullscreen are requested before setContentView, since Android
		// requires features to be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_reward_point_bind);
		
		// Read before declare, which takes electricNumber and tppipToken from it.
		bundle = getIntent().getExtras();
		
		declare();

		globalVariable.logFunctionEvent(this,"Y","申辦","申辦-首頁");
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	/***
	 * 顯示綁定成功視窗
	 */
	public void showBindDialog(){
		// The dialog is not cancelable, so OK is its only exit; OK also finishes this activity.
		final Dialog dialog = new Dialog(RewardPointBindActivity.this,R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_point_bind_dialog);	
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		// Uses the same width rule as the scan dialog, screen width less 40 dp, through
		// GlobalVariable.getDisplayWidth.
		dialogWindow.setLayout(GlobalVariable.getDisplayWidth(this)-globalVariable.dpToPx(this,40), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		FrameLayout ok_btn = (FrameLayout)dialog.findViewById(R.id.ok_btn);
		
		ok_btn.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
		dialog.show();
	}
	/***
	 * 顯示對話框
	 */
	public void showSimpleDialog(int layout){
		// The dialog is not cancelable, so the close_btn found below is the only way to dismiss
		// it.
		final Dialog dialog = new Dialog(this,R.style.selectorDialog_v3);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialogWindow.setLayout(GlobalVariable.getDisplayWidth(this)-globalVariable.dpToPx(this,40), ViewGroup.LayoutParams.WRAP_CONTENT);
		// The layout passed in must contain a LinearLayout with id close_btn; otherwise the lookup
		// gives null and setting the listener throws.
		LinearLayout close_btn = (LinearLayout)dialog.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}
	/**
	 * Return the request codes that onActivityResult dispatches on.
	 */
	public static int getReqSelPhotoScan(){
		return REQ_SEL_PHOTO_SCAN;
	}
	public static int getReqShotScan(){
		return REQ_SHOT_SCAN;
	}
	
	/**
	 * Sets theLastPeriod without calling getElectricInfo; handleDecode and bindElectric then use
	 * this value.
	 */
	public static void setTheLastPeriod(RewardPointBindActivity activity, String string){
		activity.theLastPeriod = string;
	}
}
