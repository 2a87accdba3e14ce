/*
 * Shows lineLayout once scrollView is scrolled below its top and hides it again at the top. Either
 * home fragment can own the listener, through one constructor each.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Fragment;
import android.view.View;
import android.widget.ScrollView;

class ScrollChangeListener implements View.OnScrollChangeListener {
    public final Fragment fragment;
    public final ScrollView scrollView;
    public final View lineLayout;

    public ScrollChangeListener(HomePreFragment fragment, ScrollView scrollView, View lineLayout) {
        this.fragment = fragment;
        this.scrollView = scrollView;
        this.lineLayout = lineLayout;
    }

    public ScrollChangeListener(MainPageHomeFragment homeFragment, ScrollView scrollView, View lineLayout) {
        this.fragment = homeFragment;
        this.scrollView = scrollView;
        this.lineLayout = lineLayout;
    }

    @Override
    public void onScrollChange(View view, int x, int y, int oldX, int oldY) {

        int scrollY = scrollView.getScrollY();
        int bottomY = view.getBottom();
        int height = scrollView.getHeight();
        int scrollViewMeasuredHeight = scrollView.getScrollY();
        // The position is read from scrollView rather than from the y argument, and is compared
        // with HomePreFragment.ZERO.
        lineLayout.setVisibility(scrollY > HomePreFragment.ZERO ? View.VISIBLE : View.GONE);
    }
}
