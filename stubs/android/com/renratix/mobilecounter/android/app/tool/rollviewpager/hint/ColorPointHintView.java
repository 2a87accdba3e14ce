// Stand-in for RollViewPager (com.jude.rollviewpager, not served by any registry; the app keeps it in its own package): a row of dots,
// the current page's dot in the focus colour.
package com.renratix.mobilecounter.android.app.tool.rollviewpager.hint;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.android.app.tool.rollviewpager.HintView;

public class ColorPointHintView extends LinearLayout implements HintView {
    private final int focusColor;
    private final int normalColor;
    private ImageView[] mDots = new ImageView[0];
    private int mLastPosition = 0;

    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
        this.focusColor = focusColor;
        this.normalColor = normalColor;
        setOrientation(HORIZONTAL);
    }

    private GradientDrawable dot(int color) {
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setSize(size, size);
        return d;
    }

    @Override
    public void initView(int length, int gravity) {
        removeAllViews();
        mLastPosition = 0;
        setGravity(gravity | Gravity.CENTER_VERTICAL);
        mDots = new ImageView[length];
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < length; i++) {
            mDots[i] = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            mDots[i].setLayoutParams(lp);
            mDots[i].setImageDrawable(dot(i == 0 ? focusColor : normalColor));
            addView(mDots[i]);
        }
    }

    @Override
    public void setCurrent(int current) {
        if (current < 0 || current >= mDots.length) {
            return;
        }
        if (mLastPosition < mDots.length) {
            mDots[mLastPosition].setImageDrawable(dot(normalColor));
        }
        mDots[current].setImageDrawable(dot(focusColor));
        mLastPosition = current;
    }
}
