/*
 * Presents a paged, step-by-step guide. Each page shows an image, a row of dots marks the current
 * page, and a hint text view shows that page's step text. Three pairs of image and text lists back
 * three guides, and the type buttons switch between them by rebuilding the pager adapter, the dot
 * row and the selection, in that order. Images and texts are parallel lists read by the same
 * index: the pager counts its pages from the images and the dots from the texts. The last page of
 * a guide is a video page whose link and button open the video through a view intent.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager.widget.ViewPager;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import androidx.viewpager.widget.PagerAdapter;

public class AboutTA4PlayV3Activity extends BaseActivity implements View.OnClickListener {

    public ImageView backButton;
    public TextView title1TextView;
    public TextView title2TextView;
    public TextView title3TextView;
    public TextView hintTextView;

    public View type1Button;
    public View type2Button;
    public View type3Button;
    public CustomViewPager viewPager;
    /**
     * One ImageView per step, in the same order as the texts list; each setupDots call rebuilds
     * it, and updateSelection indexes it.
     */
    public List dotViews;

    public GlobalVariable globalVariable;
    public Dialog dialog;
    public Bundle bundle;

    private void initViews() {
        bundle = getIntent().getExtras();

        globalVariable = (GlobalVariable) getApplicationContext();
        dialog = globalVariable.createProgressDialog(AboutTA4PlayV3Activity.this, dialog);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        title1TextView = findViewById(R.id.title1_textView);
        title2TextView = findViewById(R.id.title2_textView);
        title3TextView = findViewById(R.id.title3_textView);
        hintTextView = findViewById(R.id.hint_textView);

        viewPager = findViewById(R.id.viewpager);

        // The lists must be filled before the first pager and dot setup, since both size
        // themselves from them.
        fillData();

        setupPager(this.images1, this.texts1);
        setupDots(this.texts1);
        // Index 0 sets the first hint and the selected dot to match the pager, which setupPager
        // leaves at item 0.
        updateSelection(0, this.texts1);
    }


    public void setupDots(final ArrayList texts) {
        this.dotViews = new ArrayList();
        LinearLayout dotsLayout = findViewById(R.id.dots);
        // Old dots are removed so that switching guides does not append a second row.
        dotsLayout.removeAllViews();
        for (int i = 0; i < texts.size(); i++) {
            ImageView imageView = new ImageView(this);
            // Only the first dot starts selected; updateSelection redraws all of them afterwards.
            imageView.setImageDrawable(getResources().getDrawable(i == 0 ? R.drawable.pager_selected_v03 : R.drawable.pager_unselected_v03));
            // -2 is LayoutParams.WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.rightMargin = ImageTool.dip2px(this, 10.0f);
            // Dots are skipped by screen readers; the hint text and the image descriptions
            // describe the page instead.
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            dotsLayout.addView(imageView, layoutParams);
            this.dotViews.add(imageView);
        }
        // setOnPageChangeListener keeps a single listener, so each call replaces the one bound to
        // the previous guide's texts.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to a page updates the hint and the dots from the texts list captured
                // when this listener was set.
                AboutTA4PlayV3Activity.this.updateSelection(position, texts);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Sets the hint to texts[index] and gives the selected drawable only to the dot at index. For
     * example, index 2 of eight steps shows the third step text with one selected dot among eight.
     * dotViews must already hold at least as many dots as texts has entries.
     */
    public void updateSelection(int index, ArrayList texts) {
        Resources res = getResources();
        this.hintTextView.setText((CharSequence) texts.get(index));

        for (int i = 0; i < texts.size(); i++) {
            Drawable d = res.getDrawable(i == index ? R.drawable.pager_selected_v2 : R.drawable.pager_unselected_v2);
            ((ImageView) this.dotViews.get(i)).setImageDrawable(d);
        }
    }

    public void setupPager(final ArrayList images, final ArrayList texts) {
        // A fresh adapter is built for each guide, capturing that guide's image and text lists.
        PagerAdapter pagingAdapter = new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // instantiateItem returns each page's own view, so the object passed back here is
                // the view to remove.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Page keys are the views themselves, so an identity comparison is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The last page shows the video link instead of a step image
                if (position == images.size() - 1) {
                    // For the first guide's eight images this is position 7, whose step text is
                    // the empty string.
                    View layout = getLayoutInflater().inflate(R.layout.layout_ta_play_youtube_v3, null);
                    ImageView imageView = layout.findViewById(R.id.youtube_btn);
                    TextView url_btn = layout.findViewById(R.id.url_textView);
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    spannableStringBuilder.append("www.youtube.com/watch?v=iHrnyyuk6go");
                    // The span covers characters 0 to 35, the full length of the appended link
                    // text. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at
                    // either edge would not extend the span.
                    spannableStringBuilder.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/watch?v=iHrnyyuk6go"));
                            AboutTA4PlayV3Activity.this.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Draws the link in the default green color on top of the standard
                            // link styling applied by super.
                            ds.setColor(getResources().getColor(R.color.default_green));

                        }
                    }, 0, 35, 33);
                    url_btn.setText(new SpannableString(spannableStringBuilder));
                    // LinkMovementMethod is what routes taps on the text to the ClickableSpan's
                    // onClick.
                    url_btn.setMovementMethod(LinkMovementMethod.getInstance());
                    // The image button opens the same video address as the text link.
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/watch?v=iHrnyyuk6go"));
                            AboutTA4PlayV3Activity.this.startActivity(intent);
                        }
                    });
                    container.addView(layout);
                    return layout;
                }
                ImageView imageView = new ImageView(AboutTA4PlayV3Activity.this);
                // Each image is described to screen readers by its step text plus the suffix 說明圖片.
                imageView.setContentDescription(((String) texts.get(position)) + "說明圖片");
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The raw list holds boxed drawable resource ids, so the cast selects Glide's
                // resource-id load path.
                com.bumptech.glide.Glide.with(AboutTA4PlayV3Activity.this).load((Integer) images.get(position)).into(imageView);

                container.addView(imageView);
                return imageView;
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }


        };
        this.viewPager.setAdapter(pagingAdapter);
        // Every rebuild returns the pager to the first page.
        this.viewPager.setCurrentItem(0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            // Each type case highlights its own title and button, greys the other two, and then
            // rebuilds the pager, dots and selection from its list pair. setupDots has to run
            // before updateSelection, which indexes the freshly built dotViews.
            case R.id.type_btn1:
                title1TextView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2TextView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3TextView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                type1Button.setBackgroundResource(R.drawable.pager_selected_v3);
                type2Button.setBackgroundResource(R.drawable.pager_unselected_v3);
                type3Button.setBackgroundResource(R.drawable.pager_unselected_v3);
                this.setupPager(this.images1, this.texts1);
                this.setupDots(this.texts1);
                this.updateSelection(0, this.texts1);
                break;

            case R.id.type_btn2:
                title2TextView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title1TextView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title3TextView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                type2Button.setBackgroundResource(R.drawable.pager_selected_v3);
                type1Button.setBackgroundResource(R.drawable.pager_unselected_v3);
                type3Button.setBackgroundResource(R.drawable.pager_unselected_v3);
                this.setupPager(this.images2, this.texts2);
                this.setupDots(this.texts2);
                this.updateSelection(0, this.texts2);
                break;

            case R.id.type_btn3:
                title3TextView.setTextColor(getResources().getColor(R.color.text_greenBlue));
                title2TextView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                title1TextView.setTextColor(getResources().getColor(R.color.text_warmGrey));
                type3Button.setBackgroundResource(R.drawable.pager_selected_v3);
                type2Button.setBackgroundResource(R.drawable.pager_unselected_v3);
                type1Button.setBackgroundResource(R.drawable.pager_unselected_v3);
                this.setupPager(this.images3, this.texts3);
                this.setupDots(this.texts3);
                this.updateSelection(0, this.texts3);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, since initViews looks up every view from it.
        setContentView(R.layout.activity_about_ta_play_v3);

        initViews();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Records this activity as the current context on the shared application object each time
        // it comes to the front.
        globalVariable.activityContext = this;
    }

    /**
     * Drawable resource ids of the first guide's pages, stored as boxed Integers.
     */
    public ArrayList images1 = new ArrayList();

    public ArrayList images2 = new ArrayList();

    public ArrayList images3 = new ArrayList();

    /**
     * Step texts of the first guide, one per image at the same index.
     */
    public ArrayList texts1 = new ArrayList();

    public ArrayList texts2 = new ArrayList();
    public ArrayList texts3 = new ArrayList();

    /**
     * Fills only the first guide: eight images and eight texts. The last text is empty because the
     * last page is the video page rather than a step image.
     */
    public void fillData() {

        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_1));
        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_2));
        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_3));
        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_4));
        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_5));
        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_6));
        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_7));
        this.images1.add(Integer.valueOf(R.drawable.icon_ta_play_8));
        this.texts1.add("STEP 1.\n開啟裝置的「設定」應用程式");
        this.texts1.add("STEP 2.\n輕按【應用程式和通知】");
        this.texts1.add("STEP 3.\n查看全部應用程式");
        this.texts1.add("STEP 4.\n搜尋【Google Play商店】並輕按點擊");
        this.texts1.add("STEP 5.\n輕按點擊【儲存空間和快取】");
        this.texts1.add("STEP 6.\n輕按點擊【清除快取】以清除資料");
        this.texts1.add("STEP 7.\n重新開啟【Google Play商店】然後再\n嘗試重新下載台灣電力APP");
        this.texts1.add("");

    }

}
