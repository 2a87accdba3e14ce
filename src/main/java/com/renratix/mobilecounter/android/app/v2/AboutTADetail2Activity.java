/*
 * Shows a six-image swipe tutorial that ends with a start button, which closes the screen. declare
 * binds the back and start buttons, schedules the start button's bottom margin based on the
 * screen's aspect ratio, and calls setData. setData fills the image list and builds the pager. The
 * listener set in initViewPager shows the start button only on the last page, and onClick either
 * closes the screen or moves the pager one page forward or back.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;

import java.util.ArrayList;

public class AboutTADetail2Activity extends AppCompatActivity implements View.OnClickListener{
    final static private String TAG = AboutTADetail2Activity.class.getSimpleName();
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public Bundle bundle;

    public ImageView back_btn;

    public TextView title_textView;

    public CustomViewPager mViewPager;

    public FrameLayout start_btn;

    public ArrayList<Integer> idList1 = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about_ta_detail_2);
        declare();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Records this activity on the shared application object each time the screen returns to
        // the foreground.
        globalVariable.activityContext = AboutTADetail2Activity.this;
    }

    private void declare(){
        bundle = getIntent().getExtras();

        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(AboutTADetail2Activity.this, progress_dialog);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        start_btn = (FrameLayout)findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);
        // The width and height are read now and captured as finals so the posted runnable below
        // can use them.
        final int width = globalVariable.getScreenWidthPixels(AboutTADetail2Activity.this);
        final int height = globalVariable.getScreenHeight(AboutTADetail2Activity.this);
        start_btn.post(new Runnable() {
            @Override
            public void run() {
                // post queues this runnable on the UI thread, so it runs after onCreate returns.
                // The cast requires start_btn's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)start_btn.getLayoutParams();
                // taller screens get a larger bottom margin
                float margin = (height>2*width)?60.0F:30.0F;
                // For example, width 1080 and height 2400 give 2400 > 2160, so the margin is 60.
                // Width 1080 and height 1920 give 1920 <= 2160, so it is 30. dpToPx converts the
                // value for this display.
                params.bottomMargin = globalVariable.dpToPx(AboutTADetail2Activity.this, margin);
                start_btn.setLayoutParams(params);
            }
        });

        mViewPager = (CustomViewPager) findViewById(R.id.viewpager);

        setData();

    }

    /**
     * Attaches an adapter that makes one image page per resource id, starts the pager on page 0
     * and ties the start button's visibility to the page.
     */
    public void initViewPager(final ArrayList<Integer> viewList){
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself as the key, so a page matches its
                // key only by identity.
                return arg0 == arg1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(AboutTADetail2Activity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(AboutTADetail2Activity.this).load(viewList.get(position)).into(imageView);

                container.addView(imageView);

                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Every page title is empty; the pages carry no captions.
                return "";
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }
        };
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0){
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Fires only when the page changes, so before the first swipe the button's state
                // comes from the layout. With six images, only index 5 shows the button.
                int visibility = (arg0 == viewList.size()-1)? View.VISIBLE :View.GONE;
                start_btn.setVisibility(visibility);
            }
        });
    }

    public void setData(){
        // Clearing first means repeated calls rebuild the six entries instead of appending
        // duplicates.
        idList1.clear();
        idList1.add(R.drawable.new_pic1);
        idList1.add(R.drawable.new_pic2);
        idList1.add(R.drawable.new_pic3);
        idList1.add(R.drawable.new_pic4);
        idList1.add(R.drawable.new_pic5);
        idList1.add(R.drawable.new_pic6);

        // The adapter keeps a reference to idList1 and reads its size and items whenever the pager
        // asks.
        initViewPager(idList1);

    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.back_btn:
            // Both ids fall through to the same exit, so the start button closes the screen just
            // as back does.
            case R.id.start_btn:
                finish();
                return;
            case R.id.page_next_btn:
                // ViewPager clamps an index past either end. Pressing next on the last page (5),
                // or back on page 0, leaves the page unchanged.
                int next_idx = mViewPager.getCurrentItem()+1;
                mViewPager.setCurrentItem(next_idx);
                break;
            case R.id.page_back_btn:
                int back_idx = mViewPager.getCurrentItem()-1;
                mViewPager.setCurrentItem(back_idx);
                break;
        }
    }
}
