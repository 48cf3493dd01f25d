/*
 * Draws a disc in the colour last passed to setColor (white until then), ringed in dark grey.
 * setColor invalidates the view so the next frame shows the new colour.
 */
package net.dalviren.android_enchantedforest.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The long-press picker: a ringed disc of the colour under the finger (white where unpainted).
 */
public class PickerColorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.WHITE;

    public PickerColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(6);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre and radius come from the width alone. The 3-pixel inset is half the 6-pixel
        // stroke, so the ring stays inside the view.
        float r = getWidth() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(r, r, r - 3, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(r, r, r - 3, mPaint);
    }
}
