// Stand-in for the Persian time picker's RadialPickerLayout (not served here): hour and minute wheels.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class RadialPickerLayout extends LinearLayout {
    final NumberPicker hour, minute;

    /**
     * Ignores is24HourMode: hours always run 0 to 23, unlike the library's 12-hour face with
     * AM/PM.
     */
    public RadialPickerLayout(Context context, int hourOfDay, int minuteOfHour, boolean is24HourMode) {
        super(context);
        hour = new NumberPicker(context);
        hour.setMinValue(0);
        hour.setMaxValue(23);
        hour.setValue(hourOfDay);
        minute = new NumberPicker(context);
        minute.setMinValue(0);
        minute.setMaxValue(59);
        minute.setValue(minuteOfHour);
        addView(hour);
        addView(minute);
    }
}
