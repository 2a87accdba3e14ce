/*
 * Shows a member service page: a header with the member's masked name, email and ID, three tabs
 * that swap fragments in fragment_container, shortcut buttons to other pages, a logout
 * confirmation and an electronic-invoice notes dialog. onCreate builds the views through
 * initViews. initViews either installs tab 1 or restyles the tab row to match a fragment the
 * FragmentManager restored, then honours a "subType" extra by simulating a tab click. onResume
 * refills the header from ExtendedDataHolder each time the page returns. Logout runs from the
 * confirm dialog through performLogout to revokeToken's POST request.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.v2.MemberPaymentRecordFragment;
import com.renratix.mobilecounter.android.app.v2.MemberSettingTab1Fragment;
import com.renratix.mobilecounter.android.app.v2.MemberSettingTab3Fragment;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

/**
 * 會員服務頁
 */
public class MemberSettingV3Activity extends BaseActivity implements View.OnClickListener{

    /**
     * Built once in initViews and shown only while revokeToken's request is pending.
     */
    public Dialog progressDialog;

    public GlobalVariable appGlobals;
    public TextView title1TextView, title2TextView, title3TextView, nameTextView, mailTextView, phoneTextView;
    public View underline1View, underline2View, underline3View;
    /**
     * The fragment found in fragment_container at startup; initViews uses it to tell a first visit
     * (null) from a restored one.
     */
    public Fragment currentFragment;
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    public RelativeLayout typeButton1, typeButton2, typeButton3;
    public LinearLayout infoButton, caseButton, homeButton, moreButton;
    public ImageView logoutButton, infoImageView;

    /**
     * Default address, replaced in onCreate by the web link stored under key "114"; the
     * invoice-notes dialog opens it when its link text is tapped.
     */
    public String einvoiceUrl = "https://www.einvoice.nat.gov.tw/";
    /**
     * The launching Intent's extras; may be null, so initViews checks it before reading "subType".
     */
    public Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews reads the bundle, so the bundle must be stored before initViews runs.
        setContentView(R.layout.activity_member_setting_v3);

        // 外部傳遞資訊
        bundle = getIntent().getExtras();

        initViews();

        String urlKey="114";
        // The "" prefix makes string concatenation turn a null return into the text "null" rather
        // than leaving the field null.
        einvoiceUrl = "" +appGlobals.getWebLink(this, urlKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 頁面紀錄表
        appGlobals.mainActivities.add(this);

        // 從記憶體取出會員資訊
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(this);
        // Without a stored "memberData" entry the header keeps whatever text it already shows.
        if (store.hasExtra("memberData")) {
            Map<String, String> s = (Map<String, String>) store.getExtra("memberData", this);

            nameTextView.setText(s.get("username").toString());
            mailTextView.setText(s.get("email").toString());
            phoneTextView.setText(s.get("userID").toString());

            //遮罩資料
            appGlobals.maskMiddleTextView(nameTextView);
            appGlobals.maskMiddleTextView(mailTextView);
            appGlobals.maskMiddleTextView(phoneTextView);
        }
    }

    private void initViews() {
        // appGlobals must be assigned first: createProgressDialog on the next line, and onCreate
        // and onResume afterwards, all go through it.
        appGlobals = (GlobalVariable)getApplicationContext();
        progressDialog = appGlobals.createProgressDialog(this, progressDialog);

        nameTextView = (TextView) findViewById(R.id.name_textView);
        mailTextView = (TextView) findViewById(R.id.mail_textView);
        phoneTextView = (TextView) findViewById(R.id.phone_textView);
        infoButton = (LinearLayout) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        caseButton = (LinearLayout) findViewById(R.id.case_btn);
        caseButton.setOnClickListener(this);
        homeButton = (LinearLayout) findViewById(R.id.home_btn);
        homeButton.setOnClickListener(this);
        moreButton = (LinearLayout) findViewById(R.id.more_btn);
        moreButton.setOnClickListener(this);

        logoutButton = (ImageView) findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(this);
        infoImageView = (ImageView) findViewById(R.id.info_imageView);
        infoImageView.setOnClickListener(this);

        // typeButton1 gets no listener here because tab 1 is the default; onClick attaches it only
        // after another tab is chosen.
        typeButton1 = (RelativeLayout) findViewById(R.id.type_btn1);
        typeButton2 = (RelativeLayout) findViewById(R.id.type_btn2);
        typeButton2.setOnClickListener(this);
        typeButton3 = (RelativeLayout) findViewById(R.id.type_btn3);
        typeButton3.setOnClickListener(this);

        title1TextView = (TextView) findViewById(R.id.title1_textView);
        title2TextView = (TextView) findViewById(R.id.title2_textView);
        title3TextView = (TextView) findViewById(R.id.title3_textView);

        underline1View = (View) findViewById(R.id.underline_view1);
        underline2View = (View) findViewById(R.id.underline_view2);
        underline3View = (View) findViewById(R.id.underline_view3);

        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        fragmentManager = getFragmentManager();
        Objects.toString(currentFragment);
        // A null container means a first visit, so tab 1 is committed here. A non-null fragment
        // was restored by the FragmentManager, and only the title colours and underlines are set
        // to match its tab.
        if (currentFragment == null) {//第一次進memberSetting
            // The info icon belongs only to the payment-record tab (tab 2), so it starts hidden.
            infoImageView.setVisibility(View.INVISIBLE);

            fragmentTransaction = fragmentManager.beginTransaction();
            Fragment memberSettingTab1V3Fragment = new MemberSettingTab1Fragment();
            fragmentTransaction.replace(R.id.fragment_container, memberSettingTab1V3Fragment, "memberSettingTab1V3Fragment");
            fragmentTransaction.commit();
        } else if (currentFragment instanceof MemberSettingTab1Fragment) {//從分行回來的tab1
            title1TextView.setTextColor(getResources().getColor(R.color.default_green));
            title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
            title3TextView.setTextColor(getResources().getColor(R.color.text_666666));

            underline1View.setBackgroundResource(R.drawable.pager_selected_v03);
            underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
            underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);

        } else if (currentFragment instanceof MemberPaymentRecordFragment) {//從分行回來的tab2
            title2TextView.setTextColor(getResources().getColor(R.color.default_green));
            title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
            title3TextView.setTextColor(getResources().getColor(R.color.text_666666));

            underline2View.setBackgroundResource(R.drawable.pager_selected_v03);
            underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
            underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);

        } else if (currentFragment instanceof MemberSettingTab3Fragment) {//從分行回來的tab3
            title3TextView.setTextColor(getResources().getColor(R.color.default_green));
            title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
            title1TextView.setTextColor(getResources().getColor(R.color.text_666666));

            underline3View.setBackgroundResource(R.drawable.pager_selected_v03);
            underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
            underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
        }

        //頁面傳遞判斷哪一個tab
        if (bundle != null && bundle.containsKey("subType")) {
            if ("tab1".equals(bundle.getString("subType"))) {
                typeButton1.performClick();
            } else if ("tab2".equals(bundle.getString("subType"))) { // 繳費紀錄
                typeButton2.performClick();
            }else if ("tab3".equals(bundle.getString("subType"))) {
                typeButton3.performClick();
            }
        }
        }
    /**
     * Static entry point used by the logout dialog's OK button; it hands the given activity to
     * revokeToken.
     */
    public static void performLogout(MemberSettingV3Activity activity) {
        activity.revokeToken();  // 呼叫方法執行登出
    }
    @Override
    public void onClick(View v) {
        // Every listener registered in initViews and in the tab branches points here; the view id
        // picks the action.
        switch (v.getId()) {
            case R.id.back_btn: // 返回按鈕
                finish();
                break;
            case R.id.info_imageView:
                showInvoiceNotes();
                break;
            case R.id.logout_btn:
                // Not cancelable, so the dialog closes only through its OK or cancel button.
                final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                dialog.setCancelable(false);
                // show() runs before window.setContentView. The AlertDialog builds its own layout
                // when first shown, and the custom view set afterwards replaces it rather than
                // being overwritten.
                dialog.show();

                View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                Window window = dialog.getWindow();
                window.setContentView(view);

                TextView tv = (TextView) view.findViewById(R.id.msg_textView);
                tv.setText("您將登出示範能源app?");

                LinearLayout okButton = (LinearLayout) view.findViewById(R.id.ok_btn);
                LinearLayout closeButton = (LinearLayout) view.findViewById(R.id.close_btn);
                TextView closeBtn = (TextView) view.findViewById(R.id.close_textView);

                TextView okTv = (TextView) view.findViewById(R.id.ok_textView);
                okTv.setText(getResources().getString(R.string.dialog_btn_ok));
                closeBtn.setText(getResources().getString(R.string.dialog_btn_cancel));
                closeButton.setVisibility(View.VISIBLE);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before logout starts, so the progress dialog
                        // from revokeToken appears alone.
                        dialog.dismiss();
                        // 在確定按鈕的點擊事件中呼叫 performLogout 方法執行登出
                        performLogout(MemberSettingV3Activity.this);
                    }
                });
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.more_btn: // 更多指引
                startActivity(new Intent(this, MoreV3Activity.class));
                break;

            case R.id.home_btn:
                // Asks appGlobals to close the recorded pages, then closes this one.
                appGlobals.finishMainActivities();
                finish();
                break;
            case R.id.info_btn: // 缺漏繳費單 Btn
                startActivity(new Intent(this, BillInfoV3Activity.class));
                break;
            case R.id.case_btn: // 用電案件查詢
                startActivity(new Intent(this, CaseV3Activity.class));
                break;
            // Each tab branch restyles all three titles and underlines, commits a new fragment
            // instance, sets the info icon, and rewires the tab listeners.
            case R.id.type_btn1: // 點選tab 1
                title1TextView.setTextColor(getResources().getColor(R.color.default_green));
                title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
                underline1View.setBackgroundResource(R.drawable.pager_selected_v03);
                underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
                underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
                fragmentTransaction = fragmentManager.beginTransaction();
                Fragment memberSettingTab1V3Fragment = new MemberSettingTab1Fragment();
                // replace removes whatever fragment is in the container, so only one tab's
                // fragment exists at a time.
                fragmentTransaction.replace(R.id.fragment_container, memberSettingTab1V3Fragment, "memberSettingTab1V3Fragment");
                fragmentTransaction.commit();

                infoImageView.setVisibility(View.INVISIBLE);

                // 要將點擊後的tab設為禁用並將其他tab恢複成啟用
                typeButton1.setOnClickListener(null);
                typeButton2.setOnClickListener(this);
                typeButton3.setOnClickListener(this);

                break;
            case R.id.type_btn2: // 點選tab 2
                title2TextView.setTextColor(getResources().getColor(R.color.default_green));
                title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title3TextView.setTextColor(getResources().getColor(R.color.text_666666));
                underline2View.setBackgroundResource(R.drawable.pager_selected_v03);
                underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
                underline3View.setBackgroundResource(R.drawable.pager_unselected_v03);
                fragmentTransaction = fragmentManager.beginTransaction();
                Fragment memberPaymentRecordV3Fragment = new MemberPaymentRecordFragment();
                fragmentTransaction.replace(R.id.fragment_container, memberPaymentRecordV3Fragment, "memberPaymentRecordV3Fragment");
                fragmentTransaction.commit();

                // Tab 2 is the only tab that shows the info icon, which opens showInvoiceNotes.
                infoImageView.setVisibility(View.VISIBLE);

                typeButton2.setOnClickListener(null);
                typeButton1.setOnClickListener(this);
                typeButton3.setOnClickListener(this);

                break;
            case R.id.type_btn3: // 點選tab 3
                title3TextView.setTextColor(getResources().getColor(R.color.default_green));
                title2TextView.setTextColor(getResources().getColor(R.color.text_666666));
                title1TextView.setTextColor(getResources().getColor(R.color.text_666666));
                underline3View.setBackgroundResource(R.drawable.pager_selected_v03);
                underline2View.setBackgroundResource(R.drawable.pager_unselected_v03);
                underline1View.setBackgroundResource(R.drawable.pager_unselected_v03);
                fragmentTransaction = fragmentManager.beginTransaction();
                Fragment memberSettingTab3V3Fragment = new MemberSettingTab3Fragment();
                fragmentTransaction.replace(R.id.fragment_container, memberSettingTab3V3Fragment, "memberSettingTab3V3Fragment");
                fragmentTransaction.commit();

                infoImageView.setVisibility(View.INVISIBLE);

                typeButton3.setOnClickListener(null);
                typeButton2.setOnClickListener(this);
                typeButton1.setOnClickListener(this);
                break;
        }
    }

    /**
     * 執行登出：
     */
    public final void revokeToken() {
        // Shown before the request starts and dismissed in both callbacks below.
        progressDialog.show();

        Map<String, String> param = new HashMap<>();
        RequestTask api = new RequestTask();
        // Sends a POST to "oauth/revoke-token" with an empty parameter map and the access_token
        // read from preferences.
        api.execute("POST", "oauth/revoke-token", appGlobals.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> result) {
                // 連線正常
                if (!result.containsKey("error")) {
                    appGlobals.showLogoutDialog(MemberSettingV3Activity.this, "登出成功");
                } else {
                    appGlobals.showSimpleErrorDialog(MemberSettingV3Activity.this, result.get("rtnMsg").toString());
                }

                progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> result) {
                // A login timeout only hides the progress dialog; no message is shown here.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 顯示電子發票說明
     */
    public void showInvoiceNotes() {
        // The inv_note array must hold at least five entries, because indices 0 to 4 are read
        // below; note6 is hidden.
        String[] notes = this.getResources().getStringArray(R.array.inv_note);

        //自定義彈出視窗介面顯示
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false);
        // As with the logout dialog, show() comes first so the custom layout set on the window
        // replaces the AlertDialog's own.
        dialog.show();
        View view = getLayoutInflater().inflate(R.layout.layout_inv_note_dialog_v3, null);
        Window window = dialog.getWindow();
        window.setContentView(view);

        TextView note1 = (TextView) view.findViewById(R.id.note1_textView);
        TextView note2 = (TextView) view.findViewById(R.id.note2_textView);
        TextView note3 = (TextView) view.findViewById(R.id.note3_textView);
        TextView note4 = (TextView) view.findViewById(R.id.note4_textView);
        TextView note5 = (TextView) view.findViewById(R.id.note5_textView);
        TextView note6 = (TextView) view.findViewById(R.id.note6_textView);

        SpannableStringBuilder ssb1 =  new SpannableStringBuilder();

        String str1 = notes[0];
        ssb1.append(str1);
        // OrderSpan gets the order number 1 and a width of 10dp converted to pixels by
        // ImageTool.dip2px, and covers the whole note.
        ssb1.setSpan(new OrderSpan(1, ImageTool.dip2px(this, 10f)), 0, str1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString ss1 = new SpannableString(ssb1);
        note1.setText(ss1);

        String str2  = notes[1];
        SpannableStringBuilder ssb2 = new SpannableStringBuilder();
        ssb2.append(str2);
        ssb2.setSpan(new OrderSpan(2, ImageTool.dip2px(this, 10f)), 0, str2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Opens einvoiceUrl in whatever app handles ACTION_VIEW. updateDrawState keeps the default
        // link styling from super and then sets the colour to default_green.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(einvoiceUrl));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(MemberSettingV3Activity.this.getResources().getColor(R.color.default_green)); // 修改文字颜色
            }
        };
        String linkText = "財政部電子發票整合平台";
        int linkStart = str2.indexOf(linkText);
        // The end offset 11 is the character length of linkText, so the clickable range covers
        // exactly that phrase. notes[1] must contain the phrase for indexOf to give a valid start.
        ssb2.setSpan(clickableSpan, linkStart, linkStart + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss2 = new SpannableString(ssb2);
        note2.setText(ss2);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod, so only
        // note2 sets it.
        note2.setMovementMethod(LinkMovementMethod.getInstance());

        String str3  = notes[2];
        SpannableStringBuilder ssb3 = new SpannableStringBuilder();
        ssb3.append(str3);
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3));
        int spanStart1 = str3.indexOf("7個月內");
        // The length 4 matches the four characters of "7個月內", so only that phrase is coloured.
        ssb3.setSpan(foregroundColorSpan1, spanStart1, spanStart1 + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb3.setSpan(new OrderSpan(3, ImageTool.dip2px(this, 10f)), 0, str3.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString ss3 = new SpannableString(ssb3);
        note3.setText(ss3);

        String str4 = notes[3];
        SpannableStringBuilder ssb4 =  new SpannableStringBuilder();
        ssb4.append(str4);
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
        int spanStart2 = str4.indexOf("◆各期電費");
        // The length 5 covers the marker character plus the four characters of "◆各期電費".
        ssb4.setSpan(foregroundColorSpan2, spanStart2, spanStart2 + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Notes 4 and 5 both pass order 4 and a " " argument to OrderSpan, unlike notes 1 to 3.
        ssb4.setSpan(new OrderSpan(4," ",ImageTool.dip2px(this, 10f)), 0, str4.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableString ss4 = new SpannableString(ssb4);
        note4.setText(ss4);
        note4.setVisibility(View.VISIBLE);

        String str5 = notes[4];
        SpannableStringBuilder ssb5 =  new SpannableStringBuilder();
        ssb5.append(str5);
        int spanStart5 = str5.indexOf("◆搬家結算");
        // The same ForegroundColorSpan object is reused here. It is attached to a different
        // builder (ssb5), and the 5 again matches the length of "◆搬家結算".
        ssb5.setSpan(foregroundColorSpan2, spanStart5, spanStart5 + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb5.setSpan(new OrderSpan(4," ",ImageTool.dip2px(this, 10f)), 0, str5.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan3 = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
        int spanStart3 = str5.indexOf("勾選「索取繳費憑證」");
        // The length 10 spans "勾選「索取繳費憑證」", including both corner brackets.
        ssb5.setSpan(foregroundColorSpan3, spanStart3, spanStart3 + 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss5 = new SpannableString(ssb5);
        note5.setText(ss5);

        note6.setVisibility(View.GONE);

        LinearLayout okButton = (LinearLayout) view.findViewById(R.id.ok_btn);
        // The dialog is not cancelable, so this OK button is the only way to close it.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
