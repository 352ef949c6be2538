// Stand-in for MPAndroidChart (not served by any registry here): only the members mAgent calls.
package com.github.mikephil.charting.components;

/** A value axis (left or right of the bars). */
public class YAxis extends AxisBase {
}
