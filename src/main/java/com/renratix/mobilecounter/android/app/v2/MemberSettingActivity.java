/*
 * Hosts the member account screen: masked profile fields, three tabs that swap fragments into
 * fragment_container, navigation buttons, a logout confirmation, and a notes dialog. onCreate sets
 * a full-screen, title-less window, inflates the layout, then declare binds the views and puts the
 * first tab in place when the container is empty. onResume registers the activity in
 * globalVariable.mainActivities and fills the profile fields from ExtendedDataHolder. A tab click
 * recolors the three titles, swaps the underline drawables and replaces the fragment. The info
 * icon shows only on the second tab, and tapping it opens showNote.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;

import android.support.v4.media.ScreenSnippets;
import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MemberSettingActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = MemberSettingActivity.class.getSimpleName();

    public Dialog progress_dialog;
    public GlobalVariable globalVariable;
    public Bundle bundle;

    public ImageView logout_btn;
    public ImageView info_imageView;
    public TextView name_textView, mail_textView, phone_textView;
    public LinearLayout info_btn;
    public LinearLayout case_btn;
    public LinearLayout home_btn;
    public LinearLayout more_btn;
    public RelativeLayout type_btn1;
    public RelativeLayout type_btn2;
    public RelativeLayout type_btn3;
    public TextView title1_textView;
    public TextView title2_textView;
    public TextView title3_textView;
    public TextView title_textView;
    public View underline_view1;
    public View underline_view2;
    public View underline_view3;

    /**
     * Read only in declare, to learn whether the container already holds a fragment; tab clicks do
     * not update it.
     */
    public Fragment currentFragment;
    public FragmentManager manager;
    public FragmentTransaction transaction;

    /**
     * The initial value is replaced in onCreate by the configured link, and the clickable span in
     * showNote opens whatever this field holds at tap time.
     */
    public String webUrl_114 = "https://www.einvoice.nat.gov.tw/";

    /**
     * Posts the token revoke request with the stored access token; the progress dialog is handed
     * to the params helper and dismissed in both callbacks.
     */
    private void logOut(){
        HashMap<String, String> params = ScreenSnippets.showThenNewParams(progress_dialog);
        RequestTask requestTask = new RequestTask();
        requestTask.execute("POST", "oauth/revoke-token", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> rsp) {
                // Success is judged only by the absence of an error key, not by any code value; on
                // failure the rtnMsg entry must be present, since its toString is called directly.
                if(!rsp.containsKey("error")){
                    globalVariable.showLogoutDialog(MemberSettingActivity.this, "登出成功");
                }else{
                    globalVariable.showSimpleErrorDialog(MemberSettingActivity.this, rsp.get("rtnMsg").toString());
                }
                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> rsp) {
                progress_dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Shared by the branches that start activities; the tab and dialog branches never use it.
        Intent intent;
        switch (v.getId()) {
            case R.id.case_btn:
                intent = new Intent(this, CaseV2Activity.class);
                startActivity(intent);
                break;
            case R.id.info_btn:
                intent = new Intent(this, BillInfoActivity.class);
                startActivity(intent);
                break;
            // No break here on purpose: the home branch falls through to back_btn, so after the
            // registered main activities are finished this activity finishes too.
            case R.id.home_btn:
                globalVariable.finishMainActivities();
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                intent = new Intent(this, MoreActivity.class);
                startActivity(intent);
                break;
            case R.id.logout_btn:
                // The confirmation is not cancelable, so only its two buttons can close it; the
                // content view is attached after show by the helper, which also returns the
                // message view.
                AlertDialog.Builder builder = new AlertDialog.Builder(MemberSettingActivity.this, R.style.errorDialog_v2);
                final AlertDialog alertDialog2 = builder.create();
                alertDialog2.setCancelable(false);
                alertDialog2.show();
                View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                TextView msg_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog2, view, R.id.msg_textView);
                msg_textView.setText("您將登出台灣電力app?");
                LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);
                LinearLayout close_btn = (LinearLayout) view.findViewById(R.id.close_btn);
                TextView close_textView = (TextView) view.findViewById(R.id.close_textView);
                TextView ok_textView = (TextView) view.findViewById(R.id.ok_textView);
                ok_textView.setText(getResources().getString(R.string.dialog_btn_ok));
                close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));

                close_btn.setVisibility(View.VISIBLE);
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before logOut starts the request, so the
                        // confirmation and the progress dialog are never on screen together.
                        alertDialog2.dismiss();
                        logOut();
                    }
                });

                close_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog2.dismiss();
                    }
                });
                break;
            case R.id.info_imageView:
                showNote();
                break;
            // Each tab branch follows the same steps: the chosen title turns greenBlue and the
            // others warmGrey, the chosen underline gets the selected drawable, and a fresh
            // fragment replaces the container's content.
            case R.id.type_btn1:
                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                // A new transaction is needed per change because a committed one cannot be reused;
                // replace removes the previous tab's fragment.
                transaction = manager.beginTransaction();
                Fragment fragment1 = new MemberSettingTab1Fragment();
                transaction.replace(R.id.fragment_container, fragment1, "memberSettingTab1Fragment");
                transaction.commit();
                info_imageView.setVisibility(View.INVISIBLE);
                break;
            case R.id.type_btn2:
                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                transaction = manager.beginTransaction();
                // A new instance on every tap means the payment record list is fetched again each
                // time this tab is chosen, even if it is already showing.
                Fragment fragment2 = new MemberPaymentRecordFragment();
                transaction.replace(R.id.fragment_container, fragment2, "memberPaymentRecordFragment");
                transaction.commit();
                // Only this tab shows the info icon, because its notes describe the payment
                // records.
                info_imageView.setVisibility(View.VISIBLE);
                break;
            case R.id.type_btn3:
                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);

                transaction = manager.beginTransaction();
                Fragment fragment3 = new MemberSettingTab3Fragment();
                transaction.replace(R.id.fragment_container, fragment3, "memberSettingTab3Fragment");
                transaction.commit();
                info_imageView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // This runs on every resume, so add is called each time the activity comes back to the
        // front; the home button later relies on this collection to finish the screens.
        globalVariable.mainActivities.add(this);

        ExtendedDataHolder extras = ExtendedDataHolder.getInstance(this);
        // Without memberData the three fields keep whatever text the layout gives them, and no
        // masking runs.
        if(extras.hasExtra("memberData")){
            Map<String, String> memberData = (Map<String, String>) extras.getExtra("memberData", this);
            ScreenSnippets.setTextFromMap(memberData, "username", name_textView);
            ScreenSnippets.setTextFromMap(memberData, "email", mail_textView);
            ScreenSnippets.setTextFromMap(memberData, "userID", phone_textView);

            // Masking runs after the text is set, since it works on the text the view currently
            // holds; reversing the order would mask the old text.
            globalVariable.maskMiddleTextView(name_textView);
            globalVariable.maskMiddleTextView(mail_textView);
            globalVariable.maskMiddleTextView(phone_textView);
        }
    }

    public void showNote(){
        // The array needs at least five entries, since indices 0 to 4 are read; a shorter array
        // throws ArrayIndexOutOfBoundsException.
        final String[] stringArray = getResources().getStringArray(R.array.inv_note);
        AlertDialog.Builder builder = new AlertDialog.Builder(MemberSettingActivity.this, R.style.errorDialog_v2);
        final AlertDialog alertDialog2 = builder.create();
        alertDialog2.setCancelable(false);
        alertDialog2.show();
        View view = getLayoutInflater().inflate(R.layout.layout_inv_note_dialog, null);
        TextView note1_textView = (TextView) ScreenSnippets.setDialogContentThenFind(alertDialog2, view, R.id.note1_textView);
        TextView note2_textView = (TextView) view.findViewById(R.id.note2_textView);
        TextView note3_textView = (TextView) view.findViewById(R.id.note3_textView);
        TextView note4_textView = (TextView) view.findViewById(R.id.note4_textView);
        TextView note5_textView = (TextView) view.findViewById(R.id.note5_textView);
        TextView note6_textView = (TextView) view.findViewById(R.id.note6_textView);
        LinearLayout ok_btn = (LinearLayout) view.findViewById(R.id.ok_btn);

        SpannableStringBuilder builder1 = new SpannableStringBuilder();
        String note1 = stringArray[0];
        builder1.append(note1);
        // Each note gets an OrderSpan built with its own number and 10dp converted to pixels,
        // covering the whole note text.
        builder1.setSpan(new OrderSpan(1, ImageTool.dip2px(this,10.0F)), 0, note1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ScreenSnippets.setText(builder1, note1_textView);

        String note2 = stringArray[1];
        SpannableStringBuilder builder2 = ScreenSnippets.newSpannableBuilder(note2);
        builder2.setSpan(new OrderSpan(2, ImageTool.dip2px(this,10.0F)), 0, note2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The span both recolors its text through updateDrawState and opens webUrl_114 in a
        // browser when tapped.
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl_114));
                startActivity(intent);
            }
        };
        // The literal must appear in the resource text: indexOf returns -1 otherwise, and setSpan
        // throws for a negative start.
        int textStart = note2.indexOf("財政部電子發票整合平台");
        int textEnd = textStart + "財政部電子發票整合平台".length();
        builder2.setSpan(clickSpan, textStart, textEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        note2_textView.setText(new SpannableString(builder2));
        // Without LinkMovementMethod the TextView ignores taps on the ClickableSpan, so the link
        // would not open.
        note2_textView.setMovementMethod(LinkMovementMethod.getInstance());

        String note3 = stringArray[2];
        SpannableStringBuilder builder3 = ScreenSnippets.newSpannableBuilder(note3);
        int color = getResources().getColor(R.color.text_watermelon);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        // As with note2, the phrase must be found; the color span goes on only that phrase, and
        // the OrderSpan still covers the whole note.
        int textStar1 = note3.indexOf("7個月內");
        int textEn1 = textStar1 + "7個月內".length();
        builder3.setSpan(span,textStar1,textEn1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder3.setSpan(new OrderSpan(3, ImageTool.dip2px(this,10.0F)), 0, note3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ScreenSnippets.setText(builder3, note3_textView);

        String note4 = stringArray[3];
        SpannableStringBuilder builder4 = ScreenSnippets.newSpannableBuilder(note4);
        int textStar2 = note4.indexOf("●各期電費");
        int textEn2 = textStar2 + "●各期電費".length();
        int note4Color = getResources().getColor(R.color.text_greenBlue);
        ForegroundColorSpan span1 = new ForegroundColorSpan(note4Color);
        builder4.setSpan(span1,textStar2,textEn2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This overload also takes a string of one space. The note is built fully but the view is
        // then hidden with GONE, so it takes no space in the dialog.
        builder4.setSpan(new OrderSpan(4, " ", ImageTool.dip2px(this,10.0F)), 0, note4.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        note4_textView.setText(new SpannableString(builder4));
        note4_textView.setVisibility(View.GONE);

        String note5 = stringArray[4];
        int textStar3 = note5.indexOf("●搬家結算");
        int textEn3 = textStar3 + "●搬家結算".length();
        SpannableStringBuilder builder5 = ScreenSnippets.newSpannableBuilder(note5);
        // span1 is one span object shared by note4 and note5, so both highlighted phrases get the
        // same greenBlue color.
        builder5.setSpan(span1,textStar3,textEn3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder5.setSpan(new OrderSpan(4, " ", ImageTool.dip2px(this,10.0F)), 0, note5.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan span2 = new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon));
        int textStar4 = note5.indexOf("勾選「索取繳費憑證」");
        // The phrase's start index, taken from note5, is passed to the helper with the fixed value
        // 10, the red span and builder5; the text it returns is set on the view.
        note5_textView.setText(ScreenSnippets.setSpanThenCopy(textStar4, 10, builder5, span2, textStar4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, builder5));
        // This view receives no text and is hidden, so the dialog shows notes 1, 2, 3 and 5.
        note6_textView.setVisibility(View.GONE);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog2.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws; the
        // full-screen flags hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_member_setting);
        bundle = getIntent().getExtras();
        // declare has to follow setContentView, since every findViewById in it needs the inflated
        // layout.
        declare();
        // Concatenating with an empty string turns a null link into the text null instead of
        // leaving the field null.
        webUrl_114 = globalVariable.getWebLink(this, "114") + "";
    }

    private void declare(){
        // The application object is cast to GlobalVariable, so the app must declare that class as
        // its Application.
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        name_textView = (TextView) findViewById(R.id.name_textView);
        mail_textView = (TextView) findViewById(R.id.mail_textView);
        phone_textView = (TextView) findViewById(R.id.phone_textView);

        info_btn = (LinearLayout) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);
        case_btn = (LinearLayout) findViewById(R.id.case_btn);
        case_btn.setOnClickListener(this);
        home_btn = (LinearLayout) findViewById(R.id.home_btn);
        home_btn.setOnClickListener(this);
        more_btn = (LinearLayout) findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);
        logout_btn = (ImageView) findViewById(R.id.logout_btn);
        logout_btn.setOnClickListener(this);

        info_imageView = (ImageView) findViewById(R.id.info_imageView);
        info_imageView.setOnClickListener(this);

        type_btn1 = (RelativeLayout) findViewById(R.id.type_btn1);
        type_btn1.setOnClickListener(this);
        type_btn2 = (RelativeLayout) findViewById(R.id.type_btn2);
        type_btn2.setOnClickListener(this);
        type_btn3 = (RelativeLayout) findViewById(R.id.type_btn3);
        type_btn3.setOnClickListener(this);

        title1_textView = (TextView) findViewById(R.id.title1_textView);
        title2_textView = (TextView) findViewById(R.id.title2_textView);
        title3_textView = (TextView) findViewById(R.id.title3_textView);

        underline_view1 = (View) findViewById(R.id.underline_view1);
        underline_view2 = (View) findViewById(R.id.underline_view2);
        underline_view3 = (View) findViewById(R.id.underline_view3);

        // After a recreation the fragment manager restores the last tab's fragment, so this lookup
        // finds it and the check below does not stack a second fragment on top.
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        manager = getFragmentManager();
        Objects.toString(currentFragment);

        // Only a first launch takes this path: the first tab goes in and the info icon is hidden,
        // matching the type_btn1 branch.
        if(currentFragment == null){
            info_imageView.setVisibility(View.INVISIBLE);
            transaction = manager.beginTransaction();
            Fragment fragment1 = new MemberSettingTab1Fragment();
            transaction.replace(R.id.fragment_container, fragment1, "memberSettingTab1Fragment");
            transaction.commit();
        }
    }
}
