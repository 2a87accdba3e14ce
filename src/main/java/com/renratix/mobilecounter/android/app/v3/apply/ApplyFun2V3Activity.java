/*
 * Runs the screen for applying to change where a customer's electricity bills are mailed. It shows
 * the customer number, name and address passed in the starting intent, with the name and address
 * masked. It collects the applicant's name, mobile number and an optional landline, and either
 * keeps the first address option or builds a new address from cascading city, town and road
 * pickers. The call chain is onCreate → initViews → initAddressViews → loadCities; each successful
 * load binds the next picker button, and each picker's OK starts the next load. All three pickers
 * share one dialog layout and use this activity as their TextWatcher, so whichever dialog is open
 * decides which list is filtered; submitRequest then validates and hands a parameter map to the
 * confirmation screen.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

/**
 * Implements the value-change, text-watcher and click interfaces so one instance serves the screen
 * buttons, the radio buttons, every picker's search field and the road wheel.
 */
public class ApplyFun2V3Activity extends BaseActivity implements NumberPicker.OnValueChangeListener, TextWatcher, View.OnClickListener {

    /**
     * Holds the application context cast to GlobalVariable and is assigned in initViews; every
     * dialog, preference and logging helper goes through it.
     */
    public GlobalVariable globalVariable;

    private ImageView backButton, scanButton;
    private LinearLayout closeButton, sendButton;
    private TextView customNoTextView, customAddrTextView, customNameTextView;
    /**
     * Must carry customNo, customName, customAddr, nextBillDate and contactAddr. nextBillDate and
     * contactAddr are trimmed with no null check, so a missing key throws in initViews.
     */
    private Bundle extras;
    private TextInputLayout nameInputLayout, phoneInputLayout, mobilePhoneInputLayout, addr4InputLayout;
    private EditText nameEditText, phoneEditText, mobilePhoneEditText, addr4EditText;
    private TextView note1TextView;
    private LinearLayout addr1Button, addr2Button, addr3Button, addrZone;
    private TextView addr1TextView, addr2TextView, addr3TextView;
    /**
     * Set only by submitRequest to "1" or "2" and read again by startConfirmActivity, which runs
     * afterwards to choose the text of the new-address row.
     */
    private String addressType;
    private RadioGroup typeRadioGroup;

    private Dialog progressDialog;
    /**
     * Each list holds the maps from the latest successful load and stays empty until then; every
     * picker refuses to open on an empty list. City maps are read for cityName, cityId, noTown and
     * defaultTownId, town maps for townName and townId, road maps for roadName and roadId.
     */
    private ArrayList cities = new ArrayList();
    private ArrayList towns = new ArrayList();
    private ArrayList roads = new ArrayList();
    /**
     * A dialog field is non-null only while that picker is open: it is set when the dialog is
     * shown and set to null in its OK handler. The dialogs are not cancelable, so OK is their only
     * way to close. afterTextChanged relies on this to know which search field fired.
     */
    private Dialog cityDialog, townDialog, roadDialog;
    /**
     * The names and ids arrays are parallel: the wheel value indexes both, and every rebuild
     * (picker open or filter) replaces both from the same list.
     */
    private String[] cityNames;
    private String[] cityIds;
    private String[] townNames;
    private String[] townIds;
    private String[] roadNames;
    private String[] roadIds;
    /**
     * Copied from the chosen city's noTown flag. When true, the town step is skipped, roads are
     * loaded for defaultTownId, and submitRequest neither requires a town nor sends
     * selectedTownId.
     */
    private boolean noTown = false;
    /**
     * Used as the wheel's starting value when a picker reopens; only cityIndex is recomputed on
     * open, from selectedCityId.
     */
    private int cityIndex = 0, townIndex = 0, roadIndex = 0;
    /**
     * Shown in place of any empty name; choosing such a road entry records id "0000". When a
     * filter matches nothing, this single blank entry is all the wheel shows.
     */
    private String[] blankNames = {" "};
    private String[] blankIds = {"0000"};
    private String defaultTownId = "";
    private String selectedCityId = "", selectedTownId = "", selectedRoadId = "";

    /**
     * initViews must run before logFunctionEvent because globalVariable is assigned inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_fun2_v3);
        extras = getIntent().getExtras();
        initViews();
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-變更電費帳單地址-申請頁");
    }

    private void initViews() {
        // Assigned first because the progress dialog and every later helper call depend on it.
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        nameInputLayout = (TextInputLayout) findViewById(R.id.til_name);
        phoneInputLayout = (TextInputLayout) findViewById(R.id.til_phone);
        mobilePhoneInputLayout = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        addr4InputLayout = (TextInputLayout) findViewById(R.id.til_addr4);
        // 輸入框結尾顯示清除文字圖示
        nameInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        addr4InputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        nameEditText = (EditText) findViewById(R.id.name_editText);
        phoneEditText = (EditText) findViewById(R.id.phone_editText);
        mobilePhoneEditText = (EditText) findViewById(R.id.mobile_phone_editText);

        customNoTextView = (TextView) findViewById(R.id.customNo_textView);
        customAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        customNameTextView = (TextView) findViewById(R.id.custName_textView);
        customNoTextView.setText(extras.getString("customNo"));
        customNameTextView.setText(extras.getString("customName"));
        globalVariable.maskMiddleTextView(customNameTextView);
        customAddrTextView.setText(extras.getString("customAddr"));
        globalVariable.maskTextViewValue(customAddrTextView);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        scanButton = (ImageView) findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        closeButton = (LinearLayout) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = (LinearLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        note1TextView = (TextView) findViewById(R.id.note1_textView);
        // When non-empty, the value needs at least six characters: characters 0–2 become the year,
        // 4–5 the month, and index 3 is skipped. For example, "abc-de" gives "abc年de月". When
        // empty, billMonth stays empty and the note shows blank gaps.
        String nextBillDate = extras.getString("nextBillDate").trim();
        String billMonth = nextBillDate;
        if (!nextBillDate.equals("")) {
            billMonth = nextBillDate.substring(0, 3) + "年" + nextBillDate.substring(4, 6) + "月";
        }
        String noteText = "申辦資料變更完成後，此電號於" + billMonth + "之後的電費帳單將寄送至您變更後之帳單地址(下期電費將於" + nextBillDate + "開出寄送)，倘資料未及變更，將延至後期改寄至新地址。";
        note1TextView.setText(noteText);

        // For an active member, mobile and name are pre-filled from the encrypted preference and
        // from the stored memberData map, which must hold "username" because toString on a missing
        // value throws. The clear icons are hidden on those two fields.
        if(globalVariable.isActive){
            mobilePhoneEditText.setText(globalVariable.getEncryptedPreference("mmMyKey",this,true));
            Map member = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData",this);
            nameEditText.setText(member.get("username").toString());
            nameInputLayout.setEndIconVisible(false);
            mobilePhoneInputLayout.setEndIconVisible(false);
        }


        // Must run before the radio handling below, because the performClick on option 2 depends
        // on the click listener registered there to reveal the address zone.
        initAddressViews();

        // 聯絡地址為空時，隱藏第一個地址選項並改選第二個
        RadioButton addressType1RadioButton = (RadioButton) findViewById(R.id.rb_addr1);
        RadioButton addressType2RadioButton = (RadioButton) findViewById(R.id.rb_addr2);
        // With no contact address on file, option 1 is hidden. The click checks option 2 and,
        // through onClick, makes the new-address zone visible.
        if (extras.getString("contactAddr").trim().equals("")) {
            addressType1RadioButton.setChecked(false);
            addressType1RadioButton.setVisibility(View.GONE);
            addressType2RadioButton.performClick();
        }
    }

    private void initAddressViews() {
        addrZone = (LinearLayout) findViewById(R.id.addr_zone);
        // Hidden at start to match option 1 being the default choice.
        addrZone.setVisibility(View.GONE);
        addr1Button = (LinearLayout) findViewById(R.id.addr1_btn);
        addr2Button = (LinearLayout) findViewById(R.id.addr2_btn);
        addr3Button = (LinearLayout) findViewById(R.id.addr3_btn);
        addr4EditText = (EditText) findViewById(R.id.addr4_editText);

        addr1TextView = (TextView) findViewById(R.id.addr1_textView);
        addr2TextView = (TextView) findViewById(R.id.addr2_textView);
        addr3TextView = (TextView) findViewById(R.id.addr3_textView);

        typeRadioGroup = (RadioGroup) findViewById(R.id.rgType);
        View addressType1RadioButton = findViewById(R.id.rb_addr1);
        View addressType2RadioButton = findViewById(R.id.rb_addr2);
        addressType1RadioButton.setOnClickListener(this);
        addressType2RadioButton.setOnClickListener(this);

        // The city button gets its click listener only when this load succeeds, so the picker
        // cannot open before the city data arrives.
        loadCities();
    }

    /**
     * Fetches the city list with the stored access token. On code 1 it stores the data and binds
     * the city button; any other code shows the server's message; an exception (for example a
     * missing or non-Integer code) shows a generic error. The progress dialog is dismissed on
     * every path, including loginTimeOut.
     */
    private void loadCities() {
        progressDialog.show();
        HashMap params = new HashMap();
        new RequestTask().execute("POST", "common/cities",
                globalVariable.getStringPreference("access_token", this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            if ((Integer) map.get("code") == 1) {
                                // 成功取得城市資料
                                cities = (ArrayList) map.get("data");
                                addr1Button.setOnClickListener(ApplyFun2V3Activity.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun2V3Activity.this, map.get("message").toString());
                            }

                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(ApplyFun2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        progressDialog.dismiss();
                    }
                });
    }


    /**
     * Same pattern as loadCities, with regionId appended to the path; called from the city OK
     * handler, and success binds the town button.
     */
    private void loadTowns(String regionId) {
        progressDialog.show();
        HashMap params = new HashMap();
        new RequestTask().execute("POST", "common/towns/" + regionId,
                globalVariable.getStringPreference("access_token", this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            if ((Integer) map.get("code") == 1) {
                                towns = (ArrayList) map.get("data");
                                addr2Button.setOnClickListener(ApplyFun2V3Activity.this);

                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun2V3Activity.this, map.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(ApplyFun2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Called from the town OK handler, or from the city OK handler with defaultTownId when the
     * city has no towns; success binds the road button.
     */
    private void loadRoads(String townId) {
        progressDialog.show();
        HashMap params = new HashMap();
        new RequestTask().execute("POST", "common/roads/" + townId,
                globalVariable.getStringPreference("access_token", this),
                params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        try {
                            if ((Integer) map.get("code") == 1) {
                                roads = (ArrayList) map.get("data");
                                addr3Button.setOnClickListener(ApplyFun2V3Activity.this);

                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun2V3Activity.this, map.get("message").toString());
                            }
                        } catch (Exception e) {
                            Log.getStackTraceString(e);
                            globalVariable.showSimpleErrorDialog(ApplyFun2V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        progressDialog.dismiss();
                    }
                });
    }


    /**
     * Checks run in a fixed order and the first failure shows its message and returns, so nothing
     * is sent until all pass. If neither radio button is checked, type "1" is used.
     */
    public final void submitRequest() {
        switch (typeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rb_addr1:
                addressType = "1";
                break;
            case R.id.rb_addr2:
                addressType = "2";
                break;
            default:
                addressType = "1";
        }

        if (nameEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名不可為空");
            return;
        }
        if (!InputValidator.isLetterOrChinese(nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "申請人姓名需為中英文字");
            return;
        }
        if (mobilePhoneEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout, "行動電話不可為空");
            return;
        }
        if (!InputValidator.isMobileNumber(mobilePhoneEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(mobilePhoneInputLayout, "行動電話格式錯誤");
            return;
        }
        // Address checks apply only to type "2". The town check is skipped when noTown, because no
        // town is ever picked for such a city.
        if ("2".equals(addressType) && addr1TextView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(this, "縣市不可為空");
            return;
        }
        if ("2".equals(addressType) && addr2TextView.getText().toString().length() == 0 && !noTown) {
            globalVariable.showSimpleErrorDialog(this, "鄉鎮市區不可為空");
            return;
        }
        if ("2".equals(addressType) && addr3TextView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(this, "路名不可為空");
            return;
        }
        if ("2".equals(addressType) && addr4EditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(addr4InputLayout, "地址不可為空");
            return;
        }
        if ("2".equals(addressType) && !InputValidator.hasNoSpecialChars(addr4EditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(addr4InputLayout, "地址不可包含特殊字元");
            return;
        }
        // The landline is optional and is validated only when something was typed.
        if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
            if (!InputValidator.isPhoneWithExtension(phoneEditText.getText().toString())) {
                globalVariable.showInputErrorWithFocus(phoneInputLayout, "聯絡電話格式錯誤");
                return;
            }
        }

        // phoneNo comes from the same encrypted preference used to pre-fill the mobile field;
        // applyUserType is always "N".
        HashMap params = new HashMap<String, String>();
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());
        params.put("customNo", extras.getString("customNo"));
        params.put("customName", extras.getString("customName"));
        params.put("customAddr", extras.getString("customAddr"));
        params.put("applyUserType", "N");
        params.put("applyName", nameEditText.getText().toString());
        params.put("applyTel", phoneEditText.getText().toString());
        params.put("applyPhone", mobilePhoneEditText.getText().toString());
        params.put("addressType", addressType);
        // The ids are the ones recorded when each picker's OK button last set the name shown.
        if ("2".equals(addressType)) {
            params.put("newCity", addr1TextView.getText().toString());
            params.put("newCounty", addr2TextView.getText().toString());
            params.put("newRoad", addr3TextView.getText().toString());
            params.put("newNumber", addr4EditText.getText().toString());
            params.put("newCityId", selectedCityId);
            // For a city without towns, defaultTownId is sent, because selectedTownId then holds
            // either nothing or a town from an earlier city.
            params.put("newCountyId", noTown? defaultTownId:selectedTownId);
            params.put("newRoadId", selectedRoadId);
        }
        // startConfirmActivity also reads the addressType field, so it must be called after
        // addressType is set above.
        startConfirmActivity(params);
        params.toString();
    }

    /**
     * Rebuilds the arrays from the full city list each time, dropping any earlier filter.
     * cityIndex is set to the position of selectedCityId; with no match it keeps its previous
     * value.
     */
    public void showCityPicker() {
        if (cities.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
            return;
        }

        cityNames = new String[cities.size()];
        cityIds = new String[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            cityNames[i] = ((Map) cities.get(i)).get("cityName").toString();
            cityIds[i] = ((Map) cities.get(i)).get("cityId").toString();
            if (cityIds[i].equals(selectedCityId)) cityIndex = i;
        }


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);
        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇縣市");
        EditText searchEditText = (EditText) dialog.findViewById(R.id.road_editText);
        searchEditText.addTextChangedListener(this);
        TextInputLayout roadInput = (TextInputLayout) dialog.findViewById(R.id.til_road);
        roadInput.setHint("輸入縣市");

        final NumberPicker mNumberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // A range of 0 to length−1 keeps every wheel value a valid index into cityNames and
        // cityIds.
        mNumberPicker.setMaxValue(cityNames.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setValue(cityIndex);
        mNumberPicker.setDisplayedValues(cityNames);
        mNumberPicker.setWrapSelectorWheel(true);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                cityDialog = null;
                // Length is 0 only after a filter matched nothing; OK then just closes without
                // changing the selection.
                if (cityNames.length != 0) {
                    cityIndex = mNumberPicker.getValue();
                    String cityId = cityIds[cityIndex];
                    selectedCityId = cityId;
                    String cityName = cityNames[cityIndex];
                    Map city = null;
                    // Finds the map matching both the id and the name, with the last match
                    // winning. The noTown value must be a Boolean, since it is cast and unboxed.
                    for (Object city1 : cities) {
                        if (cityId.equals(((Map) city1).get("cityId").toString()) && cityName.equals(((Map) city1).get("cityName").toString())) {
                            noTown = (Boolean)((Map) city1).get("noTown");
                            city = (Map) city1;
                        }
                    }
                    // When the city changes, the town and road names are cleared and their buttons
                    // unbound, so old lists cannot be reopened or submitted. The buttons are
                    // rebound when the new load succeeds.
                    if(!cityName.equals(addr1TextView.getText().toString()))
                    {
                        addr2TextView.setText("");
                        addr3TextView.setText("");
                        addr2Button.setOnClickListener(null);
                        addr3Button.setOnClickListener(null);
                    }
                    addr1TextView.setText(cityName);
                    // A city without towns jumps straight to roads for its defaultTownId; the town
                    // button stays unbound.
                    if(noTown){
                        defaultTownId = city.get("defaultTownId").toString();
                        loadRoads(defaultTownId);
                    }else{
                        loadTowns(cityId);
                    }
                }
            }
        });
        dialog.show();
        cityDialog = dialog;
        dialog.show();
    }

    /**
     * Builds the town arrays from the full list. townIndex is not recomputed and is reused as the
     * starting wheel value.
     */
    public void showTownPicker() {
        if (towns.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
            return;
        }

        townNames = new String[towns.size()];
        townIds = new String[towns.size()];
        for (int i = 0; i < towns.size(); i++) {
            townNames[i] = ((Map) towns.get(i)).get("townName").toString();
            townIds[i] = ((Map) towns.get(i)).get("townId").toString();
        }
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇鄉鎮市區");
        EditText searchEditText = (EditText) dialog.findViewById(R.id.road_editText);
        searchEditText.addTextChangedListener(this);
        TextInputLayout roadInput = (TextInputLayout) dialog.findViewById(R.id.til_road);
        roadInput.setHint("輸入鄉鎮市區");

        final NumberPicker mNumberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        mNumberPicker.setMaxValue(townNames.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setValue(townIndex);
        mNumberPicker.setDisplayedValues(townNames);
        mNumberPicker.setWrapSelectorWheel(true);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                townDialog = null;
                if (townNames.length != 0) {
                    townIndex = mNumberPicker.getValue();
                    String townId = townIds[townIndex];
                    selectedTownId = townId;
                    // The roads for the chosen town are requested first. The road name is then
                    // cleared only if the town name differs from the one shown.
                    loadRoads(townId);
                    if(!townNames[townIndex].equals(addr2TextView.getText().toString()))
                    {
                        addr3TextView.setText("");
                        addr3Button.setOnClickListener(null);
                    }
                    addr2TextView.setText(townNames[townIndex]);


                }
            }
        });
        dialog.show();
        townDialog = dialog;

        dialog.show();
    }

    /**
     * Like the other pickers, except that empty road names become the blank entry with id "0000".
     * This is the only wheel with a value-change listener, and that listener does nothing.
     */
    public void showRoadPicker() {
        if (roads.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
            return;
        }

        roadNames = new String[roads.size()];
        roadIds = new String[roads.size()];
        for (int i = 0; i < roads.size(); i++) {
            roadNames[i] = ((Map) roads.get(i)).get("roadName").toString();
            roadIds[i] = ((Map) roads.get(i)).get("roadId").toString();
            if(roadNames[i].length()==0){

                roadNames[i] = blankNames[0];
                roadIds[i] = blankIds[0];
            }
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);
        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇路名");
        EditText searchEditText = (EditText) dialog.findViewById(R.id.road_editText);
        searchEditText.addTextChangedListener(this);

        final NumberPicker mNumberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Here the displayed values are set before the range. The array length equals max+1, so it
        // matches the range set next.
        mNumberPicker.setDisplayedValues(roadNames);
        mNumberPicker.setMaxValue(roadNames.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setValue(roadIndex);
        mNumberPicker.setWrapSelectorWheel(true);
        mNumberPicker.setOnValueChangedListener(this);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                roadDialog = null;
                if (roadNames.length != 0) {
                    roadIndex = mNumberPicker.getValue();
                    addr3TextView.setText(roadNames[roadIndex]);
                    selectedRoadId = roadIds[roadIndex];
                }
            }
        });
        roadDialog = dialog;
        dialog.show();
    }

    /**
     * A no-op required by NumberPicker.OnValueChangeListener; the chosen road is read only when OK
     * is pressed.
     */
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }

    /**
     * Packs the request map, the API path and the rows for the confirmation and result screens.
     * confirmCount 5 matches title1–5/value1–5, and resultCount 7 matches
     * resultTitle1–7/resultkey1–7. greenTextList names the keys value5 and resultkey7.
     */
    public void startConfirmActivity(HashMap params) {
        Bundle bundle = new Bundle();

        bundle.putSerializable("params", params);
        bundle.putString("apiName", "applyCase/changeBillAddress");

        bundle.putString("customNo", (String) params.get("customNo"));
        bundle.putString("customAddr", (String) params.get("customAddr"));
        bundle.putString("customName", (String) params.get("customName"));

        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "新電費帳單\n地址");
        bundle.putString("value1", "變更電費帳單地址");
        bundle.putString("value2", InputValidator.formatBarcode((String) params.get("customNo")));
        bundle.putString("value3", (String) params.get("customName"));
        bundle.putString("value4", (String) params.get("customAddr"));
        // Type "1" shows the current customAddr. Type "2" joins city, town, road and number; with
        // noTown the town text is empty, so it adds nothing.
        bundle.putString("value5", "1".equals(addressType) ? (String) params.get("customAddr") : (String) params.get("newCity") + (String) params.get("newCounty") + (String) params.get("newRoad") + (String) params.get("newNumber"));
        bundle.putInt("confirmCount", 5);

        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "新電費帳單\n地址");
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "newAddressText");
        bundle.putInt("resultCount", 7);
        ArrayList<String> green = new ArrayList<String>();
        green.add("value5");
        green.add("resultkey7");
        bundle.putStringArrayList("greenTextList", green);
        Intent intent = new Intent(this, ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Called only from afterTextChanged while townDialog is open. An empty filter keeps every
     * town; otherwise it keeps the names containing the typed text, using String.contains, which
     * is case-sensitive.
     */
    private void filterTowns() {
        EditText editText = (EditText) townDialog.findViewById(R.id.road_editText);
        editText.getText().toString();
        final NumberPicker mNumberPicker = (NumberPicker) townDialog.findViewById(R.id.numberPicker);
        ArrayList filteredTowns = new ArrayList();
        String filterText = editText.getText().toString();
        for (Object town : towns) {
            if (editText.getText().toString().equals("")) {
                filteredTowns.add(town);

            } else if (((Map) town).get("townName").toString().contains(filterText)) {
                filteredTowns.add(town);
            }
        }
        // The displayed values are cleared before the range changes, so the wheel never indexes
        // the old array past its end while the maximum moves.
        mNumberPicker.setDisplayedValues(null);
        // With no match, the names array becomes empty and the ids are left as they were. The
        // wheel shows one blank entry, and the OK handler sees length 0 and selects nothing.
        if (filteredTowns.size() == 0) {
            townNames = new String[filteredTowns.size()]; ;
            mNumberPicker.setMaxValue(0);
            mNumberPicker.setDisplayedValues(blankNames);
            mNumberPicker.setValue(0);
            return;
        }


        // The names and ids are rebuilt from the filtered list, so a wheel position maps to the
        // filtered arrays, not the full list. townIndex refers to this filtered order.
        townNames = new String[filteredTowns.size()];
        townIds = new String[filteredTowns.size()];
        for (int i = 0; i < filteredTowns.size(); i++) {
            townNames[i] = ((Map) filteredTowns.get(i)).get("townName").toString();
            townIds[i] = ((Map) filteredTowns.get(i)).get("townId").toString();
            if(townNames[i].length() == 0){
                townNames[i] = blankNames[0];
                townIds[i] = blankIds[0];
            }
        }
        mNumberPicker.setMaxValue(townNames.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setDisplayedValues(townNames);
    }

    /**
     * Same filtering as filterTowns, applied to the road list in the open road dialog; matched
     * entries with empty names again become the blank entry with id "0000".
     */
    private void filterRoads() {
        EditText editText = (EditText) roadDialog.findViewById(R.id.road_editText);
        editText.getText().toString();
        final NumberPicker mNumberPicker = (NumberPicker) roadDialog.findViewById(R.id.numberPicker);
        ArrayList filteredRoads = new ArrayList();
        String filterText = editText.getText().toString();
        for (Object road : roads) {
            if (editText.getText().toString().equals("")) {
                filteredRoads.add(road);

            } else if (((Map) road).get("roadName").toString().contains(filterText)) {
                filteredRoads.add(road);
            }
        }
        // Cleared first for the same reason as in filterTowns: the range can shrink or grow
        // without the old array being read out of range.
        mNumberPicker.setDisplayedValues(null);
        if (filteredRoads.size() == 0) {
            roadNames = new String[filteredRoads.size()];
            mNumberPicker.setMaxValue(0);
            mNumberPicker.setDisplayedValues(blankNames);
            mNumberPicker.setValue(0);
            return;
        }


        roadNames = new String[filteredRoads.size()];
        roadIds = new String[filteredRoads.size()];
        for (int i = 0; i < filteredRoads.size(); i++) {
            roadNames[i] = ((Map) filteredRoads.get(i)).get("roadName").toString();
            roadIds[i] = ((Map) filteredRoads.get(i)).get("roadId").toString();
            if(roadNames[i].length() == 0){
                roadNames[i] = blankNames[0];
                roadIds[i] = blankIds[0];
            }
        }
        mNumberPicker.setMaxValue(roadNames.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setDisplayedValues(roadNames);
    }

    /**
     * Same filtering applied to the city list in the open city dialog. After filtering, the wheel
     * position refers to the filtered arrays, which the city OK handler reads.
     */
    private void filterCities() {
        EditText editText = (EditText) cityDialog.findViewById(R.id.road_editText);
        editText.getText().toString();
        final NumberPicker mNumberPicker = (NumberPicker) cityDialog.findViewById(R.id.numberPicker);
        ArrayList filteredCities = new ArrayList();
        String filterText = editText.getText().toString();
        for (Object city : cities) {
            if (editText.getText().toString().equals("")) {
                filteredCities.add(city);

            } else if (((Map) city).get("cityName").toString().contains(filterText)) {
                filteredCities.add(city);
            }
        }
        mNumberPicker.setDisplayedValues(null);
        if (filteredCities.size() == 0) {
            cityNames = new String[filteredCities.size()]; ;
            mNumberPicker.setMaxValue(0);
            mNumberPicker.setDisplayedValues(blankNames);
            mNumberPicker.setValue(0);
            return;
        }


        cityNames = new String[filteredCities.size()];
        cityIds = new String[filteredCities.size()];
        for (int i = 0; i < filteredCities.size(); i++) {
            cityNames[i] = ((Map) filteredCities.get(i)).get("cityName").toString();
            cityIds[i] = ((Map) filteredCities.get(i)).get("cityId").toString();
            if(cityNames[i].length() == 0){
                cityNames[i] = blankNames[0];
                cityIds[i] = blankIds[0];
            }

        }

        mNumberPicker.setMaxValue(cityNames.length - 1);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setDisplayedValues(cityNames);
    }


    /**
     * Checks roadDialog, then townDialog, then cityDialog, and filters for the first one that is
     * open. It filters only when the hash of the changed text equals the hash of that dialog's
     * search text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        s.hashCode();
        Objects.toString(cityDialog);
        Objects.toString(townDialog);
        Objects.toString(roadDialog);
        if (roadDialog != null) {
            EditText editText = (EditText) roadDialog.findViewById(R.id.road_editText);
            editText.getText().hashCode();
            if (s.hashCode() == editText.getText().hashCode()) {
                filterRoads();
            }
        } else if (townDialog != null) {
            EditText editText = (EditText) townDialog.findViewById(R.id.road_editText);
            editText.getText().hashCode();
            if (s.hashCode() == editText.getText().hashCode()) {
                filterTowns();
            }
        } else if (cityDialog != null) {
            EditText editText = (EditText) cityDialog.findViewById(R.id.road_editText);
            editText.getText().hashCode();
            if (s.hashCode() == editText.getText().hashCode()) {
                filterCities();
            }
        }
    }

    /**
     * The address buttons reach this method only after their loads have bound them; the radio
     * buttons just show or hide the new-address zone.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.send_btn:
                submitRequest();
                break;
            case R.id.rb_addr1:
                addrZone.setVisibility(View.GONE);
                break;
            case R.id.rb_addr2:
                addrZone.setVisibility(View.VISIBLE);
                break;
            case R.id.scan_btn:
                openApplyNote("02", "變更電費帳單地址");
                break;
            case R.id.addr1_btn:
                showCityPicker();
                break;
            case R.id.addr2_btn:
                showTownPicker();
                break;
            case R.id.addr3_btn:
                showRoadPicker();
                break;
            default:
                break;

        }
    }

    /**
     * Adds this activity to finishableActivitiesV on every resume, not just the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        globalVariable.finishableActivitiesV.add(this);
    }
}
