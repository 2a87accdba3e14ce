// Stand-in for RollViewPager (com.jude.rollviewpager, not served by any registry; the app keeps it in its own package): told which
// page of a RollPagerView was tapped.
package com.renratix.mobilecounter.android.app.tool.rollviewpager;

public interface OnItemClickListener {
    void onItemClick(int position);
}
