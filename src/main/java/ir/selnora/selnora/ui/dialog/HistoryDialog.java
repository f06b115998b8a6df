/*
 * Lets the user choose a history time range and returns it as Calendar objects. The range comes
 * either from a preset radio button (one hour back, start of today, the whole of yesterday, seven
 * days back) or from a custom from/to pair. showDialog must run first, because it builds the
 * dialog and finds the radio group that every range getter reads. getStartTime and getEndTime pick
 * the Jalali fields when the cached language is "fa" and the Gregorian fields otherwise. Preset
 * buttons rebuild the chosen field on each call, while the custom button returns whatever the
 * radio listener and the picker callbacks last wrote. A custom edit is a chain: a text view click
 * opens a date picker, its onDateSet opens a time picker, and onTimeSet finishes the field using
 * the isFrom flag.
 */
package ir.selnora.selnora.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout;
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.ui.component.CustomFontButton;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Implements the callbacks of two picker libraries: the Persian ones are used when the language is
 * "fa" and the wdullaer ones for every other language, and each pair of callbacks is told apart by
 * its parameter types.
 */
public class HistoryDialog implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener, com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener {

    /**
     * Null until showDialog runs; all four range getters read its checked id, so calling them
     * earlier throws.
     */
    private RadioGroup radiogroup;

    /**
     * Jalali range used when the language is "fa"; it is set by the custom radio listener or by a
     * preset getter, then edited in place by the Persian picker callbacks, and it must be non-null
     * before the from/to date pickers are opened.
     */
    private PersianCalendar jalaliStartTime;
    private PersianCalendar jalaliEndTime;

    private TextView fromTextView;
    private TextView toTextView;

    /**
     * Gregorian counterpart of the Jalali pair, used for every language other than "fa" and edited
     * by the wdullaer picker callbacks.
     */
    private Calendar miladiStarttime;
    private Calendar miladiEndtime;

    private Dialog dialog;
    private Activity activity;

    public CustomFontButton button;

    /**
     * Each tag is passed to both the date picker and the time picker that follows it, and the date
     * callbacks compare the tag to tell a start edit from an end edit.
     */
    private final String FROM_DATEPICKER = "fromDatePicker";
    private final String TO_DATEPICKER = "toDatePicker";
    /**
     * Written by both onDateSet methods just before a time picker opens and read by both onTimeSet
     * methods, which carry no tag check of their own; the date step therefore has to run before
     * the time step.
     */
    private boolean isFrom = true;

    public HistoryDialog() {

    }

    /**
     * For the one-hour, today and week presets the end is now shifted forward by the default zone
     * offset at that instant, so a +03:30 zone adds 12,600,000 ms; for yesterday it is 23:59:59 of
     * the previous day. Any other checked id, such as custom or -1 for nothing checked, leaves the
     * field untouched, and it may still be null.
     */
    private PersianCalendar getJalaliEndTime() {

        int checkedId = radiogroup.getCheckedRadioButtonId();
        if (checkedId == R.id.hourago || checkedId == R.id.today || checkedId == R.id.weekago) {
            jalaliEndTime = new PersianCalendar();
            jalaliEndTime.setTimeInMillis(jalaliEndTime.getTime().getTime() + java.util.TimeZone.getDefault().getOffset(jalaliEndTime.getTime().getTime()));
        } else if (checkedId == R.id.yesterday) {
            jalaliEndTime = new PersianCalendar();
            jalaliEndTime.addPersianDate(PersianCalendar.DAY_OF_YEAR, -1);
            jalaliEndTime.set(PersianCalendar.HOUR_OF_DAY, 23);
            jalaliEndTime.set(PersianCalendar.MINUTE, 59);
            jalaliEndTime.set(PersianCalendar.SECOND, 59);
        }

        return jalaliEndTime;
    }

    /**
     * The one-hour preset applies the same zone shift as the end and then goes back one hour,
     * giving a span of about one hour. Today starts at 00:00:00 and is not shifted, and yesterday
     * starts at 00:00:00 of the previous day. The week preset is now minus seven days, keeping the
     * current time of day with no shift.
     */
    private PersianCalendar getJalaliStartTime() {

        int checkedId = radiogroup.getCheckedRadioButtonId();
        if (checkedId == R.id.hourago) {
            jalaliStartTime = new PersianCalendar();
            jalaliStartTime.setTimeInMillis(jalaliStartTime.getTime().getTime() + java.util.TimeZone.getDefault().getOffset(jalaliStartTime.getTime().getTime()));
            jalaliStartTime.addPersianDate(PersianCalendar.HOUR_OF_DAY, -1);

        } else if (checkedId == R.id.today) {
            jalaliStartTime = new PersianCalendar();
            jalaliStartTime.set(PersianCalendar.HOUR_OF_DAY, 0);
            jalaliStartTime.set(PersianCalendar.MINUTE, 0);
            jalaliStartTime.set(PersianCalendar.SECOND, 0);

        } else if (checkedId == R.id.yesterday) {
            jalaliStartTime = new PersianCalendar();
            jalaliStartTime.addPersianDate(PersianCalendar.DAY_OF_YEAR, -1);
            jalaliStartTime.set(PersianCalendar.HOUR_OF_DAY, 0);
            jalaliStartTime.set(PersianCalendar.MINUTE, 0);
            jalaliStartTime.set(PersianCalendar.SECOND, 0);

        } else if (checkedId == R.id.weekago) {
            jalaliStartTime = new PersianCalendar();
            jalaliStartTime.addPersianDate(PersianCalendar.DAY_OF_YEAR, -7);


        }

        return jalaliStartTime;
    }

    /**
     * Follows the same rules as getJalaliEndTime, but steps back through Calendar.add and sets the
     * fields through Calendar constants instead of the Persian helpers.
     */
    private Calendar getMiladiEndtime() {

        int checkedId = radiogroup.getCheckedRadioButtonId();
        if (checkedId == R.id.hourago || checkedId == R.id.today || checkedId == R.id.weekago) {
            miladiEndtime = new PersianCalendar();
            miladiEndtime.setTimeInMillis(miladiEndtime.getTime().getTime() + java.util.TimeZone.getDefault().getOffset(miladiEndtime.getTime().getTime()));
        } else if (checkedId == R.id.yesterday) {
            miladiEndtime = new PersianCalendar();
            miladiEndtime.add(Calendar.DAY_OF_YEAR, -1);
            miladiEndtime.set(Calendar.HOUR_OF_DAY, 23);
            miladiEndtime.set(Calendar.MINUTE, 59);
            miladiEndtime.set(Calendar.SECOND, 59);
        }

        return miladiEndtime;
    }

    /**
     * Same cases as getJalaliStartTime, expressed through Calendar.add and set.
     */
    private Calendar getMiladiStarttime() {

        int checkedId = radiogroup.getCheckedRadioButtonId();
        if (checkedId == R.id.hourago) {
            miladiStarttime = new GregorianCalendar();
            miladiStarttime.setTimeInMillis(miladiStarttime.getTime().getTime() + java.util.TimeZone.getDefault().getOffset(miladiStarttime.getTime().getTime()));
            miladiStarttime.add(Calendar.HOUR_OF_DAY, -1);

        } else if (checkedId == R.id.today) {
            miladiStarttime = new PersianCalendar();
            miladiStarttime.set(Calendar.HOUR_OF_DAY, 0);
            miladiStarttime.set(Calendar.MINUTE, 0);
            miladiStarttime.set(Calendar.SECOND, 0);

        } else if (checkedId == R.id.yesterday) {
            miladiStarttime = new GregorianCalendar();
            miladiStarttime.add(Calendar.DAY_OF_YEAR, -1);
            miladiStarttime.set(Calendar.HOUR_OF_DAY, 0);
            miladiStarttime.set(Calendar.MINUTE, 0);
            miladiStarttime.set(Calendar.SECOND, 0);

        } else if (checkedId == R.id.weekago) {
            miladiStarttime = new GregorianCalendar();
            miladiStarttime.add(Calendar.DAY_OF_YEAR, -7);


        }

        return miladiStarttime;
    }

    /**
     * Requires showDialog to have created the dialog.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * The language is read again on each call, so changing it after showDialog switches which
     * field pair is returned.
     */
    public Calendar getEndTime() {
        if (Cache.getLanguage().equals("fa")) {
            return getJalaliEndTime();
        } else {
            return getMiladiEndtime();
        }
    }

    public Calendar getStartTime() {

        if (Cache.getLanguage().equals("fa")) {
            return getJalaliStartTime();
        } else {
            return getMiladiStarttime();
        }
    }

    /**
     * The tag decides which field receives the date, and the existing time of day is kept. The
     * time picker opens in 24-hour mode, seeded with the stored hour and minute. The label is
     * updated at once, so it shows the new date with the old time until onTimeSet rewrites it.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

        if (datePickerDialog.getTag().equals(FROM_DATEPICKER)) {
            isFrom = true;
            jalaliStartTime.setPersianDate(year, month, day);
            TimePickerDialog timePickerDialog =
                    TimePickerDialog.newInstance(this, jalaliStartTime.get(PersianCalendar.HOUR_OF_DAY), jalaliStartTime.get(PersianCalendar.MINUTE),
                            true);
            timePickerDialog.show(activity.getFragmentManager(), FROM_DATEPICKER);

            fromTextView.setText(Utility.getTrans(R.string.from) + jalaliStartTime.getPersianShortDateTime());

        } else if (datePickerDialog.getTag().equals(TO_DATEPICKER)) {
            isFrom = false;
            jalaliEndTime.setPersianDate(year, month, day);

            TimePickerDialog timePickerDialog =
                    TimePickerDialog.newInstance(this, jalaliEndTime.get(PersianCalendar.HOUR_OF_DAY), jalaliEndTime.get(PersianCalendar.MINUTE),
                            true);
            timePickerDialog.show(activity.getFragmentManager(), TO_DATEPICKER);

            toTextView.setText(Utility.getTrans(R.string.to) + jalaliEndTime.getPersianShortDateTime());
        }
    }

    /**
     * Only the hour and minute change; the seconds stay as they were, so a custom end of 23:59:59
     * set to 18:30 becomes 18:30:59.
     */
    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute) {

        if (isFrom) {
            jalaliStartTime.set(PersianCalendar.HOUR_OF_DAY, hour);
            jalaliStartTime.set(PersianCalendar.MINUTE, minute);

            fromTextView.setText(Utility.getTrans(R.string.from) + jalaliStartTime.getPersianShortDateTime());
        } else {
            jalaliEndTime.set(PersianCalendar.HOUR_OF_DAY, hour);
            jalaliEndTime.set(PersianCalendar.MINUTE, minute);

            toTextView.setText(Utility.getTrans(R.string.to) + jalaliEndTime.getPersianShortDateTime());
        }
    }

    /**
     * setCancelable(false) stops the back key and outside taps from closing the dialog, so it
     * closes through back_btn or dismissDialog.
     */
    public void showDialog(Activity activity) {
        this.activity = activity;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_history);

        radiogroup = dialog.findViewById(R.id.radiogroup);
        // Choosing custom resets the pair for the active language to today 00:00:00 through
        // 23:59:59, refreshes both labels and shows rangeLayout. Any other choice hides
        // rangeLayout, and the preset getters then ignore those fields.
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.custom) {
                    if (Cache.getLanguage().equals("fa")) {
                        jalaliStartTime = new PersianCalendar();
                        jalaliStartTime.set(PersianCalendar.HOUR_OF_DAY, 0);
                        jalaliStartTime.set(PersianCalendar.MINUTE, 0);
                        jalaliStartTime.set(PersianCalendar.SECOND, 0);

                        fromTextView.setText(Utility.getTrans(R.string.from) + jalaliStartTime.getPersianShortDateTime());

                        jalaliEndTime = new PersianCalendar();
                        jalaliEndTime.set(PersianCalendar.HOUR_OF_DAY, 23);
                        jalaliEndTime.set(PersianCalendar.MINUTE, 59);
                        jalaliEndTime.set(PersianCalendar.SECOND, 59);

                        toTextView.setText(Utility.getTrans(R.string.to) + jalaliEndTime.getPersianShortDateTime());
                    } else {

                        miladiStarttime = new GregorianCalendar();
                        miladiStarttime.set(Calendar.HOUR_OF_DAY, 0);
                        miladiStarttime.set(Calendar.MINUTE, 0);
                        miladiStarttime.set(Calendar.SECOND, 0);

                        // formatDateTime receives seconds, so a value of 1,700,000,000,000 ms is
                        // passed as 1,700,000,000.
                        fromTextView.setText(Utility.getTrans(R.string.from) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiStarttime.getTimeInMillis() / 1000));

                        miladiEndtime = new GregorianCalendar();
                        miladiEndtime.set(Calendar.HOUR_OF_DAY, 23);
                        miladiEndtime.set(Calendar.MINUTE, 59);
                        miladiEndtime.set(Calendar.SECOND, 59);

                        toTextView.setText(Utility.getTrans(R.string.to) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiEndtime.getTimeInMillis() / 1000));

                    }
                    dialog.findViewById(R.id.rangeLayout).setVisibility(View.VISIBLE);
                } else {
                    dialog.findViewById(R.id.rangeLayout).setVisibility(View.GONE);
                }
            }
        });


        fromTextView = dialog.findViewById(R.id.fromDateTextView);
        // The Persian picker starts at the stored start date, while the other picker always starts
        // at today's date rather than at miladiStarttime.
        fromTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Cache.getLanguage().equals("fa")) {
                    DatePickerDialog datePickerDialog =
                            DatePickerDialog.newInstance(HistoryDialog.this, jalaliStartTime.getPersianYear(), jalaliStartTime.getPersianMonth(),
                                    jalaliStartTime.getPersianDay());

                    datePickerDialog.show(activity.getFragmentManager(), FROM_DATEPICKER);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog materialDatePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(HistoryDialog.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // The code "prd" is replaced by an English locale for the picker, and every
                    // other language code is passed to Locale as it is.
                    if (Cache.getLanguage().equals("prd")) {
                        materialDatePickerDialog.setLocale(new Locale("en"));
                    } else {
                        materialDatePickerDialog.setLocale(new Locale(Cache.getLanguage()));
                    }
                    materialDatePickerDialog.show(activity.getFragmentManager(), FROM_DATEPICKER);
                }


            }
        });

        toTextView = dialog.findViewById(R.id.toDateTextView);
        // Mirrors the from click but is tagged TO_DATEPICKER, so the callbacks write the end
        // field.
        toTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Cache.getLanguage().equals("fa")) {
                    DatePickerDialog datePickerDialog =
                            DatePickerDialog.newInstance(HistoryDialog.this, jalaliEndTime.getPersianYear(), jalaliEndTime.getPersianMonth(),
                                    jalaliEndTime.getPersianDay());

                    datePickerDialog.show(activity.getFragmentManager(), TO_DATEPICKER);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog materialDatePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(HistoryDialog.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    if (Cache.getLanguage().equals("prd")) {
                        materialDatePickerDialog.setLocale(new Locale("en"));
                    } else {
                        materialDatePickerDialog.setLocale(new Locale(Cache.getLanguage()));
                    }
                    materialDatePickerDialog.show(activity.getFragmentManager(), TO_DATEPICKER);
                }
            }
        });

        // This field is assigned only here and gets no click handler in this class, so a caller
        // can attach one only after showDialog returns.
        button = dialog.findViewById(R.id.showhistory);

        ImageButton backButton = dialog.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The seconds argument is ignored, and the field keeps its previous seconds.
     */
    @Override
    public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog materialTimePickerDialog, int hour, int minute, int second) {
        if (isFrom) {
            miladiStarttime.set(Calendar.HOUR_OF_DAY, hour);
            miladiStarttime.set(Calendar.MINUTE, minute);
            fromTextView.setText(Utility.getTrans(R.string.from) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiStarttime.getTimeInMillis() / 1000));
        } else {
            miladiEndtime.set(Calendar.HOUR_OF_DAY, hour);
            miladiEndtime.set(Calendar.MINUTE, minute);
            toTextView.setText(Utility.getTrans(R.string.to) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiEndtime.getTimeInMillis() / 1000));
        }
    }

    /**
     * The picker was seeded with Calendar.MONTH values, so the month it returns is passed straight
     * to Calendar.set. The time of day is kept, and the follow-up time picker opens in 24-hour
     * mode.
     */
    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog materialDatePickerDialog, int year, int month, int day) {

        if (materialDatePickerDialog.getTag().equals(FROM_DATEPICKER)) {
            isFrom = true;
            miladiStarttime.set(year, month, day);

            com.wdullaer.materialdatetimepicker.time.TimePickerDialog materialTimePickerDialog =
                    com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(this, miladiStarttime.get(Calendar.HOUR_OF_DAY), miladiStarttime.get(Calendar.MINUTE),
                            true);
            materialTimePickerDialog.show(activity.getFragmentManager(), FROM_DATEPICKER);

            fromTextView.setText(Utility.getTrans(R.string.from) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiStarttime.getTimeInMillis() / 1000));


        } else if (materialDatePickerDialog.getTag().equals(TO_DATEPICKER)) {
            isFrom = false;
            miladiEndtime.set(year, month, day);

            com.wdullaer.materialdatetimepicker.time.TimePickerDialog materialTimePickerDialog =
                    com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(this, miladiEndtime.get(Calendar.HOUR_OF_DAY), miladiEndtime.get(Calendar.MINUTE), true);
            materialTimePickerDialog.show(activity.getFragmentManager(), TO_DATEPICKER);

            toTextView.setText(Utility.getTrans(R.string.to) + Utility.formatDateTime(Utility.SHORT_DATETIME, miladiEndtime.getTimeInMillis() / 1000));
        }
    }
}
