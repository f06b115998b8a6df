// Stand-in for TourGuide's ToolTip (not served here): the text box shown next to a highlighted view.
package tourguide.tourguide;

import android.view.View;

public class ToolTip {
    String title = "", description = "";
    /**
     * Defaults differ from the library: gravity starts at 0 rather than Gravity.CENTER, and shadow
     * at false rather than true.
     */
    int gravity, backgroundColor = 0xff3f51b5;
    boolean shadow;
    View.OnClickListener onClickListener;

    public ToolTip setTitle(String title) { this.title = title; return this; }
    public ToolTip setDescription(String description) { this.description = description; return this; }
    public ToolTip setGravity(int gravity) { this.gravity = gravity; return this; }
    public ToolTip setShadow(boolean shadow) { this.shadow = shadow; return this; }
    public ToolTip setBackgroundColor(int color) { backgroundColor = color; return this; }
    public ToolTip setOnClickListener(View.OnClickListener listener) { onClickListener = listener; return this; }
}
