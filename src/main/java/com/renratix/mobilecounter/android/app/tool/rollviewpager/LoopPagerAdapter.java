/*
 * A pager adapter that makes a finite set of pages appear endless. It reports a huge page count,
 * maps every pager position to a real position with a modulo, and reuses detached views cached per
 * real position. When an observer registers, it jumps the pager to a position near the middle that
 * is a multiple of the real count, so the user can swipe both ways. A nested delegate feeds the
 * indicator with the same modulo positions, and subclasses supply getRealCount and createView.
 */
package com.renratix.mobilecounter.android.app.tool.rollviewpager;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class LoopPagerAdapter extends PagerAdapter {
    public RollPagerView rollPagerView;
    /**
     * Grows by one view whenever no detached view exists for the requested real position; views
     * are never removed.
     */
    public ArrayList cachedViews = new ArrayList();

    public LoopPagerAdapter(RollPagerView rollPagerView) {
        this.rollPagerView = rollPagerView;
        rollPagerView.setHintViewDelegate(new HintDelegate());
    }

    @Override
    public final int getCount() {
        // An empty adapter reports its real count; otherwise a very large count lets the pager loop.
        if (getRealCount() <= 0) {
            return getRealCount();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged makes the pager destroy
        // and re-create all pages.
        return -2;
    }

    public final View obtainItemView(ViewGroup container, int position){
        // A cached view is reused only if its tag matches the real position and it has no parent,
        // since one view cannot sit in the container twice.
        for (Object v : cachedViews){
            View view = (View) v;
            if ((Integer) view.getTag() == position && view.getParent() == null){
                return view;
            }
        }
        View view = createView(container, position);
        view.setTag(position);
        cachedViews.add(view);
        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // For example, position 7 with 3 real pages shows real page 1. The pager does not call
        // this with a real count of 0, because getCount then returns 0.
        View child = obtainItemView(view, position % getRealCount());
        view.addView(child);
        return child;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Centring happens when the pager registers itself as an observer of this adapter.
        centerViewPager();
    }

    public final void centerViewPager() {
        int currentItem = rollPagerView.getViewPager().getCurrentItem();
        // Only a pager still at position 0 is moved. For example, with 4 real pages avg is
        // 1073741823, its remainder by 4 is 3, and value is 1073741820, which maps to real page 0.
        if (currentItem == 0 && getRealCount() > 0) {
            int avg = getCount() / 2;
            // value is the multiple of the real count nearest below the middle, so the pager starts
            // on the first real item.
            int value = avg - avg % getRealCount();
            forceCurrentItem(value);
        }
    }

    /**
     * Setting the private field by reflection moves the pager without the scrolling and
     * page-change callbacks that setCurrentItem would trigger. If the field lookup fails, the
     * stack trace is printed and the pager stays where it was.
     */
    public final void forceCurrentItem(int value) {
        try {
            // Writes the pager's current item field directly
            Class clazz = ViewPager.class;
            Field field = clazz.getDeclaredField("mCurItem");
            field.setAccessible(true);
            field.set(rollPagerView.getViewPager(), value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public abstract int getRealCount();

    public abstract View createView(ViewGroup container, int realPosition);

    public class HintDelegate implements RollPagerView.HintViewDelegate {

        @Override
        public void initView(int prePosition, int currentPosition, HintView hintView) {
            if (hintView != null) {
                // The indicator receives the real page count but the raw pager position.
                hintView.initView(getRealCount(), currentPosition);
            }
        }

        @Override
        public void setCurrentPosition(int currentPosition, HintView hintView) {
            // Keeps the modulo from dividing by a zero real count.
            if (hintView != null && getRealCount() > 0) {
                hintView.setCurrent(currentPosition % getRealCount());
            }
        }
    }

}
