// Stand-in for MPAndroidChart (not served by any registry): finds the highlight for a touch point.
package com.github.mikephil.charting.highlight;

public interface IHighlighter {
    Highlight getHighlight(float x, float y);
}
