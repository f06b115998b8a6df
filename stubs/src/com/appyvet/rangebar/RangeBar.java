// Stand-in for RangeBar (not served here): a bar from tickStart to tickEnd (layout attributes) with
// two pins; a touch moves the nearer pin to the touched value.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
    private static final String NS = "http://schemas.android.com/apk/res-auto";
    private final float tickStart, tickEnd;
    private float left, right;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickStart = attrs == null ? 0 : attrs.getAttributeFloatValue(NS, "tickStart", 0);
        tickEnd = attrs == null ? 5 : attrs.getAttributeFloatValue(NS, "tickEnd", 5);
        left = tickStart;
        right = tickEnd;
    }

    private float clamp(float value) {
        return Math.round(Math.max(tickStart, Math.min(tickEnd, value)));
    }

    /**
     * Out-of-range values are clamped into tickStart..tickEnd and rounded to whole numbers here,
     * whereas the library's RangeBar rejects a pin value outside its tick range by throwing an
     * IllegalArgumentException.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        left = clamp(Math.min(leftPinValue, rightPinValue));
        right = clamp(Math.max(leftPinValue, rightPinValue));
        invalidate();
    }

    public String getLeftPinValue() {
        return String.valueOf((int) left);
    }

    public String getRightPinValue() {
        return String.valueOf((int) right);
    }

    private float xOf(float value) {
        float pad = 24;
        return pad + (getWidth() - 2 * pad) * (value - tickStart) / (tickEnd - tickStart);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(200, widthMeasureSpec), resolveSize(72, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(6);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(tickStart), y, xOf(tickEnd), y, paint);
        paint.setColor(Color.rgb(255, 165, 0));
        canvas.drawLine(xOf(left), y, xOf(right), y, paint);
        paint.setTextSize(28);
        for (float v : new float[]{left, right}) {
            canvas.drawCircle(xOf(v), y, 16, paint);
            canvas.drawText(String.valueOf((int) v), xOf(v) - 16, y - 22, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pad = 24;
        float value = clamp(tickStart + (event.getX() - pad) / Math.max(1, getWidth() - 2 * pad) * (tickEnd - tickStart));
        if (Math.abs(value - left) <= Math.abs(value - right))
            left = Math.min(value, right);
        else
            right = Math.max(value, left);
        invalidate();
        return true;
    }
}
