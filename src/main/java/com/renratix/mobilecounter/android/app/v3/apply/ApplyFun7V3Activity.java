/*
 * Collects a line relocation application. The screen gathers the applicant's details, a relocation
 * address and a contact address, validates them, and hands a parameter map to a confirmation
 * screen. Addresses are picked through cascading city, town and road dialogs whose lists come from
 * three server calls, with one set of fields for the relocation address (kind 1) and a mirror set
 * for the contact address (kind 2). Identity is typed in the first tab or, in the second tab,
 * verified through an external certificate app that returns to this activity with a ticket matched
 * against the one the server issued. Shared fields link the pickers, the search filters and
 * submitApplication: the selected ids, the noTown flags and the references to open dialogs.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * The activity is both the click listener for its own buttons and the TextWatcher for the search
 * box in every picker dialog. onClick dispatches on the view id, and afterTextChanged dispatches
 * on which dialog reference is non-null.
 */
public class ApplyFun7V3Activity extends com.renratix.mobilecounter.android.app.v2.BaseActivity implements View.OnClickListener, TextWatcher {

    public static final String TAG = ApplyFun7V3Activity.class.getSimpleName();

    public GlobalVariable globalVariable;
    /**
     * Each network call shows this dialog before it starts and dismisses it in both onPostExecute
     * and loginTimeOut.
     */
    public Dialog loadingDialog;
    /**
     * Each picker method sets its reference after building its dialog, and the dialog's OK handler
     * sets it back to null. afterTextChanged reads these references to decide which list to
     * filter.
     */
    public Dialog newCityDialog, contactCityDialog, newTownDialog, contactTownDialog, newRoadDialog, contactRoadDialog;

    /**
     * Copied from the "noTown" entry of the chosen city. When true, the town picker is bypassed:
     * roads load straight from the city's defaultTownId, that id is kept in newTownId, and
     * submitApplication accepts an empty town.
     */
    public boolean newCityNoTown = false;
    /**
     * These lists hold the raw server data as maps. Cities carry cityName, cityId, noTown and
     * defaultTownId, towns carry townName and townId, and roads carry roadName and roadId. Each
     * list is replaced whole when its loader succeeds.
     */
    public ArrayList newCities = new ArrayList();
    public ArrayList newTowns = new ArrayList();
    public ArrayList newRoads = new ArrayList();
    /**
     * Parallel arrays rebuilt each time a dialog opens and on every filter pass. Position i in a
     * names array matches position i in the ids array with the same prefix, and the picker's value
     * indexes both.
     */
    public String[] newCityNames, newTownNames, newRoadNames, newCityIds, newTownIds, newRoadIds;
    /**
     * Remembered picker positions, used as the starting value when a dialog reopens. newRoadIndex
     * has no initializer, so it starts at the int default of 0.
     */
    public int newCityIndex = 0, newTownIndex = 0, newRoadIndex;
    /**
     * Holds the chosen city's defaultTownId when newCityNoTown is true. In that case
     * submitApplication sends it as newCountyId in place of selectedNewTownId.
     */
    public String newTownId = "";
    /**
     * Ids recorded by the OK handlers of the relocation pickers and sent unchanged by
     * submitApplication.
     */
    public String selectedNewCityId = "", selectedNewTownId = "", selectedNewRoadId = "";

    /**
     * Contact-address counterpart of newCityNoTown, set by showContactCityDialog and read by
     * submitApplication.
     */
    public boolean contactCityNoTown = false;
    /**
     * The contact-side lists mirror the relocation ones. contactCities is assigned the same list
     * object as newCities in loadCities.
     */
    public ArrayList contactCities = new ArrayList();
    public ArrayList contactTowns = new ArrayList();
    public ArrayList contactRoads = new ArrayList();
    public String[] contactCityNames, contactTownNames, contactRoadNames, contactCityIds, contactTownIds, contactRoadIds;
    public int contactCityIndex = 0, contactTownIndex = 0, contactRoadIndex;
    /**
     * The contact side's default town id, used only when contactCityNoTown is true.
     */
    public String contactTownId = "";
    public String selectedContactCityId = "", selectedContactTownId = "", selectedContactRoadId = "";

    /**
     * A snapshot of the certificate ID field taken when authentication succeeds. It becomes the
     * submitted idNumber while the second tab is selected.
     */
    public String verifiedIdNumber = "";
    /**
     * Only handleAuthResult sets this to true, and startFidoSign resets it to false. While true,
     * it blocks switching back to the first tab, lets a second-tab submission pass, and adds
     * transactionId to the parameters.
     */
    public Boolean authenticated = false;
    /**
     * 0 means the typed-ID tab and 1 means the certificate tab. onClick sets it, and
     * submitApplication branches on it.
     */
    public int selectedTab = 0;
    /**
     * Both values are filled from the sign API response. handleAuthResult compares spTicket with
     * the sp_ticket query parameter in the callback URI.
     */
    public String spTicket, transactionId;

    public Bundle extras;
    /**
     * View groups that onClick shows and hides per application option. content4Checks also holds
     * the "other" text layout, which is not a CheckBox, so loops over it test instanceof before
     * casting.
     */
    public View[] contentRadios;
    public View[] content1Checks;
    public View[] content2Checks;
    public View[] content4Checks;
    /**
     * Member record read from ExtendedDataHolder, with "idNumber" and "username" keys used in this
     * class. It is loaded in initViews only for active members and reloaded on every onResume.
     */
    public Map memberData;
    /**
     * One-element placeholders. They replace empty names in the picker arrays and fill the picker
     * when a filter matches nothing, so the picker still has a row to display.
     */
    public String[] blankName = {" "}, blankId = {"0000"};

    //元件
    public ImageView backButton;
    public TextView titleView;
    public ImageView scanButton;
    public RadioGroup contentRadioGroup;
    public LinearLayout closeButton;
    public LinearLayout sendButton;
    public ImageView tab1Icon;
    public TextView tab1Text;
    public ImageView tab2Icon;
    public TextView tab2Text;
    public TextInputLayout nameLayout;
    public TextInputLayout phoneLayout;
    public TextInputLayout mobilePhoneLayout;
    public TextInputLayout idLayout;
    public TextInputLayout fidoIdLayout;
    public TextInputLayout otherLayout;
    public TextInputLayout newAddressLayout;
    public TextInputLayout contactAddressLayout;
    public TextInputLayout noteLayout;
    public CheckBox sameAddressCheckBox;
    public EditText nameEdit;
    public EditText phoneEdit;
    public EditText mobilePhoneEdit;
    public EditText idEdit;
    public EditText fidoIdEdit;
    public EditText otherEdit;
    public EditText newAddressEdit;
    public EditText contactAddressEdit;
    public EditText noteEdit;
    public LinearLayout newCityButton;
    public LinearLayout newTownButton;
    public LinearLayout newRoadButton;
    public LinearLayout contactCityButton;
    public LinearLayout contactTownButton;
    public LinearLayout contactRoadButton;
    public TextView newCityView;
    public TextView newTownView;
    public TextView newRoadView;
    public TextView contactCityView;
    public TextView contactTownView;
    public TextView contactRoadView;
    public LinearLayout contactZone;
    public View tab1Background;
    public View tab2Background;
    public FrameLayout tab1Button;
    public FrameLayout tab2Button;
    public View defaultZone;
    public View fidoZone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the intent carries no extras, the layout is never inflated. globalVariable is
        // assigned here because initViews, which normally sets it, is skipped, and the error
        // dialog needs it.
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        if (extras == null) {
            globalVariable = (GlobalVariable)getApplicationContext();
            GlobalVariable.showErrorDialog(ApplyFun7V3Activity.this, "資料讀取錯誤", true);
            return;
        }else {
            // initViews must run before the event log below, because initViews is where
            // globalVariable is assigned on this path.
            setContentView(R.layout.activity_apply_fun7_v3);
            initViews();
            globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-線路遷移-申請頁");

            // The certificate button is wired here instead of in initViews. onClick sends it to
            // startFidoSign.
            findViewById(R.id.fido_btn).setOnClickListener(this);
            setupFidoNoteText();
        }
    }

    /**
     * Fills the certificate note with a sentence in which characters 33 to 41 become a green,
     * tappable span. Tapping it fires an ACTION_VIEW intent for a web page. The flag value 33
     * passed with the span equals Spannable.SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    private void setupFidoNoteText() {
        TextView noteTextView = (TextView)findViewById(R.id.fido_noteTextView);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("如欲採行動自然人憑證認證，請先下載行動自然人憑證APP，並至內政部行動自然人憑證官網註冊及綁定裝置。");

        // updateDrawState keeps the default link styling from super, then overrides only the
        // colour.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://fido.moi.gov.tw/pt"));
                startActivity(webIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 33, 42, 33);

        noteTextView.setText(sb);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod; without
        // this line the span would be coloured but inert.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A non-cancelable explanation dialog. It appears when no installed app handles the
     * certificate URI or the launch throws ActivityNotFoundException. show() is called before
     * setContentView on the window because AlertDialog installs its own layout when first shown,
     * which would replace content set earlier.
     */
    private void showFidoNoteDialog(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        LayoutInflater inflater = getLayoutInflater();
        View rootView = inflater.inflate(R.layout.layout_fido_note_dialog_v3, null);
        alertDialog.getWindow().setContentView(rootView);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
        TextView messageTextView = (TextView) rootView.findViewById(R.id.msg_textView);
        TextView note1TextView = (TextView) rootView.findViewById(R.id.note1_textView);
        TextView note2TextView = (TextView) rootView.findViewById(R.id.note2_textView);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("本服務需安裝「行動自然人憑證」app，點擊「確定」將前往下載，或按下「取消」改以上傳申請人證件圖檔辦理。");
        // Both notes use OrderSpan, constructed with a running number (1 here, 2 below) and a 10
        // dp width converted to pixels. This span covers characters 0 to 51, and characters 4 to
        // 17 are coloured green.
        OrderSpan ns = new OrderSpan(1, ImageTool.dip2px(this, 10.0F));
        sb.setSpan(ns, 0, 52, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan( getResources().getColor(R.color.default_green) );
        sb.setSpan(foregroundColorSpan, 4, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable spannableContent = new SpannableString(sb);
        note1TextView.setText(spannableContent);

        sb = new SpannableStringBuilder();
        sb.append("如有使用憑證上問題，請電洽憑證客服專線(0800-080-117)。");
        // The second note is numbered 2 and its whole length, characters 0 to 33, is green.
        ns = new OrderSpan(2, ImageTool.dip2px(this, 10.0F));
        sb.setSpan(ns, 0, 34, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        foregroundColorSpan = new ForegroundColorSpan( getResources().getColor(R.color.default_green) );
        sb.setSpan(foregroundColorSpan, 0, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableContent = new SpannableString(sb);
        note2TextView.setText(spannableContent);

        LinearLayout okButton = (LinearLayout) rootView.findViewById(R.id.ok_btn);
        LinearLayout closeButton = (LinearLayout) rootView.findViewById(R.id.close_btn);
        TextView closeTextView = (TextView) rootView.findViewById(R.id.close_textView);
        TextView okTextView = (TextView) rootView.findViewById(R.id.ok_textView);
        // The confirm button text is set in code, and the close button is made visible with the
        // shared cancel label. Close only dismisses the dialog.
        okTextView.setText("確定");

        closeTextView.setText(getResources().getString(R.string.dialog_btn_cancel));
        closeButton.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View process) {
                        alertDialog.dismiss();

                        //open the store page of the certificate app
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market: scheme asks the device's store app to open the certificate
                        // app's detail page, using the package id in the string.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setData(Uri.parse("market://details?id=" + "tw.gov.moi.tfido"));
                        startActivity(intent);
                    }
                });

        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View process) {
                        alertDialog.dismiss();
                    }
                });
    }

    /**
     * Handles the URI the certificate app sends back. A null URI does nothing. Success needs two
     * things: the sp_ticket query value must equal the ticket this activity got from the sign API,
     * and error_code must be exactly "0". If the stored ticket is null, because no sign request
     * succeeded yet, the comparison fails and the failure path runs.
     */
    private void handleAuthResult(Intent intent){
        Uri uri = intent.getData();
        Objects.toString(uri);

        if( uri != null ){
            String urlQuery = String.valueOf(uri.getQuery());
            String urlQuery2 = uri.toString();
            String retUrl = String.valueOf(uri.toString());
            String scheme = String.valueOf(uri.getScheme());
            String host = String.valueOf(uri.getHost());
            int port = uri.getPort();
            String path = String.valueOf(uri.getPath());
            List<String> pathSegments = uri.getPathSegments();

            String errorCode = uri.getQueryParameter("error_code");            //錯誤碼
            String errorMessage = uri.getQueryParameter("error_message");      //錯誤訊息
            String spTicket = uri.getQueryParameter("sp_ticket");              //spTicket
            String rtnVal = uri.getQueryParameter("rtn_val");                  //自訂內容

            // For example, a callback with sp_ticket matching this.spTicket but error_code "1"
            // still falls to the failure branch, because both conditions are required.
            if( spTicket != null && spTicket.equals(this.spTicket) && "0".equals(errorCode)){
                authenticated = true;
                globalVariable.showSimpleErrorDialog(this, "取得行動自然人憑證授權碼成功");
                // The ID text is captured at this moment, and the ID and name fields are disabled.
                // The values submitted later therefore stay the ones that were on screen when
                // authentication succeeded.
                verifiedIdNumber = fidoIdEdit.getText().toString();

                //disable manual input
                fidoIdEdit.setEnabled(false);
                nameEdit.setEnabled(false);
            }else {
                // Failure clears transactionId, so submitApplication cannot send a stale one.
                // authenticated is not changed here, because startFidoSign already set it to false
                // before the request.
                globalVariable.showSimpleErrorDialog(this, "認證失敗");
                transactionId = "";
            }
        }
    }

    private void initViews(){
        // Assigned first because almost every later step in this method, and in the loaders it
        // triggers, reads globalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog);

        //top bar
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_textView);
        titleView.setText(getResources().getString(R.string.icon_apply_title12));

        //root layout
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        scanButton = (ImageView) findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);

        closeButton = (LinearLayout) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = (LinearLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        nameLayout = (TextInputLayout) findViewById(R.id.til_name);
        phoneLayout = (TextInputLayout) findViewById(R.id.til_phone);
        mobilePhoneLayout = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        idLayout = (TextInputLayout) findViewById(R.id.til_id);
        otherLayout = (TextInputLayout) findViewById(R.id.til_other);
        newAddressLayout = (TextInputLayout) findViewById(R.id.til_addr14);
        contactAddressLayout = (TextInputLayout) findViewById(R.id.til_addr24);
        noteLayout = (TextInputLayout) findViewById(R.id.til_note);
        fidoIdLayout = (TextInputLayout) findViewById(R.id.til_id_fido);

        // Each of these fields gets a built-in clear-text icon. For active members, the prefilled
        // name, mobile and ID icons are hidden again below.
        nameLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        phoneLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        mobilePhoneLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        idLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        otherLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        newAddressLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        contactAddressLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        noteLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        nameEdit = (EditText) findViewById(R.id.name_editText);

        phoneEdit = (EditText) findViewById(R.id.phone_editText);
        mobilePhoneEdit = (EditText) findViewById(R.id.mobile_phone_editText);
        idEdit = (EditText) findViewById(R.id.id_editText);
        fidoIdEdit = (EditText) findViewById(R.id.id_editText_fido);
        otherEdit = (EditText) findViewById(R.id.other_editText);
        newAddressEdit = (EditText) findViewById(R.id.addr14_editText);
        contactAddressEdit = (EditText) findViewById(R.id.addr24_editText);
        noteEdit = (EditText) findViewById(R.id.note_editText);

        sameAddressCheckBox = (CheckBox) findViewById(R.id.cb_addr);

        //會員自動帶的欄位
        if(globalVariable.isActive){
            // For an active member, the mobile number is read from an encrypted preference, and
            // both ID fields are filled from memberData. If memberData lacks "idNumber", get()
            // returns null and toString throws here.
            mobilePhoneEdit.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));
            memberData = (Map) ExtendedDataHolder.getInstance(this)
                    .getExtra("memberData", this);
            idEdit.setText(memberData.get("idNumber").toString());
            fidoIdEdit.setText(memberData.get("idNumber").toString());

            nameLayout.setEndIconVisible(false);
            mobilePhoneLayout.setEndIconVisible(false);
            idLayout.setEndIconVisible(false);
        }

        //身分證字號隱碼
        idEdit.setTransformationMethod(new IDChangeInputTransformationMethod());

        //申辦項目選擇
        contentRadioGroup = (RadioGroup)findViewById(R.id.rgApplyContent);
        // The three option radios share onClick. Each click resets and shows its own group of
        // checkboxes and hides the other two groups.
        contentRadios = new View[]{findViewById(R.id.rb_Content1), findViewById(R.id.rb_Content2), findViewById(R.id.rb_Content4)};
        for(View child : contentRadios){
            child.setOnClickListener(this);
        }

        content1Checks = new View[]{findViewById(R.id.cb_Content11), findViewById(R.id.cb_Content12), findViewById(R.id.cb_Content13)};
        content2Checks = new View[]{findViewById(R.id.cb_Content21)};
        // The fourth group mixes three checkboxes with the "other" text layout, so the whole block
        // shows and hides together.
        content4Checks = new View[]{findViewById(R.id.cb_Content41), findViewById(R.id.cb_Content42), findViewById(R.id.cb_Content43), findViewById(R.id.til_other)};

        newCityButton = (LinearLayout) findViewById(R.id.addr11_btn);
        contactCityButton = (LinearLayout) findViewById(R.id.addr21_btn);
        newTownButton = (LinearLayout) findViewById(R.id.addr12_btn);
        contactTownButton = (LinearLayout) findViewById(R.id.addr22_btn);

        newRoadButton = (LinearLayout) findViewById(R.id.addr13_btn);

        contactRoadButton = (LinearLayout) findViewById(R.id.addr23_btn);

        newCityView = (TextView) findViewById(R.id.addr11_textView);
        newTownView = (TextView) findViewById(R.id.addr12_textView);
        newRoadView = (TextView) findViewById(R.id.addr13_textView);

        contactCityView = (TextView) findViewById(R.id.addr21_textView);
        contactTownView = (TextView) findViewById(R.id.addr22_textView);
        contactRoadView = (TextView) findViewById(R.id.addr23_textView);

        // Clicking the first radio checks it and runs its onClick branch, so the form starts with
        // option 1's checkboxes visible and unticked. This must come after the three check arrays
        // are assigned, because that branch iterates them.
        contentRadios[0].performClick();

        // The city buttons have no click listener until loadCities succeeds, so taps before the
        // list arrives do nothing.
        loadCities();

        //Address same as contact address
        contactZone = (LinearLayout)findViewById(R.id.addr_zone2);
        // Checking the box hides the contact-address zone. submitApplication then skips contact
        // validation and copies the relocation address into the contact keys.
        sameAddressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked){
                    contactZone.setVisibility(View.GONE);
                }else {
                    contactZone.setVisibility(View.VISIBLE);
                }
            }
        });

        tab1Button = (FrameLayout)findViewById(R.id.tab_btn1);
        tab1Button.setOnClickListener(this);
        tab2Button = (FrameLayout)findViewById(R.id.tab_btn2);
        tab2Button.setOnClickListener(this);

        tab1Icon = (ImageView)findViewById(R.id.tab_icon1);
        tab2Icon = (ImageView)findViewById(R.id.tab_icon2);
        tab1Background = findViewById(R.id.tab_bg1);
        tab2Background = findViewById(R.id.tab_bg2);
        tab1Text = (TextView)findViewById(R.id.tab_textView1);
        tab2Text = (TextView)findViewById(R.id.tab_textView2);
        defaultZone = findViewById(R.id.default_zone);
        fidoZone = findViewById(R.id.fido_zone);
    }

    /**
     * The checks run in order: the name and ID must match memberData, otherwise the update dialog
     * opens on the mismatched field; the certificate URI must resolve to an installed app; then
     * the ID must be non-empty and pass isValidIdNumber. Only after all of them is the sign
     * request sent.
     */
    private void startFidoSign(){
        if( !nameEdit.getText().toString().equals(memberData.get("username").toString()) ){
            showUpdateMemberDialog(this, nameLayout);
            return;
        }
        if( !fidoIdEdit.getText().toString().equals(memberData.get("idNumber").toString()) ){
            showUpdateMemberDialog(this, fidoIdLayout);
            return;
        }

        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("mobilemoica://moica.moi.gov.tw/w2a/verifySign"));
        // resolveActivity returns null when no installed activity accepts this URI scheme, and in
        // that case the install note dialog is shown.
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        if( componentName == null ){
            showFidoNoteDialog();
            return;
        }

        //檢查身分證號
        if(fidoIdEdit.getText().toString().matches("")){
            globalVariable.showInputErrorWithFocus(fidoIdLayout, "身分證字號不可為空");
            return;
        }
        //檢查ID哦
        if( !GlobalVariable.isValidIdNumber(fidoIdEdit.getText().toString()) ){
            globalVariable.showInputErrorWithFocus(fidoIdLayout, "身分證檢核錯誤");
            return;
        }

        loadingDialog.show();
        String apiName = "applyCase/fido/moi/sign";
        Map params = new HashMap();
        params.put("userId", globalVariable.getEncryptedPreference("mmMyKey", this,  true));
        // The ID is uppercased before sending. applTp "F3" is the same code this screen passes to
        // openApplyNote from the scan button.
        params.put("idNumber", fidoIdEdit.getText().toString().toUpperCase());
        params.put("applTp", "F3");
        // These three fields are reset before the request. While it is in flight spTicket is null,
        // so a callback arriving in that window cannot pass handleAuthResult's ticket comparison.
        transactionId = "";
        this.spTicket = null;
        authenticated = false;

        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", apiName, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                TAG.toString();
                result.toString();

                try{
                    // Code 1 means success. The "data" map supplies spTicket and transactionId,
                    // which are stored for later, plus rtnUrl and rtnVal, which go only into the
                    // launch URL.
                    int code = ((Integer) result.get("code")).intValue();
                    if(code == 1){
                        spTicket = (String) ((Map)result.get("data")).get("spTicket");
                        transactionId = (String) ((Map)result.get("data")).get("transactionId");

                        String rtnUrl = (String) ((Map)result.get("data")).get("rtnUrl");
                        String rtnVal = (String) ((Map)result.get("data")).get("rtnVal");
                        StringBuilder url = new StringBuilder();
                        // The launch URL is the verifySign URI followed by an empty token
                        // parameter, then sp_ticket, rtn_url and rtn_val, appended as plain text
                        // in that order.
                        url.append("mobilemoica://moica.moi.gov.tw/w2a/verifySign");
                        url.append("?token=");
                        url.append("&sp_ticket=").append(spTicket);
                        url.append("&rtn_url=").append(rtnUrl);
                        url.append("&rtn_val=").append(rtnVal);

                        try {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url.toString()));
                            startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            showFidoNoteDialog();
                        }
                    }else{
                        //global method for error message popup.
                        globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, result.get("message").toString());
                    }
                }catch (Exception e){
                    // A missing key or failed cast lands here. No dialog is shown on this path,
                    // unlike in the address loaders, but the loading dialog is still dismissed
                    // below.
                    TAG.toString();
                    Log.getStackTraceString(e);
                }

                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Requests the city list with an empty POST body. On success one list object is assigned to
     * both the relocation and contact fields, and both city buttons get their click listener.
     */
    private void loadCities(){
        loadingDialog.show();
        String url = "common/cities";
        Map params = new HashMap();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", url, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try{
                    int code = ((Integer) result.get("code")).intValue();
                    if(code == 1){
                        newCities = ((ArrayList)result.get("data"));
                        contactCities = ((ArrayList)result.get("data"));

                        newCityButton.setOnClickListener(ApplyFun7V3Activity.this);
                        contactCityButton.setOnClickListener(ApplyFun7V3Activity.this);
                    }else {
                        //global method for error message popup.
                        globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, result.get("message").toString());
                    }
                }catch (Exception e){
                    TAG.toString();
                    Log.getStackTraceString(e);
                    // A missing "code" or a non-list "data" throws and ends here. The user sees
                    // the generic system error title, and the city buttons stay without a
                    // listener.
                    globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * kind 1 fills the relocation towns and kind 2 the contact towns. Any other kind stores
     * nothing, but the loading dialog is still dismissed. For example, loadTowns(1, "X") posts to
     * common/towns/X and, on success, enables newTownButton.
     */
    public final void loadTowns(int kind, String cityId){
        loadingDialog.show();
        String url = "common/towns/" + cityId;
        Map params = new HashMap();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", url, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try{
                    int code = ((Integer) result.get("code")).intValue();
                    if(code == 1){
                        if(kind == 1){
                            newTowns = ((ArrayList)result.get("data"));

                            // The town button gets its listener only after its list arrives. A
                            // city change in the picker detaches it first, so the button never
                            // opens a list from a previous city.
                            newTownButton.setOnClickListener(ApplyFun7V3Activity.this);
                        }else if(kind == 2){
                            contactTowns = ((ArrayList)result.get("data"));

                            contactTownButton.setOnClickListener(ApplyFun7V3Activity.this);
                        }
                    }else {
                        //global method for error message popup.
                        globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, result.get("message").toString());
                    }
                }catch (Exception e){
                    TAG.toString();
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Same pattern as loadTowns but for roads. The town picker calls it with the chosen townId,
     * and the city picker calls it with defaultTownId when the city has no towns.
     */
    public final void loadRoads(int kind, String townId){
        loadingDialog.show();
        String url = "common/roads/" + townId;
        Map params = new HashMap();
        RequestTask apiRequest = new RequestTask();
        apiRequest.execute("POST", url, globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try{
                    int code = ((Integer) result.get("code")).intValue();
                    if(code == 1){
                        if(kind == 1){
                            // The previous road list is replaced whole. The road picker's names
                            // and ids are rebuilt from it the next time its dialog opens.
                            newRoads = ((ArrayList)result.get("data"));
                            newRoadButton.setOnClickListener(ApplyFun7V3Activity.this);
                        }else if(kind == 2){
                            contactRoads = ((ArrayList)result.get("data"));
                            contactRoadButton.setOnClickListener(ApplyFun7V3Activity.this);
                        }
                    }else {
                        //global method for error message popup.
                        globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, result.get("message").toString());
                    }
                }catch (Exception e){
                    TAG.toString();
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Validates the form in a fixed order and stops at the first failure with a message. On
     * success it builds the parameter map and passes it to startConfirmActivity. No request is
     * sent from this method.
     */
    public final void submitApplication(){
        HashMap params = new HashMap();
        String applyContent = "";
        String applyContentString = "";

        // getCheckedRadioButtonId returns -1 when nothing is checked. That matches no case, so
        // applyContent stays empty and the check below rejects it.
        switch(contentRadioGroup.getCheckedRadioButtonId()){
            case R.id.rb_Content1:
                applyContent = "1";
                break;
            case R.id.rb_Content2:
                applyContent = "2";
                break;
            case R.id.rb_Content3:
                applyContent = "3";
                break;
            case R.id.rb_Content4:
                applyContent = "4";
                break;
        }

        if(applyContent.equals("")){
            globalVariable.showSimpleErrorDialog(this, "請選擇申請項目");
            return;
        }

        // For option 1, every checkbox must be ticked. Their labels are then joined into
        // applyContentString, each followed by "\n"; labels A, B and C give "A\nB\nC\n".
        if(applyContent.equals("1")){
            //判斷承諾事項
            boolean checked = true;
            for(View child2 : content1Checks){
                if( !((CheckBox)child2).isChecked() ){
                    checked = false;
                }
            }
            if( !checked ){
                globalVariable.showSimpleErrorDialog(this, "請勾選承諾事項");
                return;
            }

            for(View child2 : content1Checks){
                applyContentString += ((CheckBox)child2).getText().toString()+"\n";
            }
        }else if(applyContent.equals("2")){
            //判斷承諾事項

            boolean checked = true;
            for(View child2 : content2Checks){
                if( !((CheckBox)child2).isChecked() ){
                    checked = false;
                }
            }
            if( !checked ){
                globalVariable.showSimpleErrorDialog(this, "請勾選承諾事項");
                return;
            }

            for(View child2 : content2Checks){
                applyContentString += ((CheckBox)child2).getText().toString()+"\n";
            }
        }else if(applyContent.equals("4")){
            //判斷輸入的其他事項

            if(TextUtils.isEmpty(otherEdit.getText().toString())){
                globalVariable.showInputErrorWithFocus(otherLayout, "其他項目說明不可為空白");
                return;
            }

            boolean checked = true;
            for(View child2 : content4Checks){
                if(child2 instanceof CheckBox){
                    if( !((CheckBox)child2).isChecked() ){
                        checked = false;
                    }
                }
            }
            if( !checked ){
                globalVariable.showSimpleErrorDialog(this, "請勾選承諾事項");
                return;
            }

            for(View child2 : content4Checks){
                if(child2 instanceof CheckBox){
                    applyContentString += ((CheckBox)child2).getText().toString()+"\n";
                }
            }
        }

        //遷移申請人
        if(nameEdit.getText().toString().length() == 0){
            globalVariable.showInputErrorWithFocus(nameLayout, "申請人姓名不可為空");
            return;
        }
        // A name must be non-empty and pass isLetterOrChinese. On the certificate tab this field
        // is disabled after authentication, so the value checked is the one that was
        // authenticated.
        if( !InputValidator.isLetterOrChinese(nameEdit.getText().toString()) ) {
            globalVariable.showInputErrorWithFocus(nameLayout, "申請人姓名需為中英文字");
            return;
        }

        //檢查身分證號
        if( selectedTab == 0 ){
            if(idEdit.getText().toString().matches("")){
                globalVariable.showInputErrorWithFocus(idLayout, "身分證字號/統一證號不可為空");
                return;
            }
            //檢查ID哦
            if( !GlobalVariable.isValidIdNumber(idEdit.getText().toString()) ){
                globalVariable.showInputErrorWithFocus(idLayout, "身分證字號/統一證號檢核錯誤");
                return;
            }
        }else if( !authenticated ){
            globalVariable.showSimpleErrorDialog(this, "請先完成行動自然人憑證認證");
            return;
        }

        // The mobile number is mandatory and must pass isMobileNumber, whether it was prefilled
        // for a member or typed.
        if(mobilePhoneEdit.getText().toString().length() == 0){
            globalVariable.showInputErrorWithFocus(mobilePhoneLayout, "行動電話不可為空");
            return;
        }
        if(!InputValidator.isMobileNumber(mobilePhoneEdit.getText().toString())){
            globalVariable.showInputErrorWithFocus(mobilePhoneLayout, "行動電話格式錯誤");
            return;
        }

        //遷移地址
        if(newCityView.getText().toString().length() == 0){
            // The picker fields are TextViews filled only by OK handlers, so an empty text means
            // the user never completed that picker since the last change further up the chain.
            globalVariable.showSimpleErrorDialog(this, "遷移縣市不可為空");
            return;
        }
        // An empty town is accepted only when the chosen city has no towns. In that case roads
        // were loaded from the city's default town id.
        if(newTownView.getText().toString().length() == 0 && !newCityNoTown){
            globalVariable.showSimpleErrorDialog(this, "遷移鄉鎮市區不可為空");
            return;
        }
        // A road with an empty server name is shown as the single-space placeholder, whose length
        // is 1, so choosing it passes this check.
        if(newRoadView.getText().toString().length() == 0){
            globalVariable.showSimpleErrorDialog(this, "遷移路名不可為空");
            return;
        }
        if(newAddressEdit.getText().toString().length() == 0){
            globalVariable.showInputErrorWithFocus(newAddressLayout, "遷移地址不可為空");
            return;
        }
        // The street part is limited to 100 characters and must pass hasNoSpecialChars. The
        // contact street part gets the same rules below.
        if(newAddressEdit.getText().toString().length() > 100){
            globalVariable.showInputErrorWithFocus(newAddressLayout, "遷移地址過長");
            return;
        }
        if(!InputValidator.hasNoSpecialChars(newAddressEdit.getText().toString())){
            globalVariable.showInputErrorWithFocus(newAddressLayout, "地址不可包含特殊字元");
            return;
        }

        //聯絡地址
        if( !sameAddressCheckBox.isChecked() ){
            // Contact-address checks run only when the contact zone is in use, that is, when the
            // same-address box is unchecked.
            if(contactCityView.getText().toString().length() == 0){
                globalVariable.showSimpleErrorDialog(this, "聯絡縣市不可為空");
                return;
            }
            // Mirrors the relocation town rule, using the contact side's noTown flag.
            if(contactTownView.getText().toString().length() == 0 && !contactCityNoTown){
                globalVariable.showSimpleErrorDialog(this, "聯絡鄉鎮市區不可為空");
                return;
            }
            if(contactRoadView.getText().toString().length() == 0){
                globalVariable.showSimpleErrorDialog(this, "聯絡路名不可為空");
                return;
            }

            if(contactAddressEdit.getText().toString().length() == 0){
                globalVariable.showInputErrorWithFocus(contactAddressLayout, "聯絡地址不可為空");
                return;
            }

            if(contactAddressEdit.getText().toString().length() == 0){
                globalVariable.showInputErrorWithFocus(contactAddressLayout,"聯絡地址不可為空");
                return;
            }
            if(contactAddressEdit.getText().toString().length() > 100){
                globalVariable.showInputErrorWithFocus(contactAddressLayout,"聯絡地址過長");
                return;
            }
            if(!InputValidator.hasNoSpecialChars(contactAddressEdit.getText().toString())){
                globalVariable.showInputErrorWithFocus(contactAddressLayout, "聯絡地址不可包含特殊字元");
                return;
            }
        }

        //聯絡電話
        if(!TextUtils.isEmpty(phoneEdit.getText().toString())){
            // The landline is optional. Validation runs only when something was typed, so an empty
            // field is sent as an empty string.
            if (!InputValidator.isPhoneWithExtension(phoneEdit.getText().toString())){
                globalVariable.showInputErrorWithFocus(phoneLayout, "聯絡電話格式錯誤");
                return;
            }
        }

        // phoneNo comes from the same encrypted preference that prefills the mobile field. It is
        // sent alongside applyPhone, which holds whatever is in the field now.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this,  true));
        params.put("deviceId", globalVariable.getAndroidId());

        //遷移資料
        params.put("applyUserType", "N");
        params.put("applyName", nameEdit.getText().toString());
        params.put("applyTel",phoneEdit.getText().toString());
        params.put("applyPhone", mobilePhoneEdit.getText().toString());
        // The submitted ID depends on the tab: the typed ID on tab 0, or the snapshot taken at
        // authentication on tab 1. Either way it is uppercased.
        params.put("idNumber", (selectedTab == 0 ? idEdit.getText().toString() : verifiedIdNumber).toUpperCase());

        params.put("newCity",newCityView.getText().toString());
        params.put("newCounty",newTownView.getText().toString());
        params.put("newRoad",newRoadView.getText().toString());
        params.put("newNumber",newAddressEdit.getText().toString());
        // These are the ids recorded when each picker's OK button last set the name shown.
        params.put("newCityId",selectedNewCityId);
        // For a no-town city, the id sent is the default town id saved by the city picker, because
        // the town picker never ran and selectedNewTownId could be left over from an earlier city.
        params.put("newCountyId",(newCityNoTown?newTownId:selectedNewTownId));
        params.put("newRoadId",selectedNewRoadId);
        if(this.authenticated){
            // transactionId is sent only after a successful certificate check. handleAuthResult
            // clears it on failure.
            params.put("transactionId", transactionId);
        }

        if(sameAddressCheckBox.isChecked()){
            // With the same-address box checked, each contact key is copied from the relocation
            // value just stored, so both addresses in the request are identical.
            params.put("contactCity", (String)params.get("newCity"));
            params.put("contactCounty",(String)params.get("newCounty"));
            params.put("contactRoad",(String)params.get("newRoad"));
            params.put("contactNumber",(String)params.get("newNumber"));
            params.put("contactCityId",(String)params.get("newCityId"));
            params.put("contactCountyId",(String)params.get("newCountyId"));
            params.put("contactRoadId",(String)params.get("newRoadId"));
        }else {
            params.put("contactCity",contactCityView.getText().toString());
            params.put("contactCounty",contactTownView.getText().toString());
            params.put("contactRoad",contactRoadView.getText().toString());
            params.put("contactNumber",contactAddressEdit.getText().toString());
            params.put("contactCityId",selectedContactCityId);
            // Mirrors the relocation choice of county id for a contact city without towns.
            params.put("contactCountyId",(contactCityNoTown?contactTownId:selectedContactTownId));
            params.put("contactRoadId",selectedContactRoadId);
        }

        params.put("applyOtherContent",otherEdit.getText().toString());
        params.put("applyNote",noteEdit.getText().toString());
        // applyNoteString carries the joined checkbox labels built above, and applyContent the
        // option number "1", "2", "3" or "4".
        params.put("applyNoteString",applyContentString);
        params.put("applyContent",applyContent);

        startConfirmActivity(params);
        params.toString();
    }


    /**
     * Opens the relocation city picker, or shows an error dialog if the list has not loaded or
     * came back empty. Names and ids are rebuilt from the full list. Any previously chosen id
     * moves newCityIndex to its position, so the dialog reopens on the city already shown.
     */
    public void showNewCityDialog(){
        if(newCities.size() == 0){
            globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, "系統發生錯誤" );
            return;
        }

        newCityNames = new String[newCities.size()];
        newCityIds = new String[newCities.size()];
        for(int i=0; i<newCities.size(); i++){
            newCityNames[i] = (((Map)newCities.get(i)).get("cityName").toString());
            newCityIds[i] = (((Map)newCities.get(i)).get("cityId").toString());
            // If the saved id is no longer in the list, newCityIndex keeps its previous value.
            if(newCityIds[i].equals(selectedNewCityId)) newCityIndex = i;
        }

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);

        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText("選擇縣市");

        EditText roadEditText = (EditText)dialog.findViewById(R.id.road_editText);
        // The activity itself watches this search box. Typing calls afterTextChanged, which runs
        // filterNewCities while newCityDialog points at this dialog.
        roadEditText.addTextChangedListener(this);

        TextInputLayout roadLayout = (TextInputLayout)dialog.findViewById(R.id.til_road);
        roadLayout.setHint("輸入縣市");

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        picker.setMaxValue(newCityNames.length - 1);
        picker.setMinValue(0);
        picker.setValue(newCityIndex);
        picker.setDisplayedValues(newCityNames);
        picker.setWrapSelectorWheel(true);
        // Blocking descendant focus stops the picker's inner text field from taking focus or
        // opening the keyboard, so typing goes only to the search box.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View process) {
                dialog.dismiss();
                newCityDialog = null;

                int length1 = newCityNames.length;
                // The picker value indexes the current arrays, which may be filtered. If a filter
                // matched nothing, newCityNames has length 0 and the OK press changes nothing.
                if(newCityNames.length != 0){
                    // Example: after filtering five cities down to two matches, choosing the
                    // second gives value 1, which indexes the filtered newCityIds and
                    // newCityNames, not the full list.
                    newCityIndex = picker.getValue();
                    //縣市Id
                    String cityId = newCityIds[newCityIndex];
                    selectedNewCityId = cityId;
                    String cityName = newCityNames[newCityIndex];

                    // The raw map is found again by matching both id and name, so noTown and
                    // defaultTownId come from the same entry the user picked.
                    Map cityDataMap = null;
                    for(int i=0; i<newCities.size(); i++){
                        if( cityId.equals(((Map)newCities.get(i)).get("cityId").toString()) &&
                                cityName.equals(((Map)newCities.get(i)).get("cityName").toString())){
                            newCityNoTown = (Boolean) ((Map) newCities.get(i)).get("noTown");
                            cityDataMap = ((Map) newCities.get(i));
                        }
                    }

                    // Choosing a different city clears the town and road fields and detaches their
                    // buttons until the next load succeeds. Re-choosing the same city keeps them.
                    if(!cityName.equals(newCityView.getText().toString())){
                        newTownView.setText("");
                        newRoadView.setText("");
                        newTownButton.setOnClickListener(null);
                        newRoadButton.setOnClickListener(null);
                    }
                    newCityView.setText(cityName);

                    // A city without towns loads roads directly from its default town id.
                    // Otherwise the town list for the city is fetched.
                    if(newCityNoTown){
                        newTownId = cityDataMap.get("defaultTownId").toString();
                        loadRoads(1, newTownId);
                    }else {
                        loadTowns(1, cityId);
                    }
                }


            }
        });
        dialog.show();
        // Stored after the dialog is built so afterTextChanged can find this dialog's search box.
        newCityDialog = dialog;
        dialog.show();
    }

    /**
     * Contact-side copy of showNewCityDialog. It reads contactCities, writes the contact fields,
     * and loads towns or roads with kind 2.
     */
    public void showContactCityDialog(){
        if(contactCities.size() == 0){
            globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, "系統發生錯誤" );
            return;
        }

        contactCityNames = new String[contactCities.size()];
        contactCityIds = new String[contactCities.size()];
        for(int i=0; i<contactCities.size(); i++){
            contactCityNames[i] = (((Map)contactCities.get(i)).get("cityName").toString());
            contactCityIds[i] = (((Map)contactCities.get(i)).get("cityId").toString());
            if(contactCityIds[i].equals(selectedContactCityId)) contactCityIndex = i;
        }

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);

        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText("選擇縣市");

        EditText roadEditText = (EditText)dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);

        TextInputLayout roadLayout = (TextInputLayout)dialog.findViewById(R.id.til_road);
        roadLayout.setHint("輸入縣市");

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        picker.setMaxValue(contactCityNames.length - 1);
        picker.setMinValue(0);
        picker.setValue(contactCityIndex);
        picker.setDisplayedValues(contactCityNames);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View process) {
                dialog.dismiss();
                contactCityDialog = null;

                int length1 = contactCityNames.length;
                if(contactCityNames.length != 0){
                    // Same index rule as the relocation picker: the value indexes the filtered
                    // contact arrays, and an empty filter result makes the OK press do nothing.
                    contactCityIndex = picker.getValue();
                    //縣市Id
                    String cityId = contactCityIds[contactCityIndex];
                    selectedContactCityId = cityId;
                    String cityName = contactCityNames[contactCityIndex];

                    Map cityDataMap = null;
                    for(int i=0; i<contactCities.size(); i++){
                        if( cityId.equals(((Map)contactCities.get(i)).get("cityId").toString()) &&
                                cityName.equals(((Map)contactCities.get(i)).get("cityName").toString())){
                            contactCityNoTown = (Boolean) ((Map) contactCities.get(i)).get("noTown");
                            cityDataMap = ((Map) contactCities.get(i));
                        }
                    }

                    // Changing the contact city clears the contact town and road and detaches
                    // their buttons until new lists arrive.
                    if(!cityName.equals(contactCityView.getText().toString())){
                        contactTownView.setText("");
                        contactRoadView.setText("");
                        contactTownButton.setOnClickListener(null);
                        contactRoadButton.setOnClickListener(null);
                    }
                    contactCityView.setText(cityName);

                    if(contactCityNoTown){
                        contactTownId = cityDataMap.get("defaultTownId").toString();
                        loadRoads(2, contactTownId);
                    }else {
                        loadTowns(2, cityId);
                    }
                }
            }
        });
        dialog.show();
        contactCityDialog = dialog;
        dialog.show();
    }

    /**
     * Opens the relocation town picker from newTowns. Unlike the city picker, it does not look up
     * the saved id; it reopens at the last newTownIndex.
     */
    public void showNewTownDialog(){
        if(newTowns.size() == 0){
            globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, "系統發生錯誤" );
            return;
        }
        newTownNames = new String[newTowns.size()];
        newTownIds = new String[newTowns.size()];
        for(int i=0; i<newTowns.size(); i++){
            newTownNames[i] = (((Map)newTowns.get(i)).get("townName").toString());
            newTownIds[i] = (((Map)newTowns.get(i)).get("townId").toString());
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);

        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText("選擇鄉鎮市區");

        EditText roadEditText = (EditText)dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);

        TextInputLayout roadLayout = (TextInputLayout)dialog.findViewById(R.id.til_road);
        roadLayout.setHint("輸入鄉鎮市區");

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        picker.setMaxValue(newTownNames.length - 1);
        picker.setMinValue(0);
        picker.setValue(newTownIndex);
        picker.setDisplayedValues(newTownNames);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View process) {
                dialog.dismiss();
                newTownDialog = null;

                int length1 = newTownNames.length;
                if(newTownNames.length != 0){
                    // The chosen town's roads are reloaded on every OK press, even when the town
                    // is unchanged, and that replaces newRoads.
                    newTownIndex = picker.getValue();
                    selectedNewTownId = newTownIds[newTownIndex];
                    loadRoads(1, newTownIds[newTownIndex]);

                    // A different town clears the road field and detaches the road button until
                    // loadRoads enables it again. An unchanged town keeps the road text.
                    if(!newTownNames[newTownIndex].equals(newTownView.getText().toString())){
                        newRoadView.setText("");
                        newRoadButton.setOnClickListener(null);
                    }
                    newTownView.setText(newTownNames[newTownIndex]);
                }
            }
        });
        dialog.show();
        newTownDialog = dialog;
        dialog.show();
    }

    /**
     * Contact-side copy of showNewTownDialog, working on contactTowns with kind 2 road loads.
     */
    public void showContactTownDialog(){
        if(contactTowns.size() == 0){
            globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, "系統發生錯誤" );
            return;
        }
        contactTownNames = new String[contactTowns.size()];
        contactTownIds = new String[contactTowns.size()];
        for(int i=0; i<contactTowns.size(); i++){
            contactTownNames[i] = (((Map)contactTowns.get(i)).get("townName").toString());
            contactTownIds[i] = (((Map)contactTowns.get(i)).get("townId").toString());
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);

        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText("選擇鄉鎮市區");

        EditText roadEditText = (EditText)dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);

        TextInputLayout roadLayout = (TextInputLayout)dialog.findViewById(R.id.til_road);
        roadLayout.setHint("輸入鄉鎮市區");

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        picker.setMaxValue(contactTownNames.length - 1);
        picker.setMinValue(0);
        picker.setValue(contactTownIndex);
        picker.setDisplayedValues(contactTownNames);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View process) {
                dialog.dismiss();
                contactTownDialog = null;

                int length1 = contactTownNames.length;
                if(contactTownNames.length != 0){
                    // The value indexes the possibly filtered contact town arrays, the same way as
                    // in the relocation town picker.
                    contactTownIndex = picker.getValue();
                    selectedContactTownId = contactTownIds[contactTownIndex];
                    loadRoads(2, contactTownIds[contactTownIndex]);

                    if(!contactTownNames[contactTownIndex].equals(contactTownView.getText().toString())){
                        contactRoadView.setText("");
                        contactRoadButton.setOnClickListener(null);
                    }
                    contactTownView.setText(contactTownNames[contactTownIndex]);
                }
            }
        });
        dialog.show();
        contactTownDialog = dialog;
        dialog.show();
    }

    /**
     * Opens the relocation road picker. A road with an empty name is replaced by the blank
     * placeholder name and id, so the picker shows a visible row and the chosen road text is never
     * empty.
     */
    public void showNewRoadDialog(){
        if(newRoads.size() == 0){
            globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, "系統發生錯誤" );
            return;
        }
        newRoadNames = new String[newRoads.size()];
        newRoadIds = new String[newRoads.size()];
        for(int i=0; i<newRoads.size(); i++){
            newRoadNames[i] = (((Map)newRoads.get(i)).get("roadName").toString());
            newRoadIds[i] = (((Map)newRoads.get(i)).get("roadId").toString());
            if(newRoadNames[i].length() == 0){
                newRoadNames[i] = blankName[0];
                newRoadIds[i] = blankId[0];
            }
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);

        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText("選擇路名");

        EditText roadEditText = (EditText)dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Here the displayed values are set before the range, the reverse of the city and town
        // pickers, on a fresh picker whose range matches the array.
        picker.setDisplayedValues(newRoadNames);
        picker.setMaxValue(newRoadNames.length - 1);
        picker.setMinValue(0);
        picker.setValue(newRoadIndex);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View process) {
                dialog.dismiss();
                newRoadDialog = null;

                int length1 = newRoadNames.length;
                if(newRoadNames.length != 0){
                    // The road text and the road id are set together from the same index, so what
                    // is shown and what is submitted stay paired.
                    newRoadIndex = picker.getValue();
                    newRoadView.setText(newRoadNames[newRoadIndex]);
                    selectedNewRoadId = newRoadIds[newRoadIndex];
                }
            }
        });
        newRoadDialog = dialog;
        dialog.show();
    }

    /**
     * Contact-side copy of showNewRoadDialog, reading contactRoads and writing the contact road
     * text and id.
     */
    public void showContactRoadDialog(){
        if(contactRoads.size() == 0){
            globalVariable.showSimpleErrorDialog(ApplyFun7V3Activity.this, "系統發生錯誤" );
            return;
        }
        contactRoadNames = new String[contactRoads.size()];
        contactRoadIds = new String[contactRoads.size()];
        for(int i=0; i<contactRoads.size(); i++){
            contactRoadNames[i] = (((Map)contactRoads.get(i)).get("roadName").toString());
            contactRoadIds[i] = (((Map)contactRoads.get(i)).get("roadId").toString());
            if(contactRoadNames[i].length() == 0){
                contactRoadNames[i] = blankName[0];
                contactRoadIds[i] = blankId[0];
            }
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_road_dialog_v3);
        dialog.setCancelable(false);

        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText("選擇路名");

        EditText roadEditText = (EditText)dialog.findViewById(R.id.road_editText);
        roadEditText.addTextChangedListener(this);

        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        picker.setDisplayedValues(contactRoadNames);
        picker.setMaxValue(contactRoadNames.length - 1);
        picker.setMinValue(0);
        picker.setValue(contactRoadIndex);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View process) {
                dialog.dismiss();
                contactRoadDialog = null;

                int length1 = contactRoadNames.length;
                if(contactRoadNames.length != 0){
                    contactRoadIndex = picker.getValue();
                    contactRoadView.setText(contactRoadNames[contactRoadIndex]);
                    selectedContactRoadId = contactRoadIds[contactRoadIndex];
                }
            }
        });
        contactRoadDialog = dialog;
        dialog.show();
    }

    /**
     * Shown when the certificate flow finds that the name or ID differs from memberData. Updating
     * dismisses the dialog, opens the member edit screen and clears the error on the given field.
     * Cancelling dismisses it and puts a mismatch error on that field. The dialog is as wide as
     * the display minus 40 dp.
     */
    public void showUpdateMemberDialog(final Context context, final TextInputLayout layout){
        final GlobalVariable globalVariable = (GlobalVariable) context.getApplicationContext();

        final Dialog dialog = new Dialog(context, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_cust_modify_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        window.setLayout(GlobalVariable.getDisplayWidth(context) - globalVariable.dpToPx(context, 40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        TextView titleTextView = (TextView)dialog.findViewById(R.id.title1_textView);
        TextView messageTextView = (TextView)dialog.findViewById(R.id.title3_textView);

        TextView note2TextView = (TextView)dialog.findViewById(R.id.title2_textView);
        note2TextView.setVisibility(View.GONE);

        TextView option2TextView = (TextView)dialog.findViewById(R.id.send_btn_textView);

        LinearLayout cleanButton = (LinearLayout)dialog.findViewById(R.id.cancel_button);

        titleTextView.setText("會員資料需更新");
        option2TextView.setText("更新會員資料");

        FrameLayout option2View = (FrameLayout)dialog.findViewById(R.id.send_btn);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("採行動自然人憑證方式申請，申請人須為會員本人(自然人)，請確認並更新會員資料，即可繼續申辦流程。");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan( context.getResources().getColor(R.color.default_green) );
        // Characters 32 to 37 of the message are coloured green.
        sb.setSpan(foregroundColorSpan, 32, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable spannableContent = new SpannableString(sb);
        messageTextView.setText(spannableContent);

        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        option2View.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View process) {
                        dialog.dismiss();

                        //edit member data
                        Intent intent = new Intent(context, MemberEditAccountV3Activity.class);
                        ((Activity)context).startActivity(intent);

                        layout.setError(null);
                    }
                });

        dialog.show(); //call show() first
        // After the dialog is shown, its decor view is marked as not important for accessibility.
        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        cleanButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View process) {
                        dialog.dismiss();
                        globalVariable.showInputErrorWithFocus(layout, "與會員資料不符，請至會員專區更新資料");
                    }
                });

        dialog.show();
    }

    /**
     * Packs the validated parameters into a Bundle for the confirmation screen, along with the API
     * name. It adds five title and value pairs for the review (confirmCount 5) and six result
     * titles paired with response keys (resultCount 6). greenTextList names the entries to draw in
     * green.
     */
    public void startConfirmActivity(HashMap params){
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", params);
        bundle.putString("apiName", "applyCase/migrateCircuit");

        bundle.putString("title1", "申請項目");           bundle.putString("value1", "線路遷移");
        bundle.putString("title2", "遷移地址");
        // Each address line is the plain concatenation of city, town, road and street part. For a
        // city without towns, the town part is an empty string.
        bundle.putString("value2", (String)params.get("newCity")+(String)params.get("newCounty")+(String)params.get("newRoad")+(String)params.get("newNumber"));
        bundle.putString("title3", "申請人");             bundle.putString("value3", (String)params.get("applyName"));
        bundle.putString("title4", "身分證字號\n/統一編號"); bundle.putString("value4", (String)params.get("idNumber"));
        bundle.putString("title5", "通訊地址");
        bundle.putString("value5", (String)params.get("contactCity")+(String)params.get("contactCounty")+(String)params.get("contactRoad")+(String)params.get("contactNumber"));

        bundle.putInt("confirmCount", 5);

        //for confirm activity
        bundle.putString("resultTitle1", "受理號碼");           bundle.putString("resultkey1", "applNo");
        bundle.putString("resultTitle2", "申請項目");           bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultTitle3", "申請日期");           bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultTitle4", "通訊地址");           bundle.putString("resultkey4", "contactAddressText");
        bundle.putString("resultTitle5", "申請人");             bundle.putString("resultkey5", "applyName");
        bundle.putString("resultTitle6", "遷移地址");           bundle.putString("resultkey6", "newAddressText");

        bundle.putInt("resultCount", 6);

        //set list to show in green
        ArrayList<String> list = new ArrayList<>();
        list.add("value2");
        list.add("resultkey6");
        bundle.putStringArrayList("greenTextList", list);

        Intent intent = new Intent(this, com.renratix.mobilecounter.android.app.v3.apply.ApplyFun1ConfirmV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * These two TextWatcher callbacks are required by the interface. All filtering happens in
     * afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * A change is acted on only if the edited text's hash equals the hash of the text in the open
     * dialog's search box. Because OK handlers null their dialog reference, a closed dialog's box
     * no longer matches.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        //only the first open dialog, in this order, is checked against the edited text
        if(newRoadDialog != null){
            if(editable.hashCode() == ((EditText)newRoadDialog.findViewById(R.id.road_editText)).getText().hashCode()){
                filterNewRoads();
                return;
            }
        }else if(contactRoadDialog != null){
            if(editable.hashCode() == ((EditText)contactRoadDialog.findViewById(R.id.road_editText)).getText().hashCode()){
                filterContactRoads();
                return;
            }
        }else if(contactTownDialog != null){
            if(editable.hashCode() == ((EditText)contactTownDialog.findViewById(R.id.road_editText)).getText().hashCode()){
                filterContactTowns();
                return;
            }
        }else if(newTownDialog != null){
            if(editable.hashCode() == ((EditText)newTownDialog.findViewById(R.id.road_editText)).getText().hashCode()){
                filterNewTowns();
                return;
            }
        }else if(contactCityDialog != null){
            if(editable.hashCode() == ((EditText)contactCityDialog.findViewById(R.id.road_editText)).getText().hashCode()){
                filterContactCities();
                return;
            }
        }else if(newCityDialog != null){
            if(editable.hashCode() == ((EditText)newCityDialog.findViewById(R.id.road_editText)).getText().hashCode()){
                filterNewCities();
            }
        }
    }

    /**
     * Filters the open city picker by substring. The match is a case-sensitive contains on
     * cityName, and an empty filter keeps every city. The name and id arrays are rebuilt from the
     * matches, so the OK handler indexes the filtered list.
     */
    public final void filterNewCities(){
        Dialog dialog = newCityDialog;
        EditText editText = (EditText)newCityDialog.findViewById(R.id.road_editText);
        Objects.toString(editText);
        NumberPicker picker = (NumberPicker)dialog.findViewById(R.id.numberPicker);

        ArrayList newArrayList = new ArrayList();
        String filter = editText.getText().toString();
        for(Object item : newCities){
            if( !editText.getText().toString().equals("") ){
                if( !((Map) item).get("cityName").toString().contains(filter) ){

                }else{
                    newArrayList.add(item);
                }
            }else{
                newArrayList.add(item);
            }
        }

        // Displayed values are cleared first, so changing the max value never indexes a
        // displayed-values array of a different size.
        picker.setDisplayedValues(null);
        // With no matches, the names array becomes empty and the picker shows the single blank
        // row. The OK handler then sees length 0 and does nothing.
        if( newArrayList.size() == 0 ){
            this.newCityNames = new String[newArrayList.size()];
            picker.setMaxValue(0);
            picker.setDisplayedValues(blankName);
            picker.setValue(0);

            return;
        }

        newCityNames = new String[newArrayList.size()];
        newCityIds = new String[newArrayList.size()];
        for(int i=0; i<newArrayList.size(); i++){
            newCityNames[i] = (( (Map)newArrayList.get(i)).get("cityName").toString());
            newCityIds[i] = (( (Map)newArrayList.get(i)).get("cityId").toString());
            if(newCityNames[i].length() == 0){
                newCityNames[i] = blankName[0];
                newCityIds[i] = blankId[0];
            }
        }

        // Lowering the max also lowers the current value when it would fall past the end. For
        // example, value 4 with only two matches becomes 1.
        picker.setMaxValue(newCityNames.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(newCityNames);
    }


    /**
     * Contact-side copy of filterNewCities, filtering contactCities and rebuilding the contact
     * name and id arrays.
     */
    public final void filterContactCities(){
        Dialog dialog = contactCityDialog;
        EditText editText = (EditText)contactCityDialog.findViewById(R.id.road_editText);
        Objects.toString(editText);
        NumberPicker picker = (NumberPicker)dialog.findViewById(R.id.numberPicker);

        ArrayList newArrayList = new ArrayList();
        String filter = editText.getText().toString();
        for(Object item : contactCities){
            if( !editText.getText().toString().equals("") ){
                if( !((Map) item).get("cityName").toString().contains(filter) ){

                }else{
                    newArrayList.add(item);
                }
            }else{
                newArrayList.add(item);
            }
        }

        picker.setDisplayedValues(null);
        if( newArrayList.size() == 0 ){
            this.contactCityNames = new String[newArrayList.size()];
            picker.setMaxValue(0);
            picker.setDisplayedValues(blankName);
            picker.setValue(0);

            return;
        }

        contactCityNames = new String[newArrayList.size()];
        contactCityIds = new String[newArrayList.size()];
        for(int i=0; i<newArrayList.size(); i++){
            contactCityNames[i] = (( (Map)newArrayList.get(i)).get("cityName").toString());
            contactCityIds[i] = (( (Map)newArrayList.get(i)).get("cityId").toString());
            if(contactCityNames[i].length() == 0){
                contactCityNames[i] = blankName[0];
                contactCityIds[i] = blankId[0];
            }
        }
        picker.setMaxValue(contactCityNames.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(contactCityNames);
    }

    /**
     * Filters the relocation road picker by case-sensitive substring on roadName. Empty names in
     * the matches get the blank placeholder name and id, as when the dialog opens.
     */
    public final void filterNewRoads(){
        Dialog dialog = newRoadDialog;
        EditText editText = (EditText)newRoadDialog.findViewById(R.id.road_editText);
        Objects.toString(editText);
        NumberPicker picker = (NumberPicker)dialog.findViewById(R.id.numberPicker);

        ArrayList newArrayList = new ArrayList();
        String filter = editText.getText().toString();
        for(Object item : newRoads){
            if( !editText.getText().toString().equals("") ){
                if( !((Map) item).get("roadName").toString().contains(filter) ){

                }else{
                    newArrayList.add(item);
                }
            }else{
                newArrayList.add(item);
            }
        }

        picker.setDisplayedValues(null);
        // An empty result leaves the names array at length 0, so the OK handler skips the
        // selection, while the picker shows the blank row.
        if( newArrayList.size() == 0 ){
            newRoadNames = new String[newArrayList.size()];
            picker.setMaxValue(0);
            picker.setDisplayedValues(blankName);
            picker.setValue(0);

            return;
        }

        newRoadNames = new String[newArrayList.size()];
        newRoadIds = new String[newArrayList.size()];
        for(int i=0; i<newArrayList.size(); i++){
            newRoadNames[i] = (( (Map)newArrayList.get(i)).get("roadName").toString());
            newRoadIds[i] = (( (Map)newArrayList.get(i)).get("roadId").toString());
            if(newRoadNames[i].length() == 0){
                newRoadNames[i] = blankName[0];
                newRoadIds[i] = blankId[0];
            }
        }
        picker.setMaxValue(newRoadNames.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(newRoadNames);
    }

    /**
     * Contact-side copy of filterNewRoads over contactRoads.
     */
    public final void filterContactRoads(){
        Dialog dialog = contactRoadDialog;
        EditText editText = (EditText)contactRoadDialog.findViewById(R.id.road_editText);
        Objects.toString(editText);
        NumberPicker picker = (NumberPicker)dialog.findViewById(R.id.numberPicker);

        ArrayList newArrayList = new ArrayList();
        String filter = editText.getText().toString();
        for(Object item : contactRoads){
            if( !editText.getText().toString().equals("") ){
                if( !((Map) item).get("roadName").toString().contains(filter) ){

                }else{
                    newArrayList.add(item);
                }
            }else{
                newArrayList.add(item);
            }

        }

        picker.setDisplayedValues(null);
        if( newArrayList.size() == 0 ){
            this.contactRoadNames = new String[newArrayList.size()];
            picker.setMaxValue(0);
            picker.setDisplayedValues(blankName);
            picker.setValue(0);

            return;
        }

        contactRoadNames = new String[newArrayList.size()];
        contactRoadIds = new String[newArrayList.size()];
        for(int i=0; i<newArrayList.size(); i++){
            contactRoadNames[i] = (( (Map)newArrayList.get(i)).get("roadName").toString());
            contactRoadIds[i] = (( (Map)newArrayList.get(i)).get("roadId").toString());
            if(contactRoadNames[i].length() == 0){
                contactRoadNames[i] = blankName[0];
                contactRoadIds[i] = blankId[0];
            }
        }
        picker.setMaxValue(contactRoadNames.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(contactRoadNames);
    }

    /**
     * Filters the relocation town picker by case-sensitive substring on townName, with the same
     * clearing, empty-result and placeholder rules as the other filters.
     */
    public final void filterNewTowns(){
        Dialog dialog = newTownDialog;
        EditText editText = (EditText)newTownDialog.findViewById(R.id.road_editText);
        Objects.toString(editText);
        NumberPicker picker = (NumberPicker)dialog.findViewById(R.id.numberPicker);

        ArrayList newArrayList = new ArrayList();
        String filter = editText.getText().toString();
        for(Object item : newTowns){
            if( !editText.getText().toString().equals("") ){
                if( !((Map) item).get("townName").toString().contains(filter) ){

                }else{
                    newArrayList.add(item);
                }
            }else{
                newArrayList.add(item);
            }
        }

        picker.setDisplayedValues(null);
        if( newArrayList.size() == 0 ){
            this.newTownNames = new String[newArrayList.size()];
            picker.setMaxValue(0);
            picker.setDisplayedValues(blankName);
            picker.setValue(0);

            return;
        }

        newTownNames = new String[newArrayList.size()];
        newTownIds = new String[newArrayList.size()];
        for(int i=0; i<newArrayList.size(); i++){
            newTownNames[i] = (( (Map)newArrayList.get(i)).get("townName").toString());
            newTownIds[i] = (( (Map)newArrayList.get(i)).get("townId").toString());
            if(newTownNames[i].length() == 0){
                newTownNames[i] = blankName[0];
                newTownIds[i] = blankId[0];
            }
        }
        picker.setMaxValue(newTownNames.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(newTownNames);
    }

    /**
     * Contact-side copy of filterNewTowns over contactTowns.
     */
    public final void filterContactTowns(){
        Dialog dialog = contactTownDialog;
        EditText editText = (EditText)contactTownDialog.findViewById(R.id.road_editText);
        Objects.toString(editText);
        NumberPicker picker = (NumberPicker)dialog.findViewById(R.id.numberPicker);

        ArrayList newArrayList = new ArrayList();
        String filter = editText.getText().toString();
        for(Object item : contactTowns){
            if( !editText.getText().toString().equals("") ){
                if( !((Map) item).get("townName").toString().contains(filter) ){

                }else{
                    newArrayList.add(item);
                }
            }else{
                newArrayList.add(item);
            }
        }

        picker.setDisplayedValues(null);
        if( newArrayList.size() == 0 ){
            this.contactTownNames = new String[newArrayList.size()];
            picker.setMaxValue(0);
            picker.setDisplayedValues(blankName);
            picker.setValue(0);

            return;
        }

        contactTownNames = new String[newArrayList.size()];
        contactTownIds = new String[newArrayList.size()];
        for(int i=0; i<newArrayList.size(); i++){
            contactTownNames[i] = (( (Map)newArrayList.get(i)).get("townName").toString());
            contactTownIds[i] = (( (Map)newArrayList.get(i)).get("townId").toString());
            if(contactTownNames[i].length() == 0){
                contactTownNames[i] = blankName[0];
                contactTownIds[i] = blankId[0];
            }
        }
        picker.setMaxValue(contactTownNames.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(contactTownNames);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity is added to the shared finishableActivitiesV collection each time it
        // resumes.
        globalVariable.finishableActivitiesV.add(this);

        // memberData is reloaded on every resume, so returning from another screen picks up
        // whatever the holder then stores. That matters for startFidoSign's name and ID
        // comparison.
        memberData = (Map) ExtendedDataHolder.getInstance(this)
                .getExtra("memberData", this);
    }

    /**
     * A callback URI delivered to this existing activity as a new intent goes to handleAuthResult.
     * A null intent is ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Objects.toString(intent);
        super.onNewIntent(intent);

        if( intent != null){
            handleAuthResult(intent);
        }

    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            // Once authenticated, the first tab ignores clicks, so the form stays on the
            // certificate tab whose ID was verified.
            case R.id.tab_btn1:
                if(authenticated){
                    break;
                }
                selectedTab = 0;
                tab1Text.setTextColor( getResources().getColor(R.color.text_dark) );
                tab2Text.setTextColor( getResources().getColor(R.color.text_555555) );
                tab1Background.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab2Background.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab1Icon.setVisibility(View.VISIBLE);
                tab2Icon.setVisibility(View.INVISIBLE);
                defaultZone.setVisibility(View.VISIBLE);
                fidoZone.setVisibility(View.GONE);

                break;

            case R.id.tab_btn2:
                // Selecting the certificate tab only swaps styling and zones. authenticated stays
                // false until a callback succeeds, and submitApplication then demands it.
                selectedTab = 1;
                tab2Text.setTextColor( getResources().getColor(R.color.text_dark) );
                tab1Text.setTextColor( getResources().getColor(R.color.text_555555) );
                tab2Background.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab1Background.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab2Icon.setVisibility(View.VISIBLE);
                tab1Icon.setVisibility(View.INVISIBLE);
                defaultZone.setVisibility(View.GONE);
                fidoZone.setVisibility(View.VISIBLE);

                break;

            case R.id.fido_btn:
                startFidoSign();
                return;

            //申辦項目
            case R.id.rb_Content1:
                // Choosing an option unticks its checkboxes and shows them, so switching away and
                // back requires ticking them again.
                for(View child2 : content1Checks){
                    ((CheckBox)child2).setChecked(false);
                    child2.setVisibility(View.VISIBLE);
                }
                for(View child2 : content2Checks){
                    child2.setVisibility(View.GONE);
                }
                for(View child2 : content4Checks){
                    child2.setVisibility(View.GONE);
                }
                break;
            case R.id.rb_Content2:
                for(View child2 : content2Checks){
                    ((CheckBox)child2).setChecked(false);
                    child2.setVisibility(View.VISIBLE);
                }
                for(View child2 : content1Checks){
                    child2.setVisibility(View.GONE);
                }
                for(View child2 : content4Checks){
                    child2.setVisibility(View.GONE);
                }
                break;
            case R.id.rb_Content4:
                for(View child2 : content4Checks){
                    if(child2 instanceof CheckBox){
                        ((CheckBox)child2).setChecked(false);
                    }
                    child2.setVisibility(View.VISIBLE);
                }
                for(View child2 : content1Checks){
                    child2.setVisibility(View.GONE);
                }
                for(View child2 : content2Checks){
                    child2.setVisibility(View.GONE);
                }
                break;

            case R.id.scan_btn:
                // Hands openApplyNote the same "F3" code sent as applTp in the sign request.
                openApplyNote("F3", "線路遷移");
                return;

            case R.id.back_btn:
            case R.id.close_btn:
                finish();
                break;

            case R.id.send_btn:
                // Both tabs call the same method, because submitApplication itself branches on
                // selectedTab.
                if(selectedTab == 0){
                    submitApplication();
                }else{
                    submitApplication();
                }
                return;

            // The address buttons reach these cases only after their loader attached the listener,
            // so their lists have already arrived.
            case R.id.addr11_btn:
                showNewCityDialog();
                break;

            case R.id.addr12_btn:
                showNewTownDialog();
                break;

            case R.id.addr13_btn:
                showNewRoadDialog();
                break;

            case R.id.addr21_btn:
                showContactCityDialog();
                break;

            case R.id.addr22_btn:
                showContactTownDialog();
                break;

            case R.id.addr23_btn:
                showContactRoadDialog();
                break;

            default:
                break;
        }
    }

}
