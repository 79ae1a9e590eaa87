// Stand-in for MPAndroidChart's ValueFormatter (a charting library not served here): turns a value
// into the text a chart writes.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) { return String.valueOf(value); }
}
