/*
 * Collects a feedback message with a category, an account text and up to four photos, then hands
 * it to an email app through a multiple-send intent. Tapping a photo slot sets imgIndex, and every
 * later step reads it: initPhotoDialog picks that slot's file name and offers camera or gallery,
 * onActivityResult decodes, size-checks and stores the image for that slot, and setPhotobg swaps
 * the slot's placeholder for a close icon that can clear it. The category comes from a list dialog
 * whose row position is kept in choosedStatus. sendMail checks the category and note, then
 * attaches the uri of every filled slot.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Registered in declare() as the click listener for the back, send, type and four photo views, so
 * onClick dispatches on the view id.
 */
public class AboutFeedbackActivity extends BasicActivity implements View.OnClickListener{
	public GlobalVariable globalVariable;
	public Bundle bundle;
	public Dialog progress_dialog;
	public LinearLayout root_layout, photo1_btn, photo2_btn, photo3_btn, photo4_btn, type_btn;
	public FrameLayout send_btn;
	public EditText account_editText, note_editText, email_editText;
	public ImageView back_btn;
	public TextView type_textView;
	/**
	 * Slot from 1 to 4 being filled; set in onClick before initPhotoDialog and read again in
	 * onActivityResult and setPhotobg, so a result lands in the slot tapped last.
	 */
	public int imgIndex = 1;
	private static final String TAG = AboutFeedbackActivity.class.getSimpleName();
	/**
	 * Request codes passed with the camera and storage permission requests in initPhotoDialog.
	 */
	private static final int REQUEST_CAMERA = 1, REQUEST_SD = 2;
	/**
	 * FileProvider uri of the current slot's capture file; set just before the camera starts and
	 * copied into that slot's uri when REQ_SHOT returns.
	 */
	public Uri outputFileUri;
	/**
	 * Tell onActivityResult whether a result came from the camera or from the gallery picker.
	 */
	private static int REQ_SHOT = 100, REQ_SEL_PHOTO = 1000;
	private String picFilePath = "", pivFileDesc = "";
	private int ivWidth = 1000, ivHeight = 1000;
	private long imageMaxSize = 1000;
	/**
	 * Base64 text of each slot's image; an empty string means the slot is empty. Filled in
	 * onActivityResult and cleared by the slot's close icon.
	 */
	private String imgBase64_1 = "", imgBase64_2 = "", imgBase64_3 = "", imgBase64_4 = "";
	/**
	 * Text after the last dot of the image path, e.g. image_upload2.jpg gives jpg.
	 */
	private String imgExtension1 = "", imgExtension2 = "", imgExtension3 = "", imgExtension4 = "";
	public TextInputLayout til_mail,til_account;
	/**
	 * Category labels; the row position picked in show() indexes this array, so choosedStatus
	 * stays within its seven entries.
	 */
	private static String[] status_array = {"電子帳單相關","帳號相關","繳費相關","申辦相關","系統相關","AMI用電相關","其他"};
	/**
	 * -1 means no category chosen yet, and sendMail refuses to continue while it holds that value.
	 */
	public int choosedStatus=-1;
	public String mailAdd = "feedback@service.example";
	/**
	 * Per-slot attachment uris; each non-null one becomes an EXTRA_STREAM attachment in sendMail,
	 * in slot order.
	 */
	public Uri uri1,uri2,uri3,uri4;
	/**
	 * Rewritten by initPhotoDialog to image_uploadN.jpg for slot N, so each slot's camera shot has
	 * its own file in getFilesDir; onActivityResult rebuilds the path from this name.
	 */
	private String IMG_FILE_NAME = "image_upload1.jpg";


	
	//===========================================基本設定===========================================
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera results are read from the file the camera was told to write through EXTRA_OUTPUT,
		// while gallery results arrive as data.getData(). On both paths an oversized image returns
		// early with a toast and leaves every slot field untouched.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_SHOT) {
			if (resultCode == Activity.RESULT_OK) {
				// This path has to be the file initPhotoDialog gave the camera; both use
				// IMG_FILE_NAME, which still names the right slot because imgIndex has not changed
				// since launch.
				this.picFilePath = this.getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
				File outFile = new File(this.getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
				long fileSize = new File(this.picFilePath).length() / 1024;
				Toast toast;
				// The bitmap is decoded scaled to ivWidth by ivHeight, 1000 by 1000. The size
				// check runs on this scaled bitmap, not on the file on disk. imageMaxSize is
				// compared against InputValidator.getJpegSizeKb, so 1000 means about 1000 KB.
				Bitmap bitmap = ImageTool.getBitmapByViewSize(this.picFilePath, this.ivWidth, this.ivHeight);
				InputValidator.getJpegSizeKb(bitmap);
				if (InputValidator.getJpegSizeKb(bitmap) > this.imageMaxSize) {
					toast = Toast.makeText(this,"圖片大小超過上傳限制",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					return;
				}
				// Rotation follows the EXIF orientation tag of the file on disk; e.g.
				// ORIENTATION_ROTATE_90 turns the bitmap 90 degrees before it is previewed and
				// encoded, and other values, undefined included, leave it as it is.
				try {
					ExifInterface ei = new ExifInterface(outFile.getPath());
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							bitmap = ImageTool.rotateImage(bitmap, 90);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							bitmap = ImageTool.rotateImage(bitmap, 180);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							bitmap = ImageTool.rotateImage(bitmap, 270);
							break;
					}

					// For a camera shot the extension is jpg, because IMG_FILE_NAME always ends in
					// .jpg.
					String ext = this.picFilePath.substring(this.picFilePath.lastIndexOf("."));
					String extension = this.picFilePath.substring((this.picFilePath.lastIndexOf(".") + 1));
					if(imgIndex == 1){
						imgExtension1 = extension;
					}else if(imgIndex == 2){
						imgExtension2 = extension;
					}else if(imgIndex == 3){
						imgExtension3 = extension;
					}else if(imgIndex == 4){
						imgExtension4 = extension;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stores the result in the slot chosen by imgIndex: base64 text, a preview as the
				// button background, and the capture uri for attaching.
				if(imgIndex == 1){
					imgBase64_1 = ImageTool.encodeTobase64(bitmap);
					photo1_btn.setBackground(new BitmapDrawable(bitmap));
					uri1 = outputFileUri;
					Objects.toString(uri1);

				}else if(imgIndex == 2){
					imgBase64_2 = ImageTool.encodeTobase64(bitmap);
					photo2_btn.setBackground(new BitmapDrawable(bitmap));
					uri2 = outputFileUri;
				}else if(imgIndex == 3){
					imgBase64_3 = ImageTool.encodeTobase64(bitmap);
					photo3_btn.setBackground(new BitmapDrawable(bitmap));
					uri3 = outputFileUri;
				}else if(imgIndex == 4){
					imgBase64_4 = ImageTool.encodeTobase64(bitmap);
					photo4_btn.setBackground(new BitmapDrawable(bitmap));
					uri4 = outputFileUri;
				}
				// Runs after the slot fields are set, because the close icon it wires up is the
				// only way to clear them again.
				setPhotobg();
				toast = Toast.makeText(this,"圖片處理完成",Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();

			}
		} else if (requestCode == REQ_SEL_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				// A picker result without a uri is ignored without any message.
				if (uri == null) {
					return;
				}

				// The picked uri is turned into a local File so its path can be decoded and its
				// extension read; index 0 because exactly one uri is passed in.
				File photo = UriTool.getFilesFromUris(this, new Uri[]{uri}, true)[0];

				this.picFilePath = photo.getPath();
				long fileSize = new File(this.picFilePath).length() / 1024;
				Bitmap bitmap = ImageTool.getBitmapByViewSize(this.picFilePath, this.ivWidth, this.ivHeight);
				InputValidator.getJpegSizeKb(bitmap);
				Toast toast;
				// A zero JPEG size is treated as a failed decode of the chosen file, so the user
				// is told only images are accepted and nothing is stored.
				if (InputValidator.getJpegSizeKb(bitmap) == 0) {
					toast = Toast.makeText(this,"圖檔處理失敗，限傳圖檔，請重新選取。",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					return;
				}
				if (InputValidator.getJpegSizeKb(bitmap) > this.imageMaxSize) {
					toast = Toast.makeText(this,"圖片大小超過上傳限制",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,0,0);
					toast.show();
					return;
				}
				try {
					// The extension comes from the local file's path, so it depends on the name
					// that file received.
					String ext = this.picFilePath.substring(this.picFilePath.lastIndexOf("."));
					String extension = this.picFilePath.substring((this.picFilePath.lastIndexOf(".") + 1));
					if(imgIndex == 1){
						imgExtension1 = extension;
					}else if(imgIndex == 2){
						imgExtension2 = extension;
					}else if(imgIndex == 3){
						imgExtension3 = extension;
					}else if(imgIndex == 4){
						imgExtension4 = extension;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The picked uri itself, not the local file, is kept for attaching.
				if(imgIndex == 1){
					imgBase64_1 = ImageTool.encodeTobase64(bitmap);
					photo1_btn.setBackground(new BitmapDrawable(bitmap));
					uri1 = uri;

				}else if(imgIndex == 2){
					imgBase64_2 = ImageTool.encodeTobase64(bitmap);
					photo2_btn.setBackground(new BitmapDrawable(bitmap));
					uri2 = uri;
				}else if(imgIndex == 3){
					imgBase64_3 = ImageTool.encodeTobase64(bitmap);
					photo3_btn.setBackground(new BitmapDrawable(bitmap));
					uri3 = uri;
				}else if(imgIndex == 4){
					imgBase64_4 = ImageTool.encodeTobase64(bitmap);
					photo4_btn.setBackground(new BitmapDrawable(bitmap));
					uri4 = uri;
				}
				setPhotobg();
				toast = Toast.makeText(this,"圖片處理完成",Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();

			}
		}
	}
	/**
	 * Finds the slot's views by building ids from imgIndex, e.g. imgIndex 3 looks up photo3_btn,
	 * photo3_image, photo3_text and close3_image, so the layout must keep that naming. It hides
	 * the camera icon and label and shows the close icon over the preview.
	 */
	private void setPhotobg(){
		int btnId = getResources().getIdentifier("photo" + imgIndex + "_btn", "id", getPackageName());
		int imgId = getResources().getIdentifier("photo" + imgIndex + "_image", "id", getPackageName());
		int textId = getResources().getIdentifier("photo" + imgIndex + "_text", "id", getPackageName());
		int closeId = getResources().getIdentifier("close" + imgIndex + "_image", "id", getPackageName());
		LinearLayout photo_btn = findViewById(btnId);
		ImageView photo_image = findViewById(imgId);
		ImageView close_image = findViewById(closeId);
		TextView photo_text = findViewById(textId);

		photo_image.setVisibility(View.INVISIBLE);
		photo_text.setVisibility(View.INVISIBLE);
		close_image.setVisibility(View.VISIBLE);
		// The listener captures the views looked up here rather than imgIndex, so a later tap on
		// close clears this slot even after imgIndex has moved on to another one.
		close_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photo_image.setVisibility(View.VISIBLE);
				photo_text.setVisibility(View.VISIBLE);
				close_image.setVisibility(View.GONE);
				// Puts back the placeholder background in place of the preview.
				photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
				// Each slot clears its own base64 data, extension and uri.
				switch (photo_btn.getId()) {
					case R.id.photo1_btn:
						imgBase64_1 = "";
						imgExtension1 = "";
						uri1 = null;

						break;
					case R.id.photo2_btn:
						imgBase64_2 = "";
						imgExtension2 = "";
						uri2 = null;

						break;
					case R.id.photo3_btn:
						imgBase64_3 = "";
						imgExtension3 = "";
						uri3 = null;
						break;
					case R.id.photo4_btn:
						imgBase64_4 = "";
						imgExtension4 = "";
						uri4 = null;
						break;
				}
			}
		});
	}

	

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, so the no-title and fullscreen
		// settings are applied first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_about_feedback);
		bundle = getIntent().getExtras();
		// declare() assigns globalVariable, so it must run before logFunctionEvent on the next
		// line.
		declare();
		globalVariable.logFunctionEvent(this, "Y", "關於我們", "關於我們-給我們鼓勵或建議");
	}
	

	
	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Binds views and listeners and prefills the email field. With an active session and member
	 * data present, it also fills the account field from an encrypted preference and hides the end
	 * icons of both text input layouts.
	 */
	private void declare() {
		globalVariable = (GlobalVariable) getApplicationContext();
		progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
		ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
		// The member data is only checked for presence; none of its entries are read.
		Map<?, ?> m = (Map<?, ?>) extendedDataHolder.getExtra("memberData", this);
		LinearLayout layout = findViewById(R.id.root_layout);
		globalVariable.attachTouchListenerRecursive(layout);
		type_btn = findViewById(R.id.type_btn);
		type_btn.setOnClickListener(this);
		type_textView = findViewById(R.id.type_textView);
		account_editText = findViewById(R.id.account_editText);
		email_editText = findViewById(R.id.email_editText);
		note_editText = findViewById(R.id.note_editText);
		til_mail = findViewById(R.id.til_mail);
		til_account = findViewById(R.id.til_account);
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		send_btn = findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		photo1_btn = findViewById(R.id.photo1_btn);
		photo1_btn.setOnClickListener(this);
		photo2_btn = findViewById(R.id.photo2_btn);
		photo2_btn.setOnClickListener(this);
		photo3_btn = findViewById(R.id.photo3_btn);
		photo3_btn.setOnClickListener(this);
		photo4_btn = findViewById(R.id.photo4_btn);
		photo4_btn.setOnClickListener(this);
		email_editText.setText(mailAdd);
		// Both the active flag and non-null member data are required; otherwise the account field
		// keeps whatever the layout gives it.
		if (globalVariable.isActive) {
			if(m != null){
				til_mail.setEndIconVisible(false);
				account_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
				til_account.setEndIconVisible(false);
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Every photo button sets imgIndex before opening the dialog, and the result handling
		// depends on that value.
		switch(v.getId()) {
			case R.id.back_btn:
				this.finish();
				break;
			case R.id.send_btn:
				sendMail();
				break;
			case R.id.photo1_btn:
				imgIndex = 1;
				initPhotoDialog();
				break;
			case R.id.photo2_btn:
				imgIndex = 2;
				initPhotoDialog();
				break;
			case R.id.photo3_btn:
				imgIndex = 3;
				initPhotoDialog();
				break;
			case R.id.photo4_btn:
				imgIndex = 4;
				initPhotoDialog();
				break;
			case R.id.type_btn:
				show();
				break;
		}
	}
	/**
	 * Checks the category first and then the note, so one error shows at a time. The subject joins
	 * the category label with the account text, e.g. position 1 and account A1 gives the second
	 * label followed by [帳號:A1].
	 */
	private void sendMail() {
		if (this.choosedStatus == -1) {
			globalVariable.showSimpleErrorDialog(AboutFeedbackActivity.this,"請選擇您想反應的分類");
		} else if (ApplyFormHelper.textLength(note_editText) == 0) {
			globalVariable.showSimpleErrorDialog(AboutFeedbackActivity.this,"請輸入您的問題或寶貴意見");
		}
		else{
			Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
			i.setType("*/*");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailAdd });
			i.putExtra(Intent.EXTRA_SUBJECT, status_array[this.choosedStatus]+"[帳號:"+account_editText.getText().toString()+"]");
			i.putExtra(Intent.EXTRA_TEXT, note_editText.getText().toString());
			ArrayList<String> paths = new ArrayList<>();
			String fileString= note_editText.getText().toString()+"\n\n\n";
			paths.add(fileString);
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			// uri1 to uri4 are attached when set.
			if(uri1 != null){
				imageUris.add(uri1);
			}
			if(uri2 != null){
				imageUris.add(uri2);
			}
			if(uri3 != null){
				imageUris.add(uri3);
			}
			if(uri4 != null){
				imageUris.add(uri4);
			}
			// EXTRA_STREAM is added only when a slot holds a uri, so a text-only mail carries no
			// stream extra.
			if(imageUris.size()>0){
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			}

			// resolveActivity returns null when no installed app accepts the send, which leads to
			// the error dialog in the else branch.
			if(i.resolveActivity(getPackageManager()) != null)
			{

				// A non-cancelable notice tells the user to pick an email app; the chooser opens
				// only from its OK button, which also adds the read grant so the chosen app can
				// open the attached images.
				final AlertDialog d = new AlertDialog.Builder(this,R.style.errorDialog_v2).create();
				d.setCancelable(false);
				d.show();
				View v = this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
				d.getWindow().setContentView(v);
				TextView msg_tv = v.findViewById(R.id.msg_textView);
				msg_tv.setText("請選取email類app，方能發送回饋建議。");
				LinearLayout ok_btn = v.findViewById(R.id.ok_btn);
				ok_btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view){
						d.dismiss();
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(i, "請選取發信軟體"));
					}
				});
			}else
			{
				// couldn't resolve send to any installed apps
				globalVariable.showSimpleErrorDialog(this,"沒有設定發信軟體");
			}
			imageUris.toString();
		}
	}

	/**
	 * Sets the slot's capture file name first, then checks for a camera feature and camera
	 * permission. When permission is missing, this call only requests it and shows no dialog.
	 */
	@SuppressLint("NewApi")
	private void initPhotoDialog() {
		if(imgIndex == 1){
			IMG_FILE_NAME = "image_upload1.jpg";
		}else if(imgIndex == 2){
			IMG_FILE_NAME = "image_upload2.jpg";
		}else if(imgIndex == 3){
			IMG_FILE_NAME = "image_upload3.jpg";
		}else if(imgIndex == 4){
			IMG_FILE_NAME = "image_upload4.jpg";
		}
		// Without a camera feature the dialog is refused as a whole, gallery choice included.
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			this.globalVariable.showSimpleErrorDialog(this, "無法使用此功能");
		}
		else if (!this.globalVariable.hasCameraPermission()) {
			this.requestPermissions(
					new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
		else {

			final Dialog d = new Dialog(this, R.style.selectorDialog_v3);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setCancelable(false);
			d.setContentView(R.layout.layout_photo_dialog);
			Window window = d.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = Gravity.CENTER;
			window.setAttributes(lp);
			// The dialog is the screen width less 40 dp wide, and its height wraps its content.
			window.setLayout(CustUtil.getWitdth(this)
					- this.globalVariable.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);

			FrameLayout photo_btn1 = d.findViewById(R.id.photo_btn1);
			FrameLayout photo_btn2 = d.findViewById(R.id.photo_btn2);
			FrameLayout cancel_button = d.findViewById(R.id.cancel_button);

			photo_btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					// An existing file for this slot is deleted and recreated empty, so each shot
					// starts from an empty file.
					File outFile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
					try {
						if (outFile.exists()) {
							outFile.delete();
							outFile.createNewFile();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// The authority is the package name plus .fileprovider; this uri is where the
					// camera writes and later what the mail attaches.
					outputFileUri = FileProvider.getUriForFile(AboutFeedbackActivity.this, getPackageName() + ".fileprovider", outFile);
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					// Every app that can handle the capture intent gets read and write grants on
					// the uri, as the camera app has to write into this app's files dir through
					// it.
					List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					startActivityForResult(intent, REQ_SHOT);
				}
			});
			photo_btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					if (!globalVariable.hasStoragePermission()) {
						String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
						// From API 33 on, READ_MEDIA_IMAGES is requested in place of
						// READ_EXTERNAL_STORAGE; after a request this call does not open the
						// picker.
						if (Build.VERSION.SDK_INT >= 33) {
							permission = Manifest.permission.READ_MEDIA_IMAGES;
						}
						ActivityCompat.requestPermissions(AboutFeedbackActivity.this, new String[]
								{ permission }, REQUEST_SD);
					} else {
						// only open the picker when an app can handle it
						if (ApplyFormHelper.countResolvableActivities(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", getPackageManager(), 1) > 0) {
							// Its result arrives under REQ_SEL_PHOTO, and the picked uri is read
							// in onActivityResult.
							Intent intent = ApplyFormHelper.createChooserIntent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*","選取照片");
							startActivityForResult(intent, REQ_SEL_PHOTO);
						}
					}
				}
			});

			cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					d.dismiss();

				}
			});
			d.show();
			/*
			 * 是否有後鏡頭
			 */
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				photo_btn1.setVisibility(View.GONE);
			}


		}
	}

	/**
	 * Builds one map per label under the key "key" so SimpleAdapter binds it to picker_textView.
	 * Rows follow status_array order, so tapping row 2 selects status_array[2]; closing with the
	 * close button keeps the earlier choice.
	 */
	public void show(){
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < status_array.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("key",status_array[i]);
			data.add(map);
		}
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.layout_case_status_dialog);

		TextView title_textView = d.findViewById(R.id.title_textView);
		title_textView.setText("問題分類");
		LinearLayout close_btn = d.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		Window window = d.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		ListView picker_listView = d.findViewById(R.id.number_listView);
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.layout_case_status_dialog_item, new String[] { "key" },
				new int[] {R.id.picker_textView });
		picker_listView.setAdapter(adapter);
		picker_listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int Position, long id) {
				d.dismiss();
				// The row position maps one to one onto status_array and is what sendMail later
				// uses for the subject.
				choosedStatus = Position;
				type_textView.setText(status_array[choosedStatus]);
			}
		});
		d.show();
	}

}
