// Stand-in for MPAndroidChart (not served by any registry): turns an axis value into its label
// (v3.0 interface, with getDecimalDigits).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
