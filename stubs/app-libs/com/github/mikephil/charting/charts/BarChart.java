// Stand-in for MPAndroidChart (not served by any registry here): only the members mAgent calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Draws the bars of its data sets with their values, the x labels of the x axis's formatter, the
 * value labels of the enabled y axes, grid lines and a legend of the data set labels.
 */
public class BarChart extends View {
    private static final int Y_LABELS = 5;

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private boolean fitBars;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getData() { return data; }
    public void setData(BarData data) { this.data = data; invalidate(); }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Description getDescription() { return description; }

    /** True widens the x range by half a bar on each side, so the outer bars are drawn whole. */
    public void setFitBars(boolean enabled) { fitBars = enabled; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float dp = getResources().getDisplayMetrics().density;

        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
        for (BarDataSet set : data.getDataSets())
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
            }
        if (xMin > xMax) return;
        float half = data.getBarWidth() / 2f;
        if (fitBars) { xMin -= half; xMax += half; }
        if (xMax == xMin) { xMin -= 0.5f; xMax += 0.5f; }
        if (!Float.isNaN(axisLeft.getAxisMinimum())) yMin = axisLeft.getAxisMinimum();
        yMax += (yMax - yMin) * 0.1f;  // room for the values above the bars
        if (yMax <= yMin) yMax = yMin + 1f;

        // plot area: y labels left/right, x labels below or above, legend at the bottom
        paint.setTextSize(10f * dp);
        float labelH = paint.getFontSpacing(), legendH = 16f * dp;
        float left = axisLabelWidth(axisLeft, yMin, yMax) + 4f * dp;
        float right = getWidth() - axisLabelWidth(axisRight, yMin, yMax) - 4f * dp;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = 4f * dp + (xBottom ? 0f : labelH);
        float bottom = getHeight() - legendH - (xBottom ? labelH : 0f) - 4f * dp;
        if (right <= left || bottom <= top) return;
        float sx = (right - left) / (xMax - xMin), sy = (bottom - top) / (yMax - yMin);

        // y grid lines and labels
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1f);
        for (int i = 0; i < Y_LABELS; i++) {
            float v = yMin + (yMax - yMin) * i / (Y_LABELS - 1);
            float y = bottom - (v - yMin) * sy;
            if (axisLeft.isDrawGridLinesEnabled()) canvas.drawLine(left, y, right, y, paint);
            if (axisLeft.isEnabled()) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getValueFormatter().getAxisLabel(v, axisLeft), left - 2f * dp, y + labelH / 3f, paint);
            }
            if (axisRight.isEnabled()) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getValueFormatter().getAxisLabel(v, axisRight), right + 2f * dp, y + labelH / 3f, paint);
            }
        }

        // x labels (and grid lines) at every granularity step
        float step = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
        paint.setTextAlign(Paint.Align.CENTER);
        for (float v = (float) Math.ceil(xMin / step) * step; v <= xMax; v += step) {
            float x = left + (v - xMin) * sx;
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, top, x, bottom, paint);
            if (xAxis.isEnabled())
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(v, xAxis), x,
                        xBottom ? bottom + labelH : top - paint.descent(), paint);
        }

        // bars with their values, then the legend
        float legendX = left;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float x0 = left + (e.getX() - half - xMin) * sx, x1 = left + (e.getX() + half - xMin) * sx;
                float yv = bottom - (e.getY() - yMin) * sy, y0 = bottom - (Math.max(yMin, 0f) - yMin) * sy;
                paint.setColor(set.getColor());
                canvas.drawRect(Math.max(x0, left), Math.min(yv, y0), Math.min(x1, right), Math.max(yv, y0), paint);
                paint.setColor(Color.BLACK);
                paint.setTextSize(set.getValueTextSize() * dp);
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(e.getY()), (x0 + x1) / 2f, Math.min(yv, y0) - 2f * dp, paint);
            }
            paint.setTextSize(12f * dp);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(set.getColor());
            float ly = getHeight() - legendH / 2f;
            canvas.drawRect(legendX, ly - 4f * dp, legendX + 8f * dp, ly + 4f * dp, paint);
            paint.setColor(Color.BLACK);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, legendX + 12f * dp, ly + 4f * dp, paint);
            legendX += 24f * dp + paint.measureText(label);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /** Width of the widest value label of an enabled y axis (its labels use the current text size). */
    private float axisLabelWidth(AxisBase axis, float yMin, float yMax) {
        if (!axis.isEnabled()) return 0f;
        float w = 0f;
        for (int i = 0; i < Y_LABELS; i++)
            w = Math.max(w, paint.measureText(axis.getValueFormatter().getAxisLabel(yMin + (yMax - yMin) * i / (Y_LABELS - 1), axis)));
        return w;
    }
}
