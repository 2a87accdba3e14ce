/*
 * Lets a signed-in member bind an electricity customer number to their account, either typed into
 * the form or filled in from a scanned or picked QR code image. Taps arrive at onClick, which
 * validates the form before POSTing an add request, or opens a dialog that starts a camera scan or
 * a photo pick. Both routes return through onActivityResult into handleDecode, which looks the
 * number up on the server and fills in the customer number and name fields. A successful add
 * appends the returned record to the "electricList" cached in ExtendedDataHolder, which
 * onBackPressed reads to decide whether the screens in activityStackY are also finished.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.ScreenSnippets;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.security.VerificationUtil;

import analytics.EventTracker;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ENubmerAddActivity extends BasicActivity implements OnClickListener, OnTouchListener{
    

	public ImageView scan_btn, back_btn;
	public FrameLayout add_btn;
	public GlobalVariable globalVariable;
	public static final int ZERO = 0;
	public Map<String, Object> memberData;
	public Bundle bundle;
    /**
     * Permission request codes passed to ActivityCompat.requestPermissions; they are kept apart
     * from the activity-result codes 1001 and 1002.
     */
    private static final int REQUEST_CAMERA = 1, REQUEST_SD = 2;
    public ExtendedDataHolder extras;
	public Dialog progress_dialog;
    private static final String TAG = "ENubmerAddActivity"; 
    
    public TextInputLayout til_customNo, til_nickname, til_name;
	public EditText customNo_editText, nickname_editText,name_editText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before requestWindowFeature and setContentView, and the window
        // feature is requested before the content view is set, as Android requires.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);        

        setContentView(R.layout.activity_enumber_add);
        // The intent extras are stored here but are not read anywhere else in this class.
        this.bundle = getIntent().getExtras();
        
        
        declare();
       
    }
    @Override
	public void onResume() {
		super.onResume();
		 // globalVariable is assigned in declare() during onCreate, so it is already set when
		 // onResume first runs.
		 globalVariable.activityContext = this;
	}  
    /**
     * Activity-result codes for the photo picker and the camera scan; onActivityResult compares
     * requestCode against these same values, which the getters at the end of the class hand out.
     */
    private static int  REQ_SEL_PHOTO_SCAN = 1001, REQ_SHOT_SCAN=1002;
    private void declare(){
    	GlobalVariable globalVariable = ((GlobalVariable)getApplicationContext());
    	this.globalVariable = globalVariable;
    	// progress_dialog is still null at this point, so the helper receives null and its return
    	// value becomes the dialog that every request shows and dismisses.
    	this.progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
    	this.extras = ExtendedDataHolder.getInstance((Context) this);

    	LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
    	globalVariable.attachTouchListenerRecursive(root_layout);
    	
        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        scan_btn = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setVisibility(View.VISIBLE);
        scan_btn.setOnClickListener(this);
    	
        this.customNo_editText = (EditText) findViewById(R.id.customNo_editText);
        this.name_editText = (EditText) findViewById(R.id.name_editText);
        this.nickname_editText = (EditText) findViewById(R.id.nickname_editText);
    	this.til_customNo = (TextInputLayout) findViewById(R.id.til_customNo);
    	this.til_name = (TextInputLayout) findViewById(R.id.til_name);
    	this.til_nickname = (TextInputLayout) findViewById(R.id.til_nickname);
    	
        add_btn = (FrameLayout) findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);        
        
        // memberData comes from the shared holder rather than the intent; doAddAction later calls
        // toString on its "idNumber" entry, so the entry must be present before the add button is
        // used.
        memberData = (Map)this.extras.getExtra("memberData", this);
        
    }

    @SuppressWarnings("unchecked")
	private void addENumber(){

		
		// The checks run in order and stop at the first failure, so only one field shows an error
		// at a time: empty customer number, then empty name, then a name that is not letters or
		// Chinese, then a nickname that is not letters, digits or Chinese.
		if(ApplyFormHelper.isTextEqual(this.customNo_editText,"")==true) {
			globalVariable.showInputErrorWithFocus(til_customNo,"電號不得為空白");
		}
		else if(ApplyFormHelper.isTextEqual(this.name_editText,"")==true) {
			globalVariable.showInputErrorWithFocus(til_name,"戶名不得為空白");
		}
		else if(InputValidator.isLetterOrChinese(this.name_editText.getText().toString())==false) {
			globalVariable.showInputErrorWithFocus(til_name,"戶名需為中英文字");
		}		
		else if(InputValidator.isAlnumOrChinese(this.nickname_editText.getText().toString())==false) {
			globalVariable.showInputErrorWithFocus(til_nickname,"如有多筆電號時，可方便識別，僅限輸入中(英)文與數字");
		}
		else {

			// The analytics event is sent before the request and does not depend on whether the
			// server accepts the number.
			this.sendAddEvent();
	    	
	    	doAddAction();
		}
	}
    
    /**
     * Builds the add request from the three text fields, the member's ID number and fixed bill
     * flags, then POSTs it with the stored access token; the progress dialog stays open until one
     * of the handler callbacks dismisses it.
     */
    private void doAddAction(){
    	// shows the progress dialog and returns a new parameter map
    	HashMap keyValues = ScreenSnippets.showThenNewParams(this.progress_dialog);

		ApplyFormHelper.putText(this.customNo_editText, keyValues, "electricNumber");//電號
		ApplyFormHelper.putText(this.name_editText, keyValues, "electricName");//名稱
		ApplyFormHelper.putText(this.nickname_editText, keyValues, "nickname");//昵稱


		keyValues.put("idNumber", this.memberData.get("idNumber").toString());//ID
		// billPrint and engBill are always sent as the fixed strings "true" and "false", not taken
		// from the form.
		keyValues.put("billPrint", "true");//電子帳單
		keyValues.put("engBill", "false");

		RequestTask request = new RequestTask();
		request.execute("POST", 
				"member/electric/v2/add", 
				this.globalVariable.getStringPreference("access_token",this), 
				keyValues,
				getApplicationContext(),
				new RequestTaskHandler(){
			@Override
			public void loginTimeOut(Map<String, Object> keyValues) {	
				progress_dialog.dismiss();
			}
			@Override
			public void onPostExecute(Map<String, Object> keyValues){
				try{
					final ExtendedDataHolder extras = ExtendedDataHolder.getInstance((Context) ENubmerAddActivity.this);
					// A missing or non-Integer "code" throws here and lands in the catch block,
					// which shows the generic error title instead of the server message.
					int code = (Integer) keyValues.get("code");
					
					switch(code){
					// Code 1 is a new binding: the returned record is appended to the cached list,
					// but only if a list was cached earlier, and the record is then passed to
					// noticeAction for the status check.
					case 1:


						HashMap electric = (HashMap) keyValues.get("data");// 這組電號
						if(extras.hasExtra("electricList")){
							ArrayList<HashMap> electricList = (ArrayList) extras.getExtra("electricList", (Context) ENubmerAddActivity.this);
							electricList.add(electric);
							// The list is written back under the same key after appending, so
							// later readers such as onBackPressed see the new entry.
							extras.putExtra("electricList", electricList, ENubmerAddActivity.this);
						}

						InputValidator.showNothing(ENubmerAddActivity.this, "customerNo_bound");
						ENubmerAddActivity.this.noticeAction(ENubmerAddActivity.this, electric);

						break;
					// Code 2 also appends the returned record to the cached list, but shows the
					// server's message in a dialog instead of running the status check.
					case 2:
						HashMap foundElectric = (HashMap) keyValues.get("data");// 這組電號
						
						if(extras.hasExtra("electricList")){
							ArrayList<HashMap> foundElectricList = (ArrayList) extras.getExtra("electricList", (Context) ENubmerAddActivity.this);
							foundElectricList.add(foundElectric);
							extras.putExtra("electricList", foundElectricList, ENubmerAddActivity.this);
						}
						String message = keyValues.get("message").toString();
						
						CustUtil.showAddDialog4Code2(ENubmerAddActivity.this, message);
						InputValidator.showNothing(ENubmerAddActivity.this, "customerNo_bound");
						break;
					default:
						globalVariable.showSimpleErrorDialog(ENubmerAddActivity.this, keyValues.get("message").toString());					
						break;
					}


				}catch(Exception e){
					globalVariable.showSimpleErrorDialog(ENubmerAddActivity.this, 
							getResources().getString(R.string.system_alert_dialog_error_title));					
				}	
				
				// Dismissal runs after the switch and after the catch block, so the dialog closes
				// whatever code comes back and even when parsing fails.
				progress_dialog.dismiss();
				
			}        	
        });        

		return ;
    }
	@Override
	public void onBackPressed() {
		// Starts as an empty list, so when nothing is cached under "electricList" the size check
		// below treats it as empty.
		ArrayList<HashMap> electricList = new ArrayList<HashMap>();
		ExtendedDataHolder extras = ExtendedDataHolder.getInstance((Context) this); 
		if(extras.hasExtra("electricList")) electricList = (ArrayList<HashMap>) extras.getExtra("electricList", this);
		// When the cached list is empty or missing, every screen in activityStackY is
		// finished and the list is cleared before this screen closes.
		if(electricList.size()==0){
			for(Object a: this.globalVariable.activityStackY){
				((Activity) a).finish();
			}
			this.globalVariable.activityStackY.clear();
		}
    	// This screen always finishes, whether or not the other screens were closed above.
    	finish();
	}
	@Override
    public void onClick(View view){
        int view_id = view.getId();
        switch (view_id) {
            case R.id.back_btn:
            	this.onBackPressed();
                break;   
            case R.id.scan_btn:
                	this.initScanDialog("");
                break;    
            case R.id.add_btn:
                	this.addENumber();
                break;              
        }
    }
    @SuppressLint("NewApi")
	private void initScanDialog(String title) {

        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);//點旁邊的地方不會消失
        dialog.setContentView(R.layout.layout_photo_dialog);//要引用的xml檔路徑
        Window dialog_window =  dialog.getWindow();WindowManager.LayoutParams lp = dialog_window.getAttributes();lp.gravity = Gravity.CENTER;dialog_window.setAttributes(lp);
        // The dialog width is the screen width minus 40 dp converted to pixels, leaving a margin
        // on both sides, and its height wraps its content.
        dialog_window.setLayout(CustUtil.getWitdth(this) - globalVariable.dpToPx(ENubmerAddActivity.this, 40 ), LayoutParams.WRAP_CONTENT);       
        final FrameLayout photo_btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        final FrameLayout photo_btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        final FrameLayout cancel_button = (FrameLayout) dialog.findViewById(R.id.cancel_button);
        final TextView photo1_text = (TextView) dialog.findViewById(R.id.photo1_text);
        photo1_text.setText("直接掃瞄");
        final TextView title3_textView = (TextView) dialog.findViewById(R.id.title3_textView);
        title3_textView.setText("QrCode識別");
        photo_btn1.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Without camera permission the tap only asks for it and does not open the
                // scanner, so the user has to tap again after granting it.
                if(globalVariable.hasCameraPermission()) {
                	// The "type" extra "return" is set here; onActivityResult reads the decoded
                	// text back from the result's "rawResult" extra.
                	final Intent myIntent = new Intent(ENubmerAddActivity.this, ScanActivity.class).putExtra("type", "return");
                    startActivityForResult(myIntent,ENubmerAddActivity.getShotScanRequest());
                }else {
                    ActivityCompat.requestPermissions(ENubmerAddActivity.this,
                			new String[]{
                			    android.Manifest.permission.CAMERA
                			}, REQUEST_CAMERA
                    );
                }
            }
        });
         
        photo_btn2.setOnClickListener(new OnClickListener(){ 
            @Override  
            public void onClick(View view) {
            	dialog.dismiss();

              if (globalVariable.hasStoragePermission()) {
                  	Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    				// only open the picker when some app can handle it
    				if(ApplyFormHelper.queryActivityCount(Intent.ACTION_PICK, uri, "image/*", ENubmerAddActivity.this.getPackageManager(), 1) > 0) {
    					Intent intent_tmp = ApplyFormHelper.createChooserIntent(Intent.ACTION_PICK, uri, "image/*", "選取照片");
    					startActivityForResult(intent_tmp, ENubmerAddActivity.getPhotoPickRequest());
    				}
				}else{
	                ActivityCompat.requestPermissions(ENubmerAddActivity.this,
							new String[]{Build.VERSION.SDK_INT >= 33 ?
									Manifest.permission.READ_MEDIA_IMAGES :
									Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD
					);
				}

            }
        });          
        cancel_button.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The camera option is hidden after the dialog is shown when the device reports no camera
        // feature, leaving only the photo pick and cancel buttons.
        if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
        	photo_btn1.setVisibility(View.GONE);
        }
    }

	public void handleDecode(String decode_result) {
		// Keeps the text after the last '?', or the whole string when there is none, because
		// lastIndexOf returns -1 and -1 + 1 is 0; for example "abc?12345678901" gives
		// "12345678901", which has length 11 and is accepted.
		String customNo = decode_result.substring(decode_result.lastIndexOf('?') + 1, decode_result.length());
		// Only lengths 64 and 11 are looked up; any other length shows a format error and sends no
		// request.
		if(customNo.length() == 64 || customNo.length() == 11){
            HashMap keyValues = ScreenSnippets.showThenNewParams(this.progress_dialog);
            ArrayList customNoList = new ArrayList();
            customNoList.add(customNo);     
            keyValues.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey",this, true));
            keyValues.put("deviceId", this.globalVariable.getAndroidId());
            // The API takes a list of customer numbers, so the single decoded value is wrapped in
            // a one-element list.
            keyValues.put("customNoList",customNoList);
			new RequestTask().execute(
            	"POST", 
            	"api/mybill/multi/cust/list",
            	this.globalVariable.getStringPreference("access_token",this), 
            	keyValues,
				getApplicationContext(),
            	new RequestTaskHandler(){
            		@Override
            		public void loginTimeOut(Map<String, Object> keyValues) {	
            			progress_dialog.dismiss();
            		}
            		
            		@Override
            		public void onPostExecute(Map<String, Object> keyValues){
            			try{
            				
            				if((Integer) keyValues.get("code")!=1){
            					String  message  = keyValues.get("message").toString();
        						globalVariable.showSimpleErrorDialog(ENubmerAddActivity.this, message);
            				}else{
            					// A "data" value whose text is "null" is skipped, so no field
            					// changes; the form is filled only when exactly one record comes
            					// back.
            					if(!keyValues.get("data").toString().equals("null")){
            						ArrayList dataList = (ArrayList) keyValues.get("data");
            						if(dataList.size()==1){
            							String data_customNo = ((Map)dataList.get(0)).get("customNo").toString();
            							String data_name = ((Map)dataList.get(0)).get("name").toString();
            							customNo_editText.setText(data_customNo);
            							name_editText.setText(data_name);
            						}
            					}
            				}
            			}catch(Exception e){
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(ENubmerAddActivity.this, 
                            		ENubmerAddActivity.this.getResources().getString(R.string.system_alert_dialog_error_title));					
            			}	
            			
    					progress_dialog.dismiss();
                        
            		} 
            	} 
			);
        } else {
        	globalVariable.showSimpleErrorDialog(this, "格式錯誤");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String decode_result = null;

		if(requestCode == REQ_SEL_PHOTO_SCAN){
			if(resultCode != RESULT_OK) return;

			Uri uri = data.getData();
			if(uri == null) return;

			Uri[] uris = new Uri[1];
			uris[0] = uri;
			// The picked content Uri is resolved to a file path first because ImageTool loads the
			// bitmap from a path.
			File[] result_files = UriTool.getFilesFromUris(this, uris, true);

			// The image is loaded scaled to fit 512 by 512 before QR decoding, which keeps memory
			// use bounded for large photos.
			final Bitmap bitmap = ImageTool.getBitmapByViewSize(result_files[0].getPath(), 512, 512);
			bitmap.getWidth();
			decode_result = InputValidator.decodeQrCode(bitmap);

			if(decode_result == null){
				globalVariable.showSimpleErrorDialog(this, "無法識別");
				return;
			}
		} else if(requestCode == REQ_SHOT_SCAN){
			if(resultCode == Activity.RESULT_OK){
				decode_result = data.getExtras().getString("rawResult");
			} else {
				return ;
			}
		}else{
			return;
		}

		this.handleDecode(decode_result);
	}
     
	 /**
	  * Static entry point used by the add handler; it forwards the newly bound record to
	  * checkStatus4Add.
	  */
	 public static void noticeAction(ENubmerAddActivity obj, HashMap object) {
		 obj.doNoticeAction(object);
	 }
	
    private void doNoticeAction(HashMap object) {
    	object.toString();
    	
    	this.checkStatus4Add(this, object);
    }
    
    

	@Override
	public boolean onTouch(View view, MotionEvent arg1) {
		int view_id = view.getId();
		switch (view_id) {
		case R.id.root_layout:
        	this.globalVariable.hideKeyboard(view);
			break;
		default:
			break;
		}

		// Returning false leaves the event unconsumed, so the touch still reaches other handling;
		// only a touch on root_layout hides the keyboard.
		return false;
	}    

	 public void sendAddEvent(){
		   EventTracker eventTracker = EventTracker.getInstance(this);
		   try {
			   
			   // The customer number is appended with a fixed suffix and hashed with SHA-1 in
			   // upper-case form, so the analytics property never carries the plain number.
			   eventTracker.setProperty("電號",	   //新增電號
						  VerificationUtil.doSha1UpperCase(this.customNo_editText.getText().toString()+"HASH_SALT_PLACEHOLDER"));
		   		
			   eventTracker.trackEvent("綁定電號");
		   } catch (Exception e) {
			   Log.getStackTraceString(e);
		   }
	 }

	/**
	 * Exposes the photo-pick request code to the anonymous dialog listeners, which call it when
	 * starting the picker.
	 */
	public static int getPhotoPickRequest(){
		return REQ_SEL_PHOTO_SCAN;
	}
	public static int getShotScanRequest(){
		return REQ_SHOT_SCAN;
	}
}
