// Stand-in for MPAndroidChart (not served by any registry here): only the members mAgent calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** The data sets of a bar chart and the width of a bar in x units. */
public class BarData {
    private final List<BarDataSet> dataSets;
    private final float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() { return dataSets; }
    public float getBarWidth() { return barWidth; }
}
