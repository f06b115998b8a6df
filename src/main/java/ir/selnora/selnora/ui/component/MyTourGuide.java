/*
 * Runs a fixed, step-by-step tutorial over the main screen's views with the TourGuide library.
 * Each step points at one view with a green tooltip over a white overlay, and clicking the tooltip
 * clears that step and, after 100 ms, shows the next one. The order is car avatar, power off,
 * power on, battery, service list, map tab, services tab and settings tab. Finishing the last step
 * saves "showtour" as false and clears the tour.
 */
package ir.selnora.selnora.ui.component;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.Utility;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class MyTourGuide {
    private Activity activity;
    /**
     * Shared across callers, and replaced only when getInstance is called with force or nothing
     * has been made yet.
     */
    private static MyTourGuide instance;
    private TourGuide tour;
    /**
     * Fades the overlay in from fully clear to 0.8 alpha over 100 ms and holds that final value.
     */
    private Animation enterAnimation;

    public MyTourGuide(Activity activity) {
        this.activity = activity;
        enterAnimation = new AlphaAnimation(0f, 0.8f);
        enterAnimation.setDuration(100);
        enterAnimation.setFillAfter(true);
    }

    /**
     * With force false, the activity passed is ignored once an instance exists, so the tour keeps
     * the activity it was built with.
     */
    public static MyTourGuide getInstance(Activity activity, boolean force) {
        if (force || instance == null) {
            instance = new MyTourGuide(activity);
        }
        return instance;
    }

    /**
     * Does nothing unless startTour has created the tour. Each tooltip text is the step
     * description followed by a blank line and the shared tutor_info text.
     */
    private void showTour(View view, String id, String title, String description, int gravity) {
        String tourdescription = description + "\n\n" + Utility.getTrans(R.string.tutor_info);
        if (tour != null) {
            tour.setToolTip(new ToolTip().setTitle(title).setDescription(tourdescription).setGravity(gravity).setShadow(true).setBackgroundColor(Color.rgb(47, 186, 63)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tour != null) {
                        tour.cleanUp();
                    }
                    // Clicking a tooltip moves the tour on to the next step
                    switch (id) {
                        case "carAvatarLayout":
                            // The 100 ms delay lets cleanUp finish before the next step is played.
                            // The Handler posts to the looper of the thread that runs the click.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTour(activity.findViewById(R.id.powerOffLayout), "powerOffLayout", Utility.getTrans(R.string.poweroff), Utility.getTrans(R.string.poweroff_tutor), Gravity.BOTTOM | Gravity.RIGHT);
                                }
                            }, 100);
                            break;
                        case "powerOffLayout":
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTour(activity.findViewById(R.id.powerOnLayout), "powerOnLayout", Utility.getTrans(R.string.poweron), Utility.getTrans(R.string.poweron_tutor), Gravity.BOTTOM | Gravity.LEFT);
                                }
                            }, 100);
                            break;

                        case "powerOnLayout":
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTour(activity.findViewById(R.id.batteryLayout), "batteryLayout", Utility.getTrans(R.string.voltage), Utility.getTrans(R.string.battery_tutor), Gravity.TOP | Gravity.RIGHT);
                                }
                            }, 100);
                            break;

                        case "batteryLayout":
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTour(activity.findViewById(R.id.service_list), "serviceLayout", Utility.getTrans(R.string.service_reminder), Utility.getTrans(R.string.service_reminder_tutor), Gravity.TOP | Gravity.LEFT);
                                }
                            }, 100);
                            break;

                        case "serviceLayout":
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTour(activity.findViewById(R.id.mapTab), "locationTab", Utility.getTrans(R.string.map), Utility.getTrans(R.string.map_tutor), Gravity.TOP);
                                }
                            }, 100);
                            break;

                        case "locationTab":
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTour(activity.findViewById(R.id.servicesTab), "serviceTab", Utility.getTrans(R.string.services), Utility.getTrans(R.string.services_tutor), Gravity.TOP);
                                }
                            }, 100);
                            break;

                        case "serviceTab":
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showTour(activity.findViewById(R.id.optionsTab), "settingsTab", Utility.getTrans(R.string.settings), Utility.getTransWithParams(R.string.settings_tutor, Utility.getDomainName()), Gravity.TOP);
                                }
                            }, 100);
                            break;

                        // Last step: the tour is marked as seen in preferences, and nulling it
                        // makes isActive false and turns any later showTour call into a no-op.
                        case "settingsTab":
                            SharedPreferenceHelper.setSharedPreferenceBoolean("showtour", false);
                            tour = null;
                    }
                }
            }));
            // disableClick stops clicks from passing through the overlay, so the user moves on
            // only through the tooltip.
            tour.setOverlay(new Overlay().setEnterAnimation(enterAnimation).disableClick(true).setBackgroundColor(Color.WHITE));
            tour.setPointer(new Pointer().setColor(Color.GREEN));
            tour.playOn(view);
        }
    }

    public boolean isActive() {
        return tour != null;
    }

    /**
     * Must be called before any step can show, because it creates the tour that showTour checks.
     * The first step waits one second and is skipped when the car avatar view is not in the
     * layout.
     */
    public void startTour() {
        tour = TourGuide.init(activity).with(TourGuide.Technique.Click);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = activity.findViewById(R.id.carAvatarLayout);
                if (view != null)
                    showTour(view, "carAvatarLayout", Utility.getTrans(R.string.car_state), Utility.getTrans(R.string.car_state_tutor), Gravity.BOTTOM | Gravity.CLIP_VERTICAL);
            }
        }, 1000);

    }

}
