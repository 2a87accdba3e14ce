/*
 * Shows one AMI electricity account in a header and hosts seven tab fragments for it in
 * R.id.fragment_container. onCreate binds the views and picks the first tab from the launch
 * extras. onResume reloads the stored account list, keeps entries with ami "true" and
 * verifiedLevel "1" or "9", and binds the header; the picker dialog can rebind it and push the
 * number into the open fragment. One onClick switches tabs by replacing fragments, and tabs 5 and
 * 6 first check for a maintenance notice. After the first load, leaving a tab or pressing back
 * fetches a questionnaire for the outgoing fragment, and the back path finishes the activity
 * through that request.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import unnamed.AmiCompareFragment;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.AmiUnbillFragment;
import unnamed.ChartFragment;
import unnamed.DisplayUtil;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import unnamed.FeerateTrialFragment;
import unnamed.InputValidator;
import unnamed.LifeLineSubscriptionFragment;
import unnamed.NilmAnalysisFragment;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import unnamed.SurveyFragment;

/**
 * Every header, tab-strip and settings button registers this activity as its listener, so onClick
 * dispatches on the view id. A tab's own listener is cleared while it is selected, which makes
 * tapping the current tab do nothing.
 */
public class BillAmiV3Activity extends BaseActivity implements View.OnClickListener {

    public LinearLayout pickerButton;
    public LinearLayout dataZone;
    public ImageView backButton;
    /**
     * Seven tab buttons in a horizontal strip. Their listeners are rewired on every tab switch,
     * and the selected one has its listener removed.
     */
    public RelativeLayout typeButton1;
    public RelativeLayout typeButton2;
    public RelativeLayout typeButton3;
    public RelativeLayout typeButton4;
    public RelativeLayout typeButton5;
    public RelativeLayout typeButton6;
    public RelativeLayout typeButton7;
    public TextView addressText;
    public TextView numberText;
    public TextView nicknameText;
    public TextView nameText;
    /**
     * Underline bars paired with the tab titles. The selected tab gets pager_selected_v03 and the
     * others get pager_unselected_v03.
     */
    public View tabUnderline1;
    public View tabUnderline2;
    public View tabUnderline3;
    public View tabUnderline4;
    public View tabUnderline5;
    public View tabUnderline6;
    public View tabUnderline7;
    /**
     * Electricity number of the current account. It starts from the launch extra "customNo", is
     * replaced whenever the header is bound, and is copied into the arguments of each fragment
     * created in onClick.
     */
    public String customNo;
    public String nickname;
    /**
     * Notification limit and bill budget of the bound account, kept only to be forwarded to the
     * settings screen.
     */
    public String notifyLimit;
    public String notifyBudget;
    /**
     * Unmasked address and name of the bound account. The header views are passed through the mask
     * helpers, so these fields are what the settings screen receives.
     */
    public String electricAddress;
    public String electricName;
    public TextView tabTitle1;
    public TextView tabTitle2;
    public TextView tabTitle3;
    public TextView tabTitle4;
    public TextView tabTitle5;
    public TextView tabTitle6;
    public TextView tabTitle7;

    /**
     * One progress dialog shared by loadPowerInfoNote, loadPowerRateNote and fetchQuestionnaire;
     * each shows it before its request and dismisses it in the callback.
     */
    public Dialog progressDialog;

    public GlobalVariable globalVariable;

    /**
     * Fragment manager and the most recent transaction. A new transaction is begun for every tab
     * switch because a committed transaction cannot be committed again.
     */
    public FragmentManager manager;
    public FragmentTransaction transaction;

    /**
     * Launch extras, null when the activity is started without any. onClick and showTab read
     * "lastTotalAmount" and "type" from it.
     */
    public Bundle bundle;

    /**
     * Fragment currently in the container. It is looked up again before each use because tab
     * switches replace it.
     */
    public Fragment tabFragment;

    public TextView settingButton;

    /**
     * True only while bindLayout performs its initial tab selection.
     */
    public boolean firstLoad = true;

    /**
     * Picker titles and electricity numbers, filled in parallel by index. loadElectricList sizes
     * both to amiNumberList, and showElectricPicker refills them in place.
     */
    public String[] pickerItems = {""};
    public String[] pickerValues = {""};
    /**
     * Index into amiNumberList of the account shown in the header.
     */
    public int pickerSelectedIdx = 0;
    /**
     * numberList holds every stored account, amiNumberList the subset that passes the AMI and
     * verification filter, and filteredList the search result that backs the picker dialog's
     * adapter.
     */
    public ArrayList numberList = new ArrayList();
    public ArrayList amiNumberList = new ArrayList();
    public ArrayList filteredList = new ArrayList();

    /**
     * Tab-strip scroller and the two arrow images whose visibility follows the scroll position.
     */
    public HorizontalScrollView horizontalScrollView;
    public ImageView leftImage;
    public ImageView rightImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ami_v3);

        // Null when the activity is started without extras; the branches in bindLayout check for
        // that.
        bundle = getIntent().getExtras();

        // bindLayout must run first because adjustLayoutForOrientation copies text from
        // nicknameText and addressText, which bindLayout assigns.
        bindLayout();

        int orientationMode = getResources().getConfiguration().orientation;
        adjustLayoutForOrientation(orientationMode);
        
        // Passes this screen's fixed labels to the application's function-event logger.
        globalVariable.logFunctionEvent(this, "Y", "AMI用電", "AMI用電-首頁");
    }

    /**
     * Looks up every view, wires the listeners, reads the launch extras and selects the first tab.
     * The tab listeners must be attached before the funcName branches below, because performClick
     * only fires a listener that is already set.
     */
    private void bindLayout() {
        // The application object is also the shared GlobalVariable helper used throughout this
        // class.
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);

        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
        Map dataMap = (Map) preferenceStore.getExtra("memberData", this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        pickerButton = findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(this);

        dataZone = findViewById(R.id.data_zone);

        nameText = findViewById(R.id.custName_textView);
        nameText = findViewById(R.id.custName_textView);
        // The name is sized through DisplayUtil, while the address uses a fixed 14sp.
        nameText.setTextSize(DisplayUtil.scaleTextSize(this, 20));
        addressText = findViewById(R.id.custAddr_textView);
        addressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        numberText = findViewById(R.id.custNo_textView);

        nicknameText = findViewById(R.id.nickname_textView);
        nicknameText.setVisibility(View.VISIBLE);

        typeButton1 = findViewById(R.id.type_btn1);
        typeButton1.setOnClickListener(this);
        typeButton2 = findViewById(R.id.type_btn2);
        typeButton2.setOnClickListener(this);
        typeButton3 = findViewById(R.id.type_btn3);
        typeButton3.setOnClickListener(this);
        typeButton4 = findViewById(R.id.type_btn4);
        typeButton4.setOnClickListener(this);
        typeButton5 = findViewById(R.id.type_btn5);
        typeButton5.setOnClickListener(this);
        typeButton6 = findViewById(R.id.type_btn6);
        typeButton6.setOnClickListener(this);
        typeButton7 = findViewById(R.id.type_btn7);
        typeButton7.setOnClickListener(this);

        settingButton = findViewById(R.id.ami_setting_btn);
        settingButton.setOnClickListener(this);

        tabTitle1 = findViewById(R.id.title1_textView);
        tabTitle2 = findViewById(R.id.title2_textView);
        tabTitle3 = findViewById(R.id.title3_textView);
        tabTitle4 = findViewById(R.id.title4_textView);
        tabTitle5 = findViewById(R.id.title5_textView);
        tabTitle6 = findViewById(R.id.title6_textView);
        tabTitle7 = findViewById(R.id.title7_textView);

        tabUnderline1 = findViewById(R.id.underline_view1);
        tabUnderline2 = findViewById(R.id.underline_view2);
        tabUnderline3 = findViewById(R.id.underline_view3);
        tabUnderline4 = findViewById(R.id.underline_view4);
        tabUnderline5 = findViewById(R.id.underline_view5);
        tabUnderline6 = findViewById(R.id.underline_view6);
        tabUnderline7 = findViewById(R.id.underline_view7);

        leftImage = findViewById(R.id.left_image);
        rightImage = findViewById(R.id.right_image);

        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        // Arrow visibility after each scroll: at the right end only the right arrow is hidden;
        // otherwise, at the left end only the left arrow is hidden; anywhere in between, both are
        // shown. For example, scrolling to the right end and then back to the middle first hides
        // the right arrow and then shows both again.
        horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!horizontalScrollView.canScrollHorizontally(1)) {
                    rightImage.setVisibility(View.INVISIBLE);
                } else {
                    if (!horizontalScrollView.canScrollHorizontally(-1)) {
                        leftImage.setVisibility(View.INVISIBLE);
                    } else {
                        leftImage.setVisibility(View.VISIBLE);
                        rightImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        if (null != bundle) {
            // Initial account number. loadElectricList later uses it to preselect the matching
            // entry.
            customNo = bundle.getString("customNo");
        }

        // Non-null when the container already holds a fragment, for example after the activity is
        // recreated. In that case no default tab is added below.
        tabFragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        manager = getSupportFragmentManager();

        //由功能選單帶入此頁時, 進入選取功能項目
        if (null != bundle) {
            // performClick runs onClick just as a tap would, while firstLoad is still true, so
            // these initial selections fetch no questionnaire. For "住宅用電分析", the switch happens
            // later in the maintenance-notice callback, after firstLoad has been cleared.
            if ("用電比較".equals(bundle.getString("funcName"))) {
                typeButton2.performClick();
            } else if ("住宅用電分析".equals(bundle.getString("funcName"))) {
                typeButton5.performClick();
            } else if ("費率計算".equals(bundle.getString("funcName"))) {
                typeButton4.performClick();
                // Posted so the button's left and top are read after the strip has been laid out;
                // read directly in onCreate, they are still zero.
                horizontalScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        int x = typeButton4.getLeft();
                        int y = typeButton4.getTop();

                        horizontalScrollView.scrollTo(x, y);
                    }
                });
            } else if ("未出帳用電量".equals(bundle.getString("funcName"))) {
                typeButton3.performClick();
            } else if (tabFragment == null) {
                transaction = manager.beginTransaction();
                Fragment fragment = new ChartFragment();
                //...............轉入參數.........................
                Bundle b = new Bundle();
                // Only the account number is passed here, whereas onClick also forwards
                // lastTotalAmount and type.
                b.putString("customNo", customNo);
                //客戶編號
                fragment.setArguments(b);
                transaction.replace(R.id.fragment_container, fragment, "billAmiTab1V3Fragment");
                transaction.commit();

                // Tab 1 loads its power-info announcement here because its onClick branch is
                // bypassed.
                loadPowerInfoNote();

                // Tab 1 is now selected, so its listener is removed, as onClick does for whichever
                // tab it selects.
                typeButton1.setOnClickListener(null);
            }
        }
        // Cleared after the initial tab selection, which enables questionnaire checks in
        // checkQuestionnaire.
        firstLoad = false;
        // Tabs 6 and 7 are made visible in code whatever the extras contain.
        typeButton6.setVisibility(View.VISIBLE);
        typeButton7.setVisibility(View.VISIBLE);
    }

    /**
     * Requests a questionnaire for the fragment now in the container, mapping ChartFragment to
     * "1", AmiCompareFragment to "2", NilmAnalysisFragment to "3", AmiUnbillFragment to "4",
     * FeerateTrialFragment to "5", SurveyFragment to "6" and LifeLineSubscriptionFragment to "7".
     * onClick calls it before committing the new tab, so the type is that of the tab being left.
     * If the container holds none of these, nothing is requested and finishLast has no effect.
     */
    public final void checkQuestionnaire(final boolean finishLast) {
        // firstLoad is cleared at the end of bindLayout, so the initial tab selection fetches no
        // questionnaire.
        if (!firstLoad) {
            // Looked up fresh because the field may still refer to a fragment that a later
            // transaction replaced.
            tabFragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            manager = getSupportFragmentManager();
            if (tabFragment instanceof ChartFragment) {
                fetchQuestionnaire("1", finishLast);
            } else if (tabFragment instanceof AmiCompareFragment) {
                fetchQuestionnaire("2", finishLast);
            } else if (tabFragment instanceof AmiUnbillFragment) {
                fetchQuestionnaire("4", finishLast);
            } else if (tabFragment instanceof FeerateTrialFragment) {
                fetchQuestionnaire("5", finishLast);
            } else if (tabFragment instanceof NilmAnalysisFragment) {
                fetchQuestionnaire("3", finishLast);
            } else if (tabFragment instanceof SurveyFragment) {
                fetchQuestionnaire("6", finishLast);
            } else if (tabFragment instanceof LifeLineSubscriptionFragment) {
                fetchQuestionnaire("7", finishLast);
            }
        }
    }

    /**
     * Binds the header from amiNumberList[pickerSelectedIdx], so the caller must keep the index in
     * range. Unlike bindElectric, it does not push the number into the open fragment.
     */
    public final void bindSelectedElectric() {
        dataZone.setVisibility(View.VISIBLE);

        Map electricMap = (Map) amiNumberList.get(pickerSelectedIdx);

        nameText.setText(electricMap.get("electricName").toString());
        // The helper is applied after setText and works on the text just set; the same order is
        // used for the address.
        globalVariable.maskMiddleTextView(nameText);

        addressText.setText(electricMap.get("electricAddr").toString());
        globalVariable.maskTextView(addressText);

        numberText.setText(InputValidator.formatBarcode(electricMap.get("electricNumber").toString()));
        // The tag keeps the raw number, while the visible text is the formatted barcode form.
        numberText.setTag(electricMap.get("electricNumber").toString());

        nicknameText.setText(String.valueOf(electricMap.get("nickname")));

        // Switches the activity's current account; the next onClick hands this number to the new
        // fragment.
        customNo = electricMap.get("electricNumber").toString();
        notifyLimit = electricMap.get("notifyLimit").toString();
        notifyBudget = String.valueOf(electricMap.get("notifyBillBudget"));

        electricAddress = electricMap.get("electricAddr").toString();
        electricName = electricMap.get("electricName").toString();
        nickname = electricMap.get("nickname").toString();

        // Only verifiedLevel "1" shows the settings button, so entries with the other kept level,
        // "9", hide it. INVISIBLE keeps the button's space in the layout.
        String verifiedLevel = electricMap.get("verifiedLevel").toString();
        settingButton.setVisibility("1".equals(verifiedLevel) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Binds the header from an entry picked in the dialog, then pushes the new number into
     * whichever of the seven tab fragments is open through its updateCustomNo. pickerSelectedIdx
     * stays as it was, but customNo is updated, so the next loadElectricList finds this entry by
     * number and keeps it selected.
     */
    public final void bindElectric(Map electricMap) {
        dataZone.setVisibility(View.VISIBLE);

        nameText.setText(electricMap.get("electricName").toString());
        addressText.setText(electricMap.get("electricAddr").toString());
        numberText.setText(InputValidator.formatBarcode(electricMap.get("electricNumber").toString()));
        numberText.setTag(electricMap.get("electricNumber").toString());

        nicknameText.setText(String.valueOf(electricMap.get("nickname")));

        customNo = electricMap.get("electricNumber").toString();
        notifyLimit = electricMap.get("notifyLimit").toString();
        notifyBudget = String.valueOf(electricMap.get("notifyBillBudget"));

        globalVariable.maskMiddleTextView(nameText);
        globalVariable.maskTextView(addressText);
        electricAddress = electricMap.get("electricAddr").toString();
        electricName = electricMap.get("electricName").toString();
        nickname = electricMap.get("nickname").toString();

        tabFragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabFragment instanceof ChartFragment) {
            ((ChartFragment) tabFragment).updateCustomNo(customNo);
        } else if (tabFragment instanceof AmiCompareFragment) {
            ((AmiCompareFragment) tabFragment).updateCustomNo(customNo);
        } else if (tabFragment instanceof AmiUnbillFragment) {
            ((AmiUnbillFragment) tabFragment).updateCustomNo(customNo);
        } else if (tabFragment instanceof FeerateTrialFragment) {
            ((FeerateTrialFragment) tabFragment).updateCustomNo(customNo);
        } else if (tabFragment instanceof NilmAnalysisFragment) {
            ((NilmAnalysisFragment) tabFragment).updateCustomNo(customNo);
        } else if (tabFragment instanceof LifeLineSubscriptionFragment) {
            ((LifeLineSubscriptionFragment) tabFragment).updateCustomNo(customNo);
        } else if (tabFragment instanceof SurveyFragment) {
            ((SurveyFragment) tabFragment).updateCustomNo(customNo);
        }

        String verifiedLevel = electricMap.get("verifiedLevel").toString();
        settingButton.setVisibility("1".equals(verifiedLevel) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Switches between the portrait header (data_zone) and the landscape header (data_zone_land)
     * and resizes the surrounding views. Any orientation other than portrait or landscape only
     * copies the text.
     */
    public void adjustLayoutForOrientation(int orientation) {
        LinearLayout dataZonePort = findViewById(R.id.data_zone);
        LinearLayout dataZoneLand = findViewById(R.id.data_zone_land);
        RelativeLayout custZone = findViewById(R.id.cust_zone);
        LinearLayout dataLayout = findViewById(R.id.data_layout);

        final TextView nicknameLandText = findViewById(R.id.nickname_textView_land);
        final TextView addrLandText = findViewById(R.id.custAddr_textView_land);

        ImageView amiBg4 = (ImageView) findViewById(R.id.ami_bg4);

        // The landscape nickname and address are copied from the portrait views once per call, so
        // they show what those views held at that moment. When called from onCreate, that is
        // before onResume binds the account.
        nicknameLandText.setText(nicknameText.getText());
        addrLandText.setText(addressText.getText());

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dataZonePort.setVisibility(View.VISIBLE);
            dataZoneLand.setVisibility(View.GONE);
            // Each resize is posted to the view's queue, so it runs after the current pass instead
            // of inside onCreate or the configuration callback. The casts require custZone and
            // amiBg4 to sit in LinearLayouts and dataLayout to sit in a RelativeLayout.
            custZone.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) custZone.getLayoutParams();
                    // Portrait: the header is 160dp tall, the content starts 200dp from the top,
                    // and the background image is pulled up by 40dp.
                    params.height = globalVariable.dpToPx(BillAmiV3Activity.this, 160);
                    custZone.setLayoutParams(params);
                }
            });
            dataLayout.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
                    params.topMargin = globalVariable.dpToPx(BillAmiV3Activity.this, 200);
                    dataLayout.setLayoutParams(params);
                }
            });
            amiBg4.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) amiBg4.getLayoutParams();
                    params.topMargin = globalVariable.dpToPx(BillAmiV3Activity.this, -40);
                    amiBg4.setLayoutParams(params);
                }
            });
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dataZonePort.setVisibility(View.GONE);
                dataZoneLand.setVisibility(View.VISIBLE);
                custZone.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) custZone.getLayoutParams();
                        // Landscape: the header is 140dp tall and the content starts 170dp from
                        // the top; the background offset stays at -40dp, as in portrait.
                        params.height = globalVariable.dpToPx(BillAmiV3Activity.this, 140);
                        custZone.setLayoutParams(params);
                    }
                });
                dataLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
                        params.topMargin = globalVariable.dpToPx(BillAmiV3Activity.this, 170);
                        dataLayout.setLayoutParams(params);
                    }
                });
                amiBg4.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) amiBg4.getLayoutParams();
                        params.topMargin = globalVariable.dpToPx(BillAmiV3Activity.this, -40);
                        amiBg4.setLayoutParams(params);
                    }
                });
            }
        }
    }

    // 取得使用者的電號資料
    public final void loadElectricList() {
        // If the store has no "electricList", numberList keeps its previous contents, which are
        // empty on the first call.
        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
        if (preferenceStore.hasExtra("electricList")) {
            numberList = (ArrayList) preferenceStore.getExtra("electricList", this);
        }

        // With no accounts, only amiNumberList is cleared; the picker arrays, the selection and
        // the header keep their old values.
        if (numberList.size() == 0) {
            amiNumberList.clear();
        } else {
            amiNumberList.clear();
            for (int i = 0; i < numberList.size(); i++) {
                Map map = (Map) numberList.get(i);

                String isAmi = map.get("ami").toString();
                String verifiedLevel = map.get("verifiedLevel").toString();

                // Keeps entries whose "ami" is the string "true" and whose verifiedLevel is "1" or
                // "9". For example, three AMI accounts with levels "1", "2" and "9" leave two
                // entries.
                if (isAmi.equals("true") && (verifiedLevel.equals("1") || verifiedLevel.equals("9"))) {
                    amiNumberList.add(map);
                }
            }
            // Resized to the filtered count. The selection restarts at 0 and moves below if
            // customNo is found.
            pickerItems = new String[amiNumberList.size()];
            pickerValues = new String[amiNumberList.size()];
            pickerSelectedIdx = 0;

            for (int i = 0; i < amiNumberList.size(); i++) {

                Map map = (Map) amiNumberList.get(i);

                String eNumber = map.get("electricNumber").toString();
                String verifiedLevel = map.get("verifiedLevel").toString();
                String nickname = map.get("nickname").toString();
                // Fallback label built by joining address parts 3 and 4.
                String addr = map.get("electricAddr3").toString() + map.get("electricAddr4").toString();

                // Exactly one part gets parentheses: with an empty nickname the address is
                // wrapped, otherwise the nickname is, and the ternaries below pick the non-empty
                // one. For example, name "N", nickname "" and address parts "A" and "B" give
                // "N(AB)", while nickname "Home" gives "N(Home)".
                if (nickname.equals("")) {
                    addr = "(" + addr + ")";
                } else {
                    nickname = "(" + nickname + ")";
                }

                // verifiedLevel "-1" replaces the account name with the fixed prefix "已過戶". The
                // title is also stored in the entry under "title", alongside pickerItems.
                if ("-1".equals(verifiedLevel)) {
                    pickerItems[i] = "已過戶" + (nickname.equals("") ? addr : nickname);
                    pickerValues[i] = eNumber;
                    map.put("title", "已過戶" + (nickname.equals("") ? addr : nickname));
                } else {
                    pickerItems[i] = map.get("electricName").toString() + (nickname.equals("") ? addr : nickname);
                    pickerValues[i] = eNumber;
                    map.put("title", map.get("electricName").toString() + (nickname.equals("") ? addr : nickname));
                }

                // Keeps the previous selection across reloads: with numbers [A, B, C] and customNo
                // B, the index becomes 1. Without a match, the first entry is selected.
                if (eNumber.equals(customNo)) {
                    pickerSelectedIdx = i;
                }
            }

            // Re-finds the picker button and re-attaches this activity as its listener.
            pickerButton = findViewById(R.id.picker_btn);
            pickerButton.setOnClickListener(this);

            // The index is reset to 0 before matching, so the header is bound whenever the
            // filtered list is non-empty.
            if (pickerSelectedIdx < amiNumberList.size()) {
                bindSelectedElectric();
            }
        }
    }

    //展示電號清單
    public void showElectricPicker() {

        // Builds a new full-width dialog on each call, listing amiNumberList with search, add and
        // edit actions.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v3);

        LinearLayout parentLayout = (LinearLayout) dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(parentLayout);

        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText("請選擇電號");

        // Add and edit both open another screen and close the dialog; onResume reloads the account
        // list when the user returns.
        FrameLayout addButton = (FrameLayout) dialog.findViewById(R.id.add_btn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillAmiV3Activity.this, ENubmerAddV3Activity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView editButton = (TextView) dialog.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillAmiV3Activity.this, ENubmerListV3Activity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        LinearLayout closeButton = (LinearLayout) dialog.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The window matches the screen width, and its height wraps the list.
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        //設置Dialog size
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final ListView listView = (ListView) dialog.findViewById(R.id.number_listView);

        // Rebuilds the titles with the same rules as loadElectricList. It writes into pickerItems
        // and pickerValues by index, so it relies on loadElectricList having sized them to
        // amiNumberList.
        for (int i = 0; i < amiNumberList.size(); i++) {

            Map map = (Map) amiNumberList.get(i);

            String eNumber = map.get("electricNumber").toString();
            String verifiedLevel = map.get("verifiedLevel").toString();
            String nickname = map.get("nickname").toString();
            String addr = map.get("electricAddr3").toString() + map.get("electricAddr4").toString();

            if (nickname.equals("")) {
                addr = "(" + addr + ")";
            } else {
                nickname = "(" + nickname + ")";
            }

            if ("-1".equals(verifiedLevel)) {
                pickerItems[i] = "已過戶" + (nickname.equals("") ? addr : nickname);
                pickerValues[i] = eNumber;
                map.put("title", "已過戶" + (nickname.equals("") ? addr : nickname));
            } else {
                pickerItems[i] = map.get("electricName").toString() + (nickname.equals("") ? addr : nickname);
                pickerValues[i] = eNumber;
                map.put("title", map.get("electricName").toString() + (nickname.equals("") ? addr : nickname));
            }
        }

        // filteredList is reset to every entry each time the dialog opens, so a previous search
        // does not carry over. The adapter gets this same list object, which is why the search
        // below changes it in place and calls notifyDataSetChanged instead of assigning a new
        // list.
        filteredList.clear();
        filteredList.addAll(amiNumberList);
        final MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(BillAmiV3Activity.this, filteredList, customNo);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes filteredList, the adapter's current contents, not
                // amiNumberList, so a pick made after a search still gets the matching entry.
                dialog.dismiss();
                Map m = (Map) filteredList.get(position);

                // Entries with verifiedLevel "-1" only show a notice whose confirm handler is
                // empty, and they are not bound.
                if ("-1".equals(m.get("verifiedLevel").toString())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BillAmiV3Activity.this);
                    builder.setCancelable(false).setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。").setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                    return;
                }

                bindElectric(m);
            }
        });

        final EditText editText = (EditText) dialog.findViewById(R.id.search_editText);

        final LinearLayout noDataZone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        noDataZone.setVisibility(View.GONE);

        TextView searchButton = (TextView) dialog.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search runs only when the button is pressed, not while typing. An empty query
                // restores every entry; otherwise an entry stays if its full address, name, number
                // or nickname contains the query as a case-sensitive substring. For example, "456"
                // keeps the number "0123456789".
                String searchText = editText.getText().toString();

                if (searchText.equals("")) {
                    filteredList.clear();
                    filteredList.addAll(amiNumberList);
                } else {
                    filteredList.clear();

                    for (int i = 0; i < amiNumberList.size(); i++) {
                        Map map = (Map) amiNumberList.get(i);
                        boolean matchAddress = map.get("electricAddr").toString().contains(searchText);
                        boolean matchName = map.get("electricName").toString().contains(searchText);
                        boolean matchENumber = map.get("electricNumber").toString().contains(searchText);
                        boolean matchNickname = map.get("nickname").toString().contains(searchText);
                        if (matchAddress || matchName || matchENumber || matchNickname) {
                            filteredList.add(map);
                        }
                    }
                }

                // The no-data panel is hidden first and shown again only for an empty result.
                noDataZone.setVisibility(View.GONE);
                if (filteredList.size() == 0) {
                    noDataZone.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();

                globalVariable.hideKeyboard(editText);
            }
        });

        dialog.show();
    }

    /**
     * Shows a non-cancelable dialog with the questionnaire's subject and description. A null
     * finishQuestionnaireType marks the back-button path, where either button finishes the
     * activity after its own action.
     */
    public final void showQuestionnaireDialog(final HashMap dataMap, final String finishQuestionnaireType) {
        // Same application object as the field, fetched again into a local variable.
        final GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();

        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.layout_questionnaire_dialog_v3);

        Window window = dialog.getWindow();

        WindowManager.LayoutParams param = window.getAttributes();
        param.gravity = Gravity.CENTER;
        window.setAttributes(param);
        // Width is the display width minus 40dp. For example, a 1080-pixel display with dpToPx(40)
        // returning 120 gives 960 pixels.
        window.setLayout(GlobalVariable.getDisplayWidth(BillAmiV3Activity.this) - globalVariable.dpToPx(BillAmiV3Activity.this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        final TextView titleText = (TextView) dialog.findViewById(R.id.title1_textView);
        final TextView descText = (TextView) dialog.findViewById(R.id.title3_textView);
        titleText.setText(dataMap.get("subject").toString());
        descText.setText(dataMap.get("description").toString());

        TextView sendBtnText = (TextView) dialog.findViewById(R.id.send_btn_textView);
        LinearLayout closeBtn = (LinearLayout) dialog.findViewById(R.id.close_btn);

        LinearLayout okBtn = (LinearLayout) dialog.findViewById(R.id.send_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Bundle bundle = new Bundle();
                // The map is passed whole as the serializable extra "dataMap" and also entry by
                // entry as string extras built from each value's toString.
                bundle.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(BillAmiV3Activity.this, QuestionnaireDetailV3Activity.class);
                intent.putExtras(bundle);

                Set<String> keys = dataMap.keySet();
                for (String key : keys) {
                    intent.putExtra(key, dataMap.get(key).toString());
                }
                // Prefixes the tab type with the "8" used in the request path, giving for example
                // "82" for the compare tab. On the back path the type is null, and string
                // concatenation yields "8null".
                intent.putExtra("RandomType", "8" + finishQuestionnaireType);
                startActivity(intent);
                // Finishing right after startActivity opens the questionnaire while this screen
                // closes.
                if (finishQuestionnaireType == null) {
                    finish();
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (finishQuestionnaireType == null) {
                    finish();
                }
            }
        });

        dialog.show();
    }

    // 點選第五個分頁並捲動至該分頁
    public void selectTab5() {
        // performClick goes through onClick, so the NILM tab appears only after the
        // maintenance-notice request returns, while the scroll is posted at once.
        typeButton5.performClick();
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                int x = typeButton5.getLeft();
                int y = typeButton5.getTop();

                horizontalScrollView.scrollTo(x, y);
            }
        });
    }

    // 點選第七個分頁並捲動至該分頁
    public void selectTab7() {
        // Tab 7 switches synchronously inside onClick, then the strip scrolls to it after layout.
        typeButton7.performClick();
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                int x = typeButton7.getLeft();
                int y = typeButton7.getTop();

                horizontalScrollView.scrollTo(x, y);
            }
        });
    }

    /**
     * Handles every registered button by view id. Each call builds a fresh arguments bundle from
     * the current customNo and the launch extras, so this.bundle must be non-null whenever a
     * button fires.
     */
    @Override
    public void onClick(View v) {

        Bundle bundle = new Bundle();
        bundle.putString("customNo", customNo);
        // lastTotalAmount is copied even when absent (as null), while type is copied only when
        // present.
        bundle.putString("lastTotalAmount", this.bundle.getString("lastTotalAmount"));

        if (this.bundle.containsKey("type")) {
            bundle.putString("type", this.bundle.getString("type"));
        }

        switch (v.getId()) {
            case R.id.picker_btn:
                showElectricPicker();
                break;
            // Each tab case follows the same steps: the announcement or questionnaire request,
            // title colors, underline drawables, listener rewiring, and a replace transaction
            // tagged per tab. The questionnaire check comes before the replace so that it sees the
            // outgoing fragment.
            case R.id.type_btn1:

                // Tabs 1 and 2 both show the power-info announcement; tab 4 shows the power-rate
                // one.
                loadPowerInfoNote();

                checkQuestionnaire(false);

                tabTitle1.setTextColor(getResources().getColor(R.color.default_green));
                tabTitle2.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle3.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle4.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle5.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle6.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle7.setTextColor(getResources().getColor(R.color.text_666666));

                tabUnderline1.setBackgroundResource(R.drawable.pager_selected_v03);
                tabUnderline2.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline3.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline4.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline5.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline6.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline7.setBackgroundResource(R.drawable.pager_unselected_v03);

                transaction = manager.beginTransaction();
                Fragment fragment = new ChartFragment();
                fragment.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment, "billAmiTab1V3Fragment");
                transaction.commit();

                // The selected tab loses its listener and every other tab gets this activity back,
                // so only unselected tabs respond.
                typeButton1.setOnClickListener(null);
                typeButton2.setOnClickListener(this);
                typeButton3.setOnClickListener(this);
                typeButton4.setOnClickListener(this);
                typeButton5.setOnClickListener(this);
                typeButton6.setOnClickListener(this);
                typeButton7.setOnClickListener(this);
                break;
            case R.id.type_btn2:
                loadPowerInfoNote();

                checkQuestionnaire(false);

                tabTitle2.setTextColor(getResources().getColor(R.color.default_green));
                tabTitle1.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle3.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle4.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle5.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle6.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle7.setTextColor(getResources().getColor(R.color.text_666666));

                tabUnderline2.setBackgroundResource(R.drawable.pager_selected_v03);
                tabUnderline1.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline3.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline4.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline5.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline5.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline6.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline7.setBackgroundResource(R.drawable.pager_unselected_v03);

                typeButton2.setOnClickListener(null);
                typeButton1.setOnClickListener(this);
                typeButton3.setOnClickListener(this);
                typeButton4.setOnClickListener(this);
                typeButton5.setOnClickListener(this);
                typeButton6.setOnClickListener(this);
                typeButton7.setOnClickListener(this);

                transaction = manager.beginTransaction();
                Fragment fragment2 = new AmiCompareFragment();
                fragment2.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment2, "billAmiTab2V3Fragment");
                transaction.commit();
                break;
            case R.id.type_btn3:
                // Guards against running this case again within 500 ms; the Handler below, created
                // on the main thread, clears the flag when that time has passed.
                if (tab3Clicked)
                    return;
                tab3Clicked = true;

                checkQuestionnaire(false);

                tabTitle3.setTextColor(getResources().getColor(R.color.default_green));
                tabTitle1.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle2.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle4.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle5.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle6.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle7.setTextColor(getResources().getColor(R.color.text_666666));

                tabUnderline3.setBackgroundResource(R.drawable.pager_selected_v03);
                tabUnderline1.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline2.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline4.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline5.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline6.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline7.setBackgroundResource(R.drawable.pager_unselected_v03);

                typeButton3.setOnClickListener(null);

                typeButton1.setOnClickListener(this);
                typeButton2.setOnClickListener(this);
                typeButton4.setOnClickListener(this);
                typeButton5.setOnClickListener(this);
                typeButton6.setOnClickListener(this);
                typeButton7.setOnClickListener(this);

                transaction = manager.beginTransaction();
                Fragment fragment4 = new AmiUnbillFragment();
                fragment4.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment4, "billAmiTab3V3Fragment");
                transaction.commit();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tab3Clicked = false;
                    }
                }, 500);
                break;
            case R.id.type_btn4:

                checkQuestionnaire(false);

                tabTitle4.setTextColor(getResources().getColor(R.color.default_green));
                tabTitle1.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle2.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle3.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle5.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle6.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle7.setTextColor(getResources().getColor(R.color.text_666666));

                tabUnderline4.setBackgroundResource(R.drawable.pager_selected_v03);
                tabUnderline1.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline2.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline3.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline5.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline6.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline7.setBackgroundResource(R.drawable.pager_unselected_v03);

                typeButton4.setOnClickListener(null);

                typeButton1.setOnClickListener(this);
                typeButton2.setOnClickListener(this);
                typeButton3.setOnClickListener(this);
                typeButton5.setOnClickListener(this);
                typeButton6.setOnClickListener(this);
                typeButton7.setOnClickListener(this);

                transaction = manager.beginTransaction();
                Fragment fragment3 = new FeerateTrialFragment();
                fragment3.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment3, "billAmiTab4V3Fragment");
                transaction.commit();

                // Requested after the commit, and the note is shown when the response arrives.
                loadPowerRateNote();
                break;
            case R.id.type_btn5:
                // Tabs 5 and 6 do not switch here. loadMaintainNotice first checks for a
                // maintenance notice and calls showTab with this bundle unless the notice blocks
                // the tab.
                loadMaintainNotice("NILM", bundle);
                break;
            case R.id.type_btn6:
                loadMaintainNotice("LLS", bundle);
                break;
            case R.id.type_btn7:

                checkQuestionnaire(false);

                tabTitle7.setTextColor(getResources().getColor(R.color.default_green));
                tabTitle1.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle2.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle3.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle4.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle5.setTextColor(getResources().getColor(R.color.text_666666));
                tabTitle6.setTextColor(getResources().getColor(R.color.text_666666));

                tabUnderline7.setBackgroundResource(R.drawable.pager_selected_v03);
                tabUnderline1.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline2.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline3.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline4.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline5.setBackgroundResource(R.drawable.pager_unselected_v03);
                tabUnderline6.setBackgroundResource(R.drawable.pager_unselected_v03);

                typeButton7.setOnClickListener(null);

                typeButton1.setOnClickListener(this);
                typeButton2.setOnClickListener(this);
                typeButton3.setOnClickListener(this);
                typeButton4.setOnClickListener(this);
                typeButton5.setOnClickListener(this);
                typeButton6.setOnClickListener(this);

                transaction = manager.beginTransaction();
                Fragment fragment6 = new SurveyFragment();
                fragment6.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment6, "billAmiTab7V3Fragment");
                transaction.commit();
                break;
            // Forwards the unmasked account details with the notification settings. The settings
            // button is visible only for verifiedLevel "1".
            case R.id.ami_setting_btn:
                bundle.putString("notifyLimit", notifyLimit);
                bundle.putString("notifyBillBudget", notifyBudget);
                bundle.putString("custAddr", electricAddress);
                bundle.putString("custName", electricName);
                bundle.putString("nickname", nickname);
                Intent settingIntent = new Intent(BillAmiV3Activity.this, BillAmiSettingV3Activity.class);
                settingIntent.putExtras(bundle);
                startActivity(settingIntent);
                break;
            // The back arrow behaves like the system back key, leaving the finish to the
            // questionnaire request.
            case R.id.back_btn:
                //返回按鈕
                checkQuestionnaire(true);

                break;
            default:
                break;
        }
    }

    /**
     * Set while the tab 3 case handles a selection and cleared 500 ms later.
     */
    public boolean tab3Clicked = false;

    /**
     * super is not called, so back never finishes the activity directly. It closes only through
     * fetchQuestionnaire's callbacks or the questionnaire dialog.
     */
    @Override
    public void onBackPressed() {
        checkQuestionnaire(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs instead of a restart only when the activity handles orientation changes itself; the
        // header layout is then re-applied for the new orientation.
        super.onConfigurationChanged(newConfig);
        adjustLayoutForOrientation(newConfig.orientation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return, so accounts added or edited from the picker's
        // screens appear when the user comes back.
        loadElectricList();
    }

    /**
     * Performs the UI switch for tab 5 ("NILM") or tab 6 ("LLS") after loadMaintainNotice; any
     * other type does nothing. The bundle parameter shadows the field, which is why the launch
     * type is read through this.bundle.
     */
    public final void showTab(String type, Bundle bundle) {
        if ("NILM".equals(type)) {
            // The questionnaire check comes before the replace, as in onClick, so it targets the
            // tab being left.
            checkQuestionnaire(false);

            tabTitle5.setTextColor(getResources().getColor(R.color.default_green));
            tabTitle1.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle2.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle3.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle4.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle6.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle7.setTextColor(getResources().getColor(R.color.text_666666));

            tabUnderline5.setBackgroundResource(R.drawable.pager_selected_v03);
            tabUnderline1.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline2.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline3.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline4.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline6.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline7.setBackgroundResource(R.drawable.pager_unselected_v03);

            typeButton5.setOnClickListener(null);

            typeButton1.setOnClickListener(this);
            typeButton2.setOnClickListener(this);
            typeButton3.setOnClickListener(this);
            typeButton4.setOnClickListener(this);
            typeButton6.setOnClickListener(this);
            typeButton7.setOnClickListener(this);

            transaction = manager.beginTransaction();
            Fragment fragment5 = new NilmAnalysisFragment();
            fragment5.setArguments(bundle);
            transaction.replace(R.id.fragment_container, fragment5, "billAmiTab21V3Fragment");
            transaction.commit();

            // When the activity was launched with type "point", it is added to the application's
            // finishableActivitiesV list each time this tab is shown.
            if (this.bundle.containsKey("type") && "point".equals(this.bundle.getString("type"))) {
                globalVariable.finishableActivitiesV.add(this);
            }
        } else if ("LLS".equals(type)) {
            checkQuestionnaire(false);

            tabTitle6.setTextColor(getResources().getColor(R.color.default_green));
            tabTitle1.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle2.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle3.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle4.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle5.setTextColor(getResources().getColor(R.color.text_666666));
            tabTitle7.setTextColor(getResources().getColor(R.color.text_666666));

            tabUnderline6.setBackgroundResource(R.drawable.pager_selected_v03);
            tabUnderline1.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline2.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline3.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline4.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline5.setBackgroundResource(R.drawable.pager_unselected_v03);
            tabUnderline7.setBackgroundResource(R.drawable.pager_unselected_v03);

            typeButton6.setOnClickListener(null);

            typeButton1.setOnClickListener(this);
            typeButton2.setOnClickListener(this);
            typeButton3.setOnClickListener(this);
            typeButton4.setOnClickListener(this);
            typeButton5.setOnClickListener(this);
            typeButton7.setOnClickListener(this);

            transaction = manager.beginTransaction();
            Fragment fragment6 = new LifeLineSubscriptionFragment();
            fragment6.setArguments(bundle);
            transaction.replace(R.id.fragment_container, fragment6, "billAmiTab6V3Fragment");
            transaction.commit();

            if (this.bundle.containsKey("type") && "point".equals(this.bundle.getString("type"))) {
                globalVariable.finishableActivitiesV.add(this);
            }
        }
    }

    /**
     * Posts an empty body with the stored access token and, on code 1, shows the returned
     * announcement. Type "L" gets a two-button dialog whose confirm opens the link; any other type
     * shows the content in a simple dialog. Other codes show nothing.
     */
    public final void loadPowerInfoNote() {

        progressDialog.show();

        HashMap requestMap = new HashMap();

        new RequestTask().execute("POST", "announcement/power-info/note", globalVariable.getStringPreference("access_token", this), requestMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    // A missing key or a code that is not an Integer throws and is swallowed by
                    // the catch, so the spinner is still dismissed below.
                    int code = (int) responseMap.get("code");
                    if (code == 1) {
                        Map data = (Map) responseMap.get("data");

                        final String type = data.get("type").toString();
                        final String msg = data.get("content").toString();
                        if ("L".equals(type)) {
                            String btnName = data.get("submitName").toString();
                            String link = data.get("link").toString();
                            // The dialog is shown first, and then its window content is replaced
                            // with the inflated layout, so the AlertDialog's own layout is not
                            // used.
                            final AlertDialog dialog = new AlertDialog.Builder(BillAmiV3Activity.this, R.style.errorDialog_v2).create();
                            dialog.setCancelable(false);
                            dialog.show();

                            View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

                            Window window = dialog.getWindow();
                            window.setContentView(dialogLayout);

                            TextView msgText = dialogLayout.findViewById(R.id.msg_textView);

                            msgText.setText(msg);

                            LinearLayout okBtn = dialogLayout.findViewById(R.id.ok_btn);
                            LinearLayout closeBtn = dialogLayout.findViewById(R.id.close_btn);
                            TextView closeText = dialogLayout.findViewById(R.id.close_textView);

                            TextView okText = dialogLayout.findViewById(R.id.ok_textView);
                            okText.setText(btnName);

                            closeText.setText(getResources().getString(R.string.dialog_btn_cancel));
                            closeBtn.setVisibility(View.VISIBLE);

                            final String finalLink = link;
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    // The link from the response is opened with ACTION_VIEW by
                                    // whichever app handles it.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
                                    startActivity(intent);
                                }
                            });

                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            globalVariable.showSimpleErrorDialog(BillAmiV3Activity.this, msg);
                        }
                    }
                } catch (Exception e) {

                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap) {
                // A login timeout only dismisses the spinner here.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Same flow as loadPowerInfoNote but against the power-rate endpoint; onClick calls it after
     * switching to tab 4.
     */
    public final void loadPowerRateNote() {

        progressDialog.show();

        HashMap requestMap = new HashMap();

        new RequestTask().execute("POST", "announcement/power-rate/note", globalVariable.getStringPreference("access_token", this), requestMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    int code = (int) responseMap.get("code");
                    if (code == 1) {
                        Map data = (Map) responseMap.get("data");

                        String type = data.get("type").toString();
                        final String msg = data.get("content").toString();
                        if ("L".equals(type)) {
                            String btnName = data.get("submitName").toString();
                            String link = data.get("link").toString();
                            final AlertDialog dialog = new AlertDialog.Builder(BillAmiV3Activity.this, R.style.errorDialog_v2).create();
                            dialog.setCancelable(false);
                            dialog.show();

                            View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

                            Window window = dialog.getWindow();
                            window.setContentView(dialogLayout);

                            TextView msgText = dialogLayout.findViewById(R.id.msg_textView);

                            msgText.setText(msg);

                            LinearLayout okBtn = dialogLayout.findViewById(R.id.ok_btn);
                            LinearLayout closeBtn = dialogLayout.findViewById(R.id.close_btn);
                            TextView closeText = dialogLayout.findViewById(R.id.close_textView);

                            TextView okText = dialogLayout.findViewById(R.id.ok_textView);
                            okText.setText(btnName);

                            closeText.setText(getResources().getString(R.string.dialog_btn_cancel));
                            closeBtn.setVisibility(View.VISIBLE);

                            final String finalLink = link;
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
                                    startActivity(intent);
                                }
                            });

                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            globalVariable.showSimpleErrorDialog(BillAmiV3Activity.this, msg);
                        }
                    }
                } catch (Exception e) {

                }
                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseMap) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends a GET without a token for the notice of the given type ("NILM" or "LLS"), then decides
     * whether to call showTab. No notice, a code other than 1, or any exception shows the tab. A
     * notice of type "L" offers a link, but neither of its buttons shows the tab. Any other notice
     * shows the tab from its OK button unless interrupt is "Y". A login timeout does nothing, so
     * the tab stays unchanged.
     */
    public final void loadMaintainNotice(final String type, final Bundle bundle) {

        HashMap requestMap = new HashMap();

        new RequestTask().execute("GET", "homeAnnouncement/cdn/maintain/" + type, "", requestMap, this, new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                try {
                    int code = (int) responseMap.get("code");
                    if (code == 1) {

                        // An empty string in data means no notice is active.
                        if (!responseMap.get("data").toString().equals("")) {
                            Map data = (Map) responseMap.get("data");

                            final String interrupt = data.get("interrupt").toString();
                            final String noticeType = data.get("type").toString();
                            final String msg = data.get("content").toString();
                            if ("L".equals(noticeType)) {
                                String btnName = data.get("submitName").toString();
                                String link = data.get("link").toString();
                                final AlertDialog dialog = new AlertDialog.Builder(BillAmiV3Activity.this, R.style.errorDialog_v2).create();
                                dialog.setCancelable(false);
                                dialog.show();

                                View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

                                Window window = dialog.getWindow();
                                window.setContentView(dialogLayout);

                                TextView msgText = dialogLayout.findViewById(R.id.msg_textView);

                                msgText.setText(msg);

                                LinearLayout okBtn = dialogLayout.findViewById(R.id.ok_btn);
                                LinearLayout closeBtn = dialogLayout.findViewById(R.id.close_btn);
                                TextView closeText = dialogLayout.findViewById(R.id.close_textView);

                                TextView okText = dialogLayout.findViewById(R.id.ok_textView);
                                okText.setText(btnName);

                                closeText.setText(getResources().getString(R.string.dialog_btn_cancel));
                                closeBtn.setVisibility(View.VISIBLE);

                                final String finalLink = link;
                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // With interrupt "Y", the OK button only closes the
                                        // dialog.
                                        if (!"Y".equals(interrupt)) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
                                            startActivity(intent);
                                        }
                                    }
                                });

                                closeBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                                // The dialog's decor view is excluded from accessibility.
                                dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BillAmiV3Activity.this, R.style.errorDialog_v2);

                                final AlertDialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.show();

                                // Other notice types use the v3 dialog layout, and only its OK
                                // button is wired here.
                                View dialogLayout = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);

                                Window window = dialog.getWindow();
                                window.setContentView(dialogLayout);

                                TextView msgText = dialogLayout.findViewById(R.id.msg_textView);

                                msgText.setText(msg);

                                LinearLayout okBtn = dialogLayout.findViewById(R.id.ok_btn);

                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // interrupt "Y" blocks the tab; otherwise OK continues to
                                        // showTab with the same type and bundle.
                                        if (!"Y".equals(interrupt)) {
                                            showTab(type, bundle);
                                        }
                                    }
                                });
                                dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            }
                        } else {
                            showTab(type, bundle);
                        }
                    } else {
                        showTab(type, bundle);
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    showTab(type, bundle);
                }
            }

            @Override
            public void loginTimeOut(Map responseMap) {

            }
        });
    }

    /**
     * Asks the server for a random questionnaire of the given type under group 8. finishLast true
     * marks the back path: every outcome without a questionnaire finishes the activity, and a
     * questionnaire is shown with a null type so that its dialog finishes it. For example,
     * pressing back on the compare tab posts to /questionnaire/random/8/2.
     */
    public final void fetchQuestionnaire(final String finishQuestionnaireType, final boolean finishLast) {

        progressDialog.show();

        HashMap requestMap = new HashMap();
        new RequestTask().execute("POST", "/questionnaire/random/8/" + finishQuestionnaireType, globalVariable.getStringPreference("access_token", this), requestMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map responseMap) {
                // Dismissed first because every branch below either shows a dialog, finishes, or
                // does nothing further.
                progressDialog.dismiss();
                try {
                    int code = (int) responseMap.get("code");
                    if (code == 1) {
                        // An empty string in data means no questionnaire is available.
                        if (!"".equals(responseMap.get("data"))) {
                            HashMap dataMap = (HashMap) responseMap.get("data");
                            if (finishLast) {
                                showQuestionnaireDialog(dataMap, null);
                            } else {
                                showQuestionnaireDialog(dataMap, finishQuestionnaireType);
                            }
                        } else {
                            if (finishLast) {
                                finish();
                            }
                        }
                    } else {
                        if (finishLast) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    // A malformed response is handled like a response with no questionnaire.
                    if (finishLast) {
                        finish();
                    }
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map responseMap) {
                // On a login timeout the activity stays open, even on the back path.
                progressDialog.dismiss();
            }
        });
    }
}
