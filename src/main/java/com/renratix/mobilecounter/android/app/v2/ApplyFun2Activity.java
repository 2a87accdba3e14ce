/*
 * Collects a change-of-bill-address application and hands it to a confirmation screen. The
 * customer fields come from the launching Intent. The applicant may keep the current address or
 * build a new one from a city, then a town, then a road, each picked from server lists, plus a
 * free-text street number. The lists load in a chain: cities load at start, choosing a city loads
 * its towns (or, for cities flagged noTown, its roads directly), and choosing a town loads roads.
 * Each pick button only responds once its list has arrived. The three picker dialogs share one
 * TextWatcher, which filters the open dialog's list by keyword.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener for buttons and radio buttons, its own picker listener,
 * and its own TextWatcher for the keyword field of every picker dialog.
 */
public class ApplyFun2Activity extends BasicActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener, TextWatcher {

    /**
     * Serves both as array index 0 and as the picker's minimum value.
     */
    public static final int ZERO_VALUE = 0; // 0的值
    private static final String TAG = ApplyFun2Activity.class.getSimpleName();

    public GlobalVariable globalVariable; //全域變數
    public Bundle bundle; //傳遞參數包
    public Dialog progress_dialog; //進度條dialog
    public ImageView back_btn, scan_btn; //返回鍵、明細
    public LinearLayout close_btn, send_btn;//關閉鍵、確定鍵
    public TextView title_textView, customNo_textView, custAddr_textView, custName_textView; //標題、電號、用電地址、用電戶名
    public EditText name_editText, phone_editText, mobile_phone_editText; //申請人姓名、電話、行動電話
    public TextInputLayout til_name, til_phone, til_mobile_phone, til_addr4; //textInputLayout元件
    public RadioGroup rgType; //帳單地址選項
    public LinearLayout addr_zone, addr1_btn, addr2_btn, addr3_btn; //地址欄位
    public TextView addr1_textView, addr2_textView, addr3_textView; //地址點選區
    public EditText addr4_editText; //地址其他輸入區
    /**
     * Each of these lists is replaced whole by the matching server response. The dialogs read them
     * fresh every time they open.
     */
    public ArrayList<Map<String, Object>> cityList = new ArrayList<Map<String, Object>>(); //資料庫回傳縣市資料
    public ArrayList<Map<String, Object>> townList = new ArrayList<Map<String, Object>>(); //資料庫回傳鄉鎮資料
    public ArrayList<Map<String, Object>> roadList = new ArrayList<Map<String, Object>>(); //資料庫回傳路名資料
    /**
     * Taken from the chosen city's noTown entry. When true, the town step is skipped, the town
     * check in changeBillAddress is bypassed, and defaultTownId is sent as the county id.
     */
    public boolean noTown = false; //沒有市區
    /**
     * These are picker positions. choosedCity is a position in cityList. choosedTown and
     * choosedRoad are indexes into the townCode/roadCode arrays as they were when the picker's OK
     * was pressed, since a keyword filter rebuilds those arrays.
     */
    public int choosedCity = 0, choosedTown = 0, choosedRoad = 0; //點選縣市鄉鎮路名的位置
    /**
     * Set only in the OK handlers, so they always hold the last confirmed pick even after the
     * keyword filter rebuilds the code arrays.
     */
    private String choosedCityId = "", choosedTownId = "", choosedRoadId = ""; //點選縣市鄉鎮路名的代碼
    public String addressType; //地址型態
    public TextView note1_textView; //註記
    /**
     * The Key arrays hold the picker labels and the Code arrays hold the ids at the same
     * positions. defaultRoadKey and defaultRoadCode supply the single placeholder used for blank
     * names and for an empty filter result.
     */
    private String[] cityKey, cityCode, townKey, townCode, roadKey, roadCode, defaultRoadKey = {" "}, defaultRoadCode = {"0000"};//縣市、鄉鎮、路名、預設路名
    /**
     * A non-null value marks that dialog as open. afterTextChanged uses these to decide which list
     * to filter, and each OK handler clears its own.
     */
    private Dialog cityDialog, townDialog, roadDialog; //點選縣市dialog、點選鄉鎮dialog、點選路名dialog
    /**
     * Filled from the chosen city's defaultTownId entry when that city has noTown. It is used both
     * to load roads and as the submitted county id.
     */
    private String defaultTownId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        super.onCreate(savedInstanceState);
        //清除標題 顯示全螢幕
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_fun2);
        // bundle must be assigned before declare(), which reads customNo, customName, customAddr,
        // nextBillDate and contactAddr from it.
        bundle = getIntent().getExtras();
        declare(); //宣告所有Layout元件
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-變更電費帳單地址-申請頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so this instance is registered in the shared list each time the
        // screen returns to the foreground.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * 宣告所有Layout元件
     */
    private void declare() {
        //進度條初始化
        globalVariable = (GlobalVariable) getApplicationContext();
        // globalVariable is cast from the application context first, because every later step in
        // declare() goes through it.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        //申請人輸入欄endIconMode設定
        til_name = findViewById(R.id.til_name);
        til_phone = findViewById(R.id.til_phone);
        til_mobile_phone = findViewById(R.id.til_mobile_phone);
        til_addr4 = findViewById(R.id.til_addr4);
        til_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_addr4.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        LinearLayout root_layout = findViewById(R.id.root_layout);
        // Registered on the root layout so that touches anywhere in the form reach the shared
        // handler.
        globalVariable.attachTouchListenerRecursive(root_layout); //點擊輸入欄外部的處理
        //申請人輸入欄
        name_editText = findViewById(R.id.name_editText);
        phone_editText = findViewById(R.id.phone_editText);
        mobile_phone_editText = findViewById(R.id.mobile_phone_editText);
        //客戶資料欄
        customNo_textView = findViewById(R.id.customNo_textView);
        custAddr_textView = findViewById(R.id.custAddr_textView);
        custName_textView = findViewById(R.id.custName_textView);
        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);
        //背景畫面按鍵
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(ApplyFun2Activity.this);
        scan_btn = findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(ApplyFun2Activity.this);
        close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(ApplyFun2Activity.this);
        send_btn = findViewById(R.id.send_btn);
        send_btn.setOnClickListener(ApplyFun2Activity.this);
        //變更項目註記
        note1_textView = (TextView) findViewById(R.id.note1_textView);
        // A precondition: the Intent must carry nextBillDate. A null value throws here, and a
        // non-empty value shorter than six characters throws at substring(4, 6).
        String nextBillDate = bundle.getString("nextBillDate").trim();
        String nextBillDateToView = "";
        if (!nextBillDate.equals("")) {
            StringBuilder builder = new StringBuilder();
            // Whatever appendDatePart puts into the builder is followed by characters 4 and 5 of
            // the date and then 月. For input "113/07/15", substring(4, 6) yields "07".
            ApplyFormHelper.appendDatePart(nextBillDate, ZERO_VALUE, 3, builder, "年");
            nextBillDateToView = builder.append(nextBillDate.substring(4, 6))
                    .append("月")
                    .toString();
        }
        // When nextBillDate is empty, nextBillDateToView stays empty and the sentence is built
        // without a formatted month.
        String note = "申辦資料變更完成後，此電號於" + nextBillDateToView + "之後的電費帳單將寄送至您變更後之帳單地址(下期電費將於" + nextBillDate + "開出寄送)，倘資料未及變更，將延至後期改寄至新地址。";
        note1_textView.setText(note);
        //自動填欄
        if (globalVariable.isActive) {
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            Map memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
            ApplyFormHelper.setTextFromMap(memberData, "username", name_editText);
            til_name.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }
        // 地址
        initAddrView();
        // 帳單地址選項
        RadioButton rbAddr1 = (RadioButton) findViewById(R.id.rb_addr1);
        RadioButton rbAddr2 = (RadioButton) findViewById(R.id.rb_addr2);
        // 無聯絡地址時隱藏原地址選項
        if (bundle.getString("contactAddr").trim().equals("")) {
            rbAddr1.setChecked(false);
            rbAddr1.setVisibility(View.GONE);
            rbAddr2.performClick();
        }
    }

    private void initAddrView() {
        addr_zone = (LinearLayout) findViewById(R.id.addr_zone);
        // Hidden until rb_addr2 is chosen. addr1_btn gets no listener here; getCities attaches one
        // only after a successful response.
        addr_zone.setVisibility(View.GONE);
        addr1_btn = (LinearLayout) findViewById(R.id.addr1_btn);
        addr2_btn = (LinearLayout) findViewById(R.id.addr2_btn);
        addr3_btn = (LinearLayout) findViewById(R.id.addr3_btn);
        addr4_editText = (EditText) findViewById(R.id.addr4_editText);
        addr1_textView = (TextView) findViewById(R.id.addr1_textView);
        addr2_textView = (TextView) findViewById(R.id.addr2_textView);
        addr3_textView = (TextView) findViewById(R.id.addr3_textView);
        rgType = (RadioGroup) findViewById(R.id.rgType);
        for (View v : new View[]{
                findViewById(R.id.rb_addr1),
                findViewById(R.id.rb_addr2)
        }) {
            v.setOnClickListener(this);
        }
        //取得縣市
        getCities();
    }

    /**
     * 選擇按鍵功能
     */
    @Override
    public void onClick(View v) {
        // Matching on view ids in a switch works because R ids are compile-time constants in this
        // module.
        switch (v.getId()) {
            case R.id.back_btn:
            case R.id.close_btn:
                //關閉本頁
                finish();
                break;
            case R.id.scan_btn:
                toApplyNoteItemFragment("02", "變更電費帳單地址");
                break;
            case R.id.send_btn:
                changeBillAddress();
                break;
            case R.id.addr1_btn:
                showCityDialog();
                break;
            case R.id.addr2_btn:
                showTownDialog();
                break;
            case R.id.addr3_btn:
                showRoadDialog();
                break;
            // The radio buttons only toggle the new-address area. The chosen option is read from
            // rgType when the form is sent.
            case R.id.rb_addr1:
                addr_zone.setVisibility(View.GONE);
                break;
            case R.id.rb_addr2:
                addr_zone.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void changeBillAddress() {
        HashMap<String, String> inputData = new HashMap<>();
        //取得帳單地址選項id
        int id = rgType.getCheckedRadioButtonId();

        switch (id) {
            case R.id.rb_addr2:
                addressType = "2";
                break;
            case R.id.rb_addr1:
            default:
                addressType = "1";
        }

        // The checks run in order and only the first failure is shown, so fixing one error may
        // reveal the next. The new-address checks apply only when addressType is "2".
        if (ApplyFormHelper.getTextLength(name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名不可為空");
        } else if (!ApplyFormHelper.isValidName(name_editText)) {
            globalVariable.showInputErrorWithFocus(til_name, "申請人姓名需為中英文字");
        } else if (ApplyFormHelper.getTextLength(mobile_phone_editText) == 0) //行動電話不可為空
        {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
        } else if (!ApplyFormHelper.isValidMobilePhone(mobile_phone_editText)) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
        } else if ("2".equals(addressType) && (addr1_textView.getText().toString().length() == 0)) {
            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, "縣市不可為空");
        } else if ("2".equals(addressType) && (addr2_textView.getText().toString().length() == 0) && !noTown) {
            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, "鄉鎮市區不可為空");
        } else if ("2".equals(addressType) && (addr3_textView.getText().toString().length() == 0)) {
            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, "路名不可為空");
        } else if ("2".equals(addressType) && (ApplyFormHelper.getTextLength(addr4_editText) == 0)) {
            globalVariable.showInputErrorWithFocus(til_addr4, "地址不可為空");
        } else if ("2".equals(addressType) && !InputValidator.hasNoSpecialChars(addr4_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_addr4, "地址不可包含特殊字元");
        } else if (!(ApplyFormHelper.isPhoneEmpty(phone_editText) || InputValidator.isPhoneWithExtension(phone_editText.getText().toString()))) //聯絡電話檢查
        {
            globalVariable.showInputErrorWithFocus(til_phone, "聯絡電話格式錯誤");
        } else {
            // Put data
            inputData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", ApplyFun2Activity.this, true));
            inputData.put("deviceId", globalVariable.getAndroidId());
            inputData.put("customNo", bundle.getString("customNo"));
            inputData.put("customName", bundle.getString("customName"));
            inputData.put("customAddr", bundle.getString("customAddr"));
            inputData.put("applyUserType", "N");
            ApplyFormHelper.putText(name_editText, inputData, "applyName");
            ApplyFormHelper.putText(phone_editText, inputData, "applyTel");
            ApplyFormHelper.putText(mobile_phone_editText, inputData, "applyPhone");
            inputData.put("addressType", addressType);
            // New-address fields are added only for option "2". With option "1", the map has no
            // new* keys, and toNextFragment shows customAddr instead.
            if ("2".equals(addressType)) {
                inputData.put("newCity", addr1_textView.getText().toString());
                inputData.put("newCounty", addr2_textView.getText().toString());
                inputData.put("newRoad", addr3_textView.getText().toString());
                ApplyFormHelper.putText(addr4_editText, inputData, "newNumber");
                // These are the ids saved when each picker's OK was pressed.
                inputData.put("newCityId", choosedCityId);
                // With noTown, choosedTownId may still hold an id from an earlier city that had
                // towns, so defaultTownId is sent in its place.
                inputData.put("newCountyId", noTown ? defaultTownId : choosedTownId);
                inputData.put("newRoadId", choosedRoadId);
            }
            //前往確認頁
            toNextFragment(inputData);
        }
    }

    /**
     * 詢問縣市
     */
    private void getCities() {
        // The params map is built by showThenNewParams with progress_dialog. Both callbacks below
        // dismiss that dialog whether the request succeeds, fails or times out.
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        //call
        RequestTask task = new RequestTask();
        task.execute(
                "POST",
                "common/cities",
                globalVariable.getStringPreference("access_token", ApplyFun2Activity.this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> rs) {
                        try {
                            // A code of 1 means success. A missing code or message, or data of an
                            // unexpected type, throws inside this try and shows the generic error
                            // title instead.
                            if ((int) rs.get("code") == 1) {
                                cityList = (ArrayList<Map<String, Object>>) rs.get("data");
                                // The city button becomes active only now, so it cannot open a
                                // picker before any cities exist.
                                addr1_btn.setOnClickListener(ApplyFun2Activity.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, rs.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> rs) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * 縣市列表
     */
    public void showCityDialog() {
        // Guards against an empty or unloaded list. Building a picker from zero labels would leave
        // nothing to choose.
        if (cityList.size() == 0) {
            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, "系統發生錯誤");
            return;
        }
        // Rebuilt from the full list on every opening, which drops any keyword filter left from a
        // previous dialog.
        cityKey = new String[cityList.size()];
        cityCode = new String[cityList.size()];
        for (int i = 0; i < cityList.size(); i++) {
            cityKey[i] = cityList.get(i).get("cityName").toString();
            cityCode[i] = cityList.get(i).get("cityId").toString();
        }
        final Dialog dialog = new Dialog(ApplyFun2Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog);
        // The dialog cannot be cancelled, so OK is the only exit. That guarantees the handler runs
        // and cityDialog is cleared, keeping afterTextChanged's routing correct.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.title)).setText("選擇縣市");
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        EditText roadEditText = dialog.findViewById(R.id.road_editText);
        // Every picker dialog registers the activity itself. afterTextChanged tells them apart
        // through the cityDialog, townDialog and roadDialog fields.
        roadEditText.addTextChangedListener(this);
        TextInputLayout mTextInputLayout = dialog.findViewById(R.id.til_road);
        mTextInputLayout.setHint("輸入縣市");
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setPickerRange(cityKey.length, 1, picker, ZERO_VALUE);//設定picker Min Max
        // choosedCity is a full-list position, which matches the freshly rebuilt cityKey, so the
        // last confirmed city is preselected.
        picker.setValue(choosedCity);//設定選取項目
        picker.setDisplayedValues(cityKey);//設定顯示資料
        picker.setWrapSelectorWheel(true);//設置循環滾動
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止Dialog跳出軟鍵盤
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cityDialog = null;
                // If the keyword filter matched nothing, cityKey has length 0 and the OK press
                // changes nothing.
                if (getCityKey(ApplyFun2Activity.this).length != 0) {
                    choosedCity = picker.getValue();//Picker選取項目的值
                    // The picker value indexes the possibly filtered arrays. The loop below maps
                    // it back to cityList by matching both id and name. For example, if the filter
                    // leaves only cityList entry 5 at picker position 0, choosedCity becomes 5
                    // again.
                    String newCityKey = getCityCode(ApplyFun2Activity.this)[choosedCity];
                    choosedCityId = newCityKey;
                    String newCityValue = getCityKey(ApplyFun2Activity.this)[choosedCity];
                    Map<String, Object> cityItem = null;
                    for (Map<String, Object> rs : cityList) {
                        //提取id及名稱相同的縣市
                        if (android.support.v4.media.ScreenSnippets.textEquals(rs, "cityId", newCityKey) && android.support.v4.media.ScreenSnippets.textEquals(rs, "cityName", newCityValue)) {
                            // The cast requires every city entry to carry a Boolean noTown. A
                            // missing or non-Boolean value throws, and this handler has no catch.
                            noTown = (boolean) rs.get("noTown");
                            cityItem = rs;
                            choosedCity = cityList.indexOf(rs);
                        }
                    }
                    // 判斷是否需要清空地址
                    if (!ApplyFormHelper.isSameText(addr1_textView, newCityValue)) {
                        addr2_textView.setText("");
                        addr3_textView.setText("");
                        addr2_btn.setOnClickListener(null);
                        addr3_btn.setOnClickListener(null);
                    }
                    addr1_textView.setText(newCityValue);
                    // 判斷有無市區
                    if (noTown) {
                        // cityItem is set only if the id-and-name match above found an entry. For
                        // a noTown city, that entry must also carry defaultTownId.
                        defaultTownId = cityItem.get("defaultTownId").toString();
                        loadRoads(ApplyFun2Activity.this, defaultTownId);
                    } else {
                        //取得鄉鎮
                        loadTowns(ApplyFun2Activity.this, newCityKey);
                    }
                }
            }
        });
        dialog.show();
        // The dialog is stored here so afterTextChanged knows the city dialog is open. The keyword
        // field cannot be typed in before show(), so nothing is missed.
        cityDialog = dialog;
        dialog.show();
    }

    /**
     * 詢問鄉鎮
     */
    private void getTowns(String id) {
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        //call
        RequestTask task = new RequestTask();
        // The town id is appended to the path, for example "common/towns/" plus "63" gives
        // "common/towns/63". Success and failure are handled the same way as in getCities.
        task.execute(
                "POST",
                android.support.v4.media.ScreenSnippets.concat("common/towns/", id),
                globalVariable.getStringPreference("access_token", ApplyFun2Activity.this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> rs) {
                        try {
                            if ((int) rs.get("code") == 1) {
                                townList = (ArrayList<Map<String, Object>>) rs.get("data");
                                // The town button is enabled only after a successful load for the
                                // newly chosen city.
                                addr2_btn.setOnClickListener(ApplyFun2Activity.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, rs.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> rs) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * 鄉鎮列表
     */
    public void showTownDialog() {
        if (townList.size() == 0) {
            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, "系統發生錯誤");
            return;
        }
        // As with cities, the arrays are rebuilt from the full townList on each opening.
        townKey = new String[townList.size()];
        townCode = new String[townList.size()];
        for (int i = 0; i < townList.size(); i++) {
            townKey[i] = townList.get(i).get("townName").toString();
            townCode[i] = townList.get(i).get("townId").toString();
        }
        final Dialog dialog = new Dialog(ApplyFun2Activity.this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog);
        ((TextView) dialog.findViewById(R.id.title)).setText("選擇鄉鎮市區");
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        EditText roadEditText = dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);
        TextInputLayout mTextInputLayout = dialog.findViewById(R.id.til_road);
        mTextInputLayout.setHint("輸入鄉鎮市區");
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setPickerRange(townKey.length, 1, picker, ZERO_VALUE);//設定picker Min Max
        picker.setValue(choosedTown);//設定選取項目
        picker.setDisplayedValues(townKey);//設定顯示資料
        picker.setWrapSelectorWheel(true);//設置循環滾動
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止Dialog跳出軟鍵盤
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                townDialog = null;
                // An empty filter result leaves townKey at length 0, and the press is ignored.
                if (getTownKey(ApplyFun2Activity.this).length != 0) {
                    choosedTown = picker.getValue();//Picker選取項目的值
                    choosedTownId = getTownCode(ApplyFun2Activity.this)[choosedTown];
                    // Roads are requested before the labels are compared, so a reload happens even
                    // when the same town is picked again.
                    loadRoads(ApplyFun2Activity.this, getTownCode(ApplyFun2Activity.this)[choosedTown]);
                    String newTownValue = getTownKey(ApplyFun2Activity.this)[choosedTown];
                    // 判斷是否需要清空地址
                    if (!ApplyFormHelper.isSameText(addr2_textView, newTownValue)) {
                        addr3_textView.setText("");
                        addr3_btn.setOnClickListener(null);
                    }
                    addr2_textView.setText(getTownKey(ApplyFun2Activity.this)[choosedTown]);
                }
            }
        });
        dialog.show();
        townDialog = dialog;
        dialog.show();
    }

    /**
     * 詢問路名
     */
    private void getRoads(String townId) {
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        //call
        RequestTask task = new RequestTask();
        // The road request mirrors getTowns. Its success handler enables addr3_btn.
        task.execute(
                "POST",
                android.support.v4.media.ScreenSnippets.concat("common/roads/", townId),
                globalVariable.getStringPreference("access_token", ApplyFun2Activity.this),
                params,
                getApplicationContext(),
                new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> rs) {
                        try {
                            if ((int) rs.get("code") == 1) {
                                roadList = (ArrayList<Map<String, Object>>) rs.get("data");
                                addr3_btn.setOnClickListener(ApplyFun2Activity.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, rs.get("message").toString());
                            }
                        } catch (Exception e) {
                            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> rs) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * 路名列表
     */
    public void showRoadDialog() {
        if (roadList.size() == 0) {
            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, "系統發生錯誤");
            return;
        }
        // A blank road name would show as an empty row. It becomes the " " placeholder with code
        // "0000", so it is still selectable and sends that code.
        roadKey = new String[roadList.size()];
        roadCode = new String[roadList.size()];
        for (int i = 0; i < roadList.size(); i++) {
            roadKey[i] = roadList.get(i).get("roadName").toString();
            roadCode[i] = roadList.get(i).get("roadId").toString();
            if (roadKey[i].length() == 0) {
                roadKey[i] = defaultRoadKey[ZERO_VALUE];
                roadCode[i] = defaultRoadCode[ZERO_VALUE];
            }
        }
        final Dialog dialog = new Dialog(ApplyFun2Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.title)).setText("選擇路名");
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        EditText roadEditText = dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Here the labels are set before the range, unlike the city and town dialogs. The new
        // picker starts at a range of 0..0, so one or more labels is enough.
        picker.setDisplayedValues(roadKey);//設定顯示資料
        ApplyFormHelper.setPickerRange(roadKey.length, 1, picker, ZERO_VALUE);//設定picker Min Max
        picker.setValue(choosedRoad);//設定選取項目

        picker.setWrapSelectorWheel(true);//設置循環滾動
        // Selection is read only when OK is pressed, so the registered onValueChange has nothing
        // to do.
        picker.setOnValueChangedListener(this);//選取時事件連接
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止Dialog跳出軟鍵盤
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                roadDialog = null;
                // If the filter matched nothing, roadKey is empty and the confirmed road stays as
                // it was.
                if (getRoadKey(ApplyFun2Activity.this).length != 0) {
                    choosedRoad = picker.getValue();//Picker選取項目的值
                    // roadCode and roadKey are read at the same filtered index, so the id and
                    // label always come from the same entry.
                    choosedRoadId = roadCode[choosedRoad];
                    addr3_textView.setText(getRoadKey(ApplyFun2Activity.this)[choosedRoad]);
                }
            }
        });
        dialog.show();
        roadDialog = dialog;
    }

    /**
     * 路名列表(舊版)
     */
    public void showRoadDialogBK() {
        if (roadList.size() == 0) {
            globalVariable.showSimpleErrorDialog(ApplyFun2Activity.this, "系統發生錯誤");
            return;
        }
        roadKey = new String[roadList.size()];
        roadCode = new String[roadList.size()];
        for (int i = 0; i < roadList.size(); i++) {
            roadKey[i] = roadList.get(i).get("roadName").toString();
            roadCode[i] = roadList.get(i).get("roadId").toString();
        }
        final Dialog dialog = new Dialog(ApplyFun2Activity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog);
        final TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);
        ((TextView) dialog.findViewById(R.id.title)).setText("選擇路名");
        EditText roadEditText = dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        ApplyFormHelper.setPickerRange(roadKey.length, 1, picker, ZERO_VALUE);//設定picker Min Max
        picker.setValue(choosedRoad);//設定選取項目
        picker.setDisplayedValues(roadKey);//設定顯示資料
        picker.setWrapSelectorWheel(true);//設置循環滾動
        picker.setOnValueChangedListener(this);//選取時事件連接
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止Dialog跳出軟鍵盤
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                choosedRoad = picker.getValue();//Picker選取項目的值
                choosedRoadId = roadCode[choosedRoad];
                addr3_textView.setText(getRoadKey(ApplyFun2Activity.this)[choosedRoad]);
            }
        });
        dialog.show();
    }

    /**
     * Intentionally empty. The OK handlers read picker.getValue() directly.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    /**
     * 畫面目的地
     */
    public void toNextFragment(HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", params);
        // The confirmation screen receives the endpoint name along with the params map, which
        // suggests it performs the actual submission.
        bundle.putString("apiName", "applyCase/changeBillAddress");
        bundle.putString("customNo", params.get("customNo"));
        bundle.putString("customAddr", params.get("customAddr"));
        bundle.putString("customName", params.get("customName"));
        //確認頁顯示欄位
        bundle.putString("title1", "申請項目");
        bundle.putString("title2", "電號");
        bundle.putString("title3", "用電戶名");
        bundle.putString("title4", "用電地址");
        bundle.putString("title5", "新電費帳單\n地址");
        bundle.putString("value1", "變更電費帳單地址");
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3", params.get("customName"));
        bundle.putString("value4", params.get("customAddr"));
        // For a new address, the four parts are joined without separators. For example, "A市",
        // "B區", "C路" and "1號" become "A市B區C路1號". For a noTown city the town part is usually empty
        // and simply drops out.
        bundle.putString("value5", "1".equals(addressType) ? params.get("customAddr") : params.get("newCity") + params.get("newCounty") + params.get("newRoad") + params.get("newNumber"));
        bundle.putInt("confirmCount", 5); //顯示申請內容資料筆數
        //結果頁顯示欄位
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
        bundle.putInt("resultCount", 7); //顯示申請內容資料筆數
        // Lists keys, not values, that the next screen should render in green: the new address on
        // both the confirm and result views.
        ArrayList<String> greenTextList = new ArrayList<String>(); //設定下一頁綠色字體區域
        greenTextList.add("value5");
        greenTextList.add("resultkey7");
        bundle.putStringArrayList("greenTextList", greenTextList);

        Intent intent = new Intent(ApplyFun2Activity.this, ApplyFun1ConfirmActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Dialog theDialog = null;
        EditText roadEditText = null;
        if (roadDialog != null) {
            theDialog = roadDialog;
            roadEditText = theDialog.findViewById(R.id.road_editText);
            if (s.hashCode() == roadEditText.getText().hashCode()) {
                checkRoadEdit();
            }
        } else if (townDialog != null) {
            theDialog = townDialog;
            roadEditText = theDialog.findViewById(R.id.road_editText);
            if (s.hashCode() == roadEditText.getText().hashCode()) {
                checkTownEdit();
            }
        } else if (cityDialog != null) {
            theDialog = cityDialog;
            roadEditText = theDialog.findViewById(R.id.road_editText);
            if (s.hashCode() == roadEditText.getText().hashCode()) {
                checkCityEdit();
            }
        }
    }

    private void checkCityEdit() {
        EditText roadEditText = cityDialog.findViewById(R.id.road_editText);
        NumberPicker picker = (NumberPicker) cityDialog.findViewById(R.id.numberPicker);
        // Matches are collected from the full cityList each time, so deleting characters widens
        // the result again.
        List<Map<String, Object>> tempList = new ArrayList<>();
        String keyword = roadEditText.getText().toString();
        for (Map<String, Object> item : cityList) {
            // 僅顯示關鍵字回傳符合的縣市列表
            if (ApplyFormHelper.isEmptyText(roadEditText, "") || ApplyFormHelper.containsKeyword(item, "cityName", keyword)) {
                tempList.add(item);
            }
        }
        // Displayed values are cleared before the range changes, so the picker never reads the
        // old, possibly shorter, label array against the new range.
        picker.setDisplayedValues(null);
        if (tempList.size() == 0) {
            // With no match, cityKey gets length 0 while cityCode is left as it was. The picker
            // shows the single " " placeholder, and the OK handler's length check ignores the
            // press.
            cityKey = new String[tempList.size()];
            picker.setMaxValue(ZERO_VALUE);
            picker.setDisplayedValues(defaultRoadKey);//設定顯示資料
            picker.setValue(ZERO_VALUE);
        } else {
            cityKey = new String[tempList.size()];
            cityCode = new String[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                cityKey[i] = tempList.get(i).get("cityName").toString();
                cityCode[i] = tempList.get(i).get("cityId").toString();
                if (cityKey[i].length() == 0) {
                    cityKey[i] = defaultRoadKey[ZERO_VALUE];
                    cityCode[i] = defaultRoadCode[ZERO_VALUE];
                }
            }
            // The range is set to exactly the filtered size. For example, 3 matches give values
            // 0..2, and the OK handler reads the picked value as an index into these arrays.
            picker.setMaxValue(cityKey.length - 1);
            picker.setMinValue(ZERO_VALUE);
            picker.setDisplayedValues(cityKey);//設定顯示資料
        }
    }

    private void checkTownEdit() {
        EditText roadEditText = townDialog.findViewById(R.id.road_editText);
        NumberPicker picker = (NumberPicker) townDialog.findViewById(R.id.numberPicker);
        List<Map<String, Object>> tempList = new ArrayList<>();
        String keyword = roadEditText.getText().toString();
        for (Map<String, Object> item : townList) {
            // 僅顯示關鍵字回傳符合的鄉鎮列表
            if (ApplyFormHelper.isEmptyText(roadEditText, "") || ApplyFormHelper.containsKeyword(item, "townName", keyword)) {
                tempList.add(item);
            }
        }
        picker.setDisplayedValues(null);
        if (tempList.size() == 0) {
            // An empty townKey makes the town OK handler skip, leaving the confirmed town
            // unchanged.
            townKey = new String[tempList.size()];
            picker.setMaxValue(ZERO_VALUE);
            picker.setDisplayedValues(defaultRoadKey);//設定顯示資料
            picker.setValue(ZERO_VALUE);
        } else {
            townKey = new String[tempList.size()];
            townCode = new String[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                townKey[i] = tempList.get(i).get("townName").toString();
                townCode[i] = tempList.get(i).get("townId").toString();
                if (townKey[i].length() == 0) {
                    townKey[i] = defaultRoadKey[ZERO_VALUE];
                    townCode[i] = defaultRoadCode[ZERO_VALUE];
                }
            }
            picker.setMaxValue(townKey.length - 1);
            picker.setMinValue(ZERO_VALUE);
            picker.setDisplayedValues(townKey);//設定顯示資料
        }
    }

    private void checkRoadEdit() {
        EditText roadEditText = roadDialog.findViewById(R.id.road_editText);
        NumberPicker picker = (NumberPicker) roadDialog.findViewById(R.id.numberPicker);
        List<Map<String, Object>> tempList = new ArrayList<>();
        String keyword = roadEditText.getText().toString();
        for (Map<String, Object> item : roadList) {
            // 僅顯示關鍵字回傳符合的路名列表
            if (ApplyFormHelper.isEmptyText(roadEditText, "") || ApplyFormHelper.containsKeyword(item, "roadName", keyword)) {
                tempList.add(item);
            }
        }
        picker.setDisplayedValues(null);
        if (tempList.size() == 0) {
            roadKey = new String[tempList.size()];
            picker.setMaxValue(ZERO_VALUE);
            picker.setDisplayedValues(defaultRoadKey);//設定顯示資料
            picker.setValue(ZERO_VALUE);
        } else {
            roadKey = new String[tempList.size()];
            roadCode = new String[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                roadKey[i] = tempList.get(i).get("roadName").toString();
                roadCode[i] = tempList.get(i).get("roadId").toString();
                // Blank road names get the same placeholder label and "0000" code as in
                // showRoadDialog, so the filtered and unfiltered lists agree.
                if (roadKey[i].length() == 0) {
                    roadKey[i] = defaultRoadKey[ZERO_VALUE];
                    roadCode[i] = defaultRoadCode[ZERO_VALUE];
                }
            }
            picker.setMaxValue(roadKey.length - 1);
            picker.setMinValue(ZERO_VALUE);
            picker.setDisplayedValues(roadKey);//設定顯示資料
        }
    }

    /**
     * These static accessors expose the live arrays and fields of a given instance, not copies.
     * The OK handlers see whatever the last filter stored.
     */
    public static String[] getCityCode(ApplyFun2Activity applyFun2Activity) {
        return applyFun2Activity.cityCode;
    }

    public static String[] getCityKey(ApplyFun2Activity applyFun2Activity) {
        return applyFun2Activity.cityKey;
    }

    public static String getDefaultTownId(ApplyFun2Activity applyFun2Activity) {
        return applyFun2Activity.defaultTownId;
    }

    public static String[] getRoadKey(ApplyFun2Activity applyFun2Activity) {
        return applyFun2Activity.roadKey;
    }

    public static String[] getTownCode(ApplyFun2Activity applyFun2Activity) {
        return applyFun2Activity.townCode;
    }

    public static String[] getTownKey(ApplyFun2Activity applyFun2Activity) {
        return applyFun2Activity.townKey;
    }

    /**
     * Clearing a dialog field stops afterTextChanged from routing keyword edits to that dialog.
     */
    public static void clearCityDialog(ApplyFun2Activity applyFun2Activity) {
        applyFun2Activity.cityDialog = null;
    }

    public static void setDefaultTownId(ApplyFun2Activity applyFun2Activity, String text) {
        applyFun2Activity.defaultTownId = text;
    }

    public static void clearRoadDialog(ApplyFun2Activity applyFun2Activity) {
        applyFun2Activity.roadDialog = null;
    }

    public static void clearTownDialog(ApplyFun2Activity applyFun2Activity) {
        applyFun2Activity.townDialog = null;
    }

    /**
     * Starts the towns request for the given city id. The town button is enabled only if that
     * request succeeds.
     */
    public static void loadTowns(ApplyFun2Activity applyFun2Activity, String text) {
        applyFun2Activity.getTowns(text);
    }

    /**
     * Starts the roads request for a town id, or for defaultTownId when the city has noTown.
     */
    public static void loadRoads(ApplyFun2Activity applyFun2Activity, String text) {
        applyFun2Activity.getRoads(text);
    }

}
