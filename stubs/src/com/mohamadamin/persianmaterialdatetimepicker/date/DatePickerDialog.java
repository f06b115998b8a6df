// Stand-in for the Persian date picker (not served here): year, month (1-12) and day wheels; OK
// hands the chosen Solar Hijri date to the listener.
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, month, day;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    private static NumberPicker wheel(LinearLayout parent, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(parent.getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        parent.addView(picker);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout wheels = new LinearLayout(getActivity());
        final NumberPicker y = wheel(wheels, year - 100, year + 100, year);
        final NumberPicker m = wheel(wheels, 1, 12, month);
        // Months 7 to 12 always get 30 days here, Esfand included, whereas the library gives
        // Esfand 29 days outside leap years.
        final NumberPicker d = wheel(wheels, 1, month <= 6 ? 31 : 30, day);
        m.setOnValueChangedListener((picker, oldValue, newValue) -> d.setMaxValue(newValue <= 6 ? 31 : 30));
        return new AlertDialog.Builder(getActivity()).setView(wheels)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onDateSet(this, y.getValue(), m.getValue(), d.getValue()))
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
