// Stand-in for MaterialAnimatedSwitch, which no registry serves: a switch that toggles when
// tapped, draws its state and reports each change to its listener.
package com.github.glomadrian.materialanimatedswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MaterialAnimatedSwitch extends View {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCheckedChangeListener listener;
    private boolean checked;

    public MaterialAnimatedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> toggle());
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Flips the state and redraws at once with no animation, unlike the library switch, which
     * animates its ball between the two sides.
     */
    public void toggle() {
        checked = !checked;
        invalidate();
        if (listener != null) listener.onCheckedChanged(checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
        paint.setColor(checked ? Color.rgb(211, 47, 47) : Color.rgb(56, 142, 60));
        canvas.drawCircle(checked ? getWidth() - r : r, r, r, paint);
    }
}
