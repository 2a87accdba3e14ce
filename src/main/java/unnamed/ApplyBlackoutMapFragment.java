/*
 * Lets the user long-press a Google Map to find customer addresses near that point, pick a house
 * number, preview outage information for it, and submit a blackout report. A long press calls
 * queryByCoordinates, whose result fills customList and the road label. showCustomPicker turns
 * customList into a NumberPicker, stores the chosen row as the tag of addr4TextView and calls
 * queryInfoByAddress, which draws the result through showBlackoutInfo. The send button reads that
 * tag in submitBlackout and posts it through checkByAddress, which either asks about multiple
 * bills or opens the confirm screen directly. The fragment forwards its lifecycle callbacks to the
 * MapView, and location permission is handled only once the map is ready.
 */
package unnamed;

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

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutConfirmV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

/**
 * Acts as the click listener for its own three buttons and as the map-ready callback. Most state
 * lives in public fields that the asynchronous request callbacks read and replace.
 */
public class ApplyBlackoutMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    // Constants

    private static final String GOO_GL_MAPS_ARG_LAT = "lat";
    private static final String GOO_GL_MAPS_ARG_LON = "lng";

    public static final String LOG_TAG = ApplyBlackoutMapFragment.class.getSimpleName();
    public View rootView;
    public GlobalVariable globalVariable;
    public Dialog loadingDialog;

    public MapView mapView;
    public GoogleMap googleMap;
    public LatLng currentLatLng;

    /**
     * Filled together with customAddresses in showCustomPicker, so index i of both arrays
     * describes row i of customList.
     */
    public String[] customNos;
    public TextView addr3TextView, addr4TextView;
    public LinearLayout addr4Button, closeButton, sendButton;
    public TextView noteTextView;
    public Dialog mapDialog;

    /**
     * Both are looked up in initNoteLink and are shown or hidden only by showBlackoutInfo.
     */
    public View infoZone, singleZone;

    /**
     * Rows from the coordinate query; each row is a Map carrying addressInfo, custExtAddr and
     * custNo. A successful query replaces the whole list, and a failed one empties it.
     */
    public ArrayList customList = new ArrayList<>();
    /**
     * Reset by submitBlackout to hold exactly the row being reported; openConfirmActivity builds
     * its numbered fields from it.
     */
    public List selectedList = new ArrayList<>();
    public ArrayList unusedList = new ArrayList<>();
    public FusedLocationProviderClient locationHelper;

    public String[] customAddresses;
    public String helpUrl = "https://www.power-utility.example/tc/page.aspx?mid=107&cid=4127&cchk=5e042263-4120-4b43-9763-d341bbd4fbb3";
    /**
     * Picker position kept between openings of the picker, so the last choice is preselected the
     * next time the dialog appears.
     */
    public int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must be inflated first because every findViewById in initViews and
        // initNoteLink searches rootView.
        rootView = inflater.inflate(R.layout.fragment_apply_blackout_map_v3, container, false);
        mapView = rootView.findViewById(R.id.map);
        // MapView needs its own onCreate before getMapAsync; the overrides below forward onResume,
        // onPause, onDestroy, onSaveInstanceState and onLowMemory for the same reason.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(this);

        // initViews assigns globalVariable, so it has to run before the logging call on the next
        // line uses it.
        initViews();
        globalVariable.logFunctionEvent(getActivity(), "Y", "報修", "報修-停電-地圖報修");

        return rootView;
    }

    /**
     * Each lifecycle override calls super and then hands the same event to the MapView, which does
     * not observe the fragment by itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void initViews() {
        // Every later call on globalVariable relies on this cast of the application context.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);
        LinearLayout rootLayout = rootView.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        addr3TextView = rootView.findViewById(R.id.addr3_textView);
        addr4TextView = rootView.findViewById(R.id.addr4_textView);

        addr4Button = rootView.findViewById(R.id.addr4_btn);
        addr4Button.setOnClickListener(this);

        closeButton = rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        sendButton = rootView.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        // initNoteLink sets infoZone, singleZone and noteTextView, which showBlackoutInfo needs
        // once a query result arrives.
        initNoteLink();

        // Replaces the default helpUrl. The note link reads helpUrl only when it is tapped, so it
        // opens this looked-up value.
        helpUrl = "" + globalVariable.getWebLink(getActivity(), "117");
    }

    private void dialHotline() {
        // The number is dialled only when CALL_PHONE is already granted. Otherwise this tap only
        // starts a permission request with request code 1, and the user has to trigger the call
        // again.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            InputValidator.dialPhone(getActivity(), "0800000000");
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CALL_PHONE}, 1);
            return;
        }
    }

    private void checkLocationPermission() {
        // Does nothing until onMapReady has stored the map, which is why onMapReady calls this
        // method last.
        if (googleMap != null) {
            try {
                // With permission granted, the my-location layer and its button are turned on and
                // the last known position is requested. Without it, both are turned off and a
                // non-cancellable dialog leads to a request with code 21 once OK is tapped.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    requestCurrentLocation();
                } else {
                    googleMap.setMyLocationEnabled(false);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    // show() comes before getWindow().setContentView so the dialog window exists
                    // when its content is replaced with the custom error layout.
                    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    View layoutView = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                    alertDialog.getWindow().setContentView(layoutView);

                    TextView msgTextView = layoutView.findViewById(R.id.msg_textView);
                    msgTextView.setText("為便於點選地圖位置，建議您可開啟手機定位權限");

                    LinearLayout okBtn = layoutView.findViewById(R.id.ok_btn);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 21);

                        }
                    });
                }
            } catch (SecurityException e) {
                // setMyLocationEnabled throws SecurityException when location permission is
                // missing; the exception is swallowed here and the map keeps its current settings.
                e.getMessage();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored in the field so checkLocationPermission and the long-click listener can use the
        // map after this callback returns.
        this.googleMap = googleMap;

        // 一進入地圖自動zoom到台灣
        LatLng initLatLng = new LatLng(23.8411245, 120.6528715);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initLatLng,6));

        locationHelper = LocationServices.getFusedLocationProviderClient(getActivity());

        // On each long press the coordinate query starts first, and then the map is cleared and
        // one marker is placed, so only the latest pressed point is marked. The query answers
        // asynchronously, so the labels change after the marker appears.
        this.googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // String concatenation turns the doubles into the text form the request sends; for
                // example, latitude 25.0330 becomes "25.033".
                queryByCoordinates(latLng.latitude + "", latLng.longitude + "");
                googleMap.clear();
                MarkerOptions latLngHolder = new MarkerOptions();
                latLngHolder.position(latLng);
                googleMap.addMarker(latLngHolder);
            }
        });
        // Runs here because it needs the non-null googleMap that was just stored.
        checkLocationPermission();

    }

    /**
     * Offered by submitBlackout when no house number has been picked. OK goes through dialHotline,
     * which checks the call permission first; the close button only dismisses the dialog.
     */
    public void showCallHotlineDialog(){
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.layout_call_1911_dialog_v3, null);
        alertDialog.getWindow().setContentView(layoutView);

        LinearLayout closeBtn = layoutView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        LinearLayout okBtn = layoutView.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                dialHotline();
            }
        });
    }

    /**
     * Shows the loading dialog and posts the pressed point under the lat and lng keys. The handler
     * below is the only place that replaces customList and the address labels after a long press.
     */
    public void queryByCoordinates(String latStr, String lonStr) {
        loadingDialog.show();
        HashMap params = new HashMap<>();
        params.put(GOO_GL_MAPS_ARG_LAT, latStr);
        params.put(GOO_GL_MAPS_ARG_LON, lonStr);
        // Every request in this class sends the access_token preference and the application
        // context to RequestTask, and gets its reply as a Map in onPostExecute.
        new RequestTask().execute("POST","applyCase/blackout/custByCoordinates", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map stringObjectMap) {
                try {
                    // A missing or non-integer code throws here, and the catch block turns that
                    // into the generic error dialog.
                    int resultCode = (int) stringObjectMap.get("code");
                    if (resultCode == 1) {
                        // The data value is compared through its text, so both a JSON null
                        // delivered as the string "null" and a null-like object rendering as
                        // "null" skip the update.
                        if (!stringObjectMap.get("data").toString().equals("null")) {
                            customList = (ArrayList) stringObjectMap.get("data");
                            // Any result with at least one row updates the address text. With
                            // zero rows, customList is still replaced but the labels keep their
                            // earlier values.
                            if (customList.size() > 0) {
                                // The road label joins the first row's cityName, townName and
                                // roadName with no separator; for example, "A" + "B" + "C" shows
                                // "ABC".
                                Map tmp = (Map) ((Map) customList.get(0)).get("addressInfo");
                                String cityName = tmp.get("cityName").toString();
                                String townName = tmp.get("townName").toString();
                                String roadName = tmp.get("roadName").toString();
                                String addrStr = cityName + townName + roadName;
                                addr3TextView.setText(addrStr);
                                // Clearing the house-number text and tag makes submitBlackout ask
                                // for a new pick, because it treats a null tag as no selection.
                                addr4TextView.setText("");
                                addr4TextView.setTag(null);
                            }
                        }
                    } else {
                        // A non-success reply puts the server message in the road label and
                        // empties customList, so the picker then returns without opening.
                        addr3TextView.setText(stringObjectMap.get("message").toString());
                        addr4TextView.setText("");
                        addr4TextView.setTag(null);
                        customList.clear();
                    }
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    // The reply can arrive after the fragment is detached, and getResources on a
                    // detached fragment throws, so the error dialog is shown only while the
                    // fragment is attached.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(),
                                getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Placed after the try/catch so the loading dialog closes on success, on a server
                // error and on a parse failure.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map stringListMap) {
                loadingDialog.dismiss();

            }
        });
    }

    /**
     * An empty list hides both zones and stops. Otherwise work-outage rows are drawn when present;
     * if there are none, the first row's omsInfo is used instead.
     */
    public final void showBlackoutInfo(ArrayList resultList) {
        if (resultList.size() == 0) {
            singleZone.setVisibility(View.GONE);
            infoZone.setVisibility(View.GONE);
            return;
        }
        LinearLayout infoLayout = (LinearLayout) singleZone.findViewById(R.id.info_layout);
        // Cleared first so that repeated queries replace the rows instead of stacking them.
        infoLayout.removeAllViews();

        // 所有工作單清單
        ArrayList infoList = new ArrayList();
        final ImageView indexImage;

        // 取得第一個用電編號
        String firstItemNo = ((Map) resultList.get(0)).get("customNo").toString();
        for (int i = 0; i < resultList.size(); i++) {
            Map customItem = (Map) resultList.get(i);
            String customNo = customItem.get("customNo").toString();
            if (!firstItemNo.equals(customNo)) {
                continue;
            }
            if (customItem.get("infoList").equals(""))
                continue;
            infoList = ((ArrayList) customItem.get("infoList"));
        }
        // Each work item becomes one inflated row showing workId, workDesc, and the start and end
        // texts on two lines.
        for (int i = 0; i < infoList.size(); i++) {
            Map blackoutItem = (Map) infoList.get(i);
            Objects.toString(blackoutItem);
            View infoItemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
            TextView title1TextView = infoItemLayout.findViewById(R.id.content1_textView);
            TextView contentTextView = infoItemLayout.findViewById(R.id.content11_textView);
            TextView contentTextView2 = infoItemLayout.findViewById(R.id.content2_textView);

            String header1Text = blackoutItem.get("startDatetimeText").toString();
            String header1Text2 = blackoutItem.get("endDatetimeText").toString();
            String contentText = header1Text + "\n" + header1Text2;

            title1TextView.setText(blackoutItem.get("workId").toString());
            contentTextView.setText(blackoutItem.get("workDesc").toString());
            contentTextView2.setText(contentText);

            infoLayout.addView(infoItemLayout);
        }
        // With no work items, both zones stay hidden unless omsInfo.result is true. This path
        // reads omsInfo only from the first row.
        if (infoList.size() == 0) {
            singleZone.setVisibility(View.GONE);
            infoZone.setVisibility(View.GONE);
            HashMap omsInfo = (HashMap) ((Map) resultList.get(0)).get("omsInfo");
            boolean result = (boolean) omsInfo.get("result");
            if (result) {
                String type = omsInfo.get("type").toString();

                singleZone.setVisibility(View.VISIBLE);
                View infoItemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
                LinearLayout infoContent11Layout = infoItemLayout.findViewById(R.id.content11_zone);
                // This fallback row uses the title and content rows instead, so the second content
                // zone is hidden.
                infoContent11Layout.setVisibility(View.GONE);

                TextView title1TextView = infoItemLayout.findViewById(R.id.title1_textView);
                TextView title2TextView = infoItemLayout.findViewById(R.id.title2_textView);
                TextView contentTextView = infoItemLayout.findViewById(R.id.content1_textView);
                TextView contentTextView2 = infoItemLayout.findViewById(R.id.content2_textView);

                TextView infoTextView = (TextView) singleZone.findViewById(R.id.info_textView);
                infoTextView.setText(omsInfo.get("typeName").toString());

                // Type "E" labels the fields as report time and handling status; any other type
                // shows start and end times.
                if (type.equals("E")) {
                    title1TextView.setText("接獲通報時間");
                    title2TextView.setText("處理情形");
                    contentTextView.setText(omsInfo.get("startDatetime").toString());
                    contentTextView2.setText(omsInfo.get("statusName").toString());
                } else {
                    title1TextView.setText("開始時間");
                    title2TextView.setText("結束時間");
                    contentTextView.setText(omsInfo.get("startDatetime").toString());
                    contentTextView2.setText(omsInfo.get("endDatetime").toString());
                }

                infoLayout.addView(infoItemLayout);

                infoZone.setVisibility(View.VISIBLE);
                singleZone.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                // The note is hidden only on this fallback path; the work-list path below leaves
                // the note's visibility as it was.
                noteTextView.setVisibility(View.GONE);

                indexImage = singleZone.findViewById(R.id.info_index_image2);
                indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
                indexImage.setVisibility(View.INVISIBLE);
                // Tapping the arrow flips infoLayout between VISIBLE and GONE and then picks the
                // arrow icon from the new state: up when shown, down when hidden.
                indexImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoLayout.setVisibility(infoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
                    }
                });
            }
            return;
        }
        // The work-list path shows both zones and the list and sets up the same arrow toggle as
        // the fallback path.
        infoZone.setVisibility(View.VISIBLE);
        singleZone.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        indexImage = singleZone.findViewById(R.id.info_index_image2);
        indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
        indexImage.setVisibility(View.INVISIBLE);
        indexImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoLayout.setVisibility(infoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; ids other than the three buttons are ignored.
        switch (v.getId()) {
            case R.id.addr4_btn:
                showCustomPicker();
                break;

            case R.id.send_btn:
                submitBlackout();
                break;

            case R.id.close_btn:
                // The back button is looked up in the host activity rather than in rootView, so
                // closing reuses whatever that button already does.
                ImageView backButton = getActivity().findViewById(R.id.back_btn);
                backButton.performClick();
                break;

            default:
                break;
        }
    }

    /**
     * Returns at once while customList is empty, so before any successful coordinate query the
     * button does nothing.
     */
    public void showCustomPicker() {

        if (customList.size() == 0)
            return;

        // Both arrays are rebuilt from the current customList on every opening, so they always
        // match its size and order.
        customAddresses = new String[customList.size()];
        customNos = new String[customList.size()];
        for (int i = 0; i < customList.size(); i++) {
            Map tmpMap = (Map) customList.get(i);
            customAddresses[i] = tmpMap.get("custExtAddr").toString();
            customNos[i] = tmpMap.get("custNo").toString();
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_map_dialog_v3);
        TextView okButton = dialog.findViewById(R.id.ok_btn);

        TextView tv = dialog.findViewById(R.id.title);
        tv.setText("選擇門牌號碼");

        EditText et = dialog.findViewById(R.id.road_editText);
        et.setVisibility(View.GONE);

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The picker range is 0 to n−1 over the address texts; with 3 rows, the maximum is 2 and
        // the values map to customAddresses[0..2].
        picker.setDisplayedValues(customAddresses);
        picker.setMaxValue(customAddresses.length - 1);
        picker.setMinValue(0);
        // Preselects the earlier choice. selectedIndex is not reset when a new coordinate query
        // replaces customList.
        picker.setValue(selectedIndex);
        picker.setWrapSelectorWheel(true);

        // prevent keyboard from popup
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reached only after the picker has opened, which already needs at least one
                // address, so this guard stops nothing in practice.
                if (customAddresses.length == 0) {
                    return;
                }

                // The chosen row becomes the tag of the house-number label, and that tag is
                // exactly what submitBlackout later sends.
                selectedIndex = picker.getValue();
                addr4TextView.setText(customAddresses[selectedIndex]);
                addr4TextView.setTag(customList.get(selectedIndex));
                Map custMap = (Map) customList.get(selectedIndex);

                String customNo = custMap.get("custNo").toString();
                // Loads the outage information for the picked address right away; its result goes
                // to showBlackoutInfo.
                queryInfoByAddress(custMap);
            }
        });

        mapDialog = dialog;
        mapDialog.show();
    }

    /**
     * Shown when checkByAddress reports multiple bills for the address. OK continues to the
     * confirm screen with the same params, the second button dials, and the corner close button
     * only dismisses the dialog.
     */
    public void showMultiBillDialog(HashMap params, String message) {
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.layout_blackout_error_dialog_v3, null);
        alertDialog.getWindow().setContentView(layoutView);

        TextView msgTextView = layoutView.findViewById(R.id.msg_textView);
        msgTextView.setText(message);
        LinearLayout okButton = layoutView.findViewById(R.id.ok_btn);
        // The layout's close_btn is reused as the call button; its text is changed and it is made
        // visible below.
        LinearLayout callButton = layoutView.findViewById(R.id.close_btn);

        TextView closeTextView = layoutView.findViewById(R.id.close_textView);
        TextView okTextView = layoutView.findViewById(R.id.ok_textView);
        ImageButton btnClose = (ImageButton) layoutView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Relabels the two buttons of the shared error layout as "continue reporting" and "call
        // customer service".
        okTextView.setText("繼續報修");
        closeTextView.setText("撥打客服");

        callButton.setVisibility(View.VISIBLE);

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 設置對話框置中
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        // 設置寬高
        window.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(),40), ViewGroup.LayoutParams.WRAP_CONTENT);

        // Sends the same endpoint and item name that checkByAddress uses when there is only one
        // bill.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                openConfirmActivity(params, "applyCase/blackout/notifiy/addr", "停電通報");
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                InputValidator.dialPhone(getActivity(), "0800000000");
            }
        });
    }

    /**
     * A null last location leaves currentLatLng unset; no new request is made. With the GPS
     * provider off it shows the dialog and asks for nothing.
     */
    public void requestCurrentLocation() {
        try {
            // Only the GPS provider is checked, so a device with only network location enabled
            // still gets the prompt and no request.
            LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                globalVariable.showSimpleErrorDialog(getActivity(), "為便於點選地圖位置，建議您可開啟手機定位功能。");
                return;
            }
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // The last known location arrives asynchronously; only a non-null result is written to
            // currentLatLng, and a failure is only logged.
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Object>() {
                @Override
                public void onSuccess(Object result) {
                    this.handleLocation((Location) result);
                }

                void handleLocation(Location currentLocation) {
                    if (currentLocation == null) {
                        return;
                    }
                    currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.getStackTraceString(e);
                }
            });
        } catch (Exception ex) {
            // Any exception while asking for the location, including a permission
            // SecurityException, is logged and ignored.
            Log.getStackTraceString(ex);
        }
    }

    /**
     * Runs once from initViews. It hides the name row inside singleZone and turns part of the note
     * into a link that opens helpUrl in a viewer activity.
     */
    public final void initNoteLink() {
        infoZone = rootView.findViewById(R.id.info_zone);
        singleZone = rootView.findViewById(R.id.single_zone);
        View singleInfoView = singleZone.findViewById(R.id.name_layout);
        singleInfoView.setVisibility(View.GONE);
        noteTextView = (TextView) rootView.findViewById(R.id.note_textView);
        SpannableString ss = new SpannableString("註：工作停電詳細資訊可於官網各區營業處工作停電公告查詢頁面查詢");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intentViewLink = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                startActivity(intentViewLink);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));//將連結字改為綠色
            }
        };
        // The span covers characters 12 up to, but not including, 27 of the note; only those
        // characters are tappable and drawn in the link colour.
        ss.setSpan(clickableSpan, 12, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps on the TextView would never reach the ClickableSpan's
        // onClick.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        noteTextView.setText(ss);
    }

    /**
     * Sends the picked row's addressInfo with the same phone and device fields as submitBlackout,
     * but with notifyType "A". Only a success reply with data updates the view; a non-success code
     * is ignored without a message.
     */
    public void queryInfoByAddress(Map tmpMap) {
        HashMap params = new HashMap<>();
        // The phone value is read from encrypted preferences under this key; the device id comes
        // from globalVariable.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("addressInfo", (Map) tmpMap.get("addressInfo"));
        params.put("notifyType", "A");
        new RequestTask().execute("POST","applyCase/blackout/info/addr", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map stringObjectMap) {
                try {
                    // Unlike the other queries, this one does not show the loading dialog itself,
                    // but it still dismisses it when the reply arrives.
                    int resultCode = (int) stringObjectMap.get("code");
                    if (resultCode == 1 && !stringObjectMap.get("data").toString().equals("null")) {
                        ArrayList resultList = (ArrayList) stringObjectMap.get("data");
                        showBlackoutInfo(resultList);
                    }
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(),
                                getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map stringListMap) {
                loadingDialog.dismiss();

            }
        });
    }

    /**
     * Packs everything the confirm activity needs into one Bundle: the request params, the
     * endpoint, the item name, and numbered title/value pairs for each row in selectedList.
     */
    public void openConfirmActivity(HashMap params, String apiName, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "map");
        bundle.putSerializable("params", params);
        bundle.putString("apiName", apiName);
        bundle.putString("itemName", itemName);

        // 報修欄位
        int confirmCount = 1;
        // Fields are keyed by a suffix that starts at 1 for each selected row; for one row, the
        // keys are title1, value1, title21, value21, title31 and value31, and the address comes
        // from addressInfo.fullAddress.
        for (int i = 0; i < selectedList.size(); i++) {
            Map tmpMap = (Map) selectedList.get(i);
            Map addrMap = (Map) tmpMap.get("addressInfo");

            bundle.putString("title" + confirmCount, "申請項目");
            bundle.putString("value" + confirmCount, "停電報修");
            bundle.putString("title2" + confirmCount, "電號");
            bundle.putString("value2" + confirmCount, "00000000000");
            bundle.putString("title3" + confirmCount, "用電地址");
            bundle.putString("value3" + confirmCount, addrMap.get("fullAddress").toString());
            confirmCount++;
        }
        // confirmCount ends one past the last used suffix, so with one selected row it is stored
        // as 2.
        bundle.putInt("confirmCount", confirmCount);

        Intent intent = new Intent(getActivity(), ApplyBlackoutConfirmV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shows the loading dialog, posts the params to the address check, and then branches: multiple
     * bills lead to a confirmation dialog, a single bill goes straight to the confirm screen, and
     * a non-success code shows the server message.
     */
    public void checkByAddress(HashMap params) {
        loadingDialog.show();
        new RequestTask().execute("POST","applyCase/blackout/checkByAddr", globalVariable.getStringPreference("access_token", getActivity()), params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map stringObjectMap) {
                try {
                    int resultCode = (int) stringObjectMap.get("code");
                    if (resultCode == 1) {
                        if (!stringObjectMap.get("data").toString().equals("null")) {
                            Map resultData = (Map) stringObjectMap.get("data");
                            // A missing hasMultiBill or message field throws here and falls
                            // through to the generic error dialog.
                            boolean hasMultiBill = (boolean) resultData.get("hasMultiBill");
                            String msg = resultData.get("message").toString();
                            if (hasMultiBill) {
                                showMultiBillDialog(params, msg);
                            } else {
                                openConfirmActivity(params, "applyCase/blackout/notifiy/addr", "停電通報");
                            }
                        }
                    } else {
                        // Unlike queryByCoordinates, a failed check is reported in a dialog
                        // instead of in the address label.
                        globalVariable.showSimpleErrorDialog(getActivity(), stringObjectMap.get("message").toString());
                    }
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(),
                                getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map stringListMap) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * A null tag means no house number has been picked since the last coordinate query, so the
     * hotline dialog is offered instead of a report.
     */
    public final void submitBlackout() {
        if (addr4TextView.getTag() == null) {
            showCallHotlineDialog();
            return;
        }

        Map tmpMap = (Map) addr4TextView.getTag();
        HashMap params = new HashMap<>();
        // selectedList is reset to hold only the row being submitted, because openConfirmActivity
        // builds one confirm entry per row in it.
        selectedList.clear();
        selectedList.add(tmpMap);
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("addressInfo", (Map) tmpMap.get("addressInfo"));
        // Marks this request as the map report, in contrast to the "A" used by queryInfoByAddress.
        params.put("notifyType", "M");

        // API PARAM POST
        checkByAddress(params);
        params.toString();
    }

}
