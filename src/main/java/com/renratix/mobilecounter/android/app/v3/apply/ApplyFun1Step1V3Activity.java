/*
 * Collects and checks a change of customer name for an electricity account, then hands the request
 * to the next step for confirmation. The account number, name, address and bank number come from
 * the launching intent's extras. When the member is logged in, the phone, ID and email fields are
 * pre-filled from the member data. A new bill address is built through three chained pickers:
 * city, then town, then road. Each list comes from a server call, and the next picker's button
 * only gets a listener once that call succeeds. The activity is the shared TextWatcher for every
 * picker's filter field, and afterTextChanged sends typed text to whichever picker dialog is
 * currently stored. submitForm runs its checks in a fixed order and stops at the first failure;
 * otherwise it builds a parameter map that goToConfirmPage passes on together with the labels for
 * the confirm and result screens.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.MemberEditAccountV3Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * Listens for clicks on every button routed through onClick, for touches (only the root layout
 * reacts), for picker value changes (which do nothing) and for text changes in the picker dialogs'
 * filter fields.
 */
public class ApplyFun1Step1V3Activity
  extends BaseActivity
  implements View.OnClickListener, View.OnTouchListener, NumberPicker.OnValueChangeListener, TextWatcher
{
  public static final String TAG = "ApplyFun1Step1V3Activity";
  /**
   * The city picker state: cityIds and cityNames are parallel arrays that are rebuilt whole by
   * showCityDialog and rebuilt filtered by updateCityPicker, and cityIndex points into whichever
   * version was built last.
   */
  public Dialog cityDialog;
  public String[] cityIds;
  public String[] cityNames;
  public int cityIndex = 0;
  /**
   * These three link fields start with fixed values, and onCreate replaces them with the results
   * of getWebLink. The clickable note spans read them at click time, so the replaced values are
   * the ones opened.
   */
  public String pdfUrl = "https://www.utility.example/tc/page.aspx?mid=1450";
  public String guideUrl = "http://www.utility.example/tc/page.aspx?mid=238";
  public String termsUrl = "https://www.utility.example/tc/page.aspx?mid=160";
  /**
   * Set only when the chosen city has noTown, to that city's defaultTownId. submitForm then sends
   * it in place of pickedTownId.
   */
  public String selectedTownId = "";
  /**
   * Each id is written by its picker's OK handler, at the same moment that handler sets the name
   * shown, so the id and the name stay paired.
   */
  public String pickedCityId = "", pickedTownId = "", pickedRoadId = "";
  public Dialog townDialog;
  public String[] townNames;
  public String[] townIds;
  public Dialog roadDialog;
  public String[] roadNames;
  public String[] roadIds;
  public String payByBank; // 是否有代繳帳號 (Y/N)
  public String addressType; // 存放地址屬性(0：無法判斷；1：帳單地址；2：非帳單地址)
  public int useInAppWebView = 1; // 營業規章連結開啟方式__0: app內建頁面；其他: 系統瀏覽器
  public Dialog progressDialog;
  public GlobalVariable globalVariable;
  public ImageView backButton;
  public ImageView scanButton;
  public TextView titleView;
  public TextView bankNoteTextView;
  public TextView customNoTextView;
  public TextView custNameTextView;
  public TextView nicknameTextView;
  public TextView custAddrTextView;
  
  public EditText mobilePhoneEditText;
  public EditText newNameEditText;
  public EditText idEditText;
  public EditText emailEditText;
  public EditText reasonEditText;
  public EditText addr4EditText;
  public TextInputLayout tilNewName;
  public TextInputLayout tilId;
  public TextInputLayout tilMobilePhone;
  public TextInputLayout tilAddr4;
  public TextInputLayout tilEmail;
  public TextInputLayout tilReason;
  public FrameLayout sendButton; // 送出
  public Button phoneTypeButton;
  public RadioGroup addrRadioGroup;
  public TextView addr1TextView;
  public TextView addr2TextView;
  public TextView addr3TextView;
  public LinearLayout addrZone; // 非帳單地址
  public LinearLayout addr1Button; // 選擇縣市
  public LinearLayout addr2Button; // 選擇鄉鎮市區
  public LinearLayout addr3Button; // 選擇道路
  public LinearLayout accountButton; // 選擇代繳帳號
  public TextView accountTextView;
  /**
   * accountTypes and accountIds are parallel: the label at an index is what the user sees, and the
   * id at the same index is what is submitted as payByBankItem.
   */
  public String[] accountTypes; // 代繳帳號類型(給用戶看的)
  public String[] accountIds; // 代繳帳號類型ID(api用)
  /**
   * A single blank label that the pickers show when a filter matches nothing, or when a server
   * name is empty.
   */
  public String[] emptyDisplayValues = {" "};
  /**
   * The id stored for an entry whose name was replaced by the blank placeholder, so the id arrays
   * keep the same length as the name arrays.
   */
  public String[] emptyIdValues = {"0000"};
  public LinearLayout phoneContainer;
  public TextInputLayout tilPhoneValue1;
  public TextInputLayout tilPhoneValue2;
  public EditText phoneValueEditText1;
  public EditText phoneValueEditText2;
  public EditText phoneValueEditText3;
  public EditText phoneTypeEditText;
  /**
   * The index into phoneTypes that was last confirmed in the phone-type picker. It starts at 0, so
   * the picker first opens on the first label.
   */
  public int phoneTypeIndex;
  /**
   * These labels are also matching keys: addPhoneField and submitForm compare the chosen type text
   * against them to decide between applyTel, contactTelDay and contactTelNight.
   */
  public String[] phoneTypes = { "用電地址電話", "日間電話", "夜間電話" };
  /**
   * The index into accountTypes and accountIds that was last confirmed in the account picker. It
   * defaults to 0, which is the first option.
   */
  public int accountIndex;
  public int roadIndex;
  public int townIndex = 0;
  public Bundle extras;
  /**
   * Read from ExtendedDataHolder here in initViews and again in onResume. submitForm reads its
   * username and idNumber entries without any null check.
   */
  public Map memberData;
  /**
   * Taken from the chosen city's noTown flag. When it is true, the town step is skipped and the
   * town field may stay empty.
   */
  public boolean noTown = false;
  
  /**
   * Requires extras to be set first, because the customer fields and bankNo are read from it here.
   * initAddressViews must run before loadCities, since the city callback attaches a listener to
   * addr1Button.
   */
  private void initViews() {
    this.globalVariable = ((GlobalVariable) getApplicationContext());
    this.progressDialog = this.globalVariable.createProgressDialog(this, this.progressDialog);
    this.titleView = ((TextView) findViewById(R.id.title_textView));
    this.titleView.setText(getResources().getString(R.string.icon_apply_title1));
    
    LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
    this.globalVariable.attachTouchListenerRecursive(rootLayout);
    
    this.phoneContainer = ((LinearLayout) findViewById(R.id.form1));
    this.phoneTypeButton = ((Button) findViewById(R.id.phone_type_btn));
    this.phoneTypeButton.setOnClickListener(this);
    
    LinearLayout addPhoneButton = (LinearLayout) findViewById(R.id.phone_add_btn);
    addPhoneButton.setOnClickListener(this);
    
    this.phoneTypeEditText = ((EditText) findViewById(R.id.phone_type_editText));
    this.phoneValueEditText1 = ((EditText) findViewById(R.id.phone_value_editText1));
    this.phoneValueEditText2 = ((EditText) findViewById(R.id.phone_value_editText2));
    this.phoneValueEditText3 = ((EditText) findViewById(R.id.phone_value_editText3));
    
    this.tilPhoneValue1 = ((TextInputLayout) findViewById(R.id.til_phone_value1));
    this.tilPhoneValue2 = ((TextInputLayout) findViewById(R.id.til_phone_value2));
    this.tilNewName = ((TextInputLayout) findViewById(R.id.til_new_name));
    this.tilId = ((TextInputLayout) findViewById(R.id.til_id));
    this.tilMobilePhone = ((TextInputLayout) findViewById(R.id.til_mobile_phone));
    this.tilAddr4 = ((TextInputLayout) findViewById(R.id.til_addr4));
    this.tilEmail = ((TextInputLayout) findViewById(R.id.til_email));
    this.tilReason = ((TextInputLayout) findViewById(R.id.til_reason));
    
    this.tilNewName.setEndIconMode(2);
    this.tilId.setEndIconMode(2);
    this.tilMobilePhone.setEndIconMode(2);
    this.tilAddr4.setEndIconMode(2);
    this.tilEmail.setEndIconMode(2);
    this.tilReason.setEndIconMode(2);
    
    this.mobilePhoneEditText = ((EditText) findViewById(R.id.mobile_phone_editText));
    this.newNameEditText = ((EditText) findViewById(R.id.new_name_editText));
    this.idEditText = ((EditText) findViewById(R.id.id_editText));
    this.emailEditText = ((EditText) findViewById(R.id.email_editText));
    this.reasonEditText = ((EditText) findViewById(R.id.reason_editText));
    this.bankNoteTextView = ((TextView) findViewById(R.id.bankNote_textView));
    this.customNoTextView = ((TextView) findViewById(R.id.customNo_textView));
    this.custAddrTextView = ((TextView) findViewById(R.id.custAddr_textView));
    this.custNameTextView = ((TextView) findViewById(R.id.custName_textView));
    this.nicknameTextView = ((TextView) findViewById(R.id.nickname_textView));
    // These read-only fields show the current account. The name and address are then masked for
    // display by the GlobalVariable helpers.
    this.customNoTextView.setText(this.extras.getString("customNo"));
    this.custNameTextView.setText(this.extras.getString("customName"));
    this.globalVariable.maskMiddleTextView(this.custNameTextView);
    this.custAddrTextView.setText(this.extras.getString("customAddr"));
    this.globalVariable.maskTextViewValue(this.custAddrTextView);
    
    this.backButton = ((ImageView) findViewById(R.id.back_btn));
    this.backButton.setOnClickListener(this);
    
    this.scanButton = ((ImageView) findViewById(R.id.scan_btn));
    this.scanButton.setOnClickListener(this);
    
    this.sendButton = ((FrameLayout) findViewById(R.id.send_btn));
    this.sendButton.setOnClickListener(this);
    // For a logged-in member, fills the phone from the encrypted preference and fills the ID and
    // email from the member map. The clear icons on those fields are then hidden.
    if (this.globalVariable.isActive) {
      this.mobilePhoneEditText.setText(this.globalVariable.getEncryptedPreference("mmMyKey",
              this, true));
      // memberData must hold idNumber and email here, because toString is called on both entries
      // directly.
      this.memberData = ((Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this));
      this.idEditText.setText(this.memberData.get("idNumber").toString());
      this.emailEditText.setText(this.memberData.get("email").toString());
      this.tilNewName.setEndIconVisible(false);
      this.tilId.setEndIconVisible(false);
      this.tilEmail.setEndIconVisible(false);
      this.tilMobilePhone.setEndIconVisible(false);
    }
    
    this.initNoteSpans();
    
    this.initAddressViews();
    
    this.accountButton = ((LinearLayout) findViewById(R.id.account_btn));
    
    this.accountButton.setOnClickListener(this);
    
    // A non-empty bank number means the account already pays by bank. Only the last four
    // characters are shown after ten asterisks, so "1234567890" is shown as "**********7890". This
    // needs at least four characters. An empty value sets N and hides both the account picker
    // button and the note.
    String bankNo = this.extras.getString("bankNo").trim();
    if (!"".equals(bankNo)) {
      this.payByBank = "Y";
      this.bankNoteTextView.setText("本用電戶原已申請由代繳帳號扣繳電費\n" +
              "代繳帳號 **********" + bankNo.substring(bankNo.length() - 4, bankNo.length()));
      this.bankNoteTextView.setVisibility(0);
    } else {
      this.payByBank = "N";
      this.accountButton.setVisibility(View.GONE);
      this.bankNoteTextView.setVisibility(View.GONE);
    }
    this.accountTextView = ((TextView) findViewById(R.id.account_textView));
    // Option 0 keeps the existing bank account and option 1 cancels it. The label at accountIndex,
    // which is 0 at this point, is shown at once so the field is never blank.
    this.accountTypes = new String[] { "由原代繳帳戶扣繳電費", "取消原代繳帳戶" };
    this.accountIds = new String[] { "0", "1" };
    this.accountTextView.setText(this.accountTypes[this.accountIndex]);
    
    // Until this request succeeds, addr1Button has no listener, so tapping the city field does
    // nothing.
    this.loadCities();
    
    // The ID is shown through IDChangeInputTransformationMethod. The text itself is unchanged, and submitForm
    // reads the real value.
    this.idEditText.setTransformationMethod(new IDChangeInputTransformationMethod());
  }
  
  /**
   * Builds the two numbered notes. The first colours one phrase, and the second turns four fixed
   * character ranges into links.
   */
  private void initNoteSpans() {
    TextView noteTextView = (TextView) findViewById(R.id.note_textView);
    
    SpannableStringBuilder builder = new SpannableStringBuilder();
    String notes = getResources().getString(R.string.apply_fun1_step1_note1);
    builder.append(notes);
    
    // Only the first occurrence of the phrase is coloured. The span end is found by adding the
    // phrase length to where it starts.
    int index1 = notes.indexOf("自然人");
    ForegroundColorSpan greenTextSpan = new ForegroundColorSpan(getResources().
            getColor(R.color.text_watermelon_v3));
    
    // The size of the list-number marker, converted from 10dp to pixels so it scales with screen
    // density.
    int numberSize = ImageTool.dip2px(this, 10.0F);
    
    // OrderSpan numbers the whole note paragraph. Note 1 is numbered 1 and note 2 is numbered
    // 2, further down.
    builder.setSpan(new OrderSpan(1, numberSize), 0, notes.length(), 0x11);
    builder.setSpan(greenTextSpan, index1, (index1 + "自然人".length()), 0x21);
    noteTextView.setText(new SpannableString(builder));
    
    
    notes = getResources().getString(R.string.apply_fun1_step1_note2);
    noteTextView = (TextView) findViewById(R.id.note2_textView);
    
    builder = new SpannableStringBuilder();
    builder.append(notes);
    
    // Starts a VIEW intent for termsUrl. It reads the field when tapped, so the link set in
    // onCreate is the one used.
    ClickableSpan textSpan1 = new ClickableSpan() {
      @Override
      public void onClick(View view) {
        new Intent("android.intent.action.VIEW", Uri.parse(termsUrl));
        
        String url = termsUrl;
        
        if (useInAppWebView == 0)
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        else
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(getResources().getColor(
            R.color.text_bluegreen));
      }
    };
    ClickableSpan textSpan2 = new ClickableSpan() {
      @Override
      public void onClick(View view) {
        new Intent("android.intent.action.VIEW", Uri.parse("http://www.utility.example/tc/page.aspx?mid=158"));
        
        String url = "http://www.utility.example/tc/page.aspx?mid=158";
        
        // This is the only link that opens the in-app page when useInAppWebView is 0. Any other
        // value sends it to a VIEW intent.
        if (useInAppWebView == 0) {
          openLinkPage("營業規章", url);
        } else {
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(getResources().getColor(
            R.color.text_bluegreen));
      }
    };
    ClickableSpan textSpan3 = new ClickableSpan() {
      @Override
      public void onClick(View view) {
        // Starts a VIEW intent for guideUrl, which is read at click time like the other links.
        String url = guideUrl;
        
        if (useInAppWebView == 0) {
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } else {
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(getResources().getColor(
            R.color.text_bluegreen));
      }
    };
    ClickableSpan textSpan4 = new ClickableSpan() {
      @Override
      public void onClick(View view) {
        new Intent("android.intent.action.VIEW",
                Uri.parse("http://www.utility.example/upload/1450/2019010416343599399.pdf"));
        
        // Starts a VIEW intent for pdfUrl, which is read at click time.
        String url = pdfUrl;
        if (useInAppWebView == 0) {
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } else {
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(getResources().getColor(
            R.color.text_bluegreen));
      }
    };
    // The link ranges are fixed character offsets into the note2 string resource. If that text is
    // reworded or translated, the links cover different words, and an offset past the end makes
    // setSpan throw.
    builder.setSpan(textSpan1, 52, 61, 0x21);
    builder.setSpan(textSpan2, 62, 66, 0x21);
    builder.setSpan(textSpan3, 67, 70, 0x21);
    builder.setSpan(textSpan4, 71, 81, 0x21);
    
    numberSize = ImageTool.dip2px(this, 10.0F);
    builder.setSpan(new OrderSpan(2, numberSize), 0, notes.length(), 0x11);
    noteTextView.setText(new SpannableString(builder));
    // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
    noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
  }
  
  /**
   * Validates the form in a fixed order. The first failure shows its error and returns with
   * nothing sent, so later fields are only checked once earlier ones pass. On success the
   * parameter map goes to goToConfirmPage.
   */
  public final void submitForm() {
    // The bill-address choice becomes "1" for the account address or "2" for a new address. If
    // neither radio button is checked it becomes "0", and then the address checks and address keys
    // are skipped.
    switch (this.addrRadioGroup.getCheckedRadioButtonId()) {
      case R.id.rb_addr2:
        this.addressType = "2";
        break;
      case R.id.rb_addr1:
        this.addressType = "1";
        break;
      default:
        this.addressType = "0";
    }
    if (this.newNameEditText.getText().toString().length() == 0) {
      this.globalVariable.showInputError(this.tilNewName, "新用電戶名不得為空");
      return;
    }
    // The new name must differ from the current account name passed in extras.
    if (this.newNameEditText.getText().toString().equals(this.extras.getString("customName"))) {
      this.globalVariable.showInputError(this.tilNewName, "新戶名未變更，請重新輸入。");
      return;
    }
    if (this.idEditText.getText().toString().matches("")) {
      this.globalVariable.showInputError(this.tilId, "身分證字號/統一證號不可為空");
      return;
    }
    // An ID that is present but fails GlobalVariable.isValidIdNumber is rejected before it is
    // compared with the member record.
    if (!GlobalVariable.isValidIdNumber(this.idEditText.getText().toString())) {
      this.globalVariable.showInputError(this.tilId, "身分證字號/統一證號檢核錯誤");
      return;
    }
    // The applicant must be the member: the new name must equal the member's username, and the ID
    // must equal the member's idNumber. The name is checked first. A mismatch opens the update
    // dialog and points it at the field that differs.
    if (!this.newNameEditText.getText().toString().equals(
            this.memberData.get("username").toString())) {
      showMemberUpdateDialog(this, this.tilNewName);
      return;
    }
    if (!this.idEditText.getText().toString().equals(
            this.memberData.get("idNumber").toString())) {
      showMemberUpdateDialog(this, this.tilId);
      return;
    }
    String phoneValue1 = "";
    String phoneValue2 = "";
    if (this.phoneContainer.getChildCount() == 0) {
      phoneValue1 = this.phoneValueEditText1.getText().toString();
      phoneValue2 = this.phoneValueEditText2.getText().toString();
    }
    // A mobile number is required, and InputValidator.isMobileNumber must accept it.
    if (this.mobilePhoneEditText.getText().toString().length() == 0) {
      this.globalVariable.showInputError(this.tilMobilePhone, "行動電話不可為空");
      return;
    }
    if (!InputValidator.isMobileNumber(this.mobilePhoneEditText.getText().toString()
      )) {
      this.globalVariable.showInputError(this.tilMobilePhone, "行動電話格式錯誤");
      return;
    }
    // The address parts are checked only for a new bill address. The town may be empty only when
    // the chosen city has noTown. The house-number text must also pass the special-character
    // check.
    if ("2".equals(this.addressType)) {
      if (this.addr1TextView.getText().toString().length() == 0) {
        this.globalVariable.showSimpleErrorDialog(this, "縣市不可為空");
        return;
      }
      if ((this.addr2TextView.getText().toString().length() == 0)
              && (!this.noTown)) {
        this.globalVariable.showSimpleErrorDialog(this, "鄉鎮市區不可為空");
        return;
      }
      if (this.addr3TextView.getText().toString().length() == 0) {
        this.globalVariable.showSimpleErrorDialog(this, "路名不可為空");
        return;
      }
      if (this.addr4EditText.getText().toString().length() == 0) {
        this.globalVariable.showInputError(this.tilAddr4, "地址不可為空");
        return;
      }
      if (!InputValidator.hasNoSpecialChars(this.addr4EditText.getText()
        .toString())) {
        this.globalVariable.showInputError(this.tilAddr4, "地址不可包含特殊字元");
        return;
      }
    }
    // Email is optional, so it is validated only when something was typed.
    if (!TextUtils.isEmpty(this.emailEditText.getText().toString()))
      if (!InputValidator.isValidEmail(this.emailEditText.getText()
        .toString())) {
        this.globalVariable.showInputError(this.tilEmail, "Email格式錯誤");
        return;
      }
    if (this.reasonEditText.getText().toString().length() == 0) {
      this.globalVariable.showInputError(this.tilReason, "用電用途不可為空");
      return;
    }
    if ("0".equals(this.payByBank)) {
      this.globalVariable.showSimpleErrorDialog(this, "未設定是否使用原代繳帳號");
      return;
    }
    if (("Y".equals(this.payByBank))
      && (this.accountTextView.getText().toString().length() == 0)) {
      this.globalVariable.showSimpleErrorDialog(this, "未選擇代繳帳號");
      return;
    }
    // Builds the request map for the confirm step. Keys that depend on a branch, such as the bill
    // address and phone keys, are added only when that branch applies.
    Map postData = new HashMap();
    // The phone number sent is the stored member phone from the encrypted preference, not the
    // mobile field typed on this form. The typed number goes in applyPhone.
    postData.put("phoneNo", this.globalVariable.getEncryptedPreference("mmMyKey", this,
      true));
    postData.put("deviceId", this.globalVariable.getDeviceId());
    postData.put("customNo", this.extras.getString("customNo"));
    postData.put("nickname", this.nicknameTextView.getText().toString());
    postData.put("customName", this.extras.getString("customName"));
    postData.put("customAddr", this.extras.getString("customAddr"));
    postData.put("applyUserType", "N");
    postData.put("applyName", "");
    postData.put("newCustomName", this.newNameEditText.getText().toString());
    postData.put("applyPhone", this.mobilePhoneEditText.getText().toString());
    postData.put("addressType", this.addressType);
    // The four address names and the three picked ids are added only for a new bill address.
    // goToConfirmPage relies on them being present only in that case.
    if ("2".equals(this.addressType)) {
      postData.put("newBillCity", this.addr1TextView.getText().toString());
      postData.put("newBillCounty", this.addr2TextView.getText().toString());
      postData.put("newBillRoad", this.addr3TextView.getText().toString());
      postData.put("newBillNumber", this.addr4EditText.getText()
        .toString());
      
      // These are the ids recorded when each picker's OK button last set the name shown.
      postData.put("newBillCityId", this.pickedCityId);
      // For a noTown city there is no town pick, so the county id falls back to the city's
      // defaultTownId, which was stored in selectedTownId.
      postData.put("newBillCountyId", this.noTown ? this.selectedTownId :
              this.pickedTownId);
      postData.put("newBillRoadId", this.pickedRoadId);
    }
    // The ID is upper-cased only here, so the confirm step and the request always get capital
    // letters whatever was typed.
    postData.put("idNumber", this.idEditText.getText().toString().toUpperCase());
    postData.put("email", this.emailEditText.getText().toString());
    postData.put("useTo", this.reasonEditText.getText().toString());
    
    postData.put("payByBank", this.payByBank);
    // The account option is sent only when the account pays by bank. With accountIndex 1 this
    // sends "1", and with "N" it sends an empty string.
    postData.put("payByBankItem", "Y".equals(this.payByBank) ? this.accountIds[this.accountIndex] : "");
    
    // When no phone rows were added, the fields still being edited are used directly. They are
    // used only if the area code or the number is non-empty. For example, "02", "1234" and "56"
    // become "02-1234#56", and the extension part is dropped when the third field is empty. If the
    // type text matches none of the three labels, no phone key is added.
    if (this.phoneContainer.getChildCount() == 0) {
      String typeTemp = this.phoneTypeEditText.getText().toString();
      String val1 = this.phoneValueEditText1.getText().toString();
      String val2 = this.phoneValueEditText2.getText().toString();
      String val3 = this.phoneValueEditText3.getText().toString();
      
      if (val1.length() != 0 || val2.length() != 0) {
        String value = val1 + "-" + val2;
        if (val3.length() != 0) {
          value = value + "#" + val3;
        }
        
        if ("用電地址電話".equals(typeTemp)) {
          postData.put("applyTel", value);
        }
        if ("日間電話".equals(typeTemp)) {
          postData.put("contactTelDay", value);
        }
        if ("夜間電話".equals(typeTemp)) {
          postData.put("contactTelNight", value);
        }
      }
    } else {
      // When rows exist, only the rows are sent and any unsaved text in the entry fields is
      // ignored. Each row's type text picks its key.
      for (int i = 0; i < this.phoneContainer.getChildCount(); i++) {
        View view = this.phoneContainer.getChildAt(i);
        TextView typeTextView = (TextView) view
                .findViewById(R.id.type_textView);
        TextView valueTextView = (TextView) view
                .findViewById(R.id.value_textView);
        if ("用電地址電話".equals(typeTextView.getText().toString())) {
          postData.put("applyTel", valueTextView.getText().toString());
        }
        if ("日間電話".equals(typeTextView.getText().toString())) {
          postData.put("contactTelDay", valueTextView.getText().toString());
        }
        if ("夜間電話".equals(typeTextView.getText().toString())) {
          postData.put("contactTelNight", valueTextView.getText().toString());
        }
      }
    }
    goToConfirmPage((HashMap) postData);
  }
  
  /**
   * Saves the entry fields as a phone row. The area code and the number are both required and the
   * extension is optional, giving the same "area-number#ext" format that submitForm builds.
   */
  public final void addPhoneField() {
    String type = this.phoneTypeEditText.getText().toString();
    String val1 = this.phoneValueEditText1.getText().toString();
    String val2 = this.phoneValueEditText2.getText().toString();
    String val3 = this.phoneValueEditText3.getText().toString();
    if (val1.length() == 0) {
      this.globalVariable.showInputError(this.tilPhoneValue1, "區域碼不可為空");
      return;
    }
    if (val2.length() == 0) {
      this.globalVariable.showInputError(this.tilPhoneValue2, "電話號碼不可為空");
      return;
    }
    
    String value = val1 + "-" + val2;
    if (val3.length() != 0) {
      value = value + "#" + val3;
    }
    
    // Only one row is kept per type: if a row with the same type already exists, its value is
    // replaced and no new row is added.
    for (int i = 0; i < this.phoneContainer.getChildCount(); i++) {
      View view = this.phoneContainer.getChildAt(i);
      TextView typeTextView = (TextView) view
              .findViewById(R.id.type_textView);
      TextView valueTextView = (TextView) view
              .findViewById(R.id.value_textView);
      if (type.equals(typeTextView.getText().toString())) {
        valueTextView.setText(value);
        return;
      }
    }
    
    // The view is inflated without a parent and added to phoneContainer at the end. The delete
    // button removes this exact view, so rows can be removed in any order.
    final View phoneView = getLayoutInflater().inflate(
            R.layout.layout_apply_cust_phone_view_v3, null);
    
    TextView typeTextView = (TextView) phoneView
            .findViewById(R.id.type_textView);
    TextView valueTextView = (TextView) phoneView
            .findViewById(R.id.value_textView);
    typeTextView.setText(type);
    valueTextView.setText(value);
    
    ImageView delBtn = (ImageView) phoneView.findViewById(R.id.del_btn);
    // Adding the type to the content description lets a screen reader tell the delete buttons
    // apart.
    delBtn.setContentDescription("刪除" + type);
    delBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        phoneContainer.removeView(phoneView);
      }
    });
    this.phoneContainer.addView(phoneView);
  }
  
  /**
   * Re-filters the open city picker to the names that contain the typed text; empty text keeps
   * every city. For example, typing "北" with 台北市, 新北市 and 台中市 leaves two entries and a maximum
   * value of 1.
   */
  public final void updateCityPicker() {
    EditText roadEditText = (EditText) this.cityDialog
      .findViewById(R.id.road_editText);
    
    NumberPicker numberPicker = (NumberPicker) this.cityDialog
      .findViewById(R.id.numberPicker);
    ArrayList matchedMap = new ArrayList();
    
    String title = roadEditText.getText().toString();
    for (Object item : this.cities) {
      Map citys = (Map) item;
      if ((roadEditText.getText().toString().equals(""))
        || (citys.get("cityName").toString().contains(title))) {
        matchedMap.add(citys);
      }
    }
    
    // The displayed values are cleared before the range changes, so that an old array of a
    // different length never conflicts with the new maximum.
    numberPicker.setDisplayedValues(null);
    // When nothing matches, cityNames becomes an empty array and the picker shows a single blank
    // entry. The OK handler checks for zero length and then does nothing.
    if (matchedMap.size() == 0) {
      this.cityNames = new String[matchedMap.size()];
      
      numberPicker.setMaxValue(0);
      numberPicker.setDisplayedValues(this.emptyDisplayValues);
      numberPicker.setValue(0);
    } else {
      this.cityNames = new String[matchedMap.size()];
      this.cityIds = new String[matchedMap.size()];
      for (int i = 0; i < matchedMap.size(); i++) {
        this.cityNames[i] = ((Map) matchedMap.get(i)).get("cityName")
          .toString();
        this.cityIds[i] = ((Map) matchedMap.get(i)).get("cityId")
          .toString();
        // An empty name is shown as the blank placeholder and paired with the placeholder id, so
        // the two arrays stay the same length.
        if (this.cityNames[i].length() == 0) {
          this.cityNames[i] = this.emptyDisplayValues[0];
          this.cityIds[i] = this.emptyIdValues[0];
        }
      }
      numberPicker.setMaxValue(this.cityNames.length - 1);
      numberPicker.setMinValue(0);
      numberPicker.setDisplayedValues(this.cityNames);
    }
  }
  
  /**
   * Does for roads what updateCityPicker does for cities. It filters on roadName and rebuilds
   * roadNames and roadIds from the matching entries.
   */
  public final void updateRoadPicker() {
    EditText roadEditText = (EditText) this.roadDialog
      .findViewById(R.id.road_editText);
    
    NumberPicker numberPicker = (NumberPicker) this.roadDialog
      .findViewById(R.id.numberPicker);
    ArrayList matchedMap = new ArrayList();
    
    String title = roadEditText.getText().toString();
    for (Object item : this.roads) {
      Map roads = (Map) item;
      if ((roadEditText.getText().toString().equals(""))
        || (roads.get("roadName").toString().contains(title))) {
        matchedMap.add(roads);
      }
    }
    
    numberPicker.setDisplayedValues(null);
    if (matchedMap.size() == 0) {
      this.roadNames = new String[matchedMap.size()];
      
      numberPicker.setMaxValue(0);
      numberPicker.setDisplayedValues(this.emptyDisplayValues);
      numberPicker.setValue(0);
    } else {
      this.roadNames = new String[matchedMap.size()];
      this.roadIds = new String[matchedMap.size()];
      for (int i = 0; i < matchedMap.size(); i++) {
        this.roadNames[i] = ((Map) matchedMap.get(i)).get("roadName")
          .toString();
        this.roadIds[i] = ((Map) matchedMap.get(i)).get("roadId")
          .toString();
        if (this.roadNames[i].length() == 0) {
          this.roadNames[i] = this.emptyDisplayValues[0];
          this.roadIds[i] = this.emptyIdValues[0];
        }
      }
      numberPicker.setMaxValue(this.roadNames.length - 1);
      numberPicker.setMinValue(0);
      numberPicker.setDisplayedValues(this.roadNames);
    }
  }
  
  /**
   * Does for towns what updateCityPicker does for cities. All three picker dialogs use the same
   * layout, so the filter field has the road_editText id here as well.
   */
  public final void updateTownPicker() {
    EditText roadEditText = (EditText) this.townDialog
      .findViewById(R.id.road_editText);
    
    NumberPicker numberPicker = (NumberPicker) this.townDialog
      .findViewById(R.id.numberPicker);
    ArrayList matchedMap = new ArrayList();
    
    String title = roadEditText.getText().toString();
    for (Object item : this.towns) {
      Map towns = (Map) item;
      if ((roadEditText.getText().toString().equals(""))
        || (towns.get("townName").toString().contains(title))) {
        matchedMap.add(towns);
      }
    }
    
    numberPicker.setDisplayedValues(null);
    if (matchedMap.size() == 0) {
      this.townNames = new String[matchedMap.size()];
      
      numberPicker.setMaxValue(0);
      numberPicker.setDisplayedValues(this.emptyDisplayValues);
      numberPicker.setValue(0);
    } else {
      this.townNames = new String[matchedMap.size()];
      this.townIds = new String[matchedMap.size()];
      for (int i = 0; i < matchedMap.size(); i++) {
        this.townNames[i] = ((Map) matchedMap.get(i)).get("townName")
          .toString();
        this.townIds[i] = ((Map) matchedMap.get(i)).get("townId")
          .toString();
        if (this.townNames[i].length() == 0) {
          this.townNames[i] = this.emptyDisplayValues[0];
          this.townIds[i] = this.emptyIdValues[0];
        }
      }
      numberPicker.setMaxValue(this.townNames.length - 1);
      numberPicker.setMinValue(0);
      numberPicker.setDisplayedValues(this.townNames);
    }
  }
  
  /**
   * These hold the raw server lists as maps, keyed by cityId/cityName/noTown/defaultTownId,
   * townId/townName and roadId/roadName. Each is replaced whole by its load method.
   */
  public ArrayList cities = new ArrayList();
  public ArrayList towns = new ArrayList();
  public ArrayList roads = new ArrayList();
  
  /**
   * Posts to common/cities with the stored access token. A code of 1 stores the list and makes the
   * city field tappable. Any other code shows the server message. A missing key or a value of the
   * wrong type falls into the catch and shows the generic error. The progress dialog is dismissed
   * after the result in every case.
   */
  public final void loadCities() {
    this.progressDialog.show();
    
    Map postData = new HashMap();
    new RequestTask().execute("POST", "common/cities",
      this.globalVariable.getStringPreference("access_token", this), postData,
      getApplicationContext(), new RequestTaskHandler() {
        @Override
        public void onPostExecute(Map resultData) {
          try {
        	  
            if (((Integer) resultData.get("code")).intValue() == 1) {
              cities = ((ArrayList) resultData.get("data"));
              
              addr1Button.setOnClickListener(ApplyFun1Step1V3Activity.this);
            } else {
            	globalVariable.showSimpleErrorDialog(ApplyFun1Step1V3Activity.this,
                        resultData.get("message").toString());
            }
          } catch (Exception e) {
            globalVariable.showSimpleErrorDialog(ApplyFun1Step1V3Activity.this, getResources()
                    .getString(R.string.system_alert_dialog_error_title));
          }
          progressDialog.dismiss();
        }
        
        @Override
        public void loginTimeOut(Map resultData) {
          progressDialog.dismiss();
        }
      });
  }
  
  /**
   * Loads the roads of one town. On success the road field becomes tappable. Until the reply
   * arrives, the previous list stays in roads, but a city or town change has already detached the
   * road button.
   */
  public final void loadRoads(String townId) {
    this.progressDialog.show();
    
    Map postData = new HashMap();
    new RequestTask().execute("POST", "common/roads/" + townId,
        this.globalVariable.getStringPreference("access_token", this), postData,
      getApplicationContext(), new RequestTaskHandler() {
        @Override
        public void onPostExecute(Map resultData) {
          try {
            if (((Integer) resultData.get("code")).intValue() == 1) {
              roads = ((ArrayList) resultData.get("data"));
              
              addr3Button.setOnClickListener(ApplyFun1Step1V3Activity.this);
            } else {
            	globalVariable.showSimpleErrorDialog(ApplyFun1Step1V3Activity.this,
                        resultData.get("message").toString());
            }
          } catch (Exception e) {
            globalVariable.showSimpleErrorDialog(ApplyFun1Step1V3Activity.this, getResources()
                    .getString(R.string.system_alert_dialog_error_title));
          }
          
          progressDialog.dismiss();
        }
        
        @Override
        public void loginTimeOut(Map resultData) {
          progressDialog.dismiss();
        }
      });
  }
  
  /**
   * Loads the towns of one city. On success the town field becomes tappable, with the same error
   * handling and progress handling as loadCities.
   */
  public final void loadTowns(String cityId) {
    this.progressDialog.show();
    
    Map postData = new HashMap();
    new RequestTask().execute("POST", "common/towns/" + cityId,
        this.globalVariable.getStringPreference("access_token", this), postData,
      getApplicationContext(), new RequestTaskHandler() {
    	  
        @Override
        public void onPostExecute(Map resultData) {
          try {
            if (((Integer) resultData.get("code")).intValue() == 1) {
              towns = ((ArrayList) resultData.get("data"));
              
              addr2Button.setOnClickListener(ApplyFun1Step1V3Activity.this);
            } else {
            	 globalVariable.showSimpleErrorDialog(ApplyFun1Step1V3Activity.this,
                         resultData.get("message").toString());
            }
          } catch (Exception e) {
            globalVariable.showSimpleErrorDialog(ApplyFun1Step1V3Activity.this, getResources()
                    .getString(R.string.system_alert_dialog_error_title));
          }
          
          progressDialog.dismiss();
        }
        
        @Override
        public void loginTimeOut(Map resultData) {
          progressDialog.dismiss();
        }
      });
  }
  
  /**
   * The new-address section starts hidden and is shown only by the second radio button. The three
   * picker buttons get no listener here. Each one gets its listener when its list loads.
   */
  public final void initAddressViews() {
    this.addrZone = ((LinearLayout) findViewById(R.id.addr_zone));
    this.addrZone.setVisibility(View.GONE);
    
    this.addr1Button = ((LinearLayout) findViewById(R.id.addr1_btn));
    
    this.addr2Button = ((LinearLayout) findViewById(R.id.addr2_btn));
    
    this.addr3Button = ((LinearLayout) findViewById(R.id.addr3_btn));
    
    this.addr4EditText = ((EditText) findViewById(R.id.addr4_editText));
    
    this.addr1TextView = ((TextView) findViewById(R.id.addr1_textView));
    this.addr2TextView = ((TextView) findViewById(R.id.addr2_textView));
    this.addr3TextView = ((TextView) findViewById(R.id.addr3_textView));
    
    this.addrRadioGroup = ((RadioGroup) findViewById(R.id.rgType));
    
    View addr1RadioButton = findViewById(R.id.rb_addr1);
    View addr2RadioButton = findViewById(R.id.rb_addr2);
    View[] addrRadioButton = { addr1RadioButton,
      addr2RadioButton };
    
    for (View btn : addrRadioButton)
      btn.setOnClickListener(this);
  }
  
  /**
   * Opens a picker over the bank-account options, starting at the last confirmed index. Only OK
   * stores the new index and label, so closing the dialog in any other way keeps the previous
   * choice.
   */
  public void showAccountTypeDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.layout_trans_dialog);
    
    TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
    TextView title = (TextView) dialog.findViewById(R.id.title);
    title.setText("選擇種類");
    final NumberPicker numberPicker = (NumberPicker) dialog
      .findViewById(R.id.numberPicker);
    
    numberPicker.setMaxValue(this.accountTypes.length - 1);
    numberPicker.setMinValue(0);
    numberPicker.setValue(this.accountIndex);
    numberPicker.setDisplayedValues(this.accountTypes);
    numberPicker.setWrapSelectorWheel(true);
    numberPicker.setDescendantFocusability(393216);
    
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        accountIndex = numberPicker.getValue();
        dialog.dismiss();
        
        accountTextView.setText(getAccountTypes
          (ApplyFun1Step1V3Activity.this)[accountIndex]);
      }
    });
    dialog.show();
  }
  
  /**
   * Rebuilds the city arrays from the full list, which discards any earlier filter, and opens the
   * picker on the city whose id was picked last. If no city matches, cityIndex keeps its previous
   * value. The dialog cannot be cancelled, so OK is the only way to close it.
   */
  public void showCityDialog()
  {
    if (this.cities.size() == 0) {
      this.globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
      return;
    }
    this.cityNames = new String[this.cities.size()];
    this.cityIds = new String[this.cities.size()];
    
    for (int i = 0; i < this.cities.size(); i++) {
      this.cityNames[i] = ((Map) this.cities.get(i)).get("cityName")
        .toString();
      this.cityIds[i] = ((Map) this.cities.get(i)).get("cityId")
        .toString();
      if (this.cityIds[i].equals(this.pickedCityId)) {
        this.cityIndex = i;
      }
    }
    
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.layout_road_dialog);
    dialog.setCancelable(false);
    
    TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
    TextView title = (TextView) dialog.findViewById(R.id.title);
    title.setText("選擇縣市");
    
    EditText roadEditText = (EditText) dialog
      .findViewById(R.id.road_editText);
    // This activity is the watcher. afterTextChanged finds this field through cityDialog, which is
    // set after show.
    roadEditText.addTextChangedListener(this);
    TextInputLayout hint = (TextInputLayout) dialog
      .findViewById(R.id.til_road);
    hint.setHint("輸入縣市");

    final NumberPicker numberPicker = (NumberPicker) dialog
      .findViewById(R.id.numberPicker);
    
    numberPicker.setMaxValue(this.cityNames.length - 1);
    numberPicker.setMinValue(0);
    numberPicker.setValue(this.cityIndex);
    numberPicker.setDisplayedValues(this.cityNames);
    numberPicker.setWrapSelectorWheel(true);
    numberPicker.setDescendantFocusability(393216);
    
    // cityDialog is cleared first so that later text events are no longer sent to this dialog. The
    // value is read against the arrays as last built, which may be filtered, so the index and the
    // id come from the same list.
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
    
        dialog.dismiss();
        cityDialog = null;
        
        if (getCityNames(ApplyFun1Step1V3Activity.this).length != 0) {
          cityIndex = numberPicker.getValue();
          String cityId = getCityIds
            (ApplyFun1Step1V3Activity.this)[cityIndex];
          pickedCityId = cityId;
          String cityName = getCityNames
            (ApplyFun1Step1V3Activity.this)[cityIndex];
          
          Map cityMap = null;
          // The full city entry is found by matching both its id and its name. Its noTown flag and
          // defaultTownId decide the next step.
          for (Object item : cities) {
            Map city = (Map) item;
            if ((cityId.equals(city.get("cityId").toString())) &&
              (cityName.equals(city.get("cityName").toString()))) {
              noTown = ((Boolean) city.get("noTown")).booleanValue();
              cityMap = city;
            }
          }
          // Choosing a different city clears the town and road and detaches their buttons. This
          // stops the old lists from being picked until the new request succeeds.
          if (!cityName.equals(
                  addr1TextView.getText().toString())) {
            addr2TextView.setText("");
            addr3TextView.setText("");
            
            addr2Button.setOnClickListener(null);
            addr3Button.setOnClickListener(null);
          }
          addr1TextView.setText(cityName);
          // For a noTown city the town step is skipped: the city's default town is stored and its
          // roads are loaded straight away. Other cities load their towns.
          if (noTown) {
            setSelectedTownId
                    (ApplyFun1Step1V3Activity.this, cityMap
                            .get("defaultTownId").toString());
            loadRoadsOf(ApplyFun1Step1V3Activity.this,
                    getSelectedTownId(ApplyFun1Step1V3Activity.this));
          } else {
            loadTownsOf(ApplyFun1Step1V3Activity.this, cityId);
          }
        }
      }
    });
    dialog.show();
    // Stored so that afterTextChanged can find this dialog's filter field. The OK handler clears
    // it again.
    this.cityDialog = dialog;
    this.cityDialog.show();
  }
  
  /**
   * Tells the user that the applicant must be the member. The update button opens the member edit
   * screen, and onResume reloads memberData when the user comes back. The cancel button puts an
   * inline error on the field that failed the member check.
   */
  public void showMemberUpdateDialog(final Context context, final TextInputLayout inputLayout) {
    final GlobalVariable globalVariable = (GlobalVariable) context
            .getApplicationContext();
    
    final Dialog dialog1 = new Dialog(context,
            R.style.selectorDialog_v3);
    dialog1.requestWindowFeature(1);
    dialog1.setCancelable(false);
    dialog1.setContentView(R.layout.layout_cust_modify_dialog_v3);
    
    final Window window = dialog1.getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.gravity = 17;
    window.setAttributes(layoutParams);
    
    // The dialog is as wide as the display minus 40dp. For example, a 1080px display at density 3
    // gives 1080 − 120 = 960px.
    window.setLayout(GlobalVariable.getDisplayWidth(context) -
            globalVariable.dpToPx(context, 40.0F), -2);
    
    TextView title1TextView = (TextView) dialog1.findViewById(R.id.title1_textView);
    
    TextView title3TextView = (TextView) dialog1.findViewById(R.id.title3_textView);
    
    TextView title2TextView = (TextView) dialog1.findViewById(R.id.title2_textView);
    
    title2TextView.setVisibility(View.GONE);
    
    TextView sendBtnTextView = (TextView) dialog1.findViewById(R.id.send_btn_textView);
    final LinearLayout cancelButton = (LinearLayout) dialog1.findViewById(R.id.cancel_button);
    
    title1TextView.setText("會員資料需更新");
    sendBtnTextView.setText("更新會員資料");
    FrameLayout sendButton = (FrameLayout) dialog1.findViewById(R.id.send_btn);
    
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append("新用電戶名申請人須為會員本人(自然人)，請確認並更新會員資料，即可繼續申辦流程。");
    
    int goldenrodColor = context.getResources()
            .getColor(R.color.default_green);
    
    // The colour covers the fixed offsets 24 to 30 of the literal above, which is "更新會員資料".
    // Rewording the sentence moves the coloured range.
    builder.setSpan(new ForegroundColorSpan(goldenrodColor), 24, 30, 0x21);
    title3TextView.setText(new SpannableString(builder));
    title3TextView.setMovementMethod(LinkMovementMethod.getInstance());
    
    sendButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        dialog1.dismiss();
        
        Intent intent = new Intent(context,
                MemberEditAccountV3Activity.class);
        ((Activity) context).startActivity(intent);
        // The error on the mismatched field is cleared on the way to the member edit screen, so it
        // does not remain after the data is updated.
        inputLayout.setError(null);
      }
    });
    dialog1.show();
    
    dialog1.getWindow().getDecorView()
            .setImportantForAccessibility(2);
    
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        dialog1.dismiss();
        globalVariable.showInputError(
                inputLayout,
                "新用電戶名須為會員本人(自然人)，請至會員專區更新資料"
        );
      }
    });
    dialog1.show();
  }
  
  /**
   * Lets the user choose one of the three phone labels. The chosen label is written into
   * phoneTypeEditText, which is the text that addPhoneField and submitForm match.
   */
  public void showPhoneTypeDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.layout_trans_dialog_v3);
    
    TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
    
    TextView title = (TextView) dialog.findViewById(R.id.title);
    title.setText("選擇種類");

    final NumberPicker numberPicker = (NumberPicker) dialog
      .findViewById(R.id.numberPicker);
    
    numberPicker.setMaxValue(this.phoneTypes.length - 1);
    numberPicker.setMinValue(0);
    numberPicker.setValue(this.phoneTypeIndex);
    numberPicker.setDisplayedValues(this.phoneTypes);
    numberPicker.setWrapSelectorWheel(true);
    numberPicker.setDescendantFocusability(393216);
    
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        phoneTypeIndex = numberPicker.getValue();
        dialog.dismiss();
        
        phoneTypeEditText.setText(getPhoneTypes
          (ApplyFun1Step1V3Activity.this)[phoneTypeIndex]);
      }
    });
    dialog.show();
  }
  
  /**
   * Rebuilds the road arrays from the full list and reopens the picker at the last confirmed
   * roadIndex. Empty names become the blank placeholder, as they do when filtering.
   */
  public void showRoadDialog()
  {
    if (this.roads.size() == 0) {
      this.globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
      return;
    }
    this.roadNames = new String[this.roads.size()];
    this.roadIds = new String[this.roads.size()];
    
    for (int i = 0; i < this.roads.size(); i++) {
      this.roadNames[i] = ((Map) this.roads.get(i)).get("roadName")
        .toString();
      this.roadIds[i] = ((Map) this.roads.get(i)).get("roadId")
        .toString();
      if (this.roadNames[i].length() == 0) {
        this.roadNames[i] = this.emptyDisplayValues[0];
        this.roadIds[i] = this.emptyIdValues[0];
      }
    }
    
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.layout_road_dialog);
    dialog.setCancelable(false);
    
    TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
    TextView title = (TextView) dialog.findViewById(R.id.title);
    title.setText("選擇路名");
    
    EditText roadEditText = (EditText) dialog
      .findViewById(R.id.road_editText);
    roadEditText.addTextChangedListener(this);
    
    final NumberPicker numberPicker = (NumberPicker) dialog
      .findViewById(R.id.numberPicker);
    numberPicker.setDisplayedValues(this.roadNames);
    numberPicker.setMaxValue(this.roadNames.length - 1);
    numberPicker.setMinValue(0);
    numberPicker.setValue(this.roadIndex);
    numberPicker.setWrapSelectorWheel(true);
    numberPicker.setOnValueChangedListener(this);
    numberPicker.setDescendantFocusability(393216);
    
    // The name and id are read at the same index of the current arrays, which may be filtered, so
    // addr3 and pickedRoadId always describe the same road.
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
        roadDialog = null;
        
        if (getRoadNames(ApplyFun1Step1V3Activity.this).length != 0) {
          roadIndex = numberPicker.getValue();
          addr3TextView.setText(getRoadNames
            (ApplyFun1Step1V3Activity.this)[roadIndex]);
          pickedRoadId = roadIds[roadIndex];
        }
      }
    });
    this.roadDialog = dialog;
    this.roadDialog.show();
  }
  
  /**
   * Builds the town picker from the full town list. Unlike the road and city paths, empty town
   * names are kept as they are here.
   */
  public void showTownDialog()
  {
    if (this.towns.size() == 0) {
      this.globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
      return;
    }
    this.townNames = new String[this.towns.size()];
    this.townIds = new String[this.towns.size()];
    
    for (int i = 0; i < this.towns.size(); i++) {
      this.townNames[i] = ((Map) this.towns.get(i)).get("townName")
        .toString();
      this.townIds[i] = ((Map) this.towns.get(i)).get("townId")
        .toString();
    }
    
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.layout_road_dialog);
    dialog.setCancelable(false);
    
    TextView okBtn = (TextView) dialog.findViewById(R.id.ok_btn);
    TextView title = (TextView) dialog.findViewById(R.id.title);
    title.setText("選擇鄉鎮市區");

    EditText roadEditText = (EditText) dialog
      .findViewById(R.id.road_editText);
    roadEditText.addTextChangedListener(this);
    TextInputLayout hint = (TextInputLayout) dialog
      .findViewById(R.id.til_road);
    hint.setHint("輸入鄉鎮市區");
    
    final NumberPicker numberPicker = (NumberPicker) dialog
      .findViewById(R.id.numberPicker);
    
    numberPicker.setMaxValue(this.townNames.length - 1);
    numberPicker.setMinValue(0);
    numberPicker.setValue(this.townIndex);
    numberPicker.setDisplayedValues(this.townNames);
    numberPicker.setWrapSelectorWheel(true);
    numberPicker.setDescendantFocusability(393216);
    
    okBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
          townDialog = null;
          
          // The town id is read before the roads are requested, so pickedTownId matches the town
          // whose roads load next.
          if (getTownNames(ApplyFun1Step1V3Activity.this).length != 0) {
            townIndex = numberPicker.getValue();
            pickedTownId = getTownIds(ApplyFun1Step1V3Activity.this)[townIndex];
            // 根據鄉鎮ID，查詢路(road)
            loadRoadsOf(ApplyFun1Step1V3Activity.this, getTownIds
                    (ApplyFun1Step1V3Activity.this)[townIndex]);
            
            // A different town clears the road and detaches its button until the new road list
            // arrives. Picking the same town again keeps the current road.
            if (getTownNames
                    (ApplyFun1Step1V3Activity.this)[townIndex]
              .equals(
                addr2TextView.getText().toString()) == false) {
              addr3TextView.setText("");
              
              addr3Button.setOnClickListener(null);
            }
            addr2TextView.setText(getTownNames
              (ApplyFun1Step1V3Activity.this)[townIndex]);
          }
        }
    });
    dialog.show();
    this.townDialog = dialog;
    this.townDialog.show();
  }
  
  /**
   * Hands the request to the confirm step. The map travels both in the intent bundle and in
   * ExtendedDataHolder under changeCustomerName. titleN is paired with valueN for the confirm
   * rows, and resultTitleN with resultkeyN for the result screen.
   */
  public void goToConfirmPage(HashMap postData) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("params", postData);
    ExtendedDataHolder.getInstance(this).putExtra("changeCustomerName", postData);
    bundle.putString("apiName", "applyCase/changeCustomerName");
    bundle.putString("title1", "申請項目");
    bundle.putString("title2", "電號");
    bundle.putString("title3", "用電戶名");
    bundle.putString("title4", "用電地址");
    bundle.putString("title5", "身分證字號");
    bundle.putString("title6", "新用電戶名");
    bundle.putString("title7", "電費帳單\n郵寄地址");
    bundle.putString("title8", "行動電話");
    bundle.putString("title9", "用電用途");
    bundle.putString("title10", "用戶聲明");
    
    bundle.putString("value1", "用電戶名變更");
    // The account number is reformatted for display here, while postData keeps the raw value.
    bundle.putString("value2", InputValidator.formatBarcode((String) postData.get("customNo")));
    bundle.putString("value3", (String) postData.get("customName"));
    bundle.putString("value4", (String) postData.get("customAddr"));
    bundle.putString("value5", (String) postData.get("idNumber"));
    bundle.putString("value6", (String) postData.get("newCustomName"));
    // When addressType is "1" the bill goes to the account address. When it is "2" the four parts
    // of the new address are joined. When addressType is "0" those keys were never set, so the
    // row is left empty.
    bundle.putString("value7", "1".equals(this.addressType) ? (String) postData.get("customAddr") :
            "2".equals(this.addressType) ?
            (String) postData.get("newBillCity") + (String) postData.get("newBillCounty") +
                    (String) postData.get("newBillRoad") +
                    (String) postData.get("newBillNumber") : "");
    
    bundle.putString("value8", (String) postData.get("applyPhone"));
    bundle.putString("value9", (String) postData.get("useTo"));
    
    // The tenth row appears only for bank-paying accounts and shows the chosen option's label.
    // confirmCount is therefore 10 with "Y" and 9 with "N", and it tells the next step how many
    // rows to read.
    String value10 = "";
    if (postData.get("payByBank").equals("Y")) {
      value10 = value10 + this.accountTypes[this.accountIndex];
    }
    if (value10.equals("")) {
      bundle.putInt("confirmCount", 9);
    } else {
      bundle.putString("value10", value10);
      bundle.putInt("confirmCount", 10);
    }
    bundle.putString("resultTitle1", "受理號碼");
    bundle.putString("resultTitle2", "申請項目");
    bundle.putString("resultTitle3", "申請日期");
    bundle.putString("resultTitle4", "電號");
    bundle.putString("resultTitle5", "用電戶名");
    bundle.putString("resultTitle6", "用電地址");
    bundle.putString("resultTitle7", "變更後用\n電戶名");
    bundle.putString("resultTitle8", "帳單地址");
    
    // Each resultkeyN names the field in the server result that is shown under resultTitleN. There
    // are eight pairs, matching resultCount.
    bundle.putString("resultkey1", "applNo");
    bundle.putString("resultkey2", "applyItemName");
    bundle.putString("resultkey3", "applyDate");
    bundle.putString("resultkey4", "customNo");
    bundle.putString("resultkey5", "customName");
    bundle.putString("resultkey6", "customAddr");
    bundle.putString("resultkey7", "newCustomName");
    bundle.putString("resultkey8", "billAddrText");
    bundle.putInt("resultCount", 8);
    
    Intent intent = new Intent(this,
            ApplyFun1Step2V3Activity.class);
    intent.putExtras(bundle);
    
    startActivity(intent);
  }
  
  /**
   * Opens the in-app web page for a link, passing the screen's main title, the link title and the
   * URL as extras.
   */
  public void openLinkPage(String title, String url) {
    Bundle bundle = new Bundle();
    bundle.putString("mainTitle", getResources().getString(
        R.string.icon_apply_title1));
    bundle.putString("title", title);
    bundle.putString("url", url);
    
    Intent intent = new Intent(this,
            ApplyLinkWebV3Activity.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }
  
  /**
   * The single watcher shared by every picker's filter field. Stored dialogs are checked in the
   * order road, town, city, and only the first non-null one is examined. The hash-code comparison
   * makes sure the edited text belongs to that dialog's field before the matching picker is
   * filtered.
   */
  @Override
  public void afterTextChanged(Editable s)
  {
    if (this.roadDialog != null) {
      EditText roadEditText = (EditText) this.roadDialog.findViewById(R.id.road_editText);
      
      if (s.hashCode() == roadEditText.getText().hashCode()) {
        // 當輸入字串時，將路名items，依據字串過濾集合
        updateRoadPicker();
        return;
      }
    } else if (this.townDialog != null) {
      EditText townEditText = (EditText) this.townDialog.findViewById(R.id.road_editText);
      
      if (s.hashCode() == townEditText.getText().hashCode()) {
        // 當輸入字串時，將鄉鎮市區items，依據字串過濾集合
        updateTownPicker();
        return;
      }
    } else if (this.cityDialog != null) {
      EditText cityEditText = (EditText) this.cityDialog.findViewById(R.id.road_editText);
      
      if (s.hashCode() == cityEditText.getText().hashCode())
      {
        // 當輸入字串時，將縣市items，依據字串過濾集合
        updateCityPicker();
      }
    }
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
  
  /**
   * Sends every registered click to its handler by view id. The picker buttons reach this method
   * only after their lists have loaded.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.back_btn:
        finish();
        break;
      case R.id.rb_addr1:
        this.addrZone.setVisibility(View.GONE);
        break;
      case R.id.rb_addr2:
        this.addrZone.setVisibility(View.VISIBLE);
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
      case R.id.account_btn:
        showAccountTypeDialog();
        break;

      case R.id.phone_type_btn:
        showPhoneTypeDialog();
        break;
      case R.id.phone_add_btn:
        addPhoneField();
        break;
      case R.id.close_btn:
        findViewById(R.id.back_btn).performClick();
        break;
      case R.id.rb_bankType1:
        this.accountButton.setVisibility(View.VISIBLE);
        break;
      case R.id.rb_bankType2:
        this.accountButton.setVisibility(View.GONE);
        break;
      case R.id.phone_type_editText:
      // Both ids open the inherited application note with the same code and title.
      case R.id.scan_btn:
        openApplyNote("J1", "變更用電戶名");
        break;
      case R.id.send_btn:
        // Nothing is sent from here. submitForm only moves on to the confirm step when every check
        // passes.
        submitForm();
        break;
    }
  }

  /**
   * extras must be read before initViews, because initViews reads the account fields and bankNo
   * from it. The link fields are replaced after the spans exist, which works because each span
   * reads its field only when tapped.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_apply_fun1_step1_v3);
    
    this.extras = getIntent().getExtras();
    
    initViews();
    
    this.globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-變更用電戶名-申請頁");
    
    this.pdfUrl = ("" + this.globalVariable
      .getWebLink(this, "120"));
    this.guideUrl = ("" + this.globalVariable
      .getWebLink(this, "121"));
    this.termsUrl = ("" + this.globalVariable.getWebLink(
            this, "122"));
  }
  
  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
  }
  
  /**
   * Reloads memberData every time the screen returns, so that changes made in the member edit
   * screen are seen by the username and ID checks in submitForm.
   */
  @Override
  public void onResume() {
    super.onResume();
    
    this.globalVariable.finishableActivitiesV.add(this);
    this.memberData = ((Map) ExtendedDataHolder.getInstance(this).getExtra(
        "memberData", this));
  }
  
  /**
   * Hides the keyboard when the root layout is touched. Returning false lets the touch continue to
   * normal handling.
   */
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    
    if (view.getId() == R.id.root_layout)
      this.globalVariable.hideKeyboard(view);
    return false;
  }
  
  public static String getTag() {
    return TAG;
  }
  
  /**
   * These static accessors and setters give the anonymous listener classes access to the
   * activity's fields and methods.
   */
  public static String[] getAccountTypes(ApplyFun1Step1V3Activity activity) {
    return activity.accountTypes;
  }
  
  public static String[] getCityIds(ApplyFun1Step1V3Activity activity) {
    return activity.cityIds;
  }
  
  public static String[] getCityNames(ApplyFun1Step1V3Activity activity) {
    return activity.cityNames;
  }
  
  /**
   * Returns the default town id stored for a noTown city. The city OK handler reads it to request
   * that town's roads.
   */
  public static String getSelectedTownId(ApplyFun1Step1V3Activity activity) {
    return activity.selectedTownId;
  }
  
  public static String[] getPhoneTypes(ApplyFun1Step1V3Activity activity) {
    return activity.phoneTypes;
  }
  
  public static String[] getRoadNames(ApplyFun1Step1V3Activity activity) {
    return activity.roadNames;
  }
  
  public static String[] getTownIds(ApplyFun1Step1V3Activity activity) {
    return activity.townIds;
  }
  
  public static String[] getTownNames(ApplyFun1Step1V3Activity activity) {
    return activity.townNames;
  }
  
  public static void setCityDialog(ApplyFun1Step1V3Activity activity, Dialog dialog) {
    activity.cityDialog = dialog;
  }
  
  public static void setSelectedTownId(ApplyFun1Step1V3Activity activity, String id) {
    activity.selectedTownId = id;
  }
  
  public static void setRoadDialog(ApplyFun1Step1V3Activity activity, Dialog dialog) {
    activity.roadDialog = dialog;
  }
  
  public static void setTownDialog(ApplyFun1Step1V3Activity activity, Dialog dialog) {
    activity.townDialog = dialog;
  }
  
  /**
   * Wrapper that lets the city and town OK handlers start a road request for the given town.
   */
  public static void loadRoadsOf(ApplyFun1Step1V3Activity activity, String townId) {
    activity.loadRoads(townId);
  }
  
  /**
   * Wrapper that lets the city OK handler start a town request for the given city.
   */
  public static void loadTownsOf(ApplyFun1Step1V3Activity activity, String cityId) {
    activity.loadTowns(cityId);
  }
}
