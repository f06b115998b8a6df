// Stand-in for the Material date picker (the served 4.x shows only through an androidx
// FragmentManager, 3.x needs the old Android support libraries): Android's DatePicker in a
// dialog; OK hands the chosen date (month 0-11) to the listener.
package com.wdullaer.materialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Locale;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private Locale locale = Locale.getDefault();

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Configuration configuration = new Configuration(getActivity().getResources().getConfiguration());
        configuration.setLocale(locale);
        final DatePicker picker = new DatePicker(getActivity().createConfigurationContext(configuration));
        picker.updateDate(year, month, day);
        return new AlertDialog.Builder(getActivity()).setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onDateSet(this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth()))
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
