// Stand-in for MPAndroidChart's IndexAxisValueFormatter (a charting library not served here):
// writes the label whose index is the value, or nothing past the labels.
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final List<String> labels;

    public IndexAxisValueFormatter(Collection<String> labels) { this.labels = new ArrayList<>(labels); }

    @Override
    public String getFormattedValue(float value) {
        // Rounds, so 1.4 gives label 1, where the library gives empty text for values that are not
        // whole.
        int i = Math.round(value);
        return i >= 0 && i < labels.size() && labels.get(i) != null ? labels.get(i) : "";
    }
}
