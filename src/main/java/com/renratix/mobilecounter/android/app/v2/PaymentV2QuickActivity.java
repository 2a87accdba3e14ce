/*
 * Lets a user look up or register an electricity customer number, typed by hand or read from a QR
 * code. The add button validates the number, account name and nickname fields, then posts them to
 * "member/electric/v2/add" and appends the returned record to the "electricList" cached in
 * ExtendedDataHolder. The send button, the scanner and a picked gallery image all feed a string
 * into handleDecode. handleDecode extracts a key, posts it to "api/mybill/multi/cust/list", and on
 * a success code opens PaymentV2Activity. declare() runs from onCreate, so globalVariable and
 * extras are set before onResume reads memberData through them.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener itself, so the back, scan, add and send buttons all route through the
 * single onClick switch keyed on view id.
 */
public class PaymentV2QuickActivity extends BasicActivity implements OnClickListener {

	public static final int NO_ERROR_CODE = 0;

	private final static String TAG = PaymentV2QuickActivity.class.getSimpleName();

	public GlobalVariable globalVariable;
	/**
	 * Reloaded from the ExtendedDataHolder on every onResume; doAddAction reads its "idNumber"
	 * entry.
	 */
	public Map<String, Object> memberData;
	public ExtendedDataHolder extras;
	/**
	 * Passed to showThenNewParams before each request, and dismissed by every response and
	 * login-timeout callback.
	 */
	public Dialog progress_dialog;

	/**view components**/
	//top bar
	public ImageView back_btn;
	public ImageView scan_btn;

	public EditText nickname_editText;
	public EditText customNo_editText;
	public EditText name_editText;

	public TextInputLayout til_customNo;
	public TextInputLayout til_name;
	public TextInputLayout til_nickname;

	public LinearLayout add_btn;
	public LinearLayout send_btn;

	/**
	 * Request codes passed to ActivityCompat.requestPermissions when the camera or image-read
	 * permission is missing.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_SD = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so these calls
		// must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_payment_quick_v2);

		declare();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Refreshed on each resume so the shared GlobalVariable points at whichever activity is in
		// front.
		globalVariable.activityContext = this;
		memberData = (Map<String, Object>) extras.getExtra("memberData", this);
	}


	private void declare(){
		// Assigned first because the progress dialog, the touch listener and every later call go
		// through it.
		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		extras = ExtendedDataHolder.getInstance(this);


		LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
		globalVariable.attachTouchListenerRecursive(root_layout);
		//top bar
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		scan_btn = (ImageView) findViewById(R.id.scan_btn);
		scan_btn.setVisibility(View.VISIBLE);
		scan_btn.setOnClickListener(this);

		customNo_editText = (EditText)findViewById(R.id.customNo_editText);
		name_editText = (EditText)findViewById(R.id.name_editText);
		nickname_editText = (EditText)findViewById(R.id.nickname_editText);

		til_customNo = (TextInputLayout)findViewById(R.id.til_customNo);
		til_name = (TextInputLayout) findViewById(R.id.til_name);
		til_nickname = (TextInputLayout) findViewById(R.id.til_nickname);

		add_btn = (LinearLayout) findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);

		send_btn = (LinearLayout) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);

	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one field shows an error.
	 * With both number and name empty, only til_customNo gets the blank-number message. The
	 * request is sent only when every check passes.
	 */
	private void addENumber(){
		String error_msg = "";
		TextInputLayout ti = null;
		if(ApplyFormHelper.isEmptyInput(customNo_editText, "")){
			error_msg = "電號不得為空白";
			ti = til_customNo;
		}else if(ApplyFormHelper.isEmptyInput(name_editText, "")) {
			error_msg = "戶名不得為空白";
			ti = til_name;
		}else if(!InputValidator.isLetterOrChinese(name_editText.getText().toString())){
			error_msg = "戶名需為中英文字";
			ti = til_name;
		}else{
			if(InputValidator.isAlnumOrChinese(nickname_editText.getText().toString())){
				doAddAction();
				return;
			}else{
				error_msg = "如有多筆電號時，可方便識別，僅限輸入中(英)文與數字";
				ti = til_nickname;
			}
		}
		// Reached only on a failure, so ti is non-null here.
		globalVariable.showInputErrorWithFocus(ti, error_msg);
	}

	private void doAddAction(){
		//add api
		HashMap<String, Object> post = (HashMap<String, Object>) android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
		ApplyFormHelper.putEditText(customNo_editText, post, "electricNumber");
		ApplyFormHelper.putEditText(name_editText, post, "electricName");
		ApplyFormHelper.putEditText(nickname_editText, post, "nickname");

		// Requires memberData to hold "idNumber", otherwise toString throws here before any
		// request is sent.
		post.put("idNumber", memberData.get("idNumber").toString());
		// Both flags go to the server as the strings "true" and "false", not as booleans.
		post.put("billPrint", "true");
		post.put("engBill", "false");

		new RequestTask().execute("POST", "member/electric/v2/add", globalVariable.getStringPreference("access_token", this), post, getApplicationContext(), new RequestTaskHandler(){

			@Override
			public void loginTimeOut(Map<String, Object> data) {
				progress_dialog.dismiss();
			}

			@Override
			public void onPostExecute(Map<String, Object> data) {
				try{
					ExtendedDataHolder extras = ExtendedDataHolder.getInstance(PaymentV2QuickActivity.this);
					// A missing or non-integer code throws, and the catch below shows the generic
					// error dialog.
					int code = (int)data.get("code");
					switch (code){
						case 1:
							HashMap<String, Object> dataMap = (HashMap<String, Object>) data.get("data");
							ArrayList<HashMap<String, Object>> electricList;
							// The record is appended only when a list is already cached, and it is
							// written back so later readers of "electricList" see it.
							if(extras.hasExtra("electricList")){
								electricList = (ArrayList<HashMap<String, Object>>)extras.getExtra("electricList", PaymentV2QuickActivity.this);
								electricList.add(dataMap);
								extras.putExtra("electricList", electricList, PaymentV2QuickActivity.this);
							}
							InputValidator.showNothing(PaymentV2QuickActivity.this, "customerNo_bound");
							finish();
							break;

						case 2:
							// Code 2 stores the record the same way as code 1, but it also shows
							// the server message before the screen closes.
							HashMap<String, Object> dataMap1 = (HashMap<String, Object>) data.get("data");
							ArrayList<HashMap<String, Object>> electricList1;
							if(extras.hasExtra("electricList")){
								electricList1 = (ArrayList<HashMap<String, Object>>)extras.getExtra("electricList", PaymentV2QuickActivity.this);
								electricList1.add(dataMap1);
								extras.putExtra("electricList", electricList1, PaymentV2QuickActivity.this);
							}
							AlertDialog dialog2 = new AlertDialog.Builder(PaymentV2QuickActivity.this, R.style.errorDialog_v2).create();
							// The dialog cannot be cancelled, so the activity finishes only when
							// OK is tapped.
							dialog2.setCancelable(false);
							dialog2.show();
							View v = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
							dialog2.getWindow().setContentView(v);
							TextView msg_textView = (TextView)v.findViewById(R.id.msg_textView);
							msg_textView.setText(data.get("message").toString());
							LinearLayout ok_btn = (LinearLayout)v.findViewById(R.id.ok_btn);
							ok_btn.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									dialog2.dismiss();
									finish();
								}
								
							});

							InputValidator.showNothing(PaymentV2QuickActivity.this, "customerNo_bound");
							break;

						default:
							globalVariable.showSimpleErrorDialog(PaymentV2QuickActivity.this, data.get("message").toString());
							break;
					}
				}catch(Exception e){
					// Any cast or null failure while reading the response falls back to a generic
					// error title, not the server message.
					globalVariable.showSimpleErrorDialog(PaymentV2QuickActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
				}

				// Runs after every branch, including the catch, so the progress dialog never stays
				// up after a response.
				progress_dialog.dismiss();
			}
			
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.scan_btn:
				initPhotoDialog("");
				break;
			case R.id.send_btn:
				if(ApplyFormHelper.isEmptyInput(customNo_editText, "")){
					globalVariable.showInputErrorWithFocus(til_customNo, "電號不得為空白");
				}else {
					// A typed number follows the same path as a scanned QR string. Without a '?',
					// handleDecode uses the whole text as the key.
					handleDecode(customNo_editText.getText().toString());
				}
				break;
			case R.id.add_btn:
				// Repeats addENumber's checks in the same order before calling it.
				if(ApplyFormHelper.isEmptyInput(customNo_editText, "")){
					globalVariable.showInputErrorWithFocus(til_customNo, "電號不得為空白");
				}else if(ApplyFormHelper.isEmptyInput(name_editText, "")){
					globalVariable.showInputErrorWithFocus(til_name, "戶名不得為空白");
				}else if(!InputValidator.isLetterOrChinese(name_editText.getText().toString())){
					globalVariable.showInputErrorWithFocus(til_name, "戶名需為中英文字");
				}else{
					if(InputValidator.isAlnumOrChinese(nickname_editText.getText().toString())){
						addENumber();
					}else{
						globalVariable.showInputErrorWithFocus(til_nickname, "如有多筆電號時，可方便識別，僅限輸入中(英)文與數字");
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * onActivityResult compares the result against this value to recognise a gallery pick.
	 */
	private static int REQ_SEL_PHOTO_SCAN = 1001;
	private static int REQ_SHOT_SCAN = 1002;

	public static int getSelectPhotoRequestCode() {
		return REQ_SEL_PHOTO_SCAN;
	}

	@SuppressLint("NewApi")
	private void initPhotoDialog(String sText) {
		final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
		Window window;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.layout_photo_dialog);
		window = dialog.getWindow();
		LayoutParams lp = window.getAttributes();
		lp.gravity=Gravity.CENTER;
		window.setAttributes(lp);
		// The dialog is as wide as the screen minus 40dp, with height fitted to its content.
		window.setLayout(CustUtil.getWitdth(this)-globalVariable.dpToPx(this, 40), LayoutParams.WRAP_CONTENT);

		FrameLayout photo_btn1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
		FrameLayout photo_btn2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
		FrameLayout cancel_button = (FrameLayout) dialog.findViewById(R.id.cancel_button);

		TextView Catalog1_textView = (TextView) dialog.findViewById(R.id.photo1_text);
		Catalog1_textView.setText("直接掃瞄");

		TextView title3_textView = (TextView) dialog.findViewById(R.id.title3_textView);
		title3_textView.setText("QrCode識別");

		photo_btn1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// With camera permission it opens ScanActivity directly. Otherwise it only
				// requests the permission, and the user must tap again after granting.
				if(globalVariable.hasCameraPermission()){
					startActivity(new Intent(PaymentV2QuickActivity.this, ScanActivity.class));
				}else{
					ActivityCompat.requestPermissions(PaymentV2QuickActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
				}
			}
		});

		photo_btn2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if(globalVariable.hasStoragePermission()){
					Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					// The gallery is launched only if at least one activity can handle the pick
					// intent. With a count of 0, the tap does nothing more.
					int count = ApplyFormHelper.queryPickActivityCount(Intent.ACTION_PICK, mediaUri, "image/*", getPackageManager(), 1);
					if(count > 0){
						Intent i = ApplyFormHelper.createPickIntent(Intent.ACTION_PICK, mediaUri, "image/*", "選取照片");
						startActivityForResult(i, getSelectPhotoRequestCode());
					}
				}else{
					// On API 33 and above, image access needs READ_MEDIA_IMAGES. Older releases
					// use READ_EXTERNAL_STORAGE.
					ActivityCompat.requestPermissions(PaymentV2QuickActivity.this, new String[]{(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)?Manifest.permission.READ_MEDIA_IMAGES:Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD);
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
		PackageManager pm = getPackageManager();
		   /* 檢查裝置上是否有相機 */
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			photo_btn1.setVisibility(View.GONE);
		}

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and other request codes are ignored.
		if(requestCode == REQ_SEL_PHOTO_SCAN && resultCode == Activity.RESULT_OK) {

			Uri uri = data.getData();
			if(uri != null) {
				File imageFile = UriTool.getFilesFromUris(this, new Uri[]{uri}, true)[0];

				// The image is loaded scaled against a 512×512 bound before QR decoding.
				Bitmap bm = ImageTool.getBitmapByViewSize(imageFile.getPath(), 512, 512);
				bm.getWidth();
				// A null result means no QR code was recognised, and the user sees an error
				// dialog.
				String decode = InputValidator.decodeQrCode(bm);
				if(decode != null){
					handleDecode(decode);
				}else{
					globalVariable.showSimpleErrorDialog(this, "無法識別");
				}
			}
		}

	}

	public void handleDecode(String s){
		// The key is everything after the last '?'. For "x?a=1?12345678901" the key is
		// "12345678901". With no '?', lastIndexOf returns -1, so the key starts at index 0 and is
		// the whole string.
		int index = s.lastIndexOf('?');
		String key = s.substring(index+1, s.length());
		boolean canContinue = true;
		// Only keys of exactly 64 or 11 characters are accepted. Any other length shows a
		// format-error dialog and sends nothing.
		if(key.length() != 64){
			if(key.length() != 11){
				canContinue = false;
			}
		}
		if(canContinue){
			// True only for the 11-character form, and passed on to PaymentV2Activity as
			// "enableMask".
			final boolean enableMask = (key.length() == 11)?true:false;
			HashMap<String, Object> post = (HashMap<String, Object>) android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

			List<String> keys = new ArrayList<String>();
			keys.add(key);
			
			// The key is sent as a single-element customNoList, together with the encrypted
			// "mmMyKey" preference and the Android ID.
			post.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
			post.put("deviceId", globalVariable.getAndroidId());
			post.put("customNoList", keys);


			new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", PaymentV2QuickActivity.this), post, getApplicationContext(), new RequestTaskHandler(){

				@SuppressWarnings("unchecked")
				@Override
				public void onPostExecute(Map<String, Object> data) {
					try{
						int code = (int) data.get("code");
						String msg = "";
						switch (code) {
							case 1:
								// If "data" is the string "null", no dialog appears and only the
								// progress dialog is dismissed.
								if(!data.get("data").toString().equals("null")){
									ArrayList<Map<String, Object>> cscList = (ArrayList<Map<String, Object>>) data.get("data");
									// Exactly one entry must come back. An empty list or several
									// entries both show the no-pending-bill message.
									if(cscList.size() == 1){
										Map<String, Object> cscMap = cscList.get(0);
										String rtnCode = cscMap.get("rtnCode").toString();
										msg = cscMap.get("showMsg").toString();

										// Return codes "0" and "-1" both count as success. Any
										// other code shows the entry's showMsg.
										if("0".equals(rtnCode) || "-1".equals(rtnCode)){

											// CLEAR_TOP with SINGLE_TOP returns to an existing
											// PaymentV2Activity in the task instead of stacking a
											// new one, and this screen then finishes.
											startActivity(new Intent(PaymentV2QuickActivity.this, PaymentV2Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
													.putExtra("type", "scan")
													.putExtra("enableMask", enableMask)
													.putExtra("customNo", key));
											finish();
										}else{
											globalVariable.showSimpleErrorDialog(PaymentV2QuickActivity.this, msg);
										}
									}else{
										globalVariable.showSimpleErrorDialog(PaymentV2QuickActivity.this, "查無待繳電費");
									}

								}
								break;

							default:
								globalVariable.showSimpleErrorDialog(PaymentV2QuickActivity.this, data.get("message").toString());
								break;
						}
					}catch(Exception e){
						Log.getStackTraceString(e);
						globalVariable.showSimpleErrorDialog(PaymentV2QuickActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
					}

					progress_dialog.dismiss();
				}

				@Override
				public void loginTimeOut(Map<String, Object> data) {
					progress_dialog.dismiss();
				}
			});
		}else{
			globalVariable.showSimpleErrorDialog(PaymentV2QuickActivity.this, "格式錯誤");
		}
	}


}
