// Stand-in for MPAndroidChart's ChartData (a charting library not served here): what a chart
// shows, with whether and how it writes the values.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class ChartData<T extends DataSet<?>> {
    private final T dataSet;
    /**
     * Gives Java's float text, such as 12.0, where the library's default picks the decimals
     * itself.
     */
    private ValueFormatter valueFormatter = new ValueFormatter() {};
    private boolean drawValues = true;

    ChartData(T dataSet) { this.dataSet = dataSet; }

    public T getDataSet() { return dataSet; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
}
