// Stand-in for MPAndroidChart (com.github.mikephil.charting, v2 API), which no registry serves:
// a chart view that keeps the data and settings it is given and draws the data plainly
// (LineChart a line, HorizontalBarChart bars), or its no-data text while it has none.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    public static final int PAINT_INFO = 7;

    protected final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private T data;
    /**
     * The no-data text starts empty, so a chart given no data shows nothing, unlike
     * MPAndroidChart, whose default reads "No chart data available."
     */
    private String noDataText = "";
    private String description = "";
    private int descriptionColor = Color.BLACK;
    private float descriptionTextSize = 12f;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoPaint.setTextSize(36f);
    }

    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : paint;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(String text) {
        description = text;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    public void setDescriptionTextSize(float size) {
        descriptionTextSize = size;
    }

    /**
     * Ignored here: the description stays at the bottom left, unlike MPAndroidChart, which draws
     * it at the given position.
     */
    public void setDescriptionPosition(float x, float y) {
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * Only redraws, with no animation, unlike MPAndroidChart, which animates the data in over the
     * given durations.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    public void animateY(int duration) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getDataSets().isEmpty()) {
            canvas.drawText(noDataText, getWidth() / 2f - infoPaint.measureText(noDataText) / 2f, getHeight() / 2f, infoPaint);
            return;
        }
        paint.setColor(descriptionColor);
        paint.setTextSize(descriptionTextSize);
        canvas.drawText(description, 0, getHeight() - 4, paint);
        drawData(canvas, data);
    }

    protected abstract void drawData(Canvas canvas, T data);
}
