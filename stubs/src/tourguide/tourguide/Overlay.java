// Stand-in for TourGuide's Overlay (not served here): the veil over the screen during a step.
package tourguide.tourguide;

import android.view.animation.Animation;

public class Overlay {
    Animation enterAnimation;
    boolean disableClick;
    int backgroundColor = 0x99000000;

    public Overlay setEnterAnimation(Animation animation) { enterAnimation = animation; return this; }
    public Overlay disableClick(boolean disable) { disableClick = disable; return this; }
    public Overlay setBackgroundColor(int color) { backgroundColor = color; return this; }
}
