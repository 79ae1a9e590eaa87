// Stand-in for MPAndroidChart's Entry (a charting library not served here): one value of a chart,
// at a place on the x axis.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x, y;

    Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
