// Stand-in for MPAndroidChart (not served by any registry): what BarChartRenderer reads from a bar
// data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
    boolean isStacked();

    int getStackSize();

    int getHighLightColor();

    int getHighLightAlpha();
}
