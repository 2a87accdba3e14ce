/*
 * Resolves a chart highlight to a concrete entry in combined chart data. It walks the highlight's
 * data index, then its dataset index, then the entries at its x, and yields null whenever a step
 * finds nothing.
 */
package com.renratix.mobilecounter.android.app.chart;

import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class MyCombinedData extends CombinedData {

    private static final String TAG = "MyCombinedData";
    /**
     * Returns the Entry object displayed at the touched position of the chart
     */
    @Override
    public Entry getEntryForHighlight(Highlight h) {

        h.toString();

        List<BarLineScatterCandleBubbleData> chartDataList = getAllData();
        // An index at or past the end yields null instead of throwing; for example, dataIndex 2
        // against two sub-datas returns null.
        if (h.getDataIndex() >= chartDataList.size()){
            return null;
        }
        BarLineScatterCandleBubbleData data = (BarLineScatterCandleBubbleData) chartDataList.get(h.getDataIndex());
        if (h.getDataSetIndex() >= data.getDataSetCount())
            return null;
        ArrayList<Entry> entryArrayList = (ArrayList) data.getDataSetByIndex(h.getDataSetIndex()).getEntriesForXValue(h.getX());
        for (Entry entry : entryArrayList) {
            // A NaN highlight y matches the first entry at that x; otherwise y must be exactly
            // equal.
            if (entry.getY() == h.getY() || Float.isNaN(h.getY())) {
                return entry;
            }
        }
        return null;
    }

}
