/*
 * Builds and submits a residential electricity calculation from summer and non-summer monthly
 * usage plus either percentage shares or hours per time slot, entered on two tabs. The screen
 * opens with a customer number and a serializable data map in its extras, and it fills the usage
 * fields from that map. A text watcher routes edits. An 11-character customer number runs
 * checkCustomNo, which either reapplies the extras map or asks "dsm/check/custNo" and passes the
 * reply to applyCustomerData. Percentage edits refresh running totals, which submitSummerCalc
 * later compares to 100. applyCustomerData replaces defaultList: both submit methods need it to be
 * non-empty, and the preset dialog copies it into the fields. A successful "dsm/calc/residential"
 * or "dsm/calc/residential/hour" request opens DsmResultActivity with the returned data.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

/**
 * Acts as the click listener and text watcher for the views wired in initViews, so onClick
 * switches on the view id and afterTextChanged works out which field changed by comparing its
 * text; the dialogs built here carry their own anonymous listeners instead.
 */
public class DsmActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    public static final String TAG = "DsmActivity";

    /**
     * Static entry point used by the number picker's item click; it only forwards to
     * selectIndexByNumber on the given instance, so the chosen number must already be in
     * electricList for selectedIndex to change.
     */
    public static void selectElectricNumber(DsmActivity dsmActivity, String customNo) {
        dsmActivity.selectIndexByNumber(customNo);
    }

    /**
     * Returns TAG; the request callbacks call it before reading the response and before logging a
     * caught exception.
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * Application object cast from getApplicationContext(), so the app must declare GlobalVariable
     * as its application class or initViews throws ClassCastException. It supplies the dialogs,
     * preferences, screen sizes and the electric number list used here.
     */
    public GlobalVariable globalVariable;
    /**
     * Shared progress dialog shown before each of the three requests and dismissed in both
     * callbacks, whether the response succeeds, fails or throws, or the login times out.
     */
    public Dialog loadingDialog;
    /**
     * Intent extras captured in onCreate and read again later, so their "customNo" stays the
     * reference for whether the current number is still the one the screen was opened with.
     */
    public Bundle extras;
    /**
     * Number currently used for lookups and calculations; set from the extras, from the edit text
     * once it holds 11 characters, and from the picker.
     */
    public String customNo;
    /**
     * Customer data passed in with the screen, unwrapped from SerializableMap; checkCustomNo
     * reapplies it whenever the original number is entered again instead of asking the server.
     */
    public Map dataMap;

    public ImageView backBtnImage, infoBtnImage;
    public FrameLayout sendBtn;

    public ScrollView scrollView;
    public ImageView mainImage;

    public FrameLayout tabBtn1, tabBtn2, sendBtn1, sendBtn2;
    public View tabBg1, tabBg2;

    public LinearLayout zone1, zone2, defaultBtn1, defaultBtn2, pickerBtn;
    public EditText customNoEdit, sunPowerEdit, winPowerEdit, sunTime1Edit, sunTime2Edit, sunTime3Edit, winTime1Edit, winTime2Edit, sun2Time1Edit, sun2Time2Edit, sun2Time3Edit, sun2Time4Edit, sun2Time5Edit, win2Time1Edit, win2Time2Edit, win2Time3Edit, win2Time4Edit, win2Time5Edit;
    public ArrayList cachedList = new ArrayList();
    /**
     * Scanned by selectIndexByNumber to turn a number into a list position for selectedIndex.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Backing list shared by the picker adapter and its item click listener. Both read this same
     * list, so a position clicked after a search points into the filtered entries, not into the
     * full sorted list.
     */
    public ArrayList filteredList = new ArrayList();
    /**
     * Presets from the last applyCustomerData call. It is null or empty until customer data with a
     * defaultList arrives, and both submit methods do nothing while it is. Its first entry's
     * hourDefault is also the template for the hour request.
     */
    public ArrayList defaultList = new ArrayList();
    public TextView sunPercentText, winPercentText, sunTitle1Text, winTitle1Text, sunTitle2Text, winTitle2Text, win2Time1ErrorText, win2Time2ErrorText, win2Time3ErrorText, win2Time4ErrorText, win2Time5ErrorText, sun2Time1ErrorText, sun2Time2ErrorText, sun2Time3ErrorText, sun2Time4ErrorText, sun2Time5ErrorText, winTime1ErrorText, sunTime1ErrorText, sunText, winText, noteText;


    //initialize var
    public int selectedIndex = 0;
    /**
     * Replaced in initSpannableTexts by the link from getWebLink; the note's click handler reads
     * this field at click time, not when the span is built.
     */
    public String helpUrl = "https://ebill.example";
    /**
     * Holds the most recent info dialog so its close button can dismiss it; each showInfoDialog
     * call builds a new one.
     */
    public Dialog infoDialog;
    public Toast toast = null;

    /**
     * Runs on every edit of the number field. Any non-empty text resets selectedIndex to -1. Only
     * a value of exactly 11 characters becomes customNo and runs checkCustomNo, so the tenth
     * character only resets the index and the eleventh starts the lookup. Emptying the field
     * leaves customNo and selectedIndex as they were.
     */
    private void checkCustomNoInput() {
        if (!customNoEdit.getText().toString().matches("")) {
            //1) reset selected index
            selectedIndex = -1;
            //2) action while fill complete
            if (customNoEdit.getText().toString().length() == 11) {
                customNo = customNoEdit.getText().toString();
                checkCustomNo();
            }
        }
    }

    /**
     * Wires the views and listeners, then applies dataMap. It needs globalVariable before anything
     * else and extras holding "customNo" and a SerializableMap under "dataMap". The power fields
     * must be found before applyCustomerData runs at the end.
     */
    private void initViews() {
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);
        customNo = extras.getString("customNo");
        // A missing "dataMap" extra casts to null, and the getMap call then throws
        // NullPointerException, so the screen cannot open without it.
        dataMap = ((SerializableMap) extras.getSerializable("dataMap")).getMap();

        //setting TouchListener for Window
        final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        //initialize Views
        backBtnImage = findViewById(R.id.back_btn);
        backBtnImage.setOnClickListener(this);
        infoBtnImage = findViewById(R.id.info_btn);
        infoBtnImage.setOnClickListener(this);
        sendBtn = findViewById(R.id.send_btn);
        mainImage = findViewById(R.id.main_imageView);
        scrollView = findViewById(R.id.scrollView);
        // Posted so it runs after the view is attached and laid out. The image's layout params
        // must be RelativeLayout.LayoutParams, so its parent in activity_dsm has to be a
        // RelativeLayout or the cast throws.
        mainImage.post(new Runnable() {
            public void run() {
                int pWidth = globalVariable.getScreenWidthPixels(DsmActivity.this);
                int pHeight = globalVariable.getScreenHeight(DsmActivity.this);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
                // Scales the banner height to 245/360 of the shorter screen side, multiplying
                // before dividing to keep integer precision. On a 1080 by 2340 portrait screen
                // this gives 245 * 1080 / 360 = 735 pixels.
                if (pWidth > pHeight) {
                    params.height = (245 * pHeight) / 360;
                } else {
                    params.height = (245 * pWidth) / 360;
                }
                mainImage.setLayoutParams(params);
            }
        });
        // The two tab buttons toggle the visibility of zone1 and zone2 in onClick.
        tabBtn1 = findViewById(R.id.tab_btn1);
        tabBtn1.setOnClickListener(this);
        tabBtn2 = findViewById(R.id.tab_btn2);
        tabBtn2.setOnClickListener(this);
        tabBg1 = findViewById(R.id.tab_bg1);
        tabBg2 = findViewById(R.id.tab_bg2);
        zone1 = findViewById(R.id.zone1);
        zone2 = findViewById(R.id.zone2);
        customNoEdit = findViewById(R.id.customNo_editText);
        customNoEdit.addTextChangedListener(this);
        // The watcher is attached before setText, so this initial setText already runs
        // checkCustomNoInput. For an 11-character value, checkCustomNo sees it equals the extras
        // value and makes no request; dataMap is applied at the end of this method.
        customNoEdit.setText(customNo);
        sunPowerEdit = findViewById(R.id.sun_editText);
        winPowerEdit = findViewById(R.id.win_editText);
        // Must run after globalVariable is assigned, because it fetches the help link through it.
        initSpannableTexts();
        defaultBtn1 = findViewById(R.id.default_btn1);
        defaultBtn1.setOnClickListener(this);
        defaultBtn2 = findViewById(R.id.default_btn2);
        defaultBtn2.setOnClickListener(this);
        pickerBtn = findViewById(R.id.picker_btn);
        pickerBtn.setOnClickListener(this);

        sunPercentText = findViewById(R.id.sun_percentage_textView);
        winPercentText = findViewById(R.id.win_percentage_textView);
        sunTime1Edit = findViewById(R.id.sun_time1_editText);
        sunTime1Edit.addTextChangedListener(this);
        // Each percentage share is limited to whole numbers from 0 to 100 while typing; setFilters
        // replaces any filters the layout declared for this field.
        sunTime1Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "100")});
        sunTime2Edit = findViewById(R.id.sun_time2_editText);
        sunTime2Edit.addTextChangedListener(this);
        sunTime2Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "100")});
        sunTime3Edit = findViewById(R.id.sun_time3_editText);
        sunTime3Edit.addTextChangedListener(this);
        sunTime3Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "100")});
        winTime1Edit = findViewById(R.id.win_time1_editText);
        winTime1Edit.addTextChangedListener(this);
        winTime1Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "100")});
        winTime2Edit = findViewById(R.id.win_time2_editText);
        winTime2Edit.addTextChangedListener(this);
        winTime2Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "100")});

        sendBtn1 = findViewById(R.id.send_btn1);
        sendBtn1.setOnClickListener(this);
        sendBtn2 = findViewById(R.id.send_btn2);
        sendBtn2.setOnClickListener(this);
        // Hour fields register the same watcher, but afterTextChanged has no branch for them, so
        // editing them changes nothing until submitHourCalc reads them. Each field gets its own
        // upper bound, which applies both to typing and to setText.
        sun2Time1Edit = findViewById(R.id.sun2_time1_editText);
        sun2Time1Edit.addTextChangedListener(this);
        sun2Time1Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "45")});
        sun2Time2Edit = findViewById(R.id.sun2_time2_editText);
        sun2Time2Edit.addTextChangedListener(this);
        sun2Time2Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "35")});
        sun2Time3Edit = findViewById(R.id.sun2_time3_editText);
        sun2Time3Edit.addTextChangedListener(this);
        sun2Time3Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "30")});
        sun2Time4Edit = findViewById(R.id.sun2_time4_editText);
        sun2Time4Edit.addTextChangedListener(this);
        sun2Time4Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "10")});
        sun2Time5Edit = findViewById(R.id.sun2_time5_editText);
        sun2Time5Edit.addTextChangedListener(this);
        sun2Time5Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "48")});
        win2Time1Edit = findViewById(R.id.win2_time1_editText);
        win2Time1Edit.addTextChangedListener(this);
        win2Time1Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "30")});
        win2Time2Edit = findViewById(R.id.win2_time2_editText);
        win2Time2Edit.addTextChangedListener(this);
        win2Time2Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "25")});
        win2Time3Edit = findViewById(R.id.win2_time3_editText);
        win2Time3Edit.addTextChangedListener(this);
        win2Time3Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "15")});
        win2Time4Edit = findViewById(R.id.win2_time4_editText);
        win2Time4Edit.addTextChangedListener(this);
        win2Time4Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "50")});
        win2Time5Edit = findViewById(R.id.win2_time5_editText);
        win2Time5Edit.addTextChangedListener(this);
        win2Time5Edit.setFilters(new InputFilter[]{new RangeInputFilter("0", "48")});

        //error msg
        win2Time1ErrorText = findViewById(R.id.win2_time1_errorMsg_textView);
        win2Time2ErrorText = findViewById(R.id.win2_time2_errorMsg_textView);
        win2Time3ErrorText = findViewById(R.id.win2_time3_errorMsg_textView);
        win2Time4ErrorText = findViewById(R.id.win2_time4_errorMsg_textView);
        win2Time5ErrorText = findViewById(R.id.win2_time5_errorMsg_textView);
        sun2Time1ErrorText = findViewById(R.id.sun2_time1_errorMsg_textView);
        sun2Time2ErrorText = findViewById(R.id.sun2_time2_errorMsg_textView);
        sun2Time3ErrorText = findViewById(R.id.sun2_time3_errorMsg_textView);
        sun2Time4ErrorText = findViewById(R.id.sun2_time4_errorMsg_textView);
        sun2Time5ErrorText = findViewById(R.id.sun2_time5_errorMsg_textView);
        sunTime1ErrorText = findViewById(R.id.sun_time1_errorMsg_textView);
        winTime1ErrorText = findViewById(R.id.win_time1_errorMsg_textView);

        //set View Data
        applyCustomerData(dataMap);
    }

    /**
     * Linear scan comparing each entry's "electricNumber" text with the given number. If several
     * entries match, the last one wins; with no match selectedIndex keeps its previous value. An
     * entry without that key throws NullPointerException.
     */
    public final void selectIndexByNumber(String customNo) {
        for (int i = 0; i < electricList.size(); i++) {
            if (((Map) electricList.get(i)).get("electricNumber").toString().equals(customNo)) {
                selectedIndex = i;
            }
        }
    }

    /**
     * Shows the message under a field; submitHourCalc hides it again once that field passes on a
     * later attempt.
     */
    public final void showError(TextView errorMsg, String msg) {
        errorMsg.setVisibility(View.VISIBLE);
        errorMsg.setText(msg);
    }

    /**
     * Copies each slot map into a new HashMap so submitHourCalc can overwrite "useHours" without
     * altering the presets in defaultList, which the preset dialog reads later. The copy is one
     * level deep: the values inside each map are shared, and every element must be a Map or the
     * cast throws.
     */
    private ArrayList copyHourList(ArrayList list) {
        ArrayList copy = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            copy.add(new HashMap((Map) list.get(i)));
        }
        return copy;
    }

    /**
     * Hides the banner image in landscape and shows it in portrait; any other orientation value
     * leaves its visibility unchanged.
     */
    public void updateLayoutForOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainImage.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainImage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the styled labels: coloured prefixes on the two usage labels, a clickable link inside
     * the usage note, and enlarged first lines on the four tab titles. The span offsets count
     * characters of these literals, so changing a text means recomputing its offsets.
     */
    public void initSpannableTexts() {
        // Concatenating with an empty string turns the result into a String, so a null link
        // becomes the text "null".
        helpUrl = "" + globalVariable.getWebLink(this, "107");
        sunText = findViewById(R.id.sun_textView);
        winText = findViewById(R.id.win_textView);
        noteText = findViewById(R.id.note1_textView);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("夏月每月用電度數");
        // Colours the first two characters of the summer usage label.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spanStr = new SpannableString(ssb);
        sunText.setText(spanStr);

        ssb = new SpannableStringBuilder();
        ssb.append("非夏月每月用電度數");
        // Colours the first three characters of the non-summer usage label.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_green)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr = new SpannableString(ssb);
        winText.setText(spanStr);

        ssb = new SpannableStringBuilder();
        ssb.append("用電度數可於夏月(每年6月～9月)/非夏月電費帳單中取得，電費帳單計費期間為2個月，請將帳單用電度數除以2，再填入空格。\n若需要查詢電費帳單資訊，請上電子帳單服務系統查詢，或使用能源服務APP用電總覽查詢。");
        // Makes characters 75 to 83 of the note a link that opens helpUrl through ACTION_VIEW;
        // startActivity throws ActivityNotFoundException if no app can handle that URI.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //handle Click Event
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Calling super keeps the default link styling, such as the underline; the text
                // colour is then switched to the app's green.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 75, 83, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr = new SpannableString(ssb);
        noteText.setText(spanStr);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        noteText.setMovementMethod(LinkMovementMethod.getInstance());

        sunTitle1Text = findViewById(R.id.sun_title1_textView);
        sunTitle2Text = findViewById(R.id.sun_title2_textView);
        winTitle1Text = findViewById(R.id.win_title1_textView);
        winTitle2Text = findViewById(R.id.win_title2_textView);
        ssb = new SpannableStringBuilder();
        ssb.append("填寫夏日用電比例\n6月-9月");
        // Enlarges the first 8 characters, the title line before the newline, by 1.2 times; the
        // same spanned text then serves as the summer title on both tabs.
        ssb.setSpan(new RelativeSizeSpan(1.2f), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr = new SpannableString(ssb);
        sunTitle1Text.setText(spanStr);
        sunTitle2Text.setText(spanStr);

        ssb = new SpannableStringBuilder();
        ssb.append("填寫非夏日用電比例\n1月-5月，10月-12月");
        // Same as above for the non-summer title, whose first line is 9 characters long.
        ssb.setSpan(new RelativeSizeSpan(1.2f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr = new SpannableString(ssb);
        winTitle1Text.setText(spanStr);
        winTitle2Text.setText(spanStr);
    }

    /**
     * Shows the user's electric numbers with a search box. Each opening refills filteredList from
     * globalVariable's sorted list and gives the adapter the current selectedIndex. Picking a
     * number sets customNo and the number field, whose watcher then runs the lookup when the
     * number has 11 characters.
     */
    public void showNumberPickerDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v3);

        //setting TouchListener for Window
        final LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        //set header
        ((TextView) dialog.findViewById(R.id.title)).setText("請選擇電號");

        //btn action
        ((FrameLayout) dialog.findViewById(R.id.add_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add and edit both leave for another activity. Nothing here reloads the list; it
                // is rebuilt the next time this dialog opens.
                startActivity(new Intent(DsmActivity.this, ENubmerAddV3Activity.class));
                dialog.dismiss();
            }
        });

        ((TextView) dialog.findViewById(R.id.edit_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DsmActivity.this, ENubmerListV3Activity.class));
                dialog.dismiss();
            }
        });

        ((LinearLayout) dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Stretches the dialog to the full window width and lets its height follow the content.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        //select type
        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);

        //set default values
        final ArrayList sortedList = globalVariable.getSortedElectricList(this);
        // Cleared and refilled in place rather than replaced, because the adapter created below
        // holds this same list object.
        filteredList.clear();
        filteredList.addAll(sortedList);
        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this, filteredList, selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picker closes before either outcome is handled.
                dialog.dismiss();
                Map m = (Map) filteredList.get(position);
                // An entry whose "verifiedLevel" text is "-1" is refused with a message and
                // changes nothing; any other level is accepted.
                if ("-1".equals(m.get("verifiedLevel").toString())) {
                    globalVariable.showSimpleErrorDialog(DsmActivity.this, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                } else {
                    customNo = m.get("electricNumber").toString();
                    selectElectricNumber(DsmActivity.this, customNo);
                    //set editText Text
                    customNoEdit.setText(customNo);
                }
            }
        });

        //search
        final EditText searchEditText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout noDataZone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        noDataZone.setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search runs only when the button is pressed, not while typing, and always
                // starts from the full sorted list.
                String keywords = searchEditText.getText().toString();
                boolean isKeywordEmpty = keywords.equals("");
                //1) 關鍵字為空白時顯示全部
                if (isKeywordEmpty) {
                    filteredList.clear();
                    filteredList.addAll(sortedList);
                } else {
                    //2) 檢索所有資料集合 : 同時略過沒吻合的資料
                    filteredList.clear();
                    // A case-sensitive substring match on address, user name, number or nickname
                    // keeps the entry; for keyword "12" an entry numbered "01234567890" stays.
                    // Each entry needs all four keys non-null, or toString throws outside any
                    // catch.
                    for (int i = 0; i < sortedList.size(); i++) {
                        Map map = (Map) sortedList.get(i);
                        boolean isAddress = map.get("electricAddr").toString().contains(keywords);
                        boolean isUserName = map.get("electricName").toString().contains(keywords);
                        boolean isElectricNum = map.get("electricNumber").toString().contains(keywords);
                        boolean isNickname = map.get("nickname").toString().contains(keywords);
                        if (isAddress || isUserName || isElectricNum || isNickname) {
                            filteredList.add(map);
                        }
                    }
                }
                //3)是否顯示no data
                noDataZone.setVisibility(filteredList.size() == 0 ? View.VISIBLE : View.GONE);
                //4)update data set
                adapter.notifyDataSetChanged();
                //5)close KeyBoard
                globalVariable.hideKeyboard(searchEditText);
            }
        });
        dialog.show();
    }

    /**
     * Lists every preset in dataList as a row. A row's button copies that preset into the five
     * percentage fields when type is "per", or into the ten hour fields for any other type, and
     * closes the dialog. The dialog cannot be cancelled with back or an outside tap, so a row
     * button or the close button is the only way out.
     */
    public void showDefaultDialog(
            final String type, final ArrayList dataList) {
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_dsm_default_dialog);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        dialogWindow.setAttributes(lp);
        // Dialog width is the display width less 40 dp, leaving side margins; the height follows
        // its rows.
        int mWidth = GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0f);
        dialogWindow.setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout defaultLayout = (LinearLayout) dialog.findViewById(R.id.default_layout);
        // Cleared so the container holds only the preset rows inflated below.
        defaultLayout.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        for (int i = 0; i < dataList.size(); i++) {
            View defaultView = layoutInflater.inflate(R.layout.layout_dsm_default_item, null);
            TextView dft_title1 = defaultView.findViewById(R.id.title1_textView);
            TextView dft_title2 = defaultView.findViewById(R.id.title2_textView);
            LinearLayout defaultBtn = defaultView.findViewById(R.id.send_btn);

            Map dfMap = (Map) dataList.get(i);
            dft_title1.setText(dfMap.get("title").toString());
            dft_title2.setText(dfMap.get("subTitle").toString());
            // Both preset shapes are read for every row whatever the type, so each entry must hold
            // "hourDefault" as a map even for the percentage dialog, or building the dialog
            // throws.
            final Map percentDefault = (Map) dfMap.get("percentDefault");
            Map hourDefault = (Map) dfMap.get("hourDefault");
            final ArrayList summerNonWeekendHour = (ArrayList) hourDefault.get("summerNonWeekendHour");
            final ArrayList summerWeekendHour = (ArrayList) hourDefault.get("summerWeekendHour");
            final ArrayList nonSummerNonWeekendHour = (ArrayList) hourDefault.get("nonSummerNonWeekendHour");
            final ArrayList nonSummerWeekendHour = (ArrayList) hourDefault.get("nonSummerWeekendHour");

            defaultBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Setting each field fires the watcher, so the totals and their colours update
                    // as the preset lands.
                    if ("per".equals(type)) {
                        sunTime1Edit.setText(percentDefault.get("summerPeakPercent").toString());
                        sunTime2Edit.setText(percentDefault.get("summerHalfPeakPercent").toString());
                        sunTime3Edit.setText(percentDefault.get("summerOffPeakPercent").toString());
                        winTime1Edit.setText(percentDefault.get("nonSummerHalfPeakPercent").toString());
                        winTime2Edit.setText(percentDefault.get("nonSummerOffPeakPercent").toString());
                    } else {
                        // Slots are read by fixed position: four from the summer non-weekend list
                        // and one from the summer weekend list, and the same for non-summer.
                        // Shorter lists throw IndexOutOfBoundsException on tap. A value outside a
                        // field's range is dropped by its RangeInputFilter, leaving the field
                        // empty.
                        sun2Time1Edit.setText(((Map) summerNonWeekendHour.get(0)).get("useHours").toString());
                        sun2Time2Edit.setText(((Map) summerNonWeekendHour.get(1)).get("useHours").toString());
                        sun2Time3Edit.setText(((Map) summerNonWeekendHour.get(2)).get("useHours").toString());
                        sun2Time4Edit.setText(((Map) summerNonWeekendHour.get(3)).get("useHours").toString());
                        sun2Time5Edit.setText(((Map) summerWeekendHour.get(0)).get("useHours").toString());
                        win2Time1Edit.setText(((Map) nonSummerNonWeekendHour.get(0)).get("useHours").toString());
                        win2Time2Edit.setText(((Map) nonSummerNonWeekendHour.get(1)).get("useHours").toString());
                        win2Time3Edit.setText(((Map) nonSummerNonWeekendHour.get(2)).get("useHours").toString());
                        win2Time4Edit.setText(((Map) nonSummerNonWeekendHour.get(3)).get("useHours").toString());
                        win2Time5Edit.setText(((Map) nonSummerWeekendHour.get(0)).get("useHours").toString());
                    }
                }
            });

            defaultLayout.addView(defaultView);
        }
        ((LinearLayout) dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a two-tab help dialog. Each tab click swaps the text colours, the backgrounds, the
     * visible tab icon and the help image; the starting tab comes from the layout.
     */
    public void showInfoDialog() {
        infoDialog = new Dialog(this, R.style.selectorDialog_v3);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setCancelable(false);
        infoDialog.setContentView(R.layout.layout_dsm_info_dialog);

        Window dialogWindow = infoDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        dialogWindow.setAttributes(lp);
        int mWidth = GlobalVariable.getDisplayWidth(this) - globalVariable.dpToPx(this, 40.0f);
        dialogWindow.setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout tabBtn1 = (FrameLayout) infoDialog.findViewById(R.id.tab_btn1);
        FrameLayout tabBtn2 = (FrameLayout) infoDialog.findViewById(R.id.tab_btn2);
        final ImageView tabIcon1 = (ImageView) infoDialog.findViewById(R.id.tab_icon1);
        final ImageView tabIcon2 = (ImageView) infoDialog.findViewById(R.id.tab_icon2);
        final View tabBg1 = (View) infoDialog.findViewById(R.id.tab_bg1);
        final View tabBg2 = (View) infoDialog.findViewById(R.id.tab_bg2);
        final TextView tabText1 = (TextView) infoDialog.findViewById(R.id.tab_textView1);
        final TextView tabText2 = (TextView) infoDialog.findViewById(R.id.tab_textView2);
        final ImageView imageTextview = (ImageView) infoDialog.findViewById(R.id.image1_textview);

        tabBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabText1.setTextColor(getResources().getColor(R.color.text_dark));
                tabText2.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon1.setVisibility(View.VISIBLE);
                tabIcon2.setVisibility(View.INVISIBLE);
                imageTextview.setImageResource(R.drawable.dsm_info_icon1);
            }
        });
        tabBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabText2.setTextColor(getResources().getColor(R.color.text_dark));
                tabText1.setTextColor(getResources().getColor(R.color.text_555555));
                tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tabIcon2.setVisibility(View.VISIBLE);
                tabIcon1.setVisibility(View.INVISIBLE);
                imageTextview.setImageResource(R.drawable.dsm_info_icon2);
            }
        });

        ((LinearLayout) infoDialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });
        infoDialog.show();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Routes by comparing the hash code of the edited text with each watched field's current
        // text: the number field first, then the three summer shares, then the two non-summer
        // shares. The hour fields match none of the branches.
        if (s.hashCode() == customNoEdit.getText().hashCode()) {
            checkCustomNoInput();
        } else if (s.hashCode() == sunTime1Edit.getText().hashCode() || s.hashCode() == sunTime2Edit.getText().hashCode() || s.hashCode() == sunTime3Edit.getText().hashCode()) {
            updatePercentTotal();
        } else if (s.hashCode() == winTime1Edit.getText().hashCode() || s.hashCode() == winTime2Edit.getText().hashCode()) {
            updateNonSummerTotal();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * back_btn and close_btn both leave through super.onBackPressed; the other ids open dialogs,
     * switch tabs or submit.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                super.onBackPressed();
                break;
            case R.id.info_btn:
                showInfoDialog();
                break;
            // The chosen tab gets the dsm_tab1_bg background with its tabBg hidden, the other tab
            // gets dsm_tab2_bg with its tabBg shown, and only the matching zone stays visible.
            case R.id.tab_btn1:
                tabBtn1.setBackgroundResource(R.drawable.dsm_tab1_bg);
                tabBtn2.setBackgroundResource(R.drawable.dsm_tab2_bg);
                tabBg1.setVisibility(View.INVISIBLE);
                tabBg2.setVisibility(View.VISIBLE);
                zone1.setVisibility(View.VISIBLE);
                zone2.setVisibility(View.GONE);
                break;
            case R.id.tab_btn2:
                tabBtn2.setBackgroundResource(R.drawable.dsm_tab1_bg);
                tabBtn1.setBackgroundResource(R.drawable.dsm_tab2_bg);
                tabBg2.setVisibility(View.INVISIBLE);
                tabBg1.setVisibility(View.VISIBLE);
                zone2.setVisibility(View.VISIBLE);
                zone1.setVisibility(View.GONE);
                break;
            // Both preset dialogs share defaultList and differ only in the type string.
            case R.id.default_btn1:
                showDefaultDialog("per", defaultList);
                break;
            case R.id.default_btn2:
                showDefaultDialog("hour", defaultList);
                break;
            case R.id.picker_btn:
                showNumberPickerDialog();
                break;
            // send_btn1 submits the percentage form and send_btn2 the hour form.
            case R.id.send_btn1:
                submitSummerCalc();
                break;
            case R.id.send_btn2:
                submitHourCalc();
                break;
            case R.id.close_btn:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        updateLayoutForOrientation(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dsm);
        extras = getIntent().getExtras();
        initViews();
        int orientation = getResources().getConfiguration().orientation;
        updateLayoutForOrientation(orientation);

        // Logs the screen visit through globalVariable with fixed labels.
        globalVariable.logFunctionEvent(this, "Y", "時間電價試算", "時間電價試算-首頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity on every resume, not only the first.
        globalVariable.finishableActivitiesW.add(this);
    }

    /**
     * Sends the percentage form. It does nothing while defaultList is null or empty, then requires
     * both monthly usage fields and displayed totals of exactly 100. Empty share fields are sent
     * as "0", so shares 60, 40 and an empty third total 100 and go out as 60, 40 and 0.
     */
    public final void submitSummerCalc() {
        if (defaultList != null && defaultList.size() != 0) {
            if (sunPowerEdit.getText().toString().matches("")) {
                globalVariable.showSimpleErrorDialog(this, "請填寫夏月每月用電度數");
            } else if (winPowerEdit.getText().toString().matches("")) {
                globalVariable.showSimpleErrorDialog(this, "請填寫非夏月每月用電度數");
            } else {
                // These compare the displayed totals, so they work only while updatePercentTotal
                // and updateNonSummerTotal keep sunPercentText and winPercentText current.
                if (!"100".equals(sunPercentText.getText().toString())) {
                    globalVariable.showSimpleErrorDialog(this, "夏日用電比例合計應等於100");
                } else if (!"100".equals(winPercentText.getText().toString())) {
                    globalVariable.showSimpleErrorDialog(this, "非夏日用電比例合計應等於100");
                } else {
                    //loading
                    loadingDialog.show();

                    final Map param = new HashMap();
                    param.put("custNo", customNo);
                    param.put("summerPower", sunPowerEdit.getText().toString());
                    param.put("nonSummerPower", winPowerEdit.getText().toString());
                    param.put("summerPeakPercent", sunTime1Edit.getText().toString().matches("") ? "0" : sunTime1Edit.getText().toString());
                    param.put("summerHalfPeakPercent", sunTime2Edit.getText().toString().matches("") ? "0" : sunTime2Edit.getText().toString());
                    param.put("summerOffPeakPercent", sunTime3Edit.getText().toString().matches("") ? "0" : sunTime3Edit.getText().toString());
                    param.put("nonSummerHalfPeakPercent", winTime1Edit.getText().toString().matches("") ? "0" : winTime1Edit.getText().toString());
                    param.put("nonSummerOffPeakPercent", winTime2Edit.getText().toString().matches("") ? "0" : winTime2Edit.getText().toString());
                    RequestTask api = new RequestTask();
                    // POSTs with the stored access token, and the handler runs on completion. A
                    // "code" of 1 opens the result screen; any other code shows the server's
                    // "message".
                    api.execute("POST",
                            "dsm/calc/residential",
                            globalVariable.getStringPreference("access_token", this),
                            param, this.getApplicationContext(),
                            new RequestTaskHandler() {
                                @Override
                                public void onPostExecute(Map mapV) {
                                    getTag();
                                    mapV.toString();
                                    try {
                                        // The cast unboxes an Integer; a missing code or one of
                                        // another numeric type throws, and the catch below shows
                                        // the generic error instead.
                                        int code = (int) mapV.get("code");
                                        if (code == 1) {
                                            Intent intent = new Intent(DsmActivity.this, DsmResultActivity.class);
                                            ArrayList data = (ArrayList) mapV.get("data");
                                            intent.putExtra("dataList", data);
                                            // True only while the submitted number is still the
                                            // one the screen was opened with.
                                            boolean isOriCustomNo = customNo.equals(extras.getString("customNo"));
                                            intent.putExtra("isOriCustomNo", isOriCustomNo);
                                            intent.putExtra("customNo", customNo);
                                            startActivity(intent);
                                        } else {
                                            globalVariable.showSimpleErrorDialog(DsmActivity.this, mapV.get("message").toString());
                                        }
                                    } catch (Exception e) {
                                        getTag();
                                        Log.getStackTraceString(e);
                                        globalVariable.showSimpleErrorDialog(DsmActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                                    }
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void loginTimeOut(Map mapF) {
                                    loadingDialog.dismiss();
                                }
                            });
                }
            }
        }
    }

    /**
     * Sends the hour form, doing nothing while defaultList is null or empty. The ten fields are
     * checked in a fixed order, and only the first empty one shows its error. For example, an
     * empty third summer field hides the first two errors, shows the third and leaves the rest as
     * they were. Monthly usage is sent as typed, even when empty.
     */
    public final void submitHourCalc() {
        if (defaultList == null || defaultList.size() == 0) {
        } else {
            if (sun2Time1Edit.getText().toString().matches("")) {
                showError(sun2Time1ErrorText, "此時段不得空白");
            } else {
                sun2Time1ErrorText.setVisibility(View.GONE);
                if (sun2Time2Edit.getText().toString().matches("")) {
                    showError(sun2Time2ErrorText, "此時段不得空白");
                } else {
                    sun2Time2ErrorText.setVisibility(View.GONE);
                    if (sun2Time3Edit.getText().toString().matches("")) {
                        showError(sun2Time3ErrorText, "此時段不得空白");
                    } else {
                        sun2Time3ErrorText.setVisibility(View.GONE);
                        if (sun2Time4Edit.getText().toString().matches("")) {
                            showError(sun2Time4ErrorText, "此時段不得空白");
                        } else {
                            sun2Time4ErrorText.setVisibility(View.GONE);
                            if (sun2Time5Edit.getText().toString().matches("")) {
                                showError(sun2Time5ErrorText, "此時段不得空白");
                            } else {
                                sun2Time5ErrorText.setVisibility(View.GONE);
                                if (win2Time1Edit.getText().toString().matches("")) {
                                    showError(win2Time1ErrorText, "此時段不得空白");
                                } else {
                                    win2Time1ErrorText.setVisibility(View.GONE);
                                    if (win2Time2Edit.getText().toString().matches("")) {
                                        showError(win2Time2ErrorText, "此時段不得空白");
                                    } else {
                                        win2Time2ErrorText.setVisibility(View.GONE);
                                        if (win2Time3Edit.getText().toString().matches("")) {
                                            showError(win2Time3ErrorText, "此時段不得空白");
                                        } else {
                                            win2Time3ErrorText.setVisibility(View.GONE);
                                            if (win2Time4Edit.getText().toString().matches("")) {
                                                showError(win2Time4ErrorText, "此時段不得空白");
                                            } else {
                                                win2Time4ErrorText.setVisibility(View.GONE);
                                                if (win2Time5Edit.getText().toString().matches("")) {
                                                    showError(win2Time5ErrorText, "此時段不得空白");
                                                } else {
                                                    //success
                                                    win2Time5ErrorText.setVisibility(View.GONE);

                                                    //整理pram
                                                    Map hourDefault = (Map) ((Map) defaultList.get(0)).get("hourDefault");
                                                    // The copies are edited below, so the template in
                                                    // defaultList keeps its preset useHours; every other
                                                    // key of each slot is sent as the template has it.
                                                    final ArrayList summerNonWeekendHour = copyHourList((ArrayList) hourDefault.get("summerNonWeekendHour"));
                                                    final ArrayList summerWeekendHour = copyHourList((ArrayList) hourDefault.get("summerWeekendHour"));
                                                    final ArrayList nonSummerNonWeekendHour = copyHourList((ArrayList) hourDefault.get("nonSummerNonWeekendHour"));
                                                    final ArrayList nonSummerWeekendHour = copyHourList((ArrayList) hourDefault.get("nonSummerWeekendHour"));
                                                    // summerNonWeekendHour
                                                    ((Map) summerNonWeekendHour.get(0)).put("useHours", sun2Time1Edit.getText().toString());
                                                    ((Map) summerNonWeekendHour.get(1)).put("useHours", sun2Time2Edit.getText().toString());
                                                    ((Map) summerNonWeekendHour.get(2)).put("useHours", sun2Time3Edit.getText().toString());
                                                    ((Map) summerNonWeekendHour.get(3)).put("useHours", sun2Time4Edit.getText().toString());
                                                    ((Map) summerWeekendHour.get(0)).put("useHours", sun2Time5Edit.getText().toString());
                                                    ((Map) nonSummerNonWeekendHour.get(0)).put("useHours", win2Time1Edit.getText().toString());
                                                    ((Map) nonSummerNonWeekendHour.get(1)).put("useHours", win2Time2Edit.getText().toString());
                                                    ((Map) nonSummerNonWeekendHour.get(2)).put("useHours", win2Time3Edit.getText().toString());
                                                    ((Map) nonSummerNonWeekendHour.get(3)).put("useHours", win2Time4Edit.getText().toString());
                                                    ((Map) nonSummerWeekendHour.get(0)).put("useHours", win2Time5Edit.getText().toString());

                                                    //loading
                                                    loadingDialog.show();
                                                    // Uses "custNo", the same key as the percentage
                                                    // request, while the lookup in checkCustomNo uses
                                                    // "customNo".
                                                    final Map param = new HashMap();
                                                    param.put("custNo", customNo);
                                                    param.put("summerPower", sunPowerEdit.getText().toString());
                                                    param.put("nonSummerPower", winPowerEdit.getText().toString());
                                                    param.put("summerNonWeekendHour", summerNonWeekendHour);
                                                    param.put("summerWeekendHour", summerWeekendHour);
                                                    param.put("nonSummerNonWeekendHour", nonSummerNonWeekendHour);
                                                    param.put("nonSummerWeekendHour", nonSummerWeekendHour);
                                                    RequestTask api = new RequestTask();
                                                    // Same response handling as the percentage request;
                                                    // the result screen gets the same three extras.
                                                    api.execute("POST",
                                                            "dsm/calc/residential/hour",
                                                            globalVariable.getStringPreference("access_token", this),
                                                            param, this.getApplicationContext(),
                                                            new RequestTaskHandler() {
                                                                @Override
                                                                public void onPostExecute(Map mapV) {
                                                                    getTag();
                                                                    mapV.toString();
                                                                    try {
                                                                        int code = (int) mapV.get("code");
                                                                        if (code == 1) {
                                                                            Intent intent = new Intent(DsmActivity.this, DsmResultActivity.class);
                                                                            ArrayList data = (ArrayList) mapV.get("data");
                                                                            intent.putExtra("dataList", data);
                                                                            intent.putExtra("customNo", customNo);
                                                                            boolean isOriCustomNo = customNo.equals(extras.getString("customNo"));
                                                                            intent.putExtra("isOriCustomNo", isOriCustomNo);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            globalVariable.showSimpleErrorDialog(DsmActivity.this, mapV.get("message").toString());
                                                                        }
                                                                    } catch (Exception e) {
                                                                        getTag();
                                                                        Log.getStackTraceString(e);
                                                                        globalVariable.showSimpleErrorDialog(DsmActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                                                                    }
                                                                    loadingDialog.dismiss();
                                                                }

                                                                @Override
                                                                public void loginTimeOut(Map mapF) {
                                                                    loadingDialog.dismiss();
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner filter that rejects any edit whose resulting text is not a whole number between the
     * two bounds, inclusive. The bounds are parsed once from strings, so a non-numeric bound
     * throws NumberFormatException in the constructor.
     */
    public class RangeInputFilter implements InputFilter {
        public int minValue;
        public int maxValue;

        public RangeInputFilter(String minValue, String maxValue) {
            this.minValue = Integer.parseInt(minValue);
            this.maxValue = Integer.parseInt(maxValue);
        }

        @Override
        public CharSequence filter(
                CharSequence source,
                int start,
                int end,
                Spanned dest,
                int dstart,
                int dend) {
            try {
                // Android passes only the inserted text in source, so the inserted text is placed
                // between the kept parts of dest to check the real result of the edit, for
                // example typing 5 before an existing 0 checks "50".
                String newVal = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString();
                // Text that does not parse, such as "-", "4.5" or an empty result, lands in the
                // catch and is rejected.
                int input = Integer.parseInt(newVal);
                if (isInRange(minValue, maxValue, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Returning an empty string drops the inserted characters. For a deletion the source
            // is already empty, so every deletion goes through, including clearing the field. With
            // bounds 0 and 45, typing 6 after 4 checks 46, and the 6 is dropped.
            return "";
        }

        public final boolean isInRange(int first, int second, int value) {
            // Inclusive check that accepts the bounds in either order: isInRange(0, 45, 45) and
            // isInRange(45, 0, 45) are both true.
            return second > first ? value >= first && value <= second : value >= second && value <= first;
        }
    }

    /**
     * A lookup is skipped when the number equals the one this screen was opened with, because
     * dataMap from the extras already describes it: dataMap is applied again, so coming back to
     * that number replaces what another number's lookup left. Every other number goes to the
     * server.
     */
    public final void checkCustomNo() {
        // The skip compares against the number in the extras, not against the previous customNo.
        final String searchCustNo = extras.getString("customNo");
        if (customNo.equals(searchCustNo)) {
            // During initViews the power fields are not found yet; initViews applies dataMap itself.
            if (sunPowerEdit != null) {
                applyCustomerData(dataMap);
            }
        } else {
            //loading
            loadingDialog.show();

            // The lookup sends the number under the key "customNo".
            final Map param = new HashMap();
            param.put("customNo", customNo);
            RequestTask api = new RequestTask();
            api.execute("POST",
                    "dsm/check/custNo",
                    globalVariable.getStringPreference("access_token", this),
                    param, this.getApplicationContext(),
                    new RequestTaskHandler() {
                        @Override
                        public void onPostExecute(Map mapV) {
                            getTag();
                            mapV.toString();
                            try {
                                int code = (int) mapV.get("code");
                                // A code of 1 hands the reply's "data" map to applyCustomerData,
                                // which needs "isVerify" and replaces defaultList.
                                if (code == 1) {
                                    Map data = (Map) mapV.get("data");
                                    applyCustomerData(data);
                                } else {
                                    // On any other code, all fifteen share and hour fields are
                                    // emptied, which also drops both totals to 0 through the
                                    // watcher. The monthly usage fields keep their contents.
                                    sunTime1Edit.setText("");
                                    sunTime2Edit.setText("");
                                    sunTime3Edit.setText("");
                                    winTime1Edit.setText("");
                                    winTime2Edit.setText("");
                                    sun2Time1Edit.setText("");
                                    sun2Time2Edit.setText("");
                                    sun2Time3Edit.setText("");
                                    sun2Time4Edit.setText("");
                                    sun2Time5Edit.setText("");
                                    win2Time1Edit.setText("");
                                    win2Time2Edit.setText("");
                                    win2Time3Edit.setText("");
                                    win2Time4Edit.setText("");
                                    win2Time5Edit.setText("");

                                    globalVariable.showSimpleErrorDialog(DsmActivity.this, mapV.get("message").toString());
                                }
                            } catch (Exception e) {
                                getTag();
                                Log.getStackTraceString(e);
                                globalVariable.showSimpleErrorDialog(DsmActivity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                            }
                            // Runs after both the success path and the error path.
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void loginTimeOut(Map mapF) {
                            loadingDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Adds the three summer shares, counting empty fields as 0, and shows the sum; 50, 30 and 20
     * give "100". Any other sum switches the first share's message colour to text_watermelon_v3,
     * and exactly 100 uses text_666666. Text typed or set after setFilters is empty or a number
     * from 0 to 100, so parseInt sees only digits.
     */
    public final void updatePercentTotal() {
        int sunTime1 = sunTime1Edit.getText().toString().matches("") ? 0 : Integer.parseInt(sunTime1Edit.getText().toString());
        int sunTime2 = sunTime2Edit.getText().toString().matches("") ? 0 : Integer.parseInt(sunTime2Edit.getText().toString());
        int sunTime3 = sunTime3Edit.getText().toString().matches("") ? 0 : Integer.parseInt(sunTime3Edit.getText().toString());
        int percent = sunTime1 + sunTime2 + sunTime3;
        sunPercentText.setText(percent + "");
        if (percent != 100) {
            sunTime1ErrorText.setTextColor(getResources().getColor(R.color.text_watermelon_v3));
        } else {
            sunTime1ErrorText.setTextColor(getResources().getColor(R.color.text_666666));
        }
    }

    /**
     * Same as updatePercentTotal for the two non-summer shares; 70 and 30 show "100".
     */
    public final void updateNonSummerTotal() {
        int winTime1 = winTime1Edit.getText().toString().matches("") ? 0 : Integer.parseInt(winTime1Edit.getText().toString());
        int winTime2 = winTime2Edit.getText().toString().matches("") ? 0 : Integer.parseInt(winTime2Edit.getText().toString());
        int percent = winTime1 + winTime2;
        winPercentText.setText(percent + "");
        if (percent != 100) {
            winTime1ErrorText.setTextColor(getResources().getColor(R.color.text_watermelon_v3));
        } else {
            winTime1ErrorText.setTextColor(getResources().getColor(R.color.text_666666));
        }
    }

    /**
     * Expects isVerify as a Boolean. A verified customer gets the server's monthly usage filled in
     * and locked. Otherwise the fields are unlocked, emptied if they held a verified customer's
     * usage, and hintMessage is shown. A missing isVerify throws on unboxing.
     */
    public void applyCustomerData(Map data) {
        // "isVerify":不為false，帶power 自動帶入並disable power欄位
        boolean isVerify = (boolean) data.get("isVerify");
        // A verified customer's usage comes from the server and is locked, so the figures sent on
        // submit are the server's.
        if (isVerify) {
            sunPowerEdit.setText(data.get("summerPower").toString());
            winPowerEdit.setText(data.get("nonSummerPower").toString());
            sunPowerEdit.setEnabled(false);
            winPowerEdit.setEnabled(false);
        } else {
            //顯示提醒訊息
            // Locked fields hold the previous verified customer's usage, which is not this one's.
            if (!sunPowerEdit.isEnabled()) {
                sunPowerEdit.setText("");
                winPowerEdit.setText("");
            }
            // Re-enabled on every unverified result, so a field locked by an earlier verified
            // lookup becomes editable again.
            sunPowerEdit.setEnabled(true);
            winPowerEdit.setEnabled(true);
            // An unverified reply must include "hintMessage", or toString throws.
            globalVariable.showSimpleErrorDialog(this, data.get("hintMessage").toString());
        }
        // Replaced even when the reply has no "defaultList": the cast turns a missing entry into
        // null, and both submit methods then do nothing.
        defaultList = (ArrayList) data.get("defaultList");
    }
}
