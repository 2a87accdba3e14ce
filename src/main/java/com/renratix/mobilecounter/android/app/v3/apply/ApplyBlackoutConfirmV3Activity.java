/*
 * Shows a confirmation screen for a blackout report and then posts it. onCreate stores the
 * launching Intent's extras before initViews reads them. initViews chooses the equipment layout or
 * the item-list layout by whether apiName contains "equipment", and fills contact fields for an
 * active member. The send button runs submit, which checks the name and phone and posts the params
 * through RequestTask with the stored access token; a reply code of 1 opens the result screen. The
 * tab buttons either restart the tab-1 screen or, after a fine-location permission check and a
 * successful last-location lookup, open the tab-1 step-1 screen.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.google.android.gms.tasks.OnFailureListener;
import unnamed.InputValidator;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import androidx.core.content.ContextCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyBlackoutConfirmV3Activity extends BaseActivity implements View.OnClickListener
{
    /**
     * Tag string returned by getTag; it is referenced only inside the error handlers of this
     * class.
     */
    public static final String TAG = ApplyBlackoutConfirmV3Activity.class.getSimpleName();
    public static String getTag() { return TAG; }

    public GlobalVariable appState;
    public TextView step1TextView;
    public LinearLayout sendBtn;
    public LinearLayout closeBtn;
    public LinearLayout blackout1Zone;
    public LinearLayout blackout2Zone;
    public TextInputLayout nameInputLayout, phoneInputLayout;
    public EditText nameEditText;
    public EditText phoneEditText;
    public LinearLayout itemLayout;
    public Dialog progressDialog;
    /**
     * Extras of the launching Intent, set in onCreate before initViews runs, because initViews
     * reads "type", "apiName", "confirmCount" and the per-item keys from it.
     */
    public Bundle extras;
    public FrameLayout tabBtn1, tabBtn2;
    public TextView tabText1, tabText2;
    public ImageView tabIcon1, tabIcon2;
    public View tabBg1, tabBg2;
    public ImageView backButton;

    /**
     * Value of the "type" extra; it picks the step label, hides the barcode row for "map" and
     * "addr", and decides which tab button reacts in onClick.
     */
    public String type;

    /**
     * Result of the last ContextCompat.checkSelfPermission call for fine location, compared
     * against PERMISSION_GRANTED.
     */
    public int locationPermission;
    /**
     * Checked against null before a location fetch: fetchLocation runs only while this is null.
     */
    public LatLng currentLatLng;

    private void initViews()
    {
        // The application object is cast to GlobalVariable, so the app must declare that class as
        // its Application or this cast fails.
        appState = (GlobalVariable) getApplicationContext();
        progressDialog = appState.createProgressDialog(ApplyBlackoutConfirmV3Activity.this, progressDialog);
        step1TextView = findViewById(R.id.step1_textView);
        // Only the four literal values below set the step label; any other or missing type leaves
        // the layout's own text.
        type = extras.getString("type");
        if ("cust".equals(type))
            step1TextView.setText("輸入電號");
        else if ("addr".equals(type))
            step1TextView.setText("輸入地址");
        else if ("map".equals(type))
            step1TextView.setText("點選地址");
        else if ("equipment".equals(type))
            step1TextView.setText("資料輸入");
        tabBtn1 = findViewById(R.id.tab_btn1);
        tabBtn1.setOnClickListener(this);
        tabBtn2 = findViewById(R.id.tab_btn2);
        tabBtn2.setOnClickListener(this);
        tabText1 = findViewById(R.id.tab_textView1);
        tabText2 = findViewById(R.id.tab_textView2);
        tabIcon1 = findViewById(R.id.tab_icon1);
        tabIcon2 = findViewById(R.id.tab_icon2);
        tabBg1 = findViewById(R.id.tab_bg1);
        tabBg2 = findViewById(R.id.tab_bg2);
        blackout1Zone = findViewById(R.id.blackout1_zone);
        blackout2Zone = findViewById(R.id.blackout2_zone);
        nameInputLayout = findViewById(R.id.til_name);
        phoneInputLayout = findViewById(R.id.til_phone);
        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT );
        LinearLayout layout = findViewById(R.id.root_layout);
        appState.attachTouchListenerRecursive(layout);
        nameEditText = findViewById(R.id.name_editText);
        phoneEditText = findViewById(R.id.phone_editText);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        // For an active member, the phone comes from the encrypted preference and the name from
        // the stored memberData map. That map must hold a "username" entry, or toString throws.
        // The clear icons are hidden because both fields start filled.
        if(appState.isActive) {
            phoneEditText.setText(appState.getEncryptedPreference("mmMyKey", ApplyBlackoutConfirmV3Activity.this, true));
            Map memberData = (Map) ExtendedDataHolder.getInstance(ApplyBlackoutConfirmV3Activity.this).getExtra("memberData", ApplyBlackoutConfirmV3Activity.this);
            nameEditText.setText(memberData.get("username").toString());
            nameInputLayout.setEndIconVisible(false);
            phoneInputLayout.setEndIconVisible(false);
        }

        // apiName must be present, since contains is called on it directly; this same test picks
        // the params map again in submit.
        if(extras.getString("apiName").contains("equipment")) {
            tabText2.setTextColor(getResources().getColor(R.color.Black));
            tabText1.setTextColor(getResources().getColor(R.color.text_555555));
            tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
            tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
            tabIcon2.setVisibility(View.VISIBLE);
            tabIcon1.setVisibility(View.INVISIBLE);
            blackout1Zone.setVisibility(View.GONE);
            blackout2Zone.setVisibility(View.VISIBLE);
            itemLayout = findViewById(R.id.item_layout);
            itemLayout.removeAllViews();
            View item = getLayoutInflater().inflate(R.layout.layout_apply_blackout_confirm_equipment_item_v3, null);
            itemLayout.addView(item);
            // The equipment branch reads its data from the params stored in ExtendedDataHolder,
            // not from the Intent. contactName, contactPhone, note and image1 to image5 must all
            // exist, because each is converted with toString.
            HashMap params = (HashMap)(ExtendedDataHolder.getInstance(ApplyBlackoutConfirmV3Activity.this).getExtra("blackoutEquipment_params"));
            TextView title1TextView = findViewById(R.id.content1_textView);
            TextView title2TextView = findViewById(R.id.content2_textView);
            title1TextView.setText(params.get("contactName").toString());
            title2TextView.setText(params.get("contactPhone").toString());
            TextView content2textView = item.findViewById(R.id.content2_textView);
            content2textView.setText(params.get("note").toString());
            List<String> equipmentImagePaths = new ArrayList<>();
            // An empty string marks a missing photo. For example, image1, image2 and image4 set
            // with image3 and image5 empty gives a list of three paths in order, which leaves
            // title4Zone hidden.
            for(int i = 1; i <= 5; i++){
                String imageURI = params.get("image"+i).toString();
                if(!imageURI.equals("")){
                    equipmentImagePaths.add(imageURI);
                }
            }
            LinearLayout title4Zone = findViewById(R.id.title4_zone);
            // The fourth-row zone is shown only for more than three photos, so four or five images
            // make it visible.
            if(equipmentImagePaths.size()>3)
                title4Zone.setVisibility(View.VISIBLE);
            else
                title4Zone.setVisibility(View.GONE);
            // Photo i goes into the view whose id name is "icon(i+1)_image", found by name at run
            // time. With three paths, icon1_image to icon3_image get decoded Base64 bitmaps, and
            // higher icons keep their layout content.
            for(int i = 0; i < equipmentImagePaths.size(); i++) {
                ImageView iconImageView = findViewById(getResources().getIdentifier("icon" + (i + 1) + "_image", "id", getPackageName()));
                iconImageView.setImageBitmap(ImageTool.decodeBase64(equipmentImagePaths.get(i)));
            }
        }
        else{
            tabText1.setTextColor(getResources().getColor(R.color.Black));
            tabText2.setTextColor(getResources().getColor(R.color.text_555555));
            tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
            tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
            tabIcon1.setVisibility(View.VISIBLE);
            tabIcon2.setVisibility(View.INVISIBLE);
            blackout1Zone.setVisibility(View.VISIBLE);
            blackout2Zone.setVisibility(View.GONE);
            itemLayout = findViewById(R.id.item_layout);
            itemLayout.removeAllViews();
            // The loop runs from 1 to confirmCount minus one. A confirmCount of 3 inflates rows
            // for suffixes 1 and 2, and 1 or a missing count inflates none.
            for (int i = 1; i < extras.getInt("confirmCount"); i++) {
                View item = getLayoutInflater().inflate(R.layout.layout_apply_blackout_confirm_item_v3, null);
                TextView title1TextView = item.findViewById(R.id.title1_textView);
                TextView content1TextView = item.findViewById(R.id.content1_textView);
                TextView title2TextView = item.findViewById(R.id.title2_textView);
                TextView content2TextView = item.findViewById(R.id.content2_textView);
                TextView title3TextView = item.findViewById(R.id.title3_textView);
                TextView content3TextView = item.findViewById(R.id.content3_textView);
                // Keys join the prefix and the index with no separator, so row 1 reads "title1",
                // "value1", "title21", "value21", "title31" and "value31".
                title1TextView.setText(extras.getString("title" + i));
                content1TextView.setText(extras.getString("value" + i));
                title2TextView.setText(extras.getString("title2" + i));
                // The second value passes through InputValidator.formatBarcode before it is shown;
                // for "map" and "addr" types the whole title2 zone is hidden just below.
                content2TextView.setText(InputValidator.formatBarcode(extras.getString("value2" + i)));
                title3TextView.setText(extras.getString("title3" + i));
                content3TextView.setText(extras.getString("value3" + i));
                if ("map".equals(type) || "addr".equals(type)) {
                    item.findViewById(R.id.title2_zone).setVisibility(View.GONE);
                }
                // The divider is hidden only when confirmCount is 2, which is the case where
                // exactly one row exists.
                item.findViewById(R.id.line).setVisibility(extras.getInt("confirmCount") == 2? View.INVISIBLE : View.VISIBLE);
                itemLayout.addView(item);
            }
            HashMap params = (HashMap)(extras.getSerializable("params"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_blackout_confirm_v3);
        extras = getIntent().getExtras();
        // initViews must come after setContentView and after extras is assigned, since it looks up
        // views and reads extras right away.
        initViews();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.tab_btn1:
                // Tab 1 acts only for the "equipment" type. It restyles the tabs, calls
                // finishAllActivitiesV, then starts the tab-1 screen.
                if ("equipment".equals(type)) {
                    tabText1.setTextColor(getResources().getColor(R.color.Black));
                    tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                    tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                    tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                    tabIcon1.setVisibility(View.VISIBLE);
                    tabIcon2.setVisibility(View.INVISIBLE);
                    appState.finishAllActivitiesV();
                    startActivity(new Intent(ApplyBlackoutConfirmV3Activity.this, ApplyBlackoutTab1V3Activity.class));
                }
                break;
            case R.id.tab_btn2:
                // Tab 2 acts only for types other than "equipment", and it goes through the
                // permission check before any navigation.
                if (!"equipment".equals(type))
                    checkLocationPermission();
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_btn:
                submit();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds this activity to appState's finishableActivitiesV list each time it resumes.
        appState.finishableActivitiesV.add(this);
    }

    /**
     * Asks for fine location when it is not granted, with request code 0, which
     * onRequestPermissionsResult matches. When it is already granted, a fetch starts only if no
     * position is stored yet.
     */
    public final void checkLocationPermission() {
        locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            Objects.toString(currentLatLng);
            if (currentLatLng == null)
                fetchLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // A grant continues to fetchLocation under the same null check. A denial, or an empty
            // result array from a cancelled request, shows the GPS error dialog instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentLatLng == null)
                    fetchLocation();
            } else {
                appState.showSimpleErrorDialog(this, getResources().getString(com.renratix.mobilecounter.R.string.gps_error));
            }
        }
    }

    public void fetchLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The fused last-location lookup is attempted only while the GPS provider is enabled;
        // otherwise an error dialog tells the user location services are off.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener( new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object result) {
                            // The task result is cast to Location and handed to
                            // onLocationReceived, which opens the tab-1 step-1 screen. The
                            // location value is not read on that path.
                            onLocationReceived((Location) result);
                        }

                        public void onLocationReceived(Location location) {
                            openTab1Step1();
                        }
                    }).addOnFailureListener( new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ApplyBlackoutConfirmV3Activity.getTag();
                    Log.getStackTraceString(e);
                }
            });
        }
        else{
            appState.showSimpleErrorDialog(ApplyBlackoutConfirmV3Activity.this, "定位服務尚未開啟，無法進行報修作業");
        }
    }

    /**
     * Styles tab 2 as selected, calls finishAllActivitiesV, then starts the step-1 screen with
     * type "4".
     */
    public void openTab1Step1() {
        tabText2.setTextColor(getResources().getColor(R.color.Black));
        tabText1.setTextColor(getResources().getColor(R.color.text_555555));
        tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
        tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
        tabIcon2.setVisibility(View.VISIBLE);
        tabIcon1.setVisibility(View.INVISIBLE);
        appState.finishAllActivitiesV();
        startActivity(new Intent(ApplyBlackoutConfirmV3Activity.this, ApplyBlackoutTab1Step1V3Activity.class).putExtra("type", "4"));
    }

    public final void submit() {
        // The checks run in order and stop at the first failure, each putting its message on the
        // matching input layout. Order: empty name, name not letters or Chinese, empty phone.
        if (nameEditText.getText().toString().length() == 0){
            appState.showInputErrorWithFocus(nameInputLayout, "聯絡姓名不可為空");
            return;
        }
        else if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())){
            appState.showInputErrorWithFocus(nameInputLayout, "聯絡姓名需為中英文字");
            return;
        }

        if (phoneEditText.getText().toString().length() == 0){
            appState.showInputErrorWithFocus(phoneInputLayout, "聯絡電話不可為空");
            return;
        }

        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(ApplyBlackoutConfirmV3Activity.this);
        // The contact fields are written into the Intent's params map. When apiName contains
        // "equipment", the request sends the ExtendedDataHolder map instead, so those two entries
        // go only with the non-equipment request.
        HashMap params = (HashMap) extras.getSerializable("params");
        params.put("contactName", nameEditText.getText().toString());
        params.put("contactPhone", phoneEditText.getText().toString());
        if(extras.getString("apiName").contains("equipment")){
            params = (HashMap)preferenceStore.getExtra("blackoutEquipment_params");
        }
        Objects.toString(params);
        progressDialog.show();
        RequestTask apiRequest = new RequestTask();
        // The POST goes to the endpoint named by apiName, with the access_token preference and the
        // chosen params; the reply arrives in one of the two handler methods below.
        apiRequest.execute("POST", "" + extras.getString("apiName"), appState.getStringPreference("access_token", ApplyBlackoutConfirmV3Activity.this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map ret) {
                try {
                    // A code of 1 opens the result page, and any other code shows the server's
                    // message. A missing or non-integer code, or a missing message, throws, and
                    // the catch shows a generic error title.
                    int code = (int) (ret.get("code"));
                    if(code == 1){
                        openResultPage((HashMap) ret);
                    }
                    else {
                        appState.showSimpleErrorDialog(ApplyBlackoutConfirmV3Activity.this,ret.get("message").toString());
                    }
                } catch (Exception e) {
                    ApplyBlackoutConfirmV3Activity.getTag();
                    Log.getStackTraceString(e);
                    appState.showSimpleErrorDialog(ApplyBlackoutConfirmV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // The dialog is dismissed after the try block, so it closes on success, on error
                // codes and after an exception alike.
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map ret) {
                // On a login timeout this handler only closes the progress dialog.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds a fresh Bundle holding every original extra plus "ret", the server reply. It then
     * puts "params" and "apiName" again from this.extras, so the result screen gets them under the
     * same keys.
     */
    public void openResultPage(HashMap ret) {
        Bundle extras = new Bundle();
        extras.putAll(this.extras);
        extras.putSerializable("ret", ret);
        extras.putSerializable("params", (HashMap) this.extras.getSerializable("params"));
        extras.putString("apiName", this.extras.getString("apiName"));
        Intent intent = new Intent(ApplyBlackoutConfirmV3Activity.this, ApplyBlackoutResultV3Activity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
