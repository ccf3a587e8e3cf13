// Stand-in for MPAndroidChart's (v2) HorizontalBarChart: draws one bar a row, its x label and its
// formatted value beside it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class HorizontalBarChart extends Chart<BarData> {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here, unlike MPAndroidChart, which toggles a shadow behind each bar.
     */
    public void setDrawBarShadow(boolean enabled) {
    }

    /**
     * Ignored here, unlike MPAndroidChart, which toggles drawing values above the bars.
     */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas, BarData data) {
        int rows = Math.max(1, data.getXVals().size());
        float rowHeight = getHeight() / (float) rows;
        for (BarDataSet set : data.getDataSets()) {
            float max = 1f;
            for (BarEntry e : set.getYVals()) max = Math.max(max, e.getVal());
            for (int i = 0; i < set.getYVals().size(); i++) {
                BarEntry e = set.getYVals().get(i);
                float top = getHeight() - (e.getXIndex() + 1) * rowHeight;
                paint.setColor(set.getColor());
                canvas.drawRect(0, top + rowHeight * 0.55f, getWidth() * 0.8f * e.getVal() / max, top + rowHeight * 0.95f, paint);
                paint.setColor(getXAxis().getTextColor());
                paint.setTextSize(data.getValueTextSize() * 3);
                canvas.drawText(data.getXVals().get(e.getXIndex()) + "  " + set.formattedValue(i), 0, top + rowHeight * 0.45f, paint);
            }
        }
    }
}
