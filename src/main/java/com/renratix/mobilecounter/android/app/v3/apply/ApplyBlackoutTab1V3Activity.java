/*
 * Shows the repair-type menu. Three option buttons start the input activity with type "1" to "3",
 * and the fourth opens an outage-map web page. The equipment tab goes through a
 * location-permission check and a last-location request, then starts the input activity with type
 * "4" and finishes this one. On resume the global finishable list is cleared down to this activity
 * alone, so it becomes the first screen the input activity closes when it switches tabs. An
 * incoming "type" extra of "link_btn2" or "tab_btn2" replays the matching click once the listeners
 * are wired.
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
import com.renratix.mobilecounter.android.app.WebActivity;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import androidx.core.content.ContextCompat;

public class ApplyBlackoutTab1V3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ApplyBlackoutTab1V3Activity";
    /**
     * Application object set in initViews. It must be set before onCreate logs the event and
     * before onResume touches the list.
     */
    public GlobalVariable v;
    public Dialog dialog;

    public ImageView backButton;
    public ImageView infoButton;

    public LinearLayout linkButton1;
    public LinearLayout linkButton2;
    public LinearLayout linkButton3;
    public LinearLayout linkButton4;

    /**
     * No listener is set on the first tab, so only the second tab reacts to taps.
     */
    public FrameLayout tabButton1;
    public FrameLayout tabButton2;

    public int permissionState;
    public LatLng currentLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apply_blackout_tab1_v3);

        initViews();

        //================================
        //事件記錄
        v.logFunctionEvent(this, "Y", "報修", "報修-首頁");
        //================================
    }

    @Override
    public void onResume() {
        super.onResume();

        //================================
        //清空已記錄的 Activity 清單, 只留目前頁面
        v.finishableActivitiesV.clear();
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

        //報修類型 - 頁籤(使用者資料/設備資料)
        tabButton1 = findViewById(R.id.tab_btn1);
        tabButton2 = findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);

        //報修類型 - 選項按鈕1
        linkButton1 = findViewById(R.id.link_btn1);
        linkButton1.setOnClickListener(this);

        //報修類型 - 選項按鈕2
        linkButton2 = findViewById(R.id.link_btn2);
        linkButton2.setOnClickListener(this);

        //報修類型 - 選項按鈕3
        linkButton3 = findViewById(R.id.link_btn3);
        linkButton3.setOnClickListener(this);

        //報修類型 - 選項按鈕4
        linkButton4 = findViewById(R.id.link_btn4);
        linkButton4.setOnClickListener(this);

        //依 type 自動點擊對應按鈕
        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("type")){
            String type = getIntent().getExtras().getString("type");
            if("link_btn2".equals(type)){
                linkButton2.performClick();
            }else{
                if("tab_btn2".equals(type)){
                    tabButton2.performClick();
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // The parameter v hides the GlobalVariable field of the same name, so inside this method
        // the field can only be reached as this.v.
        switch (v.getId()) {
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
                // Shown before the window content is replaced, so the custom layout replaces the
                // content AlertDialog builds on first show.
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
                    // Only the first occurrence is tinted. A phrase at index 5 with length 4
                    // colours characters 5 to 9, end exclusive.
                    int startIndex = text.indexOf(matchString);
                    int endIndex = startIndex + matchString.length();
                    sp1.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.default_green)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                note1.setText(new SpannableString(sp1));

                String text2 = noteArray[1];

                SpannableStringBuilder sp2 = new SpannableStringBuilder();
                sp2.append(text2);
                // 設置數字 span
                sp2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10f)), 0, text2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Each of the two phrases is looked up separately, and each tints its own first
                // occurrence in the second note.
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

                // Same tinting for the third note's two phrases, under order number 3.
                String[] matchStrings3 = {"申辦","電表勘驗"};
                for(String matchString : matchStrings3){
                    int startIndex = text3.indexOf(matchString);
                    int endIndex = startIndex + matchString.length();
                    sp3.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.default_green)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                note3.setText(new SpannableString(sp3));

                // OK
                LinearLayout okBtn = (LinearLayout) noteDialogView.findViewById(R.id.ok_btn);
                // The dialog is not cancelable, so only this button closes it.
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noteDialog.dismiss();
                    }
                });
                break;
            }

            //報修類型 - 頁籤(設備資料)
            case R.id.tab_btn2:
                // Unlike the input activity, this always starts the flow, because the menu is
                // never on the equipment tab.
                requestLocationPermission();
                break;

            //報修類型 - 選項按鈕1
            case R.id.link_btn1:
                onMessage("電號報修");
                // Type "1" makes the input activity place the account fragment. The menu stays
                // open underneath.
                startActivity(new Intent(this, ApplyBlackoutTab1Step1V3Activity.class).putExtra("type", "1"));
                break;

            //報修類型 - 選項按鈕2
            case R.id.link_btn2:
                onMessage("地址報修");
                startActivity(new Intent(this, ApplyBlackoutTab1Step1V3Activity.class).putExtra("type", "2"));
                break;

            //報修類型 - 選項按鈕3
            case R.id.link_btn3:
                onMessage("地圖搜尋");
                startActivity(new Intent(this, ApplyBlackoutTab1Step1V3Activity.class).putExtra("type", "3"));
                break;

            //報修類型 - 選項按鈕4
            case R.id.link_btn4:
                onMessage("停電地圖");

                // Opens the web page whether or not location permission was granted, because this
                // path never asks for it.
                openOutageMap();

                break;

            default:
                break;
        }
    }

    /**
     * Without permission it asks with request code 0 and continues in onRequestPermissionsResult.
     * Otherwise it requests the location directly.
     */
    private void requestLocationPermission() {

        //定位權限檢查
        permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            if (ApplyBlackoutTab1V3Activity.this.currentLocation == null) {
                //取得目前位置
                requestCurrentLocation();
            }
        }
    }

    /**
     * Needs the GPS provider enabled and shows an error dialog otherwise. The fix itself is
     * ignored, so a null last location still opens the equipment input.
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

    public void openOutageMap(){
        // Despite its name, address holds the default latitude string. These defaults are used
        // only in the branch where GPS is off.
        String address = "25.06412";
        String lng = "121.534252";

        // This url is read only in the GPS-off branch. Both callbacks build their own.
        String url = "https://power-service.example/outage/home?lat=" + address + "&lon=" + lng + "&caller=9000";

        //android.location.LocationManager: 提供對設備地理位置服務訪問的類
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // There are three outcomes. GPS off opens the defaults at once, success uses the last fix
        // or the defaults when it is null, and failure uses the defaults.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation yields null when there is no cached fix, which falls back to
                    // the defaults. Concatenating with an empty string formats the double, so 25.0
                    // becomes "25.0".
                    String latitude = location != null ? location.getLatitude() + "" : "25.06412";
                    String longitude = location != null ? location.getLongitude() + "" : "121.534252";
                    String url = "https://power-service.example/outage/home?lat=" + latitude + "&lon=" + longitude + "&caller=9000";
                    // With CLEAR_TOP and SINGLE_TOP, a WebActivity already in the task has the
                    // screens above it cleared and is handed this intent instead of being created
                    // again.
                    startActivity(new Intent(ApplyBlackoutTab1V3Activity.this, WebActivity.class)
                            .putExtra("title", "停電地圖")
                            .putExtra("url", url)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    );
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    //定位失敗時改用預設座標
                    String url = "https://power-service.example/outage/home?lat=" + "25.06412" + "&lon=" + "121.534252" + "&caller=9000";

                    startActivity(new Intent(ApplyBlackoutTab1V3Activity.this, WebActivity.class)
                            .putExtra("title", "停電地圖")
                            .putExtra("url", url)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    );

                }
            });

        } else {
            startActivity(new Intent(this, WebActivity.class)
                    .putExtra("title", "停電地圖")
                    .putExtra("url", url)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            );

        }
    }

    /**
     * Starts the equipment input and then finishes only this menu. Unlike the input activity's
     * version, it does not call finishAllActivitiesV.
     */
    public void openEquipmentTab(){
        //call 自己, 從設備資料 輸入畫面
        startActivity(new Intent(this, ApplyBlackoutTab1Step1V3Activity.class).putExtra("type", "4"));
        //finish tab1 Activity
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled here, and it continues the equipment-tab flow.
        if (requestCode == 0) { //定位Gps權限
            // An empty result array counts as a denial and shows the GPS error message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ApplyBlackoutTab1V3Activity.this.currentLocation == null) {
                    //取得目前位置
                    requestCurrentLocation();
                }
            } else {
                v.showSimpleErrorDialog(this, getResources().getString(R.string.gps_error));
            }
        }
    }
}
