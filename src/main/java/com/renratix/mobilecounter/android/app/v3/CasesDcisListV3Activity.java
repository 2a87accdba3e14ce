/*
 * Shows two lists of external line-engineering records, one for design and one for construction,
 * under two tabs, with all data taken from intent extras. initViews finds the views and then calls
 * fillDesignInfo and fillConstructInfo. Each of these inflates one row per map from its extra list
 * into its own container. performClick on the first tab then runs onClick, so the design list
 * starts visible. onClick swaps text colour, background, icon and container visibility between the
 * tabs, so one list shows at a time. Rows whose unCompleteReason is non-empty get a tappable info
 * area that opens showErrorDialog with that reason.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.Map;

import unnamed.DisplayUtil;

public class CasesDcisListV3Activity extends BaseActivity implements View.OnClickListener {
    public Bundle intentExtras;
    public ImageView backButton;
    public TextView titleTextView, tabTextView1, tabTextView2;
    public View tabBg1, tabBg2;
    public FrameLayout tabButton1,tabButton2;
    public ImageView tabIcon1, tabIcon2;
    /**
     * designInfoLayout and constructInfoLayout are the row containers rebuilt by the two fill
     * methods and shown or hidden by the tabs.
     */
    public LinearLayout designInfoLayout, constructInfoLayout;
    public Dialog loadingDialog;
    public GlobalVariable globalVariable13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_dcis_v3);
        this.intentExtras = this.getIntent().getExtras();
        this.initViews();
        // Comes after initViews, which is where globalVariable13 is assigned.
        globalVariable13.logFunctionEvent(this, "Y", "我的案件", "我的案件-外線工程辦理情形");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initViews() {
        this.globalVariable13 = (GlobalVariable) this.getApplicationContext();
        this.loadingDialog = this.globalVariable13.createProgressDialog(this, this.loadingDialog);
        this.titleTextView = (TextView) findViewById(R.id.title_textView);
        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        // The screen title comes from the "title" extra rather than a fixed string.
        this.titleTextView.setText(this.intentExtras.getString("title"));


        this.designInfoLayout = (LinearLayout) findViewById(R.id.designInfo_layout);
        this.constructInfoLayout = (LinearLayout) findViewById(R.id.constructInfo_layout);
       this.tabButton1 = (FrameLayout) findViewById(R.id.tab_btn1);
       this.tabButton2 = (FrameLayout) findViewById(R.id.tab_btn2);
        this.tabButton1.setOnClickListener(this);
        this.tabButton2.setOnClickListener(this);

       this.tabBg1 =  findViewById(R.id.tab_bg1);
       this.tabBg2 =  findViewById(R.id.tab_bg2);

        this.tabTextView1 = (TextView) findViewById(R.id.tab_textView1);
        this.tabTextView2 = (TextView) findViewById(R.id.tab_textView2);

        this.tabIcon1 = (ImageView) findViewById(R.id.tab_icon1);
        this.tabIcon2 = (ImageView) findViewById(R.id.tab_icon2);

        // Both lists are filled before the tab click so that the click only has to toggle
        // visibility of containers that already hold their rows.
        fillDesignInfo();
        fillConstructInfo();

        // Works because the listener was set on tabButton1 above; it runs onClick's tab_btn1
        // branch to set the first-tab look.
        this.tabButton1.performClick();
    }


    /**
     * The context is cast to Activity, so callers must pass an activity; nothing is shown when
     * that activity is finishing, since its window is going away.
     */
    public void showErrorDialog(Context context, String msg) {
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.errorDialog_v2).create();
            dialog.setCancelable(false);
            dialog.show();
            //關鍵在下面的兩行,使用window.setContentView,替換整個對話框窗口的內容
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_dcis_error_dialog_v3, null);
            // The dialog is shown before its window content is swapped for the custom layout, the
            // same order used for the other dialogs in these screens.
            dialog.getWindow().setContentView(dialogView);

            TextView msgTextView = (TextView) dialogView.findViewById(R.id.msg_textView);
            msgTextView.setText(msg);
            LinearLayout okBtn = (LinearLayout) dialogView.findViewById(R.id.ok_btn);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }

    }

    @Override
    public void onClick(View v) {
        // Each tab branch sets both tabs' styles, so the result does not depend on which tab was
        // selected before.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.tab_btn1:
               this.tabTextView1.setTextColor(getResources().getColor(R.color.text_dark));
                this.tabTextView2.setTextColor(getResources().getColor(R.color.text_555555));

                this.tabBg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                this.tabBg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);

                this.tabIcon1.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the unselected icon's space so the tabs do not shift, while the
                // hidden list uses GONE to free its whole area.
                this.tabIcon2.setVisibility(View.INVISIBLE);
                this.designInfoLayout.setVisibility(View.VISIBLE);
                this.constructInfoLayout.setVisibility(View.GONE);

                break;
            case R.id.tab_btn2:

                this.tabTextView2.setTextColor(getResources().getColor(R.color.text_dark));
                this.tabTextView1.setTextColor(getResources().getColor(R.color.text_555555));
                this.tabBg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                this.tabBg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                this.tabIcon2.setVisibility(View.VISIBLE);
                this.tabIcon1.setVisibility(View.INVISIBLE);
                this.constructInfoLayout.setVisibility(View.VISIBLE);
                this.designInfoLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The "constructInfoList" extra must be present, since a null list throws on size();
     * removeAllViews keeps a repeat call from duplicating rows.
     */
    public final void fillConstructInfo() {
        final ArrayList constructInfoList = (ArrayList) this.intentExtras.getSerializable("constructInfoList");
        this.constructInfoLayout.removeAllViews();
        for (int i = 0; i < constructInfoList.size(); i++) {
            final Map m = (Map) constructInfoList.get(i);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent, so each row is attached only by the addView call at the end
            // of the loop.
            final View item = inflater.inflate(R.layout.layout_case_dcis_list_v3, null);

            final TextView dcisTitle = (TextView) item.findViewById(R.id.dcis_title_textView);
            final TextView dcisNo = (TextView) item.findViewById(R.id.dcis_textView);
            final TextView text1Title = (TextView) item.findViewById(R.id.title1_textView);
            final TextView text2Title = (TextView) item.findViewById(R.id.title3_textView);
            final TextView text3Title = (TextView) item.findViewById(R.id.title4_textView);
            final TextView text4Title = (TextView) item.findViewById(R.id.title5_textView);

            dcisTitle.setTextSize(DisplayUtil.scaleTextSize(this,10f));
            dcisNo.setTextSize(DisplayUtil.scaleTextSize(this,16f));
            final TextView text1 = (TextView) item.findViewById(R.id.content_text1);
            final TextView text2 = (TextView) item.findViewById(R.id.content_text2);
            final TextView text3 = (TextView) item.findViewById(R.id.content_text3);
            final TextView text4 = (TextView) item.findViewById(R.id.content_text4);
            final TextView text4_Other = (TextView) item.findViewById(R.id.content_text5);
            final TextView text5 = (TextView) item.findViewById(R.id.content_text6);
            final LinearLayout text5Info = (LinearLayout) item.findViewById(R.id.content_text6_info);

            // These labels name the construction rows; fillDesignInfo uses the same layout with a
            // different first label.
            text1Title.setText("工程檢驗員");
            text2Title.setText("收件日期");
            text3Title.setText("預定完成日期");
            text4Title.setText("實際完成日期");

            // Every key read here must exist in the row map, because toString on a missing value
            // throws while the activity is being created.
            dcisNo.setText("" + m.get("dcisNo").toString());
            text1.setText("" + m.get("name").toString());
            text2.setText(m.get("phoneNo").toString());
            text3.setText("" + m.get("startDateText").toString());
            text4.setText("" + m.get("expectedDateText").toString());
            text4_Other.setText("" + m.get("completeDateText").toString());

            //尚未完成，字體改成紅色
            if ("尚未完成".equals(m.get("completeDateText").toString())) {
                SpannableString ss1 = new SpannableString("實際完成日:尚未完成");
                // The string is 10 characters long and the span runs from index 6 to 10, so only
                // the last four characters, the "not finished" part after the colon, turn red.
                ss1.setSpan(new ForegroundColorSpan(Color.RED), 6, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text4_Other.setText(ss1);

            }

            // The null check comes first so toString is never called on a missing reason; an empty
            // string also hides the info area.
            if (m.get("unCompleteReason") == null || "".equals(m.get("unCompleteReason").toString())) {
                text5Info.setVisibility(View.GONE);

            } else {
                text5Info.setVisibility(View.VISIBLE);
                // The listener captures this row's map m, so each row's info area shows its own
                // reason.
                text5Info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showErrorDialog(CasesDcisListV3Activity.this, m.get("unCompleteReason").toString());
                    }
                });
            }
            // Rows are added in list order, so the screen keeps the order the extra list had.
            this.constructInfoLayout.addView(item);
        }

    }


    /**
     * Same row building as fillConstructInfo, but it reads the "designInfoList" extra, fills
     * designInfoLayout and labels the first field as the designer.
     */
    public final void fillDesignInfo() {
        final ArrayList dataList = (ArrayList) this.intentExtras.getSerializable("designInfoList");
        this.designInfoLayout.removeAllViews();
        for (int i = 0; i < dataList.size(); i++) {
            final Map m = (Map) dataList.get(i);
            LayoutInflater inflater = LayoutInflater.from(this);
            final View item = inflater.inflate(R.layout.layout_case_dcis_list_v3, null);
            final TextView dcisNo = (TextView) item.findViewById(R.id.dcis_textView);
            final TextView dcisTitle = (TextView) item.findViewById(R.id.dcis_title_textView);

            final TextView text1Title = (TextView) item.findViewById(R.id.title1_textView);
            final TextView text2Title = (TextView) item.findViewById(R.id.title3_textView);
            final TextView text3Title = (TextView) item.findViewById(R.id.title4_textView);
            final TextView text4Title = (TextView) item.findViewById(R.id.title5_textView);

            final TextView text1 = (TextView) item.findViewById(R.id.content_text1);
            final TextView text2 = (TextView) item.findViewById(R.id.content_text2);
            final TextView text3 = (TextView) item.findViewById(R.id.content_text3);
            final TextView text4 = (TextView) item.findViewById(R.id.content_text4);
            final TextView text4_Other = (TextView) item.findViewById(R.id.content_text5);
            final TextView text5 = (TextView) item.findViewById(R.id.content_text6);
            final LinearLayout text5Info = (LinearLayout) item.findViewById(R.id.content_text6_info);
            dcisTitle.setTextSize(DisplayUtil.scaleTextSize(this,10f));
            dcisNo.setTextSize(DisplayUtil.scaleTextSize(this,16f));

            text1Title.setText("設計員");
            text2Title.setText("收件日期");
            text3Title.setText("預定完成日期");
            text4Title.setText("實際完成日期");

            dcisNo.setText("" + m.get("dcisNo").toString());
            text1.setText("" + m.get("name").toString());
            text2.setText(m.get("phoneNo").toString());
            text3.setText("" + m.get("startDateText").toString());
            text4.setText("" + m.get("expectedDateText").toString());
            text4_Other.setText("" + m.get("completeDateText").toString());

            //尚未完成，字體改成紅色
            if ("尚未完成".equals(m.get("completeDateText").toString())) {
                SpannableString ss1 = new SpannableString("實際完成日:尚未完成");
                ss1.setSpan(new ForegroundColorSpan(Color.RED), 6, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text4_Other.setText(ss1);

            }


            // A null or empty reason hides the info area, so no tap target is left without a
            // message to show.
            if (m.get("unCompleteReason") == null || "".equals(m.get("unCompleteReason").toString())) {
                text5Info.setVisibility(View.GONE);

            } else {
                text5Info.setVisibility(View.VISIBLE);
                text5Info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showErrorDialog(CasesDcisListV3Activity.this, m.get("unCompleteReason").toString());
                    }
                });
            }
            this.designInfoLayout.addView(item);
        }
    }

}
