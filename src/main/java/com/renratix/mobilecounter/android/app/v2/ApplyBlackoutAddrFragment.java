/*
 * Lets the user pick a city, a town (or the city's default town), a road and then one customer
 * address, and then starts a blackout repair request for that customer. The cities request runs at
 * creation, and each later list loads when the step before it is confirmed: city to towns or
 * roads, town to roads, road to customers. Each successful load turns on the button for the next
 * step. Picking a customer shows that customer's outage or work information. Send first checks the
 * customer's bills, may warn about several unpaid bills, and then opens the confirm activity with
 * the request parameters. All steps share the list fields and chosen-index fields below, so a step
 * reads whatever the step before it last stored.
 */
package com.renratix.mobilecounter.android.app.v2;

import androidx.core.content.ContextCompat;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDialogUtil;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.ApplyBlackoutAddrAdapter;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Serves as the click listener for the address buttons, close and send, and as the text watcher
 * for the filter field of every picker dialog; afterTextChanged works out which dialog the text
 * belongs to.
 */
public class ApplyBlackoutAddrFragment extends Fragment implements View.OnClickListener, TextWatcher {
    /**
     * Used both as the index of the first array element and as the empty-length value in the name
     * checks below.
     */
    public static final int zeroValue = 0;
    private static final String TAG = ApplyBlackoutAddrFragment.class.getSimpleName();
    //主物件
    public View root_View;
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;
    public Bundle bundle;
    //元件
    public LinearLayout send_btn, addr1_btn, addr2_btn, addr3_btn, addr4_btn, close_btn;
    /**
     * Holds the customers of the chosen road as dropdown suggestions; choosing one sets choosedMap
     * and loads that customer's outage information.
     */
    public AutoCompleteTextView addr4_editText;
    public TextView addr1_textView, addr2_textView, addr3_textView;
    public View info_zone, single_zone;
    public TextView note_textView, custName_textView, customNo_textView;
    /**
     * Customers returned by custByAddrCode; the list is replaced as a whole on success and cleared
     * when the server reports an error code.
     */
    public ArrayList<Map<String, Object>> mapDataList = new ArrayList();
    /**
     * Holds only the single customer map passed to toblackoutAddr, cleared first each time;
     * toNextFragment reads it to build the rows of the confirm screen.
     */
    public List<Map<String, Object>> customDataList = new ArrayList();
    /**
     * Holds one entry pairing the customer number with its full address, rebuilt on each send and
     * stored by reference in the request params.
     */
    public ArrayList<HashMap<String, Object>> customAddrList = new ArrayList();
    public ArrayList<Map<String, Object>> cityList = new ArrayList();
    public ArrayList<Map<String, Object>> townList = new ArrayList();
    /**
     * Copied from the confirmed city's "noTown" value; when true, roads load from defaultTownId
     * and that id, not a picked town, goes into the customer request.
     */
    public boolean noTown = false;
    /**
     * Picker positions into the current cityKey and townKey arrays; each dialog opens at these
     * values again, so reopening shows the last choice.
     */
    public int choosedCity = 0;
    public int choosedTown = 0;
    /**
     * City id kept when the city is confirmed; the road dialog sends it later, so it must be set
     * before any road is chosen.
     */
    private String choosedCityCode = "";
    /**
     * Parallel arrays, display names and ids: index i of a key array names the same entry as index
     * i of its code array. They are rebuilt when a dialog opens and each time its filter text
     * changes, so confirm reads the filtered version.
     */
    private String[] cityKey, cityCode,
            townKey, townCode,
            roadKey, roadCode,
            mapKey, mapCode;
    /**
     * One blank label and one default code, used in place of an empty name and shown alone when a
     * filter matches nothing.
     */
    private String[] defaultRoadKey = new String[]{" "}, defaultRoadCode = new String[]{"0000"};
    /**
     * Filled from the confirmed city's "defaultTownId" entry when that city has no towns.
     */
    private String defaultTownId = "";//預設為無鄉鎮時使用
    public ArrayList<Map<String, Object>> roadList = new ArrayList();
    /**
     * Replaced in declare by the link looked up under the key "117"; the note's clickable span
     * reads the field at tap time, so the replaced value is the one opened.
     */
    public String webUrl_117 = "https://www.utility.example/tc/page.aspx?mid=107&cid=4127&cchk=5e042263-4120-4b43-9763-d341bbd4fbb3";
    /**
     * References to the open picker dialogs; afterTextChanged sends filter text to the first one
     * that is not null, checking road, then town, then city. Each is set to null when its OK
     * button is pressed.
     */
    private Dialog cityDialog, townDialog, roadDialog, mapDialog;
    /**
     * Treats the dropdown position as an index into mapDataList, stores it in choosedMap for the
     * send button, and loads outage information for that entry's customer number.
     */
    private AdapterView.OnItemClickListener AutoCompleteTextViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
            int i = zeroValue;
            choosedMap = position;
            String customNo = mapDataList.get(position).get("custNo").toString();
            toGetInfo(customNo);
        }
    };
    /**
     * A value of -1 for choosedMap means no customer is picked yet; send needs a value other than
     * -1 before it submits.
     */
    public int choosedRoad = 0, choosedMap = -1;

    /**
     * Inflates the layout, then runs declare before logging, because globalVariable is only
     * assigned inside declare.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_View = inflater.inflate(R.layout.fragment_apply_blackout_addr, container, false);
        declare();//宣告及實體化
        //Firebase
        globalVariable.logFunctionEvent(getActivity(), "Y", "報修", "報修-停電-地址報修");
        return root_View;
    }

    /**
     * Order matters: globalVariable is cast first because every later step uses it, and the
     * progress dialog exists before initAddrView starts the city request that dismisses it.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();//initial GlobalVariable
        // The current progress_dialog value goes in and the returned dialog replaces it; every
        // request callback below dismisses this one instance.
        progress_dialog = globalVariable.createProgressDialog(getActivity(), progress_dialog);

        LinearLayout root_layout = root_View.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        //關閉
        close_btn = root_View.findViewById(R.id.close_btn);
        // Close and send are live at once; the address buttons get their listeners only once their
        // lists have loaded.
        close_btn.setOnClickListener(this);
        //送出
        send_btn = root_View.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);
        //Address
        initAddrView();
        // Runs after initAddrView, so the city request is already sent while the info views are
        // set up.
        initInfoView();
        // String concatenation makes the stored value a String even when the lookup returns null.
        webUrl_117 = "" + globalVariable.getWebLink(getActivity(), "117");
    }

    /**
     * Finds the address widgets and starts loading cities; addr1_btn stays without a click
     * listener until that request succeeds.
     */
    private void initAddrView() {
        addr1_btn = root_View.findViewById(R.id.addr1_btn);
        addr2_btn = root_View.findViewById(R.id.addr2_btn);
        addr3_btn = root_View.findViewById(R.id.addr3_btn);
        addr4_btn = root_View.findViewById(R.id.addr4_btn);
        addr4_editText = root_View.findViewById(R.id.addr4_editText);
        addr1_textView = root_View.findViewById(R.id.addr1_textView);
        addr2_textView = root_View.findViewById(R.id.addr2_textView);
        addr3_textView = root_View.findViewById(R.id.addr3_textView);
        getCities();
    }

    /**
     * Hides the info area until a customer's information arrives, and hides the name row of the
     * single-customer block for good.
     */
    private void initInfoView() {
        info_zone = root_View.findViewById(R.id.info_zone);
        info_zone.setVisibility(View.GONE);
        single_zone = root_View.findViewById(R.id.single_zone);
        single_zone.findViewById(R.id.name_layout).setVisibility(View.GONE);

        note_textView = root_View.findViewById(R.id.note_textView);
        String text = "註：工作停電詳細資訊可於官網各區營業處工作停電公告查詢頁面查詢";
        SpannableString ss = new SpannableString(text);
        // The span's color comes from the resource color, not from the text view's link color,
        // because updateDrawState sets it after the default drawing state.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Opens the link in whatever app handles ACTION_VIEW for that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_117));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        };
        // Characters 12 to 26 of the note text (end 27 is exclusive) become the tappable link;
        // changing the wording moves these offsets.
        ss.setSpan(clickableSpan, 12, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 設置互動

        // Without LinkMovementMethod the text view would not pass taps to the ClickableSpan.
        note_textView.setMovementMethod(LinkMovementMethod.getInstance());
        note_textView.setText(ss);
    }

    /**
     * Address buttons open their picker dialogs. Close clicks the host activity's back button so
     * the host handles leaving. Send submits the picked customer or, when none is picked, offers
     * the phone dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addr1_btn://縣市
                showCityDialog();
                break;
            case R.id.addr2_btn://鄉鎮
                showTownDialog();
                break;
            case R.id.addr3_btn://路名
                showRoadDialog();
                break;
            case R.id.close_btn://關閉
                // Needs the host activity to hold a view with id back_btn; clicking it runs the
                // same path as the back arrow.
                ImageView backBtn = getActivity().findViewById(R.id.back_btn);
                backBtn.performClick();
                break;
            case R.id.send_btn://送出
                // Example: with 3 loaded customers and choosedMap 1, the second customer map goes
                // to toblackoutAddr; with choosedMap still -1, the phone dialog appears.
                if (mapDataList != null && mapDataList.size() != 0 && choosedMap != -1) {
                    Map<String, Object> map = mapDataList.get(choosedMap);
                    toblackoutAddr(map);
                } else {
                    call_Dialog();
                }
                break;
        }
    }

    /**
     * Builds the phone prompt through MediaDialogUtil; the close button only dismisses it, while
     * OK dismisses it and then checks the call permission before dialing.
     */
    public void call_Dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
        final AlertDialog alertDialog = MediaDialogUtil.createDialog(dialog, false);
        LayoutInflater layoutInflater = (getActivity()).getLayoutInflater();
        final View dialogview = layoutInflater.inflate(R.layout.layout_call_1911_dialog, null);
        LinearLayout close_btn = (LinearLayout) MediaDialogUtil.findViewIn(alertDialog, dialogview, R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        LinearLayout sure_btn = dialogview.findViewById(R.id.ok_btn);
        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                check_permission();//檢查是否已開啟撥打電話權限
            }
        });
    }

    /**
     * An empty customer list shows the phone prompt instead. Otherwise a new adapter replaces the
     * old one, the old choice and text are cleared, and a threshold of 1 shows suggestions after
     * one typed character.
     */
    public void setAutoCompleteTextViewData() {
        if (mapDataList.size() == 0) {//call_Dialog
            call_Dialog();
        } else {
            ApplyBlackoutAddrAdapter adapter = new ApplyBlackoutAddrAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, mapDataList);
            // Reset so that send cannot submit an index that belonged to the previous road's
            // customer list.
            choosedMap = -1;
            addr4_editText.setText("");
            addr4_editText.setAdapter(adapter);
            addr4_editText.setThreshold(1);
            addr4_editText.setOnItemClickListener(AutoCompleteTextViewOnItemClickListener);
        }
    }

    /**
     * Shows progress, then posts city, town and road ids, with roadId added through addParamTask.
     * On code 1 it stores the returned customers and fills the dropdown. On any other code it
     * clears the list and shows the server message. Progress is dismissed on every handled path
     * and on login timeout.
     */
    public void custByAddrCode(String cityId, String townId, String roadId) {
        progress_dialog.show();
        //post data
        HashMap<String, Object> params = new HashMap<>();
        params.put("cityId", cityId);
        params.put("townId", townId);
        MediaDialogUtil.addParamTask(params, "roadId", roadId).execute("POST", "applyCase/blackout/custByAddrCode", globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        try {
                            // A missing "code" makes error null, so the comparison throws while
                            // unboxing; the catch below then shows the generic error dialog.
                            Integer error = (Integer) map.get("code");
                            if (error != 1) { // 網路正常
                                mapDataList.clear();
                                globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());  //失敗
                            } else {
                                // When data's string form is "null", the previous customer list
                                // and dropdown stay as they were.
                                if (!map.get("data").toString().equals("null")) {
                                    mapDataList = (ArrayList<Map<String, Object>>) map.get("data");
                                    setAutoCompleteTextViewData();
                                }
                            }
                        } catch (Exception ex) {
                            int i = zeroValue;
                            Log.getStackTraceString(ex);
                            // isAdded guards getResources, which throws once the fragment is no
                            // longer attached to an activity.
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            //連線有異常
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Loads the city list once at start; on success it stores cityList and only then gives
     * addr1_btn its click listener, so the city dialog cannot open before cities are known.
     */
    private void getCities() {
        HashMap<String, Object> params = MediaDialogUtil.createParams(progress_dialog);
        new RequestTask().execute("POST", "common/cities", globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        try {
                            Integer error = (Integer) map.get("code");
                            if (error != 1) {
                                // 網路正常
                                globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());  //失敗
                            } else {
                                cityList = (ArrayList<Map<String, Object>>) map.get("data");
                                addr1_btn.setOnClickListener(ApplyBlackoutAddrFragment.this);
                            }
                        } catch (Exception ex) {
                            int i = zeroValue;
                            Log.getStackTraceString(ex);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            //連線有異常
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }
                });
    }

    private void getRoads(String townId) {
        HashMap<String, Object> params = MediaDialogUtil.createParams(progress_dialog);
        // The path is built from "common/roads/" and the town id, the default town id for cities
        // without towns or the picked town's id otherwise.
        new RequestTask().execute("POST", MediaDialogUtil.buildUrl("common/roads/", townId), globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        try {
                            Integer error = (Integer) map.get("code");
                            if (error != 1) {
                                globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());
                            } else {
                                roadList = (ArrayList<Map<String, Object>>) map.get("data");
                                // Turns on the road button only once a road list is stored; a city
                                // or town change turns it off again until this succeeds.
                                addr3_btn.setOnClickListener(ApplyBlackoutAddrFragment.this);
                            }
                        } catch (Exception ex) {
                            int i = zeroValue;
                            Log.getStackTraceString(ex);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Loads the towns of the confirmed city into townList and turns on the town button; called
     * only for cities whose noTown is false.
     */
    private void getTowns(String cityId) {
        HashMap<String, Object> params = MediaDialogUtil.createParams(progress_dialog);
        new RequestTask().execute("POST", MediaDialogUtil.buildUrl("common/towns/", cityId), globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        try {
                            Integer error = (Integer) map.get("code");
                            if (error != 1) {
                                globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());
                            } else {
                                townList = (ArrayList<Map<String, Object>>) map.get("data");
                                addr2_btn.setOnClickListener(ApplyBlackoutAddrFragment.this);
                            }
                        } catch (Exception ex) {
                            int i = zeroValue;
                            Log.getStackTraceString(ex);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Builds the city name and id arrays, opens a picker dialog that cannot be cancelled by back
     * or outside touch, and wires its filter field to afterTextChanged. OK reads the picker index
     * into the arrays, which may have been filtered meanwhile. It records the city, clears the
     * later steps if the city changed, and loads roads or towns.
     */
    public void showCityDialog() {
        if (cityList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");
        } else {
            //show dialog
            cityKey = new String[cityList.size()];
            // Both arrays are filled from the same loop index, so cityCode[i] is always the id of
            // cityKey[i] until a filter rebuilds them.
            cityCode = new String[cityList.size()];
            for (int i = 0; i < cityList.size(); i++) {
                cityKey[i] = cityList.get(i).get("cityName").toString();
                cityCode[i] = cityList.get(i).get("cityId").toString();
            }
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog);
            dialog.setCancelable(false);
            TextView ok = dialog.findViewById(R.id.ok_btn);
            TextView title = dialog.findViewById(R.id.title);
            title.setText("選擇縣市");
            EditText edt = dialog.findViewById(R.id.road_editText);
            edt.addTextChangedListener(ApplyBlackoutAddrFragment.this);

            TextInputLayout txtroadLayout = dialog.findViewById(R.id.til_road);
            txtroadLayout.setHint("輸入縣市");
            final NumberPicker np = dialog.findViewById(R.id.numberPicker);
            ApplyFormHelper.setupPicker(cityKey.length, 1, np, zeroValue);
            // Reopening starts at the last confirmed position; for example choosedCity 3 shows the
            // fourth city name in the picker.
            np.setValue(choosedCity);
            np.setDisplayedValues(cityKey);
            np.setWrapSelectorWheel(true);
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    cityDialog = null;
                    int length = cityKey.length;
                    // cityKey is empty only when the filter matched nothing; OK then just closes,
                    // keeping the previous choice and loading nothing.
                    if (cityKey.length != 0) {
                        choosedCity = np.getValue();
                        // Example: after filtering to 2 cities and choosing position 1, the id and
                        // name both come from index 1 of the filtered arrays, not of cityList.
                        String cityId = cityCode[choosedCity], cityName = cityKey[choosedCity];
                        choosedCityCode = cityId;
                        Map<String, Object> map = null;
                        for (Map<String, Object> m : cityList) {
                            // Both id and name must match the cityList entry; the last match found
                            // decides noTown and supplies the map used for defaultTownId.
                            if (MediaDialogUtil.isFieldEqual(m, "cityId", cityId) && MediaDialogUtil.isFieldEqual(m, "cityName", cityName)) {
                                noTown = (boolean) m.get("noTown");
                                map = m;
                            }
                        }
                        // A different city makes the shown town and road stale, so their labels
                        // are cleared and their buttons turned off until new lists load.
                        if (!ApplyFormHelper.isSameText(addr1_textView, cityName)) {
                            addr2_textView.setText("");
                            addr3_textView.setText("");
                            addr2_btn.setOnClickListener(null);
                            addr3_btn.setOnClickListener(null);
                        }
                        addr1_textView.setText(cityName);
                        // noTown skips the town step: roads load directly for the default town,
                        // and addr2_btn stays without a listener.
                        if (noTown) {
                            //get road by town id
                            defaultTownId = map.get("defaultTownId").toString();
                            getRoads(defaultTownId);
                        } else {
                            //get town by city id
                            getTowns(cityId);
                        }
                    }
                }
            });
            dialog.show();
            // Storing the dialog lets afterTextChanged send this dialog's filter text to
            // checkCityEdit.
            cityDialog = dialog;
            dialog.show();
        }

    }

    /**
     * Works like the city dialog over townList. OK loads roads for the chosen town, clears the
     * road label and turns off the road button when the town changed, and then shows the town
     * name.
     */
    public void showTownDialog() {
        if (townList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");
        } else {
            //show dialog
            townKey = new String[townList.size()];
            townCode = new String[townList.size()];
            for (int i = 0; i < townList.size(); i++) {
                townKey[i] = townList.get(i).get("townName").toString();
                townCode[i] = townList.get(i).get("townId").toString();
            }
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog);
            dialog.setCancelable(false);
            TextView ok = dialog.findViewById(R.id.ok_btn);
            TextView title = dialog.findViewById(R.id.title);
            title.setText("選擇鄉鎮市區");
            EditText edt = dialog.findViewById(R.id.road_editText);
            edt.addTextChangedListener(ApplyBlackoutAddrFragment.this);

            TextInputLayout txtroadLayout = dialog.findViewById(R.id.til_road);
            txtroadLayout.setHint("輸入鄉鎮市區");
            final NumberPicker np = dialog.findViewById(R.id.numberPicker);
            ApplyFormHelper.setupPicker(townKey.length, 1, np, zeroValue);
            np.setValue(choosedTown);
            np.setDisplayedValues(townKey);
            np.setWrapSelectorWheel(true);
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    townDialog = null;
                    int length = townKey.length;
                    if (townKey.length != 0) {
                        choosedTown = np.getValue();
                        // Roads reload on every confirm, even for the same town, so roadList is
                        // refreshed and addr3_btn turned on again once the request succeeds.
                        getRoads(townCode[choosedTown]);
                        String townName = townKey[choosedTown];
                        if (!ApplyFormHelper.isSameText(addr2_textView, townName)) {
                            addr3_textView.setText("");
                            addr3_btn.setOnClickListener(null);
                        }
                        addr2_textView.setText(townKey[choosedTown]);
                    }
                }
            });
            dialog.show();
            townDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Builds road name and id arrays and opens the road picker. OK shows the road name and
     * requests the customers at that address using the city id, the town id and the road id.
     */
    public void showRoadDialog() {
        if (roadList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");
        } else {
            //show dialog
            roadKey = new String[roadList.size()];
            roadCode = new String[roadList.size()];
            for (int i = 0; i < roadList.size(); i++) {
                roadKey[i] = roadList.get(i).get("roadName").toString();
                roadCode[i] = roadList.get(i).get("roadId").toString();
                // Example: a road entry with roadName "" appears as the blank label and is sent
                // with the default road code instead of its own id.
                if (roadKey[i].length() == zeroValue) {//沒有資料時預設值
                    roadKey[i] = defaultRoadKey[zeroValue];
                    roadCode[i] = defaultRoadCode[zeroValue];
                }
            }
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog);
            dialog.setCancelable(false);
            TextView ok = dialog.findViewById(R.id.ok_btn);
            TextView title = dialog.findViewById(R.id.title);
            title.setText("選擇路名");
            EditText edt = dialog.findViewById(R.id.road_editText);
            edt.addTextChangedListener(ApplyBlackoutAddrFragment.this);

            final NumberPicker np = dialog.findViewById(R.id.numberPicker);
            np.setDisplayedValues(roadKey);
            ApplyFormHelper.setupPicker(roadKey.length, 1, np, zeroValue);
            // choosedRoad keeps the position from the last confirm, even if that confirm was for a
            // different town's road list.
            np.setValue(choosedRoad);
            np.setWrapSelectorWheel(true);
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    roadDialog = null;
                    int length = roadKey.length;
                    if (roadKey.length != 0) {
                        choosedRoad = np.getValue();
                        addr3_textView.setText(roadKey[choosedRoad]);
                        // Loads customers at the chosen road. The city id is the one kept when the
                        // city was confirmed. The town id comes from defaultTownId for noTown
                        // cities, otherwise from the town picker.
                        custByAddrCode(choosedCityCode, noTown == true ? defaultTownId : townCode[choosedTown], roadCode[choosedRoad]);
                    }
                }
            });
            // The road dialog is the first one afterTextChanged checks, so its filter wins while
            // it is open.
            roadDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Filters the loaded customers to those whose custExtAddr contains the text in addr4_editText,
     * then offers them in a picker. OK puts the picked address into the text field and submits it
     * at once. With no customers or no match, the phone prompt appears instead.
     */
    public void showMapDialog() {
        if (mapDataList.size() == 0) {
            call_Dialog();
        } else {
            //show dialog
            final ArrayList<Map<String, Object>> dataList = new ArrayList<>();
            for (Map<String, Object> data : mapDataList) {
                String custExtAddr = data.get("custExtAddr").toString();
                String input = addr4_editText.getText().toString();
                // contains is a case-sensitive substring test, and an empty input matches every
                // address, so all customers are listed.
                if (custExtAddr.contains(input)) {
                    dataList.add(data);
                }
            }
            if (dataList.size() == 0) {
                call_Dialog();
                return;
            }
            mapKey = new String[dataList.size()];
            mapCode = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                mapKey[i] = dataList.get(i).get("custExtAddr").toString();
                // mapCode is filled next to mapKey, but OK reads the customer from dataList at the
                // same index.
                mapCode[i] = dataList.get(i).get("custNo").toString();
            }
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_map_dialog);
            TextView ok = dialog.findViewById(R.id.ok_btn);
            TextView title = dialog.findViewById(R.id.title);
            title.setText("選擇門牌號碼");
            EditText edt = dialog.findViewById(R.id.road_editText);
            edt.setVisibility(View.GONE);

            final NumberPicker np = dialog.findViewById(R.id.numberPicker);
            np.setDisplayedValues(mapKey);
            ApplyFormHelper.setupPicker(mapKey.length, 1, np, zeroValue);
            np.setValue(choosedMap);
            np.setWrapSelectorWheel(true);
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    int length = mapKey.length;
                    if (mapKey.length != 0) {
                        // Here choosedMap becomes an index into the filtered dataList, not into
                        // mapDataList as the dropdown listener sets it.
                        choosedMap = np.getValue();
                        addr4_editText.setText(mapKey[choosedMap]);
                        Map<String, Object> map = dataList.get(choosedMap);
                        toblackoutAddr(map);
                    }
                }
            });
            mapDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Builds the blackout notify params: the phone number from encrypted preferences, the device
     * id, a one-entry customer number list, a one-entry number-and-address list, and notifyType
     * "A". It stores the customer in customDataList for the confirm screen and then passes
     * everything to toCheckBill.
     */
    private void toblackoutAddr(Map<String, Object> map) {
        Objects.toString(map);
        HashMap<String, Object> params = new HashMap<>();
        String mmMyKey = globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true);
        params.put("phoneNo", mmMyKey);
        params.put("deviceId", globalVariable.getAndroidId());
        customDataList.clear();
        customDataList.add(map);
        String customNo = map.get("custNo").toString();
        ArrayList<String> customNoList = new ArrayList<>();
        customNoList.add(customNo);
        params.put("customNoList", customNoList);
        customAddrList.clear();
        // The customer map must hold an "addressInfo" map with a "fullAddress" value; the same
        // value appears in the address list and in the warning dialog.
        Map<String, Object> addressInfo = (Map<String, Object>) map.get("addressInfo");
        HashMap<String, Object> customAddrMap = new HashMap<>();
        customAddrMap.put("customNo", map.get("custNo").toString());
        customAddrMap.put("customAddr", addressInfo.get("fullAddress").toString());
        customAddrList.add(customAddrMap);
        params.put("customAddrList", customAddrList);
        params.put("notifyType", "A");
        toCheckBill(customNoList, params, addressInfo.get("fullAddress").toString());
        params.toString();
    }

    /**
     * Posts the customer numbers to the bill list endpoint. Returned entries with rtnCode "0" or
     * "-1" and two or more bills contribute their address. If any address was collected, the
     * unpaid bills warning is shown; otherwise the confirm activity opens directly.
     */
    public void toCheckBill(List<String> customNoList, HashMap<String, Object> params, String fullAddress) {
        if (params.containsKey("tempCustomNo")) {
            // customNoList is the same list object stored under "customNoList" in params by
            // toblackoutAddr, so an added number also appears in the notify params.
            customNoList.add(params.get("tempCustomNo").toString());
        }
        HashMap<String, Object> infoParams = MediaDialogUtil.createParams(progress_dialog);
        String mmMyKey = globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true);
        infoParams.put("phoneNo", mmMyKey);
        infoParams.put("deviceId", globalVariable.getAndroidId());
        infoParams.put("customNoList", customNoList);
        new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", getActivity()),
                infoParams, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        try {
                            Integer error = (Integer) map.get("code");
                            if (error != 1) { // 網路正常
                                globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());  //失敗
                            } else {
                                ArrayList<String> customNoArray = new ArrayList<>();
                                if (!map.get("data").toString().equals("null")) {
                                    ArrayList<Map<String, Object>> bills = (ArrayList<Map<String, Object>>) map.get("data");
                                    for (Map<String, Object> bill : bills) {
                                        String rtnCode = "";
                                        // String.valueOf turns a missing rtnCode into "null",
                                        // which matches neither accepted value, so that entry is
                                        // skipped.
                                        rtnCode = String.valueOf(bill.get("rtnCode"));
                                        if (rtnCode.equals("0") || rtnCode.equals("-1")) {
                                            ArrayList<Map<String, Object>> resultList = (ArrayList<Map<String, Object>>) bill.get("bills");
                                            // Example: an entry with rtnCode "0" and 3 bills adds
                                            // its address; one with rtnCode "-1" and 1 bill adds
                                            // nothing.
                                            if (resultList.size() >= 2) {
                                                customNoArray.add(bill.get("address").toString());
                                            }
                                        }
                                    }
                                }
                                // The collected list only decides whether to warn; the message
                                // itself uses the fullAddress argument.
                                if (customNoArray.size() > 0) {//有多期
                                    showNextFragmentDialog(params, "applyCase/blackout/notifiy", "停電通報", customNoArray, fullAddress);
                                } else {
                                    toNextFragment(params, "applyCase/blackout/notifiy", "停電通報");
                                }
                            }
                        } catch (Exception ex) {
                            int i = zeroValue;
                            Log.getStackTraceString(ex);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            //連線有異常
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Shows the unpaid bills message built from fullAddress. "Continue" opens the confirm activity
     * with the same params, the second button dials the phone number, and the corner button only
     * dismisses.
     */
    public void showNextFragmentDialog(final HashMap<String, Object> params, final String apiName, final String itemName, List<String> customNoArray, String fullAddress) {
        String msg = "";
        msg += "經查此地址：" + fullAddress;
        msg += "有多期電費未繳，疑似欠費導致停電，為加速復電時間，建請先電洽客服確認";
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2);
        final AlertDialog alertDialog = MediaDialogUtil.createDialog(dialog, false);
        LayoutInflater layoutInflater = (getActivity()).getLayoutInflater();
        final View dialogview = layoutInflater.inflate(R.layout.layout_blackout_error_dialog, null);
        TextView msg_text = (TextView) MediaDialogUtil.findViewIn(alertDialog, dialogview, R.id.msg_textView);
        msg_text.setText(msg);
        LinearLayout ok_btn = dialogview.findViewById(R.id.ok_btn);
        LinearLayout close_btn = dialogview.findViewById(R.id.close_btn);
        TextView close_txt = dialogview.findViewById(R.id.close_textView);
        TextView ok_txt = dialogview.findViewById(R.id.ok_textView);
        ImageButton btn_close = dialogview.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        ok_txt.setText("繼續報修");
        close_txt.setText("撥打客服");
        close_btn.setVisibility(View.VISIBLE);
        // The window is centered and sized to the screen width minus 40 dp, with height wrapping
        // its content.
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;// 螢幕置中
        window.setAttributes(wlp);
        window.setLayout(CustUtil.getWitdth(getActivity()) - globalVariable.dpToPx(getActivity(), 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);// 寬高要在show()下面
        //繼續報修
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The params map from toblackoutAddr goes on unchanged, including any number
                // toCheckBill added to its customer list.
                toNextFragment(params, "applyCase/blackout/notifiy", "停電通報");
            }
        });

        //打客服1911專線
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                InputValidator.dialPhone(getActivity(), "1911");
            }
        });
    }

    /**
     * Packs the request for ApplyBlackoutConfirmActivity: type "addr", the params map as
     * Serializable, the api name and item name, and three title/value pairs per customer in
     * customDataList, numbered from 1.
     */
    public void toNextFragment(HashMap<String, Object> params, String apiName, String itemName) {
        Bundle bundleTemp = new Bundle();
        bundleTemp.putString("type", "addr");
        bundleTemp.putSerializable("params", params);
        bundleTemp.putString("apiName", apiName);
        bundleTemp.putString("itemName", itemName);
        int i = 1;
        for (Map<String, Object> data : customDataList) {
            Map<String, Object> addressInfo = (Map<String, Object>) data.get("addressInfo");
            bundleTemp.putString("title" + i, "申請項目");
            bundleTemp.putString("value" + i, "停電報修");
            // The row number is appended after the base key, so customer 1 uses
            // "title21"/"value21" and "title31"/"value31".
            bundleTemp.putString("title2" + i, "電號");
            bundleTemp.putString("value2" + i, data.get("custNo").toString());
            bundleTemp.putString("title3" + i, "用電地址");
            bundleTemp.putString("value3" + i, addressInfo.get("fullAddress").toString());
            i++;
        }
        // i starts at 1 and goes up after each row, so confirmCount is the row count plus one; the
        // single customer from toblackoutAddr gives 2.
        bundleTemp.putInt("confirmCount", i);
        Intent intent = new Intent(getActivity(), ApplyBlackoutConfirmActivity.class);
        intent.putExtras(bundleTemp);
        startActivity(intent);
    }

    //----------PermissionsTool----------
    private void check_permission() {
        // When the permission is missing, this method only requests it and does not dial; the
        // request carries REQUEST_PHONE as its code.
        int checkcallphonePermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE");
        if (checkcallphonePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CALL_PHONE"}, REQUEST_PHONE);
        } else {
            InputValidator.dialPhone(getActivity(), "1911");//已開啟撥打電話權限
        }

    }

    /**
     * Request code passed to requestPermissions so the permission result can be matched to this
     * request.
     */
    private static final int REQUEST_PHONE = 1;

    /**
     * Only afterTextChanged does any work; this and onTextChanged exist because TextWatcher
     * requires them.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * One watcher serves all three picker dialogs. The road dialog is checked first, then town,
     * then city, and filtering runs only when the changed text's hash code equals that of the
     * dialog's own filter field.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        editable.hashCode();
        String townDialog1 = cityDialog + "\n" + townDialog + "\n" + roadDialog;
        townDialog1.toString();
        if (roadDialog != null) {
            EditText path = roadDialog.findViewById(R.id.road_editText);
            path.getText().hashCode();
            if (editable.hashCode() == path.getText().hashCode()) {
                checkRoadEdit();
            }
        } else if (townDialog != null) {
            EditText path = townDialog.findViewById(R.id.road_editText);
            path.getText().hashCode();
            if (editable.hashCode() == path.getText().hashCode()) {
                checkTownEdit();
            }
        } else if (cityDialog != null) {
            EditText path = cityDialog.findViewById(R.id.road_editText);
            path.getText().hashCode();
            if (editable.hashCode() == path.getText().hashCode()) {
                checkCityEdit();
            }
        }
    }

    /**
     * Keeps the cities whose name matches the typed text, or all of them when the field is empty,
     * and rebuilds cityKey and cityCode with the picker range. No match leaves cityKey empty and
     * shows a single blank entry, which the OK handler treats as no choice.
     */
    private void checkCityEdit() {
        EditText path = cityDialog.findViewById(R.id.road_editText);
        String pathText = path.toString();
        NumberPicker np = cityDialog.findViewById(R.id.numberPicker);
        List<Map<String, Object>> dataList = new ArrayList<>();
        String input = path.getText().toString();
        for (Map<String, Object> data : cityList) {
            // The empty-field check comes first, so clearing the text brings back every city.
            boolean isAllow = ApplyFormHelper.matchesText(path, "") || ApplyFormHelper.matchesField(data, "cityName", input);
            if (isAllow) {
                dataList.add(data);
            }
        }
        // Displayed values are cleared before the range changes because NumberPicker rejects a
        // displayed array shorter than its range. Example: going from 5 names to 2 means clear,
        // then max 1, then the 2 names.
        np.setDisplayedValues(null);//clean old data
        if (dataList.size() == 0) {
            cityKey = new String[dataList.size()];
            // In the no-match case cityCode keeps its previous contents; only cityKey is emptied,
            // and that is the array OK checks.
            np.setMaxValue(0);
            np.setDisplayedValues(defaultRoadKey);//避免沒有資料的系統消息
            np.setValue(zeroValue);//避免未選擇到確定顯示值
        } else {
            cityKey = new String[dataList.size()];
            cityCode = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                cityKey[i] = dataList.get(i).get("cityName").toString();
                cityCode[i] = dataList.get(i).get("cityId").toString();
                // An empty name shows as the blank label with the default code, the same
                // substitution the road dialog makes.
                if (cityKey[i].length() == zeroValue) {//沒有資料時預設值
                    cityKey[i] = defaultRoadKey[zeroValue];
                    cityCode[i] = defaultRoadCode[zeroValue];
                }
            }
            np.setMaxValue(cityKey.length - 1);
            np.setMinValue(0);
            np.setDisplayedValues(cityKey);
        }
    }

    /**
     * Same filtering as checkCityEdit, applied to townList and the townKey and townCode arrays
     * read by the town dialog's OK button.
     */
    private void checkTownEdit() {
        EditText path = townDialog.findViewById(R.id.road_editText);
        String pathText = path.toString();
        NumberPicker np = townDialog.findViewById(R.id.numberPicker);
        List<Map<String, Object>> dataList = new ArrayList<>();
        String input = path.getText().toString();
        for (Map<String, Object> data : townList) {
            boolean isAllow = ApplyFormHelper.matchesText(path, "") || ApplyFormHelper.matchesField(data, "townName", input);
            if (isAllow) {
                dataList.add(data);
            }
        }
        // Clearing first keeps NumberPicker from refusing a display array shorter than its current
        // range.
        np.setDisplayedValues(null);//clean old data
        if (dataList.size() == 0) {
            townKey = new String[dataList.size()];
            np.setMaxValue(0);
            np.setDisplayedValues(defaultRoadKey);//避免沒有資料的系統消息
            np.setValue(zeroValue);//避免未選擇到確定顯示值
        } else {
            townKey = new String[dataList.size()];
            townCode = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                townKey[i] = dataList.get(i).get("townName").toString();
                townCode[i] = dataList.get(i).get("townId").toString();
                if (townKey[i].length() == zeroValue) {//沒有資料時預設值
                    townKey[i] = defaultRoadKey[zeroValue];
                    townCode[i] = defaultRoadCode[zeroValue];
                }
            }
            np.setMaxValue(townKey.length - 1);
            np.setMinValue(0);
            np.setDisplayedValues(townKey);
        }
    }

    /**
     * Same filtering as checkCityEdit, applied to roadList and the roadKey and roadCode arrays
     * that the road dialog's OK sends to custByAddrCode.
     */
    private void checkRoadEdit() {
        EditText path = roadDialog.findViewById(R.id.road_editText);
        String pathText = path.toString();
        NumberPicker np = roadDialog.findViewById(R.id.numberPicker);
        List<Map<String, Object>> dataList = new ArrayList<>();
        String input = path.getText().toString();
        for (Map<String, Object> data : roadList) {
            boolean isAllow = ApplyFormHelper.matchesText(path, "") || ApplyFormHelper.matchesField(data, "roadName", input);
            if (isAllow) {
                dataList.add(data);
            }
        }
        np.setDisplayedValues(null);//clean old data
        if (dataList.size() == 0) {
            // An empty roadKey makes the road dialog's OK skip the customer request.
            roadKey = new String[dataList.size()];
            np.setMaxValue(0);
            np.setDisplayedValues(defaultRoadKey);//避免沒有資料的系統消息
            np.setValue(zeroValue);//避免未選擇到確定顯示值
        } else {
            roadKey = new String[dataList.size()];
            roadCode = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                roadKey[i] = dataList.get(i).get("roadName").toString();
                roadCode[i] = dataList.get(i).get("roadId").toString();
                if (roadKey[i].length() == zeroValue) {//沒有資料時預設值
                    roadKey[i] = defaultRoadKey[zeroValue];
                    roadCode[i] = defaultRoadCode[zeroValue];
                }
            }
            np.setMaxValue(roadKey.length - 1);
            np.setMinValue(0);
            np.setDisplayedValues(roadKey);
        }
    }

    /**
     * Shows progress and posts a one-number list to the blackout info endpoint. Only code 1 with
     * non-"null" data reaches doAddSingleView. Other codes show no message, while exceptions show
     * the generic error dialog.
     */
    public void toGetInfo(String customNo) {
        ArrayList<String> customNoList = new ArrayList<>();
        customNoList.add(customNo);
        //progress_dialog
        progress_dialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("customNoList", customNoList);
        new RequestTask().execute("POST", "applyCase/blackout/info", globalVariable.getStringPreference("access_token", getActivity()),
                params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> map) {
                        try {
                            Integer error = (Integer) map.get("code");
                            if (error == 1) {
                                if (!map.get("data").toString().equals("null")) {
                                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) map.get("data");
                                    doAddSingleView((ArrayList<Map<String, Object>>) dataList);
                                }
                            }
                        } catch (Exception ex) {
                            int i = zeroValue;
                            Log.getStackTraceString(ex);
                            if (isAdded()) {
                                globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            //連線有異常
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> map) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Renders outage information for the first customer in the response. Work items are listed
     * when present. Otherwise the "omsInfo" summary is shown if its result is true, and everything
     * is hidden if it is false. An empty response hides both areas.
     */
    private void doAddSingleView(ArrayList<Map<String, Object>> data) {
        if (data.size() == 0) {
            single_zone.setVisibility(View.GONE);
            info_zone.setVisibility(View.GONE);
            return;
        }
        LinearLayout info_layout = single_zone.findViewById(R.id.info_layout);
        // Clears rows from an earlier customer, so each call shows only the current customer's
        // information.
        info_layout.removeAllViews();
        ArrayList<Map<String, Object>> infoList = new ArrayList<>();
        String customNo = data.get(0).get("customNo").toString();
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> map = data.get(i);
            // Only entries for the first entry's customer number count; an "infoList" equal to ""
            // counts as none, and the last matching entry wins.
            if (MediaDialogUtil.isFieldEqual(map, "customNo", customNo) && !map.get("infoList").equals("")) {
                infoList = (ArrayList<Map<String, Object>>) map.get("infoList");
            }
        }
        for (int k = 0; k < infoList.size(); k++) {
            Map<String, Object> map = infoList.get(k);
            Objects.toString(map);
            View infoView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
            TextView title1 = infoView.findViewById(R.id.content1_textView);
            TextView title11 = infoView.findViewById(R.id.content11_textView);
            TextView title2 = infoView.findViewById(R.id.content2_textView);
            // Start and end text go on two lines of the same field.
            String content2 = map.get("startDatetimeText").toString() + "\n" + map.get("endDatetimeText").toString();

            title1.setText(map.get("workId").toString());
            title11.setText(map.get("workDesc").toString());
            title2.setText(content2);

            info_layout.addView(infoView);
        }
        // The omsInfo fallback needs a HashMap with a Boolean "result"; when result is false, the
        // method returns with both areas still hidden.
        if (infoList.size() == 0) {
            single_zone.setVisibility(View.GONE);
            info_zone.setVisibility(View.GONE);
            HashMap<String, Object> omsMap = (HashMap<String, Object>) data.get(0).get("omsInfo");
            Boolean result = (Boolean) omsMap.get("result");
            if (!result) {
                return;
            }
            String status = omsMap.get("type").toString();

            single_zone.setVisibility(View.VISIBLE);
            View infoView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
            LinearLayout content11_zone = infoView.findViewById(R.id.content11_zone);
            content11_zone.setVisibility(View.GONE);
            TextView title1 = infoView.findViewById(R.id.title1_textView);
            TextView title2 = infoView.findViewById(R.id.title2_textView);
            TextView content1 = infoView.findViewById(R.id.content1_textView);
            TextView content2 = infoView.findViewById(R.id.content2_textView);

            TextView info_textView = single_zone.findViewById(R.id.info_textView);
            info_textView.setText(omsMap.get("typeName").toString());

            // Type "E" shows when the report was received and its handling status; any other type
            // shows a start and end time.
            if (status.equals("E")) {
                title1.setText("接獲通報時間");
                title2.setText("處理情形");
                content1.setText(omsMap.get("startDatetime").toString());
                content2.setText(omsMap.get("statusName").toString());
            } else {
                title1.setText("開始時間");
                title2.setText("結束時間");
                content1.setText(omsMap.get("startDatetime").toString());
                content2.setText(omsMap.get("endDatetime").toString());
            }
            info_layout.addView(infoView);
            info_zone.setVisibility(View.VISIBLE);
            single_zone.setVisibility(View.VISIBLE);
            info_layout.setVisibility(View.VISIBLE);
            // The work-notice note is hidden for the summary view and shown again in the work-item
            // branch below.
            note_textView.setVisibility(View.GONE);
            ImageView info_index_image2 = single_zone.findViewById(R.id.info_index_image2);
            // The layout was just made visible, so the arrow starts pointing up; each tap flips
            // the layout's visibility and swaps the arrow to match.
            info_index_image2.setImageResource((info_layout.getVisibility() == View.VISIBLE) ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
            info_index_image2.setVisibility(View.INVISIBLE);
            info_index_image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info_layout.setVisibility(info_layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    info_index_image2.setImageResource((info_layout.getVisibility() == View.VISIBLE) ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
                }
            });
        } else {
            info_zone.setVisibility(View.VISIBLE);
            single_zone.setVisibility(View.VISIBLE);
            info_layout.setVisibility(View.VISIBLE);
            // The note with the clickable link is shown only when work items are listed.
            note_textView.setVisibility(View.VISIBLE);
            ImageView info_index_image2 = single_zone.findViewById(R.id.info_index_image2);
            info_index_image2.setImageResource((info_layout.getVisibility() == View.VISIBLE) ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
            // The arrow is invisible, yet its listener still toggles the info layout and swaps the
            // icon the same way as the summary branch.
            info_index_image2.setVisibility(View.INVISIBLE);
            info_index_image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info_layout.setVisibility(info_layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    info_index_image2.setImageResource((info_layout.getVisibility() == View.VISIBLE) ? R.drawable.icon_tiny_arrow_up_black : R.drawable.icon_tiny_arrow_down_black);
                }
            });
        }
    }

}
