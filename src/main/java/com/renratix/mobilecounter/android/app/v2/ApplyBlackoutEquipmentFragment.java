/*
 * Shows a repair-report form for abnormal equipment, with contact name, phone, reason, up to five
 * photos and the device's location. Creation wires the views, prefills name and phone for an
 * active member, asks for fine-location permission and builds one fused-location callback that
 * keeps currentLatLng at the newest fix; onResume, onPause and onDetach register and remove that
 * same callback. Each photo button sets imgIndex before launching the camera, and onActivityResult
 * scales, size-checks and rotates the picture, then stores its base64 text and extension in the
 * slot imgIndex names. Sending validates the fields, requires at least one photo and a location,
 * stores the parameter map in ExtendedDataHolder and opens the confirmation activity. A separate
 * scan path reads a code from the camera or the gallery and posts it to a bill lookup endpoint.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.ScanActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import android.support.v4.media.ScreenSnippets;

/**
 * Implements View.OnClickListener so that onClick dispatches the close, send and five photo
 * buttons by view id.
 */
public class ApplyBlackoutEquipmentFragment extends Fragment implements
        View.OnClickListener {

    private static final String TAG = ApplyBlackoutEquipmentFragment.class.getSimpleName();
    /**
     * Set in declare from the application context, and used for dialogs, preferences, event
     * logging and input errors.
     */
    public GlobalVariable globalVariable;
    /**
     * Created in declare and dismissed at the end of both RequestTaskHandler callbacks in
     * handleDecode.
     */
    public Dialog progress_dialog;
    public TextView title_textView;

    public View blackout_View;
    public ImageView back_btn;
    public LinearLayout close_btn, send_btn;
    public EditText name_editText,phone_editText,note_editText;
    public TextInputLayout til_name,til_phone,til_note;
    public LinearLayout photo1_btn, photo2_btn, photo3_btn,photo4_btn, photo5_btn;

    //gps
    public LatLng currentLatLng;
    /**
     * Request codes for requestPermissions, which are matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_GPS = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 1;
    /**
     * locationCallback must be the same instance for every register and remove call, because
     * removal is matched by the callback object.
     */
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Holds the permission check made once during declare. setLocationClient reads it, so a grant
     * given later takes effect only through startLocationUpdates, which checks again.
     */
    public int gps_permission;

    /**
     * Each entry becomes a numbered "電號" title/value pair in the bundle that toNextFragment
     * builds.
     */
    public List<String> customNoList = new ArrayList<String>();

    /**
     * Photo slot from 1 to 5 that the next camera or gallery result fills. onClick sets it before
     * initPhotoDialog, so the value in force when a result returns decides the slot.
     */
    public int imgIndex = 1;
    /**
     * Path of the image last processed by onActivityResult. Its text after the last dot becomes
     * the slot's extension.
     */
    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Target view size passed to ImageTool.getBitmapByViewSize when scaling picked or captured
     * photos.
     */
    private int ivWidth = 1000;
    private int ivHeight = 1000;
    /**
     * Largest scaled bitmap size accepted for a slot, compared with InputValidator.getJpegSizeKb.
     */
    private long imageMaxSize = 1000;
    /**
     * Base64 image text per slot, where an empty string means the slot is empty. The send check
     * needs at least one slot to be non-empty, and setPhotobg's close icon resets a slot to empty.
     */
    private String imgBase64_1 = "",imgBase64_2 = "",imgBase64_3 = "",imgBase64_4 = "",imgBase64_5 = "";
    /**
     * File extension per slot, written alongside the matching imgBase64 field and sent as
     * imageExt1 to imageExt5.
     */
    private String imgExtension1 = "",imgExtension2 = "",imgExtension3 = "",imgExtension4 = "",imgExtension5 = "";

    public static final int DEFAULT_VALUE = 0;

    /**
     * Starting value only. declare overwrites it with globalVariable.getWebLink for key "117", and
     * the "" + prefix turns a null result into the text "null".
     */
    public String webUrl_117 = "https://www.utility.example/tc/page.aspx?mid=107&cid=4127&cchk=5e042263-4120-4b43-9763-d341bbd4fbb3";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The layout must be inflated before declare runs, because declare looks up every form
        // view inside blackout_View.
        blackout_View = inflater.inflate(R.layout.fragment_apply_blackout_equipment, container, false);
        declare();
        globalVariable.logFunctionEvent(getActivity(),"Y","報修","報修-公司設備異常");
        return blackout_View;
    }

    /**
     * Binds the form views and listeners, prefills member data, starts the location setup and
     * builds the styled notes. It runs once per view creation.
     */
    private void declare(){
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);
        // The title view belongs to the host activity's layout, not this fragment's, so it is
        // looked up through getActivity().
        title_textView = (TextView)getActivity().findViewById(R.id.title_textView);
        title_textView.setText("報修");

        LinearLayout root_layout = (LinearLayout) blackout_View.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        close_btn = (LinearLayout) blackout_View.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn =  blackout_View.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        name_editText = blackout_View.findViewById(R.id.name_editText);
        phone_editText = blackout_View.findViewById(R.id.phone_editText);
        note_editText = blackout_View.findViewById(R.id.note_editText);
        til_name = blackout_View.findViewById(R.id.til_name);
        til_phone = blackout_View.findViewById(R.id.til_phone);
        til_note = blackout_View.findViewById(R.id.til_note);
        // Clear-text end icons let the user wipe each field with one tap.
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_note.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        photo1_btn = blackout_View.findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);
        photo2_btn = blackout_View.findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);
        photo3_btn = blackout_View.findViewById(R.id.photo3_btn);
        photo3_btn.setOnClickListener(this);
        photo4_btn = blackout_View.findViewById(R.id.photo4_btn);
        photo4_btn.setOnClickListener(this);
        photo5_btn = blackout_View.findViewById(R.id.photo5_btn);
        photo5_btn.setOnClickListener(this);

        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(getActivity());
        // For an active member, the name comes from the "username" entry of memberData and the
        // phone from the encrypted "mmMyKey" preference. The clear icons on these two prefilled
        // fields are hidden.
        if(globalVariable.isActive){
            Map<String, Object> memberData = (Map<String, Object>) extendedDataHolder.getExtra("memberData",getActivity());
            ApplyFormHelper.setTextFromMap(memberData,"username", name_editText);
            phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
            til_name.setEndIconVisible(false);
            til_phone.setEndIconVisible(false);
        }

        // 先取得當前座標
        Activity activity = getActivity();
        // The location client must exist before check_GPS_permission, because a granted permission
        // leads straight to getDeviceLocation, which uses it.
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        check_GPS_permission();

        TextView note1 = blackout_View.findViewById(R.id.note1_textView);
        TextView note2 = blackout_View.findViewById(R.id.note2_textView);
        SpannableStringBuilder inputStr = ScreenSnippets.newSpannableBuilder("請拍攝公司設備之異常現狀(如電線脫落、電桿傾斜等非屬電表設備)，倘有圖號座標(如：B3729DE2437)、桿號(如：中興48R1)等資訊亦請拍攝或填入報修原因欄位，如已離開設備異常地點或非屬設備異常等其他情形，請洽客服專線1234通報。");
        ForegroundColorSpan redSpan1 = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.text_watermelon));
        ForegroundColorSpan redSpan2 = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.text_watermelon));
        // OrderSpan covers the whole note, with order 1 and a 10dp value converted to pixels by
        // ImageTool.dip2px.
        inputStr.setSpan(new OrderSpan(1,ImageTool.dip2px(getActivity(),10)), 0, inputStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Span offsets count UTF-16 characters of the note text, so the ranges 24–30 and 83–118
        // must be moved whenever the text changes. An end offset past the text length makes
        // setSpan throw.
        inputStr.setSpan(redSpan1, 24, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inputStr.setSpan(redSpan2, 83, 118, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // SpannableString copies the text together with its spans before it is shown.
        note1.setText(new SpannableString(inputStr));

        SpannableStringBuilder inputStr2 = new SpannableStringBuilder();
        inputStr2.append("如電費突增、電表異常等電表問題，請至申辦>電表勘驗，約期會同。");
        // The second note uses order 2 with the same 10dp value, so it follows the first one.
        inputStr2.setSpan(new OrderSpan(2,ImageTool.dip2px(getActivity(),10)), 0, inputStr2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ScreenSnippets.setText(inputStr2,note2);

        // Registers the callback with no looper right away when permission is held; onResume
        // registers it again on the main looper.
        setLocationClient();
        // "" + turns a null link into the text "null" instead of leaving the field null.
        webUrl_117 = "" + globalVariable.getWebLink(getActivity(), "117");
    }

    /**
     * Builds the location callback and request, then registers them with a null looper only if
     * gps_permission was granted during declare. The callback must exist before onResume, because
     * startLocationUpdates passes this same instance.
     */
    private void setLocationClient(){

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null batch leaves currentLatLng at its previous value.
                if (locationResult == null) {
                    return;
                }

                // Each location in the batch overwrites the previous one, so the last entry, the
                // newest, is what remains in currentLatLng.
                for (Location location : locationResult.getLocations()) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        };

        locationRequest = new LocationRequest();
        // Requests updates every 10 seconds, accepts them as often as every 5, and uses
        // high-accuracy priority.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (gps_permission == PackageManager.PERMISSION_GRANTED) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    /**
     * Turns the slot named by imgIndex into its "filled" look. For example, imgIndex 3 resolves
     * photo3_btn, photo3_image, photo3_text and close3_image by name. The layout must define all
     * four ids for every index from 1 to 5, or the lookups return null.
     */
    private void setPhotobg() {
        int photoBtnId = (int) getResources().getIdentifier("photo"+imgIndex+"_btn", "id", getActivity().getPackageName());
        int photoImageId = (int) getResources().getIdentifier("photo"+imgIndex+"_image", "id", getActivity().getPackageName());
        int photoTextId = (int) getResources().getIdentifier("photo"+imgIndex+"_text", "id", getActivity().getPackageName());
        int closeBtnId = (int) getResources().getIdentifier("close"+imgIndex+"_image", "id", getActivity().getPackageName());
        LinearLayout photo_btn = (LinearLayout) blackout_View.findViewById(photoBtnId);
        ImageView photo_image = (ImageView) blackout_View.findViewById(photoImageId);
        ImageView close_image = (ImageView) blackout_View.findViewById(closeBtnId);
        TextView photo_text = (TextView) blackout_View.findViewById(photoTextId);
        // Hides the camera icon and caption and shows the close icon over the photo background set
        // by onActivityResult.
        photo_image.setVisibility(View.INVISIBLE);
        photo_text.setVisibility(View.INVISIBLE);
        close_image.setVisibility(View.VISIBLE);

        // The listener captures this slot's views, so pressing close clears the slot the photo
        // went into, even after imgIndex has moved on.
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photo_image.setVisibility(View.VISIBLE);
                photo_text.setVisibility(View.VISIBLE);
                close_image.setVisibility(View.GONE);
                // Restores the empty camera background that replaces the photo drawable.
                photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);

                // Maps the button id back to its slot fields. Emptying them makes the send check
                // treat the slot as having no photo.
                switch (photo_btn.getId()){
                    case R.id.photo1_btn:
                        imgBase64_1 = "";
                        imgExtension1 = "";
                        break;
                    case R.id.photo2_btn:
                        imgBase64_2 = "";
                        imgExtension2 = "";
                        break;
                    case R.id.photo3_btn:
                        imgBase64_3 = "";
                        imgExtension3 = "";
                        break;
                    case R.id.photo4_btn:
                        imgBase64_4 = "";
                        imgExtension4 = "";
                        break;
                    case R.id.photo5_btn:
                        imgBase64_5 = "";
                        imgExtension5 = "";
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * An empty grantResults, as from a cancelled request, is handled the same as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GPS:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // A granted location permission fetches the last known location only while no
                    // fix is stored yet.
                    if(currentLatLng == null){
                        getDeviceLocation();
                    }
                }else{
                    globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.gps_error));
                }
                return;
            }
            case REQUEST_CAMERA:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // After a camera grant, the capture is relaunched for the slot that onClick
                    // already put in imgIndex.
                    initPhotoDialog("");
                } else{
                    //拒絕權限後直接跳出視窗
                    globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.camera_error));
                }
                return;
            }
        }
    }

    /**
     * Stores the check result for setLocationClient. When the permission is missing it asks for
     * it, and when it is held it fetches a location if none is stored.
     */
    private void check_GPS_permission(){
        gps_permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if(gps_permission != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
        }else{
            if(currentLatLng == null) getDeviceLocation();
        }
    }

    /**
     * Registers the callback on the main looper each time the fragment resumes. onPause removes
     * it, so updates run only while the fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocationUpdates();

    }

    @Override
    public void onDetach() {
        // Removes the callback again on detach. Removing a callback that is no longer registered
        // has no further effect.
        super.onDetach();
        stopLocationUpdates();
    }

    // Unregisters the location callback from the location client
    private void stopLocationUpdates() {
        // Removal is keyed by the callback, so the same callback instance registered in
        // setLocationClient and startLocationUpdates must be passed here for removal to match.
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Checks the permission again at every resume instead of reading gps_permission, so a grant
     * given after creation starts updates here.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    /**
     * Reads the last known fused location into currentLatLng, but only when the GPS provider is
     * enabled; otherwise it shows an error dialog. A missing activity, as after detach, ends the
     * call at once.
     */
    public void getDeviceLocation() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(gps_enabled){
            // getLastLocation is asynchronous, so currentLatLng changes after this method returns,
            // on the main thread.
            Task<Location> locationResult = locationClient.getLastLocation();
            locationResult.addOnSuccessListener(TaskExecutors.MAIN_THREAD,
                    new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // A null last-known location makes no new request; the location
                            // updates fill currentLatLng once a fix arrives.
                            if (location != null) {
                                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                            }
                        }
                    });
            // A failed lookup is ignored, and currentLatLng keeps its value.
            locationResult.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e){
                }

            });
        } else{
            globalVariable.showSimpleErrorDialog(getActivity(), "定位服務尚未開啟，無法進行報修作業");
        }
    }

    /**
     * Request codes for startActivityForResult, which onActivityResult dispatches on.
     */
    private static int REQ_SHOT = 100;
    private static int REQ_SHOT_SCAN = 1002;
    private static int REQ_SEL_PHOTO = 1000;
    private static int REQ_SEL_PHOTO_SCAN = 1001;

    /**
     * A single fixed file in the app's files directory, so each capture replaces the previous shot
     * on disk.
     */
    private static final String IMG_FILE_NAME = "image_upload.jpg";

    @SuppressLint("NewApi")
    private void initPhotoDialog(final String cleanPic) {
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            globalVariable.showSimpleErrorDialog(getActivity(), "無法使用此功能");
            return;
        }
        if(globalVariable.hasCameraPermission()){
            File file = new File(getActivity().getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
            try {
                // An existing file is deleted and recreated empty, so the camera writes into a
                // fresh file.
                if (file.exists()) {
                    file.delete();// 如果圖片已經存在，先刪除
                    file.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The authority must match the FileProvider declared for package name +
            // ".fileprovider", or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> resInfoList =  pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Every activity that can handle the capture intent gets read and write access to the
            // URI, so whichever camera app runs can write the file.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(intent, REQ_SHOT);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private static int getReqShotScan() {
        return REQ_SHOT_SCAN;
    }

    private static int getReqSelPhotoScan() {
        return REQ_SEL_PHOTO_SCAN;
    }

    @SuppressLint("NewApi")
    private void initScanDialog(String cleanAld) {
        String[] listStr = new String[]{"直接掃瞄", "從我的相簿選取"};
        AlertDialog.Builder builder;
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            listStr = new String[]{"從我的相簿選取"};
        }
        builder = new AlertDialog.Builder(getActivity());
        // The anonymous listener needs a final copy to capture, because listStr may be reassigned
        // above.
        final String[] finalListStr = listStr;
        builder.setItems(listStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by label text, not by position, because the list has one or
                // two items depending on the camera check.
                if ("直接掃瞄".equals(finalListStr[which])) {
                    if (globalVariable.hasCameraPermission()) {
                        startActivityForResult(new Intent(getActivity(), ScanActivity.class).putExtra("type", "return"), getReqShotScan());
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    }
                } else if ("從我的相簿選取".equals(finalListStr[which])) {
                    if(globalVariable.hasStoragePermission()){
                        // The picker launches only when at least one activity handles ACTION_PICK
                        // for images; otherwise the tap does nothing.
                        if(ApplyFormHelper.countActivities(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "image/*", getActivity().getPackageManager(),
                                1) > 0){
                            // 有可用的应用程式，啟動它
                            Intent intent = ApplyFormHelper.createPickIntent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "image/*", "選取照片");
                            startActivityForResult(intent, getReqSelPhotoScan());
                        }
                    } else{
                        // SDK 33 and up needs READ_MEDIA_IMAGES, while older versions use
                        // READ_EXTERNAL_STORAGE.
                        ActivityCompat.requestPermissions(getActivity(),
                                Build.VERSION.SDK_INT >= 33 ? // SDK 33+
                                        new String[]{Manifest.permission.READ_MEDIA_IMAGES} :
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_CAMERA);
                    }
                }
            }
        });
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Validates the form in a fixed order, and the first failing check shows its error and stops.
     * For example, a filled name with a blank phone focuses til_phone and sends nothing. When all
     * checks pass, it builds the submit map and opens the confirmation screen.
     */
    private void toblackoutEquipment() {
        // getDeviceLocation is asynchronous, so the coordinates put below are currentLatLng as it
        // stands at this call, not the refreshed fix.
        if(currentLatLng != null) getDeviceLocation(); //若定位不為空，在次進行定位

        if(ApplyFormHelper.textLength(name_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_name, "聯絡姓名不可為空");
            return;
        } else if(!ApplyFormHelper.isValidName(name_editText)){
            globalVariable.showInputErrorWithFocus(til_name, "聯絡姓名需為中英文字");
            return;
        } else if(ApplyFormHelper.textLength(phone_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話不可為空");
            return;
        } else if(ApplyFormHelper.textLength(note_editText) == 0){
            globalVariable.showInputErrorWithFocus(til_note, "報修原因不可為空");
            return;
        } else if(imgBase64_1.length() == 0 && imgBase64_2.length() == 0 && imgBase64_3.length() == 0 && imgBase64_4.length() == 0 && imgBase64_5.length() == 0){
            globalVariable.showSimpleErrorDialog(getActivity(), "請至少新增一張圖片");
            return;
        } else if(currentLatLng == null){
            globalVariable.showSimpleErrorDialog(getActivity(), "無法取得位置資訊請檢查GPS訊號");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", globalVariable.getAndroidId());
        ApplyFormHelper.putText(name_editText, params,"contactName");
        ApplyFormHelper.putText(phone_editText, params,"contactPhone");
        ApplyFormHelper.putText(note_editText, params,"note");

        // Coordinates are boxed as Double values in the map.
        params.put("latitude",currentLatLng.latitude );
        params.put("longitude",currentLatLng.longitude);

        // All five slots are always sent, with empty strings for slots without a photo.
        params.put("image1", imgBase64_1);
        params.put("imageExt1", imgExtension1);
        params.put("image2", imgBase64_2);
        params.put("imageExt2", imgExtension2);
        params.put("image3", imgBase64_3);
        params.put("imageExt3", imgExtension3);
        params.put("image4", imgBase64_4);
        params.put("imageExt4", imgExtension4);
        params.put("image5", imgBase64_5);
        params.put("imageExt5", imgExtension5);

        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(getActivity());
        // Stored under "blackoutEquipment_params" so the full map, images included, can be read by
        // that key from ExtendedDataHolder.
        extendedDataHolder.putExtra("blackoutEquipment_params", params);

        toNextFragment(params, "applyCase/blackout/equipment", "公司設備異常");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Toast toast;
        if (requestCode == REQ_SHOT) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // The same path initPhotoDialog handed to the camera app.
            picFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
            File sizeTest = new File(picFilePath);
            long pic_before = sizeTest.length() / 1024;

            // Scales the image for a 1000 by 1000 view before the size check and encoding.
            Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath,ivWidth,ivHeight);
            InputValidator.getJpegSizeKb(bitmap);
            // A scaled bitmap above imageMaxSize (1000, in the unit InputValidator.getJpegSizeKb returns) is
            // rejected and no slot changes.
            if(InputValidator.getJpegSizeKb(bitmap) > imageMaxSize){
                toast = Toast.makeText(getActivity(), "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            try {
                // Orientation is read from the file on disk, because the scaled bitmap carries no
                // EXIF data.
                ExifInterface exifInterface = new ExifInterface(sizeTest.getPath());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                // Flipped, normal and undefined orientations leave the bitmap unchanged.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:{
                        bitmap = ImageTool.rotateImage(bitmap, 90);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180:{
                        bitmap = ImageTool.rotateImage(bitmap, 180);
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270:{
                        bitmap = ImageTool.rotateImage(bitmap, 270);
                        break;
                    }
                }

                String fileName=picFilePath.substring(picFilePath.lastIndexOf("."));
                // For "…/image_upload.jpg", lastIndexOf finds the final dot and fileExt becomes
                // "jpg". A path without a dot makes the substring above throw, the catch runs, and
                // the slot's extension stays as it was.
                String fileExt = picFilePath.substring(picFilePath.lastIndexOf(".")+1);
                if(imgIndex == 1){
                    imgExtension1 = fileExt;
                } else if(imgIndex == 2){
                    imgExtension2 = fileExt;
                } else if(imgIndex == 3){
                    imgExtension3 = fileExt;
                } else if(imgIndex == 4){
                    imgExtension4 = fileExt;
                } else if(imgIndex == 5){
                    imgExtension5 = fileExt;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*拍照取得的照片，利用setBackground來做顯示 */
            if(imgIndex == 1){
                // The stored base64 text and the button background both come from the rotated
                // bitmap.
                imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                photo1_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 2){
                imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                photo2_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 3){
                imgBase64_3 = ImageTool.encodeTobase64(bitmap);
                photo3_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 4){
                imgBase64_4 = ImageTool.encodeTobase64(bitmap);
                photo4_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 5){
                imgBase64_5 = ImageTool.encodeTobase64(bitmap);
                photo5_btn.setBackground(new BitmapDrawable(bitmap));
            }
            // Runs after the slot is filled, so the close icon appears over the new photo.
            setPhotobg();
        } else if (requestCode == REQ_SEL_PHOTO) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            Uri[] uris = new Uri[1];
            uris[0] = uri;
            // The picked URI is turned into a file, and files[0] belongs to the single URI passed.
            File[] files = UriTool.getFilesFromUris(getActivity(), uris, true);
            File sizeTest = files[0];
            picFilePath = sizeTest.getPath();
            long pic_before = sizeTest.length() / 1024;

            Bitmap bitmap = ImageTool.getBitmapByViewSize(picFilePath,ivWidth,ivHeight);
            InputValidator.getJpegSizeKb(bitmap);
            // A size of 0 is taken as a failed decode, for example when the picked item is not an
            // image.
            if(InputValidator.getJpegSizeKb(bitmap) == 0){
                toast = Toast.makeText(getActivity(), "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // The same limit as the camera path applies to gallery picks.
            if(InputValidator.getJpegSizeKb(bitmap) > imageMaxSize){
                toast = Toast.makeText(getActivity(), "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            try {
                // Same extension rule as the camera path: the text after the last dot in the
                // picked file's path.
                String fileName=picFilePath.substring(picFilePath.lastIndexOf("."));
                String fileExt = picFilePath.substring(picFilePath.lastIndexOf(".")+1);
                if(imgIndex == 1){
                    imgExtension1 = fileExt;
                } else if(imgIndex == 2){
                    imgExtension2 = fileExt;
                } else if(imgIndex == 3){
                    imgExtension3 = fileExt;
                } else if(imgIndex == 4){
                    imgExtension4 = fileExt;
                } else if(imgIndex == 5){
                    imgExtension5 = fileExt;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Gallery picks store the bitmap without reading EXIF orientation.
            if(imgIndex == 1){
                imgBase64_1 = ImageTool.encodeTobase64(bitmap);
                photo1_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 2){
                imgBase64_2 = ImageTool.encodeTobase64(bitmap);
                photo2_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 3){
                imgBase64_3 = ImageTool.encodeTobase64(bitmap);
                photo3_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 4){
                imgBase64_4 = ImageTool.encodeTobase64(bitmap);
                photo4_btn.setBackground(new BitmapDrawable(bitmap));
            } else if(imgIndex == 5){
                imgBase64_5 = ImageTool.encodeTobase64(bitmap);
                photo5_btn.setBackground(new BitmapDrawable(bitmap));
            }
        } else if (requestCode == REQ_SEL_PHOTO_SCAN) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            Uri[] uris = new Uri[1];
            uris[0] = uri;
            File[] files = UriTool.getFilesFromUris(getActivity(), uris, true);
            File sizeTest = files[0];
            // The QR decode works on a copy scaled for a 512 by 512 view.
            Bitmap bitmap = ImageTool.getBitmapByViewSize(sizeTest.getPath(),512,512);
            int w = bitmap.getWidth();

            String recode = InputValidator.decodeQrCode(bitmap);
            // A null decode result means no code was found in the image.
            if(recode==null){
                globalVariable.showSimpleErrorDialog(getActivity(),"無法識別");
                return;
            }
            handleDecode(recode);
            return;
        } else if (requestCode == REQ_SHOT_SCAN) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Bundle bundle = data.getExtras();
            // ScanActivity returns the decoded text under "rawResult".
            String recode = bundle.getString("rawResult");
            handleDecode(recode);
            return;
        } else {
            return;
        }
        // Reached only by the REQ_SHOT and REQ_SEL_PHOTO paths after a slot was filled, since
        // every other branch returns first.
        toast = Toast.makeText(getActivity(), "圖片處理完成", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Keeps the text after the last '?', or the whole string when there is none, since lastIndexOf
     * gives -1 and the substring starts at 0. For example, "a?12345678901" leaves "12345678901",
     * which passes with 11 characters. Only lengths 64 and 11 are accepted before the lookup is
     * posted.
     */
    public void handleDecode(String recode){
        recode = recode.substring(recode.lastIndexOf('?') + 1, recode.length());
        if(recode.length() != 64 && recode.length()!=11){
            globalVariable.showSimpleErrorDialog(getActivity(),"格式錯誤");
            return;
        }
        // The map comes from ScreenSnippets.showThenNewParams with progress_dialog, which both
        // handler callbacks dismiss.
        HashMap<String, Object> params = ScreenSnippets.showThenNewParams(progress_dialog);
        // A local list holding just the decoded number, separate from the customNoList field.
        List<String> customNoList = new ArrayList<String>();
        customNoList.add(recode);
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNoList", customNoList);
        RequestTask requestTask = new RequestTask();
        // Posts to the multi-customer bill list endpoint with the stored access token, and the
        // result arrives in onPostExecute.
        requestTask.execute(
                "POST",
                "api/mybill/multi/cust/list",
                globalVariable.getStringPreference("access_token", getActivity()),
                params,
                getActivity().getApplicationContext(),
                new RequestTaskHandler(){
                    @Override
                    public void onPostExecute(Map<String, Object> map){
                        try {
                            // The "code" entry must be an Integer for this cast; any other type
                            // throws and falls into the catch below.
                            if((int) map.get("code") == 1){
                                // A JSON null arrives as the text "null", so it is compared as a
                                // string before the cast to a list.
                                if (!map.get("data").toString().equals("null")){
                                    List<Map<String, Object>> data = (ArrayList<Map<String, Object>>) map.get("data");

                                    if (data.size() == 1) {
                                        Map<String, Object> item = data.get(0);
                                        String customNo = item.get("customNo").toString();
                                    }
                                }
                            }else{
                                globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());
                            }
                        } catch (Exception e){
                            // The error dialog is shown only while the fragment is still attached,
                            // because getResources needs it.
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        // Dismissed after success, a server error or an exception alike, since it
                        // sits outside the try.
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> map){
                        progress_dialog.dismiss();
                    }
                }
        );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                ((ImageView) getActivity().findViewById(R.id.back_btn)).performClick();
                break;
            case R.id.scan_btn:
                initScanDialog("");
                break;
            case R.id.photo1_btn:
                imgIndex = 1;
                initPhotoDialog("");
                break;
            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog("");
                break;
            case R.id.photo3_btn:
                imgIndex = 3;
                initPhotoDialog("");
                break;
            case R.id.photo4_btn:
                imgIndex = 4;
                initPhotoDialog("");
                break;
            case R.id.photo5_btn:
                imgIndex = 5;
                initPhotoDialog("");
                break;
            case R.id.send_btn:
                toblackoutEquipment();
                break;
        }
    }

    /**
     * Packs the confirmation extras: the type "equipment", the API path, the item label and
     * numbered "電號" title/value pairs from customNoList, then tempCustomNo if present. For
     * example, two list entries plus tempCustomNo produce pairs 1 to 3 and a confirmCount of 4.
     */
    public void toNextFragment(HashMap<String, Object> params, String apiName, String itemName) {
        Bundle params_bundle = new Bundle();
        params_bundle.putString("type", "equipment");
        params_bundle.putSerializable("params", new HashMap<String, Object>());
        params_bundle.putString("apiName", apiName);
        params_bundle.putString("itemName", itemName);
        int count = 1;
        for (String customNo : customNoList) {
            params_bundle.putString("title" + count, "電號");
            params_bundle.putString("value" + count, customNo);
            count++;
        }
        // tempCustomNo adds one more pair after the list entries when the submitted map contains
        // it.
        if(params.containsKey("tempCustomNo")) {
            params_bundle.putString("title" + count, "電號");
            params_bundle.putString("value" + count, params.get("tempCustomNo").toString());
            count++;
        }
        // count starts at 1 and goes up after each pair, so confirmCount is one more than the
        // number of pairs, and 1 when there are none.
        params_bundle.putInt("confirmCount", count);
        Intent confirm_intent = new Intent(getActivity(), ApplyBlackoutConfirmActivity.class);
        confirm_intent.putExtras(params_bundle);
        startActivity(confirm_intent);
    }
}
