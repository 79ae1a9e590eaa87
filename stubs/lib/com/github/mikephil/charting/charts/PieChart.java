// Stand-in for MPAndroidChart's PieChart (a charting library not served here): draws its entries as
// slices in their data set's colours, with an optional hole, slice labels and values (as
// percentages of the total when set so).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues, drawHole = true, drawEntryLabels = true;
    private int holeColor = Color.WHITE;

    public PieChart(Context context) { this(context, null); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public void setHoleColor(int color) { holeColor = color; }
    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }
    /** This chart takes no gestures, so there is nothing to switch. */
    public void setTouchEnabled(boolean enabled) {}
    /**
     * Ignored as well, while in the library this turns finger rotation of the pie on or off.
     */
    public void setRotationEnabled(boolean enabled) {}

    /** Nothing is computed ahead of drawing, so a redraw takes in the changed data. */
    public void notifyDataSetChanged() { invalidate(); }

    @Override
    void drawData(Canvas canvas) {
        List<PieEntry> entries = getData().getDataSet().getEntries();
        float total = 0;
        for (PieEntry e : entries) total += e.getValue();
        float r = Math.min(getWidth(), bottom()) / 2f, cx = getWidth() / 2f, cy = bottom() / 2f;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        Path hole = new Path();
        // The hole is always half the radius, and no translucent ring is drawn around it, which
        // the library does by default.
        hole.addCircle(cx, cy, r / 2, Path.Direction.CW);
        canvas.save();
        if (drawHole) canvas.clipOutPath(hole);
        float angle = 270;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = total == 0 ? 0 : 360 * e.getValue() / total;
            paint.setColor(getData().getDataSet().getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            double mid = Math.toRadians(angle + sweep / 2);
            float tx = cx + (float) Math.cos(mid) * r * 0.75f, ty = cy + (float) Math.sin(mid) * r * 0.75f;
            paint.setColor(Color.WHITE);
            if (drawEntryLabels && e.getLabel() != null) centred(canvas, e.getLabel(), tx, ty);
            if (getData().isDrawValuesEnabled())
                centred(canvas, getData().getValueFormatter().getFormattedValue(usePercentValues && total != 0
                        ? 100 * e.getValue() / total : e.getValue()), tx, ty + paint.getTextSize());
            angle += sweep;
        }
        canvas.restore();
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawPath(hole, paint);
        }
    }

    @Override
    List<String> legendLabels() {
        List<String> labels = new ArrayList<>();
        for (PieEntry e : getData().getDataSet().getEntries()) labels.add(String.valueOf(e.getLabel()));
        return labels;
    }
}
