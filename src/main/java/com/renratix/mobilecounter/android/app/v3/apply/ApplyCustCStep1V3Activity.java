/*
 * Shows the account number, name and address that arrive in the launching intent's dataMap and
 * lets the user fill up to four photo slots from the camera or the gallery. When the typed number
 * matches the account's employerId and the user confirms a reminder, it forwards the collected
 * data to ApplyCustCStep2V3Activity. Tapping a slot stores its index in currentPhotoIndex and
 * opens the picker dialog; onActivityResult later uses that index to choose which
 * photoNData/photoNExt pair and which layout receive the resized, base64-encoded image.
 * bindPhotoSlot then gives that slot a close icon that clears the same pair. submitApply reads the
 * four pairs, saves the request as JSON in a preference and in ExtendedDataHolder under a
 * timestamped key, and passes that key on.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

public class ApplyCustCStep1V3Activity extends BaseActivity implements OnClickListener
{
	public ImageView backButton;
	public FrameLayout sendButton;

	public LinearLayout photo1Layout;
	public LinearLayout photo2Layout;
	public LinearLayout photo3Layout;
	public LinearLayout photo4Layout;

	/**
	 * Number (1 to 4) of the slot the next picked image is written to; it must be set before the
	 * picker opens, because onActivityResult reads it only after the camera or gallery returns.
	 */
	public int currentPhotoIndex =1;

	public LinearLayout exButton;

	public Bundle intentExtras;
	/**
	 * Intent data for the account, read for electricNumber, electricName, electricAddr and
	 * employerId; submitApply builds a separate local map with the same name.
	 */
	public HashMap dataMap;

	public TextView customNoTextView;
	public TextView customNameTextView;
	public TextView customAddrTextView;
	public Dialog progressDialog;
	public TextInputLayout invoiceInputLayout;
	public EditText invoiceEditText;
	public GlobalVariable globalVariable65;

	public String selectedPhotoPath = "";
	/**
	 * The two request codes differ (100 and 1000) so that onActivityResult can tell a camera
	 * result from a gallery result.
	 */
	public static int cameraRequestCode =100;//相機鍵
	public static int galleryRequestCode =1000;//相簿鍵
	public String pendingPhotoName = "";

	/**
	 * Both dimensions are passed to ImageTool.getBitmapByViewSize to bound the decoded bitmap
	 * before it is encoded.
	 */
	public int maxImageWidth =1000;//圖片最大寬度
	public int maxImageHeight =1000;//圖片最大高度
	/**
	 * Compared against the value InputValidator.getJpegSizeKb returns for the resized bitmap; a
	 * value above 1000 rejects the image with a toast.
	 */
	public long maxImageBytes =1000;//圖片最大長度

	/**
	 * An empty string marks an empty slot: submitApply requires at least one non-empty data field,
	 * and the close icon resets a slot to "".
	 */
	public String photo1Data = "";
	public String photo2Data = "";
	public String photo3Data = "";
	public String photo4Data = "";
	/**
	 * Extension text taken from the picked file's path, sent next to the matching image as
	 * empImageExtN.
	 */
	public String photo1Ext = "";
	public String photo2Ext = "";
	public String photo3Ext = "";
	public String photo4Ext = "";

	public static int getCameraRequestCode()
	{
		return cameraRequestCode;
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_apply_cust_c_step1_v3);

		// dataMap has to be read before initViews, which immediately calls toString on its
		// electric* entries; a missing key there throws a NullPointerException.
		intentExtras = getIntent().getExtras();
		dataMap = (HashMap) intentExtras.getSerializable("dataMap");

		initViews();

		// This must come after initViews, because globalVariable65 is first assigned there.
		globalVariable65.logFunctionEvent(ApplyCustCStep1V3Activity.this, "Y", "申辦", "申辦-非自然人電號認證-申請頁");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		globalVariable65.finishableActivitiesV.add(ApplyCustCStep1V3Activity.this);
	}


	private void initViews()
	{
		globalVariable65 = (GlobalVariable) getApplicationContext();
		// The returned dialog is stored in the field, which is passed in as its own current value.
		progressDialog = globalVariable65.createProgressDialog(this, progressDialog);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.root_layout);
		globalVariable65.attachTouchListenerRecursive(mainLayout);

		invoiceEditText = (EditText) findViewById(R.id.invoice_editText);
		invoiceInputLayout = (TextInputLayout) findViewById(R.id.til_invoice);

		backButton = (ImageView) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);

		sendButton = (FrameLayout) findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);

		photo1Layout = (LinearLayout) findViewById(R.id.photo1_btn);
		photo1Layout.setOnClickListener(this);
		photo2Layout = (LinearLayout) findViewById(R.id.photo2_btn);
		photo2Layout.setOnClickListener(this);
		photo3Layout = (LinearLayout) findViewById(R.id.photo3_btn);
		photo3Layout.setOnClickListener(this);
		photo4Layout = (LinearLayout) findViewById(R.id.photo4_btn);
		photo4Layout.setOnClickListener(this);

		exButton = (LinearLayout) findViewById(R.id.ex_btn);
		exButton.setOnClickListener(this);

		customNoTextView = (TextView) findViewById(R.id.customNo_textView);
		customAddrTextView = (TextView)findViewById(R.id.custAddr_textView);
		customNameTextView = (TextView)findViewById(R.id.custName_textView);

		// The number is shown in full, while the name and address below are passed through the two
		// masking helpers after being set.
		customNoTextView.setText(dataMap.get("electricNumber").toString());
		customNameTextView.setText(dataMap.get("electricName").toString());
		customAddrTextView.setText(dataMap.get("electricAddr").toString());

		globalVariable65.maskMiddleTextView(customNameTextView);
		globalVariable65.maskTextViewValue(customAddrTextView);
	}

	private void showPhotoPicker()
	{
		//裝置是否有相機功能
		PackageManager packageManager = this.getPackageManager();
		// Without a camera, the whole picker is refused, including the gallery option.
		if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			globalVariable65.showSimpleErrorDialog(this,"無法使用此功能");
			return;
		}
		else {
			//如果權限是關著的 就先開權限
			if(!globalVariable65.hasCameraPermission())
			{
				String[] perms = {Manifest.permission.CAMERA};
				// Returns after asking for permission with request code 1, so the dialog does not
				// open in this call and the user has to tap the slot again once permission is
				// granted.
				requestPermissions(perms,1);
				return;
			}
			else {
				Dialog dialog = new Dialog(ApplyCustCStep1V3Activity.this, R.style.selectorDialog_v3);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.layout_photo_dialog_v3);
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();
				wlp.gravity = Gravity.CENTER;
				window.setAttributes(wlp);

				// The dialog takes the screen width less 40dp of margin; for example, a
				// 1080px-wide display at density 3 gives 1080 − 120 = 960px.
				int width = GlobalVariable.getDisplayWidth(ApplyCustCStep1V3Activity.this) - globalVariable65.dpToPx(ApplyCustCStep1V3Activity.this, 40.0F);
				int height = ViewGroup.LayoutParams.WRAP_CONTENT;
				window.setLayout(width, height);

				FrameLayout photoBtn1 = dialog.findViewById(R.id.photo_btn1);
				FrameLayout photoBtn2 = dialog.findViewById(R.id.photo_btn2);
				FrameLayout cancelBtn = dialog.findViewById(R.id.cancel_button);

				photoBtn1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();

						// Every slot's camera capture uses this single file in the app's internal
						// files directory, so each capture overwrites the previous one;
						// onActivityResult reads the same path.
						File f = new File(getFilesDir().getAbsolutePath(),"image_upload.jpg");

						//把舊檔刪掉
						try{
							if (f.exists()) {
								f.delete();
								// Deletes and recreates an existing file so that the camera app
								// writes into an empty file; a failure here is only printed, and
								// the capture still starts.
								f.createNewFile();

							}
						}catch (Exception ex){
							ex.printStackTrace();
						}

						// The authority must equal packageName + ".fileprovider", as declared for
						// the FileProvider; internal storage is not reachable by the camera app
						// without this content URI.
						Uri imgUri = FileProvider.getUriForFile(ApplyCustCStep1V3Activity.this,getPackageName()+".fileprovider", f);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

						List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
						// Each activity that can handle the capture intent gets read and write
						// access to the URI, since the camera app has to write the photo into the
						// app's private file.
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}

						startActivityForResult(intent, ApplyCustCStep1V3Activity.getCameraRequestCode());
					}
				});

				photoBtn2.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
						//如果權限是關著的 就先開權限
						if(!globalVariable65.hasStoragePermission())
						{
							String[] perms = null;
							// Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES; older
							// versions use READ_EXTERNAL_STORAGE. Request code 2 separates this
							// request from the camera one.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								perms = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
							}else {
								perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
							}
							ActivityCompat.requestPermissions(ApplyCustCStep1V3Activity.this, perms, 2);
							return;
						}
						else {
							Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

							PackageManager packageManager = getPackageManager();
							Intent testIntent = new Intent(Intent.ACTION_PICK, mediaUri);
							testIntent.setType("image/*");
							// The picker starts only if some activity resolves ACTION_PICK for
							// images; otherwise the tap does nothing after the dialog closes.
							if (packageManager.queryIntentActivities(testIntent, PackageManager.GET_ACTIVITIES).size() > 0) {
								Intent intent = new Intent(Intent.ACTION_PICK, mediaUri);
								intent.setType("image/*");
								Intent chooserIntent = Intent.createChooser(intent, "選取照片");
								startActivityForResult(chooserIntent, ApplyCustCStep1V3Activity.getGalleryRequestCode());
							}
						}
					}
				});

				cancelBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
					}
				});

				dialog.show();
				if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					//無相機
					photoBtn1.setVisibility(View.GONE);
				}
			}
		}
	}

	private void bindPhotoSlot(){
		//1.容器（LinearLayout）
		int photoBtnId = getResources().getIdentifier("photo" + currentPhotoIndex + "_btn", "id", getPackageName());
		//2.背景圖
		int photoImageId = getResources().getIdentifier("photo" + currentPhotoIndex + "_image", "id", getPackageName());
		int photoTextId = getResources().getIdentifier("photo" + currentPhotoIndex + "_text", "id", getPackageName());
		//3.關閉圖
		int closeImageId = getResources().getIdentifier("close" + currentPhotoIndex + "_image", "id", getPackageName());

		LinearLayout photoSlot = findViewById(photoBtnId);
		ImageView photoImage = findViewById(photoImageId);
		ImageView closeImage = findViewById(closeImageId);
		TextView photoText = findViewById(photoTextId);

		// The placeholder icon and text are hidden so that the picked image, already set as the
		// slot background, shows through; the close icon becomes the way to clear it.
		photoImage.setVisibility(View.INVISIBLE);
		photoText.setVisibility(View.INVISIBLE);
		closeImage.setVisibility(View.VISIBLE);


		// A new listener replaces any earlier one each time the slot is filled; it captures this
		// slot's views, not currentPhotoIndex, so it clears the correct slot even after the index
		// changes.
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				photoImage.setVisibility(View.VISIBLE);
				photoText.setVisibility(View.VISIBLE);
				closeImage.setVisibility(View.GONE);
				// Restores the placeholder background over the picked image, and the switch below
				// empties that slot's data and extension so submitApply counts it as empty.
				photoSlot.setBackgroundResource(R.drawable.icon_apply_camera_bg);


				switch (photoSlot.getId()) {
					case R.id.photo1_btn:
						setPhoto1Data(ApplyCustCStep1V3Activity.this, "");
						setPhoto1Ext(ApplyCustCStep1V3Activity.this, "");
						break;
					case R.id.photo2_btn:
						setPhoto2Data(ApplyCustCStep1V3Activity.this, "");
						setPhoto2Ext(ApplyCustCStep1V3Activity.this, "");
						break;
					case R.id.photo3_btn:
						setPhoto3Data(ApplyCustCStep1V3Activity.this, "");
						setPhoto3Ext(ApplyCustCStep1V3Activity.this, "");
						break;
					case R.id.photo4_btn:
						setPhoto4Data(ApplyCustCStep1V3Activity.this, "");
						setPhoto4Ext(ApplyCustCStep1V3Activity.this, "");
						break;
				}
			}
		});
	}

	/**
	 * Static setters that take the activity explicitly; the close-icon listener uses them to reset
	 * a slot's fields.
	 */
	public static void setPhoto1Data(ApplyCustCStep1V3Activity activity, String data){
		activity.photo1Data = data;
	}

	public static void setPhoto2Data(ApplyCustCStep1V3Activity activity, String data){
		activity.photo2Data = data;
	}

	public static void setPhoto3Data(ApplyCustCStep1V3Activity activity, String data){
		activity.photo3Data = data;
	}

	public static void setPhoto4Data(ApplyCustCStep1V3Activity activity, String data){
		activity.photo4Data = data;
	}



	// 2. 處理擴展名
	public static void setPhoto1Ext(ApplyCustCStep1V3Activity activity, String ext){
		activity.photo1Ext = ext;
	}
	public static void setPhoto2Ext(ApplyCustCStep1V3Activity activity, String ext){
		activity.photo2Ext = ext;
	}
	public static void setPhoto3Ext(ApplyCustCStep1V3Activity activity, String ext){
		activity.photo3Ext = ext;
	}
	public static void setPhoto4Ext(ApplyCustCStep1V3Activity activity, String ext){
		activity.photo4Ext = ext;
	}



	private void submitApply()
	{
		// Shared holder used both to read the member data and to pass the request to the next
		// screen.
		ExtendedDataHolder ps = ExtendedDataHolder.getInstance(this);

		Map memberMap = (Map) ps.getExtra("memberData" , this);


		// Exact string comparison with no trimming, so an entry with extra spaces is rejected with
		// the mismatch error on invoiceInputLayout.
		if (!dataMap.get("employerId").toString().equals(invoiceEditText.getText().toString())) {
			globalVariable65.showInputError(invoiceInputLayout, "統編與電號資料不符");
			return;
		}

		if (photo1Data.length() == 0 && photo2Data.length() == 0
				&& photo3Data.length() == 0 && photo4Data.length() == 0) {
			globalVariable65.showSimpleErrorDialog(this,"請至少新增一張圖片");
			return;
		}



		// Local map that shadows the field; this.dataMap below still refers to the intent's
		// account data.
		HashMap dataMap = new HashMap();

		dataMap.put("empId", invoiceEditText.getText().toString());
		dataMap.put("empName", "");//EmpName
		dataMap.put("idNumber", "");//IdNumber
		dataMap.put("empImage1", photo1Data);
		dataMap.put("empImageExt1", photo1Ext);
		dataMap.put("empImage2", photo2Data);
		dataMap.put("empImageExt2", photo2Ext);
		dataMap.put("empImage3", photo3Data);
		dataMap.put("empImageExt3", photo3Ext);
		dataMap.put("empImage4", photo4Data);
		dataMap.put("empImageExt4", photo4Ext);

		// Reads the same encrypted preference for phoneNo, applyTel and applyPhone.
		dataMap.put("phoneNo", globalVariable65.getEncryptedPreference("mmMyKey", this, true));//PhoneNo
		dataMap.put("deviceId", globalVariable65.getAndroidId());//DeviceId
		dataMap.put("customNo", this.dataMap.get("electricNumber").toString());//CustomNo
		dataMap.put("customName", this.dataMap.get("electricName").toString());//CustomName
		dataMap.put("customAddr", this.dataMap.get("electricAddr").toString());//CustomAddr
		dataMap.put("applyUserType", "Y");//ApplyUserType
		// memberMap comes from the holder's "memberData" entry; if it or its username is missing,
		// this line throws.
		dataMap.put("applyName", memberMap.get("username").toString());//ApplyName
		dataMap.put("applyTel", globalVariable65.getEncryptedPreference("mmMyKey", this, true));//ApplyTel
		dataMap.put("applyPhone", globalVariable65.getEncryptedPreference("mmMyKey", this, true));//ApplyPhone
		dataMap.put("applyType", "C");//ApplyType


		dataMap.size();
		dataMap.toString();

		//先存到preference
		try {
			// Any earlier saved request is removed before the new JSON is stored; a failure here
			// is only logged and does not stop the move to step 2.
			globalVariable65.removePreference("applyCustVerifyC", this);
			JSONObject postDataJobj = RequestTask.toJSONObject(dataMap);
			String logJsonStr = postDataJobj.toString();
			globalVariable65.savePreference("applyCustVerifyC", logJsonStr, this);
		} catch (Exception ex) {
			Log.getStackTraceString(ex);
		}

		// The key is "applyCustVerifyC" followed by the current milliseconds, so each submission
		// stores its map under a new holder entry.
		String dataKey = "applyCustVerifyC" + System.currentTimeMillis();
		ps.remove(dataKey);
		ps.putExtra(dataKey, dataMap);

		Intent intent2 = new Intent(ApplyCustCStep1V3Activity.this, ApplyCustCStep2V3Activity.class);
		// Step 2 receives only the holder key and the account number; it has to look up the
		// request map through ExtendedDataHolder.
		intent2.putExtra("key", dataKey);
		intent2.putExtra("customNo",this.dataMap.get("electricNumber").toString());
		startActivity(intent2);

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
				finish();
				break;
			case R.id.send_btn:
				// The reminder dialog cannot be cancelled, so submitApply runs only after the user
				// taps its OK button.
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2);
				final AlertDialog dialog = alertDialog.create();
				dialog.setCancelable(false);
				dialog.show();
				LayoutInflater inflater = getLayoutInflater();
				final View dialogLayout = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
				dialog.getWindow().setContentView(dialogLayout);
				TextView msg = (TextView) dialogLayout.findViewById(R.id.msg_textView);
				msg.setText("提醒您：相關佐證文件須與用電戶名相符。申辦後經審核如不符者，將取消案件。");
				LinearLayout ok = (LinearLayout) dialogLayout.findViewById(R.id.ok_btn);
				TextView okTextview = (TextView) dialogLayout.findViewById(R.id.ok_textView);
				okTextview.setText("我知道了");
				ok.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						submitApply();
					}
				});
				break;
			case R.id.photo1_btn:
				// Each slot button records its index before opening the picker, so the result
				// lands in the slot that was tapped.
				currentPhotoIndex = 1;
				showPhotoPicker();

				break;
			case R.id.photo2_btn:
				currentPhotoIndex = 2;
				showPhotoPicker();
				break;
			case R.id.photo3_btn:
				currentPhotoIndex = 3;
				showPhotoPicker();
				break;
			case R.id.photo4_btn:
				currentPhotoIndex = 4;
				showPhotoPicker();
				break;
			case R.id.ex_btn:
				currentPhotoIndex = 4;
				// Shows the sample image in a plain dialog; it touches no photo data.
				showImageDialog(R.drawable.employee_pic);
		}
	}

	public static int getGalleryRequestCode()
	{
		return galleryRequestCode;
	}

	public void showImageDialog(int imageres) {
		Dialog builder = new Dialog(this);

		ImageView imageView = new ImageView(this);
		// The image is set as the view's background, so it stretches to whatever size the dialog
		// gives the view.
		imageView.setBackgroundResource(imageres);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(imageView);
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String tmpPath = "";
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == ApplyCustCStep1V3Activity.getCameraRequestCode())
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Reads back the fixed file that the camera was told to write; a cancelled capture
				// skips this branch.
				selectedPhotoPath = getFilesDir().getAbsolutePath() + "/image_upload.jpg";
				File f = new File(getFilesDir().getAbsolutePath(),"image_upload.jpg");
				File fResize = new File(selectedPhotoPath);
				long fSizeByte = fResize.length();
				Bitmap resizeBitmap = ImageTool.getBitmapByViewSize(selectedPhotoPath, maxImageWidth, maxImageHeight); //調整後的圖片
				InputValidator.getJpegSizeKb(resizeBitmap);
				// The check runs on the resized bitmap, not on the original file, so a large photo
				// can still pass once it has been scaled to within 1000×1000.
				if(InputValidator.getJpegSizeKb(resizeBitmap) > maxImageBytes ){
					Toast toast = Toast.makeText(ApplyCustCStep1V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}

				try {
					//依照 EXIF 方向旋轉圖片
					ExifInterface exifInterface= new ExifInterface(f.getPath());
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					switch (orientation) {
						case ExifInterface.ORIENTATION_NORMAL:
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							resizeBitmap = ImageTool.rotateImage(resizeBitmap,90);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							resizeBitmap = ImageTool.rotateImage(resizeBitmap,180);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							resizeBitmap = ImageTool.rotateImage(resizeBitmap,270);
							break;
					}
					//路徑沒有 "." 時會拋出例外，副檔名不變
					selectedPhotoPath.substring(selectedPhotoPath.lastIndexOf("."));
					// For ".../image_upload.jpg", the text after the last dot gives "jpg".
					tmpPath = selectedPhotoPath.substring(selectedPhotoPath.lastIndexOf(".")+1); //副檔名

					if (currentPhotoIndex == 1){
						photo1Ext = tmpPath;
					}else if (currentPhotoIndex == 2){
						photo2Ext = tmpPath;
					}else if (currentPhotoIndex == 3){
						photo3Ext = tmpPath;
					}else if (currentPhotoIndex == 4){
						photo4Ext = tmpPath;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}


				// The rotated bitmap is stored as base64 for submission and also shown as the
				// slot's background before bindPhotoSlot changes the slot's icons.
				if (currentPhotoIndex == 1) {
					photo1Data = ImageTool.encodeTobase64(resizeBitmap);
					photo1Layout.setBackground(new BitmapDrawable(resizeBitmap));
				} else if (currentPhotoIndex == 2) {
					photo2Data = ImageTool.encodeTobase64(resizeBitmap);
					photo2Layout.setBackground(new BitmapDrawable(resizeBitmap));
				} else if (currentPhotoIndex == 3) {
					photo3Data = ImageTool.encodeTobase64(resizeBitmap);
					photo3Layout.setBackground(new BitmapDrawable(resizeBitmap));
				} else if (currentPhotoIndex == 4) {
					photo4Data = ImageTool.encodeTobase64(resizeBitmap);
					photo4Layout.setBackground(new BitmapDrawable(resizeBitmap));
				}
				bindPhotoSlot();
				Toast toast = Toast.makeText(ApplyCustCStep1V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}
		}
		else if(requestCode == ApplyCustCStep1V3Activity.getGalleryRequestCode())
		{
			if(resultCode == RESULT_OK)
			{
				// The picked URI is copied through UriTool so that the image can be decoded from a
				// file path, as on the camera branch.
				Uri photoUri = data.getData();
				if(photoUri != null)
				{
					Uri[] tmpUris = new Uri[1];
					tmpUris[0] = photoUri;

					selectedPhotoPath = UriTool.getFilesFromUris(ApplyCustCStep1V3Activity.this, tmpUris, true)[0].getPath();
					File fResize = new File(selectedPhotoPath);
					long fSizeByte = fResize.length();
					Bitmap resizeBitmap = ImageTool.getBitmapByViewSize(selectedPhotoPath, maxImageWidth, maxImageHeight);//調整後的圖片

					InputValidator.getJpegSizeKb(resizeBitmap);
					// A value of 0 is treated as a failed decode, for example when the picked file
					// is not an image, and ends processing before the size check.
					if(InputValidator.getJpegSizeKb(resizeBitmap) == 0) {
						Toast toast = Toast.makeText(ApplyCustCStep1V3Activity.this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					if(InputValidator.getJpegSizeKb(resizeBitmap) > maxImageBytes ){
						Toast toast = Toast.makeText(ApplyCustCStep1V3Activity.this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}

					try {
						//路徑沒有 "." 時會拋出例外，副檔名不變
						selectedPhotoPath.substring(selectedPhotoPath.lastIndexOf("."));
						// The extension comes from the copied file's path; for a path ending in
						// "photo.png" this gives "png". Unlike the camera branch, no EXIF rotation
						// is applied here.
						tmpPath = selectedPhotoPath.substring(selectedPhotoPath.lastIndexOf(".")+1); //副檔名
						if (currentPhotoIndex == 1){
							photo1Ext = tmpPath;
						}else if (currentPhotoIndex == 2){
							photo2Ext = tmpPath;
						}else if (currentPhotoIndex == 3){
							photo3Ext = tmpPath;
						}else if (currentPhotoIndex == 4){
							photo4Ext = tmpPath;
						}

					}catch(Exception ex){
						ex.printStackTrace();
					}

					// Same slot update as the camera branch: encode the bitmap, show it as the
					// background, then switch the slot to its removable state.
					if (currentPhotoIndex == 1){
						photo1Data = ImageTool.encodeTobase64(resizeBitmap);
						photo1Layout.setBackground(new BitmapDrawable(resizeBitmap));
					}else if (currentPhotoIndex == 2) {
						photo2Data = ImageTool.encodeTobase64(resizeBitmap);
						photo2Layout.setBackground(new BitmapDrawable(resizeBitmap));
					}else if (currentPhotoIndex == 3) {
						photo3Data = ImageTool.encodeTobase64(resizeBitmap);
						photo3Layout.setBackground(new BitmapDrawable(resizeBitmap));
					}else if (currentPhotoIndex == 4) {
						photo4Data = ImageTool.encodeTobase64(resizeBitmap);
						photo4Layout.setBackground(new BitmapDrawable(resizeBitmap));
					}
					bindPhotoSlot();


					Toast toast = Toast.makeText(ApplyCustCStep1V3Activity.this, "圖片處理完成", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	}

}
