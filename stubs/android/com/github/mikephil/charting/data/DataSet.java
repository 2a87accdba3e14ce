// Stand-in for MPAndroidChart (not served by any registry): the entries of a data set, their
// x/y min and max, and the lookups by x value that highlighting uses.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> extends BaseDataSet<T> {
    protected List<T> mValues = null;
    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    public enum Rounding {
        UP, DOWN, CLOSEST
    }

    public DataSet(List<T> values, String label) {
        super(label);
        this.mValues = values;
        if (mValues == null) {
            mValues = new ArrayList<>();
        }
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        if (mValues == null || mValues.isEmpty()) {
            return;
        }
        for (T e : mValues) {
            calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {
        if (e == null) {
            return;
        }
        if (e.getX() < mXMin) {
            mXMin = e.getX();
        }
        if (e.getX() > mXMax) {
            mXMax = e.getX();
        }
        calcMinMaxY(e);
    }

    protected void calcMinMaxY(T e) {
        if (e.getY() < mYMin) {
            mYMin = e.getY();
        }
        if (e.getY() > mYMax) {
            mYMax = e.getY();
        }
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public int getEntryIndex(T e) {
        return mValues.indexOf(e);
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public T getEntryForXValue(float xValue, float closestToY, Rounding rounding) {
        int index = getEntryIndex(xValue, closestToY, rounding);
        return index > -1 ? mValues.get(index) : null;
    }

    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        return getEntryForXValue(xValue, closestToY, Rounding.CLOSEST);
    }

    /**
     * Index of the entry nearest to xValue (UP / DOWN: the nearest at or above / below it); among
     * entries with that x the one nearest to closestToY, unless that is NaN.
     */
    @Override
    public int getEntryIndex(float xValue, float closestToY, Rounding rounding) {
        // Unlike MPAndroidChart's DataSet, which finds the entry by binary search and expects
        // entries sorted by ascending x, this stub checks every entry. It therefore finds the
        // nearest x even in an unsorted list, and such a list can give wrong matches in the
        // library.
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < mValues.size(); i++) {
            float x = mValues.get(i).getX();
            float d = x - xValue;
            if ((rounding == Rounding.UP && d < 0) || (rounding == Rounding.DOWN && d > 0)) {
                continue;
            }
            if (Math.abs(d) < bestDist) {
                bestDist = Math.abs(d);
                best = i;
            }
        }
        if (best == -1 && rounding != Rounding.CLOSEST) {
            return getEntryIndex(xValue, closestToY, Rounding.CLOSEST);
        }
        if (best == -1 || Float.isNaN(closestToY)) {
            return best;
        }
        float bestX = mValues.get(best).getX();
        float bestYDist = Math.abs(mValues.get(best).getY() - closestToY);
        for (int i = 0; i < mValues.size(); i++) {
            T e = mValues.get(i);
            if (e.getX() == bestX && Math.abs(e.getY() - closestToY) < bestYDist) {
                bestYDist = Math.abs(e.getY() - closestToY);
                best = i;
            }
        }
        return best;
    }

    /**
     * This is a full scan here too, while the library finds these entries by binary search over
     * entries sorted by x.
     */
    @Override
    public List<T> getEntriesForXValue(float xValue) {
        List<T> entries = new ArrayList<>();
        for (T e : mValues) {
            if (e.getX() == xValue) {
                entries.add(e);
            }
        }
        return entries;
    }

    @Override
    public String toString() {
        return "DataSet, label: " + (getLabel() == null ? "" : getLabel()) + ", entries: " + mValues.size();
    }
}
