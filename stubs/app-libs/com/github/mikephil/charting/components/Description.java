// Stand-in for MPAndroidChart (not served by any registry here): only the members mAgent calls.
package com.github.mikephil.charting.components;

/** The chart's description label. */
public class Description extends ComponentBase {
}
