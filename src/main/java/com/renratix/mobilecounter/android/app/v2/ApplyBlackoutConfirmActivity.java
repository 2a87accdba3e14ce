/*
 * Shows a confirmation summary of a blackout report, collects a contact name and phone, and posts
 * the request to the API named in the "apiName" extra. The layout, tab highlighting and posted map
 * all depend on whether apiName contains "equipment". The intent extras in bundle are read by
 * declare, doAction and toNextFragment, and equipment details come from ExtendedDataHolder. A
 * successful reply opens ApplyBlackoutResultActivity. The second tab asks for location permission
 * and checks GPS before jumping to ApplyBlackoutTab1Step1Activity.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.media.MediaDialogUtil;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.OnSuccessListener;

public class ApplyBlackoutConfirmActivity extends BasicActivity implements View.OnClickListener {
    public GlobalVariable globalVariable;
    public ImageView back_btn;
    public TextView step1_textView;
    public FrameLayout tab_btn1,tab_btn2;
    public TextView tab_textView1,tab_textView2;
    public ImageView tab_icon1,tab_icon2;
    public LinearLayout blackout1_zone,blackout2_zone;
    public LinearLayout item_layout;
    public TextInputLayout til_name,til_phone;
    public EditText name_editText,phone_editText;
    public LinearLayout close_btn,send_btn;
    public Dialog progress_dialog;
    /**
     * Intent extras captured in onCreate; declare, doAction and toNextFragment all read from it,
     * so it must be set before declare runs.
     */
    public Bundle bundle;
    /**
     * Entry mode from the "type" extra ("cust", "addr", "map" or "equipment"); it picks the step
     * label, hides a row section and gates which tab click does anything.
     */
    public String type;

    private static final String TAG = ApplyBlackoutConfirmActivity.class.getSimpleName();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_GPS = 0;
    public LatLng currentLatLng;
    public int gps_permission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts a window feature request before content is set, so this must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_blackout_confirm);
        bundle = getIntent().getExtras();
        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume so finishAllActivitiesV can finish this screen when the user
        // jumps to another tab; a screen resumed twice is added twice.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Binds every view and fills the screen from bundle and ExtendedDataHolder; it runs once from
     * onCreate, so the layout reflects the extras present at creation.
     */
    private void declare(){// 宣告
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        step1_textView = (TextView)findViewById(R.id.step1_textView);

        type = bundle.getString("type");
        if("cust".equals(type)){
            step1_textView.setText("輸入電號");
        }
        else if("addr".equals(type)){
            step1_textView.setText("輸入地址");
        }
        else if("map".equals(type)){
            step1_textView.setText("點選地址");
        }
        else if("equipment".equals(type)){
            step1_textView.setText("資料輸入");
        }

        tab_btn1 = (FrameLayout)findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);
        tab_btn2 = (FrameLayout)findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);
        tab_textView1 = (TextView)findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView)findViewById(R.id.tab_textView2);
        tab_icon1 = (ImageView)findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView)findViewById(R.id.tab_icon2);

        blackout1_zone = (LinearLayout)findViewById(R.id.blackout1_zone);
        blackout2_zone = (LinearLayout)findViewById(R.id.blackout2_zone);

        til_name = (TextInputLayout)findViewById(R.id.til_name);
        til_phone = (TextInputLayout)findViewById(R.id.til_phone);
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        name_editText = (EditText)findViewById(R.id.name_editText);
        phone_editText = (EditText)findViewById(R.id.phone_editText);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        close_btn = (LinearLayout)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        send_btn = (LinearLayout)findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        // For an active session, phone and name are prefilled and the clear icons are hidden so
        // the prefilled values are not wiped by accident.
        if(globalVariable.isActive){
            phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey",this,true));

            Map member_ret = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData",this);
            ApplyFormHelper.setTextFromMap(member_ret, "username", name_editText);
            til_name.setEndIconVisible(false);
            til_phone.setEndIconVisible(false);
        }

        // The equipment branch highlights tab 2 and shows blackout2_zone; every other apiName
        // highlights tab 1 and lists the rows from the extras.
        if(bundle.getString("apiName").contains("equipment")){
            tab_textView2.setTextColor(getResources().getColor(R.color.White));
            tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));

            tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
            tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
            tab_icon2.setVisibility(View.VISIBLE);
            tab_icon1.setVisibility(View.INVISIBLE);

            blackout1_zone.setVisibility(View.GONE);
            blackout2_zone.setVisibility(View.VISIBLE);

            item_layout = findViewById(R.id.item_layout);
            item_layout.removeAllViews();
            View view = getLayoutInflater().inflate(R.layout.layout_apply_blackout_confirm_equipment_item,null);
            item_layout.addView(view);
            // Equipment details come from the shared holder rather than the intent, under the same
            // key doAction later posts.
            HashMap<String, Object> params = (HashMap<String, Object>) ExtendedDataHolder.getInstance(this).getExtra("blackoutEquipment_params");
            MediaDialogUtil.setTextsFromMap(params, "contactName", (TextView) findViewById(R.id.content1_textView), "contactPhone", (TextView) findViewById(R.id.content2_textView));

            TextView note_textView = view.findViewById(R.id.content2_textView);
            note_textView.setText(params.get("note").toString());

            // Only non-empty image1 to image5 entries are kept, so for example images 1, 2 and 4
            // filled gives a three-item list in that order.
            List<String> image_List = new ArrayList<>();
            for(int i=1;i<=5;i++){
                String image = params.get("image"+i).toString();
                if(!image.equals("")){
                    image_List.add(image);
                }
            }

            LinearLayout title4_zone = findViewById(R.id.title4_zone);
            // The fourth title section appears only when more than three images exist, since slots
            // beyond three live in that section.
            title4_zone.setVisibility((image_List.size() > 3)?View.VISIBLE:View.GONE);

            for(int i=0;i<image_List.size();i++){
                android.content.res.Resources res = getResources();
                // Image i goes into the view with id icon(i+1)_image, looked up by name at run
                // time, so the layout must define icon1_image up to icon5_image.
                int icon = res.getIdentifier("icon"+(i+1)+"_image", "id", getPackageName());
                ImageView icon_image = findViewById(icon);
                Bitmap b = ImageTool.decodeBase64(image_List.get(i));
                icon_image.setImageBitmap(b);
            }
        }
        else{
            tab_textView1.setTextColor(getResources().getColor(R.color.White));
            tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));

            tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
            tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
            tab_icon1.setVisibility(View.VISIBLE);
            tab_icon2.setVisibility(View.INVISIBLE);

            blackout1_zone.setVisibility(View.VISIBLE);
            blackout2_zone.setVisibility(View.GONE);

            item_layout = (LinearLayout)findViewById(R.id.item_layout);
            item_layout.removeAllViews();
            // Rows use indices from 1 up to confirmCount minus 1, so confirmCount 3 builds rows 1
            // and 2 from keys such as title1, value21 and value32.
            for(int i=1;i<bundle.getInt("confirmCount");i++){
                View v = getLayoutInflater().inflate(R.layout.layout_apply_blackout_confirm_item,null);
                TextView title1_textView = v.findViewById(R.id.title1_textView);
                TextView content1_textView = v.findViewById(R.id.content1_textView);
                TextView title2_textView = v.findViewById(R.id.title2_textView);
                TextView content2_textView = v.findViewById(R.id.content2_textView);
                TextView title3_textView = v.findViewById(R.id.title3_textView);
                TextView content3_textView = v.findViewById(R.id.content3_textView);

                title1_textView.setText(bundle.getString("title"+i));
                content1_textView.setText(bundle.getString("value"+i));
                title2_textView.setText(bundle.getString("title2"+i));
                content2_textView.setText(InputValidator.formatBarcode(bundle.getString("value2"+i)));
                title3_textView.setText(bundle.getString("title3"+i));
                content3_textView.setText(bundle.getString("value3"+i));

                // Map and address entries carry no second field, so that section is hidden for
                // them.
                if("map".equals(type) || "addr".equals(type)){
                    View title2_zone = v.findViewById(R.id.title2_zone);
                    title2_zone.setVisibility(View.GONE);
                }

                View line = v.findViewById(R.id.line);
                // With confirmCount 2 only one row exists, so its divider is hidden.
                line.setVisibility((bundle.getInt("confirmCount") == 2)?View.INVISIBLE:View.VISIBLE);

                item_layout.addView(v);
            }

            HashMap<String, Object> params = (HashMap<String, Object>) bundle.getSerializable("params");
        }

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.tab_btn1:
                // Tab 1 only acts in equipment mode; it finishes the other registered screens and
                // restarts the tab 1 flow.
                if("equipment".equals(type)){
                    tab_textView1.setTextColor(getResources().getColor(R.color.White));
                    tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));

                    tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                    tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                    tab_icon1.setVisibility(View.VISIBLE);
                    tab_icon2.setVisibility(View.INVISIBLE);

                    globalVariable.finishAllActivitiesV();
                    startActivity(new Intent(this, ApplyBlackoutTab1Activity.class));
                }
                break;

            case R.id.tab_btn2:
                // Tab 2 only acts outside equipment mode, and starts with the location permission
                // check.
                if(!"equipment".equals(type)){
                    check_GPS_permission();
                }
                break;

            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;

            case R.id.send_btn:
                doAction();
                break;
        }
    }

    /**
     * A granted permission goes straight to getDeviceLocation; otherwise the system prompt is
     * shown and onRequestPermissionsResult continues the flow.
     */
    private void check_GPS_permission() {
        gps_permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (gps_permission != PackageManager.PERMISSION_GRANTED) {
            // 未取得權限，向使用者要求允許權限
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_GPS);
        } else {
            // 已有權限，取得裝置位置
            if(currentLatLng == null){
                getDeviceLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GPS: {
                // An empty result array, which happens when the prompt is interrupted, is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(currentLatLng == null){
                        getDeviceLocation();
                    }
                } else {
                    // 使用者拒絕權限，停用GPS功能。
                    globalVariable.showSimpleErrorDialog(ApplyBlackoutConfirmActivity.this, getResources().getString(R.string.gps_error));
                }
                break;
            }
        }
    }

    /**
     * Proceeds only when the GPS provider is enabled; otherwise an error dialog explains that
     * location service is off.
     */
    public void getDeviceLocation(){
        LocationManager locationManager  = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            final Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
            // The returned Location is not inspected, so even a null last-known location continues
            // to the equipment flow on the main thread.
            locationResult.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    toblackoutEquipment();
                }
            });
            locationResult.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.getStackTraceString(e);
                }
            });
        }
        else{
            globalVariable.showSimpleErrorDialog(this,"定位服務尚未開啟，無法進行報修作業");
        }
    }

    /**
     * Marks tab 2 as selected, finishes every screen registered in finishableActivitiesV, then
     * starts step 1 with type "4".
     */
    public void toblackoutEquipment(){
        tab_textView2.setTextColor(getResources().getColor(R.color.White));
        tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));

        tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
        tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
        tab_icon2.setVisibility(View.VISIBLE);
        tab_icon1.setVisibility(View.INVISIBLE);

        back_btn.setImageResource(R.drawable.icon_btn_close_gray);

        globalVariable.finishAllActivitiesV();
        startActivity(new Intent(this, ApplyBlackoutTab1Step1Activity.class).putExtra("type","4"));
    }

    /**
     * Validates the contact fields, builds the request map and posts it; nothing is sent if any
     * check fails.
     */
    private void doAction()  {

        // Checks run in order: empty name, then a name that is not Chinese or English letters,
        // then empty phone; the first failure marks its field and stops.
        if(ApplyFormHelper.textLength(name_editText) == 0){//聯絡姓名為空
            globalVariable.showInputErrorWithFocus(til_name,"聯絡姓名不可為空");
            return;
        }
        else if(!ApplyFormHelper.isChineseOrEnglish(name_editText)){
            globalVariable.showInputErrorWithFocus(til_name,"聯絡姓名需為中英文字");
            return;
        }
        else if(ApplyFormHelper.textLength(phone_editText) == 0){//聯絡電話為空
            globalVariable.showInputErrorWithFocus(til_phone,"聯絡電話不可為空");
            return;
        }

        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(this);
        // The contact name and phone are written into the params map taken from the extras under
        // contactName and contactPhone.
        HashMap<String, Object> params = (HashMap) bundle.getSerializable("params");
        ApplyFormHelper.putText(name_editText, params, "contactName");//聯絡姓名
        ApplyFormHelper.putText(phone_editText, params, "contactPhone");//聯絡電話

        // For equipment APIs the map sent is replaced by the holder's equipment map, so the
        // contact fields just written are not part of that request.
        if(bundle.getString("apiName").contains("equipment")){
            params = (HashMap<String, Object>) extendedDataHolder.getExtra("blackoutEquipment_params");
        }

        // The endpoint comes from apiName and the access token from preferences; the progress
        // dialog given here is dismissed in both callbacks.
        MediaDialogUtil.newHttpsConnection(progress_dialog).execute("POST", "" + bundle.getString("apiName"), globalVariable.getStringPreference("access_token",this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String,Object> ret) {
                progress_dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String,Object> ret){
                try {
                    // A reply code of 1 means success and moves on; any other code shows the
                    // server's message.
                    if((int)ret.get("code") == 1) {
                        toNextFragment((HashMap<String,Object>)ret);
                    } else {
                        globalVariable.showSimpleErrorDialog(ApplyBlackoutConfirmActivity.this, ret.get("message").toString());
                    }
                } catch (Exception e){
                    String messages = Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyBlackoutConfirmActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }
        });

    }

    public void toNextFragment(HashMap<String,Object> ret) {

        Bundle bundle1 = new Bundle();
        // All original extras are copied first so the result screen sees the same type, rows and
        // apiName, with the server reply added as "ret".
        bundle1.putAll(this.bundle);
        bundle1.putSerializable("ret",ret);
        bundle1.putSerializable("params",(HashMap) bundle.getSerializable("params"));
        bundle1.putString("apiName",bundle.getString("apiName"));

        Intent intent = new Intent(ApplyBlackoutConfirmActivity.this,ApplyBlackoutResultActivity.class);
        intent.putExtras(bundle1);
        startActivity(intent);

    }
}
