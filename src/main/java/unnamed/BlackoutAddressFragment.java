/*
 * Runs a cascading address picker for reporting a power outage by address, then shows outage
 * details and starts the report. requestCities fills cityList and enables the city button. A
 * confirmed city loads towns through requestTowns, or loads roads directly through requestRoads
 * when the city has noTown set. A confirmed road calls fetchCustomersByAddress, whose results feed
 * the AutoCompleteTextView suggestions. Tapping a suggestion queries outage info for display, and
 * the send button runs checkByAddress before opening the confirmation activity. Every network call
 * shares progressDialog and reads the stored access token.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.ApplyBlackoutAddrAdapter;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutConfirmV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

/**
 * The fragment is both the click listener for its own buttons and the TextWatcher for the search
 * box in each picker dialog. afterTextChanged works out which dialog is open from the cityDialog,
 * townDialog and roadDialog fields.
 */
public class BlackoutAddressFragment extends Fragment implements View.OnClickListener, TextWatcher {
    
    /**
     * A single progress dialog is shared by every request. Each request's callback dismisses it,
     * whether the request succeeds, fails or times out.
     */
    public Dialog progressDialog;
    public GlobalVariable globalVariable;
    public View rootView;

    public LinearLayout closeBtn, sendBtn;
    public LinearLayout addr1Btn, addr2Btn, addr3Btn, addr4Btn;
    public TextView addr1TextView, addr2TextView, addr3TextView;
    public AutoCompleteTextView addr4EditText;
    /**
     * Holds the customer entries returned for the chosen road and backs the suggestion dropdown.
     * selectedIndex indexes into this list, so replacing the list must also reset selectedIndex,
     * as showAddressSuggestions does.
     */
    public ArrayList custList = new ArrayList();
    /**
     * Holds only the one entry chosen for submission. submitSelectedAddress clears it before
     * adding, and openConfirmActivity builds one confirm row per element.
     */
    public List selectedList = new ArrayList();
    public ArrayList accountList = new ArrayList();
    /**
     * Raw server lists of maps, each with name and id keys. They stay unfiltered; the picker
     * arrays are rebuilt from them each time a picker opens.
     */
    public ArrayList cityList = new ArrayList(), townList = new ArrayList(), roadList = new ArrayList();
    /**
     * Each field is non-null only while its picker dialog is open, because the dialog's OK handler
     * nulls it after dismissing. afterTextChanged relies on this to route typing to the right
     * filter.
     */
    public Dialog cityDialog, townDialog, roadDialog;
    /**
     * Set from the confirmed city's "noTown" flag. When true, the town step is skipped and
     * defaultTownId stands in for the town id.
     */
    public boolean noTown = false;
    /**
     * Parallel arrays: index i of the names array matches index i of the ids array. The filter
     * methods replace them with filtered copies, so the picker value indexes the filtered arrays.
     */
    public String[] cityNames, cityIds, townNames, townIds, roadNames, roadIds;
    /**
     * The last confirmed picker positions. Each is reused as the start value the next time its
     * picker opens.
     */
    public int cityIndex = 0, townIndex = 0, roadIndex = 0;
    /**
     * Captured when a city is confirmed, so the road step does not depend on cityIds, which
     * filtering may have shrunk.
     */
    private String selectedCityId = "";
    public String[] placeholderNames = new String[]{" "}, placeholderIds = new String[]{"0000"};//路名若為空則帶入placeholder
    /**
     * Filled from the city map's "defaultTownId" when noTown is true, and sent as the town id in
     * the customer lookup.
     */
    public String defaultTownId = "";

    public TextView noteTextView;
    /**
     * The note link reads this field at tap time, so the value assigned at the end of initViews is
     * the one that gets opened.
     */
    public String helpUrl = "https://www.power-company.example/tc/page.aspx?mid=107&cid=4127&cchk=5e042263-4120-4b43-9763-d341bbd4fbb3";

    /**
     * singleZone holds the outage rows and infoZone wraps the info section. Both stay hidden until
     * refreshBlackoutInfo receives data.
     */
    public View singleZone, infoZone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before initViews, since every lookup there goes through
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_apply_blackout_addr_v3, container, false);
        initViews();
        globalVariable.logFunctionEvent(getActivity(), "Y", "報修", "報修-停電-地址報修");
        return rootView;
    }

    /**
     * 建立畫面
     */
    public final void initViews() {
        // The application object is cast to GlobalVariable, and this must happen before anything
        // else here, because the progress dialog, the requests and the event log call in
        // onCreateView all go through it.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(getActivity(), progressDialog);
        LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);
        closeBtn = rootView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);
        sendBtn = rootView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        // Must come after progressDialog is created, because initAddressViews immediately calls
        // requestCities, which shows that dialog.
        initAddressViews();
        initBlackoutInfo();
        setupNote();
        // Runs after setupNote; the link handler reads the field lazily, so this later value still
        // applies.
        helpUrl = "" + globalVariable.getWebLink(getActivity(), "117");
    }

    /**
     * 停電資訊區
     */
    public final void initBlackoutInfo() {
        // Both info areas start hidden, and the name row inside singleZone is hidden permanently.
        infoZone = rootView.findViewById(R.id.info_zone);
        infoZone.setVisibility(View.GONE);
        singleZone = rootView.findViewById(R.id.single_zone);
        singleZone.findViewById(R.id.name_layout).setVisibility(View.GONE);
    }

    /**
     * 地址預設
     */
    public final void initAddressViews() {
        addr1Btn = (LinearLayout) rootView.findViewById(R.id.addr1_btn);
        addr2Btn = (LinearLayout) rootView.findViewById(R.id.addr2_btn);
        addr3Btn = (LinearLayout) rootView.findViewById(R.id.addr3_btn);
        addr4Btn = (LinearLayout) rootView.findViewById(R.id.addr4_btn);
        addr4EditText = (AutoCompleteTextView) rootView.findViewById(R.id.addr4_editText);
        addr1TextView = (TextView) rootView.findViewById(R.id.addr1_textView);
        addr2TextView = (TextView) rootView.findViewById(R.id.addr2_textView);
        addr3TextView = (TextView) rootView.findViewById(R.id.addr3_textView);
        // Only the city button is wired here, and only after the city list loads. The town and
        // road buttons get listeners later, when their lists arrive.
        requestCities();
    }

    /**
     * 查詢停電
     */
    public void queryBlackoutInfo(Map custObj) {
        // The same four fields that submitSelectedAddress sends are built here: the phone number
        // from encrypted preferences, the device id, the entry's addressInfo map and notify type
        // "A".
        HashMap params = new HashMap();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("addressInfo", (Map)custObj.get("addressInfo"));
        params.put("notifyType", "A");
        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        // Unlike the other requests, this one does not show progressDialog before sending, but its
        // callbacks still dismiss it.
        new RequestTask().execute("POST", "applyCase/blackout/info/addr", accessToken, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        // A JSON null arrives as an object whose text is "null". In that case the
                        // info section is left as it was.
                        if (!result.get("data").toString().equals("null")) {
                            ArrayList accountList = (ArrayList) result.get("data");
                            refreshBlackoutInfo(accountList);
                        }
                    }
                } catch (Exception e) {
                    // The isAdded check keeps a reply that arrives after the fragment is detached
                    // from reaching getResources, which would throw.
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 顯示停電資訊
     */
    public final void refreshBlackoutInfo(ArrayList list) {
        // An empty list hides both zones, so any earlier outage shown for another address
        // disappears.
        if (list.size() == 0) {
            singleZone.setVisibility(View.GONE);
            infoZone.setVisibility(View.GONE);
        } else {
            View customView;
            LinearLayout infoLayout = (LinearLayout) singleZone.findViewById(R.id.info_layout);
            // Old rows are removed first, so selecting a new suggestion replaces the rows instead
            // of stacking them.
            infoLayout.removeAllViews();
            ArrayList infoList = new ArrayList();
            // The first entry's customNo is the key. For entries A, A and B, where only the second
            // A has a non-empty infoList, that second list is used. If several matching entries
            // carry lists, the last one wins.
            String customNo = ((Map)list.get(0)).get("customNo").toString();
            for (int i = 0; i < list.size(); i++) {
                Map obj = (Map) list.get(i);
                if (customNo.equals(obj.get("customNo").toString()) && !obj.get("infoList").equals("")) {
                    infoList = (ArrayList) obj.get("infoList");
                }
            }
            for (int i = 0; i < infoList.size(); i++) {
                Map obj = (Map) infoList.get(i);
                LayoutInflater li = LayoutInflater.from(getActivity());
                customView = li.inflate(R.layout.layout_apply_blackout_info_item, null);
                TextView content1TextView = customView.findViewById(R.id.content1_textView);
                TextView content11TextView = customView.findViewById(R.id.content11_textView);
                TextView content2TextView = customView.findViewById(R.id.content2_textView);

                // Start and end texts are joined with a newline, so the period shows on two lines
                // in one view.
                String period = obj.get("startDatetimeText").toString() + "\n" + obj.get("endDatetimeText").toString();
                content1TextView.setText(obj.get("workId").toString());
                content11TextView.setText(obj.get("workDesc").toString());
                content2TextView.setText(period);

                infoLayout.addView(customView);
            }
            
            // With no scheduled work, the section falls back to the first entry's omsInfo map.
            // Nothing is shown unless its "result" flag is true.
            if (infoList.size() == 0) {
                singleZone.setVisibility(View.GONE);
                infoZone.setVisibility(View.GONE);

                //omsInfo
                HashMap omsInfo = (HashMap) ((Map) list.get(0)).get("omsInfo");
                // The casts assume omsInfo is a HashMap and result is a Boolean. Any other shape
                // throws, and the exception lands in the caller's catch, which shows the generic
                // error.
                boolean result = (boolean) omsInfo.get("result");
                if (result) {
                    String type = omsInfo.get("type").toString();
                    singleZone.setVisibility(View.VISIBLE);
                    LayoutInflater li = LayoutInflater.from(getActivity());
                    customView = li.inflate(R.layout.layout_apply_blackout_info_item_v3, null);
                    customView.findViewById(R.id.content11_zone).setVisibility(View.GONE);

                    TextView title1TextView = customView.findViewById(R.id.title1_textView);
                    TextView title2TextView = customView.findViewById(R.id.title2_textView);
                    TextView content1TextView = customView.findViewById(R.id.content1_textView);
                    TextView content2TextView = customView.findViewById(R.id.content2_textView);

                    TextView infoTextView = singleZone.findViewById(R.id.info_textView);
                    infoTextView.setText(omsInfo.get("typeName").toString());

                    // Type "E" labels the two rows as report time and handling status
                    // (statusName). Every other type shows start and end times.
                    if (type.equals("E")) {
                        title1TextView.setText("接獲通報時間");
                        title2TextView.setText("處理情形");
                        content1TextView.setText(omsInfo.get("startDatetime").toString());
                        content2TextView.setText(omsInfo.get("statusName").toString());
                    } else {
                        title1TextView.setText("開始時間");
                        title2TextView.setText("結束時間");
                        content1TextView.setText(omsInfo.get("startDatetime").toString());
                        content2TextView.setText(omsInfo.get("endDatetime").toString());
                    }

                    infoLayout.addView(customView);

                    infoZone.setVisibility(View.VISIBLE);
                    singleZone.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.VISIBLE);
                    // The note about scheduled work is hidden in this branch and shown in the
                    // scheduled-work branch below.
                    noteTextView.setVisibility(View.GONE);

                    ImageView indexImage = (ImageView) singleZone.findViewById(R.id.info_index_image2);
                    indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                    // The arrow's icon is set to match the expanded state, and the arrow is then
                    // made INVISIBLE, so it keeps its space in the layout.
                    indexImage.setVisibility(View.INVISIBLE);

                    indexImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips infoLayout between VISIBLE and GONE, then picks the up arrow
                            // when expanded and the down arrow when collapsed.
                            int visibility = infoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                            infoLayout.setVisibility(visibility);
                            indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                        }
                    });
                }
            } else {
                infoZone.setVisibility(View.VISIBLE);
                singleZone.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                // Scheduled-work rows are present here, so the note linking to the published
                // notice is shown with them.
                noteTextView.setVisibility(View.VISIBLE);
                ImageView indexImage = (ImageView) singleZone.findViewById(R.id.info_index_image2);
                indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                indexImage.setVisibility(View.INVISIBLE);

                indexImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int visibility = infoLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                        infoLayout.setVisibility(visibility);
                        indexImage.setImageResource(infoLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_tiny_arrow_up_black:R.drawable.icon_tiny_arrow_down_black);
                    }
                });
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn: {
                // Closing works by clicking the hosting activity's back_btn, so this needs an
                // activity whose layout has that ImageView.
                ImageView backBtn = (ImageView) getActivity().findViewById(R.id.back_btn);
                backBtn.performClick();
                break;
            }
            case R.id.send_btn:
                // When no suggestion was picked, selectedIndex is -1 and the else branch below
                // opens the call dialog. If the typed text also fails
                // InputValidator.isLetterOrChinese, the error dialog is shown first.
                if (selectedIndex == -1 && !InputValidator.isLetterOrChinese(addr4EditText.getText().toString()))
                    globalVariable.showSimpleErrorDialog(getActivity(), "門牌號碼需為中英文字");
                // Submission needs a non-empty custList and a chosen index. Both are set only
                // through the suggestion dropdown.
                if (custList != null && custList.size() != 0 && selectedIndex != -1)
                    submitSelectedAddress((Map) custList.get(selectedIndex));
                else
                    showCall1911Dialog();
                break;
            case R.id.addr1_btn: {
                showCityPicker();
                break;
            }
            case R.id.addr2_btn: {
                showTownPicker();
                break;
            }
            case R.id.addr3_btn: {
                showRoadPicker();
                break;
            }
        }
    }

    /**
     * When the lookup returned no entries, the user is offered a call instead. Otherwise the
     * dropdown is rebound to the new list.
     */
    public void showAddressSuggestions() {
        if (custList.size() == 0) {
            showCall1911Dialog();
        } else {
            ApplyBlackoutAddrAdapter adapter = new ApplyBlackoutAddrAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, custList);
            // The old index would point into the previous list, so it is reset along with the
            // typed text.
            selectedIndex = -1;
            addr4EditText.setText("");
            addr4EditText.setAdapter(adapter);
            // A threshold of 1 opens the dropdown after the first typed character.
            addr4EditText.setThreshold(1);
            addr4EditText.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * The arrays are rebuilt from the full cityList each time the picker opens, so a filter typed
     * in an earlier session does not carry over.
     */
    public void showCityPicker() {
        if (cityList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");
        } else {
            cityNames=new String[cityList.size()];
            cityIds=new String[cityList.size()];
            for (int i = 0; i < cityList.size(); i++) {
                cityNames[i] = ((Map) cityList.get(i)).get("cityName").toString();
                cityIds[i] = ((Map) cityList.get(i)).get("cityId").toString();
            }

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog_v3);
            // Not cancelable, so only the OK button closes it, and that handler clears cityDialog.
            // This keeps the field in step with the dialog.
            dialog.setCancelable(false);
            TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);

            TextView title = dialog.findViewById(R.id.title);
            title.setText("選擇縣市");

            EditText editText = dialog.findViewById(R.id.road_editText);
            // The fragment watches the dialog's search box. Its afterTextChanged calls
            // filterCities while cityDialog is set and no town or road dialog is open.
            editText.addTextChangedListener(this);

            TextInputLayout textInputLayout = dialog.findViewById(R.id.til_road);
            textInputLayout.setHint("輸入縣市");

            final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
            // The range is 0 to length minus 1. For example, 22 cities give values 0 to 21, shown
            // through the displayed names.
            picker.setMaxValue(cityNames.length - 1);
            picker.setMinValue(0);
            // cityIndex must be inside the new range; it was taken from a picker built on cityList
            // or on a filtered subset of it.
            picker.setValue(cityIndex);
            picker.setDisplayedValues(cityNames);
            picker.setWrapSelectorWheel(true);
            // Blocking descendant focus stops the picker's inner text field from taking keyboard
            // input, so the search box is the only input.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // The field is nulled so that afterTextChanged stops routing text to the
                    // now-closed picker.
                    cityDialog = null;

                    // An empty cityNames means the filter matched nothing and the picker shows
                    // only the placeholder. The OK press then changes nothing.
                    if (cityNames.length != 0) {
                        cityIndex = picker.getValue();
                        String cityId = cityIds[cityIndex];
                        String itemText = cityNames[cityIndex];
                        selectedCityId = cityId;

                        Map city = null;
                        // Matching on both id and name finds the entry in the full list even when
                        // the picker arrays were filtered. noTown is read from that entry.
                        for (Object obj : cityList) {
                            if (cityId.equals(((Map) obj).get("cityId").toString()) && itemText.equals(((Map) obj).get("cityName").toString())) {
                                city = (Map) obj;
                                noTown = (boolean) city.get("noTown");
                            }
                        }

                        // Picking a different city clears the town and road labels and unbinds
                        // their buttons, until the new list request re-enables one of them.
                        if (!itemText.equals(addr1TextView.getText().toString())) {
                            addr2TextView.setText("");
                            addr3TextView.setText("");
                            addr2Btn.setOnClickListener(null);
                            addr3Btn.setOnClickListener(null);
                        }

                        addr1TextView.setText(itemText);

                        // With noTown, roads are requested for the city's default town and the
                        // town button stays unbound. Otherwise towns are requested for the city.
                        if (noTown) {
                            defaultTownId = city.get("defaultTownId").toString();
                            requestRoads(defaultTownId);
                        } else {
                            requestTowns(cityId);
                        }
                    }
                }
            });

            // Stored so that afterTextChanged and filterCities can find this dialog's views.
            cityDialog = dialog;
            cityDialog.show();
            dialog.show();
        }
    }

    /**
     * Follows the same pattern as showCityPicker over townList. It opens only after requestTowns
     * has loaded a non-empty list.
     */
    public void showTownPicker() {
        if (townList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");
        } else {
            townNames=new String[townList.size()];
            townIds=new String[townList.size()];
            for (int i = 0; i < townList.size(); i++) {
                townNames[i] = ((Map) townList.get(i)).get("townName").toString();
                townIds[i] = ((Map) townList.get(i)).get("townId").toString();
            }

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog_v3);
            dialog.setCancelable(false);
            TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);

            TextView title = dialog.findViewById(R.id.title);
            title.setText("選擇鄉鎮市區");

            EditText editText = dialog.findViewById(R.id.road_editText);
            editText.addTextChangedListener(this);

            TextInputLayout textInputLayout = dialog.findViewById(R.id.til_road);
            textInputLayout.setHint("輸入鄉鎮市區");

            final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
            picker.setMaxValue(townNames.length - 1);
            picker.setMinValue(0);
            picker.setValue(townIndex);
            picker.setDisplayedValues(townNames);
            picker.setWrapSelectorWheel(true);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    townDialog = null;

                    // townIds is read at the same index, which stays valid because the filter
                    // rebuilds townNames and townIds together.
                    if (townNames.length != 0) {
                        townIndex = picker.getValue();
                        String townId = townIds[townIndex];
                        String itemText = townNames[townIndex];
                        // The road list for the new town is requested before the labels change.
                        // The road label is cleared only when the town text differs.
                        requestRoads(townId);
                        if (!itemText.equals(addr2TextView.getText().toString())) {
                            addr3TextView.setText("");
                            addr3Btn.setOnClickListener(null);
                        }
                        addr2TextView.setText(itemText);
                    }

                }
            });

            townDialog = dialog;
            townDialog.show();
            dialog.show();
        }
    }

    /**
     * Reachable after requestRoads succeeds. Confirming a road triggers the customer lookup.
     */
    public void showRoadPicker() {
        if (roadList.size() == 0) {
            globalVariable.showSimpleErrorDialog(getActivity(), "系統發生錯誤");
        } else {
            roadNames=new String[roadList.size()];
            roadIds=new String[roadList.size()];
            for (int i = 0; i < roadList.size(); i++) {
                roadNames[i] = ((Map) roadList.get(i)).get("roadName").toString();
                roadIds[i] = ((Map) roadList.get(i)).get("roadId").toString();
                // An empty road name would show a blank row that cannot be told apart, so the
                // placeholder " " with id "0000" is substituted for it.
                if (roadNames[i].length() == 0) {
                    roadNames[i] = placeholderNames[0];
                    roadIds[i] = placeholderIds[0];
                }
            }

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_road_dialog_v3);
            dialog.setCancelable(false);
            TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);

            TextView title = dialog.findViewById(R.id.title);
            title.setText("選擇路名");

            EditText editText = dialog.findViewById(R.id.road_editText);
            editText.addTextChangedListener(this);

            final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
            // Displayed values are set before the range; the new array's length matches the range
            // set next.
            picker.setDisplayedValues(roadNames);
            picker.setMaxValue(roadNames.length - 1);
            picker.setMinValue(0);
            picker.setValue(roadIndex);
            picker.setWrapSelectorWheel(true);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    roadDialog = null;

                    if (roadNames.length != 0) {
                        roadIndex = picker.getValue();
                        addr3TextView.setText(roadNames[roadIndex]);
                        // The city id is the one stored when the city was confirmed. townIds may
                        // be a filtered array while townIndex was chosen earlier.
                        String cityId = selectedCityId;
                        // With noTown there was no town choice, so the city's default town id is
                        // used instead of townIds.
                        String townId = noTown ? defaultTownId : townIds[townIndex];
                        // When the filter matched nothing, no lookup is made.
                        String roadId = roadIds[roadIndex];
                        // This is the only entry point to the customer lookup. Its result feeds
                        // custList and the suggestion dropdown.
                        fetchCustomersByAddress(cityId, townId, roadId);
                    }
                }
            });

            roadDialog = dialog;
            roadDialog.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Order matters: road, then town, then city. Each OK handler nulls its own field, so
        // normally at most one of these is set.
        if (roadDialog != null) {
            EditText editText = (EditText) roadDialog.findViewById(R.id.road_editText);
            // Comparing hash codes of the Editable checks that the change came from this dialog's
            // search box, not from another watched field.
            int viewId = editText.getText().hashCode();
            if (editable.hashCode() == viewId) {
                filterRoads();
            }
        } else if (townDialog != null) {
            EditText editText = (EditText) townDialog.findViewById(R.id.road_editText);
            int viewId = editText.getText().hashCode();
            if (editable.hashCode() == viewId) {
                filterTowns();
            }
        } else if (cityDialog != null) {
            EditText editText = (EditText) cityDialog.findViewById(R.id.road_editText);
            int viewId = editText.getText().hashCode();
            if (editable.hashCode() == viewId) {
                filterCities();
            }
        }
    }

    /**
     * Rebuilds cityNames and cityIds from the cities whose name contains the typed text. Empty
     * text keeps all of them, so typing and then deleting restores the full list.
     */
    public final void filterCities() {
        EditText editText = (EditText) cityDialog.findViewById(R.id.road_editText);
        final NumberPicker picker = (NumberPicker) cityDialog.findViewById(R.id.numberPicker);
        ArrayList<Map> filteredList = new ArrayList<>();
        String filterStr = editText.getText().toString();
        for (Object item : cityList) {
            Map obj = (Map) item;
            // The match is a substring test, case-sensitive as String.contains is. For example,
            // typing one character keeps every city whose name includes that character.
            if (editText.getText().toString().equals("") || obj.get("cityName").toString().contains(filterStr))
                filteredList.add(obj);
        }
        // Displayed values are cleared first, so changing the max value does not index the old
        // array while it is sized for the previous range.
        picker.setDisplayedValues(null);

        // With no match, cityNames becomes empty while cityIds keeps its old contents. The picker
        // shows the single placeholder, and the OK handler's length check skips the selection.
        if (filteredList.size() == 0) {
            cityNames = new String[filteredList.size()];

            picker.setMaxValue(0);
            picker.setDisplayedValues(placeholderNames);
            picker.setValue(0);
        } else {
            cityNames = new String[filteredList.size()];
            cityIds = new String[filteredList.size()];
            for (int i = 0; i < filteredList.size(); i++) {
                cityNames[i] = ((Map) filteredList.get(i)).get("cityName").toString();
                cityIds[i] = ((Map) filteredList.get(i)).get("cityId").toString();
                if (cityNames[i].length() == 0) {
                    cityNames[i] = placeholderNames[0];
                    cityIds[i] = placeholderIds[0];
                }
            }

            // The range is reset to the filtered size. For example, three matches give 0 to 2,
            // each mapped to cityNames.
            picker.setMaxValue(cityNames.length - 1);
            picker.setMinValue(0);
            picker.setDisplayedValues(cityNames);
        }
    }

    /**
     * Same steps as filterCities, applied to townList and the town arrays.
     */
    public final void filterTowns() {
        EditText editText = (EditText) townDialog.findViewById(R.id.road_editText);
        final NumberPicker picker = (NumberPicker) townDialog.findViewById(R.id.numberPicker);
        ArrayList<Map> filteredList = new ArrayList<>();
        String filterStr = editText.getText().toString();
        for (Object item : townList) {
            Map obj = (Map) item;
            if (editText.getText().toString().equals("") || obj.get("townName").toString().contains(filterStr))
                filteredList.add(obj);
        }
        picker.setDisplayedValues(null);

        if (filteredList.size() == 0) {
            townNames = new String[filteredList.size()];

            picker.setMaxValue(0);
            picker.setDisplayedValues(placeholderNames);
            picker.setValue(0);
        } else {
            townNames = new String[filteredList.size()];
            townIds = new String[filteredList.size()];
            for (int i = 0; i < filteredList.size(); i++) {
                townNames[i] = ((Map) filteredList.get(i)).get("townName").toString();
                townIds[i] = ((Map) filteredList.get(i)).get("townId").toString();
                if (townNames[i].length() == 0) {
                    townNames[i] = placeholderNames[0];
                    townIds[i] = placeholderIds[0];
                }
            }

            picker.setMaxValue(townNames.length - 1);
            picker.setMinValue(0);
            picker.setDisplayedValues(townNames);
        }
    }

    /**
     * Same steps as filterCities, applied to roadList, with the empty-name placeholder
     * substitution.
     */
    public final void filterRoads() {
        EditText editText = (EditText) roadDialog.findViewById(R.id.road_editText);
        final NumberPicker picker = (NumberPicker) roadDialog.findViewById(R.id.numberPicker);
        ArrayList<Map> filteredList = new ArrayList<>();
        String filterStr = editText.getText().toString();
        for (Object item : roadList) {
            Map obj = (Map) item;
            if (editText.getText().toString().equals("") || obj.get("roadName").toString().contains(filterStr))
                filteredList.add(obj);
        }
        picker.setDisplayedValues(null);

        if (filteredList.size() == 0) {
            // On no match roadNames becomes empty, so the road OK ignores the choice and sends no
            // request.
            roadNames = new String[filteredList.size()];

            picker.setMaxValue(0);
            picker.setDisplayedValues(placeholderNames);
            picker.setValue(0);
        } else {
            roadNames = new String[filteredList.size()];
            roadIds = new String[filteredList.size()];
            for (int i = 0; i < filteredList.size(); i++) {
                roadNames[i] = ((Map) filteredList.get(i)).get("roadName").toString();
                roadIds[i] = ((Map) filteredList.get(i)).get("roadId").toString();
                if (roadNames[i].length() == 0) {
                    roadNames[i] = placeholderNames[0];
                    roadIds[i] = placeholderIds[0];
                }
            }

            picker.setMaxValue(roadNames.length - 1);
            picker.setMinValue(0);
            picker.setDisplayedValues(roadNames);
        }
    }

    /**
     * Loads the city list once. A successful reply only stores the list and enables the city
     * button; the picker is built when the button is tapped.
     */
    public final void requestCities() {
        progressDialog.show();
        HashMap params = new HashMap();
        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute("POST", "common/cities", accessToken, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        // The stored list replaces any earlier one, and showCityPicker reads it
                        // each time it opens.
                        cityList = (ArrayList) result.get("data");
                        addr1Btn.setOnClickListener(BlackoutAddressFragment.this);
                    } else {
                        String message = result.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The city id is part of the request path, and the body is empty. Success stores townList and
     * enables the town button.
     */
    public final void requestTowns(String cityId) {
        progressDialog.show();
        HashMap params = new HashMap();
        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute("POST", "common/towns/" + cityId, accessToken, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        townList = (ArrayList) result.get("data");
                        addr2Btn.setOnClickListener(BlackoutAddressFragment.this);
                    } else {
                        String message = result.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Called with a real town id, or with defaultTownId when noTown is set. Success stores
     * roadList and enables the road button.
     */
    public final void requestRoads(String townId) {
        progressDialog.show();
        HashMap params = new HashMap();
        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute("POST", "common/roads/" + townId, accessToken, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        roadList = (ArrayList) result.get("data");
                        addr3Btn.setOnClickListener(BlackoutAddressFragment.this);
                    } else {
                        String message = result.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends the three ids in the body. A successful non-null reply replaces custList and rebuilds
     * the suggestion dropdown.
     */
    public void fetchCustomersByAddress(String cityId, String townId, String roadId) {
        progressDialog.show();
        HashMap params = new HashMap();
        params.put("cityId", cityId);
        params.put("townId", townId);
        params.put("roadId", roadId);

        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute("POST", "applyCase/blackout/custByAddrCode", accessToken, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        // When the server returns a null data value, custList and the dropdown
                        // stay as they were.
                        if (!result.get("data").toString().equals("null")) {
                            custList = (ArrayList) result.get("data");
                            showAddressSuggestions();
                        }
                    } else {
                        // On failure, custList is emptied, so the send button falls through to the
                        // call dialog until a new lookup succeeds.
                        custList.clear();
                        String message = result.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * -1 means no dropdown entry has been chosen. It is set by itemClickListener and reset by
     * showAddressSuggestions.
     */
    public int selectedIndex = -1;

    /**
     * AdapterView.OnItemClickListener，當點選下拉清單中的item時，會執行onItemClick方法
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position comes from the adapter over custList. It is stored for the send button
            // and used right away to query outage info for that entry.
            selectedIndex = position;
            Map custObj = (Map) custList.get(position);
            String custId = custObj.get("custNo").toString();
            queryBlackoutInfo((Map) custList.get(selectedIndex));
        }
    };

    /**
     * The entry is kept in selectedList, so openConfirmActivity can show its address after the
     * check succeeds.
     */
    public final void submitSelectedAddress(Map custObj) {
        selectedList.clear();
        selectedList.add(custObj);

        HashMap params = new HashMap();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("addressInfo", (Map)custObj.get("addressInfo"));
        params.put("notifyType", "A");
        checkByAddress(params);
    }

    /**
     * 依地址檢查報修資料
     */
    public void checkByAddress(HashMap params) {
        // The reply decides the next step. If hasMultiBill is true, the user confirms in a dialog;
        // otherwise the confirmation page opens directly with the same params.
        progressDialog.show();
        String accessToken = globalVariable.getStringPreference("access_token", getActivity());
        new RequestTask().execute("POST", "applyCase/blackout/checkByAddr", accessToken, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    int code = (int) result.get("code");
                    if (code == 1) {
                        if (!result.get("data").toString().equals("null")) {
                            Map datas = (Map) result.get("data");
                            // hasMultiBill and message must be present in data. A missing key
                            // causes a cast failure or a null dereference, which ends in the
                            // generic error dialog.
                            boolean hasMultiBill = (boolean) datas.get("hasMultiBill");
                            String tempMessage = datas.get("message").toString();
                            if (hasMultiBill) {
                                showMultiBillDialog(params, tempMessage);
                            } else {
                                openConfirmActivity(params, "applyCase/blackout/notifiy/addr", "停電通報");
                            }
                        }
                    } else {
                        String message = result.get("message").toString();
                        globalVariable.showSimpleErrorDialog(getActivity(), message);
                    }
                } catch (Exception e) {
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 停電申報多筆確認dialog
     */
    public void showMultiBillDialog(final HashMap params, String message) {
        // Offers two choices: continue to the confirmation page with the same params, or dial the
        // support number.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        // The dialog is shown before its window content is replaced, so the custom layout takes
        // the place of the built-in AlertDialog body.
        dialog.show();
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_blackout_error_dialog_v3, null);
        dialog.getWindow().setContentView(view);
        TextView msgTextView = (TextView) view.findViewById(R.id.msg_textView);
        msgTextView.setText(message);
        LinearLayout okBtn = (LinearLayout) view.findViewById(R.id.ok_btn);
        LinearLayout closeBtn = (LinearLayout) view.findViewById(R.id.close_btn);

        TextView closeTextView = (TextView) view.findViewById(R.id.close_textView);
        TextView okTextView = (TextView) view.findViewById(R.id.ok_textView);

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.btn_close);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okTextView.setText("繼續報修");
        closeTextView.setText("撥打客服");
        closeBtn.setVisibility(View.VISIBLE);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        // The width is the screen width minus 40dp. For example, a 1080px screen at density 2.75
        // gives 1080 - 110 = 970px.
        dialogWindow.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openConfirmActivity(params, "applyCase/blackout/notifiy/addr", "停電通報");
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dials directly through InputValidator, without the permission check that
                // callCustomerService makes.
                InputValidator.dialPhone(getActivity(), "5550100");
            }
        });
    }

    /**
     * 轉換至確認頁面
     */
    public void openConfirmActivity(HashMap params, String apiName, String itemName) {
        // Packs the request params and the API name into a bundle, so the confirmation activity
        // can send the report itself.
        Bundle bundle = new Bundle();
        bundle.putString("type", "addr");
        bundle.putSerializable("params", params);
        bundle.putString("apiName", apiName);
        bundle.putString("itemName", itemName);
        int itemNumber = 1;
        for (Object obj : selectedList) {
            Map tempMap = (Map) obj;
            Map accountObj = (Map)tempMap.get("addressInfo");
            // The keys join a prefix and the row number. For the first row they are title1,
            // value1, title21, value21, title31 and value31.
            bundle.putString("title" + itemNumber, "申請項目");
            bundle.putString("value" + itemNumber, "停電報修");
            bundle.putString("title2" + itemNumber, "電號");
            bundle.putString("value2" + itemNumber, "00000000000");
            bundle.putString("title3" + itemNumber, "用電地址");
            bundle.putString("value3" + itemNumber, accountObj.get("fullAddress").toString());
            itemNumber++;
        }
        // itemNumber has already been incremented past the last row, so one selected entry gives a
        // confirmCount of 2.
        bundle.putInt("confirmCount", itemNumber);
        Intent intent = new Intent(getActivity(), ApplyBlackoutConfirmV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shown when there are no suggestions, or when send is pressed without a chosen entry. OK
     * routes to callCustomerService.
     */
    public void showCall1911Dialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        dialog.show();
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_call_1911_dialog_v3, null);
        dialog.getWindow().setContentView(view);
        LinearLayout closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callCustomerService();
            }
        });
    }

    /**
     * Dials when CALL_PHONE is granted. Otherwise it requests the permission with request code 1
     * and does not dial in this call.
     */
    public final void callCustomerService() {
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result triggers the request.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != 0) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            InputValidator.dialPhone(getActivity(), "5550100");
        }
    }

    /**
     * note
     */
    public final void setupNote() {
        // Builds the note text with a tappable span that opens helpUrl in a browser, drawn in the
        // default green colour.
        String tempStrings = "註：工作停電詳細資訊可於官網各區營業處工作停電公告查詢頁面查詢";

        SpannableString sb = new SpannableString(tempStrings);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(helpUrl));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        };
        // The span covers characters 12 to 26 of the note. That is "官網各區營業處工作停電公告查詢", the phrase
        // just after "註：工作停電詳細資訊可於".
        sb.setSpan(clickableSpan, 12, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        noteTextView = (TextView) rootView.findViewById(R.id.note_textView);
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        noteTextView.setText(sb);

    }

}
