// Stand-in for MPAndroidChart (com.github.mikephil.charting, v2 API), which no registry serves:
// the chart's drawing area, handed to value formatters.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    public final RectF contentRect = new RectF();
}
