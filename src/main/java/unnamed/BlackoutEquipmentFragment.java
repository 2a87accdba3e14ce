/*
 * Collects an equipment fault report: a contact name, phone, reason, up to five photos and the
 * device's coordinates, which it then passes to a confirmation screen. onCreateView inflates the
 * layout, and initViews wires the buttons, prefills member data, checks location permission and
 * starts location updates; the lifecycle callbacks stop and restart those updates. Each photo
 * button stores a slot number in currentPhotoIndex before launching the camera. onActivityResult
 * then uses that number to put the Base64 image and its extension into the matching field pair and
 * to show a thumbnail. A separate scan path reads a QR code from a live scan or a gallery image
 * and posts the number to a lookup API, while submitReport validates the fields in a fixed order
 * and hands the collected map on.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutConfirmV3Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

/**
 * Acts as the single click listener for every button it wires, and onClick dispatches on the view
 * id.
 */
public class BlackoutEquipmentFragment extends Fragment implements View.OnClickListener {

    /**
     * Application object cast in initViews; every dialog, preference and logging helper goes
     * through it, so it must be set before any other method here runs.
     */
    public GlobalVariable app;
    public Dialog loadingDialog;
    public TextView titleTextView;
    public View rootView;
    public LinearLayout closeButton;
    public LinearLayout photoButton1;
    public LinearLayout photoButton2;
    public LinearLayout photoButton3;
    public LinearLayout photoButton4;
    public LinearLayout photoButton5;
    public LinearLayout sendButton;
    public EditText nameEditText;
    public EditText phoneEditText;
    public EditText noteEditText;
    /**
     * Read by openBlackoutConfirm, which writes one numbered title/value row into the confirmation
     * bundle for each entry.
     */
    public List customNumbers = new ArrayList();
    public TextInputLayout nameInputLayout;
    public TextInputLayout phoneInputLayout;
    public TextInputLayout noteInputLayout;
    /**
     * Created in initViews; startLocationUpdates, resumeLocationUpdates and stopLocationUpdates
     * all go through this client with the same callback.
     */
    public FusedLocationProviderClient locationClient;
    /**
     * Latest known coordinates, written by the one-time last-location lookup and by the update
     * callback; submitReport refuses to continue while this is null.
     */
    public LatLng currentLatLng;
    /**
     * Shared by the register and remove calls, because removeLocationUpdates only cancels updates
     * registered with this same instance.
     */
    public LocationCallback locationCallback;
    public LocationRequest locationRequest;
    /**
     * Result of the check in checkLocationPermission; startLocationUpdates registers updates only
     * when it equals PERMISSION_GRANTED, so the check must run first.
     */
    public int locationPermissionState;
    /**
     * Photo slot from 1 to 5, set by the last photo button pressed. It is kept in a field because
     * the camera result arrives later in onActivityResult, and a value outside 1..5 matches no
     * branch, so nothing is stored.
     */
    public int currentPhotoIndex = 1;
    /**
     * Path of the image being processed; for the camera this is always the fixed upload file in
     * the app's files directory.
     */
    public String currentImagePath = "";
    public String pendingValue = "";
    /**
     * Bounds passed to the bitmap decoder for photos; QR images use 512 by 512 instead.
     */
    public int maxImageWidth = 1000;
    public int maxImageHeight = 1000;
    /**
     * Limit compared with the result of InputValidator.getJpegSizeKb; any result above 1000
     * rejects the image.
     */
    public long maxImageSize = 1000;
    /**
     * Base64 text of each slot's image. An empty string marks an empty slot, which is what
     * submitReport tests and what the close icon restores.
     */
    public String encodedImage1 = "";
    public String encodedImage2 = "";
    public String encodedImage3 = "";
    public String encodedImage4 = "";
    public String encodedImage5 = "";
    /**
     * File extension without the dot for each slot, sent alongside the matching image; the camera
     * file gives "jpg".
     */
    public String imageExt1 = "";
    public String imageExt2 = "";
    public String imageExt3 = "";
    public String imageExt4 = "";
    public String imageExt5 = "";
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so the four
     * values must stay distinct.
     */
    public static int REQUEST_CAPTURE_PHOTO = 100;
    public static int REQUEST_PICK_PHOTO = 1000;
    public static int REQUEST_PICK_QR_IMAGE = 1001;
    public static int REQUEST_SCAN_QR = 1002;
    /**
     * Default page address, replaced at the end of initViews by the link the application returns
     * for key "117".
     */
    public String pageUrl = "https://www.power-utility.example/tc/page.aspx?mid=107&cid=4127&cchk=5e042263-4120-4b43-9763-d341bbd4fbb3";

    /**
     * Log tag for lifecycle and location messages, also exposed through getLogTag.
     */
    public static final String TAG = "m3";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The view must be inflated and stored before initViews, which looks up every child
        // through rootView.
        rootView = inflater.inflate(
                R.layout.fragment_apply_blackout_equipment_v3,
                container,
                false
        );

        initViews();

        // Records a usage event with the application before the view is returned.
        app.logFunctionEvent(getActivity(),"Y","報修","報修-甲電設備異常");

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImageUri;
        // 相機拍照回傳
        if (requestCode == REQUEST_CAPTURE_PHOTO) {
            // Only a successful capture is handled; a cancelled camera leaves the slot as it was.
            if (resultCode == Activity.RESULT_OK) {
                // 取得圖片路徑
                String imagePath = getActivity().getFilesDir().getAbsolutePath() + "/image_upload.jpg";
                // The camera wrote to the same fixed file that openCamera passed as EXTRA_OUTPUT,
                // so the path is rebuilt here rather than read from the returned intent.
                currentImagePath = imagePath;

                File targetFile = new File(currentImagePath);
                long targetSize = targetFile.length();

                // 解碼bitmap圖片
                Bitmap bitmap = ImageTool.getBitmapByViewSize(imagePath, maxImageWidth, maxImageHeight);

                long size = InputValidator.getJpegSizeKb(bitmap);
                // An oversized image is rejected with a toast and an early return, so neither the
                // field pair nor the thumbnail of the slot changes.
                if (InputValidator.getJpegSizeKb(bitmap) > maxImageSize){
                    Toast tst = Toast.makeText(getActivity(), "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                    tst.setGravity(17, 0, 0);
                    tst.show();
                    return;
                } else {
                    // 取得圖片旋轉角度
                    try {
                        ExifInterface exif = new ExifInterface(targetFile.getPath());
                        // The orientation defaults to 0 when the tag is missing, which falls to
                        // the default branch and leaves the bitmap unrotated.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                        // EXIF values 3, 6 and 8 mean the picture was stored turned, so the bitmap
                        // is rotated by 180, 90 or 270 degrees to display upright; any other value
                        // leaves it as is.
                        switch (orientation) {
                            case 3:
                                bitmap = ImageTool.rotateImage(bitmap, 180);
                                break;
                            case 6:
                                bitmap = ImageTool.rotateImage(bitmap, 90);
                                break;
                            case 8:
                                bitmap = ImageTool.rotateImage(bitmap, 270);
                                break;
                            default:
                                break;
                        }

                        String extStr = imagePath.substring(imagePath.lastIndexOf("."));
                        // Takes the text after the last dot, so "image_upload.jpg" yields "jpg",
                        // which becomes the extension stored for the current slot.
                        String extExclude = imagePath.substring(imagePath.lastIndexOf(".") + 1);

                        if (currentPhotoIndex == 1) {
                            imageExt1 = extExclude;
                        } else if (currentPhotoIndex == 2) {
                            imageExt2 = extExclude;
                        } else if (currentPhotoIndex == 3) {
                            imageExt3 = extExclude;
                        } else if (currentPhotoIndex == 4) {
                            imageExt4 = extExclude;
                        } else if (currentPhotoIndex == 5) {
                            imageExt5 = extExclude;
                        }
                    } catch (Exception e) {
                        // If reading EXIF throws, the stack trace is printed and the unrotated
                        // bitmap is still stored below, with the slot's extension left at its
                        // earlier value.
                        e.printStackTrace();
                    }
                }

                // Stores the Base64 text and uses the bitmap as the button background, for the
                // slot chosen before the camera launched.
                if (currentPhotoIndex == 1){
                    encodedImage1 = ImageTool.encodeTobase64(bitmap);
                    photoButton1.setBackground(new BitmapDrawable(bitmap));
                } else if (currentPhotoIndex == 2){
                    encodedImage2 = ImageTool.encodeTobase64(bitmap);
                    photoButton2.setBackground(new BitmapDrawable(bitmap));
                } else if (currentPhotoIndex == 3){
                    encodedImage3 = ImageTool.encodeTobase64(bitmap);
                    photoButton3.setBackground(new BitmapDrawable(bitmap));
                } else if (currentPhotoIndex == 4){
                    encodedImage4 = ImageTool.encodeTobase64(bitmap);
                    photoButton4.setBackground(new BitmapDrawable(bitmap));
                } else if (currentPhotoIndex == 5){
                    encodedImage5 = ImageTool.encodeTobase64(bitmap);
                    photoButton5.setBackground(new BitmapDrawable(bitmap));
                }

                // Hides the slot's placeholder icon and text and shows its close icon, so the
                // photo can be removed again.
                updatePhotoSlot();

                Toast tst = Toast.makeText(getActivity(), "圖片處理完成", Toast.LENGTH_LONG);
                tst.setGravity(17, 0, 0);
                tst.show();
            }
        }
        // 圖櫃選取回傳
        else if (requestCode == REQUEST_PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Gallery result: the content Uri is resolved to a file before decoding, and a
                // null Uri skips everything.
                selectedImageUri = data.getData();
                if (null != selectedImageUri) {
                    // 相簿選取
                    File[] files = UriTool.getFilesFromUris(getActivity(), new Uri[]{selectedImageUri}, true);
                    // Only the first resolved file is used, since exactly one Uri was passed in.
                    currentImagePath = files[0].getPath();
                    File targetFile = new File(currentImagePath);
                    long targetSize = targetFile.length();

                    Bitmap bitmap = ImageTool.getBitmapByViewSize(currentImagePath, maxImageWidth, maxImageHeight);
                    long size = InputValidator.getJpegSizeKb(bitmap);

                    // A size of 0 is treated as a failed decode, meaning the pick was not an
                    // image. This is checked before the upper limit so that each case gets its own
                    // message.
                    if (InputValidator.getJpegSizeKb(bitmap) == 0){
                        Toast tst = Toast.makeText(getActivity(), "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                        tst.setGravity(17, 0, 0);
                        tst.show();
                        return;
                    } else if (InputValidator.getJpegSizeKb(bitmap) > maxImageSize){
                        Toast tst = Toast.makeText(getActivity(), "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                        tst.setGravity(17, 0, 0);
                        tst.show();
                        return;
                    } else {
                        try {
                            // For a path with no dot, lastIndexOf gives -1, so this substring
                            // throws and the catch leaves the slot's extension unchanged; a path
                            // such as "photo.png" yields "png".
                            String extStr = currentImagePath.substring(currentImagePath.lastIndexOf("."));
                            String extExclude = currentImagePath.substring(currentImagePath.lastIndexOf(".") + 1);
                            if (currentPhotoIndex == 1) {
                                imageExt1 = extExclude;
                            } else if (currentPhotoIndex == 2) {
                                imageExt2 = extExclude;
                            } else if (currentPhotoIndex == 3) {
                                imageExt3 = extExclude;
                            } else if (currentPhotoIndex == 4) {
                                imageExt4 = extExclude;
                            } else if (currentPhotoIndex == 5) {
                                imageExt5 = extExclude;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Same per-slot storing as for the camera: Base64 text into the field, bitmap
                    // as the button background.
                    if (currentPhotoIndex == 1){
                        encodedImage1 = ImageTool.encodeTobase64(bitmap);
                        photoButton1.setBackground(new BitmapDrawable(bitmap));
                    } else if (currentPhotoIndex == 2){
                        encodedImage2 = ImageTool.encodeTobase64(bitmap);
                        photoButton2.setBackground(new BitmapDrawable(bitmap));
                    } else if (currentPhotoIndex == 3){
                        encodedImage3 = ImageTool.encodeTobase64(bitmap);
                        photoButton3.setBackground(new BitmapDrawable(bitmap));
                    } else if (currentPhotoIndex == 4){
                        encodedImage4 = ImageTool.encodeTobase64(bitmap);
                        photoButton4.setBackground(new BitmapDrawable(bitmap));
                    } else if (currentPhotoIndex == 5){
                        encodedImage5 = ImageTool.encodeTobase64(bitmap);
                        photoButton5.setBackground(new BitmapDrawable(bitmap));
                    }

                    Toast tst = Toast.makeText(getActivity(), "圖片處理完成", Toast.LENGTH_LONG);
                    tst.setGravity(17, 0, 0);
                    tst.show();
                }
            }
        }
        // 條碼圖片選取回傳
        else if (requestCode == REQUEST_PICK_QR_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                selectedImageUri = data.getData();
                if (null != selectedImageUri) {
                    // 解碼bitmap圖片
                    File[] files = UriTool.getFilesFromUris(getActivity(), new Uri[]{selectedImageUri}, true);
                    // QR images are decoded at a smaller 512 by 512 bound than photos.
                    Bitmap bitmap = ImageTool.getBitmapByViewSize(files[0].getPath(), 512, 512);
                    int bitmapWidth = bitmap.getWidth();
                    // A null result means no code was recognised, which shows an error dialog
                    // instead of starting a lookup.
                    String qrContent = InputValidator.decodeQrCode(bitmap);
                    // 解碼圖片內容不為空
                    if (qrContent != null) {
                        queryCustomerNumber(qrContent);
                    }
                    else {
                        app.showSimpleErrorDialog(getActivity(),"無法識別");
                    }
                }
            }
        }
        // 條碼掃描回傳
        else if (requestCode == REQUEST_SCAN_QR) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner activity returns the decoded text in the "rawResult" extra, which
                // goes through the same lookup as a QR code read from a gallery image.
                String code = data.getExtras().getString("rawResult");
                queryCustomerNumber(code);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                // Closing delegates to the host activity's back button so that the activity's own
                // back handling runs.
                ImageView backButton = (ImageView) getActivity().findViewById(R.id.back_btn);
                backButton.performClick();
                break;
            case R.id.photo1_btn:
                // The slot number must be set before openCamera, because the result handler reads
                // it when the photo returns; the empty argument is not read.
                currentPhotoIndex = 1;
                openCamera("");
                break;
            case R.id.photo2_btn:
                currentPhotoIndex = 2;
                openCamera("");
                break;
            case R.id.photo3_btn:
                currentPhotoIndex = 3;
                openCamera("");
                break;
            case R.id.photo4_btn:
                currentPhotoIndex = 4;
                openCamera("");
                break;
            case R.id.photo5_btn:
                currentPhotoIndex = 5;
                openCamera("");
                break;
            // Opens the choice between live scanning and picking a QR image from the gallery.
            case R.id.scan_btn:
                showImageSourceDialog("");
                break;
            case R.id.send_btn:
                submitReport();
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.w(TAG, this.hashCode() + "@onDetach");
        // Updates are removed on both pause and detach, so the callback stops writing into a
        // fragment that is no longer shown.
        stopLocationUpdates();
    }

    @Override
    public void onPause() {
        Log.w(TAG, getActivity() + "." + this.hashCode() + "@onPause");
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Request code 0 is the location prompt from checkLocationPermission, and 1 is the camera
     * prompt from openCamera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // An empty result array, as when the prompt is dismissed, counts as denied.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                app.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.gps_error));
            } else if (currentLatLng == null) {
                requestLocation();
            }
        }
        else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A camera grant retries the capture for the slot already stored in
                // currentPhotoIndex.
                openCamera("");
            } else {
                app.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.camera_error));
            }
        }
    }

    @Override
    public void onResume() {
        Log.w(TAG, getActivity() + "." + this.hashCode() + "@onResume");
        super.onResume();
        // Re-registers the location updates that onPause removed, on the main looper, if
        // permission is held.
        resumeLocationUpdates();
    }

    public final void checkLocationPermission() {
        // The result is kept in locationPermissionState for startLocationUpdates. Since 0 is
        // PERMISSION_GRANTED, any other value triggers the prompt with request code 0.
        if ((locationPermissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) != 0) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            Log.w(TAG, this.currentLatLng + "");
            // When coordinates already exist, the lookup is skipped.
            if (this.currentLatLng == null) {
                requestLocation();
            }
        }
    }

    public final void initViews() {
        // This must come first, because every later step uses app.
        app = (GlobalVariable) getActivity().getApplicationContext();
        // The returned dialog is stored here; queryCustomerNumber shows it and its handler
        // callbacks dismiss it.
        loadingDialog = app.createProgressDialog(getActivity(), loadingDialog);

        // The title view belongs to the host activity, not to this fragment's layout.
        titleTextView = getActivity().findViewById(R.id.title_textView);
        titleTextView.setText("報修");

        LinearLayout rootLayout = rootView.findViewById(R.id.root_layout);
        app.attachTouchListenerRecursive(rootLayout);

        closeButton = rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = rootView.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        nameEditText = rootView.findViewById(R.id.name_editText);
        phoneEditText = rootView.findViewById(R.id.phone_editText);
        noteEditText = rootView.findViewById(R.id.note_editText);
        nameInputLayout = rootView.findViewById(R.id.til_name);
        phoneInputLayout = rootView.findViewById(R.id.til_phone);
        noteInputLayout = rootView.findViewById(R.id.til_note);

        // Each field gets a clear-text end icon; for an active member the name and phone icons are
        // hidden below.
        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        noteInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        photoButton1 = rootView.findViewById(R.id.photo1_btn);
        photoButton1.setOnClickListener(this);
        photoButton2 = rootView.findViewById(R.id.photo2_btn);
        photoButton2.setOnClickListener(this);
        photoButton3 = rootView.findViewById(R.id.photo3_btn);
        photoButton3.setOnClickListener(this);
        photoButton4 = rootView.findViewById(R.id.photo4_btn);
        photoButton4.setOnClickListener(this);
        photoButton5 = rootView.findViewById(R.id.photo5_btn);
        photoButton5.setOnClickListener(this);

        // 從預存資料引入會員資訊
        ExtendedDataHolder pref = ExtendedDataHolder.getInstance(getActivity());
        // Name and phone are prefilled only while the application reports an active member: the
        // name from the stored member map, the phone from the encrypted "mmMyKey" preference.
        if (app.isActive) {
            Map memberData = (Map) pref.getExtra("memberData", getActivity());

            nameEditText.setText(memberData.get("username").toString());
            String myKey = app.getEncryptedPreference("mmMyKey", getActivity(), true);
            phoneEditText.setText(myKey);

            nameInputLayout.setEndIconVisible(false);
            phoneInputLayout.setEndIconVisible(false);
        }

        // 初始化定位工具
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // 確認定位權限
        checkLocationPermission();

        // 備註文字
        TextView note1TextView = rootView.findViewById(R.id.note1_textView);
        TextView note2TextView = rootView.findViewById(R.id.note2_textView);

        // The character offsets in the spans below are tied to this exact text: a numbered marker
        // over 0..119 and colour spans over 24..30 and 83..118. Editing the text means recomputing
        // these offsets.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("請拍攝甲電設備之異常現狀(如電線脫落、電桿傾斜等非屬電表設備)，倘有圖號座標(如：B3729DE2437)、桿號(如：中興48R1)等資訊亦請拍攝或填入報修原因欄位，如已離開設備異常地點或非屬設備異常等其他情形，請洽客服專線0000通報。");
        // Two span objects are needed because setting the same span instance again only moves it
        // to the new range.
        ForegroundColorSpan foregroundSpanRed = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.text_watermelon_v3));
        ForegroundColorSpan foregroundSpanRed1 = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.text_watermelon_v3));
        ssb.setSpan(new OrderSpan(1, ImageTool.dip2px(getActivity(), 10)), 0, 119, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(foregroundSpanRed, 24, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(foregroundSpanRed1, 83, 118, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss = new SpannableString(ssb);
        note1TextView.setText(ss);

        ssb = new SpannableStringBuilder();
        ssb.append("如電費突增、電表異常等電表問題，請至申辦>電表勘驗，約期會同。");
        // The second note gets marker 2 over its 31 characters.
        ssb.setSpan(new OrderSpan(2, ImageTool.dip2px(getActivity(), 10)), 0, 31, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss = new SpannableString(ssb);
        note2TextView.setText(ss);

        // Runs after checkLocationPermission has set locationPermissionState; on a first launch
        // without permission, nothing is registered here.
        startLocationUpdates();

        // Replaces the default address with the application's link for key "117".
        this.pageUrl = "" + app.getWebLink(getActivity(),"117");
    }

    public void requestLocation() {

        // The lookup can be triggered from a permission callback after the fragment has left its
        // activity, so it returns early when detached.
        if (getActivity() == null)
            return;

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; if it is off, the user gets an error dialog and no
        // lookup is made.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The last known fix is read once; a failure is only logged.
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Object>() {
                @Override
                public void onSuccess(Object result) {
                    handleLocation((Location) result);
                }

                public void handleLocation(Location location) {
                    // A null last location makes no new request; the location updates fill
                    // currentLatLng once a fix arrives.
                    if (location != null) {
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            });
        }
        else {
            app.showSimpleErrorDialog(getActivity(), "定位服務尚未開啟，無法進行報修作業");
        }
    }

    public void queryCustomerNumber(String val) {

        // Keeps only the text after the last '?', so a scanned value ending in "?12345678901"
        // yields its 11 digits. Without a '?', lastIndexOf gives -1, the start becomes 0 and the
        // whole value is kept.
        int pos = val.lastIndexOf('?') + 1;
        val = val.substring(pos, val.length());

        // Only lengths of 11 or 64 are accepted; anything else shows a format error before any
        // request is made.
        if (val.length() != 64 && val.length() != 11) {
            app.showSimpleErrorDialog(getActivity(), "格式錯誤");
            return;
        }
        // The loading dialog stays up until one of the handler callbacks dismisses it.
        loadingDialog.show();

        // The body carries the phone key, the device id and a one-element list holding the number.
        HashMap params = new HashMap();
        List customNoList = new ArrayList();

        customNoList.add(val);

        params.put("phoneNo", app.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", app.getAndroidId());
        params.put("customNoList", customNoList);

        RequestTask apiRequest = new RequestTask();
        // Posts with the stored access token; the handler callbacks arrive later.
        apiRequest.execute("POST", "api/mybill/multi/cust/list", app.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map data) {
                loadingDialog.dismiss();
            }

            @Override
            public void onPostExecute(Map data) {
                try {
                    // A code of 1 means success, and any other code shows the server's message. A
                    // missing or non-integer code throws and lands in the catch.
                    if (((Integer) data.get("code")) == 1) {
                        if (!data.get("data").toString().equals("null")) {
                            ArrayList customers = (ArrayList) data.get("data");
                            if (customers.size() == 1) {
                                ((Map)customers.get(0)).get("customNo").toString();
                            }
                        }
                    } else {
                        app.showSimpleErrorDialog(getActivity(), data.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    // The error dialog needs resources, so it is shown only while the fragment is
                    // still attached.
                    if (isAdded()) {
                        app.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Reached after either the try or the catch, so the dialog closes in every outcome
                // of onPostExecute.
                loadingDialog.dismiss();
            }
        });
    }

    public final void openCamera(String val) {

        // Devices without a camera get an error and no permission prompt.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            app.showSimpleErrorDialog(getActivity(), "無法使用此功能");
            return;
        }
        // Without permission, the prompt uses request code 1, and onRequestPermissionsResult calls
        // this method again after a grant.
        if (app.hasCameraPermission()) {
            // 建立暫存圖檔
            File imagesFolder = new File(getActivity().getFilesDir().getAbsolutePath());
            File image = new File(imagesFolder, "image_upload.jpg");

            try {
                // A file left by an earlier capture is deleted and recreated empty before the
                // camera writes to it; if none exists, nothing is created here.
                if (image.exists()) {
                    image.delete();
                    image.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 匯入自訂 FileProvider 並產生檔案 Uri
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", image);

            // EXTRA_OUTPUT tells the camera app to write the photo to the provider Uri, whose
            // authority must match the declared provider, the package name plus ".fileprovider";
            // onActivityResult then reads the same file by path.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // 授權可處理此 Intent 的 App 讀寫檔案 Uri，再啟動相機 App 並等待回傳結果
            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(cameraIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Each app that can handle the capture intent is granted read and write access to the
            // Uri, so the camera app can write to the file.
            for (ResolveInfo info : activities) {
                String packageName = info.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The result returns to this fragment's onActivityResult under REQUEST_CAPTURE_PHOTO.
            startActivityForResult(cameraIntent, REQUEST_CAPTURE_PHOTO);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    public final void showImageSourceDialog(String val){

        CharSequence[] items;
        // The live-scan option appears only on devices with a camera; the gallery option is always
        // offered.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            items = new CharSequence[]{"直接掃瞄", "從我的相簿選取"};
        }
        else {
            items = new CharSequence[]{"從我的相簿選取"};
        }

        // 選擇條碼來源彈出選單
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            //list選單項目
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by label rather than position, because the list holds one
                // item when there is no camera.
                if ("直接掃瞄".equals(items[which])) {
                    if (app.hasCameraPermission()) {
                        // The scanner activity gets type "return" and its result arrives under
                        // REQUEST_SCAN_QR.
                        startActivityForResult(new Intent(getActivity(), ScanV3Activity.class).putExtra("type", "return"), getRequestScanQrCode());
                    }
                    else {
                        // These prompts are requested through the host activity rather than
                        // through this fragment.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    }
                } else if ("從我的相簿選取".equals(items[which])) {
                    if (app.hasStoragePermission()) {
                        Uri target = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        PackageManager packageManager = getActivity().getPackageManager();
                        // 純粹選圖
                        Intent intent = new Intent(Intent.ACTION_PICK, target);
                        intent.setType("image/*");
                        // The chooser is launched only when at least one app can handle the pick
                        // intent; otherwise the tap does nothing.
                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                                PackageManager.GET_ACTIVITIES);
                        if (list.size() > 0) {
                            // 有 app 可以處理的話，才顯示選單
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, target);
                            pickIntent.setType("image/*");
                            Intent chooserIntent = Intent.createChooser(pickIntent, "選取照片");
                            startActivityForResult(chooserIntent, getRequestPickQrImageCode());
                        }
                    }
                    else {
                        // API 33 and above use READ_MEDIA_IMAGES, older versions
                        // READ_EXTERNAL_STORAGE.
                        String permission = (Build.VERSION.SDK_INT >= 33) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 1);
                    }
                }
            }
        });
        // Cancel only closes the dialog.
        dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            //取消鈕
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    public final void startLocationUpdates() {
        // The loop overwrites currentLatLng for each location in a batch, so the final entry of
        // each batch is the one kept.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.w(TAG, "LOCATION CALLBACK");
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        Log.w(TAG, currentLatLng+"");
                    }
                }
            }
        };
        locationRequest = new LocationRequest();
        // Updates are requested every 10 seconds, at most every 5 seconds, at high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Registers only if the check in checkLocationPermission succeeded; resumeLocationUpdates
        // reuses the same request and callback.
        if (locationPermissionState == PackageManager.PERMISSION_GRANTED) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    public final void updatePhotoSlot() {
        Context context = this.getActivity();
        // View ids are looked up by name from the slot number, so slot 3 resolves photo3_btn,
        // photo3_image, photo3_text and close3_image, and the layout must keep that naming.
        int photoBtnId = this.getResources().getIdentifier("photo"+ this.currentPhotoIndex+"_btn", "id", context.getPackageName());
        int photoImageId = this.getResources().getIdentifier("photo"+ this.currentPhotoIndex+"_image", "id", context.getPackageName());
        int photoTextId = this.getResources().getIdentifier("photo"+ this.currentPhotoIndex+"_text", "id", context.getPackageName());
        int closeImageId = this.getResources().getIdentifier("close"+ this.currentPhotoIndex+"_image", "id", context.getPackageName());

        LinearLayout photoButton = this.rootView.findViewById(photoBtnId);
        ImageView photoImage = this.rootView.findViewById(photoImageId);
        ImageView closeImage = this.rootView.findViewById(closeImageId);
        TextView photoText = this.rootView.findViewById(photoTextId);
        // The placeholder icon and text become invisible and the close icon appears over the
        // thumbnail.
        photoImage.setVisibility(View.INVISIBLE);
        photoText.setVisibility(View.INVISIBLE);
        closeImage.setVisibility(View.VISIBLE);
        // The close icon reverses this: it restores the placeholder background and clears that
        // slot's image and extension, leaving the slot empty for submitReport.
        closeImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View paramView){
                photoImage.setVisibility(View.VISIBLE);
                photoText.setVisibility(View.VISIBLE);
                closeImage.setVisibility(View.GONE);
                photoButton.setBackgroundResource(R.drawable.icon_apply_camera_bg);

                // The slot comes from the captured button's id, not from currentPhotoIndex, which
                // may have changed since the photo was taken.
                switch (photoButton.getId()) {
                    case R.id.photo1_btn:
                        BlackoutEquipmentFragment.setEncodedImage1(BlackoutEquipmentFragment.this, "");
                        BlackoutEquipmentFragment.setImageExt1(BlackoutEquipmentFragment.this, "");
                        break;
                    case R.id.photo2_btn:
                        BlackoutEquipmentFragment.setEncodedImage2(BlackoutEquipmentFragment.this, "");
                        BlackoutEquipmentFragment.setImageExt2(BlackoutEquipmentFragment.this, "");
                        break;
                    case R.id.photo3_btn:
                        BlackoutEquipmentFragment.setEncodedImage3(BlackoutEquipmentFragment.this, "");
                        BlackoutEquipmentFragment.setImageExt3(BlackoutEquipmentFragment.this, "");
                        break;
                    case R.id.photo4_btn:
                        BlackoutEquipmentFragment.setEncodedImage4(BlackoutEquipmentFragment.this, "");
                        BlackoutEquipmentFragment.setImageExt4(BlackoutEquipmentFragment.this, "");
                        break;
                    case R.id.photo5_btn:
                        BlackoutEquipmentFragment.setEncodedImage5(BlackoutEquipmentFragment.this, "");
                        BlackoutEquipmentFragment.setImageExt5(BlackoutEquipmentFragment.this, "");
                        break;
                }

            }
        });
    }
    public final void resumeLocationUpdates() {
        // Permission is checked again here rather than read from locationPermissionState, so a
        // grant made after startup takes effect on the next resume.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    public final void stopLocationUpdates() {
        // Removes by callback instance, which relies on locationCallback having been created in
        // initViews.
        locationClient.removeLocationUpdates(locationCallback);
    }

    public void openBlackoutConfirm(HashMap params, String url, String itemName) {
        Bundle blackoutBundle = new Bundle();
        // The bundle holds the type, API name, item name and numbered title/value rows for the
        // confirmation screen.
        blackoutBundle.putString("type", "equipment");
        blackoutBundle.putSerializable("params", new HashMap());
        blackoutBundle.putString("apiName", url);
        blackoutBundle.putString("itemName", itemName);
        // Rows are numbered from 1, and confirmCount ends one past the last row. With two entries
        // in customNumbers plus a tempCustomNo key, rows 1 to 3 are written and confirmCount is 4;
        // with none of them, it is 1.
        int i = 1;
        for (String customerNumber : (List<String>) customNumbers) {
            blackoutBundle.putString("title"+i, "電號");
            blackoutBundle.putString("value"+i, customerNumber);
            i++;
        }
        if (params.containsKey("tempCustomNo")) {
            blackoutBundle.putString("title"+i, "電號");
            blackoutBundle.putString("value"+i, params.get("tempCustomNo").toString());
            i++;
        }
        blackoutBundle.putInt("confirmCount", i);
        Intent blackoutIntent = new Intent(getActivity(), ApplyBlackoutConfirmV3Activity.class);
        blackoutIntent.putExtras(blackoutBundle);
        startActivity(blackoutIntent);
    }

    public final void submitReport() {

        if (currentLatLng != null)
            requestLocation();

        // Checks stop at the first failure, in this order: name present, name passing
        // isLetterOrChinese, phone, reason, at least one photo, coordinates; each failure shows
        // its own error.
        if (nameEditText.getText().toString().length() == 0) {
            app.showInputErrorWithFocus(nameInputLayout, "聯絡姓名不可為空");
            return;
        }
        if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
            app.showInputErrorWithFocus(nameInputLayout, "聯絡姓名需為中英文字");
            return;
        }
        if (phoneEditText.getText().toString().length() == 0) {
            app.showInputErrorWithFocus(phoneInputLayout, "聯絡電話不可為空");
            return;
        }
        if (noteEditText.getText().toString().length() == 0) {
            app.showInputErrorWithFocus(noteInputLayout, "報修原因不可為空");
            return;
        }
        // A slot counts as filled only when its Base64 text is non-empty.
        if (encodedImage1.length() == 0 &&
            encodedImage2.length() == 0 &&
            encodedImage3.length() == 0 &&
            encodedImage4.length() == 0 &&
            encodedImage5.length() == 0) {
            app.showSimpleErrorDialog(getActivity(), "請至少新增一張圖片");
            return;
        }
        if (currentLatLng == null) {
            app.showSimpleErrorDialog(getActivity(), "無法取得位置資訊請檢查GPS訊號");
            return;
        }

        // Coordinates go in as doubles, and every image slot is sent with its extension, including
        // empty strings for unused slots.
        HashMap params = new HashMap();

        params.put("phoneNo", app.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", app.getAndroidId());
        params.put("contactName", nameEditText.getText().toString());
        params.put("contactPhone", phoneEditText.getText().toString());
        params.put("note", noteEditText.getText().toString());
        params.put("latitude", currentLatLng.latitude);
        params.put("longitude", currentLatLng.longitude);
        params.put("image1", encodedImage1);
        params.put("imageExt1", imageExt1);
        params.put("image2", encodedImage2);
        params.put("imageExt2", imageExt2);
        params.put("image3", encodedImage3);
        params.put("imageExt3", imageExt3);
        params.put("image4", encodedImage4);
        params.put("imageExt4", imageExt4);
        params.put("image5", encodedImage5);
        params.put("imageExt5", imageExt5);

        // The full map, images included, is stored in the shared holder under
        // "blackoutEquipment_params"; the intent built by openBlackoutConfirm carries only the
        // display fields.
        ExtendedDataHolder pref = ExtendedDataHolder.getInstance(getActivity());
        pref.putExtra("blackoutEquipment_params", params);

        openBlackoutConfirm(params, "applyCase/blackout/equipment", "甲電設備異常");

        Log.w(TAG, params + "");
    }

    public static String getLogTag() {
        return TAG;
    }
    /**
     * Returns the request code the scan dialog's listener passes for a gallery QR image.
     */
    public static int getRequestPickQrImageCode() {
        return REQUEST_PICK_QR_IMAGE;
    }
    /**
     * Returns the request code the scan dialog's listener passes for a live scan.
     */
    public static int getRequestScanQrCode() {
        return REQUEST_SCAN_QR;
    }
    /**
     * Used by the close listener in updatePhotoSlot to clear a slot's Base64 image.
     */
    public static void setEncodedImage1(BlackoutEquipmentFragment fragment, String value) {
        fragment.encodedImage1 = value;
    }
    public static void setEncodedImage2(BlackoutEquipmentFragment fragment, String value) {
        fragment.encodedImage2 = value;
    }
    public static void setEncodedImage3(BlackoutEquipmentFragment fragment, String value) {
        fragment.encodedImage3 = value;
    }
    public static void setEncodedImage4(BlackoutEquipmentFragment fragment, String value) {
        fragment.encodedImage4 = value;
    }
    public static void setEncodedImage5(BlackoutEquipmentFragment fragment, String value) {
        fragment.encodedImage5 = value;
    }

    /**
     * Used by the same close listener to clear a slot's extension together with its image.
     */
    public static void setImageExt1(BlackoutEquipmentFragment fragment, String value) {
        fragment.imageExt1 = value;
    }
    public static void setImageExt2(BlackoutEquipmentFragment fragment, String value) {
        fragment.imageExt2 = value;
    }
    public static void setImageExt3(BlackoutEquipmentFragment fragment, String value) {
        fragment.imageExt3 = value;
    }
    public static void setImageExt4(BlackoutEquipmentFragment fragment, String value) {
        fragment.imageExt4 = value;
    }
    public static void setImageExt5(BlackoutEquipmentFragment fragment, String value) {
        fragment.imageExt5 = value;
    }
}
