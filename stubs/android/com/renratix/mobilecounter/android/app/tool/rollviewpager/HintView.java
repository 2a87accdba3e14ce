// Stand-in for RollViewPager (com.jude.rollviewpager, not served by any registry; the app keeps it in its own package): the page
// indicator of a RollPagerView.
package com.renratix.mobilecounter.android.app.tool.rollviewpager;

public interface HintView {
    void initView(int length, int gravity);

    void setCurrent(int current);
}
