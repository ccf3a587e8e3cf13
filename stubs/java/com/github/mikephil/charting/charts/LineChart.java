// Stand-in for MPAndroidChart's (v2) LineChart: draws each data set as a line with circles.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, LineData data) {
        int count = Math.max(1, data.getXVals().size() - 1);
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getYVals();
            float max = 1f;
            // Each set is scaled to its own maximum, at least 1, rather than to one shared y axis
            // as in MPAndroidChart.
            for (Entry e : entries) max = Math.max(max, e.getVal());
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * 2);
            float px = 0, py = 0;
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = getWidth() * e.getXIndex() / (float) count;
                float y = getHeight() * (1 - e.getVal() / max);
                if (i > 0) canvas.drawLine(px, py, x, y, paint);
                canvas.drawCircle(x, y, set.getCircleSize() * 2, paint);
                px = x;
                py = y;
            }
        }
    }
}
