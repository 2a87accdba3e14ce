/*
 * Shows the electricity-cost result for appliances passed in the launching Intent: the total from
 * the "totalPrice" extra and one row per selected entry of the "applianceList" extra. onCreate
 * must set the layout and read the extras before initViews, because initViews binds the views and
 * populateItems reads both the extras and applianceList. The info button opens a non-cancelable
 * notes dialog whose key phrases are tinted green. The send button wraps the rows with a header
 * and footer, captures the scroll view as an image through ScreenshotUtil, then removes them
 * again, with the shared loadingDialog shown around that capture.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.AlignTextView;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import unnamed.ScreenshotUtil;

public class EhabResultV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = EhabResultV3Activity.class.getSimpleName();
    public ScrollView scrollView;
    public TextView totalPriceText;
    public LinearLayout itemsLayout;
    public ImageView infoButton;
    public ImageView backButton;
    public FrameLayout closeButton;
    public FrameLayout sendButton;
    /**
     * Holds Map entries deserialized from the "applianceList" extra; initViews replaces the whole
     * list, so this empty one only lasts until then.
     */
    public ArrayList applianceList = new ArrayList();
    public Dialog loadingDialog;
    /**
     * Set in onCreate from the Intent and must be non-null before initViews, which reads
     * "totalPrice" and "applianceList" from it.
     */
    public Bundle extras;
    public GlobalVariable globalVariable;
    public static String getTag(){
        return TAG;
    }

    /**
     * Binds all views and listeners, then fills the list; the application context must be a
     * GlobalVariable, since it is cast to one before the progress dialog and touch handling are
     * set up.
     */
    private void initViews() {
        globalVariable = (GlobalVariable) this.getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this,loadingDialog);
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(rootLayout);
        scrollView = findViewById(R.id.scrollView);
        backButton =  findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        // This first total display belongs to the activity layout; the send flow later points
        // totalPriceText at a footer copy instead.
        totalPriceText = findViewById(R.id.tab_textView2);
        totalPriceText.setText(extras.getString("totalPrice"));

        itemsLayout = findViewById(R.id.ehab_layout);

        // Expects a serializable ArrayList of Maps; a missing extra gives null, and the for-each
        // loop in populateItems then throws.
        applianceList = (ArrayList) extras.getSerializable("applianceList");
        this.populateItems();
    }
    /**
     * Rebuilds the row list from scratch: removeAllViews first so repeated calls do not stack
     * rows, then the column title row, then one row per selected appliance in list order. Every
     * map must hold non-null values for appliance, wattage, usageTime, applianceCount, priceText
     * and selected, because each is read through toString().
     */
    private void populateItems(){
        itemsLayout.removeAllViews();
        View headerContainer = LayoutInflater.from(this).inflate(R.layout.layout_ehab_result_header_v3, null);

        View titleContainer = LayoutInflater.from(this).inflate(R.layout.layout_ehab_result_item_title_v3, null);
        itemsLayout.addView(titleContainer);

        for(Object o:applianceList){
            Map tempMap = (Map) o;
            View itemContainer = LayoutInflater.from(this).inflate(R.layout.layout_ehab_result_item_v3, null);

            TextView title1,title2,title3,title4,title5;
            title1 = itemContainer.findViewById(R.id.title1_textView);
            title2 = itemContainer.findViewById(R.id.title2_textView);
            title3 = itemContainer.findViewById(R.id.title3_textView);
            title4 = itemContainer.findViewById(R.id.title4_textView);
            title5 = itemContainer.findViewById(R.id.title5_textView);
            // Long appliance names shrink the first column: a six-character name drops to 12sp,
            // while five or fewer characters stay at 14sp.
            if(tempMap.get("appliance").toString().length() > 5){
                title1.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            }else{
                title1.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            }
            title1.setText(tempMap.get("appliance").toString());
            title2.setText(tempMap.get("wattage").toString());
            title3.setText(tempMap.get("usageTime").toString());
            title4.setText(tempMap.get("applianceCount").toString());
            title5.setText(tempMap.get("priceText").toString());
            String priceText = tempMap.get("priceText").toString();
            // Price text shrinks in two steps, checked longest first: "1234.567" (8 chars) gets
            // 10sp, "123.45" (6 chars) gets 12sp, and "12.5" (4 chars) keeps 14sp.
            if(priceText.length()>7){
                title5.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            }else if(priceText.length()>5){
                title5.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            }else{
                title5.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            }

            // 只顯示有選取的項目
            if("1".equals(tempMap.get("selected").toString())){
                // The test is against the string "1", so any other value, including "true", leaves
                // the filled row unattached.
                itemsLayout.addView(itemContainer);
            }
        }
        View footerContainer = LayoutInflater.from(this).inflate(R.layout.layout_ehab_result_footer_v3, null);
    }
    /**
     * Dispatches by view id: back and close both leave through the base back handling, info shows
     * the notes dialog, and send captures the result as an image.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                super.onBackPressed();
                break;
            case R.id.close_btn:
                super.onBackPressed();
                break;
            case R.id.info_btn:
                // The notes array must hold at least five strings, since indexes 0 to 4 are read
                // below.
                final String[] noteArray = getResources().getStringArray(R.array.ehab_note);
                final androidx.appcompat.app.AlertDialog orderIssueDialog = new androidx.appcompat.app.AlertDialog.Builder(
                        this, R.style.errorDialog_v2)
                        .create();
                // Back presses and outside taps cannot close the dialog; only the ok button inside
                // the custom layout does.
                orderIssueDialog.setCancelable(false);
                orderIssueDialog.show();
                View dialogLayTmp = (View) this.getLayoutInflater()
                        .inflate(R.layout.layout_ehab_note_dialog_v3, null);
                // The custom layout is installed on the window only after show(), because showing
                // an AlertDialog builds its own content first and would replace a view set
                // earlier.
                orderIssueDialog.getWindow().setContentView(dialogLayTmp);

                TextView note1TextView,note2TextView,note3TextView,note4TextView,note5TextView;
                // The cast requires these five ids to be AlignTextView instances in the dialog
                // layout.
                note1TextView = (AlignTextView) dialogLayTmp.findViewById(R.id.note1_textView);
                note2TextView = (AlignTextView) dialogLayTmp.findViewById(R.id.note2_textView);
                note3TextView = (AlignTextView) dialogLayTmp.findViewById(R.id.note3_textView);
                note4TextView = (AlignTextView) dialogLayTmp.findViewById(R.id.note4_textView);
                note5TextView = (AlignTextView) dialogLayTmp.findViewById(R.id.note5_textView);

                // 注釋1
                SpannableStringBuilder builder = null;
                String text = null;
                int start = 0;

                text = noteArray[0];
                builder = new SpannableStringBuilder();
                builder.append(text);
                OrderSpan span1 = new OrderSpan(1,
                        ImageTool.dip2px(this, 10));
                note1TextView.setText(new SpannableString(builder));
                note1TextView.setMovementMethod(LinkMovementMethod.getInstance());

                // 注釋2
                text = noteArray[1];
                builder = new SpannableStringBuilder();
                builder.append(text);
                OrderSpan span2 = new OrderSpan(2,
                        ImageTool.dip2px(this, 10));
                // Each highlighted phrase is located with indexOf and must appear in the string
                // resource; a start of -1 would make setSpan throw.
                start = text.indexOf("各電器電費");
                // A separate span object is needed per range, because setting the same span
                // instance again on a builder moves it rather than adding a second highlight.
                ForegroundColorSpan myColor1 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                ForegroundColorSpan myColor2 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                ForegroundColorSpan myColor3 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                ForegroundColorSpan myColor4 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at
                // either edge of the phrase.
                builder.setSpan(myColor1, start, start + "各電器電費".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf("(4捨5入至小數點第2位)");
                builder.setSpan(myColor2, start, start + "(4捨5入至小數點第2位)".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf("每日總電費總電費");
                builder.setSpan(myColor3, start, start + "每日總電費總電費".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf("4捨5入至個位");
                builder.setSpan(myColor4, start, start + "4捨5入至個位".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                note2TextView.setText(new SpannableString(builder));

                // 注釋3
                text = noteArray[2];
                builder = new SpannableStringBuilder();
                builder.append(text);
                OrderSpan span3 = new OrderSpan(3,
                        ImageTool.dip2px(this, 10));
                start = text.indexOf("若同一種電器之電器數量大於1");
                ForegroundColorSpan myColor5 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                builder.setSpan(myColor5, start, start + "若同一種電器之電器數量大於1".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                note3TextView.setText(new SpannableString(builder));

                // 注釋4
                text = noteArray[3];
                builder = new SpannableStringBuilder();
                builder.append(text);
                OrderSpan span4 = new OrderSpan(4,
                        ImageTool.dip2px(this, 10));
                start = text.indexOf("若同一種電器需要個別概算電費");
                ForegroundColorSpan myColor6 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                builder.setSpan(myColor6, start, start + "若同一種電器需要個別概算電費".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                note4TextView.setText(new SpannableString(builder));

                // 注釋5
                text = noteArray[4];
                builder = new SpannableStringBuilder();
                builder.append(text);
                OrderSpan span5 = new OrderSpan(5,
                        ImageTool.dip2px(this, 10));
                start = text.indexOf("若找不到需估算之電器");
                ForegroundColorSpan myColor7 = new ForegroundColorSpan(getResources().getColor(R.color.default_green));
                builder.setSpan(myColor7, start, start + "若找不到需估算之電器".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                note5TextView.setText(new SpannableString(builder));

                LinearLayout okBtn;
                okBtn = dialogLayTmp.findViewById(R.id.ok_btn);
                // This is the only way out of the dialog, since it was made non-cancelable.
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        orderIssueDialog.dismiss();
                    }
                });
                break;
            case R.id.send_btn:
                // The spinner covers the whole capture and is dismissed only at the end of the
                // posted task.
                loadingDialog.show();
                View headerContainer = LayoutInflater.from(this).inflate(R.layout.layout_ehab_result_header_v3, null);
                // The header is inserted at index 0 so it sits above the title row in the captured
                // image.
                itemsLayout.addView(headerContainer,0);

                View footerContainer = LayoutInflater.from(this).inflate(R.layout.layout_ehab_result_footer_v3, null);
                // From here on totalPriceText refers to the footer's copy of the total, not the
                // one bound in initViews.
                totalPriceText = footerContainer.findViewById(R.id.tab_textView2);
                totalPriceText.setText(extras.getString("totalPrice"));
                itemsLayout.addView(footerContainer);
                // Posting to the scroll view defers the capture until after the pending layout
                // pass, so the new header and footer have been measured and drawn.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Captures the scroll view into an image, processes it and saves it with
                        // this activity as context.
                        ScreenshotUtil.saveImage(
                                ScreenshotUtil.processImage(ScreenshotUtil.captureView(scrollView)),
                                EhabResultV3Activity.this);
                        EhabResultV3Activity.getTag();
                        // Removing both added views restores the on-screen list, so each send
                        // press adds and removes exactly one header and one footer.
                        itemsLayout.removeView(headerContainer);
                        itemsLayout.removeView(footerContainer);
                        loadingDialog.dismiss();
                        // Confirms the save in the center of the screen.
                        Toast toast = Toast.makeText(EhabResultV3Activity.this, "圖片儲存成功", 1000);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                break;
            default:
                break;
        }// end of onclick
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Order matters: the layout must be set and extras read before initViews, and the usage event
     * is logged after initViews has assigned globalVariable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ehab_result_v3);
        extras = getIntent().getExtras();
        initViews();
        globalVariable.logFunctionEvent(EhabResultV3Activity.this, "Y", "電器用電家計簿", "電器用電家計簿-結果頁");
    }
}
