/*
 * Shows a three-tab, step-by-step image guide whose texts concern binding, verifying and sharing
 * an electricity account number. Each tab owns a pair of lists, filled once by setData: drawable
 * ids for the pages and caption strings for the hint text and dots. A tab click colours its
 * header, installs a fresh pager adapter over its lists, rebuilds the row of dots and shows step
 * 0. Swiping calls selectDot through the page listener, so the pager, dots and hint always come
 * from the same tab's lists. The activity reads an optional "type" extra to choose which tab opens
 * first.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the back button and the three tab buttons; every click is routed
 * through onClick by view id.
 */
public class AboutTADetailActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AboutTADetailActivity";

    public Dialog progress_dialog;

    public GlobalVariable globalVariable;
    public Bundle bundle;

    public ImageView back_btn;

    public RelativeLayout type_btn1, type_btn2, type_btn3;
    public View underline_view1, underline_view2, underline_view3;
    public TextView title1_textView, title2_textView, title3_textView;
    public TextView hint_textView;

    public CustomViewPager mViewPager;
    public List<ImageView> dots;

    /**
     * Index i of each idList and of its titleList describe the same step, so each pair must stay
     * the same length; the pager counts pages by the id list but reads captions by the title list.
     */
    public ArrayList<Integer> idList1 = new ArrayList<>();
    public ArrayList<Integer> idList2 = new ArrayList<>();
    public ArrayList<Integer> idList3 = new ArrayList<>();
    public ArrayList<String> titleList1 = new ArrayList<>();
    public ArrayList<String> titleList2 = new ArrayList<>();
    public ArrayList<String> titleList3 = new ArrayList<>();

    private void declare() {
        // Extras are null when the activity was started without any, which is why the "type" check
        // below tests bundle first.
        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        title1_textView = findViewById(R.id.title1_textView);
        title2_textView = findViewById(R.id.title2_textView);
        title3_textView = findViewById(R.id.title3_textView);
        hint_textView = findViewById(R.id.hint_textView);
        underline_view1 = findViewById(R.id.underline_view1);
        underline_view2 = findViewById(R.id.underline_view2);
        underline_view3 = findViewById(R.id.underline_view3);

        type_btn1 = findViewById(R.id.type_btn1);
        type_btn1.setOnClickListener(this);
        type_btn2 = findViewById(R.id.type_btn2);
        type_btn2.setOnClickListener(this);
        type_btn3 = findViewById(R.id.type_btn3);
        type_btn3.setOnClickListener(this);

        mViewPager = findViewById(R.id.viewpager);

        // The lists must be filled before the first tab click below builds a pager from them.
        setData();

        // Running the tab-1 click always builds the first tab, even when the share branch then
        // replaces it with tab 3.
        type_btn1.performClick();
        // Opened with type "share": switch to the sharing tab
        if(bundle != null){
            if("share".equals(bundle.getString("type"))){
                type_btn3.performClick();
            }
        }
    }

    /**
     * Only appends to the lists, so it must run once; a second call would repeat every tab's steps
     * (tab 1 would show 6 pages instead of 3).
     */
    public void setData(){
        idList1.add(R.drawable.icon_ta_11);
        titleList1.add("STEP 1.\n點擊快捷服務選單，選擇電號管理");

        idList1.add(R.drawable.icon_ta_12);
        titleList1.add("STEP 2.\n輸入電號綁定相關資訊");

        idList1.add(R.drawable.icon_ta_13);
        titleList1.add("STEP 3.\n完成綁定");

        idList2.add(R.drawable.icon_ta_21);
        titleList2.add("STEP 1.\n點擊快捷服務選單，選擇電號管理");

        idList2.add(R.drawable.icon_ta_22);
        titleList2.add("STEP 2.\n選擇欲認證之電號，並點擊【我要認證】");

        idList2.add(R.drawable.icon_ta_23);
        titleList2.add("STEP 3.\n請依提示內容辦理相關作業，以利符合認證條件。");

        titleList3.add("STEP 1.\n點擊快捷服務選單，選擇電號管理");
        titleList3.add("STEP 2.\n點選欲共享之已認證電號。");
        titleList3.add("STEP 3.\n點按「電號共享」。");
        titleList3.add("STEP 4.\n輸入欲共享電號之會員帳號 或 移除已共享之會員名單");
        titleList3.add("STEP 5.\n新增分享後，共享之會員獲得查看等同該電號認證之相同資訊。");

        // The first sharing step reuses the image of the first verification step
        idList3.add(R.drawable.icon_ta_21);
        idList3.add(R.drawable.icon_ta_32);
        idList3.add(R.drawable.icon_ta_33);
        idList3.add(R.drawable.icon_ta_34);
        idList3.add(R.drawable.icon_ta_35);

    }

    /**
     * Replaces the pager's adapter outright on each tab switch, so stale pages from the previous
     * tab are never reused.
     */
    public void initViewPager(final ArrayList<Integer> viewList, final ArrayList<String> titleList) {
        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView itself, returned from instantiateItem,
                // so identity comparison is enough.
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titleList.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Builds a new ImageView per page and lets Glide load the drawable resource id
                // into it; destroyItem removes the same view when the pager drops that page.
                ImageView view = new ImageView(AboutTADetailActivity.this);;
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(AboutTADetailActivity.this).load(viewList.get(position)).into(view);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };

        mViewPager.setAdapter(adapter);
        // Returns the new tab to its first page so it lines up with the dot selected by
        // selectDot(0, ...) in onClick.
        mViewPager.setCurrentItem(0);
    }

    public void addDots(final ArrayList<String> titleList) {
        // The list is rebuilt together with the container's children, so dots.get(i) always
        // matches the i-th visible dot of the current tab.
        dots = new ArrayList<>();
        LinearLayout linearLayout = findViewById(R.id.dots);
        linearLayout.removeAllViews();
        for (int i = 0; i < titleList.size(); i++) {
            ImageView dotImageView = new ImageView(this);
            Drawable drawable;
            // Marks dot 0 as selected up front; the hint text is set separately by selectDot.
            if (i == 0) {
                drawable = getResources().getDrawable(R.drawable.pager_selected_v2);
            } else {
                drawable = getResources().getDrawable(R.drawable.pager_unselected_v2);
            }
            dotImageView.setImageDrawable(drawable);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Gives each dot a 10 dp right margin, converted to pixels by ImageTool.dip2px.
            params.rightMargin = ImageTool.dip2px(this, 10.0F);

            linearLayout.addView(dotImageView, params);
            dots.add(dotImageView);
        }
        // Set again on each tab switch so the listener captures that tab's titleList; the previous
        // listener is replaced rather than added to.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                selectDot(i, titleList);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // This stays unassigned for the back and default cases, so those cases return early;
        // otherwise the call to selectDot at the end would not compile.
        ArrayList<String> titleList;
        switch (id) {
            case R.id.back_btn:
                finish();
                return;
            case R.id.type_btn1:
                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                initViewPager(idList1, titleList1);
                addDots(titleList1);
                titleList = titleList1;
                break;
            case R.id.type_btn2:
                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                initViewPager(idList2, titleList2);
                addDots(titleList2);
                titleList = titleList2;
                break;
            case R.id.type_btn3:
                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                initViewPager(idList3, titleList3);
                addDots(titleList3);
                titleList = titleList3;
                break;
            default:
                return;
        }
        // Sets the hint to step 1 of the chosen tab. For tab 3 this means index 0 of a 5-element
        // list, with dot 0 selected and dots 1 to 4 unselected.
        selectDot(0, titleList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, and the layout has to be
        // set before declare() looks up its views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_about_ta_detail);

        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores this activity in the shared GlobalVariable each time it resumes, so the field
        // points back here after returning from another screen.
        globalVariable.activityContext = this;
    }

    /**
     * The index must be below titleList.size(), and dots must have been built by addDots from this
     * same list; otherwise the get calls throw. For example, index 2 on tab 1 shows the third
     * caption and highlights only the third dot.
     */
    public void selectDot(int index, ArrayList<String> titleList) {

        Resources resources = getResources();
        hint_textView.setText(titleList.get(index));
        for (int i = 0; i < titleList.size(); i++) {
            Drawable drawable;
            if (i == index) {
                drawable = resources.getDrawable(R.drawable.pager_selected_v2);
            } else {
                drawable = resources.getDrawable(R.drawable.pager_unselected_v2);
            }
            dots.get(i).setImageDrawable(drawable);
        }
    }
}
