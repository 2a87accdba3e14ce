/*
 * Shows one electricity account's usage screen: a header with the selected account, a scrollable
 * row of six tab buttons that swap fragments inside R.id.fragment_container, and a picker dialog
 * for switching accounts. The accounts come from the "electricList" extra in ExtendedDataHolder
 * and are filtered into amiElectricList on every onResume, after which the header is filled from
 * the entry whose number equals customNo. Changing tabs or going back can ask the server for a
 * questionnaire, and the isInit flag keeps the tab chosen at launch from asking. Tabs 1, 2 and 4
 * also fetch an announcement and show it in a dialog, and a separate dialog sends a new notify
 * limit for the current account to the server. The lifecycle order matters: onCreate runs
 * declare(), which may select a tab by performClick, and onResume then fills the list and the
 * header.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Every header control and tab button uses this activity as its click listener, and onClick
 * dispatches on the view id; a tab's own listener is removed while that tab is selected.
 */
public class BillAmiActivity extends com.renratix.mobilecounter.android.app.v2.BasicActivity implements View.OnClickListener {

    private static final String TAG = "BillAmiActivity";

    public Bundle bundle;
    /**
     * These are parallel arrays with one slot per amiElectricList entry: the display title and the
     * electric number. setPickerData re-sizes them and show() rewrites them in place, and they
     * start as one-element arrays so they are never null.
     */
    private String[] status_array = {""};
    private String[] statusCodes = {""};
    /**
     * Index into amiElectricList of the account shown in the header. setPickerData sets it when an
     * entry's electricNumber equals customNo. Because it starts at 0, the first filtered entry is
     * shown on the first resume when customNo matches nothing.
     */
    public int choosedStatus = 0;
    public static final int ZERO_CODE = 0;
    /**
     * A new transaction is begun before every replace because a committed FragmentTransaction
     * cannot be reused, and this field only holds the latest one.
     */
    public FragmentTransaction transaction;
    /**
     * Fields of the account now in the header, copied from its map by both setCustData variants.
     * customNo goes into every tab's arguments and into the notify-limit request, and the other
     * values go to the settings screen.
     */
    public String nickname,
            custAddr,customNo,custName,

    notifyLimit,notifyBillBudget;
    public GlobalVariable globalVariable;
    public TextView nickname_textView,
    custNo_textView,
    custAddr_textView,
    custName_textView;
    /**
     * The full account list read from the holder's "electricList". It keeps its previous contents
     * when the holder has no such extra.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Subset of electricList with ami "true" and verifiedLevel "1" or "9", in the original order.
     * It holds the same map objects, so a write to one entry shows in both lists.
     */
    public ArrayList amiElectricList = new ArrayList();
    /**
     * Backing list of the picker adapter. show() copies amiElectricList into it and the search
     * button narrows it in place, so adapter positions always index this list.
     */
    public ArrayList dataList = new ArrayList();
    /**
     * One progress dialog serves every request in this class, and each response handler dismisses
     * it, including on login time-out.
     */
    public Dialog progress_dialog;
    public ImageView back_btn;
    public LinearLayout picker_btn;
    public LinearLayout data_zone;
    public Fragment currentFragment;
    public TextView ami_setting_btn;
    /**
     * Six tab buttons, each with a title text and an underline view below; the same digit in each
     * group belongs to the same tab.
     */
    public RelativeLayout type_btn1,type_btn2,type_btn3,type_btn4,type_btn5,type_btn6;
    public TextView title1_textView,title2_textView,title3_textView,title4_textView,title5_textView,title6_textView;
    public View underline_view1,underline_view2,underline_view3,underline_view4,underline_view5,underline_view6;
    public FragmentManager manager;

    public TextView title_textView;
    /**
     * Arrow images at the two ends of the tab strip, switched by the scroll listener in declare().
     */
    public ImageView left_image;
    public ImageView right_image;

    /**
     * Stays true until declare() has picked the starting tab, and while it is true getRandomType
     * sends no request. The reset sits inside the bundle check, so a launch without extras leaves
     * it true.
     */
    public boolean isInit = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_ami_v2);
        bundle = this.getIntent().getExtras();

        declare();


    }

    /**
     * Binds the views, registers the click listeners and picks the starting tab from the intent's
     * "funcName" extra. It runs once per onCreate, before onResume has filled amiElectricList, so
     * at this point customNo holds only the launch value.
     */
    private void declare(){
        // The Application object is cast to GlobalVariable, and every dialog, preference and
        // request helper below goes through this instance.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);
        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(BillAmiActivity.this);
        Map memberData = (Map)extendedDataHolder.getExtra("memberData", BillAmiActivity.this);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        picker_btn = findViewById(R.id.picker_btn);
        picker_btn.setOnClickListener(this);
        data_zone = findViewById(R.id.data_zone);
        custName_textView = findViewById(R.id.custName_textView);
        custAddr_textView = findViewById(R.id.custAddr_textView);
        custAddr_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        custNo_textView = findViewById(R.id.custNo_textView);
        nickname_textView = findViewById(R.id.nickname_textView);
        nickname_textView.setVisibility(View.VISIBLE);
        type_btn1 = findViewById(R.id.type_btn1);type_btn1.setOnClickListener(this);
        type_btn2 = findViewById(R.id.type_btn2);type_btn2.setOnClickListener(this);
        type_btn3 = findViewById(R.id.type_btn3);type_btn3.setOnClickListener(this);
        type_btn4 = findViewById(R.id.type_btn4);type_btn4.setOnClickListener(this);
        type_btn5 = findViewById(R.id.type_btn5);type_btn5.setOnClickListener(this);
        type_btn6 = findViewById(R.id.type_btn6);type_btn6.setOnClickListener(this);
        ami_setting_btn = findViewById(R.id.ami_setting_btn);ami_setting_btn.setOnClickListener(this);
        title1_textView = findViewById(R.id.title1_textView);
        title2_textView = findViewById(R.id.title2_textView);
        title3_textView = findViewById(R.id.title3_textView);
        title4_textView = findViewById(R.id.title4_textView);
        title5_textView = findViewById(R.id.title5_textView);
        title6_textView = findViewById(R.id.title6_textView);
        underline_view1 = findViewById(R.id.underline_view1);
        underline_view2 = findViewById(R.id.underline_view2);
        underline_view3 = findViewById(R.id.underline_view3);
        underline_view4 = findViewById(R.id.underline_view4);
        underline_view5 = findViewById(R.id.underline_view5);
        underline_view6 = findViewById(R.id.underline_view6);
        left_image = findViewById(R.id.left_image);
        right_image = findViewById(R.id.right_image);

        final HorizontalScrollView horizontalScrollView = findViewById(R.id.horizontalScrollView);

        // Sets the arrow images from the scroll position. At the left edge only the left arrow is
        // hidden, between the edges both are shown, and at the right edge the right arrow is
        // hidden. The listener fires only on scroll changes, so the arrows keep their layout state
        // until the first scroll.
        horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                /* Update UI according to scroll position */
                if(horizontalScrollView.canScrollHorizontally(1)){
                    if(!horizontalScrollView.canScrollHorizontally(-1)){
                        left_image.setVisibility(View.INVISIBLE);
                    }else{
                        left_image.setVisibility(View.VISIBLE);
                        right_image.setVisibility(View.VISIBLE);
                    }

                }else{
                    right_image.setVisibility(View.INVISIBLE);

                }
            }
        });



        // The launch value of customNo decides which entry setPickerData selects on the first
        // resume. Without extras it stays null, and the first filtered entry is shown.
        if(bundle!=null) {
            customNo = (String) bundle.getString("customNo");
        }

        // The default Tab1 fragment is added only when the container is empty. After recreation,
        // the FragmentManager restores the previous fragment and this branch is skipped. It is
        // reached when the "funcName" extra is absent or matches none of the names above.
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        manager = getFragmentManager();
        String tag = currentFragment+"";
        if(bundle!=null){

            // A recognised funcName opens its tab through a synchronous performClick, which runs
            // onClick right away. isInit is still true at that point, so getRandomType skips the
            // questionnaire for this first selection.
            if("用電比較".equals(bundle.getString("funcName"))){
                type_btn2.performClick();
            }else if("住宅用電分析".equals(bundle.getString("funcName"))){
                type_btn5.performClick();
            }else if("費率計算".equals(bundle.getString("funcName"))){
                type_btn4.performClick();
                // post delays the scroll until the view has been laid out, when
                // type_btn4.getLeft() has its measured value. Read before the first layout pass, a
                // view's position is still 0.
                horizontalScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolling to the tab's left edge brings tab 4 to the start of the strip,
                        // as far as the scroll range allows.
                        int left = type_btn4.getLeft();
                        int top = type_btn4.getTop();
                        horizontalScrollView.scrollTo(left,top);
                    }
                });
            }else if("未出帳用電量".equals(bundle.getString("funcName"))){
                type_btn3.performClick();
            } else if(currentFragment==null) {
                String fragmentName = "billAmiTab1Fragment";
                // This uses the same fragment class and tag as the type_btn1 click, but its
                // arguments carry only customNo. Removing type_btn1's listener marks tab 1 as
                // selected, as onClick does for a clicked tab.
                transaction = manager.beginTransaction();
                BillAmiTab1Fragment fragment = new BillAmiTab1Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("customNo", customNo);
                fragment.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment, fragmentName);
                transaction.commit();
                getAmiPowerInfoNote();
                type_btn1.setOnClickListener(null);
            }
            // Cleared on every path with extras, after any performClick above has already run.
            isInit = false;
        }

        // The sixth tab becomes visible only when the isLlsSwitch boolean resource is true.
        // Otherwise the visibility from the layout stands.
        if(getResources().getBoolean(R.bool.isLlsSwitch)) {
            type_btn6.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds amiElectricList and the picker titles from the shared list, then refreshes the
     * header. onResume calls it, so it also runs whenever the user returns from the add, list or
     * settings screens opened here. Each entry must carry non-null ami, verifiedLevel,
     * electricNumber, nickname, electricAddr3, electricAddr4 and electricName values, because each
     * is read with toString().
     */
    private void setPickerData(){
        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(BillAmiActivity.this);
        if(extendedDataHolder.hasExtra("electricList")) {
            electricList = (ArrayList) extendedDataHolder.getExtra("electricList", BillAmiActivity.this);
        }
        int size = electricList.size();
        // With no accounts, the filtered list is emptied and the method returns. The arrays,
        // choosedStatus and the header keep their earlier contents.
        if(electricList.size()==0) {
            amiElectricList.clear();
            return;
        } else{
            amiElectricList.clear();
        }

        for(int i=0;i<electricList.size();i++) {
            Map map = (Map) electricList.get(i);
            String ami = map.get("ami").toString();
            String verifiedLevel = map.get("verifiedLevel").toString();
            // For example, ami "true" with level "9" is kept, while ami "true" with level "0" or
            // ami "false" with level "1" is dropped.
            if(ami.equals("true") && (verifiedLevel.equals("1") || verifiedLevel.equals("9")))
                amiElectricList.add(map);
        }

        // The arrays are sized to the filtered count, so slot i of each describes
        // amiElectricList.get(i).
        status_array = new String[amiElectricList.size()];
        statusCodes = new String[amiElectricList.size()];
        for(int i=0;i<amiElectricList.size();i++) {
            Map map = (Map) amiElectricList.get(i);
            String electricNumber = map.get("electricNumber").toString();
            String verifiedLevel = map.get("verifiedLevel").toString();
            String electricNickname = map.get("nickname").toString();
            // The suffix in parentheses is the nickname when one is set, otherwise address parts 3
            // and 4 joined. For example, nickname "" with parts "X" and "Y" gives "(XY)", and the
            // title becomes electricName + "(XY)".
            String electricAddr = map.get("electricAddr3").toString()+map.get("electricAddr4").toString();
            if(electricNickname.equals(""))
                electricAddr = ScreenSnippets.concat("(",electricAddr,")");
            else
                electricAddr = ScreenSnippets.concat("(",electricNickname,")");

            // For verifiedLevel "-1" the fixed "已過戶" text takes the place of the name. The title
            // is also written into the entry map under "title", so every list that holds the same
            // map object sees it.
            if("-1".equals(verifiedLevel)){
                status_array[i] = ScreenSnippets.concat("已過戶",electricAddr);
                statusCodes[i] = electricNumber;
                map.put("title",ScreenSnippets.newStringBuilder("已過戶").append(electricAddr).toString());
            }else {
                status_array[i] = map.get("electricName").toString() + electricAddr;
                statusCodes[i] = electricNumber;
                map.put("title", new StringBuilder().append(map.get("electricName").toString()).append(electricAddr).toString());
            }
            // If two entries share an electric number, the later one wins because the loop keeps
            // overwriting choosedStatus.
            if(electricNumber.equals(customNo)){
                choosedStatus = i;
            }
        }

        // Looks up the picker button again and re-registers it; it is the same view that declare()
        // wired.
        picker_btn = findViewById(R.id.picker_btn);picker_btn.setOnClickListener(this);
        // choosedStatus may be left over from an earlier, longer list, so the header is refreshed
        // only when it points into the current list.
        if(choosedStatus>=0 && choosedStatus<amiElectricList.size()){
            setCustData();
        }

    }

    /**
     * Fills the header from the entry at choosedStatus and copies its fields, replacing customNo
     * with that entry's number. Unlike setCustData(Map), it does not tell the visible tab fragment
     * to reload.
     */
    private void setCustData(){
        data_zone.setVisibility(View.VISIBLE);
        Map map = (Map) amiElectricList.get(choosedStatus);
        ScreenSnippets.setTextFromMap(map, "electricName", custName_textView);
        // Masking runs after setTextFromMap, so it acts on the text just placed in each view.
        globalVariable.maskMiddleTextView(custName_textView);
        ScreenSnippets.setTextFromMap(map, "electricAddr", custAddr_textView);
        globalVariable.maskTextView(custAddr_textView);
        custNo_textView.setText(InputValidator.formatBarcode(map.get("electricNumber").toString()));
        custNo_textView.setTag(map.get("electricNumber").toString());
        nickname_textView.setText(String.valueOf(map.get("nickname")));
        customNo = map.get("electricNumber").toString();
        notifyLimit = map.get("notifyLimit").toString();
        // String.valueOf turns a missing notifyBillBudget into "null" rather than throwing, but
        // notifyLimit and the address, name and nickname values must be present.
        notifyBillBudget = String.valueOf(map.get("notifyBillBudget"));
        custAddr = map.get("electricAddr").toString();
        custName = map.get("electricName").toString();
        nickname = map.get("nickname").toString();
        String verifiedLevel = map.get("verifiedLevel").toString();
        // The settings link shows only for verifiedLevel "1". Level "9" entries get INVISIBLE,
        // which keeps the link's space in the layout.
        ami_setting_btn.setVisibility(!"1".equals(verifiedLevel)?View.INVISIBLE:View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // A fresh argument bundle is built for each click and shadows the field. It holds the
        // current customNo, lastTotalAmount from the launch extras, and "type" only when the
        // launch extras had one. Reading this.bundle assumes the activity was started with extras.
        Bundle bundle = new Bundle();
        bundle.putString("customNo", customNo);
        bundle.putString("lastTotalAmount", this.bundle.getString("lastTotalAmount"));
        if(this.bundle.containsKey("type")) {
            bundle.putString("type", this.bundle.getString("type"));
        }

        switch (v.getId()){
            case R.id.back_btn:
                // The back button works like the system back key: the questionnaire check in
                // getRandom() decides whether the activity finishes.
                getRandom();
                break;
            case R.id.picker_btn:
                show();
                break;
            case R.id.type_btn1:
                String fragmentName = "billAmiTab1Fragment";
                // Tabs 1 and 2 fetch the power-info announcement each time they are selected, and
                // tab 4 fetches the power-rate one after its commit.
                getAmiPowerInfoNote();
                // getRandomType runs before this tab's transaction and reads the fragment still in
                // the container. The questionnaire type therefore belongs to the tab being left,
                // not the one being opened.
                getRandomType();
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_greenBlue,title1_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title2_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title3_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title4_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title5_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title6_textView);
                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view4.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view5.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view6.setBackgroundResource(R.drawable.pager_unselected_v3);
                // commit() only schedules the replace. Until the transaction runs, the old
                // fragment is still the one found in the container.
                transaction = manager.beginTransaction();
                com.renratix.mobilecounter.android.app.v2.BillAmiTab1Fragment fragment1 = new com.renratix.mobilecounter.android.app.v2.BillAmiTab1Fragment();
                fragment1.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment1, fragmentName);
                transaction.commit();
                type_btn1.setOnClickListener(null);
                type_btn2.setOnClickListener(this);
                type_btn3.setOnClickListener(this);
                type_btn4.setOnClickListener(this);
                type_btn5.setOnClickListener(this);
                type_btn6.setOnClickListener(this);
                break;
            case R.id.type_btn2:
                fragmentName = "billAmiTab2Fragment";
                getAmiPowerInfoNote();
                getRandomType();
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_greenBlue,title2_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title1_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title3_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title4_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title5_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title6_textView);
                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view4.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view5.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view5.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view6.setBackgroundResource(R.drawable.pager_unselected_v3);
                type_btn2.setOnClickListener(null);
                type_btn1.setOnClickListener(this);
                type_btn3.setOnClickListener(this);
                type_btn4.setOnClickListener(this);
                type_btn5.setOnClickListener(this);
                type_btn6.setOnClickListener(this);

                transaction = manager.beginTransaction();
                com.renratix.mobilecounter.android.app.v2.BillAmiTab2Fragment fragment2 = new com.renratix.mobilecounter.android.app.v2.BillAmiTab2Fragment();
                fragment2.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment2, fragmentName);
                transaction.commit();

                break;
            case R.id.type_btn3:
                // Tab 3 does not fetch an announcement, and when the user later leaves it,
                // getRandomType reports type "4".
                fragmentName = "billAmiTab3Fragment";
                getRandomType();
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_greenBlue,title3_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title1_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title2_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title4_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title5_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title6_textView);
                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view4.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view5.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view6.setBackgroundResource(R.drawable.pager_unselected_v3);
                type_btn3.setOnClickListener(null);
                type_btn1.setOnClickListener(this);
                type_btn2.setOnClickListener(this);
                type_btn4.setOnClickListener(this);
                type_btn5.setOnClickListener(this);
                type_btn6.setOnClickListener(this);
                transaction = manager.beginTransaction();
                com.renratix.mobilecounter.android.app.v2.BillAmiTab3Fragment fragment3 = new com.renratix.mobilecounter.android.app.v2.BillAmiTab3Fragment();
                fragment3.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment3, fragmentName);
                transaction.commit();
                break;

            case R.id.type_btn4:
                fragmentName = "billAmiTab4Fragment";
                getRandomType();
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_greenBlue,title4_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title1_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title2_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title3_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title5_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title6_textView);
                underline_view4.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view5.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view6.setBackgroundResource(R.drawable.pager_unselected_v3);
                type_btn4.setOnClickListener(null);
                type_btn1.setOnClickListener(this);
                type_btn2.setOnClickListener(this);
                type_btn3.setOnClickListener(this);
                type_btn5.setOnClickListener(this);
                type_btn6.setOnClickListener(this);
                transaction = manager.beginTransaction();
                com.renratix.mobilecounter.android.app.v2.BillAmiTab4Fragment fragment4 = new com.renratix.mobilecounter.android.app.v2.BillAmiTab4Fragment();
                fragment4.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment4, fragmentName);
                transaction.commit();

                // The rate announcement request starts after the tab 4 transaction has been
                // committed.
                getAmiPowerRateNote();
                break;
            case R.id.type_btn5:
                // Tab 5 shows BillAmiTab21Fragment under the tag "billAmiTab21Fragment", and
                // getRandomType maps that fragment to type "3".
                fragmentName = "billAmiTab21Fragment";
                getRandomType();
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_greenBlue,title5_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title1_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title2_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title3_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title4_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title6_textView);
                underline_view5.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view4.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view6.setBackgroundResource(R.drawable.pager_unselected_v3);
                type_btn5.setOnClickListener(null);
                type_btn1.setOnClickListener(this);
                type_btn2.setOnClickListener(this);
                type_btn3.setOnClickListener(this);
                type_btn4.setOnClickListener(this);
                type_btn6.setOnClickListener(this);
                transaction = manager.beginTransaction();
                com.renratix.mobilecounter.android.app.v2.BillAmiTab21Fragment fragment5 = new com.renratix.mobilecounter.android.app.v2.BillAmiTab21Fragment();
                fragment5.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment5, fragmentName);
                transaction.commit();
                // When the launch extras carry type "point", this activity is added to
                // globalVariable.finishableActivitiesV each time tab 5 or tab 6 is selected.
                if(this.bundle.containsKey("type") && "point".equals(this.bundle.getString("type"))) {
                    globalVariable.finishableActivitiesV.add(this);
                }
                break;
            case R.id.type_btn6:
                // Tab 6 is the only tab that does not call getRandomType, and leaving
                // BillAmiTab6Fragment sends no request either.
                fragmentName = "billAmiTab6Fragment";
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_greenBlue,title6_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title1_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title2_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title3_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title4_textView);
                com.renratix.mobilecounter.android.app.v2.ApplyFormHelper.setTextColor(this, R.color.text_warmGrey,title5_textView);
                underline_view6.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view4.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view5.setBackgroundResource(R.drawable.pager_unselected_v3);
                type_btn6.setOnClickListener(null);
                type_btn1.setOnClickListener(this);
                type_btn2.setOnClickListener(this);
                type_btn3.setOnClickListener(this);
                type_btn4.setOnClickListener(this);
                type_btn5.setOnClickListener(this);
                transaction = manager.beginTransaction();
                com.renratix.mobilecounter.android.app.v2.BillAmiTab6Fragment fragment6 = new com.renratix.mobilecounter.android.app.v2.BillAmiTab6Fragment();
                fragment6.setArguments(bundle);
                transaction.replace(R.id.fragment_container, fragment6, fragmentName);
                transaction.commit();
                if(this.bundle.containsKey("type") && "point".equals(this.bundle.getString("type"))) {
                    globalVariable.finishableActivitiesV.add(this);
                }
                break;
            case R.id.ami_setting_btn:
                // The settings screen gets the tab arguments plus the header values of the current
                // account.
                bundle.putString("notifyLimit", notifyLimit);
                bundle.putString("notifyBillBudget", notifyBillBudget);
                bundle.putString("custAddr", custAddr);
                bundle.putString("custName", custName);
                bundle.putString("nickname", nickname);
                Intent intent = new Intent(this, com.renratix.mobilecounter.android.app.v2.BillAmiSettingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }

    }

    /**
     * Opens the account picker: add, edit and close buttons, a search box and a list built from
     * amiElectricList. Choosing an entry fills the header and makes the visible tab reload for
     * that account through applyCustData.
     */
    public void show(){

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.layout_enumber_dialog_v2);
        LinearLayout root_layout = dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);

        TextView title = dialog.findViewById(R.id.title);
        title.setText("請選擇電號");

        FrameLayout add_btn = dialog.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After this screen finishes, onResume rebuilds the list from the holder, so a
                // newly added account can appear.
                Intent intent = new Intent(BillAmiActivity.this, com.renratix.mobilecounter.android.app.v2.ENubmerAddActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView edit_btn = dialog.findViewById(R.id.edit_btn);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillAmiActivity.this, ENubmerListActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        LinearLayout close_btn = dialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The dialog spans the full width, and its height wraps the list.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ListView electric_listView = dialog.findViewById(R.id.number_listView);

        // Recomputes the same titles as setPickerData into status_array, statusCodes and each
        // map's "title". setPickerData sized the arrays for this same non-empty list, so the
        // indices match, and an empty list skips the loop.
        for(int i=0;i<amiElectricList.size();i++) {
            Map map = (Map) amiElectricList.get(i);
            String electricNumber = map.get("electricNumber").toString();
            String verifiedLevel = map.get("verifiedLevel").toString();
            String electricNickname = map.get("nickname").toString();
            String electricAddr = map.get("electricAddr3").toString()+map.get("electricAddr4").toString();
            if(electricNickname.equals(""))
                electricAddr = ScreenSnippets.concat("(",electricAddr,")");
            else
                electricAddr = ScreenSnippets.concat("(",electricNickname,")");

            if("-1".equals(verifiedLevel)){
                status_array[i] = ScreenSnippets.concat("已過戶",electricAddr);
                statusCodes[i] = electricNumber;
                map.put("title",ScreenSnippets.newStringBuilder("已過戶").append(electricAddr).toString());
            }else {
                status_array[i] = map.get("electricName").toString() + electricAddr;
                statusCodes[i] = electricNumber;

                map.put("title", new StringBuilder().append(map.get("electricName").toString()).append(electricAddr).toString());
            }
        }

        // dataList holds the same map objects as amiElectricList. The adapter is handed this list
        // and the current customNo, and later changes to dataList followed by notifyDataSetChanged
        // redraw it.
        dataList.clear();
        dataList.addAll(amiElectricList);
        final com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter adapter = new MyENumberDialogAdapter(this, dataList,customNo);
        electric_listView.setAdapter(adapter);
        electric_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismiss();

                final Map map = (Map) dataList.get(i);
                // An entry with verifiedLevel "-1" is not applied. A non-cancelable alert with
                // only a confirm button appears, and the header stays as it was.
                if(ScreenSnippets.textEquals(map, "verifiedLevel", "-1")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(BillAmiActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");

                    builder.setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                    return;
                }
                // choosedStatus is not changed here. The next onResume re-selects by customNo,
                // which setCustData(Map) has just set, so the same account stays selected.
                applyCustData(BillAmiActivity.this, map);
            }
        });

        final EditText search_editText = dialog.findViewById(R.id.search_editText);
        final LinearLayout nodata_zone = dialog.findViewById(R.id.nodata_zone);
        nodata_zone.setVisibility(View.GONE);
        TextView search_btn = dialog.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty search restores the full list. Otherwise an entry is kept when
                // ApplyFormHelper.containsKeyword matches the text on its address, name, number or
                // nickname, so one match on any of the four fields is enough.
                String search = search_editText.getText().toString();
                if(search.equals("")){
                    dataList.clear();
                    dataList.addAll(amiElectricList);
                }else{
                    dataList.clear();
                    for(int i=0;i<amiElectricList.size();i++){
                        Map tmp = (Map)amiElectricList.get(i);
                        boolean electricAddr = ApplyFormHelper.containsKeyword(tmp, "electricAddr", search);
                        boolean electricName = ApplyFormHelper.containsKeyword(tmp, "electricName", search);
                        boolean electricNumber = ApplyFormHelper.containsKeyword(tmp, "electricNumber", search);
                        boolean nickname = ApplyFormHelper.containsKeyword(tmp, "nickname", search);
                        if(electricAddr || electricName || electricNumber || nickname){
                            dataList.add(tmp);
                        }
                    }
                }
                // The no-data view shows only when the filter leaves nothing. The keyboard is
                // hidden after each search.
                nodata_zone.setVisibility(dataList.size()!=0?View.GONE:View.VISIBLE);
                adapter.notifyDataSetChanged();
                globalVariable.hideKeyboard(search_editText);
            }
        });

        dialog.show();

    }

    /**
     * Static entry point that the picker's item listener uses to reach the private
     * setCustData(Map).
     */
    public static void applyCustData(BillAmiActivity activity, Map map){
        activity.setCustData(map);
    }
    /**
     * Fills the header from a picked entry and copies its fields, like setCustData(), then asks
     * the fragment in the container to load data for the new customNo. Each tab class has its own
     * load method, and a fragment of none of the six classes is left alone.
     */
    private void setCustData(Map map){
        data_zone.setVisibility(View.VISIBLE);
        ScreenSnippets.setTextFromMap(map, "electricName", custName_textView);
        ScreenSnippets.setTextFromMap(map, "electricAddr", custAddr_textView);
        custNo_textView.setText(InputValidator.formatBarcode(map.get("electricNumber").toString()));
        custNo_textView.setTag(map.get("electricNumber").toString());
        nickname_textView.setText(String.valueOf(map.get("nickname")));
        customNo = map.get("electricNumber").toString();
        notifyLimit = map.get("notifyLimit").toString();
        notifyBillBudget = String.valueOf(map.get("notifyBillBudget"));
        globalVariable.maskMiddleTextView(custName_textView);
        globalVariable.maskTextView(custAddr_textView);

        custAddr = map.get("electricAddr").toString();
        custName = map.get("electricName").toString();
        nickname = map.get("nickname").toString();

        // The fragment is looked up again because the tab may have changed since declare(); a
        // replace that has been committed but not yet run is not visible here.
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if(currentFragment instanceof BillAmiTab1Fragment){
            ((BillAmiTab1Fragment) currentFragment).loadAmiData(customNo);
        }else if(currentFragment instanceof BillAmiTab2Fragment){
            ((BillAmiTab2Fragment) currentFragment).loadAmiCPData(customNo);
        }else if(currentFragment instanceof BillAmiTab3Fragment){
            ((BillAmiTab3Fragment) currentFragment).getAmiUnbillData(customNo);
        }else if(currentFragment instanceof BillAmiTab4Fragment){
            ((BillAmiTab4Fragment) currentFragment).loadRateData(customNo);
        }else if(currentFragment instanceof BillAmiTab21Fragment){
            ((BillAmiTab21Fragment) currentFragment).loadNilmData(customNo);
        }else if(currentFragment instanceof BillAmiTab6Fragment){
            ((BillAmiTab6Fragment) currentFragment).loadllsData(customNo);

        }
        String verifiedLevel = map.get("verifiedLevel").toString();
        ami_setting_btn.setVisibility(!"1".equals(verifiedLevel)?View.INVISIBLE:View.VISIBLE);
    }

    /**
     * Posts to "announcement/power-info/note" with the stored access token and shows the returned
     * announcement. With code 1 and type "L", it shows a non-cancelable two-button dialog whose
     * confirm button, labelled with submitName, opens the link through ACTION_VIEW. Any other type
     * shows the content in a simple error dialog, and any other code shows nothing.
     */
    private void getAmiPowerInfoNote(){
        HashMap parameters = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask getPowerInfoTask = new RequestTask();

        getPowerInfoTask.execute("POST", "announcement/power-info/note", globalVariable.getStringPreference("access_token", this), parameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> data) {
                // Missing keys or a code that is not an Integer throw inside the try and are
                // caught, so the progress dialog is still dismissed below.
                try {
                    int code = (int) data.get("code");
                    if (code == 1) {
                        Map dataMap = (Map) data.get("data");
                        String type = dataMap.get("type").toString();
                        String content = dataMap.get("content").toString();

                        if("L".equals(type)) {
                            final String submitName = dataMap.get("submitName").toString();
                            final String link = dataMap.get("link").toString();
                            final AlertDialog alertDialog = new AlertDialog.Builder(BillAmiActivity.this, R.style.errorDialog_v2).create();
                            alertDialog.setCancelable(false);
                            // The dialog is shown first, and the custom layout then replaces its
                            // window content. The message, button labels and handlers are all set
                            // on that inflated layout.
                            alertDialog.show();

                            LayoutInflater inflater = getLayoutInflater();
                            View dialogLayout = inflater.inflate(R.layout.layout_new_error_dialog, null);
                            alertDialog.getWindow().setContentView(dialogLayout);
                            TextView msg_textView = dialogLayout.findViewById(R.id.msg_textView);
                            msg_textView.setText(content);
                            LinearLayout ok_btn = dialogLayout.findViewById(R.id.ok_btn);
                            LinearLayout close_btn = dialogLayout.findViewById(R.id.close_btn);
                            TextView close_textView = dialogLayout.findViewById(R.id.close_textView);
                            TextView ok_textView = dialogLayout.findViewById(R.id.ok_textView);
                            ok_textView.setText(submitName);
                            close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                            close_btn.setVisibility(View.VISIBLE);

                            ok_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    startActivity(intent);
                                }
                            });

                            close_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                        }else {
                            globalVariable.showSimpleErrorDialog(BillAmiActivity.this,content);
                        }
                    }

                } catch (Exception e) {

                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> data) {
                // On login time-out only the progress dialog is closed, and no announcement is
                // shown.
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Uses the same request and dialog handling as getAmiPowerInfoNote, but calls
     * "announcement/power-rate/note". It runs only when tab 4 is selected.
     */
    private void getAmiPowerRateNote(){
        HashMap parameters = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask getPowerInfoTask = new RequestTask();

        getPowerInfoTask.execute("POST", "announcement/power-rate/note", globalVariable.getStringPreference("access_token", this), parameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> data) {
                try {
                    int code = (int) data.get("code");
                    if (code == 1) {
                        Map dataMap = (Map) data.get("data");
                        String type = dataMap.get("type").toString();
                        String content = dataMap.get("content").toString();

                        if("L".equals(type)) {
                            final String submitName = dataMap.get("submitName").toString();
                            final String link = dataMap.get("link").toString();
                            final AlertDialog alertDialog = new AlertDialog.Builder(BillAmiActivity.this, R.style.errorDialog_v2).create();
                            alertDialog.setCancelable(false);
                            alertDialog.show();

                            LayoutInflater inflater = getLayoutInflater();
                            View dialogLayout = inflater.inflate(R.layout.layout_new_error_dialog, null);
                            alertDialog.getWindow().setContentView(dialogLayout);
                            TextView msg_textView = dialogLayout.findViewById(R.id.msg_textView);
                            msg_textView.setText(content);
                            LinearLayout ok_btn = dialogLayout.findViewById(R.id.ok_btn);
                            LinearLayout close_btn = dialogLayout.findViewById(R.id.close_btn);
                            TextView close_textView = dialogLayout.findViewById(R.id.close_textView);
                            TextView ok_textView = dialogLayout.findViewById(R.id.ok_textView);
                            ok_textView.setText(submitName);
                            close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                            close_btn.setVisibility(View.VISIBLE);

                            ok_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    startActivity(intent);
                                }
                            });

                            close_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                        }else {
                            globalVariable.showSimpleErrorDialog(BillAmiActivity.this,content);
                        }
                    }

                } catch (Exception e) {

                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> data) {
                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setPickerData();
    }

    /**
     * Picks the questionnaire type for the fragment now in the container and requests it. The
     * mapping is Tab1 "1", Tab2 "2", Tab21 "3", Tab3 "4" and Tab4 "5". For Tab6 or an empty
     * container nothing is sent.
     */
    private void getRandomType(){
        // Skips the per-tab questionnaire while isInit is true. This covers the performClick calls
        // made from declare() for a requested funcName. isInit is cleared in declare() once the
        // first tab is shown.
        if(isInit) return;

        String type = "";
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        manager = getFragmentManager();
        if(currentFragment instanceof BillAmiTab1Fragment){
            type = "1";
        }else if(currentFragment instanceof BillAmiTab2Fragment){
            type = "2";
        }else if(currentFragment instanceof BillAmiTab3Fragment){
            type = "4";
        }else if(currentFragment instanceof BillAmiTab4Fragment){
            type = "5";
        }else if(currentFragment instanceof BillAmiTab21Fragment){
            type = "3";
        }else {
            return;
        }

        getRandom(type);
    }

    @Override
    public void onBackPressed(){
        getRandom();
    }

    /**
     * Back-path questionnaire check against "/questionnaire/random/8". With code 1 and a data
     * value other than "", a questionnaire dialog opens with type null, and its buttons finish the
     * activity. Any other code, an empty data value or an exception finishes the activity at once,
     * while a login time-out only closes the progress dialog.
     */
    private void getRandom(){
        HashMap parameters = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask getPowerInfoTask = new RequestTask();

        getPowerInfoTask.execute("POST", "/questionnaire/random/8", globalVariable.getStringPreference("access_token", this), parameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> data) {
                progress_dialog.dismiss();
                try {

                    int code = (int) data.get("code");
                    if (code == 1) {
                        Objects.toString(data.get("data"));
                        // data is "" when no questionnaire is offered. Otherwise it must be a
                        // HashMap, or the cast throws and the catch finishes the activity.
                        if(!"".equals(data.get("data"))){
                            HashMap dataMap = (HashMap)data.get("data");
                            openQuestionnaire(BillAmiActivity.this, dataMap, null);
                            return;
                        }
                    }
                    finish();

                } catch (Exception e) {
                    finish();
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> data) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Tab-change variant that posts to "/questionnaire/random/8/" + type; for example, type "4"
     * gives "/questionnaire/random/8/4". Passing a non-null type means neither this handler nor
     * the dialog ever finishes the activity.
     */
    private void getRandom(final String type){
        HashMap parameters = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask getRandomTask = new RequestTask();

        getRandomTask.execute("POST", ScreenSnippets.concat("/questionnaire/random/8/", type), globalVariable.getStringPreference("access_token", this), parameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> data) {
                progress_dialog.dismiss();
                try {

                    int code = (int) data.get("code");
                    if (code == 1) {
                        Objects.toString(data.get("data"));
                        if(!"".equals(data.get("data"))){
                            HashMap dataMap = (HashMap)data.get("data");
                            openQuestionnaire(BillAmiActivity.this, dataMap, type);
                        }
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> data) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Static entry point to the private dialog builder. A null type marks the back path.
     */
    public static void openQuestionnaire(BillAmiActivity activity, HashMap map, String type){
        activity.showQuestionnaireDialog(map, type);
    }

    /**
     * Builds a non-cancelable, centred dialog showing the subject and description from the
     * questionnaire map. Both buttons dismiss it and, on the back path (type null), finish the
     * activity. The send button first opens QuestionnaireDetailActivity.
     */
    private void showQuestionnaireDialog(final HashMap<String, Object> dataMap, String type){
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_questionnaire_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        // The width is the display width minus 40dp converted by dpToPx. For example, if dpToPx
        // returns 120 on a display 1080px wide, the dialog is 960px wide.
        window.setLayout(GlobalVariable.getDisplayWidth(this)-globalVariable.dpToPx(this,40), WindowManager.LayoutParams.WRAP_CONTENT);


        ScreenSnippets.setTextsFromMap(dataMap, "subject", (TextView)dialog.findViewById(R.id.title1_textView),
                "description", (TextView) dialog.findViewById(R.id.title3_textView));
        TextView send_btn_textView = dialog.findViewById(R.id.send_btn_textView);
        LinearLayout close_btn = dialog.findViewById(R.id.close_btn);
        LinearLayout send_btn = dialog.findViewById(R.id.send_btn);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putSerializable("dataMap", dataMap);
                Intent intent = new Intent(BillAmiActivity.this, com.renratix.mobilecounter.android.app.v2.QuestionnaireDetailActivity.class);
                intent.putExtras(bundle);
                // Besides the serialized map under "dataMap", each key of the map is also added as
                // a separate extra with the same name.
                for (String key : dataMap.keySet()){
                    ScreenSnippets.putExtraText(dataMap, key, intent, key);
                }
                startActivity(intent);
                // startActivity comes before finish, so on the back path the detail screen opens
                // while this screen closes.
                if(type==null)
                    finish();
            }
        });

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(type==null)
                    finish();
            }
        });


        dialog.show();
    }

    /**
     * Static entry point that the limit dialog uses to reach updateNotifyLimit.
     */
    public static void applyNotifyLimit(BillAmiActivity activity, int value){
        activity.updateNotifyLimit(value);
    }
    /**
     * Sends the new limit for customNo to "member/electric/v2/updateNotifyLimit". On code 1 it
     * writes the value into the matching entries of amiElectricList, into the notifyLimit field
     * and into the holder's electricList, which is stored back so the next setPickerData reads it.
     * The server's message is shown on both success and failure.
     */
    private void updateNotifyLimit(final int value){

        HashMap parameters = new HashMap();
        parameters.put("electricNumber", customNo);
        parameters.put("value", value);

        // showThenNewRequest is handed progress_dialog, and every exit of the handler below
        // dismisses it.
        ScreenSnippets.showThenNewRequest(progress_dialog).execute("POST", "member/electric/v2/updateNotifyLimit", globalVariable.getStringPreference("access_token", BillAmiActivity.this), parameters, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> data) {
                try {

                    if ((int) data.get("code") == 1) {

                        globalVariable.showSimpleErrorDialog(BillAmiActivity.this,data.get("message").toString());
                        for(int i=0;i<amiElectricList.size();i++) {
                            Map tmp = (Map) amiElectricList.get(i);
                            if (customNo.equals(tmp.get("electricNumber").toString())) {
                                // The value is stored as an Integer. Readers call toString(), so
                                // the stored 500 reads as "500".
                                tmp.put("notifyLimit", value);
                            }
                        }
                        // Updating the field keeps the next limit dialog prefilled with the saved
                        // value, without a resume.
                        notifyLimit = value+"";

                        ExtendedDataHolder extendedDataHolder = ExtendedDataHolder.getInstance(BillAmiActivity.this);
                        ArrayList electricList = (ArrayList)extendedDataHolder.getExtra("electricList", BillAmiActivity.this);
                        // Mirrors the change into the holder's list and writes the list back under
                        // "electricList" after each matching entry.
                        for(int i=0;i<electricList.size();i++) {
                            Map tmp = (Map) electricList.get(i);
                            if (customNo.equals(tmp.get("electricNumber").toString())) {
                                tmp.put("notifyLimit", value);
                                extendedDataHolder.putExtra("electricList",electricList , BillAmiActivity.this);
                            }
                        }
                    } else {
                        globalVariable.showSimpleErrorDialog(BillAmiActivity.this,data.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    // A failure while handling the response shows the generic error title instead
                    // of the server message.
                    globalVariable.showSimpleErrorDialog(BillAmiActivity.this,getResources().getString(R.string.system_alert_dialog_error_title));
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> data) {
                progress_dialog.dismiss();
            }
        });
    }

    /**
     * Dialog for editing notifyLimit, prefilled with the current value. The confirm button
     * validates the input and then calls applyNotifyLimit. The notes come from the
     * ami_updateNotifyLimit_note string array, one numbered TextView per entry.
     */
    public void showUpdateNotifyLimitDialog(){

        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.layout_ami_alert_dialog, null);
        final TextInputLayout til_value = dialogLayout.findViewById(R.id.til_value);
        final EditText value_editText = dialogLayout.findViewById(R.id.value_editText);
        value_editText.setText(notifyLimit);
        LinearLayout ok_btn = dialogLayout.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input and values above 10000 are rejected with the same message. Input
                // that is not a number throws from this click handler.
                if(ApplyFormHelper.isEmptyText(value_editText,"")){
                    globalVariable.showInputErrorWithFocus(til_value,"請輸入0~10000");
                }else if(new BigInteger(value_editText.getText().toString()).compareTo(BigInteger.valueOf(10000))>0){
                    globalVariable.showInputErrorWithFocus(til_value,"請輸入0~10000");
                }else{
                    dialog.dismiss();
                    applyNotifyLimit(BillAmiActivity.this, Integer.parseInt(value_editText.getText().toString()));
                }


            }
        });
        LinearLayout close_btn = dialogLayout.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The layout must contain a note<n>_textView for each array entry. getIdentifier returns 0
        // for an unknown name, findViewById then returns null, and setText would throw.
        String[] array = getResources().getStringArray(R.array.ami_updateNotifyLimit_note);
        int next;
        for(int i=0;i<array.length;i=next){
            Resources res = getResources();
            StringBuilder idName = ScreenSnippets.newStringBuilder("note");
            // builds the "note<n>_textView" id name and yields the next index
            next = ScreenSnippets.appendNext(i,1,idName,"_textView");
            int resID = res.getIdentifier(idName.toString() , "id", getPackageName());
            TextView textView = dialogLayout.findViewById(resID);
            String text = array[i];
            // OrderSpan receives the same number that names the TextView and covers the whole
            // text.
            OrderSpan orderSpan = new OrderSpan(next);
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(orderSpan,0,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
        // The background and content are set on the Dialog before show(). With
        // setCancelable(false), only the two buttons can close it.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.error_dialog_zero_shape);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(false);
        dialog.show();

    }

}
