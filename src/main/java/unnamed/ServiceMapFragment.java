/*
 * Shows service locations fetched from the server both as markers on a Google map and as an
 * expandable list, with a details panel, route, call and link actions, and a search by name,
 * address and a city picked from a dialog. onCreateView starts the map asynchronously and checks
 * the location permission. initViews runs either directly or from the permission result; it binds
 * the views, builds the list adapter over allPlaces and starts the location and city requests.
 * allPlaces is the shown, filtered and distance-sorted list, while originalPlaces keeps every
 * fetched place, and each filter refills allPlaces from it. Markers may be added by onMapReady or
 * by the server callback, whichever finishes last, and sortPlacesByDistance reorders only once a
 * device location is known.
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
import android.text.Editable;
import android.text.TextWatcher;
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

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import androidx.core.content.ContextCompat;

/**
 * The fragment registers itself as the click and touch listener for its views, as the map-ready
 * callback and as the text watcher of the city dialog's search field, so each of those callbacks
 * below switches on the source view or dialog.
 */
public class ServiceMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, View.OnTouchListener, TextWatcher {

    public static final String LOG_TAG = "Sw";

    /**
     * Created in setupList over the allPlaces list object itself; refreshList only notifies it, so
     * any change to the places must be made inside that same list.
     */
    public ServiceListAdapter listAdapter;

    public ExpandableListView serviceList;

    /**
     * Places currently shown on the map and in the list, each a HashMap with keys such as placeId,
     * groupName, placeName, placeAddr, placeLatitude and placeLongitude. It is cleared and
     * refilled in place, never reassigned, because the adapter and the marker code read this exact
     * object.
     */
    public ArrayList allPlaces = new ArrayList();
    /**
     * Every place returned by the server, unfiltered; the tab and search handlers copy from here
     * back into allPlaces.
     */
    public ArrayList originalPlaces = new ArrayList();
    public MapView mapView;
    public LinearLayout listButton, mapButton, searchView;
    public ImageView listIcon, mapIcon, searchIcon, closeIcon;
    public LinearLayout routeLayout, zone1Layout, zone2Layout, phoneLayout1, phoneLayout2, sendLayout;
    public View infoView, lineLayout;
    public TextView contentText1, contentText2, contentText3, contentText4;
    /**
     * Set to 0 by the first tab and to 1 by the search tab.
     */
    public int tabIndex = 0;
    /**
     * Number kept while the CALL_PHONE permission request is pending, so the permission result for
     * request code 1 can dial it.
     */
    public String pendingPhone = "";
    public GlobalVariable globalVariable;

    public EditText placeNameEdit, locationEdit;

    public Button locationButton;
    public FrameLayout tabButton1, tabButton2;
    public TextView tabText1, tabText2;
    public View tabIcon1, tabIcon2, tabBackground1, tabBackground2;

    public GoogleMap googleMapHandle;
    public FusedLocationProviderClient locationClient;
    /**
     * Group key (index as a string) to child list, built once in setupList and handed to the
     * adapter; refreshList does not rebuild it.
     */
    public HashMap groupMap;
    public View rootView;
    /**
     * Last known device location, null until requestLocation gets a non-null fix; route planning
     * and distance sorting do nothing useful without it.
     */
    public Location location;
    /**
     * Camera zoom used both for the first camera move and when centring on the device location.
     */
    public int zoomLevel = 12;
    public Dialog cityDialog, loadingDialog;
    public ArrayList cityList = new ArrayList();
    /**
     * Parallel arrays indexed by the picker value: cityNames[i] is shown and cityIds[i] is the
     * matching id.
     */
    public String[] cityNames, cityIds;
    /**
     * Picker index chosen at the last confirm, reused as the start value the next time the picker
     * opens.
     */
    public int selectedCityIndex = 0;
    /**
     * Single placeholder entry shown by the picker when the filter matches no city, and used in
     * place of an empty city name.
     */
    public String[] defaultCityNames = {" "};
    public String[] defaultCityIds = {"0000"};
    public ImageView loadingIcon;
    public View footerView;
    /**
     * Result of the last fine-location permission check made in checkLocationPermission.
     */
    public int permissionResult;

    /**
     * Centres the map on the device's last known location and re-sorts the places by distance.
     * This needs locationClient and googleMapHandle, both of which onMapReady sets before any
     * caller can reach this method.
     */
    private void requestLocation() {

        try {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Without the GPS provider an error dialog is shown and no fix is requested, so
            // location stays null and the list keeps its server order.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                globalVariable.showSimpleErrorDialog(getActivity(), "定位服務尚未開啟，無法顯示鄰近據點資訊");
                return;
            }

            // The fused client answers asynchronously, and a successful task can still carry a
            // null location, for example when no fix has been cached yet, so that case is checked
            // before any use.
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> locationResult) {

                    if (locationResult.isSuccessful()) {

                        location = (Location) locationResult.getResult();
                        if (location != null) {

                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel);
                            googleMapHandle.moveCamera(cameraUpdate);
                            // The first valid fix is the earliest point at which distances can be
                            // computed, so the list is sorted here as well as after later filters.
                            sortPlacesByDistance();
                        }

                    }
                }
            });

        } catch (SecurityException e) {
            // location permission not granted, nothing to show
        }
    }

    /**
     * Turns the map's my-location layer and button on or off to match the fine-location
     * permission. When the permission is granted it also fetches the location. The method does
     * nothing until onMapReady has stored the map, which is why both onMapReady and the permission
     * paths call it.
     */
    public final void updateLocationPermission() {

        if (googleMapHandle != null) {
            try {

                // The permission is checked again here because this method is reached from several
                // paths, including after a denied request.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMapHandle.setMyLocationEnabled(true);
                    googleMapHandle.getUiSettings().setMyLocationButtonEnabled(true);

                    requestLocation();

                } else {
                    googleMapHandle.setMyLocationEnabled(false);
                    googleMapHandle.getUiSettings().setMyLocationButtonEnabled(false);
                }

            } catch (SecurityException e) {
                // location permission not granted, nothing to show
            }
        }
    }


    /**
     * Called once the MapView's map is ready. It stores the handle, applies the default zoom,
     * creates the location client, syncs the location layer, draws any places already loaded and
     * installs the marker click handler.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMapHandle = googleMap;

        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoomLevel);
        googleMapHandle.moveCamera(cameraUpdate);

        // Must be assigned before updateLocationPermission, because that call can lead to
        // requestLocation, which uses this client.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        updateLocationPermission();

        // allPlaces may still be empty if the server reply has not arrived; in that case the load
        // callback adds the markers later.
        addMarkers();

        // Fills the shared details panel for the tapped marker and wires its call, route and link
        // actions to that place.
        googleMapHandle.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker info) {

                for (Object allPlace : allPlaces) {
                    HashMap place = (HashMap) allPlace;

                    // Markers are tagged with placeId in addMarkers, so comparing the tag string
                    // finds the place behind the marker.
                    if (place.get("placeId").toString().equals(info.getTag().toString())) {

                        // Copied into a final local so the click listener below dials the number
                        // of this place, not of a later tap.
                        final String phone = place.get("placePhone").toString();
                        String participantLink = "";

                        contentText1.setText(place.get("groupName").toString() + place.get("placeName").toString());
                        contentText2.setText(place.get("placePhone").toString());
                        contentText3.setText(place.get("placeAddr").toString());
                        contentText4.setText(place.get("placeTime").toString());

                        contentText2.setContentDescription("電話:" + place.get("placePhone").toString());
                        contentText3.setContentDescription("地址:" + place.get("placeAddr").toString());
                        contentText4.setContentDescription("服務時間:" + place.get("placeTime").toString());

                        contentText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestCall(phone);
                            }
                        });


                        // Stored as "lat-lng" for the route button; for example latitude 25.03 and
                        // longitude 121.56 give the tag "25.03-121.56", which onClick splits on
                        // "-".
                        routeLayout.setTag(place.get("placeLatitude").toString() + "-" + place.get("placeLongitude").toString());

                        if (place.containsKey("callingSystemLink")) {

                            participantLink = place.get("callingSystemLink").toString();
                        }

                        // A place without a callingSystemLink, or with an empty one, shows zone2;
                        // a place with a link shows zone1, whose second button opens that link.
                        if ("".equals(participantLink)) {
                            zone1Layout.setVisibility(View.GONE);
                            zone2Layout.setVisibility(View.VISIBLE);
                        } else {

                            zone1Layout.setVisibility(View.VISIBLE);
                            zone2Layout.setVisibility(View.GONE);
                        }

                        phoneLayout1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Forwards to the route button so both buttons run the same
                                // routing branch in onClick.
                                routeLayout.performClick();
                            }
                        });

                        // A final copy of the link is needed because participantLink is reassigned
                        // above and cannot be captured by the anonymous listener.
                        final String url = participantLink;
                        phoneLayout2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                openUrl(url);

                            }
                        });

                        closeIcon.setContentDescription(place.get("groupName").toString() + place.get("placeName").toString() + "資訊關閉按鈕");

                    }
                    // The panel is made visible as the loop runs, whether or not the current place
                    // matched.
                    infoView.setVisibility(View.VISIBLE);
                }
                // false keeps the map's own marker handling (centring, title window).
                return false;
            }
        });
    }

    /**
     * Re-filters the city picker while the city dialog is open. cityDialog is null once the dialog
     * is confirmed, which stops filtering.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        if (cityDialog != null) {
            EditText roadEditText = (EditText) cityDialog.findViewById(R.id.road_editText);

            // The edited text is compared to the dialog field's text by hash code before
            // filtering.
            if (editable.hashCode() == roadEditText.getText().hashCode()) {

                filterCities();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Dialing itself is delegated to InputValidator with the activity as context.
     */
    public final void dialPhone(String phone) {

        InputValidator.dialPhone(getActivity(), phone);
    }

    /**
     * Rebuilds the picker entries from cityList, keeping cities whose cityName contains the typed
     * text. For example, typing "中" keeps every name containing that character, and an empty field
     * keeps them all.
     */
    public final void filterCities() {

        EditText roadEditText = (EditText) cityDialog.findViewById(R.id.road_editText);
        NumberPicker numberPicker = (NumberPicker) cityDialog.findViewById(R.id.numberPicker);

        ArrayList filterCities = new ArrayList();

        for (Object allPlace : cityList) {
            Map city = (Map) allPlace;

            if (roadEditText.getText().toString().equals("") || city.get("cityName").toString().contains(roadEditText.getText().toString()))
                filterCities.add(city);
        }

        // Clearing the displayed values first lets the max value shrink or grow freely.
        // NumberPicker rejects a displayed-values array shorter than the current range.
        numberPicker.setDisplayedValues(null);

        // With no match, cityNames becomes length 0 and the picker shows the single placeholder,
        // while cityIds keeps its previous contents. The confirm handler checks cityNames.length,
        // so it then leaves the location field unchanged.
        if (filterCities.size() == 0) {

            cityNames = new String[filterCities.size()];
            numberPicker.setMaxValue(0);
            numberPicker.setDisplayedValues(defaultCityNames);
            numberPicker.setValue(0);


        } else {
            cityNames = new String[filterCities.size()];
            cityIds = new String[filterCities.size()];

            for (int i = 0; i < filterCities.size(); i++) {

                cityNames[i] = ((Map) filterCities.get(i)).get("cityName").toString();
                cityIds[i] = ((Map) filterCities.get(i)).get("cityId").toString();

                // A blank city name is replaced by the placeholder name and id, so the picker
                // never shows an empty row.
                if (cityNames[i].length() == 0) {
                    cityNames[i] = defaultCityNames[0];
                    cityIds[i] = defaultCityIds[0];
                }
            }
            // The max value is set before the displayed values so that the range matches the array
            // length; for 3 matches the range is 0..2 with 3 names.
            numberPicker.setMaxValue(cityNames.length - 1);
            numberPicker.setMinValue(0);
            numberPicker.setDisplayedValues(cityNames);
        }


    }


    /**
     * Inflates the layout, forwards onCreate to the MapView as it requires, and requests the map
     * asynchronously so onMapReady runs later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_service_map_v3, container, false);

        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // This may call initViews synchronously, before globalVariable is set below, which is why
        // initViews assigns globalVariable itself.
        checkLocationPermission();

        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        globalVariable.logFunctionEvent(getActivity(), "Y", "其他服務", "其他服務-服務據點");
        return rootView;

    }

    /**
     * Request code 0 is the location permission from checkLocationPermission and code 1 is
     * CALL_PHONE from requestCall.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 0:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Views and data loading start on both outcomes. A denial only adds an error
                    // dialog and leaves the my-location layer off.
                    initViews();
                    updateLocationPermission();
                } else {
                    globalVariable.showSimpleErrorDialog(getActivity(), "定位服務尚未開啟，無法顯示鄰近據點資訊");
                    initViews();
                    updateLocationPermission();
                }
                break;

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Dials the number saved by requestCall before the permission prompt.
                    dialPhone(pendingPhone);

                } else {
                    globalVariable.showSimpleErrorDialog(getActivity(), "無法撥打電話");

                }
                break;
        }
    }

    /**
     * When the permission is missing, initViews is deferred to onRequestPermissionsResult; when it
     * is granted, the views are set up at once.
     */
    public final void checkLocationPermission() {
        permissionResult = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {

            initViews();
            updateLocationPermission();
        }
    }

    /**
     * Binds every view, sets up the list and loading footer, and starts the service-location and
     * city requests. It runs once per permission flow, on either outcome.
     */
    public final void initViews() {
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();

        // The progress dialog must exist before loadServiceLocations and loadCities, since both
        // show it immediately.
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);

        tabButton1 = (FrameLayout) rootView.findViewById(R.id.tab_btn1);
        tabButton1.setOnClickListener(this);
        tabButton2 = (FrameLayout) rootView.findViewById(R.id.tab_btn2);
        tabButton2.setOnClickListener(this);

        tabIcon1 = rootView.findViewById(R.id.tab_icon1);
        tabIcon2 = rootView.findViewById(R.id.tab_icon2);
        tabBackground1 = rootView.findViewById(R.id.tab_bg1);
        tabBackground2 = rootView.findViewById(R.id.tab_bg2);

        searchIcon = (ImageView) rootView.findViewById(R.id.search_imageView);
        listButton = (LinearLayout) rootView.findViewById(R.id.list_btn);
        listButton.setOnClickListener(this);
        mapButton = (LinearLayout) rootView.findViewById(R.id.map_btn);
        mapButton.setOnClickListener(this);
        lineLayout = rootView.findViewById(R.id.line_layout);

        // The screen starts in list mode; map_btn and list_btn swap between the two.
        mapView.setVisibility(View.GONE);
        searchView = (LinearLayout) rootView.findViewById(R.id.search_View);


        infoView = rootView.findViewById(R.id.info_View);
        infoView.setOnTouchListener(this);
        routeLayout = (LinearLayout) rootView.findViewById(R.id.btn2);
        routeLayout.setOnClickListener(this);
        routeLayout.setOnTouchListener(this);

        zone1Layout = (LinearLayout) rootView.findViewById(R.id.btn_zone1);
        zone2Layout = (LinearLayout) rootView.findViewById(R.id.btn_zone2);
        phoneLayout1 = (LinearLayout) rootView.findViewById(R.id.btn11);
        phoneLayout2 = (LinearLayout) rootView.findViewById(R.id.btn12);

        closeIcon = (ImageView) rootView.findViewById(R.id.close_btn);
        closeIcon.setOnClickListener(this);

        sendLayout = (LinearLayout) rootView.findViewById(R.id.send_btn);
        sendLayout.setOnClickListener(this);

        tabText1 = (TextView) rootView.findViewById(R.id.tab_textView1);
        tabText2 = (TextView) rootView.findViewById(R.id.tab_textView2);

        serviceList = (ExpandableListView) rootView.findViewById(R.id.service_exListView);

        serviceList.setGroupIndicator(null);
        LayoutInflater li = getActivity().getLayoutInflater();

        footerView = li.inflate(R.layout.layout_trans_footer, null);

        loadingIcon = (ImageView) footerView.findViewById(R.id.loading);
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(loadingIcon);
        // Glide loads the spin drawable into the footer icon through a drawable target, so an
        // animated resource keeps animating; the icon then stays hidden.
        Glide.with(this).load(R.drawable.spin).into(imageViewTarget);
        loadingIcon.setVisibility(View.GONE);

        // The adapter must exist before loadServiceLocations, because its callback calls
        // refreshList, which uses listAdapter.
        setupList(allPlaces);
        loadServiceLocations();

        listIcon = (ImageView) rootView.findViewById(R.id.list_imageView);
        mapIcon = (ImageView) rootView.findViewById(R.id.map_imageView);
        contentText1 = (TextView) rootView.findViewById(R.id.content1_textView);
        contentText2 = (TextView) rootView.findViewById(R.id.content2_textView);
        contentText3 = (TextView) rootView.findViewById(R.id.content3_textView);
        contentText4 = (TextView) rootView.findViewById(R.id.content4_textView);

        placeNameEdit = (EditText) rootView.findViewById(R.id.placeName_editText);
        locationEdit = (EditText) rootView.findViewById(R.id.location_editText);
        locationButton = (Button) rootView.findViewById(R.id.location_btn);

        // The city button gets its click listener only when this request succeeds, so it stays
        // inert until then.
        loadCities();
    }

    /**
     * These lifecycle methods forward each event to the MapView, which does not observe the
     * fragment's lifecycle by itself.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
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

    /**
     * Single click handler for the buttons registered in initViews and loadCities, chosen by view
     * id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

            case R.id.btn1:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/")));
                break;

            case R.id.btn2:

                // Routing needs both a device location and a destination tag set by a marker tap;
                // otherwise a centred long toast is shown.
                if (location == null || v.getTag() == null) {

                    Toast mToast = Toast.makeText(getActivity(),"定位服務尚未開啟，無法進行路線規劃作業。",Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                } else {

                    // The tag is split on "-" into latitude and longitude strings, following the
                    // format set in the marker click handler.
                    String dest = v.getTag().toString();
                    String destla = dest.split("-")[0];
                    String destln = dest.split("-")[1];

                    // Builds a directions URL from the device position to the place, with each
                    // coordinate pair joined by an encoded space.
                    Uri uri = Uri.parse("http://maps.google.com/maps?f=d&saddr=" + location.getLatitude() + "%20" + location.getLongitude()
                            + "&daddr=" + destla + "%20" + destln + "&hl=" + "en");

                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    // The intent is sent straight to the maps app's activity by package and class
                    // name.
                    it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(it);


                }


                break;

            // Returns to the full list: it styles the tab, hides the search panel, and refills
            // allPlaces from originalPlaces before re-sorting and redrawing.
            case R.id.tab_btn1:

                tabIndex = 0;
                tabText1.setTextColor(getResources().getColor(R.color.text_dark));
                tabText2.setTextColor(getResources().getColor(R.color.text_555555));

                tabBackground1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                searchIcon.setBackgroundResource(R.drawable.icon_search_black_v3);

                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                searchView.setVisibility(View.GONE);

                // clear and addAll keep the same list object that the adapter holds.
                allPlaces.clear();
                allPlaces.addAll(originalPlaces);
                sortPlacesByDistance();
                addMarkers();
                refreshList();

                break;

            // Shows the search panel and empties both fields without refiltering; the current
            // results stay until send_btn is pressed.
            case R.id.tab_btn2:

                tabIndex = 1;
                tabText2.setTextColor(getResources().getColor(R.color.text_dark));
                tabText1.setTextColor(getResources().getColor(R.color.text_555555));

                tabBackground2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBackground1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);

                searchView.setVisibility(View.VISIBLE);
                searchIcon.setBackgroundResource(R.drawable.icon_search_darkgreen_v3);

                placeNameEdit.setText("");
                locationEdit.setText("");

                break;

            case R.id.list_btn:

                lineLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                serviceList.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
                listButton.setVisibility(View.GONE);
                break;

            case R.id.map_btn:

                lineLayout.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                serviceList.setVisibility(View.GONE);

                listButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.GONE);

                break;

            case R.id.close_btn:

                infoView.setVisibility(View.GONE);
                break;

            case R.id.location_btn:

                showCityPicker();
                break;

            // Searches originalPlaces by name and address substrings and shows the matches. The
            // name is matched against groupName plus placeName joined together, and the address
            // against placeAddr.
            case R.id.send_btn:

                String name = placeNameEdit.getText().toString();
                String address = locationEdit.getText().toString();

                allPlaces.clear();

                // Both fields empty restores every place. For example, name "Service" with an
                // empty address keeps places whose joined group and place name contains "Service",
                // whatever their address.
                if (name.equals("") && address.equals("")) {
                    allPlaces.addAll(originalPlaces);
                    sortPlacesByDistance();
                } else if (!name.equals("") && !address.equals("")) {

                    allPlaces.clear();
                    for (Map most : (ArrayList<Map>) originalPlaces) {
                        if ((most.get("groupName").toString() + most.get("placeName").toString()).contains(name) && most.get("placeAddr").toString().contains(address)) {
                            allPlaces.add(most);
                        }
                    }

                } else if (name.equals("") && !address.equals("")) {

                    allPlaces.clear();
                    for (Map most : (ArrayList<Map>) originalPlaces) {
                        if (most.get("placeAddr").toString().contains(address)) {
                            allPlaces.add(most);
                        }
                    }

                } else if (!name.equals("") && address.equals("")) {
                    allPlaces.clear();
                    for (Map most : (ArrayList<Map>) originalPlaces) {
                        if ((most.get("groupName").toString() + most.get("placeName").toString()).contains(name)) {
                            allPlaces.add(most);
                        }
                    }

                }

                // Matches are sorted by distance when a location is known, markers are redrawn,
                // and any open details panel is hidden because it may describe a place no longer
                // shown.
                sortPlacesByDistance();
                addMarkers();
                refreshList();
                globalVariable.hideKeyboard(v);
                infoView.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Collapses one group of the expandable list by index.
     */
    public void collapseGroupAt(int i) {
        serviceList.collapseGroup(i);
    }

    /**
     * A touch on the details panel toggles its visibility. Returning false leaves the event
     * unconsumed, so click handling still runs, including for routeLayout, which also uses this
     * listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int id = v.getId();

        switch (id) {

            case R.id.info_View:
                infoView.setVisibility(infoView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
        }
        return false;
    }

    /**
     * Dials at once when the call permission is held. Otherwise it requests the permission with
     * code 1 and keeps the number in pendingPhone for the result handler.
     */
    public void requestCall(String phone) {

        pendingPhone = phone;
        if (globalVariable.hasCallPhonePermission()) {

            dialPhone(phone);
        } else {

            // We do not have this permission. Let's ask the user
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 1);
        }
    }

    /**
     * Fetches the city list for the picker and enables the city button on success. The loading
     * dialog is dismissed on every reply and on login timeout.
     */
    public final void loadCities() {

        loadingDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "common/cities",
                globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map responseMap) {
                        try {
                            // A code of 1 means success; any other code shows the server's
                            // message. A missing or mistyped field throws and is caught below.
                            if ((int) responseMap.get("code") == 1) {

                                cityList = (ArrayList) responseMap.get("data");
                                // Registering the listener only after the cities arrive keeps
                                // showCityPicker from opening with an empty cityList in the normal
                                // flow.
                                locationButton.setOnClickListener(ServiceMapFragment.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(getActivity(), responseMap.get("message").toString());
                            }
                        } catch (Exception e) {
                            // isAdded guards the resource lookup and dialog, since the reply can
                            // arrive after the fragment has left its activity.
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map responseMap) {

                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Fetches the service locations once and appends them to both allPlaces and originalPlaces,
     * then sorts and draws them.
     */
    public final void loadServiceLocations() {

        loadingDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", "common/serviceLocations",
                globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map responseMap) {
                        try {
                            if ((int) responseMap.get("code") == 1) {

                                // The payload is checked by its string form, so a data field that
                                // prints as "null" is skipped without touching the lists.
                                if (!responseMap.get("data").toString().equals("null")) {

                                    ArrayList tempEvents = (ArrayList) responseMap.get("data");

                                    if (tempEvents.size() > 0) {

                                        // Both lists receive the same map objects, so the distance
                                        // that sortPlacesByDistance writes into a place can be
                                        // seen through either list.
                                        allPlaces.addAll(tempEvents);
                                        originalPlaces.addAll(tempEvents);
                                        refreshList();
                                    }

                                    sortPlacesByDistance();
                                    // Markers are added here only once onMapReady has set
                                    // googleMapHandle; otherwise onMapReady adds them. Any other
                                    // exception here is caught and shown as a generic error.
                                    if (googleMapHandle != null) {
                                        addMarkers();
                                    }

                                }

                            } else {

                                globalVariable.showSimpleErrorDialog(getActivity(), responseMap.get("message").toString());
                            }
                        } catch (Exception e) {
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map responseMap) {

                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Tells the adapter that allPlaces changed, then collapses every group so no expanded row
     * refers to a place that moved.
     */
    public void refreshList() {

        listAdapter.notifyDataSetChanged();


        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            serviceList.collapseGroup(i);
        }
    }

    /**
     * Builds the group map and the adapter over data. Here that is allPlaces, so later in-place
     * changes show after refreshList.
     */
    public void setupList(final ArrayList data) {

        groupMap = new HashMap();
        int i = 0;
        for (Object aData : data) {

            HashMap person = (HashMap) aData;
            List childList = new ArrayList();
            // Each group's single child entry is the whole data list rather than the place itself.
            childList.add(data);
            groupMap.put(i + "", childList);
            i++;
        }

        listAdapter = new ServiceListAdapter(this, data, groupMap);
        serviceList.setAdapter(listAdapter);
    }

    /**
     * Opens a dialog with a text filter and a NumberPicker over every city; on confirm, the chosen
     * city name is written into the location search field.
     */
    public void showCityPicker() {

        // An empty cityList shows a generic error dialog instead of opening a picker with no rows.
        if (cityList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");

        } else {

            cityNames = new String[cityList.size()];
            cityIds = new String[cityList.size()];
            for (int i = 0; i < cityList.size(); i++) {

                cityNames[i] = ((Map) cityList.get(i)).get("cityName").toString();
                cityIds[i] = ((Map) cityList.get(i)).get("cityId").toString();
            }

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog);
            TextView confirmButton = (TextView) dialog.findViewById(R.id.ok_btn);
            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText("選擇縣市");

            EditText text = (EditText) dialog.findViewById(R.id.road_editText);
            text.addTextChangedListener(this);

            TextInputLayout inputLayout = (TextInputLayout) dialog.findViewById(R.id.til_road);
            inputLayout.setHint("輸入縣市");

            final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
            // The range runs from 0 to cityNames.length - 1, so 5 cities give values 0..4, one per
            // displayed name.
            picker.setMaxValue(cityNames.length - 1);
            picker.setMinValue(0);

            // Restores the last confirmed index so the wheel reopens on the previous choice.
            picker.setValue(selectedCityIndex);
            picker.setDisplayedValues(cityNames);

            picker.setWrapSelectorWheel(true);
            // Blocking descendant focus stops the picker's inner text field from taking focus and
            // opening the keyboard.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    // Clearing cityDialog makes afterTextChanged stop filtering for this closed
                    // dialog.
                    cityDialog = null;

                    // After a filter that matched nothing, cityNames is empty and nothing is
                    // written.
                    if (cityNames.length != 0) {
                        selectedCityIndex = picker.getValue();
                        String cityName = cityNames[selectedCityIndex];
                        locationEdit.setText(cityName);
                    }
                }
            });

            // The decor view is excluded from accessibility focus.
            dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            dialog.show();
            // cityDialog is set here so afterTextChanged and filterCities can find this dialog's
            // views while it is open.
            cityDialog = dialog;
            cityDialog.show();
        }
    }

    /**
     * Same routing logic as the btn2 branch of onClick, taking the destination from the given
     * view's tag.
     */
    public void openRoute(View view) {

        if (location == null || view.getTag() == null) {

            Toast mToast = Toast.makeText(getActivity(),"定位服務尚未開啟，無法進行路線規劃作業。",Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        } else {

            String dest = view.getTag().toString();
            String destla = dest.split("-")[0];
            String destln = dest.split("-")[1];

            Uri uri = Uri.parse("http://maps.google.com/maps?f=d&saddr=" + location.getLatitude() + "%20" + location.getLongitude()
                    + "&daddr=" + destla + "%20" + destln + "&hl=" + "en");

            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(it);


        }

    }

    /**
     * Removes every marker and adds one per place in allPlaces that has coordinates. Each marker
     * is titled with the joined group and place name and tagged with placeId for the click
     * handler. It needs googleMapHandle to be set.
     */
    public final void addMarkers() {

        // Clearing first keeps the map in step with allPlaces after filtering, instead of stacking
        // new markers on the old ones.
        googleMapHandle.clear();

        for (Object allPlace : allPlaces) {

            HashMap most = (HashMap) allPlace;
            MarkerOptions stationHolder = new MarkerOptions();

            // A latitude or longitude of "NA" means no position, so that place gets no marker but
            // still appears in the list.
            if ("NA".equals(most.get("placeLatitude").toString().trim()) || "NA".equals(most.get("placeLongitude").toString().trim())) {

            } else {

                stationHolder.position(new LatLng(Double.parseDouble(most.get("placeLatitude").toString()), Double.parseDouble(most.get("placeLongitude").toString())));

                stationHolder.title(most.get("groupName").toString() + most.get("placeName").toString());
                googleMapHandle.addMarker(stationHolder).setTag(most.get("placeId").toString());
            }
        }
    }

    /**
     * Writes each place's distance from the device, as a string of meters, into its map and sorts
     * allPlaces in ascending order. Nothing happens when location is null or the list is empty.
     */
    public final void sortPlacesByDistance() {

        if (location != null) {

            if (allPlaces.size() != 0) {

                for (int i = 0; i < allPlaces.size(); i++) {

                    HashMap place = (HashMap) allPlaces.get(i);
                    float tempPlAndLocDistance[] = new float[2];

                    if ("NA".equals(place.get("placeLatitude").toString().trim()) || "NA".equals(place.get("placeLongitude").toString().trim())) {

                        // Places without coordinates get the sentinel "99999", so they sort after
                        // any place closer than 99999 meters.
                        place.put("distance", "99999");

                    } else {
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), Double.parseDouble(place.get("placeLatitude").toString()), Double.parseDouble(place.get("placeLongitude").toString()), tempPlAndLocDistance);
                        // Location.distanceBetween puts the distance in meters into index 0 of the
                        // array. It is stored as a string such as "1200.5" because the comparator
                        // parses strings.
                        place.put("distance", (double) tempPlAndLocDistance[0] + "");
                    }
                }

                // The comparator parses both stored distance strings and compares them as doubles.
                // For example, "1200.5" comes before "99999".
                Collections.sort(allPlaces, new Comparator<HashMap>() {

                    public int compare(HashMap o1, HashMap o2) {

                        return compareDistance(o1, o2);
                    }

                    public int compareDistance(HashMap station1,
                                               HashMap station2) {
                        return Double
                                .compare(
                                        Double.parseDouble((String) station1
                                                .get("distance")),
                                        Double.parseDouble((String) station2
                                                .get("distance")));
                    }
                });
                // Refreshes the list so it shows the new order.
                if (allPlaces.size() > 0) {
                    refreshList();
                }
            }
        }

    }

    /**
     * Opens the given URL with an ACTION_VIEW intent.
     */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

}
