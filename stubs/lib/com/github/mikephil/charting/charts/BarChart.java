// Stand-in for MPAndroidChart's BarChart (a charting library not served here): draws its entries
// as bars from zero in their data set's colours, over dashed-or-solid grid lines of its left axis,
// with the x axis' labels under (or over) each bar and, when set, the values above them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import java.util.Collections;
import java.util.List;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    /**
     * Neither axis' labels are drawn, and the right axis is never drawn at all, while the library
     * draws labels on both axes by default.
     */
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private boolean fitBars;

    public BarChart(Context context) { this(context, null); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /** This chart takes no gestures, so there is nothing to switch. */
    public void setPinchZoom(boolean enabled) {}

    /** Widens the x range by half a bar each side, so that the outer bars are whole. */
    public void setFitBars(boolean enabled) { fitBars = enabled; invalidate(); }

    public void clear() { setData(null); }

    @Override
    void drawData(Canvas canvas) {
        List<BarEntry> entries = getData().getDataSet().getEntries();
        float w = getData().getBarWidth(), minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0, maxY = 0;
        for (BarEntry e : entries) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY());
            maxY = Math.max(maxY, e.getY());
        }
        if (fitBars) { minX -= w / 2; maxX += w / 2; }
        float text = paint.getTextSize(), top = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? 2 * text : text;
        float bottom = bottom() - (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? 2 * text : 0);
        float sx = getWidth() / Math.max(maxX - minX, 1e-6f), sy = (bottom - top) / Math.max(maxY - minY, 1e-6f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        paint.setPathEffect(axisLeft.gridDash());
        // Always five grid lines at even quarters of the height, where the library places them at
        // its computed axis labels.
        for (int i = 0; i <= 4; i++) canvas.drawLine(0, top + i * (bottom - top) / 4, getWidth(), top + i * (bottom - top) / 4, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        float zero = bottom + minY * sy;
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float left = (e.getX() - w / 2 - minX) * sx, right = (e.getX() + w / 2 - minX) * sx, y = zero - e.getY() * sy;
            paint.setColor(getData().getDataSet().getColor(i));
            canvas.drawRect(left, Math.min(y, zero), right, Math.max(y, zero), paint);
            paint.setColor(Color.DKGRAY);
            if (getData().isDrawValuesEnabled())
                centred(canvas, getData().getValueFormatter().getFormattedValue(e.getY()), (left + right) / 2, y - 2);
            if (xAxis.isEnabled())
                centred(canvas, xAxis.label(e.getX()), (left + right) / 2, xAxis.getPosition() == XAxis.XAxisPosition.TOP ? text : bottom + text * 1.5f);
        }
    }

    @Override
    List<String> legendLabels() { return Collections.singletonList(String.valueOf(getData().getDataSet().getLabel())); }
}
