/*
 * Collects a request to change the account holder name on an existing customer number passed in
 * the launching intent, together with the new holder's ID number, contact phones, email, usage, an
 * optional new billing address and a bank-payment choice, then validates it and hands the fields
 * to ApplyFun1Step2Activity for confirmation. The address lists come from three chained POST
 * requests: getCities fills cityList and enables addr1_btn, a city pick calls getTowns (or
 * getRoads with the city's default town when noTown is set), and a town pick calls getRoads. Each
 * list is shown in a non-cancelable NumberPicker dialog whose search box reports to
 * afterTextChanged, which refilters the list of the first open dialog it finds. The key/code
 * arrays and chosen indexes are shared fields that changeCustomerName and toNextFragment read
 * later, so an index must always point into the arrays the picker last displayed.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.IDChangeInputTransformationMethod;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 變更用電戶名申請頁
 */
public class ApplyFun1Step1Activity extends BasicActivity implements View.OnClickListener
        , View.OnTouchListener, NumberPicker.OnValueChangeListener, TextWatcher {
    private static final String TAG = ApplyFun1Step1Activity.class.getSimpleName();
    public final static int ZERO_VALUE = 0x00;

    /**
     * Created once in declare and reused by every request; each request's result and login-timeout
     * callbacks dismiss it.
     */
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;

    public TextView title_textView;
    public TextView bankNote_textView;
    public TextView customNo_textView;
    public TextView custAddr_textView;
    public TextView custName_textView;
    public TextView nickname_textView;

    /**
     * Holds one inflated row per added phone type. When it has any children, changeCustomerName
     * reads phone numbers from these rows and ignores the unsaved phone fields.
     */
    public LinearLayout form1;

    public Button phone_type_btn;

    public EditText phone_type_editText;
    public EditText phone_value_editText1;
    public EditText phone_value_editText2;
    public EditText phone_value_editText3;
    public EditText mobile_phone_editText;
    public EditText new_name_editText;
    public EditText id_editText;
    public EditText email_editText;
    public EditText reason_editText;
    public EditText addr4_editText;
    public TextInputLayout til_phone_value1;
    public TextInputLayout til_phone_value2;
    public TextInputLayout til_phone_value3;
    public TextInputLayout til_new_name;
    public TextInputLayout til_id;
    public TextInputLayout til_mobile_phone;
    public TextInputLayout til_addr4;
    public TextInputLayout til_email;
    public TextInputLayout til_reason;

    public ImageView back_btn;
    public ImageView scan_btn;

    public FrameLayout send_btn;

    public Bundle bundle;

    public LinearLayout root_layout;

    public LinearLayout addr_zone;
    public LinearLayout addr1_btn;
    public LinearLayout addr2_btn;
    public LinearLayout addr3_btn;
    public LinearLayout account_btn;

    public TextView addr1_textView;
    public TextView addr2_textView;
    public TextView addr3_textView;
    public TextView account_textView;

    /**
     * Row indexes into the current key/code arrays of each picker. They persist across dialog
     * openings, so each picker reopens on the last chosen row; showCityDialog also resets
     * choosedCity from the city text already shown.
     */
    public int choosedCity  = 0x00;
    public int choosedTown = 0x00;
    public int choosedRoad = 0x00;
    public int choosedAcct = 0x00;
    public int choosedPhoneType = 0x00;

    /**
     * Labels offered by the phone type picker. doAddPhoneView and changeCustomerName compare field
     * and row text against these exact strings to choose applyTel, contactTelDay or
     * contactTelNight, so editing a label means editing those comparisons too.
     */
    private String[] phoneKey = {"用電地址電話", "日間電話", "夜間電話"};
    /**
     * acctKey and acctCode are parallel two-element arrays filled in declare; choosedAcct selects
     * both the label shown and the code sent as payByBankItem.
     */
    private String[] acctKey;
    private String[] acctCode;
    /**
     * Display names and ids for the address pickers, rebuilt from the lists each time a dialog
     * opens and again on each search; index i of a key array and of its code array describe the
     * same entry.
     */
    private String[] cityKey;
    private String[] townKey;
    private String[] roadKey;
    private String[] townCode;
    private String[] roadCode;
    private String[] cityCode;

    /**
     * Non-null only while the matching picker dialog is open. afterTextChanged uses them to decide
     * which dialog's search box changed, and each OK handler nulls its field on dismissal; the
     * dialogs are non-cancelable, so OK is the only way they close.
     */
    private Dialog cityDialog;
    private Dialog townDialog;
    private Dialog roadDialog;

    public RadioGroup rgType;

    /**
     * Y when the launching extras carry a non-blank bankNo, N otherwise; sent as payByBank and
     * decides whether an account code is sent and shown on the confirm page.
     */
    public String bankType;
    /**
     * 1, 2 or 0 from the checked radio button, computed at the start of changeCustomerName and
     * read again by toNextFragment to build the confirm page address.
     */
    public String addressType;

    /**
     * Copied from the chosen city's noTown entry. When true the town step is skipped, roads load
     * from defaultTownId, the town field may stay empty on submit and defaultTownId is sent as the
     * county id.
     */
    public boolean noTown = false;
    private String defaultTownId = "";
    private String choosedTownId = "";
    private String choosedRoadId = "";

    /**
     * Each list is replaced wholesale by a successful request; entries are maps read through their
     * name and id keys.
     */
    public ArrayList<Map<String, Object>> cityList = new ArrayList();
    public ArrayList<Map<String, Object>> townList = new ArrayList();
    public ArrayList<Map<String, Object>> roadList = new ArrayList();

    /**
     * One-row placeholder shown when a search matches nothing and substituted for entries whose
     * name is empty, paired with defaultRoadCode at the same index.
     */
    private String[] defaultRoadKey = {" "};
    private String[] defaultRoadCode = {"0000"};

    /**
     * Initial link targets for the note text. onCreate overwrites each with getWebLink's result
     * after declare has built the spans; this still takes effect because the click handlers read
     * these fields at click time, not when the spans are built.
     */
    public String webUrl_120 = "https://www.utility.example/tc/page.aspx?mid=1450";
    public String webUrl_121 = "http://www.utility.example/tc/page.aspx?mid=238";
    public String webUrl_122 = "https://www.utility.example/tc/page.aspx?mid=160";

    /**
     * Only the second note link looks at this: 0 opens it in ApplyLinkWebActivity, anything else
     * opens it with an ACTION_VIEW intent. The other links open with ACTION_VIEW either way.
     */
    public int openType = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //hide title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);//hide information bar
        setContentView(R.layout.activity_apply_fun1_step1);

        // declare reads customNo, customName, customAddr and bankNo from these extras, so they
        // must be present; bankNo in particular is trimmed without a null check.
        bundle = getIntent().getExtras();
        Objects.toString(bundle);

        // Must run before the event log call below, since globalVariable is first assigned inside
        // declare.
        declare();

        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-變更用電戶名-申請頁");

        webUrl_120 = "" + globalVariable.getWebLink(this, "120");
        webUrl_121 = "" + globalVariable.getWebLink(this, "121");
        webUrl_122 = "" + globalVariable.getWebLink(this, "122");
    }

    @Override
    public void onResume() {
        super.onResume();
        // add runs on every resume, not only the first, so the screen is offered to the shared
        // list each time it comes back to the foreground.
        globalVariable.finishableActivitiesV.add(this);
    }

    /**
     * Binds views and listeners, fills the customer summary from the extras, prefills contact
     * fields for an active member, builds the bank-payment section and starts the city request.
     * The call order inside matters: initAddrView must bind addr1_btn before getCities, whose
     * callback sets a listener on it.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        // The same dialog object is handed to every request helper and dismissed in their
        // callbacks.
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        title_textView = (TextView) findViewById(R.id.title_textView);
        String title = getResources().getString(R.string.icon_apply_title1);
        title_textView.setText(title);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        form1 = (LinearLayout) findViewById(R.id.form1);
        phone_type_btn = (Button) findViewById(R.id.phone_type_btn);
        phone_type_btn.setOnClickListener(this);

        LinearLayout phone_add_btn = (LinearLayout) findViewById(R.id.phone_add_btn);
        phone_add_btn.setOnClickListener(this);

        phone_type_editText = (EditText) findViewById(R.id.phone_type_editText);
        phone_value_editText1 = (EditText) findViewById(R.id.phone_value_editText1);
        phone_value_editText2 = (EditText) findViewById(R.id.phone_value_editText2);
        phone_value_editText3 = (EditText) findViewById(R.id.phone_value_editText3);

        til_phone_value1 = (TextInputLayout) findViewById(R.id.til_phone_value1);
        til_phone_value2 = (TextInputLayout) findViewById(R.id.til_phone_value2);
        til_new_name = (TextInputLayout) findViewById(R.id.til_new_name);
        til_id = (TextInputLayout) findViewById(R.id.til_id);
        til_mobile_phone = (TextInputLayout) findViewById(R.id.til_mobile_phone);
        til_addr4 = (TextInputLayout) findViewById(R.id.til_addr4);
        til_email = (TextInputLayout) findViewById(R.id.til_email);
        til_reason = (TextInputLayout) findViewById(R.id.til_reason);

        // The clear-text icons let the user empty a field in one tap; the six fields set here are
        // the ones validated in changeCustomerName, apart from the phone parts.
        til_new_name.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_id.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_mobile_phone.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_addr4.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_email.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        til_reason.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);

        mobile_phone_editText = (EditText) findViewById(R.id.mobile_phone_editText);
        new_name_editText = (EditText) findViewById(R.id.new_name_editText);
        id_editText = (EditText) findViewById(R.id.id_editText);
        email_editText = (EditText) findViewById(R.id.email_editText);
        reason_editText = (EditText) findViewById(R.id.reason_editText);

        bankNote_textView = (TextView) findViewById(R.id.bankNote_textView);

        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        nickname_textView = (TextView) findViewById(R.id.nickname_textView);

        // Each mask call reads the text just set on its view, so setText must come before
        // maskMiddleTextView and maskTextViewValue.
        customNo_textView.setText(bundle.getString("customNo"));
        custName_textView.setText(bundle.getString("customName"));
        globalVariable.maskMiddleTextView(custName_textView);
        custAddr_textView.setText(bundle.getString("customAddr"));
        globalVariable.maskTextViewValue(custAddr_textView);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        scan_btn = (ImageView) findViewById(R.id.scan_btn);
        scan_btn.setOnClickListener(this);

        send_btn = (FrameLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);

        // For an active member the mobile number comes from the encrypted preference and the name,
        // ID and email from the cached memberData map; the clear icons are then hidden on these
        // prefilled fields.
        if (globalVariable.isActive) {
            mobile_phone_editText.setText(globalVariable.getEncryptedPreference("mmMyKey", this, true));

            Map map = (Map)ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

            ApplyFormHelper.setTextFromMap(map, "username", new_name_editText);
            ApplyFormHelper.setTextFromMap(map, "idNumber", id_editText);
            ApplyFormHelper.setTextFromMap(map, "email", email_editText);

            til_new_name.setEndIconVisible(false);
            til_id.setEndIconVisible(false);
            til_email.setEndIconVisible(false);
            til_mobile_phone.setEndIconVisible(false);
        }

        setNoteView();
        initAddrView();

        account_btn = (LinearLayout) findViewById(R.id.account_btn);
        account_btn.setOnClickListener(this);

        // A non-blank bankNo must have at least four characters, because the note shows only its
        // last four after a row of asterisks; for a bankNo of 1234567890 the note ends with the
        // masked prefix and 7890.
        String bankNo = bundle.getString("bankNo");
        bankNo = bankNo.trim();
        if (!"".equals(bankNo)) {
            bankType = "Y";
            String msg = "本用電戶原已申請由代繳帳號扣繳電費";
            msg = msg + "\n代繳帳號 **********";
            msg = msg + bankNo.substring(bankNo.length() - 4, bankNo.length());
            bankNote_textView.setText(msg);
            bankNote_textView.setVisibility(View.VISIBLE);
        } else {
            // Without a bank number the account picker and the note are hidden, and bankType N
            // later makes payByBankItem an empty string.
            bankType = "N";
            account_btn.setVisibility(View.GONE);
            bankNote_textView.setVisibility(View.GONE);
        }

        account_textView = (TextView) findViewById(R.id.account_textView);
        // Index 0 keeps paying from the original account and index 1 cancels it; their codes 0 and
        // 1 are sent, and choosedAcct starts at 0 so the first option is preselected.
        acctKey = new String[2];
        acctCode = new String[2];
        acctKey[0] = "由原代繳帳戶扣繳電費";
        acctKey[1] = "取消原代繳帳戶";
        acctCode[0] = "0";
        acctCode[1] = "1";
        account_textView.setText(acctKey[choosedAcct]);

        // The first address request starts as soon as the form is ready; addr1_btn stays without a
        // click listener until it succeeds.
        getCities();

        // A TransformationMethod only changes how the ID is displayed; changeCustomerName still
        // reads the raw text and upper-cases it when building params.
        id_editText.setTransformationMethod(new IDChangeInputTransformationMethod());
    }

    /**
     * Turns the note string into styled text with one red run and four tappable runs placed at
     * fixed character offsets.
     */
    private void setNoteView() {
        String text = getResources().getString(R.string.apply_fun1_note);

        TextView note_textView = (TextView) findViewById(R.id.note_textView);

        SpannableStringBuilder spannedString = android.support.v4.media.ScreenSnippets.newSpannableBuilder(text);
        ForegroundColorSpan foregroundColorSpanRed = new ForegroundColorSpan(Color.RED);

        // Both arms of the openType choice build the same ACTION_VIEW intent, so this link opens
        // outside the app whatever openType holds.
        ClickableSpan clickableSpanWeb_122 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = webUrl_122;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity((openType == 0)?new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Setting the colour after super keeps the underline that ClickableSpan applies
                // but replaces its default link colour.
                ds.setColor(getResources().getColor(R.color.text_bluegreen));
            }
        };

        // The only link that can open inside the app: with openType 0 it goes through
        // toWebFragment to ApplyLinkWebActivity with its own title, otherwise it opens the same
        // fixed address with ACTION_VIEW.
        ClickableSpan clickableSpanWeb_159 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = "http://www.utility.example/tc/page.aspx?mid=158";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (openType == 0) {
                    toWebFragment("營業規章", "http://www.utility.example/tc/page.aspx?mid=158");
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_bluegreen));
            }
        };

        ClickableSpan clickableSpanWeb_121 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = webUrl_121;
                startActivity((openType == 0)?new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_bluegreen));
            }
        };

        // The address actually opened is webUrl_120, read at click time after the local is
        // reassigned.
        ClickableSpan clickableSpanWeb_120 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = "http://www.utility.example/upload/1450/2019010416343599399.pdf";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                url = webUrl_120;
                startActivity((openType == 0)?new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_bluegreen));
            }
        };

        // Offsets are char indexes into R.string.apply_fun1_note with the end exclusive, so 13 to
        // 16 colours three characters red. Rewording that string shifts every run, and an end
        // beyond the text length makes setSpan throw.
        spannedString.setSpan(foregroundColorSpanRed, 13, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannedString.setSpan(clickableSpanWeb_122, 63, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannedString.setSpan(clickableSpanWeb_159, 73, 77, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannedString.setSpan(clickableSpanWeb_121, 78, 81, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannedString.setSpan(clickableSpanWeb_120, 82, 92, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        note_textView.setText(new SpannableString(spannedString));
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the
        // links would render but never open.
        note_textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Hides the new-address block until the second radio button is tapped; both radio buttons
     * route their clicks to onClick, which toggles addr_zone.
     */
    private void initAddrView() {
        addr_zone = (LinearLayout) findViewById(R.id.addr_zone);
        addr_zone.setVisibility(View.GONE);

        addr1_btn = (LinearLayout) findViewById(R.id.addr1_btn);
        addr2_btn = (LinearLayout) findViewById(R.id.addr2_btn);
        addr3_btn = (LinearLayout) findViewById(R.id.addr3_btn);
        addr4_editText = (EditText) findViewById(R.id.addr4_editText);

        addr1_textView = (TextView) findViewById(R.id.addr1_textView);
        addr2_textView = (TextView) findViewById(R.id.addr2_textView);
        addr3_textView = (TextView) findViewById(R.id.addr3_textView);

        rgType = (RadioGroup) findViewById(R.id.rgType);

        View [] rgTypes = { findViewById(R.id.rb_addr1), findViewById(R.id.rb_addr2), };
        for (View view : rgTypes) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Rebuilds cityKey and cityCode from the full cityList, preselects the row matching the city
     * already shown, and opens the picker whose OK button stores the pick and loads the next
     * level.
     */
    public void showCityDialog() {
        // An empty list means getCities has not succeeded yet; addr1_btn is normally not clickable
        // until then.
        if (cityList.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
            return;
        }

        cityKey = new String[cityList.size()];
        cityCode = new String[cityList.size()];
        for (int i = 0; i < cityList.size(); i++) {
            cityKey[i] = cityList.get(i).get("cityName").toString();
            cityCode[i] = cityList.get(i).get("cityId").toString();
            // If the shown city matches a row, that row becomes choosedCity; if nothing matches,
            // for example on first opening with an empty field, the previous index stays.
            if (ApplyFormHelper.isSameText(addr1_textView, cityKey[i])) {
                choosedCity = i;
            }
        }

        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_road_dialog);
        // Non-cancelable so that OK is the only exit, which guarantees cityDialog is nulled and
        // afterTextChanged stops routing search text to this dialog.
        d.setCancelable(false);

        TextView ok_btn = (TextView) d.findViewById(R.id.ok_btn);

        String title = "選擇縣市";
        TextView title_textView = (TextView) d.findViewById(R.id.title);
        title_textView.setText(title);

        EditText road_editText = (EditText) d.findViewById(R.id.road_editText);
        // The activity itself is the watcher; afterTextChanged finds this box again through
        // cityDialog to filter the picker.
        road_editText.addTextChangedListener(this);

        TextInputLayout til_road = (TextInputLayout) d.findViewById(R.id.til_road);
        til_road.setHint("輸入縣市");

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupPicker(cityKey.length, 1, np, 0);
        np.setValue(choosedCity);
        np.setDisplayedValues(cityKey);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nulled before anything else so no later search text is routed to a dismissed
                // dialog.
                d.dismiss();
                cityDialog = null;
                // cityKey is empty only after a search matched nothing. The handler then rebuilds
                // cityCode from the full list and restores choosedCity from the shown city, so the
                // earlier address stays valid and nothing new loads.
                if (cityKey.length == 0) {
                    cityCode = new String[cityList.size()];
                    for (int i = 0; i < cityList.size(); i++) {
                        cityCode[i] = cityList.get(i).get("cityId").toString();
                        if (ApplyFormHelper.isSameText(addr1_textView, cityList.get(i).get("cityName").toString())) {
                            choosedCity = i;
                        }
                    }
                    return;
                }
                // After a search the picker shows the filtered arrays, so this index points into
                // those arrays, not into cityList; cityCode[choosedCity] stays correct until the
                // arrays are rebuilt.
                choosedCity = np.getValue();

                String cityId = cityCode[choosedCity];
                String cityName = cityKey[choosedCity];

                // Finds the full map for the pick by matching both id and name, because the index
                // no longer maps to cityList after a search; if several maps match, the last one
                // wins.
                Map item = null;
                for (Map cityListItem : cityList) {
                    boolean filterInTheScope = android.support.v4.media.ScreenSnippets.textEquals(cityListItem, "cityId", cityId)
                            && android.support.v4.media.ScreenSnippets.textEquals(cityListItem, "cityName", cityName);
                    if (filterInTheScope) {
                        noTown = (Boolean) cityListItem.get("noTown");
                        item = cityListItem;
                    }
                }

                // Picking a different city clears the town and road text and removes their
                // listeners, so neither picker can open until the new request's callback enables
                // it again.
                if (!ApplyFormHelper.isSameText(addr1_textView, cityName)) {
                    addr2_textView.setText("");
                    addr3_textView.setText("");
                    addr2_btn.setOnClickListener(null);
                    addr3_btn.setOnClickListener(null);
                }

                addr1_textView.setText(cityName);

                // For a city without towns, roads are fetched with the city's defaultTownId, which
                // is also sent later as newBillCountyId.
                if (noTown) {
                    defaultTownId = item.get("defaultTownId").toString();
                    getRoads(defaultTownId);
                } else {
                    getTowns(cityId);
                }
            }
        });

        d.show();
        // cityDialog is assigned only once the dialog is up; from then on afterTextChanged sends
        // its search text to checkCityEdit.
        cityDialog = d;
        d.show();
    }

    /**
     * Rebuilds townKey and townCode from townList and opens a picker that reopens on choosedTown;
     * unlike the city picker it does not match the shown town text.
     */
    public void showTownDialog() {
        if (townList.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
            return;
        }

        townKey = new String[townList.size()];
        townCode = new String[townList.size()];
        for (int i = 0; i < townList.size(); i++) {
            townKey[i] = townList.get(i).get("townName").toString();
            townCode[i] = townList.get(i).get("townId").toString();
        }

        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_road_dialog);
        d.setCancelable(false);

        TextView ok_btn = (TextView) d.findViewById(R.id.ok_btn);

        String title = "選擇鄉鎮市區";
        TextView title_textView = (TextView) d.findViewById(R.id.title);
        title_textView.setText(title);

        EditText road_editText = (EditText) d.findViewById(R.id.road_editText);
        road_editText.addTextChangedListener(this);

        TextInputLayout til_road = (TextInputLayout) d.findViewById(R.id.til_road);
        til_road.setHint("輸入鄉鎮市區");

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupPicker(townKey.length, 1, np, 0);
        np.setValue(choosedTown);
        np.setDisplayedValues(townKey);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                townDialog = null;
                // An empty townKey means a search matched nothing; OK then keeps the previous town
                // and road unchanged.
                if (townKey.length == 0) {
                    return;
                }
                // choosedTownId is saved at pick time because a later search rebuilds townCode and
                // could move the index.
                choosedTown = np.getValue();
                choosedTownId = townCode[choosedTown];
                getRoads(townCode[choosedTown]);

                String townName = townKey[choosedTown];

                // A different town clears the road text and removes its listener until the new
                // roads arrive.
                if (!ApplyFormHelper.isSameText(addr2_textView, townName)) {
                    addr3_textView.setText("");
                    addr3_btn.setOnClickListener(null);
                }

                addr2_textView.setText(townKey[choosedTown]);
            }
        });

        d.show();
        townDialog = d;
        d.show();
    }

    /**
     * Rebuilds roadKey and roadCode from roadList and opens the road picker; entries with an empty
     * name show as the placeholder row with code 0000.
     */
    public void showRoadDialog() {
        if (roadList.size() == 0) {
            globalVariable.showSimpleErrorDialog(this, "系統發生錯誤");
            return;
        }

        roadKey = new String[roadList.size()];
        roadCode = new String[roadList.size()];
        for (int i = 0; i < roadList.size(); i++) {
            roadKey[i] = roadList.get(i).get("roadName").toString();
            roadCode[i] = roadList.get(i).get("roadId").toString();

            // A road map with an empty roadName becomes a blank row whose code is 0000, so the
            // picker never shows an empty label.
            if (roadKey[i].length() == 0) {
                roadKey[i] = defaultRoadKey[0];
                roadCode[i] = defaultRoadCode[0];
            }
        }

        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_road_dialog);
        d.setCancelable(false);

        TextView ok_btn = (TextView) d.findViewById(R.id.ok_btn);

        String title = "選擇路名";
        TextView title_textView = (TextView) d.findViewById(R.id.title);
        title_textView.setText(title);

        EditText road_editText = (EditText) d.findViewById(R.id.road_editText);
        road_editText.addTextChangedListener(this);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker);
        np.setDisplayedValues(roadKey);
        ApplyFormHelper.setupPicker(roadKey.length, 1, np, 0);
        np.setValue(choosedRoad);
        np.setWrapSelectorWheel(true);
        np.setOnValueChangedListener(this);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                roadDialog = null;
                // Same as the other pickers: an empty array after a failed search keeps the
                // previous road.
                if (roadKey.length == 0) {
                    return;
                }
                choosedRoad = np.getValue();
                // The road id is saved at pick time for the same reason as choosedTownId.
                choosedRoadId = roadCode[choosedRoad];

                addr3_textView.setText(roadKey[choosedRoad]);
            }
        });

        // Assigned before show, unlike the city and town pickers, so search text typed as soon as
        // it opens is already routed to checkRoadEdit.
        roadDialog = d;
        d.show();
    }

    /**
     * Opens a picker over phoneKey; OK copies the label into phone_type_editText, whose text
     * doAddPhoneView and changeCustomerName match against phoneKey. This dialog has no search box
     * and no field, so afterTextChanged never sees it.
     */
    public void showPhoneTypeDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_trans_dialog);

        TextView ok_btn = (TextView) d.findViewById(R.id.ok_btn);

        String title = "選擇種類";
        TextView title_textView = (TextView) d.findViewById(R.id.title);
        title_textView.setText(title);

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupPicker(phoneKey.length, 1, np, 0);
        np.setValue(choosedPhoneType);
        np.setDisplayedValues(phoneKey);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosedPhoneType = np.getValue();
                d.dismiss();
                phone_type_editText.setText(phoneKey[choosedPhoneType]);
            }
        });

        d.show();
    }

    /**
     * Opens a picker over acctKey; OK updates choosedAcct, which decides both the label shown here
     * and the code sent as payByBankItem.
     */
    public void showAccountDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_trans_dialog);

        TextView ok_btn = (TextView) d.findViewById(R.id.ok_btn);

        String title = "選擇種類";
        TextView title_textView = (TextView) d.findViewById(R.id.title);
        title_textView.setText(title);

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker);
        ApplyFormHelper.setupPicker(acctKey.length, 1, np, 0);
        np.setValue(choosedAcct);
        np.setDisplayedValues(acctKey);
        np.setWrapSelectorWheel(true);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosedAcct = np.getValue();
                d.dismiss();
                account_textView.setText(acctKey[choosedAcct]);
            }
        });

        d.show();
    }

    /**
     * POSTs to common/cities with the stored access token. On code 1 the data list replaces
     * cityList and only then is addr1_btn made clickable; any other code shows the server's
     * message, and an exception while reading the result shows a generic error.
     */
    private void getCities() {
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        new RequestTask().execute("POST", "common/cities"
                , globalVariable.getStringPreference("access_token", this)
                , params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            int code = (int)result.get("code");
                            if (code == 1) {
                                cityList = (ArrayList<Map<String, Object>>) result.get("data");
                                addr1_btn.setOnClickListener(ApplyFun1Step1Activity.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun1Step1Activity.this, result.get("message").toString());
                            }
                        } catch (Exception ex) {
                            Log.getStackTraceString(ex);
                            globalVariable.showSimpleErrorDialog(ApplyFun1Step1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        // Runs after the success path, the error path and the catch alike, so the
                        // progress dialog closes whatever the result was.
                        progress_dialog.dismiss();
                    }
                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        // On login timeout only the progress dialog is closed; the list and
                        // buttons are left as they were.
                        progress_dialog.dismiss();
                    }
                });
    }
    /**
     * Same flow as getCities for the towns of one city; success replaces townList and enables
     * addr2_btn.
     */
    private void getTowns(String cityId) {
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        new RequestTask().execute("POST", android.support.v4.media.ScreenSnippets.concat("common/towns/", cityId)
                , globalVariable.getStringPreference("access_token", this)
                , params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            int code = (int)result.get("code");
                            if (code == 1) {
                                townList = (ArrayList<Map<String, Object>>) result.get("data");
                                addr2_btn.setOnClickListener(ApplyFun1Step1Activity.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun1Step1Activity.this, result.get("message").toString());
                            }
                        } catch (Exception ex) {
                            Log.getStackTraceString(ex);
                            globalVariable.showSimpleErrorDialog(ApplyFun1Step1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }
                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });
    }
    /**
     * Same flow for the roads of one town id, which is either the picked town or a no-town city's
     * defaultTownId; success replaces roadList and enables addr3_btn.
     */
    private void getRoads(String townId) {
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);

        new RequestTask().execute("POST", android.support.v4.media.ScreenSnippets.concat("common/roads/", townId)
                , globalVariable.getStringPreference("access_token", this)
                , params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {
                        try {
                            int code = (int)result.get("code");
                            if (code == 1) {
                                roadList = (ArrayList<Map<String, Object>>) result.get("data");
                                addr3_btn.setOnClickListener(ApplyFun1Step1Activity.this);
                            } else {
                                globalVariable.showSimpleErrorDialog(ApplyFun1Step1Activity.this, result.get("message").toString());
                            }
                        } catch (Exception ex) {
                            Log.getStackTraceString(ex);
                            globalVariable.showSimpleErrorDialog(ApplyFun1Step1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> result) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Single click handler for every view registered with this activity, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reuses the back button's handler, which finishes the activity.
            case R.id.close_btn:
                back_btn.performClick();
                break;
            case R.id.phone_type_btn:
                showPhoneTypeDialog();
                break;
            case R.id.account_btn:
                showAccountDialog();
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
            case R.id.phone_add_btn:
                doAddPhoneView();
                break;
            // Taps on the phone type field and on the scan icon both open the note page for item
            // J1.
            case R.id.phone_type_editText:
            case R.id.scan_btn:
                toApplyNoteItemFragment("J1", "變更用電戶名");
                break;
            case R.id.send_btn:
                changeCustomerName();
                break;
            case R.id.back_btn:
                finish();
                break;
            // The second address option reveals the new billing address block; changeCustomerName
            // validates and sends it only while addressType is 2.
            case R.id.rb_addr1: {
                addr_zone.setVisibility(View.GONE);
                break;
            }
            case R.id.rb_addr2: {
                addr_zone.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.rb_bankType1: {
                account_btn.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.rb_bankType2: {
                account_btn.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks applyCase/checkChangeCustomerName whether this customer number's name may change. If
     * data.canChange is the text false, the server message is shown in a custom dialog whose OK
     * closes this screen; otherwise getCities runs. A code other than 1 shows the server message
     * in a plain alert whose button only closes it.
     */
    private void checkChangeCustomerName() {
        HashMap params = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        params.put("customNo", bundle.getString("customNo"));
        params.put("customName", bundle.getString("customName"));

        new RequestTask().execute("POST", "applyCase/checkChangeCustomerName"
                , globalVariable.getStringPreference("access_token", this)
                , params, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map<String, Object> result) {

                        try {
                            int code = (int)result.get("code");
                            if (code == 1) {
                                HashMap data = (HashMap) result.get("data");
                                String canChange = data.get("canChange").toString();
                                String message = data.get("message").toString();
                                if ("false".equals(canChange)) {
                                    final AlertDialog errorDialog = new AlertDialog.Builder(ApplyFun1Step1Activity.this, R.style.errorDialog_v2).create();
                                    errorDialog.setCancelable(false);
                                    errorDialog.show();

                                    // override layout
                                    LayoutInflater inflater = getLayoutInflater();
                                    View dialogLayout = inflater.inflate(R.layout.layout_new_error_dialog, null);
                                    Window window = errorDialog.getWindow();
                                    window.setContentView(dialogLayout);

                                    TextView msg_textView = (TextView) dialogLayout.findViewById(R.id.msg_textView);
                                    msg_textView.setText(message);

                                    LinearLayout ok_btn = (LinearLayout) dialogLayout.findViewById(R.id.ok_btn);
                                    ok_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            errorDialog.dismiss();
                                            back_btn.performClick();
                                        }
                                    });
                                } else {
                                    getCities();
                                }
                            } else {
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ApplyFun1Step1Activity.this);
                                alertDialogBuilder.setCancelable(false);

                                String alertMsg = result.get("message").toString();
                                alertDialogBuilder.setMessage(alertMsg);

                                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialogBuilder.show();
                            }
                        } catch (Exception ex) {
                            Log.getStackTraceString(ex);
                            globalVariable.showSimpleErrorDialog(ApplyFun1Step1Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void loginTimeOut(Map<String, Object> aa) {
                        progress_dialog.dismiss();
                    }
                });
    }

    /**
     * Validates the form in screen order and stops at the first failure, marking that field or
     * showing a dialog; only when every check passes does it build the request map and hand it to
     * toNextFragment. Nothing is sent to the server from here.
     */
    private void changeCustomerName() {
        // If rb_addr2 is checked the type is 2; with no button checked getCheckedRadioButtonId
        // returns -1 and the type becomes 0.
        addressType
            = (rgType.getCheckedRadioButtonId() == R.id.rb_addr1)?"1"
            : (rgType.getCheckedRadioButtonId() == R.id.rb_addr2)?"2"
            : "0";

        if (ApplyFormHelper.getTextLength(new_name_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_new_name, "新用電戶名不可為空");
            return;
        } else if (!ApplyFormHelper.isChineseName(new_name_editText)) {
            globalVariable.showInputErrorWithFocus(til_new_name, "新用電戶名需為中英文字");
            return;
        } else if (new_name_editText.getText().toString().equals(bundle.getString("customName"))) {
            globalVariable.showInputErrorWithFocus(til_new_name, "新戶名未變更，請重新輸入。");
            return;
        } else if (ApplyFormHelper.isEmptyText(id_editText, "")) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證字號不可為空");
            return;
        } else if (!GlobalVariable.isValidIdNumber(id_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_id, "身分證檢核錯誤");
            return;
        }

        if (form1.getChildCount() == 0) {
            String phone_value1 = phone_value_editText1.getText().toString();
            String phone_value2 = phone_value_editText2.getText().toString();
        }

        if (ApplyFormHelper.getTextLength(mobile_phone_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話不可為空");
            return;
        } else if (!ApplyFormHelper.isValidMobile(mobile_phone_editText)) {
            globalVariable.showInputErrorWithFocus(til_mobile_phone, "行動電話格式錯誤");
            return;
        }

        // The address checks apply only when addressType is 2; the town may stay empty when the
        // chosen city has no towns.
        if ("2".equals(addressType) && addr1_textView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(this, "縣市不可為空");
            return;
        }
        if ("2".equals(addressType) && addr2_textView.getText().toString().length() == 0) {
            if (noTown) {
            } else {
                globalVariable.showSimpleErrorDialog(this, "鄉鎮市區不可為空");
                return;
            }

        }
        if ("2".equals(addressType) && addr3_textView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(this, "路名不可為空");
            return;
        }
        if ("2".equals(addressType) && ApplyFormHelper.getTextLength(addr4_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_addr4, "地址不可為空");
            return;
        }
        if ("2".equals(addressType) && !InputValidator.hasNoSpecialChars(addr4_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_addr4, "地址不可包含特殊字元");
            return;
        }
        // Email is optional: it is checked only when the field is not blank.
        if (!ApplyFormHelper.isBlank(email_editText) && !InputValidator.isValidEmail(email_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_email, "Email格式錯誤");
            return;
        }

        if (ApplyFormHelper.getTextLength(reason_editText) == 0) {
            globalVariable.showInputErrorWithFocus(til_reason, "用電用途不可為空");
            return;
        }
        if ("0".equals(bankType)) {
            globalVariable.showSimpleErrorDialog(this, "未設定是否使用原代繳帳號");
            return;
        }
        // With a bank account on file the account choice must have text, since its label and code
        // are sent.
        if ("Y".equals(bankType) && account_textView.getText().toString().length() == 0) {
            globalVariable.showSimpleErrorDialog(this, "未選擇代繳帳號");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // The phone number and device id identify the sender, apart from the contact numbers typed
        // in the form.
        params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        params.put("deviceId", globalVariable.getAndroidId());

        params.put("customNo", bundle.getString("customNo"));
        params.put("nickname", nickname_textView.getText().toString());
        params.put("customName", bundle.getString("customName"));
        params.put("customAddr", bundle.getString("customAddr"));
        params.put("applyUserType", "N");

        params.put("applyName", "");

        ApplyFormHelper.putText(new_name_editText, params, "newCustomName");
        ApplyFormHelper.putText(mobile_phone_editText, params, "applyPhone");

        params.put("addressType", addressType);

        // New address names and ids are added only for addressType 2; the ids come from the
        // indexes and ids saved by the pickers.
        if ("2".equals(addressType)) {
            params.put("newBillCity", addr1_textView.getText().toString());
            params.put("newBillCounty", addr2_textView.getText().toString());
            params.put("newBillRoad", addr3_textView.getText().toString());
            ApplyFormHelper.putText(addr4_editText, params, "newBillNumber");

            // 無鄉鎮市區時，用預設鄉鎮市區代碼
            params.put("newBillCityId", cityCode[choosedCity]);
            String townCode2Send = noTown?defaultTownId:choosedTownId;
            params.put("newBillCountyId", townCode2Send);
            params.put("newBillRoadId", choosedRoadId);
        }
        params.put("idNumber", id_editText.getText().toString().toUpperCase());
        ApplyFormHelper.putText(email_editText, params, "email");
        ApplyFormHelper.putText(reason_editText, params, "useTo");
        params.put("payByBank", bankType);
        // With bankType Y and the second option chosen this sends 1; with N it sends an empty
        // string.
        params.put("payByBankItem", ("Y".equals(bankType))? acctCode[choosedAcct] : "");

        // Each saved row whose type matches one of the three labels fills its key; rows with any
        // other type text, including an empty one, are skipped. doAddPhoneView keeps one row per
        // type, so no key is written twice.
        if (form1.getChildCount() != 0) {
            for (int i = 0; i < form1.getChildCount(); i++) {
                View view = form1.getChildAt(i);
                TextView type_textView = (TextView) view.findViewById(R.id.type_textView);
                TextView value_textView = (TextView) view.findViewById(R.id.value_textView);
                if (ApplyFormHelper.isSameText(type_textView, "用電地址電話"))
                    params.put("applyTel", value_textView.getText().toString());
                if (ApplyFormHelper.isSameText(type_textView, "日間電話"))
                    params.put("contactTelDay", value_textView.getText().toString());
                if (ApplyFormHelper.isSameText(type_textView, "夜間電話"))
                    params.put("contactTelNight", value_textView.getText().toString());
            }
        } else {
            // With no saved rows the phone fields still on screen are used, but only when the area
            // code or the number has text; otherwise no phone key is sent.
            String phone_type = phone_type_editText.getText().toString();
            String phone_value1 = phone_value_editText1.getText().toString();
            String phone_value2 = phone_value_editText2.getText().toString();
            String phone_value3 = phone_value_editText3.getText().toString();
            if (phone_value2.length() == 0 && phone_value1.length() == 0) {

            } else {
                String value = android.support.v4.media.ScreenSnippets.concat(phone_value1, "-", phone_value2);
                if (phone_value3.length() != 0)
                    value = android.support.v4.media.ScreenSnippets.concat(value, "#", phone_value3);

                if ("用電地址電話".equals(phone_type))
                    params.put("applyTel", value);
                if ("日間電話".equals(phone_type))
                    params.put("contactTelDay", value);
                if ("夜間電話".equals(phone_type))
                    params.put("contactTelNight", value);
            }
        }

        toNextFragment(params);

        params.toString();
    }

    /**
     * Adds or updates one row in form1 for the phone type shown in phone_type_editText, so form1
     * holds at most one row per type text.
     */
    private void doAddPhoneView() {
        String phone_type = phone_type_editText.getText().toString();
        String phone_value1 = phone_value_editText1.getText().toString();
        String phone_value2 = phone_value_editText2.getText().toString();
        String phone_value3 = phone_value_editText3.getText().toString();

        // Area code and number are required before a row is added; the extension is optional and
        // appended only when present.
        if (phone_value1.length() == 0) {
            globalVariable.showInputErrorWithFocus(til_phone_value1, "區域碼不可為空");
            return;
        } else if (phone_value2.length() == 0) {
            globalVariable.showInputErrorWithFocus(til_phone_value2, "電話號碼不可為空");
            return;
        }

        String value = android.support.v4.media.ScreenSnippets.concat(phone_value1, "-", phone_value2);
        if (phone_value3.length() != 0)
            value = android.support.v4.media.ScreenSnippets.concat(value, "#", phone_value3);

        // A row with the same type text is updated in place and the method returns, which keeps
        // one row per type.
        for (int i = 0; i < form1.getChildCount(); i++) {
            View view = form1.getChildAt(i);
            TextView type_textView = (TextView) view.findViewById(R.id.type_textView);
            TextView value_textView = (TextView) view.findViewById(R.id.value_textView);
            if (ApplyFormHelper.isSameText(type_textView, phone_type)) {
                value_textView.setText(value);
                return;
            }
        }
        // Inflated without a parent; form1.addView then gives the row its layout params.
        final View view = getLayoutInflater().inflate(R.layout.layout_apply_cust_phone_view, null);

        TextView type_textView = (TextView) view.findViewById(R.id.type_textView);
        TextView value_textView = (TextView) view.findViewById(R.id.value_textView);
        ImageView del_btn = (ImageView) view.findViewById(R.id.del_btn);
        type_textView.setText(phone_type);
        value_textView.setText(value);

        // The listener captures this row's view, so its delete icon removes only this row.
        del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                form1.removeView(view);
            }
        });
        form1.addView(view);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the root layout hide the keyboard; returning false leaves the event
        // unconsumed so other handlers still see it.
        if (v.getId() == R.id.root_layout) {
            globalVariable.hideKeyboard(v);
        }
        return false;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Shared by the search boxes of all three address pickers. It checks roadDialog, then
     * townDialog, then cityDialog, and only the first non-null one is considered; its filter runs
     * when s has the same hashCode as that dialog's search box text, which holds when s is that
     * box's own text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        s.hashCode();
        Objects.toString(cityDialog);
        Objects.toString(townDialog);
        Objects.toString(roadDialog);
        if (null != roadDialog) {
            EditText road_editText = (EditText) roadDialog.findViewById(R.id.road_editText);
            road_editText.getText().hashCode();

            if (s.hashCode()
                    == road_editText.getText().hashCode()) {
                checkRoadEdit();
            }
        } else if (null != townDialog) {
            EditText road_editText = (EditText) townDialog.findViewById(R.id.road_editText);
            road_editText.getText().hashCode();
            if (s.hashCode()
                    == road_editText.getText().hashCode()) {
                checkTownEdit();
            }
        } else if (null != cityDialog) {
            EditText road_editText = (EditText) cityDialog.findViewById(R.id.road_editText);
            road_editText.getText().hashCode();
            if (s.hashCode()
                    == road_editText.getText().hashCode()) {
                checkCityEdit();
            }
        }
    }

    /**
     * Filters cityList by the search text and rebuilds cityKey, cityCode and the picker from the
     * matches; empty search text keeps every city.
     */
    private void checkCityEdit() {
        EditText city_editText = (EditText) cityDialog.findViewById(R.id.road_editText);
        Objects.toString(city_editText);
        final NumberPicker np = (NumberPicker) cityDialog.findViewById(R.id.numberPicker);
        ArrayList<Map<String, Object>> temp = new ArrayList();

        String key = city_editText.getText().toString();
        for (Map<String, Object> map : cityList) {
            boolean isFilterEmpty = ApplyFormHelper.isFilterEmpty(city_editText, "");
            if (!isFilterEmpty) {
                if (ApplyFormHelper.matchesFilter(map,"cityName", key)) {
                } else {
                    continue;
                }
            }

            temp.add(map);
        }

        // Displayed values are cleared before the range changes so the picker never holds a label
        // array shorter than its new range.
        np.setDisplayedValues(null);
        // No match leaves cityKey empty and shows the single placeholder row; the OK handler
        // detects the empty array and restores the full arrays instead of reading this row.
        if (temp.size() == 0) {
            cityKey = new String[temp.size()];
            np.setMaxValue(0x00);
            np.setDisplayedValues(defaultRoadKey);
            np.setValue(0x00);
        } else {
            cityKey = new String[temp.size()];
            cityCode = new String[temp.size()];
            for (int i = 0x00; i < temp.size(); i++) {
                cityKey[i] = temp.get(i).get("cityName").toString();
                cityCode[i] = temp.get(i).get("cityId").toString();

                if (cityKey[i].length() == 0) {
                    cityKey[i] = defaultRoadKey[0];
                    cityCode[i] = defaultRoadCode[0];
                }
            }
            // The range follows the matches: three matching cities give 0 to 2, and the labels are
            // set only after the range is in place.
            np.setMaxValue(cityKey.length - 1);
            np.setMinValue(0x00);
            np.setDisplayedValues(cityKey);
        }
    }

    /**
     * Same filtering as checkCityEdit over townList; when nothing matches the OK handler simply
     * returns and keeps the previous town.
     */
    private void checkTownEdit() {
        EditText town_editText = (EditText) townDialog.findViewById(R.id.road_editText);
        Objects.toString(town_editText);
        final NumberPicker np = (NumberPicker) townDialog.findViewById(R.id.numberPicker);
        ArrayList<Map<String, Object>> temp = new ArrayList();

        String key = town_editText.getText().toString();
        for (Map<String, Object> map : townList) {
            boolean isFilterEmpty = ApplyFormHelper.isFilterEmpty(town_editText, "");
            if (!isFilterEmpty) {
                if (ApplyFormHelper.matchesFilter(map,"townName", key)) {
                } else {
                    continue;
                }
            }

            temp.add(map);
        }

        np.setDisplayedValues(null);
        if (temp.size() == 0) {
            townKey = new String[temp.size()];
            np.setMaxValue(0x00);
            np.setDisplayedValues(defaultRoadKey);
            np.setValue(0x00);
        } else {
            townKey = new String[temp.size()];
            townCode = new String[temp.size()];
            for (int i = 0x00; i < temp.size(); i++) {
                townKey[i] = temp.get(i).get("townName").toString();
                townCode[i] = temp.get(i).get("townId").toString();

                if (townKey[i].length() == 0) {
                    townKey[i] = defaultRoadKey[0];
                    townCode[i] = defaultRoadCode[0];
                }
            }
            np.setMaxValue(townKey.length - 1);
            np.setMinValue(0x00);
            np.setDisplayedValues(townKey);
        }
    }

    /**
     * Same filtering over roadList; empty road names become the placeholder row with code 0000, as
     * in showRoadDialog.
     */
    private void checkRoadEdit() {
        EditText road_editText = (EditText) roadDialog.findViewById(R.id.road_editText);
        Objects.toString(road_editText);
        final NumberPicker np = (NumberPicker) roadDialog.findViewById(R.id.numberPicker);
        ArrayList<Map<String, Object>> temp = new ArrayList();

        String key = road_editText.getText().toString();
        for (Map<String, Object> map : roadList) {
            boolean isFilterEmpty = ApplyFormHelper.isFilterEmpty(road_editText, "");
            if (!isFilterEmpty) {
                if (ApplyFormHelper.matchesFilter(map,"roadName", key)) {
                } else {
                    continue;
                }
            }

            temp.add(map);
        }

        np.setDisplayedValues(null);
        if (temp.size() == 0) {
            roadKey = new String[temp.size()];
            np.setMaxValue(0x00);
            np.setDisplayedValues(defaultRoadKey);
            np.setValue(0x00);
        } else {
            roadKey = new String[temp.size()];
            roadCode = new String[temp.size()];
            for (int i = 0x00; i < temp.size(); i++) {
                roadKey[i] = temp.get(i).get("roadName").toString();
                roadCode[i] = temp.get(i).get("roadId").toString();

                if (roadKey[i].length() == 0) {
                    roadKey[i] = defaultRoadKey[0];
                    roadCode[i] = defaultRoadCode[0];
                }
            }
            np.setMaxValue(roadKey.length - 1);
            np.setMinValue(0x00);
            np.setDisplayedValues(roadKey);
        }
    }

    /**
     * Packs the request map plus labels and display values for the confirm and result screens into
     * a Bundle and starts ApplyFun1Step2Activity. The map is also stored in ExtendedDataHolder
     * under changeCustomerName.
     */
    public void toNextFragment(HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", params);
        ExtendedDataHolder.getInstance(this).putExtra("changeCustomerName", params);

        // apiName tells the next screen which endpoint the params belong to.
        bundle.putString("apiName", "applyCase/changeCustomerName");

        // titleN pairs with valueN on the confirm page, and confirmCount below says how many pairs
        // to read.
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
        bundle.putString("value2", InputValidator.formatBarcode(params.get("customNo")));
        bundle.putString("value3", params.get("customName"));
        bundle.putString("value4", params.get("customAddr"));
        bundle.putString("value5", params.get("idNumber"));
        bundle.putString("value6", params.get("newCustomName"));
        // The confirm page shows the existing address when addressType is "1". When it is "2" it
        // shows the four new billing address parts joined with no separator; otherwise nothing.
        bundle.putString("value7", ("1".equals(addressType))?
                params.get("customAddr"):
                ("2".equals(addressType))?
                params.get("newBillCity")
                        + params.get("newBillCounty")
                        + params.get("newBillRoad")
                        + params.get("newBillNumber") : "");
        bundle.putString("value8", params.get("applyPhone"));
        bundle.putString("value9", params.get("useTo"));
        // The account option appears only when payByBank is Y. Without it confirmCount is 9, so
        // title10 is set but never read; with it value10 is the chosen label and confirmCount is
        // 10.
        String value10 = params.get("payByBank").equals("Y")? android.support.v4.media.ScreenSnippets.newStringBuilder("").append(acctKey[choosedAcct]).toString()
                        : "";
        if (value10.equals("")) {
            bundle.putInt("confirmCount", 9);
        } else {
            bundle.putString("value10", value10);
            bundle.putInt("confirmCount", 10);
        }

        // resultTitleN pairs with resultkeyN, the field name whose value is shown for it;
        // resultCount says how many pairs there are.
        bundle.putString("resultTitle1", "受理號碼");
        bundle.putString("resultTitle2", "申請項目");
        bundle.putString("resultTitle3", "申請日期");
        bundle.putString("resultTitle4", "電號");
        bundle.putString("resultTitle5", "用電戶名");
        bundle.putString("resultTitle6", "用電地址");
        bundle.putString("resultTitle7", "變更後用\n電戶名");
        bundle.putString("resultTitle8", "帳單地址");
        bundle.putString("resultkey1", "applNo");
        bundle.putString("resultkey2", "applyItemName");
        bundle.putString("resultkey3", "applyDate");
        bundle.putString("resultkey4", "customNo");
        bundle.putString("resultkey5", "customName");
        bundle.putString("resultkey6", "customAddr");
        bundle.putString("resultkey7", "newCustomName");
        bundle.putString("resultkey8", "billAddrText");
        bundle.putInt("resultCount", 8);

        Intent intent = new Intent(ApplyFun1Step1Activity.this, ApplyFun1Step2Activity.class) ;
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens a link inside the app through ApplyLinkWebActivity, passing the page heading, the link
     * title and the address.
     */
    public void toWebFragment(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("mainTitle", getResources().getString(R.string.icon_apply_title1));
        bundle.putString("title", title);
        bundle.putString("url", url);

        Intent intent = new Intent(ApplyFun1Step1Activity.this, ApplyLinkWebActivity.class) ;
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Static accessors expose one instance's private arrays and ids; the arrays are returned as
     * they are, so a caller sees later rebuilds only if it fetches them again.
     */
    public static String[] getAcctKey(ApplyFun1Step1Activity activity) {
        return activity.acctKey;
    }

    public static String[] getCityCode(ApplyFun1Step1Activity activity) {
        return activity.cityCode;
    }

    public static String[] getCityKey(ApplyFun1Step1Activity activity) {
        return activity.cityKey;
    }

    public static String getDefaultTownId(ApplyFun1Step1Activity activity) {
        return activity.defaultTownId;
    }

    public static String[] getPhoneKey(ApplyFun1Step1Activity activity) {
        return activity.phoneKey;
    }

    public static String[] getRoadKey(ApplyFun1Step1Activity activity) {
        return activity.roadKey;
    }

    public static String[] getTownCode(ApplyFun1Step1Activity activity) {
        return activity.townCode;
    }

    public static String[] getTownKey(ApplyFun1Step1Activity activity) {
        return activity.townKey;
    }

    /**
     * Clearing a dialog field does not dismiss the dialog; it only stops afterTextChanged from
     * routing that dialog's search text.
     */
    public static void clearCityDialog(ApplyFun1Step1Activity activity) {
        activity.cityDialog = null;
    }

    public static void setDefaultTownId(ApplyFun1Step1Activity activity, String defaultTownId) {
        activity.defaultTownId = defaultTownId;
    }

    public static void clearRoadDialog(ApplyFun1Step1Activity activity) {
        activity.roadDialog = null;
    }

    public static void clearTownDialog(ApplyFun1Step1Activity activity) {
        activity.townDialog = null;
    }

    /**
     * These start the same requests as the picker flow; their callbacks replace the list and
     * enable the matching address button.
     */
    public static void reloadCities(ApplyFun1Step1Activity activity) {
        activity.getCities();
    }

    public static void loadRoads(ApplyFun1Step1Activity activity, String townId) {
        activity.getRoads(townId);
    }

    public static void loadTowns(ApplyFun1Step1Activity activity, String cityId) {
        activity.getTowns(cityId);
    }
}
