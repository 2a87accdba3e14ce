/*
 * Shows the result of a time-of-use rate trial. The launching intent's extras carry a list of up
 * to three plan maps, and setupViews copies each map's texts and flags into one of three fixed
 * zones, hiding any zone with no entry. Each zone's button either passes its map on to the
 * application flow through onClick or, when the map disallows applying, shows an explanatory error
 * dialog instead. onCreate must store the extras in bundle before setupViews reads them, and must
 * bind the views before the orientation rule shows or hides the header image. An info button opens
 * a two-tab dialog, and a note line opens a web page in the browser.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyFun5V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyStartV3Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.SerializableMap;

/**
 * 時間電價查詢結果
 */
public class DsmResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "isOriCustomNo" extra, where Bundle.getBoolean yields false if the key is
     * absent; it decides which activity the apply buttons open.
     */
    public boolean oriCustomNo = true;

    /**
     * Application object cast from getApplicationContext; supplies dialogs, screen metrics, links,
     * event logging and the shared finishableActivitiesW list.
     */
    public GlobalVariable globalVariable;
    /**
     * Extras of the launching intent, set in onCreate before setupViews; also the source of
     * "customNo" when a plan is passed on.
     */
    public Bundle bundle;
    public Dialog progressDialog;
    public Dialog myDialog;
    public ImageView backBtn;
    public ImageView infoBtn;
    public FrameLayout sendBtn1;
    public FrameLayout sendBtn2;
    public FrameLayout sendBtn3;
    public ImageView mainImage;
    public ScrollView mainScrollView;
    public LinearLayout zone1;
    public LinearLayout zone2;
    public LinearLayout zone3;
    public TextView title11TextView;
    public TextView title12TextView;
    public TextView title13TextView;
    public TextView title21TextView;
    public TextView title22TextView;
    public TextView title31TextView;
    public TextView title32TextView;
    public TextView title_btn1TextView;
    public TextView title_btn2TextView;
    public TextView title_btn3TextView;
    public TextView current1TextView;
    public TextView current2TextView;
    public TextView current3TextView;
    public LinearLayout saveCharge_zone;
    /**
     * Plan entries, one Map per zone in display order; setupViews replaces this empty list with
     * the "dataList" extra. Indexes 0, 1 and 2 feed zones 1, 2 and 3, and any later entries are
     * not shown.
     */
    public ArrayList dataList = new ArrayList();
    public TextView note4TextView;

    /**
     * Default link target for the note text; setupViews overwrites it with the value from
     * getWebLink before the note can be tapped.
     */
    public String webServer = "https://service.utility.example/dsm/residential-and-commercial";

    /**
     * Requires bundle to be set. Each map must hold values for "typeName" and "chargeText" (plus
     * "saveChargeText" for the first entry) that can be turned into text, and Boolean values for
     * "showApplyButton" and "isCurrent" (plus "showSaveCharge" for the first entry), because the
     * casts unbox them directly.
     */
    private void setupViews() {
        globalVariable = (GlobalVariable)this.getApplicationContext();

        progressDialog = globalVariable.createProgressDialog(this,progressDialog);

        oriCustomNo = bundle.getBoolean("isOriCustomNo");

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // Hooks every view under the root into the shared touch handling before the individual
        // listeners below are set.
        globalVariable.attachTouchListenerRecursive(rootLayout);

        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        infoBtn = (ImageView) findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);

        mainImage = (ImageView) findViewById(R.id.main_imageView);
        mainScrollView = (ScrollView) findViewById(R.id.scrollView);

        /** 依螢幕較短邊設定圖片高度 */
        mainImage.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until the image has been attached and laid out, so its
                // layout params exist when they are read here.
                int width = globalVariable.getScreenWidthPixels(DsmResultActivity.this);
                int height = globalVariable.getScreenHeight(DsmResultActivity.this);
                // The cast requires the image's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mainImage.getLayoutParams();
                // Height is 245/360 of the shorter screen side, multiplied before dividing so
                // integer division drops less than one pixel; for example, a 1080 by 2340 portrait
                // screen gives 1080 * 245 / 360 = 735 pixels.
                if (width > height) {
                    params.height = (height * 245) / 360;
                } else {
                    params.height = (width * 245) / 360;
                }
                mainImage.setLayoutParams(params);
            }
        });

        zone1 = (LinearLayout) findViewById(R.id.zone1);
        zone2 = (LinearLayout) findViewById(R.id.zone2);
        zone3 = (LinearLayout) findViewById(R.id.zone3);
        saveCharge_zone = (LinearLayout) findViewById(R.id.saveCharge_zone);

        sendBtn1 = (FrameLayout) findViewById(R.id.send_btn1);
        sendBtn1.setOnClickListener(this);
        sendBtn2 = (FrameLayout) findViewById(R.id.send_btn2);
        sendBtn2.setOnClickListener(this);
        sendBtn3 = (FrameLayout) findViewById(R.id.send_btn3);
        sendBtn3.setOnClickListener(this);

        title11TextView = (TextView) findViewById(R.id.title11_textView);
        title12TextView = (TextView) findViewById(R.id.title12_textView);
        title13TextView = (TextView) findViewById(R.id.title13_textView);

        title21TextView = (TextView) findViewById(R.id.title21_textView);
        title22TextView = (TextView) findViewById(R.id.title22_textView);
        title31TextView = (TextView) findViewById(R.id.title31_textView);
        title32TextView = (TextView) findViewById(R.id.title32_textView);
        title_btn1TextView = (TextView) findViewById(R.id.title_btn1_textView);
        title_btn2TextView = (TextView) findViewById(R.id.title_btn2_textView);
        title_btn3TextView = (TextView) findViewById(R.id.title_btn3_textView);
        current1TextView = (TextView) findViewById(R.id.current1_textView);
        current2TextView = (TextView) findViewById(R.id.current2_textView);
        current3TextView = (TextView) findViewById(R.id.current3_textView);

        // The list arrives as a Serializable extra; each element is cast to Map where it is read.
        dataList = (ArrayList) bundle.getSerializable("dataList");

        // All three zones start hidden, so a list of n entries shows exactly the first n zones and
        // an empty list shows none.
        zone1.setVisibility(View.GONE);
        zone2.setVisibility(View.GONE);
        zone3.setVisibility(View.GONE);

        if(dataList.size() > 0){
            title11TextView.setText(((Map) dataList.get(0)).get("typeName").toString());
            title12TextView.setText(((Map) dataList.get(0)).get("saveChargeText").toString());
            title13TextView.setText(((Map) dataList.get(0)).get("chargeText").toString());
            zone1.setVisibility(View.VISIBLE);

            boolean isApply = (boolean) ((Map) dataList.get(0)).get("showApplyButton");
            boolean showSaveCharge = (boolean) ((Map) dataList.get(0)).get("showSaveCharge");
            // INVISIBLE rather than GONE keeps the saving-charge area's space in the layout when
            // the saving is hidden.
            saveCharge_zone.setVisibility( (showSaveCharge)? View.VISIBLE : View.INVISIBLE );
            boolean isCurrent = (boolean) ((Map) dataList.get(0)).get("isCurrent");

            // When applying is not allowed, the button is greyed and its listener replaced, so a
            // tap never reaches the send_btn1 case in onClick. The dialog says the user already
            // has the plan when isCurrent is true, and otherwise gives the eligibility notice with
            // the service line.
            if(!isApply){
                title_btn1TextView.setBackgroundResource(R.drawable.button_shape_666666);
                sendBtn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String errorMsg = (isCurrent) ? "您已是此方案用戶。" : "倘欲申辦變更電價方案，仍須符合電價表所訂各類電價適用範圍之用電場所性質與用電器具，以及本公司奉准實施之營業規章等規定辦理，詳情請洽客服專線0800-000-000。";
                        globalVariable.showSimpleErrorDialog(DsmResultActivity.this,errorMsg);
                    }
                });
            }
            // The current-plan marker shows only on the user's present plan; GONE removes its
            // space otherwise.
            current1TextView.setVisibility( (isCurrent)? View.VISIBLE : View.GONE );
        }

        // The second entry follows the same rules as the first but has no saving-charge texts; its
        // greyed button also gets white text.
        if(dataList.size() > 1){
            title21TextView.setText(((Map) dataList.get(1)).get("typeName").toString());
            title22TextView.setText(((Map) dataList.get(1)).get("chargeText").toString());
            zone2.setVisibility(View.VISIBLE);

            boolean isApply = (boolean) ((Map) dataList.get(1)).get("showApplyButton");
            boolean isCurrent = (boolean) ((Map) dataList.get(1)).get("isCurrent");

            if(!isApply){
                title_btn2TextView.setBackgroundResource(R.drawable.button_shape_666666);
                title_btn2TextView.setTextColor(Color.WHITE);
                sendBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String errorMsg = (isCurrent) ? "您已是此方案用戶。" : "倘欲申辦變更電價方案，仍須符合電價表所訂各類電價適用範圍之用電場所性質與用電器具，以及本公司奉准實施之營業規章等規定辦理，詳情請洽客服專線0800-000-000。";
                        globalVariable.showSimpleErrorDialog(DsmResultActivity.this,errorMsg);
                    }
                });
            }
            current2TextView.setVisibility( (isCurrent)? View.VISIBLE : View.GONE );
        }

        // The third entry is handled like the second.
        if(dataList.size() > 2){
            title31TextView.setText(((Map) dataList.get(2)).get("typeName").toString());
            title32TextView.setText(((Map) dataList.get(2)).get("chargeText").toString());
            zone3.setVisibility(View.VISIBLE);

            boolean isApply = (boolean) ((Map) dataList.get(2)).get("showApplyButton");
            boolean isCurrent = (boolean) ((Map) dataList.get(2)).get("isCurrent");

            if(!isApply){
                title_btn3TextView.setBackgroundResource(R.drawable.button_shape_666666);
                title_btn3TextView.setTextColor(Color.WHITE);
                sendBtn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String errorMsg = (isCurrent) ? "您已是此方案用戶。" : "倘欲申辦變更電價方案，仍須符合電價表所訂各類電價適用範圍之用電場所性質與用電器具，以及本公司奉准實施之營業規章等規定辦理，詳情請洽客服專線0800-000-000。";
                        globalVariable.showSimpleErrorDialog(DsmResultActivity.this,errorMsg);
                    }
                });
            }
            current3TextView.setVisibility( (isCurrent)? View.VISIBLE : View.GONE );
        }

        /** service url */
        webServer = "" + globalVariable.getWebLink(this, "130");

        /** 查詢時間電價試算評估 */
        note4TextView = (TextView) findViewById(R.id.note4_textView);
        // The note is built as a span-bearing string so that part of the sentence can act as a
        // link.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString str1;
        str1 = new SpannableString("3.更多時間電價試算資訊，請至表燈時間電價試算評估網站查詢。");
        // The clickable span runs from index 15 up to, but not including, 27, which covers the
        // twelve characters 表燈時間電價試算評估網站. Changing the sentence means recomputing both offsets.
        str1.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                // webServer is read at click time, so the browser gets the value setupViews
                // assigned from getWebLink rather than the field default.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webServer));
                startActivity(i);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colours the link green while keeping the rest of the superclass's link styling,
                // such as the underline.
                ds.setColor(getResources().getColor(R.color.default_green));
            }
        }, 15, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(str1);

        SpannableString spanString = new SpannableString(builder);
        note4TextView.setText(spanString);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        note4TextView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dsm_result);

        // The extras are stored before setupViews runs, because setupViews reads isOriCustomNo and
        // dataList from bundle.
        Bundle extras = getIntent().getExtras();
        bundle = extras;
        setupViews();

        // Check the current orientation and update the layout accordingly
        updateForOrientation(getResources().getConfiguration().orientation);

        // Records a visit to the result page of the rate trial feature.
        globalVariable.logFunctionEvent(this,"Y","時間電價試算","時間電價試算-結果頁");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so that finishAllActivitiesW, which the send cases call after
        // starting the next screen, can reach this activity.
        globalVariable.finishableActivitiesW.add(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called when the activity handles the change itself instead of being recreated, so the
        // header image has to be toggled here as well as in onCreate.
        super.onConfigurationChanged(newConfig);

        // Update the layout for the new orientation
        updateForOrientation(newConfig.orientation);
    }

    /** 方法用於根據螢幕方向更新可見性 */
    public void updateForOrientation(int orientation) {
        // Portrait shows the header image and landscape hides it; any other orientation value
        // leaves its visibility unchanged.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            /** 直向 */
            mainImage.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /** 橫向 */
            mainImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the back, info and send buttons registered in setupViews. A send case runs only
        // for zones whose button kept this listener, which means their showApplyButton was true.
        switch (v.getId()) {
            case R.id.close_btn:
                super.onBackPressed();
                break;
            case R.id.back_btn:/** 返回 */
                super.onBackPressed();
                break;

            case R.id.info_btn:/** i */
                showInfoDialog();
                break;

            case R.id.send_btn1:/** 申辦變更 */

                // With the original customer number, the plan map goes straight to
                // ApplyFun5V3Activity tagged with type "dsm". Otherwise ApplyStartV3Activity
                // opens, receiving the target both as a class-name string and as a Class object,
                // along with the same map and customer number.
                if(oriCustomNo){
                    Map<String,Object> dataMap = (Map<String, Object>) dataList.get(0);
                    Bundle mBundle = new Bundle();
                    // The Map is wrapped in SerializableMap so that it can be stored with
                    // putSerializable.
                    SerializableMap tmpmap = new SerializableMap();
                    tmpmap.setMap(dataMap);
                    mBundle.putSerializable( "dataMap" , (Serializable) tmpmap);
                    mBundle.putString( "customNo" , bundle.getString("customNo") );

                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the
                    // task: the activities above it are cleared and this intent is delivered to
                    // that instance instead of starting a new copy.
                    Intent newIntent = new Intent(this, ApplyFun5V3Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    newIntent.putExtras( mBundle );
                    newIntent.putExtra("type","dsm");
                    startActivity(newIntent);
                    globalVariable.finishAllActivitiesW();
                }else{
                    Bundle mBundle = new Bundle();
                    SerializableMap tmpmap = new SerializableMap();
                    tmpmap.setMap((Map) dataList.get(0));
                    mBundle.putSerializable( "dataMap" , (Serializable) tmpmap);
                    mBundle.putString( "customNo" , bundle.getString("customNo") );
                    Intent intent = new Intent(this, ApplyStartV3Activity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtras(mBundle)
                            .putExtra("class" , "ApplyFun5V3Activity")
                            .putExtra("customNo",bundle.getString("customNo"))
                            .putExtra("IntentClass",ApplyFun5V3Activity.class);
                    startActivity(intent);
                    globalVariable.finishAllActivitiesW();
                }
                break;
            case R.id.send_btn2:/** 申辦變更 */

                // Same two routes as send_btn1, carrying the second plan entry.
                if(oriCustomNo){
                    Map<String,Object> dataMap = (Map<String, Object>) dataList.get(1);
                    Bundle mBundle = new Bundle();
                    SerializableMap tmpmap = new SerializableMap();
                    tmpmap.setMap(dataMap);
                    mBundle.putSerializable( "dataMap" , (Serializable) tmpmap);
                    mBundle.putString( "customNo" , bundle.getString("customNo") );

                    Intent newIntent = new Intent(this, ApplyFun5V3Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    newIntent.putExtras( mBundle );
                    newIntent.putExtra("type","dsm");
                    startActivity(newIntent);
                    globalVariable.finishAllActivitiesW();
                }else {
                    Bundle mBundle = new Bundle();
                    SerializableMap tmpmap = new SerializableMap();
                    tmpmap.setMap((Map) dataList.get(1));
                    mBundle.putSerializable("dataMap", (Serializable) tmpmap);
                    mBundle.putString("customNo", bundle.getString("customNo"));
                    Intent intent = new Intent(this, ApplyStartV3Activity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtras(mBundle)
                            .putExtra("class", "ApplyFun5V3Activity")
                            .putExtra("customNo",bundle.getString("customNo"))
                            .putExtra("IntentClass",ApplyFun5V3Activity.class);
                    startActivity(intent);
                    globalVariable.finishAllActivitiesW();
                }

                break;
            case R.id.send_btn3:/** 申辦變更 */

                // Same two routes, carrying the third plan entry.
                if(oriCustomNo){
                    Map<String,Object> dataMap = (Map<String, Object>) dataList.get(2);
                    Bundle mBundle = new Bundle();
                    SerializableMap tmpmap = new SerializableMap();
                    tmpmap.setMap(dataMap);
                    mBundle.putSerializable( "dataMap" , (Serializable) tmpmap);
                    mBundle.putString( "customNo" , bundle.getString("customNo") );

                    Intent newIntent = new Intent(this, ApplyFun5V3Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    newIntent.putExtras( mBundle );
                    newIntent.putExtra("type","dsm");
                    startActivity(newIntent);
                    globalVariable.finishAllActivitiesW();
                }else {
                    Bundle mBundle = new Bundle();
                    SerializableMap tmpmap = new SerializableMap();
                    tmpmap.setMap((Map) dataList.get(2));
                    mBundle.putSerializable("dataMap", (Serializable) tmpmap);
                    mBundle.putString("customNo", bundle.getString("customNo"));
                    Intent intent = new Intent(this, ApplyStartV3Activity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtras(mBundle)
                            .putExtra("class", "ApplyFun5V3Activity")
                            .putExtra("customNo",bundle.getString("customNo"))
                            .putExtra("IntentClass",ApplyFun5V3Activity.class);
                    startActivity(intent);
                    globalVariable.finishAllActivitiesW();
                }
                break;

        }

    }

    /**
     * Builds a new dialog on every call, with no title bar and centred in the window. The title
     * feature is requested before setContentView, as Android requires. Until a tab is tapped, the
     * tabs show the state set in the dialog layout.
     */
    public void showInfoDialog() {
        myDialog = new Dialog(this,R.style.selectorDialog_v3);

        /** 去除dialog的title bar */
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key and touches outside the dialog leave it open.
        myDialog.setCancelable(false);
        myDialog.setContentView(R.layout.layout_dsm_info_dialog);

        Window window = myDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // Width is the display width minus 40dp converted to pixels, so the centred dialog keeps
        // 20dp on each side; height wraps the content.
        window.setLayout(GlobalVariable.getDisplayWidth(this)-globalVariable.dpToPx(this,40.0F), WindowManager.LayoutParams.WRAP_CONTENT);

        FrameLayout tab_btn1 = (FrameLayout) myDialog.findViewById(R.id.tab_btn1);
        FrameLayout tab_btn2 = (FrameLayout) myDialog.findViewById(R.id.tab_btn2);

        ImageView tab_icon1 = (ImageView) myDialog.findViewById(R.id.tab_icon1);
        ImageView tab_icon2 = (ImageView) myDialog.findViewById(R.id.tab_icon2);

        View tab_bg1 = (View) myDialog.findViewById(R.id.tab_bg1);
        View tab_bg2 = (View) myDialog.findViewById(R.id.tab_bg2);

        TextView tab_textView1 = (TextView) myDialog.findViewById(R.id.tab_textView1);
        TextView tab_textView2 = (TextView) myDialog.findViewById(R.id.tab_textView2);

        ImageView image1_imageView = (ImageView) myDialog.findViewById(R.id.image1_textview);

        // Each tab listener gives its own tab dark text, a white background and a visible icon,
        // gives the other tab the grey look, and swaps the picture. The two listeners must stay
        // mirror images.
        tab_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab_textView1.setTextColor(getResources().getColor(R.color.text_dark));
                tab_textView2.setTextColor(getResources().getColor(R.color.text_555555));
                tab_bg1.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab_bg2.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab_icon1.setVisibility(View.VISIBLE);
                tab_icon2.setVisibility(View.INVISIBLE);
                image1_imageView.setImageResource(R.drawable.dsm_info_icon1);
            }
        });

        tab_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab_textView2.setTextColor(getResources().getColor(R.color.text_dark));
                tab_textView1.setTextColor(getResources().getColor(R.color.text_555555));
                tab_bg2.setBackgroundResource(R.drawable.tab_normal_white_shape_v3);
                tab_bg1.setBackgroundResource(R.drawable.tab_normal_gray_shape_v3);
                tab_icon2.setVisibility(View.VISIBLE);
                tab_icon1.setVisibility(View.INVISIBLE);
                image1_imageView.setImageResource(R.drawable.dsm_info_icon2);
            }
        });

        LinearLayout close_btn = (LinearLayout) myDialog.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only way to close the dialog, since it is not cancelable.
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

}
