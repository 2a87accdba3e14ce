package com.renratix.mobilecounter.android.app.v2;

import android.view.View;
import android.widget.ScrollView;

/**
 * Shows lineLayout only while the scroll view is scrolled down from the top.
 */
class ScrollChangeListener implements View.OnScrollChangeListener{
    private final MainPageHomeFragment fragment;
    private final ScrollView scrollView;
    private final View lineLayout;

    public ScrollChangeListener(MainPageHomeFragment homeFragment, ScrollView scrollView, View lineLayout) {
        this.fragment = homeFragment;
        this.scrollView=scrollView;
        this.lineLayout=lineLayout;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int olsScrollY) {
        int maxY=scrollView.getScrollY();
        int h1=v.getBottom();
        int h2=scrollView.getHeight();
        int h3=scrollView.getScrollY();
        // Reads the scroll view's own offset, not the callback arguments, so the top check holds
        // whichever view reports the change.
        lineLayout.setVisibility(maxY>0?View.VISIBLE:View.GONE);
    }
}
