// Stand-in for MPAndroidChart's AxisBase (a charting library not served here): an axis, with the
// formatter of its labels and the dash of its grid lines.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;
import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private DashPathEffect gridDash;

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    /** The labels' text: the formatter's, or the value itself with no formatter set. */
    public String label(float value) {
        // With no formatter set, this writes Java's float text, such as 3.0, not the library's
        // default axis formatting.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public DashPathEffect gridDash() { return gridDash; }
}
