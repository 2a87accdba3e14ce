/*
 * Shows a swipeable step-by-step guide: a pager of drawable images, a matching row of dot
 * indicators and a caption, with the last page replaced by a layout that holds a clickable video
 * link and a video button. declare looks up the views, fills the first image and caption lists,
 * builds the pager, builds the dots and then marks page 0. After that, the pager's page-change
 * listener calls selectDot on every swipe. initViewPager, addDots and selectDot each take lists
 * from the same pair, so the image list and the caption list must have equal length for pages,
 * dots and captions to line up. The tab cases in onClick repeat that build sequence for another
 * pair of lists.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * One onClick method serves every view registered with this listener and dispatches on the view
 * id.
 */
public class AboutTA4PlayActivity extends AppCompatActivity implements View.OnClickListener{
    final static private String TAG = AboutTA4PlayActivity.class.getSimpleName();
    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public Bundle bundle;

    public ImageView back_btn;

    public TextView title_textView;

    public CustomViewPager mViewPager;
    /**
     * Holds one indicator per caption and is rebuilt by addDots. selectDot indexes it with the
     * caption positions, so it must have been built from the caption list now in the pager.
     */
    public List<ImageView> dots;
    public RelativeLayout type_btn1,type_btn2,type_btn3;
    public TextView title1_textView,title2_textView,title3_textView;
    public View underline_view1,underline_view2,underline_view3;
    public TextView hint_textView;

    /**
     * These are parallel lists per tab: idListN holds the drawable resource id of each page, and
     * titleListN holds the caption at the same index.
     */
    public ArrayList<Integer> idList1 = new ArrayList<>();
    public ArrayList<Integer> idList2 = new ArrayList<>();
    public ArrayList<Integer> idList3 = new ArrayList<>();
    public ArrayList<String> titleList1 = new ArrayList<>();
    public ArrayList<String> titleList2 = new ArrayList<>();
    public ArrayList<String> titleList3 = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. Together with the fullscreen
        // flag below, the screen shows no title bar and no status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about_ta_play);
        declare();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Records this activity on the shared application object. Doing it in onResume refreshes
        // the value each time this screen comes back to the foreground.
        globalVariable.activityContext = AboutTA4PlayActivity.this;
    }

    private void declare(){
        bundle = getIntent().getExtras();

        // The application object must be a GlobalVariable, or this cast throws ClassCastException.
        globalVariable = (GlobalVariable)getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(AboutTA4PlayActivity.this, progress_dialog);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        title1_textView = (TextView)findViewById(R.id.title1_textView);
        title2_textView = (TextView)findViewById(R.id.title2_textView);
        title3_textView = (TextView)findViewById(R.id.title3_textView);

        hint_textView = (TextView)findViewById(R.id.hint_textView);

        mViewPager = (CustomViewPager) findViewById(R.id.viewpager);

        // The order matters. The lists must be filled before the adapter reads them, and addDots
        // must create the dots before selectDot indexes into them.
        setData();
        initViewPager(idList1, titleList1);
        addDots(titleList1);
        selectDot(0, titleList1);

    }

    /**
     * Attaches a brand-new adapter over the given lists and returns to page 0. Calling this again
     * is how a tab switch replaces every page.
     */
    public void initViewPager(final ArrayList<Integer> viewList, final ArrayList<String> titleList){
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
                // The last index gets the video layout instead of an image, but viewList still
                // needs an entry there so getCount includes the page. With idList1's 8 entries,
                // positions 0 to 6 show images and position 7 shows this layout.
                if(position==(viewList.size()-1)){
                    View view = getLayoutInflater().inflate(R.layout.layout_ta_play_youtube,null);
                    ImageView youtube_btn = (ImageView)view.findViewById(R.id.youtube_btn);
                    TextView url_textView = (TextView)view.findViewById(R.id.url_textView);

                    // The span set below runs from index 0 to 35, which is the full 35-character
                    // text. The whole address is therefore clickable and opens the same page as
                    // the button.
                    SpannableStringBuilder ssb=new SpannableStringBuilder("www.youtube.com/watch?v=iHrnyyuk6go");
                    // 開始設定點字的部分
                    ssb.setSpan(new ClickableSpan(){
                        @Override
                        public void onClick(View arg0) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=iHrnyyuk6go"));
                            startActivity(i);
                        }

                        // 改变文本样式的代码可以写在这个方法里面
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Calling super first keeps the link styling that ClickableSpan
                            // applies; only the color is replaced afterwards.
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.text_greenBlue));//设置文本颜色
                        }

                    }, 0, 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    url_textView.setText(new SpannableString(ssb));
                    // Without LinkMovementMethod the TextView does not pass touches to the
                    // ClickableSpan, and the link would not respond.
                    url_textView.setMovementMethod(LinkMovementMethod.getInstance());

                    youtube_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=iHrnyyuk6go"));
                            startActivity(i);
                        }
                    });

                    container.addView(view);

                    return view;
                }
                else{
                    ImageView imageView = new ImageView(AboutTA4PlayActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Glide loads the drawable resource into the view asynchronously and ties the
                    // request to this activity's lifecycle.
                    Glide.with(AboutTA4PlayActivity.this).load(viewList.get(position)).into(imageView);

                    container.addView(imageView);

                    return imageView;
                }

            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view object that instantiateItem returned as the key.
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titleList.get(position);
            }

            @Override
            public int getItemPosition(Object object) {
                // The default result tells the pager that existing pages never move. Changing
                // content therefore means setting a new adapter rather than notifying this one.
                return super.getItemPosition(object);
            }
        };
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Only the first tab's lists are filled here: eight images and eight captions. The eighth
     * caption is empty so the hint is blank on the video page.
     */
    public void setData(){
        idList1.add(R.drawable.icon_ta_play_1);
        idList1.add(R.drawable.icon_ta_play_2);
        idList1.add(R.drawable.icon_ta_play_3);
        idList1.add(R.drawable.icon_ta_play_4);
        idList1.add(R.drawable.icon_ta_play_5);
        idList1.add(R.drawable.icon_ta_play_6);
        idList1.add(R.drawable.icon_ta_play_7);
        idList1.add(R.drawable.icon_ta_play_8);
        titleList1.add("STEP 1.\n開啟裝置的「設定」應用程式");
        titleList1.add("STEP 2.\n輕按【應用程式和通知】");
        titleList1.add("STEP 3.\n查看全部應用程式");
        titleList1.add("STEP 4.\n搜尋【Google Play商店】並輕按點擊");
        titleList1.add("STEP 5.\n輕按點擊【儲存空間和快取】");
        titleList1.add("STEP 6.\n輕按點擊【清除快取】以清除資料");
        titleList1.add("STEP 7.\n重新開啟【Google Play商店】然後再\n嘗試重新下載台灣電力APP");
        titleList1.add("");

    }

    /**
     * Clears the dot row and rebuilds it with one dot per caption, marking dot 0 as selected. It
     * also installs the listener that keeps dots and caption in step with swipes. removeAllViews
     * stops dots from an earlier tab from stacking up.
     */
    public void addDots(final ArrayList<String> titleList){
        dots = new ArrayList<ImageView>();
        LinearLayout dots_layout = (LinearLayout)findViewById(R.id.dots);
        dots_layout.removeAllViews();

        LinearLayout.LayoutParams params;
        for(int i=0; i<titleList.size(); i++){
            ImageView imageView = new ImageView(AboutTA4PlayActivity.this);
            if(i==0) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.pager_selected_v2));
            }
            else{
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.pager_unselected_v2));
            }
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Places a 10 dp gap after each dot, converted to pixels for this display's density.
            params.rightMargin = ImageTool.dip2px(this, 10);
            dots_layout.addView(imageView, params);
            dots.add(imageView);
        }

        // ViewPager keeps only one listener set this way. Each call replaces the previous
        // listener, so swipes always use the titleList from the latest call.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Fires only when the page actually changes, so the state of page 0 comes from the
                // selectDot call that follows the build.
                selectDot(arg0, titleList);
            }
        });
    }

    /**
     * Shows the caption for position and turns on exactly that dot. position must lie inside
     * titleList, and dots must have at least as many entries. For example, position 2 with 8
     * captions shows the third caption and marks dot 2 selected while dots 0, 1 and 3 to 7 go
     * unselected.
     */
    public void selectDot(int position, ArrayList<String> titleList) {
        Resources res = getResources();
        hint_textView.setText(titleList.get(position));

        for(int i=0; i<titleList.size(); i++){
            Drawable drawable = res.getDrawable(
                    (i == position)?R.drawable.pager_selected_v2:R.drawable.pager_unselected_v2);
            dots.get(i).setImageDrawable(drawable);
        }
    }

    @Override
    public void onClick(View v){
        // Starts as titleList1 so the variable is always assigned. Each tab case overwrites it
        // before the shared selectDot call below.
        ArrayList<String> titleList = titleList1;
        switch(v.getId()){
            case R.id.type_btn1:
                title1_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view1.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);

                // Each tab case colors its own title and underline as active and the other two as
                // inactive, then rebuilds the pager and dots from its own list pair.
                titleList = titleList1;
                initViewPager(idList1, titleList1);
                addDots(titleList1);
                break;
            case R.id.type_btn2:
                title2_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view2.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view3.setBackgroundResource(R.drawable.pager_unselected_v3);
                titleList = titleList2;
                initViewPager(idList2, titleList2);
                addDots(titleList2);
                break;
            case R.id.type_btn3:
                title3_textView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1_textView.setTextColor(getResources().getColor(R.color.text_warmGrey));

                underline_view3.setBackgroundResource(R.drawable.pager_selected_v3);
                underline_view2.setBackgroundResource(R.drawable.pager_unselected_v3);
                underline_view1.setBackgroundResource(R.drawable.pager_unselected_v3);
                titleList = titleList3;
                initViewPager(idList3, titleList3);
                addDots(titleList3);
                break;
            case R.id.back_btn:
                finish();
                // Returning instead of breaking skips the selectDot call after the switch.
                return;
            default:
                return;
        }
        // Only the three tab cases reach this line. The chosen caption list must be non-empty,
        // because index 0 is read.
        selectDot(0, titleList);
    }
}
