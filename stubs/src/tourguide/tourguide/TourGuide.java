// Stand-in for TourGuide (not served here): veils the screen, marks the target view with a dot and
// shows the tooltip beside it; a tap on the tooltip calls its click listener.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {
    public enum Technique { Click }

    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay;
    private Pointer pointer;
    private FrameLayout layer;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * The technique is ignored here, and the enum holds only Click, while the library's also has
     * horizontal and vertical techniques.
     */
    public TourGuide with(Technique technique) { return this; }
    public TourGuide setToolTip(ToolTip toolTip) { this.toolTip = toolTip; return this; }
    public TourGuide setOverlay(Overlay overlay) { this.overlay = overlay; return this; }
    public TourGuide setPointer(Pointer pointer) { this.pointer = pointer; return this; }

    public TourGuide playOn(View target) {
        cleanUp();
        ViewGroup content = activity.findViewById(android.R.id.content);
        layer = new FrameLayout(activity);
        if (overlay != null) {
            layer.setBackgroundColor(overlay.backgroundColor);
            layer.setClickable(overlay.disableClick);
            if (overlay.enterAnimation != null)
                layer.startAnimation(overlay.enterAnimation);
        }
        int[] at = new int[2], origin = new int[2];
        target.getLocationInWindow(at);
        content.getLocationInWindow(origin);
        int x = at[0] - origin[0], y = at[1] - origin[1];
        if (pointer != null) {
            View dot = new View(activity);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(pointer.color);
            dot.setBackground(shape);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(40, 40);
            lp.leftMargin = x + target.getWidth() / 2 - 20;
            lp.topMargin = y + target.getHeight() / 2 - 20;
            layer.addView(dot, lp);
        }
        if (toolTip != null) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(toolTip.backgroundColor);
            box.setPadding(24, 24, 24, 24);
            TextView title = new TextView(activity);
            title.setText(toolTip.title);
            title.setTextColor(Color.WHITE);
            TextView description = new TextView(activity);
            description.setText(toolTip.description);
            description.setTextColor(Color.WHITE);
            box.addView(title);
            box.addView(description);
            box.setOnClickListener(toolTip.onClickListener);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
            // Only the TOP bit of the tooltip gravity is read, and the box always spans the full
            // width; LEFT, RIGHT and CENTER, which the library uses to place it sideways, have no
            // effect, and neither does the shadow flag.
            boolean above = (toolTip.gravity & Gravity.TOP) == Gravity.TOP;
            lp.gravity = above ? Gravity.BOTTOM : Gravity.TOP;
            if (above)
                lp.bottomMargin = Math.max(0, content.getHeight() - y);
            else
                lp.topMargin = y + target.getHeight();
            layer.addView(box, lp);
        }
        content.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        return this;
    }

    public void cleanUp() {
        if (layer != null && layer.getParent() != null)
            ((ViewGroup) layer.getParent()).removeView(layer);
        layer = null;
    }
}
