/*
 * Shows a dialog for picking which map events to show and a two-pin speed range. It loads the
 * current choices from Cache when it opens, and it writes the event choices back to Cache when
 * submitted. Seven check boxes each stand for one to three event names, and the list index ties
 * each box to its names in both the load step and the save step. The pin values are not stored
 * here; callers read them through getLeftValue and getRightValue.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.appyvet.rangebar.RangeBar;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.ui.component.CustomFontButton;

import java.util.ArrayList;
import java.util.List;

public class MapEventsDialog {

    private Dialog dialog;
    private RangeBar rangebar;
    public CustomFontButton button;
    private View.OnClickListener submitListener;

    /**
     * The order is fixed by showDialog, and indexes 0 to 6 must stay in step with both the load
     * step and the submit handler.
     */
    private List<AppCompatCheckBox> checkBoxes;

    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Parses the pin label as an int, so a label that is not an integer makes Integer.parseInt
     * throw NumberFormatException; rangebar exists only after showDialog runs.
     */
    public int getLeftValue() {
        return Integer.parseInt(rangebar.getLeftPinValue());
    }

    public int getRightValue() {
        return Integer.parseInt(rangebar.getRightPinValue());
    }

    public List<AppCompatCheckBox> getCheckBoxes() {
        return checkBoxes;
    }

    /**
     * The listener is read when the submit click happens, so it may be set before or after
     * showDialog.
     */
    public void setOnClickListner(View.OnClickListener listener) {
        this.submitListener = listener;
    }

    public void showDialog(Activity activity) {

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_historyevents);

        checkBoxes = new ArrayList<AppCompatCheckBox>();
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.alarmburgularCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.overspeedCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.geofenceCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.idlingCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.tripCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.stopCheckBox));
        checkBoxes.add((AppCompatCheckBox) dialog.findViewById(R.id.greendrivingCheckBox));

        // A box is checked when any one of its names is in the list, so a list holding only
        // "geofenceExit" checks the geofence box. A null list leaves every box as the layout sets
        // it.
        if (Cache.selectedEvents != null){
            if (Cache.selectedEvents.contains("alarmBurgularOn"))
                checkBoxes.get(0).setChecked(true);
            if (Cache.selectedEvents.contains("deviceOverspeedOn") || Cache.selectedEvents.contains("deviceOverspeedOff"))
                checkBoxes.get(1).setChecked(true);
            if (Cache.selectedEvents.contains("geofenceEnter") || Cache.selectedEvents.contains("geofenceExit"))
                checkBoxes.get(2).setChecked(true);
            if (Cache.selectedEvents.contains("idlingEnd"))
                checkBoxes.get(3).setChecked(true);
            if (Cache.selectedEvents.contains("tripStart") || Cache.selectedEvents.contains("tripEnd"))
                checkBoxes.get(4).setChecked(true);
            if (Cache.selectedEvents.contains("stops"))
                checkBoxes.get(5).setChecked(true);
            if (Cache.selectedEvents.contains("acceleration") || Cache.selectedEvents.contains("braking") || Cache.selectedEvents.contains("cornering"))
                checkBoxes.get(6).setChecked(true);
        }

        rangebar = dialog.findViewById(R.id.rangebar);

        // Clamps the thresholds into 0 to 200 and writes them back to Cache, so a yellow value of
        // -5 becomes 0 and a red value of 250 becomes 200.
        Cache.yellowSpeedThreshold = Math.max(Cache.yellowSpeedThreshold, 0);
        Cache.redSpeedThreshold = Math.min(Cache.redSpeedThreshold, 200);

        rangebar.setRangePinsByValue(Cache.yellowSpeedThreshold, Cache.redSpeedThreshold);

        ImageButton backButton = dialog.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        button = dialog.findViewById(R.id.submitmap);

        // Submitting does not close the dialog; closing is left to the listener or the back
        // button.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is rebuilt from scratch, so each checked box adds all of its names. In
                // the earlier example, a list that held only "geofenceExit" now holds both
                // "geofenceEnter" and "geofenceExit".
                if (Cache.selectedEvents == null)
                    Cache.selectedEvents = new ArrayList<>();
                else
                    Cache.selectedEvents.clear();

                if (checkBoxes.get(0).isChecked())
                    Cache.selectedEvents.add("alarmBurgularOn");
                if (checkBoxes.get(1).isChecked()) {
                    Cache.selectedEvents.add("deviceOverspeedOn");
                    Cache.selectedEvents.add("deviceOverspeedOff");
                }
                if (checkBoxes.get(2).isChecked()) {
                    Cache.selectedEvents.add("geofenceEnter");
                    Cache.selectedEvents.add("geofenceExit");
                }
                if (checkBoxes.get(3).isChecked())
                    Cache.selectedEvents.add("idlingEnd");
                if (checkBoxes.get(4).isChecked()) {
                    Cache.selectedEvents.add("tripStart");
                    Cache.selectedEvents.add("tripEnd");
                }
                if (checkBoxes.get(5).isChecked())
                    Cache.selectedEvents.add("stops");
                if (checkBoxes.get(6).isChecked()) {
                    Cache.selectedEvents.add("acceleration");
                    Cache.selectedEvents.add("braking");
                    Cache.selectedEvents.add("cornering");
                }

                // The caller's listener runs only after Cache.selectedEvents is rebuilt, so it
                // already sees the new choices.
                if (submitListener != null) {
                    submitListener.onClick(v);
                }
            }
        });

        dialog.show();
    }
}
