// Stand-in for MPAndroidChart's (v2) ComponentBase: what legends and axes share.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Kept as given; MPAndroidChart clamps it to 6–24 and stores pixels.
     */
    public void setTextSize(float size) {
        textSize = size;
    }
}
