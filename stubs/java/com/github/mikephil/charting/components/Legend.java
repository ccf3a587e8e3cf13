// Stand-in for MPAndroidChart's (v2) Legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    /**
     * Only two of MPAndroidChart's legend positions.
     */
    public enum LegendPosition { ABOVE_CHART_LEFT, BELOW_CHART_LEFT }

    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    public LegendPosition getPosition() {
        return position;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }
}
