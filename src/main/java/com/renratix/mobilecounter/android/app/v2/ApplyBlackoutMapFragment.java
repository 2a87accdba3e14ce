/*
 * Runs the map step of a power-outage repair request: the user taps the map, picks a house number,
 * and sends the choice for a bill check before the confirm screen opens. A tap posts the
 * coordinates in custByCoordinates, which stores the returned customer records in mapDataList and
 * shows the road part of the first record. showMapDialog lists those records in a NumberPicker.
 * The pick is stored as the tag of addr4_textView, and toGetInfo fetches outage notices for it,
 * which doAddSingleView renders. Send reads that tag in toblackoutMap, builds the request params,
 * and passes them to toCheckBill, which either warns through showNextFragmentDialog or goes
 * straight to toNextFragment. Each request shows the shared progress_dialog and dismisses it in
 * both the result and the login-timeout callbacks.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

//功能說明：行動櫃員_停電報修_選取地圖位置


public class ApplyBlackoutMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    private static final String TAG = ApplyBlackoutMapFragment.class.getSimpleName();
    /**
     * Request code sent with the CALL_PHONE permission request in check_permission.
     */
    private static final int REQUEST_PHONE = 1;
    /**
     * Request code sent with the ACCESS_FINE_LOCATION request from the dialog in updateLocationUI.
     */
    private static final int REQUEST_GPS = 21;

    /**
     * Used as the first list index and as the empty-size limit throughout.
     */
    public static final int ZERO = 0;


    /**
     * Root view inflated in onCreateView; declare and initInfoView look up every child from it, so
     * it must be set before they run.
     */
    public View map_View;
    public GlobalVariable globalVariable;

    /**
     * Embedded map view; it only works because the lifecycle overrides below forward each callback
     * to it.
     */
    private MapView mMapView;
    /**
     * Assigned only in onMapReady; updateLocationUI returns at once while this is still null.
     */
    private GoogleMap  mGoogleMap;
    //GPS
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Written by getDeviceLocation when the fused provider returns a last location; stays null if
     * none is available.
     */
    public LatLng currentLatLng;
    /**
     * Passed to CameraUpdateFactory.zoomTo in onMapReady, which changes only the zoom level and
     * not the camera target.
     */
    public int zoom = 12;//給予地圖縮放預設值

    /**
     * Parallel arrays rebuilt on each showMapDialog call: index i of mapKey (display text) and
     * mapCode (customer number) both come from mapDataList.get(i), so the picker value also
     * indexes mapDataList.
     */
    private String[] mapKey;
    private String[] mapCode;
    /**
     * Holds the most recently shown house-number dialog.
     */
    private Dialog mapDialog;

    public TextView note_textView;
    public View single_zone;
    public View info_zone;
    public TextView addr3_textView;
    public TextView addr4_textView;
    public LinearLayout addr4_btn;
    public LinearLayout close_btn;
    public LinearLayout send_btn;

    /**
     * Candidate customer records for the last tapped point; replaced with the response list in
     * custByCoordinates and cleared when that call reports an error.
     */
    public ArrayList<Map<String, Object>> mapDataList = new ArrayList<Map<String, Object>>();
    /**
     * Holds the single record chosen at send time; toNextFragment iterates it to build the
     * numbered confirm entries.
     */
    public List<Map<String, Object>> customDataList = new ArrayList<Map<String, Object>>();
    /**
     * Cleared and refilled with one customNo/customAddr map on each send; the same list object is
     * placed into the request params.
     */
    public ArrayList<HashMap<String, Object>> customAddrList = new ArrayList<HashMap<String, Object>>();

    /**
     * Shared progress dialog, shown before each request and dismissed in onPostExecute and
     * loginTimeOut.
     */
    public Dialog progress_dialog;
    /**
     * Default link target; declare overwrites it with globalVariable.getWebLink for "117", and the
     * note link reads it when clicked.
     */
    public String webUrl_117 = "https://www.utility.example/tc/page.aspx?mid=107&cid=4127&cchk=5e042263-4120-4b43-9763-d341bbd4fbb3";
    /**
     * Index of the last picked record, used as the picker's starting value; it is not reset when a
     * new tap replaces mapDataList.
     */
    public int choosedMap = 0;
    public Bundle bundle;

    /**
     * MapView.onCreate must run with the saved state before getMapAsync, which calls onMapReady
     * later once the map exists. declare then wires the remaining views and sets globalVariable
     * before the event log call uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        map_View = inflater.inflate(R.layout.fragment_apply_blackout_map, container, false);

        mMapView = map_View.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // Must follow the inflate, since every findViewById in declare runs against map_View.
        declare();
        globalVariable.logFunctionEvent(getActivity(), "Y", "報修", "報修-停電-地圖報修");

        return map_View;
    }


    /**
     * Shown by toblackoutMap when no house number has been picked. The confirm button hands off to
     * check_permission, so the dial happens only if CALL_PHONE is already granted.
     */
    public void call_Dialog() {

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        // The window content is replaced only after show(), because AlertDialog installs its own
        // layout when it is first shown.
        alertDialog.show();

        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_call_1911_dialog, null);
        alertDialog.getWindow().setContentView(view);
        LinearLayout close_btn = view.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });

        LinearLayout ok_btn = view.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                check_permission();
            }
        });

    }

    /**
     * Only the GPS provider is checked. With GPS off, a suggestion dialog is shown and no lookup
     * is made, even if network location is on. Otherwise getLastLocation returns the cached fix
     * without asking for a fresh one.
     */
    public void getDeviceLocation() {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        boolean isOpenGPS = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!isOpenGPS){
            globalVariable.showSimpleErrorDialog(getActivity(), "為便於點選地圖位置，建議您可開啟手機定位功能。");

        }else {
            Task<Location> locationResult = LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation();
            // The main-thread executor keeps the write to currentLatLng on the UI thread.
            locationResult.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null last-known location leaves currentLatLng unchanged; no new request
                    // is made.
                    if (location != null) {
                        //取得目前經緯度
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                }
            });
            // A failed lookup leaves currentLatLng unchanged and shows nothing to the user.
            locationResult.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    int quesCode = ZERO;

                    String errorStr = Log.getStackTraceString(e);
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // zoomTo keeps the current camera target and animates only the zoom.
        CameraUpdate move = CameraUpdateFactory.zoomTo(zoom);
        mGoogleMap.animateCamera(move);

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Each tap posts the coordinates as Double.toString strings, e.g. 25.033 and 121.565
        // become "25.033" and "121.565". It then replaces the markers with one at the tapped
        // point.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                //呼叫API
                custByCoordinates(latLng.latitude + "",latLng.longitude + "");

                // clear() removes every marker, so at most one marker, the latest tap, is on the
                // map.
                mGoogleMap.clear(); //clear old markers
                MarkerOptions options = new MarkerOptions();
                options.position(latLng);
                mGoogleMap.addMarker(options);

            }
        });

        // Runs after mGoogleMap is assigned, so the null guard in updateLocationUI passes.
        updateLocationUI();

    }

    /**
     * MapView does not follow the fragment lifecycle on its own; each of these overrides forwards
     * the matching callback, and dropping one can leave the map blank or its resources held.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with mMapView.onCreate(savedInstanceState) in onCreateView so the map can restore
        // its own state.
        mMapView.onSaveInstanceState(outState);
    }


    public void showMapDialog() {
        //如果無資料不可點選
        if(mapDataList.size() == 0){
            // With no records from a tap, the house-number button does nothing and shows no
            // message.
            return;
        }

        // Example: two returned records give mapKey of length 2, so the picker range is 0 to 1.
        mapKey = new String[mapDataList.size()];
        mapCode = new String[mapDataList.size()];
        for (int i = 0; i < mapDataList.size(); i++) {
            // Every record must carry custExtAddr and custNo; a missing key throws
            // NullPointerException here, outside any try.
            mapKey[i] = mapDataList.get(i).get("custExtAddr").toString();
            mapCode[i] = mapDataList.get(i).get("custNo").toString();
        }


        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_map_dialog);


        TextView ok_btn = dialog.findViewById(R.id.ok_btn);

        TextView title_textView = dialog.findViewById(R.id.title);
        title_textView.setText("選擇門牌號碼");
        EditText editText = dialog.findViewById(R.id.road_editText);
        // The shared dialog layout also has a road input; it is hidden so only the picker is used.
        editText.setVisibility(View.GONE);

        final NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        // Displayed values are set before the maximum so the range 0..length-1 maps one to one
        // onto mapKey entries.
        picker.setDisplayedValues(mapKey);
        picker.setMaxValue(mapKey.length - 1);
        picker.setMinValue(ZERO);
        picker.setValue(choosedMap);//設置預設值
        picker.setWrapSelectorWheel(true);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // keyboard does not open and values cannot be typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();

                int quesCode = ZERO;
                int keySize = mapKey.length;

                // mapKey has at least one entry here, because showMapDialog returned earlier on an
                // empty list.
                if(mapKey.length != 0){
                    choosedMap = picker.getValue();
                    addr4_textView.setText(mapKey[choosedMap]);
                    // The whole record is kept as the tag. toblackoutMap treats it as the current
                    // selection, and custByCoordinates clears it when a new tap arrives.
                    addr4_textView.setTag(mapDataList.get(choosedMap));

                    String customNo = mapDataList.get(choosedMap).get("custNo").toString();
                    // Loads outage notices for the chosen customer number; the result is rendered
                    // by doAddSingleView.
                    toGetInfo(customNo);

                }

            }
        });

        mapDialog = dialog;
        dialog.show();
    }

    /**
     * Shown by toCheckBill when multi-period arrears are found; the message names fullAddress.
     * Continue opens the confirm screen with params through toNextFragment. The call option dials
     * through InputValidator.dialPhone directly, and the top close icon only dismisses.
     */
    public void showNextFragmentDialog(final HashMap<String, Object> params, final String api, final String item, List<String> addrList, String fullAddress){
        //開啟dialog提示，其後，仍為「繼續報修」/「撥打客服」
        String content = "經查此地址：" + fullAddress + "有多期電費未繳，疑似欠費導致停電，為加速復電時間，建請先電洽客服確認";

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        StringBuffer msg = new StringBuffer();
        msg.append(content);

        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_blackout_error_dialog, null);
        alertDialog.getWindow().setContentView(view);
        TextView msg_textView = view.findViewById(R.id.msg_textView);
        msg_textView.setText(msg.toString());

        LinearLayout ok_btn = view.findViewById(R.id.ok_btn);
        LinearLayout close_btn = view.findViewById(R.id.close_btn);
        TextView close_textView = view.findViewById(R.id.close_textView);
        TextView ok_textView = view.findViewById(R.id.ok_textView);
        ok_textView.setText("繼續報修");
        close_textView.setText("撥打客服");
        // The second button, relabelled as the call option, is made visible for this dialog.
        close_btn.setVisibility(View.VISIBLE);
        ImageButton btn_close = view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Width is the value from CustUtil.getWitdth minus what dpToPx returns for 40, with height
        // wrapping the content.
        window.setLayout((CustUtil.getWitdth(getActivity()) - globalVariable.dpToPx(getActivity(), 40)), WindowManager.LayoutParams.WRAP_CONTENT);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // The fixed api and item strings are passed here, not the method arguments.
                toNextFragment(params, "applyCase/blackout/notifiy", "停電通報");
            }
        });



        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                InputValidator.dialPhone(getActivity(), "0000");

            }
        });

    }

    /**
     * Mutates the caller's customNoList by adding tempCustomNo when params has it. On code 1 it
     * collects the address of each entry whose rtnCode is "0" or "-1" and which has two or more
     * bills. Example: entry A with rtnCode 0 and 3 bills is added, and entry B with rtnCode 1 and
     * 5 bills is skipped. addrList then has size 1, so the warning dialog opens.
     */
    public void toCheckBill(final List<String> customNoList, final HashMap<String, Object> params, final String fullAddress){

        if(params.containsKey("tempCustomNo")){
            customNoList.add(params.get("tempCustomNo").toString());
        }


        progress_dialog.show();
        HashMap<String, Object> data = new HashMap<>();
        // Same identity fields as the params built in toblackoutMap.
        data.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        data.put("deviceId", globalVariable.getAndroidId());
        data.put("customNoList", customNoList);

        RequestTask httpUtils = new RequestTask();
        httpUtils.execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", getActivity()), data, getActivity().getApplicationContext(), new RequestTaskHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Map<String, Object> content) {
                try{
                    // A missing or non-Integer code throws and falls into the catch, which shows
                    // the generic error if the fragment is still attached.
                    if (((Integer) content.get("code")).intValue() == 1) {

                        ArrayList<String> addrList = new ArrayList<>();
                        // Compares the string form, so only values printing as "null" are skipped;
                        // an absent key makes toString throw and ends in the catch.
                        if (!content.get("data").toString().equals("null")){//是否有資料
                            ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) content.get("data");//取資料

                            for(Map<String, Object> detailMap: data){
                                // String.valueOf lets a numeric rtnCode such as 0 or -1 match too,
                                // and turns a Java null into "null", which matches neither.
                                String custNo = String.valueOf(detailMap.get("rtnCode"));
                                if(custNo.equals("0") || custNo.equals("-1")){

                                    ArrayList<Map<String, Object>> bills = (ArrayList<Map<String, Object>>) detailMap.get("bills");
                                    // A single bill does not trigger the warning; the threshold is
                                    // two entries in bills.
                                    if(bills.size() >= 2){
                                        addrList.add(detailMap.get("address").toString());
                                    }
                                }
                            }
                        }

                        if(addrList.size() > 0){//若有多期電費未繳則提示
                            showNextFragmentDialog(params, "applyCase/blackout/notifiy", "停電通報", addrList, fullAddress);
                        }else{//若無直接開頁
                            toNextFragment(params, "applyCase/blackout/notifiy", "停電通報");
                        }
                    }else{
                        String error = content.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), error);
                    }

                }catch(Exception e){
                    int quesCode = ZERO;

                    String errorStr = Log.getStackTraceString(e);

                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }

                // Runs after the success branch, the error dialog and the catch alike, so the
                // spinner never stays up after a result arrives.
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> content) {
                // A login timeout only removes the spinner; no dialog or navigation follows from
                // here.
                progress_dialog.dismiss();
            }
        });

    }

    /**
     * When CALL_PHONE is missing, this only requests it and does not dial in this call; the dial
     * happens here only when the permission is already granted.
     */
    private void check_permission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE);
        } else {
            InputValidator.dialPhone(getActivity(), "0000");
        }
    }

    private void declare() {
        // The application object must be a GlobalVariable, or this cast throws ClassCastException.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();


        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        LinearLayout root_layout = map_View.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        addr3_textView = map_View.findViewById(R.id.addr3_textView);
        addr4_textView = map_View.findViewById(R.id.addr4_textView);

        addr4_btn = map_View.findViewById(R.id.addr4_btn);
        addr4_btn.setOnClickListener(this);

        close_btn = map_View.findViewById(R.id.close_btn);//取消
        close_btn.setOnClickListener(this);

        send_btn = map_View.findViewById(R.id.send_btn);//送出
        send_btn.setOnClickListener(this);

        // Runs before webUrl_117 is reassigned, which is fine because the link reads the field
        // only when clicked.
        initInfoView();
        // The empty-string concatenation turns a null result into the text "null".
        webUrl_117 = "" + globalVariable.getWebLink(getActivity(), "117");

    }


    private void initInfoView() {
        //資訊廣播
        info_zone = map_View.findViewById(R.id.info_zone);
        single_zone = map_View.findViewById(R.id.single_zone);
        single_zone.findViewById(R.id.name_layout).setVisibility(View.GONE);

        note_textView = map_View.findViewById(R.id.note_textView);
        // Only characters 12 (inclusive) to 27 (exclusive), 15 characters, are made clickable
        // below; editing this text requires moving those offsets.
        SpannableString ss = new SpannableString("註：工作停電詳細資訊可於官網各區營業處工作停電公告查詢頁面查詢");
        ss.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                //跳相對應Web
                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(webUrl_117));
                // Reads webUrl_117 at click time, so it uses the value set in declare.
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super keeps the default link styling, such as the underline, and only the color
                // is replaced.
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        }, 12, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //設置可點擊連結
        note_textView.setMovementMethod(LinkMovementMethod.getInstance());
        note_textView.setText(ss);
    }



    /**
     * With no picked record it offers the call dialog instead of sending. Otherwise it builds
     * params with identity fields, a one-item customNoList, a one-item customAddrList and
     * notifyType "M". It also sets customDataList for toNextFragment, then hands off to
     * toCheckBill.
     */
    private void toblackoutMap() {

        if(addr4_textView.getTag() == null){
            call_Dialog();

        }else{

            // The tag is set only by the picker in showMapDialog and is cleared by each new tap,
            // so it is always a record from the current mapDataList.
            Map<String, Object> map = (Map<String, Object>) addr4_textView.getTag();

            HashMap<String, Object> data = new HashMap<>();
            data.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
            data.put("deviceId", globalVariable.getAndroidId());

            customDataList.clear();
            customDataList.add(map);

            ArrayList<String> customNoList = new ArrayList<>();
            customNoList.add(map.get("custNo").toString());
            data.put("customNoList", customNoList);

            customAddrList.clear();
            // Each record must contain an addressInfo map with fullAddress; a missing one throws
            // here, outside any try.
            Map<String, Object> addressInfo = (Map<String, Object>) map.get("addressInfo");
            HashMap<String, Object> detailMap = new HashMap<>();
            detailMap.put("customNo", map.get("custNo").toString());
            detailMap.put("customAddr", addressInfo.get("fullAddress").toString());
            customAddrList.add(detailMap);
            data.put("customAddrList", customAddrList);
            data.put("notifyType", "M");//通知型別

            // The same customNoList object is both inside data and passed separately, so an entry
            // toCheckBill adds appears in both.
            toCheckBill(customNoList, data, addressInfo.get("fullAddress").toString());

            data.toString();
        }
    }

    /**
     * With fine-location permission it turns on the my-location layer and button and fetches the
     * last location. Without it, it turns both off and shows a non-cancelable dialog whose button
     * requests the permission with REQUEST_GPS.
     */
    private void updateLocationUI() {
        if (mGoogleMap == null) {
            return;
        }
        try {
            // Only fine location is checked; coarse permission alone takes the else branch.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                getDeviceLocation();
            } else {
                mGoogleMap.setMyLocationEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                //Update the UI to reflect an error.

                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                alertDialog.setCancelable(false);
                alertDialog.show();

                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

                alertDialog.getWindow().setContentView(view);
                TextView msg_textView = view.findViewById(R.id.msg_textView);
                String content = "為便於點選地圖位置，建議您可開啟手機定位權限";
                msg_textView.setText(content);
                LinearLayout ok_btn = view.findViewById(R.id.ok_btn);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        ActivityCompat.requestPermissions(ApplyBlackoutMapFragment.this.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
                    }
                });
            }
        } catch (SecurityException e)  {
            e.getMessage();
        }
    }

    /**
     * On code 1 with data, mapDataList is replaced and the road part of the first record is shown,
     * with the house number left empty until the user picks one. If data prints as "null", nothing
     * changes, and the previous list and selection stay. Any other code shows the server message
     * in addr3_textView and clears the selection and the list.
     */
    public void custByCoordinates(String lat, String lng){

        progress_dialog.show();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("lat", lat);
        data.put("lng", lng);

        RequestTask httpUtils = new RequestTask();
        httpUtils.execute("POST", "applyCase/blackout/custByCoordinates", globalVariable.getStringPreference("access_token", getActivity()), data, getActivity().getApplicationContext(), new RequestTaskHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Map<String, Object> content) {
                try{
                    //後端處理防禦
                    if (((Integer) content.get("code")).intValue() == 1) {
                        //若有資料
                        if (!content.get("data").toString().equals("null")){
                            // The field now points at the response list object; the previous list
                            // is dropped.
                            mapDataList = (ArrayList<Map<String, Object>>) content.get("data");//取資料

                            //若有一筆以上才需要顯示下拉式
                            if(mapDataList.size() > ZERO){
                                //取第一筆資料顯示在地址
                                Map<String, Object> map = mapDataList.get(ZERO);
                                Map<String, Object> addressInfo = (Map<String, Object>) map.get("addressInfo");

                                // City, town and road names are joined with no separator, and the
                                // house number is picked separately through the dialog.
                                String addr3 = addressInfo.get("cityName").toString() + addressInfo.get("townName").toString() + addressInfo.get("roadName").toString();

                                addr3_textView.setText(addr3);
                                addr4_textView.setText("");
                                // Clearing the tag forces a new pick before send, so a record from
                                // an earlier tap cannot be sent with the new road.
                                addr4_textView.setTag(null);
                            }

                        }

                    }else{

                        String error = content.get("message").toString();
                        addr3_textView.setText(error);

                        //清空下拉式
                        addr4_textView.setText("");
                        addr4_textView.setTag(null);

                        //清空list
                        mapDataList.clear();
                    }

                }catch(Exception e){
                    int quesCode = ZERO;

                    String errorStr = Log.getStackTraceString(e);

                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }

                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> content) {
                progress_dialog.dismiss();
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addr4_btn://點選門牌
                showMapDialog();
                break;

            case R.id.close_btn:// 取消按鈕
                ImageView toolbar_back_btn = (ImageView) getActivity().findViewById(R.id.back_btn);
                toolbar_back_btn.performClick();
                break;

            case R.id.send_btn:// 送出
                toblackoutMap();
                break;

            default:
                break;
        }

    }

    /**
     * Posts only the customer number list, without phone or device fields. A code other than 1 is
     * ignored silently, leaving the earlier notices on screen.
     */
    public void toGetInfo(String customNo){

        //取得電號
        ArrayList<String> customNoList = new ArrayList<>();
        customNoList.add(customNo);

        progress_dialog.show();
        HashMap<String, Object> data = new HashMap<>();
        data.put("customNoList", customNoList);

        RequestTask httpUtils = new RequestTask();
        httpUtils.execute("POST", "applyCase/blackout/info", globalVariable.getStringPreference("access_token", getActivity()), data, getActivity().getApplicationContext(), new RequestTaskHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Map<String, Object> content) {
                try{
                    //後端處理防禦
                    if (((Integer) content.get("code")).intValue() == 1) {
                        //若有資料
                        if (!content.get("data").toString().equals("null")){
                            ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) content.get("data");//取資料

                            //新增顯示頁面
                            doAddSingleView(data);
                        }

                    }

                }catch(Exception e){
                    int quesCode = ZERO;

                    String errorStr = Log.getStackTraceString(e);

                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
	            progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> content) {
                progress_dialog.dismiss();
            }
        });

    }




    /**
     * Keys are numbered from 1, and the suffix is appended after the base name. Example: one
     * record gives title1/value1, title21/value21 and title31/value31, and confirmCount ends at 2,
     * one past the last index. putSerializable needs every nested value to be serializable; the
     * params built in toblackoutMap are HashMap and ArrayList of strings.
     */
    public void toNextFragment(final HashMap<String, Object> params, final String api, final String item) {
        //到下一頁
        Bundle bundle = new Bundle();
        bundle.putString("type", "map");
        bundle.putSerializable("params", params);
        bundle.putString("apiName", api);
        bundle.putString("itemName", item);
        int confirmCount = 1;
        for(Map<String, Object> map : customDataList){
            Map<String, Object> addressInfo = (Map<String, Object>) map.get("addressInfo");
            bundle.putString("title" + confirmCount, "申請項目");
            bundle.putString("value" + confirmCount, "停電報修");
            bundle.putString("title2" + confirmCount, "電號");
            bundle.putString("value2" + confirmCount, map.get("custNo").toString());
            bundle.putString("title3" + confirmCount, "用電地址");
            bundle.putString("value3" + confirmCount, addressInfo.get("fullAddress").toString());
            confirmCount +=1;
        }
        bundle.putInt("confirmCount", confirmCount);

        Intent intent = new Intent();
        intent.setClass(getActivity(), ApplyBlackoutConfirmActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Empty data hides both zones. Otherwise it renders one row per notice for the first entry's
     * customer number. When there are none, it falls back to that entry's omsInfo, shown as a
     * single row whose titles depend on whether its type is "E". When omsInfo.result is false, it
     * returns with both zones hidden.
     */
    private void doAddSingleView(ArrayList<Map<String, Object>> data) {
        //若無工作停電及無電資訊則不顯示本區
        if(data.size() == ZERO){
            single_zone.setVisibility(View.GONE);
            info_zone.setVisibility(View.GONE);
        }else{
            LinearLayout info_layout = (LinearLayout) single_zone.findViewById(R.id.info_layout);
            // Rows from the previous pick are removed first, so notices do not pile up across
            // picks.
            info_layout.removeAllViews();

            ArrayList<Map<String,Object>> infoList = new ArrayList<>();
            String customNo = data.get(0).get("customNo").toString();//用來比對前往的電號始行顯示多個停電資訊
            for(int i = 0; i < data.size(); i++){//篩選
                Map<String,Object> map = data.get(i);
                if(map.get("customNo").toString().equals(customNo)){
                    // Entries whose infoList is the empty string are skipped, and the last
                    // matching entry wins. Example: [A with 2 items, A with ""] keeps the 2 items,
                    // while [A with 2, A with 3] keeps the 3.
                    if(!map.get("infoList").equals("")) {
                        infoList = (ArrayList<Map<String, Object>>) map.get("infoList");
                    }
                }
            }


            for(int i = 0;i < infoList.size();i++){
                Map<String, Object> map2 = (Map<String, Object>) infoList.get(i);
                Objects.toString(map2);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflated with no parent, so the item root's own layout params are not applied
                // when it is added.
                View convertView = inflater.inflate(R.layout.layout_apply_blackout_info_item, null);


                TextView content1_textView = convertView.findViewById(R.id.content1_textView);//編號
                TextView content11_textView = convertView.findViewById(R.id.content11_textView);//內容詳細
                TextView content2_textView = convertView.findViewById(R.id.content2_textView);//時間

                //顯示時間
                String date = map2.get("startDatetimeText").toString() + "\n" + map2.get("endDatetimeText").toString();

                content1_textView.setText(map2.get("workId").toString());
                content11_textView.setText(map2.get("workDesc").toString());
                content2_textView.setText(date);

                info_layout.addView(convertView);
            }


            final ImageView info_index_image2;
            View.OnClickListener arrow_btn;
            //若工作停電資訊為空時則顯示無電資訊
            if(infoList.size() == 0){
                single_zone.setVisibility(View.GONE);
                info_zone.setVisibility(View.GONE);

                Map<String, Object> map = data.get(0);
                // omsInfo must be a HashMap with a Boolean result; a missing value throws during
                // the cast or the unboxing, and the caller's catch shows the generic error.
                HashMap<String, Object> omsInfo = (HashMap<String, Object>) map.get("omsInfo");
                //若傳回結果失敗，則不顯示本資訊
                boolean result = (boolean) omsInfo.get("result");
                if(!result){
                    // Returning here leaves both zones hidden, as set just above, and keeps
                    // whatever arrow listener an earlier call installed.
                    return;
                }

                String type = omsInfo.get("type").toString();//E:無電訊息

                single_zone.setVisibility(View.VISIBLE);
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);

                LinearLayout content11_zone = convertView.findViewById(R.id.content11_zone);//內容詳細
                content11_zone.setVisibility(View.GONE);

                //時間標題、內容
                TextView title1_textView = convertView.findViewById(R.id.title1_textView);
                TextView title2_textView = convertView.findViewById(R.id.title2_textView);
                TextView content1_textView = convertView.findViewById(R.id.content1_textView);
                TextView content2_textView = convertView.findViewById(R.id.content2_textView);

                //設定標題
                TextView info_textView = single_zone.findViewById(R.id.info_textView); //一般資訊
                info_textView.setText(omsInfo.get("typeName").toString());

                if(type.equals("E")){//E:無電訊息
                    title1_textView.setText("接獲通報時間");
                    title2_textView.setText("處理情形");

                    content1_textView.setText(omsInfo.get("startDatetime").toString());
                    content2_textView.setText(omsInfo.get("statusName").toString());

                }else{
                    title1_textView.setText("開始時間");
                    title2_textView.setText("結束時間");

                    content1_textView.setText(omsInfo.get("startDatetime").toString());
                    content2_textView.setText(omsInfo.get("endDatetime").toString());
                }

                info_layout.addView(convertView);


                info_zone.setVisibility(View.VISIBLE);
                single_zone.setVisibility(View.VISIBLE);
                info_layout.setVisibility(View.VISIBLE);//若無筆數不用領開就顯示資料
                // The note link is hidden only in this omsInfo branch; the notice-list branch
                // leaves its visibility as it was.
                note_textView.setVisibility(View.GONE);

                info_index_image2 = single_zone.findViewById(R.id.info_index_image2);
                // Always the up arrow here, since info_layout was made visible just above.
                info_index_image2.setImageResource(info_layout.getVisibility()==View.VISIBLE?R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                info_index_image2.setVisibility(View.INVISIBLE);//預設狀態隱藏箭頭

                arrow_btn = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        info_layout.setVisibility(info_layout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                        info_index_image2.setImageResource(info_layout.getVisibility()==View.VISIBLE?R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                    }
                };
            }else{
                info_zone.setVisibility(View.VISIBLE);
                single_zone.setVisibility(View.VISIBLE);
                info_layout.setVisibility(View.VISIBLE);//若無筆數不用領開就顯示資料
                info_index_image2 = single_zone.findViewById(R.id.info_index_image2);
                info_index_image2.setImageResource(info_layout.getVisibility()==View.VISIBLE?R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                info_index_image2.setVisibility(View.INVISIBLE);//預設狀態隱藏箭頭

                arrow_btn = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        info_layout.setVisibility(info_layout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                        info_index_image2.setImageResource(info_layout.getVisibility()==View.VISIBLE?R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                    }
                };
            }
            // Both branches assign the final info_index_image2 and arrow_btn, so this line
            // compiles. Each call replaces the previous listener with one that toggles info_layout
            // and swaps the arrow to match.
            info_index_image2.setOnClickListener(arrow_btn);
        }


    }
}
