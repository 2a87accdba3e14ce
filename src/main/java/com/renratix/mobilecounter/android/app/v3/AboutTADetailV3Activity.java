/*
 * Shows step-by-step tutorials for three topics, selected by three tab buttons, as a pager of
 * images with a step text and a row of dots beneath it. initViews looks up the views, fills the
 * three icon and text lists once through loadContent, then simulates a tap on the first tab, or on
 * the third when the intent's "type" extra is "share". Each tab tap recolors the titles and
 * underlines, then rebuilds the pager adapter, the dots and the hint from that tab's lists. The
 * page listener set by setupDots keeps the hint and dots in step with swiping. The dotViews field
 * is shared between setupDots and showHint and is rebuilt on every tab switch.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import androidx.viewpager.widget.PagerAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import androidx.viewpager.widget.ViewPager;

/**
 * 顯示功能說明
 */
public class AboutTADetailV3Activity extends BaseActivity implements OnClickListener {
    
    public ImageView backButton = null;
	
	public View underline1;
	public View underline2;
	public View underline3;

	public RelativeLayout typeBtn1;
	public RelativeLayout typeBtn2;
	public RelativeLayout typeBtn3;

	public TextView titleView1;
	public TextView titleView2;
	public TextView titleView3;
	public TextView hintView;

	public CustomViewPager viewPager;
	/**
	 * ImageViews for the current tab's dots, indexed by page; setupDots replaces this list on
	 * every tab switch and showHint reads it.
	 */
	public List dotViews;

	/**
	 * Icon lists and text lists for the same tab must have equal length: the pager's page count
	 * comes from the icons, while the dots and hint are indexed by the texts.
	 */
	public ArrayList<Integer> iconIds1 = new ArrayList<Integer>();
	public ArrayList<Integer> iconIds2 = new ArrayList<Integer>();
	public ArrayList<Integer> iconIds3 = new ArrayList<Integer>();

	public ArrayList<String> texts1 = new ArrayList<String>();
	public ArrayList<String> texts2 = new ArrayList<String>();
	public ArrayList<String> texts3 = new ArrayList<String>();

    public GlobalVariable globalVariable;
    public Dialog dialog;
    public Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_ta_detail_v3);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        globalVariable.activityContext = AboutTADetailV3Activity.this;
    }

    private void initViews() {

        //取得Intent中的內容
        Intent intent = this.getIntent();
        extras = intent.getExtras();

        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(AboutTADetailV3Activity.this, dialog);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

		titleView1 = (TextView) findViewById(R.id.title1_textView);
		titleView2 = (TextView) findViewById(R.id.title2_textView);
		titleView3 = (TextView) findViewById(R.id.title3_textView);
		hintView = (TextView) findViewById(R.id.hint_textView);
		underline1 = findViewById(R.id.underline_view1);
		underline2 = findViewById(R.id.underline_view2);
		underline3 = findViewById(R.id.underline_view3);
		typeBtn1 = (RelativeLayout) findViewById(R.id.type_btn1);
		typeBtn1.setOnClickListener(this);
		typeBtn2 = (RelativeLayout) findViewById(R.id.type_btn2);
		typeBtn2.setOnClickListener(this);
		typeBtn3 = (RelativeLayout) findViewById(R.id.type_btn3);
		typeBtn3.setOnClickListener(this);

		viewPager = (CustomViewPager) findViewById(R.id.viewpager);

		loadContent();

		// performClick goes through the listener registered just above, so the first tab is fully
		// built before any jump to the third.
		typeBtn1.performClick();

		// The constant-first equals is false for a missing "type" key, and the null check covers
		// an intent with no extras; in both cases the first tab stays selected.
		if(!(extras == null) && "share".equals(extras.getString("type"))){
			// The first tab's handler left typeBtn3's listener in place, so this simulated tap
			// runs and replaces the first tab's pager, dots and hint.
			typeBtn3.performClick();
		}
    }

    /**
     * Builds one dot per step text, with the first one selected, and replaces the pager's page
     * listener with one bound to this tab's texts.
     */
    public void setupDots(final ArrayList<String> texts) {
		dotViews = new ArrayList<>();
		LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.dots);
		// Clearing the container drops the previous tab's dots; otherwise a switch from tab 3
		// (five steps) to tab 1 would leave eight dots.
		dotsLayout.removeAllViews();
		for (int i = 0; i < texts.size(); i++) {
			ImageView imageView = new ImageView(AboutTADetailV3Activity.this);
			imageView.setFocusable(false);
			// The dots are hidden from focus and accessibility, and each page's image carries the
			// step text as its spoken description instead.
			imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			imageView.setImageDrawable(getResources().getDrawable(i == 0 ? R.drawable.pager_selected_v03 : R.drawable.pager_unselected_v03));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Converts a fixed 10dp gap to pixels for this screen's density.
			params.rightMargin = ImageTool.dip2px(AboutTADetailV3Activity.this, 10);
			dotsLayout.addView(imageView, params);
			dotViews.add(imageView);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The listener captures the texts of the tab that was active when it was set,
				// which is why it is set again on each tab switch.
				showHint(position, texts);

			}
		});
	}

	/**
	 * Installs a fresh adapter over the given lists; it holds those list objects, so the lists
	 * must not change while the tab is shown.
	 */
	public void setupPager(final ArrayList<Integer> iconIds, final ArrayList<String> texts) {

		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getCount() {
				return iconIds.size();
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = new ImageView(AboutTADetailV3Activity.this);
				// The step text becomes the page's spoken description, replacing the hidden dots
				// and hint for screen readers.
				view.setContentDescription(texts.get(position));
				view.setScaleType(ScaleType.FIT_CENTER);

				com.bumptech.glide.Glide.with(AboutTADetailV3Activity.this).load(iconIds.get(position)).into(view);
				container.addView(view);
				return view;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

		};
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);

	}

	/**
	 * Shows the step text for the given page and marks only that page's dot as selected; for
	 * example, position 2 on the five-step tab selects dot 2 and clears dots 0, 1, 3 and 4.
	 */
	public void showHint(int position, ArrayList<String> texts) {
		Resources res = getResources();

		hintView.setText(texts.get(position));
		hintView.setFocusable(false);
		hintView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		// Loops over the texts, not dotViews, so it relies on setupDots having built one dot per
		// text for the same list.
		for (int i = 0; i < texts.size(); i++) {
			Drawable dot = res.getDrawable(i == position ? R.drawable.pager_selected_v03
					: R.drawable.pager_unselected_v03);
			// dotViews is a raw List, so each element is cast back to the ImageView that setupDots
			// stored.
			ImageView dotView = (ImageView) dotViews.get(i);
			dotView.setImageDrawable(dot);
		}

	}

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_btn:
                finish();
                break;
			case R.id.type_btn1:
				titleView1.setTextColor(getResources().getColor(R.color.default_green));
				titleView2.setTextColor(getResources().getColor(R.color.text_666666));
				titleView3.setTextColor(getResources().getColor(R.color.text_666666));
				underline1.setBackgroundResource(R.drawable.pager_selected_v03);
				underline2.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline3.setBackgroundResource(R.drawable.pager_unselected_v03);
				// The order matters: setupDots must run after setupPager because it sets the
				// listener on the viewPager, and showHint must run after setupDots because it
				// reads the new dotViews.
				setupPager(iconIds1, texts1);
				setupDots(texts1);
				// The new listener is set after setupPager's setCurrentItem(0), so the first
				// page's hint and dots are set here directly.
				showHint(0, texts1);
				// Removing the active tab's listener makes tapping it again do nothing, while the
				// other two tabs stay clickable.
				typeBtn1.setOnClickListener(null);
				typeBtn2.setOnClickListener(this);
				typeBtn3.setOnClickListener(this);
				break;
			case R.id.type_btn2:
				titleView2.setTextColor(getResources().getColor(R.color.default_green));
				titleView1.setTextColor(getResources().getColor(R.color.text_666666));
				titleView3.setTextColor(getResources().getColor(R.color.text_666666));
				underline2.setBackgroundResource(R.drawable.pager_selected_v03);
				underline1.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline3.setBackgroundResource(R.drawable.pager_unselected_v03);
				setupPager(iconIds2, texts2);
				setupDots(texts2);
				showHint(0, texts2);
				typeBtn2.setOnClickListener(null);
				typeBtn1.setOnClickListener(this);
				typeBtn3.setOnClickListener(this);
				break;
			case R.id.type_btn3:
				titleView3.setTextColor(getResources().getColor(R.color.default_green));
				titleView2.setTextColor(getResources().getColor(R.color.text_666666));
				titleView1.setTextColor(getResources().getColor(R.color.text_666666));
				underline3.setBackgroundResource(R.drawable.pager_selected_v03);
				underline2.setBackgroundResource(R.drawable.pager_unselected_v03);
				underline1.setBackgroundResource(R.drawable.pager_unselected_v03);
				setupPager(iconIds3, texts3);
				setupDots(texts3);
				showHint(0, texts3);
				typeBtn3.setOnClickListener(null);
				typeBtn2.setOnClickListener(this);
				typeBtn1.setOnClickListener(this);
				break;
            default:
                break;
        }
    }

	/**
	 * Appends to the lists without clearing them, so it is meant to be called once; initViews
	 * calls it before the first tab is built.
	 */
	public void loadContent() {
		iconIds1.add(R.drawable.icon_ta_11);
		iconIds1.add(R.drawable.icon_ta_12);
		iconIds1.add(R.drawable.icon_ta_13);

		texts1.add("STEP 1.\n點擊快捷服務選單，選擇電號管理");
		texts1.add("STEP 2.\n輸入電號綁定相關資訊");
		texts1.add("STEP 3.\n完成綁定");

		iconIds2.add(R.drawable.icon_ta_21);
		iconIds2.add(R.drawable.icon_ta_22);
		iconIds2.add(R.drawable.icon_ta_23);

		texts2.add("STEP 1.\n點擊快捷服務選單，選擇電號管理");
		texts2.add("STEP 2.\n選擇欲認證之電號，並點擊【我要認證】");
		texts2.add("STEP 3.\n請依提示內容辦理相關作業，以利符合認證條件。");

		texts3.add("STEP 1.\n點擊快捷服務選單，選擇電號管理");
		texts3.add("STEP 2.\n點選欲共享之已認證電號。");
		texts3.add("STEP 3.\n點按「電號共享」。");
		texts3.add("STEP 4.\n輸入欲共享電號之會員帳號 或 移除已共享之會員名單");
		texts3.add("STEP 5.\n新增分享後，共享之會員獲得查看等同該電號認證之相同資訊。");

		// The share tutorial starts from the same image as the second tab's first step, matching
		// their identical STEP 1 text.
		iconIds3.add(R.drawable.icon_ta_21);
		iconIds3.add(R.drawable.icon_ta_32);
		iconIds3.add(R.drawable.icon_ta_33);
		iconIds3.add(R.drawable.icon_ta_34);
		iconIds3.add(R.drawable.icon_ta_35);
	}

    
}
