/*
 * Shows the result of a blackout repair application and controls how the user leaves it. onCreate
 * stores the intent extras, and initViews fills one of two panels. When the "apiName" extra
 * contains "equipment" it fills the equipment panel. Otherwise it fills the customer panel with
 * one or more returned records. Exits go through fetchQuestionnaire, which asks the server for a
 * questionnaire and either shows the questionnaire dialog or calls
 * GlobalVariable.finishAllActivitiesV; onResume registers this screen so that call can close it.
 * For non-equipment types, the second tab checks location permission and the GPS provider before
 * opening a step-1 screen.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.QuestionnaireDetailV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.DisplayUtil;
import com.google.android.gms.tasks.OnFailureListener;
import unnamed.InputValidator;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import androidx.core.content.ContextCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class ApplyBlackoutResultV3Activity   extends BaseActivity implements View.OnClickListener {
    public ImageView backButton;
    public LinearLayout caseButton;
    public LinearLayout custLayout;
    public LinearLayout equipmentLayout;
    /**
     * Set in onCreate before initViews runs, and initViews reads it directly, so the activity
     * expects to be started with extras.
     */
    public Bundle extras;
    public GlobalVariable globalVariable;
    public LinearLayout itemLayout;
    public LatLng latLng;
    /**
     * Holds the last ContextCompat.checkSelfPermission result for fine location, where 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    public int permissionResult;
    public Dialog progressDialog;
    public TextView step1TextView;
    public View tabBg1;
    public FrameLayout tabButton1;
    public TextView tabTextView1;
    public ImageView tabTvImage1;
    public View tabBg2;
    public FrameLayout tabButton2;
    public TextView tabTextView2;
    public ImageView tabTvImage2;
    public TextView typeTextView;
    /**
     * Value of the "type" extra. "cust", "addr", "map" and "equipment" each pick a step label, and
     * "equipment" also decides which tab button reacts in onClick.
     */
    public String extraType;

    /**
     * Static bridge that lets the anonymous RequestTaskHandler in fetchQuestionnaire reach the
     * private showQuestionnaireDialog.
     */
    public static void showQuestionnaireFor(ApplyBlackoutResultV3Activity applyBlackoutResultV3Activity, HashMap hashMap) {
        applyBlackoutResultV3Activity.showQuestionnaireDialog(hashMap);
    }

    /**
     * Expects extras to carry "type", "apiName" and the "ret" response map. The customer path also
     * needs a "params" map, while the equipment path reads its parameters from ExtendedDataHolder
     * instead.
     */
    private void initViews() {
        this.globalVariable = (GlobalVariable) getApplicationContext();
        // The current progressDialog field is passed in, and the returned dialog is what
        // fetchQuestionnaire later shows and dismisses.
        this.progressDialog = this.globalVariable.createProgressDialog(this, this.progressDialog);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.root_layout);
        this.globalVariable.attachTouchListenerRecursive(linearLayout);
        this.typeTextView = (TextView) findViewById(R.id.type_textView);
        // 8 is View.GONE. The label stays hidden unless the multi-record branch at the end makes
        // it visible.
        this.typeTextView.setVisibility(8);
        this.extraType = this.extras.getString("type");
        this.step1TextView = (TextView) findViewById(R.id.step1_textView);
        // Any type outside these four leaves the step label with whatever text the layout defines.
        if ("cust".equals(this.extraType)) {
            this.step1TextView.setText("輸入電號");
        } else if ("addr".equals(this.extraType)) {
            this.step1TextView.setText("輸入地址");
        } else if ("map".equals(this.extraType)) {
            this.step1TextView.setText("點選地址");
        } else if ("equipment".equals(this.extraType)) {
            this.step1TextView.setText("資料輸入");
        }
        this.tabButton1 = (FrameLayout) findViewById(R.id.tab_btn1);
        this.tabButton1.setOnClickListener(this);
        this.tabButton2 = (FrameLayout) findViewById(R.id.tab_btn2);
        this.tabButton2.setOnClickListener(this);
        this.tabTextView1 = (TextView) findViewById(R.id.tab_textView1);
        this.tabTextView2 = (TextView) findViewById(R.id.tab_textView2);
        this.tabTvImage1 = (ImageView) findViewById(R.id.tab_icon1);
        this.tabTvImage2 = (ImageView) findViewById(R.id.tab_icon2);
        this.tabBg1 = findViewById(R.id.tab_bg1);
        this.tabBg2 = findViewById(R.id.tab_bg2);
        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        this.caseButton = (LinearLayout) findViewById(R.id.case_btn);
        this.caseButton.setOnClickListener(this);
        this.custLayout = (LinearLayout) findViewById(R.id.cust_layout);
        this.equipmentLayout = (LinearLayout) findViewById(R.id.equipment_layout);
        // Shape of "data" inside this map depends on the branch: a map holding "applNo" for
        // equipment, and a list of record maps for customers.
        HashMap hashMap = (HashMap) this.extras.getSerializable("ret");
        // Equipment branch highlights tab 2 (white background, black text, icon visible) and
        // returns early, so the customer panel and typeTextView stay hidden.
        if (this.extras.getString("apiName").contains("equipment")) {
            this.tabTextView2.setTextColor(getResources().getColor(R.color.Black));
            this.tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
            this.tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
            this.tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
            this.tabTvImage2.setVisibility(View.VISIBLE);
            this.tabTvImage1.setVisibility(View.INVISIBLE);
            this.itemLayout = (LinearLayout) findViewById(R.id.item_layout);
            this.itemLayout.removeAllViews();
            View inflate = (LinearLayout) findViewById(R.id.layout_apply_blackout_result_equipment_item);
            // Equipment parameters come from the shared holder under "blackoutEquipment_params"
            // and must contain contactName, contactPhone, note and image1 to image5, because each
            // value is converted with toString.
            HashMap hashMap2 = (HashMap) ExtendedDataHolder.getInstance(this).getExtra("blackoutEquipment_params");
            TextView textView = (TextView) inflate.findViewById(R.id.applNo_textView);
            TextView textView2 = (TextView) inflate.findViewById(R.id.applNo_textView);
            textView.setTextSize(DisplayUtil.scaleTextSize(this, 10.0f));
            textView2.setTextSize(DisplayUtil.scaleTextSize(this, 16.0f));
            TextView textView3 = (TextView) findViewById(R.id.name_textView);
            TextView textView4 = (TextView) findViewById(R.id.phone_textView);
            TextView textView5 = (TextView) inflate.findViewById(R.id.note_textView);
            textView2.setText(((HashMap) hashMap.get("data")).get("applNo").toString());
            textView3.setText(hashMap2.get("contactName").toString());
            textView4.setText(hashMap2.get("contactPhone").toString());
            textView5.setText(hashMap2.get("note").toString());
            // Keeps only non-empty entries of image1..image5, in order. Example: if only image2
            // and image5 are filled, the list holds two strings, and they go to icon1_image and
            // icon2_image.
            ArrayList arrayList = new ArrayList();
            for (int i8 = 1; i8 <= 5; i8++) {
                String obj = hashMap2.get("image" + i8).toString();
                if (!obj.equals("")) {
                    arrayList.add(obj);
                }
            }
            LinearLayout linearLayout2 = (LinearLayout) inflate.findViewById(R.id.title4_zone);
            // Fourth-row zone is shown only when more than three images exist. Four images make it
            // visible; three or fewer hide it.
            if (arrayList.size() > 3) {
                linearLayout2.setVisibility(View.VISIBLE);
            } else {
                linearLayout2.setVisibility(View.GONE);
            }
            // Resolves view ids by name at runtime ("icon1_image", "icon2_image", ...), so the
            // layout needs one such id for each collected image, up to five. Each string is
            // decoded from Base64 into a bitmap by ImageTool.
            for (int i9 = 0; i9 < arrayList.size(); i9++) {
                ((ImageView) inflate.findViewById(getResources().getIdentifier("icon" + (i9 + 1) + "_image", "id", getPackageName()))).setImageBitmap(ImageTool.decodeBase64((String) arrayList.get(i9)));
            }
            this.equipmentLayout.setVisibility(View.VISIBLE);
            this.custLayout.setVisibility(View.GONE);
            return;
        }
        // Customer branch highlights tab 1 instead, mirroring the equipment branch.
        this.equipmentLayout.setVisibility(View.GONE);
        this.custLayout.setVisibility(View.VISIBLE);
        this.tabTextView1.setTextColor(getResources().getColor(R.color.Black));
        this.tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
        this.tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
        this.tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
        this.tabTvImage1.setVisibility(View.VISIBLE);
        this.tabTvImage2.setVisibility(View.INVISIBLE);
        // Contact name and phone for customer applications come from the "params" extra rather
        // than from the response.
        HashMap hashMap3 = (HashMap) this.extras.getSerializable("params");
        Objects.toString(hashMap3);
        TextView textView6 = (TextView) findViewById(R.id.name_textView);
        TextView textView7 = (TextView) findViewById(R.id.phone_textView);
        textView6.setText(hashMap3.get("contactName").toString());
        textView7.setText(hashMap3.get("contactPhone").toString());
        this.itemLayout = (LinearLayout) findViewById(R.id.item_layout);
        this.itemLayout.removeAllViews();
        // Here "data" is cast to a list; each element is a map with applNo, customNo, customAddr
        // and message.
        ArrayList arrayList2 = (ArrayList) hashMap.get("data");
        // Exactly one record uses layout "a". That layout hides info1_layout for the map and addr
        // types, keeps typeTextView hidden and returns early.
        if (arrayList2.size() == 1) {
            HashMap hashMap4 = (HashMap) arrayList2.get(0);
            View inflate2 = getLayoutInflater().inflate(R.layout.layout_apply_blackout_result_a_v3, null);
            TextView textView8 = (TextView) inflate2.findViewById(R.id.applNo_textView);
            TextView textView9 = (TextView) inflate2.findViewById(R.id.applNo_textView);
            textView8.setTextSize(DisplayUtil.scaleTextSize(this, 10.0f));
            textView9.setTextSize(DisplayUtil.scaleTextSize(this, 16.0f));
            TextView textView10 = (TextView) inflate2.findViewById(R.id.content_text1);
            TextView textView11 = (TextView) inflate2.findViewById(R.id.content_text2);
            TextView textView12 = (TextView) inflate2.findViewById(R.id.status_textView);
            textView9.setText(hashMap4.get("applNo").toString());
            // customNo is shown after InputValidator.formatBarcode rather than as received.
            textView10.setText(InputValidator.formatBarcode(hashMap4.get("customNo").toString()));
            textView11.setText(hashMap4.get("customAddr").toString());
            textView12.setText(hashMap4.get("message").toString());
            LinearLayout linearLayout3 = (LinearLayout) inflate2.findViewById(R.id.info1_layout);
            String string = this.extras.getString("type");
            if ("map".equals(string) || "addr".equals(string)) {
                linearLayout3.setVisibility(View.GONE);
            }
            this.itemLayout.addView(inflate2);
            this.typeTextView.setVisibility(8);
            return;
        }
        // Zero or two or more records each get a layout "b" row. With an empty list no rows are
        // added, but typeTextView is still made visible below.
        for (int i10 = 0; i10 < arrayList2.size(); i10++) {
            HashMap hashMap5 = (HashMap) arrayList2.get(i10);
            View inflate3 = getLayoutInflater().inflate(R.layout.layout_apply_blackout_result_b_v3, null);
            TextView textView13 = (TextView) inflate3.findViewById(R.id.applNo_textView);
            TextView textView14 = (TextView) inflate3.findViewById(R.id.applNo_textView);
            textView13.setTextSize(DisplayUtil.scaleTextSize(this, 10.0f));
            textView14.setTextSize(DisplayUtil.scaleTextSize(this, 16.0f));
            TextView textView15 = (TextView) inflate3.findViewById(R.id.content_text1);
            TextView textView16 = (TextView) inflate3.findViewById(R.id.content_text2);
            TextView textView17 = (TextView) inflate3.findViewById(R.id.status_textView);
            textView14.setText(hashMap5.get("applNo").toString());
            textView15.setText(InputValidator.formatBarcode(hashMap5.get("customNo").toString()));
            textView16.setText(hashMap5.get("customAddr").toString());
            textView17.setText(hashMap5.get("message").toString());
            this.itemLayout.addView(inflate3);
        }
        this.typeTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Non-cancelable so the user must choose send or close. Both choices end by calling
     * finishAllActivitiesV, so the result screen never stays open after the dialog.
     */
    private void showQuestionnaireDialog(final HashMap hashMap) {
        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        // 1 is Window.FEATURE_NO_TITLE, so the dialog shows only its content layout.
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // 17 is Gravity.CENTER, which centres the dialog on screen.
        attributes.gravity = 17;
        window.setAttributes(attributes);
        // Width is the display width minus 40dp as converted by dpToPx; height -2 is WRAP_CONTENT.
        window.setLayout(GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0f), -2);
        TextView textView = (TextView) dialog.findViewById(R.id.title1_textView);
        TextView textView2 = (TextView) dialog.findViewById(R.id.title3_textView);
        TextView textView3 = (TextView) dialog.findViewById(R.id.send_btn_textView);
        // Questionnaire map must contain "subject" and "description", because both are converted
        // with toString.
        textView.setText(hashMap.get("subject").toString());
        textView2.setText(hashMap.get("description").toString());
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.close_btn);
        ((LinearLayout) dialog.findViewById(R.id.send_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                // Passes the map twice: whole as the serializable "dataMap", and as one string
                // extra per key below. Every value therefore has to be non-null.
                bundle.putSerializable("dataMap", hashMap);
                Intent intent = new Intent(ApplyBlackoutResultV3Activity.this, (Class<?>) QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);
                for (Object key : hashMap.keySet()) {
                    String str = (String) key;
                    intent.putExtra(str, hashMap.get(str).toString());
                }
                // New screen is started before the registered activities are closed, so the app
                // moves to the questionnaire instead of simply closing.
                ApplyBlackoutResultV3Activity.this.startActivity(intent);
                globalVariable.finishAllActivitiesV();
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                globalVariable.finishAllActivitiesV();
            }
        });
        dialog.show();
    }

    /**
     * Shared exit path for back press, the back button and the case button. It shows progress and
     * then POSTs an empty parameter map with the stored access token.
     */
    private void fetchQuestionnaire() {
        this.progressDialog.show();
        HashMap hashMap = new HashMap();
        new RequestTask().execute("POST", "/questionnaire/random/4", this.globalVariable.getStringPreference("access_token", this), hashMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                // Progress is dismissed first so it never outlives any branch below.
                ApplyBlackoutResultV3Activity.this.progressDialog.dismiss();
                try {
                    // A code other than 1, a "data" value equal to "", or any exception in this
                    // block (such as a failed cast) all end in finishAllActivitiesV. Only a map in
                    // "data" leads to the questionnaire dialog.
                    if (((Integer) map.get("code")).intValue() != 1) {
                        ApplyBlackoutResultV3Activity.this.globalVariable.finishAllActivitiesV();
                        return;
                    }
                    ApplyBlackoutResultV3Activity.getTag();
                    Objects.toString(map.get("data"));
                    if ("".equals(map.get("data"))) {
                        ApplyBlackoutResultV3Activity.this.globalVariable.finishAllActivitiesV();
                        return;
                    }
                    HashMap hashMap2 = (HashMap) map.get("data");
                    ApplyBlackoutResultV3Activity.showQuestionnaireFor(ApplyBlackoutResultV3Activity.this, hashMap2);
                } catch (Exception e) {
                    ApplyBlackoutResultV3Activity.this.globalVariable.finishAllActivitiesV();
                    ApplyBlackoutResultV3Activity.getTag();
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map map) {
                // On login timeout only the progress dialog is dismissed, and the result screen
                // stays open.
                ApplyBlackoutResultV3Activity.this.progressDialog.dismiss();
            }
        });
    }

    /**
     * Request code 0 is the value onRequestPermissionsResult checks. When permission is already
     * granted, a location is requested only while latLng is null.
     */
    private void requestLocationPermission() {
        int a9 = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        this.permissionResult = a9;
        if (a9 != 0) {
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0);
            return;
        }
        Objects.toString(this.latLng);
        if (this.latLng == null) {
            requestLocation();
        }
    }

    /**
     * Highlights tab 2 and swaps the back icon before calling finishAllActivitiesV, which closes
     * the registered screens. It then starts step 1 with type "4".
     */
    public void openStep1() {
        this.tabTextView2.setTextColor(getResources().getColor(R.color.Black));
        this.tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
        this.tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
        this.tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
        this.tabTvImage2.setVisibility(View.VISIBLE);
        this.tabTvImage1.setVisibility(View.INVISIBLE);
        this.backButton.setImageResource(R.drawable.icon_btn_close_gray);
        this.globalVariable.finishAllActivitiesV();
        startActivity(new Intent(this, (Class<?>) ApplyBlackoutTab1Step1V3Activity.class).putExtra("type", "4"));
    }
    
    @Override
    public void onBackPressed() {
        // Default back behaviour is replaced, so back never finishes this screen directly; it
        // always goes through the questionnaire request.
        fetchQuestionnaire();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back_btn:
            fetchQuestionnaire();
            return;
        case R.id.tab_btn1:
            // Tab 1 reacts only for the equipment type, where it resets the tab styling, closes
            // the registered activities and opens the tab-1 screen.
            if ("equipment".equals(this.extraType)) {
                this.tabTextView1.setTextColor(getResources().getColor(R.color.Black));
                this.tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));
                this.tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                this.tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                this.tabTvImage1.setVisibility(View.VISIBLE);
                this.tabTvImage2.setVisibility(View.INVISIBLE);
                this.globalVariable.finishAllActivitiesV();
                startActivity(new Intent(this, (Class<?>) ApplyBlackoutTab1V3Activity.class));
                return;
            }
            return;
        case R.id.tab_btn2:
            // Tab 2 reacts only for non-equipment types and starts the permission and location
            // chain.
            if (!"equipment".equals(this.extraType)) {
                requestLocationPermission();
                return;
            }
            return;
        case R.id.case_btn:
            fetchQuestionnaire();
            return;
        case R.id.close_btn:
            fetchQuestionnaire();
            return;
        default:
            return;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_apply_blackout_result_v3);
        this.extras = getIntent().getExtras();
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int i8, String[] strArr, int[] iArr) {
        // Only the request code used in requestLocationPermission is handled. An empty result
        // array (an interrupted request) or a denial (non-zero first result) shows the gps_error
        // dialog.
        if (i8 == 0) {
            if (iArr.length <= 0 || iArr[0] != 0) {
                this.globalVariable.showSimpleErrorDialog(this, getResources().getString(R.string.gps_error));
            } else if (this.latLng == null) {
                requestLocation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume so finishAllActivitiesV can close this screen. Whether repeated
        // adds create duplicates depends on that collection's type.
        this.globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Only continues when the "gps" provider is enabled; otherwise it shows a fixed error dialog
     * and requests nothing.
     */
    public void requestLocation() {
        LocationManager locationManager = (LocationManager) getSystemService("location");
        if (locationManager.isProviderEnabled("gps")) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(new OnSuccessListener() {
				// Location value is not used: any successful last-location result, even a null
				// one, opens step 1.
				public void b(Location location) {
                    ApplyBlackoutResultV3Activity.this.openStep1();
                }

				@Override
				public void onSuccess(Object object) {
					b((Location) object);
				}
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exc) {
                    ApplyBlackoutResultV3Activity.getTag();
                    Log.getStackTraceString(exc);
                }
            });
        } else {
            this.globalVariable.showSimpleErrorDialog(this, "\u5b9a\u4f4d\u670d\u52d9\u5c1a\u672a\u958b\u555f\uff0c\u7121\u6cd5\u9032\u884c\u5831\u4fee\u4f5c\u696d");
        }
    }

    /**
     * Returns the class-name constant below, which the callbacks call when they build stack-trace
     * strings.
     */
    public static String getTag() {
		return TAG;
	}

	public static final String TAG = "ApplyBlackoutResultV3Activity";
}
