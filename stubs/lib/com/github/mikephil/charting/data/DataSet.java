// Stand-in for MPAndroidChart's DataSet (a charting library not served here): a chart's entries
// with their label and colours (entry i takes colour i, round again when they run out).
package com.github.mikephil.charting.data;

import android.graphics.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private List<Integer> colors = Collections.singletonList(Color.rgb(140, 234, 255));

    DataSet(List<T> entries, String label) {
        // Copies the list, so later changes to the caller's list go unseen, while the library
        // keeps that list itself.
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public List<T> getEntries() { return entries; }
    public String getLabel() { return label; }
    public List<Integer> getColors() { return colors; }
    public void setColors(List<Integer> colors) { this.colors = new ArrayList<>(colors); }

    public int getColor(int index) {
        Integer c = colors.get(index % colors.size());
        return c == null ? Color.BLACK : c;
    }
}
