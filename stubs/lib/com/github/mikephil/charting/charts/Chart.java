// Stand-in for MPAndroidChart's Chart (a charting library not served here): a View that holds its
// data, description and legend; with no data it writes that it has none. Subclasses draw the data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private T data;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public T getData() { return data; }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    /** The area left for the data, in pixels, below which the legend and description go. */
    float bottom() { return getHeight() - (legend.isEnabled() ? 2 * paint.getTextSize() : 0); }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        if (data == null || data.getDataSet().getEntries().isEmpty()) {
            // Written from the left edge, where the library centres this text in the view.
            canvas.drawText("No chart data available.", 0, getHeight() / 2f, paint);
            return;
        }
        drawData(canvas);
        paint.setColor(Color.DKGRAY);
        if (description.isEnabled() && !description.getText().isEmpty())
            canvas.drawText(description.getText(), getWidth() - paint.measureText(description.getText()), getHeight() - 4, paint);
        if (legend.isEnabled()) {
            List<String> labels = legendLabels();
            float x = 0, size = paint.getTextSize(), y = getHeight() - size / 2;
            for (int i = 0; i < labels.size(); i++) {
                String label = labels.get(i);
                paint.setColor(data.getDataSet().getColor(i));
                canvas.drawRect(x, y - size, x + size, y, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(label, x + size * 1.5f, y, paint);
                x += size * 3 + paint.measureText(label);
            }
        }
    }

    void centred(Canvas canvas, String text, float x, float y) {
        canvas.drawText(text, x - paint.measureText(text) / 2, y, paint);
    }

    abstract void drawData(Canvas canvas);

    /** The legend's labels, one for each of the data set's colours from the first. */
    abstract List<String> legendLabels();
}
