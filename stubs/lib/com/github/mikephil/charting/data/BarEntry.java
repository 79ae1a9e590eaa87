// Stand-in for MPAndroidChart's BarEntry (a charting library not served here): one bar's place and
// height. The data object a bar may carry is not kept: the app never reads it back.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y, Object data) {
        super(x, y);
    }
}
