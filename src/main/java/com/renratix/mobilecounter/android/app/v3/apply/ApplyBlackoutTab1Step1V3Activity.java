/*
 * Hosts one of four repair-input fragments in a shared container, chosen by the "type" extra, and
 * draws a two-tab header whose second tab is highlighted only when type is "4". Tapping the second
 * tab from any other type checks fine-location permission, then asks the fused provider for the
 * last location. On success it finishes every activity recorded in the global list and restarts
 * this activity with type "4". onResume adds this activity to that list, so the restart also
 * closes the current instance. The info button opens a modal dialog of three numbered notes with
 * fixed phrases tinted green.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import unnamed.ApplyBlackoutFragment;
import unnamed.ApplyBlackoutMapFragment;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.BlackoutAddressFragment;
import unnamed.BlackoutEquipmentFragment;
import com.google.android.gms.tasks.OnFailureListener;
import unnamed.InputValidator;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import androidx.core.content.ContextCompat;

public class ApplyBlackoutTab1Step1V3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ApplyBlackoutTab1Step1V3Activity";
    /**
     * Application object cast from getApplicationContext in initViews. It holds the
     * finishable-activity list, so onResume relies on initViews having run during onCreate.
     */
    public GlobalVariable v;
    public Dialog dialog;

    public ImageView backButton;
    public ImageView infoButton;

    public FrameLayout tabButton1;
    public FrameLayout tabButton2;
    public TextView tabText1;
    public TextView tabText2;
    public ImageView tabIcon1;
    public ImageView tabIcon2;
    public View tabBackground1;
    public View tabBackground2;

    public FragmentManager fragmentManager;
    /**
     * Whatever fragment sits in the container. It is null on a fresh start, which is the only case
     * in which initViews adds a fragment. It is re-read when request code 21 arrives.
     */
    public Fragment currentFragment;
    public FragmentTransaction fragmentTransaction;

    /**
     * Intent extras, which can be null when the activity is started without any.
     */
    public Bundle bundle;

    public int permissionState;
    /**
     * Location is requested only while this is null.
     */
    public LatLng currentLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apply_blackout_tab1_step1_v3);

        //App Bundle
        bundle = getIntent().getExtras();

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        //================================
        //加入已記錄的 Activity 清單
        v.finishableActivitiesV.add(this);
        //================================
    }

    private void initViews() {
        //App global object
        v = (GlobalVariable) getApplicationContext();

        //進度條實體
        dialog = v.createProgressDialog(this, dialog);

        //返回按鈕
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        //資訊按鈕
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        // Hidden by default and made visible only in the type "4" branch below.
        infoButton.setVisibility(View.INVISIBLE);

        //報修類型 - 頁籤(使用者資料/設備資料)
        tabButton1 = findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);

        //報修類型 - 頁籤文字
        tabText1 = findViewById(R.id.tab_textView1);
        tabText2 = findViewById(R.id.tab_textView2);

        //報修類型 - 頁籤Icon
        tabIcon1 = findViewById(R.id.tab_icon1);
        tabIcon2 = findViewById(R.id.tab_icon2);

        //報修類型 - 頁籤背景(選取中的白色背景)
        tabBackground1 = findViewById(R.id.tab_bg1);
        tabBackground2 = findViewById(R.id.tab_bg2);

        //FragmentManager
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        fragmentManager = getFragmentManager();

        if (currentFragment == null) {
            //Fragment Transaction
            fragmentTransaction = fragmentManager.beginTransaction();

            //取資料的方式
            //處理方式：
            //1.以 依帳號/繳費號碼  為方式：ApplyBlackoutFragment
            //2.以 依地址  為方式：BlackoutAddressFragment
            //3.以 從地圖搜尋  為方式：ApplyBlackoutMapFragment
            //4.以 從設備資料  為方式：BlackoutEquipmentFragment

            //new Fragment Object
            ApplyBlackoutFragment applyBlackoutV3Fragment = new ApplyBlackoutFragment();
            ApplyBlackoutMapFragment applyBlackoutMapFragment = new ApplyBlackoutMapFragment();
            BlackoutAddressFragment blackoutAddrV3Fragment = new BlackoutAddressFragment();
            BlackoutEquipmentFragment blackoutEquipmentV3Fragment = new BlackoutEquipmentFragment();

            // All four fragments are built, but at most one is placed. A missing bundle, missing
            // key or unknown value commits an empty transaction and leaves the container empty.
            if (bundle != null && bundle.containsKey("type")) {
                if (("1").equals(bundle.getString("type"))) {
                    //call 依帳號/繳費號碼 輸入畫面
                    fragmentTransaction.replace(R.id.fragment_container, applyBlackoutV3Fragment, "applyBlackoutCustV3Fragment");

                } else if (("2").equals(bundle.getString("type"))) {
                    //call 依地址搜尋 輸入畫面
                    fragmentTransaction.replace(R.id.fragment_container, blackoutAddrV3Fragment, "applyBlackoutAddrV3Fragment");

                } else if (("3").equals(bundle.getString("type"))) {
                    //call 從地圖搜尋 輸入畫面
                    fragmentTransaction.replace(R.id.fragment_container, applyBlackoutMapFragment, "applyBlackoutMapV3Fragment");

                } else if (("4").equals(bundle.getString("type"))) {
                    //call 從設備資料 輸入畫面
                    fragmentTransaction.replace(R.id.fragment_container, blackoutEquipmentV3Fragment, "applyBlackoutEquipmentV3Fragment");

                    //change 頁籤
                    tabText2.setTextColor(this.getResources().getColor(R.color.Black));
                    tabText1.setTextColor(this.getResources().getColor(R.color.text_555555));
                    tabBackground2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                    tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                    tabIcon2.setVisibility(View.VISIBLE);
                    tabIcon1.setVisibility(View.INVISIBLE);

                    //資訊按鈕設為可見
                    infoButton.setVisibility(View.VISIBLE);
                }

            }

            // Committed only when a transaction was begun, that is, only on a fresh start.
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            //返回按鈕
            case R.id.back_btn:
                finish();
                break;

            //資訊按鈕
            case R.id.info_btn: {
                // The note array must hold at least three entries, because indexes 0 to 2 are read
                // below.
                String[] noteArray = getResources().getStringArray(R.array.blackout_info_note);
                final AlertDialog noteDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                noteDialog.setCancelable(false);
                // The dialog is shown before its window content is replaced, so the custom layout
                // takes the place of the content AlertDialog builds on first show.
                noteDialog.show();
                View noteDialogView = getLayoutInflater().inflate(R.layout.layout_blackout_note_dialog_v3, null);
                noteDialog.getWindow().setContentView(noteDialogView);
                TextView note1 = (TextView) noteDialogView.findViewById(R.id.note1_textView);
                TextView note2 = (TextView) noteDialogView.findViewById(R.id.note2_textView);
                TextView note3 = (TextView) noteDialogView.findViewById(R.id.note3_textView);

                //部分字串上色(綠色)
                SpannableStringBuilder sp1 = new SpannableStringBuilder();
                String text = noteArray[0];
                sp1.append(text);
                // 設置數字 span
                sp1.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10f)), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                String[] matchStrings1 = {"停電報修"};
                for(String matchString : matchStrings1){
                    // Only the first occurrence is tinted. For a phrase found at index 5 with
                    // length 4, the span covers characters 5 to 9, end exclusive.
                    int startIndex = text.indexOf(matchString);
                    int endIndex = startIndex + matchString.length();
                    sp1.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.default_green)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The builder is copied into an immutable SpannableString before it is set on the
                // view.
                note1.setText(new SpannableString(sp1));

                String text2 = noteArray[1];

                SpannableStringBuilder sp2 = new SpannableStringBuilder();
                sp2.append(text2);
                // 設置數字 span
                sp2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10f)), 0, text2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Each of the two phrases is looked up separately in the second note, and each
                // tints its own first occurrence.
                String[] matchStrings2 = {"台電設備異常報修","客服專線1911"};
                for(String matchString : matchStrings2){
                    int startIndex = text2.indexOf(matchString);
                    int endIndex = startIndex + matchString.length();
                    sp2.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.default_green)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                note2.setText(new SpannableString(sp2));

                String text3 = noteArray[2];

                SpannableStringBuilder sp3 = new SpannableStringBuilder();
                sp3.append(text3);
                // 設置數字 span
                sp3.setSpan(new OrderSpan(3, ImageTool.dip2px(this, 10f)), 0, text3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Same tinting for the two phrases of the third note, which carries order 3.
                String[] matchStrings3 = {"申辦","電表勘驗"};
                for(String matchString : matchStrings3){
                    int startIndex = text3.indexOf(matchString);
                    int endIndex = startIndex + matchString.length();
                    sp3.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.default_green)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                note3.setText(new SpannableString(sp3));

                // OK
                LinearLayout okBtn = (LinearLayout) noteDialogView.findViewById(R.id.ok_btn);
                // The dialog is not cancelable, so this button is the only way to close it.
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noteDialog.dismiss();
                    }
                });
                break;
            }

            //報修類型 - 頁籤(使用者資料)
            case R.id.tab_btn1:
                // Acts only on the equipment screen (type "4"). For types "1" to "3" the first tab
                // is already selected and a tap does nothing. This line assumes bundle is
                // non-null.
                if (("4").equals(bundle.getString("type"))) {
                    //回報修首頁
                    tabText1.setTextColor(this.getResources().getColor(R.color.Black));
                    tabText2.setTextColor(this.getResources().getColor(R.color.text_555555));
                    tabBackground1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                    tabBackground2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                    tabIcon1.setVisibility(View.VISIBLE);
                    tabIcon2.setVisibility(View.INVISIBLE);

                    //finish 所有已記錄的 Activity
                    v.finishAllActivitiesV();

                    // The menu activity clears the list on resume and records only itself.
                    startActivity(new Intent(this, ApplyBlackoutTab1V3Activity.class));
                }
                break;

            //報修類型 - 頁籤(設備資料)
            case R.id.tab_btn2:
                // On the equipment screen the second tab is already current, so taps there are
                // ignored.
                if (!("4").equals(bundle.getString("type"))) {
                    requestLocationPermission();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Without permission it asks with request code 0, and onRequestPermissionsResult resumes the
     * flow there. With permission it goes straight to requestCurrentLocation.
     */
    private void requestLocationPermission() {

        //定位權限檢查
        permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            if (ApplyBlackoutTab1Step1V3Activity.this.currentLocation == null) {
                //取得目前位置
                requestCurrentLocation();
            }
        }
    }

    /**
     * Proceeds only when the GPS provider is enabled and shows an error dialog otherwise. The
     * returned location value is not used, so a null last fix still switches tabs.
     */
    public void requestCurrentLocation() {
        //android.location.LocationManager: 提供對設備地理位置服務訪問的類
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    openEquipmentTab();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    //定位失敗時不另外處理
                }
            });
        } else {
            v.showSimpleErrorDialog(this, "定位服務尚未開啟，無法進行報修作業");
        }
    }

    /**
     * Restyles the header first so the tab change shows before the restart. It then finishes all
     * recorded screens and starts a new instance of this activity on the equipment fragment.
     */
    public void openEquipmentTab(){
        //change 頁籤
        tabText2.setTextColor(this.getResources().getColor(R.color.Black));
        tabText1.setTextColor(this.getResources().getColor(R.color.text_555555));
        tabBackground2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
        tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
        tabIcon2.setVisibility(View.VISIBLE);
        tabIcon1.setVisibility(View.INVISIBLE);

        //finish 所有已記錄的 Activity
        v.finishAllActivitiesV();

        //call 自己, 從設備資料 輸入畫面
        startActivity(new Intent(this, ApplyBlackoutTab1Step1V3Activity.class).putExtra("type", "4"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) { //定位Gps權限
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ApplyBlackoutTab1Step1V3Activity.this.currentLocation == null) {
                    //取得目前位置
                    requestCurrentLocation();
                }
            } else {
                v.showSimpleErrorDialog(this, getResources().getString(R.string.gps_error));
            }
        } else if (requestCode == 1) { //撥打電話 權限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Call 電話措施
                InputValidator.dialPhone(this, "1911");
            } else {
                v.showSimpleErrorDialog(this, "無法撥打電話");
            }
        } else if (requestCode == 21) { //定位Gps權限
            // Re-read here because the container may now hold a different fragment from the one
            // found in initViews.
            currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The result is forwarded only to the map fragment, and only when the permission
                // was granted. A denial is dropped silently.
                if (currentFragment instanceof ApplyBlackoutMapFragment) {
                    ((ApplyBlackoutMapFragment) (currentFragment)).requestCurrentLocation();
                }
            }
        }
    }
}
