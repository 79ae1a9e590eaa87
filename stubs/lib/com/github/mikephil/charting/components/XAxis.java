// Stand-in for MPAndroidChart's XAxis (a charting library not served here): the horizontal axis,
// written above or below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * The library also has inside and both-sided positions.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() { return position; }
    public void setPosition(XAxisPosition position) { this.position = position; }
}
