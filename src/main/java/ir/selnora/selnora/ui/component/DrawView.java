package ir.selnora.selnora.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The battery gauge's fill: the bottom part of the view, as high as the given fraction, red below
 * a fifth and green above.
 */
public class DrawView extends View {
    private final Paint paint = new Paint();
    private float progress;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(progress < 0.2f ? Color.RED : Color.GREEN);
        canvas.drawRect(0, getHeight() * (1 - progress), getWidth(), getHeight(), paint);
    }
}
