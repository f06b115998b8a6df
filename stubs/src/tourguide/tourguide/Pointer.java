// Stand-in for TourGuide's Pointer (not served here): the dot on the highlighted view.
package tourguide.tourguide;

public class Pointer {
    int color = 0xffffffff;

    public Pointer setColor(int color) { this.color = color; return this; }
}
