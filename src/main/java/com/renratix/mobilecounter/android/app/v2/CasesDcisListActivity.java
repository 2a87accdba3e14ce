/*
 * Shows two lists of records passed in the intent extras, one for design and one for construction,
 * under a two-tab header. declare binds the views, builds both lists up front from the
 * "designInfoList" and "constructInfoList" extras, and then clicks the first tab so the design
 * list starts visible. Each record becomes an inflated row showing its number, person, phone and
 * three dates. An unfinished completion date is drawn partly in red, and a non-empty
 * "unCompleteReason" reveals a tap target that opens that reason in a dialog. onClick switches
 * tabs by swapping colours, icons and which list is visible, without rebuilding any rows.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.ScreenSnippets;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.Map;

public class CasesDcisListActivity extends BasicActivity implements View.OnClickListener{
    private static final String TAG = com.renratix.mobilecounter.android.app.v2.CasesDcisListActivity.class.getSimpleName();

    public TextView title_textView;
    public ImageView back_btn;
    public Dialog progress_dialog;
    public Bundle bundle;
    public GlobalVariable globalVariable;
    public FrameLayout tab_btn1;
    public FrameLayout tab_btn2;
    public TextView tab_textView1;
    public TextView tab_textView2;
    public ImageView tab_icon1;
    public ImageView tab_icon2;
    public Map<String, Object> ret;
    public LinearLayout designInfo_layout;
    public LinearLayout constructInfo_layout;

    /**
     * Must run after setContentView and after bundle is set; it also shows the "title" extra as
     * the header text. Both lists are filled before the tab click, so that click only has to
     * toggle visibility.
     */
    public void declare(){
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this,progress_dialog);
        title_textView = (TextView)findViewById(R.id.title_textView);
        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        title_textView.setText(bundle.getString("title"));

        designInfo_layout = (LinearLayout)findViewById(R.id.designInfo_layout);
        constructInfo_layout = (LinearLayout)findViewById(R.id.constructInfo_layout);

        tab_btn1 = (FrameLayout)findViewById(R.id.tab_btn1);
        tab_btn1.setOnClickListener(this);

        tab_btn2 = (FrameLayout)findViewById(R.id.tab_btn2);
        tab_btn2.setOnClickListener(this);

        tab_textView1 = (TextView)findViewById(R.id.tab_textView1);
        tab_textView2 = (TextView)findViewById(R.id.tab_textView2);
        tab_icon1 = (ImageView)findViewById(R.id.tab_icon1);
        tab_icon2 = (ImageView)findViewById(R.id.tab_icon2);
        setDesignData();
        setConstructData();
        // performClick runs onClick with tab_btn1, so the first-tab styling is defined in one
        // place; it shows the design list and hides the construction list.
        tab_btn1.performClick();
    }

    /**
     * Rebuilds constructInfo_layout from the "constructInfoList" extra. Clearing first means a
     * repeated call replaces the rows rather than duplicating them. An empty list leaves the
     * layout empty; a missing extra gives null, and the size call then throws.
     */
    private void setConstructData() {
        ArrayList<Map<String, Object>> constructInfoList = (ArrayList<Map<String, Object>>) bundle.getSerializable("constructInfoList");
        constructInfo_layout.removeAllViews();
        for(int i = 0 ; i < constructInfoList.size() ; i++) {
            final Map<String, Object> data = constructInfoList.get(i);
            // Inflated with no parent; addView below attaches the row to the list layout.
            View view = LayoutInflater.from(com.renratix.mobilecounter.android.app.v2.CasesDcisListActivity.this).inflate(R.layout.layout_case_dcis_list_v2, null);

            TextView dcis_textView = (TextView) view.findViewById(R.id.dcis_textView);
            TextView title1_textView = (TextView) view.findViewById(R.id.title1_textView);
            TextView title3_textView = (TextView) view.findViewById(R.id.title3_textView);
            TextView title4_textView = (TextView) view.findViewById(R.id.title4_textView);
            TextView title5_textView = (TextView) view.findViewById(R.id.title5_textView);
            TextView content_text1 = (TextView) view.findViewById(R.id.content_text1);
            TextView content_text2 = (TextView) view.findViewById(R.id.content_text2);
            TextView content_text3 = (TextView) view.findViewById(R.id.content_text3);
            TextView content_text4 = (TextView) view.findViewById(R.id.content_text4);
            TextView content_text5 = (TextView) view.findViewById(R.id.content_text5);
            TextView content_text6 = (TextView) view.findViewById(R.id.content_text6);
            LinearLayout content_text6_info = (LinearLayout) view.findViewById(R.id.content_text6_info);


            // Construction rows label the person as an inspector, while design rows use a designer
            // label in the same layout.
            title1_textView.setText("工程檢驗員");
            title3_textView.setText("收件日期");
            title4_textView.setText("預定完成日期");
            title5_textView.setText("實際完成日期");

            // Every key read here must be present: toString on a missing value throws, and nothing
            // in this loop catches it.
            dcis_textView.setText("" + data.get("dcisNo").toString());
            content_text1.setText("" + data.get("name").toString());
            content_text2.setText(data.get("phoneNo").toString());
            content_text3.setText("" + data.get("startDateText").toString());
            content_text4.setText("" + data.get("expectedDateText").toString());
            content_text5.setText("" + data.get("completeDateText").toString());

            // When the date text is exactly "尚未完成", the plain text set above is replaced by a
            // labelled version. The label "實際完成日:" is six characters (five characters plus a
            // colon), so index 6 is where "尚未完成" starts, and the span colours characters 6 to 10
            // red.
            if ("尚未完成".equals(data.get("completeDateText").toString())) {
                String tempContent_text5 = "實際完成日:尚未完成";
                SpannableString spannableString = new SpannableString(tempContent_text5);
                ForegroundColorSpan styleSpan = new ForegroundColorSpan(Color.RED);
                spannableString.setSpan(styleSpan, 6, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content_text5.setText(spannableString);
            }

            // Compares the reason with the empty string; only a non-empty reason shows the info
            // target. Its listener captures this row's own map, because data is a final local
            // variable inside the loop.
            if(!ScreenSnippets.textEquals(data, "unCompleteReason","")) {
                content_text6_info.setVisibility(View.VISIBLE);
                content_text6_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog(com.renratix.mobilecounter.android.app.v2.CasesDcisListActivity.this, data.get("unCompleteReason").toString());
                    }
                });
            }else{
                // Set to GONE explicitly so a row without a reason never depends on the layout's
                // default visibility.
                content_text6_info.setVisibility(View.GONE);
            }
            constructInfo_layout.addView(view);
        }
    }

    /**
     * Follows the same row-building steps as setConstructData, but for the "designInfoList" extra
     * and the designer label. The two methods must be changed together for the rows to stay alike.
     */
    private void setDesignData() {
        ArrayList<Map<String, Object>> designInfoList = (ArrayList<Map<String, Object>>) bundle.getSerializable("designInfoList");
        designInfo_layout.removeAllViews();
        for(int i = 0 ; i < designInfoList.size() ; i++) {
            final Map<String, Object> data = designInfoList.get(i);
            View view = LayoutInflater.from(com.renratix.mobilecounter.android.app.v2.CasesDcisListActivity.this).inflate(R.layout.layout_case_dcis_list_v2, null);
            TextView dcis_textView = (TextView) view.findViewById(R.id.dcis_textView);
            TextView title1_textView = (TextView) view.findViewById(R.id.title1_textView);
            TextView title3_textView = (TextView) view.findViewById(R.id.title3_textView);
            TextView title4_textView = (TextView) view.findViewById(R.id.title4_textView);
            TextView title5_textView = (TextView) view.findViewById(R.id.title5_textView);
            TextView content_text1 = (TextView) view.findViewById(R.id.content_text1);
            TextView content_text2 = (TextView) view.findViewById(R.id.content_text2);
            TextView content_text3 = (TextView) view.findViewById(R.id.content_text3);
            TextView content_text4 = (TextView) view.findViewById(R.id.content_text4);
            TextView content_text5 = (TextView) view.findViewById(R.id.content_text5);
            TextView content_text6 = (TextView) view.findViewById(R.id.content_text6);
            LinearLayout content_text6_info = (LinearLayout) view.findViewById(R.id.content_text6_info);

            title1_textView.setText("設計員");
            title3_textView.setText("收件日期");
            title4_textView.setText("預定完成日期");
            title5_textView.setText("實際完成日期");

            dcis_textView.setText("" + data.get("dcisNo").toString());
            content_text1.setText("" + data.get("name").toString());
            content_text2.setText(data.get("phoneNo").toString());
            content_text3.setText("" + data.get("startDateText").toString());
            content_text4.setText("" + data.get("expectedDateText").toString());
            content_text5.setText("" + data.get("completeDateText").toString());

            // Same red-highlight rule as the construction rows: characters 6 to 10 of the
            // ten-character text are coloured.
            if ("尚未完成".equals(data.get("completeDateText").toString())) {
                String tempContent_text5 = "實際完成日:尚未完成";
                SpannableString spannableString = new SpannableString(tempContent_text5);
                ForegroundColorSpan styleSpan = new ForegroundColorSpan(Color.RED);
                spannableString.setSpan(styleSpan, 6, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content_text5.setText(spannableString);
            }

            // As in the construction rows, only a non-empty reason makes the info target visible
            // and clickable.
            if(!ScreenSnippets.textEquals(data, "unCompleteReason","")) {
                content_text6_info.setVisibility(View.VISIBLE);
                content_text6_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog(com.renratix.mobilecounter.android.app.v2.CasesDcisListActivity.this, data.get("unCompleteReason").toString());
                    }
                });
            }else{
                content_text6_info.setVisibility(View.GONE);
            }
            designInfo_layout.addView(view);
        }
    }

    /**
     * Casts the context to Activity, so callers must pass an activity. Does nothing while that
     * activity is finishing. The dialog is not cancelable and closes only through its single ok
     * button.
     */
    public void errorDialog(Context context, String msgText){
        Activity activity = (Activity) context;

        if(!activity.isFinishing()){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.errorDialog_v2);
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            View view = activity.getLayoutInflater().inflate(R.layout.layout_dcis_error_dialog, null);
            // The dialog is shown before this helper receives it with the inflated layout; the
            // returned view is then cast to TextView for the message.
            TextView msg_textView = (TextView)ScreenSnippets.setDialogContentThenFind(alertDialog, view, R.id.msg_textView);
            msg_textView.setText(msgText);
            LinearLayout ok_btn = (LinearLayout)view.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button and the two tab frames are registered with this listener; other ids
        // are ignored.
        switch(view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.tab_btn1:
                // The selected tab gets white text, the green background and a visible icon. The
                // other tab gets grey text on white, and its icon is INVISIBLE, so it still keeps
                // its space.
                tab_textView1.setTextColor(getResources().getColor(R.color.White));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn1.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn2.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                // view.VISIBLE and view.GONE are the static View constants reached through the
                // instance. GONE removes the hidden list from layout, so only one list takes up
                // space.
                designInfo_layout.setVisibility(view.VISIBLE);
                constructInfo_layout.setVisibility(view.GONE);
                break;
            case R.id.tab_btn2:
                // Mirror of tab_btn1 with the roles swapped. Each branch sets every property, so
                // switching back and forth leaves no styling from the previous tab.
                tab_textView2.setTextColor(getResources().getColor(R.color.White));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_warmGrey));
                tab_btn2.setBackgroundResource(R.drawable.apply_blackout_hospitalgreen_shape);
                tab_btn1.setBackgroundResource(R.drawable.normal_white_shape);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                designInfo_layout.setVisibility(view.GONE);
                constructInfo_layout.setVisibility(view.VISIBLE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_case_dcis);
        // Must be set before declare, which reads the title and both lists from it.
        bundle = this.getIntent().getExtras();
        declare();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
