/*
 * A fragment that shows service locations both on a Google map and in an expandable list, with a
 * search panel and a city picker. The full location list from the server is kept in totalData, and
 * data holds the filtered, distance-sorted subset that the map markers and the list adapter both
 * read. Location permission gates setup: declare() binds the views and starts the city and
 * location requests only once the permission check or its result has run. Map readiness and the
 * device location arrive in either order, so each of those paths re-sorts or redraws when its own
 * data comes in.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDialogUtil;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MoreMapExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * The fragment is its own click, touch, text-change and map-ready listener, so onClick and onTouch
 * pick their action by view id.
 */
public class MoreMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, View.OnTouchListener, TextWatcher {

    /**
     * Request code for the location permission; its result runs the full setup in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ALL = 0;
    /**
     * Request code for the call-phone permission; its result dials the number saved in
     * phoneNumber.
     */
    private static final int REQUEST_PHONE = 1;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public View root_View;
    private MapView map_View;
    private GoogleMap mGoogleMap;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    public int location_permission;
    public MoreMapExpandableListAdapter listAdapter;
    /**
     * The displayed subset, shared by reference with the list adapter through setList(data), so
     * clearing or adding here and then calling notifyDataSetChanged changes the list in place. It
     * also drives showPoi and the info-window lookup.
     */
    public ArrayList data = new ArrayList();
    /**
     * Every location returned by the server. Tab one and an empty search copy it back into data.
     */
    public ArrayList<Map<String, Object>> totalData = new ArrayList<>();
    public Map<String, Object> ret;
    public HashMap<String, List<HashMap<String, Object>>> listDataChild;
    public ExpandableListView expListView;
    public View footView;
    public ImageView loading;
    public TextView title_textView;
    public FrameLayout tab_btn1;
    private int tabIdx = 0;
    public FrameLayout tab_btn2;
    public ImageView tab_icon1;
    public ImageView tab_icon2;
    public LinearLayout list_btn;
    public LinearLayout map_btn;
    public View line_layout;
    public LinearLayout search_View;
    public View info_View;
    /**
     * Last known device position, null until the fused provider returns one. sortPoi does nothing
     * while it is null, and the route button shows a toast instead of opening directions.
     */
    private Location location;
    /**
     * Kept so the number can still be dialed after an asynchronous call-permission grant.
     */
    public String phoneNumber = "";
    public LinearLayout btn2;
    public LinearLayout btn_zone1;
    public LinearLayout btn_zone2;
    public LinearLayout btn11;
    public LinearLayout btn12;
    public ImageView close_btn;
    public LinearLayout send_btn;
    public TextView tab_textView1;
    public TextView tab_textView2;
    public ImageView list_imageView;
    public ImageView map_imageView;
    public ImageView search_imageView;
    public TextView content1_textView;
    public TextView content2_textView;
    public TextView content3_textView;
    public TextView content4_textView;
    /**
     * Zoom level used both for the first camera move and for centring on the device.
     */
    public int zoom = 12;
    private EditText placeName_editText;
    private EditText location_editText;
    public Button location_btn;
    public ArrayList<Map<String, Object>> cityList = new ArrayList<>();
    /**
     * Index of the last confirmed city, used as the picker's start value when the dialog opens
     * again.
     */
    public int choosedCity = 0;
    private Dialog cityDialog;
    /**
     * Parallel arrays: cityKey[i] is the name shown at picker position i and cityCode[i] its id.
     * checkCityEdit replaces both with the filtered set.
     */
    private String[] cityKey;
    private String[] cityCode;
    /**
     * Single-entry fallbacks, used when the city filter matches nothing or a city has an empty
     * name.
     */
    private String[] defaultRoadKey = {" "};
    private String[] defaultRoadCode = {"0000"};

    public static final int UNSET_CODE = 0;
    private static final String TAG = MoreMapFragment.class.getSimpleName();




    /**
     * Required by TextWatcher; only afterTextChanged does work.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                  int after) {

    }

    /**
     * Runs only while the city dialog is open, because cityDialog is set after show and cleared on
     * OK. It compares the hash codes of the changed text and the dialog's road field text, and
     * filters the picker only when they are equal.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        Objects.toString(editable.hashCode());
        Objects.toString(cityDialog);
        if (cityDialog != null) {
            EditText road_edit_txt = (EditText) cityDialog.findViewById(R.id.road_editText);
            Objects.toString(road_edit_txt.getText().hashCode());
            if (editable.hashCode() == road_edit_txt.getText().hashCode()) {
                checkCityEdit();
            }
        }
    }

    /**
     * Rebuilds the city picker from cityList and the filter text. An empty field keeps every city;
     * otherwise a city is kept when ApplyFormHelper.valueContains finds the input in its cityName.
     * For example, three matches give cityKey and cityCode a length of 3 and a picker range of 0
     * to 2.
     */
    private void checkCityEdit() {
        Dialog dialog = cityDialog;
        EditText road_edit_txt = (EditText) dialog.findViewById(R.id.road_editText);
        Objects.toString(road_edit_txt);
        NumberPicker number_picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ArrayList<Map<String, Object>> cache = new ArrayList<>();
        String input_txt = road_edit_txt.getText().toString();
        for (Map<String, Object> tmp_item : cityList) {
            if (ApplyFormHelper.isTextEqual(road_edit_txt, "") || ApplyFormHelper.valueContains(tmp_item, "cityName", input_txt)) {
                cache.add(tmp_item);
            }
        }
        // Clears the old labels first, so the picker never indexes the previous array while its
        // range changes to a longer one.
        number_picker.setDisplayedValues(null);
        // No match: cityKey becomes empty and the picker shows one blank entry. The OK handler
        // then skips updating the location field, because cityKey.length is zero.
        if (cache.size() == 0) { // empty
            cityKey = new String[cache.size()];
            number_picker.setMaxValue(0);
            number_picker.setDisplayedValues(defaultRoadKey);
            number_picker.setValue(0);
        } else {
            cityKey = new String[cache.size()];
            cityCode = new String[cache.size()];
            for (int i = 0; i < cache.size(); i++) {
                cityKey[i] = cache.get(i).get("cityName").toString();
                cityCode[i] = cache.get(i).get("cityId").toString();
                // A city with an empty name is shown as the blank fallback with the fallback code.
                if (cityKey[i].length() == 0) {
                    cityKey[i] = defaultRoadKey[0];
                    cityCode[i] = defaultRoadCode[0];
                }
            }
            // Sets max before labels; the label array length must equal max minus min plus one, so
            // 3 names need max 2.
            number_picker.setMaxValue(cityKey.length - 1);
            number_picker.setMinValue(0);
            number_picker.setDisplayedValues(cityKey);
        }
    }

    /**
     * MapView saves the map state through its delegate when one exists; otherwise the bundle it
     * held before the map was created is copied out, so it survives recreation either way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        map_View.onSaveInstanceState(outState);
    }

    /**
     * MapView queues the resume step, so it runs at once if the map delegate exists or later once
     * it is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        map_View.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map_View.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map_View.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map_View.onLowMemory();
    }

    /**
     * The map view must receive onCreate with the saved state before the async map request, and
     * the request must run on the main thread, as getMapAsync enforces.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout holds the map, the list, the tabs and the info panel. Every later
        // findViewById goes through root_View.
        root_View = inflater.inflate(R.layout.fragment_service_map, container, false);
        map_View = (MapView) root_View.findViewById(R.id.map);
        map_View.onCreate(savedInstanceState);
        map_View.getMapAsync(this);
        // May call declare() right away when permission is already granted. declare() fetches
        // globalVariable itself, so it does not depend on the assignment below.
        check_permission();
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        globalVariable.logFunctionEvent(getActivity(), "Y", "其他服務", "其他服務-服務據點");
        return root_View;
    }

    /**
     * Loads the city list used by the city dialog. A result code of 1 means success; any other
     * code shows the server's message. The progress dialog is dismissed on both the result path
     * and the login-timeout path.
     */
    private void getCities() {
        HashMap<String, String> params = MediaDialogUtil.showDialogAndCreateParams(progress_dialog);
        RequestTask req = new RequestTask();
        req.execute("POST", "common/cities", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    if (code != 1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    } else {
                        cityList = (ArrayList<Map<String, Object>>) result.get("data");
                        // The city button gets its listener only after the list loads, so the
                        // dialog cannot open before then.
                        location_btn.setOnClickListener(MoreMapFragment.this);
                    }
                } catch (Exception e) {
                    // Missing keys or bad casts land here. The generic error is shown only while
                    // the fragment is attached, because getResources needs an attached fragment.
                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), MoreMapFragment.this.getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Opens the city picker over the full cityList, or shows an error dialog when the list is
     * empty. Typing in the dialog's field narrows the picker through afterTextChanged and
     * checkCityEdit.
     */
    public void showCityDialog() {
        if (cityList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");
        } else {
            // Resets the arrays to the full list, so any filter from a previous opening is
            // dropped.
            cityKey = new String[cityList.size()];
            cityCode = new String[cityList.size()];
            for (int i = 0; i < cityList.size(); i++) {
                cityKey[i] = cityList.get(i).get("cityName").toString();
                cityCode[i] = cityList.get(i).get("cityId").toString();
            }

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog);
            TextView okButton = (TextView) dialog.findViewById(R.id.ok_btn);
            TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
            titleTextView.setText("選擇縣市");
            EditText road_edit_txt = (EditText) dialog.findViewById(R.id.road_editText);
            road_edit_txt.addTextChangedListener(MoreMapFragment.this);
            TextInputLayout road_editText_Layout = (TextInputLayout) dialog.findViewById(R.id.til_road);
            road_editText_Layout.setHint("輸入縣市");
            final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
            ApplyFormHelper.configurePicker(cityKey.length, 1, picker, 0);
            // choosedCity indexes the full list here. Once a filter runs, picker values index the
            // filtered cityKey instead.
            picker.setValue(choosedCity);
            picker.setDisplayedValues(cityKey);
            picker.setWrapSelectorWheel(true);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Clearing cityDialog stops afterTextChanged from filtering after the dialog
                    // closes.
                    cityDialog = null;
                    int tempInt = cityKey.length;
                    // Reads the name from the current cityKey, which after filtering holds only
                    // the matched cities, so the picker value and the array stay aligned.
                    if (cityKey.length != 0) {
                        choosedCity = picker.getValue();
                        String cityNamesText = cityKey[choosedCity];
                        location_editText.setText(cityNamesText);
                    }
                }
            });
            dialog.show();
            // Must be set before any typing so afterTextChanged can find the dialog's views.
            cityDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Fetches the service locations and appends them to both data and totalData. It then sorts by
     * distance and draws markers; both steps do nothing if the location or the map is not ready
     * yet.
     */
    private void getServiceLocationsData() {
        HashMap<String, String> params = MediaDialogUtil.showDialogAndCreateParams(progress_dialog);

        RequestTask req = new RequestTask();
        req.execute("POST", "common/serviceLocations", globalVariable.getStringPreference("access_token", getActivity()),params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Map<String, Object> result) {
                try {
                    int code = (int) result.get("code");
                    if(code!=1) {
                        globalVariable.showSimpleErrorDialog(getActivity(), result.get("message").toString());
                    }
                    else
                    {
                        // A data value whose string form is "null" leaves both lists and the map
                        // untouched.
                        if (!result.get("data").toString().equals("null")) {
                            ArrayList<HashMap<String,Object>> techArray = (ArrayList<HashMap<String,Object>>) result.get("data");
                            if(techArray.size()>0) {
                                data.addAll(techArray);
                                totalData.addAll(techArray);
                                notifyDataSetChanged();
                            }
                            // Runs even when the array is empty. sortPoi skips an empty list, and
                            // showPoi only clears the map.
                            sortPoi();
                            showPoi();
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), MoreMapFragment.this.getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                progress_dialog.dismiss();
            }

        });

    }
    /**
     * Asks for fine location when it is not granted. Setup then runs from
     * onRequestPermissionsResult; otherwise it runs at once.
     */
    private void check_permission() {
        location_permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (location_permission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ALL);
        }else{
            declare();
            updateLocationUI();
        }
    }
    /**
     * Binds the views, starts the location and city requests, and must run only after root_View
     * and map_View exist. The adapter is attached through setList before the request starts, so
     * the callback's notifyDataSetChanged has an adapter to use.
     */
    private void declare() {

        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        tab_btn1 = (FrameLayout) root_View.findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);
        tab_btn2 = (FrameLayout) root_View.findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);
        tab_icon1 = (ImageView) root_View.findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView) root_View.findViewById(R.id.tab_icon2);
        search_imageView = (ImageView) root_View.findViewById(R.id.search_imageView);
        list_btn = (LinearLayout) root_View.findViewById(R.id.list_btn);
        list_btn.setOnClickListener(this);
        map_btn = (LinearLayout) root_View.findViewById(R.id.map_btn);
        map_btn.setOnClickListener(this);
        line_layout =  root_View.findViewById(R.id.line_layout);
        // The map starts hidden and the list starts shown, matching the list-mode state that the
        // map button toggles.
        map_View.setVisibility(View.GONE);
        search_View = (LinearLayout) root_View.findViewById(R.id.search_View);
        info_View =  root_View.findViewById(R.id.info_View);
        info_View.setOnTouchListener(this);
        btn2 = (LinearLayout) root_View.findViewById(R.id.btn2);
        btn2.setOnClickListener(this);
        btn2.setOnTouchListener(this);
        btn_zone1 = (LinearLayout) root_View.findViewById(R.id.btn_zone1);
        btn_zone2 = (LinearLayout) root_View.findViewById(R.id.btn_zone2);
        btn11 = (LinearLayout) root_View.findViewById(R.id.btn11);
        btn12 = (LinearLayout) root_View.findViewById(R.id.btn12);
        close_btn = (ImageView) root_View.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);
        send_btn = (LinearLayout) root_View.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        tab_textView1 = (TextView) root_View.findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView) root_View.findViewById(R.id.tab_textView2);
        expListView = (ExpandableListView) root_View.findViewById(R.id.service_exListView);
        expListView.setGroupIndicator(null);
        footView = getActivity().getLayoutInflater().inflate(R.layout.layout_trans_footer, null);
        loading = (ImageView) footView.findViewById(R.id.loading);
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(loading);
        Glide.with(this).load(R.drawable.spin).into(imageViewTarget);
        loading.setVisibility(View.GONE);

        // Attaches the still-empty shared list; later additions to data appear through
        // notifyDataSetChanged.
        setList(data);
        getServiceLocationsData();

        list_imageView = (ImageView) root_View.findViewById(R.id.list_imageView);
        map_imageView = (ImageView) root_View.findViewById(R.id.map_imageView);
        content1_textView = (TextView) root_View.findViewById(R.id.content1_textView);
        content2_textView = (TextView) root_View.findViewById(R.id.content2_textView);
        content3_textView = (TextView) root_View.findViewById(R.id.content3_textView);
        content4_textView = (TextView) root_View.findViewById(R.id.content4_textView);
        placeName_editText = (EditText) root_View.findViewById(R.id.placeName_editText);
        location_editText = (EditText) root_View.findViewById(R.id.location_editText);
        location_btn = (Button) root_View.findViewById(R.id.location_btn);

        // location_btn is bound above, so the success callback can attach its click listener.
        getCities();
    }
    /**
     * Returns early until the map is ready. onMapReady calls it again, so the order of permission
     * and map readiness does not matter. The permission is checked again here because this method
     * also runs after a denied request.
     */
    @SuppressLint("MissingPermission")
    private void updateLocationUI() {
        if (mGoogleMap == null) {
            return;
        }
        try {
             if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                 mGoogleMap.setMyLocationEnabled(true);
                 mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                 getDeviceLocation();
             }else{
                 mGoogleMap.setMyLocationEnabled(false);
                 mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
             }
        } catch (SecurityException e)  {
            e.getMessage();
        }
    }

    /**
     * Keeps the map, applies the default zoom, and creates the location client before
     * updateLocationUI, which needs that client for getDeviceLocation. showPoi draws any locations
     * that arrived before the map did.
     */
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        float zoomLevel = zoom;
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoomLevel);
        googleMap.moveCamera(cameraUpdate);
        Activity activity = getActivity();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
        updateLocationUI();
        showPoi();
        GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                // A marker's tag is its placeId, set in showPoi, so a tapped marker is matched
                // back to its entry in data. The matched entry fills the info panel.
                for (final HashMap hashMap : (ArrayList<HashMap>) data) {
                    String placeId = hashMap.get("placeId").toString();
                    Object markerTag = marker.getTag();
                    if (placeId.equals(markerTag.toString())) {
                        final String placeNames = hashMap.get("placeName").toString();
                        final String placePhones = hashMap.get("placePhone").toString();
                        content1_textView.setText(hashMap.get("groupName").toString() + hashMap.get("placeName").toString());
                        MediaDialogUtil.setTextFromMap(hashMap, "placePhone", content2_textView);
                        MediaDialogUtil.setTextFromMap(hashMap, "placeAddr", content3_textView);
                        MediaDialogUtil.setTextFromMap(hashMap, "placeTime", content4_textView);
                        content2_textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                docallAction(placePhones);
                            }
                        });
                        // Stores the destination as "latitude-longitude" for the route button,
                        // which splits it on "-".
                        btn2.setTag(hashMap.get("placeLatitude").toString() + "-" + hashMap.get("placeLongitude").toString());
                        final String callingSystemLink = hashMap.containsKey("callingSystemLink")?hashMap.get("callingSystemLink").toString():"";
                        // A missing or empty callingSystemLink shows btn_zone2 only. Otherwise
                        // btn_zone1 is shown, where btn11 forwards to the route button and btn12
                        // opens the link.
                        if ("".equals(callingSystemLink)) {
                            btn_zone1.setVisibility(View.GONE);
                            btn_zone2.setVisibility(View.VISIBLE);
                        } else {
                            btn_zone1.setVisibility(View.VISIBLE);
                            btn_zone2.setVisibility(View.GONE);
                        }
                        btn11.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                btn2.performClick();

                            }
                        });
                        btn12.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toWeb(callingSystemLink);
                            }
                        });
                    }
                    // Runs on every pass of the loop, so the panel opens whenever data has at
                    // least one entry.
                    info_View.setVisibility(View.VISIBLE);
                }
            }
        };
        mGoogleMap.setOnInfoWindowClickListener(infoWindowClickListener);
    }
    /**
     * Needs mFusedLocationProviderClient, which onMapReady sets before calling updateLocationUI.
     * When the GPS provider is off, it shows a dialog instead of asking for the last location.
     */
    @SuppressLint("MissingPermission")
    private void getDeviceLocation() {
        try {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) {
                globalVariable.showSimpleErrorDialog(getActivity(), "定位服務尚未開啟，無法顯示鄰近據點資訊");
            } else {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                OnCompleteListener<Location> completeListener = new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            location = task.getResult();
                            if(location!=null) {
                                LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                                float zoomLevel = zoom;
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel);
                                mGoogleMap.moveCamera(cameraUpdate);
                                // After the camera centres on the device, the list is re-sorted by
                                // distance. The markers stay the same, since sorting changes only
                                // their order in data.
                                sortPoi();
                            }
                        }
                    }
                };
                Executor executor = TaskExecutors.MAIN_THREAD;
                // The listener runs on the main thread, at once if the task has already finished,
                // so it runs exactly once either way.
                locationResult.addOnCompleteListener(executor, completeListener);
            }
        } catch(SecurityException e)  {
            e.getMessage();
        }
    }

    /**
     * Refreshes the list and then collapses every group, so groups that were open before a change
     * do not stay open at shifted positions.
     */
    public void notifyDataSetChanged() {
        listAdapter.notifyDataSetChanged();
        int groupCount = listAdapter.getGroupCount();
        for (int i = 0; i <groupCount; i++)
            closeGroup(i);
    }

    public void closeGroup(int i) {
        expListView.collapseGroup(i);
    }

    /**
     * Builds one child entry per item, keyed "0", "1" and so on, and attaches a new adapter over
     * the given list. The adapter keeps that list, so later changes to data show through it.
     */
    public void setList(ArrayList<HashMap<String, Object>> cus) {
        listDataChild = new HashMap<String, List<HashMap<String, Object>>>();
        int i = 0;
        for (HashMap<String, Object> subItem : cus) {
            ArrayList tmp = new ArrayList();
            tmp.add(cus);
            listDataChild.put("" + i, tmp);
            i++;
        }
        listAdapter = new MoreMapExpandableListAdapter(MoreMapFragment.this, cus, listDataChild);
        expListView.setAdapter(listAdapter);
    }
    /**
     * Dispatches every click registered in declare and getCities, chosen by view id.
     */
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tab_btn1:
                tabIdx = 0;
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                search_imageView.setBackgroundResource(R.drawable.icon_search_gray);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                search_View.setVisibility(View.GONE);
                // Tab one drops any search filter: data is reloaded from totalData, then sorted,
                // drawn and listed.
                data.clear();
                data.addAll(totalData);
                sortPoi();
                showPoi();
                notifyDataSetChanged();
                break;
            case R.id.tab_btn2:
                tabIdx = 1;
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                search_View.setVisibility(View.VISIBLE);
                search_imageView.setBackgroundResource(R.drawable.icon_search_white);
                // Tab two only reveals the search panel and empties its fields; data stays as it
                // was until send is pressed.
                placeName_editText.setText("");
                location_editText.setText("");
                break;
            case R.id.list_btn:
                line_layout.setVisibility(View.VISIBLE);
                map_View.setVisibility(View.GONE);
                expListView.setVisibility(View.VISIBLE);
                map_btn.setVisibility(View.VISIBLE);
                list_btn.setVisibility(View.GONE);
                break;
            case R.id.map_btn:
                line_layout.setVisibility(View.GONE);
                map_View.setVisibility(View.VISIBLE);
                expListView.setVisibility(View.GONE);
                list_btn.setVisibility(View.VISIBLE);
                map_btn.setVisibility(View.GONE);
                break;
            case R.id.btn2:
                // Directions need both a device location and a destination tag; the tag is set
                // only when a marker's info window is opened.
                if(location != null && view.getTag() != null){
                    String[] latlng = view.getTag().toString().split("-");
                    String path_url = "http://maps.google.com/maps?f=d&saddr=" + location.getLatitude() + "%20" + location.getLongitude() + "&daddr=" + latlng[0] + "%20" + latlng[1] + "&hl=en";
                    Uri uri = Uri.parse(path_url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    // Targets the maps app's activity directly instead of letting the system
                    // choose a handler.
                    it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(it);
                }else{
                    Toast toast = Toast.makeText(getActivity(), "定位服務尚未開啟，無法進行路線規劃作業。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case R.id.close_btn:
                info_View.setVisibility(View.GONE);
                break;
            case R.id.btn1:
                tod108Web();
                break;
            // Filters totalData into data. The name matches against groupName followed by
            // placeName, and the address matches placeAddr through ApplyFormHelper.valueContains.
            // For example, with a name of "North" and an empty address, only entries whose
            // combined name contains "North" are kept; with both fields empty, every entry is
            // kept.
            case R.id.send_btn:
                String myName = placeName_editText.getText().toString();
                String myAddr = location_editText.getText().toString();
                data.clear();
                if(myName.equals("")&&myAddr.equals("")){
                    data.addAll(totalData);
                    sortPoi();
                }else if(!myName.equals("")&&!myAddr.equals("")){
                    data.clear();
                   for(Map item : totalData){
                       String name = item.get("groupName").toString()+item.get("placeName").toString();
                       if(name.contains(myName)){
                           if(ApplyFormHelper.valueContains(item, "placeAddr", myAddr)){
                               data.add(item);
                           }
                       }
                   }
                }else if(myName.equals("")&&!myAddr.equals("")){
                    data.clear();
                    for(Map item : totalData){
                        if(ApplyFormHelper.valueContains(item, "placeAddr", myAddr)){
                            data.add(item);
                        }
                    }
                }else if(!myName.equals("")&&myAddr.equals("")){
                    data.clear();
                    for(Map item : totalData){
                        String name = item.get("groupName").toString()+item.get("placeName").toString();
                        if(name.contains(myName)){
                            data.add(item);
                        }
                    }
                }
                // The search results are sorted, redrawn and listed, and the info panel is closed,
                // since it may describe a place that has been filtered out.
                sortPoi();
                showPoi();
                notifyDataSetChanged();
                globalVariable.hideKeyboard(view);
                info_View.setVisibility(View.GONE);
                break;
            case R.id.location_btn:
                showCityDialog();
                break;

            default:
        }
    }

    /**
     * Touching the info panel toggles its visibility. Returning false lets the click handling for
     * btn2 still run.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            default:
                break;
            case R.id.info_View:
                int v = info_View.getVisibility() == View.GONE?View.VISIBLE:View.GONE;
                info_View.setVisibility(v);
            case R.id.btn2:
            case R.id.btn1:
                break;
        }
        return false;
    }

    /**
     * Redraws every marker from data. Entries whose latitude or longitude is "NA" get no marker,
     * and each marker is tagged with its placeId for the info-window lookup.
     */
    private void showPoi(){
        if (mGoogleMap == null) {
            return;
        }
        mGoogleMap.clear();
        for (HashMap hashMap : (ArrayList<HashMap>) data) {
            MarkerOptions options = new MarkerOptions();
            if(!"NA".equals(hashMap.get("placeLatitude").toString().trim())&&!"NA".equals(hashMap.get("placeLongitude").toString().trim())){
                LatLng now_loc = new LatLng(Double.parseDouble(hashMap.get("placeLatitude").toString()), Double.parseDouble(hashMap.get("placeLongitude").toString()));
                options.position(now_loc);
                options.title(hashMap.get("groupName").toString() + hashMap.get("placeName").toString());
                Marker newMarker = mGoogleMap.addMarker(options);
                String placeId = hashMap.get("placeId").toString();
                newMarker.setTag(placeId);
            }
        }
    }
    /**
     * Writes each entry's distance from the device, in metres, as a string under "distance", then
     * sorts data in ascending order. It does nothing without a location or with an empty list.
     */
    private void sortPoi(){//排序資料
        float[] distance = new float[2];
        if(location != null && data.size() !=0){
            for(int i = 0; i < data.size(); i++){
                HashMap<String, Object> item = (HashMap<String, Object>)data.get(i);
                if("NA".equals(item.get("placeLatitude").toString().trim())||"NA".equals(item.get("placeLongitude").toString().trim())){
                    // Entries without coordinates get 99999, so they sort after any place closer
                    // than 99,999 metres.
                    item.put("distance", "99999");
                }else{
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), Double.parseDouble(item.get("placeLatitude").toString()), Double.parseDouble(item.get("placeLongitude").toString()), distance);
                    // distanceBetween puts the distance in metres in slot 0, for example 1523.4,
                    // which is stored as "1523.4000244140625".
                    item.put("distance", (double) distance[0] + "");
                }
                Objects.toString(item.get("distance"));
            }
            Collections.sort(data,new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> arg0, HashMap<String, String> arg1) {
                    // Parses the stored strings back, so the order is numeric: "900.0" sorts
                    // before "1523.4".
                    return Double.compare(Double.parseDouble(arg0.get("distance")), Double.parseDouble(arg1.get("distance")));
                }
            });
            if(data.size()>0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the given link in whatever app handles it, here the place's callingSystemLink.
     */
    public void toWeb(String link) {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(it);
    }

    public void tod108Web() {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/"));
        startActivity(it);
    }

    /**
     * Saves the number before asking for the permission, because the grant arrives later in
     * onRequestPermissionsResult.
     */
    public void docallAction(String aPhoneNumber) {
        this.phoneNumber = aPhoneNumber;
        if (globalVariable.hasCallPhonePermission()) {
            call(aPhoneNumber);
        } else {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE);
        }
    }

    private void call(String phoneNumber) {
        InputValidator.dialPhone(getActivity(), phoneNumber);
    }

    /**
     * After the location request, setup runs whether the permission was granted or denied; only
     * the error dialog depends on the result. updateLocationUI checks the permission again to
     * enable or disable the my-location layer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    globalVariable.showSimpleErrorDialog(getActivity(), "定位服務尚未開啟，無法顯示鄰近據點資訊");
                }
                declare();
                updateLocationUI();
                break;
            case REQUEST_PHONE:
                // Dials the number saved by docallAction if the permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call(phoneNumber);
                } else {
                    globalVariable.showSimpleErrorDialog(getActivity(), "無法撥打電話");
                }
                break;
            default:
                break;
        }
    }

    /**
     * These static accessors give code outside the class access to private fields and to the sort
     * and redraw steps.
     */
    public static String[] getCityKey(MoreMapFragment aClass) {
        return aClass.cityKey;
    }

    public static Location getLocation(MoreMapFragment aClass) {
        return aClass.location;
    }
    public static GoogleMap getGoogleMap(MoreMapFragment aClass) {
        return aClass.mGoogleMap;
    }
    public static EditText getLocationEditText(MoreMapFragment aClass) {
        return aClass.location_editText;
    }
    public static void refreshPoi(MoreMapFragment aClass) {
        aClass.showPoi();
    }
    public static void resortPoi(MoreMapFragment aClass) {
        aClass.sortPoi();
    }
    public static void setLocation(MoreMapFragment aClass, Location aLocal) {
        aClass.location = aLocal;
    }

    /**
     * Clearing the reference stops afterTextChanged from filtering against a dialog that has been
     * closed.
     */
    public static void clearCityDialog(MoreMapFragment aclass) {
        aclass.cityDialog = null;
    }
}
