/*
 * Shows a fixed tour of six preview images in a swipeable pager and closes when the user taps back
 * or the start button. onCreate runs initViews, which looks up the views, queues a layout-time
 * margin tweak for the start button and calls loadImages. loadImages fills imageIds and passes it
 * to setupPager, which builds an adapter over that list. The pager's page listener shows the start
 * button only on the last image. onResume then records this activity as the current context on the
 * shared application object.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;

import java.util.ArrayList;

import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 顯示功能說明
 */
public class AboutTADetail2V3Activity extends BaseActivity implements OnClickListener {
    
    public ImageView backButton = null;
    public FrameLayout startButton = null;

    public CustomViewPager viewPager;

    /**
     * Drawable resource ids, one per pager page in display order; the adapter and the last-page
     * check both read this list.
     */
    public ArrayList<Integer> imageIds = new ArrayList<Integer>();

    public GlobalVariable globalVariable;
    public Dialog dialog;
    public Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_ta_detail_2_v3);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // initViews assigns globalVariable inside onCreate, which always runs before onResume, so
        // the field is set here; repeating this on every resume keeps the shared object pointing
        // at this screen whenever it returns to the front.
        globalVariable.activityContext = AboutTADetail2V3Activity.this;
    }

    private void initViews() {

        //取得Intent中的內容
        Intent intent = this.getIntent();
        extras = intent.getExtras();

        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(AboutTADetail2V3Activity.this, dialog);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        startButton = (FrameLayout) findViewById(R.id.start_btn);
        startButton.setOnClickListener(this);

        final int screenWidth = globalVariable.getScreenWidthPixels(AboutTADetail2V3Activity.this);
        final int screenHeight = globalVariable.getScreenHeight(AboutTADetail2V3Activity.this);
        // Posting defers the change until the button has been attached and laid out, so
        // getLayoutParams returns the params its parent assigned; the cast requires that parent to
        // be a RelativeLayout.
        startButton.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startButton.getLayoutParams();
                // Tall screens get a larger bottom gap: for 1080 by 2400, 2400 > 2160 gives 60dp,
                // while 1080 by 1920 gives 1920 < 2160 and 30dp.
                if (screenHeight > screenWidth * 2) {
                    params.bottomMargin = globalVariable.dpToPx(AboutTADetail2V3Activity.this, 60);
                } else {
                    params.bottomMargin = globalVariable.dpToPx(AboutTADetail2V3Activity.this, 30);
                }

                startButton.setLayoutParams(params);
            }
        });

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);

        loadImages();
    }

    public void setupPager(final ArrayList<Integer> imageIds) {

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return imageIds.size();
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(AboutTADetail2V3Activity.this);
                // Page numbers in the spoken description start at one, so position 0 is read as
                // page 1.
                int index = position + 1;
                view.setContentDescription("功能預覽圖片第" + index + "頁");
                view.setScaleType(ScaleType.FIT_CENTER);

                // Glide loads the drawable id into the new view without blocking, so pages can
                // appear before their image is drawn.
                com.bumptech.glide.Glide.with(AboutTADetail2V3Activity.this).load(imageIds.get(position)).into(view);
                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // check matches a view to its page.
                return view == object;
            }

        };
        viewPager.setAdapter(adapter);
        // The page listener is attached only after this call, so it is not fired for the first
        // page, and the start button's initial visibility comes from the layout.
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With six images the button appears only at index 5; swiping back from there
                // hides it again.
                if (position == imageIds.size() - 1) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public void loadImages() {
        // Clearing first keeps a repeated call from appending a second set of six pages.
        imageIds.clear();
        imageIds.add(R.drawable.new_pic1);
        imageIds.add(R.drawable.new_pic2);
        imageIds.add(R.drawable.new_pic3);
        imageIds.add(R.drawable.new_pic4);
        imageIds.add(R.drawable.new_pic5);
        imageIds.add(R.drawable.new_pic6);
        setupPager(imageIds);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_btn:
                // Back and start both just close the screen, returning to whatever activity opened
                // it.
                finish();
                break;
            case R.id.start_btn:
                finish();
                break;
            case R.id.page_next_btn:
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
            case R.id.page_back_btn:
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                break;
            default:
                break;
        }
    }
    
}
